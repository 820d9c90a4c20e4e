/*
 * Gives the platform's view of tools installed through p2 and installs or removes them from zipped
 * repositories. Queries read the SELF profile through a provisioning agent that getAgent looks up
 * once from the bundle context and then caches. The same isTool/isPlatform filter picks tool and
 * platform units both from the profile and from a repository loaded by getSite. Install and
 * uninstall go through run, which resolves the operation before running its job and turns an error
 * or cancel at either step into a CoreException. When no agent is running, the profile-backed
 * queries return empty lists or null, while repository, install and uninstall calls throw.
 */
package com.quanenix.platform.core.internal;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProfileChangeOperation;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UninstallOperation;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Answers from the running p2 profile (SELF). A tool is a feature carrying a build.id property;
 * the platform is its own updatable feature. Without a profile every list is empty.
 */
public class ToolManager implements IToolManager {

	/**
	 * The installable-unit id of the platform's own feature group; isPlatform and findPlatformTool
	 * both compare against it.
	 */
	public static final String PLATFORM_FEATURE = "com.quanenix.platform.update.feature.feature.group";

	private IProvisioningAgent agent;

	/**
	 * An exact id match; any other unit is not the platform, whatever its properties.
	 */
	static boolean isPlatform(IInstallableUnit iu) {
		return PLATFORM_FEATURE.equals(iu.getId());
	}

	static boolean isTool(IInstallableUnit iu) {
		// The platform is never counted as a tool, even if it carries a build.id property.
		return !isPlatform(iu) && iu.getProperty("build.id") != null;
	}

	@Override
	public List<IInstallableUnit> getInstalledToolIUs() {
		// Only feature groups are queried and then filtered, so plain bundles never appear as
		// tools.
		return queryProfile(QueryUtil.createIUGroupQuery(), false);
	}

	@Override
	public List<IInstallableUnit> getInstalledToolAndPlatformIUs() {
		return queryProfile(QueryUtil.createIUGroupQuery(), true);
	}

	private List<IInstallableUnit> queryProfile(IQuery<IInstallableUnit> query, boolean withPlatform) {
		List<IInstallableUnit> units = new ArrayList<IInstallableUnit>();
		IProfile profile = getProfile();
		if (profile != null) {
			for (IInstallableUnit iu : profile.query(query, null)) {
				// && binds tighter than ||, so this reads as isTool, or (withPlatform and
				// isPlatform); the platform is added only when asked for.
				if (isTool(iu) || withPlatform && isPlatform(iu)) {
					units.add(iu);
				}
			}
		}
		return units;
	}

	@Override
	public List<ToolDescriptor> collectFeatureTools(List<IInstallableUnit> units) {
		return collect(units, false);
	}

	@Override
	public List<ToolDescriptor> collectFeatureToolsAndPlatform(List<IInstallableUnit> units) {
		return collect(units, true);
	}

	private List<ToolDescriptor> collect(List<IInstallableUnit> units, boolean withPlatform) {
		List<ToolDescriptor> tools = new ArrayList<ToolDescriptor>();
		// A null list gives an empty result rather than an exception.
		if (units != null) {
			for (IInstallableUnit iu : units) {
				if (isTool(iu) || withPlatform && isPlatform(iu)) {
					tools.add(new ToolDescriptor(iu));
				}
			}
		}
		return tools;
	}

	@Override
	public String[] getToolNames(List<ToolDescriptor> tools) {
		// Names keep the order of the descriptors passed in, one per tool.
		String[] names = new String[tools.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = tools.get(i).getName();
		}
		return names;
	}

	@Override
	public ToolDescriptor findPlatformTool() {
		IProfile profile = getProfile();
		if (profile == null) {
			return null;
		}
		Iterator<IInstallableUnit> it = profile.query(QueryUtil.createIUQuery(PLATFORM_FEATURE), null).iterator();
		// Only the first match is used; this returns null when there is no profile or the platform
		// is not installed.
		return it.hasNext() ? new ToolDescriptor(it.next()) : null;
	}

	/**
	 * A null version finds any installed version.
	 */
	@Override
	public IInstallableUnit findInstallIU(String id, String version) throws Exception {
		IProfile profile = getProfile();
		if (profile == null) {
			return null;
		}
		// The version text is parsed by Version.create; with a null version, any installed version
		// of the id matches.
		IQuery<IInstallableUnit> query = version == null ? QueryUtil.createIUQuery(id)
				: QueryUtil.createIUQuery(id, Version.create(version));
		Iterator<IInstallableUnit> it = profile.query(query, null).iterator();
		// Only the first query result is returned.
		return it.hasNext() ? it.next() : null;
	}

