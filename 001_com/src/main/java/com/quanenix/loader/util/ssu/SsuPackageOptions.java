/*
 * A plain bean: each field has one getter and one setter that store and return it unchanged, with
 * no checks. A new object holds zero or false in every field.
 */
package com.quanenix.loader.util.ssu;

/**
 * Options of an SSU package: linkage descriptors (NIT/BAT with the delivery system), null packet
 * padding and, for OAD, how often the upgrade file is inserted into the video stream.
 */
public class SsuPackageOptions {
	private boolean insertLinkedDescriptorBtn;
	private boolean insertEmptyPacket;
	/** 0 cable, 1 terrestrial */
	private int transferModeCombo;
	/** kS/s */
	private int symbolRate;
	private int validSymbolRate;
	private int upgradeTypeCombo;
	private int cableModulation;
	/** MHz */
	private double cableFrequency;
	/** units of 10 Hz */
	private long centreFrequency;
	private int bandWidth;
	private int constellation;
	private int numberUpgradeFile;

	public boolean getInsertLinkedDescriptorBtn() {
		return insertLinkedDescriptorBtn;
	}

	public void setInsertLinkedDescriptorBtn(boolean insertLinkedDescriptorBtn) {
		this.insertLinkedDescriptorBtn = insertLinkedDescriptorBtn;
	}

	public boolean getInsertEmptyPacket() {
		return insertEmptyPacket;
	}

	public void setInsertEmptyPacket(boolean insertEmptyPacket) {
		this.insertEmptyPacket = insertEmptyPacket;
	}

	public int getTransferModeCombo() {
		return transferModeCombo;
	}

	/**
	 * Only 0 and 1 are documented; any other value is stored as given.
	 */
	public void setTransferModeCombo(int transferModeCombo) {
		this.transferModeCombo = transferModeCombo;
	}

	public int getSymbolRate() {
		return symbolRate;
	}

	/**
	 * In kS/s, so 6875 means 6.875 MS/s.
	 */
	public void setSymbolRate(int symbolRate) {
		this.symbolRate = symbolRate;
	}

	public int getValidSymbolRate() {
		return validSymbolRate;
	}

	public void setValidSymbolRate(int validSymbolRate) {
		this.validSymbolRate = validSymbolRate;
	}

	public int getUpgradeTypeCombo() {
		return upgradeTypeCombo;
	}

	public void setUpgradeTypeCombo(int upgradeTypeCombo) {
		this.upgradeTypeCombo = upgradeTypeCombo;
	}

	public int getCableModulation() {
		return cableModulation;
	}

	public void setCableModulation(int cableModulation) {
		this.cableModulation = cableModulation;
	}

	public double getCableFrequency() {
		return cableFrequency;
	}

	/**
	 * Plain MHz as a double, for example 474.0, unlike centreFrequency's units of 10 Hz.
	 */
	public void setCableFrequency(double cableFrequency) {
		this.cableFrequency = cableFrequency;
	}

	/**
	 * In units of 10 Hz, so 474 MHz is stored as 47400000.
	 */
	public long getCentreFrequency() {
		return centreFrequency;
	}

	public void setCentreFrequency(long centreFrequency) {
		this.centreFrequency = centreFrequency;
	}

	public int getBandWidth() {
		return bandWidth;
	}

	public void setBandWidth(int bandWidth) {
		this.bandWidth = bandWidth;
	}

	public int getConstellation() {
		return constellation;
	}

	public void setConstellation(int constellation) {
		this.constellation = constellation;
	}

	public int getNumberUpgradeFile() {
		return numberUpgradeFile;
	}

	public void setNumberUpgradeFile(int numberUpgradeFile) {
		this.numberUpgradeFile = numberUpgradeFile;
	}
}
