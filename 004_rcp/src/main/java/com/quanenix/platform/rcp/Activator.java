package com.quanenix.platform.rcp;

import com.quanenix.platform.api.IUIInitial;
import com.quanenix.platform.rcp.internal.P2PolicyConfigurer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.quanenix.platform.rcp"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;
	private IUIInitial uiInitialService;

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.plugin.AbstractUIPlugin#start(org.osgi.framework .BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// The plug-in is started first, so the shared instance is published only once it is ready
		// for use.
		super.start(context);
		registerActivator(this);
		P2PolicyConfigurer.registerP2Policy(context);

	}

	public IUIInitial getUIInitial() {
		// Looked up lazily and cached on first success. While the service is not yet registered
		// this returns null, and the next call tries the lookup again.
		if (uiInitialService == null) {
			ServiceReference reference = getBundle().getBundleContext().getServiceReference(
					IUIInitial.class);
			if (reference != null) {
				uiInitialService = (IUIInitial) getBundle().getBundleContext()
						.getService(reference);
			}
		}
		return uiInitialService;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared before the superclass stops, so getDefault() returns null
		// from the moment shutdown begins.
		P2PolicyConfigurer.unregisterP2Policy(context);
		unregisterActivator();
		super.stop(context);
	}

	private static void registerActivator(Activator activator) {
		plugin = activator;
	}

	private static void unregisterActivator() {
		plugin = null;
	}
	
	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		// Null before start() and after stop().
		return plugin;
	}
	
	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

}
