/*
 * Holds the fields of a delivery system descriptor as separate values; they are stored and
 * returned as given, with no parsing or checks here.
 */
package com.quanenix.loader.struct;

public class DeliverySysDescriptor {
    private int fre;
    private short fecOuter;
    private short modulate;
    private int symrate;
    private short fecInner;
    /**
     * Java bytes are signed: a tag of 0x80 or above reads negative, so compare with getDesTag() &
     * 0xFF; 0x44, CABLE_DELIVERY_DESCRIPTOR, stays positive at 68.
     */
    private  byte desTag;
    /**
     * Lengths above 127 read back negative; CABLE_DES_LEN, 11, fits.
     */
    private  byte desLen;

    public int getFre() {
        return fre;
    }

    public void setFre(int fre) {
        this.fre = fre;
    }

    public short getFecOuter() {
        return fecOuter;
    }

    public void setFecOuter(short fecOuter) {
        this.fecOuter = fecOuter;
    }

    public short getModulate() {
        return modulate;
    }

    public void setModulate(short modulate) {
        this.modulate = modulate;
    }

    public int getSymrate() {
        return symrate;
    }

    public void setSymrate(int symrate) {
        this.symrate = symrate;
    }

    public short getFecInner() {
        return fecInner;
    }

    public void setFecInner(short fecInner) {
        this.fecInner = fecInner;
    }

    public byte getDesTag() {
        return desTag;
    }

    public void setDesTag(byte desTag) {
        this.desTag = desTag;
    }

    public byte getDesLen() {
        return desLen;
    }

    public void setDesLen(byte desLen) {
        this.desLen = desLen;
    }
}
