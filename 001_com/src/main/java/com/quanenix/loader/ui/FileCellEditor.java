package com.quanenix.loader.ui;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Cell editor for a file path; its button opens a file dialog. A cancelled dialog changes nothing.
 */
public class FileCellEditor extends DialogCellEditor {

	public FileCellEditor(Composite parent) {
		super(parent);
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		FileDialog dialog = new FileDialog(cellEditorWindow.getShell(), SWT.OPEN);
		if (getValue() != null) {
			dialog.setFileName((String) getValue());
		}
		return dialog.open();
	}
}
