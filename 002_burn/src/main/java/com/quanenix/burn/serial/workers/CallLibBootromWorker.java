package com.quanenix.burn.serial.workers;

import com.quanenix.burn.jna.LibBootromByJNA;
import com.quanenix.burn.model.ProductLine;
import com.quanenix.burn.model.burnBootByLib.BootromStep;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.ToolUtils;

import org.eclipse.core.runtime.SubMonitor;

/**
 * Static wrappers over the LibBootromByJNA native calls. Handles and the progress monitor are
 * static, so every worker instance shares them. Most native calls return 0 for failure and
 * anything else for success.
 */
public class CallLibBootromWorker extends FastbootBurnerWorker {

    private static final int NO_CARE_CHAR = -1;
    private static SubMonitor subMonitor;
    /**
     * A value of -1 means no handle. A failed open can also leave 0 here (see CreateSerialComm).
     */
    private static long comFd = -1;
    private static long udpFd = -1;

    public static void setComFd(long comFd) {
        CallLibBootromWorker.comFd = comFd;
    }

    public static long getComFd() {
        return comFd;
    }

    private static long socketFd = -1;

    public static long getSocketFd() {
        return socketFd;
    }

    public static void setSocketFd(long socketFd) {
        CallLibBootromWorker.socketFd = socketFd;
    }


    public static long getUdpFd() {
        return udpFd;
    }

    public static void setUdpFd(long udpFd) {
        CallLibBootromWorker.udpFd = udpFd;
    }

    public CallLibBootromWorker(IFrameSetting frameSetting, IBurner burner,
            SubMonitor subProgressMonitor) {
        super(frameSetting, burner);
        // This overwrites the shared static monitor, so the cancel and progress callbacks follow
        // whichever worker was constructed last.
        setSubMonitor(subProgressMonitor);
        String osName = System.getProperties().getProperty("os.name");
        // Picks the charset JNA uses for String arguments: GBK on Windows, UTF-8 elsewhere. It is
        // set only here, so static calls made before any worker exists run under the previous
        // setting.
        if (osName.toLowerCase().startsWith("windows")) {
            System.setProperty("jna.encoding", "GBK");
        } else {
            System.setProperty("jna.encoding", "UTF-8");
        }
    }

