package com.quanenix.burn.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.cmdline.BurnStatus;
import com.quanenix.burn.model.cmdline.CmdLineCommand;
import com.quanenix.burn.sparse.SparseFileAgent;
import com.quanenix.burn.utilitily.ToolUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The burn command line run in-process against the board stand-in (serial way, eMMC board; the
 * module's build installs the stand-in's libraries and sets BOARD_FLASH): each command's result in
 * the board's flash image or in the file it writes.
 */
class CmdMainTest {

	@TempDir
	static Path dir;
	static Path config;
	/**
	 * Hold the bytes last written to boot.bin and kernel.bin; each flash or image check compares
	 * against them, so they must be replaced together with the files.
	 */
	static byte[] boot, kernel;

	@BeforeAll
	static void files() throws Exception {
		// Starting without a flash image keeps bytes from an earlier run from matching the files
		// by chance.
		Files.deleteIfExists(Paths.get(System.getenv("BOARD_FLASH")));
		boot = write("boot.bin", 1500);
		kernel = write("kernel.bin", 9000);
		write("rootfs.bin", 5000);
		// The main table puts fastboot and kernel on eMMC; see table() for the offsets and which
		// parts are checked.
		table("table.xml", "emmc", "emmc");
		config = dir.resolve("burn.config");
		// The config names the chip, the serial way with its port and timeout, and the table;
		// every run uses it unless it names another.
		Files.writeString(config, "chipName=Branch14_B\nmode=serial\ncomport=ttyBOARD0\nserialCommandTimeout=10000\nxmlPath=" + dir.resolve("table.xml") + "\n");
	}

	@AfterAll
	static void guiMode() {
		// Sets the static command-line flag of ToolUtils back to false once all tests here have
		// run, so the flag does not carry into later test classes in the same JVM.
		ToolUtils.setCmdLine(false);
	}

	@Test
	void burnWritesTheCheckedPartitions() throws Exception {
		// Read before the burn, so the check below compares the file against what the unchecked
		// partition holds afterwards.
		byte[] rootfs = Files.readAllBytes(dir.resolve("rootfs.bin"));
		// --burn writes only the checked parts: fastboot at 0 and kernel at 0x100000 read back
		// byte for byte, while the 2M offset does not hold rootfs's bytes.
		assertEquals(0, run("--burn"));
		assertArrayEquals(boot, flash(0, boot.length));
		assertArrayEquals(kernel, flash(0x100000, kernel.length));
		assertFalse(Arrays.equals(rootfs, flash(0x200000, rootfs.length)));
		// a serial port that reaches no board: the boot fails, with its code
		assertEquals(BurnStatus.BURN_BOOT_FAILED.getErrorCode(), run("-b", "comport=ttyNONE"));
	}

	@Test
	void burnBootWritesTheBootOnly() throws Exception {
		// New random files mean a kernel from an earlier burn cannot match by chance; the fields
		// are updated too, so later tests compare against these bytes.
		boot = write("boot.bin", 1500);
		kernel = write("kernel.bin", 9000);
		// -bb burns fastboot alone, so the new kernel is absent from its 1M slot.
		assertEquals(0, run("-bb"));
		assertArrayEquals(boot, flash(0, boot.length));
		assertFalse(Arrays.equals(kernel, flash(0x100000, kernel.length)));
	}

	@Test
	void burnByAddressThenErase() throws Exception {
		byte[] data = write("data.bin", 4096);
		// The arguments are the flash type, the file, a hex address and a length; 8K leaves room
		// for the 4096-byte file at 0x300000.
		assertEquals(0, run("--burnaddr", "emmc", dir.resolve("data.bin").toString(), "0x300000", "8K"));
		assertArrayEquals(data, flash(0x300000, data.length));
		// In the erase table fastboot is unchecked and data is checked at 3M, the area burnt just
		// above.
		Files.writeString(dir.resolve("erase.xml"), "<Partition_Info>\n" + part("fastboot", "emmc", 0, "0", "boot.bin")
				+ part("data", "emmc", 1, "3M", "data.bin") + "</Partition_Info>\n");
		assertEquals(0, run("-er", "xmlPath=" + dir.resolve("erase.xml")));
		// After -er the 4096 bytes at 0x300000 read back as zeros.
		assertArrayEquals(new byte[data.length], flash(0x300000, data.length));
	}

