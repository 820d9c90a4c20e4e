/*
 * Lays out the first perspective with no editor area and the welcome view taking the whole page.
 */
package com.quanenix.platform.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The platform's first perspective: the welcome view alone.
 */
public class Perspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		// Ratio 1.0 gives the view all the space; false hides its title.
		layout.addStandaloneView(WelcomeView.ID, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
	}
}
