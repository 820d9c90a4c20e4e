package com.quanenix.tests.burn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.ui.burners.BadCheckComposite;
import com.quanenix.burn.views.FastbootView;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The bad-block tab of Branch3 lists the bad blocks of a NAND board over the serial line, and
 * scrubs the NAND (the board's prompt to confirm answered): it reads blank after. Branch7 does both
 * on its I2C ways (run first: the serial run then leaves the board as the next classes expect).
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class BadBlockTest {

	@AfterAll
	static void restore() throws Exception {
		BurnTabs.boardSetting("BOARD_MEDIA", "emmc");
		BurnTabs.boardSetting("BOARD_FLASH_SIZE", "");
		BurnTabs.open("Branch14_B");
	}

	private static FastbootEvent press(BadCheckComposite tab, String button) throws Exception {
		return BurnTabs.job(() -> BurnTabs.find(tab, Button.class, button).notifyListeners(SWT.Selection, new Event()));
	}

	@Test
	void listsTheBadBlocksAndScrubsTheNandOverTheSerialLine() throws Exception {
		BurnTabs.boardSetting("BOARD_MEDIA", "nand");
		BurnTabs.boardSetting("BOARD_FLASH_SIZE", "0x400000");
		FastbootView view = BurnTabs.open("Branch3");
		BurnTabs.way(view, Messages.FastbootView_TransferWay_Serial);
		BadCheckComposite tab = BurnTabs.tab(view, BadCheckComposite.class);
		FastbootEvent event = press(tab, Messages.BadCheckComposite_CheckButton_Text);
		assertTrue(event.isSuccess() && event.getMessage().contains("Device 0 bad blocks:"), event.getMessage());

		event = press(tab, Messages.BadCheckComposite_EraseButton_Text);
		assertTrue(event.isSuccess() && event.getMessage().contains("100% complete"), event.getMessage());
		byte[] blank = new byte[0x400000];
		Arrays.fill(blank, (byte) 0xFF);
		assertArrayEquals(blank, BurnTabs.flash(0, blank.length));
	}

	/** Branch7's I2C ways: the check over the I2C bootrom (the board's answer after its boot text) and the scrub over USB to I2C find the NAND the board booted from. */
	@Test
	void checksAndScrubsTheNandOverI2c() throws Exception {
		BurnTabs.boardSetting("BOARD_MEDIA", "nand");
		BurnTabs.boardSetting("BOARD_FLASH_SIZE", "0x400000");
		FastbootView view = BurnTabs.open("Branch7");
		BurnTabs.way(view, Messages.FastbootView_TransferWay_I2cBootrom);
		BadCheckComposite tab = BurnTabs.tab(view, BadCheckComposite.class);
		FastbootEvent event = press(tab, Messages.BadCheckComposite_CheckButton_Text);
		assertTrue(event.isSuccess() && event.getMessage().matches("(?s).*Boot from NAND.*Device 0 bad blocks.*"), event.getMessage());

		BurnTabs.way(view, Messages.FastbootView_TransferWay_Usb2I2c);
		event = press(tab, Messages.BadCheckComposite_EraseButton_Text);
		assertTrue(event.isSuccess() && event.getMessage().contains("100% complete"), event.getMessage());
	}
}
