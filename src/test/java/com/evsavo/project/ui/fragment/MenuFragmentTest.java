/*
 * Exercises the main screen's sliding menu: the rotating banner, the five menu entries and the
 * back key. ENTRIES, MARKERS and SCREENS line up by index, so entry i must show screen i and
 * marker i and hide all the others. The banner tests poll in real time with short sleeps and idle
 * calls, reading which drawable resource each switcher child holds. back sends a full down and up
 * of the back key and then idles.
 */
package com.evsavo.project.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsavo.project.AppHost;
import com.evsavo.project.R;
import com.evsavo.project.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuFragmentTest extends AppHost {

	/**
	 * The three arrays are parallel, so adding an entry means adding its marker and fragment class
	 * at the same index.
	 */
	private static final int[] ENTRIES = {R.id.menu_takePhone, R.id.menu_set, R.id.menu_support, R.id.menu_issues, R.id.menu_home};
	private static final int[] MARKERS = {R.id.tag_menu_takePhone, R.id.tag_menu_set, R.id.tag_menu_support, R.id.tag_menu_issues, R.id.tag_menu_home};
	private static final List<Class<? extends Fragment>> SCREENS = Arrays.asList(TakePhotoFragment.class, SetFragment.class,
			ModelListFragment.class, IssuesFragment.class, HomeFragment.class);

	@Test
	public void bannerRotatesAndEntriesSwitchScreens() throws Exception {
		MainActivity activity = startMain();
		ImageSwitcher banner = activity.findViewById(R.id.imageSwitcher_menu);
		assertEquals("1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
		// Robolectric's ViewAnimator shadow keeps its own displayed child, so the switcher's
		// next view is always the same child here: each image the app sets is a change in either child.
		List<Integer> seen = new ArrayList<>();
		int[] last = new int[2];
		long second = 0, fifth = 0, start = System.nanoTime();
		// Polls for at most 60 s until five image changes are seen; a child with no drawable
		// counts as resource 0, and changes in either child are recorded in the order found.
		while (seen.size() < 5 && System.nanoTime() - start < 60_000_000_000L) {
			idle();
			for (int c = 0; c < 2; c++) {
				Drawable image = ((ImageView) banner.getChildAt(c)).getDrawable();
				int res = image == null ? 0 : shadowOf(image).getCreatedFromResId();
				if (res != last[c]) {
					last[c] = res;
					seen.add(res);
					// The times of the second and fifth changes bracket three periods.
					if (seen.size() == 2) second = System.nanoTime();
					if (seen.size() == 5) fifth = System.nanoTime();
				}
			}
			Thread.sleep(20);
		}
		// Four images and then the first again, so the rotation wraps after menu_steak_grill.
		assertEquals(Arrays.asList(R.drawable.menu_airflyer, R.drawable.menu_chicken, R.drawable.menu_steak_stove,
				R.drawable.menu_steak_grill, R.drawable.menu_airflyer), seen);
		// three periods of 5 s, less what polling may have lost
		assertTrue(fifth - second > 12_000_000_000L);

		Fragment shown = fragment(activity, HomeFragment.class);
		// Each pass opens the menu from the screen left by the previous entry, so the left action
		// must work on every one of them.
		for (int i = 0; i < ENTRIES.length; i++) {
			shown.getView().findViewById(R.id.action_left_layout).performClick();
			assertTrue(activity.getSlidingMenu().isMenuShowing());
			activity.findViewById(ENTRIES[i]).performClick();
			idle();
			assertFalse(activity.getSlidingMenu().isMenuShowing());
			for (int j = 0; j < ENTRIES.length; j++) {
				// Only screen i is shown and only marker i is visible; the other markers must be
				// INVISIBLE rather than GONE.
				assertEquals(i == j, fragment(activity, SCREENS.get(j)).getView().isShown());
				assertEquals(i == j ? View.VISIBLE : View.INVISIBLE, activity.findViewById(MARKERS[j]).getVisibility());
			}
			shown = fragment(activity, SCREENS.get(i));
		}
	}

	@Test
	public void bannerStopsWithTheScreen() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ImageSwitcher banner = main.get().findViewById(R.id.imageSwitcher_menu);
		ImageView a = (ImageView) banner.getChildAt(0), b = (ImageView) banner.getChildAt(1);
		// Waits up to 500 × 20 ms = 10 s for the first image in either child before destroying the
		// screen.
		for (int i = 0; i < 500 && a.getDrawable() == null && b.getDrawable() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		main.pause().stop().destroy();
		Drawable[] shown = {a.getDrawable(), b.getDrawable()};
		// more than one period of 5 s
		for (long end = System.currentTimeMillis() + 7000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
		}
		// The same Drawable objects must still be in place after the wait, showing that no image
		// was set after destroy.
		assertArrayEquals(shown, new Drawable[] {a.getDrawable(), b.getDrawable()});
	}

	@Test
	public void backClosesMenuThenAsksOnceMore() {
		MainActivity activity = startMain();
		// The first back only closes the open menu and shows no toast, the second asks with the
		// once-again text, and the third, within the time window, finishes the activity.
		activity.showOrHideMenu();
		back(activity);
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		assertEquals(0, ShadowToast.shownToastCount());
		back(activity);
		assertEquals(activity.getString(R.string.once_again_back), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		back(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAfterTwoSecondsOnlyAsksAgain() throws Exception {
		MainActivity activity = startMain();
		back(activity);
		// the app reads the wall clock (System.currentTimeMillis), which Robolectric leaves real here
		Thread.sleep(2000);
		back(activity);
		// After two seconds, the second back counts as a new first press, giving a second toast
		// and no finish.
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());
	}

	private static void back(MainActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}
}
