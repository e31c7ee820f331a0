package com.zalvelio.sportwatch.ble.outercallback;

import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;

/**
 * OnDeviceConnectListener
 * 
 */
public interface OnDeviceConnectListener {
	/** DEVICE_CONNECTED  **/
	public final static int DEVICE_CONNECTED = 0;// 初始化成功
	/** DEVICE_CONNECT_FAIL  **/
	public final static int DEVICE_CONNECT_FAIL = -1;// 初始化失败

	/**
	 * on connect cb
	 * 
	 * @param status
	 *            状态
	 * @param device
	 *            设备信息
	 */
	void onConnect(int status, BluetoothDeviceSearchResult device);
}
