/*
 * Gathers the loader's fixed numbers and strings in one place: default header and version values,
 * DVB descriptor tags, transport stream PIDs and table IDs, section, packet and flash sizes, and
 * bit flags for image parts. Each member is static final and set from a constant expression, so
 * Java copies the value into every class that reads it. After changing a value, recompile all of
 * its users, or they keep the old value. Nothing here is computed at run time, and the class holds
 * no state.
 */
package com.quanenix.loader.struct;

public class Constants {
    private static final int SIZE_OF_U8TPOINTER = 4;

    public static final int USB_IMG_MAX_NUM = 10;
    public static final int USB_MANU_MAX_NUM = 3;
    public static final long USB_MAGIC_NUM = 0x4C4F4144L;

    public static final long G_SoftwareVersion = 0x1010101L;
    public static final long G_AppVersion = 0x1010101L;
    public static final long G_FactoryIdFlag = 3L;
    public static final long G_HardwareVersion = 1L;
    public static final long G_StartSn = 0L;
    /**
     * As a long, -1 has all 64 bits set; narrowed to int, its bits read as 0xFFFFFFFF, the largest
     * unsigned 32-bit value.
     */
    public static final long G_EndSn = -1L;
    public static final long G_DownloadDate = 0x20090101L;
    public static final int G_HardwareMode = 1;
    public static final int G_SoftwareMode = 1;
    public static final int G_OriginalNetworkId = 1;
    public static final long G_DownloadPid = 7000L;
    public static final long G_DownloadTableId = 221L;

    public static final int Mbps = 0x101;
    public static final int Seciton = 100;
    public static final int NullMbps = 0xBF4;

    public static final int SymbolRateMin = 1000;
    public static final int SymbolRateMax = 99999;

    /**
     * Text form of the range in centreFrequencyMin and centreFrequencyMax below; it is not derived
     * from them, so a change to either limit needs this string edited by hand.
     */
    public static final String centerFrequencyValid = "(10 ~ 42,949,672,950Hz)";

    public static final int centreFrequencyMin = 10;
    /**
     * Too large for int (at most 2147483647), hence the L suffix; it equals 4294967295 × 10, ten
     * times the largest unsigned 32-bit value.
     */
    public static final long centreFrequencyMax = 42949672950L;

    public static final int LOADER_BOOT_ADDR = 0x100000;
    public static final int PRODUCT_MODE_STR_LEN = 40;
    public static final int UPGRD_DESINFO_STRLEN_MAX = 40;
    /**
     * 20 characters, inside the 40 of UPGRD_DESINFO_STRLEN_MAX; the two constants are not linked,
     * so nothing here checks a longer replacement.
     */
    public static final String UPGRD_DESINFO_STR = "product update 2007!";
    public static final String PROCTURE_TYPE_NAME = "vendor001";
    public static final int PROCTURE_MANUFACTURE_ID = 1;
    public static final int PROCTURE_HARDWAREVER = 2;
    public static final int PROCTURE_SOFTWAREVER = 0;
    public static final int PROCTURE_WEBVER = 4;
    public static final int PROCTURE_KERNELVER = 5;
    public static final int PROCTURE_CAVER = 6;
    public static final int PROCTURE_BOOTLOADERVER = 7;
    public static final int PROCTURE_LOADERVER = 8;
    public static final int PROCTURE_LOGOVER = 9;
    public static final int PROCTURE_SERIALNUMBERSTART = 1;
    public static final int PROCTURE_SERIALNUMBEREND = 5;
    public static final int PROCTURE_UPDATEDATE = 0x1111;
    public static final int UPGRD_FLASH_ADDR = 0x34500000;

