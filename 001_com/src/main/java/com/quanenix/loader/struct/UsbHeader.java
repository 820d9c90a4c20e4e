/*
 * Holds the file header of a USB upgrade image: magic number, header CRC and length, total file
 * length, and up to three manufacturer entries. setU64FileLen pads the stored length to a 16-byte
 * boundary unless LoaderView reports chip branch series 0. The chip series must therefore be
 * settled before the length is assigned.
 */
package com.quanenix.loader.struct;

import com.quanenix.loader.views.LoaderView;

/* USB升级文件头 */
public class UsbHeader {
	private int u32MagicNum;
	private int u32HeaderCrc;
	private int u32HeaderLen;
	private long u64FileLen;
	private int u16ManuNum;
	/**
	 * The array is fixed at three slots, each null until filled, and u16ManuNum is stored
	 * separately without being checked against it.
	 */
	public final UsbManuInfo[] astManuInfo = new UsbManuInfo[3];
	
	public int getU32MagicNum() {
		return u32MagicNum;
	}
	public void setU32MagicNum(int u32MagicNum) {
		this.u32MagicNum = u32MagicNum;
	}
	public int getU32HeaderCrc() {
		return u32HeaderCrc;
	}
	public void setU32HeaderCrc(int u32HeaderCrc) {
		this.u32HeaderCrc = u32HeaderCrc;
	}
	public int getU16ManuNum() {
		return u16ManuNum;
	}
	public void setU16ManuNum(int u16ManuNum) {
		this.u16ManuNum = u16ManuNum;
	}
	public int getU32HeaderLen() {
		return u32HeaderLen;
	}
	public void setU32HeaderLen(int u32HeaderLen) {
		this.u32HeaderLen = u32HeaderLen;
	}
	public long getU64FileLen() {
		return u64FileLen;
	}
	public void setU64FileLen(long u64FileLen) {
		long tempFileLen = u64FileLen;
		// round up to a multiple of 16 except on chip branch series 0
		if(!LoaderView.isChipBranchSeries0() && tempFileLen % 16 != 0 ){
			// Example: 1000 % 16 is 8, so 8 is added and 1008 is stored, while an input of 1008 is
			// kept unchanged.
			tempFileLen = tempFileLen + (16 - (tempFileLen % 16));
		}
		this.u64FileLen = tempFileLen;
	}
}
