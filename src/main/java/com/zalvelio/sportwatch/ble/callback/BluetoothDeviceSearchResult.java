package com.zalvelio.sportwatch.ble.callback;

import android.bluetooth.BluetoothDevice;

/**
 * A thermometer found by a scan, with the name it advertised.
 */
public class BluetoothDeviceSearchResult {

	private BluetoothDevice device;
	private String name;

	public BluetoothDeviceSearchResult(BluetoothDevice device, String name) {
		this.device = device;
		// The name is null when neither the advertisement nor the device had one; both isBBQ
		// checks then reject it.
		this.name = name;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public String getName() {
		return name;
	}

	/**
	 * Changes the name that the isBBQ checks compare against.
	 */
	public void setName(String name) {
		this.name = name;
	}
}
