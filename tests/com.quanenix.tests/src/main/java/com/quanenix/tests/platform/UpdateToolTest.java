/*
 * Covers two update paths. The first test runs Help > Update Tools and reads the command line
 * recorded in Updater.log in the install directory. The second builds repositories with
 * Repositories.zip, wraps each in an .upd file in the install's updates folder, lets
 * UpdateFileChecker list them, and lets UpdateFileInstaller install them through p2.
 */
package com.quanenix.tests.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.ui.internal.Encrypter;
import com.quanenix.platform.ui.update.UpdateFileChecker;
import com.quanenix.platform.ui.update.UpdateFileInstaller;
import com.quanenix.tests.UI;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;

/**
 * Help > Update Tools starts the external updater (its stand-in records the command) with the
 * installed tools; downloaded update files (.upd) are checked and installed through p2.
 */
class UpdateToolTest {

	static final String LOADER = "com.quanenix.loader.feature.feature.group";

	/**
	 * The install location as a local directory, where Updater.log and the updates folder live.
	 */
	static final File INSTALL = new File(Platform.getInstallLocation().getURL().getFile());

	@Test
	void theUpdaterIsStartedWithTheInstalledTools() throws Exception {
		File log = new File(INSTALL, "Updater.log");
		// Deleting any old log first makes the poll below end only on a log written by this run.
		log.delete();
		// the language the install ships (osgi.nl=en_US), with none chosen
		UI.run(() -> ((ActionContributionItem) ((MenuManager) ((WorkbenchWindow) PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow()).getMenuManager().find("help")).find("com.quanenix.updatetool"))
				.getAction().run());
		for (int i = 0; i < 100 && !log.exists(); i++) {
			Thread.sleep(100);
		}
		// Words 0 to 3 are fixed. From word 4 on, each word is name:version of an installed tool.
		// These are compared as a set, so their order does not matter.
		String[] command = Files.readString(log.toPath()).trim().split(" ");
		assertEquals(List.of("Updater.exe", "en", "Tool", "ToolPlatform"), List.of(command).subList(0, 4));
		assertEquals(Set.of("BurnTool:1.0.0", "LoaderBinTool:1.0.0", "ToolPlatform:1.0.0"),
				Set.of(Arrays.copyOfRange(command, 4, command.length)));
	}

	@Test
	void updateFilesAreCheckedAndInstalled() throws Exception {
		Path dir = Files.createTempDirectory("updates");
		File updates = new File(INSTALL, "updates");
		updates.mkdirs();
		// The loader group goes to 1.0.1, one step above the installed 1.0.0. For the platform
		// group at 1.0.9, the test only checks that it is listed.
		File tool = encrypt(Repositories.zip(LOADER, "1.0.1", dir), new File(updates, "loader.upd"));
		File noTool = encrypt(Repositories.zip(ApplyPlatformPatchTest.PLATFORM, "1.0.9", dir), new File(updates, "platform.upd"));

		UpdateFileChecker.INSTANCE.run();
		// The checker keys its list by the canonical path of the .upd file with ".zip" appended,
		// for example …/updates/loader.upd.zip.
		assertEquals("LoaderBinTool", UpdateFileChecker.INSTANCE.getUpdateFileList().get(tool.getCanonicalPath() + ".zip").getName());
		assertTrue(UpdateFileChecker.INSTANCE.getUpdateFileList().containsKey(noTool.getCanonicalPath() + ".zip"));
		UpdateFileInstaller.INSTANCE.run();
		IToolManager tools = PlatformCoreActivator.getDefault().getToolManager();
		assertNotNull(tools.findInstallIU(LOADER, "1.0.1"));
		// The install replaces 1.0.0 rather than adding 1.0.1 beside it.
		assertNull(tools.findInstallIU(LOADER, "1.0.0"));
		// Installing consumes the files, so the updates folder must be empty afterwards.
		assertEquals(0, updates.list().length);
	}

	/**
	 * Writes the file as the 16-byte random key followed by Encrypter's output for the zip under
	 * that key; a 1,000-byte output gives a 1,016-byte file. Arrays.copyOf pads the key with zeros
	 * to the full length, and arraycopy then fills the tail.
	 */
	private static File encrypt(File zip, File upd) throws Exception {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		byte[] data = Encrypter.encrypt(Files.readAllBytes(zip.toPath()), key);
		byte[] file = Arrays.copyOf(key, key.length + data.length);
		System.arraycopy(data, 0, file, key.length, data.length);
		Files.write(upd.toPath(), file);
		return upd;
	}
}
