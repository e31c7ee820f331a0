package com.zalvelio.sportwatch.ble.util;

public class ByteUtil {

	/** Hex text of the bytes, for logs. **/
	public static String getString(byte[] data) {
		// Same output as byteArrayToHexString, so null gives an empty string.
		return BleUtils.byteArrayToHexString(data);
	}
}
