package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;

/**
 * Changes the state of a tool's plug-ins without asking the user, e.g. before the tool is
 * replaced by an update.
 */
public class ToolStateControlUtils {

	/**
	 * Enables (true, or null for the default state) or disables the tool's plug-ins.
	 */
	public static void setAutoModifyToolState(ToolDescriptor tool, Boolean enabled) {
		if (PlatformCoreActivator.getDefault().getPlatformAdmin() == null) {
			return;
		}
		boolean state = enabled == null || enabled.booleanValue();
		for (ToolDescriptor.PluginDetail plugin : tool.getPlugins()) {
			if (BundleUtils.isBundleEnabled(plugin.getPluginId()) != state) {
				BundleUtils.setBundleEnabled(plugin.getPluginId(), state);
			}
		}
	}
}
