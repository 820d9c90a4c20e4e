/*
 * Holds a compatibility descriptor as a declared length, a count and a fixed-size array of
 * sub-descriptors. Callers fill these in and read them back through the accessors. No parsing or
 * encoding happens here.
 */
package com.quanenix.loader.struct.ssu;

public class CompatibilityDescriptor {
    private short compatibilityDescriptorLength;
    private short descriptorCount;
    /**
     * Starts as DESCRIPTOR_COUNT (4) null slots. descriptorCount is stored separately and is never
     * checked against this length.
     */
    private SubCompatibilityDescriptor[] descriptor=new SubCompatibilityDescriptor[SsuConstants.DESCRIPTOR_COUNT];

    public short getCompatibilityDescriptorLength()
    {
        return compatibilityDescriptorLength;
    }

    public void setCompatibilityDescriptorLength(short compatibilityDescriptorLength)
    {
        this.compatibilityDescriptorLength = compatibilityDescriptorLength;
    }

    public short getDescriptorCount()
    {
        return descriptorCount;
    }

    public void setDescriptorCount(short descriptorCount)
    {
        this.descriptorCount = descriptorCount;
    }

    /**
     * Returns the live array, so writing into an element changes this object.
     */
    public SubCompatibilityDescriptor[] getDescriptor()
    {
        return descriptor;
    }

    public void setDescriptor(SubCompatibilityDescriptor[] descriptor)
    {
        this.descriptor = descriptor;
    }

}
