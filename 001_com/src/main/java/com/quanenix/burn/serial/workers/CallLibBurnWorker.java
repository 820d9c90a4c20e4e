/*
 * Loads a second native burning library through JNA and wraps it in static methods that open a USB
 * or JTAG link, download a boot image, write, erase and read back flash, and reset and close the
 * device. The library instance, the device handle and the progress monitor are static and shared.
 * A worker must be constructed before any wrapper is called, because the constructor loads the
 * library, and an open method must succeed before the transfer calls, because they all use the
 * handle it stores. The cancel and print callbacks read the shared monitor and forward native
 * messages to the console and received(). Each boolean wrapper treats a native result of 0 as
 * failure.
 */
package com.quanenix.burn.serial.workers;

import com.sun.jna.Native;
import com.quanenix.burn.jna.LibBurnByJna;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IFrameSetting;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.File;
import java.util.Locale;

import org.eclipse.core.runtime.SubMonitor;

public class CallLibBurnWorker extends FastbootBurnerWorker {

	protected static LibBurnByJna.ProgressCallback progresCallback = new LibBurnByJna.ProgressCallback() {
		@Override
		public void SetProgress(long handle, int progress) {
		}
	};

	/**
	 * Returns 1 once the shared subMonitor is cancelled, and 0 when there is none or it is still
	 * running.
	 */
	protected static LibBurnByJna.CancelCallback cancelCallback = new LibBurnByJna.CancelCallback() {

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
	 * Echoes both strings in debug mode and always passes info to received(); unlike the bootrom
	 * callback, it drives no progress and no status lights.
	 */
	protected static LibBurnByJna.PrintCallback printCallback = new LibBurnByJna.PrintCallback() {
		@Override
		public void printInfo(int handle, String step, String info, String debugInfo, int curStepSuccess) {

			if (monitor == null) {
				if (ToolUtils.isCmdLine()) {
					monitor = IFastbootProgressMonitor.PROGRESSMONITORCMDLINE;
				} else {
					monitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
				}
			}
			if (ToolUtils.isDebugOn()) {
				if (debugInfo != null) {
					monitor.print(debugInfo);
				}
				if (info != null) {
					monitor.print(info);
				}
			}
			if (info != null) {
				received(info);
			}
		}
	};

	private static final int USB_DEVICES_VID = 0x1234;
	private static final int USB_DEVICES_PID = 0x5678;
	private static final int OPEN_USB_TIMEOUT_MS = 1000;

	private static final int I2C_USB_TRANSFORMS_TYPE = 2;
	private static final int DEFAULT_PORT = 4444;
	private static final int JTAG_FREQUENCE_1M = 1000;
	private static final int I2C_CLOCK_SPEED_100K = 100000;
	private static final int BOOT_DDR_ADDRESS = 0x100000;

	private static final String TARGET_FILE = "W5-RISCV" + File.separator + "W5-RISCV-SWD-CORESIGHT";
	private static final String INTERFACE_FILE = "cmsis-dap.cfg";

	private static long handle = -1;
	private static SubMonitor subMonitor = null;
	private static LibBurnByJna libBurnByJna;

	/**
	 * Each construction loads the library again from the path ToolUtils gives and replaces the
	 * shared instance; if the loaded object is not a LibBurnByJna, the previous instance stays in
	 * place.
	 */
	public CallLibBurnWorker(IFrameSetting frameSetting, IBurner burner, SubMonitor subProgressMonitor) {
		super(frameSetting, burner);
		setSubMonitor(subProgressMonitor);
		String osName = System.getProperties().getProperty("os.name");
		if (osName.toLowerCase(Locale.ENGLISH).startsWith("windows")) {
			System.setProperty("jna.encoding", "GBK");
		} else {
			System.setProperty("jna.encoding", "UTF-8");
		}
		Object object = Native.loadLibrary(ToolUtils.getLibbootromPath(true), LibBurnByJna.class);
		if (object instanceof LibBurnByJna) {
			libBurnByJna = (LibBurnByJna) object;
		}
	}

	public static LibBurnByJna getLibBurnByJna() {
		return libBurnByJna;
	}
	
	public static long getHandle() {
		return handle;
	}

	public static void setHandle(long handle) {
		CallLibBurnWorker.handle = handle;
	}
	
	/**
	 * to set the chip type
	 * 
	 * @param chipType
	 *            - chip type
	 */
	public static void setChipType(int chipType) {
		libBurnByJna.SetChipType(chipType);
	}

	/**
	 * Opens with the fixed vendor and product ids and the one-second timeout. Link parameters,
	 * including the 100 kHz clock, are set only after a nonzero handle has been stored.
	 */
	public static boolean openUsbDevice() {
		long burnResult = libBurnByJna.OpenUsb(USB_DEVICES_VID, USB_DEVICES_PID, "-1", I2C_USB_TRANSFORMS_TYPE,
				OPEN_USB_TIMEOUT_MS);
		if (burnResult == 0) {

			return false;
		}
		setHandle(burnResult);
		libBurnByJna.SetSparkLinkParameters(0, I2C_CLOCK_SPEED_100K, 0, 0, 0);
		return true;
	}

	public static boolean openJtag() {

		// The JTAG configuration directory lies under the install path in Resources/Common/JTAG
		// and is passed to the native call along with the target and interface config names.
		String jtagFilePath = ToolUtils.getInstallPath()+ "Resources" + File.separator + "Common" + File.separator
				+ "JTAG" + File.separator;
		long burnResult = libBurnByJna.OpenJtag(0, TARGET_FILE, INTERFACE_FILE, null, JTAG_FREQUENCE_1M, DEFAULT_PORT,
				jtagFilePath);
		if (burnResult == 0) {

			return false;
		}
		setHandle(burnResult);
		return true;
	}

	public static boolean downloadBoot(String filePath) {
		// Uses the handle from the last successful open and loads the boot image at the fixed DDR
		// address 0x100000.
		int burnResult = libBurnByJna.BootDownload(handle, filePath, BOOT_DDR_ADDRESS, 0, null, 0);
		if (burnResult == 0) {

			return false;
		}
		return true;
	}

	public static boolean downloadToFlash(String filePath, long address, long length) {
		int burnResult = libBurnByJna.DownloadToFlash(handle, filePath, null, null, address, length, 0, 0);
		if (burnResult == 0) {

			return false;
		}
		return true;
	}

	public static boolean eraseFlash(long address, long length) {
		int burnResult = libBurnByJna.EraseFlash(handle, address, length);
		if (burnResult == 0) {

			return false;
		}
		return true;
	}

	public static boolean uploadFile(long address, long length, String filePath) {
		int burnResult = libBurnByJna.UploadFile(handle, address, length, filePath);
		if (burnResult == 0) {

			return false;
		}
		return true;
	}

	public static boolean reset() {
		int burnResult = libBurnByJna.Reset(handle);
		if (burnResult == 0) {

			return false;
		}
		return true;
	}

	/**
	 * The handle is reset to -1 only when the native close succeeds, so after a failure it still
	 * refers to the old device.
	 */
	public static boolean destroyDevice() {
		int burnResult = libBurnByJna.DestroyDevice(handle);
		if (burnResult == 0) {
			return false;
		}
		setHandle(-1);
		return true;
	}

	public static void setSubMonitor(SubMonitor subMonitor) {
		CallLibBurnWorker.subMonitor = subMonitor;
	}

}
