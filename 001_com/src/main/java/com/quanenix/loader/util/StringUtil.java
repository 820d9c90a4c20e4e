package com.quanenix.loader.util;

import java.math.BigInteger;

/**
 * Number text of the upgrade info fields and configs: "0x" or "0X" marks hex, anything else is
 * decimal.
 */
public class StringUtil {

	/**
	 * @throws NumberFormatException for text that is no number
	 */
	public static BigInteger toBigInteger(String value) {
		String text = value.trim();
		if (text.startsWith("0x") || text.startsWith("0X")) {
			return new BigInteger(text.substring(2), 16);
		}
		return new BigInteger(text);
	}

	/**
	 * True when min <= value <= max.
	 */
	public static boolean hexInRange(String value, String min, String max) {
		BigInteger number = toBigInteger(value);
		return number.compareTo(toBigInteger(min)) >= 0 && number.compareTo(toBigInteger(max)) <= 0;
	}

	public static long convertString(String value) {
		return toBigInteger(value).longValue();
	}

	/**
	 * "0x" and at least width hex digits, e.g. ("7000", 4) gives "0x1b58".
	 */
	public static String convertString(String value, int width) {
		return toHexString(convertString(value), width);
	}

	public static String addQuote(String value) {
		return "\"" + value + "\"";
	}

	/**
	 * "0x" and at least width hex digits; width 0 pads nothing.
	 */
	public static String toHexString(long value, int width) {
		return "0x" + pad(Long.toHexString(value), width);
	}

	/**
	 * The int is read as unsigned, so -1 gives "0xffffffff".
	 */
	public static String toHexString(int value, int width) {
		return toHexString(value & 0xFFFFFFFFL, width);
	}

	/**
	 * The low width hex digits of value, e.g. (-1, 2) gives "ff".
	 */
	public static String toHexStr(int value, int width) {
		String hex = pad(Integer.toHexString(value), width);
		return hex.substring(hex.length() - width);
	}

	private static String pad(String hex, int width) {
		return hex.length() < width ? "0".repeat(width - hex.length()) + hex : hex;
	}
}
