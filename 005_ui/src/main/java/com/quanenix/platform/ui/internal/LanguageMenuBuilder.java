/*
 * Builds the language menu as one radio action per entry of LOCALES and keeps the check mark on
 * the locale the ILanguageManager service reports, looking the service up on each use. Ids of the
 * form com.quanenix.language. plus the locale tie each action to its locale.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.api.ILanguageManager;
import com.quanenix.platform.ui.PlatformUIActivator;

import java.util.Locale;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ActionContributionItem;
import org.osgi.framework.ServiceReference;

/**
 * The language menu: one radio entry per offered locale; choosing another one switches and restarts.
 */
public class LanguageMenuBuilder implements IMenuListener {

	/**
	 * Gives the menu order; each entry is named in its own language.
	 */
	private static final Locale[] LOCALES = { Locale.US, Locale.SIMPLIFIED_CHINESE };

	public void fillMenu(MenuManager menu) {
		// Cleared first, so calling again does not duplicate entries.
		menu.removeAll();
		for (final Locale locale : LOCALES) {
			Action action = new Action(locale.getDisplayName(locale), Action.AS_RADIO_BUTTON) {
				@Override
				public void run() {
					ILanguageManager manager = getLanguageManager();
					// Acts only when this entry ends up checked and differs from the current
					// locale; choosing the checked entry again does nothing.
					if (isChecked() && manager != null && !locale.equals(manager.getCurrentLocale())) {
						manager.changeLocale(locale);
					}
				}
			};
			// Locale.US gives "com.quanenix.language.en_US" and SIMPLIFIED_CHINESE
			// "com.quanenix.language.zh_CN"; updateChecks compares against the same form.
			action.setId("com.quanenix.language." + locale); //$NON-NLS-1$
			menu.add(action);
		}
		updateChecks(menu);
	}

	@Override
	public void menuAboutToShow(IMenuManager manager) {
		updateChecks(manager);
	}

	private void updateChecks(IMenuManager menu) {
		ILanguageManager manager = getLanguageManager();
		// Without the service, the JVM default locale decides which entry is checked.
		Locale current = manager == null ? Locale.getDefault() : manager.getCurrentLocale();
		for (IContributionItem item : menu.getItems()) {
			// Action items must be Action objects with an id set, as fillMenu creates them; other
			// items are skipped.
			if (item instanceof ActionContributionItem) {
				Action action = (Action) ((ActionContributionItem) item).getAction();
				action.setChecked(action.getId().equals("com.quanenix.language." + current)); //$NON-NLS-1$
			}
		}
	}

	private static ILanguageManager getLanguageManager() {
		ServiceReference<ILanguageManager> reference = PlatformUIActivator.getDefault().getContext()
				.getServiceReference(ILanguageManager.class);
		// Null when the service is not registered.
		return reference == null ? null : PlatformUIActivator.getDefault().getContext().getService(reference);
	}
}
