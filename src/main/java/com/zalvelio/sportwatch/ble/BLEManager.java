/*
 * Keeps one Bluetooth LE link to a thermometer through a process-wide singleton. A timed scan
 * feeds either a search listener or an auto-connect MAC list. connect() opens GATT, discovers the
 * fff0 service and turns on notifications, and only then does the link count as ready. Commands
 * wait in a queue and go out one at a time; each one waits for BluetoothDataParser to report its
 * reply through onReplied, or for a three-second timeout. Notifications are copied, posted to the
 * main thread and passed to the parser, which hands push frames back to onPush. linkDown is the
 * one place a GATT is closed: it fails every outstanding command, clears the parser and reports
 * -1.
 */
package com.zalvelio.sportwatch.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zalvelio.sportwatch.ble.action.IDataAction;
import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.callback.OnBluetoothDeviceSearchListener;
import com.zalvelio.sportwatch.ble.callback.OnBytesCallback;
import com.zalvelio.sportwatch.ble.callback.OnTemperatureListener;
import com.zalvelio.sportwatch.ble.outercallback.OnDeviceConnectListener;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.com.LogPrinter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Bluetooth LE link to the thermometer: scan, connect, commands one at a time, SingleX pushes.
 * All state lives on the main thread; every callback to the caller arrives there.
 */
public class BLEManager {

	/** Advertised names: the SingleX probe, and the start of every BBQ thermometer's name **/
	public static final String SINGLEX_NAME = "Emax273 Stand";
	public static final String BBQ_NAME_PREFIX = "BBQ";
	/** One service: the app writes commands to WRITE_UUID, the device notifies on NOTIFY_UUID **/
	public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	/**
	 * The device sends its frames here; enableNotify fails the link if this characteristic or
	 * WRITE_UUID is missing.
	 */
	public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	/**
	 * This is the standard Client Characteristic Configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it makes the device start sending notifications.
	 */
	public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * SingleX push: AA 56 53 81 0A 01 05, inner and outer temperature (C, signed 16-bit big-endian,
	 * -9999 when that probe is out), battery percent, checksum (13 bytes; the values end at byte 11).
	 */
	public static final byte PUSH_COMMAND = 0x0A;
	/**
	 * isPushFrame needs only the 12 bytes that onPush reads (indexes 0 to 11), so the checksum
	 * byte is not required.
	 */
	public static final int PUSH_LENGTH = 12;
	/**
	 * All values are in milliseconds: a search or auto-connect scan lasts 10 s, a link has 10 s to
	 * become ready, and a written command has 3 s to get its reply.
	 */
	static final long SCAN_TIME = 10000, CONNECT_TIMEOUT = 10000, CMD_TIMEOUT = 3000;

	/**
	 * There is one manager per process; initApplication replaces it, and getInstance creates one
	 * lazily.
	 */
	private static BLEManager instance;
	private final Application app;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothDataParser parser = new BluetoothDataParser(this);
	private final List<OnDeviceConnectListener> globalListeners = new CopyOnWriteArrayList<>();
	private final List<OnTemperatureListener> temperatureListeners = new CopyOnWriteArrayList<>();
	private final List<OnTemperatureListener> battaryListeners = new CopyOnWriteArrayList<>();
	private final List<OnBytesCallback> bytesCallbacks = new CopyOnWriteArrayList<>();

	private OnBluetoothDeviceSearchListener searchListener;
	private String searchMac;
	private final Set<String> found = new HashSet<>();
	private List<String> autoMacs;
	private boolean scanning;

	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writeChannel;
	private boolean writeEnable;
	private BluetoothDeviceSearchResult device;
	private OnDeviceConnectListener connectListener;
	/**
	 * Holds commands not yet written. current is the one written and still waiting for its reply;
	 * there is never more than one such command.
	 */
	private final LinkedList<IDataAction<?>> queue = new LinkedList<>();
	private IDataAction<?> current;

	private BLEManager(Application app) {
		this.app = app;
	}

	public static void initApplication(Application application) {
		// The instance is rebuilt only for a different Application, so repeated calls with the
		// same one keep every listener and the link.
		if (instance == null || instance.app != application) {
			instance = new BLEManager(application);
		}
	}

	public static BLEManager getInstance() {
		// Before initApplication, an instance with no Application is made; a later initApplication
		// with a real Application replaces it, because the two differ.
		if (instance == null) {
			instance = new BLEManager(null);
		}
		return instance;
	}

