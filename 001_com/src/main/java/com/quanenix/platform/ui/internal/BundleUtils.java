package com.quanenix.platform.ui.internal;

import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.chips.Chips;
import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.PlatformUIActivator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.help.internal.HelpPlugin;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.BundleSpecification;
import org.eclipse.osgi.service.resolver.DisabledInfo;
import org.eclipse.osgi.service.resolver.ImportPackageSpecification;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.ResolverError;
import org.eclipse.osgi.service.resolver.State;
import org.eclipse.osgi.service.resolver.VersionConstraint;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveRegistry;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A tricky class. Some of the objects static methods related here take care of
 * the bundle states. Through the bundle states, we can decide if the tool or
 * perspective is activ.
 * <p>
 * <br>
 * This controls most of the tricky stuff about bundles.
 * 
 */
public class BundleUtils {
	/**
	 * Two parallel rows: index j of the first row (tool build id) pairs with index j of the second
	 * (perspective id). isExistentTool relies on both rows keeping the same length and order.
	 */
	public static final String[][] TOOLS_AND_CLASSES_ARR = {
			// First, tool build id
			{ "BurnTool", "FastplayBinTool", "LoaderBinTool", "RegBinTool",
					"VRCTool", "PanelBinTool" },
			// Second, perspective id
			{ "com.quanenix.burn.perspectives.FastbootPerspective",
					"com.quanenix.fastplay.perspectives.FastplayPerspective",
					"com.quanenix.loader.perspectives.Perspective",
					"com.quanenix.regbin.perspectives.RegbinPerspective",
					"com.quanenix.vrc.perspectrives.Perspective",
					"com.quanenix.panel.perspectives.PanelPerspective" } };

	public static final String PACK_NAME = "com.quanenix";
	/**
	 * Written through insertMapping, which is synchronized on the class; the map itself is a plain
	 * HashMap.
	 */
	public static final Map<String, String> PERS_BUNDLE_ID_MAP = new HashMap<String, String>();
	/**
	 * Returns the numeric bundle id as text, e.g. "42". Returns null when no perspective has this
	 * id or its contributing plug-in has no installed bundle.
	 */
	public static String findBundleIDByPersID(final PerspectiveRegistry perspectiveReg, final String id) {
		final PerspectiveDescriptor perspective = (PerspectiveDescriptor) perspectiveReg.findPerspectiveWithId(id);
		String bundleId = null;
		if (perspective != null) {
			final Bundle bundle = Platform.getBundle(perspective.getPluginId());
			if (bundle != null) {
				bundleId = String.valueOf(bundle.getBundleId());
			}
		}
		return bundleId;
	}
	
	/**
	 * A null or empty bundle id is dropped, leaving any earlier mapping for the perspective as it
	 * was.
	 */
	synchronized public static void insertMapping(String persID, String bundleID) {
		if (bundleID != null && bundleID.length() > 0) {
			PERS_BUNDLE_ID_MAP.put(persID, bundleID);
		}
	}

	
	private ServiceTracker packageAdminTracker;
	private ServiceTracker platformAdminTracker;

	private static BundleUtils instance;

	/**
	 * Both trackers are opened here and are not closed anywhere in this class.
	 */
	private BundleUtils(BundleContext context) {
		packageAdminTracker = new ServiceTracker(context, PackageAdmin.class.getName(), null);
		packageAdminTracker.open();
		platformAdminTracker = new ServiceTracker(context, PlatformAdmin.class.getName(), null);
		platformAdminTracker.open();

	}

	/**
	 * Created lazily and at most once; synchronized so concurrent first calls share one instance.
	 * Needs the UI activator's context to be available.
	 */
	public static synchronized BundleUtils getInstance() {
		if (instance == null) {
			instance = new BundleUtils(PlatformUIActivator.getDefault().getContext());
		}
		return instance;
	}

	/**
	 * Returns null when no PlatformAdmin service is tracked; getState(false) asks for the state
	 * without a mutable copy.
	 */
	public State getBundlesState() {
		PlatformAdmin platformAdmin = getPlatformAdmin();
		if (platformAdmin == null) {
			return null;
		}
		return platformAdmin.getState(false);
	}

	public PackageAdmin getPackageAdmin() {
		if (packageAdminTracker == null) {
			return null;
		}
		return (PackageAdmin) packageAdminTracker.getService();
	}

