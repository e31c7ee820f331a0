/*
 * Sends a fixed 20-character command and reports true when the first six reply bytes read ENONOK.
 */
package com.zalvelio.sportwatch.ble.action.impl;

import com.zalvelio.sportwatch.ble.action.ActionConstant;
import com.zalvelio.sportwatch.ble.action.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;

/**
 * 通用命令<br>
 **/
public class SendCommand extends BaseAction<Boolean> {

	private String msg = "hhhhhhhhhhhhhhhhhhhh";
	private boolean result = false;

	private SendCommand() {
		setAction(ActionConstant.ACTION_COMMAND);
		setBitNumber(20);
	}

	public static SendCommand newInstance() {
		return new SendCommand();
	}

	@Override
	public void onPrepareBodyData(byte[] buffer) {
		// The message fills indices 0-19 entirely, so unlike the other actions there is no
		// separate END trailer; a longer msg would run past a 20-byte buffer.
		for (int i = 0; i < msg.length(); i++) {
			buffer[i] = (byte) msg.charAt(i);
		}
	}

	@Override
	public void onParserResultData(byte[] data) {
		try {
			String result_string = BleUtils.byteArrayToString(data, 6);
			// Any other reply reports false through the success callback; an exception during
			// parsing also ends in false.
			if ("ENONOK".equals(result_string)) {
				result = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}
		callbackResultSuccess(result);
	}

}
