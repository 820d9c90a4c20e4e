/*
 * Checks that a partition table written by PartitionItem.save loads back through
 * PartitionItem.load with the same name and file, even when the name and path contain XML markup
 * characters. It also checks how load fills a Part that has neither Length nor SelectFile.
 */
package com.quanenix.loader.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quanenix.loader.struct.FileSystem;
import com.quanenix.loader.struct.FlashType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A partition table that "Save" writes is loaded again as it was.
 */
class PartitionItemTest {

	@TempDir
	Path dir;

	@Test
	void savedTableLoadsAgainWithMarkupCharacters() throws Exception {
		// The folder name contains '&', so the file path saved in the table also needs escaping.
		File image = Files.write(Files.createDirectories(dir.resolve("R&D")).resolve("k.bin"), new byte[16]).toFile();
		PartitionItem item = new PartitionItem();
		item.setChecked(true);
		// '&', '<' and '>' in the name must be escaped when saved and restored when loaded.
		item.setName("a&b<c>");
		item.setFlashType(FlashType.emmc);
		item.setFileSystem(FileSystem.none);
		item.setStart(0x100000);
		item.setLength(0x200000);
		item.setFile(image);
		File table = dir.resolve("table.xml").toFile();
		PartitionItem.save(table, List.of(item));

		List<PartitionItem> loaded = PartitionItem.load(table, false);
		assertEquals(1, loaded.size());
		assertEquals("a&b<c>", loaded.get(0).getName());
		// Both sides are made canonical, since the loaded path may be written in another form that
		// names the same file.
		assertEquals(image.getCanonicalFile(), loaded.get(0).getFile().getCanonicalFile());
	}

	@Test
	void partWithoutLengthOrFileLoadsWithNone() throws Exception {
		// This Part has neither Length nor SelectFile.
		File table = Files.writeString(dir.resolve("bare.xml"), "<Partition_Info><Part Sel=\"1\" PartitionName=\"data\""
				+ " FlashType=\"emmc\" FileSystem=\"none\" Start=\"1M\"/></Partition_Info>").toFile();
		List<PartitionItem> loaded = PartitionItem.load(table, false);
		assertEquals(1, loaded.size());
		// A missing Length loads as -1 and a missing file as null.
		assertEquals(-1, loaded.get(0).getLength());
		assertNull(loaded.get(0).getFile());
	}
}
