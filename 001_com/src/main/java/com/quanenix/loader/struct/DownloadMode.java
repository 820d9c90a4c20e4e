/*
 * MODE_FLASH and MODE_FILE have ordinals 0 and 1; MODE_NUM, ordinal 2, equals the number of
 * constants before it.
 */
package com.quanenix.loader.struct;

public enum DownloadMode {
	MODE_FLASH, MODE_FILE, MODE_NUM
}
