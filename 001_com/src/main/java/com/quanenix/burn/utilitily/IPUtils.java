/*
 * Collects the local machine's addresses, subnet masks and gateways from Java's NetworkInterface
 * API, from parsed `ipconfig /all` output, and, when not on Linux, from a recursive REG QUERY of
 * the Tcpip interfaces key. Entries from ipconfig and the registry go into the shared static
 * pcNetworkInfoList: getAllIPs and getPCNetworkInfo clear it first, then refill it, and the
 * registry pass only appends IPs not already present. Also validates IPv4 addresses, MAC strings
 * and subnet masks, tests whether two addresses share a subnet, generates MAC strings and writes
 * an ip/hostname line to /etc/hosts.
 */
package com.quanenix.burn.utilitily;

import com.quanenix.burn.Messages;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.PCNetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class IPUtils {

	/**
	 * Queried with /s so every interface subkey is listed; the output is later split on
	 * KEY_INTERFACES_SPILT so each chunk holds one subkey's values.
	 */
	private static final String KEY_INTERFACES = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\services\\Tcpip\\Parameters\\Interfaces";

	private static final String KEY_INTERFACES_SPILT = "HKEY_LOCAL_MACHINE";

	private static final String IP_ADDRESS = "IPAddress";

	private static final String SUB_NETMASK = "SubnetMask";

	private static final String DEFAULT_GATERY = "DefaultGateway";

	private static final String DHCP_IP_ADDRESS = "DhcpIPAddress";

	private static final String DHCP_SUB_NETMASK = "DhcpSubnetMask";

	private static final String DHCP_DEFAULT_GATERY = "DhcpDefaultGateway";

	private static final String DOT = ".";

	private static final String MAC_FF = "FF";

	private static final int MAC_PART_LENGTH = 5;

	private static final String MAC_START = "00";

	private static final String MAC_SEPARATOR = ":";

	private static final String HOST_FILE_PATH= "/etc/hosts";

	/**
	 * Shared by every static method here and returned as-is by getPcNetworkInfoList, so its
	 * contents are whatever the latest getAllIPs or getPCNetworkInfo call left.
	 */
	private static List<PCNetworkInfo> pcNetworkInfoList = new ArrayList<PCNetworkInfo>();


	/**
	 * query all network interfaces information.
	 * Except normal values,we also support dhcp value.
	 *  
	 * @return true，query network is successfully, false means failed
	 */
	private static boolean queryNetworkInfo() {
		// get network interface information from Windows System.
		String temp = CmdUtils.getCmdResult("REG QUERY "+ KEY_INTERFACES + " /s");
		// No registry output means nothing is parsed and the list is left as it was.
		if (temp == null || temp.isEmpty()) {
			return false;
		}
		// support DHCP value 
		getNetworkInfo(temp, true);

		// get normal value of network inteface
		getNetworkInfo(temp, false);
		return true;

	}
	
	/**
	 * add ip to list
	 * 
	 * @param ip
	 * @param subnetMaskTemp
	 * @param GatewayTemp
	 */
	private static void addPCNetworkInfo(String ip, String subnetMaskTemp, String GatewayTemp) {

		String blank = System.lineSeparator();
        String newIp = "";
        String subnetMask = "";
        String Gateway = "";
     // ignore  '\n', '\r'
        if (ip.contains(blank)) {
            newIp = ip.substring(0, ip.indexOf(blank));
        }

        if (subnetMaskTemp.contains(blank)) {
            subnetMask = subnetMaskTemp.substring(0, subnetMaskTemp.indexOf(blank));
        }

        if (GatewayTemp.contains(blank)) {
            Gateway = GatewayTemp.substring(0, GatewayTemp.indexOf(blank));
        }

        // Only the IP is used for de-duplication; a second entry with the same IP but a different
        // mask is dropped.
        List<String> ipList = new ArrayList<String>();
        for (int i = 0; i < pcNetworkInfoList.size(); i++) {
            ipList.add(pcNetworkInfoList.get(i).getIp());
        }
        // Only the IP is validated; mask and gateway are stored as parsed, possibly "".
        boolean isAdd = isValidIP(newIp) && !ipList.contains(newIp);
        if (isAdd) {
            PCNetworkInfo pcNetworkInfo = new PCNetworkInfo(newIp, subnetMask, Gateway);
            pcNetworkInfoList.add(pcNetworkInfo);
        }
	}

	/**
	 * get network information from string format
	 *  
	 * @param networkInfo string
	 * @param isDhcp whether to read the DHCP values
	 */
	private static void getNetworkInfo(String networkInfo, boolean isDhcp) {

        // The text before the first key name becomes chunk 0, which usually holds no address names
        // and is skipped.
        String[] networkInfoList = networkInfo.split(KEY_INTERFACES_SPILT);
        for (int i = 0; i < networkInfoList.length; i++) {
            // Chunks without an address name, such as parent keys, are ignored.
            if (networkInfoList[i].indexOf(IP_ADDRESS) != -1 || networkInfoList[i].indexOf(DHCP_IP_ADDRESS) != -1) {
                // Runs of spaces produce many empty tokens; addInfo scans past them.
                String[] oneNetworkInfo = networkInfoList[i].split(" ");
                addInfo(oneNetworkInfo, isDhcp);
            }
        }
	}

	/**
	 * wo only add ip address of exact format to the list.
	 * the ip address format is like this:
	 * 1,can be parsed correctlually,can be seperated by symbol.
	 * 2,an ip address consists of four number seperated by '.',each number range from 0 t0 255.
	 * 3,no colon in ip address.
	 * 4,ip address cannot be "0.x.x.x"
	 * 
	 * @param oneNetworkInfo string
	 * @param isDhcp whether to read the DHCP values
	 */
	private static void addInfo(String[] oneNetworkInfo, boolean isDhcp) {
		   String ipTemp = IP_ADDRESS;
	        String subnetMaskTemp = SUB_NETMASK;
	        String GatewayTemp = DEFAULT_GATERY;
	        if (isDhcp) {
	            ipTemp = DHCP_IP_ADDRESS;
	            subnetMaskTemp = DHCP_SUB_NETMASK;
	            GatewayTemp = DHCP_DEFAULT_GATERY;
	        }

	        String ip = "";
	        String subnetMask = "";
	        String Gateway = "";
	        for (int index = 0;index < oneNetworkInfo.length; index++) {
	            if (oneNetworkInfo[index].equalsIgnoreCase(ipTemp)) {
	                for (int j = index; j < oneNetworkInfo.length; j++) {
	                    if (oneNetworkInfo[j].indexOf(DOT) != -1) {
	                        ip = oneNetworkInfo[j];
	                        break;
	                    }
	                }
	            }
	            if (oneNetworkInfo[index].equalsIgnoreCase(subnetMaskTemp)) {
	                for (int j = index; j < oneNetworkInfo.length; j++) {
	                    if (oneNetworkInfo[j].indexOf(DOT) != -1) {
	                        subnetMask = oneNetworkInfo[j];
	                        break;
	                    }
	                }
	            }
	            if (oneNetworkInfo[index].equalsIgnoreCase(GatewayTemp)) {
	                for (int j = index; j < oneNetworkInfo.length; j++) {
	                    if (oneNetworkInfo[j].indexOf(DOT) != -1) {
	                        Gateway = oneNetworkInfo[j];
	                        break;
	                    }
	                }
	            }
	        }
	        // Called once per chunk even when no IP was found; the empty IP is rejected there.
	        addPCNetworkInfo(ip, subnetMask, Gateway);
	}

	/**
	 * get all ip address of current pc
	 * 
	 * @return string list of ip addresses
	 */
	private static List<String> getAllIPs() {
		// Clearing here means the registry pass below rebuilds the shared list from scratch.
		pcNetworkInfoList.clear();

		List<String> result = new ArrayList<String>();

		try {
			// Includes every address of every interface, IPv6 and loopback too; getServerIps
			// filters those later.
			Enumeration<NetworkInterface> network = NetworkInterface.getNetworkInterfaces();
			// Returning here also skips the registry pass. A SocketException, by contrast, is
			// swallowed and the registry pass still runs.
			if(network == null){
				return result;
			}
			while (network.hasMoreElements()) {
				NetworkInterface net = network.nextElement();

				Enumeration<InetAddress> inetAddresses = net.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress addr = inetAddresses.nextElement();
					result.add(addr.getHostAddress());
				}

			}
		} catch (SocketException e) {
		}

		if(!ToolUtils.isLinux()){
			queryNetworkInfo();
		}
	
		List<String> ipList = new ArrayList<String>();
        for (int i = 0; i < pcNetworkInfoList.size(); i++) {
            ipList.add(pcNetworkInfoList.get(i).getIp());
        }
        // Registry IPs that Java did not report are appended after the Java results, each checked
        // again with isValidIP.
        for (String ip : ipList) {
        	if (result.contains(ip)) {
                continue;
            }
            boolean isValid = isValidIP(ip);
            if (isValid) {
                result.add(ip);
            }
        }

	
		return result;
	}

	/**
	 * get all ip address of current pc,but we only contains ip address of ipv4 protocl.
	 *  
	 * @return ipv4 protocol addresses 
	 */
	public static String[] getServerIps() {
		List<String> allIPs = getAllIPs();
		List<String> ipv4 = new ArrayList<String>();
		if (allIPs == null) {
			return null;
		}
		for (String ip : allIPs) {

			if ((0 <= ip.indexOf(":")) || ip.contains("127.0.0")) {
				continue;
			} else {
				ipv4.add(ip);
			}
		}
		return ipv4.toArray(new String[ipv4.size()]);
	}

	/**
	 * check if two ip address in the same network
	 * 
	 * @param ip1
	 * @param ip2
	 * @param subnetMask
	 * @return
	 */
	public static boolean isOnTheSameNetIP(String ip1, String ip2, String subnetMask) {

		// StringTokenizer skips empty tokens, so only the count of non-empty dot-separated parts
		// is checked. Non-numeric parts make Long.parseLong below throw NumberFormatException,
		// which is not caught here.
		StringTokenizer tokenizer1 = new StringTokenizer(ip1, ".");
		int countTokens = tokenizer1.countTokens();
		if (countTokens != 4) {
			return false;
		}

		StringTokenizer tokenizer2 = new StringTokenizer(ip2, ".");
		countTokens = tokenizer2.countTokens();
		if (countTokens != 4) {
			return false;
		}

		StringTokenizer tokenizerSubnetMask = new StringTokenizer(subnetMask, ".");
		countTokens = tokenizerSubnetMask.countTokens();
		if (countTokens != 4) {
			return false;
		}

		for (int index = 0; index < 4; index++) {

			if (!tokenizer1.hasMoreElements() || !tokenizer2.hasMoreElements()
					|| !tokenizerSubnetMask.hasMoreElements()) {
				return false;
			}
			long tokenizer1L = Long.parseLong((String) tokenizer1.nextElement());
			long tokenizer2L = Long.parseLong((String) tokenizer2.nextElement());
			long tokenizerGatewayL = Long.parseLong((String) tokenizerSubnetMask.nextElement());
			if ((tokenizer1L & tokenizerGatewayL) != (tokenizer2L & tokenizerGatewayL)) {
				return false;
			}

		}
		return true;
	}

	/**
	 * Rejection sampling: draws 0–255 until the value is ASCII '0'–'9' (48–57) or 'a'–'f'
	 * (97–102), so each of the 16 lowercase hex digits is equally likely.
	 */
	private static char generatorChar(Random random) {
		int ch = -1;
		while (ch == -1) {
			ch = random.nextInt(256);
			if ((ch >= 48 && ch <= 57) || (ch >= 97 && ch <= 102)) {
				break;
			}
			ch = -1;
		}
		return (char) ch;
	}

	public static boolean isValidMac(String mac) {
		
		if (mac == null || mac.length() == 0) {
			return false;
		}

		// The address must be six colon-separated groups, each exactly two characters that parse
		// as hex.
		StringTokenizer sb = new StringTokenizer(mac, MAC_SEPARATOR);

		if (sb.countTokens() != 6) {
			return false;
		}
		int i = 0;
		while (sb.hasMoreElements()) {
			String nextToken = sb.nextToken();

			if (nextToken.length() != 2) {
				return false;
			}

			try {
				Integer.parseInt(nextToken, 16);
			} catch (NumberFormatException e) {
				return false;
			}
			// Only the second hex digit decides the low bit of the first octet, which must be even
			// (not a multicast address), e.g. "01" is rejected and "02" is accepted.
			int secondNumber = Integer.parseInt(nextToken.substring(1), 16);
			if (i == 0 && secondNumber % 2 != 0) {
				return false;
			}
			i++;
		}

		// Builds "00:00:00:00:00:00" and "FF:FF:FF:FF:FF:FF" for a case-insensitive comparison
		// with the input.
		StringBuilder allIsZero = new StringBuilder();
		StringBuilder allIsFF = new StringBuilder();
		for (int j = 0; j < MAC_PART_LENGTH; j++) {
			allIsZero.append(MAC_START).append(MAC_SEPARATOR);
			allIsFF.append(MAC_FF).append(MAC_SEPARATOR);
		}
		allIsZero.append(MAC_START);
		allIsFF.append(MAC_FF);

		if (allIsZero.toString().equalsIgnoreCase(mac) || allIsFF.toString().equalsIgnoreCase(mac)) {
			return false;
		}

		return true;
	}

	/**
	 * The first octet is always "00", then five ":xx" pairs of lowercase hex digits. That fixed
	 * even first octet satisfies isValidMac's parity rule.
	 */
	public static String generatorMAC() {

		Random random = new Random();
		StringBuilder sb = new StringBuilder(MAC_START);
		for (int i = 0; i < 5; i++) {
			sb.append(MAC_SEPARATOR);
			sb.append(generatorChar(random));
			sb.append(generatorChar(random));
		}
		return sb.toString();
	}

	/**
	 * check if the ip address is valid ipv4 format
	 *  
	 * @param ip
	 * @return
	 */
	public static boolean isValidIP(String ip) {

		// isBlank also rejects anything starting with "0" or "127", so loopback and 0.x.x.x
		// addresses fail here before any parsing.
		boolean black = isBlank(ip);
		if (black) {
			return false;
		}

		StringTokenizer tokenizer1 = new StringTokenizer(ip, ".");
		int countTokens = tokenizer1.countTokens();
		if (countTokens != 4) {
			return false;
		}
		// Needed because StringTokenizer ignores a trailing empty token, so "1.2.3.4." would
		// otherwise count as four parts.
		if (ip.charAt(ip.length() - 1) == '.') {
			return false;
		}

		for (int index = 0; index < countTokens; index++) {

			if (tokenizer1.hasMoreElements()) {
				Object nextElement = tokenizer1.nextElement();
				if (!(nextElement instanceof String)) {
					return false;
				}

				try {
					int parseInt = Integer.parseInt((String) nextElement);
					if (parseInt < 0 || parseInt > 255) {
						return false;
					}
				} catch (Exception e) {
					return false;
				}

			}

		}
		return true;

	}
	public static boolean isBlank(String ip) {
		if (ip == null || ip.trim().length() == 0) {
			return true;
		}

		if (ip.startsWith("0") || ip.startsWith("127")) {
			return true;
		}

		else if ("x.x.x.x".equals(ip)) {
			return true;
		}
		return false;
	}
	/**
	 * obtain ip address and netmask and gateway of current PC system
	 * 
	 * @return List<PCNetworkInfo>
	 */
	public static List<PCNetworkInfo> getPCNetworkInfo() {
		pcNetworkInfoList.clear();
		try {
			// Each lookup runs ipconfig again and matches either the English or the Chinese label.
			List<String> ipList = getLocalMachineInfo("IP Address", "IPv4 地址");
			List<String> subnetMaskList = getLocalMachineInfo("Subnet Mask", "子网掩码");
			List<String> gatewayList = getLocalMachineInfo("Default Gateway", "默认网关");

			int ipSize = ipList.size();
			int subnetMaskSize = subnetMaskList.size();
			int gatewaySize = gatewayList.size();

			// IPs and masks are paired only by position; if their counts differ, no ipconfig
			// entries are added and only the registry pass can fill the list.
			if (ipSize == subnetMaskSize) {
				PCNetworkInfo pcNetworkInfo = null;
				String ip = "";
				String subnetMask = "";
				String gateWay = "";
				String priorGateWay = "";
				for (int ipIndex = 0; ipIndex < ipList.size(); ipIndex++) {
					ip = ipList.get(ipIndex);
					subnetMask = subnetMaskList.get(ipIndex);
					gateWay = "";
					// When there are fewer gateways than IPs, later IPs reuse the last gateway
					// seen, or "" if none was seen yet.
					if (ipIndex >= gatewaySize) {
						gateWay = priorGateWay;
					} else {
						gateWay = gatewayList.get(ipIndex);

						if (gateWay.isEmpty()) {
							gateWay = ip.substring(0, ip.lastIndexOf(".")) + ".1";
						}

						priorGateWay = gateWay;
					}

					pcNetworkInfo = new PCNetworkInfo(ip, subnetMask, gateWay);
					// The list is cleared at the start of each call, so entries do not
					// accumulate across calls.
					pcNetworkInfoList.add(pcNetworkInfo);
				}
			}

		} catch (Exception e) {

			// The error dialog must be opened on the SWT UI thread; syncExec blocks this caller
			// until the runnable finishes.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.FASTBOOT_ERROR_Title,
							Messages.ERROR_INFO_Get_PC_IP_Failed);
				}
			});
			// Callers must handle null here; the registry pass is skipped in this case.
			return null;
		}
		
		if(!ToolUtils.isLinux()){
			queryNetworkInfo();
		}
		return pcNetworkInfoList;
	}

	/**
	 * Returns the live shared list, so the next getAllIPs or getPCNetworkInfo call changes what
	 * the caller holds.
	 */
	public static List<PCNetworkInfo> getPcNetworkInfoList() {
		return pcNetworkInfoList;
	}

	public static List<String> getLocalMachineInfo(String strEn, String strCh) {
		List<String> paramList = new ArrayList<String>();
		String line = ""; // Only one line will be read at each available time
		Process ps = null;

		InputStream input = null;
		InputStreamReader inputRead = null;
		BufferedReader br = null;
		try {
			String osName = System.getProperties().getProperty("os.name");
			if (osName.toLowerCase().startsWith("windows")) {
				ps = Runtime.getRuntime().exec("cmd /c ipconfig /all");
			} else if (osName.toLowerCase().startsWith("linux")) {
				ps = Runtime.getRuntime().exec("/bin/sh -c ipconfig /all");
			} else {
				ps = Runtime.getRuntime().exec("cmd /c ipconfig /all");
			}

			input = ps.getInputStream();
			// Output is decoded with the JVM's default file.encoding so localized labels such as
			// the Chinese ones can match.
			inputRead = new InputStreamReader(input, System.getProperty("file.encoding"));
			br = new BufferedReader(inputRead);

			while (null != (line = br.readLine())) {

				if (line.indexOf(strEn) != -1) {
					int n = line.indexOf(":");
					line = line.substring(n + 2);
					if (line.contains("(")) {
						line = line.substring(0, line.indexOf("("));
					}

					// A value still holding a colon (an IPv6 gateway such as "fe80::1%12") is
					// replaced by the next line, trimmed, where the IPv4 value follows.
					if (line.contains(":")) {
						line = br.readLine();
						if (line != null) {
							paramList.add(line.trim());
						}
					} else {
						paramList.add(line);
					}

				}
				// line may be null after the extra readLine above, and this check runs on the text
				// as the English branch left it.
				if (line != null && line.indexOf(strCh) != -1) {

					int n = line.indexOf(":");
					line = line.substring(n + 2);
					if (line.contains("(")) {
						line = line.substring(0, line.indexOf("("));
					}

					if (line.contains(":")) {
						line = br.readLine();
						if (line != null) {
							paramList.add(line.trim());
						}
					} else {
						paramList.add(line);
					}

				}

			}
			// Waits only after the output is fully read, so the process is not left blocked on a
			// full output pipe.
			ps.waitFor();
		} catch (IOException e) {
			return paramList;
		} catch (Exception e) {
			return paramList;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {

				}
			}
			if (inputRead != null) {
				try {
					inputRead.close();
				} catch (IOException e) {

				}
			}

			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {

				}
			}
		}
		return paramList;
	}
	private static  String getLocalHostIp() {
		// Calling getAllIPs also clears and refills the shared pcNetworkInfoList.
		List<String> allIPs = getAllIPs();
		
		if (allIPs == null) {
			return "";
		}
		for (String ip : allIPs) {

			// Returns the first address without a colon that starts with "127.". Registry addresses
			// never match, since isBlank rejects the "127" prefix.
			if ((0 <= ip.indexOf(":")) || !(ip.startsWith("127."))) {
				continue;
			} else {
				return ip;
			}
		}
		return "";
	}

	/**
	 * 
	 *            writes hostname string to "/etc/hosts" 
	 * @return true if the entry exists or was written, false otherwise
	 */
	public static boolean addHostName() {
		// Uses the trimmed output of the hostname command; the loopback IP comes from
		// getLocalHostIp.
		String  hostName = CmdUtils.getCmdResult("hostname").trim();
		String ip = getLocalHostIp();
		if (hostName.isEmpty() || ip.isEmpty()) {
			Log.println("hostName or ip is empty ");
			return false;
		}

		Log.println("hostName: " + hostName);
		Log.println("ip: " + ip);

		ArrayList<String> lines = FileUtils.readAllLines(HOST_FILE_PATH);
		if(lines ==null){
			Log.println("failed to read hostname");
			return false;
		}

		for (String strLine : lines) {
			// Blank lines and '#' comment lines are not checked for an existing entry.
			boolean isContinue = strLine == null || strLine.isEmpty() || strLine.startsWith("#");
			if(isContinue){
				continue;
			}
			
			// Matching is by substring on the whole line, so a line with "myhost2" and the IP also
			// counts as an entry for "myhost".
			if(strLine.indexOf(hostName)== -1){
				continue;
			}else{
				if(strLine.indexOf(ip) != -1){
					return true;
				}
			}
		}
		// Only reached when no non-comment line contains both the hostname and the IP; the single
		// "ip hostname" line is handed to FileUtils.writeLines in GBK encoding.
		StringBuilder newLine = new StringBuilder(ip).append(" ").append(hostName);
		if(!FileUtils.writeLines(newLine.toString(), HOST_FILE_PATH, "GBK")){
			Log.println("failed to write hostname");
			return false;
		}
		return true;
	}
	
	//子网掩码的输入为四个八位二进制转换为十进制数字来表示的，每一个十进制数字范围在0-255之间。
	public static boolean isValidSubnetMask(String subnetMask){
		// Splits on a literal dot. Fewer or more than four parts, or a non-numeric part, makes the
		// mask invalid.
		String[] subnetMaskSplitArr = subnetMask.split("\\.");
		if(subnetMaskSplitArr.length != 4){
			return false;
		}
		String binaryString="";
        for(String group : subnetMaskSplitArr){

            int value;

            try{
                value = Integer.parseInt(group);

                 //utilize String.format function and Integer.toBinaryString function to form binary string
                 //with ensuring the form of the binrary string has format xxxxxxxx(8 length)
                String binary = Integer.toBinaryString(value);

                // Negative values and values over 255 give strings longer than eight bits here,
                // but the range check below rejects them before the result is used.
                binaryString += String.format("%8s", binary).replace(' ', '0');
   
            }catch(NumberFormatException e){
                return false;
            }

            //check whether every octet is within the range of 0 to 255
            if(value < 0 || value > 255 ){
                return false;
            }

        }
        int firstZeroIndex = binaryString.indexOf('0');

        int lastOneIndex = binaryString.lastIndexOf('1');

        // this condition means binary subnet mask must not be pure 11111111111111111111111111111111
        //                      nor be like 11111111111111111010101010010100 (contains 0 in the leftmost and 1 in the rightmost)
        //                      in normal cases, the subnet mask in the binary format should be like 11111111111111111110000000000000
        if(firstZeroIndex != -1 && lastOneIndex != -1 && firstZeroIndex >= lastOneIndex){
            return true;
        }else{
            return false;
        }
	}
}
