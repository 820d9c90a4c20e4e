/*
 * Activator that keeps the started plug-in instance in a static field for getDefault; getImage
 * reaches the image registry through it, so it works only between start and stop.
 */
package com.quanenix.loader;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The loader plug-in's activator.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.quanenix.loader"; //$NON-NLS-1$

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * The image at a plug-in relative path, kept in the plug-in's image registry.
	 */
	public static Image getImage(String path) {
		ImageRegistry registry = getDefault().getImageRegistry();
		// Each path is registered once, so later calls get the registry's same image instead of
		// creating another.
		if (registry.get(path) == null) {
			registry.put(path, imageDescriptorFromPlugin(PLUGIN_ID, path));
		}
		return registry.get(path);
	}
}
