/*
 * Writes a software-update data carousel as an MPEG transport stream file. Each part file is cut
 * into 4066-byte blocks, each block becomes a DSM-CC DDB section, and every section is split into
 * 188-byte TS packets on the download PID. createPackage first stores versions, serial numbers,
 * group id and part data in static fields, and the DSI, DII and DDB builders read them later, so
 * those fields must be set before the first section is built. Every 100 blocks the DSI and DII
 * control sections are written twice ahead of the next DDB. With insertion options on,
 * createPackageOptions also repeats NIT and BAT sections carrying a linkage descriptor, pads with
 * null packets, and writes a PSI-SI text summary beside the output.
 */
package com.quanenix.loader.util.ssu;

import com.quanenix.loader.Log.Log;
import com.quanenix.loader.Messages;
import com.quanenix.loader.controler.Builder;
import com.quanenix.loader.controler.GlobleControler;
import com.quanenix.loader.struct.CableMode;
import com.quanenix.loader.struct.DbFrontEnd;
import com.quanenix.loader.struct.HeadTsPacket;
import com.quanenix.loader.struct.PartFile;
import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.struct.UpgradeInfo;
import com.quanenix.loader.struct.ssu.CompatibilityDescriptor;
import com.quanenix.loader.struct.ssu.DDBSections;
import com.quanenix.loader.struct.ssu.DSMCCMessageHeader;
import com.quanenix.loader.struct.ssu.DSMCCSectionHead;
import com.quanenix.loader.struct.ssu.DSMCC_SectionInfo;
import com.quanenix.loader.struct.ssu.GroupDescription;
import com.quanenix.loader.struct.ssu.GroupInfoIndication;
import com.quanenix.loader.struct.ssu.ModuleDescription;
import com.quanenix.loader.struct.ssu.SsuUpgradeInfo;
import com.quanenix.loader.struct.ssu.SubCompatibilityDescriptor;
import com.quanenix.loader.util.Crc32;
import com.quanenix.loader.util.FileHelper;
import com.quanenix.loader.util.FileUtil;
import com.quanenix.loader.util.LoaderException;
import com.quanenix.loader.util.PropertiesUtility;
import com.quanenix.loader.util.RandomFileOutputStream;
import com.quanenix.loader.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.ui.WorkbenchEncoding;

/**
 * Packaging state is static, so everything one createPackage call stores (part list, versions,
 * 32/64-bit flags, group id) is visible to later calls and to every instance. Only the continuity
 * counters and the values taken from the options are per instance.
 */
public class SsuTsPackageBuilder implements Builder {
	public static final String UPGRADE_FILE_NAME = "packer.ts";
	/**
	 * Width of the 16-bit length fields that the section builders skip first and fill in later.
	 */
	private static final int SIZE_OF_U16 = 2;

	public static final int MAGICNUM_SIZE = 4;
	// 下载文件总长度
	private static long g_u32DataTotalLen = 0;
	/**
	 * Running CRC passed from one part file's Crc32.compute call into the next. fillFileDataStruct
	 * resets it to -1 at the start of every build.
	 */
	private static int g_u32DataCrc = 0;

	/**
	 * Group id as an int, copied from the frontend's 16-bit group id. It is passed to
	 * PartFile.init, used as the DII transaction id, and written as the group id in the DSI group
	 * info.
	 */
	private static int g_u32GroupId;

	public static int getG_u32GroupId() {
		return g_u32GroupId;
	}

	public static void setG_u32GroupId(int g_u32GroupId) {
		SsuTsPackageBuilder.g_u32GroupId = g_u32GroupId;
	}

	/**
	 * Split into two 16-bit halves for the DSI software compatibility descriptor: the upper half
	 * becomes the model and the lower half the version, so 0x01010101 gives model 0x0101 and
	 * version 0x0101.
	 */
	private static long g_softwareVersion = 0x01010101;// 软件版本

	public static long getG_softwareVersion() {
		return g_softwareVersion;
	}

	public static void setG_softwareVersion(long g_softwareVersion) {
		SsuTsPackageBuilder.g_softwareVersion = g_softwareVersion;
	}

	/**
	 * Only the low 24 bits are used: they become the specifier data of all four compatibility
	 * descriptors in the DSI.
	 */
	private static long g_FactoryIdFlag = 0x03;

	public static long getG_FactoryIdFlag() {
		return g_FactoryIdFlag;
	}

	public static void setG_FactoryIdFlag(long g_FactoryIdFlag) {
		SsuTsPackageBuilder.g_FactoryIdFlag = g_FactoryIdFlag;
	}

	// 硬件版本
	private static long g_HardwareVersion = 1;

	public static long getG_HardwareVersion() {
		return g_HardwareVersion;
	}

	public static void setG_HardwareVersion(long g_HardwareVersion) {
		SsuTsPackageBuilder.g_HardwareVersion = g_HardwareVersion;
	}

	// 起始序列号
	private static long g_start_sn = 0;

	public static long getG_start_sn() {
		return g_start_sn;
	}

	public static void setG_start_sn(long g_start_sn) {
		SsuTsPackageBuilder.g_start_sn = g_start_sn;
	}

	// 终止序列号
	private static long g_end_sn = -1;

	public static long getG_end_sn() {
		return g_end_sn;
	}

	public static void setG_end_sn(long g_end_sn) {
		SsuTsPackageBuilder.g_end_sn = g_end_sn;
	}

	// download_date
	private static long g_download_date = 0x20200001;

	/**
	 * Continuity counter of the download PID. It is carried across DSI, DII and DDB writes so the
	 * 4-bit counter keeps counting through the whole file, and each fillTsPackage call returns the
	 * next value in 0 to 15.
	 */
	private int count = 0;
	/**
	 * NIT packets go on PID 0x10 and keep their own continuity counter, separate from the download
	 * PID's.
	 */
	private int countNIT = 0;
	/**
	 * Same for BAT packets on PID 0x11.
	 */
	private int countBAT = 0;

	// Frontend Mode
	private static DbFrontEnd g_struFrontend;

	public static DbFrontEnd getG_struFrontend() {
		return g_struFrontend;
	}

	public static void setG_struFrontend(DbFrontEnd g_struFrontend) {
		SsuTsPackageBuilder.g_struFrontend = g_struFrontend;
	}

	// 文件存储
	private static List<PartFile> g_struPartFile;

	public static List<PartFile> getG_struPartFile() {
		return g_struPartFile;
	}

	public static void setG_struPartFile(List<PartFile> g_struPartFile) {
		SsuTsPackageBuilder.g_struPartFile = g_struPartFile;
	}

	/**
	 * Part count, set from the list built by fillFileDataStruct. It bounds every loop over parts
	 * and is written as the DII module count. createPackage rejects more than 256 parts, so the
	 * short never wraps.
	 */
	private static short g_ulPartNum;

	public static short getG_ulPartNum() {
		return g_ulPartNum;
	}

	public static void setG_ulPartNum(int g_ulPartNum) {
		SsuTsPackageBuilder.g_ulPartNum = (short) g_ulPartNum;
	}

	/**
	 * Set only on the options path. insertEmptyPacket compares it with validSymbolRate,
	 * getSectionNum scales it, and NIT/BAT insertion requires it to be above zero.
	 */
	private double symbolRate;
	private int validSymbolRate;
	private int transferMode;
	/**
	 * NIT/BAT repeat interval in DDB blocks, from getSectionNum. insertEmptyPacket also divides by
	 * it when it counts null packets.
	 */
	private int sectionNumber;

	/**
	 * Scratch buffer into which the byte-array fillTsPackage lays out one section as consecutive
	 * 188-byte packets before a single write. Its 6144 bytes hold 32 packets. With the 12 bytes
	 * construct_DSMCCMessageHeader writes, a full 4066-byte DDB block needs 23 of them.
	 */
	private byte[] tempByte = new byte[6144];

	/**
	 * Copied from GlobleControler at the start of createPackage. Together with is64Bit it picks
	 * the DII module layout and the width of the DSI group size. With neither flag set, flash
	 * addresses and the group size are written as 8 bytes.
	 */
	private static boolean is32Bit;

	public static boolean isIs32Bit() {
		return is32Bit;
	}

	public static void setIs32Bit(boolean is32Bit) {
		SsuTsPackageBuilder.is32Bit = is32Bit;
	}

	/**
	 * When set, module descriptions also carry the partition version, verify tag and name, and the
	 * DII length grows by each name block.
	 */
	private static boolean is64Bit;

	public static boolean is64Bit() {
		return is64Bit;
	}

	public static void set64Bit(boolean is64Bit) {
		SsuTsPackageBuilder.is64Bit = is64Bit;
	}

