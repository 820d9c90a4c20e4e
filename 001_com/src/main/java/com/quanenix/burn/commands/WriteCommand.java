/*
 * Builds device-shell write commands and wraps each one as a WriteCommand with a timeout. Plain,
 * yaffs and yaffsuc writes go through a generic builder that names the flash by its enum. eMMC,
 * SSD and boot writes use fixed command words, while UFS writes go through getUfsCmd, which
 * rescales 512-byte sectors to 4096-byte blocks. Those variants return anonymous subclasses that
 * replace calculateTimeOut with a speed-based estimate. Because the WriteCommand constructor calls
 * calculateTimeOut, the override runs during construction and may rely only on its argument and on
 * static configuration.
 */
package com.quanenix.burn.commands;

import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.loader.struct.FileSystem;
import com.quanenix.loader.struct.FlashType;

public class WriteCommand extends SerialCommand {
    public static final String KEY_SSD = "nvme write";
    private static final String KEY_WRITE = "write";

    private static final String KEY_WRITE_YAFFS = "write.yaffs";

    private static final String KEY_WRITE_YAFFSUC = "write.yaffsuc";

    private static final String KEY_MMC = "mmc write";

    private static final String KEY_MMC_BOOTWRITE = "mmc bootwrite";

    private static final String KEY_MMC_SP = "mmc write.ext4sp";

    private static final String KEY_SSD_SP = "nvme write.sparse";

    private static final String KEY_UFS = "ufs write";

    private static final String KEY_UFS_SP = "ufs write.ext4sp";

    private static final String KEY_UFS1 = "ufs bootwrite";

    /**
     * Radix used by getUfsCmd to parse the sector strings.
     */
    private static final int HEX = 16;

    /**
     * Bytes per eMMC sector, which is also the byte multiplier in the speed-based timeouts.
     */
    public static final int EMMC_ALIGN_LEN = 512;
    /**
     * Bytes per UFS block. ReadCommand rescales with it too, so changing it alters reads as well
     * as writes.
     */
    public static final int UFS_ALIGN_LEN = 4096;

    private WriteCommand(String command, String length) {
        super(command);
        setTimeout(calculateTimeOut(length));
    }

