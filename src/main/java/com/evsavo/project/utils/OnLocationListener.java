package com.evsavo.project.utils;

/**
 * 
 * <p>
 * 高德地图定位监听器
 * 使用方法:
 * 1.初始化:ALocationManager.getInstance(mContext)
 * 2.注册监听器:setOnLocationListener(OnLocationListener listener)
 * 3.开启定位:startLocation()
 */
public interface OnLocationListener {
	// 定位结果监听器
	public void onResult(boolean hasResult, LocationResultEntry result);
}
