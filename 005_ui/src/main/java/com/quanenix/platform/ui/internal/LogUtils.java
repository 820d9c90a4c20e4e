/*
 * Builds sortable JFace table viewers for log entries, reads entries from the platform log file,
 * and hides entries the user clears. createTableViewer gives every column a listener that shares
 * one LogViewerSorter. queryLogs parses the file into Log objects that match a conditions map.
 * deleteLogs appends keys to the .del file, and LogViewerFilter loads them; both build the keys
 * with key(). convertDate turns DateTime picks into day bounds for the time conditions.
 */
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
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * 纯粹为了便于SWT提供一些和业务操作无关、但很常用的工具集合.
 * 
 */
public class LogUtils {
	/**
	 * 创建一个TabelViewer.
	 * 
	 * @param composite
	 *            Composite parent.
	 * @param pwidth
	 *            Hint width.
	 * @param pheight
	 *            Hint height.
	 * @param pStyle
	 *            Style.
	 * @param header
	 *            header.
	 * @param width
	 *            Column width.
	 * @return TabelViewer viewer.
	 */
	public static TableViewer createTableViewer(Composite composite,
			int pwidth, int pheight, int pStyle, String[] header, int[] width) {
		// TableColumnLayout lays out the columns of the single table inside its composite, so the
		// table gets its own container, which carries the grid data.
		Composite container = new Composite(composite, SWT.NONE);
		final GridData data = new GridData(GridData.FILL_BOTH);
		if (pwidth != -1) {
			data.widthHint = pwidth;
		}
		if (pheight != -1) {
			data.heightHint = pheight;
		}

		container.setLayoutData(data);
		TableColumnLayout tcl = new TableColumnLayout();
		container.setLayout(tcl);

		final TableViewer listTv = new TableViewer(container, SWT.BORDER
				| pStyle);

		Table listTb = listTv.getTable();
		listTb.setHeaderVisible(true);
		listTb.setLinesVisible(true);

		LogViewerSorter logViewerSorter = new LogViewerSorter();
		listTv.setSorter(logViewerSorter);

		// width must be at least as long as header, or this loop throws
		// ArrayIndexOutOfBoundsException; weights are relative, so {1, 2, 1} gives the middle
		// column half the width.
		for (int i = 0; i < header.length; i++) {
			TableColumn column1 = new TableColumn(listTb, SWT.NONE);
			column1.setText(header[i]);
			tcl.setColumnData(column1, new ColumnWeightData(width[i], true));
			column1.addSelectionListener(new LogViewerColumnSelectionListener(
					listTv, column1, i, logViewerSorter));
		}

		return listTv;
	}

	/**
	 * Handles a click on one column header: tells the shared sorter which column was clicked, then
	 * mirrors the same toggle on the table's sort arrow before refreshing.
	 */
	public static class LogViewerColumnSelectionListener extends
			SelectionAdapter {
		private final TableViewer tableViewer;
		private LogViewerSorter hiViewerSorter;
		private final int index;// 标记ViewerSorter当前是在哪一列排序
		private TableColumn column;

		public LogViewerColumnSelectionListener(TableViewer tableViewer,
				TableColumn column, int i, LogViewerSorter historyViewerSorter) {
			super();
			this.tableViewer = tableViewer;
			this.hiViewerSorter = historyViewerSorter;
			this.column = column;
			this.index = i;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			hiViewerSorter.setColumn(index);// 标记当前哪一列排序，然后顺序逆序切换
			int dir = tableViewer.getTable().getSortDirection();
			if (tableViewer.getTable().getSortColumn() == column) {
				dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
			} else {
				dir = SWT.UP;
			}
			tableViewer.getTable().setSortDirection(dir);
			tableViewer.getTable().setSortColumn(column);
			tableViewer.refresh();
		}
	}

	/**
	 * direction is 1 for ascending and 0 for descending, and 1 - direction flips between them.
	 * Both fields start at 0, so before any click rows are sorted by tool name descending; a first
	 * click on column 0 flips the sorter to ascending, in step with the table's UP arrow.
	 */
	public static class LogViewerSorter extends ViewerSorter {
		private int propertyIndex;
		private int direction;
		private static final int ASCENDING = 1;

		public void setColumn(int column) {
			if (column == this.propertyIndex) {
				// Same column as last sort; toggle the direction
				direction = (1 - direction);
			} else {
				// New column; do an ascending sort
				this.propertyIndex = column;
				direction = ASCENDING;
			}
		}

		@Override
		public boolean isSorterProperty(Object element, String property) {
			return true;
		}

