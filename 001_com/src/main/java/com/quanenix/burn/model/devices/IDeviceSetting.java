package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.BurnContext;

/**
 * The settings of one chip: its name, the burn context the view edits and the burners it offers.
 */
public interface IDeviceSetting {

	String getName();

	BurnContext getBurnContext();

	IBurnerContext getBurnerContext();

	IFrameSetting getFrameSetting();
}
