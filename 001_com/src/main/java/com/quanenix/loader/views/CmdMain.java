package com.quanenix.loader.views;

import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.loader.Log.Log;
import com.quanenix.loader.Messages;
import com.quanenix.loader.adapter.SOCTFileImg;
import com.quanenix.loader.adapter.SOCTOTAImg;
import com.quanenix.loader.adapter.SsuOTAImg;
import com.quanenix.loader.controler.GlobleControler;
import com.quanenix.loader.model.CommonAdapter;
import com.quanenix.loader.model.config.SOCTConfig;
import com.quanenix.loader.model.config.SSUConfig;
import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.struct.UpgradeInfo;
import com.quanenix.loader.struct.ssu.SsuUpgradeInfo;
import com.quanenix.loader.util.JarUtility;
import com.quanenix.loader.util.PropertiesUtility;
import com.quanenix.loader.util.ssu.SsuPackageOptions;

import java.io.File;
import java.util.ArrayList;

/**
 * The main command for non-ui interaction
 *
 */
public class CmdMain {
	
	/**
	 * Printed after the loader version name message by --version.
	 */
	private static final String VERSION 				= "5.4.15"; 

	/**
	 * The name of the parameters in cmd
	 *
	 */
	private static enum CmdParamName{
		/**
		 * The ordinals double as argument positions: cmdType is args[0], outputFile args[1] and
		 * configFile args[2]. Reordering these constants changes which argument each command
		 * reads.
		 */
		cmdType,
		outputFile,
		configFile
	}
	
	/**
	 * The main entry for the package
	 * @param args
	 */
	public static void main(String[] args) {
		
		// With no arguments, only the help text is printed, and neither command-line flag below is
		// set.
		if (args == null || args.length == 0){
			help();
			return;
		}
		
		//set cmd line 
		PropertiesUtility.setCmdLine(true);
		// Both flags are set before any adapter, config or image object is created, so everything
		// built below already runs in command-line mode.
		ToolUtils.setCmdLine(true);
		
		CommonAdapter cmdLineParam = new CommonAdapter();
		CmdMain cmdMain = new CmdMain();
		
		//parse the first param
		if(!parseFirstParam(args, cmdLineParam, cmdMain)){
			// Printed both for an unrecognised first argument and for a command that failed.
			help();
		}
	}
	
	/**
	 * parse the first parameter
	 * @param args
	 * 			the parameters
	 * @param cmdLineParam
	 * 			the entry for commonAdapter
	 * @param cmdMain
	 * 			the entry for cmd
	 * @return
	 * 			true，the first parameter is legal
	 * 			false，the first parameter is illegal
	 */
	private static boolean parseFirstParam(String[] args, CommonAdapter cmdLineParam, CmdMain cmdMain){

		// Only the first argument selects the command; each command then reads the rest by
		// position.
		String cmdType = args[0];
		if (cmdType == null){
			return false;
		}
		
		// Matching ignores case, so "-H" or "--Version" also match. Help and version ignore any
		// further arguments.
		if (cmdMain.checkCmdType(cmdType,  "--help", "-h")){
			help();
		}else if (cmdMain.checkCmdType(cmdType,  "--version", "-v")){
			printVersion();
		}else if (cmdMain.checkCmdType(cmdType,  "--soctota", "-o")){
			if (!cmdMain.callCreateSOCTOTA(args, cmdLineParam)){
				return false;
			}
		}else if (cmdMain.checkCmdType(cmdType,  "--soctfile", "-f")){
			if (!cmdMain.callCreateSOCTFile(args, cmdLineParam)){
				return false;
			}
		}else if (cmdMain.checkCmdType(cmdType,  "--ssuota", "-so")){
			if (!cmdMain.callCreateSsuOTA(args, cmdLineParam)){
				return false;
			}
		}else{
			return false;
		}
		
		return true;
	}
	
	
	
