/*
 * Holds the partition and flash placement details of one module as plain values set and read
 * through accessors, plus a fixed byte size from getSize. No value is checked or derived from
 * another.
 */
package com.quanenix.loader.struct.ssu;

public class ModuleInfoExtension {
    /**
     * Starts null, so getPartitionName returns null until setPartitionName is called.
     */
    private String partitionName;
    private int partitionVersion;
    private int partitionVerifyTag;
    /**
     * Flash addresses are longs, so values above Integer.MAX_VALUE keep their sign. Nothing checks
     * that the start address lies below the end address.
     */
    private long flashStartAddr;
    private long flashEndAddr;
    private int flashType;
    private int flashIndex;
    /**
     * A plain int, so a 32-bit value with its top bit set reads back negative; compare it using &
     * 0xFFFFFFFFL.
     */
    private int partitionCRC;

    /**
     * Fixed at 20 with no setter. It does not depend on the length of partitionName or on any
     * other field.
     */
    private int dataSize = 20; 

    

    public long getFlashStartAddr() {
        return flashStartAddr;
    }



    public void setFlashStartAddr(long flashStartAddr) {
        this.flashStartAddr = flashStartAddr;
    }



    public long getFlashEndAddr() {
        return flashEndAddr;
    }



    public void setFlashEndAddr(long flashEndAddr) {
        this.flashEndAddr = flashEndAddr;
    }



    public String getPartitionName() {
        return partitionName;
    }



    public void setPartitionName(String partitionName) {
        this.partitionName = partitionName;
    }



    public int getPartitionVersion() {
        return partitionVersion;
    }



    public void setPartitionVersion(int partitionVersion) {
        this.partitionVersion = partitionVersion;
    }



    public int getPartitionVerifyTag() {
        return partitionVerifyTag;
    }



    public void setPartitionVerifyTag(int partitionVerifyTag) {
        this.partitionVerifyTag = partitionVerifyTag;
    }



    public int getFlashType() {
        return flashType;
    }



    public void setFlashType(int flashType) {
        this.flashType = flashType;
    }



    public int getFlashIndex() {
        return flashIndex;
    }



    public void setFlashIndex(int flashIndex) {
        this.flashIndex = flashIndex;
    }



    public int getPartitionCRC() {
        return partitionCRC;
    }



    public void setPartitionCRC(int partitionCRC) {
        this.partitionCRC = partitionCRC;
    }



    public int getSize() {
        return dataSize;
    }



    
}
