package com.quanenix.platform.ui.tool;

import com.quanenix.platform.core.log.Log;

import java.text.SimpleDateFormat;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Providers of the platform's table viewers.
 */
public class ViewerProviderFactory {

	/**
	 * For Log rows the columns are tool, date and message; other rows show their text.
	 */
	public static IBaseLabelProvider getLabelProvider(Class<?> type) {
		if (type == Log.class) {
			return new LogLabelProvider();
		}
		return new LabelProvider();
	}

	/**
	 * The input is an array or a collection, each element one row.
	 */
	public static IContentProvider getListContentProvider() {
		return ArrayContentProvider.getInstance();
	}

	static class LogLabelProvider extends LabelProvider implements ITableLabelProvider {
		private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			Log log = (Log) element;
			switch (columnIndex) {
			case 0:
				return log.getToolName();
			case 1:
				return format.format(log.getDate());
			default:
				return log.getMessage();
			}
		}
	}
}
