package com.quanenix.burn.ui.burners;

import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.ui.BurnComposite;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * The tab of an address burner: a row of job buttons above the board output the last job
 * collected. It listens to the view's tab folder, and shows its hint when its tab is chosen
 * before any job ran.
 */
public abstract class AddressComposite extends BurnComposite implements SelectionListener {

	private final Composite buttons;
	private final Text infoText;

	public AddressComposite(Composite parent, int style, IBurner burner) {
		super(parent, style, burner);
		setLayout(new GridLayout(1, false));
		buttons = new Composite(this, SWT.NONE);
		buttons.setLayout(new GridLayout(4, false));
		infoText = new Text(this, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		infoText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/**
	 * What the output shows before a job ran.
	 */
	protected abstract String getHint();

	/**
	 * Adds a button that runs the job on the board in the background.
	 */
	protected Button addJobButton(final String text, final AbstractBurner.Operation operation) {
		Button button = new Button(buttons, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				runJob(text, operation);
			}
		});
		return button;
	}

	private void runJob(String name, final AbstractBurner.Operation operation) {
		final AbstractBurner abstractBurner = (AbstractBurner) burner;
		if (!checkStatus(abstractBurner.checkBeforeBurn())) {
			return;
		}
		disableUI();
		infoText.setText("");
		Job job = new Job(name) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				abstractBurner.execute(null, monitor, operation);
				return Status.OK_STATUS;
			}
		};
		job.setUser(true);
		job.schedule();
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
