/*
 * Binds, through JNA, to a native JTAG library in the Resources/Common/JTAG folder under the
 * install path, as libjtag.dll on Windows and libjtag.so elsewhere. jtag_BootDownload gets its
 * handle and status back through the long and int arrays it is given. The file, command and
 * signal-test calls, the setters and jtag_Release take no handle.
 */
package com.quanenix.burn.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.quanenix.burn.utilitily.ToolUtils;

public interface LibJTAGByJNA extends Library {
    /**
     * Declaration order fixes the ordinals, from k1 = 0 up to s7 = 4, so inserting or reordering
     * constants changes any ordinal passed on as an int.
     */
    enum EJtagChipType {
        k1,
        w1,
        k2,
        s6,
        s7
    }

    /**
     * Evaluated once when the interface is initialized, before instance is loaded from it.
     */
    String JTAG_DLL_PATH = ToolUtils.getInstallPath() + "Resources/Common/JTAG/";

    LibJTAGByJNA instance = (LibJTAGByJNA) Native.loadLibrary(
            JTAG_DLL_PATH + (Platform.isWindows() ? "libjtag.dll" : "libjtag.so"),
            LibJTAGByJNA.class);

    public interface JavaCallbackAdd extends Callback {
        void printInfo(String szInfo, String szValue);
    }

    public interface JavaCallbackCancel extends Callback {
        int isCancel();
    }

    public int jtag_BootDownload(int Baud, String KFilePath, int chip_type, long[] DownloadHandle, String GPath, String version, int[] status);

	public String jtag_SendCmd(byte[] szSendCmd, int len, long nIsReadEsn);

	public String jtag_SendCmd_Semihosting(byte[] szSendCmd, int len, long nIsReadEsn);

	public boolean jtag_LoadFile(String szFileName, long nFlag);

	public boolean jtag_DumpFile(String szFileName, long startAddr, long size);

	public void jtag_Release();

	public boolean jtag_StartSignalTest();

	public boolean jtag_StopSignalTest();

	public void jtag_SetFT2232Chip(int eFT2232Chip);

	public void jtag_RegisterPrint(JavaCallbackAdd log);

	public void jtag_RegisterCancel(JavaCallbackCancel cancel);
	
	public void jtag_SetFrequency(int frequency);
}
