/*
 * Writes one stamped info entry through the platform UI plug-in's logger and one through the burn
 * plug-in's logger, then opens Window > Show log and filters by tool. query ticks a single tool in
 * the dialog's check table, presses the query button, and returns the Log objects behind the rows
 * of the other table. The assertions compare those entries' messages and tool names with the two
 * stamped entries.
 */
package com.quanenix.tests.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.core.log.Log;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.PlatformUIActivator;
import com.quanenix.tests.UI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;

/**
 * Window > Show log: the entries the platform and a tool wrote through their ILog2, filtered by the
 * tool chosen in the dialog.
 */
class ShowLogTest {

	@Test
	void theLogListsEachToolsEntriesFilteredByTool() throws Exception {
		IToolManager tools = PlatformCoreActivator.getDefault().getToolManager();
		ToolDescriptor platform = tools.findPlatformTool();
		assertNotNull(platform, "the platform feature is not installed");
		String platformName = platform.getProperties().get("tool.name");
		// Name of the tool whose plug-ins include com.quanenix.burn. When several match, the last
		// one found wins.
		String burnName = null;
		for (ToolDescriptor tool : tools.collectFeatureTools(tools.getInstalledToolIUs())) {
			if (Arrays.asList(tool.getPluginIds()).contains("com.quanenix.burn")) {
				burnName = tool.getName();
			}
		}
		assertNotNull(burnName, "the burn tool is not installed");
		// nanoTime makes the messages unique to this run, so entries left in the log by earlier
		// runs cannot satisfy or spoil the checks.
		String stamp = Long.toString(System.nanoTime());
		PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logInfo("platform entry " + stamp);
		PlatformCoreActivator.getLogger(com.quanenix.burn.Activator.getDefault()).logInfo("burn entry " + stamp);

		ActionContributionItem showLog = (ActionContributionItem) Dialogs.menu("window", "com.quanenix.showLog");
		Shell dialog = Dialogs.open(showLog.getAction()::run, Messages.ShowLogDialog_0);
		try {
			// The tool list is the dialog's only table with check boxes. query relies on this to
			// tell it apart from the results table.
			Table toolList = UI.call(() -> UI.all(dialog, Table.class).stream()
					.filter(t -> (t.getStyle() & SWT.CHECK) != 0).findFirst().get());
			assertTrue(UI.call(() -> Arrays.stream(toolList.getItems()).map(TableItem::getText).toList())
					.containsAll(Arrays.asList(burnName, platformName)));

			List<Log> platformLogs = query(dialog, toolList, platformName);
			assertTrue(messages(platformLogs).contains("platform entry " + stamp));
			assertFalse(messages(platformLogs).contains("burn entry " + stamp));
			// Every row returned for the platform must carry the platform's tool name, not only
			// the stamped row.
			assertTrue(platformLogs.stream().allMatch(log -> platformName.equals(log.getToolName())));

			List<Log> burnLogs = query(dialog, toolList, burnName);
			// Other burn entries may exist, so only this run's stamped messages are compared. The
			// result must be exactly the burn entry, without the platform one.
			assertEquals(Arrays.asList("burn entry " + stamp), messages(burnLogs).stream()
					.filter(m -> m.endsWith(stamp)).toList());
		} finally {
			UI.run(dialog::close);
		}
	}

	private static List<Log> query(Shell dialog, Table toolList, String tool) throws Exception {
		return UI.call(() -> {
			for (TableItem item : toolList.getItems()) {
				// Only the row with exactly this text stays ticked, so each query is for one tool.
				item.setChecked(item.getText().equals(tool));
			}
			// Sending Selection directly runs the button's listeners without a real click.
			UI.button(dialog, Messages.ShowLogDialog_1).notifyListeners(SWT.Selection, null);
			Table logs = UI.all(dialog, Table.class).stream().filter(t -> t != toolList).findFirst().get();
			List<Log> found = new ArrayList<>();
			for (TableItem item : logs.getItems()) {
				// Each result row keeps its Log as item data; the cast fails if a row holds
				// anything else.
				found.add((Log) item.getData());
			}
			return found;
		});
	}

	private static List<String> messages(List<Log> logs) {
		return logs.stream().map(Log::getMessage).toList();
	}
}
