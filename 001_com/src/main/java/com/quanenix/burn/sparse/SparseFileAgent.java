/*
 * Prepares partition images for burning by checking them, copying them where needed and splitting
 * them. Network-share images are first checked for write access or copied into the install
 * directory. A split routine on CallLibBootromWorker then cuts a sparse or YAFFS image into pieces
 * and writes back a list of comma-separated length/path pairs, which is parsed into PartitionItem
 * objects. It also recognises the 28-byte sparse header and can expand such an image into a flat
 * ".unsparse" file beside the original. Each split entry point sets the worker's packet size
 * before splitting. It reads the piece list in a finally block, so a temporary local copy is
 * deleted whether or not the split succeeded.
 */
package com.quanenix.burn.sparse;

import com.quanenix.burn.Messages;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.config.PreferenceConfig;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.serial.workers.CallLibBootromWorker;
import com.quanenix.burn.utilitily.BytesUtils;
import com.quanenix.burn.utilitily.FileUtils;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.sparse.SparseChunkHeader;
import com.quanenix.loader.sparse.SparseHeader;
import com.quanenix.loader.struct.FileSystem;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

/**
 * 稀疏文件帮助类
 */
public class SparseFileAgent {
    /**
     * Threshold of 32 MiB: only a usable DDR size above this changes the worker's packet size for
     * sparse splitting.
     */
    static final int FILE_BLOCK_SIZE_32 = 32 * 1024 * 1024;
    /**
     * Capacity of the buffer that receives the length/path list from the worker; the parsed text
     * comes from exactly this many bytes.
     */
    static final int SEPARATE_FILE_XML_LIST = 30000;
    /**
     * Piece size of 5 MiB used when expanding chunks, so no single write buffer grows to the full
     * chunk length.
     */
    static final int SEPARATE_CHUNKLEN = 5 * 1024 * 1024;

    public static List<PartitionItem> getSparseFileXmlList(long ddrUsableSize, PartitionItem partitionItem, boolean isTftpOccupied) throws IOException {
        // The packet size is clamped to Integer.MAX_VALUE because the worker takes an int; for
        // example, 6 GiB of usable DDR becomes 2147483647.
        if (ddrUsableSize > FILE_BLOCK_SIZE_32) {
            CallLibBootromWorker.setPacketSize((int) Math.min(ddrUsableSize, Integer.MAX_VALUE));
        }
        String fileName = partitionItem.getFile().getCanonicalPath();
        File partItemFile = partitionItem.getFile();
        boolean isDelTmpFile = false;
        // An empty result means the network file could neither be used in place nor copied, so no
        // pieces can be produced. A different path means a local temporary copy was made and must
        // be removed afterwards.
        String canSplitFilePath = getCanSplitFilePath(isTftpOccupied, fileName, partItemFile);
        if (canSplitFilePath.isEmpty()) {
            return new ArrayList<>();
        } else if (!fileName.equals(canSplitFilePath)) {
            isDelTmpFile = true;
        }
        fileName = canSplitFilePath;
        byte[] dataByteArray = new byte[SEPARATE_FILE_XML_LIST];
        try {
            if (!CallLibBootromWorker.splitSparseFile(fileName, partitionItem.getFileSystem().name(),
                    partitionItem.getStart(), partitionItem.getLength())) {
                Log.error(NLS.bind(Messages.fileSpiltFailed, fileName));
                return new ArrayList<>();
            }
        } finally {
            // Runs even after a failed split or an exception, so the list is always requested and
            // the temporary copy deleted. On the failure path the early return above still yields
            // an empty list.
            CallLibBootromWorker.getSparseFileXmlList(fileName, dataByteArray);
            if (isDelTmpFile) {
                FileUtils.deleteFile(new File(fileName));
            }
        }
        return getPartitionItemList(fileName, dataByteArray);
    }

    /**
     * Probes write access by creating and then deleting a temporary file in the directory; any
     * IOException from the creation counts as not writable.
     */
    private static boolean canWriteFile(File dir) {
        File tempFile = null;
        try {
            tempFile = File.createTempFile("temp", ".temp", dir);
        } catch (IOException e) {
            return false;
        } finally {
            if (tempFile != null && tempFile.exists()) {
                FileUtils.deleteFile(tempFile);
            }
        }
        return true;
    }

