package com.quanenix.burn.model.receive;

/**
 * The board did not finish a command in time.
 */
public class ReceiveTimeOutException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReceiveTimeOutException(String message) {
		super(message);
	}
}
