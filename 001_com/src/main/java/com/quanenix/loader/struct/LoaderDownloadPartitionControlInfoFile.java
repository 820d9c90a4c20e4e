package com.quanenix.loader.struct;

/**
 * 分区控制字
 *
 */
public class LoaderDownloadPartitionControlInfoFile {
    /**
     * Plain holder for one partition control entry. The setters do no range or consistency checks.
     */
    private byte partheadTag;
    private byte partheadDataLen;
    private byte downloadType;
    private byte reserved;
    /**
     * Signed types wrap negative past 127 for a byte and past 32767 for a short. Mask with 0xFF or
     * 0xFFFF before comparing or counting.
     */
    private short partDatagramNumber;
    /**
     * These sizes are int, unlike the long partTotalSize in
     * LoaderDownloadPartitionControlInfoFlash, so values from 0x80000000 up read negative.
     */
    private int partTotalSize;
    private int partOriSize;
    private int partOldVerStart;
    private int partOldVerEnd;
    private int partNewVer;
    /**
     * Not tied to downloadStringData.length, because the two are set separately.
     */
    private short downloadStringLength;
    private byte[] downloadStringData; //长度可变，由downloadStringLength确定

    /**
     * Returns a copy. Throws NullPointerException if the data was never set, since the field
     * starts null.
     */
    public byte[] getDownloadStringData() {
        return downloadStringData.clone();
    }

    /**
     * Stores a copy, so later changes to the caller's array do not reach this object. A null
     * argument throws NullPointerException.
     */
    public void setDownloadStringData(byte[] downloadStringData) {                
        
        this.downloadStringData = downloadStringData.clone();
    }

  

    public  LoaderDownloadPartitionControlInfoFile() {
        // 构造函数
    }

    /**
     * @return 返回partheadTag
     */
    public byte getPartheadTag() {
        return partheadTag;
    }

    /**
     * @param partheadTag the partheadTag to set
     */
    public void setPartheadTag(byte partheadTag) {
        this.partheadTag = partheadTag;
    }

    /**
     * @return 返回partheadDataLen
     */
    public byte getPartheadDataLen() {
        return partheadDataLen;
    }

    /**
     * @param partheadDataLen the partheadDataLen to set
     */
    public void setPartheadDataLen(byte partheadDataLen) {
        this.partheadDataLen = partheadDataLen;
    }

    /**
     * @return 返回downloadType
     */
    public byte getDownloadType() {
        return downloadType;
    }

    /**
     * @param downloadType the downloadType to set
     */
    public void setDownloadType(byte downloadType) {
        this.downloadType = downloadType;
    }

    /**
     * @return 返回reserved
     */
    public byte getReserved() {
        return reserved;
    }

    /**
     * @param reserved the reserved to set
     */
    public void setReserved(byte reserved) {
        this.reserved = reserved;
    }

    /**
     * @return 返回partDatagramNumber
     */
    public short getPartDatagramNumber() {
        return partDatagramNumber;
    }

    /**
     * @param partDatagramNumber the partDatagramNumber to set
     */
    public void setPartDatagramNumber(short partDatagramNumber) {
        this.partDatagramNumber = partDatagramNumber;
    }

    /**
     * @return 返回partTotalSize
     */
    public int getPartTotalSize() {
        return partTotalSize;
    }

    /**
     * @param partTotalSize the partTotalSize to set
     */
    public void setPartTotalSize(int partTotalSize) {
        this.partTotalSize = partTotalSize;
    }

    /**
     * @return 返回partOriSize
     */
    public int getPartOriSize() {
        return partOriSize;
    }

    /**
     * @param partOriSize the partOriSize to set
     */
    public void setPartOriSize(int partOriSize) {
        this.partOriSize = partOriSize;
    }

    /**
     * @return 返回partOldVerStart
     */
    public int getPartOldVerStart() {
        return partOldVerStart;
    }

    /**
     * @param partOldVerStart the partOldVerStart to set
     */
    public void setPartOldVerStart(int partOldVerStart) {
        this.partOldVerStart = partOldVerStart;
    }

    /**
     * @return 返回partOldVerEnd
     */
    public int getPartOldVerEnd() {
        return partOldVerEnd;
    }

    /**
     * @param partOldVerEnd the partOldVerEnd to set
     */
    public void setPartOldVerEnd(int partOldVerEnd) {
        this.partOldVerEnd = partOldVerEnd;
    }

    /**
     * @return 返回partNewVer
     */
    public int getPartNewVer() {
        return partNewVer;
    }

    /**
     * @param partNewVer the partNewVer to set
     */
    public void setPartNewVer(int partNewVer) {
        this.partNewVer = partNewVer;
    }

    /**
     * @return 返回downloadStringLength
     */
    public short getDownloadStringLength() {
        return downloadStringLength;
    }

    /**
     * @param downloadStringLength the downloadStringLength to set
     */
    public void setDownloadStringLength(short downloadStringLength) {
        this.downloadStringLength = downloadStringLength;
    }


    
    
}
