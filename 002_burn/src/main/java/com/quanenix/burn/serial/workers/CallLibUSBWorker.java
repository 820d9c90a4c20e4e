/*
 * Wraps two native USB libraries behind static methods so burn workers can open one device, move
 * raw bytes and whole files, erase flash or partitions, and close the device again. openUsb
 * registers print and cancel callbacks with whichever library the transfer way selects. It then
 * retries the open until it succeeds, times out or is cancelled, storing the native handle in
 * handle[0] and setting connected. Every later transfer method checks connected and passes
 * handle[0], so calls must run open, then transfers, then closeUsb, and this state is shared by
 * all instances. Native progress text flows back through the callbacks, which advance the shared
 * subMonitor and read its cancel flag.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.jna.LibAndroidUsbByJNA;
import com.quanenix.burn.jna.LibUsbByJNA;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class CallLibUSBWorker extends FastbootBurnerWorker {

  /**
   * Shared by all workers. Only openUsb sets it, after a successful open, and closeUsb clears it;
   * every transfer method checks it first.
   */
  private static boolean connected = false;

  /**
   * One-element out-parameter array: the native USB_Open writes the opened device handle into slot
   * 0, and every later native call reads it from there.
   */
  private static long[] handle = new long[1];

  /**
   * Vendor and product ids passed to the libusb-path open calls in openUsb.
   */
  private static final int Branch11_T_VID = 0x12d1;
  private static final int Branch11_T_PID = 0xD001;
  /**
   * openUsb loops until a native open returns OPEN_SUCCESS. Every download, upload and erase call
   * compares its result against DOWNLOAD_SUCCESS to decide whether to report true.
   */
  private static final int OPEN_SUCCESS = 0;
  private static final int DOWNLOAD_SUCCESS = 1;

  /**
   * Millisecond timeouts handed to the native send and receive calls; which one a call uses
   * depends on the method and on the library chosen.
   */
  public static final int SEND_TIMEOUT = 5000;
  public static final int RECV_TIMEOUT = 10000;
  public static final int RECV_IGNORE_TIMEOUT = 1000;
  public static final int GET_CUR_RECEIVED_LEN = 1024;
  public static final int WAIT_BOOT_RUN_RECE_LEN = 0x200;

  /**
   * Static, so all four callbacks report to the monitor of the most recently constructed worker.
   * When it is null, the cancel callbacks answer false and the print callbacks skip progress.
   */
  private static SubMonitor subMonitor;

  /**
   * Polled by the libusb library so that a running native operation can stop when the user cancels
   * the sub-monitor.
   */
  public static final LibUsbByJNA.JavaCallbackCancel callbackCancel = new LibUsbByJNA.JavaCallbackCancel() {

    @Override
    public boolean isCancel() {
      if (subMonitor == null) {
        return false;
      }

      return subMonitor.isCanceled();
    }

  };

  public static final LibUsbByJNA.JavaCallbackAdd callback = new LibUsbByJNA.JavaCallbackAdd() {

    // Receives text from the native side. When debugInfo starts with a number followed by a
    // percent sign, such as "37% written", the prefix 37 is passed to subMonitor.worked and any
    // thread waiting on subMonitor is woken. A prefix that is not an integer, such as "ok%", is
    // ignored. The notify sits inside synchronized because Object.notify requires holding that
    // object's lock.
    @Override
    public void printInfo(String printInfo, String debugInfo) {
      if (ToolUtils.isDebugOn()) {
        if (monitor != null) {
          monitor.print(debugInfo);
        }
      }

      received(printInfo);

      if (debugInfo != null && subMonitor != null && debugInfo.indexOf("%") != -1) {
        int work = 0;
        try {
          work = Integer.parseInt(debugInfo.substring(0, debugInfo.indexOf("%")));
          subMonitor.worked(work);
          synchronized (subMonitor) {
            subMonitor.notify();
          }
        } catch (NumberFormatException e) {
          // dummy : invalid int string
        }
      }

    }};

    /**
     * Same cancellation check as callbackCancel, registered with the Android USB library instead.
     */
    public static final LibAndroidUsbByJNA.JavaCallbackCancel CALL_FASTBOOT_BACK_CANCEL =
        new LibAndroidUsbByJNA.JavaCallbackCancel() {

      @Override
      public boolean isCancel() {
        if (subMonitor == null) {
          return false;
        }

        return subMonitor.isCanceled();
      }

        };

    /**
     * Same progress parsing as callback, registered with the Android USB library, so both
     * libraries drive the shared subMonitor the same way.
     */
    public static final LibAndroidUsbByJNA.JavaCallbackAdd CALL_FASTBOOT_BACK_CALLBACK = new LibAndroidUsbByJNA.JavaCallbackAdd() {

      @Override
      public void printInfo(String printInfo, String debugInfo) {
        if (ToolUtils.isDebugOn()) {
          if (monitor != null) {
            monitor.print(debugInfo);
          }
        }

        received(printInfo);

        if (debugInfo != null && subMonitor != null && debugInfo.indexOf("%") != -1) {
          int work = 0;
          try {
            work = Integer.parseInt(debugInfo.substring(0, debugInfo.indexOf("%")));
            subMonitor.worked(work);
            synchronized (subMonitor) {
              subMonitor.notify();
            }
          } catch (NumberFormatException e) {
            // dummy : invalid int string
          }
        }

      }};

      /**
       * Stores the sub-monitor in the static field the callbacks read. It then sets jna.encoding
       * so that strings JNA passes to native code, such as file paths, use GBK on Windows and
       * UTF-8 elsewhere.
       */
      public CallLibUSBWorker(IFrameSetting frameSetting, IBurner burner, SubMonitor subProgressMonitor) {
        super(frameSetting, burner);
        setSubMonitor(subProgressMonitor);
        String osName = System.getProperties().getProperty("os.name");
        if (osName.toLowerCase().startsWith("windows")) {
          System.setProperty("jna.encoding", "GBK");
        }
        else {
          System.setProperty("jna.encoding", "UTF-8");
        }
      }

      /**
       * Each pass checks, in order, elapsed time, then connected (returning true), then the UI
       * monitor's cancel flag, and only then tries one native open. On timeout, the last result
       * goes to checkReturn, which sets the event message. iRet starts at 1, so a timeout of 0
       * yields LIBUSB_TIMEOUT and the open-timeout message without any open attempt. On cancel,
       * the event is marked user-cancelled and the method returns false.
       */
      public static boolean openUsb(IProgressMonitor uimonitor, long timeout, TransferWay transferWay, String serialnumber) {
        int iRet=0;

        // The libusb library is used unless the way is UsbAndSerial or a way FastbootView reports
        // as supporting non-nude USB. closeUsb applies the same test, so the handle is closed by
        // the library that opened it.
        if(transferWay != TransferWay.UsbAndSerial && !FastbootView.isSupportUsbNonNude(transferWay)) {
          LibUsbByJNA.instance.RegisterPrint(callback);
          LibUsbByJNA.instance.RegisterCancel(callbackCancel);
        }
        else {
          LibAndroidUsbByJNA.instance.RegisterPrint(CALL_FASTBOOT_BACK_CALLBACK);
          LibAndroidUsbByJNA.instance.RegisterCancel(CALL_FASTBOOT_BACK_CANCEL);
        }

        long  iOpenUsbStart = System.currentTimeMillis();
        iRet=1;
        do {
          if(System.currentTimeMillis() - iOpenUsbStart >= timeout) {
            System.out.println("Open USB: "+iRet);
            return checkReturn(monitor, iRet);
          }
          if(connected) {
            return true;
          }
          if(uimonitor.isCanceled()) {
            if(monitor != null) {
              FastbootEvent event = monitor.getEvent();
              if (event != null) {
                event.setUserCanceled(true);
                event.setSuccess(false);
                event.setMessage("User Cancelled!");
              }
            }
            return false;
          }
          if(transferWay != TransferWay.UsbAndSerial && !FastbootView.isSupportUsbNonNude(transferWay)) {
            // A configured device number of -1 opens the first matching device; any other value
            // selects among several devices with the same ids.
            int devNumber = BurnConfig.getUsbDeviceNumber();
            if (devNumber == -1) {
              iRet = LibUsbByJNA.instance.USB_Open(handle, Branch11_T_VID, Branch11_T_PID);
            } else {
              iRet = LibUsbByJNA.instance.USB_Open_Multiple(handle, Branch11_T_VID, Branch11_T_PID, devNumber);
            }
          }
          else {
            // In command-line mode isexistssn is false but the caller's serial number is still
            // passed. Otherwise the serial is dropped and isexistssn stays true.
            boolean isexistssn=true;
            if(ToolUtils.isCmdLine()==true) {
              isexistssn=false;
            }
            else{
              serialnumber=null;
            }
            iRet = LibAndroidUsbByJNA.instance.USB_Open(handle,isexistssn,serialnumber);
          }
        } while(iRet != OPEN_SUCCESS);

        System.out.println("Open USB Success");
        // Set only here, so the transfer methods refuse to run until an open has succeeded.
        connected = true;
        return true;
      }

      /**
       * Does nothing when not connected, so a second call after a close has no effect.
       */
      public static void closeUsb(TransferWay transferWay) {
        if (connected) {
          if(transferWay != TransferWay.UsbAndSerial && !FastbootView.isSupportUsbNonNude(transferWay))
            LibUsbByJNA.instance.USB_Close(handle[0]);
          else
            LibAndroidUsbByJNA.instance.USB_Close(handle[0]);
          connected = false;
        }
      }

      public static boolean sendDataByUsb(byte[] pData, int nLen, TransferWay transferWay) {
        int iSendLen = -1;

        if (connected) {

          // This selection differs from openUsb's: the Android library handles UsbAndSerial, GPT,
          // and USBNonNude when the N-series check holds, and everything else goes to libusb. The
          // method returns true only when exactly nLen bytes are reported sent; a short send
          // counts as failure.
          if(transferWay == TransferWay.UsbAndSerial || transferWay == TransferWay.GPT ||
              (FastbootView.isBRANCH1_CA_N_Series() && transferWay == TransferWay.USBNonNude))
            iSendLen = LibAndroidUsbByJNA.instance.USB_SendData(handle[0], pData, nLen, SEND_TIMEOUT);
          else
            iSendLen = LibUsbByJNA.instance.USB_SendData(handle[0], pData, nLen, SEND_TIMEOUT);


          if (iSendLen == nLen) {
            return true;
          } else {
            return false;
          }
        } else {
          return false;
        }
      }

      public static boolean recvDataUsb(byte[] pData, int nLen, TransferWay transferWay) {
        int iRecLen = -1;
        if (connected) {

          // The Android library handles UsbAndSerial, non-nude ways and GPT, waiting SEND_TIMEOUT;
          // every other way goes to libusb with RECV_TIMEOUT. Any count other than nLen, including
          // a partial read, returns false.
          if (transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay) ||
              transferWay == TransferWay.GPT) {
            iRecLen = LibAndroidUsbByJNA.instance.USB_RecvData(handle[0], pData, nLen, SEND_TIMEOUT);
          }
          else
            iRecLen = LibUsbByJNA.instance.USB_RecvData(handle[0], pData, nLen, RECV_TIMEOUT);

          if (iRecLen == nLen) {
            return true;
          } else {
            return false;
          }
        } else {
          return false;
        }
      }

      /**
       * Receives data and returns the received length instead of failing on a timeout.
       */
      public static int recvDataUsbIgnore(byte[] pData, int nLen, TransferWay transferWay) {
        int iRecLen = 0;
        if (connected) {

          // Unlike recvDataUsb, GPT is not routed to the Android library here, and libusb waits
          // only RECV_IGNORE_TIMEOUT. The native count is returned unchanged so callers can accept
          // partial data; the result is 0 when not connected.
          if (transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay)) {
            iRecLen = LibAndroidUsbByJNA.instance.USB_RecvData(handle[0], pData, nLen, RECV_TIMEOUT);
          }
          else
            iRecLen = LibUsbByJNA.instance.USB_RecvData(handle[0], pData, nLen, RECV_IGNORE_TIMEOUT);
          return iRecLen;
        } else {
          return iRecLen;
        }
      }

      /**
       * Always uses the Android library, whatever the transfer way, and returns true only when the
       * native result equals DOWNLOAD_SUCCESS.
       */
      public static boolean downloadFileGptByUsb(File file) {
        String filePath = file.getPath();
        int iRet = -1;

        if (connected) {
          iRet = LibAndroidUsbByJNA.instance.USB_DownloadFileGpt(handle[0], filePath);
          if (iRet == DOWNLOAD_SUCCESS) {
            return true;
          } else {
            return false;
          }
        } else {
          return false;
        }
      }

      /**
       * downloadFlag is passed unchanged to the native call. Only the file's path is sent, so
       * native code reads the file itself.
       */
      public static boolean downloadFileByUsb(File file, int downloadFlag, TransferWay transferWay) {
        String filePath = file.getPath();
        int iRet = -1;
        if (connected) {

          if (transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay))
            //Burn tool Transfer NON-Nude Download Api protocol
            iRet = LibAndroidUsbByJNA.instance.USB_DownloadFile(handle[0], filePath, downloadFlag);
          else
            iRet = LibUsbByJNA.instance.USB_DownloadFile(handle[0], filePath, downloadFlag);

          if (iRet == DOWNLOAD_SUCCESS) {
            return true;
          } else {
            return false;
          }
        } else {
          return false;
        }
      }

      /**
       * The Android call receives addr and len, while the libusb call takes only the path, so addr
       * and len have no effect on the libusb path.
       */
      public static boolean uploadFileByUsb(File file, int addr, int len, TransferWay transferWay) {
        String filePath = file.getPath();
        int iRet = 0;
        if (connected) {

          if (transferWay == TransferWay.UsbAndSerial || FastbootView.isSupportUsbNonNude(transferWay))
            //Burn tool Transfer NON-Nude Upload Api protocol
            iRet = LibAndroidUsbByJNA.instance.USB_UploadFile(handle[0], filePath, addr, len);
          else
            iRet = LibUsbByJNA.instance.USB_UploadFile(handle[0], filePath);

          if (iRet == DOWNLOAD_SUCCESS) {
            return true;
          } else {
            return false;
          }
        } else {
          return false;
        }
      }

      /**
       * Like downloadFileGptByUsb, both erase methods always use the Android library and treat
       * only DOWNLOAD_SUCCESS as success.
       */
      public static boolean eraseGptPartByUSB(String partitionName, int timeout) {
        if (connected) {
          int iRet = LibAndroidUsbByJNA.instance.USB_EraseGptPartiton(handle[0], partitionName,
              timeout);
          if (iRet == DOWNLOAD_SUCCESS) {
            return true;
          } else {
            return false;
          }
        } else {
          return false;
        }
      }

      public static boolean eraseFlashByUSB(int offsetAddr, int length, int timeout) {
        if (connected) {
          int iRet = LibAndroidUsbByJNA.instance.USB_EraseFlash(handle[0], offsetAddr, length, timeout);
          if (iRet == DOWNLOAD_SUCCESS) {
            return true;
          } else {
            return false;
          }
        } else {
          return false;
        }
      }

      public static boolean isConnected() {
        return connected;
      }

      /**
       * Maps a native open result to a boolean and, for known failure codes, writes a message onto
       * the monitor's event. LIBUSB_TIMEOUT (1) gets the open-timeout message. Each negative code
       * gets the open-failed message filled with its constant's name, so -6 supplies
       * "LIBUSB_ERROR_BUSY". Codes not in LibUsbEnum, such as 2, return false with no message.
       */
      public static boolean checkReturn(IFastbootProgressMonitor monitor, int iRet) {
        boolean bRet=false;
        LibUsbEnum enumData = LibUsbEnum.valueOf(iRet);
        if(enumData == null) {
          return  bRet;
        }
        switch(enumData) {
        case LIBUSB_SUCCESS : {
          bRet = true;
          break;
        }
        case LIBUSB_TIMEOUT : {
          monitor.getEvent().setMessage(Messages.ERROR_USB_OPEN_TIMEOUT);
          break;
        }
        case LIBUSB_ERROR_IO : {
          monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_IO.name()));
          break;
        }
        case LIBUSB_ERROR_INVALID_PARAM : {
          monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_INVALID_PARAM.name()));
          break;
        }
        case LIBUSB_ERROR_ACCESS : {
          monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_ACCESS.name()));
          break;
        }
        case LIBUSB_ERROR_NO_DEVICE : {
          monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_NO_DEVICE.name()));
          break;
        }
        case LIBUSB_ERROR_NOT_FOUND : {
          monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_NOT_FOUND.name()));
          break;
        }
        case LIBUSB_ERROR_BUSY : {
          monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_BUSY.name()));
          break;
        }
        case LIBUSB_ERROR_TIMEOUT : {
          monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_TIMEOUT.name()));
          break;
        }
        case LIBUSB_ERROR_OVERFLOW : {
          monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_OVERFLOW.name()));
          break;
        }
        case LIBUSB_ERROR_PIPE : {
          monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_PIPE.name()));
          break;
        }
        case LIBUSB_ERROR_INTERRUPTED : {
          monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_INTERRUPTED.name()));
          break;
        }
        case LIBUSB_ERROR_NO_MEM : {
          monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_NO_MEM.name()));
          break;
        }
        case LIBUSB_ERROR_NOT_SUPPORTED : {
          monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_NOT_SUPPORTED.name()));
          break;
        }
        case LIBUSB_ERROR_OTHER: {
          monitor.getEvent().setMessage(NLS.bind(Messages.ERROR_USB_OPEN_FAILED, LibUsbEnum.LIBUSB_ERROR_OTHER.name()));
          break;
        }
        }

        return bRet;

      }

      /**
       * Looks up a constant by its declaration position, not by its code: index 2 gives
       * LIBUSB_ERROR_IO, whose code is -1. An index outside 0 to 14 throws
       * ArrayIndexOutOfBoundsException.
       */
      @SuppressWarnings("unchecked")
      public static <T> LibUsbEnum getEnum(int index) {
        Class<T> clazz = (Class<T>) LibUsbEnum.class;
        return (LibUsbEnum) clazz.getEnumConstants()[index];
      }

      public static SubMonitor getSubMonitor() {
        return subMonitor;
      }

      /**
       * Replaces the monitor seen by every callback and every instance, since the field is static.
       */
      public static void setSubMonitor(SubMonitor subMonitor) {
        CallLibUSBWorker.subMonitor = subMonitor;
      }

      /**
       * Result codes from the native open calls. The int valueOf overloads the implicit
       * valueOf(String) and returns null for unlisted codes instead of throwing.
       */
      public enum LibUsbEnum{
        LIBUSB_SUCCESS(0),
        LIBUSB_TIMEOUT(1),
        LIBUSB_ERROR_IO(-1),
        LIBUSB_ERROR_INVALID_PARAM(-2),
        LIBUSB_ERROR_ACCESS(-3),
        LIBUSB_ERROR_NO_DEVICE(-4),
        LIBUSB_ERROR_NOT_FOUND(-5),
        LIBUSB_ERROR_BUSY(-6),
        LIBUSB_ERROR_TIMEOUT(-7),
        LIBUSB_ERROR_OVERFLOW(-8),
        LIBUSB_ERROR_PIPE(-9),
        LIBUSB_ERROR_INTERRUPTED(-10),
        LIBUSB_ERROR_NO_MEM(-11),
        LIBUSB_ERROR_NOT_SUPPORTED(-12),
        LIBUSB_ERROR_OTHER(-99);

        private int value = 0;
        private LibUsbEnum(int value){
          this.value = value;
        }
        public static LibUsbEnum valueOf(int value){
          switch(value){
          case 0 : return LIBUSB_SUCCESS;
          case 1 : return LIBUSB_TIMEOUT;
          case -1 :	return LIBUSB_ERROR_IO;
          case -2 :	return LIBUSB_ERROR_INVALID_PARAM;
          case -3 :	return LIBUSB_ERROR_ACCESS;
          case -4 :	return LIBUSB_ERROR_NO_DEVICE;
          case -5 :	return LIBUSB_ERROR_NOT_FOUND;
          case -6 :	return LIBUSB_ERROR_BUSY;
          case -7 :	return LIBUSB_ERROR_TIMEOUT;
          case -8 :	return LIBUSB_ERROR_OVERFLOW;
          case -9 :	return LIBUSB_ERROR_PIPE;
          case -10 :	return LIBUSB_ERROR_INTERRUPTED;
          case -11 :	return LIBUSB_ERROR_NO_MEM;
          case -12 :	return LIBUSB_ERROR_NOT_SUPPORTED;
          case -99 :	return LIBUSB_ERROR_OTHER;
          default : return null;
          }
        }
        public int getValue() {
          return value;
        }
      }
}
