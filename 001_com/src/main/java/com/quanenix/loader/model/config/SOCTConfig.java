/*
 * Loads an upgrade configuration from key=value lines, with all the work done inside the
 * constructor. The lines become properties, then ChipName and Path are read. Path is parsed as an
 * INI or XML partition table into upgrade file entries. The numeric upgrade fields are
 * range-checked and copied into an UpgradeInfo, and for OTA the control-information frequency is
 * checked as well. A failure at any step logs an error and leaves isLoadResult false, and some
 * getters may then return null.
 */
package com.quanenix.loader.model.config;

import com.quanenix.loader.Log.Log;
import com.quanenix.loader.Messages;
import com.quanenix.loader.model.CommonAdapter;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.struct.UpgradeInfo;
import com.quanenix.loader.util.FileUtil;
import com.quanenix.loader.util.IniFileParser;
import com.quanenix.loader.util.InvalidDataFormatException;
import com.quanenix.loader.util.PropertiesUtility;
import com.quanenix.loader.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.eclipse.osgi.util.NLS;

public class SOCTConfig extends PropertiesUtility {
    /**
     * Bounds for ControlInformationInsertionFrequency, checked only for the OTA command.
     */
    private static final String CONTORL_INFO_INSERTION_FREQUENCY_VALUE_MIN = "5";
    private static final String CONTORL_INFO_INSERTION_FREQUENCY_VALUE_MAX = "200";
	private String chipName;
	private ArrayList<UpgradeFileInfo> upgradFiles;
	private UpgradeInfo upgradeInfo;
	/**
	 * True only when every step of loadSOCTConfig succeeded; the constructor also assigns it from
	 * that method's return value.
	 */
	private boolean loadResult = false;

	public SOCTConfig(String configPath, boolean ota) {
		loadResult = loadSOCTConfig(configPath, ota);
	}

