package com.quanenix.burn.ui;

import com.quanenix.burn.model.devices.ITab;

import org.eclipse.swt.widgets.TabItem;

/**
 * A burner's tab with its title; subclasses make the control.
 */
public abstract class BurnerTab implements ITab {

	private final String title;
	private TabItem tabItem;

	public BurnerTab(String title) {
		this.title = title;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void bindTabItem(TabItem tabItem) {
		this.tabItem = tabItem;
	}

	public TabItem getTabItem() {
		return tabItem;
	}
}
