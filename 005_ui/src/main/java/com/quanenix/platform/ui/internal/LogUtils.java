package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.log.Log;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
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
		Composite container = new Composite(composite, SWT.NONE);
		final GridData data = new GridData(GridData.FILL_BOTH);
		// -1 leaves that size hint at its default.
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

		// width needs at least header.length entries. Each value is a relative weight, and the
		// columns stay resizable.
		for (int i = 0; i < header.length; i++) {
			TableColumn column1 = new TableColumn(listTb, SWT.NONE);
			column1.setText(header[i]);
			tcl.setColumnData(column1, new ColumnWeightData(width[i], true));
			// The column index is what the sorter switches on: 0 tool name, 1 date, 2 message. Any
			// further column compares as equal.
			column1.addSelectionListener(new LogViewerColumnSelectionListener(
					listTv, column1, i, logViewerSorter));
		}

		return listTv;
	}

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
			// The sorter and the table's sort indicator each track direction separately and stay
			// aligned. A fresh sorter has index 0 and direction 0, so a first click on column 0
			// gives 1 - 0 = 1, ascending, matching SWT.UP here.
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

	public static class LogViewerSorter extends ViewerSorter {
		private int propertyIndex;
		private int direction;
		private static final int ASCENDING = 1;

		public void setColumn(int column) {
			// direction only ever holds 0 or 1, so 1 - direction flips it.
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
			// Returning true makes every property update re-sort the viewer.
			return true;
		}

		@Override
		public int compare(Viewer v, Object e1, Object e2) {
			// Elements must be Log. A null tool name, date or message in p1 throws
			// NullPointerException.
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
			// Any direction other than 1, including the initial 0, reverses the order.
			if (direction != ASCENDING) {
				rc = -rc;
			}
			return rc;
		}
	}
}
