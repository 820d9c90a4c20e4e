package com.quanenix.tests.platform;

import com.quanenix.tests.UI;


import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * Drives the dialogs the program opens: widgets are found by type and text, and whatever may open
 * a modal dialog runs later on the UI thread so that the test thread can go on.
 */
class Dialogs {

	/** Runs the code later on the UI thread (it may open a dialog) and returns the shell titled so. */
	static Shell open(Runnable code, String title) throws Exception {
		Display.getDefault().asyncExec(code);
		return UI.waitForShell(title);
	}

	/** Presses the button later on the UI thread. */
	static void press(Button button) {
		Display.getDefault().asyncExec(() -> button.notifyListeners(SWT.Selection, new Event()));
	}

	static void pressDefault(Shell shell) throws Exception {
		press(UI.call(shell::getDefaultButton));
	}

	static void waitClosed(Shell shell) throws Exception {
		for (int i = 0; i < 200 && !UI.call(shell::isDisposed); i++) {
			Thread.sleep(100);
		}
		if (!UI.call(shell::isDisposed)) {
			throw new IllegalStateException("still open: " + UI.call(shell::getText));
		}
	}

	/** Answers the message box titled so with its default button. */
	static void answer(String title) throws Exception {
		Shell message = UI.waitForShell(title);
		pressDefault(message);
		waitClosed(message);
	}

	/** Selects one radio button of its group. */
	static void choose(Composite parent, String text) {
		Button radio = UI.button(parent, text);
		for (Control sibling : radio.getParent().getChildren()) {
			if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0) {
				((Button) sibling).setSelection(sibling == radio);
			}
		}
	}

	/** An item of the main window's menu bar, by menu ids. */
	static IContributionItem menu(String... ids) throws Exception {
		return UI.call(() -> {
			IContributionItem item = ((WorkbenchWindow) PlatformUI.getWorkbench().getWorkbenchWindows()[0]).getMenuManager();
			for (String id : ids) {
				item = ((MenuManager) item).find(id);
			}
			return item;
		});
	}
}
