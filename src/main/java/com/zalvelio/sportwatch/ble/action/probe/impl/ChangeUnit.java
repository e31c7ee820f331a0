/*
 * Builds a nine-byte command carrying the unit flag at index 7, and reports true only when the
 * reply's byte at index 5 is zero; any other value reports false.
 */
package com.zalvelio.sportwatch.ble.action.probe.impl;

import com.zalvelio.sportwatch.ble.action.BaseAction;

public class ChangeUnit extends BaseAction<Boolean> {
	private byte mIsC = 0;// 0:f 1:c

	private ChangeUnit(byte isC) {
		this.mIsC = isC;
		this.setAction("SET_CHANGE_UNIT");
		// The bit number 9 equals the count of bytes onPrepareBodyData writes, indices 0 to 8.
		this.setBitNumber(9);
	}

	public static ChangeUnit newInstance(byte isC) {
		return new ChangeUnit(isC);
	}

	@Override
	public void onPrepareBodyData(byte[] value) {
		value[0] = (byte) 0xAA;
		value[1] = (byte) 0x56;
		value[2] = (byte) 0x53;
		value[3] = (byte) 0x81;

		value[4] = (byte) 0x07;
		value[5] = (byte) 0x13;
		value[6] = (byte) 0x01;
		value[7] = mIsC;
		value[8] = (byte) 0x00;
	}

	@Override
	public void onParserResultData(byte[] value) {
		if (value[5] == 0x00) {
			callbackResultSuccess(true);
		} else {
			callbackResultSuccess(false);

		}
	}
}
