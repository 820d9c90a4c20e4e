/*
 * Holds the identification header of an upgrade image as plain fields: manufacturer id, hardware
 * and software versions, a serial-number range, component versions, a variable hardware string, a
 * raw partition-info block and a CRC. Nothing here parses or checks the values. A reader fills the
 * object through the setters, and consumers read it back through the getters. Byte and short
 * fields keep Java's signed view, so a wire value above the signed maximum reads back negative.
 */
package com.quanenix.loader.struct;

/**
 * 用于描述ota文件中所包含的分区数据应该既型的鉴定信息
 * 如升级文件适用机型，sw,hw等
 *
 */
public class LoaderDownloadInfo {
    /**
     * Tag byte that opens the record; it is kept as received, with no check against any expected
     * value.
     */
    private byte downloadInfoTag;
    private byte downloadInfoLength;    //从stb_manufacturer_id 到crc32
    private short stbManufacturerId;
    private int hardwareVersion;
    private int softwareVersion;
    private byte downloadTableId;
    private byte downloadKeyCtrl;
    /**
     * The two serial bounds are independent ints; nothing here requires start to be at or below
     * end.
     */
    private int serialNumberStart;
    private int serialNumberEnd;
    private int downloadDate;
    private int webBrowserVer;
    private int kernelVer;
    private int caVer;
	private int bootLoaderVer;
    private int loaderVer;
    /**
     * Signed byte: a length of 200 (0xC8) reads back as -56, so mask it with 0xFF before using it
     * as a count.
     */
    private byte hardwareStringLength;
    /**
     * Stored by reference with no copy, unlike the cloning setters in LoaderDownloadModeFile, so
     * later writes by the caller show through. Its length is not checked against
     * hardwareStringLength.
     */
    private byte[] hardwareStringDescriptor;
    /**
     * Raw bytes of the partition-info block, kept unparsed and by reference.
     */
    private byte[] downloadPartInfo;
    /**
     * Full 32-bit CRC in a signed int: values from 0x80000000 up read as negative, so compare
     * (u32Crc & 0xFFFFFFFFL) against an unsigned result.
     */
    private int u32Crc;

    public byte getDownloadInfoTag() {
        return downloadInfoTag;
    }

    public void setDownloadInfoTag(byte downloadInfoTag) {
        this.downloadInfoTag = downloadInfoTag;
    }

    /**
     * The accessor name is shortened from the field name; it reads and writes downloadInfoLength.
     */
    public byte getDownloadInfoLen() {
        return downloadInfoLength;
    }

    public void setDownloadInfoLen(byte downloadInfoLen) {
        this.downloadInfoLength = downloadInfoLen;
    }

    public short getStbManufacturerId() {
        return stbManufacturerId;
    }

    public void setStbManufacturerId(short stbManufacturerId) {
        this.stbManufacturerId = stbManufacturerId;
    }

    public int getHardwareVer() {
        return hardwareVersion;
    }

    public void setHardwareVer(int hardwareVer) {
        this.hardwareVersion = hardwareVer;
    }

    public int getSoftwareVer() {
        return softwareVersion;
    }

    public void setSoftwareVer(int softwareVer) {
        this.softwareVersion = softwareVer;
    }

    public byte getDownloadTableId() {
        return downloadTableId;
    }

    public void setDownloadTableId(byte downloadTableId) {
        this.downloadTableId = downloadTableId;
    }

    /**
     * The key-control accessors map to the downloadKeyCtrl field.
     */
    public byte getKeyControl() {
        return downloadKeyCtrl;
    }

    public void setKeyControl(byte downloadKeyCtrl) {
        this.downloadKeyCtrl = downloadKeyCtrl;
    }

    public int getSerialNumberStart() {
        return serialNumberStart;
    }

    public void setSerialNumberStart(int serialNumberStart) {
        this.serialNumberStart = serialNumberStart;
    }

    public int getSerialNumberEnd() {
        return serialNumberEnd;
    }

    public void setSerialNumberEnd(int serialNumberEnd) {
        this.serialNumberEnd = serialNumberEnd;
    }

    public int getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(int downloadDate) {
        this.downloadDate = downloadDate;
    }

    public int getWebBrowserVer() {
        return webBrowserVer;
    }

    public void setWebBrowserVer(int webBrowserVer) {
        this.webBrowserVer = webBrowserVer;
    }

    public int getKernelVer() {
        return kernelVer;
    }

    public void setKernelVer(int kernelVer) {
        this.kernelVer = kernelVer;
    }

    public int getCaVer() {
        return caVer;
    }

    public void setCaVer(int caVer) {
        this.caVer = caVer;
    }

    public int getBootLoaderVer() {
        return bootLoaderVer;
    }

    public void setBootLoaderVer(int bootLoaderVer) {
        this.bootLoaderVer = bootLoaderVer;
    }

    public int getLoaderVer() {
        return loaderVer;
    }

    public void setLoaderVer(int loaderVer) {
        this.loaderVer = loaderVer;
    }

    public byte getHardwareStringLen() {
        return hardwareStringLength;
    }

    public void setHardwareStringLen(byte hardwareStringLen) {
        this.hardwareStringLength = hardwareStringLen;
    }

    public byte[] getHardwareStringDescriptor() {
        return hardwareStringDescriptor;
    }

    public void setHardwareStringDescriptor(byte[] hardwareStringDescriptor) {    
        this.hardwareStringDescriptor = hardwareStringDescriptor; 
    }

    public byte[] getDownloadPartInfo() {
        return downloadPartInfo;
    }

    public void setDownloadPartInfo(byte[] downloadPartInfo) {
         this.downloadPartInfo = downloadPartInfo;  
         
    }

    public int getU32Crc() {
        return u32Crc;
    }

    public void setU32Crc(int u32Crc) {
        this.u32Crc = u32Crc;
    }

}
