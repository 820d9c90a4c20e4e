/*
 * Base for the image adapters: validateInput screens the file list before a build, and
 * printEndMessage logs the result, naming the package after the builder's concrete type.
 */
package com.quanenix.loader.adapter;

import com.quanenix.loader.Log.Log;
import com.quanenix.loader.Messages;
import com.quanenix.loader.controler.Builder;
import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.util.FileHelper;
import com.quanenix.loader.util.FileUtil;
import com.quanenix.loader.util.InvalidDataFormatException;
import com.quanenix.loader.util.SOCTTsPackageBuilder;
import com.quanenix.loader.util.SOCTUsbPackageBuilder;

import java.util.ArrayList;
import java.util.Locale;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class ImgAdapter {
	
	/**
	 * Stops at the first failing check and returns false: empty list,
	 * FileHelper.checkUpgradeFileInfo, more than 256 entries, then address conflicts. Every check
	 * except the second logs its reason here.
	 */
	protected boolean validateInput(ArrayList<UpgradeFileInfo> updateFiles)
	{
		if(updateFiles.size() == 0)
		{
			Log.showError(Messages.LoaderComposite_87);
			return false;
		}
		
		if(!FileHelper.checkUpgradeFileInfo(updateFiles))
			return false;

		// The cap is inclusive: 256 files pass and 257 fail.
		if(updateFiles.size() > 256)
		{
			String message = String.format(Locale.ROOT,Messages.LoaderComposite_88,256);
			Log.showError(message);
			return false;
		}
	
		/**校验文件地址是否冲突*/
		for(UpgradeFileInfo file1:updateFiles){
			try {
				// Each file is checked against the whole list, and the first conflict's message is
				// shown.
				FileUtil.checkAddressConflict(file1, updateFiles);
			} catch (InvalidDataFormatException e) {
				Log.showError(e.getMessage());
				return false;
			}
		}

		return true;
	}
	
	
	/**
	 * Success means identity with Status.OK_STATUS; any other status object is logged as a failure
	 * with error[0], or "" if that is null. SOCTUsbPackageBuilder maps to SOCTFile,
	 * SOCTTsPackageBuilder to SOCTOTA, and any other builder to SSUOTA.
	 */
	protected void printEndMessage(Builder builder, String[] error, IStatus status, String outputFileName)
	{
		String message = null;
			if(status == Status.OK_STATUS){
				if(builder instanceof SOCTUsbPackageBuilder){
					message = NLS.bind(Messages.MESSAGE_MAKE_IMAGE_SUCCESS, "SOCTFile");
				}else if(builder instanceof SOCTTsPackageBuilder){
					message = NLS.bind(Messages.MESSAGE_MAKE_IMAGE_SUCCESS, "SOCTOTA");
				}else{
					message = NLS.bind(Messages.MESSAGE_MAKE_IMAGE_SUCCESS, "SSUOTA");
				}				
				
				Log.infoln(message);
				Log.infoln(NLS.bind(Messages.MESSAGE_MAKE_IMAGE_GEBERARED, outputFileName));	
				
			}else{
				if(builder instanceof SOCTUsbPackageBuilder){
					message = NLS.bind(Messages.MESSAGE_MAKE_IMAGE_FAILED, "SOCTFile", error[0] == null? "":error[0] );
				}else if(builder instanceof SOCTTsPackageBuilder){
					message = NLS.bind(Messages.MESSAGE_MAKE_IMAGE_FAILED, "SOCTOTA", error[0] == null? "":error[0] );
				}else{
					message = NLS.bind(Messages.MESSAGE_MAKE_IMAGE_FAILED, "SSUOTA", error[0] == null? "":error[0] );
				}
				
				Log.errorln(message);
			}
	}
}
