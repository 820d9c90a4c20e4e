/*
 * Builds a tab with a directory field, Browse, Start and Stop buttons. Start checks that the field
 * names a directory and passes the burner's pre-burn check, disables the UI, then schedules a
 * background operation that hands the directory to the DDR worker. The handle returned by schedule
 * is kept in job so Stop can cancel it; enableUI clears that handle and turns Start back on.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.DdrBurner;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.ui.BurnComposite;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * The DDR tab: "Start" serves the board's usbtftp get and put requests from a directory over USB
 * until "Stop"; the console shows each request.
 */
public class DdrComposite extends BurnComposite {

	private final Text directoryText;
	private final Button startButton;
	private final Button stopButton;
	/**
	 * Set by start from schedule's return value and cleared by enableUI, so Stop only acts on the
	 * run that is going on.
	 */
	private Job job;

	public DdrComposite(Composite parent, int style, final DdrBurner burner) {
		super(parent, style, burner);
		// Three columns put the label, text field and Browse on the first row; Start and Stop wrap
		// onto the next row.
		setLayout(new GridLayout(3, false));
		new Label(this, SWT.NONE).setText(Messages.DdrComposite_DirectoryPath);
		directoryText = new Text(this, SWT.BORDER);
		directoryText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button browseButton = new Button(this, SWT.PUSH);
		browseButton.setText(Messages.BurnComposite_Browse_Text);
		browseButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				String path = new DirectoryDialog(getShell()).open();
				// The dialog returns null when it is cancelled, and then the field keeps its old
				// text.
				if (path != null) {
					directoryText.setText(path);
				}
			}
		});
		startButton = new Button(this, SWT.PUSH);
		startButton.setText(Messages.DdrComposite_StartBurn);
		startButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				start();
			}
		});
		stopButton = new Button(this, SWT.PUSH);
		stopButton.setText(IDialogConstants.STOP_LABEL);
		// Stop starts disabled because there is no job to cancel yet.
		stopButton.setEnabled(false);
		stopButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// After enableUI job is null again, so a late click on Stop does nothing.
				if (job != null) {
					job.cancel();
				}
			}
		});
	}

	private void start() {
		final String directory = directoryText.getText().trim();
		// Checked before anything is scheduled, so a wrong path only shows a warning and leaves
		// the UI enabled.
		if (!new File(directory).isDirectory()) {
			MessageDialog.openWarning(getShell(), Messages.FASTBOOT_WARNING_Title, Messages.DdrComposite_PleaseFile);
			return;
		}
		final AbstractBurner abstractBurner = (AbstractBurner) burner;
		if (!checkStatus(abstractBurner.checkBeforeBurn())) {
			return;
		}
		// job is assigned only after this call, so disableUI sees the handle from before, which
		// enableUI left null.
		disableUI();
		job = schedule(Messages.FastbootView_DdrBurn, EventType.DDR_BURN, new AbstractBurner.Operation() {
			public boolean run(IProgressMonitor uimonitor) {
				// directory is captured as a final local because the operation runs on another
				// thread after start has returned.
				return ((DdrBurner) burner).getBurnerWorker().burn(uimonitor, directory);
			}
		});
	}

	@Override
	protected void disableUI() {
		super.disableUI();
		startButton.setEnabled(false);
		// Stop is enabled only if a job handle is already held when this runs.
		stopButton.setEnabled(job != null);
	}

	@Override
	protected void enableUI() {
		super.enableUI();
		startButton.setEnabled(true);
		stopButton.setEnabled(false);
		// Dropping the handle ties Stop to the next start only.
		job = null;
	}

	/**
	 * The service runs until stopped; the console holds what it did.
	 */
	@Override
	protected void showResult(FastbootEvent event) {
	}
}
