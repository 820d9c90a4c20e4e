/*
 * Opens and closes a serial port by delegating to the native bootrom library calls.
 */
package com.quanenix.burn.serial.workers;

public class SerialPort {
	
	public boolean openPort(String comName){
		boolean open = CallLibBootromWorker.CreateSerialComm(comName);
		
		return open;
	}
	
	public void closePort(){
		CallLibBootromWorker.DestroySerialComm(CallLibBootromWorker.getComFd());
	}

}
