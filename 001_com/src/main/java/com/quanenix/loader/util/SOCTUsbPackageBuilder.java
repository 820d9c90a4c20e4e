/*
 * Builds a USB upgrade package file with one manufacturer record: a header that describes each
 * partition image, then each image's length, checksum and contents. createPackage validates and
 * expands the file list and fills a UsbHeader. It sizes the header with getHeaderLen and places
 * each image with calcOffset. createUsbPackage then serialises the header into memory, stamps a
 * header checksum (CRC or a truncated SHA-256, depending on chip series) and streams the images
 * after it. Field widths depend on the chip series reported by LoaderView and on the static
 * is32Bit/is64Bit flags, so the length calculators and the writer must agree for every
 * combination. All multi-byte fields are written big-endian.
 */
package com.quanenix.loader.util;

import com.quanenix.loader.Log.Log;
import com.quanenix.loader.Messages;
import com.quanenix.loader.controler.Builder;
import com.quanenix.loader.controler.GlobleControler;
import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.struct.UpgradeInfo;
import com.quanenix.loader.struct.UsbHeader;
import com.quanenix.loader.struct.UsbImgMap;
import com.quanenix.loader.struct.UsbManuInfo;
import com.quanenix.loader.struct.ssu.SsuUpgradeInfo;
import com.quanenix.loader.util.ssu.SsuPackageOptions;
import com.quanenix.loader.views.LoaderView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Builds a USB upgrade package.
 */
public class SOCTUsbPackageBuilder implements Builder{

    /**
     * Count of manufacturer records written to the header; only astManuInfo[0] is filled with
     * data.
     */
    private final static int  NumberOfManufacturer = 1;
    /**
     * default:1
     */
    private final static long DownloadType         = 1L;
    
    /**
     * Shared by every instance and refreshed at the start of each createPackage call; when true,
     * flash start and end addresses are written as dwords instead of longwords, and the
     * file-length field is a dword on branches other than series 1.
     */
    private static boolean is32Bit = false;
    
    /**
     * Length of a SHA-256 digest in bytes; the checksum helpers read the last four bytes of the
     * digest from this end.
     */
    private static int SHA256_BIT = 32;
    
    /**
     * Bytes at the start of the serialised header that the series 2 header hash skips: the magic
     * number and the checksum field.
     */
    private static int HEAD_OFFSET = 8;

    public static void setIs32Bit(boolean is32Bit) {
		SOCTUsbPackageBuilder.is32Bit = is32Bit;
	}
    
    public static void set64Bit(boolean is64Bit) {
    	SOCTUsbPackageBuilder.is64Bit = is64Bit;
    }

	/**
	 * Read buffer size for hashing image files; writeToFile uses four times this, 1,048,576 bytes.
	 */
	private final static int       BUFFER_SIZE     = 1024 * 256;
	/**
	 * When true, each image entry gains a partition version, a verify tag, a length-prefixed
	 * partition name and a trailing zero word, and the file-length field is a dword unless the
	 * branch is series 1.
	 */
	private static boolean is64Bit = false;

