/*
 * Drives partition-level burning, erasing, erase-all and uploading on a target board, choosing a
 * path by the current transfer way and chip family. Each public operation registers the JNA
 * callbacks, brings up a boot environment on the board (startBootForBurn, startbootForNoneNude or
 * a boot-ROM download), then walks the partition list, where element 0 is the boot partition and
 * the rest are handled by flash type. eMMC, UFS and SSD partitions go through chunked memory-fill
 * or read commands bracketed by "writeBefore" and "writeAfter" commands, while NAND and SPI
 * partitions go through erase commands or the inherited per-partition burners. HiWing510 boards
 * skip all of this and use CallLibBurnWorker directly. The time loggers, useCompress and
 * frameSetting are inherited state, and createTimer must run before startBootForBurn because the
 * latter logs into burnBootTimeLogger.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.analysis.TimeLogger;
import com.quanenix.burn.commands.EraseCommand;
import com.quanenix.burn.commands.INFOCommand;
import com.quanenix.burn.commands.MWCommand;
import com.quanenix.burn.commands.MmcPartCommand;
import com.quanenix.burn.commands.ReadCommand;
import com.quanenix.burn.commands.SFCommand;
import com.quanenix.burn.commands.SerialCommand;
import com.quanenix.burn.commands.WriteCommand;
import com.quanenix.burn.jna.LibBootromByJNA;
import com.quanenix.burn.jna.LibJTAGByJNA;
import com.quanenix.burn.model.ChipID;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.ProductLine;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.cmdline.BurnStatus;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.unknown.UDFrameSetting;
import com.quanenix.burn.model.devices.unknown.UDProperties;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.struct.FileSystem;
import com.quanenix.loader.struct.FlashType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Builds on EmmcPartitionBurnerWorker, which supplies sendCommand, the loggers, frameSetting,
 * boardConfig and the per-partition eMMC, NAND and SPI burners called here; every entry point
 * reads index 0 of the list as the boot partition, so an empty list fails on the first get(0).
 */
public class CommonBurnerWorker extends EmmcPartitionBurnerWorker {

	public static final String FASTBOOT_NAME = "fastboot";

	public CommonBurnerWorker(CommonBurner burner) {
		super(burner);
	}

	@Override
	public boolean burn(IProgressMonitor uimonitor, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {

		// The version banner is printed only in the graphical tool, not in command-line mode.
		if (!ToolUtils.isCmdLine()) {
			String versionInfo = getVersionInfo("Burn By Partition");
			CallLibJTAGWorker.printDebugInfo(versionInfo);
		}

		registerJnaFunction(uimonitor, 100);

		if (UnknownDevice.isOpenLightDebug()) {
			initLightState();
		}

		long burnStartTime = System.currentTimeMillis();

		// The task size is 100 units per checked partition, so 4 checked partitions give a task of
		// 400 units.
		int selectedPartCount = getSelectedPartCount(parts);

		setProgressMonitor(uimonitor);

		getMonitor().getEvent().init(EventType.BURN);

		uimonitor.beginTask("Burn By Partition", 100 * selectedPartCount);
		// HiWing510 returns before the burn-time bookkeeping below, so no total time is recorded
		// on that path.
		if (FastbootView.isHiWing510()) {
			return burnByUnifyLibBurn(uimonitor, parts);
		}

		// The one-element array receives an error code from burnByTransferWay, but burn() does not
		// read it; callers that need the code call burnByTransferWay directly.
		boolean result = burnByTransferWay(uimonitor, parts,
				selectedPartCount, new int[1]);

		// Elapsed time is the millisecond difference since burnStartTime; it is formatted for the
		// burn event and logged against the boot partition.
		long burnTotalTime = System.currentTimeMillis() - burnStartTime;
		String burnTotalTimeStr = calculateBurnTotalTime(burnTotalTime);
		getMonitor().getEvent().setTotalBurnTime(burnTotalTimeStr);
		printDebugTimeLogger(parts.get(0), burnTotalTime);

		return result;
	}

	/**
	 * ASSERT: HiWing510 Traversing selected partition then burning .
	 */
	private boolean burnByUnifyLibBurn(IProgressMonitor uimonitor,
			List<PartitionItem> parts) throws IOException,
			ReceiveTimeOutException {
		// The boot step runs even when partition 0 is unchecked; its canonical path is read only
		// when it is checked, so the IOException from getCanonicalPath can only come from a
		// checked boot partition.
		if (parts.get(0).isChecked()) {
			if (!burnBootByUnifyLibBurn(uimonitor, parts.get(0).getFile()
					.getCanonicalPath())) {
				return false;
			}
		} else {
			if (!burnBootByUnifyLibBurn(uimonitor, null)) {
				return false;
			}
		}
		
		// Starts at 1 because the boot partition was handled above; the first failed download
		// returns at once and the board is not reset.
		for (int index = 1; index < parts.size(); index++) {
			PartitionItem partitionItem = parts.get(index);
			if (!partitionItem.isChecked()) {
				continue;
			}
			
			if (!CallLibBurnWorker.downloadToFlash(partitionItem.getFile()
					.getCanonicalPath(), partitionItem.getStart(),
					partitionItem.getLength())) {
				infoln("Failed to burn " + partitionItem.getName()
						+ " partition!");
				return false;
			}

			infoln("Partition " + partitionItem.getName()
					+ " burn successfully!");
		}
		// The board is reset only after every checked partition has been downloaded.
		resetByUnifyLibBurn();
		infoln("Partition burn successfully!");
		return true;
	}

	@Override
	public boolean erase(IProgressMonitor uimonitor, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		setProgressMonitor(uimonitor);

		int selected = 0;
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				selected++;
			}
		}
		// The partitions get 100 units each, plus two more 100-unit slots, one of which is
		// reported as Init Board at the worked(100) after boot; for example 3 checked partitions
		// give 500 units.
		int totalWork = (selected + 2) * 100;

		uimonitor.beginTask("", totalWork);
		uimonitor.setTaskName("Init Board");
		// This 100-unit sub-monitor is shared by every partition's erase helper, so all erases in
		// the loop report into the same slice.
		SubMonitor subProgressMonitor = SubMonitor.convert(uimonitor, "", 100);

		if (!ToolUtils.isCmdLine()) {
			String versionInfo = getVersionInfo("Erase Partitions");
			CallLibJTAGWorker.printDebugInfo(versionInfo);
		}

		registerJnaFunction(uimonitor, 100);

