/*
 * Turns a string into a decimal number string and back, by reading its bytes in the workbench
 * encoding as one unsigned big integer.
 */
package com.quanenix.platform.core.internal;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import org.eclipse.ui.WorkbenchEncoding;

public class StringConstants {
	
	public static String encode(String s) {
		BigInteger bigInt;
		try {
			// treat the bytes as unsigned so decode can restore them
			bigInt = new BigInteger(1, s.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	    
		return bigInt.toString();
	}
	
	public static String decode(String s) {
		BigInteger bigInt = new BigInteger(s);
		String hex = bigInt.toString(16);
		// Pads odd-length hex so the bytes pair up: bytes 0x0A 0x41 encode to 2625, whose hex
		// "a41" becomes "0a41".
		if((hex.length()% 2) != 0) { 
			hex = "0" + hex; 
		} 
		byte[] buf = new byte[hex.length()/2];
		for(int k = 0; k < hex.length(); k+=2) {
			byte b = (byte) Integer.parseInt(hex.substring(k,k+2),16);
			buf[k>>1] = b;
		}
		try {
			return new String(buf,WorkbenchEncoding.getWorkbenchDefaultEncoding());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

}
