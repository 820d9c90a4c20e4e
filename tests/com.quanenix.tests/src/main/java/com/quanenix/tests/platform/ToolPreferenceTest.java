/*
 * Changes all four settings of the tool platform preference page, saves them with the default
 * button, and checks the values through the code that reads them. It then reopens the page to see
 * the values again and tries the timeout's bounds. The original values are read first and written
 * back in finally.
 */
package com.quanenix.tests.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.Messages;
import com.quanenix.tests.UI;

import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;
import org.quanenix.preferences.Activator;
import org.quanenix.preferences.ToolPreferences;
import org.quanenix.tftp.prefences.TFTPPreferences;

/**
 * Window > Preferences, the tool platform page: its values are stored where the tools read them
 * and shown again when the page reopens.
 */
class ToolPreferenceTest {

	private static final String PAGE = "com.quanenix.platform.ui.ToolPreferencePage";

	@Test
	void thePageStoresItsValuesAndShowsThemAgain() throws Exception {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		DeviceManager devices = (DeviceManager) DeviceManager.getInstance();
		boolean onTop = store.getBoolean("dialog_on_top");
		// The AbstractUIActivator_2 check box must toggle what needPopupDevice returns;
		// updateDevicePopup restores it.
		boolean popup = devices.needPopupDevice();
		int timeout = TFTPPreferences.getTimeout();
		String command = ToolPreferences.getPreferenceKOCommand();
		try {
			Shell dialog = openPage();
			UI.run(() -> {
				UI.button(dialog, Messages.AbstractUIActivator_3).setSelection(!onTop);
				UI.button(dialog, Messages.AbstractUIActivator_2).setSelection(!popup);
				List<Text> texts = UI.all(dialog, Text.class);
				// The page's last two text fields are taken, by position, as the TFTP timeout and
				// the KO command, so a field added after them would break this.
				texts.get(texts.size() - 2).setText("17");
				texts.get(texts.size() - 1).setText("insmod test.ko");
			});
			// The default button saves. Waiting for the close makes sure the values are stored
			// before the assertions read them.
			Dialogs.pressDefault(dialog);
			Dialogs.waitClosed(dialog);

			assertEquals(!onTop, store.getBoolean("dialog_on_top"));
			assertEquals(!popup, devices.needPopupDevice());
			assertEquals(17, TFTPPreferences.getTimeout());
			assertEquals("insmod test.ko", ToolPreferences.getPreferenceKOCommand());

			Shell reopened = openPage();
			UI.run(() -> {
				assertEquals(!onTop, UI.button(reopened, Messages.AbstractUIActivator_3).getSelection());
				assertEquals(!popup, UI.button(reopened, Messages.AbstractUIActivator_2).getSelection());
				List<Text> texts = UI.all(reopened, Text.class);
				assertEquals("17", texts.get(texts.size() - 2).getText());
				// a timeout out of 1..60 makes the page invalid
				texts.get(texts.size() - 2).setText("61");
				assertFalse(reopened.getDefaultButton().isEnabled());
				texts.get(texts.size() - 2).setText("60");
				assertTrue(reopened.getDefaultButton().isEnabled());
				// Closing the shell rather than pressing the default button does not save the 60,
				// so the stored timeout stays 17 until finally restores it.
				reopened.close();
			});
		} finally {
			store.setValue("dialog_on_top", onTop);
			devices.updateDevicePopup(popup);
			TFTPPreferences.setTimeout(timeout);
			ToolPreferences.setKOCommand(command);
		}
	}

	private static Shell openPage() throws Exception {
		return Dialogs.open(() -> PreferencesUtil.createPreferenceDialogOn(null, PAGE, null, null).open(), "Preferences");
	}
}
