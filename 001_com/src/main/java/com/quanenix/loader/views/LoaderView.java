/*
 * An Eclipse view that lets the user pick an upgrade protocol (SOCT, SSU or the OAD variant stored
 * as SSUA) and shows one panel per protocol in a stack layout, swapping the top panel when a radio
 * button is chosen. The current chip type from FastbootView decides which radio buttons and panels
 * are built. The selected protocol lives in the shared GlobleControler instance, so the radio
 * handlers and the final top-panel choice read and write the same state. init registers the view
 * with the device manager, and each device change disposes the whole scrolled area and rebuilds it
 * through createControl.
 */
package com.quanenix.loader.views;

import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.loader.Activator;
import com.quanenix.loader.Log.Log;
import com.quanenix.loader.Messages;
import com.quanenix.loader.controler.GlobleControler;
import com.quanenix.loader.struct.ssu.SsuConstants;
import com.quanenix.loader.ui.ControlFactory;
import com.quanenix.loader.ui.LoaderComposite;
import com.quanenix.loader.ui.ssu.SsuALoaderComposite;
import com.quanenix.loader.ui.ssu.SsuLoaderComposite;
import com.quanenix.platform.api.IDeviceChangedListener;
import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.chips.Chip;

import java.awt.Toolkit;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener4;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Implements the device and perspective listener interfaces so it can be registered with the
 * device manager in init and react in deviceChanged(Chip).
 */
