/*
 * NLS message holder: the static block fills each public static String field from the
 * com.quanenix.platform.core.messages properties by key.
 */
package com.quanenix.platform.core;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.quanenix.platform.core.messages"; //$NON-NLS-1$

	public static String PlatformCoreActivator_1;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
