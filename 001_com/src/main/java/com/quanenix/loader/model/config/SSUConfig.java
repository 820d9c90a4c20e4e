/*
 * Loads an upgrade configuration from a text file of key=value lines and turns it into the chip
 * name, the list of files to upgrade, an SsuUpgradeInfo and an SsuPackageOptions. The constructor
 * runs the whole chain: the lines are stored as inherited properties, ChipName and Path are read,
 * and Path points to an INI or XML file that SsuIniFileParser turns into the upgrade file list.
 * After that, each group of numeric parameters is checked against its bounds before it is copied
 * into its object. Each step logs and returns false on the first problem, so later steps never see
 * unchecked values. The outcome is kept in loadResult.
 */
package com.quanenix.loader.model.config;

import com.quanenix.loader.Log.Log;
import com.quanenix.loader.Messages;
import com.quanenix.loader.model.CommonAdapter;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.struct.ssu.SsuUpgradeInfo;
import com.quanenix.loader.util.ConvertUtils;
import com.quanenix.loader.util.FileUtil;
import com.quanenix.loader.util.InvalidDataFormatException;
import com.quanenix.loader.util.PropertiesUtility;
import com.quanenix.loader.util.StringUtil;
import com.quanenix.loader.util.ssu.SsuIniFileParser;
import com.quanenix.loader.util.ssu.SsuPackageOptions;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.eclipse.osgi.util.NLS;

public class SSUConfig extends PropertiesUtility {
    /**
     * Bounds are kept as strings because checkParamValue takes them as strings; hex bounds
     * elsewhere are passed the same way.
     */
    public static final String UPGRADE_MODE_MIN = "0";
    public static final String UPGRADE_MODE_MAX = "2";
    public static final String SYMBOL_RATE_MIN = "1000";
    public static final String SYMBOL_RATE_MAX = "99999";
    public static final String TRANSFER_MODE_MIN = "0";
    public static final String TRANSFER_MODE_MAX = "1";
    public static final String CABLE_MODULATION_MODE_MIN = "0";
    public static final String CABLE_MODULATION_MODE_MAX = "5";
    public static final String CABLE_FREQUENCY_MODE_MIN = "1";
    public static final String CABLE_FREQUENCY_MODE_MAX = "9999";
    public static final String BANDWIDTH_MIN = "0";
    public static final String BANDWIDTH_MAX = "2";
    public static final String CENTER_FREQUENCY_MIN = "10";
    /**
     * With the division by ten in setInsertLinkDesParamValue, this range gives stored centre
     * frequencies from 1 to 4294967295.
     */
    public static final String CENTER_FREQUENCY_MAX = "42949672950";
    public static final String CONSTELLATION_MIN = "0";
    public static final String CONSTELLATION_MAX = "2";

    private String chipName;
    private ArrayList<UpgradeFileInfo> updateFiles;
    private SsuUpgradeInfo ssuUpgradeInfo;
    private SsuPackageOptions ssuPackageOptions;
    /**
     * Only ordinals are used: TransferMode values read as 0 mean Cable and 1 mean Terrestrial,
     * which matches TRANSFER_MODE_MIN and TRANSFER_MODE_MAX.
     */
    private enum TransferMode {
        Cable, Terrestrial
    }
    private boolean loadResult = false;

    /**
     * All loading happens here; when isLoadResult() is false, the chip name, file list and option
     * objects may still be null, depending on which step failed.
     */
    public SSUConfig(String configPath) {
        this.loadResult = loadSSUConfig(configPath);
    }

    public String getChipName() {
        return chipName;
    }

    public void setChipName(String chipName) {
        this.chipName = chipName;
    }

    public boolean isLoadResult() {
        return loadResult;
    }

    public void setLoadResult(boolean loadResult) {
        this.loadResult = loadResult;
    }

    public ArrayList<UpgradeFileInfo> getUpdateFiles() {
        return updateFiles;
    }

    public void setUpdateFiles(ArrayList<UpgradeFileInfo> updateFiles) {
        this.updateFiles = updateFiles;
    }

    public SsuUpgradeInfo getSsuUpgradeInfo() {
        return ssuUpgradeInfo;
    }

