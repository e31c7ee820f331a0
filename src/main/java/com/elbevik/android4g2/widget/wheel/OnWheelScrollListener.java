package com.elbevik.android4g2.widget.wheel;

/**
 * 轮子的滑动监听
 * 
 */
public interface OnWheelScrollListener {
	/**
	 * 滑动开始
	 * 
	 * @param wheel
	 *            当前view
	 */
	void onScrollingStarted(WheelView wheel);

	/**
	 * 滑动结束
	 * 
	 * @param wheel
	 *            当前view
	 */
	void onScrollingFinished(WheelView wheel);
}