public class LoaderView extends ViewPart implements 
	IDeviceChangedListener, IPerspectiveListener4, ControlListener {

	/**
	 * Used as the part id passed to ToolUtils.disableDetach on focus and when a perspective opens.
	 */
	public static final String ID = LoaderView.class.getName();
	
	/**
	 * The SOCT panel; it is created in both branches of createControl, so it is never left null
	 * after a build.
	 */
	private LoaderComposite composite;
	/**
	 * The SSU panel, created only when the chip type does not take the SOCT-with-OAD branch.
	 */
	private SsuLoaderComposite ssuComposite;
	/**
	 * The OAD panel, created for the SOCT-with-OAD chip types and for type "17" in the other
	 * branch.
	 */
	private SsuALoaderComposite ssuaComposite;
	/**
	 * Layout of comp, whose topControl is the one panel currently visible.
	 */
	private StackLayout stackLayout;
	private Composite comp;
	private FormToolkit toolkit;
	private ScrolledForm form;
	/**
	 * Outermost control built by createControl; deviceChanged disposes it so a rebuild does not
	 * leave two copies under parent.
	 */
	private ScrolledComposite scrolledComposite; 
	
	/**
	 * Kept from createPartControl because createControl and deviceChanged build into it later.
	 */
	private Composite parent;
	
	/**
	 * Check whether the current chip is along with branch series0.
	 * @return Return true if the current chip is along with branch 
	 * series0, else return false.
	 */
	public static boolean isChipBranchSeries0() {
		// Returns false when no chip type is known; otherwise a case-insensitive match against
		// three type codes.
		String chipNameType = FastbootView.getCurrentChipType();
		if (null == chipNameType)
			return false;
		return (chipNameType.equalsIgnoreCase("20")
				|| chipNameType.equalsIgnoreCase("21")
				|| chipNameType.equalsIgnoreCase("36"));
	}
	
	/**
	 * Check whether the current chip is along with branch series1.
	 * @return Return true if the current chip is along with branch 
	 * series1, else return false.
	 */
	public static boolean isChipBranchSeries1() {
		String chipNameType = FastbootView.getCurrentChipType();
		if (null == chipNameType)
			return false;
		
		// Same null rule as series0, checked against a different set of three codes.
		return chipNameType.equalsIgnoreCase("16")
				|| chipNameType.equalsIgnoreCase("17")
				|| chipNameType.equalsIgnoreCase("34");
	}
	
	/**
	 * To check whether the current chip is along with branch series2.
	 * @return Return true if the current chip is along with branch 
	 * series2, else return false.
	 */
	public static boolean isChipBranchSeries2() {
		String chipNameType = FastbootView.getCurrentChipType();
		if (null == chipNameType)
			return false;
		
		// Accepts every code of series0 and series1 plus "22", so any chip true for either of
		// those is also true here.
		return chipNameType.equalsIgnoreCase("16")
				|| chipNameType.equalsIgnoreCase("17")
				|| chipNameType.equalsIgnoreCase("22")
				|| chipNameType.equalsIgnoreCase("20")
				|| chipNameType.equalsIgnoreCase("21")
				|| chipNameType.equalsIgnoreCase("36")
				|| chipNameType.equalsIgnoreCase("34");
	}
	
	/**
	 * Screen height threshold in pixels; at or below it the form keeps its 1000 minimum height.
	 */
	private int minHeight = 750; 
	/**
	 * Extra minimum height added above the threshold, e.g. a 1080-pixel screen gives 1000 + 250 =
	 * 1250.
	 */
	private int tablieHeight = 250;
	
	/**
	 * Check whether the current chip is along with branch ETSI TS 102 006 v1.4.1.
	 * @return Return true if the current chip is along with branch 
	 * ETSI TS 102 006 v1.4.1, else return false.
	 */
	public static boolean isETSITS102006V141() {
		String chipNameType = FastbootView.getCurrentChipType();
		if (null == chipNameType)
			return false;
		
		// Shares "22" and "36" with series2 but also accepts "23", which no series method does.
		return chipNameType.equalsIgnoreCase("23")
				|| chipNameType.equalsIgnoreCase("22")
				|| chipNameType.equalsIgnoreCase("36");
	}
	
	@Override
	public void createPartControl(final Composite parent) {
		// Updates and re-lays the parent on every resize so the rebuilt content follows the view
		// size.
		parent.addControlListener(new ControlListener() {
			
			@Override
			public void controlResized(ControlEvent e) {
				parent.update();
				parent.layout();
			}
			
			@Override
			public void controlMoved(ControlEvent e) {
			}
		});
		
		// Must be set before createControl, which creates the scrolled composite inside
		// this.parent.
		this.parent = parent;
		createControl();
	}
	
	public void deviceChanged() {
		
		// Does nothing once the view's parent is gone, so late device events after closing are
		// ignored.
		if (parent != null && !parent.isDisposed()) {
			if (scrolledComposite != null && !scrolledComposite.isDisposed()) {
				scrolledComposite.dispose();
			}
			
			createControl();	
			
			parent.layout();
		}
	}
	
	private void createControl() {
		
		// Minimum 1750 by 1000 content size makes the scroll bars appear when the view is smaller.
		this.scrolledComposite = new ScrolledComposite(this.parent,SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
		scrolledComposite.setBackground(SsuConstants.white);
		scrolledComposite.setExpandHorizontal(true); 
		scrolledComposite.setExpandVertical(true); 
		scrolledComposite.setMinWidth(1750);
		scrolledComposite.setMinHeight(1000);
		
		Composite pubComposite = new Composite(scrolledComposite, SWT.NONE);
		pubComposite.setBackground(SsuConstants.white);
		pubComposite.setLayout(new FillLayout());
		
		scrolledComposite.setContent(pubComposite); 
		
		Composite rootArea = createViewContainer(pubComposite);
		
		Group selectProcolArea = ControlFactory.createGroup(
				rootArea,Messages.SelectProtocolDialog_SelectInformation, 3);
		
		// The cast below depends on ControlFactory giving this composite a StackLayout.
		comp = ControlFactory.createStackComposite(rootArea, GridData.FILL_BOTH);
				
		stackLayout = (StackLayout)comp.getLayout();
		
		// Each adapter stores its protocol globally, then raises the matching panel and re-lays
		// comp to show it.
		SelectionAdapter soctAdpater = new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				GlobleControler.intance.setProtocol(GlobleControler.Protocol.SOCT);
				stackLayout.topControl = composite;
				comp.layout();
			}
		};
		
		SelectionAdapter ssuAdpater = new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				GlobleControler.intance.setProtocol(GlobleControler.Protocol.SSU);
				stackLayout.topControl = ssuComposite;
				comp.layout();
			}
		};
			

		// chips offering SOCT together with OAD instead of SSU
		boolean isSOCTAndOad = false;
		String chipNameType = FastbootView.getCurrentChipType();
		if(null != chipNameType) {
			// For these five type codes the view offers SOCT and OAD and no SSU panel is built.
			isSOCTAndOad = (chipNameType.equalsIgnoreCase("20") || chipNameType.equalsIgnoreCase("21") 
					|| chipNameType.equalsIgnoreCase("23") || chipNameType.equalsIgnoreCase("22") || chipNameType.equalsIgnoreCase("36"));
		}
		
		if(isSOCTAndOad) {
			Button soct = ControlFactory.createRadioButton(selectProcolArea, "SOCT", "SOCT", soctAdpater);
			// SOCT is forced as the selection here, overriding whatever protocol was stored
			// before.
			soct.setSelection(true);
			GlobleControler.intance.setProtocol(GlobleControler.Protocol.SOCT);
			composite = new LoaderComposite(comp,SWT.NONE);
			// The "SUPPORTTS" data on comp is "NO" in this branch and "YES" in the other, letting
			// panels read which branch built them.
			comp.setData("SUPPORTTS","NO");
			
			SelectionAdapter ssuaAdpater = new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					GlobleControler.intance.setProtocol(GlobleControler.Protocol.SSUA);
					stackLayout.topControl = ssuaComposite;
					comp.layout();
				}
			};
			
			ControlFactory.createRadioButton(selectProcolArea, "OAD", "OAD", ssuaAdpater);		 
			ssuaComposite = new SsuALoaderComposite(comp, SWT.NONE);
			
		} else {
			Button soct = ControlFactory.createRadioButton(selectProcolArea, "SOCT", "SOCT", soctAdpater);
			Button ssu = ControlFactory.createRadioButton(selectProcolArea, "SSU", "SSU", ssuAdpater);
			
			// In this branch the initial radio and stored protocol follow GlobleControler.isSOCT,
			// so a rebuild keeps the user's side.
			boolean result = GlobleControler.intance.isSOCT();
			if(result) {
				soct.setSelection(result);
				GlobleControler.intance.setProtocol(GlobleControler.Protocol.SOCT);
			} else {
				ssu.setSelection(!result);
				GlobleControler.intance.setProtocol(GlobleControler.Protocol.SSU);
			}
			
			comp.setData("SUPPORTTS","YES");			
			composite = new LoaderComposite(comp,SWT.NONE);
			ssuComposite = new SsuLoaderComposite(comp,SWT.NONE);

			// Type "17" gets a third radio labelled "ETSI" that switches to the OAD panel.
			if (chipNameType != null && chipNameType.equalsIgnoreCase("17")) {
				
				SelectionAdapter ssuaAdpater = new SelectionAdapter() {
					
					@Override
					public void widgetSelected(SelectionEvent e) {
						GlobleControler.intance.setProtocol(GlobleControler.Protocol.SSUA);
						stackLayout.topControl = ssuaComposite;
						comp.layout();
					}
				};

				ControlFactory.createRadioButton(selectProcolArea, "ETSI", "OAD", ssuaAdpater);				
				ssuaComposite = new SsuALoaderComposite(comp, SWT.NONE);
			}
		}
		
		// The visible panel is picked from the protocol just stored, so it matches the selected
		// radio button; if none of the three matches, no top control is set.
		if(GlobleControler.Protocol.SOCT.equals(GlobleControler.intance.getProtocol())) {
			stackLayout.topControl = composite;
		}else if(GlobleControler.Protocol.SSU.equals(GlobleControler.intance.getProtocol())) {
			stackLayout.topControl = ssuComposite;
		} else if (GlobleControler.Protocol.SSUA.equals(GlobleControler.intance.getProtocol())) {
			stackLayout.topControl = ssuaComposite;
		}
		
		ControlFactory.adaptComposit(rootArea);

		toolkit.paintBordersFor(form.getBody());
	}
	
	protected Composite createViewContainer(Composite parent) {
		// A rebuild after a device change disposes the previous toolkit before making a new one.
		if (toolkit != null) {
			toolkit.dispose();
		}
		toolkit = new FormToolkit(parent.getDisplay());
		
		// The form's 1750 by 1000 minimum is reset below from screen height.
		form = new ScrolledForm(parent, Window.getDefaultOrientation());
		form.setExpandHorizontal(true); 
		form.setExpandVertical(true); 
		form.setMinWidth(1750);
		form.setMinHeight(1000);
	
		// Screen height comes from AWT, not SWT, and is compared with minHeight to pick 1000 or
		// 1250.
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		if(screenHeight <= minHeight){
			form.setMinHeight(1000);
		}else{
			form.setMinHeight(1000+tablieHeight);
		}
		
		
		
		form.setFont(JFaceResources.getHeaderFont());
		form.getBody().setLayout(new GridLayout());
  
		// Passes the new toolkit to ControlFactory before createControl builds groups and panels
		// through it.
		ControlFactory.setFormToolkit(toolkit);
		
		return form.getBody();
	}
	
	@Override
	public void dispose() {
		// Releases the toolkit created by the last createViewContainer call.
		toolkit.dispose();
		super.dispose();
	}
	
	@Override
	public void setFocus() {
		parent.layout();
		// Repeated on every focus, as well as when a perspective opens.
		ToolUtils.disableDetach(ID);
	}
	
	@Override
	public void perspectiveOpened(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {
		ToolUtils.disableDetach(ID);
	}
	
	/**
	 * This and the remaining perspective and control callbacks are empty; only perspectiveOpened
	 * and the device callbacks act.
	 */
	@Override
	public void perspectiveClosed(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {
	}

	@Override
	public void perspectiveDeactivated(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {
		
	}

	@Override
	public void perspectiveSavedAs(IWorkbenchPage page,
			IPerspectiveDescriptor oldPerspective,
			IPerspectiveDescriptor newPerspective) {
	}

	
	
	
	@Override
	public void perspectiveActivated(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {
	
	}

	
	@Override
	public void perspectiveChanged(IWorkbenchPage page,
			IPerspectiveDescriptor perspective, String changeId) {
		
	}
	

	@Override
	public void controlMoved(ControlEvent e) {

	}
	@Override
	public void controlResized(ControlEvent e) {

	}

	@Override
	public void perspectivePreDeactivate(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {
		
	}
	
	@Override
	public void deviceChanged(Chip chip) {
		// A null chip is ignored; an unsupported chip is only logged, and the branch is still set
		// and the view rebuilt.
		if(chip != null) {
            UnknownDevice ud = new UnknownDevice(chip.getName());
            if (!ud.isValid()){
                Log.errorln("Unsupported device. LoaderToolCLI will not work for this device.");
            }
            GlobleControler.setBranchByChipNameType(ud.getChipNameType());
            deviceChanged();
		}		
	}
	
	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);

		// Looks up the device manager as an OSGi service; without it the view is never told about
		// device changes.
		BundleContext bundleContext  =  Activator.getDefault().getBundle().getBundleContext();
		@SuppressWarnings("rawtypes")
		ServiceReference sreference  = bundleContext.getServiceReference(IDeviceManager.class);
		if(sreference == null){
			return;
		}
		IDeviceManager deviceManager = (IDeviceManager) bundleContext.getService(sreference);
		deviceManager.addDeviceChangedListener(this); 
		
		String currentDevice = deviceManager.getCurrentDevice();
		// A blank or missing current device leaves the branch as it was until deviceChanged(Chip)
		// fires.
		if(currentDevice!=null && currentDevice.trim().length()!=0){
			UnknownDevice ud = new UnknownDevice(currentDevice);
			if (!ud.isValid()){
				Log.errorln("Unsupported device. LoaderToolCLI will not work for this device.");
			}
			GlobleControler.setBranchByChipNameType(ud.getChipNameType());
		}
	}

	@Override
	public void perspectiveChanged(IWorkbenchPage page,
			IPerspectiveDescriptor perspective,
			IWorkbenchPartReference partRef, String changeId) {
	}

}
