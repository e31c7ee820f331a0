/*
 * Requests the watch's RID and returns it in a RidHolder. The body is RID- plus an END trailer,
 * and the reply is accepted when it starts with GORID.
 */
package com.zalvelio.sportwatch.ble.action.impl;

import com.zalvelio.sportwatch.ble.action.ActionConstant;
import com.zalvelio.sportwatch.ble.action.BaseAction;
import com.zalvelio.sportwatch.ble.action.entity.RidHolder;
import com.zalvelio.sportwatch.ble.util.BleUtils;

/**
 * 读取RID<br>
 */
public class ReadIdAction extends BaseAction<RidHolder> {

	private String msg = "RID-";

	private ReadIdAction() {
		setAction(ActionConstant.ACTION_RID);
		setBitNumber(20);
	}

	public static ReadIdAction newInstance() {
		return new ReadIdAction();
	}

	@Override
	public void onPrepareBodyData(byte[] buffer) {
		for (int i = 0; i < msg.length(); i++) {
			buffer[i] = (byte) msg.charAt(i);
		}
		// Bytes 4-16 are left as the buffer holds them; only the prefix and the trailer are set.
		buffer[17] = 'E';
		buffer[18] = 'N';
		buffer[19] = 'D';
	}

	@Override
	public void onParserResultData(byte[] data) {
		RidHolder holder = new RidHolder();

		try {
			String str = BleUtils.byteArrayToString(data, data.length);
			// Example: the reply GORID1A2B yields rid 1A2B, the four characters at indices 5-8. A
			// reply without the prefix gets no setSuccess call at all.
			if (str.startsWith("GORID")) {
				holder.setSuccess(true);
				holder.setRid(str.substring(5, 9));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Reached, for example, when the reply starts with GORID but is shorter than 9
			// characters, so substring throws.
			holder.setSuccess(false);
		}
		callbackResultSuccess(holder);
	}

}
