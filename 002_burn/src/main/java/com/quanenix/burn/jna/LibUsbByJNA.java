/*
 * Binds the vendor USB native library through JNA from Resources/Common under the install path, as
 * a .dll on Windows and a .so elsewhere. It declares open, close, send, receive, download and
 * upload calls, plus print and cancel callback registration.
 */
package com.quanenix.burn.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.quanenix.burn.utilitily.ToolUtils;

public interface LibUsbByJNA extends Library {
	public LibUsbByJNA instance = (LibUsbByJNA) Native.loadLibrary(
			ToolUtils.getInstallPath() + "Resources/Common/"+  (Platform.isWindows()? "libvendorusb.dll" : "libvendorusb.so"),
			LibUsbByJNA.class);
	
	public interface JavaCallbackAdd extends Callback {
		void printInfo(String conent, String hex);
	}

	public interface JavaCallbackCancel extends Callback {
		boolean isCancel();
	}

	int USB_Open(long[] data, int vid, int pid);
	/**
	 * The long[] is passed as a native array, and native writes are copied back into the caller's
	 * array after the call.
	 */
	int USB_Open_Multiple(long[] data, int vid, int pid, int count);
	void USB_Close(long value);
	int USB_SendData(long value, byte[] array, int length, int timeout);
	int USB_RecvData(long value, byte[] array, int length, int timeout);
	int USB_DownloadFile(long value, String filepath, int downloadType);
	int USB_UploadFile(long value, String filepath);
	void RegisterPrint(JavaCallbackAdd value);
	void RegisterCancel(JavaCallbackCancel callback);
}
