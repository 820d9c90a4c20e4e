/*
 * Writes an MPEG-2 transport stream upgrade file from a list of part files, keeping its
 * configuration and build results in static fields. createPackage copies versions, serial range,
 * download PID and table id from the UpgradeInfo. fillFileDataStruct then cuts each file into
 * 992-byte sections and computes per-file and running CRCs; later sections read the part list,
 * magic number and total CRC it leaves, so it must run first. Each file section becomes a datagram
 * section. Every dataPackage sections these are preceded by the download-control section and one
 * partition section per part, each written twice, and all sections are split into 188-byte TS
 * packets padded with 0xFF.
 */
package com.quanenix.loader.util;

import com.quanenix.loader.Log.Log;
import com.quanenix.loader.Messages;
import com.quanenix.loader.controler.Builder;
import com.quanenix.loader.controler.GlobleControler;
import com.quanenix.loader.struct.CableMode;
import com.quanenix.loader.struct.CodeDownloadDescriptor;
import com.quanenix.loader.struct.DbFrontEnd;
import com.quanenix.loader.struct.DeliverySysDescriptor;
import com.quanenix.loader.struct.DownloadMode;
import com.quanenix.loader.struct.HeadTsPacket;
import com.quanenix.loader.struct.LoaderDatagramData;
import com.quanenix.loader.struct.LoaderDownloadControl;
import com.quanenix.loader.struct.LoaderDownloadInfo;
import com.quanenix.loader.struct.LoaderDownloadPartitionControl;
import com.quanenix.loader.struct.LoaderDownloadPartitionControlInfoFlash;
import com.quanenix.loader.struct.LoaderDownloadPartitionModeFlash;
import com.quanenix.loader.struct.LoaderPartDesc;
import com.quanenix.loader.struct.NetworkNameDescriptor;
import com.quanenix.loader.struct.NitSection;
import com.quanenix.loader.struct.PartFile;
import com.quanenix.loader.struct.SectionHead;
import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.struct.UpgradeInfo;
import com.quanenix.loader.struct.ssu.SsuUpgradeInfo;
import com.quanenix.loader.util.ssu.SsuPackageOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.ui.WorkbenchEncoding;

/**
 * Configuration and intermediate results live in static fields, so every instance and every
 * createPackage call reads and overwrites the same values; only the continuity counter and the
 * datagram packet buffer belong to the instance.
 */
public class SOCTTsPackageBuilder implements Builder {

	public final static String UPGRADE_FILE_NAME = "packer.ts"; //$NON-NLS-1$

	/**
	 * When true, the partition info inside the download-control section ends with an 11-byte
	 * block: tag 1, length 8, the total data CRC and the magic number.
	 */
	private static boolean TOTAL_DATA_CRC_ENBALE = true;

	/**
	 * Width of a big-endian u16 field; also the size of the reserved-length field counted by
	 * SEC_RESERVED_DATA_LEN.
	 */
	private static final int SIZE_OF_U16 = 2;

	/**
	 * Four bytes for the magic number; the section builders reuse it as the length of each
	 * trailing CRC32.
	 */
	public static final int MAGICNUM_SIZE = 4;

	/**
	 * Only MODE_FLASH leads to the partition info being built in fillDownloadControlDownInfo.
	 */
	private static DownloadMode enDownloadMode = DownloadMode.MODE_FLASH;

	/**
	 * Sum of part file sizes, accumulated while one download-control section is built and set back
	 * to 0 at its end, so rebuilding the section does not add the sizes twice.
	 */
	private static long g_u32DataTotleLen = 0;

	/**
	 * Running CRC over all part files, seeded with 0xFFFFFFFF and advanced file by file in
	 * fillFileDataStruct; written into the reserved block of the download-control section.
	 */
	private static int g_u32DataCrc = 0;
	/**
	 * Replaced by a random value at the start of each build; its low 32 bits are written into
	 * every datagram section and into the control section's reserved block.
	 */
	private static long g_u32DataMagicNum = 0xAABBCCDD;
	/* length of the reserved data in each section */
	private static int g_u16SecResvDataLen = 0;

	/* default software version */
	private static long g_appVersion = 0x01010101;
	/**
	 * Written as the software version of the download-control section and, narrowed to a byte, as
	 * the version number of the NIT section header.
	 */
	private static long g_softwareVersion = 0x01010101;

	public static long getG_softwareVersion() {
		return g_softwareVersion;
	}

	public static void setG_softwareVersion(long g_softwareVersion) {
		SOCTTsPackageBuilder.g_softwareVersion = g_softwareVersion;
	}

	/* default factory id */
	private static long g_FactoryIdFlag = 3;

	public static long getG_FactoryIdFlag() {
		return g_FactoryIdFlag;
	}

	public static void setG_FactoryIdFlag(long g_FactoryIdFlag) {
		SOCTTsPackageBuilder.g_FactoryIdFlag = g_FactoryIdFlag;
	}

	/* default hardware version code */
	private static long g_HardwareVersion = 1;

	public static long getG_HardwareVersion() {
		return g_HardwareVersion;
	}

	public static void setG_HardwareVersion(long g_HardwareVersion) {
		SOCTTsPackageBuilder.g_HardwareVersion = g_HardwareVersion;
	}

	/* default start 0 */
	private static long g_start_sn = 0;

	public static long getG_start_sn() {
		return g_start_sn;
	}

	public static void setG_start_sn(long g_start_sn) {
		SOCTTsPackageBuilder.g_start_sn = g_start_sn;
	}

	/* default end -1 */
	private static long g_end_sn = -1;

	public static long getG_end_sn() {
		return g_end_sn;
	}

	public static void setG_end_sn(long g_end_sn) {
		SOCTTsPackageBuilder.g_end_sn = g_end_sn;
	}

	/* default date*/
	private static long g_download_date = 0x20090101;

	/* frequency frontend data */
	private static DbFrontEnd g_struFrontend;

	/**
	 * Null until createPackage creates a fresh front end; the section builders read its table id
	 * and PID, so none of them may run before that.
	 */
	public static DbFrontEnd getG_struFrontend() {
		return g_struFrontend;
	}

	public static void setG_struFrontend(DbFrontEnd g_struFrontend) {
		SOCTTsPackageBuilder.g_struFrontend = g_struFrontend;
	}

	// the current part files to be packed
	private static List<PartFile> partFiles;

	// the number of partitions
	private static short partitionNum;

	/**
	 * @return the partFiles
	 */
	public static List<PartFile> getPartFiles() {
		// Null until createPackage stores the result of fillFileDataStruct; the partition and
		// control builders index into it by partition number.
		return partFiles;
	}

	/**
	 * @param partFiles the partFiles to set
	 */
	public static void setPartFiles(List<PartFile> partFiles) {
		SOCTTsPackageBuilder.partFiles = partFiles;
	}

	public static short getPartitionNum() {
		return partitionNum;
	}

	public static void setPartitionNum(int partitionNum) {
		// Narrowed to short; createPackage rejects more than 256 files, so the count fits.
		SOCTTsPackageBuilder.partitionNum = (short) partitionNum;
	}

	/**
	 * Set from the global controller at the start of each build; selects 4-byte start and end
	 * addresses in partition sections and a 4-byte total size in the control section.
	 */
	private static boolean is32Bit;

	/**
	 * When set, addresses in the control section's part descriptors take 8 bytes (18-byte
	 * descriptors) and partition sections gain a name and a verify tag.
	 */
	private static boolean is64Bit;

	/**
	 * 32位地址
	 * @param b
	 */
	public static void setIs32Bit(boolean b) {
		is32Bit = b;
	}

	public static boolean isIs32Bit() {
		return is32Bit;
	}

	/**
	 * 64位地址
	 * @param b
	 */
	public static void set64Bit(boolean b) {
		is64Bit = b;
	}

	public static boolean is64Bit() {
		return is64Bit;
	}

	/** continuity counter of the TS packets written so far */
	private int count = 0;

	/** read buffer for the data of one section */
	static byte[] tempSectionData = new byte[992];

	/** buffer the TS packets of one datagram section are built in before being written to file at once */
	private byte[] tempByte = new byte[1024 * 6];

	/**
	 * Get a random long value used as guid
	 * 
	 * @return          Randmon long Value
	 */
	private static long getRandomU32() {
		// Builds a 32-bit value from two random ints: the low 16 bits of the first, and the low 16
		// bits of the second moved into the upper half.
		int r1;
		int r2;
		long guid;

		// Seeded from the current time, so two builds started in the same millisecond get the same
		// value.
		Random r = new Random(System.currentTimeMillis());

		r1 = r.nextInt();
		r2 = r.nextInt();

		// lower 16 bits of r1, lower 16 bits of r2 shifted into the upper half
		guid = (r1 & 0xffff) | ((r2 << 16) & 0xffff0000);

		// The int expression is widened to long with sign extension; every caller casts it back to
		// int, so only the low 32 bits reach the file.
		return guid;
	}

	/**
	 * Bytes taken by the reserved area of a datagram section: the 2-byte length field plus
	 * g_u16SecResvDataLen bytes, so 2 with the default of 0.
	 */
	private static int SEC_RESERVED_DATA_LEN() {
		return SIZE_OF_U16 + g_u16SecResvDataLen;
	}

	/**
	 * put four byte into buffer
	 */
	private static int putFourByte(int value, byte[] buffer, int offset) {
		// Stores the value big-endian, so 0x12345678 becomes 12 34 56 78, and returns the offset
		// after the four bytes so calls can be chained.
		buffer[offset] = (byte) ((value & 0xFF000000) >>> 24);
		buffer[offset + 1] = (byte) ((value & 0x00FF0000) >>> 16);
		buffer[offset + 2] = (byte) ((value & 0x0000FF00) >>> 8);
		buffer[offset + 3] = (byte) ((value & 0x000000FF));
		return offset + 4;
	}

