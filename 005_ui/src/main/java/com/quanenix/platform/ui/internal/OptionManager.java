package com.quanenix.platform.ui.internal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an INI file: "[section]" lines, "key=value" lines, ";" or "#" comments. Section and key
 * names are not case-sensitive.
 */
public class OptionManager {

	private final File file;
	private final Map<String, String> options = new HashMap<String, String>();

	public OptionManager(File file) {
		this.file = file;
	}

	/**
	 * An unreadable file leaves no option.
	 */
	public void readFile() {
		options.clear();
		String section = "";
		try {
			for (String line : Files.readAllLines(file.toPath(), Charset.defaultCharset())) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim().toLowerCase();
				} else if (line.indexOf('=') > 0 && !line.startsWith(";") && !line.startsWith("#")) {
					int eq = line.indexOf('=');
					options.put(section + "\n" + line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
				}
			}
		} catch (IOException e) {
			options.clear();
		}
	}

	/**
	 * null when the section or key is absent.
	 */
	public String getOption(String section, String key) {
		return options.get(section.toLowerCase() + "\n" + key.toLowerCase());
	}
}
