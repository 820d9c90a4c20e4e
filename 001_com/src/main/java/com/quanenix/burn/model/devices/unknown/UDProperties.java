package com.quanenix.burn.model.devices.unknown;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The definition of one chip, read from the chip definitions file chips.properties beside this
 * class, whose keys are "&lt;chip name&gt;.&lt;property&gt;". Chip names match ignoring case.
 */
public class UDProperties {
	private static final Properties DEFINITIONS = new Properties();

	static {
		try (InputStream in = UDProperties.class.getResourceAsStream("chips.properties")) {
			DEFINITIONS.load(in);
		} catch (IOException e) {
		}
	}

	/**
	 * "&lt;chip name&gt;." as written in the file, or null for a chip the file does not define.
	 */
	private final String prefix;

	public UDProperties(String chipName) {
		String found = null;
		for (String key : DEFINITIONS.stringPropertyNames()) {
			String chip = key.substring(0, key.indexOf('.'));
			if (chip.equalsIgnoreCase(chipName)) {
				found = chip + ".";
				break;
			}
		}
		prefix = found;
	}

	public boolean isDefined() {
		return prefix != null;
	}

	/**
	 * The value of the property, or null when the chip or the property is not defined.
	 */
	public String queryForString(String key) {
		return prefix == null ? null : DEFINITIONS.getProperty(prefix + key);
	}

	public boolean isTrue(String key) {
		return Boolean.parseBoolean(queryForString(key));
	}
}
