/*
 * One entry of the flash-mode partition table: a mode byte, the length of its mode data, a
 * reserved short and an embedded LoaderDownloadModeFlash holding address, size and CRC.
 */
package com.quanenix.loader.struct;

public class LoaderPartDesc {
    private byte downloadMode;
    private byte downloadModeDataLen;
    private short reserved;
    /**
     * Created with the entry so callers can fill the address, size and CRC in place; the setter
     * replaces it by reference.
     */
    private LoaderDownloadModeFlash downloadModeFlash = new LoaderDownloadModeFlash();
  
    public byte getDownloadMode() {
        return downloadMode;
    }

    public void setDownloadMode(byte downloadMode) {
        this.downloadMode = downloadMode;
    }

    public byte getDownloadModeDataLen() {
        return downloadModeDataLen;
    }

    public void setDownloadModeDataLen(byte downloadModeDataLen) {
        this.downloadModeDataLen = downloadModeDataLen;
    }

    public short getReserved() {
        return reserved;
    }

    public void setReserved(short reserved) {
        this.reserved = reserved;
    }

    public LoaderDownloadModeFlash getDownloadModeFlash() {
        return downloadModeFlash;
    }

    public void setDownloadModeFlash(LoaderDownloadModeFlash downloadModeFlash) {
        this.downloadModeFlash = downloadModeFlash;
    }



    
}
