/*
 * Preference page that edits four tool settings held by other components: a dialog-on-top flag in
 * the org.quanenix.preferences store, the device popup flag on the device manager, a TFTP timeout
 * in seconds, and a KO install command. init must run before createContents, because the popup
 * checkbox reads the device manager that init stores. The timeout field is checked on every edit,
 * and page validity follows the result. performOk writes the values back in order, and the page
 * shows no Defaults or Apply buttons.
 */
package com.quanenix.platform.ui;

import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.internal.DeviceManager;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.quanenix.preferences.Activator;
import org.quanenix.preferences.ToolPreferences;
import org.quanenix.tftp.prefences.TFTPPreferences;

/**
 * Preference page for global tool settings
 */
@SuppressWarnings("restriction")
public class ToolPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Key within the org.quanenix.preferences store; it is read in createContents and written in
	 * performOk.
	 */
	private static final String TOOL_PREF_DIALOG_ON_TOP = "dialog_on_top";
	private Button dialogOnTopBtn;
	/**
	 * Holds the singleton cast to the concrete DeviceManager, so that needPopupDevice and
	 * updateDevicePopup are reachable.
	 */
	private DeviceManager instance;
	private Button defaultChipBtn;
	private Text tftpTimeoutText;
    private Text KOText;

	public ToolPreferencePage() {
		// JFace requires this call before the page's controls are created, which is why it runs in
		// the constructor.
		noDefaultAndApplyButton();
	}

	@Override
	public void init(IWorkbench workbench) {
		instance = (DeviceManager) DeviceManager.getInstance();
	}

	@Override
	protected Control createContents(Composite parent) {
		Group globalSettings = new Group(parent, SWT.NULL);
		globalSettings.setText(Messages.ToolPreferencePage_0);
		globalSettings.setLayout(new GridLayout(2, false));
		globalSettings.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.dialogOnTopBtn = new Button(globalSettings, SWT.CHECK);
		dialogOnTopBtn.setText(Messages.AbstractUIActivator_3);
		// Stored in the org.quanenix.preferences store under "dialog_on_top", not in this plug-in's
		// store.
		dialogOnTopBtn.setSelection(Activator.getDefault().getPreferenceStore().getBoolean(TOOL_PREF_DIALOG_ON_TOP));

		this.defaultChipBtn = new Button(globalSettings, SWT.CHECK);
		defaultChipBtn.setText(Messages.AbstractUIActivator_2);
		// Shows the device manager's current popup setting rather than a value stored by this
		// page.
		defaultChipBtn.setSelection(instance.needPopupDevice());

		Group netSettings = new Group(parent, SWT.NULL);
		netSettings.setText(Messages.ToolPreferencePage_1);
		netSettings.setLayout(new GridLayout(2, false));
		netSettings.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(netSettings, SWT.NULL).setText(org.quanenix.tftp.prefences.Messages.Preferences_Timeout + " (s)"); //$NON-NLS-1$
		tftpTimeoutText = new Text(netSettings, SWT.BORDER);
		tftpTimeoutText.setText("" + TFTPPreferences.getTimeout()); //$NON-NLS-1$
		tftpTimeoutText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Validation runs on every keystroke, so the page becomes invalid as soon as the field
		// holds a non-number or a value outside 1 to 60.
		tftpTimeoutText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		Group KOSettings = new Group(parent, SWT.NULL);
        KOSettings.setText(org.quanenix.preferences.Messages.PreferencePage_InstallKOCommand);
        KOSettings.setLayout(new GridLayout(2, false));
        KOSettings.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        new Label(KOSettings, SWT.NULL).setText(org.quanenix.preferences.Messages.PreferencePage_InstallKOCommand);
        KOText = new Text(KOSettings, SWT.BORDER);
        KOText.setText(ToolPreferences.getPreferenceKOCommand());
        KOText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Returns the parent itself, so the three groups sit directly in it rather than in a new
		// composite.
		return parent;
	}

	protected void validate() {
		String timeout = tftpTimeoutText.getText();
		// The message is built from JFace's IntegerFieldEditor range text with bounds 1 and 60,
		// matching the check below.
		String timeoutWarning = JFaceResources.format("IntegerFieldEditor.errorMessageRange", //$NON-NLS-1$
				1, 60);
		try {
			int iTimeout = Integer.parseInt(timeout);
			// The range is inclusive: 1 and 60 pass, while 0 or 61 fail; "abc" or an empty field
			// reaches the catch and fails the same way.
			if (iTimeout < 1 || iTimeout > 60) {
				setErrorMessage(timeoutWarning);
				setValid(false);
				updateApplyButton();
				return;
			}
		} catch (NumberFormatException exception) {
			setErrorMessage(timeoutWarning);
			setValid(false);
			updateApplyButton();
			return;
		}
		// Clearing the message and marking the page valid lifts the error left by an earlier bad
		// entry.
		setErrorMessage(null);
		setValid(true);
		updateApplyButton();
	}

	@Override
	public boolean performOk() {
		try {
			// Writes happen in this order; a NumberFormatException from the timeout parse skips
			// the timeout and KO command, but the first two writes have already happened.
			Activator.getDefault().getPreferenceStore().setValue(TOOL_PREF_DIALOG_ON_TOP, dialogOnTopBtn.getSelection());
			this.instance.updateDevicePopup(defaultChipBtn.getSelection());
			TFTPPreferences.setTimeout(Integer.parseInt(this.tftpTimeoutText.getText()));
			ToolPreferences.setKOCommand(this.KOText.getText());
		} catch (NumberFormatException e) {
			// The error is logged against the UI plug-in, and performOk still returns the
			// superclass result afterwards.
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}
		return super.performOk();
	}
}
