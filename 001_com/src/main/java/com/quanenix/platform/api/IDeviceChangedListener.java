package com.quanenix.platform.api;

import com.quanenix.platform.api.chips.Chip;

public interface IDeviceChangedListener {

	/**
	 * @param chip the new current chip, null when no known chip is current
	 */
	void deviceChanged(Chip chip);
}
