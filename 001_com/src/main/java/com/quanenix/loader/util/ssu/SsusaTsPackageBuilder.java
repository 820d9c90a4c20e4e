/*
 * Packs an upgrade image into DSM-CC carousel sections (DSI, DII and DDB) carried in 188-byte
 * transport stream packets, then merges that carousel into an existing transport stream.
 * createPackage splits an oversized upgrade file into pieces, records per-part datagram counts and
 * CRCs in static fields, and writes the carousel to a ".temp" file, with the DSI and DII written
 * twice ahead of DDB 0, 100, 200 and so on. insertDate then scans the source stream for its first
 * SDT, NIT and PMT packets and takes the transport stream, network and service ids from them. It
 * copies the stream packet by packet, rebuilding the NIT and the matching PMT with added
 * descriptors and interleaving 4136-byte chunks of the temp file. The static fields carry the
 * upgrade parameters from createPackage to the static section builders, and the instance fields
 * keep continuity counters and reassembly state across calls, so createPackage must run before
 * anything reads them.
 */
package com.quanenix.loader.util.ssu;

import com.quanenix.loader.Messages;
import com.quanenix.loader.controler.Builder;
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
import com.quanenix.loader.util.RandomFileOutputStream;
import com.quanenix.loader.util.StringUtil;
import com.quanenix.loader.views.LoaderView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Builds an SSU upgrade stream and inserts it into an existing transport stream.
 */
public class SsusaTsPackageBuilder implements Builder {

	public static final int MAGICNUM_SIZE = 4;

	public static final String UPGRADE_FILE_NAME = "packer.ts";

	/**
	 * isSDT requires both this PID and this table_id; the scan keeps only the first packet that
	 * matches.
	 */
	public static final int SDTPID = 0x0011;
	public static final int SDTTABLEID = 0x42;

	public static final int PATPID = 0x0000;
	public static final int PATTABLEID = 0x0000;

	/**
	 * isNIT compares only the PID, so a packet on PID 0x0010 counts as NIT whatever its table_id.
	 */
	public static final int NITPID = 0x0010;
	public static final int NITTABLEID = 0x40;

	/**
	 * Byte 5 is where the table checks read the table_id: it follows the 4-byte packet header and
	 * the pointer_field at byte 4, so it holds the table_id when that pointer_field is zero.
	 */
	public static final int TABELINDEX = 5;

	/**
	 * processingSection tests the payload_unit_start bit by comparing byte 1 shifted right by 4
	 * with 4; bytes 0x40 to 0x4F give 4, which also needs the transport_error and priority bits
	 * clear.
	 */
	public static final int STARTINDICATORINDEX = 1;
	public static final int STARTINDICATOR = 0x04;

	public static final int SECTIONSYNTAXINDICATORINDEX = 6;
	public static final int CURRENTNEXTINDICATORINDEX = 10;

	/**
	 * isPMT accepts table_id 2 only on PIDs 0x0020 to 0x1FFE, which keeps the PAT, NIT and SDT
	 * PIDs out.
	 */
	public static final int PMTTABLEID = 0x02;
	public static final int PMTPIDMIN = 0x0020;
	public static final int PMTPIDMAX = 0x1FFE;

	/**
	 * isPMT compares sign-extended bytes with these: byte 6 >> 4 equals -5 (0xFFFFFFFB) exactly
	 * when the upper nibble of byte 6 is 0xB, and byte 10 >> 7 equals -1 (0xFFFFFFFF) exactly when
	 * the top bit of byte 10 is set. Example: 0xB0 is -80 as a byte, and -80 >> 4 is -5.
	 */
	public static final int CURRENTNEXTINDICATOR = 0xFFFFFFFF;
	public static final int SECTIONSYNTAXINDICATOR = 0xFFFFFFFB;

	private static final int SIZE_OF_U16 = 2;

	public static long getG_u32DataTotalLen() {
		return g_u32DataTotalLen;
	}

	public static void setG_u32DataTotalLen(long total_length) {
		g_u32DataTotalLen = total_length;
	}

	/**
	 * Sum of the lengths of all part files, reset to 0 by fillFileDataStruct and written as the
	 * group size in the DSI group info.
	 */
	private static long g_u32DataTotalLen = 0;


	/**
	 * Running CRC over all part files; fillFileDataStruct seeds it with 0xFFFFFFFF and replaces it
	 * after each file with the second value Crc32.compute returns.
	 */
	private static int g_u32DataCrc = 0;

	public static int getG_u32DataCrc() {
		return g_u32DataCrc;
	}

	public static void setG_u32DataCrc(int g_u32DataCrc) {
		SsusaTsPackageBuilder.g_u32DataCrc = g_u32DataCrc;
	}

    /**
     * The software and hardware model fields are copied from the upgrade info only in V141 mode;
     * otherwise the DSI takes model numbers from the upper 16 bits of the version fields and these
     * keep their last value.
     */
    private static long g_softwareModel = 1L;

	public static long getG_softwareModel() {
		return g_softwareModel;
	}

	public static void setG_softwareModel(long sectionModel) {
		SsusaTsPackageBuilder.g_softwareModel = sectionModel;
	}

    /**
     * Holds the manufacturer id; its low 24 bits become the specifier data of all four
     * compatibility entries in the DSI.
     */
    private static long g_FactoryIdFlag = 3L;

	public static long getG_FactoryIdFlag() {
		return g_FactoryIdFlag;
	}

	public static void setG_FactoryIdFlag(
			long g_FactoryIdFlag) {
		SsusaTsPackageBuilder.g_FactoryIdFlag = g_FactoryIdFlag;
	}



    private static long g_HardwareModel = 1L;

    public static long getG_HardwareModel() {
        return g_HardwareModel;
    }

    public static void setG_HardwareModel(long sectionHardwareModel) {
        SsusaTsPackageBuilder.g_HardwareModel = sectionHardwareModel;
    }

    private static long g_HardwareVersion = 1L;

    public static long getG_HardwareVersion() {
        return g_HardwareVersion;
    }

    public static void setG_HardwareVersion(long operatorId) {
        SsusaTsPackageBuilder.g_HardwareVersion = operatorId;
    }

    /**
     * Outside V141 mode the upper and lower 16 bits are sent as model and version, so the default
     * 0x01010101 gives model 0x0101 and version 0x0101.
     */
    private static long g_softwareVersion = 0x01010101L;

    public static long getG_softwareVersion() {
        return g_softwareVersion;
    }

    public static void setG_softwareVersion(long receiverVersion) {
        SsusaTsPackageBuilder.g_softwareVersion = receiverVersion;
    }

    /**
     * Start and end serial numbers, each split into upper and lower 16 bits for the 0x40 and 0x41
     * compatibility entries.
     */
    private static long g_start_sn = 0x00000000;

    public static long getG_start_sn() {
        return g_start_sn;
    }

    /**
     * Takes an int, so createPackage casts the long from the upgrade info; a negative int widens
     * to a negative long, which the 32-bit masks in construct_GroupInfoIndication undo.
     */
    public static void setG_start_sn(
            int g_start_sn) {
        SsusaTsPackageBuilder.g_start_sn = g_start_sn;
    }

    /**
     * The literal 0xFFFFFFFF is the int -1, so this long holds -1; masking still yields 0xFFFF for
     * both halves written to the DSI.
     */
    private static long g_end_sn = 0xFFFFFFFF;
    public static long getG_end_sn() {
        return g_end_sn;
    }

    public static void setG_end_sn(
            long l) {
        SsusaTsPackageBuilder.g_end_sn = l;
    }

    /**
     * Used as the DII transaction id and as the group id in the DSI group description, and passed
     * to PartFile.init for every part.
     */
    private static short g_u32GroupId;

	public static short getG_u32GroupId() {
		return g_u32GroupId;
	}

	public static void setG_u32GroupId(short groupID) {
		g_u32GroupId = groupID;
	}



	/**
	 * Continuity counter for the download PID, shared by DSI, DII and DDB packets so their values
	 * run on without a gap; the fillTsPackage variants keep it between 0 and 15.
	 */
	private int count = 0;

	/**
	 * Separate counters for the rebuilt NIT, rebuilt PMT and UNT packets, each on its own PID.
	 */
	private int countNit = 0;
	private int countPmt = 0;
	private int countUnt = 0;
	
	/**
	 * Frontend settings built by createPackage; the packaging loop reads back its TS PID and group
	 * id.
	 */
	private static DbFrontEnd g_struFrontend;

	public static DbFrontEnd getG_struFrontend() {
		return g_struFrontend;
	}

	public static void setG_struFrontend(DbFrontEnd g_struFrontend) {
		SsusaTsPackageBuilder.g_struFrontend = g_struFrontend;
	}

	/**
	 * Part descriptions from fillFileDataStruct, read by the DII builder for module id, size,
	 * version, flash addresses and CRC.
	 */
	private static List<PartFile> g_struPartFile;

	public static List<PartFile> getG_struPartFile() {
		return g_struPartFile;
	}

	public static void setG_struPartFile(List<PartFile> list) {
		SsusaTsPackageBuilder.g_struPartFile = list;
	}

	/**
	 * Number of parts, cut to short by its setter; it bounds the packaging loop and sets the
	 * module count in the DII.
	 */
	private static short g_ulPartNum;

	public static short getG_ulPartNum() {
		return g_ulPartNum;
	}

	public static void setG_ulPartNum(int g_ulPartNum) {
		SsusaTsPackageBuilder.g_ulPartNum = (short) g_ulPartNum;
	}

	/**
	 * Buffer for read temp.
	 * 
	 */
	private byte[] tempByte = new byte[0x1800];
	/**
	 * Filled with 0xFF by createPackage and copied after the last payload bytes of a section, so
	 * every packet carries exactly 184 payload bytes.
	 */
	byte[] tsBuf = new byte[184];
	/**
	 * Copies of the first SDT, NIT and PMT packets found by isValid, 188 bytes each;
	 * createETSITSProtocol reads the ids from fixed offsets in them.
	 */
	private byte[] validSDT = new byte[getTempByteLength()];
	private byte[] validNIT = new byte[getTempByteLength()];
	private byte[] validPMT = new byte[getTempByteLength()];
	/**
	 * Reassembly buffers for a PMT or NIT section spanning several packets: the first packet is
	 * stored whole with its header, and each later one adds only its 184 payload bytes.
	 */
	byte[] pTmpPMT = new byte[4096];
	byte[] pTmpNIT = new byte[4096];
	/**
	 * Ids taken by createETSITSProtocol; service_id selects which PMT is rebuilt, and all three
	 * are written into the new NIT descriptor.
	 */
	private long transport_stream_id = 0x00;
	private long original_network_id = 0x00;
	private long service_id = 0x00;
	/**
	 * Set by isValid when the first packet of each kind is seen; insertDate merges only when all
	 * three are true.
	 */
	private boolean isExistSDT = false;
	private boolean isExistNIT = false;
	private boolean isExistPMT = false;
	/**
	 * isFirstNIT and isFirstPMT mark a section still being collected; nitLength and pmtLength
	 * count its bytes so far, 188 for the first packet plus 184 for each later one.
	 */
	private boolean isFirstNIT = false;
	private int nitLength = 0;
	private int pmtLength = 0;
	private boolean isFirstPMT = false;
	
	/**
	 * Copies of the carousel still to write; insertData sets it from the options and
	 * insertUpgradeFile lowers it by one each time a full copy has been written.
	 */
	private int numberUpgradeFile = 0x01;

	/**
	 * strHeadTsPak carries the download PID; nitHeadTsPak is reused for both the rebuilt NIT and
	 * PMT, its PID set on every call; untHeadTsPak uses 0x05DC, the same value as the 1500 that
	 * createComponentsStreamV141 writes outside SIMPLE mode.
	 */
	HeadTsPacket strHeadTsPak = new HeadTsPacket();
	HeadTsPacket nitHeadTsPak = new HeadTsPacket();
	HeadTsPacket untHeadTsPak = new HeadTsPacket();
    DSMCC_SectionInfo stNITSection = new DSMCC_SectionInfo();

    public IStatus createPackageOptions(List<UpgradeFileInfo> fileInfoList,
            UpgradeInfo info, SsuPackageOptions ssuPackageOtions,
            String tsFileName, IProgressMonitor monitor) throws IOException,
            LoaderException {
        return null;
    }