	/**
	 * Returns CANCEL_STATUS when validation fails, the file can't be opened or the monitor is
	 * cancelled; in the last case the finally block deletes the partial file. Write and close
	 * failures surface as LoaderException.
	 */
	@Override
	public IStatus createPackage(List<UpgradeFileInfo> files, UpgradeInfo info, String strFilePathName,
			IProgressMonitor monitor) throws IOException, LoaderException {
		boolean success;
		int lenDatagram = 0;

		log("(SOCT TS package) start package...");

		monitor.setTaskName("Validate upgrade file list..");

		// The flags must be set before any section is built, because length counts and address
		// widths further down depend on them.
		setIs32Bit(GlobleControler.intance.is32Bit());
		set64Bit(GlobleControler.intance.is64Bit());

		log("(SOCT TS package) is32Bit..." + is32Bit);
		log("(SOCT TS package) is64Bit..." + is64Bit);

		// Passes 480 MiB as the bound to the validation; a false result returns before the output
		// file is touched.
		success = FileHelper.validateUpdateFilesList(files, 480 * 1024 * 1024L);
		log("Validate result:" + "\t" + success);
		if (!success) {
			return Status.CANCEL_STATUS;
		}

		log("Analysis of the part file");
		monitor.setTaskName("Analysis of the part file");

		// The same bound is passed when building the list of files actually burned; the size of
		// this list, not of the input, becomes the partition count.
		files = FileHelper.getRealBurnFileList(files, 480 * 1024 * 1024L);
		log("File number:" + files.size());

		// More than 256 part files are rejected; 256 descriptors is also what the control
		// section's partition info buffer is sized for.
		if (256 < files.size()) {
			throw new LoaderException(String.format(Messages.LoaderComposite_MaxPartFile, Integer.valueOf(256)));
		}

		// Work units: 5 + 5 + 10 before the loop, 20 plus 80 of sub-progress per file, and 20 in
		// the finally block, adding up to 100 per file plus 40.
		monitor.beginTask("Packaged part files", 100 * files.size() + 20 + 20);

		// start package

		setG_softwareVersion(info.getSoftwareVersion());
		// These statics end up in the download info of every control section.
		setG_FactoryIdFlag(info.getManufacturerId());
		setG_HardwareVersion(info.getHardwareVersion());
		setG_start_sn(info.getStartSn());
		setG_end_sn(info.getEndSn());

		// A new front end per build; of its fields only the PID and the table id are read in this
		// class.
		setG_struFrontend(new DbFrontEnd());

		// frequency frontend data
		getG_struFrontend().setU32Frequency(674000);
		getG_struFrontend().setU32SymbolRate(6875000); // 6875KHz 
		getG_struFrontend().setEnModulation(CableMode.valueOf(2));
		// The PID goes into every TS packet header, the table id into the partition and datagram
		// sections.
		getG_struFrontend().setU16TsPID((short) info.getDownloadPid());
		getG_struFrontend().setU8TableID((byte) info.getDownloadTableId());

		monitor.worked(5);

		// transhead data

		// 0xFF padding for the unused payload of a TS packet (184 bytes each)
		byte[] tsBuffer = new byte[184];
		// Read offset into a section buffer; it is reset to 0 for each section, because each
		// buffer holds just that one section.
		int oldLen = 0; // offset of the section data to start the TS packets from
		int lenDownloadCtrl = 0;
		int lenPartInfo = 0;

		// These holders are reused: each repetition of the control and partition sections refills
		// them with new buffers.
		LoaderDownloadControl struDownloadControl = new LoaderDownloadControl();
		LoaderDownloadPartitionControl struDownloadPartControl = new LoaderDownloadPartitionControl();
		HeadTsPacket strHeadTsPack = new HeadTsPacket();

		long[] dataBase;
		long sectionNum = 0;

		// Fixed header fields; the PID is set per part, while the start flag and the continuity
		// counter are rewritten for every packet by fillTsPackage.
		strHeadTsPack.setSynByte((byte) 0x47);
		strHeadTsPack.setTransportErrorIndicator1((byte) 0);
		strHeadTsPack.setPayloadUnitStartIndicator1((byte) 1);
		strHeadTsPack.setTransportPriority1((byte) 0);
		strHeadTsPack.setTransportScramblingControl2((byte) 0);
		strHeadTsPack.setAdaptationFieldControl2((byte) 1); // "01" - No adaptation_field, payload only 

		// Source of the 0xFF stuffing that pads the last packet of each section to 184 payload
		// bytes.
		Arrays.fill(tsBuffer, (byte) 0xFF);

		// Any earlier file of this name is deleted first; a null stream means the file can't be
		// written.
		RandomFileOutputStream out = newOutputStream(strFilePathName);

		if (out == null) {
			return Status.CANCEL_STATUS;
		}

		monitor.worked(5);

		// Interval, in sections, at which the control and partition sections are repeated; it is
		// used as a modulus, so it must be positive.
		int dataPackage = info.getDataPackage();

		try {

			monitor.setTaskName("Compute all of part file crc");
			// 计算每个PartFile的sectionNum、lastDiagramDataLength、diagramNum和CRC
			setPartFiles(fillFileDataStruct(files));
			// Returning here still passes through the finally block, which closes the stream and
			// deletes the output.
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			monitor.worked(10);

			// One partition per entry of the part list; descriptors and partition sections are
			// indexed by this number.
			setPartitionNum(getPartFiles().size());

			monitor.setTaskName("Package Part file..");

			// Parts are written one after another in list order, each as its datagram sections
			// with the control information interleaved.
			for (int iPartNum = 0; iPartNum < getPartitionNum(); iPartNum++) {
				PartFile partFile = getPartFiles().get(iPartNum);

				// Section count, data length of the last section and datagram count, handed to
				// loadingDiagramData for each section of this part.
				dataBase = new long[] { partFile.getSectionNum(), partFile.getLastDiagramDataLength(),
						partFile.getDatagramNum() };

				// Every part uses the same PID from the front end.
				strHeadTsPack.setPid13(getG_struFrontend().getU16TsPID());

				monitor.worked(20);

				sectionNum = dataBase[0];
				SubProgressMonitor subProgressMonitor = null;
				try {
					// Takes 80 of the main monitor's units and spreads them over this part's
					// sections, one per section.
					subProgressMonitor = new SubProgressMonitor(monitor, 80, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
					subProgressMonitor.beginTask("", (int) sectionNum);
					subProgressMonitor.setTaskName("Package all information to ts file...");

					// A part with no sections writes nothing, not even control or partition
					// sections.
					for (int i_u32SecNumPartInfo = 0; i_u32SecNumPartInfo < sectionNum; i_u32SecNumPartInfo++) {
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						// download control and partition sections are repeated every dataPackage sections
						if ((i_u32SecNumPartInfo % dataPackage) == 0)//deals with the downloadcontrol 
						{
							if (monitor.isCanceled()) {
								return Status.CANCEL_STATUS;
							}
							// Rebuilt from static state at each repetition; because
							// g_u32DataTotleLen is reset after every build of it, each repetition
							// carries the same total size.
							fillDownloadControlSecContext(struDownloadControl);

							oldLen = 0;
							lenDownloadCtrl = struDownloadControl.getSecLen();
							// each control section is written twice
							for (int i = 0; i < 2; i++) {
								// The returned counter is fed into the next call, so packets of
								// consecutive sections continue one sequence.
								count = fillTsPackage(out, strHeadTsPack, struDownloadControl.getSecBufAddr(), oldLen, lenDownloadCtrl,
										count, tsBuffer);
								if (monitor.isCanceled()) {
									return Status.CANCEL_STATUS;
								}
							}
							// After the control section comes one partition section for every
							// partition of the package, not only for the current part.
							for (int i_u32SectionPartDes = 0; i_u32SectionPartDes < getPartitionNum(); i_u32SectionPartDes++) {
								if (monitor.isCanceled()) {
									return Status.CANCEL_STATUS;
								}
								fillDownloadPartitionSecContext(struDownloadPartControl, i_u32SectionPartDes);
								oldLen = 0;
								lenPartInfo = struDownloadPartControl.getSecLen();

								// each partition section is written twice
								for (int i = 0; i < 2; i++) {
									count = fillTsPackage(out, strHeadTsPack, struDownloadPartControl.getSecBufAddr(), oldLen, lenPartInfo,
											count, tsBuffer);

									if (monitor.isCanceled()) {
										return Status.CANCEL_STATUS;
									}
								}
							}
						}
						// A fresh datagram for every section; fragment 0 holds the whole section
						// buffer.
						LoaderDatagramData struDatagram = new LoaderDatagramData();

						loadingDiagramData(struDatagram, partFile, iPartNum, i_u32SecNumPartInfo, dataBase);

						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}

						oldLen = 0;
						// Total section length, at most 1018 bytes: 9 header, 9 data head, 992
						// data, 4 data CRC and 4 section CRC.
						lenDatagram = struDatagram.getStruLoaderDatagramFrag()[0].getSecLen();

						Arrays.fill(tempByte, (byte) 0);
						// Packets are built in memory and written in one call; 1018 bytes need 6
						// packets, 1128 bytes, inside the 6144-byte buffer.
						int[] temp = fillTsPackage(tempByte, strHeadTsPack, struDatagram.getStruLoaderDatagramFrag()[0]
								.getSecBufAddr(), oldLen, lenDatagram, count, tsBuffer);

						// temp holds the advanced continuity counter and the number of bytes
						// built.
						count = temp[0];
						int len = temp[1];

						// A failed write closes the stream before the LoaderException is thrown.
						try {
							out.write(tempByte, 0, len);
						} catch (Exception e) {
							closeStream(out);
							throw new LoaderException(Messages.TsPackageBuilder_CreateError);
						}
						// Flushed after every datagram section.
						fflush(out);

						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						subProgressMonitor.worked(1);
					}
				} finally {
					if (subProgressMonitor != null) {
						subProgressMonitor.done();
					}
				}
			}
		} finally {
			// Runs on success, on cancellation and on exceptions: the stream is closed and, if the
			// monitor was cancelled, the partial file is removed.
			monitor.worked(20);
			try {
				out.close();

				//if cancel this op, delete write file
				if (monitor.isCanceled()) {
					FileUtil.deleteFile(strFilePathName);
				}
			} catch (Exception e) {
				throw new LoaderException(Messages.TsPackageBuilder_CreateError);
			}
		}

		return Status.OK_STATUS;
	}

