package com.quanenix.burn.model.devices;

/**
 * Told when another chip's settings apply.
 */
public interface IDeviceListener {

	void deviceChanged(IDeviceSetting device);
}
