/*
 * Binds the bootrom native library through JNA. The static instance loads it on first use from
 * Resources/Common/dll64 or dll32 under the install path, as a .dll on Windows and a .so
 * elsewhere. Several calls return a long that the others take as their handle parameter for
 * sending, receiving, downloading and destroying. Separate setters take no handle and set
 * library-level options. Two callback types carry print data out of native code and poll for
 * cancellation.
 */
package com.quanenix.burn.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.quanenix.burn.utilitily.ToolUtils;

public interface LibBootromByJNA extends Library {
	public LibBootromByJNA instance = (LibBootromByJNA) Native.loadLibrary(
			ToolUtils.getInstallPath() + "Resources/Common/"+ (Platform.is64Bit()? "dll64/" : "dll32/") + ( Platform.isWindows()? "libbootrom.dll" : "libbootrom.so"),
			LibBootromByJNA.class);
	
	public interface JavaCallbackAdd extends Callback {
		/**
		 * Native code passes a type code, three strings and a length. The registered object must
		 * stay referenced while the library may call it, or it can be garbage-collected.
		 */
		public void printInfo(int type ,String number ,String conent, String hex ,int dowmLen);
	}

	public interface JavaCallbackCancel extends Callback {
		/**
		 * Returns int here, while the other libraries' cancel callbacks return boolean, so the
		 * native side receives the raw integer.
		 */
		int isCancel();
	}


	/**
	 * portName is a caller-owned byte buffer. JNA copies its contents back after the call, so
	 * native writes are visible to the caller.
	 */
	public int ScanSerialPort(byte[] portName, int baudrate);
	public long CreateSerialComm(String portName);
	public long CreateSerialPortServer(String serverIP, int port);
	public int DestroySerialComm(long handle);
	public  int CloseSocket(long handle);

	public long CreateUdpSocket(String ipAdress, int port);
	public int UdpSendData(long handle, String data, int len);
	/**
	 * Received bytes land in the caller's array, so len should not exceed data.length.
	 */
	public int UdpRecevieData(long handle, byte[] data, int len);
	public int UdpDownloadFile(long handle, String filePath, int flag);

	public int SendData(long handle, String data, int len, int timeout);
	public int SendDataNoReply(long handle, String data, int len);
	public int RecevieData(long handle, byte[] data, int len);
	public int Xmodem_upload(long handle, int mode, int seq, int mtu,String filePath);

	public int SendBytes(long value, byte[] data, int len);
	public int RecevieBytes(long value, byte[] data, int len);
	public int Ymodem_load(long handle, int mode, String filename);
	
	
	/**
	 * JNA passes the int[] and long[] parameters as native arrays and copies native writes back,
	 * so callers read results from them after the call returns.
	 */
	public int bootrom_BootDownload(String portName,int baudrate,int level,String snn,int[] sfg,long[] handle,int[] sfd);
	
	public int bootrom_BootDownloadEx(String portOrIp,int baudrate,int level,int netMode,int usb2Netmode,String imagePath,long[] phBootromHandle,int[] sfd);
	public int bootromBootDownloadByNetworkEx( String phyportOrIp, int port, int protocol, int netMode, int usb2Netmode, String imagePath,
			long[] phBootromHandle, int[] sfd);
	public int Bootrom_BootDownloadReboot(String portName, int baudrate, int level, String snn, int[] sfg, long[] phBootromHandle, int[] sfd);
	/**
	 * ethernet is a Java short, 16-bit and signed, so any value above 32767 has to be passed as
	 * its wrapped negative.
	 */
	public int Bootrom_BootDownloadByNetwork(String phyportOrIp, short ethernet, int protoclID, int timeout, String imageName,int[] sfg,long[] phBootromHandle,int[] sfd);
	public int bootrom_BootDownloadByName(String portName,int baudrate,int level,String snn,String udiskName,String udiskPath,int[] sfg,long[] handle,int[] sfd);
	public int Bootrom_BootDownloadByNetworkAndName(String phyport, short port, int protoclID, int netMode, String imageName,String imageDownloadIp ,String udiskName,int[] sfg,long[] phBootromHandle,int[] sfd);
	
	public void Uart_RegisterPrint(JavaCallbackAdd value);
	public void Uart_RegisterCancel(JavaCallbackCancel callback);
	
	public void SetTypeFrameFrequency(int frameType);

	// 以字符串数据填充诸如字符串存放方式的输入
	public int GetSerialPortList(byte[] com_de, int size);
	public long OpenSerialComm(String szPath, int nBaud);
	public long OpenUsbDevice(int nVid, int nPid, String szUsbID);
	public int DestroyDevice(long h);
	public int SendCmd(long h, String szCmd, int nLen, int nTimeout, int nFlag);
	public int RecvCmd(long h, byte[] buf, int nLen);
	/**
	 * None of these setters takes a handle, so they act on state held by the library itself rather
	 * than on one opened device.
	 */
	public void SetChipType(int algIdx, int chipType);
	public void SetDdrOrFlash(int eMediaType);
	public void SetPacketSize(int nSize);
	public void SetReboot(int nDisable);
	public void SetDllPath(String szPath);
	public void SetTypeFrameTimeout(int nTimeout);
	public void SetBeforeBurningDelayTime(int nS);
	public void SetBurnFileIndex(int nSelIndex);
	public void SetSerialParam(int nParityCheck, int nStopbit);
	public int SendReset(long h);
	public int BootromBootDownload(long h, String szFilepath);
	/**
	 * The path is a byte[] here, unlike the String path in BootromBootDownload, so the caller
	 * chooses its encoding.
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
	public void RegisterPrint(JavaCallbackAdd log);
	/**
	 * These take the same callback types as the Uart_ registrations. Keep each registered object
	 * referenced for as long as the library may call it.
	 */
	public void RegisterCancel(JavaCallbackCancel cancel);
	
	/**
	 * fdl2Addr is a caller buffer of len bytes that JNA copies back after the call.
	 */
	public int ParsePartition(String szPath,  byte[] fdl2Addr, int	len);
}