	/**
	 * Builds the datagram section for one section of one part: opens the part file, fills the
	 * section header, copies up to 992 data bytes with their own CRC, and ends with a CRC over the
	 * section from the table id on. Sections are grouped into datagrams of 8, so section i belongs
	 * to datagram i / 8 + 1 at position i % 8 + 1.
	 */
	private static void loadingDiagramData(LoaderDatagramData struDatagram, PartFile partFile, int iPartNum,
			int i_u32SecNumPartInfo, long[] dataBase) {

		long lastDiagramDataLength;
		// Data bytes in every section but the last; also the stride between the file offsets of
		// consecutive sections.
		int maxDiagramDatalength = 992;
		// Pointer byte, table id, two length bytes and the five header bytes after them, as
		// written by fillSecHead.
		int u32SectionHeadLen = 9;
		// 数据头部的长度
		int u32DataTopSize = 7 + SEC_RESERVED_DATA_LEN();

		// The section ends with two CRCs of this size: one over the data, one over the section.
		int u32CRClen = MAGICNUM_SIZE;
		long sectionNum;
		long diagramNum;
		long tempDataLength;

		sectionNum = dataBase[0];
		lastDiagramDataLength = dataBase[1];
		diagramNum = dataBase[2];

		RandomAccessFile fileConetent = null;

		try {
			fileConetent = new RandomAccessFile(new File(partFile.getFileName()), "r");

			struDatagram.newLoaderDatagram(1);
			struDatagram.setU32DatagramFragNum((int) sectionNum);

			short u8LastSectionNum = 0;
			short u8TableId = (short) getG_struFrontend().getU8TableID();
			// 计算当前section是否是当前DATAGRAM的最后一个section
			if (((i_u32SecNumPartInfo / 8) + 1) < diagramNum) // 处于中间位置
			{
				// Every datagram before the last is full, holding 8 sections.
				u8LastSectionNum = 8;
			} else { // 处于尾部，那么u8LastSectionNum=(sectionNum%8)
				// For the last datagram the count is the remainder: with 12 sections, sections 8
				// to 11 form datagram 2 and 12 % 8 gives 4; with 16 sections the remainder 0 maps
				// to 8.
				u8LastSectionNum = (short) ((sectionNum % 8) == 0 ? 8 : (sectionNum % 8));
			}

			// The table id extension carries the 1-based datagram number and the section number
			// the part index plus one.
			fillDownloadDatagramSecHead(struDatagram.getStruLoaderDatagramFrag()[0].getStSecHead(), u8TableId,
					(i_u32SecNumPartInfo / 8) + 1, (short) iPartNum, u8LastSectionNum);

			// Only the part's final section uses the shorter length; a 2000-byte file gives
			// sections of 992, 992 and 16 bytes.
			if ((sectionNum - 1) == i_u32SecNumPartInfo) {
				tempDataLength = lastDiagramDataLength;
			} else {
				tempDataLength = maxDiagramDatalength;
			}

			// For a full section 9 + 9 + 992 + 8 = 1018 bytes.
			int u32TotleLen = (int) (u32SectionHeadLen + u32DataTopSize + tempDataLength + (u32CRClen * 2));

			struDatagram.getStruLoaderDatagramFrag()[0].setSecBufAddr(new byte[u32TotleLen]);

			memset(struDatagram.getStruLoaderDatagramFrag()[0].getSecBufAddr(), 0, u32TotleLen);

			struDatagram.getStruLoaderDatagramFrag()[0].setSecLen(u32TotleLen);
			// The section length excludes the pointer byte, the table id and the two length bytes,
			// hence minus 4; 1018 gives 1014.
			struDatagram.getStruLoaderDatagramFrag()[0].getStSecHead().setSectionLength12((short) (u32TotleLen - 4));

			/* fill all data struct to datagram buffer */
			fillSecHead(struDatagram.getStruLoaderDatagramFrag()[0].getStSecHead(), struDatagram.getStruLoaderDatagramFrag()[0]
					.getSecBufAddr());

			int u32CrcVal;
			// Data follows the 9-byte header and is read from file offset i * 992.
			fillDownloadDatagramData(struDatagram.getStruLoaderDatagramFrag()[0].getSecBufAddr(), u32SectionHeadLen, fileConetent,
					i_u32SecNumPartInfo * 992L, (short) ((i_u32SecNumPartInfo % 8) + 1), (int) tempDataLength,
					tempSectionData);

			// 计算crc,值放入Crc变量
			u32CrcVal = Crc32.compute(struDatagram.getStruLoaderDatagramFrag()[0].getSecBufAddr(), 1, u32TotleLen - 1 - u32CRClen);
			// The section CRC covers the table id through the data CRC and fills the last 4 bytes.
			alterU32ToU8(struDatagram.getStruLoaderDatagramFrag()[0].getSecBufAddr(), u32TotleLen - u32CRClen, u32CrcVal);
		} catch (FileNotFoundException e) {

		} finally {
			try {
				if (fileConetent != null) {
					fileConetent.close();
				}
			} catch (IOException e) {
				// Do nothing
			}
		}

		return;
	}

	/**
	 * Delete the old package file and open a new output stream for it
	 * 
	 * @param strFilePathName String
	 * @return RandomFileOutputStream, or null when the file can not be written
	 */
	private static RandomFileOutputStream newOutputStream(String strFilePathName) throws FileNotFoundException,
			LoaderException {

		// The old file is removed before the writability check, so a null return also leaves no
		// earlier package behind.
		FileUtil.deleteFile(strFilePathName);

		// A false result makes the caller return CANCEL_STATUS; a stream that fails to open raises
		// LoaderException instead.
		if (!FileUtil.canWriteFile(strFilePathName, Messages.TsPackageBuilder_CreateError)) {
			return null;
		}

		RandomFileOutputStream fp = null;
		try {
			fp = new RandomFileOutputStream(strFilePathName);
		} catch (Exception e) {
			throw new LoaderException(Messages.TsPackageBuilder_CreateError);
		}

		return fp;
	}

	/**
	 * Plain copy; offsets and length must fit both arrays, or System.arraycopy throws.
	 */
	public static void writeByte(byte[] src, int srcPos, byte[] dest, int destPos, int length) {

		System.arraycopy(src, srcPos, dest, destPos, length);

	}

	/*
	 *  Ts Header (hold the first 4 bytes of a TS_PACKET)
	 */
	private static void construct_TsHead(byte[] out, HeadTsPacket pstrHeadTsPak, int destPos) throws LoaderException {
		// Writes the 4-byte TS header into the array at destPos. Example: PID 0x100 with the start
		// flag set and counter 3 gives 47 41 00 13.
		byte[] headBuf = new byte[4];
		headBuf[0] = pstrHeadTsPak.getSynByte();
		// Error flag in bit 7, start flag in bit 6, priority in bit 5, PID bits 12 to 8 in the low
		// five bits.
		headBuf[1] = (byte) (0 | (pstrHeadTsPak.getTransportErrorIndicator1() << 7)
				| (pstrHeadTsPak.getPayloadUnitStartIndicator1() << 6) | (pstrHeadTsPak.getTransportPriority1() << 5) | ((pstrHeadTsPak
				.getPid13() >>> 8) & 0x1F));

		headBuf[2] = (byte) (pstrHeadTsPak.getPid13() & 0xFF);

		// Scrambling control in bits 7 and 6, adaptation field control in bits 5 and 4, continuity
		// counter in the low nibble.
		headBuf[3] = (byte) (0 | (pstrHeadTsPak.getTransportScramblingControl2() << 6)
				| (pstrHeadTsPak.getAdaptationFieldControl2() << 4) | pstrHeadTsPak.getContinuityCounter4());

		writeByte(headBuf, 0, out, destPos, headBuf.length);

	}

	/*
	 * builds the TS packets of one section into a byte array,
	 * returns the new continuity counter and the number of bytes built
	 */
	private static int[] fillTsPackage(byte[] fp, HeadTsPacket strHeadTsPak, byte[] pTmp, int pTempOffset, int lenDownloadCtrl,
			int count, byte[] tsBuf) throws LoaderException, IOException {
		// Here pTempOffset is the write position in fp and oldLen the read position in pTmp, so a
		// caller's offset of 0 puts the first header at 0 and the payload at 4. A section of n
		// bytes yields ceil(n / 184) packets of 188 bytes, and one packet when n is 0.
		int oldLen = 0;

		/* the continuity counter runs in the range of 0~15 */
		strHeadTsPak.setContinuityCounter4((byte) (count++ & 0xF));
		// The counter is used, then incremented and wrapped from 16 to 0: a count of 15 puts 15 in
		// the header and leaves 0 for the next packet.
		if (count > 15) {
			count = 0;
		}

		strHeadTsPak.setPayloadUnitStartIndicator1((byte) 1);

		// The first packet keeps the start flag set above; later packets clear it.
		construct_TsHead(fp, strHeadTsPak, 0);
		pTempOffset += 4;

		/* if the one section is too long, we should split it */
		if (lenDownloadCtrl > 184) {
			// Each pass emits 184 payload bytes and the header of the next packet; 1018 bytes take
			// five passes and leave 98.
			while (lenDownloadCtrl > 184) {
				writeByte(pTmp, oldLen, fp, pTempOffset, 184);

				lenDownloadCtrl -= 184;
				oldLen += 184;

				strHeadTsPak.setContinuityCounter4((byte) (count++ & 0xF));
				if (count > 15) {
					count = 0;
				}
				strHeadTsPak.setPayloadUnitStartIndicator1((byte) 0);
				pTempOffset += 184;
				construct_TsHead(fp, strHeadTsPak, pTempOffset);
				pTempOffset += 4;
			}

			/* write the remain data to stream */
			writeByte(pTmp, oldLen, fp, pTempOffset, lenDownloadCtrl);
			pTempOffset += lenDownloadCtrl;

			// Pads the final packet: 98 data bytes get 86 bytes of 0xFF. A remainder of exactly
			// 184 gets no padding.
			writeByte(tsBuf, 0, fp, pTempOffset, (184 - lenDownloadCtrl));
			pTempOffset += (184 - lenDownloadCtrl);
		} else {
			/* in this condition, all of the section's data can be filled with one TS payload */
			writeByte(pTmp, oldLen, fp, pTempOffset, lenDownloadCtrl);
			pTempOffset += lenDownloadCtrl;

			writeByte(tsBuf, 0, fp, pTempOffset, (184 - lenDownloadCtrl));
			pTempOffset += (184 - lenDownloadCtrl);
		}

		// Returns the next counter value and the total bytes built, which is the count the caller
		// writes.
		int[] temp = new int[2];

		temp[0] = count;
		temp[1] = pTempOffset;

		return temp;
	}

