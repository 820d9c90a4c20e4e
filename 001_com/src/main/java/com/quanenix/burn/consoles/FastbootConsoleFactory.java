package com.quanenix.burn.consoles;

import org.eclipse.ui.console.IConsoleFactory;
import org.quanenix.console.Console;
import org.quanenix.console.ConsoleHelper;

/**
 * The burn tool's consoles: the default console takes the board's output, warnings and
 * information, the debug console the plain progress text. Both are made and registered with the
 * Console view on first use.
 */
public class FastbootConsoleFactory implements IConsoleFactory {

	private static Console defaultConsole;
	private static Console debugConsole;

	public static synchronized Console getDefaultConsole() {
		if (defaultConsole == null) {
			defaultConsole = new Console("BurnTool");
			ConsoleHelper.addAndShowConsole(defaultConsole);
		}
		return defaultConsole;
	}

	public static synchronized Console getDebugConsole() {
		if (debugConsole == null) {
			debugConsole = new Console("BurnTool Debug");
			ConsoleHelper.addAndShowConsole(debugConsole);
		}
		return debugConsole;
	}

	/**
	 * Shows the default console in the Console view, opening the view if needed.
	 */
	public static void displayConsole() {
		getDebugConsole();
		ConsoleHelper.display(getDefaultConsole());
	}

	@Override
	public void openConsole() {
		displayConsole();
	}
}
