/*
 * Builds one merged image file from a partition list, laying checked partitions one after another
 * in a RandomAccessFile. Gaps before a partition and each partition's full length are first
 * written with the configured fill data, and the partition's file contents are then written over
 * it. checkLastPartition and getLastPartitionLength handle a last partition whose length is -1.
 * They prompt the user for the total size on the UI thread and derive the remaining length from
 * it.
 */
package com.quanenix.burn.serial.workers;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.sparse.SparseFileAgent;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.struct.FileSystem;
import com.quanenix.platform.api.statistics.ToolStatistics;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

public class MergeBurnerWorker extends PartitionBurnerWorker{

	public MergeBurnerWorker(IBurner burner) {
		super(burner);
		this.burner = burner;
	}
	
	public boolean mergeImage(final IProgressMonitor uiMonitor,final File file
    		,final List<PartitionItem> parts,final boolean call){
		ToolStatistics.INSTANCE.logUsage("BurnTool", "Merge Image","ChipName: " + burner.getBurnContext().getDeviceSetting().getName());
		ToolStatistics.INSTANCE.logToolInUse("BurnTool");
		String versionCode = getVersionInfo("Merge Image");
		CallLibJTAGWorker.printDebugInfo(versionCode);
		// Fill data comes from PreferenceConfig in command-line mode, otherwise from the
		// preference store as a string.
		String filldata = null;
		if(ToolUtils.isCmdLine()){
			int data = PreferenceConfig.getImgFillData();
			filldata = String.valueOf(data);
		}else{
			IPreferenceStore preferenceStore = FastbootPreferences.getPreferenceStore();
			filldata = preferenceStore.getString("vendor.burn.config.imageFill");
		}
		
		monitor.getEvent().init(EventType.CREATE_IMAGE);
		
		if(uiMonitor.isCanceled()){
			monitor.getEvent().setUserCanceled(true);
			return false;
		}
		
		// Reserves 100 progress units per partition plus 3 extra. Unchecked partitions never
		// consume their share.
		int totalLen = 100*(parts.size())+3;		
		
		SubMonitor progress = SubMonitor.convert(uiMonitor, "Creating Image", totalLen);
        RandomAccessFile imagefile = null;
        try {
            // Opening in "rw" mode does not truncate the file, so bytes past the last written
            // offset keep their old content.
            imagefile = new RandomAccessFile(file, "rw");
        	int size = parts.size();
        	// End offset of the data written so far; each checked partition is placed at this
        	// offset.
        	long preAddr = 0;
        	for(int i=0; i < size; i++){
        		
        		if(uiMonitor.isCanceled()){
        			monitor.getEvent().setUserCanceled(true);
        			return false;
        		}
        		
                PartitionItem item = (PartitionItem)parts.get(i);
                if (item.isChecked()){
	                long length = item.getLength();
	                File partfile = item.getFile();
	                long addr = item.getStart();
	                long gaplen = 0;
	                // Example: preAddr 0 and a start of 0x100000 fill 0x100000 gap bytes, so
	                // preAddr becomes 0x100000. A start at or below preAddr adds no gap.
	                if(addr > preAddr){
	                	gaplen = addr - preAddr;
	                	imagefile.seek(preAddr);
	                	fillDataToEmptyPart(filldata, imagefile, gaplen);
	                	preAddr = (preAddr + gaplen);
	                }
	                if(partfile != null && partfile.exists()){
	                    imagefile.seek(preAddr);//定位位置
	                    // The whole length is filled first, so a part file shorter than the
	                    // partition leaves fill bytes after its data.
	                    fillDataToEmptyPart(filldata, imagefile, length);//填充
	                    //写入指定长度的partfile文件数据到imagefile中
	                    writeToFile(progress.newChild(100), imagefile, preAddr, partfile);
	                    preAddr = (preAddr + length);
	                } else{
	                    imagefile.seek(preAddr);
	                    fillDataToEmptyPart(filldata, imagefile, length);
	                    preAddr = (preAddr + length);
	                }
	                // Partitions without a file get their 100 units here, because only the file
	                // branch passes a child monitor to writeToFile.
	                if(partfile == null || !partfile.exists()){
	                	progress.worked(100);
	                }
                }
        	}
        } catch(IOException e){
        	infoln(e.toString());
        	return false;
        } finally {
        		if(imagefile !=null){
        			try {
						imagefile.close();
					} catch (IOException e) {
					}
        		}
        }
        infoln("The merged image generated successfully!");
    	infoln(file.getAbsolutePath());
    	return true;		
	}
		
	
	@Override
	public boolean checkLastPartition(List<PartitionItem> parts){
		
		long lestLen = getLastPartitionLength(parts);
		
		int size = parts.size();
		PartitionItem partItem = parts.get(size-1);
		long length = partItem.getLength();
		// A length of -1 marks a last partition whose size must be worked out from user input.
		if(length == -1){
			
			// -1 here means the user cancelled the size dialog.
			if(lestLen == -1){
				return false;
			}else if((lestLen % 1024) != 0){
				Display.getDefault().syncExec(new Runnable(){
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", 
			    					NLS.bind(Messages.PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_lastParitionLen, 
			    							1024));
						}
				});
				return false;
			} else if(0 == lestLen){
				Display.getDefault().syncExec(new Runnable(){
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", Messages.AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_lastPartitionLength);
						}
				});
				return false;
			} else if(lestLen < 0){
				Display.getDefault().syncExec(new Runnable(){
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", Messages.AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_lastPartitionLength);
						}
				});
				return false;
			}
			// Stores the derived length in the item, so later steps see a concrete length instead
			// of -1.
			partItem.setLength(lestLen);
		}
		return true;
	}

	/**
	 * Held in a field so the anonymous Runnable can assign it; it keeps the last computed value
	 * between calls.
	 */
	private long lestLen = 0;
	@Override
	public long getLastPartitionLength(final List<PartitionItem> parts){
		final int emmcType = ((UnknownDevice)burner.getBurnContext().getDeviceSetting()).getEmmcType();
		final int size = parts.size();
		PartitionItem partItem = parts.get(size-1);
		long partLen = partItem.getLength();
		final long partAddr = partItem.getStart();
		// When the length is already set, no dialog opens and the method returns whatever lestLen
		// already holds, 0 before any prompt.
		if(partLen == -1){
			// syncExec blocks until the dialog code has run on the UI thread, so lestLen is set
			// before the return below.
			Display.getDefault().syncExec(new Runnable(){
				public void run() {
					InputDialog inputDialog = new InputDialog(Display.getDefault()
                    		.getActiveShell(), Messages.Get_LastPartition_Length_In_MakeImage, Messages.Set_All_board_Length, "", null);
						int open = inputDialog.open();
						String value = null;
						if(open == InputDialog.OK){
							value = inputDialog.getValue();
						}else if(open == InputDialog.CANCEL){
							lestLen = -1;
							return;
						}
			                
			            int nExtFormatCount = 0;
			            for (int i = 0; i < size; i++){
			                PartitionItem par = (PartitionItem)parts.get(i);
			                FileSystem filsystem = par.getFileSystem();
			                // Counts partitions whose file system is sparse; the MBR case below
			                // subtracts 0x200 bytes for each one.
			                if (SparseFileAgent.isSparse(filsystem)){
			                    nExtFormatCount++;
			                }
			            }
						long valueLen = WorkerUtility.ReceiveHelper.convertToNumber(value);
						lestLen = 0;
						
		                if(emmcType == EMMC_TYPE_E.EMMC_HAVE_MBR_TYPE.ordinal()){
		                	// Example: a total of 0x10000000, a start of 0x8000000 and two sparse
		                	// partitions give 0x10000000 - 0x8000000 - 0x400 = 0x7FFFC00.
		                	lestLen = valueLen - partAddr - nExtFormatCount * 0x200;
		                }else{
		                	lestLen = valueLen - partAddr;
		                }
					}
			});
		}
		return lestLen;
	}
	
	
	
	
}
