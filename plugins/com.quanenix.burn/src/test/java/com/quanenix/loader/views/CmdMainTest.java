/*
 * Runs the loader command line through CmdMain.main with System.out captured, then parses what it
 * writes. sections() splits transport streams into sections and checks each CRC, and readLong
 * reads big-endian fields of the USB update file. Tests cover the SOCT OTA control and datagram
 * sections, the partition information block, the USB load file, the SSU DSM-CC carousel with NIT
 * and BAT, the splitting of sparse images around a 2 GiB hole, and the rejection of bad configs.
 * Each config is INFO plus a table that table() writes beside kernel.bin.
 */
package com.quanenix.loader.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import com.quanenix.loader.struct.FileSystem;
import com.quanenix.loader.struct.FlashType;
import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.util.FileHelper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the command line as its users do and checks the files it writes.
 */
class CmdMainTest {

	@TempDir
	Path dir;

	/** Branch3 is a chip of the burn tool's chip definitions. */
	private static final String INFO = "ChipName=Branch3\nPID=0x0100\nTableID=0x80\nManufacturerID=0x0003\n"
			+ "HardwareVersion=0x00000001\nSoftwareVersion=0x01010101\nStartSequenceNumber=0x00000000\n"
			+ "EndSequenceNumber=0xFFFFFFFF\n";

	@AfterAll
	static void removePartFolder() {
		// File.delete removes a folder only when it is empty, so this removes the part folder left
		// in the working directory only if nothing remains inside it.
		new File("loader_PartTemp").delete();
	}

	/** CRC-32/MPEG-2, bit by bit; over a section including its CRC it gives 0. */
	static int crc(byte[] data, int off, int len) {
		// Starts at all ones, feeds each byte into the top 8 bits and shifts left with polynomial
		// 0x04C11DB7 and no final XOR; a negative value means the top bit is set before the shift.
		int crc = 0xFFFFFFFF;
		for (int i = off; i < off + len; i++) {
			crc ^= (data[i] & 0xFF) << 24;
			for (int b = 0; b < 8; b++) {
				crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
			}
		}
		return crc;
	}

	/** A partition table whose one nand partition names imageName; kernel.bin of imageSize bytes is written beside it. */
	private String table(String imageName, int imageSize) throws IOException {
		// The byte pattern (i * 7 + 3) is not periodic at a multiple of any section size, so
		// shifted or repeated data shows up.
		byte[] image = new byte[imageSize];
		for (int i = 0; i < imageSize; i++) {
			image[i] = (byte) (i * 7 + 3);
		}
		Files.write(dir.resolve("kernel.bin"), image);
		Path xml = dir.resolve(imageName + ".xml");
		Files.writeString(xml, "<Partition_Info><Part Sel=\"1\" PartitionName=\"kernel\" FlashType=\"nand\" FileSystem=\"none\""
				+ " Start=\"1M\" Length=\"4M\" SelectFile=\"" + imageName + "\"/></Partition_Info>");
		// Returned as the config's Path line, so callers append it to INFO.
		return "Path=" + xml + "\n";
	}

