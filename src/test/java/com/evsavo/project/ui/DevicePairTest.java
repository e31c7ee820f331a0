/*
 * Robolectric tests that drive pairing through the app's screens and check the results in
 * BLEManager, SPUtils, broadcasts, toasts and dialogs. StandInThermometer advertises and answers
 * as a BBQ thermometer or a SingleX. Work that the manager and the screens post runs only when a
 * test calls idle or idleFor, so each step is followed by one of them. AppHost's setup resets the
 * app's singletons and turns Bluetooth on before each test. BLEManager itself is a singleton, so a
 * listener registered on it outlives the activities that are built and destroyed.
 */
package com.evsavo.project.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.evsavo.project.AppHost;
import com.evsavo.project.R;
import com.evsavo.project.ui.fragment.HomeFragment;
import com.evsavo.project.utils.SPUtils;
import com.evsavo.project.widget.BleConnectFailDialog;
import com.zalvelio.sportwatch.ble.BLEManager;
import com.zalvelio.sportwatch.ble.util.BleUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.StandInThermometer;

public class DevicePairTest extends AppHost {

	private static final String BBQ_MAC = "C0:FF:EE:00:00:02";
	/**
	 * Bindings, device ids, broadcasts and toasts are all read through this application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Home's right action-bar text opens the device list. **/
	private static DevicesActivity openDevices(MainActivity main) {
		View home = fragment(main, HomeFragment.class).getView();
		((ViewGroup) home.findViewById(R.id.action_right_layout)).getChildAt(0).performClick();
		// Robolectric does not start an activity from an intent, so the started intent is taken
		// and built by hand.
		DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return devices;
	}

	private static String row(ListView list, int i, int id) {
		// Each call renders the adapter row anew just to read one of its texts.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	/** Taps the row of that MAC: the intent the list fires for the pair screen. **/
	private static Intent tap(DevicesActivity devices, String mac) {
		ListView list = devices.findViewById(R.id.devices_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (mac.equals(row(list, i, R.id.tv_dev_mac))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		return shadowOf(devices).getNextStartedActivity();
	}

	private static ActivityController<PairActivity> pair(Intent intent) {
		ActivityController<PairActivity> pair = Robolectric.buildActivity(PairActivity.class, intent).setup();
		// This moves the clock half a second and then runs whatever became due, so the connection
		// steps have finished before the asserts.
		idleFor(500);
		idle();
		return pair;
	}

	private int sentType() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast's DEVICE_TYPE is compared below with getConnectedType's codes, 1 for
		// BBQ and 3 for SingleX; 0 means nothing was sent.
		return sent.isEmpty() ? 0 : sent.get(sent.size() - 1).getIntExtra("DEVICE_TYPE", 0);
	}

	@Test
	public void deviceListShowsEachThermometerOnceAndOpensPairing() {
		DevicesActivity devices = openDevices(startMain());
		new StandInThermometer(BBQ_MAC, false).advertise();
		StandInThermometer probe = new StandInThermometer(MAC, true);
		probe.advertise();
		// The second advertisement of the same MAC is filtered by the manager's found set, so the
		// list keeps two rows.
		probe.advertise();
		idle();
		ListView list = devices.findViewById(R.id.devices_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(StandInThermometer.BBQ_NAME, row(list, 0, R.id.tv_dev_name));
		assertEquals(BBQ_MAC, row(list, 0, R.id.tv_dev_mac));
		// The SingleX is shown under a different label, while the intent below still carries
		// SINGLEX_NAME.
		assertEquals("SmartThermo", row(list, 1, R.id.tv_dev_name));
		assertEquals(MAC, row(list, 1, R.id.tv_dev_mac));

		// the scan ends after 10 s: a thermometer that shows up later needs a rescan
		idleFor(10000);
		new StandInThermometer("C0:FF:EE:00:00:03", true).advertise();
		idle();
		assertEquals(2, list.getAdapter().getCount());
		// the pull's end (its spinner animation never ends here: nothing draws)
		OnRefreshListener pull = ReflectionHelpers.getField(devices.findViewById(R.id.swipeRefreshLayout), "mListener");
		pull.onRefresh();
		// The list empties at once; the rows return only after idle, because scan results are
		// posted to the main thread.
		assertEquals(0, list.getAdapter().getCount());
		idle();
		assertEquals(3, list.getAdapter().getCount());
		// a second pull within 5 s (the app's wall clock) is ignored, the search icon is not
		pull.onRefresh();
		assertEquals(3, list.getAdapter().getCount());
		// The search icon is not throttled like the pull, so it clears the list and scans again.
		devices.findViewById(R.id.action_right_layout).performClick();
		assertEquals(0, list.getAdapter().getCount());
		idle();
		assertEquals(3, list.getAdapter().getCount());

		Intent intent = tap(devices, MAC);
		// Tapping a device leaves no scan callbacks on the scanner, so the search has stopped.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		assertEquals(PairActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(MAC, intent.getStringExtra("BLE_MAC"));
		assertEquals(BLEManager.SINGLEX_NAME, intent.getStringExtra("BLE_NAME"));
	}

	@Test
	public void pairingABbqThermometerBindsItThenUnbinds() {
		MainActivity main = startMain();
		DevicesActivity devices = openDevices(main);
		StandInThermometer bbq = new StandInThermometer(BBQ_MAC, false);
		bbq.advertise();
		idle();
		PairActivity pair = pair(tap(devices, BBQ_MAC)).get();
		// The pair screen has connected, stored the MAC and name, broadcast type 1 and closed
		// itself and the device list.
		assertEquals(1, BLEManager.getInstance().getConnectedType());
		assertEquals(BBQ_MAC, SPUtils.getBindedDevice(main));
		assertEquals(StandInThermometer.BBQ_NAME, SPUtils.getBindedDeviceName(main));
		assertEquals(1, sentType());
		assertTrue(devices.isFinishing());
		assertTrue(pair.isFinishing());
		// MainActivity hears CONNECT_SUCCESS too: initBle runs twice, the low-power alert is registered once
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("CONNECT_SUCCESS")).stream()
				.anyMatch(r -> r.getClass().getEnclosingClass() == MainActivity.class));
		bbq.sendLowPower();
		idle();
		List<String> alerts = new ArrayList<>();
		// Every started activity is drained, and only TaskCompletedActivity alerts are kept;
		// exactly one shows that the low-power alert was registered once.
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(TaskCompletedActivity.class.getName())) {
				alerts.add(i.getStringExtra(TaskCompletedActivity.SHOW_TEXT));
			}
		}
		assertEquals(Arrays.asList(main.getString(R.string.main_low_power)), alerts);

