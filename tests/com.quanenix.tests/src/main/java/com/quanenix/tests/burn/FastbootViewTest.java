/*
 * Drives the burn view through its real widgets: tests pick chips from the device menu, press
 * radios and buttons, type into the board address editors and the preference pages, then check the
 * widgets, the static BurnContext and FastbootPreferences.CONFIG. The tests share workbench state.
 * remember() records the log length, the four editors' shown values and six stored settings before
 * each test. restoreAndNoErrorLogged() switches back to Branch14_B, retypes and resets those
 * values, and fails if the log gained an error entry. Widget work goes through UI.run and UI.call
 * on the UI thread. Blocking dialogs are opened with asyncExec and found by their title.
 */
package com.quanenix.tests.burn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.Messages;
import com.quanenix.burn.consoles.FastbootConsoleFactory;
import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.unknown.UDProperties;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.ui.BurnComposite;
import com.quanenix.burn.utilitily.IPUtils;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.burn.views.LightView;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.WelcomeView;
import com.quanenix.platform.ui.internal.PerspectiveUtil;
import com.quanenix.tests.UI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quanenix.tftp.tool.TFTPService;

/**
 * The burn perspective on the current chip (Branch14_B): each job of FastbootView driven through
 * its own widgets, with settings pointed at this machine; chips and settings changed are restored.
 */
class FastbootViewTest {

	/**
	 * The same id is compared with the active page's perspective in the welcome test.
	 */
	private static final String PERSPECTIVE = "com.quanenix.burn.perspectives.FastbootPerspective";

	/**
	 * Order is IP, mask, gateway, MAC. It matches board()'s parameters and the indexes into shown
	 * used when restoring.
	 */
	private static final String[] EDITORS = { Messages.FastbootView_IPAddress, Messages.FastbootView_SubnetMask,
			Messages.FastbootView_Gateway, Messages.FastbootView_MacAddress };
	/**
	 * Log size before the test; the after-step checks only the text past this point.
	 */
	private long logStart;
	private final List<String> shown = new ArrayList<>();
	private final FastbootPreferences.Config config = FastbootPreferences.CONFIG;
	/**
	 * Client IP, netmask, gateway, MAC, server IP and serial, in the order the restore step sets
	 * them back.
	 */
	private String[] stored;

	@BeforeEach
	void remember() throws Exception {
		// Zero when there is no log yet, so the whole log later counts as new.
		logStart = Files.exists(LOG) ? Files.size(LOG) : 0;
		Composite area = area();
		for (String editor : EDITORS) {
			shown.add(shown(area, editor));
		}
		stored = new String[] { config.getClientIP(), config.getClientNetmask(), config.getClientGateway(),
				config.getClientMac(), config.getServerIP(), config.getSerial() };
	}

	@AfterEach
	void restoreAndNoErrorLogged() throws Exception {
		// The chip is switched back first so that area() finds the Branch14_B layout the shown
		// values were read from.
		chip("Branch14_B");
		board(area(), shown.get(0), shown.get(1), shown.get(2), shown.get(3));
		config.setClientIP(stored[0]);
		config.setClientNetmask(stored[1]);
		config.setClientGateway(stored[2]);
		config.setClientMac(stored[3]);
		config.setServerIP(stored[4]);
		config.setSerial(stored[5]);
		// The (?s) flag lets .* cross lines, so an "!ENTRY <plugin> 4 " header anywhere in the new
		// part fails the test. Severity 4 is IStatus.ERROR, and the log text becomes the failure
		// message.
		String log = Files.exists(LOG) ? Files.readString(LOG).substring((int) logStart) : "";
		assertFalse(log.matches("(?s).*!ENTRY \\S+ 4 .*"), log);
	}

