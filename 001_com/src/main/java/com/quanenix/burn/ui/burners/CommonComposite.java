/*
 * Builds the SWT panel for the common burner: a top grid with the partition-file path, browse and
 * save buttons, an optional eMMC partition-table checkbox and a programmer-file chooser, then a
 * row of action buttons and a checkbox table of partitions. The table is fed with the burner as
 * input, and the nested content provider turns a CommonBurner into its child rows. Action handlers
 * disable their own button or the whole UI before starting burn, erase, upload, image or
 * USB-package work. enableButtons, enableUI and disableUI toggle each optional button, skipping
 * any that was never created or is already disposed, because which buttons exist depends on device
 * settings, HiWing510 mode and product line.
 */
package com.quanenix.burn.ui.burners;

import com.quanenix.burn.Messages;
import com.quanenix.loader.struct.FlashType;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.ProductLine;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.ICommonBurner;
import com.quanenix.burn.model.devices.IEmmcBurner;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Relies on the burner's device setting being an UnknownDevice and on getBurner() returning an
 * ICommonBurner, since both are cast without checks.
 */
public class CommonComposite extends PartitionComposite {
    /**
     * 升级按钮
     */
    private Button uploadButton;
    /**
     * eMMC 擦除flash按钮
     */
    private Button eraseButton;
    /**
     * eMMC 擦除flash,user部分eMMC内容按钮
     */
    private Button eraseAllButton;
    /**
     * 创建eMMC partition table
     */
    private Button createPartitionTable;
    /**
     * 浏览
     */
    private Button browseButton;
    /**
     * 生成刷机镜像按钮
     */
    private Button createImageButton;

    /**
     * @param parent 父级
     * @param style  样式
     * @param burner 刷机器
     */
    public CommonComposite(Composite parent, int style, IBurner burner) {
        super(parent, style, burner);
    }

    @Override
    protected IContentProvider createContentProvider() {
        // The provider yields rows only when the viewer input is a CommonBurner; any other input
        // gives an empty table.
        return new ViewerContentProvider();
    }

