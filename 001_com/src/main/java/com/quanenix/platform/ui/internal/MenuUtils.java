/*
 * Builds and refreshes a radio-button submenu of devices from an IDeviceManager, and switches the
 * current device when an entry is chosen. fillDeviceList adds one action per device after a
 * "deviceGroup" marker, and createDeviceMenu records each action in the static actionMap under its
 * device name. refreshDeviceMenu finds the workbench menu "device" and its "switchDevice" submenu,
 * empties that submenu and actionMap together, then refills both. While setRunJob(true) holds,
 * choosing another device restores the previous check marks and shows an error instead of
 * switching.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.core.internal.DeviceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchWindow;

public class MenuUtils {

	/**
	 * While true, selecting a different device is refused; changed only through setRunJob.
	 */
	private static boolean isRunJob = false;

	public static void setRunJob(boolean isRunJob) {
		MenuUtils.isRunJob = isRunJob;
	}

	public static void fillDeviceList(MenuManager newMenu, IDeviceManager m) {
		newMenu.add(new GroupMarker("deviceGroup"));
		String current = m.getCurrentDevice();
		List<String> devices = m.getAllDevices();
		for (String d : devices) {
			// Only the part after the first "@" is used as the device name, so "x@chipA" gives
			// "chipA" and "a@b@c" gives "b"; entries with no "@" are skipped.
			String[] split = d.split("@");
			if (split == null || split.length <= 1)
				continue;

			String name = split[1];
			createDeviceMenu(newMenu, m, current, name, name);
		}
	}

	private static void createDeviceMenu(MenuManager newMenu, final IDeviceManager m, final String current,
			final String d, final String name) {
		final Action aDevice = new Action(d, Action.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				if (isRunJob) {
					String currentChipName = m.getCurrentDevice();
					// The names are compared ignoring case. On a mismatch, the clicked entry is
					// unchecked and the current device's entry is checked again, so the radio
					// marks keep showing the device in use.
					if (!currentChipName.equalsIgnoreCase(name)) {
						Action nameAction = actionMap.get(name);
						nameAction.setChecked(false);
						Action currentChipNameAction = actionMap.get(currentChipName);
						currentChipNameAction.setChecked(true);
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
								"Run job, cannot toggle chip name");
					}
				} else {
					m.setCurrentDevice(name);
				}
			}
		};
		// Only the entry matching the current device starts checked.
		if (name.equals(current)) {
			aDevice.setChecked(true);
		}
		// The menu listener below looks this id up to tell whether this action is still in the
		// menu.
		aDevice.setId("com.quanenix.device." + d);
		newMenu.appendToGroup("deviceGroup", aDevice);
		actionMap.put(name, aDevice);
		// One listener is added per device action; each re-reads the platform-enabled state
		// whenever the menu opens, and removes itself once its action is no longer in the menu.
		newMenu.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				IContributionItem item = manager.find(aDevice.getId());
				if (!(item instanceof ActionContributionItem)
						|| ((ActionContributionItem) item).getAction() != aDevice) {
					manager.removeMenuListener(this);
					return;
				}
				aDevice.setEnabled(PlatformStateControlUtils.isPlatformEnabled());
			}
		});
	}

	private static Map<String, Action> actionMap = new HashMap<String, Action>();

	public static synchronized void refreshDeviceMenu() {
		IWorkbenchWindow window = Workbench.getInstance().getActiveWorkbenchWindow();
		if (window instanceof WorkbenchWindow) {
			MenuManager menuManager = ((WorkbenchWindow) window).getMenuManager();
			IContributionItem deviceItem = menuManager.find("device");
			if (deviceItem != null) {
				if (deviceItem instanceof MenuManager) {
					MenuManager deviceMenu = (MenuManager) deviceItem;
					IContributionItem switchDeviceItem = deviceMenu.find("switchDevice");
					if (switchDeviceItem != null) {
						if (switchDeviceItem instanceof MenuManager) {
							MenuManager switchDeviceMenu = (MenuManager) switchDeviceItem;
							// Emptying the submenu and the map together keeps actionMap limited to
							// the actions now shown. Listeners from earlier fills no longer find
							// their own action under their id, so they remove themselves.
							switchDeviceMenu.removeAll();
							actionMap.clear();
							DeviceManager instance = (DeviceManager) DeviceManager.getInstance();
							fillDeviceList(switchDeviceMenu, instance);
						}
					}
				}
			}
		}
	}
}
