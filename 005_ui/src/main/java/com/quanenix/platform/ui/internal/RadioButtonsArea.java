package com.quanenix.platform.ui.internal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * A row of radio buttons, each a {label, value} pair, in a titled group when a title is given.
 * None is selected until setSelectedButton is called.
 */
public class RadioButtonsArea {

	private final Button[] buttons;
	private final String[] values;

	public RadioButtonsArea(Composite parent, String title, int cols, String[][] labelsAndValues) {
		Composite area;
		if (title != null) {
			area = new Group(parent, SWT.NONE);
			((Group) area).setText(title);
		} else {
			area = new Composite(parent, SWT.NONE);
		}
		area.setLayout(new GridLayout(cols, true));
		area.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		buttons = new Button[labelsAndValues.length];
		values = new String[labelsAndValues.length];
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new Button(area, SWT.RADIO);
			buttons[i].setText(labelsAndValues[i][0]);
			values[i] = labelsAndValues[i][1];
		}
	}

	public void setSelectedButton(int index) {
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setSelection(i == index);
		}
	}

	/**
	 * -1 when no button is selected.
	 */
	public int getSeletedIndex() {
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].getSelection()) {
				return i;
			}
		}
		return -1;
	}

	public String getSelectedValue() {
		int index = getSeletedIndex();
		return index < 0 ? null : values[index];
	}
}
