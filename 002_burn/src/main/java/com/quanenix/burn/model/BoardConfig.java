/*
 * Holds one board's MAC, IP, subnet mask and gateway, plus serial-server, UDP and frequency
 * options, and fills the network values in its constructor. In GUI mode it reads client values
 * from FastbootPreferences. Any blank value is derived from the chosen server IP and the PC's
 * adapter list, and the derived IP, gateway and mask are written back to preferences. In
 * command-line mode it takes the values from BurnConfig's board config and derives blanks the same
 * way, without saving. load and save convert between a list of configs and a
 * "mac,ip,mask,gateway;..." preference string.
 */
package com.quanenix.burn.model;

import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.define.IConfig;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.IPUtils;
import com.quanenix.burn.utilitily.ToolUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BoardConfig  implements IConfig{
	public final static String DIVIDEE_SYMBOLS1=",";	
	public final static String DIVIDEE_SYMBOLS2=";";
	/**
	 * Read once when the class initializes, so adapters changed later are not seen. Entries are
	 * matched to the server IP by case-insensitive text equality.
	 */
	public final static List<PCNetworkInfo> pcNetworkInfoList = IPUtils.getPCNetworkInfo();
	
	private String mac = "15:94:67:dc:32:92";
	private String ip = "192.168.1.2";
	private String subnetMask = "255.255.255.0";
	private String gateway = "192.168.1.1";
	private int frequency = 13;
	private int smallboradmodel = 0;
	private int udpPort = 5554;
	private boolean isSocket = false;
	private String serialServerIp = "192.168.23.233";
	private int serialServerPort = 10029;
	private boolean isGeneratorMAC = false;
	
	public boolean isGeneratorMAC() {
		return isGeneratorMAC;
	}
	public void setGeneratorMAC(boolean isGeneratorMAC) {
		this.isGeneratorMAC = isGeneratorMAC;
	}
	public BoardConfig(){
		if(!ToolUtils.isCmdLine()){
			String serverIP = this.getServerIPForBoradIP();
			// Without a server IP nothing can be derived, so every field keeps its declared
			// default.
			if(serverIP == null){
				return ;
			}
			String clientIP = FastbootPreferences.CONFIG.getClientIP();

			if(!IPUtils.isBlank(clientIP)){
				this.ip = clientIP;
			}else{
				if(serverIP.lastIndexOf(".") > 0){
					ip = serverIP.substring(0, serverIP.lastIndexOf(".")) + ".0";
					FastbootPreferences.CONFIG.setClientIP(ip);
				}
			}

			String clientGateway = FastbootPreferences.CONFIG.getClientGateway();
			if(!IPUtils.isBlank(clientGateway)){
				this.gateway = clientGateway;
			}else{
				if(pcNetworkInfoList != null){
					if(pcNetworkInfoList.size() > 0){
						// The loop has no break, so when several adapters share the server IP the
						// last match wins. If the list is non-empty but nothing matches, the
						// default gateway is kept and is not written to preferences.
						for (int i = 0; i < pcNetworkInfoList.size(); i++) {
							PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);
							String gway = pcNetworkInfo.getGateway();
							String pcIp = pcNetworkInfo.getIp();		
							if(serverIP.equalsIgnoreCase(pcIp) && gway.lastIndexOf(".") > 0){
								gateway = gway;
								FastbootPreferences.CONFIG.setClientGateway(gateway);
							}
						}
					}else{
						FastbootPreferences.CONFIG.setClientGateway(gateway);
					}
				}else{
					FastbootPreferences.CONFIG.setClientGateway(gateway);
				}
			}

			String clientSubnetMask = FastbootPreferences.CONFIG.getClientNetmask();
			if(!IPUtils.isBlank(clientSubnetMask)){
				this.subnetMask = clientSubnetMask;
			}else{
				this.setNetEnvironment(serverIP);
			}

			String clientMac = FastbootPreferences.CONFIG.getClientMac();
			// A generated MAC is used only by this object and is never saved to preferences,
			// unlike the derived IP, gateway and mask.
			if(IPUtils.isValidMac(clientMac)){
				mac = clientMac;
			}else{
				mac = IPUtils.generatorMAC();
			}
		}else{
			String serverIP = this.getServerIPForBoradIP();
			// The init helpers below apply the same fallbacks as the GUI branch but never write
			// preferences.
			BoardConfig boardConfig = BurnConfig.getBoardConfig();
			if(serverIP == null || boardConfig == null){
				return ;
			}
			String ip = boardConfig.getIp();
			String gateway = boardConfig.getGateway();
			String subnetMask = boardConfig.getSubnetMask();
			String mac = boardConfig.getMac();

			this.initIP(serverIP, ip);
			this.initGateway(serverIP, gateway);
			this.initSubnetMask(serverIP, subnetMask);
			this.initMac(mac);
		}
	}

	private void setNetEnvironment(String serverIP) {
		if(pcNetworkInfoList != null){
			if(pcNetworkInfoList.size() > 0){
				for (int i = 0; i < pcNetworkInfoList.size(); i++) {
					PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);
					String submask = pcNetworkInfo.getSubnetMask();
					String pcIp = pcNetworkInfo.getIp();
					if(serverIP.equalsIgnoreCase(pcIp) && submask.lastIndexOf(".") > 0){
						subnetMask = submask;
						FastbootPreferences.CONFIG.setClientNetmask(subnetMask);
					}
				}
			}else{
				FastbootPreferences.CONFIG.setClientNetmask(subnetMask);
			}
		}else{
			FastbootPreferences.CONFIG.setClientNetmask(subnetMask);
		}
	}
	private void initMac(String mac) {
		if(IPUtils.isValidMac(mac)){
			this.mac = mac;
		}else{
			this.mac = IPUtils.generatorMAC();
		}
	}
	private void initSubnetMask(String serverIP, String subnetMask) {
		if(!IPUtils.isBlank(subnetMask)) {
			this.subnetMask = subnetMask;
		} else {
			if(pcNetworkInfoList != null) {
				if(pcNetworkInfoList.size() > 0) {
					for(int i = 0; i < pcNetworkInfoList.size(); i++) {
						PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);
						String submask = pcNetworkInfo.getSubnetMask();
						String pcIp = pcNetworkInfo.getIp();
						if(serverIP.equalsIgnoreCase(pcIp) && submask.lastIndexOf(".") > 0){
							this.subnetMask = submask;
						}
					}
				}
			}
		}
	}
	private void initGateway(String serverIP, String gateway) {
		if(!IPUtils.isBlank(gateway)){
			this.gateway = gateway;
		}else{
			if(pcNetworkInfoList != null){
				if(pcNetworkInfoList.size() > 0){
					for (int i = 0; i < pcNetworkInfoList.size(); i++) {
						PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);
						String gateway1 = pcNetworkInfo.getGateway();
						String pcIp = pcNetworkInfo.getIp();
						if(serverIP.equalsIgnoreCase(pcIp) && gateway1.lastIndexOf(".") > 0){
							this.gateway = gateway1;
						}
					}
				}
			}
		}
	}
	private void initIP(String serverIP, String ip) {
		if(!IPUtils.isBlank(ip)){
			this.ip = ip;
		}else{
			if(serverIP.lastIndexOf(".") > 0){
				this.ip = serverIP.substring(0, serverIP.lastIndexOf(".")) + ".0";
			}
		}
	}
	private String getServerIPForBoradIP() {
		String ip = null;
		String serverIp = null;
		if(!ToolUtils.isCmdLine()){
			serverIp = FastbootPreferences.CONFIG.getServerIP();
		}else{
			if(BurnConfig.getLocalConfig() != null){
				serverIp = BurnConfig.getLocalConfig().getServerIp();
			}
		}
		String[] localIPs = IPUtils.getServerIps();

		if(IPUtils.isValidIP(serverIp)){
			boolean isExist = Arrays.asList(localIPs).contains(serverIp);
			if(isExist){
				ip = serverIp;
			}else {
				if(localIPs.length > 0){
					ip = localIPs[0];
				}
			}
		}else{
			try {
				InetAddress addr = InetAddress.getLocalHost();
				ip = addr.getHostAddress();
			} catch (UnknownHostException e) {
				if(localIPs.length > 0){
					ip = localIPs[0];
				}
			}
		}

		return ip;
	}
	public String getGateway() {
		return gateway;
	}
	public String getIp() {
		return ip;
	}
	public String getMac() {
		return mac;
	}
	public String getSubnetMask() {
		return subnetMask;
	}
	public void setGateway(String gateway) {
		this.gateway = gateway;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	public int getUdpPort(){
		return udpPort;
	}
	public void setUdpPort(int port){
		udpPort = port;
	}

	/**
	 * Malformed entries are dropped. An empty string splits into one empty item, which has a
	 * single field, so convert returns null and the result is an empty list.
	 */
	public static List<BoardConfig> load() {
		List<BoardConfig> array = new ArrayList<>();
		BoardConfig config = null;
		String boardconfig = FastbootPreferences.CONFIG.getClientWholeConfig();
		String[] itemString = boardconfig.split(DIVIDEE_SYMBOLS2);

		for (String item : itemString) {
			config = convert(item);
			if(config != null)
				array.add(config);
		}

		return array;
	}

	/**
	 * Inverse of load for the four network fields only. Frequency, ports, socket and serial-server
	 * settings are not written.
	 */
	public static String save(List<BoardConfig> array) {
		StringBuilder sb = new StringBuilder();

		for (BoardConfig item : array) {
			if (sb.length() > 0)
				sb.append(DIVIDEE_SYMBOLS2);

			sb.append(item.toString());
		}

		return sb.toString();
	}

	/**
	 * split drops trailing empty strings, so "m,ip,mask," has three fields and is rejected. The
	 * new object runs the full constructor, with its preference reads and writes, before the four
	 * fields are overwritten.
	 */
	public static BoardConfig convert(String value)
	{
		String[] values = value.split(DIVIDEE_SYMBOLS1);
		if (values.length != 4)
			return null;

		BoardConfig ret = new BoardConfig();

		ret.setMac(values[0]);
		ret.setIp(values[1]);
		ret.setSubnetMask(values[2]);
		ret.setGateway(values[3]);

		return ret;
	}

	public int getFrequency() {
		return frequency;
	}
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
	public int getSmallboradmodel() {
		return smallboradmodel;
	}
	public void setSmallboradmodel(int smallboradmodel) {
		this.smallboradmodel = smallboradmodel;
	}

	/**
	 * The field order must match the indexes convert reads: mac, ip, mask, gateway.
	 */
	@Override
	public String toString() {
		return mac + DIVIDEE_SYMBOLS1 +
				ip + DIVIDEE_SYMBOLS1 +
				subnetMask + DIVIDEE_SYMBOLS1 +
				gateway;
	}

	public boolean isSocket() {
		return isSocket;
	}

	public void setSocket(boolean socket) {
		isSocket = socket;
	}
	public String getSerialServerIp() {
		return serialServerIp;
	}
	public void setSerialServerIp(String setSerialServerIp) {
		this.serialServerIp = setSerialServerIp;
	}
	public int getSerialServerPort() {
		return serialServerPort;
	}
	public void setSerialServerPort(int serialServerPort) {
		this.serialServerPort = serialServerPort;
	}
}