    @Override
    protected void createContents(Composite parent) {
        // FillLayout makes the single top composite take the whole parent area.
        parent.setLayout(new FillLayout());
        Composite topComposite = new Composite(parent, SWT.NONE);
        // Cells fill left to right in creation order, so the first row is the XML-path checkbox
        // (1) + file label (1) + path text (span 2) + browse (1) + save (1) = 6 columns.
        topComposite.setLayout(new GridLayout(6, false));
        GridData topLayoutData = new GridData(GridData.FILL_BOTH);
        topComposite.setLayoutData(topLayoutData);


        useXMLPathAsParentButton = new Button(topComposite, SWT.CHECK);
        GridData layoutData = new GridData();
        useXMLPathAsParentButton.setLayoutData(layoutData);
        useXMLPathAsParentButton.setText(Messages.PartitionComposite_LABEL_Default_Use_XML_Path);
        // Toggling the checkbox reloads the partition file only if the trimmed path in
        // tableFileText names an existing file, passing the new checked state as the flag; the
        // text field is read at event time, so creating it after this listener is fine.
        useXMLPathAsParentButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                String text = tableFileText.getText().trim();
                File file = new File(text);
                if (file.exists()) {
                    loadPartitionFile(file, useXMLPathAsParentButton.getSelection());
                }
            }
        });
        // Setting the selection programmatically does not fire SWT.Selection, so no reload happens
        // during construction.
        useXMLPathAsParentButton.setSelection(true);

        Label fileLabel = new Label(topComposite, SWT.NONE);
        fileLabel.setText(Messages.CommonComposite_LABEL_PartitionFile);
        tableFileText = new Text(topComposite, SWT.BORDER);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        tableFileText.setLayoutData(layoutData);
        // DefaultSelection on a single-line Text fires when Enter is pressed, so typing a path and
        // pressing Enter has its own handler separate from the browse dialog.
        tableFileText.addListener(SWT.DefaultSelection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                handleEnterOnTableFileText();
            }
        });

        browseButton = new Button(topComposite, SWT.NONE);
        layoutData = new GridData();
        ToolUtils.setWidthForOS(layoutData, 60, 70);
        browseButton.setLayoutData(layoutData);
        browseButton.setText(LABEL_BROWSE);
        browseButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                handleBrowseFile();
            }
        });

        saveButton = new Button(topComposite, SWT.NONE);
        // The save button gets its own layout data with the same width as the browse button.
        layoutData = new GridData();
        ToolUtils.setWidthForOS(layoutData, 60, 70);
        saveButton.setLayoutData(layoutData);
        saveButton.setText(LABEL_SAVE);
        saveButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                savePartitionTable();
            }
        });

        //支持emmc分区时，并不需要一直显示生成eMMC Partition Table复选框
        int emmcType = ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getEmmcType();
        // With eMMC type 1 a visible checkbox mirrors the burner's createPartitionTable flag in
        // both directions: it starts from the burner's value and each click writes back.
        if (emmcType == 1) {
            createPartitionTable = new Button(topComposite, SWT.CHECK);
            createPartitionTable.setText(Messages.EmmcComposite_Create_eMMC_Partition_Table);
            createPartitionTable.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
            createPartitionTable.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // Assigning getBurner() to IEmmcBurner compiles only because ICommonBurner is
                    // an IEmmcBurner; this local also shadows the inherited burner field.
                    IEmmcBurner burner = getBurner();
                    burner.setCreatePartitionTable(createPartitionTable.getSelection());
                }
            });
            createPartitionTable.setSelection(getBurner().isCreatePartitionTable());
        } else {
            // CA平台或支持libBootrom刷写时创建隐藏的复选框
            if (getBurner().getBurnContext().getPlatformType() == PlatformType.CA
                    || ((UnknownDevice) getBurner().getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
                // The hidden checkbox keeps createPartitionTable non-null on CA or libBootrom
                // setups, so enable and disable still reach it; without an exclude flag in its
                // layout data it still takes a grid cell.
                createPartitionTable = new Button(topComposite, SWT.CHECK);
                createPartitionTable.setText(Messages.EmmcComposite_Create_eMMC_Partition_Table);//生成分区表
                createPartitionTable.setVisible(false);
            }
        }

        // CA平台或支持libBootrom刷写时显示programmer文件选择
        if (getBurner().getBurnContext().getPlatformType() == PlatformType.CA
                || ((UnknownDevice) getBurner().getBurnContext().getDeviceSetting()).isSupportBurnByLibBootrom()) {
            // On CA or libBootrom setups this row is label (1) + path text (span 2) + browse (span
            // 2), which with the checkbox cell before it fills the six columns again: 1 + 1 + 2 +
            // 2 = 6.
            Label programmerFileLabel = new Label(topComposite, SWT.NONE);
            programmerFileLabel.setText(Messages.EmmcComposite_LABEL_PROGRAMER_FILE);
            GridData programmerLabelLayout = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
            programmerFileLabel.setLayoutData(programmerLabelLayout);
            programmerFileText = new Text(topComposite, SWT.BORDER);
            GridData programmerFileTextLayout = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            programmerFileTextLayout.horizontalSpan = 2;
            programmerFileText.setLayoutData(programmerFileTextLayout);
            // Each edit pushes the trimmed path both to the burner and, as a File, to its
            // partition info, so the two copies stay equal while typing.
            programmerFileText.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    ((AbstractBurner) getBurner()).setProgrammerFile(programmerFileText.getText().trim());
                    getBurner().getPratitionInfo().setProgrammerFile(new File(programmerFileText.getText().trim()));
                }
            });
            programmerFileBrowseButton = new Button(topComposite, SWT.NONE);
            GridData programmerBtnLayout = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
            ToolUtils.setWidthForOS(programmerBtnLayout, 125, 145);
            programmerBtnLayout.horizontalSpan = 2;
            programmerFileBrowseButton.setLayoutData(programmerBtnLayout);
            programmerFileBrowseButton.setText(LABEL_BROWSE);
            programmerFileBrowseButton.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    // Only the browse action is wired here; choosing a file is expected to update
                    // the text, whose modify listener then syncs the burner.
                    handleBrwoseProgrammerFile();
                }
            });
        }

        // The button row is built before the table, so it sits above it in the grid.
        createButtons(topComposite);
        Control tableControl = createItemTable(topComposite);
        // The viewer is taken from the control's data, so createItemTable must store the
        // CheckboxTableViewer there or this cast fails.
        itemViewer = (CheckboxTableViewer) tableControl.getData();
        // The burner itself is the input; ViewerContentProvider turns it into rows.
        itemViewer.setInput(getBurner());
        // The table spans all six columns and grabs the leftover space in both directions.
        GridData tableLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1);
        tableControl.setLayoutData(tableLayoutData);

        // 初始化数据
        initData();
    }

    /**
     * 重写
     */
    @Override
    protected Layout createLayout() {
        // Five columns; createContents above sets its own six-column GridLayout on topComposite
        // instead of using this.
        return new GridLayout(5, false);
    }

    /**
     * 重写
     */
    @Override
    protected String getCreateImageButtonCaption() {
        // Read by createButtons as the text of the image-generation button.
        return Messages.CommonComposite_LABEL_Create_BurningImg;
    }

    /**
     * 使能UI界面
     */
    @Override
    protected void enableButtons() {
        // Each check guards a button that may be missing: eraseAllButton and createImageButton are
        // not built on HiWing510, createUsbPackageButton only for the CAM product line,
        // createPartitionTable and programmerFileBrowseButton only for certain device settings.
        if (burnButton != null && !burnButton.isDisposed()) {
            burnButton.setEnabled(true);
        }
        if (eraseButton != null && !eraseButton.isDisposed()) {
            eraseButton.setEnabled(true);
        }
        if (eraseAllButton != null && !eraseAllButton.isDisposed()) {
            eraseAllButton.setEnabled(true);
        }
        if (uploadButton != null && !uploadButton.isDisposed()) {
            uploadButton.setEnabled(true);
        }
        if (createImageButton != null && !createImageButton.isDisposed()) {
            createImageButton.setEnabled(true);
        }
        if (browseButton != null && !browseButton.isDisposed()) {
            browseButton.setEnabled(true);
        }
        if (saveButton != null && !saveButton.isDisposed()) {
            saveButton.setEnabled(true);
        }
        if (createPartitionTable != null && !createPartitionTable.isDisposed()) {
            createPartitionTable.setEnabled(true);
        }
        if (programmerFileBrowseButton != null && !programmerFileBrowseButton.isDisposed()) {
            programmerFileBrowseButton.setEnabled(true);
        }
        if (createUsbPackageButton != null && !createUsbPackageButton.isDisposed()) {
            createUsbPackageButton.setEnabled(true);
        }
    }

    /**
     * 使能UI界面
     */
    @Override
    protected void enableUI() {
        // The disposed check comes after super so the base class still runs; touching widgets of a
        // disposed composite would throw an SWTException.
        super.enableUI();
        if (isDisposed()) {
            return;
        }
        enableButtons();
    }

    /**
     * emmc刷机按钮和擦除flash按钮
     *
     * @param parent 父级
     */
    @Override
    protected void createButtons(Composite parent) {
        Composite buttonComposite = new Composite(parent, SWT.NONE);
        // Six equal-width columns; HiWing510 has only burn, erase and upload, so it switches to
        // three.
        buttonComposite.setLayout(new GridLayout(6, true));
        if (FastbootView.isHiWing510()) {
            // 只有3个按钮，重布局一下
            buttonComposite.setLayout(new GridLayout(3, true));
        }
        GridData buttonLayoutData = new GridData();
        // Provisional span; it is replaced at each exit below to match how many buttons were
        // created.
        buttonLayoutData.horizontalSpan = 6;
        buttonComposite.setLayoutData(buttonLayoutData);

        // 刷机按钮
        burnButton = new Button(buttonComposite, SWT.NONE);
        burnButton.setText(LABEL_BURN);
        GridData layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
        layoutData.widthHint = 120;
        burnButton.setLayoutData(layoutData);
        burnButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // The button disables itself before burn(), so a second click cannot start another
                // run until enableButtons turns it back on.
                burnButton.setEnabled(false);
                burn();
            }
        });

        // 擦除flash按钮
        eraseButton = new Button(buttonComposite, SWT.NONE);
        eraseButton.setText(LABEL_ERASE);
        layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
        layoutData.widthHint = 120;
        eraseButton.setLayoutData(layoutData);
        eraseButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                eraseButton.setEnabled(false);
                erase();
            }
        });

        // HiWing510 mode has no erase-all action, leaving eraseAllButton null.
        if (!FastbootView.isHiWing510()) {
            // 擦除flash,user部分eMMC内容按钮
            eraseAllButton = new Button(buttonComposite, SWT.NONE);
            eraseAllButton.setText(Messages.EmmcComposite_EmmcEraseAll);
            layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
            layoutData.widthHint = 120;
            eraseAllButton.setLayoutData(layoutData);
            eraseAllButton.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    eraseAllButton.setEnabled(false);
                    eraseAll();
                }
            });
        }

        // 升级按钮
        uploadButton = new Button(buttonComposite, SWT.NONE);
        uploadButton.setText(LABEL_UPLOAD);
        layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
        layoutData.widthHint = 120;
        uploadButton.setLayoutData(layoutData);
        uploadButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                uploadButton.setEnabled(false);
                upload();
            }
        });

        // On HiWing510 the row ends after three buttons and spans three columns; createImageButton
        // and createUsbPackageButton stay null.
        if (FastbootView.isHiWing510()) {
            // 重新布局按钮区域
            buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
            return;
        }

        // 生成刷机镜像按钮
        createImageButton = new Button(buttonComposite, SWT.NONE);
        createImageButton.setText(getCreateImageButtonCaption());
        layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
        ToolUtils.setWidthForOS(layoutData, 200, 160);
        createImageButton.setLayoutData(layoutData);
        createImageButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // Before generating the image the checks are adjusted: if only eMMC partitions are
                // selected every partition is checked; otherwise, if FlashType.isEmmc reports eMMC
                // in the list, exactly the eMMC-typed partitions are checked and all others
                // cleared. In either branch updateSelection refreshes the table.
                disableUI();
                List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
                boolean onlySelectEmmc = FlashType.isOnlySelectCurFlashType(children, FlashType.emmc);
                if (onlySelectEmmc) {//如果只选择了emmc分区，则确定所有的复选框都选择上了
                    for (PartitionItem partitionItem : children) {
                        partitionItem.setChecked(true);
                    }
                    updateSelection();
                } else if (FlashType.isEmmc(children, FlashType.emmc)) {
                    for (PartitionItem partitionItem : children) {
                        partitionItem.setChecked(partitionItem.getFlashType().equals(FlashType.emmc));
                    }
                    updateSelection();
                }
                // createImage runs inside the click handler and enableUI follows it directly, so
                // the UI is disabled only for that call.
                createImage();
                enableUI();
            }
        });

        // Outside the CAM product line the row ends after the image button and spans four columns
        // of the top grid.
        if (ToolUtils.getProductLine() != ProductLine.PRODUCTLINE.CAM) {
            // 重新布局按钮区域
            buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 4, 1));
            return;
        }
        // CAM下才有生产USB升级包
        // 生产USB升级包按钮
        createUsbPackageButton = new Button(buttonComposite, SWT.NONE);
        createUsbPackageButton.setText(LABEL_CREATE_USB_PACKAGE);
        layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
        ToolUtils.setWidthForOS(layoutData, 200, 160);
        createUsbPackageButton.setLayoutData(layoutData);
        createUsbPackageButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // 不管如何，先判断当前的xml配置文件是否是预刷写的配置文件
                if (!checkStatus(((CommonBurner) getBurner()).checkCreateProImage())) {
                    return;
                }

                // 最后一个分区被选中时，检查最后一个分区
                List<PartitionItem> children = getBurner().getPratitionInfo().getChildren();
                PartitionItem partition;
                int size = children.size();
                // Only the last index is examined: with three partitions, only index 2 is looked
                // at, and only when it is checked does checkLastPartition have to pass. An empty
                // list skips the check.
                for (int i = 0; i < size; i++) {
                    partition = children.get(i);
                    if (i == size - 1 && partition.isChecked()) {
                        if (!((CommonBurner) getBurner()).getBurnerWorker().checkLastPartition(children)) {
                            return;
                        }
                    }
                }

                try {
                    FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
                    // Overwrite mode makes the dialog ask before replacing an existing file.
                    dialog.setOverwrite(true);
                    dialog.setFileName("pro_usb.zip"); //$NON-NLS-1$
                    String filePath = dialog.open();
                    // A null path means the dialog was cancelled; the UI is left enabled and
                    // nothing is written.
                    if (filePath != null) {
                        disableUI();
                        IFastbootProgressMonitor monitor = getProgressMonitor();
                        // The monitor's event is pointed at this burner before the package job
                        // starts.
                        monitor.getEvent().setBurner(getBurner());
                        // The chosen path is split into directory and file name, since
                        // handleCreateProUsb takes them separately.
                        filePath = dialog.getFilterPath();
                        String fileName = dialog.getFileName();
                        handleCreateProUsb(monitor, filePath, fileName);
                    }
                } catch (FileNotFoundException e) {
                    // 忽略
                }
            }
        });

        // With the CAM USB-package button present the row spans five columns.
        buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 5, 1));
    }

    /**
     * 禁用界面按钮
     */
    @Override
    protected void disableUI() {
        // burnButton is not disabled in this override; its own click handler disables it when a
        // burn starts.
        super.disableUI();
        if (isDisposed()) {
            return;
        }
        if (eraseButton != null && !eraseButton.isDisposed()) {
            eraseButton.setEnabled(false);
        }
        if (eraseAllButton != null && !eraseAllButton.isDisposed()) {
            eraseAllButton.setEnabled(false);
        }
        if (uploadButton != null && !uploadButton.isDisposed()) {
            uploadButton.setEnabled(false);
        }
        if (createImageButton != null && !createImageButton.isDisposed()) {
            createImageButton.setEnabled(false);
        }
        if (browseButton != null && !browseButton.isDisposed()) {
            browseButton.setEnabled(false);
        }
        if (saveButton != null && !saveButton.isDisposed()) {
            saveButton.setEnabled(false);
        }
        if (createPartitionTable != null && !createPartitionTable.isDisposed()) {
            createPartitionTable.setEnabled(false);
        }
        if (programmerFileBrowseButton != null && !programmerFileBrowseButton.isDisposed()) {
            programmerFileBrowseButton.setEnabled(false);
        }
        if (createUsbPackageButton != null && !createUsbPackageButton.isDisposed()) {
            createUsbPackageButton.setEnabled(false);
        }
    }

    /**
     * 实现获取Burner
     */
    @Override
    public ICommonBurner getBurner() {
        // Narrows the inherited burner; a burner that is not an ICommonBurner makes this cast
        // throw ClassCastException.
        return (ICommonBurner) super.getBurner();
    }

    /**
     * Provider 表格提供者
     *
     */
    static private class ViewerContentProvider implements IStructuredContentProvider {
        /**
         * Holds no resources, so there is nothing to release.
         */
        public void dispose() {
        }

        public Object[] getElements(Object inputElement) {
            // A null or non-CommonBurner input fails instanceof and yields an empty array, so the
            // table shows no rows instead of failing.
            if (inputElement instanceof CommonBurner) {
                return ((CommonBurner) inputElement).getChildren().toArray();
            }
            return new Object[0];
        }

        /**
         * No listeners to move between inputs; the viewer calls getElements again after setInput.
         */
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }


}