	/**
	 * create SOCT OTA package
	 * @param args
	 * 			the parameters
	 * @param cmdLineParam
	 * 			the entry for commonAdapter
	 * @return
	 * 			true，the package is created successfully
	 * 			false，the package is created unsuccessfully
	 */
	private boolean callCreateSOCTOTA(String[] args, CommonAdapter cmdLineParam){
		int argsLen = args.length;
		
		//check the output file parameter
		String outputFilePath = cmdLineParam.parseFile(args, argsLen, 
				CmdParamName.outputFile.name() , CmdParamName.outputFile.ordinal(), false);
		// The output file is required; when it is missing or rejected, the command stops before
		// any config is read.
		if (outputFilePath == null){
			return false;
		}
		
		//check config file parameter  , if null , will load default config form sample
		String configFilePath = getDefaultConfigPath("soctota.config");
		
		// The config file is optional. For "-o out.bin" args.length is 2, so the sample
		// soctota.config is used. For "-o out.bin my.config" it is 3, so args[2] is parsed
		// instead. Arguments after args[2] are never read.
		if (argsLen > CmdParamName.configFile.ordinal()){
			
			configFilePath = cmdLineParam.parseFile(args, argsLen, 
					CmdParamName.configFile.name() , CmdParamName.configFile.ordinal(), true);
			if (configFilePath == null){
				return false;
			}
		}
		
		//parse the config file
		SOCTConfig soctConfig = new SOCTConfig(configFilePath, true);
		// A config that fails to load stops the command before the chip is checked.
		if (!soctConfig.isLoadResult()){
			return false;
		}
		
		String chipName = soctConfig.getChipName();
		UnknownDevice ud = new UnknownDevice(chipName);
		// The chip named in the config must be a supported device. The branch is set only after
		// this check and before the image is built.
		if (!ud.isValid()){
			Log.errorln("Unsupported device. LoaderToolCLI will not work for this device.");
			return false;
		}
		GlobleControler.setBranchByChipNameType(ud.getChipNameType());
		
		// handler
		ArrayList<UpgradeFileInfo> updateFiles = soctConfig.getUpgradFiles();
		UpgradeInfo upgradeInfo = soctConfig.getUpgradeInfo();
		
		SOCTOTAImg soctOTAImage = new SOCTOTAImg();
		// The command's result is exactly what the image builder returns.
		boolean result = soctOTAImage.callCreateSOCTOTA(outputFilePath, updateFiles, upgradeInfo);
		
		if (!result){
			return false;
		}
		
		return true;
	}
	
	/**
	 * create SOCT file package
	 * @param args
	 * 			the parameters
	 * @param cmdLineParam
	 * 			the entry for commonAdapter
	 * @return
	 * 			true，the package is created successfully
	 * 			false，the package is created unsuccessfully
	 */
	private boolean callCreateSOCTFile(String[] args, CommonAdapter cmdLineParam){
		int argsLen = args.length;
		//check the output file parameter
		String outputFilePath = cmdLineParam.parseFile(args, argsLen, 
				CmdParamName.outputFile.name() , CmdParamName.outputFile.ordinal(), false);
		if (outputFilePath == null){
			return false;
		}
		
		//check config file parameter  , if null , will load default config form sample
		String configFilePath = getDefaultConfigPath("soctfile.config");
		// Same optional third argument as the OTA command, with soctfile.config as the default.
		if (argsLen > CmdParamName.configFile.ordinal()){
			
			configFilePath = cmdLineParam.parseFile(args, argsLen, 
					CmdParamName.configFile.name() , CmdParamName.configFile.ordinal(), true);
			if (configFilePath == null){
				return false;
			}
		}
		
		//parse the config file
		SOCTConfig soctConfig = new SOCTConfig(configFilePath, false);
		if (!soctConfig.isLoadResult()){
			return false;
		}
		
		String chipName = soctConfig.getChipName();
		UnknownDevice ud = new UnknownDevice(chipName);
		if (!ud.isValid()){
			Log.errorln("Unsupported device. LoaderToolCLI will not work for this device.");
			return false;
		}
		GlobleControler.setBranchByChipNameType(ud.getChipNameType());
		
		ArrayList<UpgradeFileInfo> updateFiles = soctConfig.getUpgradFiles();
		UpgradeInfo upgradeInfo = soctConfig.getUpgradeInfo();
		
		SOCTFileImg sOCTFileImg = new SOCTFileImg();
		
		boolean result = sOCTFileImg.callCreateSOCTFile(outputFilePath, updateFiles, upgradeInfo);
		
		if (!result){
			return false;
		}
		
		return true;
	}
	
	
	
