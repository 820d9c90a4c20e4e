/*
 * Holds one module's id, size, version and info length together with its ModuleInfoExtension, plus
 * a fixed byte size returned by getSize.
 */
package com.quanenix.loader.struct.ssu;

public class ModuleDescription {
    private short  moduleId;
    private long   moduleSize;
    private byte   moduleVersion;
    private byte   moduleInfoLength;

    /**
     * Created non-null, so getModuleInfo can be used without a prior setModuleInfo. The setter
     * replaces it by reference.
     */
    private ModuleInfoExtension moduleInfo=new ModuleInfoExtension();

    /**
     * Fixed at 28 with no setter. It does not change with moduleInfoLength or with the extension's
     * contents.
     */
    private int    dataSize = 28;

    public short getModuleId() {
        return moduleId;
    }


    public void setModuleId(short moduleId) {
        this.moduleId = moduleId;
    }


    public long getModuleSize() {
        return moduleSize;
    }


    public void setModuleSize(long moduleSize) {
        this.moduleSize = moduleSize;
    }


    public byte getModuleVersion() {
        return moduleVersion;
    }


    public void setModuleVersion(byte moduleVersion) {
        this.moduleVersion = moduleVersion;
    }


    public byte getModuleInfoLength() {
        return moduleInfoLength;
    }


    public void setModuleInfoLength(byte moduleInfoLength) {
        this.moduleInfoLength = moduleInfoLength;
    }


    public ModuleInfoExtension getModuleInfo() {
        return moduleInfo;
    }


    public void setModuleInfo(ModuleInfoExtension moduleInfo) {
        this.moduleInfo = moduleInfo;
    }


    public int getSize() {
        return dataSize;
    }


}
