package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.analysis.TimeLogger;
import com.quanenix.burn.commands.EraseCommand;
import com.quanenix.burn.commands.INFOCommand;
import com.quanenix.burn.commands.MWCommand;
import com.quanenix.burn.commands.MmcPartCommand;
import com.quanenix.burn.commands.ReadCommand;
import com.quanenix.burn.commands.SFCommand;
import com.quanenix.burn.commands.SerialCommand;
import com.quanenix.burn.commands.TFTPCommand;
import com.quanenix.burn.commands.WriteCommand;
import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.model.ChipID;
import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.IDeviceSetting;
import com.quanenix.burn.model.devices.IEmmcBurner;
import com.quanenix.burn.model.devices.unknown.UDFrameSetting;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.sparse.SparseFileAgent;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.struct.FileSystem;
import com.quanenix.loader.struct.FlashType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.quanenix.tftp.tool.TFTPService;

/**
 * Burns, erases and reads back the partitions of a partition table with the board's boot loader:
 * each image goes to the board's DDR (TFTP, USB, JTAG, UDP or frames on the serial line) and is
 * then written to flash by a text command. An image larger than the free DDR is sent in pieces,
 * made by a background thread while the earlier partitions burn.
 */
public abstract class EmmcPartitionBurnerWorker extends PartitionBurnerWorker {

	private static final int UPLOAD_PIECE_SIZE = 0x1000000;
	private static final int SECTOR = 512;

	protected BoardConfig boardConfig;
	/** The reply to the DDR query, read when the UDP way is set up. */
	protected String udpDdrFreeSizeStr;
	/** Whether images are sent in pieces of tempDivisionSize bytes. */
	protected boolean useCompress;
	protected long tempDivisionSize;

	protected TimeLogger burnBootTimeLogger = new TimeLogger();
	protected TimeLogger tftpTimeLogger = new TimeLogger();
	protected TimeLogger burnTimeLogger = new TimeLogger();
	protected TimeLogger waitZipTimeLogger = new TimeLogger();
	protected TimeLogger zipAndPageTimeLogger = new TimeLogger();
	protected TimeLogger unZipTimeLogger = new TimeLogger();
	protected TimeLogger spellingSparseFileLogger = new TimeLogger();
	protected TimeLogger crcLogger = new TimeLogger();
	protected TimeLogger i2cTimeLogger = new TimeLogger();
	protected TimeLogger flashTimeLogger = new TimeLogger();
	protected TimeLogger resetTimeLogger = new TimeLogger();

	private Thread zipThread;
	private final Map<Integer, List<PartitionItem>> pieceMap = new ConcurrentHashMap<Integer, List<PartitionItem>>();
	/** The image each entry of pieceMap was cut from; that file is the user's and is kept. */
	private final Map<Integer, File> pieceSources = new ConcurrentHashMap<Integer, File>();

	public EmmcPartitionBurnerWorker(IBurner burner) {
		super(burner);
		BoardConfig cmdLineConfig = ToolUtils.isCmdLine() ? BurnConfig.getBoardConfig() : null;
		boardConfig = cmdLineConfig != null ? cmdLineConfig : burner.getBurnContext().getBoardConfig();
	}

	public abstract boolean burn(IProgressMonitor uimonitor, List<PartitionItem> parts) throws IOException, ReceiveTimeOutException;

	public abstract boolean erase(IProgressMonitor uimonitor, List<PartitionItem> parts) throws IOException, ReceiveTimeOutException;

	public abstract boolean eraseAll(IProgressMonitor uimonitor, List<PartitionItem> parts) throws IOException, ReceiveTimeOutException;

	public abstract boolean upload(IProgressMonitor uimonitor, List<PartitionItem> parts) throws IOException, ReceiveTimeOutException;

	private TransferWay getTransferWay() {
		return burner.getBurnContext().getTransferWay();
	}

	private LocalConfig getLocalConfig() {
		LocalConfig cmdLineConfig = ToolUtils.isCmdLine() ? BurnConfig.getLocalConfig() : null;
		return cmdLineConfig != null ? cmdLineConfig : burner.getBurnContext().getLocalConfig();
	}

	private static boolean isUsbWay(TransferWay transferWay) {
		return transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude || transferWay == TransferWay.UsbAndSerial;
	}

	private static boolean isJtagWay(TransferWay transferWay) {
		return transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndSerial;
	}

	private static String hex(long value) {
		return Long.toHexString(value);
	}

	// ---- the unified burn library (HiWing510) ----

