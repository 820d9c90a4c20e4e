/*
 * Holds text strings as public static String fields, which Eclipse NLS fills from a properties
 * bundle when the class is first initialized. The static initializer passes BUNDLE_NAME and this
 * class to NLS.initializeMessages. That call assigns each field the text stored under the key with
 * the same name. The first read of any field starts class initialization, and the JVM runs it
 * once, so callers need no set-up call and always see the assigned values. The fields are the
 * class's only state, and it has no instances.
 */
package com.quanenix.burn;

import org.eclipse.osgi.util.NLS;

/**
 * Extends NLS so the static helpers NLS declares, such as bind, can also be reached through this
 * class name; the loading itself is done by the explicit initializeMessages call below.
 */
public class Messages extends NLS {
	/**
	 * Each field's name is its lookup key, matched exactly and with case, against the keys of the
	 * properties file. Renaming a field without renaming its key leaves the field without a text
	 * from the bundle.
	 */
	public static String MESSAGE_NUMBERFORMAT_EXCEPTION;
	/**
	 * The key must use the spelling written here, because NLS compares the field name as it stands
	 * with the property keys.
	 */
	public static String MESSAGE_UNKNOWHOST_EXCEPTION;	
	/**
	 * Declaration order has no effect: NLS finds fields by name through reflection, so new fields
	 * may go anywhere in the class.
	 */
	public static String IO_EXCEPTION;	
	/**
	 * Like every field here, this stays non-final, because NLS skips final static fields and would
	 * leave a final one unassigned.
	 */
	public static String MESSAGE_SERIALSERVER_IP_ERROR;	
	public static String msg_File_name_is_too_long_please_use_a_short_name_instead;
	/**
	 * The keys sharing this prefix form a set, one key per entry, and each variant needs its own
	 * line in the properties file. A variant added here without a key gets no text from the
	 * bundle.
	 */
	public static String FastbootView_TransferWay;
	public static String FastbootView_TransferWay_Serial;
	public static String FastbootView_TransferWay_Net;
	public static String FastbootView_TransferWay_NetNonNude;
	public static String FastbootView_TransferWay_Usb;
	public static String FastbootView_TransferWay_UsbTransNet;
	public static String FastbootView_TransferWay_Uart2Compress;
	public static String FastbootView_TransferWay_Usb2I2c;
	public static String FastbootView_TransferWay_UsbANDSerial;
	public static String FastbootView_TransferWay_GPT;
	public static String FastbootView_TransferWay_I2cBootrom;
	public static String FastbootView_TransferWay_UsbBootrom;
	public static String FastbootView_TransferWay_UsbNonNude;
	public static String FastbootView_TransferWay_JTAGANDNET;
	public static String FastbootView_TransferWay_JTAG;
	public static String FastbootView_TransferWay_JTAGANDSerial;
	public static String FastbootView_TransferWay_JTAGKEEPTHEPOWERON;
	/**
	 * If no bundle file has a key for a field, NLS still assigns the field: it stores a notice
	 * naming the missing key instead of leaving it null.
	 */
	public static String FASTBOOT_MessageDialog_Title;
	/**
	 * Extra tabs or spaces after the semicolon, here and elsewhere, are ignored by the compiler
	 * and do not affect the key.
	 */
	public static String FastbootView_BoardConfig;	
	public static String FastbootView_MacAddress;	
	public static String FastbootView_TabeMMC;
	public static String FastbootView_TabFastboot;
	public static String FastbootView_TabDdrCheck;
	public static String FastbootView_TabPartition;
	public static String FastbootView_TabCommonPartition;
	public static String FastbootView_TabAddress;
	public static String FastbootView_TabMerge;
	public static String FastbootView_TabCheckSum;
	public static String FastbootView_DdrBurn;
	public static String FastbootView_TabBoard;
	public static String FastbootView_IPAddress;
	public static String FastbootView_SubnetMask;
	public static String FastbootView_Gateway;
	public static String FastbootView_ImportantNotes;
	public static String FastbootView_Reload;
	public static String FastbootView_ServerIP;
	public static String FastbootView_SerialPort;
	public static String FastbootView_LocalPCConfig;
	public static String FastbootView_PcAndBoradConfig;
	/**
	 * Field names with mixed prefixes can sit side by side, because NLS only checks that each
	 * field is public, static and not final.
	 */
	public static String AddressComposite_Address;
	public static String AddressComposite_Length;
	/**
	 * This key is as long as the field name, and the properties file must repeat all of it.
	 */
	public static String UploadOptionDialog_MessageToSelectTheDataType;
	public static String UploadOptionDialog_Title;
	/**
	 * Each text is read once, during class initialization; later edits to the properties file do
	 * not reach fields that are already loaded.
	 */
	public static String BadCheckTab_Title;
	public static String BadCheckComposite_CheckButton_Text;
	public static String BadCheckComposite_EraseButton_Text;
	public static String BadCheckComposite_No_Bad_Blocks_Found;
	public static String BadCheckComposite_Nothing_to_display;
	public static String BadCheckComposite_BadInfo;
	
