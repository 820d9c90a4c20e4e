/*
 * Rebuilds a tools menu each time it is about to show. For each installed tool suited to the
 * current device, it adds an action opening the tool's first declared perspective. It also adds an
 * entry under a configuration submenu that opens that tool's configuration dialog. The separator,
 * the submenu and the patch action always come last, and every contribution id starts with the id
 * given to the constructor.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.PlatformUIActivator;
import com.quanenix.platform.ui.tool.ApplyPlatformPatchDialog;
import com.quanenix.platform.ui.tool.ConfigurationManagementDialog;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Fills the tools menu each time it opens: the installed tools suited to the current chip (a tool
 * whose trial is over or whose registration is invalid is shown disabled), the configuration
 * management of each tool, and the platform patch.
 */
public class ToolMenuBuilder implements IMenuListener {

	private final String id;

	public ToolMenuBuilder(String id) {
		this.id = id;
	}

	@Override
	public void menuAboutToShow(IMenuManager menu) {
		// Clearing first keeps entries from piling up across openings and lets changes of chip,
		// installation or expiry show.
		menu.removeAll();
		MenuManager configurations = new MenuManager(Messages.ToolMenuBuilder_0, id + ".configuration"); //$NON-NLS-1$
		// A failure here is logged and ends the tool loop; tools added so far stay, and the
		// separator, submenu and patch entry below are still added.
		try {
			IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
			Map<String, IExtension> registry = PerspectiveUtil.loadPerspectiveRegistry();
			String chip = DeviceManager.getInstance().getCurrentDevice();
			for (final ToolDescriptor tool : toolManager.collectFeatureTools(toolManager.getInstalledToolIUs())) {
				if (!BundleUtils.suitableForChip(tool, chip)) {
					continue;
				}
				List<String> perspectives = PerspectiveUtil.finPerspectiveDeclareIds(tool, registry);
				// Only tools declaring a perspective get an open entry, and only for their first
				// perspective, while every suitable tool gets a configuration entry.
				if (!perspectives.isEmpty()) {
					menu.add(createOpenAction(tool, perspectives.get(0)));
				}
				configurations.add(new Action(tool.getName()) {
					@Override
					public void run() {
						// The shell is taken when the entry runs, from the window that is active
						// then.
						new ConfigurationManagementDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								tool).open();
					}
				});
			}
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}
		menu.add(new Separator());
		menu.add(configurations);
		Action patch = new Action(Messages.Apply_Platform_Patch) {
			@Override
			public void run() {
				new ApplyPlatformPatchDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).open();
			}
		};
		patch.setId(id + ".patch"); //$NON-NLS-1$
		menu.add(patch);
	}

	private Action createOpenAction(final ToolDescriptor tool, final String perspective) {
		Action action = new Action(tool.getName()) {
			@Override
			public void run() {
				try {
					PerspectiveUtil.openPerspectiveOnTheRight(perspective);
				} catch (Exception e) {
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							Messages.WelcomeView_0, Messages.WelcomeView_1 + e.getMessage());
				}
			}
		};
		// For example, with id "tools" and perspective "p.view" the action id is "tools.p.view".
		action.setId(id + "." + perspective); //$NON-NLS-1$
		String warning = RegisterUtils.getExpireWarning(tool.getProperties());
		// An expired tool stays listed but disabled, with its expiry warning as the tooltip.
		action.setEnabled(!RegisterUtils.isExpire(tool.getProperties()));
		action.setToolTipText(warning);
		return action;
	}
}
