package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.commands.EraseCommand;
import com.quanenix.burn.commands.ReadCommand;
import com.quanenix.burn.commands.SFCommand;
import com.quanenix.burn.model.ChipID;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.struct.FlashType;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Works on the board by address: burns, erases and reads back an area of the whole flash (parts
 * holds the programmer file, checked when the board is to boot from it, and the area: flash type,
 * start address, length and file); the base of the board and bad-block checks.
 */
public class AddressBurnerWorker extends EmmcPartitionBurnerWorker {

	public AddressBurnerWorker(IBurner burner) {
		super(burner);
	}

	/**
	 * Boots the board with bootFile, or with the boot loader in its flash when bootFile is null,
	 * and opens the transfer way.
	 */
	public boolean bootDownload(File bootFile) throws IOException, ReceiveTimeOutException {
		registerJnaFunction(uimonitor, 100);
		boolean result = bootFile == null ? downloadFile() : downloadFile(bootFile.getCanonicalPath());
		if (!result) {
			returnError(Messages.bootRunningFailed);
		}
		return result;
	}

	/**
	 * Boots the board from the programmer file (or its flash) and brings up what the transfer way
	 * needs; the area is the last part.
	 */
	private PartitionItem start(IProgressMonitor uimonitor, List<PartitionItem> parts, EventType type)
			throws IOException, ReceiveTimeOutException {
		setProgressMonitor(uimonitor);
		getMonitor().getEvent().setType(type);
		uimonitor.beginTask(String.valueOf(type), 100);
		PartitionItem boot = parts.get(0);
		PartitionItem area = parts.get(parts.size() - 1);
		setFlashType(area.getFlashType());
		registerJnaFunction(uimonitor, 100);
		if (!downloadFile(boot.isChecked() ? boot.getFile().getCanonicalPath() : null)) {
			returnError(Messages.bootRunningFailed);
			return null;
		}
		loadBlockSizes(FlashType.getCurFlashTypes(parts), ChipID.chip0, false);
		if (!needSetupNetwork(burner.getBurnContext().getTransferWay())
				|| area.getFlashType() == FlashType.spi && !sendCommand(SFCommand.getInstance(ChipID.chip0))) {
			return null;
		}
		return area;
	}

	/** The unit of the flash's addresses in its commands: sectors for eMMC and SSD, blocks for UFS. */
	private static long unit(FlashType flashType) {
		return FlashType.fuzzyCompareFlash(flashType, FlashType.ufs) ? 4096
				: FlashType.isEmmcOrUfs(flashType) || flashType == FlashType.ssd ? 512 : 1;
	}

	private static String hex(long value, FlashType flashType) {
		return Long.toHexString(value / unit(flashType));
	}

	@Override
	public boolean burn(IProgressMonitor uimonitor, List<PartitionItem> parts) throws IOException, ReceiveTimeOutException {
		PartitionItem area = start(uimonitor, parts, EventType.BURN);
		if (area == null) {
			return false;
		}
		FlashType flashType = area.getFlashType();
		boolean result = unit(flashType) > 1 ? burnEachPartForEmmc(uimonitor, parts, parts.size() - 1)
				: burnEachPartForNandOrSpi(uimonitor, parts, parts.size() - 1);
		if (result) {
			sendResetCommand();
		}
		return result;
	}

	@Override
	public boolean erase(IProgressMonitor uimonitor, List<PartitionItem> parts) throws IOException, ReceiveTimeOutException {
		PartitionItem area = start(uimonitor, parts, EventType.ERASE);
		return area != null && eraseArea(area.getFlashType(), area.getStart(), area.getLength());
	}

	private boolean eraseArea(FlashType flashType, long start, long length) throws IOException, ReceiveTimeOutException {
		boolean result = sendCommand(EraseCommand.erase(flashType, hex(start, flashType), hex(length, flashType)));
		if (result) {
			infoln("Erased 0x" + Long.toHexString(length) + " bytes at 0x" + Long.toHexString(start) + ".");
		}
		return result;
	}

	/**
	 * Erases the whole flash of the area's type.
	 */
	@Override
	public boolean eraseAll(IProgressMonitor uimonitor, List<PartitionItem> parts) throws IOException, ReceiveTimeOutException {
		PartitionItem area = start(uimonitor, parts, EventType.ERASE);
		if (area == null) {
			return false;
		}
		FlashType flashType = area.getFlashType();
		long size = getFlashSize(flashType);
		return size > 0 && eraseArea(flashType, 0, size);
	}

	/**
	 * Reads the area back into its file, through the DDR.
	 */
	@Override
	public boolean upload(IProgressMonitor uimonitor, List<PartitionItem> parts) throws IOException, ReceiveTimeOutException {
		PartitionItem area = start(uimonitor, parts, EventType.UPLOAD);
		if (area == null) {
			return false;
		}
		FlashType flashType = area.getFlashType();
		switchTFTPDownloadHome(area.getFile());
		boolean result = sendCommand(ReadCommand.read(flashType, getHexStartAddress(), hex(area.getStart(), flashType),
				hex(area.getLength(), flashType))) && uploadByTrans(uimonitor, area.getLength(), area.getFile());
		if (result) {
			infoln(area.getFile().getAbsolutePath());
		}
		return result;
	}
}
