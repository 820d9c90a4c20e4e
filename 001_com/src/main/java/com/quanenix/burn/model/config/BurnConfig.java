/*
 * Loads burning settings from a burn.config file and from command-line parameters into static
 * fields and two shared objects: a LocalConfig for host-side values and a BoardConfig for the
 * target board. The constructor records the command-line XML path. loadBurnConfig then feeds the
 * file's key/value lines to the inherited property store, optionally adds host names, and runs
 * loadCommonConfig before loadConfigByTransferway. That second step picks the serial,
 * TFTP/network, UDP, JTAG and USB loaders by matching text in the lowercased transfer-way name.
 * The boolean loaders log and return false when a required value is missing or unparsable, and the
 * first false ends the load. Because nearly all state is static, each new instance overwrites what
 * earlier loads left, and other code reads the results through the static getters.
 */
package com.quanenix.burn.model.config;

import com.quanenix.burn.Messages;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.cmdline.CmdLineParam;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.utilitily.ConvertUtils;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.burn.utilitily.IPUtils;
import com.quanenix.burn.utilitily.PropertiesUtility;
import com.quanenix.loader.model.CommonAdapter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.eclipse.osgi.util.NLS;
import org.quanenix.tftp.tool.TFTPService;

/**
 * @function 烧写配置，从 burn.config 与命令行参数中加载
 */
public class BurnConfig extends PropertiesUtility
{
	/** 在burn.config文件中的key */

	public static final String KEY_CHIPNAME = "chipName";

	public static final String KEY_XMLPATH = "xmlPath";

	public static final String KEY_XMLPATHDEFAULT = "xmlPathDefault";

	public static final String KEY_PROGRAMMER = "programmer";

	public static final String KEY_SERIALPORT = "comport";

	public static final String KEY_SERVERIP = "serverip";

	public static final String KEY_REMOTETFTPSERVER = "remotetftpserver";

	public static final String KEY_REMOTETFTPSERVERDIR = "remotetftpserverdir";

	public static final String KEY_IPADDR = "ipaddr";

	public static final String KEY_NETMASK = "netmask";

	public static final String KEY_GATEWAYIP = "gatewayip";

	public static final String KEY_UDPPORT = "udpport";

	public static final String KEY_ETHADDR = "ethaddr";

	public static final String IS_WRITE_ETHADDR = "isWriteEthaddr";

	/**
	 * Read by loadCommonConfig into the isSendFlashMacCmd field, which is exposed by
	 * isSendFlashMacCmd().
	 */
	public static final String IS_SEND_NOT_USE_FLASH_MAC_CMD = "isSendNotUseFlashMacCmd";

	public static final String PORT_CONFIGURABLE = "portConfigurable";

	public static final String PORT = "port";

	public static final String SERIAL_COMMAND_TIMEOUT = "serialCommandTimeout";

	public static final String TFTP_TIMEOUT = "tftpTimeout";

	/**
	 * Read only when the board is in socket mode; a parsable value replaces the dwTimeout default
	 * of 13.
	 */
	public static final String FRAME_COMMUNICATION_TIMEOUT = "typeFrameFrequency";

	public static final String IS_SOCKET = "isSocket";

	public static final String SERIAL_SERVER_IP = "serialServerIp";

	public static final String SERIAL_SERVER_PORT = "serialServerPort";

	public static final String KEY_TRANSFER_MODE = "mode";

	public static final String KEY_TRANSFER_USBTOETHERNET = "usbToEthernet";

	public static final String KEY_IS_SEND_USBTONET_CMD = "isSendUsbToNetCmd";

	public static final String KEY_TRANSFER_USBSERIALNUMBER = "usbSerialNumber";

	public static final String KEY_TRANSFER_USBDEVICENUMBER = "usbDeviceNumber";

	public static final String KEY_JTAG_CONFIG_FREQUENCY = "frequency";

	public static final String KEY_JTAG_SMALL_BOARD_MODEL = "smallboardmodel";

	/**
	 * Without a command-line path, the file is looked up as config/burn.config, resolved through
	 * FileUtils.toAbsolutePath.
	 */
	public static final String BURN_CONFIG_FILE = "burn.config";

	public static final String IS_BURN_SPLIT_IAMGE = "isSplit";

	public static final String IS_CHECK_XML = "isCheckXml";

	public static final String IS_BURN_PROGRAMMER = "isBurnProgrammer";


	public static final String BAUD_RATE = "baudRate";

	/**
	 * Supplies the integer baud field, unlike BAUD_RATE, whose string field keeps its "300K"
	 * default unless setBaudRate is called.
	 */
	public static final String SERIAL_BAUD = "serialBaud";

	public static final String CHIP_TYPE = "chipType";

