/*
 * Writes error messages with their cause, and info messages, to a log.
 */
package com.quanenix.platform.api;

public interface ILog2 {

	void logError(String message, Throwable e);

	void logInfo(String message);
}
