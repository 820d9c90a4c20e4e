package com.quanenix.platform.api.statistics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Usage statistics of the tools, kept in tools.stat in the configuration area as
 * "&lt;bundle&gt;@@&lt;version&gt;@@counter|start|ellapse" entries (read by the registration checks).
 * The bundle is the one of the calling class; the tool name is what the log shows.
 */
public class ToolStatistics {

	public static final ToolStatistics INSTANCE = new ToolStatistics();

	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	private ToolStatistics() {
	}

	/** One more use of the tool, and the start of its running time. */
	public void logToolStart(String tool) {
		Bundle bundle = callerBundle();
		update(bundle, "counter", 1, false);
		update(bundle, "start", System.currentTimeMillis(), true);
		log(bundle, tool + " started");
	}

	/** Adds the time since the start to the tool's elapsed seconds. */
	public void logToolFinish(String tool) {
		Bundle bundle = callerBundle();
		Properties stat = load();
		String start = stat.getProperty(key(bundle, "start"));
		if (start != null) {
			long seconds = (System.currentTimeMillis() - Long.parseLong(start)) / 1000;
			update(bundle, "ellapse", seconds, false);
			update(bundle, "start", 0, true);
		}
		log(bundle, tool + " finished");
	}

	/** The tool did a job. */
	public void logToolInUse(String tool) {
		update(callerBundle(), "inuse", 1, false);
	}

	public void logUsage(String tool, String action, String detail) {
		log(callerBundle(), tool + ": " + action + " (" + detail + ")");
	}

	private Bundle callerBundle() {
		Class<?> caller = WALKER.walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
				.filter(c -> c != ToolStatistics.class).findFirst().orElse(ToolStatistics.class));
		Bundle bundle = FrameworkUtil.getBundle(caller);
		return bundle != null ? bundle : FrameworkUtil.getBundle(ToolStatistics.class);
	}

	private static String key(Bundle bundle, String field) {
		if (bundle == null) {
			return "unknown@@0.0.0@@" + field;
		}
		return bundle.getSymbolicName() + "@@" + bundle.getVersion() + "@@" + field;
	}

	private synchronized void update(Bundle bundle, String field, long value, boolean replace) {
		Properties stat = load();
		String key = key(bundle, field);
		long old = replace ? 0 : Long.parseLong(stat.getProperty(key, "0"));
		stat.setProperty(key, String.valueOf(old + value));
		File file = getStatFile();
		if (file == null) {
			return;
		}
		try (OutputStream out = new FileOutputStream(file)) {
			stat.store(out, null);
		} catch (IOException e) {
			log(bundle, e.getMessage());
		}
	}

	private synchronized Properties load() {
		Properties stat = new Properties();
		File file = getStatFile();
		if (file != null && file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				stat.load(in);
			} catch (IOException e) {
				// an unreadable file counts as empty
			}
		}
		return stat;
	}

	private static File getStatFile() {
		// none on the command line, where no platform runs
		Location location = Platform.isRunning() ? Platform.getConfigurationLocation() : null;
		if (location == null || location.getURL() == null) {
			return null;
		}
		return new File(location.getURL().getFile(), "tools.stat");
	}

	private static void log(Bundle bundle, String message) {
		if (bundle == null) {
			return;
		}
		ILog log = Platform.getLog(bundle);
		log.log(new Status(IStatus.INFO, bundle.getSymbolicName(), message));
	}
}
