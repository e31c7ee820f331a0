package com.zalvelio.sportwatch.ble.callback;

/**
 * 请求手表数据回调
 * 
 * @param <T>
 *            泛型
 */
public interface OnBleRequestCallback<T> {
	/** 请求成功 **/
	int STATUS_SUCEESS = 0;
	/** 请求失败 **/
	int STATUS_FAIL = -1;

	/**
	 * 回调
	 * 
	 * @param status
	 *            状态
	 * @param result
	 *            请求结果
	 */
	void onCallback(int status, T result);
}
