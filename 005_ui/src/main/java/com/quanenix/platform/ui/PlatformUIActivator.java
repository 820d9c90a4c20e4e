/*
 * Bundle activator for the UI plug-in. It keeps a static reference to the running instance and
 * hands out menu actions and menu listeners to the workbench. start records the instance before
 * the inherited bundle-start hook runs, and stop clears it first, so getDefault returns null once
 * stopping has begun. Several actions read the device manager, and showCurrentDeviceAction
 * registers a listener that rewrites its label whenever the current device changes. postWindowOpen
 * and preWindowOpen run around workbench window opening, and a lazily created font and image are
 * shared statically by every caller.
 */
package com.quanenix.platform.ui;

import com.quanenix.platform.api.IDeviceChangedListener;
import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.core.StopLicenceCheck;
import com.quanenix.platform.ui.internal.AbstractUIActivator;
import com.quanenix.platform.ui.internal.LanguageMenuBuilder;
import com.quanenix.platform.ui.internal.MenuUtils;
import com.quanenix.platform.ui.internal.NTP;
import com.quanenix.platform.ui.internal.PlatformStateControlUtils;
import com.quanenix.platform.ui.internal.ShowLogDialog;
import com.quanenix.platform.ui.internal.ToolMenuBuilder;
import com.quanenix.platform.ui.internal.UpdateDeviceDialog;
import com.quanenix.platform.ui.update.UpdateAgent;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;

public class PlatformUIActivator extends AbstractUIActivator {

	/** Plug-in ID */
	public static final String PLUGIN_ID = "com.quanenix.platform.ui"; //$NON-NLS-1$

	// The shared instance
	private static PlatformUIActivator plugin;

	/**
	 * Created on the first call to getToolFont and then returned to every later caller.
	 */
	private static Font font;
	/**
	 * Loaded lazily by getToolDefaultImage; it stays null if no descriptor is found, so later
	 * calls try again.
	 */
	private static Image image;
	/**
	 * Joined under "icons/" to build a plug-in relative path, giving "icons/TOOL.PNG".
	 */
	public static final String TOOL_PNG = "TOOL.PNG";

