/*
 * Builds two zips in a temporary directory and feeds both to the Apply Platform Patch dialog. One
 * is a p2 repository made by Repositories.zip with version 1.0.1 of the platform feature; the
 * other is a plain zip holding one text file. The dialog's private refreshUpgradeInfo method is
 * called by reflection with each path. The plain zip must raise an error message and leave the
 * apply button disabled. The repository must enable the button, and pressing it must lead to the
 * profile-changes prompt, the installed unit, the patched flag and the disposed dialog.
 */
package com.quanenix.tests.platform;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.internal.PatchUtils;
import com.quanenix.platform.ui.tool.ApplyPlatformPatchDialog;
import com.quanenix.tests.UI;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Tools > Apply Platform Patch: a zipped p2 repository with a new version of the platform's
 * feature is installed through p2 and a restart is asked for; a zip that is no repository is
 * refused.
 */
class ApplyPlatformPatchTest {

	/**
	 * The installable-unit id of the platform feature: the patch zip carries it at 1.0.1, and the
	 * install check looks it up by the same id and version.
	 */
	static final String PLATFORM = "com.quanenix.platform.update.feature.feature.group";

	@Test
	void aPatchIsInstalledAndAnythingElseRefused() throws Exception {
		Path dir = Files.createTempDirectory("patch");
		File patch = Repositories.zip(PLATFORM, "1.0.1", dir);
		File other = dir.resolve("other.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(other.toPath()))) {
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write("no patch".getBytes());
		}
		ActionContributionItem item = (ActionContributionItem) ToolsTest.showToolsMenu().find("allTools.patch");
		Display.getDefault().asyncExec(() -> item.getAction().run());
		Shell shell = UI.waitForShell(Messages.Apply_Platform_Patch);
		// The dialog object is read from the shell's data, which gives the test the instance it
		// needs to call the private method on.
		ApplyPlatformPatchDialog dialog = (ApplyPlatformPatchDialog) UI.call(shell::getData);
		Method choose = ApplyPlatformPatchDialog.class.getDeclaredMethod("refreshUpgradeInfo", String.class);
		choose.setAccessible(true);
		Button apply = UI.call(() -> UI.button(shell, Messages.ApplyPlatformPatch));

		// Queued with asyncExec because a refused file opens a modal message box, which would
		// block the test thread if the method ran synchronously.
		Display.getDefault().asyncExec(() -> invoke(choose, dialog, other.getPath()));
		Shell refused = UI.waitForShell(Messages.UpgradeToolDialog_16);
		UI.run(refused::close);
		assertFalse(UI.call(apply::isEnabled));

		Display.getDefault().asyncExec(() -> invoke(choose, dialog, patch.getPath()));
		// Polls up to 100 times at 100 ms, about 10 seconds, for the repository to be read and the
		// button enabled; the loop itself asserts nothing.
		for (int i = 0; i < 100 && !UI.call(apply::isEnabled); i++) {
			Thread.sleep(100);
		}
		Display.getDefault().asyncExec(() -> apply.notifyListeners(SWT.Selection, new Event()));
		Shell restart = null;
		// Installing takes a while, so the shells are scanned every 100 ms for up to 600 rounds,
		// about a minute, for the one whose data is an ApplyProfileChangesDialog, matched by
		// simple class name.
		for (int i = 0; i < 600 && restart == null; i++) {
			Thread.sleep(100);
			restart = UI.call(() -> {
				for (Shell s : Display.getDefault().getShells()) {
					if (s.getData() != null && s.getData().getClass().getSimpleName().equals("ApplyProfileChangesDialog")) {
						return s;
					}
				}
				return null;
			});
		}
		assertNotNull(restart, "no restart asked for");
		Shell prompt = restart;
		UI.run(prompt::close);
		try {
			assertNotNull(PlatformCoreActivator.getDefault().getToolManager().findInstallIU(PLATFORM, "1.0.1"));
			assertTrue(PatchUtils.isPlatformPatched());
			assertTrue(UI.call(shell::isDisposed));
		} finally {
			// Cleared in finally so that later tests start unpatched even when an assertion above
			// fails.
			PatchUtils.setPlatformPatchedFlag(false);
		}
	}

	/**
	 * Turns the checked reflection exceptions into an unchecked one so the call fits in a
	 * Runnable; an exception thrown by the invoked method itself arrives as
	 * InvocationTargetException, which is also wrapped here.
	 */
	private static void invoke(Method method, Object target, String path) {
		try {
			method.invoke(target, path);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
