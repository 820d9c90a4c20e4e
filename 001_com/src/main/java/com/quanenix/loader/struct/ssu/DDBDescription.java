/*
 * Plain value holder for one data block's module id, module version, reserved byte and block
 * number, with no checks in any setter.
 */
package com.quanenix.loader.struct.ssu;


public class DDBDescription {
    private int                 moduleId;

    /**
     * Java bytes are signed, so a version above 127 reads back negative; mask it with & 0xFF to
     * get the unsigned value.
     */
    private byte                moduleVersion;

    private byte                reserved;

    private int                blockNumber;

    public int getModuleId()
    {
        return moduleId;
    }

    public void setModuleId(int moduleId)
    {
        this.moduleId = moduleId;
    }

    public byte getModuleVersion()
    {
        return moduleVersion;
    }

    public void setModuleVersion(byte moduleVersion)
    {
        this.moduleVersion = moduleVersion;
    }

    public byte getReserved()
    {
        return reserved;
    }

    public void setReserved(byte reserved)
    {
        this.reserved = reserved;
    }

    public int getBlockNumber()
    {
        return blockNumber;
    }

    public void setBlockNumber(int blockNumber)
    {
        this.blockNumber = blockNumber;
    }

}
