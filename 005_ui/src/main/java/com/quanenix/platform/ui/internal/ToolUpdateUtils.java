package com.quanenix.platform.ui.internal;

import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.dialogs.ApplyProfileChangesDialog;
import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.ui.PlatformUI;

/**
 * Restarts the workbench after an installation changed, as the p2 restart policy says.
 */
@SuppressWarnings("restriction")
public class ToolUpdateUtils {

	/**
	 * Policy.RESTART_POLICY_FORCE and _FORCE_APPLY restart at once; the prompt policies ask first.
	 */
	public static void requestRestart(int restartPolicy) {
		if (restartPolicy == Policy.RESTART_POLICY_FORCE || restartPolicy == Policy.RESTART_POLICY_FORCE_APPLY
				|| ApplyProfileChangesDialog.promptForRestart(ProvUI.getDefaultParentShell(),
						true) == ApplyProfileChangesDialog.PROFILE_RESTART) {
			PlatformUI.getWorkbench().restart();
		}
	}
}
