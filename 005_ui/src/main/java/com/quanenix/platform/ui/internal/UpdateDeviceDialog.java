/*
 * Resizable dialog that takes a device-list file and a replace-or-append choice, and passes the
 * file to the device manager's updateDevices. createDialogArea builds the two radio buttons and
 * the file field. buttonPressed reads them only when OK is pressed. It warns on an empty path or
 * reports a missing file and keeps the dialog open. Otherwise it passes true for replace and false
 * for append, then refreshes the device menu, logs and closes. An exception from the update is
 * shown in an error box, and the dialog stays open.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.PlatformUIActivator;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UpdateDeviceDialog extends Dialog {

	private Text fileField;

	private RadioButtonsArea radios;

	public UpdateDeviceDialog(Shell parentShell) {
		super(parentShell);
		// OR-ing SWT.RESIZE keeps the default shell style bits and adds resizing.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.UpdateDeviceDialog_0);
		newShell.setSize(480, 200);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite comp = (Composite) super.createDialogArea(parent);

		radios = new RadioButtonsArea(comp, null, 2, new String[][] { { Messages.UpdateDeviceDialog_1, "replace" },
				{ Messages.UpdateDeviceDialog_3, "append" } });
		// Selecting index 0 makes replace the default, so getSelectedValue has a value even if the
		// user never clicks a radio.
		radios.setSelectedButton(0);

		Composite c = ControlFactory.createCompositeEx(comp, 3,
				GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER, 1);
		fileField = ControlFactory.createFileField(c, Messages.UpdateDeviceDialog_5, Messages.UpdateDeviceDialog_6,
				null);

		return comp;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// The button handler is overridden so that failed checks can return without closing;
		// okPressed is reached only after a successful update.
		if (buttonId == IDialogConstants.OK_ID) {
			String file = fileField.getText();
			if (file.length() == 0) {
				MessageDialog.openWarning(getShell(), Messages.UpdateDeviceDialog_7, Messages.UpdateDeviceDialog_8);
				return;
			}

			File chipList = new File(file);

			if (!chipList.exists()) {
				MessageDialog.openError(getShell(), Messages.UpdateDeviceDialog_9, Messages.UpdateDeviceDialog_10);
				return;
			}

			String rs = "";
			if (rs.length() > 0) {
				MessageDialog.openError(getShell(), Messages.UpdateDeviceDialog_11, rs);
			} else {
				String selectedValue = radios.getSelectedValue();
				try {
					// These strings must match the second element of each radio pair built in
					// createDialogArea.
					if (selectedValue.equals("replace")) {
						PlatformUIActivator.getDefault().getDeviceManager().updateDevices(chipList, true);
					} else if (selectedValue.equals("append")) {
						PlatformUIActivator.getDefault().getDeviceManager().updateDevices(chipList, false);
					}
				} catch (Exception e) {
					MessageDialog.openError(getShell(), Messages.UpdateDeviceDialog_9, e.getMessage());
					return;
				}
				// This is reached only when updateDevices returned normally, because the catch
				// block returns first.
				MenuUtils.refreshDeviceMenu();
				PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logInfo(
						Messages.UPDATE_DEVICE_LOG);
				okPressed();
			}
		} else if (IDialogConstants.CANCEL_ID == buttonId) {
			cancelPressed();
		}
	}

}
