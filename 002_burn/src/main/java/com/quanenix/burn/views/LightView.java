/*
 * A workbench view showing a single column of lamps, one per board start-up step, followed by two
 * plain labels for the boot source and the CA type. All widgets are built once in
 * createPartControl, each lamp through createLamp with the white-light icon and its step text. The
 * getters hand these widgets to other code so it can change the icons and texts, and they return
 * null until createPartControl has run. The form toolkit belongs to the view and is disposed
 * together with it.
 */
package com.quanenix.burn.views;

import com.quanenix.burn.Activator;
import com.quanenix.burn.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.part.ViewPart;

/**
 * Lamps for the board's start-up steps (serial, CPU, bootrom, DDR, fastboot, flash, TFTP). The
 * workers colour them while a job runs; they start white.
 */
public class LightView extends ViewPart {

	/**
	 * The view id is the fully qualified class name, so it always follows the class if the class
	 * is renamed or moved.
	 */
	public static final String ID = LightView.class.getName();

	/**
	 * Created in createPartControl for the parent's display and disposed in dispose; createLamp
	 * depends on it.
	 */
	private FormToolkit toolkit;
	private Composite composite;
	private ImageHyperlink serialLbl;
	private ImageHyperlink cpuLbl;
	private ImageHyperlink bootromLbl;
	private ImageHyperlink readEmmcLbl;
	private ImageHyperlink readSDLbl;
	private ImageHyperlink ddrInitLbl;
	private ImageHyperlink ddrTrainingLbl;
	private ImageHyperlink fastbootStartLbl;
	private ImageHyperlink flashTypeMatchLbl;
	private ImageHyperlink emmcFlash;
	private ImageHyperlink nandFlash;
	private ImageHyperlink tftplbl;
	private Label bootFromLbl;
	private Label caTypeLbl;

	@Override
	public void createPartControl(Composite parent) {
		// The toolkit and composite must both be assigned before the first createLamp call, which
		// uses both fields.
		toolkit = new FormToolkit(parent.getDisplay());
		composite = toolkit.createComposite(parent);
		// A one-column grid stacks the widgets in creation order, so the order of the calls below
		// is the top-to-bottom order on screen.
		composite.setLayout(new GridLayout(1, false));
		serialLbl = createLamp(Messages.LightView_Serial);
		cpuLbl = createLamp(Messages.LightView_Cpu);
		bootromLbl = createLamp(Messages.LightView_Bootrom);
		readEmmcLbl = createLamp(Messages.LightView_ReadEmmc);
		readSDLbl = createLamp(Messages.LightView_ReadSD);
		ddrInitLbl = createLamp(Messages.LightView_DDRInit);
		ddrTrainingLbl = createLamp(Messages.LightView_DDRTraining);
		fastbootStartLbl = createLamp(Messages.LightView_FastbootStart);
		flashTypeMatchLbl = createLamp(Messages.LightView_FlashTypeMatch);
		emmcFlash = createLamp(Messages.LightView_EmmcFlash);
		nandFlash = createLamp(Messages.LightView_NandFlash);
		tftplbl = createLamp(Messages.LightView_Tftp);
		// The two text labels come after all the lamps and, like the lamps, fill the row
		// horizontally.
		bootFromLbl = toolkit.createLabel(composite, Messages.LightView_BootFrom);
		bootFromLbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		caTypeLbl = toolkit.createLabel(composite, Messages.LightView_CAType);
		caTypeLbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	private ImageHyperlink createLamp(String text) {
		ImageHyperlink lamp = toolkit.createImageHyperlink(composite, SWT.NONE);
		// Every lamp starts with the same white-light icon; any other colour has to be set later
		// through the getters.
		lamp.setImage(Activator.getImage("icons/white_light.png"));
		lamp.setText(text);
		lamp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return lamp;
	}

	@Override
	public void setFocus() {
		composite.setFocus();
	}

	@Override
	public void dispose() {
		// The toolkit is disposed before the view itself.
		toolkit.dispose();
		super.dispose();
	}

	/**
	 * Null until createPartControl has run; the same holds for every getter below.
	 */
	public Composite getComposite() {
		return composite;
	}

	public ImageHyperlink getSerialLbl() {
		return serialLbl;
	}

	public ImageHyperlink getCpuLbl() {
		return cpuLbl;
	}

	public ImageHyperlink getBootromLbl() {
		return bootromLbl;
	}

	public ImageHyperlink getReadEmmcLbl() {
		return readEmmcLbl;
	}

	public ImageHyperlink getReadSDLbl() {
		return readSDLbl;
	}

	public ImageHyperlink getDdrInitLbl() {
		return ddrInitLbl;
	}

	public ImageHyperlink getDdrTrainingLbl() {
		return ddrTrainingLbl;
	}

	public ImageHyperlink getFastbootStartLbl() {
		return fastbootStartLbl;
	}

	public ImageHyperlink getFlashTypeMatchLbl() {
		return flashTypeMatchLbl;
	}

	public ImageHyperlink getEmmcFlash() {
		return emmcFlash;
	}

	public ImageHyperlink getNandFlash() {
		return nandFlash;
	}

	public ImageHyperlink getTftplbl() {
		return tftplbl;
	}

	public Label getBootFromLbl() {
		return bootFromLbl;
	}

	public Label getCaTypeLbl() {
		return caTypeLbl;
	}
}
