package com.quanenix.loader.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Creates the loader's controls in the look of the form toolkit last set, which the view or
 * dialog sets before building its controls.
 */
public class ControlFactory {

	private static FormToolkit toolkit;

	public static void setFormToolkit(FormToolkit formToolkit) {
		toolkit = formToolkit;
	}

	public static Group createGroup(Composite parent, String title, int numColumns) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayout(new GridLayout(numColumns, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return group;
	}

	/**
	 * A composite with a StackLayout.
	 */
	public static Composite createStackComposite(Composite parent, int gridDataStyle) {
		Composite composite = toolkit.createComposite(parent);
		composite.setLayout(new StackLayout());
		composite.setLayoutData(new GridData(gridDataStyle));
		return composite;
	}

	/**
	 * @param key kept as the button's data
	 */
	public static Button createRadioButton(Composite parent, String text, String key, SelectionListener listener) {
		Button button = toolkit.createButton(parent, text, SWT.RADIO);
		button.setData(key);
		button.addSelectionListener(listener);
		return button;
	}

	/**
	 * Gives the composite and all controls in it the toolkit's look.
	 */
	public static void adaptComposit(Composite composite) {
		toolkit.adapt(composite);
		for (Control child : composite.getChildren()) {
			if (child instanceof Composite) {
				adaptComposit((Composite) child);
			} else {
				toolkit.adapt(child, true, true);
			}
		}
	}

	/**
	 * The label gets a GridData.
	 */
	public static Label createLabel(Composite parent, String text) {
		Label label = toolkit.createLabel(parent, text);
		label.setLayoutData(new GridData());
		return label;
	}

	public static Text createTextField(Composite parent, int style) {
		return toolkit.createText(parent, "", style);
	}

	public static Text createTsTextField(Composite parent, int style, int widthHint) {
		Text text = createTextField(parent, style);
		GridData gd = new GridData();
		gd.widthHint = widthHint;
		text.setLayoutData(gd);
		return text;
	}

	public static Button createPushButton(Composite parent, String text) {
		return toolkit.createButton(parent, text, SWT.PUSH);
	}

	/**
	 * Selects selectedItem, or the first item when it is null.
	 */
	public static CCombo createSelectCCombo(Composite parent, String[] items, String selectedItem, int style) {
		CCombo combo = new CCombo(parent, style);
		toolkit.adapt(combo, true, true);
		combo.setItems(items);
		combo.select(selectedItem == null ? 0 : combo.indexOf(selectedItem));
		return combo;
	}
}
