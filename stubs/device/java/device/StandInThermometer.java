// Stand-in for the thermometer itself (a device, not rebuilt): a BBQ thermometer or a SingleX probe
// that advertises, takes the GATT connection and speaks the app's protocol over Robolectric's
// Bluetooth shadows. Protocol: README, "Device protocol"; names and UUIDs from BLEManager.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.zalvelio.sportwatch.ble.BLEManager;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StandInThermometer {

	public static final String BBQ_NAME = BLEManager.BBQ_NAME_PREFIX + " Thermometer";

	private final BluetoothDevice device;
	private final boolean singleX;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic notify;
	private boolean silent;
	/** the device's state: temperature in C, unit, last alarm field, ids **/
	public int tempC = 25;
	public boolean unitF;
	public int alarm;
	public byte[] deviceId = new byte[6];
	public String rid = "0001";

	public StandInThermometer(String mac, boolean singleX) {
		this.singleX = singleX;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setName(singleX ? BLEManager.SINGLEX_NAME : BBQ_NAME);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	/** Shows up in every scan from now on (the phone's Bluetooth must be on). **/
	public void advertise() {
		byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
		byte[] adv = new byte[5 + name.length];
		adv[0] = 2;
		adv[1] = 0x01;
		adv[2] = 0x06;
		adv[3] = (byte) (name.length + 1);
		adv[4] = 0x09;
		System.arraycopy(name, 0, adv, 5, name.length);
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, SystemClock.elapsedRealtimeNanos());
		ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
		scanner.addScanResult(result);
		for (ScanCallback cb : scanner.getScanCallbacks()) {
			cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	}

	/** Silent: commands are taken but never answered. **/
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void drop() {
		if (gatt != null) {
			shadowOf(gatt).notifyDisconnection(device.getAddress());
			gatt = null;
		}
	}

	/** BBQ: an "OK" reading in the device's unit. **/
	public void sendReading(int c) {
		tempC = c;
		int v = unitF ? c * 9 / 5 + 32 : c;
		send(ascii(String.format("OK%c%03d..%c", v < 0 ? 'F' : 'Z', Math.abs(v), unitF ? 'F' : 'C')));
	}

	public void sendLowPower() {
		send(ascii("SENDLO"));
	}

	/** SingleX: inner, outer (C, -9999 when out), battery %. **/
	public void push(int inner, int outer, int battery) {
		send(frame(BLEManager.PUSH_COMMAND, 0x01, (byte) (inner >> 8), (byte) inner, (byte) (outer >> 8), (byte) outer, (byte) battery));
	}

	private void accept(BluetoothGatt g) {
		gatt = g;
		BluetoothGattService service = new BluetoothGattService(BLEManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BLEManager.WRITE_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		notify = new BluetoothGattCharacteristic(BLEManager.NOTIFY_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(BLEManager.CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		ShadowBluetoothGatt shadow = shadowOf(g);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		app = shadow.getGattCallback();
		// sees each write on its way to the app's callback
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				app.onCharacteristicWrite(g, c, status);
				if (!silent) {
					answer(c.getValue());
				}
			}
		});
		shadow.notifyConnection(device.getAddress());
	}

	private void answer(byte[] c) {
		String s = new String(c, StandardCharsets.ISO_8859_1);
		if (singleX && c.length >= 7 && c[0] == (byte) 0xAA) {
			int cmd = c[4], sub = c[5];
			if (cmd == 0x04 && sub == 0x05) {
				send(frame(0x04, 0x05, deviceId));
			} else if (cmd == 0x04 && sub == 0x00) {
				deviceId = Arrays.copyOfRange(c, 7, 13);
				send(new byte[] { '+', 'o', 'k', 0x04, 0x00 });
			} else if (cmd == 0x04 && sub == 0x01) {
				deviceId = new byte[6];
				send(frame(0x04, 0x01));
			} else if (cmd == 0x07) {
				unitF = c[7] != 0;
				send(frame(0x07, c[7])); // byte 5: the unit now in use, 0 for C
			} else if (cmd == 0x08) {
				alarm = (short) ((c[7] << 8) | (c[8] & 0xff));
				send(frame(0x08, 0x60));
			}
		} else if (!singleX && s.startsWith("hhhh")) {
			send(ascii("ENONOK"));
		} else if (!singleX && s.startsWith("UNIT")) {
			unitF = c[4] == 'F';
			alarm = (short) ((c[7] << 8) | (c[6] & 0xff));
			send(ascii("UNITOK"));
		} else if (!singleX && s.startsWith("ALSET")) {
			alarm = (short) ((c[7] << 8) | (c[6] & 0xff));
			send(ascii("ALSETOK"));
		} else if (!singleX && s.startsWith("SEND")) {
			sendReading(tempC);
		} else if (!singleX && s.startsWith("RID-")) {
			send(ascii("GORID" + rid));
		}
	}

	private void send(byte[] frame) {
		if (gatt != null) {
			notify.setValue(frame);
			// A real BLE peripheral sends notifications only after the client has subscribed by
			// writing the CCC descriptor. Here the app's onCharacteristicChanged is called
			// directly whenever a GATT connection is held, whether or not that descriptor was
			// written.
			app.onCharacteristicChanged(gatt, notify, frame);
		}
	}

	/** 20-byte ASCII frame, zero padded **/
	private static byte[] ascii(String text) {
		return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), 20);
	}

	/** AA 56 53 81, command, sub-command, data length, data, checksum (low byte of the sum) **/
	private static byte[] frame(int cmd, int sub, byte... data) {
		byte[] f = new byte[8 + data.length];
		f[0] = (byte) 0xAA;
		f[1] = 0x56;
		f[2] = 0x53;
		f[3] = (byte) 0x81;
		f[4] = (byte) cmd;
		f[5] = (byte) sub;
		f[6] = (byte) data.length;
		System.arraycopy(data, 0, f, 7, data.length);
		for (int i = 0; i < f.length - 1; i++) {
			f[f.length - 1] += f[i];
		}
		return f;
	}
}
