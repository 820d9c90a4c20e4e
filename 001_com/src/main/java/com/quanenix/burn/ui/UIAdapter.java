/*
 * Gives every IUIAdapter method an empty body, so a subclass overrides only the controls it has
 * and the lock calls from BurnComposite do nothing for the rest.
 */
package com.quanenix.burn.ui;

import com.quanenix.burn.model.devices.IUIAdapter;
import com.quanenix.loader.model.PartitionItem;

/**
 * An IUIAdapter that does nothing; subclasses override what they handle.
 */
public class UIAdapter implements IUIAdapter {

	public void disableReloadButton() {
	}

	public void enableReloadButton() {
	}

	public void disableServerIPSelection() {
	}

	public void enableServerIPSelection() {
	}

	public void disableSerialSelection() {
	}

	public void enableSerialSelection() {
	}

	public void disableLocalChange() {
	}

	public void enableLocalChange() {
	}

	public void enableBoradChange() {
	}

	public void disableBoradChange() {
	}

	public void highLight(PartitionItem part) {
	}
}
