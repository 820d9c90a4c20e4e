/*
 * Gives every page and caller one lazily made preference store. The first getPreferenceStore call
 * takes the plug-in's store, or a new in-memory PreferenceStore when Activator.getDefault() is
 * null, and sets the defaults on it. Every getter and every Config accessor goes through that
 * call, so the defaults are in place whichever is used first. Keys without a default read as
 * false, 0 or the empty string under JFace's rules.
 */
package com.quanenix.burn.preferences;

import com.quanenix.burn.Activator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * The burn tool's preferences ("vendor.burn.*") with their defaults, and in CONFIG the PC and
 * board settings the view remembers. Without the plug-in running (plain tests) the values live in
 * memory only.
 */
public class FastbootPreferences {

	public static final String DEBUG_ON = "vendor.burn.debug";
	public static final String SAME_NETWORK_OFF = "vendor.burn.sameNetWork.off";
	public static final String SERIAL_COMMAND_TIMEOUT = "vendor.burn.commands.serial_command_timeout";
	public static final String EMMC_WRITE_SPEED = "vendor.burn.commands.speed.emmc_write";
	public static final String DISK_FORMATTING = "vendor.burn.commands.diskFormatting";
	public static final String RESET_BEFORE_BURN = "vendor.burn.commands.resetBeforeBurn";
	public static final String TFTP_SPEED = "vendor.burn.tftp.speed";
	public static final String TFTP_TIMEOUT_NORESPONSE = "vendor.burn.tftp.timeout.noresponse";
	public static final String TFTP_RETRY_COUNT = "vendor.burn.tftp.retry.count";
	public static final String TFTP_LOSING_PACKAGE_COUNT = "vendor.burn.tftp.losingpackage.count";
	public static final String TFTP_IGNORE_BLOCK_ACK = "vendor.burn.tftp.ignoreBlockAck";
	public static final String TFTP_WINDOW_SIZE_OPEN = "vendor.burn.tftp.windowSize.open";
	public static final String TFTP_WINDOW_SIZE_BLOCK_COUNT = "vendor.burn.tftp.windowSize.blockCount";
	public static final String TFTP_WINDOW_SIZE_BLOCK_SIZE = "vendor.burn.tftp.windowSize.blockSize";
	public static final String IMAGE_FILL = "vendor.burn.config.imageFill";
	public static final String SPLIT_FILE_SIZE = "vendor.burn.config.splitFileSize";
	public static final String JTAG_SMALL_BOARD_MODEL = "vendor.burn.jtag.smallBoardModel";

	/**
	 * 64 × 1024 × 1024 = 67,108,864, stored as the split-size default. It fits well within an int.
	 */
	public static final int DEFAULT_SPLIT_FILE_SIZE = 64 * 1024 * 1024;

	/**
	 * One shared instance that keeps no state of its own. Each of its calls reads or writes the
	 * store.
	 */
	public static final Config CONFIG = new Config();

	/**
	 * Null until the first getPreferenceStore call, and only read or written under the class lock.
	 */
	private static IPreferenceStore store;

	/**
	 * Synchronized so that concurrent first calls create one store and set the defaults once.
	 */
	public static synchronized IPreferenceStore getPreferenceStore() {
		if (store == null) {
			store = Activator.getDefault() != null ? Activator.getDefault().getPreferenceStore() : new PreferenceStore();
			// These are defaults only. A value saved through the pages overrides them, and a key
			// reset to its default returns to the value here.
			store.setDefault(SERIAL_COMMAND_TIMEOUT, 10000);
			store.setDefault(EMMC_WRITE_SPEED, 1024);
			store.setDefault(TFTP_SPEED, 1024 * 1024);
			store.setDefault(TFTP_TIMEOUT_NORESPONSE, 10);
			store.setDefault(TFTP_RETRY_COUNT, 5);
			store.setDefault(TFTP_LOSING_PACKAGE_COUNT, 5);
			store.setDefault(TFTP_WINDOW_SIZE_BLOCK_COUNT, 1);
			store.setDefault(TFTP_WINDOW_SIZE_BLOCK_SIZE, 512);
			store.setDefault(IMAGE_FILL, "0xFF");
			store.setDefault(SPLIT_FILE_SIZE, DEFAULT_SPLIT_FILE_SIZE);
			// Column 1 of the model list is the stored value, not the label, so the default
			// matches what the JTAG page's combo writes.
			store.setDefault(JTAG_SMALL_BOARD_MODEL, JTAGPreferencePage.getJTAGSMALLMODELTYPELIST()[0][1]);
		}
		return store;
	}

