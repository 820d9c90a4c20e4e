/*
 * Holds a four-byte transport stream packet header already split into fields: eight sync bits plus
 * 1+1+1+13+2+2+4 = 24 bits. Each field sits in a small Java type that fits its width. The setters
 * neither mask values nor check them against those widths.
 */
package com.quanenix.loader.struct;

public class HeadTsPacket {
    /**
     * 0x47 in a valid header, the value Constants.SYS_BYTE holds; it stays positive as a signed
     * byte.
     */
    private byte synByte ;				/*  size:8 */

	/* 数据包的头部信息 size：32bit */
	private byte transportErrorIndicator1 ;				/*  size:1, 1:probably has error */
	private byte payloadUnitStartIndicator1 ;		/*  size:1, 1:start */
	private byte transportPriority1 ;				/*  size:1, 1:high */
    /**
     * 13 bits give 0 to 8191, which fits a short without turning negative.
     */
    private short pid13 ;							/*  size:13 */
    private byte transportScramblingControl2 ;		/*  size:2, 0:unscrambled */
    private byte adaptationFieldControl2 ;			/*  size:2, 1:payload only */
    /**
     * Four bits, 0 to 15; after 15, the next packet on the same PID carries 0.
     */
    private byte continuityCounter4 ;				/*  size:4, Sequence number */

	public byte getSynByte() {
		return synByte;
	}

	public void setSynByte(byte synByte) {
		this.synByte = synByte;
	}

	public byte getTransportErrorIndicator1() {
		return transportErrorIndicator1;
	}

	public void setTransportErrorIndicator1(byte transportErrorIndicator1) {
		this.transportErrorIndicator1 = transportErrorIndicator1;
	}

	public byte getPayloadUnitStartIndicator1() {
		return payloadUnitStartIndicator1;
	}

	public void setPayloadUnitStartIndicator1(byte payloadUnitStartIndicator1) {
		this.payloadUnitStartIndicator1 = payloadUnitStartIndicator1;
	}

	public byte getTransportPriority1() {
		return transportPriority1;
	}

	public void setTransportPriority1(byte transportPriority1) {
		this.transportPriority1 = transportPriority1;
	}

	public short getPid13() {
		return pid13;
	}

	public void setPid13(short pid13) {
		this.pid13 = pid13;
	}

	public byte getTransportScramblingControl2() {
		return transportScramblingControl2;
	}

	public void setTransportScramblingControl2(byte transportScramblingControl2) {
		this.transportScramblingControl2 = transportScramblingControl2;
	}

	public byte getAdaptationFieldControl2() {
		return adaptationFieldControl2;
	}

	public void setAdaptationFieldControl2(byte adaptationFieldControl2) {
		this.adaptationFieldControl2 = adaptationFieldControl2;
	}

	public byte getContinuityCounter4() {
		return continuityCounter4;
	}

	public void setContinuityCounter4(byte continuityCounter4) {
		this.continuityCounter4 = continuityCounter4;
	}
}
