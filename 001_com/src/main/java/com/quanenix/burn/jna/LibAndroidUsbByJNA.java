/*
 * Binds, through JNA, to a native USB library loaded from the Resources/Common folder under the
 * install path, as a .dll on Windows and a .so elsewhere. A handle comes back from USB_Open or
 * OpenUsb through a long array passed by reference. That handle is then given to the send,
 * receive, download, upload and erase calls, and finally to USB_Close.
 */
package com.quanenix.burn.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.quanenix.burn.utilitily.ToolUtils;

public interface LibAndroidUsbByJNA extends Library {

	/**
	 * Runs when the interface is first initialized; if the file cannot be loaded,
	 * Native.loadLibrary throws UnsatisfiedLinkError and none of the methods here can be used.
	 */
	LibAndroidUsbByJNA instance = (LibAndroidUsbByJNA) Native.loadLibrary(
			ToolUtils.getInstallPath() + "Resources/Common/"
					+ (Platform.isWindows() ? "libandroidusb.dll" : "libandroidusb.so"),
			LibAndroidUsbByJNA.class);

	public interface JavaCallbackAdd extends Callback {
		void printInfo(String szInfo, String szValue);
	}

	public interface JavaCallbackCancel extends Callback {
		int isCancel();
	}

	public int USB_Open(long[] UsbHandle, int index, String usb_path);
	
	public int OpenUsb(long[] usbHanle, int index, int eusblibtype, String usb_lib_path);
	
	public void USB_Close(long UsbHandle);

	public int USB_SendData(long UsbHandle, byte[] pBuffer, int nSize, int nTimeout);

	public int USB_RecvData(long UsbHandle, byte[] pBuffer, int nSize, int nTimeout);

	public int USB_DownloadFile(long UsbHandle, String szFilepath, int chipType);

	public int USB_DownloadFileGpt(long UsbHandle, String szPartitionName);

	public int USB_UploadFile(long UsbHandle, String szFilepath, int nAddr, int nSize);

	public int USB_EraseFlash(long UsbHandle, int nAddr, int nSize, int nFlag);
	
	public int USB_EraseGptPartiton(long UsbHandle, String szPartitionName, int nFlag);

	/**
	 * JNA holds callback objects only weakly, so the caller must keep the registered instances
	 * referenced, or native calls into them can fail after garbage collection.
	 */
	public void RegisterPrint(JavaCallbackAdd log);
	public void RegisterCancel(JavaCallbackCancel cancel);

}
