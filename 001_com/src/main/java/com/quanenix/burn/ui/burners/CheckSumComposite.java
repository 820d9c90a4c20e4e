/*
 * Lets the user pick a file and an algorithm, then computes the checksum as a background CHECK_SUM
 * job of the CheckSumBurner. A click validates the file on the UI thread, clears the result, locks
 * the UI and schedules the worker's checkSum, which is handed the result field to fill. Unlocking
 * comes from the inherited finished handler, and showResult is emptied, so no dialog appears.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.AlgorithmType;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.CheckSumBurner;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.ui.BurnComposite;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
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
 * The checksum tab: the cumulative sum or the CRC16 of a file.
 */
public class CheckSumComposite extends BurnComposite {

	private final Text fileText;
	private final Combo algorithmCombo;
	private final Text resultText;
	private final Button checkButton;

	public CheckSumComposite(Composite parent, int style, final CheckSumBurner burner) {
		super(parent, style, burner);
		setLayout(new GridLayout(3, false));
		new Label(this, SWT.NONE).setText(Messages.CheckSumComposite_CheckSumFile);
		fileText = new Text(this, SWT.BORDER);
		fileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button browseButton = new Button(this, SWT.PUSH);
		browseButton.setText(Messages.BurnComposite_Browse_Text);
		browseButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				String path = new FileDialog(getShell(), SWT.OPEN).open();
				if (path != null) {
					fileText.setText(path);
				}
			}
		});
		new Label(this, SWT.NONE).setText(Messages.CheckSumComposite_AlgorithmType);
		algorithmCombo = new Combo(this, SWT.READ_ONLY);
		// One entry per AlgorithmType constant, in declaration order, with the first selected.
		for (AlgorithmType type : AlgorithmType.values()) {
			algorithmCombo.add(type.name());
		}
		algorithmCombo.select(0);
		checkButton = new Button(this, SWT.PUSH);
		checkButton.setText(Messages.FastbootView_TabCheckSum);
		checkButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				check();
			}
		});
		new Label(this, SWT.NONE).setText(Messages.CheckSumComposite_CheckSumResult);
		resultText = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		// Spans the last two of the three columns so the result lines up under the file field and
		// the button.
		resultText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	}

	private void check() {
		final File file = new File(fileText.getText().trim());
		// A missing path, a directory or a zero-length file is refused before any job is
		// scheduled.
		if (!file.isFile() || file.length() == 0) {
			MessageDialog.openWarning(getShell(), Messages.FASTBOOT_WARNING_Title,
					Messages.CheckSumComposite_CheckSumFile_Length_ERROR);
			return;
		}
		// The read-only combo holds only constant names and always has a selection, so valueOf
		// finds the text.
		final AlgorithmType type = AlgorithmType.valueOf(algorithmCombo.getText());
		resultText.setText("");
		// Locks at once, on the click, without waiting for the monitor's started event.
		disableUI();
		schedule(Messages.FastbootView_TabCheckSum, EventType.CHECK_SUM, new AbstractBurner.Operation() {
			public boolean run(IProgressMonitor uimonitor) {
				return ((CheckSumBurner) burner).getBurnerWorker().checkSum(uimonitor, file, true, resultText, type);
			}
		});
	}

	@Override
	protected void disableUI() {
		super.disableUI();
		checkButton.setEnabled(false);
	}

	@Override
	protected void enableUI() {
		super.enableUI();
		checkButton.setEnabled(true);
	}

	/**
	 * The result shows in its field.
	 */
	@Override
	protected void showResult(FastbootEvent event) {
	}
}
