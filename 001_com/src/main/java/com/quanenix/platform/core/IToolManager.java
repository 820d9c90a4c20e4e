/*
 * Contract for listing the tool units installed in the p2 profile, turning them into
 * ToolDescriptors and names, and installing or removing units found in a zipped p2 repository.
 * Each zip-based finder, installIU, uninstallIU and findInstallIU declares Exception, so every
 * caller must handle failure.
 */
package com.quanenix.platform.core;

import java.net.URI;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * The tools installed in the running p2 profile, and their installation from zipped p2
 * repositories.
 */
public interface IToolManager {

	List<IInstallableUnit> getInstalledToolIUs();

	List<IInstallableUnit> getInstalledToolAndPlatformIUs();

	List<ToolDescriptor> collectFeatureTools(List<IInstallableUnit> units);

	List<ToolDescriptor> collectFeatureToolsAndPlatform(List<IInstallableUnit> units);

	String[] getToolNames(List<ToolDescriptor> tools);

	ToolDescriptor findPlatformTool();

	IInstallableUnit findInstallIU(String id, String version) throws Exception;

	/**
	 * Both zip-based finders take a progress monitor that is passed through while the zipped
	 * repository is examined.
	 */
	IInstallableUnit findToolUnit(String zipPath, IProgressMonitor monitor) throws Exception;

	IInstallableUnit findPlatformUpdatableUnit(String zipPath, IProgressMonitor monitor) throws Exception;

	void installIU(String zipPath, IInstallableUnit unit, IProgressMonitor monitor) throws Exception;

	void uninstallIU(IInstallableUnit unit, IProgressMonitor monitor) throws Exception;

	IProvisioningAgent getAgent();

	URI getSite(String zipPath);
}
