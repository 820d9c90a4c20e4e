package com.quanenix.burn.model;

/**
 * Checksum algorithms of the checksum tab.
 */
public enum AlgorithmType {
	CUMULATIVE_SUM, CRC16
}
