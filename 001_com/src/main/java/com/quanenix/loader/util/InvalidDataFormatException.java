package com.quanenix.loader.util;

/**
 * Invalid content in a partition table or an upgrade file list; the message is shown to the user.
 */
public class InvalidDataFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidDataFormatException(String msg) {
		super(msg);
	}
}
