/*
 * Checks what RegisterUtils reads from licence maps built here and from the shipped features'
 * p2.inf files.
 */
package com.quanenix.platform.ui.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The rules of registration codes and trial licences: the shipped tools are trials that refuse a wrong code.
 */
class RegisterUtilsTest {

	@Test
	void theLicenceNamesTheTrialLimit() {
		assertEquals("5 times", RegisterUtils.getUsageLimit(licence("counter:5")));
		// 9000 over 3600 is 2.5, so an ellapse limit counts seconds and is shown in hours.
		assertEquals("2.5 hours", RegisterUtils.getUsageLimit(licence("ellapse:9000")));
		assertFalse(RegisterUtils.isUnlimited(licence("ellapse:9000")));
	}

	@Test
	void theShippedToolsAreTrials() throws Exception {
		for (String feature : new String[] { "com.quanenix.burn.feature", "com.quanenix.loader.feature" }) {
			Properties inf = new Properties();
			// The relative path needs the plugin project as working directory, two levels below
			// the features folder.
			try (FileReader in = new FileReader("../../features/" + feature + "/p2.inf")) {
				inf.load(in);
			}
			Map<String, String> tool = new HashMap<>();
			// Reads properties.0.name/value, properties.1 and so on, stopping at the first missing
			// index, into the key/value map the licence helpers take.
			for (int i = 0; inf.containsKey("properties." + i + ".name"); i++) {
				tool.put(inf.getProperty("properties." + i + ".name"), inf.getProperty("properties." + i + ".value"));
			}
			assertTrue(RegisterUtils.decodeLicType(tool).startsWith("ellapse:"), feature);
			assertFalse(RegisterUtils.isUnlimited(tool) || TestBuildUtils.isTestBuild(tool), feature);
			assertFalse(RegisterUtils.isValidRegisterCode(tool, "0123-4567-89AB-CDEF"), feature);
		}
	}

	private static Map<String, String> licence(String text) {
		// lic.type is the text run through RC4.rc4 with a fixed key and then Base64-encoded, the
		// form getUsageLimit reads back.
		return Map.of("build.time", "7", "lic.type", java.util.Base64.getEncoder()
				.encodeToString(new RC4("_lic_key7").rc4(text.getBytes(StandardCharsets.UTF_8))));
	}
}
