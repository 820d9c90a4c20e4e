/*
 * Pairs an array of section buffers with a separately kept section count. newDSMCC_SectionInfo
 * allocates the array, and the setters replace the array or the count.
 */
package com.quanenix.loader.struct.ssu;


public class DDBSections {
    private DSMCC_SectionInfo[] pDDBSection;
    private short               u16SectionNum;

    /**
     * Replaces any existing array with len null slots. The caller fills each slot and sets
     * u16SectionNum itself, because the count is not updated here.
     */
    public void newDSMCC_SectionInfo(int len){
        pDDBSection=new DSMCC_SectionInfo[len];
    }
    public DSMCC_SectionInfo[] getpDDBSection()
    {
        return pDDBSection;
    }

    public void setpDDBSection(DSMCC_SectionInfo[] pDDBSection)
    {
        this.pDDBSection = pDDBSection;
    }

    public short getU16SectionNum()
    {
        return u16SectionNum;
    }

    public void setU16SectionNum(short u16SectionNum)
    {
        this.u16SectionNum = u16SectionNum;
    }

}
