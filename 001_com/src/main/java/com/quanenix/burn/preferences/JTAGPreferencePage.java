package com.quanenix.burn.preferences;

import com.quanenix.burn.Messages;
import com.quanenix.burn.serial.workers.CallLibJTAGWorker;
import com.quanenix.burn.views.FastbootView;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The JTAG small-board model, which sets the clock rates offered, and the JTAG test signal that
 * helps to check the wiring.
 */
public class JTAGPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Label and stored value of each model; the first model is the default and counts as
	 * model 0 on the command line.
	 */
	private static final String[][] JTAG_SMALL_MODEL_TYPE_LIST = { { "Model A", "Model A" }, { "Model B", "Model B" } };

	public static String[][] getJTAGSMALLMODELTYPELIST() {
		return JTAG_SMALL_MODEL_TYPE_LIST;
	}

	public JTAGPreferencePage() {
		super(GRID);
		setDescription(Messages.JTAGPreferencePage_Title);
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(FastbootPreferences.getPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
		addField(new ComboFieldEditor(FastbootPreferences.JTAG_SMALL_BOARD_MODEL,
				Messages.JTAGPreferencePage_JtagSmallBoardModel, JTAG_SMALL_MODEL_TYPE_LIST, getFieldEditorParent()));

		Group signal = new Group(getFieldEditorParent(), SWT.NONE);
		signal.setText(Messages.JTAGPreferencePage_JTAGTestSignel);
		signal.setLayout(new GridLayout(2, true));
		signal.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		Button start = new Button(signal, SWT.PUSH);
		start.setText(Messages.JTAGPreferencePage_Start);
		start.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				CallLibJTAGWorker.jtag_StartSignalTest();
			}
		});
		Button stop = new Button(signal, SWT.PUSH);
		stop.setText(Messages.JTAGPreferencePage_Stop);
		stop.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				CallLibJTAGWorker.jtag_StopSignalTest();
			}
		});
	}

	/**
	 * The model sets the clock rates the burn view offers.
	 */
	@Override
	public boolean performOk() {
		boolean ok = super.performOk();
		FastbootView.setJtagRate();
		return ok;
	}
}
