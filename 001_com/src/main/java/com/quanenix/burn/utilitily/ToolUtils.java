package com.quanenix.burn.utilitily;

import com.quanenix.burn.model.ProductLine;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.devices.unknown.UDProperties;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.views.FastbootView;

import java.io.File;

import org.eclipse.swt.layout.GridData;

/**
 * Static helpers of the burn tool, which runs in the workbench or, set by setCmdLine, on the
 * command line. The install path and view helpers of the platform are inherited.
 */
public class ToolUtils extends com.quanenix.platform.ui.ToolUtils {

	private static boolean isCmdLine = false;

	public static boolean isCmdLine() {
		return isCmdLine;
	}

	public static void setCmdLine(boolean cmdLine) {
		isCmdLine = cmdLine;
	}

	public static boolean isDebugOn() {
		return !isCmdLine && FastbootPreferences.isDebugOn();
	}

	public static boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().startsWith("linux");
	}

	/**
	 * The install directory with a trailing separator; on the command line, the jar's directory.
	 */
	public static String getInstallPath() {
		if (isCmdLine) {
			return JarUtility.getJarDir() + File.separator;
		}
		return com.quanenix.platform.ui.ToolUtils.getInstallPath();
	}

	/**
	 * The bootrom library, or with unified the unified burn library, for this JVM's word size.
	 */
	public static String getLibbootromPath(boolean unified) {
		return getInstallPath() + "Resources/Common/" + (com.sun.jna.Platform.is64Bit() ? "dll64/" : "dll32/")
				+ (unified ? "libburn" : "libbootrom") + (com.sun.jna.Platform.isWindows() ? ".dll" : ".so");
	}

	/**
	 * The current chip: the one of burn.config on the command line, else the view's.
	 */
	public static String getChipName() {
		return isCmdLine ? BurnConfig.getChipName() : FastbootView.getCurrentChip();
	}

	/**
	 * The product line of the current chip's definition, null when it has none.
	 */
	public static ProductLine.PRODUCTLINE getProductLine() {
		String productLine = new UDProperties(getChipName()).queryForString("ProductLine");
		return productLine == null ? null : ProductLine.PRODUCTLINE.valueOf(productLine);
	}

	/**
	 * Size of the pieces sparse and YAFFS images are split into, in bytes.
	 */
	public static long getSplitFileSize() {
		return isCmdLine ? FastbootPreferences.DEFAULT_SPLIT_FILE_SIZE
				: FastbootPreferences.getInt(FastbootPreferences.SPLIT_FILE_SIZE);
	}

	public static boolean isJTagTransferMode(TransferWay transferWay) {
		return transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet
				|| transferWay == TransferWay.JTAGAndSerial;
	}

	public static void setWidthForOS(GridData gridData, int winWidth, int linuxWidth) {
		gridData.widthHint = isLinux() ? linuxWidth : winWidth;
	}
}
