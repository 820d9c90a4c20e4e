package com.quanenix.burn.perspectives;

import com.quanenix.burn.views.FastbootView;
import com.quanenix.burn.views.LightView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

/**
 * The burn tool's perspective: the burn view with the consoles below it and a place for the light
 * view on the right.
 */
public class FastbootPerspective implements IPerspectiveFactory {

	public static final String FASTBOOT_PERSPECTIVE_ID = FastbootPerspective.class.getName();

	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		layout.addView(FastbootView.ID, IPageLayout.TOP, 0.65f, editorArea);
		layout.getViewLayout(FastbootView.ID).setCloseable(false);
		IFolderLayout console = layout.createFolder("com.quanenix.burn.consoles", IPageLayout.BOTTOM, 0.65f,
				FastbootView.ID);
		console.addView(IConsoleConstants.ID_CONSOLE_VIEW);
		layout.addPlaceholder(LightView.ID, IPageLayout.RIGHT, 0.75f, FastbootView.ID);
	}
}
