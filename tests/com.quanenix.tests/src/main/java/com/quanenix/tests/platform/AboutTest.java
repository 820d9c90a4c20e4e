/*
 * Opens the About dialog from the Help menu of the active workbench window and checks that one of
 * its labels reads the product name followed by its version 1.0.0.
 */
package com.quanenix.tests.platform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.tests.UI;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;

/**
 * Help > About: the product's name and version.
 */
class AboutTest {

	@Test
	void aboutShowsTheProductAndItsVersion() throws Exception {
		ActionContributionItem about = UI.call(() -> (ActionContributionItem) ((MenuManager) ((WorkbenchWindow) PlatformUI
				.getWorkbench().getActiveWorkbenchWindow()).getMenuManager().find("help"))
				.find("com.quanenix.platform.rcp.internal.ToolPlatformAboutAction"));
		// The action opens a modal dialog, so it is queued with asyncExec instead of being run
		// directly, and the test thread can go on to wait for the shell by its title.
		Display.getDefault().asyncExec(() -> about.getAction().run());
		Shell dialog = UI.waitForShell(NLS.bind(WorkbenchMessages.AboutDialog_shellTitle, "ToolPlatform"));
		List<String> texts = UI.call(() -> UI.all(dialog, Label.class).stream().map(Label::getText).collect(Collectors.toList()));
		// The label texts were already copied out above, so the assertion below does not need the
		// dialog's widgets once it is closed.
		UI.run(dialog::close);
		assertTrue(texts.contains("ToolPlatform Version: 1.0.0"), texts.toString());
	}
}
