/*
 * Dialog that lets the user pick a platform patch archive, shows the installable unit found in it,
 * and applies it through p2. Choosing a file runs refreshUpgradeInfo. It copies the file into a
 * temp folder under the core plug-in's state location, asks the tool manager for the updatable
 * unit, refuses a version equal to the installed feature's, and fills the read-only info fields.
 * installZip and upgradeTool carry that result to doUpgrade, and refreshUpgradeButton enables the
 * apply button only while upgradeTool is set. The apply button runs the update check in a progress
 * dialog on a worker thread and reports the result on the UI thread.
 */
package com.quanenix.platform.ui.tool;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.internal.ControlFactory;
import com.quanenix.platform.ui.internal.FileUtils;
import com.quanenix.platform.ui.internal.P2Utils;
import com.quanenix.platform.ui.internal.PatchUtils;
import com.quanenix.platform.ui.internal.ToolUpdateUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 软件更新对话框，用于打补丁
 */
public class ApplyPlatformPatchDialog extends Dialog {

	/**
	 * Shared label width passed to each WithWidth factory call in createUpgradInfoGroup.
	 */
	private static final int LABEL_WIDTH = 100;

	// 升级信息
	private Text upgradeNameField;

	private Text upgradeVersionField;

	private Text upgradeProviderField;

	private Text upgradeReleaseDateField;

	private Text upgradeZipFile;
	
	private Button upgradeButton;

	/**
	 * This is set only when refreshUpgradeInfo accepted an archive; refreshUpgradeButton enables
	 * the apply button exactly when it is non-null.
	 */
	private ToolDescriptor upgradeTool;

	private IToolManager toolManager;

	/**
	 * Re-entry guard. doUpgrade sets element 0 before starting, and the worker's finally block or
	 * the launch-failure catch clears it. A second OK press during an update therefore does
	 * nothing.
	 */
	private final boolean[] updating = new boolean[1];

	/**
	 * Path of the copy in the temp folder, not the user's original file; doUpgrade passes it to
	 * getSite.
	 */
	private String installZip;
	
	/**
	 * The installed update feature, looked up once in the constructor. It stays null if the lookup
	 * throws, and then refreshUpgradeInfo skips the version comparison.
	 */
	private IInstallableUnit platformUpdatableUnit;

