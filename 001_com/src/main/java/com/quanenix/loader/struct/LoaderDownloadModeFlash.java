/*
 * Describes a download read straight from a flash address instead of a file: start address, length
 * and CRC32.
 */
package com.quanenix.loader.struct;

/**
 * 下载数据来源于固定的地址
 *
 */
public class LoaderDownloadModeFlash {
    /*目录中没有文件的情况下，直接从flash某地址
                        读取指定长度的数据下载
    */
    private long downloadAddr;
    /**
     * As longs, the address and size hold any 32-bit unsigned value, such as 0xFFFFFFFF, without
     * going negative.
     */
    private long downloadSize;
    private int downloadCrc32;

    public long getDownloadAddr() {
        return downloadAddr;
    }

    public void setDownloadAddr(long downloadAddr) {
        this.downloadAddr = downloadAddr;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public int getDownloadCrc32() {
        return downloadCrc32;
    }

    public void setDownloadCrc32(int downloadCrc32) {
        this.downloadCrc32 = downloadCrc32;
    }
    
    
    
}
