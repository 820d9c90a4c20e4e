package com.quanenix.tests;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Helpers for tests that run beside the workbench: run code on the UI thread and wait for shells.
 */
public class UI {

	public static <T> T call(Callable<T> code) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(code.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	public static void run(Runnable code) throws Exception {
		call(() -> {
			code.run();
			return null;
		});
	}

	static void waitForWindow() throws Exception {
		for (int i = 0; i < 600; i++) {
			if (PlatformUI.isWorkbenchRunning()
					&& call(() -> PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0)) {
				return;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("no workbench window");
	}

	/** Waits up to 20 s for a shell with this title (a dialog the code opened) and returns it. */
	public static Shell waitForShell(String title) throws Exception {
		for (int i = 0; i < 200; i++) {
			Shell shell = call(() -> {
				for (Shell s : Display.getDefault().getShells()) {
					if (!s.isDisposed() && title.equals(s.getText())) {
						return s;
					}
				}
				return null;
			});
			if (shell != null) {
				return shell;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("no shell titled " + title);
	}
}
