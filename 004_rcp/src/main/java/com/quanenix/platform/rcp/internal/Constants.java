/*
 * Shared string constants: a key named last.perspectives.order, a perspective id, and "@" used as
 * a perspective separator.
 */
package com.quanenix.platform.rcp.internal;

public class Constants {

	public final static String Last_Perspectives_Order = "last.perspectives.order"; //$NON-NLS-1$

	public final static String ID = "com.quanenix.platform.ui.Perspective"; //$NON-NLS-1$
	
	public final static String PERSPECTIVE_SEP = "@"; //$NON-NLS-1$

}
