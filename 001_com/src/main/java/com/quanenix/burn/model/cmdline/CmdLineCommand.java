/*
 * Holds command-line option spellings as string constants, each long "--" form paired with a short
 * "-" form.
 */
package com.quanenix.burn.model.cmdline;

public class CmdLineCommand {
    public final static String VERSION = "--version";
    public final static String VERSION_SHORT = "-v";
    public final static String HELP = "--help";
    public final static String HELP_SHORT = "-h";
    public final static String BURN = "--burn";
    public final static String BURN_SHORT = "-b";
    public final static String BURN_ADDR = "--burnaddr";
    /**
     * Short forms are not all one letter: "-ba", "-bb" and "-er" share leading letters with "-b"
     * and "-e".
     */
    public final static String BURN_ADDR_SHORT = "-ba";
    public final static String BURN_BOOT = "--burnboot";
    public final static String ERASE = "--erase";
    public final static String ERASE_SHORT = "-er";
    /**
     * Short form of BURN_BOOT, declared after the erase pair; the order of declaration has no
     * effect on the values.
     */
    public final static String BURN_BOOT_SHORT = "-bb";
    public final static String NAND_IMG = "--nandimg";
    public final static String NAND_IMG_SHORT = "-n";
    public final static String EMMC_IMG = "--emmcimg";
    public final static String EMMC_IMG_SHORT = "-e";
    public final static String SPLIT_IMG = "--splitimg";
    public final static String SPLIT_IMG_SHORT = "-s";
}
