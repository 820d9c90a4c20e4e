/*
 * Describes one partition image to burn: the file path, its start and end addresses in flash,
 * flash type and index, burn type and file system, and the partition version and verify tag.
 * validate checks in a fixed order: missing name or address, missing file, empty file, then space.
 * Along the way it reads the real file length from disk, so getFileLength reflects the file on
 * disk only after validate has run. validateFileName separately rejects names containing any of
 * five quote, bracket or ampersand characters. copy yields a new entry that keeps the partition
 * settings but not the file or its addresses.
 */
package com.quanenix.loader.struct;

import com.quanenix.loader.Messages;
import com.quanenix.loader.util.LoaderException;

import java.io.File;

public class UpgradeFileInfo {
	private boolean sel;
	
	public boolean isSel() {
		return sel;
	}

	public void setSel(boolean sel) {
		this.sel = sel;
	}

	public UpgradeFileInfo() {
		super();
	}
	
	/**
	 * flashIndex and fileLength are narrowed to int before storage, and validate later overwrites
	 * fileLength with the length found on disk.
	 */
	public UpgradeFileInfo(boolean sel, String partitionName,
			int partitionVersion, int partitionVerifyTag, String fileName,
			long startAddress, long endAddress, FlashType flashType,
			FileSystem fileSystem, long flashIndex, long fileLength, long length) {
		super();
		this.sel = sel;
		this.partitionName = partitionName;
		this.partitionVersion = partitionVersion;
		this.partitionVerifyTag = partitionVerifyTag;
		this.fileName = fileName;
		this.startAddress = startAddress;
		this.endAddress = endAddress;
		this.flashType = flashType;
		this.fileSystem = fileSystem;
		this.flashIndex = (int)flashIndex;
		this.fileLength = (int)fileLength;
		this.length = length;
	}

	public void validate() throws LoaderException {
		// Here -1 marks an unset address; the field defaults are 0, so a never-set address passes
		// this check.
		if(null==this.fileName || this.fileName.length()==0 || -1 == startAddress || -1 == endAddress){
			throw new LoaderException(Messages.UpgradeInfoGroup_InputError);
		}
		File f = new File(this.fileName);
		if(!f.exists()){
			throw new LoaderException(String.format(Messages.UpgradeInfoGroup_FileNotFound, fileName));
		}
		// The length on disk replaces any value given to the constructor or setter, so the space
		// check and PartFileHeader.init see the real size.
		this.fileLength = f.length();
		if(0 == this.fileLength){
			throw new LoaderException(Messages.UpgradeInfoGroup_FileIsEmpty);
		}
		// eMMC partitions not burned raw skip the space check
		if(FlashType.emmc != flashType || FlashType.emmc == flashType && BurnType.BURN_TYPE_RAW == this.burnType){
			// Example: a start of 0x100000 plus a 0x2000-byte file reaches 0x102000, beyond an end
			// of 0x101000, so this throws; with an end of exactly 0x102000 it passes, because only
			// a strictly greater value is rejected.
			if(this.startAddress+this.fileLength>this.endAddress){
				throw new LoaderException(Messages.UpgradeInfoGroup_BurningSpaceError);
			}
		}
	}
	
	/**
	 * Characters rejected by validateFileName: angle brackets, ampersand, double quote and single
	 * quote.
	 */
	private final static String compareString = "<>&\"'";
	public void validateFileName() throws LoaderException{
		if(this.fileName == null){
			throw new LoaderException(Messages.UpgradeInfoGroup_InputError);
		}
		// Each character is tested as a one-character substring, and the first match stops the
		// scan with an exception.
		for(int i=0;i<compareString.length();i++){
			String temp = String.valueOf(compareString.charAt(i));
			if(this.fileName.contains(temp)){
				throw new LoaderException(String.format(Messages.UpgradeInfoGroup_InputError, this.fileName));
			}
		}
	}
	
	private String partitionName;
	/**
	 * The empty default fails validate, so a bare new instance is rejected until a file name is
	 * set.
	 */
	private String fileName = "";
	private long startAddress = 0L;
	private long endAddress = 0L;
	/**
	 * With the defaults of nand flash and raw burn type, a new entry always gets the space check
	 * in validate.
	 */
	private FlashType flashType = FlashType.nand;
	private BurnType burnType = BurnType.BURN_TYPE_RAW;
	private FileSystem fileSystem = FileSystem.none;
	private int flashIndex = 0;
	private long fileLength;
	private int partitionVersion;
	private int partitionVerifyTag;
	private long length;
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getStartAddress() {
		return startAddress;
	}

	public void setStartAddress(long startAddress) {
		this.startAddress = startAddress;
	}

	public long getEndAddress() {
		return endAddress;
	}

	public void setEndAddress(long endAddress) {
		this.endAddress = endAddress;
	}

	public FlashType getFlashType() {
		return flashType;
	}

	public void setFlashType(FlashType flashType) {
		this.flashType = flashType;
	}

	public int getFlashIndex() {
		return flashIndex;
	}

	public void setFlashIndex(int flashIndex) {
		this.flashIndex = flashIndex;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public BurnType getBurnType() {
		return burnType;
	}

	public void setBurnType(BurnType burnType) {
		this.burnType = burnType;
	}

	public FileSystem getFileSystem() {
		return fileSystem;
	}

	public void setFileSystem(FileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}

	public String getPartitionName() {
		return partitionName;
	}

	public void setPartitionName(String partitionName) {
		this.partitionName = partitionName;
	}
	
	/**
	 * The new entry keeps the burn type, flash type and index, file system, length, partition
	 * name, version, verify tag and selection. Its file name, addresses and file length keep a new
	 * instance's defaults.
	 */
	public UpgradeFileInfo copy(){
		UpgradeFileInfo info = new UpgradeFileInfo();
		info.setBurnType(this.getBurnType());
		info.setFlashIndex(this.getFlashIndex());
		info.setFlashType(this.getFlashType());
		info.setFileSystem(this.getFileSystem());
		info.setLength(this.getLength());
		info.setPartitionName(this.getPartitionName());
		info.setPartitionVersion(this.getPartitionVersion());
		info.setPartitionVerifyTag(this.getPartitionVerifyTag());
		info.setSel(this.isSel());
		return info;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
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
}
