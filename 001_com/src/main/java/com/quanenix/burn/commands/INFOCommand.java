package com.quanenix.burn.commands;

import com.quanenix.loader.struct.FlashType;

/**
 * "getinfo ITEM": the board answers "key:value" pairs separated by spaces, such as
 * "size:0x8000000 baseaddr:0x81000000" for ddrfree.
 */
public class INFOCommand extends SerialCommand {

    private static final String KEY_INFO = "getinfo";

    private INFOCommand(String item) {
        super(KEY_INFO + " " + item);
    }

    /** Free DDR: "size:" and "baseaddr:". */
    public static INFOCommand getDDRFree() {
        return new INFOCommand("ddrfree");
    }

    /** The GPT partition names, read back by USB as "info" followed by "name/name/...". */
    public static INFOCommand getInfoGpt() {
        return new INFOCommand("gpt");
    }

    public static INFOCommand getVersion() {
        return new INFOCommand("version");
    }

    /** A flash device: "size:" in bytes, and "blocksize:", "pagesize:" for nand and spi. */
    public static INFOCommand getFlashInfo(FlashType flashType) {
        String item = flashType.name();
        if (FlashType.fuzzyCompareFlash(flashType, FlashType.emmc)) {
            item = FlashType.emmc.name();
        } else if (FlashType.fuzzyCompareFlash(flashType, FlashType.ufs)) {
            item = FlashType.ufs.name();
        }
        return new INFOCommand(item);
    }
}
