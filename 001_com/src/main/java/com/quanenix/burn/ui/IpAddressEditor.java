package com.quanenix.burn.ui;

import org.eclipse.swt.widgets.Composite;

/**
 * An IPv4 address (IP, subnet mask, gateway) in four decimal fields of 0 to 255.
 */
public class IpAddressEditor extends AddressEditor {

	public IpAddressEditor(Composite parent, int style) {
		super(parent, style, 4, ".", 3);
	}

	@Override
	protected boolean isValidField(String text) {
		return text.matches("\\d{1,3}") && Integer.parseInt(text) <= 255;
	}

	public String getDisplayAddress() {
		return getFieldsText();
	}

	public void setAddress(String address) {
		setFieldsText(address);
	}
}
