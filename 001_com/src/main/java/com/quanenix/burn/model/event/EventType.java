package com.quanenix.burn.model.event;

/**
 * The job a FastbootEvent reports on.
 */
public enum EventType {
	BURN, ERASE, UPLOAD, CREATE_IMAGE, CHECK_SUM, DDR_BURN
}