		// Unbinding from the device list clears the stored MAC and drops the link, so the type
		// falls to 0.
		openDevices(main).findViewById(R.id.action_right_layout_unbind).performClick();
		idle();
		assertEquals("", SPUtils.getBindedDevice(main));
		assertEquals(0, BLEManager.getInstance().getConnectedType());
		assertEquals(main.getString(R.string.pair_unbind_text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void singleXIsBoundByItsDeviceId() {
		// every byte value survives: 0, a control, XML markup, above 0x7F
		byte[] id = { 0, '\r', '<', '&', (byte) 0x80, (byte) 0xFF };
		// The id is stored as text, one ISO-8859-1 char per byte, so the bytes can be compared
		// exactly later.
		SPUtils.setDeviceID(app, BleUtils.byteArrayToString(id, 6));
		StandInThermometer probe = new StandInThermometer(MAC, true);
		probe.deviceId = id.clone();
		probe.advertise();
		Intent intent = new Intent(app, PairActivity.class).putExtra("BLE_MAC", MAC).putExtra("BLE_NAME", BLEManager.SINGLEX_NAME);

		// the same id: bound as it is
		pair(intent).destroy();
		// With matching ids, the device's id is left unchanged.
		assertArrayEquals(id, probe.deviceId);
		assertEquals(app.getString(R.string.bind_success), ShadowToast.getTextOfLatestToast());
		assertEquals(3, sentType());
		assertEquals(MAC, SPUtils.getBindedDevice(app));

		// differing in one byte only: a new id, stored once the device took it
		probe.deviceId[5] = (byte) 0xFE;
		shadowOf(app).clearBroadcastIntents();
		pair(intent).destroy();
		assertFalse(Arrays.equals(id, probe.deviceId));
		// The stored id, turned back into bytes, equals what the device now holds.
		assertArrayEquals(probe.deviceId, SPUtils.getDeviceID(app).getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(3, sentType());
		assertEquals(3, BLEManager.getInstance().getConnectedType());
	}

	@Test
	public void unbindingASingleX() {
		// A bound MAC makes the home screen connect at start, which the type 3 below shows.
		SPUtils.setBindedDevice(app, MAC);
		StandInThermometer probe = new StandInThermometer(MAC, true);
		probe.deviceId = new byte[] { 1, 2, 3, 4, 5, 6 };
		probe.advertise();
		MainActivity main = startMain();
		assertEquals(3, BLEManager.getInstance().getConnectedType());
		View unbind = openDevices(main).findViewById(R.id.action_right_layout_unbind);

		// With nothing bound, unbind only shows a toast and the link stays up.
		SPUtils.setBindedDevice(app, "");
		unbind.performClick();
		idle();
		assertEquals(main.getString(R.string.no_need_bind), ShadowToast.getTextOfLatestToast());
		assertEquals(3, BLEManager.getInstance().getConnectedType());

		SPUtils.setBindedDevice(app, MAC);
		unbind.performClick();
		idle();
		// Unbinding a SingleX zeroes its six-byte id, then drops the link and clears the stored
		// MAC and name.
		assertArrayEquals(new byte[6], probe.deviceId);
		assertEquals(0, BLEManager.getInstance().getConnectedType());
		assertEquals("", SPUtils.getBindedDevice(app));
		assertEquals("", SPUtils.getBindedDeviceName(app));
	}

	@Test
	public void pairScreenTakesOnlyItsMacAndFailsAfter20s() {
		// Only BBQ_MAC advertises, so the screen opened for MAC never connects.
		new StandInThermometer(BBQ_MAC, false).advertise();
		// The start time is taken before the screen opens, so the 19.5 s and 20.5 s marks count
		// from that moment.
		long start = SystemClock.uptimeMillis();
		PairActivity pair = pair(new Intent(app, PairActivity.class).putExtra("BLE_MAC", MAC)
				.putExtra("BLE_NAME", StandInThermometer.BBQ_NAME)).get();
		TextView label = pair.findViewById(R.id.cdttv);
		idleFor(start + 19500 - SystemClock.uptimeMillis());
		assertEquals(0, BLEManager.getInstance().getConnectedType());
		assertNotEquals("20s", label.getText().toString());
		assertNull(ShadowDialog.getLatestDialog());
		idleFor(1000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof BleConnectFailDialog && dialog.isShowing());
		ArrayList<View> buttons = new ArrayList<>();
		dialog.getWindow().getDecorView().findViewsWithText(buttons, pair.getString(android.R.string.ok), View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		assertFalse(dialog.isShowing());
		// The label reads 20s only after the dialog is dismissed.
		assertEquals("20s", label.getText().toString());

		// its button unbinds the device stored on entry
		Button button = pair.findViewById(R.id.bluetooth_search_btn);
		// The MAC was stored on entry even though no connection came up; the button removes it.
		assertEquals(MAC, SPUtils.getBindedDevice(app));
		button.performClick();
		assertEquals("", SPUtils.getBindedDevice(app));
		assertEquals(pair.getString(R.string.pair_search_text), button.getText().toString());
	}

	@Test
	public void pairScreenWithoutADeviceKeepsTheBoundOne() {
		SPUtils.setBindedDevice(app, BBQ_MAC);
		SPUtils.setBindedDeviceName(app, StandInThermometer.BBQ_NAME);
		new StandInThermometer(BBQ_MAC, false).advertise();
		startMain();
		// With no BLE_MAC extra, the existing binding and its link stay, and the button offers
		// unbind.
		PairActivity pair = pair(new Intent(app, PairActivity.class)).get();
		assertEquals(BBQ_MAC, SPUtils.getBindedDevice(app));
		assertEquals(1, BLEManager.getInstance().getConnectedType());
		assertEquals(pair.getString(R.string.pair_unbind_text), ((Button) pair.findViewById(R.id.bluetooth_search_btn)).getText().toString());
	}

	@Test
	public void connectionUpAfterThePairScreenClosedStays() {
		StandInThermometer bbq = new StandInThermometer(BBQ_MAC, false);
		bbq.advertise();
		List<BluetoothGatt> held = new ArrayList<>();
		// The interceptor holds the GATT, so the connection stays pending while the pair screen
		// closes.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BBQ_MAC)).setGattConnectionInterceptor(held::add);
		pair(new Intent(app, PairActivity.class).putExtra("BLE_MAC", BBQ_MAC).putExtra("BLE_NAME", StandInThermometer.BBQ_NAME)).pause().stop().destroy();
		// the thermometer takes the connection only now
		ReflectionHelpers.callInstanceMethod(bbq, "accept", ClassParameter.from(BluetoothGatt.class, held.get(0)));
		idle();
		// The link comes up without the screen, and no scan is left running.
		assertEquals(1, BLEManager.getInstance().getConnectedType());
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
	}

	@Test
	public void homeConnectsToTheBoundThermometerAtStartAndAfterADrop() {
		SPUtils.setBindedDevice(app, BBQ_MAC);
		StandInThermometer bbq = new StandInThermometer(BBQ_MAC, false);
		bbq.advertise();
		startMain();
		assertEquals(1, BLEManager.getInstance().getConnectedType());
		bbq.drop();
		idle();
		// After the drop and an idle, the type is 1 again: the home flow connected once more.
		assertEquals(1, BLEManager.getInstance().getConnectedType());
	}

	@Test
	public void gpsOffAsksForGpsAndConnectsWhenItIsOn() {
		SPUtils.setBindedDevice(app, BBQ_MAC);
		new StandInThermometer(BBQ_MAC, false).advertise();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, the home screen shows a dialog instead of connecting.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.tv_cancel).performClick();
		assertFalse(dialog.isShowing());
		// The first home screen is destroyed after cancel, so a second one asks again.
		first.pause().stop().destroy();

		MainActivity main = startMain();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.tv_confirm).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		// Confirming opens the location settings, but no connection is made yet.
		assertEquals(0, BLEManager.getInstance().getConnectedType());

		List<Integer> connects = new ArrayList<>();
		BLEManager.getInstance().registerGlobalListener((status, result) -> connects.add(status));
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle();
		// Turning GPS on leads to exactly one status 0, the connected code, heard by a listener
		// that joined after the home screen started.
		assertEquals(Arrays.asList(0), connects);
		assertEquals(1, BLEManager.getInstance().getConnectedType());
	}
}
