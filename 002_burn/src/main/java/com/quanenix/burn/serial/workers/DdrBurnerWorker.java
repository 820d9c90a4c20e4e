/*
 * Runs a USB request loop for DDR burning, only over the USB bootrom or non-nude transfer ways.
 * Each pass opens USB, sends "usbtftp start", then reads up to ten replies until one starting with
 * "usbtftp " arrives. The reply's token count picks the action: three tokens download a local file
 * to target memory, and four tokens upload memory into a local file. Every handled command is
 * answered with "usbtftp end", or "usbtftp error" when a step fails. USB is closed after each
 * pass, and the loop starts over until the monitor is cancelled.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.loader.struct.FlashType;
import com.quanenix.platform.api.statistics.ToolStatistics;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class DdrBurnerWorker extends PartitionBurnerWorker{
	
	public static final String commontStart = "usbtftp start";
	public static final String commontError = "usbtftp error";
	public static final String commontEnd = "usbtftp end";
	public static final int DOWNLOADCOMMANDLENGTH=3;
	public static final int UPLOADCOMMANDLENGTH=4;
	/**
	 * Cap on reply reads per pass; empty replies and lines without the "usbtftp " prefix each use
	 * one attempt.
	 */
	private static final int receivedNumber=10;//接收目前信息数量

	public DdrBurnerWorker(IBurner burner) {
		super(burner);
		this.burner =burner;
	}
	public boolean burn(IProgressMonitor uiMonitor, String directory){
		ToolStatistics.INSTANCE.logUsage(Messages.FASTBOOT_MessageDialog_Title, "Ddr burn","ChipName: "+ burner.getBurnContext().getDeviceSetting().getName());
		ToolStatistics.INSTANCE.logToolInUse(Messages.FASTBOOT_MessageDialog_Title);
		String versionCode = getVersionInfo("Ddr burn");
		CallLibJTAGWorker.printDebugInfo(versionCode); 
		monitor.getEvent().init(EventType.DDR_BURN);
		uiMonitor.beginTask("Ddr burn", 100);
		setProgressMonitor(uiMonitor);

		final TransferWay curTransferWay = getBurner().getBurnContext().getTransferWay();
		// Any other transfer way only gets a warning, and the method still returns true so the
		// caller does not treat it as a failure.
		if (curTransferWay != TransferWay.USBBootrom && curTransferWay != TransferWay.USBNonNude) {
			warningln("\n" + Messages.DdrComposite_OnlyUsb);
			return true;
		}
		setFlashType(FlashType.ddr);
		// 持续等待USB连接并处理请求,直到用户取消
		while (true) {
			boolean openUsb = waitOpenUsb(uiMonitor, curTransferWay);
			uiMonitor.worked(20);
			try {
				if (openUsb) {
					if (uiMonitor.isCanceled()) {
						sendUsbCommand(commontError);
						return true;
					}
					getCurReceived();
					boolean sendCommon = sendUsbCommand(commontStart);
					if (!sendCommon) {
						sendUsbCommand(commontError);
						// The finally block still closes USB before the next pass retries the
						// connection.
						continue;
					}
					uiMonitor.worked(30);
					// 进入循环检测连续接收到的数据,定义检测的次数
					int number = 0; 
					String commontStr = null;
					while (true) {
						if (uiMonitor.isCanceled()) {
							break;
						}
						// 接收目前信息为10条数据后,直接断掉USB
						if (number == receivedNumber) {
							infoln("\nrequest information number:\t" + number);
							break;
						}
						commontStr = getCurUsbCommonReceived();
						if (commontStr == null || commontStr.length() <= 0) {
							infoln("\nrequest information is empty.\t");
							number++;
							continue;
						}
						// 解析成功后，需要跳出循环
						int currentIndex = commontStr.indexOf("\n");
						// Keeps only the first line of a multi-line reply; a newline at index 0
						// leaves the string whole for trim() to strip.
						if (currentIndex > 0) 
							commontStr = commontStr.substring(0, currentIndex);
						commontStr = commontStr.trim();
						infoln("\nrequest information:\t" + commontStr);
						if (commontStr.toLowerCase().startsWith("usbtftp ")) {
							// The split is on single spaces, so doubled spaces create empty tokens
							// and change the count. For example, "usbtftp 0x1000 a.bin" gives 3
							// tokens (download), and "usbtftp 0x1000 a.bin 0x200" gives 4
							// (upload).
							String[] commons = commontStr.split(" ");
							int commandLength = commons.length;
							if (commandLength < DOWNLOADCOMMANDLENGTH) {
								warning("\nSend command format error, refer to ' usbtftp get addr file '.");
								sendUsbCommand(commontError);
								break;
							}
							// 下载
							if (commandLength == DOWNLOADCOMMANDLENGTH) {
								downloadFile(commons, directory, uiMonitor, curTransferWay);
							} 
							// 上传
							else if (commandLength == UPLOADCOMMANDLENGTH) { 
								uploadFile(commons, directory, uiMonitor);
							}
							// 发送结束命令
							boolean sendEndCommand = sendUsbCommand(commontEnd);
							if (!sendEndCommand) {
								sendUsbCommand(commontError);
								break;
							}
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
							}
							// At most one command is handled per connection; the break leads to
							// the USB close and a fresh connection.
							break;
						}
						number++;
					}
				}
			} finally {
				CallLibUSBWorker.closeUsb(curTransferWay);
			}
			if (uiMonitor.isCanceled()) {
				return true;
			}
		}
	}
	
	/**
	 * 上传,将数据从芯片(内存)上传到电脑上指定的路径
	 * @param commons
	 * 
	 *            String addrString, addrlength;
	 *            对应的参数串情况：usbtftp put memory_addr(内存地址) file_name file_len 
	 * @param pathString
	 * @param uiMonitor
	 */
	private void uploadFile(String[] commons, String pathString, IProgressMonitor uiMonitor) {
		// Token layout is address, file name, then length in hex; the caller guarantees four
		// tokens.
		String addrString = commons[1];
		String filename = commons[2];
		String addrlength = commons[3];
		final File uploadFile = new File(pathString + File.separator + filename);
		// Rejects names that resolve outside the working directory, such as "../x.bin".
		if (!isInsideDirectory(pathString, uploadFile)) {
			warning("\nFile path error :\t" + filename);
			sendUsbCommand(commontError);
			return;
		}
		// Any existing file of that name is deleted before the upload writes it anew.
		if (uploadFile.exists()) {
			FileUtils.deleteFile(uploadFile);
		}
		uiMonitor.setTaskName("Uploading File : " + uploadFile.getName());
		uiMonitor.worked(50);
		SubMonitor subProgressMonitor = SubMonitor.convert(uimonitor, "", 100);
		uimonitor.setTaskName("Uploading " + uploadFile.getName());
		subProgressMonitor.setTaskName("Uploading File : " + uploadFile.getName());
		infoln("\nSend command:\tUploading File : " + uploadFile.getName());
		
		// 将地址转换为数值
		int start = getAddress(addrString);
		if (start == -1) {
			warning("\nmemory address error :\t" + addrString);
			sendUsbCommand(commontError);
			return;
		}
		int memorylength = getAddress(addrlength);
		// A parsed length of zero or a parse error stops the upload here.
		if (memorylength == 0 || memorylength == -1) {
			warning("\nmemory address length error :\t" + memorylength);
			sendUsbCommand(commontError);
			return;
		}
		boolean loadData = CallLibUSBWorker.uploadFileByUsb(uploadFile, 0, 0, getBurner().getBurnContext().getTransferWay());
		if (loadData == false) {
			//如果上传文件异常,给工具返回信息
			returnError(Messages.ERROR_INFO_USB_UPLOAD_FAILED);
			sendUsbCommand(commontError);
			return;
		}
		uiMonitor.worked(80);
	}

	/**
	 * 下载文件,将数据从电脑下载(到指定内存地址中)
	 * @param commons
	 * String addrString, addrlength; 对应的参数串情况：usbtftp get memory_addr file_name
	 * @param pathString
	 * @param uiMonitor
	 * @param curTransferWay
	 */
	private void downloadFile(String[] commons, String pathString, IProgressMonitor uiMonitor, final TransferWay curTransferWay) {
		// Token layout is address, then a file name relative to the working directory.
		String addrString = commons[1]; 
		String filename = commons[2];
		File downloadFile = new File(pathString + File.separator + filename);
		if (!isInsideDirectory(pathString, downloadFile)) {
			warning("\nFile path error :\t" + filename);
			sendUsbCommand(commontError);
			return;
		}
		if (!downloadFile.exists()) {
			warning("\nFile does not exist:\t" + downloadFile.getPath());
			sendUsbCommand(commontError);
			return;
		}
		
		uiMonitor.setTaskName("Downloading File : " + downloadFile.getName());
		uiMonitor.worked(50);
		SubMonitor subProgressMonitor = SubMonitor.convert(uimonitor, "", 100);
		uimonitor.setTaskName("Burning " + downloadFile.getName());
		subProgressMonitor.setTaskName("Downloading File : " + downloadFile.getName());
	
		infoln("\nSend command:\tDownloading File : " + downloadFile.getName());
		int start = getAddress(addrString);
		// Unlike the upload path, address 0 is refused here as well as a parse failure.
		if (start == 0 || start == -1) {
			warning("\nDownload memory address Error :\t" + addrString);
			sendUsbCommand(commontError);
			return;
		}
		boolean loadData = CallLibUSBWorker.downloadFileByUsb(downloadFile, start, curTransferWay);
		if (loadData == false) {
			//如果down文件异常,给工具返回信息
			returnError(Messages.ERROR_INFO_USB_DOWNLOAD_FAILED);
			sendUsbCommand(commontError);
			return;
		}
		uiMonitor.worked(80);
	}
	
	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the check.
	 */
	private boolean isInsideDirectory(String pathString, File file) {
		try {
			String base = new File(pathString + File.separator).getCanonicalPath();
			// The trailing separator keeps a base of "/data/img" from matching "/data/img2/a.bin".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Parses hex with an optional "0x" or "0X" prefix and drops text after the first newline; for
	 * example, "0x1000" becomes "1000", which gives 4096. Any parse failure returns -1.
	 */
	private int getAddress(String addrString) {
		int start;
		if (addrString.toLowerCase().indexOf("0x") == 0) {
			addrString = addrString.substring(2, addrString.length());
		}
		int currentIndex = addrString.indexOf("\n");
		if(currentIndex>0){
			addrString = addrString.substring(0, currentIndex);
		}
		try {
			start = (int) Long.parseLong(addrString, 16);
		} catch (NumberFormatException e) {
			return -1;
		}
		return start;
	}
	
	/**
	 * Returns false only when sendCommand reports that the send failed; an IOException or receive
	 * timeout still yields true.
	 */
	private boolean sendUsbCommand(String infocmd){
		try {
			boolean send = sendCommand(infocmd);
			if(!send){
				returnError("Failed to send command " + infocmd + ". ");
				return false;
			}
		} catch (IOException e) {
			return true;
		} catch (ReceiveTimeOutException e) {
			return true;
		}
		return true;
	}

	
}