	/**
	 * Options variant of createPackage; it relies on createPackage having set symbolRate,
	 * validSymbolRate and sectionNumber first. For each block it writes the DSI and DII every 100
	 * blocks, and the NIT and BAT twice on multiples of sectionNumber when the linkage option is
	 * on. It then writes the DDB block itself, followed by null packets from insertEmptyPacket.
	 * Cancellation is checked around each step and returns CANCEL_STATUS, leaving the partial file
	 * on disk.
	 */
	public IStatus createPackageOptions(List<UpgradeFileInfo> list, SsuUpgradeInfo info,
			SsuPackageOptions packageOtions, String strFilePathName, IProgressMonitor monitor)
					throws IOException, LoaderException {
		// NIT/BAT sections are only built once
		boolean oneBATNAT = true;
		monitor.setTaskName("Validate upgrade file list..");
		// A false result cancels before any file is created. The same size limit is passed to
		// getRealBurnFileList next.
		boolean success = FileHelper.validateUpdateFilesList(list, 251658240L);
		if (!success) {
			return Status.CANCEL_STATUS;
		}

		monitor.setTaskName("Analysis of the part file");
		// The returned list is what gets packed, and each entry becomes one DSM-CC module. Up to
		// 256 entries are accepted.
		List<UpgradeFileInfo> realInfoList = FileHelper.getRealBurnFileList(list, 251658240L);
		if (256 < realInfoList.size()) {
			throw new LoaderException(
					String.format(Messages.LoaderComposite_MaxPartFile, 256));
		}

		// Work units: 100 per part (20 at the start of the part plus 80 for its sub-monitor), 20
		// for the setup steps (5, 5 and 10), and 20 reported in the finally block.
		monitor.beginTask("Packaged part files", 100 * realInfoList.size() + 20 + 20);

		// 设置软硬件版本
		setG_softwareVersion(info.getSoftwareVersion());
		// These statics feed the DSI compatibility descriptors, so they must be stored before the
		// first construct_DSISection call.
		setG_FactoryIdFlag(info.getManufacturerId());
		setG_HardwareVersion(info.getHardwareVersion());

		// 设置起始和终止序列号，必须序列号！
		setG_start_sn(info.getStartSn());
		// The serial numbers become the third and fourth compatibility descriptors, each split
		// into upper and lower 16-bit halves.
		setG_end_sn(info.getEndSn());

		// 初始化结构体
		setG_struFrontend(new DbFrontEnd());
		// Only the PID and group id come from the caller; the frequency, symbol rate and
		// modulation set here are fixed.
		getG_struFrontend().setU32Frequency(674000);
		getG_struFrontend().setU32SymbolRate(6875000);
		getG_struFrontend().setEnModulation(CableMode.valueOf(2));
		// The cast keeps the low 16 bits; construct_TsHead later uses the low 13 of them as the
		// PID.
		getG_struFrontend().setU16TsPID((short) info.getDownloadPid());
		getG_struFrontend().setU16GroupID((short) info.getDownloadGroupId());
		setG_u32GroupId(getG_struFrontend().getU16GroupID());

		monitor.worked(5);

		// Padding source: after a section's last n payload bytes, its first 184 - n bytes fill the
		// packet out to 188 bytes.
		byte[] tsBuf = new byte[184];
		int lenDatagram = 0;
		int lenPartInfo = 0;
		int lenDownloadCtrl = 0;
		int pTempOffset = 0;

		// One header object is reused for every packet. fillTsPackage changes its continuity
		// counter, start indicator and PID, so each call sees the state the previous one left.
		HeadTsPacket strHeadTsPak = new HeadTsPacket();
		DSMCC_SectionInfo stDSISection = new DSMCC_SectionInfo();
		DSMCC_SectionInfo stDIISection = new DSMCC_SectionInfo();
		DSMCC_SectionInfo stNULLSection = new DSMCC_SectionInfo();
		// Built once: 0xFF bytes with a length of 4066, cut into null packets by
		// insertEmptyPacket.
		construct_NULLSection(stNULLSection);

		DSMCC_SectionInfo stNITSection = new DSMCC_SectionInfo();
		DSMCC_SectionInfo stBATSection = new DSMCC_SectionInfo();

		int dataGramIndex = 0;
		// TS包头初始化
		strHeadTsPak.setSynByte((byte) 0x47);
		strHeadTsPak.setTransportErrorIndicator1((byte) 0x00);
		// Payload-only packets (adaptation_field_control 01) give every packet 184 payload bytes
		// after its 4-byte header. The start indicator is rewritten per packet by fillTsPackage.
		strHeadTsPak.setPayloadUnitStartIndicator1((byte) 0x01);
		strHeadTsPak.setTransportPriority1((byte) 0x00);
		strHeadTsPak.setTransportScramblingControl2((byte) 0x00);
		strHeadTsPak.setAdaptationFieldControl2((byte) 0x01);
		Arrays.fill(tsBuf, (byte) 0xFF);

		// newOutputStream first deletes any existing file at this path. A null result means the
		// path cannot be written, and the build is cancelled.
		RandomFileOutputStream fp = newOutputStream(strFilePathName);
		if (fp == null) {
			return Status.CANCEL_STATUS;
		}

		// Kept outside the part loop so the NIT and BAT built on the first qualifying block are
		// resent unchanged on later ones and summarized by WriteTextFile at the end.
		byte[] nit = null;
		int nitLength = 0;
		byte[] bat = null;
		int batLength = 0;
		try {
			// start to construct a ts packet
			monitor.worked(5);
			// check if all part is validate and crc
			monitor.setTaskName("Compute all of part file crc");
			// Must come before any section is built. It sets the part list, each part's block
			// count, last block length and CRC, and the total length used as the DSI group size.
			setG_struPartFile(fillFileDataStruct(realInfoList));
			setG_ulPartNum(getG_struPartFile().size());

			monitor.setTaskName("Package Part file..");
			monitor.worked(10);

			for (int i = 0; i < getG_ulPartNum(); i++) {
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				PartFile partFile = getG_struPartFile().get(i);
				// values[0] is the block count and bounds the inner loop; values[1] is the last
				// block's length. Example: a 10000-byte file has 3 blocks, the last holding 10000
				// - 2 * 4066 = 1868 bytes.
				long[] values = new long[] { partFile.getSectionNum(), partFile.getLastDiagramDataLength(),
						partFile.getDatagramNum() };
				// Reset per part because NIT, BAT and null packets leave other PIDs in the header.
				strHeadTsPak.setPid13(getG_struFrontend().getU16TsPID());
				monitor.worked(20);

				SubProgressMonitor subProgressMonitor = null;
				long u16DataGramNum = values[0];
				try {
					// Each part gets 80 units of the main monitor, split into one unit per block.
					subProgressMonitor = new SubProgressMonitor(monitor, 80, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
					subProgressMonitor.beginTask("", (int) u16DataGramNum);

					subProgressMonitor.setTaskName("Package all information to ts file...");
					for (dataGramIndex = 0; dataGramIndex < u16DataGramNum; dataGramIndex++) {
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						// construct DSI section
						if (dataGramIndex % 100 == 0) {
							// Runs on every block index divisible by 100, including block 0 of
							// every part, since the index restarts per part. The DSI and DII are
							// rebuilt each time from the current static state.
							construct_DSISection(stDSISection);
							// 填充TS包
							byte[] pTmp = stDSISection.getpSectionBuff();
							pTempOffset = 0;
							lenDownloadCtrl = stDSISection.getBuffLength();

							// The same section goes out twice. Each pass advances count, so the
							// two copies carry consecutive continuity counters.
							for (int j = 0; j < 2; j++) {
								count = fillTsPackage(fp, strHeadTsPak, pTmp, pTempOffset, lenDownloadCtrl, count,
										tsBuf);
							}

							// construct DII section Get DII section
							construct_DIISection(stDIISection);
							// pTempOffset is still 0 from the DSI step, so the DII is also sent
							// from its first byte.
							pTmp = stDIISection.getpSectionBuff();
							lenPartInfo = stDIISection.getBuffLength();

							// 填充TS包
							for (int j = 0; j < 2; j++) {
								count = fillTsPackage(fp, strHeadTsPak, pTmp, pTempOffset, lenPartInfo, count, tsBuf);
							}

						}

						// With sectionNumber 0 this matches only block 0; otherwise it matches
						// every multiple. Example: sectionNumber 1766 inserts NIT and BAT at
						// blocks 0, 1766 and 3532 of each part.
						if ((sectionNumber > 0 ? dataGramIndex % sectionNumber : dataGramIndex) == 0) {
							boolean needInsertLinkDesc = packageOtions.getInsertLinkedDescriptorBtn()
									&& symbolRate > 0;
							if (needInsertLinkDesc) {
								// oneBATNAT is cleared after the first pass, so the NIT and BAT
								// are built once per build and the same bytes are resent
								// afterwards.
								if (oneBATNAT) {
									construct_NitSection(stNITSection, info, packageOtions);
									nit = stNITSection.getpSectionBuff();
									if (nit == null) {
										return null;
									}
									nitLength = stNITSection.getBuffLength();
								}

								// Each table is 76 bytes when a cable or terrestrial delivery
								// descriptor is written, so it fits in one TS packet. The pid
								// argument sets the header PID for that packet.
								for (int j = 0; j < 2; j++) {
									countNIT = fillTsPackage(fp, strHeadTsPak, nit, pTempOffset, nitLength, countNIT,
											tsBuf, 0x10);
								}

								if (oneBATNAT) {
									construct_BatSection(stBATSection, info, packageOtions);
									bat = stBATSection.getpSectionBuff();
									batLength = stBATSection.getBuffLength();
								}

								for (int j = 0; j < 2; j++) {
									countBAT = fillTsPackage(fp, strHeadTsPak, bat, pTempOffset, batLength, countBAT,
											tsBuf, 0x11);
								}
							}
							if (oneBATNAT) {
								oneBATNAT = false;
							}
						}

						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						// get DDB section by section serial number
						DDBSections stDDBSections = new DDBSections();
						// Builds one DDB section by reading this block from the part file.
						loadingDDBSectionData(stDDBSections, partFile, i, dataGramIndex, values);
						// 填充TS包
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						byte[] pTmp = stDDBSections.getpDDBSection()[0].getpSectionBuff();
						pTempOffset = 0;
						lenDatagram = stDDBSections.getpDDBSection()[0].getBuffLength();

						// 检查最后一个包是否不够大，需要扩展成184的字节长度
						Arrays.fill(tempByte, (byte) 0);
						// tempByte was cleared just before. fillTsPackage lays the DDB section out
						// in it, and the write below takes only the first len bytes.
						int[] temp = fillTsPackage(tempByte,
								strHeadTsPak,
								pTmp,
								pTempOffset,
								lenDatagram,
								count,
								tsBuf);
						// temp[0] is the next continuity counter and temp[1] the number of bytes
						// laid out, always a multiple of 188.
						count = temp[0];
						int len = temp[1];
						try {
							fp.write(tempByte, 0, len);
						} catch (IOException e) {
							closeStream(fp);
							throw new LoaderException(Messages.TsPackageBuilder_CreateError);
						}
						fflush(fp);
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						// Null packets follow every DDB block. The method also reports the block's
						// progress unit whether or not it inserts any.
						IStatus result = insertEmptyPacket(packageOtions,
								monitor,
								tsBuf,
								pTempOffset,
								strHeadTsPak,
								stNULLSection,
								fp,
								subProgressMonitor,
								lenPartInfo,
								pTmp);
						if (result != Status.OK_STATUS) {
							return result;
						}
					}
				} finally {
					if (subProgressMonitor != null) {
						subProgressMonitor.done();
					}
				}

			}

			// The summary is written only if both tables were built during this run and the
			// linkage option is on.
			if (nit != null && bat != null && packageOtions != null) {
				boolean needInsertLinkedDesc = packageOtions.getInsertLinkedDescriptorBtn()
						&& nit.length > 0 && bat.length > 0;
				if (needInsertLinkedDesc) {
					WriteTextFile(strFilePathName, nit, nitLength, bat, batLength);
				}
			}
			return Status.OK_STATUS;
		} finally {
			// Runs on normal return, cancellation and errors alike: it reports the last 20 units
			// and closes the file.
			monitor.worked(20);
			try {
				fp.close();
			} catch (IOException e) {
				throw new LoaderException(Messages.TsPackageBuilder_CreateError);
			}
		}
	}

	/**
	 * Inserts null packets after a DDB block when the empty-packet option is on and symbolRate
	 * exceeds a positive validSymbolRate. The packet count is (symbolRate - validSymbolRate) /
	 * 1000 * 3060 / sectionNumber, truncated and doubled. The padding bytes are cut into chunks of
	 * at most 4066, and each chunk into packets on PID 0x1FFF.
	 */
	private IStatus insertEmptyPacket(SsuPackageOptions packageOtions,
			IProgressMonitor monitor,
			byte[] tsBuf,
			int pTempOffset,
			HeadTsPacket strHeadTsPak,
			DSMCC_SectionInfo stNULLSection,
			RandomFileOutputStream fp,
			SubProgressMonitor subProgressMonitor,
			int lenPartInfo,
			byte[] pTmp) throws LoaderException, IOException {
		// 判断是否需要插NULL包
		boolean neenInsertEmptyPacket = packageOtions
				.getInsertEmptyPacket()
				&& symbolRate > validSymbolRate
				&& validSymbolRate > 0;

		if (neenInsertEmptyPacket) {
			// Example: symbolRate 6875, validSymbolRate 5000 and sectionNumber 1285 give 1.875 *
			// 3060 / 1285 = 4.46. That is truncated to 4 and doubled to 8 packets, which is 1472
			// bytes in one chunk.
			int number = (int) ((symbolRate - validSymbolRate) / 1000 * 3060 / sectionNumber);
			number = number * 2;
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			// A negative result falls back to 2 packets.
			if (number < 0) {
				number = 2;
			}
			int tempNumber = 184 * number;
			// Ceiling division. Example: 100 packets are 18400 bytes, giving 5 chunks, the last of
			// 18400 - 4 * 4066 = 2136 bytes.
			int size = (int) (tempNumber / 4066);
			if ((tempNumber % 4066) != 0) {
				size += 1;
			}
			pTmp = stNULLSection.getpSectionBuff();
			lenPartInfo = stNULLSection.getBuffLength();
			for (int i = 0; i < size; i++) {
				// Only the last chunk is shortened. Each full 4066-byte chunk becomes 23 packets,
				// the last one padded from tsBuf.
				if (((i + 1) == size)) {
					lenPartInfo = (int) (tempNumber - 4066 * i);
				}
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				Arrays.fill(tempByte, (byte) 0xff);
				// Null packets use PID 0x1FFF and start their continuity counter at 0 in every
				// chunk, without touching count.
				strHeadTsPak.setPid13((short) 0x1FFF);
				int[] tempNullNumber = fillTsPackage(tempByte,
						strHeadTsPak,
						pTmp,
						pTempOffset,
						lenPartInfo,
						0,
						tsBuf);
				int nullLen = tempNullNumber[1];
				if (nullLen > 0) {
					try {
						fp.write(tempByte, 0, nullLen);
					} catch (IOException e) {
						closeStream(fp);
						throw new LoaderException(Messages.TsPackageBuilder_CreateError);
					}
					fflush(fp);
				}
			}

			// Restores the download PID for the next DDB block.
			strHeadTsPak.setPid13((short) getG_struFrontend()
					.getU16TsPID());
		}

		subProgressMonitor.worked(1);
		return Status.OK_STATUS;
	}

	/**
	 * Writes a readable dump of the NIT and BAT next to the TS file. The name replaces the
	 * extension with PSI-SI.txt: out/packer.ts gives out/packerPSI-SI.txt, and a name without a
	 * dot just gets the suffix appended. Fixed fields are printed as literals; the rest are read
	 * from fixed byte offsets of the 76-byte layout built by construct_NitSection and
	 * construct_BatSection.
	 */
	private void WriteTextFile(String strFilePathName,
			byte[] nit,
			int nitLength,
			byte[] bat,
			int batLength) {
		if (strFilePathName == null) {
			return;
		}

		String fileName = strFilePathName;
		if (strFilePathName.lastIndexOf('.') > 0) {
			fileName = strFilePathName.substring(0, strFilePathName.lastIndexOf('.'));
			fileName += "PSI-SI.txt";
		} else {
			fileName += "PSI-SI.txt";
		}
		if ((fileName == null) || fileName.isEmpty()) {
			return;
		}

		StringBuffer resultNIT = new StringBuffer();
		resultNIT.append("NIT:\n\tsection:0\n");
		resultNIT.append("\t\ttable_id0x40\n");
		resultNIT.append("\t\tsection_syntax_indicator0x01\n");
		resultNIT.append("\t\tsection_length(byte):0x");
		// Byte 3 is the low 8 bits of section_length, which is 72 for the 76-byte table.
		resultNIT.append(Integer.toHexString(nit[3]));
		resultNIT.append("(");
		resultNIT.append(nit[3]);
		resultNIT.append(")\n");
		resultNIT.append("\t\tnetwork_id:");
		resultNIT.append("0x");
		resultNIT.append("0001");
		resultNIT.append("\n");
		resultNIT.append("\t\tversion_number:");
		resultNIT.append("0x");
		resultNIT.append("00");
		resultNIT.append("\n");
		resultNIT.append("\t\tcurrent_next_indicator:");
		resultNIT.append("0x");
		resultNIT.append("1");
		resultNIT.append("\n");

		resultNIT.append("\t\tsection_number:");
		resultNIT.append("0x");
		resultNIT.append("00(0)");
		resultNIT.append("\n");

		resultNIT.append("\t\tlast_section_number:");
		resultNIT.append("0x");
		resultNIT.append("00(0)");
		resultNIT.append("\n");

		resultNIT.append("\t\tnetwork_descriptors_length(byte):");
		resultNIT.append("0x");
		// Byte 10 is the low byte of the descriptors length (59), byte 11 the linkage descriptor
		// tag, and byte 12 its length.
		resultNIT.append(Integer.toHexString(nit[10]));
		resultNIT.append("(");
		resultNIT.append(nit[10]);
		resultNIT.append(")");
		resultNIT.append("\n");

		resultNIT.append("\t\tnetwork_descriptors:");
		resultNIT.append("\n");
		resultNIT.append("\t\t\tdescriptor_tag:0x");
		resultNIT.append(Integer.toHexString(nit[11]));
		resultNIT.append("(");
		resultNIT.append(nit[11]);
		resultNIT.append(")");
		resultNIT.append("\n");

		resultNIT.append("\t\t\tdescriptor_length(byte):0x");
		resultNIT.append(Integer.toHexString(nit[12]));
		resultNIT.append("(");
		resultNIT.append(nit[12]);
		resultNIT.append(")");
		resultNIT.append("\n");

		resultNIT.append("\t\t\ttransport_stream_id:");
		resultNIT.append("0x0001");
		resultNIT.append("\n");
		resultNIT.append("\t\t\toriginal_network_id:");
		resultNIT.append("0x0001");
		resultNIT.append("\n");
		resultNIT.append("\t\t\tservice_id:");
		resultNIT.append("0x0001");
		resultNIT.append("\n");

		resultNIT.append("\t\t\tlinkage_type:");
		resultNIT.append("0x");
		// Byte 19 is the linkage type. Bytes 20 and 21 hold the 16-bit value 48 that is printed as
		// oui_data_length.
		resultNIT.append(Integer.toHexString(nit[19]));
		resultNIT.append("\n");

		resultNIT.append("\t\t\toui_data_length(byte):");
		resultNIT.append("0x");
		resultNIT.append(Integer.toHexString(nit[21]) + "(" + nit[21] + ")\n");

		StringBuffer buf = new StringBuffer();
		// Dumps nit[21] bytes starting at index 22, so with 48 it prints indices 22 to 69, ending
		// just before the transport stream loop length.
		for (int i = 1; i < (nit[21] + 1); i++) {
			buf.append(StringUtil.toHexStr(nit[21 + i], 2) + " ");
		}

		resultNIT.append("\t\t\toui_data(hex):" + buf.toString() + "\n");

		resultNIT.append("\t\ttransport_stream_loop_length:0x");
		// Byte 70 is the first byte of the zero transport stream loop length. Bytes 72 to 75 are
		// the CRC written after it.
		resultNIT.append(StringUtil.toHexStr(nit[70], 2) + "(" + nit[70] + ")");
		resultNIT.append("\n");

		resultNIT.append("\t\tcrc_32:0x");
		resultNIT.append(StringUtil.toHexStr(nit[72], 2));
		resultNIT.append(StringUtil.toHexStr(nit[73], 2));
		resultNIT.append(StringUtil.toHexStr(nit[74], 2));
		resultNIT.append(StringUtil.toHexStr(nit[75], 2) + "\n\n");

		// The BAT shares the NIT's byte layout, so the same offsets apply; only the table id and
		// extension differ.
		StringBuffer resultBAT = new StringBuffer();
		resultBAT.append("BAT:\n\tsection:0\n");
		resultBAT.append("\t\ttable_id0x4a\n");
		resultBAT.append("\t\tsection_syntax_indicator0x01\n");
		resultBAT.append("\t\tsection_length(byte):0x");
		resultBAT.append(Integer.toHexString(bat[3]));
		resultBAT.append("(");
		resultBAT.append(bat[3]);
		resultBAT.append(")\n");
		resultBAT.append("\t\tbouquet_id:");
		resultBAT.append("0x");
		resultBAT.append("0000");
		resultBAT.append("\n");
		resultBAT.append("\t\tversion_number:");
		resultBAT.append("0x");
		resultBAT.append("00");
		resultBAT.append("\n");
		resultBAT.append("\t\tcurrent_next_indicator:");
		resultBAT.append("0x");
		resultBAT.append("1");
		resultBAT.append("\n");

		resultBAT.append("\t\tsection_number:");
		resultBAT.append("0x");
		resultBAT.append("00(0)");
		resultBAT.append("\n");

		resultBAT.append("\t\tlast_section_number:");
		resultBAT.append("0x");
		resultBAT.append("00(0)");
		resultBAT.append("\n");

		resultBAT.append("\t\tbouquet_descriptors_length(byte):");
		resultBAT.append("0x");
		resultBAT.append(Integer.toHexString(bat[10]));
		resultBAT.append("(");
		resultBAT.append(bat[10]);
		resultBAT.append(")");
		resultBAT.append("\n");

		resultBAT.append("\t\tbouquet_descriptors:");
		resultBAT.append("\n");
		resultBAT.append("\t\t\tdescriptor_tag:0x");
		resultBAT.append(Integer.toHexString(bat[11]));
		resultBAT.append("(");
		resultBAT.append(bat[11]);
		resultBAT.append(")");
		resultBAT.append("\n");

		resultBAT.append("\t\t\tdescriptor_length(byte):0x");
		resultBAT.append(Integer.toHexString(bat[12]));
		resultBAT.append("(");
		resultBAT.append(bat[12]);
		resultBAT.append(")");
		resultBAT.append("\n");

		resultBAT.append("\t\t\ttransport_stream_id:");
		resultBAT.append("0x0001");
		resultBAT.append("\n");
		resultBAT.append("\t\t\toriginal_network_id:");
		resultBAT.append("0x0001");
		resultBAT.append("\n");
		resultBAT.append("\t\t\tservice_id:");
		resultBAT.append("0x0001");
		resultBAT.append("\n");

		resultBAT.append("\t\t\tlinkage_type:");
		resultBAT.append("0x");
		resultBAT.append(Integer.toHexString(bat[19]));
		resultBAT.append("\n");

		resultBAT.append("\t\t\toui_data_length(byte):");
		resultBAT.append("0x");
		resultBAT.append(Integer.toHexString(bat[21]) + "(" + bat[21] + ")\n");

		StringBuffer buf1 = new StringBuffer();
		for (int i = 1; i < (bat[21] + 1); i++) {
			buf1.append(StringUtil.toHexStr(bat[21 + i], 2) + " ");
		}

		resultBAT.append("\t\t\toui_data(hex):" + buf1.toString() + "\n");
		resultBAT.append("\t\ttransport_stream_loop_length:0x");
		resultBAT.append(StringUtil.toHexStr(bat[70], 2) + "(" + bat[70] + ")");
		resultBAT.append("\n");

		resultBAT.append("\t\tcrc_32:0x");
		resultBAT.append(StringUtil.toHexStr(bat[72], 2));
		resultBAT.append(StringUtil.toHexStr(bat[73], 2));
		resultBAT.append(StringUtil.toHexStr(bat[74], 2));
		resultBAT.append(StringUtil.toHexStr(bat[75], 2) + "\n\n");

		FileOutputStream outputStream = null;
		try {
			// Encoded with the workbench default encoding. Write and close failures are caught
			// here and not passed to the caller.
			outputStream = new FileOutputStream(new File(fileName));
			outputStream.write(resultNIT.toString()
					.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));
			outputStream.write(resultBAT.toString()
					.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));
		} catch (IOException e) {
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {

			}
		}
	}

	/**
	 * Main entry: copies the 32/64-bit flags, then hands off to createPackageOptions when either
	 * insertion option is on. Otherwise it writes the plain carousel: for each part, the DSI and
	 * DII twice every 100 blocks plus each DDB block, all on the download PID with one shared
	 * continuity counter.
	 */
	@Override
	public IStatus createPackage(List<UpgradeFileInfo> list,
			SsuUpgradeInfo info,
			SsuPackageOptions packageOtions,
			String strFilePathName,
			IProgressMonitor monitor) throws IOException, LoaderException {
		// Must come before any section is built, since the DII, module description and group info
		// builders branch on these flags.
		setIs32Bit(GlobleControler.intance.is32Bit());
		set64Bit(GlobleControler.intance.is64Bit());
		log("(SSU TS  package) is32Bit..." + is32Bit);
		log("(SSU TS  package) is64Bit..." + is64Bit);
		boolean needInsertEmptyOrDesc = packageOtions.getInsertEmptyPacket()
				|| packageOtions.getInsertLinkedDescriptorBtn();
		if (needInsertEmptyOrDesc) {
			// These fields must be set before getSectionNum, which reads symbolRate and
			// validSymbolRate.
			this.symbolRate = packageOtions.getSymbolRate();
			this.validSymbolRate = packageOtions.getValidSymbolRate();
			this.transferMode = packageOtions.getTransferModeCombo();
			sectionNumber = getSectionNum(packageOtions);
			return createPackageOptions(list, info, packageOtions, strFilePathName, monitor);
		}

		monitor.setTaskName("Validate upgrade file list..");
		boolean success = FileHelper.validateUpdateFilesList(list, 251658240L);
		if (!success) {
			return Status.CANCEL_STATUS;
		}

		monitor.setTaskName("Analysis of the part file");
		// From here the plain path repeats the setup of createPackageOptions, without NIT, BAT or
		// null packets.
		list = FileHelper.getRealBurnFileList(list, 251658240L);
		if (256 < list.size()) {
			throw new LoaderException(
					String.format(Messages.LoaderComposite_MaxPartFile, 256));
		}

		monitor.beginTask("Packaged part files", 100 * list.size() + 20 + 20);

		// 设置软硬件版本
		setG_softwareVersion(info.getSoftwareVersion());
		setG_FactoryIdFlag(info.getManufacturerId());
		setG_HardwareVersion(info.getHardwareVersion());

		// 设置起始和终止序列号，必须序列号！
		setG_start_sn(info.getStartSn());
		setG_end_sn(info.getEndSn());

		// 初始化结构体
		setG_struFrontend(new DbFrontEnd());
		getG_struFrontend().setU32Frequency(674000);
		getG_struFrontend().setU32SymbolRate(6875000);
		getG_struFrontend().setEnModulation(CableMode.valueOf(2));
		getG_struFrontend().setU16TsPID((short) info.getDownloadPid());
		getG_struFrontend().setU16GroupID((short) info.getDownloadGroupId());
		setG_u32GroupId(getG_struFrontend().getU16GroupID());

		monitor.worked(5);

		byte[] tsBuf = new byte[184];
		int lenDatagram = 0;
		int lenPartInfo = 0;
		int lenDownloadCtrl = 0;
		int pTempOffset = 0;
		HeadTsPacket strHeadTsPak = new HeadTsPacket();

		DSMCC_SectionInfo stDSISection = new DSMCC_SectionInfo();
		DSMCC_SectionInfo stDIISection = new DSMCC_SectionInfo();

		int dataGramIndex = 0;
		// TS包头初始化
		strHeadTsPak.setSynByte((byte) 0x47);
		strHeadTsPak.setTransportErrorIndicator1((byte) 0x00);
		strHeadTsPak.setPayloadUnitStartIndicator1((byte) 0x01);
		strHeadTsPak.setTransportPriority1((byte) 0x00);
		strHeadTsPak.setTransportScramblingControl2((byte) 0x00);
		strHeadTsPak.setAdaptationFieldControl2((byte) 0x01);
		Arrays.fill(tsBuf, (byte) 0xFF);

		RandomFileOutputStream fp = newOutputStream(strFilePathName);
		if (fp == null) {
			return Status.CANCEL_STATUS;
		}

		try {
			// start to construct a ts packet
			monitor.worked(5);
			// check if all part is validate and crc
			monitor.setTaskName("Compute all of part file crc");
			setG_struPartFile(fillFileDataStruct(list));
			setG_ulPartNum(getG_struPartFile().size());

			monitor.setTaskName("Package Part file..");
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			monitor.worked(10);

			for (int i = 0; i < getG_ulPartNum(); i++) {
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				PartFile partFile = getG_struPartFile().get(i);
				long[] values = new long[] { partFile.getSectionNum(), partFile.getLastDiagramDataLength(),
						partFile.getDatagramNum() };
				strHeadTsPak.setPid13(getG_struFrontend().getU16TsPID());
				monitor.worked(20);

				SubProgressMonitor subProgressMonitor = null;
				long u16DataGramNum = values[0];
				try {
					subProgressMonitor = new SubProgressMonitor(monitor, 80, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
					subProgressMonitor.beginTask("", (int) u16DataGramNum);

					subProgressMonitor.setTaskName("Package all information to ts file...");
					for (dataGramIndex = 0; dataGramIndex < u16DataGramNum; dataGramIndex++) {
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						// construct DSI section
						if (dataGramIndex % 100 == 0) {
							construct_DSISection(stDSISection);
							// 填充TS包
							byte[] pTmp = stDSISection.getpSectionBuff();
							pTempOffset = 0;
							lenDownloadCtrl = stDSISection.getBuffLength();

							for (int j = 0; j < 2; j++) {
								count = fillTsPackage(fp,
										strHeadTsPak,
										pTmp,
										pTempOffset,
										lenDownloadCtrl,
										count,
										tsBuf);
							}

							// construct DII section Get DII section
							construct_DIISection(stDIISection);
							pTmp = stDIISection.getpSectionBuff();
							lenPartInfo = stDIISection.getBuffLength();

							// 填充TS包
							for (int j = 0; j < 2; j++) {
								count = fillTsPackage(fp,
										strHeadTsPak,
										pTmp,
										pTempOffset,
										lenPartInfo,
										count,
										tsBuf);
							}

						}
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						// get DDB section by section serial number
						DDBSections stDDBSections = new DDBSections();
						loadingDDBSectionData(stDDBSections, partFile, i, dataGramIndex, values);
						// 填充TS包
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						byte[] pTmp = stDDBSections.getpDDBSection()[0]
								.getpSectionBuff();
						pTempOffset = 0;
						lenDatagram = stDDBSections.getpDDBSection()[0]
								.getBuffLength();

						// 检查最后一个包是否不够大，需要扩展成184的字节长度
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						// tempByte is not cleared on this path; only the first len bytes, all
						// freshly laid out, are written.
						int[] temp = fillTsPackage(tempByte,
								strHeadTsPak,
								pTmp,
								pTempOffset,
								lenDatagram,
								count,
								tsBuf);
						count = temp[0];
						int len = temp[1];
						try {
							fp.write(tempByte, 0, len);
						} catch (IOException e) {
							closeStream(fp);
							throw new LoaderException(Messages.TsPackageBuilder_CreateError);
						}
						fflush(fp);
						// One unit per block; the sub-monitor was sized to the part's block count.
						subProgressMonitor.worked(1);
					}
				} finally {
					if (subProgressMonitor != null) {
						subProgressMonitor.done();
					}
				}
			}

			return Status.OK_STATUS;
		} finally {
			// Reports the last 20 units and closes the file on every exit, including cancellation,
			// which leaves a partial file.
			monitor.worked(20);
			try {
				fp.close();
			} catch (IOException e) {
				throw new LoaderException(Messages.TsPackageBuilder_CreateError);
			}
		}
	}

	/**
	 * Interval in DDB blocks between NIT/BAT repeats. Products above 1000 are divided by 1000:
	 * symbolRate 6875 with only the link descriptor gives 6875 * 257 = 1766875, then 1766. Results
	 * of 1000 or less are used as they are. The caller uses a nonzero result as a modulus and
	 * treats zero as a single NIT/BAT at block 0.
	 */
	private int getSectionNum(SsuPackageOptions packageOtions) {
		boolean needInsertEmptyAndDesc = packageOtions.getInsertEmptyPacket()
				&& packageOtions.getInsertLinkedDescriptorBtn();
		if (needInsertEmptyAndDesc) {
			// With both options, a symbolRate not above validSymbolRate gives the fixed 100.
			// Otherwise the value is 257 * validSymbolRate: e.g. 5000 gives 1285000, then 1285
			// after the division below.
			sectionNumber = symbolRate > validSymbolRate ? validSymbolRate * 257 : 100;
		} else if (packageOtions.getInsertLinkedDescriptorBtn()) {
			sectionNumber = (int) (symbolRate * 257.0);
		} else if (packageOtions.getInsertEmptyPacket()) {
			// Example: validSymbolRate 3000 gives 771000, then 771.
			sectionNumber = 257 * validSymbolRate;
		} else {
			sectionNumber = 100;
		}

		if (sectionNumber > 1000) {
			sectionNumber = sectionNumber / 1000;
		}
		return sectionNumber;
	}

	/**
	 * Static read buffer shared by every loadingDDBSectionData call. Each call reads one block of
	 * up to 4066 bytes into it before copying it into the section, so calls must not run
	 * concurrently.
	 */
	static byte[] tempSectionData = new byte[4066];

	/**
	 * Builds the DDB section for block dataGramIndex of partFile in slot 0 of stDDBSections. It
	 * holds 9 header bytes with table id 0x3C and the module id as table_id_extension, then the
	 * DSM-CC message header with message id 0x1003, a 6-byte DDB header, the block's bytes read
	 * from offset dataGramIndex * 4066, and a CRC-32. The part file is opened and closed again for
	 * each block.
	 */
	private static void loadingDDBSectionData(DDBSections stDDBSections,
			PartFile partFile,
			int partIndex,
			int dataGramIndex,
			long[] values) {
		long u32DataLen = 0;
		int u32MsgLen = 0;
		int u32TotleLen = 0;
		int u16ModuleId = 0;
		short u8ModuleVersion = 0;
		short u8SectionNum = (short) dataGramIndex;
		short u8LastSectionNum = 0;
		DSMCCSectionHead stDSMCCHeader;
		int offset = 0;
		long sectionNum = values[0];
		long lastSectionLength = values[1];

		u16ModuleId = partFile.getModuleId();
		u8ModuleVersion = (short) partFile.getModuleVersion();

		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(new File(partFile.getFileName()), "r");

			stDDBSections.newDSMCC_SectionInfo(1);
			stDDBSections.setU16SectionNum((short) sectionNum);

			// section_number wraps at 256. Up to 256 blocks, last_section_number is the count - 1
			// (3 blocks give 2); above that it is 0.
			if (sectionNum > 256) {
				u8LastSectionNum = 0;
			} else {
				u8LastSectionNum = (short) (sectionNum - 1);
			}

			stDSMCCHeader = new DSMCCSectionHead();
			construct_DDBSecHead(stDSMCCHeader,
					(short) 0x3C,
					u16ModuleId,
					(short) (u8SectionNum % 256),
					u8LastSectionNum);
			// Only the final block uses the shorter length, so a 10000-byte file reads 4066, 4066
			// and 1868 bytes.
			if ((sectionNum - 1) == dataGramIndex) {
				u32DataLen = lastSectionLength;
			} else {
				u32DataLen = 4066;
			}

			// message_length counts the 6-byte DDB header plus the data.
			u32MsgLen = (int) (6 + u32DataLen);
			DSMCCMessageHeader stDsmccMsgHeader = new DSMCCMessageHeader();
			// Total buffer: 9 bytes (pointer field and 8-byte section header), the message header,
			// the message and the 4-byte CRC. With a 12-byte message header, a full block gives
			// 4097.
			u32TotleLen = 9 + stDsmccMsgHeader.getSize() + u32MsgLen + 4;

			stDDBSections.getpDDBSection()[0] = new DSMCC_SectionInfo();
			stDDBSections.getpDDBSection()[0].setpSectionBuff(new byte[u32TotleLen]);
			memset(stDDBSections.getpDDBSection()[0].getpSectionBuff(), 0, u32TotleLen);

			stDDBSections.getpDDBSection()[0].setBuffLength((short) u32TotleLen);
			// section_length excludes the pointer field and the three bytes up to and including
			// section_length itself, so 4097 gives 4093.
			stDSMCCHeader.setSection_length12((short) (u32TotleLen - 1 - 3));

			// 填充buff
			byte[] ptmp = stDDBSections.getpDDBSection()[0].getpSectionBuff();
			construct_SecHead(stDSMCCHeader, ptmp);
			// 填充DSMCC头

			offset += 9;
			construct_DSMCCMessageHeader(ptmp, 0x1003, u16ModuleId, u32MsgLen, offset);
			offset += stDsmccMsgHeader.getSize();
			// 填充DDB头内容
			offset = alterU16ToU8(ptmp, offset, (short) u16ModuleId);
			ptmp[offset++] = (byte) u8ModuleVersion;// 版本
			offset++;// 保留字节
			// Block number, equal to dataGramIndex; it also selects the file offset below.
			offset = alterU16ToU8(ptmp, offset, (short) dataGramIndex);
			long srcOffset = dataGramIndex * 4066L;

			file.seek(srcOffset);
			// The copy and the CRC position follow the number of bytes actually read.
			int read = file.read(tempSectionData, 0, (int) u32DataLen);
			System.arraycopy(tempSectionData, 0, ptmp, offset, read);
			offset += read;

			// crc校验计算
			int crc = Crc32.compute(stDDBSections.getpDDBSection()[0]
					.getpSectionBuff(),
					1,
					u32TotleLen - 1 - 4);
			// The CRC covers bytes 1 through total - 5, everything after the pointer field and
			// before the CRC.
			alterU32ToU8(ptmp, offset, crc);
			offset += 4;
		} catch (IOException e) {
			// Read errors surface as an unchecked RuntimeException, not as a LoaderException.
			throw new RuntimeException(e);
		} finally {
			try {
				if (file != null) {
					file.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Builds the DII section describing every part as a module. It holds table id 0x3B, a message
	 * header with id 0x1002 and the group id as transaction id, download id 0, block size 4066, 12
	 * zero bytes and the module count. Then come one module description per part, a zero private
	 * data length and a CRC. The buffer size is computed up front from the part count and flags,
	 * so the module writer must produce exactly the bytes counted here.
	 */
	private static void construct_DIISection(DSMCC_SectionInfo pDIISection) {
		DSMCCSectionHead stDSMCCHeader = new DSMCCSectionHead();
		DSMCCMessageHeader stDsmccMsgHeader = new DSMCCMessageHeader();

		int u32CRClen = 4;
		int u32CrcVal = 0;
		int crcDataLen = 0;

		int messageLen = 0;
		int downloadId = 0;
		int totalLen = 0;
		short f = 0;

		ModuleDescription moduleDescription = new ModuleDescription();

		if (isIs32Bit()) {
			// The 20 bytes are the download id (4), block size (2), the 12 skipped bytes and the
			// module count (2); the final 2 is the private data length. Each module adds
			// ModuleDescription.getSize() plus 0 in the 32-bit layout, 16 in the 64-bit layout and
			// 8 otherwise.
			messageLen = 20 + (getG_ulPartNum() * (moduleDescription.getSize() + 8 - 8)) + 2;
		} else if (is64Bit()) {
			messageLen = 20 + (getG_ulPartNum() * (moduleDescription.getSize() + 16)) + 2;
		} else {
			messageLen = 20 + (getG_ulPartNum() * (moduleDescription.getSize() + 16 - 8)) + 2;
		}

		// 获取部分名长度
		if (is64Bit()) {
			// The 64-bit layout also carries each partition name: a 2-byte length, the name, and 2
			// zero bytes, so a six-character name adds 2 + 6 + 2 = 10. An empty or null name adds
			// two zero length fields, 4 bytes.
			for (f = 0; f < getG_ulPartNum(); f++) {
				PartFile partFile = getG_struPartFile().get(f);
				String name = partFile.getPartitionName();
				if ((name == null) || name.isEmpty()) {
					messageLen += 4;
					continue;
				}
				messageLen += 2 + name.length() + 2;
			}
		}

		totalLen = 9 + stDsmccMsgHeader.getSize() + messageLen + u32CRClen;
		pDIISection.setpSectionBuff(new byte[totalLen]);
		pDIISection.setBuffLength((short) totalLen);

		// 填充Section Header
		construct_DSIHead(stDSMCCHeader, 0x3b, 0);
		// section_length is the total minus the pointer field and the first 3 section bytes.
		stDSMCCHeader.setSection_length12((short) (totalLen - 1 - 3));

		byte[] pTmp = pDIISection.getpSectionBuff();
		construct_SecHead(stDSMCCHeader, pTmp);

		int offset = 0;
		offset += 9;
		// 填充DSMCC头
		construct_DSMCCMessageHeader(pTmp, 0x1002, getG_u32GroupId(), messageLen, offset);

		// 填充DSMCC DII 信息
		offset += stDsmccMsgHeader.getSize();
		offset = alterU32ToU8(pTmp, offset, downloadId);
		// Matches the 4066-byte blocks that the DDB sections carry.
		offset = alterU16ToU8(pTmp, offset, (short) 4066);
		// These 12 bytes stay zero from the freshly allocated buffer.
		offset += 12;// 保留字节

		int numberOfModules = getG_ulPartNum();
		offset = alterU16ToU8(pTmp, offset, (short) numberOfModules);

		for (f = 0; f < getG_ulPartNum(); f++) {
			PartFile partFile = getG_struPartFile().get(f);
			ModuleDescription stModule = new ModuleDescription();
			stModule.setModuleId(partFile.getModuleId());
			stModule.setModuleSize(partFile.getFileSize());
			stModule.setModuleVersion(partFile.getModuleVersion());

			int partLength = 0;
			// The partition version and verify tag are only stored in the 64-bit layout, and a
			// name only when it is non-empty.
			if (is64Bit()) {
				String name = partFile.getPartitionName();
				if ((name == null) || name.isEmpty()) {
					partLength += 4;
				} else {
					partLength += 2 + name.length() + 2;
					stModule.getModuleInfo().setPartitionName(name);
				}
				stModule.getModuleInfo()
						.setPartitionVersion(partFile.getPartitionVersion());
				stModule.getModuleInfo().setPartitionVerifyTag(partFile.getPartitionVerifyTag());
			}

			if (isIs32Bit()) {

				// module_info_length is one byte: the module info size plus the layout's extra
				// bytes plus the name block.
				stModule.setModuleInfoLength((byte) (stModule.getModuleInfo().getSize() + 8 - 8 + partLength));
			} else if (is64Bit()) {
				stModule.setModuleInfoLength((byte) (stModule
						.getModuleInfo()
						.getSize() + 16 + partLength));
			} else {
				stModule.setModuleInfoLength((byte) (stModule.getModuleInfo().getSize() + 16 - 8 + partLength));
			}
			stModule.getModuleInfo().setFlashStartAddr(partFile.getBurnAddr());
			stModule.getModuleInfo().setFlashEndAddr(partFile.getuPartitionEndAddr());
			// The flash type is written as the enum's ordinal.
			stModule.getModuleInfo().setFlashType(partFile.getuFlashType().ordinal());
			stModule.getModuleInfo().setFlashIndex(partFile.getlFlashIndex());
			stModule.getModuleInfo().setPartitionCRC(partFile.getCrcValue());

			int offsetlength = construct_ModuleDescription(stModule, pTmp, offset);
			// The 64-bit layout has a variable-length name, so it takes the offset returned by the
			// writer; the other layouts advance by the fixed module size.
			if (is64Bit()) {
				offset = offsetlength;
			} else if (isIs32Bit()) {
				offset += (stModule.getSize() + 8 - 8);
			} else {
				offset += (stModule.getSize() + 16 - 8);
			}
		}
		int privateLength = 0;
		// A zero private data length, then the CRC over bytes 1 through total - 5.
		offset = alterU16ToU8(pTmp, offset, (short) privateLength);

		// crc校验计算
		int crc = Crc32.compute(pDIISection.getpSectionBuff(),
				1,
				totalLen - 1 - 4);
		alterU32ToU8(pTmp, offset, crc);
		offset += 4;
	}

	/**
	 * Writes one module description big-endian and returns the offset after it. The fields are
	 * module id 2, size 4, version 1 and info length 1, then the flash start and end addresses as
	 * 4 bytes each in the 32-bit layout or 8 bytes each otherwise. Flash type 4 and index 4
	 * follow. The 64-bit layout adds partition version 4, verify tag 4 and the name block, and the
	 * partition CRC 4 comes last. The fixed part totals 28 bytes for the 32-bit layout and 36
	 * otherwise.
	 */
	private static int construct_ModuleDescription(ModuleDescription pstModule, byte[] pTmp, int offset) {
		int descOffset = offset;
		descOffset = alterU16ToU8(pTmp, descOffset, pstModule.getModuleId());
		descOffset = alterU32ToU8(pTmp, descOffset, pstModule.getModuleSize());
		pTmp[descOffset++] = pstModule.getModuleVersion();
		pTmp[descOffset++] = pstModule.getModuleInfoLength();

		if (isIs32Bit()) {
			descOffset = alterU32ToU8(pTmp,
					descOffset,
					(int) pstModule.getModuleInfo().getFlashStartAddr());
			descOffset = alterU32ToU8(pTmp,
					descOffset,
					(int) pstModule.getModuleInfo().getFlashEndAddr());
		} else {
			descOffset = alterU64ToU8(pTmp, descOffset, pstModule.getModuleInfo().getFlashStartAddr());
			descOffset = alterU64ToU8(pTmp, descOffset, pstModule.getModuleInfo().getFlashEndAddr());
		}

		descOffset = alterU32ToU8(pTmp, descOffset, pstModule.getModuleInfo().getFlashType());
		descOffset = alterU32ToU8(pTmp, descOffset, pstModule.getModuleInfo().getFlashIndex());

		if (is64Bit()) {
			descOffset = alterU32ToU8(pTmp,
					descOffset,
					pstModule.getModuleInfo().getPartitionVersion());
			// Only the low byte of the verify tag is kept, preceded by three zero bytes.
			descOffset = alterU32LowToU8(pTmp,
					descOffset,
					pstModule.getModuleInfo().getPartitionVerifyTag());

			String name = pstModule.getModuleInfo().getPartitionName();
			if ((name == null) || name.isEmpty()) {
				descOffset = alterU16ToU8(pTmp, descOffset, (short) 0);
				descOffset = alterU16ToU8(pTmp, descOffset, (short) 0);
			} else {
				// The length field and the copied byte count are the name's character count; the
				// bytes come from the platform's file.encoding.
				short len = (short) name.length();
				descOffset = alterU16ToU8(pTmp, descOffset, (short) name.length());
				try {
					// An unsupported encoding skips the copy but still advances past len bytes,
					// leaving them zero.
					memcpy(pTmp, descOffset, name.getBytes(System.getProperty("file.encoding")), len);
				} catch (UnsupportedEncodingException e) {
				}
				descOffset += len;
				descOffset = alterU16ToU8(pTmp, descOffset, (short) 0);
			}
		}

		descOffset = alterU32ToU8(pTmp,
				descOffset,
				pstModule.getModuleInfo().getPartitionCRC());
		return descOffset;
	}

	/**
	 * 创建输出锤流
	 * 
	 * @param strFilePathName
	 * @return
	 * @throws FileNotFoundException
	 * @throws LoaderException
	 */
	private static RandomFileOutputStream newOutputStream(String strFilePathName) throws FileNotFoundException,
			LoaderException {
		// 如果文件为只读属性，不允许覆写
		FileUtil.deleteFile(strFilePathName);
		// A false result becomes null, which both callers treat as cancellation.
		boolean canWrite = FileUtil.canWriteFile(
				strFilePathName,
				Messages.TsPackageBuilder_CreateError);
		if (!canWrite) {
			return null;
		}

		RandomFileOutputStream fp = null;
		try {
			// Opening errors become a LoaderException with the create-error message.
			fp = new RandomFileOutputStream(strFilePathName);
		} catch (IOException e) {
			throw new LoaderException(Messages.TsPackageBuilder_CreateError);
		}
		return fp;
	}

	public static void writeByte(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	/**
	 * Packs the 4-byte TS header into out at destPos: the sync byte; the error, start and priority
	 * bits with the top 5 PID bits; the low 8 PID bits; then scrambling, adaptation control and
	 * the 4-bit continuity counter. Example: PID 0x1FFF, start indicator 1, adaptation control 1
	 * and counter 3 give 47 5F FF 13.
	 */
	private static void construct_TsHead(byte[] out, HeadTsPacket pstrHeadTsPak, int destPos) throws LoaderException {
		byte[] headBuf = new byte[4];
		headBuf[0] = pstrHeadTsPak.getSynByte();
		headBuf[1] = (byte) (0x00 | (pstrHeadTsPak.getTransportErrorIndicator1() << 7)
				| (pstrHeadTsPak.getPayloadUnitStartIndicator1() << 6)
				| (pstrHeadTsPak.getTransportPriority1() << 5) | ((pstrHeadTsPak.getPid13() >>> 8) & 0x1F));
		headBuf[2] = (byte) (pstrHeadTsPak.getPid13() & 0xFF);
		headBuf[3] = (byte) (0x00
				| (pstrHeadTsPak.getTransportScramblingControl2() << 6)
				| (pstrHeadTsPak.getAdaptationFieldControl2() << 4) | (pstrHeadTsPak.getContinuityCounter4()));

		writeByte(headBuf, 0, out, destPos, headBuf.length);
	}

	/**
	 * Stream variant with an explicit PID. The first packet's header carries pid with the start
	 * indicator set, and the header's PID is then set back to the download PID before any
	 * continuation packet. The payload goes out in 184-byte pieces, with the last piece padded
	 * from tsBuf. Returns the next continuity counter.
	 */
	private static int fillTsPackage(RandomFileOutputStream fp,
			HeadTsPacket strHeadTsPak,
			byte[] pTmp,
			int pTempOffset,
			int lenDownloadCtrl,
			int count,
			byte[] tsBuf, long pid) throws LoaderException, IOException {

		strHeadTsPak.setPid13((short) pid);
		// Continuity_Count
		strHeadTsPak.setContinuityCounter4((byte) ((count++) & 0xf));
		// count was post-incremented when stamped; the wrap keeps it in 0 to 15, so stamping 15
		// returns 0.
		if (count > 15) {
			count = 0;
		}
		strHeadTsPak.setPayloadUnitStartIndicator1((byte) 0x01);

		try {
			construct_TsHead(fp, strHeadTsPak);
			strHeadTsPak.setPid13((short) getG_struFrontend().getU16TsPID());
			// 填充完整的TS包
			if (lenDownloadCtrl > 184) {
				// copy超过184个字节的数据
				while (lenDownloadCtrl > 184) {

					fp.write(pTmp, pTempOffset, 184);
					lenDownloadCtrl -= 184;
					// Continuity_Count
					strHeadTsPak.setContinuityCounter4((byte) ((count++) & 0xf));
					if (count > 15) {
						count = 0;
					}
					strHeadTsPak.setPayloadUnitStartIndicator1((byte) 0x00);
					construct_TsHead(fp, strHeadTsPak);
					pTempOffset += 184;
				}
				// copy剩余部分，不满184个字节
				fp.write(pTmp, pTempOffset, lenDownloadCtrl);
				// Pads the last packet: 49 remaining bytes get 135 bytes from tsBuf.
				fp.write(tsBuf, 0, 184 - lenDownloadCtrl);
			} else {
				fp.write(pTmp, pTempOffset, lenDownloadCtrl);
				int length = 184 - lenDownloadCtrl;
				fp.write(tsBuf, 0, length);
			}
		} catch (IOException e) {
			closeStream(fp);
			throw new LoaderException(Messages.TsPackageBuilder_CreateError);
		}
		fflush(fp);
		return count;
	}

	/**
	 * Byte-array variant: lays out one section as consecutive 188-byte packets in fp from
	 * pTempOffset and returns {next continuity counter, end offset}. Callers pass 0, so the second
	 * value is the number of bytes to write. oldLen tracks the read position in pTmp separately
	 * from the write position. Example: a 300-byte section fills 0 to 375 as two packets and
	 * returns 376.
	 */
	private static int[] fillTsPackage(byte[] fp,
			HeadTsPacket strHeadTsPak,
			byte[] pTmp,
			int pTempOffset,
			int lenDownloadCtrl,
			int count,
			byte[] tsBuf) throws LoaderException, IOException {
		int f = 0;
		int oldLen = 0;
		// Continuity_Count
		strHeadTsPak.setContinuityCounter4((byte) ((count++) & 0xf));
		if (count > 0xf) {
			count = 0;
		}
		strHeadTsPak.setPayloadUnitStartIndicator1((byte) 0x01);
		construct_TsHead(fp, strHeadTsPak, 0);
		pTempOffset += 4;

		// 填充完整的TS包
		if (lenDownloadCtrl > 184) {
			// copy超过184个字节的数据
			while (lenDownloadCtrl > 184) {
				writeByte(pTmp, oldLen, fp, pTempOffset, 184);
				lenDownloadCtrl -= 184;
				oldLen += 184;
				// Continuity_Count
				strHeadTsPak.setContinuityCounter4((byte) ((count++ & 0xf)));
				if (count > 0xf) {
					count = 0;
				}
				// Null packets on PID 0x1FFF keep the start indicator set on every packet; other
				// PIDs clear it after the first.
				if (strHeadTsPak.getPid13() != 0x1fff) {
					strHeadTsPak.setPayloadUnitStartIndicator1((byte) 0x00);
				}
				pTempOffset += 184;
				construct_TsHead(fp, strHeadTsPak, pTempOffset);
				pTempOffset += 4;
			}
			// copy剩余部分，不满184个字节
			writeByte(pTmp, oldLen, fp, pTempOffset, lenDownloadCtrl);
			pTempOffset += lenDownloadCtrl;
			f = 184 - lenDownloadCtrl;
			writeByte(tsBuf, 0, fp, pTempOffset, f);
			pTempOffset += f;
		} else {
			writeByte(pTmp, oldLen, fp, pTempOffset, lenDownloadCtrl);
			pTempOffset += lenDownloadCtrl;
			f = 184 - lenDownloadCtrl;
			writeByte(tsBuf, 0, fp, pTempOffset, f);
			pTempOffset += f;
		}
		int[] temp = new int[2];
		temp[0] = count;
		temp[1] = pTempOffset;
		return temp;
	}

	/**
	 * Stream variant that keeps whatever PID the header already has; otherwise it packetizes like
	 * the pid overload. It is used for the DSI and DII.
	 */
	private static int fillTsPackage(RandomFileOutputStream fp,
			HeadTsPacket strHeadTsPak,
			byte[] pTmp,
			int pTempOffset,
			int lenDownloadCtrl,
			int count,
			byte[] tsBuf) throws LoaderException, IOException {

		// Continuity_Count
		strHeadTsPak.setContinuityCounter4((byte) ((count++) & 0xf));
		if (count > 15) {
			count = 0;
		}
		strHeadTsPak.setPayloadUnitStartIndicator1((byte) 0x01);

		try {
			construct_TsHead(fp, strHeadTsPak);
			// 填充完整的TS包
			if (lenDownloadCtrl > 184) {
				// copy超过184个字节的数据
				while (lenDownloadCtrl > 184) {

					fp.write(pTmp, pTempOffset, 184);
					lenDownloadCtrl -= 184;
					// Continuity_Count
					strHeadTsPak.setContinuityCounter4((byte) ((count++) & 0xf));
					if (count > 15) {
						count = 0;
					}
					strHeadTsPak.setPayloadUnitStartIndicator1((byte) 0x00);
					construct_TsHead(fp, strHeadTsPak);
					pTempOffset += 184;
				}
				// copy剩余部分，不满184个字节
				fp.write(pTmp, pTempOffset, lenDownloadCtrl);
				fp.write(tsBuf, 0, 184 - lenDownloadCtrl);
			} else {
				fp.write(pTmp, pTempOffset, lenDownloadCtrl);
				fp.write(tsBuf, 0, 184 - lenDownloadCtrl);
			}
		} catch (IOException e) {
			closeStream(fp);
			throw new LoaderException(Messages.TsPackageBuilder_CreateError);
		}
		fflush(fp);
		return count;
	}

	/**
	 * Turns a flush failure into a LoaderException, appending the IO message.
	 */
	private static void fflush(RandomFileOutputStream fp) throws LoaderException {
		try {
			fp.flush();
		} catch (IOException e) {
			throw new LoaderException(Messages.TsPackageBuilder_CreateError
					+ e.getMessage());
		}
	}

	/**
	 * Close errors are ignored so the caller's LoaderException is the one reported.
	 */
	private static void closeStream(RandomFileOutputStream fp) {
		try {
			fp.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Writes the 12-byte DSM-CC message header at offset: protocol discriminator 0x11, type 0x03,
	 * message id 2, transaction id 4, reserved 1, adaptation length 0, message length 2. Callers
	 * advance their own offset by DSMCCMessageHeader.getSize(), which must equal these 12 bytes.
	 */
	private static void construct_DSMCCMessageHeader(byte[] pBuff,
			int msgId,
			int transactionId,
			int msgLen, int offset) {
		int descOffset = offset;
		DSMCCMessageHeader stMsgHeader = new DSMCCMessageHeader();
		stMsgHeader.setProtocolDiscriminator((byte) 0x11);
		stMsgHeader.setDsmccType((byte) 0x03);
		stMsgHeader.setMessageId((short) msgId);
		stMsgHeader.setTransactionId(transactionId);
		stMsgHeader.setReserved((byte) 0x00);
		stMsgHeader.setAdapationLength((byte) 0x00);
		stMsgHeader.setMessageLength((short) msgLen);

		pBuff[descOffset++] = stMsgHeader.getProtocolDiscriminator();
		pBuff[descOffset++] = stMsgHeader.getDsmccType();
		descOffset = alterU16ToU8(pBuff, descOffset, stMsgHeader.getMessageId());
		descOffset = alterU32ToU8(pBuff, descOffset, stMsgHeader.getTransactionId());
		pBuff[descOffset++] = stMsgHeader.getReserved();
		pBuff[descOffset++] = stMsgHeader.getAdapationLength();
		descOffset = alterU16ToU8(pBuff, descOffset, stMsgHeader.getMessageLength());
	}

	/**
	 * Copies len bytes from the start of the source array.
	 */
	private static void memcpy(byte[] pu8Temp, int offset, byte[] downloadDescriptionString, short len) {
		System.arraycopy(downloadDescriptionString, 0, pu8Temp, offset, len);
	}

	/**
	 * Fills the whole buffer; the length check runs only with assertions enabled.
	 */
	private static void memset(byte[] buf, int value, int len) {
		assert (buf.length == len);
		Arrays.fill(buf, (byte) value);
	}

	/**
	 * Same header packing as the byte-array version, but written and flushed to the stream. Write
	 * errors become a LoaderException with the fill-error message.
	 */
	private static void construct_TsHead(OutputStream out, HeadTsPacket pstrHeadTsPak) throws LoaderException {
		byte[] headBuf = new byte[4];
		headBuf[0] = pstrHeadTsPak.getSynByte();
		headBuf[1] = (byte) (0x00 | (pstrHeadTsPak.getTransportErrorIndicator1() << 7)
				| (pstrHeadTsPak.getPayloadUnitStartIndicator1() << 6)
				| (pstrHeadTsPak.getTransportPriority1() << 5) | ((pstrHeadTsPak.getPid13() >>> 8) & 0x1F));
		headBuf[2] = (byte) (pstrHeadTsPak.getPid13() & 0xFF);
		headBuf[3] = (byte) (0x00
				| (pstrHeadTsPak.getTransportScramblingControl2() << 6)
				| (pstrHeadTsPak.getAdaptationFieldControl2() << 4) | (pstrHeadTsPak.getContinuityCounter4()));
		try {
			out.write(headBuf);
			out.flush();
		} catch (IOException e) {
			throw new LoaderException(Messages.TsPackageBuilder_FillError);
		}
	}

	/**
	 * Writes the 9 header bytes at index 0: a zero pointer field, table_id, the syntax indicator
	 * with the next three bits forced to 1 (0x70) and the top 4 bits of section_length, then its
	 * low 8 bits. The 16-bit table_id_extension, version with current_next_indicator,
	 * section_number and last_section_number follow. Example: syntax 1 and length 72 give F0 48.
	 */
	private static void construct_SecHead(DSMCCSectionHead pSecHead, byte[] secBuf) {
		int offset = 0;
		secBuf[offset++] = (byte) 0;
		secBuf[offset++] = pSecHead.getTable_id();
		secBuf[offset++] = (byte) (0x00
				| (pSecHead.getSection_syntax_indicator1() << 7) | 0x70 | ((pSecHead.getSection_length12() & 0xf00) >> 8));
		secBuf[offset++] = (byte) (pSecHead.getSection_length12() & 0xff);
		secBuf[offset++] = (byte) ((pSecHead.getTable_id_extension() & 0xff00) >> 8);
		secBuf[offset++] = (byte) (pSecHead.getTable_id_extension() & 0xff);
		secBuf[offset++] = (byte) (((pSecHead.getVersion_number5() & 0x1f) << 2) | (pSecHead
				.getCurrent_next_indicator1()));
		secBuf[offset++] = pSecHead.getSection_number();
		secBuf[offset++] = pSecHead.getLast_section_number();
	}

	/**
	 * Big-endian 8 bytes; returns offset + 8.
	 */
	private static int alterU64ToU8(byte[] pu8Data, int offset, long u64Data) {
		pu8Data[offset] = (byte) ((u64Data >> 56) & 0xff);
		pu8Data[offset + 1] = (byte) ((u64Data >> 48) & 0xff);
		pu8Data[offset + 2] = (byte) ((u64Data >> 40) & 0xff);
		pu8Data[offset + 3] = (byte) ((u64Data >> 32) & 0xff);
		pu8Data[offset + 4] = (byte) ((u64Data >> 24) & 0xff);
		pu8Data[offset + 5] = (byte) ((u64Data >> 16) & 0xff);
		pu8Data[offset + 6] = (byte) ((u64Data >> 8) & 0xff);
		pu8Data[offset + 7] = (byte) (u64Data & 0xff);
		offset += 8;
		return offset;
	}

	/**
	 * Big-endian 4 bytes: 0x12345678 becomes 12 34 56 78.
	 */
	private static int alterU32ToU8(byte[] pu8Data, int offset, int u32Data) {
		pu8Data[offset] = (byte) ((u32Data & 0xff000000) >>> 24);
		pu8Data[offset + 1] = (byte) ((u32Data & 0xff0000) >>> 16);
		pu8Data[offset + 2] = (byte) ((u32Data & 0xff00) >>> 8);
		pu8Data[offset + 3] = (byte) (u32Data & 0xff);
		return offset + 4;
	}

	/**
	 * Long overload: only the low 32 bits are written, big-endian.
	 */
	private static int alterU32ToU8(byte[] pu8Data, int offset, long u32Data) {
		pu8Data[offset] = (byte) ((u32Data & 0xff000000) >>> 24);
		pu8Data[offset + 1] = (byte) ((u32Data & 0xff0000) >>> 16);
		pu8Data[offset + 2] = (byte) ((u32Data & 0xff00) >>> 8);
		pu8Data[offset + 3] = (byte) (u32Data & 0xff);
		return offset + 4;
	}

	/**
	 * 12bit
	 * 
	 * @param pu8Data
	 *            数据缓存区
	 * @param offset
	 *            指定偏移
	 * @param u32Data
	 *            12bit数据
	 * @return 返回下一个填充开始位置
	 */
	public static int alterU12ToU8(byte[] pu8Data, int offset, short u32Data) {
		pu8Data[offset] = (byte) ((u32Data & 0xff00) >>> 4 & 0xff);
		pu8Data[offset + 1] = (byte) (u32Data & 0xff);
		return offset + 2;
	}

	/**
	 * The first byte is u4Data shifted into the high nibble plus the low byte of u12Data; the
	 * second byte is always 0.
	 */
	public static int alterU16ToU8(byte[] pu8Data, int offset, short u4Data, short u12Data) {
		pu8Data[offset] = (byte) (((u4Data & 0xFF) << 4) + (u12Data & 0xFF));
		pu8Data[offset + 1] = 0;
		return offset + 2;
	}

	/**
	 * Writes cableModulation in the first byte's high nibble with digit 0 of data in the low
	 * nibble, and digits 2 and 3 in the second byte; digit 1 and u32Data are not used. Example:
	 * modulation 3 with data 6 gives 30 06.
	 */
	private static int alterU16BitToU8(byte[] pu8Data, int offset, short u32Data, String data, short cableModulation) {
		int[] result = getIntData(data);
		pu8Data[offset] = (byte) (((cableModulation & 0xff) << 4) + result[0]);
		pu8Data[offset + 1] = (byte) (((result[2] & 0xff) << 4) + result[3]);
		return offset + 2;
	}

	/**
	 * Packs up to four decimal digits as two BCD bytes: 674 becomes 06 74 and 8750 becomes 87 50.
	 * u32Data is not used.
	 */
	private static int alterU16BitToU8(byte[] pu8Data, int offset, short u32Data, String data) {
		int[] result = getIntData(data);
		pu8Data[offset] = (byte) (((result[0] & 0xff) << 4) + result[1]);
		pu8Data[offset + 1] = (byte) (((result[2] & 0xff) << 4) + result[3]);
		return offset + 2;
	}

	/**
	 * Splits a 1- to 4-digit string into right-aligned digits, so 674 gives [0, 6, 7, 4]. Empty or
	 * longer strings give all zeros, and a non-digit character throws NumberFormatException.
	 */
	private static int[] getIntData(String data) {
		int[] result = new int[4];
		if (data.length() > 0) {
			// 每位数字占一个4bit，右对齐
			if (data.length() == 4) {
				result[0] = Integer.parseInt(data.substring(0, 1));
				result[1] = Integer.parseInt(data.substring(1, 2));
				result[2] = Integer.parseInt(data.substring(2, 3));
				result[3] = Integer.parseInt(data.substring(3, 4));
			} else if (data.length() == 3) {
				result[1] = Integer.parseInt(data.substring(0, 1));
				result[2] = Integer.parseInt(data.substring(1, 2));
				result[3] = Integer.parseInt(data.substring(2, 3));
			} else if (data.length() == 2) {
				result[2] = Integer.parseInt(data.substring(0, 1));
				result[3] = Integer.parseInt(data.substring(1, 2));

			} else if (data.length() == 1) {
				result[3] = Integer.parseInt(data);
			}

		}
		return result;
	}

	/**
	 * Writes the modulation in the high nibble of the first byte and skips the second byte,
	 * leaving it as it was (zero in a fresh buffer).
	 */
	private static int alterU16ByModulationToU8(byte[] pu8Data, int offset, short u32Data) {
		pu8Data[offset] = (byte) ((u32Data & 0xFF) << 4);
		return offset + 2;
	}

	/**
	 * Big-endian 2 bytes: 0x0030 becomes 00 30.
	 */
	private static int alterU16ToU8(byte[] pu8Data, int offset, short u32Data) {
		pu8Data[offset] = (byte) ((u32Data & 0xff00) >>> 8);
		pu8Data[offset + 1] = (byte) (u32Data & 0xff);
		return offset + 2;
	}

	/**
	 * Advances the offset by one byte; every call here passes 0.
	 */
	private static int alterU8ToU8(byte[] pu8Data, int offset, short u32Data) {
		pu8Data[offset] = (byte) (u32Data & 0xff00);
		return offset + 1;
	}

	/**
	 * Packs code rate LP (3 bits at bit 5), guard interval (2 bits at 3), transmission mode (2
	 * bits at 1) and the other-frequency flag (bit 0); the mask applies to the whole sum. The
	 * values 1, 2, 2, 1 give 0x35.
	 */
	private static int alterU8ToU8(byte[] pTmp,
			int offset,
			int code_rate_LP_stream,
			int guard_interval,
			int transmission_mode,
			int other_frequency_flag) {
		int index = offset;
		pTmp[index++] = (byte) ((code_rate_LP_stream << 5) + (guard_interval << 3) + (transmission_mode << 1) + other_frequency_flag & 0xff);
		return index;
	}

	/**
	 * Places the value in the high nibble, so 2 gives 0x20.
	 */
	private static int alterU4ToU8(byte[] pTmp, int offset, int code_rate_LP_stream) {
		int index = offset;
		pTmp[index++] = (byte) ((code_rate_LP_stream << 4) & 0xff);
		return index;
	}

	/**
	 * Packs bandwidth, a reserved field, constellation split across both bytes, hierarchy and code
	 * rate HP. Example: bandwidth 0, constellation 2, hierarchy 1 and code rate 1 give 00 89.
	 */
	private static int alterU16ToU8(byte[] pTmp,
			int offset,
			int bandwidth,
			int reserved_future_use,
			int constellation,
			int hierarchy_information,
			int code_rate_HP_stream) {
		int index = offset;
		pTmp[index++] = (byte) ((bandwidth << 5) + (reserved_future_use << 1) + (constellation >>> 2) & 0xff);
		pTmp[index++] = (byte) (((constellation & 0x3) << 6) + (hierarchy_information << 3) + (code_rate_HP_stream) & 0xff);
		return index;
	}

	/**
	 * Big-endian 3 bytes of the low 24 bits.
	 */
	private static int alterU24ToU8(byte[] pu8Data, int offset, int u32Data) {
		pu8Data[offset] = (byte) ((u32Data & 0xff0000) >>> 16);
		pu8Data[offset + 1] = (byte) ((u32Data & 0xff00) >>> 8);
		pu8Data[offset + 2] = (byte) (u32Data & 0xff);
		return offset + 3;
	}

	private static int alterU28ToU8(byte[] pu8Data, int offset, short u32Data) {
		pu8Data[offset] = (byte) ((u32Data & 0xff0000) >>> 16);
		pu8Data[offset + 1] = (byte) ((u32Data & 0xff00) >>> 8);
		pu8Data[offset + 2] = (byte) (u32Data & 0xff);
		return offset + 3;
	}

	/**
	 * Sets the DDB section header: version 0 and current, with the caller's section and last
	 * section numbers.
	 */
	private static void construct_DDBSecHead(DSMCCSectionHead stDSMCCHeader,
			short ddbTableId,
			int u16TableExId,
			short u8SectionNum,
			short last_section_number) {
		stDSMCCHeader.setTable_id((byte) ddbTableId);
		stDSMCCHeader.setSection_syntax_indicator1((byte) 1);
		stDSMCCHeader.setTable_id_extension((short) u16TableExId);
		stDSMCCHeader.setCurrent_next_indicator1((byte) 1);
		stDSMCCHeader.setVersion_number5((byte) 0);
		stDSMCCHeader.setSection_number((byte) u8SectionNum);
		stDSMCCHeader.setLast_section_number((byte) last_section_number);
	}

	/**
	 * The buffer is 4096 bytes but its length is 4066, so at most 4066 bytes are sent per chunk.
	 */
	private static void construct_NULLSection(DSMCC_SectionInfo stNULLSection) {
		stNULLSection.setpSectionBuff(new byte[4096]);
		stNULLSection.setBuffLength((short) 4066);
		Arrays.fill(stNULLSection.getpSectionBuff(), (byte) 0xff);
	}

	/**
	 * Builds a 76-byte NIT (table 0x40, network id 1) when a delivery descriptor is written. It
	 * holds 9 header bytes, a 2-byte descriptors length filled in later with 59, and one linkage
	 * descriptor with type 0x09. The linkage descriptor carries the manufacturer id, download PID,
	 * hardware and software versions, serial range and upgrade type, then a cable or terrestrial
	 * delivery descriptor. A zero transport stream loop length and a CRC follow. Transfer mode 0
	 * maps to cable (1) and 1 to terrestrial (3).
	 */
	private static void construct_NitSection(DSMCC_SectionInfo pDSISection,
			SsuUpgradeInfo info,
			SsuPackageOptions packageOtions) {
		int delivery_flag = packageOtions.getTransferModeCombo();
		long centre_frequency = packageOtions.getCentreFrequency();
		int bandwidth = packageOtions.getBandWidth();
		int constellation = packageOtions.getConstellation();
		int upgradeType = packageOtions.getUpgradeTypeCombo();
		double cableFrequency = packageOtions.getCableFrequency();
		int cableModulation = packageOtions.getCableModulation();
		int cableSymbolRate = packageOtions.getSymbolRate();
		if (delivery_flag == 1) {
			delivery_flag = 3;
		} else if (delivery_flag == 0) {
			delivery_flag = 1;
		}

		pDSISection.setpSectionBuff(new byte[1024]);
		pDSISection.setBuffLength((short) 0);

		DSMCCSectionHead stDSMCCHeader = new DSMCCSectionHead();
		int u32CrcVal = 0;
		int crcDataLen = 0;
		int messageLen = 0;
		int sectionLength = 0;

		pDSISection.setpSectionBuff(new byte[1024]);
		pDSISection.setBuffLength((short) 0);

		// skip the section common header
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + 8 + 1));
		// 先取得buf的地址
		byte[] pTmp = pDSISection.getpSectionBuff();
		// skip the network descriptors length
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + SIZE_OF_U16));
		// Descriptors start at index 11, after the 9 header bytes and the 2-byte length field.
		int linkageOffset = pDSISection.getBuffLength();
		// 填充链接描述信息
		pTmp[linkageOffset++] = 0x4A;
		// Length 0x39 after the linkage tag: the 57 bytes from index 13 run through the end of the
		// 13-byte delivery descriptor.
		pTmp[linkageOffset++] = 0x39;
		// Transport stream id, original network id and service id, each 1.
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) 0x01);
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) 0x01);
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) 0x01);
		pTmp[linkageOffset++] = 0x09;
		// The 16-bit value 48 that WriteTextFile prints as oui_data_length; the 48 bytes after it
		// end at index 69.
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) 0x30);
		// Low 24 bits of the manufacturer id, big-endian.
		linkageOffset = alterU24ToU8(pTmp, linkageOffset, info.getManufacturerId() & 0xffffff);

		pTmp[linkageOffset++] = 0x2C;
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) info.getDownloadPid());

		// Hardware version, software version, start serial and end serial, each as 4 big-endian
		// bytes.
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, (long) info.getHardwareVersion());
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, (long) info.getSoftwareVersion());
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, (long) info.getStartSn());
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, (long) info.getEndSn());
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, 0);
		// Upgrade type in the high nibble of one byte.
		linkageOffset = alterU4ToU8(pTmp, linkageOffset, upgradeType);
		linkageOffset = alterU8ToU8(pTmp, linkageOffset, (short) 0);
		linkageOffset = alterU8ToU8(pTmp, linkageOffset, (short) 0);
		linkageOffset = alterU8ToU8(pTmp, linkageOffset, (short) 0);
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, 0);
		// 设置配送类型
		pTmp[linkageOffset++] = (byte) delivery_flag;
		if (delivery_flag == 1) {
			linkageOffset = createCable(cableFrequency,
					cableModulation,
					cableSymbolRate,
					pTmp,
					linkageOffset);
		} else if (delivery_flag == 3) {
			linkageOffset = createTerrestrial(centre_frequency,
					bandwidth,
					constellation,
					pTmp,
					linkageOffset);
		}

		// Descriptors length runs from index 11 to the current offset: 70 - 11 = 59 when a
		// delivery descriptor was written.
		messageLen = linkageOffset - 11;
		// 往前跳9个byte，回调真实的长度
		int netWork_descriptors_length_index = 9;
		alterU12ToU8(pTmp, netWork_descriptors_length_index, (short) messageLen);

		// skip the network descriptors
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + messageLen));
		// transport stream loop length
		int transport_stram_loop_length_index = pDSISection.getBuffLength();
		int transport_stram_loop_length = 0;
		// Zero transport stream loop length at indices 70 and 71.
		alterU16ToU8(pTmp, transport_stram_loop_length_index, (short) transport_stram_loop_length);
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + SIZE_OF_U16));

		sectionLength = pDSISection.getBuffLength();

		// section_length is the byte count before the CRC (72). It leaves out the pointer field
		// and 3 header bytes but counts the 4-byte CRC, matching the 76-byte total.
		stDSMCCHeader.setSection_length12((short) sectionLength);
		construct_NITHead(stDSMCCHeader, 0x40, 0x01);
		construct_SecHead(stDSMCCHeader, pDSISection.getpSectionBuff());

		crcDataLen = pDSISection.getBuffLength();
		// skip the pointer field
		u32CrcVal = Crc32.compute(pDSISection.getpSectionBuff(), 1, crcDataLen - 1);
		// The CRC computed over indices 1 to 71 goes at 72 to 75.
		alterU32ToU8(pDSISection.getpSectionBuff(), crcDataLen, u32CrcVal);
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + 4));
	}

	/**
	 * Writes a 13-byte cable delivery descriptor: tag 0x44, length 11, a 4-byte BCD frequency, the
	 * modulation nibble with a BCD symbol rate over 4 bytes, and 3 zero bytes.
	 */
	private static int createCable(double cableFrequency,
			int cableModulation,
			int cableSymbolRate,
			byte[] pTmp,
			int linkageOffset) {
		short temp = 0;
		pTmp[linkageOffset++] = 0x44;
		// delivery_length
		pTmp[linkageOffset++] = 11;
		// 填充数据
		// 频率可能带小数点：整数部分和小数部分分别处理
		String frequency = String.valueOf(cableFrequency);
		// String.valueOf(double) yields e.g. "674.5". The integer and fraction parts each become 2
		// BCD bytes: "674" gives 0x06 0x74 and the fraction's first four decimals "5000" give
		// 0x50 0x00. The integer part must have 1 to 4 digits to be written, and a zero part
		// writes 0x0000.
		if (frequency.indexOf(".") > 0) {
			String[] result = frequency.split("\\.");
			result[1] = (result[1] + "000").substring(0, 4);
			Short frequencyResult = Short.parseShort(result[0]);
			// 如果不为0就处理
			if (frequencyResult > 0) {
				linkageOffset = alterU16BitToU8(pTmp,
						linkageOffset,
						frequencyResult,
						result[0]);
			} else {
				linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) temp);
			}

			// 如果不为0就处理
			Short frequencyResult1 = Short.parseShort(result[1]);
			if (frequencyResult1 > 0) {
				linkageOffset = alterU16BitToU8(pTmp,
						linkageOffset,
						frequencyResult1,
						result[1]);
			} else {
				linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) temp);
			}

		} else {
			linkageOffset = alterU32ToU8(pTmp, linkageOffset, (int) cableFrequency);
		}

		// 判断SymbolRate
		String symbolRate = String.valueOf(cableSymbolRate);
		// 总长度
		int length = symbolRate.length();
		// Symbol rate digits are split into a leading part and the last three digits with an
		// appended 0. Example: 6875 with modulation 3 gives 30 06 87 50. With up to three digits,
		// the modulation takes two bytes and the digits two more, so 875 gives 30 00 87 50.
		if (length <= 3) {
			// 调制方式占前四位
			linkageOffset = alterU16ByModulationToU8(pTmp, linkageOffset, (short) cableModulation);
			// 取后四位转换成16位，加1个0位
			Short result1 = Short.parseShort(symbolRate);
			// 如果不为0就处理
			if (result1 > 0) {
				result1 = (short) (result1 * 10);
				symbolRate = symbolRate + "0";
				linkageOffset = alterU16BitToU8(pTmp, linkageOffset, result1, symbolRate);
			} else {
				linkageOffset = alterU16ToU8(pTmp, linkageOffset, temp);
			}

		} else {

			String result1Str = null;
			String result2Str = null;
			// Four digits keep 1 leading digit and five keep 2; the last three digits go to
			// result1Str.
			if (length == 4) {
				// 倒数三位
				result1Str = symbolRate.substring(1, 4);
				// 取前1位
				result2Str = symbolRate.substring(0, 1);

			} else if (length == 5) {
				// 倒数三位
				result1Str = symbolRate.substring(2, 5);
				// 取前两位
				result2Str = symbolRate.substring(0, 2);

			}

			if (result2Str != null) {
				// 取前四位转换成16位
				Short result2 = Short.parseShort(result2Str);
				// 如果不为0就处理
				if (result2 > 0) {
					linkageOffset = alterU16BitToU8(pTmp,
							linkageOffset,
							result2,
							result2Str,
							(short) cableModulation);
				} else {
					linkageOffset = alterU16ByModulationToU8(pTmp,
							linkageOffset,
							(short) cableModulation);
				}

			}
			if (result1Str != null) {
				// 取后四位转换成16位，加1个0位
				Short result1 = Short.parseShort(result1Str);
				// 如果不为0就处理
				if (result1 > 0) {
					result1 = (short) (result1 * 10);
					result1Str = result1Str + "0";
					linkageOffset = alterU16BitToU8(pTmp, linkageOffset, result1, result1Str);
				} else {
					linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) temp);
				}

			}
		}

		// Three zero bytes complete the 11-byte body.
		linkageOffset = alterU24ToU8(pTmp, linkageOffset, temp);
		return linkageOffset;
	}

	/**
	 * Writes a 13-byte terrestrial delivery descriptor: tag 0x5A, length 11, the centre frequency
	 * in 4 bytes, the bandwidth and constellation pair, one byte of fixed rates, guard interval
	 * and mode, and 4 zero bytes.
	 */
	private static int createTerrestrial(long centre_frequency,
			int bandwidth,
			int constellation,
			byte[] pTmp,
			int linkageOffset) {
		pTmp[linkageOffset++] = (byte) 0x5A;
		// delivery_length
		pTmp[linkageOffset++] = 0x0B;
		// 填充数据
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, centre_frequency);

		linkageOffset = alterU16ToU8(pTmp,
				linkageOffset,
				bandwidth,
				0,
				constellation,
				1,
				1);
		int code_rate_LP_stream = 1;
		int guard_interval = 2;
		int transmission_mode = 2;
		// 存在其他频率（0x1存在其他频率）
		int other_frequency_flag = 1;
		linkageOffset = alterU8ToU8(pTmp,
				linkageOffset,
				code_rate_LP_stream,
				guard_interval,
				transmission_mode,
				other_frequency_flag);

		linkageOffset = alterU32ToU8(pTmp, linkageOffset, 0);

		return linkageOffset;
	}

	/**
	 * Builds the BAT (table 0x4A, bouquet id 0) with the same layout and offsets as the NIT, so
	 * WriteTextFile reads both the same way.
	 */
	private void construct_BatSection(DSMCC_SectionInfo pDSISection, SsuUpgradeInfo info,
			SsuPackageOptions packageOtions) {
		int delivery_flag = packageOtions.getTransferModeCombo();
		long centre_frequency = packageOtions.getCentreFrequency();
		int bandwidth = packageOtions.getBandWidth();
		int constellation = packageOtions.getConstellation();
		int upgradeType = packageOtions.getUpgradeTypeCombo();
		double cableFrequency = packageOtions.getCableFrequency();
		int cableModulation = packageOtions.getCableModulation();
		int cableSymbolRate = packageOtions.getSymbolRate();
		if (delivery_flag == 1) {
			delivery_flag = 3;
		} else if (delivery_flag == 0) {
			delivery_flag = 1;
		}

		pDSISection.setpSectionBuff(new byte[1024]);
		pDSISection.setBuffLength((short) 0);

		DSMCCSectionHead stDSMCCHeader = new DSMCCSectionHead();
		int u32CrcVal = 0;
		int crcDataLen = 0;
		int messageLen = 0;

		pDSISection.setpSectionBuff(new byte[1024]);
		pDSISection.setBuffLength((short) 0);

		// skip the section common header
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + 8 + 1));
		// 先取得buf的地址
		byte[] pTmp = pDSISection.getpSectionBuff();
		int offset = pDSISection.getBuffLength();
		// skip the bouquet descriptors length
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + SIZE_OF_U16));
		int linkageOffset = pDSISection.getBuffLength();
		// 填充链接描述信息
		pTmp[linkageOffset++] = 0x4A;
		pTmp[linkageOffset++] = 0x39;
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) 0x01);
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) 0x01);
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) 0x01);
		pTmp[linkageOffset++] = 0x09;
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) 0x30);
		linkageOffset = alterU24ToU8(pTmp, linkageOffset, info.getManufacturerId() & 0xffffff);

		pTmp[linkageOffset++] = 0x2C;
		linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) info.getDownloadPid());

		linkageOffset = alterU32ToU8(pTmp, linkageOffset, (long) info.getHardwareVersion());
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, (long) info.getSoftwareVersion());
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, (long) info.getStartSn());
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, (long) info.getEndSn());
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, 0);
		linkageOffset = alterU4ToU8(pTmp, linkageOffset, upgradeType);
		linkageOffset = alterU8ToU8(pTmp, linkageOffset, (short) 0);
		linkageOffset = alterU8ToU8(pTmp, linkageOffset, (short) 0);
		linkageOffset = alterU8ToU8(pTmp, linkageOffset, (short) 0);
		linkageOffset = alterU32ToU8(pTmp, linkageOffset, 0);
		// 设置配送类型
		pTmp[linkageOffset++] = (byte) delivery_flag;
		if (delivery_flag == 1) {
			linkageOffset = createCable(cableFrequency,
					cableModulation,
					cableSymbolRate,
					pTmp,
					linkageOffset);
		} else if (delivery_flag == 3) {
			linkageOffset = createTerrestrial(centre_frequency,
					bandwidth,
					constellation,
					pTmp,
					linkageOffset);
		}

		messageLen = linkageOffset - 11;
		// 往前跳9个byte，回调真实的长度
		int netWork_descriptors_length_index = 9;
		alterU12ToU8(pTmp, netWork_descriptors_length_index, (short) messageLen);

		// skip the bouquet descriptors
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + messageLen));
		// transport stream loop length
		int transport_stram_loop_length_index = pDSISection.getBuffLength();
		int transport_stram_loop_length = 0;
		alterU16ToU8(pTmp, transport_stram_loop_length_index, (short) transport_stram_loop_length);
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + SIZE_OF_U16));

		offset = pDSISection.getBuffLength();
		stDSMCCHeader.setSection_length12((short) offset);

		construct_NITHead(stDSMCCHeader, 0x4A, 0x00);
		construct_SecHead(stDSMCCHeader, pDSISection.getpSectionBuff());

		crcDataLen = pDSISection.getBuffLength();
		// skip the pointer field
		u32CrcVal = Crc32.compute(pDSISection.getpSectionBuff(), 1, crcDataLen - 1);
		alterU32ToU8(pDSISection.getpSectionBuff(), crcDataLen, u32CrcVal);
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + 4));
	}

	/**
	 * Builds the DSI section: table 0x3B, a message header with id 0x1006 and transaction id 0, a
	 * 20-byte server id of 0xFF, and a zero compatibility descriptor length. A private data length
	 * follows, then the group info indication. The private data is written first and its length
	 * filled in afterwards, since the message and section lengths depend on it.
	 */
	private static void construct_DSISection(DSMCC_SectionInfo pDSISection) {
		DSMCCSectionHead stDSMCCHeader = new DSMCCSectionHead();
		DSMCCMessageHeader stDsmccMsgHeader = new DSMCCMessageHeader();

		int u32CrcVal = 0;
		int crcDataLen = 0;
		byte[] serviceId = new byte[20];
		int privateLength = 0;

		pDSISection.setpSectionBuff(new byte[1024]);
		pDSISection.setBuffLength((short) 0);

		// 跳过DSMCC头
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + 8 + 1));
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + stDsmccMsgHeader.getSize()));

		// 填充serviceId
		memset(serviceId, 0xff, serviceId.length);
		memcpy(pDSISection.getpSectionBuff(),
				pDSISection.getBuffLength(),
				serviceId,
				(short) serviceId.length);
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + serviceId.length));

		byte[] pTmp = pDSISection.getpSectionBuff();
		int offset = pDSISection.getBuffLength();
		// 填充 compatibility_descriptor_length
		int outCompatibility = 0;
		alterU16ToU8(pTmp, offset, (short) outCompatibility);
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + SIZE_OF_U16));

		// 填充 privatedate_byte
		offset = pDSISection.getBuffLength() + SIZE_OF_U16;
		// Private data starts after its own 2-byte length field, which is filled in once the group
		// info size is known.
		privateLength = construct_GroupInfoIndication(pTmp, offset, privateLength);

		offset = pDSISection.getBuffLength();
		alterU16ToU8(pTmp, offset, (short) privateLength);
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + privateLength + SIZE_OF_U16));

		// 填充DSMCC头
		int messageLen = serviceId.length + SIZE_OF_U16 + SIZE_OF_U16 + privateLength;
		// message_length was computed just above: the 20-byte server id, two 2-byte lengths and
		// the private data.
		offset = 9;
		construct_DSMCCMessageHeader(pTmp, 0x1006, 0, messageLen, offset);

		// 填充Section Header
		stDSMCCHeader.setSection_length12((short) (5
				+ stDsmccMsgHeader.getSize() + messageLen + 4));
		// section_length was set just above as 5 + header + message + 4: the 8 header bytes minus
		// the 3 before the field, plus the CRC.
		construct_DSIHead(stDSMCCHeader, 0x3b, 0);
		construct_SecHead(stDSMCCHeader, pDSISection.getpSectionBuff());

		// Bytes covered by the CRC: section_length + 3 minus the 4 CRC bytes, starting after the
		// pointer field. The CRC goes right after them.
		crcDataLen = (stDSMCCHeader.getSection_length12()) + 3 - 4;
		// skip the pointer field
		u32CrcVal = Crc32.compute(pDSISection.getpSectionBuff(), 1, crcDataLen);
		alterU32ToU8(pDSISection.getpSectionBuff(),
				1 + crcDataLen,
				u32CrcVal);
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + 4));
	}

	/**
	 * Same fields as construct_NITHead except current_next_indicator 0.
	 */
	private static void construct_BATTHead(DSMCCSectionHead pSectionHead, int tableID, int tableIdExt) {
		pSectionHead.setTable_id((byte) tableID);
		pSectionHead.setSection_syntax_indicator1((byte) 1);
		pSectionHead.setPrivate_indicator1((byte) 0);
		pSectionHead.setReserved2((byte) 0);
		pSectionHead.setTable_id_extension((short) tableIdExt);
		pSectionHead.setReserved_2((byte) 0);
		pSectionHead.setVersion_number5((byte) 0);
		pSectionHead.setCurrent_next_indicator1((byte) 0);
		pSectionHead.setSection_number((byte) 0);
		pSectionHead.setLast_section_number((byte) 0);
	}

	/**
	 * Used for the NIT and BAT. construct_SecHead does not read the private indicator or reserved
	 * fields set here; it writes those bits as 0x70.
	 */
	private static void construct_NITHead(DSMCCSectionHead pSectionHead, int tableID, int tableIdExt) {
		pSectionHead.setTable_id((byte) tableID);
		pSectionHead.setSection_syntax_indicator1((byte) 1);
		pSectionHead.setPrivate_indicator1((byte) 0);
		pSectionHead.setReserved2((byte) 0);
		pSectionHead.setTable_id_extension((short) tableIdExt);
		pSectionHead.setReserved_2((byte) 0);
		pSectionHead.setVersion_number5((byte) 0);
		pSectionHead.setCurrent_next_indicator1((byte) 1);
		pSectionHead.setSection_number((byte) 0);
		pSectionHead.setLast_section_number((byte) 0);
	}

	/**
	 * Header fields used by the DSI and DII: section 0, last section 1, version 0.
	 */
	private static void construct_DSIHead(DSMCCSectionHead pSectionHead, int tableID, int tableIdExt) {
		pSectionHead.setTable_id((byte) tableID);
		pSectionHead.setSection_syntax_indicator1((byte) 1);
		pSectionHead.setTable_id_extension((short) tableIdExt);
		pSectionHead.setVersion_number5((byte) 0);
		pSectionHead.setCurrent_next_indicator1((byte) 1);
		pSectionHead.setSection_number((byte) 0);
		pSectionHead.setLast_section_number((byte) 1);
	}

	/**
	 * Only its getSize() is read, to size each compatibility sub-descriptor.
	 */
	static SubCompatibilityDescriptor subCompatibilityDescriptor = new SubCompatibilityDescriptor();

	/**
	 * Writes the group info indication at offset and returns its byte count. It starts with a
	 * 2-byte group count of 1, then the group id (4) and group size (4 with either bit flag, 8
	 * with neither). The compatibility descriptor length and count follow, then four 11-byte
	 * sub-descriptors and zero group info and private lengths. The count adds getSize() - 4 per
	 * sub-descriptor, which must match the 11 bytes written.
	 */
	private static int construct_GroupInfoIndication(byte[] pBuff, int offset, int pLen) {
		short f = 0;
		int descOffset = offset;
		GroupInfoIndication stGII = new GroupInfoIndication();
		int descpLen = 0;
		stGII.setNumberOfGroup((short) 1);

		descOffset = alterU16ToU8(pBuff, descOffset, stGII.getNumberOfGroup());
		descpLen += SIZE_OF_U16;
		for (f = 0; f < stGII.getNumberOfGroup(); f++) {
			stGII.getGroupDescription()[f] = new GroupDescription();
			stGII.getGroupDescription()[f].setGroupId(getG_u32GroupId());
			// The group size is the sum of all part file lengths from fillFileDataStruct.
			stGII.getGroupDescription()[f].setGroupSize(g_u32DataTotalLen);

			descOffset = alterU32ToU8(pBuff,
					descOffset,
					stGII.getGroupDescription()[f].getGroupId());
			if (is64Bit()) {
				descOffset = alterU32ToU8(pBuff,
						descOffset,
						(int) stGII.getGroupDescription()[f].getGroupSize());
				descpLen += 8;
			} else if (isIs32Bit()) {
				descOffset = alterU32ToU8(pBuff,
						descOffset,
						(int) stGII.getGroupDescription()[f].getGroupSize());
				descpLen += 8;
			} else {
				descOffset = alterU64ToU8(pBuff,
						descOffset,
						stGII.getGroupDescription()[f].getGroupSize());
				descpLen += 12;
			}
			/****************************** 填充兼容性描述头信息 *********************************/
			CompatibilityDescriptor pstCompDes = stGII.getGroupDescription()[f].getGroupCompatibility();
			// Four descriptors: hardware, software, start serial and end serial.
			pstCompDes.setDescriptorCount((short) 4);
			pstCompDes.setCompatibilityDescriptorLength((short) ((subCompatibilityDescriptor.getSize() - 4)
					* pstCompDes.getDescriptorCount() + SIZE_OF_U16));
			descOffset = alterU16ToU8(pBuff,
					descOffset,
					pstCompDes.getCompatibilityDescriptorLength());
			descOffset = alterU16ToU8(pBuff, descOffset, pstCompDes.getDescriptorCount());
			descpLen += 4;

			/****************************** 硬件兼容性 ************************************/
			pstCompDes.getDescriptor()[0] = new SubCompatibilityDescriptor();
			// Hardware descriptor: the low 24 bits of the manufacturer id as specifier data, the
			// hardware version's upper 16 bits as model and lower 16 bits as version. 0x00020003
			// gives model 2 and version 3.
			pstCompDes.getDescriptor()[0].setDescriptorType((byte) 0x01);
			pstCompDes.getDescriptor()[0].setDescriptorLength((byte) 9);
			pstCompDes.getDescriptor()[0].setSpecifierType((byte) 0x01);

			pstCompDes.getDescriptor()[0].setSpecifierData((int) (getG_FactoryIdFlag() & 0xffffff));
			pstCompDes.getDescriptor()[0].setModel((short) ((getG_HardwareVersion() & 0xFFFF0000) >>> 16));
			pstCompDes.getDescriptor()[0].setVersion((short) (getG_HardwareVersion() & 0xFFFF));
			pstCompDes.getDescriptor()[0].setSubDescriptorCount((byte) 0);
			pBuff[descOffset++] = pstCompDes.getDescriptor()[0].getDescriptorType();
			pBuff[descOffset++] = pstCompDes.getDescriptor()[0].getDescriptorLength();
			pBuff[descOffset++] = (byte) pstCompDes.getDescriptor()[0].getSpecifierType();
			pBuff[descOffset++] = (byte) ((pstCompDes.getDescriptor()[0].getSpecifierData() & 0xff0000) >>> 16);
			pBuff[descOffset++] = (byte) ((pstCompDes.getDescriptor()[0].getSpecifierData() & 0xff00) >>> 8);
			pBuff[descOffset++] = (byte) (pstCompDes.getDescriptor()[0].getSpecifierData() & 0xff);
			descOffset = alterU16ToU8(pBuff, descOffset, pstCompDes.getDescriptor()[0].getModel());
			descOffset = alterU16ToU8(pBuff, descOffset, pstCompDes.getDescriptor()[0].getVersion());
			pBuff[descOffset++] = pstCompDes.getDescriptor()[0].getSubDescriptorCount();
			descpLen += subCompatibilityDescriptor.getSize() - 4;

			/****************************** 软件兼容性 *******************************/
			pstCompDes.getDescriptor()[1] = new SubCompatibilityDescriptor();
			// Software descriptor, packed the same way from the software version.
			pstCompDes.getDescriptor()[1].setDescriptorType((byte) 0x02);
			pstCompDes.getDescriptor()[1].setDescriptorLength((byte) 9);
			pstCompDes.getDescriptor()[1].setSpecifierType((byte) 0x01);
			pstCompDes.getDescriptor()[1].setSpecifierData((int) (getG_FactoryIdFlag() & 0xffffff));
			pstCompDes.getDescriptor()[1].setModel((short) ((getG_softwareVersion() & 0xFFFF0000) >>> 16));
			pstCompDes.getDescriptor()[1].setVersion((short) (getG_softwareVersion() & 0xFFFF));
			pstCompDes.getDescriptor()[1].setSubDescriptorCount((byte) 0);
			pBuff[descOffset++] = pstCompDes.getDescriptor()[1].getDescriptorType();
			pBuff[descOffset++] = pstCompDes.getDescriptor()[1].getDescriptorLength();
			pBuff[descOffset++] = (byte) pstCompDes.getDescriptor()[1].getSpecifierType();
			pBuff[descOffset++] = (byte) ((pstCompDes.getDescriptor()[1].getSpecifierData() & 0xff0000) >>> 16);
			pBuff[descOffset++] = (byte) ((pstCompDes.getDescriptor()[1].getSpecifierData() & 0xff00) >>> 8);
			pBuff[descOffset++] = (byte) (pstCompDes.getDescriptor()[1].getSpecifierData() & 0xff);
			descOffset = alterU16ToU8(pBuff, descOffset, pstCompDes.getDescriptor()[1].getModel());
			descOffset = alterU16ToU8(pBuff, descOffset, pstCompDes.getDescriptor()[1].getVersion());
			pBuff[descOffset++] = pstCompDes.getDescriptor()[1].getSubDescriptorCount();
			descpLen += subCompatibilityDescriptor.getSize() - 4;

			/****************************** 起始序列号 *******************************/
			pstCompDes.getDescriptor()[2] = new SubCompatibilityDescriptor();
			pstCompDes.getDescriptor()[2].setDescriptorType((byte) 0x40);
			pstCompDes.getDescriptor()[2].setDescriptorLength((byte) 9);
			pstCompDes.getDescriptor()[2].setSpecifierType((byte) 0x01);
			pstCompDes.getDescriptor()[2].setSpecifierData((int) (getG_FactoryIdFlag() & 0xffffff));
			// The start serial is split into 16-bit halves: 0x12345678 gives 0x1234 and 0x5678.
			pstCompDes.getDescriptor()[2].setModel((short) ((getG_start_sn() & 0xFFFF0000) >>> 16));
			pstCompDes.getDescriptor()[2].setVersion((short) (getG_start_sn() & 0xFFFF));
			pstCompDes.getDescriptor()[2].setSubDescriptorCount((byte) 0);
			pBuff[descOffset++] = pstCompDes.getDescriptor()[2].getDescriptorType();
			pBuff[descOffset++] = pstCompDes.getDescriptor()[2].getDescriptorLength();
			pBuff[descOffset++] = (byte) pstCompDes.getDescriptor()[2].getSpecifierType();
			pBuff[descOffset++] = (byte) ((pstCompDes.getDescriptor()[2].getSpecifierData() & 0xff0000) >>> 16);
			pBuff[descOffset++] = (byte) ((pstCompDes.getDescriptor()[2].getSpecifierData() & 0xff00) >>> 8);
			pBuff[descOffset++] = (byte) (pstCompDes.getDescriptor()[2].getSpecifierData() & 0xff);
			descOffset = alterU16ToU8(pBuff, descOffset, pstCompDes.getDescriptor()[2].getModel());
			descOffset = alterU16ToU8(pBuff, descOffset, pstCompDes.getDescriptor()[2].getVersion());
			pBuff[descOffset++] = pstCompDes.getDescriptor()[2].getSubDescriptorCount();
			descpLen += subCompatibilityDescriptor.getSize() - 4;

			/****************************** 终止止序列号 *******************************/
			pstCompDes.getDescriptor()[3] = new SubCompatibilityDescriptor();
			pstCompDes.getDescriptor()[3].setDescriptorType((byte) 0x41);
			pstCompDes.getDescriptor()[3].setDescriptorLength((byte) 9);
			pstCompDes.getDescriptor()[3].setSpecifierType((byte) 0x01);
			pstCompDes.getDescriptor()[3].setSpecifierData((int) (getG_FactoryIdFlag() & 0xffffff));

			// The default end serial of -1 gives 0xFFFF for both halves.
			pstCompDes.getDescriptor()[3].setModel((short) ((getG_end_sn() & 0xFFFF0000) >>> 16));
			pstCompDes.getDescriptor()[3].setVersion((short) (getG_end_sn() & 0xFFFF));
			pstCompDes.getDescriptor()[3].setSubDescriptorCount((byte) 0);
			pBuff[descOffset++] = pstCompDes.getDescriptor()[3].getDescriptorType();
			pBuff[descOffset++] = pstCompDes.getDescriptor()[3].getDescriptorLength();
			pBuff[descOffset++] = (byte) pstCompDes.getDescriptor()[3].getSpecifierType();
			pBuff[descOffset++] = (byte) ((pstCompDes.getDescriptor()[3].getSpecifierData() & 0xff0000) >>> 16);
			pBuff[descOffset++] = (byte) ((pstCompDes.getDescriptor()[3].getSpecifierData() & 0xff00) >>> 8);
			pBuff[descOffset++] = (byte) (pstCompDes.getDescriptor()[3].getSpecifierData() & 0xff);
			descOffset = alterU16ToU8(pBuff, descOffset, pstCompDes.getDescriptor()[3].getModel());
			descOffset = alterU16ToU8(pBuff, descOffset, pstCompDes.getDescriptor()[3].getVersion());
			pBuff[descOffset++] = pstCompDes.getDescriptor()[3].getSubDescriptorCount();

			descpLen += subCompatibilityDescriptor.getSize() - 4;

			// Zero group info length and zero private length close the group.
			stGII.getGroupDescription()[f].setGoupInfoLength((short) 0);
			descOffset = alterU16ToU8(pBuff,
					descOffset,
					stGII.getGroupDescription()[f].getGoupInfoLength());
			descpLen += SIZE_OF_U16;
			stGII.getGroupDescription()[f].setPrivateLength((short) 0);
			descOffset = alterU16ToU8(pBuff,
					descOffset,
					stGII.getGroupDescription()[f].getPrivateLength());
			descpLen += SIZE_OF_U16;
		}
		return descpLen;
	}

	/**
	 * Keeps only the low byte after three zero bytes: 0x1234 gives 00 00 00 34.
	 */
	private static int alterU32LowToU8(byte[] pu8Data, int offset, int u32Data) {
		pu8Data[offset] = 0;
		pu8Data[offset + 1] = 0;
		pu8Data[offset + 2] = 0;
		pu8Data[offset + 3] = (byte) (u32Data & 0xff);
		return offset + 4;
	}

	/**
	 * 没有检查offset+len是否越界
	 * 
	 * @param pTmp
	 * @param offset
	 * @param string
	 * @param len
	 */
	public static void memcpy(byte[] pTmp, int offset, String string, long len) {
		// Clips len to the string length and stores the low 8 bits of each char.
		if (len > string.length()) {
			len = string.length();
		}
		for (int i = 0; i < len; i++) {
			pTmp[offset++] = (byte) string.charAt(i);
		}
	}

	/**
	 * Creates one PartFile per input, in order. For each it sets the block count (file length /
	 * 4066, rounded up), the last block length and the CRC, while summing lengths into
	 * g_u32DataTotalLen. Example: 8132 bytes give 2 blocks with a last length of 4066. An empty
	 * file gives 0 blocks, so its part writes no packets of its own.
	 */
	private static List<PartFile> fillFileDataStruct(List<UpgradeFileInfo> files) {
		long u32DataGramNum = 0;
		g_u32DataTotalLen = 0;
		g_u32DataCrc = -1;
		List<PartFile> headers = new ArrayList<PartFile>(files.size());

		for (int i = 0; i < files.size(); i++) {
			PartFile partFile = new PartFile();
			headers.add(partFile);
			// init receives the group id and the part index, so the group id must be set before
			// this runs, as createPackage does.
			partFile.init(files.get(i), getG_u32GroupId(), i);

			// File.length() returns 0 for a missing file.
			long fileLength = new File(partFile.getFileName()).length();
			g_u32DataTotalLen += new File(partFile.getFileName()).length();

			long modelLength = 4066L;
			long lastSectionLength = 4066L;

			u32DataGramNum = fileLength / modelLength;
			if (0 != (fileLength % modelLength)) {
				lastSectionLength = fileLength % modelLength;
				u32DataGramNum += 1;
			}
			partFile.setDatagramNum((int) u32DataGramNum);
			partFile.setLastDiagramDataLength(lastSectionLength);
			partFile.setSectionNum(u32DataGramNum);
			try {
				// The first result is the part's own CRC; the second is carried into the next
				// file's call.
				int[] crc = Crc32.compute(partFile.getFileName(), g_u32DataCrc);
				partFile.setCrcValue(crc[0]);
				g_u32DataCrc = (int) crc[1];
			} catch (IOException e) {
				// Read errors are rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
		return headers;
	}

	@Override
	public IStatus createPackage(List<UpgradeFileInfo> fileInfoList,
			UpgradeInfo info,
			String tsFileName,
			IProgressMonitor monitor) throws IOException, LoaderException {
		return null;
	}

	/**
	 * Prints only when running from the command line.
	 */
	private static void log(String infoStr) {
		if (PropertiesUtility.isCmdLine()) {
			Log.println(infoStr);
		}
	}

}
