/*
 * Implements the parts of IDataAction that every command shares. It stores the command code and
 * the body size, builds the body as a zeroed buffer that the subclass fills, and registers the
 * action with the parser as pending when it is written. Results reach one optional
 * OnBleRequestCallback; without a callback, results are dropped.
 */
package com.zalvelio.sportwatch.ble.action;

import com.zalvelio.sportwatch.ble.BluetoothDataParser;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;

/**
 * Common part of every action: code, body size, parser binding and the result callback.
 */
public abstract class BaseAction<T> implements IDataAction<T> {

	private String action;
	private int bitNumber;
	private BluetoothDataParser parser;
	private OnBleRequestCallback<T> callback;

	protected void setAction(String action) {
		this.action = action;
	}

	protected void setBitNumber(int bitNumber) {
		this.bitNumber = bitNumber;
	}

	@Override
	public String action() {
		return action;
	}

	@Override
	public boolean isRevice() {
		// With false, addPending only waits for one reply; an action returning true is also
		// registered for later frames with its code.
		return false;
	}

	@Override
	public int getBits() {
		return bitNumber;
	}

	/** Fills a zeroed buffer of getBits() bytes. **/
	public abstract void onPrepareBodyData(byte[] buffer);

	@Override
	public byte[] onBodyData() {
		// Bytes the subclass leaves alone stay 0. A size that was never set gives an empty body.
		byte[] buffer = new byte[getBits()];
		onPrepareBodyData(buffer);
		return buffer;
	}

	/** Written now: the parser waits for its reply. **/
	@Override
	public void readyWrite() {
		// Without a parser the action is never pending, so no reply can reach it.
		if (parser != null) {
			parser.addPending(this);
		}
	}

	@Override
	public void setBluetoothDataParser(BluetoothDataParser parser) {
		this.parser = parser;
	}

	@Override
	public void setOnBleRequestCallback(OnBleRequestCallback<T> callback) {
		this.callback = callback;
	}

	public void callbackResultSuccess(T result) {
		if (callback != null) {
			callback.onCallback(OnBleRequestCallback.STATUS_SUCEESS, result);
		}
	}

	@Override
	public void callbackResultFail() {
		if (callback != null) {
			callback.onCallback(OnBleRequestCallback.STATUS_FAIL, null);
		}
	}
}
