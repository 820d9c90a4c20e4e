/*
 * Holds the 28-byte sparse-image file header in public fields. fromBytes and toBytes convert
 * between those fields and little-endian bytes. toBytes writes the same offsets that fromBytes
 * reads, so decoding a buffer and re-encoding it reproduces its first 28 bytes. getEmpty returns
 * one shared all-zero array of header length.
 */
package com.quanenix.loader.sparse;

public class SparseHeader 
{
	public static final int LENGTH = 28;		
	
	public int magic;
	public short major_version;
	public short minor_version;
	public short file_hdr_sz;
	public short	chunk_hdr_sz;
	public int blk_sz;
	public int total_blks;
	public int total_chunks;
	public int image_checksum;
	
	/**
	 * One instance serves every getEmpty call, so a write into the returned array is seen by later
	 * callers.
	 */
	private static final byte[] EMPTY = new byte[SparseHeader.LENGTH];
	
	/**
	 * A buffer shorter than 28 bytes returns false with no field changed. Bytes past offset 27 are
	 * ignored.
	 */
	public boolean fromBytes(byte[] buffer)
	{
		
		if ( buffer.length < LENGTH )
		{
			return false;
		}	
			// Bytes 3A FF 26 ED assemble to 0xED26FF3A. Since bit 31 is set, the int is negative.
			magic = ((buffer[3 ] & 0xFF) << 24) | ((buffer[2 ] & 0xFF) << 16) | ((buffer[1 ] & 0xFF) << 8) | (buffer[0] & 0xFF) ;
			major_version = (short)(((buffer[5] & 0xFF) << 8) | (buffer[4] & 0xFF));
			minor_version = (short)(((buffer[7] & 0xFF) << 8) | (buffer[6] & 0xFF));
			file_hdr_sz = (short)(((buffer[9 ] & 0xFF) << 8) | ((buffer[8] & 0xFF)));
			chunk_hdr_sz = (short)(((buffer[11] & 0xFF) << 8) | ((buffer[10] & 0xFF)));
		blk_sz = (int) (((buffer[15] & 0xFF) << 24) | ((buffer[14] & 0xFF) << 16) | ((buffer[13] & 0xFF) << 8) | ((buffer[12] & 0xFF)));
		total_blks = (int) (((buffer[19] & 0xFF) << 24) | ((buffer[18] & 0xFF) << 16) | ((buffer[17] & 0xFF) << 8) | ((buffer[16] & 0xFF)));
		total_chunks = (int) (((buffer[23] & 0xFF) << 24) | ((buffer[22] & 0xFF) << 16) | ((buffer[21] & 0xFF) << 8) | ((buffer[20] & 0xFF)));
		image_checksum = (int) (((buffer[27] & 0xFF) << 24) | ((buffer[26] & 0xFF) << 16) | ((buffer[25] & 0xFF) << 8) | ((buffer[24] & 0xFF)));

		return true;
	}
	
	public byte[]	toBytes() 
	{
		byte [] data = new byte [LENGTH];
		
		data[0] = (byte) (magic & 0xFF);
		// The byte cast keeps only the low 8 bits, so the sign bits that >> shifts in never reach
		// the output. For magic 0xED26FF3A, data[3] is 0xED.
		data[1] = (byte) (magic >> 8);
		data[2] = (byte) (magic >> 16);
		data[3] = (byte) (magic >> 24);
		
		data[4] = (byte) (major_version & 0xFF);
		// The short is widened to int before the shift, and the cast then keeps bits 8 to 15.
		data[5] = (byte) (major_version >> 8);
		
		data[6] = (byte) (minor_version & 0xFF);
		data[7] = (byte) (minor_version >> 8);
		
		data[8] = (byte) (file_hdr_sz & 0xFF);
		data[9] = (byte) (file_hdr_sz >> 8);
		
		data[10] = (byte) (chunk_hdr_sz & 0xFF);
		data[11] = (byte) (chunk_hdr_sz >> 8);
		
		data[12] = (byte) (blk_sz & 0xFF);
		data[13] = (byte) (blk_sz >> 8);
		data[14] = (byte) (blk_sz >> 16);
		data[15] = (byte) (blk_sz >> 24);
		
		data[16] = (byte) (total_blks & 0xFF);
		data[17] = (byte) (total_blks >> 8);
		data[18] = (byte) (total_blks >> 16);
		data[19] = (byte) (total_blks >> 24);
		
		data[20] = (byte) (total_chunks & 0xFF);
		data[21] = (byte) (total_chunks >> 8);
		data[22] = (byte) (total_chunks >> 16);
		data[23] = (byte) (total_chunks >> 24);
		
		data[24] = (byte) (image_checksum & 0xFF);
		data[25] = (byte) (image_checksum >> 8);
		data[26] = (byte) (image_checksum >> 16);
		data[27] = (byte) (image_checksum >> 24);
		
		return data;
	}

	/**
	 * The same array instance is returned each time, not a fresh copy.
	 */
	public static byte[] getEmpty() {
		return SparseHeader.EMPTY;
	}
}
