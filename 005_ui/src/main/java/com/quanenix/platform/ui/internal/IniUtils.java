/*
 * Reads and writes single keys of the platform's configuration/config.ini, found under the install
 * location. findConfigFile resolves the path. getIniConfiguration and updateIniConfiguration
 * return early when it is missing and otherwise delegate to getSetting and updateSetting, which
 * treat the file as java.util.Properties. Failures are logged through the core logger rather than
 * thrown, so callers see an empty string or an unchanged file.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.ui.PlatformUIActivator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Eclipse config.ini 操作辅助类.
 * 
 * 
 */
public class IniUtils {

	/**
	 * Key of the framework locale setting, read and written by LanguageManager.
	 */
	public static final String NL_KEY = "osgi.nl";

	public static final String DEFAULT_ECLIPSE_INI = "eclipse.ini";

	public static final String DEFAULT_ECLIPSE_CONFIG_INI = "config.ini";

	/**
	 * Returns the file configuration/config.ini under the install directory, taken from the path
	 * part of the install location URL, or null when either the directory or that file does not
	 * exist.
	 */
	public static File findConfigFile() {
		Location loc = Platform.getInstallLocation();
		URL url = loc.getURL();
		String path = url.getFile();
		File f = new File(path);
		if (f.exists()) {
			File conf = new File(f, "configuration" + File.separator
					+ DEFAULT_ECLIPSE_CONFIG_INI);
			if (conf.exists()) {
				return conf;
			}
		}
		return null;
	}

	/**
	 * 更新config.ini中的一个配置项.
	 * 
	 * @param name
	 *            配置项key.
	 * @param value
	 *            配置项value.
	 */
	public static void updateIniConfiguration(String name, String value) {
		// Read ini file
		File ini = IniUtils.findConfigFile();
		if (ini != null && ini.exists()) {
			updateSetting(ini, name, value);
		}
	}

	/**
	 * 取value.
	 * 
	 * @param name
	 *            配置项key.
	 */
	public static String getIniConfiguration(String name) {
		// Read ini file
		String ret = "";
		File ini = IniUtils.findConfigFile();
		if (ini != null && ini.exists()) {
			ret = getSetting(ini, name);
		}
		return ret;
	}

	/**
	 * Loads the whole file as Properties and returns the value as a string, or "" when the key is
	 * absent or reading fails, so a missing key and an empty value look the same to callers.
	 */
	public static String getSetting(File iniFile, String name) {
		String ret = "";
		FileInputStream propFile = null;
		try {
			propFile = new FileInputStream(iniFile);
			Properties prop = new Properties();
			prop.load(propFile);
			if (prop.get(name) != null) {
				ret = String.valueOf(prop.get(name));
			}
		} catch (Exception e1) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault())
					.logError(e1.getMessage(), e1);
		} finally {
			if (propFile != null) {
				try {
					propFile.close();
				} catch (IOException e4) {
					PlatformCoreActivator.getLogger(
							PlatformUIActivator.getDefault()).logError(
							e4.getMessage(), e4);
				}
			}
		}
		return ret;
	}

	/**
	 * Reads all properties, sets one and rewrites the whole file; a read or close failure returns
	 * before the output stream is opened, so the file is not truncated. Properties.store writes
	 * plain key/value lines plus a timestamp comment, so earlier comments and key order are not
	 * kept.
	 */
	public static void updateSetting(File iniFile, String name, String value) {
		Properties prop = null;
		FileInputStream propFile = null;
		try {
			propFile = new FileInputStream(iniFile);
			prop = new Properties();
			prop.load(propFile);
			prop.put(name, value);
		} catch (Exception e1) {
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault())
					.logError(e1.getMessage(), e1);
			// Reading failed; leave the file untouched
			return;
		} finally {
			try {
				if (propFile != null) {
					propFile.close();
				}
			} catch (IOException e4) {
				PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault())
						.logError(e4.getMessage(), e4);
				return;
			}
		}
		if (prop != null && prop.size() > 0) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(iniFile);
				prop.store(fos, null);
			} catch (Exception fe) {
				PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault())
						.logError(fe.getMessage(), fe);
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault())
							.logError(e.getMessage(), e);
				}
			}
		}

	}

}
