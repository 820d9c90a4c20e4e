package com.quanenix.tests.burn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.ui.burners.AddressComposite;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.tests.UI;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The "burn by address" tab of Branch14_B writes a file into the board's flash at an address,
 * over the serial line, over JTAG (the board booted by the JTAG adapter at the chosen rate), over
 * the network and through a serial-port server on 127.0.0.1; over the network it also reads the
 * area back, erases it and erases the whole flash.
 */
class AddressBurnTest {

	@AfterAll
	static void restore() throws Exception {
		BurnTabs.boardSetting("BOARD_MEDIA", "");
		BurnTabs.boardSetting("BOARD_FLASH_SIZE", "");
		BurnTabs.open("Branch14_B");
	}

	/** Chooses the way; with a port, the board config names the serial-port server there. */
	private static AddressComposite open(String way, int port) throws Exception {
		FastbootView view = BurnTabs.open("Branch14_B");
		BurnTabs.way(view, way);
		BoardConfig board = FastbootView.getBurnContext().getBoardConfig();
		board.setSocket(port != 0);
		board.setSerialServerIp("127.0.0.1");
		board.setSerialServerPort((short) port);
		CommonBurner.isSocketTransfer = port != 0;
		return BurnTabs.tab(view, AddressComposite.class);
	}

	/** Fills the area fields (no programmer file) and presses the job's button. */
	private static FastbootEvent press(AddressComposite tab, String button, String flash, Path file, long address, String length)
			throws Exception {
		UI.run(() -> {
			List<Text> texts = BurnTabs.texts(tab);
			BurnTabs.find(tab, Combo.class, null).setText(flash);
			texts.get(0).setText("");
			texts.get(1).setText(file.toString());
			texts.get(2).setText("0x" + Long.toHexString(address));
			texts.get(3).setText(length);
		});
		return BurnTabs.job(() -> BurnTabs.find(tab, Button.class, button).notifyListeners(SWT.Selection, new Event()));
	}

	/** Burns random bytes at the address into the eMMC; returns them once the job succeeded. */
	private static byte[] burnAt(AddressComposite tab, long address) throws Exception {
		byte[] data = new byte[40000];
		new Random(address).nextBytes(data);
		Path file = Files.createTempFile("area", ".bin");
		Files.write(file, data);
		FastbootEvent event = press(tab, Messages.BurnComposite_Burn_Text, "emmc", file, address, "64K");
		assertTrue(event.isSuccess(), String.valueOf(event.getMessage()));
		return data;
	}

	private static void assertFlashHolds(Path image, long address, byte[] data) throws Exception {
		byte[] written = new byte[data.length];
		try (RandomAccessFile flash = new RandomAccessFile(image.toFile(), "r")) {
			flash.seek(address);
			flash.readFully(written);
		}
		assertArrayEquals(data, written);
	}

	/** The console names the burnt area by its file, not "null". */
	@Test
	void burnsAFileAtAnAddressOverTheSerialLine() throws Exception {
		Path log = Paths.get(ToolUtils.getInstallPath(), "logs", "BurnTool.log");
		int logged = Files.readAllBytes(log).length;
		assertFlashHolds(BurnTabs.flashImage(), 0x300000, burnAt(open(Messages.FastbootView_TransferWay_Serial, 0), 0x300000));
		byte[] output = Files.readAllBytes(log);
		assertTrue(new String(output, logged, output.length - logged).matches("(?s).*Partition area\\S*\\.bin burnt successfully!.*"));
	}

	/**
	 * The rate chosen in the view reaches the JTAG adapter; while the JTAG page's test signal runs,
	 * the adapter cannot boot the board.
	 */
	@Test
	void burnsAFileAtAnAddressOverJtagAtTheChosenRate() throws Exception {
		AddressComposite tab = open(Messages.FastbootView_TransferWay_JTAG, 0);
		signalTest(Messages.JTAGPreferencePage_Start);
		FastbootEvent event = press(tab, Messages.BurnComposite_Burn_Text, "emmc", Files.createTempFile("area", ".bin"), 0x500000, "64K");
		signalTest(Messages.JTAGPreferencePage_Stop);
		assertFalse(event.isSuccess());
		assertTrue(event.getMessage().contains(Messages.ERROR_INFO_Start_JTAG), event.getMessage());

		UI.run(() -> {
			Combo rate = UI.all(FastbootViewTest.group(tab.getShell(), Messages.FastbootView_JTAGConfig), Combo.class).get(0);
			rate.select(rate.indexOf("2M"));
			rate.notifyListeners(SWT.Selection, new Event());
		});
		Path log = Paths.get(ToolUtils.getInstallPath(), "logs", "BurnTool.log");
		int logged = Files.readAllBytes(log).length;
		assertFlashHolds(BurnTabs.flashImage(), 0x500000, burnAt(tab, 0x500000));
		byte[] output = Files.readAllBytes(log);
		assertTrue(new String(output, logged, output.length - logged).contains("JTAG clock: 2000 kHz"));
	}

