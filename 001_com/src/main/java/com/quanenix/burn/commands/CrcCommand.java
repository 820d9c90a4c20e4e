package com.quanenix.burn.commands;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Checksums of image files: the 32-bit sum of all bytes, and CRC-16/CCITT (XMODEM: polynomial
 * 0x1021, initial value 0), the CRC the frames to the board carry.
 */
public class CrcCommand {

    public static int calculateCheckSum(File file) throws IOException {
        int sum = 0;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            for (int b = in.read(); b != -1; b = in.read()) {
                sum += b;
            }
        }
        return sum;
    }

    public static int calculateCRC16(File file) throws IOException {
        int crc = 0;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            for (int b = in.read(); b != -1; b = in.read()) {
                crc = updateCRC16(crc, b);
            }
        }
        return crc;
    }

    public static int updateCRC16(int crc, int b) {
        crc ^= (b & 0xFF) << 8;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }
}
