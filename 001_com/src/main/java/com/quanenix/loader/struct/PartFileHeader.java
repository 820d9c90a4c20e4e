/*
 * Holds the per-partition header values for a burn image. init copies the length, burn start,
 * partition end, flash type and flash index out of an UpgradeFileInfo. The flag, checksum, CRC and
 * reserved words stay 0 until their setters are called. Call init before reading the address
 * getters, since a fresh instance has every numeric field at 0 and uFlashType null.
 */
package com.quanenix.loader.struct;

public class PartFileHeader {
	private int burnAddr;
	private int uPartitionEndAddr;
	public FlashType uFlashType;
	private int lFlashIndex;
	private long fileSize;
	private int flagNumber;
	private int checksum;
	private int u32Crc;
	private int reserved;
	
	/**
	 * Both addresses are long in the source and are narrowed to int here, which keeps only their
	 * low 32 bits. Run validate on the source first so that its file length is the length read
	 * from disk.
	 */
	public void init(UpgradeFileInfo f){
		this.fileSize = f.getFileLength();
		this.burnAddr = (int)f.getStartAddress();
		this.uPartitionEndAddr = (int)f.getEndAddress();
		this.uFlashType = f.getFlashType();
		this.lFlashIndex = f.getFlashIndex();
		
	}
	
	public int getBurnAddr() {
		return burnAddr;
	}
	public void setBurnAddr(int burnAddr) {
		this.burnAddr = burnAddr;
	}
	public int getuPartitionEndAddr() {
		return uPartitionEndAddr;
	}
	public void setuPartitionEndAddr(int uPartitionEndAddr) {
		this.uPartitionEndAddr = uPartitionEndAddr;
	}
	public FlashType getuFlashType() {
		return uFlashType;
	}
	public void setuFlashType(FlashType uFlashType) {
		this.uFlashType = uFlashType;
	}
	public int getlFlashIndex() {
		return lFlashIndex;
	}
	public void setlFlashIndex(int lFlashIndex) {
		this.lFlashIndex = lFlashIndex;
	}
	public long getFileSize() {
		return fileSize;
	}
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
	public int getFlagNumber() {
		return flagNumber;
	}
	public void setFlagNumber(int flagNumber) {
		this.flagNumber = flagNumber;
	}
	public int getChecksum() {
		return checksum;
	}
	public void setChecksum(int checksum) {
		this.checksum = checksum;
	}
	public int getU32Crc() {
		return u32Crc;
	}
	public void setU32Crc(int u32Crc) {
		this.u32Crc = u32Crc;
	}
	public int getReserved() {
		return reserved;
	}
	public void setReserved(int reserved) {
		this.reserved = reserved;
	}
}
