package com.zalvelio.sportwatch.ble;

import com.zalvelio.sportwatch.ble.action.IDataAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.com.LogPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes each frame from the device: SingleX pushes to the manager's listeners, an ASCII frame to
 * the action whose code is its first two letters, any other reply to the oldest SingleX action.
 */
public class BluetoothDataParser {

	private final BLEManager manager;
	/** written, waiting for their reply, oldest first **/
	private final List<IDataAction<?>> pending = new ArrayList<>();
	/** one per code, taking every matching frame **/
	private final Map<String, IDataAction<?>> registered = new HashMap<>();

	BluetoothDataParser(BLEManager manager) {
		this.manager = manager;
	}

	/**
	 * An action with isRevice true also becomes the registered taker for its code, so frames after
	 * its reply still reach it.
	 */
	public void addPending(IDataAction<?> action) {
		pending.add(action);
		if (action.isRevice()) {
			registered.put(action.action(), action);
		}
	}

	void register(IDataAction<?> action) {
		registered.put(action.action(), action);
	}

	void remove(IDataAction<?> action) {
		pending.remove(action);
		// The registration is removed only when it belongs to this action, so a newer one for the
		// same code stays.
		if (registered.get(action.action()) == action) {
			registered.remove(action.action());
		}
	}

	void clear() {
		pending.clear();
		registered.clear();
	}

	void onReceive(byte[] data) {
		if (BLEManager.isPushFrame(data)) {
			manager.onPush(data);
			return;
		}
		// The code is the first two bytes, one char per byte.
		String code = data.length < 2 ? "" : BleUtils.byteArrayToString(data, 2);
		IDataAction<?> taker = null;
		// An exact code match wins, oldest first.
		for (IDataAction<?> action : pending) {
			if (action.action().equals(code)) {
				taker = action;
				break;
			}
		}
		// SingleX actions have long names; their replies come in order
		for (int i = 0; taker == null && i < pending.size(); i++) {
			if (pending.get(i).action().length() > 2) {
				taker = pending.get(i);
			}
		}
		// Only a pending taker frees the channel; registered takers do not.
		if (taker != null) {
			pending.remove(taker);
			manager.onReplied(taker);
		} else {
			taker = registered.get(code);
		}
		if (taker != null) {
			taker.onParserResultData(data);
		} else {
			LogPrinter.i("ble frame not taken: " + BleUtils.byteArrayToHexString(data));
		}
	}
}
