package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;

import java.io.File;
import java.io.IOException;

/**
 * Base of the workers that act on the board by address (board check, bad-block check).
 */
public class AddressBurnerWorker extends FastbootBurnerWorker {

	public AddressBurnerWorker(IBurner burner) {
		super(burner.getBurnContext().getDeviceSetting().getFrameSetting(), burner);
	}

	/**
	 * Boots the board with bootFile, or with the boot loader in its flash when bootFile is null,
	 * and opens the transfer way.
	 */
	public boolean bootDownload(File bootFile) throws IOException, ReceiveTimeOutException {
		registerJnaFunction(uimonitor, 100);
		boolean result = bootFile == null ? downloadFile() : downloadFile(bootFile.getCanonicalPath());
		if (!result) {
			returnError(Messages.bootRunningFailed);
		}
		return result;
	}
}
