/*
 * Holds the translated texts of the UI plug-in as static fields. When the class is first used, its
 * static block has Eclipse NLS load the properties bundle and give each field the value of the key
 * with the same name. Callers read the fields directly, for example Messages.ShowLogDialog_0.
 */
package com.quanenix.platform.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Adding a text means a new public static String field here and a key of exactly the same name in
 * the properties file.
 */
public class Messages extends NLS {
	/**
	 * Resolved through the class loader as messages.properties in the com/quanenix/platform/ui
	 * package; locale variants such as messages_zh_CN.properties are chosen by the current locale.
	 */
	private static final String BUNDLE_NAME = "com.quanenix.platform.ui.messages"; //$NON-NLS-1$

	/**
	 * No field is assigned in Java; each keeps what NLS set. A key missing from the bundle leaves
	 * its field with an NLS placeholder text and a logged warning rather than null.
	 */
	public static String AbstractUIActivator_0;
	public static String AbstractUIActivator_1;
	public static String AbstractUIActivator_2;
	public static String AbstractUIActivator_3;
	public static String ApplyPlatformPatch;
	public static String ApplyPlatformPatchDialog_0;
	public static String ApplyPlatformPatchDialog_1;
	public static String ApplyPlatformPatchDialog_10;
	public static String ApplyPlatformPatchDialog_2;
	public static String ApplyPlatformPatchDialog_3;
	public static String ApplyPlatformPatchDialog_4;
	public static String ApplyPlatformPatchDialog_5;
	public static String ApplyPlatformPatchDialog_6;
	public static String ApplyPlatformPatchDialog_7;
	public static String ApplyPlatformPatchDialog_8;
	public static String ApplyPlatformPatchDialog_9;
	public static String Apply_Platform_Patch;
	public static String BundleUtils_0;
	public static String BundleUtils_1;
	public static String BundleUtils_2;
	public static String BundleUtils_3;
	public static String BundleUtils_4;
	/**
	 * Keys need not follow the Class_n pattern; any valid identifier works as long as the
	 * properties key matches it.
	 */
	public static String CONFIGURATION_EXPORT_LOG;
	public static String CONFIGURATION_IMPORT_LOG;
	public static String ConfigurationManagementDialog_0;
	public static String ConfigurationManagementDialog_1;
	public static String ConfigurationManagementDialog_10;
	public static String ConfigurationManagementDialog_11;
	public static String ConfigurationManagementDialog_12;
	public static String ConfigurationManagementDialog_13;
	public static String ConfigurationManagementDialog_14;
	public static String ConfigurationManagementDialog_15;
	public static String ConfigurationManagementDialog_16;
	public static String ConfigurationManagementDialog_17;
	public static String ConfigurationManagementDialog_18;
	public static String ConfigurationManagementDialog_19;
	public static String ConfigurationManagementDialog_2;
	public static String ConfigurationManagementDialog_21;
	public static String ConfigurationManagementDialog_23;
	public static String ConfigurationManagementDialog_24;
	public static String ConfigurationManagementDialog_3;
	public static String ConfigurationManagementDialog_4;
	public static String ConfigurationManagementDialog_5;
	public static String ConfigurationManagementDialog_6;
	public static String ConfigurationManagementDialog_7;
	public static String ConfigurationManagementDialog_8;
	public static String ConfigurationManagementDialog_9;
	public static String RegisterUtils_0;
	public static String RegisterUtils_1;
	public static String RegisterUtils_2;
	public static String ShowLogDialog_0;
	public static String ShowLogDialog_1;
	public static String ShowLogDialog_10;
	public static String ShowLogDialog_11;
	public static String ShowLogDialog_12;
	public static String ShowLogDialog_13;
	public static String ShowLogDialog_14;
	public static String ShowLogDialog_15;
	public static String ShowLogDialog_2;
	public static String ShowLogDialog_3;
	public static String ShowLogDialog_4;
	public static String ShowLogDialog_5;
	public static String ShowLogDialog_6;
	public static String ShowLogDialog_7;
	public static String ShowLogDialog_8;
	public static String ShowLogDialog_9;
	public static String ToolManagerDialog_39;
	public static String ToolManagerDialog_58;
	public static String ToolPreferencePage_0;
	public static String ToolPreferencePage_1;
	public static String UPDATE_DEVICE_LOG;
	public static String UpdateDeviceDialog_0;
	public static String UpdateDeviceDialog_1;
	public static String UpdateDeviceDialog_10;
	public static String UpdateDeviceDialog_11;
	public static String UpdateDeviceDialog_3;
	public static String UpdateDeviceDialog_5;
	public static String UpdateDeviceDialog_6;
	public static String UpdateDeviceDialog_7;
	public static String UpdateDeviceDialog_8;
	public static String UpdateDeviceDialog_9;
	public static String UpgradeToolDialog_14;
	public static String UpgradeToolDialog_16;
	public static String UpgradeToolDialog_25;
	public static String UpgradeToolDialog_27;
	public static String UpgradeToolDialog_28;
	public static String UpgradeToolDialog_29;
	public static String WelcomeView_0;
	public static String WelcomeView_1;
	/**
	 * Field order does not matter, because NLS matches by name, not by position.
	 */
	public static String ToolMenuBuilder_0;

	static {
		// Runs once before any field is read, so every field already holds its text at first use.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * No instances; all access is through the static fields.
	 */
	private Messages() {
	}
}
