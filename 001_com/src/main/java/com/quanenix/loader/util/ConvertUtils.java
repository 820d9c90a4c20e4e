/*
 * Converts a string to boolean, true only for "true" ignoring case.
 */
package com.quanenix.loader.util;

public class ConvertUtils {

	private static final String STRING_TRUE = "true";
	
	public static boolean stringToBoolean(final String str){
		return str.equalsIgnoreCase(STRING_TRUE)?true:false;
	}
}
