/*
 * Adds a console through ConsoleHelper and waits for the Console view to show it. It then writes
 * one line to each of the console's four streams and checks the content and name of its backup
 * file and each stream's colour. In finally, the console is removed, the view hidden and the
 * backup deleted. The console must be gone from the manager afterwards.
 */
package com.quanenix.tests.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.tests.UI;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.junit.jupiter.api.Test;
import org.quanenix.console.Console;
import org.quanenix.console.ConsoleHelper;

/**
 * A tool console: added, shown in the Console view, its streams in their colours, everything
 * written kept in its .console file, then removed.
 */
class ConsoleTest {

	@Test
	void aConsoleIsShownWritesItsStreamsInColourToItsFileAndIsRemoved() throws Exception {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
		Console console = new Console("PlatformTest");
		try {
			ConsoleHelper.addConsole(console);
			assertTrue(Arrays.asList(manager.getConsoles()).contains(console));
			ConsoleHelper.display(console);
			// The view may appear later, so the check repeats until the view exists and is showing
			// this console.
			UI.waitFor(() -> UI.call(() -> {
				IViewPart view = page.findView(IConsoleConstants.ID_CONSOLE_VIEW);
				return view != null && ((IConsoleView) view).getConsole() == console;
			}));

			console.getDefaultStream().println("plain");
			console.getReceivedStream().println("received");
			console.getInfoStream().println("info");
			console.getWarningStream().println("warning");
			// Output may reach the backup file later, so the content is polled; the four lines
			// must appear in the order written, each ending with a newline.
			UI.waitFor(() -> Files.readString(console.getBackup().toPath()).equals("plain\nreceived\ninfo\nwarning\n"));
			assertEquals(console.getName() + ".console", console.getBackup().getName());
			// Expected black, red, blue and magenta, in the same order as the default, received,
			// info and warning streams below.
			assertEquals(Arrays.asList(new RGB(0, 0, 0), new RGB(255, 0, 0), new RGB(0, 0, 255), new RGB(255, 0, 255)),
					UI.call(() -> Arrays.asList(console.getDefaultStream().getColor().getRGB(),
							console.getReceivedStream().getColor().getRGB(), console.getInfoStream().getColor().getRGB(),
							console.getWarningStream().getColor().getRGB())));
		} finally {
			// Asserted inside finally, so a failed removal is reported; if the body had already
			// failed, this assertion's failure would replace that one.
			assertTrue(ConsoleHelper.removeConsoles(List.<IConsole>of(console)));
			UI.run(() -> page.hideView(page.findView(IConsoleConstants.ID_CONSOLE_VIEW)));
			console.getBackup().delete();
		}
		assertFalse(Arrays.asList(manager.getConsoles()).contains(console));
	}
}