    public static List<PartitionItem> getYaffsFileXmlList(PartitionItem partitionItem, long[] ymeta, boolean isTftpOccupied)
            throws IOException {
        File file = partitionItem.getFile();
        String fileName = file.getCanonicalPath();
        byte[] dataByteArray = new byte[SEPARATE_FILE_XML_LIST];
        boolean isDelFile = false;
        String canSplitFilePath = getCanSplitFilePath(isTftpOccupied, fileName, file);
        if (canSplitFilePath.isEmpty()) {
            return new ArrayList<>();
        } else if (!fileName.equals(canSplitFilePath)) {
            isDelFile = true;
        }
        fileName = canSplitFilePath;
        try {
            // The size is parsed from its string form. A value outside the int range would throw
            // NumberFormatException before the split starts, and the finally block would still
            // run.
            int spiltFileSize = Integer.parseInt(String.valueOf(ToolUtils.getSplitFileSize()));
            CallLibBootromWorker.setPacketSize(spiltFileSize);
            if (!CallLibBootromWorker.splitYaffsFile(fileName, partitionItem.getFileSystem().name(),
                    partitionItem.getStart(),
                    partitionItem.getLength(), ymeta)) {
                Log.error(NLS.bind(Messages.fileSpiltFailed, fileName));
                return new ArrayList<>();
            }
        } finally {
            CallLibBootromWorker.getSparseFileXmlList(fileName, dataByteArray);
            if (isDelFile) {
                FileUtils.deleteFile(new File(fileName));
            }
        }
        return getPartitionItemList(fileName, dataByteArray);
    }