	public PlatformAdmin getPlatformAdmin() {
		if (platformAdminTracker == null) {
			return null;
		}
		return (PlatformAdmin) platformAdminTracker.getService();
	}

	// Stuff related with bundle state
	public static void startBundle(long id) throws BundleException {
		// getBundle returns null for an unknown id, so an unknown id ends in a
		// NullPointerException here.
		PlatformCoreActivator.getBundleContext().getBundle(id).start();
	}

	public static void stopBundle(long id) throws BundleException {
		PlatformCoreActivator.getBundleContext().getBundle(id).stop();
	}

	/**
	 * Nothing happens when the state holds no bundle of this symbolic name.
	 */
	public static void startBundle(String name) throws BundleException {
		if (BundleUtils.getBundleId(name) != null) {
			BundleUtils.startBundle(BundleUtils.getBundleId(name).longValue());
		}
	}

	public static void stopBundle(String name) throws BundleException {
		if (BundleUtils.getBundleId(name) == null) {
		} else {
			BundleUtils.stopBundle(BundleUtils.getBundleId(name).longValue());
		}
	}

	/**
	 * The lookup passes no version, so it is not tied to one version. Returns null when the name
	 * is unknown.
	 */
	public static Long getBundleId(String name) {
		BundleDescription descr = PlatformCoreActivator.getDefault().getPlatformAdmin().getState(false).getBundle(name,
				null);
		return descr == null ? null : Long.valueOf(descr.getBundleId());
	}

	/**
	 * Returns true if and only if the given tool is enabled in the system, false
	 * otherwise
	 * 
	 * @param tool
	 *            a tool
	 * @return true if to tool is enabled, false otherwise
	 */
	public static boolean isToolEnabled(ToolDescriptor tool) {
		// A tool with no plugins counts as enabled; otherwise only its first plugin decides.
		List list = tool.getPlugins();
		if (list.size() == 0)
			return true;
		return isBundleEnabled(((ToolDescriptor.PluginDetail) list.get(0)).getPluginId());
	}

	/**
	 * Returns true if and only if the given tool is registered in the system, false
	 * otherwise
	 * 
	 * @param tool
	 *            a tool
	 * @return true if to tool is registered, false otherwise
	 */
	public static boolean isToolRegistered(ToolDescriptor tool) {
		// A tool counts as registered exactly when a register date can be read from its
		// properties.
		Date d = RegisterUtils.getRegisterDate(tool.getProperties());
		if (d != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the bundle of the given name is enabled
	 * 
	 * @param name
	 *            the name of the bundle
	 * @return true if the bundle is enabled, false otherwise
	 */
	public static boolean isBundleEnabled(String name) {
		// An unknown bundle name counts as disabled.
		State state = PlatformCoreActivator.getDefault().getPlatformAdmin().getState(false);
		BundleDescription descr = state.getBundle(name, null);
		if (descr != null)
			return isBundleEnabled(descr.getBundle());
		return false;
	}

	/**
	 * Returns true if the given bundle is enabled
	 * 
	 * @param bundle
	 *            the bundle
	 * @return true if the bundle is enabled, false otherwise
	 */
	public static boolean isBundleEnabled(Bundle bundle) {
		// Enabled means the resolver state holds no DisabledInfo for the bundle.
		PlatformAdmin plaformAdmin = PlatformCoreActivator.getDefault().getPlatformAdmin();
		State state = plaformAdmin.getState(false);
		if (state == null || bundle == null)
			return false;
		BundleDescription description = state.getBundle(bundle.getBundleId());
		return state.getDisabledInfos(description).length == 0;
	}

	/**
	 * Sets the plugin of the given name to be either enabled or disabled
	 * 
	 * @param name
	 *            name of the bundle
	 * @param enabled
	 *            true to enable, false to disable
	 */
	public static void setBundleEnabled(String name, boolean enabled) {
		Long bundleId = getBundleId(name);
		if (bundleId != null) {
			setBundleEnabled(bundleId.longValue(), enabled);
		}
	}

	/**
	 * Enabling removes every DisabledInfo on the bundle; disabling adds one. Packages are then
	 * refreshed for this bundle alone so the change takes effect. An unknown id returns early with
	 * nothing changed.
	 */
	public static void setBundleEnabled(long id, boolean enabled) {
		State state = PlatformCoreActivator.getDefault().getState();
		BundleDescription desc = state.getBundle(id);
		if (desc == null) {
			return;
		}
		if (enabled) {
			DisabledInfo[] infos = state.getDisabledInfos(desc);
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					PlatformAdmin platformAdmin = PlatformCoreActivator.getDefault().getPlatformAdmin();
					platformAdmin.removeDisabledInfo(infos[i]);
				}
			}
		} else {
			DisabledInfo info = new DisabledInfo("org.eclipse.pde.ui", "Disabled via PDE", desc);
			PlatformAdmin platformAdmin = PlatformCoreActivator.getDefault().getPlatformAdmin();
			platformAdmin.addDisabledInfo(info);
		}

		// Attempts to resolve bundle internally.
		Bundle b = PlatformCoreActivator.getBundleContext().getBundle(id);

		PackageAdmin packageAdmin = PlatformCoreActivator.getDefault().getPackageAdmin();
		if (packageAdmin != null)
			packageAdmin.refreshPackages(new Bundle[] { b });

		try {
			// Exceptions are swallowed so a help-system failure never reaches the caller after the
			// bundle state has already changed.
			HelpPlugin.getTocManager().clearCache();
		} catch (Exception e) {
		}
	}

