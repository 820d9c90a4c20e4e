/*
 * Holds the parsed pieces of a network information section: a SectionHead, the two loop lengths,
 * and a buffer with its length for the network name descriptor bytes.
 */
package com.quanenix.loader.struct;

public class NitSection {
    /**
     * Created with the object, so getStSecHead stays non-null until it is replaced through the
     * setter.
     */
    private SectionHead stSecHead = new SectionHead();
    private short networkDescriptorLen;
    private byte transportStreamsLen;
    /**
     * Public and stored by reference. secLen is set separately, and nothing here keeps it equal to
     * the array's own length.
     */
    public byte[] secBufAddr;    //指向网络名称描述符段的起始地址
    private int secLen; // 表示网络名称描述符段的长度

    public SectionHead getStSecHead() {
        return stSecHead;
    }

    public void setStSecHead(SectionHead stSecHead) {
        this.stSecHead = stSecHead;
    }

    public short getNetworkDescriptorLen() {
        return networkDescriptorLen;
    }

    public void setNetworkDescriptorLen(short networkDescriptorLen) {
        this.networkDescriptorLen = networkDescriptorLen;
    }

    public byte getTransportStreamsLen() {
        return transportStreamsLen;
    }

    public void setTransportStreamsLen(byte transportStreamsLen) {
        this.transportStreamsLen = transportStreamsLen;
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
