/*
 * Sends a ten-byte command carrying a temperature value and reports success without inspecting the
 * reply.
 */
package com.zalvelio.sportwatch.ble.action.probe.impl;

import com.zalvelio.sportwatch.ble.action.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;

/**
 * 白温安全提醒
 * 
 */
public class SetAlarmUp extends BaseAction<Boolean> {
	/**
	 * Written into the packet as the two bytes that BleUtils.intTo2Byte returns at its indices 0
	 * and 1.
	 */
	private int mTemperature;

	private SetAlarmUp(int temperatrue) {
		this.mTemperature = temperatrue;
		this.setAction("SET_ALARM_UP");
		this.setBitNumber(10);
	}

	public static SetAlarmUp newInstance(int temperatrue) {
		return new SetAlarmUp(temperatrue);
	}

	@Override
	public void onPrepareBodyData(byte[] value) {
		System.out.println("lyq-lyq SetAlarmUp mTemperature:" + mTemperature);
		value[0] = (byte) 0xAA;
		value[1] = (byte) 0x56;
		value[2] = (byte) 0x53;
		value[3] = (byte) 0x81;

		value[4] = (byte) 0x08;
		value[5] = (byte) 0x60;
		value[6] = (byte) 0x02;
		byte[] temperature = BleUtils.intTo2Byte(mTemperature);
		value[7] = temperature[0];// 白昼温度
		value[8] = temperature[1];
		value[9] = (byte) 0x00;
	}

	@Override
	public void onParserResultData(byte[] value) {
		// Any reply, even a malformed one, yields true; the bytes are never read.
		callbackResultSuccess(true);
	}
}