    public void setSsuUpgradeInfo(SsuUpgradeInfo ssuUpgradeInfo) {
        this.ssuUpgradeInfo = ssuUpgradeInfo;
    }

    public SsuPackageOptions getSsuPackageOptions() {
        return ssuPackageOptions;
    }

    public void setSsuPackageOptions(SsuPackageOptions ssuPackageOptions) {
        this.ssuPackageOptions = ssuPackageOptions;
    }



    /**
     * Steps run in a fixed order, because the file list comes from initParameter and
     * ssuPackageOptions from loadUpgrateInfo, and the file count can only be set once both exist.
     */
    private boolean loadSSUConfig(String path){
        String configName = new File(path).getName();
        if(!FileUtil.isExists(path))
        {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_FILE_PATH_DONT_EXIST,configName));
            return false;
        }
        ArrayList<String> definitionLines = FileUtil.readAllLines(path);
        if (definitionLines == null)
        {
            Log.errorln(NLS.bind("Failed to read the file, the file path is as follows: {0}",path));
            return false;
        }

        // Every later query reads the properties filled here, so nothing can be validated before
        // this call.
        initProperties(definitionLines);

        if(!initParameter())
        {
            return false;
        }
        if(!loadUpgrateInfo())
        {
            return false;
        }
        // The parser may leave updateFiles null, so the count is only copied when both objects
        // exist.
        if(this.updateFiles != null && this.ssuPackageOptions != null)
        {
            this.ssuPackageOptions.setNumberUpgradeFile(this.updateFiles.size());
        }
        loadResult = true;
        Log.println(NLS.bind(Messages.MESSAGE_LOAD_FILE_SUCCESS,configName));
        return true;
    }

    /**
     * Section lines starting with "[" are skipped, so keys from all sections share one namespace
     * and a later duplicate key overwrites an earlier one.
     */
    private void initProperties(ArrayList<String> definitionLines) {
        for ( String str : definitionLines) {
            // Tabs are removed everywhere in the line, but spaces around "=" stay, so "Key = 5" is
            // stored under "Key " with value " 5".
            String  line = str.trim().replace("\t","");

            if(line.startsWith("["))
                continue;

            if (line.contains("="))
            {
                // Only the first two split parts are kept: "A=1=2" stores "1", and "A=" yields one
                // part and is ignored.
                String[] keyValue = line.split("=");
                if(keyValue.length > 1) {
                    this.set(keyValue[0], keyValue[1]);
                }
            }
        }
    }

    private boolean initParameter() {

        String chipNameStr = this.queryForString("ChipName");
        if(chipNameStr == null || chipNameStr.isEmpty())
        {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,"ChipName"));
            return false;
        }
        // The converted name is stored, not the raw ChipName text.
        String upperCaseChipName = CommonAdapter.convertChipName(chipNameStr);
        this.setChipName(upperCaseChipName);

        String pathStr = this.queryForString("Path");
        if(pathStr == null || pathStr.isEmpty())
        {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND,"Path"));
            return false;
        }
        if(!loadXmlOrIni(pathStr))
        {
            return false;
        }

        return true;
    }


    /**
     * The extension test ignores case, so "a.ini" and "A.INI" both take the INI branch; any other
     * ending is reported as a partition load failure.
     */
    private boolean loadXmlOrIni(String pathStr) {
        if(pathStr.toUpperCase().endsWith("INI"))
        {
            try {
                SsuIniFileParser parser = new SsuIniFileParser(pathStr);
                this.updateFiles = parser.getUpgradFiles();
                return true;
            } catch (InvalidDataFormatException e) {
                // After either catch, control leaves the if/else chain and reaches the final
                // return false.
                Log.errorln(e.getMessage());
            } catch (Exception e) {
                Log.errorln(Messages.LoaderComposite_86);
            }
        }
        else if(pathStr.toUpperCase().endsWith("XML"))
        {
            List<PartitionItem> partitionList = null;
            try {
                // A DocumentException leaves partitionList null; it is then reported with the same
                // XMLINVALID message as an empty list.
                partitionList = PartitionItem.load(new File(pathStr), true);
            } catch (DocumentException e) {

            }
            if(partitionList!=null && !partitionList.isEmpty())
            {
                SsuIniFileParser parser;
                try {
                    // A parser failure here is also reported through the XMLINVALID message below
                    // rather than through its own text.
                    parser = new SsuIniFileParser(partitionList);
                    this.updateFiles = parser.getUpgradFiles();
                    return true;
                } catch (IOException | InvalidDataFormatException e) {

                }
            }
            Log.errorln(NLS.bind(Messages.XMLINVALID, pathStr));
            return false;
        }
        else {
            Log.errorln(NLS.bind(Messages.MESSAGE_PARTITION_LOAD_FAILED,pathStr));
            return false;
        }
        return false;
    }



    /**
     * Each check runs before its matching load, so the queryFor calls in the load methods only
     * read values that have passed checkParamValue.
     */
    private boolean loadUpgrateInfo() {
        if(!checkSsuUpgradeInfo())
        {
            return false;
        }

        loadSsuUpgradeInfo();

        if(!checkSsuPackageOptions())
        {
            return false;
        }

        loadSsuPackageOptions();

        return true;
    }

    /**
     * Link descriptor options are set before empty packet options; when both are enabled, the
     * symbol rate from the empty packet step overwrites the earlier one.
     */
    private void loadSsuPackageOptions() {
        ssuPackageOptions = new SsuPackageOptions();

        setInsertLinkDesParamValue(ssuPackageOptions);

        setInsertEmptyPacketParamValue(ssuPackageOptions);
    }

    private void setInsertEmptyPacketParamValue(SsuPackageOptions ssuPackageOptions) {
        boolean insertEmptyPacket = ConvertUtils.stringToBoolean(queryForString("InsertEmptyPacket"));
        ssuPackageOptions.setInsertEmptyPacket(insertEmptyPacket);
        if(insertEmptyPacket)
        {
            // For example, with SymbolRateOfUpgradeStream=6000 and
            // SymbolRateOfUpgradeStreamForEmpty=7000, the stored symbol rate ends up as 7000.
            ssuPackageOptions.setSymbolRate(queryForInteger("SymbolRateOfUpgradeStreamForEmpty"));
            ssuPackageOptions.setValidSymbolRate(queryForInteger("SymbolRateOfVaildData"));
        }
    }

    private void setInsertLinkDesParamValue(SsuPackageOptions ssuPackageOptions) {
        boolean insertLinkDes = ConvertUtils.stringToBoolean(queryForString("InsertLinkDescriptor"));
        ssuPackageOptions.setInsertLinkedDescriptorBtn(insertLinkDes);
        if(insertLinkDes)
        {
            ssuPackageOptions.setUpgradeTypeCombo(queryForInteger("UpgradeMode"));
            ssuPackageOptions.setSymbolRate(queryForInteger("SymbolRateOfUpgradeStream"));
            Integer transferMode = queryForInteger("TransferMode");
            // A missing TransferMode stops here, so neither cable nor terrestrial fields are set.
            if(transferMode == null)
                return;
            ssuPackageOptions.setTransferModeCombo(transferMode);
            // The Integer is unboxed for the comparison, so 0 selects the cable fields and 1
            // selects the terrestrial fields.
            if(transferMode == TransferMode.Cable.ordinal())
            {
                ssuPackageOptions.setCableModulation(queryForInteger("CableModulationMode"));
                Double doubleValue = queryForDouble("CableFrequency");
                // A null CableFrequency leaves the option's cable frequency unchanged.
                if(doubleValue != null)
                ssuPackageOptions.setCableFrequency(doubleValue);
            }
            if(transferMode == TransferMode.Terrestrial.ordinal())
            {
                ssuPackageOptions.setBandWidth(queryForInteger("BandWidth"));
                // The division truncates: CenterFrequency=6500005 is stored as 650000, and the
                // minimum of 10 becomes 1.
                ssuPackageOptions.setCentreFrequency(queryForLong("CenterFrequency") / 10);
                ssuPackageOptions.setConstellation(queryForInteger("Constellation"));
            }
        }
    }

    /**
     * Values are read without further checks because checkSsuUpgradeInfo has already passed for
     * every key read here.
     */
    private void loadSsuUpgradeInfo() {
        ssuUpgradeInfo = new SsuUpgradeInfo();

        ssuUpgradeInfo.setDownloadGroupId(queryForInteger("GroupID"));
        ssuUpgradeInfo.setDownloadPid(queryForInteger("PID"));
        ssuUpgradeInfo.setManufacturerId(queryForInteger("ManufacturerID"));
        ssuUpgradeInfo.setHardwareVersion(queryForInteger("HardwareVersion"));
        ssuUpgradeInfo.setSoftwareVersion(queryForInteger("SoftwareVersion"));
        ssuUpgradeInfo.setStartSn(queryForInteger("StartSequenceNumber"));
        ssuUpgradeInfo.setEndSn(queryForInteger("EndSequenceNumber"));
    }

    /**
     * The bounds are given in hex, so for example PID must fall between 0x20 and 0x1FFE as judged
     * by checkParamValue.
     */
    private boolean checkSsuUpgradeInfo() {

        if(!checkParamValue("GroupID","0x2", "0xFFFF"))
        {
            return false;
        }

        if(!checkParamValue("PID", "0x20", "0x1FFE"))
        {
            return false;
        }

        if(!checkParamValue("ManufacturerID","0x0000", "0xFFFF"))
        {
            return false;
        }

        if(!checkParamValue("HardwareVersion","0x00", "0xFFFFFFFF"))
        {
            return false;
        }

        if(!checkParamValue("SoftwareVersion","0x00000000", "0xFFFFFFFF"))
        {
            return false;
        }

        if(!checkParamValue("StartSequenceNumber", "0x00000000", "0xFFFFFFFF"))
        {
            return false;
        }

        if(!checkParamValue("EndSequenceNumber", "0x00000000","0xFFFFFFFF"))
        {
            return false;
        }

        // The sequence numbers are compared as BigInteger so that values up to 0xFFFFFFFF compare
        // correctly beyond the int range.
        try{
            BigInteger sn = StringUtil.toBigInteger(this.queryForString("StartSequenceNumber"));
            BigInteger en = StringUtil.toBigInteger(this.queryForString("EndSequenceNumber"));

            // The start must be strictly below the end: 0x10 and 0x10 fail, and 0x10 and 0x11
            // pass.
            if(sn.compareTo(en) >= 0)
            {
                Log.showError(Messages.UpgradeInfoGroup_StartSnAndEndSnInputError);
                return false;
            }
        }catch (NumberFormatException e)
        {
            Log.showError(Messages.UpgradeInfoGroup_InputInvalid);
            return false;
        }

        return true;
    }



    /**
     * Each flag must be literally true or false before its dependent options are checked; the
     * dependent checks run only when the flag is true.
     */
    private boolean checkSsuPackageOptions() {

        if(!checkBooleanParam(this.queryForString("InsertLinkDescriptor"),"InsertLinkDescriptor"))
        {
            return false;
        }
        if(ConvertUtils.stringToBoolean(this.queryForString("InsertLinkDescriptor")))
        {
            if(!checkInsertLinkDescOptions())
            {
                return false;
            }
        }

        if(!checkBooleanParam(this.queryForString("InsertEmptyPacket"),"InsertEmptyPacket"))
        {
            return false;
        }
        if(ConvertUtils.stringToBoolean(this.queryForString("InsertEmptyPacket")))
        {
            if(!checkInsertEmptyPacketOptions())
            {
                return false;
            }
        }

        return true;
    }



    /**
     * Null, empty or any other text such as "yes" or "1" fails; the case of true or false is
     * ignored. The first argument holds the value of whichever key paramName names.
     */
    private boolean checkBooleanParam(String insertLinkDesStr, String paramName) {
        boolean result = insertLinkDesStr!= null && (insertLinkDesStr.equalsIgnoreCase("true")||insertLinkDesStr.equalsIgnoreCase("false"));
        if(!result)
        {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid,paramName));
        }
        return result;
    }

    private boolean checkInsertEmptyPacketOptions() {

        if(!checkParamValue("SymbolRateOfUpgradeStreamForEmpty", SYMBOL_RATE_MIN, SYMBOL_RATE_MAX))
        {
            return false;
        }
        if(!checkParamValue("SymbolRateOfVaildData", SYMBOL_RATE_MIN, SYMBOL_RATE_MAX))
        {
            return false;
        }
        // Both values have already passed their range check, so unboxing here does not meet null.
        int symbolRate = queryForInteger("SymbolRateOfUpgradeStreamForEmpty");
        int validSymbolRate = queryForInteger("SymbolRateOfVaildData");


        // The upgrade stream rate must be strictly greater than the valid data rate: 6000 and 5000
        // pass, while 5000 and 5000 or 5000 and 6000 fail.
        if(symbolRate==validSymbolRate || validSymbolRate > symbolRate)
        {
            Log.println(NLS.bind(Messages.FileSize_Error, new Object[]{"SymbolRateOfUpgradeStreamForEmpty","SymbolRateOfVaildData"}));
            return false;
        }

        return true;
    }

    private boolean checkInsertLinkDescOptions() {

        if(!checkParamValue("UpgradeMode", UPGRADE_MODE_MIN, UPGRADE_MODE_MAX))
        {
            return false;
        }
        if(!checkParamValue("SymbolRateOfUpgradeStream", SYMBOL_RATE_MIN, SYMBOL_RATE_MAX))
        {
            return false;
        }
        if(!checkParamValue("TransferMode",TRANSFER_MODE_MIN, TRANSFER_MODE_MAX))
        {
            return false;
        }

        Integer transferMode = this.queryForInteger("TransferMode");
        // TransferMode has passed the 0 to 1 range check, so exactly one of the two branches below
        // runs.
        if(transferMode == TransferMode.Cable.ordinal())
        {
            if(!checkModulationModeAndFrequency())
            {
                return false;
            }
        }
        if(transferMode == TransferMode.Terrestrial.ordinal())
        {
            if(!checkParamValue("BandWidth", BANDWIDTH_MIN, BANDWIDTH_MAX))
            {
                return false;
            }
            if(!checkParamValue("CenterFrequency", CENTER_FREQUENCY_MIN, CENTER_FREQUENCY_MAX))
            {
                return false;
            }
            if(!checkParamValue("Constellation", CONSTELLATION_MIN, CONSTELLATION_MAX))
            {
                return false;
            }
        }

        return  true;
    }

    private boolean checkModulationModeAndFrequency() {
        if(!checkParamValue("CableModulationMode", CABLE_MODULATION_MODE_MIN, CABLE_MODULATION_MODE_MAX))
        {
            return false;
        }

        // Cable frequency is checked here by hand because it may be fractional, while the other
        // parameters go through checkParamValue.
        String cableFrequencyStr = this.queryForString("CableFrequency");
        try{
            // A missing key makes Double.parseDouble throw NullPointerException, and text such as
            // "abc" throws NumberFormatException; both reach the catch below.
            double cableFrequency = Double.parseDouble(cableFrequencyStr);
            // Both limits are inclusive here: 1 and 9999 pass, while 0.5 and 9999.5 fail.
            if(cableFrequency < Double.parseDouble(CABLE_FREQUENCY_MODE_MIN))
            {
                Log.errorln(NLS.bind(Messages.FileSize_Minimum, "CableFrequency",Double.parseDouble(CABLE_FREQUENCY_MODE_MIN)));
                return false;
            }
            if(cableFrequency > Double.parseDouble(CABLE_FREQUENCY_MODE_MAX))
            {
                Log.errorln(NLS.bind(Messages.FileSize_Maximum, "CableFrequency",Double.parseDouble(CABLE_FREQUENCY_MODE_MAX)));
                return false;
            }
            // maximum number of decimal places allowed for the cable frequency
            int fractionalBits = 4;
            // The digit count is only checked when the dot is not the first character: "123.45678"
            // fails with five decimals and "123.4567" passes.
            if(cableFrequencyStr.indexOf(".") > 0)
            {
                String[] result = cableFrequencyStr.split("\\.");
                if(result[1].length() > fractionalBits )
                {
                    Log.errorln(Messages.CableModuValue);
                    return false;
                }
            }
        }catch (NumberFormatException | NullPointerException e)
        {
            Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid,"CableFrequency"));
            return false;
        }
        return true;
    }
   
}
