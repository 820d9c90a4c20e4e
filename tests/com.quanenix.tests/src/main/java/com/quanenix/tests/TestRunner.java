/*
 * As a bundle activator, start hands the work to a daemon thread, which waits for the workbench
 * window, runs each listed class through the JUnit launcher, writes the collected lines and then
 * closes the workbench on the UI thread.
 */
package com.quanenix.tests;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Runs the test classes named by -Dquanenix.tests (comma separated, in that order) once the
 * workbench window is open, writes one line per test to -Dquanenix.tests.report
 * ("PASS|FAIL|SKIP&lt;tab&gt;class#method&lt;tab&gt;details"), then closes the workbench.
 */
public class TestRunner implements BundleActivator {

	@Override
	public void start(BundleContext context) {
		final String classes = System.getProperty("quanenix.tests");
		final String report = System.getProperty("quanenix.tests.report");
		if (classes == null || report == null) {
			return;
		}
		// A separate thread keeps start from blocking bundle activation while it waits for the
		// window; as a daemon, it does not hold the JVM open.
		Thread thread = new Thread(() -> run(context, classes.split(","), report), "tests");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void run(BundleContext context, String[] classes, String report) {
		List<String> lines = new ArrayList<>();
		try {
			UI.waitForWindow();
			// The JUnit launcher finds its test engines through the context class loader, so that
			// loader must see this bundle's classes.
			Thread.currentThread().setContextClassLoader(TestRunner.class.getClassLoader());
			Launcher launcher = LauncherFactory.create();
			for (String name : classes) {
				// A name that fails to load ends the loop in the catch below; lines from earlier
				// classes are kept.
				Class<?> type = context.getBundle().loadClass(name.trim());
				launcher.execute(LauncherDiscoveryRequestBuilder.request()
						.selectors(DiscoverySelectors.selectClass(type)).build(), new TestExecutionListener() {
							@Override
							public void executionFinished(TestIdentifier id, TestExecutionResult result) {
								// Only tests are reported, not containers such as the class; any
								// status other than success, aborted included, is written as FAIL.
								if (id.isTest()) {
									String status = result.getStatus() == TestExecutionResult.Status.SUCCESSFUL ? "PASS"
											: "FAIL";
									lines.add(status + "\t" + type.getName() + "#" + id.getDisplayName() + "\t"
											+ result.getThrowable().map(TestRunner::trace).orElse(""));
								}
							}

							@Override
							public void executionSkipped(TestIdentifier id, String reason) {
								lines.add("SKIP\t" + type.getName() + "#" + id.getDisplayName() + "\t" + reason);
							}
						});
			}
		} catch (Throwable e) {
			lines.add("FAIL\ttest run\t" + trace(e));
		}
		try {
			// The report is written even after a failure, in the order events arrived.
			Files.write(Paths.get(report), lines, StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				// Child shells, such as dialogs a test left open, are closed before the workbench.
				if (shell.getParent() != null) {
					shell.close();
				}
			}
			PlatformUI.getWorkbench().close();
		});
	}

	private static String trace(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		// Backslashes are doubled first so the later escapes are not doubled again; the trace then
		// holds no newline or tab, e.g. a newline becomes the two characters backslash and n,
		// keeping each report line to three tab-separated fields.
		return writer.toString().replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t");
	}
}