    /**
     * Only paths starting with two backslashes that exist are treated as network-share files;
     * every other path is returned unchanged. A writable share directory is used in place. When
     * the share is read-only and TFTP is occupied, the error is reported on the log in
     * command-line mode or in a dialog on the UI thread otherwise, and "" is returned. When TFTP
     * is free, the file is copied into the install directory under the same name instead.
     */
    private static String getCanSplitFilePath(boolean isTftpOccupied, String fileName,
                                              File file) {
        if (fileName.startsWith("\\\\") && file.exists()) {
            if (canWriteFile(file.getParentFile())) {
                return fileName;
            } else if (isTftpOccupied) {
                if (ToolUtils.isCmdLine()) {
                    Log.errorln(NLS.bind(Messages.remoteFileSpiltFailed, fileName));
                } else Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog.openWarning(Display.getDefault().getActiveShell(),
                                Messages.FASTBOOT_ERROR_Title,
                                NLS.bind(Messages.remoteFileSpiltFailed, fileName));
                    }
                });
                return "";
            } else {
                String localFileName =
                        ToolUtils.getInstallPath() + File.separator + file.getName();
                File tmpFile = new File(localFileName);
                // On a successful copy the caller receives the local path, which differs from the
                // original and so marks the copy for deletion.
                if (FileUtils.copy(null, file, tmpFile)) {
                    return localFileName;
                } else {
                    if (ToolUtils.isCmdLine()) {
                        Log.errorln(NLS.bind(Messages.copyRemoteFileFailed, fileName));
                    } else Display.getDefault().syncExec(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog.openWarning(Display.getDefault().getActiveShell(),
                                    Messages.FASTBOOT_ERROR_Title,
                                    NLS.bind(Messages.copyRemoteFileFailed, fileName));
                        }
                    });
                    return "";
                }
            }
        }
        return fileName;
    }

    /**
     * Turns the worker's text into items, for example "4096,/out/a_0.img,8192,/out/a_1.img" yields
     * two items of lengths 4096 and 8192. The loop stops before a trailing unpaired token, so an
     * odd token count drops the last one. A non-numeric length throws NumberFormatException.
     */
    private static List<PartitionItem> getPartitionItemList(String fileName, byte[] dataByteArray) {
        List<PartitionItem> partitionItemList = new ArrayList<>();
        String dataString = new String(dataByteArray, StandardCharsets.UTF_8);
        String[] strSplit = dataString.split(",");
        // 数据为 "长度,路径" 成对出现
        for (int i = 0; i < strSplit.length && i + 1 != strSplit.length; i += 2) {
            PartitionItem item = new PartitionItem();
            item.setLength(Long.parseLong(strSplit[i]));
            String path = strSplit[i + 1];
            File file = new File(path);
            // If the reported piece is missing, the name part of the reported path is moved into
            // the directory of the split source. For example, source "/img/sys.img" and piece
            // "/tmp/sys_1.img" give "/img/sys_1.img".
            if (!file.exists()
                    && fileName.lastIndexOf(File.separator) != -1
                    && path.lastIndexOf(File.separator) != -1) {
                String dir = fileName.substring(0, fileName.lastIndexOf(File.separator));
                String nameFile = path.substring(path.lastIndexOf(File.separator));
                path = dir + nameFile;
                file = new File(path);
            }
            item.setFile(file);
            partitionItemList.add(item);
        }
        return partitionItemList;
    }

    public static boolean isAndroidSparseFile(File file) {
        if (file == null || (!file.exists())) {
            return false;
        }
        // A file shorter than the 28-byte header cannot hold a valid header.
        if (file.length() < 28) {
            return false;
        }
        SparseHeader sparseHeader = new SparseHeader();
        RandomAccessFile rd = null;
        try {
            rd = new RandomAccessFile(file, "r");
            byte[] bytes = new byte[28];
            int len = rd.read(bytes);
            if (len <= 0) {
                return false;
            }
            sparseHeader.fromBytes(bytes);
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (rd != null) {
                    rd.close();
                }
            } catch (IOException e) {
            }
        }

        // Accepts the file only when the magic, the major version and a header size of exactly 28
        // all match; any read failure above has already returned false.
        if (sparseHeader.magic == 0xed26ff3a &&
                sparseHeader.major_version == 0x01 &&
                sparseHeader.file_hdr_sz == 28) {
            return true;
        }

        return false;
    }

    /**
     * Only these four file-system types are routed through sparse handling by callers of this
     * check.
     */
    public static boolean isSparse(FileSystem fileSystem) {
        return fileSystem == FileSystem.TAT32 || fileSystem == FileSystem.ext3 || fileSystem == FileSystem.f2fs || fileSystem == FileSystem.erofs;
    }

    /**
     * Same header test as the File overload but on bytes already in memory; arrays shorter than 28
     * are rejected before parsing.
     */
    public static boolean isAndroidSparseFile(byte[] bytes) {
        if (bytes.length < 28) {
            return false;
        }
        SparseHeader sparseHeader = new SparseHeader();
        sparseHeader.fromBytes(bytes);
        if (sparseHeader.magic == 0xed26ff3a &&
                sparseHeader.major_version == 0x01 &&
                sparseHeader.file_hdr_sz == 28) {
            return true;
        }

        return false;
    }

    /**
     * Expands the image into "<name>.unsparse" in the same directory and returns that file, or
     * null on any failure. The fill preference comes from PreferenceConfig in command-line mode
     * and from the preference store otherwise.
     */
    public static File unsparse(File file) {
        String fillData = null;
        if (ToolUtils.isCmdLine()) {
            fillData = String.valueOf(PreferenceConfig.getImgFillData());
        } else {
            IPreferenceStore store = FastbootPreferences.getPreferenceStore();
            fillData = store.getString("vendor.burn.config.imageFill");
        }
        String unsparseFile = file.getParent() + File.separator + file.getName() + ".unsparse";
        File outputFile = null;
        long totalBytes = 0;
        RandomAccessFile rd = null;
        RandomAccessFile out = null;
        try {
            rd = new RandomAccessFile(file, "r");
            out = new RandomAccessFile(unsparseFile, "rw");
            byte[] bytes = new byte[28];

            rd.seek(0);
            int len = rd.read(bytes);
            if (len != bytes.length) {
                return null;
            }
            out.seek(0);
            SparseHeader sparseHeader = new SparseHeader();
            sparseHeader.fromBytes(bytes);
            // A non-positive block size would make every chunk length zero or negative, so the
            // partial output is removed.
            if (sparseHeader.blk_sz <= 0) {
                out.close();
                FileUtils.deleteFile(new File(unsparseFile));
                return null;
            }
            totalBytes += 28;

            for (int i = 0; i < sparseHeader.total_chunks; i++) {
                byte[] cbytes = new byte[12];
                int read = rd.read(cbytes);
                if (read < 0) {
                    System.out.println("Read Error");
                }
                SparseChunkHeader obj = new SparseChunkHeader();
                obj.fromBytes(cbytes);
                totalBytes += 12;

                System.out.println("CHUNK: " + i + " type = " + obj.chunk_type +
                        " chunk_sz = " + obj.chunk_sz + " Total Bytes = " + totalBytes);
                // The product is computed in long first so that an oversized chunk is caught
                // before the int multiplications below. For example, 600000 blocks of 4096 bytes
                // gives 2457600000, which exceeds Integer.MAX_VALUE and aborts.
                long chunkLen = (long) obj.chunk_sz * sparseHeader.blk_sz;
                if (obj.chunk_sz < 0 || chunkLen > Integer.MAX_VALUE) {
                    out.close();
                    FileUtils.deleteFile(new File(unsparseFile));
                    return null;
                }
                // 原始数据块
                if (obj.chunk_type == -13631) {
                    int dataLen = obj.chunk_sz * sparseHeader.blk_sz;
                    // Ceiling division into 5 MiB pieces with a shorter last piece. For 3000
                    // blocks of 4096 bytes (12288000 bytes) the count is 3, and the last piece is
                    // 12288000 - 2*5242880 = 1802240 bytes.
                    int dataSpaceCount = (int) (((long) dataLen + SEPARATE_CHUNKLEN - 1) / SEPARATE_CHUNKLEN);
                    int dataSpaceSpace = dataLen % SEPARATE_CHUNKLEN;
                    if (dataSpaceCount == 0) {
                        byte[] data = new byte[dataLen];
                        read = rd.read(data);
                        if (read < 0) {
                            System.out.println("Read Error");
                        }
                        out.write(data);
                        totalBytes += dataLen;
                    } else {
                        for (int j = 0; j < dataSpaceCount; j++) {
                            byte[] data = null;
                            int lenData = 0;
                            if (j == dataSpaceCount - 1) {
                                if (dataSpaceSpace == 0) {
                                    data = new byte[SEPARATE_CHUNKLEN];
                                    lenData = SEPARATE_CHUNKLEN;
                                } else {
                                    data = new byte[dataSpaceSpace];
                                    lenData = dataSpaceSpace;
                                }
                            } else {
                                data = new byte[SEPARATE_CHUNKLEN];
                                lenData = SEPARATE_CHUNKLEN;
                            }
                            read = rd.read(data);
                            // Each piece must be read in full; a short read means the image is
                            // truncated, so the output is deleted and null returned.
                            if (read != lenData) {
                                System.out.println("Read Error");
                                out.close();
                                FileUtils.deleteFile(new File(unsparseFile));
                                return null;
                            }
                            out.write(data);
                            totalBytes += lenData;
                        }
                    }
                // 无关数据块
                } else if (obj.chunk_type == -13629) {
                    int dataLen = obj.chunk_sz * sparseHeader.blk_sz;
                    int remaining = dataLen;
                    while (remaining > 0) {
                        int pieceLen = Math.min(remaining, SEPARATE_CHUNKLEN);
                        byte[] data = new byte[pieceLen];
                        // Only the exact string "0xFF" fills these blocks with 0xFF; any other
                        // setting leaves the freshly allocated zero bytes.
                        if (fillData.equals("0xFF")) {
                            data = BytesUtils.genBytesWithFF(pieceLen);
                        }
                        out.write(data);
                        remaining -= pieceLen;
                    }
                    totalBytes += dataLen;
                // 填充数据块
                } else if (obj.chunk_type == -13630) {
                    byte[] filldata = new byte[4];
                    // The chunk body holds a 4-byte pattern that is repeated across the whole
                    // chunk length, in 5 MiB pieces like the other chunk types.
                    int len1 = rd.read(filldata, 0, filldata.length);
                    if (len1 < 0) {
                        System.out.println("Read Error.");
                    }
                    int remaining = obj.chunk_sz * sparseHeader.blk_sz;
                    while (remaining > 0) {
                        int pieceLen = Math.min(remaining, SEPARATE_CHUNKLEN);
                        byte[] data = BytesUtils.genBytesFillValues(pieceLen, filldata);
                        out.write(data);
                        remaining -= pieceLen;
                    }
                    // Only the 4 pattern bytes are counted here because totalBytes tracks bytes
                    // consumed from the input, which feeds the progress output above.
                    totalBytes += filldata.length;
                } else {
                    // An unknown chunk type aborts the expansion and removes the partial output.
                    out.close();
                    FileUtils.deleteFile(new File(unsparseFile));
                    return null;
                }
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached only after every chunk has been processed; each failure path returns null before
        // this point.
        outputFile = new File(unsparseFile);
        return outputFile;
    }
}
