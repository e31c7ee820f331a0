/*
 * Sends a fixed nine-byte request and reports the device ID carried in the reply as a String
 * through the success callback.
 */
package com.zalvelio.sportwatch.ble.action.probe.impl;

import com.zalvelio.sportwatch.ble.action.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;

/**
 * 获取手表绑定Deviceid
 *
 */
public class GetDeviceID extends BaseAction<String> {
	private GetDeviceID() {
		this.setAction("GET_DEVICE_ID");
		this.setBitNumber(9);
	}

	public static GetDeviceID newInstance() {
		return new GetDeviceID();
	}

	@Override
	public void onPrepareBodyData(byte[] value) {
		value[0] = (byte) 0xAA;
		value[1] = (byte) 0x56;
		value[2] = (byte) 0x53;
		value[3] = (byte) 0x81;

		value[4] = (byte) 0x04;
		value[5] = (byte) 0x05;
		value[6] = (byte) 0x01;
		value[7] = (byte) 0x00;
		value[8] = (byte) 0x00;
	}

	@Override
	public void onParserResultData(byte[] value) {
		// The reply must hold at least 13 bytes, since the ID is the six bytes at indices 7 to 12;
		// a shorter reply throws before any callback.
		byte[] deviceid = new byte[6];
		for (int i = 0; i < 6; i++) {
			deviceid[i] = value[i + 7];
		}
		String deviceIDStr = BleUtils.byteArrayToString(deviceid, 6);
		callbackResultSuccess(deviceIDStr);
	}
}
