package com.quanenix.burn.commands;

import com.quanenix.loader.struct.FlashType;

/**
 * "nand erase 0xstart 0xlen", "sf erase 0xstart 0xlen" (bytes) and "mmc erase 0xstart 0xcount"
 * (512-byte sectors).
 */
public class EraseCommand extends SerialCommand {

    private EraseCommand(String command, String length) {
        super(command);
        setTimeout(calculateTimeOut(length));
    }

    public static EraseCommand erase(FlashType flashType, String start, String length) {
        String key = flashType == FlashType.spi ? "sf" : flashType.name();
        return new EraseCommand(key + " erase " + hex(start) + " " + hex(length), length);
    }

    /**
     * Erases sectorCount sectors from start; the timeout follows the device capacity in bytes.
     */
    public static EraseCommand eraseEmmc(String start, String sectorCount, String capacity) {
        return new EraseCommand("mmc erase " + hex(start) + " " + hex(sectorCount), capacity);
    }
}
