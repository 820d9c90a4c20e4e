/*
 * Fixed set of file system choices, built as named instances behind a private constructor, so no
 * others can exist and == compares them. valueOf turns text back into an instance. The getItems
 * overloads return display names narrowed by flash type: the emmc and ufs families plus ssd get
 * one list, nand and spi another, and anything else the full list. The overload that takes a flash
 * name parses it with the enum's own valueOf before choosing.
 */
package com.quanenix.loader.struct;

public class FileSystem {			// 文件系统类型
    public static final FileSystem none = new FileSystem("none");
    public static final FileSystem yaffs = new FileSystem("yaffs");
    public static final FileSystem ext3 = new FileSystem("ext3/4");
    public static final FileSystem f2fs = new FileSystem("f2fs");
    public static final FileSystem erofs = new FileSystem("erofs");
    public static final FileSystem ubi = new FileSystem("ubi");
    public static final FileSystem squashfs = new FileSystem("squashfs");
    public static final FileSystem TAT32 = new FileSystem("TAT32");
    /**
     * Search order for valueOf, which differs from declaration order; values() hands out a copy,
     * so callers cannot reorder it. TAT32 is here, so valueOf accepts it, yet no getItems list
     * names it.
     */
    private static FileSystem[] items = {none,yaffs,ubi,ext3,squashfs,f2fs,erofs,TAT32};//所有项
    private String fileName;

    public String name(){
        return fileName;
    }
    private FileSystem(String name) {
        fileName = name;
    }

    public static String[] getItems(){
        String[] result = {none.name(),yaffs.name(),ubi.name(),ext3.name(),squashfs.fileName ,f2fs.name(),erofs.name()};
        return result;
    }

    public static String[] getItems(FlashType flashType) {
        String[] result =  null;
        // A null flash type yields the full list rather than an exception.
        if(flashType == null){
            result = getItems();
            return result;
        }
        // Substring match: emmc0, emmc1 and emmc2 contain "emmc", and ufs1 contains "ufs", so they
        // share this list; ssd must match exactly.
        if((fuzzyCompareFlash(flashType, FlashType.emmc) || fuzzyCompareFlash(flashType, FlashType.ufs)
                || (flashType == FlashType.ssd))){
            result = new String[]{none.name(),ext3.name(),f2fs.name(),erofs.name()};
            return result;
        }

        if((flashType == FlashType.nand) || (flashType == FlashType.spi)) {
            result = new String[]{none.name(),yaffs.name(), ubi.name(), squashfs.fileName, f2fs.name(), erofs.name()};
            return result;
        }

        // ddr, matched by neither branch, gets the full list.
        result = getItems();
        return result;
    }

    public static FileSystem valueOf(String fileSystem) {
        if(fileSystem == null){
            return null;
        }
        // yaffs2 is folded into yaffs before the search.
        if(fileSystem.equalsIgnoreCase("yaffs2")){
            fileSystem = "yaffs";
        }
        for(int i=0;i<items.length;i++){
            if(fileSystem.equalsIgnoreCase(items[i].name())){
                return items[i];
            }
        }
        // The loop already matches "ext3/4"; this adds the bare "ext3" and "ext4". Any other text
        // returns null, not an exception.
        if(fileSystem.equalsIgnoreCase("ext3") || fileSystem.equalsIgnoreCase("ext4")|| fileSystem.equalsIgnoreCase("ext3/4")){
            return ext3;
        }
        return null;
    }

    //按flash类型名称获取可用的文件系统类型
    public static String[] getItems(String flashType) {
        // The implicit enum valueOf(String) throws IllegalArgumentException for an unknown name
        // and NullPointerException for null, so this overload never reaches the null branch of
        // getItems(FlashType).
        FlashType ft = FlashType.valueOf(flashType);
        return getItems(ft);
    }

    public static FileSystem[] values() {
        return items.clone();
    }

    //对所有的flash类型进行模糊识别
    public static boolean fuzzyCompareFlash(FlashType flashType1,FlashType flashType2){
        // True when the second name is contained in the first, so order matters: (emmc1, emmc) is
        // true and (emmc, emmc1) false. A null argument throws NullPointerException.
        if(flashType1.toString().indexOf(flashType2.toString())== -1)
            return false;
        else
            return true;
    }
}
