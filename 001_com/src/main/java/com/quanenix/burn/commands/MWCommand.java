package com.quanenix.burn.commands;

import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.ToolUtils;

/**
 * "mw.b 0xaddress 0xfill 0xcount": fills count bytes of the board's memory with the image fill
 * byte, so that writing that memory to flash erases it.
 */
public class MWCommand extends SerialCommand {

    private MWCommand(String command, String length) {
        super(command);
        setTimeout(calculateTimeOut(length));
    }

    public static MWCommand mwAddress(String address, String length) {
        return new MWCommand("mw.b " + hex(address) + " 0x" + Integer.toHexString(getFillValue()) + " " + hex(length),
                length);
    }

    /**
     * The fill byte: the preference "vendor.burn.config.imageFill" ("0xFF", "0", ...), or the
     * command-line config; 0 when it is not a number.
     */
    public static int getFillValue() {
        String fill = ToolUtils.isCmdLine() ? String.valueOf(PreferenceConfig.getImgFillData())
                : FastbootPreferences.getPreferenceStore().getString("vendor.burn.config.imageFill");
        return toFillValue(fill);
    }

    public static int toFillValue(String fill) {
        try {
            return Integer.decode(fill.trim()) & 0xFF;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
