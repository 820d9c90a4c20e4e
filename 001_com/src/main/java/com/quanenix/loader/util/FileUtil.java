package com.quanenix.loader.util;

import com.quanenix.loader.Log.Log;
import com.quanenix.loader.Messages;
import com.quanenix.loader.struct.BurnType;
import com.quanenix.loader.struct.FlashType;
import com.quanenix.loader.struct.UpgradeFileInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Single-file helpers; FileHelper works on the split part files.
 */
public class FileUtil {

	public static boolean isExists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * @return the lines, or null when the file cannot be read
	 */
	public static ArrayList<String> readAllLines(String path) {
		try {
			return new ArrayList<String>(Files.readAllLines(Paths.get(path), Charset.defaultCharset()));
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean deleteFile(String path) {
		return deleteFile(new File(path));
	}

	public static boolean deleteFile(File file) {
		return file.isFile() && file.delete();
	}

	/**
	 * False, with errMsg logged, when the file can be neither written nor created.
	 */
	public static boolean canWriteFile(String path, String errMsg) {
		File file = new File(path).getAbsoluteFile();
		File dir = file.getParentFile();
		if (file.exists() ? file.isFile() && file.canWrite() : dir != null && dir.isDirectory() && dir.canWrite()) {
			return true;
		}
		Log.errorln(errMsg + " " + path);
		return false;
	}

	/**
	 * Before a package is written: false, after an error dialog, when the output path is a folder
	 * or lies in no existing folder.
	 */
	public static boolean isContinue(String outFile) {
		File file = new File(outFile).getAbsoluteFile();
		if (file.isDirectory() || !file.getParentFile().isDirectory()) {
			MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.LoaderComposite_10, Messages.InvalidFileName);
			return false;
		}
		return true;
	}

	/**
	 * Throws when file overlaps another entry of files on the same flash type and device (low 16
	 * bits of the flash index); ranges are half-open [start, end). emmc and ssd entries with
	 * BURN_TYPE_PART are not checked, as in AbstractComposite.checkAddressIsConflict.
	 */
	public static void checkAddressConflict(UpgradeFileInfo file, List<UpgradeFileInfo> files)
			throws InvalidDataFormatException {
		if ((FlashType.emmc == file.getFlashType() || FlashType.ssd == file.getFlashType())
				&& BurnType.BURN_TYPE_PART == file.getBurnType()) {
			return;
		}
		for (UpgradeFileInfo other : files) {
			if (other != file && other.getFlashType() == file.getFlashType()
					&& (other.getFlashIndex() & 0xffff) == (file.getFlashIndex() & 0xffff)
					&& (other.getStartAddress() <= file.getStartAddress() && file.getStartAddress() < other.getEndAddress()
							|| file.getStartAddress() <= other.getStartAddress() && other.getStartAddress() < file.getEndAddress())) {
				throw new InvalidDataFormatException(Messages.SelectFileDialog_39);
			}
		}
	}
}
