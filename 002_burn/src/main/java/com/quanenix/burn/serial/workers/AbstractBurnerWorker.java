/*
 * Drives a board through its boot and command stages over a serial port, a TCP serial server, USB,
 * I2C, UDP or JTAG, using native bootrom, USB and JTAG library wrappers. The send and receive
 * methods read the transfer way from the burner's BurnContext and pick their route from it: frames
 * are resent until the board answers 0xAA (ACK) or 0x55 (NAK), and text commands are sent and
 * their output polled until "[EOT](OK)" or "[EOT](ERROR)". Received text collects in static
 * StringBuilders that the command methods clear before sending, and callers echo only the part
 * past an offset. The progress monitor, serial port, socket streams, light state map and LightView
 * are static, so every worker shares them. downloadFile boots the board and then opens the serial,
 * USB or socket link that later frames and commands use, and initLightState fills the light map
 * that the repaint methods read.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Activator;
import com.quanenix.burn.Messages;
import com.quanenix.burn.commands.I2cCommand;
import com.quanenix.burn.commands.INFOCommand;
import com.quanenix.burn.commands.SFCommand;
import com.quanenix.burn.commands.SerialCommand;
import com.quanenix.burn.commands.TFTPCommand;
import com.quanenix.burn.jna.LibBootromByJNA;
import com.quanenix.burn.jna.LibJTAGByJNA;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.FileInfo;
import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.ProductLine;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.unknown.UDFrameSetting;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.sparse.SparseFileAgent;
import com.quanenix.burn.utilitily.PropertiesUtility;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.burn.views.LightView;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.struct.FileSystem;
import com.quanenix.loader.struct.FlashType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TooManyListenersException;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.quanenix.tftp.tool.TFTPService;

/**
 * Helpers called without a qualifier, such as calc_crc16, deleteContent, getCommandHeadFrame,
 * getCommandFrame and getUSBCommandFrame, come from the superclass or the interface.
 */
public abstract class AbstractBurnerWorker extends WorkerUtility implements IBurnerWorker {

    protected static final String CHIP_NAME_Branch11_S = "Branch11_S";
    protected static final int OUTPUT_PARAM_SIZE = 1;

    /**
     * Value taken by the low 16 bits of a bootrom download error code when the user cancelled
     * inside the library.
     */
    private static final int CANCEL_CODE = 0x100;

    protected static final String msg_BootFileNotFound = "Boot file not found!";
    protected static final String msg_FailedToReadBootFile = "Failed to read boot file!";

    /**
     * Each name() is a key in lightCurrentStateMap and has its own label in the LightView. SERIAL
     * through FLASH_NAND are repainted together by updateLightState; TFTP is repainted only by the
     * TFTP helpers and initLightState.
     */
    protected enum Light_E {
        CPU, BOOTROM, READ_EMMC, READ_SD, DDR_INIT, DDR_TRAINING, FASTBOOT_START, FLASH_NAND, FLASH_EMMC, FLASH_AND_IMAGE_MATCH, SERIAL, TFTP
    }

    /**
     * Only the ordinals are stored (0 init, 1 normal, 2 abnormal, 3 warn), and updateLightColor
     * maps those numbers to white, green, red and yellow icons, so reordering these constants
     * changes the colors shown.
     */
    protected enum Light_State_E {
        init, normal, abnormal, warn
    }

    protected static final String msg_TimeoutWhileReceiveCommandExecuteResult = Messages.ERROR_INFO_EXECUTE_COMMAND_TIME_OUT;
    private static final String GET_LAST_LENGTH = "Please enter the entire device length(K/M):";
    protected static final String msg_ResendCommand = "Resend command...";
    protected static final String msg_SendCommand = "Send command";
    protected static final String msg_UserCancelled = "User Cancelled!";
    protected static final String FASTBOOT_NO_CURRENT_START = "*** Not upport current start mode";
    protected static final String FASTBOOT_REG_NAME = "Reg Name:";
    protected static final String FASTBOOT_NO_NAND_FLASH = "No NAND device found!!!";
    protected static final String FASTBOOT_NO_EMMC_FLASH = "No MMC/SD card detect when read `SDIO_CARD_DETECT` pin.";
    protected static final String FASTBOOT_START_OVER = "SDK Version:";
    protected static final String FASTBOOT_HAVE_NAND_FLASH_MFC = "NAND Check Flash Memory Controller";
    protected static final String FASTBOOT_HAVE_NAND_FLASH_OTHER = "Check nand flash controller";
    protected static final String FASTBOOT_HAVE_EMMC_FLASH = "MMC/SD Card:";
    // constants
    protected static final int HEX = 16;

    /**
     * Sizes in bytes: 32 MiB is 33554432 and 128 MiB is 134217728; SEPARATE_CHUNKLEN below is 5
     * MiB, which is 5242880.
     */
    protected static final int FILE_BLOCK_SIZE_32 = 32 * 1024 * 1024;
    protected static final int FILE_BLOCK_SIZE_128 = 128 * 1024 * 1024;
    protected static final int EMMC_BLOCKSZIE = 512;
    protected static final int Branch14_B_BLOCKSZIE = 4096;
    protected static final int SEPARATE_CHUNKLEN = 5 * 1024 * 1024;

    protected static final int SERIAL_MAX_BUFFER_SIZE = 10240;

    protected static final String DDRTRINING_SWL = "SWL";
    protected static final String DDRTRINING_SGA = "SGA";
    protected static final String DDRTRINING_HGA = "HGA";
    protected static final String DDRTRINING_HRD = "HRD";
    protected static final String DDRTRINING_SRD = "SRD";
    protected static final String DDRTRINING_SWD = "SWD";
    protected static final String DDRTRINING_DDR_FAILED = "DDR training failed";

    protected static final String BOOTROM_START = "Bootrom start";
    protected static final String BOOTROM_FROM_NAND = "Boot from NAND";
    protected static final String BOOTROM_FROM_EMMC = "Boot from eMMC";
    protected static final String BOOTROM_FROM_SD = "Boot from SD";
    protected static final String BOOTROM_READ_EMMC_ERROR = "Read eMMC error";
    protected static final String BOOTROM_READ_SD_ERROR = "Read SD error";

    protected static final String BOOTROM_MEDIA_SPI = "Boot Media: SPI";
    protected static final String BOOTROM_MEDIA_NAND = "Boot Media: NAND";
    protected static final String BOOTROM_MEDIA_SD = "Boot Media: SD";
    protected static final String BOOTROM_MEDIA_EMMC = "Boot Media: EMMC";
    protected static final String EMMC_INIT_ERR = "eMMC init error";
    protected static final String EMMC_READ_ERR = "eMMC read error";
    protected static final String EMMC_NORMAL_READ_ERR = "eMMC normal read error";
    protected static final String SD_INIT_ERR = "SD init error";
    protected static final String SD_READ_ERR = "SD read error";
    protected static final String SD_NORMAL_READ_ERR = "SD normal read error";

    protected static final String HEAD_AREA_FORMAT_ERR = "Head area format error";
    protected static final String VERIFY_KEY_AREA_FAILED = "Verify Key Area failed";
    protected static final String AUX_AREA_FORMAT_ERR = "Auxiliary area format error";
    protected static final String VERIFY_AUX_CODE_FAILED = "Verify Auxiliary Code failed";
    protected static final String VERIFY_AUX_AREA_FAILED = "Verify Auxiliary Area failed";

    protected static final String VERIFY_PARAM_AREA_FAILED = "Verify Param Area failed";
    protected static final String PARAM_LEN_ERR = "Param length error";
    protected static final String AUX_CODE_EXEC_FAILED = "Auxiliary code execution failed";

    protected static final String DDR_DDRE = "DDRE";
    protected static final String DDR_DDRTR = "DDRTR";
    protected static final String DDR_Err = "Err";

    protected static final String DDR_WL_ERR = "WL Err";
    protected static final String DDR_HWG_ERR = "HWG Err";
    protected static final String DDR_GATE_ERR = "Gate Err";
    protected static final String DDR_DDRT_ERR = "DDRT Err";
    protected static final String DDR_HWRD_ERR = "HWRD Err";
    protected static final String DDR_MPR_ERR = "MPR Err";
    protected static final String DDR_DATAEYE_ERR = "Dataeye Err";

    protected static final String FASTBOOT_START = "System startup";
    protected static final String REALLY_SCRUB = "Really scrub this NAND flash?";

    /**
     * Holds Light_State_E ordinals keyed by Light_E names and is static, so every worker shares
     * it. Keys exist only after initLightState or one of the read methods puts them, and
     * updateLightState unboxes every entry it reads, so all eleven of its keys must be present
     * first.
     */
    protected static final Map<String, Integer> lightCurrentStateMap = new HashMap<String, Integer>();

    /**
     * Collects each byte that arrives while a frame waits for its ACK or NAK and is neither of
     * them; this class only ever appends to it.
     */
    protected static StringBuilder serialRecvBuf = new StringBuilder();

    /**
     * Returns the text between "Boot Media: " and the next CRLF, trimmed, so "Boot Media:
     * EMMC\r\n" gives "EMMC". Returns null when the key is missing or no CRLF follows it, so a
     * line that is still being received also gives null.
     */
    protected static String getBootFrom(String received) {
        String KEY = "Boot Media: ";

        int startIndex = received.indexOf(KEY);
        if (-1 == startIndex) { return null; }

        startIndex += KEY.length();
        int endIndex = received.indexOf("\r\n", startIndex);
        if (-1 == endIndex) { return null; }

        String strCapacity = received.substring(startIndex, endIndex);

        return strCapacity.trim();
    }

    /**
     * Gives the wait, in ms, for the ACK of a command frame. On the command line it comes from the
     * serialCommandTimeout property: a missing property logs an error and ends the JVM with status
     * -1, and a non-numeric value throws NumberFormatException. In the UI it is the serial command
     * timeout preference.
     */
    public static int getTimeFrameCommand() {
        if (ToolUtils.isCmdLine()) {
            String timeout = PropertiesUtility.queryForString("serialCommandTimeout");
            if (timeout == null) {
                Log.errorln(Messages.MESSAGE_SERIAL_COMMAND_TIMEOUT_IS_NULL);
                System.exit(-1);
                return -1;
            }
            return Integer.valueOf(timeout);
        } else {
            return FastbootPreferences.getInt("vendor.burn.commands.serial_command_timeout");
        }
    }

    /**
     * Shared by all workers. It stays null unless the constructor found an open LightView, and
     * most painting methods skip their work while it is null.
     */
    private static LightView lightView = null;

    protected long spiBlockSize = 0;
    protected long nandBlockSize = 0;
    protected long pageSize = 0;
    protected static final String BASE_SIZE = "size:";
    protected final static String SERIAL_LOG_FILE = "logs/BurnTool/serial_usb.log";
    protected static final String BASE_ADDR = "baseaddr:";
    protected static final long GSL_ADDRESS_TAG_VALUE = 0x1E69783CL;
    protected static final int GSL_TAG = 0x1800;
    protected static final int GSL_ADDRESS = 0x4020A00;
    protected static final int GSL_LENGTH = 0x3C00;
    protected static final int GSL_START_POSITION = 0x10000;

    protected String strNandInfo = "";
    protected boolean isCaChipByLibBootrom = true;
    private static IViewPart view = null;

    /**
     * Get the time frame for sending a command head, read from the command line properties or the preferences.
     *
     * @return time frame.
     */
    public static int getTimeFrameHead() {
        // Same source and same behaviour as getTimeFrameCommand, so the head and command waits are
        // always equal.
        if (ToolUtils.isCmdLine()) {
            String timeout = PropertiesUtility.queryForString("serialCommandTimeout");
            if (timeout == null) {
                Log.errorln(Messages.MESSAGE_SERIAL_COMMAND_TIMEOUT_IS_NULL);
                System.exit(-1);
                return -1;
            }
            return Integer.valueOf(timeout);
        } else {
            return FastbootPreferences.getInt("vendor.burn.commands.serial_command_timeout");
        }
    }

    /**
     * Streams of the serial-server TCP connection, set by createSocketConnection or the setters.
     * The send and receive methods use them only while CommonBurner.isSocketTransfer is true, and
     * every worker shares them.
     */
    private static InputStream SOCKET_IN;
    private static OutputStream SOCKET_OUT;

    /**
     * time frame of sending command
     */
    static int TIMEOUT_SEND_FRAME = 10 * 1000;

    /**
     * time frame of sending command on board
     */
    static int TIMEOUT_SEND_FRAME_BOARD = 15 * 1000;

    /**
     * The open SerialPort, shared by all workers. close() closes and clears it, and
     * sendFrameForStart drains pending serial data only while it is set.
     */
    protected static SerialPort serialPort;

    private static Socket socket;

    /**
     * Single byte sent by sendBreak; handleCancel sends it to interrupt the board when the user
     * cancels.
     */
    private static final byte[] BREAK = new byte[] { 3 };

    public static final int LOOP = 1000;

    /**
     * Wait, in ms, for the ACK of a data or tail frame before that frame is sent again.
     */
    protected static final int TIME_FRAME_DATA = 500;

    protected static final int TIME_WAIT_FASTBOOT_INFO = 500;

    protected static final int TIMEOUT_PING = 5000;

    /**
     * Result slot for getLastPartitionLength. It is a field because the UI dialog runs in an
     * anonymous Runnable on the display thread, which can write back only through a field and not
     * through a local. -1 means the dialog was cancelled.
     */
    private long lastLen = 0;

    /**
     * Boot medium that readBootInfo parsed from the last "Boot Media:" line; null when the text
     * had no such line.
     */
    protected static String fastbootFromFlash;

    protected IFrameSetting frameSetting;

    /**
     * Progress monitor used for all console and log output. While it is null, output goes to
     * stdout or stderr, and returnError and handleCancel record nothing.
     */
    protected static IFastbootProgressMonitor monitor;

    /**
     * Eclipse progress monitor polled for cancel in the send and wait loops. Most of those loops
     * call isCanceled on it without a null check, so it must be set before they run.
     */
    protected IProgressMonitor uimonitor;

    /**
     * Source of the BurnContext, which holds the transfer way, the device setting and the board
     * and local config. Nearly every method reads it, so it must be set before use.
     */
    protected IBurner burner;

    /**
     * Lets outside code append text to the shared serialReceived buffer, which
     * getCurSerialReceived and the command waits read.
     */
    public static void setReceived(String printInfo) {
        serialReceived.append(printInfo);
    }

    /**
     * Serial or socket output accumulated since the last deleteContent. Command waits scan it for
     * "[EOT]" markers and keep an offset into it so that they echo only the new text.
     */
    protected final static StringBuilder serialReceived = new StringBuilder();

    protected static final int SERIAL_RECEIVED_LENGTH = 4096;
    protected static final int UDP_RECEIVED_LENGTH = 1024;
    protected final static StringBuilder i2csReceived = new StringBuilder();
    protected final static StringBuilder usbsReceived = new StringBuilder();
    /**
     * In UDP mode getCurReceived clears this on every call, so it holds only the latest UDP chunk.
     */
    protected static StringBuilder udpReceived = new StringBuilder();
    protected final static StringBuilder jtagReceived = new StringBuilder();

    protected static final String NEW_LINE = "\n";

    /**
     * Files whose lengths calculateTotal adds up; it must be set before that call.
     */
    protected FileInfo[] fileList;
    protected int RETY_TIMES = 5;
    protected int receiveTimeout = 5000;

    private FlashType flashType;

    /**
     * Keeps the frame setting. Only when light debugging is on and the active workbench window
     * shows LightView, it stores that view in the static view and lightView fields so that later
     * light updates can paint it. If the view is not open, both fields keep their earlier values.
     */
    public AbstractBurnerWorker(IFrameSetting frameSetting) {
        this.frameSetting = frameSetting;

        if (UnknownDevice.isOpenLightDebug()) {
            if (PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null
                    && PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(LightView.ID) != null) {
                setView(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(LightView.ID));
                if (view != null) {
                    setLightView((LightView) view);
                }
            }
        }

    }

