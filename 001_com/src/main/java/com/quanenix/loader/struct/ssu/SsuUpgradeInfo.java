/*
 * Extends the base upgrade info with a download group id and replaces several of the inherited
 * defaults.
 */
package com.quanenix.loader.struct.ssu;

import com.quanenix.loader.struct.UpgradeInfo;

public class SsuUpgradeInfo extends UpgradeInfo {
    private int downloadGroupId;

    @Override
    public void loadDefault() {
        // Runs first so that the assignments below overwrite the base defaults rather than being
        // overwritten by them.
        super.loadDefault();
        downloadGroupId = 0x02;
        // 0x1B58 is 7000.
        downloadPid = 0x1B58;

        manufacturerId = 0x03;

        hardwareVersion = 0x01;
        softwareVersion = 0x01010101;
        startSn = 0x00;
        // All 32 bits set.
        endSn = 0xFFFFFFFF;
    }


    public int getDownloadGroupId() {
        return downloadGroupId;
    }


    public void setDownloadGroupId(int downloadGroupId) {
        this.downloadGroupId = downloadGroupId;
    }

}
