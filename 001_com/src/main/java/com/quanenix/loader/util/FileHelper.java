/*
 * Splits upgrade image files into pieces no bigger than a given size so each can be burned on its
 * own, works out the expanded size of Android sparse images, and checks the selected upgrade
 * files. getRealBurnFileList passes each entry to splitLargeFileForEMMC. That method uses
 * chunk-aware splitting (splitLargeFile) for ext3, f2fs and erofs sparse images and plain byte
 * splitting otherwise. Pieces are written under the relative SMALL_FILE_PATH directory, so
 * createTempPartFile must run before splitting, and deleteTempPartFile empties that directory
 * afterwards. Each piece is a copy of its source UpgradeFileInfo with its own file name, length
 * and start and end addresses.
 */
package com.quanenix.loader.util;

import com.quanenix.loader.Log.Log;
import com.quanenix.loader.Messages;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.sparse.SparseChunkHeader;
import com.quanenix.loader.sparse.SparseFileAgent;
import com.quanenix.loader.sparse.SparseHeader;
import com.quanenix.loader.struct.FileSystem;
import com.quanenix.loader.struct.UpgradeFileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

/**
 * File Operating Class
 *
 */
public class FileHelper {
    /**
     * Subdirectory for storing split files
     */
    public static final String SMALL_FILE_PATH = "loader_PartTemp/";

    static final int EMMC_BLOCKSZIE = 512;

    /** 5M */
    static final int SEPARATE_CHUNKLEN = 5 * 1024 * 1024;
    /** 5M */
    static final int EMPTY_LEN = 5 * 1024 * 1024;

