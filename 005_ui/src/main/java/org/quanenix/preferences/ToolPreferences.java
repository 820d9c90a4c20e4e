package org.quanenix.preferences;

/**
 * Tool settings: the host command that installs the kernel modules a tool needs.
 */
public class ToolPreferences {

	private static final String KO_COMMAND = "ko.install.command";

	public static String getPreferenceKOCommand() {
		return Activator.getDefault().getPreferenceStore().getString(KO_COMMAND);
	}

	public static void setKOCommand(String command) {
		Activator.getDefault().getPreferenceStore().setValue(KO_COMMAND, command);
	}
}