    /**
     * 刷机。
     * @return 刷机结果
     */
    public static boolean bootDownloadByLib(String commName, int baud,
            int emmc, String bootImagePath, int[] errorCode, long[] ddrAddr, int[] bootRetrun) {
        int burnResult = 0;
        // 界面方式、TV产品线且设置了烧录前复位时，调用带复位的接口
        if (!ToolUtils.isCmdLine()
                && FastbootPreferences.isResetBeforeBurn()
                && ProductLine.PRODUCTLINE.TV == ToolUtils.getProductLine()) {
            burnResult = LibBootromByJNA.instance
                    .Bootrom_BootDownloadReboot(commName, baud, emmc,
                            bootImagePath, errorCode, ddrAddr, bootRetrun);
        } else {
            burnResult = LibBootromByJNA.instance
                    .bootrom_BootDownload(commName, baud, emmc, bootImagePath,
                            errorCode, ddrAddr, bootRetrun);
        }
        // Native status 0 means failure; any other value, including negatives, counts as success.
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 发送刷写命令
     * @return 是否成功
     */
    public static boolean bootrom_BootDownloadEx(String smallBrdModel, int commNo,
            int emmc, int baud, int uartBurnType, String bootImagePath, long[] ddrAddr, int[] errorCode) {
        int burnResult = 0;
        burnResult = LibBootromByJNA.instance.bootrom_BootDownloadEx(smallBrdModel, commNo, emmc,
                baud, uartBurnType, bootImagePath, ddrAddr, errorCode);
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 通过网络发送刷写命令
     * @return 是否成功
     */
    public static boolean bootromBootDownloadByNetworkEx(String serialServerIp, int serialServerPort,
            int emmc, int baud, int uartburntype, String bootImagePath, long[] ddrAddr, int[] bootRetrun) {
        int burnResult = 0;
        burnResult = LibBootromByJNA.instance.bootromBootDownloadByNetworkEx(serialServerIp, serialServerPort,
                emmc, baud, uartburntype, bootImagePath, ddrAddr, bootRetrun);
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean Ymodem_load(long comFd, int baud, String filePath) {
        int burnResult = 0;
        burnResult = LibBootromByJNA.instance.Ymodem_load(comFd, baud, filePath);
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean Xmodem_upload(long comFd, int baudrate, int flashAddr, int len,
                                        String uploadFilePath) {
        int burnResult = 0;
        burnResult = LibBootromByJNA.instance.Xmodem_upload(comFd, baudrate, flashAddr, len, uploadFilePath);
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 创建udp socket
     */
    public static boolean createUdpSocket(String networkPort, int port) {
        long burnResult = 0;
        // The handle is stored only on success, so a failed create leaves any earlier udpFd in
        // place.
        burnResult = LibBootromByJNA.instance.CreateUdpSocket(networkPort, port);
        if (burnResult == 0) {
            return false;
        } else {
            setUdpFd(burnResult);
            return true;
        }
    }

    public static boolean createSerialPortServer(String ip, int port) {
        long burnResult = 0;
        burnResult = LibBootromByJNA.instance.CreateSerialPortServer(ip, port);
        // The handle is stored before the check, so a failed connect leaves socketFd at 0 rather
        // than -1.
        setSocketFd(burnResult);
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    public static void closeSocket() {
        // Only the UDP handle is closed and reset; socketFd and comFd are left untouched.
        LibBootromByJNA.instance.CloseSocket(udpFd);
        setUdpFd(-1);
    }

    public static boolean UdpSendData(String data, int len) {
        int burnResult = 0;
        // This uses the static udpFd, so createUdpSocket must have succeeded first.
        burnResult = LibBootromByJNA.instance.UdpSendData(udpFd, data, len);
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    public static int UdpRecevieData(byte[] data, int len) {
        // Returns the native result unchanged, with no mapping to a boolean.
        return LibBootromByJNA.instance.UdpRecevieData(udpFd, data, len);
    }

    public static boolean UdpDownloadFile(String filePath, int ddrAddress) {
        int burnResult = 0;
        burnResult = LibBootromByJNA.instance.UdpDownloadFile(udpFd, filePath, ddrAddress);
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 发送数据到芯片并等待返回数据。<br>
     * in comFd:需要首先创建串口，才能有句柄传进来
     * in data:字符串格式
     * @return 是否成功
     */
    public static boolean SendData(long comFd, String data, int len, int timeout) {
        int burnResult = 0;
        burnResult = LibBootromByJNA.instance.SendData(comFd, data, len, timeout);
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 发送字节数组数据到芯片并等待返回数据。<br>
     * in comFd:需要首先创建串口，才能有句柄传进来
     * in data:字节数组格式
     * @return 是否成功
     */
    public static boolean SendBytes(long comFd, byte[] data, int len) {
        int burnResult = 0;
        burnResult = LibBootromByJNA.instance.SendBytes(comFd, data, len);
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 发送数据到芯片。<br>
     * in comFd:需要首先创建串口，才能有句柄传进来
     * in buff:字符串格式
     */
    public static boolean SendDataNoReply(long comFd, String buff, int len) {
        int burnResult = 0;
        burnResult = LibBootromByJNA.instance.SendDataNoReply(comFd, buff, len);
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 创建串口。
     * in comName：串口名称
     */
    public static boolean CreateSerialComm(String comName) {
        long burnResult = 0;
        burnResult = LibBootromByJNA.instance.CreateSerialComm(comName);
        // Stored before the check, so a failed open leaves comFd at 0 rather than -1.
        setComFd(burnResult);
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean DestroySerialComm(long comFd) {
        int burnResult = 0;
        burnResult = LibBootromByJNA.instance.DestroySerialComm(comFd);
        // This call reports failure as -1, unlike the other calls, which use 0. The static comFd
        // is not cleared here.
        if (burnResult == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 扫描有效串口，包含串口连接状态和串口名称。<br>
     * in Buffer： 存储串口相关信息，字节数组格式<br>
     * $return:已连接串口个数
     */
    public static int ScanSerialPort(byte[] Buffer, int len) {
        return LibBootromByJNA.instance.ScanSerialPort(Buffer, len);
    }

    /**
     * 接收串口返回数据。<br>
     * in comFd：串口句柄<br>
     * in buff：数据字节数组<br>
     * in len：整数
     */
    public static boolean RecevieData(long comFd, byte[] buff, int len) {
        int burnResult = 0;
        burnResult = LibBootromByJNA.instance.RecevieData(comFd, buff, len);
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 接收串口返回数据。<br>
     * in comFd：串口句柄<br>
     * in buff：数据字节数组<br>
     * in len：整数
     */
    public static boolean RecevieBytes(long comFd, byte[] buff, int len) {
        int burnResult = 0;
        burnResult = LibBootromByJNA.instance.RecevieBytes(comFd, buff, len);
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 设置发送typeFrame频率
     * @param dw_timeout
     */
    public static void setTypeFrameFrequency(int dw_timeout) {
        LibBootromByJNA.instance.SetTypeFrameFrequency(dw_timeout);
    }
    /**
     * 刷机。
     * @return 刷机结果
     */
    public static boolean bootDownloadByLibSocket(String serialServerIp,
            short serialServerPort, int baud, int emmc, String bootImagePath,
            int[] errorCode, long[] ddrAddr, int[] bootRetrun) {
        int burnResult = LibBootromByJNA.instance.Bootrom_BootDownloadByNetwork(
                serialServerIp, serialServerPort, baud, emmc, bootImagePath,
                errorCode, ddrAddr, bootRetrun);
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 刷机。
     * @return 刷机结果
     */
    public static boolean bootDownloadByLib(String burnBoardType, int baudRate, int runMemory, String burnImagePath,
            String flashType, int[] errorCode, long[] ramAddr, int[] flashAddr) {
        String dllPath = ToolUtils.getInstallPath();
        // The install directory is passed to the native call along with the image path.
        int burnResult = LibBootromByJNA.instance.bootrom_BootDownloadByName(burnBoardType, baudRate, runMemory,
                burnImagePath, flashType, dllPath, errorCode, ramAddr, flashAddr);
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 刷机。
     * @return 刷机结果
     */
    public static boolean bootDownloadByLibSocket(String serialServerIp,
            short serialServerPort, int baud, int emmc, String bootImagePath,
            String flashtype, int[] errorCode, long[] ddrAddr, int[] bootRetrun) {
        String dllPath = ToolUtils.getInstallPath();
        int burnResult = LibBootromByJNA.instance.Bootrom_BootDownloadByNetworkAndName(
                serialServerIp, serialServerPort, baud, emmc, bootImagePath, flashtype,
                dllPath, errorCode, ddrAddr, bootRetrun);
        if (burnResult == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 刷机取消接口回调。
     */
    public static final   LibBootromByJNA.JavaCallbackCancel callbackCancel
        = new LibBootromByJNA.JavaCallbackCancel() {

        @Override
        public boolean isCancel() {
            // Before any worker sets a monitor, the native side is never told to cancel.
            if (null == subMonitor) {
                return false;
            }
            return subMonitor.isCanceled();
        }
    };

    /**
     * 刷机数据接口回调。
     */
    public static final LibBootromByJNA.JavaCallbackAdd callback = new LibBootromByJNA.JavaCallbackAdd() {
        @Override
        public void printInfo(int nStep, String comName, String data, String debug, int back) {
            // The output target is chosen lazily on the first callback: console output in
            // command-line mode, the GUI composite otherwise.
            if (null == monitor) {
                if (ToolUtils.isCmdLine()) {
                    monitor = IFastbootProgressMonitor.PROGRESSMONITORCMDLINE;
                } else {
                    monitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
                }
            }
            // Raw native text is echoed only in debug mode, but data is always forwarded to
            // received below.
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
            if (debug != null && subMonitor != null) {
                // Progress is the number in front of the first '%'. For example, "45%" leads to
                // worked(45). SubMonitor.worked adds to the running total, so each parsed value
                // counts as an increment.
                if (debug.indexOf("%") != -1) {
                    int progress = 0;
                    try {
                        progress = Integer.parseInt(debug.substring(0, debug.indexOf("%")));
                        subMonitor.worked(progress);
                        // notify must be called while holding the monitor's lock, otherwise it
                        // throws IllegalMonitorStateException. This wakes a thread waiting on
                        // subMonitor for progress.
                        synchronized (subMonitor) {
                            subMonitor.notify();
                        }
                    } catch (NumberFormatException e) {
                    }

                }
            }

            // light debug
            if (data != null && data.length() > 0 && UnknownDevice.isOpenLightDebug()) {
                // A back value of 0 marks the step as failed; any other value marks it as passed.
                if (back == 0) {
                    setLightDebug(nStep, data, false);
                } else {
                    setLightDebug(nStep, data, true);
                }
            }
        }

        /**
         * @param nStep 刷写阶段
         * @param data 输出数据
         * @param isSuccess 该阶段是否成功
         */
        private void setLightDebug(int nStep, String data, boolean isSuccess) {
            // Step -1 is used for messages that belong to no stage.
            if (nStep == NO_CARE_CHAR) {
                return;
            }
            // Native step numbers are matched against BootromStep ordinals, so reordering that
            // enum changes which light each step drives. Opening the port intentionally changes no
            // light.
            if (nStep == BootromStep.OPEN_SERIAL_COM.ordinal()) {

            } else if (nStep == BootromStep.SEND_TYPE_FRAME.ordinal()) {
                if (isSuccess) {
                    updateSerialLightToRight();
                } else {
                    updateSerialLightToError();
                }
            } else if (nStep == BootromStep.SEND_HEAD_DATA.ordinal()
                    || nStep == BootromStep.SEND_AUX_CODE.ordinal()
                    || nStep == BootromStep.SEND_PARAM_AREA.ordinal()
                    || nStep == BootromStep.SEND_BOARD_FRAME.ordinal()) {
                if (isSuccess) {
                    // The null check is needed because comparing the Integer to an int unboxes it.
                    // The serial light is set back to normal only when it is currently marked
                    // abnormal.
                    if (lightCurrentStateMap.get(Light_E.SERIAL.name()) != null
                            && lightCurrentStateMap.get(Light_E.SERIAL.name()) == Light_State_E.abnormal
                                    .ordinal()) {
                        updateSerialLightToRight();
                    }
                }
            } else if (nStep == BootromStep.SEND_BOOT_IMAGE.ordinal()) {
                // The message must match the native output text exactly, character for character.
                if (data.contains("*** Not upport current start mode")) {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                            Light_State_E.abnormal.ordinal());
                    // The state map is updated even when no light view exists, as in command-line
                    // mode, so the state is still recorded.
                    if (getLightView() != null) {
                        updateLightColor(getLightView().getFlashTypeMatchLbl(),
                                lightCurrentStateMap.get(Light_E.FLASH_AND_IMAGE_MATCH.name()));
                    }
                }
            } else if (nStep == BootromStep.WAIT_BOOT_RUN.ordinal()) {
                if (isSuccess) {
                    readBootInfo(data);
                } else {
                    lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(),
                            Light_State_E.abnormal.ordinal());
                }
                // This check runs whether the step passed or failed.
                if (data.contains("*** Not upport current start mode")) {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
                            Light_State_E.abnormal.ordinal());
                    if (getLightView() != null) {
                        updateLightColor(getLightView().getFlashTypeMatchLbl(),
                                lightCurrentStateMap.get(Light_E.FLASH_AND_IMAGE_MATCH.name()));
                    }
                }
            }
        }
    };

    public static SubMonitor getSubMonitor() {
        return subMonitor;
    }

    public static void setSubMonitor(SubMonitor subMonitor) {
        CallLibBootromWorker.subMonitor = subMonitor;
    }

}
