package com.quanenix.burn.model;

/**
 * Whether the board runs a conditional-access (CA) platform.
 */
public enum PlatformType {
	NonCA, CA
}