    /**
     * Shared by write, writeYaffs and writeYaffsuc. The spi flash type becomes sf, and every other
     * type is written by its enum name, followed by the key and three 0x-prefixed hex values.
     */
    private static WriteCommand write(FlashType flashType, String key, String destination, String orignal, String length) {
        StringBuilder sb = new StringBuilder();
        if (flashType ==  FlashType.spi){
            sb.append("sf");
        } else {
            sb.append(flashType.name());
        }
        sb.append(" ").append(key).append(" ");
        if (!destination.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(destination).append(" ");
        if (!orignal.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(orignal).append(" ");
        if (!length.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(length);
        return new WriteCommand(sb.toString(),length);
    }

    /**
     * $ fastboot -c "mmc write 0x0 0x100000 0x4000" -t 1200s
     */
    public static WriteCommand writeeMMC(FlashType flashType, String address, String startSector, String lengthSector) {
        // Checked first so that ufs1 always gets bootwrite, whatever fuzzyCompareFlash would say
        // about it.
        if (flashType == FlashType.ufs1) {
            return getUfsCmd(KEY_UFS1, address, startSector, lengthSector);
        } else if(FlashType.fuzzyCompareFlash(flashType, FlashType.ufs)){
            return getUfsCmd(KEY_UFS, address, startSector, lengthSector);
        } else {
            StringBuilder sb = new StringBuilder();
            // SSD writes take no device index, while mmc writes target device 0x0.
            if (flashType == FlashType.ssd) {
                sb.append(KEY_SSD).append(" ");
            } else {
                sb.append(KEY_MMC);
                sb.append(" ").append("0x").append(0).append(" ");
            }
            if (!address.startsWith("0x")) {
                sb.append("0x");
            }
            sb.append(address).append(" ");
            if (!startSector.startsWith("0x")) {
                sb.append("0x");
            }
            sb.append(startSector).append(" ");
            if (!lengthSector.startsWith("0x")) {
                sb.append("0x");
            }
            sb.append(lengthSector);
            return new WriteCommand(sb.toString(), lengthSector) {
                @Override
                public int calculateTimeOut(String length) {
                    // Speed comes from PreferenceConfig in command-line mode and from the
                    // FastbootPreferences key otherwise.
                    int cmdEmmcWriteSpeed = 0;
                    if (ToolUtils.isCmdLine()) {
                        cmdEmmcWriteSpeed = PreferenceConfig.getCmdEmmcWriteSpeed();
                    } else {
                        cmdEmmcWriteSpeed = FastbootPreferences.getInt("vendor.burn.commands.speed.emmc_write");
                    }
                    long to = 0;
                    // A zero speed skips the estimate, which also avoids dividing by zero, and the
                    // floor below then applies. For example, if getLength reads 16384 sectors at
                    // speed 1024, 16384*512*1000/1024 = 8192000, and 8192000/256 = 32000.
                    if (cmdEmmcWriteSpeed != 0) {
                        // 1 sector = 512 byte
                        // length * 512 / speed * 1000ms / 256
                        to = (getLength(length) * EMMC_ALIGN_LEN * 1000 / cmdEmmcWriteSpeed) / 256;
                    }

                    //填一个保底的时间
                    if (to < 100) {
                        to = 1000 / 10;
                    }
                    return (int) to;
                }
            };
        }
    }

    /**
     * For ufs1 both branches produce the same command, because writeeMMC also sends ufs1 to
     * getUfsCmd with bootwrite.
     */
    public static WriteCommand writeEmmcOrUfs(FlashType flashType, String address, String startSector, String lengthSector, IBurner burner) {
        if (flashType == FlashType.ufs1) {
            return getUfsCmd(KEY_UFS1, address, startSector, lengthSector);
        } else {
            return writeeMMC(flashType, address, startSector, lengthSector);
        }
    }
    /**
     * Builds a UFS write command. Start and length are given in 512-byte sectors
     * and are converted to 4096-byte UFS blocks, rounding up.
     */
    private static WriteCommand getUfsCmd(String firstKey, String address, String startSector, String lengthSector) {
        // The device index is fixed at 0x0, and the address is passed through without rescaling.
        StringBuilder sb = new StringBuilder(firstKey);
        sb.append(" ").append("0x").append(0).append(" ");
        if (!address.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(address).append(" ");
        try {
            // The 0x prefix is stripped because Long.parseLong with radix 16 rejects it.
            if (startSector.startsWith("0x")) {
                startSector = startSector.substring("0x".length());
            }
            if (lengthSector.startsWith("0x")) {
                lengthSector = lengthSector.substring("0x".length());
            }

            // For example, 0x100000 sectors give 1048576*512 = 536870912, which divided by 4096 is
            // 131072 = 0x20000. Likewise, 0x4000 sectors give 2048 = 0x800, and 9 sectors round up
            // to 2 blocks.
            long realStart = (Long.parseLong(startSector, HEX) * 512 +
                    UFS_ALIGN_LEN - 1) / UFS_ALIGN_LEN;
            long realLength = (Long.parseLong(lengthSector, HEX) * 512 +
                    UFS_ALIGN_LEN - 1) / UFS_ALIGN_LEN;
            String newStartSector = Long.toHexString(realStart);
            String newLengthSector = Long.toHexString(realLength);

            // Long.toHexString never produces a 0x prefix, so both checks always add one.
            if (!newStartSector.startsWith("0x")) {
                sb.append("0x");
            }
            sb.append(newStartSector).append(" ");
            if (!newLengthSector.startsWith("0x")) {
                sb.append("0x");
            }
            sb.append(newLengthSector);

            // The timeout receives the block count, so its estimate multiplies blocks by 512.
            return new WriteCommand(sb.toString(), newLengthSector) {
                @Override
                public int calculateTimeOut(String length) {
                    int cmdEmmcWriteSpeed = 0;
                    if (ToolUtils.isCmdLine()) {
                        cmdEmmcWriteSpeed = PreferenceConfig.getCmdEmmcWriteSpeed();
                    } else {
                        cmdEmmcWriteSpeed = FastbootPreferences.getInt("vendor.burn.commands.speed.emmc_write");
                    }
                    long to = 0;
                    if (cmdEmmcWriteSpeed != 0) {
                        // 1 sector = 512 byte
                        // length * 512 / speed * 1000ms / 256
                        to = (getLength(length) * EMMC_ALIGN_LEN * 1000 / cmdEmmcWriteSpeed) / 256;
                    }

                    //填一个保底的时间
                    if (to < 100) {
                        to = 1000 / 10;
                    }
                    return (int) to;
                }
            };
        } catch (NumberFormatException e) {
            // Unparsable hex, including an empty string, yields null rather than a command.
            // Callers of writeeMMC, writeEmmcOrUfs and writeeMMCSP can therefore get null on the
            // UFS paths.
            return null;
        }
    }

    /**
     * Builds sparse writes. UFS matches go to getUfsCmd with write.ext4sp, SSD uses nvme
     * write.sparse, and anything else uses mmc write.ext4sp on device 0x0.
     */
    public static WriteCommand writeeMMCSP(FileSystem fileSystem, FlashType flashType, String address, String startSector, String lengthSector) {
        if(FlashType.fuzzyCompareFlash(flashType, FlashType.ufs)) {
            return getUfsCmd(KEY_UFS_SP, address, startSector, lengthSector);
        } else {
            StringBuilder sb = new StringBuilder();
            if (flashType == FlashType.ssd) {
                sb.append(KEY_SSD_SP);
                sb.append(" ");
            } else {
                sb.append(KEY_MMC_SP);
                sb.append(" ").append("0x").append(0).append(" ");
            }
            if (!address.startsWith("0x")) {
                sb.append("0x");
            }
            sb.append(address).append(" ");
            if (!startSector.startsWith("0x")) {
                sb.append("0x");
            }
            sb.append(startSector).append(" ");
            if (!lengthSector.startsWith("0x")) {
                sb.append("0x");
            }
            sb.append(lengthSector);
            return new WriteCommand(sb.toString(), lengthSector) {
                @Override
                public int calculateTimeOut(String length) {
                    int cmdEmmcWriteSpeed = 0;
                    if (ToolUtils.isCmdLine()) {
                        cmdEmmcWriteSpeed = PreferenceConfig.getCmdEmmcWriteSpeed();
                    } else {
                        cmdEmmcWriteSpeed = FastbootPreferences.getInt("vendor.burn.commands.speed.emmc_write");
                    }
                    long to = 0;
                    // Dividing by 128 instead of 256 doubles the timeout of a plain write. For
                    // example, 16384 sectors at speed 1024 give 64000.
                    if (cmdEmmcWriteSpeed != 0) {
                        // 1 sector = 512 byte
                        // length * 512 / speed * 1000ms / 128
                        to = (getLength(length) * EMMC_ALIGN_LEN * 1000 / cmdEmmcWriteSpeed) / 128;
                    }

                    //填一个保底的时间
                    if (to < 100) {
                        to = 1000 / 10;
                    }
                    return (int) to;
                }
            };
        }
    }

    /**
     * @param address offset
     * @param sector  addresses
     * @param length  length
     */
    public static WriteCommand bootWriteeMMC(String address, String sector, String length) {
        // Always targets mmc device 0x0 regardless of flash type, and uses the same speed-based
        // timeout and 100 floor as writeeMMC.
        StringBuilder sb = new StringBuilder(KEY_MMC_BOOTWRITE);
        sb.append(" ").append("0x").append(0).append(" ");
        if (!address.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(address).append(" ");
        if (!sector.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(sector).append(" ");
        if (!length.startsWith("0x")) {
            sb.append("0x");
        }
        sb.append(length);
        return new WriteCommand(sb.toString(), length) {
            @Override
            public int calculateTimeOut(String length) {
                int cmdEmmcWriteSpeed = 0;
                if (ToolUtils.isCmdLine()) {
                    cmdEmmcWriteSpeed = PreferenceConfig.getCmdEmmcWriteSpeed();
                } else {
                    cmdEmmcWriteSpeed = FastbootPreferences.getInt("vendor.burn.commands.speed.emmc_write");
                }

                long to = 0;
                if (cmdEmmcWriteSpeed != 0) {
                    // 1 sector = 512 byte
                    // length * 512 / speed * 1000ms / 256
                    to = (getLength(length) * EMMC_ALIGN_LEN * 1000 / cmdEmmcWriteSpeed) / 256;
                }

                //填一个保底的时间
                if (to < 100) {
                    to = 1000 / 10;
                }
                return (int) to;
            }
        };
    }

    /**
     * Here, writeYaffsuc and write differ only in the key handed to the generic builder. Their
     * timeout is the inherited calculateTimeOut rather than the speed-based one.
     */
    public static WriteCommand writeYaffs(FlashType flashType, String destination, String original, String length) {
        return write(flashType, KEY_WRITE_YAFFS, destination, original, length);
    }

    public static WriteCommand writeYaffsuc(FlashType flashType, String destination, String original, String length) {
        return write(flashType, KEY_WRITE_YAFFSUC, destination, original, length);
    }

    public static WriteCommand write(FlashType flashType, String destination, String original, String length) {
        return write(flashType, KEY_WRITE, destination, original, length);
    }


}
