/*
 * Per-file record for one upgrade file. init copies the name, size, flash location and partition
 * data from an UpgradeFileInfo. Transmission figures such as CRC, datagram count, section count
 * and last section size are set only through setters. The three-argument init also derives a
 * two-byte module id from a group number and an index and fixes the module version; the
 * one-argument init leaves both untouched. Run init before setFileName, since init overwrites
 * fileName.
 */
package com.quanenix.loader.struct;

/**
 * 更新文件中一个升级文件的信息
 */
public class PartFile {

	private String partitionName;

	private int partitionVersion;

	private int partitionVerifyTag;

	// 升级文件名称
	private String fileName;

	// 文件名称的长度
	private int len;

	private FlashType uFlashType;

	// 外接flash的索引号
	private int lFlashIndex;

	// 升级文件在flash中的起始地址/分区起始地址
	private long burnAddr;

	// 升级文件在flash中的结束地址/分区结束地址
	private long uPartitionEndAddr;

	// 升级文件的大小/分区大小
	private long fileSize;

	// 升级文件的crcValue校验值
	private int crcValue;

	// 总升级文件的datagramNum
	private int datagramNum;

	// 升级文件在LOADER中的项号
	private short moduleId;

	// 升级文件的版本
	private byte moduleVersion;

	// 升级文件的section的数量
	private long sectionNum;

	// 升级文件的最后一个section的大小
	private long lastDiagramDataLength;

	public PartFile() {
		// 构造函数
	}

	/**
	 * 从文件信息中获取并设置部分分区信息
	 * 
	 * @param fileInfo
	 *            升级文件信息
	 */
	public void init(UpgradeFileInfo fileInfo) {
		// 从文件中获取文件名、文件大小、起始地址、结束地址等信息
		this.fileName = fileInfo.getFileName();
		this.fileSize = fileInfo.getFileLength();
		this.burnAddr = fileInfo.getStartAddress();
		this.uPartitionEndAddr = fileInfo.getEndAddress();
		this.uFlashType = fileInfo.getFlashType();
		this.lFlashIndex = fileInfo.getFlashIndex();
		this.partitionName = fileInfo.getPartitionName();
		this.partitionVersion = fileInfo.getPartitionVersion();
		this.partitionVerifyTag = fileInfo.getPartitionVerifyTag();
	}

	/**
	 * 从文件信息中获取分区信息，并由组号和序号生成项号
	 * 
	 * @param fileInfo
	 *            升级文件信息
	 * @param g_u32GroupId
	 *            组号，低8位作为项号的高字节
	 * @param index
	 *            序号，加1后作为项号的低字节
	 */
	public void init(UpgradeFileInfo fileInfo, int g_u32GroupId, int index) {
		this.fileName = fileInfo.getFileName();
		this.fileSize = fileInfo.getFileLength();
		this.burnAddr = fileInfo.getStartAddress();
		this.uPartitionEndAddr = fileInfo.getEndAddress();
		this.uFlashType = fileInfo.getFlashType();
		this.lFlashIndex = fileInfo.getFlashIndex();
		// The high byte is the low 8 bits of the group, and the low byte is index + 1: group 3,
		// index 0 gives 0x0301 (769). index + 1 is not masked, so it stays within the low byte
		// only for index 0..254. A group of 0x80 or above sets the sign bit: group 0x80, index 0
		// gives 0x8001, stored as -32767.
		this.moduleId = (short) (((g_u32GroupId & 0xFF) << 8) | (index + 1));
		// Every module built this way gets the fixed version 100. The one-argument init does not
		// set it, so it stays 0 on a fresh object.
		this.moduleVersion = (byte) 100;
		this.partitionName = fileInfo.getPartitionName();
		this.partitionVersion = fileInfo.getPartitionVersion();
		this.partitionVerifyTag = fileInfo.getPartitionVerifyTag();
	}

	public int getPartitionVersion() {
		return partitionVersion;
	}

	public int getPartitionVerifyTag() {
		return partitionVerifyTag;
	}

	/**
	 * @return 获得发送文件的文件名
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 *
	 * @param fileName
	 *            设置发送文件的文件名
	 */
	public void setFileName(String fileName) {
		// Either init overwrites this, so set a custom name after init.
		this.fileName = fileName;
	}

	/**
	 * @return 获得文件名称的长度
	 */
	public int getLen() {
		return len;
	}

	/**
	 * @return 获得flash类型
	 */
	public FlashType getuFlashType() {
		return uFlashType;
	}

	/**
	 * @return 获得flash索引
	 */
	public int getlFlashIndex() {
		return lFlashIndex;
	}

	/**
	 * @return 获得文件大小
	 */
	public long getFileSize() {
		return fileSize;
	}

	/**
	 * @return 获得datagram数量
	 */
	public int getDatagramNum() {
		return datagramNum;
	}

	/**
	 * @return 获得crc校验值
	 */
	public int getCrcValue() {
		return crcValue;
	}

	/**
	 *
	 * @param CrcValue
	 *            设置crc校验值
	 */
	public void setCrcValue(int CrcValue) {
		this.crcValue = CrcValue;
	}

	/**
	 *
	 * @param datagramNum
	 *            设置datagram数量
	 */
	public void setDatagramNum(int datagramNum) {
		this.datagramNum = datagramNum;
	}

	/**
	 * @return 获得项号
	 */
	public short getModuleId() {
		return moduleId;
	}

	/**
	 * @return 获得版本
	 */
	public byte getModuleVersion() {
		return moduleVersion;
	}

	/**
	 * @return 获得section数量
	 */
	public long getSectionNum() {
		return sectionNum;
	}

	/**
	 *
	 * @param sectionNum
	 *            设置section数量
	 */
	public void setSectionNum(long sectionNum) {
		// Nothing here derives this from fileSize or keeps it consistent with
		// lastDiagramDataLength; both values come from the caller.
		this.sectionNum = sectionNum;
	}

	/**
	 * @return 获得最后一个section的大小
	 */
	public long getLastDiagramDataLength() {
		return lastDiagramDataLength;
	}

	/**
	 *
	 * @param lastDiagramDataLength
	 *            设置最后一个section的大小
	 */
	public void setLastDiagramDataLength(long lastDiagramDataLength) {
		this.lastDiagramDataLength = lastDiagramDataLength;
	}

	public long getBurnAddr() {
		return burnAddr;
	}

	public long getuPartitionEndAddr() {
		return uPartitionEndAddr;
	}

	public String getPartitionName() {
		return partitionName;
	}

}
