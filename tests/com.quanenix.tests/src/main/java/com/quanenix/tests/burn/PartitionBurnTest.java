package com.quanenix.tests.burn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.serial.workers.CallLibBootromWorker;
import com.quanenix.burn.serial.workers.CommonBurnerWorker;
import com.quanenix.burn.ui.burners.CommonComposite;
import com.quanenix.burn.ui.burners.PartitionComposite;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.tests.UI;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The burn-by-partition tab's jobs pressed as the user does, on the stand-in board: burn, upload,
 * erase and erase all, checked byte for byte in the board's flash image and the uploaded files;
 * and the burning image and USB package the tab makes offline.
 */
class PartitionBurnTest {

	private static final String INFO = Messages.FASTBOOT_MessageDialog_Title;
	private static final int M = 0x100000;

	@TempDir
	Path dir;

	@AfterEach
	void restore() throws Exception {
		for (String name : new String[] { "BOARD_MEDIA", "BOARD_RAM_SIZE", "BOARD_FLASH_SIZE" }) {
			BurnTabs.boardSetting(name, "");
		}
		IPreferenceStore prefs = FastbootPreferences.getPreferenceStore();
		prefs.setToDefault(FastbootPreferences.TFTP_WINDOW_SIZE_OPEN);
		prefs.setToDefault(FastbootPreferences.TFTP_WINDOW_SIZE_BLOCK_COUNT);
		prefs.setToDefault(FastbootPreferences.TFTP_WINDOW_SIZE_BLOCK_SIZE);
		BurnTabs.open("Branch14_B");
	}

	/**
	 * eMMC over the network (the board fetches and sends images with TFTP): a sparse image larger
	 * than the board's free DDR goes in pieces; an overlap or a missing image is refused first.
	 */
	@Test
	void emmcOverTheNetwork() throws Exception {
		BurnTabs.boardSetting("BOARD_MEDIA", "emmc");
		BurnTabs.boardSetting("BOARD_RAM_SIZE", "0x2100000");
		IPreferenceStore prefs = FastbootPreferences.getPreferenceStore();
		prefs.setValue(FastbootPreferences.TFTP_WINDOW_SIZE_OPEN, true);
		prefs.setValue(FastbootPreferences.TFTP_WINDOW_SIZE_BLOCK_COUNT, 4);
		prefs.setValue(FastbootPreferences.TFTP_WINDOW_SIZE_BLOCK_SIZE, 1468);
		CommonComposite tab = open("Branch14_B", Messages.FastbootView_TransferWay_Net);
		byte[] boot = write("boot.bin", random(3000)), kernel = write("kernel.bin", random(70000));
		byte[] raw = random(34 * M), rootfs = write("rootfs.img", sparse(raw, 16, 0x5A));

		table(tab, part("fastboot", "emmc", "none", "0", "1M", "boot.bin"), part("kernel", "emmc", "none", "512K", "1M", "kernel.bin"));
		assertEquals(Messages.FASTBOOT_WARNING_Title + ": " + NLS.bind(Messages.PartitionBurner_msg_address_overlap_in_row_, 2),
				press(tab, "burnButton"));
		table(tab, part("fastboot", "emmc", "none", "0", "1M", "boot.bin"), part("kernel", "emmc", "none", "1M", "1M", "none.bin"));
		assertEquals(Messages.FASTBOOT_WARNING_Title + ": " + NLS.bind(Messages.AbstractBurner_msg_file_does_not_exist_in_row_, 2),
				press(tab, "burnButton"));

		table(tab, part("fastboot", "emmc", "none", "0", "1M", "boot.bin"), part("kernel", "emmc", "none", "1M", "1M", "kernel.bin"),
				part("rootfs", "emmc", "ext3/4", "2M", "40M", "rootfs.img"));
		assertEquals(INFO, press(tab, "burnButton"));
		assertArrayEquals(boot, flash(0, boot.length));
		assertArrayEquals(kernel, flash(M, kernel.length));
		assertArrayEquals(raw, flash(2 * M, raw.length));
		byte[] fill = new byte[16 * 4096];
		Arrays.fill(fill, (byte) 0x5A);
		assertArrayEquals(fill, flash(2 * M + raw.length, fill.length));

		// upload: each checked partition, whole, into its file
		write("kernel.bin", new byte[0]);
		write("rootfs.img", new byte[0]);
		check(tab, false, true, true);
		assertEquals(INFO, press(tab, "uploadButton"));
		assertArrayEquals(flash(M, M), Files.readAllBytes(dir.resolve("kernel.bin")));
		assertArrayEquals(flash(2 * M, 40 * M), Files.readAllBytes(dir.resolve("rootfs.img")));

		// erase: the checked partition reads as the image fill byte, the others stay
		check(tab, false, true, false);
		assertEquals(INFO, press(tab, "eraseButton"));
		byte[] erased = new byte[M];
		Arrays.fill(erased, (byte) 0xFF);
		assertArrayEquals(erased, flash(M, M));
		assertArrayEquals(boot, flash(0, boot.length));
		assertArrayEquals(Arrays.copyOf(raw, M), flash(2 * M, M));
	}

