package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.commands.MWCommand;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.sparse.SparseFileAgent;
import com.quanenix.loader.model.PartitionItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Base of the workers that work on a partition table: offline images of the checked partitions.
 */
public class PartitionBurnerWorker extends FastbootBurnerWorker {

	/**
	 * The eMMC layouts a chip property "emmc type" names, by ordinal: with an MBR every logical
	 * partition is preceded by a 512-byte extended boot record.
	 */
	public enum EMMC_TYPE_E {
		EMMC_NO_MBR_TYPE, EMMC_HAVE_MBR_TYPE
	}

	private static final int USB_OPEN_TIMEOUT = 3000;
	private static final int BUFFER_SIZE = 1024 * 1024;

	public PartitionBurnerWorker(IBurner burner) {
		super(burner.getBurnContext().getDeviceSetting().getFrameSetting(), burner);
	}

	public IBurner getBurner() {
		return burner;
	}

	/**
	 * Tries once, for up to 3 s, to open the board's USB device.
	 */
	protected boolean waitOpenUsb(IProgressMonitor uiMonitor, TransferWay transferWay) {
		return CallLibUSBWorker.openUsb(uiMonitor, USB_OPEN_TIMEOUT, transferWay, BurnConfig.getUsbSerialNumber());
	}

	/**
	 * Writes length fill bytes ("0xFF", "0", ...) at the file's current position.
	 */
	protected void fillDataToEmptyPart(String fill, RandomAccessFile file, long length) throws IOException {
		byte[] buffer = new byte[(int) Math.min(BUFFER_SIZE, Math.max(length, 0))];
		Arrays.fill(buffer, (byte) MWCommand.toFillValue(fill));
		for (long left = length; left > 0; left -= buffer.length) {
			file.write(buffer, 0, (int) Math.min(buffer.length, left));
		}
	}

	/**
	 * Copies source into file at offset.
	 */
	protected void writeToFile(SubMonitor monitor, RandomAccessFile file, long offset, File source) throws IOException {
		monitor.beginTask("", 100);
		file.seek(offset);
		byte[] buffer = new byte[BUFFER_SIZE];
		long done = 0;
		int worked = 0;
		try (InputStream in = new FileInputStream(source)) {
			for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
				file.write(buffer, 0, read);
				done += read;
				int percent = (int) (done * 100 / source.length());
				monitor.worked(percent - worked);
				worked = percent;
			}
		}
		monitor.done();
	}

	/**
	 * Writes an image of the flash: every checked partition at its start, Android sparse files
	 * expanded, the rest filled with the image fill byte. call is true when another job (the USB
	 * package) made the image and reports the result itself.
	 */
	public boolean createImage(IProgressMonitor uiMonitor, File file, List<PartitionItem> parts, boolean call) {
		if (!call) {
			getMonitor().getEvent().init(EventType.CREATE_IMAGE);
		}
		if (parts.get(parts.size() - 1).isChecked() && !checkLastPartition(parts)) {
			return false;
		}
		String fill = Integer.toString(MWCommand.getFillValue());
		uiMonitor.beginTask("Creating Image", 100 * parts.size());
		try (RandomAccessFile image = new RandomAccessFile(file, "rw")) {
			image.setLength(0);
			for (PartitionItem part : parts) {
				if (uiMonitor.isCanceled()) {
					getMonitor().getEvent().setUserCanceled(true);
					return false;
				}
				if (!part.isChecked()) {
					continue;
				}
				File source = part.getFile();
				boolean sparse = SparseFileAgent.isAndroidSparseFile(source);
				if (sparse) {
					source = SparseFileAgent.unsparse(source);
					if (source == null) {
						returnError(Messages.BurnComposite_Create_Image_Failed + " " + part.getFile().getPath());
						return false;
					}
				}
				try {
					if (source != null && source.length() > part.getLength()) {
						returnError(NLS.bind(Messages.EmmcBurner_Insufficient_Partition_Length, part.getName()));
						return false;
					}
					if (part.getStart() > image.length()) {
						image.seek(image.length());
						fillDataToEmptyPart(fill, image, part.getStart() - image.length());
					}
					image.seek(part.getStart());
					fillDataToEmptyPart(fill, image, part.getLength());
					if (source != null && source.exists()) {
						writeToFile(SubMonitor.convert(uiMonitor, "", 100), image, part.getStart(), source);
					}
				} finally {
					if (sparse && source != null) {
						source.delete();
					}
				}
			}
		} catch (IOException e) {
			returnError(e.getMessage());
			return false;
		}
		if (!call) {
			infoln(Messages.createImageSuccess);
			infoln(file.getAbsolutePath());
		}
		return true;
	}

	/**
	 * The production USB package of a CAM board: a zip holding the image of the checked
	 * partitions, named like the zip with ".img".
	 */
	public boolean createProUsbPackage(IProgressMonitor uiMonitor, File zipFile, List<PartitionItem> parts) {
		getMonitor().getEvent().init(EventType.CREATE_IMAGE);
		File image = new File(zipFile.getAbsoluteFile().getParentFile(), zipFile.getName().replaceFirst("\\.zip$", "") + ".img");
		try {
			if (!createImage(uiMonitor, image, parts, true)) {
				returnError(uiMonitor.isCanceled() ? Messages.BurnComposite_Usb_Pack_Canceled : Messages.BurnComposite_Emmc_Usb_Pack_Create_Image_Failed);
				return false;
			}
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
				zip.putNextEntry(new ZipEntry(image.getName()));
				Files.copy(image.toPath(), zip);
				zip.closeEntry();
			}
		} catch (IOException e) {
			returnError(Messages.BurnComposite_Usb_Pack_File_IO_Error);
			return false;
		} finally {
			image.delete();
		}
		infoln(Messages.BurnComposite_Create_Usb_Package_Success);
		infoln(zipFile.getAbsolutePath());
		return true;
	}
}
