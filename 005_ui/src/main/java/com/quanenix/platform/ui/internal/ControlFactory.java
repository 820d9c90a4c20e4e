/*
 * Creates SWT controls already given GridData for a parent with a GridLayout, so dialogs build
 * forms by adding controls cell by cell. The field helpers add several controls in a row, one per
 * cell, so the parent's column count must fit them: two for a date or labeled text field, three
 * for a file field. Composites and groups get their own GridLayout with columns of unequal width.
 */
package com.quanenix.platform.ui.internal;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * SWT helpers of the platform dialogs; every control is laid out in its parent's GridLayout.
 */
public class ControlFactory {

	public static SashForm createSashForm(Composite parent, int style) {
		SashForm sash = new SashForm(parent, style);
		// Grabs all space of its parent's cell in both directions.
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		return sash;
	}

	public static Composite createComposite(Composite parent, int cols) {
		// Plain style, one cell wide, filling both ways.
		return createComposite(parent, cols, SWT.NONE, GridData.FILL_BOTH, 1);
	}

	public static Composite createComposite(Composite parent, int cols, int style, int gridDataStyle, int hSpan) {
		Composite composite = new Composite(parent, style);
		// false lets each column take its content's width instead of equal widths.
		composite.setLayout(new GridLayout(cols, false));
		GridData data = new GridData(gridDataStyle);
		data.horizontalSpan = hSpan;
		composite.setLayoutData(data);
		return composite;
	}

	/**
	 * A composite without margins, for a row of controls inside another composite.
	 */
	public static Composite createCompositeEx(Composite parent, int cols, int gridDataStyle, int hSpan) {
		Composite composite = createComposite(parent, cols, SWT.NONE, gridDataStyle, hSpan);
		// The cast holds because createComposite always sets a GridLayout.
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		return composite;
	}

	public static Label createLabel(Composite parent, String text, int hSpan) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		// Default GridData: the label keeps its own size and grabs no extra space.
		GridData data = new GridData();
		data.horizontalSpan = hSpan;
		label.setLayoutData(data);
		return label;
	}

	public static DateTime createDateField(Composite parent, String label) {
		createLabel(parent, label, 1);
		// Takes the cell after the label and fills its width.
		DateTime date = new DateTime(parent, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
		date.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return date;
	}

	/**
	 * A read-only combo with the first item selected.
	 */
	public static CCombo createSelectCCombo(Composite parent, String[] items, SelectionListener listener) {
		CCombo combo = new CCombo(parent, SWT.BORDER | SWT.READ_ONLY);
		combo.setItems(items);
		// A programmatic select sends no selection event, so the listener is not told about the
		// first item.
		combo.select(0);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (listener != null) {
			combo.addSelectionListener(listener);
		}
		return combo;
	}

	/**
	 * A width or height of -1 leaves that size to the layout; null items give an empty list.
	 */
	public static CheckboxTableViewer createCheckboxTableViewer(Composite parent, String[] items, int width,
			int height, int style) {
		// A border is added to whatever style is passed.
		CheckboxTableViewer viewer = CheckboxTableViewer.newCheckList(parent, style | SWT.BORDER);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider());
		// Each string is one row, shown through its toString.
		viewer.setInput(items == null ? new String[0] : items);
		// The table fills its cell; the hints only set its preferred size.
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = width;
		data.heightHint = height;
		viewer.getTable().setLayoutData(data);
		return viewer;
	}

	public static Group createGroup(Composite parent, String text, int cols) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(text);
		group.setLayout(new GridLayout(cols, false));
		// Fills only the width; the height follows its content.
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return group;
	}

	/**
	 * Label, text and browse button in three columns; the listener is told after a file was chosen.
	 */
	public static Text createFileField(Composite parent, String label, String buttonText, SelectionListener listener) {
		// SWT.DEFAULT lets the label take its natural width.
		return createFileFieldWithWidth(parent, label, buttonText, SWT.DEFAULT, listener);
	}

	public static Text createFileFieldWithWidth(Composite parent, String label, String buttonText, int labelWidth,
			final SelectionListener listener) {
		// The label's GridData is replaced by one with a width hint of labelWidth, so labels in
		// stacked rows can share one width.
		createLabel(parent, label, 1).setLayoutData(new GridData(labelWidth, SWT.DEFAULT));
		final Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button browse = new Button(parent, SWT.PUSH);
		browse.setText(buttonText);
		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// FileDialog returns null on cancel; then neither the text nor the listener is
				// touched.
				String path = new FileDialog(text.getShell(), SWT.OPEN).open();
				if (path != null) {
					text.setText(path);
					if (listener != null) {
						// The listener receives the browse button's event, not one from the text.
						listener.widgetSelected(e);
					}
				}
			}
		});
		return text;
	}

	public static Text createLabeledTextWithWidth(Composite parent, String label, int style, int labelWidth,
			ModifyListener listener) {
		// Same label rule as the file field, but two cells: the label, then a text with the given
		// style.
		createLabel(parent, label, 1).setLayoutData(new GridData(labelWidth, SWT.DEFAULT));
		Text text = new Text(parent, style);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (listener != null) {
			text.addModifyListener(listener);
		}
		return text;
	}

	public static void setEditable(boolean editable, Text... texts) {
		// Called with no texts, nothing happens.
		for (Text text : texts) {
			text.setEditable(editable);
		}
	}
}