	/**
	 * Returns the user's value, or else the default set above; a key with neither gives 0.
	 */
	public static int getInt(String key) {
		return getPreferenceStore().getInt(key);
	}

	public static boolean isDebugOn() {
		return getPreferenceStore().getBoolean(DEBUG_ON);
	}

	/**
	 * The stored flag turns the check off, so the result is inverted. With nothing stored (false),
	 * the same-network check is on.
	 */
	public static boolean isCheckSameNetWork() {
		return !getPreferenceStore().getBoolean(SAME_NETWORK_OFF);
	}

	public static boolean isDiskFormatting() {
		return getPreferenceStore().getBoolean(DISK_FORMATTING);
	}

	public static boolean isResetBeforeBurn() {
		return getPreferenceStore().getBoolean(RESET_BEFORE_BURN);
	}

	/**
	 * No default is set for this key, so it reads false until it is ticked on the TFTP page; the
	 * same holds for TFTP_WINDOW_SIZE_OPEN below.
	 */
	public static boolean isTftpIgnoreBlockAck() {
		return getPreferenceStore().getBoolean(TFTP_IGNORE_BLOCK_ACK);
	}

	public static boolean isOpenTftpWindowSize() {
		return getPreferenceStore().getBoolean(TFTP_WINDOW_SIZE_OPEN);
	}

	/**
	 * The store always holds the first JTAG model as its default, so this gives that model's value
	 * until the user picks another one.
	 */
	public static String getJtagSmallBoradModel() {
		return getPreferenceStore().getString(JTAG_SMALL_BOARD_MODEL);
	}

	/**
	 * The serial port, server IP and board network settings last used, and the saved board
	 * configurations ("mac,ip,mask,gateway" joined with ';').
	 */
	public static class Config {
		private static final String CLIENT_IP = "vendor.burn.config.clientIP";
		private static final String CLIENT_GATEWAY = "vendor.burn.config.clientGateway";
		private static final String CLIENT_NETMASK = "vendor.burn.config.clientNetmask";
		private static final String CLIENT_MAC = "vendor.burn.config.clientMac";
		private static final String CLIENT_WHOLE_CONFIG = "vendor.burn.config.clientWholeConfig";
		private static final String SERVER_IP = "vendor.burn.config.serverIP";
		private static final String SERIAL = "vendor.burn.config.serial";

		/**
		 * An unset key reads as the empty string, not null.
		 */
		private String get(String key) {
			return getPreferenceStore().getString(key);
		}

		/**
		 * Null is stored as the empty string, so get returns "" for it, the same as for a key that
		 * was never set.
		 */
		private void set(String key, String value) {
			getPreferenceStore().setValue(key, value == null ? "" : value);
		}

		public String getClientIP() {
			return get(CLIENT_IP);
		}

		public void setClientIP(String ip) {
			set(CLIENT_IP, ip);
		}

		public String getClientGateway() {
			return get(CLIENT_GATEWAY);
		}

		public void setClientGateway(String gateway) {
			set(CLIENT_GATEWAY, gateway);
		}

		public String getClientNetmask() {
			return get(CLIENT_NETMASK);
		}

		public void setClientNetmask(String netmask) {
			set(CLIENT_NETMASK, netmask);
		}

		public String getClientMac() {
			return get(CLIENT_MAC);
		}

		public void setClientMac(String mac) {
			set(CLIENT_MAC, mac);
		}

		public String getClientWholeConfig() {
			return get(CLIENT_WHOLE_CONFIG);
		}

		/**
		 * The string is stored exactly as given. This class neither splits it nor checks the
		 * "mac,ip,mask,gateway" entries or their ';' separators.
		 */
		public void setClientWholeConfig(String wholeConfig) {
			set(CLIENT_WHOLE_CONFIG, wholeConfig);
		}

		public String getServerIP() {
			return get(SERVER_IP);
		}

		public void setServerIP(String ip) {
			set(SERVER_IP, ip);
		}

		public String getSerial() {
			return get(SERIAL);
		}

		public void setSerial(String serial) {
			set(SERIAL, serial);
		}
	}
}
