/*
 * Builds a throwaway copy of the assembled program, adds the test bundle to it and writes
 * external-tool fixtures, then runs it once with the list of test classes found on disk. The
 * program runs those tests itself and writes one report line per test, which becomes one JUnit
 * dynamic test. The report is read only after the program exits or is killed after 600 seconds.
 * When DISPLAY is unset or empty, a private Xvfb is started first and stopped in the finally
 * block.
 */
package com.quanenix.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Starts a copy of the assembled program with the test bundle under $DISPLAY or a private Xvfb;
 * one result per test that ran inside it. StartTest runs first (it answers the first start's chip
 * prompt).
 */
class ProductIT {

	@TestFactory
	List<DynamicTest> testsInTheRunningProgram() throws Exception {
		// install.dir must name an assembled tree containing run.sh; all later writes go to the
		// copy, so the install itself stays untouched.
		Path install = Paths.get(System.getProperty("install.dir")).toAbsolutePath();
		assertTrue(Files.isRegularFile(install.resolve("run.sh")), "program not assembled at " + install);
		Path work = Files.createTempDirectory("toolplatform-it");
		Path copy = work.resolve("ToolPlatform");
		copyTree(install, copy);
		Files.copy(Paths.get(System.getProperty("test.bundle")), copy.resolve("plugins/com.quanenix.tests.jar"));
		// Appends an Equinox bundles.info entry (name, version, location, start level 5, started)
		// so the copy loads and starts the test bundle.
		Files.writeString(copy.resolve("configuration/org.eclipse.equinox.simpleconfigurator/bundles.info"),
				"com.quanenix.tests,1.0.0,plugins/com.quanenix.tests.jar,5,true\n", StandardOpenOption.APPEND);
		// external tools for ToolsTest (read once, at the start): Viewer for Branch12_A, Probe for Branch3; the exe
		// leaves "started" beside it
		Path external = copy.resolve("ExternalTools");
		Files.writeString(external.resolve("tools.xml"), "<tools><tool nameEN=\"Viewer\"><descEN>Shows the board's log.</descEN>"
				+ "<exePath>viewer.sh</exePath><docEN>viewer.txt</docEN><chipName>Branch12_A</chipName></tool>"
				+ "<tool nameEN=\"Probe\"><exePath>viewer.sh</exePath><chipName>Branch3</chipName></tool></tools>");
		Files.writeString(external.resolve("viewer.sh"), "#!/bin/sh\ntouch started\n");
		external.resolve("viewer.sh").toFile().setExecutable(true);
		Files.writeString(external.resolve("viewer.txt"), "Viewer\n");

		Path classes = Paths.get(System.getProperty("test.classes"));
		List<String> names;
		try (Stream<Path> files = Files.walk(classes)) {
			// Turns paths such as com/quanenix/tests/StartTest.class into
			// com.quanenix.tests.StartTest, dropping nested classes ($). The first sort key is
			// false only for StartTest, so it comes first and the rest follow alphabetically.
			names = files.map(p -> classes.relativize(p).toString())
					.filter(p -> p.endsWith("Test.class") && !p.contains("$"))
					.map(p -> p.substring(0, p.length() - 6).replace(File.separatorChar, '.'))
					.sorted(Comparator.comparing((String n) -> !n.endsWith(".StartTest")).thenComparing(n -> n))
					.collect(Collectors.toList());
		}
		Path report = work.resolve("report.txt");
		Path output = work.resolve("output.log");

		Process xvfb = null;
		String display = System.getenv("DISPLAY");
		if (display == null || display.isEmpty()) {
			// Derives a display number from the pid in the range 100 to 499; pid 1234 gives 1234 %
			// 400 = 34, so ":134".
			display = ":" + (100 + ProcessHandle.current().pid() % 400);
			xvfb = new ProcessBuilder("Xvfb", display, "-screen", "0", "1280x1024x24", "-nolisten", "tcp")
					.redirectErrorStream(true).redirectOutput(work.resolve("xvfb.log").toFile()).start();
			// A fixed wait gives Xvfb time to start; the isAlive check only catches an Xvfb that
			// has already exited.
			Thread.sleep(1500);
			assertTrue(xvfb.isAlive(), "Xvfb did not start (apt-get install xvfb)");
		}
		try {
			ProcessBuilder pb = new ProcessBuilder("sh", copy.resolve("run.sh").toString()).redirectErrorStream(true)
					.redirectOutput(output.toFile());
			pb.environment().put("DISPLAY", display);
			int tftpPort;
			// Asks the OS for an unused UDP port and closes the socket at once, so the number can
			// go to both the board and the program.
			try (java.net.DatagramSocket free = new java.net.DatagramSocket(0)) {
				tftpPort = free.getLocalPort();
			}
			// the board stand-in: its flash image, and the program's TFTP server it fetches from
			pb.environment().put("BOARD_FLASH", work.resolve("board-flash.img").toString());
			pb.environment().put("BOARD_TFTP_PORT", String.valueOf(tftpPort));
			pb.environment().put("JAVA_OPTS", "-Dquanenix.tests=" + String.join(",", names)
					+ " -Dquanenix.tests.report=" + report + " -Dorg.quanenix.tftp.port=" + tftpPort + " "
					+ System.getProperty("product.java.opts", ""));
			pb.environment().put("TOOLPLATFORM_DATA", work.resolve("workspace").toString());
			// Puts this JVM's bin directory first on PATH so run.sh finds the same java.
			pb.environment().put("PATH",
					Paths.get(System.getProperty("java.home"), "bin") + File.pathSeparator + System.getenv("PATH"));
			Process program = pb.start();
			// On timeout the process is killed, and any report it wrote up to that point is still
			// read below.
			if (!program.waitFor(600, TimeUnit.SECONDS)) {
				program.destroyForcibly();
			}
		} finally {
			if (xvfb != null) {
				xvfb.destroy();
			}
		}
		// The full output is read once and attached to every failing test's message.
		String out = Files.exists(output) ? Files.readString(output, StandardCharsets.UTF_8) : "";
		if (!Files.exists(report)) {
			fail("the program wrote no test report; its output:\n" + out);
		}
		List<DynamicTest> tests = new ArrayList<>();
		for (String line : Files.readAllLines(report, StandardCharsets.UTF_8)) {
			// A report line is status, tab, test name, then optional escaped details; limit 3
			// keeps tabs inside the details.
			String[] f = line.split("\t", 3);
			String details = f.length > 2 ? f[2].replace("\\n", "\n").replace("\\t", "\t").replace("\\\\", "\\") : "";
			tests.add(DynamicTest.dynamicTest(f[1], () -> {
				// Any status other than exactly PASS fails the test.
				if (!f[0].equals("PASS")) {
					fail(f[0] + " " + details + "\n--- program output ---\n" + out);
				}
			}));
		}
		return tests;
	}

	private static void copyTree(Path from, Path to) throws IOException {
		// Files.walk visits a directory before its contents, so each target directory exists
		// before its files are copied.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				String relative = from.relativize(p).toString();
				// what a run of the program in place left behind (chosen chip, workspace) is not copied
				if (relative.startsWith("configuration/.settings") || relative.startsWith("workspace")) {
					continue;
				}
				Path target = to.resolve(relative);
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
		// Sets the execute bit on run.sh again, because the copy made above does not set it.
		to.resolve("run.sh").toFile().setExecutable(true);
	}
}
