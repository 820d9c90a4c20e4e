package com.quanenix.burn.utilitily;

import java.util.Arrays;

/**
 * Byte buffers used to fill image gaps.
 */
public class BytesUtils {

	public static byte[] genBytesWithFF(int length) {
		byte[] bytes = new byte[length];
		Arrays.fill(bytes, (byte) 0xFF);
		return bytes;
	}

	/**
	 * length bytes repeating the given pattern.
	 */
	public static byte[] genBytesFillValues(int length, byte[] values) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = values[i % values.length];
		}
		return bytes;
	}
}
