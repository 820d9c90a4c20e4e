/*
 * Holds one manufacturer entry of the USB upgrade header: manufacturer id, hardware and software
 * versions, serial range, download type, internal version, and a table of image maps with a
 * separate count. The getters return the stored values and the setters store them without any
 * checks.
 */
package com.quanenix.loader.struct;

public class UsbManuInfo {
	private int u32ManuId;
	private int u32HardVersion;
	private int u32SoftVersion;
	private int u32SnStart;
	private int u32SnEnd;
	private int u32DownloadType;
    private short u16InternalVersion;    /**< 属性 内部版本 */
    private short u16Reserved;           /**< 属性 对齐 */
    private short u16ImgMapNum;          /**< 属性 imgmap的数量*/	
	/**
	 * Every one of the 256 slots starts null. u16ImgMapNum is set separately and nothing here ties
	 * it to the filled slots, so readers should stop at that count.
	 */
	private UsbImgMap[] astImgMap = new UsbImgMap[256];
	public int getU32ManuId() {
		return u32ManuId&0xFFFFFFFF;
	}
	public void setU32ManuId(int u32ManuId) {
		this.u32ManuId = u32ManuId;
	}
	public int getU32HardVersion() {
		return u32HardVersion&0xFFFFFFFF;
	}
	public void setU32HardVersion(int u32HardVersion) {
		this.u32HardVersion = u32HardVersion;
	}
	public int getU32SoftVersion() {
		return u32SoftVersion&0xFFFFFFFF;
	}
	public void setU32SoftVersion(int u32SoftVersion) {
		this.u32SoftVersion = u32SoftVersion;
	}
	public int getU32SnStart() {
		return u32SnStart&0xFFFFFFFF;
	}
	public void setU32SnStart(int u32SnStart) {
		this.u32SnStart = u32SnStart;
	}
	public int getU32SnEnd() {
		return u32SnEnd&0xFFFFFFFF;
	}
	public void setU32SnEnd(int u32SnEnd) {
		this.u32SnEnd = u32SnEnd;
	}
	public int getU32DownloadType() {
		return u32DownloadType&0xFFFFFFFF;
	}
	public void setU32DownloadType(int u32DownloadType) {
		this.u32DownloadType = u32DownloadType;
	}
	public short getU16InternalVersion() {
		return u16InternalVersion;
	}
	public void setU16InternalVersion(short u16InternalVersion) {
		this.u16InternalVersion = u16InternalVersion;
	}
	public short getU16Reserved() {
		return u16Reserved;
	}
	public void setU16Reserved(short u16Reserved) {
		this.u16Reserved = u16Reserved;
	}
	public short getU16ImgMapNum() {
		return u16ImgMapNum;
	}
	public void setU16ImgMapNum(short u16ImgMapNum) {
		this.u16ImgMapNum = u16ImgMapNum;
	}
	/**
	 * Returns the internal array itself, so writes into it change this entry. setAstImgMap
	 * replaces the array reference and can change its length from 256.
	 */
	public UsbImgMap[] getAstImgMap() {
		return astImgMap;
	}
	public void setAstImgMap(UsbImgMap[] astImgMap) {
		this.astImgMap = astImgMap;
	}
}
