/*
 * Builds seven labelled hex fields for an upgrade header: download PID, table id, manufacturer id,
 * hardware and software version, and start and end serial number. setInput fills them from a
 * parsed INI file, hasInputText and validateInput check them, and getInput turns their text into
 * numbers on an UpgradeInfo. getInput converts without any range check, so the two checks are
 * where bad text is caught. setInput and getInput share the input field: getInput writes into the
 * object setInput stored, or creates one if none was set.
 */
package com.quanenix.loader.ui;

import com.quanenix.loader.Messages;
import com.quanenix.loader.struct.UpgradeInfo;
import com.quanenix.loader.util.IniFileParser;
import com.quanenix.loader.util.StringUtil;
import com.quanenix.loader.views.LoaderView;

import java.math.BigInteger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class UpgradeInfoGroup {
    private LabelTextField downloadPid;
    private LabelTextField tableId;
    private LabelTextField manufacturerId;
    private LabelTextField hardwareId;
    private LabelTextField softwareId;
    private LabelTextField startSn;
    private LabelTextField endSn;
    /**
     * Holds the object setInput received; it stays null until setInput or the first getInput, and
     * getInput overwrites all seven of its values on each call.
     */
    private UpgradeInfo input;

    /**
     * These bounds are used in the range check and in the error text. The matching range strings
     * in createControls are separate literals, so both places must change together.
     */
    private static final String manufacturerIdMin = "0x0000";
    private static final String manufacturerIdMax = "0xFFFF";

    /**
     * Despite the name, these bounds are also used for the software version and for both serial
     * numbers in validateInput.
     */
    private static final String hardwareIdMin = "0x00000000";
    private static final String hardwareIdMax = "0xFFFFFFFF";

    private final static int labelWidth = 240;

    public UpgradeInfoGroup(Composite parent) {
        createControls(parent);
    }

    private void createControls(Composite group) {

        // The PID range 0x20~0x1FFE and the table range 0x40~0xFF repeat the literals that
        // validateInput checks.
        downloadPid = new LabelTextField(group, Messages.UpgradeInfoGroup_1, labelWidth, null, "0x1b58", "0x20~0x1FFE"); //$NON-NLS-1$ //$NON-NLS-2$
        tableId = new LabelTextField(group, Messages.UpgradeInfoGroup_3, labelWidth, null, "0xdd", "0x40~0xFF"); //$NON-NLS-1$ //$NON-NLS-2$
        // On chip branch series 0 the two fields are only hidden, not skipped. They still exist
        // and are still read and checked by getInput, validateInput and hasInputText.
        if (LoaderView.isChipBranchSeries0()) {
            downloadPid.hide();
            tableId.hide();
        }
        manufacturerId = new LabelTextField(group, Messages.UpgradeInfoGroup_5, labelWidth, null, "0x0003", //$NON-NLS-1$
                "0x0000~0xFFFF"); //$NON-NLS-1$
        hardwareId = new LabelTextField(group, Messages.UpgradeInfoGroup_7, labelWidth, null, "0x00000001", //$NON-NLS-1$
                "0x00000000~0xFFFFFFFF"); //$NON-NLS-1$
        softwareId = new LabelTextField(group, Messages.UpgradeInfoGroup_9, labelWidth, null, "0x01010101", //$NON-NLS-1$
                "0x00000000~0xFFFFFFFF"); //$NON-NLS-1$
        startSn = new LabelTextField(group, Messages.UpgradeInfoGroup_Start_Sn, labelWidth, null, "0x00000000",
                "0x00000000~0xFFFFFFFF"); //$NON-NLS-1$
        endSn = new LabelTextField(group, Messages.UpgradeInfoGroup_End_Sn, labelWidth, null, "0xffffffff",
                "0x00000000~0xFFFFFFFF");
    }

    /**
     * Only non-null INI values overwrite a field, so a missing key keeps the text already there.
     * Nothing is checked here: file values later go through validateInput just like typed text.
     */
    public void setInput(IniFileParser parse, UpgradeInfo info) {
        input = info;

        if (parse.getDownloadPid() != null) {
            downloadPid.getTextControl().setText(parse.getDownloadPid());
        }

        if (parse.getDownloadTableId() != null) {
            tableId.getTextControl().setText(parse.getDownloadTableId());
        }

        if (parse.getManufacturerId() != null) {
            manufacturerId.getTextControl().setText(parse.getManufacturerId());
        }

        if (parse.getHardwareVersion() != null) {
            hardwareId.getTextControl().setText(parse.getHardwareVersion());
        }

        if (parse.getSoftwareVersion() != null) {
            softwareId.getTextControl().setText(parse.getSoftwareVersion());
        }

        if(parse.getStartSn() != null) {
            startSn.getTextControl().setText(parse.getStartSn());
        }

        if(parse.getEndSn() != null) {
            endSn.getTextControl().setText(parse.getEndSn());
        }

    }

    /**
     * Each call parses all seven fields again with StringUtil.convertString and casts the result
     * to int. Ranges are not checked here; validateInput is where they are enforced.
     */
    public UpgradeInfo getInput() {
        if (input == null) {
            input = new UpgradeInfo();
        }

        input.setDownloadPid((int) StringUtil.convertString(this.getDownloadPid()));
        input.setDownloadTableId((int) StringUtil.convertString(this.getDownloadTableId()));
        input.setManufacturerId((int) StringUtil.convertString(this.getManufacturerId()));
        input.setHardwareVersion((int) StringUtil.convertString(this.getHardwareVersion()));
        input.setSoftwareVersion((int) StringUtil.convertString(this.getSoftwareVersion()));
        input.setStartSn((int) StringUtil.convertString(this.getStartSn()));
        input.setEndSn((int)StringUtil.convertString(this.getEndSn()));
        return input;
    }

    /**
     * Fields are checked in a fixed order and the first failure shows one dialog and returns
     * false. A NumberFormatException from any parse becomes the generic invalid-input dialog.
     */
    public boolean validateInput() {
        try {
            if (StringUtil.hexInRange(this.downloadPid.getText(), "0x20", "0x1FFE") == false) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                showError(Messages.UpgradeInfoGroup_23);
                return false;
            }
            if (StringUtil.hexInRange(this.tableId.getText(), "0x40", "0xFF") == false) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                showError(Messages.UpgradeInfoGroup_26);
                return false;
            }
            if (StringUtil.hexInRange(this.manufacturerId.getText(), manufacturerIdMin, manufacturerIdMax) == false) { //$NON-NLS-1$
                showError(NLS.bind(Messages.UpgradeInfoGroup_29, manufacturerIdMin, manufacturerIdMax));
                return false;
            }
            if (StringUtil.hexInRange(this.hardwareId.getText(), hardwareIdMin, hardwareIdMax) == false) { //$NON-NLS-1$
                showError(NLS.bind(Messages.UpgradeInfoGroup_32, hardwareIdMin, hardwareIdMax));
                return false;
            }
            if (StringUtil.hexInRange(this.softwareId.getText(), hardwareIdMin, hardwareIdMax) == false) { //$NON-NLS-1$
                showError(NLS.bind(Messages.UpgradeInfoGroup_35, hardwareIdMin, hardwareIdMax));
                return false;
            }
            if (StringUtil.hexInRange(this.startSn.getText(), hardwareIdMin, hardwareIdMax) == false) {
                showError(NLS.bind(Messages.UpgradeInfoGroup_StartSnInputError, hardwareIdMin, hardwareIdMax));
                return false;
            }
            if (StringUtil.hexInRange(this.endSn.getText(), hardwareIdMin, hardwareIdMax) == false) {
                showError(NLS.bind(Messages.UpgradeInfoGroup_EndSnInputError, hardwareIdMin, hardwareIdMax));
                return false;
            }
            // The serials are compared as BigInteger, so the comparison is not affected by the int
            // sign. Start must be strictly below end: 0x10 to 0x10 is rejected, while 0x10 to 0x11
            // passes.
            BigInteger sn = StringUtil.toBigInteger(this.startSn.getText());
            BigInteger en = StringUtil.toBigInteger(this.endSn.getText());
            if (sn.compareTo(en) < 0) {

            } else {
                showError(Messages.UpgradeInfoGroup_StartSnAndEndSnInputError);
                return false;
            }
        } catch (NumberFormatException e) {
            showError(Messages.UpgradeInfoGroup_InputInvalid);
            return false;
        }
        return true;
    }

    /**
     * The dialog is parented on whichever shell is active, and the title comes from a fixed
     * message key.
     */
    private void showError(String message) {
        MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.UpgradeInfoGroup_36, message);
    }

    /**
     * Each field gets its own message key for the empty case. The checks run in the same order as
     * validateInput, and the first empty field ends the check with false.
     */
    public boolean hasInputText() {
        if (!downloadPid.hasInputText(Messages.UpgradeInfoGroup_2)) {
            return false;
        }
        if (!tableId.hasInputText(Messages.UpgradeInfoGroup_4)) {
            return false;
        }
        if (!manufacturerId.hasInputText(Messages.UpgradeInfoGroup_13)) {
            return false;
        }
        if (!hardwareId.hasInputText(Messages.UpgradeInfoGroup_14)) {
            return false;
        }
        if (!softwareId.hasInputText(Messages.UpgradeInfoGroup_15)) {
            return false;
        }
        if(!startSn.hasInputText(Messages.UpgradeInfoGroup_start_sn_isEmpty)) {
            return false;
        }
        if(!endSn.hasInputText(Messages.UpgradeInfoGroup_end_sn_isEmpty)) {
            return false;
        }
        return true;
    }

    /**
     * These getters return the raw field text, not parsed numbers.
     */
    public String getDownloadPid() {
        return downloadPid.getText();
    }

    public String getDownloadTableId() {
        return tableId.getText();
    }

    public String getManufacturerId() {
        return manufacturerId.getText();
    }

    public String getSoftwareVersion() {
        return softwareId.getText();
    }

    public String getHardwareVersion() {
        return hardwareId.getText();
    }

    public String getStartSn() {
        return startSn.getText();
    }

    public String getEndSn() {
        return endSn.getText();
    }
}
