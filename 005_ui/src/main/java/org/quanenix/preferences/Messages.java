/*
 * Loads the localized message strings into the static fields when the class is initialized.
 */
package org.quanenix.preferences;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	public static String PreferencePage_InstallKOCommand;

	private static final String BUNDLE_NAME = "org.quanenix.preferences.messages";

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
