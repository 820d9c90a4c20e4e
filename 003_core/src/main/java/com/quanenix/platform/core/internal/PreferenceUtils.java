package com.quanenix.platform.core.internal;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.osgi.service.prefs.Preferences;

/**
 * Platform settings shared by every workspace of the installation (configuration scope).
 */
public class PreferenceUtils {

	public static Preferences getPreferenceNode(String pluginId, String nodeId) {
		return ConfigurationScope.INSTANCE.getNode(pluginId).node(nodeId);
	}
}