	public static boolean isBBQSingleX(BluetoothDeviceSearchResult result) {
		return result != null && SINGLEX_NAME.equals(result.getName());
	}

	public static boolean isBBQDevice(BluetoothDeviceSearchResult result) {
		return result != null && result.getName() != null && result.getName().startsWith(BBQ_NAME_PREFIX);
	}

	static boolean isPushFrame(byte[] data) {
		// Byte 3 is not checked. For example, AA 56 53 81 0A followed by seven more bytes passes,
		// while AA 56 53 81 0B ... does not.
		return data.length >= PUSH_LENGTH && data[0] == (byte) 0xAA && data[1] == 0x56 && data[2] == 0x53 && data[4] == PUSH_COMMAND;
	}

	// ---------- search ----------

	public void startSearch(OnBluetoothDeviceSearchListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With the adapter missing or off, only OPENFAIL is reported; any running search keeps its
		// listener and timer.
		if (adapter == null || !adapter.isEnabled()) {
			listener.onSearch(OnBluetoothDeviceSearchListener.SEARCH_ERROR_BLUETOOTH_OPENFAIL, null);
			return;
		}
		searchListener = listener;
		found.clear();
		// Rescheduling the timer lets a repeated call restart the full 10-second window instead of
		// ending early.
		handler.removeCallbacks(searchDone);
		handler.postDelayed(searchDone, SCAN_TIME);
		listener.onSearch(OnBluetoothDeviceSearchListener.SEARCHING_READY, null);
		// This stops whatever scan runs, for a search or for auto-connect, and starts a new one,
		// so the new search begins with a fresh scan session and an empty found set.
		scan(false);
		scan(true);
	}

	public void stopSearch() {
		OnBluetoothDeviceSearchListener listener = searchListener;
		if (listener != null) {
			// The listener is cleared before scanIfNeeded, so the scan stops unless an
			// auto-connect still needs it.
			searchListener = null;
			handler.removeCallbacks(searchDone);
			scanIfNeeded();
			listener.onSearch(OnBluetoothDeviceSearchListener.SEARCHING_CANCEL, null);
		}
	}

	private final Runnable searchDone = new Runnable() {
		@Override
		public void run() {
			OnBluetoothDeviceSearchListener listener = searchListener;
			// The listener is cleared first, so a callback that starts a new search is not cleared
			// afterwards.
			searchListener = null;
			scanIfNeeded();
			if (listener != null) {
				listener.onSearch(OnBluetoothDeviceSearchListener.SEARCHING_DONE, null);
			}
		}
	};

	public void setSearchBleMac(String mac) {
		// onFound compares this MAC without regard to case; null lets every thermometer through.
		searchMac = mac;
	}

	public void clearSearchBleMac() {
		searchMac = null;
	}

	/** Scans for the given MACs and connects to the first found; the global listeners hear of it. **/
	public void autoConnect(final List<String> macs) {
		// The body is posted, so it runs on the main thread after tasks already queued. It does
		// nothing while a GATT exists, whether that link is connecting or connected.
		handler.post(new Runnable() {
			@Override
			public void run() {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (gatt != null || macs == null || macs.isEmpty() || adapter == null || !adapter.isEnabled()) {
					return;
				}
				// The list is copied, so later changes to the caller's list do not change the
				// targets.
				autoMacs = new ArrayList<>(macs);
				handler.removeCallbacks(autoDone);
				handler.postDelayed(autoDone, SCAN_TIME);
				scan(true);
			}
		});
	}

	private final Runnable autoDone = new Runnable() {
		@Override
		public void run() {
			autoMacs = null;
			scanIfNeeded();
		}
	};

	private void scanIfNeeded() {
		scan(searchListener != null || autoMacs != null);
	}

