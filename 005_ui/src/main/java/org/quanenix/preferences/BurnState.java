package org.quanenix.preferences;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.ISaveablePart2;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The settings the burn tool changed while it was used (ports, board network, saved board
 * configurations). They are written to disk when the tool is left or its chip changes, so they
 * outlive a crash.
 */
public enum BurnState {
	INSTANCE;

	private static final String BURN_PLUGIN_ID = "com.quanenix.burn";

	/**
	 * Writes the burn tool's settings; the answer is an ISaveablePart2 code: YES when written, NO
	 * when they cannot be, or CANCEL then if the caller may cancel.
	 */
	public int promptToSave(boolean canCancel) {
		try {
			InstanceScope.INSTANCE.getNode(BURN_PLUGIN_ID).flush();
			return ISaveablePart2.YES;
		} catch (BackingStoreException e) {
			return canCancel ? ISaveablePart2.CANCEL : ISaveablePart2.NO;
		}
	}
}
