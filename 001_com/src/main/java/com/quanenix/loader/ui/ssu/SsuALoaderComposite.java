/*
 * Packages an SSU transport stream from a video file and an upgrade file. The user also supplies
 * header values through SsuUpgradeInfoGroup, a count of upgrade-file insertions, and an output
 * path. On a button click the code validates the input, rebuilds the inherited updateFiles list
 * with the video and then the upgrade file, and checks that the video is at least as long as the
 * upgrade file times the count. It then hands everything to GlobleControler.runner with an
 * SsusaTsPackageBuilder. createLoaderContents builds the groups top to bottom: files, header,
 * options, output. The composite registers as a runner-state listener so that start and stop can
 * disable and re-enable the package button.
 */
package com.quanenix.loader.ui.ssu;

import com.quanenix.loader.Messages;
import com.quanenix.loader.controler.GlobleControler;
import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.struct.ssu.SsuUpgradeInfo;
import com.quanenix.loader.ui.AbstractComposite;
import com.quanenix.loader.ui.ControlFactory;
import com.quanenix.loader.ui.FileField;
import com.quanenix.loader.util.FileUtil;
import com.quanenix.loader.util.InvalidDataFormatException;
import com.quanenix.loader.util.ssu.SsuPackageOptions;
import com.quanenix.loader.util.ssu.SsusaTsPackageBuilder;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SsuALoaderComposite extends AbstractComposite {

    public SsuALoaderComposite(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * The only entry returned by getChipList.
     */
    private static final String[] CHIPS = {"chip 0"};
    private SsuUpgradeInfoGroup upgradeInfo;
    private FileField videoField;
    private FileField upgradeField;
    private Text insertNumberValue;

    private FileField tsFileField;
    private Button ssuTsButton;

    /**
     * min and max bound the insertion count when its field loses focus. fractionalBits limits the
     * number of digits allowed after a decimal point.
     */
    private final static int min = 1;
    private final static int max = 9999;
    private final static int integerBits = 4;
    private final static int fractionalBits = 4;

    /**
     * Output group with a save-mode file field for the result and the button that starts
     * packaging.
     */
    private void createTsGroup(Composite parent) {
        String title = Messages.LoaderComposite_49;
        Composite group = createGroup(parent, title, 4);

        tsFileField = new FileField(group, Messages.LoaderComposite_50, 150, Messages.LoaderComposite_51, 80,
                SWT.SHEET | SWT.SAVE, "tsFileField");
        tsFileField.setDefaultFileName(GlobleControler.intance.SSUA_TS);
        // The *_ssu.ts filter is listed first, so it is the one shown initially.
        tsFileField.setFileExtensions(new String[]{"*_ssu.ts", "*.*"});

        ssuTsButton = ControlFactory.createPushButton(group, Messages.LoaderComposite_53);
        ssuTsButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // validateInput runs before updateFiles is rebuilt below, so its address-conflict
                // loop sees the list left by the previous click. On the first click that list is
                // empty.
                if (!validateInput()) {
                    return;
                }

                String file = tsFileField.getFilePath();
                if (!FileUtil.isContinue(file)) {
                    return;
                }

                // The list is rebuilt on each click: the video file goes in first, then the
                // upgrade file. An early return in between leaves only the video entry.
                if (updateFiles.size() > 0) {
                    updateFiles.clear();
                }

                String videoFile = videoField.getFilePath();
                // An empty path and a missing file both show the same InvalidFileName dialog and
                // stop. The dialog's confirm result is not used.
                if ((null == videoFile) || (videoFile.isEmpty())) {
                    MessageDialog.openConfirm(Display.getDefault().getActiveShell(), Messages.Information,
                            Messages.InvalidFileName);
                    return;
                }

                File tempFile = new File(videoFile);
                if (!tempFile.exists()) {
                    MessageDialog.openConfirm(Display.getDefault().getActiveShell(), Messages.Information,
                            Messages.InvalidFileName);
                    return;
                }

                UpgradeFileInfo fileInfo = new UpgradeFileInfo();
                fileInfo.setFileName(videoFile);
                updateFiles.add(fileInfo);

                String upgradeFile = upgradeField.getFilePath();
                if ((null == upgradeFile) || (upgradeFile.isEmpty())) {
                    MessageDialog.openConfirm(Display.getDefault().getActiveShell(), Messages.Information,
                            Messages.InvalidFileName);
                    return;
                }

                tempFile = new File(upgradeFile);
                if (!tempFile.exists()) {
                    MessageDialog.openConfirm(Display.getDefault().getActiveShell(), Messages.Information,
                            Messages.InvalidFileName);
                    return;
                }

                fileInfo = new UpgradeFileInfo();
                fileInfo.setFileName(upgradeFile);

                updateFiles.add(fileInfo);

                // Header values are read only after both files have passed their checks.
                SsuUpgradeInfo info = upgradeInfo.getInput();
                SsuPackageOptions packageOtions = new SsuPackageOptions();

                // A decimal such as 2.5 passes the focus check but fails parseInt, so the click
                // shows a warning and packaging is skipped.
                try {
                    // 插入升级文件的数量number
                    packageOtions.setNumberUpgradeFile(Integer.parseInt(insertNumberValue.getText()));
                } catch (NumberFormatException numberFormatException) {
                    MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning,
                            Messages.FileSize_Value);
                    return;
                }

                // The count was already parsed into the options object; it is read back here for
                // the size check.
                int numberUpgradeFile = packageOtions.getNumberUpgradeFile();

                long videoFileLength = new File(videoFile).length();
                long updateFileLength = new File(upgradeFile).length();

                // Example: a 10,000,000-byte video with a 4,000,000-byte upgrade file and a count
                // of 3 needs 12,000,000 bytes, so this path warns and skips packaging. The product
                // is computed as a long because length() returns long. The warning is posted with
                // asyncExec, so it appears after this handler returns.
                if (videoFileLength < updateFileLength * numberUpgradeFile) {
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning,
                                    Messages.SsuaUpgradeInfoGroup_FileLengthError);
                        }
                    });
                    return;
                }
                // The job gets the two-entry file list, the header, the options, the output path
                // and a new builder instance.
                GlobleControler.runner.createRunnerJob(
                        "Packaged Ts (SSU FROM ANDROID)", updateFiles, info, packageOtions,file, new SsusaTsPackageBuilder());
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        // Registering here is what lets start and stop toggle ssuTsButton while a job runs.
        GlobleControler.intance.addRunnerStateChangedListener(this);
    }

    protected Composite createGroup(Composite parent, String title, int num) {

        return ControlFactory.createGroup(parent, title, num);
    }

    /**
     * 升级选项的UI
     * @param container
     */
    protected void createPackageOptions(Composite container) {
        String title = Messages.PackageOptions;
        Composite group = createGroup(container, title, 4);
        // Replaces the layout from createGroup with four equal-width columns.
        group.setLayout(new GridLayout(4, true));

        GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        group.setLayoutData(gridData);

        // insertNumber
        Label insertNumber = new Label(group, SWT.NONE);

        insertNumber.setText(Messages.LoaderComposite_91);

        GridDataFactory.fillDefaults().grab(true, false).applyTo(insertNumber);

        insertNumberValue = new Text(group, SWT.BORDER | SWT.SINGLE | SWT.CENTER);
        // Checks run only when the field loses focus, so typing any characters is still possible.
        setVerifyIntText(insertNumberValue, Messages.LoaderComposite_91, min, max, integerBits, fractionalBits);
        // With a 3-character limit, the largest value that can be typed is 999, below the 9999
        // maximum.
        insertNumberValue.setTextLimit(3);
        // The default count is 3.
        insertNumberValue.setText("3");
        GridDataFactory.fillDefaults().grab(true, false).applyTo(insertNumberValue);
    }

    protected void createUpgradeInfoGroup(Composite container) {
        String title = Messages.UpgradeInfoGroup_0;
        // Eight columns, written as 2 * 4.
        Composite group = createGroup(container, title, 2 * 4);

        upgradeInfo = new SsuUpgradeInfoGroup(group);
    }

    /**
     * Checks run in order: address conflicts across updateFiles, empty header fields, header
     * ranges, then an empty output path. The first failure ends the check with false.
     */
    private boolean validateInput() {

        for (UpgradeFileInfo file : updateFiles) {
            try {
                FileUtil.checkAddressConflict(file, updateFiles);
            } catch (InvalidDataFormatException e) {
                showError(e.getMessage());
                return false;
            }
        }

        if (!upgradeInfo.hasInputText()) {
            return false;
        }

        if (!upgradeInfo.validateInput()) {
            return false;
        }

        if (!tsFileField.hasInputText(Messages.LoaderComposite_5)) {
            return false;
        }
        return true;
    }

    @Override
    public void createLoaderContents(Composite comp) {
        createUpgradeOptions(comp);

        createUpgradeInfoGroup(comp);

        createPackageOptions(comp);

        createTsGroup(comp);
    }

    protected void createUpgradeOptions(Composite parent) {
        // updateFiles is created here, and createLoaderContents calls this method first, before
        // the button that uses the list exists.
        updateFiles = new ArrayList<UpgradeFileInfo>();

        String title = Messages.LoaderComposite_43;
        Composite group = createGroup(parent, title, 3);

        videoField = new FileField(group, Messages.LoaderComposite_89, 150, Messages.LoaderComposite_51, 80,
                SWT.SHEET | SWT.OPEN, "videoField");

        upgradeField = new FileField(group, Messages.LoaderComposite_90, 150, Messages.LoaderComposite_51, 80, SWT.SHEET | SWT.OPEN,
                "upgradeField");

    }

    /**
     * set Number Text
     * @param fileSize
     * @param title
     * @param min
     * @param max
     * @param integerBits
     * @param fractionalBits
     */
    private void setVerifyIntText(final Text fileSize, final String title, final int min, final long max,
            final int integerBits, final int fractionalBits) {
        // On focus loss the checks run in order: empty text, leading dot, double parse, below min,
        // above max, too many decimals, and a multiple of 10 when the title is the terrestrial
        // centre frequency. Each failure warns and puts the focus back on the field.
        fileSize.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                String verifyText = fileSize.getText(); // 输入框输入的内容

                double size = 0.0;
                try {
                    if (verifyText.length() == 0) {
                        MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning, NLS.bind(Messages.FileSize_Null, title));
                        fileSize.setFocus();
                        return;
                    }
                    if (verifyText.startsWith(".")) {
                        MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning, Messages.FileSize_Value);
                        fileSize.setFocus();
                        return;
                    }
                    // Text that is not a number, such as "abc", throws here and is caught below as
                    // a generic value warning.
                    size = Double.parseDouble(verifyText);
                    if (size < min) {
                        MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning, NLS.bind(Messages.FileSize_Minimum, min));
                        fileSize.setFocus();
                        return;
                    }
                    if (size > max) {
                        MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning,
                                NLS.bind(Messages.FileSize_Maximum, max));
                        fileSize.setFocus();
                        return;
                    }
                    // The index is always above zero here, because a leading dot was rejected
                    // earlier. Example: "1.23456" has five decimals, more than fractionalBits (4),
                    // and is rejected.
                    if (verifyText.indexOf(".") > 0) {
                        /*-- 限定小数位最多为4位 start*/
                        String[] result = verifyText.split("\\.");
                        if (result[1].length() > fractionalBits) {
                            MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning,
                                    Messages.CableModuValue);
                            fileSize.setFocus();
                            return;
                        }
                        /*-- 限定小数位最多为4位 end*/
                    }

                    /*-- 最大频率倍数频率修改 start--*/
                    if (title.equals(Messages.TerrestrialCentreFrequency)) {
                        // Accepts 470 but rejects 475.
                        if (!(size % 10 == 0)) {
                            MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning,
                                    Messages.FileSizeMultiples);
                            fileSize.setFocus();
                            return;
                        }
                    }
                    /*-- 最大频率倍数频率修改 end--*/
                } catch (Exception exception) {
                    MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning,
                            Messages.FileSize_Value);
                    fileSize.setFocus();
                    return;
                }
            }
        });

    }

    @Override
    public void start() {
        // The guard covers runner events that arrive after the button has been disposed.
        if (ssuTsButton.isDisposed()) {
            return;
        }
        ssuTsButton.setEnabled(false);
    }

    @Override
    public void stop() {
        if (ssuTsButton.isDisposed()) {
            return;
        }
        ssuTsButton.setEnabled(true);
    }

    @Override
    protected String[] getChipList() {

        return CHIPS;
    }

    /**
     * This screen saves nothing to INI, and loadIni returns null.
     */
    @Override
    protected void saveIni(String path) {

    }

    @Override
    protected String loadIni() {
        return null;
    }

    @Override
    protected void setUseXMLPathAsParent(boolean UseXMLPathAsParent) {
        // Stores the flag in the inherited useXMLPathAsParent field.
        useXMLPathAsParent = UseXMLPathAsParent;
    }
}
