/*
 * Keeps an array of LoaderDatagram fragments and a separate fragment count.
 */
package com.quanenix.loader.struct;

public class LoaderDatagramData {
    private LoaderDatagram[] struLoaderDatagramFrag;
    private int u32DatagramFragNum;

    /**
     * Replaces any old array with u32AreaNum new fragments, each with its own SectionHead; 0 gives
     * an empty array, and a negative value throws NegativeArraySizeException. u32DatagramFragNum
     * is left unchanged and must be set through its own setter.
     */
    public void newLoaderDatagram (int u32AreaNum) {
		this.struLoaderDatagramFrag = new LoaderDatagram[u32AreaNum];
		for (int i = 0; i < u32AreaNum; i++) {
			this.struLoaderDatagramFrag[i] = new LoaderDatagram();
		}
	}
    public LoaderDatagram[] getStruLoaderDatagramFrag() {
        return struLoaderDatagramFrag;
    }

    public void setStruLoaderDatagramFrag(LoaderDatagram[] struLoaderDatagramFrag) {
        this.struLoaderDatagramFrag = struLoaderDatagramFrag;
    }

    public int getU32DatagramFragNum() {
        return u32DatagramFragNum;
    }

    public void setU32DatagramFragNum(int u32DatagramFragNum) {
        this.u32DatagramFragNum = u32DatagramFragNum;
    }
}
