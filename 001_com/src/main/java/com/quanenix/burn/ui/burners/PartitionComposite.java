/*
 * An abstract tab built around a partition table. Subclasses supply the layout, contents, buttons
 * and content provider; the constructor builds them and registers the tab as a saveable until it
 * is disposed. Ticking a check box or choosing a file marks the table dirty; loading, saving or
 * answering No in promptToSave clears it. Board jobs go through runJob, which requires checked
 * rows when needed, runs the burner and partition checks, disables the UI and schedules the
 * operation. createImage instead blocks in a progress dialog, and handleCreateProUsb runs its own
 * Job and reports on the UI thread.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Activator;
import com.quanenix.burn.Messages;
import com.quanenix.burn.model.PartitionInfo;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.ICommonBurner;
import com.quanenix.burn.model.devices.ISaveable;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.receive.ReceiveTimeOutException;
import com.quanenix.burn.serial.workers.CommonBurnerWorker;
import com.quanenix.burn.ui.BurnComposite;
import com.quanenix.loader.model.PartitionItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;

/**
 * A tab that works on a partition table (an XML file of PartitionItems): it loads, edits (checks
 * and image files) and saves the table, and runs the burner's jobs on the checked partitions.
 * Board jobs run as Eclipse jobs; the result is shown when the progress monitor reports the end.
 * Unsaved table changes are offered for saving before the view closes or the chip changes.
 */
public abstract class PartitionComposite extends BurnComposite implements ISaveable {

	/**
	 * Shared button captions for the subclasses.
	 */
	protected static final String LABEL_BROWSE = Messages.BurnComposite_Browse_Text;
	protected static final String LABEL_SAVE = Messages.BurnComposite_Save_Text;
	protected static final String LABEL_BURN = Messages.BurnComposite_Burn_Text;
	protected static final String LABEL_ERASE = Messages.BurnComposite_Erase_Text;
	protected static final String LABEL_UPLOAD = Messages.BurnComposite_Upload_Text;
	protected static final String LABEL_CREATE_USB_PACKAGE = Messages.BurnComposite_Create_Usb_Package_Text;

	/**
	 * Subclasses create these widgets in createContents or createButtons, and some may never be
	 * created, which is why disableUI and enableUI go through the null-tolerant setEnabled.
	 */
	protected Button burnButton;
	protected Button saveButton;
	protected Button programmerFileBrowseButton;
	protected Button createUsbPackageButton;
	protected Button useXMLPathAsParentButton;
	protected Text tableFileText;
	protected Text programmerFileText;
	protected CheckboxTableViewer itemViewer;
	/**
	 * True after edits that have not been saved; promptToSave asks only when it is set.
	 */
	private boolean dirty;

