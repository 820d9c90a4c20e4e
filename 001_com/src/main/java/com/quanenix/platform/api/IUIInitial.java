package com.quanenix.platform.api;

/**
 * What the UI plug-in offers the application for building the window. Parameters and results are
 * typed Object so the application needs no UI plug-in types.
 */
public interface IUIInitial {

	Object createShowLogAction(String title, Object shell);

	Object createMenuStateListener(Object action);

	void addToolMenuListener(Object menuManager);

	void createDeviceMenuList(Object menuManager);

	Object updateToolAction(String title);

	void addLanguageMenuListener(Object menuManager);

	Object createUpdateDeviceAction(String title, Object shell);

	Object showCurrentDeviceAction(String title);

	Object getPreferenceStore();

	void postWindowOpen();

	void preWindowOpen();
}