	/**
	 * 
	 * @param out
	 * @param strHeadTsPak
	 * @param pTmp
	 * @param lenDownloadCtrl
	 * @param count
	 * @param tsBuf
	 * @return
	 * @throws LoaderException
	 * @throws IOException
	 */
	private static int fillTsPackage(RandomFileOutputStream out, HeadTsPacket strHeadTsPak, byte[] pTmp, int pTempOffset,
			int lenDownloadCtrl, int count, byte[] tsBuf) throws LoaderException, IOException {

		/* the continuity counter runs in the range of 0~15 */
		strHeadTsPak.setContinuityCounter4((byte) (count++ & 0xF));
		// Same packetising as the array version, but straight to the stream; here pTempOffset is
		// the read position in the section buffer.
		if (count > 15) {
			count = 0;
		}

		strHeadTsPak.setPayloadUnitStartIndicator1((byte) 1);

		// Any failure, including a LoaderException from fillTsHead, closes the stream and is
		// reported as LoaderException.
		try {
			fillTsHead(out, strHeadTsPak);

			/* if the one section is too long, we should split it */
			if (lenDownloadCtrl > 184) {
				while (lenDownloadCtrl > 184) {
					out.write(pTmp, pTempOffset, 184);

					lenDownloadCtrl -= 184;

					strHeadTsPak.setContinuityCounter4((byte) (count++ & 0xF));
					if (count > 15) {
						count = 0;
					}
					strHeadTsPak.setPayloadUnitStartIndicator1((byte) 0);

					fillTsHead(out, strHeadTsPak);

					// Advances only the read position; the stream keeps its own write position.
					pTempOffset += 184;
				}

				/* write the remain data to stream */
				out.write(pTmp, pTempOffset, lenDownloadCtrl);

				out.write(tsBuf, 0, (184 - lenDownloadCtrl));
			} else {
				/* in this condition, all of the section's data can be filled with one TS payload */
				out.write(pTmp, pTempOffset, lenDownloadCtrl);

				out.write(tsBuf, 0, (184 - lenDownloadCtrl));
			}
		} catch (Exception e) {
			closeStream(out);
			throw new LoaderException(Messages.TsPackageBuilder_CreateError);
		}

		// Flushed once per section, in addition to the flush after each header in fillTsHead.
		fflush(out);

		// Returned so the caller can pass it into the next section.
		return count;
	}

	/**
	 * @param out
	 */
	private static void fflush(RandomFileOutputStream out) throws LoaderException {
		// Turns an IOException into a LoaderException with the create-error message.
		try {
			out.flush();
		} catch (IOException e) {
			throw new LoaderException(Messages.TsPackageBuilder_CreateError);
		}
	}

	/**
	 * @param out
	 */
	private static void closeStream(RandomFileOutputStream out) {
		// Close errors are ignored so that the LoaderException the caller throws next is the one
		// reported.
		try {
			out.close();
		} catch (IOException e) {
			// Do nothing
		}
	}

	/**
	 * Fills the download info of the control section and serialises its partition info into a byte
	 * array with its own CRC. The partition info holds the total data size, one descriptor per
	 * partition with burn address, size and CRC, a description string and, if enabled, the total
	 * data CRC and magic number. It reads the part list, partition count, width flags and version
	 * statics, so fillFileDataStruct must have run.
	 */
	private static void fillDownloadControlDownInfo(LoaderDownloadInfo pDownloadInfo) {
		int i;
		int u32CrcVal = 0;
		short reserverd_tag = 1;
		int reserverd_data_length = 8;
		// Bytes of tag, length and fixed fields before the optional versions and the hardware
		// string; each key-control bit set adds 4.
		int u32LoaderDownloadInfoLen = 29;
		pDownloadInfo.setDownloadInfoTag((byte) 0xEA);

		pDownloadInfo.setDownloadTableId(getG_struFrontend().getU8TableID());
		// 0x1F sets all five bits tested below, so every optional version is present and the
		// length grows to 29 + 20 = 49.
		pDownloadInfo.setKeyControl((byte) 0x1F);

		pDownloadInfo.setStbManufacturerId((short) getG_FactoryIdFlag());
		pDownloadInfo.setHardwareVer((int) getG_HardwareVersion());
		pDownloadInfo.setSoftwareVer((int) getG_softwareVersion());
		pDownloadInfo.setSerialNumberStart((int) getG_start_sn());
		pDownloadInfo.setSerialNumberEnd((int) getG_end_sn());
		pDownloadInfo.setDownloadDate((int) g_download_date);

		{
			if (1 == (pDownloadInfo.getKeyControl() & 1)) {
				pDownloadInfo.setWebBrowserVer((int) g_appVersion);
				u32LoaderDownloadInfoLen += 4;
			}
			if (2 == (pDownloadInfo.getKeyControl() & 2)) {
				pDownloadInfo.setKernelVer(1);
				u32LoaderDownloadInfoLen += 4;
			}
			if (4 == (pDownloadInfo.getKeyControl() & 4)) {
				pDownloadInfo.setCaVer(1);
				u32LoaderDownloadInfoLen += 4;
			}
			if (8 == (pDownloadInfo.getKeyControl() & 8)) {
				pDownloadInfo.setBootLoaderVer(1);
				u32LoaderDownloadInfoLen += 4;
			}
			if (0x10 == (pDownloadInfo.getKeyControl() & 0x10)) {
				pDownloadInfo.setLoaderVer(1);
				u32LoaderDownloadInfoLen += 4;
			}
		}

		// 40-byte zero-filled field for the hardware name; strlen finds the name's length because
		// the bytes after it stay 0.
		byte[] au8ProductHardName = new byte[40];
		Arrays.fill(au8ProductHardName, (byte) 0);
		String productHardWareName = new String("vendor001");
		memcpy(au8ProductHardName, 0, productHardWareName, 40);
		pDownloadInfo.setHardwareStringLen((byte) strlen(au8ProductHardName));
		pDownloadInfo.setHardwareStringDescriptor(au8ProductHardName);

		if (enDownloadMode == DownloadMode.MODE_FLASH) {
			LoaderDownloadPartitionModeFlash struDLPartitionModeFlash = new LoaderDownloadPartitionModeFlash();
			struDLPartitionModeFlash.setDownloadPartInfoTag((byte) 0xEB);

			struDLPartitionModeFlash.setPartitionCount((byte) getPartitionNum());

			struDLPartitionModeFlash.setReserved((byte) 0xFF);

			// Descriptor bytes: mode, data length, address (8 bytes when 64-bit, else 4), size and
			// CRC, 18 or 14 in all; 3 partitions take 54 or 42.
			int part_descritption_length = 0;
			if (is64Bit()) {
				part_descritption_length = getPartitionNum() * 18;
			} else {
				part_descritption_length = getPartitionNum() * 14;
			}

			struDLPartitionModeFlash.setPartDescritptionLength((short) part_descritption_length);

			for (i = 0; i < getPartitionNum(); i++) {
				struDLPartitionModeFlash.getPartDescritption()[i] = new LoaderPartDesc();

				// The data length counts only address, size and CRC: 16 or 12.
				struDLPartitionModeFlash.getPartDescritption()[i].setDownloadMode((byte) DownloadMode.MODE_FLASH.ordinal());
				if (is64Bit()) {
					struDLPartitionModeFlash.getPartDescritption()[i].setDownloadModeDataLen((byte) 16);
				} else {
					struDLPartitionModeFlash.getPartDescritption()[i].setDownloadModeDataLen((byte) 12);
				}

				PartFile partFile = getPartFiles().get(i);

				struDLPartitionModeFlash.getPartDescritption()[i].getDownloadModeFlash().setDownloadAddr(
						partFile.getBurnAddr());
				struDLPartitionModeFlash.getPartDescritption()[i].getDownloadModeFlash().setDownloadSize(partFile.getFileSize());
				struDLPartitionModeFlash.getPartDescritption()[i].getDownloadModeFlash().setDownloadCrc32(partFile.getCrcValue());

				// total size of all part files
				g_u32DataTotleLen += partFile.getFileSize();
			}

			// Sum of the file sizes added in the loop above.
			struDLPartitionModeFlash.setDownloadDataTotalSize(g_u32DataTotleLen);

			// 40-byte zero-filled description field; the fixed text is copied in and its length
			// found with strlen.
			byte[] au8UpgrdDesInfo = new byte[40];
			memset(au8UpgrdDesInfo, 0, 40);

			String pVersionInfo = new String("product update 2007!");
			memcpy(au8UpgrdDesInfo, 0, pVersionInfo, 40);

			struDLPartitionModeFlash.setDownloadDescriptionLength((byte) strlen(au8UpgrdDesInfo));
			struDLPartitionModeFlash.downloadDescriptionString = au8UpgrdDesInfo;

			// Counts the bytes after the tag and length byte up to the end of the reserved block,
			// without the CRC: 8 fixed bytes (12 when the total size takes 8 bytes), descriptors,
			// description length byte, description and 11 reserved bytes. The sum has to fit in
			// one byte.
			if (is64Bit()) {
				struDLPartitionModeFlash.setDownloadPartInfoLen((byte) (8 + part_descritption_length + 1
						+ struDLPartitionModeFlash.getDownloadDescriptionLength() + 11));
			} else if (isIs32Bit()) {
				struDLPartitionModeFlash.setDownloadPartInfoLen((byte) (8 + part_descritption_length + 1
						+ struDLPartitionModeFlash.getDownloadDescriptionLength() + 11));
			} else {
				struDLPartitionModeFlash.setDownloadPartInfoLen((byte) (12 + part_descritption_length + 1
						+ struDLPartitionModeFlash.getDownloadDescriptionLength() + 11));
			}

			byte[] au8UpgrdPartInfo = null;
			// Sized for 256 descriptors of 18 or 14 bytes plus 66 other bytes, 70 when the total
			// size takes 8 bytes: 10 or 14 leading bytes, the description length, up to 40
			// description bytes, 11 reserved bytes and the CRC.
			if (is64Bit()) {
				au8UpgrdPartInfo = new byte[4674];
				memset(au8UpgrdPartInfo, 0, 4674);
			} else if (isIs32Bit()) {
				au8UpgrdPartInfo = new byte[3650];
				memset(au8UpgrdPartInfo, 0, 3650);
			} else {
				au8UpgrdPartInfo = new byte[3654];
				memset(au8UpgrdPartInfo, 0, 3654);
			}

			/* offset for byte array au8UpgrdPartInfo */
			int offset = 0;

			byte[] pu8Temp = au8UpgrdPartInfo;

			// Layout: tag, length, total size, partition count, reserved 0xFF, descriptor length,
			// descriptors, description length, description, reserved block, CRC.
			pu8Temp[offset++] = struDLPartitionModeFlash.getDownloadPartInfoTag();
			pu8Temp[offset++] = struDLPartitionModeFlash.getDownloadPartInfoLen();
			// The total size takes 4 bytes when either width flag is set and 8 bytes otherwise,
			// which moves the partition count from index 6 to index 10.
			if (is64Bit()) {
				offset = alterU32ToU8(pu8Temp, offset, (int) struDLPartitionModeFlash.getDownloadDataTotalSize());
			} else if (isIs32Bit()) {
				offset = alterU32ToU8(pu8Temp, offset, (int) struDLPartitionModeFlash.getDownloadDataTotalSize());
			} else {
				offset = alterU64ToU8(pu8Temp, offset, struDLPartitionModeFlash.getDownloadDataTotalSize());
			}

			pu8Temp[offset++] = struDLPartitionModeFlash.getPartitionCount();

			pu8Temp[offset++] = struDLPartitionModeFlash.getReserved();

			offset = alterU16ToU8(pu8Temp, offset, (short) struDLPartitionModeFlash.getPartDescritptionLength());

			// Descriptors follow in partition order, matching the part list.
			for (i = 0; i < getPartitionNum(); i++) {
				pu8Temp[offset++] = struDLPartitionModeFlash.getPartDescritption()[i].getDownloadMode();
				pu8Temp[offset++] = struDLPartitionModeFlash.getPartDescritption()[i].getDownloadModeDataLen();

				if (is64Bit()) {
					offset = alterU64ToU8(pu8Temp, offset, struDLPartitionModeFlash.getPartDescritption()[i]
							.getDownloadModeFlash().getDownloadAddr());
				} else {
					offset = alterU32ToU8(pu8Temp, offset, (int) struDLPartitionModeFlash.getPartDescritption()[i]
							.getDownloadModeFlash().getDownloadAddr());
				}
				offset = alterU32ToU8(pu8Temp, offset, (int) struDLPartitionModeFlash.getPartDescritption()[i]
						.getDownloadModeFlash().getDownloadSize());
				offset = alterU32ToU8(pu8Temp, offset, (int) struDLPartitionModeFlash.getPartDescritption()[i]
						.getDownloadModeFlash().getDownloadCrc32());
			}
			/* fill Description Length */
			pu8Temp[offset++] = struDLPartitionModeFlash.getDownloadDescriptionLength();
			/* fill Description String */
			memcpy(pu8Temp, offset, struDLPartitionModeFlash.getDownloadDescriptionString(), (short) struDLPartitionModeFlash
					.getDownloadDescriptionLength());

			offset += struDLPartitionModeFlash.getDownloadDescriptionLength();
			// Adds 1 + 2 + 4 + 4 = 11 bytes, the 11 counted in the length above.
			if (TOTAL_DATA_CRC_ENBALE == true) {
				/* append data CRC of total data */
				pu8Temp[offset++] = (byte) reserverd_tag;

				offset = alterU16ToU8(pu8Temp, offset, (short) reserverd_data_length);

				offset = alterU32ToU8(pu8Temp, offset, g_u32DataCrc);
				offset = alterU32ToU8(pu8Temp, offset, (int) g_u32DataMagicNum);
			}

			// The CRC starts after the tag and length bytes and covers every byte written after
			// them, so it ends right before the 4 bytes it is written to.
			u32CrcVal = Crc32.compute(au8UpgrdPartInfo, 2, offset - 2);
			offset = alterU32ToU8(pu8Temp, offset, u32CrcVal);
			pDownloadInfo.setDownloadPartInfo(au8UpgrdPartInfo);

			// Length of the download info after its tag and length bytes: 49 - 2 plus the
			// hardware-name length.
			pDownloadInfo.setDownloadInfoLen((byte) (u32LoaderDownloadInfoLen - 2 + pDownloadInfo.getHardwareStringLen()));

			// Reset so the next control section starts its sum from zero.
			g_u32DataTotleLen = 0;
		}
	}

