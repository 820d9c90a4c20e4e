package com.quanenix.loader.struct;

/**
 * Flash-sourced counterpart of LoaderDownloadPartitionControlInfoFile. The header fields are the
 * same, but partTotalSize is long and the download string is held as a String. It also adds
 * partition address and flash selection fields. Setters store values unchecked.
 */
public class LoaderDownloadPartitionControlInfoFlash {

    private byte partHeadTag;
    private byte partHeadDataLen;
    private byte downloadType;
    private byte reserved;
    /**
     * partDatagramNumber and downloadstringLength are signed shorts, so values above 32767 read
     * back negative unless masked with 0xFFFF.
     */
    private short partDatagramNumber;
    /**
     * As a long this keeps sizes at or above 0x80000000 positive, which the int field in the file
     * variant cannot.
     */
    private long partTotalSize;
    private int partOriSize;
    private int partOldVerStart;
    private int partOldVerEnd;
    private int partNewVer;
    /**
     * Kept separately from downloadstring_char, and nothing here checks that the two match. A
     * String length counts chars, not bytes.
     */
    private short downloadstringLength;
    private String downloadstring_char;
    /**
     * Both partition addresses are long for the same reason as partTotalSize. Nothing checks that
     * startAddr lies below uPartitionEndAddr.
     */
    private long startAddr; //起始分区地址
    private int uFlashType; //flash的类型标识
    private int lFlashIndex; //外接flash的索引号
    private long uPartitionEndAddr; //结束分区地址
    private int partitionVerifyTag; //效验标识


    /**
     * @return the startAddr
     */
    public long getStartAddr() {
        return startAddr;
    }


    /**
     * @param startAddr the startAddr to set
     */
    public void setStartAddr(long startAddr) {
        this.startAddr = startAddr;
    }


    /**
     * @return the uPartitionEndAddr
     */
    public long getuPartitionEndAddr() {
        return uPartitionEndAddr;
    }


    /**
     * @param uPartitionEndAddr the uPartitionEndAddr to set
     */
    public void setuPartitionEndAddr(long uPartitionEndAddr) {
        this.uPartitionEndAddr = uPartitionEndAddr;
    }


    /**
     * @return the downloadstring_char
     */
    public String getDownloadstring_char() {
        return downloadstring_char;
    }


    /**
     * @param downloadstringChar the downloadstring_char to set
     */
    public void setDownloadstring_char(String downloadstringChar) {
        // Stores the reference unchanged, and null is accepted.
        downloadstring_char = downloadstringChar;
    }


    /**
     * @return the partHeadTag
     */
    public byte getPartHeadTag() {
        return partHeadTag;
    }


    /**
     * @param partHeadTag the partHeadTag to set
     */
    public void setPartHeadTag(byte partHeadTag) {
        this.partHeadTag = partHeadTag;
    }


    /**
     * @return the partHeadDataLen
     */
    public byte getPartHeadDataLen() {
        return partHeadDataLen;
    }


    /**
     * @param partHeadDataLen the partHeadDataLen to set
     */
    public void setPartHeadDataLen(byte partHeadDataLen) {
        this.partHeadDataLen = partHeadDataLen;
    }


    /**
     * @return the downloadType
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
     * @return the reserved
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
     * @return the partDatagramNumber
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
     * @return the partTotalSize
     */
    public long getPartTotalSize() {
        return partTotalSize;
    }


    /**
     * @param partTotalSize the partTotalSize to set
     */
    public void setPartTotalSize(long partTotalSize) {
        this.partTotalSize = partTotalSize;
    }


    /**
     * @return the partOriSize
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
     * @return the partOldVerStart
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
     * @return the partOldVerEnd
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
     * @return the partNewVer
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
     * @return the downloadstringLength
     */
    public short getDownloadstringLength() {
        return downloadstringLength;
    }


    /**
     * @param downloadstringLength the downloadstringLength to set
     */
    public void setDownloadstringLength(short downloadstringLength) {
        this.downloadstringLength = downloadstringLength;
    }


    /**
     * @return the uFlashType
     */
    public int getuFlashType() {
        return uFlashType;
    }


    /**
     * @param uFlashType the uFlashType to set
     */
    public void setuFlashType(int uFlashType) {
        this.uFlashType = uFlashType;
    }


    /**
     * @return the lFlashIndex
     */
    public int getlFlashIndex() {
        return lFlashIndex;
    }


    /**
     * @param lFlashIndex the lFlashIndex to set
     */
    public void setlFlashIndex(int lFlashIndex) {
        this.lFlashIndex = lFlashIndex;
    }


    /**
     * @return the partitionVerifyTag
     */
    public int getPartitionVerifyTag() {
        return partitionVerifyTag;
    }


    /**
     * @param partitionVerifyTag the partitionVerifyTag to set
     */
    public void setPartitionVerifyTag(int partitionVerifyTag) {
        this.partitionVerifyTag = partitionVerifyTag;
    }

}
