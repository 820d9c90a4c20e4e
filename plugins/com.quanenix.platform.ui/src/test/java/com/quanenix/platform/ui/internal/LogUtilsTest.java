/*
 * Checks that LogUtils.queryLogs parses a platform .log file into one Log per ENTRY, mapping
 * plugin ids to tool names, and filters by tool name, level and a time window given in a
 * conditions map. Message lines are joined until the blank line, and STACK and SUBENTRY lines join
 * the entry they follow.
 */
package com.quanenix.platform.ui.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanenix.platform.core.log.Log;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogUtilsTest {

	@TempDir
	File dir;

	@Test
	void readsThePlatformLogFilteredByToolLevelAndTime() throws Exception {
		File log = new File(dir, ".log");
		// Three entries follow the SESSION header: the burn plugin at severity 1 with a two-line
		// message, the loader at 4 with a stack trace, and a platform plugin at 2 with a SUBENTRY.
		Files.writeString(log.toPath(), "!SESSION 2024-03-01 09:00:00.000 ----\neclipse.buildId=unknown\n\n"
				+ "!ENTRY com.quanenix.burn 1 0 2024-03-01 10:00:00.000\n!MESSAGE Burn started\non board 1\n\n"
				+ "!ENTRY com.quanenix.loader 4 0 2024-03-02 11:00:00.000\n!MESSAGE Loader failed\n!STACK 0\n"
				+ "java.io.IOException: x\n\tat a.b(C.java:1)\n\n"
				+ "!ENTRY org.eclipse.ui 2 0 2024-03-03 12:00:00.000\n!MESSAGE Other\n!SUBENTRY 1 org.eclipse.ui 2 0 2024-03-03\n"
				+ "!MESSAGE Child\n");
		// Plugin ids map to tool names; an id not in the map keeps the id as its tool name.
		Map<String, String> tools = Map.of("com.quanenix.burn", "BurnTool", "com.quanenix.loader", "LoaderTool");

		List<Log> all = LogUtils.queryLogs(log, tools, new HashMap<String, Object>());
		// The SESSION block and the SUBENTRY add no entries, so there are three.
		assertEquals(3, all.size());
		assertEquals("BurnTool", all.get(0).getToolName());
		// The message's second line is kept, joined by a newline.
		assertEquals("Burn started\non board 1", all.get(0).getMessage());
		assertEquals("Loader failed", all.get(1).getMessage());
		assertEquals("org.eclipse.ui", all.get(2).getToolName());
		// Severity 2 is reported as WARNING.
		assertEquals("WARNING", all.get(2).getLevel());

		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("tool.name", List.of("BurnTool", "LoaderTool"));
		conditions.put("log.level", "ERROR");
		// Tool names are matched against a list and the level as a single name; only the loader's
		// entry is ERROR.
		assertEquals("Loader failed", LogUtils.queryLogs(log, tools, conditions).get(0).getMessage());

		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		conditions.clear();
		// The window runs from the start of the second entry's day to one millisecond before the
		// next day, so only the second entry falls inside.
		conditions.put("starttime", day.parse("2024-03-02").getTime());
		conditions.put("endtime", day.parse("2024-03-03").getTime() - 1);
		assertEquals(List.of(all.get(1).getDate()),
				LogUtils.queryLogs(log, tools, conditions).stream().map(Log::getDate).toList());
	}
}
