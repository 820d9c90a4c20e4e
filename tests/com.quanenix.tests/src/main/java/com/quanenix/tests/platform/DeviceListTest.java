/*
 * Tests the chip list of the DeviceManager singleton, both through the Update chip list dialog and
 * directly. The dialog test appends a list with two chips, one already stored, and checks the
 * merged order, the merged tools and the switch-device menu. It then sees a list lacking a
 * production line refused, with the dialog left open. The replace test expects only the file's
 * chips to remain and refuses plain text and a list with an internal DOCTYPE. The listener test
 * checks that a known chip is passed, an unknown name gives null, and a throwing listener does not
 * stop the next. After each test the shipped chips.xml is loaded back and the earlier device
 * selected again.
 */
package com.quanenix.tests.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quanenix.platform.api.IDeviceChangedListener;
import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.internal.MenuUtils;
import com.quanenix.tests.UI;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Device menu > Update chip list, and the chip list rules of DeviceManager: replace or append, a
 * malformed file refused, the device listeners.
 */
class DeviceListTest {

	private final IDeviceManager devices = DeviceManager.getInstance();

	/**
	 * Read when the test instance is built, before any test changes the device, so the cleanup can
	 * select it again.
	 */
	private final String current = devices.getCurrentDevice();

	@AfterEach
	void restoreTheShippedList() throws Exception {
		UI.call(() -> {
			// The shipped list is chips.xml at the install location; true is the flag the replace
			// test also passes, which leaves only the file's chips.
			devices.updateDevices(new File(Platform.getInstallLocation().getURL().getFile(), "chips.xml"), true, false);
			devices.setCurrentDevice(current);
			// The device menu is rebuilt so that it lists the restored chips for later tests.
			MenuUtils.refreshDeviceMenu();
			return null;
		});
	}

	@Test
	void theDialogAddsAChipListAndTheDeviceMenuShowsItAMalformedListIsRefused() throws Exception {
		ActionContributionItem update = (ActionContributionItem) Dialogs.menu("device", "com.quanenix.updateDeviceList");
		Shell dialog = Dialogs.open(update.getAction()::run, Messages.UpdateDeviceDialog_0);
		String added = chipList("<chips id='C02' name='Branch14_B' productionLine='STB'>"
				+ "<tool id='NewTool' name='NewTool'/></chips><chips id='C09' name='TestChip' productionLine='STB'/>");
		UI.run(() -> {
			// The mode chosen here merges the file with the stored list, as the five names
			// expected below show.
			Dialogs.choose(dialog, Messages.UpdateDeviceDialog_3);
			UI.all(dialog, Text.class).get(0).setText(added);
		});
		Dialogs.pressDefault(dialog);
		Dialogs.waitClosed(dialog);

		// the file's chips come first; a chip it shares with the stored list keeps the stored tools too
		assertEquals(Arrays.asList("Branch14_B", "TestChip", "Branch3", "Branch12_A", "Branch7"), names());
		// NewTool from the file comes ahead of the two tools Branch14_B already had.
		assertEquals(Arrays.asList("NewTool", "BurnTool", "LoaderBinTool"),
				DeviceManager.getCurrentChips().getSuitableToolIDs("Branch14_B"));
		// The new chip must appear in the switch-device submenu under its name prefixed with
		// com.quanenix.device.
		assertNotNull(((MenuManager) Dialogs.menu("device", "switchDevice")).find("com.quanenix.device.TestChip"));
		// Adding chips leaves the current device as it was.
		assertEquals(current, devices.getCurrentDevice());

		// a chip without its production line breaks the schema: an error, the dialog stays, nothing changes
		String broken = chipList("<chips id='C10' name='Broken'/>");
		Shell again = Dialogs.open(update.getAction()::run, Messages.UpdateDeviceDialog_0);
		UI.run(() -> UI.all(again, Text.class).get(0).setText(broken));
		Dialogs.pressDefault(again);
		// The error box is modal and must be answered before the dialog's state can be checked.
		Dialogs.answer(Messages.UpdateDeviceDialog_9);
		assertFalse(UI.call(again::isDisposed));
		UI.run(again::close);
		// Still the five chips from the merge above.
		assertEquals(5, names().size());
	}

	@Test
	void replaceKeepsOnlyTheFileAndAFileThatIsNoChipListIsRefused() throws Exception {
		String twoChips = chipList("<chips id='C02' name='Branch14_B' productionLine='STB'/>"
				+ "<chips id='C09' name='TestChip' productionLine='CAM'><tool id='BurnTool' name='BurnTool' param='-x'/></chips>");
		UI.call(() -> {
			// With true as the second argument the list is replaced: the file's two chips are all
			// that remain, and TestChip's tool keeps its param.
			devices.updateDevices(new File(twoChips), true, false);
			return null;
		});
		assertEquals(Arrays.asList("Branch14_B", "TestChip"), names());
		assertEquals("-x", devices.findChipByName("TestChip").getToolList().get(0).getParam());

		// Plain text is not XML at all; the call must throw, and the names check below shows
		// nothing changed.
		File notAList = Files.writeString(Files.createTempFile("chips", ".xml"), "chip list").toFile();
		assertThrows(Exception.class, () -> devices.updateDevices(notAList, false, false));
		// A DOCTYPE with an internal entity declaration is refused too, even in replace mode.
		File withDoctype = Files.writeString(Files.createTempFile("chips", ".xml"),
				"<!DOCTYPE chips [<!ENTITY x 'y'>]><chips/>").toFile();
		assertThrows(Exception.class, () -> devices.updateDevices(withDoctype, true, false));
		assertEquals(Arrays.asList("Branch14_B", "TestChip"), names());
	}

	@Test
	void listenersGetTheChipOrNullAndAFailingOneDoesNotStopTheOthers() throws Exception {
		List<Chip> seen = new ArrayList<>();
		// Registered before the recording listener; the test expects the recording one to be
		// reached despite this exception.
		IDeviceChangedListener failing = chip -> {
			throw new IllegalStateException("listener failed on purpose");
		};
		IDeviceChangedListener recording = seen::add;
		devices.addDeviceChangedListener(failing);
		devices.addDeviceChangedListener(recording);
		try {
			// A known name reaches the listeners as its Chip, and an unknown name as null.
			UI.run(() -> devices.setCurrentDevice("Branch3"));
			UI.run(() -> devices.setCurrentDevice("NoSuchChip"));
		} finally {
			devices.removeDeviceChangedListener(failing);
			devices.removeDeviceChangedListener(recording);
		}
		assertEquals(2, seen.size());
		assertEquals("Branch3", seen.get(0).getName());
		assertNull(seen.get(1));
		// Both listeners are removed by now, so this switch must not be recorded and seen stays at
		// two entries.
		UI.run(() -> devices.setCurrentDevice("Branch3"));
		assertEquals(2, seen.size());
	}

	/**
	 * Takes the part of each record after the first @ and before any second one, so "a@b" gives
	 * "b"; a record without @ would throw ArrayIndexOutOfBoundsException.
	 */
	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (String record : devices.getAllDevices()) {
			names.add(record.split("@")[1]);
		}
		return names;
	}

	/**
	 * Wraps the chip elements in an XML declaration and a chips root, writes them to a new
	 * temporary file and returns its absolute path as text, for the dialog's field or for new
	 * File.
	 */
	static String chipList(String chips) throws Exception {
		return Files.writeString(Files.createTempFile("chips", ".xml"),
				"<?xml version='1.0' encoding='UTF-8'?><chips>" + chips + "</chips>").toAbsolutePath().toString();
	}
}
