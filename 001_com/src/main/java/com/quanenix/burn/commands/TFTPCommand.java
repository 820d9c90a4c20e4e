/*
 * Builds tftp transfer commands in two directions: download moves a host file to a device memory
 * address, and upload sends a memory range back under a file name. Both prefix the address with 0x
 * when it is missing, which upload also does for the length. Each command's timeout comes from the
 * transfer size and a configured speed. That speed is read from PreferenceConfig in command-line
 * mode and from FastbootPreferences otherwise.
 */
package com.quanenix.burn.commands;

import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import java.io.File;

public class TFTPCommand extends SerialCommand {

    private static final String KEY_TFTP = "tftp";

    private static final String KEY_TFTPPUT = "tftpput";

    private TFTPCommand(String command) {
        setCommand(command);
    }

    public static TFTPCommand download(File file, String address) {
        StringBuilder sb = new StringBuilder();
        sb.append(KEY_TFTP).append(" ");
        if (!address.startsWith("0x")) {
            sb.append("0x");
        }
        // When a remote TFTP server with a directory is configured, the directory is joined
        // directly onto the file name, so it must carry its own trailing separator. Otherwise only
        // the bare file name is sent.
        String serviceFileDirectory ="";
        LocalConfig localConfig = BurnConfig.getLocalConfig();
        if (localConfig != null) {
            boolean isRemoteTftpServer = localConfig.isRemoteTftpServer();
            String remoteTftpServerDir = localConfig.getRemoteTftpServerDir();
            if (isRemoteTftpServer && remoteTftpServerDir != null){
                serviceFileDirectory = remoteTftpServerDir;
            }
        }

        sb.append(address).append(" ").append(serviceFileDirectory + file.getName());
        TFTPCommand tftpCommand = new TFTPCommand(sb.toString());
        tftpCommand.setTimeout(calculateTimeout(file.length()));
        return tftpCommand;
    }

    /**
     * Treats length/speed as seconds, adds 2 seconds and converts the total to milliseconds.
     */
    private static int calculateTimeout(long length) {
        int speed = 0;
        if (ToolUtils.isCmdLine()) {
            speed = PreferenceConfig.getTftpSpeed();
        } else {
            speed = FastbootPreferences.getInt("vendor.burn.tftp.speed");
        }

        // A zero speed counts as unset and is replaced with 1024, which also keeps both divisions
        // below from dividing by zero.
        if (speed == 0) {
            speed = 1024;
        }
        long tftpDownloadTimeout = 0;

        tftpDownloadTimeout = (2 + (length / speed)) * 1000;
        // Estimates under 1800000 ms are used as they are, and larger ones switch to a far gentler
        // formula. For example, a 10485760-byte file at speed 1024 gives (2+10240)*1000 = 10242000
        // ms, which is over the cap. The fallback then takes 10485760/(1024*500) = 20 and returns
        // (1000+20)*1000 = 1020000 ms.
        return tftpDownloadTimeout < 1800000 ? (int) tftpDownloadTimeout : (int) (1000 + (length / (speed * 500))) * 1000;
    }

    public static TFTPCommand upload(File file, String address, String length) {
        StringBuilder sb = new StringBuilder();
        // Series-9 chip branches use tftpput and put the length before the file name. Other chips
        // use tftp and put the file name before the length.
        if (FastbootView.isChipBranchSeries9()) {
            sb.append(KEY_TFTPPUT).append(" ");
        } else {
            sb.append(KEY_TFTP).append(" ");
        }
        if (!address.startsWith("0x")) {
            sb.append("0x");
        }
        if (FastbootView.isChipBranchSeries9()) {
            sb.append(address).append(" ");
            if (!length.startsWith("0x")) {
                sb.append("0x");
            }
            sb.append(length).append(" ").append(file.getName());
        } else {
            sb.append(address).append(" ").append(file.getName()).append(" ");
            if (!length.startsWith("0x")) {
                sb.append("0x");
            }
            sb.append(length);
        }
        TFTPCommand tftpCommand = new TFTPCommand(sb.toString());
        // The data comes from device memory, so the size is taken from the length text through
        // getLength rather than from file.length().
        tftpCommand.setTimeout(calculateTimeout(getLength(length)));
        return tftpCommand;
    }

}