	public ApplyPlatformPatchDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.toolManager = PlatformCoreActivator.getDefault().getToolManager();
		try {
			platformUpdatableUnit = toolManager.findInstallIU("com.quanenix.platform.update.feature.feature.group", null);
		} catch (Exception e) {
		}
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.Apply_Platform_Patch);
		newShell.setSize(600, 300);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		parent.setLayoutData(data);

		// The OK button carries the apply-patch label; okPressed is overridden to start doUpgrade
		// instead of closing.
		upgradeButton = createButton(parent, IDialogConstants.OK_ID, Messages.ApplyPlatformPatch, true);
		Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

		GridData upgradeGD = (GridData) upgradeButton.getLayoutData();
		upgradeGD.horizontalAlignment = SWT.CENTER;
		upgradeGD.grabExcessHorizontalSpace = true;

		GridData cancelGD = (GridData) cancelButton.getLayoutData();
		cancelGD.horizontalAlignment = SWT.CENTER;
		cancelGD.grabExcessHorizontalSpace = true;

		// The button starts disabled; only refreshUpgradeButton enables it, after an archive has
		// been accepted.
		upgradeButton.setEnabled(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);
		createUpgradInfoGroup(comp);
		return comp;
	}

	/**
	 * 创建升级工具的信息
	 */
	private void createUpgradInfoGroup(Composite comp) {

		Group group = ControlFactory.createGroup(comp, Messages.ApplyPlatformPatchDialog_0, 4);
		Composite c = ControlFactory.createComposite(group, 3, 0, GridData.FILL_HORIZONTAL, 4);
		GridLayout layout = (GridLayout) c.getLayout();
		layout.marginWidth = 0;
		// 添加文件选择控件
		upgradeZipFile = ControlFactory.createFileFieldWithWidth(c, Messages.ApplyPlatformPatchDialog_1, Messages.UpgradeToolDialog_25, LABEL_WIDTH, new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				refreshUpgradeInfo(upgradeZipFile.getText());
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		// Read-only, so the path cannot be edited by hand; the archive info is reloaded only from
		// the selection listener above.
		upgradeZipFile.setEditable(false);

		upgradeNameField = ControlFactory.createLabeledTextWithWidth(group, Messages.ApplyPlatformPatchDialog_2, SWT.BORDER, LABEL_WIDTH, null);
		upgradeVersionField = ControlFactory.createLabeledTextWithWidth(group, Messages.UpgradeToolDialog_27, SWT.BORDER, LABEL_WIDTH, null);
		upgradeProviderField = ControlFactory.createLabeledTextWithWidth(group, Messages.UpgradeToolDialog_28, SWT.BORDER, LABEL_WIDTH, null);
		upgradeReleaseDateField = ControlFactory.createLabeledTextWithWidth(group, Messages.UpgradeToolDialog_29, SWT.BORDER, LABEL_WIDTH, null);
		ControlFactory.setEditable(false, upgradeNameField, upgradeVersionField,
				upgradeProviderField, upgradeReleaseDateField);
	}

	/**
	 * 刷新安装包的信息
	 */
	protected void refreshUpgradeInfo(String zipFile) {
		try {
			// An empty path returns at once, but the finally block still runs
			// refreshUpgradeButton, so the button keeps reflecting any earlier upgradeTool.
			if (zipFile.length() == 0) {
				return;
			}

			IPath path = PlatformCoreActivator.getDefault().getStateLocation().append("temp");
			File upFile = new File(path.toOSString());
			// If the temp folder cannot be created, or an old copy cannot be deleted, the method
			// returns quietly and leaves the earlier state in place.
			if (!upFile.exists() && !upFile.mkdirs()) {
				return;
			}

			// The copy keeps the picked file's name: picking /x/patch.zip gives temp/patch.zip
			// under the state location. An existing file with that name is deleted first.
			installZip = path.append(new File(zipFile).getName()).toOSString();
			File target = new File(installZip);
			if (target.exists() && !target.delete()) {
				return;
			}

			FileUtils.copyFile(zipFile, target);
			// The unit is looked up on the copy, not on the original file.
			IInstallableUnit unit = toolManager.findPlatformUpdatableUnit(installZip, new NullProgressMonitor());
			if (unit == null) {
				installZip = null;
				upgradeTool = null;
				clearInputText();
				MessageDialog.openError(getShell(), Messages.UpgradeToolDialog_14, Messages.ApplyPlatformPatchDialog_3);
			} else {
				boolean versionOK = true;
				try {
					if (platformUpdatableUnit != null) {
						Version newVersion = unit.getVersion();
						Version oldVersion = platformUpdatableUnit.getVersion();
						// Only an equal version is refused. With 1.2.0 installed, an archive at
						// 1.2.0 gives the warning, while 1.1.0 or 1.3.0 passes. An exception here
						// leaves versionOK true.
						if (newVersion.compareTo(oldVersion) == 0) {
							versionOK = false;
							MessageDialog.openWarning(getShell(), Messages.ApplyPlatformPatchDialog_4, Messages.ApplyPlatformPatchDialog_5);
						}
					}
				} catch (Exception e) {
				}
				
				if (versionOK) {
					// The descriptor wraps the unit, and its properties fill the fields; trim
					// turns a missing value into N/A.
					upgradeTool = new ToolDescriptor(unit);
					ToolDescriptor.ToolProperties props = upgradeTool.props;
					upgradeNameField.setText(trim(props.getName()));
					upgradeVersionField.setText(trim(props.getVersion()));
					upgradeProviderField.setText(trim(props.getProvider()));
					upgradeReleaseDateField.setText(trim(props.getReleaseDate()));
				} else {
					// Clearing both fields makes the finally block disable the apply button.
					installZip = null;
					upgradeTool = null;
				}
			}
		} catch (Exception e) {
			installZip = null;
			upgradeTool = null;
			clearInputText();
			MessageDialog.openError(getShell(), Messages.UpgradeToolDialog_16, Messages.ApplyPlatformPatchDialog_6);
		} finally {
			// Runs on every path, including the early returns and errors, so the button state
			// always follows upgradeTool.
			refreshUpgradeButton();
		}
	}

	private void clearInputText() {
		try {
			upgradeNameField.setText("");
			upgradeVersionField.setText("");
			upgradeProviderField.setText("");
			upgradeReleaseDateField.setText("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 执行升级操作
	 */
	private boolean doUpgrade() {
		if (!updating[0]) {
			updating[0] = true;

			ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
			try {
				// fork=true runs the runnable off the UI thread and cancelable=false hides Cancel.
				// Every dialog or close call inside therefore goes through syncExec.
				pmd.run(true, false, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						try {
							monitor.beginTask(Messages.ApplyPlatformPatchDialog_7, IProgressMonitor.UNKNOWN);
							// A separate NullProgressMonitor is passed, so the dialog only shows
							// the indeterminate task begun above.
							final IStatus status = P2Utils.checkForUpdates(toolManager.getAgent(), toolManager
									.getSite(installZip), new NullProgressMonitor());
							// The return code is set before close, so the caller sees OK even when
							// the result box that follows reports a failure.
							setReturnCode(IDialogConstants.OK_ID);
							Display.getDefault().syncExec(new Runnable() {
								public void run() {
									close();
									if (status != null) {
										// 10000: nothing to update
										if (status.getCode() == 10000) {
											MessageDialog.openWarning(getShell(), Messages.UpgradeToolDialog_16,
													Messages.ApplyPlatformPatchDialog_8);
										} else if (status.getSeverity() != IStatus.CANCEL) {
											if (status.getSeverity() == IStatus.ERROR) {
												MessageDialog.openError(getShell(), Messages.UpgradeToolDialog_16,
														Messages.ApplyPlatformPatchDialog_9 + status.getMessage());
											} else {
												PatchUtils.setPlatformPatchedFlag(true);
												ToolUpdateUtils.requestRestart(3);
											}
										}
									} else {
										MessageDialog.openError(getShell(), Messages.UpgradeToolDialog_16,
												Messages.ApplyPlatformPatchDialog_10);
									}
								}
							});

						} catch (Exception e) {
							final String message = e.getMessage();
							// dialogs must be opened on the UI thread
							Display.getDefault().syncExec(new Runnable() {
								public void run() {
									MessageDialog.openError(getShell(), Messages.UpgradeToolDialog_16, message);
								}
							});
						} finally {
							// Cleared in finally, so a failed run lets the user press the button
							// again.
							updating[0] = false;
						}
					}
				});
			} catch (Exception e1) {
				// If run itself throws, the guard is reset here so a later press can retry.
				updating[0] = false;
			}
		}
		return true;
	}

	private void refreshUpgradeButton() {
		boolean state = false;
		if (upgradeTool != null && upgradeButton != null) {
			state = true;
		}

		if (upgradeButton != null) {
			upgradeButton.setEnabled(state);
		}
	}

	@Override
	protected void okPressed() {
		// super is not called, so the dialog stays open until the worker closes it on the UI
		// thread.
		doUpgrade();
	}

	public String trim(String str) {
		// null becomes N/A; other values only lose leading and trailing whitespace.
		return str == null ? "N/A" : str.trim();
	}
}
