package com.quanenix.burn.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * An address typed as separate fields (the octets of an IP or MAC address). Keys that would make a
 * field invalid are refused; every change is sent on as SWT.Modify of the editor.
 */
abstract class AddressEditor extends Composite {

	private final Text[] fields;
	private final String separator;

	AddressEditor(Composite parent, int style, int count, String separator, int width) {
		super(parent, style);
		this.separator = separator;
		GridLayout layout = new GridLayout(count * 2 - 1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);
		fields = new Text[count];
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				new Label(this, SWT.NONE).setText(separator);
			}
			final Text field = new Text(this, SWT.CENTER);
			field.setTextLimit(width);
			GC gc = new GC(field);
			GridData layoutData = new GridData();
			layoutData.widthHint = gc.textExtent("0".repeat(width + 1)).x;
			gc.dispose();
			field.setLayoutData(layoutData);
			field.addListener(SWT.Verify, new Listener() {
				public void handleEvent(Event event) {
					String text = field.getText();
					String newText = text.substring(0, event.start) + event.text + text.substring(event.end);
					event.doit = newText.isEmpty() || isValidField(newText);
				}
			});
			field.addListener(SWT.Modify, new Listener() {
				public void handleEvent(Event event) {
					notifyListeners(SWT.Modify, new Event());
				}
			});
			fields[i] = field;
		}
	}

	/**
	 * Whether one non-empty field may hold the text.
	 */
	protected abstract boolean isValidField(String text);

	/**
	 * The fields joined by the separator, or "" when all are empty.
	 */
	protected String getFieldsText() {
		StringBuilder sb = new StringBuilder();
		boolean empty = true;
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(fields[i].getText());
			empty &= fields[i].getText().isEmpty();
		}
		return empty ? "" : sb.toString();
	}

	/**
	 * Fills the fields from the text; parts a field cannot hold, and missing parts, leave it
	 * empty.
	 */
	protected void setFieldsText(String text) {
		String[] parts = text == null ? new String[0] : text.split(java.util.regex.Pattern.quote(separator), -1);
		for (int i = 0; i < fields.length; i++) {
			String part = i < parts.length && parts.length == fields.length ? parts[i].trim() : "";
			fields[i].setText(isValidField(part) ? part : "");
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (Text field : fields) {
			field.setEnabled(enabled);
		}
	}
}
