/*
 * Sends all console logging to standard output, with errorln adding an "Error: " prefix. Also
 * resolves the log file logs/BurnTool.log under a base folder: on the command line this is the
 * configured log parent path or the jar's folder, otherwise the Eclipse install location. getLog
 * opens that file for appending and starts it over once it exceeds MAX_SIZE. printErrorInfo turns
 * numeric error codes into messages, printing them on the command line or logging them and showing
 * an error dialog in the GUI.
 */
package com.quanenix.burn.log;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.cmdline.CmdLineParam;
import com.quanenix.burn.serial.workers.AbstractBurnerWorker;
import com.quanenix.burn.utilitily.JarUtility;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.widgets.Display;

public class Log {

	//日志文件大小限制
	public final static long MAX_SIZE = 1024 * 1024 * 256;
	public final static String NEW_LINE = "\n";

	/**
	 * Codes 2 to 13 map to localized messages; the double-brace initializer creates an anonymous
	 * HashMap subclass, hence the serial warning suppression.
	 */
	@SuppressWarnings("serial")
	private final static HashMap<Integer, String> ERROR_INFO_MAP = new HashMap<Integer, String>() {
		{
			put(2, Messages.invalidUBootFilePath);
			put(3, Messages.ubootFileFormatError);
			put(4, Messages.serialPortHandshakeFailure);
			put(5, Messages.serialPortServerHandshakeFailure);
			put(6, Messages.usbHandshakeFailure);
			put(7, Messages.serialPortReadWriteError);
			put(8, Messages.serialPortServerReadWriteError);
			put(9, Messages.usbReadWriteError);
			put(10, Messages.reopenUsbFailure);
			put(11, Messages.reopenSerialPortFailure);
			put(12, Messages.boardDIPSwitchError);
			put(13, Messages.bootRunningFailure);
		}
	};

	private static IPath getCachePath() {
		String file = "";
		if(ToolUtils.isCmdLine()){
			String logFileParentPath = CmdLineParam.getLogFileParentPath();
			//若日志文件所在的路径没有配置，则输出到jar包所在路径
			logFileParentPath = logFileParentPath == null?JarUtility.getJarDir() : logFileParentPath;
			// Makes the base end in a separator before later appends; if both the configured path
			// and the jar folder are null, file stays an empty string.
			if(logFileParentPath != null){
				if(!logFileParentPath.endsWith(File.separator))
					file = logFileParentPath.concat(File.separator);
				else file = logFileParentPath;
			}

		}else{
			Location installLocation = Platform.getInstallLocation();
			file = installLocation.getURL().getFile();
		}
		return new Path(file);
	}

	public static IPath getLogFileDir() {
		return getCachePath().append(File.separator).append("logs");
	}

	public static IPath getLogFile() {
		// With a base of /opt/tool/ this yields /opt/tool/logs/BurnTool.log.
		return getLogFileDir().append(File.separator).append("BurnTool").addFileExtension("log");
	}

	public static FileOutputStream getLog() throws FileNotFoundException {
		File file = getLogFile().toFile();
		// The mkdirs result is ignored, so an existing logs folder is fine.
		file.getParentFile().mkdirs();
		// MAX_SIZE is 268435456 bytes (256 MiB): a 300 MiB log is reopened without append and
		// starts empty, while a 10 MiB log is appended to. The check runs only when a stream is
		// opened, so one open stream can grow past the limit.
		if (file.length() > MAX_SIZE) {
			return new FileOutputStream(file, false);
		} else {
			return new FileOutputStream(file, true);
		}
	}

	/**
	 * Every print-style method here, error and warn included, ends up on System.out, not
	 * System.err.
	 */
	public static void print(String info) {
		System.out.print(info);
	}

	public static void println(String infoln) {
		print(infoln + NEW_LINE);
	}

	public static void info(String info) {
		print(info);
	}

	public static void infoln(String infoln) {
		print(infoln + NEW_LINE);
	}

	public static void error(String err) {
		System.out.print(err);
	}

	public static void errorln(String errln) {
		System.out.println("Error: " + errln);
	}

	public static void received(String received) {
		System.out.print(received);
	}

	public static void receivedln(String receivedln) {
		System.out.println(receivedln);
	}

	public static void warn(String warn) {
		print(warn);
	}

	public static void warningln(String warnln) {
		print(warnln + NEW_LINE);
	}

	public static void returnError(String error) {
		errorln(error);
	}

	/**
	 * syncExec blocks the calling thread until the UI thread has logged the message and the user
	 * has closed the dialog; the command line only logs it.
	 */
	public static void printErrorInfo(int errorCode) {
		if (ToolUtils.isCmdLine()) {
			// An unknown code prints the number itself, so code 99 gives "Error: 99".
			errorln(ERROR_INFO_MAP.getOrDefault(errorCode, String.valueOf(errorCode)));
			return;
		}
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				// Unlike the command line, the GUI shows nothing for an unknown code.
				if (ERROR_INFO_MAP.containsKey(errorCode)) {
					AbstractBurnerWorker.infoln(ERROR_INFO_MAP.get(errorCode));
					MessageDialog.openError(Display.getDefault().getActiveShell(), "BurnTool", ERROR_INFO_MAP.get(errorCode));
				}
			}
		});
	}

}
