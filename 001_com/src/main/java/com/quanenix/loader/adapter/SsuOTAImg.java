/*
 * Builds the SSU OTA package synchronously with SsuTsPackageBuilder, which also takes the
 * SsuPackageOptions; otherwise the flow matches the SOCT adapters. printEndMessage labels the
 * result SSUOTA because the builder is neither SOCT type.
 */
package com.quanenix.loader.adapter;

import com.quanenix.loader.Log.Log;
import com.quanenix.loader.Messages;
import com.quanenix.loader.model.CmdMonitor;
import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.struct.ssu.SsuUpgradeInfo;
import com.quanenix.loader.util.FileHelper;
import com.quanenix.loader.util.ssu.SsuPackageOptions;
import com.quanenix.loader.util.ssu.SsuTsPackageBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public class SsuOTAImg extends ImgAdapter {//SSU TS
	
	/**
	 * make OTA img for SSU
	 */
	public boolean callCreateSsuOTA(String outputFileName, ArrayList<UpgradeFileInfo> updateFiles,SsuUpgradeInfo ssuUpgradeInfo, SsuPackageOptions ssuPackageOptions){
		
		if(outputFileName == null || new File(outputFileName).isDirectory()){
			
			return false;
		}
		
		if(updateFiles == null || updateFiles.isEmpty()){
				
			return false;
		}
		
		// ssuPackageOptions is not checked here and goes to the builder as given.
		if(ssuUpgradeInfo == null){
			
			return false;
		}
		
		if(!this.validateInput(updateFiles))	return false;

		List<UpgradeFileInfo> selUpdateFiles = new ArrayList<UpgradeFileInfo>();
		
		// Selection happens after validateInput, so the 256 cap counts all entries, not just the
		// selected ones.
		for (int i = 0; i < updateFiles.size(); i++) {
			UpgradeFileInfo fileInfo = (UpgradeFileInfo) updateFiles.get(i);
			if( fileInfo.isSel() && !(fileInfo.getFileName().isEmpty()) ){//need operation
				selUpdateFiles.add(fileInfo);
			}
		}
		
		if(selUpdateFiles.size() > 0){

			
			// Created before the builder runs and deleted on both exits below, including when the
			// build throws.
			FileHelper.createTempPartFile();
			
			SsuTsPackageBuilder builder = new SsuTsPackageBuilder();
			CmdMonitor cmdMonitor = new CmdMonitor();
			String[] error = new String[1];
			
			IStatus status;
			
			try {
				status = builder.createPackage(selUpdateFiles, ssuUpgradeInfo, ssuPackageOptions, outputFileName, cmdMonitor);
			} catch (Throwable e) {
				error[0] = e.getMessage();
				Log.showError(error[0]);
				FileHelper.deleteTempPartFile();
				return false;
			}finally {
				cmdMonitor.done();
			}
			
			printEndMessage(builder, error, status, outputFileName);
			
			FileHelper.deleteTempPartFile();
		}else{
			Log.showError(Messages.SELECTFILE);
			return false;
		}
		
		
		
		// Returns true once the builder has returned, whatever the status. Only argument,
		// validation, selection or thrown failures give false.
		return true;
	}
	
}
