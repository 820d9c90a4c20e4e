/*
 * Gives each burner tab a control that listens to the one shared progress monitor composite from
 * construction until disposal, so it receives the started and finished events of every job, not
 * just its own. Subclasses call schedule to run an operation in the background through the
 * burner's execute. Started locks the view through the optional UI adapter, and finished unlocks
 * it. Finished shows a result dialog only when a start was seen, the event's burner is this tab's
 * burner, the user did not cancel and the event has a type.
 */
package com.quanenix.burn.ui;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IUIAdapter;
import com.quanenix.burn.model.devices.IUIAdapterable;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.event.IFastbootEventListener;
import com.quanenix.loader.model.PartitionItem;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

/**
 * The control of a burner's tab. While any job runs (between the progress monitor's started and
 * finished) the tab and the view's settings are locked; the tab whose burner ran the job shows
 * its result.
 */
public abstract class BurnComposite extends Composite implements IUIAdapterable, IFastbootEventListener {

	protected IBurner burner;
	private IUIAdapter uiAdapter;
	private boolean running;

	public BurnComposite(Composite parent, int style, IBurner burner) {
		super(parent, style);
		this.burner = burner;
		// Every tab registers with the same static monitor, which is why finished must compare the
		// event's burner with this tab's.
		getProgressMonitor().addListener(this);
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// Unregisters on dispose so the shared monitor stops calling into a disposed
				// control.
				getProgressMonitor().removeListener(BurnComposite.this);
			}
		});
	}

	public IBurner getBurner() {
		return burner;
	}

	public IFastbootProgressMonitor getProgressMonitor() {
		return IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
	}

	@Override
	public void setUIAdapter(IUIAdapter adapter) {
		this.uiAdapter = adapter;
	}

	/**
	 * Locks the view's settings; subclasses lock their buttons too.
	 */
	protected void disableUI() {
		// The adapter stays null until setUIAdapter is called; until then only the subclass's own
		// locking applies.
		if (uiAdapter != null) {
			uiAdapter.disableReloadButton();
			uiAdapter.disableLocalChange();
			uiAdapter.disableBoradChange();
		}
	}

	protected void enableUI() {
		if (uiAdapter != null) {
			uiAdapter.enableReloadButton();
			uiAdapter.enableLocalChange();
			uiAdapter.enableBoradChange();
		}
	}

	/**
	 * True for null or OK; otherwise the status message is shown as a warning.
	 */
	protected boolean checkStatus(IStatus status) {
		if (status == null || status.isOK()) {
			return true;
		}
		MessageDialog.openWarning(getShell(), Messages.FASTBOOT_WARNING_Title, status.getMessage());
		return false;
	}

	/**
	 * Runs the operation as a job of this tab's burner, in the background.
	 */
	protected Job schedule(String name, final EventType type, final AbstractBurner.Operation operation) {
		Job job = new Job(name) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				((AbstractBurner) burner).execute(type, monitor, operation);
				return Status.OK_STATUS;
			}
		};
		// A user job is shown by the Eclipse jobs framework as started by the user.
		job.setUser(true);
		job.schedule();
		return job;
	}

	@Override
	public void started(FastbootEvent event) {
		// Set before the dispose check so the following finished still knows a job ran.
		running = true;
		if (!isDisposed()) {
			disableUI();
		}
	}

	@Override
	public void finished(FastbootEvent event) {
		// Read before resetting. A finished with no started before it, or one for another tab's
		// burner, shows no dialog here.
		boolean show = running && event.getBurner() == burner;
		running = false;
		if (isDisposed()) {
			return;
		}
		enableUI();
		// Untyped jobs, such as the bad-block and board check buttons, and jobs the user cancelled
		// end silently.
		if (show && !event.isUserCanceled() && event.getType() != null) {
			showResult(event);
		}
	}

	/**
	 * Tells the user how the job ended, with the collected message when it failed.
	 */
	protected void showResult(FastbootEvent event) {
		String text;
		switch (event.getType()) {
		case BURN:
			// A successful burn with a total time has that time bound into the message; without a
			// time it shows the plain success text.
			text = !event.isSuccess() ? Messages.BurnComposite_Burn_Message_Failed
					: event.getTotalBurnTime() == null ? Messages.BurnComposite_Burn_Message_Success
							: NLS.bind(Messages.BurnComposite_Burn_Message_Success_And_Time, event.getTotalBurnTime());
			break;
		case ERASE:
			text = event.isSuccess() ? Messages.BurnComposite_Erase_Message_Success
					: Messages.BurnComposite_Erase_Message_Failed;
			break;
		case UPLOAD:
			text = event.isSuccess() ? Messages.BurnComposite_Upload_Message_Success
					: Messages.BurnComposite_Upload_Message_Failed;
			break;
		// Every other type, CHECK_SUM included, gets the image-creation text; CheckSumComposite
		// overrides this method, so it shows nothing.
		default:
			text = event.isSuccess() ? Messages.BurnComposite_Create_Image_Success
					: Messages.BurnComposite_Create_Image_Failed;
			break;
		}
		if (event.isSuccess()) {
			MessageDialog.openInformation(getShell(), Messages.FASTBOOT_MessageDialog_Title, text);
		} else {
			String message = event.getMessage();
			// On failure, the event's collected message is added on a new line below the summary.
			MessageDialog.openError(getShell(), Messages.FASTBOOT_ERROR_Title,
					message == null ? text : text + "\n" + message);
		}
	}

	@Override
	public void hightLight(List<PartitionItem> parts) {
	}

	@Override
	public void updateLength(long length) {
	}
}
