package com.quanenix.burn.model.define;

/**
 * A burner that checks the NAND flash for bad blocks; it works over the serial port only.
 */
public interface IChecker extends IBurner {
}