	@Test
	void imagesHoldTheCheckedPartitionsOfTheirFlash() throws Exception {
		Path emmc = dir.resolve("emmc.img"), nand = dir.resolve("nand.img");
		// The eMMC image ends where the kernel part ends, 1M start plus 1M length, giving 0x200000
		// bytes; the unchecked rootfs at 2M adds nothing.
		assertEquals(0, run("--emmcimg", emmc.toString()));
		byte[] image = Files.readAllBytes(emmc);
		assertEquals(0x200000, image.length);
		assertArrayEquals(boot, Arrays.copyOf(image, boot.length));
		// The last byte before 0x100000 is zero, so the gap after boot's 1500 bytes is padded with
		// zeros.
		assertEquals(0, image[0x100000 - 1]);
		assertArrayEquals(kernel, Arrays.copyOfRange(image, 0x100000, 0x100000 + kernel.length));

		// The mixed table puts only fastboot on NAND, so the NAND image spans that one 1M part.
		table("mixed.xml", "nand", "emmc");
		assertEquals(0, run("-n", nand.toString(), "xmlPath=" + dir.resolve("mixed.xml")));
		image = Files.readAllBytes(nand);
		assertEquals(0x100000, image.length);
		assertArrayEquals(boot, Arrays.copyOf(image, boot.length));
		// an image that cannot be written fails
		assertEquals(BurnStatus.BURN_PARTITION_FAILED.getErrorCode(),
				run("-n", dir.resolve("no/such/nand.img").toString(), "xmlPath=" + dir.resolve("mixed.xml")));
	}

	@Test
	void splitImageWritesSparsePiecesOfTheSameData() throws Exception {
		Path image = dir.resolve("system.img");
		byte[] raw = new byte[4096];
		new Random().nextBytes(raw);
		// Android sparse layout: a 28-byte file header, a 12-byte raw chunk header with 4096 data
		// bytes, then a 12-byte don't-care chunk header.
		ByteBuffer sparse = ByteBuffer.allocate(28 + 12 + 4096 + 12).order(ByteOrder.LITTLE_ENDIAN);
		// Header fields: magic, version 1.0, header sizes 28 and 12, block size 4096, 3 blocks in
		// all, 2 chunks, checksum 0.
		sparse.putInt(0xed26ff3a).putShort((short) 1).putShort((short) 0).putShort((short) 28).putShort((short) 12)
				.putInt(4096).putInt(3).putInt(2).putInt(0);
		// The raw chunk covers 1 block; its total size is its 12-byte header plus the data.
		sparse.putShort((short) 0xCAC1).putShort((short) 0).putInt(1).putInt(12 + 4096).put(raw);
		// The don't-care chunk covers the other 2 blocks and carries no data.
		sparse.putShort((short) 0xCAC3).putShort((short) 0).putInt(2).putInt(12);
		Files.write(image, sparse.array());
		assertEquals(0, run("--splitimg", image.toString()));
		// Expanding piece .1 gives 3 blocks, 12288 bytes, with the random data first.
		byte[] whole = Files.readAllBytes(SparseFileAgent.unsparse(dir.resolve("system.img.1").toFile()).toPath());
		assertEquals(3 * 4096, whole.length);
		assertArrayEquals(raw, Arrays.copyOf(whole, 4096));
		// a sparse image cut off inside its raw chunk fails the image made of it
		Files.write(dir.resolve("cut.img"), Arrays.copyOf(sparse.array(), 28 + 12 + 2000));
		Files.writeString(dir.resolve("cut.xml"), "<Partition_Info>\n" + part("fastboot", "emmc", 1, "0", "boot.bin")
				+ part("system", "emmc", 1, "1M", "cut.img") + "</Partition_Info>\n");
		assertEquals(BurnStatus.BURN_PARTITION_FAILED.getErrorCode(),
				run("-e", dir.resolve("cut-emmc.img").toString(), "xmlPath=" + dir.resolve("cut.xml")));

		// boot.bin is no sparse image, so --splitimg rejects it as a bad parameter.
		assertEquals(BurnStatus.INVALID_PARAMETER.getErrorCode(), run("-s", dir.resolve("boot.bin").toString()));
	}

	@Test
	void helpAndVersion() {
		// --help lists the burn-by-address option, and -v starts with the version name.
		assertTrue(output(() -> assertEquals(0, run("--help"))).contains(CmdLineCommand.BURN_ADDR));
		assertTrue(output(() -> assertEquals(0, run("-v"))).startsWith(Messages.MESSAGE_BURN_VERSION_NAME));
	}

