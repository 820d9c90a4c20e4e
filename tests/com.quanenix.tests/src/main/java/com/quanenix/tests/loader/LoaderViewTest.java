/*
 * Drives the loader view through its widgets and reflection as a user would. Each test takes a
 * freshly rebuilt panel, fills its partition table and fields, and presses a button. It then waits
 * for the message dialog the job or a check opens and parses the written transport stream or file.
 * Widget access runs on the UI thread through UI.call. dialog() queues its action with asyncExec
 * and polls from the test thread, so a modal dialog cannot block the test. Private fields and
 * methods are reached by name through get() and call(), which walk up the class hierarchy.
 */
package com.quanenix.tests.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.loader.Messages;
import com.quanenix.loader.struct.FileSystem;
import com.quanenix.loader.struct.FlashType;
import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.ui.FileField;
import com.quanenix.loader.ui.LabelTextField;
import com.quanenix.loader.util.Crc32;
import com.quanenix.loader.views.LoaderView;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.tests.UI;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The loader perspective, opened from the welcome page, on the current chip (Branch14_B, type 17:
 * SOCT, SSU and ETSI panels): each panel's job packages input typed into the view, the config is
 * saved and loaded, bad input is refused, and the panels follow the chip.
 */
class LoaderViewTest {

	@TempDir
	Path dir;

