/*
 * Handles a low-battery notice from the watch. It writes no body, declares that a reply is
 * expected, and reports true when the reply begins with SENDLO.
 */
package com.zalvelio.sportwatch.ble.action.impl;

import com.zalvelio.sportwatch.ble.action.ActionConstant;
import com.zalvelio.sportwatch.ble.action.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;

/**
 * 低电量设置<br>
 **/
public class LowPower extends BaseAction<Boolean> {

	private LowPower() {
		setAction(ActionConstant.ACTION_LOW_POWER);
		setBitNumber(20);
	}

	public static LowPower newInstance() {
		return new LowPower();
	}

	/**
	 * Writes nothing; this action has no body fields of its own.
	 */
	@Override
	public void onPrepareBodyData(byte[] buffer) {
		
	}

	@Override
	public boolean isRevice() {
		return true;
	}

	@Override
	public void onParserResultData(byte[] data) {
		boolean result = false;
		
		try {
			// Decodes the whole reply rather than a fixed prefix length, so extra trailing bytes
			// do not affect the startsWith check.
			String str = BleUtils.byteArrayToString(data, data.length);
			result = str.startsWith("SENDLO");
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		callbackResultSuccess(result);
	}

}
