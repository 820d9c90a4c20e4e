package com.quanenix.platform.core;

import java.io.File;

/**
 * Exports and imports the preferences of a tool's plug-ins through one file.
 */
public interface IPreferenceStorageManager {

	boolean exportPreferences(String[] plugins, File file);

	boolean importPreferences(String[] plugins, File file);
}
