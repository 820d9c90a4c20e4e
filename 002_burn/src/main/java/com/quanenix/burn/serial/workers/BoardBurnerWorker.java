/*
 * Checks a board's startup by reading its serial boot log and setting a map of status lights
 * instead of sending commands. check first polls until the log shows "SDK Version:", or a timeout
 * or cancel stops the wait. It then runs the bootrom, fastboot, boot-media, flash, DDR-training
 * and register checks over the text gathered in the shared static content buffer. Each check
 * writes Light_State_E ordinals into the inherited lightCurrentStateMap and calls
 * updateLightState. Checks that write the same key in order overwrite one another, so the order of
 * the calls decides the final lights.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.ICheckerBoard;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

public class BoardBurnerWorker extends AddressBurnerWorker {
	/**
	 * Static and shared by all instances; check clears it at the start, and the later checks read
	 * it directly as well as through their parameters.
	 */
	private static StringBuilder content = new StringBuilder();
	
	public BoardBurnerWorker(ICheckerBoard checker) {
		super(checker);
	}
	
	/**
	 * Busy-polls getCurReceived with no sleep until checkSdkVersion finds "SDK Version:". The
	 * elapsed milliseconds are compared with TIMEOUT_SEND_FRAME_BOARD; on timeout the wait-init
	 * error is reported through returnError, while a cancel returns false with no error.
	 */
	private boolean waitPowerOn(IProgressMonitor uimonitor) {
		if (ToolUtils.isDebugOn()) {
			println("InitBoard Start");
		}
		long startTime = System.currentTimeMillis();
		do {
			if (System.currentTimeMillis() - startTime >= TIMEOUT_SEND_FRAME_BOARD) {
				returnError(Messages.BoardCheckComposite_CheckBorad_WaitInit_ERROR);
				return false;
			}
			if (uimonitor.isCanceled()) {
				return false;
			}
		} while (!checkSdkVersion(getCurReceived()));

		return true;
	}
	
	/**
	 * Never returns false: a failed power-on wait only marks the SERIAL and CPU lights abnormal,
	 * and the remaining checks still run. Only an exception from the calls below ends the method
	 * early.
	 */
	public boolean check(IProgressMonitor uimonitor) throws ReceiveTimeOutException,
			IOException {
		try {
			monitor.getEvent().setSuccess(false);
			setProgressMonitor(uimonitor);
			uimonitor.beginTask("Check Bad Blocks", 100);
			deleteContent(content);
			uimonitor.setTaskName("Init Board");
			if (UnknownDevice.isOpenLightDebug()) {
				this.initLightState();
			}
			boolean initBoard = this.waitPowerOn(uimonitor);
			
			if (!initBoard) {
				lightCurrentStateMap.put(Light_E.SERIAL.name(),
						Light_State_E.abnormal.ordinal());
				lightCurrentStateMap.put(Light_E.CPU.name(),
						Light_State_E.abnormal.ordinal());
			} else {
				lightCurrentStateMap.put(Light_E.SERIAL.name(),
						Light_State_E.normal.ordinal());
			}
			this.updateLightState();
			uimonitor.internalWorked(20);
			uimonitor.setTaskName("Waiting for fastboot boot.");
			content.append(this.getCurReceived());
			uimonitor.setTaskName("Check Bootrom Startup.");
			uimonitor.internalWorked(20);
			// Reads the bootrom information with the ACK or the NACK variant, depending on whether
			// the SDK version was seen.
			this.checkBootromInfo(content.toString(), initBoard);
			uimonitor.setTaskName("Check Fastboot and DDR Startup.");
			uimonitor.internalWorked(20);
			this.checkFastbootAndDdrInfo(content.toString());

			uimonitor.internalWorked(30);
			onAdataAvailable(serialReceived);
			content.append(serialReceived);
			monitor.getEvent().setSuccess(true);
			monitor.getEvent().setMessage(content.toString());
		} finally {
			uimonitor.done();
		}
		return true;
	}
	
	/**
	 * hasSdkVersion is the result of waitPowerOn, so a timeout or cancel selects
	 * readBootromInfoNACK.
	 */
	private void checkBootromInfo(String recieved, boolean hasSdkVersion) {
		if (hasSdkVersion) {
			this.readBootromInfoAck(recieved);
		} else {
			this.readBootromInfoNACK(recieved);
		}
	}

	/**
	 * Returns false for null, empty or whitespace-only text, and otherwise only when "SDK
	 * Version:" appears somewhere in it.
	 */
	private boolean checkSdkVersion(String recieved) {
		if (recieved == null || recieved.trim().length() == 0) {
			return false;
		}
		int indexOf = recieved.indexOf("SDK Version:");

		if (indexOf == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Does nothing for empty text. The NAND block and then the eMMC block each rewrite
	 * FLASH_AND_IMAGE_MATCH, so the eMMC result wins. For example, with "Boot Media: NAND" and
	 * "MMC/SD Card:" in the log, MATCH ends abnormal even if the NAND block set it normal. Neither
	 * flash marker matching leaves MATCH at the value from the start-mode check or from earlier.
	 */
	private void checkFastbootAndDdrInfo(String recieved) {
		if (recieved.length() > 0) {
			if (recieved.toString().contains("System startup")) {
				lightCurrentStateMap.put(Light_E.BOOTROM.name(),
						Light_State_E.normal.ordinal());
				lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(),
						Light_State_E.normal.ordinal());
			} else {
				lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(),
						Light_State_E.abnormal.ordinal());
			}
			if (recieved.toString().contains("*** Not upport current start mode")) {
				lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
						Light_State_E.abnormal.ordinal());
			}

			// Stored in the inherited field so the flash checks below can compare the detected
			// flash with the boot media.
			fastbootFromFlash = getBootFrom(recieved);
			checkDdrTrainingInfo(content.toString());
			// Runs after checkDdrTrainingInfo, so the DDR_TRAINING value it writes from the "Reg
			// Name:" test replaces the one that method set.
			this.checkRegVersion(content.toString());
			if (recieved.toString().contains("No NAND device found!!!")) {
				lightCurrentStateMap.put(Light_E.FLASH_NAND.name(),
						Light_State_E.warn.ordinal());
				if (fastbootFromFlash != null && fastbootFromFlash.equalsIgnoreCase("nand")) {
					lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
							Light_State_E.abnormal.ordinal());
				} else {
					lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
							Light_State_E.normal.ordinal());
				}
			} else if (recieved.toString().contains("NAND Check Flash Memory Controller") 
					|| recieved.toString().contains("Check nand flash controller")) {
				lightCurrentStateMap.put(Light_E.FLASH_NAND.name(),
						Light_State_E.normal.ordinal());
				if (fastbootFromFlash != null && fastbootFromFlash.equalsIgnoreCase("emmc")) {
					lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
							Light_State_E.abnormal.ordinal());
				} else {
					lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
							Light_State_E.normal.ordinal());
				}
			} else if (recieved.toString().contains("start download process.")) {
				lightCurrentStateMap.put(Light_E.FLASH_NAND.name(),
						Light_State_E.warn.ordinal());
			}

			if (recieved.toString().contains("No MMC/SD card detect when read `SDIO_CARD_DETECT` pin.")) {
				lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(),
						Light_State_E.warn.ordinal());
				if (fastbootFromFlash != null && fastbootFromFlash.equalsIgnoreCase("emmc")) {
					lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
							Light_State_E.abnormal.ordinal());
				} else {
					lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
							Light_State_E.normal.ordinal());
				}
			} else if (recieved.toString().contains("MMC/SD Card:")) {
				lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(),
						Light_State_E.normal.ordinal());
				if (fastbootFromFlash != null && fastbootFromFlash.equalsIgnoreCase("nand")) {
					lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
							Light_State_E.abnormal.ordinal());
				} else {
					lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(),
							Light_State_E.normal.ordinal());
				}
			} else if (recieved.toString().contains("start download process.")) {
				lightCurrentStateMap.put(Light_E.FLASH_EMMC.name(),
						Light_State_E.warn.ordinal());
			}

			updateLightState();
		}
	}

	private void checkRegVersion(String recieved) {
		if (recieved.length() > 0) {
			if (recieved.toString().contains("Reg Name:")) {
				lightCurrentStateMap.put(Light_E.DDR_INIT.name(),
						Light_State_E.normal.ordinal());
				lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
						Light_State_E.normal.ordinal());
			} else {
				lightCurrentStateMap.put(Light_E.DDR_INIT.name(),
						Light_State_E.abnormal.ordinal());
				lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
						Light_State_E.abnormal.ordinal());
			}
		}
		// Called even when the text is empty, in which case no light changes before the update.
		updateLightState();		
	}

	/**
	 * Takes the text between "Boot Media: " and the next CRLF and trims it. For example, "Boot
	 * Media: eMMC \r\n" gives "eMMC". Returns null when the key is absent or no "\r\n" follows it,
	 * so a log with bare "\n" line ends yields null.
	 */
	protected static String getBootFrom(String recieved) {
		String KEY = "Boot Media: ";
		int startIndex = recieved.indexOf(KEY);
		if (-1 == startIndex) {
			return null;
		}
		startIndex += KEY.length();
		int endIndex = recieved.indexOf("\r\n", startIndex);
		if (-1 == endIndex) {
			return null;
		}
		String strCapacity = recieved.substring(startIndex, endIndex);
		return strCapacity.trim();
	}
	
	/**
	 * Skips empty text and text equal to "(OK)" ignoring case, though updateLightState still runs.
	 * The cast requires the device setting to be an UnknownDevice, or a ClassCastException is
	 * thrown. Devices that burn through the boot-ROM library are checked for one set of error
	 * markers and all others for a different set. Any marker found marks DDR_TRAINING abnormal.
	 */
	private void checkDdrTrainingInfo(String recieved){
		if (recieved.length() > 0 && !recieved.equalsIgnoreCase("(OK)")) {
			if (((UnknownDevice)burner.getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
				if (recieved.toString().contains("WL Err")) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (recieved.toString().contains("HWG Err")) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (recieved.toString().contains("Gate Err")) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (recieved.toString().contains("DDRT Err")) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (recieved.toString().contains("HWRD Err")) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (recieved.toString().contains("MPR Err")) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (recieved.toString().contains("Dataeye Err")) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (recieved.toString().contains("DDRE")) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
			} else {
				if (recieved.toString().contains("SWL")) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (recieved.toString().contains("SGA")) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (recieved.toString().contains("HGA")) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (recieved.toString().contains("HRD")) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (recieved.toString().contains("SRD")) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (recieved.toString().contains("SWD")) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (recieved.toString().contains("DDR training failed")) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				if (recieved.toString().contains("DDRE")) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
				// Needs both substrings anywhere in the text, not next to each other, so "DDRTR"
				// on one line and "Err" on another still match.
				if (recieved.toString().contains("DDRTR") && recieved.toString().contains("Err")) {
					lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
							Light_State_E.abnormal.ordinal());
				}
			}

			// Any state other than abnormal becomes normal; a chip without LightDebug has none
			// stored yet, which counts as init.
			if (lightCurrentStateMap.getOrDefault(Light_E.DDR_TRAINING.name(), Light_State_E.init.ordinal()).intValue() != Light_State_E.abnormal.ordinal()) {
				lightCurrentStateMap.put(Light_E.DDR_TRAINING.name(),
						Light_State_E.normal.ordinal());
			}
		}

		// Runs even when the guard above skips the checks, so the lights are always refreshed.
		updateLightState();
		
	}
}
