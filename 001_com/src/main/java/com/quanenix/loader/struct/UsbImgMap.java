/*
 * Holds one mapping entry of the USB upgrade header: the partition and source file it covers, the
 * length and offset of its data, the burn address and partition end, the target flash type and
 * index, and the partition version and verify tag. Its fields parallel those of UpgradeFileInfo,
 * except that the flash index is a long here. Every member is a plain accessor with no checks, so
 * keeping offsets and lengths consistent with the image is up to the code that fills it.
 */
package com.quanenix.loader.struct;

/** USB升级文件头部映射信息 */
public class UsbImgMap {
    private String  u8PartitionName;     /**< 属性：分区名称 */
    private long   u64FileLength;     /**< 属性：文件长度 */
    private long    u64Offset;      /**< 属性：文件的起始偏移*/
    private long    u64FlashAddr;       /**< 属性 烧写地址*/
    private long    u64Partition_endaddr;       /**< 属性 结束地址*/
    private FlashType    uFlashType;    /**<烧写的目标flash的类型*/
    private long   lFlashIndex;   /**<flash的index*/
    private String    strFileName;
	public int getU32PartitionVersion() {
		return u32PartitionVersion;
	}
	public void setU32PartitionVersion(int u32PartitionVersion) {
		this.u32PartitionVersion = u32PartitionVersion;
	}
	public int getU32PartitionVerifyTag() {
		return u32PartitionVerifyTag;
	}
	public void setU32PartitionVerifyTag(int u32PartitionVerifyTag) {
		this.u32PartitionVerifyTag = u32PartitionVerifyTag;
	}
	public FlashType getUFlashType() {
		return uFlashType;
	}
	public void setUFlashType(FlashType uFlashType) {
		this.uFlashType = uFlashType;
	}
	public long getlFlashIndex() {
		return lFlashIndex;
	}
	public void setlFlashIndex(long lFlashIndex) {
		this.lFlashIndex = lFlashIndex;
	}
	public String getStrFileName() {
		return strFileName;
	}
	public void setStrFileName(String strFileName) {
		this.strFileName = strFileName;
	}
	public long getU64FlashAddr() {
		return u64FlashAddr;
	}
	public void setU64FlashAddr(long u64FlashAddr) {
		this.u64FlashAddr = u64FlashAddr;
	}
	public long getU64Partition_endaddr() {
		return u64Partition_endaddr;
	}
	public void setU64Partition_endaddr(long u64Partition_endaddr) {
		this.u64Partition_endaddr = u64Partition_endaddr;
	}
	public String getU8PartitionName() {
		return u8PartitionName;
	}
	public void setU8PartitionName(String u8PartitionName) {
		this.u8PartitionName = u8PartitionName;
	}
	public long getU64FileLength() {
		return u64FileLength;
	}
	public void setU64FileLength(long u64FileLength) {
		this.u64FileLength = u64FileLength;
	}
	public long getU64Offset() {
		return u64Offset;
	}
	public void setU64Offset(long u64Offset) {
		this.u64Offset = u64Offset;
	}
    /**
     * Declared after the accessors, but like every field these start at 0 until set.
     */
    private int u32PartitionVersion;     /**< 属性：分区版本号 */
    private int u32PartitionVerifyTag;
}
