/*
 * Builds the TFTP page on the shared store. Every numeric field goes through addPositive, so each
 * one accepts only whole numbers from 1 up. The two check boxes switch ignore-block-ack handling
 * and the window on or off.
 */
package com.quanenix.burn.preferences;

import com.quanenix.burn.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * How images go to the board over TFTP: the speed their timeouts are sized by, the timeout and
 * retries, lost packets and the window of blocks sent before an acknowledgement.
 */
public class TFTPPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public TFTPPreferencePage() {
		super(GRID);
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(FastbootPreferences.getPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
		addPositive(FastbootPreferences.TFTP_SPEED, Messages.TFTPPreferencePage_TFTP_SPEED);
		addPositive(FastbootPreferences.TFTP_TIMEOUT_NORESPONSE, Messages.TFTPPreferencePage_TFTP_NO_RESPONSE_TIMEOUT);
		addPositive(FastbootPreferences.TFTP_RETRY_COUNT, Messages.TFTPPreferencePage_TFTP_RETRY_COUNT);
		// No default is set for TFTP_IGNORE_BLOCK_ACK, so the box starts unticked and
		// isTftpIgnoreBlockAck reads false.
		addField(new BooleanFieldEditor(FastbootPreferences.TFTP_IGNORE_BLOCK_ACK,
				Messages.TFTPPreferencePage_DEAL_WITH_LOSING_PACKAGE, getFieldEditorParent()));
		// This field is shown and validated whether or not the box above is ticked.
		addPositive(FastbootPreferences.TFTP_LOSING_PACKAGE_COUNT, Messages.TFTPPreferencePage_MAX_LOSING_PACKAGES);
		addField(new BooleanFieldEditor(FastbootPreferences.TFTP_WINDOW_SIZE_OPEN,
				Messages.TFTPPreferencePage_TFTP_WindowSize_Open, getFieldEditorParent()));
		// The block count defaults to 1 and the block size to 512 in FastbootPreferences. Both are
		// limited only by the range of 1 up to Integer.MAX_VALUE.
		addPositive(FastbootPreferences.TFTP_WINDOW_SIZE_BLOCK_COUNT, Messages.TFTPPreferencePage_TFTP_WindowSize_BlockCount);
		addPositive(FastbootPreferences.TFTP_WINDOW_SIZE_BLOCK_SIZE, Messages.tftpPreferencePageBlockSize);
	}

	/**
	 * Reuses the package-private CommandSettingPreferencePage.positive, so this page and the
	 * command page share one range of 1 to Integer.MAX_VALUE. Changing that method changes both
	 * pages.
	 */
	private void addPositive(String key, String label) {
		addField(CommandSettingPreferencePage.positive(key, label, getFieldEditorParent()));
	}
}
