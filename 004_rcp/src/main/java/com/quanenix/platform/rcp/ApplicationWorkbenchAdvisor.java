/*
 * Gives the workbench a window advisor for each window it opens, and names Constants.ID as the
 * perspective of the first window.
 */
package com.quanenix.platform.rcp;

import com.quanenix.platform.rcp.internal.Constants;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		// Each window gets its own advisor bound to its configurer.
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return Constants.ID;
	}
}
