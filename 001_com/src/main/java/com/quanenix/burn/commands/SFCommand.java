package com.quanenix.burn.commands;

import com.quanenix.burn.model.ChipID;

/**
 * "sf probe N": selects SPI flash chip N for the following sf commands.
 */
public class SFCommand extends SerialCommand {

    private SFCommand(String command) {
        super(command);
    }

    public static SerialCommand getInstance(ChipID chipID) {
        return new SFCommand("sf probe " + chipID.ordinal());
    }
}
