package com.elbevik.android4g2.widget.wheel;

/**
 * 轮子adapter
 * 
 */
public interface WheelAdapter {

	/**
	 * 获取轮子个数
	 * 
	 * @return 个数
	 */
	int getItemsCount();

	/**
	 * Gets a wheel item by index
	 * 
	 * @param index
	 *            the item index
	 * @return the wheel item text or null
	 */
	String getItem(int index);

	/**
	 * 获取最大长度
	 * 
	 * @return the maximum length of item text Longest text
	 */
	int getMaximumLength();
}
