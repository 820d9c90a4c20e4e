/*
 * Holds one sub-descriptor as separate fields set and read through accessors, plus a fixed byte
 * size from getSize. CompatibilityDescriptor keeps an array of these.
 */
package com.quanenix.loader.struct.ssu;

public class SubCompatibilityDescriptor {
        
    private byte descriptorType;
    private byte descriptorLength;
    private byte specifierType;
    /**
     * Kept in a full int, and nothing masks it to fewer bits.
     */
    private int specifierData24;
    private short model;
    private short version;
    private byte subDescriptorCount;
    /**
     * Stores a single int rather than a list, whatever value subDescriptorCount holds.
     */
    private int subDescriptor;
    /**
     * Fixed at 15 with no setter. It does not change with descriptorLength or subDescriptorCount.
     */
    private int dataSize=15;

    public byte getDescriptorType()
    {
        return descriptorType;
    }

    public void setDescriptorType(byte descriptorType)
    {
        this.descriptorType = descriptorType;
    }

    public byte getDescriptorLength()
    {
        return descriptorLength;
    }

    public void setDescriptorLength(byte descriptorLength)
    {
        this.descriptorLength = descriptorLength;
    }

    /**
     * Widens the stored byte to int with sign extension, so a type stored as 0x80 or more comes
     * back negative; mask it with & 0xFF.
     */
    public int getSpecifierType()
    {
        return specifierType;
    }

    public void setSpecifierType(byte specifierType)
    {
        this.specifierType = specifierType;
    }

    public int getSpecifierData()
    {
        return specifierData24;
    }

    public void setSpecifierData(int specifierData)
    {
        this.specifierData24 = specifierData;
    }

    public short getModel()
    {
        return model;
    }

    public void setModel(short model)
    {
        this.model = model;
    }

    public short getVersion()
    {
        return version;
    }

    public void setVersion(short version)
    {
        this.version = version;
    }

    public byte getSubDescriptorCount()
    {
        return subDescriptorCount;
    }

    public void setSubDescriptorCount(byte subDescriptorCount)
    {
        this.subDescriptorCount = subDescriptorCount;
    }

    public int getSubDescriptor()
    {
        return subDescriptor;
    }

    public void setSubDescriptor(int subDescriptor)
    {
        this.subDescriptor = subDescriptor;
    }

    public int getSize()
    {
        return dataSize;
    }
    

}
