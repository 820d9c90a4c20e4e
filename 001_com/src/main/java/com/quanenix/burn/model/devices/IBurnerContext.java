package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.define.IBurner;

/**
 * The burners of a chip, in tab order.
 */
public interface IBurnerContext {

	IBurner[] getBurners();
}