	@Test
	void theViewShowsTheChipsWaysAndTabsAndTheDeviceMenuRebuildsThem() throws Exception {
		Composite area = area();
		assertEquals(BRANCH14_WAYS, ways(area));
		// The default way depends on the chip: Net for Branch14_B, NetNonNude for Branch3 and
		// Serial for Branch7.
		assertEquals(TransferWay.Net, context().getTransferWay());
		assertNotNull(UI.call(() -> group(area, Messages.FastbootView_JTAGConfig)));
		assertTabs("Branch14_B");

		// Each menu switch rebuilds the way radios and the tabs inside the same area, so the same
		// area reference stays valid.
		chip("Branch3");
		assertEquals(Set.of("Serial", "Network", "Network (programmed board)", "JTAG", "JTAG and serial",
				"JTAG and network"), ways(area));
		assertEquals(TransferWay.NetNonNude, context().getTransferWay());
		assertTabs("Branch3");
		assertTrue(tabs().containsAll(Arrays.asList(Messages.FastbootView_TabBoard, Messages.BadCheckTab_Title)));
		chip("Branch7");
		assertEquals(Set.of("Serial", "Network", "Serial (compressed)", "I2C bootrom", "USB to I2C"), ways(area));
		assertEquals(TransferWay.Serial, context().getTransferWay());
		assertNull(UI.call(() -> group(area, Messages.FastbootView_JTAGConfig)));
		assertTabs("Branch7");
		chip("Branch14_B");
		assertEquals(BRANCH14_WAYS, ways(area));
		assertNotNull(UI.call(() -> group(area, Messages.FastbootView_JTAGConfig)));
	}