    /**
     * One-byte DVB service information descriptor tags, rising by one from 0x40 to 0x6E, with 0x45
     * and 0x46 absent.
     */
    public static final int NETWORK_NAME_DESCRIPTOR = 0x40;
    public static final int SERVICE_LIST_DESCRIPTOR = 0x41;
    public static final int STUFFING_DESCRIPTOR = 0x42;
    public static final int SATELLITE_DELIVERY_DESCRIPTOR = 0x43;
    public static final int CABLE_DELIVERY_DESCRIPTOR = 0x44;
    public static final int BOUQUET_NAME_DESCRIPTOR = 0x47;
    public static final int SERVICE_DESCRIPTOR = 0x48;
    public static final int COUNTRY_AVAILABILITY_DESCRIPTOR = 0x49;
    public static final int LINKAGE_DESCRIPTOR = 0x4A;
    public static final int NVOD_REFERENCE_DESCRIPTOR = 0x4B;
    public static final int TIME_SHIFTED_SERVICE_DESCRIPTOR = 0x4C;
    public static final int SHORT_EVENT_DESCRIPTOR = 0x4D;
    public static final int EXTENDED_EVENT_DESCRIPTOR = 0x4E;
    public static final int TIME_SHIFTED_EVENT_DESCRIPTOR = 0x4F;
    public static final int COMPONENT_DESCRIPTOR = 0x50;
    public static final int MOSAIC_DESCRIPTOR = 0x51;
    public static final int STREAM_IDENTIFIER_DESCRIPTOR = 0x52;
    public static final int CA_IDENTIFIER_DESCRIPTOR = 0x53;
    public static final int CONTENT_DESCRIPTOR = 0x54;
    public static final int PARENTAL_RATING_DESCRIPTOR = 0x55;
    public static final int TELETEXT_DESCRIPTOR = 0x56;
    public static final int TELEPHONE_DESCRIPTOR = 0x57;
    public static final int LOCAL_TIME_OFFSET_DESCRIPTOR = 0x58;
    public static final int SUBTITLING_DESCRIPTOR = 0x59;
    public static final int TERRESTRIAL_DELIVERY_DESCRIPTOR = 0x5A;
    public static final int MULTILINGUAL_NETWORK_NAME_DESCRIPTOR = 0x5B;
    public static final int MULTILINGUAL_BOUQUET_NAME_DESCRIPTOR = 0x5C;
    public static final int MULTILINGUAL_SERVICE_NAME_DESCRIPTOR = 0x5D;
    public static final int MULTILINGUAL_COMPONENT_DESCRIPTOR = 0x5E;
    public static final int PRIVATE_DATA_SPECIFIER_DESCRIPTOR = 0x5F;
    public static final int SERVICE_MOVE_DESCRIPTOR = 0x60;
    public static final int SHORT_SMOOTHING_BUFFER_DESCRIPTOR = 0x61;
    public static final int FREQUENCY_LIST_DESCRIPTOR = 0x62;
    public static final int PARTIAL_TRANSPORT_STREAM_DESCRIPTOR = 0x63;
    public static final int DATA_BROADCAST_DESCRIPTOR = 0x64;
    public static final int CA_SYSTEM_DESCRIPTOR = 0x65;
    public static final int DATA_BROADCAST_ID_DESCRIPTOR = 0x66;
    public static final int TRANSPORT_STREAM_DESCRIPTOR = 0x67;
    public static final int DSNG_DESCRIPTOR = 0x68;
    public static final int PDC_DESCRIPTOR = 0x69;
    public static final int AC3_DESCRIPTOR = 0x6A;
    public static final int ANCILLARY_DATA_DESCRIPTOR = 0x6B;
    public static final int CELL_LIST_DESCRIPTOR = 0x6C;
    public static final int CELL_FREQUENCY_LINK_DESCRIPTOR = 0x6D;
    public static final int ANNOUNCEMENT_SUPPORT_DESCRIPTOR = 0x6E;
    /**
     * 0xDD equals 221, the same value as G_DownloadTableId; they are separate constants, so
     * changing one does not change the other.
     */
    public static final int DL_CONTROL_HEAD_TABLE_ID = 0xFE;
    public static final int DL_INFO_TABLE_ID = 0xDD;
    /**
     * 0x10 is 16, the same number as PID_NIT; DL_DATATS_PID, 0x16, is decimal 22, not 16.
     */
    public static final int DL_NITTS_PID = 0x10;
    public static final int DL_DATATS_PID = 0x16;
    public static final int TS_PACKET_FREQ = 307000;
    /**
     * These tags are 0x80 or above; held in a Java byte they read negative (0xA1 becomes -95), so
     * byte comparisons need (b & 0xFF).
     */
    public static final int CODE_DOWNLOAD_DESCRIPTOR = 0xA1;
    public static final int DL_DOWNLOAD_INFO_TAG = 0xEA;
    public static final int DL_PART_INFO_TAG = 0xEB;
    public static final int DL_PART_HEAD_TAG = 0xEC;
    public static final int SECTION_HEAD_TOPSIZE = 4;
    public static final long DL_DATA_LEN = 992;
    public static final int DL_DATA_LEN_MAX = 1005;

    /**
     * 0x10000 is 65536 bytes.
     */
    public static final int FLASH_BLOCK_SIZE = 0x10000;
    public static final int FLASH_PARA_SAVR_ADDR = 0x3D0030;
    public static final int HEAD_SIZE = 4;
    public static final int PAK_SIZE = 180;
    public static final int CRC_SIZE = 4;
    public static final int POINTER_FIELD = 1;

    public static final int SECHEAD_TOPSIZE = 3;
    public static final int SECHEAD_BOTTOM_SIZE = 5;
    public static final int SECHEAD_SIZE = 9;

    /**
     * 10^10 is over Integer.MAX_VALUE (2147483647), so only this power is a long; POWER_9 and
     * below fit in int, and dividing an int by POWER_10 is done in long arithmetic.
     */
    public static final long POWER_10 = 10000000000L;
    public static final int POWER_9 = 1000000000;
    public static final int POWER_8 = 100000000;
    public static final int POWER_7 = 10000000;
    public static final int POWER_6 = 1000000;
    public static final int POWER_5 = 100000;
    public static final int POWER_4 = 10000;
    public static final int POWER_3 = 1000;

