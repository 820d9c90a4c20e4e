package com.quanenix.platform.api;

/**
 * Contributed by a tool plug-in through the extension point com.quanenix.platform.api.storage.
 */
public interface IToolPreferenceStorage {

	void exportPreferences(IPreferenceStorageHelper helper) throws Exception;

	void importPreferences(IPreferenceStorageHelper helper) throws Exception;
}
