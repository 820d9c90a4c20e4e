package com.quanenix.burn.model.burnBootByLib;

/**
 * The steps the bootrom library reports through its print callback. The ordinal is the native
 * step number, so the order must not change.
 */
public enum BootromStep {
	OPEN_SERIAL_COM, SEND_TYPE_FRAME, SEND_HEAD_DATA, SEND_AUX_CODE, SEND_PARAM_AREA, SEND_BOARD_FRAME, SEND_BOOT_IMAGE, WAIT_BOOT_RUN
}
