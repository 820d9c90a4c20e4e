package com.quanenix.loader.util;

/**
 * A packaging failure; the message is shown to the user.
 */
public class LoaderException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoaderException(String msg) {
		super(msg);
	}
}
