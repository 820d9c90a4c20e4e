package com.quanenix.burn.model.config;

import com.quanenix.burn.utilitily.PropertiesUtility;

/**
 * The command-line twin of the burn preferences: values come from burn.config, with the
 * preference defaults when a key is absent or not a number.
 */
public class PreferenceConfig {

	private static int getInt(String key, int defaultValue) {
		String value = PropertiesUtility.queryForString(key);
		try {
			return value == null ? defaultValue : Integer.decode(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static boolean getBoolean(String key) {
		return Boolean.parseBoolean(PropertiesUtility.queryForString(key));
	}

	/** Bytes per second assumed for TFTP transfers when sizing their timeout. */
	public static int getTftpSpeed() {
		return getInt("tftpSpeed", 1024 * 1024);
	}

	public static int getCmdEmmcWriteSpeed() {
		return getInt("cmdEmmcWriteSpeed", 1024);
	}

	/** Byte used to fill gaps and erased areas. */
	public static int getImgFillData() {
		return getInt("imgFillData", 0);
	}

	public static int getTftpBlockSize() {
		return getInt("tftpBlockSize", 512);
	}

	public static int getTftpRetryCount() {
		return getInt("tftpRetryCount", 5);
	}

	public static int getTftpWinSizeBlockCount() {
		return getInt("tftpWinSizeBlockCount", 1);
	}

	/** Seconds without any TFTP progress before a transfer counts as failed. */
	public static int getTftpTimeoutNoresponse() {
		return getInt("tftpTimeoutNoresponse", 10);
	}

	public static int getTftpLostCount() {
		return getInt("tftpLostCount", 5);
	}

	public static boolean isCheckNetWork() {
		return getBoolean("isCheckNetWork");
	}

	public static boolean isTftpLostEnable() {
		return getBoolean("isTftpLostEnable");
	}

	public static boolean isTftpWinSizeOpen() {
		return getBoolean("isTftpWinSizeOpen");
	}
}
