package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.core.log.Log;
import com.quanenix.platform.ui.PlatformUIActivator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.DateTime;

/**
 * Reads the log entries of the running instance (the platform's .log file, written through
 * ILog2). Cleared entries are listed in a ".del" file beside the log and hidden from then on.
 */
public class LogUtils2 {

	private static final String ENTRY = "!ENTRY "; //$NON-NLS-1$
	private static final String MESSAGE = "!MESSAGE "; //$NON-NLS-1$
	private static final String[] LEVELS = { "OK", "INFO", "WARNING", "", "ERROR", "", "", "", "CANCEL" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$

	/**
	 * Conditions, each optional: "tool.name" (List of tool names), "log.level" (level name),
	 * "starttime" and "endtime" (ms, inclusive).
	 */
	public static List<Log> queryLogs(Map<String, Object> conditions) {
		return queryLogs(Platform.getLogFileLocation().toFile(), toolNamesByPlugin(), conditions);
	}

	@SuppressWarnings("unchecked")
	static List<Log> queryLogs(File logFile, Map<String, String> toolNames, Map<String, Object> conditions) {
		List<Log> logs = new ArrayList<Log>();
		if (!logFile.exists()) {
			return logs;
		}
		List<String> tools = (List<String>) conditions.get("tool.name"); //$NON-NLS-1$
		Object level = conditions.get("log.level"); //$NON-NLS-1$
		Long start = (Long) conditions.get("starttime"); //$NON-NLS-1$
		Long end = (Long) conditions.get("endtime"); //$NON-NLS-1$
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"); //$NON-NLS-1$
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(logFile), StandardCharsets.UTF_8))) {
			String[] entry = null;
			StringBuilder message = null;
			String line;
			while (true) {
				line = reader.readLine();
				if (line == null || line.startsWith("!")) { //$NON-NLS-1$
					if (entry != null && message != null) {
						try {
							Date date = format.parse(entry[4]);
							String tool = toolNames.containsKey(entry[1]) ? toolNames.get(entry[1]) : entry[1];
							String levelName = LEVELS[Integer.parseInt(entry[2])];
							if ((tools == null || tools.contains(tool)) && (level == null || level.equals(levelName))
									&& (start == null || date.getTime() >= start)
									&& (end == null || date.getTime() <= end)) {
								logs.add(new Log(tool, levelName, date, message.toString().trim()));
							}
						} catch (ParseException | RuntimeException e) {
							// not an entry header written by the platform log
						}
						entry = null;
					}
					message = null;
				}
				if (line == null) {
					break;
				}
				if (line.startsWith(ENTRY)) {
					entry = line.split(" ", 5); //$NON-NLS-1$
				} else if (line.startsWith(MESSAGE) && entry != null) {
					message = new StringBuilder(line.substring(MESSAGE.length()));
				} else if (message != null && !line.startsWith("!")) { //$NON-NLS-1$
					message.append('\n').append(line);
				}
			}
		} catch (IOException e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}
		return logs;
	}

	/**
	 * The plug-ins of the installed tools and of the platform, mapped to their tool's name.
	 */
	private static Map<String, String> toolNamesByPlugin() {
		Map<String, String> names = new HashMap<String, String>();
		IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
		for (ToolDescriptor tool : toolManager
				.collectFeatureToolsAndPlatform(toolManager.getInstalledToolAndPlatformIUs())) {
			for (String pluginId : tool.getPluginIds()) {
				names.put(pluginId, tool.getName());
			}
		}
		return names;
	}

	public static File findLogDelFile() {
		return new File(Platform.getLogFileLocation().toOSString() + ".del"); //$NON-NLS-1$
	}

	public static void deleteLogs(List<Log> logs, File delFile) {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(delFile, true), StandardCharsets.UTF_8)) {
			for (Log log : logs) {
				out.write(key(log) + "\n"); //$NON-NLS-1$
			}
		} catch (IOException e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}
	}

	private static String key(Log log) {
		return log.getDate().getTime() + " " + log.getToolName() + " " + log.getMessage().hashCode(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The chosen day at 00:00:00.000, or at 23:59:59.999 when startOfDay is false.
	 */
	public static Calendar convertDate(DateTime dateTime, boolean startOfDay) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());
		if (!startOfDay) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MILLISECOND, -1);
		}
		return calendar;
	}

	/**
	 * Hides the entries listed in the log's .del file.
	 */
	public static class LogViewerFilter extends ViewerFilter {
		private Set<String> deleted = new HashSet<String>();

		public LogViewerFilter() {
			updateCurrentFilterLogs();
		}

		public void updateCurrentFilterLogs() {
			deleted = new HashSet<String>();
			File delFile = findLogDelFile();
			try {
				if (delFile.exists()) {
					deleted.addAll(Files.readAllLines(delFile.toPath(), StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
			}
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			return !deleted.contains(key((Log) element));
		}
	}
}
