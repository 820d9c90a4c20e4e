/*
 * Field editors for four of the tool's general preferences. init points the page at the shared
 * store from FastbootPreferences, and the first use of that store sets the defaults these editors
 * show.
 */
package com.quanenix.burn.preferences;

import com.quanenix.burn.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * General burn tool settings: debug output, the same-network check and how images are filled and
 * split.
 */
public class FastbootPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public FastbootPreferencePage() {
		super(GRID);
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(FastbootPreferences.getPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
		// No default is set for DEBUG_ON, so the box starts unticked and isDebugOn reads false
		// until it is ticked.
		addField(new BooleanFieldEditor(FastbootPreferences.DEBUG_ON, Messages.FastbootPreferencePage_Is_Debug_On,
				getFieldEditorParent()));
		addField(new BooleanFieldEditor(FastbootPreferences.SAME_NETWORK_OFF,
				Messages.FastbootPreferencePage_Is_SameNetWork_Off, getFieldEditorParent()));
		// Entered as free text, so the field accepts any string. Its default is "0xFF".
		addField(new StringFieldEditor(FastbootPreferences.IMAGE_FILL, Messages.ImageFillPerferencePage_Setting,
				getFieldEditorParent()));
		// The 10 is the text field's width in characters. No valid range is set beyond
		// IntegerFieldEditor's own default, unlike the fields that use
		// CommandSettingPreferencePage.positive.
		addField(new IntegerFieldEditor(FastbootPreferences.SPLIT_FILE_SIZE, Messages.spiltFileSize,
				getFieldEditorParent(), 10));
	}
}
