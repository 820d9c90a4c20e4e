package com.quanenix.burn.commands;

import com.quanenix.loader.struct.FlashType;

/**
 * Selects the eMMC hardware area around reads and writes: before ("writeBefore") "mmc dev 0 N"
 * with N = 1, 2, 3 for emmc0, emmc1, emmc2, after ("writeAfter") "mmc dev 0 0" for the user area.
 * Other flash types need no command: getCommand() is null.
 */
public class MmcPartCommand extends SerialCommand {

    public static SerialCommand getMmcPartConfCommand(String action, FlashType flashType) {
        MmcPartCommand command = new MmcPartCommand();
        int part = flashType == FlashType.emmc0 ? 1 : flashType == FlashType.emmc1 ? 2 : flashType == FlashType.emmc2 ? 3 : 0;
        if (part != 0) {
            command.setCommand("mmc dev 0 " + ("writeBefore".equals(action) ? part : 0));
        }
        return command;
    }
}
