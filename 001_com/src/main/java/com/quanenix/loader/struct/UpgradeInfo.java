/*
 * Holds the download parameters as protected fields that a subclass can reach directly: PID, table
 * id, manufacturer, hardware and software versions and modes, serial range, network id, data
 * package and upgrade mode. The constructor fills them from loadDefault, so every instance starts
 * with the same values and callers change only what differs through the setters. No setter checks
 * the bit width noted beside each field.
 */
package com.quanenix.loader.struct;

public class UpgradeInfo {
	/**
	 * SIMPLE is the mode that loadDefault assigns.
	 */
	public enum UpgradeMode{
		SIMPLE,
		ENHANCE
	}
	
	protected int downloadPid;//11bits
	protected int downloadTableId;//8bits
	protected int manufacturerId;//16bits
	protected int hardwareVersion;//32bits
	protected int softwareVersion;//32bits
	protected int startSn;//32bits
	protected int endSn;//32bits
	protected int dataPackage;//16bits
	protected int hardwareMode;//16bits
	protected int softwareMode;//16bits
	protected int originalNetworkId;//16bits
	protected UpgradeMode upgradeMode;
	
	/**
	 * loadDefault is protected and called from here, so a subclass override runs during this
	 * constructor, before the subclass's own field initializers have been applied.
	 */
	public UpgradeInfo(){
		loadDefault();
	}
	
	/**
	 * dataPackage is not assigned here and stays 0.
	 */
	protected void loadDefault(){
		this.downloadPid = 0x1b58;
		this.downloadTableId = 0xdd;
		this.manufacturerId = 3;
		this.hardwareVersion = 1;
		this.softwareVersion = 0x1010101;
		this.upgradeMode = UpgradeMode.SIMPLE;
		this.hardwareMode = 1;
		this.softwareMode = 1;
		this.originalNetworkId = 1;
		this.startSn = 0x0;
		// 0xFFFFFFFF does not fit a positive int, so it is stored as -1. Read as unsigned it is
		// the top of the 32-bit range, which makes the default serial span run from 0 to that
		// maximum.
		this.endSn = 0xFFFFFFFF;
	}
	
	public int getDataPackage() {
		return dataPackage;
	}



	public void setDataPackage(int dataPackage) {
		this.dataPackage = dataPackage;
	}



	public int getDownloadPid() {
		return downloadPid;
	}
	public void setDownloadPid(int downloadPid) {
		this.downloadPid = downloadPid;
	}
	public int getDownloadTableId() {
		return downloadTableId;
	}
	public void setDownloadTableId(int downloadTableId) {
		this.downloadTableId = downloadTableId;
	}
	public int getManufacturerId() {
		return manufacturerId;
	}
	public void setManufacturerId(int manufacturerId) {
		this.manufacturerId = manufacturerId;
	}
	public int getHardwareVersion() {
		return hardwareVersion;
	}
	public void setHardwareVersion(int hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}
	public int getSoftwareVersion() {
		return softwareVersion;
	}
	public void setSoftwareVersion(int softwareVersion) {
		this.softwareVersion = softwareVersion;
	}
	public int getStartSn() {
		return startSn;
	}
	public void setStartSn(int startSn) {
		this.startSn = startSn;
	}
	public int getEndSn() {
		return endSn;
	}
	public void setEndSn(int endSn) {
		this.endSn = endSn;
	}
	public int getHardwareMode() {
		return hardwareMode;
	}
	public void setHardwareMode(int hardwareMode) {
		this.hardwareMode = hardwareMode;
	}
	public int getSoftwareMode() {
		return softwareMode;
	}
	public void setSoftwareMode(int softwareMode) {
		this.softwareMode = softwareMode;
	}
	public int getOriginalNetworkId() {
		return originalNetworkId;
	}
	public void setOriginalNetworkId(int originalNetworkId) {
		this.originalNetworkId = originalNetworkId;
	}

	public UpgradeMode getUpgradeMode() {
		return upgradeMode;
	}

	public void setUpgradeMode(UpgradeMode upgradeMode) {
		this.upgradeMode = upgradeMode;
	}
}
