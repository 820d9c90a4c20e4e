/*
 * Builds a zipped p2 repository that offers a higher version of a feature group already installed
 * in the running profile. zip copies the installed group's properties and most of its requirements
 * into a new unit, and collects the installed units that meet those requirements. It writes the
 * metadata and bundle artifacts into a simple repository under the given directory, then zips that
 * directory. Both repository managers come from the tool manager's provisioning agent, the same
 * agent profile reads the running profile from.
 */
package com.quanenix.tests.platform;

import com.quanenix.platform.core.PlatformCoreActivator;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Zipped p2 repositories made for the tests from the running profile: a new version of an installed
 * feature group with the bundles it requires (metadata and jars).
 */
class Repositories {

	static IProfile profile() {
		IProvisioningAgent agent = PlatformCoreActivator.getDefault().getToolManager().getAgent();
		return agent.getService(IProfileRegistry.class).getProfile(IProfileRegistry.SELF);
	}

	static File zip(String groupId, String version, Path dir) throws Exception {
		IProvisioningAgent agent = PlatformCoreActivator.getDefault().getToolManager().getAgent();
		// Takes the first unit with this id in the running profile. It throws if the group is not
		// installed.
		IInstallableUnit group = profile().query(QueryUtil.createIUQuery(groupId), null).iterator().next();
		InstallableUnitDescription unit = new InstallableUnitDescription();
		unit.setId(groupId);
		unit.setVersion(Version.create(version));
		// The new unit provides its own id and version, so requirements on this group can match
		// it.
		unit.setCapabilities(new IProvidedCapability[] { MetadataFactory
				.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, groupId, unit.getVersion()) });
		group.getProperties().forEach(unit::setProperty);
		// The update range runs from the empty version up to, but not including, the new one. With
		// version 1.0.1, p2 therefore treats the unit as an update of an installed 1.0.0.
		unit.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(groupId,
				new VersionRange(Version.emptyVersion, true, unit.getVersion(), false), 0, null));
		List<IRequirement> requirements = new ArrayList<>();
		List<IInstallableUnit> units = new ArrayList<>();
		// Each requirement is matched against the running profile. A requirement met by a
		// .feature.jar unit is dropped. The others are kept, together with every installed unit
		// they match.
		for (IRequirement requirement : group.getRequirements()) {
			Set<IInstallableUnit> matches = profile().query(QueryUtil.createMatchQuery(requirement.getMatches()), null).toUnmodifiableSet();
			// the feature's jar stays with the old version
			if (matches.stream().noneMatch(iu -> iu.getId().endsWith(".feature.jar"))) {
				requirements.add(requirement);
				units.addAll(matches);
			}
		}
		unit.setRequirements(requirements.toArray(new IRequirement[0]));
		units.add(MetadataFactory.createInstallableUnit(unit));

		// Metadata and artifacts share one directory, named like a.group-1.0.1 for group a.group
		// at 1.0.1; the zip gets the same name plus .zip.
		Path repo = Files.createDirectories(dir.resolve(groupId + "-" + version));
		IMetadataRepositoryManager metadata = agent.getService(IMetadataRepositoryManager.class);
		IArtifactRepositoryManager artifacts = agent.getService(IArtifactRepositoryManager.class);
		IMetadataRepository m = metadata.createRepository(repo.toUri(), "test", IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, null);
		m.addInstallableUnits(units);
		IArtifactRepository a = artifacts.createRepository(repo.toUri(), "test", IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, null);
		for (IInstallableUnit iu : units) {
			for (IArtifactKey key : iu.getArtifacts()) {
				// Only bundle artifacts are written. Each is copied from the file the running
				// platform loaded that bundle from.
				if ("osgi.bundle".equals(key.getClassifier())) {
					try (OutputStream out = a.getOutputStream(a.createArtifactDescriptor(key))) {
						Files.copy(FileLocator.getBundleFile(Platform.getBundle(key.getId())).toPath(), out);
					}
				}
			}
		}
		// The files stay on disk, but the managers no longer list these repositories.
		metadata.removeRepository(repo.toUri());
		artifacts.removeRepository(repo.toUri());

		File zip = dir.resolve(repo.getFileName() + ".zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()));
				var files = Files.walk(repo)) {
			// Only regular files become entries. Each is named by its path inside the repository
			// directory, with '/' separators as ZIP requires, so the repository's files sit at the
			// archive's root.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new ZipEntry(repo.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, out);
			}
		}
		return zip;
	}
}
