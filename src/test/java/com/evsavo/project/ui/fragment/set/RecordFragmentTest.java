/*
 * Robolectric tests drive the record settings screen, opened from MainActivity through
 * openSetItem, and check both what it shows and what SPUtils keeps in the preferences. Helpers
 * flatten view trees into strings, so one assertEquals checks a whole profile grid or entry list.
 * In those strings grid marks the current profile by its white text, and entries marks the enabled
 * entry by its non-null background. Touch helpers send raw MotionEvents and sleep in real time,
 * because held buttons step on a thread of their own. Seeding through withMine has to run before
 * the screen opens, and restart destroys the screen and opens a new MainActivity, so the reopened
 * screen shows only what was stored.
 */
package com.evsavo.project.ui.fragment.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.evsavo.project.AppHost;
import com.evsavo.project.R;
import com.evsavo.project.bean.RecordEntry;
import com.evsavo.project.bean.RecordInfo;
import com.evsavo.project.ui.ItemActivity;
import com.evsavo.project.ui.MainActivity;
import com.evsavo.project.ui.fragment.HomeFragment;
import com.evsavo.project.utils.SPUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordFragmentTest extends AppHost {

	/**
	 * The test application: its strings give the expected labels, and it is the context through
	 * which SPUtils reads and writes the profiles.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The profiles on the paged grid (pages of rows of names), the current one in brackets. **/
	private static String grid(View v) {
		// Only TextView leaves add text, and every other node is cast to ViewGroup and walked
		// depth first, so page and row boundaries leave no mark and names come out in layout
		// order.
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// Each name is followed by one space, which is why every expected grid string ends in
			// a space.
			return (t.getCurrentTextColor() == Color.WHITE ? "[" + t.getText() + "]" : t.getText()) + " ";
		}
		String s = "";
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			s += grid(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	private static void pick(ItemActivity item, String profile) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches case-insensitively on text that contains the given string, so
		// "Mine" would also match "Mine 0". The first match in tree order is clicked, and a name
		// that no view shows throws from get(0).
		item.findViewById(R.id.switch_content_layout).findViewsWithText(found, profile, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		idle();
	}

	private static View entry(ItemActivity item, int i) {
		// getChildAt gives null past the last child, which is what ends the loop in entries.
		return ((ViewGroup) item.findViewById(R.id.record_set_temperature_layout)).getChildAt(i);
	}

	/** The entries as name=target, the enabled one in brackets. **/
	private static String entries(ItemActivity item) {
		List<String> list = new ArrayList<>();
		for (int i = 0; entry(item, i) != null; i++) {
			String e = text(entry(item, i), R.id.record_set_temperature_text) + "=" + text(entry(item, i), R.id.record_set_temperature_value);
			// List.toString adds the outer brackets and the commas, so with the first entry
			// enabled the result reads "[[Temperature=100°C], Rare=100°C, ...]".
			list.add(entry(item, i).getBackground() != null ? "[" + e + "]" : e);
		}
		return list.toString();
	}

	private static void answer(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A null name leaves the dialog's view untouched, as for the removal confirm; a non-null
		// name needs a dialog whose set view is an EditText, or the cast fails.
		if (name != null) {
			((EditText) shadowOf(dialog).getView()).setText(name);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Holds + or - until it stops (it steps every 200 ms on a thread of its own), then lets go. **/
	private static void hold(View button) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The wait uses wall-clock time because the stepping thread needs real time to pass. It
		// ends once the button disables itself at a bound, or after 10 seconds if it never does.
		for (long end = System.currentTimeMillis() + 10000; button.isEnabled() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			idle();
		}
		// 300 ms is longer than one 200 ms step, so a step already under way lands before the
		// finger is lifted.
		Thread.sleep(300);
		idle();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** Leaves the screen; the app starts again and the screen is opened anew. **/
	private static ActivityController<ItemActivity> restart(ActivityController<ItemActivity> screen) {
		// The old screen is torn down first and startMain then builds a new MainActivity, so
		// whatever the reopened screen shows came from what was stored.
		screen.pause().stop().destroy();
		return openSetItem(startMain(), R.id.set_record_item);
	}

	@Test
	public void profilesArePickedAddedEditedAndKept() throws Exception {
		MainActivity main = startMain();
		View home = fragment(main, HomeFragment.class).getView();
		ActivityController<ItemActivity> screen = openSetItem(main, R.id.set_record_item);
		ItemActivity item = screen.get();
		// A first run starts with the eight defaults and Beef current, and remove is off for it.
		assertEquals("[Beef] Chicken Veal Turkey Lamb Fish Pork Hamburger ", grid(item.findViewById(R.id.switch_content_layout)));
		assertFalse(item.findViewById(R.id.record_set_remove).isEnabled());
		String fully = app.getString(R.string.record_setting_type_cooked_fully), fibre = app.getString(R.string.record_setting_type_cooked_fully2);

		pick(item, "Chicken");
		assertEquals("Chicken\n" + fully, text(home, R.id.main_record_name_text));
		// Clicking the second entry makes it the enabled one, and the home screen follows its
		// target: the hold raises it from 82 to 84, and reset brings back 82.
		entry(item, 1).performClick();
		hold(entry(item, 1).findViewById(R.id.record_set_temperature_add));
		assertEquals("[" + fully + "=74°C, [" + fibre + "=84°C]]", entries(item));
		assertEquals("84°C", text(home, R.id.main_record_params));
		item.findViewById(R.id.record_set_temperature_reset).performClick();
		idle();
		assertEquals("82°C", text(home, R.id.main_record_params));

		item.findViewById(R.id.record_set_add).performClick();
		// An empty name only shows the no-name toast and adds no profile, as the count of 9 after
		// Ribs (eight defaults plus Ribs) shows.
		answer("");
		assertEquals(app.getString(R.string.record_dialog_add_no_name), ShadowToast.getTextOfLatestToast());
		item.findViewById(R.id.record_set_add).performClick();
		answer("Ribs");
		assertEquals("Ribs", text(home, R.id.main_record_name_text));
		assertEquals(9, stored().size());
		assertEquals("Ribs", SPUtils.getCurRecordInfo(app).getName());
		// Clicking the entry's name text, not the entry itself, opens the rename dialog.
		entry(item, 1).findViewById(R.id.record_set_temperature_text).performClick();
		answer("Rare");

		// After the restart Ribs is still current and last, with four entries at 100°C, the first
		// enabled and the second renamed. Chicken shows 82 because reset was its last change.
		screen = restart(screen);
		item = screen.get();
		assertEquals("Beef Chicken Veal Turkey Lamb Fish Pork Hamburger [Ribs] ", grid(item.findViewById(R.id.switch_content_layout)));
		assertEquals("[[Temperature=100°C], Rare=100°C, Temperature=100°C, Temperature=100°C]", entries(item));
		pick(item, "Chicken");
		assertEquals("[" + fully + "=74°C, [" + fibre + "=82°C]]", entries(item));
		pick(item, "Ribs");
		// Removal needs the confirm. Afterwards eight profiles are stored, and after another
		// restart Hamburger, the one before Ribs, is current.
		item.findViewById(R.id.record_set_remove).performClick();
		answer(null);
		assertEquals(8, stored().size());
		assertEquals("Beef Chicken Veal Turkey Lamb Fish Pork [Hamburger] ", grid(restart(screen).get().findViewById(R.id.switch_content_layout)));
	}

	/** The profiles as kept in the preferences. **/
	private List<RecordInfo> stored() {
		// On a first run setupRecordList yields the eight defaults, which is why index 8 is the
		// first added profile.
		List<RecordInfo> list = new ArrayList<>();
		SPUtils.setupRecordList(app, list);
		return list;
	}

	/** On a first run, the defaults and a profile of the user's near the bounds, with an entry renamed, as the current one. **/
	private List<RecordInfo> withMine() {
		List<RecordInfo> list = new ArrayList<>();
		SPUtils.setupRecordList(app, list);
		// Top at 299 and Rare steak at -29 each sit one step from the bounds 300 and -30 that
		// stepsStopAtTheBounds reaches.
		list.add(new RecordInfo("Mine", Arrays.asList(new RecordEntry(-1, 299, 100, 1, "Top", "id-1"),
				new RecordEntry(-1, -29, 100, 0, "Rare steak", "id-2")), 0));
		SPUtils.addRecordList(app, list);
		SPUtils.setCurRecordInfo(app, list.get(8));
		return list;
	}

	@Test
	public void profileListRoundTripsThroughPreferences() {
		withMine();
		// The raw string is kept so that a second write can be compared with it character for
		// character.
		String stored = SPUtils.getStringPreference(app, "KEY_RECORD", null);
		List<RecordInfo> back = new ArrayList<>();
		SPUtils.setupRecordList(app, back);
		assertEquals(9, back.size());
		assertEquals("Rare steak", back.get(8).getRecordEntrys().get(1).getNameD());
		// Writing back what was read must give the identical string, renamed entry included, so a
		// read and a write lose nothing.
		SPUtils.addRecordList(app, back);
		assertEquals(stored, SPUtils.getStringPreference(app, "KEY_RECORD", null));
		SPUtils.setCurRecordInfo(app, SPUtils.getCurRecordInfo(app));
		// The current profile is stored as the last ∮-separated part of KEY_RECORD, here Mine,
		// since it is last in the list.
		assertEquals(stored.substring(stored.lastIndexOf('∮') + 1), SPUtils.getStringPreference(app, "KEY_CURRENT_RECORD", null));
	}

	@Test
	public void stepsStopAtTheBounds() throws Exception {
		withMine();
		ItemActivity item = openSetItem(startMain(), R.id.set_record_item).get();
		// Top rises from 299 to 300 and its + turns off. Rare steak falls from -29 to -30 and its
		// - turns off, while Top's - stays on.
		hold(entry(item, 0).findViewById(R.id.record_set_temperature_add));
		hold(entry(item, 1).findViewById(R.id.record_set_temperature_reduce));
		assertEquals("[[Top=300°C], Rare steak=-30°C]", entries(item));
		assertTrue(entry(item, 0).findViewById(R.id.record_set_temperature_reduce).isEnabled());
		assertFalse(entry(item, 1).findViewById(R.id.record_set_temperature_reduce).isEnabled());

		pick(item, "Beef");
		// Beef's first entry steps down until its - turns off at 75°C, after which + is on.
		hold(entry(item, 0).findViewById(R.id.record_set_temperature_reduce));
		assertEquals("75°C", text(entry(item, 0), R.id.record_set_temperature_value));
		View add = entry(item, 0).findViewById(R.id.record_set_temperature_add);
		assertTrue(add.isEnabled());

		// a press whose gesture ends in a cancel (the screen takes it over) stops there too
		long t = SystemClock.uptimeMillis();
		add.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Waits at most 5 s for a single step to 76°C before cancelling.
		for (long end = System.currentTimeMillis() + 5000; !text(entry(item, 0), R.id.record_set_temperature_value).equals("76°C") && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			idle();
		}
		add.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		// 600 ms covers three 200 ms steps, so a value still at 76°C shows that the cancel stopped
		// the stepping.
		Thread.sleep(600);
		idle();
		assertEquals("76°C", text(entry(item, 0), R.id.record_set_temperature_value));
	}

	/** A slow drag across the pages by so many pixels (to the left is positive), held still and lifted. **/
	private static void drag(HorizontalScrollView scroll, int dx) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 12; i++) {
			// With dx = w/2 on a 1000 px view, x runs from 750 to 250 in ten moves of 50 px, 40 ms
			// apart. Events 11 and 12 stay at 250 and come 300 ms later, so the lift follows a
			// pause.
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40 + (i > 10 ? 300 : 0), i == 0 ? MotionEvent.ACTION_DOWN
					: i == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, scroll.getWidth() / 2 + dx / 2 - Math.min(i, 10) * dx / 10, 10, 0));
		}
		settle(scroll);
	}

	/** Time passes and the phone draws a frame, which moves the scroll to its end. **/
	private static void settle(HorizontalScrollView scroll) {
		idleFor(1000);
		scroll.computeScroll();
	}

	@Test
	public void dragTurnsOnePage() {
		List<RecordInfo> list = withMine();
		// Eight more profiles make 17 in all, spread over three pages, and each reuses Mine's
		// entry list.
		for (int i = 0; i < 8; i++) {
			list.add(new RecordInfo("Mine " + i, list.get(8).getRecordEntrys(), 0));
		}
		SPUtils.addRecordList(app, list);
		HorizontalScrollView scroll = openSetItem(startMain(), R.id.set_record_item).get().findViewById(R.id.switch_content_scroll);
		settle(scroll);
		int w = scroll.getWidth();
		assertEquals(w, scroll.getScrollX()); // Mine, on the second of three pages
		// Half a page dragged to the left turns to the third page, and the same distance back
		// returns to the second.
		drag(scroll, w / 2);
		assertEquals(2 * w, scroll.getScrollX());
		drag(scroll, -w / 2);
		assertEquals(w, scroll.getScrollX());
	}
}
