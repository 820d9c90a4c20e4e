package com.quanenix.burn.model.cmdline;

/**
 * Why a command-line burn failed; the code is the exit status.
 */
public enum BurnStatus {
	BURN_BOOT_FAILED(1), BURN_PARTITION_FAILED(2), INIT_TRANSFER_WAY_FAILED(3);

	private final int errorCode;

	private BurnStatus(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
