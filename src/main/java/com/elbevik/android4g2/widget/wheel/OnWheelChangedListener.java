package com.elbevik.android4g2.widget.wheel;

/**
 * 轮子监听
 * 
 */
public interface OnWheelChangedListener {
	/**
	 * 轮子滑动监听
	 * 
	 * @param wheel
	 *            当前view
	 * @param oldValue
	 *            原开始
	 * @param newValue
	 *            最终选中
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
