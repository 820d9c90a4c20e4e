/*
 * Writes the nine ASCII digits "123456789" to a temporary file, opens the checksum tab of
 * Branch14_B and runs one checksum job per algorithm through the shared BurnTabs helpers, reading
 * each result back from the tab's second text field.
 */
package com.quanenix.tests.burn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.ui.burners.CheckSumComposite;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.tests.UI;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

/**
 * The checksum tab shows the cumulative byte sum (8 hex digits) or the CRC-16/XMODEM (4 hex
 * digits) of a file.
 */
class CheckSumTest {

	@Test
	void showsTheSumAndTheCrc16OfAFile() throws Exception {
		Path file = Files.createTempFile("sum", ".bin");
		Files.write(file, "123456789".getBytes(StandardCharsets.US_ASCII));
		FastbootView view = BurnTabs.open("Branch14_B");
		CheckSumComposite tab = BurnTabs.tab(view, CheckSumComposite.class);
		// The byte sum of '1' to '9' is 0x31 + 0x32 + … + 0x39 = 477 = 0x1dd, shown zero-padded to
		// eight hex digits.
		assertEquals("0x000001dd", checksum(tab, file, "CUMULATIVE_SUM"));
		// "123456789" is the usual check string for CRC algorithms, and its CRC-16/XMODEM is
		// 0x31c3.
		assertEquals("0x31c3", checksum(tab, file, "CRC16"));
	}

	/**
	 * Puts the path in the first text field and the algorithm as the combo's text, then presses
	 * the button labelled with the tab's title inside BurnTabs.job. That call waits for the
	 * finished event and closes the result dialog, so the second text field is read only after the
	 * job has ended.
	 */
	private static String checksum(CheckSumComposite tab, Path file, String algorithm) throws Exception {
		UI.run(() -> {
			BurnTabs.texts(tab).get(0).setText(file.toString());
			BurnTabs.find(tab, Combo.class, null).setText(algorithm);
		});
		FastbootEvent event = BurnTabs.job(() -> BurnTabs.find(tab, Button.class, Messages.FastbootView_TabCheckSum)
				.notifyListeners(SWT.Selection, new Event()));
		assertTrue(event.isSuccess());
		return UI.call(() -> BurnTabs.texts(tab).get(1).getText());
	}
}