	/**
	 * Only the first perspective id the tool declares is closed; a tool that declares none is a
	 * no-op.
	 */
	public static synchronized void closeToolPerspective(ToolDescriptor tool) {
		Map<String, IExtension> reg = PerspectiveUtil.loadPerspectiveRegistry();
		List<String> ids = PerspectiveUtil.finPerspectiveDeclareIds(tool, reg);
		if (ids.size() == 0)
			return;
		String id = ids.get(0);
		PerspectiveUtil.closePerpective(id);
	}

	/**
	 * The registry is looked up by the bundle's Bundle-Name header value, not by its symbolic
	 * name.
	 */
	public static synchronized void closeToolPerspective(Map<String, IExtension> perspectiveRegistry, Plugin plugin) {
		IExtension ext = perspectiveRegistry
				.get(plugin.getBundle().getHeaders().get(Constants.BUNDLE_NAME));
		if (ext == null)
			return;
		List<String> ids = PerspectiveUtil.finPerspectiveDeclareIds(ext);
		if (ids.isEmpty()) {
			return;
		}
		String id = ids.get(0);
		PerspectiveUtil.closePerpective(id);
	}

	/**
	 * Gathers resolver errors and unsatisfied constraints for one bundle as WARNING children of an
	 * INFO status. An empty status means neither check found anything.
	 */
	public MultiStatus diagnoseBundleStatus(long id) {

		PlatformAdmin plaformAdmin = PlatformCoreActivator.getDefault().getPlatformAdmin();
		State state = plaformAdmin.getState(false);
		BundleDescription desc = state.getBundle(id);

		// Check for unsatisfied constraints
		PlatformAdmin platformAdmin = PlatformCoreActivator.getDefault().getPlatformAdmin();
		VersionConstraint[] unsatisfied = platformAdmin.getStateHelper().getUnsatisfiedConstraints(desc);

		// Check for resolver errors
		ResolverError[] resolverErrors = platformAdmin.getState(false).getResolverErrors(desc);

		MultiStatus problems = new MultiStatus("com.quanenix.platform.core", IStatus.INFO, Messages.BundleUtils_0, //$NON-NLS-1$
				null);

		// Process resolver errors
		for (int i = 0; i < resolverErrors.length; i++) {
			// Only errors whose type shares no bit with 0x8007 are reported; all others are
			// skipped.
			if ((resolverErrors[i].getType() & 0x8007) == 0) {
				IStatus status = new Status(IStatus.WARNING, "com.quanenix.platform.core", resolverErrors[i].toString()); //$NON-NLS-1$
				problems.add(status);
			}
		}

		// process unsatisfied constraints
		for (int i = 0; i < unsatisfied.length; i++) {
			IStatus status = new Status(IStatus.WARNING, "com.quanenix.platform.core", //$NON-NLS-1$
					MessageHelper.getResolutionFailureMessage(unsatisfied[i]));
			problems.add(status);
		}
		return problems;
	}

