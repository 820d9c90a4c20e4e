package com.quanenix.burn.model.devices;

import com.quanenix.loader.model.PartitionItem;

/**
 * Lets a running job lock and unlock the view's settings and point at the partition in work.
 */
public interface IUIAdapter {

	void disableReloadButton();

	void enableReloadButton();

	void disableServerIPSelection();

	void enableServerIPSelection();

	void disableSerialSelection();

	void enableSerialSelection();

	void disableLocalChange();

	void enableLocalChange();

	void enableBoradChange();

	void disableBoradChange();

	void highLight(PartitionItem part);
}
