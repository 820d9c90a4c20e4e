/*
 * Eclipse UI plug-in activator that publishes this bundle's OSGi services and gives shared access
 * to workbench, logging, preference and tool helpers. start stores the shared instance, opens
 * trackers for PackageAdmin and PlatformAdmin, and registers a new LogManager and the
 * DeviceManager singleton as services; stop clears the instance, closes the trackers and
 * unregisters both services. getService and ungetService keep identity maps from each acquired
 * object to its reference and acquisition count, so every getService should be matched by one
 * ungetService. The static helpers go through getDefault, so they work only between start and
 * stop.
 */
package com.quanenix.platform.core;

import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.ILog2;
import com.quanenix.platform.api.ILogManager;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.core.internal.ErrorLog;
import com.quanenix.platform.core.internal.LogManager;
import com.quanenix.platform.core.internal.PreferenceStorageHelper;
import com.quanenix.platform.core.internal.PreferenceStorageManager;
import com.quanenix.platform.core.internal.PreferenceUtils;
import com.quanenix.platform.core.internal.ToolManager;

import java.io.File;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.IdentityHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.State;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.prefs.Preferences;
import org.osgi.util.tracker.ServiceTracker;

public class PlatformCoreActivator extends AbstractUIPlugin {



	/**
	 * The plug-in ID
	 */
	public static final String PLUGIN_ID = "com.quanenix.platform.core";

	/**
	 * The shared instance
	 */
	private static PlatformCoreActivator plugin;

	/**
	 * Null until start runs; getPackageAdmin and getPlatformAdmin return null in that case.
	 */
	private ServiceTracker packageAdminTracker;

	private ServiceTracker platformAdminTracker;

	/**
	 * Registration handles are kept so stop can withdraw exactly the services start published.
	 */
	private ServiceRegistration<ILogManager> logManager;

	private ServiceRegistration<IDeviceManager> deviceManager;

	/**
	 * Identity keys make two distinct but equal service objects count separately; the map is
	 * created on first acquisition.
	 */
	private IdentityHashMap<Object, ServiceReference<?>> services;

	/**
	 * Example: two getService calls for one object store 2; the first ungetService leaves 1 and
	 * keeps the mapping, the second removes both entries.
	 */
	private IdentityHashMap<Object, Integer> serviceCounts = new IdentityHashMap<Object, Integer>();

	/**
	 * Created on first getToolManager call and reused afterwards.
	 */
	ToolManager toolManager;
	/**
	 * The constructor
	 */
	public PlatformCoreActivator() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The shared instance is set only after the superclass has started, so getDefault never
		// returns a half-started plug-in.
		registerActivator(this);

		packageAdminTracker = new ServiceTracker(context, PackageAdmin.class.getName(), null);
		packageAdminTracker.open();

		platformAdminTracker = new ServiceTracker(context, PlatformAdmin.class.getName(), null);
		platformAdminTracker.open();

		logManager = context.registerService(ILogManager.class, new LogManager(), null);

