/*
 * Picks whichever of US English and simplified Chinese is not current and runs its Window >
 * Language action twice. Shutdown attempts are counted through a workbench listener. One restart
 * request is expected. Afterwards config.ini must name the chosen locale and still hold its
 * osgi.bundles line, and the language manager must report the new locale. The file's bytes are
 * saved first and written back in finally, where the listener is also removed.
 */
package com.quanenix.tests.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.platform.api.ILanguageManager;
import com.quanenix.platform.ui.PlatformUIActivator;
import com.quanenix.platform.ui.internal.IniUtils;
import com.quanenix.tests.UI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

/**
 * Window > Language: choosing the other language writes it to config.ini and asks the workbench
 * to restart (vetoed here, so the tests go on); choosing the current one again does nothing.
 */
class LanguageTest {

	@Test
	void theOtherLanguageIsWrittenToTheConfigurationAndTheWorkbenchRestarts() throws Exception {
		BundleContext context = PlatformUIActivator.getDefault().getContext();
		ILanguageManager languages = context.getService(context.getServiceReference(ILanguageManager.class));
		// If the current locale is neither of the two, US is chosen.
		Locale other = Locale.US.equals(languages.getCurrentLocale()) ? Locale.SIMPLIFIED_CHINESE : Locale.US;
		MenuManager menu = (MenuManager) Dialogs.menu("window", "language");
		Path ini = IniUtils.findConfigFile().toPath();
		byte[] original = Files.readAllBytes(ini);
		AtomicInteger restarts = new AtomicInteger();
		IWorkbenchListener veto = new IWorkbenchListener() {
			@Override
			public boolean preShutdown(IWorkbench workbench, boolean forced) {
				restarts.incrementAndGet();
				// Each attempt is counted and then refused by returning false.
				return false;
			}

			@Override
			public void postShutdown(IWorkbench workbench) {
			}
		};
		PlatformUI.getWorkbench().addWorkbenchListener(veto);
		try {
			IAction choice = ((ActionContributionItem) menu.find("com.quanenix.language." + other)).getAction();
			for (int i = 0; i < 2; i++) {
				UI.run(() -> {
					// Marked checked before running, as the item would be after a click in the
					// menu.
					choice.setChecked(true);
					choice.run();
				});
				// the second time it is the current language already
				assertEquals(1, restarts.get());
			}
			assertEquals(other.toString(), IniUtils.getIniConfiguration(IniUtils.NL_KEY));
			assertEquals(other, languages.getCurrentLocale());
			// Writing the locale must keep the rest of the file, such as the osgi.bundles line.
			assertTrue(Files.readString(ini).contains("osgi.bundles="));
		} finally {
			PlatformUI.getWorkbench().removeWorkbenchListener(veto);
			Files.write(ini, original);
		}
	}
}
