package org.quanenix.tftp.tool;

import java.util.HashMap;
import java.util.Map;

/**
 * State of the windowed send of a read transfer (TFTPTransfer).
 */
class TftpInfo {

    static int curAckIndex;
    static int totalBytes;
    static int packetSize;
    static int winSize;
    static int lastToSend;
    static int timeOut;
    static int lastBlockOfFile;
    static final Map<Integer, Integer> bytesByCountMap = new HashMap<Integer, Integer>();
}
