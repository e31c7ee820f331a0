/*
 * Writes info and error logs under one fixed tag while DEBUG, never changed here, is true.
 */
package com.zalvelio.sportwatch.com;

import android.util.Log;

public class LogPrinter {

	private static boolean DEBUG = true;

	public static void i(String text) {
		if (DEBUG) {
			Log.i("ezon", text);
		}
	}

	public static void e(String text) {
		if (DEBUG) {
			Log.e("ezon", text);
		}
	}
}