	/**
	 * Blank lines between groups only help reading; NLS treats every field in the class the same
	 * way.
	 */
	public static String BurnComposite_Browse_Text;
	public static String BurnComposite_Save_Text;
	public static String BurnComposite_Save_Filter_XML;
	public static String BurnComposite_Save_Filter_All;
	/**
	 * Each outcome has its own field, so success and failure texts can be translated on their own
	 * in each locale file.
	 */
	public static String BurnComposite_Burn_Message_Failed;
	public static String BurnComposite_Burn_Message_Success;
	public static String BurnComposite_Burn_Text;
	public static String BurnComposite_DdrCheck_Text;
	public static String BurnComposite_Erase_Message_Failed;
	public static String BurnComposite_Erase_Message_Success;
	public static String BurnComposite_Burn_Message_Success_And_Time;
	public static String BurnComposite_Erase_Text;
	/**
	 * The key for this field must be spelled exactly as the field name is written here.
	 */
	public static String BurnComposite_LABEL_FALSHTYPE;
	public static String BurnComposite_LABEL_FALSHID;
	public static String BurnComposite_LABEL_FILE;
	public static String BurnComposite_Upload_Message_Failed;
	public static String BurnComposite_Upload_Message_Success;
	public static String BurnComposite_Upload_Text;
	public static String PartitionComposite_FileSystemUnsupported;
	public static String PartitionComposite_FlashTypeUnsupported;
	public static String PartitionComposite_LABEL_PARTITION_FILE;
	public static String PartitionComposite_Message_Save_Partition_File_Changes;
	public static String PartitionComposite_Message_Save_Partition_File_Changes_Dialog;
	/**
	 * The fields sharing this prefix each need a separate key in the bundle, written with the same
	 * spelling as the field name.
	 */
	public static String PartitionComposite_TABLE_COLOMN_ADD;
	public static String PartitionComposite_TABLE_COLOMN_FILE;
	public static String PartitionComposite_TABLE_COLOMN_FILESYSTEM;
	public static String PartitionComposite_TABLE_COLOMN_FLASHTYPE;
	public static String PartitionComposite_TABLE_COLOMN_LENGTH;
	public static String PartitionComposite_TABLE_COLOMN_NAME;
	public static String PartitionComposite_TABLE_COLOMN_SEL;
	public static String PartitionComposite_TABLE_COLOMN_START;
	public static String PartitionComposite_TABLE_COLOMN_JUMP;
	public static String PartitionComposite_InvalidUnit;
	public static String EmmcComposite_Create_eMMC_Partition_Table;
	public static String EmmcComposite_LABEL_PartitionFile;
	public static String EmmcComposite_SparseFile_Size;
	public static String EmmcComposite_SparseFile_Over_PartSize;
	public static String EmmcComposite_Capacity_Error;
	/**
	 * The trailing underscore belongs to the name, so the property key must end with the same
	 * underscore to match.
	 */
	public static String AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_;
	/**
	 * This field and the one above have distinct names, so each needs its own key, even though one
	 * name starts with the other.
	 */
	public static String AbstractBurner_messgae_the_partition_address_must_be_greater_than_the_used_size_in_row_lastPartition;
	public static String AbstractBurner_msg_serialPort_is_null;
	public static String AbstractBurner_msg_serverIP_is_null;
	/**
	 * A number inside a field name is just part of the key text; NLS attaches no meaning to it.
	 */
	public static String AbstractBurner_msg_the_bootFile_size_must_be_less_than_1m;
	public static String AbstractBurner_msg_the_file_can_not_be_a_directory;
	/**
	 * A prefix that differs from its neighbours changes nothing for loading; only the full name
	 * has to match a key.
	 */
	public static String SplitImg_msg_the_path_can__be_a_directory;
	public static String AbstractBurner_msg_the_file_can_not_be_opened_in_row_;
	public static String AbstractBurner_msg_bootFile_invalid_size;
	public static String AbstractBurner_msg_gateway_and_ip_are_same;
	public static String AbstractBurner_msg_gateway_and_serverip_are_same;
	public static String AbstractBurner_msg_boardip_and_serverip_are_same;
	
	/**
	 * This name starts with a lower-case letter, so its property key must too; a key starting with
	 * a capital would not match this field.
	 */
	public static String abstractBurnerMsgGatewayAndBoardIpAreNotOnTheSameNet;
	
	/**
	 * Each of these fields is a separate key, so a locale file that leaves one out falls back to a
	 * less specific file for that key alone.
	 */
	public static String AbstractBurner_msg_gateway_and_ip_are_not_on_the_same_net;
	public static String AbstractBurner_msg_gateway_and_serverip_are_not_on_the_same_net;
	public static String AbstractBurner_msg_boardip_and_serverip_are_not_on_the_same_net;
	public static String AbstractBurner_msg_boardIP_is_null;
	public static String AbstractBurner_msg_subnetMask_is_null;
	/**
	 * This camel-case field is looked up exactly like the underscore-style fields around it.
	 */
	public static String abstractBurnerMsgSubnetMaskIsError;
	
	public static String AbstractBurner_msg_gateway_is_null;
	public static String AbstractBurner_msg_falshType_is_null;
	public static String AbstractBurner_msg_macAddress_is_null;
	public static String AbstractBurner_msg_macAddress_is_invalid;
	public static String AbstractBurner_msg_bootFile_is_null;
	public static String AbstractBurner_msg_emmc_no_createTable_and_non_partition;
	public static String AbstractBurner_msg_the_file_does_not_exist;
	public static String AbstractBurner_msg_the_file_path_is_empty;
	public static String AbstractBurner_msg_the_file_path_is_empty_in_row_;
	public static String AbstractBurner_msg_the_file_size_must_be_nonzero_in_row_;
	public static String AbstractBurner_msg_the_file_size_must_be_nonzero;
	public static String AbstractBurner_msg_the_partition_address_must_be_nonzero_in_row_;
	/**
	 * Fields that look nearly alike still differ in name, and each one is bound only to the key
	 * with its exact name.
	 */
	public static String AbstractBurner_msg_the_partition_address_must_be_Less_than_zero_in_row_;
	public static String AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_;
	public static String AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_in_row_;
	/**
	 * Two long names that share a stem are separate keys; editing one text in the properties file
	 * leaves the other as it was.
	 */
	public static String AbstractBurner_msg_the_partition_length_must_be_nonzero_in_row_lastPartitionLength;
	public static String AbstractBurner_msg_the_partition_length_must_be_Less_than_zero_lastPartitionLength;
	
