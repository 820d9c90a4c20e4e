package com.quanenix.platform.ui.internal;

/**
 * The platform's actions are disabled once a patch was applied, until the restart.
 */
public class PlatformStateControlUtils {

	public static boolean isPlatformEnabled() {
		return !PatchUtils.isPlatformPatched();
	}
}
