/*
 * Parses a temperature report from the watch into a TempHolder. The outgoing body is SEND plus
 * END, and a reply is expected. onParserResultData reads the sign, three digits and a unit letter
 * at fixed positions, then delivers the holder to the success callback even when parsing failed.
 */
package com.zalvelio.sportwatch.ble.action.impl;

import com.zalvelio.sportwatch.ble.action.ActionConstant;
import com.zalvelio.sportwatch.ble.action.BaseAction;
import com.zalvelio.sportwatch.ble.action.entity.TempHolder;
import com.zalvelio.sportwatch.ble.util.BleUtils;

/**
 * mcu向手机发送体温数据
 **/
public class SendTemp extends BaseAction<TempHolder> {

	private String msg = "SEND";

	private SendTemp() {
		setAction(ActionConstant.ACTION_TEMP);
		setBitNumber(20);
	}

	public static SendTemp newInstance() {
		return new SendTemp();
	}

	@Override
	public void onPrepareBodyData(byte[] buffer) {
		for (int i = 0; i < msg.length(); i++) {
			buffer[i] = (byte) msg.charAt(i);
		}
		// Bytes 4-16 are left untouched between the SEND prefix and the END trailer.
		buffer[17] = 'E';
		buffer[18] = 'N';
		buffer[19] = 'D';
	}

	@Override
	public void onParserResultData(byte[] data) {
		TempHolder holder = new TempHolder();

		try {
			String str = BleUtils.byteArrayToString(data, data.length);
			// Expected shape: OK at 0-1, sign at 2, three digits at 3-5, unit at 8. For OKZ365xxC
			// the holder gets positive, 365 and C; any sign character other than Z gives -365. A
			// reply without OK keeps every default, so tempNor stays false.
			if (str.startsWith("OK")) {
				holder.setTempNor(true);

				boolean isPosi = "Z".equals(str.substring(2, 3));
				holder.setPositiveTemp(isPosi);
				try {
					// Non-numeric digits mark the reading as not normal (tempValue stays 0), but
					// parsing continues to read the unit.
					int tempValue = Integer.parseInt(isPosi ? str.substring(3, 6) : "-" + str.substring(3, 6));
					holder.setTempValue(tempValue);
				} catch (Exception e) {
					holder.setTempNor(false);
				}
				// If the reply is shorter than 9 characters this throws into the outer catch, so
				// tempNor becomes false while a value parsed above stays set.
				holder.setTempUnit(str.substring(8, 9));
			}
		} catch (Exception e) {
			e.printStackTrace();
			holder.setTempNor(false);
		}
		callbackResultSuccess(holder);
	}

	@Override
	public boolean isRevice() {
		return true;
	}
}
