package com.quanenix.burn.model.devices;

/**
 * A tab control that is handed the view's IUIAdapter.
 */
public interface IUIAdapterable {

	void setUIAdapter(IUIAdapter adapter);
}
