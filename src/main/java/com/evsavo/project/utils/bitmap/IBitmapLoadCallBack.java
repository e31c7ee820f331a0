/*
 * Callback pair reporting a bitmap load's outcome for the requested uri.
 */
package com.evsavo.project.utils.bitmap;

import android.graphics.Bitmap;

public interface IBitmapLoadCallBack {
	public void onLoadSuccess(String uri, Bitmap bitmap);
	public void onLoadFail(String uri, String errMsg);
}
