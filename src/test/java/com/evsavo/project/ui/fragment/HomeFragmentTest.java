/*
 * Drives the home screen against the device object, from its first reading through completion
 * screens, notices and the chart. connect sets up the ringtone, media player and volume shadows,
 * binds and advertises the device, starts MainActivity and fills activity, homeFragment and home,
 * which text, tap, mode and completions then use; every test except the receiver and chart-label
 * ones calls it first. completions drains the started-activity queue and keeps the last completion
 * intent in done, so each call sees only new screens. await polls real time for the app's own
 * threads, calling idle between polls.
 */
package com.evsavo.project.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsavo.project.AppHost;
import com.evsavo.project.R;
import com.evsavo.project.app.MainApplication;
import com.evsavo.project.app.entity.TempInfo;
import com.evsavo.project.bean.RecordEntry;
import com.evsavo.project.bean.RecordInfo;
import com.evsavo.project.ui.DevicesActivity;
import com.evsavo.project.ui.ItemActivity;
import com.evsavo.project.ui.MainActivity;
import com.evsavo.project.ui.TaskCompletedActivity;
import com.evsavo.project.utils.RunningPool;
import com.evsavo.project.utils.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import device.StandInThermometer;

public class HomeFragmentTest extends AppHost {

	/**
	 * The create listener set in connect adds every media player the app creates, so tests can
	 * check whether any of them is playing.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final List<MediaPlayer> players = new ArrayList<>();
	private StandInThermometer device;
	private MainActivity activity;
	private HomeFragment homeFragment;
	private View home;
	/**
	 * The last TaskCompletedActivity intent seen by completions, used to build that screen again
	 * in the temperature test.
	 */
	private Intent done;
	/**
	 * When true, connect inserts the sound with IS_RINGTONE 0 and does not wait for ring info to
	 * load.
	 */
	private boolean noRingtone;

