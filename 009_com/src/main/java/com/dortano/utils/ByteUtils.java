package com.dortano.utils;

/**
 * Byte helpers of the meter protocol.
 */
public class ByteUtils {

	/**
	 * Upper-case hex, two digits a byte, e.g. {0x53, 0x4E} gives "534E"; null gives "".
	 */
	public static String toHexString(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Sum of the bytes from index start up to, not including, end, kept to one byte.
	 */
	public static byte checksum(byte[] bytes, int start, int end) {
		byte sum = 0;
		for (int i = start; i < end; i++) {
			sum += bytes[i];
		}
		return sum;
	}
}
