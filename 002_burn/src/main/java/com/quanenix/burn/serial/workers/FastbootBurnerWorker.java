package com.quanenix.burn.serial.workers;

import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.IFrameSetting;

import java.util.Locale;

/**
 * A worker bound to a burner. It keeps the last error, DDR-check and bad-block lines the bootrom
 * library printed, so that a failed step can report them.
 */
public class FastbootBurnerWorker extends AbstractBurnerWorker {

	private static String errorReceive;
	private static String ddrCheckReceive;
	private static String skipBadBlockReceive;

	public FastbootBurnerWorker(IFrameSetting frameSetting, IBurner burner) {
		super(frameSetting);
		this.burner = burner;
	}

	protected static void setErrorReceive(String text) {
		if (text != null && (text.toLowerCase(Locale.ROOT).contains("error") || text.toLowerCase(Locale.ROOT).contains("fail"))) {
			errorReceive = text;
		}
	}

	protected static void setDdrCheckSerialReceive(String text) {
		if (text != null && text.contains("DDR")) {
			ddrCheckReceive = text;
		}
	}

	protected static void setSkipBadBlockReceive(String text) {
		if (text != null && text.toLowerCase(Locale.ROOT).contains("bad block")) {
			skipBadBlockReceive = text;
		}
	}

	/**
	 * Reports that step failed, with the library's last error, DDR-check and bad-block lines.
	 */
	protected void printErrorLog(String step) {
		returnError("Failed to " + step + "!");
		for (String text : new String[] { errorReceive, ddrCheckReceive, skipBadBlockReceive }) {
			if (text != null) {
				warningln(text.trim());
			}
		}
		errorReceive = null;
		ddrCheckReceive = null;
		skipBadBlockReceive = null;
	}
}