	/** Presses the button of the JTAG preference page's test signal. */
	private static void signalTest(String button) throws Exception {
		Shell page = FastbootViewTest.preferences("com.quanenix.burn.preferences.JTAGPreferencePage");
		UI.run(() -> {
			FastbootViewTest.press(UI.button(page, button));
			page.close();
		});
	}

	/**
	 * On NAND over the network (TFTP both ways): the area burnt, read back into a file, erased, then
	 * the whole flash erased.
	 */
	@Test
	void burnsReadsBackAndErasesAnAreaOverTheNetwork() throws Exception {
		BurnTabs.boardSetting("BOARD_MEDIA", "nand");
		BurnTabs.boardSetting("BOARD_FLASH_SIZE", "0x400000");
		AddressComposite tab = open(Messages.FastbootView_TransferWay_Net, 0);
		UI.run(() -> {
			BurnTabs.find(tab.getShell(), Button.class, Messages.FastbootView_Reload).notifyListeners(SWT.Selection, new Event());
			// the PC's subnet mask is not found on this system; the user types it
			FastbootView.getBurnContext().getBoardConfig().setSubnetMask("255.255.255.0");
		});
		byte[] data = new byte[100000];
		new Random(3).nextBytes(data);
		Path file = Files.createTempFile("area", ".bin");
		Files.write(file, data);
		assertTrue(press(tab, Messages.BurnComposite_Burn_Text, "nand", file, 0x100000, "0x20000").isSuccess());
		assertArrayEquals(data, BurnTabs.flash(0x100000, data.length));

		Path upload = file.resolveSibling(file.getFileName() + ".up");
		assertTrue(press(tab, Messages.BurnComposite_Upload_Text, "nand", upload, 0x100000, "0x20000").isSuccess());
		assertArrayEquals(BurnTabs.flash(0x100000, 0x20000), Files.readAllBytes(upload));

		byte[] blank = new byte[0x400000];
		Arrays.fill(blank, (byte) 0xFF);
		assertTrue(press(tab, Messages.BurnComposite_Erase_Text, "nand", upload, 0x100000, "0x10000").isSuccess());
		assertArrayEquals(Arrays.copyOf(blank, 0x10000), BurnTabs.flash(0x100000, 0x10000));
		assertArrayEquals(Arrays.copyOfRange(data, 0x10000, data.length), BurnTabs.flash(0x110000, data.length - 0x10000));
		assertTrue(press(tab, Messages.EmmcComposite_EmmcEraseAll, "nand", upload, 0x100000, "0x10000").isSuccess());
		assertArrayEquals(blank, BurnTabs.flash(0, blank.length));
	}

	/** The board config names the serial-port server stand-in (a TCP front end to its own board). */
	@Test
	void burnsAFileAtAnAddressThroughTheSerialPortServer() throws Exception {
		Path image = Files.createTempFile("server", ".img");
		int port = 20000 + (int) (ProcessHandle.current().pid() % 10000);
		ProcessBuilder builder = new ProcessBuilder(ToolUtils.getInstallPath() + "Resources/Common/qxserialserver",
				String.valueOf(port)).inheritIO();
		builder.environment().put("BOARD_FLASH", image.toString());
		builder.environment().put("BOARD_FLASH_SIZE", "0x1000000");
		Process server = builder.start();
		try {
			Thread.sleep(500);
			assertFlashHolds(image, 0x200000, burnAt(open(Messages.FastbootView_TransferWay_Serial, port), 0x200000));
		} finally {
			CommonBurner.isSocketTransfer = false;
			FastbootView.getBurnContext().getBoardConfig().setSocket(false);
			server.destroy();
		}
	}
}
