/*
 * Robolectric tests of the settings screen reached from the main menu and of the item screens it
 * opens: the C/F unit switch, the temperature and timer wheels, the ring list and the sign-in
 * rows. Each test starts the main activity through AppHost helpers and drives views with clicks or
 * synthetic touch events. It then checks the result in three places: the views, the values kept in
 * RunningPool and SPUtils, and the home fragment. bound must run before startMain so that a
 * thermometer is bound and advertising when the app starts. The turn and items helpers read wheel
 * positions as item indices, not as digits.
 */
package com.evsavo.project.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore.Audio.Media;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevik.android4g2.widget.wheel.WheelView;
import com.evsavo.project.AppHost;
import com.evsavo.project.R;
import com.evsavo.project.ui.ItemActivity;
import com.evsavo.project.ui.MainActivity;
import com.evsavo.project.utils.RunningPool;
import com.evsavo.project.utils.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.sharesdk.twitter.Twitter;
import device.StandInThermometer;

public class SetFragmentTest extends AppHost {

	/**
	 * The Robolectric application, passed as the context to every SPUtils and RunningPool read and
	 * write in these tests.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** A bound thermometer that the app connects to at its start. **/
	private StandInThermometer bound(boolean singleX) {
		// The binding is stored and the device advertises before any activity exists, so a later
		// startMain finds both. The stored 100 is in Celsius, which the tests see as 100°C or
		// 212°F.
		SPUtils.setBindedDevice(app, MAC);
		StandInThermometer device = new StandInThermometer(MAC, singleX);
		device.advertise();
		RunningPool.getInstance().setTemperature(app, 100);
		return device;
	}

	/**
	 * Opens SetFragment through the menu_set entry and returns its root view. idle() runs between
	 * the click and the lookup so the click's work is done first.
	 */
	private static View settings(MainActivity main) {
		main.findViewById(R.id.menu_set).performClick();
		idle();
		return fragment(main, SetFragment.class).getView();
	}

	@Test
	public void showsTheSettingsAndSwitchesTheUnitAtOnce() {
		StandInThermometer bbq = bound(false);
		// Time is stored as hours, minutes and seconds joined by commas, so 1,5,30 is shown
		// zero-padded as 01 h 05 m 30 s.
		RunningPool.getInstance().setTime(app, "1,5,30");
		MainActivity main = startMain();
		View home = fragment(main, HomeFragment.class).getView();
		View set = settings(main);
		assertEquals("Beef", text(set, R.id.set_record_text));
		assertEquals("100°C", text(set, R.id.set_temperature_text));
		assertEquals("01 h 05 m 30 s", text(set, R.id.set_timing_text));

		TextView c = set.findViewById(R.id.set_unit_c), f = set.findViewById(R.id.set_unit_f);
		// With this thermometer the switch happens at once: the label reads 212°F, the preference
		// reads F and the F label turns black before any idle. The home unit and the device's
		// unitF flag change only after idle().
		f.performClick();
		assertEquals("212°F", text(set, R.id.set_temperature_text));
		assertEquals("F", SPUtils.getStringPreference(app, "KEY_TEMPERATURE_UNIT", "C"));
		assertEquals(Color.BLACK, f.getCurrentTextColor());
		assertEquals(app.getColor(R.color.color_app_normal), c.getCurrentTextColor());
		idle();
		assertEquals("°F", text(home, R.id.tv_curr_unit));
		assertTrue(bbq.unitF);
	}

	@Test
	public void unitGoesThroughTheSingleX() {
		StandInThermometer probe = bound(true);
		MainActivity main = startMain();
		View home = fragment(main, HomeFragment.class).getView();
		View set = settings(main);
		String[] taps = { "F", "C" }, shown = { "212°F", "100°C" };
		// Each pass taps one unit. Right after the tap the label still shows the previous unit
		// (shown[1 - i]), and it shows shown[i] only after idle() lets the probe answer. Pass 0
		// taps F and goes from 100°C to 212°F; pass 1 taps C and goes from 212°F to 100°C.
		for (int i = 0; i < taps.length; i++) {
			set.findViewById(i == 0 ? R.id.set_unit_f : R.id.set_unit_c).performClick();
			assertEquals(shown[1 - i], text(set, R.id.set_temperature_text));
			idle();
			// the probe took it and answered
			assertEquals(i == 0, probe.unitF);
			assertEquals(shown[i], text(set, R.id.set_temperature_text));
			assertEquals(taps[i], SPUtils.getStringPreference(app, "KEY_TEMPERATURE_UNIT", "C"));
			assertEquals("°" + taps[i], text(home, R.id.tv_curr_unit));
		}

		// the probe out of reach: it drops and doesn't come back
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setGattConnectionInterceptor(gatt -> { });
		// The GATT interceptor set above does nothing, so once the probe drops no connection comes
		// back. A tap on F then gets the device_no_connect toast, and neither the label nor the
		// stored unit leaves C.
		probe.drop();
		idle();
		set.findViewById(R.id.set_unit_f).performClick();
		idle();
		assertEquals(app.getString(R.string.device_no_connect), ShadowToast.getTextOfLatestToast());
		assertEquals("100°C", text(set, R.id.set_temperature_text));
		assertEquals("C", SPUtils.getStringPreference(app, "KEY_TEMPERATURE_UNIT", "C"));
	}

