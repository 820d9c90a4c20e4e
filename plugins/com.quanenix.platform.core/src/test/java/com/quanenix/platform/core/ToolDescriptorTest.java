/*
 * Checks how ToolDescriptor reads a p2 installable unit and how ToolManager picks tools from a
 * unit list. unit() builds units with a fixed version and given properties. ToolDescriptor takes
 * plugin ids, name and version from tool properties, falling back to the unit's id and version.
 * ToolManager treats a feature with build.id as a tool, keeps the platform feature out of the tool
 * list and adds it only on request.
 */
package com.quanenix.platform.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanenix.platform.core.internal.ToolManager;

import java.util.List;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.junit.jupiter.api.Test;

class ToolDescriptorTest {

	private static IInstallableUnit unit(String id, Map<String, String> properties) {
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId(id);
		description.setVersion(Version.create("1.2.0.v2024"));
		// Each map entry becomes a unit property.
		properties.forEach(description::setProperty);
		return MetadataFactory.createInstallableUnit(description);
	}

	@Test
	void pluginsNameAndVersionComeFromTheToolProperties() {
		ToolDescriptor tool = new ToolDescriptor(unit("burn.feature.group", Map.of("tool.plugins",
				"com.quanenix.burn; com.quanenix.loader;;", "tool.name", "BurnTool", "build.ver", "V1.0")));
		assertArrayEquals(new String[] { "com.quanenix.burn", "com.quanenix.loader" }, tool.getPluginIds());
		assertEquals("com.quanenix.loader", tool.getPlugins().get(1).getPluginId());
		assertEquals("BurnTool", tool.getName());
		// build.ver supplies the version in place of the unit's own.
		assertEquals("V1.0", tool.getVersion());
	}

	@Test
	void withoutToolPropertiesTheUnitSpeaks() {
		ToolDescriptor tool = new ToolDescriptor(unit("plain.feature.group", Map.of()));
		// Without tool.plugins the list is empty; the name falls back to the unit id and the
		// version to the unit version.
		assertEquals(0, tool.getPluginIds().length);
		assertEquals("plain.feature.group", tool.getName());
		assertEquals("1.2.0.v2024", tool.getVersion());
	}

	@Test
	void toolsAreFeaturesWithABuildIdAndThePlatformIsItsUpdatableFeature() {
		List<IInstallableUnit> units = List.of(unit("burn.feature.group", Map.of("build.id", "BurnTool")),
				unit("org.eclipse.rcp.feature.group", Map.of()),
				unit(ToolManager.PLATFORM_FEATURE, Map.of("build.id", "Platform", "tool.name", "ToolPlatform")));
		ToolManager manager = new ToolManager();
		// Only the unit with build.id that is not the platform feature counts; the unit without
		// build.id is skipped.
		List<ToolDescriptor> tools = manager.collectFeatureTools(units);
		assertEquals(1, tools.size());
		assertEquals("burn.feature.group", tools.get(0).iu.getId());
		// With the platform added, names are tool.name where set, else the unit id: the burn unit
		// by id, the platform as ToolPlatform.
		assertArrayEquals(new String[] { "burn.feature.group", "ToolPlatform" },
				manager.getToolNames(manager.collectFeatureToolsAndPlatform(units)));
	}
}
