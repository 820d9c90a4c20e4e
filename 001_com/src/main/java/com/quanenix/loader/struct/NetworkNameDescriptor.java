/*
 * Holds one descriptor as tag, length and raw payload bytes. The payload is kept by reference, and
 * its length is not checked against descriptorLen.
 */
package com.quanenix.loader.struct;

/**
 * 用于描述电视台名称和电视台节目标识，主要用于和当前的nit进行比较确定
 * 当前的点移台是否已经变化，如果变化的话。loader要重新搜索该点移台
 *
 */
public class NetworkNameDescriptor {
    private byte descriptorTag;
    /**
     * Signed byte: a length of 0xFF reads back as -1, so mask it with 0xFF before use.
     */
    private byte descriptorLen;
    private byte[] pString;

    public byte getDescriptorTag() {
        return descriptorTag;
    }

    public void setDescriptorTag(byte descriptorTag) {
        this.descriptorTag = descriptorTag;
    }

    public byte getDescriptorLen() {
        return descriptorLen;
    }

    public void setDescriptorLen(byte descriptorLen) {
        this.descriptorLen = descriptorLen;
    }

    public byte[] getpString() {
        return pString;
    }

    public void setpString(byte[] pString) {
        this.pString = pString;
    }

    

}
