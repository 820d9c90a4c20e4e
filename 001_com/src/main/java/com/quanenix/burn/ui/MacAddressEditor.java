package com.quanenix.burn.ui;

import org.eclipse.swt.widgets.Composite;

/**
 * A MAC address in six fields of two hexadecimal digits.
 */
public class MacAddressEditor extends AddressEditor {

	public MacAddressEditor(Composite parent, int style) {
		super(parent, style, 6, ":", 2);
	}

	@Override
	protected boolean isValidField(String text) {
		return text.matches("[0-9a-fA-F]{1,2}");
	}

	public String getDisplayText() {
		return getFieldsText();
	}

	public void setText(String mac) {
		setFieldsText(mac);
	}
}
