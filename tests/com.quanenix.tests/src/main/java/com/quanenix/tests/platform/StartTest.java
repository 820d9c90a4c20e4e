package com.quanenix.tests.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.WelcomeView;
import com.quanenix.tests.UI;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;

/**
 * The program started: one window in the welcome perspective, the chip prompt, the menus, the
 * device menu changing the current chip, and no error in the log.
 */
class StartTest {

	@Test
	void windowOpensAndTheDeviceMenuSwitchesTheChip() throws Exception {
		IDeviceManager devices = DeviceManager.getInstance();

		// the chip prompt of the first start lists the shipped chips; choose one
		Shell prompt = UI.waitForShell(Messages.AbstractUIActivator_0);
		UI.run(() -> {
			Table table = UI.all(prompt, Table.class).get(0);
			for (int i = 0; i < table.getItemCount(); i++) {
				if (table.getItem(i).getText().equals("Branch3")) {
					table.setSelection(i);
				}
			}
			table.notifyListeners(SWT.Selection, new Event());
			prompt.getDefaultButton().notifyListeners(SWT.Selection, new Event());
		});
		// the prompt's caller sets the chip once the dialog has closed
		for (int i = 0; i < 50 && devices.getCurrentDevice().isEmpty(); i++) {
			Thread.sleep(100);
		}
		// the prompt stores the choice once its own event loop has ended
		for (int i = 0; i < 100 && !"Branch3".equals(devices.getCurrentDevice()); i++) {
			Thread.sleep(100);
		}
		assertEquals("Branch3", devices.getCurrentDevice());

		MenuManager switchMenu = UI.call(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			assertEquals("com.quanenix.platform.ui.Perspective", window.getActivePage().getPerspective().getId());
			assertNotNull(window.getActivePage().findView(WelcomeView.ID));
			MenuManager bar = ((WorkbenchWindow) window).getMenuManager();
			for (String id : new String[] { "file", "allTools", "device", "window", "help" }) {
				assertNotNull(bar.find(id), id);
			}
			return (MenuManager) ((MenuManager) bar.find("device")).find("switchDevice");
		});
		// the chip chosen at the prompt is ticked
		assertTrue(((ActionContributionItem) switchMenu.find("com.quanenix.device.Branch3")).getAction().isChecked());
		ActionContributionItem branch14 = (ActionContributionItem) switchMenu.find("com.quanenix.device.Branch14_B");
		assertEquals(4, UI.call(() -> switchMenu.getItems().length - 1));
		UI.run(() -> {
			branch14.getAction().setChecked(true);
			branch14.getAction().run();
		});
		assertEquals("Branch14_B", devices.getCurrentDevice());
		IContributionItem current = UI.call(() -> ((MenuManager) ((WorkbenchWindow) PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow()).getMenuManager().find("device")).find("com.quanenix.currentDevice"));
		assertTrue(((ActionContributionItem) current).getAction().getText().endsWith("Branch14_B"));

		String log = Files.exists(logFile()) ? Files.readString(logFile()) : "";
		assertFalse(log.matches("(?s).*!ENTRY \\S+ 4 .*"), log);
	}

	static Path logFile() {
		return Platform.getLogFileLocation().toFile().toPath();
	}
}
