/*
 * Checks that the INI parsers read the files "Save config" writes. The SSU parser must take the
 * packer attributes and each numbered file row, turning flash type codes, file-system names and
 * hex or signed values into fields, and must keep defaults for keys that are absent. The base
 * IniFileParser must throw InvalidDataFormatException on a row it cannot read.
 */
package com.quanenix.loader.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.loader.struct.FileSystem;
import com.quanenix.loader.struct.FlashType;
import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.util.ssu.SsuIniFileParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The INI files "Save config" writes are read back by the package commands.
 */
class IniFileParserTest {

	@TempDir
	Path dir;

	@Test
	void readsSavedConfigOfBothPanels() throws Exception {
		// as PropertiesConfiguration writes it: sections as comments, quoted values, doubled backslashes
		String ini = "# [packer_attr]\nDownload_GroupId = 0x05\nDownload_PID = 0x1b58\nend_sn = 0xffffffff\n\n"
				+ "# [packer_file]\nbin_file_num = 2\n"
				+ "flash_sel1 = 1\nflash_PartitionName1 = boot\nbin_name1 = \"C:\\\\img\\\\boot.bin\"\nflash_addr1 = 0x00100000\n"
				+ "flash_type1 = 2\nflash_system1 = ext3/4\nflashindex1 = 1\nfile_length1 = 2097152\n"
				+ "flash_sel2 = 0\nflash_partitionname2 = data\nbin_name2 = \"\"\nflash_addr2 = 0x00300000\n"
				+ "flash_type2 = 1\nflash_system2 = yaffs\nflashindex2 = 65536\nfile_length2 = -1\n";
		Path path = Files.writeString(dir.resolve("ssu.ini"), ini);
		SsuIniFileParser parser = new SsuIniFileParser(path.toString());

		// File rows are numbered from 1 in the INI and indexed from 0 in the list.
		UpgradeFileInfo boot = parser.getUpgradFiles().get(0);
		assertTrue(boot.isSel());
		assertEquals("boot", boot.getPartitionName());
		// The surrounding quotes are dropped and each doubled backslash becomes one.
		assertEquals("C:\\img\\boot.bin", boot.getFileName());
		assertEquals(0x100000, boot.getStartAddress());
		// The end address is the start plus file_length: 0x100000 + 2097152 = 0x300000.
		assertEquals(0x300000, boot.getEndAddress());
		// Flash type code 2 maps to eMMC and "ext3/4" to ext3.
		assertEquals(FlashType.emmc, boot.getFlashType());
		assertEquals(FileSystem.ext3, boot.getFileSystem());
		assertEquals(1, boot.getFlashIndex());
		UpgradeFileInfo data = parser.getUpgradFiles().get(1);
		assertFalse(data.isSel());
		assertEquals("data", data.getPartitionName());
		// A file_length of -1 is kept as -1.
		assertEquals(-1, data.getLength());
		assertEquals(0x10000, data.getFlashIndex());

		assertEquals(5, parser.getUpgradeInfo().getDownloadGroupId());
		assertEquals(0x1b58, parser.getUpgradeInfo().getDownloadPid());
		// 0xffffffff does not fit a signed int and reads as -1.
		assertEquals(-1, parser.getUpgradeInfo().getEndSn());
		// ManufacturerId is not in the file, so its default of 3 stays.
		assertEquals(3, parser.getUpgradeInfo().getManufacturerId(), "default kept");
	}

	@Test
	void rejectsRowsItCannotRead() throws IOException {
		// This row has filesystem fat and no selection, partition name or index keys, so the base
		// parser rejects it.
		Path path = Files.writeString(dir.resolve("bad.ini"), "bin_file_num = 1\nbin_name1 = \"a.bin\"\nflash_addr1 = 0x0\n"
				+ "flash_type1 = 1\nflash_system1 = fat\nfile_length1 = 1024\n");
		assertThrows(InvalidDataFormatException.class, () -> new IniFileParser(path.toString()));
	}
}
