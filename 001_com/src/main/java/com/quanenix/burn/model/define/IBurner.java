package com.quanenix.burn.model.define;

import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.devices.ITab;

/**
 * One kind of job on the board (burn by partition, board check, ...), shown as a tab of the view.
 */
public interface IBurner {

	BurnContext getBurnContext();

	ITab getTab();
}