	/**
	 * Expects exactly two files, the source transport stream at index 0 and the upgrade image at
	 * index 1; any other count returns CANCEL_STATUS. Writes the carousel to PathName plus
	 * ".temp", removes any split pieces, and returns the status from insertDate, which writes the
	 * merged stream to PathName.
	 */
	@Override
	public IStatus createPackage(List<UpgradeFileInfo> oldlist,
	        SsuUpgradeInfo upInfo, SsuPackageOptions ssuPackageOtions,
	        String PathName, IProgressMonitor monitor)
			throws IOException, LoaderException {
		String strFilePathName = PathName + ".temp";
		monitor.setTaskName("Analysis of the part file");

		if (oldlist.size() != 2) {
		    return Status.CANCEL_STATUS;
		}
	    monitor.setTaskName("Validate upgrade file list..");
        if (monitor.isCanceled()) {
            FileUtil.deleteFile(strFilePathName);
        }
        
        FileHelper.addFileLenth(oldlist);
        UpgradeFileInfo info = oldlist.get(1);
        long updateLength = info.getFileLength();
        List<UpgradeFileInfo> list = new ArrayList<UpgradeFileInfo>();
        // An upgrade file above 260177920 bytes is cut into pieces of that size, named by
        // appending the piece index to its path. Example: 600000000 bytes give 600000000 /
        // 260177920 = 2 with a remainder, so 3 pieces, the last holding 600000000 - 2 * 260177920
        // = 79644160 bytes.
        if (updateLength > 260177920L) {
            long tempUpdataFileNumber = ((updateLength % 260177920L) == 0) 
                    ? updateLength / 260177920L 
                    : (updateLength / 260177920L + 1);
            String updateFileName = info.getFileName();
            RandomAccessFile updateFileRandomAccessFile = null;
            RandomFileOutputStream tempUpdateFileName = null;
            // pos is shared by all pieces, so each piece continues where the previous one stopped
            // even though the source file is reopened per piece.
            long pos = 0;
            for (int i = 0; i < tempUpdataFileNumber; i++) {
                try {
                    long totalLength = 260177920L;
                    if (i == tempUpdataFileNumber - 1) {
                        totalLength = updateLength - 260177920L * (tempUpdataFileNumber - 1);
                    }
                    updateFileRandomAccessFile = new RandomAccessFile(new File(updateFileName), "r");
                    String updateTempFileName = updateFileName + i;
                    tempUpdateFileName = newOutputStream(updateTempFileName);
                    UpgradeFileInfo tempInfo = new UpgradeFileInfo();
                    tempInfo.setFileName(updateTempFileName);
                    tempInfo.setFileLength(totalLength);
                    list.add(tempInfo);
                    // Each piece is copied in blocks of 40660 bytes, ten times the 4066-byte DDB
                    // payload, with a shorter last block. Example: a 100000-byte piece gives 2
                    // full blocks of 81320 bytes and a last block of 18680, so byteNumber is 3.
                    long byteNumber = totalLength / 40660L;
                    long lastByteLength = totalLength - byteNumber * 40660L;
                    if (lastByteLength != 0) {
                        byteNumber += 1;
                    }
                    // Allocated per piece because the last block of the previous piece may have
                    // replaced it with a shorter array.
                    byte[] tempData = new byte[40660];
                    for (int j = 0; j < byteNumber; j++) {
                        // pos advances by the planned block size, and the seek places the file
                        // there before every read.
                        updateFileRandomAccessFile.seek(pos);
                        if ((j == byteNumber - 1) && (lastByteLength > 0)) {
                            tempData = new byte[(int) lastByteLength];
                            pos += lastByteLength;
                        } else {
                            pos += 40660L;
                        }
                        int readLength = updateFileRandomAccessFile.read(tempData, 0, tempData.length);
                        if (tempUpdateFileName != null) {
                         // Write to file
                            tempUpdateFileName.write(tempData, 0, readLength);
                            tempUpdateFileName.flush();
                        }
                     }
                    if (monitor.isCanceled()) {
                        // delete upgrade file.
                        FileUtil.deleteFile(strFilePathName);
                        return Status.CANCEL_STATUS;
                    }
                } finally {
                    // Runs after every piece, whether it finished, returned on cancel or threw,
                    // closing the reader and piece writer and removing both output paths on
                    // cancel.
                    closeStream(PathName, monitor, strFilePathName,
                            updateFileRandomAccessFile, tempUpdateFileName);
                }
            }
        } else {
            // Small files are packaged directly; list then has one entry, which keeps the size
            // check below from deleting the caller's own file.
            list.add(oldlist.get(1));
        }
		// Total work is 100 ticks per packaged file plus 40; the loop below reports 20 per part
		// and 80 through a sub-monitor.
		monitor.beginTask("Analysis of the part file", 100 * list.size() + 20 + 20);

		if (LoaderView.isETSITS102006V141()) {
		    setG_softwareModel(upInfo.getSoftwareMode());
	        setG_HardwareModel(upInfo.getHardwareMode());
		}
		setG_softwareVersion(upInfo.getSoftwareVersion());
		setG_FactoryIdFlag(upInfo.getManufacturerId());
		setG_HardwareVersion(upInfo.getHardwareVersion());
		// Values beyond 32 bits lose their upper part in this cast.
		setG_start_sn((int)upInfo.getStartSn());
		setG_end_sn(upInfo.getEndSn());
		// Frequency, symbol rate and modulation are fixed; the TS PID and group id come from the
		// upgrade info, and the group id is then copied to the static field the DSI and DII read.
		setG_struFrontend(new DbFrontEnd());
		getG_struFrontend().setU32Frequency(674000);
		getG_struFrontend().setU32SymbolRate(6875000);
		getG_struFrontend().setEnModulation(CableMode.valueOf(2));
        getG_struFrontend().setU16TsPID((short) upInfo.getDownloadPid());
		getG_struFrontend().setU16GroupID((short) upInfo.getDownloadGroupId());
		setG_u32GroupId(getG_struFrontend().getU16GroupID());

		if (monitor.isCanceled()) {
		    // delete upgrade file.
            FileUtil.deleteFile(strFilePathName);
			return Status.CANCEL_STATUS;
		}
		
		monitor.worked(5);
	    
	    int lenDatagram = 0;
        int lenPartInfo = 0;
        int lenDownloadCtrl = 0;
        int pTempOffset = 0;
        // Reused for every rebuild; each construct call gives the section a new buffer.
        DSMCC_SectionInfo stDSISection = new DSMCC_SectionInfo();
        DSMCC_SectionInfo stDIISection = new DSMCC_SectionInfo();
        
        int dataGramIndex = 0;
        
		// Download packet header template: sync byte 0x47 and adaptation_field_control 1 for
		// payload only; the PID is set per part, and the start flag and continuity counter per
		// packet.
		strHeadTsPak.setSynByte((byte) 0x47); //8bits
		strHeadTsPak.setTransportErrorIndicator1((byte) 0);//1 bit
		strHeadTsPak.setPayloadUnitStartIndicator1 ((byte) 1);//1bit
		strHeadTsPak.setTransportPriority1((byte) 0); //1bit
		strHeadTsPak.setTransportScramblingControl2((byte) 0);//2bits
		strHeadTsPak.setAdaptationFieldControl2((byte) 1);//2bits
		
		nitHeadTsPak.setSynByte((byte) 0x47);
		nitHeadTsPak.setTransportErrorIndicator1((byte) 0);
		nitHeadTsPak.setPayloadUnitStartIndicator1 ((byte) 1);
		nitHeadTsPak.setTransportPriority1((byte) 0); 
		nitHeadTsPak.setTransportScramblingControl2((byte) 0);
		nitHeadTsPak.setAdaptationFieldControl2((byte) 1);
		nitHeadTsPak.setPid13((short) NITPID);
		
		untHeadTsPak.setSynByte((byte) 0x47);
		untHeadTsPak.setTransportErrorIndicator1((byte) 0);
		untHeadTsPak.setPayloadUnitStartIndicator1 ((byte) 1);
		untHeadTsPak.setTransportPriority1((byte) 0); 
		untHeadTsPak.setTransportScramblingControl2((byte) 0);
		untHeadTsPak.setAdaptationFieldControl2((byte) 1);
		untHeadTsPak.setPid13((short) 0x05DC);
		
		Arrays.fill(tsBuf, (byte) 0xFF);
		
		// newOutputStream deletes any old temp file first and returns null when the path cannot be
		// written.
		RandomFileOutputStream tempFp = newOutputStream(strFilePathName);
		if (tempFp == null) {
		    return Status.CANCEL_STATUS;
		}

		try {
		    monitor.worked(5);
		    monitor.setTaskName("Compute all of part file crc");
		    // Computes datagram counts and CRCs for every file in list; the part count is stored
		    // before the DII builder reads it.
		    setG_struPartFile(fillFileDataStruct(list));
		    setG_ulPartNum(getG_struPartFile().size());

		    monitor.setTaskName("Package Part file..");
		    if (monitor.isCanceled()) {
		        FileUtil.deleteFile(strFilePathName);
		        return Status.CANCEL_STATUS;
		    }

		    monitor.worked(10);
		    for (int partIndex = 0; partIndex < getG_ulPartNum(); partIndex++) {
		        if (monitor.isCanceled()) {
		            FileUtil.deleteFile(strFilePathName);
		            return Status.CANCEL_STATUS;
		        }
		        PartFile partFile = getG_struPartFile().get(partIndex);

		        // values holds section count, last datagram length and datagram count;
		        // fillFileDataStruct sets section and datagram counts to the same number, so
		        // values[0] bounds the datagram loop.
		        long []values = { partFile.getSectionNum(), partFile.getLastDiagramDataLength(), partFile.getDatagramNum() };
		        // Set for each part because the two fillTsPackage forms used here never set the
		        // PID, so the DSI, DII and DDB all go out on the download PID.
		        strHeadTsPak.setPid13(getG_struFrontend().getU16TsPID());
		        monitor.worked(20);

		        long u16DataGramNum = values[0];
		        SubProgressMonitor subProgressMonitor = null;
		        try {
		            // The sub-monitor turns 80 parent ticks into one tick per datagram.
		            subProgressMonitor = new SubProgressMonitor(monitor, 80, 4);
		            subProgressMonitor.beginTask("", (int) u16DataGramNum);
		            subProgressMonitor.setTaskName("Package all information to ts file...");
	                for (dataGramIndex = 0; dataGramIndex < u16DataGramNum; dataGramIndex++) {
	                    
	                    if (monitor.isCanceled()) {
	                        FileUtil.deleteFile(strFilePathName);
	                        return Status.CANCEL_STATUS;
	                    }

	                    // Before datagrams 0, 100, 200 and so on, the DSI and DII are rebuilt and
	                    // each written twice, all sharing the count continuity counter with the
	                    // DDBs.
	                    if ((dataGramIndex % 100) == 0) {
	                        construct_DSISection(stDSISection);
	                        byte[] pTmp = stDSISection.getpSectionBuff();
	                        pTempOffset = 0;
	                        lenDownloadCtrl = stDSISection.getBuffLength();
	                        for (int i = 0; i < 2; ++i) {
	                            if (monitor.isCanceled()) {
	                                FileUtil.deleteFile(strFilePathName);
	                                return Status.CANCEL_STATUS;
	                            }
	                            // The stream form of fillTsPackage writes the section straight to
	                            // tempFp, reading pTmp from pTempOffset, here 0.
	                            count = fillTsPackage(tempFp, strHeadTsPak, pTmp, pTempOffset, lenDownloadCtrl, count, tsBuf);
	                        }
	                        
	                        // Reads the static part list and part count, so it must come after
	                        // fillFileDataStruct above.
	                        construct_DIISection(stDIISection, upInfo);

	                        pTmp = stDIISection.getpSectionBuff();
	                        lenPartInfo = stDIISection.getBuffLength();
	                        for (int i = 0; i < 2; ++i) {
	                            if (monitor.isCanceled()) {
	                                FileUtil.deleteFile(strFilePathName);
	                                return Status.CANCEL_STATUS;
	                            }
	                            count = fillTsPackage(tempFp, strHeadTsPak, pTmp, pTempOffset, lenPartInfo, count, tsBuf);
	                        }
	                    }

	                    DDBSections stDDBSections = new DDBSections();
	                    // Builds the section for one datagram by reading its slice of the part
	                    // file; a read failure surfaces as a RuntimeException.
	                    loadingDDBSectionData(stDDBSections, partFile, partIndex, dataGramIndex, values);
	                    byte[] pTmp = stDDBSections.getpDDBSection()[0].getpSectionBuff();
	                    pTempOffset = 0;
	                    lenDatagram = stDDBSections.getpDDBSection()[0].getBuffLength();
	                    
	                    // This form fills tempByte with the packets and returns the next counter
	                    // and the number of bytes filled; only those len bytes are written.
	                    int[] temp = fillTsPackage(tempByte, strHeadTsPak, pTmp,
	                            pTempOffset, lenDatagram, count, tsBuf);
	                    count = temp[0];
	                    int len = temp[1];
	                    try {
	                        tempFp.write(tempByte, 0, len);
	                    } catch (IOException e) {
	                        closeStream(tempFp);
	                        throw new LoaderException(Messages.TsPackageBuilder_CreateError);
	                    }
	                    fflush(tempFp);
	                    
	                    if (monitor.isCanceled()) {
	                        FileUtil.deleteFile(strFilePathName);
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
	        // Runs on every exit, including the cancel returns inside the loop: the temp stream is
	        // closed with errors ignored, and on cancel both the temp and final paths are removed.
	        monitor.worked(20);
            try {
                tempFp.close();
            } catch (IOException e) {
            }
			if (monitor.isCanceled()) {
				// delete upgrade file.
				FileUtil.deleteFile(strFilePathName);
				FileUtil.deleteFile(PathName);
			}
		}
		// Deletes the piece files made by the split, whose data now sits in the temp stream.
		if (list.size() > 1) {
		    for (int i = 0; i < list.size(); i++) {
		        UpgradeFileInfo tempFileInfo = list.get(i);
		        File file = new File(tempFileInfo.getFileName());
		        if (file.exists()) {
		            FileUtil.deleteFile(file);
		        }
		    }
		}
		// The temp path goes first and the final path second; oldlist still names the caller's
		// files, so its first entry is the source stream.
		return insertDate(strFilePathName, PathName, oldlist, monitor, upInfo, ssuPackageOtions);
	}

	/**
	 * Closes the split reader and writer, either of which may be null, ignoring close errors, and
	 * removes the temp and final paths when the monitor reports cancel.
	 */
	private void closeStream(String PathName, IProgressMonitor monitor,
			String strFilePathName,
			RandomAccessFile updateFileRandomAccessFile,
			RandomFileOutputStream tempUpdateFileName) {
		// close stream
		try {
		    if (updateFileRandomAccessFile != null) {
		        updateFileRandomAccessFile.close();		        
		    }
		} catch (IOException e) {
		}
		try {
            if (tempUpdateFileName != null) {
                tempUpdateFileName.close();
            }
        } catch (IOException e) {
        }
		if (monitor.isCanceled()) {
			// delete upgrade file.
			FileUtil.deleteFile(strFilePathName);
			FileUtil.deleteFile(PathName);
		}
	}

	/**
	 * Shared read buffer of 4136 bytes, 22 packets of 188; the scan, the merge loop and
	 * insertUpgradeFile all read chunks into it, and validOffset uses its length as chunk size.
	 */
	static byte[] ssuaTempSectionData = new byte[getTempByteBufferLength()];


	/**
	 * Merges the temp carousel into the source stream and writes the result to strFilePathName.
	 * Without all three tables it returns a CANCEL status carrying Messages.TsError. On success
	 * the temp file is deleted, and OK is returned whether or not that deletion works.
	 */
	private IStatus insertDate(String tempPathName, String strFilePathName, List<UpgradeFileInfo> oldlist, IProgressMonitor monitor, SsuUpgradeInfo info, SsuPackageOptions ssuPackageOtions) {

		monitor.beginTask("Packaged part files", 100 * oldlist.size() + 20 + 20);

		// Entry 1 is replaced by the temp path, so partFiles pairs the source stream with the
		// carousel rather than the raw upgrade file.
		List<PartFile> partFiles = getSections(oldlist, tempPathName);

		RandomFileOutputStream fp = null;

		try {
			fp = newOutputStream(strFilePathName);
			if (fp == null) {
				return Status.CANCEL_STATUS;
			}
			monitor.worked(30);

			// Fills validSDT, validNIT and validPMT and their flags before the ids are derived.
			insertData(partFiles);

			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			boolean isExist = isExistSDT && isExistNIT && isExistPMT;
			if (isExist) {
				// Must run before the merge, because processingSection compares program numbers
				// with service_id and createNit writes all three ids.
				createETSITSProtocol();
				boolean result = insertData(partFiles, info, fp, monitor, ssuPackageOtions);
				if (!result)
					return Status.CANCEL_STATUS;
				File file = new File(tempPathName);
				if (file.exists()) {
					boolean b = file.delete();
					if (b) {
						return Status.OK_STATUS;
					}
				}


			} else {
				return new Status(IStatus.CANCEL, "unknownId",
						1, Messages.TsError, null);
			}
		} catch (FileNotFoundException e) {
			return Status.CANCEL_STATUS;
		} catch (LoaderException e) {
			return Status.CANCEL_STATUS;
		} finally {
			try {
				if (fp != null) {
					fp.close();
				}
			} catch (IOException e) {
			}
			// close stream

			if (monitor.isCanceled()) {
				// delete upgrade file.
				FileUtil.deleteFile(strFilePathName);
				FileUtil.deleteFile(tempPathName);
			}
		}

		return Status.OK_STATUS;
	}
	
	/**
	 * Scans the source stream chunk by chunk from file offset 0, handing each chunk to isValid; a
	 * read error is swallowed and skips that chunk.
	 */
	public void insertData(List<PartFile> partFiles) {
		long u32DataLen;
		PartFile partFile = partFiles.get(0);
		for (int i = 0; i < partFile
				.getSectionNum(); i++) {

			// The last chunk reads only its remainder; every other chunk reads the full 4136
			// bytes.
			if (partFile.getSectionNum() - 1 == i) {
				u32DataLen = partFile
						.getLastDiagramDataLength();
			} else {
				u32DataLen = getTempByteBufferLength();
			}
			RandomAccessFile file = null;
			try {
				try {
					file = new RandomAccessFile(new File(
							partFile.getFileName()), "r");

					long dataGramIndex = i;
					long srcOffset = dataGramIndex * getTempByteBufferLength();
					file.seek(srcOffset);
					int readLength = file.read(
							ssuaTempSectionData, 0,
							(int)u32DataLen);
					isValid(readLength, ssuaTempSectionData);
				} finally {
					if (file != null) {
						try {
							file.close();
						} catch (IOException e) {
						}
					}
				}
			} catch (IOException e1) {
			}
		}
	}

	
	/**
	 * Takes the ids from offsets within the stored 188-byte packets: transport_stream_id from SDT
	 * bytes 8-9, service_id from PMT bytes 8-9, the program_number, and original_network_id from
	 * the NIT transport stream loop entry whose id equals transport_stream_id.
	 */
	private void createETSITSProtocol() {
		byte[] transportStreamIdByte = new byte[2];
		transportStreamIdByte[0] = validSDT[8];
		transportStreamIdByte[1] = validSDT[9];
		transport_stream_id = convertString(transportStreamIdByte);
		// Only the low byte of network_descriptors_length is read, at byte 14. nextLength lands on
		// the low byte of transport_stream_loop_length: with no network descriptors it is 16, the
		// first entry's ids sit at 17-18 and 19-20, and its descriptors length at 22.
		int nitNetworkLength = validNIT[14] & 0xff;
		int nextLength = 15 + nitNetworkLength + 2 - 1;
		int nitTransport_stream_loop_length = validNIT[nextLength] & 0xff;
		byte[] cutTransport_stream_id = new byte[2];
		cutTransport_stream_id[0] = validNIT[nextLength + 1];
		cutTransport_stream_id[1] = validNIT[nextLength + 2];
		boolean isExest = false;
		long temp_transport_stream_id = convertString(cutTransport_stream_id);
		byte[] orignal_network_id = new byte[2];
		if (transport_stream_id == temp_transport_stream_id) {
			orignal_network_id[0] = validNIT[nextLength + 3];
			orignal_network_id[1] = validNIT[nextLength + 4];
			original_network_id = convertString(orignal_network_id);
			isExest = true;
		}
		int transport_descriptors_length = validNIT[nextLength + 6];
		int entry_descriptors_length = transport_descriptors_length;
		if (!isExest) {
			int size = 6;
			// Each entry takes 6 fixed bytes plus its descriptors; size sums the 6s and
			// transport_descriptors_length sums the descriptors, so the walk goes on while the
			// loop length exceeds what is consumed. A later matching entry overwrites an earlier
			// id.
			while ((nitTransport_stream_loop_length - (transport_descriptors_length + size)) > 0) {
				nextLength = nextLength + entry_descriptors_length + 6;
				cutTransport_stream_id[0] = validNIT[nextLength + 1];
				cutTransport_stream_id[1] = validNIT[nextLength + 2];
				temp_transport_stream_id = convertString(cutTransport_stream_id);
				if (transport_stream_id == temp_transport_stream_id) {
					orignal_network_id[0] = validNIT[nextLength + 3];
					orignal_network_id[1] = validNIT[nextLength + 4];
					original_network_id = convertString(orignal_network_id);
					isExest = true;
				}
				entry_descriptors_length = validNIT[nextLength + 6];
				transport_descriptors_length = transport_descriptors_length
						+ entry_descriptors_length;
				size = size + 6;
			}
		}
		byte[] tempServiceId = new byte[2];
		tempServiceId[0] = validPMT[8];
		tempServiceId[1] = validPMT[9];
		service_id = convertString(tempServiceId);
	}

	/**
	 * Copies the source stream from its first aligned packet, passing each chunk through
	 * processingSection and appending one carousel chunk after chunks 0, packNumber, 2 *
	 * packNumber and so on. Example: 1000 source chunks, a 40-chunk carousel and 2 copies give 80
	 * and packNumber 12, so 84 insert points for 80 chunks. Any exception ends the merge with
	 * false.
	 */
	private boolean insertData(List<PartFile> partFiles, SsuUpgradeInfo info,
			RandomFileOutputStream fp, IProgressMonitor monitor, SsuPackageOptions ssuPackageOtions) {
		numberUpgradeFile = ssuPackageOtions.getNumberUpgradeFile();
		long u32DataLen = 0;
		PartFile tsPartFile = partFiles.get(0);
		PartFile updatePartFile = partFiles.get(1);
		long tsSectionNum = tsPartFile.getSectionNum();
		long sumUpgradeSectionNumber = updatePartFile.getSectionNum() * numberUpgradeFile;
		// Integer division: source chunks per carousel chunk over all copies.
		int packNumber = (int) ((tsSectionNum) / (sumUpgradeSectionNumber));
		// When the carousel has at least as many chunks as the source, packNumber is 1 and a chunk
		// follows every source chunk.
		if (packNumber == 0) {
			packNumber = 1;
 		}
		int validOffsetIndext = 0;
		RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(new File(tsPartFile.getFileName()), "r");
            // validOffset gives the position of the first byte that is 0x47 with another 0x47 188
            // bytes later; reads below start there, so leading bytes before the first packet are
            // skipped. If opening or reading fails, the offset stays 0.
            validOffsetIndext = validOffset(file, getTempByteBufferLength());
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
        }
        // index is the next carousel chunk, threaded through every insertUpgradeFile call of both
        // loops.
        int index = 0;
		for (int i = 0; i < tsPartFile
				.getSectionNum(); i++) {

			if (tsPartFile.getSectionNum() - 1 == i) {
				u32DataLen = tsPartFile
						.getLastDiagramDataLength();
			} else {
				u32DataLen = getTempByteBufferLength();
			}

			try {
                file = new RandomAccessFile(new File(
                        tsPartFile.getFileName()), "r");

                long dataGramIndex = i;
                // Chunk i starts i * 4136 bytes past the aligned start.
                long srcOffset = dataGramIndex * getTempByteBufferLength() + validOffsetIndext;
                file.seek(srcOffset);
                int readLength = file.read(
                        ssuaTempSectionData, 0,
                        (int)u32DataLen);
                processingSection(fp, readLength, 0, ssuaTempSectionData, info);
                if (i % packNumber == 0 && numberUpgradeFile > 0) {
                    index = insertUpgradeFile(updatePartFile, fp, index);
                }
            } catch (Exception e) {
                return false;
            } finally {
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e) {
                    }
                }
            }
			if (monitor.isCanceled()) {
				return false;
			}
			monitor.worked(80);
		}
		// Upgrade chunks that found no TS chunk to follow are appended after the last one.
		for (long k = 0; k < sumUpgradeSectionNumber + ssuPackageOtions.getNumberUpgradeFile()
				&& numberUpgradeFile > 0; k++) {
			// The bound is only a ceiling; the loop ends as soon as insertUpgradeFile drops
			// numberUpgradeFile to 0 on the call after the last chunk of the last copy.
			index = insertUpgradeFile(updatePartFile, fp, index);
		}
		return true;
	}
	
	private int insertUpgradeFile(PartFile tsPartFile, RandomFileOutputStream fp, int index) {
	    // index counts chunks of the current copy. When it reaches sectionNum, a full copy has
	    // been written, so it wraps to 0 and numberUpgradeFile drops by one. Once it is 0, no
	    // further chunk is written.
	    if (index == tsPartFile.getSectionNum()) {
            index = 0;
            numberUpgradeFile--;
        }
	    RandomAccessFile file = null;
	    try {
            long u32DataLen = 0;
            // Example with 40 chunks and 2 copies: calls 1 to 40 write chunks 0-39; call 41 sees
            // index 40, wraps, leaves one copy and writes chunk 0 again; call 81 wraps with no
            // copies left and writes nothing.
            if (index < tsPartFile.getSectionNum() && numberUpgradeFile > 0) {
                if (tsPartFile.getSectionNum() - 1 == index) {
                    u32DataLen = tsPartFile
                            .getLastDiagramDataLength();
                } else {
                    u32DataLen = getTempByteBufferLength();
                }
                file = new RandomAccessFile(new File(
                        tsPartFile.getFileName()), "r");

                long dataGramIndex = index;
                long srcOffset = dataGramIndex * getTempByteBufferLength();
                file.seek(srcOffset);
                int readPoint = file.read(
                        ssuaTempSectionData, 0,
                        (int)u32DataLen);
                fp.write(ssuaTempSectionData, 0, readPoint);
                // index advances only after a successful write; an IOException above leaves it
                // unchanged, so the next call tries the same chunk again.
                index++;
            }
        } catch (IOException e) {
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
        }
	    return index;
	}

	/**
	 * Splits the data into readLength / 188 packets, dropping any partial tail, and records the
	 * first packet of each table kind. A slice not starting with 0x47 gives -1 from convertString,
	 * which the range check rejects.
	 */
	private void isValid(int u32DataLen, byte[] ssuaTempSectionData) {
		byte[] tsStreamByte = new byte[getTempByteLength()];
		int number = u32DataLen/getTempByteLength();
		for (int i = 0; i < number; i++) {
			 System.arraycopy(ssuaTempSectionData, i*getTempByteLength(), tsStreamByte, 0, getTempByteLength());
			long pid = convertString(tsStreamByte);
			if(pid >= 0x00 && pid <= 0x1FFE){
				if ((!isExistSDT) && isSDT(pid,tsStreamByte[5])) {
					System.arraycopy(tsStreamByte, 0, validSDT, 0, getTempByteLength());
					isExistSDT = true;
				}else if ((!isExistNIT) && isNIT(pid,tsStreamByte[5])) {
					System.arraycopy(tsStreamByte, 0, validNIT, 0, getTempByteLength());
					isExistNIT = true;
				}else if ((!isExistPMT) && isPMT(pid,tsStreamByte[5],tsStreamByte[6],tsStreamByte[10])) {
					System.arraycopy(tsStreamByte, 0, validPMT, 0, getTempByteLength());
					isExistPMT = true;
				}
			}
		}
	}

	/**
	 * Writes a chunk packet by packet. Packets on PID 0x0010 are never copied: their section is
	 * collected in pTmpNIT and createNit writes a rebuilt NIT instead. A PMT whose program_number
	 * equals service_id is collected in pTmpPMT and rebuilt by createNewPmt; other PMTs and all
	 * other packets are written unchanged. Collection state lives in fields, so a section may span
	 * chunks.
	 */
	private void processingSection(RandomFileOutputStream fp,
			int u32DataLen, int index, byte[] ssuaTempSectionData, SsuUpgradeInfo info) throws IOException {
		byte[] tsStreamByte = new byte[getTempByteLength()];
		int number = u32DataLen/getTempByteLength();
		for (int i = 0; i < number; i++) {
			 System.arraycopy(ssuaTempSectionData, i*getTempByteLength(), tsStreamByte, 0, getTempByteLength());
			long pid = convertString(tsStreamByte);
			if(pid >= 0x00 && pid <= 0x1FFE){
				if (isPMT(pid,tsStreamByte[5],tsStreamByte[6],tsStreamByte[10])) {
					// The whole buffer is refilled with 0xFF for each new PMT start, so bytes past
					// the collected section read as padding when it is rebuilt.
					Arrays.fill(pTmpPMT, (byte)(0xff));
					System.arraycopy(tsStreamByte, 0, pTmpPMT, pmtLength, tsStreamByte.length);
					int length = getTempByteLength();
					pmtLength = pmtLength + length;
					int sctionNumber = ((((int) tsStreamByte[6] & 0x0f) << 8) + ((int) tsStreamByte[7] & 0xff));
					// The section ends at byte 8 + section_length of the first packet: 4 header
					// bytes, the pointer_field, table_id and 2 length bytes. pmtLength counts 188
					// for the first packet and 184 for each further one. Example: section_length
					// 300 needs 308 bytes, so after one packet 308 - 188 > 0 and collection
					// continues. After the second packet 308 - 372 <= 0, and the PMT is rebuilt.
					if ((sctionNumber + 8 - pmtLength) > 0) {
						isFirstPMT = true;
						// The packets of the service's PMT are held back until it is rebuilt.
						if (convertString(new byte[] { pTmpPMT[8], pTmpPMT[9] }) == service_id) {
							continue;
						}
					}else { 
						// A single-packet PMT goes to createNewPmt whichever program it carries;
						// createNewPmt writes non-matching ones back unchanged.
						createNewPmt(fp, info, tsStreamByte, getTempByteLength());
						continue;
					}
				}else if (isFirstPMT && pid == convertString(pTmpPMT)) {
					System.arraycopy(tsStreamByte, 4, pTmpPMT, pmtLength, tsStreamByte.length - 4);
					int length = getTempByteLength() - 4;
					pmtLength = pmtLength + length;
					int sectionLength = ((((int) pTmpPMT[6] & 0x0f) << 8) + ((int) pTmpPMT[7] & 0xff));
					boolean service = convertString(new byte[] { pTmpPMT[8], pTmpPMT[9] }) == service_id;
					if ((sectionLength + 8 - pmtLength) <= 0) {
						isFirstPMT = false;
						if (service) {
							createNewPmt(fp, info, pTmpPMT, getTempByteLength());
							continue;
						}
						// A completed PMT of another program only resets the count; its packets
						// were written as they arrived.
						pmtLength = 0;
					} else if (service) {
						continue;
					}
				}
				if(isNIT(pid,tsStreamByte[5])){
					// Takes packets whose payload_unit_start bit is set as the start of a new NIT
					// section; continuations go to the isFirstNIT branch.
					if ((tsStreamByte[1] >> 4) == 0x04) {
						Arrays.fill(pTmpNIT, (byte)(0xff));
						System.arraycopy(tsStreamByte, 0, pTmpNIT, nitLength, tsStreamByte.length);
						int length = getTempByteLength();
						nitLength = nitLength + length;
						int sctionNumber = ((((int) tsStreamByte[6] & 0x0f) << 8) + ((int) tsStreamByte[7] & 0xff));
						// Same rule as for the PMT: the section needs section_length + 8 bytes,
						// counted 188 for the first packet and 184 for each later one.
						if ((sctionNumber + 8 - nitLength) > 0) {
							isFirstNIT = true;
							continue;
						}else {
							createNit(fp, info);
						}
					}else if (isFirstNIT) {
						System.arraycopy(tsStreamByte, 4, pTmpNIT, nitLength, tsStreamByte.length - 4);
						int length = getTempByteLength() - 4;
						nitLength = nitLength + length;
						int sectionLength = ((((int) pTmpNIT[6] & 0x0f) << 8) + ((int) pTmpNIT[7] & 0xff));
						if ((sectionLength + 8 - nitLength) <= 0) {
							createNit(fp, info);
						}
					}
					// Every packet on the NIT PID ends here, so none is copied unchanged,
					// including continuations arriving when no collection is active.
					continue;
				}
			}
			fp.write(tsStreamByte, 0, getTempByteLength());
			fp.flush();
		}
	}

	/**
	 * Rebuilds a PMT section whose program_number equals service_id: the old CRC is dropped, the
	 * new entries are appended, section_length grows by their size, a new CRC is written, and the
	 * result is packetised on the PID of the source packet with its own counter. Any other section
	 * is written back as lastSectionLength bytes of tsStreamByte.
	 */
	private void createNewPmt(RandomFileOutputStream fp, SsuUpgradeInfo info,
			byte[] tsStreamByte, int lastSectionLength) throws IOException {
		pmtLength = 0;
		byte[] temp_service_id = new byte[2];
		temp_service_id[0] = tsStreamByte[8];
		temp_service_id[1] = tsStreamByte[9];
		long temp_service_id_valid = convertString(temp_service_id);
		if (temp_service_id_valid == service_id) {
			byte[] pTmp = new byte[8 + pTmpPMT.length];
			Arrays.fill(pTmp, (byte) 0xff);
			int temp_length = ((((int) tsStreamByte[6] & 0x0f) << 8) + ((int) tsStreamByte[7] & 0xff));
			// Copying L + 4 bytes keeps header, pointer_field, table_id, length and the section up
			// to its 4-byte CRC. Example: section_length 50 ends at byte 57 with the CRC at 54-57;
			// bytes 0-53 are kept, the 44 new bytes go to 54-97, the length becomes 94 and the new
			// CRC sits at 98-101.
			int temp_Insert_Index = temp_length + 4;
			System.arraycopy(tsStreamByte, 0, pTmp, 0, temp_Insert_Index);
			// The V141 builder replaces the default entries; both return 44 bytes.
			byte[] newPMT = createAndroidComponentsStream(info);
			if (LoaderView.isETSITS102006V141()) {
	            newPMT = createComponentsStreamV141(info);
	        }
			temp_length = temp_length + newPMT.length;
			// Keeps the upper nibble of byte 6 and writes the new 12-bit length across bytes 6 and
			// 7.
			pTmp[6] = (byte) ((pTmp[6] & 0xf0) | ((temp_length >> 8) & 0x0f));
			pTmp[7] = (byte)(temp_length & 0xff);
			System.arraycopy(newPMT, 0, pTmp, temp_Insert_Index, newPMT.length);
			// The CRC covers table_id through the byte before the CRC, 3 + L - 4 = L - 1 bytes
			// from offset 5, and is stored at L + 4.
			int crc = Crc32.compute(pTmp, 5, temp_length - 1);
			alterU32ToU8(pTmp, temp_length + 8 - 4, crc);
			int pTempOffset = 0;
			Arrays.fill(tempByte, (byte)(0xff));
			int sectionLength = ((((int) pTmp[6] & 0x0f) << 8) + ((int) pTmp[7] & 0xff));
			// The PID form of fillTsPackage skips the 4 header bytes of pTmp, builds a fresh
			// header on the PID read from tsStreamByte, and copies lenDatagram bytes from offset
			// 4; in the example that is bytes 4-106, those after the CRC being 0xFF from the fill.
			int lenDatagram = sectionLength + 1 + 8;
			try {
				int[] temp = fillTsPackage(tempByte,
						nitHeadTsPak, pTmp, pTempOffset, lenDatagram, countPmt,
						tsBuf, convertString(tsStreamByte));
				countPmt = temp[0];
				int len = temp[1];
				try {
					fp.write(tempByte, 0, len);
				} catch (IOException e) {
					closeStream(fp);
					throw new LoaderException(
							Messages.TsPackageBuilder_CreateError);
				}
				fflush(fp);
			} catch (LoaderException e) {
			}
			 // Only in V141 ENHANCE mode is a UNT packet written straight after the rebuilt PMT.
			 if (LoaderView.isETSITS102006V141() && 
			     (UpgradeInfo.UpgradeMode.ENHANCE == info.getUpgradeMode())) {
			     byte[] pUntTmp = createUnt(info);
			     
			     fp.write(pUntTmp, 0, getTempByteLength());
			     fp.flush();
			 }
		}else {
			fp.write(tsStreamByte, 0, lastSectionLength);
			fp.flush();
		}
	}

	/**
	 * Inserts the NIT descriptor at the end of the network descriptor loop, moves the rest of the
	 * section behind it, and recomputes length and CRC. Example: section_length 100, 10 bytes of
	 * network descriptors, 42 new bytes: the 79 bytes at 25-103 move to 67-145, section_length
	 * becomes 142, the CRC goes to 146-149, and 150 bytes are packetised on PID 0x0010.
	 */
	private void createNit(RandomFileOutputStream fp, SsuUpgradeInfo info)
			throws IOException {
		nitLength = 0;
		isFirstNIT = false;
		byte[] newNit = createAndroidNewNit(info, transport_stream_id,
				original_network_id, service_id);
		if (LoaderView.isETSITS102006V141()) {
		    newNit = createAndroidNewNitV141(info, transport_stream_id,
	                original_network_id, service_id);
		}
		int originalSectionLength = ((((int) pTmpNIT[6] & 0x0f) << 8) + ((int) pTmpNIT[7] & 0xff));
		int sectionLength = (originalSectionLength & 0x0FFF)
				+ newNit.length;
		pTmpNIT[6] = (byte) ((pTmpNIT[6] & 0xf0) | ((sectionLength >> 8) & 0x0f));
		pTmpNIT[7] = (byte) (sectionLength & 0xff);

		int originalNetworkDescriptorsPositionLength = (int) pTmpNIT[14] & 0xff;
		// Only the low byte of network_descriptors_length is updated; byte 13 keeps its bits.
		pTmpNIT[14] = (byte) (originalNetworkDescriptorsPositionLength + newNit.length);

		int insertAdd = 15 + originalNetworkDescriptorsPositionLength;
		// Bytes between the network descriptors and the CRC: section_length less the 7 bytes from
		// network_id to the descriptors length field, the descriptors and the 4-byte CRC. They are
		// copied out first because the insert overwrites them.
		int originalDataLength = originalSectionLength
				- originalNetworkDescriptorsPositionLength - 7 - 4;
		byte[] originalData = new byte[originalDataLength];
		System.arraycopy(pTmpNIT, insertAdd, originalData, 0,
				originalDataLength);
		System.arraycopy(newNit, 0, pTmpNIT, insertAdd, newNit.length);
		System.arraycopy(originalData, 0, pTmpNIT, insertAdd + newNit.length,
				originalData.length);

		// The CRC runs from table_id at byte 5 over section_length - 1 bytes, ending just before
		// the CRC position at section_length + 4.
		int crc = Crc32.compute(pTmpNIT, 5, sectionLength - 1);

		int lenDatagram = sectionLength + 8 - 4;
		alterU32ToU8(pTmpNIT, lenDatagram, crc);
		lenDatagram = lenDatagram + 4;

		int pTempOffset = 0; 
		try {
			Arrays.fill(tempByte, (byte)(0xff));
			// Uses the PID-setting fillTsPackage with PID 0x10 and countNit; the copy skips the
			// stored packet's own header.
			int[] temp = fillTsPackage(tempByte,
					nitHeadTsPak, pTmpNIT, pTempOffset, lenDatagram, countNit,
					tsBuf, 0x10);
			countNit = temp[0];
			int len = temp[1];
			try {
				fp.write(tempByte, 0, len);
			} catch (IOException e) {
				closeStream(fp);
				throw new LoaderException(
						Messages.TsPackageBuilder_CreateError);
			}
			fflush(fp);
		} catch (LoaderException e) {
			// Rethrown as IOException so it leaves processingSection, where insertData turns it
			// into false.
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Builds one 188-byte packet on the UNT PID with table_id 0x4B, the manufacturer id, a common
	 * descriptor and two compatibility entries, then fills in section_length and CRC. Example: the
	 * fields end at offset 57, so byte 7 becomes 57 - 8 + 5 = 54, the CRC covers 53 bytes, 5-57,
	 * and is stored at 58-61, where a section of length 54 ends.
	 */
	private byte[] createUnt(SsuUpgradeInfo info) {
        byte[] nit = new byte[188];
        Arrays.fill(nit, (byte) 0xFF);
        int linkageOffset = 4;
        try {
            // Writes the header at bytes 0-3 with the current countUnt and stores the advanced
            // counter back.
            nit = createTsPackage(nit, untHeadTsPak, countUnt);
            
            // Byte 4 is the pointer_field; byte 7 is written as 0 here and replaced once the
            // length is known.
            nit[linkageOffset++] = 0;
            nit[linkageOffset++] = 0x4b;
            nit[linkageOffset++] = (byte)0xf0;
            nit[linkageOffset++] = (byte)0;
            
            nit[linkageOffset++] = (byte) 0x0001;
            nit[linkageOffset++] = (byte)0xff;
            nit[linkageOffset++] = (byte)0xc1;//version_number, current_next_indicator
            nit[linkageOffset++] = (byte)0;
            nit[linkageOffset++] = (byte)0;
            linkageOffset = alterU24ToU8(nit, linkageOffset, (int) info.getManufacturerId());
            nit[linkageOffset++] = (byte)0;
            linkageOffset = createCommonDescriptor(nit, linkageOffset);
            linkageOffset = createCompatibilityDescriptor(info, nit, linkageOffset);

            linkageOffset = alterU16ToU8(nit, linkageOffset, (short) 0x0000);
            nit[7] = (byte) ((linkageOffset - 8) + 4  + 1);
            int len = (((int) nit[7] & 0xff) - 1);
            int crc = Crc32.compute(nit, 5, len);
            alterU32ToU8(nit, (((((int) nit[7] & 0xff) + 8) - 4)), crc);

        } catch (LoaderException e) {
        }
        return nit;
    }


    /**
     * Writes 8 bytes: 0xF0, length 0x06, and the six bytes it counts, two single bytes and the
     * 16-bit values 10 and 90. Returns the offset after them.
     */
    private int createCommonDescriptor(byte[] nit, int linkageOffset) {
        nit[linkageOffset++] = (byte)0xf0;// dvb Descriptor
        nit[linkageOffset++] = (byte)0x06;// Descriptor Length
        nit[linkageOffset++] = (byte)0x03;// Module Type
        nit[linkageOffset++] = (byte)0x04;
        linkageOffset = alterU16ToU8(nit, linkageOffset, (short) 10);
        linkageOffset = alterU16ToU8(nit, linkageOffset,
                (short) 90);
        return linkageOffset;
    }


    /**
     * Writes 30 bytes: 0x001C, which is 28, the count of 2, then two 13-byte entries of type 1 and
     * 2, so 28 counts everything after it. Each entry's length byte 11 covers specifier type,
     * 3-byte manufacturer id, model, version, a byte 2 and a 16-bit zero.
     */
    private int createCompatibilityDescriptor(SsuUpgradeInfo info, byte[] nit, int linkageOffset) {
        linkageOffset = alterU16ToU8(nit, linkageOffset, (short) 0x001C);// OUI Compatibility descriptor
        linkageOffset = alterU16ToU8(nit, linkageOffset, (short)2); // descriptor_count
        nit[linkageOffset++] =  1;
        nit[linkageOffset++] = (byte) (4 + 4 + 2 + 1);
        nit[linkageOffset++] = 1;       
        linkageOffset = alterU24ToU8(nit, linkageOffset, (int) info.getManufacturerId());
        linkageOffset = alterU16ToU8(nit, linkageOffset, (short) (info.getHardwareMode() & 0xffff)); // hardware model
        linkageOffset = alterU16ToU8(nit, linkageOffset, (short) (info.getHardwareVersion() & 0xffff)); // hardware version
        nit[linkageOffset++] = (byte) (2);
        linkageOffset = alterU16ToU8(nit, linkageOffset, (short)(0)); //sub_descriptorCount
        
        nit[linkageOffset++] =  2;
        nit[linkageOffset++] = (byte) (4 + 4 + 2 + 1);
        nit[linkageOffset++] = 1;       
        linkageOffset = alterU24ToU8(nit, linkageOffset, (int) info.getManufacturerId());
        linkageOffset = alterU16ToU8(nit, linkageOffset, (short) (info.getSoftwareMode() & 0xffff)); // software model
        linkageOffset = alterU16ToU8(nit, linkageOffset, (short) (info.getSoftwareVersion() & 0xffff)); // software version
        nit[linkageOffset++] = (byte) (2);
        linkageOffset = alterU16ToU8(nit, linkageOffset, (short)(0)); //sub_descriptorCount
        return linkageOffset;
    }


    /**
     * create component descriptor for new.
     *
     * @param info upgrade info
     * @return byte[] new pmtStream
     */
    private byte[] createComponentsStreamV141(UpgradeInfo info) {
        // The 44 bytes hold two stream entries. The first, stream_type 0x0D, has ES_info_length
        // 0x01F = 31 for one 0x66 descriptor of length 29 covering bytes 7-35; the second starts
        // at byte 36 with stream_type 0x0B, the download PID and ES_info_length 3 for the three
        // bytes after it.
        byte[] pTmp = new byte[44];
        int linkageOffset = 0;
        pTmp[linkageOffset++] = 0x0D;
        if (info.getUpgradeMode() == UpgradeInfo.UpgradeMode.SIMPLE) {
            // hData 14 adds 14 << 12 >>> 8 = 0xE0 to the high byte, setting the three bits above
            // the 13-bit PID. Example: PID 1500 (0x05DC) is written as 0xE5 0xDC.
            linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)
                    (info.getDownloadPid() & 0x1FFE), 14);
        } else {
            linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) 1500, 14);
        }
        pTmp[linkageOffset++] = (byte) 0xF0;
        pTmp[linkageOffset++] = 0x1F;
        pTmp[linkageOffset++] = 0x66;
        pTmp[linkageOffset++] = (byte) 29;//component descriptor length
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) 10);//mpeg-2 data
        ComponentsOuiStream(info, pTmp, linkageOffset);
        return pTmp;
    }

    /**
     * @param info upgrade info
     * @param pTmp data buffer
     * @param linkageOffset offset in data buffer
     */
    private void ComponentsOuiStream(UpgradeInfo info, byte[] pTmp,
            int linkageOffset) {
        // Fills bytes 9 to 43: the 0x1A block with manufacturer id, upgrade mode ordinal plus one,
        // and twenty bytes counted by its length byte, then the second stream entry. Versions,
        // models and serial numbers keep only their low 16 bits.
        pTmp[linkageOffset++] = 0x1A;//OUI Descriptor
        linkageOffset = alterU24ToU8(pTmp, linkageOffset, (int) info.getManufacturerId());
        pTmp[linkageOffset++] = (byte) (info.getUpgradeMode().ordinal() + 1);//mode
        pTmp[linkageOffset++] = 00;//type
        pTmp[linkageOffset++] = 20;//oui struct len
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) (info.getHardwareVersion() & 0xffff));
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) (info.getHardwareMode() & 0xffff));
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) (info.getStartSn() & 0xffff));
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) (info.getEndSn() & 0xffff));
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, (int) 0);// up_real_size
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, (int) 0);// down_real_size
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, (int) 0);// buffer_size
        pTmp[linkageOffset++] = 0x0B;//enhance Descriptor
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) info.getDownloadPid());
        pTmp[linkageOffset++] = (byte) 0xf0;//enhance Descriptor
        pTmp[linkageOffset++] = 0x03;//enhance Descriptor
        pTmp[linkageOffset++] = 0x52;//enhance Descriptor
        pTmp[linkageOffset++] = 0x01;//enhance Descriptor
        pTmp[linkageOffset++] = 0x5A;//enhance Descriptor
    }


    /**
     * create component descriptor for new.
     *
     * @param info upgrade info
     * @return byte[] new pmtStream
     */
    private byte[] createAndroidComponentsStream(UpgradeInfo info) {
        // One 44-byte entry: stream_type 0x0B, the download PID without reserved bits,
        // ES_info_length 39 = 44 - 5 for everything after these five bytes, and a 0x66 descriptor
        // of length 0x25 = 37 running to the end. The 0x1C length byte counts five 32-bit values
        // and a 64-bit zero, 28 bytes.
        byte[] pTmp = new byte[44];
        int linkageOffset = 0;
        pTmp[linkageOffset++] = 0x0B;
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, 
                (short) info.getDownloadPid()); 
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, 
                (short) (44 -  5));
        pTmp[linkageOffset++] = (byte) 0x66;//component descriptor
        pTmp[linkageOffset++] = (byte) 0x25;//component descriptor length
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) 10);//mpeg-2 data
        pTmp[linkageOffset++] = (byte) 0x22;//OUI Descriptor
        linkageOffset = alterU24ToU8(pTmp, linkageOffset, (int) info.getManufacturerId());
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short) 0);//mode
        pTmp[linkageOffset++] = 0x1C;//struct len
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, info.getHardwareVersion());
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, info.getSoftwareVersion());
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, (int) info.getStartSn());
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, (int) info.getEndSn());
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, (int) 0);// up_real_size
        linkageOffset = alterU64ToU8(pTmp, linkageOffset, 0);// down_real_size

        return pTmp;
    }

    /**
     * 
     * create nit for android.
     * 
     * @param info upgrade info
     * @param transportStreamId transport stream id
     * @param originalNetworkId original network id
     * @param serviceId service id
     * @return the new descriptor bytes
     */
    private byte[] createAndroidNewNit(UpgradeInfo info,
            long transportStreamId, long originalNetworkId, long serviceId) {
        // Returns 42 bytes: a 0x4A descriptor of length 0x28 = 40 holding the three ids and a 0x09
        // block of 0x20 = 32 bytes, inside which 0x1C = 28 covers five 32-bit values, the last
        // zero, and a 64-bit zero.
        byte[] pTmp = new byte[42];
        int linkageOffset = 0;
        pTmp[linkageOffset++] = 0x4A;//dvb Descriptor
        pTmp[linkageOffset++] = 0x28;//Descriptor Length
        linkageOffset = alterU16ToU8(pTmp, linkageOffset,
                (short)transportStreamId);//transportStreamId
        linkageOffset = alterU16ToU8(pTmp, linkageOffset,
                (short)originalNetworkId);//Original network id
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)serviceId);//service id
        pTmp[linkageOffset++] = 0x09;//enhance Descriptor
        pTmp[linkageOffset++] = 0x20;//Descriptor Length
        linkageOffset = alterU24ToU8(pTmp, linkageOffset, (int) info.getManufacturerId());
        pTmp[linkageOffset++] = 0x1C;//struct len
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, info.getHardwareVersion());//hardware version
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, info.getSoftwareVersion());//software version
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, (int) info.getStartSn());// sn start
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, (int) info.getEndSn()); // sn end
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, (int) 0);// up_real_size
        linkageOffset = alterU64ToU8(pTmp, linkageOffset, 0);// down_real_size
        
        return pTmp;
    }
    
    /**
     * 
     * create nit for android.
     * 
     * @param info upgrade info
     * @param transportStreamId transport stream id
     * @param originalNetworkId original network id
     * @param serviceId service id
     * @return the new descriptor bytes
     */
    private byte[] createAndroidNewNitV141(UpgradeInfo info,
            long transportStreamId, long originalNetworkId, long serviceId) {
        // Same layout as createAndroidNewNit with 16-bit versions and serial numbers: 0x20 = 32
        // bytes follow the descriptor header, 0x18 = 24 follow the 0x09 block header, and 0x14 =
        // 20 follow the struct length byte.
        byte[] pTmp = new byte[34];
        int linkageOffset = 0;
        pTmp[linkageOffset++] = 0x4A;//dvb Descriptor
        pTmp[linkageOffset++] = 0x20;//Descriptor Length
        linkageOffset = alterU16ToU8(pTmp, linkageOffset,
                (short)transportStreamId);//transportStreamId
        linkageOffset = alterU16ToU8(pTmp, linkageOffset,
                (short)originalNetworkId);//Original network id
        linkageOffset = alterU16ToU8(pTmp, linkageOffset, (short)serviceId);//service id
        pTmp[linkageOffset++] = 0x09;//enhance Descriptor
        pTmp[linkageOffset++] = 0x18;//Descriptor Length
        linkageOffset = alterU24ToU8(pTmp, linkageOffset, (int) info.getManufacturerId());
        pTmp[linkageOffset++] = 0x14;//struct len
        linkageOffset = alterU16ToU8(pTmp, linkageOffset,
                (short) (info.getHardwareVersion() & 0xffff));//hardware version
        linkageOffset = alterU16ToU8(pTmp, linkageOffset,
                (short) (info.getSoftwareVersion() & 0xffff));//software version
        linkageOffset = alterU16ToU8(pTmp, linkageOffset,
                (short) (info.getStartSn() & 0xffff));// sn start
        linkageOffset = alterU16ToU8(pTmp, linkageOffset,
                (short) (info.getEndSn() & 0xffff)); // sn end
        linkageOffset = alterU32ToU8(pTmp, linkageOffset, (int) 0);// down_real_size
        linkageOffset = alterU64ToU8(pTmp, linkageOffset, 0);// buffer_size
        return pTmp;
    }

	/**
	 * u64 to u8.
	 * @param pu8Data
	 *        data buffer
	 * @param lpOffset
	 *        offset
	 * @param u64Data
	 *        the data
	 * @return the next offset in data buffer.
	 */
	private static int alterU64ToU8(byte[] pu8Data, int lpOffset,
			long u64Data) {
		// Big-endian: the most significant byte goes first.
		pu8Data[lpOffset] = (byte) ((u64Data >> 56) & 0xFF);
		pu8Data[lpOffset + 1] = (byte) ((u64Data >> 48) & 0xFF);
		pu8Data[lpOffset + 2] = (byte) ((u64Data >> 40) & 0xFF);
		pu8Data[lpOffset + 3] = (byte) ((u64Data >> 32) & 0xFF);
		pu8Data[lpOffset + 4] = (byte) ((u64Data >> 24) & 0xFF);
		pu8Data[lpOffset + 5] = (byte) ((u64Data >> 16) & 0xFF);
		pu8Data[lpOffset + 6] = (byte) ((u64Data >> 8) & 0xFF);
		pu8Data[lpOffset + 7] = (byte) (u64Data & 0xFF);
		lpOffset = lpOffset + 8;
		return lpOffset;
	}


	/**
	 * read data by index if it returned -1 invalid offset else it returned more.
	 * @param file 
	 * @param byteLength 
	 * @throws IOException 
	 */
	private static int validOffset(RandomAccessFile file, int byteLength) throws IOException {
	    // Reads 4136-byte chunks until a read returns fewer bytes and returns the first i with
	    // byte i and byte i + 188 both 0x47, counted from the start of the file. Example: a match
	    // at i = 10 in the second chunk gives 10 + 4136 = 4146. The file is closed here in every
	    // case.
	    try {
    		int index = 0;
    		int pos = 0;
    		int readLength = byteLength;
    		while (readLength == getTempByteBufferLength()) {
    			byte[] tempArray = new byte[getTempByteBufferLength()];
    			pos = index * getTempByteBufferLength(); 
    			readLength = file.read(tempArray, 0, getTempByteBufferLength());
    			for (int i = 0; i < tempArray.length - getTempByteLength(); i++) {
    			    if (tempArray[i] == 0x47
    			            && tempArray[i + getTempByteLength()] == 0x47) {
    			        return (i + (index * ssuaTempSectionData.length));
    			    }
    			}
    			index++;
    		}
	    } finally {
	        if (file != null) {
	            file.close();
	        }
	    }
		return -1;
	}

	/**
	 * u24 to u8.
	 * @param pu8Data
	 *        data buffer
	 * @param offset
	 *        offset
	 * @param u32Data
	 *        the data
	 * @return the next offset in data buffer.
	 */
	private static int alterU24ToU8(byte[] pu8Data,
								    int offset, int u32Data) {
	    // Writes the low three bytes big-endian; a value above 24 bits loses its top byte.
	    pu8Data[offset] = (byte) ((u32Data & 0x00FF0000) >>> 16);
	    pu8Data[offset + 1] = (byte) ((u32Data & 0x0000FF00) >>> 8);
	    pu8Data[offset + 2] = (byte) (u32Data & 0x000000FF);
	    return offset + 3;
	}

	/**
	 * Two-byte arrays are read as a big-endian pair; arrays longer than 10 bytes that start with
	 * 0x47 are read as a packet, keeping the 13 PID bits of bytes 1 and 2. The bytes are formatted
	 * as a hex string for StringUtil.convertString, so 0x47 0x40 0x11 gives "0x0011". Any other
	 * array returns -1.
	 */
	private long convertString(byte[] src) {
		byte[] newB;
		StringBuffer hex = new StringBuffer("0x");
		if (src.length > 10) {
			if (src[0] == 0x47) {
				newB = new byte[2];
				newB[0] = (byte)(src[1] & 0x1F);
				newB[1] = src[2];
				for (int i = 0; i < newB.length; i++) {
					hex.append(String.format("%02x", newB[i] & 0xFF));
				}
				return StringUtil.convertString(hex.toString());
			}
		} else if (src.length == 2) {
			newB = new byte[2];
			newB[0] = src[0];
			newB[1] = src[1];
			for (int i = 0; i < newB.length; i++) {
				hex.append(String.format("%02x", newB[i] & 0xFF));
			}
			return StringUtil.convertString(hex.toString());
		}
		return -1;

	}
	private boolean isSDT(long pid, byte tableId) {
		if ((pid == SDTPID) && (tableId == SDTTABLEID)) {
			return true;
		}
		return false;
	}
	
	private boolean isPMT(long pid,byte tableId,byte sectionSyntaxIndicator,byte currentNextIndicator) {
		if ((pid >= PMTPIDMIN) && (pid <= PMTPIDMAX) && 
				(tableId == PMTTABLEID) && (sectionSyntaxIndicator >> 4 == SECTIONSYNTAXINDICATOR) && 
				(currentNextIndicator >> 7 == CURRENTNEXTINDICATOR)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only the PID is compared; tableId is accepted whatever its value.
	 */
	private boolean isNIT(long pid, byte tableId) {
		if (pid == NITPID) {
			return true;
		}
		return false;
	}

	/**
	 * Read buffer for one DDB payload, 0x0FE2 = 4066 bytes, the largest block
	 * loadingDDBSectionData reads.
	 */
	static byte[] tempSectionData = new byte[0x0FE2];


	/**
	 * Builds the single DDB section for one block: a pointer_field and 8-byte header with table_id
	 * 0x3C and the module id as extension, a message header with id 0x1003, module id, version, a
	 * zero byte, the block number, the block data and a CRC. Full blocks carry 4066 bytes; the
	 * last carries values[1].
	 */
	private static void loadingDDBSectionData(DDBSections stDDBSections,
			PartFile partFile, int partIndex, int dataGramIndex, long[] values) {
		long u32DataLen = 0;
		int u32TotleLen = 0;

		short u8LastSectionNum = 0;
		long sectionNum = values[0];
		long lastSectionLength = values[1];
		int u16ModuleId = partFile.getModuleId();
		short u8ModuleVersion = (short) partFile.getModuleVersion();
		RandomAccessFile file = null;
		 try {
             try {
			file = new RandomAccessFile(new File(partFile.getFileName()), "r");
			stDDBSections.newDSMCC_SectionInfo(1);
			stDDBSections.setU16SectionNum((short) sectionNum);

			// dataGramIndex fragment
			if (sectionNum > 256) {
				u8LastSectionNum = 0;
			} else {
				u8LastSectionNum = (short) (sectionNum - 1);
			}

			DSMCCSectionHead stDSMCCHeader = new DSMCCSectionHead();
			construct_DDBSecHead(stDSMCCHeader, (short) 0x3C,
					u16ModuleId, (short) (dataGramIndex % 256), u8LastSectionNum);

			if (sectionNum - 1 == dataGramIndex) {
				u32DataLen = lastSectionLength;
			} else {
				u32DataLen = 4066;
			}
			// The message counts 6 fixed bytes, module id, version, reserved byte and block
			// number, plus the data, so a 1000-byte last block gives 1006; the total adds 9 header
			// bytes, the message header and 4 CRC bytes.
			int u16MsgLen = (int) (6 + u32DataLen);

			DSMCCMessageHeader stDsmccMsgHeader = new DSMCCMessageHeader();
			u32TotleLen = 9 + stDsmccMsgHeader.getSize() + u16MsgLen + 4;

			stDDBSections.getpDDBSection()[0] = new DSMCC_SectionInfo();
			stDDBSections.getpDDBSection()[0].setpSectionBuff(new byte[u32TotleLen]);
			memset(stDDBSections.getpDDBSection()[0].getpSectionBuff(), 0, u32TotleLen);
			stDDBSections.getpDDBSection()[0].setBuffLength((short) u32TotleLen);

			// section_length excludes the pointer_field, table_id and the two length bytes, hence
			// total - 4.
			stDSMCCHeader.setSection_length12((short) (u32TotleLen - 1 - 3));
			byte[] ptmp = stDDBSections.getpDDBSection()[0].getpSectionBuff();
			construct_SecHead(stDSMCCHeader, ptmp);

			int offset = 0;
			offset = offset + 9;

			construct_DSMCCMessageHeader(ptmp, 0x1003,
					u16ModuleId, u16MsgLen, offset);

			offset = offset + stDsmccMsgHeader.getSize();

			offset = alterU16ToU8(ptmp, offset, (short) u16ModuleId);
			ptmp[offset++] = (byte) u8ModuleVersion;
			// Skips the reserved byte, which the memset above left at 0.
			++offset;
			offset = alterU16ToU8(ptmp, offset, (short) dataGramIndex);

			long srcOffset = dataGramIndex * 4066L;
			file.seek(srcOffset);
			int read = file.read(tempSectionData, 0, (int) u32DataLen);
			System.arraycopy(tempSectionData, 0, ptmp, offset, read);

			offset = offset + read;
			// The CRC covers bytes 1 to total - 5, from table_id to the byte before the CRC.
			int crc = Crc32.compute(
					stDDBSections.getpDDBSection()[0].getpSectionBuff(), 1,
					u32TotleLen - 1 - 4);

			alterU32ToU8(ptmp, offset, crc);
			offset = offset + 4;
             } finally {
                 if (file != null) {
                     file.close();
                 }
             }
             
         } catch (IOException e) {
             throw new RuntimeException(e);
         }
	}

	/**
	 * Builds the DII: header with table_id 0x3B, message id 0x1002 with the group id as
	 * transaction id, download id (group id in V141, else 0), block size 4066, twelve zero bytes,
	 * the module count and one entry per part, a zero private length and the CRC. It reads the
	 * static part list, so fillFileDataStruct must run first.
	 */
	private static void construct_DIISection(DSMCC_SectionInfo pDIISection, SsuUpgradeInfo upInfo) {

		DSMCCSectionHead stDSMCCHeader = new DSMCCSectionHead();
		DSMCCMessageHeader stDsmccMsgHeader = new DSMCCMessageHeader();
		int messageLen = 0;
		/* calculate DII message length now.    */
		int downloadId = 0;
		/* download  ID. */
		short f = 0;
		if (LoaderView.isETSITS102006V141()) {
		    downloadId = upInfo.getDownloadGroupId();
		}
		 
		// messageLen counts 20 bytes, download id 4, block size 2, the 12 zero bytes and the
		// module count 2, then one ModuleDescription size per part and 2 for the private length;
		// the + 8 - 8 terms cancel.
		ModuleDescription moduleDescription = new ModuleDescription();
		/* construct DII message. */
		messageLen = 20 + getG_ulPartNum()
		        * (moduleDescription.getSize() + 8 - 8) + 2;

		/* construct DII section. */
		int totalLen = 9 + stDsmccMsgHeader.getSize() + messageLen + 4;

		pDIISection.setpSectionBuff(new byte[totalLen]);
		pDIISection.setBuffLength((short) totalLen);

		// section head
		construct_DSIHead(stDSMCCHeader, 0x3B, 0);
		stDSMCCHeader.setSection_length12((short) (totalLen - 1 - 3));
		byte[] pTmp = pDIISection.getpSectionBuff();
		construct_SecHead(stDSMCCHeader, pTmp);
		int offset = 0;
		int u32CrcVal = 0;
		int crcDataLen = 0;
		offset = offset + 9;
		// dsmcc message header
		construct_DSMCCMessageHeader(pTmp, 0x1002,
				getG_u32GroupId(), messageLen, offset);

		offset = offset + stDsmccMsgHeader.getSize();
		//download id
		offset = alterU32ToU8(pTmp, offset, downloadId);
		//block size;
		offset = alterU16ToU8(pTmp, offset, (short)
		        4066);
		
		// These twelve bytes stay zero because a new array is zero-filled.
		offset = offset + 12;
		int numberOfModules = getG_ulPartNum();
		
		offset = alterU16ToU8(pTmp, offset, (short) numberOfModules);
		for (f = 0; f < getG_ulPartNum(); f++) {
  
			ModuleDescription stModule = new ModuleDescription();
			stModule.setModuleId(getG_struPartFile().get(f).getModuleId());
			stModule.setModuleSize(getG_struPartFile().get(f).getFileSize());
			stModule.setModuleVersion(getG_struPartFile().get(f).getModuleVersion());
			stModule.setModuleInfoLength((byte) (stModule.getModuleInfo()
			        .getSize() + 8 - 8));
			stModule.getModuleInfo()
					.setFlashStartAddr(getG_struPartFile().get(f).getBurnAddr());
			stModule.getModuleInfo().setFlashEndAddr(
					getG_struPartFile().get(f).getuPartitionEndAddr());
			stModule.getModuleInfo().setFlashType(getG_struPartFile().get(f).getuFlashType()
			        .ordinal());
			stModule.getModuleInfo().setFlashIndex(getG_struPartFile().get(f).getlFlashIndex());
			stModule.getModuleInfo().setPartitionCRC(getG_struPartFile().get(f).getCrcValue());
			construct_ModuleDescription(stModule, pTmp, offset);
			offset = offset + stModule.getSize() + 8 - 8;
		}
		int privateLength = 0x00;
		offset = alterU16ToU8(pTmp, offset, (short) privateLength);

		// The CRC covers totalLen - 5 bytes from offset 1 and is stored right after the private
		// length.
		crcDataLen = totalLen - 1 - 4;
		u32CrcVal = Crc32.compute(pDIISection.getpSectionBuff(), 1, crcDataLen);
		alterU32ToU8(pTmp, offset, u32CrcVal);
		offset = offset + 4;
	}

	private static void construct_ModuleDescription(
			ModuleDescription pstModule, byte[] pTmp, int offset) {
		// Writes module id (2), size (4), version (1), info length (1), then flash start and end
		// address, flash type, flash index and CRC as 32-bit values, 28 bytes; the caller advances
		// by stModule.getSize(), not by this count.
		int s32Offset = offset;

		s32Offset = alterU16ToU8(pTmp, s32Offset, pstModule.getModuleId());
		s32Offset = alterU32ToU8(pTmp, s32Offset,
				(int)pstModule.getModuleSize());
		pTmp[s32Offset++] = pstModule.getModuleVersion();
		pTmp[s32Offset++] = pstModule.getModuleInfoLength();
		s32Offset = alterU32ToU8(
				pTmp,
				s32Offset,
				(int) pstModule.getModuleInfo().getFlashStartAddr());
		s32Offset = alterU32ToU8(
				pTmp,
				s32Offset,
				(int) pstModule.getModuleInfo().getFlashEndAddr());
		s32Offset = alterU32ToU8(pTmp, s32Offset, pstModule.getModuleInfo()
				.getFlashType());
		s32Offset = alterU32ToU8(pTmp, s32Offset, pstModule.getModuleInfo()
				.getFlashIndex());
		s32Offset = alterU32ToU8(pTmp, s32Offset, pstModule.getModuleInfo()
				.getPartitionCRC());

		return;
	}

	/**
	 * u32 to u8.
	 * @param pu8Data
	 *        data buffer
	 * @param offset
	 *        offset
	 * @param u32Data
	 *        the data
	 * @return the next offset in data buffer.
	 */
	private static int alterU32ToU8(byte[] pu8Data, 
	                                                      int offset, int u32Data) {
		// Big-endian; the long mask drops the sign extension so >>> 24 leaves only the top byte.
		pu8Data[offset] = (byte) ((u32Data & 0xff000000l) >>> 24);
		pu8Data[offset + 1] = (byte) ((u32Data & 0x00FF0000) >>> 16);
		pu8Data[offset + 2] = (byte) ((u32Data & 0x0000FF00) >>> 8);
		pu8Data[offset + 3] = (byte) (u32Data & 0x000000FF);
		return offset + 4;
	}

	/**
	 * u16 to u8, with the low nibble of hData added to the upper four bits.
	 * @param pu8Data
	 *        data buffer
	 * @param offset
	 *        offset
	 * @param u32Data
	 *        the data
	 * @param hData
	 *        value for the upper four bits
	 * @return the next offset in data buffer.
	 */
	private static int alterU16ToU8(byte[] pu8Data, 
	                                                      int offset, short u32Data, int hData) {
		// The nibble is added rather than OR-ed; a PID of at most 0x1FFF keeps the high byte at or
		// below 0x1F, so with hData 14 (0xE0) no bits overlap.
		pu8Data[offset] = (byte) (((u32Data & 0xFF00) >>> 8) + (hData << 12 >>> 8));
		pu8Data[offset + 1] = (byte) (u32Data & 0x00FF);
		return offset + 2;
	}
	
	private static int alterU16ToU8(byte[] pu8Data, 
            int offset, short u32Data) {
pu8Data[offset] = (byte) ((u32Data & 0xFF00) >>> 8);
pu8Data[offset + 1] = (byte) (u32Data & 0x00FF);
return offset + 2;
}

	private static void construct_DDBSecHead(
			DSMCCSectionHead stDSMCCHeader, short ddbTableId,
			int u16TableExId, short u8SectionNum, short last_section_number) {
		// table_id_extension takes the module id; syntax and current_next are 1 and version 0.
		stDSMCCHeader.setTable_id((byte) ddbTableId);
		stDSMCCHeader.setSection_syntax_indicator1((byte) 0x01);
		stDSMCCHeader.setTable_id_extension((short) u16TableExId);
		stDSMCCHeader.setCurrent_next_indicator1((byte) 0x01);
		stDSMCCHeader.setVersion_number5((byte) 0x00);
		stDSMCCHeader.setSection_number((byte) u8SectionNum);
		stDSMCCHeader.setLast_section_number((byte) last_section_number);
		return;
	}

	private static void construct_DSISection(DSMCC_SectionInfo pDSISection) {
		// Builds the DSI in a 1024-byte buffer, tracking its end in BuffLength: 9 header bytes,
		// the message header, 20 bytes of 0xFF, a 16-bit zero, a 16-bit private data length and
		// the group info. Message and section headers are written last, once lengths are known,
		// and the CRC follows the group info.
		DSMCCSectionHead stDSMCCHeader = new DSMCCSectionHead();
		DSMCCMessageHeader stDsmccMsgHeader = new DSMCCMessageHeader();
		int u32CrcVal = 0;
		int crcDataLen = 0;
		byte[] serviceId = new byte[20];
		int privateLength = 0x00;
		
		pDSISection.setpSectionBuff(new byte[1024]);
		pDSISection.setBuffLength((short) 0);

		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + 8 + 1));

		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() +
		        stDsmccMsgHeader.getSize()));
		memset(serviceId, 0xff, serviceId.length);
		memcpy(pDSISection.getpSectionBuff(), pDSISection.getBuffLength(),
				serviceId, (short) serviceId.length);

		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() +
		        serviceId.length));
		byte[] pTmp = pDSISection.getpSectionBuff();
		int offset = pDSISection.getBuffLength();
		int type = 0x00;

		alterU16ToU8(pTmp, offset, (short) type);
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + 2));
		// The group info starts 2 bytes past the 16-bit zero, leaving room for the private data
		// length written once construct_GroupInfoIndication returns its size.
		offset = pDSISection.getBuffLength() + 2;

		privateLength = construct_GroupInfoIndication(pTmp, offset, privateLength);

        // Private Data write on the lengthOfDsiMessage
		offset = pDSISection.getBuffLength();
		alterU16ToU8(pTmp, offset,(short) (privateLength));

		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() +
		        privateLength + 2));

		final int numberOfGroups = 0x02;
		// messageLen counts the private data, the 20 bytes of 0xFF, the 16-bit zero and 2 more
		// bytes from the constant named numberOfGroups, matching the private data length field.
		int messageLen = privateLength + serviceId.length + 2
				+ numberOfGroups;

		offset = 9;
		construct_DSMCCMessageHeader(pTmp, 0x1006, 0x0000, messageLen,
				offset);
		// section_length is the 5 header bytes after the length field, the message header, the
		// message and the 4-byte CRC.
		stDSMCCHeader.setSection_length12((short) (5 + stDsmccMsgHeader.getSize() +
		        messageLen + 4));

		construct_DSIHead(stDSMCCHeader, 0x3B, 0x0000);
		construct_SecHead(stDSMCCHeader, pDSISection.getpSectionBuff());

		// crcDataLen, section_length - 1, runs from table_id at offset 1 to the byte before the
		// CRC, which is stored at 1 + crcDataLen.
		crcDataLen = stDSMCCHeader.getSection_length12() + 3 - 4;
		u32CrcVal = Crc32.compute(pDSISection.getpSectionBuff(), 1, crcDataLen);
		alterU32ToU8(pDSISection.getpSectionBuff(), 1 + crcDataLen, u32CrcVal);
		pDSISection.setBuffLength((short) (pDSISection.getBuffLength() + 4));

		return;
	}

	private static void construct_DSIHead(
			DSMCCSectionHead pSectionHead, int tableID, int tableIdExt) {
		// last_section_number is fixed at 1 here, while the DDB header derives it from the block
		// count.
		pSectionHead.setTable_id((byte) tableID);
		pSectionHead.setSection_syntax_indicator1((byte) 1);
		pSectionHead.setTable_id_extension((short) tableIdExt);
		pSectionHead.setVersion_number5((byte) 0);
		pSectionHead.setCurrent_next_indicator1((byte) 1);
		pSectionHead.setVersion_number5((byte) 0);
		pSectionHead.setSection_number((byte) 0);
		pSectionHead.setLast_section_number((byte) 1);
		return;
	}
	
	/**
	 * Used only for getSize(), which sets the per-entry length counted in the group info.
	 */
	static SubCompatibilityDescriptor subCompatibilityDescriptor = new SubCompatibilityDescriptor();

	private static int construct_GroupInfoIndication(byte[] pBuff, int offset,
									 int pLen) {
		short f = 0;
		// Writes one group: group count 1, group id, total data length as group size, a
		// compatibility descriptor with four 11-byte entries of types 1, 2, 0x40 and 0x41, then
		// zero group info and private lengths. Each entry carries the manufacturer id's low 24
		// bits and a 32-bit value split into model and version halves. Returns the bytes counted.
		int descOffset = offset;
		GroupInfoIndication stGII = new GroupInfoIndication();
		CompatibilityDescriptor pstCompDes;
		int descpLen = 0;
		
		stGII.setNumberOfGroup((short) 1);
		descOffset = alterU16ToU8(pBuff, descOffset, stGII.getNumberOfGroup());
		descpLen += 2;
		
		for (f = 0; f < stGII.getNumberOfGroup(); f++) {
			stGII.getGroupDescription()[f] = new GroupDescription();

			stGII.getGroupDescription()[f].setGroupId(getG_u32GroupId());
			stGII.getGroupDescription()[f].setGroupSize(getG_u32DataTotalLen());
			
			descOffset = alterU32ToU8(pBuff, descOffset, stGII.getGroupDescription()[f]
					.getGroupId());
			descOffset = alterU32ToU8(pBuff, descOffset, (int)stGII
					.getGroupDescription()[f].getGroupSize());
			descpLen += 8;
			
			pstCompDes = stGII.getGroupDescription()[f].getGroupCompatibility();
		
			pstCompDes.setDescriptorCount((short) 4);
			pstCompDes.setCompatibilityDescriptorLength((short) ((subCompatibilityDescriptor.getSize() - 4)
					* pstCompDes.getDescriptorCount() + 2));

		
			descOffset = alterU16ToU8(pBuff, descOffset, pstCompDes
					.getCompatibilityDescriptorLength());
			descOffset = alterU16ToU8(pBuff, descOffset, pstCompDes
					.getDescriptorCount());
			descpLen += 4;
			
		
			pstCompDes.getDescriptor()[0] = new SubCompatibilityDescriptor();
			pstCompDes.getDescriptor()[0].setDescriptorType((byte) 1);
			pstCompDes.getDescriptor()[0]
					.setDescriptorLength((byte) 9);

			pstCompDes.getDescriptor()[0].setSpecifierType((byte) 1);
			pstCompDes.getDescriptor()[0].setSpecifierData((int)(getG_FactoryIdFlag() & 0xFFFFFFl));

			/*-------------------------------------------------------------*/
			/* Hardware Version                                              */
			/*-------------------------------------------------------------*/
			
	        if (LoaderView.isETSITS102006V141()) {
	            pstCompDes.getDescriptor()[0].setModel((short) (getG_HardwareModel() & 0xFFFFl));
	            pstCompDes.getDescriptor()[0].setVersion((short) (getG_HardwareVersion() & 0xffffL));
	        } else {
			    // Outside V141 the model is the upper half of the hardware version and the version
			    // the lower half, so 0x00020003 gives model 2 and version 3.
			    pstCompDes.getDescriptor()[0].setModel((short)((getG_HardwareVersion() & 0xFFFF0000l) >>> 16));
	            pstCompDes.getDescriptor()[0].setVersion((short)(getG_HardwareVersion() & 0xffffL));
	        }

			pstCompDes.getDescriptor()[0].setSubDescriptorCount((byte)0);

			pBuff[descOffset++] = (pstCompDes.getDescriptor()[0]).getDescriptorType();
			pBuff[descOffset++] = (pstCompDes.getDescriptor()[0]).getDescriptorLength();
			pBuff[descOffset++] = (byte)(pstCompDes.getDescriptor()[0]).getSpecifierType();
			pBuff[descOffset++] = (byte)(((pstCompDes.getDescriptor()[0])
			        .getSpecifierData() & 0x00FF0000) >>> 16);
			pBuff[descOffset++] = (byte)(((pstCompDes.getDescriptor()[0])
					.getSpecifierData() & 0x0000FF00) >>> 8);
			pBuff[descOffset++] = (byte)
					((pstCompDes.getDescriptor()[0]).getSpecifierData() & 0x000000FF);
			descOffset = alterU16ToU8(pBuff, descOffset, (pstCompDes.getDescriptor()[0]).getModel());
			descOffset = alterU16ToU8(pBuff, descOffset, (pstCompDes.getDescriptor()[0]).getVersion());
			pBuff[descOffset++] = (pstCompDes.getDescriptor()[0]).getSubDescriptorCount();

			descpLen += subCompatibilityDescriptor.getSize() - 4;
		
			/*-------------------------------------------------------------*/
			/* Software Version                                             */
			/*-------------------------------------------------------------*/
			pstCompDes.getDescriptor()[1] = new SubCompatibilityDescriptor();
		
			pstCompDes.getDescriptor()[1].setDescriptorType((byte) 2);
			pstCompDes.getDescriptor()[1]
					.setDescriptorLength((byte) 9);
			pstCompDes.getDescriptor()[1].setSpecifierType((byte) 1);
			pstCompDes.getDescriptor()[1].setSpecifierData((int)(getG_FactoryIdFlag() & 0xFFFFFFl));
			/*-------------------------------------------------------------*/
			/* Software Model                                               */
			/*-------------------------------------------------------------*/	
	        if (LoaderView.isETSITS102006V141()) {
	            pstCompDes.getDescriptor()[1].setModel((short) (getG_softwareModel() & 0xFFFFl));
	            pstCompDes.getDescriptor()[1].setVersion((short) (getG_softwareVersion() & 0xffffL));
	        } else {
    			pstCompDes.getDescriptor()[1].setModel((short)
    			        ((getG_softwareVersion() & 0xFFFF0000l) >>> 16));
    			pstCompDes.getDescriptor()[1].setVersion((short)(getG_softwareVersion() & 0xffffL));
	        }

			pstCompDes.getDescriptor()[1].setSubDescriptorCount((byte)0);

			pBuff[descOffset++] = (pstCompDes.getDescriptor()[1]).getDescriptorType();
			pBuff[descOffset++] = (pstCompDes.getDescriptor()[1]).getDescriptorLength();
			pBuff[descOffset++] = (byte) (pstCompDes.getDescriptor()[1]).getSpecifierType();
			pBuff[descOffset++] = (byte) (((pstCompDes.getDescriptor()[1]).getSpecifierData()
			        & 0x00FF0000) >>> 16);
			pBuff[descOffset++] = (byte) (((pstCompDes.getDescriptor()[1])
					.getSpecifierData() & 0x0000FF00) >>> 8);
			pBuff[descOffset++] = (byte)
					((pstCompDes.getDescriptor()[1]).getSpecifierData() & 0x000000FF);
			descOffset = alterU16ToU8(pBuff, descOffset, (pstCompDes.getDescriptor()[1]).getModel());
			descOffset = alterU16ToU8(pBuff, descOffset, (pstCompDes.getDescriptor()[1]).getVersion());
			pBuff[descOffset++] = (pstCompDes.getDescriptor()[1]).getSubDescriptorCount();
			

			descpLen += subCompatibilityDescriptor.getSize() - 4;
		
			/*-------------------------------------------------------------*/
			/* Serial Number                                                */
			/*-------------------------------------------------------------*/
			pstCompDes.getDescriptor()[2] = new SubCompatibilityDescriptor();
		
			// Serial bounds use the same split: a start of 0x00012345 gives 0x0001 and 0x2345.
			pstCompDes.getDescriptor()[2].setDescriptorType((byte) 0x40);
			pstCompDes.getDescriptor()[2]
					.setDescriptorLength((byte) 9);
			pstCompDes.getDescriptor()[2].setSpecifierType((byte) 1);
			pstCompDes.getDescriptor()[2].setSpecifierData((int)(getG_FactoryIdFlag() & 0xFFFFFFl));
			/*-------------------------------------------------------------*/
			/* g_start_sn                                                   */
			/*-------------------------------------------------------------*/
			pstCompDes.getDescriptor()[2].setModel((short)((getG_start_sn() & 0xFFFF0000l) >>> 16));
			pstCompDes.getDescriptor()[2].setVersion((short)(getG_start_sn() & 0xffffL));

			pstCompDes.getDescriptor()[2].setSubDescriptorCount((byte)0);

			pBuff[descOffset++] = (pstCompDes.getDescriptor()[2])
					.getDescriptorType();
			pBuff[descOffset++] = (pstCompDes.getDescriptor()[2])
					.getDescriptorLength();
			pBuff[descOffset++] = (byte)(pstCompDes.getDescriptor()[2])
					.getSpecifierType();
			pBuff[descOffset++] = (byte) (((pstCompDes.getDescriptor()[2])
			        .getSpecifierData() & 0x00FF0000) >>> 16);
			pBuff[descOffset++] = (byte) (((pstCompDes.getDescriptor()[2])
					.getSpecifierData() & 0x0000FF00) >>> 8);
			pBuff[descOffset++] = (byte)
					((pstCompDes.getDescriptor()[2]).getSpecifierData() & 0x000000FF);
			descOffset = alterU16ToU8(pBuff, descOffset, (pstCompDes.getDescriptor()[2])
					.getModel());
			descOffset = alterU16ToU8(pBuff, descOffset, (pstCompDes.getDescriptor()[2])
					.getVersion());
			pBuff[descOffset++] = (pstCompDes.getDescriptor()[2])
					.getSubDescriptorCount();

			descpLen += subCompatibilityDescriptor.getSize() - 4;
			/*-------------------------------------------------------------*/
			/* g_end_sn                                                     */
			/*-------------------------------------------------------------*/
			pstCompDes.getDescriptor()[3] = new SubCompatibilityDescriptor();
	
			pstCompDes.getDescriptor()[3].setDescriptorType((byte) 0x41);
			pstCompDes.getDescriptor()[3]
					.setDescriptorLength((byte) 9);
			pstCompDes.getDescriptor()[3].setSpecifierType((byte) 1);
			pstCompDes.getDescriptor()[3].setSpecifierData((int)(getG_FactoryIdFlag() & 0xffffffl));
			pstCompDes.getDescriptor()[3].setModel((short)((getG_end_sn() & 0xFFFF0000l) >>> 16));
			pstCompDes.getDescriptor()[3].setVersion((short)(getG_end_sn() & 0x0000ffffl));

			pstCompDes.getDescriptor()[3].setSubDescriptorCount((byte)0);
			
			pBuff[descOffset++] = (pstCompDes.getDescriptor()[3])
					.getDescriptorType();
			pBuff[descOffset++] = (pstCompDes.getDescriptor()[3])
					.getDescriptorLength();
			pBuff[descOffset++] = (byte) (pstCompDes.getDescriptor()[3])
					.getSpecifierType();
			pBuff[descOffset++] = (byte)(((pstCompDes.getDescriptor()[3])
			        .getSpecifierData() & 0x00FF0000) >>> 16);
			pBuff[descOffset++] = (byte)(((pstCompDes.getDescriptor()[3])
					.getSpecifierData() & 0x0000FF00) >>> 8);
			pBuff[descOffset++] = (byte)
					((pstCompDes.getDescriptor()[3]).getSpecifierData() & 0x000000FF);
			descOffset = alterU16ToU8(pBuff, descOffset, (pstCompDes.getDescriptor()[3])
					.getModel());
			descOffset = alterU16ToU8(pBuff, descOffset, (pstCompDes.getDescriptor()[3])
					.getVersion());
			pBuff[descOffset++] = (pstCompDes.getDescriptor()[3])
					.getSubDescriptorCount();

			descpLen += subCompatibilityDescriptor.getSize() - 4;
			stGII.getGroupDescription()[f].setGoupInfoLength((short) 0);
			
		
			descOffset = alterU16ToU8(pBuff, descOffset,
					stGII.getGroupDescription()[f].getGoupInfoLength());
			descpLen =  descpLen + 2;
			stGII.getGroupDescription()[f].setPrivateLength((short) 0);
			
			descOffset = alterU16ToU8(pBuff, descOffset,
					stGII.getGroupDescription()[f].getPrivateLength());
			descpLen = descpLen + 2;
		}
		return descpLen;
	}
	
    /**
     * Copies at most ctrParamLabel characters of string into pTmp as bytes.
     *
     * @param pTmp
     * @param s32Offset
     * @param string
     * @param ctrParamLabel
     */
    public static void memcpy(byte[] pTmp, int s32Offset, String string,
            long ctrParamLabel) {
        // Copies each char's low 8 bits, at most ctrParamLabel of them and never more than the
        // string holds.
        if (ctrParamLabel > string.length()) {
            ctrParamLabel = string.length();
        }
        for (int i = 0; i < ctrParamLabel; i++) {
            pTmp[s32Offset++] = (byte) (string.charAt(i));
        }
    }

    private List<PartFile> getSections(List<UpgradeFileInfo> files, String tempPathName) {
        // Describes each file as 4136-byte chunks, with entry 1 replaced by tempPathName. Example:
        // 10000 bytes give 2 full chunks and a last one of 10000 - 8272 = 1728 bytes, 3 in all; an
        // exact multiple keeps 4136 as the last length.
        List<PartFile> parts = new ArrayList<PartFile>();

        long u32DatagramNum = 0;
        for (int i = 0; i < files.size(); i++) {
            PartFile partFile = new PartFile();
            String fileName = files.get(i).getFileName();
            if (i == 1) {
                fileName = tempPathName;
            }
            long fileLength = new File(fileName).length();
            long lastSectionLength = getTempByteBufferLength();
            u32DatagramNum = fileLength / getTempByteBufferLength();
            if (0 != fileLength % getTempByteBufferLength()) {
                lastSectionLength = fileLength % getTempByteBufferLength();
                u32DatagramNum++;
            }
            partFile.setLastDiagramDataLength(lastSectionLength);
            partFile.setSectionNum(u32DatagramNum);
            partFile.setFileName(fileName);
            parts.add(partFile);
        }
        return parts;
    }
    

	private static int getTempByteBufferLength() {
		// 4136 = 22 * 188, so an aligned chunk holds whole packets.
		return 0x1028;
	}
	
	private static int getTempByteLength() {
		return 0xBC;
	}

	private static List<PartFile> fillFileDataStruct(List<UpgradeFileInfo> files) {
		// Resets the total and seeds the running CRC, then for each file sets up a PartFile with
		// its index and the group id, adds its length and counts 4066-byte datagrams. Example:
		// 10000 bytes give 2 * 4066 = 8132 plus a last datagram of 1868, 3 in all. An empty file
		// gives 0 datagrams; a CRC read error becomes a RuntimeException.
		long u32DatagramNum = 0;
		setG_u32DataTotalLen(0);
		setG_u32DataCrc(0xFFFFFFFF);

		List<PartFile> headers = new ArrayList<PartFile>(files.size());
		for (int i = 0; i < files.size(); i++) {
			PartFile partFile = new PartFile();
			headers.add(partFile);
			partFile.init(files.get(i), getG_u32GroupId(), i);
			// get file size
			long fileLength = new File(partFile.getFileName()).length();
			setG_u32DataTotalLen(getG_u32DataTotalLen() + fileLength);
			long lastSectionLength = 0x0FE2;
			u32DatagramNum = fileLength / 0x0FE2;
			if (0 != fileLength % 0x0FE2) {
				lastSectionLength = fileLength % 0x0FE2;
				u32DatagramNum++;
			}

			partFile.setDatagramNum((int) u32DatagramNum);
			partFile.setLastDiagramDataLength(lastSectionLength);
			partFile.setSectionNum(u32DatagramNum);
			
			int[] crc;
            try {
                crc = Crc32.compute(partFile.getFileName(), getG_u32DataCrc());
                partFile.setCrcValue(crc[0]);
                setG_u32DataCrc(crc[1]);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
		}
		return headers;
	}
	private static RandomFileOutputStream newOutputStream(String strFilePathName)
			throws FileNotFoundException, LoaderException {

		// An existing file at the path is deleted first, so each build starts empty; null is
		// returned when FileUtil.canWriteFile refuses the path.
		FileUtil.deleteFile(strFilePathName);
		if (!FileUtil.canWriteFile(strFilePathName,
				Messages.TsPackageBuilder_CreateError))
			return null;

		RandomFileOutputStream fp = null;
		try {
			fp = new RandomFileOutputStream(strFilePathName);
		} catch (IOException e) {
			throw new LoaderException(Messages.TsPackageBuilder_CreateError);
		}

		return fp;
	}

	/**
	 * Copy data in src to dest at pos.
	 * 
	 * @param src
	 *            source byte array
	 * @param srcPos 
	 * 			  source position
	 * @param dest
	 *            destination byte array
	 * @param destPos
	 *            position in destination byte array to begin
	 * @param length
	 *            length of copy
	 */
	public static void writeByte(byte[] src, int srcPos, byte[] dest, int destPos,
								 int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	private static void construct_TsHead(byte[] out,
			HeadTsPacket pstrHeadTsPak, int destPos) throws LoaderException {
		// Packs the header into 4 bytes at destPos. Example: PID 0x05DC with the start flag,
		// adaptation_field_control 1 and counter 12 gives 0x47 0x45 0xDC 0x1C.
		byte[] headBuf = new byte[4];
		headBuf[0] = pstrHeadTsPak.getSynByte();
		headBuf[1] = (byte) (0
				| (pstrHeadTsPak.getTransportErrorIndicator1() << 7)
				| (pstrHeadTsPak.getPayloadUnitStartIndicator1() << 6)
				| (pstrHeadTsPak.getTransportPriority1() << 5)
				| ((int)((pstrHeadTsPak.getPid13() >>> 8)) & 0x1F));
		headBuf[2] = (byte) (pstrHeadTsPak.getPid13() & 0xFF);
		headBuf[3] = (byte) (0
				| (pstrHeadTsPak.getTransportScramblingControl2() << 6)
				| (pstrHeadTsPak.getAdaptationFieldControl2() << 4) | (pstrHeadTsPak
				.getContinuityCounter4()));

		writeByte(headBuf, 0, out, destPos, headBuf.length);

	}

	private byte[] createTsPackage(byte[] fp, HeadTsPacket strHeadTsPak, int count) throws LoaderException {
        // Writes the UNT header with the start flag and counter count, then stores count + 1,
        // wrapped from 16 to 0, in countUnt.
        strHeadTsPak.setContinuityCounter4((byte) ((count++) & 0x0F));
        if (count > 0x0F)
            count = 0x00;

        strHeadTsPak.setPayloadUnitStartIndicator1((byte) 1);

        construct_TsHead(fp, strHeadTsPak, 0);

        countUnt = count;
        return fp;
    }

	private static int[] fillTsPackage(byte[] fp, HeadTsPacket strHeadTsPak,
			byte[] pTmp, int pTempOffset, int lenDownloadCtrl, int count, byte[] tsBuf, long pid) throws LoaderException,
			IOException {
		// Splits a section into packets in fp: a fresh header at offset 0, 184 payload bytes per
		// packet, later headers with the start flag cleared, and the last packet padded from
		// tsBuf. Copying starts at byte 4 of pTmp, skipping the stored header. Returns the next
		// counter and bytes filled. Example: 300 bytes fill 376, the second packet holding 116
		// data bytes and 68 of padding.
		int oldLen = 0;
		strHeadTsPak.setPid13((short) pid);
		// Post-increment: the header gets the current count and count moves on, wrapping from 16
		// back to 0, so it stays between 0 and 15.
		strHeadTsPak.setContinuityCounter4((byte) ((count++) & 0x0F));
		if (count > 0x0F)
			count = 0x00;

		strHeadTsPak.setPayloadUnitStartIndicator1((byte) 1);

		construct_TsHead(fp, strHeadTsPak, 0);

		pTempOffset += 4;
		oldLen += 4;

		if (lenDownloadCtrl > 184) {
			while (lenDownloadCtrl > 184) {
				writeByte(pTmp, oldLen, fp, pTempOffset, 184);

				lenDownloadCtrl -= 184;
				oldLen += 184;

				strHeadTsPak.setContinuityCounter4((byte) ((count++) & 0x0F));
				if (count > 0x0F)
					count = 0x00;

				strHeadTsPak.setPayloadUnitStartIndicator1((byte) 0);

				pTempOffset += 184;
				construct_TsHead(fp, strHeadTsPak, pTempOffset);

				pTempOffset += 4;
			}

			writeByte(pTmp, oldLen, fp, pTempOffset, lenDownloadCtrl);
			pTempOffset += lenDownloadCtrl;
			writeByte(tsBuf, 0, fp, pTempOffset, 184
					- lenDownloadCtrl);
			pTempOffset += 184 - lenDownloadCtrl;
		} else {
			writeByte(pTmp, oldLen, fp, pTempOffset, lenDownloadCtrl);
			pTempOffset += lenDownloadCtrl;
			writeByte(tsBuf, 0, fp, pTempOffset, 184
					- lenDownloadCtrl);
			pTempOffset += 184 - lenDownloadCtrl;
		}
		int[] temp = new int[2];
		temp[0] = count;
		temp[1] = pTempOffset;
		return temp;
	}

    private static int[] fillTsPackage(byte[] fp,
            HeadTsPacket strHeadTsPak, byte[] pTmp, int pTempOffset,
            int lenDownloadCtrl, int count, byte[] tsBuf) throws LoaderException,
            IOException {
        // Same packetising as the PID form, but it keeps the header's PID and copies from byte 0
        // of pTmp; the start flag is cleared on later packets unless the PID is 0x1FFF.
        int oldLen = 0;
        strHeadTsPak.setContinuityCounter4((byte) ((count++) & 0x0F));
        if (count > 0x0F)
            count = 0x00;
        
        strHeadTsPak.setPayloadUnitStartIndicator1((byte) 1);
    
        construct_TsHead(fp, strHeadTsPak, 0);
    
        pTempOffset += 4;
    
        if (lenDownloadCtrl > 184) {
            while (lenDownloadCtrl > 184) {
                writeByte(pTmp, oldLen, fp, pTempOffset, 184);
                
                lenDownloadCtrl -= 184;
                oldLen += 184;
                
                strHeadTsPak.setContinuityCounter4((byte) ((count++) & 0x0F));
                if (count > 0x0F)
                    count = 0x00;
                
                if (strHeadTsPak.getPid13() != 0x1FFF) {
                    strHeadTsPak.setPayloadUnitStartIndicator1((byte) 0);
                }
                
                pTempOffset += 184;
                construct_TsHead(fp, strHeadTsPak, pTempOffset);
                
                pTempOffset += 4;
            }
            
            writeByte(pTmp, oldLen, fp, pTempOffset, lenDownloadCtrl);
            pTempOffset += lenDownloadCtrl;
            writeByte(tsBuf, 0, fp, pTempOffset, 184
                    - lenDownloadCtrl);
            pTempOffset += 184 - lenDownloadCtrl;
        } else {
            writeByte(pTmp, oldLen, fp, pTempOffset, lenDownloadCtrl);
            pTempOffset += lenDownloadCtrl;
            writeByte(tsBuf, 0, fp, pTempOffset, 184
                    - lenDownloadCtrl);
            pTempOffset += 184 - lenDownloadCtrl;
        }
        int[] temp = new int[2];
        temp[0] = count;
        temp[1] = pTempOffset;
        return temp;
    }


	private static int fillTsPackage(RandomFileOutputStream fp,
			HeadTsPacket strHeadTsPak, 
			byte[] pTmp,int pTempOffset, int lenDownloadCtrl, int count, byte[] tsBuf)
			throws LoaderException, IOException {

		// Writes the packets straight to fp: a header through construct_TsHead, then 184 bytes at
		// a time from pTmp starting at pTempOffset, then the remainder and tsBuf padding up to
		// 184. An IOException closes fp and becomes a LoaderException. Returns the next counter.
		strHeadTsPak.setContinuityCounter4((byte) ((count++) & 0x0F));
		if (count > 0x0F)
			count = 0x00;

		strHeadTsPak.setPayloadUnitStartIndicator1((byte) 1);

		try {
			construct_TsHead(fp, strHeadTsPak);
			if (lenDownloadCtrl > 184) {
				while (lenDownloadCtrl > 184) {
					fp.write(pTmp, pTempOffset, 184);
					lenDownloadCtrl -= 184;

					strHeadTsPak.setContinuityCounter4((byte) ((count++) & 0x0F));
					if (count > 0x0F)
						count = 0x00;

					strHeadTsPak.setPayloadUnitStartIndicator1((byte) 0);

					construct_TsHead(fp, strHeadTsPak);

					pTempOffset += 184;
				}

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
	 * @param fp
	 * @throws LoaderException
	 */
	private static void fflush(RandomFileOutputStream fp) throws LoaderException {
		// A flush failure becomes a LoaderException whose text ends with the IOException message.
		try {
			fp.flush();
		} catch (IOException e) {
			throw new LoaderException(Messages.TsPackageBuilder_CreateError
					+ e.getMessage());
		}
	}

	/**
	 * close the output stream .
	 * 
	 * @param fp
	 *            OutputStream
	 */
	private static void closeStream(RandomFileOutputStream fp) {

		// close stream
		try {
			fp.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Writes a DSM-CC message header into pBuff at offset.
	 *
	 * @param pBuff
	 * @param msgId
	 * @param transactionId
	 * @param msgLen
	 * @param offset
	 */
	private static void construct_DSMCCMessageHeader(byte[] pBuff,
			int msgId, int transactionId, int msgLen, int offset) {

		// Writes 12 bytes at offset: protocol discriminator 0x11, type 0x03, 16-bit message id,
		// 32-bit transaction id, reserved 0, adaptation length 0 and the 16-bit message length.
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

		return;
	}

	private static void memcpy(byte[] pu8Temp, int offset, byte[] downloadDescriptionString,
							   short len) {
		System.arraycopy(downloadDescriptionString, 0, pu8Temp, offset, len);
		return;
	}

	private static void memset(byte[] buf, int s, int n) {
		// Fills the whole array whatever n is; the assert runs only when the JVM enables
		// assertions.
		assert(buf.length == n);
		Arrays.fill(buf, (byte)s);
		return;
	}

	private static void construct_TsHead(OutputStream out,
			HeadTsPacket pstrHeadTsPak) throws LoaderException {
		// Same header layout as the array form; the 4 bytes are written and flushed at once, and a
		// write failure becomes a LoaderException.
		byte[] headBuf = new byte[4];
		headBuf[0] = pstrHeadTsPak.getSynByte();
		headBuf[1] = (byte) (0
				| (pstrHeadTsPak.getTransportErrorIndicator1() << 7)
				| (pstrHeadTsPak.getPayloadUnitStartIndicator1() << 6)
				| (pstrHeadTsPak.getTransportPriority1() << 5) | (((pstrHeadTsPak.getPid13() >>> 8) & 0x1F)));
		headBuf[2] = (byte) (pstrHeadTsPak.getPid13() & 0xFF);
		headBuf[3] = (byte) (0
				| (pstrHeadTsPak.getTransportScramblingControl2() << 6)
				| (pstrHeadTsPak.getAdaptationFieldControl2() << 4) | (pstrHeadTsPak
				.getContinuityCounter4()));
		try {
			out.write(headBuf);
			out.flush();
		} catch (IOException e) {
			throw new LoaderException(Messages.TsPackageBuilder_FillError);
		}

	}

	private static void construct_SecHead(DSMCCSectionHead pSecHead, byte[] secBuf) {
		// Writes the 9-byte header: pointer_field 0, table_id, the syntax bit with 0x70 and the
		// length's top 4 bits, the length's low byte, table_id_extension, a version and
		// current_next byte, section number and last section number. Example: syntax 1 and
		// section_length 0x123 give 0xF1 0x23; version 0 and current_next 1 give 0x01.
		secBuf[0] = (byte) 0x00;
		secBuf[1] = pSecHead.getTable_id();

		secBuf[2] = (byte) (0 | (pSecHead.getSection_syntax_indicator1() << 7) | 0x70
				| ((pSecHead.getSection_length12() & 0x0F00) >> 8));
		secBuf[3] = (byte) (pSecHead.getSection_length12() & 0x00FF);
		secBuf[4] = (byte) ((pSecHead.getTable_id_extension() & 0xFF00) >> 8);
		secBuf[5] = (byte) (pSecHead.getTable_id_extension() & 0x00FF);
		secBuf[6] = (byte) (((byte) ((pSecHead.getVersion_number5() & 0x1F) << 2) | pSecHead
				.getCurrent_next_indicator1()));
		secBuf[7] = pSecHead.getSection_number();
		secBuf[8] = pSecHead.getLast_section_number();

	}

    @Override
    public IStatus createPackage(List<UpgradeFileInfo> fileInfoList,
            UpgradeInfo info, String tsFileName, IProgressMonitor monitor)
            throws IOException, LoaderException {
        return null;
    }
}
