/*
 * Plain mutable record of tuning settings: each setter stores and each getter returns the value
 * unchanged, with no range check. Numeric fields start at 0 and enModulation at null until set.
 */
package com.quanenix.loader.struct;

public class DbFrontEnd {
    /**
     * Held in a signed int, so values above 2147483647 read back negative; to use them as
     * unsigned, mask with & 0xFFFFFFFFL.
     */
    private int u32Frequency;
    private int u32SymbolRate;
    private CableMode enModulation;
    /**
     * A short holds up to 32767, which covers the 13-bit PID range of 0 to 8191.
     */
    private short u16TsPID;
    private byte u8TableID;
    /**
     * Declared int, while the similar u16GroupID is a short, so the two setters take different
     * types.
     */
    private int u16Reserved;
    private short u16GroupID;

    public int getU32Frequency() {
        return u32Frequency;
    }

    public void setU32Frequency(int u32Frequency) {
        this.u32Frequency = u32Frequency;
    }

    public int getU32SymbolRate() {
        return u32SymbolRate;
    }

    public void setU32SymbolRate(int u32SymbolRate) {
        this.u32SymbolRate = u32SymbolRate;
    }

    public CableMode getEnModulation() {
        return enModulation;
    }

    public void setEnModulation(CableMode enModulation) {
        this.enModulation = enModulation;
    }

    public short getU16TsPID() {
        return u16TsPID;
    }

    public void setU16TsPID(short u16TsPID) {
        this.u16TsPID = u16TsPID;
    }

    public byte getU8TableID() {
        return u8TableID;
    }

    public void setU8TableID(byte u8TableID) {
        this.u8TableID = u8TableID;
    }

    public int getU16Reserved() {
        return u16Reserved;
    }

    public void setU16Reserved(int u16Reserved) {
        this.u16Reserved = u16Reserved;
    }

    public short getU16GroupID() {
        return u16GroupID;
    }

    public void setU16GroupID(short u16GroupID) {
        this.u16GroupID = u16GroupID;
    }
}