	/**
	 * Adding a field here without a matching key still compiles; the gap only shows at run time,
	 * as the missing-key notice in place of the text.
	 */
	public static String AbstractBurner_msg_file_does_not_exist_in_row_;
	public static String AbstractBurner_msg_file_path_does_not_select_in_row_;
	public static String AbstractBurner_msg_file_path_does_not_select;
	public static String AbstractBurner_msg_first_partition_must_greater_file_and_partition_table;
	public static String AbstractBurner_msg_invalid_file_system_in_row_;
	public static String AbstractBurner_msg_invalid_flash_type_in_row_;
	public static String PartitionBurner_msg_invalid_file_path_in_row_;
	/**
	 * Very long field names are allowed as keys; the properties file has to repeat them character
	 * for character.
	 */
	public static String PartitionBurner_msg_flash_SPI_and_file_system_Yaffs_can_not_be_selected_at_the_same_time_in_row_;
	public static String PartitionBurner_msg_address_overlap_in_row_;
	/**
	 * Digits inside the name are part of the key and are matched as text, like every other
	 * character.
	 */
	public static String PartitionBurner_msg_start_Tftp_server_failed_on_port_69;
	public static String PartitionBurner_msg_start_Tftp_server_on_port_69_is_used;
	public static String PartitionBurner_msg_start_Tftp_server_start;	
	/**
	 * This field is bound to its key whenever the class is initialized, no matter which caller
	 * touches the class first.
	 */
	public static String PartitionBurner_msg_start_serial_failed_on_port;
	public static String PartitionBurner_msg_invalid_fastboot_fileSystem;
	public static String PartitionBurner_msg_invalid_fastboot_start;
	public static String PartitionBurner_msg_invalid_fastboot_length;
	public static String PartitionBurner_msg_invalid_flash_type;
	public static String PartitionBurner_msg_invalid_flash_type_ssd;
	/**
	 * An empty value in the properties file gives an empty string here, which is different from
	 * the notice stored for a key that is missing.
	 */
	public static String PartitionBurner_msg_no_burning_partition;
	public static String PartitionBurner_msg_check_serviceIp;
	public static String PartitionBurner_msg_file_is_yaffs_but_file_system_is_not_in_row_;
	public static String PartitionBurner_msg_file_is_not_yaffs_but_file_system_is_yaffs_in_row_;
	public static String PartitionBurner_msg_failed_to_open_the_file_in_row_;
	
	public static String PartitionBurner_msg_invalid_partition_size_in_row_;
	/**
	 * This field and the related ones below each carry their own key, so each outcome can have its
	 * own wording in every locale.
	 */
	public static String PartitionBurner_SerialPort_Connection_Failed;
	public static String PartitionBurner_SerialPort_Connection_Error;
	public static String PartitionBurner_SerialPort_Connection_Success;
	/**
	 * This mixed-case name must be matched by a key with the same mix of capital and small
	 * letters.
	 */
	public static String serialPortWaitTimeOut;
	public static String PartitionBurner_SerialPort_Connectioned_Success;
	public static String PartitionBurner_SerialPort_Connection_Failed_tip;
	public static String PartitionBurner_SerialPort_Connection_Reset;
	public static String PartitionBurner_SerialPort_Connection_Error_tip;
	public static String PartitionBurner_SerialPort_Connection_BurnError_Tip;
	
	/**
	 * Both this name and the next must appear in full, with the same spelling, as keys in the
	 * properties file.
	 */
	public static String PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_;
	public static String PartitionBurner_msg_Length_must_be_NK_times_that_is_should_be_with_unit_K_or_M_in_row_lastParitionLen;
	
	/**
	 * The fields sharing this prefix each need an entry in the bundle, just like the fields above.
	 */
	public static String FastbootPreferencePage_Debug_Message;
	public static String FastbootPreferencePage_Info_Message;
	public static String FastbootPreferencePage_Is_Debug_On;
	public static String FastbootPreferencePage_Is_UpdateBootargs_On;
	public static String FastbootPreferencePage_Is_SameNetWork_Off;
	public static String FastbootPreferencePage_Is_Dialog_On;
	public static String FastbootPreferencePage_Received_Message;
	public static String FastbootPreferencePage_Warning_Message;
	/**
	 * Titles are loaded like every other field; NLS makes no difference between titles and message
	 * bodies.
	 */
	public static String FASTBOOT_ERROR_Title;
	public static String FastbootView_SetupServerIP;
	public static String FastbootView_CollectingServerIPs;
	public static String FastbootView_CheckingIPs;
	public static String FastbootView_UpdateUI;
	public static String FastbootView_PingServerIP;
	/**
	 * The fields sharing this prefix are loaded in the same single pass when the class is
	 * initialized.
	 */
	public static String BootargsPreferencePage_SetEnvType;
	public static String BootargsPreferencePage_SetEnvType_Name;
	public static String BootargsPreferencePage_SetEnvType_SetPart;
	public static String BootargsPreferencePage_SetEnvParameters;
	public static String BootargsPreferencePage_SetEnvParameters_ParaItem;
	public static String BootargsPreferencePage_FlashID_Nand;
	public static String BootargsPreferencePage_FlashID_Spi;
	public static String BootargsPreferencePage_FlashID_Emmc;
	public static String BootargsPreferencePage_OpenDialogWhenCheck;
    /**
     * Each numbered step is its own field and key, so adding a step needs a new field here and a
     * new key in each bundle file.
     */
    public static String EmmcBurner_Step_1;
    public static String EmmcBurner_Step_2;
    public static String EmmcBurner_Step_3;
    public static String EmmcBurner_Step_4;
    public static String EmmcBurner_Step_5;
    public static String EmmcBurner_Step_6;
    public static String EmmcBurner_Step_7;
    
    /**
     * This numbered set is separate from the one above; fields with the same step number but a
     * different prefix have different keys.
     */
    public static String FastbootBurner_Step_1;
    public static String FastbootBurner_Step_2;
    public static String FastbootBurner_Step_3;
    public static String FastbootBurner_Step_4;
    public static String FastbootBurner_Step_5;
  
    /**
     * Each of these three fields is looked up separately, so a locale file may translate one and
     * leave the others to fall back.
     */
    public static String FastbootWorkbenchListener_fastboot_is_running_for_burning_are_you_sure_to_exit;
    public static String FastbootWorkbenchListener_fastboot_is_running_for_erasing_are_you_sure_to_exit;
    public static String FastbootWorkbenchListener_fastboot_is_running_for_uploading_are_you_sure_to_exit;
    
