/*
 * Dialog that imports or exports the preferences of one tool's plug-ins to a chosen file through
 * the core preference storage manager. createDialogArea builds an import/export radio pair and a
 * file field. okPressed runs process and closes only when it returns true without throwing.
 * process reads the radio index and passes the tool's plug-in ids and the file to
 * importPreferences or exportPreferences. On success it logs with the tool name; in every case it
 * shows an information or error box.
 */
package com.quanenix.platform.ui.tool;

import com.quanenix.platform.core.IPreferenceStorageManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.PlatformUIActivator;
import com.quanenix.platform.ui.internal.ControlFactory;
import com.quanenix.platform.ui.internal.RadioButtonsArea;

import java.io.File;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * 工具配置信息管理对话框，主要用于导入导出工具的配置信息
 */
public class ConfigurationManagementDialog extends Dialog {

	private Text filePath;

	private IPreferenceStore preferenceStore;

	private ToolDescriptor tool;

	private RadioButtonsArea radios;

	/**
	 * These constants must match the radio order in createDialogArea, with import first and export
	 * second. process treats any index other than IMPORT_MODE as export.
	 */
	private static final int IMPORT_MODE = 0;

	private static final int EXPORT_MODE = 1;

	public ConfigurationManagementDialog(Shell parentShell, ToolDescriptor tool) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.tool = tool;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ConfigurationManagementDialog_0);
		newShell.setSize(360, 200);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		parent.setLayoutData(data);

		// OK is relabeled as execute; pressing it goes through okPressed into process.
		Button excute = createButton(parent, IDialogConstants.OK_ID, Messages.ConfigurationManagementDialog_1, true);
		Button close = createButton(parent, IDialogConstants.CANCEL_ID, Messages.ConfigurationManagementDialog_2,
				false);

		GridData executeGD = (GridData) excute.getLayoutData();
		executeGD.horizontalAlignment = SWT.CENTER;
		executeGD.grabExcessHorizontalSpace = true;

		GridData closeGD = (GridData) close.getLayoutData();
		closeGD.horizontalAlignment = SWT.CENTER;
		closeGD.grabExcessHorizontalSpace = true;
	}

	@Override
	protected void okPressed() {
		try {
			// false means a problem the user can correct, so the dialog stays open. process still
			// returns true after the manager reports a failed import or export, so the dialog
			// closes once that error box is dismissed.
			if (!process()) {
				return;
			}
		} catch (Exception e) {
			// An exception is shown with its message appended to a fixed prefix, and the dialog
			// stays open.
			MessageDialog.openError(getShell(), Messages.ConfigurationManagementDialog_3,
					Messages.ConfigurationManagementDialog_4 + e.getMessage());
			return;
		}

		setReturnCode(IDialogConstants.OK_ID);
		close();
	}

	private boolean process() {
		String path = filePath.getText();
		// An empty or null path is rejected before any File is built.
		if (path == null || path.length() == 0) {
			MessageDialog.openError(getShell(), Messages.ConfigurationManagementDialog_5, Messages.ConfigurationManagementDialog_6);
			return false;
		}
		File file = new File(path);

		// No radio is preselected in createDialogArea, so the index returned when nothing was
		// picked decides the branch; any value other than 0 exports.
		int mode = radios.getSeletedIndex();
		String[] plugins = tool.getPluginIds();

		IPreferenceStorageManager manager = PlatformCoreActivator.getDefault().getPreferenceStorageManager();
		if (mode == IMPORT_MODE) {
			// Only import checks that the file exists; export passes the path as it stands.
			if (!file.exists()) {
				MessageDialog
						.openError(getShell(), Messages.ConfigurationManagementDialog_7,
								Messages.ConfigurationManagementDialog_8 + file.getName() + Messages.ConfigurationManagementDialog_9);
				return false;
			} else {

				if (manager.importPreferences(plugins, file)) {
					// The log line is the tool.name property cast to String, then " : ", then the
					// log message.
					PlatformCoreActivator.getLogger(
							PlatformUIActivator.getDefault()).logInfo(
							(String) tool.getProperties().get("tool.name")
									+ " : " + Messages.CONFIGURATION_IMPORT_LOG);

					MessageDialog.openInformation(getShell(), Messages.ConfigurationManagementDialog_10,
							Messages.ConfigurationManagementDialog_11);
				} else {
					MessageDialog.openError(getShell(), Messages.ConfigurationManagementDialog_12,
							Messages.ConfigurationManagementDialog_13);
				}
			}
		} else {
			if (manager.exportPreferences(plugins, file)) {
				PlatformCoreActivator.getLogger(
						PlatformUIActivator.getDefault()).logInfo(
						(String) tool.getProperties().get("tool.name")
								+ " : " + Messages.CONFIGURATION_EXPORT_LOG);

				MessageDialog.openInformation(getShell(), Messages.ConfigurationManagementDialog_14,
						Messages.ConfigurationManagementDialog_15);
			} else {
				MessageDialog.openError(getShell(), Messages.ConfigurationManagementDialog_16,
						Messages.ConfigurationManagementDialog_17);
			}
		}

		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite comp = (Composite) super.createDialogArea(parent);

		radios = new RadioButtonsArea(comp, Messages.ConfigurationManagementDialog_18, 2, new String[][] {
				{ Messages.ConfigurationManagementDialog_19, "import" }, { Messages.ConfigurationManagementDialog_21, "export" } });

		Composite c = ControlFactory.createCompositeEx(comp, 3,
				GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER, 1);
		filePath = ControlFactory.createFileField(c, Messages.ConfigurationManagementDialog_23,
				Messages.ConfigurationManagementDialog_24, null);

		return comp;
	}

	/**
	 * Creates an instance-scope store lazily for the first pluginId given. Later calls return that
	 * same store whatever id they pass: calling with "a" and then "b" returns the store for "a"
	 * both times.
	 */
	public IPreferenceStore getPreferenceStore(String pluginId) {
		if (preferenceStore == null) {
			preferenceStore = new ScopedPreferenceStore(new InstanceScope(), pluginId);
		}
		return preferenceStore;
	}

}
