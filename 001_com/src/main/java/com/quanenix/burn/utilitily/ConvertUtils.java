package com.quanenix.burn.utilitily;

/**
 * Conversions of configuration values; stringToBoolean is the loader's.
 */
public class ConvertUtils extends com.quanenix.loader.util.ConvertUtils {

	/**
	 * Decimal, or hexadecimal with "0x"; throws NumberFormatException otherwise.
	 */
	public static int stringToInt(String str) {
		String value = str.trim();
		if (value.toLowerCase().startsWith("0x")) {
			return Integer.parseInt(value.substring(2), 16);
		}
		return Integer.parseInt(value);
	}
}
