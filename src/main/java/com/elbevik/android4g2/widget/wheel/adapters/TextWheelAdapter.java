package com.elbevik.android4g2.widget.wheel.adapters;

import android.content.Context;

import com.elbevik.android4g2.widget.wheel.WheelAdapter;

import java.util.List;

/**
 * 文字轮子adapter: each item of the list shown through the format, e.g. "%s".
 */
public class TextWheelAdapter implements WheelAdapter {

	private List<String> items;
	private String format;

	/**
	 * @param context
	 *            the wheel's context (the text needs nothing from it)
	 * @param items
	 *            the items, read as they are when the wheel asks
	 * @param format
	 *            the format each item is shown with
	 */
	public TextWheelAdapter(Context context, List<String> items, String format) {
		// The list is kept, not copied; it must not be null, as every method reads its size.
		this.items = items;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return items.size();
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= items.size()) {
			return null;
		}
		// E.g. format "%s min" turns item "5" into "5 min".
		return String.format(format, items.get(index));
	}

	@Override
	public int getMaximumLength() {
		int max = 0;
		for (int i = 0; i < items.size(); i++) {
			// Counts characters of the formatted text; an empty list gives 0.
			max = Math.max(max, getItem(i).length());
		}
		return max;
	}
}
