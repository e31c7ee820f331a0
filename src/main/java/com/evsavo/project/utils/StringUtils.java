package com.evsavo.project.utils;

import java.util.UUID;

/**
 * 字符串工具类
 */
public class StringUtils {

	/**
	 * A fresh id for a profile entry. A UUID holds only hex digits and "-", never the separators
	 * SPUtils writes ("@", "§", "∮", "#-#").
	 */
	public static String getRandomCode() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Pads src with fill up to length, on the left or the right; e.g. ("5", 2, "0", true) gives
	 * "05". A src already that long is returned as it is.
	 */
	public static String stringFill(String src, int length, String fill, boolean left) {
		StringBuilder buffer = new StringBuilder(src);
		// An empty fill could never lengthen the text, so it ends the loop; a longer fill can
		// overshoot: ("5", 4, "00", true) gives "00005".
		while (buffer.length() < length && fill.length() > 0) {
			if (left) {
				buffer.insert(0, fill);
			} else {
				buffer.append(fill);
			}
		}
		return buffer.toString();
	}
}
