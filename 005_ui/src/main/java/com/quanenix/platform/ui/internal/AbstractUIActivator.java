/*
 * Shared lifecycle of the UI plug-in, driven by a subclass through three protected hooks.
 * onBundleStart stores the bundle context, registers the two window services, loads the shipped
 * chip list and starts the update thread; onBundleStop unregisters those services and releases the
 * device manager. getDeviceManager looks the IDeviceManager service up lazily and caches it, and
 * both the chip list loading and the chip dialog go through it. onWindowOpen must run on the UI
 * thread once the window is up.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.ILanguageManager;
import com.quanenix.platform.api.IUIInitial;
import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.WelcomeView;
import com.quanenix.platform.ui.update.UpdateFileChecker;
import com.quanenix.platform.ui.update.UpdateFileInstaller;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Start and window hooks of the UI plug-in: it offers the window services (IUIInitial,
 * ILanguageManager), loads the shipped chip list on the first start, installs downloaded tool
 * updates, and once the window is open lists the installed tools' perspectives and asks for the chip.
 */
public abstract class AbstractUIActivator extends AbstractUIPlugin {

	/** The chip list shipped in the install directory, loaded when no list is stored yet. */
	private static final String DEFAULT_CHIP_LIST = "chips.xml"; //$NON-NLS-1$

	/**
	 * Null until onBundleStart; getContext and getDeviceManager depend on it.
	 */
	private BundleContext context;

	/**
	 * Lets onBundleStop unregister exactly the services this plug-in registered.
	 */
	private List<ServiceRegistration<?>> registrations = new ArrayList<ServiceRegistration<?>>();

	/**
	 * Set only together with a non-null service, so onBundleStop ungets each obtained service
	 * once.
	 */
	private ServiceReference<IDeviceManager> deviceManagerReference;

	private IDeviceManager deviceManagerService;

	protected void onBundleStart(BundleContext context) {
		this.context = context;
		// Registered without service properties.
		registrations.add(context.registerService(IUIInitial.class, new IUIInitialImpl(), null));
		registrations.add(context.registerService(ILanguageManager.class, new LanguageManager(), null));
		// Runs during start; if the device manager service is not registered yet, nothing is
		// loaded.
		loadDefaultChipList();
		Thread updates = new Thread(new Runnable() {
			public void run() {
				// The installer works on what the checker found, so the two run in this order.
				UpdateFileChecker.INSTANCE.run();
				UpdateFileInstaller.INSTANCE.run();
			}
		}, "tool updates"); //$NON-NLS-1$
		// Daemon, so a slow check or install does not keep the VM alive at exit.
		updates.setDaemon(true);
		updates.start();
	}

	protected void onBundleStop() {
		for (ServiceRegistration<?> registration : registrations) {
			registration.unregister();
		}
		registrations.clear();
		if (deviceManagerReference != null) {
			// Balances the getService done in getDeviceManager.
			context.ungetService(deviceManagerReference);
			deviceManagerReference = null;
			deviceManagerService = null;
		}
	}

	public BundleContext getContext() {
		return context;
	}

	public IDeviceManager getDeviceManager() {
		// A failed lookup is not cached, so each call tries again until the service appears.
		if (deviceManagerService == null) {
			ServiceReference<IDeviceManager> reference = context.getServiceReference(IDeviceManager.class);
			deviceManagerService = reference == null ? null : context.getService(reference);
			deviceManagerReference = deviceManagerService == null ? null : reference;
		}
		return deviceManagerService;
	}

	private void loadDefaultChipList() {
		IDeviceManager deviceManager = getDeviceManager();
		// The list is looked for directly in the file path of the install location.
		File list = new File(Platform.getInstallLocation().getURL().getFile(), DEFAULT_CHIP_LIST);
		// Loads only with a service, an existing file and no stored chip, so a stored list is
		// never replaced here.
		if (deviceManager == null || !list.exists() || !chipNames(deviceManager).isEmpty()) {
			return;
		}
		try {
			deviceManager.updateDevices(list, true, false);
		} catch (Exception e) {
			// A failed load is logged and the start goes on.
			PlatformCoreActivator.getLogger(this).logError(e.getMessage(), e);
		}
	}

	private static List<String> chipNames(IDeviceManager deviceManager) {
		List<String> names = new ArrayList<String>();
		// Each record is split at "@" and its second part kept: "x@C1" and "x@C1@y" both give
		// "C1"; a record without "@" is skipped.
		for (String record : deviceManager.getAllDevices()) {
			String[] split = record.split("@"); //$NON-NLS-1$
			if (split.length > 1) {
				names.add(split[1]);
			}
		}
		return names;
	}

	protected void onWindowOpen() {
		showInstalledTools();
		// asked once the window is on the screen
		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
				askForChip();
			}
		});
	}

	private void askForChip() {
		IDeviceManager deviceManager = getDeviceManager();
		// No dialog when the service is absent or reports that no choice is needed.
		if (deviceManager == null || !deviceManager.needPopupDevice()) {
			return;
		}
		List<String> names = chipNames(deviceManager);
		// Nor when no chip is stored, since the list would be empty.
		if (names.isEmpty()) {
			return;
		}
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new LabelProvider());
		dialog.setTitle(Messages.AbstractUIActivator_0);
		dialog.setMessage(Messages.AbstractUIActivator_1);
		dialog.setElements(names.toArray());
		dialog.setMultipleSelection(false);
		// The current chip is preselected only when it appears in the list.
		if (names.contains(deviceManager.getCurrentDevice())) {
			dialog.setInitialSelections(deviceManager.getCurrentDevice());
		}
		// Cancel or an empty selection leaves the current chip unchanged.
		if (dialog.open() == Window.OK && dialog.getFirstResult() != null) {
			deviceManager.setCurrentDevice((String) dialog.getFirstResult());
			// The chip menu is refreshed so it shows the new choice.
			MenuUtils.refreshDeviceMenu();
		}
	}

	/**
	 * Puts the perspectives of the installed tools into the welcome view's list.
	 */
	private void showInstalledTools() {
		try {
			IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
			Map<String, IExtension> registry = PerspectiveUtil.loadPerspectiveRegistry();
			// Each perspective id of each installed tool goes into the map with value 0; an id
			// shared by two tools ends up as one entry.
			for (ToolDescriptor tool : toolManager.collectFeatureTools(toolManager.getInstalledToolIUs())) {
				for (String id : PerspectiveUtil.finPerspectiveDeclareIds(tool, registry)) {
					WelcomeView.READED_BUNDLES.put(id, Integer.valueOf(0));
				}
			}
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(this).logError(e.getMessage(), e);
		}
		// The refresh runs even after a failure, with whatever ids were added by then.
		if (WelcomeView.getInstance() != null) {
			WelcomeView.getInstance().refreshPerspectiveButton(WelcomeView.READED_BUNDLES);
		}
	}
}
