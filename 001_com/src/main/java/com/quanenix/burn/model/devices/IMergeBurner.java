package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.define.IBurner;

/**
 * A burner that merges partition images into one image; it needs no board.
 */
public interface IMergeBurner extends IBurner {
}
