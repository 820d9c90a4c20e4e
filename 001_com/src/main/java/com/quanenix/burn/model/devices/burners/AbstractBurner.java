/*
 * Base for burners: it checks the serial and network settings in its BurnContext before a burn,
 * configures and runs the shared TFTPService for network transfer ways, and wraps each burner job
 * in execute. execute hands the subclass's worker the shared progress monitor and calls begin. It
 * then runs the Operation, records success, closes the transfer channel and the worker, stops TFTP
 * and calls finish. The validators return an ERROR Status built by error, or null or OK_STATUS
 * when the settings pass, and isOK treats those last two alike. Most branches split on
 * ToolUtils.isCmdLine: the GUI uses dialogs and FastbootPreferences, the command line uses Log and
 * PreferenceConfig.
 */
package com.quanenix.burn.model.devices.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.commands.I2cCommand;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.serial.workers.AbstractBurnerWorker;
import com.quanenix.burn.serial.workers.CallLibBootromWorker;
import com.quanenix.burn.serial.workers.CallLibBurnWorker;
import com.quanenix.burn.serial.workers.CallLibJTAGWorker;
import com.quanenix.burn.serial.workers.CallLibUSBWorker;
import com.quanenix.burn.serial.workers.CommonBurnerWorker;
import com.quanenix.burn.serial.workers.SerialPort;
import com.quanenix.burn.utilitily.IPUtils;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.TooManyListenersException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.quanenix.tftp.tool.TFTPService;

public abstract class AbstractBurner{

	/**
	 * Protected and not final, so a subclass can replace the text that handleSerialPortInUse
	 * shows.
	 */
	protected String msg_serialPort_cannot_be_connected = "Can not connect to the Serial Port! It may be in use.";
	private BurnContext burnContext;
	/**
	 * Holds the last result of openSerailPort, which is null after a failed open.
	 */
	private SerialPort serialPort;
	protected String programmerFile;
	
	public AbstractBurner(BurnContext burnContext) {
		this.burnContext = burnContext;
	}
	
	public String getProgrammerFile() {
		return programmerFile;
	}
	
	public void setProgrammerFile(String programmerFile) {
		this.programmerFile = programmerFile;
	}
	
	public BurnContext getBurnContext(){
		return this.burnContext;
	}
	
