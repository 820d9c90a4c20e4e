/*
 * Checks preference export and import for the burn tool in two ways: through
 * ConfigurationManagementDialog, and directly on the IPreferenceStorageManager. For the dialog,
 * the tool is found among the installed tools by its plugin id. The first test sets the retry
 * count, exports to a temporary XML file and checks its PropertySet entries. It then changes the
 * value, imports the file, and checks both the store and the persisted .prefs file. The second
 * test expects export for a plugin without storage to fail without writing a file. It also expects
 * an import from a file with a DOCTYPE to leave the stored fill value unchanged.
 */
package com.quanenix.tests.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.platform.core.IPreferenceStorageManager;
import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.tool.ConfigurationManagementDialog;
import com.quanenix.tests.UI;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Tools > Configuration management: the burn tool's settings exported to a file and imported back
 * through its storage extension; the rules of PreferenceStorageManager.
 */
class ConfigurationManagementTest {

	private static final String RETRIES = FastbootPreferences.TFTP_RETRY_COUNT;

	private final IPreferenceStore store = FastbootPreferences.getPreferenceStore();

	/**
	 * Both keys the tests may change are reset after every test, so the next test starts from the
	 * defaults whatever the previous one asserted.
	 */
	@AfterEach
	void restoreTheDefaults() {
		store.setToDefault(RETRIES);
		store.setToDefault(FastbootPreferences.IMAGE_FILL);
	}

	@Test
	void aToolsSettingsAreExportedToAFileAndImportedBack() throws Exception {
		ToolDescriptor burn = null;
		IToolManager tools = PlatformCoreActivator.getDefault().getToolManager();
		// Walks the tools of all installed units; if more than one contains the burn plugin, the
		// last one found is kept.
		for (ToolDescriptor tool : tools.collectFeatureTools(tools.getInstalledToolIUs())) {
			if (Arrays.asList(tool.getPluginIds()).contains("com.quanenix.burn")) {
				burn = tool;
			}
		}
		assertNotNull(burn, "the burn tool is not installed");
		File file = File.createTempFile("burn", ".xml");
		store.setValue(RETRIES, 7);

		// Runs the dialog in export mode; the file must then hold the retry count 7 set above and
		// IMAGE_FILL, which this test never sets, as 0xFF.
		run(burn, Messages.ConfigurationManagementDialog_21, file, Messages.ConfigurationManagementDialog_14);
		String exported = Files.readString(file.toPath());
		assertTrue(exported.contains("<PropertySet id=\"com.quanenix.burn\">"), exported);
		assertTrue(exported.contains("<Entry key=\"" + RETRIES + "\">7</Entry>"), exported);
		assertTrue(exported.contains("<Entry key=\"" + FastbootPreferences.IMAGE_FILL + "\">0xFF</Entry>"), exported);

		// Set to 2 before importing, so that reading 7 afterwards shows the value came from the
		// file.
		store.setValue(RETRIES, 2);
		run(burn, Messages.ConfigurationManagementDialog_19, file, Messages.ConfigurationManagementDialog_10);
		assertEquals(7, FastbootPreferences.getInt(RETRIES));
		// The imported value must also be persisted: the burn preferences file is read from the
		// .settings folder under the state location of org.eclipse.core.runtime, and it must
		// contain a line RETRIES=7.
		File saved = Platform.getStateLocation(Platform.getBundle("org.eclipse.core.runtime")).append(".settings")
				.append("com.quanenix.burn.prefs").toFile();
		assertTrue(Files.readString(saved.toPath()).contains(RETRIES + "=7"));
	}

	@Test
	void onlyPluginsWithAStorageCountAndAFileWithADoctypeChangesNothing() throws Exception {
		IPreferenceStorageManager manager = PlatformCoreActivator.getDefault().getPreferenceStorageManager();
		File file = File.createTempFile("loader", ".xml");
		// Deleted at once, so the exists check below shows whether the failed export wrote
		// anything.
		file.delete();
		assertFalse(manager.exportPreferences(new String[] { "com.quanenix.loader" }, file));
		assertFalse(file.exists());

		Files.writeString(file.toPath(), "<!DOCTYPE Preferences><Preferences><PropertySet id=\"com.quanenix.burn\">"
				+ "<Entry key=\"" + FastbootPreferences.IMAGE_FILL + "\">0x00</Entry></PropertySet></Preferences>");
		// The loader id is passed along with burn and the call still reports true, yet the DOCTYPE
		// file must leave IMAGE_FILL at 0xFF instead of 0x00.
		assertTrue(manager.importPreferences(new String[] { "com.quanenix.loader", "com.quanenix.burn" }, file));
		assertEquals("0xFF", store.getString(FastbootPreferences.IMAGE_FILL));
	}

	/**
	 * Opens the dialog through Dialogs.open, picks the mode radio and puts the path into the first
	 * text field. It then presses the default button and answers the message titled doneTitle.
	 * Finally Dialogs.waitClosed allows up to 200 polls of 100 ms, about 20 seconds, and throws if
	 * the dialog is still open.
	 */
	private static void run(ToolDescriptor tool, String mode, File file, String doneTitle) throws Exception {
		Shell dialog = Dialogs.open(() -> new ConfigurationManagementDialog(
				PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), tool).open(),
				Messages.ConfigurationManagementDialog_0);
		UI.run(() -> {
			Dialogs.choose(dialog, mode);
			UI.all(dialog, Text.class).get(0).setText(file.getPath());
		});
		Dialogs.pressDefault(dialog);
		Dialogs.answer(doneTitle);
		Dialogs.waitClosed(dialog);
	}
}