	/** The phone has one ringtone (or one sound that is none); the bound thermometer advertises; the app starts and connects to it. **/
	private void connect(boolean singleX) {
		// The sound row is inserted first, and its DATA path is then set by a separate update on
		// the URI that insert returned.
		ContentResolver cr = app.getContentResolver();
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.TITLE, "Ring");
		v.put(MediaStore.Audio.Media.DISPLAY_NAME, "Ring.ogg");
		v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
		v.put(MediaStore.Audio.Media.IS_RINGTONE, noRingtone ? 0 : 1);
		Uri ring = cr.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, v);
		v = new ContentValues();
		v.put(MediaStore.Audio.Media.DATA, "/system/media/audio/ringtones/Ring.ogg");
		cr.update(ring, v, null, null);
		// Every media source reports a duration of 60000 ms and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		shadowOf(app.getSystemService(AudioManager.class)).setStreamVolume(7);

		// Binding and advertising come before startMain, so the device is already present when the
		// main screen comes up.
		SPUtils.setBindedDevice(app, MAC);
		device = new StandInThermometer(MAC, singleX);
		device.advertise();
		activity = startMain();
		homeFragment = fragment(activity, HomeFragment.class);
		home = homeFragment.getView();
		// Unless noRingtone is set, this waits for the app to load ring info; the completions call
		// then empties the queue, so later calls see only screens opened during the test.
		await(() -> noRingtone || RunningPool.getInstance().getRingInfo(app) != null);
		completions();
	}

	/** The thermometer goes off: the link drops and it takes no new connection. **/
	private void switchOff() {
		// The interceptor is installed before the drop, so any connection the app attempts after
		// the drop gets no callback.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setGattConnectionInterceptor(gatt -> { });
		device.drop();
		idle();
	}

	/**
	 * Reads from home, so it only works after connect has set that field; before that, home is
	 * null.
	 */
	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	private void tap(int id) {
		home.findViewById(id).performClick();
		idle();
	}

	/**
	 * Opens the mode popup by clicking the parent of the middle text, then clicks the given entry
	 * in the latest popup window that Robolectric recorded.
	 */
	private void mode(int id) {
		((View) home.findViewById(R.id.main_middle_text).getParent()).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		idle();
	}

	/** The texts of the completion screens opened since the last call. **/
	private List<String> completions() {
		List<String> texts = new ArrayList<>();
		// Each getNextStartedActivity call removes the intent it returns, so the loop empties the
		// queue; intents for any other screen are dropped.
		for (Intent it; (it = shadowOf(activity).getNextStartedActivity()) != null; ) {
			if (new ComponentName(app, TaskCompletedActivity.class).equals(it.getComponent())) {
				texts.add(it.getStringExtra(TaskCompletedActivity.SHOW_TEXT));
				done = it;
			}
		}
		return texts;
	}

	/** For the app's own threads (java.util.Timer, AsyncTask, the notice loop): short real waits, bounded. **/
	private static void await(BooleanSupplier done) {
		// The deadline is 20 s of wall time; a condition still false by then fails the assertion,
		// and an interrupt is rethrown as an unchecked exception.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle();
		}
	}

	@Test
	public void bbqReadingsShowOnHomeAndADropBlanksThem() {
		connect(false);
		// The first reading after connecting is expected to be 25, before any sendReading.
		assertEquals("25", text(R.id.tv_curr_temp));
		device.unitF = true;
		device.tempC = 30;
		tap(R.id.main_start_time_btn);
		// the start chain: the unit went out, then the first reading came
		assertFalse(device.unitF);
		assertEquals("30", text(R.id.tv_curr_temp));
		device.sendReading(64);
		idle();
		assertEquals("64", text(R.id.tv_curr_temp));
		// The same reading must also reach MainApplication's last temperature, not only the view.
		assertEquals(64, MainApplication.getInstance().getLastTemp().getTemp());
		// a reading in F: the app sends its unit
		device.unitF = true;
		device.sendReading(40);
		idle();
		assertFalse(device.unitF);

		switchOff();
		assertEquals("---", text(R.id.tv_curr_temp));
		assertEquals(app.getString(R.string.main_start_time_text), text(R.id.main_start_time_btn));
		// The gradient view's private isStart flag is read by reflection, and after the drop it is
		// expected to be back in its start state.
		assertTrue(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(homeFragment, "gradientTextView"), "isStart"));
	}

	@Test
	public void singleXPushesShowInnerOuterBatteryAndGoStale() {
		connect(true);
		// Each push carries inner, outer and battery values; the battery is shown with a percent
		// sign.
		device.push(72, 120, 80);
		idle();
		assertEquals(Arrays.asList("72", "120", "80%"), Arrays.asList(text(R.id.tv_curr_temp), text(R.id.tv_curr_temp_out), text(R.id.main_record_params_battary)));
		// With -9999 as the inner value, both temperatures are expected blank while the battery
		// still updates to 79%.
		device.push(-9999, 50, 79);
		idle();
		assertEquals(Arrays.asList("---", "---", "79%"), Arrays.asList(text(R.id.tv_curr_temp), text(R.id.tv_curr_temp_out), text(R.id.main_record_params_battary)));
		// record mode started: the target goes out as the upper alarm
		device.alarm = 0;
		tap(R.id.main_start_time_btn);
		// The single-X device is expected to receive 77 unchanged, where the other device's alarm
		// in recordModeCountsUp is (77 - 1) * 10 = 760.
		assertEquals(77, device.alarm);

		device.push(70, 100, 79);
		idle();
		// no reading for 30 s
		ReflectionHelpers.setField(homeFragment, "lastTemperatureTime", System.currentTimeMillis() - 31000);
		await(() -> text(R.id.tv_curr_temp).equals("---") && text(R.id.tv_curr_temp_out).equals("---"));
	}

	@Test
	public void recordModeCountsUpSendsTheTargetAndCompletes() {
		connect(false);
		// The first entry of the record must be enabled; the record's name is a string resource id
		// kept as text, hence the parseInt.
		RecordInfo record = RunningPool.getInstance().getRecordInfo();
		RecordEntry entry = record.getRecordEntrys().get(0);
		assertEquals(1, entry.getEnable());
		assertEquals(app.getString(Integer.parseInt(record.getName())) + "\n" + app.getString(entry.getName()), text(R.id.main_record_name_text));
		// 77 °C is that entry's target, shown before the run starts.
		assertEquals("77°C", text(R.id.main_record_params));
		device.alarm = 0;
		tap(R.id.main_start_time_btn);
		assertEquals(app.getString(R.string.main_stop_time_text), text(R.id.main_start_time_btn));
		// The alarm sent is the target less one, in tenths: (77 - 1) * 10 = 760.
		assertEquals((77 - 1) * 10, device.alarm);
		// Zero-padded mm:ss text compares in time order, so this waits until the counter reaches
		// two seconds.
		await(() -> text(R.id.main_cur_time).compareTo("00:02") >= 0);
		device.sendReading(76);
		idle();
		// 76, one under the target, opens nothing, while 77 opens exactly one completion screen.
		assertEquals(Collections.emptyList(), completions());
		device.sendReading(77);
		idle();
		assertEquals(Arrays.asList(app.getString(R.string.profile_reached)), completions());
	}

	@Test
	public void temperatureModeCompletesAndTheScreenRingsUntilTapped() {
		// A 60 °C target is saved before connecting, so temperature mode shows it as soon as it is
		// chosen.
		SPUtils.setEntryPreference(app, "KEY_CUR_TEMPERATURE", 60);
		connect(false);
		mode(R.id.main_pop_temperature);
		assertEquals(app.getString(R.string.main_pop_temperature_text), text(R.id.main_middle_text));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.main_record_name_text).getVisibility());
		assertEquals("60°C", text(R.id.main_record_params));
		device.alarm = 0;
		tap(R.id.main_start_time_btn);
		// (60 - 1) * 10 = 590 goes out as the alarm, and a reading of 61, above the target,
		// completes.
		assertEquals((60 - 1) * 10, device.alarm);
		device.sendReading(61);
		idle();
		assertEquals(Arrays.asList(app.getString(R.string.profile_reached)), completions());

		// The completion screen is built from the intent that completions kept; while it shows,
		// some recorded player must be playing, and a tap on its layout finishes it, stops every
		// player and leaves home back at the start label.
		TaskCompletedActivity screen = Robolectric.buildActivity(TaskCompletedActivity.class, done).setup().get();
		assertEquals(app.getString(R.string.profile_reached), ((TextView) screen.findViewById(R.id.show_text)).getText().toString());
		assertTrue(players.stream().anyMatch(MediaPlayer::isPlaying));
		screen.findViewById(R.id.layout_task_done).performClick();
		idle();
		assertTrue(screen.isFinishing());
		assertFalse(players.stream().anyMatch(MediaPlayer::isPlaying));
		assertEquals(app.getString(R.string.main_start_time_text), text(R.id.main_start_time_btn));
	}

	@Test
	public void timerModeCountsDownAndStopResetsIt() {
		RunningPool.getInstance().setTime(app, "0,1,0");
		connect(false);
		mode(R.id.main_pop_time);
		assertEquals(app.getString(R.string.main_pop_time_text), text(R.id.main_middle_text));
		assertEquals("01m00s", text(R.id.main_record_params));
		assertEquals("01:00 left", text(R.id.main_cur_time));
		tap(R.id.main_start_time_btn);
		assertEquals(app.getString(R.string.main_stop_time_text), text(R.id.main_start_time_btn));
		// Only "00:58 left" and lower sort below "00:59 left", so the wait ends after at least two
		// ticks; the second tap then stops the timer and restores the full minute.
		await(() -> text(R.id.main_cur_time).compareTo("00:59 left") < 0);
		tap(R.id.main_start_time_btn);
		assertEquals("01:00 left", text(R.id.main_cur_time));
		assertEquals(app.getString(R.string.main_start_time_text), text(R.id.main_start_time_btn));
	}

	@Test
	public void chartShowsHistoryAndLiveReadings() {
		connect(false);
		// Before the first run the progress view opens nothing; after start and a reading of 40 it
		// opens ItemActivity with the chart.
		tap(R.id.main_progress);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		tap(R.id.main_start_time_btn);
		device.sendReading(40);
		idle();
		tap(R.id.main_progress);
		ItemActivity item = Robolectric.buildActivity(ItemActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		View chart = fragment(item, ChartFragment.class).getView();
		// The chart's private data list is read once and kept, so the later size check depends on
		// the view adding to this same list.
		List<TempInfo> points = ReflectionHelpers.getField(chart.findViewById(R.id.chart_view), "data");
		assertEquals("40°C", ((TextView) chart.findViewById(R.id.chart_cur_temp)).getText().toString());
		// The first point, 25, is the reading from connecting, and the last is the 40 just sent.
		assertEquals(25, points.get(0).getTemp());
		assertEquals(40, points.get(points.size() - 1).getTemp());
		int size = points.size();
		device.sendReading(41);
		idle();
		assertEquals("41°C", ((TextView) chart.findViewById(R.id.chart_cur_temp)).getText().toString());
		assertEquals(size + 1, points.size());
		assertEquals(41, points.get(size).getTemp());
	}

	@Test
	public void lowPowerFrameOpensTheAlert() {
		connect(false);
		// The low-power frame opens the same completion screen, here with the low-power text.
		device.sendLowPower();
		idle();
		assertEquals(Arrays.asList(app.getString(R.string.main_low_power)), completions());
	}

	@Test
	public void dropInTheBackgroundPostsOneNotice() throws Exception {
		// Robolectric ends each test's app with onTerminate, which stops the notice loop of the apps
		// after it; a phone starts each process afresh: the loop runs as MainApplication.onCreate starts it
		if (!ReflectionHelpers.<Boolean>getStaticField(MainApplication.class, "isRun")) {
			ReflectionHelpers.setStaticField(MainApplication.class, "isRun", true);
			new Thread((Runnable) ReflectionHelpers.callConstructor(Class.forName(MainApplication.class.getName() + "$MyRunnable"))).start();
		}
		noRingtone = true;
		connect(false);
		// A process entry for this package at IMPORTANCE_CACHED makes ActivityManager report the
		// app as in the background when the drop comes.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(process));
		switchOff();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// The single drop must produce exactly one notification, and it must carry the
		// not-connected text.
		assertEquals(1, all.size());
		assertEquals(app.getString(R.string.pair_unconnect_text), all.get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	// rules

	@Test
	public void targetIsMetOncePerRun() {
		connect(false);
		// With the default record target of 77 °C seen in recordModeCountsUp, 80 meets it, and 81
		// later in the same run opens nothing more.
		tap(R.id.main_start_time_btn);
		device.sendReading(80);
		idle();
		device.sendReading(81);
		idle();
		assertEquals(Arrays.asList(app.getString(R.string.profile_reached)), completions());
		// A stop followed by a start begins a new run, in which 80 meets the target once again.
		tap(R.id.main_start_time_btn);
		tap(R.id.main_start_time_btn);
		device.sendReading(80);
		idle();
		assertEquals(Arrays.asList(app.getString(R.string.profile_reached)), completions());
	}

	@Test
	public void fahrenheitTargetsCompareInTheDisplayUnit() {
		// With the display unit F, the 77 °C target reads 171°F (77 × 9 / 5 + 32 = 170.6). A
		// reading of 40 °C shows as 104 and stays under it, while 78 °C, about 172.4 °F, meets it.
		RunningPool.getInstance().setTemUnix(app, "F");
		connect(false);
		assertEquals("171°F", text(R.id.main_record_params));
		tap(R.id.main_start_time_btn);
		device.sendReading(40);
		idle();
		assertEquals("104", text(R.id.tv_curr_temp));
		assertEquals(Collections.emptyList(), completions());
		device.sendReading(78);
		idle();
		assertEquals(Arrays.asList(app.getString(R.string.profile_reached)), completions());
	}

	@Test
	public void timerCompletesAtZeroOnly() {
		// The timer is two seconds long; await keeps adding drained completions until the list
		// grows, since addAll returns true only then.
		RunningPool.getInstance().setTime(app, "0,0,2");
		connect(false);
		mode(R.id.main_pop_time);
		long start = System.currentTimeMillis();
		tap(R.id.main_start_time_btn);
		List<String> texts = new ArrayList<>();
		await(() -> texts.addAll(completions()));
		// the countdown ticks once a second from the start: the last second went by
		assertTrue(System.currentTimeMillis() - start >= 1000);
		device.sendReading(30);
		idle();
		texts.addAll(completions());
		// asked for once, not again on each refresh
		assertEquals(Arrays.asList(app.getString(R.string.timer_reached)), texts);
	}

	@Test
	public void receiversTakeOnlyThisAppsBroadcasts() {
		// The first child of the right action layout opens DevicesActivity, which is built here so
		// that its receivers register as well.
		activity = startMain();
		((ViewGroup) fragment(activity, HomeFragment.class).getView().findViewById(R.id.action_right_layout)).getChildAt(0).performClick();
		Robolectric.buildActivity(DevicesActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		// home's setting changes, the task-done and connect notices: another app's broadcast reaches none
		for (ShadowApplication.Wrapper r : shadowOf((Application) app).getRegisteredReceivers()) {
			// Every registered receiver must carry RECEIVER_NOT_EXPORTED, and a failure names the
			// receiver's first action.
			assertTrue(r.intentFilter.getAction(0), (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chartTimeLabelsSitOnTheLineAndZoomingInNeverShrinksIt() {
		// an hour at 40 °C, a reading every 15 minutes
		long now = System.currentTimeMillis();
		// Times run from 4 × 900000 ms = 60 min ago for i = 0 up to now for i = 4.
		for (int i = 0; i <= 4; i++) {
			TempInfo reading = new TempInfo();
			reading.setTime(now - (4 - i) * 900000L);
			reading.setTemp(40);
			reading.setUnit("C");
			MainApplication.getInstance().addTemp(reading);
		}
		Intent open = new Intent(app, ItemActivity.class).putExtra(ItemActivity.KEY_ITEM, ItemActivity.MAIN_CHART);
		View chart = Robolectric.buildActivity(ItemActivity.class, open).setup().get().findViewById(R.id.chart_view);
		idle();
		List<float[]> times = new ArrayList<>();
		List<Path> paths = new ArrayList<>();
		// The canvas subclass records calls instead of drawing: for each text with a colon it
		// stores the centre x and the right end, and it keeps every path, the line being the
		// first.
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				if (text.contains(":")) {
					times.add(new float[] {x + paint.measureText(text) / 2, x + paint.measureText(text)});
				}
			}

			@Override
			public void drawPath(Path path, Paint paint) {
				paths.add(path);
			}
		});
		// the line's corners: fraction, x, y each; the four time labels stand over the readings, the
		// current time ends where the line does
		float[] line = paths.get(0).approximate(1);
		// line[3 * i + 1] is the x of the i-th corner; labels 0 to 3 must be centred on it within
		// 6 px, and label 4's right end must lie within 3 px of line[13], the fifth corner's x.
		for (int i = 0; i < 4; i++) {
			assertEquals(line[3 * i + 1], times.get(i)[0], 6);
		}
		assertEquals(line[13], times.get(4)[1], 3);

		// two fingers move apart up and down: a vertical pinch
		MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		fingers[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 6; i++) {
			at[0].x = 100;
			at[0].y = 100 - 20 * i;
			at[1].x = 110;
			at[1].y = 300 + 20 * i;
			if (i == 0) {
				// ACTION_DOWN carries only pointer 0; the first two-pointer event is POINTER_DOWN
				// for index 1, and the later ones are moves 20 ms apart.
				chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
			}
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
			chart.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// After the pinch, yscale must still be exactly 1.
		assertEquals(1f, ReflectionHelpers.<Float>getField(chart, "yscale"), 0);
	}

	@Test
	public void lostSingleXProbeKeepsHighOrLowFromTheLastReading() {
		connect(true);
		// Two pushes are queued before idle. -9999 after 95 shows HHH and keeps it on a repeat,
		// while -9999 after -5 shows LLL.
		device.push(95, 0, 80);
		device.push(-9999, 0, 80);
		idle();
		assertEquals("HHH", text(R.id.tv_curr_temp));
		device.push(-9999, 0, 80);
		idle();
		assertEquals("HHH", text(R.id.tv_curr_temp));
		device.push(-5, 0, 80);
		device.push(-9999, 0, 80);
		idle();
		assertEquals("LLL", text(R.id.tv_curr_temp));
	}
}
