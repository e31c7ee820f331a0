/*
 * Defines one request and reply exchange with the watch over Bluetooth. An action names itself,
 * builds its outgoing body, says whether a reply is expected, parses the reply into a result of
 * type T and reports it to a registered callback.
 */
package com.zalvelio.sportwatch.ble.action;

import com.zalvelio.sportwatch.ble.BluetoothDataParser;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;

/**
 * Bluetooth data action interface<br>
 * 类说明: 蓝牙数据交互接口<br>
 **/
public interface IDataAction<T> {

	/** 动作&数据名称 **/
	public String action();

	/** 是否需要回复 **/
	public boolean isRevice();
	
	/** 字节数 **/
	public int getBits();
	
	/** 准备该动作的BODY部分 **/
	public byte[] onBodyData();

	/** 处理得到的字节数组 **/
	public void onParserResultData(byte[] data);
	
	/** 请求失败回调 **/
	public void callbackResultFail();

	/** 准备写入数据 **/
	public void readyWrite();

	/** 绑定数据解析控制 **/
	public void setBluetoothDataParser(BluetoothDataParser parser);

	/**
	 * T matches the result type the implementation reports, such as Boolean for AlertSet or
	 * TempHolder for SendTemp.
	 */
	public void setOnBleRequestCallback(OnBleRequestCallback<T> onReceiverCallback);
}
