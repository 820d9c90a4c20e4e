/*
 * Builds the initial workbench page layout. createInitialLayout saves the editor area id, hides
 * that area, docks LoaderView in a folder placed above it, and then makes the view non-closeable.
 * The field must be set first because addViews positions the folder relative to it. Exceptions
 * from adding or configuring the view are swallowed.
 */
package com.quanenix.loader.perspectives;

import com.quanenix.loader.views.LoaderView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective  implements IPerspectiveFactory {

	public static final String ID = "com.quanenix.loader.perspectives.Perspective"; //$NON-NLS-1$

	String editorArea = null;

	public void createInitialLayout(IPageLayout layout) {
		editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		addViews(layout);
		updateCloseAble(layout);
	}

	private void addViews(IPageLayout layout) {
		// The 0.05f ratio gives the new folder 5% of the editor area's space.
		IFolderLayout topFolder = layout.createFolder( "topFolder",IPageLayout.TOP,	0.05f, editorArea);   //$NON-NLS-1$
		
		try
		{
			topFolder.addView(LoaderView.ID);			
		}
		catch ( Exception ignore )
		{
			// Ignore
		}
	}

	
	private void updateCloseAble(IPageLayout layout)
	{
		try
		{
			layout.getViewLayout(LoaderView.ID).setCloseable(false);
		}
		catch ( Exception exception )
		{
			// Ignore.
		}
	}
	
}