		@Override
		public int compare(Viewer v, Object e1, Object e2) {
			// Elements must be Log instances with a non-null tool name, date and message, or the
			// cast or compareTo throws.
			Log p1 = (Log) e1;
			Log p2 = (Log) e2;
			int rc = 0;
			switch (propertyIndex) {
			case 0:
				rc = p1.getToolName().compareTo(p2.getToolName());
				break;
			case 1:
				rc = p1.getDate().compareTo(p2.getDate());
				break;
			case 2:
				rc = p1.getMessage().compareTo(p2.getMessage());
				break;
			default:
				rc = 0;
			}
			if (direction != ASCENDING) {
				rc = -rc;
			}
			return rc;
		}
	}

	// Reads the log entries of the running instance (the platform's .log file, written through
	// ILog2). Cleared entries are listed in a ".del" file beside the log and hidden from then on.
	private static final String ENTRY = "!ENTRY "; //$NON-NLS-1$
	private static final String MESSAGE = "!MESSAGE "; //$NON-NLS-1$
	/**
	 * Indexed by the numeric severity in an entry header, so severity 4 gives "ERROR"; empty slots
	 * give an empty level name, and a number past the end throws, which drops the entry.
	 */
	private static final String[] LEVELS = { "OK", "INFO", "WARNING", "", "ERROR", "", "", "", "CANCEL" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$

	/**
	 * Conditions, each optional: "tool.name" (List of tool names), "log.level" (level name),
	 * "starttime" and "endtime" (ms, inclusive).
	 */
	public static List<Log> queryLogs(Map<String, Object> conditions) {
		// Reads the running platform's log file and maps plug-in ids to installed tool names
		// before filtering.
		return queryLogs(Platform.getLogFileLocation().toFile(), toolNamesByPlugin(), conditions);
	}

	@SuppressWarnings("unchecked")
	static List<Log> queryLogs(File logFile, Map<String, String> toolNames, Map<String, Object> conditions) {
		List<Log> logs = new ArrayList<Log>();
		if (!logFile.exists()) {
			return logs;
		}
		// The conditions are cast before reading starts; a value of the wrong type throws
		// ClassCastException to the caller.
		List<String> tools = (List<String>) conditions.get("tool.name"); //$NON-NLS-1$
		Object level = conditions.get("log.level"); //$NON-NLS-1$
		Long start = (Long) conditions.get("starttime"); //$NON-NLS-1$
		Long end = (Long) conditions.get("endtime"); //$NON-NLS-1$
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"); //$NON-NLS-1$
		// Single pass: entry holds the split header of the current entry and message its text; the
		// pair is emitted when the next line starting with "!" or the end of the file closes it.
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
							// entry[1] is the plug-in id, entry[2] the severity and entry[4] the
							// timestamp; a shorter header or an unparsable date or severity
							// throws, and the entry is skipped.
							Date date = format.parse(entry[4]);
							// Plug-in ids with no known tool keep the id as the tool name.
							String tool = toolNames.containsKey(entry[1]) ? toolNames.get(entry[1]) : entry[1];
							String levelName = LEVELS[Integer.parseInt(entry[2])];
							// Tool conditions compare against the mapped tool name, not the
							// plug-in id; start and end are inclusive milliseconds.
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
					// Clearing message at every "!" line keeps !STACK and !SUBENTRY blocks out of
					// the entry's text; a later !MESSAGE is ignored once the entry has been
					// emitted and reset.
					message = null;
				}
				if (line == null) {
					break;
				}
				if (line.startsWith(ENTRY)) {
					// Limit 5 keeps the timestamp, which contains a space, whole in the last
					// field.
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

	/**
	 * Appends one key per Log to the .del file; the log file itself is never changed, and the
	 * viewer hides these entries only after updateCurrentFilterLogs re-reads the file.
	 */
	public static void deleteLogs(List<Log> logs, File delFile) {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(delFile, true), StandardCharsets.UTF_8)) {
			for (Log log : logs) {
				out.write(key(log) + "\n"); //$NON-NLS-1$
			}
		} catch (IOException e) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}
	}

	/**
	 * Entries that share epoch milliseconds, tool name and message hash code get the same key and
	 * are hidden together; changing this format leaves earlier .del lines unmatched.
	 */
	private static String key(Log log) {
		return log.getDate().getTime() + " " + log.getToolName() + " " + log.getMessage().hashCode(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The chosen day at 00:00:00.000, or at 23:59:59.999 when startOfDay is false.
	 */
	public static Calendar convertDate(DateTime dateTime, boolean startOfDay) {
		// clear() zeroes the time fields, so set() yields midnight; DateTime months are zero-based
		// like Calendar's.
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());
		if (!startOfDay) {
			// Next midnight minus one millisecond gives 23:59:59.999 of the chosen day; add()
			// carries over month and year ends, so 31 December moves to 1 January and then back.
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
