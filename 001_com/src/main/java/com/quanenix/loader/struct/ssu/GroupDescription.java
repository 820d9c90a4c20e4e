/*
 * Holds one group's id, size, compatibility descriptor and two variable-length byte blocks with
 * their declared lengths. Both byte blocks are cloned on set and on get, so the stored arrays are
 * never shared with callers. The compatibility descriptor, by contrast, is passed in and returned
 * by reference.
 */
package com.quanenix.loader.struct.ssu;


public class GroupDescription {
    private int groupId;
    private long groupSize;
    /**
     * Created non-null, so getGroupCompatibility works before any setter is called.
     */
    private CompatibilityDescriptor groupCompatibility=new CompatibilityDescriptor();
    /**
     * goupInfoLength and privateLength are stored apart from the arrays and are never checked
     * against their lengths.
     */
    private short goupInfoLength;
    private short privateLength;

    private  byte[] groupInfoByte;
    private  byte[] privateByte;

    public byte[] getPrivateByte()
    {
        // Returns null until setPrivateByte has been called. After that it returns a fresh copy,
        // so edits to the result do not reach this object.
        return privateByte==null?null:privateByte.clone();
    }

    public void setPrivateByte(byte[] privateByte)
    {
        // Clones the argument, so passing null throws NullPointerException, and later changes to
        // the caller's array are not seen.
        this.privateByte = privateByte.clone();
    }

    public byte[] getGroupInfoByte()
    {
        // Call only after setGroupInfoByte. There is no null case here, so reading first throws
        // NullPointerException.
        return groupInfoByte.clone();
    }

    public void setGroupInfoByte(byte[] groupInfoByte)
    {
        this.groupInfoByte = groupInfoByte.clone();
    }

    public long getGroupSize()
    {
        return groupSize;
    }

    public void setGroupSize(long groupSize)
    {
        this.groupSize = groupSize;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public void setGroupId(int groupId)
    {
        this.groupId = groupId;
    }

    public CompatibilityDescriptor getGroupCompatibility()
    {
        return groupCompatibility;
    }

    public void setGroupCompatibility(CompatibilityDescriptor groupCompatibility)
    {
        this.groupCompatibility = groupCompatibility;
    }

    public short getGoupInfoLength()
    {
        return goupInfoLength;
    }

    public void setGoupInfoLength(short goupInfoLength)
    {
        this.goupInfoLength = goupInfoLength;
    }

    public short getPrivateLength()
    {
        return privateLength;
    }

    public void setPrivateLength(short privateLength)
    {
        this.privateLength = privateLength;
    }

}
