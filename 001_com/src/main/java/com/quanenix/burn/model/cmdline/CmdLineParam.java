package com.quanenix.burn.model.cmdline;

import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.loader.model.CommonAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The values given on the burn command line (see CmdLineCommand): args[0] is the command, a
 * "key=value" argument gives a key (the burn.config keys BurnConfig reads with the command line win
 * over the file's), and the other arguments are the command's operands, in order. The keys config
 * (the burn.config file), log (the log folder), xmlPath and beforeBurningDelayTime are read here; a
 * value not given is null.
 */
public class CmdLineParam extends CommonAdapter {
	public static final String KEY_CONFIG = "config";
	public static final String KEY_LOG = "log";
	public static final String KEY_BEFORE_BURNING_DELAY_TIME = "beforeBurningDelayTime";

	private static String logFileParentPath;
	private final Properties values = new Properties();
	private final List<String> operands = new ArrayList<String>();

	public CmdLineParam(String[] args) {
		for (int i = 1; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			if (equals > 0) {
				values.setProperty(args[i].substring(0, equals).trim(), args[i].substring(equals + 1).trim());
			} else {
				operands.add(args[i]);
			}
		}
		logFileParentPath = getValue(KEY_LOG);
	}

	public static String getLogFileParentPath() {
		return logFileParentPath;
	}

	/**
	 * The value of a key given on the command line, null when it was not given.
	 */
	public String getValue(String key) {
		return values.getProperty(key);
	}

	/**
	 * The operands, in the order given.
	 */
	public String[] getOperands() {
		return operands.toArray(new String[operands.size()]);
	}

	public String getXmlPath() {
		return getValue(BurnConfig.KEY_XMLPATH);
	}

	public String getBurnConfigPath() {
		return getValue(KEY_CONFIG);
	}

	public String getBeforeBurningDelayTime() {
		return getValue(KEY_BEFORE_BURNING_DELAY_TIME);
	}
}
