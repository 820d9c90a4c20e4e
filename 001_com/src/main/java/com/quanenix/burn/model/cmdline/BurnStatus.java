package com.quanenix.burn.model.cmdline;

/**
 * Why a command-line burn failed; the code is the exit status. INVALID_PARAMETER: a wrong
 * command line or burn.config.
 */
public enum BurnStatus {
	BURN_BOOT_FAILED(1), BURN_PARTITION_FAILED(2), INIT_TRANSFER_WAY_FAILED(3), INVALID_PARAMETER(4);

	private final int errorCode;

	private BurnStatus(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