    /**
     * Read small file burning file list according to partition size
     *
     * @param largeFileInfo Large File (Dump Chip Partition)
     * @param filePartSize Partition Size
     * @return Segmented File List
     * @throws IOException
     */
    public static List<UpgradeFileInfo> splitLargeFileToSmallFileList(UpgradeFileInfo largeFileInfo, long filePartSize)
            throws IOException {
        // The length is taken from the stored info, not from disk, so it must already be set, for
        // example by addFileLenth.
        long largeFileLength = largeFileInfo.getFileLength();
        String largeFileName = largeFileInfo.getFileName();
        List<UpgradeFileInfo> smallFileList = new ArrayList<UpgradeFileInfo>();
        // A file that fits whole is returned as the original info object, with no copy and no temp
        // file.
        if (largeFileLength <= filePartSize) {
            smallFileList.add(largeFileInfo);
            return smallFileList;
        }

        FileInputStream inputStream = null;
        try {
            byte[] buffer = new byte[2 * 1024 * 1024];
            int read = -1;
            int partLength = 0;
            File partfile = null;
            OutputStream outputStream = null;
            int times = 0;
            File file = new File(largeFileName);
            if (null != file && file.exists() && file.isFile()) {
                inputStream = new FileInputStream(file);
            }

            // Returns null, not an empty list, when the path is not an existing regular file.
            if (null == inputStream) {
                return null;
            }
            long address = largeFileInfo.getStartAddress();
            UpgradeFileInfo smallPartInfo = null;
            // Each pass writes one piece, and the loop ends when the stored length has been
            // counted down to zero.
            while (largeFileLength > 0) {
                partfile = null;
                partLength = 0;
                read = -1;
                // The nanoTime value plus the piece counter keeps piece names distinct, both
                // within one call and across calls.
                String partFilePath = SMALL_FILE_PATH + file.getName() + ".part" + System.nanoTime() + "_" + times;
                partfile = new File(partFilePath);
                try {
                    // A failed create is ignored here; the FileOutputStream below raises the error
                    // if the file cannot be opened.
                    partfile.createNewFile();
                }
                catch (Exception e) {
                }

                outputStream = null;
                smallPartInfo = largeFileInfo.copy();
                try {
                    outputStream = new FileOutputStream(partfile);
                    // The read size is capped by both the piece limit and the buffer size, so a
                    // piece never overruns filePartSize. With a 3 MiB limit and the 2 MiB buffer,
                    // the first read asks for 2 MiB and the next for 1 MiB, and then partLength
                    // equals the limit.
                    int length = (int) Math.min(filePartSize, buffer.length);
                    // partLength is tested before reading, so the && short-circuit stops any byte
                    // of the next piece being taken into this one.
                    while ((partLength < filePartSize) && (read = inputStream.read(buffer, 0, length)) > 0) {
                        outputStream.write(buffer, 0, read);
                        partLength += read;
                        if ((filePartSize - partLength) < buffer.length) {
                            length = (int) (filePartSize - partLength);
                        }
                        else {
                            length = buffer.length;
                        }
                    }
                }
                finally {
                    if (null != outputStream) {
                        outputStream.close();
                    }
                }
                smallPartInfo.setFileName(partfile.getCanonicalPath());
                smallPartInfo.setFileLength(partLength);
                smallPartInfo.setStartAddress(address);
                // A short piece can only be the last one, so it takes the source's end address;
                // full pieces end exactly filePartSize after their start.
                if (partLength < filePartSize) {
                    smallPartInfo.setEndAddress(largeFileInfo.getEndAddress());
                }
                else {
                    smallPartInfo.setEndAddress(address + filePartSize);
                }

                smallFileList.add(smallPartInfo);
                largeFileLength -= partLength;
                // The address always moves by the full piece size. For example, a start of 0x1000
                // with a size of 0x400 gives pieces at 0x1000, 0x1400 and so on.
                address += filePartSize;
                times++;
            }
        }
        finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                }
                catch (Exception e) {
                }
            }
        }
        return smallFileList;
    }

    /**
     * Get the real length of thin space file
     *
     * @param sparseFile
     * @param isSparse
     * @return
     * @throws java.io.IOException
     */
    public static long getRealSizeOfSparseFile(File sparseFile, boolean isSparse) throws IOException {
        // Non-sparse files return 0, so callers must only rely on the result for sparse images.
        if (!isSparse) {
            return 0;
        }

        long partNeedSize = 0;
        RandomAccessFile inFile = null;
        try {
            inFile = new RandomAccessFile(sparseFile, "r");
            long readLength = 0;

            // sparse image head information
            byte[] sparseHeaderData = new byte[28];
            // Reads the 28-byte sparse file header. readLength, the offset of the next thing to
            // read, only advances when the read did not hit end of file.
            inFile.seek(0);
            int index = inFile.read(sparseHeaderData);
            if (index > -1) {
                readLength += 28;
            }
            SparseHeader sparseHeader = new SparseHeader();
            sparseHeader.fromBytes(sparseHeaderData);

            // Walks every 12-byte chunk header and adds each chunk's expanded size, chunk_sz times
            // blk_sz, whatever its type.
            for (int i = 0; i < sparseHeader.total_chunks; i++) {
                inFile.seek(readLength);
                byte[] chunkHeaderData = new byte[12];
                int length = inFile.read(chunkHeaderData);
                if (length > -1) {
                    readLength += 12;
                }

                SparseChunkHeader chunkHeader = new SparseChunkHeader();// chunk header
                chunkHeader.fromBytes(chunkHeaderData);

                long chunkLen = 0;
                // Transfer type CHUNK_TYPE_RAW -13631 0x0000CAC1
                if (chunkHeader.getChunk_type() == -13631) {
                    // The product is widened to long first, so large chunks do not overflow int.
                    chunkLen = (long) chunkHeader.getChunk_sz() * sparseHeader.blk_sz;
                    partNeedSize += chunkLen;
                    int chunkDataSpaceCount = 0;
                    int chunkDataSpaceSpace = 0;
                    // Rounds up to whole slices. A 12 MiB chunk gives 3 slices with a 2 MiB
                    // remainder, read as 5, 5 and 2 MiB. A 10 MiB chunk gives 2 slices with
                    // remainder 0, so the last slice is a full 5 MiB.
                    chunkDataSpaceCount = (int) ((chunkLen + SEPARATE_CHUNKLEN - 1) / SEPARATE_CHUNKLEN);//将此chunk内容按照固定大小切割
                    //切割后最后一块所需要的空间
                    chunkDataSpaceSpace = (int) (chunkLen % SEPARATE_CHUNKLEN);
                    // The count is 0 only when the chunk length is 0, which gives an empty read.
                    if (chunkDataSpaceCount == 0) {
                        byte[] chunkData = new byte[(int) chunkLen];
                        int inFileLength = inFile.read(chunkData);
                        if (inFileLength > -1) {
                            readLength += chunkLen;
                        }
                    }
                    else {
                        for (int j = 0; j < chunkDataSpaceCount; j++) {
                            byte[] chunkData = null;
                            int len;
                            if (j == (chunkDataSpaceCount - 1)) {
                                if (0 == chunkDataSpaceSpace) {
                                    chunkData = new byte[SEPARATE_CHUNKLEN];
                                    len = SEPARATE_CHUNKLEN;
                                }
                                else {
                                    chunkData = new byte[chunkDataSpaceSpace];
                                    len = chunkDataSpaceSpace;
                                }
                            }
                            else {
                                chunkData = new byte[SEPARATE_CHUNKLEN];
                                len = SEPARATE_CHUNKLEN;
                            }
                            int inFileLength = inFile.read(chunkData);
                            if (inFileLength > -1) {
                                // readLength grows by the slice size, not by the bytes actually
                                // read, and the next header is found by seeking to readLength.
                                readLength += len;
                            }
                        }
                    }
                }
                // Transfer type CHUNK_TYPE_DONT_CARE -13629 0x0000CAC3
                else if (chunkHeader.getChunk_type() == -13629) {
                    // A don't-care chunk has no data after its header but still counts toward the
                    // expanded size.
                    chunkLen = (long) chunkHeader.getChunk_sz() * sparseHeader.blk_sz;
                    partNeedSize += chunkLen;
                }
                // Transfer type CHUNK_TYPE_FILL -13630 0x0000CAC2
                else if (chunkHeader.getChunk_type() == -13630) {
                    chunkLen = (long) chunkHeader.getChunk_sz() * sparseHeader.blk_sz;
                    partNeedSize += chunkLen;
                    // A fill chunk is followed by a 4-byte fill value, which is skipped by moving
                    // readLength past it.
                    readLength += 4;
                }
                else {
                    // Any other chunk type stops the measurement with a validation failure.
                    throw new IOException(Messages.ValidationSpareseFailed);
                }
            }
        }
        finally {
            if (null != inFile) {
                try {
                    inFile.close();
                }
                catch (IOException e) {
                }
            }
        }
        return partNeedSize;
    }

    /**
     * Judging whether the file field is empty and space file partition
     *
     * @param largeFileInfo
     * @param filePartSize
     * @return
     * @throws java.io.IOException
     */
    public static List<UpgradeFileInfo> splitLargeFileForEMMC(UpgradeFileInfo largeFileInfo, long filePartSize)
            throws IOException {
        List<UpgradeFileInfo> smallFileList = new ArrayList<UpgradeFileInfo>();

        // Uses the length on disk here, unlike splitLargeFileToSmallFileList, which uses the
        // stored length.
        File file = new File(largeFileInfo.getFileName());
        if (file != null) {
            long largeFileLength = file.length();

            if (largeFileLength <= filePartSize) {
                smallFileList.add(largeFileInfo);
                return smallFileList;
            }
        }
        // Chunk-aware splitting applies only to these three file systems, and only when
        // SparseFileAgent recognises the file as an Android sparse image.
        boolean isSparse = (largeFileInfo.getFileSystem() == FileSystem.ext3 || largeFileInfo.getFileSystem() == FileSystem.f2fs || largeFileInfo
                .getFileSystem() == FileSystem.erofs)
                && SparseFileAgent.isAndroidSparseFile(file);
        //For Android Sparse File
        if (isSparse) {
            // Fills smallFileList in place.
            splitLargeFile(largeFileInfo, filePartSize, smallFileList, file);
        }
        //Non Android Sparse File, split by filesize
        else {
            // Replaces the list, so the result here can be null.
            smallFileList = splitLargeFileToSmallFileList(largeFileInfo, filePartSize);
        }
        return smallFileList;
    }

    /**
     * Rewrites a sparse image as several smaller sparse images, each with its own header. It
     * groups whole chunks so that each piece's expanded size, partNeedSize, stays within
     * filePartSize; a chunk is never split. A single chunk bigger than the limit still becomes a
     * piece of its own. Pieces are added to smallFileList in order.
     */
    private static void splitLargeFile(UpgradeFileInfo largeFileInfo, long filePartSize,
            List<UpgradeFileInfo> smallFileList, File file) throws FileNotFoundException, IOException {
        RandomAccessFile inFile = null;
        RandomAccessFile outFile = null;
        long address = largeFileInfo.getStartAddress(); // partition start
        try {
            inFile = new RandomAccessFile(file, "r");
            File tmpFile = null;
            // This is the first piece's file; later pieces get new names built the same way.
            tmpFile = new File(SMALL_FILE_PATH + file.getName() + System.nanoTime() + ".tmp"); // split file
            long readLength = 0;

            // Original image head information
            byte[] sparseHeaderData = new byte[28];
            inFile.seek(0);
            int headerLength = inFile.read(sparseHeaderData);
            if (headerLength < 0) {
                // If the header cannot be read at all, nothing is added.
                return;
            }
            readLength += 28;
            SparseHeader sparseHeader = new SparseHeader();
            sparseHeader.fromBytes(sparseHeaderData);

            long partNeedSize = 0;
            int partBlk = 0;
            int partChunkNum = 0;
            // Clears any stale file, then writes a placeholder header to reserve the first 28
            // bytes. The real header overwrites it once the piece's totals are known.
            FileUtil.deleteFile(tmpFile);
            outFile = new RandomAccessFile(tmpFile, "rw");
            outFile.seek(0);
            outFile.write(SparseHeader.getEmpty());
            for (int i = 0; i < sparseHeader.total_chunks; i++) {
                long chunkLen = 0;
                // Seeks on every pass because the look-ahead read below moves the file pointer
                // past the next header.
                inFile.seek(readLength);
                byte[] chunkHeaderData = new byte[12];
                SparseChunkHeader chunkHeader = new SparseChunkHeader();// chunk header
                int length = inFile.read(chunkHeaderData);
                if (length > -1) {
                    readLength += 12;
                    chunkHeader.fromBytes(chunkHeaderData);
                }
             // Transfer type CHUNK_TYPE_RAW -13631 0x0000CAC1
                if (chunkHeader.getChunk_type() == -13631) {
                    // A raw chunk's header and data are copied unchanged. partBlk counts blocks,
                    // partNeedSize counts expanded bytes, and partChunkNum counts the chunks in
                    // this piece.
                    chunkLen = (long) chunkHeader.getChunk_sz() * sparseHeader.blk_sz;
                    partBlk += chunkHeader.getChunk_sz();
                    partNeedSize += chunkLen;
                    partChunkNum++;
                    int chunkDataSpaceCount = 0;
                    int chunkDataSpaceSpace = 0;
                    outFile.write(chunkHeaderData);
                    // Uses the same 5 MiB slicing as getRealSizeOfSparseFile.
                    chunkDataSpaceCount = (int) ((chunkLen + SEPARATE_CHUNKLEN - 1) / SEPARATE_CHUNKLEN);
                    chunkDataSpaceSpace = (int) (chunkLen % SEPARATE_CHUNKLEN);
                    // Data after segmented chunk head
                    if (chunkDataSpaceCount == 0) {
                        byte[] chunkData = new byte[(int) chunkLen];
                        int inlength = inFile.read(chunkData);
                        if (inlength > -1) {
                            readLength += chunkLen;
                            outFile.write(chunkData);
                        }
                    }
                    else {
                        for (int j = 0; j < chunkDataSpaceCount; j++) {
                            byte[] chunkData = null;
                            int len;
                            if (j == (chunkDataSpaceCount - 1)) {
                                if (0 == chunkDataSpaceSpace) {
                                    chunkData = new byte[SEPARATE_CHUNKLEN];
                                    len = SEPARATE_CHUNKLEN;
                                }
                                else {
                                    chunkData = new byte[chunkDataSpaceSpace];
                                    len = chunkDataSpaceSpace;
                                }
                            }
                            else {
                                chunkData = new byte[SEPARATE_CHUNKLEN];
                                len = SEPARATE_CHUNKLEN;
                            }
                            int index = inFile.read(chunkData);
                            if (index > -1) {
                                readLength += len;
                                outFile.write(chunkData);
                            }
                        }
                    }
                }
                // Transfer type CHUNK_TYPE_DONT_CARE -13629 0x0000CAC3
                else if (chunkHeader.getChunk_type() == -13629) {
                    // A don't-care chunk copies only its header.
                    chunkLen = (long) chunkHeader.getChunk_sz() * sparseHeader.blk_sz;
                    partBlk += chunkHeader.getChunk_sz();
                    partNeedSize += chunkLen;
                    partChunkNum++;
                    outFile.write(chunkHeaderData);
                }
                // Transfer type CHUNK_TYPE_FILL -13630 0x0000CAC2
                else if (chunkHeader.getChunk_type() == -13630) {
                    chunkLen = (long) chunkHeader.getChunk_sz() * sparseHeader.blk_sz;
                    byte[] fill_val = new byte[4];
                    // A read error on the fill value is only printed, and the copy goes on.
                    int len = inFile.read(fill_val, 0, fill_val.length);
                    if (len < 0) {
                        System.out.println("Read Error.");
                    }
                    partBlk += chunkHeader.getChunk_sz();
                    partNeedSize += chunkLen;
                    partChunkNum++;
                    outFile.write(chunkHeaderData);
                    outFile.write(fill_val);
                    readLength += 4;
                }
                else {
                    // An unknown chunk type ends splitting silently. Pieces already closed stay in
                    // the list, but the current one is not added.
                    return;
                }
                SparseChunkHeader nextChunkHeader = null; // For a new partition
                // Peeks at the next chunk header from the current pointer, just past this chunk's
                // data. readLength is not advanced, so the next pass reads that header again.
                if (i < sparseHeader.total_chunks - 1) {
                    nextChunkHeader = new SparseChunkHeader();
                    byte[] nextChunkHeaderData = new byte[12];
                    int inFilelength = inFile.read(nextChunkHeaderData);
                    if (inFilelength > -1) {
                        nextChunkHeader.fromBytes(nextChunkHeaderData);
                    }
                }

                long measureValue = 0; // For a new partition
                if (nextChunkHeader != null) {
                    if (nextChunkHeader.getChunk_type() == -13631) {
                        // The three chunk types are measured the same way. With a blk_sz of 4096,
                        // a partNeedSize of 60 MiB, a next chunk of 2048 blocks (8 MiB) and a
                        // limit of 64 MiB, the measure is 68 MiB, so the piece closes now.
                        measureValue = partNeedSize + (long) nextChunkHeader.getChunk_sz() * sparseHeader.blk_sz;
                    }
                    else if (nextChunkHeader.getChunk_type() == -13629) {
                        measureValue = partNeedSize + (long) nextChunkHeader.getChunk_sz() * sparseHeader.blk_sz;
                    }
                    else if (nextChunkHeader.getChunk_type() == -13630) {
                        measureValue = partNeedSize + (long) nextChunkHeader.getChunk_sz() * sparseHeader.blk_sz;
                    }
                    else {
                        // An unknown next type ends splitting without adding the current piece.
                        return;
                    }
                }
                // The piece closes when the next chunk would push it over the limit, or when this
                // is the last chunk.
                boolean isEnough = (measureValue > filePartSize) || (nextChunkHeader == null) ? true : false;
                if (isEnough) {
                    // The piece header keeps the source's magic, version and block size, and takes
                    // this piece's own block and chunk counts with a checksum of 0. seek(0) writes
                    // it over the placeholder.
                    SparseHeader partHeader = new SparseHeader();
                    partHeader.magic = sparseHeader.magic;
                    partHeader.major_version = sparseHeader.major_version;
                    partHeader.minor_version = sparseHeader.minor_version;
                    partHeader.file_hdr_sz = 28;
                    partHeader.chunk_hdr_sz = 12;
                    partHeader.blk_sz = sparseHeader.blk_sz;
                    partHeader.total_blks = partBlk;
                    partHeader.total_chunks = partChunkNum;
                    partHeader.image_checksum = 0;
                    outFile.seek(0);
                    outFile.write(partHeader.toBytes());
                    UpgradeFileInfo tempInfo = largeFileInfo.copy();
                    tempInfo.setFileName(tmpFile.getCanonicalPath());
                    // The length is the sparse piece's size on disk, while the addresses below use
                    // the expanded size.
                    tempInfo.setFileLength(tmpFile.length());
                    tempInfo.setStartAddress(address);
                    // The last piece ends at the source's end address. Other pieces end at their
                    // start plus their expanded size, so the pieces cover the address range back
                    // to back.
                    if (nextChunkHeader == null) {
                        tempInfo.setEndAddress(largeFileInfo.getEndAddress());
                    }
                    else {
                        tempInfo.setEndAddress(address + partNeedSize);
                    }
                    smallFileList.add(tempInfo);
                    address += partNeedSize; // Start address of next partition
                    // The counters reset so the next piece starts empty.
                    partNeedSize = 0;
                    partBlk = 0;
                    partChunkNum = 0;
                    // A new piece file is opened only if chunks remain.
                    if (i < sparseHeader.total_chunks - 1) {
                        // When the single remaining chunk is a don't-care chunk, splitting stops
                        // and no piece is made for it.
                        if ((i + 1) == (sparseHeader.total_chunks - 1)) {
                            inFile.seek(readLength);
                            nextChunkHeader = new SparseChunkHeader();
                            byte[] nextChunkHeaderData = new byte[12];
                            int inFilelength = inFile.read(nextChunkHeaderData);
                            if (inFilelength > -1) {
                                nextChunkHeader.fromBytes(nextChunkHeaderData);
                            }
                            if (nextChunkHeader.getChunk_type() == -13629) {
                                return;
                            }
                        }
                        // Closes the finished piece, then opens the next one with its placeholder
                        // header already written.
                        closeStream(outFile);
                        tmpFile = new File(SMALL_FILE_PATH + file.getName() + System.nanoTime() + ".tmp");
                        outFile = outFileWriteData(tmpFile);
                    }
                }
            }
        }
        finally {
            // Closes whichever files are still open, including after the early returns above.
            closeStream(outFile);
            closeStream(inFile);
        }
    }
    
    /**
     * Opens the given file for read and write and writes a placeholder sparse header at offset 0;
     * a null file gives null.
     */
    private static RandomAccessFile outFileWriteData(File tmpFile) throws FileNotFoundException, IOException {
        RandomAccessFile randomAccessFile = null;
        
          if(tmpFile!=null){
             randomAccessFile = new RandomAccessFile(tmpFile, "rw");
             randomAccessFile.seek(0);
             randomAccessFile.write(SparseHeader.getEmpty());
        }
        return randomAccessFile;
    }

    /**
     * Closes the file if it is not null and ignores any exception.
     */
    private static void closeStream(RandomAccessFile outFile) {
        try {
            if (null != outFile) {
                outFile.close();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * According to the partition size, the small file is read to download the file list,
     *
     * @param infoList
     * @param filePartSize
     * @return
     * @throws java.io.IOException
     */
    public static List<UpgradeFileInfo> getRealBurnFileList(List<UpgradeFileInfo> infoList, long filePartSize)
            throws IOException {
        // Flattens the pieces of all entries in input order; entries that were not split appear as
        // their original objects.
        List<UpgradeFileInfo> realInfoList = new ArrayList<UpgradeFileInfo>();
        for (UpgradeFileInfo info : infoList) {
            realInfoList.addAll(splitLargeFileForEMMC(info, filePartSize));
        }
        return realInfoList;
    }

    /**
     * Delete all files in the given directory
     *
     * @return
     */
    public static boolean deleteFile(final String rootPath) {
        File file = new File(rootPath);
        if (file != null && file.exists()) {
            File[] listFiles = file.listFiles();
            for (File tempFile : listFiles) {
                try {
                    if (!tempFile.delete()) {
                        return false;
                    }
                }
                catch (Exception e) {
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Creates the directory and any parents. It returns true if the directory exists already, was
     * created, or mkdirs threw; it returns false only when mkdirs reports failure.
     */
    public static boolean createFile(final String rootPath) {
        File rootFile = new File(rootPath);
        if (null == rootFile || rootFile.exists()) {
            return true;
        }
        try {
            if (rootFile.mkdirs()) {
                return true;
            }
        }
        catch (Exception e) {
            return true;
        }
        return false;
    }

    public static void createTempPartFile() {
        // The path is relative, so it resolves against the process working directory.
        createFile(SMALL_FILE_PATH);
    }

    public static void deleteTempPartFile() {
        deleteFile(SMALL_FILE_PATH);
    }

    /**
     * Verify that upgrade file information
     *
     * @return true false
     */
    public static boolean checkUpgradeFileInfo(List<UpgradeFileInfo> upgradeInfos) {
        boolean isHaveSelectPartitionFile = false;
        boolean isFileLengthInvalid = false;
        for (UpgradeFileInfo info : upgradeInfos) {
            if (info.isSel()) {
                if (info.getFileName() != null && !info.getFileName().isEmpty()) {
                    isHaveSelectPartitionFile = true;
                }
                File file = new File(info.getFileName());
                if (null != file && file.exists() && file.length() == 0) {
                    isFileLengthInvalid = true;
                }
            }
        }
        if (!isHaveSelectPartitionFile) {
            // In command-line mode errors go to the log; otherwise they appear in an error dialog
            // on the active shell.
            if (PropertiesUtility.isCmdLine()) {
                Log.errorln(Messages.LoaderComposite_SelectFile);
            }
            else {
                MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.LoaderComposite_10, Messages.LoaderComposite_SelectFile);
            }
            return false;
        }
        if (isFileLengthInvalid) {
            if (PropertiesUtility.isCmdLine()) {
                Log.errorln(Messages.UpgradeInfoGroup_FileIsEmpty);
            }
            else {
                MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.LoaderComposite_10, Messages.UpgradeInfoGroup_FileIsEmpty);
            }
            return false;
        }
        return true;
    }

    /**
     * Add file length
     *
     * @param updateFiles
     * @throws java.io.IOException
     */
    public static void addFileLenth(List<UpgradeFileInfo> updateFiles) throws IOException {
        UpgradeFileInfo info = null;
        File tempFile = null;
        for (int i = 0; i < updateFiles.size(); i++) {
            info = updateFiles.get(i);
            tempFile = new File(info.getFileName());
            if (null == tempFile || !tempFile.exists() || tempFile.isDirectory()) {
                String message = String.format(NLS.bind(Messages.LoaderComposite_InvalidFile, (i + 1)));
                throw new IOException(message);
            }
            info.setFileLength(tempFile.length());
        }
    }

    /**
     * Verify partition information and file validity
     *
     * @param updateFiles
     * @param part
     * @return
     * @throws java.io.IOException
     */
    public static boolean validateUpdateFilesList(List<UpgradeFileInfo> updateFiles, long part) throws IOException {
        UpgradeFileInfo info = null;
        File tempFile = null;
        for (int i = 0; i < updateFiles.size(); i++) {
            info = updateFiles.get(i);
            tempFile = new File(info.getFileName());
            if (null == tempFile || !tempFile.exists() || tempFile.isDirectory()) {
                String message = String.format(NLS.bind(Messages.LoaderComposite_InvalidFile, (i + 1)));
                throw new IOException(message);
            }
            // The file length is updated here even if a later check throws.
            info.setFileLength(tempFile.length());
            if (info.getLength() < info.getFileLength()) {
                String message = String.format(Messages.LoaderComposite_InvalidFileLength, (i + 1));
                throw new IOException(message);
            }
            // Only files bigger than part get the expanded-size check; smaller files are checked
            // by their size on disk alone.
            if (info.getFileLength() > part) {
                boolean isSparse = (info.getFileSystem() == FileSystem.ext3
                        || info.getFileSystem() == FileSystem.f2fs || info.getFileSystem() == FileSystem.erofs)
                        && SparseFileAgent
                                .isAndroidSparseFile(new File(info.getFileName()));
                if (isSparse) {
                    long realFileLength = getRealSizeOfSparseFile(new File(info.getFileName()), isSparse);
                    if (info.getLength() < realFileLength) {
                        throw new IOException(NLS.bind(Messages.LoaderComposite_InvalidFileLength2,
                                new Object[]{PartitionItem.convertUnit(realFileLength), (i + 1)}));
                    }
                }
            }
        }
        return true;
    }
}
