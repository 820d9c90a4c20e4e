/*
 * Base of the section types here: pairs a SectionHead with a byte buffer and a length.
 */
package com.quanenix.loader.struct;

public class DownloadControlSection {
    private SectionHead stSecHead;
    private byte[] secBufAddr;
    /**
     * Set apart from secBufAddr and never compared with the buffer's length.
     */
    private int secLen;

    public DownloadControlSection() {
        super();
        // Because the head is made here, getStSecHead() is non-null until setStSecHead(null) is
        // called; subclasses without their own constructor get it through the implicit super().
        this.stSecHead = new SectionHead();
    }

    public SectionHead getStSecHead() {
        return stSecHead;
    }

    public void setStSecHead(SectionHead stSecHead) {
        this.stSecHead = stSecHead;
    }

    public byte[] getSecBufAddr() {
        return secBufAddr;
    }

    public void setSecBufAddr(byte[] secBufAddr) {
        this.secBufAddr = secBufAddr;
    }

    public int getSecLen() {
        return secLen;
    }

    public void setSecLen(int secLen) {
        this.secLen = secLen;
    }
}
