package com.quanenix.burn;

import com.quanenix.burn.model.devices.ISaveable;
import com.quanenix.burn.model.event.FastbootEvent;

import java.util.HashSet;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The burn tool plug-in. It keeps the images of the plug-in, the open editors with unsaved changes
 * (asked before the view closes) and the event of the job that runs, if any.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.quanenix.burn";

	private static Activator plugin;

	private final HashSet<ISaveable> saveables = new HashSet<ISaveable>();

	private volatile FastbootEvent event;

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
	 * The image at the plug-in relative path, made once and kept in the registry.
	 */
	public static Image getImage(String path) {
		ImageRegistry registry = getDefault().getImageRegistry();
		Image image = registry.get(path);
		if (image == null) {
			ImageDescriptor descriptor = imageDescriptorFromPlugin(PLUGIN_ID, path);
			registry.put(path, descriptor);
			image = registry.get(path);
		}
		return image;
	}

	public HashSet<ISaveable> getSaveables() {
		return saveables;
	}

	/**
	 * The event of the running job, null while none runs.
	 */
	public FastbootEvent getEvent() {
		return event;
	}

	public void setEvent(FastbootEvent event) {
		this.event = event;
	}
}