	public static final String IS_SEND_UART_COMMAND = "isSendUartCommand";

	// 短口授权用户名和密码
	public static final String USERNAME = "userName";

	public static final String PASSWORD = "passWord";

	/**
	 * Consulted only by addHostName; a value of "true" in any letter case triggers
	 * IPUtils.addHostName.
	 */
	private static final String IS_ADD_HOSTNAME = "isAddHostName";

	/** 芯片信息 */
	private static String chipName;

	/** 烧写文件xml文件路径 */
	private static String xmlPath;

	/** 编程器路径 */
	private static String programmer;

	/** 本地信息 */
	private static LocalConfig localConfig;

	/** 设备配置信息 */
	private static BoardConfig boardConfig;

	/** 端口是否可以更改，默认是false */
	private static boolean portConfigurable = false;

	/** tftp客户端默认的端口是69 */
	private static int port = 69;

	/** 是否使用短口 */
	private static boolean isSocket = false;

	/** 用户短口服务器ip，可根据配置参数修改 */
	private static String serialServerIp;

	/** 短口服务器的端口默认参数是10029，可根据配置参数修改 */
	private static int serialServerPort = 10029;

	/** 网络传输方式 */
	private static TransferWay transferway;

	/** 等待超时时间 */
	private static int dwTimeout = 13;

	/** 是否连接USB转以太网设备 */
	private static boolean isUSBToEthernet = false;
	/**
	 * Set from the isSendUsbToNetCmd key, and only when the TFTP loader runs (net or udp modes).
	 */
	private static boolean isSendUsbToNetCmd = false;

	/** 默认usb串号 */
	private static String usbSerialNumber = "0x000001";
	/** usb设备号 */
	private static String usbDeviceName = "-1";

	/** 默认串口波特率 */
	private static String baudRate = "300K";

	/**
	 * The only per-instance state; every other setting is static and shared by all instances.
	 */
	private boolean loadResult = false;

	/**
	 * Kept at 115200 unless the serialBaud value is all digits and fits in an int.
	 */
	private static int baud = 115200;

	public static int chipType = 0;

	private static boolean isSplit = false;

	private static boolean isCheckXml = false;

	private static boolean isBurnProgrammer = true;

	private static boolean isSendUartCommand = false;

	/**
	 * Replaced only when the command line supplies a value that ConvertUtils.stringToInt accepts.
	 */
	private static int beforeBurningDelayTime = 20000;

	private static boolean isSendFlashMacCmd = false;

	public BurnConfig(CmdLineParam cmdLineParam)
	{
		// With a null parameter object nothing is loaded and loadResult stays false.
		if (cmdLineParam != null) {
			String burnXmlPath = cmdLineParam.getXmlPath();
			// Set before loading so that loadCommonConfig reads xmlPath from burn.config only when
			// the command line gave none; a null here clears any path a previous load left.
			BurnConfig.setXmlPath(burnXmlPath);

			boolean result = loadBurnConfig(cmdLineParam);
			this.loadResult = result;
		}
	}

	/**
	 * Binds the inherited lookup to the burn.config file name, so callers pass only the key.
	 */
	protected boolean getParamBoolValue(String keyName)
	{
		return super.getParamBoolValue(keyName, BURN_CONFIG_FILE);
	}

	protected int getParamIntValue(String keyName)
	{
		return super.getParamIntValue(keyName, BURN_CONFIG_FILE);
	}

