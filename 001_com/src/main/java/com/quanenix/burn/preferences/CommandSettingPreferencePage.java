package com.quanenix.burn.preferences;

import com.quanenix.burn.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * How commands go to the board: the serial command timeout, the eMMC write speed their timeouts
 * are sized by, erasing an eMMC by formatting and resetting the board before burning.
 */
public class CommandSettingPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public CommandSettingPreferencePage() {
		super(GRID);
		setDescription(Messages.Command_Setting);
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(FastbootPreferences.getPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
		addField(positive(FastbootPreferences.SERIAL_COMMAND_TIMEOUT, Messages.Serial_Command_Timeout, getFieldEditorParent()));
		addField(positive(FastbootPreferences.EMMC_WRITE_SPEED, Messages.Mmc_Write_Command_Speed, getFieldEditorParent()));
		addField(new BooleanFieldEditor(FastbootPreferences.DISK_FORMATTING,
				Messages.CommandSettingPreferencePage_DiskFormatting, getFieldEditorParent()));
		addField(new BooleanFieldEditor(FastbootPreferences.RESET_BEFORE_BURN,
				Messages.Reset_BeforeBurn_Command_Setting, getFieldEditorParent()));
	}

	/**
	 * An editor for a whole number of at least 1.
	 */
	static IntegerFieldEditor positive(String key, String label, Composite parent) {
		IntegerFieldEditor editor = new IntegerFieldEditor(key, label, parent);
		editor.setValidRange(1, Integer.MAX_VALUE);
		return editor;
	}
}
