/*
 * JAXB-bound bean for one chip entry. The getters marked @XmlAttribute map id, name and
 * productionLine to attributes, and getToolList maps each Tool to a repeated tool element.
 */
package com.quanenix.platform.api.chips;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A chip of the device list: {@code <chip id=".." name=".." productionLine=".."><tool .../></chip>}.
 */
public class Chip {

	private String id;

	private String name;

	private String productionLine;

	/**
	 * Starts empty, so a chip with no tool elements yields an empty list. setToolList replaces the
	 * reference outright, so passing null there makes getToolList return null.
	 */
	private ArrayList<Tool> toolList = new ArrayList<Tool>();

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
	public String getProductionLine() {
		return productionLine;
	}

	public void setProductionLine(String productionLine) {
		this.productionLine = productionLine;
	}

	@XmlElement(name = "tool")
	public ArrayList<Tool> getToolList() {
		return toolList;
	}

	public void setToolList(ArrayList<Tool> toolList) {
		this.toolList = toolList;
	}
}
