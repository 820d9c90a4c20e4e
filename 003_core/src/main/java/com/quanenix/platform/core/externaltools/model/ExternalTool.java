/*
 * A plain bean for one external-tool entry: a name, description and document field for each of the
 * CN and EN suffixes, plus an icon path, an executable path and a chip name. Every field starts
 * out null, and each getter returns whatever its setter last stored, with no checks or conversion.
 * Filling it from tools.xml and choosing a language are left to the callers.
 */
package com.quanenix.platform.core.externaltools.model;

/**
 * An external program listed in ExternalTools/tools.xml.
 */
public class ExternalTool {

	private String nameCNAttr;
	private String nameENAttr;
	private String descCN;
	private String descEN;
	private String iconPath;
	private String exePath;
	private String docCN;
	private String docEN;
	private String chipName;

	public String getNameCNAttr() {
		return nameCNAttr;
	}

	public void setNameCNAttr(String nameCNAttr) {
		this.nameCNAttr = nameCNAttr;
	}

	public String getNameENAttr() {
		return nameENAttr;
	}

	public void setNameENAttr(String nameENAttr) {
		this.nameENAttr = nameENAttr;
	}

	public String getDescCN() {
		return descCN;
	}

	public void setDescCN(String descCN) {
		this.descCN = descCN;
	}

	public String getDescEN() {
		return descEN;
	}

	public void setDescEN(String descEN) {
		this.descEN = descEN;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public String getExePath() {
		return exePath;
	}

	public void setExePath(String exePath) {
		this.exePath = exePath;
	}

	public String getDocCN() {
		return docCN;
	}

	public void setDocCN(String docCN) {
		this.docCN = docCN;
	}

	public String getDocEN() {
		return docEN;
	}

	public void setDocEN(String docEN) {
		this.docEN = docEN;
	}

	public String getChipName() {
		return chipName;
	}

	public void setChipName(String chipName) {
		this.chipName = chipName;
	}
}
