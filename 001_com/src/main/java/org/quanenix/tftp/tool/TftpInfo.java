package org.quanenix.tftp.tool;

import java.util.HashMap;
import java.util.Map;

/**
 * State of the windowed send of a read transfer, one per TFTPTransfer.
 */
class TftpInfo {

    int curAckIndex;
    int totalBytes;
    int packetSize;
    int winSize;
    int lastToSend;
    int timeOut;
    int lastBlockOfFile;
    final Map<Integer, Integer> bytesByCountMap = new HashMap<Integer, Integer>();
}
