package com.quanenix.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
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

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to 10 s for the condition to hold. */
	public static void waitFor(Condition condition) throws Exception {
		for (int i = 0; i < 100 && !condition.holds(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.holds());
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

	/** Every control of the type below parent, depth first (call on the UI thread). */
	public static <T> List<T> all(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(all((Composite) child, type));
			}
		}
		return found;
	}

	/** The button with this text below parent (call on the UI thread). */
	public static Button button(Composite parent, String text) {
		for (Button button : all(parent, Button.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new IllegalStateException("no button " + text);
	}
}