	/**
	 * NAND over the serial line (images in frames, read back by XMODEM): the last partition's "-"
	 * length is the rest of the flash; erase all leaves it blank.
	 */
	@Test
	void nandOverTheSerialLine() throws Exception {
		BurnTabs.boardSetting("BOARD_MEDIA", "nand");
		BurnTabs.boardSetting("BOARD_FLASH_SIZE", "0x400000");
		CommonComposite tab = open("Branch3", Messages.FastbootView_TransferWay_Serial);
		byte[] boot = write("boot.bin", random(5000)), kernel = write("kernel.bin", random(30000));
		byte[] data = write("data.bin", random(10000));
		table(tab, part("fastboot", "nand", "none", "0", "1M", "boot.bin"), part("kernel", "nand", "none", "1M", "1M", "kernel.bin"),
				part("data", "nand", "none", "2M", "-", "data.bin"));
		assertEquals(INFO, press(tab, "burnButton"));
		assertArrayEquals(boot, flash(0, boot.length));
		assertArrayEquals(kernel, flash(M, kernel.length));
		assertArrayEquals(data, flash(2 * M, data.length));

		write("data.bin", new byte[0]);
		check(tab, false, false, true);
		assertEquals(INFO, press(tab, "uploadButton"));
		assertArrayEquals(flash(2 * M, 2 * M), Files.readAllBytes(dir.resolve("data.bin")));

		assertEquals(INFO, press(tab, "eraseAllButton"));
		byte[] erased = new byte[4 * M];
		Arrays.fill(erased, (byte) 0xFF);
		assertArrayEquals(erased, flash(0, erased.length));
	}

	/**
	 * The boot image and a partition on the TV line's I2C ways, the I2C bootrom and the USB-to-I2C
	 * adapter (NAND, images and commands in frames on I2C), then over USB on the CAM line (eMMC,
	 * the board booted and fed over USB).
	 */
	@Test
	void bootAndPartitionOverI2cAndUsb() throws Exception {
		BurnTabs.boardSetting("BOARD_MEDIA", "nand");
		BurnTabs.boardSetting("BOARD_FLASH_SIZE", "0x400000");
		String[] i2c = { Messages.FastbootView_TransferWay_I2cBootrom, Messages.FastbootView_TransferWay_Usb2I2c };
		for (int i = 0; i < i2c.length; i++) {
			burnsBootAndKernel("Branch7", i2c[i], "nand", 2000 + i, 9000 + i);
		}

		BurnTabs.boardSetting("BOARD_MEDIA", "emmc");
		burnsBootAndKernel("Branch12_A", Messages.FastbootView_TransferWay_UsbNonNude, "emmc", 4000, 60000);
	}

	/** eMMC over USB and serial on Branch14_B: the board booted on the serial line, the images and commands over USB; the kernel read back. */
	@Test
	void emmcOverUsbAndSerial() throws Exception {
		CommonComposite tab = burnsBootAndKernel("Branch14_B", Messages.FastbootView_TransferWay_UsbANDSerial, "emmc", 3500, 50000);
		write("kernel.bin", new byte[0]);
		check(tab, false, true);
		assertEquals(INFO, press(tab, "uploadButton"));
		assertArrayEquals(flash(M, M), Files.readAllBytes(dir.resolve("kernel.bin")));
	}