	private void scan(boolean on) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
		// Nothing happens when the scan is already in the wanted state. scanning becomes true only
		// when a scanner exists, so a later request to start tries again once Bluetooth is on.
		if (on == scanning) {
			return;
		}
		scanning = on && scanner != null;
		if (scanner != null) {
			if (on) {
				scanner.startScan(scanCallback);
			} else {
				scanner.stopScan(scanCallback);
			}
		}
	}

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			// Scan results arrive off the main thread; posting them keeps all state on the main
			// thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					onFound(result);
				}
			});
		}
	};

	private void onFound(ScanResult scan) {
		BluetoothDevice dev = scan.getDevice();
		// The name in the advertisement is preferred, and the name cached on the device is the
		// fallback. That name alone decides below whether the device counts as a thermometer.
		String name = scan.getScanRecord() != null ? scan.getScanRecord().getDeviceName() : null;
		BluetoothDeviceSearchResult result = new BluetoothDeviceSearchResult(dev, name != null ? name : dev.getName());
		String mac = dev.getAddress();
		if (!isBBQDevice(result) && !isBBQSingleX(result)) {
			return;
		}
		// contains() needs the MAC in exactly the listed case, unlike the search filter. A match
		// ends auto-connect, and connects only if no link exists.
		if (autoMacs != null && autoMacs.contains(mac)) {
			autoMacs = null;
			handler.removeCallbacks(autoDone);
			if (gatt == null) {
				connect(result, null);
			}
		}
		// found.add is false for a MAC already reported, so each device reaches the listener once
		// per search, however often it advertises.
		if (searchListener != null && (searchMac == null || searchMac.equalsIgnoreCase(mac)) && found.add(mac)) {
			searchListener.onSearch(OnBluetoothDeviceSearchListener.SEARCHING_PERFORM, result);
		}
		// This stops the scan once an auto-connect match has cleared autoMacs and no search is
		// running.
		scanIfNeeded();
	}

	// ---------- connection ----------

	public void registerGlobalListener(OnDeviceConnectListener listener) {
		if (listener != null && !globalListeners.contains(listener)) {
			globalListeners.add(listener);
		}
	}

	public void removeGlobalListener(OnDeviceConnectListener listener) {
		globalListeners.remove(listener);
	}

	/** GATT connect, discovery, notifications on; then 0 (or -1 on a failure) to listener and the global ones, later -1 on a drop to the global ones. **/
	public void connect(BluetoothDeviceSearchResult result, OnDeviceConnectListener listener) {
		// Any previous link is torn down first, and listeners hear -1 for it. An explicit connect
		// also cancels a pending auto-connect.
		disconnect();
		autoMacs = null;
		scanIfNeeded();
		BluetoothDevice dev = result != null ? result.getDevice() : null;
		if (dev != null) {
			device = result;
			connectListener = listener;
			// From API 23, TRANSPORT_LE forces an LE connection; the older call leaves the
			// transport to the system.
			gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? dev.connectGatt(app, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
					: dev.connectGatt(app, false, gattCallback);
		}
		// This covers a null result or device, and a connectGatt that returned null. The caller
		// and the global listeners hear -1 right away, and no timeout is set.
		if (gatt == null) {
			device = null;
			connectListener = null;
			notifyConnect(listener, OnDeviceConnectListener.DEVICE_CONNECT_FAIL, result);
			return;
		}
		LogPrinter.i("ble connect " + dev.getAddress());
		// connectTimeout is removed only in onLinkUp and linkDown, so the link must be ready, with
		// notifications on, within 10 s.
		handler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
	}

	public void disconnect() {
		linkDown();
	}

	public void destory() {
		// The listeners are cleared before disconnect, so the -1 from linkDown reaches no one.
		globalListeners.clear();
		temperatureListeners.clear();
		battaryListeners.clear();
		bytesCallbacks.clear();
		connectListener = null;
		searchListener = null;
		autoMacs = null;
		handler.removeCallbacks(searchDone);
		handler.removeCallbacks(autoDone);
		scanIfNeeded();
		disconnect();
	}

	/** 1 for a BBQ thermometer, 3 for a SingleX, 0 when none is connected **/
	public int getConnectedType() {
		// This stays 0 while GATT is connected but notifications are not yet on. The result is 1
		// or 3 only after onLinkUp.
		if (!writeEnable) {
			return 0;
		}
		return isBBQSingleX(device) ? 3 : isBBQDevice(device) ? 1 : 0;
	}

	public boolean isChannelWriteEnable() {
		return writeEnable;
	}

	private final Runnable connectTimeout = new Runnable() {
		@Override
		public void run() {
			LogPrinter.e("ble connect timeout");
			linkDown();
		}
	};

	private void onLinkUp() {
		handler.removeCallbacks(connectTimeout);
		// writeEnable is true only between onLinkUp and linkDown; writeToWatch fails commands
		// outside that span.
		writeEnable = true;
		LogPrinter.i("ble channel ready");
		// the caller's listener hears this attempt only, not a later drop
		OnDeviceConnectListener listener = connectListener;
		connectListener = null;
		notifyConnect(listener, OnDeviceConnectListener.DEVICE_CONNECTED, device);
		writeNext();
	}

	/** Ends the link (failure, drop or disconnect): commands fail, listeners hear -1 once. **/
	private void linkDown() {
		BluetoothGatt old = gatt;
		// With no GATT there is nothing to end. This keeps repeated calls, such as a timeout
		// followed by a late disconnect callback, from reporting -1 twice.
		if (old == null) {
			return;
		}
		// gatt is cleared before anything else, so post() drops late callbacks from the old GATT,
		// and a linkDown reached again from a callback returns at once.
		gatt = null;
		writeChannel = null;
		writeEnable = false;
		handler.removeCallbacks(connectTimeout);
		handler.removeCallbacks(cmdTimeout);
		old.disconnect();
		old.close();
		// The failed list holds the in-flight command first, then the queued ones in order. It is
		// copied before clearing; a command sent from a fail callback fails at once, because
		// writeEnable is already false.
		List<IDataAction<?>> failed = new ArrayList<>(queue);
		if (current != null) {
			failed.add(0, current);
		}
		current = null;
		queue.clear();
		// This also drops actions registered through regToWatch, so they must be registered again
		// after a reconnect.
		parser.clear();
		for (IDataAction<?> action : failed) {
			action.callbackResultFail();
		}
		// connectListener is non-null here only if the link never came up, because onLinkUp clears
		// it. The caller hears the failure of its own attempt only.
		OnDeviceConnectListener listener = connectListener;
		BluetoothDeviceSearchResult result = device;
		connectListener = null;
		device = null;
		LogPrinter.i("ble link down");
		notifyConnect(listener, OnDeviceConnectListener.DEVICE_CONNECT_FAIL, result);
	}

	private void notifyConnect(OnDeviceConnectListener listener, int status, BluetoothDeviceSearchResult result) {
		if (listener != null) {
			// The caller's listener is called first, then the global ones. The copy-on-write list
			// lets a global listener remove itself while it is being called.
			listener.onConnect(status, result);
		}
		for (OnDeviceConnectListener l : globalListeners) {
			l.onConnect(status, result);
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
			post(g, new Runnable() {
				@Override
				public void run() {
					// Services are discovered only after a successful connect; if discovery fails
					// to start, the link ends.
					if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
						if (!g.discoverServices()) {
							linkDown();
						}
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
						linkDown();
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, final int status) {
			post(g, new Runnable() {
				@Override
				public void run() {
					enableNotify(g, status);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
			post(g, new Runnable() {
				@Override
				public void run() {
					if (status != BluetoothGatt.GATT_SUCCESS) {
						linkDown();
					} else if (!writeEnable) {
						onLinkUp();
					}
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			// This overload supplies no value, so the characteristic's current value is read here.
			// The overload below receives the value directly.
			received(g, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
			received(g, value);
		}
	};

	/** GATT callbacks come on a binder thread: handle them on the main thread, for the current link only. **/
	private void post(final BluetoothGatt g, final Runnable task) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Callbacks from a GATT that was closed or replaced are dropped, so an old
				// connection cannot change the state of the current one.
				if (g == gatt) {
					task.run();
				}
			}
		});
	}

	private void enableNotify(BluetoothGatt g, int status) {
		// If discovery failed, the service counts as missing, and the missing service ends the
		// link.
		BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? g.getService(SERVICE_UUID) : null;
		BluetoothGattCharacteristic notify = service != null ? service.getCharacteristic(NOTIFY_UUID) : null;
		writeChannel = service != null ? service.getCharacteristic(WRITE_UUID) : null;
		if (notify == null || writeChannel == null || !g.setCharacteristicNotification(notify, true)) {
			linkDown();
			return;
		}
		BluetoothGattDescriptor ccc = notify.getDescriptor(CCC_UUID);
		// A characteristic without the descriptor is taken as ready at once, with no descriptor
		// write to wait for.
		if (ccc == null) {
			onLinkUp();
			return;
		}
		ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// When the write starts, onDescriptorWrite finishes the setup; when it cannot start, the
		// link ends.
		if (!g.writeDescriptor(ccc)) {
			linkDown();
		}
	}

	// ---------- commands ----------

	/** Queues the action's body; it fails with -1 without a channel or when no reply comes in time. **/
	public void writeToWatch(IDataAction<?> action) {
		// The parser is bound even when the command fails at once; a null action would throw here.
		action.setBluetoothDataParser(parser);
		if (!writeEnable) {
			action.callbackResultFail();
			return;
		}
		queue.add(action);
		writeNext();
	}

	/** Registers an action for the frames the device sends by itself (one per code). **/
	public void regToWatch(IDataAction<?> action) {
		action.setBluetoothDataParser(parser);
		// The parser keeps one action per code, so a later action with the same code replaces the
		// earlier one.
		parser.register(action);
	}

	public void clearCmd() {
		// Only unsent commands are dropped, and they hear neither success nor failure. The
		// in-flight command still waits for its reply or its timeout.
		queue.clear();
	}

	private void writeNext() {
		// One command is in flight at a time. The loop goes on only after a write that could not
		// start, so one failure does not stall the rest of the queue.
		while (writeEnable && current == null && !queue.isEmpty()) {
			IDataAction<?> action = queue.poll();
			// readyWrite puts the action on the parser's pending list before the write. If the
			// write cannot start, parser.remove undoes that.
			action.readyWrite();
			byte[] body = action.onBodyData();
			writeChannel.setValue(body);
			LogPrinter.i("ble write " + action.action() + " " + BleUtils.byteArrayToHexString(body));
			if (gatt.writeCharacteristic(writeChannel)) {
				current = action;
				handler.postDelayed(cmdTimeout, CMD_TIMEOUT);
			} else {
				parser.remove(action);
				action.callbackResultFail();
			}
		}
	}

	private final Runnable cmdTimeout = new Runnable() {
		@Override
		public void run() {
			IDataAction<?> action = current;
			current = null;
			if (action != null) {
				LogPrinter.e("ble no reply to " + action.action());
				// The action is removed from the parser, so a reply that comes too late is not
				// matched to it and may go to a later command or a registered action.
				parser.remove(action);
				action.callbackResultFail();
			}
			writeNext();
		}
	};

	/** The parser found the reply of a written action: the next command may go. **/
	void onReplied(IDataAction<?> action) {
		// A reply to anything other than the in-flight command leaves the timer running. Because
		// received calls writeNext after the parser, the next command goes out after the reply's
		// own callback has run.
		if (action == current) {
			handler.removeCallbacks(cmdTimeout);
			current = null;
		}
	}

	private void received(BluetoothGatt g, byte[] value) {
		if (value == null) {
			return;
		}
		// The bytes are copied before posting, because the characteristic's value can change
		// before the posted task runs.
		final byte[] data = value.clone();
		post(g, new Runnable() {
			@Override
			public void run() {
				LogPrinter.i("ble read " + BleUtils.byteArrayToHexString(data));
				parser.onReceive(data);
				writeNext();
			}
		});
	}

	// ---------- SingleX pushes ----------

	public void addTemperatureListener(OnTemperatureListener listener) {
		temperatureListeners.add(listener);
	}

	public void addBattaryListener(OnTemperatureListener listener) {
		battaryListeners.add(listener);
	}

	public void addOnBytesCallback(OnBytesCallback callback) {
		bytesCallbacks.add(callback);
	}

	void onPush(byte[] data) {
		// The values are big-endian; the signed first byte and the short cast keep the sign. For
		// example, 00 FA gives 250, and D8 F1 gives -9999, meaning the probe is out.
		int inner = (short) ((data[7] << 8) | (data[8] & 0xff));
		int outer = (short) ((data[9] << 8) | (data[10] & 0xff));
		// Battery is read unsigned, 0 to 255. Battery listeners receive it as the first argument,
		// with 0 as the second.
		int battery = data[11] & 0xff;
		for (OnTemperatureListener l : temperatureListeners) {
			l.onRusult(inner, outer);
		}
		for (OnTemperatureListener l : battaryListeners) {
			l.onRusult(battery, 0);
		}
		for (OnBytesCallback c : bytesCallbacks) {
			// Byte listeners get both values with their raw bytes and the whole frame.
			c.onRusult(inner, data[7], data[8], outer, data[9], data[10], data);
		}
	}
}
