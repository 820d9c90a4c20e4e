/*
 * Gathers shared numeric constants: packet, section and header sizes, table and message ids,
 * buffer sizes and tuning defaults, plus UI values for a shared colour and a minimum window size.
 * Several values are built from others at compile time. Loading the class needs SWT on the
 * classpath because of the Color field.
 */
package com.quanenix.loader.struct.ssu;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class SsuConstants {
	public static final int SIZE_188 = 188;
	public static final int HEAD_SIZE = 8;
	public static final int DATAHEAD_SIZE = 4;

	public static final int DATAHEAD_INDEX = 3;
	/**
	 * 188 * 22 = 4136 bytes.
	 */
	public static final int SIZE_BUFFER_188 = SIZE_188 * 22;
	public static final long BLOCK_SIZE = 4066;
	/**
	 * 4066 * 10 = 40660.
	 */
	public static final long TEMP_BLOCK_SIZE = BLOCK_SIZE * 10;
	public static final int MAX_SINGLE_PARTITION_UPGRADE_STREAM_BYTES = 260177920;

	public static final int NIT_TABLE_ID = 0x40;

	public static final int BAT_TABLE_ID = 0x4a;

	/**
	 * DSI and DII share table id 0x3b. A section with that id can only be told apart by its
	 * message id, DSI_MESSAGE_ID or DII_MESSAGE_ID.
	 */
	public static final int DSI_TABLE_ID = 0x3b;
	public static final int DII_TABLE_ID = 0x3b;

	public static final short DDB_TABLE_ID = 0x3c;

	public static final int DSI_MESSAGE_ID = 0x1006;
	public static final int DII_MESSAGE_ID = 0x1002;
	public static final int DDB_MESSAGE_ID = 0x1003;


	public static final int HARDWARE_TYPE = 0x01;

	public static final int SOFTWARE_TYPE = 0x02;

	public static final long StartSn_Type = 0x40;

	public static final long EndSn_Type = 0x41;

	public static final int POINTERFILD = 1;

	public static final int SECTION_HEADER_TOP = 3;

	public static final int SECTION_HEADER_BOTTOM = 5;

	/**
	 * 3 + 5 = 8.
	 */
	public static final int SECTION_HEADER = SECTION_HEADER_TOP
			+ SECTION_HEADER_BOTTOM;

	public static final int CRC_LENGTH = 4;
	public static final int DESCRIPTOR_COUNT = 4;
	public static final int GROUP_DESCRIPTION_NUMBER = 1;
	/**
	 * 240 << 20 = 251658240 (240 MiB). It is computed in int and then widened to long, and it
	 * still fits in int.
	 */
	public static final long FILE_PART_SIZE_240 = 240 << 20;

	public static final int DESCRIPTOR_LENGTH = 57;

	public static final int OUI_DATA_TENGTH = 48;

	/**
	 * 0x100000 = 1048576 bytes, that is 1 MiB.
	 */
	public static final int CRC_BUFFER_SIZE = 0x100000;

	public static final int USB_BUFFER_SIZE = 0x100000;

	public static final int SECTION_BUFFER_SIZE = 184;

	public static final int FREQUENCY = 674000;

	public static final int SYMBOLRATE = 6875000;

	/**
	 * Created once when the class loads, with a null device, and shared by every caller, so
	 * disposing it would affect all of them.
	 */
	public static final Color white = new Color(null, new RGB(255, 255, 255));
	public static final int MINWIDTH = 1750;
	public static final int MINHEIGHT = 1000;
}