		deviceManager = context.registerService(IDeviceManager.class, DeviceManager.getInstance(), null);

	}

	public static BundleContext getBundleContext() {
		return getDefault().getBundle().getBundleContext();
	}


	@Override
	public void stop(BundleContext context) throws Exception {
		// From here on getDefault returns null, so static helpers such as log cannot be used
		// during the rest of stop.
		unregisterActivator();
		super.stop(context);
		if (packageAdminTracker != null) {
			packageAdminTracker.close();
		}
		if (platformAdminTracker != null) {
			platformAdminTracker.close();
		}
		logManager.unregister();
		deviceManager.unregister();
	}

	/**
	 * Registers the given plug-in as the shared instance.
	 */
	private static void registerActivator(PlatformCoreActivator activator) {
		plugin = activator;
	}

	private static void unregisterActivator() {
		plugin = null;
	}

	/**
	 * Returns the shared instance
	 */
	public static PlatformCoreActivator getDefault() {
		return plugin;
	}

	/*
	 * Acquire the specified service.
	 * If it doesn't exist then throw an exception
	 */
	public <T> T getService(Class<T> serviceClass) throws Exception {
		BundleContext context = getBundle().getBundleContext();
		String serviceName = serviceClass.getName();
		// Takes the reference the framework picks for the class name; context.getService raises
		// the framework's use count, which ungetService later balances.
		ServiceReference<?> serviceRef = (ServiceReference<?>) context
				.getServiceReference(serviceName);
		if (serviceRef == null) {
			throw new Exception("service ref null"+ serviceName);
		}
		T service = serviceClass.cast(context.getService(serviceRef));
		if (services == null)
			services = new IdentityHashMap<Object, ServiceReference<?>>();
		services.put(service, serviceRef);
		Integer count = serviceCounts.get(service);
		serviceCounts.put(service, count == null ? 1 : count + 1);
		return service;
	}

	public <T> T getService(Class<T> serviceClass, String filter) throws Exception {
		BundleContext context = getBundle().getBundleContext();
		String serviceName = serviceClass.getName();

		ServiceReference<?>[] serviceRef;
		try {
			// An invalid filter is rethrown wrapped, and when several services match only the
			// first reference in the array is used.
			serviceRef = (ServiceReference<?>[]) context.getServiceReferences(serviceName, filter);
		} catch (InvalidSyntaxException e) {
			throw new Exception(e);
		}
		if (serviceRef == null || serviceRef.length == 0)
			throw new Exception(Messages.PlatformCoreActivator_1);
		T service = serviceClass.cast(context.getService(serviceRef[0]));
		if (services == null)
			services = new IdentityHashMap<Object, ServiceReference<?>>();
		services.put(service, serviceRef[0]);
		Integer count = serviceCounts.get(service);
		serviceCounts.put(service, count == null ? 1 : count + 1);
		return service;
	}

	public void ungetService(Object service) {
		if (services == null || service == null)
			return;
		// Objects never obtained through getService, or already fully released, are ignored.
		ServiceReference<?> serviceRef = (ServiceReference<?>) services.get(service);
		if (serviceRef == null)
			return;
		Integer count = serviceCounts.remove(service);
		if (count != null && count > 1)
			serviceCounts.put(service, count - 1);
		else
			services.remove(service);
		// The framework is released once per call, matching the single getService each acquisition
		// made.
		getBundle().getBundleContext().ungetService(serviceRef);
	}

	public State getState() {
		return getPlatformAdmin().getState(false);
	}

	public static void log(Throwable e) {
		if (e == null) {
			return;
		}
		if (e instanceof InvocationTargetException) {
			// Unwraps reflective calls so the logged status describes the real failure.
			e = ((InvocationTargetException) e).getTargetException();
		}
		IStatus status = null;
		if (e instanceof CoreException) {
			status = ((CoreException) e).getStatus();
		} else {
			// Falls back to toString when the exception has no message, so the status text is
			// never null.
			status = new Status(IStatus.ERROR, PlatformCoreActivator.PLUGIN_ID,
					IStatus.OK, e.getMessage() != null ? e.getMessage() : e.toString(), e);
		}
		if (status != null) {
			getDefault().getLog().log(status);
		}
	}


	public static IWorkbenchPage getActivePage() {
		return getDefault().internalGetActivePage();
	}

	private IWorkbenchPage internalGetActivePage() {
		// Relies on an active workbench window existing when called.
		return getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}


	public static Shell getActiveWorkbenchShell(){
		return getActiveWorkbenchWindow().getShell();
	}

	public static IWorkbenchWindow getActiveWorkbenchWindow(){
		return PlatformCoreActivator.getDefault().getWorkbench().getActiveWorkbenchWindow();
	}

	public PackageAdmin getPackageAdmin(){
		if (packageAdminTracker == null) {
			return null;
		}
		return (PackageAdmin) packageAdminTracker.getService();
	}


	public PlatformAdmin getPlatformAdmin(){
		if (platformAdminTracker == null) {
			return null;
		}
		return (PlatformAdmin) platformAdminTracker.getService();
	}

	public IPreferenceStorageManager getPreferenceStorageManager(){
		return PreferenceStorageManager.getInstance();
	}

	public static ILog2 getLogger(Plugin plugin){
		return ErrorLog.getInstance(plugin);
	}
	public IToolManager getToolManager(){
		if (toolManager == null) {
			toolManager = new ToolManager();
		}
		return toolManager;
	}

	/**
	 * Writes the JAXB object as XML and closes the writer.
	 */
	public void saveXml(Object object, Writer writer) throws Exception {
		PreferenceStorageHelper.writeObject(object, writer);
	}

	public Preferences getPreferenceNode(String pluginID, String nodeID){
		return PreferenceUtils.getPreferenceNode(pluginID, nodeID);
	}

	public File getTempFile(){
		// Only builds the path of a ".temp" entry in the plug-in's state location; the file itself
		// is not created here.
		IPath append = plugin.getStateLocation().append(".temp");
		return append.toFile();
	}
}
