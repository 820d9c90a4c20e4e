/*
 * Runs two NAND jobs over the board's serial console on top of the inherited AddressBurnerWorker:
 * eraseBad sends "nand scrub" and check sends "nand bad". Both follow the same sequence: log
 * usage, mark the monitor event failed, clear the shared content buffer and boot the board with
 * initBoard. They then require "NAND" in the received text, send the command with a 10000 timeout
 * value and store the collected console text as the event message. A progress monitor is attached
 * before any of this work starts.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.model.define.IChecker;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.platform.api.statistics.ToolStatistics;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

public class BadCheckBurnerWorker extends AddressBurnerWorker {
	/**
	 * Static, so every instance of this class shares one buffer; each job clears it with
	 * deleteContent before appending console text.
	 */
	private static StringBuilder content = new StringBuilder();
	
	public BadCheckBurnerWorker(IChecker checker) {
		super(checker);
	}
	
	/**
	 * Returns false only when bootDownload(null) reports failure; ReceiveTimeOutException and
	 * IOException from it propagate to the caller.
	 */
	public boolean initBoard()
			throws IOException, ReceiveTimeOutException {
		if (ToolUtils.isDebugOn()) {
			println("InitBoard Start");
		}
		if (!bootDownload(null)) {
			return false;
		}
		return true;
	}
	
	public boolean eraseBad(IProgressMonitor uimonitor) throws ReceiveTimeOutException, 
	IOException {
		ToolStatistics.INSTANCE.logUsage("BurnTool", "Nand Scrub", "ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
		ToolStatistics.INSTANCE.logToolInUse("BurnTool");
		String versionInfo = getVersionInfo("Nand Scrub");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		// The event is marked failed first, so every early return below leaves it failed; only the
		// full path at the end flips it to true.
		monitor.getEvent().setSuccess(false);
		setProgressMonitor(uimonitor);
		uimonitor.beginTask("Erase Bad Blocks", 100);
		try {
		deleteContent(content);
		uimonitor.setTaskName("Init Board");
		boolean initBoard = initBoard();
		if (!initBoard) {
			return false;
		}
		uimonitor.internalWorked(0.2);
		// Get received information from U-boot.
		String received = this.getCurReceived();
		content.append(received);
		// Upper-casing makes the match case-insensitive, so a reply containing "nand: 128 MiB"
		// passes while one with no flash line ends the job.
		if (received.toUpperCase().indexOf("NAND") == -1) {
			this.warningln("No Nand Found.");
			return false;
		}
		uimonitor.setTaskName("Sending nand scrub command.");
		// Send nand scrub command to erase bad blocks.
		uimonitor.internalWorked(0.6);
		boolean sendCommand = sendCommand("nand scrub", 10000);
		if (!sendCommand) {
			this.warningln("Failed to execute nand scrub command.");
			return false;
		}
		// Appends the scrub command's reply after the boot text, so the event message holds both
		// in order.
		content.append(this.getCurReceived());
		monitor.getEvent().setSuccess(true);
		monitor.getEvent().setMessage(content.toString());
		this.infoln("Nand scrub successful.");
		return true;
		} finally {
			uimonitor.done();
		}
	}
	
	public boolean check(IProgressMonitor uimonitor) throws ReceiveTimeOutException, 
	IOException {
		ToolStatistics.INSTANCE.logUsage("BurnTool", "Bad Check", "ChipName: " + burner.getBurnContext().getDeviceSetting().getName()); 
		ToolStatistics.INSTANCE.logToolInUse("BurnTool");
		String versionInfo = getVersionInfo("Bad Check");
		CallLibJTAGWorker.printDebugInfo(versionInfo);
		try {
			monitor.getEvent().setSuccess(false);
			setProgressMonitor(uimonitor);
			uimonitor.beginTask("Check Bad Blocks", 100);
			deleteContent(content);
			uimonitor.setTaskName("Init Board");
			boolean initBoard = initBoard();
			if (!initBoard) {
				return false;
			}
			uimonitor.internalWorked(0.2);
			// Get received information from U-boot.
			String received = this.getCurReceived();
			content.append(received);
			if (received.toUpperCase().indexOf("NAND") == -1) {
				this.warningln("No Nand Found.");
				return false;
			}
			uimonitor.setTaskName("Sending Check command.");
			// Send nand bad command to read bad information.
			uimonitor.internalWorked(0.6);
			boolean sendCommand = sendCommand("nand bad", 10000);
			if (!sendCommand) {
				this.warningln("Failed to get bad block info.");
				return false;
			}
			// Unlike eraseBad, the reply is taken from the inherited serialReceived field after
			// onAdataAvailable handles it, not from getCurReceived.
			onAdataAvailable(serialReceived);
			content.append(serialReceived);
			monitor.getEvent().setSuccess(true);
			monitor.getEvent().setMessage(content.toString());
		} finally {			
			uimonitor.done();
		}
		// Reached only when the try block finishes without an early return; each failure inside it
		// returns false first.
		return true;
	}
}
