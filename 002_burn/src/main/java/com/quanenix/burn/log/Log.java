/*
 * Provides static console output and the path of a size-capped log file. Every message method
 * writes straight to standard output, and errorln adds the "Error: " prefix. getLog opens
 * <cache>/logs/BurnTool.log to append, or truncates it once it grows past MAX_SIZE.
 */
package com.quanenix.burn.log;

import com.quanenix.burn.utilitily.JarUtility;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

public class Log {
	public static final String NEW_LINE = "\n";
	/**
	 * 256 MiB, i.e. 268,435,456 bytes.
	 */
	public static final long MAX_SIZE = 256L * 1024L * 1024L;
	/**
	 * In command-line mode the root is the jar directory, given a trailing separator. Otherwise it
	 * is the file part of the Eclipse install location URL. A null jar directory leaves an empty,
	 * relative path.
	 */
	private static IPath getCachePath(){
		String cacheDir = "";
		if (ToolUtils.isCmdLine()) {
			String jarDir = JarUtility.getJarDir();
			if(jarDir != null){
				cacheDir = jarDir;
				if (!cacheDir.endsWith(File.separator)) {
					cacheDir = cacheDir.concat(File.separator);
				}
			}

		} else {
			Location location = Platform.getInstallLocation();
			cacheDir = location.getURL().getFile();
		}

		Path path = new Path(cacheDir);
		return path;
	}

	public static IPath getLogFileDir(){
		return getCachePath().append(File.separator).append("logs");
	}
	public static IPath getLogFile(){
		return getLogFileDir().append(File.separator).append("BurnTool").addFileExtension("log");
	}

	/**
	 * File.length() is 0 for a missing file, so the first call opens in append mode and creates
	 * the file. The logs directory is not created here, so if it is missing the stream throws
	 * FileNotFoundException.
	 */
	public static FileOutputStream getLog() throws FileNotFoundException {
		File log = getLogFile().toFile();

		if(log.length() > MAX_SIZE){
			return new FileOutputStream(log, false);//覆盖原文件
		}else{
			return new FileOutputStream(log, true);//追加原文件
		}
	}

	public static void print(String context){
		System.out.print(context);
	}

	public static void println(String context){
		print(context + NEW_LINE);
	}

	public static void info(String info) {
		print(info); 
	}

	public static void infoln(String info) {
		print(info  + NEW_LINE);
	}

	public static void error(String error) {
		System.out.print(error);
	}

	public static void errorln(String msg) {
		System.out.println("Error: " + msg);
	}

	public static void received(String receivedIPMsg) {
		System.out.print(receivedIPMsg);
	}

	public static void receivedln(String receivedIPMsg) {
		System.out.println(receivedIPMsg);	
	}

	public static void warn(String warn) {
		print(warn);
	}

	public static void warningln(String warn) {
		print(warn + NEW_LINE);
	}
	
	public static void returnError(String msg) {
		errorln(msg);
	}
}
