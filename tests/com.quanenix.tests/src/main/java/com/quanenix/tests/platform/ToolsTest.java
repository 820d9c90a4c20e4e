package com.quanenix.tests.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.tests.UI;

import java.util.List;
import java.util.stream.Collectors;
import java.util.Set;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;

/**
 * The installed tools (p2 features) in the tools menu and on the welcome page, for the current
 * chip; choosing one opens its perspective.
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

		UI.run(() -> showPerspective(WELCOME));
		List<Hyperlink> links = UI.call(() -> UI.all(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Hyperlink.class).stream()
				.filter(l -> l.getClass() == Hyperlink.class && l.getParent().getClass().getName().endsWith("WelcomeView$ImageLink"))
				.collect(Collectors.toList()));
		assertEquals(Set.of("BurnTool", "LoaderBinTool"), Set.copyOf(UI.call(() -> links.stream().map(Hyperlink::getText).toList())));
		UI.run(() -> links.stream().filter(l -> l.getText().equals("BurnTool")).findFirst().get()
				.notifyListeners(SWT.MouseDown, new Event()));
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

	private static void showPerspective(String id) {
		try {
			PlatformUI.getWorkbench().showPerspective(id, PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
