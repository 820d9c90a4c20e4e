/*
 * Wraps the native bootrom library, reached through LibBootromByJNA.instance, in static Java
 * methods that open a serial, socket, UDP or USB link, download boot and data images, upload flash
 * contents, split uploaded file systems and parse partition lists. Link handles, the active
 * transmission mode and the progress SubMonitor are static, so every instance and caller shares
 * them: a successful open method stores its handle and switches the mode, and getFd then returns
 * the handle for that mode. The native side calls callbackCancel to poll for cancellation and
 * callback to report each step, which drives console output, progress and the status lights. Most
 * wrappers treat a native result of 0 as failure.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.jna.LibBootromByJNA;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.burnBootByLib.BootromStep;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.utilitily.ToolUtils;

import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class CallLibBootromWorker extends FastbootBurnerWorker{
	private static final int NO_CARE_CHAR = -1;
	/**
	 * Size of the buffer resolveAllinoneImage hands to the native partition parser, so the
	 * returned list can be no longer than this many bytes.
	 */
	private static final int FILE_INFO_LEN = 1024;
	
	/**
	 * Polled by the native library: returns 1 once the shared subMonitor has been cancelled, and 0
	 * when there is no monitor or it is still running.
	 */
	public static final LibBootromByJNA.JavaCallbackCancel callbackCancel = new LibBootromByJNA.JavaCallbackCancel() {
		
		@Override
		public int isCancel() {
			if (subMonitor == null) {
				return 0;
			}
			if (subMonitor.isCanceled()) {
				return 1;
			}
			return 0;
		}
	};
	
	/**
	 * Receives one report per native step: nStep is the step number, printInfo the user-facing
	 * text, debugInfo the raw detail, and curStepSuccess is 0 when that step failed. The handlers
	 * run in a fixed order (console echo, received(), progress, lights), and the DDR check,
	 * bad-block and error parsers at the end are called on every report, even when earlier
	 * branches were skipped.
	 */
	public static final LibBootromByJNA.JavaCallbackAdd callback = new LibBootromByJNA.JavaCallbackAdd() {

		@Override
		public void printInfo(int nStep,String comName, String printInfo,String debugInfo,int curStepSuccess) {
			// The monitor is chosen on the first report, so reports that arrive before any worker
			// has set one still print to the command line or the GUI composite, depending on the
			// run mode.
			if (monitor == null) {
				if (ToolUtils.isCmdLine()) {
					monitor = IFastbootProgressMonitor.PROGRESSMONITORCMDLINE;
				} else {
					monitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
				}
			}
			
			// In debug mode both strings are echoed, debug detail first; printInfo reaches
			// received() whether or not debug is on.
			if (ToolUtils.isDebugOn()) {
				if (debugInfo != null) {
					monitor.print(debugInfo);
				}
				if (printInfo != null) {
					monitor.print(printInfo);
				}
			}
			if (printInfo != null) {
				received(printInfo);
			}
//		    get process of burn	
			if (debugInfo != null
					&& subMonitor != null 
					&& debugInfo.indexOf("%") != -1) {
		    	// Progress is the number before the first percent sign: a debugInfo of "42%" gives
		    	// the substring "42" and worked(42), which SubMonitor counts as an increment
		    	// rather than an absolute position. Text such as "at 42%" fails to parse and is
		    	// dropped without touching the monitor.
		    	int progress = 0;
				try {
					progress = Integer.parseInt(debugInfo.substring(0, debugInfo.indexOf("%")));
			        subMonitor.worked(progress);

					// Wakes a thread waiting on the monitor object so it can react to the new
					// progress; notify may only be called while holding that object's lock, hence
					// the synchronized block.
					synchronized (subMonitor) {
						subMonitor.notify();
					}
				} catch (NumberFormatException e) {
				}
			}
			
			// Lights change only when light debugging is enabled and there is text; a
			// curStepSuccess of 0 is passed on as a failed step, any other value as success.
			if (printInfo != null
					&& printInfo.length() > 0
					&& UnknownDevice.isOpenLightDebug()) {

				if (curStepSuccess == 0) {
					setLightDebug(nStep,printInfo, false);
				} else {
					setLightDebug(nStep,printInfo, true);
				}
			}
			setDdrCheckSerialReceive(debugInfo);
			setSkipBadBlockReceive(printInfo);
			setErrorReceive(printInfo);
		}

		// Maps a step report to status light changes. Steps are matched by BootromStep ordinal, so
		// the enum order must line up with the step numbers the native library sends; -1 means the
		// report belongs to no step and is ignored.
		private void setLightDebug(int nStep,String printInfo,boolean curStepSuccess) {
			if (nStep == -1) {
				return ;
			}
			
			// Only the type frame step sets the serial light outright: the right state on success,
			// the error state on failure.
			if (nStep == BootromStep.SEND_TYPE_FRAME.ordinal()) {
				if (curStepSuccess) {
					updateSerialLightToRight();
				} else {
					updateSerialLightToError();
				}
			} else if (nStep == BootromStep.SEND_HEAD_DATA.ordinal()) {
				// The later handshake steps can only restore the light: a successful step turns an
				// abnormal serial light back to right, while a failed step, or a light with no
				// recorded state, leaves it as it is.
				if (!curStepSuccess || lightCurrentStateMap.get(AbstractBurnerWorker.Light_E.SERIAL.name()) == null) {
					return ;
				}
				
				if (lightCurrentStateMap.get(AbstractBurnerWorker.Light_E.SERIAL.name()).intValue() == Light_State_E.abnormal.ordinal()) {
					updateSerialLightToRight();
				}
			} else if (nStep == BootromStep.SEND_AUX_CODE.ordinal()) {
				if (!curStepSuccess || lightCurrentStateMap.get(AbstractBurnerWorker.Light_E.SERIAL.name()) == null) {
					return ;
				}
				
				if (lightCurrentStateMap.get(AbstractBurnerWorker.Light_E.SERIAL.name()).intValue() == Light_State_E.abnormal.ordinal()) {
					updateSerialLightToRight();
				}
			} else if (nStep == BootromStep.SEND_PARAM_AREA.ordinal()) {
				if (!curStepSuccess || lightCurrentStateMap.get(AbstractBurnerWorker.Light_E.SERIAL.name()) == null) {
					return ;
				}
				
				if (lightCurrentStateMap.get(AbstractBurnerWorker.Light_E.SERIAL.name()).intValue() == Light_State_E.abnormal.ordinal()) {
					updateSerialLightToRight();
				}
			} else if (nStep == BootromStep.SEND_BOARD_FRAME.ordinal()) {
				if (!curStepSuccess || lightCurrentStateMap.get(AbstractBurnerWorker.Light_E.SERIAL.name()) == null) {
					return ;
				}
				
				if (lightCurrentStateMap.get(AbstractBurnerWorker.Light_E.SERIAL.name()).intValue() == Light_State_E.abnormal.ordinal()) {
					updateSerialLightToRight();
				}
			} else if (nStep == BootromStep.SEND_BOOT_IMAGE.ordinal()) {
				// Only the exact mode-not-supported text checked here marks flash and image as
				// mismatched; the state is recorded in lightCurrentStateMap and repainted only
				// when a light view exists.
				if (printInfo.contains("*** Not upport current start mode")) {
					lightCurrentStateMap.put(AbstractBurnerWorker.Light_E.FLASH_AND_IMAGE_MATCH.name(),Light_State_E.abnormal.ordinal());
					
					if (getLightView() != null) {
						updateLightColor(getLightView().getFlashTypeMatchLbl(),lightCurrentStateMap.get(AbstractBurnerWorker.Light_E.FLASH_AND_IMAGE_MATCH.name()));
					}
				}
			} else if (nStep == BootromStep.WAIT_BOOT_RUN.ordinal()) {
				// On success the step text goes to readBootInfo; on failure the fastboot-start
				// light is marked abnormal in the map only, with no repaint here. The mismatch
				// check below runs in both cases.
				if (curStepSuccess) {
					readBootInfo(printInfo);
				} else {
					lightCurrentStateMap.put(AbstractBurnerWorker.Light_E.FASTBOOT_START.name(),Light_State_E.abnormal.ordinal());
				}
				if (printInfo.contains("*** Not upport current start mode")) {
					lightCurrentStateMap.put(AbstractBurnerWorker.Light_E.FLASH_AND_IMAGE_MATCH.name(),Light_State_E.abnormal.ordinal());
					
					if (getLightView() != null) {
						updateLightColor(getLightView().getFlashTypeMatchLbl(),lightCurrentStateMap.get(AbstractBurnerWorker.Light_E.FLASH_AND_IMAGE_MATCH.name()));
					}
				}
			} 
			
		}
	};
	
	/**
	 * Native link handles, one per transport; -1 means none has been opened yet. Because they are
	 * static, all workers share the last handle opened for each kind.
	 */
	private static long comFd = -1;
	private static long udpFd = -1;
	private static long socketFd = -1;
	private static long usbFd = -1;

	/**
	 * Set by each successful open method and read by getFd; it defaults to SERIAL, so getFd
	 * returns comFd until another transport opens.
	 */
	private static TransmissionMode transmissionMode = TransmissionMode.SERIAL;
	/**
	 * Read by both callbacks; every new worker replaces it through setSubMonitor.
	 */
	private static SubMonitor subMonitor = null;
	
	public enum TransmissionMode {
		SERIAL,USB,UDP,SOCKET;
	}
	
	/**
	 * Replacing the static subMonitor here redirects cancel polling and progress for any native
	 * call still running to this worker's monitor.
	 */
	public CallLibBootromWorker(IFrameSetting frameSetting,
								IBurner burner,
								SubMonitor subProgressMonitor) {
		super(frameSetting,burner);
		setSubMonitor(subProgressMonitor);
		String osName = System.getProperties().getProperty("os.name");
        // JNA string encoding: GBK on Windows, UTF-8 elsewhere
        if (osName.toLowerCase().startsWith("windows")) {
            System.setProperty("jna.encoding", "GBK");
        } else {
            System.setProperty("jna.encoding", "UTF-8");
        }
	}
	
	public static void setComFd(long comFd) {
		CallLibBootromWorker.comFd = comFd;
	}
	public static long getComFd() {
		return comFd;
	}
	public static long getSocketFd() {
		return socketFd;
	}
	public static void setSocketFd(long socketFd) {
		CallLibBootromWorker.socketFd = socketFd;
	}
	public static long getUdpFd() {
		return udpFd;
	}
	public static void setUdpFd(long udpFd) {
		CallLibBootromWorker.udpFd = udpFd;
	}
	public static long getUsbFd() {
		return usbFd;
	}
	public static void setUsbFd(long usbFd) {
		CallLibBootromWorker.usbFd = usbFd;
	}
	/**
	 * Returns the handle of the transport that opened successfully last; for example, after
	 * openSerialComm and then openUsbDevice it returns usbFd.
	 */
	public static long getFd() {
		if (transmissionMode == TransmissionMode.USB) {
			return usbFd;
		} else if (transmissionMode == TransmissionMode.UDP) {
			return udpFd;
		} else if (transmissionMode == TransmissionMode.SOCKET) {
			return socketFd;
		} else {
			return comFd;
		}
	}
	
	
	public static int getSerialPortList(byte[] comName,int length) {
		return LibBootromByJNA.instance.GetSerialPortList(comName, length);
	}
	
	/**
	 * A native result of 0 means the open failed. The handle is stored before this check, so after
	 * a failure comFd holds 0, while the mode switches to SERIAL only on success.
	 */
	public static boolean openSerialComm(String comName,int baudRate) {
		long burnResult = LibBootromByJNA.instance.OpenSerialComm(comName, baudRate);

		setComFd(burnResult);
		if (burnResult == 0) {
			Log.infoln("open serial failed");
			return false;
		} else {
			transmissionMode = TransmissionMode.SERIAL;
		}
		
		return true;
	}
	
	public static boolean createSerialPortServer(String ip,int port) {
		long burnResult = LibBootromByJNA.instance.CreateSerialPortServer(ip, port);

		setSocketFd(burnResult);
		if (burnResult == 0) {
			Log.infoln("open socket failed");
			return false;
		} else {
			transmissionMode = TransmissionMode.SOCKET;
		}

		return true;
	}
	
	/**
	 * Unlike the serial and socket openers, this one stores the handle only on success, so a
	 * failed open keeps the previous udpFd.
	 */
	public static boolean createUdpSocket(String ip,int port) {
		long burnResult = LibBootromByJNA.instance.CreateUdpSocket(ip, port);
		
		if (burnResult == 0) {
			Log.infoln("open udp failed");
			return false;
		} else {
			setUdpFd(burnResult);
			transmissionMode = TransmissionMode.UDP;
			
		}
		
		return true;
	}
	
	/**
	 * On failure the message is logged and an error dialog is shown on the SWT UI thread; syncExec
	 * makes the calling thread wait until the dialog is dismissed.
	 */
	public static boolean openUsbDevice(int vid,int pid,String usbDeviceName) {
		long burnResult = LibBootromByJNA.instance.OpenUsbDevice(vid, pid, usbDeviceName);
		
		if (burnResult == 0) {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					AbstractBurnerWorker.infoln(Messages.openUsbFailure);
					MessageDialog.openError(Display.getDefault().getActiveShell(), "BurnTool", Messages.openUsbFailure);
				}
			});
			return false;
		} else {
			setUsbFd(burnResult);
			transmissionMode = TransmissionMode.USB;
		}
		
		return true;
	}
	
	/**
	 * Only -1 from the native call counts as failure; 0 and any other value return true.
	 */
	public static boolean destroyDevice(long comFd) {
		int burnResult = LibBootromByJNA.instance.DestroyDevice(comFd);
		if (burnResult == -1) {
			return false;
		} 
		
		return true;
	}
	
	public static boolean sendCmd(long comFd,String command,int dataLen,int isRepley,int timeout) {
		int burnResult =  LibBootromByJNA.instance.SendCmd(comFd, command, dataLen, isRepley, timeout);
		if (burnResult == 0) {
			return false;
		}
		return true;
	}
	
	public static boolean sendBytes(long comFd,byte[] data,int dataLen) {
		int burnResult = LibBootromByJNA.instance.SendBytes(comFd, data, dataLen);
		if (burnResult == 0) {
			return false;
		}
		return true;
	}
	
	public static boolean recvCmd(long comFd,byte[] data,int dataLen) {
		int burnResult = LibBootromByJNA.instance.RecvCmd(comFd, data, dataLen);
		if (burnResult == 0) {
			return false;
		}
		return true;
	}
	
	public static boolean recevieBytes(long comFd,byte[] data,int dataLen) {
		int burnResult = LibBootromByJNA.instance.RecevieBytes(comFd, data, dataLen);
		if (burnResult == 0) {
			return false;
		}
		return true;
	}
	
	public static void setChipType(int chipDepartment,int chipType) {
		LibBootromByJNA.instance.SetChipType(chipDepartment, chipType);
	}
	
	public static void setDdrOrFlash(int ddrOrFlash) {
		LibBootromByJNA.instance.SetDdrOrFlash(ddrOrFlash);
	}
	
	public static void setPacketSize(int packetSize) {
		LibBootromByJNA.instance.SetPacketSize(packetSize);
	}
	
	public static void setReboot(int isReboot) {
	    LibBootromByJNA.instance.SetReboot(isReboot);
	}

	public static void setDllPath(String dllPath) {
		LibBootromByJNA.instance.SetDllPath(dllPath);
	}
	
	public static void setTypeFrameFrequency(int dwTimeout) {
		LibBootromByJNA.instance.SetTypeFrameFrequency(dwTimeout);
	}
	public static void setTypeFrameTimeout(int dwTimeout) {
		LibBootromByJNA.instance.SetTypeFrameTimeout(dwTimeout);
	}
	
	public static void setBeforeBurningDelayTime(int beforeBurningDelayTime) {
		LibBootromByJNA.instance.SetBeforeBurningDelayTime(beforeBurningDelayTime);
	}
	
	public static void setBurnFileIndex(int index) {
		LibBootromByJNA.instance.SetBurnFileIndex(index);
	}

	public static void setSerialParam(int stopBit, int parity) {
		LibBootromByJNA.instance.SetSerialParam(stopBit, parity);
	}
	/**
	 * Any nonzero native result counts as success.
	 */
	public static boolean sendReset(long device) {
		int burnResult = LibBootromByJNA.instance.SendReset(device);
		if (burnResult != 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * A native result of 1 is success. A result of 0 means the boot image did not start and is
	 * reported through returnError; any other code goes to Log.printErrorInfo.
	 */
	public static boolean bootromBootDownload(long comFd,String filePath) {
		int burnResult =  LibBootromByJNA.instance.BootromBootDownload(comFd, filePath);
		
//		success
		if (burnResult == 1) {
			return true;
		}
		
//		not run boot
		if (burnResult == 0) {
			returnError(Messages.SERAIL_PORT_BOOT_NOT_RUN);
		} else {
//			print log info
			Log.printErrorInfo(burnResult);
		}
		return false;
	}
	
	/**
	 * The DDR-or-flash choice is set in the library before the download call. On success the
	 * one-element arrays act as out-parameters, with caType[0] set from isCa and initDdrAddr[0]
	 * set to the boot DDR address, so both arrays need a length of at least 1; on failure neither
	 * array is written.
	 */
	public static boolean bootDownloadByLib(long comFd,int ddrOrFlash,String filePath,int[] caType,long[] initDdrAddr) {
		setDdrOrFlash(ddrOrFlash);
		
		int burnResult =  LibBootromByJNA.instance.BootromBootDownload(comFd, filePath);
		
//		success
		if (burnResult == 1) {
			caType[0] = isCa(comFd);
			initDdrAddr[0] = getBootDdrAddr(comFd);
			return true;
		}
		
//		not run boot
		if (burnResult == 0) {
			returnError(Messages.SERAIL_PORT_BOOT_NOT_RUN);
		} else {
//			print log info
			Log.printErrorInfo(burnResult);
		}
		return false;
	}
	
	/**
	 * Same as the overload above without the CA query; only initDdrAddr[0] is written.
	 */
	public static boolean bootDownloadByLib(long comFd,int ddrOrFlash,String filePath,long[] initDdrAddr) {
		setDdrOrFlash(ddrOrFlash);
		
		int burnResult =  LibBootromByJNA.instance.BootromBootDownload(comFd, filePath);
		
//		success
		if (burnResult == 1) {
			initDdrAddr[0] = getBootDdrAddr(comFd);
			return true;
		}
		
//		not run boot
		if (burnResult == 0) {
			returnError(Messages.SERAIL_PORT_BOOT_NOT_RUN);
		} else {
//			print log info
			Log.printErrorInfo(burnResult);
		}
		return false;
	}
	
	public static boolean bootromBootDownloadEX(long device,byte[] data,long len,long burnAddress) {
		int burnResult =  LibBootromByJNA.instance.BootromBootDownloadEX(device, data, len, burnAddress);
		if (burnResult != 0) {
			return true;
		}
		
		return false;
	}
	
	public static boolean downloadEX(long device, byte[] data, long len, long burnAddress) {
		int burnResult =  LibBootromByJNA.instance.DownloadEX(device, data, len, burnAddress);
		if (burnResult != 0) {
			return true;
		}
		
		return false;		
	}
	
	public static long getBootDdrAddr(long comFd) {
		return LibBootromByJNA.instance.GetBootDdrAddr(comFd);
	}
	
	public static int isCa(long comFd) {
		return LibBootromByJNA.instance.IsCa(comFd);
	}
	
	public static boolean downloadData(long comFd,final String fileName,int ddrAddress) {
		int burnResult =  LibBootromByJNA.instance.DownloadData(comFd, fileName, ddrAddress);
		if (burnResult == 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Same native upload as uploadFile, with a boot DDR address of 0.
	 */
	public static boolean uploadFileEx(long comFd,long flashAddr, long length,
			String fileName) {
		int burnResult =  LibBootromByJNA.instance.UploadFile(comFd,0, flashAddr, length, fileName);
		if (burnResult == 0) {
			return false;
		}
		return true;
	} 
	
	public static boolean uploadFile(long comFd, int bootDdrAddr, long flashAddr,
			long length, String fileName) {
		int burnResult =  LibBootromByJNA.instance.UploadFile(comFd,bootDdrAddr, flashAddr, length, fileName);
		if (burnResult == 0) {
			return false;
		}
		return true;
	}
	
	public static boolean uploadFileByUsbTftp(long comFd,final String fileName) {
		int burnResult =  LibBootromByJNA.instance.UploadFileByUsbTftp(comFd, fileName);
		if (burnResult == 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * to parser uploaded file to a batch of sparse image
	 * @param fileName
	 * @param fileSystem
	 * @param address
	 * @param length
	 * @return
	 */
	public static boolean splitSparseFile(String fileName,final String fileSystem, long address,long length) {
		int burnResult = LibBootromByJNA.instance.SplitSparseFile(fileName, fileSystem, address, length);
		
		if (burnResult == 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * To parser uploaded yaffs fs to a yaffs img
	 * @param fileName
	 * @param fileSystem
	 * @param address
	 * @param length
	 * @param yaffsPageAndOobSize -  yaffs page size and out of bounds size
	 * @return
	 */
	public static boolean splitYaffsFile(String fileName,final String fileSystem, long address,long length,long[] yaffsPageAndOobSize) {
		// The array needs at least two entries: index 0 holds the page size and index 1 the
		// out-of-band size.
		long page = yaffsPageAndOobSize[0];
		long oob = yaffsPageAndOobSize[1];
		int burnResult = LibBootromByJNA.instance.SplitYaffsFile(fileName, fileSystem, address, length,page,oob);
		
		if (burnResult == 0) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * To get xml list of a batch of image
	 * @param fileName - sparse file
	 * @param sparseFileXmlList - return string of xml
	 * @return
	 */
	public static boolean getSparseFileXmlList(String fileName,byte[] sparseFileXmlList) {
		int burnResult = LibBootromByJNA.instance.GetSparseFileXmlList(fileName, sparseFileXmlList);
		if (burnResult == 0) {
			return false;
		}
		return true;
	}
	
	public static SubMonitor getSubMonitor() {
		return subMonitor;
	}
	public static void setSubMonitor(SubMonitor subMonitor) {
		CallLibBootromWorker.subMonitor = subMonitor;
	}

	/**
	 * Returns an empty array unless the native parser returns 1. The buffer is decoded as UTF-8
	 * and trimmed, which also removes the NUL bytes left in the unused, zero-initialised tail, and
	 * is then split on semicolons; for example, a buffer holding "a.img;b.img" yields two entries.
	 */
	public static String[] resolveAllinoneImage(String fileName) {
		String[] result =new String[0];
		byte[] fileInfo = new byte[FILE_INFO_LEN];
		int length = LibBootromByJNA.instance.ParsePartition(fileName, fileInfo, FILE_INFO_LEN);
		
		if (length == 1) {
			result = new String(fileInfo,StandardCharsets.UTF_8).trim().split(";");
		}
		return result;
	}
	
}