	/**
	 * Opens the board through the unified library, by JTAG or USB, and runs bootPath on it when
	 * given.
	 */
	protected boolean burnBootByUnifyLibBurn(IProgressMonitor uimonitor, String bootPath) {
		new CallLibBurnWorker(frameSetting, burner, SubMonitor.convert(uimonitor, "", 100));
		CallLibBurnWorker.getLibBurnByJna().RegisterCallback(CallLibBurnWorker.printCallback, CallLibBurnWorker.cancelCallback,
				CallLibBurnWorker.progresCallback);
		CallLibBurnWorker.setChipType(((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getChipType());
		boolean opened = ToolUtils.isJTagTransferMode(getTransferWay()) ? CallLibBurnWorker.openJtag() : CallLibBurnWorker.openUsbDevice();
		if (!opened) {
			returnError(Messages.openTransferWayFailure);
			return false;
		}
		if (bootPath != null && !CallLibBurnWorker.downloadBoot(bootPath)) {
			returnError(Messages.bootRunningFailed);
			return false;
		}
		return true;
	}

	protected boolean resetByUnifyLibBurn() {
		boolean result = CallLibBurnWorker.reset();
		if (!result) {
			warningln("Failed to reset the board!");
		}
		return result;
	}

	// ---- timing and output ----

	protected String calculateBurnTotalTime(long millis) {
		return String.format("%02d:%02d:%02d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60);
	}

	protected void printDebugTimeLogger(PartitionItem boot, long totalTime) {
		if (!ToolUtils.isDebugOn()) {
			return;
		}
		if (boot.isChecked()) {
			println(burnBootTimeLogger.exportLog("Burning boot"));
		}
		println(tftpTimeLogger.exportLog("Sending images"));
		println(burnTimeLogger.exportLog("Writing flash"));
		println(waitZipTimeLogger.exportLog("Waiting for image pieces"));
		println(zipAndPageTimeLogger.exportLog("Cutting images"));
		println(spellingSparseFileLogger.exportLog("Cutting sparse images"));
		println(unZipTimeLogger.exportLog("Unpacking"));
		println(crcLogger.exportLog("CRC"));
		println("Total: " + calculateBurnTotalTime(totalTime));
	}

	protected void debugPrintln(String message) {
		println(message);
	}

	protected void deleteTempFile(File file) {
		if (file != null && file.exists() && !file.delete()) {
			file.deleteOnExit();
		}
	}

	protected void printBurnLog(boolean success, String portName) {
		if (success) {
			infoln(NLS.bind(Messages.PartitionBurner_SerialPort_Connection_Success, portName));
		} else {
			returnError(NLS.bind(Messages.PartitionBurner_SerialPort_Connection_Failed, portName));
		}
	}

	// ---- opening the board ----

	/**
	 * Opens the COM port of the local config through the bootrom library.
	 */
	protected boolean openSerialComm(TransferWay transferWay) {
		return CallLibBootromWorker.openSerialComm(getLocalConfig().getComPort(), BurnConfig.getBaud());
	}

	/**
	 * Logs in to the serial-port server with the configured user and password; a server without
	 * a user needs no login.
	 */
	protected boolean sendUserNameAndPassWord(BoardConfig config, boolean isReply) {
		String userName = config.getUserName();
		if (userName == null || userName.isEmpty()) {
			return true;
		}
		String passWord = config.getPassWord() == null ? "" : config.getPassWord();
		long fd = CallLibBootromWorker.getSocketFd();
		int reply = isReply ? 1 : 0;
		boolean result = CallLibBootromWorker.sendCmd(fd, userName, userName.length(), reply, TIMEOUT_SEND_FRAME)
				&& CallLibBootromWorker.sendCmd(fd, passWord, passWord.length(), reply, TIMEOUT_SEND_FRAME);
		if (!result) {
			returnError(Messages.serialPortServerHandshakeFailure);
		}
		return result;
	}

	/**
	 * A board that runs its own boot loader on USB: waits for its USB device.
	 */
	protected boolean openTransmissionMode(TransferWay transferWay, BoardConfig config) {
		infoln(getStartMessage());
		return CallLibUSBWorker.openUsb(uimonitor, TIMEOUT_SEND_FRAME_BOARD, transferWay, BurnConfig.getUsbSerialNumber());
	}

	/**
	 * Starts the board from the boot loader in its flash, for erasing and reading back, and reads
	 * the NAND and SPI geometry. A missing version reply fails only when isCheckVersion.
	 */
	protected boolean prepareToBurn(boolean isCheckVersion, EventType eventType, ArrayList<FlashType> flashTypes)
			throws IOException, ReceiveTimeOutException {
		debugPrintln("Init board for " + eventType);
		if (!downloadFile()) {
			printErrorLog("start the board");
			return false;
		}
		if (flashTypes != null && (flashTypes.contains(FlashType.nand) || flashTypes.contains(FlashType.spi))) {
			if (!loadVersionInfo(getTransferWay()) && isCheckVersion) {
				return false;
			}
			loadBlockSizes(flashTypes, ChipID.chip0, false);
		}
		return true;
	}

	protected boolean loadVersionInfo(TransferWay transferWay) throws IOException, ReceiveTimeOutException {
		return sendCommand(INFOCommand.getVersion());
	}

	/**
	 * Reads the block and page size of the NAND and the block size of the SPI flash.
	 */
	protected void loadBlockSizes(ArrayList<FlashType> flashTypes, ChipID chipID, boolean showSizes)
			throws IOException, ReceiveTimeOutException {
		if (flashTypes == null) {
			return;
		}
		if (flashTypes.contains(FlashType.nand)) {
			String reply = queryInfo(INFOCommand.getFlashInfo(FlashType.nand));
			setNandBlockSize(getInfoValue(reply, "blocksize:"));
			setPageSize(getInfoValue(reply, "pagesize:"));
		}
		if (flashTypes.contains(FlashType.spi) && sendCommand(SFCommand.getInstance(chipID))) {
			setSpiBlockSize(getInfoValue(queryInfo(INFOCommand.getFlashInfo(FlashType.spi)), "blocksize:"));
		}
		if (showSizes) {
			infoln("NAND block " + nandBlockSize + ", page " + pageSize + ", SPI block " + spiBlockSize);
		}
	}

	/**
	 * Reads the free DDR of the board and makes its base the address images are loaded to.
	 */
	protected long getDdrFreeBaseAddr(TransferWay transferWay) throws IOException, ReceiveTimeOutException {
		long base = parseLong(getDDRFreeParam(BASE_ADDR, getDDRFreeParam(), transferWay));
		if (base != 0) {
			((UDFrameSetting) frameSetting).setDdrInitAddrByLibBootrom(base);
		}
		return base;
	}

	// ---- board information ----

	private String queryInfo(INFOCommand command) throws IOException, ReceiveTimeOutException {
		return sendCommand(command) ? getCurReceived() : "";
	}

	/**
	 * The hex value after key ("size:0x1000" gives 0x1000), 0 when absent.
	 */
	private long getInfoValue(String reply, String key) {
		Matcher matcher = Pattern.compile(Pattern.quote(key) + "(\\w+)").matcher(reply);
		try {
			return matcher.find() ? parseLong(matcher.group(1)) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Capacity in bytes of the board's flash of this type (SPI: the one of the last "sf probe"); 0 when unknown. */
	protected long getFlashSize(FlashType flashType) throws IOException, ReceiveTimeOutException {
		return getInfoValue(queryInfo(INFOCommand.getFlashInfo(flashType)), BASE_SIZE);
	}

	protected long geteMMCSpaceSize(FlashType flashType) throws IOException, ReceiveTimeOutException {
		return getFlashSize(flashType);
	}

	protected long getNandSpaceSize() throws IOException, ReceiveTimeOutException {
		return getFlashSize(FlashType.nand);
	}

	protected long getSpiSpaceSize() throws IOException, ReceiveTimeOutException {
		return getFlashSize(FlashType.spi);
	}

	/**
	 * The length of a last partition written as -1: the rest of its device; -1 when the device
	 * size is unknown.
	 */
	protected long getLastPartitionLen(PartitionItem part, long start, long length, FlashType flashType, long startSector)
			throws IOException, ReceiveTimeOutException {
		long capacity = getFlashSize(flashType);
		if (FlashType.isEmmcOrUfs(flashType) || flashType == FlashType.ssd) {
			start = startSector * SECTOR;
		}
		if (capacity <= start) {
			returnError("Failed to get the size of " + flashType + " for the last partition " + part.getName() + "!");
			return -1;
		}
		warningln((capacity - start) + " Bytes allotted to last partition!");
		return capacity - start;
	}

	// ---- erasing ----

	protected EraseCommand eraseAllCommand(long nandSize, IDeviceSetting deviceSetting) {
		return EraseCommand.erase(FlashType.nand, hex(0), hex(nandSize));
	}

	/**
	 * Erases the boot partition on NAND or SPI flash; on eMMC and UFS the whole-device erase that
	 * follows covers it.
	 */
	protected boolean eraseBootMultiplePartition(PartitionItem boot) throws IOException, ReceiveTimeOutException {
		FlashType flashType = boot.getFlashType();
		if (flashType != FlashType.nand && flashType != FlashType.spi) {
			return true;
		}
		if (flashType == FlashType.spi && !sendCommand(SFCommand.getInstance(ChipID.chip0))) {
			return false;
		}
		return sendCommand(EraseCommand.erase(flashType, hex(boot.getStart()), hex(boot.getLength())));
	}

	// ---- network ----

	protected boolean isNeedSetupNet(TransferWay transferWay) {
		return TransferWay.isNet(transferWay);
	}

	/**
	 * Sets the board's network environment from the board config and checks the host answers.
	 */
	protected boolean setupNetwork(TransferWay transferWay) throws IOException, ReceiveTimeOutException {
		String serverIp = getLocalConfig().getServerIp();
		boolean usbToEthernet = ToolUtils.isCmdLine() ? BurnConfig.isSendUsbToNetCmd() : burner.getBurnContext().isUsbToEthernet();
		if (usbToEthernet && !sendCommand("usb start")) {
			return false;
		}
		String[][] environment = { { "ipaddr", boardConfig.getIp() }, { "netmask", boardConfig.getSubnetMask() },
				{ "gatewayip", boardConfig.getGateway() }, { "ethaddr", boardConfig.getMac() }, { "serverip", serverIp } };
		for (String[] variable : environment) {
			if (variable[1] != null && !variable[1].isEmpty() && !sendCommand("setenv " + variable[0] + " " + variable[1])) {
				return false;
			}
		}
		return sendCommand("ping " + serverIp, TIMEOUT_PING);
	}

	/**
	 * Brings up what the transfer way needs after the boot: the network for TFTP, the UDP socket.
	 */
	protected boolean needSetupNetwork(TransferWay transferWay) throws IOException, ReceiveTimeOutException {
		FastbootView.setStartNetwork(false);
		if (transferWay == TransferWay.UDP) {
			if (!CallLibBootromWorker.createUdpSocket(boardConfig.getIp(), boardConfig.getUdpPort())) {
				returnError(Messages.openTransferWayFailure);
				return false;
			}
			udpDdrFreeSizeStr = getDDRFreeParam();
		}
		return !isNeedSetupNet(transferWay) || setupNetwork(transferWay);
	}

	/**
	 * Writes the board MAC into the saved environment; on the command line only when
	 * isWriteEthaddr is set.
	 */
	protected void sendCommandToSetMac() throws IOException, ReceiveTimeOutException {
		String mac = boardConfig.getMac();
		if ((ToolUtils.isCmdLine() && !boardConfig.isWriteEthaddr()) || mac == null || mac.isEmpty()) {
			return;
		}
		if (sendCommand("setenv ethaddr " + mac)) {
			sendCommand("saveenv");
		}
	}

	/**
	 * Serves files from the directory of file on the host TFTP server.
	 */
	protected void switchTFTPDownloadHome(File file) {
		LocalConfig localConfig = getLocalConfig();
		if (ToolUtils.isCmdLine() && localConfig != null && localConfig.isRemoteTftpServer()) {
			return;
		}
		TFTPService.TFTPSERVICE.setServerDirectory(file.getAbsoluteFile().getParentFile());
	}

	// ---- moving data between host and DDR ----

	/**
	 * USB and serial sends its commands over USB, opened where it is used as sendUsbFrame does: a
	 * read or erase may come before any download.
	 */
	@Override
	protected boolean sendCmdByTrans(String command, int timeout) throws IOException {
		TransferWay transferWay = getTransferWay();
		return (transferWay != TransferWay.UsbAndSerial || CallLibUSBWorker.openUsb(uimonitor, TIMEOUT_SEND_FRAME, transferWay,
				BurnConfig.getUsbSerialNumber())) && super.sendCmdByTrans(command, timeout);
	}

	/**
	 * Loads file to the DDR address images go to.
	 */
	protected boolean downloadToDdr(File file) throws IOException, ReceiveTimeOutException {
		TransferWay transferWay = getTransferWay();
		String address = getHexStartAddress();
		boolean result;
		tftpTimeLogger.logStart();
		if (TransferWay.isNet(transferWay)) {
			switchTFTPDownloadHome(file);
			result = sendCommand(TFTPCommand.download(file, address));
		} else if (isUsbWay(transferWay)) {
			// opened where it is used, as sendUsbFrame does: USB and serial opens only its serial port at the boot
			result = CallLibUSBWorker.openUsb(uimonitor, TIMEOUT_SEND_FRAME, transferWay, BurnConfig.getUsbSerialNumber())
					&& CallLibUSBWorker.downloadFileByUsb(file, getHexStartAddressForInt(), transferWay);
		} else if (isJtagWay(transferWay)) {
			result = CallLibJTAGWorker.sendFileByJtag(file.getCanonicalPath(), parseLong(address));
		} else if (transferWay == TransferWay.UDP) {
			result = CallLibBootromWorker.UdpDownloadFile(file.getCanonicalPath(), getHexStartAddressForInt());
		} else {
			result = downloadByFrames(file, address);
		}
		tftpTimeLogger.logEnd();
		if (!result) {
			returnError("Failed to send " + file.getName() + " to the board!");
		}
		return result;
	}

	/**
	 * "load 0xaddress 0xlength", then the file in data frames and a tail frame; the board answers
	 * "[EOT](OK)" once it has it all.
	 */
	private boolean downloadByFrames(File file, String address) throws IOException, ReceiveTimeOutException {
		TransferWay transferWay = getTransferWay();
		if (!sendCommandNoReturnValue("load 0x" + address + " 0x" + hex(file.length()))) {
			return false;
		}
		byte[] buffer = new byte[getSendDataSize()];
		int seq = 1;
		try (InputStream in = new FileInputStream(file)) {
			for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
				if (uimonitor.isCanceled() || !sendDataFrame(seq++, Arrays.copyOf(buffer, read), transferWay)) {
					return false;
				}
			}
		}
		if (!sendTailFrame(seq)) {
			return false;
		}
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < TIMEOUT_SEND_FRAME && !uimonitor.isCanceled()) {
			String received = getCurReceived();
			if (received.contains("[EOT](OK)")) {
				return true;
			}
			if (received.contains("[EOT](ERROR)")) {
				break;
			}
		}
		return false;
	}

	/**
	 * Sends length bytes from the DDR address images go to into file on the host.
	 */
	protected boolean uploadByTrans(IProgressMonitor uiMonitor, long length, File file) throws IOException, ReceiveTimeOutException {
		TransferWay transferWay = getTransferWay();
		if (TransferWay.isNet(transferWay)) {
			return sendCommand(TFTPCommand.upload(file, getHexStartAddress(), hex(length)));
		} else if (isUsbWay(transferWay)) {
			return CallLibUSBWorker.uploadFileByUsb(file, getHexStartAddressForInt(), (int) length, transferWay);
		} else if (isJtagWay(transferWay)) {
			return CallLibJTAGWorker.dumpFileByJtag(file.getCanonicalPath(), parseLong(getHexStartAddress()), length);
		}
		return updateloadFile(getHexStartAddressForInt(), getHexStartAddressForInt(), (int) length, file.getCanonicalPath());
	}

	/**
	 * Reads a NAND or SPI area (hex start and length; length -1 for the rest of the device) into
	 * file, in 16 MiB pieces; append keeps what file holds.
	 */
	protected boolean upload(IProgressMonitor uiMonitor, File file, FileSystem fileSystem, String startHex, String lengthHex,
			boolean append, ChipID chipID) throws IOException, ReceiveTimeOutException {
		FlashType flashType = getFlashType();
		long start = Long.parseUnsignedLong(startHex, HEX);
		long length = Long.parseUnsignedLong(lengthHex, HEX);
		if (flashType == FlashType.spi && !sendCommand(SFCommand.getInstance(chipID))) {
			return false;
		}
		if (length == -1) {
			length = getLastPartitionLen(new PartitionItem(), start, length, flashType, start / SECTOR);
			if (length == -1) {
				return false;
			}
		}
		if (!append) {
			Files.deleteIfExists(file.toPath());
		}
		switchTFTPDownloadHome(file);
		File piece = new File(file.getPath() + ".part");
		try {
			for (long offset = 0; offset < length && !uiMonitor.isCanceled(); offset += UPLOAD_PIECE_SIZE) {
				long pieceLength = Math.min(UPLOAD_PIECE_SIZE, length - offset);
				String from = hex(start + offset);
				SerialCommand read = fileSystem == FileSystem.yaffs ? ReadCommand.readYaffs(flashType, getHexStartAddress(), from, hex(pieceLength))
						: ReadCommand.read(flashType, getHexStartAddress(), from, hex(pieceLength));
				if (!sendCommand(read) || !uploadByTrans(uiMonitor, pieceLength, piece)) {
					returnError("Failed to upload " + file.getName() + "!");
					return false;
				}
				Files.write(file.toPath(), Files.readAllBytes(piece.toPath()), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
		} finally {
			deleteTempFile(piece);
		}
		uiMonitor.worked(100);
		infoln("Partition uploaded successfully!");
		return !uiMonitor.isCanceled();
	}

	// ---- image pieces ----

	/**
	 * Pieces are tempDivisionSize bytes, whole MiB of the free DDR up to 128 MiB; none when the free
	 * DDR is unknown.
	 */
	protected boolean getTempDivisionSize(long ddrFreeSize) {
		tempDivisionSize = Math.min(ddrFreeSize, FILE_BLOCK_SIZE_128) / 0x100000 * 0x100000;
		return tempDivisionSize > 0;
	}

	/**
	 * Cuts the images of the checked eMMC, UFS and SSD partitions into pieces in the background.
	 */
	protected void runMakeZipThread(final IProgressMonitor uimonitor, final List<PartitionItem> parts, boolean useCompress) {
		clearPieces();
		zipThread = null;
		if (!useCompress) {
			return;
		}
		zipThread = new Thread(() -> {
			for (int index = 1; index < parts.size() && !uimonitor.isCanceled(); index++) {
				PartitionItem part = parts.get(index);
				FlashType flashType = part.getFlashType();
				if (part.isChecked() && (FlashType.isEmmcOrUfs(flashType) || flashType == FlashType.ssd)) {
					try {
						List<PartitionItem> pieces = makePieces(part);
						if (pieces != null) {
							pieceSources.put(index, part.getFile());
							pieceMap.put(index, pieces);
						}
					} catch (IOException e) {
						debugPrintln(e.getMessage());
					}
				}
			}
		}, "burn-pieces");
		zipThread.setDaemon(true);
		zipThread.start();
	}

	private void clearPieces() {
		for (Map.Entry<Integer, List<PartitionItem>> entry : pieceMap.entrySet()) {
			File source = pieceSources.get(entry.getKey());
			for (PartitionItem piece : entry.getValue()) {
				if (source != null && !piece.getFile().equals(source)) {
					deleteTempFile(piece.getFile());
				}
			}
		}
		pieceMap.clear();
		pieceSources.clear();
	}

	private static boolean isSparseImage(PartitionItem part) {
		return SparseFileAgent.isSparse(part.getFileSystem()) && SparseFileAgent.isAndroidSparseFile(part.getFile());
	}

	/**
	 * The files to send for part, each with its offset in the partition as start; sparse pieces
	 * all start at 0, yaffs images are never cut. null when cutting a sparse image failed.
	 */
	private List<PartitionItem> makePieces(PartitionItem part) throws IOException {
		File file = part.getFile();
		List<PartitionItem> pieces = new ArrayList<PartitionItem>();
		if (!useCompress || file.length() <= tempDivisionSize || part.getFileSystem() == FileSystem.yaffs) {
			PartitionItem whole = new PartitionItem();
			whole.setFile(file);
			pieces.add(whole);
		} else if (isSparseImage(part)) {
			spellingSparseFileLogger.logStart();
			pieces = SparseFileAgent.getSparseFileXmlList(tempDivisionSize, part, burner.getBurnContext().isTftpOccupied());
			spellingSparseFileLogger.logEnd();
			if (pieces.isEmpty()) {
				return null;
			}
		} else {
			zipAndPageTimeLogger.logStart();
			File directory = Files.createTempDirectory("burn").toFile();
			directory.deleteOnExit();
			byte[] buffer = new byte[0x100000];
			try (InputStream in = new FileInputStream(file)) {
				for (long offset = 0; offset < file.length(); offset += tempDivisionSize) {
					PartitionItem piece = new PartitionItem();
					piece.setStart(offset);
					piece.setFile(new File(directory, file.getName() + ".piece" + pieces.size()));
					try (OutputStream out = new FileOutputStream(piece.getFile())) {
						long left = Math.min(tempDivisionSize, file.length() - offset);
						for (int read = 0; left > 0 && read != -1; left -= read) {
							read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
							out.write(buffer, 0, Math.max(read, 0));
						}
					}
					pieces.add(piece);
				}
			}
			zipAndPageTimeLogger.logEnd();
		}
		return pieces;
	}

	private List<PartitionItem> getPieces(int index, PartitionItem part) throws IOException {
		waitZipTimeLogger.logStart();
		while (zipThread != null && zipThread.isAlive() && !pieceMap.containsKey(index) && !uimonitor.isCanceled()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		waitZipTimeLogger.logEnd();
		List<PartitionItem> pieces = pieceMap.remove(index);
		return pieces != null ? pieces : makePieces(part);
	}

	// ---- burning ----

	/**
	 * Starts the board with the boot image when the boot partition is checked, else with the boot
	 * loader in its flash, and reads the NAND and SPI geometry.
	 */
	private boolean bootBoard(PartitionItem fastboot, ArrayList<FlashType> flashTypes) throws IOException, ReceiveTimeOutException {
		clearPieces();
		zipThread = null;
		burnBootTimeLogger.logStart();
		String bootPath = fastboot.isChecked() && fastboot.getFile() != null ? fastboot.getFile().getCanonicalPath() : null;
		if (!downloadFile(bootPath)) {
			printErrorLog("start the board");
			return false;
		}
		loadBlockSizes(flashTypes, ChipID.chip0, false);
		return true;
	}

	/**
	 * Loads the checked boot image to DDR once the board runs, with the network set up first for
	 * TFTP.
	 */
	private boolean loadBootImage(PartitionItem fastboot, TransferWay transferWay) throws IOException, ReceiveTimeOutException {
		if (isNeedSetupNet(transferWay) && FastbootView.isStartNetwork()) {
			if (!setupNetwork(transferWay)) {
				return false;
			}
			FastbootView.setStartNetwork(false);
		}
		getMonitor().highlight(fastboot);
		return downloadToDdr(fastboot.getFile());
	}

	/**
	 * Boots the board; writes the eMMC partition table when the burner asks for it, then the
	 * checked boot image, to the eMMC boot area ("mmc bootwrite") or at its start.
	 */
	protected boolean burnbootForEmmc(TransferWay transferWay, int emmcType, PartitionItem fastboot, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		if (!bootBoard(fastboot, FlashType.getCurFlashTypes(parts))) {
			return false;
		}
		if (emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal() && burner instanceof IEmmcBurner
				&& ((IEmmcBurner) burner).isCreatePartitionTable() && !sendCommand(getPartitionTableCommand(parts))) {
			return false;
		}
		if (!fastboot.isChecked()) {
			return true;
		}
		if (!loadBootImage(fastboot, transferWay)) {
			return false;
		}
		String sectors = hex((fastboot.getFile().length() + SECTOR - 1) / SECTOR);
		String startSector = hex(fastboot.getStart() / SECTOR);
		boolean bootArea = "boot".equals(burner.getBurnContext().getEmmcBootType()) && FlashType.fuzzyCompareFlash(fastboot.getFlashType(), FlashType.emmc);
		WriteCommand write = bootArea ? WriteCommand.bootWriteeMMC(getHexStartAddress(), startSector, sectors)
				: WriteCommand.writeeMMC(fastboot.getFlashType(), getHexStartAddress(), startSector, sectors);
		if (!sendCommand(write)) {
			return false;
		}
		infoln("Partition " + fastboot.getName() + " burnt successfully!");
		return true;
	}

	/**
	 * "mbr write mmc 0 name=N,start=0xS,size=0xL;..." for the eMMC partitions after the boot; a
	 * last length of -1 is written as "size=-", the rest of the device.
	 */
	private String getPartitionTableCommand(List<PartitionItem> parts) {
		StringBuilder table = new StringBuilder();
		for (int index = 1; index < parts.size(); index++) {
			PartitionItem part = parts.get(index);
			if (FlashType.fuzzyCompareFlash(part.getFlashType(), FlashType.emmc)) {
				table.append(table.length() == 0 ? "" : ";").append("name=").append(part.getName() == null ? "part" + index : part.getName());
				table.append(",start=0x").append(hex(part.getStart())).append(",size=").append(part.getLength() == -1 ? "-" : "0x" + hex(part.getLength()));
			}
		}
		return "mbr write mmc 0 " + table;
	}

	/**
	 * Boots the board, then writes the checked boot image.
	 */
	protected boolean burnbootForNandOrSpi(IProgressMonitor uimonitor, List<PartitionItem> parts, int selectedPartCount,
			ArrayList<FlashType> flashTypes, PartitionItem fastboot, TransferWay transferWay) throws IOException, ReceiveTimeOutException {
		if (!bootBoard(fastboot, flashTypes)) {
			return false;
		}
		if (!fastboot.isChecked()) {
			return true;
		}
		return loadBootImage(fastboot, transferWay) && writeNandOrSpi(fastboot, fastboot.getFile(), 0, fastboot.getLength(), true);
	}

	/**
	 * Writes the image already in DDR at offset into a NAND or SPI partition, the length rounded up
	 * to the NAND page (block when the chip aligns by block) with fill bytes; erase first erases the
	 * partition.
	 */
	private boolean writeNandOrSpi(PartitionItem part, File image, long offset, long partLength, boolean erase)
			throws IOException, ReceiveTimeOutException {
		FlashType flashType = part.getFlashType();
		if (erase && flashType == FlashType.spi && !sendCommand(SFCommand.getInstance(ChipID.chip0))) {
			return false;
		}
		if (erase && !sendCommand(EraseCommand.erase(flashType, hex(part.getStart()), hex(partLength)))) {
			return false;
		}
		long length = image.length();
		if (part.getFileSystem() == FileSystem.yaffs) {
			return sendCommand(WriteCommand.writeYaffs(flashType, getHexStartAddress(), hex(part.getStart()), hex(length)));
		}
		long align = flashType == FlashType.nand ? (isPage() ? pageSize : nandBlockSize) : 0;
		if (align > 0 && length % align != 0) {
			long pad = align - length % align;
			if (!sendCommand(MWCommand.mwAddress(hex(parseLong(getHexStartAddress()) + length), hex(pad)))) {
				return false;
			}
			length += pad;
		}
		burnTimeLogger.logStart();
		boolean result = sendCommand(WriteCommand.write(flashType, getHexStartAddress(), hex(part.getStart() + offset), hex(length)));
		burnTimeLogger.logEnd();
		return result;
	}

	private PartitionItem getCheckedPart(List<PartitionItem> parts, int index) {
		PartitionItem part = parts.get(index);
		if (!part.isChecked()) {
			return null;
		}
		getMonitor().highlight(part);
		uimonitor.subTask("Partition: " + (part.getName() == null ? "" : part.getName()));
		return part;
	}

	private boolean checkImage(PartitionItem part, long partLength) {
		File file = part.getFile();
		if (file == null || !file.isFile()) {
			returnError(Messages.fileNotFound + " " + file);
			return false;
		}
		if (file.length() > partLength && !isSparseImage(part) && part.getFileSystem() != FileSystem.yaffs) {
			returnError(NLS.bind(Messages.EmmcBurner_Insufficient_Partition_Length, part.getName()));
			return false;
		}
		return true;
	}

	/**
	 * Burns the checked partition at index onto NAND or SPI flash: erase, then the image piece by
	 * piece.
	 */
	protected boolean burnEachPartForNandOrSpi(IProgressMonitor uimonitor, List<PartitionItem> parts, int index)
			throws IOException, ReceiveTimeOutException {
		PartitionItem part = getCheckedPart(parts, index);
		if (part == null) {
			return true;
		}
		long length = part.getLength();
		if (length == -1 && index == parts.size() - 1) {
			length = getLastPartitionLen(part, part.getStart(), length, part.getFlashType(), part.getStart() / SECTOR);
		}
		if (length == -1 || !checkImage(part, length)) {
			return false;
		}
		boolean erase = true;
		for (PartitionItem piece : makePieces(part)) {
			File image = piece.getFile();
			boolean result = !uimonitor.isCanceled() && downloadToDdr(image) && writeNandOrSpi(part, image, piece.getStart(), length, erase);
			if (!image.equals(part.getFile())) {
				deleteTempFile(image);
			}
			if (!result) {
				returnError("Failed to burn " + part.getName() + " partition!");
				return false;
			}
			erase = false;
		}
		infoln("Partition " + part.getName() + " burnt successfully!");
		uimonitor.worked(100);
		return true;
	}

	/**
	 * Burns the checked partition at index onto eMMC, UFS or SSD: each piece is loaded to DDR and
	 * written at its sector ("write.ext4sp" for Android sparse images).
	 */
	protected boolean burnEachPartForEmmc(IProgressMonitor uimonitor, List<PartitionItem> parts, int index)
			throws IOException, ReceiveTimeOutException {
		PartitionItem part = getCheckedPart(parts, index);
		if (part == null) {
			return true;
		}
		long startSector = part.getStart() / SECTOR;
		long length = part.getLength();
		if (length == -1 && index == parts.size() - 1) {
			length = getLastPartitionLen(part, part.getStart(), length, part.getFlashType(), startSector);
		}
		if (length == -1 || !checkImage(part, length)) {
			return false;
		}
		List<PartitionItem> pieces = getPieces(index, part);
		if (pieces == null) {
			returnError("Failed to burn " + part.getName() + " partition!");
			return false;
		}
		boolean sparse = isSparseImage(part);
		boolean result = true;
		for (PartitionItem piece : pieces) {
			File image = piece.getFile();
			String sectors = hex((image.length() + SECTOR - 1) / SECTOR);
			result = result && !uimonitor.isCanceled() && downloadToDdr(image);
			if (result) {
				burnTimeLogger.logStart();
				result = sendCommand(sparse ? WriteCommand.writeeMMCSP(part.getFileSystem(), part.getFlashType(), getHexStartAddress(), hex(startSector), sectors)
						: WriteCommand.writeeMMC(part.getFlashType(), getHexStartAddress(), hex(startSector + piece.getStart() / SECTOR), sectors));
				burnTimeLogger.logEnd();
			}
			if (!image.equals(part.getFile())) {
				deleteTempFile(image);
			}
		}
		if (!result) {
			returnError("Failed to burn " + part.getName() + " partition!");
			return false;
		}
		infoln("Partition " + part.getName() + " burnt successfully!");
		uimonitor.worked(100);
		return true;
	}

	/**
	 * burnEachPartForEmmc with the eMMC area selected around it.
	 */
	protected boolean burnEachZipForEmmc(IProgressMonitor uimonitor, List<PartitionItem> parts, int index)
			throws IOException, ReceiveTimeOutException {
		PartitionItem part = parts.get(index);
		SerialCommand before = MmcPartCommand.getMmcPartConfCommand("writeBefore", part.getFlashType());
		if (part.isChecked() && before.getCommand() != null && !sendCommand(before)) {
			return false;
		}
		if (!burnEachPartForEmmc(uimonitor, parts, index)) {
			return false;
		}
		SerialCommand after = MmcPartCommand.getMmcPartConfCommand("writeAfter", part.getFlashType());
		return !part.isChecked() || after.getCommand() == null || sendCommand(after);
	}

	/**
	 * Boots and burns every checked partition, with the images sent in frames on the serial line.
	 */
	protected boolean burnByUart2Compress(IProgressMonitor uimonitor, List<PartitionItem> parts, ArrayList<FlashType> flashTypes,
			PartitionItem fastboot, TransferWay transferWay) throws IOException, ReceiveTimeOutException {
		return burnBootAndParts(uimonitor, parts, flashTypes, fastboot, transferWay, 0);
	}

	/**
	 * Boots and burns every checked partition through the I2C bootrom.
	 */
	protected boolean burnByI2c(IProgressMonitor uimonitor, List<PartitionItem> parts, PartitionItem fastboot, boolean result,
			ArrayList<FlashType> flashTypes, int selectedPartCount) throws IOException, ReceiveTimeOutException {
		return result && burnBootAndParts(uimonitor, parts, flashTypes, fastboot, getTransferWay(), selectedPartCount);
	}

	private boolean burnBootAndParts(IProgressMonitor uimonitor, List<PartitionItem> parts, ArrayList<FlashType> flashTypes,
			PartitionItem fastboot, TransferWay transferWay, int selectedPartCount) throws IOException, ReceiveTimeOutException {
		i2cTimeLogger.logStart();
		boolean result = FlashType.isEmmcOrUfs(fastboot.getFlashType())
				? burnbootForEmmc(transferWay, ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcType(), fastboot, parts)
				: burnbootForNandOrSpi(uimonitor, parts, selectedPartCount, flashTypes, fastboot, transferWay);
		burnBootTimeLogger.logEnd();
		i2cTimeLogger.logEnd();
		flashTimeLogger.logStart();
		for (int index = 1; result && index < parts.size(); index++) {
			FlashType flashType = parts.get(index).getFlashType();
			result = FlashType.isEmmcOrUfs(flashType) || flashType == FlashType.ssd ? burnEachZipForEmmc(uimonitor, parts, index)
					: burnEachPartForNandOrSpi(uimonitor, parts, index);
		}
		flashTimeLogger.logEnd();
		return result;
	}
}
