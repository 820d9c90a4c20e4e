package com.quanenix.burn.model.devices;

/**
 * Values of the boot frames exchanged with the board's bootrom.
 */
public interface IFrameSetting {
}
