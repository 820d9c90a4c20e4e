package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.define.IBurner;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabItem;

/**
 * The tab of a burner in the view.
 */
public interface ITab {

	String getTitle();

	void bindTabItem(TabItem tabItem);

	Control createControl(Composite parent, int style, IBurner burner);
}
