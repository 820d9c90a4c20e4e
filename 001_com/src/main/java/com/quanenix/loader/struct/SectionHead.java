/*
 * Stores the header fields of one table section as separate values, grouped under the Head[n]
 * comments by the header byte they come from. The class does no bit packing, masking or range
 * checks, and each setter keeps exactly what it is given. Extracting sub-byte fields and joining
 * multi-byte ones is left to the caller.
 */
package com.quanenix.loader.struct;

public class SectionHead {
	//Head[0]
	private byte tableId;
	/**
	 * These three are listed under the Head[0] group with tableId and are each kept as a whole
	 * byte.
	 */
	private byte sectionSyntaxIndicator1;
	private byte reservedFutureUse1;
	private byte reserved2;
	/**
	 * Stored in a short with no width limit, so the caller must clear bits outside the field
	 * before calling the setter.
	 */
	private short sectionLength12;
	
	//Head[1][2]
	private short tableIdExtension;
	
	//Head[3]
	private byte versionNumber;
	
	//Head[4]
	private byte sectionNumber;
	
	//HEAD[5]
	private byte lastSectionNumber;

	/**
	 * Java bytes are signed, so a header value above 0x7F comes back negative; mask it with 0xFF
	 * before comparing.
	 */
	public byte getTableId() {
		return tableId;
	}

	public void setTableId(byte tableId) {
		this.tableId = tableId;
	}

	public byte getSectionSyntaxIndicator1() {
		return sectionSyntaxIndicator1;
	}

	public void setSectionSyntaxIndicator1(byte sectionSyntaxIndicator1) {
		this.sectionSyntaxIndicator1 = sectionSyntaxIndicator1;
	}

	public byte getReservedFutureUse1() {
		return reservedFutureUse1;
	}

	public void setReservedFutureUse1(byte reservedFutureUse1) {
		this.reservedFutureUse1 = reservedFutureUse1;
	}

	public byte getReserved2() {
		return reserved2;
	}

	public void setReserved2(byte reserved2) {
		this.reserved2 = reserved2;
	}

	public short getSectionLength12() {
		return sectionLength12;
	}

	public void setSectionLength12(short sectionLength12) {
		this.sectionLength12 = sectionLength12;
	}

	/**
	 * The Head[1] and Head[2] bytes are held here as one short, combined by the caller.
	 */
	public short getTableIdExtension() {
		return tableIdExtension;
	}

	public void setTableIdExtension(short tableIdExtension) {
		this.tableIdExtension = tableIdExtension;
	}

	public byte getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(byte versionNumber) {
		this.versionNumber = versionNumber;
	}

	public byte getSectionNumber() {
		return sectionNumber;
	}

	public void setSectionNumber(byte sectionNumber) {
		this.sectionNumber = sectionNumber;
	}

	public byte getLastSectionNumber() {
		return lastSectionNumber;
	}

	public void setLastSectionNumber(byte lastSectionNumber) {
		this.lastSectionNumber = lastSectionNumber;
	}
}