    /**
     * This is the first of seven numbered fields under this prefix; the numbers are plain parts of
     * the names and are never iterated.
     */
    public static String PartitionBurner_Step_1;
    public static String PartitionBurner_Step_2;
    public static String PartitionBurner_Step_3;
    public static String PartitionBurner_Step_4;
    public static String PartitionBurner_Step_5;
    public static String PartitionBurner_Step_6;
    public static String PartitionBurner_Step_7;
    
    /**
     * This numbered set has three fields, so any code that builds a name from a prefix and number
     * would not find a fourth one.
     */
    public static String MergeBurner_Step_1;
    public static String MergeBurner_Step_2;
    public static String MergeBurner_Step_3;
  
    /**
     * Like the fields around it, this one is assigned once at class initialization and is never
     * reloaded from inside the class.
     */
    public static String AddressBurner_msg_exception_occurs_while_reading_the_file_please_try_again;
    public static String AddressBurner_msg_file_does_not_exist_or_is_a_directory;
    public static String AddressBurner_msg_invalid_file_for_the_flash_is_SPI_but_the_file_is_a_Yaffs_type_file;
    public static String AddressBurner_msg_please_input_address;
    public static String AddressBurner_msg_please_input_length;
    public static String AddressBurner_msg_input_length_align;
    public static String AddressBurner_msg_please_select_the_file_to_;
    public static String AddressBurner_msg_please_select_the_flash_type;
    /**
     * Each step key has to exist in the base bundle file, so that every locale has a text to fall
     * back on.
     */
    public static String AddressBurner_Step_1;
    public static String AddressBurner_Step_2;
    public static String AddressBurner_Step_3;
    public static String AddressBurner_Step_4;
    public static String AddressBurner_Step_5;
    public static String AddressBurner_Step_6;
    public static String AddressBurner_Step_7;
    
    /**
     * Lower-case and upper-case field names can be mixed freely, as long as every key matches its
     * field exactly.
     */
    public static String FASTBOOT_WARNING_Title;
    public static String fastbootDeleteWarning;
    public static String FASTBOOT_CONFIRM_Title; //Confirm
    public static String INFO_MESSAGE_CANCEL;    //burning cancel
    
    /**
     * The space before the semicolon in the next lines does not affect the field name or the key.
     */
    public static String PartitionComposite_Message_Save_EMMC_Partition_File_Changes;
    public static String PartitionComposite_msg_Make_sure_to_overwrite_partitions ;
    public static String PartitionComposite_msg_invalid_partition_file_please_check_the_file ;
    public static String PartitionComposite_msg_file_exists_already_whether_to_overwrite_it ;
    public static String AbstractBurner_msg_file_exists_please_check_file;
    /**
     * This camel-case field sits among underscore-style names, and the key still has to match its
     * exact spelling.
     */
    public static String partitionLengthShouldBeWithUnitKorMor512Times;
    public static String PartitionBurner_msg_the_partition_size_can_not_be_null_in_row_;
    public static String PartitionBurner_msg_partition_Start_should_be_with_unit_KorM_or_NK_times;
    public static String PartitionComposite_msg_invalid_CABoot_file_please_check_the_file;
    public static String PartitionComposite_msg_please_check_one_Partition ;
    /**
     * Two fields whose names share a stem map to two different keys, so each has its own text in
     * the bundle.
     */
    public static String PartitionComposite_PartitionInvalidLength_For_PARTITION;
	public static String PartitionComposite_PartitionInvalidLength;
	
    /**
     * These numbered fields have five steps and are separate from the other step sets.
     */
    public static String CheckerBurner_Step_1 ;
    public static String CheckerBurner_Step_2 ;
    public static String CheckerBurner_Step_3 ;
    public static String CheckerBurner_Step_4 ;
    public static String CheckerBurner_Step_5 ;
    
    public static String Recommend;
	/**
	 * The modifier order static public is the same as public static to the compiler, so NLS
	 * accepts this field like the others.
	 */
	static public String PartitionComposite_LABEL_Default_Use_XML_Path;
	
	/**
	 * These fields follow the same load and fallback rules as every other field in the class.
	 */
	public static String EmmcComposite_LABEL_CREATE_IMAGE;
	public static String EmmcComposite_LABEL_CREATE_EmmcOrUfs_IMAGE;
	public static String BurnComposite_Create_Image_Success;
	public static String BurnComposite_Create_Image_Failed;
	public static String PartitionComposite_ButtonCaption_CreateImage;
    /**
     * Each field under this prefix is bound only if the bundle has a key with its exact name.
     */
    public static String CheckSumComposite_AlgorithmType;
    public static String CheckSumComposite_CheckSumResult;
    public static String CheckSumComposite_CheckSumFile;
    public static String CheckSumComposite_CheckSumFile_Length_ERROR;
    /**
     * These texts are read straight from the fields, so every reader sees the value loaded at
     * class initialization.
     */
    public static String ConfigDialog_OK;
    public static String ConfigDialog_Cancel;
    public static String ConfigDialog_Delete;
    public static String FastbootView_Load;
    public static String FastbootView_Save;
    public static String FastbootView_Usb2EtherNet;

    
    /**
     * Several fields here share a suffix but have different prefixes, so each has a separate key.
     */
    public static String PartitionComposite_LABEL_PROGRAMER_FILE;
    public static String AddressComposite_LABEL_PROGRAMER_FILE;
    public static String FastbootComposite_LABEL_PROGRAMER_FILE;
    public static String EmmcComposite_LABEL_PROGRAMER_FILE;
    /**
     * The space before the semicolon in these declarations changes nothing about the field name
     * used as the key.
     */
    public static String BurnComposite_Create_Usb_Package_Text ;
    public static String BurnComposite_No_Partitions ;
    public static String BurnComposite_Create_Usb_Package_Success ;
    public static String BurnComposite_Create_Usb_Package_Failed ;
    public static String BurnComposite_Emmc_Usb_Pack_Size_Not_Compatible ;
    public static String BurnComposite_Usb_Pack_File_IO_Error ;
    public static String BurnComposite_Emmc_Usb_Pack_Create_Image_Failed ;
    public static String BurnComposite_Usb_Pack_Canceled ;
    public static String AddressBurner_No_Programmer_File ;
	/**
	 * A field only gets a text once a matching key is added to the properties file; until then it
	 * holds the missing-key notice.
	 */
	public static String EmmcBurner_Insufficient_Partition_Length;
	public static String FastbootView_Unsupported_Device;
	/**
	 * Fields sharing this prefix sit in one block, but NLS loads each by name alone, so the
	 * grouping is only visual.
	 */
	public static String BurnComposite_Auto_Bootargs;
	public static String BurnComposite_Auto_Bootargs_Blkdevparts;
	public static String BurnComposite_Auto_Bootargs_PartMustBeNamed;
	public static String BurnComposite_Auto_Bootargs_Import ;
	public static String BurnComposite_Auto_Bootargs_Export  ;
	public static String BurnComposite_Auto_Bootargs_Preview;
	public static String BurnComposite_Auto_Bootargs_FileExt;
	public static String BurnComposite_Auto_Bootargs_HaveEmptyBlocks;
	public static String BurnComposite_Auto_Bootargs_FileNotFound  ;
	
