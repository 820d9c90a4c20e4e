/*
 * Plain mutable holder for five integer values from a binary file header, each with its own getter
 * and setter. It does no parsing, validation or masking, so every value is kept exactly as set,
 * including negative ones.
 */
package com.quanenix.loader.struct;

public class BinaryFileHeader 
{
	private int totalBinaryFileLength;
	private	int fileNumber;
	private int softwareVersion;
	private int u32HardwareVersion;
	private int u32ManufacturerId;
	
	public int getTotalBinaryFileLength() {
		return totalBinaryFileLength;
	}
	public void setTotalBinaryFileLength(int totalBinaryFileLength) {
		this.totalBinaryFileLength = totalBinaryFileLength;
	}
	public int getFileNumber() {
		return fileNumber;
	}
	public void setFileNumber(int fileNumber) {
		this.fileNumber = fileNumber;
	}
	public int getSoftwareVersion() {
		return softwareVersion;
	}
	public void setSoftwareVersion(int softwareVersion) {
		this.softwareVersion = softwareVersion;
	}
	public int getU32HardwareVersion() {
		return u32HardwareVersion;
	}
	public void setU32HardwareVersion(int u32HardwareVersion) {
		this.u32HardwareVersion = u32HardwareVersion;
	}
	public int getU32ManufacturerId() {
		return u32ManufacturerId;
	}
	public void setU32ManufacturerId(int u32ManufacturerId) {
		this.u32ManufacturerId = u32ManufacturerId;
	}			
}
