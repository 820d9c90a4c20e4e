/*
 * Specializes the partition tab for merging images. The table's rows come from the burner's
 * partition children; createContents builds one row with the table file field, Browse and the XML
 * path check, then the merge button and the table. The merge button asks for an output path, and
 * merge schedules a background operation that first checks the last partition and only then writes
 * the image through MergeBurnerWorker. Because PartitionComposite.disableUI turns burnButton off,
 * enableUI here turns it back on through enableButtons.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Messages;
import com.quanenix.burn.model.devices.ICommonBurner;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.MergeBurner;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.serial.workers.MergeBurnerWorker;
import com.quanenix.loader.model.PartitionItem;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * The merge tab: a partition table whose checked partitions "Merge image" writes into one image
 * file, each at its start, the gaps filled with the image fill byte of the preferences.
 */
public class MergeComposite extends PartitionComposite {

	public MergeComposite(Composite parent, int style, MergeBurner burner) {
		super(parent, style, burner);
	}

	@Override
	protected IContentProvider createContentProvider() {
		return new IStructuredContentProvider() {
			public Object[] getElements(Object input) {
				// The input is the burner that createContents passes to setInput;
				// ArrayContentProvider turns its list of partition children into the array of
				// rows.
				return ArrayContentProvider.getInstance().getElements(((ICommonBurner) input).getPratitionInfo().getChildren());
			}
		};
	}

	@Override
	protected Layout createLayout() {
		// A FillLayout lets the single top composite built in createContents take the whole tab.
		return new FillLayout();
	}

	@Override
	protected void createContents(Composite parent) {
		Composite top = new Composite(parent, SWT.NONE);
		// Four columns hold the label, file field, Browse and the check box; the button and the
		// table span all four.
		top.setLayout(new GridLayout(4, false));
		new Label(top, SWT.NONE).setText(Messages.MergeComposite_LABEL_PartitionFile);
		tableFileText = new Text(top, SWT.BORDER);
		tableFileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// DefaultSelection fires when Enter is pressed in the field, which loads the typed file.
		tableFileText.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event event) {
				handleEnterOnTableFileText();
			}
		});
		Button browseButton = new Button(top, SWT.PUSH);
		browseButton.setText(LABEL_BROWSE);
		browseButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				handleBrowseFile();
			}
		});
		useXMLPathAsParentButton = new Button(top, SWT.CHECK);
		useXMLPathAsParentButton.setText(Messages.PartitionComposite_LABEL_Default_Use_XML_Path);
		// Checked by default; its state is read each time a table file is loaded.
		useXMLPathAsParentButton.setSelection(true);
		createButtons(top);
		Control table = createItemTable(top);
		// createItemTable stores the viewer as the table's data. itemViewer must be set here
		// before setInput and initData use it.
		itemViewer = (CheckboxTableViewer) table.getData();
		itemViewer.setInput(burner);
		// The table spans all four columns and takes the remaining height.
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		initData();
	}

	@Override
	protected String getCreateImageButtonCaption() {
		return Messages.MergeComposite_MergeImage_Button;
	}

	@Override
	protected void enableButtons() {
		// The merge button has no precondition, so it is simply re-enabled.
		burnButton.setEnabled(true);
	}

	@Override
	protected void enableUI() {
		super.enableUI();
		// The base enableUI leaves burnButton disabled, so it is turned back on here.
		enableButtons();
	}

	@Override
	protected void createButtons(Composite parent) {
		burnButton = new Button(parent, SWT.PUSH);
		burnButton.setText(getCreateImageButtonCaption());
		// Spanning four columns gives the button its own row between the file row and the table.
		burnButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 4, 1));
		burnButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				String path = new FileDialog(getShell(), SWT.SAVE).open();
				// A cancelled save dialog returns null and nothing is merged.
				if (path != null) {
					merge(new File(path));
				}
			}
		});
	}

	/**
	 * Merges the checked partitions into file in the background; a last length of -1 is asked for.
	 */
	public void merge(final File file) {
		// The whole list, not only the checked items, goes to the worker.
		final List<PartitionItem> parts = ((ICommonBurner) burner).getPratitionInfo().getChildren();
		if (parts.isEmpty()) {
			// An empty table reports an error through checkStatus and returns before the UI is
			// disabled, so nothing needs re-enabling.
			checkStatus(((AbstractBurner) burner).error(Messages.BurnComposite_No_Partitions));
			return;
		}
		disableUI();
		schedule(getCreateImageButtonCaption(), EventType.CREATE_IMAGE, new AbstractBurner.Operation() {
			public boolean run(IProgressMonitor uimonitor) {
				MergeBurnerWorker worker = ((MergeBurner) burner).getBurnerWorker();
				// The && stops early: mergeImage runs only when checkLastPartition returns true,
				// and otherwise the operation fails.
				return worker.checkLastPartition(parts) && worker.mergeImage(uimonitor, file, parts, false);
			}
		});
	}
}
