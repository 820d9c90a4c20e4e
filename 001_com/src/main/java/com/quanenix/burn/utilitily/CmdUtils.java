package com.quanenix.burn.utilitily;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs host commands.
 */
public class CmdUtils {

	/**
	 * The output of the command, or "" when it cannot be run.
	 */
	public static String getCmdResult(String command) {
		try {
			Process process = Runtime.getRuntime().exec(command);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = process.getInputStream()) {
				in.transferTo(out);
			}
			process.waitFor();
			return out.toString();
		} catch (IOException e) {
			return "";
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return "";
		}
	}
}
