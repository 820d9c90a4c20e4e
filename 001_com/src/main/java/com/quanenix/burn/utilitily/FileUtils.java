package com.quanenix.burn.utilitily;

import com.quanenix.loader.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * File helpers of the burn tool; isExists, readAllLines and deleteFile are the loader's.
 */
public class FileUtils extends FileUtil {

	/**
	 * A relative path is taken from the install directory.
	 */
	public static String toAbsolutePath(String path) {
		File file = new File(path);
		return file.isAbsolute() ? file.getPath() : new File(ToolUtils.getInstallPath(), path).getAbsolutePath();
	}

	/**
	 * Appends the text as one line to the file; false when it cannot be written.
	 */
	public static boolean writeLines(String text, String path, String charset) {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(path, true), charset)) {
			writer.write(text + System.lineSeparator());
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies src over dest; false when it fails or the monitor, if any, is cancelled.
	 */
	public static boolean copy(IProgressMonitor monitor, File src, File dest) {
		byte[] buffer = new byte[1024 * 1024];
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
			int read;
			while ((read = in.read(buffer)) > 0) {
				if (monitor != null && monitor.isCanceled()) {
					return false;
				}
				out.write(buffer, 0, read);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
