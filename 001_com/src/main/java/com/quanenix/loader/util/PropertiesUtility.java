package com.quanenix.loader.util;

import com.quanenix.loader.Log.Log;
import com.quanenix.loader.Messages;

import java.util.ArrayList;

import org.eclipse.osgi.util.NLS;

/**
 * Generic properties utility class.
 * This class stores key/value properties and
 * provides typed query methods and parameter checks
 * for the common properties data.
 *
 */
public class PropertiesUtility {

    /**
     * Folder path relative to the working directory, with a trailing slash so a file name can be
     * appended directly.
     */
    public static final String DEVICE_SETTING_FOLDER = "Resources/Common/ChipProperties/";

    public static final int GET_INT_VALUE_ERROR = -1;

    public static final String INI = "INI";

    public static final String XML = "XML";

    public static final String KEY_CHIPNAME = "ChipName";
    public static final String KEY_XMLPATH = "Path";

    public static final String SOCT_OTA_CONFIG = "soctota.config";

    public static final String SOCT_FILE_CONFIG = "soctfile.config";

    public static final String SSU_OTA_CONFIG = "ssuota.config";

    public static final String GROUPID = "GroupID";

    public static final String SAMPLE = "sample";
    public static final String CONFIG = "config";

    //DVB SSU
    protected static final String PID = "PID";
    protected static final String TABLE_ID = "TableID";
    protected static final String MANUFACTURER_ID = "ManufacturerID";
    protected static final String HARDWARE_VERSION = "HardwareVersion";
    protected static final String SOFTWARE_VERSION = "SoftwareVersion";
    protected static final String START_SEQUENCE_NUM = "StartSequenceNumber";
    protected static final String END_SEQUENCE_NUM = "EndSequenceNumber";
    protected static final String CONTORL_INFO_INSERTION_FREQUENCY = "ControlInformationInsertionFrequency";
    protected static final String INSERT_LINK_DESCRIPTOR = "InsertLinkDescriptor";
    protected static final String INSERT_EMPTY_PACKET = "InsertEmptyPacket";


    //CH SSU
    protected static final String UPGRADE_MODE = "UpgradeMode";
    protected static final String SYMBOL_RATE_OF_UPGRADE_STREAM = "SymbolRateOfUpgradeStream";
    protected static final String TRANSFER_MODE = "TransferMode";


    //DVB
    protected static final String CABLE_MODULATION_MODE   = "CableModulationMode";
    protected static final String CABLE_FREQUENCY_MODE    = "CableFrequency";
    protected static final String BANDWIDTH               = "BandWidth";
    protected static final String CENTER_FREQUENCY        = "CenterFrequency";
    protected static final String CONSTELLATION           = "Constellation";
    protected static final String SYMBOL_RATE_OF_UPGRADE_STREAM_FOR_EMPTY = "SymbolRateOfUpgradeStreamForEmpty";
    protected static final String SYMBOL_RATE_OF_VAILD_DATA = "SymbolRateOfVaildData";


    /**
     * Range bounds are hex strings so checkParamValue can pass them straight to
     * StringUtil.hexInRange and quote them unchanged in the error message.
     */
    protected static final String GROUP_ID_MIN               = "0x2"; // 2
    protected static final String GROUP_ID_MAX               = "0xFFFF"; // 65535

    protected static final String PID_MIN                    = "0x20"; // 32
    protected static final String PID_MAX                    = "0x1FFE"; // 8190

    protected static final String TABLEID_MIN                = "0x40"; //64
    protected static final String TABLEID_MAX                = "0xFF"; //255


    protected static final String MANUFACTYRERID_MIN         = "0x0000"; //0
    protected static final String MANUFACTYRERID_MAX         = "0xFFFF"; //65535


    protected static final String HARDWARE_VERSION_MIN       = "0x00"; //0
    protected static final String HARDWARE_VERSION_MAX       = "0xFFFFFFFF"; //4294967295

    protected static final String SOFTWARE_VERSION_MIN       = "0x00000000"; //0
    protected static final String SOFTWARE_VERSION_MAX       = "0xFFFFFFFF"; //4294967295

    protected static final String START_SN_MIN               = "0x00000000"; //0
    protected static final String START_SN_MAX               = "0xFFFFFFFF"; //4294967295

    protected static final String END_SN_MIN                 = "0x00000000"; //0
    protected static final String END_SN_MAX                 = "0xFFFFFFFF"; //4294967295



    /**
     * Stored properties as a list of key/value pairs.
     */
    private ArrayList<UDProperty> properties = new ArrayList<UDProperty>();

    /**
     * Static, so one setting is shared by every instance in the process.
     */
    private static boolean isCmdLine = false;

    public static boolean isCmdLine ()
    {
    	return isCmdLine;
    }

    public static void setCmdLine(boolean isCtl)
    {
    	isCmdLine = isCtl;
    }

