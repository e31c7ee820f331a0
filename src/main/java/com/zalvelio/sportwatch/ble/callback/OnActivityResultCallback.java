package com.zalvelio.sportwatch.ble.callback;

import android.app.Activity;
import android.content.Intent;

/**
 * OnActivityResultCallback
 * 
 */
public interface OnActivityResultCallback {
	/**
	 * 获取requestCode
	 * 
	 * @return requestCode
	 */
	int requestCode();

	/**
	 * start activity
	 *
	 * @param activity
	 *            activity
	 **/
	void onStartActivity(Activity activity);

	/**
	 * onActivityResult
	 * 
	 * @param requestCode
	 *            requestCode
	 * @param resultCode
	 *            resultCode
	 * @param data
	 *            data
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
