package org.quanenix.tftp.common;

/**
 * The option values the server acknowledges (RFC 2348 blksize, RFC 2349 timeout and tsize).
 */
public class TFTPOption {

    private int timeOut;
    private int blkSize;
    private int tSize;

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setBlkSize(int blkSize) {
        this.blkSize = blkSize;
    }

    public void settSize(int tSize) {
        this.tSize = tSize;
    }

    String toOptionString() {
        return "blksize\0" + blkSize + "\0timeout\0" + timeOut + "\0tsize\0" + tSize + "\0";
    }
}
