/*
 * Holds a board's network settings (MAC, IP, subnet mask, gateway) plus UDP port, serial-port
 * server, frequency and user name and password, and fills them in on construction. In the GUI the
 * values come from FastbootPreferences; defaults are derived from the selected server IP and the
 * matching PC network adapter and written back to preferences. On the command line they come from
 * BurnConfig's board config, with the same fallbacks but no preference writes. Both paths rely on
 * getServerIPForBoradIP choosing a local IP first. load, save, convert and toString move lists of
 * configs into and out of a semicolon- and comma-separated preference string.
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

public class BoardConfig implements IConfig {

    //PC机网络配置
    public static final List<PCNetworkInfo> pcNetworkInfoList = IPUtils.getPCNetworkInfo();
    /**
     * SYMBOLS1 separates the four fields of one board record and SYMBOLS2 separates records, as in
     * "m1,ip1,mask1,gw1;m2,ip2,mask2,gw2".
     */
    public static final String DIVIDEE_SYMBOLS1 = ",";
    public static final String DIVIDEE_SYMBOLS2 = ";";
    private String mac; // MAC地址
    private String ip; // IP地址
    private String subnetMask = ""; // 子网掩码
    private String gateway; // 网关
    private int frequency = 13;
    private int smallboradmodel = 0;//小包烧录模式
    // Socket通信端口,默认是5554
    private int udpPort = 5554;

    /*
     *  串口服务器相关参数
     */
    private boolean isSocket = false;
    private String serialServerIp;
    private int serialServerPort = 10029;
    private boolean isWriteEthaddr = false;
    
    /*
     * 用户名、密码
     */
    private String userName = "";
    /**
     * User name and password are set only from the command-line config or the setters; the GUI
     * branch leaves them empty.
     */
    private String passWord = "";
    
    /**
     * 从配置区或命令行配置加载拨测板网络参数
     */
    public BoardConfig() {
        if (!ToolUtils.isCmdLine()) {
            String selectserverIPForBoradIP = getServerIPForBoradIP();
            // Without a server IP every network field keeps its initial value: ip, gateway and mac
            // null, subnetMask empty.
            if (selectserverIPForBoradIP == null) {
                return;
            }
            //获取界面上"拨测板IP"编辑框中的IP
            String storeClientIP = FastbootPreferences.CONFIG.getClientIP();
            if (!IPUtils.isBlank(storeClientIP)) {
                this.ip = storeClientIP;//保存配置区的IP地址
            } else if (selectserverIPForBoradIP.lastIndexOf(".") > 0) {
                //获取选中服务器对应的网段并加上“.0”作为默认的IP
                String defaultIpAddress = selectserverIPForBoradIP.substring(0, selectserverIPForBoradIP.lastIndexOf(".")) + ".0";
                this.ip = defaultIpAddress;
                //存储默认IP至配置区
                FastbootPreferences.CONFIG.setClientIP(defaultIpAddress);
            }

            //获取界面上"拨测板gateway"编辑框中的参数
            String storeGateway = FastbootPreferences.CONFIG.getClientGateway();
            // A stored gateway wins; otherwise the adapter whose IP equals the server IP supplies
            // it, the last such adapter winning, and only a matched gateway is saved to
            // preferences.
            if (!IPUtils.isBlank(storeGateway)) {
                this.gateway = storeGateway;//保存配置区的gateway
            } else if (pcNetworkInfoList != null) {
                if (pcNetworkInfoList.size() > 0) {
                    for (int i = 0; i < pcNetworkInfoList.size(); i++) {
                        PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);
                        String gateway = pcNetworkInfo.getGateway();//网关从其对应服务器网卡获取
                        String serverIp = pcNetworkInfo.getIp();
                        if (selectserverIPForBoradIP.equalsIgnoreCase(serverIp) && gateway.lastIndexOf(".") > 0) {
                            this.gateway = gateway;
                            FastbootPreferences.CONFIG.setClientGateway(gateway);
                        }
                    }

                } else {
                    FastbootPreferences.CONFIG.setClientGateway(gateway);
                }

            } else {
                FastbootPreferences.CONFIG.setClientGateway(gateway);
            }

            //获取界面上"拨测板subnetMask"编辑框中的参数
            String storeNetmask = FastbootPreferences.CONFIG.getClientNetmask();
            if (!IPUtils.isBlank(storeNetmask)) {
                this.subnetMask = storeNetmask;//保存配置区的subnetMask（子网掩码）
            } else {
                setNetEnvironment(selectserverIPForBoradIP);
            }

            // 获取拨测板mac地址
            String storeMac = FastbootPreferences.CONFIG.getClientMac();
            // An invalid or missing stored MAC is replaced by a generated one, which is not
            // written back to preferences here.
            if (IPUtils.isValidMac(storeMac)) {
                this.mac = storeMac;
            } else {
                this.mac = IPUtils.generatorMAC();
            }
        } else {
            String selectserverIPForBoradIP = getServerIPForBoradIP();
            BoardConfig configByCommandLine = BurnConfig.getBoardConfig();
            // These fields are copied before the early return below, so they take effect even when
            // no server IP is found.
            if (configByCommandLine != null) {
                // the serial-server, UDP, JTAG and MAC-writing settings as burn.config gives them
                frequency = configByCommandLine.frequency;
                smallboradmodel = configByCommandLine.smallboradmodel;
                udpPort = configByCommandLine.udpPort;
                isSocket = configByCommandLine.isSocket;
                serialServerIp = configByCommandLine.serialServerIp;
                serialServerPort = configByCommandLine.serialServerPort;
                isWriteEthaddr = configByCommandLine.isWriteEthaddr;
                userName = configByCommandLine.userName;
                passWord = configByCommandLine.passWord;
            }
            // Without a server IP or a board config, the address fields stay at their defaults, as
            // in the GUI branch.
            if (selectserverIPForBoradIP == null || configByCommandLine == null) {
                return;
            }
            String ipAddress = configByCommandLine.getIp();
            String gateway = configByCommandLine.getGateway();
            String subnetMask = configByCommandLine.getSubnetMask();
            String macAddress = configByCommandLine.getMac();

            // Each init helper uses its own argument when it is not blank and only then falls back
            // to the server-derived default; none of them writes preferences.
            initIP(selectserverIPForBoradIP, ipAddress);
            initGateway(selectserverIPForBoradIP, gateway);
            initSubnetMask(selectserverIPForBoradIP, subnetMask);
            initMac(macAddress);
        }
    }

    /**
     * Called from the GUI branch: takes the mask of the adapter whose IP equals the server IP, the
     * last match winning, and saves it. With a null or empty adapter list it saves the current
     * subnetMask, which is still the empty initial value there.
     */
    private void setNetEnvironment(String storeServerIP) {
        if (pcNetworkInfoList != null) {
            if (pcNetworkInfoList.size() > 0) {
                for (int i = 0; i < pcNetworkInfoList.size(); i++) {
                    PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);
                    String netmask = pcNetworkInfo.getSubnetMask();//子网掩码从其对应服务器网卡获取
                    String serverIp = pcNetworkInfo.getIp();
                    if (storeServerIP.equalsIgnoreCase(serverIp) && netmask.lastIndexOf(".") > 0) {
                        subnetMask = netmask;
                        FastbootPreferences.CONFIG.setClientNetmask(subnetMask);
                    }
                }

            } else {
                FastbootPreferences.CONFIG.setClientNetmask(subnetMask);
            }

        } else {
            FastbootPreferences.CONFIG.setClientNetmask(subnetMask);
        }
    }

    private void initMac(String macAddress) {
        // 获取拨测板MAC地址
        if (IPUtils.isValidMac(macAddress)) {
            this.mac = macAddress;
        } else {
            this.mac = IPUtils.generatorMAC();
        }
    }

    /**
     * If no adapter matches, subnetMask keeps its empty initial value.
     */
    private void initSubnetMask(String selectServerIPForBoradIP, String netMask) {
        if (!IPUtils.isBlank(netMask)) {
            this.subnetMask = netMask;
        } else if (pcNetworkInfoList != null) {
            if (pcNetworkInfoList.size() > 0) {
                for (int i = 0; i < pcNetworkInfoList.size(); i++) {
                    PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);

                    //子网掩码从其对应服务器网卡获取
                    String maskAddress = pcNetworkInfo.getSubnetMask();
                    String serverIp = pcNetworkInfo.getIp();
                    if (selectServerIPForBoradIP.equalsIgnoreCase(serverIp) && maskAddress.lastIndexOf(".") > 0) {
                        this.subnetMask = maskAddress;
                    }
                }
            }
        }
    }

    /**
     * If no adapter matches, gateway stays null.
     */
    private void initGateway(String selectServerIPForBoradIP, String gatewayAddress) {
        if (!IPUtils.isBlank(gatewayAddress)) {
            this.gateway = gatewayAddress;
        } else if (pcNetworkInfoList != null) {
            if (pcNetworkInfoList.size() > 0) {
                for (int i = 0; i < pcNetworkInfoList.size(); i++) {
                    PCNetworkInfo pcNetworkInfo = pcNetworkInfoList.get(i);
                    //网关从其对应服务器网卡获取
                    String gateway = pcNetworkInfo.getGateway();
                    String serverIp = pcNetworkInfo.getIp();
                    if (selectServerIPForBoradIP.equalsIgnoreCase(serverIp) && gateway.lastIndexOf(".") > 0) {
                        this.gateway = gateway;
                    }
                }
            }
        }
    }

    private void initIP(String selectserverIPForBoradIP, String boardIP) {
        if (!IPUtils.isBlank(boardIP)) {
            this.ip = boardIP;//保存配置区的IP地址
        } else if (selectserverIPForBoradIP.lastIndexOf(".") > 0) {
            //获取选中服务器对应的网段并加上“.0”作为默认的IP
            String defaultIpAddress = selectserverIPForBoradIP.substring(0, selectserverIPForBoradIP.lastIndexOf(".")) + ".0";
            this.ip = defaultIpAddress;
        }
    }

    /**
     * 获取拨测板网络配置时, 需要依赖已选中的服务器IP,
     * 其规则: 先从配置文件取出服务器IP,
     *        如果配置文件里记录的IP在电脑中不存在, 则选取电脑中的一个IP.
     */
    private String getServerIPForBoradIP() {
        String selectServerIp = null;
        String configServerIP = null;
        if (!ToolUtils.isCmdLine()) {
            configServerIP = FastbootPreferences.CONFIG.getServerIP();
        } else if (BurnConfig.getLocalConfig() != null) {
            configServerIP = BurnConfig.getLocalConfig().getServerIp();
        }
        //获取电脑IP并遍历
        String[] serverIps = IPUtils.getServerIps();
        if (IPUtils.isValidIP(configServerIP)) {
            if (Arrays.asList(serverIps).contains(configServerIP))
                selectServerIp = configServerIP;
            else if (serverIps.length > 0)
                selectServerIp = serverIps[0];
        } else {
            try {
                selectServerIp = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                if (serverIps.length > 0)
                    selectServerIp = serverIps[0];
            }
        }
        return selectServerIp;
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

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(int port) {
        udpPort = port;
    }

    /**
     * Each record goes through convert, which builds a new BoardConfig and so runs the full
     * constructor, with its preference reads and possible writes, before the parsed fields
     * overwrite the four address values. Malformed records are skipped, and an empty preference
     * string splits into one empty record, giving an empty list.
     */
    public static List<BoardConfig> load() {
        List<BoardConfig> list = new ArrayList<BoardConfig>();
        String[] array = FastbootPreferences.CONFIG.getClientWholeConfig().split(DIVIDEE_SYMBOLS2);
        BoardConfig boardConfig = null;
        for (String item : array) {
            boardConfig = convert(item);
            if (boardConfig != null) {
                list.add(boardConfig);
            }
        }
        return list;
    }

    /**
     * The inverse of load: records are joined by semicolons with none trailing, and null fields
     * are written as the text "null". An empty list gives an empty string.
     */
    public static String save(List<BoardConfig> list) {
        StringBuilder sb = new StringBuilder();
        for (BoardConfig item : list) {
            if (sb.length() > 0) {
                sb.append(DIVIDEE_SYMBOLS2);
            }
            sb.append(item.toString());
        }
        return sb.toString();
    }

    public static BoardConfig convert(String conf) {
        String[] info = conf.split(DIVIDEE_SYMBOLS1);
        // Exactly four fields are required. String.split drops trailing empty strings, so
        // "m,ip,mask," yields three parts and is rejected, while "m,ip,,gw" passes with an empty
        // mask.
        if (info.length != 4) {
            return null;
        }
        BoardConfig boardConfig = new BoardConfig();
        boardConfig.setMac(info[0]);
        boardConfig.setIp(info[1]);
        boardConfig.setSubnetMask(info[2]);
        boardConfig.setGateway(info[3]);
        return boardConfig;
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

    public boolean isSocket() {
        return isSocket;
    }

    public void setSocket(boolean isSocket) {
        this.isSocket = isSocket;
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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

    @Override
    public String toString() {
        // The field order mac, ip, mask, gateway matches what convert reads back; only these four
        // fields survive save and load.
        return mac + DIVIDEE_SYMBOLS1 + ip + DIVIDEE_SYMBOLS1 + subnetMask + DIVIDEE_SYMBOLS1 + gateway;
    }

    public boolean isWriteEthaddr() {
        return isWriteEthaddr;
    }

    public void setWriteEthaddr(boolean isWriteEthaddr) {
        this.isWriteEthaddr = isWriteEthaddr;
    }
}
