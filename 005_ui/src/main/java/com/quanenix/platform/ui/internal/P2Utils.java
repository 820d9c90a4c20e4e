package com.quanenix.platform.ui.internal;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;

/**
 * Updates the running installation from one p2 site.
 */
public class P2Utils {

	/**
	 * Resolves the updates of the installed units found in the site and installs them. Returns the
	 * resolution status when there is nothing to install (code
	 * UpdateOperation.STATUS_NOTHING_TO_UPDATE = 10000), is cancelled or fails, else the
	 * installation's status.
	 */
	public static IStatus checkForUpdates(IProvisioningAgent agent, URI site, IProgressMonitor monitor) {
		UpdateOperation operation = new UpdateOperation(new ProvisioningSession(agent));
		operation.getProvisioningContext().setMetadataRepositories(site);
		operation.getProvisioningContext().setArtifactRepositories(site);
		IStatus status = operation.resolveModal(monitor);
		if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE || status.getSeverity() == IStatus.CANCEL
				|| status.getSeverity() == IStatus.ERROR) {
			return status;
		}
		ProvisioningJob job = operation.getProvisioningJob(monitor);
		return job == null ? operation.getResolutionResult() : job.runModal(monitor);
	}
}