	/**
	 * Copies exactly len bytes from the start of the source.
	 */
	private static void memcpy(byte[] pu8Temp, int offset, byte[] downloadDescriptionString, short len) {
		System.arraycopy(downloadDescriptionString, 0, pu8Temp, offset, len);
	}

	/**
	 * Fills the whole array; len only serves the assertion that it equals the array length.
	 */
	private static void memset(byte[] buf, int value, int len) {
		assert (buf.length == len);
		Arrays.fill(buf, (byte) value);
	}

	/**
	 * Index of the first zero byte, or the array length when there is none.
	 */
	private static short strlen(byte[] au8ProductHardName) {
		for (int i = 0; i < au8ProductHardName.length; i++) {
			if (au8ProductHardName[i] == 0) {
				return (short) i;
			}

		}

		return (short) au8ProductHardName.length;
	}

	/**
	 * Stream form of construct_TsHead with the same bit layout; flushes after each header and maps
	 * IO errors to LoaderException.
	 */
	private static void fillTsHead(OutputStream out, HeadTsPacket pstrHeadTsPak) throws LoaderException {
		byte[] headBuf = new byte[4];
		headBuf[0] = pstrHeadTsPak.getSynByte();
		headBuf[1] = (byte) (0 | (pstrHeadTsPak.getTransportErrorIndicator1() << 7)
				| (pstrHeadTsPak.getPayloadUnitStartIndicator1() << 6) | (pstrHeadTsPak.getTransportPriority1() << 5) | ((pstrHeadTsPak
				.getPid13() >>> 8) & 0x1F));

		headBuf[2] = (byte) (pstrHeadTsPak.getPid13() & 0xFF);

		headBuf[3] = (byte) (0 | (pstrHeadTsPak.getTransportScramblingControl2() << 6)
				| (pstrHeadTsPak.getAdaptationFieldControl2() << 4) | pstrHeadTsPak.getContinuityCounter4());
		try {
			out.write(headBuf);

			out.flush();
		} catch (IOException e) {
			throw new LoaderException(Messages.TsPackageBuilder_FillError);
		}
	}

	/**
	 * construct section header.
	 */
	private static void fillSecHead(SectionHead pSecHead, byte[] secBuf) {

		// Byte 0 is a zero pointer field, so the table id follows it directly in the first
		// packet's payload.
		secBuf[0] = (byte) 0x00;
		secBuf[1] = pSecHead.getTableId();
		// Syntax indicator in bit 7, the three bits below it set by 0x70, and the top four bits of
		// the 12-bit length; a length of 1014 (0x3F6) gives F3 F6 in bytes 2 and 3.
		secBuf[2] = (byte) (0 | (pSecHead.getSectionSyntaxIndicator1() << 7) | 0x70 | ((pSecHead.getSectionLength12() & 0xF00) >> 8));
		secBuf[3] = (byte) (pSecHead.getSectionLength12() & 0xFF);
		secBuf[4] = (byte) ((pSecHead.getTableIdExtension() & 0xFF00) >> 8);
		secBuf[5] = (byte) (pSecHead.getTableIdExtension() & 0xFF);
		// Version, section number and last section number are copied as whole bytes.
		secBuf[6] = pSecHead.getVersionNumber();
		secBuf[7] = pSecHead.getSectionNumber();
		secBuf[8] = pSecHead.getLastSectionNumber();

	}

	/**
	 * Write a 64-bit value big-endian into the buffer
	 */
	private static int alterU64ToU8(byte[] pu8Data, int offset, long u64Data) {
		// Big-endian, most significant byte first; returns the offset after the 8 bytes.
		pu8Data[offset] = (byte) ((u64Data >> 56) & 0xFF);

		pu8Data[offset + 1] = (byte) ((u64Data >> 48) & 0xFF);

		pu8Data[offset + 2] = (byte) ((u64Data >> 40) & 0xFF);

		pu8Data[offset + 3] = (byte) ((u64Data >> 32) & 0xFF);

		pu8Data[offset + 4] = (byte) ((u64Data >> 24) & 0xFF);

		pu8Data[offset + 5] = (byte) ((u64Data >> 16) & 0xFF);

		pu8Data[offset + 6] = (byte) ((u64Data >> 8) & 0xFF);

		pu8Data[offset + 7] = (byte) (u64Data & 0xFF);

		offset += 8;
		return offset;
	}

	/**
	 * Write 4 bytes of which only the last holds the 8 least-significant bits of the data
	 * @param pu8Data
	 * @param offset
	 * @param u32Data
	 * @return
	 */
	private static int alterU32LowToU8(byte[] pu8Data, int offset, int u32Data) {
		// Only the low 8 bits survive: 0x1234 becomes 00 00 00 34.
		pu8Data[offset] = 0;

		pu8Data[offset + 1] = 0;

		pu8Data[offset + 2] = 0;

		pu8Data[offset + 3] = (byte) (u32Data & 0xFF);

		return offset += 4;
	}

	private static int alterU32ToU8(byte[] pu8Data, int offset, int u32Data) {
		// Big-endian, the same order as putFourByte; returns offset + 4.
		pu8Data[offset] = (byte) ((u32Data & 0xFF000000) >>> 24);

		pu8Data[offset + 1] = (byte) ((u32Data & 0x00FF0000) >>> 16);

		pu8Data[offset + 2] = (byte) ((u32Data & 0x0000FF00) >>> 8);

		pu8Data[offset + 3] = (byte) (u32Data & 0xFF);

		return offset += 4;
	}

	private static int alterU16ToU8(byte[] pu8Data, int offset, short u32Data) {
		// Big-endian 16 bits: 0x03F6 becomes 03 F6; returns offset + 2.
		pu8Data[offset] = (byte) (((u32Data & 0xFF00) >>> 8));
		pu8Data[offset + 1] = (byte) (u32Data & 0xFF);
		return offset += SIZE_OF_U16;
	}

