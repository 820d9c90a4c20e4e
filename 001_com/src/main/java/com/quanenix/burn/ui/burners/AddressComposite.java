package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IChecker;
import com.quanenix.burn.model.define.ICheckerBoard;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.AddressBurner;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.serial.workers.AddressBurnerWorker;
import com.quanenix.burn.ui.BurnComposite;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.struct.FlashType;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * The tab of an address burner: a row of job buttons above the board output the last job
 * collected. It listens to the view's tab folder, and shows its hint when its tab is chosen
 * before any job ran. The "burn by address" tab itself has the area above: programmer file,
 * flash type, file, address and length (hex with 0x, or with a K, M or G unit).
 */
public class AddressComposite extends BurnComposite implements SelectionListener {

	private final Composite buttons;
	private final Text infoText;
	private Text programmerFileText;
	private Combo flashTypeCombo;
	private Text fileText;
	private Text addressText;
	private Text lengthText;
	/** The programmer file (checked when one is given) and the area the fields name. */
	private List<PartitionItem> parts;

	public AddressComposite(Composite parent, int style, IBurner burner) {
		super(parent, style, burner);
		setLayout(new GridLayout(1, false));
		buttons = new Composite(this, SWT.NONE);
		buttons.setLayout(new GridLayout(4, false));
		infoText = new Text(this, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		infoText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		if (!(burner instanceof IChecker) && !(burner instanceof ICheckerBoard)) {
			createAreaControls();
		}
	}

	private void createAreaControls() {
		Composite area = new Composite(this, SWT.NONE);
		area.setLayout(new GridLayout(3, false));
		area.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		area.moveAbove(buttons);
		programmerFileText = addField(area, Messages.AddressComposite_LABEL_PROGRAMER_FILE, true);
		new Label(area, SWT.NONE).setText(Messages.PartitionComposite_TABLE_COLOMN_FLASHTYPE);
		flashTypeCombo = new Combo(area, SWT.READ_ONLY);
		for (FlashType flashType : new FlashType[] { FlashType.emmc, FlashType.nand, FlashType.spi, FlashType.ufs, FlashType.ssd }) {
			flashTypeCombo.add(flashType.name());
		}
		flashTypeCombo.select(0);
		new Label(area, SWT.NONE);
		fileText = addField(area, Messages.PartitionComposite_TABLE_COLOMN_FILE, true);
		addressText = addField(area, Messages.AddressComposite_Address, false);
		lengthText = addField(area, Messages.AddressComposite_Length, false);
		final AddressBurnerWorker worker = ((AddressBurner) burner).getBurnerWorker();
		addJobButton(Messages.BurnComposite_Burn_Text, EventType.BURN, new AbstractBurner.Operation() {
			public boolean run(IProgressMonitor monitor) throws IOException, ReceiveTimeOutException {
				return worker.burn(monitor, getParts());
			}
		});
		addJobButton(Messages.BurnComposite_Erase_Text, EventType.ERASE, new AbstractBurner.Operation() {
			public boolean run(IProgressMonitor monitor) throws IOException, ReceiveTimeOutException {
				return worker.erase(monitor, getParts());
			}
		});
		addJobButton(Messages.EmmcComposite_EmmcEraseAll, EventType.ERASE, new AbstractBurner.Operation() {
			public boolean run(IProgressMonitor monitor) throws IOException, ReceiveTimeOutException {
				return worker.eraseAll(monitor, getParts());
			}
		});
		addJobButton(Messages.BurnComposite_Upload_Text, EventType.UPLOAD, new AbstractBurner.Operation() {
			public boolean run(IProgressMonitor monitor) throws IOException, ReceiveTimeOutException {
				return worker.upload(monitor, getParts());
			}
		});
	}

	private Text addField(Composite parent, String label, boolean browse) {
		new Label(parent, SWT.NONE).setText(label);
		final Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (!browse) {
			new Label(parent, SWT.NONE);
			return text;
		}
		Button button = new Button(parent, SWT.PUSH);
		button.setText(Messages.BurnComposite_Browse_Text);
		button.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				String path = new FileDialog(getShell(), SWT.OPEN).open();
				if (path != null) {
					text.setText(path);
				}
			}
		});
		return text;
	}

	/**
	 * "0x..." in hex, else a number with an optional K, M or G unit; -1 when it is neither.
	 */
	private static long toNumber(String text) {
		text = text.trim();
		try {
			return text.toLowerCase().startsWith("0x") ? Long.parseLong(text.substring(2), 16) : PartitionItem.convertToNumber(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private List<PartitionItem> getParts() {
		return parts;
	}

	/**
	 * Reads the fields into the job's parts; false, after a warning, when one is missing or wrong.
	 */
	private boolean readArea(EventType type) {
		String warning = null;
		File programmer = new File(programmerFileText.getText().trim());
		File file = new File(fileText.getText().trim());
		long address = toNumber(addressText.getText());
		long length = toNumber(lengthText.getText());
		if (!programmerFileText.getText().trim().isEmpty() && !programmer.isFile()) {
			warning = Messages.AddressBurner_msg_file_does_not_exist_or_is_a_directory;
		} else if (type != EventType.ERASE && fileText.getText().trim().isEmpty()) {
			warning = Messages.AddressBurner_msg_please_select_the_file_to_;
		} else if (type == EventType.BURN && !file.isFile()) {
			warning = Messages.AddressBurner_msg_file_does_not_exist_or_is_a_directory;
		} else if (address < 0) {
			warning = Messages.AddressBurner_msg_please_input_address;
		} else if (length <= 0) {
			warning = Messages.AddressBurner_msg_please_input_length;
		}
		if (warning != null) {
			MessageDialog.openWarning(getShell(), Messages.FASTBOOT_WARNING_Title, warning);
			return false;
		}
		PartitionItem boot = new PartitionItem();
		boot.setChecked(!programmerFileText.getText().trim().isEmpty());
		boot.setFile(programmer);
		PartitionItem area = new PartitionItem();
		area.setChecked(true);
		area.setFlashType(FlashType.valueOf(flashTypeCombo.getText()));
		area.setName(file.getName());
		area.setFile(file);
		area.setStart(address);
		area.setLength(length);
		parts = Arrays.asList(boot, area);
		return true;
	}

	/**
	 * What the output shows before a job ran.
	 */
	protected String getHint() {
		return Messages.AddressBurner_msg_please_select_the_file_to_;
	}

	/**
	 * Adds a button that runs the job on the board in the background.
	 */
	protected Button addJobButton(final String text, final AbstractBurner.Operation operation) {
		return addJobButton(text, null, operation);
	}

	/**
	 * A job with a type (burn, erase, upload) starts the TFTP server for the network ways.
	 */
	protected Button addJobButton(final String text, final EventType type, final AbstractBurner.Operation operation) {
		Button button = new Button(buttons, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				runJob(text, type, operation);
			}
		});
		return button;
	}

	private void runJob(String name, final EventType type, final AbstractBurner.Operation operation) {
		final AbstractBurner abstractBurner = (AbstractBurner) burner;
		if (type != null && !readArea(type) || !checkStatus(abstractBurner.checkBeforeBurn())) {
			return;
		}
		// the worker is made here, on the UI thread, where it finds the light view
		((AddressBurner) burner).getBurnerWorker();
		disableUI();
		infoText.setText("");
		schedule(name, type, operation);
	}

	@Override
	protected void disableUI() {
		super.disableUI();
		buttons.setEnabled(false);
	}

	@Override
	protected void enableUI() {
		super.enableUI();
		buttons.setEnabled(true);
	}

	/**
	 * The output the job of this tab collected; a failure without output keeps the hint.
	 */
	@Override
	public void finished(FastbootEvent event) {
		super.finished(event);
		if (!isDisposed() && event.getBurner() == burner && event.getMessage() != null) {
			infoText.setText(event.getMessage());
		}
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (!isDisposed() && e.item != null && ((org.eclipse.swt.widgets.TabItem) e.item).getControl() == this
				&& infoText.getText().isEmpty()) {
			infoText.setText(getHint());
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}
}