	@Override
	public IInstallableUnit findToolUnit(String zipPath, IProgressMonitor monitor) throws Exception {
		return findInRepository(zipPath, false, monitor);
	}

	@Override
	public IInstallableUnit findPlatformUpdatableUnit(String zipPath, IProgressMonitor monitor) throws Exception {
		return findInRepository(zipPath, true, monitor);
	}

	private IInstallableUnit findInRepository(String zipPath, boolean platform, IProgressMonitor monitor)
			throws ProvisionException {
		// Unlike the profile queries, this throws ProvisionException when no agent is running.
		IMetadataRepositoryManager manager = agent().getService(IMetadataRepositoryManager.class);
		IMetadataRepository repository = manager.loadRepository(getSite(zipPath), monitor);
		// Returns the first matching group in the repository's query order, or null when the zip
		// holds none.
		for (IInstallableUnit iu : repository.query(QueryUtil.createIUGroupQuery(), monitor)) {
			if (platform ? isPlatform(iu) : isTool(iu)) {
				return iu;
			}
		}
		return null;
	}

	@Override
	public void installIU(String zipPath, IInstallableUnit unit, IProgressMonitor monitor) throws Exception {
		// The same zip serves as both the metadata and the artifact repository for the install.
		run(new InstallOperation(new ProvisioningSession(agent()), Collections.singletonList(unit)),
				new URI[] { getSite(zipPath) }, monitor);
	}

	@Override
	public void uninstallIU(IInstallableUnit unit, IProgressMonitor monitor) throws Exception {
		// Uninstalling needs no repository, so an empty array is passed.
		run(new UninstallOperation(new ProvisioningSession(agent()), Collections.singletonList(unit)), new URI[0],
				monitor);
	}

	private void run(ProfileChangeOperation operation, URI[] repositories, IProgressMonitor monitor)
			throws CoreException {
		// Restricts resolution and download to the given repositories only.
		operation.getProvisioningContext().setMetadataRepositories(repositories);
		operation.getProvisioningContext().setArtifactRepositories(repositories);
		IStatus status = operation.resolveModal(monitor);
		// Only ERROR or CANCEL abort; a WARNING or INFO status lets the operation go on.
		if (status.getSeverity() == IStatus.ERROR || status.getSeverity() == IStatus.CANCEL) {
			throw new CoreException(status);
		}
		ProvisioningJob job = operation.getProvisioningJob(monitor);
		// A null job means there is nothing to run, and the call returns quietly.
		if (job != null) {
			status = job.runModal(monitor);
			if (status.getSeverity() == IStatus.ERROR || status.getSeverity() == IStatus.CANCEL) {
				throw new CoreException(status);
			}
		}
	}

	/**
	 * The agent of the running installation, or null when p2 is not running.
	 */
	@Override
	public synchronized IProvisioningAgent getAgent() {
		// Only a non-null agent is cached; while the lookup finds nothing, every call looks it up
		// again.
		if (agent == null) {
			BundleContext context = PlatformCoreActivator.getBundleContext();
			ServiceReference<IProvisioningAgent> reference = context.getServiceReference(IProvisioningAgent.class);
			agent = reference == null ? null : context.getService(reference);
		}
		return agent;
	}

	private IProvisioningAgent agent() throws ProvisionException {
		IProvisioningAgent agent = getAgent();
		if (agent == null) {
			throw new ProvisionException("No p2 provisioning agent is running"); //$NON-NLS-1$
		}
		return agent;
	}

	private IProfile getProfile() {
		IProvisioningAgent agent = getAgent();
		// A missing agent or registry gives a null profile, which the query methods treat as an
		// empty installation.
		IProfileRegistry registry = agent == null ? null : agent.getService(IProfileRegistry.class);
		return registry == null ? null : registry.getProfile(IProfileRegistry.SELF);
	}

	/**
	 * The zipped repository as a p2 site, e.g. jar:file:/tmp/tool.zip!/
	 */
	@Override
	public URI getSite(String zipPath) {
		// toURI makes a relative path absolute against the working directory and escapes
		// characters such as spaces as %20 before it is wrapped in the jar URI.
		return URI.create("jar:" + new File(zipPath).toURI() + "!/"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