    /**
     * 
     * create Usb package
     * 
     * @param fileInfoList valid image file list
     * @param upgradeInfo upgrade info
     * @param packageFullName destination full file name
     * @param monitor cancel? and update the process 
     * @return {@link Status} ok/cancel
     * @throws IOException
     */
    @Override
    public IStatus createPackage(List<UpgradeFileInfo> fileInfoList, final UpgradeInfo upgradeInfo, String packageFullName,
            IProgressMonitor monitor) throws IOException, LoaderException {
        // The two flags must be refreshed before getHeaderLen and getMenuInfoLen run, because both
        // read them to size the header.
        monitor.setTaskName("Validate upgrade file list..");
        
        setIs32Bit(GlobleControler.intance.is32Bit());
        set64Bit(GlobleControler.intance.is64Bit());
        
        log("(SOCT Usb package) start package...");
        
        log("(SOCT Usb package) is32Bit..." + is32Bit);
        log("(SOCT Usb package) is64Bit..." + is64Bit);
        
        //validate file info
        boolean result = FileHelper.validateUpdateFilesList(fileInfoList, 503316480L);
        log("Validate result:\t" + result);

        if (!result) {
            return Status.CANCEL_STATUS;
        }
        
        log("Analysis of the part file");
        monitor.setTaskName("Analysis of the part file");
        // The list is replaced by the expanded burn list, so the part count and the 256-entry
        // limit apply to the expanded entries.
        fileInfoList = FileHelper.getRealBurnFileList(fileInfoList, 503316480L);
        if (256 < fileInfoList.size()) {
            throw new LoaderException(String.format(Messages.LoaderComposite_MaxPartFile, 256));
        }
        if (monitor.isCanceled()) {
            FileUtil.deleteFile(packageFullName);
            return Status.CANCEL_STATUS;
        }

        int partNum = fileInfoList.size();
        // Total work is 20 units of setup plus 100 per part plus 100 for the sub-monitor. For 3
        // parts that is 5+5+10+300+100 = 420, matching 100*3+120.
        monitor.beginTask("Package Usb File..", 100 * partNum + 120);

        UsbHeader header = new UsbHeader();
        //magic number, ASCII "LOAD"
        header.setU32MagicNum(0x4C4F4144);
        header.setU16ManuNum(NumberOfManufacturer);
        // Every slot in astManuInfo is filled so that no later read finds null, even though only
        // the first slot is populated.
        for (int i = 0; i < header.astManuInfo.length; i++) {
        	header.astManuInfo[i] = new UsbManuInfo();
        }
        
        
        UsbManuInfo usbManuInfo = header.astManuInfo[0];
        monitor.worked(5);

        usbManuInfo.setU32ManuId(upgradeInfo.getManufacturerId());
        usbManuInfo.setU32HardVersion(upgradeInfo.getHardwareVersion());
        usbManuInfo.setU32SoftVersion(upgradeInfo.getSoftwareVersion());

        monitor.worked(5);

        usbManuInfo.setU32SnStart(upgradeInfo.getStartSn());
        usbManuInfo.setU32SnEnd(upgradeInfo.getEndSn());
        usbManuInfo.setU32DownloadType((int) DownloadType);
        // The internal version marks the series 1 layout. The same branch test decides the width
        // of the file-length and image-offset fields in the writer.
        if (LoaderView.isChipBranchSeries1()) {
			usbManuInfo.setU16InternalVersion((short)1);
		}else{
			usbManuInfo.setU16InternalVersion((short)0);
		}
        
        usbManuInfo.setU16Reserved((short) 0);
        usbManuInfo.setU16ImgMapNum((short) partNum);
        
        if (monitor.isCanceled()) {
            FileUtil.deleteFile(packageFullName);
            return Status.CANCEL_STATUS;
        }
        monitor.worked(10);

        for (int i = 0; i < partNum; i++) {
            if (monitor.isCanceled()) {
                FileUtil.deleteFile(packageFullName);
                return Status.CANCEL_STATUS;
            }
            monitor.worked(100);

            UpgradeFileInfo f = fileInfoList.get(i);
            UsbImgMap pImg = new UsbImgMap();
            // Image entries keep the order of the file list. The images are later written in this
            // order, so offsets and data stay aligned.
            usbManuInfo.getAstImgMap()[i] = pImg;

            pImg.setU64FileLength(f.getFileLength());
            pImg.setU64FlashAddr(f.getStartAddress());
            pImg.setU64Partition_endaddr(f.getEndAddress());
            
            pImg.setUFlashType(f.getFlashType());
            pImg.setlFlashIndex(f.getFlashIndex());
            pImg.setStrFileName(f.getFileName());
            pImg.setU8PartitionName(f.getPartitionName());
            pImg.setU32PartitionVersion(f.getPartitionVersion());
            pImg.setU32PartitionVerifyTag(f.getPartitionVerifyTag());
        }

        // Order matters: calcOffset starts counting from the header length, so the header length
        // must be set first. calcOffset also stores each image's offset as a side effect.
        header.setU32HeaderLen(getHeaderLen(header));
        header.setU64FileLen(calcOffset(header));

        // The sub-monitor takes the last 100 units of the parent task.
        return createUsbPackage(header, packageFullName, new SubProgressMonitor(monitor, 100, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK));
    }