	/**
	 * This field is bound the same way as the others; the words in its name are only part of the
	 * key.
	 */
	public static String AbstractBurner_shuting_down_TFTP_Server_Please_wait_for_a_moment;
	public static String PartitionBurner_UBI_only_support_Nand_flash;
	public static String PartitionBurner_EXT3_only_support_Emmc_flash;
	
	//tftp preference
	public static String  TFTPPreferencePage_TFTP_SPEED;
	/**
	 * This field and the ones after it use two spaces after String, which the compiler ignores.
	 */
	public static String  TFTPPreferencePage_TFTP_PORT;
	public static String  TFTPPreferencePage_DEAL_WITH_LOSING_PACKAGE;
	public static String  TFTPPreferencePage_MAX_LOSING_PACKAGES;
	public static String  TFTPPreferencePage_TFTP_RETRY_COUNT;
	public static String  TFTPPreferencePage_TFTP_NO_RESPONSE_TIMEOUT;
	/**
	 * Two prefixes here differ by one letter, and each field must be matched by a key with its own
	 * exact spelling.
	 */
	public static String  ImageFillPerferencePage_Setting;
	public static String  ImageFillPerferencePageg_Tips;
	public static String  ImageFillPerferencePageg_NandPinSaveModeSetting;
	public static String  ImageFillPerferencePageg_NandPinSaveMode;
	public static String  TFTPPreferencePage_TFTP_CRC_CHECK;
	public static String  TFTPPreferencePage_TFTP_WindowSize_Open;
	public static String  TFTPPreferencePage_TFTP_WindowSize_BlockCount;
	/**
	 * This camel-case name must appear in the properties file with the same case.
	 */
	public static String  tftpPreferencePageBlockSize;
	
	//base line select 
	public static String CommandSettingPreferencePage_NetSelect_Tips;
	/**
	 * Each field under this prefix needs its own key; one key cannot supply text to two fields.
	 */
	public static String CommandSettingPreferencePage_I2C_Command_Tips;
	public static String CommandSettingPreferencePage_I2C_BaudRate;
	public static String CommandSettingPreferencePage_I2C_DeviceAddress;
	public static String CommandSettingPreferencePage_I2C_Delay;
	public static String CommandSettingPreferencePage_I2C_Timeout;
	public static String CommandSettingPreferencePage_I2C_RetryCount;
	
	/**
	 * This field and the one below share a prefix, but NLS treats them as unrelated names.
	 */
	public static String PartitionComposite_Button_MakeNandImage;
	public static String PartitionComposite_MakeNandImage_DoNotSupport;
	public static String  NandImage_DoNotSupport;
	
	/**
	 * The fields sharing this prefix are bound in the same single pass as the rest of the class.
	 */
	public static String NandImageDialog_Title;
	public static String NandImageDialog_IPVersion;
	public static String NandImageDialog_NandType;
	public static String NandImageDialog_OOBSize;
	public static String NandImageDialog_Randomization;
	public static String NandImageDialog_BlockSize;
	public static String NandImageDialog_Make;
	public static String NandImageDialog_Close;
	
	/**
	 * The field names ending in Error are loaded like every other field; the name does not change
	 * how NLS treats them.
	 */
	public static String NandImageDialog_NandIPError;
	public static String NandImageDialog_NandTypeError;
	public static String NandImageDialog_OOBSizeError;
	public static String NandImageDialog_DstFolder;
	public static String NandImageDialog_DstFolderSelect;
	public static String NandImageDialog_Tips;
	public static String PartitionComposite_MakeNandImage_Finish;
	public static String NandImageDialog_BlockSizeError;
	public static String NandImageDialog_BlockSize_NotSelected_Error;
	
	
	
	
	/**
	 * This block again uses extra spaces after String, which do not affect the loaded field.
	 */
	public static String  Command_Setting;
	public static String  Serial_Command;
	public static String  Serial_Command_Timeout;
	public static String  Serial_Command_Timeout_Tips;
	public static String  Erase_Command_Setting;
	public static String  Erase_BeforeBurn_Command_Setting;
	public static String  Reset_BeforeBurn_Command_Setting;
	
	
	
	
	/**
	 * These fields are loaded only when the class is initialized, so they need no lazy lookup by
	 * the caller.
	 */
	public static String Mmc_Write_Command_Speed;
	public static String Mmc_Write_Command_Setting_Tips;
	public static String Get_LastPartition_Length_In_MakeImage;
	
	/**
	 * A field standing alone between blank lines is loaded exactly like one inside a group.
	 */
	public static String Set_All_board_Length;
	
	
	public static String Set_LastPartition_Length;
	
	/**
	 * Two names that differ only by a leading word are distinct keys in the bundle.
	 */
	public static String SelectProWay;
	public static String PleaseSelectProWay;
	public static String PleaseSelectProWay_Notes;
	/**
	 * The key must keep this name's spelling as written for the field to be bound.
	 */
	public static String UanbleParseXml;
	
