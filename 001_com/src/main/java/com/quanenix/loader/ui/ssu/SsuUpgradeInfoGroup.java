/*
 * Builds the SSU upgrade parameter form, fills it from a parsed INI file, checks the typed hex
 * text against ranges and turns it into an SsuUpgradeInfo. A caller constructs the group, may call
 * setInput, then usually runs hasInputText and validateInput before getInput reads and converts
 * each field. LoaderView.isETSITS102006V141() is read at several points and decides which fields
 * exist and which bounds apply. The range strings are shared mutable state: createControls and
 * validateInputV141 both overwrite some of them in that mode.
 */
package com.quanenix.loader.ui.ssu;

import com.quanenix.loader.Messages;
import com.quanenix.loader.struct.UpgradeInfo;
import com.quanenix.loader.struct.ssu.SsuUpgradeInfo;
import com.quanenix.loader.ui.ComboField;
import com.quanenix.loader.ui.LabelTextField;
import com.quanenix.loader.util.StringUtil;
import com.quanenix.loader.util.ssu.SsuIniFileParser;
import com.quanenix.loader.views.LoaderView;

import java.math.BigInteger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class SsuUpgradeInfoGroup {

	private LabelTextField downloadGroupId;
	private LabelTextField downloadPid;
	private LabelTextField manufacturerId;
	private LabelTextField softwareId;
	private LabelTextField hardwareMode;
	private LabelTextField startSn;
	private LabelTextField endSn;
	private LabelTextField hardwareId;
	private LabelTextField softwareMode;
	private ComboField upgradeMode;

	private static final int labelWidth = 240;

	private SsuUpgradeInfo input;

	/**
	 * Bounds and defaults start in their 32-bit form (16-bit for manufacturer). In V141 mode,
	 * createControls narrows the defaults, range hints and serial-number bounds, and
	 * validateInputV141 later narrows the manufacturer, hardware and software min and max.
	 */
	private String manufacturerIdMin = "0x0000";
	private String manufacturerIdMax = "0xFFFF";
	private String manufacturerIdDefault = "0x0003";
	private String manufacturerIdRange = "0x0000~0xFFFF";
	private String hardwareIdMin = "0x00000000";
	private String hardwareIdMax = "0xFFFFFFFF";
	private String hardwareIdDefault = "0x00000001";
	private String hardwareIdRange = "0x00000000~0xFFFFFFFF";
	private String softwareIdMin = "0x00000000";
	private String softwareIdMax = "0xFFFFFFFF";
	private String softwareIdDefault = "0x01010101";
	private String softwareIdRange = "0x00000000~0xFFFFFFFF";
	private String startSnMin = "0x00000000";
	private String startSnMax = "0xFFFFFFFF";
	private String endSnMin = "0x00000000";
	private String endSnMax = "0xFFFFFFFF";

	public SsuUpgradeInfoGroup(Composite parent) {

		createControls(parent);
	}

	private void createControls(Composite group) {
		// Only defaults, range hints and start/end serial-number bounds change here. The
		// manufacturer, hardware and software min/max keep their 32-bit values until
		// validateInputV141 runs.
		if (LoaderView.isETSITS102006V141()) {
			manufacturerIdDefault = "0x000003";
			manufacturerIdRange = "0x000000~0xFFFFFF";
			hardwareIdDefault = "0x0001";
			hardwareIdRange = "0x0000~0xFFFF";
			softwareIdDefault = "0x0001";
			softwareIdRange = "0x0000~0xFFFF";
			startSnMin = "0x0000";
			startSnMax = "0xFFFF";
			endSnMin = "0x0000";
			endSnMax = "0xFFFF";
		}
		// Each field gets the default text and range string that match the current mode. Group ID
		// and PID use fixed values in both modes.
		downloadGroupId = new LabelTextField(group, Messages.SsuUpgradeInfoGroup_groupId, labelWidth, null, "0x2",
				"0x2~0xFFFF");
		downloadPid = new LabelTextField(group, Messages.UpgradeInfoGroup_1, labelWidth, null, "0x1b58",
				"0x20~0x1FFE");
		manufacturerId = new LabelTextField(group, Messages.UpgradeInfoGroup_5, labelWidth, null, manufacturerIdDefault,
				manufacturerIdRange);
		// The mode fields and the upgrade-mode combo exist only in V141 mode; otherwise they stay
		// null, so their getters may be used only when that mode is active.
		if (LoaderView.isETSITS102006V141()) {
			hardwareMode = new LabelTextField(group, Messages.UpgradeInfoGroup_HardwareMode, labelWidth, null, "0x0001",
					"0x0000~0xFFFF");
			softwareMode = new LabelTextField(group, Messages.UpgradeInfoGroup_SoftwareMode, labelWidth, null, "0x0001",
					"0x0000~0xFFFF");
		}
		hardwareId = new LabelTextField(group, Messages.UpgradeInfoGroup_7, labelWidth, null, hardwareIdDefault,
				hardwareIdRange);
		softwareId = new LabelTextField(group, Messages.UpgradeInfoGroup_9, labelWidth, null, softwareIdDefault,
				softwareIdRange);

		if (LoaderView.isETSITS102006V141()) {
			startSn = new LabelTextField(group, Messages.UpgradeInfoGroup_Start_Sn, labelWidth, null, "0x0000",
					"0x0000~0xFFFF");
			endSn = new LabelTextField(group, Messages.UpgradeInfoGroup_End_Sn, labelWidth, null, "0xffff",
					"0x0000~0xFFFF");
			// Items are listed Simple then Enhance, and getUpgradeMode maps the selected index
			// back to an enum.
			upgradeMode = new ComboField(group, Messages.UpgradeInfoGroup_UpgradeMode, 80,
					new String[] { Messages.UpgradeInfoGroup_Simple, Messages.UpgradeInfoGroup_Enhance });
		} else {
			startSn = new LabelTextField(group, Messages.UpgradeInfoGroup_Start_Sn, labelWidth, null, "0x00000000",
					"0x00000000~0xFFFFFFFF");
			endSn = new LabelTextField(group, Messages.UpgradeInfoGroup_End_Sn, labelWidth, null, "0xffffffff",
					"0x00000000~0xFFFFFFFF");
		}
	}

	/**
	 * Copies each value the parser found into its text field. Null values leave the default or
	 * earlier text unchanged, and the mode fields are not touched. The given info object is kept
	 * and reused by getInput.
	 */
	public void setInput(SsuIniFileParser parser, SsuUpgradeInfo info) {
		this.input = info;

		if (parser.getDownloadGroupId() != null) {
			downloadGroupId.getTextControl().setText(parser.getDownloadGroupId());
		}

		if (parser.getDownloadPid() != null) {
			downloadPid.getTextControl().setText(parser.getDownloadPid());
		}

		if (parser.getManufacturerId() != null) {
			manufacturerId.getTextControl().setText(parser.getManufacturerId());
		}

		if (parser.getHardwareVersion() != null) {
			hardwareId.getTextControl().setText(parser.getHardwareVersion());
		}

		if (parser.getSoftwareVersion() != null) {
			softwareId.getTextControl().setText(parser.getSoftwareVersion());
		}

		if (parser.getStartSn() != null) {
			startSn.getTextControl().setText(parser.getStartSn());
		}

		if (parser.getEndSn() != null) {
			endSn.getTextControl().setText(parser.getEndSn());
		}
	}

	/**
	 * Reuses the object passed to setInput, or creates one on first use, and overwrites its
	 * numeric fields with the current text parsed by StringUtil.convertString. Callers are
	 * expected to have passed validateInput first, since no range check happens here.
	 */
	public SsuUpgradeInfo getInput() {
		if (this.input == null)
			this.input = new SsuUpgradeInfo();

		input.setDownloadGroupId((int) StringUtil.convertString(getDownloadGroupId()));
		input.setDownloadPid((int) StringUtil.convertString(getDownloadPid()));
		input.setManufacturerId((int) StringUtil.convertString(getManufacturerId()));
		input.setHardwareVersion((int) StringUtil.convertString(getHardwareVersion()));
		input.setSoftwareVersion((int) StringUtil.convertString(getSoftwareVersion()));
		input.setStartSn((int) StringUtil.convertString(getStartSn()));
		input.setEndSn((int) StringUtil.convertString(getEndSn()));

		// Mode values are copied only in V141 mode, so in the other mode these fields keep
		// whatever the object already held.
		if (LoaderView.isETSITS102006V141()) {
			input.setHardwareMode((int) StringUtil.convertString(getHardwareMode()));
			input.setSoftwareMode((int) StringUtil.convertString(getSoftwareMode()));
			input.setUpgradeMode(getUpgradeMode());
		}

		return input;
	}

	/**
	 * validate numeric input is valid and in range or not.
	 * 
	 * return true if inputed text ranged or not and give visual warning.
	 */
	public boolean validateInput() {
		// Checks run in a fixed order and stop at the first failure, so one error dialog is shown
		// per call.
		try {
			// This must run first: in V141 mode it rewrites the min/max fields that the
			// manufacturer, hardware and software checks below read.
			if (!validateInputV141()) {
				return false;
			}
			if (downloadGroupId != null
					&& !StringUtil.hexInRange(downloadGroupId.getText(), "0x2", "0xFFFF")) {
				showError(Messages.SsuUpgradeInfoGroup_GroupIdInputError);
				return false;
			}
			if (!StringUtil.hexInRange(downloadPid.getText(), "0x20", "0x1FFE")) {
				showError(Messages.UpgradeInfoGroup_23);
				return false;
			}
			if (!StringUtil.hexInRange(manufacturerId.getText(), manufacturerIdMin, manufacturerIdMax)) {
				showError(NLS.bind(Messages.UpgradeInfoGroup_29, new Object[] { manufacturerIdMin, manufacturerIdMax }));
				return false;
			}
			if (!StringUtil.hexInRange(hardwareId.getText(), hardwareIdMin, hardwareIdMax)) {
				showError(NLS.bind(Messages.UpgradeInfoGroup_32, new Object[] { hardwareIdMin, hardwareIdMax }));
				return false;
			}
			if (!StringUtil.hexInRange(softwareId.getText(), softwareIdMin, softwareIdMax)) {
				showError(NLS.bind(Messages.UpgradeInfoGroup_35, new Object[] { softwareIdMin, softwareIdMax }));
				return false;
			}
			if (!StringUtil.hexInRange(startSn.getText(), startSnMin, startSnMax)) {
				showError(NLS.bind(Messages.UpgradeInfoGroup_StartSnInputError, new Object[] { startSnMin, startSnMax }));
				return false;
			}
			if (!StringUtil.hexInRange(endSn.getText(), endSnMin, endSnMax)) {
				showError(NLS.bind(Messages.UpgradeInfoGroup_EndSnInputError, new Object[] { endSnMin, endSnMax }));
				return false;
			}
			// Start must be strictly below end. For example, start 0x10 with end 0x10 fails and
			// shows the start/end error, while 0x10 with 0x11 passes.
			BigInteger sn = StringUtil.toBigInteger(startSn.getText());
			BigInteger en = StringUtil.toBigInteger(endSn.getText());

			if (sn.compareTo(en) < 0) {
				return true;
			} else {
				showError(Messages.UpgradeInfoGroup_StartSnAndEndSnInputError);
				return false;
			}
		} catch (NumberFormatException e) {
			showError(Messages.UpgradeInfoGroup_InputInvalid);
			return false;
		}
	}

	/**
	 * Returns true at once outside V141 mode. Otherwise it sets the 24-bit manufacturer bounds and
	 * 16-bit hardware and software bounds, then checks both mode fields.
	 */
	private boolean validateInputV141() {
		if (!LoaderView.isETSITS102006V141()) {
			return true;
		}
		this.manufacturerIdMin = "0x000000";
		this.manufacturerIdMax = "0xFFFFFF";
		this.hardwareIdMin = "0x0000";
		this.hardwareIdMax = "0xFFFF";
		this.softwareIdMin = "0x0000";
		this.softwareIdMax = "0xFFFF";
		
		// Both mode fields are checked against the hardware-ID bounds just set, 0x0000 to 0xFFFF.
		if (!StringUtil.hexInRange(hardwareMode.getText(), hardwareIdMin, hardwareIdMax)) {
			showError(NLS.bind(Messages.UpgradeInfoGroup_HardwareMode_Error, new Object[] { hardwareIdMin, hardwareIdMax }));
			return false;
		}
		if (!StringUtil.hexInRange(softwareMode.getText(), hardwareIdMin, hardwareIdMax)) {
			showError(NLS.bind(Messages.UpgradeInfoGroup_SoftwareMode_Error, new Object[] { hardwareIdMin, hardwareIdMax }));
			return false;
		}
		return true;
	}

	/**
	 * The dialog is parented to whichever shell is active on the default display at that moment.
	 */
	private void showError(String message) {
		MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.UpgradeInfoGroup_36, message);
	}

	/**
	 * checks whether all fields in this group has input or not
	 */
	public boolean hasInputText() {
		// The && chain stops at the first field whose check returns false, so later fields are not
		// checked on that call.
		if (downloadGroupId.hasInputText(Messages.SsuUpgradeInfoGroup_GroupIdIsEmpty)
				&& downloadPid.hasInputText(Messages.UpgradeInfoGroup_2)
				&& manufacturerId.hasInputText(Messages.UpgradeInfoGroup_13)
				&& hardwareId.hasInputText(Messages.UpgradeInfoGroup_14)
				&& softwareId.hasInputText(Messages.UpgradeInfoGroup_15)
				&& startSn.hasInputText(Messages.UpgradeInfoGroup_start_sn_isEmpty)
				&& endSn.hasInputText(Messages.UpgradeInfoGroup_end_sn_isEmpty)) {
			return true;
		} else {
			return false;
		}
	}

	public String getDownloadGroupId() {
		return downloadGroupId.getText();
	}

	public String getDownloadPid() {
		return downloadPid.getText();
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

	public String getHardwareMode() {
		return hardwareMode.getText();
	}

	public String getSoftwareMode() {
		return softwareMode.getText();
	}

	public UpgradeInfo.UpgradeMode getUpgradeMode() {
		// A selection index equal to ENHANCE's ordinal gives ENHANCE. Any other index, including
		// -1 when nothing is selected, gives SIMPLE.
		if (UpgradeInfo.UpgradeMode.ENHANCE.ordinal() == upgradeMode.getCombo().getSelectionIndex()) {
			return UpgradeInfo.UpgradeMode.ENHANCE;
		} else {
			return UpgradeInfo.UpgradeMode.SIMPLE;
		}
	}
}
