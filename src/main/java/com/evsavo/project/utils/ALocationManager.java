/*
 * Wraps the AMap location library as a singleton that turns network location fixes into latitude,
 * longitude and address results for one registered OnLocationListener. Callers get the instance
 * with a context, register a listener and call startLocation. Each fix arrives in
 * onLocationChanged(AMapLocation) and is posted through a Handler to the listener, and stop
 * releases the AMap proxy.
 */
package com.evsavo.project.utils;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;

/**
 * 
 * <p>
 * 高德地图定位工具类
 * 使用方法:
 * 1.初始化:ALocationManager.getInstance(mContext)
 * 2.注册监听器:setOnLocationListener(OnLocationListener listener)
 * 3.开启定位:startLocation()
 */
public class ALocationManager implements AMapLocationListener {

	private static ALocationManager mInstance;
	private LocationManagerProxy mLocationManagerProxy;
	private Context context;
	private OnLocationListener mResultListener;
	private Handler mHandler;

	private ALocationManager() {
	}

	/**
	 * 初始化高德定位库
	 * 
	 * @param context
	 *            用来初始化定位源的上下文
	 * **/
	private void setContext(Context context) {
		this.context = context;
		// The no-argument Handler binds to the calling thread's Looper, so getInstance must run on
		// a thread that has one. Every call replaces the Handler and the context.
		mHandler = new Handler();
	}

	/**
	 * 获取单例
	 * 
	 * @param context
	 *            上下文
	 * **/
	public static ALocationManager getInstance(Context context) {
		if (mInstance == null)
			mInstance = new ALocationManager();
		mInstance.setContext(context);
		return mInstance;
	}

	/**
	 * 开启定位
	 * **/
	public void startLocation() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(this.context);
		// Asks for network-only updates with 60 * 1000 ms (one minute) as the interval and 15 as
		// the distance argument, and sends the results back to this object.
		mLocationManagerProxy.requestLocationData(LocationProviderProxy.AMapNetwork, 60 * 1000, 15, this);
		mLocationManagerProxy.setGpsEnable(false);
	}

	// 停止定位
	public void stop() {
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destory();
		}
		mLocationManagerProxy = null;
	}

	/**
	 * 定位监听器接口定义:如果成功返回相关信息就是LocationResultEntry
	 * **/
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// A null fix or any non-zero AMap error code is reported as hasResult false with a null
		// entry.
		if (aLocation != null && aLocation.getAMapException().getErrorCode() == 0) {
			Double latitude = aLocation.getLatitude();// 获取纬度
			Double longitude = aLocation.getLongitude();// 获取经度
			LocationResultEntry locationResult = new LocationResultEntry();
			locationResult.setLatitude(latitude);
			locationResult.setLongitude(longitude);
			locationResult.setAddress(aLocation.getAddress());
			notifyListener(true, locationResult);
		} else {
			notifyListener(false, null);
		}

	}

	private void notifyListener(final boolean hasResult, final LocationResultEntry result) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// The listener is read when the posted task runs, so a listener set or cleared
				// before then is the one that sees the result.
				if (mResultListener != null) {
					mResultListener.onResult(hasResult, result);
				}
			}
		});
	}

	/**
	 * 定位接口注册
	 * 
	 * @param mResultListener
	 *            定位的结果监听器
	 * **/
	public void setOnLocationListener(OnLocationListener mResultListener) {
		this.mResultListener = mResultListener;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
