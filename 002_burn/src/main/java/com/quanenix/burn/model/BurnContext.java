/*
 * Bundles the settings a burn operation reads. It holds a LocalConfig and a BoardConfig created
 * with the context and fixed for its lifetime. It also holds mutable choices (transfer way,
 * timeout, platform type, JTAG frequency, eMMC boot type, USB-to-Ethernet and TFTP flags) and the
 * UI adapter and device setting that callers supply through setters.
 */
package com.quanenix.burn.model;

import com.quanenix.burn.model.devices.IDeviceSetting;
import com.quanenix.burn.model.devices.IUIAdapter;

public class BurnContext {
	private final LocalConfig localConfig;
	private final BoardConfig boardConfig;
	private int jtagFrequency;
	private TransferWay transferWay = TransferWay.Net;
	private int dwTimeout = 13;
	private boolean usbToEthernet = false;
	private String emmcBootType = "boot";
	public boolean isUsbToEthernet() {
		return usbToEthernet;
	}

	public void setUsbToEthernet(boolean usbToEthernet) {
		this.usbToEthernet = usbToEthernet;
	}

	private PlatformType platformType = PlatformType.NonCA;
	/**
	 * UIAdapter and deviceSetting stay null, and jtagFrequency and tftpOccupied stay 0 and false,
	 * until their setters are called.
	 */
	private IUIAdapter UIAdapter;
	private IDeviceSetting deviceSetting;
	private boolean tftpOccupied;

	/**
	 * Creating a context runs BoardConfig's constructor. That constructor resolves the server IP
	 * against the local adapters and, outside command-line mode, may write derived network values
	 * to preferences.
	 */
	public  BurnContext(){
		localConfig = new LocalConfig();
		boardConfig = new BoardConfig();

	}
	
	public LocalConfig getLocalConfig(){
		return localConfig;
	}

	public IDeviceSetting getDeviceSetting() {
		return deviceSetting;
	}

	public void setDeviceSetting(IDeviceSetting deviceSetting) {
		this.deviceSetting = deviceSetting;
	}

	public BoardConfig getBoardConfig() {
		return boardConfig;
	}

	public IUIAdapter getUIAdapter() {
		return UIAdapter;
	}

	public void setUIAdapter(IUIAdapter uIAdapter) {
		this.UIAdapter = uIAdapter;
	}

	public int getJtagFrequency() {
		return jtagFrequency;
	}

	public void setJtagFrequency(int jtagFrequency) {
		this.jtagFrequency = jtagFrequency;
	}

	public TransferWay getTransferWay() {
		return transferWay;
	}

	public void setTransferWay(TransferWay transferWay) {
		this.transferWay = transferWay;
	}

	public int getDwTimeout() {
		return dwTimeout;
	}

	public void setDwTimeout(int dwTimeout) {
		this.dwTimeout = dwTimeout;
	}

	public PlatformType getPlatformType() {
		return platformType;
	}

	public void setPlatformType(PlatformType type) {
		this.platformType = type;
	}

	public boolean isTftpOccupied() {
		return tftpOccupied;
	}

	public void setTftpOccupied(boolean tftpOccupied) {
		this.tftpOccupied = tftpOccupied;
	}

	public String getEmmcBootType() {
		return emmcBootType;
	}

	public void setEmmcBootType(String emmcBootType) {
		this.emmcBootType = emmcBootType;
	}
}
