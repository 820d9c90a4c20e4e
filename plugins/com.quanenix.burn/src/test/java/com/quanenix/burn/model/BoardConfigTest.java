/*
 * Checks that a board configuration parses from its comma form and prints back to it, and how
 * lists of them are saved and loaded through the fastboot preferences.
 */
package com.quanenix.burn.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quanenix.burn.preferences.FastbootPreferences;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Board configurations as the view saves them: "mac,ip,mask,gateway", several joined by ';'.
 */
class BoardConfigTest {

	private static final String FIRST = "00:11:22:33:44:56,10.1.1.20,255.255.255.0,10.1.1.1";
	private static final String SECOND = "00:11:22:33:44:58,10.0.0.20,255.0.0.0,10.0.0.1";

	@Test
	void convertReadsWhatToStringWrites() {
		BoardConfig config = BoardConfig.convert(FIRST);
		assertEquals("00:11:22:33:44:56", config.getMac());
		assertEquals("10.1.1.20", config.getIp());
		assertEquals("255.255.255.0", config.getSubnetMask());
		assertEquals("10.1.1.1", config.getGateway());
		assertEquals(FIRST, config.toString());

		// Fewer than four fields, an empty fourth field or an empty string each give null.
		assertNull(BoardConfig.convert("00:11:22:33:44:56,10.1.1.20,255.255.255.0"));
		assertNull(BoardConfig.convert("00:11:22:33:44:56,10.1.1.20,255.255.255.0,"));
		assertNull(BoardConfig.convert(""));
	}

	@Test
	void saveJoinsAndLoadSkipsEmptyEntries() {
		List<BoardConfig> configs = Arrays.asList(BoardConfig.convert(FIRST), BoardConfig.convert(SECOND));
		// save joins entries with ';' and adds no leading separator.
		assertEquals(FIRST + ";" + SECOND, BoardConfig.save(configs));

		// The view appends ";" + entry, so the stored list starts with an empty entry.
		FastbootPreferences.CONFIG.setClientWholeConfig(";" + FIRST + ";" + SECOND);
		// load reads the list from FastbootPreferences.CONFIG, set just above, and drops the empty
		// leading entry, so two remain.
		List<BoardConfig> loaded = BoardConfig.load();
		assertEquals(2, loaded.size());
		assertEquals(SECOND, loaded.get(1).toString());

		// The shared preference is left empty when the test ends.
		FastbootPreferences.CONFIG.setClientWholeConfig("");
		assertEquals(0, BoardConfig.load().size());
	}
}
