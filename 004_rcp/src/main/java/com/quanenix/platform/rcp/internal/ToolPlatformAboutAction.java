/*
 * Menu action that opens a custom About dialog for the running product. The constructor reads the
 * product name and the defining bundle's version once. Each run builds a new inner dialog that
 * reads both fields from the enclosing action, uses the name for its title, and shows a white
 * panel with a logo, a divider and version text.
 */
package com.quanenix.platform.rcp.internal;

import com.quanenix.platform.rcp.Activator;

import java.text.MessageFormat;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.osgi.framework.Version;

public class ToolPlatformAboutAction extends Action {

	private static final String ID = "com.quanenix.platform.rcp.internal.ToolPlatformAboutAction"; //$NON-NLS-1$

	/**
	 * Stays null when there is no product, and the dialog then shows an empty version.
	 */
	private Version version;

	private Shell shell;

	private String productName;

	/**
	 * Creates a new <code>AboutAction</code>.
	 * 
	 * @param shell the parent shell of the dialog
	 */
	public ToolPlatformAboutAction(Shell shell) {
		this.shell = shell;
		setId(ID);

		IProduct product = Platform.getProduct();
		productName = null;
		if (product != null) {
			productName = product.getName();
			version = product.getDefiningBundle().getVersion();
		}
		// Falls back to an empty name when there is no product or it has no name, so the bound
		// label and tooltip never contain null.
		if (productName == null) {
			productName = ""; //$NON-NLS-1$
		}

		// NLS.bind inserts productName into the workbench's own About label and tooltip patterns.
		setText(NLS.bind(WorkbenchMessages.AboutAction_text, productName));
		setToolTipText(NLS.bind(WorkbenchMessages.AboutAction_toolTip, productName));
	}

	/**
	 * The <code>AboutAction</code> implementation of this <code>IAction</code> method opens a <code>AboutDialog</code> dialog window.
	 */
	public void run() {
		// A fresh dialog on every run, so no dialog state carries over from one opening to the
		// next.
		ToolPlatformAboutDialog dialog = new ToolPlatformAboutDialog(shell);
		dialog.open();
	}

	public class ToolPlatformAboutDialog extends Dialog {

		/** The version info */
		private final String versioninfo = Messages.ActionBarAdvisorHack_17;

		/**
		 * Constructor of the dialog.
		 * 
		 * @param parentShell The parent.
		 */
		protected ToolPlatformAboutDialog(Shell parentShell) {
			super(parentShell);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
		 */
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			// The title reuses the productName that the enclosing action resolved.
			newShell.setText(NLS.bind(WorkbenchMessages.AboutDialog_shellTitle, productName));
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.window.Window#setShellStyle(int)
		 */
		protected void setShellStyle(int newShellStyle) {
			super.setShellStyle(newShellStyle);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
		 */
		protected void createButtonsForButtonBar(Composite parent) {
			// Only an OK button, made the default, which closes the dialog.
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
		 */
		protected Control createDialogArea(Composite parent) {

			// The superclass returns a composite with a GridLayout, which this cast relies on.
			// Zeroing its margins lets the bordered panel reach the dialog edges.
			Composite container = (Composite) super.createDialogArea(parent);
			GridLayout layout = (GridLayout) container.getLayout();
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			
			Composite panel = new Composite(container, SWT.BORDER);
			// Three columns: the logo, a divider, and the text column, which grabs the extra space
			// through FILL_BOTH.
			layout = new org.eclipse.swt.layout.GridLayout(3, false);
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			
			panel.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
			panel.setLayoutData(new GridData(GridData.FILL_BOTH));
			panel.setLayout(layout);
			

			Composite left = new Composite(panel, SWT.NONE);
			left.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
			left.setLayoutData(new GridData(GridData.FILL_VERTICAL));
			left.setLayout(new FillLayout());
			Label imageLable = new Label(left, SWT.NONE);
			imageLable.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
			// createImage allocates an OS resource, so the dispose listener frees it when the
			// label is disposed along with the dialog.
			final Image logo = Activator.getImageDescriptor("icons/vendor_logo.png").createImage(); //$NON-NLS-1$
			imageLable.setImage(logo);
			imageLable.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					logo.dispose();
				}
			});
			
			// An empty bordered label stretched vertically acts as the divider in the middle
			// column.
			new Label(panel, SWT.BORDER).setLayoutData(new GridData(GridData.FILL_VERTICAL));
		
			Composite right = new Composite(panel, SWT.NONE);
			right.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
			right.setLayoutData(new GridData(GridData.FILL_BOTH));
			right.setLayout(new GridLayout(1, false));
			
			String versionStr = ""; //$NON-NLS-1$
			if (version != null) {
				versionStr = version.toString();
			}
			Label versionLab = new Label(right, SWT.NONE);
			versionLab.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
			// MessageFormat replaces any {0} placeholder in the localized pattern with the
			// version, for example "1.2.3.v1" from Version.toString, or with an empty string when
			// there is no product.
			versionLab.setText("ToolPlatform " + MessageFormat.format(versioninfo, versionStr)); //$NON-NLS-1$
			versionLab.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
			
			Label bottom = new Label(right, SWT.NONE);
			bottom.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));
			bottom.setText(Messages.ActionBarAdvisorHack_18); 
			bottom.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
			
			return container;
		}

		/**
		 * Formats only major, minor and micro and drops the qualifier, so version 1.2.3.qualifier
		 * gives "1.2.3".
		 */
		public String toString(Version v) {
			StringBuffer result = new StringBuffer();
			result.append(v.getMajor());
			result.append("."); //$NON-NLS-1$
			result.append(v.getMinor());
			result.append("."); //$NON-NLS-1$
			result.append(v.getMicro());
			return result.toString();
		}
	}

}
