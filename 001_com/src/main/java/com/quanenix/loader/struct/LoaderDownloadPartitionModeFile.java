/*
 * Partition-info block for the file download mode: a tag and length, the total data size, a
 * partition count, one download-mode entry, a description string and a closing CRC32. The entry is
 * a LoaderDownloadModeFile created along with this object, so callers can fill it in place through
 * getDownloadModeFile. The description bytes are copied on set and get; the other fields are plain
 * values.
 */
package com.quanenix.loader.struct;

/**
 * 描述当前分区的数据是从哪里获得的
 * 文件或是固定地址
 *
 */
public class LoaderDownloadPartitionModeFile {
    
    private byte downloadPartInfoTag;
    private byte downloadPartInfoLen;
    private int downloadDataTotalSize;
    /**
     * Signed byte: counts of 0x80 and above read back negative, so a count of 200 needs & 0xFF.
     */
    private byte partitionCount;
    private byte reserved;
    private short partDescritptionLength;
    private byte downloadMode;
    private byte downloadModeDataLen;
    /**
     * Created eagerly so the getter is non-null on a fresh object. setDownloadModeFile swaps in
     * the caller's instance by reference, and passing null removes that guarantee.
     */
    private LoaderDownloadModeFile downloadModeFile = new LoaderDownloadModeFile();
    private byte downloadDescriptionLength;
    /**
     * Null until set, and getDownloadDescriptionString clones it, so read it only after
     * setDownloadDescriptionString. Its length is not checked against downloadDescriptionLength.
     */
    private byte[] downloadDescriptionString ;
    private int crc32;

    public byte[] getDownloadDescriptionString() {
        
        return downloadDescriptionString.clone();
    }

    public void setDownloadDescriptionString(byte[] downloadDescriptionString) {
        this.downloadDescriptionString = downloadDescriptionString.clone();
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

    public int getDownloadDataTotalSize() {
        return downloadDataTotalSize;
    }

    public void setDownloadDataTotalSize(int downloadDataTotalSize) {
        this.downloadDataTotalSize = downloadDataTotalSize;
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

    public byte getDownloadMode() {
        return downloadMode;
    }

    public void setDownloadMode(byte downloadMode) {
        this.downloadMode = downloadMode;
    }

    public byte getDownloadModeDataLen() {
        return downloadModeDataLen;
    }

    public void setDownloadModeDataLen(byte downloadModeDataLen) {
        this.downloadModeDataLen = downloadModeDataLen;
    }

    public LoaderDownloadModeFile getDownloadModeFile() {
        return downloadModeFile;
    }

    public void setDownloadModeFile(LoaderDownloadModeFile downloadModeFile) {
        this.downloadModeFile = downloadModeFile;
    }

    public byte getDownloadDescriptionLength() {
        return downloadDescriptionLength;
    }

    public void setDownloadDescriptionLength(byte downloadDescriptionLength) {
        this.downloadDescriptionLength = downloadDescriptionLength;
    }

    

    public int getCrc32() {
        return crc32;
    }

    public void setCrc32(int crc32) {
        this.crc32 = crc32;
    }
 
    
}
