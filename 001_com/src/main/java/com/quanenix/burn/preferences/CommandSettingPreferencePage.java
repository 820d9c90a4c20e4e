package com.quanenix.burn.preferences;

import com.quanenix.burn.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * How commands go to the board: time-outs, speeds that set the time-outs, eMMC erase and reset,
 * and the TFTP transfer settings.
 */
public class CommandSettingPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public CommandSettingPreferencePage() {
		super(GRID);
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(FastbootPreferences.getPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
		addInteger(FastbootPreferences.SERIAL_COMMAND_TIMEOUT, Messages.CommandSettingPreferencePage_SerialCommandTimeout);
		addInteger(FastbootPreferences.EMMC_WRITE_SPEED, Messages.CommandSettingPreferencePage_EmmcWriteSpeed);
		addField(new BooleanFieldEditor(FastbootPreferences.DISK_FORMATTING,
				Messages.CommandSettingPreferencePage_DiskFormatting, getFieldEditorParent()));
		addField(new BooleanFieldEditor(FastbootPreferences.RESET_BEFORE_BURN,
				Messages.CommandSettingPreferencePage_ResetCommandSetting, getFieldEditorParent()));
		addInteger(FastbootPreferences.TFTP_SPEED, Messages.CommandSettingPreferencePage_TftpSpeed);
		addInteger(FastbootPreferences.TFTP_TIMEOUT_NORESPONSE, Messages.CommandSettingPreferencePage_TftpTimeout);
		addInteger(FastbootPreferences.TFTP_RETRY_COUNT, Messages.CommandSettingPreferencePage_TftpRetryCount);
		addField(new BooleanFieldEditor(FastbootPreferences.TFTP_IGNORE_BLOCK_ACK,
				Messages.CommandSettingPreferencePage_TftpIgnoreBlockAck, getFieldEditorParent()));
		addInteger(FastbootPreferences.TFTP_LOSING_PACKAGE_COUNT,
				Messages.CommandSettingPreferencePage_TftpLosingPackageCount);
		addField(new BooleanFieldEditor(FastbootPreferences.TFTP_WINDOW_SIZE_OPEN,
				Messages.CommandSettingPreferencePage_TftpWindowSizeOpen, getFieldEditorParent()));
		addInteger(FastbootPreferences.TFTP_WINDOW_SIZE_BLOCK_COUNT,
				Messages.CommandSettingPreferencePage_TftpWindowSizeBlockCount);
		addInteger(FastbootPreferences.TFTP_WINDOW_SIZE_BLOCK_SIZE,
				Messages.CommandSettingPreferencePage_TftpWindowSizeBlockSize);
	}

	private void addInteger(String key, String label) {
		IntegerFieldEditor editor = new IntegerFieldEditor(key, label, getFieldEditorParent());
		editor.setValidRange(1, Integer.MAX_VALUE);
		addField(editor);
	}
}
