/*
 * Binds a native USB library through JNA. It is loaded once from Resources/Common under the
 * install path, as a .dll on Windows and a .so elsewhere, with no 32-bit or 64-bit subfolder. Two
 * callback types let native code send text back and ask whether to stop.
 */
package com.quanenix.burn.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.quanenix.burn.utilitily.ToolUtils;

public interface LibAndroidUsbByJNA extends Library {
	public LibAndroidUsbByJNA instance = (LibAndroidUsbByJNA) Native.loadLibrary(
			ToolUtils.getInstallPath() + "Resources/Common/"+ (Platform.isWindows()? "libandroidusb.dll" : "libandroidusb.so"),
			LibAndroidUsbByJNA.class);
	
	/**
	 * JNA callbacks must stay strongly referenced on the Java side for as long as native code may
	 * call them, or the garbage collector can reclaim them.
	 */
	public interface JavaCallbackAdd extends Callback {
		void printInfo(String conent, String hex);
	}

	public interface JavaCallbackCancel extends Callback {
		boolean isCancel();
	}

	/**
	 * JNA passes the long[] as a native array and copies native writes back after the call, so
	 * values come back to the caller through it.
	 */
	int USB_Open(long[] data, boolean state, String path);
	void USB_Close(long value);
	int USB_SendData(long value, byte[] array, int length, int timeout);
	int USB_RecvData(long value, byte[] array, int length, int timeout);
	int USB_DownloadFile(long value, String filepath, int downloadType);
	int USB_DownloadFileGpt(long value, String filepath);
	int USB_UploadFile(long value, String filepath, int length, int timeout);
	int USB_EraseFlash(long value, int nOffset, int nLen, int eraseType);
	int USB_EraseGptPartiton(long value, String filepath, int nLevel);
	void RegisterPrint(JavaCallbackAdd value);
	void RegisterCancel(JavaCallbackCancel callback);
}
