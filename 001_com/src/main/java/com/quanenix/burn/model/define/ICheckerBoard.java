package com.quanenix.burn.model.define;

/**
 * A burner that checks how the board starts up; it works over the serial port only.
 */
public interface ICheckerBoard extends IBurner {
}
