/*
 * Sets up the main window in two phases. Before it opens, size and bars are fixed and the UI
 * plug-in's IUIInitial may change them further. After it opens, UIFilter strips wizards and
 * preferences, then IUIInitial runs its own step.
 */
package com.quanenix.platform.rcp;

import com.quanenix.platform.api.IUIInitial;
import com.quanenix.platform.rcp.internal.UIFilter;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Hands the window start over to the UI plug-in (IUIInitial) and removes the contributions the
 * platform does not offer.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	@Override
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	@Override
	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		// 1024 by 768 pixels, applied before the plug-in hook gets a chance to change it.
		configurer.setInitialSize(new Point(1024, 768));
		configurer.setShowCoolBar(false);
		configurer.setShowStatusLine(true);
		configurer.setShowProgressIndicator(true);
		configurer.setShowPerspectiveBar(true);
		// Null when no UI plug-in has provided the hook; the window then opens with these settings
		// alone.
		IUIInitial uiInitial = Activator.getDefault().getUIInitial();
		if (uiInitial != null) {
			uiInitial.preWindowOpen();
		}
	}

	@Override
	public void postWindowOpen() {
		// The plug-in hook below runs only after all four removals are done.
		UIFilter.removeNewWizards();
		UIFilter.removeImportWizards();
		UIFilter.removeExportWizards();
		UIFilter.removePreferences();
		IUIInitial uiInitial = Activator.getDefault().getUIInitial();
		if (uiInitial != null) {
			uiInitial.postWindowOpen();
		}
	}
}
