/*
 * Describes a download whose data comes from a file: a length-prefixed name string, the size and a
 * CRC32. The name array is copied on both set and get, so neither the caller nor a reader can
 * change the stored bytes. The getter throws NullPointerException until the setter has run,
 * because it clones a null field.
 */
package com.quanenix.loader.struct;

/**
 * 下载数据来源于文件
 *
 */
public class LoaderDownloadModeFile {
    private byte downloadstringLength;
    private byte[] downloadString;
    private int downloadSize;
    private int downloadCrc32; 
            
    public byte[] getDownloadString() {        
        return downloadString.clone();
    }

    public void setDownloadString(byte[] downloadString) {
        this.downloadString=downloadString.clone();
    }

    public byte getDownloadstringLength() {
        return downloadstringLength;
    }

    public void setDownloadstringLength(byte downloadstringLength) {
        this.downloadstringLength = downloadstringLength;
    }

    public int getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(int downloadSize) {
        this.downloadSize = downloadSize;
    }

    public int getDownloadCrc32() {
        return downloadCrc32;
    }

    public void setDownloadCrc32(int downloadCrc32) {
        this.downloadCrc32 = downloadCrc32;
    }

}
