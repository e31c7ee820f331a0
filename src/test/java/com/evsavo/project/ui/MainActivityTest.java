/*
 * Robolectric tests of the main screen and of screen recreation. One test starts MainActivity,
 * checks the home fragment's texts before any device reading, and opens the sliding menu from the
 * home fragment's left action. The other builds four activities, counts each one's fragments after
 * setup, recreates it and expects the same count, so a screen that adds its fragments a second
 * time on restore fails.
 */
package com.evsavo.project.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evsavo.project.AppHost;
import com.evsavo.project.R;
import com.evsavo.project.ui.fragment.HomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppHost {

	@Test
	public void startsOnHomeAndOpensTheMenu() {
		// No reading has come in this test, so the temperature field is expected to hold its blank
		// text.
		MainActivity activity = startMain();
		View home = fragment(activity, HomeFragment.class).getView();
		assertEquals("---", ((TextView) home.findViewById(R.id.tv_curr_temp)).getText().toString());
		assertEquals(activity.getString(R.string.main_start_time_text), ((Button) home.findViewById(R.id.main_start_time_btn)).getText().toString());
		assertEquals(activity.getString(R.string.main_pop_record_text), ((TextView) home.findViewById(R.id.main_middle_text)).getText().toString());
		assertTrue(home.findViewById(R.id.main_progress_view).isShown());

		// The menu starts closed, and the click on the home fragment's left layout alone must open
		// it and put the menu layout on screen.
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		home.findViewById(R.id.action_left_layout).performClick();
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		assertTrue(activity.findViewById(R.id.layout_menu).isShown());
	}

	@Test
	public void recreatedScreensHoldEachFragmentOnce() {
		// ItemActivity is opened with the SET_TIME item extra; the other three screens are built
		// with no intent extras.
		Intent set = new Intent(RuntimeEnvironment.getApplication(), ItemActivity.class).putExtra(ItemActivity.KEY_ITEM, ItemActivity.SET_TIME);
		List<ActivityController<? extends FragmentActivity>> screens = Arrays.asList(Robolectric.buildActivity(MainActivity.class),
				Robolectric.buildActivity(ItemActivity.class, set), Robolectric.buildActivity(DevicesActivity.class),
				Robolectric.buildActivity(PairActivity.class));
		for (ActivityController<? extends FragmentActivity> screen : screens) {
			screen.setup();
			idle();
			// The count taken before recreate is the baseline, and the assertion message names the
			// activity class whose count changed.
			int fragments = screen.get().getSupportFragmentManager().getFragments().size();
			// as after a configuration change or a restored process
			screen.recreate();
			idle();
			assertEquals(screen.get().getClass().getSimpleName(), fragments, screen.get().getSupportFragmentManager().getFragments().size());
		}
	}
}
