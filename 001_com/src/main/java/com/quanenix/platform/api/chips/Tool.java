/*
 * JAXB-bound bean for one tool under a chip. id, name and param map to XML attributes, while
 * containingPlugin is marked @XmlTransient, so it is neither read from nor written to the XML and
 * must be filled by code.
 */
package com.quanenix.platform.api.chips;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A tool offered for a chip; the plug-ins that hold it come from the installed tool features.
 */
public class Tool {

	private String id;

	private String name;

	private String param;

	/**
	 * Unlike Chip's tool list this starts null, and it stays null until setContainingPlugin is
	 * called.
	 */
	private List<String> containingPlugin;

	@XmlAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute
	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	@XmlTransient
	public List<String> getContainingPlugin() {
		return containingPlugin;
	}

	public void setContainingPlugin(List<String> containingPlugin) {
		this.containingPlugin = containingPlugin;
	}
}
