/*
 * Holds the fields of one message header as separate values set and read through accessors, plus a
 * fixed byte size returned by getSize.
 */
package com.quanenix.loader.struct.ssu;


public class DSMCCMessageHeader {
	private byte protocolDiscriminator;
	private byte dsmccType;
	private short messageId;
	private int transactionId;
	private byte reserved;
	private byte adapationLength;
	/**
	 * Signed short, so a length above 32767 reads back negative; use & 0xFFFF to get the unsigned
	 * value.
	 */
	private short messageLength;
	/**
	 * Always HEAD_SIZE + DATAHEAD_SIZE = 8 + 4 = 12. There is no setter, and it does not follow
	 * adapationLength or messageLength, so a header with adaptation bytes still reports 12.
	 */
	private int dataSize = SsuConstants.HEAD_SIZE
			+ SsuConstants.DATAHEAD_SIZE;

    public byte getProtocolDiscriminator() {
        return protocolDiscriminator;
    }

    public void setProtocolDiscriminator(byte protocolDiscriminator) {
        this.protocolDiscriminator = protocolDiscriminator;
    }

    public byte getDsmccType() {
        return dsmccType;
    }

    public void setDsmccType(byte dsmccType) {
        this.dsmccType = dsmccType;
    }

    public short getMessageId() {
        return messageId;
    }

    public void setMessageId(short messageId) {
        this.messageId = messageId;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public byte getReserved() {
        return reserved;
    }

    public void setReserved(byte reserved) {
        this.reserved = reserved;
    }

    public byte getAdapationLength() {
        return adapationLength;
    }

    public void setAdapationLength(byte adapationLength) {
        this.adapationLength = adapationLength;
    }

    public short getMessageLength() {
        return messageLength;
    }

    public void setMessageLength(short messageLength) {
        this.messageLength = messageLength;
    }

    public int getSize() {
        return dataSize;
    }

	
}
