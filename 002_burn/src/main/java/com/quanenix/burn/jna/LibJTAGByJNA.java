/*
 * Loads the JTAG native library through JNA from the JTAG folder under the install path. It
 * declares chip-type and frequency setters, file load and dump, command calls whose native text
 * returns as a Java String, and print and cancel callback registration.
 */
package com.quanenix.burn.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.quanenix.burn.utilitily.ToolUtils;

public interface LibJTAGByJNA extends Library {
	/**
	 * Ordinals follow declaration order, 0 to 7 as the trailing notes show, so reordering or
	 * inserting constants shifts every later ordinal.
	 */
	public enum EJtagChipType
    {
        Branch3,BRANCH1,  Branch3SPEAR,Branch3_BB03,  		//0,1, 2, 3
		BRANCH1_A,Branch14_A,Branch14_B,Branch14_C		//4,5,6,7
    };
	/**
	 * instance reads this path in its initializer, so this field has to be declared above it.
	 */
	public final static String JTAG_DLL_PATH = ToolUtils.getInstallPath() + "Resources/Common/JTAG/";
	public LibJTAGByJNA instance = (LibJTAGByJNA) Native.loadLibrary(
			JTAG_DLL_PATH+ ( Platform.isWindows()? "libjtag.dll" : "libjtag.so"),
			LibJTAGByJNA.class);
	
	public interface JavaCallbackAdd extends Callback {
		public void printInfo(String conent, String hex);
	}

	public interface JavaCallbackCancel extends Callback {
		boolean isCancel();
	}
	
	public int jtag_BootDownload(int level, String snn, int sfg, long [] cHandle, String number, String conent, int[] success);	 
	public String jtag_SendCmd(byte[] Cmd, int iTimeOut,long handle);
	public String jtag_SendCmd_Semihosting(byte[] data,int nTimeout,long handle);
	
	
	public boolean jtag_LoadFile(String lpszFileNmae, long cHandle);	 
	public boolean jtag_DumpFile(String lpszFileNmae, long iLength, long cHandle);	 
	public void jtag_Release();	
	
	public boolean jtag_StartSignalTest();
	public boolean jtag_StopSignalTest();

	
	public void jtag_SetFT2232Chip(int chipType);
	public void jtag_RegisterPrint(JavaCallbackAdd value);
	public void jtag_RegisterCancel(JavaCallbackCancel callback);
	public void jtag_SetFrequency(int frequency);
	
}