	/**
	 * @function 加载burn.config信息
	 * @param cmdLineParam 命令行参数
	 */
	protected boolean loadBurnConfig(CmdLineParam cmdLineParam)
	{
		String cmdLineBurnConfigPath = null;

		if (cmdLineParam != null) {
			cmdLineBurnConfigPath = cmdLineParam.getBurnConfigPath();
		}

		// 首先去取配置文件 burn.config 的路径，如果没有传递路径，则直接使用默认路径
		String path = null;
		// A non-empty command-line path wins; otherwise the default file path is used.
		if ((cmdLineBurnConfigPath != null) && !cmdLineBurnConfigPath.isEmpty()
		        && (cmdLineBurnConfigPath != "")) {
			path = cmdLineBurnConfigPath;
		} else {
			// 传递的路径为空，则直接使用默认的路径
			path = FileUtils.toAbsolutePath("config" + File.separator + BURN_CONFIG_FILE);
		}

		if (!FileUtils.isExists(path)) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_FILE_PATH_DONT_EXIST, BURN_CONFIG_FILE));
			return false;
		}

		// A null result means the file could not be read, which fails the load.
		ArrayList<String> definitionLines = FileUtils.readAllLines(path);
		if (definitionLines == null) {
			Log.errorln(NLS.bind("Failed to read the file, the file path is as follows: {0}", path));
			return false;
		}

		for (String s : definitionLines) {
			// trim strips the line's outer whitespace and the replace removes inner tabs, but
			// spaces around '=' stay; "mode = net" yields key "mode " and value " net".
			String line = s.trim().replace("\t", "");
			// Lines starting with '[' and lines without '=' are skipped. A line is split at its first
			// '='; a line like "key=" sets nothing.
			if (line.startsWith("[") || !line.contains("=")) {
				continue;
			}
			String[] ppt = line.split("=", 2);
			// For "a=b=c" the limit of 2 gives key "a" and value "b=c".
			if (ppt.length > 1 && !ppt[1].isEmpty()) {
				set(ppt[0], ppt[1]);
			}
		}

		// 根据配置添加host信息
		if (!addHostName()) {
			return false;
		}

		// Fresh objects are created on every load, replacing any left by an earlier instance; the
		// loaders below fill them, so this must precede them.
		localConfig = new LocalConfig();
		boardConfig = new BoardConfig();

		// Must run first: it sets the transfer way and the isSendUartCommand flag that
		// loadConfigByTransferway reads.
		if (!loadCommonConfig(cmdLineParam)) {
			return false;
		}

		if (!loadConfigByTransferway(cmdLineParam)) {
			return false;
		}
		Log.println(NLS.bind(Messages.MESSAGE_LOAD_FILE_SUCCESS, BURN_CONFIG_FILE));
		return true;
	}

	private boolean addHostName()
	{
		String isAddHostNameStr = queryForString(IS_ADD_HOSTNAME);
		if (isAddHostNameStr != null && !isAddHostNameStr.isEmpty()) {
			if (Boolean.valueOf(isAddHostNameStr)) {
				if (!IPUtils.addHostName()) {
					Log.println("add hostName error");
					return false;
				}
			}
		}
		return true;
	}

	private boolean loadConfigByTransferway(CmdLineParam cmdLineParam)
	{
		// Matching is by substring, so one mode can trigger several loaders: UsbTransNet
		// lowercases to "usbtransnet", which contains "net" (serial and TFTP loaders run) and
		// "usb" (excluded explicitly below).
		String transferwayMode = BurnConfig.getTransferway().name().toLowerCase();

		// Serial settings are also needed when isSendUartCommand is true, whatever the mode.
		if ((transferwayMode.contains("net") ||
		        transferwayMode.contains("udp") ||
		        transferwayMode.contains("serial") ||
				TransferWay.I2CBootrom == BurnConfig.getTransferway() || isSendUartCommand()) &&
		        !loadSerialConfig(cmdLineParam)) {
			return false;
		}

		// loadTFTPConfig first calls loadNetConfig, which resets the transfer way from the mode
		// parameter.
		if ((transferwayMode.contains("net") || transferwayMode.contains("udp")) &&
				!loadTFTPConfig(cmdLineParam)) {
			return false;
		}

		// udp配置
		if (transferwayMode.contains("udp")) {
			String udpPortStr = this.queryForString(KEY_UDPPORT);
			if (udpPortStr != null && !udpPortStr.isEmpty()) {
				try {
					boardConfig.setUdpPort(Integer.parseInt(udpPortStr));
				} catch (NumberFormatException e) {
					Log.errorln(
					        NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_UDPPORT));
					return false;
				}
			}
		}

		if (transferwayMode.contains("jtag") && !loadJtagConfig()) {
			return false;
		}

		// UsbTransNet contains "usb" but is handled by the net path above, so it skips the USB
		// serial-number requirement.
		if (transferwayMode.contains("usb") && TransferWay.UsbTransNet != BurnConfig.getTransferway() &&
				!loadUsbConfig()) {
			return false;
		}
		return true;
	}

	private boolean loadTFTPConfig(CmdLineParam cmdLineParam)
	{
		if (!loadNetConfig(cmdLineParam)) {
			return false;
		}

		String portConfigurable = queryForString(PORT_CONFIGURABLE);
		if (portConfigurable == null || portConfigurable.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PORT_CONFIGURABLE));
			return false;
		}

		try {
			// Boolean.valueOf yields true only for "true" in any letter case; "yes" or "1" gives
			// false.
			BurnConfig.setPortConfigurable(Boolean.valueOf(portConfigurable));
		} catch (Exception e) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PORT_CONFIGURABLE));
			return false;
		}

		// The port is required even when it is not configurable; it is always stored in the static
		// port, but TFTPService receives it only when portConfigurable is true.
		String port = queryCmdLineForString(PORT, cmdLineParam);
		if (port == null || port.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PORT));
			return false;
		}
		try {
			BurnConfig.setPort(Integer.parseInt(port.trim().toString()));
			if (isPortConfigurable()) {
				TFTPService.setPort(getPort());
			}
		} catch (NumberFormatException numberFormat) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, PORT));
			return false;
		}

		// The TFTP timeout is required in net/udp modes and is passed straight to TFTPService
		// after trimming.
		String tftpTimeout = queryForString(TFTP_TIMEOUT);
		if (tftpTimeout == null || tftpTimeout.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, TFTP_TIMEOUT));
			return false;
		}
		// 设置tftp的超时时间
		try {
			TFTPService.setTftpTimeout(Integer.parseInt(tftpTimeout.trim().toString()));
		} catch (NumberFormatException numberFormat) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, TFTP_TIMEOUT));
			return false;
		}

		// Optional; converted through TransferWay.converntUSBToEtherNet.
		String transferUSBToEtherNetStr = queryForString(KEY_TRANSFER_USBTOETHERNET);
		if (transferUSBToEtherNetStr != null && !transferUSBToEtherNetStr.isEmpty()) {
			BurnConfig.setUSBToEthernet(TransferWay.converntUSBToEtherNet(transferUSBToEtherNetStr));
		}

		String isSendUsbToNetCmdStr = queryForString(KEY_IS_SEND_USBTONET_CMD);
		if (isSendUsbToNetCmdStr != null && !isSendUsbToNetCmdStr.isEmpty()) {
			setSendUsbToNetCmd(Boolean.valueOf(isSendUsbToNetCmdStr));
		}

		return true;
	}

	private boolean loadSerialConfig(CmdLineParam cmdLineParam)
	{
		// The COM port is required whenever this loader runs, even if the socket transfer below is
		// used.
		String comPortStr = queryCmdLineForString(KEY_SERIALPORT, cmdLineParam);
		if (comPortStr == null || comPortStr.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_SERIALPORT));
			return false;
		}
		localConfig.setComPort(comPortStr);
		String baudStr = queryCmdLineForString(SERIAL_BAUD, cmdLineParam);
		// The digit check rejects signs and spaces; a long value such as "99999999999" passes it,
		// overflows parseInt and is ignored, leaving the previous baud in place.
		if (baudStr != null && baudStr.matches("[0-9]+")) {
			try {
				baud = Integer.parseInt(baudStr);
			} catch (NumberFormatException e) {

			}
		}

		String chipTypeStr = queryCmdLineForString(CHIP_TYPE, cmdLineParam);
		if (chipTypeStr != null && !chipTypeStr.isEmpty()) {
			try {
				// An unconvertible value is ignored, so chipType keeps its prior value (0 unless
				// set earlier).
				chipType = ConvertUtils.stringToInt(chipTypeStr);
			} catch (NumberFormatException e) {

			}
		}

		// 加载 socket 配置
		if (!loadSocketConfig(cmdLineParam)) {
			return false;
		}

		// Overrides the 20000 default only when a parsable value is given.
		String beforeBurningDelayTimeStr = cmdLineParam.getBeforeBurningDelayTime();
		if (beforeBurningDelayTimeStr != null && !beforeBurningDelayTimeStr.isEmpty()) {

			try {
				BurnConfig
				        .setBeforeBurningDelayTime(ConvertUtils.stringToInt(beforeBurningDelayTimeStr));
			} catch (NumberFormatException e) {

			}
		}

		return true;
	}

	/**
	 * 加载通用配置
	 *
	 * @param cmdLineParam 命令行参数
	 * @return 是否加载成功
	 */
	private boolean loadCommonConfig(CmdLineParam cmdLineParam)
	{
		// The mode is required even though it is applied only when no transfer way has been set
		// yet.
		String transferModeStr = queryCmdLineForString(KEY_TRANSFER_MODE, cmdLineParam);
		if (transferModeStr == null || transferModeStr.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_TRANSFER_MODE));
			return false;
		}

		// 尚未设置传输方式时，才使用参数中的模式
		if (BurnConfig.getTransferway() == null) {
			BurnConfig.setTransferway(TransferWay.convernt(transferModeStr));
		}

		String chipNameStr = queryCmdLineForString(KEY_CHIPNAME, cmdLineParam);
		if (chipNameStr == null || chipNameStr.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_CHIPNAME));
			return false;
		}

		// 统一转换芯片名称
		String upperCaseChipName = CommonAdapter.convertChipName(chipNameStr);
		BurnConfig.setChipName(upperCaseChipName);

		/**
		 * 加载xmlPath
		 */
		if (xmlPath == null) {
			String xmlPathStr = queryForString(KEY_XMLPATH);
			if (xmlPathStr == null || xmlPathStr.isEmpty()) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_XMLPATH));
				return false;
			}
			/**
			 * 根据获取的系统文件编码，判断是否是 gbk 编码，如果是 gbk 编码，则把xml文件路径中的字符转换一下编码
			 */
			xmlPathStr = getGbkXmlPath(xmlPathStr);
			BurnConfig.setXmlPath(xmlPathStr);
		}

		String programmerPath = queryForString(KEY_PROGRAMMER);
		if (programmerPath != null && !programmerPath.isEmpty()) {
			BurnConfig.setProgrammer(programmerPath);
		}

		// 设备信息
		String ethaddrStr = queryForString(KEY_ETHADDR);
		// A configured MAC may be written to the board if isWriteEthaddr is "true"; otherwise a
		// generated MAC is used and never written.
		if (ethaddrStr != null && !ethaddrStr.isEmpty()) {
			boardConfig.setMac(ethaddrStr);

			String isWriteEthaddr = queryForString(IS_WRITE_ETHADDR);
			if (isWriteEthaddr != null && !isWriteEthaddr.isEmpty()) {
				boardConfig.setWriteEthaddr(Boolean.valueOf(isWriteEthaddr));
			}
		} else {
			String generatorMAC = IPUtils.generatorMAC();
			boardConfig.setMac(generatorMAC);
			boardConfig.setWriteEthaddr(false);
		}

		String isSplitStr = queryForString(IS_BURN_SPLIT_IAMGE);
		if (isSplitStr != null && !isSplitStr.isEmpty()) {
			BurnConfig.setSplit(Boolean.valueOf(isSplitStr));
		}

		String isCheckXmlStr = queryForString(IS_CHECK_XML);
		if (isCheckXmlStr != null && !isCheckXmlStr.isEmpty()) {
			BurnConfig.setCheckXml(Boolean.valueOf(isCheckXmlStr));
		}

		// Leaves isBurnProgrammer at its true default when the key is absent or empty.
		loadIsBurnProgrammar();

		String isSendUartCommandStr = queryForString(IS_SEND_UART_COMMAND);
		// Must be set here because loadConfigByTransferway checks it to decide whether serial
		// settings are required.
		if (isSendUartCommandStr != null && !isSendUartCommandStr.isEmpty()) {
			setSendUartCommand(Boolean.valueOf(isSendUartCommandStr));
		}

		String isSendNotUseFlashMacCmdStr = queryForString(IS_SEND_NOT_USE_FLASH_MAC_CMD);
		if (isSendNotUseFlashMacCmdStr != null && !isSendNotUseFlashMacCmdStr.isEmpty()) {
			BurnConfig.isSendFlashMacCmd = Boolean.valueOf(isSendNotUseFlashMacCmdStr);
		}

		return true;
	}

	private void loadIsBurnProgrammar()
	{
		String isBurnProgrammerStr = queryForString(IS_BURN_PROGRAMMER);
		if (isBurnProgrammerStr != null && !isBurnProgrammerStr.isEmpty()) {
			BurnConfig.setBurnProgrammer(Boolean.valueOf(isBurnProgrammerStr));
		}
	}

	private boolean loadNetConfig(CmdLineParam cmdLineParam)
	{

		String serveripStr = queryCmdLineForString(KEY_SERVERIP, cmdLineParam);
		if (serveripStr == null || serveripStr.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_SERVERIP));
			return false;
		}
		localConfig.setServerIp(serveripStr);

		String remoteTftpServerStr = queryCmdLineForString(KEY_REMOTETFTPSERVER, cmdLineParam);
		// 默认关闭远端TFTP，除非用户在cmdline中明确打开
		localConfig.setRemoteTftpServer(false);
		if (remoteTftpServerStr != null && !remoteTftpServerStr.isEmpty()) {
			if (remoteTftpServerStr.equalsIgnoreCase("true")) {
				localConfig.setRemoteTftpServer(true);
			}
		}

		String remoteTftpServerDirStr = queryCmdLineForString(KEY_REMOTETFTPSERVERDIR, cmdLineParam);
		if (remoteTftpServerDirStr != null && !remoteTftpServerDirStr.isEmpty()) {
			localConfig.setRemoteTftpServerDir(remoteTftpServerDirStr);
		}

		String ipaddrStr = queryCmdLineForString(KEY_IPADDR, cmdLineParam);

		// 当ip地址为null的时候，也将null设置到boardConfig中
		if (ipaddrStr == null) {
			boardConfig.setIp(ipaddrStr);
		}

		// A board IP requires both a netmask and a gateway, each of which fails the load if
		// absent.
		if (ipaddrStr != null && !ipaddrStr.isEmpty()) {
			boardConfig.setIp(ipaddrStr);

			String netmaskStr = queryCmdLineForString(KEY_NETMASK, cmdLineParam);
			if (netmaskStr == null || netmaskStr.isEmpty()) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_NETMASK));
				return false;
			}
			boardConfig.setSubnetMask(netmaskStr);

			String gatewayipStr = queryCmdLineForString(KEY_GATEWAYIP, cmdLineParam);
			if (gatewayipStr == null || gatewayipStr.isEmpty()) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_GATEWAYIP));
				return false;
			}
			boardConfig.setGateway(gatewayipStr);

		} else if (ipaddrStr != null) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_IPADDR));
			return false;
		}

		// 网络传输方式
		String transferModeStr = queryCmdLineForString(KEY_TRANSFER_MODE, cmdLineParam);
		if (transferModeStr == null || transferModeStr.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_TRANSFER_MODE));
			return false;
		}
		// Overwrites the transfer way even if one was already set, unlike loadCommonConfig.
		BurnConfig.setTransferway(TransferWay.convernt(transferModeStr));

		return true;
	}

	/**
	 * @function JTAG连接方式下，写入boardConfig的值
	 * @return 是否加载成功
	 */
	private boolean loadJtagConfig()
	{
		String frequency = this.queryForString(KEY_JTAG_CONFIG_FREQUENCY);
		if (frequency == null || frequency.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, KEY_JTAG_CONFIG_FREQUENCY));
			return false;
		}
		try {
			// The frequency is parsed without trimming, so surrounding spaces make it fail, while
			// the board model value below is trimmed first.
			boardConfig.setFrequency(Integer.parseInt(frequency));
		} catch (NumberFormatException numberFormat) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
			        KEY_JTAG_CONFIG_FREQUENCY));
			return false;
		}

		String smallboradmodel = this.queryForString(KEY_JTAG_SMALL_BOARD_MODEL);
		if (smallboradmodel == null || smallboradmodel.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
			        KEY_JTAG_SMALL_BOARD_MODEL));
			return false;
		}
		try {
			boardConfig.setSmallboradmodel(Integer.parseInt(smallboradmodel.trim().toString()));
		} catch (NumberFormatException numberFormat) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
			        KEY_JTAG_SMALL_BOARD_MODEL));
			return false;
		}
		return true;
	}

	private boolean loadSocketConfig(CmdLineParam cmdLineParam)
	{
		// 读取是否使用短口下载传输方式
		String isUseSocket = queryCmdLineForString(IS_SOCKET, cmdLineParam);
		if (isUseSocket != null && !isUseSocket.isEmpty()) {
			// The flag goes both to boardConfig and to the static CommonBurner.isSocketTransfer.
			boardConfig.setSocket(Boolean.valueOf(isUseSocket));
			CommonBurner.isSocketTransfer = Boolean.valueOf(isUseSocket);
		}

		// 读取用户名和密码
		String userName = queryUserNameCmdLineParam(USERNAME, cmdLineParam);
		if (userName != null && !userName.isEmpty()) {
			boardConfig.setUserName(userName.trim());
		}
		String passWord = queryUserNameCmdLineParam(PASSWORD, cmdLineParam);
		// Unlike the user name, an empty password is still stored, as an empty string after
		// trimming.
		if (passWord != null) {
			boardConfig.setPassWord(passWord.trim());
		}

		// Server IP and port become required only when the board is marked for socket transfer.
		if (boardConfig.isSocket()) {

			String socketServerIp = queryCmdLineForString(SERIAL_SERVER_IP, cmdLineParam);

			if (socketServerIp == null || socketServerIp.isEmpty()) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, SERIAL_SERVER_IP));
				return false;
			}
			boardConfig.setSerialServerIp(socketServerIp.trim());

			String socketServerPort = queryCmdLineForString(SERIAL_SERVER_PORT, cmdLineParam);

			if (socketServerPort == null || socketServerPort.isEmpty()) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, SERIAL_SERVER_PORT));
				return false;
			}
			try {
				boardConfig.setSerialServerPort(Integer.parseInt(socketServerPort.trim().toString()));
			} catch (NumberFormatException numberFormat) {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, SERIAL_SERVER_PORT));
				return false;
			}

			String dwTimeoutStr = queryForString(FRAME_COMMUNICATION_TIMEOUT);
			if (dwTimeoutStr != null && !dwTimeoutStr.isEmpty()) {
				try {
					BurnConfig.setDwTimeout(Integer.parseInt(dwTimeoutStr));
				} catch (NumberFormatException e) {
					Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
					        FRAME_COMMUNICATION_TIMEOUT));
					return false;
				}
			}

		}

		return true;
	}

	private boolean loadUsbConfig()
	{
		// 读取usb 串号
		String transferUsbSerialNumberStr = this.queryForString(KEY_TRANSFER_USBSERIALNUMBER);
		// The serial number is required in USB modes; the device number is optional and keeps its
		// "-1" default.
		if (transferUsbSerialNumberStr == null || transferUsbSerialNumberStr.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,
			        KEY_TRANSFER_USBSERIALNUMBER));
			return false;
		}
		BurnConfig.setUsbSerialNumber(transferUsbSerialNumberStr);

		String usbDeviceNameStr = queryForString(KEY_TRANSFER_USBDEVICENUMBER);
		if (usbDeviceNameStr != null && !usbDeviceNameStr.isEmpty()) {
			BurnConfig.setUsbDeviceName(usbDeviceNameStr);
		}

		return true;
	}

	private String getGbkXmlPath(String xmlPathStr)
	{
		try {
			String defaultCode = System.getProperty("file.encoding");
			// Any encoding other than GBK (checked case-insensitively) returns the path unchanged.
			if (!defaultCode.toLowerCase().equalsIgnoreCase("gbk")) {
				return xmlPathStr;
			}
			String xmlPathCodedStr = new String(xmlPathStr.getBytes("GBK"), "UTF-8");
			byte[] bytes = xmlPathCodedStr.getBytes("UTF-8");
			byte[] bytesGbk = new String(bytes, "UTF-8").getBytes("GBK");
			// xmlPathStr is reassigned only at this last step, so an UnsupportedEncodingException
			// leaves the caller's path unchanged.
			xmlPathStr = new String(bytesGbk, "GBK");
		} catch (UnsupportedEncodingException e) {

		}
		return xmlPathStr;
	}
	/**
	 * @return the chipName
	 */
	public static String getChipName()
	{
		return chipName;
	}

	/**
	 * @param chipName The chipName to set.
	 */
	public static void setChipName(String chipName)
	{
		BurnConfig.chipName = chipName;
	}

	/**
	 * @return the xmlPath
	 */
	public static String getXmlPath()
	{
		return xmlPath;
	}

	/**
	 * @param xmlPath the xmlPath to set
	 */
	public static void setXmlPath(String xmlPath)
	{
		BurnConfig.xmlPath = xmlPath;
	}

	/**
	 * @return the programmer
	 */
	public static String getProgrammer()
	{
		return programmer;
	}

	/**
	 * @param programmer the programmer to set
	 */
	public static void setProgrammer(String programmer)
	{
		BurnConfig.programmer = programmer;
	}

	/**
	 * @return the localConfig
	 */
	public static LocalConfig getLocalConfig()
	{
		// Null until a load has passed the file-reading and host-name steps, or until
		// setLocalConfig is called.
		return localConfig;
	}

	/**
	 * @param localConfig the localConfig to set
	 */
	public static void setLocalConfig(LocalConfig localConfig)
	{
		BurnConfig.localConfig = localConfig;
	}

	/**
	 * @return the boardConfig
	 */
	public static BoardConfig getBoardConfig()
	{
		return boardConfig;
	}

	/**
	 * @param boardConfig the boardConfig to set
	 */
	public static void setBoardConfig(BoardConfig boardConfig)
	{
		BurnConfig.boardConfig = boardConfig;
	}

	/**
	 * @return the portConfigurable
	 */
	public static boolean isPortConfigurable()
	{
		// Gates whether the parsed port is pushed to TFTPService during loading.
		return portConfigurable;
	}

	/**
	 * @param portConfigurable the portConfigurable to set
	 */
	public static void setPortConfigurable(boolean portConfigurable)
	{
		BurnConfig.portConfigurable = portConfigurable;
	}

	/**
	 * @return the port
	 */
	public static int getPort()
	{
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public static void setPort(int port)
	{
		BurnConfig.port = port;
	}

	/**
	 * @return the isSocket
	 */
	public static boolean isSocket()
	{
		return isSocket;
	}

	/**
	 * @param isSocket the isSocket to set
	 */
	public static void setSocket(boolean isSocket)
	{
		BurnConfig.isSocket = isSocket;
	}

	/**
	 * @return the serialServerIp
	 */
	public static String getSerialServerIp()
	{
		return serialServerIp;
	}

	/**
	 * @param serialServerIp the serialServerIp to set
	 */
	public static void setSerialServerIp(String serialServerIp)
	{
		BurnConfig.serialServerIp = serialServerIp;
	}

	/**
	 * @return the serialServerPort
	 */
	public static int getSerialServerPort()
	{
		return serialServerPort;
	}

	/**
	 * @param serialServerPort the serialServerPort to set
	 */
	public static void setSerialServerPort(int serialServerPort)
	{
		BurnConfig.serialServerPort = serialServerPort;
	}

	/**
	 * @return the transferway
	 */
	public static TransferWay getTransferway()
	{
		// Null until loadCommonConfig, loadNetConfig or setTransferway sets it;
		// loadConfigByTransferway relies on it being set.
		return transferway;
	}

	/**
	 * @param transferway the transferway to set
	 */
	public static void setTransferway(TransferWay transferway)
	{
		BurnConfig.transferway = transferway;
	}

	/**
	 * @return the dwTimeout
	 */
	public static int getDwTimeout()
	{
		// Holds 13 unless a socket-mode load parsed typeFrameFrequency.
		return dwTimeout;
	}

	/**
	 * @param dwTimeout the dwTimeout to set
	 */
	public static void setDwTimeout(int dwTimeout)
	{
		BurnConfig.dwTimeout = dwTimeout;
	}

	/**
	 * @return the isUSBToEthernet
	 */
	public static boolean isUSBToEthernet()
	{
		return isUSBToEthernet;
	}

	/**
	 * @param isUSBToEthernet the isUSBToEthernet to set
	 */
	public static void setUSBToEthernet(boolean isUSBToEthernet)
	{
		BurnConfig.isUSBToEthernet = isUSBToEthernet;
	}

	/**
	 * @return the loadResult
	 */
	public boolean isLoadResult()
	{
		// False when the constructor got null parameters or any loading step returned false.
		return loadResult;
	}

	/**
	 * @param loadResult the loadResult to set
	 */
	public void setLoadResult(boolean loadResult)
	{
		this.loadResult = loadResult;
	}

	/**
	 * @return the usbSerialNumber
	 */
	public static String getUsbSerialNumber()
	{
		return usbSerialNumber;
	}

	/**
	 * @param usbSerialNumber the usbSerialNumber to set
	 */
	public static void setUsbSerialNumber(String usbSerialNumber)
	{
		BurnConfig.usbSerialNumber = usbSerialNumber;
	}

	/**
	 * @return the usbDeviceName
	 */
	public static String getUsbDeviceName()
	{
		return usbDeviceName;
	}

	/**
	 * @param usbDeviceName the usbDeviceName to set
	 */
	public static void setUsbDeviceName(String usbDeviceName)
	{
		BurnConfig.usbDeviceName = usbDeviceName;
	}

	/** The usbDeviceNumber key as a number; -1 (the default) opens the only USB device. */
	public static int getUsbDeviceNumber()
	{
		// For example " 2 " gives 2; a non-numeric value throws NumberFormatException.
		return Integer.parseInt(usbDeviceName.trim());
	}

	/**
	 * @return the baudRate
	 */
	public static String getBaudRate()
	{
		return baudRate;
	}

	/**
	 * @param baudRate the baudRate to set
	 */
	public static void setBaudRate(String baudRate)
	{
		BurnConfig.baudRate = baudRate;
	}

	public static int getBaud()
	{
		return baud;
	}

	public static void setBaud(int baud)
	{
		BurnConfig.baud = baud;
	}

	public static int getChipType()
	{
		return chipType;
	}

	public static void setChipType(int chipType)
	{
		BurnConfig.chipType = chipType;
	}

	public static boolean isSplit()
	{
		return isSplit;
	}

	public static void setSplit(boolean isSplit)
	{
		BurnConfig.isSplit = isSplit;
	}

	public static boolean isCheckXml()
	{
		return isCheckXml;
	}

	public static void setCheckXml(boolean isCheckXml)
	{
		BurnConfig.isCheckXml = isCheckXml;
	}

	public static boolean isBurnProgrammer()
	{
		return isBurnProgrammer;
	}

	public static void setBurnProgrammer(boolean isBurnProgrammer)
	{
		BurnConfig.isBurnProgrammer = isBurnProgrammer;
	}

	public static boolean isSendUartCommand()
	{
		// Besides callers elsewhere, loadConfigByTransferway reads this to require serial settings
		// in any mode.
		return isSendUartCommand;
	}

	public static void setSendUartCommand(boolean isSendUartCommand)
	{
		BurnConfig.isSendUartCommand = isSendUartCommand;
	}

	public static int getBeforeBurningDelayTime()
	{
		// Returns 20000 unless the command line supplied a convertible delay.
		return beforeBurningDelayTime;
	}

	public static void setBeforeBurningDelayTime(int beforeBurningDelayTime)
	{
		BurnConfig.beforeBurningDelayTime = beforeBurningDelayTime;
	}

	public static boolean isSendUsbToNetCmd()
	{
		return isSendUsbToNetCmd;
	}

	public static void setSendUsbToNetCmd(boolean isSendUsbToNetCmd)
	{
		BurnConfig.isSendUsbToNetCmd = isSendUsbToNetCmd;
	}

	public static boolean isSendFlashMacCmd() {
		// Has no setter; loadCommonConfig is the only code that changes it, from the
		// isSendNotUseFlashMacCmd key.
		return BurnConfig.isSendFlashMacCmd;
	}
}
