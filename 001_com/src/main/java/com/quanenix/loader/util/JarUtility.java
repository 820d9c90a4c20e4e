package com.quanenix.loader.util;

import java.io.File;

/**
 * Where the command line program is installed.
 */
public class JarUtility {

	/**
	 * The directory of the jar that holds this class (the class folder itself when run from
	 * classes), without a trailing separator; "." when the location is unknown.
	 */
	public static String getJarDir() {
		try {
			File location = new File(JarUtility.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return (location.isFile() ? location.getParentFile() : location).getPath();
		} catch (Exception e) {
			return ".";
		}
	}
}