	public PartitionComposite(Composite parent, int style, IBurner burner) {
		super(parent, style, burner);
		// createContents runs inside this constructor. The subclass's own field initializers have
		// therefore not run yet, so it must not depend on them.
		setLayout(createLayout());
		createContents(this);
		// Registered so save prompts reach this tab; the dispose listener removes it so a closed
		// tab is never asked.
		Activator.getDefault().getSaveables().add(this);
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				Activator.getDefault().getSaveables().remove(PartitionComposite.this);
			}
		});
	}

	protected abstract IContentProvider createContentProvider();

	protected abstract void createContents(Composite parent);

	protected abstract Layout createLayout();

	protected abstract String getCreateImageButtonCaption();

	protected abstract void enableButtons();

	protected abstract void createButtons(Composite parent);

	private PartitionInfo getPartitionInfo() {
		return ((ICommonBurner) burner).getPratitionInfo();
	}

	/**
	 * A new list, in table order, of the items whose check flag is set; it is empty when none are
	 * checked.
	 */
	private List<PartitionItem> getCheckedParts() {
		List<PartitionItem> checked = new ArrayList<PartitionItem>();
		for (PartitionItem part : getPartitionInfo().getChildren()) {
			if (part.isChecked()) {
				checked.add(part);
			}
		}
		return checked;
	}

	/**
	 * The partition table; the control's data is its CheckboxTableViewer. The check column marks
	 * the partitions to work on; a double click chooses a partition's image file.
	 */
	protected Control createItemTable(Composite parent) {
		// newCheckList puts the check box in the first column, which is why the label provider
		// gives column 0 no text.
		final CheckboxTableViewer viewer = CheckboxTableViewer.newCheckList(parent, SWT.BORDER | SWT.FULL_SELECTION);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String[] titles = { Messages.PartitionComposite_TABLE_COLOMN_SEL, Messages.PartitionComposite_TABLE_COLOMN_NAME,
				Messages.PartitionComposite_TABLE_COLOMN_FLASHTYPE, Messages.PartitionComposite_TABLE_COLOMN_FILESYSTEM,
				Messages.PartitionComposite_TABLE_COLOMN_START, Messages.PartitionComposite_TABLE_COLOMN_LENGTH,
				Messages.PartitionComposite_TABLE_COLOMN_FILE };
		// The widths pair with titles by index; both arrays have seven entries.
		int[] widths = { 40, 100, 80, 90, 80, 80, 400 };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		viewer.setContentProvider(createContentProvider());
		viewer.setLabelProvider(new PartitionLabelProvider());
		viewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				((PartitionItem) event.getElement()).setChecked(event.getChecked());
				// The check is copied into the item first, so getCheckedParts and saving see it.
				dirty = true;
			}
		});
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				PartitionItem part = (PartitionItem) ((IStructuredSelection) event.getSelection()).getFirstElement();
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				// A double click on empty space gives a null element; in that case no dialog opens
				// and path stays null.
				String path = part == null ? null : dialog.open();
				if (path != null) {
					part.setFile(new File(path));
					dirty = true;
					// Only the changed row is refreshed, so its file column shows the new path.
					viewer.refresh(part);
				}
			}
		});
		// Storing the viewer as the table's data lets subclasses recover it from the returned
		// Control, as MergeComposite does.
		table.setData(viewer);
		return table;
	}

	protected void initData() {
		updateSelection();
	}

	/**
	 * Shows the partitions again with their check states.
	 */
	protected void updateSelection() {
		// refresh rebuilds the rows, but the viewer keeps check states apart from the model, so
		// each item's flag is set again.
		itemViewer.refresh();
		for (PartitionItem part : getPartitionInfo().getChildren()) {
			itemViewer.setChecked(part, part.isChecked());
		}
	}

	public void refreshUiPartitionTable() {
		// May be called from outside while the contents are not built yet or after the table is
		// disposed.
		if (itemViewer != null && !itemViewer.getTable().isDisposed()) {
			updateSelection();
		}
	}

	@Override
	public void hightLight(List<PartitionItem> parts) {
		if (itemViewer != null && !itemViewer.getTable().isDisposed()) {
			// The second argument makes the table scroll to show the selection.
			itemViewer.setSelection(new StructuredSelection(parts), true);
		}
	}

	protected void loadPartitionFile(File file, boolean useXMLPathAsParent) {
		try {
			// If the load throws, the old children stay in place and the field and dirty flag are
			// left as they were.
			getPartitionInfo().setChildren(PartitionItem.load(file, useXMLPathAsParent));
		} catch (DocumentException | RuntimeException e) {
			MessageDialog.openError(getShell(), Messages.FASTBOOT_ERROR_Title,
					Messages.PartitionComposite_msg_invalid_partition_file_please_check_the_file);
			return;
		}
		// The path is shown and dirty cleared only after a successful load.
		tableFileText.setText(file.getPath());
		dirty = false;
		updateSelection();
	}

	protected void handleEnterOnTableFileText() {
		File file = new File(tableFileText.getText().trim());
		// isFile is false both for a missing path and for a directory.
		if (file.isFile()) {
			loadPartitionFile(file, useXMLPathAsParentButton.getSelection());
		} else {
			MessageDialog.openError(getShell(), Messages.FASTBOOT_ERROR_Title,
					Messages.PartitionComposite_msg_invalid_partition_file_please_check_the_file);
		}
	}

	private FileDialog createXmlDialog(int style) {
		FileDialog dialog = new FileDialog(getShell(), style);
		// Extensions and names match by index: XML files first, then all files.
		dialog.setFilterExtensions(new String[] { "*.xml", "*.*" });
		dialog.setFilterNames(new String[] { Messages.BurnComposite_Save_Filter_XML, Messages.BurnComposite_Save_Filter_All });
		return dialog;
	}

	protected void handleBrowseFile() {
		String path = createXmlDialog(SWT.OPEN).open();
		if (path != null) {
			loadPartitionFile(new File(path), useXMLPathAsParentButton.getSelection());
		}
	}

	/**
	 * Saves the table to a file the user chooses; false when nothing was saved.
	 */
	protected boolean savePartitionTable() {
		FileDialog dialog = createXmlDialog(SWT.SAVE);
		// The current table path is offered as the default file name.
		dialog.setFileName(tableFileText.getText().trim());
		String path = dialog.open();
		if (path == null) {
			return false;
		}
		File file = new File(path);
		// The save dialog here has no overwrite prompt, so an existing file is confirmed here; No
		// writes nothing and returns false.
		if (file.exists() && !MessageDialog.openQuestion(getShell(), Messages.FASTBOOT_WARNING_Title,
				Messages.PartitionComposite_msg_file_exists_already_whether_to_overwrite_it)) {
			return false;
		}
		PartitionItem.save(file, getPartitionInfo().getChildren());
		tableFileText.setText(file.getPath());
		dirty = false;
		return true;
	}

	protected void handleBrwoseProgrammerFile() {
		String path = new FileDialog(getShell(), SWT.OPEN).open();
		if (path != null) {
			programmerFileText.setText(path);
		}
	}

	/**
	 * Offers to save a changed table; the answer is an ISaveablePart2 code.
	 */
	@Override
	public int promptToSave(boolean canCancel) {
		// Nothing to save, or the tab is gone: DEFAULT lets the caller go on.
		if (!dirty || isDisposed()) {
			return ISaveablePart2.DEFAULT;
		}
		// Cancel is offered only when the caller can take it back.
		String[] buttons = canCancel
				? new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL }
				: new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL };
		// The last argument makes Yes, index 0, the default button.
		MessageDialog dialog = new MessageDialog(getShell(),
				Messages.PartitionComposite_Message_Save_Partition_File_Changes_Dialog, null,
				Messages.PartitionComposite_Message_Save_Partition_File_Changes, MessageDialog.QUESTION, buttons, 0);
		int answer = dialog.open();
		if (answer == 0) {
			// savePartitionTable always runs first. If the user cancels the file dialog it returns
			// false: with canCancel true the result is CANCEL, and with canCancel false it is
			// still YES.
			return savePartitionTable() || !canCancel ? ISaveablePart2.YES : ISaveablePart2.CANCEL;
		}
		if (answer == 1) {
			// No discards the change flag, so the table is not offered again.
			dirty = false;
			return ISaveablePart2.NO;
		}
		// Cancel and any other answer stop the close or switch.
		return ISaveablePart2.CANCEL;
	}

	@Override
	protected void disableUI() {
		super.disableUI();
		// The base enableUI does not turn burnButton back on; subclasses do, as MergeComposite
		// does through enableButtons.
		setEnabled(burnButton, false);
		setEnabled(useXMLPathAsParentButton, false);
		setEnabled(tableFileText, false);
		// itemViewer is null until createContents has set it.
		setEnabled(itemViewer == null ? null : itemViewer.getTable(), false);
	}

	@Override
	protected void enableUI() {
		super.enableUI();
		setEnabled(useXMLPathAsParentButton, true);
		setEnabled(tableFileText, true);
		setEnabled(itemViewer == null ? null : itemViewer.getTable(), true);
	}

	private static void setEnabled(Control control, boolean enabled) {
		// Disposed controls are skipped because SWT throws when a disposed widget is touched.
		if (control != null && !control.isDisposed()) {
			control.setEnabled(enabled);
		}
	}

	private CommonBurnerWorker getWorker() {
		CommonBurnerWorker worker = ((CommonBurner) burner).getBurnerWorker();
		// Each call sets this tab's progress monitor on the shared worker; handleCreateProUsb
		// replaces it afterwards.
		worker.setProgressMonitor(getProgressMonitor());
		return worker;
	}

	protected void burn() {
		runJob(LABEL_BURN, EventType.BURN, true, new AbstractBurner.Operation() {
			public boolean run(IProgressMonitor monitor) throws IOException, ReceiveTimeOutException {
				// All children are passed; runJob has only made sure at least one of them is
				// checked.
				return getWorker().burn(monitor, getPartitionInfo().getChildren());
			}
		});
	}

	protected void erase() {
		runJob(LABEL_ERASE, EventType.ERASE, true, new AbstractBurner.Operation() {
			public boolean run(IProgressMonitor monitor) throws IOException, ReceiveTimeOutException {
				return getWorker().erase(monitor, getPartitionInfo().getChildren());
			}
		});
	}

	protected void eraseAll() {
		// needChecked is false, so erase all runs even when nothing is checked; it is reported as
		// an ERASE event like erase.
		runJob(Messages.EmmcComposite_EmmcEraseAll, EventType.ERASE, false, new AbstractBurner.Operation() {
			public boolean run(IProgressMonitor monitor) throws IOException, ReceiveTimeOutException {
				return getWorker().eraseAll(monitor, getPartitionInfo().getChildren());
			}
		});
	}

	protected void upload() {
		runJob(LABEL_UPLOAD, EventType.UPLOAD, true, new AbstractBurner.Operation() {
			public boolean run(IProgressMonitor monitor) throws IOException, ReceiveTimeOutException {
				return getWorker().upload(monitor, getPartitionInfo().getChildren());
			}
		});
	}

	/**
	 * Checks the table and the settings, then runs the job on the board in the background.
	 */
	private void runJob(String name, final EventType type, boolean needChecked, final AbstractBurner.Operation operation) {
		final AbstractBurner abstractBurner = (AbstractBurner) burner;
		// Every early return calls enableUI, so the UI is never left disabled when no job is
		// started.
		if (needChecked && getCheckedParts().isEmpty()) {
			MessageDialog.openWarning(getShell(), Messages.FASTBOOT_WARNING_Title,
					Messages.PartitionComposite_msg_please_check_one_Partition);
			enableUI();
			return;
		}
		// The partition check runs only if the burner check passes; its argument is true only for
		// a burn.
		if (!checkStatus(abstractBurner.checkBeforeBurn())
				|| !checkStatus(((CommonBurner) burner).checkPartitions(type == EventType.BURN))) {
			enableUI();
			return;
		}
		disableUI();
		schedule(name, type, operation);
	}

	/**
	 * Makes the burning image of the checked partitions in a file the user chooses; it runs
	 * before the call returns.
	 */
	protected void createImage() {
		// All children go to the worker; the checked list is only tested for being empty.
		final List<PartitionItem> parts = getPartitionInfo().getChildren();
		if (getCheckedParts().isEmpty()) {
			MessageDialog.openWarning(getShell(), Messages.FASTBOOT_WARNING_Title,
					Messages.PartitionComposite_msg_please_check_one_Partition);
			return;
		}
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		// With overwrite set, the dialog itself confirms replacing an existing file.
		dialog.setOverwrite(true);
		String path = dialog.open();
		if (path == null) {
			return;
		}
		final File file = new File(path);
		// The progress monitor's event is reused: init resets it for CREATE_IMAGE before this run
		// fills it.
		final FastbootEvent event = getProgressMonitor().getEvent();
		event.init(EventType.CREATE_IMAGE);
		event.setBurner(burner);
		// A one-element array lets the runnable store its result; it stays false if the runnable
		// throws or is interrupted.
		final boolean[] result = new boolean[1];
		try {
			// fork true runs the work on another thread while the modal dialog blocks input; run
			// returns only when the work is done, so result[0] is final afterwards.
			new ProgressMonitorDialog(getShell()).run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) {
					result[0] = getWorker().createImage(monitor, file, parts, false);
				}
			});
		} catch (InvocationTargetException e) {
			// The message of the wrapped exception becomes the event's message.
			event.setMessage(e.getCause().getMessage());
		} catch (InterruptedException e) {
			event.setUserCanceled(true);
		}
		event.setSuccess(result[0]);
		// A cancelled run shows no result.
		if (!event.isUserCanceled()) {
			showResult(event);
		}
	}

	/**
	 * Makes the production USB package (a zip with the image of the checked partitions) in the
	 * background.
	 */
	protected void handleCreateProUsb(final IFastbootProgressMonitor monitor, String dir, String name)
			throws FileNotFoundException {
		if (getCheckedParts().isEmpty()) {
			MessageDialog.openWarning(getShell(), Messages.FASTBOOT_WARNING_Title, Messages.BurnComposite_No_Partitions);
			// The UI is re-enabled on each early exit.
			enableUI();
			return;
		}
		if (!new File(dir).isDirectory()) {
			enableUI();
			// The UI is restored before the exception goes to the caller.
			throw new FileNotFoundException(dir);
		}
		final File zipFile = new File(dir, name);
		final List<PartitionItem> parts = getPartitionInfo().getChildren();
		Job job = new Job(LABEL_CREATE_USB_PACKAGE) {
			@Override
			protected IStatus run(IProgressMonitor uiMonitor) {
				CommonBurnerWorker worker = getWorker();
				// getWorker has just set this tab's monitor; it is replaced by the caller's, whose
				// event is read back below.
				worker.setProgressMonitor(monitor);
				final boolean result = worker.createProUsbPackage(uiMonitor, zipFile, parts);
				// Read on the job thread before the UI update is queued.
				final String message = monitor.getEvent().getMessage();
				// Dialogs must open on the SWT UI thread, so the report is queued there with
				// asyncExec.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						// The tab may have been closed while the package was being built.
						if (isDisposed()) {
							return;
						}
						enableUI();
						if (result) {
							MessageDialog.openInformation(getShell(), Messages.FASTBOOT_MessageDialog_Title,
									Messages.BurnComposite_Create_Usb_Package_Success);
						} else {
							MessageDialog.openError(getShell(), Messages.FASTBOOT_ERROR_Title,
									message == null ? Messages.BurnComposite_Create_Usb_Package_Failed
											: Messages.BurnComposite_Create_Usb_Package_Failed + "\n" + message);
						}
					}
				});
				// The job always reports OK; success or failure is shown by the dialogs above.
				return Status.OK_STATUS;
			}
		};
		// A user job shows its progress to the user through the Eclipse jobs UI.
		job.setUser(true);
		job.schedule();
	}

	/**
	 * The columns: check, name, flash type, file system, start, length ("-" for the rest of the
	 * flash) and image file.
	 */
	private static class PartitionLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			// No column has an image.
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			PartitionItem part = (PartitionItem) element;
			switch (columnIndex) {
			// Column 0 is the check box and falls to the default, empty text.
			case 1:
				return part.getName() == null ? "" : part.getName();
			case 2:
				return part.getFlashType() == null ? "" : part.getFlashType().name();
			case 3:
				return part.getFileSystem() == null ? "" : part.getFileSystem().name();
			case 4:
				return PartitionItem.convertUnit(part.getStart());
			case 5:
				// A length of -1 is shown as "-".
				return part.getLength() == -1 ? "-" : PartitionItem.convertUnit(part.getLength());
			case 6:
				return part.getFile() == null ? "" : part.getFile().getPath();
			default:
				return "";
			}
		}
	}
}