    /**
     * Serialises the header into a byte buffer first, because the checksum must be computed over
     * the finished bytes before anything reaches the file. Every cancel check deletes the partly
     * written file and returns CANCEL_STATUS.
     */
    private static IStatus createUsbPackage(final UsbHeader header, String packageFullName, SubProgressMonitor monitor)
            throws IOException, LoaderException {
        if (monitor.isCanceled()) {
            FileUtil.deleteFile(packageFullName);
            return Status.CANCEL_STATUS;
        }
        
        FileOutputStream out = null;
        RandomAccessFile raf = null;
        ByteArrayOutputStream temp = null;
        
        try {
            out = new FileOutputStream(packageFullName);

            // The buffer is presized to the computed header length. The bytes written must add up
            // to exactly that length, or the image offsets stored below will point to the wrong
            // place.
            temp = new ByteArrayOutputStream(header.getU32HeaderLen());
            // write header info
            writeDword(temp, header.getU32MagicNum());
            log("[UsbHeader][u32MagicNum]=" + header.getU32MagicNum());
            //placeholder for the checksum field
            writeDword(temp, 0);
            writeDword(temp, header.getU32HeaderLen());
            log("[UsbHeader][u32HeaderLen]=" + header.getU32HeaderLen());

            // Width choice for the file-length field: series 1 gives 8 bytes, else either flag
            // gives 4 bytes, else 8 bytes. getHeaderLen uses the same order, giving 22 or 18.
            if (LoaderView.isChipBranchSeries1()) {
            	writeLongword(temp, header.getU64FileLen());
			}else if(is64Bit == true){
				writeDword(temp, header.getU64FileLen());
			} else if(is32Bit == true){
				writeDword(temp, header.getU64FileLen());
			} else{
				writeLongword(temp, header.getU64FileLen());
			}
            log("[UsbHeader][u64FileLen]=" + header.getU64FileLen());
            
            writeWordInt(temp, header.getU16ManuNum());
            log("[UsbHeader][u16ManuNum]=" + header.getU16ManuNum());
            
            monitor.beginTask("", header.getU16ManuNum());
            for (int i = 0, j = header.getU16ManuNum(); i < j; i++) {
                if (monitor.isCanceled()) {
                    FileUtil.deleteFile(packageFullName);
                    return Status.CANCEL_STATUS;
                }
                
                UsbManuInfo pManu = header.astManuInfo[i];
                writeDword(temp, pManu.getU32ManuId());
                log("[UsbManuInfo][u32ManuId]=" + pManu.getU32ManuId());
                writeDword(temp, pManu.getU32HardVersion());
                log("[UsbManuInfo][u32HardVersion]=" + pManu.getU32HardVersion());
                writeDword(temp, pManu.getU32SoftVersion());
                log("[UsbManuInfo][u32SoftVersion]=" + pManu.getU32SoftVersion());
                writeDword(temp, pManu.getU32SnStart());
                log("[UsbManuInfo][u32SnStart]=" + pManu.getU32SnStart());
                writeDword(temp, pManu.getU32SnEnd());
                log("[UsbManuInfo][u32SnEnd]=" + pManu.getU32SnEnd());
                writeDword(temp, pManu.getU32DownloadType());
                log("[UsbManuInfo][u32DownloadType]=" + pManu.getU32DownloadType());
                writeWordInt(temp, pManu.getU16InternalVersion());
                log("[UsbManuInfo][u16InternalVersion]=" + pManu.getU16InternalVersion());
                writeWordInt(temp, pManu.getU16Reserved());
                log("[UsbManuInfo][u16Reserved]=" + pManu.getU16Reserved());
                writeWordInt(temp, pManu.getU16ImgMapNum());
                log("[UsbManuInfo][u16ImgMapNum]=" + pManu.getU16ImgMapNum());

                for (int t = 0, f = pManu.getU16ImgMapNum(); t < f; t++) {
                    if (monitor.isCanceled()) {
                        FileUtil.deleteFile(packageFullName);
                        return Status.CANCEL_STATUS;
                    }
                    UsbImgMap pImg = pManu.getAstImgMap()[t];
                    log("File=" + pImg.getStrFileName());
					// On non-series-1 branches the length and offset are cast to int, so only
					// their low 32 bits are stored.
					if (LoaderView.isChipBranchSeries1()) {
                    	writeLongword(temp, pImg.getU64FileLength());
                        log("[UsbImgMap][u64FileLength]=" + pImg.getU64FileLength());
                    	writeLongword(temp, pImg.getU64Offset());
                        log("[UsbImgMap][u64Offset]=" + pImg.getU64Offset());
					}else {
						writeDword(temp, (int) pImg.getU64FileLength());
                        log("[UsbImgMap][u32FileLength]=" + pImg.getU64FileLength());
						writeDword(temp, (int) pImg.getU64Offset());
                        log("[UsbImgMap][u32Offset]=" + pImg.getU64Offset());
					}
					
					if (is32Bit == true) {						
						writeDword(temp, (int) pImg.getU64FlashAddr());
		                log("[UsbImgMap][u32FlashAddr]=" + pImg.getU64FlashAddr());
						writeDword(temp, (int) pImg.getU64Partition_endaddr());
		                log("[UsbImgMap][u32Partition_endaddr]=" + pImg.getU64Partition_endaddr());
					} else{
						writeLongword(temp, pImg.getU64FlashAddr());
		                log("[UsbImgMap][u64FlashAddr]=" + pImg.getU64FlashAddr());
						writeLongword(temp, pImg.getU64Partition_endaddr());
		                log("[UsbImgMap][u64Partition_endaddr]=" + pImg.getU64Partition_endaddr());
					}
					// The flash type is stored as its enum ordinal, so reordering the enum
					// constants changes the values written into packages.
					writeDword(temp, pImg.getUFlashType().ordinal());
	                log("[UsbImgMap][uFlashType]=" + pImg.getUFlashType());
					writeDword(temp, pImg.getlFlashIndex());
					if (is64Bit == true) {
						writeDword(temp, pImg.getU32PartitionVersion());
						// Only the low byte of the verify tag is kept, after three zero bytes.
						writeDwordLow8Bit(temp, pImg.getU32PartitionVerifyTag());
						String name = pImg.getU8PartitionName();
						if(name == null || name.isEmpty()){
							writeWordInt(temp, 0);
						}else{
							// The name is encoded with the platform file.encoding. getMenuInfoLen
							// uses the same property, so the byte count it adds matches what is
							// written here.
							byte[] nameBytes = name.getBytes(System.getProperty("file.encoding"));
							writeWordInt(temp, nameBytes.length);
							writeDword(temp, nameBytes);
						}
						writeWordInt(temp, 0);
					}

                }
            }
            
            if (monitor.isCanceled()) {
                FileUtil.deleteFile(packageFullName);
                return Status.CANCEL_STATUS;
            }
            byte[] bytes = temp.toByteArray();
            long crc32 = 0x0;
        	// Series 2 hashes everything after the first HEAD_OFFSET bytes, so neither the magic
        	// number nor the still-zero checksum field is covered. Other branches pass the whole
        	// buffer with the header length to Crc32.compute.
        	if (LoaderView.isChipBranchSeries2()) {
        		byte[] bytesTemp = new byte[bytes.length - HEAD_OFFSET];
                System.arraycopy(bytes, HEAD_OFFSET, bytesTemp, 0, bytes.length - HEAD_OFFSET);
				crc32 = sha256(bytesTemp);
			}else{
				crc32 = Crc32.compute(bytes, header.getU32HeaderLen());
			}
            
            // Offset 4 is where the zero placeholder was written, right after the 4-byte magic
            // number.
            Crc32.updateCrcField(bytes, 4, crc32);
            //write Head info
            monitor.setTaskName("Write Head");
            writeToFile(out, bytes);

            log("Write dst file image");
            //write File ,Update Crc32 info
            for (int i = 0, j = header.getU16ManuNum(); i < j; i++) {
                UsbManuInfo pManu = header.astManuInfo[i];
                for (int k = 0, l = pManu.getU16ImgMapNum(); k < l; k++) {
                    if (monitor.isCanceled()) {
                        FileUtil.deleteFile(packageFullName);
                        return Status.CANCEL_STATUS;
                    }
                    UsbImgMap pImg = pManu.getAstImgMap()[k];

                    // Each image body starts at its stored offset with a length field (8 bytes on
                    // series 1, else 4) and a 4-byte checksum, matching the 12 or 8 bytes
                    // calcOffset reserves. The length here is read from the file on disk.
                    File f = new File(pImg.getStrFileName());
                    long fileLength = f.length();
        			if (LoaderView.isChipBranchSeries1()) {
                    	writeLongword(out, fileLength);
        			}else{
            			writeDword(out, fileLength);
        			}
        			log("Write file length = " + f.getName() + "\t" + f.length());
        			if (LoaderView.isChipBranchSeries2()) {
            			crc32 = sha256FileCompute(pImg.getStrFileName());
					}else{
						crc32 = Crc32.compute(pImg.getStrFileName());
					}
        			log("Write crc = " + crc32);
        			// writeDword keeps only the low 32 bits of the checksum value.
        			writeDword(out, crc32);
                    writeToFile(out, f);
                }
                if (monitor.isCanceled()) {
                    FileUtil.deleteFile(packageFullName);
                    return Status.CANCEL_STATUS;
                }
                monitor.worked(1);
            }
            
    		// This step runs only on branches other than series 0. It opens the package a second
    		// time for random access and writes 0xFF from the end computed by calcOffset up to the
    		// header's recorded file length. The calcOffset call repeats the same offset
    		// assignments.
    		if (!LoaderView.isChipBranchSeries0()) {
    			int offset = (int) (header.getU64FileLen() - calcOffset(header));	            	           			
    			raf = new RandomAccessFile(packageFullName, "rw");
    			raf.seek(calcOffset(header));
    			byte[] tail = new byte[offset];
    			//fill rest of region with FF
    			for (int i = 0; i < tail.length; i++) {
    				tail[i] = (byte)0xFF;
    			}
    			raf.write(tail);
			}
            
        } catch (IOException e) {
        	// Any I/O failure during writing is reported as a single LoaderException with a
        	// generic create-error message.
        	throw new LoaderException(Messages.UsbPackageBuilder_CreateError);
        } finally {
            closeResourse(out, raf, temp);
            // Cleanup always runs. A cancel seen at this point still removes the output file, even
            // after a normal finish.
            if (monitor.isCanceled()) {
                FileUtil.deleteFile(packageFullName);
            }
        }

        return Status.OK_STATUS;
    }