	/**
	 * These fields are assigned when the class is initialized, before any caller can read them.
	 */
	public static String MergeComposite_LABEL_PartitionFile;
	public static String MergeComposite_MergeImage_Button;
	public static String MergeComposite_MergeImage_Must_Connection;
	/**
	 * The fields sharing this prefix each need a key in the base file so that no locale falls back
	 * to the missing-key notice.
	 */
	public static String LightView_Serial;
	public static String LightView_Cpu;
	public static String LightView_Bootrom;
	public static String LightView_BootFrom;
	public static String LightView_CAType;
	public static String LightView_ReadEmmc;
	public static String LightView_ReadSD;
	public static String LightView_DDRInit;
	public static String LightView_DDRTraining;
	public static String LightView_FastbootStart;
	
	public static String LightView_FlashTypeMatch;
	public static String LightView_NandFlash;
	public static String LightView_EmmcFlash;
	
	public static String LightView_Tftp;
	public static String LightView_Read_File_ERROR;
	
	/**
	 * The prefix and suffix together form the key; the properties file must use the whole name.
	 */
	public static String BoardCheckComposite_CheckBorad_Button;
	public static String BoardCheckComposite_CheckBorad_StartInfo;
	public static String BoardCheckComposite_CheckBorad_WaitInit_ERROR;
	
	public static String PartitionComposite_Message;
	public static String PartitionComposite_Select_NandImage_Type;
	/**
	 * These three fields differ only in their last word, so each needs a separate entry in the
	 * bundle.
	 */
	public static String AbstractBurner_BurnTotalTime_hours;
	public static String AbstractBurner_BurnTotalTime_minutes;
	public static String AbstractBurner_BurnTotalTime_seconds;
	public static String EmmcComposite_EmmcEraseAll;
	
	public static String CommandSettingPreferencePage_DiskFormatting;
	public static String CommandSettingPreferencePage_EraseCASetting;
	public static String CommandSettingPreferencePage_ResetCommandSetting;
	
	/**
	 * Fields whose names differ only in their middle word are still distinct keys and are looked
	 * up apart.
	 */
	public static String Partition_TFTP_CRC_Failed;
	public static String Partition_JTAG_CRC_Failed;
	public static String AddressBurnerWorker_PartFile_Create_Failed;
	public static String AddressBurnerWorker_PartFile_Delete_Failed;
	/**
	 * The extra whitespace around this declaration and the next ones is ignored when the field is
	 * compiled and loaded.
	 */
	public static String       BoardConfig_Dialog;      
	public static String	   EmmcBurner_CheckHasSelectNullFile;
	public static String	   Fastboot_NotSupportUsbTransNetWay;
	public static String	   Burner_NotFoundUsb2EthPort;
	
	/**
	 * The key for this field must match the name as written, spelling included, to be found in the
	 * bundle.
	 */
	public static String ProgrammerFromatError;
	public static String FileDeleteFailed;
	public static String FileCreateFailed;
	public static String DirectoryCreateFailed;
	public static String Message_INFO;
	
	/**
	 * The fields sharing this prefix are plain keys, one per entry, and have no numeric values of
	 * their own.
	 */
	public static String Message_FT_I2C;
	public static String Message_FT_OK;
	public static String Message_FT_INVALID_HANDLE;
	public static String Message_FT_DEVICE_NOT_FOUND;
	public static String Message_FT_DEVICE_NOT_OPENED;
	public static String Message_FT_IO_ERROR;
	public static String Message_FT_INSUFFICIENT_RESOURCES;
	public static String Message_FT_INVALID_PARAMETER;
	public static String Message_FT_INVALID_BAUD_RATE;
	public static String Message_FT_DEVICE_NOT_OPENED_FOR_ERASE;
	public static String Message_FT_DEVICE_NOT_OPENED_FOR_WRITE;
	public static String Message_FT_FAILED_TO_WRITE_DEVICE;
	public static String Message_FT_EEPROM_READ_FAILED;
	public static String Message_FT_EEPROM_WRITE_FAILED;
	public static String Message_FT_EEPROM_ERASE_FAILED;
	public static String Message_FT_EEPROM_NOT_PRESENT;
	public static String Message_FT_EEPROM_NOT_PROGRAMMED;
	public static String Message_FT_INVALID_ARGS;
	public static String Message_FT_NOT_SUPPORTED;
	public static String Message_FT_OTHER_ERROR;
	public static String Message_FT_DEVICE_LIST_NOT_READY;

	/**
	 * This field and the next hold independent texts, each bound only to its own key.
	 */
	public static String Message_DeviceAddress_isHex;
	public static String Message_DeviceAddress_isNotEmpty;

	/**
	 * Each field under this prefix is filled the first time the class is touched, just like the
	 * rest.
	 */
	public static String PartitionBurnerWork_I2cOpenChannel_Fail;
	public static String PartitionBurnerWork_GetLastPartitionLen_Fail;
	public static String PartitionBurnerWork_I2c_Upgrade_Fail;
	public static String PartitionBurnerWork_I2c_Upgrade_Run;
	public static String PartitionBurnerWork_I2c_Upgrade_Finish;
	public static String PartitionBurnerWork_I2c_Not_Exist;
	public static String PartitionBurnerWork_I2c_Upgrade_Write_Flash_Timeout;
	
	/**
	 * These upper-case names are matched case for case, so the property keys must be in upper case
	 * as well.
	 */
	public static String ERROR_INFO_HEAD_AREA_FORMAT_ERR;
	public static String ERROR_INFO_VERIFY_KEY_AREA_FAILED;
	public static String ERROR_INFO_AUX_AREA_FORMAT_ERR;
	public static String ERROR_INFO_VERIFY_AUX_CODE_FAILED;
	public static String ERROR_INFO_VERIFY_AUX_AREA_FAILED;
	public static String ERROR_INFO_VERIFY_PARAM_AREA_FAILED;
	public static String ERROR_INFO_PARAM_LEN_ERR;
	public static String ERROR_INFO_AUX_CODE_EXEC_FAILED;

