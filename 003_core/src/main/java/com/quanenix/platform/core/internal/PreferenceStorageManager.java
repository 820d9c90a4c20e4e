/*
 * Finds, for each plugin, the class that exports and imports its preferences, and runs those
 * classes against one shared file. A lazily built singleton maps each contributing plugin's name
 * to its extension of the storage extension point, and a registry listener rebuilds that map when
 * the point's extensions change. exportPreferences and importPreferences create one
 * PreferenceStorageHelper for the file, hand it to each requested plugin's implementation, and
 * close it at the end so saved data is written in one pass.
 */
package com.quanenix.platform.core.internal;

import com.quanenix.platform.api.IToolPreferenceStorage;
import com.quanenix.platform.core.IPreferenceStorageManager;
import com.quanenix.platform.core.PlatformCoreActivator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Platform;

public class PreferenceStorageManager implements IPreferenceStorageManager {
	
	static PreferenceStorageManager instance;
	/**
	 * Keyed by contributor name; if one contributor has several extensions, the last one seen
	 * replaces the others.
	 */
	Map<String, IExtension> pluginExtensions = new HashMap<>();
	
	public static IPreferenceStorageManager getInstance() {
		if (instance == null) {
			instance = new PreferenceStorageManager();
			if (instance != null) {
				instance.init();
				Platform.getExtensionRegistry().addRegistryChangeListener(new IRegistryChangeListener()  {
					@Override
					public void registryChanged(IRegistryChangeEvent event) {
						try {
							IExtensionDelta[] extensionDeltas = event.getExtensionDeltas("com.quanenix.platform.api", "storage");
							// init clears and refills the map from the registry, so running it for
							// several deltas in one event gives the same result.
							if (extensionDeltas != null && extensionDeltas.length > 0) {
								for (IExtensionDelta extensionDelta : extensionDeltas) {
									IConfigurationElement[] configurationElements = extensionDelta.getExtension().getConfigurationElements();
									if (configurationElements != null && configurationElements.length > 0) {
										instance.init();
									}
								}
							}
						} catch (InvalidRegistryObjectException e) {
							// An invalid registry object stops handling of the remaining deltas in
							// this event.
							ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
						}
						
					}
					});
			}	
		}
		return instance;
	}
	
	static IExtension[] getExtensions(String id) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry.getExtensionPoint(id);
		// Returns null when the extension point is not registered, which init treats as no
		// extensions.
		if (point == null)
			return null;
		IExtension[] extensions = point.getExtensions();
		return extensions;
	}
	
	void init() {
		this.pluginExtensions.clear();
		IExtension[] extensions = getExtensions("com.quanenix.platform.api.storage");
		if (extensions != null) {
			for (IExtension e : extensions) {
				String pluginId = e.getContributor().getName();
				pluginExtensions.put(pluginId, e);
			}
		}
	}
	
	/**
	 * Instantiates the class named by the class attribute of the first configuration element, a
	 * new object on each call; returns null when the plugin has no extension or no elements, or
	 * when creation fails.
	 */
	IToolPreferenceStorage getToolPreferenceStorageImpl(String id) {
		IExtension ext = pluginExtensions.get(id);
		if (ext != null) {
			IConfigurationElement[] configs = ext.getConfigurationElements();
			if (configs.length != 0) {
				try {
					return (IToolPreferenceStorage) configs[0].createExecutableExtension("class");
				} catch (CoreException e) {
					ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
				}
			}
		}
		return null;
	}

	@Override
	public boolean exportPreferences(String[] plugins, File file) {
		boolean success = false;
		PreferenceStorageHelper helper = new PreferenceStorageHelper(file);
		for (String id : plugins) {
			IToolPreferenceStorage storage = getToolPreferenceStorageImpl(id);
			if (storage != null) {
				try {
					storage.exportPreferences(helper);
				} catch (Exception e) {
					ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
				}
				// Success means at least one plugin had an implementation, even if its export
				// threw.
				success = true;
			}
		}
		// The file is written only if some implementation saved data through the helper.
		helper.close();
		return success;
	}

	@Override
	public boolean importPreferences(String[] plugins, File file) {
		boolean success = false;
		PreferenceStorageHelper helper = new PreferenceStorageHelper(file);
		for (String id : plugins) {
			IToolPreferenceStorage storage = getToolPreferenceStorageImpl(id);
			if (storage != null) {
				try {
					storage.importPreferences(helper);
				} catch (Exception e) {
					ErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
				}
				success = true;
			}
		}
		// The file is written here only if an implementation called a save method on the helper
		// during import.
		helper.close();
		return success;
	}
	

}
