package com.quanenix.burn.model;

import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.ToolUtils;

/**
 * The PC side of a burn: serial port, server (TFTP host) IP and, on the command line, a remote TFTP
 * server. The starting values are the stored serial port and server IP in the GUI, burn.config's on
 * the command line.
 */
public class LocalConfig {
	private String comPort;
	private String serverIp;
	private boolean remoteTftpServer;
	private String remoteTftpServerDir;

	public LocalConfig() {
		if (!ToolUtils.isCmdLine()) {
			comPort = FastbootPreferences.CONFIG.getSerial();
			String ip = FastbootPreferences.CONFIG.getServerIP();
			serverIp = ip.isEmpty() ? null : ip;
		} else if (BurnConfig.getLocalConfig() != null) {
			LocalConfig config = BurnConfig.getLocalConfig();
			comPort = config.comPort;
			serverIp = config.serverIp;
			remoteTftpServer = config.remoteTftpServer;
			remoteTftpServerDir = config.remoteTftpServerDir;
		}
	}

	public String getComPort() {
		return comPort;
	}

	public void setComPort(String comPort) {
		this.comPort = comPort;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public boolean isRemoteTftpServer() {
		return remoteTftpServer;
	}

	public void setRemoteTftpServer(boolean remoteTftpServer) {
		this.remoteTftpServer = remoteTftpServer;
	}

	public String getRemoteTftpServerDir() {
		return remoteTftpServerDir;
	}

	public void setRemoteTftpServerDir(String remoteTftpServerDir) {
		this.remoteTftpServerDir = remoteTftpServerDir;
	}
}
