package com.quanenix.tests.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.tests.UI;

import java.io.File;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;

/**
 * The installed tools (p2 features) in the tools menu and on the welcome page, for the current
 * chip; choosing one opens its perspective. The external tools of the chip on the welcome page
 * start their exe.
 */
class ToolsTest {

	static final String BURN = "com.quanenix.burn.perspectives.FastbootPerspective";
	static final String LOADER = "com.quanenix.loader.perspectives.Perspective";
	static final String WELCOME = "com.quanenix.platform.ui.Perspective";

	@Test
	void theToolsOfTheChipOpenTheirPerspectives() throws Exception {
		assertEquals("Branch14_B", DeviceManager.getInstance().getCurrentDevice());
		MenuManager tools = showToolsMenu();
		ActionContributionItem loader = (ActionContributionItem) tools.find("allTools." + LOADER);
		assertTrue(loader.getAction().isEnabled());
		assertEquals("LoaderBinTool", loader.getAction().getText());
		assertNotNull(tools.find("allTools." + BURN));
		assertNotNull(tools.find("allTools.patch"));
		assertEquals(2, UI.call(() -> ((MenuManager) tools.find("allTools.configuration")).getItems().length));
		UI.run(() -> loader.getAction().run());
		assertEquals(LOADER, activePerspective());

		Map<String, Hyperlink> links = welcomeLinks();
		assertEquals(Set.of("BurnTool", "LoaderBinTool"), links.keySet());
		// the tools' descriptions in the language the install ships (osgi.nl=en_US), with none chosen
		assertTrue(description(links.get("LoaderBinTool")).startsWith("Packages firmware upgrades"));
		UI.run(() -> links.get("BurnTool").notifyListeners(SWT.MouseDown, new Event()));
		assertEquals(BURN, activePerspective());

		// Branch7 lists the burn tool as "Flasher": the menu offers the loader only
		UI.run(() -> DeviceManager.getInstance().setCurrentDevice("Branch7"));
		try {
			MenuManager branch7 = showToolsMenu();
			assertNull(branch7.find("allTools." + BURN));
			assertNotNull(branch7.find("allTools." + LOADER));
		} finally {
			UI.run(() -> DeviceManager.getInstance().setCurrentDevice("Branch14_B"));
			UI.run(() -> showPerspective(WELCOME));
		}
	}

	@Test
	void theExternalToolOfTheChipShowsOnTheWelcomePageAndStarts() throws Exception {
		// ProductIT's ExternalTools/tools.xml lists Viewer for Branch12_A and Probe for Branch3
		File started = new File(Platform.getInstallLocation().getURL().getFile(), "ExternalTools/started");
		UI.run(() -> DeviceManager.getInstance().setCurrentDevice("Branch12_A"));
		try {
			Map<String, Hyperlink> links = welcomeLinks();
			assertEquals(Set.of("BurnTool", "LoaderBinTool", "Viewer"), links.keySet());
			assertEquals("Shows the board's log.", description(links.get("Viewer")));
			// its image and its doc's help icon
			assertEquals(2, UI.call(() -> UI.all(links.get("Viewer").getParent(), ImageHyperlink.class).size()));
			UI.run(() -> links.get("Viewer").notifyListeners(SWT.MouseDown, new Event()));
			for (int i = 0; i < 100 && !started.exists(); i++) {
				Thread.sleep(100);
			}
			assertTrue(started.exists());
		} finally {
			UI.run(() -> DeviceManager.getInstance().setCurrentDevice("Branch14_B"));
		}
	}

	/** The tool links of the welcome page by name (shows the welcome perspective). */
	static Map<String, Hyperlink> welcomeLinks() throws Exception {
		return UI.call(() -> {
			showPerspective(WELCOME);
			return UI.all(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Hyperlink.class).stream()
					.filter(l -> l.getClass() == Hyperlink.class && l.getParent().getClass().getName().endsWith("WelcomeView$ImageLink"))
					.collect(Collectors.toMap(Hyperlink::getText, l -> l));
		});
	}

	/** The description below a tool link: the last label of its entry. */
	private static String description(Hyperlink link) throws Exception {
		return UI.call(() -> ((Label) link.getParent().getChildren()[link.getParent().getChildren().length - 1]).getText());
	}

	static MenuManager showToolsMenu() throws Exception {
		return UI.call(() -> {
			MenuManager tools = (MenuManager) ((WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow())
					.getMenuManager().find("allTools");
			tools.getMenu().notifyListeners(SWT.Show, new Event());
			return tools;
		});
	}

	private static String activePerspective() throws Exception {
		return UI.call(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId());
	}

	static void showPerspective(String id) {
		try {
			PlatformUI.getWorkbench().showPerspective(id, PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