	@Test
	void aViewOpenedBeforeAnyChipWasChosenTakesTheFirstChip() throws Exception {
		// Closing the perspective and clearing both static chip fields and the current device
		// brings the view back to its state before any chip was chosen. area() then reopens the
		// perspective.
		UI.run(() -> {
			IWorkbenchPage page = page();
			page.closePerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(PERSPECTIVE),
					false, false);
			FastbootView.setBurnContext(null);
			FastbootView.setCurrentChip(null);
			DeviceManager.getInstance().setCurrentDevice("");
		});
		Composite area = area();
		// With no chip, only the Serial radio is visible and the tab folder is empty.
		assertEquals(Set.of("Serial"), ways(area));
		assertEquals(Arrays.asList(), tabs());
		chip("Branch14_B");
		assertEquals(BRANCH14_WAYS, ways(area));
		assertNotNull(UI.call(() -> group(area, Messages.FastbootView_JTAGConfig)));
		assertTabs("Branch14_B");
		// Once a chip is set, the local config takes the serial port and the first server IP.
		assertEquals(port(), context().getLocalConfig().getComPort());
		assertEquals(serverIp(), context().getLocalConfig().getServerIp());
	}

	@Test
	void serialPortsAreListedChosenAndReloaded() throws Exception {
		String port = port();
		Group local = UI.call(() -> group(area(), Messages.FastbootView_LocalPCConfig));
		Combo ports = UI.call(() -> UI.all(local, Combo.class).get(0));
		// Exactly one port is expected: the board's, from BOARD_SERIAL_PORT or ttyBOARD0.
		assertEquals(Arrays.asList(port), UI.call(() -> Arrays.asList(ports.getItems())));
		// The combo is emptied after selecting, so the later asserts show that Reload refills it
		// and keeps the chosen port in the context and the preferences.
		UI.run(() -> {
			ports.select(0);
			ports.notifyListeners(SWT.Selection, new Event());
			ports.removeAll();
			press(UI.button(local, Messages.FastbootView_Reload));
		});
		assertEquals(Arrays.asList(port), UI.call(() -> Arrays.asList(ports.getItems())));
		assertEquals(port, UI.call(ports::getText));
		assertEquals(port, context().getLocalConfig().getComPort());
		assertEquals(port, FastbootPreferences.CONFIG.getSerial());
	}

	@Test
	void theServerIpFillsTheBoardDefaults() throws Exception {
		String server = serverIp();
		// net is the address without its last octet, so "a.b.c.d" gives "a.b.c".
		String net = server.substring(0, server.lastIndexOf('.'));
		Composite area = area();
		UI.run(() -> {
			Combo ips = UI.all(group(area, Messages.FastbootView_LocalPCConfig), Combo.class).get(1);
			assertEquals(Arrays.asList(IPUtils.getServerIps()), Arrays.asList(ips.getItems()));
			ips.select(ips.indexOf(server));
			ips.notifyListeners(SWT.Selection, new Event());
		});
		// Choosing a server IP fills the board IP with net.0 and the gateway with net.1.
		assertEquals(net + ".0", shown(area, Messages.FastbootView_IPAddress));
		assertEquals(net + ".1", shown(area, Messages.FastbootView_Gateway));
		assertEquals(server, context().getLocalConfig().getServerIp());
		assertEquals(server, FastbootPreferences.CONFIG.getServerIP());
		assertEquals(net + ".0", context().getBoardConfig().getIp());
		assertEquals(net + ".1", FastbootPreferences.CONFIG.getClientGateway());
	}

	@Test
	void boardSettingsAreTypedIntoTheModelAndInvalidOnesRefused() throws Exception {
		String server = serverIp();
		String net = server.substring(0, server.lastIndexOf('.'));
		Composite area = area();
		UI.run(() -> {
			Combo ips = UI.all(group(area, Messages.FastbootView_LocalPCConfig), Combo.class).get(1);
			ips.select(ips.indexOf(server));
			ips.notifyListeners(SWT.Selection, new Event());
		});
		board(area, net + ".50", "255.255.255.0", net + ".1", "02:1a:2b:3c:4d:5e");
		BoardConfig board = context().getBoardConfig();
		// toString orders MAC, IP, mask, gateway, which differs from the order of board()'s
		// parameters.
		assertEquals("02:1a:2b:3c:4d:5e," + net + ".50,255.255.255.0," + net + ".1", board.toString());
		assertEquals(net + ".50", FastbootPreferences.CONFIG.getClientIP());
		assertEquals("255.255.255.0", FastbootPreferences.CONFIG.getClientNetmask());
		assertEquals("02:1a:2b:3c:4d:5e", FastbootPreferences.CONFIG.getClientMac());
		// checkBeforeBurn returns null when every check passes; mapping that to "OK" puts the
		// failure message into the assertion otherwise.
		assertEquals("OK", UI.call(() -> checkBeforeBurn() == null ? "OK" : checkBeforeBurn().getMessage()));

		// keys that make a field invalid are refused
		UI.run(() -> {
			// 256 is too large for an octet and "5g" is not hex, so the fields refuse the text and
			// the shown values stay as typed before.
			fields(area, Messages.FastbootView_IPAddress).get(3).setText("256");
			fields(area, Messages.FastbootView_MacAddress).get(5).setText("5g");
		});
		assertEquals(net + ".50", shown(area, Messages.FastbootView_IPAddress));
		assertEquals("02:1a:2b:3c:4d:5e", shown(area, Messages.FastbootView_MacAddress));

		// what the fields allow, the burn's checks refuse
		board(area, net + ".50", "255.255.255.0", net + ".1", "01:1a:2b:3c:4d:5e");
		// "01" as the first MAC byte passes the field editor but fails the burner's check.
		assertEquals(Messages.AbstractBurner_msg_macAddress_is_invalid, UI.call(() -> checkBeforeBurn().getMessage()));
		// A board IP equal to the server IP is refused.
		board(area, server, "255.255.255.0", net + ".1", "02:1a:2b:3c:4d:5e");
		assertEquals(Messages.AbstractBurner_msg_boardip_and_serverip_are_same,
				UI.call(() -> checkBeforeBurn().getMessage()));
		board(area, net + ".50", "255.0.255.0", net + ".1", "02:1a:2b:3c:4d:5e");
		assertEquals(Messages.abstractBurnerMsgSubnetMaskIsError, UI.call(() -> checkBeforeBurn().getMessage()));
	}

	@Test
	void boardConfigsAreSavedAndLoadedThroughTheConfigDialog() throws Exception {
		// Kept so the finally block can put the stored list back.
		String saved = FastbootPreferences.CONFIG.getClientWholeConfig();
		String net = serverIp().substring(0, serverIp().lastIndexOf('.'));
		String first = "02:00:00:00:00:21," + net + ".21,255.255.255.0," + net + ".1";
		String second = "02:00:00:00:00:22," + net + ".22,255.255.0.0," + net + ".2";
		Composite area = area();
		Group boardGroup = UI.call(() -> group(area, Messages.FastbootView_BoardConfig));
		try {
			// Starting from empty, each Save appends ";" and the config, so two configs give
			// ";first;second". The third Save of an unchanged config adds nothing.
			FastbootPreferences.CONFIG.setClientWholeConfig("");
			board(area, net + ".21", "255.255.255.0", net + ".1", "02:00:00:00:00:21");
			UI.run(() -> press(UI.button(boardGroup, Messages.FastbootView_Save)));
			board(area, net + ".22", "255.255.0.0", net + ".2", "02:00:00:00:00:22");
			UI.run(() -> press(UI.button(boardGroup, Messages.FastbootView_Save)));
			UI.run(() -> press(UI.button(boardGroup, Messages.FastbootView_Save)));
			assertEquals(";" + first + ";" + second, FastbootPreferences.CONFIG.getClientWholeConfig());

			// The dialog's default button loads the selected entry into the editors and closes the
			// dialog.
			Shell dialog = load(boardGroup);
			UI.run(() -> {
				org.eclipse.swt.widgets.List list = UI.all(dialog, org.eclipse.swt.widgets.List.class).get(0);
				assertEquals(Arrays.asList(first, second), Arrays.asList(list.getItems()));
				list.select(0);
				press(dialog.getDefaultButton());
			});
			assertTrue(UI.call(dialog::isDisposed));
			assertEquals(net + ".21", shown(area, Messages.FastbootView_IPAddress));
			assertEquals("255.255.255.0", shown(area, Messages.FastbootView_SubnetMask));
			assertEquals(first, context().getBoardConfig().toString());

			// After the second entry is deleted, the stored value is just the first config, with
			// no leading ";".
			Shell again = load(boardGroup);
			UI.run(() -> {
				org.eclipse.swt.widgets.List list = UI.all(again, org.eclipse.swt.widgets.List.class).get(0);
				list.select(1);
				press(UI.button(again, Messages.ConfigDialog_Delete));
				assertEquals(Arrays.asList(first), Arrays.asList(list.getItems()));
				again.close();
			});
			assertEquals(first, FastbootPreferences.CONFIG.getClientWholeConfig());
		} finally {
			FastbootPreferences.CONFIG.setClientWholeConfig(saved);
		}
	}

	@Test
	void theUsbToEthernetBoxSetsTheContextAndTheTftpServer() throws Exception {
		Composite area = area();
		// Branch14_B's board group has no USB-to-Ethernet check box, while Branch3's has one.
		assertNull(UI.call(() -> usbToEthernet(area)));
		chip("Branch3");
		UI.run(() -> {
			Button box = usbToEthernet(area);
			box.setSelection(true);
			// setSelection sends no event, so press delivers the Selection the listener reacts to.
			press(box);
		});
		assertTrue(context().isUsbToEthernet());
		assertTrue(TFTPService.isUsb2EtherNet());
		// Switching to a chip without the box turns TFTPService's USB-to-Ethernet mode off again.
		chip("Branch14_B");
		assertNull(UI.call(() -> usbToEthernet(area)));
		assertFalse(TFTPService.isUsb2EtherNet());
	}

	@Test
	void theTransferWayAndTheJtagRateAreChosen() throws Exception {
		Composite area = area();
		Group ways = UI.call(() -> group(area, Messages.FastbootView_TransferWay));
		choose(ways, "JTAG");
		assertEquals(TransferWay.JTAG, context().getTransferWay());
		// With JTAG chosen, the board IP fields are disabled; choosing Network enables them again.
		assertFalse(UI.call(() -> fields(area, Messages.FastbootView_IPAddress).get(0).isEnabled()));
		choose(ways, "Network");
		assertEquals(TransferWay.Net, context().getTransferWay());
		assertTrue(UI.call(() -> fields(area, Messages.FastbootView_IPAddress).get(0).isEnabled()));
		// The old folder is kept so its disposal shows that choosing GPT rebuilt the tabs.
		TabFolder tabs = UI.call(() -> view().getTabFolder());
		choose(ways, "GPT (USB)");
		assertEquals(TransferWay.GPT, context().getTransferWay());
		assertTrue(FastbootView.isSelectGpt());
		assertTrue(UI.call(tabs::isDisposed), "the tabs are rebuilt");
		choose(ways, "Network");
		assertFalse(FastbootView.isSelectGpt());

		Combo rate = UI.call(() -> UI.all(group(area, Messages.FastbootView_JTAGConfig), Combo.class).get(0));
		assertEquals(Arrays.asList("6M", "4M", "2M", "1M"), UI.call(() -> Arrays.asList(rate.getItems())));
		// "6M" maps to 6000 and index 2 ("2M") to 2000, so 1M is stored as 1000.
		assertEquals(6000, context().getJtagFrequency());
		UI.run(() -> {
			rate.select(2);
			rate.notifyListeners(SWT.Selection, new Event());
		});
		assertEquals(2000, context().getJtagFrequency());
	}

	@Test
	void thePreferencePagesStoreTheirValues() throws Exception {
		IPreferenceStore store = FastbootPreferences.getPreferenceStore();
		try {
			Shell page = preferences("com.quanenix.burn.preferences.FastbootPreferencePage");
			UI.run(() -> {
				// type() fires KeyUp, which makes the field editor validate what was typed.
				type(field(page, Messages.ImageFillPerferencePage_Setting), "0x00");
				UI.button(page, Messages.FastbootPreferencePage_Is_Debug_On).setSelection(true);
				press(page.getDefaultButton());
			});
			assertEquals("0x00", store.getString(FastbootPreferences.IMAGE_FILL));
			assertTrue(FastbootPreferences.isDebugOn());

			Shell commands = preferences("com.quanenix.burn.preferences.CommandSettingPreferencePage");
			UI.run(() -> {
				type(field(commands, Messages.Serial_Command_Timeout), "0");
				// Typing 0 disables OK; 20000 enables it again before it is pressed.
				assertFalse(commands.getDefaultButton().isEnabled(), "a timeout of 0 is refused");
				type(field(commands, Messages.Serial_Command_Timeout), "20000");
				press(commands.getDefaultButton());
			});
			assertEquals(20000, FastbootPreferences.getInt(FastbootPreferences.SERIAL_COMMAND_TIMEOUT));

			Shell tftp = preferences("com.quanenix.burn.preferences.TFTPPreferencePage");
			UI.run(() -> {
				type(field(tftp, Messages.TFTPPreferencePage_TFTP_RETRY_COUNT), "7");
				press(tftp.getDefaultButton());
			});
			assertEquals(7, FastbootPreferences.getInt(FastbootPreferences.TFTP_RETRY_COUNT));

			// the JTAG small-board model sets the clock rates the view offers
			Combo rate = UI.call(() -> UI.all(group(area(), Messages.FastbootView_JTAGConfig), Combo.class).get(0));
			Shell jtag = preferences("com.quanenix.burn.preferences.JTAGPreferencePage");
			UI.run(() -> {
				Combo model = UI.all(jtag, Combo.class).get(0);
				// Index 1 is "Model B", as the next assert shows.
				model.select(1);
				model.notifyListeners(SWT.Selection, new Event());
				press(jtag.getDefaultButton());
			});
			assertEquals("Model B", FastbootPreferences.getJtagSmallBoradModel());
			// Model B adds 15M and 10M at the top, and the frequency moves to the new first rate,
			// 15000.
			assertEquals(Arrays.asList("15M", "10M", "6M", "4M", "2M", "1M"), UI.call(() -> Arrays.asList(rate.getItems())));
			assertEquals(15000, context().getJtagFrequency());

			// Reopening the page shows the stored retry count, so the value survived the dialog
			// closing.
			Shell reopened = preferences("com.quanenix.burn.preferences.TFTPPreferencePage");
			UI.run(() -> {
				assertEquals("7", field(reopened, Messages.TFTPPreferencePage_TFTP_RETRY_COUNT).getText());
				reopened.close();
			});
		} finally {
			// Every key the test changed is reset, whether or not an assert failed.
			for (String key : new String[] { FastbootPreferences.IMAGE_FILL, FastbootPreferences.DEBUG_ON,
					FastbootPreferences.SERIAL_COMMAND_TIMEOUT, FastbootPreferences.TFTP_RETRY_COUNT,
					FastbootPreferences.JTAG_SMALL_BOARD_MODEL }) {
				store.setToDefault(key);
			}
			// Runs after the model key is reset, so the view's rates are set again from the
			// default model.
			UI.run(FastbootView::setJtagRate);
		}
	}

	@Test
	void theConsolesOpenWhenThePerspectiveIsActivated() throws Exception {
		view();
		UI.run(() -> {
			// Hiding the console first means it can only reappear through the perspective being
			// activated again.
			page().hideView(page().findView(IConsoleConstants.ID_CONSOLE_VIEW));
		});
		UI.call(() -> open(WELCOME));
		view();
		List<IConsole> burnConsoles = Arrays.asList(FastbootConsoleFactory.getDefaultConsole(),
				FastbootConsoleFactory.getDebugConsole());
		// Polls until the console view exists and shows one of the two burn consoles.
		UI.waitFor(() -> UI.call(() -> {
			IViewPart console = page().findView(IConsoleConstants.ID_CONSOLE_VIEW);
			return console != null && burnConsoles.contains(((IConsoleView) console).getConsole());
		}));
		assertTrue(Arrays.asList(ConsolePlugin.getDefault().getConsoleManager().getConsoles()).containsAll(burnConsoles));
	}

	@Test
	void theLightViewShowsItsLampsForAChipThatFollowsTheBoardsStart() throws Exception {
		FastbootView view = view();
		// Branch12_A brings up the light view.
		chip("Branch12_A");
		UI.waitFor(() -> UI.call(() -> page().findView(LightView.ID) != null));
		LightView lights = UI.call(() -> (LightView) page().findView(LightView.ID));
		int boardCheck = tabs().indexOf(Messages.FastbootView_TabBoard);
		UI.run(() -> {
			List<ImageHyperlink> lamps = UI.all(lights.getComposite(), ImageHyperlink.class);
			// The view has 12 lamps, each with an image and visible.
			assertEquals(12, lamps.size());
			for (ImageHyperlink lamp : lamps) {
				assertNotNull(lamp.getImage());
				assertTrue(lamp.getVisible());
			}
			assertEquals(Messages.LightView_Tftp, lights.getTftplbl().getText());
			TabFolder tabs = view.getTabFolder();
			// setSelection sends no event, so the Selection is fired by hand to make the light
			// view react to the board-check tab.
			tabs.setSelection(boardCheck);
			tabs.notifyListeners(SWT.Selection, new Event());
			assertFalse(lights.getTftplbl().getVisible(), "no TFTP on the board check");
		});
		chip("Branch14_B");
		// Switching to Branch14_B closes the light view again.
		UI.waitFor(() -> UI.call(() -> page().findView(LightView.ID) == null));
	}

	@Test
	void theWelcomeViewOpensTheBurnToolForAChipWhoseFirstToolIsTheFlasher() throws Exception {
		UI.call(() -> open(WELCOME));
		assertFalse(WelcomeView.READED_BUNDLES.isEmpty(), "the tools are provisioned");
		// Choosing Branch7 while on the welcome perspective switches to the burn perspective and
		// opens the view.
		chip("Branch7");
		UI.waitFor(() -> UI.call(() -> PERSPECTIVE.equals(page().getPerspective().getId())));
		assertNotNull(UI.call(() -> page().findView(FastbootView.ID)));
	}

	// --- driving the view

	private static final Set<String> BRANCH14_WAYS = Set.of("Network", "USB and serial", "JTAG", "JTAG and network",
			"GPT (USB)");
	private static final String WELCOME = "com.quanenix.platform.ui.Perspective";
	private static final Path LOG = Platform.getLogFileLocation().toFile().toPath();

	/** The board stand-in's serial port. */
	static String port() {
		return System.getenv().getOrDefault("BOARD_SERIAL_PORT", "ttyBOARD0");
	}

	/** A non-loopback IPv4 address of this machine, as the server IP combo lists them. */
	static String serverIp() {
		// Fails, rather than returning nothing, when the machine has no address other than
		// loopback.
		String[] ips = IPUtils.getServerIps();
		assertTrue(ips.length > 0, "this machine needs an IPv4 address besides 127.0.0.1");
		return ips[0];
	}

	/**
	 * Fires Selection without changing the button's state, so callers set the selection first
	 * where it matters.
	 */
	static void press(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Selects the radio as a click does: the one cleared hears it first, then the one chosen. */
	static void choose(Group group, String text) throws Exception {
		UI.run(() -> {
			Button radio = UI.button(group, text);
			for (Button b : UI.all(group, Button.class)) {
				if (b != radio && b.getSelection()) {
					b.setSelection(false);
					press(b);
				}
			}
			radio.setSelection(true);
			press(radio);
		});
	}

	/**
	 * Returns null when the board group has no check box.
	 */
	static Button usbToEthernet(Composite area) {
		for (Button b : UI.all(group(area, Messages.FastbootView_BoardConfig), Button.class)) {
			if ((b.getStyle() & SWT.CHECK) != 0) {
				return b;
			}
		}
		return null;
	}

	/** The fields of the address editor beside the label. */
	static List<Text> fields(Composite area, String label) {
		// An editor is the composite right after its label among the board group's children.
		Control[] children = group(area, Messages.FastbootView_BoardConfig).getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Label && label.equals(((Label) children[i]).getText())) {
				return UI.all((Composite) children[i + 1], Text.class);
			}
		}
		throw new IllegalStateException("no editor " + label);
	}

	static String shown(Composite area, String label) throws Exception {
		return UI.call(() -> {
			List<Text> fields = fields(area, label);
			// Four fields are an IPv4 editor joined with "."; any other count is the MAC editor
			// joined with ":".
			String separator = fields.size() == 4 ? "." : ":";
			StringBuilder sb = new StringBuilder();
			for (Text field : fields) {
				sb.append(field == fields.get(0) ? "" : separator).append(field.getText());
			}
			// Empty fields would give "..." or ":::::", which is returned as "" instead.
			return sb.toString().replace(separator, "").isEmpty() ? "" : sb.toString();
		});
	}

	/** Types the board settings into the editors' fields. */
	static void board(Composite area, String ip, String mask, String gateway, String mac) throws Exception {
		UI.run(() -> {
			String[] values = { ip, mask, gateway, mac };
			for (int e = 0; e < EDITORS.length; e++) {
				List<Text> fields = fields(area, EDITORS[e]);
				// The split gives one part per field. Missing parts become "", so typing "" clears
				// every field.
				String[] parts = values[e].split(fields.size() == 4 ? "\\." : ":");
				for (int i = 0; i < fields.size(); i++) {
					fields.get(i).setText("");
					fields.get(i).setText(i < parts.length ? parts[i] : "");
				}
			}
		});
	}

	static IStatus checkBeforeBurn() throws Exception {
		// The first tab is the common partition tab (see assertTabs), and its burner runs the
		// checks.
		BurnComposite tab = (BurnComposite) view().getTabFolder().getItem(0).getControl();
		return ((AbstractBurner) tab.getBurner()).checkBeforeBurn();
	}

	static Shell load(Group boardGroup) throws Exception {
		Button load = UI.call(() -> UI.button(boardGroup, Messages.FastbootView_Load));
		// asyncExec, because opening the dialog blocks the UI thread until it closes; waitForShell
		// then finds it by its title.
		Display.getDefault().asyncExec(() -> press(load));
		return UI.waitForShell(Messages.BoardConfig_Dialog);
	}

	static Shell preferences(String id) throws Exception {
		// Opened asynchronously for the same reason as in load(), then found by the "Preferences"
		// title.
		Display.getDefault().asyncExec(() -> PreferencesUtil.createPreferenceDialogOn(null, id, null, null).open());
		return UI.waitForShell("Preferences");
	}

	/** Types into a field editor's text, which checks it as a key is released. */
	static void type(Text text, String value) {
		text.setText(value);
		text.notifyListeners(SWT.KeyUp, new Event());
	}

	/** The text field of a preference field editor, by its label. */
	static Text field(Composite page, String label) {
		for (Label l : UI.all(page, Label.class)) {
			if (label.equals(l.getText())) {
				Control[] siblings = l.getParent().getChildren();
				// A field editor's Text is the sibling right after its label.
				return (Text) siblings[Arrays.asList(siblings).indexOf(l) + 1];
			}
		}
		throw new IllegalStateException("no field " + label);
	}

	static FastbootView view() throws Exception {
		return UI.call(() -> {
			// The perspective is opened on every call, so the view exists even after a test closed
			// or left it.
			open(PERSPECTIVE);
			return (FastbootView) page().findView(FastbootView.ID);
		});
	}

	static IWorkbenchPage open(String perspective) throws Exception {
		PerspectiveUtil.openPerspectiveOnTheRight(perspective);
		return page();
	}

	static IWorkbenchPage page() {
		// Always the first workbench window's active page.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	/** The view's configuration area (the section with its groups, and the tabs). */
	static Composite area() throws Exception {
		FastbootView view = view();
		// The tab folder's parent also holds the config groups, so one composite reaches both.
		return UI.call(() -> view.getTabFolder().getParent());
	}

	static BurnContext context() {
		return FastbootView.getBurnContext();
	}

	/** Chooses the chip in the device menu. */
	static void chip(String name) throws Exception {
		UI.run(() -> {
			MenuManager bar = ((WorkbenchWindow) PlatformUI.getWorkbench().getWorkbenchWindows()[0]).getMenuManager();
			MenuManager devices = (MenuManager) ((MenuManager) bar.find("device")).find("switchDevice");
			ActionContributionItem item = (ActionContributionItem) devices.find("com.quanenix.device." + name);
			// The action is checked and run the way a menu click would, which rebuilds the view
			// for that chip.
			item.getAction().setChecked(true);
			item.getAction().run();
		});
		// Checked after the UI call returns, so the switch has already finished.
		assertEquals(name, DeviceManager.getInstance().getCurrentDevice());
	}

	static Set<String> ways(Composite area) throws Exception {
		return UI.call(() -> {
			Set<String> ways = new HashSet<>();
			for (Control c : group(area, Messages.FastbootView_TransferWay).getChildren()) {
				// Only visible children count, which leaves out radios hidden for this chip.
				if (c.getVisible()) {
					ways.add(((Button) c).getText());
				}
			}
			return ways;
		});
	}

	static List<String> tabs() throws Exception {
		FastbootView view = view();
		return UI.call(() -> {
			List<String> tabs = new ArrayList<>();
			for (TabItem item : view.getTabFolder().getItems()) {
				tabs.add(item.getText());
			}
			return tabs;
		});
	}

	/** One tab a burner the chip's definition lists, burning by partition first. */
	static void assertTabs(String chip) throws Exception {
		List<String> tabs = tabs();
		// The chip's Burners property is comma-separated, with one tab per entry; the tab names
		// are the failure message.
		assertEquals(new UDProperties(chip).queryForString("Burners").split(",").length, tabs.size(), tabs.toString());
		assertEquals(Messages.FastbootView_TabCommonPartition, tabs.get(0));
	}

	/**
	 * Returns null when no group has that title; tests use this to check that a group is absent.
	 */
	static Group group(Composite parent, String title) {
		for (Group g : UI.all(parent, Group.class)) {
			if (title.equals(g.getText())) {
				return g;
			}
		}
		return null;
	}

}
