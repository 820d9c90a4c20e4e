/*
 * Holds localized strings for a save action; NLS fills each public static field at class load from
 * the properties bundle entry whose key equals the field name.
 */
package org.quanenix.console.tools;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "org.soyatec.console.tools.messages";//$NON-NLS-1$
	public static String ViewSaveActionDelegate_confirm;
	public static String ViewSaveActionDelegate_console_Warning;
	public static String ViewSaveActionDelegate_fileExists;
	public static String ViewSaveActionDelegate_noContent;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	private Messages() {
	}

}
