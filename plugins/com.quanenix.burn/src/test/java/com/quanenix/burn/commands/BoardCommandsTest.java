/*
 * Checks the boot loader command text the command classes build, how length and fill strings are
 * parsed, and two checksums of a small file.
 */
package com.quanenix.burn.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quanenix.burn.model.ChipID;
import com.quanenix.loader.struct.FileSystem;
import com.quanenix.loader.struct.FlashType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The text of the commands the board's boot loader is sent, and the checksums of images.
 */
class BoardCommandsTest {

	@TempDir
	Path dir;

	@Test
	void eraseAndProbeNameTheFlash() {
		// Hex arguments without a prefix gain 0x: "80000" becomes 0x80000 and "0" becomes 0x0, and
		// the eMMC erase leaves its third argument out of the text.
		assertEquals("sf erase 0x100000 0x80000", EraseCommand.erase(FlashType.spi, "0x100000", "80000").getCommand());
		assertEquals("nand erase 0x0 0x8000000", EraseCommand.erase(FlashType.nand, "0", "8000000").getCommand());
		assertEquals("mmc erase 0x0 0x800", EraseCommand.eraseEmmc("0", "800", "100000").getCommand());
		assertEquals("sf probe 0", SFCommand.getInstance(ChipID.chip0).getCommand());
	}

	@Test
	void onlyEmmcHardwareAreasAreSelected() {
		// Plain emmc gets no partition switch; emmc1 switches to area 2 before writing and back to
		// 0 after.
		assertNull(MmcPartCommand.getMmcPartConfCommand("writeBefore", FlashType.emmc).getCommand());
		assertEquals("mmc dev 0 2", MmcPartCommand.getMmcPartConfCommand("writeBefore", FlashType.emmc1).getCommand());
		assertEquals("mmc dev 0 0", MmcPartCommand.getMmcPartConfCommand("writeAfter", FlashType.emmc1).getCommand());
	}

	@Test
	void ufsCommandsCountBlocksOf4KWhereEmmcCountsSectors() {
		// UFS counts 4K blocks made of 512-byte sectors: 0x800 sectors divided by 8 give 0x100,
		// and 9 sectors round up to 2 blocks. eMMC keeps the sector values.
		assertEquals("ufs write 0x0 0x80000000 0x100 0x2", WriteCommand.writeeMMC(FlashType.ufs, "80000000", "800", "9").getCommand());
		assertEquals("ufs read 0 0x80000000 0x100 0x2", ReadCommand.readMMC_0_Destination_("80000000", "800", "9", FlashType.ufs).getCommand());
		assertEquals("mmc read 0 0x80000000 0x800 0x9", ReadCommand.readMMC_0_Destination_("80000000", "800", "9", FlashType.emmc).getCommand());
		assertEquals("mmc write.ext4sp 0x0 0x80000000 0x800 0x9",
				WriteCommand.writeeMMCSP(FileSystem.ext3, FlashType.emmc, "80000000", "800", "9").getCommand());
	}

	@Test
	void lengthsAndFillValuesAreParsed() {
		// getLength reads unprefixed text as hex and "-" as 0, while toFillValue reads unprefixed
		// text as decimal, so "255" equals "0xFF".
		assertEquals(0x4000, SerialCommand.getLength("0x4000"));
		assertEquals(0x4000, SerialCommand.getLength("4000"));
		assertEquals(0, SerialCommand.getLength("-"));
		assertEquals(0xFF, MWCommand.toFillValue("0xFF"));
		assertEquals(0xFF, MWCommand.toFillValue("255"));
		assertEquals(0, MWCommand.toFillValue(""));
	}

	@Test
	void checksumsOfAFile() throws Exception {
		Path file = Files.write(dir.resolve("img.bin"), "123456789".getBytes(StandardCharsets.US_ASCII));
		assertEquals(0x31C3, CrcCommand.calculateCRC16(file.toFile()));
		// The byte sum of ASCII '1' to '9' is 49 + 50 + ... + 57 = 477 = 0x1DD.
		assertEquals(0x1DD, CrcCommand.calculateCheckSum(file.toFile()));
	}
}