	/** A chip that burns through the bootrom library over the network with no serial handle open yet, as right after the start. */
	@Test
	void emmcThroughTheBootromLibraryRightAfterTheStart() throws Exception {
		CallLibBootromWorker.setComFd(-1);
		burnsBootAndKernel("Branch12_A", Messages.FastbootView_TransferWay_Net, "emmc", 4500, 40000);
	}

	/** Burns a boot image at 0 and a kernel at 1M of the flash type on the chip's way; both read back from the flash. */
	private CommonComposite burnsBootAndKernel(String chip, String way, String flashType, int bootSize, int kernelSize) throws Exception {
		CommonComposite tab = open(chip, way);
		byte[] boot = write("boot.bin", random(bootSize)), kernel = write("kernel.bin", random(kernelSize));
		table(tab, part("fastboot", flashType, "none", "0", "1M", "boot.bin"), part("kernel", flashType, "none", "1M", "1M", "kernel.bin"));
		assertEquals(INFO, press(tab, "burnButton"), way);
		assertArrayEquals(boot, flash(0, boot.length));
		assertArrayEquals(kernel, flash(M, kernel.length));
		return tab;
	}

	/**
	 * The CAM line's offline jobs: the burning image of the checked partitions (the tab's worker,
	 * as its Create button runs it after the file dialog) and the production USB package holding it.
	 */
	@Test
	void createImageAndUsbPackage() throws Exception {
		CommonComposite tab = open("Branch12_A", Messages.FastbootView_TransferWay_Serial);
		byte[] boot = write("boot.bin", random(3000)), kernel = write("kernel.bin", random(70000));
		byte[] raw = random(8 * 4096);
		write("rootfs.img", sparse(raw, 2, 0x5A));
		table(tab, part("fastboot", "emmc", "none", "0", "1M", "boot.bin"), part("kernel", "emmc", "none", "1M", "1M", "kernel.bin"),
				part("rootfs", "emmc", "ext3/4", "3M", "1M", "rootfs.img"));
		byte[] expected = new byte[4 * M];
		Arrays.fill(expected, (byte) 0xFF);
		System.arraycopy(boot, 0, expected, 0, boot.length);
		System.arraycopy(kernel, 0, expected, M, kernel.length);
		System.arraycopy(raw, 0, expected, 3 * M, raw.length);
		Arrays.fill(expected, 3 * M + raw.length, 3 * M + raw.length + 2 * 4096, (byte) 0x5A);

		Path image = dir.resolve("burn.img");
		CommonBurnerWorker worker = ((CommonBurner) tab.getBurner()).getBurnerWorker();
		worker.setProgressMonitor(tab.getProgressMonitor());
		assertTrue(worker.createImage(new NullProgressMonitor(), image.toFile(), ((CommonBurner) tab.getBurner()).getChildren(), false));
		assertArrayEquals(expected, Files.readAllBytes(image));

		Method usb = PartitionComposite.class.getDeclaredMethod("handleCreateProUsb", IFastbootProgressMonitor.class, String.class, String.class);
		usb.setAccessible(true);
		Display.getDefault().asyncExec(() -> {
			try {
				usb.invoke(tab, tab.getProgressMonitor(), dir.toString(), "pro_usb.zip");
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals(INFO, result());
		try (ZipFile zip = new ZipFile(dir.resolve("pro_usb.zip").toFile())) {
			assertArrayEquals(expected, zip.getInputStream(zip.getEntry("pro_usb.img")).readAllBytes());
		}
	}

	/** Makes the chip current, chooses the transfer way and takes the PC's settings (Reload). */
	private CommonComposite open(String chip, String way) throws Exception {
		FastbootView view = BurnTabs.open(chip);
		BurnTabs.way(view, way);
		CommonComposite tab = BurnTabs.tab(view, CommonComposite.class);
		UI.run(() -> {
			BurnTabs.find(view.getTabFolder().getShell(), Button.class, Messages.FastbootView_Reload)
					.notifyListeners(SWT.Selection, new Event());
			// the PC's subnet mask is not found on this system; the user types it
			FastbootView.getBurnContext().getBoardConfig().setSubnetMask("255.255.255.0");
		});
		return tab;
	}

	private void table(CommonComposite tab, String... parts) throws Exception {
		Path xml = dir.resolve("table.xml");
		Files.writeString(xml, "<?xml version=\"1.0\" encoding=\"GB2312\"?>\n<Partition_Info>\n" + String.join("\n", parts)
				+ "\n</Partition_Info>\n");
		UI.call(() -> {
			Text text = (Text) get(tab, "tableFileText");
			text.setText(xml.toString());
			text.notifyListeners(SWT.DefaultSelection, new Event());
			return null;
		});
	}

	private static String part(String name, String flash, String fs, String start, String length, String file) {
		return String.format("<Part Sel=\"1\" PartitionName=\"%s\" FlashType=\"%s\" FileSystem=\"%s\" Start=\"%s\" Length=\"%s\" SelectFile=\"%s\"/>",
				name, flash, fs, start, length, file);
	}

	/** Checks the table's rows as given, in order, as clicks in the check column do. */
	private void check(CommonComposite tab, boolean... rows) throws Exception {
		UI.call(() -> {
			CheckboxTableViewer viewer = (CheckboxTableViewer) get(tab, "itemViewer");
			for (int i = 0; i < rows.length; i++) {
				((PartitionItem) viewer.getElementAt(i)).setChecked(rows[i]);
			}
			tab.refreshUiPartitionTable();
			return null;
		});
	}

	/**
	 * Presses the button and closes the dialog the job ends with (or that refuses it): the
	 * information title, else the title and message.
	 */
	private String press(CommonComposite tab, String button) throws Exception {
		Button b = (Button) UI.call(() -> get(tab, button));
		Display.getDefault().asyncExec(() -> b.notifyListeners(SWT.Selection, new Event()));
		return result();
	}

	private static String result() throws Exception {
		for (int i = 0; i < 1800; i++) {
			String text = UI.call(() -> {
				for (Shell s : Display.getDefault().getShells()) {
					String title = s.getText();
					if (Arrays.asList(INFO, Messages.FASTBOOT_ERROR_Title, Messages.FASTBOOT_WARNING_Title).contains(title)) {
						String message = "";
						for (Control c : s.getChildren()) {
							message = c instanceof Label && !((Label) c).getText().isEmpty() ? ((Label) c).getText() : message;
						}
						s.close();
						return title.equals(INFO) ? INFO : title + ": " + message;
					}
				}
				return null;
			});
			if (text != null) {
				return text;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("the job showed no result");
	}

	private byte[] write(String name, byte[] content) throws Exception {
		Files.write(dir.resolve(name), content);
		return content;
	}

	private static byte[] flash(long offset, int length) throws Exception {
		try (RandomAccessFile f = new RandomAccessFile(BurnTabs.flashImage().toFile(), "r")) {
			byte[] b = new byte[length];
			f.seek(offset);
			f.readFully(b);
			return b;
		}
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		new Random(n).nextBytes(b);
		return b;
	}

	/** An Android sparse image of 4 KiB blocks: raw, then fillBlocks blocks of the fill byte. */
	private static byte[] sparse(byte[] raw, int fillBlocks, int fill) {
		ByteBuffer b = ByteBuffer.allocate(28 + 12 + raw.length + 16).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0xED26FF3A).putShort((short) 1).putShort((short) 0).putShort((short) 28).putShort((short) 12);
		b.putInt(4096).putInt(raw.length / 4096 + fillBlocks).putInt(2).putInt(0);
		b.putShort((short) 0xCAC1).putShort((short) 0).putInt(raw.length / 4096).putInt(12 + raw.length).put(raw);
		b.putShort((short) 0xCAC2).putShort((short) 0).putInt(fillBlocks).putInt(16).putInt(fill * 0x01010101);
		return b.array();
	}

	private static Object get(Object owner, String name) throws Exception {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// declared further up
			}
		}
		throw new NoSuchFieldException(name);
	}
}
