/*
 * Turns text into a decimal string and back. encode reads the text's bytes in the workbench
 * encoding as one big-endian two's-complement integer. decode writes the number in hex and turns
 * each pair of digits back into a byte. decode expects a non-negative number.
 */
package com.quanenix.platform.ui.internal;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import org.eclipse.ui.WorkbenchEncoding;

public class StringConstants 
{
	public static String encode(String text)
	{
		BigInteger e;
		try 
		{
			e = new BigInteger(text.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));
		} catch (UnsupportedEncodingException e1) 
		{
			e1.printStackTrace();
			return null;
		}
		return e.toString();
	}
	
	public static String decode(String text)
	{
		BigInteger n = new BigInteger(text);
	   
		
		String tmp= n.toString(16);
		// Pads an odd-length hex string so every byte has two digits, e.g. 10 gives "a", then
		// "0a", then one byte 0x0A.
		if((tmp.length() & 1) !=0) 
		{
			tmp = "0" + tmp;
		}
		byte[] buf = new byte[tmp.length() / 2];
	    for (int i = 0; i < tmp.length(); i += 2) 
	    {
	      byte value = (byte)Integer.parseInt(tmp.substring(i, i + 2), 16);
	      buf[(i >> 1)] = value;
	    }
	    try {
			return new String(buf,WorkbenchEncoding.getWorkbenchDefaultEncoding());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

}
