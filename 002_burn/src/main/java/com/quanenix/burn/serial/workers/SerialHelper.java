/*
 * Lists serial port names by asking the native bootrom library to fill a fixed byte buffer, then
 * splitting that text on ";".
 */
package com.quanenix.burn.serial.workers;

import java.util.ArrayList;
import java.util.List;

public class SerialHelper {
	private static final String SEPARATOR = ";";
	protected static final int SERIAL_PORTS_LENGTH = 300;
	/**
	 * Shared static buffer that every scan overwrites; the port list text must fit in 300 bytes.
	 */
	protected static final byte[] SERIAL_PORTS_RECEIVED = new byte[SERIAL_PORTS_LENGTH];
	
	public static List<String> getSerialPorts(){
		String[] comNameList = arraySerialPortsByStr();
		List<String> serialPorts = new ArrayList<String>();
		for(int i=0; i<comNameList.length; i++){
			serialPorts.add(comNameList[i]);
		}
		return serialPorts;
	}
	
	public static String[] arraySerialPortsByStr() {
		int result = CallLibBootromWorker.ScanSerialPort(SERIAL_PORTS_RECEIVED,SERIAL_PORTS_LENGTH);
		 if(result == 0){
			 return com.sun.jna.Native.toString(SERIAL_PORTS_RECEIVED).split(SEPARATOR);
		 }
		 
		// On a non-zero scan result the array holds one empty string, so getSerialPorts returns a
		// one-element list.
		return new String[]{""};
	}

}