	/**
	 * The fields sharing this prefix are separate keys, and a locale can translate any subset of
	 * them.
	 */
	public static String ERROR_INFO_DDR_WL_ERR;
	public static String ERROR_INFO_DDR_HWG_ERR;
	public static String ERROR_INFO_DDR_GATE_ERR;
	public static String ERROR_INFO_DDR_DDRT_ERR;
	public static String ERROR_INFO_DDR_HWRD_ERR;
	public static String ERROR_INFO_DDR_MPR_ERR;
	public static String ERROR_INFO_DDR_DATAEYE_ERR;
	public static String ERROR_INFO_DDR_DDRE_ERR;

	/**
	 * This camel-case field follows the same exact-match rule as the upper-case fields around it.
	 */
	public static String errorInfoFileNameDialogErr;
	public static String ERROR_INFO_Start_JTAG;
	public static String ERROR_INFO_Start_PowerOn;
	public static String ERROR_INFO_Start_Reboot;
	public static String ERROR_INFO_To_Send_ResetAndReboot_Frame;
	public static String ERROR_INFO_Failed_To_Send_Start_Frame;
	public static String ERROR_INFO_Failed_To_Send_Head_Frame;
	public static String ERROR_INFO_Failed_To_Send_Data_Frame;
	public static String ERROR_INFO_Failed_To_Execute_Command;
	public static String ERROR_INFO_Failed_To_Execute_TFTPCommand;
	public static String ERROR_INFO_EXECUTE_COMMAND_TIME_OUT;
	public static String ERROR_INFO_Invalid_Mode_And_RealMode;
	public static String ERROR_INFO_Failed_To_Download_File;
	public static String ERROR_INFO_Failed_To_Wait_Boot_Running;
	/**
	 * Like every field here, this one is public and non-final, so it is reassigned only by NLS at
	 * class initialization.
	 */
	public static String ERROR_INFO_Get_PC_IP_Failed;
	public static String ERROR_INFO_DISK_SPACE_LOW;
	/**
	 * Fields with short names are looked up exactly like long ones; only the characters of the
	 * name count.
	 */
	public static String ChunkTypeError;
	public static String AddressComposite_Current_NotSupport_Upload;
	public static String AddressComposite_Gpt_NotSupport_Upload;
	public static String AddressComposite_Gpt_NotSupport_EraseAll;
	public static String ERROR_INFO_UDP_DOWNLOAD_FAILED;
	public static String ERROR_INFO_USB_DOWNLOAD_FAILED;
	public static String ERROR_INFO_USB_UPLOAD_FAILED;
	public static String ERROR_INFO_Cur_TransferMode_NoSupport_Upload;
	/**
	 * The fields sharing this prefix each need their own key, so texts for different cases can
	 * differ.
	 */
	public static String ERROR_USB_OPEN_FAILED;
	public static String ERROR_USB_OPEN_TIMEOUT;
	public static String ERROR_USB_SEND_DATA_FAILED;
	/**
	 * This field's name is a key like any other, and the key in the bundle must repeat it exactly.
	 */
	public static String WARN_SBL_IS_NOT_SELECT_FILE;
	public static String ERROR_JTAG_OPENOCD_DEVICE_NOT_FOUND;
	/**
	 * The key must use this prefix spelled as written here, not some other spelling, or the field
	 * gets no text.
	 */
	public static String SERAIL_PORT_OPEN_FAILED;
	public static String SERAIL_PORT_NO_DATA;
	public static String SERAIL_PORT_BOOT_NOT_RUN;
	public static String BOOT_NOT_RUN;
	/**
	 * Short upper-case names like this one are matched whole, so a key that only contains this
	 * name does not match it.
	 */
	public static String INVALID_PARAMETER;
	public static String WRONG_ID;
	public static String INVALID_BASIC;
	public static String DOWNLOAD_FILE_FAILED;
	public static String READ_REG_ERROR;
	public static String OPERATE_TIME_OUT;
	public static String INIT_OPENOCD_FAIL;
	public static String INIT_DDR_FAIL;
	public static String CRC32_VERIFY_TIMEOUT;
	public static String BOARD_POWER_OFF;
	/**
	 * The fields sharing this prefix are read directly by callers, with no lookup method in
	 * between.
	 */
	public static String CommonComposite_LABEL_Create_BurningImg;
	public static String CommonComposite_LABEL_PartitionFile;
	public static String CommonComposite_Check_EmmcFlash_NotSupport_Current_Transmission;
	public static String CommonComposite_Check_Burn_Image_NotSupport_Mixed;
	/**
	 * Separate fields with similar names need separate keys, even when their texts are meant to be
	 * alike.
	 */
	public static String FastbootView_TabeMMCAndUFS;
	public static String FAILED_TO_DOWNLOAD_FILE_BY_JTAG;
	/**
	 * Fields starting with a lower-case letter must be matched by keys that also start in lower
	 * case.
	 */
	public static String FastbootView_Frequency;
	public static String FastbootView_JTAGConfig;
	public static String fastbootViewBaudRate;
	public static String fastbootViewStopBit;
	public static String fastbootViewParity;
	public static String fastbootViewSerialConfig;
	/**
	 * Each field under this prefix is bound once when the class is initialized.
	 */
	public static String JTAGPreferencePage_Title;
	public static String JTAGPreferencePage_JTAGTestSignel;
	public static String JTAGPreferencePage_JtagSmallBoardModel;
	public static String JTAGPreferencePage_Start;
	public static String JTAGPreferencePage_Stop;
	/**
	 * These camel-case names are separate keys, and each needs its own entry in the properties
	 * file.
	 */
	public static String serialServerPreferencePageIP;
	public static String serialServerPreferencePagePort;
	public static String serialServerPreferencePageOpen;
	/**
	 * The fields sharing this prefix are loaded like the rest; grouping them here has no effect on
	 * loading.
	 */
	public static String DdrComposite_DirectoryPath;
	public static String DdrComposite_Timeout;
	public static String DdrComposite_StartBurn;
	public static String DdrComposite_PleaseFile;
	public static String DdrComposite_TimeoutError;
	public static String DdrComposite_OnlyUsb;
	
