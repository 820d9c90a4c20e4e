/*
 * Loads chip definitions from an XML file into Chip objects and finds the tool IDs of a named
 * chip. The static getChipList reads the file with DOCTYPE declarations disallowed. It treats each
 * child of the root as a chip and each child of a chip as a tool, filling one Chip through
 * parseChipInfo and then parseToolInfo. getSuitableToolIDs searches only the instance list, which
 * starts empty and is filled through setChips.
 */
package com.quanenix.platform.api.chips;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class Chips {

	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String PRODUCTION_LINE = "productionLine";
	private static final String PARAM = "param";

	private ArrayList<Chip> chips;
	public Chips(){
		chips = new ArrayList<Chip>();
	}

	public ArrayList<Chip> getChips() {
		return chips;
	}
	public void setChips(ArrayList<Chip> chips) {
		this.chips = chips;
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<Chip> getChipList(File file){
		ArrayList<Chip> chipList = new ArrayList<Chip>();
		// A missing file, a reader that rejects the feature, or a read error all yield an empty
		// list rather than an exception.
		if (null == file || !file.exists()) {
			return chipList;
		}
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e1) {
			return chipList;
		}

		try {
			Document document = reader.read(file);
			if (document == null) {
				return chipList;
			}
			Element root = document.getRootElement();
			if (root == null) {
				return chipList;
			}
			List<Element> elementList = root.elements();
			if (elementList == null) {
				return chipList;
			} else {
				for (Element element : elementList) {
					Chip chip = new Chip();
					// A chip is kept only if its attributes and every tool parse; e.g. a chip
					// element with id, name and productionLine holding one tool with id and param
					// gives one Chip with one Tool, but a tool without param drops the whole chip.
					if (!parseChipInfo(element, chip)) {
						continue;
					}
					if (parseToolInfo(element, chip)) {
						chipList.add(chip);
					}
				}
				return chipList;
			}
		} catch (DocumentException e) {
			return chipList;
		}
	}

	@SuppressWarnings("unchecked")
	private static boolean parseChipInfo(Element element, Chip chip){
		if (element == null) {
			return false;
		}
		String id = element.attributeValue(ID);
		String name = element.attributeValue(NAME);
		String productionLine = element.attributeValue(PRODUCTION_LINE);
		if (id == null || name == null || productionLine == null) {
			return false;
		}
		chip.setId(id);
		chip.setName(name);
		chip.setProductionLine(productionLine);

		return true;
	}

	@SuppressWarnings("unchecked")
	private static boolean parseToolInfo(Element element, Chip chip){

		ArrayList<Tool> toolList = new ArrayList<Tool>();
		List<Element> elementToolList = element.elements();
		if (elementToolList == null) {
			return false;
		} else {
			// A chip with no tool children still passes, with an empty tool list.
			for (Element elementTool : elementToolList) {
				String id = elementTool.attributeValue(ID);
				String param = elementTool.attributeValue(PARAM);
				if (id == null || param == null) {
					return false;
				} else {
					Tool tool = new Tool();
					tool.setId(id);
					tool.setParam(param);
					toolList.add(tool);
				}
			}
			chip.setToolList(toolList);
		}
		return true;
	}


	public ArrayList<String> getSuitableToolIDs(String chipName) {

		ArrayList <String> list = new ArrayList<String>();
		if (chips.size() > 0) {
			for (int i = 0; i < chips.size(); i++) {
				Chip chip = (Chip) chips.get(i);
				// Stops at the first chip whose name matches, so later chips with the same name
				// are ignored; with no match the list is empty.
				if (chip.getName().equals(chipName)) {
					ArrayList<Tool> tools = chip.getToolList();
					if (tools.size() > 0) {
						for (int j = 0; j < tools.size(); j++) {
							Tool tool = (Tool) tools.get(j);
							list.add(tool.getId());
						}
					}
					break;
				}
			}
		}
		return list;
	}
}