    /**
     * Fixed MPEG-2 transport stream PIDs; NIT is 0x10 and SDT 0x11.
     */
    public static final int PID_PAT = 0;
    public static final int PID_CAT = 1;
    public static final int PID_TSDT = 2;
    public static final int PID_NIT = 16;
    public static final int PID_SDT = 17;
    public static final int PID_EIT = 18;

    /**
     * These table IDs share numbers with the PIDs above (PAT 0, CAT 1) but belong to the table_id
     * field, a separate space; NIT_AID 64 likewise equals NETWORK_NAME_DESCRIPTOR 0x40 without
     * meaning the same thing.
     */
    public static final int PAT_ID = 0;
    public static final int CAT_ID = 1;
    public static final int PMT_ID = 2;
    public static final int TSDT_ID = 3;

    public static final int NIT_AID = 64;
    public static final int NIT_OID = 65;

    public static final int SDT_AID = 66;
    public static final int SDT_OID = 70;

    public static final int BAT_ID = 74;
    public static final int EIT_AID = 78;
    public static final int EIT_OID = 79;
    public static final int TDT_ID = 112;
    public static final int TOT_ID = 115;
    public static final int CABLE_DES_LEN = 11;
    public static final int TAG_HEAD_LEN = 2;
    public static final int LENGTH_LEN = 2;
    public static final int STBID_LEN = 2;
    /**
     * 71 is 0x47, the sync byte that opens every 188-byte transport stream packet
     * (PACKETS_LENGTH).
     */
    public static final int SYS_BYTE = 71;
    public static final int UNT_PID = 1500;
    public static final int UNT_TABLE_ID = 75;
    public static final int PACKETS_LENGTH = 188;
    public static final int TABLE_POSITION_INDEX = 5;
    public static final int SECTION_LENGTH_INDEX = 7;
    public static final int NETWORK_DESCRIPTORS_POSITION_LENGTH = 15;
    public static final int NETWORK_DESCRIPTORS_POSITION_LENGTH_INDEX = 14;
    public static final int ORIGINALNETWORK_DATA_LENGTH = 7;
    public static final int SECTION_LENGTH_POSITION = 8;
    public static final int CRC32_LENGTH = 4;
    public static final int HEAD_LENGTH = 4;
    public static final int INDEX_START_POSITION = 1;
    public static final int ACTION_TYPE = 1;
    public static final int OUI_HASH = 0xFF;

    /**
     * Powers of two, so they can be combined with | and tested with &: KERNEL | CA is 6, and 6 &
     * CA is non-zero while 6 & WEB_BROWSER is zero.
     */
    public static final int WEB_BROWSER = 1;
    public static final int KERNEL = 2;
    public static final int CA = 4;
    public static final int BOOT_LOADER_VER = 8;
    public static final int LOADER_VER = 16;

    public static final int LOADER_DOWNLOAD_MODE_FLASH_SIZE = 0xc;
    public static final int LOADER_DOWNLOAD_MODE_FLASH_SIZE1 = 0x10;
    public static final int TS_PART_MAX_NUM = 256;
    public static final int RESERVED_DATA_LEN = 11;
    /**
     * The 64 variants exceed the 32 ones by fixed amounts: 3654 - 3650 = 4 here, and 55 - 47 = 8
     * for the control info sizes below.
     */
    public static final int LOADER_DOWNLOAD_PARTITION_MODE_FLASH_MAX_SIZE_32 = 3650;
    public static final int LOADER_DOWNLOAD_PARTITION_MODE_FLASH_MAX_SIZE1_32 = 4674;
    public static final int LOADER_DOWNLOAD_PARTITION_MODE_FLASH_MAX_SIZE_64 = 3654;
    public static final int LOADER_DOWNLOAD_INFO_SIZE = 29;
    public static final int DOWNLOAD_PARTITION_CONTROL_INFO_FLASH_SIZE_32 = 47;
    public static final int DOWNLOAD_PARTITION_CONTROL_INFO_FLASH_SIZE_64 = 55;
    public static final int DOWNLOAD_PARTITION_CONTROL_INFO_FILE_SIZE = 32;
    public static final int DOWNLOAD_PARTITION_HEADTOP_SIZE = 2;
    public static final int G_DownloadGroupId = 2;
    /**
     * 0x1E000000 is 503,316,480 bytes, that is 480 × 1024 × 1024.
     */
    public static final long FILE_PART_SIZE_480 = 0x1E000000L;
    /**
     * 4*1024*1024 is worked out in int as 4,194,304, which fits, and only then widened to long;
     * the same form for a size over 2 GiB would overflow before widening.
     */
    public static final long BLOCKSIZE = 4*1024*1024;

    /**
     * Key of the Java system property for the default charset, read with
     * System.getProperty(FILEENCODING); it is the key, not an encoding name.
     */
    public static final String FILEENCODING = "file.encoding";
}
