/*
 * Localized UI strings for this package. The static initializer calls NLS.initializeMessages,
 * which fills each public static String field from the bundle key with the same name, so a field's
 * name must keep matching its key.
 */
package com.quanenix.platform.rcp.internal;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the bundle on the classpath; NLS adds the .properties suffix and looks up
	 * locale variants itself.
	 */
	private static final String BUNDLE_NAME = "com.quanenix.platform.rcp.internal.messages"; //$NON-NLS-1$

	public static String OpenTerminalError;
	
	public static String OpenTFTPError;
	
	public static String ActionBarAdvisorHack_0;
	public static String ActionBarAdvisorHack_1;
	public static String ActionBarAdvisorHack_10;
	public static String ActionBarAdvisorHack_11;
	public static String ActionBarAdvisorHack_12;
	public static String ActionBarAdvisorHack_13;
	public static String ActionBarAdvisorHack_14;
	public static String ActionBarAdvisorHack_15;
	public static String ActionBarAdvisorHack_2;
	public static String ActionBarAdvisorHack_3;
	public static String ActionBarAdvisorHack_4;
	public static String ActionBarAdvisorHack_5;
	public static String ActionBarAdvisorHack_6;
	public static String ActionBarAdvisorHack_7;
	public static String ActionBarAdvisorHack_8;
	public static String ActionBarAdvisorHack_9;
	public static String ActionBarAdvisorHack_17;
	public static String ActionBarAdvisorHack_18;
	public static String ActionBarAdvisorHack_19;
	public static String ActionBarAdvisorHack_191;
	public static String ActionBarAdvisorHack_20;
	public static String ActionBarAdvisorHack_21;
	public static String ActionBarAdvisorHack_22;
		public static String ActionBarAdvisorHack_Connect;
	public static String ActionBarAdvisorHack_Disconnect;
	public static String ActionBarAdvisorHack_ConnectionManager;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Only the static fields are used, so no instances can be created.
	 */
	private Messages() {
	}
}
