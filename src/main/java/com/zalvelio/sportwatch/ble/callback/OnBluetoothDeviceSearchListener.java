package com.zalvelio.sportwatch.ble.callback;

/**
 * Status codes for onSearch; a negative value marks an error instead of a stage of the search.
 */
public interface OnBluetoothDeviceSearchListener {
	/** SEARCHING_READY **/
	int SEARCHING_READY = 0;
	/** SEARCHING_PERFORM **/
	int SEARCHING_PERFORM = 1;
	/** SEARCHING_DONE **/
	int SEARCHING_DONE = 2;
	/** SEARCHING_CANCEL **/
	int SEARCHING_CANCEL = 3;
	/** SEARCH_ERROR_BLUETOOTH_OPENFAIL **/
	int SEARCH_ERROR_BLUETOOTH_OPENFAIL = -2;// 蓝牙未开启

	/**
	 * 蓝牙搜索
	 * 
	 * @param status
	 *            蓝牙状态
	 * @param device
	 *            蓝牙搜索结果
	 */
	void onSearch(int status, BluetoothDeviceSearchResult device);
}
