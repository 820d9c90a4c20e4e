package com.quanenix.burn.utilitily;

import com.quanenix.burn.Messages;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.cmdline.CmdLineParam;

import java.util.Properties;

import org.eclipse.osgi.util.NLS;

/**
 * The key/value settings of the command line run (burn.config). They are held statically, so the
 * workers read what BurnConfig loaded.
 */
public class PropertiesUtility {

	private static final Properties PROPERTIES = new Properties();

	/**
	 * A new load (a BurnConfig) starts with no keys.
	 */
	public PropertiesUtility() {
		PROPERTIES.clear();
	}

	public void set(String key, String value) {
		PROPERTIES.setProperty(key.trim(), value.trim());
	}

	/**
	 * The value of the key, or null when it is not set.
	 */
	public static String queryForString(String key) {
		return PROPERTIES.getProperty(key);
	}

	/**
	 * The value of the key for this run: the one given on the command line, else burn.config's.
	 */
	protected String queryCmdLineForString(String key, CmdLineParam cmdLineParam) {
		String value = cmdLineParam == null ? null : cmdLineParam.getValue(key);
		return value == null || value.isEmpty() ? queryForString(key) : value;
	}

	/**
	 * As queryCmdLineForString, for the serial server's user name and password; an empty value on
	 * the command line wins too.
	 */
	protected String queryUserNameCmdLineParam(String key, CmdLineParam cmdLineParam) {
		String value = cmdLineParam == null ? null : cmdLineParam.getValue(key);
		return value == null ? queryForString(key) : value;
	}

	/**
	 * "true" in any case gives true; a missing value is logged as an input error and gives false.
	 */
	protected boolean getParamBoolValue(String keyName, String fileName) {
		String value = queryForString(keyName);
		if (value == null || value.isEmpty()) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_INPUT, keyName, fileName));
			return false;
		}
		return ConvertUtils.stringToBoolean(value);
	}

	/**
	 * A missing or non-numeric value is logged as an input error and gives -1.
	 */
	protected int getParamIntValue(String keyName, String fileName) {
		String value = queryForString(keyName);
		try {
			if (value != null) {
				return ConvertUtils.stringToInt(value);
			}
		} catch (NumberFormatException e) {
		}
		Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_INPUT, keyName, fileName));
		return -1;
	}
}
