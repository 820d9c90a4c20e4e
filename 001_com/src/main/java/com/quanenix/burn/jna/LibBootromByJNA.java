/*
 * Binds, through JNA, to the native bootrom library at the path ToolUtils.getLibbootromPath(false)
 * returns. OpenSerialComm, CreateSerialPortServer, CreateUdpSocket and OpenUsbDevice each return a
 * long handle. The send, receive, reset, download and upload calls take that handle, and
 * DestroyDevice takes it last. The Set methods take no handle. Print and cancel callbacks are
 * registered separately through RegisterPrint and RegisterCancel.
 */
package com.quanenix.burn.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.quanenix.burn.utilitily.ToolUtils;

public interface LibBootromByJNA extends Library {
	
	LibBootromByJNA instance = (LibBootromByJNA) Native.loadLibrary(
			ToolUtils.getLibbootromPath(false),
			LibBootromByJNA.class);
	
	public interface JavaCallbackAdd extends Callback {
	       void printInfo(int iLevel,  String szTime,  String sMsg, String szGroup, int eMsgID);
	}
	
	public interface JavaCallbackCancel extends Callback {
		int isCancel();
	}
	
	// 以字符串数据填充诸如字符串存放方式的输入
	public int GetSerialPortList(byte[] com_de, int size);
	/**
	 * Each of the open methods below returns a Java long, which JNA maps to a 64-bit native
	 * integer, so the handle keeps its full width on 64-bit platforms.
	 */
	public long OpenSerialComm(String szPath, int nBaud);
	public long CreateSerialPortServer(String szIP, int nPort);
	public long CreateUdpSocket(String szLocalIP, int nLocalPort);
	public long OpenUsbDevice(int nVid, int nPid, String szUsbID);
	public int DestroyDevice(long h);
	public int SendCmd(long h, String szCmd, int nLen, int nTimeout, int nFlag);
	public int SendBytes(long h, byte[] buf, int nLen);
	public int RecvCmd(long h, byte[] buf, int nLen);
	public int RecevieBytes(long h, byte[] buf, int nLen);
	public void SetChipType(int algIdx, int chipType);
	public void SetDdrOrFlash(int eMediaType);
	public void SetPacketSize(int nSize);
	public void SetReboot(int nDisable);
	public void SetDllPath(String szPath);
	public void SetTypeFrameFrequency(int nFrequency);
	public void SetTypeFrameTimeout(int nTimeout);
	public void SetBeforeBurningDelayTime(int nS);
	public void SetBurnFileIndex(int nSelIndex);
	public void SetSerialParam(int nParityCheck, int nStopbit);
	public int SendReset(long h);
	public int BootromBootDownload(long h, String szFilepath);
	/**
	 * The file path is passed as raw bytes rather than a String, so the caller chooses its
	 * encoding and terminator; String parameters elsewhere are converted by JNA with its default
	 * encoding.
	 */
	public int BootromBootDownloadEX(long h, byte[] szFilepath, long nAddr, long nMask);
	public int DownloadEX(long h, byte[] szFilepath, long nAddr, long nLen);
	public int DownloadData(long h, String szFilepath, int nAddr);
	public long GetBootDdrAddr(long h);
	public int IsCa(long h);
	public int UploadFile(long h, int storageType, long nAddr, long size, String szFilepath);
	public int UploadFileByUsbTftp(long h, String szFilePath);
	
	public int SplitSparseFile(String szFilePath, String splitPath, long size, long sparseSize);
	public int SplitYaffsFile(String szFilePath, String splitTempPath, long nPageSize, long nOOBSize, long nBlockPages, long nSparseSize);
	public int GetSparseFileXmlList(String szFilePath, byte[] splitXmlFlag);
	/**
	 * JNA holds callback objects only weakly, so the caller must keep the instances passed here
	 * referenced for as long as native code may call them.
	 */
	public void RegisterPrint(JavaCallbackAdd log);
	public void RegisterCancel(JavaCallbackCancel cancel);
	
	/**
	 * The byte array is handed over as a pointer with len as its size, so len must not exceed
	 * fdl2Addr.length.
	 */
	public int ParsePartition(String szPath,  byte[] fdl2Addr, int	len);
}