	/**
	 * create SSU OTA package
	 * @param args
	 * 			the parameters
	 * @param cmdLineParam
	 * 			the entry for commonAdapter
	 * @return
	 * 			true，the package is created successfully
	 * 			false，the package is created unsuccessfully
	 */
	private boolean callCreateSsuOTA(String[] args, CommonAdapter cmdLineParam){
		int argsLen = args.length;
		//check the output file parameter
		String outputFilePath = cmdLineParam.parseFile(args, argsLen, 
				CmdParamName.outputFile.name() , CmdParamName.outputFile.ordinal(), false);
		if (outputFilePath == null){
			return false;
		}
		
		//check config file parameter  , if null , will load default config form sample
		String configFilePath = getDefaultConfigPath("ssuota.config");
		// Same optional third argument, with ssuota.config as the default.
		if (argsLen > CmdParamName.configFile.ordinal()){
			
			configFilePath = cmdLineParam.parseFile(args, argsLen, 
					CmdParamName.configFile.name() , CmdParamName.configFile.ordinal(), true);
			if (configFilePath == null){
				return false;
			}
		}
		
		//parse the config file
		SSUConfig ssuConfig = new SSUConfig(configFilePath);
		if (!ssuConfig.isLoadResult()){
			return false;
		}
		
		String chipName = ssuConfig.getChipName();
		UnknownDevice ud = new UnknownDevice(chipName);
		if (!ud.isValid()){
			Log.errorln("Unsupported device. LoaderToolCLI will not work for this device.");
			return false;
		}
		GlobleControler.setBranchByChipNameType(ud.getChipNameType());
		
		// Unlike the SOCT commands, SSU also passes package options from the config to the
		// builder.
		ArrayList<UpgradeFileInfo> updateFiles = ssuConfig.getUpdateFiles();
		SsuUpgradeInfo ssuUpgradeInfo = ssuConfig.getSsuUpgradeInfo();
		SsuPackageOptions ssuPackageOptions = ssuConfig.getSsuPackageOptions();
		
		SsuOTAImg ssuOTAImg = new SsuOTAImg();
		boolean result = ssuOTAImg.callCreateSsuOTA(outputFilePath, updateFiles, ssuUpgradeInfo, ssuPackageOptions);
		
		if (!result){
			return false;
		}
		return true;
	}
		
	/**
	 * get the default config file path
	 * @param configName
	 * 			the file name of the config
	 * @return
	 * 			the path config file 
	 */
	private String getDefaultConfigPath(String configName) {
		
		// For configName "soctota.config" this yields <jarDir>/sample/config/soctota.config, using
		// the platform's separator.
		StringBuilder sbuild = new StringBuilder();
		sbuild.append(JarUtility.getJarDir());
		sbuild.append(File.separator);
		sbuild.append("sample");
		sbuild.append(File.separator);
		sbuild.append("config");
		sbuild.append(File.separator);
		sbuild.append(configName);
		
		return sbuild.toString();
	}
	
	/**
	 * check the type of parameter 
	 * @param cmdType
	 * 			the entry for check cmd type
	 * @param fullCmdName
	 * 			the full cmd name
	 * @param shortCmdName
	 * 			the short cmd name
	 * @return
	 * 			true，the cmd is corresponding with the parameter name 
	 * 			false，the cmd is not corresponding with the parameter name 
	 */
	private boolean checkCmdType(String cmdType , String fullCmdName, String shortCmdName){
		// cmdType must not be null; parseFirstParam checks that before any call.
		boolean result = cmdType.equalsIgnoreCase(fullCmdName) || cmdType.equalsIgnoreCase(shortCmdName);
		return result;
	}
	
	/**
	 * print the help message
	 */
	private static void help(){
		
		// Lists the three package commands; the config file argument may be left out in each.
		Log.println("HiLoaderCmdLine.jar --soctota <outputFile> [configFile]");
		Log.println("This command creates a OTA upgrade stream for the SOCT protocol " +
				"based on the partition table xmlPath.");
		Log.println("");
		
		Log.println("HiLoaderCmdLine.jar --soctfile <outputFile> [configFile]");
		Log.println("This command creates a USB upgrade stream for the SOCT protocol " +
				"based on the partition table xmlPath.");
		Log.println("");

		
		Log.println("HiLoaderCmdLine.jar --ssuota <outputFile> [configFile]");
		Log.println("This command creates a OTA upgrade stream for the SSU protocol " +
				"based on the partition table xmlPath.");
		Log.println("");
		
		Log.println("general options:");
		
		Log.println("--help    | -h    usage message");
		Log.println("--version | -v    version number and copyright");
		Log.println("--soctota | -o    the command is used to create the OTA stream of SOCT protocol.");
		Log.println("--soctfile| -f    the command is used to create the FILE stream of SOCT protocol.");
		Log.println("--ssuota  | -so   the command is used to create the OTA stream of SSU protocol.");
	}
	
	/**
	 * print the version number
	 */
	private static void printVersion(){
		
		Log.println(Messages.MESSAGE_LOADER_VERSION_NAME + CmdMain.VERSION);
		Log.println(Messages.MESSAGE_LOADER_RESERVED);
	}
}
