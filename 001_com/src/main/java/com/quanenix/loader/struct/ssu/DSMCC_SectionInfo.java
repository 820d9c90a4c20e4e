/*
 * Pairs one section's byte array with a separately stored length. The same array reference is
 * stored and returned, with no copy made.
 */
package com.quanenix.loader.struct.ssu;


public class DSMCC_SectionInfo {
    private byte[] pSectionBuff;
    /**
     * Not derived from the array's length. As a signed short it tops out at 32767.
     */
    private short  buffLength;

    public byte[] getpSectionBuff()
    {
        return pSectionBuff;
    }

    public void setpSectionBuff(byte[] pSectionBuff)
    {
        this.pSectionBuff = pSectionBuff;
    }

    public short getBuffLength()
    {
        return buffLength;
    }

    public void setBuffLength(short buffLength)
    {
        this.buffLength = buffLength;
    }

}