	@Override
	public void start(BundleContext context) throws Exception {
		// The superclass starts first, and the instance is registered before onBundleStart so code
		// run from that hook can reach getDefault.
		super.start(context);
		registerActivator(this);
		onBundleStart(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before the superclass stops, so getDefault already returns null while
		// onBundleStop runs.
		unregisterActivator();
		super.stop(context);
		onBundleStop();
	}

	private static void registerActivator(PlatformUIActivator activator) {
		plugin = activator;
	}

	private static void unregisterActivator() {
		plugin = null;
	}

	public static PlatformUIActivator getDefault() {
		return plugin;
	}

	public Action createShowLogAction(String title, Shell shell) {
		Action action = new Action(title) {
			public void run() {
				ShowLogDialog dialog = new ShowLogDialog(shell);
				dialog.open();
			}
		};
		action.setId("com.quanenix.showLog");
		return action;
	}

	public Action createUpdateDeviceAction(String title, Shell shell) {
		Action action = new Action(title) {
			public void run() {
				UpdateDeviceDialog dialog = new UpdateDeviceDialog(shell);
				dialog.open();
			}
		};
		action.setId("com.quanenix.updateDeviceList");
		return action;
	}

	public Action showCurrentDeviceAction(final String title) {
		IDeviceManager deviceManager = getDeviceManager();
		// The first label concatenates the title with the string form of the current device
		// object, while later updates from the listener use the chip's name instead.
		final Action action = new Action(title + deviceManager.getCurrentDevice()) {
		};
		action.setId("com.quanenix.currentDevice");
		// The listener is added to the device manager and not removed here, so the label follows
		// every device change for as long as the manager holds it.
		IDeviceChangedListener listener = new IDeviceChangedListener() {

			@Override
			public void deviceChanged(Chip device) {
				// A null device leaves only the title; for example, title "Device: " shows just
				// "Device: ".
				String deviceName = "";
				if (device != null) {
					deviceName = device.getName();
				}
				action.setText(title + deviceName);
			}

		};
		deviceManager.addDeviceChangedListener(listener);
		return action;
	}

	public Action updateToolAction(String title) {
		Action action = new Action(title) {
			public void run() {
				UpdateAgent.INSTANCE.runHiUpdate(false);
			}
		};
		action.setId("com.quanenix.updatetool");
		return action;
	}

	public void addToolMenuListener(MenuManager toolMenu) {
		// Registered as a menu listener, so the builder acts when the menu is about to show, not
		// at this call.
		IMenuListener listener = new ToolMenuBuilder("allTools");
		toolMenu.addMenuListener(listener);
	}

	public void addLanguageMenuListener(MenuManager languageMenu) {
		LanguageMenuBuilder builder = new LanguageMenuBuilder();
		languageMenu.addMenuListener(builder);
		// Unlike the tool menu, the language menu is also filled immediately, so it already has
		// entries before its first show event.
		builder.fillMenu(languageMenu);
	}

	public void createDeviceMenuList(MenuManager newMenu) {
		IDeviceManager deviceManager = getDeviceManager();
		MenuUtils.fillDeviceList(newMenu, deviceManager);
	}

	public void postWindowOpen() {
		// remove preference pages contributed by other plug-ins
		PreferenceManager preferenceManager = PlatformUI.getWorkbench().getPreferenceManager();
		preferenceManager.remove("org.eclipse.tm.terminal.TerminalPreferencePage"); //$NON-NLS-1$
		preferenceManager.remove("org.eclipse.equinox.internal.p2.ui.sdk.ProvisioningPreferencePage"); //$NON-NLS-1$
		preferenceManager.remove("org.eclipse.help.ui.browsersPreferencePage"); //$NON-NLS-1$
		preferenceManager.remove("org.eclipse.ui.preferencePages.Workbench"); //$NON-NLS-1$
		preferenceManager.remove("org.eclipse.oomph.ui.preferences.OomphPreferencePage"); //$NON-NLS-1$
		preferenceManager.remove("org.eclipse.m2e.core.preferences.Maven2PreferencePage"); //$NON-NLS-1$
		preferenceManager.remove("ValidationPreferencePage"); //$NON-NLS-1$
		preferenceManager.remove("org.eclipse.debug.ui.DebugPreferencePage"); //$NON-NLS-1$
		preferenceManager.remove("org.eclipse.team.ui.TeamPreferences"); //$NON-NLS-1$
		preferenceManager.remove("org.eclipse.wst.xml.ui.preferences.xml"); //$NON-NLS-1$
		preferenceManager.remove("org.eclipse.mylyn.preferencePages.Mylyn"); //$NON-NLS-1$
		preferenceManager.remove("org.eclipse.jdt.ui.preferences.JavaBasePreferencePage"); //$NON-NLS-1$
		preferenceManager.remove("org.eclipse.buildship.ui.preferences"); //$NON-NLS-1$
		preferenceManager.remove("org.eclipse.ant.ui.AntPreferencePage"); //$NON-NLS-1$
		preferenceManager.remove("org.eclipse.pde.ui.MainPreferencePage"); //$NON-NLS-1$
		preferenceManager.remove("org.eclipse.swtbot.eclipse.ui.preferences.SWTBotPreferencePage"); //$NON-NLS-1$
		preferenceManager.remove("org.eclipse.e4.tools.emf.editor3x.modeleditor"); //$NON-NLS-1$
		// onWindowOpen runs only after all the listed preference pages have been removed.
		onWindowOpen();
	}

	public void preWindowOpen() {
		// NTP.init runs only when openCheck returns true; otherwise nothing happens before the
		// window opens.
		if (StopLicenceCheck.openCheck()) {
			NTP.init();
		}
	}

	public IMenuListener createMenuStateListener(final Action action) {
		return new IMenuListener() {

			@Override
			public void menuAboutToShow(IMenuManager manager) {
				// The enabled state is recomputed each time the menu opens, so it reflects the
				// platform state at that moment rather than at creation.
				action.setEnabled(PlatformStateControlUtils.isPlatformEnabled());
			}
		};
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// Resolves the path inside this plug-in's bundle by PLUGIN_ID, for example
		// "icons/TOOL.PNG".
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public static Font getToolFont() {
		if (font == null) {
			// Built on the default display as a 15-point bold font; every later call returns this
			// same instance.
			font = new Font(Display.getDefault(), "Arial", 15, SWT.BOLD);
		}
		return font;
	}

	public static Image getToolDefaultImage() {
		if (image == null) {
			ImageDescriptor imageDescriptor = getImageDescriptor("icons/" + TOOL_PNG);
			// A null descriptor leaves image null, and the method then returns null to its caller.
			if (imageDescriptor != null) {
				image = imageDescriptor.createImage();
			}
		}
		return image;
	}
}