	/**
	 * The order of steps matters. Properties must be filled before any query, and range checks run
	 * before loadUpgrateInfo reads the values. The OTA branch depends on upgradeInfo already
	 * having been created by loadUpgrateInfo.
	 */
	private boolean loadSOCTConfig(String path, boolean ota) {
		String configName = new File(path).getName();
		if (!FileUtil.isExists(path)) {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_FILE_PATH_DONT_EXIST, configName));
			return false;
		}
		ArrayList<String> definitionLines = FileUtil.readAllLines(path);
		if (definitionLines == null) {
			Log.errorln(NLS.bind("Failed to read the file, the file path is as follows: {0}", path));
			return false;
		}
		initUDProperties(definitionLines);
		if (!initParamter()) {
			return false;
		}
		if(!checkUpgrateInfo()) {
			return false;
		}
		loadUpgrateInfo();
		if(ota) {
			// The frequency must lie between 5 and 200 before it is stored on the upgrade info as
			// its data package value.
			if(!checkParamValue("ControlInformationInsertionFrequency", CONTORL_INFO_INSERTION_FREQUENCY_VALUE_MIN, CONTORL_INFO_INSERTION_FREQUENCY_VALUE_MAX)) {
				return false;
			}
			upgradeInfo.setDataPackage(queryForInteger("ControlInformationInsertionFrequency"));
		}
		loadResult = true;
		Log.println(NLS.bind(Messages.MESSAGE_LOAD_FILE_SUCCESS, configName));
		return true;
	}

	private boolean initParamter() {
		String chipNameStr = queryForString("ChipName");
		// isInvaildPath is true for a non-null, non-empty value, so this branch is the success
		// path.
		if (isInvaildPath(chipNameStr)) {
			String upperCaseChipName = CommonAdapter.convertChipName(chipNameStr);
			setChipName(upperCaseChipName);

			String pathStr = queryForString("Path");
			if (isInvaildPath(pathStr)) {
				boolean result = false;
				// The table type is chosen from the path's ending, case-insensitively, so
				// "parts.xml" and "A.INI" both match; any other ending fails the load.
				if (pathStr.toUpperCase().endsWith("INI")) {
					result = loadIni(pathStr);
				} else if (pathStr.toUpperCase().endsWith("XML")) {
					result = loadXml(pathStr);
				}else {// 解析到未知类型文件,直接返回
					Log.errorln(NLS.bind(Messages.MESSAGE_PARTITION_LOAD_FAILED, pathStr));
					return false;
				}
				if (!result) {// 加载失败时直接返回
					return false;
				}
			} else {
				Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, "Path"));
				return false;
			}
		} else {
			Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, "ChipName"));
			return false;
		}
		return true;
	}

	private void initUDProperties(ArrayList<String> definitionLines) {
		for (String s : definitionLines) {
			// Lines are trimmed and their tabs removed. Lines starting with "[" are skipped, so
			// keys from every section share one namespace, and a repeated key is passed to set
			// again.
			String line = s.trim().replace("\t", "");
			if (line.startsWith("["))
				continue;
			if (line.contains("=")) {// 是定义
				// Splitting on every "=" means only the text up to the next "=" becomes the value,
				// so "a=b=c" sets a to "b". A line like "a=" yields one element and is ignored,
				// and spaces around "=" remain part of the key and the value.
				String[] ppt = line.split("=");
				if (ppt.length > 1) {
					set(ppt[0], ppt[1]);
				}
			}
		}

	}

	private boolean isInvaildPath(String path) {
		if (path == null || path.isEmpty())
			return false;
		return true;
	}

	private void loadUpgrateInfo() {
		upgradeInfo = new UpgradeInfo();
		upgradeInfo.setDownloadPid(queryForInteger("PID"));
		upgradeInfo.setDownloadTableId(queryForInteger("TableID"));
		upgradeInfo.setManufacturerId(queryForInteger("ManufacturerID"));
		upgradeInfo.setHardwareVersion(queryForInteger("HardwareVersion"));
		upgradeInfo.setSoftwareVersion(queryForInteger("SoftwareVersion"));
		upgradeInfo.setStartSn(queryForInteger("StartSequenceNumber"));
		upgradeInfo.setEndSn(queryForInteger("EndSequenceNumber"));
	}

	private boolean loadIni(String pathStr) {
		try {
			IniFileParser parser = new IniFileParser(pathStr);
			upgradFiles = parser.getUpgradFiles();
			return true;
		} catch (InvalidDataFormatException e) {
			// Format errors are logged with their own message; any other exception logs a generic
			// message.
			Log.errorln(e.getMessage());
		} catch (Exception e) {
			Log.errorln(Messages.LoaderComposite_86);
		}
		return false;
	}

	private boolean loadXml(String pathStr) {
		List<PartitionItem> partitionList = null;
		try {
			// Passing true makes image names resolve against the XML file's own directory.
			partitionList = PartitionItem.load(new File(pathStr), true);
			// A table with no usable Part entries is reported as an invalid XML file.
			if (partitionList == null || partitionList.isEmpty()) {// xml解析后为空，则视为无效xml文件
				Log.errorln(NLS.bind(Messages.XMLINVALID, pathStr));
				return false;
			}
			IniFileParser parser = new IniFileParser(partitionList);
			upgradFiles = parser.getUpgradFiles();
			return true;
		} catch (DocumentException e) {
			Log.errorln(NLS.bind(Messages.XMLINVALID, pathStr));
		} catch (IOException e) {
			Log.errorln(NLS.bind(Messages.XMLINVALID, pathStr));
		} catch (InvalidDataFormatException e) {
			Log.errorln(NLS.bind(Messages.XMLINVALID, pathStr));
		}
		return false;
	}
	public boolean checkUpgrateInfo() {
		if(!checkParamValue("PID", "0x20", "0x1FFE")) {
			return false;
		}
		if(!checkParamValue("TableID", "0x40", "0xFF")) {
			return false;
		}
		if(!checkParamValue("ManufacturerID", "0x0000", "0xFFFF")) {
			return false;
		}
		if(!checkParamValue("HardwareVersion", "0x00", "0xFFFFFFFF")) {
			return false;
		}
		if(!checkParamValue("SoftwareVersion", "0x00000000", "0xFFFFFFFF")) {
			return false;
		}
		if(!checkParamValue("StartSequenceNumber", "0x00000000", "0xFFFFFFFF")) {
			return false;
		}
		if(!checkParamValue("EndSequenceNumber", "0x00000000", "0xFFFFFFFF")) {
			return false;
		}
		// BigInteger holds values up to 0xFFFFFFFF, which exceeds the int range. The start
		// sequence number must be strictly less than the end, so 0x10 and 0x10 fails.
		BigInteger sn;
		BigInteger en;
		try {
			sn = StringUtil.toBigInteger(queryForString("StartSequenceNumber"));
			en = StringUtil.toBigInteger(queryForString("EndSequenceNumber"));
		} catch (NumberFormatException e) {
			Log.showError(Messages.UpgradeInfoGroup_InputInvalid);
			return false;
		}
		
		if(sn.compareTo(en)<0){
			return true;
		}else {
			Log.showError(Messages.UpgradeInfoGroup_StartSnAndEndSnInputError);
		}
		return false;
	}
	public String getChipName() {
		return chipName;
	}

	public void setChipName(String chipName) {
		this.chipName = chipName;
	}

	public ArrayList<UpgradeFileInfo> getUpgradFiles() {
		return upgradFiles;
	}

	public boolean isLoadResult() {
		return loadResult;
	}

	public UpgradeInfo getUpgradeInfo() {
		return this.upgradeInfo;
	}

}
