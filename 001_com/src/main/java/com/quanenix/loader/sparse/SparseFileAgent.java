/*
 * Tells whether a file starts with a usable sparse-image header. It reads up to 28 bytes, decodes
 * them with SparseHeader.fromBytes and checks three header fields. A missing file, a file shorter
 * than 28 bytes or an I/O error gives false.
 */
package com.quanenix.loader.sparse;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SparseFileAgent 
{
	static final int SEPARATE_CHUNKLEN = 5*1024*1024;
	
	public static boolean isAndroidSparseFile(File orgFile)
	{		
		if ( !orgFile.exists() )
		{
			return false;
		}
		
		if ( orgFile.length() < SparseHeader.LENGTH )
		{
			return false;
		}				
		
		RandomAccessFile randFile = null;
		SparseHeader header = new SparseHeader();
		try
		{
			randFile = new RandomAccessFile(orgFile,  "r"); //$NON-NLS-1$
			
			byte [] buffer = new byte[SparseHeader.LENGTH];			
			int len = randFile.read(buffer);			
			
			// A read of 1 to 27 bytes is still decoded, and the unread tail of the buffer stays
			// zero.
			if ( len <= 0 )
			{
				return false;
			}
			
			header.fromBytes(buffer);
		}
		catch (IOException exception) 
		{			
			return false;
		}
		finally
		{
			if ( randFile != null )
				try {
					randFile.close();
				} catch (IOException exception) {
					// Returning from finally overrides the earlier result, so a failed close
					// yields false even after a good read.
					return false;
				}
		}				

		// sparse image magic, major version 1, 28-byte file header
		return ((header.magic != 0xED26FF3A) || 
				(header.major_version != 1) ||
				(header.file_hdr_sz != SparseHeader.LENGTH)) ? false : true;		
	}
}
