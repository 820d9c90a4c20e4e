/*
 * Partition-info block for the flash download mode: header fields, a fixed table of LoaderPartDesc
 * entries, a description string and a CRC32. Unlike the file-mode block, arrays are kept by
 * reference with no copying, so the getters hand out the stored arrays themselves.
 */
package com.quanenix.loader.struct;

public class LoaderDownloadPartitionModeFlash {
    private byte downloadPartInfoTag; //下载信息头
    private byte downloadPartInfoLen;
    /**
     * A long, so the total size holds values past 0x7FFFFFFF without going negative, unlike the
     * int in the file-mode block.
     */
    private long downloadDataTotalSize;
    private byte partitionCount;
    private byte reserved;
    private short partDescritptionLength;
    /**
     * 256 slots, enough for every value of an unsigned byte count. Every slot starts null, and
     * nothing here ties how many are filled to partitionCount, so readers must create entries
     * before filling them and check for null.
     */
    private LoaderPartDesc[] partDescritption = new LoaderPartDesc[256];
    private byte downloadDescriptionLength;
    /**
     * Public as well as reachable through the accessors, so it can be assigned directly without
     * going through setDownloadDescriptionString.
     */
    public byte[] downloadDescriptionString;
    private int crc32;

    public long getDownloadDataTotalSize() {
        return downloadDataTotalSize;
    }

    public void setDownloadDataTotalSize(long downloadDataTotalSize) {
        this.downloadDataTotalSize = downloadDataTotalSize;
    }

    public byte getDownloadPartInfoTag() {
        return downloadPartInfoTag;
    }

    public void setDownloadPartInfoTag(byte downloadPartInfoTag) {
        this.downloadPartInfoTag = downloadPartInfoTag;
    }

    public byte getDownloadPartInfoLen() {
        return downloadPartInfoLen;
    }

    public void setDownloadPartInfoLen(byte downloadPartInfoLen) {
        this.downloadPartInfoLen = downloadPartInfoLen;
    }

    public byte getPartitionCount() {
        return partitionCount;
    }

    public void setPartitionCount(byte partitionCount) {
        this.partitionCount = partitionCount;
    }

    public byte getReserved() {
        return reserved;
    }

    public void setReserved(byte reserved) {
        this.reserved = reserved;
    }

    public short getPartDescritptionLength() {
        return partDescritptionLength;
    }

    public void setPartDescritptionLength(short partDescritptionLength) {
        this.partDescritptionLength = partDescritptionLength;
    }

    public LoaderPartDesc[] getPartDescritption() {
        return partDescritption;
    }

    public void setPartDescritption(LoaderPartDesc[] partDescritption) {
        this.partDescritption = partDescritption;
    }

    public byte getDownloadDescriptionLength() {
        return downloadDescriptionLength;
    }

    public void setDownloadDescriptionLength(byte downloadDescriptionLength) {
        this.downloadDescriptionLength = downloadDescriptionLength;
    }

    public byte[] getDownloadDescriptionString() {
        return downloadDescriptionString;
    }

    public void setDownloadDescriptionString(byte[] downloadDescriptionString) {
        this.downloadDescriptionString = downloadDescriptionString;
    }

    public int getCrc32() {
        return crc32;
    }

    public void setCrc32(int crc32) {
        this.crc32 = crc32;
    }

    
}
