package com.quanenix.tests.burn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.quanenix.burn.Messages;
import com.quanenix.burn.ui.burners.DdrComposite;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.tests.UI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The DDR tab of Branch12_A serves the board's usbtftp requests over USB from a directory: the
 * board gets a file into its RAM and puts part of its RAM back as another file, until stopped.
 */
class DdrTest {

	@AfterAll
	static void restore() throws Exception {
		BurnTabs.open("Branch14_B");
	}

	@Test
	void servesTheBoardsGetAndPutRequests() throws Exception {
		Path dir = Files.createTempDirectory("ddr");
		byte[] data = new byte[0x3000];
		new Random(7).nextBytes(data);
		Files.write(dir.resolve("a.bin"), data);
		BurnTabs.boardSetting("BOARD_USBTFTP", "get 0x80100000 a.bin;put 0x80100000 b.bin 0x2000");
		FastbootView view = BurnTabs.open("Branch12_A");
		BurnTabs.way(view, Messages.FastbootView_TransferWay_UsbNonNude);
		DdrComposite tab = BurnTabs.tab(view, DdrComposite.class);
		UI.run(() -> BurnTabs.texts(tab).get(0).setText(dir.toString()));
		BurnTabs.click(tab, Messages.DdrComposite_StartBurn);
		Path put = dir.resolve("b.bin");
		for (int i = 0; i < 300 && !(Files.exists(put) && Files.size(put) == 0x2000); i++) {
			Thread.sleep(100);
		}
		BurnTabs.job(() -> BurnTabs.find(tab, org.eclipse.swt.widgets.Button.class, IDialogConstants.STOP_LABEL)
				.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event()));
		assertArrayEquals(Arrays.copyOf(data, 0x2000), Files.readAllBytes(put));
	}
}
