/*
 * Gives a plug-in's preference store, saves chosen keys to a file, loads them back as a map, and
 * closes.
 */
package com.quanenix.platform.api;

import java.util.Collection;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;

public interface IPreferenceStorageHelper {

	IPreferenceStore getPreferenceStore(String pluginId);

	void savePreferencesDataToFile(String pluginId, Collection<String> keys);

	Map<String, String> loadPreferencesDataFromFile(String pluginId);

	void close();
}
