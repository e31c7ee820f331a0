package com.zalvelio.sportwatch.ble.callback;

/**
 * Reports whether the phone's Bluetooth was opened.
 */
public interface OnBlueToothOpenResultListener {
	/**
	 * 手机打开蓝牙权限
	 * 
	 * @param result
	 *            true：成功 false：失败
	 */
	void onOpenResult(boolean result);
}
