package com.quanenix.platform.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * A tool: an installed feature whose properties carry build.id, build.ver, build.time, info,
 * lic.type, tool.name, Chips and tool.plugins (its plug-in ids separated by ";").
 */
public class ToolDescriptor {

	public IInstallableUnit iu;

	public ToolProperties props;

	public ToolDescriptor(IInstallableUnit iu) {
		this.iu = iu;
		this.props = new ToolProperties(iu);
	}

	public Map<String, String> getProperties() {
		return iu.getProperties();
	}

	public String[] getPluginIds() {
		List<String> ids = new ArrayList<String>();
		String plugins = getProperties().get("tool.plugins");
		if (plugins != null) {
			for (String id : plugins.split(";")) {
				if (id.trim().length() > 0) {
					ids.add(id.trim());
				}
			}
		}
		return ids.toArray(new String[ids.size()]);
	}

	public List<PluginDetail> getPlugins() {
		List<PluginDetail> plugins = new ArrayList<PluginDetail>();
		for (String id : getPluginIds()) {
			plugins.add(new PluginDetail(id));
		}
		return plugins;
	}

	/**
	 * The tool.name property, else the unit's id.
	 */
	public String getName() {
		String name = getProperties().get("tool.name");
		return name != null ? name : iu.getId();
	}

	/**
	 * The build.ver property, else the unit's version.
	 */
	public String getVersion() {
		String version = getProperties().get("build.ver");
		return version != null ? version : iu.getVersion().toString();
	}

	/**
	 * What the feature says of itself: name, version, provider and build time.
	 */
	public static class ToolProperties {
		private final IInstallableUnit iu;

		ToolProperties(IInstallableUnit iu) {
			this.iu = iu;
		}

		public String getName() {
			return iu.getProperty(IInstallableUnit.PROP_NAME, null);
		}

		public String getVersion() {
			return iu.getVersion().toString();
		}

		public String getProvider() {
			return iu.getProperty(IInstallableUnit.PROP_PROVIDER, null);
		}

		public String getReleaseDate() {
			return iu.getProperty("build.time");
		}
	}

	public static class PluginDetail {
		private final String pluginId;

		PluginDetail(String pluginId) {
			this.pluginId = pluginId;
		}

		public String getPluginId() {
			return pluginId;
		}
	}
}
