/*
 * Builds a 20-byte request that switches the watch between Celsius and Fahrenheit along with a
 * scaled value. It reports a Boolean that is true only when the reply begins with UNITOK.
 */
package com.zalvelio.sportwatch.ble.action.impl;

import com.zalvelio.sportwatch.ble.action.ActionConstant;
import com.zalvelio.sportwatch.ble.action.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;

/**
 * 修改公英制<br>
 */
public class ChangeUnit extends BaseAction<Boolean> {

	private String msg = "UNIT";
	private boolean result = false;
	private boolean isCUnit = false;
	private int value = 0;

	private ChangeUnit() {
		setAction(ActionConstant.ACTION_UNIT);
		setBitNumber(20);
	}

	public static ChangeUnit newInstance(boolean isCUnit, int value) {
		ChangeUnit instance = new ChangeUnit();
		instance.isCUnit = isCUnit;
		// Same scaling as AlertSet, (value-1)*10, so an input of 2 becomes 10.
		instance.value = (value-1) * 10;
		return instance;
	}

	@Override
	public void onPrepareBodyData(byte[] buffer) {
		for (int i = 0; i < msg.length(); i++) {
			buffer[i] = (byte) msg.charAt(i);
		}
		// Byte 4 carries the unit right after UNIT in bytes 0-3, so the command reads UNITC- or
		// UNITF- followed by the value.
		buffer[4] = (byte) (isCUnit ? 'C' : 'F');
		buffer[5] = '-';
		byte[] valueBytes = new byte[2];
		// Low byte goes to index 6 and high byte to index 7: a value of 300 gives 44 and 1.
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
			// Compares only the first 6 reply bytes; a mismatch reports false through the success
			// callback.
			String result_string = BleUtils.byteArrayToString(data, 6);
			if ("UNITOK".equals(result_string)) {
				result = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}
		callbackResultSuccess(result);
	}

}