    /**
     * Acts only when the last partition has length -1, which means fill to the end of the device:
     * it asks for the device length through getLastPartitionLength and writes the result back into
     * that partition. It returns false, after a dialog in the UI or a log line on the command
     * line, when the user cancelled, when the result is not a multiple of 1024, or when it is zero
     * or negative. Partitions with a fixed length pass unchanged.
     */
    public boolean checkLastPartition(List<PartitionItem> parts) {

        long lastPartLen = getLastPartitionLength(parts);
        int size = parts.size();
        PartitionItem partition = parts.get(size - 1);
        if (partition.getLength() == -1) {
            // -1 is the cancel value from the dialog and is returned without any message.
            if (lastPartLen == -1) { return false; }

            // Checked before the sign. Java's % keeps the sign of the dividend, so -5 % 1024 = -5
            // is reported as a 1024-multiple error, while -2048 % 1024 = 0 falls through to the
            // negative-length branch below.
            if (lastPartLen % 1024 != 0) {
                if (!ToolUtils.isCmdLine()) {
                    Display.getDefault().syncExec(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                                    NLS.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_lastParitionLen, 1024));
                        }
                    });
                } else {
                    Log.errorln(NLS.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_lastParitionLen, 1024));
                }

                return false;
            } else {
                if (0 == lastPartLen) {
                    if (!ToolUtils.isCmdLine()) {
                        Display.getDefault().syncExec(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                                        Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_lastPartitionLength);
                            }
                        });
                    } else {
                        Log.errorln(Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_lastPartitionLength);
                    }

                    return false;
                } else if (lastPartLen < 0) {
                    if (!ToolUtils.isCmdLine()) {
                        Display.getDefault().syncExec(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                                        Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_lastPartitionLength);
                            }
                        });
                    } else {
                        Log.errorln(Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_lastPartitionLength);
                    }

                    return false;
                } else {
                    // The computed length replaces -1 in the caller's list, so a second call finds
                    // a fixed length and changes nothing.
                    partition.setLength(lastPartLen);
                }
            }
        }
        return true;
    }

    /**
     * Asks for the whole device length, from the console on the command line or from an
     * InputDialog in the UI, and returns it minus the last partition's start. For eMMC with an
     * MBR, a further 512 is taken off for each sparse-format partition. Returns 0 when the last
     * partition's length is not -1, and -1 when the dialog is cancelled.
     */
    public long getLastPartitionLength(List<PartitionItem> parts) {
        // Reset so that a value or cancel (-1) from an earlier call does not leak into this
        // result.
        lastLen = 0;
        // The device setting is cast to UnknownDevice, so any other device type throws
        // ClassCastException here.
        int emmcType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcType();
        int size = parts.size();

        PartitionItem partition = parts.get(size - 1);
        long partitionLength = partition.getLength();
        long start = partition.getStart();
        if (partitionLength == -1) {

            if (ToolUtils.isCmdLine()) {// command line
                // This local lastLen shadows the field, so the command-line path returns its own
                // value and leaves the field at 0.
                long lastLen = 0;
                long inputLen = 0;
                System.out.println(Messages.Set_LastPartition_Length);

                String inputLenStr = AbstractBurnerWorker.readDataFromConsole(GET_LAST_LENGTH);

                // The prompt asks for a value with the unit K or M; turning the text into a number
                // is left to ReceiveHelper.convertToNumber.
                inputLen = WorkerUtility.ReceiveHelper.convertToNumber(inputLenStr);
                int nExtFormatCount = 0;
                // Counts the sparse file systems over all partitions, the last one included.
                for (int index = 0; index < size; index++) {
                    PartitionItem par = parts.get(index);
                    FileSystem fileSystem = par.getFileSystem();

                    if (SparseFileAgent.isSparse(fileSystem)) {
                        nExtFormatCount++;
                    }
                }

                // Example with MBR: inputLen 4194304, start 1048576 and two sparse partitions give
                // 4194304 - 1048576 - 2 * 512 = 3144704. Without an MBR the result is 3145728.
                if (emmcType == PartitionBurnerWorker.EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
                    lastLen = inputLen - start - nExtFormatCount * 512;
                } else {
                    lastLen = inputLen - start;

                }

                return lastLen;

            } else {// tool
                // syncExec blocks until the dialog closes, so the field is set before the return
                // below reads it.
                Display.getDefault().syncExec(new Runnable() {

                    @Override
                    public void run() {
                        InputDialog inputDialog = new InputDialog(Display.getDefault().getActiveShell(), Messages.Get_LastPartition_Length_In_MakeImage, Messages.Set_All_board_Length,
                                "", null);
                        String inputValue = null;
                        int open = inputDialog.open();
                        if (open == InputDialog.OK) {
                            inputValue = inputDialog.getValue();
                        } else if (open == InputDialog.CANCEL) {
                            lastLen = -1;
                            return;
                        }

                        int nExtFormatCount = 0;
                        for (int index = 0; index < size; index++) {
                            PartitionItem par = parts.get(index);
                            FileSystem fileSystem = par.getFileSystem();

                            if (SparseFileAgent.isSparse(fileSystem)) {
                                nExtFormatCount++;
                            }
                        }

                        long inputLen = WorkerUtility.ReceiveHelper.convertToNumber(inputValue);
                        lastLen = 0;
                        if (emmcType == PartitionBurnerWorker.EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()) {
                            lastLen = inputLen - start - nExtFormatCount * 512;
                        } else {
                            lastLen = inputLen - start;

                        }
                    }
                });
            }

        }
        return lastLen;
    }

    /**
     * Builds a newline-separated header with the platform and tool bundle versions, the OS name,
     * arch and version, the operation, the chip name and the transfer way, plus the JTAG clock for
     * the JTAG ways. Without an Eclipse product only a single newline is returned.
     */
    protected String getVersionInfo(String operation) {
        StringBuffer buffer = new StringBuffer("\n");
        IProduct product = Platform.getProduct();
        if (product != null) {
            String platformVersion = product.getDefiningBundle().getVersion().toString();
            String burnVersion = Activator.getDefault().getBundle().getVersion().toString();
            buffer.append("Platform Version: " + platformVersion).append("\n");
            // Cuts the tool bundle version at its last dot, so its final segment is dropped.
            buffer.append("BurnTool Version: " + burnVersion.substring(0, burnVersion.lastIndexOf("."))).append("\n");
            String osName = System.getProperties().getProperty("os.name");
            buffer.append("OS Name: ").append(osName).append("\n");
            String osArch = System.getProperty("os.arch");
            buffer.append("OS Arch: ").append(osArch).append("\n");
            String osVersion = System.getProperty("os.version").toLowerCase(Locale.US);
            buffer.append("OS Version: ").append(osVersion).append("\n");
            buffer.append("Operation: ").append(operation).append("\n");
            buffer.append("ChipName: ").append(burner.getBurnContext().getDeviceSetting().getName()).append("\n");
            TransferWay transferWay = burner.getBurnContext().getTransferWay();
            buffer.append("TransferWay: ").append(transferWay.toString()).append("\n");
            if (transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAGAndSerial) {
                int jtagFrequency = burner.getBurnContext().getJtagFrequency();
                buffer.append("JtagFrequency: ").append(jtagFrequency).append("\n");
            }
        }
        return buffer.toString();
    }

    /**
     * Hex digits, without a prefix, of the DDR init address stored by downloadFile; 0x81000000
     * gives "81000000". frameSetting must be a UDFrameSetting.
     */
    protected String getHexStartAddress() {
        return Long.toHexString(((UDFrameSetting) frameSetting).getDdrInitAddrByLibBootrom());
    }

    /**
     * Narrows the address to an int, keeping the low 32 bits, so 0x81000000 becomes the negative
     * int -2130706432.
     */
    protected int getHexStartAddressForInt() {
        return (int) ((UDFrameSetting) frameSetting).getDdrInitAddrByLibBootrom();
    }

    @Override
    public SerialPort createConnection(String portName) throws IOException, TooManyListenersException {
        SerialPort currentSerialPort = new SerialPort();
        boolean isOpen = currentSerialPort.openPort(portName);
        if (!isOpen) {
            returnError(NLS.bind(Messages.PartitionBurner_msg_start_serial_failed_on_port, portName));
            return null;
        } else {
            setSerialPort(currentSerialPort);
            return currentSerialPort;
        }

    }

    /**
     * Records a failure on the monitor's current event: it marks the event unsuccessful and
     * appends the text on a new line to any earlier message. Does nothing without a monitor or an
     * event, or after a user cancel, so the cancel message set by handleCancel is not overwritten.
     */
    public static void returnError(String error) {

        if (monitor == null) {
            return;
        }

        FastbootEvent event = monitor.getEvent();
        if (event == null || event.isUserCanceled()) {
            return;
        }
        warningln(error);
        String message = event.getMessage();

        if (message != null) {
            message += "\n" + error;
        } else {
            message = error;
        }

        event.setSuccess(false);
        event.setMessage(message);
    }

    /**
     * Chooses the prompt shown before a boot download: the power-on prompt on the command line or
     * when reset-before-burn is off, otherwise the message about sending the reset-and-reboot
     * frame.
     */
    protected String getStartMessage() {
        if (ToolUtils.isCmdLine() || !FastbootPreferences.isResetBeforeBurn()) {
            return "\n" + Messages.ERROR_INFO_Start_PowerOn;
        } else {
            return "\n" + Messages.ERROR_INFO_To_Send_ResetAndReboot_Frame;
        }

    }

    @Override
    public boolean close() {
        if (serialPort != null) {
            serialPort.closePort();
            serialPort = null;
        }
        if (AbstractBurnerWorker.SOCKET_IN != null) {
            try {
                AbstractBurnerWorker.SOCKET_IN.close();
            } catch (IOException e) {
            }
        }
        if (AbstractBurnerWorker.SOCKET_OUT != null) {
            try {
                AbstractBurnerWorker.SOCKET_OUT.close();
            } catch (IOException e) {
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        return true;
    }

    @Override
    public boolean burn(IBurner bunner, LocalConfig localConfig, BoardConfig boardConfig) {
        return true;
    }

    @Override
    public void setProgressMonitor(IFastbootProgressMonitor monitor) {
        setMonitor(monitor);
    }

    public void setProgressMonitor(IProgressMonitor uimonitor) {
        this.uimonitor = uimonitor;
    }

    public IProgressMonitor getUimonitor() {
        return uimonitor;
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    public static void setSerialPort(SerialPort port) {
        serialPort = port;
    }

    public void sendBreak() throws IOException {
        sendBytes(BREAK);
    }

    /**
     * Sends the tail frame that closes a transfer and waits for its ACK. The serial frame is 5
     * bytes: 0xED, seq, ~seq, then the CRC16 of those three bytes with the high byte first, so seq
     * 1 gives ED 01 FE followed by the CRC. The two USB bootrom ways send only the head byte,
     * through sendUSBTailFrame. Returns false when no ACK arrives before the timeout, or on an
     * IOException.
     */
    public boolean sendTailFrame(int seq) {
        // if transfer way is usb, not calc crc16 and not sending reset before
        // usb boot.
        if (burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom || burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude) { return sendUSBTailFrame(seq); }
        int buffer[] = new int[5];
        int crc = 0;

        // frame head
        buffer[0] = 0xed;

        // add seq
        buffer[1] = seq & 0xFF;
        // ~seq & 0xFF is the one's complement of the low byte, so seq 0x1FF gives FF and then 00.
        buffer[2] = ~seq & 0xFF;

        // add crc
        crc = calc_crc16(buffer, 3, 1);
        buffer[3] = (crc >> 8) & 0xFF;
        buffer[4] = crc & 0xFF;

        try {
            byte[] convertToByte = convertToByte(buffer);
            if (ToolUtils.isDebugOn()) {
                println("To send tail frame, send timeout=" + TIMEOUT_SEND_FRAME / 1000 + "s, wait response timeout=" + TIME_FRAME_DATA + "ms data is :");
                outputHex(convertToByte);
            }

            int timeout = TIMEOUT_SEND_FRAME;
            if (FastbootView.isBranch14Series()) {
                // On the Branch14 series the tail frame is retried for only 200 ms instead of 10
                // s.
                timeout = 200;
            }
            boolean sendFrame = sendFrame(convertToByte, timeout, TIME_FRAME_DATA);
            if (ToolUtils.isDebugOn()) {
                if (!sendFrame) {

                    println("Failed to send tail Frame");
                }
            }
            return sendFrame;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The USB tail frame is only the head byte 0xED; seq and CRC are not sent over USB.
     */
    public boolean sendUSBTailFrame(int seq) {
        int buffer[] = new int[1];
        buffer[0] = 0xed;
        try {
            byte[] convertToByte = convertToByte(buffer);
            boolean sendFrame = sendFrame(convertToByte, TIMEOUT_SEND_FRAME, TIME_FRAME_DATA);
            if (ToolUtils.isDebugOn()) {
                if (!sendFrame) {
                    println("Failed to send tail Frame");
                }
            }
            return sendFrame;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps the low 8 bits of each int, so 0x1AB becomes 0xAB and -2 becomes 0xFE.
     */
    protected byte[] convertToByte(int[] buffer) {
        byte[] bytes = new byte[buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            bytes[i] = (byte) (buffer[i] & 0xFF);
        }
        return bytes;
    }

    /**
     * Goes to the monitor's console when there is a monitor, otherwise to stdout, and is also
     * copied to the monitor's log.
     */
    protected void print(String message) {
        if (monitor != null) {
            monitor.print(message);
        } else {
            System.out.print(message);
        }
        log(message);
    }

    /**
     * Without a monitor nothing is logged.
     */
    private static void log(String str) {
        if (monitor != null) {
            monitor.log(str);
        }
    }

    /**
     * Debug only: with debug off nothing is printed or logged, so messages that must always appear
     * go through info, warning or received instead.
     */
    public void println(String message) {
        if (ToolUtils.isDebugOn()) {
            print(message + "\n");
        }
    }

    protected static void receivedln(String received) {
        received(received + "\n");
    }

    /**
     * Board output is shown through the monitor's error channel and logged; without a monitor it
     * goes to stderr.
     */
    protected static void received(String received) {
        if (monitor != null) {
            monitor.error(received);
            monitor.log(received);
        } else {
            System.err.print(received);
        }
    }

    /**
     * Unlike print, this output is not copied to the log.
     */
    protected void receivDebugInfo(String received) {

        if (monitor != null) {
            monitor.println(received);
        } else {
            System.out.print(received);
        }
    }

    protected static void warning(String warning) {
        if (monitor != null) {
            monitor.warn(warning);
        } else {
            System.out.print(warning);
        }
        log(warning);
    }

    public static void warningln(String warning) {
        warning(warning + "\n");
    }

    protected static void info(String info) {
        if (monitor != null) {
            monitor.info(info);
        } else {
            System.out.print(info);
        }
        log(info);
    }

    /**
     * A null text is ignored instead of printing "null".
     */
    public static void infoln(String info) {
        if (info == null) { return; }
        info(info + "\n");
    }

    /**
     * Send the frame with time out.
     *
     * @param data
     * @param timeout
     * @param frameTimeout
     * @return true only the frame send successfully,otherwise, return false.
     * @throws IOException
     */
    public boolean sendFrameForStart(byte[] data, long timeout, long frameTimeout) throws IOException {

        // Routes by transfer way: I2CBootrom and the two USB bootrom ways go to their own loops,
        // and every other way, Usb2I2c included, uses the serial or socket loop below. uimonitor
        // must be set, since these loops call isCanceled on it without a check.
        final TransferWay transferWay = burner.getBurnContext().getTransferWay();
        boolean isUSB = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude;

        if (transferWay == TransferWay.I2CBootrom) { return sendI2cFrame(data, timeout, frameTimeout); }

        if (isUSB) { return sendUsbFrame(data, timeout, frameTimeout, transferWay); }

        StringBuilder temp = new StringBuilder();
        long start = System.currentTimeMillis();
        // noinspection UnusedAssignment
        String hexdata = null;
        int sendCount = 0;
        // The outer loop resends the whole frame until an ACK arrives or timeout ms have passed;
        // each NAK or frame-wait timeout leads to another send.
        while (System.currentTimeMillis() - start < timeout) {

            if (uimonitor.isCanceled()) {
                boolean handleCancel = handleCancel();
                if (handleCancel) { return false; }
            }

            // Drains anything already pending into serialReceived before sending, so leftover
            // board output is not taken for the reply.
            if (getSerialPort() != null) {
                onAdataAvailable(serialReceived);
            }
            // Bytes left in temp by the last wait, apart from the ACK or NAK byte already removed,
            // are kept in serialReceived after a second drain.
            if (temp != null && temp.length() > 0) {
                onAdataAvailable(serialReceived);
                serialReceived.append(temp);

            }
            deleteContent(temp);
            // A short write ends the attempt at once with false, without retrying.
            if (sendBytes(data) != data.length) { return false; }
            if (ToolUtils.isDebugOn()) {
                sendCount++;
                println("sendBytes" + sendCount + ": To send command frame, send timeout=" + TIMEOUT_SEND_FRAME / 1000 + "s, wait response timeout=" + getTimeFrameCommand() + "ms data is :");
                outputHex(data);
            }

            // wait response
            boolean recieving = true;
            long fTime = System.currentTimeMillis();
            while (recieving && !uimonitor.isCanceled()) {
                // After frameTimeout passes, the loop still does one more read before it stops, so
                // a reply arriving at that moment is not lost.
                if (System.currentTimeMillis() - fTime > frameTimeout) {
                    recieving = false;
                }
                // Receive data from socket when net transfer , else serial
                // port.
                int receiveBytes = receiveBySerialOrSocket(temp);
                // receiveBytes can report 1 even when the byte was 0 and got dropped, so temp may
                // still be empty here; that is why its length is checked.
                if (receiveBytes == 1) {
                    if (temp.length() > 0) {
                        char charAt = temp.charAt(0);
                        if (ToolUtils.isDebugOn()) {
                            String hexString = Integer.toHexString(charAt & 0xFF);
                            println("Returned:" + hexString);
                        }
                        // Only the low 8 bits count: bytes arrive as chars through a signed cast,
                        // so 0xAA is char 0xFFAA until it is masked.
                        switch (charAt & 0xFF) {
                            case 0xaa:
                                temp.deleteCharAt(0);
                                return true;
                            case 0x55:
                                onAdataAvailable(temp);
                                hexdata = getHexdata(temp);
                                if (hexdata != null && hexdata.length() > 0) {
                                    println("NAK Returned:" + hexdata);
                                }
                                temp.deleteCharAt(0);
                                recieving = false;
                                // light update serial to error
                                if (UnknownDevice.isOpenLightDebug()) {
                                    updateSerialLightToError();
                                }
                                break;
                            // Any other byte is board output: it goes to serialRecvBuf and
                            // restarts the frame timer. Steady output, such as one byte every 100
                            // ms against a 500 ms frame timeout, keeps this wait open for as long
                            // as it lasts, even past the overall timeout, which is only checked
                            // between sends.
                            default:
                                if (temp.length() > 0) {
                                    temp.deleteCharAt(0);
                                    serialRecvBuf.append(charAt);
                                    fTime = System.currentTimeMillis();
                                }
                                break;
                        }
                    }
                }
            }
        }

        return false;

    }

    /**
     * Send the frame with time out.
     *
     * @param data
     * @param timeout
     * @param frameTimeout
     * @return true only the frame send successfully,otherwise, return false.
     * @throws IOException
     */
    public boolean sendFrame(byte[] data, long timeout, long frameTimeout) throws IOException {
        // Dispatch for frames after start-up: I2CBootrom and Usb2I2c go over I2C, the two USB
        // bootrom ways over USB, and all other ways through sendOtherFrame on the serial port or
        // socket.
        boolean isUSB = burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom || burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude;
        boolean isI2C = burner.getBurnContext().getTransferWay() == TransferWay.I2CBootrom || burner.getBurnContext().getTransferWay() == TransferWay.Usb2I2c;
        if (isI2C) { return sendI2cFrame(data, timeout, frameTimeout); }

        if (isUSB) {// usb
            return sendUsbFrame(data, timeout, frameTimeout, burner.getBurnContext().getTransferWay());
        } else {// serial port
            return sendOtherFrame(data, timeout, frameTimeout);
        }
    }

    /**
     * Same ACK/NAK protocol as sendFrameForStart, but it reads straight through receiveBytes,
     * accepts a null uimonitor, checks for cancel only between sends, and logs unknown reply bytes
     * in hex.
     */
    private boolean sendOtherFrame(byte[] data, long timeout, long frameTimeout) throws IOException {
        StringBuilder temp = new StringBuilder();
        long start = System.currentTimeMillis();
        String hexdata = null;
        while (System.currentTimeMillis() - start < timeout) {
            if (uimonitor != null && uimonitor.isCanceled()) {
                boolean handleCancel = handleCancel();
                if (handleCancel) { return false; }
            }
            // Drains pending input into temp, copies it to serialReceived and then clears temp, so
            // only bytes that arrive after the send are judged as the reply.
            onAdataAvailable(temp);
            if (temp != null && temp.length() > 0) {
                serialReceived.append(temp);
            }
            deleteContent(temp);
            if (sendBytes(data) != data.length) { return false; }

            // wait response
            boolean recieving = true;
            long fTime = System.currentTimeMillis();
            while (recieving) {
                if (System.currentTimeMillis() - fTime > frameTimeout) {
                    recieving = false;
                }

                int receiveBytes;
                receiveBytes = receiveBytes(temp, 1);
                if (receiveBytes == 1) {
                    if (temp.length() > 0) {
                        char charAt = temp.charAt(0);
                        if (ToolUtils.isDebugOn()) {
                            String hexString = Integer.toHexString(charAt & 0xFF);
                            println("Returned:" + hexString);
                        }
                        switch (charAt & 0xFF) {
                            case 0xaa:
                                temp.deleteCharAt(0);
                                return true;
                            case 0x55:
                                onAdataAvailable(temp);
                                hexdata = getHexdata(temp);
                                if (hexdata != null && hexdata.length() > 0) {
                                    println("NAK Returned:" + hexdata);
                                }
                                temp.deleteCharAt(0);
                                recieving = false;
                                // light update serial to error
                                if (UnknownDevice.isOpenLightDebug()) {
                                    updateSerialLightToError();
                                }
                                break;
                            default:
                                // With debug on, all of temp is printed in hex before its first
                                // char is consumed.
                                onAdataAvailable(temp);
                                hexdata = getHexdata(temp);
                                if (hexdata != null && hexdata.length() > 0) {
                                    println("Unknown Returned:" + hexdata);
                                }
                                if (temp.length() > 0) {
                                    temp.deleteCharAt(0);
                                    serialRecvBuf.append(charAt);
                                    fTime = System.currentTimeMillis();
                                }
                        }
                    }
                }
            }
            // Printed after every send attempt, in debug mode only.
            println("serialCommandTimeout end:" + System.currentTimeMillis());
        }

        return false;

    }

    /**
     * Reads one byte from the socket in socket mode, or from the serial library otherwise. Returns
     * the count read, which is 0 when nothing was waiting on the socket or the serial read failed.
     */
    public int receiveBySerialOrSocket(StringBuilder temp) throws IOException {
        int receiveBytes = 0;

        if (CommonBurner.isSocketTransfer) {
            receiveBytes = socketReceiveBytes(temp, 1);
        } else {
            receiveBytes = receiveBytes(temp, 1);
        }

        return receiveBytes;
    }

    /**
     * I2C version of the frame loop. Each pass writes the whole frame through I2cCommand and then
     * polls one byte at a time for 0xAA (ACK) or 0x55 (NAK). A NAK ends the wait and the frame is
     * written again, and other bytes are dropped. Returns false on cancel or when timeout ms pass
     * without an ACK.
     */
    public boolean sendI2cFrame(byte[] data, long timeout, long frameTimeout) throws IOException {

        StringBuilder temp = new StringBuilder();
        long start = System.currentTimeMillis();
        // noinspection UnusedAssignment
        String hexdata = null;
        // write and read
        while (System.currentTimeMillis() - start < timeout) {

            if (uimonitor.isCanceled()) {
                boolean handleCancel = handleCancel();
                if (handleCancel) {
                    // If user canceled when Bootrom is running, it will respond a NAK.
                    // So send receive operation to clear the NAK.
                    receiveBytesByI2c(temp, 10);
                    return false;
                }
            }

            deleteContent(temp);

            // Whether the write succeeded is judged only by the reply: without an ACK the frame
            // timeout runs out and the frame is written again.
            I2cCommand.sendI2cCmdForBootrom(data.length, data, 0, null, 50, this);
            if (ToolUtils.isDebugOn()) {
                println("Debug: Send data is :");
                outputHex(data);
            }

            // wait response
            boolean recieving = true;
            long fTime = System.currentTimeMillis();
            while (recieving && !uimonitor.isCanceled()) {

                if (System.currentTimeMillis() - fTime > frameTimeout) {
                    recieving = false;
                }

                if (uimonitor.isCanceled()) {
                    boolean handleCancel = handleCancel();
                    if (handleCancel) {
                        // If user canceled when Bootrom is running, it will respond a NAK.
                        // So send receive operation to clear the NAK.
                        receiveBytesByI2c(temp, 10);
                        return false;
                    }
                }

                boolean receiveBytesByI2c = receiveBytesByI2c(temp, 1);
                if (receiveBytesByI2c) {
                    if (temp.length() > 0) {
                        char charAt = temp.charAt(0);
                        if (ToolUtils.isDebugOn()) {
                            String hexString = Integer.toHexString(charAt & 0xFF);
                            if (!hexString.equalsIgnoreCase("0")) {
                                println("Returned:" + hexString);
                            }
                        }
                        switch (charAt & 0xFF) {
                            case 0xaa://ACK
                                temp.deleteCharAt(0);
                                return true;
                            case 0x55://NAK
                                hexdata = getHexdata(temp);
                                if (hexdata != null && hexdata.length() > 0) {
                                    println("NAK Returned:" + hexdata);
                                }
                                temp.deleteCharAt(0);

                                recieving = false;
                                break;
                            default:

                                hexdata = getHexdata(temp);
                                if (hexdata != null && hexdata.length() > 0) {
                                    println("Unknown Returned:" + hexdata);
                                }
                                if (temp != null && temp.length() > 0) {
                                    if (temp.charAt(0) != '\0') {
                                        fTime = System.currentTimeMillis();
                                    }
                                    temp.deleteCharAt(0);
                                }
                                break;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Send the usb data frame with timeout.
     *
     * @param data
     * @param timeout
     * @return
     * @throws IOException
     */
    public boolean sendUsbDataFrame(byte[] data, long timeout, TransferWay transferWay) throws IOException {
        // Sends the data through the USB library and returns the library's result. The loop body
        // returns on its first pass, so timeout matters only when it is zero or negative, in which
        // case nothing is sent and false is returned. A cancel seen before sending also returns
        // false.
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < timeout) {
            if (uimonitor.isCanceled()) {
                boolean handleCancel = handleCancel();
                if (handleCancel) { return false; }
            }

            int datalen = data.length;
            boolean sendDataByUsb = CallLibUSBWorker.sendDataByUsb(data, datalen, transferWay);

            if (ToolUtils.isDebugOn()) {
                println("Debug: Send data is :");
                outputHex(data);
            }
            return sendDataByUsb;
        }

        return false;
    }

    /**
     * Send the usb frame with time out.
     *
     * @param data
     * @param timeout
     * @param frameTimeout
     * @return true only the frame send successfully, otherwise, return false.
     * @throws IOException
     */
    public boolean sendUsbFrame(byte[] data, long timeout, long frameTimeout, TransferWay transferWay) throws IOException {

        // Opens the USB device first, waiting up to timeout ms, and gives up at once if that
        // fails. Each pass then sends the frame and reads for 0xAA (ACK) or 0x55 (NAK): a NAK or
        // an idle frameTimeout leads to a resend, while a failed send records
        // ERROR_USB_SEND_DATA_FAILED and stops.
        StringBuilder temp = new StringBuilder();
        String hexdata = null;

        boolean openUsbResult = CallLibUSBWorker.openUsb(uimonitor, timeout, transferWay, BurnConfig.getUsbSerialNumber());
        if (!openUsbResult) { return false; }

        long start = System.currentTimeMillis();

        while (System.currentTimeMillis() - start < timeout) {

            if (uimonitor.isCanceled()) {
                boolean handleCancel = handleCancel();
                if (handleCancel) { return false; }
            }

            deleteContent(temp);

            int datalen = data.length;
            boolean sendDataByUsb = CallLibUSBWorker.sendDataByUsb(data, datalen, transferWay);
            if (!sendDataByUsb) {
                returnError(Messages.ERROR_USB_SEND_DATA_FAILED);
                return false;
            }

            if (ToolUtils.isDebugOn()) {
                println("Debug: Send data is :");
                outputHex(data);
            }

            // wait response
            boolean recieving = true;
            long fTime = System.currentTimeMillis();
            while (recieving && !uimonitor.isCanceled()) {
                if (System.currentTimeMillis() - fTime > frameTimeout) {
                    recieving = false;
                }

                if (uimonitor.isCanceled()) {
                    boolean handleCancel = handleCancel();
                    if (handleCancel) {
                        return false;
                    }
                }
                // Reads in 2-byte chunks. Zero bytes are dropped, so the first char left is the
                // reply.
                boolean receiveBytesByUsb = receiveBytesByUsb(temp, 2, transferWay);
                if (receiveBytesByUsb) {
                    if (temp.length() > 0) {
                        char charAt = temp.charAt(0);
                        if (ToolUtils.isDebugOn()) {
                            String hexString = Integer.toHexString(charAt & 0xFF);
                            if (!hexString.equalsIgnoreCase("0")) {
                                println("Returned:" + hexString);
                            }
                        }
                        switch (charAt & 0xFF) {
                            case 0xaa://ACK
                                temp.deleteCharAt(0);
                                return true;
                            case 0x55://NAK
                                hexdata = getHexdata(temp);
                                if (hexdata != null && hexdata.length() > 0) {
                                    println("NAK Returned:" + hexdata);
                                }
                                temp.deleteCharAt(0);

                                recieving = false;
                                break;
                            default:

                                if (temp.length() > 0) {
                                    temp.deleteCharAt(0);
                                    fTime = System.currentTimeMillis();
                                }
                                break;
                        }
                    }
                } else {
                    // Sleeps 100 ms whenever a read returns nothing, so an idle device is polled
                    // about ten times a second.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        return false;
    }

    /**
     * Send the udp cmd with time out.
     *
     * @param command
     * @param timeout
     * @return
     * @throws IOException
     */
    public boolean sendUdpCmd(String command, long timeout) throws IOException {

        // Repeats UdpSendData back to back, with no pause, until one send succeeds or timeout ms
        // pass; no reply is read here.
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < timeout) {
            if (uimonitor.isCanceled()) {
                boolean handleCancel = handleCancel();
                if (handleCancel) { return false; }
            }
            int datalen = command.length();
            boolean result = CallLibBootromWorker.UdpSendData(command, datalen);
            if (result) {
                return true;
            }
        }

        return false;
    }

    /**
     * Send the jtag cmd with time out.
     *
     * @param data
     * @param timeout
     * @return
     * @throws IOException
     */
    public boolean sendJtagCmd(byte[] data, long timeout) throws IOException {
        // Clears jtagReceived, sends the bytes through the JTAG library with the given timeout and
        // stores the library's whole reply there for getCurReceived. Returns true unless the user
        // cancelled, so callers judge the outcome from the reply text.
        if (uimonitor != null && uimonitor.isCanceled()) {
            boolean handleCancel = handleCancel();
            if (handleCancel) { return false; }
        }
        deleteContent(jtagReceived);

        if (ToolUtils.isDebugOn()) {
            println("Debug: Send data is :");
            outputHex(data);
        }
        String cmdResult = CallLibJTAGWorker.sendCmdByJtag(data, data.length, timeout);
        jtagReceived.append(cmdResult);
        return true;
    }

    /**
     * Formats the low byte of each char as two hex digits joined by commas, so chars 0x55 and 0x03
     * give "55,03"; returns null for an empty buffer.
     */
    private String getHexdata(StringBuilder temp) {
        if (temp.length() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < temp.length(); i++) {
                String hexString = Integer.toHexString(temp.charAt(i) & 0xFF);
                if (hexString.length() == 2) {
                    sb.append(hexString).append(",");
                } else {
                    sb.append("0").append(hexString).append(",");
                }

            }

            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            return sb.toString();
        }

        return null;
    }

    /**
     * Same format as getHexdata, for a byte array, printed in debug mode only; an empty array
     * prints an empty line.
     */
    private void outputHex(byte[] data) {

        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            String hexString = Integer.toHexString(b & 0xFF);
            if (hexString.length() == 2) {
                sb.append(hexString).append(",");
            } else {
                sb.append("0").append(hexString).append(",");
            }

        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        println(sb.toString());
    }

    /**
     * Sends the BREAK byte, ignoring send errors, warns, and marks the monitor's event as a failed
     * user cancel. Always returns true, so every caller's if (handleCancel) branch ends its loop.
     * Since the event is now marked cancelled, later returnError calls leave its message alone.
     */
    public boolean handleCancel() {
        try {
            sendBreak();
        } catch (IOException e) {
        }
        warningln("\n" + msg_UserCancelled);
        if (monitor == null) { return true; }
        FastbootEvent event = monitor.getEvent();

        if (event == null) { return true; }

        event.setUserCanceled(true);

        event.setSuccess(false);
        event.setMessage(msg_UserCancelled);

        return true;

    }

    /**
     * Download the boot file through the bootrom library.
     *
     * @param filePath bootfile
     * @return
     */
    public boolean downloadFile(String filePath) {

        // Boots the board through the native bootrom or JTAG library, then opens the link used by
        // later frames and commands. noBareBurn is 1 when no boot file path is given. On success,
        // the DDR init address reported by the library is stored in frameSetting for
        // getHexStartAddress.
        int noBareBurn = (filePath == null || filePath.isEmpty()) ? 1 : 0;

        // Only FlashType.ddr gives 1; a null flash type counts as 0.
        int ddrOrFlash = (getFlashType() == FlashType.ddr) ? 1 : 0;
        UnknownDevice object = (UnknownDevice) burner.getBurnContext().getDeviceSetting();
        int chipType = object.getChipType();

        long[] initDdrAddr = new long[1];
        int[] errorCode = new int[1];
        // The COM port name from the local config, replaced by "USB" for the two USB bootrom ways.
        String commName = burner.getBurnContext().getLocalConfig().getComPort();
        final TransferWay transferWay = burner.getBurnContext().getTransferWay();

        if (transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude) {
            commName = "USB";
        }

        infoln(getStartMessage());

        BurnContext burnContext = burner.getBurnContext();
        BoardConfig boardConfig = burnContext.getBoardConfig();
        boolean result = false;
        // The order matters: the JTAG ways win over a socket board, and a socket board uses the
        // serial server's IP and port instead of a local port.
        if (ToolUtils.isJTagTransferMode(transferWay)) {
            result = jtagBootDownload(ddrOrFlash, filePath, initDdrAddr);
        } else if (boardConfig.isSocket()) {
            result = CallLibBootromWorker.bootromBootDownloadByNetworkEx(
                    boardConfig.getSerialServerIp(),
                    boardConfig.getSerialServerPort(), noBareBurn, ddrOrFlash, chipType, filePath, initDdrAddr, errorCode);
        } else {
            result = CallLibBootromWorker.bootrom_BootDownloadEx(
                    commName, BurnConfig.getUsbDeviceNumber(), noBareBurn, ddrOrFlash, chipType, filePath, initDdrAddr, errorCode);
        }

        if (result) {
            ((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(initDdrAddr[0]);

            // With socket transfer, the serial-server connection takes the place of
            // openTransferWay. A null socket fails the download; otherwise the library's true
            // result is returned.
            if (CommonBurner.isSocketTransfer) {
                Socket socketConnection = ((AbstractBurner) burner).createSocket(getMonitor(), this);
                if (socketConnection == null) { return false; }
            } else if (burner instanceof AbstractBurner) {
                result = openTransferWay(transferWay);
            }
            return result;
        } else if ((errorCode[0] & 0xFFFF) == CANCEL_CODE) {
            handleCancel();
        }

        return false;
    }

    /**
     * Acts only for step 1 on the Branch11_S chip over USBBootrom: it closes USB, waits 3 s and
     * reopens USB with a 3000 ms open timeout. Returns false if the wait is interrupted or USB
     * does not reopen; in every other case it returns true at once.
     */
    protected boolean setp1Delay(int setIndex, final TransferWay transferWay) {
        String currentChip = FastbootView.getCurrentChip();

        boolean isSleep = setIndex == 1 && CHIP_NAME_Branch11_S.equalsIgnoreCase(currentChip) && transferWay == TransferWay.USBBootrom;

        if (isSleep) {
            CallLibUSBWorker.closeUsb(transferWay);
            long timeout = 3000;
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                warningln("Error occurs while waiting setp1 run.");
                return false;
            }

            if (ToolUtils.isDebugOn()) {
                println("setp1 delay :" + timeout);
            }

            boolean openUsbResult = CallLibUSBWorker.openUsb(uimonitor, timeout, transferWay, BurnConfig.getUsbSerialNumber());
            if (!openUsbResult) {
                returnError("Failed to open usb!");
                infoln("Failed to open usb!");
                return false;
            }
        }

        return true;
    }

    /**
     * Resets the lights when light debugging is on, clears serialReceived and uploads over XMODEM
     * through the bootrom library, using its open COM handle; the result is the library's.
     */
    public boolean updateloadFile(int bootDdrAddr, int flashAddr, int lenght, String filePath) {

        if (UnknownDevice.isOpenLightDebug()) {
            initLightState();
        }
        deleteContent(serialReceived);

        return CallLibBootromWorker.Xmodem_upload(CallLibBootromWorker.getComFd(), bootDdrAddr, flashAddr, lenght, filePath);
    }

    /**
     * Reads one line from System.in in the platform file.encoding and returns null at end of input
     * or on any read or encoding error. The prompt argument is not printed here, and closing the
     * reader closes System.in as well.
     */
    private static String readDataFromConsole(String prompt) {
        String str = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(System.in, System.getProperty("file.encoding")));
            str = br.readLine();
        } catch (UnsupportedEncodingException e) {

        } catch (IOException e) {

        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        return str;
    }

    /**
     * Payload bytes per data frame: 511 for the USB ways including UsbAndSerial, 16384 for the
     * BRANCH16SICKLE series, 1024 otherwise. The USB check comes first, so a BRANCH16SICKLE chip
     * over USB still gets 511.
     */
    protected int getSendDataSize() {
        int size = 1024;
        final TransferWay transferWay = burner.getBurnContext().getTransferWay();
        boolean isUSBTransWay = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude || transferWay == TransferWay.UsbAndSerial;

        if (isUSBTransWay) {
            size = 511;
        } else if (FastbootView.isBRANCH16SICKLESeries()) {
            size = 16 * 1024;// 16k
        }
        return size;
    }

    /**
     * Download the boot through the bootrom library without a boot file.
     *
     * @return
     */
    public boolean downloadFile() {

        // Same boot sequence as downloadFile(String), but with no boot file: noBareBurn is fixed
        // at 1 and the path is null. After success it differs: with socket transfer the result is
        // whether the socket opened, and openTransferWay runs only when the board config is not a
        // socket board.
        int noBareBurn = 1;

        int ddrOrFlash = (getFlashType() == FlashType.ddr) ? 1 : 0;
        UnknownDevice object = (UnknownDevice) burner.getBurnContext().getDeviceSetting();
        int chipType = object.getChipType();

        long[] initDdrAddr = new long[1];
        int[] errorCode = new int[1];
        String commName = burner.getBurnContext().getLocalConfig().getComPort();
        final TransferWay transferWay = burner.getBurnContext().getTransferWay();

        if (transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude) {
            commName = "USB";
        }

        infoln(getStartMessage());

        BurnContext burnContext = burner.getBurnContext();
        BoardConfig boardConfig = burnContext.getBoardConfig();
        boolean result = false;

        if (ToolUtils.isJTagTransferMode(transferWay)) {
            result = jtagBootDownload(ddrOrFlash, null, initDdrAddr);
        } else if (boardConfig.isSocket()) {
            result = CallLibBootromWorker.bootromBootDownloadByNetworkEx(
                    boardConfig.getSerialServerIp(),
                    boardConfig.getSerialServerPort(), noBareBurn, ddrOrFlash, chipType, null, initDdrAddr, errorCode);
        } else {
            result = CallLibBootromWorker.bootrom_BootDownloadEx(
                    commName, BurnConfig.getUsbDeviceNumber(), noBareBurn, ddrOrFlash, chipType, null, initDdrAddr, errorCode);
        }

        if (result) {
            ((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(initDdrAddr[0]);

            // Socket boards skip openTransferWay here; the serial-port server is connected as in the
            // file overload.
            if (CommonBurner.isSocketTransfer) {
                result = ((AbstractBurner) burner).createSocket(getMonitor(), this) != null;
            } else if (burner instanceof AbstractBurner && !boardConfig.isSocket()) {
                result = openTransferWay(transferWay);
            }
            return result;
        } else if ((errorCode[0] & 0xFFFF) == CANCEL_CODE) {
            handleCancel();
        }

        return false;
    }

    /**
     * The JTAG ways boot through the JTAG adapter at the clock rate chosen in the view.
     */
    private boolean jtagBootDownload(int ddrOrFlash, String filePath, long[] initDdrAddr) {
        // The error code goes into a new array that is then dropped, so the callers' errorCode
        // stays 0 and a failed JTAG download is never taken for a cancel. initDdrAddr is passed
        // through so that the caller can read the address after success.
        boolean result = CallLibJTAGWorker.bootDownloadByLib(FastbootView.getJtagChipTypeByChipName().ordinal(), "jtag", ddrOrFlash,
                initDdrAddr, filePath, null, new int[1], burner.getBurnContext().getJtagFrequency());
        if (!result) {
            returnError(Messages.ERROR_INFO_Start_JTAG);
        }
        return result;
    }

    /**
     * Opens the link used after booting. The serial port is opened only when the way is not
     * Usb2I2c, I2CBootrom, USB or JTAG and the device does not burn through the bootrom library.
     * The two USB bootrom ways open USB with a 3000 ms wait, and every other case needs nothing
     * and returns true.
     */
    private boolean openTransferWay(final TransferWay transferWay) {
        boolean isOpenSerialDebug = transferWay != TransferWay.Usb2I2c;
        boolean isBootromI2cWay = transferWay == TransferWay.I2CBootrom;
        boolean isUSB = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude;
        boolean isJTAG = transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAGAndSerial;

        UnknownDevice object = (UnknownDevice) burner.getBurnContext().getDeviceSetting();
        boolean isSupportBurnByLib = object.isSupportBurnByLibBootrom();

        boolean needOpenSerial = isOpenSerialDebug && !isBootromI2cWay && !isUSB && !isJTAG && !isSupportBurnByLib;

        if (needOpenSerial) {
            // The opened port replaces the static serialPort, so getSerialPort and close act on
            // it.
            serialPort = ((AbstractBurner) burner).openSerailPort(getMonitor(), this, burner.getBurnContext().getLocalConfig().getComPort());
            if (serialPort == null) { return false; }
        } else if (isUSB) {
            boolean openUsbResult = CallLibUSBWorker.openUsb(uimonitor, 3000, transferWay, BurnConfig.getUsbSerialNumber());
            if (!openUsbResult) { return false; }
        }

        return true;
    }

    /**
     * Adds the lengths of fileList into an int, so totals above Integer.MAX_VALUE wrap to negative
     * values; a null fileList throws NullPointerException.
     */
    protected int calculateTotal() {
        int total = 0;
        for (int i = 0; i < fileList.length; i++) {
            total += fileList[i].getLength();
        }
        return total;
    }

    /**
     * @param seq
     * @param pBuffer
     * @return
     */
    public boolean sendDataFrame(int seq, byte pBuffer[], final TransferWay transferWay) {

        // if transfer way is usb, not calc crc16 and not sending reset before usb boot.
        if (burner.getBurnContext().getTransferWay() == TransferWay.USBBootrom || burner.getBurnContext().getTransferWay() == TransferWay.USBNonNude) {
            return sendUSBDataFrame(seq, pBuffer, transferWay);
        }
        // The serial frame is len + 5 ints: 0xDA, seq, ~seq, the payload, then the CRC16 of the
        // first len + 3 ints with the high byte first. A 3-byte payload, for example, makes an
        // 8-byte frame whose CRC covers its first 6 bytes.
        final int len = pBuffer.length;
        final int dwSendLength = 5 + len;
        int pSendBuffer[] = new int[dwSendLength];
        int crc = 0;

        // frame head
        pSendBuffer[0] = 0xda;

        // add seq
        pSendBuffer[1] = seq & 0xFF;
        pSendBuffer[2] = ~seq & 0xFF;

        for (int i = 0; i < len; i++) {
            // & 0xFF turns the signed payload bytes into 0..255, so -1 is stored as 0xFF.
            pSendBuffer[i + 3] = pBuffer[i] & 0xFF;
        }

        crc = calc_crc16(pSendBuffer, len + 3, 1);
        pSendBuffer[3 + len] = (crc >> 8) & 0xFF;
        pSendBuffer[4 + len] = crc & 0xFF;

        try {
            byte[] convertToByte = convertToByte(pSendBuffer);
            if (ToolUtils.isDebugOn()) {
                println("To send data frame, send timeout=" + TIMEOUT_SEND_FRAME / 1000 + "s, wait response timeout=" + TIME_FRAME_DATA + "ms data is :");
                outputHex(convertToByte);
            }

            // Sent with a 10 s retry window and a 500 ms ACK wait; the transferWay parameter is
            // used only on the USB path.
            boolean sendFrame = sendFrame(convertToByte, TIMEOUT_SEND_FRAME, TIME_FRAME_DATA);
            if (ToolUtils.isDebugOn()) {
                if (!sendFrame) {
                    println("Failed to send data frame");
                }
            }
            return sendFrame;
        } catch (IOException e) {
            warningln(e.getMessage());
            return false;
        }

    }

    /**
     * Send usb data frame.
     *
     * @param seq
     * @param pBuffer
     * @return true only success to send the data frame, else false.
     */
    public boolean sendUSBDataFrame(int seq, byte pBuffer[], final TransferWay transferWay) {
        // The USB data frame is 0xDA followed by the payload, with no seq and no CRC. It is sent
        // through sendUsbDataFrame, which does not wait for an ACK.
        final int len = pBuffer.length;
        final int dwSendLength = 1 + len;
        int pSendBuffer[] = new int[dwSendLength];

        // frame head
        pSendBuffer[0] = 0xda;

        for (int i = 0; i < len; i++) {
            pSendBuffer[i + 1] = pBuffer[i] & 0xFF;
        }

        try {
            byte[] convertToByte = convertToByte(pSendBuffer);
            boolean sendFrame = sendUsbDataFrame(convertToByte, TIMEOUT_SEND_FRAME, transferWay);
            if (ToolUtils.isDebugOn()) {
                if (!sendFrame) {
                    println("Failed to send data frame");
                }
            }
            return sendFrame;
        } catch (IOException e) {
            warningln(e.getMessage());
            return false;
        }

    }

    /**
     * Send command and wait it executed successful before time out. support tftp and sf.
     *
     * @param command
     * @return true only the command execute successfully,otherwise, return false.
     * @throws IOException
     * @throws ReceiveTimeOutException
     */
    public boolean sendCommand(String command) throws IOException, ReceiveTimeOutException {
        // Plain string commands get a fixed wait of 5000 ms.
        return sendCommand(command, 5000);
    }

    /**
     * Send command and wait it executed successful before time out. support tftp and sf.
     *
     * @param command
     * @return true only the command execute successfully,otherwise, return false.
     * @throws IOException
     * @throws ReceiveTimeOutException
     */
    protected boolean sendCommand(SerialCommand command) throws IOException, ReceiveTimeOutException {

        // TFTP commands get retries, window-size reduction and light updates; SF commands wait 800
        // ms before sending; all others go straight to sendCommand(String, int) with the command's
        // own timeout.
        if (command instanceof TFTPCommand) {

            boolean result = false;
            int totalTimeout = command.getTimeout();
            int receiveTimeout = 0;
            int retryCount = 0;
            // get tftp param from preference setting or build-in tool setting
            if (!ToolUtils.isCmdLine()) {
                // The no-response timeout is stored in seconds and converted to ms, so a setting
                // of 10 gives 10000.
                receiveTimeout = FastbootPreferences.getInt("vendor.burn.tftp.timeout.noresponse") * 1000;
                retryCount = FastbootPreferences.getInt("vendor.burn.tftp.retry.count");
            } else {
                receiveTimeout = PreferenceConfig.getTftpTimeoutNoresponse() * 1000;
                retryCount = PreferenceConfig.getTftpRetryCount();
            }
            if (ToolUtils.isDebugOn()) {
                StringBuilder sb = new StringBuilder();
                sb.append("sending tftp command :" + command.getCommand() + "\t no response timeout is " + receiveTimeout + "ms");
                sb.append(" \t total timeout is " + totalTimeout + "ms");
                sb.append(" \t retry count is " + retryCount);
                println(sb.toString());
            }
            try {
                result = sendTFTPCommand(command.getCommand(), totalTimeout, receiveTimeout);
            } catch (ReceiveTimeOutException e) {
                // Only a ReceiveTimeOutException starts the retries; a plain false from
                // sendTFTPCommand skips them and fails below.
                int loop = retryCount;

                // --loop > 0 gives retryCount - 1 retries. With retryCount 3, loop takes the
                // values 2 and 1, so the timeouts are multiplied first by 2 and then by 3.
                // retryCount 0 or 1 gives no retry.
                while (--loop > 0 && !result) {// loop the retry count
                    // monitor must be set here, because its event is read without a null check.
                    if (monitor.getEvent().isUserCanceled()) { return false; }

                    this.sendBreak();
                    warningln("\n" + Messages.ERROR_INFO_Failed_To_Execute_TFTPCommand);
                    warningln(msg_ResendCommand);

                    boolean isSupportTFTPWin = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportTFTPWin();

                    boolean isCheck = false;
                    if (ToolUtils.isCmdLine()) {
                        isCheck = PreferenceConfig.isTftpWinSizeOpen();
                    } else {
                        isCheck = FastbootPreferences.isOpenTftpWindowSize();
                    }

                    // When the device supports it and the option is on, the TFTP window shrinks by
                    // one block per retry; otherwise it drops straight to 1. A window of 4 becomes
                    // 3, and the message shows 4, the value before the change.
                    boolean needReduceWinSize = isSupportTFTPWin && isCheck && TFTPService.getWinSizeBlockCount() > 0 && TFTPService.getWinSizeBlockCount() > 1;

                    if (needReduceWinSize) {
                        int winSizeValue = TFTPService.getWinSizeBlockCount();
                        TFTPService.setWinSizeBlockCount(winSizeValue - 1);
                        infoln("The current Window Size value is " + (TFTPService.getWinSizeBlockCount() + 1));

                    } else {
                        TFTPService.setWinSizeBlockCount(1);
                    }

                    try {
                        result = sendTFTPCommand(command.getCommand(), totalTimeout * (retryCount - loop + 1), receiveTimeout * (retryCount - loop + 1));
                    } catch (ReceiveTimeOutException e1) {
                        // try again
                    }
                }

            }

            // A failure records the error, turns the TFTP light red when light debugging is on,
            // and throws, so callers cannot mistake it for a plain false.
            if (!result) {
                returnError(Messages.ERROR_INFO_Failed_To_Execute_TFTPCommand);
                if (UnknownDevice.isOpenLightDebug()) {
                    lightCurrentStateMap.put(Light_E.TFTP.name(), Light_State_E.abnormal.ordinal());

                    if (getLightView() != null) {
                        updateLightColor(getLightView().getTftplbl(), lightCurrentStateMap.get(Light_E.TFTP.name()));

                    }
                }

                throw new ReceiveTimeOutException(Messages.ERROR_INFO_Failed_To_Execute_TFTPCommand);
            }

            // Success clears any message that earlier failed attempts left on the event.
            monitor.getEvent().setMessage(null);
            return result;

        } else if (command instanceof SFCommand) {
            try {
                // A fixed 800 ms pause comes before every SF command; an interrupt only cuts it
                // short.
                Thread.sleep(800);
            } catch (InterruptedException e) {
            }
            return sendCommand(command.getCommand(), command.getTimeout());
        } else {
            return sendCommand(command.getCommand(), command.getTimeout());
        }

    }

    /**
     * Send command without waiting for the result of executing it.
     *
     * @param command
     * @return
     * @throws IOException
     * @throws ReceiveTimeOutException
     */
    public boolean sendCommandNoReturnValue(String command) throws IOException, ReceiveTimeOutException {

        // Clears every receive buffer and sends without waiting for output. Outside socket mode,
        // the serial-like ways use the library's no-reply send and always return true; other ways
        // send through sendCmdByTrans with a 10 s window and log success.
        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        deleteContent(jtagReceived);

        infoln("\nSend command:\t" + command);

        final TransferWay transferWay = burner.getBurnContext().getTransferWay();
        boolean isSerial = transferWay == TransferWay.Net || transferWay == TransferWay.Serial || transferWay == TransferWay.NetNonNude || transferWay == TransferWay.Uart2Compress;

        if (isSerial && !CommonBurner.isSocketTransfer) {// serial port and serial
            CallLibBootromWorker.SendDataNoReply(CallLibBootromWorker.getComFd(), command, command.length());
            return true;
        } else {

            if (!sendCmdByTrans(command, TIMEOUT_SEND_FRAME)) { return false; }

            infoln(command + " success!");
        }

        return true;
    }

    /**
     * For the serial-like ways, which here include UsbAndSerial and UDP, outside socket mode it
     * sends directly through the library. Otherwise it sends the head and command frames and polls
     * the serial text, echoing new parts, until "[EOT](OK)" appears. Any other ending,
     * "[EOT](ERROR)" included, keeps it waiting until the timeout throws ReceiveTimeOutException,
     * and this loop has no cancel check.
     */
    protected boolean sendCommandDontCareEOTBySerial(String command, int timeout) throws IOException, ReceiveTimeOutException {

        deleteContent(serialReceived);

        infoln("\nSend command:\t" + command);

        final TransferWay transferWay = burner.getBurnContext().getTransferWay();
        boolean isSerial = transferWay == TransferWay.Net || transferWay == TransferWay.Serial || transferWay == TransferWay.NetNonNude ||
                transferWay == TransferWay.Uart2Compress || transferWay == TransferWay.UsbAndSerial || transferWay == TransferWay.UDP;
        if (isSerial && !CommonBurner.isSocketTransfer) {// serial port and serial
            boolean commandFrame = CallLibBootromWorker.SendData(CallLibBootromWorker.getComFd(), command, command.length(), timeout);
            if (!commandFrame) {
                if (ToolUtils.isDebugOn()) {
                    println("Failed to send command frame");
                }
                return false;
            }
            return true;
        }

        if (!serialCommand(command, timeout)) { return false; }

        long receiveTime = System.currentTimeMillis();
        String temp = getCurSerialReceived();
        // offset marks how much of the accumulated text has been echoed, so each pass prints only
        // the new tail: texts of 10 and then 25 chars echo chars 0-9 and then 10-24.
        int offset = 0;
        while (true) {
            if ((System.currentTimeMillis() - receiveTime) > timeout) {
                StringBuilder sb = new StringBuilder(msg_TimeoutWhileReceiveCommandExecuteResult);
                sb.append("(" + command);
                if (ToolUtils.isDebugOn()) {
                    sb.append("\ttimeout=" + timeout / 1000 + "s");
                }
                sb.append(")");
                warningln(sb.toString());

                throw new ReceiveTimeOutException(sb.toString());

            } else if (temp.indexOf("[EOT](OK)") != -1) {
                return true;
            }

            temp = getCurSerialReceived();
            if (temp.length() > offset) {
                CharSequence subSequence = temp.subSequence(offset, temp.length());
                offset += subSequence.length();
                received(subSequence.toString());
            }

        }

    }

    /**
     * Like sendCommand(String, int) but more lenient. It waits for "[EOT]", then up to 3 s more
     * for the result, and returns true unless the output holds "ERROR" or "[EOT](E". A load or
     * uplo command that times out also counts as success; other timeouts throw.
     */
    protected boolean sendCommandDontCareEOT(String command, int timeout) throws IOException, ReceiveTimeOutException {

        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        deleteContent(jtagReceived);

        infoln("\nSend command:\t" + command);
        final TransferWay transferWay = burner.getBurnContext().getTransferWay();
        boolean isSerial = transferWay == TransferWay.Net || transferWay == TransferWay.Serial || transferWay == TransferWay.NetNonNude ||
                transferWay == TransferWay.UDP || transferWay == TransferWay.Uart2Compress;
        if (isSerial && !CommonBurner.isSocketTransfer) {// serial port and serial
            boolean commandFrame = CallLibBootromWorker.SendData(CallLibBootromWorker.getComFd(), command, command.length(), timeout);
            if (!commandFrame) {
                println("Failed to send command frame");
                return false;
            }
            return true;
        }
        if (!sendCmdByTrans(command, timeout)) { return false; }

        boolean reading = true;
        long receiveTime = System.currentTimeMillis();
        String temp = getCurReceived();
        int offset = 0;
        while (reading) {
            if (uimonitor.isCanceled()) {
                boolean handleCancel = handleCancel();
                if (handleCancel) { return false; }
            }

            if ((System.currentTimeMillis() - receiveTime) > timeout) {
                StringBuilder sb = new StringBuilder(msg_TimeoutWhileReceiveCommandExecuteResult);
                sb.append("(" + command);
                sb.append("\ttimeout=" + timeout / 1000 + "s");
                sb.append(")");
                // for load and uplo the length and timeout is variable, not
                // throw TimeoutException
                warningln(sb.toString());

                boolean hasLoadOrUplo = command.startsWith("load") || command.startsWith("uplo");
                if (hasLoadOrUplo) {
                    return true;
                }

                throw new ReceiveTimeOutException(sb.toString());

            } else if (temp.indexOf("[EOT]") != -1) {
                // temp was read and echoed on the previous pass, so all output up to "[EOT]" has
                // already been shown.
                break;
            }
            temp = getCurReceived();
            if (temp.length() > offset) {
                CharSequence subSequence = temp.subSequence(offset, temp.length());
                offset += subSequence.length();
                received(subSequence.toString());
            }
        }

        if (temp.indexOf("[EOT](OK)") != -1) {
            return true;
        } else if (temp.indexOf("[EOT](ERROR)") != -1) {
            return false;
        }

        receiveTime = System.currentTimeMillis();
        // wait a period of time for the final result
        while ((System.currentTimeMillis() - receiveTime) < 3000) {
            // Cancel is honoured only in the UI, and this 3 s wait polls without sleeping.
            if (!ToolUtils.isCmdLine() && uimonitor.isCanceled()) {
                sendBreak();
                handleCancel();
                return false;
            }
            temp = getCurReceived();
            if (temp.indexOf("[EOT](OK)") != -1) {
                return true;
            } else if (temp.indexOf("[EOT](ERROR)") != -1) {
                break;
            }
        }

        temp = getCurReceived();
        String subSequence;
        if (temp.length() > offset) {
            subSequence = temp.subSequence(offset, temp.length()).toString();
            received(subSequence);
        }
        // Any "ERROR" anywhere in the output fails the command; when neither marker is present,
        // the command counts as successful.
        boolean hasError = temp.indexOf("ERROR") != -1 || temp.indexOf("[EOT](E") != -1;
        if (hasError) { return false; }

        return true;
    }

    /**
     * Send command and wait it executed successful before time out. support tftp and sf.
     *
     * @param command
     * @return true only the command execute successfully, otherwise, return false.
     * @throws IOException
     * @throws ReceiveTimeOutException
     */
    protected boolean sendCommand(String command, int timeout) throws IOException, ReceiveTimeOutException {

        // Clears all receive buffers and sends; on non-serial ways it then reads output until
        // "[EOT]" and the result marker. Returns true on "[EOT](OK)" and false with an error on
        // "[EOT](ERROR)" or any "ERROR", and throws ReceiveTimeOutException when no result comes.
        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        deleteContent(jtagReceived);

        infoln("\nSend command:\t" + command);
        if (ToolUtils.isDebugOn()) {
            println("\nIf your boot is not the lastest one, \nthere may be non-answer from board during executing command.\nPlease be patient for waiting.\nThe time may be :\t" + timeout / 1000 + "s.");
        }
        final TransferWay transferWay = burner.getBurnContext().getTransferWay();
        // For these ways outside socket mode, the result of the library send is returned as it is
        // and no output is read here.
        boolean isSerial = transferWay == TransferWay.Net || transferWay == TransferWay.Serial || transferWay == TransferWay.NetNonNude || transferWay == TransferWay.Uart2Compress || transferWay == TransferWay.JTAGAndSerial || transferWay == TransferWay.UsbTransNet;
        if (isSerial && !CommonBurner.isSocketTransfer) {// serial port and serial
            boolean commandFrame = CallLibBootromWorker.SendData(CallLibBootromWorker.getComFd(), command, command.length(), timeout);
            if (!commandFrame) {
                println("Failed to send command frame");
                return false;
            }
            return true;
        }

        if (!sendCmdByTrans(command, timeout)) { return false; }

        boolean reading = true;
        long receiveTime = System.currentTimeMillis();
        String temp = getCurReceived();
        // These usbtftp control commands skip the read loop and go straight to the result checks
        // on whatever has already been received.
        if ("usbtftp error".equals(command) || "usbtftp end".equals(command) || "usbtftp start".equals(command)) {
            reading = false;
        }
        int offset = 0;
        while (reading) {
            if (uimonitor.isCanceled()) {
                boolean handleCancel = handleCancel();
                if (handleCancel) { return false; }
            }

            if ((System.currentTimeMillis() - receiveTime) > timeout) {
                // load, uplo and nand bad commands are treated as successful once the timeout
                // passes.
                boolean isLoadOrUplo = command.startsWith("load") || command.startsWith("uplo") || command.startsWith("nand bad");
                if (isLoadOrUplo) { return true; }
                StringBuilder sb = new StringBuilder(msg_TimeoutWhileReceiveCommandExecuteResult);
                sb.append("(" + command);
                sb.append("\ttimeout=" + timeout / 1000 + "s");
                sb.append(")");

                warningln(sb.toString());
                // The reply "y\r" must go out as 2 bytes; a short write fails the command, and
                // otherwise the loop ends so the result checks below run.
                if (getCurReceived().contains(REALLY_SCRUB)) {
                    // confirm the scrub prompt
                    String y = "y\r";
                    int sendBytes = sendBytes(y.getBytes(System.getProperty("file.encoding")));
                    if (sendBytes != y.length()) { return false; }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    break;
                } else {
                    println("\nSend command timeout : " + sb.toString());
                    throw new ReceiveTimeOutException(sb.toString());
                }

            } else if (temp.indexOf("[EOT]") != -1) {
                CharSequence subSequence = temp.subSequence(offset, temp.length());
                offset += subSequence.length();
                received(subSequence.toString());
                break;
            }
            temp = getCurReceived();
            if (temp.length() > offset) {
                CharSequence subSequence = temp.subSequence(offset, temp.length());
                offset += subSequence.length();
                received(subSequence.toString());
            }
        }

        // Checked on the whole accumulated text, which was cleared only at the start of this call.
        if (temp.indexOf("[EOT](OK)") != -1) {
            return true;
        } else if (temp.indexOf("[EOT](ERROR)") != -1) {
            returnError(Messages.ERROR_INFO_Failed_To_Execute_Command);
            return false;
        }
        receiveTime = System.currentTimeMillis();
        // wait a period of time for the final result
        while ((System.currentTimeMillis() - receiveTime) < 4000) {
            // Polls every 30 ms, for up to 4 s, for a result marker that arrives after "[EOT]". A
            // cancel sends BREAK twice, once here and once inside handleCancel.
            if (uimonitor.isCanceled()) {
                sendBreak();
                handleCancel();
                return false;
            }
            temp = getCurReceived();
            if (temp.indexOf("[EOT](OK)") != -1) {
                return true;
            } else if (temp.indexOf("[EOT](ERROR)") != -1) {
                break;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
        }

        String subSequence;
        if (temp.length() > offset) {
            subSequence = temp.subSequence(offset, temp.length()).toString();
            received(subSequence);
        }
        boolean hasError = temp.indexOf("ERROR") != -1 || temp.indexOf("[EOT](E") != -1;
        if (hasError) {
            returnError(Messages.ERROR_INFO_Failed_To_Execute_Command);
            return false;
        }
        // Neither OK nor an error within 4 s counts as a timeout, whereas sendCommandDontCareEOT
        // returns true in that case.
        throw new ReceiveTimeOutException("Send command timeout : " + timeout);
    }

    /**
     * Sends a command without reading its output, by transfer way: the USB ways as one USB data
     * write, JTAG (except the Branch3_BB03 and Branch14_A chip types) through sendJtagCmd, UDP
     * only on the command line, and everything else as head and command frames through
     * serialCommand.
     */
    protected boolean sendCmdByTrans(String command, int timeout) throws IOException {
        final TransferWay transferWay = burner.getBurnContext().getTransferWay();
        boolean isUSB = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude || transferWay == TransferWay.UsbAndSerial || transferWay == TransferWay.GPT;
        boolean isJTAG = transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndSerial;
        boolean isUdp = transferWay == TransferWay.UDP && ToolUtils.isCmdLine();

        if (isUSB) {

            byte[] cmdFrame = null;

            // UsbAndSerial, GPT and the ways for which FastbootView.isSupportUsbNonNude is true
            // take the raw command text; the other USB ways wrap it with getUSBCommandFrame.
            if (transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay) || transferWay == TransferWay.GPT) {
                cmdFrame = command.getBytes(System.getProperty("file.encoding"));
            } else {
                cmdFrame = convertToByte(getUSBCommandFrame(command));
            }
            if (ToolUtils.isDebugOn()) {
                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("To send command frame, send timeout=");
                sBuilder.append(TIMEOUT_SEND_FRAME / 1000);
                sBuilder.append("s, wait response timeout=" + getTimeFrameCommand() + "ms data is :");
                println(sBuilder.toString());
                outputHex(cmdFrame);
            }

            // The USB write gets at least TIMEOUT_SEND_FRAME: a 5000 ms command timeout becomes
            // 10000, while a 30000 ms one stays 30000.
            long curTimeout = TIMEOUT_SEND_FRAME;
            if (timeout < TIMEOUT_SEND_FRAME) {
                curTimeout = TIMEOUT_SEND_FRAME;
            } else {
                curTimeout = timeout;
            }
            boolean commandResult = sendUsbDataFrame(cmdFrame, curTimeout, burner.getBurnContext().getTransferWay());
            if (!commandResult) {
                if (ToolUtils.isDebugOn()) {
                    println("Failed to send command frame");
                }
                return false;
            }
        } else if (isJTAG && FastbootView.getJtagChipTypeByChipName() != LibJTAGByJNA.EJtagChipType.Branch3_BB03
                && FastbootView.getJtagChipTypeByChipName() != LibJTAGByJNA.EJtagChipType.Branch14_A) {// jtag
            deleteContent(jtagReceived);
            byte[] commandBytes = command.getBytes(System.getProperty("file.encoding"));
            boolean cmdResult = sendJtagCmd(commandBytes, timeout);
            if (!cmdResult) {
                println("Failed to send jtag command.");
                return false;
            }
        } else if (isUdp) {
            boolean cmdResult = sendUdpCmd(command, timeout);
            if (!cmdResult) {
                if (ToolUtils.isDebugOn()) {
                    println("Failed to send command frame");
                }
                return false;
            }
        } else { // serial and net
            if (!serialCommand(command, timeout)) { return false; }
        }

        return true;
    }

    /**
     * Outside socket mode it clears the buffers and sends through the library without waiting for
     * a reply; in socket mode it uses the framed send of serialCommand.
     */
    protected boolean serialCommandFastboot(String command, int timeOut) throws IOException {

        if (!CommonBurner.isSocketTransfer) { // serial
            deleteContent(serialReceived);
            deleteContent(i2csReceived);
            deleteContent(usbsReceived);
            deleteContent(jtagReceived);

            deleteContent(serialReceived);

            return CallLibBootromWorker.SendDataNoReply(CallLibBootromWorker.getComFd(), command, command.length());
        }

        if (!serialCommand(command, timeOut)) { return false; }

        return true;
    }

    /**
     * Outside socket mode, the serial-like ways send through the library. Otherwise the command
     * goes as two ACKed frames, the head frame first and the command frame second, each through
     * sendFrame with a 10 s retry window and getTimeFrameCommand as the ACK wait. A failed head
     * frame stops before the command frame is sent.
     */
    protected boolean serialCommand(String command, int timeOut) throws IOException {

        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        deleteContent(jtagReceived);

        final TransferWay transferWay = burner.getBurnContext().getTransferWay();
        boolean isSerial = transferWay == TransferWay.Net || transferWay == TransferWay.Serial || transferWay == TransferWay.NetNonNude ||
                transferWay == TransferWay.Uart2Compress || transferWay == TransferWay.UsbAndSerial;
        if (isSerial && !CommonBurner.isSocketTransfer) {// serial port and serial
            boolean commandFrame = CallLibBootromWorker.SendData(CallLibBootromWorker.getComFd(), command, command.length(), timeOut);
            if (!commandFrame) {
                println("Failed to send command frame");
                return false;
            }
            return true;
        }

        byte[] headFrame = convertToByte(getCommandHeadFrame(command));
        if (ToolUtils.isDebugOn()) {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("To send command head frame, send timeout=");
            sBuilder.append(TIMEOUT_SEND_FRAME / 1000);
            sBuilder.append("s, wait response timeout=" + getTimeFrameCommand() + "ms data is :");
            println(sBuilder.toString());
            outputHex(headFrame);
        }
        boolean commandHeadFrame = sendFrame(headFrame, TIMEOUT_SEND_FRAME, getTimeFrameCommand());
        if (!commandHeadFrame) {
            println("Failed to send command head frame");
            return false;
        }

        // Cleared between the two frames, so serialReceived holds only output that follows the
        // command frame.
        deleteContent(serialReceived);
        byte[] cmdFrame = convertToByte(getCommandFrame(command));
        if (ToolUtils.isDebugOn()) {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("To send command frame, send timeout=");
            sBuilder.append(TIMEOUT_SEND_FRAME / 1000);
            sBuilder.append("s, wait response timeout=" + getTimeFrameCommand() + "ms data is :");
            println(sBuilder.toString());
            outputHex(cmdFrame);
        }
        boolean commandFrame = sendFrame(cmdFrame, TIMEOUT_SEND_FRAME, getTimeFrameCommand());
        if (!commandFrame) {
            println("Failed to send command frame");
            return false;
        }

        return true;
    }

    /**
     * For the USB ways it returns the USB buffer as it is, without reading new data; for every
     * other way it returns null.
     */
    public String getCurUsbCommonReceived() {
        final TransferWay transferWay = burner.getBurnContext().getTransferWay();
        boolean isUSB = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude || transferWay == TransferWay.UsbAndSerial;
        if (isUSB) { return usbsReceived.toString(); }
        return null;
    }

    /**
     * Get receive date after send command
     *
     * @return current received
     */
    public String getCurReceived() {
        // Reads whatever is waiting on the current way and returns the text received since the
        // buffers were last cleared. I2C and USB append to their own buffers and return a copy,
        // JTAG returns the reply stored by sendJtagCmd, and serial and socket return
        // serialReceived. UDP differs: its buffer is cleared on every call, so only the latest
        // chunk comes back.
        StringBuilder temp = new StringBuilder();
        final TransferWay transferWay = burner.getBurnContext().getTransferWay();

        boolean isI2C = transferWay == TransferWay.I2CBootrom || transferWay == TransferWay.Usb2I2c;
        boolean isUSB = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude || transferWay == TransferWay.UsbAndSerial;
        boolean isJTAG = transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndSerial;

        if (isI2C) {
            try {
                // Up to 1024 bytes per call; receiveBytesByI2c drops zero bytes.
                receiveBytesByI2c(i2csReceived, 1024);
                if (i2csReceived.toString() != null && !i2csReceived.toString().isEmpty()) {
                    temp.append(i2csReceived.toString());
                }
            } catch (IOException e) {
            }
        } else if (isUSB) {
            try {
                receiveBytesByUsbIgnore(usbsReceived, 1024, transferWay);
                if (usbsReceived.toString() != null && !usbsReceived.toString().isEmpty()) {
                    temp.append(usbsReceived.toString());
                    // drop the first received char
                    if (transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude && !FastbootView.isBRANCH1_CA_N_Series()) {
                        if (temp.length() > 0) {
                            temp.deleteCharAt(0);
                        }
                    }

                }
                // UsbAndSerial also drains up to 4096 serial bytes per call into the log only;
                // those bytes never reach the returned text.
                if (transferWay == TransferWay.UsbAndSerial) {
                    StringBuilder serialTemp = new StringBuilder();
                    receiveBytes(serialTemp, SERIAL_RECEIVED_LENGTH);
                    log("serial receive datas: " + serialTemp.toString());
                }
            } catch (IOException e) {
            }

        } else {
            if (isJTAG && FastbootView.getJtagChipTypeByChipName() != LibJTAGByJNA.EJtagChipType.Branch3_BB03
                    && FastbootView.getJtagChipTypeByChipName() != LibJTAGByJNA.EJtagChipType.Branch14_A) {
                return jtagReceived.toString();
            }

            // serial and net
            if (transferWay != TransferWay.UDP) {
                return getCurSerialReceived();
            } else {
                deleteContent(udpReceived);
                receiveBytesByUdp(udpReceived, UDP_RECEIVED_LENGTH);
                if (udpReceived.toString() != null && !udpReceived.toString().isEmpty()) {
                    temp.append(udpReceived.toString());
                }
                return temp.toString();
            }
        }
        return temp.toString();
    }

    /**
     * Drains the socket, or reads up to 4096 bytes through the serial library, into serialReceived
     * and returns all of it. Read errors are printed in debug mode only, and the earlier text is
     * still returned.
     */
    private String getCurSerialReceived() {
        if (CommonBurner.isSocketTransfer) {// socket
            onAdataAvailableStr();
        } else { // serial
            try {
                receiveBytesBySerial(serialReceived, SERIAL_RECEIVED_LENGTH);
            } catch (IOException e) {
                if (ToolUtils.isDebugOn()) {
                    println("io exception occurs while receiving data :" + e.getMessage());
                }
            }
        }
        return serialReceived.toString();
    }

    /**
     * Send tftp command and wait it executed successful before time out.
     *
     * @param tftpcommand
     * @return true only the tftp command execute successfully, otherwise, return false.
     * @throws IOException
     * @throws ReceiveTimeOutException
     */
    protected boolean sendTFTPCommand(String tftpcommand, int totalTimeout, int receiveTime) throws IOException, ReceiveTimeOutException {
        // Sends a TFTP command and follows its progress. JTAG ways, except two chip types, send
        // through sendJtagCmd; the others use sendCommand, and Net, NetNonNude, Uart2Compress and
        // JTAGAndSerial return right after it. The remaining ways poll output until "[EOT]", using
        // totalTimeout as an idle limit that restarts with each new chunk, and then let
        // checkSendTftpCmdReturn decide.
        String losingPackageCheck = null;
        boolean isTftpLostEnable = false;
        int n = 0;
        if (ToolUtils.isCmdLine()) {
            isTftpLostEnable = PreferenceConfig.isTftpLostEnable();
            n = PreferenceConfig.getTftpLostCount();
        } else {
            isTftpLostEnable = FastbootPreferences.isTftpIgnoreBlockAck();
            n = FastbootPreferences.getInt("vendor.burn.tftp.losingpackage.count");
        }
        if (isTftpLostEnable) {
            StringBuilder sb = new StringBuilder();
            // Builds n copies of "T ", so n = 3 gives "T T T "; the string is only printed, in
            // debug mode.
            while (n-- > 0) {
                sb.append("T ");
            }
            losingPackageCheck = sb.toString();
            println("losingPackageCheck=\t'" + losingPackageCheck + "'");
        }
        deleteContent(serialReceived);
        deleteContent(i2csReceived);
        deleteContent(usbsReceived);
        deleteContent(jtagReceived);

        final TransferWay transferWay = burner.getBurnContext().getTransferWay();
        boolean isJTAG = transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndSerial;
        if (isJTAG && FastbootView.getJtagChipTypeByChipName() != LibJTAGByJNA.EJtagChipType.Branch3_BB03
                && FastbootView.getJtagChipTypeByChipName() != LibJTAGByJNA.EJtagChipType.Branch14_A) {// jtag ddr tftp
            infoln("\nSend command:\t" + tftpcommand);
            if (ToolUtils.isDebugOn()) {
                println("\nIf your boot is not the lastest one, \nthere may be non-answer from board during executing command.\nPlease be patient for waiting.\nThe total time may be :\t" + totalTimeout / 1000 + "s, receiveTimeout is " + receiveTime / 1000 + "s");
            }
            deleteContent(jtagReceived);
            byte[] commandBytes = tftpcommand.getBytes(System.getProperty("file.encoding"));

            boolean cmdResult = sendJtagCmd(commandBytes, totalTimeout);
            if (!cmdResult) {
                println("Failed to send jtag tftp command.");
                return false;
            }

        } else {
            deleteContent(serialReceived);
            deleteContent(i2csReceived);
            deleteContent(usbsReceived);
            deleteContent(jtagReceived);

            // sendCommand can itself throw ReceiveTimeOutException, which reaches the retry loop
            // in sendCommand(SerialCommand).
            boolean isCommand = sendCommand(tftpcommand, totalTimeout);

            if (!isCommand) {
                println("Failed to send tftp command.");
                return false;
            }

            boolean isSerial = transferWay == TransferWay.Net || transferWay == TransferWay.NetNonNude || transferWay == TransferWay.Uart2Compress || transferWay == TransferWay.JTAGAndSerial;
            if (isSerial) {

                return true;
            }
        }

        boolean reading = true;
        long start = System.currentTimeMillis();
        String temp = getCurReceived();
        int offset = 0;
        String subSequence = null;
        while (reading) {
            if (uimonitor.isCanceled()) {
                boolean handleCancel = handleCancel();
                if (handleCancel) { return false; }
            }

            if ((System.currentTimeMillis() - start) > totalTimeout) {
                return checkTimeout(tftpcommand, totalTimeout);

            } else {
                temp = getCurReceived();
                if (temp.length() > offset) {
                    // New data restarts the timer, so totalTimeout limits silence, not the length
                    // of the whole transfer.
                    start = System.currentTimeMillis();
                    subSequence = temp.subSequence(offset, temp.length()).toString();
                    offset += subSequence.length();
                    // A chunk starting with "#" turns the TFTP light green and one starting with
                    // "T" turns it red; only the first char of the chunk is checked.
                    if (subSequence.startsWith("#", 0)) {
                        received("#");
                        updateTftpLightToNormal();
                    }
                    if (subSequence.startsWith("T", 0)) {
                        updateTftpLightToAbnormal();
                    }
                    received(subSequence);

                    if (subSequence.indexOf("#") != -1) {
                        start = System.currentTimeMillis();
                    }
                    // Dynamically modify receive timeout by tftp status.
                    if (temp.indexOf("ARP Retry count exceeded") != -1) {
                        // After an ARP retry failure or six "#" marks, the idle limit drops to
                        // receiveTime: with totalTimeout 60000 and receiveTime 10000, 10 s of
                        // silence then ends the wait.
                        totalTimeout = receiveTime;
                    }
                    if (temp.indexOf("######") != -1) {
                        totalTimeout = receiveTime;
                    }
                }
            }
            // temp is checked even when no new data arrived, so a marker already in the text read
            // before the loop also ends it.
            if (temp.indexOf("[EOT]") != -1) { // check if get '[EOT]'
                break;
            }
        }
        return checkSendTftpCmdReturn(temp, offset, totalTimeout);
    }

    /**
     * check the tftp send command return value to judge if it is executing success.
     *
     * @param temp
     * @param offset
     * @param totalTimeout
     * @return
     * @throws IOException
     */
    private boolean checkSendTftpCmdReturn(String temp, int offset, long totalTimeout) throws IOException {
        // Decides the TFTP result from the text. The OK and ERROR markers give true or false at
        // once; otherwise it polls 1 s for them, waits up to 1 s more if a marker is half
        // received, and then fails on any "ERROR" text. A missing marker returns false rather than
        // throwing.
        if (temp.indexOf("[EOT](OK)") != -1) {
            return true; // success , return directly.
        } else if (temp.indexOf("[EOT](ERROR)") != -1) {
            returnError(Messages.ERROR_INFO_Failed_To_Execute_Command);
            return false;
        }

        long start = System.currentTimeMillis();
        while ((System.currentTimeMillis() - start) < 1000) {
            if (uimonitor.isCanceled()) {
                sendBreak();
                handleCancel();
                return false;
            }

            temp = getCurReceived();
            if (temp.indexOf("[EOT](OK)") != -1) {
                return true;
            } else if (temp.indexOf("[EOT](ERROR)") != -1) {
                returnError(Messages.ERROR_INFO_Failed_To_Execute_Command);
                return false;
            }
        }

        // A marker cut off part way, such as text ending in "[EOT](O", starts a second wait of up
        // to 1 s, polled every 30 ms, for the rest of it.
        boolean result = (temp.indexOf("[EOT](OK)") == -1 && temp.indexOf("[EOT](O") != -1) ||
                (temp.indexOf("[EOT](ERROR)") == -1 && temp.indexOf("[EOT](E") != -1);
        if (result) {
            start = System.currentTimeMillis();
            while (temp.indexOf("[EOT](OK)") == -1 && temp.indexOf("[EOT](ERROR)") == -1) {
                if (System.currentTimeMillis() - start < 1000) {
                    if (uimonitor.isCanceled()) {
                        sendBreak();
                        handleCancel();
                        return false;
                    }
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                    }
                    temp = getCurReceived();
                } else {
                    break;
                }
            }
        }

        temp = getCurReceived();
        String subSequence;
        if (temp.length() > offset) {
            subSequence = temp.subSequence(offset, temp.length()).toString();
            received(subSequence);
        }
        boolean hasError = temp.indexOf("ERROR") != -1 || temp.indexOf("[EOT](E") != -1;
        if (hasError) {
            returnError(Messages.ERROR_INFO_Failed_To_Execute_Command);
            return false;
        }

        if (temp.indexOf("[EOT](OK)") != -1) {
            return true;
        }
        // The timeout exception is caught on the spot, so the caller only ever sees false.
        try {
            throw new ReceiveTimeOutException("Send command timeout : " + totalTimeout);
        } catch (ReceiveTimeOutException e) {
        }
        return false;
    }

    /**
     * @param tftpcommand
     * @param totalTimeout
     * @return
     * @throws ReceiveTimeOutException
     */
    private boolean checkTimeout(String tftpcommand, long totalTimeout) throws ReceiveTimeOutException {
        // Handles the TFTP idle timeout: load and uplo commands return true, and any other command
        // turns the TFTP light red and throws ReceiveTimeOutException. The timeout figure appears
        // in the message in debug mode only.
        StringBuilder sb = new StringBuilder(Messages.ERROR_INFO_Failed_To_Execute_TFTPCommand);
        sb.append("(" + tftpcommand);
        if (ToolUtils.isDebugOn()) {
            sb.append("\ttimeout=" + totalTimeout / 1000 + "s");
        }
        sb.append(")");

        // for load and uplo the length and timeout is variable, not throw TimeoutException
        if (ToolUtils.isDebugOn()) {
            println(sb.toString());
        }

        boolean loadOrUplo = tftpcommand.startsWith("load") || tftpcommand.startsWith("uplo");
        if (loadOrUplo) { return true; }

        updateTftpLightToAbnormal();

        throw new ReceiveTimeOutException(sb.toString());
    }

    private void updateTftpLightToAbnormal() {
        // Only moves normal to abnormal. Without a TFTP key in lightCurrentStateMap (initLightState
        // puts it only while the light view is open) the state counts as init.
        if (UnknownDevice.isOpenLightDebug() && lightCurrentStateMap.getOrDefault(Light_E.TFTP.name(), Light_State_E.init.ordinal()).equals(Light_State_E.normal.ordinal())) {
            lightCurrentStateMap.put(Light_E.TFTP.name(), Light_State_E.abnormal.ordinal());

            if (getLightView() != null) {
                updateLightColor(getLightView().getTftplbl(), lightCurrentStateMap.get(Light_E.TFTP.name()));
            }

        }
    }

    /**
     * Moves the TFTP light to normal from any other state, a missing key included. When it is
     * already normal nothing is repainted, so a stream of "#" chunks paints it only once.
     */
    private void updateTftpLightToNormal() {
        if (UnknownDevice.isOpenLightDebug() && !lightCurrentStateMap.getOrDefault(Light_E.TFTP.name(), Light_State_E.init.ordinal()).equals(Light_State_E.normal.ordinal())) {
            lightCurrentStateMap.put(Light_E.TFTP.name(), Light_State_E.normal.ordinal());

            if (getLightView() != null) {
                updateLightColor(getLightView().getTftplbl(), lightCurrentStateMap.get(Light_E.TFTP.name()));
            }

        }
    }

    /**
     * Receive length bytes from socket.
     *
     * @param buffer buffer to store the data.
     * @param length length of the bytes should receive.
     * @return number of bytes receive successfully.
     * @throws IOException
     */
    public int socketReceiveBytes(StringBuilder buffer, int length) throws IOException {
        // Non-blocking: reads up to length bytes only when the socket reports data available, and
        // returns 0 otherwise. Each byte is cast to char with sign extension, so 0xAA arrives as
        // 0xFFAA and readers mask with 0xFF.
        assert (buffer != null);

        byte[] bytes = new byte[length];

        if (SOCKET_IN != null && SOCKET_IN.available() > 0) {
            int read = SOCKET_IN.read(bytes, 0, length);
            for (int i = 0; i < read; i++) {
                buffer.append((char) bytes[i]);
            }
            return read;
        } else {
            return 0;
        }

    }

    /**
     * Receive length bytes from socket.
     *
     * @param buffer buffer to store the data.
     * @param length length of the bytes should receive.
     * @throws IOException
     */
    public void receiveBytesStr(StringBuilder buffer, int length) throws IOException {
        // Socket mode only: drains everything available, in chunks of length bytes, into buffer.
        // In serial mode it does nothing.
        assert (buffer != null);

        byte[] bytes = new byte[length];

        if (CommonBurner.isSocketTransfer) {
            while (SOCKET_IN != null && SOCKET_IN.available() > 0) {
                int read = SOCKET_IN.read(bytes);
                for (int i = 0; i < read; i++) {
                    char datachar = (char) bytes[i];
                    if (buffer != null) {
                        buffer.append(datachar);
                    }
                }
            }
        }
    }

    /**
     * Receive length bytes from socket or serial port.
     *
     * @param buffer buffer to store the data.
     * @param length length of the bytes should receive.
     * @return number of bytes receive successfully.
     * @throws IOException
     */
    public int receiveBytes(StringBuilder buffer, int length) throws IOException {
        // Socket mode reads what is available, up to length bytes. Serial mode asks the library
        // for length bytes, appends the non-zero ones and returns length even if some were zeros;
        // a failed read returns 0 and, in debug mode, prints the buffer.
        assert (buffer != null);

        byte[] bytes = new byte[length];

        if (CommonBurner.isSocketTransfer) {
            if (SOCKET_IN != null && SOCKET_IN.available() > 0) {
                int read = SOCKET_IN.read(bytes, 0, length);
                for (int i = 0; i < read; i++) {
                    buffer.append((char) bytes[i]);
                }

                return read;
            }
        } else {
            boolean result = CallLibBootromWorker.RecevieBytes(CallLibBootromWorker.getComFd(), bytes, length);
            if (result) {
                for (int i = 0; i < bytes.length; i++) {
                    if (bytes[i] != 0) {
                        buffer.append((char) bytes[i]);
                    }
                }

                return length;
            } else {
                if (ToolUtils.isDebugOn()) {
                    println("serial receive datas:" + new String(bytes, Charset.defaultCharset()));
                }
            }
        }

        return 0;
    }

    /**
     * Receive length bytes from i2c.
     *
     * @param buffer buffer to store the data.
     * @param length length of the bytes should receive.
     * @return whether receive successfully
     * @throws IOException
     */
    public boolean receiveBytesByI2c(StringBuilder buffer, int length) throws IOException {
        // Reads length bytes with an I2C read-only transfer that writes no data, and appends the
        // non-zero bytes; returns the transfer's result.
        assert (buffer != null);
        byte[] bytes = new byte[length];

        boolean result = I2cCommand.sendI2cCmdForBootrom(0, null, length, bytes, 0, this);
        if (result) {
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] != 0) {
                    buffer.append((char) bytes[i]);
                }
            }
            return result;
        } else {
            return result;
        }

    }

    /**
     * Receive length bytes from udp.
     */
    private int receiveBytesByUdp(StringBuilder buffer, int length) {
        // Appends the non-zero bytes among the first recvLen returned by the library and returns
        // recvLen; a zero or negative count appends nothing.
        byte[] bytes = new byte[length];

        int recvLen = CallLibBootromWorker.UdpRecevieData(bytes, length);
        for (int i = 0; i < recvLen; i++) {
            if (bytes[i] != 0) {
                buffer.append((char) bytes[i]);
            }
        }

        return recvLen;
    }

    /**
     * Receive length bytes from usb.
     *
     * @param buffer buffer to store the data.
     * @param length length of the bytes should receive.
     * @return whether receive successfully
     * @throws IOException
     */
    public boolean receiveBytesByUsb(StringBuilder buffer, int length, TransferWay transferWay) throws IOException {
        // Appends the non-zero bytes of a USB read of length bytes; on failure nothing is
        // appended.
        assert (buffer != null);
        byte[] bytes = new byte[length];

        boolean result = CallLibUSBWorker.recvDataUsb(bytes, length, transferWay);
        if (result) {
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] != 0) {
                    buffer.append((char) bytes[i]);
                }
            }
            return result;
        } else {
            return result;
        }

    }

    /**
     * Relies on the count returned by recvDataUsbIgnore and appends the non-zero bytes among the
     * first recvLen.
     */
    public int receiveBytesByUsbIgnore(StringBuilder buffer, int length, TransferWay transferWay) throws IOException {
        assert (buffer != null);
        byte[] bytes = new byte[length];

        int recvLen = CallLibUSBWorker.recvDataUsbIgnore(bytes, length, transferWay);
        for (int i = 0; i < recvLen; i++) {
            if (bytes[i] != 0) {
                buffer.append((char) bytes[i]);
            }
        }

        return recvLen;
    }

    /**
     * Send command with data bytes length.
     *
     * @param pBuffer data should be sent.
     * @return number of bytes last sent.
     * @throws IOException
     */
    public int sendBytes(byte[] pBuffer) throws IOException {
        // Socket mode writes and flushes the whole buffer and returns its length, so failures
        // surface as IOException. Serial mode returns 0 when the library send fails. Callers
        // compare the result with the buffer length.
        assert (pBuffer != null);
        if (CommonBurner.isSocketTransfer) {
            SOCKET_OUT.write(pBuffer);
            SOCKET_OUT.flush();
        } else {
            boolean result = CallLibBootromWorker.SendBytes(CallLibBootromWorker.getComFd(), pBuffer, pBuffer.length);
            if (!result) { return 0; }
        }
        return pBuffer.length;
    }

    /**
     * Drains all available socket bytes in reads of 1 KiB; a null buffer discards them. IO errors
     * are printed in debug mode only.
     */
    public final void onSocketAdataAvailable(StringBuilder currrent) {
        byte[] bytes = new byte[1024];
        try {
            while (SOCKET_IN.available() > 0) {
                int read = SOCKET_IN.read(bytes);
                for (int i = 0; i < read; i++) {
                    char datachar = (char) bytes[i];
                    if (currrent != null) {
                        currrent.append(datachar);
                    }
                }
            }
        } catch (IOException e) {
            if (ToolUtils.isDebugOn()) {
                println("io exception occurs while receiving data :" + e.getMessage());
            }
        }
    }

    /**
     * Drains the socket into serialReceived; outside socket mode it does nothing.
     */
    public final void onAdataAvailableStr() {
        try {
            receiveBytesStr(serialReceived, SERIAL_RECEIVED_LENGTH);
        } catch (IOException e) {
            if (ToolUtils.isDebugOn()) {
                println("io exception occurs while receiving data :" + e.getMessage());
            }
        }
    }

    /**
     * When data is available.
     *
     * @param curReceived
     */
    public final void onAdataAvailable(StringBuilder curReceived) {
        // Reads up to 4096 bytes into curReceived through receiveBytes, from the socket or the
        // serial port; errors are swallowed and printed in debug mode only.
        try {
            receiveBytes(curReceived, SERIAL_RECEIVED_LENGTH);
        } catch (IOException e) {
            if (ToolUtils.isDebugOn()) {
                println("io exception occurs while receiving data :" + e.getMessage());
            }
        }
    }

    /**
     * Receive length bytes from SerialPort.
     *
     * @param buffer buffer to store the data.
     * @param length length of the bytes should receive.
     * @return whether receive successfully
     * @throws IOException
     */
    public boolean receiveBytesBySerial(StringBuilder buffer, int length) throws IOException {
        // Uses RecevieData rather than the RecevieBytes used by receiveBytes, and appends the
        // non-zero bytes on success. In debug mode the whole buffer is printed, even after a
        // failed read.
        assert (buffer != null);
        byte[] bytes = new byte[length];

        boolean result = CallLibBootromWorker.RecevieData(CallLibBootromWorker.getComFd(), bytes, length);
        if (result) {
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] != 0) {
                    buffer.append((char) bytes[i]);
                }
            }
        }

        if (ToolUtils.isDebugOn()) {
            println("serial receive data :" + new String(bytes, Charset.defaultCharset()));
        }

        return result;

    }

    /**
     * Extracts a DDR free-memory value from reply text such as the one getDDRFreeParam() returns.
     * For UsbAndSerial, or USBNonNude on BRANCH1_CA_N chips, the reply is split by position:
     * baseaddr is the text between the last ")" and the next ":", and any other key is the text
     * after the last ":". Otherwise the value follows key and ends at the next space or CRLF:
     * "baseaddr:0x81000000 size:0x2000000\r\n" gives "0x81000000" for baseaddr: and "0x2000000"
     * for size:.
     */
    protected String getDDRFreeParam(String key, String received, TransferWay transferWay) {
        if (received == null) { return null; }

        String strDDRFreeSize = null;
        int startIndex = 0;
        int endIndex = 0;

        if (transferWay == TransferWay.UsbAndSerial || (FastbootView.isBRANCH1_CA_N_Series() && transferWay == TransferWay.USBNonNude)) {

            if (key.equalsIgnoreCase(BASE_ADDR)) {
                startIndex = received.lastIndexOf(")") + 1;
                if (-1 == startIndex) { return strDDRFreeSize; }

                endIndex = received.indexOf(":", startIndex);
            } else {
                startIndex = received.lastIndexOf(":") + 1;
                if (-1 == startIndex) { return strDDRFreeSize; }

                endIndex = received.length();
            }

            if (-1 == endIndex) { return strDDRFreeSize; }

            strDDRFreeSize = received.substring(startIndex, endIndex);

        } else {
            startIndex = received.indexOf(key);
            if (-1 == startIndex) { return strDDRFreeSize; }

            // The search for the space starts at the key, so keys must not contain a space; a
            // value at the end of a line falls back to the CRLF.
            endIndex = received.indexOf(" ", startIndex);

            if (-1 == endIndex) {
                endIndex = received.indexOf("\r\n", startIndex);

                if (-1 == endIndex) { return strDDRFreeSize; }
            }

            strDDRFreeSize = received.substring(startIndex + key.length(), endIndex);

        }

        return strDDRFreeSize;
    }

    /**
     * Parses hex with or without a lowercase "0x" prefix, so "0x2000000" gives 33554432. null
     * gives 0, and any other text, an uppercase "0X" prefix included, throws
     * NumberFormatException.
     */
    protected long parseLong(String strDDRFreeSize) {
        if (strDDRFreeSize == null) { return 0; }
        if (strDDRFreeSize.startsWith("0x")) {
            strDDRFreeSize = strDDRFreeSize.substring(strDDRFreeSize.indexOf("0x") + "0x".length());
        }
        return Long.parseLong(strDDRFreeSize, HEX);
    }

    /**
     * get ddr free parameter through the serial port.
     *
     * @return
     */
    protected String getDDRFreeParamBySerial() throws IOException, ReceiveTimeOutException {

        // The CAM product line, taken here from the view's chip type, has no DDR free query and
        // returns null. Otherwise the command goes through the serial-specific send, and on
        // success the whole accumulated serial text is returned for parsing.
        String chipType = FastbootView.getCurrentChipType();
        if (ProductLine.PRODUCTLINE.CAM.name().equalsIgnoreCase(chipType)) { return null; }

        INFOCommand ddrFreeCommand = INFOCommand.getDDRFree();
        if (sendCommandDontCareEOTBySerial(ddrFreeCommand.getCommand(), ddrFreeCommand.getTimeout())) { return getCurSerialReceived(); }
        return null;
    }

    /**
     * get ddr free parameter.
     *
     * @return
     */
    protected String getDDRFreeParam() throws IOException, ReceiveTimeOutException {

        // Same query over the current transfer way, with the product line taken from ToolUtils. On
        // success it returns the text from getCurReceived, which for UDP holds only the latest
        // chunk.
        if (ProductLine.PRODUCTLINE.CAM == ToolUtils.getProductLine()) { return null; }

        INFOCommand ddrFreeCommand = INFOCommand.getDDRFree();
        if (sendCommandDontCareEOT(ddrFreeCommand.getCommand(), ddrFreeCommand.getTimeout())) { return getCurReceived(); }
        return null;
    }

    /**
     * For devices that burn through the bootrom library, looks for the first image-check error in
     * the received text, in a fixed order from head area format to aux code execution. The first
     * hit marks the flash/image match light abnormal in the map, without repainting, and records
     * the matching error. Empty text or a bare "(OK)" is ignored.
     */
    protected void readAuxAreaForLibBootrom(String recieved) {
        if (recieved.length() > 0 && !recieved.equalsIgnoreCase("(OK)") && ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
            if (recieved.toString().contains(HEAD_AREA_FORMAT_ERR)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
                returnError(Messages.ERROR_INFO_HEAD_AREA_FORMAT_ERR);
                return;
            }
            if (recieved.toString().contains(VERIFY_KEY_AREA_FAILED)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());

                returnError(Messages.ERROR_INFO_VERIFY_KEY_AREA_FAILED);
                return;
            }
            if (recieved.toString().contains(AUX_AREA_FORMAT_ERR)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());

                returnError(Messages.ERROR_INFO_AUX_AREA_FORMAT_ERR);
                return;
            }
            if (recieved.toString().contains(VERIFY_AUX_CODE_FAILED)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());

                returnError(Messages.ERROR_INFO_VERIFY_AUX_CODE_FAILED);
                return;
            }
            if (recieved.toString().contains(VERIFY_AUX_AREA_FAILED)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());

                returnError(Messages.ERROR_INFO_VERIFY_AUX_AREA_FAILED);
                return;
            }
            if (recieved.toString().contains(VERIFY_PARAM_AREA_FAILED)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());

                returnError(Messages.ERROR_INFO_VERIFY_PARAM_AREA_FAILED);
                return;
            }
            if (recieved.toString().contains(PARAM_LEN_ERR)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());

                returnError(Messages.ERROR_INFO_PARAM_LEN_ERR);
                return;
            }
            if (recieved.toString().contains(AUX_CODE_EXEC_FAILED)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());

                returnError(Messages.ERROR_INFO_AUX_CODE_EXEC_FAILED);
                return;
            }
        }
    }

    /**
     * After a NAK with light debugging on: "Bootrom start" in the text marks the CPU normal,
     * otherwise the serial light becomes abnormal. The boot medium and read-error lights come from
     * the device-specific parser, and the BOOTROM light always ends abnormal before all lights are
     * repainted. Empty text changes nothing.
     */
    protected void readBootromInfoNACK(String temp) {
        // light update serial port debug err
        if (UnknownDevice.isOpenLightDebug()) {
            if (temp.length() > 0) {
                if (temp.contains(BOOTROM_START)) {
                    received(BOOTROM_START);
                    lightCurrentStateMap.put(Light_E.CPU.name(), Light_State_E.normal.ordinal());
                } else {
                    lightCurrentStateMap.put(Light_E.SERIAL.name(), Light_State_E.abnormal.ordinal());
                }

                if (((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
                    updateBootromForLib(temp);
                } else {
                    updateLightNACK(temp);
                }
                lightCurrentStateMap.put(Light_E.BOOTROM.name(), Light_State_E.abnormal.ordinal());
                updateLightState();

            }
        }

    }

    /**
     * Sets the boot-from label for each medium named, so the last one wins when several appear,
     * and marks BOOTROM abnormal when none is named. The eMMC and SD read lights turn red only
     * when their read-error text appears.
     */
    private static void updateLightNACK(String temp) {
        if (temp.contains(BOOTROM_FROM_NAND)) {
            received(BOOTROM_FROM_NAND);
            updateBootFromLbl("Nand");
        }
        if (temp.contains(BOOTROM_FROM_EMMC)) {
            received(BOOTROM_FROM_EMMC);
            updateBootFromLbl("eMMC");
        }
        if (temp.contains(BOOTROM_FROM_SD)) {
            received(BOOTROM_FROM_SD);
            updateBootFromLbl("SD");
        }
        if (!temp.contains(BOOTROM_FROM_NAND) && !temp.contains(BOOTROM_FROM_EMMC) && !temp.contains(BOOTROM_FROM_SD)) {
            lightCurrentStateMap.put(Light_E.BOOTROM.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(BOOTROM_READ_EMMC_ERROR)) {
            received(BOOTROM_READ_EMMC_ERROR);
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
        }
        if (temp.contains(BOOTROM_READ_SD_ERROR)) {
            received(BOOTROM_READ_SD_ERROR);
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());
        }
    }

    /**
     * Library-boot version, keyed on the "Boot Media:" lines and the init and read error texts.
     * The net effect of the chained checks is that READ_EMMC is abnormal when any of the three
     * eMMC error texts appears and normal otherwise, and READ_SD behaves the same way for the SD
     * texts.
     */
    private static void updateBootromForLib(String temp) {
        if (temp.contains(BOOTROM_START)) {
            lightCurrentStateMap.put(Light_E.CPU.name(), Light_State_E.normal.ordinal());
        }
        if (temp.contains(BOOTROM_MEDIA_SPI)) {
            updateBootFromLbl("SPI");
        }
        if (temp.contains(BOOTROM_MEDIA_NAND)) {
            updateBootFromLbl("NAND");
        }
        if (temp.contains(BOOTROM_MEDIA_SD)) {
            updateBootFromLbl("SD");
        }
        if (temp.contains(BOOTROM_MEDIA_EMMC)) {
            updateBootFromLbl("eMMC");
        }
        if (temp.contains(EMMC_INIT_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
        }
        if (temp.contains(EMMC_READ_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.abnormal.ordinal());
        } else if (!temp.contains(EMMC_INIT_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
        }
        if (temp.contains(EMMC_NORMAL_READ_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.abnormal.ordinal());
        } else if (!temp.contains(EMMC_INIT_ERR) && !temp.contains(EMMC_READ_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
        }

        if (temp.contains(SD_INIT_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());
        }
        if (temp.contains(SD_READ_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.abnormal.ordinal());
        } else if (!temp.contains(SD_INIT_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());
        }

        if (temp.contains(SD_NORMAL_READ_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.abnormal.ordinal());
        } else if (!temp.contains(SD_INIT_ERR) && !temp.contains(SD_READ_ERR)) {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());
        }
    }

    /**
     * After an ACK with light debugging on, CPU and BOOTROM become normal. Non-empty text is
     * parsed for the boot medium and read errors, and serialReceived is then cleared; empty text
     * sets both read lights to normal. All lights are then repainted.
     */
    protected void readBootromInfoAck(String temp) {
        // light update serial port ok
        if (UnknownDevice.isOpenLightDebug()) {
            lightCurrentStateMap.put(Light_E.CPU.name(), Light_State_E.normal.ordinal());

            if (temp.length() > 0) {
                if (((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
                    updateBootromForLib(temp);
                } else {
                    updateBootromACK(temp);
                }
                deleteContent(serialReceived);
            } else {
                lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
                lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());

            }
            lightCurrentStateMap.put(Light_E.BOOTROM.name(), Light_State_E.normal.ordinal());
            updateLightState();
        }

    }

    /**
     * Same checks as updateLightNACK, but echoed with a trailing newline, and BOOTROM is not
     * marked abnormal when no medium is named.
     */
    private static void updateBootromACK(String temp) {
        if (temp.contains(BOOTROM_START)) {
            receivedln(BOOTROM_START);
            lightCurrentStateMap.put(Light_E.CPU.name(), Light_State_E.normal.ordinal());
        }
        if (temp.contains(BOOTROM_FROM_NAND)) {
            receivedln(BOOTROM_FROM_NAND);
            updateBootFromLbl("NAND");
        }
        if (temp.contains(BOOTROM_FROM_EMMC)) {
            receivedln(BOOTROM_FROM_EMMC);
            updateBootFromLbl("eMMC");
        }
        if (temp.contains(BOOTROM_FROM_SD)) {
            receivedln(BOOTROM_FROM_SD);
            updateBootFromLbl("SD");
        }
        if (temp.contains(BOOTROM_READ_EMMC_ERROR)) {
            receivedln(BOOTROM_READ_EMMC_ERROR);
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), Light_State_E.normal.ordinal());
        }
        if (temp.contains(BOOTROM_READ_SD_ERROR)) {
            receivedln(BOOTROM_READ_SD_ERROR);
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.abnormal.ordinal());
        } else {
            lightCurrentStateMap.put(Light_E.READ_SD.name(), Light_State_E.normal.ordinal());
        }
    }

    /**
     * DDR init failed: paints DDR_INIT red at once, then parses the training log.
     */
    protected void readBootromAndDDrNAck(String temp) {

        if (UnknownDevice.isOpenLightDebug()) {
            lightCurrentStateMap.put(Light_E.DDR_INIT.name(), Light_State_E.abnormal.ordinal());
            if (getLightView() != null) {
                updateLightColor(getLightView().getDdrInitLbl(), lightCurrentStateMap.get(Light_E.DDR_INIT.name()));
            }

            readDdrTrainingInfo(temp);
        }
    }

    /**
     * DDR init passed: paints DDR_INIT green and parses the training log. It reads the lightView
     * field directly, which holds the same object that getLightView returns.
     */
    protected void readBootromAndDDrAck(String temp) {

        if (UnknownDevice.isOpenLightDebug()) {
            lightCurrentStateMap.put(Light_E.DDR_INIT.name(), Light_State_E.normal.ordinal());
            if (lightView != null) {
                updateLightColor(lightView.getDdrInitLbl(), lightCurrentStateMap.get(Light_E.DDR_INIT.name()));
            }

            readDdrTrainingInfo(temp);
        }
    }

    /**
     * Picks the set of training markers according to whether the device burns through the bootrom
     * library, then repaints all lights.
     */
    protected void readDdrTrainingInfo(String temp) {

        if (temp.length() > 0 && !temp.equalsIgnoreCase("(OK)")) {
            if (((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
                supportLibBootrom(temp);
            } else {
                notSupportLibBootrom(temp);
            }
            // Abnormal is kept once set: a later clean log does not turn it back to normal, and
            // only initLightState resets it. A state not stored yet counts as init.
            if (lightCurrentStateMap.getOrDefault(Light_E.DDR_TRAINING.name(), Light_State_E.init.ordinal()) != Light_State_E.abnormal.ordinal()) {
                lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.normal.ordinal());
            }

        } else {

            // Empty text or a bare "(OK)" sets DDR_TRAINING to normal, even when it was abnormal.
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.normal.ordinal());

        }

        updateLightState();
    }

    /**
     * Marks DDR training abnormal when the text holds any of the legacy training markers; "DDRTR"
     * counts only together with "Err". It never sets normal, so an earlier abnormal state stays.
     */
    public static void notSupportLibBootrom(String temp) {
        if (temp.contains(DDRTRINING_SWL)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDRTRINING_SGA)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDRTRINING_HGA)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDRTRINING_HRD)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDRTRINING_SRD)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDRTRINING_SWD)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDRTRINING_DDR_FAILED)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDR_DDRE)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());

        }
        if (temp.contains(DDR_DDRTR) && temp.contains(DDR_Err)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
    }

    /**
     * Library-boot markers: any of the listed error texts, or "DDRE", marks training abnormal. It
     * never sets normal.
     */
    public static void supportLibBootrom(String temp) {
        if (temp.contains(DDR_WL_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDR_HWG_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDR_GATE_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDR_DDRT_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDR_HWRD_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDR_MPR_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDR_DATAEYE_ERR)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
        if (temp.contains(DDR_DDRE)) {
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), Light_State_E.abnormal.ordinal());
        }
    }

    /**
     * Uses the same markers as supportLibBootrom and notSupportLibBootrom, but only to decide
     * whether to echo the whole text as board output; the lights are not touched. A clean log
     * prints nothing.
     */
    protected void outDdrTrainingInfo(String temp) {
        if (temp.length() > 0 && !temp.equalsIgnoreCase("(OK)")) {
            boolean isddrSuccess = true;
            if (((UnknownDevice) burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {

                if (temp.contains(DDR_WL_ERR)) {
                    isddrSuccess = false;

                }
                if (temp.contains(DDR_HWG_ERR)) {
                    isddrSuccess = false;

                }
                if (temp.contains(DDR_GATE_ERR)) {
                    isddrSuccess = false;

                }
                if (temp.contains(DDR_DDRT_ERR)) {
                    isddrSuccess = false;

                }
                if (temp.contains(DDR_HWRD_ERR)) {
                    isddrSuccess = false;

                }
                if (temp.contains(DDR_MPR_ERR)) {
                    isddrSuccess = false;

                }
                if (temp.contains(DDR_DATAEYE_ERR)) {
                    isddrSuccess = false;

                }
                if (temp.contains(DDR_DDRE)) {
                    isddrSuccess = false;

                }
            } else {

                if (temp.contains(DDRTRINING_SWL)) {
                    isddrSuccess = false;

                }
                if (temp.contains(DDRTRINING_SGA)) {
                    isddrSuccess = false;

                }
                if (temp.contains(DDRTRINING_HGA)) {
                    isddrSuccess = false;

                }
                if (temp.contains(DDRTRINING_HRD)) {
                    isddrSuccess = false;

                }
                if (temp.contains(DDRTRINING_SRD)) {
                    isddrSuccess = false;

                }
                if (temp.contains(DDRTRINING_SWD)) {
                    isddrSuccess = false;

                }
                if (temp.contains(DDRTRINING_DDR_FAILED)) {
                    isddrSuccess = false;

                }
                if (temp.contains(DDR_DDRE)) {
                    isddrSuccess = false;

                }
                if (temp.contains(DDR_DDRTR) && temp.contains(DDR_Err)) {
                    isddrSuccess = false;
                }
            }
            if (!isddrSuccess) {
                received(temp);
            }
        }
    }

    /**
     * Updates light states from the fastboot start-up log; it does not check the light debug
     * switch itself. Flash detection sets the NAND and eMMC lights, and FLASH_AND_IMAGE_MATCH
     * compares the detected flash with the boot medium parsed from "Boot Media:". The eMMC checks
     * run after the NAND checks and overwrite the match light when an eMMC marker is present: a
     * found NAND controller with medium EMMC first sets it abnormal, then a found eMMC card sets
     * it back to normal.
     */
    protected static void readBootInfo(String temp) {

        if (temp.length() > 0) {
            if (temp.contains(FASTBOOT_START)) {
                lightCurrentStateMap.put(Light_E.BOOTROM.name(), Light_State_E.normal.ordinal());
                lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(), Light_State_E.normal.ordinal());
            }
            if (temp.contains(FASTBOOT_NO_CURRENT_START)) {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
            } else {
                lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
            }
            // Parsed before the flash checks because they compare against it; it stays null when
            // the text has no complete "Boot Media:" line, and then the match light keeps the
            // value set above.
            fastbootFromFlash = getBootFrom(temp);

            if (temp.contains(FASTBOOT_NO_NAND_FLASH)) {
                lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.warn.ordinal());
                if (fastbootFromFlash != null) {
                    if (fastbootFromFlash.equalsIgnoreCase("nand")) {
                        lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
                    } else {
                        lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
                    }
                }

            } else if (temp.contains(FASTBOOT_HAVE_NAND_FLASH_MFC) || temp.contains(FASTBOOT_HAVE_NAND_FLASH_OTHER)) {
                lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.normal.ordinal());
                if (fastbootFromFlash != null && fastbootFromFlash.equalsIgnoreCase("emmc")) {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
                } else {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
                }
            } else if (temp.contains("start download process.")) {
                // Neither NAND marker was seen but a download has already started, so the NAND
                // light is shown as warn.
                lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), Light_State_E.warn.ordinal());
            }
            if (temp.contains(FASTBOOT_NO_EMMC_FLASH)) {
                lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.warn.ordinal());
                if (fastbootFromFlash != null) {

                    if (fastbootFromFlash.equalsIgnoreCase("emmc")) {
                        lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
                    } else {
                        lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
                    }
                }
            } else if (temp.contains(FASTBOOT_HAVE_EMMC_FLASH)) {
                lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.normal.ordinal());
                if (fastbootFromFlash != null && fastbootFromFlash.equalsIgnoreCase("nand")) {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
                } else {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.normal.ordinal());
                }
            } else if (temp.contains("start download process.")) {
                lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), Light_State_E.warn.ordinal());
            }
            updateLightState();
        }
    }

    /**
     * Repaints eleven lights from the map; TFTP is painted only by its own helpers and by
     * initLightState. Each get is unboxed to an int, so a missing key throws NullPointerException,
     * which means initLightState must have filled the map first. Skipped on the command line and
     * when there is no light view.
     */
    protected static void updateLightState() {

        if (ToolUtils.isCmdLine()) { return; }
        if (getLightView() != null) {
            updateLightColor(getLightView().getSerialLbl(), lightCurrentStateMap.get(Light_E.SERIAL.name()));
            updateLightColor(getLightView().getCpuLbl(), lightCurrentStateMap.get(Light_E.CPU.name()));
            updateLightColor(getLightView().getBootromLbl(), lightCurrentStateMap.get(Light_E.BOOTROM.name()));
            updateLightColor(getLightView().getReadEmmcLbl(), lightCurrentStateMap.get(Light_E.READ_EMMC.name()));
            updateLightColor(getLightView().getReadSDLbl(), lightCurrentStateMap.get(Light_E.READ_SD.name()));
            updateLightColor(getLightView().getDdrInitLbl(), lightCurrentStateMap.get(Light_E.DDR_INIT.name()));
            updateLightColor(getLightView().getDdrTrainingLbl(), lightCurrentStateMap.get(Light_E.DDR_TRAINING.name()));
            updateLightColor(getLightView().getFastbootStartLbl(), lightCurrentStateMap.get(Light_E.FASTBOOT_START.name()));
            updateLightColor(getLightView().getFlashTypeMatchLbl(), lightCurrentStateMap.get(Light_E.FLASH_AND_IMAGE_MATCH.name()));
            updateLightColor(getLightView().getEmmcFlash(), lightCurrentStateMap.get(Light_E.FLASH_EMMC.name()));
            updateLightColor(getLightView().getNandFlash(), lightCurrentStateMap.get(Light_E.FLASH_NAND.name()));
        }
    }

    /**
     * Sets SERIAL to abnormal and paints it red, only in the UI with light debugging on; the NAK
     * branches of the frame loops call it.
     */
    protected static void updateSerialLightToError() {
        if (ToolUtils.isCmdLine()) { return; }
        if (UnknownDevice.isOpenLightDebug()) {
            lightCurrentStateMap.put(Light_E.SERIAL.name(), Light_State_E.abnormal.ordinal());

            if (getLightView() != null) {
                updateLightColor(getLightView().getSerialLbl(), lightCurrentStateMap.get(Light_E.SERIAL.name()));
            }

        }

    }

    /**
     * Counterpart that sets SERIAL to normal and paints it green under the same conditions.
     */
    protected static void updateSerialLightToRight() {
        if (ToolUtils.isCmdLine()) { return; }

        if (UnknownDevice.isOpenLightDebug()) {
            lightCurrentStateMap.put(Light_E.SERIAL.name(), Light_State_E.normal.ordinal());

            if (getLightView() != null) {
                updateLightColor(getLightView().getSerialLbl(), lightCurrentStateMap.get(Light_E.SERIAL.name()));
            }

        }

    }

    /**
     * Resets all twelve lights, TFTP included, to init in the map and paints them white on screen,
     * only in the UI and when the stored view is a LightView. Until this runs, the map can lack
     * keys that updateLightState reads.
     */
    protected void initLightState() {

        if (ToolUtils.isCmdLine()) { return; }
        int init = Light_State_E.init.ordinal();

        if (view != null && view instanceof LightView) {
            LightView lightView = (LightView) view;
            lightCurrentStateMap.put(Light_E.SERIAL.name(), init);
            lightCurrentStateMap.put(Light_E.CPU.name(), init);
            lightCurrentStateMap.put(Light_E.BOOTROM.name(), init);
            lightCurrentStateMap.put(Light_E.READ_EMMC.name(), init);
            lightCurrentStateMap.put(Light_E.READ_SD.name(), init);

            lightCurrentStateMap.put(Light_E.DDR_INIT.name(), init);
            lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(), init);

            lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(), init);
            lightCurrentStateMap.put(Light_E.FLASH_NAND.name(), init);
            lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(), init);
            lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), init);
            lightCurrentStateMap.put(Light_E.TFTP.name(), init);

            updateLightColor(lightView.getSerialLbl(), lightCurrentStateMap.get(Light_E.SERIAL.name()));
            updateLightColor(lightView.getCpuLbl(), lightCurrentStateMap.get(Light_E.CPU.name()));
            updateLightColor(lightView.getBootromLbl(), lightCurrentStateMap.get(Light_E.BOOTROM.name()));
            updateLightColor(lightView.getReadEmmcLbl(), lightCurrentStateMap.get(Light_E.READ_EMMC.name()));
            updateLightColor(lightView.getReadSDLbl(), lightCurrentStateMap.get(Light_E.READ_SD.name()));
            updateLightColor(lightView.getDdrInitLbl(), lightCurrentStateMap.get(Light_E.DDR_INIT.name()));
            updateLightColor(lightView.getDdrTrainingLbl(), lightCurrentStateMap.get(Light_E.DDR_TRAINING.name()));
            updateLightColor(lightView.getFastbootStartLbl(), lightCurrentStateMap.get(Light_E.FASTBOOT_START.name()));
            updateLightColor(lightView.getFlashTypeMatchLbl(), lightCurrentStateMap.get(Light_E.FLASH_AND_IMAGE_MATCH.name()));
            updateLightColor(lightView.getEmmcFlash(), lightCurrentStateMap.get(Light_E.FLASH_EMMC.name()));
            updateLightColor(lightView.getNandFlash(), lightCurrentStateMap.get(Light_E.FLASH_NAND.name()));
            updateLightColor(lightView.getTftplbl(), lightCurrentStateMap.get(Light_E.TFTP.name()));
        }
    }

    /**
     * Sets the boot-from label to the localized prefix plus the medium and lays the view out
     * again, on the UI thread; syncExec blocks the caller until that is done. Unlike the color
     * updates, it does not check for a missing light view.
     */
    protected static void updateBootFromLbl(final String bootFromFlash) {
        if (ToolUtils.isCmdLine()) { return; }
        Display.getDefault().syncExec(new Runnable() {

            @Override
            public void run() {
                getLightView().getBootFromLbl().setText(Messages.LightView_BootFrom + " " + bootFromFlash);
                getLightView().getBootFromLbl().redraw();
                getLightView().getComposite().layout();
            }

        });
    }

    /**
     * Sets the CA type label text on the UI thread, skipping a missing view, label or composite
     * and a disposed composite.
     */
    protected void updateCaTypeLbl(final String caType) {
        if (ToolUtils.isCmdLine()) { return; }
        Display.getDefault().syncExec(new Runnable() {

            @Override
            public void run() {
                if (getLightView() != null) {
                    if (getLightView().getCaTypeLbl() != null) {
                        getLightView().getCaTypeLbl().setText(Messages.LightView_CAType + " " + caType);
                        getLightView().getCaTypeLbl().redraw();
                    }
                    if (getLightView().getComposite() != null && !lightView.getComposite().isDisposed()) {
                        getLightView().getComposite().layout();
                    }
                }

            }

        });
    }

    /**
     * Maps the state number to an icon: 0 white, 1 green, 2 red, 3 yellow, anything else white.
     * Each change goes through syncExec, so the calling worker thread waits for the UI thread.
     */
    protected static void updateLightColor(final ImageHyperlink imageHyperlink, int lightState) {
        if (ToolUtils.isCmdLine()) { return; }

        switch (lightState) {
            case 0:
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        imageHyperlink.setImage(Activator.getImage("icons/white_light.png"));
                        imageHyperlink.redraw();
                    }
                });
                break;

            case 1:
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        imageHyperlink.setImage(Activator.getImage("icons/green_light.png"));
                        imageHyperlink.redraw();
                    }
                });
                break;
            case 2:
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        imageHyperlink.setImage(Activator.getImage("icons/red_light.png"));
                        imageHyperlink.redraw();
                    }
                });
                break;
            case 3:
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        imageHyperlink.setImage(Activator.getImage("icons/yellow_light.png"));
                        imageHyperlink.redraw();
                    }
                });
                break;
            default:
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        imageHyperlink.setImage(Activator.getImage("icons/white_light.png"));
                        imageHyperlink.redraw();
                    }
                });
                break;
        }
    }

    /**
     * True when the device's NAND alignment type is "PAGE" in any letter case; false for other
     * device types or when the setting is null.
     */
    protected boolean isPage() {
        if (burner.getBurnContext().getDeviceSetting() instanceof UnknownDevice) {
            UnknownDevice unknownDevice = (UnknownDevice) burner.getBurnContext().getDeviceSetting();
            String nandAlignmentType = unknownDevice.getNandAlignmentType();
            if (nandAlignmentType != null && nandAlignmentType.equalsIgnoreCase("PAGE")) { return true; }
        }
        return false;
    }

    /**
     * Wraps the UI monitor in a SubMonitor of totalWork units, creates the bootrom library worker
     * and registers its print and cancel callbacks with the native bootrom library. JTAG ways also
     * get the JTAG worker and its callbacks, while UsbAndSerial and the USB non-nude ways get a
     * USB worker. Each worker is created before its static callbacks are handed to the library.
     */
    protected void registerJnaFunction(IProgressMonitor uimonitor, int totalWork) {
        SubMonitor subProgressMonitor = SubMonitor.convert(uimonitor, "", totalWork);
        final TransferWay transferWay = burner.getBurnContext().getTransferWay();
        new CallLibBootromWorker(frameSetting, burner, subProgressMonitor);
        LibBootromByJNA.instance.Uart_RegisterPrint(CallLibBootromWorker.callback);
        LibBootromByJNA.instance.Uart_RegisterCancel(CallLibBootromWorker.callbackCancel);

        if (ToolUtils.isJTagTransferMode(burner.getBurnContext().getTransferWay())) { // jtag
            new CallLibJTAGWorker(frameSetting, burner, subProgressMonitor);
            LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
            LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
        } else if (transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay)) {
            new CallLibUSBWorker(frameSetting, burner, subProgressMonitor);
        }
    }

    /**
     * Getter for the flash type .
     *
     * @return the flash type.
     */
    public FlashType getFlashType() {
        return flashType;
    }

    /**
     * Setter for the flash type.
     *
     * @param flashType flash type
     */
    public void setFlashType(FlashType flashType) {
        this.flashType = flashType;
    }

    public static InputStream getSOCKET_IN() {
        return SOCKET_IN;
    }

    public static void setSOCKET_IN(InputStream sOCKET_IN) {
        SOCKET_IN = sOCKET_IN;
    }

    public static OutputStream getSOCKET_OUT() {
        return SOCKET_OUT;
    }

    public static void setSOCKET_OUT(OutputStream sOCKET_OUT) {
        SOCKET_OUT = sOCKET_OUT;
    }

    public static IFastbootProgressMonitor getMonitor() {
        return monitor;
    }

    /**
     * Shared by every worker; print, returnError and handleCancel all read this static field.
     */
    public static void setMonitor(IFastbootProgressMonitor monitor) {
        AbstractBurnerWorker.monitor = monitor;
    }

    public static LightView getLightView() {
        return lightView;
    }

    public static void setLightView(LightView lightView) {
        AbstractBurnerWorker.lightView = lightView;
    }

    public long getSpiBlockSize() {
        return spiBlockSize;
    }

    public void setSpiBlockSize(long spiBlockSize) {
        this.spiBlockSize = spiBlockSize;
    }

    public long getNandBlockSize() {
        return nandBlockSize;
    }

    public void setNandBlockSize(long nandBlockSize) {
        this.nandBlockSize = nandBlockSize;
    }

    public long getPageSize() {
        return pageSize;
    }

    public void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }

    public String getStrNandInfo() {
        return strNandInfo;
    }

    public void setStrNandInfo(String strNandInfo) {
        this.strNandInfo = strNandInfo;
    }

    public static IViewPart getView() {
        return view;
    }

    public static void setView(IViewPart view) {
        AbstractBurnerWorker.view = view;
    }

    /**
     * Connects to the serial server at serialServerIp on the numeric port given in serialPort, and
     * stores the socket and its streams in the shared static fields. Returns null after logging
     * when either argument is null, the port is not a number, the host is unknown or the
     * connection fails.
     */
    public Socket createSocketConnection(String serialServerIp, String serialPort) {
        try {
            if (serialServerIp == null) {
                Log.errorln(Messages.MESSAGE_SERIALSERVER_IP_ERROR);
                return null;
            }

            if (serialPort == null) {
                Log.errorln(Messages.MESSAGE_NUMBERFORMAT_EXCEPTION);
                return null;
            }

            // socket is static. After an exception null is returned and socket keeps the previous
            // connection if there was one. The streams are replaced only on success.
            socket = new Socket(serialServerIp, Integer.parseInt(serialPort));
            setSOCKET_IN(socket.getInputStream());
            setSOCKET_OUT(socket.getOutputStream());
        } catch (NumberFormatException e) {
            Log.errorln(Messages.MESSAGE_NUMBERFORMAT_EXCEPTION);
            return null;

        } catch (UnknownHostException e) {
            Log.errorln(Messages.MESSAGE_UNKNOWHOST_EXCEPTION);
            return null;

        } catch (IOException e) {
            Log.errorln(Messages.IO_EXCEPTION);
            return null;
        }

        return socket;
    }

    /**
     * Sends "reset" without waiting for a reply, except on Branch14_B, BRANCH1_A and
     * Branch3_A_CA_N series chips over a JTAG way, where nothing is sent.
     */
    public void sendResetCommand() throws IOException, ReceiveTimeOutException {
        final TransferWay curTransferWay = burner.getBurnContext().getTransferWay();
        boolean isResetJtag = (FastbootView.isBranch14_BSeries() || FastbootView.isBRANCH1_ASeries() || FastbootView.isBranch3_A_CA_N_Series()) &&
                (curTransferWay == TransferWay.JTAG || curTransferWay == TransferWay.JTAGAndNet || curTransferWay == TransferWay.JTAGAndSerial);

        if (!isResetJtag) {
            String resetCommand = "reset";
            sendCommandNoReturnValue(resetCommand);
        }
    }

    /**
     * The base version reports false and does no USB work.
     */
    protected boolean usbStart(TransferWay transferWay) throws ReceiveTimeOutException, IOException {
        return false;
    }

}
