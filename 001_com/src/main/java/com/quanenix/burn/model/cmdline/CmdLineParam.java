package com.quanenix.burn.model.cmdline;

/**
 * The values given on the burn command line (see CmdLineCommand); null when not given.
 */
public class CmdLineParam {
	private static String logFileParentPath;
	private String xmlPath;
	private String burnConfigPath;
	private String beforeBurningDelayTime;

	public static String getLogFileParentPath() {
		return logFileParentPath;
	}

	public String getXmlPath() {
		return xmlPath;
	}

	public String getBurnConfigPath() {
		return burnConfigPath;
	}

	public String getBeforeBurningDelayTime() {
		return beforeBurningDelayTime;
	}
}
