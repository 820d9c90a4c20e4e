/*
 * Runs one TFTP listener on a daemon thread and hands each received request to a new TFTPTransfer
 * on its own daemon thread. Live transfers are tracked in a set that is shared with each transfer,
 * so stop can shut them down. The static settings are process-wide: run reads the timeout and
 * retransmit count once per request, and start reads the port only when it binds. start and stop
 * synchronize on the service, while the transfers set is guarded by its own lock.
 */
package org.quanenix.tftp.tool;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quanenix.tftp.prefences.TFTPPreferences;

/**
 * The host's TFTP server: it listens on the TFTP port (69, or the system property
 * org.quanenix.tftp.port) and serves each request from the server directory in a TFTPTransfer
 * thread.
 */
public class TFTPService implements Runnable {

    /**
     * Single shared instance; the constructor is private.
     */
    public static final TFTPService TFTPSERVICE = new TFTPService();

    /**
     * Read once at class load from the system property, with 69 as the fallback. setPort affects
     * only a later start.
     */
    private static int port = Integer.getInteger("org.quanenix.tftp.port", TFTP.DEFAULT_PORT);
    private static boolean usb2EtherNet = false;
    private static boolean winSizeOpen = false;
    private static int winSizeBlockCount = 1;
    private static int tftpBlockSize = 512;
    private static int settingRetransmit = 3;
    private static boolean settingIgnoreBlockAck = false;
    /**
     * Zero means unset, and getTftpTimeout then falls back to the preference.
     */
    private static int tftpTimeout = 0;

    private final Logger logger = LogManager.getLogger(TFTPService.class);
    private final HashSet<TFTPTransfer> transfers = new HashSet<TFTPTransfer>();
    private File serverDirectory = new File(System.getProperty("user.dir"));
    private TFTP serverTftp;
    /**
     * Volatile because run compares it with its own thread while stop clears it from another
     * thread; clearing it ends the loop.
     */
    private volatile Thread serverThread;

    private TFTPService() {
    }

    /**
     * Opens the listener if it is not running. Returns false when the port cannot be bound.
     */
    public synchronized boolean start() {
        if (serverThread != null) {
            return true;
        }
        TFTP tftp = new TFTP();
        // A timeout of 0 makes receive block without limit, so the loop wakes only on a packet or
        // when stop closes the socket.
        tftp.setDefaultTimeout(0);
        try {
            tftp.open(port);
        } catch (IOException e) {
            logger.error("TFTP server cannot listen on port " + port + ": " + e.getMessage());
            return false;
        }
        serverTftp = tftp;
        serverThread = new Thread(this, "TFTP server");
        serverThread.setDaemon(true);
        serverThread.start();
        logger.info("TFTP server on port " + port + " serves " + serverDirectory);
        return true;
    }

    public void stop() {
        Thread thread;
        // serverThread is cleared before the socket is closed, so the IOException that the close
        // raises in run is seen as a shutdown.
        synchronized (this) {
            thread = serverThread;
            serverThread = null;
            if (serverTftp != null) {
                serverTftp.close();
                serverTftp = null;
            }
        }
        // Takes the same lock that run holds while adding a transfer, so no transfer is added
        // halfway through this pass.
        synchronized (transfers) {
            for (TFTPTransfer transfer : transfers) {
                transfer.shutdown();
            }
        }
        if (thread != null) {
            try {
                // Waits at most 10 s for the listener, and re-asserts an interrupt instead of
                // swallowing it.
                thread.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        // Local copy, because stop nulls the field while this loop may still be inside receive.
        TFTP tftp = serverTftp;
        while (serverThread == Thread.currentThread()) {
            try {
                TFTPPacket packet = tftp.receive();
                // The timeout in seconds becomes milliseconds: the default 5 gives 5000.
                TFTPTransfer transfer = new TFTPTransfer(packet, getTftpTimeout() * 1000, settingRetransmit,
                        serverDirectory, transfers);
                synchronized (transfers) {
                    transfers.add(transfer);
                }
                Thread thread = new Thread(transfer, "TFTP transfer");
                thread.setDaemon(true);
                thread.start();
            } catch (TFTPPacketException e) {
                logger.error(e.getMessage());
            } catch (IOException e) {
                // Once stop has run, the IOException comes from the closed socket, so it is logged
                // only while this thread is still the listener.
                if (serverThread == Thread.currentThread()) {
                    logger.error(e.getMessage());
                }
            }
        }
    }

    public File getServerDirectory() {
        return serverDirectory;
    }

    /**
     * The download home: requests are served from, and uploads written to, this directory.
     */
    public void setServerDirectory(File serverDirectory) {
        this.serverDirectory = serverDirectory;
    }

    public static int getPort() {
        return port;
    }

    public static void setPort(int port) {
        TFTPService.port = port;
    }

    public static boolean isUsb2EtherNet() {
        return usb2EtherNet;
    }

    public static void setUsb2EtherNet(boolean usb2EtherNet) {
        TFTPService.usb2EtherNet = usb2EtherNet;
    }

    public static void setWinSizeOpen(boolean winSizeOpen) {
        TFTPService.winSizeOpen = winSizeOpen;
    }

    /**
     * Blocks sent before an ACK is awaited: the set count while the window is open, else 1.
     */
    public static int getWinSizeBlockCount() {
        // With the window closed, a set count of 8 still yields 1.
        return winSizeOpen ? winSizeBlockCount : 1;
    }

    public static void setWinSizeBlockCount(int winSizeBlockCount) {
        TFTPService.winSizeBlockCount = winSizeBlockCount;
    }

    public static int getTftpBlockSize() {
        return tftpBlockSize;
    }

    public static void setTftpBlockSize(int tftpBlockSize) {
        TFTPService.tftpBlockSize = tftpBlockSize;
    }

    public static void setSettingRetransmit(int settingRetransmit) {
        TFTPService.settingRetransmit = settingRetransmit;
    }

    public static boolean isSettingIgnoreBlockAck() {
        return settingIgnoreBlockAck;
    }

    public static void setSettingIgnoreBlockAck(boolean settingIgnoreBlockAck) {
        TFTPService.settingIgnoreBlockAck = settingIgnoreBlockAck;
    }

    /**
     * Seconds: the value set (command line), else the TFTP preference.
     */
    public static int getTftpTimeout() {
        // A set value of 10 wins; 0 or a negative value falls through to the preference, which is
        // 5 when unset.
        return tftpTimeout > 0 ? tftpTimeout : TFTPPreferences.getTimeout();
    }

    public static void setTftpTimeout(int tftpTimeout) {
        TFTPService.tftpTimeout = tftpTimeout;
    }
}