	/**
	 * Fill the data part of a download datagram section from the part file.
	 */
	private static void fillDownloadDatagramData(byte[] pu8DesData, int offset, RandomAccessFile fileConetent, long srcOffset,
			short u8DatagramCurSecNum, int u32DataLen, byte[] temp) {
		// Layout from offset: magic (4), reserved length (2), 0x80 plus the 1-based position in
		// the datagram (1), data length (2), data, then a CRC over the data alone. With offset 9
		// the data lands at 18 and its CRC at 18 plus the length.
		int destOffset = offset;
		destOffset = alterU32ToU8(pu8DesData, destOffset, (int) g_u32DataMagicNum);
		destOffset = alterU16ToU8(pu8DesData, destOffset, (short) g_u16SecResvDataLen);
		pu8DesData[destOffset++] = (byte) (0x80 | u8DatagramCurSecNum);
		destOffset = alterU16ToU8(pu8DesData, destOffset, (short) u32DataLen);
		try {
			fileConetent.seek(srcOffset);
			// Reads through the shared static 992-byte buffer, so u32DataLen can't exceed 992; the
			// copied count is what the read returns.
			int read = fileConetent.read(temp, 0, u32DataLen);
			System.arraycopy(temp, 0, pu8DesData, destOffset, read);
			destOffset = destOffset + read;
		} catch (IOException e) {
		}
		//input data crc code
		int u32Crc = Crc32.compute(pu8DesData, offset + 3 + MAGICNUM_SIZE + SEC_RESERVED_DATA_LEN(), u32DataLen);
		// The data CRC starts at offset + 3 + 4 + 2, the first data byte, and is placed right
		// after the bytes actually copied.
		alterU32ToU8(pu8DesData, destOffset, u32Crc);

		return;
	}

	/**
	 * Fill the data part of a download datagram section from a byte array.
	 */
	public static void fillDownloadDatagramData(byte[] pu8DesData, int offset, byte[] fileConetent, int srcOffset,
			short u8DatagramCurSecNum, int u32DataLen) {
		// Same layout as the file-based version but copies from an array, so srcOffset +
		// u32DataLen must lie inside fileConetent.
		int destOffset = offset;
		destOffset = alterU32ToU8(pu8DesData, destOffset, (int) g_u32DataMagicNum);
		destOffset = alterU16ToU8(pu8DesData, destOffset, (short) g_u16SecResvDataLen);
		pu8DesData[destOffset++] = (byte) (0x80 | u8DatagramCurSecNum);
		destOffset = alterU16ToU8(pu8DesData, destOffset, (short) u32DataLen);
		System.arraycopy(fileConetent, srcOffset, pu8DesData, destOffset, u32DataLen);
		destOffset += u32DataLen;
		//input data crc code
		int u32Crc = Crc32.compute(pu8DesData, offset + 3 + MAGICNUM_SIZE + SEC_RESERVED_DATA_LEN(), u32DataLen);
		alterU32ToU8(pu8DesData, destOffset, u32Crc);
	}

	/*param
	 u8TableId table id of the datagram
	 u16TableExId datagram number in ONE part.
	 u8SectionNum part index
	 last_section_number last section number of the datagram.
	 */
	private static void fillDownloadDatagramSecHead(SectionHead pSectionHead, short u8TableId, int u16TableExId,
			short u8SectionNum, short last_section_number) {
		// Datagram sections use the download table id with the 1-based datagram number as
		// extension, so they never share extension 0 with partition sections.
		pSectionHead.setTableId((byte) u8TableId);
		pSectionHead.setSectionSyntaxIndicator1((byte) 1);
		pSectionHead.setTableIdExtension((short) u16TableExId);
		pSectionHead.setVersionNumber((byte) 0);
		// Section number is the part index plus one.
		pSectionHead.setSectionNumber((byte) (u8SectionNum + 1));
		pSectionHead.setLastSectionNumber((byte) last_section_number);
	}

	/**
	 * Create Part Data Info ts head
	 * 
	 * @param sectionHead       the input section header
	 * @param tableId           Input table id for current file
	 * @param partitionIndex    Partition index for current file
	 */
	private static void fillDownloadPartitionSecHead(SectionHead sectionHead, short tableId, short partitionIndex) {
		// Partition sections share the download table id but carry extension 0; the partition is
		// told apart by its section number.
		sectionHead.setTableId((byte) tableId);
		sectionHead.setSectionSyntaxIndicator1((byte) 1);
		sectionHead.setTableIdExtension((short) 0);
		sectionHead.setVersionNumber((byte) 0);
		// u8SectionNum要加一
		sectionHead.setSectionNumber((byte) (partitionIndex + 1));
		sectionHead.setLastSectionNumber((byte) 1);
	}

	/**
	 * Create Control Data section ts head
	 * 
	 * @param pSectionHead      Output section head
	 */
	private static void fillDownloadControlSecHead(SectionHead pSectionHead) {
		// table id 0xFE
		pSectionHead.setTableId((byte) 0xFE);
		// Control sections have their own table id 0xFE, section number 0 and last section number
		// 1.
		pSectionHead.setSectionSyntaxIndicator1((byte) 1);
		pSectionHead.setTableIdExtension((short) 0);
		pSectionHead.setVersionNumber((byte) 0);
		pSectionHead.setSectionNumber((byte) 0);
		pSectionHead.setLastSectionNumber((byte) 1);
	}

	/**
	 * Create Cable delivery system descriptor
	 * 
	 * @param pDeliDeptor       Output cable delivery system descriptor
	 */
	private static void fillCableDeliveryDescriptor(DeliverySysDescriptor pDeliDeptor) {
		// Fixed descriptor values with tag 0x44 and length 11.
		pDeliDeptor.setDesTag((byte) 0x44);
		pDeliDeptor.setFre(307000);
		pDeliDeptor.setFecInner((short) 15);
		pDeliDeptor.setFecOuter((short) 2);
		pDeliDeptor.setModulate((short) 2);
		pDeliDeptor.setSymrate(6875000);
		pDeliDeptor.setDesLen((byte) 11);
	}

	/**
	 * Create Nit code download(user define) descriptor
	 * 
	 * @param pDLDesptor    Output code download descriptor
	 */
	private static void fillCodeDownloadDescriptor(CodeDownloadDescriptor pDLDesptor) {

		// Fills the descriptor with fixed versions and a fixed string; its length fields are
		// derived from the string length.
		pDLDesptor.setDescriptorTag((byte) 0xa1);
		pDLDesptor.setDownloadPid13((short) 22);
		pDLDesptor.setDownloadType3((byte) 0);

		/* Private data specifier---------------- - user define identifier */
		pDLDesptor.setKeyControl((byte) 0x3F);

		pDLDesptor.setHardwareVer(2);
		pDLDesptor.setSoftwareVer(0);
		pDLDesptor.setStbManufacturerId((short) 1);
		pDLDesptor.setWebbrowserVer(4);
		pDLDesptor.setKernelVer(5);
		pDLDesptor.setCaVer(6);
		pDLDesptor.setBootLoaderVer(7);
		pDLDesptor.setLoaderVer(8);
		pDLDesptor.setUpdateDate(0x1111);
		pDLDesptor.setLogoVer(9);
		pDLDesptor.setSerialNumberStart(1);
		pDLDesptor.setSerialNumberEnd(5);

		String pString = "vendor001";
		pDLDesptor.setString(pString);

		pDLDesptor.setStringLen((byte) pDLDesptor.getString().length());

		// Private data length: the string, its length byte, 44 bytes of eleven 4-byte fields and
		// the key-control byte.
		pDLDesptor.setPrivateDataLen((byte) (pDLDesptor.getStringLen() + 1 + 44 + 1));
		pDLDesptor.setDescriptorLen((byte) (pDLDesptor.getPrivateDataLen() + 1 + 2 + 13 + 2));

	}

	/**
	 * Create Part Data Info ts data
	 * 
	 * @param pstruDownloadPartitionControlInfoFlash   Output part data info head
	 * @param uPartNum          Input part Number
	 * @param headers            Input part header used g_struPartFile Flash
	 */
	private static void fillDownloadPartitionControlInfoFlash(
			LoaderDownloadPartitionControlInfoFlash pstruDownloadPartitionControlInfoFlash, int uPartNum,
			List<PartFile> headers) {

		PartFile g_struPartFile = headers.get(uPartNum);

		pstruDownloadPartitionControlInfoFlash.setPartHeadTag((byte) 0xEC);
		// The header data length counts the bytes after tag and length, as
		// fillDownloadPartitionSecContext writes them: 45 with 4-byte addresses, 53 with 8-byte
		// addresses, and 57 plus the name length in the 64-bit layout.
		if (is64Bit()) {
			pstruDownloadPartitionControlInfoFlash.setPartNewVer(g_struPartFile.getPartitionVersion());
			String name = g_struPartFile.getPartitionName();
			if (name == null || name.isEmpty()) {
				pstruDownloadPartitionControlInfoFlash.setDownloadstringLength((short) 0);
				pstruDownloadPartitionControlInfoFlash.setDownloadstring_char(null);
				int partitionLength = 4;
				// 11+8+8+4+1+1+4+4+16 = 57 with no name; a name adds its character count.
				pstruDownloadPartitionControlInfoFlash.setPartHeadDataLen((byte) (11 + 8 + 8 + 4 + 1 + 1 + partitionLength + 4 + 16));
			} else {
				pstruDownloadPartitionControlInfoFlash.setDownloadstringLength((short) name.length());
				pstruDownloadPartitionControlInfoFlash.setDownloadstring_char(g_struPartFile.getPartitionName());
				int partitionLength = 4 + name.length();
				pstruDownloadPartitionControlInfoFlash.setPartHeadDataLen((byte) (11 + 8 + 8 + 4 + 1 + 1 + partitionLength + 4 + 16));
			}

			pstruDownloadPartitionControlInfoFlash.setPartitionVerifyTag(g_struPartFile.getPartitionVerifyTag());
		} else {
			// Outside the 64-bit layout no name or verify tag is written, so the length is fixed.
			pstruDownloadPartitionControlInfoFlash.setPartNewVer(1);
			if (isIs32Bit()) {
				pstruDownloadPartitionControlInfoFlash.setPartHeadDataLen((byte) 45);
			} else {
				pstruDownloadPartitionControlInfoFlash.setPartHeadDataLen((byte) 53);
			}
		}

		pstruDownloadPartitionControlInfoFlash.setDownloadType((byte) DownloadMode.MODE_FLASH.ordinal());
		pstruDownloadPartitionControlInfoFlash.setReserved((byte) 0xFF);
		// Datagram count narrowed to 16 bits for its u16 field.
		pstruDownloadPartitionControlInfoFlash.setPartDatagramNumber((short) g_struPartFile.getDatagramNum());

		pstruDownloadPartitionControlInfoFlash.setPartTotalSize(g_struPartFile.getFileSize());
		pstruDownloadPartitionControlInfoFlash.setPartOriSize(400);
		pstruDownloadPartitionControlInfoFlash.setPartOldVerStart(0);
		pstruDownloadPartitionControlInfoFlash.setPartOldVerEnd(0);

		pstruDownloadPartitionControlInfoFlash.setStartAddr(g_struPartFile.getBurnAddr());

		pstruDownloadPartitionControlInfoFlash.setuFlashType(g_struPartFile.getuFlashType().ordinal());
		pstruDownloadPartitionControlInfoFlash.setlFlashIndex(g_struPartFile.getlFlashIndex());
		pstruDownloadPartitionControlInfoFlash.setuPartitionEndAddr(g_struPartFile.getuPartitionEndAddr());
	}