    /**
     * Streams the file through SHA-256 in BUFFER_SIZE chunks. The loop stops once it has consumed
     * the length the file reported at the start. If the algorithm is unavailable the method
     * returns 0.
     */
    private static long sha256FileCompute(String filename) throws IOException {
        File f = new File(filename);
        FileInputStream reader = null;
        long crc32 = 0;
        try {
            reader = new FileInputStream(f);
            long total = f.length();
            byte[] buffer = new byte[BUFFER_SIZE];
            int len = 0;
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

            while (total > 0) {
                len = reader.read(buffer);
                total -= len;
                messageDigest.update(buffer, 0, len);
            }

            byte[] hash = messageDigest.digest();
            /**
             * Take the last four bytes of the hash, least significant first,
             * as the checksum value
             */
            crc32 = (((hash[SHA256_BIT - 4] & 0xff)) | ((hash[SHA256_BIT - 3] & 0xff) << 8)
                    | ((hash[SHA256_BIT - 2] & 0xff) << 16) | ((hash[SHA256_BIT - 1] & 0xff) << 24));

        } catch (NoSuchAlgorithmException nsae) {

        } finally {
            try {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
            } catch (Exception e) {

            }
        }
        return crc32;
    }
    
    /**
     * In-memory counterpart of sha256FileCompute, used for the header bytes. It returns 0 if the
     * algorithm is unavailable or the digest is shorter than SHA256_BIT bytes.
     */
    private static long sha256(byte[] bytes) {
        long crc32 = 0;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(bytes);
            byte[] byteBuffer = messageDigest.digest();
            if (byteBuffer.length < SHA256_BIT) {
				return crc32;
			}
            /**
             * Take the last four bytes of the hash, least significant first,
             * as the checksum value
             */
            crc32 = (((byteBuffer[SHA256_BIT - 4] & 0xff)) | ((byteBuffer[SHA256_BIT - 3] & 0xff) << 8)
                    | ((byteBuffer[SHA256_BIT - 2] & 0xff) << 16) | ((byteBuffer[SHA256_BIT - 1] & 0xff) << 24));

        } catch (NoSuchAlgorithmException nsae) {

        }
        return crc32;
    }

    /**
     * Tries to close all three resources even when an earlier close fails. It counts failures and
     * throws a single LoaderException if any occurred. Because it runs in a finally block, that
     * exception replaces any exception already leaving the try block.
     */
    private static void closeResourse(FileOutputStream out, RandomAccessFile raf, ByteArrayOutputStream temp) 
    		throws LoaderException {
        int exceptionNumber = 0;
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            exceptionNumber ++;
        }
        try {
            if (raf != null) {
                raf.close();
            }
        } catch (IOException e) {
        	exceptionNumber ++;
        }
        try {
            if (temp != null) {
                temp.close();
            }
        } catch (IOException e) {
        	exceptionNumber ++;
        }
        if(exceptionNumber > 0){
        	throw new LoaderException(Messages.UsbPackageBuilder_WriteError);
        }
    }
    
    /**
     * Despite its name, this overload appends the raw byte array with no length prefix; the caller
     * writes the length word first. Its IOException is ignored.
     */
    private static void writeDword(ByteArrayOutputStream temp, byte[] data) {
    	try {
			temp.write(data);
		} catch (IOException e) {
		}
    }

    
    /**
     * Copies the file in 1 MiB chunks, reading as many bytes as the file's length reported before
     * copying. The input stream is always closed, and errors while closing it are ignored.
     */
    private static void writeToFile(FileOutputStream fos, File f) 
    		throws IOException {
        FileInputStream reader = null;
        try {
            reader = new FileInputStream(f);
            long total = f.length();
            byte[] buffer = new byte[BUFFER_SIZE << 2];
            int len = 0;

            while (total > 0) {
                len = reader.read(buffer);
                total -= len;
                fos.write(buffer, 0, len);
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Writes and flushes the finished header bytes. Any failure becomes a LoaderException with the
     * write-error message.
     */
    private static void writeToFile(FileOutputStream fos, byte[] buf) 
    		throws LoaderException {
        try {
			fos.write(buf);
	        fos.flush();
		} catch (Exception e1) {
			throw new LoaderException(Messages.UsbPackageBuilder_WriteError);
		}
    }

    /**
     * Assigns each image its offset and returns the end of the last image, which becomes the
     * package file length. Example with a non-series-1 header of 82 bytes and images of 1000 and
     * 500 bytes: offsets 82 and 1090, end at 1598. Each image reserves 12 or 8 extra bytes for its
     * length and checksum fields.
     */
    private static long calcOffset(UsbHeader header) {
        long offset = header.getU32HeaderLen();
        for (int i = 0, j = header.getU16ManuNum(); i < j; i++) {
            for (int k = 0, l = header.astManuInfo[i].getU16ImgMapNum(); k < l; k++) {
                UsbImgMap pImg = header.astManuInfo[i].getAstImgMap()[k];
                pImg.setU64Offset(offset);
				if (LoaderView.isChipBranchSeries1()) {
					offset += 12;
				}else{
					offset += 8;
				}
                offset += pImg.getU64FileLength();
            }
        }
        return offset;
    }

    /**
     * The result must equal the bytes the writer emits for one manufacturer. The 30 is six dwords
     * plus three words. The per-image size is 24 (six dwords) with is32Bit, or 32 if also series 1,
     * 40 for series 1 (four longwords, two dwords), otherwise 32.
     */
    public static int getMenuInfoLen(UsbManuInfo pManu) {
    	int img_len=0;
    	int manu_len=30;
    	if(is32Bit){
    		img_len = LoaderView.isChipBranchSeries1() ? 32 : 12 + 12;
    	} else if (LoaderView.isChipBranchSeries1()) {
            img_len = 40;
        } else {
            img_len = 16 + 16;
        }
    	if(is64Bit){
    		int j = 0;
    		for (int k = 0, l = pManu.getU16ImgMapNum(); k < l; k++) {
    			UsbImgMap pImg = pManu.getAstImgMap()[k];
    			String name = pImg.getU8PartitionName();
    			if(name == null || name.isEmpty()){
    				j += img_len + 4 + 4 + 2 + 2;//64bit usbImgMap extra 12 byte
    			} else{
    				j += img_len + 4 + 4 + 2 + pImg.getU8PartitionName().getBytes(Charset.forName(System.getProperty("file.encoding"))).length + 2;//64bit usbImgMap extra 12 byte plus name
    			}
    		}
    		return manu_len + j;
    	}else{
    		return manu_len + img_len * pManu.getU16ImgMapNum();
    	}
    }

    /**
     * Header length is the fixed fields (magic 4, checksum 4, header length 4, file length 8 or 4,
     * manufacturer count 2) plus each manufacturer record. A manufacturer count above 3 is reset
     * to 0 on the header itself, so no records are counted or written afterwards.
     */
    public static int getHeaderLen(UsbHeader header) {
    	int len=0;
    	if (LoaderView.isChipBranchSeries1()) {
    		len = 22;
		}else if (is64Bit || is32Bit) {
    		len = 18;//u64FileLen written as 4 bytes, 22-4
		} else{
    		len = 22;
		}

        if(header.getU16ManuNum() > 3){
           header.setU16ManuNum(0);
        }
        for (int i = 0, j = header.getU16ManuNum(); i < j; i++) {
        	len += getMenuInfoLen(header.astManuInfo[i]);
        }
        return len;
    }
    
    /**
     * write a long word into output stream
     * @param out
     * @param val
     * @throws IOException 
     */
    public static void writeLongword(OutputStream out, long val) throws IOException{
        // Most significant byte first. Example: 0x0102030405060708 is written as 01 02 03 04 05 06
        // 07 08.
        out.write((byte)(val>>56)&0xFF);
        out.write((byte)(val>>48)&0xFF);
        out.write((byte)(val>>40)&0xFF);
        out.write((byte)(val>>32)&0xFF);
        out.write((byte)(val>>24)&0xFF);
        out.write((byte)(val>>16)&0xFF);
        out.write((byte)(val>>8)&0xFF);
        out.write((byte)(val&0xFF));
    }
    
    /**
     * write a dword into output stream
     * @param out
     * @param val
     * @throws IOException 
     */
    public static void writeDword(OutputStream out, long val) throws IOException{
        // Writes only the low 32 bits, most significant first. Example: 0x100000010 is written as
        // 00 00 00 10.
        out.write((int)((val>>>24)&0xFF));
        out.write((int)((val>>>16)&0xFF));
        out.write((int)((val>>>8)&0xFF));
        out.write((int)(val&0xFF));
    }
    
    /**
     * write last 8bit of a dword into output stream
     * @param out
     * @param val
     * @throws IOException 
     */
    public static void writeDwordLow8Bit(OutputStream out, long val) throws IOException{
        out.write(0);
        out.write(0);
        out.write(0);
        out.write((int)(val&0xFF));
    }
    
    /**
     * write a word int into output stream
     * @param out
     * @param val
     * @throws IOException 
     */
    public static void writeWordInt(OutputStream out, int val) throws IOException{
        // Writes only the low 16 bits, high byte first. Example: 300 is written as 01 2C.
        out.write((int)((val>>>8)&0xFF));
        out.write((int)(val&0xFF));
    }

	@Override
	public IStatus createPackage(List<UpgradeFileInfo> fileInfoList,
			SsuUpgradeInfo upgradeInfo,
			SsuPackageOptions packageOtions,
			String tsFileName, IProgressMonitor monitor)
			throws IOException, LoaderException {
		// Ignores every argument and returns null for any call.
		return null;
	}
	
	private static void log(String infoStr){
		// Messages are printed only in command-line mode; otherwise each call does nothing.
		if(PropertiesUtility.isCmdLine()){
			Log.println(infoStr);
		}
	}

}