	@Test
	void burnConfigRules() throws Exception {
		Path other = dir.resolve("other.config"), image = dir.resolve("rules.img");
		// a value given on the command line wins over the file's
		Files.writeString(other, Files.readString(config).replace("Branch14_B", "NoSuchChip"));
		// With NoSuchChip in the file the run is rejected; the same file with chipName=Branch14_B
		// given as an argument runs.
		assertEquals(BurnStatus.INVALID_PARAMETER.getErrorCode(), run("-e", image.toString(), "config=" + other));
		assertEquals(0, run("-e", image.toString(), "config=" + other, "chipName=Branch14_B"));
		// a value holding '=' is read whole
		Path folder = Files.createDirectories(dir.resolve("a=b"));
		for (String file : new String[] { "table.xml", "boot.bin", "kernel.bin", "rootfs.bin" }) {
			Files.copy(dir.resolve(file), folder.resolve(file));
		}
		Files.writeString(other, Files.readString(config).replace(dir.resolve("table.xml").toString(), folder.resolve("table.xml").toString()));
		assertEquals(0, run("-e", image.toString(), "config=" + other));
		// a serial-port server on a port above 32767
		Files.writeString(other, Files.readString(config) + "\nisSocket=true\nserialServerIp=127.0.0.1\nserialServerPort=40000\n");
		assertEquals(0, run("-e", image.toString(), "config=" + other));
		// isSocket=false must bring back the serial way, so the socket settings of the run before
		// must not stick.
		Files.writeString(other, Files.readString(config) + "\nisSocket=false\n"); // the board config outlives a run
		assertEquals(0, run("-e", image.toString(), "config=" + other));
		// a key the transfer way needs is missing
		Files.writeString(other, "chipName=Branch14_B\nmode=serial\nxmlPath=" + dir.resolve("table.xml") + "\n");
		String out = output(() -> assertEquals(BurnStatus.INVALID_PARAMETER.getErrorCode(), run("-e", image.toString(), "config=" + other)));
		assertTrue(out.contains("comport"), out);
		// an address that is no number
		out = output(() -> assertEquals(BurnStatus.INVALID_PARAMETER.getErrorCode(),
				run("-ba", "emmc", dir.resolve("boot.bin").toString(), "0x3G", "8K")));
		assertTrue(out.contains(Messages.pleaseInput16BurnAddress), out);
	}

	/** The command with config=burn.config (unless it names another) and log=the test folder. */
	private static int run(String... args) {
		List<String> all = new ArrayList<String>(Arrays.asList(args));
		// The whole argument list is searched as one string, so any argument containing config=
		// keeps the default config out.
		if (!all.toString().contains("config=")) {
			all.add("config=" + config);
		}
		// log= is always added, so every run logs into the temp folder.
		all.add("log=" + dir);
		return CmdMain.run(all.toArray(new String[all.size()]));
	}

	/**
	 * System.out is swapped for a buffer and put back in finally, so an assertion failing inside
	 * the runnable still restores it.
	 */
	private static String output(Runnable runnable) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			runnable.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/**
	 * Random bytes make a match between a file and the flash unlikely unless the file was really
	 * written there.
	 */
	private static byte[] write(String name, int length) throws Exception {
		byte[] data = new byte[length];
		new Random().nextBytes(data);
		Files.write(dir.resolve(name), data);
		return data;
	}

	/** fastboot at 0 and kernel at 1M, checked; rootfs at 2M, not checked. */
	private static void table(String name, String bootFlash, String flash) throws Exception {
		// The boot flash and the other parts' flash are passed separately, so the same layout can
		// spread over NAND and eMMC.
		Files.writeString(dir.resolve(name), "<Partition_Info>\n" + part("fastboot", bootFlash, 1, "0", "boot.bin")
				+ part("kernel", flash, 1, "1M", "kernel.bin") + part("rootfs", flash, 0, "2M", "rootfs.bin") + "</Partition_Info>\n");
	}

	/**
	 * Sel is 1 for a checked part, 0 otherwise; every part is 1M long with no file system.
	 */
	private static String part(String name, String flash, int checked, String start, String file) {
		return "<Part Sel=\"" + checked + "\" PartitionName=\"" + name + "\" FlashType=\"" + flash + "\" FileSystem=\"none\" Start=\""
				+ start + "\" Length=\"1M\" SelectFile=\"" + file + "\"/>\n";
	}

	private static byte[] flash(int offset, int length) throws Exception {
		// Each call reads the whole flash image afresh and slices out length bytes at offset.
		return Arrays.copyOfRange(Files.readAllBytes(Paths.get(System.getenv("BOARD_FLASH"))), offset, offset + length);
	}
}
