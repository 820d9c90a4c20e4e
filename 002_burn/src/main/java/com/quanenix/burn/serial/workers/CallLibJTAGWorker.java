/*
 * Wraps a native JTAG library, reached through a JNA binding, as static calls that boot a board
 * over JTAG, send commands, load and dump files at addresses, and run signal tests.
 * bootDownloadByLib picks the FT2232 chip index and clock level before it starts the download. A
 * static sub-monitor set by the constructor backs the cancel callback, and a print callback routes
 * library text to the shared monitor and to received.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.jna.LibJTAGByJNA;
import com.quanenix.burn.model.ProductLine;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.preferences.JTAGPreferencePage;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import org.eclipse.core.runtime.SubMonitor;

public class CallLibJTAGWorker extends FastbootBurnerWorker {
    private static SubMonitor subMonitor;
    private static final String PURE_JTAG = "jtag";

    /**
     * Same setup as the bootrom worker: stores the static sub-monitor and sets jna.encoding to GBK
     * on Windows and UTF-8 elsewhere.
     */
    public CallLibJTAGWorker(IFrameSetting frameSetting, IBurner burner,
            SubMonitor subProgressMonitor) {
        super(frameSetting, burner);
        setSubMonitor(subProgressMonitor);
        String osName = System.getProperties().getProperty("os.name");
        if (osName.toLowerCase().startsWith("windows")) {
            System.setProperty("jna.encoding", "GBK");
        } else {
            System.setProperty("jna.encoding", "UTF-8");
        }
    }
    /**
     * JTAG刷机
     */
    public static boolean bootDownloadByLib(int ndeviceType, String deviceIndex, int nFlashMode,
            long[] nRamAddr, String imgFilePath, String iniFileName, int[] nEndAddr, int level) {
        int burnResult = 0;
        int deviceIndexSmall = 0;
        // Chip index choice: the TV line uses 2, except the Branch14_C chip, which keeps 0. Other
        // lines take the board config value in command-line mode; in the GUI they use 0 when the
        // preference equals the first entry of the small-model type list and 1 otherwise.
        ProductLine.PRODUCTLINE productLine = ToolUtils.getProductLine();

        if (productLine == ProductLine.PRODUCTLINE.TV) {
            if (!FastbootView.getCurrentChip().equalsIgnoreCase("Branch14_C")) {
                deviceIndexSmall = 2;
            }
        } else {
            if (ToolUtils.isCmdLine()) {
                deviceIndexSmall = BurnConfig.getBoardConfig().getSmallboradmodel();
            } else {
                String webPortSmallModel = FastbootPreferences.getJtagSmallBoradModel();
                deviceIndexSmall = 0;
                if (webPortSmallModel.equals(JTAGPreferencePage.getJTAGSMALLMODELTYPELIST()[0][0])) {
                    deviceIndexSmall = 0;
                } else {
                    deviceIndexSmall = 1;
                }
            }
        }
        // The chip index and frequency level are set before jtag_BootDownload so the download runs
        // with them.
        LibJTAGByJNA.instance.jtag_SetFT2232Chip(deviceIndexSmall);
        // 串口固定为jtag
        if (ndeviceType == LibJTAGByJNA.EJtagChipType.BRANCH1_A.ordinal()
                || ndeviceType == LibJTAGByJNA.EJtagChipType.Branch3.ordinal()
                || ndeviceType == LibJTAGByJNA.EJtagChipType.BRANCH1.ordinal()
                || ndeviceType == LibJTAGByJNA.EJtagChipType.Branch14_B.ordinal()
                || ndeviceType == LibJTAGByJNA.EJtagChipType.Branch3SPEAR.ordinal()
                || ndeviceType == LibJTAGByJNA.EJtagChipType.Branch14_C.ordinal()) {
            deviceIndex = PURE_JTAG;
        }
        LibJTAGByJNA.instance.jtag_SetFrequency(level);
        burnResult = LibJTAGByJNA.instance.jtag_BootDownload(ndeviceType, deviceIndex, nFlashMode, nRamAddr, imgFilePath, iniFileName, nEndAddr);
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    public static String sendCmdByJtag(byte[] byteData, int len, long timeout) {
        // Branch14_B and Branch14_C chips go through the semihosting variant and all other chips
        // use the plain command call; both return the reply as a string.
        if (FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.Branch14_B 
                || FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.Branch14_C) {
            return LibJTAGByJNA.instance.jtag_SendCmd_Semihosting(byteData, len, timeout);
        } else {
            return LibJTAGByJNA.instance.jtag_SendCmd(byteData, len, timeout);
        }
    }

    public static boolean sendFileByJtag(String ImageFile, long dwImageAddress) {
        return LibJTAGByJNA.instance.jtag_LoadFile(ImageFile, dwImageAddress);
    }

    public static boolean dumpFileByJtag(String ImageFile, long dwImageAddress, long bImageLength) {
        return LibJTAGByJNA.instance.jtag_DumpFile(ImageFile, dwImageAddress, bImageLength);
    }

    public static void releaseJtag() {
        LibJTAGByJNA.instance.jtag_Release();
    }

    public static boolean jtag_StartSignalTest() {
        return LibJTAGByJNA.instance.jtag_StartSignalTest();
    }

    public static boolean jtag_StopSignalTest() {
        return LibJTAGByJNA.instance.jtag_StopSignalTest();
    }

    public static void jtag_SetFT2232Chip(int deviceIndex) {
        LibJTAGByJNA.instance.jtag_SetFT2232Chip(deviceIndex);
    }

    /**
     * 刷机取消接口回调。
     */
    public static final   LibJTAGByJNA.JavaCallbackCancel CANCELCALLBACK
        = new LibJTAGByJNA.JavaCallbackCancel() {

        @Override
        public boolean isCancel() {
            // Without a sub-monitor the burn is reported as not cancelled.
            if (null == subMonitor) {
                return false;
            }
            return subMonitor.isCanceled();
        }
    };

    /**
     * JTAG 刷机数据接口回调。
     */
    public static final LibJTAGByJNA.JavaCallbackAdd JTAGPRINTINFOCALLBACK = new LibJTAGByJNA.JavaCallbackAdd() {
        @Override
        public void printInfo(String data, String debug) {
            // Monitor choice and debug echo match the bootrom print callback; data reaches
            // received whether or not debug is on.
            if (null == monitor) {
                if (ToolUtils.isCmdLine()) {
                    monitor = IFastbootProgressMonitor.PROGRESSMONITORCMDLINE;
                } else {
                    monitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
                }
            }
            if (ToolUtils.isDebugOn()) {
                if (null != debug) {
                    monitor.print(debug);
                }
                if (null != data) {
                    monitor.print(data);
                }
            }

            if (data != null) {
                received(data);
            }
        }
    };
    /**
     * Prints only in debug mode, falling back to standard output without a newline when no monitor
     * has been chosen yet.
     */
    public static void printDebugInfo(String data) {
        if (ToolUtils.isDebugOn()) {
            if (monitor != null) {
                monitor.print(data);
            } else {
                System.out.print(data);
            }
        }
    }

    public static SubMonitor getSubMonitor() {
        return subMonitor;
    }

    /**
     * Shared by every instance; the cancel callback reads whichever monitor was set last.
     */
    public static void setSubMonitor(SubMonitor subMonitor) {
        CallLibJTAGWorker.subMonitor = subMonitor;
    }
}
