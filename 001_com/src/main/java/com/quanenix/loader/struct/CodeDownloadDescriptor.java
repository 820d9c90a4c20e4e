/*
 * Stores the fields of a download descriptor as getter and setter pairs, plus a nested
 * DeliverySysDescriptor. No parsing, range checking or masking happens here. Each setter stores
 * its argument as given, so values that appear unsigned in the source data read back in Java's
 * signed types.
 */
package com.quanenix.loader.struct;

public class CodeDownloadDescriptor 
{
	/**
	 * Java bytes are signed, so a tag of 0xB0 reads back as -80. Mask it with 0xFF to get 176.
	 */
	private byte descriptorTag;                          
	private byte descriptorLen;                          

	/**
	 * A manufacturer id above 0x7FFF reads back negative. Mask it with 0xFFFF to get the unsigned
	 * value.
	 */
	private short stbManufacturerId;   

	/**
	 * The setter does no masking, so any bits above the low 13 that a caller passes in are kept.
	 */
	private short downloadPid13;                             // 13

	private byte downloadType3;                              //  3	

	private byte privateDataLen;                               //  8

	private byte keyControl;                                  //  8
	
	/**
	 * The version fields are plain signed ints and are stored without any check.
	 */
	private int hardwareVer;
	private int softwareVer;
	private int webbrowserVer;
	private int kernelVer;           
	private int caVer;               
	private int bootLoaderVer;       
	private int loaderVer;           
	private int logoVer;             
	/**
	 * Nothing here checks that serialNumberStart is at most serialNumberEnd.
	 */
	private int serialNumberStart;   
	private int serialNumberEnd;     
	private int updateDate;          

	
	/**
	 * stringLen and string are set separately, and nothing keeps stringLen equal to the string's
	 * length, so the two can disagree.
	 */
	private byte stringLen;  
	
	private String string;
		
	/**
	 * This is created with the object, so the getter returns non-null unless null is passed to
	 * setDeliverySysDescriptor.
	 */
	private DeliverySysDescriptor deliverySysDescriptor = new DeliverySysDescriptor();
	
	public byte getDescriptorTag() {
		return descriptorTag;
	}
	public void setDescriptorTag(byte descriptorTag) {
		this.descriptorTag = descriptorTag;
	}
	public byte getDescriptorLen() {
		return descriptorLen;
	}
	public void setDescriptorLen(byte descriptorLen) {
		this.descriptorLen = descriptorLen;
	}
	public short getStbManufacturerId() {
		return stbManufacturerId;
	}
	public void setStbManufacturerId(short stbManufacturerId) {
		this.stbManufacturerId = stbManufacturerId;
	}
	public short getDownloadPid13() {
		return downloadPid13;
	}
	public void setDownloadPid13(short downloadPid13) {
		this.downloadPid13 = downloadPid13;
	}
	public byte getDownloadType3() {
		return downloadType3;
	}
	public void setDownloadType3(byte downloadType3) {
		this.downloadType3 = downloadType3;
	}
	public byte getPrivateDataLen() {
		return privateDataLen;
	}
	public void setPrivateDataLen(byte privateDataLen) {
		this.privateDataLen = privateDataLen;
	}
	public byte getKeyControl() {
		return keyControl;
	}
	public void setKeyControl(byte keyControl) {
		this.keyControl = keyControl;
	}
	public int getHardwareVer() {
		return hardwareVer;
	}
	public void setHardwareVer(int hardwareVer) {
		this.hardwareVer = hardwareVer;
	}
	public int getSoftwareVer() {
		return softwareVer;
	}
	public void setSoftwareVer(int softwareVer) {
		this.softwareVer = softwareVer;
	}
	public int getWebbrowserVer() {
		return webbrowserVer;
	}
	public void setWebbrowserVer(int webbrowserVer) {
		this.webbrowserVer = webbrowserVer;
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
	public int getLogoVer() {
		return logoVer;
	}
	public void setLogoVer(int logoVer) {
		this.logoVer = logoVer;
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
	public int getUpdateDate() {
		return updateDate;
	}
	public void setUpdateDate(int updateDate) {
		this.updateDate = updateDate;
	}
	public byte getStringLen() {
		return stringLen;
	}
	public void setStringLen(byte stringLen) {
		this.stringLen = stringLen;
	}
	
	public String getString() {
		return string;
	}
	public void setString(String string) {
		this.string = string;
	}
	/**
	 * Returns the live nested object, not a copy, so changes made through it alter this
	 * descriptor.
	 */
	public DeliverySysDescriptor getDeliverySysDescriptor() {
		return deliverySysDescriptor;
	}
	public void setDeliverySysDescriptor(DeliverySysDescriptor deliverySysDescriptor) {
		this.deliverySysDescriptor = deliverySysDescriptor;
	}	
	
}
