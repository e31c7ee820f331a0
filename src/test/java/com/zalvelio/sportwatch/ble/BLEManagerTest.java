/*
 * Robolectric tests run BLEManager and BluetoothLERequest against a StandInThermometer through the
 * Bluetooth shadows, with the adapter switched on before each test. connect() makes the device
 * advertise, registers a global listener, starts a search and connects from inside its callback.
 * It then runs the main looper, so the whole connection completes before the test goes on.
 * Outcomes are collected as strings in calls and as statuses in global. Each test compares them in
 * order, advancing the main looper's clock by exact amounts where timing matters.
 */
package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.zalvelio.sportwatch.ble.callback.OnBluetoothDeviceSearchListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.StandInThermometer;

@RunWith(RobolectricTestRunner.class)
public class BLEManagerTest {

	private final List<Integer> global = new ArrayList<>();
	private final List<String> calls = new ArrayList<>();

	@Before
	public void setUp() {
		// as MainApplication does, whatever application the test runs with
		BLEManager.initApplication(RuntimeEnvironment.getApplication());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Finds the stand-in by a search and connects to it, as the pair screen does. **/
	private StandInThermometer connect(boolean singleX) {
		StandInThermometer device = new StandInThermometer("00:11:22:33:44:55", singleX);
		device.advertise();
		final BLEManager ble = BLEManager.getInstance();
		ble.registerGlobalListener((status, result) -> global.add(status));
		ble.startSearch((status, result) -> {
			if (status == OnBluetoothDeviceSearchListener.SEARCHING_PERFORM) {
				ble.connect(result, null);
			}
		});
		idle(Duration.ZERO);
		assertEquals(Arrays.asList(0), global);
		return device;
	}

	private static void idle(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	@Test
	public void startEndsInReadings() {
		StandInThermometer device = connect(false);
		assertEquals(1, BLEManager.getInstance().getConnectedType());
		BluetoothLERequest.start(false, 60, (status, t) -> calls.add(status + ":" + (t == null ? null : t.getTempValue() + t.getTempUnit())));
		idle(Duration.ZERO);
		// The device starts at 25 C, so after switching to F it reports 25*9/5+32 = 77, and 30 C
		// gives 86.
		device.sendReading(30);
		idle(Duration.ZERO);
		// the unit change reached the device: 25 C and 30 C come back in F
		assertEquals(Arrays.asList("0:77F", "0:86F"), calls);
	}

	@Test
	public void failuresReportMinusOne() {
		// Sent before any connection, so it fails with -1 and null before any timeout could pass.
		BluetoothLERequest.sendCommend((status, ok) -> calls.add("no channel " + status + ":" + ok));
		StandInThermometer device = connect(false);
		device.setSilent(true);
		BluetoothLERequest.sendCommend((status, ok) -> calls.add("unanswered " + status + ":" + ok));
		device.setSilent(false);
		BluetoothLERequest.alertSet(50, (status, ok) -> calls.add("next " + status + ":" + ok));
		// One ms short of CMD_TIMEOUT the unanswered command has not failed yet, and alertSet's
		// answer is held back behind it. The last ms brings the timeout and then the queued reply.
		idle(Duration.ofMillis(BLEManager.CMD_TIMEOUT - 1));
		assertEquals(Arrays.asList("no channel -1:null"), calls);
		idle(Duration.ofMillis(1));
		assertEquals(Arrays.asList("no channel -1:null", "unanswered -1:null", "next 0:true"), calls);

		// A dropped link reaches the global listener as -1 and turns channel writes off.
		device.drop();
		idle(Duration.ZERO);
		assertEquals(Arrays.asList(0, -1), global);
		assertFalse(BLEManager.getInstance().isChannelWriteEnable());
	}

	@Test
	public void singleXPushesReachListeners() {
		StandInThermometer device = connect(true);
		BLEManager ble = BLEManager.getInstance();
		assertEquals(3, ble.getConnectedType());
		ble.addTemperatureListener((inner, outer) -> calls.add("T" + inner + "/" + outer));
		ble.addBattaryListener((battery, unused) -> calls.add("B" + battery));
		device.push(72, -9999, 80);
		device.push(-9999, 120, 79);
		idle(Duration.ZERO);
		assertEquals(Arrays.asList("T72/-9999", "B80", "T-9999/120", "B79"), calls);
	}
}