	/**
	 * The kernel row starts at 1M and the download PID is typed as 0x0100, so the stream's
	 * sections are read from PID 0x100. The typed table id 0xd0 is the id the datagram sections
	 * are expected to carry.
	 */
	@Test
	void soctPanelPackagesTheOtaStreamAndTheUsbFile() throws Exception {
		Composite soct = panel("composite");
		byte[] image = image("kernel.bin", 5000);
		addRow(soct, dir.resolve("kernel.bin"), "1M");
		ui(() -> {
			text(soct, "upgradeInfo", "downloadPid").setText("0x0100");
			text(soct, "upgradeInfo", "tableId").setText("0xd0");
			text(soct, "tsFileField", null).setText(dir.resolve("packer.ts").toString());
			text(soct, "usbFileField", null).setText(dir.resolve("usb_update.bin").toString());
		});
		// The TS job runs with the USB button listed too, so both buttons must be disabled while
		// it runs and enabled after.
		assertEquals(Messages.LoaderComposite_55, runJob(soct, "tsButton", "usbButton"));
		List<byte[]> sections = sections(Files.readAllBytes(dir.resolve("packer.ts")), 0x100);
		assertEquals(0xFE, sections.get(0)[0] & 0xFF, "control section first");
		assertTrue(sections.stream().anyMatch(s -> (s[0] & 0xFF) == 0xD0), "datagram sections");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] s : sections) {
			if ((s[0] & 0xFF) == 0xD0) {
				// Each 0xD0 section gives its payload length in bytes 15 and 16 and the payload
				// from byte 17. The payloads are joined in stream order, so the image is found
				// only if the datagrams carry it in order.
				data.write(s, 17, u16(s, 15));
			}
		}
		assertTrue(contains(data.toByteArray(), image), "datagrams carry the image");

		assertEquals(Messages.LoaderComposite_61, runJob(soct, "usbButton", "tsButton"));
		byte[] usb = Files.readAllBytes(dir.resolve("usb_update.bin"));
		// The USB file must begin with the ASCII bytes LOAD and hold the image unbroken somewhere
		// in it.
		assertEquals("LOAD", new String(usb, 0, 4, "ASCII"));
		assertTrue(contains(usb, image));
	}

	@Test
	void ssuPanelPackagesTheStream() throws Exception {
		Composite ssu = panel("ssuComposite");
		select("SSU");
		byte[] image = image("rootfs.bin", 9000);
		addRow(ssu, dir.resolve("rootfs.bin"), "0");
		ui(() -> {
			text(ssu, "upgradeInfo", "downloadGroupId").setText("0x7");
			text(ssu, "ssuTsFileField", null).setText(dir.resolve("ssu.ts").toString());
			// The linkage option is a checkbox inside the package options group. setSelection
			// sends no event, so Selection is notified by hand for the panel to react.
			Button linkage = get(get(ssu, "packageOptionsInfo"), "insertLinkedDescriptorBtn");
			linkage.setSelection(true);
			linkage.notifyListeners(SWT.Selection, new Event());
		});
		assertEquals(Messages.LoaderComposite_55, runJob(ssu, "ssuTsButton"));
		// Sections are read from PID 0x1B58, which this test never types, so it has to be the
		// panel's own download PID.
		List<byte[]> sections = sections(Files.readAllBytes(dir.resolve("ssu.ts")), 0x1B58);
		assertEquals(0x3B, sections.get(0)[0] & 0xFF, "DSI");
		// The third section on the PID is taken as the DII. Its message id is in bytes 10 and 11,
		// and its transaction id in bytes 14 and 15 must equal the typed group id 7.
		byte[] dii = sections.get(2);
		assertEquals(0x1002, u16(dii, 10), "DII message");
		assertEquals(7, u16(dii, 14), "transaction id is the group id");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] s : sections) {
			if ((s[0] & 0xFF) == 0x3C) {
				// Each 0x3C section carries its block from byte 26 up to the 4-byte CRC, hence
				// length minus 30. Joined in order, the blocks must give the image exactly, so
				// none may be missing or repeated.
				data.write(s, 26, s.length - 30);
			}
		}
		assertArrayEquals(image, data.toByteArray(), "DDB blocks carry the image");
		// Only the first section on PID 0x10 is looked at; byte 10 must be the tag 0x4A.
		byte[] nit = sections(Files.readAllBytes(dir.resolve("ssu.ts")), 0x10).get(0);
		assertEquals(0x4A, nit[10] & 0xFF, "the package option inserts the linkage descriptor");
		assertTrue(Files.exists(dir.resolve("ssuPSI-SI.txt")));
	}

	@Test
	void oadPanelInterleavesTheCarouselIntoTheVideo() throws Exception {
		// With insert number 2, the output must hold the carousel for the 10000-byte update
		// exactly twice, mixed into the video without losing any of its 400 packets.
		Composite oad = panel("ssuaComposite");
		select("ETSI");
		byte[] update = image("update.zip", 10000);
		Files.write(dir.resolve("video.ts"), video());
		ui(() -> {
			((Text) get(oad, "insertNumberValue")).setText("2");
			text(oad, "videoField", null).setText(dir.resolve("video.ts").toString());
			text(oad, "upgradeField", null).setText(dir.resolve("update.zip").toString());
			text(oad, "tsFileField", null).setText(dir.resolve("packer_ssu.ts").toString());
		});
		assertEquals(Messages.LoaderComposite_55, runJob(oad, "ssuTsButton"));
		byte[] out = Files.readAllBytes(dir.resolve("packer_ssu.ts"));
		// The job writes through a .temp file beside the output and must remove it.
		assertFalse(Files.exists(dir.resolve("packer_ssu.ts.temp")));
		assertEquals(VIDEO_PACKETS, count(out, 0x101), "every video packet kept");
		ByteArrayOutputStream data = new ByteArrayOutputStream(), twice = new ByteArrayOutputStream();
		twice.writeBytes(update);
		twice.writeBytes(update);
		int dsiDii = 0;
		for (byte[] s : sections(out, 0x1B58)) {
			dsiDii += (s[0] & 0xFF) == 0x3B ? 1 : 0;
			// Sections other than DDB add zero bytes, so only DDB payloads are joined.
			data.write(s, 26, (s[0] & 0xFF) == 0x3C ? s.length - 30 : 0);
		}
		// Eight 0x3B sections: DSI and DII twice in each of the two copies, 4 times 2.
		assertEquals(8, dsiDii, "DSI and DII twice in each copy");
		assertArrayEquals(twice.toByteArray(), data.toByteArray(), "insert number 2: two whole copies, nothing more");
		for (int p = 0; p < out.length; p += 188) {
			int pid = u16(out, p + 1) & 0x1FFF;
			// By operator precedence this reads as: PID is neither 0x100 nor 0x10, or byte 187 is
			// 0xFF. So only packets on those two PIDs must end in stuffing.
			assertTrue(pid != 0x100 && pid != 0x10 || out[p + 187] == (byte) 0xFF, "PMT and NIT packets end in stuffing");
		}
		for (byte[] pmt : sections(out, 0x100)) {
			assertEquals(0xB0, pmt[1] & 0xF0, "PMT section syntax bits kept");
			// Each rewritten PMT must hold a 0x0B byte followed by 0x1B 0x58, the download PID.
			assertTrue(contains(pmt, new byte[] { 0x0B, 0x1B, 0x58 }), "data stream entry on the download PID");
		}
		byte[] nit = sections(out, 0x10).get(0);
		assertEquals(0x40, nit[0] & 0xFF);
		assertEquals(0x4A, nit[10] & 0xFF, "the NIT carries the linkage descriptor");
	}

	@Test
	void configIsSavedAndLoadedAsIniAndXml() throws Exception {
		// Three round trips: an ini and an xml file from the SOCT panel, and an ini file from the
		// SSU panel. Each saves from one new panel and loads into another, so loaded values cannot
		// come from the saving panel's state.
		for (String name : new String[] { "soct.ini", "soct.xml", "ssu.ini" }) {
			String panel = name.startsWith("ssu") ? "ssuComposite" : "composite";
			Composite c = panel(panel);
			image("boot.bin", 100);
			image("system.bin", 3000);
			addRow(c, dir.resolve("boot.bin"), "0");
			addRow(c, dir.resolve("system.bin"), "4M");
			ui(() -> {
				TableViewer viewer = call(c, "getViewer");
				// Row 1 gets flash type index 2 and file system index 1, which the later
				// assertions require to be emmc and ext3.
				viewer.getCellModifier().modify(viewer.getTable().getItem(1), "type", 2);
				// selecting the row again loads the file systems of its new flash type
				viewer.setSelection(new StructuredSelection(rows(c).get(0)));
				viewer.setSelection(new StructuredSelection(rows(c).get(1)));
				viewer.getCellModifier().modify(viewer.getTable().getItem(1), "system", 1);
				viewer.getCellModifier().modify(viewer.getTable().getItem(1), "name", "system");
				text(c, "upgradeInfo", "manufacturerId").setText("0x0042");
			});
			// The list is copied before saving, since rows() returns the panel's live list.
			List<UpgradeFileInfo> saved = new ArrayList<>(rows(c));
			// saveConfig goes through dialog() because it ends with a message dialog, whose
			// message must be LoaderComposite_85.
			assertEquals(Messages.LoaderComposite_85, dialog(() -> call(c, "saveConfig", dir.resolve(name).toString()))[1]);

			Composite loaded = panel(panel);
			// loadConfig must return the path it loaded.
			assertEquals(dir.resolve(name).toString(), UI.call(() -> call(loaded, "loadConfig", dir.resolve(name).toString())));
			List<UpgradeFileInfo> rows = rows(loaded);
			assertEquals(2, rows.size(), name);
			for (int i = 0; i < 2; i++) {
				UpgradeFileInfo a = saved.get(i), b = rows.get(i);
				assertEquals(a.isSel(), b.isSel(), name);
				assertEquals(a.getFileName(), b.getFileName(), name);
				assertEquals(a.getStartAddress(), b.getStartAddress(), name);
				assertEquals(a.getLength(), b.getLength(), name);
				assertEquals(a.getFlashType(), b.getFlashType(), name);
				// File systems are compared by name, with the row index in the message to tell the
				// rows apart.
				assertEquals(a.getFileSystem().name(), b.getFileSystem().name(), name + " " + i);
			}
			assertEquals(FlashType.emmc, rows.get(1).getFlashType());
			assertEquals(FileSystem.ext3, rows.get(1).getFileSystem());
			assertEquals("system", rows.get(1).getPartitionName());
			// Only the ini files are checked for the typed manufacturer id.
			if (name.endsWith(".ini")) {
				assertEquals("0x0042", UI.call(() -> text(loaded, "upgradeInfo", "manufacturerId").getText()), name);
			}
		}
	}

	@Test
	void partitionTableAndFieldsRefuseBadInput() throws Exception {
		Composite soct = panel("composite");
		image("a.bin", 2000);
		addRow(soct, dir.resolve("a.bin"), "0");
		addRow(soct, dir.resolve("a.bin"), "1M");
		TableViewer viewer = UI.call(() -> call(soct, "getViewer"));
		// Row 0 spans 0 to 64K and row 1 starts at 1M. A start of 1000 carries no unit and is
		// refused with InvalidUnit. 32K lies inside row 0 and is refused as an overlap, after
		// which row 1 must still start at 1048576.
		assertEquals(Messages.LoaderComposite_InvalidUnit,
				dialog(() -> viewer.getCellModifier().modify(viewer.getTable().getItem(1), "start", "1000"))[1]);
		assertEquals(Messages.SelectFileDialog_39,
				dialog(() -> viewer.getCellModifier().modify(viewer.getTable().getItem(1), "start", "32K"))[1]);
		assertEquals(1024 * 1024, rows(soct).get(1).getStartAddress(), "the overlapping start is undone");

		// the delete button of the selected row
		ui(() -> {
			viewer.getTable().setSelection(0);
			viewer.getTable().notifyListeners(SWT.Selection, new Event());
			// The delete button is taken as the first Button child of the table once row 0 is
			// selected.
			Button delete = find(viewer.getTable(), Button.class);
			delete.notifyListeners(SWT.Selection, new Event());
		});
		assertEquals(1, rows(soct).size());

		ui(() -> text(soct, "upgradeInfo", "downloadPid").setText("0x10"));
		// Download PID 0x10 makes the TS button open a dialog; its title and message are both
		// checked.
		assertArrayEquals(new String[] { Messages.UpgradeInfoGroup_36, Messages.UpgradeInfoGroup_23 },
				dialog(() -> press(soct, "tsButton")));
		ui(() -> {
			// The PID goes back to 0x1b58 and the USB path is emptied; the USB button must then
			// answer with LoaderComposite_60.
			text(soct, "upgradeInfo", "downloadPid").setText("0x1b58");
			text(soct, "usbFileField", null).setText("");
		});
		assertEquals(Messages.LoaderComposite_60, dialog(() -> press(soct, "usbButton"))[1]);

		// at most 256 rows
		ui(() -> {
			// Rows are added straight to the live list up to 256 and the viewer is refreshed.
			// Pressing the last column, the add column, must then refuse another row and leave the
			// count at 256.
			while (rows(soct).size() < 256) {
				rows(soct).add(new UpgradeFileInfo());
			}
			viewer.refresh();
		});
		assertEquals(String.format(Messages.LoaderComposite_88, 256),
				dialog(() -> viewer.getTable().getColumn(viewer.getTable().getColumnCount() - 1)
						.notifyListeners(SWT.Selection, new Event()))[1]);
		assertEquals(256, rows(soct).size());
	}

	@Test
	void theChipTypeChoosesThePanels() throws Exception {
		LoaderView view = view();
		try {
			// The finally block puts Branch14_B back even when an assertion fails, since the other
			// tests use that chip.
			ui(() -> DeviceManager.getInstance().setCurrentDevice("Branch12_A"));
			// On Branch12_A the SOCT panel's tsButton field is null, the OAD panel exists, and the
			// radios offer OAD but not SSU.
			assertNull(UI.call(() -> get(get(view, "composite"), "tsButton")), "type 20: SOCT has USB only");
			assertNotNull(UI.call(() -> get(view, "ssuaComposite")));
			assertTrue(UI.call(() -> radio("OAD") != null && radio("SSU") == null));
		} finally {
			ui(() -> DeviceManager.getInstance().setCurrentDevice("Branch14_B"));
		}
		assertNotNull(UI.call(() -> get(get(view, "composite"), "tsButton")));
		assertTrue(UI.call(() -> radio("ETSI") != null && radio("SSU") != null));
	}

	// --- the view and its panels

	/** The loader view, opened by the installed tool's link on the welcome page. */
	static LoaderView view() throws Exception {
		// If the loader perspective is not active, this shows the platform perspective and sends
		// MouseDown to the LoaderBinTool link. findFirst().get() throws when no such link is
		// shown. The view is then looked up by its ID in the active page.
		return UI.call(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (!"com.quanenix.loader.perspectives.Perspective".equals(window.getActivePage().getPerspective().getId())) {
				PlatformUI.getWorkbench().showPerspective("com.quanenix.platform.ui.Perspective", window);
				UI.all(window.getShell(), Hyperlink.class).stream().filter(l -> "LoaderBinTool".equals(l.getText())).findFirst().get().notifyListeners(SWT.MouseDown, new Event());
			}
			return (LoaderView) window.getActivePage().findView(LoaderView.ID);
		});
	}

	/** A panel of a freshly built view content. */
	static Composite panel(String field) throws Exception {
		LoaderView view = view();
		return UI.call(() -> {
			// deviceChanged rebuilds the view content, so each call hands out a new panel with an
			// empty table and default fields.
			view.deviceChanged();
			return get(view, field);
		});
	}

	/**
	 * Searches the composites that are siblings of the comp field, one level deep, for a button
	 * with the text. It returns null when none matches, which the chip-type test uses to tell that
	 * a protocol is not offered.
	 */
	static Button radio(String text) throws Exception {
		LoaderView view = view();
		Composite parent = (Composite) get(view, "comp");
		for (Control c : parent.getParent().getChildren()) {
			if (c instanceof Composite) {
				for (Control b : ((Composite) c).getChildren()) {
					if (b instanceof Button && text.equals(((Button) b).getText())) {
						return (Button) b;
					}
				}
			}
		}
		return null;
	}

	static void select(String protocol) throws Exception {
		ui(() -> {
			Button b = radio(protocol);
			// setSelection fires no event, so Selection is notified for the view to switch
			// protocol.
			b.setSelection(true);
			b.notifyListeners(SWT.Selection, new Event());
		});
	}

	/** Adds a row with the add column, then sets its file, length, start and check as the cell editors do. */
	static void addRow(Composite c, Path file, String start) throws Exception {
		ui(() -> {
			TableViewer viewer = call(c, "getViewer");
			Table table = viewer.getTable();
			// When rows exist, the last one is selected first. The add column is then pressed, and
			// the row left selected is taken as the new one.
			if (table.getItemCount() > 0) {
				viewer.setSelection(new StructuredSelection(
						table.getItem(table.getItemCount() - 1).getData()));
			}
			table.getColumn(table.getColumnCount() - 1).notifyListeners(SWT.Selection, new Event());
			TableItem item = table.getSelection()[0];
			viewer.getCellModifier().modify(item, "file", file.toString());
			// Every row gets length 64K, so a row at start 0 spans 0 to 65535.
			viewer.getCellModifier().modify(item, "length", "64K");
			viewer.getCellModifier().modify(item, "start", start);
			item.setChecked(true);
			Event check = new Event();
			check.detail = SWT.CHECK;
			check.item = item;
			// setChecked sends no event, so a Selection with detail CHECK and the item is sent, as
			// a click in the check column would.
			table.notifyListeners(SWT.Selection, check);
		});
	}

	static List<UpgradeFileInfo> rows(Composite c) throws Exception {
		return UI.call(() -> get(c, "updateFiles"));
	}

	/**
	 * With inner null the field itself is a FileField; otherwise inner names a LabelTextField
	 * inside that field.
	 */
	static Text text(Object owner, String field, String inner) throws Exception {
		Object f = get(owner, field);
		if (inner != null) {
			return ((LabelTextField) get(f, inner)).getTextControl();
		}
		return ((FileField) f).getTextControl();
	}

	/**
	 * Checked reflection failures are wrapped so the method fits a Runnable for dialog().
	 */
	static void press(Object owner, String button) {
		try {
			((Button) get(owner, button)).notifyListeners(SWT.Selection, new Event());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Presses the button, waits for the job's result dialog, checks that the job's buttons are
	 * disabled while it runs and enabled after, and returns the result message.
	 */
	static String runJob(Composite panel, String button, String... others) throws Exception {
		String[] buttons = concat(button, others);
		boolean[] running = new boolean[buttons.length];
		// The enabled states are read while the result dialog is still open, before the test
		// closes it.
		String[] result = dialog(() -> press(panel, button), () -> {
			for (int i = 0; i < buttons.length; i++) {
				running[i] = ((Button) get(panel, buttons[i])).isEnabled();
			}
		});
		for (int i = 0; i < buttons.length; i++) {
			assertFalse(running[i], buttons[i] + " disabled while the job runs");
		}
		// Polls up to 100 times at 100 ms, about 10 seconds, for the pressed button to come back
		// enabled before every button is checked.
		for (int i = 0; i < 100 && !UI.call(() -> ((Button) get(panel, button)).isEnabled()); i++) {
			Thread.sleep(100);
		}
		for (String b : buttons) {
			assertTrue(UI.call(() -> ((Button) get(panel, b)).isEnabled()), b + " enabled after the job");
		}
		// The title must be LoaderComposite_9; only the message is returned.
		assertEquals(Messages.LoaderComposite_9, result[0]);
		return result[1];
	}

	static String[] concat(String first, String[] more) {
		String[] all = new String[more.length + 1];
		all[0] = first;
		System.arraycopy(more, 0, all, 1, more.length);
		return all;
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so UI-thread lambdas can call the
	 * reflective helpers directly.
	 */
	interface Check {
		void run() throws Exception;
	}

	static void ui(Check code) throws Exception {
		UI.call(() -> {
			code.run();
			return null;
		});
	}

	/** Runs the action on the UI thread and returns the title and message of the dialog it opens, closed. */
	static String[] dialog(Runnable action) throws Exception {
		return dialog(action, () -> {
		});
	}

	static String[] dialog(Runnable action, Check whileOpen) throws Exception {
		// The action is queued with asyncExec rather than run through UI.call, because a modal
		// dialog it opens would keep that call from returning.
		Display.getDefault().asyncExec(action);
		// Up to 600 polls at 100 ms, about a minute, for a visible, undisposed shell whose data is
		// a MessageDialog.
		for (int i = 0; i < 600; i++) {
			Shell shell = UI.call(() -> {
				for (Shell s : Display.getDefault().getShells()) {
					if (!s.isDisposed() && s.isVisible() && s.getData() instanceof MessageDialog) {
						return s;
					}
				}
				return null;
			});
			if (shell != null) {
				return UI.call(() -> {
					// whileOpen runs on the UI thread before the dialog is closed.
					whileOpen.run();
					String message = label(shell);
					String title = shell.getText();
					shell.close();
					return new String[] { title, message };
				});
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("no dialog");
	}

	/**
	 * Returns the text of the last non-empty Label found depth-first through nested composites, or
	 * an empty string when there is none.
	 */
	static String label(Composite parent) {
		String text = "";
		for (Control c : parent.getChildren()) {
			String t = c instanceof Label ? ((Label) c).getText() : c instanceof Composite ? label((Composite) c) : "";
			text = t.isEmpty() ? text : t;
		}
		return text;
	}

	static Button find(Composite parent, Class<Button> type) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
		}
		return null;
	}

	/**
	 * Starts at the runtime class and walks up the superclasses, so fields declared by a parent
	 * are found; the first class declaring the name wins.
	 */
	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Picks the first declared method with the name and parameter count, from the runtime class
	 * upward, so overloads with equal counts are not told apart. Reflective and invoked exceptions
	 * come out as IllegalStateException, and so does a missing method.
	 */
	@SuppressWarnings("unchecked")
	static <T> T call(Object o, String name, Object... args) {
		try {
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					if (m.getName().equals(name) && m.getParameterCount() == args.length) {
						m.setAccessible(true);
						return (T) m.invoke(o, args);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException(name);
	}

	// --- files

	byte[] image(String name, int size) throws Exception {
		// Seeding with the size makes the bytes depend only on the size, so the config test's loop
		// rewrites identical boot.bin and system.bin files each time.
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		Files.write(dir.resolve(name), data);
		return data;
	}

	static byte[] slice(byte[] b, int from, int len) {
		byte[] s = new byte[len];
		System.arraycopy(b, from, s, 0, len);
		return s;
	}

	static boolean contains(byte[] data, byte[] part) {
		// Tries every start position where part still fits. An empty part matches at 0.
		outer: for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return true;
		}
		return false;
	}

	static int u16(byte[] b, int at) {
		// Big-endian 16-bit value from two bytes; for example 0x1B and 0x58 give 0x1B58.
		return (b[at] & 0xFF) << 8 | b[at + 1] & 0xFF;
	}

	static int count(byte[] ts, int pid) {
		int n = 0;
		for (int p = 0; p + 188 <= ts.length; p += 188) {
			// The PID is the low 13 bits of bytes 1 and 2; packets without the 0x47 sync byte are
			// not counted.
			n += ts[p] == 0x47 && (u16(ts, p + 1) & 0x1FFF) == pid ? 1 : 0;
		}
		return n;
	}

	/** The sections on a PID, each checked for its CRC (0 over the section, CRC included). */
	static List<byte[]> sections(byte[] ts, int pid) {
		// Asserts whole 188-byte packets, each with sync byte 0x47, before reassembling the
		// sections on the PID.
		assertEquals(0, ts.length % 188, "whole packets");
		List<byte[]> sections = new ArrayList<>();
		ByteArrayOutputStream section = null;
		for (int p = 0; p < ts.length; p += 188) {
			assertEquals(0x47, ts[p], "sync byte at " + p);
			if ((u16(ts, p + 1) & 0x1FFF) != pid) {
				continue;
			}
			// On a start packet, byte 4 is the pointer field and the section begins after it; with
			// pointer 0 the 183 bytes from offset 5 are taken. Continuation packets add all 184
			// bytes after the 4-byte header. Continuations that arrive with no section started are
			// ignored.
			if ((ts[p + 1] & 0x40) != 0) {
				section = new ByteArrayOutputStream();
				section.write(ts, p + 5 + ts[p + 4], 183 - ts[p + 4]);
			} else if (section != null) {
				section.write(ts, p + 4, 184);
			}
			// A section is complete once its 3 header bytes plus the 12-bit section_length are
			// present. Extra bytes in the last packet are cut off and do not start another
			// section.
			if (section != null && section.size() >= 3 && section.size() >= 3 + (u16(section.toByteArray(), 1) & 0xFFF)) {
				byte[] s = slice(section.toByteArray(), 0, 3 + (u16(section.toByteArray(), 1) & 0xFFF));
				// A CRC-32 over the whole section, its CRC included, must give 0.
				assertEquals(0, Crc32.compute(s, 0, s.length), "CRC of section " + sections.size() + " on PID " + pid);
				sections.add(s);
				section = null;
			}
		}
		assertFalse(sections.isEmpty(), "sections on PID " + pid);
		return sections;
	}

	static final int VIDEO_PACKETS = 400;
	/**
	 * The video stream's SDT, NIT and PMT sections, built once by section(). The PMT uses id 5,
	 * the service in video().
	 */
	static final byte[] SDT = section(0x42, 0x0001, new byte[] { 0x00, 0x02, (byte) 0xFF });
	static final byte[] NIT = section(0x40, 0x0003,
			new byte[] { (byte) 0xF0, 0x00, (byte) 0xF0, 0x06, 0x00, 0x01, 0x00, 0x02, (byte) 0xF0, 0x00 });
	static final byte[] PMT = section(0x02, 0x0005,
			new byte[] { (byte) 0xE1, 0x01, (byte) 0xF0, 0x00, 0x02, (byte) 0xE1, 0x01, (byte) 0xF0, 0x00 });

	/** table_id, section_length, id, version 0 current, section 0 of 0, body, CRC. */
	static byte[] section(int table, int id, byte[] body) {
		byte[] s = new byte[8 + body.length + 4];
		s[0] = (byte) table;
		// section_length counts every byte after byte 2. For the 3-byte SDT body the array is 15
		// bytes, so byte 1 is 0xB0 and byte 2 is 0x0C.
		s[1] = (byte) (0xB0 | (s.length - 3) >> 8);
		s[2] = (byte) (s.length - 3);
		s[3] = (byte) (id >> 8);
		s[4] = (byte) id;
		s[5] = (byte) 0xC1;
		System.arraycopy(body, 0, s, 8, body.length);
		// The CRC covers every byte before it and is stored most significant byte first.
		int crc = Crc32.compute(s, 0, s.length - 4);
		for (int i = 0; i < 4; i++) {
			s[s.length - 4 + i] = (byte) (crc >>> (24 - 8 * i));
		}
		return s;
	}

	/** A video TS: service 5 (PMT on PID 0x100, video on 0x101) with its SDT and NIT every 50 packets. */
	static byte[] video() {
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		int cc = 0;
		for (int i = 0; i < VIDEO_PACKETS; i++) {
			// Before the video packet of every fiftieth index, one packet each of SDT on 0x11, NIT
			// on 0x10 and PMT on 0x100 is written, with continuity counter i/50. The 400 video
			// packets therefore give 8 rounds and 424 packets in all.
			if (i % 50 == 0) {
				ts.writeBytes(packet(0x11, SDT, i / 50));
				ts.writeBytes(packet(0x10, NIT, i / 50));
				ts.writeBytes(packet(0x100, PMT, i / 50));
			}
			byte[] p = new byte[188];
			new Random(i).nextBytes(p);
			p[0] = 0x47;
			// PID 0x101 without the start flag. Byte 3 marks payload only, with a counter that
			// wraps at 16.
			p[1] = 0x01;
			p[2] = 0x01;
			p[3] = (byte) (0x10 | cc++ & 0xF);
			ts.writeBytes(p);
		}
		return ts.toByteArray();
	}

	static byte[] packet(int pid, byte[] section, int cc) {
		byte[] p = new byte[188];
		// Bytes after the section stay 0xFF stuffing. A section longer than the 183 bytes after
		// the pointer field makes arraycopy throw.
		java.util.Arrays.fill(p, (byte) 0xFF);
		p[0] = 0x47;
		p[1] = (byte) (0x40 | pid >> 8);
		p[2] = (byte) pid;
		p[3] = (byte) (0x10 | cc & 0xF);
		p[4] = 0;
		System.arraycopy(section, 0, p, 5, section.length);
		return p;
	}
}
