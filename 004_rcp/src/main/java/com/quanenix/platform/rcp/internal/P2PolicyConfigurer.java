/*
 * Builds a p2 UI Policy from this plug-in's preference store and publishes it as an OSGi service
 * under the Policy class name. Activator.start calls registerP2Policy after it has set the shared
 * Activator instance, which updateForPreferences reads. Activator.stop calls unregisterP2Policy
 * before it clears that instance. Both calls share the registration and policy through static
 * fields.
 */
package com.quanenix.platform.rcp.internal;

import com.quanenix.platform.rcp.Activator;

import org.eclipse.equinox.p2.engine.query.UserVisibleRootQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Point;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class P2PolicyConfigurer {

	// Set by registerP2Policy and cleared by unregisterP2Policy, which dereferences it, so
	// registration must come first.
	static ServiceRegistration policyRegistration;
	static CloudPolicy policy;

	public static void registerP2Policy(BundleContext context) {

		policy = new CloudPolicy();
		policy.updateForPreferences();
		// Preferences are copied before the service is registered, so the first consumer already
		// sees the configured values; the null argument means no extra service properties.
		policyRegistration = context.registerService(Policy.class.getName(), policy, null);
	}

	public static void unregisterP2Policy(BundleContext context) {
		policyRegistration.unregister();
		policyRegistration = null;
	}

	static class CloudPolicy extends Policy {

		/**
		 * Copies each setting from the store. An unset key with no default reads as false or 0,
		 * so, for example, an unset width and height give a preferred size of Point(0, 0).
		 */
		public void updateForPreferences() {
			IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
			setRepositoriesVisible(prefs.getBoolean(PreferenceConstants.REPOSITORIES_VISIBLE));

			setRestartPolicy(prefs.getInt(PreferenceConstants.RESTART_POLICY));

			setShowLatestVersionsOnly(prefs.getBoolean(PreferenceConstants.SHOW_LATEST_VERSION_ONLY));

			setGroupByCategory(prefs.getBoolean(PreferenceConstants.AVAILABLE_GROUP_BY_CATEGORY));

			setShowDrilldownRequirements(prefs.getBoolean(PreferenceConstants.SHOW_DRILLDOWN_REQUIREMENTS));

			setFilterOnEnv(prefs.getBoolean(PreferenceConstants.FILTER_ON_ENV));

			setUpdateWizardStyle(prefs.getInt(PreferenceConstants.UPDATE_WIZARD_STYLE));

			int preferredWidth = prefs.getInt(PreferenceConstants.UPDATE_DETAILS_WIDTH);
			int preferredHeight = prefs.getInt(PreferenceConstants.UPDATE_DETAILS_HEIGHT);
			setUpdateDetailsPreferredSize(new Point(preferredWidth, preferredHeight));

			// Available IU's
			if (prefs.getBoolean(PreferenceConstants.AVAILABLE_SHOW_ALL_BUNDLES)) {
				// ALL_UNITS lists every installable unit, plain bundles included, instead of only
				// group units.
				setVisibleAvailableIUQuery(QueryUtil.ALL_UNITS);
			} else {
				// Default
				setVisibleAvailableIUQuery(QueryUtil.createIUGroupQuery());
			}

			// Installed IU's
			if (prefs.getBoolean(PreferenceConstants.INSTALLED_SHOW_ALL_BUNDLES)) {
				// Otherwise only the user-visible root units of the installed profile are listed.
				setVisibleInstalledIUQuery(QueryUtil.ALL_UNITS);
			} else {
				// Default
				setVisibleInstalledIUQuery(new UserVisibleRootQuery());
			}
		}

	}

	static class PreferenceConstants {

		public static final String RESTART_POLICY = "restartPolicy"; //$NON-NLS-1$

		public static final String SHOW_LATEST_VERSION_ONLY = "showLatestVersionOnly"; //$NON-NLS-1$

		public static final String AVAILABLE_GROUP_BY_CATEGORY = "groupByCategory"; //$NON-NLS-1$

		public static final String AVAILABLE_SHOW_ALL_BUNDLES = "showAllBundlesAvailable"; //$NON-NLS-1$

		public static final String INSTALLED_SHOW_ALL_BUNDLES = "showAllBundlesInstalled"; //$NON-NLS-1$

		public static final String REPOSITORIES_VISIBLE = "repositoriesVisible"; //$NON-NLS-1$

		public static final String SHOW_DRILLDOWN_REQUIREMENTS = "showDrilldownRequirements"; //$NON-NLS-1$

		public static final String UPDATE_WIZARD_STYLE = "updateWizardStyle"; //$NON-NLS-1$

		public static final String UPDATE_DETAILS_WIDTH = "updateDetailsWidth"; //$NON-NLS-1$

		public static final String UPDATE_DETAILS_HEIGHT = "updateDetailsHeight"; //$NON-NLS-1$

		public static final String FILTER_ON_ENV = "filterOnEnv";
	}

}
