package com.quanenix.platform.core;

/**
 * Whether the licence check is open. It is always open: no start, setting or date closes it.
 */
public class StopLicenceCheck {

	public static boolean openCheck() {
		return true;
	}
}
