/*
 * Declares the native burn API for JNA. The print, cancel and progress callbacks are registered
 * together in one call. OpenUsb or OpenJtag returns a long handle that BootDownload,
 * DownloadToFlash, EraseFlash, UploadFile and Reset take until DestroyDevice is called with it.
 * SetChipType and SetSparkLinkParameters take no handle.
 */
package com.quanenix.burn.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;

public interface LibBurnByJna extends Library {
	//注册回调函数
	void RegisterCallback(PrintCallback printInfoCallback, CancelCallback cancelCallBack, ProgressCallback progressCallback);
	
	//Load芯片类型
	void SetChipType (int type);
	
	//USB连接烧写层
	long OpenUsb(int AlgIndex, int UsbLib, String szUsbLibPath, int UsbID, int IsSpartLink);	
	
	//Jtag连接烧写
	long OpenJtag(int UsbLib, String szUsbLibPath, String szKFilePath, String szGFilePath, int nSpeed, int IsSpartLink, String szHwVersion);		
	
	//SparkLink参数设置
	void SetSparkLinkParameters(int PacketSize, int NotRebootFlag,  int NeedCalculate, int UseOld, int isBL33RunUseStart);
	
	//连续烧写
	int BootDownload(long Handle, String szPath, long bl33Entry, int TrDll, String szTrDllDir, int IsSpartLink);
	
	//Flash升级
    int DownloadToFlash(long Handle, String szFileFlag, String szFilePath, String szMetaDir, long nStart_addr, long nFptimeout, int dlevice, int IsSparkLink);
	
    //EraseFlash
    int EraseFlash(long Handle, long nAddr, long nSize);
    
    //UploadFile
    int UploadFile(long Handle, long nAddr, long nSize,String szFilePath);
    
    //Reset机器
    int Reset(long Handle);
    
    /**
     * Takes the same long handle that OpenUsb or OpenJtag returned.
     */
    int DestroyDevice(long Handle);
    
    //注册 Print 回调函数
	public interface PrintCallback extends Callback
	{
		void printInfo(int iLevel,  String szTime,  String sMsg, String szGroup, int eMsgID);
	}
	
	//注册 CancelCallback 回调函数
	public interface CancelCallback extends Callback
	{
		int isCancel();
	}
	
	//注册 ProgressCallback 回调函数
	public interface ProgressCallback extends Callback
	{
		void SetProgress(long nTotalBytes, int nCurrentBytes);
	}

}