	/**
	 * Create Nit nit section struct data
	 *
	 * @param pNitSec    Output nit section
	 */
	private static void fillNitSecContext(NitSection pNitSec) {
		// Builds a NIT section with a network name descriptor and a code download descriptor
		// holding cable delivery data, in a buffer of section length + 4 bytes with a CRC at the
		// end.
		DeliverySysDescriptor deliveryDescriptor = new DeliverySysDescriptor();
		NetworkNameDescriptor networkNameDescriptor = new NetworkNameDescriptor();
		CodeDownloadDescriptor codeDownloadDescriptor = new CodeDownloadDescriptor();
		int u32CrcVal = 0;

		// TAG = 0x40;  --> 64
		networkNameDescriptor.setDescriptorTag((byte) 0x40);

		try {
			// Encoded with the workbench default encoding; if that encoding is unsupported the
			// section is left unfilled.
			networkNameDescriptor.setpString("Demo Network".getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));
		} catch (UnsupportedEncodingException e) {
			return;
		}
		networkNameDescriptor.setDescriptorLen((byte) networkNameDescriptor.getpString().length);

		fillCableDeliveryDescriptor(deliveryDescriptor);
		fillCodeDownloadDescriptor(codeDownloadDescriptor);
		pNitSec.getStSecHead().setTableId((byte) 0x40);
		pNitSec.getStSecHead().setSectionSyntaxIndicator1((byte) 1);
		pNitSec.getStSecHead().setTableIdExtension((short) 0);
		pNitSec.getStSecHead().setVersionNumber((byte) g_softwareVersion);
		pNitSec.getStSecHead().setSectionNumber((byte) 0);
		pNitSec.getStSecHead().setLastSectionNumber((byte) 0);
		codeDownloadDescriptor.setDeliverySysDescriptor(deliveryDescriptor);

		pNitSec.setNetworkDescriptorLen((short) (2 + networkNameDescriptor.getDescriptorLen() + 2 + codeDownloadDescriptor
				.getDescriptorLen()));
		pNitSec.setTransportStreamsLen((byte) 0);
		// Section length: network-descriptors length field (2), descriptors, transport-stream loop
		// length (2), its entries (0 here), CRC (4) and the five header bytes after the length.
		int len = 2 + pNitSec.getNetworkDescriptorLen() + 2 + pNitSec.getTransportStreamsLen()
				+ 4 + 5;
		pNitSec.getStSecHead().setSectionLength12((short) len);
		// Adds the pointer byte, table id and two length bytes.
		int totalLen = len + 3 + 1;
		pNitSec.secBufAddr = new byte[totalLen];
		// The zero fill also supplies the two transport-stream loop length bytes, which are not
		// written explicitly.
		Arrays.fill(pNitSec.secBufAddr, (byte) 0);

		byte[] pTmp = pNitSec.secBufAddr;
		int offset = 9;
		// Upper four bits set, low four carry bits 11 to 8 of the descriptors length.
		pTmp[offset++] = (byte) ((0xF0) + ((pNitSec.getNetworkDescriptorLen() & 0xF00) >>> 8));
		pTmp[offset++] = (byte) (pNitSec.getNetworkDescriptorLen() & 0xFF);

		// network name descriptor
		pTmp[offset++] = networkNameDescriptor.getDescriptorTag();
		pTmp[offset++] = networkNameDescriptor.getDescriptorLen();

		System.arraycopy(networkNameDescriptor.getpString(), 0, pTmp, offset, networkNameDescriptor.getDescriptorLen());

		offset += networkNameDescriptor.getDescriptorLen();

		pTmp[offset++] = codeDownloadDescriptor.getDescriptorTag();
		pTmp[offset++] = codeDownloadDescriptor.getDescriptorLen();

		pTmp[offset++] = (byte) ((codeDownloadDescriptor.getStbManufacturerId() & 0xFF00) >>> 8);
		pTmp[offset++] = (byte) (codeDownloadDescriptor.getStbManufacturerId() & 0xFF);
		pTmp[offset++] = deliveryDescriptor.getDesTag();
		pTmp[offset++] = deliveryDescriptor.getDesLen();

		offset = putFourByte((int) deliveryDescriptor.getFre(), pTmp, offset);

		pTmp[offset++] = (byte) 0xFF;

		pTmp[offset++] = (byte) (0xF0 | (deliveryDescriptor.getFecOuter() & 0x0F));

		pTmp[offset++] = (byte) deliveryDescriptor.getModulate();

		char tempOu = (char) ((deliveryDescriptor.getSymrate() & 0xFF00000) >>> 20);
		pTmp[offset++] = (byte) tempOu;

		tempOu = (char) ((deliveryDescriptor.getSymrate() & 0x0000FF0) >>> 4);
		pTmp[offset++] = (byte) tempOu;

		tempOu = (char) (((deliveryDescriptor.getSymrate() & 0xF) << 4) | (deliveryDescriptor.getFecInner() & 0xF));
		pTmp[offset++] = (byte) tempOu;

		tempOu = (char) ((codeDownloadDescriptor.getDownloadPid13() & 0x1FE0) >>> 5);
		pTmp[offset++] = (byte) tempOu;

		tempOu = (char) (((codeDownloadDescriptor.getDownloadPid13() & 0x1F) << 3) | (codeDownloadDescriptor.getDownloadPid13() & 7));
		pTmp[offset++] = (byte) tempOu;
		pTmp[offset++] = codeDownloadDescriptor.getPrivateDataLen();
		pTmp[offset++] = codeDownloadDescriptor.getKeyControl();

		offset = putFourByte((int) codeDownloadDescriptor.getHardwareVer(), pTmp, offset);
		offset = putFourByte((int) codeDownloadDescriptor.getSoftwareVer(), pTmp, offset);

		offset = putFourByte((int) codeDownloadDescriptor.getWebbrowserVer(), pTmp, offset);
		offset = putFourByte((int) codeDownloadDescriptor.getKernelVer(), pTmp, offset);
		offset = putFourByte((int) codeDownloadDescriptor.getCaVer(), pTmp, offset);

		offset = putFourByte((int) codeDownloadDescriptor.getBootLoaderVer(), pTmp, offset);
		offset = putFourByte((int) codeDownloadDescriptor.getLoaderVer(), pTmp, offset);
		offset = putFourByte((int) codeDownloadDescriptor.getLogoVer(), pTmp, offset);

		offset = putFourByte((int) codeDownloadDescriptor.getSerialNumberStart(), pTmp, offset);
		offset = putFourByte((int) codeDownloadDescriptor.getSerialNumberEnd(), pTmp, offset);
		offset = putFourByte((int) codeDownloadDescriptor.getUpdateDate(), pTmp, offset);

		pTmp[offset++] = codeDownloadDescriptor.getStringLen();
		memcpy(pTmp, offset, codeDownloadDescriptor.getString(), codeDownloadDescriptor.getStringLen());
		offset += codeDownloadDescriptor.getStringLen();

