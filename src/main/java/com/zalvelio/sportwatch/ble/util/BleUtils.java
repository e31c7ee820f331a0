package com.zalvelio.sportwatch.ble.util;

import java.nio.charset.StandardCharsets;

public class BleUtils {

	/** The first length bytes, one char per byte (ISO-8859-1), so any byte value survives. **/
	public static String byteArrayToString(byte[] data, int length) {
		// Throws IndexOutOfBoundsException when length is greater than data.length.
		return new String(data, 0, length, StandardCharsets.ISO_8859_1);
	}

	public static String byteArrayToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		if (data != null) {
			for (byte b : data) {
				// Masked so negative bytes print as two hex digits: (byte) 0xAA gives "AA".
				sb.append(String.format("%02X", b & 0xff));
			}
		}
		return sb.toString();
	}

	/** Big-endian: high byte first, as the SingleX reads its 16-bit values. **/
	public static byte[] intTo2Byte(int value) {
		// Keeps only the low 16 bits: 250 gives 00 FA and -9999 gives D8 F1.
		return new byte[] { (byte) (value >> 8), (byte) value };
	}
}
