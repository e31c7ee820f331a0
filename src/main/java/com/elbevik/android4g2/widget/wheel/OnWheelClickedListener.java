package com.elbevik.android4g2.widget.wheel;

/**
 * 轮子监听
 * 
 */
public interface OnWheelClickedListener {
	/**
	 * 轮子点击监听
	 * 
	 * @param wheel
	 *            当前view
	 * @param itemIndex
	 *            被点击index
	 */
	void onItemClicked(WheelView wheel, int itemIndex);
}
