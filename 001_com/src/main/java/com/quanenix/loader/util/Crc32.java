package com.quanenix.loader.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * CRC-32/MPEG-2: polynomial 0x04C11DB7, initial value 0xFFFFFFFF, no reflection, no final XOR.
 * Run over a section including its CRC, it yields 0.
 */
public class Crc32 {

	private static final int[] TABLE = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			int crc = i << 24;
			for (int j = 0; j < 8; j++) {
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
			}
			TABLE[i] = crc;
		}
	}

	private static int update(int crc, byte[] buf, int off, int len) {
		for (int i = off; i < off + len; i++) {
			crc = (crc << 8) ^ TABLE[((crc >>> 24) ^ buf[i]) & 0xFF];
		}
		return crc;
	}

	public static int compute(byte[] buf, int off, int len) {
		return update(0xFFFFFFFF, buf, off, len);
	}

	public static long compute(byte[] buf, int len) {
		return compute(buf, 0, len) & 0xFFFFFFFFL;
	}

	public static long compute(String fileName) throws IOException {
		return compute(fileName, 0xFFFFFFFF)[0] & 0xFFFFFFFFL;
	}

	/**
	 * Returns the file's own CRC and the CRC continued from seed over the file.
	 */
	public static int[] compute(String fileName, int seed) throws IOException {
		int[] crc = { 0xFFFFFFFF, seed };
		byte[] buf = new byte[64 * 1024];
		try (InputStream in = new FileInputStream(fileName)) {
			int n;
			while ((n = in.read(buf)) > 0) {
				crc[0] = update(crc[0], buf, 0, n);
				crc[1] = update(crc[1], buf, 0, n);
			}
		}
		return crc;
	}

	/**
	 * Writes the low 32 bits of crc big-endian at off.
	 */
	public static void updateCrcField(byte[] buf, int off, long crc) {
		for (int i = 0; i < 4; i++) {
			buf[off + i] = (byte) (crc >>> (24 - 8 * i));
		}
	}
}
