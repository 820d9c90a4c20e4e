package com.quanenix.burn.commands;

import com.quanenix.burn.jna.I2cDllByJNA;
import com.quanenix.burn.serial.workers.AbstractBurnerWorker;

/**
 * Talks to the board's bootrom over the USB-to-I2C adapter (libice): channel 0 at 100 kHz, device
 * address 0x50. The library returns 0 for success. The channel opens on first use.
 */
public class I2cCommand {

    private static final int CHANNEL = 0;
    private static final int FREQUENCY = 100000;
    private static final int DEVICE_ID = 0x50;
    private static boolean opened = false;

    /**
     * Writes txLen bytes of tx, then reads rxLen bytes into rx, then waits delay ms.
     */
    public static boolean sendI2cCmdForBootrom(int txLen, byte[] tx, int rxLen, byte[] rx, int delay,
            AbstractBurnerWorker worker) {
        if (!opened) {
            opened = I2cDllByJNA.instance.I2C_OpenChannel(CHANNEL, FREQUENCY, 0) == 0;
            if (!opened) {
                worker.println("Failed to open the I2C channel.");
                return false;
            }
        }
        boolean result = I2cDllByJNA.instance.I2C_DeviceStream(CHANNEL, DEVICE_ID, txLen, tx, rxLen, rx) == 0;
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        }
        return result;
    }

    public static void I2cCloseChannel() {
        if (opened) {
            I2cDllByJNA.instance.I2C_CloseChannel(CHANNEL);
            opened = false;
        }
    }
}
