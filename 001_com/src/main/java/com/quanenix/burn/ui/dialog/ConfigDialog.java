/*
 * Shows the saved board configurations in a single-select list. The configs are loaded and the
 * list is filled in the same order, so a list index is also an index into configs. Delete removes
 * the selected entry from both and saves the remaining list to the preferences without closing the
 * dialog. OK records the selected entry before the dialog closes, and getBoardConfig returns it
 * after open.
 */
package com.quanenix.burn.ui.dialog;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.preferences.FastbootPreferences;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Lists the saved board configurations (MAC, IP, subnet mask, gateway) to pick one, or to delete
 * the selected one from the saved list.
 */
public class ConfigDialog extends Dialog {

	/**
	 * CLIENT_ID is the first button id JFace leaves free for custom buttons.
	 */
	private static final int DELETE_ID = IDialogConstants.CLIENT_ID;

	/**
	 * Kept parallel to list: entry i of list shows configs.get(i).
	 */
	private List<BoardConfig> configs;
	private org.eclipse.swt.widgets.List list;
	private BoardConfig boardConfig;

	public ConfigDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.BoardConfig_Dialog);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		list = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Size hints in pixels for the initial dialog size.
		layoutData.widthHint = 360;
		layoutData.heightHint = 180;
		list.setLayoutData(layoutData);
		configs = BoardConfig.load();
		for (BoardConfig config : configs) {
			list.add(config.toString());
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.ConfigDialog_OK, true);
		createButton(parent, DELETE_ID, Messages.ConfigDialog_Delete, false);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.ConfigDialog_Cancel, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// -1 when nothing is selected.
		int index = list.getSelectionIndex();
		if (buttonId == DELETE_ID) {
			if (index >= 0) {
				// The same index is removed from both so they stay aligned. The list is saved at
				// once, so the deletion stays even if the dialog is then cancelled.
				configs.remove(index);
				list.remove(index);
				FastbootPreferences.CONFIG.setClientWholeConfig(BoardConfig.save(configs));
			}
			// Returning without calling super keeps the dialog open.
			return;
		}
		if (buttonId == IDialogConstants.OK_ID) {
			// Set before super closes the dialog; Cancel leaves boardConfig as it was.
			boardConfig = index >= 0 ? configs.get(index) : null;
		}
		// JFace maps OK and Cancel to okPressed and cancelPressed, which close the dialog.
		super.buttonPressed(buttonId);
	}

	/**
	 * The configuration chosen with OK, null when none was selected.
	 */
	public BoardConfig getBoardConfig() {
		return boardConfig;
	}
}
