/*
 * Holds one 12-byte sparse-image chunk header and fills it from bytes. fromBytes reads the type
 * and reserved fields as little-endian 16-bit values and the two sizes as little-endian 32-bit
 * values.
 */
package com.quanenix.loader.sparse;

public class SparseChunkHeader 
{
	public static final int LENGTH = 12;
	public static final short CHUNK_TYPE_RAW = (short)0xCAC1;
	public static final short CHUNK_TYPE_FILL = (short)0xCAC2;
	public static final short CHUNK_TYPE_DONT_CARE = (short)0xCAC3;
	
	public short chunk_type; /* 0xCAC1 -> raw; 0xCAC2 -> fill; 0xCAC3 -> don't care */
	private short reserved1;
	public	int chunk_sz; /* in blocks in output image */
	private int total_sz; /* in bytes of chunk input file including chunk header and data */
	
	public short getChunk_type() {
		return chunk_type;
	}
	public void setChunk_type(short chunk_type) {
		this.chunk_type = chunk_type;
	}
	public short getReserved1() {
		return reserved1;
	}
	public void setReserved1(short reserved1) {
		this.reserved1 = reserved1;
	}
	public int getChunk_sz() {
		return chunk_sz;
	}
	public void setChunk_sz(int chunk_sz) {
		this.chunk_sz = chunk_sz;
	}
	public void setTotal_sz(int total_sz) {
		this.total_sz = total_sz;
	}
	public int getTotal_sz() {
		return total_sz;
	}
	
	public boolean fromBytes(byte [] buffer)
	{
		// A buffer shorter than 12 bytes returns false and leaves every field unchanged. Bytes
		// past offset 11 are ignored.
		if ( buffer.length < LENGTH )
			return false;
				
		// Low byte first: bytes C1 CA give (0xCA << 8) | 0xC1 = 0xCAC1, which is CHUNK_TYPE_RAW.
		// Once held in a short, that value is negative.
		setChunk_type((short)(((buffer[1] & 0xFF) << 8) | (buffer[0] & 0xFF)));
			setReserved1((short)(((buffer[3] & 0xFF) << 8) | (buffer[2] & 0xFF)));
		setChunk_sz((int)(((buffer[7] & 0xFF) << 24) | ((buffer[6] & 0xFF) << 16) | 
				((buffer[5] & 0xFF) << 8) | (buffer[4] & 0xFF)));
		setTotal_sz((int)(((buffer[11] & 0xFF) << 24) | ((buffer[10] & 0xFF) << 16) | 
				((buffer[9] & 0xFF) << 8) | (buffer[8] & 0xFF)));		
		
		return true;
	}
}
