/*
 * Builds a dialog whose content area is made in one of two ways, chosen by the flag given to the
 * constructor: as an Eclipse Forms managed form, or as a plain SWT composite with dialog-unit
 * margins. Both paths end in createControls, which subclasses override to add their widgets. The
 * dialog's size and position are stored in a settings section named after the runtime class, so
 * each subclass keeps its own bounds.
 */
package com.quanenix.loader.ui;

import com.quanenix.loader.Activator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.FormDialog;
import org.eclipse.ui.forms.IManagedForm;

/**
 * dialog的基类,导入、导出等相关的dialog需要实现该基类
 */
public class AbstractDialog extends FormDialog
{

	/**
	 * 默认情况下以form形式打开面板
	 */
	protected static final boolean DEFAULT_FORM_MODE = true;

	/**
	 * Set once in the constructor and read by createDialogArea to choose between the forms path
	 * and the plain composite path.
	 */
	protected boolean formMode;

	public AbstractDialog(Shell parentShell, boolean isForm)
	{
		super(parentShell);
		formMode = isForm;
	}

	/**
	 * 面板区域控件的创建
	 * 
	 * @param parent 父控件
	 * 
	 * @return 该面板区域控件对象
	 */
	@Override
	protected Control createDialogArea(Composite parent)
	{

		// In form mode FormDialog builds the managed form and calls back createFormContent, so
		// createControls still runs once on either path.
		if (formMode)
		{
			return super.createDialogArea(parent);
		}

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		applyDialogFont(composite);

		// 面板区域有三列
		layout.numColumns = 3;

		createControls(composite);

		return composite;
	}

	/**
	 * 续写getDialogBoundsSettings,依据当前类名生成section
	 * 
	 * @return IDialogSettings
	 */
	@Override
	protected IDialogSettings getDialogBoundsSettings()
	{
		// Using the runtime class name gives each subclass a separate section, e.g. a subclass
		// a.b.ExportDialog is stored under "a.b.ExportDialog.dialogBounds".
		String sectionName = getClass().getName() + ".dialogBounds";
		IDialogSettings dialogSettings = Activator.getDefault().getDialogSettings();
		IDialogSettings boundsSettings = dialogSettings.getSection(sectionName);
		// On the first open the section does not exist yet, so it is created to give JFace a place
		// to store the bounds.
		if (boundsSettings == null)
		{
			boundsSettings = dialogSettings.addNewSection(sectionName);
		}
		return boundsSettings;
	}

	/**
	 * 续写createFormContent
	 * 
	 * @param mform IManagedForm
	 */
	@Override
	protected void createFormContent(IManagedForm mform)
	{

		// The toolkit is handed to ControlFactory before createControls runs, so controls that
		// subclasses build through the factory are made after it is set.
		ControlFactory.setFormToolkit(mform.getToolkit());
		// The form body gets a one-column GridLayout, unlike the three-column composite made when
		// formMode is false.
		mform.getForm().getBody().setLayout(new GridLayout());
		createControls(mform.getForm().getBody());

		// Do tricks to get desired backgrounds
		mform.getForm().setBackgroundImage(null);
		mform.getToolkit().decorateFormHeading(mform.getForm().getForm());
	}

	/**
	 * 具体的页面布局继承该类之后需要重写该方法
	 * 
	 * @param body 面板控件
	 */
	protected void createControls(Composite body)
	{
	}
}