	/**
	 * A field that has no key in any bundle file still reads as non-null, because NLS stores the
	 * missing-key notice in it.
	 */
	public static String CMD_PARAMETER_NotFound;
	public static String CMD_PARAMETER_IsNull;
	public static String CMD_PARAMETER_FilePath_IsNotExist;
	public static String NAND_IMG_GET_PAGESIZE_AND_BLOCK;
	public static String CMD_PARAMETER_Invalid;
	public static String NAND_IMG_GET_FLASH;
	/**
	 * These upper-case fields are matched case for case against the bundle keys.
	 */
	public static String MESSAGE_FAILED_To_READ_KEY;
	public static String MESSAGE_FAILED_To_LOAD_FILE;
	public static String ERROR_CURRENT_XML_PATH_NOT_FOUND;
	public static String ERROR_CURRENT_BURN_FILE_PATH_NOT_FOUND;
	public static String ERROR_COMMAND_PARAMETER;
	public static String MESSAGE_UNEXPECTED_NULL;
	public static String MESSAGE_EXTRA_PARAMETER_EMPTY;
	public static String CMD_FAILED_LOAD_RXTX;
	public static String MESSAGE_BURN_VERSION_NAME;
	public static String MESSAGE_BURN_BURN_BY_XML;
	public static String MESSAGE_BURN_BURN_NOTICE;
	public static String MESSAGE_ERROR_PARAMETER_INPUT;
	public static String MESSAGE_ERROR_FILE_PATH_DONT_EXIST;
	public static String MESSAGE_ERROR_PARAMETER_DONT_FIND;
	public static String MESSAGE_JAVAHEASPACE_ERROR;
	public static String MESSAGE_LOAD_FILE_SUCCESS;
	public static String ERROR_GENERATE_XML;
	/**
	 * The fields sharing this prefix are separate keys; the same word in two names does not make
	 * them share a text.
	 */
	public static String BUTTON_EFLASH_IMAGE_UPGRADE;
	public static String BUTTON_EFLASH_IMAGE_READ;
	public static String BUTTON_RESET;
	public static String TITLE_BURN_ALLINONE_IMAGE;
	public static String TITLE_FACTORY_BURN;
	public static String BUTTON_CONNECTION_ALL;
	public static String BUTTON_DISCONNECTION_ALL;
	public static String BUTTON_REFRESH_ALL;
	public static String BUTTON_REFRESH;
	public static String BUTTON_CONNECTION;
	/**
	 * These fields are filled with the rest of the class, in one pass at initialization.
	 */
	public static String TABLE_COLUMN_START;
	public static String TABLE_COLUMN_LENGTH;
	public static String TABLE_COLUMN_SAVEFILE;
	public static String MESSAGE_CREATETMEP_ERROR;
	public static String CMD_PARAMETER_IS_NULL;
	public static String MESSAGE_SERIAL_COMMAND_TIMEOUT_IS_NULL;
	/**
	 * Camel-case fields start here and keep to the same rule: the key must match the name exactly.
	 */
	public static String tableColumnFilePartition;
	public static String tableColumnSizeByte;
	public static String tableColumnTargetBurnAddress;
	public static String imageFilePath;
	public static String startBurning;
	public static String chipLoaderProcedure;
	public static String baudRate;
	public static String resetBoard;
	public static String isCheckDefaultLoader;
	/**
	 * A digit inside this camel-case name is an ordinary character of the key.
	 */
	public static String pleaseInput16BurnAddress;
	public static String pleaseSelectBurnFile;
	public static String pleaseImportLoader;
	public static String uploadImage;
	public static String burnImage;
	public static String saveFile;
	public static String flashReadAddress;
	public static String readLength;
	public static String unitByte;
	public static String flashPartName;
	public static String partitionStartAddress;
	public static String errSavePathNoBeEmpty;
	public static String flashReadAddressOnlyNumber;
	public static String readLengthOnlyNumber;
	public static String readLengthGreaterZero;
	/**
	 * This field's name mixes an underscore and capitals, and the key must copy it exactly.
	 */
	public static String Font_Style;
	public static String imageExceedsMax;
	public static String phyNotLink;
	public static String noDeviceAvailable;
	public static String networkException;
	public static String fileNotFound;
	public static String fileSpiltFailed;
	public static String remoteFileSpiltFailed;
	public static String copyRemoteFileFailed;
	/**
	 * Each of the fields from here down needs its own key; all are loaded together when the class
	 * is initialized.
	 */
	public static String ddrSizeIsZero;
	public static String createImageSuccess;
	public static String bootRunningFailed;
	public static String spiltFileSize;
	public static String startUsbBurning;
	public static String ubootFileFormatError;
	public static String invalidUBootFilePath;
	public static String openUsbFailure;
	/**
	 * Fields with similar endings still need different keys, since NLS matches whole names only.
	 */
	public static String serialPortServerHandshakeFailure;
	public static String serialPortHandshakeFailure;
	public static String usbHandshakeFailure;
	public static String reopenUsbFailure;
	public static String reopenSerialPortFailure;
	public static String serialPortReadWriteError;
	public static String serialPortServerReadWriteError;
	public static String usbReadWriteError;
	public static String boardDIPSwitchError;
	public static String bootRunningFailure;
	public static String powerOnInfo;
	public static String loaderRunningFailure;
	public static String openTransferWayFailure;
	/**
	 * The last field sits apart from its prefix group, which makes no difference because NLS finds
	 * fields by name.
	 */
	public static String FastbootView_TransferWay_JTAGBranch3_B;
	
	/**
	 * This is the base name of the properties files, written in dotted form like a class name. NLS
	 * turns it into the resource path com/quanenix/burn/messages.properties and looks it up through
	 * the class loader of Messages. It also tries locale variants of that name, from most specific
	 * to least. The first file that has a key supplies its text, so a key missing from a locale
	 * file takes its text from the less specific file. A key with no matching field here is not
	 * assigned to anything.
	 */
	private static final String BUNDLE_NAME = "com.quanenix.burn.messages";
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor blocks instances, since the class is used only through its static
	 * fields.
	 */
	private Messages() {
	}
}
