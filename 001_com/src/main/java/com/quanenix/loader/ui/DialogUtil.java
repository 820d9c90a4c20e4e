/*
 * Shows a warning to the user in a modal dialog over the active shell, titled with the localized
 * warning text.
 */
package com.quanenix.loader.ui;

import com.quanenix.loader.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class DialogUtil {

	public static void displayWarning(String message) {
		MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning, message);
	}
}