    /**
     * Check parameter value.
     *
     * @param paramName parameter name
     * @param minValueStr the minimum value start string
     * @param maxValueStr the maxmum value end string
     * @return true, if check parameter value
     */
    protected boolean checkParamValue(String paramName, String minValueStr, String maxValueStr)
    {
        String paramNameStr = null;
        // check loader format parameter
        paramNameStr = queryForString(paramName);
        try
        {
            if (paramNameStr != null) {
                if(!StringUtil.hexInRange(paramNameStr, minValueStr, maxValueStr))
                {
                    Log.showError(NLS.bind(Messages.MESSAGE_PARAMETER_OUT_OF_RANGE, new String[] {paramName, minValueStr, maxValueStr}));
                    return false;
                }
            } else {
                Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_DONT_FIND, paramName));
                return false;
            }
        }
        catch (NumberFormatException nFE)
        {
        	Log.errorln(NLS.bind(Messages.CMD_PARAMETER_Invalid, paramName));
            return false;
        }

        // center frequency must be a multiple of 10
        if(paramName.equalsIgnoreCase(CENTER_FREQUENCY)){
            // BigInteger.intValue keeps only the low 32 bits, so the remainder is taken on that
            // truncated value.
            if((StringUtil.toBigInteger(paramNameStr).intValue() % 10)!=0)
            {
        		Log.errorln(Messages.MESSAGE_MUTIPLE_OF_10);
                return false;
            }
        }
        return true;
    }

    /**
     * Get the property for input key.
     *
     * @param key key string
     * @return property for the key
     */
    protected UDProperty get(String key){
        for(UDProperty prop:properties){
            if(key.equals(prop.getKey())){
                return prop;
            }
        }
        return null;
    }

    /**
     * Set value for input key string.
     *
     * @param key key string
     * @param value value string
     */
    public void set(String key,String value){
        UDProperty prop = get(key);
        if(prop != null){
            prop.setValue(value);
        }else{
            properties.add(new UDProperty(key, value));
        }
    }

    /**
     * Get value for input key.
     *
     * @param key key string
     * @return value for the key
     */
    public String queryForString(String key){
        UDProperty prop = get(key);
        if(prop != null){
            return prop.getValue();
        }
        return null;
    }

    /**
     * Get value for input key.
     *
     * @param key key string.
     * @return integer value, or null if missing or invalid.
     */
    public Integer queryForInteger(String key){
        UDProperty prop = get(key);
        if(prop != null){
            int rtValue;
            try {
                // The "0x" prefix is matched case-insensitively, so "0X1F" also parses as hex.
                if(prop.getValue().toLowerCase().startsWith("0x"))
                {
                    Long tmpNum =Long.parseLong(prop.getValue().substring(2), 16);
                    rtValue = tmpNum.intValue();
                }else
                    rtValue = Integer.parseInt(prop.getValue());

            }
            catch (NumberFormatException e) {
                return null;
            }
            return rtValue;
        }
        return null;
    }

    /**
     * Get value for input key.
     *
     * @param key key string.
     * @return value, or -1 if missing or invalid.
     */
    public double queryForDouble(String key){
        UDProperty prop = get(key);
        if(prop != null){
            double rtValue;
            try {
                Double tmpNum =Double.parseDouble(prop.getValue());
                rtValue = tmpNum;
            }
            catch (NumberFormatException e) {
                rtValue = -1;
                return rtValue;
            }
            return rtValue;
        }
        return -1;
    }

    /**
     * Get value for input key.
     *
     * @param key key string.
     * @return long value, or null if missing or invalid.
     */
    public Long queryForLong(String key){
        UDProperty prop = get(key);
        if(prop != null){
            long rtValue;
            try {
                if(prop.getValue().toLowerCase().startsWith("0x"))
                {
                    rtValue =Long.parseLong(prop.getValue().substring(2), 16);

                }else
                    rtValue = Long.parseLong(prop.getValue());

            }
            catch (NumberFormatException e) {
                return null;
            }
            return rtValue;
        }
        return null;
    }


    /**
     * Get the parameter value with the property name.
     *
     * @param keyName key string
     * @param fileName file name
     * @return parameter value
     */
    protected boolean getParamBoolValue(String keyName, String fileName)
    {
        String  keyValueStr = queryForString(keyName);
        if(keyValueStr == null || keyValueStr.isEmpty()) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_INPUT, keyName, fileName));
            return false;
        }

        try {
            boolean result = ConvertUtils.stringToBoolean(keyValueStr);
            return result;
        } catch (NumberFormatException e) {
            Log.errorln(NLS.bind(Messages.MESSAGE_ERROR_PARAMETER_INPUT, keyName, fileName));
            return false;
        }
    }


    /**
     * UD property.
     */
    static class UDProperty{
        private String key;
        private String value;

        UDProperty(String key,String value){
            this.key = key;
            this.value = value;
        }

        public String getKey(){
            return key;
        }

        public String getValue(){
            return value;
        }

        public void setValue(String value){
            this.value = value;
        }

        @Override
        public String toString(){
            return this.getKey()+"="+this.getValue();
        }
    }
}
