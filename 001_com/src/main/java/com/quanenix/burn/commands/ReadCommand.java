/*
 * Builds device-shell read commands and wraps each one as a ReadCommand whose timeout comes from
 * calculateTimeOut on the length text. The public factories pick the command word and the device
 * prefix. Each address argument then gets a 0x prefix when it lacks one, so callers may pass hex
 * with or without it. The generic path names the flash by its enum name, and the MMC path chooses
 * between ufs, nvme and mmc.
 */
package com.quanenix.burn.commands;

import com.quanenix.loader.struct.FlashType;

public class ReadCommand extends SerialCommand {

    private static final String KEY_READ = "read";

    private static final String KEY_READ_YAFFS = "read.yaffs";

    private ReadCommand(String command, String length) {
        super(command);
        setTimeout(calculateTimeOut(length));
    }

    public static ReadCommand read(FlashType flashType, String destination, String original, String length) {
        return read(flashType, KEY_READ, destination, original, length);
    }

    public static ReadCommand readYaffs(FlashType flashType, String destination, String original, String length) {
        return read(flashType, KEY_READ_YAFFS, destination, original, length);
    }

    public static ReadCommand readMMC_0_Destination_(String destination, String original, String length,
            FlashType flashType) {
        StringBuilder sb = new StringBuilder();
        /*
         * UFS and eMMC reads always use device/LUN 0 (the default user storage area).
         * Reading from another LUN would need a different design.
         */
        if (FlashType.fuzzyCompareFlash(flashType, FlashType.ufs)) {
            // UFS variants are matched loosely through fuzzyCompareFlash, and the device index 0
            // is written bare, without a 0x prefix.
            sb.append(FlashType.ufs.name()).append(" ").append(KEY_READ).append(" ").append(0).append(" ");
            // Sectors of 512 bytes become UFS blocks of 4096, as in WriteCommand.
            original = Long.toHexString((getLength(original) * 512 + WriteCommand.UFS_ALIGN_LEN - 1) / WriteCommand.UFS_ALIGN_LEN);
            length = Long.toHexString((getLength(length) * 512 + WriteCommand.UFS_ALIGN_LEN - 1) / WriteCommand.UFS_ALIGN_LEN);
        } else if (flashType == FlashType.ssd) {
            // NVMe reads take no device index, unlike the mmc and ufs forms.
            sb.append("nvme").append(" ").append(KEY_READ).append(" ");
        } else {
            sb.append("mmc").append(" ").append(KEY_READ).append(" ").append(0).append(" ");
        }
        if (!destination.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(destination).append(" ");
        if (!original.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(original).append(" ");
        if (!length.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(length);
        // On the UFS path, the length passed here has already been rescaled, so the timeout is
        // computed from the block count.
        ReadCommand readCommand = new ReadCommand(sb.toString(),length);
        return readCommand;
    }

    /**
     * Produces "<flash> <KEY> 0xdest 0xorig 0xlen". The spi flash type becomes sf, and every other
     * type is written by its enum name.
     */
    private static ReadCommand read(FlashType flashType, String KEY, String destination, String original, String length) {
        StringBuilder sb = new StringBuilder();
        //flashType spi is should be 'sf'
        if (flashType ==FlashType.spi){
            sb.append("sf");
        }else {
            sb.append(flashType.name());
        }

        sb.append(" ").append(KEY).append(" ");
        if (!destination.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(destination).append(" ");
        if (!original.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(original).append(" ");
        if (!length.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(length);

        return new ReadCommand(sb.toString(),length);
    }

}
