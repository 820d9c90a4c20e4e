/*
 * Reads a tool catalogue from tools.xml in the ExternalTools folder under the Eclipse install
 * location and turns it into a list of ExternalTool objects held by one shared instance. Parsing
 * runs once, in the private constructor, when the class is loaded. If parsing throws, the
 * exception is stored and every later getExternalTools call rethrows it, so a missing or malformed
 * file fails each caller rather than class loading. Each child element of the root becomes one
 * tool: its two names come from attributes and its other fields come from child element text.
 */
package com.quanenix.platform.core.externaltools;

import com.quanenix.platform.core.externaltools.model.ExternalTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

public class ToolsLoader {

	private static final String EXTERNAL_FOLDER = "ExternalTools";
	private static final String TOOLS_XML = "tools.xml";
	public static final ToolsLoader instance = new ToolsLoader();

	private List<ExternalTool> externalTools = null;
	/**
	 * Holds the failure from parseTools; when it is set, externalTools stays null.
	 */
	private Exception e = null;

	private ToolsLoader() {
		try {
			this.externalTools = parseTools();
		} catch (Exception e) {
			this.e = e;
		}
	}

	/**
	 * Returns the list object built at startup, not a copy, so callers that change it change what
	 * later callers see.
	 */
	public List<ExternalTool> getExternalTools() throws Exception {
		if (e != null) {
			throw e;
		}
		return externalTools;
	}

	/**
	 * Only resolves subPath against the ExternalTools folder; it does not check that the file
	 * exists.
	 */
	public File findsubfilesInExternalFolder(String subPath) {
		File subFile = new File(findExternalFolder(), subPath);
		return subFile;
	}

	private File findExternalFolder() {
		Location installLocation = Platform.getInstallLocation();
		// Takes the path part of the install location URL; for example, file:/opt/app/ gives
		// /opt/app/, and the folder becomes /opt/app/ExternalTools.
		String file = installLocation.getURL().getFile();
		File installFolder = new File(file);
		return new File(installFolder, EXTERNAL_FOLDER);
	}

	private List<ExternalTool> parseTools() throws Exception {
		List<ExternalTool> list = new ArrayList<ExternalTool>();
		File toolsXML = findsubfilesInExternalFolder(TOOLS_XML);

		SAXReader reader = new SAXReader();

		// DOCTYPE declarations are rejected here, and external entities are turned off below, so
		// the parse reads only the file's own content.
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		Document document = null;
		InputStream in = null;
		try {
			in = new FileInputStream(toolsXML);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			document = reader.read(in);
			Element root = document.getRootElement();
			Iterator iterator = root.elementIterator();

			while (iterator.hasNext()) {
				Element element = (Element) iterator.next();

				String nameCNAttr = element.attributeValue("nameCN");

				// A missing or empty attribute becomes an empty string, so tool names are never
				// null.
				if (nameCNAttr == null || nameCNAttr.length() == 0) {
					nameCNAttr = "";
				}

				String nameENAttr = element.attributeValue("nameEN");

				if (nameENAttr == null || nameENAttr.length() == 0) {
					nameENAttr = "";
				}

				// Each child element that is absent yields an empty string through convert, so a
				// sparse entry still produces a tool.
				String exePath = convert(element, "exePath");

				String descEN = convert(element, "descEN");

				String descCN = convert(element, "descCN");

				String iconPath = convert(element, "iconPath");

				String docEN = convert(element, "docEN");

				String docCN = convert(element, "docCN");

				String chipName = convert(element, "chipName");

				ExternalTool tool = new ExternalTool();
				tool.setNameCNAttr(nameCNAttr);
				tool.setNameENAttr(nameENAttr);
				tool.setDescCN(descCN);
				tool.setDescEN(descEN);
				tool.setIconPath(iconPath);
				tool.setExePath(exePath);
				tool.setDocCN(docCN);
				tool.setDocEN(docEN);
				tool.setChipName(chipName);
				list.add(tool);

			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Closes the stream whether parsing succeeded or threw; a thrown exception still
			// reaches the constructor, which stores it.
			if (in != null) {
				in.close();
			}
		}
		return list;
	}

	/**
	 * Returns the text of the named child, or an empty string when the child is absent: dom4j
	 * returns null for the missing element, and the call on it throws, which the catch turns into
	 * an empty string.
	 */
	private String convert(Element element, String elementName) {
		try {
			return element.element(elementName).getText();
		} catch (Exception e) {
			return "";
		}
	}
}