	/** A slow drag by so many items (up is positive), held still, lifted, and the wheel left to settle. **/
	private static void turn(WheelView wheel, double items, boolean settle) {
		// One item's height is taken as (int)(2 × 22sp) in pixels, and dy is a tenth of items
		// times that height, so the ten MOVE steps together cover exactly that many items. For
		// example, with a 100 px item, 2.4 items gives dy 24 and a final y of -240.
		float dy = (float) (items * (int) (2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, wheel.getResources().getDisplayMetrics())) / 10);
		long t = SystemClock.uptimeMillis();
		// Event 0 is DOWN at t. Events 1 to 10 are MOVEs 40 ms apart that reach -10·dy at t+400.
		// Event 11 is a MOVE at the same spot at t+740, and event 12 is the UP at t+780. The 300
		// ms hold at rest keeps the drag's speed out of the release.
		for (int i = 0; i <= 12; i++) {
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40 + (i > 10 ? 300 : 0), i == 0 ? MotionEvent.ACTION_DOWN
					: i == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 10, -Math.min(i, 10) * dy, 0));
		}
		// wheelSettlesOnTheNearestItemAndTellsOnce passes false so it can count broadcasts before
		// the wheel is left to settle, and then idles itself.
		if (settle) {
			idleFor(1000);
		}
	}

	/**
	 * Concatenates each wheel's getCurrentItem index in the order of ids. For the degree wheels
	 * the hundreds index is one above its digit, as "312" is 212°F, and index 0 there is the minus
	 * sign, as "013" is -13°F.
	 */
	private static String items(ItemActivity item, int... ids) {
		String s = "";
		for (int id : ids) {
			s += ((WheelView) item.findViewById(id)).getCurrentItem();
		}
		return s;
	}

	/** Home in another mode, from its mode list. **/
	private static View homeIn(MainActivity main, int mode) {
		View home = fragment(main, HomeFragment.class).getView();
		((View) home.findViewById(R.id.main_middle_text).getParent()).performClick();
		// The mode is picked from the content of the latest popup window Robolectric recorded, so
		// the click on the parent of main_middle_text must show that list as a PopupWindow.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(mode).performClick();
		idle();
		return home;
	}

	/**
	 * Wheel ids in digit order; the digit argument of turn(ItemActivity, ...) indexes this array,
	 * with 0 for the hundreds.
	 */
	private static final int[] DEGREES = { R.id.wheel_view_hundred, R.id.wheel_view_ten, R.id.wheel_view_one };

	/** Turns the wheel of the digit by so many items and checks what is stored and shown. **/
	private void turn(ItemActivity item, int digit, int items, int storedC, String shown) {
		// The stored value is read back in Celsius whatever unit is shown, while shown is the
		// index string from items().
		turn(item.findViewById(DEGREES[digit]), items, true);
		assertEquals(storedC, RunningPool.getInstance().getTemperature(app));
		assertEquals(shown, items(item, DEGREES));
	}

	@Test
	public void temperatureWheelsStoreCelsius() {
		// Unit and temperature are stored before MainActivity is built, so the activity opens in F
		// with 100°C, which the wheels show as 212°F.
		RunningPool.getInstance().setTemUnix(app, "F");
		RunningPool.getInstance().setTemperature(app, 100);
		// A controller is kept instead of calling startMain, so the activity can later be paused
		// and resumed to make SetFragment show the stored value again.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		View home = homeIn(main.get(), R.id.main_pop_temperature);
		ActivityController<ItemActivity> screen = openSetItem(main.get(), R.id.set_temperature_item);
		ItemActivity item = screen.get();
		assertEquals("°F", text(item.getWindow().getDecorView(), R.id.tem_unit_text));
		assertEquals("312", items(item, DEGREES)); // 2 1 2
		// Worked numbers: hundreds down one gives 112°F, stored as 44 (44.4°C); tens up six then
		// gives 172°F, stored as 78 (77.8°C rounded).
		turn(item, 0, -1, 44, "212"); // 112 F
		turn(item, 1, 6, 78, "272"); // 172 F, 77.8 C
		assertEquals("172°F", text(home, R.id.main_record_params));
		// After the wheel screen closes and main is paused and resumed, SetFragment shows 172°F. A
		// new wheel screen starts from the stored 78°C (172.4°F) as "272", so the Celsius round
		// trip lands back on 172°F.
		screen.pause().stop().destroy();
		main.pause().resume();
		assertEquals("172°F", text(fragment(main.get(), SetFragment.class).getView(), R.id.set_temperature_text));
		assertEquals("272", items(openSetItem(main.get(), R.id.set_temperature_item).get(), DEGREES));
	}

	@Test
	public void temperatureWheelsClampPerUnit() {
		MainActivity main = startMain();
		ActivityController<ItemActivity> screen = openSetItem(main, R.id.set_temperature_item);
		// Celsius limits here are -25 and 300. Tens +5 gives 50. Hundreds +3 would be 350, so it
		// is clamped to 300 and the tens wheel shows 0 ("400"). The minus index gives "000", which
		// is 0. Tens +9 would be -90, so it is clamped to -25.
		turn(screen.get(), 1, 5, 50, "150");
		turn(screen.get(), 0, 3, 300, "400"); // 350 C
		turn(screen.get(), 0, -4, 0, "000");
		turn(screen.get(), 1, 9, -25, "025"); // -90 C
		screen.pause().stop().destroy();
		// After the switch to F the limits still hold in Celsius. The stored -25°C opens as -13°F,
		// 613°F is clamped to 300°C and shown as 572°F ("672"), and -72°F is clamped back to -25°C
		// and shown as -13°F.
		main.findViewById(R.id.set_unit_f).performClick();
		ItemActivity item = openSetItem(main, R.id.set_temperature_item).get();
		assertEquals("013", items(item, DEGREES)); // -13 F
		turn(item, 0, 7, 300, "672"); // 613 F
		turn(item, 0, -7, -25, "013"); // -72 F
	}

	@Test
	public void timerWheelsStoreTheDuration() {
		MainActivity main = startMain();
		View home = homeIn(main, R.id.main_pop_time);
		ItemActivity item = openSetItem(main, R.id.set_timing_item).get();
		// Hour +1 and minute +2 are stored as "1,2,0". The home fragment in time mode shows
		// 01h02m00s without the spaces the settings row uses.
		turn(item.findViewById(R.id.wheel_view_hour), 1, true);
		turn(item.findViewById(R.id.wheel_view_minute), 2, true);
		assertEquals("1,2,0", RunningPool.getInstance().getTime(app));
		assertEquals("01h02m00s", text(home, R.id.main_record_params));
	}

	@Test
	public void wheelSettlesOnTheNearestItemAndTellsOnce() {
		WheelView second = openSetItem(startMain(), R.id.set_timing_item).get().findViewById(R.id.wheel_view_second);
		// Where the seconds wheel should rest: 2.4 rounds to 2; 2.6 more reaches 4.6 and rounds to
		// 5; -0.6 then reaches 4.4 and rounds to 4.
		double[] drags = { 2.4, 2.6, -0.6 };
		String[] settled = { "0,0,2", "0,0,5", "0,0,4" };
		for (int i = 0; i < drags.length; i++) {
			turn(second, drags[i], false);
			// Before the settle the count still equals the number of earlier passes, so nothing is
			// sent during a drag. After idleFor the time is stored and exactly one more
			// TIME_CHANGE broadcast has been sent.
			assertEquals(i, timeChanges());
			idleFor(1000);
			assertEquals(settled[i], RunningPool.getInstance().getTime(app));
			assertEquals(i + 1, timeChanges());
		}
	}

	/**
	 * Counts the broadcasts Robolectric has recorded for the application whose action is
	 * TIME_CHANGE; other actions add nothing.
	 */
	private int timeChanges() {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			n += "com.evsavo.project.TIME_CHANGE".equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void ringIsChosenPlayedAndStopped() throws Exception {
		// the phone's 21 ringtones, playable, the alarm volume up
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (int i = 0; i < 21; i++) {
			ContentValues v = new ContentValues();
			v.put(Media.TITLE, "Ring, " + i);
			v.put(Media.MIME_TYPE, "audio/ogg");
			v.put(Media.IS_RINGTONE, 1);
			// Each ringtone row is inserted into the internal audio table, and its DATA path
			// /system/media/i.ogg is then written to the returned row by a separate update.
			Uri uri = app.getContentResolver().insert(Media.INTERNAL_CONTENT_URI, v);
			v.clear();
			v.put(Media.DATA, "/system/media/" + i + ".ogg");
			app.getContentResolver().update(uri, v, null, null);
		}
		// all but Ring, 1, whose file is gone
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(app, Uri.parse("file:///system/media/1.ogg"))) ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer the app creates is collected, so playing() can later see which ones
		// are started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<ItemActivity> ring = openSetItem(main.get(), R.id.set_ring_item);
		ListView list = ring.get().findViewById(R.id.set_ring_list);
		// 21 rows are inserted but 20 are listed, and row 0 starts checked ("044").
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("044", checks(list));
		// The row 1 click starts no player. Row 2 then takes the check mark and plays only 2.ogg.
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		assertTrue(playing(players).isEmpty());
		list.performItemClick(list.getChildAt(2), 2, 2);
		idle();
		assertEquals("440", checks(list));
		assertEquals(Arrays.asList(DataSource.toDataSource(app, Uri.parse("file:///system/media/2.ogg"))), playing(players));
		// Destroying the ring screen leaves no player started. The chosen title is kept:
		// SetFragment shows it after a resume, and again after freshPhone and a new startMain.
		ring.pause().stop().destroy();
		assertTrue(playing(players).isEmpty());
		main.pause().resume();
		assertEquals("Ring, 2", text(fragment(main.get(), SetFragment.class).getView(), R.id.set_ring_text));
		freshPhone(); // the app starts again and reads the stored ring
		assertEquals("Ring, 2", text(settings(startMain()), R.id.set_ring_text));
	}

	@Test
	public void noRingtoneLeavesTheListEmpty() {
		// AsyncTask work runs inline and no ringtone rows are inserted, so the loaded list has no
		// rows.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ListView list = openSetItem(startMain(), R.id.set_ring_item).get().findViewById(R.id.set_ring_list);
		assertEquals(0, list.getAdapter().getCount());
	}

	/** The first rows' check marks: 0 shown, 4 not. **/
	private static String checks(ListView list) {
		// Visibilities are View.VISIBLE (0) or View.INVISIBLE (4) joined per row, so the list must
		// already have at least three child rows.
		String s = "";
		for (int i = 0; i < 3; i++) {
			s += list.getChildAt(i).findViewById(R.id.set_ring_adapter_check).getVisibility();
		}
		return s;
	}

	/**
	 * Returns, in creation order, the data source of each collected player whose shadow state is
	 * STARTED; players in any other state are left out.
	 */
	private static List<DataSource> playing(List<MediaPlayer> players) {
		List<DataSource> playing = new ArrayList<>();
		for (MediaPlayer p : players) {
			if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) {
				playing.add(shadowOf(p).getDataSource());
			}
		}
		return playing;
	}

	@Test
	public void authorisationRows() throws Exception {
		// Twitter is authorised before the screen opens, so the rows start as no, yes, yes for
		// Facebook, Twitter and email.
		new Twitter().authorize();
		ActivityController<ItemActivity> screen = openSetItem(startMain(), R.id.set_authorize_item);
		View auth = screen.get().getWindow().getDecorView();
		String yes = app.getString(R.string.authorize_yes_text), no = app.getString(R.string.authorize_no_text);
		assertEquals(no + yes + yes, rows(auth));
		auth.findViewById(R.id.authorize_facebook_check).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The Facebook click shows a progress dialog. The loop below sleeps 10 ms and idles until
		// the dialog closes or 5 s have passed, and then all three rows must read yes.
		assertTrue(progress.isShowing());
		// the sign-in stand-in answers on its own thread
		for (long end = System.currentTimeMillis() + 5000; progress.isShowing() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(yes + yes + yes, rows(auth));
		// A click on an authorised row signs it out with no dialog: Facebook reads no again and
		// its no-check image is visible.
		auth.findViewById(R.id.authorize_facebook_check).performClick();
		assertEquals(no + yes + yes, rows(auth));
		assertEquals(View.VISIBLE, auth.findViewById(R.id.authorize_facebook_no_check_img).getVisibility());

		// leaving while a sign-in is under way closes its dialog
		auth.findViewById(R.id.authorize_facebook_check).performClick();
		// The third click's dialog is taken before the screen is destroyed, so the check sees that
		// destroying the screen dismissed it.
		progress = ShadowDialog.getLatestDialog();
		screen.pause().stop().destroy();
		assertFalse(progress.isShowing());
	}

	/**
	 * Facebook, Twitter and email row texts joined in that order with no separator.
	 */
	private static String rows(View auth) {
		return text(auth, R.id.authorize_facebook_text) + text(auth, R.id.authorize_twitter_text) + text(auth, R.id.authorize_email_text);
	}
}