		// The header is written after the body, since it touches only bytes 0 to 8.
		fillSecHead(pNitSec.getStSecHead(), pTmp);
		// CRC over everything from the table id to just before the last 4 bytes.
		u32CrcVal = Crc32.compute(pTmp, 1, totalLen - 4 - 1);
		alterU32ToU8(pTmp, totalLen - 4, u32CrcVal);
		pNitSec.setSecLen(totalLen);
	}

	/**
	 * Create Part Data Info ts data section struct data
	 * 
	 * @param partitionControl      Output partition control section
	 * @param iPartNum          Input part Number
	 */
	private static void fillDownloadPartitionSecContext(LoaderDownloadPartitionControl partitionControl, int iPartNum) {
		// Builds the partition section: header, partition info tag and length, then type, datagram
		// count, sizes, versions, start address, name, flash fields and end address, closed by a
		// CRC. In the 32-bit layout the body is 47 bytes and the section 9 + 47 + 4 = 60 bytes
		// with section length 56.
		int u32SecHeadLen = 9;
		int u32CRClen = MAGICNUM_SIZE;
		LoaderDownloadPartitionControlInfoFlash struDownloadPartitionControlInfoFlash = new LoaderDownloadPartitionControlInfoFlash();

		int tableId = getG_struFrontend().getU8TableID();

		fillDownloadPartitionSecHead(partitionControl.getStSecHead(), (short) tableId, (short) iPartNum);

		fillDownloadPartitionControlInfoFlash(struDownloadPartitionControlInfoFlash, iPartNum, getPartFiles());

		int partitionControlInfoFlashLength = struDownloadPartitionControlInfoFlash.getPartHeadDataLen()
				+ 2;//get Lenght of m_u8PartHeadTag + m_u8PartHeadDataLen

		int totalLength = u32SecHeadLen + partitionControlInfoFlashLength + u32CRClen;

		partitionControl.setSecBufAddr(new byte[totalLength]);
		Arrays.fill(partitionControl.getSecBufAddr(), (byte) 0);

		partitionControl.setSecLen(totalLength);
		partitionControl.getStSecHead().setSectionLength12((short) (totalLength - 4));
		/* fill all data struct to section buffer */
		fillSecHead(partitionControl.getStSecHead(), partitionControl.getSecBufAddr());

		byte[] pu8Temp = partitionControl.getSecBufAddr();
		int offset = u32SecHeadLen;

		pu8Temp[offset++] = struDownloadPartitionControlInfoFlash.getPartHeadTag();
		pu8Temp[offset++] = struDownloadPartitionControlInfoFlash.getPartHeadDataLen();

		pu8Temp[offset++] = struDownloadPartitionControlInfoFlash.getDownloadType();
		pu8Temp[offset++] = struDownloadPartitionControlInfoFlash.getReserved();

		offset = alterU16ToU8(pu8Temp, offset, struDownloadPartitionControlInfoFlash.getPartDatagramNumber());

		offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadPartitionControlInfoFlash.getPartTotalSize());
		offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadPartitionControlInfoFlash.getPartOriSize());
		offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadPartitionControlInfoFlash.getPartOldVerStart());
		offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadPartitionControlInfoFlash.getPartOldVerEnd());
		offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadPartitionControlInfoFlash.getPartNewVer());
		// Start and end addresses take 4 bytes only when is32Bit is set, otherwise 8.
		if (isIs32Bit()) {
			offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadPartitionControlInfoFlash.getStartAddr());
		} else {
			offset = alterU64ToU8(pu8Temp, offset, struDownloadPartitionControlInfoFlash.getStartAddr());
		}
		// Only the 64-bit layout carries the name; other layouts write a zero name length.
		if (is64Bit()) {
			int length = struDownloadPartitionControlInfoFlash.getDownloadstringLength();
			if (length == 0) {
				offset = alterU16ToU8(pu8Temp, offset, (short) 0);
			} else {
				offset = alterU16ToU8(pu8Temp, offset, (short) (length));
				String name = struDownloadPartitionControlInfoFlash.getDownloadstring_char();
				short len = (short) name.length();
				try {
					memcpy(pu8Temp, offset, name.getBytes(System.getProperty("file.encoding")), len);
				} catch (UnsupportedEncodingException e) {
				}
				offset += len;
			}
		} else {
			// 名称长度写 0
			offset = alterU16ToU8(pu8Temp, offset, (short) 0);
		}

		// One fixed byte and a fixed u16 follow; they account for 3 bytes of the header data
		// length.
		pu8Temp[offset++] = 1;
		offset = alterU16ToU8(pu8Temp, offset, (short) (32 / 2));

		offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadPartitionControlInfoFlash.getuFlashType());
		offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadPartitionControlInfoFlash.getlFlashIndex());
		if (isIs32Bit()) {
			offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadPartitionControlInfoFlash.getuPartitionEndAddr());
		} else {
			offset = alterU64ToU8(pu8Temp, offset, struDownloadPartitionControlInfoFlash.getuPartitionEndAddr());
		}

		// The verify tag occupies 4 bytes of which only the low one carries data.
		if (is64Bit()) {
			offset = alterU32LowToU8(pu8Temp, offset, (int) struDownloadPartitionControlInfoFlash.getPartitionVerifyTag());
		}

		// CRC from the table id to just before the last 4 bytes.
		int u32CrcVal = Crc32.compute(partitionControl.getSecBufAddr(), 1, totalLength - u32CRClen - 1);
		alterU32ToU8(partitionControl.getSecBufAddr(), totalLength - u32CRClen, u32CrcVal);
	}

	private static void fillDownloadControlSecContext(LoaderDownloadControl pstruDownloadControl) {

		// Builds the control section: section header, download info, the partition info serialised
		// by fillDownloadControlDownInfo, and a CRC; the section length is worked out from the
		// partition info bytes themselves.
		int u32TotleLen = 0;
		LoaderDownloadInfo struDownloadInfo = new LoaderDownloadInfo();

		int u32CrcVal = 0;
		int u32SecHeadLen = 9;
		int u32CrcLen = MAGICNUM_SIZE;
		int u32ParLen = 0;

		/* fill part download head */
		fillDownloadControlSecHead(pstruDownloadControl.getStSecHead());
		fillDownloadControlDownInfo(struDownloadInfo);

		// struDownloadInfo.getDownloadPartInfo()中partition_count索引
		if (is64Bit()) {
			// Index 6 holds the partition count when the total size takes 4 bytes (tag, length, 4
			// size bytes); 10 bytes precede the descriptors.
			u32ParLen = (struDownloadInfo.getDownloadPartInfo()[6] & 0xFF) * 18;
			u32ParLen += 2 + 8;
		} else if (isIs32Bit()) {
			u32ParLen = (struDownloadInfo.getDownloadPartInfo()[6] & 0xFF) * 14;
			u32ParLen += 2 + 8;
		} else {
			// With an 8-byte total size the count sits at index 10 and 14 bytes precede the
			// descriptors.
			u32ParLen = (struDownloadInfo.getDownloadPartInfo()[10] & 0xFF) * 14;
			u32ParLen += 4 + 10;
		}

		// description length byte + description + reserved data (11) + CRC (4)
		u32ParLen += struDownloadInfo.getDownloadPartInfo()[u32ParLen] + 1 + 11 + 4;

		// The 2 covers the info tag and length byte, which the download info length leaves out.
		// With one partition in the 32-bit layout the partition info is 40 + d bytes and the
		// section 9 + 56 + 40 + d + 2 + 4 = 111 + d, d being the description length.
		u32TotleLen = u32SecHeadLen + struDownloadInfo.getDownloadInfoLen() + u32ParLen + 2 + u32CrcLen;

		pstruDownloadControl.setSecBufAddr(new byte[u32TotleLen]);
		Arrays.fill(pstruDownloadControl.getSecBufAddr(), (byte) 0);

		pstruDownloadControl.setSecLen(u32TotleLen);
		pstruDownloadControl.getStSecHead().setSectionLength12((short) (u32TotleLen - 4));

		/* fill all data struct to section buffer */
		fillSecHead(pstruDownloadControl.getStSecHead(), pstruDownloadControl.getSecBufAddr());

		byte[] pu8Temp = pstruDownloadControl.getSecBufAddr();

		int offset = u32SecHeadLen;

		pu8Temp[offset++] = struDownloadInfo.getDownloadInfoTag();
		pu8Temp[offset++] = struDownloadInfo.getDownloadInfoLen();

		offset = alterU32ToU8(pu8Temp, offset, struDownloadInfo.getStbManufacturerId());
		offset = alterU32ToU8(pu8Temp, offset, struDownloadInfo.getHardwareVer());
		offset = alterU32ToU8(pu8Temp, offset, struDownloadInfo.getSoftwareVer());

		pu8Temp[offset++] = struDownloadInfo.getDownloadTableId();
		// keycontrol是控制位
		pu8Temp[offset++] = struDownloadInfo.getKeyControl();
		offset = alterU32ToU8(pu8Temp, offset, struDownloadInfo.getSerialNumberStart());
		offset = alterU32ToU8(pu8Temp, offset, struDownloadInfo.getSerialNumberEnd());
		offset = alterU32ToU8(pu8Temp, offset, (int) struDownloadInfo.getDownloadDate());

		offset = alterU32ToU8(pu8Temp, offset, struDownloadInfo.getWebBrowserVer());
		offset = alterU32ToU8(pu8Temp, offset, struDownloadInfo.getKernelVer());
		offset = alterU32ToU8(pu8Temp, offset, struDownloadInfo.getCaVer());
		offset = alterU32ToU8(pu8Temp, offset, struDownloadInfo.getBootLoaderVer());
		offset = alterU32ToU8(pu8Temp, offset, struDownloadInfo.getLoaderVer());
		// 硬件描述
		pu8Temp[offset++] = struDownloadInfo.getHardwareStringLen();

		System.arraycopy(struDownloadInfo.getHardwareStringDescriptor(), 0, pu8Temp, offset, struDownloadInfo
				.getHardwareStringLen());
		offset += struDownloadInfo.getHardwareStringLen();

		// Copies the partition info, including its own CRC, right after the hardware name.
		System.arraycopy(struDownloadInfo.getDownloadPartInfo(), 0, pu8Temp, offset, u32ParLen);

		u32CrcVal = Crc32.compute(pstruDownloadControl.getSecBufAddr(), 1, u32TotleLen - u32CrcLen - 1);
		alterU32ToU8(pstruDownloadControl.getSecBufAddr(), u32TotleLen - u32CrcLen, u32CrcVal);

		pstruDownloadControl.setSecLen(u32TotleLen);
	}

	/**
	 * Copies each char as its low byte, stopping at len or at the end of the string.
	 */
	private static void memcpy(byte[] pTmp, int offset, String string, long len) {
		if (len > string.length())
			len = string.length();
		for (int i = 0; i < len; i++) {
			pTmp[offset++] = (byte) string.charAt(i);
		}
	}

	/**
	 * Create Part file's data struct 
	 * 创建一个PartFile数组
	 */
	private static List<PartFile> fillFileDataStruct(List<UpgradeFileInfo> files) {

		// A new random magic number per build, used by every datagram and control section written
		// afterwards.
		g_u32DataMagicNum = getRandomU32();

		// Seed of the running total CRC.
		g_u32DataCrc = 0xFFFFFFFF;

		List<PartFile> headers = new ArrayList<PartFile>(files.size());

		int i = 0;
		for (; i < files.size(); i++) {
			PartFile partFile = new PartFile();
			headers.add(partFile);

			partFile.init(files.get(i));

			// Sizes come from File.length, which is 0 for a missing file.
			File temFile = new File(partFile.getFileName());

			long fileLength = temFile.length();
			// 计算每个部分文件的section个数
			long lastSectionLength = 992L;

			// 992 data bytes per section, the last one shorter: 2000 bytes give 2 full sections
			// plus one of 16, so 3. A multiple of 992 keeps a last length of 992; an empty file
			// gives 0 sections.
			long sectionNum = fileLength / 992L;
			if (0 != (fileLength % 992L)) {
				lastSectionLength = (fileLength % 992L);
				sectionNum += 1;
			}

			// A datagram holds up to 8 sections, so 12 sections give 12 / 8 + 1 = 2 datagrams.
			long diagramNum = (sectionNum % 8) == 0 ? (sectionNum / 8) : (sectionNum / 8) + 1;

			partFile.setLastDiagramDataLength(lastSectionLength);
			partFile.setDatagramNum((int) diagramNum);
			partFile.setSectionNum(sectionNum);
			try {
				// crc[0] becomes this part's CRC and crc[1] is the running value passed on to the
				// next file. The total data CRC therefore depends on the order of the files,
				// starting from 0xFFFFFFFF. An IOException fails the build.
				int[] crc = Crc32.compute(partFile.getFileName(), g_u32DataCrc);
				partFile.setCrcValue(crc[0]);
				g_u32DataCrc = crc[1];
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return headers;
	}

	private static void log(String infoStr) {
		// Printed only when running from the command line.
		if (PropertiesUtility.isCmdLine()) {
			Log.println(infoStr);
		}
	}

	@Override
	public IStatus createPackage(List<UpgradeFileInfo> fileInfoList, SsuUpgradeInfo info, SsuPackageOptions packageOtions,
			String tsFileName, IProgressMonitor monitor) throws IOException, LoaderException {
		return null;
	}

}
