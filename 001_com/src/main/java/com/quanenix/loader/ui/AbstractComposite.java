/*
 * Provides the base for loader panels that edit a checkable table of UpgradeFileInfo rows kept in
 * updateFiles, which is also the viewer's input. Subclasses build the page in createLoaderContents
 * and reach the table through createPartFileContentControl, which adds the config load/save row
 * and then calls createTableViewer. That method chooses the static column indices for the 64-bit
 * or the other layout, and addCellEditors reads those indices afterwards. Each edit goes through
 * the cell modifier, which updates the row and then calls the address helpers. Those helpers keep
 * rows that share a flash type and a low-16-bit flash index packed back to back and free of
 * overlaps.
 */
package com.quanenix.loader.ui;

import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.loader.Activator;
import com.quanenix.loader.ImageFactory;
import com.quanenix.loader.Messages;
import com.quanenix.loader.controler.GlobleControler;
import com.quanenix.loader.controler.IRunnerStateChangedListener;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.struct.BurnType;
import com.quanenix.loader.struct.FileSystem;
import com.quanenix.loader.struct.FlashType;
import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.util.FileUtil;
import com.quanenix.loader.util.StringUtil;

import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public abstract class AbstractComposite extends Composite implements IRunnerStateChangedListener {

	/**
	 * Rows shown in the table, in display order. Rows are inserted, removed and changed in place,
	 * and the content provider reads the list again on every refresh. The list is null until
	 * createTableViewer creates it.
	 */
	protected List<UpgradeFileInfo> updateFiles;
	/**
	 * Starts true, matching the initial state of the checkbox made by createXMLPathAsParentButton;
	 * subclasses receive later changes through setUseXMLPathAsParent.
	 */
	protected boolean useXMLPathAsParent = true;	
	/**
	 * The column indices are static, so every instance shares the values that createTableViewer
	 * assigned most recently. COL_SEL is never assigned, so it stays 0, the checkbox column.
	 */
	private static int COL_SEL;
	private static int PARTITIONNAMECOL;          
	private static int PARTITIONVERSIONCOL;     
	private static int PARTITIONVERIFYTAGCOL;   
	private static int COL_ADD;
	private static int FILE_NAME_COL;
	private static int File_Length_COL;
	private static int START_ADDRESS_COL;
	private static int FLASH_INDEX_COL;
	private static int FILE_SYSTEM_COL;
	private static int FLASH_TYPE_COL;
	/**
	 * Checkbox table bound to updateFiles; it is created in createTableViewer and used by nearly
	 * every other method here.
	 */
	private CheckboxTableViewer viewer;

	/**
	 * Property name for each column, indexed by the column constants; it has no entry for the
	 * add/delete column, so that column has no property.
	 */
	private static String[] COLUMN_PROPERTIES;//列类型
	private static String[] TABLE_HEADERS = null;//表头

	private int labelWidth = 0;
	/**
	 * Screen-height threshold in pixels; at or below it the table gets a fixed width instead of
	 * filling the available space.
	 */
	private int minHeight = 768;
	public int getLabelWidth() {
		return labelWidth;
	}

	public void setLabelWidth(int labelWidth) {
		this.labelWidth = labelWidth;
	}

	/**
	 * createLoaderContents runs from this constructor, before any subclass field initializers have
	 * run, so the override must not rely on subclass fields that are set by declaration.
	 */
	public AbstractComposite(Composite parent, int style) {
		super(parent, style);

		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 15;
		setLayout(layout);
		// A listener that a subclass registers is removed when this composite is disposed.
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				GlobleControler.intance.removeRunnerStateChangedListener(AbstractComposite.this);
			}
		});
		createLoaderContents(this);
	}
	
	/**
	 * Builds the page inside this composite; a subclass that wants the file table calls
	 * createPartFileContentControl from here.
	 */
	protected abstract void createLoaderContents(Composite partButton);

	/**
	 * Names for the chip/flash-index column and its combo editor; the low 16 bits of a row's flash
	 * index are used to index this array.
	 */
	protected abstract String[] getChipList();
	
	/**
	 * Receives the current text of the config path field when the save button is pressed.
	 */
	protected abstract void saveIni(String XmlPath);
	
	/**
	 * Called by the load button; the returned string is put into the path field, after which the
	 * table is refreshed and its checkmarks are resynced.
	 */
	protected abstract String loadIni();
	
	protected abstract void setUseXMLPathAsParent(boolean useXMLPathAsParent);
	
	protected TableViewer getViewer() {
		return viewer;
	}
	
	/**
	 * Adds a checkbox to the group that starts checked and passes each toggle to the subclass
	 * through setUseXMLPathAsParent.
	 */
	protected void createXMLPathAsParentButton(Group partGroup){
		final Button useXMLPathAsParentButton = new Button(partGroup, SWT.CHECK);
		GridData gd = new GridData();
		gd.widthHint = 320;
		useXMLPathAsParentButton.setLayoutData(gd);
		useXMLPathAsParentButton.setText(Messages.LabelDefaultUseXmlPath);
		useXMLPathAsParentButton.setSelection(true);
		useXMLPathAsParentButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if(useXMLPathAsParentButton.getSelection()){
					setUseXMLPathAsParent(true);
				}else{
					setUseXMLPathAsParent(false);
				}
			}
		});
		
	}

	/**
	 * Builds the group that holds the config file label, the path field, the load and save
	 * buttons, and the file table, then registers this composite for runner state changes.
	 */
	protected void createPartFileContentControl(Composite parent, int heightHint) {
		Group partGroup = ControlFactory.createGroup(parent,
				Messages.LoaderComposite_43, 5);

		//将xml存的txt文件作为所有其他文件路径的父目录
		createXMLPathAsParentButton(partGroup);

		//xml文件操作
		{
			GridData gd;
			int width = 150;

			gd = new GridData();
			gd.widthHint = 150;
			Label label = ControlFactory.createLabel(partGroup, Messages.LoaderComposite_ConfigFile);
			label.setLayoutData(gd);

			int partGroupWidth = 510;
			textField = ControlFactory.createTsTextField(partGroup,
					SWT.SINGLE | SWT.BORDER, partGroupWidth);
			textField.setFont(partGroup.getFont());

			Button loadButton = new Button(partGroup, SWT.PUSH);
			gd = new GridData();
			loadButton.setLayoutData(gd);
			ToolUtils.setWidthForOS(gd, 205, 150);
			loadButton.setText(Messages.SelectFileDialog_24);
			loadButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The order matters here: refresh creates the table items for the loaded rows
					// before updateSelection copies each row's sel flag onto its item.
					textField.setText(loadIni());
					viewer.refresh();
					updateSelection();
				}
			});

			Button saveButton = new Button(partGroup, SWT.PUSH);
			gd = new GridData();
			saveButton.setLayoutData(gd);
			ToolUtils.setWidthForOS(gd, 205, 150);
			saveButton.setText(Messages.SelectFileDialog_SaveConfig);
			saveButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					saveIni(textField.getText());
				}
			});

		}
	
			// The table has to exist before registration, because listener callbacks may use
			// viewer.
			createTableViewer(partGroup, heightHint);
		
			// Registered here and removed when this composite is disposed.
			GlobleControler.intance.addRunnerStateChangedListener(this);
		
	}
	
	/**
	 * Creates the bordered table, its columns, its header actions, the row delete button and the
	 * cell editors, and then binds the table to a new, empty updateFiles list.
	 */
	protected void createTableViewer(Composite parent, int heightHint){
		
		Composite control = new Composite(parent, SWT.BORDER);
		TableColumnLayout tcl = new TableColumnLayout();
		control.setLayout(tcl);
		GridData gd = null;
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		// On short screens (768 px or less) the table gets a fixed 1300 px width; on taller
		// screens it fills both directions.
		if (screenHeight <= minHeight) {
			gd = new GridData();
			gd.widthHint = 1300;
			
		}else {
			gd = new GridData(GridData.FILL_BOTH);
		}
		gd.horizontalSpan = 5;
		gd.heightHint = heightHint;
		control.setLayoutData(gd);
		viewer = CheckboxTableViewer.newCheckList(control, 66064);
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());
		final Table table = viewer.getTable();

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// Makes each row 1.5 times the font height, rounded down; for example, a 14 px font gives
		// 21 px rows.
		table.addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(Event event) {
				event.width = table.getGridLineWidth();
				event.height = (int) Math.floor(event.gc.getFontMetrics()
						.getHeight() * 1.5);
			}
		});

		int minWeidth = 20;

		TableColumn column = null;
		// The check column sits at index 0 and carries no header text, only an icon.
		column = new TableColumn(table, SWT.CENTER, COL_SEL);
		column.setImage(Activator.getImage("icons/check.bmp"));
		column.setResizable(true);
		column.setMoveable(true);
		column.setAlignment(SWT.CENTER);

		tcl.setColumnData(column, new ColumnPixelData(35, false));

		// Clicking the check column header toggles every row: if all rows are checked, all are
		// cleared; otherwise all are set. The viewer's checkmarks are then updated from the rows.
		column.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (updateFiles != null && updateFiles.size() > 0) {
					for (UpgradeFileInfo info : updateFiles) {
						info.setSel(!isAllchecked());
					}
					updateSelection();
				}
			}
			
			// This reads the viewer's checkmarks, which setSel does not change until
			// updateSelection runs, so the answer stays the same for the whole loop. For example,
			// with 3 rows and 3 checked it returns true each time, and every row is cleared.
			private boolean isAllchecked() {
				Object[] checkedElements = viewer.getCheckedElements();
				return checkedElements.length == updateFiles.size();
			}
		});
		// Keeps each row's sel flag in step with its checkbox when the user clicks one.
		viewer.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				UpgradeFileInfo info = (UpgradeFileInfo) event.getElement();
				info.setSel(event.getChecked());
			}
		});
		

		// The 64-bit layout puts name, version and verify-tag columns at 1 to 3, which moves file
		// through length to 4 to 9 and the add column to 10. The other layout uses 1 to 6 for
		// those and 7 for add. The label provider switch and setCellEditors hard-code these same
		// positions.
		if (GlobleControler.intance.is64Bit()) {
			// 第0列为勾选列，分区列从1开始
			PARTITIONNAMECOL = 1;          
			PARTITIONVERSIONCOL = 2;     
			PARTITIONVERIFYTAGCOL = 3;    
			COL_ADD = 10;
			FILE_NAME_COL = 4;
			File_Length_COL = 9;
			START_ADDRESS_COL = 8;
			FLASH_INDEX_COL = 7;
			FILE_SYSTEM_COL = 6;
			FLASH_TYPE_COL = 5;
			
			COLUMN_PROPERTIES = new String[] { "sel", "name", "version", "verify",
					"file", "type", "system", "index", "start", "length" };//列类型
			TABLE_HEADERS = new String[] { 
					Messages.SEL,
					Messages.PARTITIONNAMECOL,
					Messages.PARTITIONVERSIONCOL,
					Messages.PARTITIONVERIFYTAGCOL,
					Messages.LoaderComposite_4,
					Messages.LoaderComposite_0,
					Messages.LoaderComposite_FileSystem,
					Messages.LoaderComposite_1,
					Messages.LoaderComposite_2,
					Messages.LoaderComposite_3 };//表头
			minWeidth = 20;
			// Columns are inserted at explicit indices in ascending order, each equal to the
			// current column count; SWT rejects an insert index beyond the current count, so the
			// creation order has to stay ascending.
			column = new TableColumn(table, SWT.LEFT, PARTITIONNAMECOL);
			column.setResizable(true);
			column.setMoveable(false);
			column.setText(TABLE_HEADERS[PARTITIONNAMECOL]);
			column.setAlignment(SWT.RIGHT);
			tcl.setColumnData(column, new ColumnWeightData(3, minWeidth, false));

			column = new TableColumn(table, SWT.LEFT, PARTITIONVERSIONCOL);
			column.setResizable(true);
			column.setMoveable(false);
			column.setText(TABLE_HEADERS[PARTITIONVERSIONCOL]);
			column.setAlignment(SWT.RIGHT);
			tcl.setColumnData(column, new ColumnWeightData(3, minWeidth, false));

			column = new TableColumn(table, SWT.LEFT, PARTITIONVERIFYTAGCOL);
			column.setResizable(true);
			column.setMoveable(false);
			column.setText(TABLE_HEADERS[PARTITIONVERIFYTAGCOL]);
			column.setAlignment(SWT.RIGHT);
			tcl.setColumnData(column, new ColumnWeightData(3, minWeidth, false));
		} else {
			
			COL_ADD = 7;
			FILE_NAME_COL = 1;
			File_Length_COL = 6;
			START_ADDRESS_COL = 5;
			FLASH_INDEX_COL = 4;
			FILE_SYSTEM_COL = 3;
			FLASH_TYPE_COL = 2;
			
			COLUMN_PROPERTIES = new String[] { "sel", "file", "type", "system",
					"index", "start", "length" };//列类型
			TABLE_HEADERS = new String[] { 
					Messages.SEL,
					Messages.LoaderComposite_4,
					Messages.LoaderComposite_0,
					Messages.LoaderComposite_FileSystem,
					Messages.LoaderComposite_1,
					Messages.LoaderComposite_2,
					Messages.LoaderComposite_3 };//表头
		}
		
		// The shared columns follow in index order (file, type, system, index, start, length), so
		// they continue after column 3 in the 64-bit layout or after column 0 in the other layout.
		minWeidth = 20;
		// 文件路径
		column = new TableColumn(table, SWT.LEFT, FILE_NAME_COL);
		column.setResizable(true);
		column.setMoveable(false);
		column.setText(TABLE_HEADERS[FILE_NAME_COL]);
		column.setAlignment(SWT.RIGHT);
		tcl.setColumnData(column, new ColumnWeightData(6, minWeidth, false));

		// flash 类型
		column = new TableColumn(table, SWT.CENTER, FLASH_TYPE_COL);
		column.setResizable(true);
		column.setMoveable(false);
		column.setText(TABLE_HEADERS[FLASH_TYPE_COL]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(3, minWeidth, false));

		// 文件系统类型
		column = new TableColumn(table, SWT.CENTER, FILE_SYSTEM_COL);
		column.setResizable(true);
		column.setMoveable(false);
		column.setText(TABLE_HEADERS[FILE_SYSTEM_COL]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(3, minWeidth, false));

		// Flash序号
		column = new TableColumn(table, SWT.CENTER, FLASH_INDEX_COL);
		column.setResizable(true);
		column.setMoveable(false);
		column.setText(TABLE_HEADERS[FLASH_INDEX_COL]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(3, minWeidth, false));

		// 起始地址
		column = new TableColumn(table, SWT.CENTER, START_ADDRESS_COL);
		column.setResizable(true);
		column.setMoveable(false);
		column.setText(TABLE_HEADERS[START_ADDRESS_COL]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(3, minWeidth, false));

		// 文件长度
		column = new TableColumn(table, SWT.CENTER, File_Length_COL);
		column.setResizable(true);
		column.setMoveable(false);
		column.setText(TABLE_HEADERS[File_Length_COL]);
		column.setAlignment(SWT.CENTER);
		tcl.setColumnData(column, new ColumnWeightData(3, minWeidth, false));

		// The last column has a fixed 50 px width; its header adds a row, and the selected row
		// shows a delete button in it.
		TableColumn addCol = new TableColumn(table, SWT.CENTER, COL_ADD);
		addCol.setAlignment(SWT.CENTER);
		addCol.setMoveable(true);
		addCol.setResizable(false);

		tcl.setColumnData(addCol, new ColumnPixelData(50, false));

		addCol.setImage(ImageFactory
				.getImage("/icons/add.jpg"));
		addCol.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {

				
				// The table is capped at 256 rows; once the cap is reached, a warning containing
				// that number is shown and nothing is added.
				if (updateFiles.size() == 256) {
					DialogUtil
							.displayWarning(String.format(
									Messages.LoaderComposite_88, (int) 256));
					return;
				}
				
				handleAddNewPartition();
				
				// The parent is laid out again after the insert so that the table area resizes.
				parent.layout();
			}
		});

		// A single editor holds the delete button and moves to whichever row is selected.
		final TableEditor dataEditor = new TableEditor(table);
		dataEditor.horizontalAlignment = SWT.CENTER;
		dataEditor.grabHorizontal = true;
		dataEditor.minimumWidth = 20;

		// On each selection change this moves the delete button to the new row and prepares the
		// file-system combo for that row's flash type.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {

				// The previous button is disposed first, so at most one delete button exists at
				// any time.
				final Control oldEditor;
				oldEditor = dataEditor.getEditor();
				if (oldEditor != null) {

					oldEditor.dispose();
				}

				final TableItem[] selection = viewer.getTable().getSelection();
				if (selection.length == 0) {
					return;
				}
				final TableItem item = selection[0];
				if (item == null)
					return;

				// The button removes the selected row through removeFile; it sits in column
				// COL_ADD of the first selected item.
				Button newEditor = new Button(table, SWT.NONE);
				newEditor.setImage(ImageFactory.getImage("/icons/delrow.ico"));
				newEditor.addSelectionListener(new SelectionListener() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						removeFile();
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {

					}
				});
				dataEditor.setEditor(newEditor, item, COL_ADD);

				UpgradeFileInfo info = (UpgradeFileInfo) item.getData();
				if (info == null) {
					return;
				}
				// The file-system choices depend on the row's flash type, so they are reloaded
				// before the combo value is set. The row's current file system is matched by name,
				// and index 0 is used when there is no match.
				fileSystemEditor.setItems(FileSystem.getItems(info
						.getFlashType()));
				String[] items = fileSystemEditor.getItems();
				FileSystem fileSystem = info.getFileSystem();
				if (fileSystem == null) {
					return;
				}

				int index = 0;
				for (int i = 0; i < items.length; i++) {
					if (items[i].equals(fileSystem.name())) {
						index = i;
						break;
					}
				}
				fileSystemEditor.setValue(index);
			}
		});

		// This must run after COLUMN_PROPERTIES and the column indices have been assigned above,
		// because addCellEditors reads both.
		addCellEditors();

		updateFiles = new ArrayList<UpgradeFileInfo>();
		viewer.setInput(updateFiles);
	}
	
	/**
	 * Inserts a new row and selects it. The new row takes its flash type and flash index from the
	 * selected row, or from the last row when nothing is selected, and uses nand when the table is
	 * empty. Its default file system is the first item in the file-system list.
	 */
	protected void handleAddNewPartition() {

		StructuredSelection selection = (StructuredSelection) viewer
				.getSelection();
		UpgradeFileInfo info = null;
		int index = -1;
		FlashType flashType = null;
		int flashIndex = 0;
		// With a selection, index becomes that row's position, so the new row goes directly below
		// it. With no selection, index stays -1 and the new row is inserted at position 0.
		if (!selection.isEmpty()) {
			info = (UpgradeFileInfo) selection.getFirstElement();
			flashType = info.getFlashType();
			flashIndex = info.getFlashIndex();
			index = updateFiles.indexOf(info);
		} else if (updateFiles.size() > 0) {
			info = updateFiles.get(updateFiles.size() - 1);
			flashType = info.getFlashType();
			flashIndex = info.getFlashIndex();
		}

		if (flashType == null)
			flashType = FlashType.nand;

		UpgradeFileInfo newItem = new UpgradeFileInfo();
		newItem.setFlashType(flashType);
		newItem.setFileSystem(FileSystem.valueOf(FileSystem.getItems()[0]));
		// Masking with 0xffff clears bit 16, which the file-system editor sets for yaffs rows; for
		// example, 0x10002 becomes 2.
		newItem.setFlashIndex(flashIndex & 0xffff);

		// The new row starts where the selected row ends, and a negative sum is clamped to 0. For
		// example, a row at 0x100000 with length 0x200000 gives 0x300000; a row at 0 with length
		// -1 gives 0.
		if (index != -1 && index <= updateFiles.size() - 1) {
			UpgradeFileInfo lastFileInfo = updateFiles.get(index);
			long calcAddress = (lastFileInfo.getStartAddress() + lastFileInfo
					.getLength()) < 0 ? 0 : (lastFileInfo.getStartAddress() + lastFileInfo
							.getLength());
			newItem.setStartAddress(calcAddress);
			newItem.setEndAddress(calcAddress);
		}
		updateFiles.add(++index, newItem);

		// Rows after the insert point that share the new row's flash type and index are moved up
		// so that they follow it.
		updateAddressesForAddNew(newItem, index);

		viewer.refresh();
		IStructuredSelection ss = new StructuredSelection(newItem);
		viewer.setSelection(ss, true);
	}

	/**
	 * Supplies a fresh array of updateFiles on each refresh, so the viewer always reflects the
	 * current list contents.
	 */
	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		public Object[] getElements(Object parent) {
			return updateFiles.toArray();
		}
	}

	/**
	 * Converts each row into the cell texts for the active layout; the case numbers must match the
	 * column indices chosen in createTableViewer.
	 */
	class ViewLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		public String getColumnText(Object obj, int index) {
			UpgradeFileInfo info = (UpgradeFileInfo) obj;
			if (GlobleControler.intance.is64Bit()) {
				switch (index) {
				case 1: {
					String name = info.getPartitionName();
					return name == null ? "" : name;
				}
				case 2: {
					int version = info.getPartitionVersion();
					return StringUtil.toHexString(version, 0);
				}

				case 3:{
					int verify = info.getPartitionVerifyTag();
					return String.valueOf(verify);
				}

				case 4:
					return info.getFileName() == null ? "" : info.getFileName();

				case 5: {
					FlashType flashType = info.getFlashType();
					return flashType == null ? "" : flashType.name();
				}

				case 6: {
					FileSystem fileSystem = info.getFileSystem();
					return fileSystem == null ? "" : fileSystem.name();
				}

				case 7:
					// Only the low 16 bits select the chip name, so a yaffs row with index 0x10001
					// still shows entry 1.
					return getChipList()[info.getFlashIndex() & 0xffff];

				case 8:
					return PartitionItem.convertUnit(info.getStartAddress());

				case 9:
					// A length of -1 is displayed as "-" instead of being converted to a size.
					if (info.getLength() == -1) {
						return "-";
					}
					return PartitionItem.convertUnit(info.getLength());

				default:
				}
			}else {
				switch (index) {
				case 1:
					return info.getFileName() == null ? "" : info.getFileName();

				case 2: {
					FlashType flashType = info.getFlashType();
					return flashType == null ? "" : flashType.name();
				}

				case 3: {
					FileSystem fileSystem = info.getFileSystem();
					return fileSystem == null ? "" : fileSystem.name();
				}

				case 4:
					return getChipList()[info.getFlashIndex() & 0xffff];

				case 5:
					return PartitionItem.convertUnit(info.getStartAddress());

				case 6:
					if (info.getLength() == -1) {
						return "-";
					}
					return PartitionItem.convertUnit(info.getLength());

				default:
				}
			}
			return "";
		}

		public Image getColumnImage(Object obj, int index) {
			return null;
		}

		public Image getImage(Object obj) {
			return PlatformUI.getWorkbench().getSharedImages()
					.getImage(ISharedImages.IMG_OBJ_ELEMENT);
		}
	}
	
	/**
	 * Copies each row's sel flag onto its table item's checkbox; it is needed after the flags are
	 * changed outside the viewer, for example by loading or by a header click.
	 */
	private void updateSelection() {
		TableItem[] items = viewer.getTable().getItems();
		for (TableItem tableItem : items) {
			if(tableItem.getData() instanceof UpgradeFileInfo){
				UpgradeFileInfo info = (UpgradeFileInfo) tableItem.getData();
				tableItem.setChecked(info.isSel());
			}
		}
	}

	/**
	 * Converts a combo editor value into an array index, turning -1 into 0; for example, -1
	 * returns 0 and 2 returns 2.
	 */
	public Integer getInteger(Object value) {
		Integer index = 0;
		if (index instanceof Object)
			index = (Integer) value;
		if (index == -1)
			index = 0;
		return index;
	}

	/**
	 * Kept in fields because the selection listener and the cell modifier both read and reload
	 * their item lists.
	 */
	private ComboBoxCellEditor flashTypeEditor;
	private ComboBoxCellEditor fileSystemEditor;

	/**
	 * Creates one editor per editable column and installs the cell modifier that writes edits back
	 * into UpgradeFileInfo rows and recalculates addresses.
	 */
	private void addCellEditors() {

		flashTypeEditor = new ComboBoxCellEditor(viewer.getTable(),
				FlashType.getItems(), SWT.READ_ONLY);
		flashTypeEditor.addListener(new ICellEditorListener() {

			@Override
			public void editorValueChanged(boolean oldValidState,
					boolean newValidState) {

			}

			@Override
			public void cancelEditor() {

			}

			// When a flash type is chosen, the file-system combo is reloaded with the choices for
			// that type, so that the next file-system edit offers matching items.
			@Override
			public void applyEditorValue() {
				if (flashTypeEditor.getValue() == null)
					return;
				int index = (Integer) flashTypeEditor.getValue();
				String type = flashTypeEditor.getItems()[index];
				fileSystemEditor.setItems(FileSystem.getItems(type));
			}
		});
		// Starts with the file systems for the first flash type in the list; the selection
		// listener reloads it for each row.
		fileSystemEditor = new ComboBoxCellEditor(viewer.getTable(),
				FileSystem.getItems(flashTypeEditor.getItems()[0]),
				SWT.READ_ONLY);
		ComboBoxCellEditor chipTypeEditor = new ComboBoxCellEditor(
				viewer.getTable(), getChipList(), SWT.READ_ONLY);
		TextCellEditor startAddressEditor = new TextCellEditor(viewer.getTable());
		TextCellEditor fileLengthEditor = new TextCellEditor(viewer.getTable());
		FileCellEditor fileEditor = new FileCellEditor(viewer.getTable());
		
		TextCellEditor partitionNameEditor = new TextCellEditor(viewer.getTable());
		TextCellEditor partitionVersionEditor = new TextCellEditor(viewer.getTable());
		TextCellEditor partitionverity = new TextCellEditor(viewer.getTable());
		
		// The editor array is laid out by column index; see setCellEditors.
		setCellEditors(chipTypeEditor, startAddressEditor, fileLengthEditor,
				fileEditor, partitionNameEditor, partitionVersionEditor, partitionverity);

		// Set the table column property names
		viewer.setColumnProperties(COLUMN_PROPERTIES);

		// Set the cell modifier for the viewer
		viewer.setCellModifier(new ICellModifier() {

			// Every column reports itself as editable; columns with a null editor (check and add)
			// still open nothing.
			public boolean canModify(Object element, String property) {
				return true;
			}

			// Returns what each editor expects: combo indices for the flash type and file-system
			// columns, text for the others. A flash type or file system that is not in the combo's
			// list maps to 0.
			public Object getValue(Object element, String property) {
				if (element instanceof UpgradeFileInfo) {
					UpgradeFileInfo info = (UpgradeFileInfo) element;

					if (property.equals(COLUMN_PROPERTIES[FLASH_TYPE_COL])) {
						FlashType flashType = info.getFlashType();
						String[] items = flashTypeEditor.getItems();
						for (int i = 0; i < items.length; i++) {
							if (items[i].equals(flashType.name())) {
								return i;
							}
						}
						return 0;
					}

					if (property.equals(COLUMN_PROPERTIES[FILE_SYSTEM_COL])) {
						String[] items = fileSystemEditor.getItems();
						for (int i = 0; i < items.length; i++) {
							if (items[i].equals(info.getFileSystem().name())) {
								return i;
							}
						}
						return 0;
					}
					// The raw flash index is returned as the chip combo index.
					if (property.equals(COLUMN_PROPERTIES[FLASH_INDEX_COL])) {
						return info.getFlashIndex();
					}
					
					if (GlobleControler.intance.is64Bit()) {
						if (property.equals(COLUMN_PROPERTIES[PARTITIONNAMECOL])) {
							return info.getPartitionName() == null ? "" : info.getPartitionName();
						}
						if (property.equals(COLUMN_PROPERTIES[PARTITIONVERSIONCOL])) {
							// The version is edited in 0x-prefixed hex; for example, 255 is shown
							// as "0xff".
							return 	"0x" + Integer.toHexString(info.getPartitionVersion());
						}
						if (property.equals(COLUMN_PROPERTIES[PARTITIONVERIFYTAGCOL])) {
							return 	String.valueOf(info.getPartitionVerifyTag());
						}
					}
					
					if (property.equals(COLUMN_PROPERTIES[START_ADDRESS_COL])) {
						return PartitionItem.convertUnit(info.getStartAddress());
					}
					if (property.equals(COLUMN_PROPERTIES[File_Length_COL])) {
						long length = info.getLength();
						if (length == -1) {
							return "-";
						}
						return PartitionItem.convertUnit(length);
					}

					if (property.equals(COLUMN_PROPERTIES[FILE_NAME_COL])) {
						return info.getFileName() == null ? "" : info
								.getFileName();
					}

				}
				return null;
			}

			// Applies one cell edit. Every exit, including the early returns and a
			// NumberFormatException from parsing, passes through finally, so the table is always
			// refreshed.
			public void modify(Object element, String property, Object value) {
				try {
					// JFace passes the TableItem here rather than the row, so the row is read from
					// the item's data.
					TableItem item = (TableItem) element;
					UpgradeFileInfo info = (UpgradeFileInfo) item.getData();

					// A flash type change resets the file system to none when the old or new type
					// is emmc or ssd. The row is then moved to follow the earlier rows of its new
					// group, and its old group is compacted.
					if (property.equals(COLUMN_PROPERTIES[FLASH_TYPE_COL])) {
						Integer index = getInteger(value);
						String string = flashTypeEditor.getItems()[index];
						FlashType oldValue = info.getFlashType();
						if (oldValue == FlashType.valueOf(string)) {
							return;
						}
						if(oldValue.equals(FlashType.emmc) || oldValue.equals(FlashType.ssd)
								|| FlashType.valueOf(string).equals(FlashType.emmc)
								|| FlashType.valueOf(string).equals(FlashType.ssd)){                           
							info.setFileSystem(FileSystem.none);                    
						}                                                           
						info.setFlashType(FlashType.valueOf(string));
						updateAddressAtControlChanged(info, oldValue,
								info.getFlashIndex());
						
					}

					// Choosing yaffs sets bit 16 of the flash index, and any other file system
					// clears it; for example, index 2 becomes 0x10002 with yaffs and goes back to
					// 2 otherwise. The low 16 bits, and so the address group, stay the same.
					if (property.equals(COLUMN_PROPERTIES[FILE_SYSTEM_COL])) {
						Integer index = getInteger(value);
						String string = fileSystemEditor.getItems()[index];
						FileSystem oldValue = info.getFileSystem();
						FileSystem valueOf = FileSystem.valueOf(string);
						if (oldValue == valueOf) {
							return;
						}
						info.setFileSystem(valueOf);
						if (info.getFileSystem() != null
								&& info.getFileSystem().equals(
										FileSystem.yaffs)) {
							info.setFlashIndex(info.getFlashIndex() | 0x10000);
						} else {
							info.setFlashIndex(info.getFlashIndex() & 0xffff);
						}

					}

					// The stored index may carry bit 16, so a yaffs row compares 0x10002 with the
					// combo's 2 and continues with the update. The yaffs bit is kept on the new
					// value, and both the old group and the new group are repacked.
					if (property.equals(COLUMN_PROPERTIES[FLASH_INDEX_COL])) {
						Integer index = getInteger(value);
						int oldIndex = info.getFlashIndex();
						if (oldIndex == index.intValue()) {
							return;
						}
						if (info.getFileSystem().equals(FileSystem.yaffs)) {
							info.setFlashIndex(index.intValue() | 0x10000);
						} else {
							info.setFlashIndex(index.intValue() & 0xffff);
						}
						updateAddressAtControlChanged(info,
								info.getFlashType(), oldIndex);
					}

					// An empty entry means address 0. Any other value must be a multiple of 1024:
					// for example, 1536 leaves a remainder of 512 and is rejected, while 2048 is
					// accepted. A rejected value re-runs updateAddress without changing anything.
					if (property.equals(COLUMN_PROPERTIES[START_ADDRESS_COL])) {
						String valueStr = (String) value;
						long convertToNumber;
						if (valueStr.equals("")) {
							convertToNumber = 0;
						} else {
							convertToNumber = PartitionItem
									.convertToNumber(valueStr);
							if (convertToNumber % 1024 != 0) {
								MessageDialog
										.openWarning(
												getShell(),
												Messages.LoaderComposite_9,
												Messages.LoaderComposite_InvalidUnit);
								updateAddress(info);
								return;
							}
						}

						// The new start is applied and the rows that follow it are repacked before
						// the overlap test. If the row then overlaps another row in its group, the
						// old start is restored and the packing is redone.
						long oldAddress = info.getStartAddress();
						if (convertToNumber == info.getStartAddress()) {
							return;
						}
						info.setStartAddress(convertToNumber);
						updateAddress(info);
						if (checkAddressIsConflict(info, updateFiles)) {
							info.setStartAddress(oldAddress);
							updateAddress(info);
						}
						
					}
					if (GlobleControler.intance.is64Bit()) {

						if (property
								.equals(COLUMN_PROPERTIES[PARTITIONNAMECOL])) {
							String valueStr = (String) value;
							if (valueStr == null || valueStr.isEmpty()) {
								info.setPartitionName("");
							} else {
								// Names of 30 or more characters are rejected, with the length
								// counted before trimming. Shorter names are stored trimmed, and
								// an empty entry stores "".
								if (valueStr.length() >= 30) {
									showError(Messages.SsuUpgradeInfoGroup_NameInputError);
								} else {
									info.setPartitionName(valueStr.trim());
								}
							}
						}
						if (property
								.equals(COLUMN_PROPERTIES[PARTITIONVERSIONCOL])) {
							String valueStr = (String) value;
							// The value must be hex within 32 bits; intValue keeps the low 32
							// bits, so 0xFFFFFFFF is stored as -1 and is shown again as hex.
							if (!StringUtil.hexInRange(valueStr, "0x0",
									"0xFFFFFFFF")) {
								showError(Messages.SsuUpgradeInfoGroup_PartitionVersionInputError);
							} else {
								info.setPartitionVersion(StringUtil.toBigInteger(valueStr).intValue());
							}
						}
						
						if (property
								.equals(COLUMN_PROPERTIES[PARTITIONVERIFYTAGCOL])) {
							String valueStr = (String) value;
							// A non-numeric tag throws NumberFormatException, which is reported by
							// the catch below.
							info.setPartitionVerifyTag(Integer.parseInt(valueStr));
						}
					}
					
					// An empty entry leaves the length as it was. "-" sets -1, but only on the
					// last row of the table. Any other value must be a multiple of 1024 and no
					// smaller than the attached file's size when that size is known.
					if (property.equals(COLUMN_PROPERTIES[File_Length_COL])) {
						String valueStr = (String) value;
						long convertToNumber;

						if (valueStr.equals("")) {
							convertToNumber = 0;
						} else if (valueStr.equals("-")
								&& updateFiles.size() > 0
								&& updateFiles.get(updateFiles.size() - 1) == info) {

							// Setting -1 updates the display and repacks the later rows; -1 is
							// treated as 0 when following rows are placed.
							if (info.getLength() != -1) {
								info.setLength(-1);
								viewer.refresh();
								updateAddress(info);
							}
							return;
						} else {
							convertToNumber = PartitionItem
									.convertToNumber(valueStr);

							if (convertToNumber % 1024 != 0) {
								MessageDialog
								.openWarning(
										getShell(),
										Messages.LoaderComposite_9,
										Messages.Length_should_be_with_unit_KorM_or_1024_times);
							}else{                 
								if (info.getLength() == convertToNumber) {
									return;
								}
		
								// For example, a 5000-byte file rejects a length of 4096 and
								// accepts 5120.
								if (convertToNumber < info.getFileLength()
										&& info.getFileLength() != 0) {
									MessageDialog.openWarning(getShell(),
											Messages.LoaderComposite_9,
											Messages.InvalidFileLength);
									return;
								}
		
								info.setLength(convertToNumber);
								updateAddress(info);
							}
						}
					}

					// A non-empty path whose File.length() is 0 is refused; File.length() also
					// returns 0 for a missing file. Once a path is accepted, the file's size is
					// recorded so that later length edits can be checked against it.
					if (property.equals(COLUMN_PROPERTIES[FILE_NAME_COL])) {
						if (value == null) {
							return;
						}

						if (((String) value).equals(info.getFileName())) {
							return;
						}

						try {
							String str = (String) value;
							if (str.length() > 0) {
								File file = new File(str);
								if (file.length() == 0) {
									MessageDialog
											.openWarning(
													getShell(),
													Messages.LoaderComposite_9,
													Messages.InvalidLengthFileName);
									return;
								}
							}
						} catch (Exception e) {
							return;
						}

						info.setFileName((String) value);

						if (info.getFileName() != null) {
							info.setFileLength(new File(info.getFileName())
									.length());
						}
					}
				} catch (NumberFormatException ex) {
					// Parsing failures in any branch arrive here and are shown as an invalid-input
					// error; the finally block then refreshes the table.
					showError(Messages.LoaderComposite_InvalidInput);
				} finally {
					viewer.refresh();
				}
			}
		});
	}

	/**
	 * Maps editors to column indices for the active layout; the null entries at the check column
	 * and the add column leave those columns without an editor.
	 */
	private void setCellEditors(ComboBoxCellEditor chipTypeEditor,
			TextCellEditor startAddressEditor, TextCellEditor fileLengthEditor,
			FileCellEditor fileEditor, TextCellEditor partitionNameEditor, TextCellEditor partitionVersionEditor,
			TextCellEditor partitionverity) {
		if (GlobleControler.intance.is64Bit()) {
			viewer.setCellEditors(new CellEditor[] { null, partitionNameEditor, partitionVersionEditor,partitionverity, fileEditor,
					flashTypeEditor, fileSystemEditor, chipTypeEditor,
					startAddressEditor, fileLengthEditor, null });
		} else {
			viewer.setCellEditors(new CellEditor[] { null, fileEditor,
					flashTypeEditor, fileSystemEditor, chipTypeEditor,
					startAddressEditor, fileLengthEditor, null });
		}
	}

	protected void showMessage(String message) {
		MessageDialog.openInformation(viewer.getControl().getShell(),
				Messages.LoaderComposite_9, message);
	}

	/**
	 * Uses the active shell, so the dialog can appear even when it is called from inside a cell
	 * editor callback.
	 */
	protected void showError(String message) {
		MessageDialog.openError(Display.getDefault().getActiveShell(),
				Messages.LoaderComposite_10, message);
	}

	/**
	 * Removes only the first selected row; the addresses of the remaining rows are left as they
	 * are.
	 */
	protected void removeFile() {
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		UpgradeFileInfo info = (UpgradeFileInfo) selection.getFirstElement();

		if (info == null) {
			return;
		}

		updateFiles.remove(info);

		viewer.refresh();
	}

	/**
	 * Called after a row's flash type or flash index has changed. The row is placed after the
	 * previous row of its new group, and the later rows of that group are repacked. Rows still in
	 * the old group (oldType and flashIndex) are then packed again: the first row keeps its start,
	 * and each following row starts where the one before it ended.
	 */
	protected void updateAddressAtControlChanged(UpgradeFileInfo part,
			FlashType oldType, int flashIndex) {
		part.setStartAddress(getLastAddress(part));
		updateAddress(part);
		long address = 0;
		for (UpgradeFileInfo item : updateFiles) {
			if (item.getFlashType() != oldType
					|| (item.getFlashIndex() & 0xffff) != (flashIndex & 0xffff)) {
				continue;
			}

			// For example, if the old group holds rows at 0x0 (length 0x1000), 0x3000 (length
			// 0x2000) and 0x8000, the first row sets address to 0x1000. The later rows then move
			// to 0x1000 and 0x3000.
			if (address == 0) {
				address = item.getStartAddress();
			} else {
				item.setStartAddress(address);
				item.setEndAddress(address + item.getLength());
			}
			address += item.getLength();
		}
		viewer.refresh();
	}

	/**
	 * Returns where the nearest earlier row in the same group ends: its start plus its length,
	 * counting the length only when positive. It returns 0 when there is no such row or when part
	 * is not in the list. For example, a row at 0x100000 with length 0x80000 gives 0x180000.
	 */
	protected long getLastAddress(UpgradeFileInfo part) {
		if (!updateFiles.contains(part)) {
			return 0;
		}
		long address = 0;
		int curPartIndex = updateFiles.indexOf(part);
		UpgradeFileInfo lastPart = null;
		int lastPartIndex = -1; // 得到此分区前面的第一个相同flash类型的index分区信息
		// The loop walks backward from the row just above part and stops at the top of the list,
		// when lastPartIndex becomes -1.
		while ((lastPartIndex = curPartIndex - 1) != -1) {
			lastPart = updateFiles.get(lastPartIndex);
			if (part.getFlashType() == lastPart.getFlashType()
					&& (part.getFlashIndex() & 0xffff) == (lastPart
							.getFlashIndex() & 0xffff)) {
				address += lastPart.getStartAddress();
				if (lastPart.getLength() > 0) {
					address += lastPart.getLength();
				}
				break;
			}
			curPartIndex--;
		}
		return address;
	}

	/**
	 * Leaves part and every row before it untouched, and packs each later row of part's group
	 * directly after part, in list order.
	 */
	protected void updateAddress(UpgradeFileInfo part) {
		long address = 0;
		for (UpgradeFileInfo item : updateFiles) {
			// address stays 0 until part has been passed, so earlier rows are skipped. It also
			// stays 0 when part starts at 0 with no positive length, and in that case later rows
			// are not moved.
			if (address > 0 && item.getFlashType() == part.getFlashType()
					&& (item.getFlashIndex() & 0xffff) == (part
							.getFlashIndex() & 0xffff)) {
				item.setStartAddress(address);
				if (item.getLength() > 0) {
					address += item.getLength();
				}
				item.setEndAddress(address);
			}

			// The packing point is set to part's start plus its length, with a negative length
			// treated as 0. For example, part at 0x200000 with length 0x100000 makes the next row
			// of its group start at 0x300000.
			if (item == part) {

				address = part.getStartAddress()
						+ (part.getLength() < 0 ? 0 : part.getLength());
				item.setEndAddress(part.getStartAddress() + part.getLength());
			}
		}
		viewer.refresh();
	}

	/**
	 * Reports the first other row in newFile's group whose range overlaps newFile's, treating
	 * start as inclusive and end as exclusive, and shows an error. For example, [0x0, 0x100000)
	 * and [0x80000, 0x180000) overlap, while [0x0, 0x100000) and [0x100000, ...) do not.
	 */
	protected boolean checkAddressIsConflict(final UpgradeFileInfo newFile,
			List<UpgradeFileInfo> files) {
		if (files == null || files.size() == 0) {
			return false;
		}

		UpgradeFileInfo file = null;
		for (int i = 0; i < files.size(); i++) {
			file = files.get(i);
			if (file.equals(newFile)) {
				continue;
			}
			// The check is skipped when newFile is an emmc or ssd row whose burn type is
			// BURN_TYPE_PART.
			if (file.getFlashType().equals(newFile.getFlashType())
					&& (file.getFlashIndex() & 0xffff) == (newFile
							.getFlashIndex() & 0xffff)
					&& !((FlashType.emmc == newFile.getFlashType() || FlashType.ssd == newFile
							.getFlashType()) && BurnType.BURN_TYPE_PART == newFile
							.getBurnType()))
			{
				if(file.getStartAddress() <= newFile.getStartAddress() && newFile.getStartAddress() < file.getEndAddress()
						|| newFile.getStartAddress() <= file.getStartAddress() && file.getStartAddress() < newFile.getEndAddress())
				{
					showError(Messages.SelectFileDialog_39);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Packs the rows after the row at index that share part's group: they start where that row
	 * ends and follow one another in list order.
	 */
	protected void updateAddressesForAddNew(UpgradeFileInfo part, int index) {
		long address;
		UpgradeFileInfo item = updateFiles.get(index);
		address = item.getStartAddress();

		// The length of the row at index counts only when its start is above 0; a row starting at
		// 0 leaves the packing point at 0.
		if (item.getStartAddress() > 0) {
			address += item.getLength();
		}

		for (int i = index + 1; i < updateFiles.size(); i++) {
			item = updateFiles.get(i);

			if (item.getFlashType() == part.getFlashType()
					&& (item.getFlashIndex() & 0xffff) == (part
							.getFlashIndex() & 0xffff)) {
				item.setStartAddress(address);

				// Rows with a length of 0 or less do not advance the address, so the next matching
				// row starts at the same place.
				if (item.getLength() > 0) {
					address += item.getLength();
				}

				item.setEndAddress(address);
			}
		}
		viewer.refresh();
	}

	/**
	 * The listener is removed here as well as in the dispose handler that the constructor
	 * registers.
	 */
	@Override
	public void dispose() {
        GlobleControler.intance.removeRunnerStateChangedListener(this);
		super.dispose();
	}

	/**
	 * The config path field; the load button fills it from loadIni, and the save button passes its
	 * text to saveIni.
	 */
	private Text textField;

}
