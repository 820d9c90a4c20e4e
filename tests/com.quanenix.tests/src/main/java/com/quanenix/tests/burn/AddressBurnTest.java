package com.quanenix.tests.burn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
import java.util.List;
import java.util.Random;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The "burn by address" tab of Branch14_B writes a file into the board's eMMC at an address, over
 * the serial line, over JTAG (the board booted by the JTAG adapter at the chosen rate) and through
 * a serial-port server on 127.0.0.1.
 */
class AddressBurnTest {

	@AfterAll
	static void restore() throws Exception {
		BurnTabs.open("Branch14_B");
	}

	private static byte[] burnAt(String way, long address) throws Exception {
		return burnAt(way, address, 0);
	}

	/** With a port, the board config names the serial-port server there. */
	private static byte[] burnAt(String way, long address, int port) throws Exception {
		FastbootView view = BurnTabs.open("Branch14_B");
		BurnTabs.way(view, way);
		BoardConfig board = FastbootView.getBurnContext().getBoardConfig();
		board.setSocket(port != 0);
		board.setSerialServerIp("127.0.0.1");
		board.setSerialServerPort((short) port);
		CommonBurner.isSocketTransfer = port != 0;
		AddressComposite tab = BurnTabs.tab(view, AddressComposite.class);
		byte[] data = new byte[40000];
		new Random(address).nextBytes(data);
		Path file = Files.createTempFile("area", ".bin");
		Files.write(file, data);
		UI.run(() -> {
			List<Text> texts = BurnTabs.texts(tab);
			BurnTabs.find(tab, Combo.class, null).setText("emmc");
			texts.get(0).setText("");
			texts.get(1).setText(file.toString());
			texts.get(2).setText("0x" + Long.toHexString(address));
			texts.get(3).setText("64K");
		});
		FastbootEvent event = BurnTabs.job(() -> BurnTabs.find(tab, org.eclipse.swt.widgets.Button.class,
				Messages.BurnComposite_Burn_Text).notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event()));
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

	@Test
	void burnsAFileAtAnAddressOverTheSerialLine() throws Exception {
		assertFlashHolds(BurnTabs.flashImage(), 0x300000, burnAt(Messages.FastbootView_TransferWay_Serial, 0x300000));
	}

	@Test
	void burnsAFileAtAnAddressOverJtag() throws Exception {
		assertFlashHolds(BurnTabs.flashImage(), 0x500000, burnAt(Messages.FastbootView_TransferWay_JTAG, 0x500000));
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
			assertFlashHolds(image, 0x200000, burnAt(Messages.FastbootView_TransferWay_Serial, 0x200000, port));
		} finally {
			CommonBurner.isSocketTransfer = false;
			FastbootView.getBurnContext().getBoardConfig().setSocket(false);
			server.destroy();
		}
	}
}
