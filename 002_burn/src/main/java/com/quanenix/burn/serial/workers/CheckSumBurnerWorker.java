/*
 * Computes a checksum of a file on demand, shows it in a UI text field and logs the result.
 * checkSum logs usage, starts a CHECK_SUM event and checks for cancellation. It then computes
 * either a cumulative sum or a CRC16 through CrcCommand and left-pads the hex with alignByByte
 * before displaying it.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.commands.CrcCommand;
import com.quanenix.burn.model.AlgorithmType;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.platform.api.statistics.ToolStatistics;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public class CheckSumBurnerWorker extends PartitionBurnerWorker {

	public CheckSumBurnerWorker(IBurner burner) {
		super(burner);
		this.burner = burner;
	}

	/**
	 * Returns false on cancel (marking the event user-cancelled), on a null algorithm, or when
	 * reading the file throws IOException. The cancel check runs both before and after beginTask.
	 */
	public boolean checkSum(IProgressMonitor uiMonitor, File file,
			boolean useDefaultFastbootTool, Text checkSumText, AlgorithmType checkSumSelIndex) {
		ToolStatistics.INSTANCE
				.logUsage(
						"BurnTool",
						"Check Sum",
						"ChipName: "
								+ burner.getBurnContext().getDeviceSetting()
										.getName());
		ToolStatistics.INSTANCE.logToolInUse("BurnTool");

		String versionNumber = getVersionInfo("Check Sum");

		CallLibJTAGWorker.printDebugInfo(versionNumber);
		monitor.getEvent().init(EventType.CHECK_SUM);

		if (uiMonitor.isCanceled()) {
			monitor.getEvent().setUserCanceled(true);
			return false;
		}

		uiMonitor.beginTask("Checking Sum", 100);

		if (uiMonitor.isCanceled()) {
			monitor.getEvent().setUserCanceled(true);
			return false;
		}
		String checkSumValue = "";

		if (checkSumSelIndex == null)
			return false;

		try {

			// The cumulative sum is padded to 8 hex digits and the CRC16 to 4, so a CRC16 of 0x1a2
			// shows as "0x01a2".
			if (checkSumSelIndex.equals(AlgorithmType.CUMULATIVE_SUM)) {
				int checkSum = CrcCommand.calculateCheckSum(file);
				checkSumValue = Integer.toHexString(checkSum);
				checkSumValue = alignByByte(checkSumValue, 8);
			} else {
				int crc16 = CrcCommand.calculateCRC16(file);
				checkSumValue = Integer.toHexString(crc16);
				checkSumValue = alignByByte(checkSumValue, 4);
			}
		} catch (IOException e) {
			warning("Check Sum failed: " + e.getMessage() + "\n");
			return false;
		}
		final String checksum = "0x" + checkSumValue;
		// syncExec runs the update on the SWT UI thread, the only thread allowed to touch widgets,
		// and blocks until it finishes.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				checkSumText.setText(checksum);
			}
		});

		uiMonitor.worked(100);
		warning("Check Sum Results: " + checksum + "\n");
		infoln("The Check Sum successfully!");
		return true;
	}

	/**
	 * Left-pads with zeros up to byteLen characters, so "1a2" with 4 gives "01a2". A string
	 * already that long or longer is returned unchanged.
	 */
	public String alignByByte(String strValue, int byteLen) {
		StringBuilder strbBuilder = new StringBuilder();

		int addCount = byteLen - strValue.length();
		if (byteLen - strValue.length() > 0) {
			for (int i = 0; i < addCount; i++) {
				strbBuilder.append("0");
			}

		}
		strbBuilder.append(strValue);

		return strbBuilder.toString();
	}
}
