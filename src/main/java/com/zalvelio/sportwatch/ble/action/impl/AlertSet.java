/*
 * Builds a 20-byte alarm-setting request and reports whether the watch acknowledged it.
 * newInstance scales the caller's value, onPrepareBodyData lays out the message, and
 * onParserResultData checks the reply prefix and passes a Boolean to the success callback.
 */
package com.zalvelio.sportwatch.ble.action.impl;

import com.zalvelio.sportwatch.ble.action.ActionConstant;
import com.zalvelio.sportwatch.ble.action.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;

/**
 * 闹钟设置<br>
 */
public class AlertSet extends BaseAction<Boolean> {

	private String msg = "ALSET";
	private boolean result = false;
	private int value = 0;

	private AlertSet() {
		setAction(ActionConstant.ACTION_ALSET);
		setBitNumber(20);
	}

	public static AlertSet newInstance(int value) {
		AlertSet instance = new AlertSet();
		// Shifts to zero-based and scales by 10: an input of 3 becomes 20, and an input of 1
		// becomes 0.
		instance.value = (value-1) * 10;
		return instance;
	}

	@Override
	public void onPrepareBodyData(byte[] buffer) {
		for (int i = 0; i < msg.length(); i++) {
			buffer[i] = (byte) msg.charAt(i);
		}
		// Layout: ALSET in bytes 0-4, '-' at 5, the value at 6-7 and END at 17-19; bytes 8-16 keep
		// whatever the buffer already holds.
		buffer[5] = '-';
		byte[] valueBytes = new byte[2];
		// Little-endian: value 20 writes 20 to byte 6 and 0 to byte 7; only the low 16 bits are
		// sent.
		valueBytes[1] = (byte) (value >> 8);
		valueBytes[0] = (byte) (value >> 0);
		System.arraycopy(valueBytes, 0, buffer, 6, valueBytes.length);
		buffer[17] = 'E';
		buffer[18] = 'N';
		buffer[19] = 'D';
	}

	@Override
	public void onParserResultData(byte[] data) {
		try {
			String result_string = BleUtils.byteArrayToString(data, 7);
			// Only the first 7 reply bytes are compared; any other text leaves result false and
			// still reports through the success callback, not callbackResultFail.
			if ("ALSETOK".equals(result_string)) {
				result = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}
		callbackResultSuccess(result);
	}

}