	/** Runs the command and returns what it printed. */
	private String run(String... args) {
		// The run can only be judged by what it prints, so System.out is swapped for a buffer and
		// restored in finally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CmdMain.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	private String config(String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	/** The sections of a TS file as {pid, section bytes from table_id to CRC}, checking every packet. */
	private List<Object[]> sections(Path ts) throws IOException {
		byte[] data = Files.readAllBytes(ts);
		// Each transport packet is 188 bytes, so the file length must be a multiple of 188 and
		// every packet must start with sync byte 0x47.
		assertEquals(0, data.length % 188);
		List<Object[]> sections = new ArrayList<>();
		ByteArrayOutputStream section = null;
		int pid = 0;
		for (int p = 0; p < data.length; p += 188) {
			assertEquals(0x47, data[p] & 0xFF);
			// Bit 0x40 of byte 1 starts a new section: the 13-bit PID comes from bytes 1 and 2,
			// and the pointer field in byte 4 says how many bytes to skip before the section
			// begins.
			if ((data[p + 1] & 0x40) != 0) {
				if (section != null) {
					sections.add(new Object[] { pid, section.toByteArray() });
				}
				section = new ByteArrayOutputStream();
				pid = (data[p + 1] & 0x1F) << 8 | data[p + 2] & 0xFF;
				// Payload starts at p + 5 + pointer and runs to the packet end, 183 - pointer
				// bytes; a packet that starts no section adds all 184 bytes after its 4-byte
				// header.
				section.write(data, p + 5 + data[p + 4], 183 - data[p + 4]);
			} else {
				section.write(data, p + 4, 184);
			}
		}
		sections.add(new Object[] { pid, section.toByteArray() });
		for (Object[] s : sections) {
			byte[] b = (byte[]) s[1];
			// section_length is the low 12 bits of bytes 1 and 2, and 3 header bytes come before
			// it; the CRC over that span, its own CRC included, must be 0, and stuffing beyond it
			// is cut off.
			int length = 3 + ((b[1] & 0x0F) << 8 | b[2] & 0xFF);
			assertEquals(0, crc(b, 0, length), "section CRC");
			s[1] = Arrays.copyOf(b, length);
		}
		return sections;
	}

	@Test
	void soctOtaWritesControlPartitionAndDatagramSections() throws IOException {
		// 17 sections of data: datagrams of 8, 8 and 1 sections
		String cfg = config("ota.cfg", INFO + table("kernel.bin", 17 * 992 - 100) + "ControlInformationInsertionFrequency=5\n");
		Path out = dir.resolve("out.ts");
		run("--soctota", out.toString(), cfg);

		Map<Integer, Integer> datagramSections = new HashMap<>();
		Map<Integer, Integer> lastSectionNumbers = new HashMap<>();
		boolean control = false;
		for (Object[] s : sections(out)) {
			byte[] b = (byte[]) s[1];
			// All sections ride PID 0x0100; 0xFE is the control table and 0x80 the data table,
			// with the datagram number in bytes 3 and 4.
			assertEquals(0x0100, s[0]);
			int extension = (b[3] & 0xFF) << 8 | b[4] & 0xFF;
			control |= (b[0] & 0xFF) == 0xFE;
			assertTrue((b[0] & 0xFF) == 0xFE || (b[0] & 0xFF) == 0x80);
			if ((b[0] & 0xFF) == 0x80 && extension > 0) {
				datagramSections.merge(extension, 1, Integer::sum);
				// Byte 7 of a data section is recorded, and it must equal the section count of its
				// datagram.
				lastSectionNumbers.put(extension, b[7] & 0xFF);
			}
		}
		assertTrue(control);
		assertEquals(Map.of(1, 8, 2, 8, 3, 1), datagramSections);
		assertEquals(datagramSections, lastSectionNumbers);
	}

	@Test
	void soctOtaPartitionInfoCrcCoversSixParts() throws IOException {
		// Only kernel.bin is needed here; the returned Path line is dropped because six.xml is
		// used instead.
		table("kernel.bin", 3000);
		StringBuilder parts = new StringBuilder("<Partition_Info>");
		for (int i = 1; i <= 6; i++) {
			parts.append("<Part Sel=\"1\" PartitionName=\"p" + i + "\" FlashType=\"nand\" FileSystem=\"none\" Start=\"" + i
					+ "M\" Length=\"1M\" SelectFile=\"kernel.bin\"/>");
		}
		Files.writeString(dir.resolve("six.xml"), parts.append("</Partition_Info>"));
		Path out = dir.resolve("six.ts");
		run("--soctota", out.toString(), config("six.cfg", INFO + "Path=" + dir.resolve("six.xml") + "\nControlInformationInsertionFrequency=5\n"));

		byte[] control = (byte[]) sections(out).stream().filter(s -> (((byte[]) s[1])[0] & 0xFF) == 0xFE).findFirst().get()[1];
		// the partition information block: tag 0xEB, its length, the parts and their CRC
		int p = 10 + (control[9] & 0xFF);
		assertEquals(0xEB, control[p] & 0xFF);
		// After tag 0xEB and its length byte, the parts of all six partitions and the 4 CRC bytes
		// after them give a CRC of 0.
		assertEquals(0, crc(control, p + 2, (control[p + 1] & 0xFF) + 4));
	}

	@Test
	void soctFileWritesLoadHeaderAndImageCrc() throws IOException {
		String cfg = config("file.cfg", INFO + table("kernel.bin", 3000));
		Path out = dir.resolve("usb_update.bin");
		run("-f", out.toString(), cfg);

		byte[] b = Files.readAllBytes(out);
		byte[] image = Files.readAllBytes(dir.resolve("kernel.bin"));
		// The file opens with "LOAD", then the header checksum at 4, the header length at 8 and
		// the file length at 12, all big-endian.
		assertEquals("LOAD", new String(b, 0, 4));
		int headerLen = (int) readLong(b, 8, 4);
		long checksum = readLong(b, 4, 4);
		// The checksum is computed over the header with its own field zeroed, so those bytes are
		// cleared before checking it.
		b[4] = b[5] = b[6] = b[7] = 0;
		assertEquals(checksum, crc(b, 0, headerLen) & 0xFFFFFFFFL);
		// After the header come the image length and the image's CRC, 4 bytes each, then the
		// image.
		assertEquals(image.length, readLong(b, headerLen, 4));
		assertEquals(crc(image, 0, image.length) & 0xFFFFFFFFL, readLong(b, headerLen + 4, 4));
		// the file length field; the file is padded with 0xFF to a multiple of 16
		assertEquals(b.length, readLong(b, 12, 8));
		// The 12 bytes beyond the image and its two words are 0xFF padding.
		assertEquals(headerLen + 8 + image.length + 12, b.length);
		assertEquals(-1, b[b.length - 1]);
	}

	private static long readLong(byte[] b, int off, int len) {
		long value = 0;
		for (int i = 0; i < len; i++) {
			// Big-endian: each byte shifts the value left by 8, so bytes 00 00 0B B8 give 3000.
			value = value << 8 | b[off + i] & 0xFF;
		}
		return value;
	}

	@Test
	void ssuOtaWritesDsiDiiDdbAndLinkage() throws IOException {
		// The cable settings show up as the descriptor checked below: frequency 474.25 written as
		// BCD.
		String cfg = config("ssu.cfg", INFO + table("kernel.bin", 5000) + "GroupID=0x2\nInsertLinkDescriptor=true\nUpgradeMode=1\n"
				+ "SymbolRateOfUpgradeStream=6875\nTransferMode=0\nCableModulationMode=3\nCableFrequency=474.25\nInsertEmptyPacket=false\n");
		Path out = dir.resolve("ssu.ts");
		run("-so", out.toString(), cfg);

		Map<String, Integer> found = new HashMap<>();
		for (Object[] s : sections(out)) {
			byte[] b = (byte[]) s[1];
			// the cable delivery descriptor of NIT and BAT: tag 0x44, length 11, 474.25 MHz in BCD
			assertTrue(s[0].equals(0x0100) || HexFormat.of().formatHex(b).contains("440b04742500"));
			// On PID 0x0100 the key is the table id and the DSM-CC message id in bytes 10 and 11;
			// elsewhere it is the PID and table id.
			String key = (s[0].equals(0x0100) ? String.format("%02x/%04x", b[0], (b[10] & 0xFF) << 8 | b[11] & 0xFF)
					: String.format("pid %x/%02x", s[0], b[0]));
			found.merge(key, 1, Integer::sum);
			// DDB: the last section number is the index of the last of the two blocks
			if (s[0].equals(0x0100) && (b[0] & 0xFF) == 0x3C) {
				assertEquals(1, b[7]);
			}
		}
		// DSI, DII, two DDB blocks of 4066 bytes at most, NIT and BAT
		assertEquals(Map.of("3b/1006", 2, "3b/1002", 2, "3c/1003", 2, "pid 10/40", 2, "pid 11/4a", 2), found);
		// The SSU run also writes a PSI/SI text file into the output folder.
		assertTrue(Files.exists(dir.resolve("ssuPSI-SI.txt")));
	}

	@Test
	void sparseImageWithATwoGigabyteHoleIsSplitAtItsChunks() throws IOException {
		// a raw block, 2 GiB not cared for, a raw block
		ByteBuffer sparse = ByteBuffer.allocate(28 + 3 * 12 + 2 * 4096).order(ByteOrder.LITTLE_ENDIAN);
		// 524290 blocks in all: 1 raw, 524288 don't-care, 1 raw, over 3 chunks.
		sparse.putInt(0xed26ff3a).putShort((short) 1).putShort((short) 0).putShort((short) 28).putShort((short) 12)
				.putInt(4096).putInt(524290).putInt(3).putInt(0);
		// Moving the position past the raw data leaves its 4096 bytes zero.
		sparse.putShort((short) 0xCAC1).putShort((short) 0).putInt(1).putInt(12 + 4096).position(sparse.position() + 4096);
		// 524288 blocks of 4096 bytes is 2^31 bytes, beyond a signed int's range.
		sparse.putShort((short) 0xCAC3).putShort((short) 0).putInt(524288).putInt(12);
		sparse.putShort((short) 0xCAC1).putShort((short) 0).putInt(1).putInt(12 + 4096);
		File image = Files.write(dir.resolve("system.img"), sparse.array()).toFile();
		// Expanded size: 2^31 of hole plus two 4096-byte raw blocks.
		assertEquals((1L << 31) + 8192, FileHelper.getRealSizeOfSparseFile(image, true));

		// The part files are written into the temp part folder this creates.
		FileHelper.createTempPartFile();
		UpgradeFileInfo info = new UpgradeFileInfo(true, "system", 0, 0, image.getPath(), 1 << 20, 3L << 30, FlashType.emmc,
				FileSystem.ext3, 0, image.length(), 3L << 30);
		List<Long> starts = new ArrayList<>();
		// Each piece's file is deleted once its start address is noted.
		for (UpgradeFileInfo part : FileHelper.splitLargeFileForEMMC(info, 64)) {
			starts.add(part.getStartAddress());
			new File(part.getFileName()).delete();
		}
		// Pieces start at the chunk boundaries: 1M, then 4096 later, then after the 2^31-byte
		// hole; a 32-bit offset would overflow at the last.
		assertEquals(List.of(1L << 20, (1L << 20) + 4096, (1L << 20) + 4096 + (1L << 31)), starts);
	}

	@Test
	void rejectsBadConfigsWithoutWritingOutput() throws IOException {
		String table = table("kernel.bin", 3000);
		// Each config edit is paired with the message its rejection must print.
		Map<String, String> errors = Map.of(
				INFO.replace("PID=0x0100", "PID=0x10") + table, "PID is out of range",
				INFO.replace("EndSequenceNumber=0xFFFFFFFF", "EndSequenceNumber=0x00000000") + table,
				"The start sequence number must be less than the end sequence number",
				INFO + table("missing.bin", 3000), "Please select at least one partition",
				INFO.replace("Branch3", "NoSuchChip") + table, "Unsupported device");
		Path out = dir.resolve("out.bin");
		for (Map.Entry<String, String> error : errors.entrySet()) {
			// All cases reuse bad.cfg and out.bin; each must print the error and the help and
			// leave no output file.
			String printed = run("--soctfile", out.toString(), config("bad.cfg", error.getKey()));
			assertTrue(printed.contains(error.getValue()), printed);
			assertTrue(printed.contains("--soctfile| -f"), "help follows the error");
			assertFalse(Files.exists(out));
		}
		// -o without an output path reports the missing parameter.
		assertTrue(run("-o").contains("The parameter outputFile is missing"));
	}
}
