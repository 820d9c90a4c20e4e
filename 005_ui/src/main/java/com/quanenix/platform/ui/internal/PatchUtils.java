package com.quanenix.platform.ui.internal;

/**
 * Whether a platform patch was applied in this session; it takes effect on the next start.
 */
public class PatchUtils {

	private static boolean patched;

	public static void setPlatformPatchedFlag(boolean flag) {
		patched = flag;
	}

	public static boolean isPlatformPatched() {
		return patched;
	}
}
