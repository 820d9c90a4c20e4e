package com.quanenix.tests.burn;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.event.IFastbootEventListener;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.tests.UI;

import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Drives the burn view's tabs in the running program against the board stand-in: the chip, the
 * transfer way, the tab, and a job's end (its result dialog closed).
 */
class BurnTabs {

	interface C extends Library {
		int setenv(String name, String value, int overwrite);
	}

	/** A board setting of the stand-in, read at its next reset. */
	static void boardSetting(String name, String value) {
		Native.load("c", C.class).setenv(name, value, 1);
	}

	static Path flashImage() {
		String flash = System.getenv("BOARD_FLASH");
		String tmp = System.getenv("TMPDIR");
		return Paths.get(flash != null && !flash.isEmpty() ? flash : (tmp == null || tmp.isEmpty() ? "/tmp" : tmp) + "/board-flash.img");
	}

	/** length bytes of the board's flash image at offset. */
	static byte[] flash(long offset, int length) throws Exception {
		byte[] bytes = new byte[length];
		try (RandomAccessFile image = new RandomAccessFile(flashImage().toFile(), "r")) {
			image.seek(offset);
			image.readFully(bytes);
		}
		return bytes;
	}

	/** Makes the chip current and shows the burn perspective. */
	static FastbootView open(String chip) throws Exception {
		UI.run(() -> {
			try {
				PlatformUI.getWorkbench().showPerspective("com.quanenix.burn.perspectives.FastbootPerspective",
						PlatformUI.getWorkbench().getActiveWorkbenchWindow());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			DeviceManager.getInstance().setCurrentDevice(chip);
		});
		return UI.call(() -> (FastbootView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(FastbootView.ID));
	}

	/** Chooses the tab whose control is of the type and returns that control. */
	static <T extends Control> T tab(FastbootView view, Class<T> type) throws Exception {
		return UI.call(() -> {
			for (TabItem item : view.getTabFolder().getItems()) {
				if (type.isInstance(item.getControl())) {
					view.getTabFolder().setSelection(item);
					Event event = new Event();
					event.item = item;
					view.getTabFolder().notifyListeners(SWT.Selection, event);
					return type.cast(item.getControl());
				}
			}
			throw new IllegalStateException("no tab " + type.getSimpleName());
		});
	}

	/** Selects the transfer way's radio button as a click does. */
	static void way(FastbootView view, String label) throws Exception {
		UI.run(() -> {
			Button radio = find(view.getTabFolder().getShell(), Button.class, label);
			for (Control sibling : radio.getParent().getChildren()) {
				if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0) {
					((Button) sibling).setSelection(false);
				}
			}
			radio.setSelection(true);
			radio.notifyListeners(SWT.Selection, new Event());
		});
	}

	/** The first control of the type under parent, with the text when one is given. */
	static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (T child : UI.all(parent, type)) {
			if (text == null || text.equals(child instanceof Button ? ((Button) child).getText()
					: child instanceof Text ? ((Text) child).getText() : null)) {
				return child;
			}
		}
		return null;
	}

	/** The text fields of the tab, in order. */
	static List<Text> texts(Composite tab) {
		return UI.all(tab, Text.class);
	}

	/** Clicks the button of the tab with that text. */
	static void click(Composite tab, String label) throws Exception {
		UI.run(() -> find(tab, Button.class, label).notifyListeners(SWT.Selection, new Event()));
	}

	/**
	 * Runs the action on the UI thread and waits for the job it starts to end, closing the result
	 * dialog it shows; returns the job's event as it ended.
	 */
	static FastbootEvent job(Runnable action) throws Exception {
		BlockingQueue<FastbootEvent> ended = new ArrayBlockingQueue<>(4);
		IFastbootEventListener listener = new IFastbootEventListener() {
			public void started(FastbootEvent event) {
			}

			public void finished(FastbootEvent event) {
				FastbootEvent copy = new FastbootEvent();
				copy.init(event.getType());
				copy.setSuccess(event.isSuccess());
				copy.setMessage(event.getMessage());
				ended.add(copy);
			}

			public void hightLight(List<PartitionItem> parts) {
			}

			public void updateLength(long length) {
			}
		};
		IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE.addListener(listener);
		try {
			UI.run(action);
			for (int i = 0; i < 1800; i++) {
				FastbootEvent event = ended.poll(100, TimeUnit.MILLISECONDS);
				if (event != null) {
					return event;
				}
				UI.run(() -> {
					for (Shell shell : Display.getDefault().getShells()) {
						String title = shell.getText();
						if (shell.isVisible() && (Messages.FASTBOOT_MessageDialog_Title.equals(title)
								|| Messages.FASTBOOT_ERROR_Title.equals(title))) {
							shell.close();
						}
					}
				});
			}
			throw new IllegalStateException("the job did not end");
		} finally {
			UI.run(() -> IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE.removeListener(listener));
		}
	}
}
