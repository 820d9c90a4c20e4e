/*
 * Names the preference keys that go into an exported configuration and passes export and import to
 * the platform helper under the plug-in's id. Import passes only the id, so the key list plays no
 * part there.
 */
package com.quanenix.burn.preferences;

import com.quanenix.burn.Activator;
import com.quanenix.platform.api.IPreferenceStorageHelper;
import com.quanenix.platform.api.IToolPreferenceStorage;

import java.util.Arrays;

/**
 * Exports and imports the burn tool's preferences (the FastbootPreferences keys) for the
 * platform's configuration management.
 */
public class FastbootPreferenceStorage implements IToolPreferenceStorage {

	/**
	 * Lists all 17 preference constants of FastbootPreferences. The private Config keys are not
	 * listed, so the remembered PC and board settings are not passed to export. A new preference
	 * must be added here to be exported.
	 */
	private static final String[] KEYS = { FastbootPreferences.DEBUG_ON, FastbootPreferences.SAME_NETWORK_OFF,
			FastbootPreferences.SERIAL_COMMAND_TIMEOUT, FastbootPreferences.EMMC_WRITE_SPEED,
			FastbootPreferences.DISK_FORMATTING, FastbootPreferences.RESET_BEFORE_BURN, FastbootPreferences.TFTP_SPEED,
			FastbootPreferences.TFTP_TIMEOUT_NORESPONSE, FastbootPreferences.TFTP_RETRY_COUNT,
			FastbootPreferences.TFTP_LOSING_PACKAGE_COUNT, FastbootPreferences.TFTP_IGNORE_BLOCK_ACK,
			FastbootPreferences.TFTP_WINDOW_SIZE_OPEN, FastbootPreferences.TFTP_WINDOW_SIZE_BLOCK_COUNT,
			FastbootPreferences.TFTP_WINDOW_SIZE_BLOCK_SIZE, FastbootPreferences.IMAGE_FILL,
			FastbootPreferences.SPLIT_FILE_SIZE, FastbootPreferences.JTAG_SMALL_BOARD_MODEL };

	@Override
	public void exportPreferences(IPreferenceStorageHelper helper) throws Exception {
		// the defaults are set on the first use of the tool's store
		FastbootPreferences.getPreferenceStore();
		// Runs after the store call above, so the defaults are in place when the helper reads
		// these keys.
		helper.savePreferencesDataToFile(Activator.PLUGIN_ID, Arrays.asList(KEYS));
	}

	@Override
	public void importPreferences(IPreferenceStorageHelper helper) throws Exception {
		// Unlike export, import does not create the tool's store first. The defaults get set only
		// when something later calls getPreferenceStore.
		helper.loadPreferencesDataFromFile(Activator.PLUGIN_ID);
	}
}