	/**
	 * In the GUI this opens a modal dialog, so it must run on the UI thread; execute wraps it in
	 * syncExec for that reason.
	 */
	protected void handleTftpStartFailed(){
		if(!ToolUtils.isCmdLine()){
			MessageDialog.openWarning(Display.getDefault().getActiveShell(),
					Messages.FASTBOOT_WARNING_Title, Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
		}else{
			Log.errorln(Messages.PartitionBurner_msg_start_Tftp_server_failed_on_port_69);
		}
	}
	
	protected void  getTftpPreferenceValue(){
		
		// Expects the device setting to be an UnknownDevice; any other type makes this cast throw
		// ClassCastException.
		boolean isSupportTFTPWin = ((UnknownDevice)burnContext.getDeviceSetting()).isSupportTFTPWin();
		if(isSupportTFTPWin){
			if(!ToolUtils.isCmdLine()){
				TFTPService.setWinSizeOpen(FastbootPreferences.isOpenTftpWindowSize());	
				// The GUI reads these values from FastbootPreferences by key and the command line
				// reads them from PreferenceConfig; both paths set the same five TFTPService
				// options.
				TFTPService.setWinSizeBlockCount(FastbootPreferences.getInt("vendor.burn.tftp.windowSize.blockCount"));
				TFTPService.setTftpBlockSize(FastbootPreferences.getInt("vendor.burn.tftp.windowSize.blockSize"));
				TFTPService.setSettingRetransmit(FastbootPreferences.getInt("vendor.burn.tftp.retry.count"));
				TFTPService.setSettingIgnoreBlockAck(FastbootPreferences.isTftpIgnoreBlockAck());
			}else{
				TFTPService.setWinSizeOpen(PreferenceConfig.isTftpWinSizeOpen());
				TFTPService.setWinSizeBlockCount(PreferenceConfig.getTftpWinSizeBlockCount());
				TFTPService.setSettingRetransmit(PreferenceConfig.getTftpRetryCount());
				TFTPService.setSettingIgnoreBlockAck(PreferenceConfig.isTftpLostEnable());
				TFTPService.setTftpBlockSize(PreferenceConfig.getTftpBlockSize());
			}
		}else{
			// Without window support only the block count is forced to 1; the other TFTPService
			// settings keep the values they last had.
			TFTPService.setWinSizeBlockCount(1);
		}		
	}
	
	/**
	 * Create a socket connection.
	 * @param fastbootMonitor
	 */
	public Socket createSocket(IFastbootProgressMonitor fastbootMonitor, AbstractBurnerWorker worker){
		String serialServerIp = "";
		int serialServerPort = 0;
		// The server address comes from the static BurnConfig on the command line and from the
		// view's BurnContext in the GUI, not from this burner's own burnContext.
		if(ToolUtils.isCmdLine()){
			serialServerIp = BurnConfig.getBoardConfig().getSerialServerIp();
			serialServerPort = BurnConfig.getBoardConfig().getSerialServerPort();
		}else{
			serialServerIp = FastbootView.getBurnContext().getBoardConfig()
						.getSerialServerIp();
			serialServerPort = FastbootView.getBurnContext().getBoardConfig()
						.getSerialServerPort();			
			}
		Socket socket = worker.createSocketConnection(serialServerIp, String.valueOf(serialServerPort));
		return socket;
	}
	
	/**
	 * Open serial port.
	 * @param fastbootMonitor
	 * @param worker
	 */
	public SerialPort openSerailPort(IFastbootProgressMonitor fastbootMonitor, AbstractBurnerWorker worker, String comPort){
		// Cleared first, so a failed open returns null rather than a port from an earlier call.
		serialPort = null;
		try {
			// Called inside execute(), which tells the monitor that the job began and finished.
			serialPort = worker.createConnection(comPort);
		} catch (IOException e) {
			if (fastbootMonitor != null) {
				// The failure is only recorded as the event message; callers must check for a null
				// return.
				fastbootMonitor.getEvent().setMessage(e.getMessage());
			}
		} catch (TooManyListenersException e) {
			if (fastbootMonitor != null) {
				fastbootMonitor.getEvent().setMessage(e.getMessage());
			}
		}
		return serialPort;
	}
	
	protected abstract AbstractBurnerWorker getBurnerWorker();
	
	/**
	 * Check the serial port number in localConfig.
	 */
	protected IStatus validSerialPort() {
		LocalConfig localConfig = burnContext.getLocalConfig();
		String comPort = localConfig.getComPort();
		TransferWay transferWay = getBurnContext().getTransferWay();
		// Only these transfer ways use a COM port; for every other way an empty port passes.
		boolean needCheckSerial =
				transferWay == TransferWay.Serial
				|| transferWay == TransferWay.Net
				|| transferWay == TransferWay.NetNonNude
				|| transferWay == TransferWay.Uart2Compress
				|| transferWay == TransferWay.UsbAndSerial;
		if(needCheckSerial && (comPort == null || comPort.isEmpty())) {
			return error(Messages.AbstractBurner_msg_serialPort_is_null);
		}
		return Status.OK_STATUS;
	}	
	
	protected IStatus validLocalConfig() {
		IStatus validSerialPort = validSerialPort();
		if (!isOK(validSerialPort)) {
			return validSerialPort;
		}
		return Status.OK_STATUS;
	}
	
	protected void handleSerialPortInUse(IFastbootProgressMonitor fastbootMonitor) {
		if (fastbootMonitor != null) {
			// Clears the event type and marks the event failed; with a null monitor only this step
			// is skipped.
			fastbootMonitor.getEvent().setType(null);
			fastbootMonitor.getEvent().setSuccess(false);
			fastbootMonitor.warnln(msg_serialPort_cannot_be_connected);
		}
		if (!ToolUtils.isCmdLine()) {
			// syncExec blocks the calling thread until the user closes the warning dialog.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openWarning(Display.getDefault().getActiveShell(),
							Messages.FASTBOOT_WARNING_Title, msg_serialPort_cannot_be_connected);
				}
			});
		} else {
			Log.errorln(msg_serialPort_cannot_be_connected);
		}
	}
	
	protected void showProgressDialog(Job job){
		if(job == null){
			return;
		}
 		// Marks the job as user-initiated, so the Eclipse job framework shows its progress; this
 		// does not schedule the job.
 		job.setUser(true);
	}	
	
	protected IStatus validNetConfig() {
		TransferWay transferWay = getBurnContext().getTransferWay();
		// JTAGAndNet does not use the serial port, so the COM-port check is skipped for it.
		if (transferWay != TransferWay.JTAGAndNet) {
			IStatus local = validLocalConfig();
			if (!isOK(local)) {
				return local;
			}
		}
		// Transfer ways without network transfer stop here; the null result counts as success
		// through isOK.
		if (transferWay != TransferWay.Net && transferWay != TransferWay.UsbTransNet && transferWay != TransferWay.JTAGAndNet
				&& transferWay != TransferWay.NetNonNude) {
			return null;
		}
		IStatus check = null;
		boolean isRemoteTftpServer = false;
		// The server-IP check is skipped only for a remote TFTP server in command-line mode, and
		// check then stays null, which passes; the GUI always runs the check.
		if(ToolUtils.isCmdLine()){
			isRemoteTftpServer = BurnConfig.getLocalConfig().isRemoteTftpServer();
		}
		if(!isRemoteTftpServer){
			check = checkServieIP();
		}
		if (!isOK(check)) {
			return check;
		}
		// The board config is checked before validSameNet, so the fields that method compares are
		// present and not empty.
		check = validBoardConfig();
		if (!isOK(check)) {
			return check;
		}
		check = validSameNet();
		if (!isOK(check)) {
			return check;
		}
		return null;
	}

	protected IStatus checkServieIP(){
		//Assure that the Server IP is the current network card IP.
		String[] serverIps = IPUtils.getServerIps();
		String currentServerIp = burnContext.getLocalConfig().getServerIp();
		boolean flag = false;
		for (int i = 0; i < serverIps.length; i++) {
			if(!serverIps[i].equalsIgnoreCase(currentServerIp)){
				continue;
			} else {
				flag = true;
				break;
			}
		}
		
		if(!flag){
			return error(Messages.PartitionBurner_msg_check_serviceIp);
		}			
		return Status.OK_STATUS;
	}
	
	private IStatus validSameNet() {
		BoardConfig boardConfig = burnContext.getBoardConfig();
		String gateway = boardConfig.getGateway();
		String ip = boardConfig.getIp();
		String subnetMask = boardConfig.getSubnetMask();
		LocalConfig localConfig = burnContext.getLocalConfig();
		String serverIp = localConfig.getServerIp();
		// A bad mask is reported before the address comparisons, and the same-subnet checks run
		// only when the preference turns them on.
		if (!IPUtils.isValidSubnetMask(subnetMask)) {
			return error(Messages.abstractBurnerMsgSubnetMaskIsError);
		}
		if (gateway.equals(ip)) {
			return error(Messages.AbstractBurner_msg_gateway_and_ip_are_same);
		}
		if (ip.equals(serverIp)) {
			return error(Messages.AbstractBurner_msg_boardip_and_serverip_are_same);
		}
		
		boolean needCheckSameNetWork = false;
		if (!ToolUtils.isCmdLine()) {
			needCheckSameNetWork = FastbootPreferences.isCheckSameNetWork();
		} else {
			needCheckSameNetWork = PreferenceConfig.isCheckNetWork();
		}
		
		if (needCheckSameNetWork) {
			if (!IPUtils.isOnTheSameNetIP(gateway, ip, subnetMask)) {
				return error(Messages.abstractBurnerMsgGatewayAndBoardIpAreNotOnTheSameNet);
			}
			if (!IPUtils.isOnTheSameNetIP(serverIp, ip, subnetMask)) {
				return error(Messages.AbstractBurner_msg_boardip_and_serverip_are_not_on_the_same_net);
			}
		}
		return null;
	}
	
	protected IStatus validBoardConfig() {
		LocalConfig localConfig = burnContext.getLocalConfig();
		String serverIp = localConfig.getServerIp();
		if (serverIp == null || serverIp.isEmpty()) {
			return error(Messages.AbstractBurner_msg_serverIP_is_null);
		}
		BoardConfig boardConfig = burnContext.getBoardConfig();
		String mac = boardConfig.getMac();
		if (mac == null || mac.isEmpty()) {
			return error(Messages.AbstractBurner_msg_macAddress_is_null);
		}
		if (!IPUtils.isValidMac(mac)) {
			return error(Messages.AbstractBurner_msg_macAddress_is_invalid);
		}
		// Besides IPUtils.isValidMac, every third character must be a colon and no other character
		// may be one. In 00:1a:2b:3c:4d:5e the colons sit at indexes 2, 5, 8, 11 and 14, where (i
		// + 1) % 3 is 0. A dash-separated address fails at index 2.
		for (int i = 0; i < mac.length(); i++) {
			if ((i + 1) % 3 == 0) {
				if (mac.charAt(i) != ':') {
					return error(Messages.AbstractBurner_msg_macAddress_is_invalid);
				}
			} else {
				if (mac.charAt(i) == ':') {
					return error(Messages.AbstractBurner_msg_macAddress_is_invalid);
				}
			}
		}
		String ip = boardConfig.getIp();
		if (ip == null || ip.isEmpty()) {
			return error(Messages.AbstractBurner_msg_serverIP_is_null);
		}
		String subnetMask = boardConfig.getSubnetMask();
		if (IPUtils.isBlank(subnetMask)) {
			return error(Messages.AbstractBurner_msg_subnetMask_is_null);
		}
		String gateway = boardConfig.getGateway();
		if (IPUtils.isBlank(gateway)) {
			return error(Messages.AbstractBurner_msg_gateway_is_null);
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Also logs the message on the command line; in the GUI the caller decides how to show the
	 * returned status.
	 */
	public IStatus error(String msg) {
		if (ToolUtils.isCmdLine()) {
			Log.errorln(msg);
		}
		return new Status(IStatus.ERROR, "com.quanenix.burn", msg);
	}
	
	protected boolean isOK(IStatus status) {
		// Null counts as success, which matches the validators that return null when everything
		// passes.
		return status == null || status.isOK();
	}
	
	public IStatus checkBeforeBurn() {
		// A null result means every check passed.
		IStatus validNetConfig = validNetConfig();
		return validNetConfig;
	}
	
	protected void shutDownTFTP(final IFastbootProgressMonitor fastbootMonitor){
		// The extra thread only posts to the UI thread and then ends. The dialog runs with fork
		// false, so TFTP is stopped on the UI thread, and the user cannot cancel it.
		new Thread(new Runnable() {
				@Override
				public void run() {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							ProgressMonitorDialog d = new ProgressMonitorDialog(
									Display.getDefault().getActiveShell());
							try {
								d.run(false, false, new IRunnableWithProgress() {
									public void run(IProgressMonitor monitor)
											throws InvocationTargetException, InterruptedException {
										try {
											monitor.setTaskName(Messages.AbstractBurner_shuting_down_TFTP_Server_Please_wait_for_a_moment);
											TFTPService.TFTPSERVICE.stop();
										} finally {
											// finish sits in a finally block so it runs even if
											// stop throws; in the GUI path execute leaves the
											// finish call to this method.
											fastbootMonitor.finish();
										}
									}
								});
							} catch (InvocationTargetException e) {} 
							catch (InterruptedException e) {}
						}
					});					
				}
		}).start();
	}
	
	protected void closeByTrans(){
		AbstractBurnerWorker worker = getBurnerWorker();
		if(worker == null){
			return;
		}else{
			// On HiWing510 with an open library handle, destroying the device replaces all of the
			// transfer-way closes below.
			if(FastbootView.isHiWing510() && CallLibBurnWorker.getHandle() > 0){
				CallLibBurnWorker.destroyDevice();
				return;
			}
		}
		TransferWay transferWay = getBurnContext().getTransferWay();
		boolean isI2C = transferWay == TransferWay.Usb2I2c || transferWay == TransferWay.I2CBootrom;
		boolean isUsb = transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude || transferWay == TransferWay.UsbAndSerial;
		boolean isJtag = transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet || transferWay == TransferWay.JTAGAndSerial;
		if(isI2C){
			I2cCommand.I2cCloseChannel();
			AbstractBurnerWorker.infoln(System.lineSeparator() + "I2C channels were closed successfully.");
		}else if(isUsb){
			CallLibUSBWorker.closeUsb(transferWay);
			AbstractBurnerWorker.infoln(System.lineSeparator() + "USB channels were closed successfully.");
		}else if(isJtag){
			// On series-7 chips with fastboot started, a reset is sent before JTAG is released;
			// send errors and timeouts are ignored, so the release still happens.
			if(FastbootView.isChipBranchSeries7() && FastbootView.isFastbootStart()){
				String resetCommand = "reset";
				try {
					worker.sendCommandNoReturnValue(resetCommand);
				} catch (IOException e) {
				} catch (ReceiveTimeOutException e) {
				}
			}
			CallLibJTAGWorker.releaseJtag();
			AbstractBurnerWorker.infoln(System.lineSeparator() + "JTAG channels were closed successfully.");
		}else if (transferWay == TransferWay.UDP){
			// -1 marks that no descriptor is open, so nothing is destroyed.
			if (CallLibBootromWorker.getUdpFd() != -1){
				CallLibBootromWorker.destroyDevice(CallLibBootromWorker.getUdpFd());
			}
		}else if (transferWay == TransferWay.Serial && getBurnContext().getBoardConfig().isSocket()){
			if (CallLibBootromWorker.getSocketFd() != -1){
				CallLibBootromWorker.destroyDevice(CallLibBootromWorker.getSocketFd());
			}
		}
	}
	
	/**
	 * One job of a burner on the board, run by execute.
	 */
	public interface Operation {
		/**
		 * Returns whether the job succeeded, and execute stores that in the event; a thrown I/O
		 * error or timeout counts as failure.
		 */
		boolean run(IProgressMonitor uimonitor) throws IOException, ReceiveTimeOutException;
	}

	/**
	 * Runs a job of this burner (an IBurner): the progress monitor is told it begins, the TFTP
	 * server runs for the network ways, then the channel is closed and the monitor told it
	 * finished. The result and any error end up in the monitor's event. Jobs without an event type
	 * (the board checks) talk to the boot loader only and need no TFTP server.
	 */
	public boolean execute(EventType type, IProgressMonitor uimonitor, Operation operation) {
		// Both monitors are shared static instances, so every job in this mode uses the same event
		// and listeners.
		final IFastbootProgressMonitor fastbootMonitor = ToolUtils.isCmdLine()
				? IFastbootProgressMonitor.PROGRESSMONITORCMDLINE : IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
		// getBurnerWorker must return a worker here, because it is used without a null check.
		AbstractBurnerWorker worker = getBurnerWorker();
		worker.setProgressMonitor(fastbootMonitor);
		// Resets the shared event for this job; the cast below requires the subclass to implement
		// IBurner.
		fastbootMonitor.getEvent().init(type);
		fastbootMonitor.getEvent().setBurner((IBurner) this);
		fastbootMonitor.begin();
		TransferWay transferWay = burnContext.getTransferWay();
		// Only typed jobs on network ways start TFTP; a null type on Net, for example, skips it.
		boolean useTftp = type != null && (transferWay == TransferWay.Net || transferWay == TransferWay.NetNonNude
				|| transferWay == TransferWay.UsbTransNet || transferWay == TransferWay.JTAGAndNet);
		if (useTftp) {
			getTftpPreferenceValue();
			// If start returns false, TFTP is marked occupied. The operation still runs, and the
			// finally block will not stop a server this job did not start.
			burnContext.setTftpOccupied(!TFTPService.TFTPSERVICE.start());
			if (burnContext.isTftpOccupied()) {
				if (ToolUtils.isCmdLine()) {
					handleTftpStartFailed();
				} else {
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							handleTftpStartFailed();
						}
					});
				}
			}
		}
		boolean result = false;
		try {
			// An IOException or a timeout is reported through returnError and leaves result false;
			// any other exception propagates once the finally block has run.
			result = operation.run(uimonitor);
		} catch (IOException e) {
			AbstractBurnerWorker.returnError(e.getMessage());
		} catch (ReceiveTimeOutException e) {
			AbstractBurnerWorker.returnError(e.getMessage());
		} finally {
			fastbootMonitor.getEvent().setSuccess(result);
			closeByTrans();
			worker.close();
			// In the GUI, TFTP shutdown and the finish call happen later on the UI thread.
			// Otherwise TFTP is stopped here if this job started it, and finish is called at once.
			// Either path calls finish once per execute.
			if (useTftp && !burnContext.isTftpOccupied() && !ToolUtils.isCmdLine()) {
				shutDownTFTP(fastbootMonitor);
			} else {
				if (useTftp && !burnContext.isTftpOccupied()) {
					TFTPService.TFTPSERVICE.stop();
				}
				fastbootMonitor.finish();
			}
		}
		return result;
	}

	/**
	 * The default erase does nothing and returns 0; subclasses that support erasing override it.
	 */
	public int erase(IFastbootProgressMonitor fastbootMonitor, CommonBurnerWorker worker) {
		return 0;
	}
}
