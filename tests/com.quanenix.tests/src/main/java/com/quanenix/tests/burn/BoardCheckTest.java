package com.quanenix.tests.burn;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.Activator;
import com.quanenix.burn.Messages;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.ui.burners.BoardCheckComposite;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.burn.views.LightView;
import com.quanenix.tests.UI;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The board check of Branch12_A waits for the board's start-up text and reports it; the light view
 * lamps of the bootrom, DDR and flash steps turn green. Branch3's, without lamps, reports the text.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class BoardCheckTest {

	@AfterAll
	static void restore() throws Exception {
		BurnTabs.open("Branch14_B");
	}

	/** Branch3 offers the board check without lamps: it reports the board's start-up text (runs first, no lamp state stored yet). */
	@Test
	void checksABoardWhoseChipHasNoLamps() throws Exception {
		FastbootEvent event = check(BurnTabs.open("Branch3"));
		assertTrue(event.isSuccess() && event.getMessage().contains("SDK Version:"), event.getMessage());
	}

	@Test
	void reportsTheBootTextAndLightsTheLamps() throws Exception {
		FastbootEvent event = check(BurnTabs.open("Branch12_A"));
		assertTrue(event.isSuccess());
		assertTrue(event.getMessage().contains("Boot Media: EMMC") && event.getMessage().contains("Reg Name:")
				&& event.getMessage().contains("SDK Version:"), event.getMessage());
		LightView lights = UI.call(() -> (LightView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(LightView.ID));
		assertNotNull(lights);
		Image green = UI.call(() -> Activator.getImage("icons/green_light.png"));
		assertSame(green, UI.call(() -> lights.getBootromLbl().getImage()));
		assertSame(green, UI.call(() -> lights.getDdrInitLbl().getImage()));
		assertSame(green, UI.call(() -> lights.getFastbootStartLbl().getImage()));
		assertSame(green, UI.call(() -> lights.getEmmcFlash().getImage()));
	}

	/** Presses the board check over the serial line and waits for its job. */
	private static FastbootEvent check(FastbootView view) throws Exception {
		BurnTabs.way(view, Messages.FastbootView_TransferWay_Serial);
		BoardCheckComposite tab = BurnTabs.tab(view, BoardCheckComposite.class);
		return BurnTabs.job(() -> BurnTabs.find(tab, org.eclipse.swt.widgets.Button.class,
				Messages.BoardCheckComposite_CheckBorad_Button).notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event()));
	}
}