		// The flash types found in the list are passed to startbootForNoneNude, which uses them to
		// load block sizes when booting over USBNonNude.
		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);

		TransferWay curTransferWay = getBurner().getBurnContext()
				.getTransferWay();

		boolean result;
		// Unlike upload, this check comes after the JNA functions have been registered and the
		// transfer way read.
		if (FastbootView.isHiWing510()) {
			return eraseByUnifyLibBurn(uimonitor, parts);
		}

		result = startbootForNoneNude(uimonitor, parts, hasFlashTypes,
				curTransferWay);
		if (!result) {
			return result;
		}

		// When any non-boot partition is SSD, the board is told to enumerate PCI and scan NVMe
		// before any erase command.
		if (!sendSsdByPci(parts)) {
			return false;
		}

		uimonitor.worked(100);

		uimonitor.setTaskName("Erase Partitions");

		boolean failed = false;
		int partsSize = parts.size();
		// Cancellation is tested before each partition; cancelling ends the loop with failed
		// unchanged, and the board is still reset below.
		for (int index = 0; index < partsSize && !uimonitor.isCanceled(); index++) {
			PartitionItem part = parts.get(index);
			if (!part.isChecked()) {
				continue;
			}
			getMonitor().highlight(part);

			String partitionName = part.getName() == null ? "" : part.getName();
			uimonitor.subTask("Partition: " + partitionName);
			// Over GPT, partitions are erased by name through USB with 3000 as the timeout
			// argument; a nameless partition is skipped, and a failure returns without the reset
			// sent elsewhere.
			if (curTransferWay == TransferWay.GPT) {
				if (part.getName() != null) {
					infoln("\nSend command:\terase: " + part.getName());

					if (!CallLibUSBWorker.eraseGptPartByUSB(part.getName(), 3000)) {
						return false;
					}
					infoln("Partition " + partitionName
							+ " Erased successfully!");
				}
			} else {
				FlashType flashType = part.getFlashType();
				// Matching is by prefix of the enum name, so any type whose name starts with ufs
				// or emmc takes the eMMC path, as does SSD.
				if (flashType.toString().startsWith(FlashType.ufs.toString())
						|| FlashType.ssd == flashType
						|| flashType.toString().startsWith(
								FlashType.emmc.toString())) { // ssd

					// The writeBefore and writeAfter commands bracket the erase; a command whose
					// text is null is not sent, and writeAfter is sent only after a successful
					// erase.
					SerialCommand cmd = MmcPartCommand.getMmcPartConfCommand(
							"writeBefore", flashType);
					if (cmd.getCommand() != null && !sendCommand(cmd)) {
						return false;
					}

					result = eraseEmmcPart(subProgressMonitor, part);

					if (result) {
						cmd = MmcPartCommand.getMmcPartConfCommand("writeAfter",
								flashType);
						if (cmd.getCommand() != null && !sendCommand(cmd)) {
							return false;
						}
					}
				} else {
					// In JTAG transfer modes a CallLibJTAGWorker is built over the sub-monitor and
					// the JTAG library's print and cancel callbacks are registered before the NAND
					// or SPI erase.
					if (ToolUtils.isJTagTransferMode(getBurner()
							.getBurnContext().getTransferWay())) {
						new CallLibJTAGWorker(frameSetting, burner,
								subProgressMonitor);
						LibJTAGByJNA.instance.jtag_RegisterPrint(CallLibJTAGWorker.JTAGPRINTINFOCALLBACK);
						LibJTAGByJNA.instance.jtag_RegisterCancel(CallLibJTAGWorker.CANCELCALLBACK);
					}

					result = eraseForNandorSpi(subProgressMonitor, partsSize,
							index, part);
				}

				// In the command line a failed partition does not stop the erase; it fails at the end.
				if (!result && !ToolUtils.isCmdLine()) {
					sendResetCommand();
					return result;
				}
				// In command-line mode a failure is only recorded here, and the loop goes on to
				// the next partition.
				failed |= !result;
			}

			uimonitor.worked(100);
		}
		sendResetCommand();
		return !failed;
	}

	/**
	 * ASSERT: HiWing510 Traversing partiton list to erasing selected
	 * partition.
	 */
	private boolean eraseByUnifyLibBurn(IProgressMonitor uimonitor,
			List<PartitionItem> parts) {

		// Erase boots with no boot file, then erases each checked partition by start and length.
		if (!burnBootByUnifyLibBurn(uimonitor, null)) {
			return false;
		}

		// This loop starts at index 0, so a checked boot partition is erased as well, unlike the
		// HiWing510 burn path.
		for (int index = 0; index < parts.size(); index++) {
			PartitionItem partitionItem = parts.get(index);
			if (!partitionItem.isChecked()) {
				continue;
			}
			if (!CallLibBurnWorker.eraseFlash(partitionItem.getStart(),
					partitionItem.getLength())) {
				infoln("Failed to erase " + partitionItem.getName()
						+ " partition!");
				return false;
			}
			infoln("Partition " + partitionItem.getName()
					+ " erase successfully!");
		}
		resetByUnifyLibBurn();
		infoln("Partition erase successfully!");
		return true;
	}

	@Override
	public boolean eraseAll(IProgressMonitor uimonitor,
			List<PartitionItem> parts) throws IOException,
			ReceiveTimeOutException {
		setProgressMonitor(uimonitor);
		// The caller's list is replaced with the burner's full partition list, so erase-all always
		// works on every known partition.
		parts = ((CommonBurner) getBurner()).getChildren();

		int selected = 0;
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				selected++;
			}
		}
		int totalWork = (selected + 2) * 100;

		uimonitor.beginTask("", totalWork);
		uimonitor.setTaskName("Init Board");

		String versionInfo = getVersionInfo("Erase all partitions");
		CallLibJTAGWorker.printDebugInfo(versionInfo);

		registerJnaFunction(uimonitor, 100);

		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
		// When the flash-type query returns nothing, getCurAllFlashTypes is used instead, so
		// erase-all still knows which flash devices to clear.
		if (hasFlashTypes.size() == 0) { // Have no flashSet.
			hasFlashTypes = FlashType.getCurAllFlashTypes(parts);
		}

		TransferWay curTransferWay = getBurner().getBurnContext()
				.getTransferWay();

		boolean result = true;
		
		// A null flash-type list is passed here, so USBNonNude boot loads block sizes without the
		// types found above.
		result = startbootForNoneNude(uimonitor, parts, null, curTransferWay);
		if (!result) {
			return result;
		}

		result = eraseAllFlash(uimonitor, parts, hasFlashTypes);

		if (result) {
			infoln("Erase all partitions successfully!");
			uimonitor.worked(100);
		} else {
			returnError("Failed to Erase all partitions!");
		}

		return result;
	}

	private boolean eraseAllFlash(IProgressMonitor uimonitor,
			List<PartitionItem> parts, ArrayList<FlashType> hasFlashTypes)
			throws IOException, ReceiveTimeOutException {
		// Erase runs in a fixed order: the boot partition's copies, then NAND, SPI, eMMC and UFS;
		// the first failure stops the later ones.
		if (!eraseBootMultiplePartition(parts.get(0))) {
			return false;
		}

		if (isHasFlash(hasFlashTypes, FlashType.nand)) {
			if (!eraseNand(hasFlashTypes)) {
				return false;
			}
		}

		if (isHasFlash(hasFlashTypes, FlashType.spi)) {
			if (!eraseAllSpi(hasFlashTypes, parts)) {
				return false;
			}
		}

		if (isHasFlash(hasFlashTypes, FlashType.emmc)) {
			if (!eraseEmmcOrUfs(uimonitor, FlashType.emmc)) {
				return false;
			}
		}

		if (isHasFlash(hasFlashTypes, FlashType.ufs)) {
			if (!eraseEmmcOrUfs(uimonitor, FlashType.ufs)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean upload(IProgressMonitor uimonitor, List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {

		getMonitor().getEvent().init(EventType.UPLOAD);

		setProgressMonitor(uimonitor);

		int selected = 0;
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				selected++;
			}
		}
		int totalWork = (selected + 2) * 100;

		uimonitor.beginTask("", totalWork);
		uimonitor.setTaskName("Init Board");

		String versionInfo = getVersionInfo("Uploading Partitions");
		CallLibJTAGWorker.printDebugInfo(versionInfo);

		// Here the HiWing510 check comes before registerJnaFunction, so that path runs without the
		// callbacks registered.
		if (FastbootView.isHiWing510()) {
			return uploadByUnifyLibBurn(uimonitor, parts);
		}

		// The JNA functions get the full totalWork, not the 100 units used by the other
		// operations.
		registerJnaFunction(uimonitor, totalWork);

		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);

		TransferWay curTransferWay = getBurner().getBurnContext()
				.getTransferWay();

		boolean result;
		result = startbootForNoneNude(uimonitor, parts, hasFlashTypes,
				curTransferWay);
		if (!result) {
			return result;
		}

		if (!sendSsdByPci(parts)) {
			return false;
		}

		uimonitor.worked(100);
		uimonitor.setTaskName("Setting Up Network");

		TransferWay transferWay = getBurner().getBurnContext().getTransferWay();
		// Network setup happens only when the transfer way requires it, and a failure is reported
		// before returning.
		if (isNeedSetupNet(transferWay)) {
			if (!setupNetwork(transferWay)) {
				returnError("Failed to setup network!");
				return false;
			}
		}

		uimonitor.setTaskName("Uploading Partitions");

		int partsSize = parts.size();

		// The task is restarted with only the partitions' share, 100 units each, for the upload
		// loop.
		uimonitor.beginTask("Uploading Partitions", selected * 100);
		for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
			PartitionItem partition = parts.get(partIndex);
			if (!partition.isChecked()) {
				continue;
			}
			FileSystem uploadFileSystem = partition.getFileSystem();
			// The NAND and SPI upload path takes the start and length as hex strings; the eMMC
			// path reads them from the PartitionItem itself.
			String start = Long.toHexString(partition.getStart());
			String length = Long.toHexString(partition.getLength());

			FlashType flashType = partition.getFlashType();
			File file = partition.getFile();

			if ((flashType.toString().startsWith(FlashType.ufs.toString())
					|| FlashType.ssd == flashType
					|| flashType.toString()
							.startsWith(FlashType.emmc.toString()))) {

				result = uploadPartForEmmc(uimonitor, partsSize, partIndex,
						partition);

			} else {
				// The worker's flash type is set to this partition's type before the generic
				// upload, which always reads from chip0.
				setFlashType(partition.getFlashType());
				result = upload(uimonitor, file, uploadFileSystem, start,
						length, false, ChipID.chip0);
			}

			// A failed partition resets the board and stops the loop, so later partitions are not
			// uploaded.
			if (!result) {
				sendResetCommand();
				return result;
			}

			selected--;
		}

		sendResetCommand();
		uimonitor.worked(100);
		return true;
	}

	/**
	 * ASSERT: HiWing510 Traversing selected partition then uploading.
	 */
	private boolean uploadByUnifyLibBurn(IProgressMonitor uimonitor,
			List<PartitionItem> parts) {

		if (!burnBootByUnifyLibBurn(uimonitor, null)) {
			return false;
		}

		for (int index = 0; index < parts.size(); index++) {
			PartitionItem partitionItem = parts.get(index);
			if (!partitionItem.isChecked()) {
				continue;
			}

			// A file whose canonical path cannot be resolved stops the upload before anything is
			// read from the board.
			String filePath = null;
			try {
				filePath = partitionItem.getFile().getCanonicalPath();
			} catch (IOException e) {
				infoln("Failed to get " + partitionItem.getName()
						+ " file path!");
				return false;
			}
			if (!CallLibBurnWorker.uploadFile(partitionItem.getStart(),
					partitionItem.getLength(), filePath)) {
				infoln("Failed to upload " + partitionItem.getName()
						+ " partition!");
				return false;
			}
			infoln("Partition " + partitionItem.getName()
					+ " upload successfully!");
		}
		resetByUnifyLibBurn();
		infoln("Partition upload successfully!");
		return true;
	}

	@Override
	public boolean createImage(IProgressMonitor uiMonitor, File file,
			List<PartitionItem> parts, boolean call) {
		// Delegates unchanged to the superclass implementation.
		return super.createImage(uiMonitor, file, parts, call);
	}

	/**
	 * Upload partition emmc or ufs
	 */
	private boolean uploadPartForEmmc(IProgressMonitor uiMonitor,
			int partsSize, int partIndex, PartitionItem partition)
			throws IOException, ReceiveTimeOutException {
		String partitionName = partition.getName() == null ? "" : partition
				.getName();
		uiMonitor.subTask("Parition:" + partitionName);

		getMonitor().highlight(partition);

		File file = partition.getFile();
		long start = partition.getStart();
		long length = partition.getLength();

		FlashType flashType = partition.getFlashType();

		// A length of -1 on the last partition means the rest of the device: for example capacity
		// 0x100000000 and start 0x10000000 give length 0xF0000000.
		if (length == -1 && partIndex == partsSize - 1) {
			long neMMCCapacity = 0;
			neMMCCapacity = geteMMCSpaceSize(flashType);
			// A capacity of 0 is treated as a failed query.
			if (0 == neMMCCapacity) {
				warningln("Failed to get eMMC capacity!");
				return false;
			}
			length = neMMCCapacity - start;
			String errorType = "All eMMC remain space ";
			if (FlashType.fuzzyCompareFlash(flashType, FlashType.ufs)) {
				errorType = "All ufs remain space ";
			}
			warningln(errorType + length + " Bytes allotted to last partition!");
		}

		// Address and length are converted to 512-byte sectors for the read command, so start
		// 0x200000 becomes sector 0x1000.
		long uploadAddress = start / 512L;
		long uploadLength = length / 512L;

		// 16M as a unit.
		int partCount = (int) (length / 0x1000000);
		if (length % 0x1000000 != 0) {
			partCount++;
		}

		TransferWay transferWay = getBurner().getBurnContext().getTransferWay();

		File tmpFile = null;

		try {
			// Create a temporary file.
			tmpFile = createFile(file.getPath() + ".tmp", partitionName);
			if (tmpFile == null) {
				returnError("Failed to upload " + partitionName + " partition!");
				return false;
			}

			// The TFTP home is pointed at the temporary file while reading unless the transfer is
			// UsbAndSerial or a supported USB non-nude way; after the copy it is pointed at the
			// destination file.
			if (transferWay != TransferWay.UsbAndSerial
					&& !FastbootView.isSupportUsbNonNude(transferWay)) {
				switchTFTPDownloadHome(tmpFile);
			}

			// More than one 16 MB unit means each unit is read into its own part file and appended
			// to the temporary file in order.
			if (partCount != 1) {
				SerialCommand cmd = MmcPartCommand
						.getMmcPartConfCommand("writeBefore", flashType);
				if (cmd.getCommand() != null && !sendCommand(cmd)) {
					return false;
				}
				Double historyProgress = 0.0;

				for (int i = 0; i < partCount; i++) {
					File partFile = createFile(
							file.getPath() + ".part" + i, partitionName);
					if (null == partFile) {
						return false;
					}
					// Each unit is 0x8000 sectors (0x1000000 / 512); in the 40 MB example the last
					// unit starts at uploadAddress + 0x10000 and covers 0x800000 bytes, or 0x4000
					// sectors.
					long partUploadAddress = uploadAddress + i * 0x8000L;
					long partUploadRealLength = 0L;
					long partUploadLength = 0L;
					if (i == partCount - 1) {
						partUploadRealLength = length - i * 0x1000000L;
						partUploadLength = uploadLength - i * 0x8000L;
					} else {
						partUploadRealLength = 0x1000000L;
						partUploadLength = 0x8000L;
					}

					// The read command copies the unit from flash into board memory at the start
					// address, and uploadByTrans then pulls exactly the real byte length into the
					// part file.
					boolean result = sendCommand(ReadCommand
							.readMMC_0_Destination_(getHexStartAddress(),
									Long.toHexString(partUploadAddress),
									Long.toHexString(partUploadLength),
									flashType));

					if (result) {
						result = uploadByTrans(uiMonitor, partUploadRealLength,
								partFile);
					}

					if (!result) {
						returnError("Failed to upload " + partitionName
								+ " partition!");
						return false;
					}
					infoln("Partition part " + i + " uploaded successfully!");

					BufferedInputStream bis = null;
					RandomAccessFile raf = null;
					try {
						bis = new BufferedInputStream(new FileInputStream(
								partFile));
						raf = new RandomAccessFile(tmpFile, "rw");
						// The written position is written from the last part of
						// the tmp file.
						raf.seek(tmpFile.length());
						byte[] buffer = new byte[512];
						int readSize = 0;
						while (-1 != (readSize = bis.read(buffer, 0,
								buffer.length))) {
							raf.write(buffer, 0, readSize);
						}

					} catch (IOException e) {
						returnError("Failed to upload " + partitionName
								+ " partition!");
						return false;
					} finally {
						try {
							if (raf != null) {
								raf.close();
							}
						} catch (IOException e) {
						}
						try {
							if (bis != null) {
								bis.close();
							}
						} catch (IOException e) {
						}
						// The part file is removed on every pass, whether or not the append
						// succeeded.
						partFile.deleteOnExit();
						deleteTempFile(partFile);
					}

					Double index = (double) (i + 1);
					Double count = (double) partCount;
					// At most one progress unit is reported per chunk: with 3 chunks progress
					// reaches 33.3, 66.7 and 100, each more than 1 above historyProgress, giving 3
					// units in all.
					Double progress = index / count * 100;
					if (progress - historyProgress > 1) {
						uiMonitor.worked(1);
						historyProgress += 1;
					}
				}
				cmd = MmcPartCommand.getMmcPartConfCommand("writeAfter",
						flashType);
				if (cmd.getCommand() != null && !sendCommand(cmd)) {
					return false;
				}
				uiMonitor.worked(100);
			} else {
				// A single unit is read straight into the temporary file with the same writeBefore
				// and writeAfter bracket.
				SerialCommand cmd = MmcPartCommand
						.getMmcPartConfCommand("writeBefore", flashType);

				if (cmd.getCommand() != null && !sendCommand(cmd)) {
					return false;
				}

				boolean result = sendCommand(ReadCommand
						.readMMC_0_Destination_(getHexStartAddress(),
								Long.toHexString(uploadAddress),
								Long.toHexString(uploadLength), flashType));
				if (result) {
					result = uploadByTrans(uiMonitor, length, tmpFile);
				}

				if (result) {
					cmd = MmcPartCommand.getMmcPartConfCommand("writeAfter",
							flashType);
					if (cmd.getCommand() != null && !sendCommand(cmd)) {
						return false;
					}
				}

				if (!result) {
					returnError("Failed to upload " + partitionName
							+ " partition!");
					return false;
				}
				uiMonitor.worked(100);

				infoln("Partition uploaded successfully!");
			}

			// The finished temporary image is copied over the destination file; the finally block
			// then removes the temporary file whether or not the copy succeeded.
			if (!FileUtils.copy(uiMonitor, tmpFile, file)) {
				returnError("Cannot operate on the destination file!");
				return false;
			}
		} finally {
			if (tmpFile != null) {
				tmpFile.deleteOnExit();
			}
			deleteTempFile(tmpFile);
		}

		if (transferWay != TransferWay.UsbAndSerial
				&& !FastbootView.isSupportUsbNonNude(transferWay)) {
			switchTFTPDownloadHome(file);
		}
		uiMonitor.worked(100);

		return true;
	}

	/**
	 * Create partition file.
	 */
	private File createFile(String fileName, String partitionName)
			throws IOException {
		// Deletes any existing file of that name and creates an empty one; on either failure it
		// reports an error and returns null, which callers treat as a failed upload.
		File partFile = new File(fileName);
		if (partFile.exists()) {
			if (!partFile.delete()) {
				returnError("Cannot operate on temp file. Uplodaing will be stoped.");
				return null;
			}
		}

		if (!partFile.createNewFile()) {
			returnError("Failed to upload " + partitionName + " partition!");
			return null;
		}
		return partFile;
	}

	private boolean eraseEmmcOrUfs(IProgressMonitor uiMonitor,
			FlashType flashType) throws IOException, ReceiveTimeOutException {
		// Get eMMC capacity.
		boolean result = false;
		long neMMCCapacity;

		// Capacity comes from the board for this flash type, and 0 means the query failed.
		neMMCCapacity = geteMMCSpaceSize(flashType);

		if (0 == neMMCCapacity) {
			warningln("Failed to get eMMC capacity!");
			return false;
		}

		// The capacity is rounded down to a whole number of 512-byte sectors.
		long erasePartitionLen = neMMCCapacity / 512L * 512L;
		if (erasePartitionLen % 512L != 0) {
			erasePartitionLen += 512L;
		}

		// A time to send 128MB.
		int length = 134217728;

		// CAM boards send 32MB at a time.
		UDProperties properties = ((UnknownDevice) burner.getBurnContext()
				.getDeviceSetting()).getProperties();
		// A board whose TYPE property is CAM, in any case, uses 32 MB chunks instead of 128 MB.
		String boardType = properties.queryForString("TYPE");
		if (boardType != null && boardType.equalsIgnoreCase("CAM")) {
			length = 33554432;
		}

		// count is the number of whole chunks; for example 300 MB with 128 MB chunks gives count 2
		// and 614400 sectors to clear.
		long count = erasePartitionLen / length;
		long eraseLenSector = (erasePartitionLen / 512L);

		// Each count is divided into 10 segments.
		uiMonitor.beginTask("", (int) (count * 10 + 20));
		// Only formatted as disk.
		if (FastbootPreferences.isDiskFormatting()) {
			// With disk formatting enabled, a single eraseEmmc command covers sectors from 0 over
			// the whole capacity instead of the fill-and-write loop.
			result = sendCommand(EraseCommand.eraseEmmc(Long.toHexString(0L),
					Long.toHexString(eraseLenSector),
					Long.toHexString(neMMCCapacity)));
		} else {
			// Erase all emmc.
			long partLength = length;
			// The chunk size is turned into sectors, so 128 MB becomes 262144 sectors per write.
			partLength /= 512L;

			String fillData = null;
			// In the command line the fill data comes from the preference config.
			if (ToolUtils.isCmdLine()) {
				// In command-line mode the fill value comes from PreferenceConfig; in the
				// graphical tool it comes from the preference store key shown.
				fillData = String.valueOf(PreferenceConfig.getImgFillData());
			} else {
				IPreferenceStore preferences = FastbootPreferences
						.getPreferenceStore();
				fillData = preferences.getString("vendor.burn.config.imageFill");
			}

			long address = 0;

			// The first branch fills the memory buffer once and writes it to count whole chunks;
			// the loop then runs again for the leftover sectors, so 614400 sectors become two
			// writes of 262144 and one of 90112.
			while (eraseLenSector > 0 && !uiMonitor.isCanceled()) {
				if (eraseLenSector >= (length / 512)) {
					MWCommand memsetCommand = null;

					// When the fill setting is the exact string "0xFF" and the flash is UFS, the
					// fill size is the sector count times 4096 instead of 512.
					if (fillData.equals("0xFF")) {
						long writeSize = partLength * 512;
						if (FlashType.fuzzyCompareFlash(flashType,
								FlashType.ufs)) {
							writeSize = partLength * 4096;
						}
						memsetCommand = MWCommand.mwAddress(
								getHexStartAddress(),
								Long.toHexString(writeSize));
					} else {
						memsetCommand = MWCommand.mwAddress(
								getHexStartAddress(),
								Long.toHexString(partLength * 512));
					}

					result = sendCommand(memsetCommand);
					if (!result) {
						return false;
					}

					uiMonitor.worked(5);
					for (int i = 0; i < count
							&& !uiMonitor.isCanceled(); i++) {
						WriteCommand burnCommand = WriteCommand
								.writeeMMC(flashType, getHexStartAddress(),
										Long.toHexString(address),
										Long.toHexString(partLength));

						// Each write's result is checked, and the first failure returns false.
						result = sendCommand(burnCommand);
						if (!result) {
							return false;
						}

						address += partLength;
						uiMonitor.worked(10);
						eraseLenSector -= partLength;
					}
				} else {
					// The remainder is smaller than one chunk, so the buffer is filled to just its
					// size and written once, which ends the loop.
					MWCommand memsetCommand = MWCommand.mwAddress(
							getHexStartAddress(),
							Long.toHexString(eraseLenSector * 512L));
					result = sendCommand(memsetCommand);
					uiMonitor.worked(5);

					WriteCommand burnCommand = WriteCommand.writeeMMC(
							flashType, getHexStartAddress(),
							Long.toHexString(address),
							Long.toHexString(eraseLenSector));

					result &= sendCommand(burnCommand);
					address += eraseLenSector;
					uiMonitor.worked(10);

					eraseLenSector = 0;
				}
			}
		}

		return result;
	}

	private boolean eraseAllSpi(ArrayList<FlashType> hasFlashTypes,
			List<PartitionItem> parts) throws IOException,
			ReceiveTimeOutException {
		boolean result = false;
		long spiSpaceSize;
		// Erase the spi flash of every chip used by the partitions.
		ArrayList<ChipID> existChipIDInParts = ChipID.getChipIDInParts(parts);
		// Each chip referenced by the partitions has its SPI flash selected, its size read and the
		// whole range from 0 erased; a null or empty chip list leaves result false.
		if (existChipIDInParts != null) {
			for (ChipID chipID : existChipIDInParts) {
				// Send command to set spiflash.
				result = sendCommand(SFCommand.getInstance(chipID));
				// Send command to get "spiFlashSize".
				spiSpaceSize = getSpiSpaceSize();
				// When the reported size is not positive the erase is skipped, and result keeps
				// the outcome of the select command.
				if (spiSpaceSize != 0 && spiSpaceSize > 0 && result) {
					result = sendCommand(EraseCommand.erase(FlashType.spi,
							Long.toHexString(0), Long.toHexString(spiSpaceSize)));
				}
				if (!result) {
					return false;
				}
			}
		}

		return result;
	}

	private boolean eraseNand(ArrayList<FlashType> hasFlashTypes)
			throws IOException, ReceiveTimeOutException {
		boolean result = false;
		long nandSpaceSize;
		// Send command to get "nandFlashSize".
		nandSpaceSize = getNandSpaceSize();
		// When the NAND size is not positive no command is sent and the method returns false.
		if (nandSpaceSize != 0 && nandSpaceSize > 0) {
			// Send command.
			EraseCommand eraseCommand = eraseAllCommand(nandSpaceSize,
					burner.getBurnContext().getDeviceSetting());

			result = sendCommand(eraseCommand);
		}

		return result;
	}

	private boolean eraseEmmcPart(SubMonitor subProgressMonitor,
			PartitionItem part) throws IOException, ReceiveTimeOutException {
		boolean bRet = true;
		// The partition start is converted to a 512-byte sector index for the write commands.
		long startSector = part.getStart() / 512L;
		long partitionLen = part.getLength();

		// A time to send 128MB.
		int length = 134217728;

		// CAM boards send 32MB at a time.
		UDProperties properties = ((UnknownDevice) burner.getBurnContext()
				.getDeviceSetting()).getProperties();
		String boardType = properties.queryForString("TYPE");
		if (boardType != null && boardType.equalsIgnoreCase("CAM")) {
			length = 33554432;
		}

		long erasePartitionLen = partitionLen / 512L * 512L;
		if (erasePartitionLen % 512L != 0) {
			erasePartitionLen += 512L;
		}

		long count = erasePartitionLen / length;
		long eraseLenSector = (erasePartitionLen / 512L);
		long partLength = length;
		partLength /= 512L;

		MWCommand memsetCommand;
		WriteCommand burnCommand;

		FlashType flashType = part.getFlashType();
		if (FlashType.fuzzyCompareFlash(flashType, FlashType.emmc)) {
			flashType = FlashType.emmc;
		}
		if (FlashType.ufs1.equals(flashType)) {
			flashType = FlashType.ufs;
		}

		// Same chunking as the erase-all loop: for a 300 MB partition with 128 MB chunks, two full
		// writes of 262144 sectors are followed by one write of 90112 sectors, each advancing
		// startSector.
		while (eraseLenSector > 0 && !subProgressMonitor.isCanceled()) {
			if (eraseLenSector >= (length / 512)) {
				memsetCommand = MWCommand.mwAddress(getHexStartAddress(),
						Long.toHexString(partLength * 512));

				bRet = sendCommand(memsetCommand);
				if (!bRet) {
					return false;
				}

				// Every write's result is checked, and the first failure returns false.
				for (int i = 0; i < count && !subProgressMonitor.isCanceled(); i++) {
					burnCommand = WriteCommand.writeeMMC(part.getFlashType(),
							getHexStartAddress(), Long.toHexString(startSector),
							Long.toHexString(partLength));

					bRet = sendCommand(burnCommand);
					if (!bRet) {
						return false;
					}

					startSector += partLength;
					eraseLenSector -= partLength;
				}
			} else {
				memsetCommand = MWCommand.mwAddress(getHexStartAddress(),
						Long.toHexString(eraseLenSector * 512L));

				bRet = sendCommand(memsetCommand);
				if (!bRet) {
					return false;
				}

				burnCommand = WriteCommand.writeeMMC(part.getFlashType(),
						getHexStartAddress(), Long.toHexString(startSector),
						Long.toHexString(eraseLenSector));

				bRet = sendCommand(burnCommand);
				if (!bRet) {
					return false;
				}

				startSector += eraseLenSector;
				eraseLenSector = 0;
			}
		}

		return true;
	}

	/**
	 * Finds the named partition in the burn list and downloads its file over
	 * USB.
	 * 
	 * @param partName
	 *            partition name.
	 * @param parts
	 *            burn list
	 * @return match status
	 */
	private boolean burnReceivePart(String partName, List<PartitionItem> parts) {
		PartitionItem burnPart = null;
		// The first partition whose name equals the board's name exactly, with case counting, is
		// used; the gpt and bootargs lookups below ignore case.
		for (PartitionItem part : parts) {
			if (partName.equals(part.getName())) {
				burnPart = part;
				break;
			}
		}

		if (burnPart == null) {
			returnError("partition " + partName
					+ " is not found in the burning list.");
			return false;
		}

		infoln("\nSend command:\t" + burnPart.getName());

		if (!CallLibUSBWorker.downloadFileGptByUsb(burnPart.getFile())) {
			return false;
		}

		return true;
	}

	private boolean isInBurnList(String partName, List<PartitionItem> parts) {
		for (PartitionItem part : parts) {
			if (partName.equals(part.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Downloads the gpt and bootargs files, then every partition reported by
	 * the board.
	 * 
	 * @param parts
	 *            burn list
	 */
	private boolean burnEachPartForGpt(IProgressMonitor uimonitor,
			List<PartitionItem> parts) throws IOException,
			ReceiveTimeOutException {

		// The gpt file is downloaded first and then bootargs, each only for the first matching
		// item; a list without either is not an error.
		for (PartitionItem part : parts) {
			if (!"gpt".equalsIgnoreCase(part.getName())) {
				continue;
			}
			infoln("\nSend command:\tDownloading File : gpt");
			if (!CallLibUSBWorker.downloadFileGptByUsb(part.getFile())) {
				return false;
			}
			break;
		}

		for (PartitionItem part : parts) {
			if (!"bootargs".equalsIgnoreCase(part.getName())) {
				continue;
			}
			infoln("\nSend command:\tDownloading File : bootargs");
			if (!CallLibUSBWorker.downloadFileGptByUsb(part.getFile())) {
				return false;
			}
			break;
		}

		// get info gpt
		INFOCommand command = INFOCommand.getInfoGpt();
		infoln("\nSend command:\t" + command.getCommand());
		if (!sendCmdByTrans(command.getCommand(), command.getTimeout())) {
			return false;
		}

		StringBuilder temp = new StringBuilder();
		// The reply to the info command is read as 512 bytes over USB.
		if(!receiveBytesByUsb(temp, 512, TransferWay.GPT)){
			return false;
		}
		
		String recvStr = temp.toString();
		// The reply must begin with "info", and the rest is a "/"-separated list of partition
		// names, so "infoboot/rootfs" yields boot and rootfs.
		String recvResult = recvStr.substring(0, 4);
		if (!recvResult.equalsIgnoreCase("info")) {
			infoln("getinfo gpt failed");
			return false;
		}
		String recvParts = recvStr.substring(4, recvStr.length());
		String[] partsName = recvParts.split("/");
		for(int i = 0; i < partsName.length; i++){
			// Names the board reports but the burn list lacks are logged as errors inside
			// burnReceivePart. This loop goes on past those names but stops when a download fails.
			if (!burnReceivePart(partsName[i], parts)
					&& isInBurnList(partsName[i], parts)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Burn image According to different TransferWay.
	 * 
	 * @param uimonitor
	 *            Monitor monitor
	 * @param parts
	 *            The list of partitions
	 * @param selectedPartCount
	 *            List of selected partitions.
	 * @param errorCode
	 *            The return parameter is errorCode.
	 * 
	 * @return Started or not
	 */
	public boolean burnByTransferWay(IProgressMonitor uimonitor,
			List<PartitionItem> parts, int selectedPartCount, int[] errorCode)
			throws IOException, ReceiveTimeOutException {
		// An already set monitor is kept, so a caller that set one first is not overridden.
		if (getUimonitor() == null) {
			setProgressMonitor(uimonitor);
		}

		// The loggers must exist before startBootForBurn, which ends burnBootTimeLogger.
		createTimer();

		registerJnaFunction(uimonitor, 100);

		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);

		PartitionItem fastboot = parts.get(0);

		boolean result = true;

		TransferWay curTransferWay = getBurner().getBurnContext()
				.getTransferWay();

		// Uart2Compress burns the image in one call, then sends the MAC setup and a plain reset
		// command that is not waited on for a reply.
		if (curTransferWay == TransferWay.Uart2Compress) {
			result = burnByUart2Compress(uimonitor, parts, hasFlashTypes,
					fastboot, curTransferWay);

			if (!result) {
				return result;
			}
			sendCommandToSetMac();
			String resetCommand = "reset";
			sendCommandNoReturnValue(resetCommand);

		} else if (curTransferWay == TransferWay.Usb2I2c
				|| curTransferWay == TransferWay.I2CBootrom) {
			// The I2C paths get their own loggers; the MAC is sent even when the burn failed, and
			// the logs are printed in debug mode before the result is checked.
			i2cTimeLogger = new TimeLogger();
			flashTimeLogger = new TimeLogger();
			resetTimeLogger = new TimeLogger();

			result = burnByI2c(uimonitor, parts, fastboot, result,
					hasFlashTypes, selectedPartCount);

			sendCommandToSetMac();

			if (ToolUtils.isDebugOn()) {
				getMonitor().println(i2cTimeLogger.exportLog("I2C transmission time"));
				getMonitor().println(flashTimeLogger.exportLog("Burning Flash of time"));
				getMonitor().println(resetTimeLogger.exportLog("Reset time"));
			}
			if (!result) {
				return result;
			}

		} else {
			// Chips of branch series 5 take the whole list as one image through the boot-ROM
			// library and return at once.
			if (FastbootView.isChipBranchSeries5()) {
				return burnByOneImage(uimonitor, parts, errorCode);
			}
			result = startBootForBurn(uimonitor, parts, selectedPartCount,
					hasFlashTypes, fastboot, curTransferWay);

			if (!result) {
				// The out parameter tells a boot failure apart from a partition failure for the
				// caller.
				errorCode[0] = BurnStatus.BURN_BOOT_FAILED.getErrorCode();
				return result;
			}

			uimonitor.setTaskName("Burning Partitions");

			int partsSize = parts.size();

			// Create a zip thread.
			startZipThread(uimonitor, parts, hasFlashTypes, curTransferWay);

			// isPci lets the PCI enumerate and NVMe scan be sent at most once, just before the
			// first SSD partition.
			boolean isPci = isPci(parts);
			for (int index = 1; index < partsSize; index++) {
				PartitionItem partitionItem = parts.get(index);

				FlashType flashType = partitionItem.getFlashType();

				if (FlashType.isEmmcOrUfs(flashType)
						|| flashType == FlashType.ssd) {
					if (flashType == FlashType.ssd && isPci) {
						if (!sendSsdByPci(parts)) {
							return false;
						}
						isPci = false;
					}

					SerialCommand cmd = MmcPartCommand.getMmcPartConfCommand(
							"writeBefore", flashType);
					// burnEachPartForEmmc gets every index, checked or not; the writeBefore and
					// writeAfter commands are sent only for checked partitions whose command text
					// is not null.
					if (partitionItem.isChecked() && cmd.getCommand() != null
							&& !sendCommand(cmd)) {
						errorCode[0] = BurnStatus.BURN_PARTITION_FAILED
								.getErrorCode();
						return false;
					}

					result = burnEachPartForEmmc(uimonitor, parts, index);

					if (result) {
						cmd = MmcPartCommand.getMmcPartConfCommand("writeAfter",
								flashType);
						if (partitionItem.isChecked() && cmd.getCommand() != null
								&& !sendCommand(cmd)) {
							errorCode[0] = BurnStatus.BURN_PARTITION_FAILED
									.getErrorCode();
							return false;
						}
					}
				} else {
					result = burnEachPartForNandOrSpi(uimonitor, parts, index);
				}

				if (!result) {
					errorCode[0] = BurnStatus.BURN_PARTITION_FAILED
							.getErrorCode();
					return result;
				}
			}
			// The MAC is set and the board reset only after every partition succeeded.
			sendCommandToSetMac();
			sendResetCommand();
		}

		infoln("Partition burnt completed!");

		return result;
	}

	private boolean burnByOneImage(IProgressMonitor uimonitor,
			List<PartitionItem> parts, int[] errorCode) {
		String filePath;
		SubMonitor subProgressMonitor = SubMonitor.convert(uimonitor, "", 100);
		subProgressMonitor.beginTask("", 100);
		subProgressMonitor.setTaskName("Downloading Boot");
		// Building the boot-ROM worker over the sub-monitor comes before registering the library's
		// print and cancel callbacks and the chip type.
		new CallLibBootromWorker(frameSetting, burner, subProgressMonitor);
		// Register callback function.
		LibBootromByJNA.instance.RegisterPrint(CallLibBootromWorker.callback);
		LibBootromByJNA.instance.RegisterCancel(CallLibBootromWorker.callbackCancel);

		// Set chip Name, Type.
		CallLibBootromWorker.setChipType(FastbootView.getDepartmentNumber(burner),
				FastbootView.getChipType(burner));

		try {
			filePath = parts.get(0).getFile().getCanonicalPath();
		} catch (IOException e) {
			infoln("An exception occurs on getCanonicalPath.\n");
			return false;
		}
		// An empty result from resolveAllinoneImage means the file is not an all-in-one image, and
		// nothing is sent to the board.
		if (CallLibBootromWorker.resolveAllinoneImage(filePath).length <= 0) {
			infoln("\n****************************************************************************");
			infoln("* Incorrect image format.        *");
			infoln("****************************************************************************\n");
			return false;
		}
		// A negative descriptor means the port or socket could not be opened, and errorCode has
		// already been set.
		long comFd = getComFd(parts, errorCode);
		if (comFd < 0) {
			return false;
		}
		// The frame timeout is set from the configured before-burning delay before the boot
		// download starts.
		CallLibBootromWorker.setTypeFrameTimeout(BurnConfig.getBeforeBurningDelayTime());
		if (!CallLibBootromWorker.bootromBootDownload(comFd, filePath)) {
			errorCode[0] = BurnStatus.BURN_BOOT_FAILED.getErrorCode();
			printErrorLog("upgrade");
			return false;
		}
		if (!CallLibBootromWorker.sendReset(comFd)) {
			errorCode[0] = BurnStatus.BURN_BOOT_FAILED.getErrorCode();
			printErrorLog("reset");
			return false;
		}
		subProgressMonitor.done();
		infoln("Burn Successful!");
		return true;
	}

	private long getComFd(List<PartitionItem> parts, int[] errorCode) {
		// Returns the descriptor of a serial-port server socket or a local serial port, or -1
		// after setting INIT_TRANSFER_WAY_FAILED.
		long comFd = -1;
		if (CommonBurner.isSocketTransfer) {
			boolean isSuccess = CallLibBootromWorker.createSerialPortServer(
					boardConfig.getSerialServerIp(),
					boardConfig.getSerialServerPort());

			if (!isSuccess) {
				printBurnLog(false,
						String.valueOf(boardConfig.getSerialServerPort()));
				errorCode[0] = BurnStatus.INIT_TRANSFER_WAY_FAILED.getErrorCode();
				return comFd;
			}
			printBurnLog(true,
					String.valueOf(boardConfig.getSerialServerPort()));
			comFd = CallLibBootromWorker.getSocketFd();
			// Over a socket, the login must also succeed; otherwise -1 is returned even though a
			// socket descriptor was obtained.
			if (!sendUserNameAndPassWord(boardConfig, false)) {
				errorCode[0] = BurnStatus.INIT_TRANSFER_WAY_FAILED.getErrorCode();
				return -1;
			}
		} else {
			// For burners that are not AbstractBurner no port is opened here, and the descriptor
			// is taken from CallLibBootromWorker as it stands.
			if (burner instanceof AbstractBurner) {
				String portName = burner.getBurnContext().getLocalConfig()
						.getComPort();
				if (!openSerialComm(burner.getBurnContext().getTransferWay())) {
					errorCode[0] = BurnStatus.INIT_TRANSFER_WAY_FAILED
							.getErrorCode();
					printBurnLog(false, portName);
					return comFd;
				}
				printBurnLog(true, portName);
			}
			comFd = CallLibBootromWorker.getComFd();
		}
		return comFd;
	}

	private boolean sendSsdByPci(List<PartitionItem> parts)
			throws IOException, ReceiveTimeOutException {
		boolean isExist = false;
		PartitionItem partitionItem;
		// Scans from index 1 and ignores the checked state, so any SSD partition in the list
		// triggers the PCI and NVMe commands.
		for (int index = 1; index < parts.size(); index++) {
			partitionItem = parts.get(index);
			FlashType flashType = partitionItem.getFlashType();

			if (flashType == FlashType.ssd) {
				isExist = true;
			}
		}
		if (isExist) {
			if (!sendCommand("pci enum")) {
				return false;
			}
			if (!sendCommand("nvme scan")) {
				return false;
			}
		}

		return true;
	}

	private boolean isPci(List<PartitionItem> parts) {
		boolean isPci = false;

		for (int index = 1; index < parts.size(); index++) {
			PartitionItem partitionItem = parts.get(index);
			FlashType flashType = partitionItem.getFlashType();

			// Unlike sendSsdByPci, only checked SSD partitions count here.
			if (flashType == FlashType.ssd && partitionItem.isChecked()) {
				isPci = true;
			}
		}
		return isPci;
	}

	/**
	 * Burns the fastboot partition and sets up the network if needed.
	 */
	private boolean startBootForBurn(IProgressMonitor uimonitor,
			List<PartitionItem> parts, int selectedPartCount,
			ArrayList<FlashType> hasFlashTypes, PartitionItem fastboot,
			TransferWay curTransferWay) throws IOException,
			ReceiveTimeOutException {
		if (fastboot.isChecked()) {
			uimonitor.setTaskName("Burning Fastboot Partition");
		}

		// The start-network flag is raised before the boot burn and read again afterwards; when it
		// is still set, the network must come up or the burn stops.
		FastbootView.setStartNetwork(true);
		FlashType bootFlashType = fastboot.getFlashType();
		// eMMC and UFS boot partitions use the board's eMMC type setting; all others go through
		// the NAND or SPI boot path.
		if (FlashType.isEmmcOrUfs(bootFlashType)) {
			int emmcType = ((UnknownDevice) burner.getBurnContext()
					.getDeviceSetting()).getEmmcType();
			if (!burnbootForEmmc(curTransferWay, emmcType, fastboot,
					parts)) {
				return false;
			}
		} else {
			if (!burnbootForNandOrSpi(uimonitor, parts, selectedPartCount,
					hasFlashTypes, fastboot, curTransferWay)) {
				return false;
			}
		}

		if (FastbootView.isStartNetwork()
				&& !needSetupNetwork(curTransferWay)) {
			return false;
		}

		// The boot timer is ended only when the boot partition has a file.
		if (fastboot.getFile() != null) {
			// burnBootTimeLogger log end.
			burnBootTimeLogger.logEnd();
		}
		return true;
	}

	/**
	 * Start packaging thread.
	 */
	private void startZipThread(IProgressMonitor uimonitor,
			List<PartitionItem> parts, ArrayList<FlashType> hasFlashTypes,
			TransferWay curTransferWay) throws IOException,
			ReceiveTimeOutException {

		// Only lists with eMMC, UFS or SSD need the packaging thread; others return without any
		// DDR query.
		boolean hasEmmcFlash = isHasFlash(hasFlashTypes, FlashType.emmc)
				|| isHasFlash(hasFlashTypes, FlashType.ufs)
				|| isHasFlash(hasFlashTypes, FlashType.ssd);

		if (hasEmmcFlash) {
			long ddrFreeBaseAddr = 0;
			long ddrFreeSize = 0;

			try {
				String ddrFreeSizeStr;
				// UDP reuses the DDR string already received; other ways ask the board, and an
				// IOException or timeout leaves both values at 0 and carries on.
				if (curTransferWay == TransferWay.UDP) {
					ddrFreeSizeStr = udpDdrFreeSizeStr;

				} else {
					ddrFreeSizeStr = getDDRFreeParam();
				}
				ddrFreeSize = parseLong(getDDRFreeParam("size:",
						ddrFreeSizeStr, curTransferWay));
				ddrFreeBaseAddr = parseLong(getDDRFreeParam("baseaddr:",
						ddrFreeSizeStr, curTransferWay));
			} catch (IOException | ReceiveTimeOutException e) {
				
			}

			// save ddrFreeBaseAddr for CallLibBootrom.
			if (frameSetting instanceof UDFrameSetting
					&& ProductLine.PRODUCTLINE.CAM != ToolUtils
							.getProductLine()) {
				UDFrameSetting udFrameSetting = (UDFrameSetting) frameSetting;
				udFrameSetting.setDdrInitAddrByLibBootrom(ddrFreeBaseAddr);
			}

			debugPrintln("ddrFree: " + ddrFreeSize);
			debugPrintln("baseAddr: " + ddrFreeBaseAddr);

			// useCompress is derived from the free DDR size and decides how runMakeZipThread
			// splits the data.
			useCompress = getTempDivisionSize(ddrFreeSize);
			runMakeZipThread(uimonitor, parts, useCompress);
		}
	}

	/**
	 * Erase nand and spi flash
	 */
	private boolean eraseForNandorSpi(SubMonitor subProgressMonitor,
			int partsSize, int index, PartitionItem part) throws IOException,
			ReceiveTimeOutException {
		boolean bRet = true;
		String partitionName = part.getName();
		FlashType flashType = part.getFlashType();
		long partStart = part.getStart();
		long partLength = part.getLength();
		// startSector is only used to resolve a last-partition length of -1; the erase command
		// itself takes the byte start and length.
		long startSector = partStart / 512L;
		// last partiton and length = -1
		if (index == (partsSize - 1) && partLength == -1) {
			partLength = getLastPartitionLen(part, partStart, partLength,
					flashType, startSector);
			// getLastPartitionLen returns -1 when it cannot size the last partition, which stops
			// the erase.
			if (partLength == -1) {
				return false;
			}
		}

		// SPI erases always select chip0 first.
		if (FlashType.spi == flashType) {
			bRet = sendCommand(SFCommand.getInstance(ChipID.chip0));
		}

		if (bRet) {
			bRet = sendCommand(EraseCommand.erase(flashType,
					Long.toHexString(partStart), Long.toHexString(partLength)));
		}

		if (bRet) {
			infoln("Partition " + partitionName + " Erased successfully!");
			subProgressMonitor.worked(100);
		} else {
			returnError("Failed to Erase " + partitionName + " Partition!");
			return false;
		}
		return true;
	}

	private boolean startbootForNoneNude(IProgressMonitor uimonitor,
			List<PartitionItem> parts, ArrayList<FlashType> hasFlashTypes,
			TransferWay curTransferWay) throws IOException,
			ReceiveTimeOutException {
		PartitionItem fastboot = parts.get(0);

		FlashType bootFlashType = fastboot.getFlashType();
		TransferWay transferWay = getBurner().getBurnContext().getTransferWay();
		// USBNonNude opens the transmission mode itself and reads the free DDR base address; other
		// ways go through prepareToBurn.
		if (transferWay == TransferWay.USBNonNude) {
			// Send boot command according to the transmission mode.
			if (!openTransmissionMode(transferWay, boardConfig)) {
				return false;
			}
			getDdrFreeBaseAddr(transferWay);

			if (bootFlashType == FlashType.nand
					|| bootFlashType == FlashType.spi) {
				// For NAND or SPI boot partitions, a CA platform tolerates a failed version query
				// with a warning and still loads block sizes; any other platform stops.
				if (loadVersionInfo(burner.getBurnContext().getTransferWay())) {
					loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
				} else if (burner.getBurnContext().getPlatformType() != PlatformType.CA) {
					returnError("Failed to load version info!");
					return false;
				} else {
					loadBlockSizes(hasFlashTypes, ChipID.chip0, false);
					warningln("Warning: Failed to load version info!");
				}
			}

		} else {
			// prepareToBurn is given the ERASE event even when called from upload.
			boolean result = prepareToBurn(false, EventType.ERASE, hasFlashTypes);
			if (!result) {
				return false;
			}
		}
		return true;
	}

	private boolean isHasFlash(ArrayList<FlashType> hasFlashTypes,
			FlashType curFlashType) {
		for (FlashType flashType : hasFlashTypes) {
			// Matching uses FlashType.fuzzyCompareFlash rather than equality.
			if (FlashType.fuzzyCompareFlash(flashType, curFlashType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts every checked item, the boot partition at index 0 included.
	 */
	public int getSelectedPartCount(List<PartitionItem> parts) {
		int selectedPartCount = 0;
		for (PartitionItem partitionItem : parts) {
			if (partitionItem.isChecked()) {
				selectedPartCount++;
			}
		}
		return selectedPartCount;
	}

	/** Create timer. */
	private void createTimer() {
		// Timer variable initialization.
		burnBootTimeLogger = new TimeLogger();
		// Every logger is replaced, so timings from an earlier run are not carried over.
		tftpTimeLogger = new TimeLogger();
		burnTimeLogger = new TimeLogger();
		waitZipTimeLogger = new TimeLogger();
		zipAndPageTimeLogger = new TimeLogger();
		unZipTimeLogger = new TimeLogger();
		spellingSparseFileLogger = new TimeLogger();
		crcLogger = new TimeLogger();
	}
	
	public boolean burnZipByTransferWay(IProgressMonitor uimonitor,List<PartitionItem> parts, int selectedPartCount,
			int[] errorCode) throws IOException, ReceiveTimeOutException {
		if (getUimonitor() == null) {
			setProgressMonitor(uimonitor);
		}

		createTimer();

		// The JNA functions are registered only in the graphical tool here, unlike
		// burnByTransferWay.
		if (!ToolUtils.isCmdLine()) {
			registerJnaFunction(uimonitor, 100);
		}

		ArrayList<FlashType> hasFlashTypes = FlashType.getCurFlashTypes(parts);
		PartitionItem fastboot = parts.get(0);
		boolean result = true;
		TransferWay curTransferWay = getBurner().getBurnContext()
				.getTransferWay();
		if (curTransferWay == TransferWay.Uart2Compress) {
			result = burnByUart2Compress(uimonitor, parts, hasFlashTypes,
					fastboot, curTransferWay);
			if (!result) {
				return result;
			}
			sendCommandToSetMac();
			String resetCommand = "reset";
			sendCommandNoReturnValue(resetCommand);
		} else if (curTransferWay == TransferWay.Usb2I2c
				|| curTransferWay == TransferWay.I2CBootrom) {
			i2cTimeLogger = new TimeLogger();
			flashTimeLogger = new TimeLogger();
			resetTimeLogger = new TimeLogger();
			result = burnByI2c(uimonitor, parts, fastboot, result,
					hasFlashTypes, selectedPartCount);
			sendCommandToSetMac();
			if (ToolUtils.isDebugOn()) {
				getMonitor().println(i2cTimeLogger.exportLog("I2C transmission time"));
				getMonitor().println(flashTimeLogger.exportLog("Burning Flash of time"));
				getMonitor().println(resetTimeLogger.exportLog("Reset time"));
			}
			if (!result) {
				return result;
			}

		} else {
			// Over GPT, after boot, the partitions named by the board are downloaded over USB
			// instead of walking the list.
			if (curTransferWay == TransferWay.GPT) {
				result = startBootForBurn(uimonitor, parts,
						selectedPartCount, hasFlashTypes, fastboot,
						curTransferWay);
				if (!result) {
					errorCode[0] = BurnStatus.BURN_BOOT_FAILED.getErrorCode();
					return result;
				}
				if (!burnEachPartForGpt(uimonitor, parts)) {
					errorCode[0] = BurnStatus.BURN_PARTITION_FAILED
							.getErrorCode();
					return false;
				}
				sendCommandToSetMac();
			} else {
				result = startBootForBurn(uimonitor, parts,
						selectedPartCount, hasFlashTypes, fastboot,
						curTransferWay);

				if (!result) {
					errorCode[0] = BurnStatus.BURN_BOOT_FAILED.getErrorCode();
					return result;
				}

				uimonitor.setTaskName("Burning Partitions");

				int partsSize = parts.size();

				boolean hasEmmcFlash = isHasFlash(hasFlashTypes, FlashType.emmc)
						|| isHasFlash(hasFlashTypes, FlashType.ufs)
						|| isHasFlash(hasFlashTypes, FlashType.ssd);

				// Unlike burnByTransferWay, useCompress is computed from the DDR query here but no
				// packaging thread is started.
				if (hasEmmcFlash) {
					long ddrFreeBaseAddr = 0;
					long ddrFreeSize = 0;
					
					try {
						String ddrFreeSizeStr;
						if (curTransferWay == TransferWay.UDP) {
							ddrFreeSizeStr = udpDdrFreeSizeStr;

						} else {
							ddrFreeSizeStr = getDDRFreeParam();
						}
						ddrFreeSize = parseLong(getDDRFreeParam("size:",
								ddrFreeSizeStr, curTransferWay));
						ddrFreeBaseAddr = parseLong(getDDRFreeParam("baseaddr:",
								ddrFreeSizeStr, curTransferWay));
					} catch (IOException | ReceiveTimeOutException e) {
						
					}

					// save ddrFreeBaseAddr for CallLibBootrom.
					if (frameSetting instanceof UDFrameSetting
							&& ProductLine.PRODUCTLINE.CAM != ToolUtils
									.getProductLine()) {
						UDFrameSetting udFrameSetting = (UDFrameSetting) frameSetting;
						udFrameSetting.setDdrInitAddrByLibBootrom(ddrFreeBaseAddr);
					}

					debugPrintln("ddrFree: " + ddrFreeSize);
					debugPrintln("baseAddr: " + ddrFreeBaseAddr);

					useCompress = getTempDivisionSize(ddrFreeSize);
				}

				boolean isPci = isPci(parts);
				for (int index = 1; index < partsSize; index++) {
					PartitionItem partitionItem = parts.get(index);

					FlashType flashType = partitionItem.getFlashType();

					if (FlashType.isEmmcOrUfs(flashType)
							|| flashType == FlashType.ssd) {
						if (flashType == FlashType.ssd && isPci) {
							if (!sendSsdByPci(parts)) {
								return false;
							}
							isPci = false;
						}

						// eMMC, UFS and SSD partitions go through burnEachZipForEmmc with no
						// writeBefore or writeAfter commands.
						result = burnEachZipForEmmc(uimonitor, parts, index);
					} else {
						result = burnEachPartForNandOrSpi(uimonitor, parts, index);
					}

					if (!result) {
						errorCode[0] = BurnStatus.BURN_PARTITION_FAILED
								.getErrorCode();
						return result;
					}
				}
				sendCommandToSetMac();
				// On chip branch series 2 or 0 using JTAG, JTAGAndNet or JTAGAndSerial, no reset
				// command is sent; every other case ends with a reset not waited on.
				boolean isResetJtag = (FastbootView.isChipBranchSeries2() || FastbootView.isChipBranchSeries0())
						&& (curTransferWay == TransferWay.JTAG
								|| curTransferWay == TransferWay.JTAGAndNet || curTransferWay == TransferWay.JTAGAndSerial);
				if (!isResetJtag) {
					String resetCommand = "reset";
					sendCommandNoReturnValue(resetCommand);
				}
			}

		}
		infoln("Partition burnt completed!");
		return result;
	}
}
