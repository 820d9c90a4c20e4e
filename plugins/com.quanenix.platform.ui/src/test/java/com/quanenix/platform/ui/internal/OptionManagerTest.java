/*
 * Writes a small ini file into a temporary folder and checks how OptionManager reads it: lookups
 * by section and key, and null for anything absent, including a file that does not exist.
 */
package com.quanenix.platform.ui.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OptionManagerTest {

	@TempDir
	File dir;

	@Test
	void readsTheOptionOfItsSection() throws Exception {
		File ini = new File(dir, "Updater.ini");
		// Each line tests one rule: a key before any header, the same key in another section, ';'
		// and '#' comments, a header padded with spaces, a padded lower-case key, and a value that
		// itself holds '='.
		Files.writeString(ini.toPath(), "Product=Outside\n[Other]\nProduct=Wrong\n; Product=Comment\n"
				+ "[ Options ]\n# note\n  product = ToolPlatform \nUrl=http://127.0.0.1/a=b\n");
		OptionManager manager = new OptionManager(ini);
		manager.readFile();
		assertEquals("ToolPlatform", manager.getOption("Options", "Product"));
		assertEquals("http://127.0.0.1/a=b", manager.getOption("OPTIONS", "url"));
		// Keys written before the first header answer under the empty section name.
		assertEquals("Outside", manager.getOption("", "Product"));
		assertNull(manager.getOption("Options", "Missing"));
		assertNull(manager.getOption("Missing", "Product"));
	}

	@Test
	void aMissingFileHasNoOption() {
		OptionManager manager = new OptionManager(new File(dir, "none.ini"));
		manager.readFile();
		assertNull(manager.getOption("Options", "Product"));
	}
}