	static class MessageHelper {
		public static String getResolutionFailureMessage(VersionConstraint unsatisfied) {

			// Callers must pass unsatisfied constraints only; a resolved one raises
			// IllegalArgumentException.
			if (unsatisfied.isResolved()) {
				throw new IllegalArgumentException();
			}

			if (unsatisfied instanceof ImportPackageSpecification) {
				return NLS.bind(Messages.BundleUtils_1, toString(unsatisfied));
			}
			if (unsatisfied instanceof BundleSpecification) {
				if (((BundleSpecification) unsatisfied).isOptional()) {
					return NLS.bind(Messages.BundleUtils_2, toString(unsatisfied));
				}
				return NLS.bind(Messages.BundleUtils_3, toString(unsatisfied));
			}

			return NLS.bind(Messages.BundleUtils_4, toString(unsatisfied));
		}

		/**
		 * Gives the name alone when there is no range, otherwise name, "_", then the range's text.
		 */
		private static String toString(VersionConstraint constraint) {
			VersionRange versionRange = constraint.getVersionRange();
			if (versionRange == null) {
				return constraint.getName();
			}
			return constraint.getName() + "_" + versionRange; //$NON-NLS-1$
		}
	}

	public Bundle getBundle(String symbolicName) {
		PackageAdmin packageAdmin = getPackageAdmin();
		if (packageAdmin == null)
			return null;

		Bundle[] bundles = packageAdmin.getBundles(symbolicName, null);
		if (bundles == null)
			return null;

		for (int i = 0; i < bundles.length; i++) {
			// Bundle states are single bits, so this mask test skips only uninstalled bundles; the
			// first remaining one is returned.
			if ((bundles[i].getState() & Bundle.UNINSTALLED) == 0) {
				return bundles[i];
			}
		}

		return null; // no installed Bundle with this symbolicName
	}

	/**
	 * True only when the chip has a non-empty list that contains the tool's "build.id" property.
	 */
	public static boolean suitableForChip(ToolDescriptor tool, String chip) {
		Chips chips = DeviceManager.getCurrentChips();
		ArrayList<String> suiltableToolIDs = chips.getSuitableToolIDs(chip);
		if (suiltableToolIDs != null && suiltableToolIDs.size() > 0) {
			if (suiltableToolIDs.contains(tool.getProperties().get("build.id"))) {
				return true;
			}
		}
		return false;
	}

	/* If the plug-in corresponding tool exist */
	public static boolean isExistentTool(String packId) {
		Chips chips = DeviceManager.getCurrentChips();
		IDeviceManager dm = DeviceManager.getInstance();
		ArrayList<String> suiltableToolIDs = chips.getSuitableToolIDs(dm.getCurrentDevice());
		// A leading "Flasher" entry is handled as the burn tool
		if (!suiltableToolIDs.isEmpty() && "Flasher".equals(suiltableToolIDs.get(0))) {
			// The replacement is written into the list returned by getSuitableToolIDs itself.
			suiltableToolIDs.set(0, "BurnTool");
		}
		String[] toolsMap = TOOLS_AND_CLASSES_ARR[0];
		String[] classMap = TOOLS_AND_CLASSES_ARR[1];
		// Each suitable tool id is matched against row 0, then its paired row-1 perspective id is
		// compared with packId. For example, "BurnTool" matches only
		// "com.quanenix.burn.perspectives.FastbootPerspective".
		for (int i = 0; i < suiltableToolIDs.size(); i++) {
			for (int j = 0; j < toolsMap.length; j++) {
				if ((suiltableToolIDs.get(i).equals(toolsMap[j]))) {
					if (classMap[j].equals(packId)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True when the installed tool that declares the perspective is expired, the rule by which the
	 * tools menu disables a tool.
	 */
	public static boolean isToolExpired(String perspectiveId) {
		IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
		Map<String, IExtension> registry = PerspectiveUtil.loadPerspectiveRegistry();
		for (ToolDescriptor tool : toolManager.collectFeatureTools(toolManager.getInstalledToolIUs())) {
			if (PerspectiveUtil.finPerspectiveDeclareIds(tool, registry).contains(perspectiveId)) {
				return RegisterUtils.isExpire(tool.getProperties());
			}
		}
		return false;
	}

	public static boolean isSuitForTool(PerspectiveDescriptor perspective) {
		// The perspective id is passed as packId.
		if (isExistentTool(perspective.getId())) {
			return true;
		}
		return false;
	}
}
