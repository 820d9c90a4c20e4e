/*
 * Builds the burn tool's main Eclipse view and keeps it in step with the selected chip. The view
 * holds the local PC settings (serial port, server IP), the board network settings, one radio per
 * supported transfer way, an optional JTAG frequency combo, and one tab per burner. A chip change
 * can come from the OSGi device manager, a perspective activation or a device name. Each replaces
 * the static BurnContext, rebuilds the tab folder and re-runs the per-capability update methods,
 * which create or dispose radios and may pick a default transfer way. Edits in the widgets are
 * written both to the BurnContext and to FastbootPreferences. Other classes read the shared state
 * through the static accessors and the chip-family predicates, which read the chip name through
 * ToolUtils.
 */
package com.quanenix.burn.views;

import com.quanenix.burn.Activator;
import com.quanenix.burn.Messages;
import com.quanenix.burn.commands.I2cCommand;
import com.quanenix.burn.consoles.FastbootConsoleFactory;
import com.quanenix.burn.jna.LibJTAGByJNA.EJtagChipType;
import com.quanenix.burn.model.BoardConfig;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.LocalConfig;
import com.quanenix.burn.model.PCNetworkInfo;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.burn.model.PlatformType;
import com.quanenix.burn.model.ProductLine;
import com.quanenix.burn.model.TransferWay;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IChecker;
import com.quanenix.burn.model.define.ICheckerBoard;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.IBurnerContext;
import com.quanenix.burn.model.devices.IDeviceListener;
import com.quanenix.burn.model.devices.IDeviceSetting;
import com.quanenix.burn.model.devices.IMergeBurner;
import com.quanenix.burn.model.devices.ISaveable;
import com.quanenix.burn.model.devices.ITab;
import com.quanenix.burn.model.devices.IUIAdapter;
import com.quanenix.burn.model.devices.IUIAdapterable;
import com.quanenix.burn.model.devices.burners.AddressBurner;
import com.quanenix.burn.model.devices.burners.BadCheckBurner;
import com.quanenix.burn.model.devices.burners.BoardCheckBurner;
import com.quanenix.burn.model.devices.unknown.UDProperties;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.perspectives.FastbootPerspective;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.preferences.JTAGPreferencePage;
import com.quanenix.burn.serial.workers.CallLibJTAGWorker;
import com.quanenix.burn.serial.workers.CallLibUSBWorker;
import com.quanenix.burn.serial.workers.SerialHelper;
import com.quanenix.burn.ui.BurnComposite;
import com.quanenix.burn.ui.IpAddressEditor;
import com.quanenix.burn.ui.MacAddressEditor;
import com.quanenix.burn.ui.UIAdapter;
import com.quanenix.burn.ui.burners.AddressComposite;
import com.quanenix.burn.ui.burners.PartitionComposite;
import com.quanenix.burn.ui.dialog.ConfigDialog;
import com.quanenix.burn.utilitily.IPUtils;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.loader.views.LoaderView;
import com.quanenix.platform.api.IDeviceChangedListener;
import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.api.statistics.ToolStatistics;

import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener4;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.quanenix.preferences.BurnState;
import org.quanenix.tftp.tool.TFTPService;

/**
 * The view listens to chip changes, perspective events, the section's expand and collapse, and
 * resizes of the shell and the parent composite. Resizes and section toggles only recompute the
 * scroll area's minimum size.
 */
@SuppressWarnings("deprecation")
public class FastbootView extends ViewPart implements ISaveablePart2, IDeviceListener, IDeviceChangedListener,
		IPerspectiveListener4, IExpansionListener, ControlListener {

	public static final String ID = FastbootView.class.getName();
	/**
	 * Widths are hints in pixels. The two serial widths are passed to ToolUtils.setWidthForOS,
	 * which picks one of them per operating system.
	 */
	private static final int BUTTON_WIDTH = 70;
	private static final int LABEL_WIDTH_LOCAL_GROUP = 70;
	private static final int SERIAL_WIDTH = 115;
	private static final int SERIAL_WIDTH_LINUX = 130;

	// Branch3_C JTagTitle && JtagFrequencyValue
	private static final String[] STBUSB2JTAG_VERA_TITLE_ITEMS = { "15M", "10M", "6M", "4M", "2M", "1M" };
	/**
	 * Each title array is parallel to the value array below it, and each value is the title's
	 * number times 1000: index 2 of the VERA tables is "6M" and 6000. setJtagRate and
	 * getJtagFrequencyValueByIndex must choose the same pair of arrays, or a combo index would map
	 * to the wrong frequency.
	 */
	private static final int[] STBUSB2JTAG_VERA_VALUE_ITEMS = { 15000, 10000, 6000, 4000, 2000, 1000 };
	private static final String[] STBUSB2JTAG_VERB_TITLE_ITEMS = { "6M", "4M", "2M", "1M" };
	private static final int[] STBUSB2JTAG_VERB_VALUE_ITEMS = { 6000, 4000, 2000, 1000 };

	// Branch3_B_CA_N JTAG TitleItems
	private static final String[] STBUSB2JTAG_Branch3_B_CA_N_TITLE_ITEMS = { "4M", "2M", "1M" };
	private static final int[] STBUSB2JTAG_Branch3_B_CA_N_VALUE_ITEMS = { 4000, 2000, 1000 };

	/**
	 * Static flags shared with other classes. isSelectGpt is set only by the GPT radio and is read
	 * by createBurnTab to leave out the address burner tab.
	 */
	private static boolean isSelectGpt = false;
	private static boolean isStartNetwork = false;
	private static boolean isFastbootStart = false;
	/**
	 * Name of the chip last applied. deviceChanged(Chip) and perspectiveActivated compare against
	 * it to skip reloading the same chip.
	 */
	private static String currentChip;
	/**
	 * Read from the chip definition's TYPE property in deviceChanged(String).
	 */
	private static String currentChipType;

	public static void setCurrentChip(String currentChip) {
		FastbootView.currentChip = currentChip;
	}

	public static boolean isSelectGpt() {
		return isSelectGpt;
	}

	public static void setCurrentChipType(String currentChipType) {
		FastbootView.currentChipType = currentChipType;
	}

	public static String getCurrentChipType() {
		return currentChipType;
	}

	public static String getCurrentChip() {
		return currentChip;
	}

	public static boolean isFastbootStart() {
		return isFastbootStart;
	}

	public static boolean isStartNetwork() {
		return isStartNetwork;
	}

	public static void setStartNetwork(boolean isStartNetwork) {
		FastbootView.isStartNetwork = isStartNetwork;
	}

	public static void setFastbootStart(boolean isFastbootStart) {
		FastbootView.isFastbootStart = isFastbootStart;
	}

	/**
	 * Handed to every tab control that implements IUIAdapterable, so a burner tab can lock or
	 * unlock the view's controls. The radios are disposed and recreated on chip changes, so every
	 * method checks for disposal before touching a widget.
	 */
	private final IUIAdapter enableAdapter = new UIAdapter() {

		@Override
		public void disableReloadButton() {
			if (reloadButton.isDisposed()) {
				return;
			}
			reloadButton.setEnabled(false);
		}

		@Override
		public void enableReloadButton() {
			if (reloadButton.isDisposed())
				return;
			reloadButton.setEnabled(true);
		}

		@Override
		public void disableServerIPSelection() {
			if (serverIpCombo.isDisposed())
				return;
			serverIpCombo.setEnabled(false);
		}

		@Override
		public void enableServerIPSelection() {
			if (serverIpCombo.isDisposed())
				return;
			serverIpCombo.setEnabled(true);
		}

		// Despite its name, this disables every transfer-way radio, the serial combo and the JTAG
		// frequency combo together.
		@Override
		public void disableSerialSelection() {
			setEnable(netWay, false);
			setEnable(netWayNonNude, false);
			setEnable(serialWay, false);
			setEnable(usb2ethWay, false);
			setEnable(uart2Compress, false);
			setEnable(usb2I2c, false);
			setEnable(serialPortCombo, false);
			setEnable(i2cBootrom, false);
			setEnable(usbBootrom, false);
			setEnable(usbNonNude, false);
			setEnable(btnJtagAndNet, false);
			setEnable(usb2EtherNet, false);
			setEnable(btnJtagAndSerial, false);
			setEnable(btnJtag, false);
			setEnable(btnJtagRate, false);
			setEnable(btnUsbAndSerial, false);
			setEnable(btnGpt, false);
		}

		@Override
		public void enableSerialSelection() {
			// Re-enables only the serial combo, and never for Branch14_B series chips or the JTAG
			// and JTAGAndNet ways. enableBoardConfig keeps the combo disabled for those same
			// cases. The radios disabled above come back through enableBoradChange, not here.
			TransferWay transferWay = getBurnContext().getTransferWay();
			if (isBranch14_BSeries() || transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet) {
				return;
			}
			setEnable(serialPortCombo, true);
		}

		// Null-safe, because many radios exist only for chips that support that way.
		private void setEnable(Control control, boolean b) {
			if (control == null || control.isDisposed()) {
				return;
			}
			control.setEnabled(b);
		}

		@Override
		public void disableLocalChange() {
			disableSerialSelection();
			disableServerIPSelection();
		}

		@Override
		public void enableLocalChange() {
			enableSerialSelection();
			enableServerIPSelection();
		}

		@Override
		public void enableBoradChange() {
			// Recomputes radio enablement from the current tab, then refreshTransferConfig decides
			// from the current transfer way whether the board editors are enabled again.
			enableTransferWaySelection();
			refreshTransferConfig();
		}

		@Override
		public void disableBoradChange() {
			// Radio enablement is still recomputed from the current tab, while the board network
			// editors are forced off whatever the transfer way is.
			enableTransferWaySelection();
			enableBoardConfig(false);
		}

		@Override
		public void highLight(PartitionItem part) {
			// Only a selected PartitionComposite tab gets the highlight. Any other tab, or no
			// selected tab, ignores the call.
			TabItem[] selection = tabFolder.getSelection();
			if (selection.length > 0) {
				Control control = selection[0].getControl();
				if (control instanceof PartitionComposite) {
					PartitionComposite p = (PartitionComposite) control;
					p.getProgressMonitor().highlight(part);
				}
			}
		}
	};
	private FormToolkit toolkit;
	/**
	 * Burner of the selected tab. createBurnTab sets it to the first burner and a tab switch
	 * updates it. isSerialSupportOnly tests its type.
	 */
	private IBurner currentBurn;
	private MacAddressEditor macAddressEditor;
	private IpAddressEditor ipAddressEditor;
	private Combo serialPortCombo;
	private Combo serverIpCombo;
	private Button usb2EtherNet;
	private IpAddressEditor subnetMaskEditor;
	private IpAddressEditor gatewayEditor;
	/**
	 * Setting last applied. deviceChanged returns at once when it is handed this same instance
	 * again.
	 */
	private IDeviceSetting deviceSetting = null;
	/**
	 * Static so other classes can read it through getBurnContext. It stays null until a device has
	 * been applied, and every method that uses it without a check depends on that having happened.
	 */
	private static BurnContext burnContext;
	private TabFolder tabFolder;
	private Composite control;
	private Button reloadButton;
	private Combo devices;
	private IDeviceManager deviceManager;
	private Button netWay;
	private Button netWayNonNude;
	private Button serialWay;
	private Button usb2ethWay;
	private Button uart2Compress;
	private Button usb2I2c;
	private Button i2cBootrom;
	private Button usbBootrom;
	private Button usbNonNude;
	private Button btnJtagAndNet;
	private Button btnJtagAndSerial;
	private Button btnUsbAndSerial;
	private Button btnGpt;
	/**
	 * Static because the static setJtagRate refills it.
	 */
	private static Combo btnJtagRate;
	private Button btnJtag;
	private ScrolledComposite scrolledComposite;
	private Group boardGroup;
	private Group localGroup;
	private Group transferWayGroup;
	/**
	 * Exists only while the chip passes isSupportJTag. updateUIJtagDeviceChanged rebuilds it on
	 * each chip change.
	 */
	private Group JtagRateGroup;
	private Section section;
	private Composite client;

	/**
	 * Layout nesting: a scrolled composite holds control (four columns), which holds a collapsible
	 * section and, under it, the tab folder spanning all four columns. The section's client holds
	 * the local, board, transfer-way and optional JTAG groups. init has normally set burnContext
	 * already, so the groups and tabs are built for that chip.
	 */
	public void createPartControl(Composite parent) {

		// Invoke ToolStatistics
		ToolStatistics.INSTANCE.logToolStart("BurnTool");

		// Registered on the shell here and on the parent below, so either resize recomputes the
		// scroll minimum through controlResized.
		parent.getShell().addControlListener(this);
		toolkit = new FormToolkit(parent.getDisplay());

		this.scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		GridData scrollableLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		scrolledComposite.setLayoutData(scrollableLayoutData);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setMinHeight(50);
		// The bars always show, so the width left for the content does not change as a bar appears
		// or goes away.
		scrolledComposite.setAlwaysShowScrollBars(true);
		ScrollBar verticalBar = scrolledComposite.getVerticalBar();
		verticalBar.setIncrement(10);

		this.control = new Composite(scrolledComposite, SWT.NONE);
		parent.addControlListener(this);

		scrolledComposite.setContent(control);
		control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		control.setLayout(layout);
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		layout.numColumns = 4;// one column per group
		layout.makeColumnsEqualWidth = false;
		control.setLayout(layout);

		GridData layoutData = null;

		/**
		 * PCAndBoradConfig
		 */
		// Add Section
		section = toolkit.createSection(control, Section.TWISTIE | Section.TITLE_BAR | Section.EXPANDED);
		section.setText(Messages.FastbootView_PcAndBoradConfig);
		client = toolkit.createComposite(section, SWT.NONE);

		layout = new GridLayout(4, false);
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginWidth = 0;
		client.setLayout(layout);

		section.setClient(client);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);

		section.setLayoutData(layoutData);
		section.addExpansionListener(this);

		// The local group must come before the transfer-way group, because the update methods
		// called there reach refreshTransferConfig, which uses serialPortCombo without a null
		// check.
		localGroup = createLocalGroup(client);

		createBoardGroup(client);
		transferWayGroup = createTransferWayGroup(client);
		// Only JTAG-capable chips get the frequency group. refreshScollBar checks this field for
		// null.
		if (isSupportJTag()) {
			JtagRateGroup = createJtagRateGroup(client);
		}

		tabFolder = createBurnTab(control);

		// init data
		refreshAll();

		refreshScollBar();

		// Applied last and recursively, so the toolkit's look reaches every widget created above.
		adapt(toolkit, control);
	}

	/**
	 * Uses the preferred size of the content, but caps its width at the sum of the group widths
	 * plus 120: groups of 300, 250 and 150 give 820, so a preferred width of 900 becomes a minimum
	 * of 820. After a collapse the height is limited by the scrolled area (minus 22), after an
	 * expand by the content's bounds (minus 20), which shrinks the minimum so the scroll bar
	 * follows the section.
	 */
	public void refreshScollBar(boolean expansionStateChanged, boolean expanded) {
		if (control == null || control.isDisposed()) {
			return;
		}
		Point compute = control.computeSize(-1, -1);

		// boardGroup, localGroup and transferWayGroup are used without null checks, so this needs
		// createPartControl to have built them.
		int minWidth = boardGroup.computeSize(-1, -1).x + localGroup.computeSize(-1, -1).x
				+ transferWayGroup.computeSize(-1, -1).x + 120;
		if (JtagRateGroup != null && !JtagRateGroup.isDisposed()) {
			minWidth += JtagRateGroup.computeSize(-1, -1).x;
		}
		Point size = scrolledComposite.getSize();
		if (expansionStateChanged) {
			compute.x = Math.min(minWidth, compute.x);
			if (expanded) {
				compute.y = Math.min(compute.y, control.getBounds().height) - 20;
			} else {
				compute.y = Math.min(compute.y, size.y) - 22;
			}
		} else {
			compute.x = Math.min(minWidth, compute.x);
			compute.y = Math.min(compute.y, control.getBounds().height);
		}
		scrolledComposite.setMinSize(compute);

		control.redraw();
	}

	public void refreshScollBar() {
		refreshScollBar(false, false);
	}

	/**
	 * Adds the Serial radio, and the other transfer-way radios only when a burn context exists (a
	 * chip change adds them later). Each update method that finds
	 * its way supported may pick a default selection and transfer way, so later calls override
	 * earlier ones. Branch15 is then forced back to Serial after all defaults.
	 */
	private Group createTransferWayGroup(Composite client) {

		Group transferWayGroup = new Group(client, SWT.NONE);
		transferWayGroup.setText(Messages.FastbootView_TransferWay);
		GridLayout localLayout = new GridLayout(1, false);
		transferWayGroup.setLayout(localLayout);
		transferWayGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridData layoutData = new GridData(SWT.BEGINNING);
		layoutData.minimumWidth = 55;

			// The Serial radio is created for every chip, which lets later code use serialWay
			// without a check.
			serialWay = new Button(transferWayGroup, SWT.RADIO);
			serialWay.setText(Messages.FastbootView_TransferWay_Serial);
			serialWay.addListener(SWT.Selection, new Listener() {

				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						if (burnContext != null)
							burnContext.setTransferWay(TransferWay.Serial);
					}
					refreshTransferConfig();
				}
			});
			serialWay.setLayoutData(layoutData);
		// With no context yet, only the Serial radio exists. The chip-specific radios are added by
		// updateUiButton when a device is applied.
		if (burnContext != null) {

			updateNetBtn(transferWayGroup);

            updateNetWayNonNude(transferWayGroup);

			updateUsb2ethBtn(transferWayGroup);

			updateUart2Compress(transferWayGroup);

			updateUsb2I2c(transferWayGroup);

			updateI2cBootrom(transferWayGroup);

			updateUsbNonNude(transferWayGroup);

            updateUsbAndSerial(transferWayGroup);

			updateJTAG(transferWayGroup);

			updateJTAGAndSerial(transferWayGroup);

			updateJTAGAndNet(transferWayGroup);

			updateGpt(transferWayGroup);

			// The device setting must be an UnknownDevice here, or the cast throws.
			String chipName = ((UnknownDevice) burnContext.getDeviceSetting()).getName();
			if (chipName != null && chipName.equalsIgnoreCase("Branch15")) {
				serialWay.setSelection(true);
				burnContext.setTransferWay(TransferWay.Serial);
				refreshTransferConfig();
			}
		}
		return transferWayGroup;
	}

	/**
	 * Two equal columns, a label and the frequency combo. They are filled in only once a burn
	 * context exists.
	 */
	private Group createJtagRateGroup(Composite client) {
		Group jtagRateGroup = new Group(client, SWT.NONE);
		jtagRateGroup.setText(Messages.FastbootView_JTAGConfig);
		GridLayout localLayout = new GridLayout(2, true);
		jtagRateGroup.setLayout(localLayout);
		jtagRateGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridData layoutData = new GridData(SWT.BEGINNING);
		layoutData.minimumWidth = 85;

		if (burnContext != null) {
			updateJtagRateBtn(jtagRateGroup);
		}
		return jtagRateGroup;
	}

	/**
	 * Creates the Net radio, or reuses it if it survived, and its selection writes Net into the
	 * context and refreshes the enablement of the board editors.
	 */
	private void updateNetBtn(final Group transferWayGroup) {
		boolean isSupportUsb2eth = ((UnknownDevice) burnContext.getDeviceSetting()).isNotSupportNet();
		isSupportUsb2eth=false;
		if (!isSupportUsb2eth) {
			if (netWay == null || netWay.isDisposed()) {
				netWay = new Button(transferWayGroup, SWT.RADIO);
			}
			netWay.setText(Messages.FastbootView_TransferWay_Net);
			netWay.addListener(SWT.Selection, new Listener() {

				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						if (burnContext != null)
							burnContext.setTransferWay(TransferWay.Net);
					}
					refreshTransferConfig();
				}
			});
			netWay.setLayoutData(new GridData(SWT.BEGINNING));
		} else {
			if (netWay != null && !netWay.isDisposed()) {
				netWay.dispose();
				transferWayGroup.layout();
			}
			burnContext.setTransferWay(TransferWay.Serial);
		}
	}

    /**
     * The radio exists only while the device reports non-nude network support. Unlike several
     * sibling methods, this one picks no default transfer way.
     */
    private void updateNetWayNonNude(final Group transferWayGroup) {
        boolean isSupportNETNonNude = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportNETNonNude();
        if (isSupportNETNonNude) {
            if (netWayNonNude == null || netWayNonNude.isDisposed()) {
                netWayNonNude = new Button(transferWayGroup, SWT.RADIO);
            }
            netWayNonNude.setText(Messages.FastbootView_TransferWay_NetNonNude);
            netWayNonNude.addListener(SWT.Selection, new Listener() {

                public void handleEvent(Event event) {
                    if (((Button) event.widget).getSelection()) {
                        burnContext.setTransferWay(TransferWay.NetNonNude);
                    }
                    refreshTransferConfig();
                }
            });
            netWayNonNude.setLayoutData(new GridData(SWT.BEGINNING));
            refreshTransferConfig();
            transferWayGroup.layout();
        } else {
            if (netWayNonNude != null && !netWayNonNude.isDisposed()) {
                netWayNonNude.dispose();
                transferWayGroup.layout();
            }
        }
    }

	/**
	 * Selecting or deselecting this radio also switches the TFTP service's USB-to-Ethernet flag,
	 * so leaving the way turns the flag off.
	 */
	private void updateUsb2ethBtn(final Group transferWayGroup) {
		boolean isSupportUsb2eth = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUsb2eth();
		if (isSupportUsb2eth) {
			if (usb2ethWay == null || usb2ethWay.isDisposed()) {
				usb2ethWay = new Button(transferWayGroup, SWT.RADIO);
			}
			usb2ethWay.setText(Messages.FastbootView_TransferWay_UsbTransNet);
			usb2ethWay.addListener(SWT.Selection, new Listener() {

				public void handleEvent(Event event) {
					boolean selection = ((Button) event.widget).getSelection();
					if (selection)
						burnContext.setTransferWay(TransferWay.UsbTransNet);
					TFTPService.setUsb2EtherNet(selection);
					refreshTransferConfig();
				}
			});
			usb2ethWay.setLayoutData(new GridData(SWT.BEGINNING));
			// These chips do not select usb2ethWay by default
			String chipName = ((UnknownDevice) burnContext.getDeviceSetting()).getName();
			// A null chip name also skips the default selection. For every other listed-out chip,
			// UsbTransNet becomes the default, though update methods that run later can still
			// replace it.
			boolean needSelete = (chipName != null) && !(chipName.equalsIgnoreCase("Branch3_F")
					|| chipName.equalsIgnoreCase("Branch3_F-CA") || chipName.equalsIgnoreCase("Branch10_A")
					|| chipName.equalsIgnoreCase("Branch10_AH") || chipName.equalsIgnoreCase("Branch10_C")
					|| chipName.equalsIgnoreCase("Branch3_D"));

			if (needSelete) {
				usb2ethWay.setSelection(true);
				burnContext.setTransferWay(TransferWay.UsbTransNet);
			}
			refreshTransferConfig();
			transferWayGroup.layout();
		} else {
			if (usb2ethWay != null && !usb2ethWay.isDisposed()) {
				usb2ethWay.dispose();
				transferWayGroup.layout();
			}
		}
	}

	/**
	 * A reused radio is cleared first, and no default way is chosen. updateUIStateForDeviceChanged
	 * forces the Serial way whenever this radio exists.
	 */
	private void updateUart2Compress(final Group transferWayGroup) {
		boolean isSupportUart2Compress = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUart2Compress();
		if (isSupportUart2Compress) {
			if (uart2Compress == null || uart2Compress.isDisposed()) {
				uart2Compress = new Button(transferWayGroup, SWT.RADIO);
			} else {
				uart2Compress.setSelection(false);
			}
			uart2Compress.setText(Messages.FastbootView_TransferWay_Uart2Compress);
			uart2Compress.addListener(SWT.Selection, new Listener() {
				// Set Transfer way of burn environment and set settings of
				// options;

				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.Uart2Compress);
					}
					refreshTransferConfig();
				}
			});
			uart2Compress.setLayoutData(new GridData(SWT.BEGINNING));
			refreshTransferConfig();
			transferWayGroup.layout();
		} else {
			if (uart2Compress != null && !uart2Compress.isDisposed()) {
				uart2Compress.dispose();
				transferWayGroup.layout();
			}
		}
	}

	/**
	 * A reused radio is cleared first. No default way is chosen.
	 */
	private void updateUsb2I2c(final Group transferWayGroup) {
		boolean isSupportUsb2I2c = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUsb2I2c();
		if (isSupportUsb2I2c) {
			if (usb2I2c == null || usb2I2c.isDisposed()) {
				usb2I2c = new Button(transferWayGroup, SWT.RADIO);
			} else {
				usb2I2c.setSelection(false);
			}
			usb2I2c.setText(Messages.FastbootView_TransferWay_Usb2I2c);
			usb2I2c.addListener(SWT.Selection, new Listener() {
				// Set Transfer way of burn environment and set settings of
				// options;

				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.Usb2I2c);
					}
					refreshTransferConfig();
				}
			});
			usb2I2c.setLayoutData(new GridData(SWT.BEGINNING));
			refreshTransferConfig();
			transferWayGroup.layout();
		} else {
			if (usb2I2c != null && !usb2I2c.isDisposed()) {
				usb2I2c.dispose();
				transferWayGroup.layout();
			}
		}
	}

	/**
	 * A reused radio is cleared first. No default way is chosen.
	 */
	private void updateI2cBootrom(final Group transferWayGroup) {
		boolean isSupportI2cbootrom = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportI2CBootrom();
		if (isSupportI2cbootrom) {
			if (i2cBootrom == null || i2cBootrom.isDisposed()) {
				i2cBootrom = new Button(transferWayGroup, SWT.RADIO);
			} else {
				i2cBootrom.setSelection(false);
			}
			i2cBootrom.setText(Messages.FastbootView_TransferWay_I2cBootrom);
			i2cBootrom.addListener(SWT.Selection, new Listener() {
				// Set Transfer way of burn environment and set settings of
				// options;

				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.I2CBootrom);
					}
					refreshTransferConfig();
				}
			});
			i2cBootrom.setLayoutData(new GridData(SWT.BEGINNING));
			refreshTransferConfig();
			transferWayGroup.layout();
		} else {
			if (i2cBootrom != null && !i2cBootrom.isDisposed()) {
				i2cBootrom.dispose();
				transferWayGroup.layout();
			}
		}
	}

	@SuppressWarnings("unused")
	private void updateUsbBootrom(final Group transferWayGroup) {
		boolean isSupportUsbBootrom = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUSBBootrom();
		if (isSupportUsbBootrom) {
			if (usbBootrom == null || usbBootrom.isDisposed()) {
				usbBootrom = new Button(transferWayGroup, SWT.RADIO);
			}
			usbBootrom.setText(Messages.FastbootView_TransferWay_UsbBootrom);
			usbBootrom.addListener(SWT.Selection, new Listener() {

				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.USBBootrom);

					}
					refreshTransferConfig();
				}
			});
			usbBootrom.setLayoutData(new GridData(SWT.BEGINNING));
			refreshTransferConfig();
			transferWayGroup.layout();
			usbBootrom.setSelection(true);
			burnContext.setTransferWay(TransferWay.USBBootrom);
		} else {
			if (usbBootrom != null && !usbBootrom.isDisposed()) {
				usbBootrom.dispose();
				transferWayGroup.layout();
			}
		}

	}

	/**
	 * When this radio is selected, refreshTransferConfig disables the serial port combo.
	 */
	private void updateUsbNonNude(final Group transferWayGroup) {
		boolean isSupportUsbNonNude = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUSBNonNude();
		if (isSupportUsbNonNude) {
			if (usbNonNude == null || usbNonNude.isDisposed()) {
				usbNonNude = new Button(transferWayGroup, SWT.RADIO);
			}
			usbNonNude.setText(Messages.FastbootView_TransferWay_UsbNonNude);
			usbNonNude.addListener(SWT.Selection, new Listener() {

				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.USBNonNude);

					}
					refreshTransferConfig();
				}
			});
			usbNonNude.setLayoutData(new GridData(SWT.BEGINNING));
			refreshTransferConfig();
			transferWayGroup.layout();
		} else {
			if (checkControlVaild(usbNonNude)) {
				usbNonNude.dispose();
				transferWayGroup.layout();
			}
		}

	}

	/**
	 * Picks the titles: the VERA list by default, the VERB list when the small-board model equals
	 * the first entry of the JTAG preference list and the product line is STB. Branch3_B_CA_N then
	 * switches to its own list, and BRANCH1 or Branch4 to VERB. The first item is selected and its
	 * value stored: for Branch3_B_CA_N that is "4M" and 4000.
	 */
	public static void setJtagRate() {
		if ((btnJtagRate == null) || (btnJtagRate.isDisposed())) {
			return;
		}
		ProductLine.PRODUCTLINE productLine = ToolUtils.getProductLine();
		String jtagSmallBoradModel = FastbootPreferences.getJtagSmallBoradModel();

		// BRANCH1_A and BRANCH3_C's JTagItems Judge
		String[] jtagRateItems = STBUSB2JTAG_VERA_TITLE_ITEMS;
		// The same test as in getJtagFrequencyValueByIndex. Change both together.
		if ((jtagSmallBoradModel.equals(JTAGPreferencePage.getJTAGSMALLMODELTYPELIST()[0][0]))
				&& (productLine == ProductLine.PRODUCTLINE.STB)) {
			jtagRateItems = STBUSB2JTAG_VERB_TITLE_ITEMS;
		}

		// JTAGItems Judge for Branch3_B_CA_N
		if (isBranch3_B_CA_N_Series()) {
			jtagRateItems = STBUSB2JTAG_Branch3_B_CA_N_TITLE_ITEMS;
		} else if (isBRANCH1_CA_N_Series()) {
			jtagRateItems = STBUSB2JTAG_VERB_TITLE_ITEMS;
		}

		btnJtagRate.setItems(jtagRateItems);
		btnJtagRate.select(0);
		burnContext.setJtagFrequency(getJtagFrequencyValueByIndex(0));
		btnJtagRate.layout();

	}

	/**
	 * The label and combo are created only when missing. The selection listener maps the combo
	 * index back to a frequency through the same table choice as setJtagRate.
	 */
	private void updateJtagRateBtn(Group jtagRateGroup) {
		if (isSupportJTag()) {
			if (btnJtagRate == null || btnJtagRate.isDisposed()) {
				Label btnJtagRateLabel = new Label(jtagRateGroup, SWT.NONE);
				btnJtagRateLabel.setText(Messages.FastbootView_Frequency);
				btnJtagRate = new Combo(jtagRateGroup, SWT.READ_ONLY | SWT.BORDER);
			}

			setJtagRate();

			btnJtagRate.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					burnContext.setJtagFrequency(getJtagFrequencyValueByIndex(btnJtagRate.getSelectionIndex()));
				}
			});

			btnJtagRate.setLayoutData(new GridData(SWT.BEGINNING));
			jtagRateGroup.layout();
		} else {
			if (checkControlVaild(btnJtagRate)) {
				btnJtagRate.dispose();
				jtagRateGroup.layout();
			}
		}
	}

	/**
	 * The index must lie inside the chosen array. An index of -1 (no selection) or past the end
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static int getJtagFrequencyValueByIndex(int selectRate) {
		ProductLine.PRODUCTLINE productLine = ToolUtils.getProductLine();
		String jtagSmallBoradModel = FastbootPreferences.getJtagSmallBoradModel();

		// BRANCH1_A and BRANCH3_C's JTagFrequencyValueItems Judge
		int[] jtagRateItemsValue = STBUSB2JTAG_VERA_VALUE_ITEMS;
		if ((jtagSmallBoradModel.equals(JTAGPreferencePage.getJTAGSMALLMODELTYPELIST()[0][0]))
				&& (productLine == ProductLine.PRODUCTLINE.STB)) {
			jtagRateItemsValue = STBUSB2JTAG_VERB_VALUE_ITEMS;
		}

		// JTAGFrequencyValueItems Judge for Branch3_B_CA_N
		if (isBranch3_B_CA_N_Series()) {
			jtagRateItemsValue = STBUSB2JTAG_Branch3_B_CA_N_VALUE_ITEMS;
		} else if (isBRANCH1_CA_N_Series()) {
			jtagRateItemsValue = STBUSB2JTAG_VERB_VALUE_ITEMS;
		}

		return jtagRateItemsValue[selectRate];
	}

	/**
	 * Picks no default. It makes the Serial radio visible again, since updateJTAGAndNet may have
	 * hidden it for an earlier chip.
	 */
	private void updateJTAGAndSerial(final Group transferWayGroup) {
		boolean isSupportJTAGAndSerial = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportJTAGAndSerial();
		if (isSupportJTAGAndSerial) {
			if (btnJtagAndSerial == null || btnJtagAndSerial.isDisposed()) {
				btnJtagAndSerial = new Button(transferWayGroup, SWT.RADIO);
			}
			btnJtagAndSerial.setText(Messages.FastbootView_TransferWay_JTAGANDSerial);
			btnJtagAndSerial.setToolTipText(Messages.FastbootView_TransferWay_JTAGKEEPTHEPOWERON);
			btnJtagAndSerial.addListener(SWT.Selection, new Listener() {
				// Set Transfer way of burn environment and set settings of
				// options;
				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.JTAGAndSerial);
					}
					refreshTransferConfig();
				}
			});
			btnJtagAndSerial.setLayoutData(new GridData(SWT.BEGINNING));
			transferWayGroup.layout();
			// set serialWay Button Visible=true
			if (checkControlVaild(serialWay)) {
				serialWay.setVisible(true);
			}
			// if JTAG
			if (checkControlVaild(netWay) || checkControlVaild(netWayNonNude)) {
				// getJtagChipTypeByChipName returns only these four types, so the selection is
				// cleared whenever a Net or NetNonNude radio exists.
				if (EJtagChipType.BRANCH1_A == getJtagChipTypeByChipName()
						|| EJtagChipType.Branch3 == getJtagChipTypeByChipName()
						|| EJtagChipType.BRANCH1 == getJtagChipTypeByChipName()
						|| EJtagChipType.Branch3SPEAR == getJtagChipTypeByChipName()) {
					btnJtagAndSerial.setSelection(false);
				}

			}
		} else {
			if (checkControlVaild(btnJtagAndSerial)) {
				btnJtagAndSerial.dispose();
				transferWayGroup.layout();
			}
		}
	}

	/**
	 * The listener is attached only when the radio is created. Toggling GPT updates isSelectGpt
	 * and rebuilds the tabs through refreshTab, which drops or restores the address burner tab.
	 */
	private void updateGpt(final Group transferWayGroup) {
		boolean isSupportGpt = false;
		if (burnContext.getDeviceSetting() instanceof UnknownDevice) {
			isSupportGpt = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportGpt();
		}
		if (isSupportGpt) {
			if (btnGpt == null || btnGpt.isDisposed()) {
				btnGpt = new Button(transferWayGroup, SWT.RADIO);
				btnGpt.addListener(SWT.Selection, new Listener() {
					// The old tabs are disposed inside this handler, because refreshTab rebuilds
					// the whole folder.
					public void handleEvent(Event event) {
						if (((Button) event.widget).getSelection()) {
							burnContext.setTransferWay(TransferWay.GPT);
							isSelectGpt = true;
						} else {
							isSelectGpt = false;
						}
						refreshTransferConfig();
						refreshTab();
					}
				});
			}
			btnGpt.setText(Messages.FastbootView_TransferWay_GPT);
			btnGpt.setLayoutData(new GridData(SWT.BEGINNING));
			refreshTransferConfig();
			transferWayGroup.layout(); 
			
		} else {
			if (checkControlVaild(btnGpt)) {
				btnGpt.dispose();
				transferWayGroup.layout();
			}
		}
	}

    /**
     * The device setting is type-checked before the cast, so a setting of another type simply gets
     * no radio.
     */
    private void updateUsbAndSerial(final Group transferWayGroup) {
        boolean isSupportUsbAndSerial = false;
        if (burnContext.getDeviceSetting() instanceof UnknownDevice) {
            isSupportUsbAndSerial = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUsbAndSerial();
        }
        if (isSupportUsbAndSerial) {
            if (btnUsbAndSerial == null || btnUsbAndSerial.isDisposed()) {
                btnUsbAndSerial = new Button(transferWayGroup, SWT.RADIO);
            }
            btnUsbAndSerial.setText(Messages.FastbootView_TransferWay_UsbANDSerial);
            btnUsbAndSerial.addListener(SWT.Selection, new Listener() {

                public void handleEvent(Event event) {
                    if (((Button) event.widget).getSelection()) {
                        burnContext.setTransferWay(TransferWay.UsbAndSerial);
                    }
                    refreshTransferConfig();
                }
            });
            btnUsbAndSerial.setLayoutData(new GridData(SWT.BEGINNING));
            refreshTransferConfig();
            transferWayGroup.layout(); 
        } else {
            if (checkControlVaild(btnUsbAndSerial)) {
                btnUsbAndSerial.dispose();
                transferWayGroup.layout();
            }
        }
    }

	/**
	 * Selects JTAGAndNet as the default and clears JTAGAndSerial, but existing Net and NetNonNude
	 * radios can take the default back below. This runs after updateJTAG in both call sequences,
	 * so its choice replaces JTAG's.
	 */
	private void updateJTAGAndNet(final Group transferWayGroup) {

		boolean isSupportJTAGAndNet = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportJTAGAndNet();

		if (isSupportJTAGAndNet) {
			if (btnJtagAndNet == null || btnJtagAndNet.isDisposed()) {
				btnJtagAndNet = new Button(transferWayGroup, SWT.RADIO);
			}
			if (getJtagChipTypeByChipName() == EJtagChipType.Branch3_BB03) {
				btnJtagAndNet.setText(Messages.FastbootView_TransferWay_JTAGBranch3_B);
			} else {
				btnJtagAndNet.setText(Messages.FastbootView_TransferWay_JTAGANDNET);
			}

			btnJtagAndNet.setToolTipText(Messages.FastbootView_TransferWay_JTAGKEEPTHEPOWERON);
			btnJtagAndNet.addListener(SWT.Selection, new Listener() {
				// Set Transfer way of burn environment and set settings of
				// options;
				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.JTAGAndNet);
					}
					refreshTransferConfig();
				}
			});
			btnJtagAndNet.setLayoutData(new GridData(SWT.BEGINNING));
			refreshTransferConfig();
			transferWayGroup.layout();

			// set btnJtagAndSerial Button Unchecked
			if (btnJtagAndSerial != null && !btnJtagAndSerial.isDisposed()) {
				boolean selection = btnJtagAndSerial.getSelection();
				if (selection) {
					btnJtagAndSerial.setSelection(false);
				}
			}
			// Init: select btnJtagAndNet by default
			btnJtagAndNet.setSelection(true);
			burnContext.setTransferWay(TransferWay.JTAGAndNet);

			// hide serialWay Button for Branch3_BB03 and Branch14_B series
			if (checkControlVaild(serialWay)) {
				serialWay.setSelection(false);
				if ((EJtagChipType.Branch3_BB03 == getJtagChipTypeByChipName()) || (isBranch14_BSeries())) {
					serialWay.setVisible(false);
				} else {
					serialWay.setVisible(true);
				}
			}
			// if JTAG
			if (checkControlVaild(netWay)) {
				// These four types cover every value getJtagChipTypeByChipName returns, so
				// whenever the Net radio exists, Net replaces JTAGAndNet as the default.
				if (EJtagChipType.BRANCH1_A == getJtagChipTypeByChipName()
						|| EJtagChipType.Branch3 == getJtagChipTypeByChipName()
						|| EJtagChipType.BRANCH1 == getJtagChipTypeByChipName()
						|| EJtagChipType.Branch3SPEAR == getJtagChipTypeByChipName()) {
					btnJtagAndNet.setSelection(false);
					netWay.setSelection(true);
					burnContext.setTransferWay(TransferWay.Net);
				}

			}
			// if JTAG
			if (checkControlVaild(netWayNonNude)) {
				// For BRANCH1_A and Branch3 type chips, NetNonNude then replaces whatever default
				// was set above.
				if (EJtagChipType.BRANCH1_A == getJtagChipTypeByChipName()
						|| EJtagChipType.Branch3 == getJtagChipTypeByChipName()) {
					btnJtagAndNet.setSelection(false);
					netWayNonNude.setSelection(true);
					burnContext.setTransferWay(TransferWay.NetNonNude);
				}
			}
		} else {
			if (checkControlVaild(btnJtagAndNet)) {
				btnJtagAndNet.dispose();
				transferWayGroup.layout();
			}
		}
	}

	/**
	 * Selects JTAG first, then lets Net replace it when that radio exists, and NetNonNude replace
	 * it for any chip type other than BRANCH1 and Branch3SPEAR. The last assignment to the context
	 * wins.
	 */
	private void updateJTAG(final Group transferWayGroup) {

		boolean isSupportJTAG = ((UnknownDevice) burnContext.getDeviceSetting()).isSupportJTAG();
		if (isSupportJTAG) {
			if (btnJtag == null || btnJtag.isDisposed()) {
				btnJtag = new Button(transferWayGroup, SWT.RADIO);
			}
			btnJtag.setText(Messages.FastbootView_TransferWay_JTAG);
			btnJtag.setToolTipText(Messages.FastbootView_TransferWay_JTAGKEEPTHEPOWERON);
			btnJtag.addListener(SWT.Selection, new Listener() {
				// Set Transfer way of burn environment and set settings of
				// options;
				public void handleEvent(Event event) {
					if (((Button) event.widget).getSelection()) {
						burnContext.setTransferWay(TransferWay.JTAG);
					}
					refreshTransferConfig();
				}
			});
			btnJtag.setLayoutData(new GridData(SWT.BEGINNING));
			refreshTransferConfig();
			transferWayGroup.layout();
			// Init value
			btnJtag.setSelection(true);
			burnContext.setTransferWay(TransferWay.JTAG);

			// Disable the SerialPortCombo for Branch14_B series
			if (isBranch14_BSeries()) {
				// serialPortCombo and serialWay are used without checks, so the local and
				// transfer-way widgets must exist before this runs.
				serialPortCombo.setEnabled(false);
				serialWay.setVisible(false);
			} else {
				if (checkControlVaild(serialWay)) {
					serialWay.setSelection(false);
					serialWay.setVisible(true);
				}
			}
			// if JTAG
			if (checkControlVaild(netWay)) {
				btnJtag.setSelection(false);
				netWay.setSelection(true);
				burnContext.setTransferWay(TransferWay.Net);
			}
			// if JTAG
			if (checkControlVaild(netWayNonNude)) {
				if (EJtagChipType.BRANCH1 != getJtagChipTypeByChipName()
						&& EJtagChipType.Branch3SPEAR != getJtagChipTypeByChipName()) {
					btnJtag.setSelection(false);
					netWayNonNude.setSelection(true);
					burnContext.setTransferWay(TransferWay.NetNonNude);
				}
			}
		} else {
			if (checkControlVaild(btnJtag)) {
				btnJtag.dispose();
				transferWayGroup.layout();
			}
		}
	}

	/**
	 * Looks up the device manager through OSGi. Without it, the view falls back to a fixed
	 * UnknownDevice. At this point control is still null, so deviceChanged only sets the burn
	 * context, and createPartControl later builds from it. The timing print is reached only when the
	 * manager reports a non-blank current device.
	 */
	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		long time = System.currentTimeMillis();
		// Registered before the service lookup, so dispose can remove it even when no device
		// manager is found.
		getViewSite().getPage().getWorkbenchWindow().addPerspectiveListener(this);
		BundleContext bc = Activator.getDefault().getBundle().getBundleContext();
		ServiceReference<?> ref = bc.getServiceReference(IDeviceManager.class);
		if (ref == null) {
			deviceChanged(new UnknownDevice("Branch10_D"));
			return;
		}
		deviceManager = (IDeviceManager) bc.getService(ref);
		deviceManager.addDeviceChangedListener(this);
		String currentDevice = deviceManager.getCurrentDevice();
		if (currentDevice == null || currentDevice.trim().length() == 0) {
			return;
		}
		// Called before createPartControl, so deviceChanged only stores the setting and burn
		// context.
		deviceChanged(deviceManager.findChipByName(currentDevice));
		if (ToolUtils.isCmdLine()) {
			System.out.println("------init() Time=\t" + (System.currentTimeMillis() - time) + "ms");
		}
	}

	/**
	 * Walks the whole widget tree depth-first and applies the toolkit's look to each control.
	 */
	private void adapt(FormToolkit toolkit, Control control) {
		toolkit.adapt(control, false, false);
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (Control child : children) {

				adapt(toolkit, child);
			}
		}
	}

	/**
	 * Five columns: IP and subnet mask editors with the Load button in the first row, gateway and
	 * MAC editors with the Save button in the second. updateUsb2EtherNet may append a check box
	 * after them. Every editor's Modify event writes to both the board config and the preferences.
	 */
	protected void createBoardGroup(Composite client) {
		boardGroup = new Group(client, SWT.NONE);
		boardGroup.setText(Messages.FastbootView_BoardConfig);
		GridLayout localLayout = new GridLayout(5, false);
		boardGroup.setLayout(localLayout);
		GridData localGD = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.FILL_VERTICAL);
		boardGroup.setLayoutData(localGD);

		Label label = toolkit.createLabel(boardGroup, Messages.FastbootView_IPAddress);
		GridData layoutData = new GridData();
		label.setLayoutData(layoutData);

		ipAddressEditor = new IpAddressEditor(boardGroup, SWT.BORDER);
		GridData griddata = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		ipAddressEditor.setLayoutData(griddata);
		ipAddressEditor.addListener(SWT.Modify, new Listener() {

			public void handleEvent(Event event) {
				updateModelIpAddress(ipAddressEditor);
			}
		});

		label = toolkit.createLabel(boardGroup, Messages.FastbootView_SubnetMask);
		layoutData = new GridData(GridData.END, SWT.BEGINNING, true, false);
		layoutData.horizontalIndent = 20;
		label.setLayoutData(layoutData);

		subnetMaskEditor = new IpAddressEditor(boardGroup, SWT.BORDER);
		griddata = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		subnetMaskEditor.setLayoutData(griddata);
		subnetMaskEditor.addListener(SWT.Modify, new Listener() {

			public void handleEvent(Event event) {
				updateModelSubnetMaskAddress(subnetMaskEditor);
			}
		});

		Button loadButton = new Button(boardGroup, SWT.PUSH);
		loadButton.setText(Messages.FastbootView_Load);
		loadButton.addListener(SWT.Selection, new Listener() {
			// load a saved board config into the editors
			public void handleEvent(Event event) {
				handLoadCongig();
			}
		});
		griddata = new GridData();
		griddata.widthHint = BUTTON_WIDTH;
		loadButton.setLayoutData(griddata);

		label = toolkit.createLabel(boardGroup, Messages.FastbootView_Gateway);
		layoutData = new GridData();
		label.setLayoutData(layoutData);

		gatewayEditor = new IpAddressEditor(boardGroup, SWT.BORDER);
		griddata = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		gatewayEditor.setLayoutData(griddata);
		gatewayEditor.addListener(SWT.Modify, new Listener() {

			public void handleEvent(Event event) {
				updateModelGatewayAddress(gatewayEditor);
			}
		});

		label = toolkit.createLabel(boardGroup, Messages.FastbootView_MacAddress);
		layoutData = new GridData(GridData.END, SWT.BEGINNING, true, false);
		label.setLayoutData(layoutData);
		layoutData.horizontalIndent = 20;

		macAddressEditor = new MacAddressEditor(boardGroup, SWT.BORDER);
		griddata = new GridData();
		macAddressEditor.setLayoutData(griddata);
		macAddressEditor.addListener(SWT.Modify, new Listener() {
			// Store MacAddress to the board config and preferences
			public void handleEvent(Event event) {
				updateModelMacAddress(macAddressEditor);
			}
		});

		Button saveButton = new Button(boardGroup, SWT.PUSH);
		saveButton.setText(Messages.FastbootView_Save);
		saveButton.addListener(SWT.Selection, new Listener() {
			// save current board config to preferences unless it is already
			// stored
			public void handleEvent(Event event) {
				handSaveCongig();
			}
		});

		griddata = new GridData();
		griddata.widthHint = BUTTON_WIDTH;
		saveButton.setLayoutData(griddata);
		// Runs last, so the check box is laid out after the Save button.
		updateUsb2EtherNet();
	}

	/**
	 * The check box exists only for BRANCH1_A series and Branch4SWORD chips. If it already exists,
	 * its state is pushed to the context and TFTP again. When a chip no longer needs it, the TFTP
	 * flag is cleared before the box is disposed.
	 */
	private void updateUsb2EtherNet() {
		if (isBRANCH1_ASeries() || isBranch4SWORDSeries()) {
			if (usb2EtherNet != null && !usb2EtherNet.isDisposed()) {
				handUsb2EtherNet(usb2EtherNet.getSelection());
			} else {
				usb2EtherNet = new Button(boardGroup, SWT.CHECK);
				usb2EtherNet.setText(Messages.FastbootView_Usb2EtherNet);
				usb2EtherNet.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						handUsb2EtherNet(usb2EtherNet.getSelection());
					}
				});
				// Seeds the TFTP flag from the new box's initial state. The context is updated
				// only once the user toggles it.
				TFTPService.setUsb2EtherNet(usb2EtherNet.getSelection());
				GridData layoutData = new GridData();
				usb2EtherNet.setLayoutData(layoutData);
				boardGroup.layout();
			}
		} else {
			if (usb2EtherNet != null && !usb2EtherNet.isDisposed()) {
				TFTPService.setUsb2EtherNet(false);
				usb2EtherNet.dispose();
				boardGroup.layout();
			}
		}
	}

	private void handUsb2EtherNet(boolean selection) {
		// Without a context, the TFTP flag is left unchanged as well.
		if (burnContext == null) {
			return;
		}
		burnContext.setUsbToEthernet(selection);
		TFTPService.setUsb2EtherNet(selection);
	}

	/**
	 * The MAC is read as display text, while the address editors below use getDisplayAddress.
	 */
	protected void updateModelMacAddress(MacAddressEditor macText) {
		String displayText = macText.getDisplayText();
		getBurnContext().getBoardConfig().setMac(displayText);
		FastbootPreferences.CONFIG.setClientMac(displayText);
	}

	protected void updateModelGatewayAddress(IpAddressEditor gateway) {
		getBurnContext().getBoardConfig().setGateway(gateway.getDisplayAddress());
		FastbootPreferences.CONFIG.setClientGateway(gateway.getDisplayAddress());
	}

	protected void updateModelSubnetMaskAddress(IpAddressEditor editor) {
		getBurnContext().getBoardConfig().setSubnetMask(editor.getDisplayAddress());
		FastbootPreferences.CONFIG.setClientNetmask(editor.getDisplayAddress());
	}

	protected void updateModelIpAddress(IpAddressEditor editor) {
		getBurnContext().getBoardConfig().setIp(editor.getDisplayAddress());
		FastbootPreferences.CONFIG.setClientIP(editor.getDisplayAddress());
	}

	/**
	 * The editors are set from the chosen config first, and the model and preferences are then
	 * filled from the editors, so both hold what the editors report. Cancelling the dialog, or a
	 * null config, changes nothing.
	 */
	protected void handLoadCongig() {
		ConfigDialog dialog = new ConfigDialog(Display.getDefault().getActiveShell());
		if (dialog.open() == Window.OK) {
			BoardConfig boardConfig = dialog.getBoardConfig();

			if (boardConfig == null) {
				return;
			}
			macAddressEditor.setText(boardConfig.getMac());
			subnetMaskEditor.setAddress(boardConfig.getSubnetMask());
			ipAddressEditor.setAddress(boardConfig.getIp());
			gatewayEditor.setAddress(boardConfig.getGateway());
			updateModelMacAddress(macAddressEditor);
			updateModelIpAddress(ipAddressEditor);
			updateModelSubnetMaskAddress(subnetMaskEditor);
			updateModelGatewayAddress(gatewayEditor);
		}
	}

	protected void handSaveCongig() {
		if (burnContext == null) {
			return;
		}
		// The stored value is board configs joined with ';'. With "A;B" stored, saving "B" leaves
		// it unchanged and saving "C" gives "A;B;C". This is a substring test, so a config whose
		// text appears inside an entry already stored is also skipped.
		String boardConfigText = burnContext.getBoardConfig().toString();
		String wholeCongfig = FastbootPreferences.CONFIG.getClientWholeConfig();
		if (wholeCongfig.contains(boardConfigText)) {
			return;
		}
		FastbootPreferences.CONFIG.setClientWholeConfig(wholeCongfig + ";" + boardConfigText);
	}

	/**
	 * Builds one tab per burner of the current device, but leaves out bad-check burners on the CA
	 * platform and the address burner while GPT is selected. Address tabs also listen to folder
	 * selection, and adaptable tabs get enableAdapter. It then writes the platform and tool
	 * versions to the progress monitor, and the chip name unless the device TYPE is "cam".
	 */
	protected TabFolder createBurnTab(Composite control) {

		TabFolder tabFolder = new TabFolder(control, SWT.NONE);

		if (burnContext != null) {

			IBurnerContext burnerContext = burnContext.getDeviceSetting().getBurnerContext();
			IBurner[] burners = burnerContext.getBurners();
			for (IBurner iBurner : burners) {

				// The skip rules must agree with refreshTab's callers: toggling GPT rebuilds the
				// folder so that the address tab follows isSelectGpt.
				if (iBurner instanceof BadCheckBurner && iBurner.getBurnContext().getPlatformType() == PlatformType.CA) {
					continue;
				} else if (iBurner instanceof AddressBurner && isSelectGpt()) {
					continue;
				}
				TabItem tabItem = new TabItem(tabFolder, SWT.NONE);

				ITab tab = iBurner.getTab();
				tabItem.setText(tab.getTitle());

				tab.bindTabItem(tabItem);

				Control tabControl = tab.createControl(tabFolder, SWT.NONE, iBurner);
				if (tabControl instanceof AddressComposite) {
					tabFolder.addSelectionListener((AddressComposite) tabControl);
				}
				tabItem.setControl(tabControl);
				if (tabControl instanceof IUIAdapterable) {
					((IUIAdapterable) tabControl).setUIAdapter(enableAdapter);
				}

			}
			IFastbootProgressMonitor iFastbootProgressMonitor = getProgressMonitor();

			// print version to console
			String toolVersion = "";
			// Platform.getProduct returns null when no product is defined, and the platform
			// version is then printed as an empty string.
			IProduct iProduct = Platform.getProduct();
			if (iProduct != null) {
				toolVersion = iProduct.getDefiningBundle().getVersion().toString();
			}
			String burnVersion = Activator.getDefault().getBundle().getVersion().toString();
			iFastbootProgressMonitor.infoln("Platform Version: " + toolVersion);
			iFastbootProgressMonitor.infoln("BurnTool Version: " + burnVersion);

			String boardType = ((UnknownDevice) burnContext.getDeviceSetting()).getProperties()
					.queryForString("TYPE");
			if (boardType != null) {
				if (!"cam".equalsIgnoreCase(boardType)) {
					iFastbootProgressMonitor.infoln("Mod: " + getCurrentChip());
					iFastbootProgressMonitor.infoln("\n");
				}
			}
			if (burners.length > 0) {
				currentBurn = burners[0];
			}
		}
		tabFolder.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				handleTabSwitched(event);
			}
		});
		tabFolder.setFocus();
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.horizontalSpan = 4;
		tabFolder.setLayoutData(layoutData);
		return tabFolder;
	}

	protected void handleTabSwitched(Event event) {

		TabItem[] selection = tabFolder.getSelection();

		// Every tab control is assumed to be a BurnComposite. The cast throws otherwise.
		BurnComposite control = (BurnComposite) selection[0].getControl();
		currentBurn = control.getBurner();
		// The TFTP label of the light view is hidden on the board check tab
		if ((UnknownDevice.isOpenLightDebug()) && (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(LightView.ID) != null)) {
			IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findView(LightView.ID);
			if (view != null) {
				LightView lightView = (LightView) view;
				if (currentBurn instanceof BoardCheckBurner) {
					lightView.getTftplbl().setVisible(false);
				} else {
					lightView.getTftplbl().setVisible(true);
				}
			}
		}

		// Recomputes which radios and editors are enabled for the newly selected burner.
		updateUIEnableAndSelections();
		control.setFocus();

	}

	/**
	 * Checker and merge burners count as serial-only. Without a Uart2Compress radio they get the
	 * restricted enablement, and everything else gets all radios enabled. The board editors are
	 * refreshed in both cases.
	 */
	private void updateUIEnableAndSelections() {
		boolean isSerial = isSerialSupportOnly() && (uart2Compress == null || uart2Compress.isDisposed());
		if (isSerial) {
			updateUIEnableSerial();
		} else {
			updateUIEnable();
		}
		refreshBoardConfigEnable();
	}

	/**
	 * Enables every transfer-way radio and the JTAG frequency combo that currently exist.
	 */
	private void updateUIEnable() {
		// serialWay is used without a check: the transfer-way group always holds it.
		serialWay.setEnabled(true);
		if (checkControlVaild(netWay)) {
			netWay.setEnabled(true);
		}
		if (checkControlVaild(netWayNonNude)) {
			netWayNonNude.setEnabled(true);
		}
		if (checkControlVaild(usb2ethWay)) {
			usb2ethWay.setEnabled(true);
		}
		if (checkControlVaild(uart2Compress)) {
			uart2Compress.setEnabled(true);
		}
		if (checkControlVaild(usb2I2c)) {
			usb2I2c.setEnabled(true);
		}
		if (checkControlVaild(i2cBootrom)) {
			i2cBootrom.setEnabled(true);
		}
		if (checkControlVaild(usbBootrom)) {
			usbBootrom.setEnabled(true);
		}
		if (checkControlVaild(usbNonNude)) {
			usbNonNude.setEnabled(true);
		}
		if (checkControlVaild(btnJtagAndNet)) {
			btnJtagAndNet.setEnabled(true);
		}
		if (checkControlVaild(btnJtagAndSerial)) {
			btnJtagAndSerial.setEnabled(true);
		}
		if (checkControlVaild(btnJtag)) {
			btnJtag.setEnabled(true);
		}
		if (checkControlVaild(btnJtagRate)) {
			btnJtagRate.setEnabled(true);
		}
        if (checkControlVaild(btnUsbAndSerial)) {
            btnUsbAndSerial.setEnabled(true);
        }
		if (checkControlVaild(btnGpt)) {
			btnGpt.setEnabled(true);
		}

	}

	/**
	 * Disables Serial, Net, NetNonNude, USB-to-Ethernet, Uart2Compress, Usb2I2c and I2C bootrom
	 * first. When any USB or JTAG radio exists, Serial, Net and NetNonNude are enabled again with
	 * it. For a chip with a JTAG radio, that leaves only the USB-to-Ethernet and I2C radios
	 * disabled.
	 */
	private void updateUIEnableSerial() {
		serialWay.setEnabled(false);
		if (checkControlVaild(netWay)) {
			netWay.setEnabled(false);
		}
		if (checkControlVaild(netWayNonNude)) {
			netWayNonNude.setEnabled(false);
		}
		if (checkControlVaild(usb2ethWay)) {
			usb2ethWay.setEnabled(false);
		}
		if (checkControlVaild(uart2Compress)) {
			uart2Compress.setEnabled(false);
		}
		if (checkControlVaild(usb2I2c)) {
			usb2I2c.setEnabled(false);
		}
		if (checkControlVaild(i2cBootrom)) {
			i2cBootrom.setEnabled(false);
		}
		if (checkControlVaild(usbBootrom)) {
			serialWay.setEnabled(true);
			if (checkControlVaild(netWay)) {
				netWay.setEnabled(true);
			}
			if (checkControlVaild(netWayNonNude)) {
				netWayNonNude.setEnabled(true);
			}
			usbBootrom.setEnabled(true);
		}
		if (checkControlVaild(usbNonNude)) {
			serialWay.setEnabled(true);
			if (checkControlVaild(netWay)) {
				netWay.setEnabled(true);
			}
			if (checkControlVaild(netWayNonNude)) {
				netWayNonNude.setEnabled(true);
			}
			usbNonNude.setEnabled(true);
		}
		if (checkControlVaild(btnJtagAndNet)) {
			serialWay.setEnabled(true);
			if (checkControlVaild(netWay)) {
				netWay.setEnabled(true);
			}
			if (checkControlVaild(netWayNonNude)) {
				netWayNonNude.setEnabled(true);
			}			
			btnJtagAndNet.setEnabled(true);
		}
		if (checkControlVaild(btnJtagAndSerial)) {
			serialWay.setEnabled(true);
			if (checkControlVaild(netWay)) {
				netWay.setEnabled(true);
			}
			if (checkControlVaild(netWayNonNude)) {
				netWayNonNude.setEnabled(true);
			}
			btnJtagAndSerial.setEnabled(true);
		}
		if (checkControlVaild(btnJtag)) {
			serialWay.setEnabled(true);
			if (checkControlVaild(netWay)) {
				netWay.setEnabled(true);
			}
			if (checkControlVaild(netWayNonNude)) {
				netWayNonNude.setEnabled(true);
			}
			btnJtag.setEnabled(true);
		}
		if (checkControlVaild(btnJtagRate)) {
			btnJtagRate.setEnabled(true);
		}
		if (checkControlVaild(btnUsbAndSerial)) {
			btnUsbAndSerial.setEnabled(true);
		}
		if (checkControlVaild(btnGpt)) {
			btnGpt.setEnabled(true);
		}
	}

	/**
	 * True only for a control that exists and is not disposed.
	 */
	private boolean checkControlVaild(Control control) {
		if (control == null || control.isDisposed()) {
			return false;
		}
		return true;
	}

	/**
	 * Always returns the shared PROGRESSMONITORCOMPOSITE monitor.
	 */
	private IFastbootProgressMonitor getProgressMonitor() {
		IFastbootProgressMonitor progressMonitor = null;
		if (progressMonitor == null) {
			progressMonitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
		}

		return progressMonitor;

	}

	/**
	 * Three columns: the serial label and a combo spanning two cells, then the server IP label,
	 * its combo and the Reload button.
	 */
	protected Group createLocalGroup(Composite client) {
		Group localGroup = new Group(client, SWT.NONE);
		localGroup.setText(Messages.FastbootView_LocalPCConfig);
		GridLayout localLayout = new GridLayout(3, false);
		localGroup.setLayout(localLayout);
		GridData localGD = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.FILL_VERTICAL);
		localGD.minimumWidth = 200;
		localGroup.setLayoutData(localGD);

		Label label = toolkit.createLabel(localGroup, Messages.FastbootView_SerialPort);

		GridData gdData = new GridData();
		gdData.widthHint = LABEL_WIDTH_LOCAL_GROUP;
		label.setLayoutData(gdData);

		serialPortCombo = new Combo(localGroup, SWT.READ_ONLY | SWT.BORDER);
		GridData griddata = new GridData();
		griddata.grabExcessVerticalSpace = false;
		griddata.horizontalAlignment = GridData.BEGINNING;
		griddata.minimumWidth = 100;
		griddata.horizontalSpan = 2;
		ToolUtils.setWidthForOS(griddata, SERIAL_WIDTH, SERIAL_WIDTH_LINUX);
		serialPortCombo.setLayoutData(griddata);
		serialPortCombo.setItems(SerialHelper.arraySerialPortsByStr());
		serialPortCombo.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				int index = serialPortCombo.getSelectionIndex();

				// With no selection, the first port is selected and used.
				if (index == -1) {
					serialPortCombo.select(0);
					index = 0;
				}
				String item = serialPortCombo.getItem(index);
				LocalConfig localConfig = getBurnContext().getLocalConfig();
				// The port goes to the preferences even when the context has no local config.
				if (localConfig != null) {
					localConfig.setComPort(item);
				}
				FastbootPreferences.CONFIG.setSerial(item);
				if (ToolUtils.isDebugOn()) {
					getProgressMonitor().infoln("Current Serial port selection: " + item);
				}
			}
		});
		toolkit.adapt(serialPortCombo);

		label = toolkit.createLabel(localGroup, Messages.FastbootView_ServerIP);
		griddata = new GridData();
		griddata.widthHint = LABEL_WIDTH_LOCAL_GROUP;
		label.setLayoutData(griddata);

		this.serverIpCombo = new Combo(localGroup, SWT.READ_ONLY);
		serverIpCombo.setItems(IPUtils.getServerIps());
		griddata = new GridData();
		griddata.grabExcessHorizontalSpace = true;
		griddata.grabExcessVerticalSpace = false;
		griddata.horizontalAlignment = GridData.BEGINNING;
		griddata.horizontalSpan = 1;
		ToolUtils.setWidthForOS(griddata, SERIAL_WIDTH, SERIAL_WIDTH_LINUX);
		serverIpCombo.setLayoutData(griddata);

		serverIpCombo.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				handleReloadBoardConfig();
			}
		});
		toolkit.adapt(serverIpCombo);

		this.reloadButton = toolkit.createButton(localGroup, Messages.FastbootView_Reload,  SWT.PUSH);

		reloadButton.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {

				// Check serverIpCombo validity
				if ((serverIpCombo != null) && (!serverIpCombo.isDisposed()) && (serverIpCombo.isEnabled())) {
					handleReloadServerIP();
				}
				// Avoid process serialPortItems when the control is invalid
				if ((serialPortCombo != null) && (!serialPortCombo.isDisposed())) {
					int lastSelectIndex = serialPortCombo.getSelectionIndex();
					serialPortCombo.setItems(SerialHelper.arraySerialPortsByStr());
					// The earlier index is kept if it is still inside the new list, or else 0 is
					// used: an index of 3 with a new list of two ports becomes 0.
					if ((lastSelectIndex < 0) || (lastSelectIndex >= serialPortCombo.getItemCount())) {
						lastSelectIndex = 0;
					}
					serialPortCombo.select(lastSelectIndex);
					String item = serialPortCombo.getItem(lastSelectIndex);
					getBurnContext().getLocalConfig().setComPort(item);
					FastbootPreferences.CONFIG.setSerial(item);
					if (ToolUtils.isDebugOn()) {
						getProgressMonitor().infoln("Current Serial port selection: " + item);
					}
				}
				// Always runs last, so the board addresses are derived again from the selected
				// server IP.
				handleReloadBoardConfig();
			}
		});

		griddata = new GridData();
		griddata.widthHint = BUTTON_WIDTH;
		this.reloadButton.setLayoutData(griddata);

		return localGroup;
	}

	/**
	 * Selects and stores the first address found. An empty list leaves no selection and the stored
	 * server IP unchanged.
	 */
	protected void handleReloadServerIP() {
		String[] serverIps = IPUtils.getServerIps();
		serverIpCombo.setItems(serverIps);
		if (serverIps.length > 0) {
			serverIpCombo.select(0);
			getBurnContext().getLocalConfig().setServerIp(serverIps[0]);
			FastbootPreferences.CONFIG.setServerIP(serverIps[0]);
		}
	}

	/**
	 * Board defaults come from the selected server IP by replacing its last octet: a.b.c.d gives
	 * the IP a.b.c.0 and the gateway a.b.c.1. If a PC adapter has exactly that IP, the adapter's
	 * mask and gateway are used with the default IP. Otherwise the defaults are used and the
	 * subnet mask is left as it was. With no selection, nothing changes.
	 */
	protected void handleReloadBoardConfig() {
		int index = serverIpCombo.getSelectionIndex();
		if (index < 0) {
			return;
		}
		String item = serverIpCombo.getItem(index);
		getBurnContext().getLocalConfig().setServerIp(item);
		FastbootPreferences.CONFIG.setServerIP(item);

		String defaultIp = "0.0.0.0";
		String defaultGateway = "0.0.0.0";
		
		if (item.lastIndexOf(".") > 0) {
			defaultIp = item.substring(0, item.lastIndexOf(".")) + ".0";
			defaultGateway = item.substring(0, item.lastIndexOf(".")) + ".1";
		}

		List<PCNetworkInfo> pcNetworkInfos = IPUtils.getPcNetworkInfoList();
		// The cached adapter list is preferred, and a fresh query runs only when it is null or
		// empty.
		if ((pcNetworkInfos == null) || (pcNetworkInfos.size() <= 0)) {
			pcNetworkInfos = IPUtils.getPCNetworkInfo();
		}

		boolean isEquals = false;
		if (pcNetworkInfos != null) {
			for (int i = 0; i < pcNetworkInfos.size(); i++) {
				PCNetworkInfo pcNetworkInfo = pcNetworkInfos.get(i);
				String pcIp = pcNetworkInfo.getIp();
				String pcGateway = pcNetworkInfo.getGateway();
				String pcSubnetMask = pcNetworkInfo.getSubnetMask();

				if (item.equalsIgnoreCase(pcIp)) {
					isEquals = true;
					ipAddressEditor.setAddress(defaultIp);
					subnetMaskEditor.setAddress(pcSubnetMask);
					gatewayEditor.setAddress(pcGateway);
					getBurnContext().getBoardConfig().setIp(defaultIp);
					getBurnContext().getBoardConfig().setGateway(pcGateway);
					getBurnContext().getBoardConfig().setSubnetMask(pcSubnetMask);
					FastbootPreferences.CONFIG.setClientIP(defaultIp);
					FastbootPreferences.CONFIG.setClientGateway(pcGateway);
					FastbootPreferences.CONFIG.setClientNetmask(pcSubnetMask);
				}
			}
		}
		// No matching network info: fall back to the defaults
		if (!isEquals) {
			ipAddressEditor.setAddress(defaultIp);
			gatewayEditor.setAddress(defaultGateway);
			getBurnContext().getBoardConfig().setIp(defaultIp);
			getBurnContext().getBoardConfig().setGateway(defaultGateway);
			FastbootPreferences.CONFIG.setClientIP(defaultIp);
			FastbootPreferences.CONFIG.setClientGateway(defaultGateway);
		}
	}

	/**
	 * Skipped until the transfer-way group has been built.
	 */
	private void enableTransferWaySelection() {
		if (serialWay != null && !serialWay.isDisposed()) {
			updateUIEnableAndSelections();
		}

	}

	/**
	 * The MAC editor stands for the whole group: the other editors and the server IP combo are
	 * used without checks once it exists.
	 */
	private void enableBoardConfig(boolean b) {
		if ((macAddressEditor != null) && (!macAddressEditor.isDisposed())) {
			macAddressEditor.setEnabled(b);
			ipAddressEditor.setEnabled(b);
			subnetMaskEditor.setEnabled(b);
			gatewayEditor.setEnabled(b);
			serverIpCombo.setEnabled(b);
			if (usb2EtherNet != null && !usb2EtherNet.isDisposed()) {
				usb2EtherNet.setEnabled(b);
			}

			// Disable the SerialPortCombo for JTAG ways unless the chip supports JTAG serial
			if (!isSupportJTAGSerial()) {
				TransferWay transferWay = getBurnContext().getTransferWay();
				// Enabling does not touch the serial combo. This only disables it, for the JTAG
				// and JTAGAndNet ways on chips without JTAG serial support.
				if (transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet) {
					serialPortCombo.setEnabled(false);
				}
			}
		}
	}

	public static BurnContext getBurnContext() {
		return burnContext;
	}

	/**
	 * Only the Net, Serial and USB-to-Ethernet radios are synced here. The other radios get their
	 * state from the update methods.
	 */
	private void refreshAll() {
		if (burnContext != null) {
			if (netWay != null && !netWay.isDisposed()) {
				netWay.setSelection(burnContext.getTransferWay() == TransferWay.Net);
			}
			serialWay.setSelection(burnContext.getTransferWay() == TransferWay.Serial);
			if (usb2ethWay != null && !usb2ethWay.isDisposed()) {
				usb2ethWay.setSelection(burnContext.getTransferWay() == TransferWay.UsbTransNet);
			}
		}
		refreshLocalConfig();
		refreshTransferConfig();
		refreshBoardConfig();
	}

	/**
	 * The serial combo is disabled while the USB bootrom or USB non-nude radio is selected. For
	 * Branch14_B series chips its state is left alone. The board editors are then refreshed if a
	 * context exists.
	 */
	private void refreshTransferConfig() {
		if (!serialPortCombo.isDisposed()) {
			if (!isBranch14_BSeries()) {
				serialPortCombo.setEnabled((usbBootrom == null || usbBootrom.isDisposed() || !usbBootrom.getSelection())
						&& (usbNonNude == null || usbNonNude.isDisposed() || !usbNonNude.getSelection()));

			}
		}

		if (burnContext == null)
			return;
		refreshBoardConfigEnable();
	}

	/**
	 * True for checker, board-checker and merge burners, which decides the restricted enablement.
	 */
	private boolean isSerialSupportOnly() {
		if (currentBurn instanceof IChecker || currentBurn instanceof ICheckerBoard
				|| currentBurn instanceof IMergeBurner) {
			return true;
		}
		return false;
	}

	/**
	 * The board network editors are enabled only for a network transfer way on a tab that is not
	 * serial-only: Net on a partition tab enables them, Serial or a checker tab disables them.
	 */
	private void refreshBoardConfigEnable() {
		boolean enabled = !isSerialSupportOnly();
		BurnContext burnContext = getBurnContext();
		if (burnContext != null) {
			TransferWay transferWay = burnContext.getTransferWay();
			boolean needSetupNetWork = (transferWay == TransferWay.NetNonNude
					|| transferWay == TransferWay.Net
					|| transferWay == TransferWay.UsbTransNet
					|| transferWay == TransferWay.JTAGAndNet);
			enableBoardConfig(enabled && needSetupNetWork);
		}
	}

	private void refreshBoardConfig() {
		if (burnContext == null)
			return;

		BoardConfig boardConfig = burnContext.getBoardConfig();
		if (boardConfig == null) {
			return;
		}
		if (macAddressEditor != null && !macAddressEditor.isDisposed()) {
			String mac = boardConfig.getMac();

			// A missing MAC clears the editor instead of passing null to it.
			macAddressEditor.setText(mac == null ? "" : mac);
		}
		if (ipAddressEditor != null && !ipAddressEditor.isDisposed()) {
			ipAddressEditor.setAddress(boardConfig.getIp());
		}
		if (subnetMaskEditor != null && !subnetMaskEditor.isDisposed()) {
			subnetMaskEditor.setAddress(boardConfig.getSubnetMask());
		}
		if (gatewayEditor != null && !gatewayEditor.isDisposed()) {
			gatewayEditor.setAddress(boardConfig.getGateway());
		}
	}

	/**
	 * Applies the stored local config to the combos. An empty port selects the first item and
	 * writes it back, and a stored port that is not in the list leaves the selection as it is. A
	 * null server IP selects the first item, and a stored one that is found is selected and saved
	 * to the preferences.
	 */
	private void refreshLocalConfig() {
		if (burnContext == null)
			return;
		LocalConfig localConfig = burnContext.getLocalConfig();
		if (localConfig == null) {
			return;
		}
		if (serialPortCombo != null && !serialPortCombo.isDisposed()) {
			String serialPort = localConfig.getComPort();
			if (serialPort == null || serialPort.trim().length() == 0) {
				if (serialPortCombo.getItemCount() > 0) {
					serialPortCombo.select(0);
					localConfig.setComPort(serialPortCombo.getText());
				}
			} else {
				int index = serialPortCombo.indexOf(serialPort);
				if (index > -1) {
					if (serialPortCombo.getItemCount() > index) {
						serialPortCombo.select(index);
					}
				}
			}
		}

		if (serverIpCombo != null && !serverIpCombo.isDisposed()) {
			String serverIp = localConfig.getServerIp();
			if (serverIp != null) {
				int index = serverIpCombo.indexOf(serverIp);
				if (index > -1) {
					if (index < serverIpCombo.getItemCount()) {
						serverIpCombo.select(index);
						FastbootPreferences.CONFIG.setServerIP(serverIp);
					}
				}
			} else {
				if (serverIpCombo.getItemCount() > 0) {
					serverIpCombo.select(0);
					localConfig.setServerIp(serverIpCombo.getItem(0));
				}
			}
		}

	}

	public void setFocus() {
		control.setFocus();

	}

	/**
	 * Asks each registered saveable in turn. A CANCEL (2) answer stops at once and returns it,
	 * without firing a dirty event. Otherwise the last answer is returned, or DEFAULT (3) when
	 * there are no saveables.
	 */
	public int handleSave(boolean canCancel) {
		int promptToSave = 3;
		HashSet<ISaveable> saveables = Activator.getDefault().getSaveables();
		for (ISaveable iSaveable : saveables) {
			promptToSave = iSaveable.promptToSave(canCancel);
			if (promptToSave == 2) {
				return promptToSave;
			}
		}
		firePropertyChange(ISaveablePart2.PROP_DIRTY);
		return promptToSave;
	}

	@Override
	public void dispose() {
		if (deviceManager != null) {
			deviceManager.removeDeviceChangedListener(this);
		}
		IWorkbenchWindow workbenchWindow = getViewSite().getPage().getWorkbenchWindow();
		if (workbenchWindow != null) {
			workbenchWindow.removePerspectiveListener(this);
			workbenchWindow.getShell().removeControlListener(this);
		}

		BurnContext burnContext = getBurnContext();
		if (burnContext != null) {
			TransferWay transferWay = burnContext.getTransferWay();
			boolean isI2C = (transferWay == TransferWay.Usb2I2c || transferWay == TransferWay.I2CBootrom);
			boolean isUsb = (transferWay == TransferWay.USBBootrom || transferWay == TransferWay.USBNonNude
					|| transferWay == TransferWay.UsbAndSerial);
			boolean isJtag = (transferWay == TransferWay.JTAG || transferWay == TransferWay.JTAGAndNet
					|| transferWay == TransferWay.JTAGAndSerial);
			if (isI2C) {
				I2cCommand.I2cCloseChannel();
			} else if (isUsb) {
				CallLibUSBWorker.closeUsb(transferWay);
			} else if (isJtag) {
				CallLibJTAGWorker.releaseJtag();
			}
		}
		// Invoke ToolStatistics
		ToolStatistics.INSTANCE.logToolFinish("BurnTool");

		super.dispose();
	}

	public void doSave(IProgressMonitor monitor) {

	}

	public void doSaveAs() {

	}

	public boolean isDirty() {

		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public boolean isSaveOnCloseNeeded() {
		return false;
	}

	/**
	 * Returns CANCEL while the activator holds an event, so the workbench does not close the view
	 * without asking, and DEFAULT otherwise.
	 */
	public int promptToSaveOnClose() {
		FastbootEvent event = Activator.getDefault().getEvent();
		if (event != null) {
			return ISaveablePart2.CANCEL;
		} else {
			return ISaveablePart2.DEFAULT;
		}
	}

	/**
	 * Used after a GPT toggle. The old tabs and folder are disposed and a new folder is built from
	 * the current context.
	 */
	private void refreshTab() {
		if (tabFolder != null && !tabFolder.isDisposed()) {
			Control[] tabList = tabFolder.getTabList();
			for (int i = 0; i < tabList.length; i++) {
				tabList[i].dispose();
			}
			tabFolder.dispose();
			tabFolder = createBurnTab(control);
			control.layout();
			control.getParent().layout();
		}
	}

	@Override
	public void deviceChanged(final IDeviceSetting device) {
		if (device == deviceSetting) {
			return;
		}

		this.handleSave(false);
		BurnState.INSTANCE.promptToSave(false);

		boolean inDebugMode = ToolUtils.isCmdLine();
		if (inDebugMode) {
			System.out.println(
					"==============" + FastbootView.class.getSimpleName() + ".deviceChanged(IDeviceSetting)============");
			System.out.println(device.getName());
		}
		if (tabFolder != null && !tabFolder.isDisposed()) {
			Control[] tabList = tabFolder.getTabList();
			for (int i = 0; i < tabList.length; i++) {
				tabList[i].dispose();
			}
			tabFolder.dispose();
		}
		deviceSetting = device;
		if (device == null) {
			return;
		}
		setBurnContext(deviceSetting.getBurnContext());
		if (control == null) {
			return;
		}

		tabFolder = createBurnTab(control);
		control.layout();
		control.getParent().layout();

		if (devices != null) {
			devices.setText(deviceSetting.getName());
		}

		if (burnContext != null) {

			if (netWay != null && !netWay.isDisposed()) {
				netWay.setSelection(burnContext.getTransferWay() == TransferWay.Net);
			}

			if (netWayNonNude != null && !netWayNonNude.isDisposed()) {
				netWayNonNude.setSelection(burnContext.getTransferWay() == TransferWay.NetNonNude);
			}

			// Re-runs every capability update, so radios are created or disposed for the new chip
			// and default ways are picked.
			updateUiButton();

            // Check net and it setting to default,default as net way
            setSelectionTransferWay();
            refreshLocalConfig();

        } else {
            if (usb2ethWay != null) {
                usb2ethWay.setVisible(false);
            }
        }

		updateUIStateForDeviceChanged();

	}

    /**
     * Syncs only the first existing radio in this order: USB-to-Ethernet, USB bootrom, JTAGAndNet,
     * JTAGAndSerial, JTAG, Serial. Net becomes the way only when even the Serial radio is missing.
     * The UsbAndSerial and GPT radios are synced on their own afterwards.
     */
    public void setSelectionTransferWay() {
        if (checkControlVaild(usb2ethWay)) {
            usb2ethWay.setSelection(burnContext.getTransferWay() == TransferWay.UsbTransNet);
        } else if (checkControlVaild(usbBootrom)) {
            usbBootrom.setSelection(burnContext.getTransferWay() == TransferWay.USBBootrom);
        } else if (checkControlVaild(btnJtagAndNet)) {
            btnJtagAndNet.setSelection(burnContext.getTransferWay() == TransferWay.JTAGAndNet);
        } else if (checkControlVaild(btnJtagAndSerial)) {
            btnJtagAndSerial.setSelection(burnContext.getTransferWay() == TransferWay.JTAGAndSerial);
        } else if (checkControlVaild(btnJtag)) {
            btnJtag.setSelection(burnContext.getTransferWay() == TransferWay.JTAG);
        } else if (checkControlVaild(serialWay)) {
            serialWay.setSelection(burnContext.getTransferWay() == TransferWay.Serial);
        } else {
            burnContext.setTransferWay(TransferWay.Net);
            if (netWay != null && !netWay.isDisposed()) {
                netWay.setSelection(burnContext.getTransferWay() == TransferWay.Net);
            }
        }    

        if (checkControlVaild(btnUsbAndSerial)) {
            btnUsbAndSerial.setSelection(burnContext.getTransferWay() == TransferWay.UsbAndSerial);
        }

        if (checkControlVaild(btnGpt)) {
            btnGpt.setSelection(burnContext.getTransferWay() == TransferWay.GPT);
        }
    }

	/**
	 * The call order decides the default way, because each supported update may set the transfer
	 * way and the last one wins. JTAG runs before JTAGAndNet, so a chip with both ends up with
	 * JTAGAndNet unless a net radio takes over. The Serial radio is shown again unless the chip is
	 * a Branch14_B series chip or both JTAGAndNet and JTAGAndSerial radios exist.
	 */
	public void updateUiButton() {
		
		serialWay.setSelection(burnContext.getTransferWay() == TransferWay.Serial);
		updateNetBtn(transferWayGroup);
        updateNetWayNonNude(transferWayGroup);
		updateUsb2ethBtn(transferWayGroup);
		updateUart2Compress(transferWayGroup);
		updateI2cBootrom(transferWayGroup);
		updateUsb2I2c(transferWayGroup);
		updateUsbNonNude(transferWayGroup);
		updateJTAG(transferWayGroup);
		updateJTAGAndSerial(transferWayGroup);
        updateUsbAndSerial(transferWayGroup);
		updateJTAGAndNet(transferWayGroup);
		updateGpt(transferWayGroup);
		
		if (!isBranch14_BSeries()
				&& !((checkControlVaild(btnJtagAndNet)) && (checkControlVaild(btnJtagAndSerial)))) {
			if (checkControlVaild(serialWay)) {
				serialWay.setVisible(true);
			}
		}
	}

	/**
	 * A JTAG-capable chip always gets a fresh frequency group, so its combo lists the new chip's
	 * table. The new group is added after the client's other children. For other chips the group
	 * is removed. The USB-to-Ethernet check box is updated last.
	 */
	private void updateUIJtagDeviceChanged() {
		if (isSupportJTag()) {
			if (JtagRateGroup != null && !JtagRateGroup.isDisposed()) {
				JtagRateGroup.dispose();
				JtagRateGroup = createJtagRateGroup(client);
				client.layout();
			} else {
				JtagRateGroup = createJtagRateGroup(client);
				client.layout();
			}

		} else {
			if (JtagRateGroup != null && !JtagRateGroup.isDisposed()) {
				JtagRateGroup.dispose();
				client.layout();
			}
		}
		updateUsb2EtherNet();
	}

	private void updateUIStateForDeviceChanged() {

		updateUIJtagDeviceChanged();
		// No gateway editor means the board group was never built, so there is nothing to enable
		// or sync.
		boolean gateWay = this.gatewayEditor == null || this.gatewayEditor.isDisposed();
		if (gateWay) {
			return;
		}
		// Same split as updateUIEnableAndSelections. This restricted path, unlike
		// updateUIEnableSerial, does not enable NetNonNude again, and it enables the frequency
		// combo only together with the JTAG radio.
		boolean isUart2Compress = isSerialSupportOnly() && (uart2Compress == null || uart2Compress.isDisposed());

		if (isUart2Compress) {
			serialWay.setEnabled(false);
			if (checkControlVaild(netWay)) {
				netWay.setEnabled(false);
			}
			if (checkControlVaild(netWayNonNude)) {
				netWayNonNude.setEnabled(false);
			}
			if (checkControlVaild(usb2ethWay)) {
				usb2ethWay.setEnabled(false);
			}
			if (checkControlVaild(uart2Compress)) {
				uart2Compress.setEnabled(false);
			}
			if (checkControlVaild(usb2I2c)) {
				usb2I2c.setEnabled(false);
			}
			if (checkControlVaild(i2cBootrom)) {
				i2cBootrom.setEnabled(false);
			}
			if (checkControlVaild(usbBootrom)) {
				serialWay.setEnabled(true);
				boolean isNetWay = netWay != null && !netWay.isDisposed();
				if (isNetWay) {
					netWay.setEnabled(true);
				}
				usbBootrom.setEnabled(true);
			}
			if (checkControlVaild(usbNonNude)) {
				serialWay.setEnabled(true);
				if (checkControlVaild(netWay)) {
					netWay.setEnabled(true);
				}
				usbNonNude.setEnabled(true);
			}
			if (checkControlVaild(btnJtagAndNet)) {
				serialWay.setEnabled(true);
				if (checkControlVaild(netWay)) {
					netWay.setEnabled(true);
				}
				btnJtagAndNet.setEnabled(true);
			}
			if (checkControlVaild(btnJtagAndSerial)) {
				serialWay.setEnabled(true);
				if (checkControlVaild(netWay)) {
					netWay.setEnabled(true);
				}
				btnJtagAndSerial.setEnabled(true);
			}
			if (checkControlVaild(btnJtag)) {
				serialWay.setEnabled(true);
				if (checkControlVaild(netWay)) {
					netWay.setEnabled(true);
				}
				btnJtag.setEnabled(true);
				btnJtagRate.setEnabled(true);
			}
		} else {
			if (checkControlVaild(netWay)) {
				netWay.setEnabled(true);
			}
			if (checkControlVaild(netWayNonNude)) {
				netWayNonNude.setEnabled(true);
			}
			serialWay.setEnabled(true);
			if (checkControlVaild(usb2ethWay)) {
				usb2ethWay.setEnabled(true);
			}
			if (checkControlVaild(uart2Compress)) {
				uart2Compress.setEnabled(true);
			}
			if (checkControlVaild(usb2I2c)) {
				usb2I2c.setEnabled(true);
			}
			if (checkControlVaild(i2cBootrom)) {
				i2cBootrom.setEnabled(true);
			}
			if (checkControlVaild(usbBootrom)) {
				usbBootrom.setEnabled(true);
			}
			if (checkControlVaild(usbNonNude)) {
				usbNonNude.setEnabled(true);
			}
			if (checkControlVaild(btnJtagAndNet)) {
				btnJtagAndNet.setEnabled(true);
			}
			if (checkControlVaild(btnJtagAndSerial)) {
				btnJtagAndSerial.setEnabled(true);
			}
			if (checkControlVaild(btnJtag)) {
				btnJtag.setEnabled(true);
			}
			if (checkControlVaild(btnJtagRate)) {
				btnJtagRate.setEnabled(true);
			}
		}
		refreshBoardConfigEnable();
		if (burnContext == null) {
			return;
		}
		TransferWay transferWay = burnContext.getTransferWay();

		serialWay.setSelection(transferWay == TransferWay.Serial);
		// Any chip with a Uart2Compress radio starts on the Serial way.
		if (checkControlVaild(uart2Compress)) {
			serialWay.setSelection(true);
			burnContext.setTransferWay(TransferWay.Serial);
			transferWay = TransferWay.Serial;
		}
		if (checkControlVaild(netWay)) {
			netWay.setSelection(transferWay == TransferWay.Net);
		}
		if (checkControlVaild(usb2ethWay)) {
			usb2ethWay.setSelection(transferWay == TransferWay.UsbTransNet);
		}

		// Copies what the widgets show back into the new context, so the fresh local and board
		// configs match the screen.
		LocalConfig localConfig = burnContext.getLocalConfig();
		localConfig.setComPort(serialPortCombo.getText());
		localConfig.setServerIp(serverIpCombo.getText());

		BoardConfig boardConfig = burnContext.getBoardConfig();
		boardConfig.setIp(ipAddressEditor.getDisplayAddress());
		boardConfig.setMac(macAddressEditor.getDisplayText());
		boardConfig.setSubnetMask(subnetMaskEditor.getDisplayAddress());
		boardConfig.setGateway(gatewayEditor.getDisplayAddress());
	}

	/**
	 * Null or blank names are ignored. An invalid device is reported, but the change still goes
	 * ahead. The chip type and the light-debug setting are loaded first, and the light view is
	 * shown or hidden to match before the device is applied.
	 */
	public void deviceChanged(String deviceName) {
		if (deviceName == null) {
			return;
		}
		if (deviceName != null && deviceName.trim().length() == 0) {
			return;
		}
		UnknownDevice ud = new UnknownDevice(deviceName);
		if (!ud.isValid()) {
			// report the unsupported device but go on
			MessageDialog.openError(getSite().getShell(), Messages.FASTBOOT_ERROR_Title,
					Messages.FastbootView_Unsupported_Device);
		}

		setCurrentChipType(ud.queryForString("TYPE"));
		if (ToolUtils.isDebugOn()) {
			IFastbootProgressMonitor monitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
			monitor.println("chip Name: " + deviceName + "\n");
			monitor.println("chip Type: " + currentChipType + "\n");
		}
		UnknownDevice.loadLightDebug(deviceName);

		if (UnknownDevice.isOpenLightDebug()) {
			IWorkbench iWorkbench = PlatformUI.getWorkbench();
			IWorkbenchWindow window = iWorkbench.getActiveWorkbenchWindow();
			FastbootView.showConsole(window);
		} else {
			IWorkbench iWorkbench = PlatformUI.getWorkbench();
			IWorkbenchWindow window = iWorkbench.getActiveWorkbenchWindow();
			FastbootView.hideConsole(window);
		}
		deviceChanged(ud);
	}

	/**
	 * Hiding is posted to the display thread. With a null window, the active window is used, and
	 * nothing happens without a window or page.
	 */
	public static void hideConsole(IWorkbenchWindow window) {
		if (window == null) {
			IWorkbench workbench = PlatformUI.getWorkbench();
			window = workbench.getActiveWorkbenchWindow();
		}
		if (window != null) {
			final IWorkbenchPage page = window.getActivePage();
			if (page != null) {
				final IViewPart console = page.findView("com.quanenix.burn.views.LightView");
				window.getWorkbench().getDisplay().asyncExec(new Runnable() {
					public void run() {
						page.hideView(console);
					}
				});
			}
		}
	}

	/**
	 * The light view is shown only while the Fastboot perspective is active, and a
	 * PartInitException is ignored.
	 */
	public static void showConsole(IWorkbenchWindow window) {
		if (window == null) {
			IWorkbench workbench = PlatformUI.getWorkbench();
			window = workbench.getActiveWorkbenchWindow();
		}
		if (window != null) {
			final IWorkbenchPage page = window.getActivePage();
			if (page != null) {
				IPerspectiveDescriptor perspective = page.getPerspective();
				boolean isNeedShow = perspective.getId().equals(FastbootPerspective.FASTBOOT_PERSPECTIVE_ID);
				if (isNeedShow) {
					window.getWorkbench().getDisplay().asyncExec(new Runnable() {
						public void run() {
							try {
								page.showView(LightView.ID);
							} catch (PartInitException e) {
							}
						}
					});
				}
			}
		}
	}

	public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
		// The console is displayed on every activation. The device is reloaded only when the view
		// is built and the manager's current device differs from currentChip.
		if (FastbootPerspective.class.getName().equals(perspective.getId())) {
			FastbootConsoleFactory.displayConsole();
			if (deviceManager == null || control == null) {
				return;
			}
			boolean inDebugMode = ToolUtils.isCmdLine();
			if (inDebugMode) {
				System.out.println("=============" + FastbootView.class.getSimpleName() + ".perspectiveActivated()"
						+ "=============");
			}
			String currentDevice = deviceManager.getCurrentDevice();
			if (java.util.Objects.equals(currentChip, currentDevice)) {
				return;
			}
			deviceChanged(deviceManager.findChipByName(currentDevice));
			// Recorded even when findChipByName returned null and nothing was applied, so later
			// activations will not retry the same name.
			setCurrentChip(currentDevice);

		}
	}

	/**
	 * Null chips and the chip already applied are ignored. The elapsed time is printed in the
	 * finally block, so it also appears when applying fails.
	 */
	public void deviceChanged(Chip chip) {
		boolean inDebugMode = ToolUtils.isCmdLine();
		if (inDebugMode) {
			System.out.println(
					"==========" + FastbootView.class.getSimpleName() + ".deviceChanged(Chip)==============");
		}
		if (chip == null) {
			return;
		}
		if (inDebugMode) {
			System.out.println("currentChip =" + currentChip + "\tnewChip=" + chip.getName());
		}

		if (currentChip != null && currentChip.equals(chip.getName())) {
			return;
		}

		long currentTimeMillis = System.currentTimeMillis();
		try {
			setCurrentChip(chip.getName());
			deviceChanged(chip.getName());

		} finally {
			if (ToolUtils.isCmdLine()) {
				System.out.println("---BurnTool---deviceChanged(Chip) Time=\t"
						+ (System.currentTimeMillis() - currentTimeMillis) + "ms");
			}

		}
	}

	@Override
	public void perspectiveOpened(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
	}

	@Override
	public void perspectiveClosed(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
		// Closing the Fastboot perspective prompts BurnState without allowing cancel.
		if (perspective.getId().equals(FastbootPerspective.class.getName())) {
			BurnState.INSTANCE.promptToSave(false);
		}

	}

	@Override
	public void perspectiveDeactivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
	}

	@Override
	public void perspectiveSavedAs(IWorkbenchPage page, IPerspectiveDescriptor oldPerspective,
			IPerspectiveDescriptor newPerspective) {
	}

	@Override
	public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective,
			IWorkbenchPartReference partRef, String changeId) {
	}

	@Override
	public void perspectivePreDeactivate(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
		// Saveables get a chance to save before the Fastboot perspective is left.
		if (perspective.getId().equals(FastbootPerspective.class.getName())) {
			handleSave(false);
		}
	}

	@Override
	public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
	}

	@Override
	public void expansionStateChanging(ExpansionEvent e) {
	}

	@Override
	public void expansionStateChanged(ExpansionEvent e) {
		// e.getState() is true for an expand, which selects the height rule in refreshScollBar.
		refreshScollBar(true, e.getState());

	}

	@Override
	public void controlMoved(ControlEvent e) {
	}

	@Override
	public void controlResized(ControlEvent e) {
		// Posted to run later, after the resize and the layout that follows it have finished, so
		// the sizes used are final.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				refreshScollBar();
			}
		});

	}

	public TabFolder getTabFolder() {
		return tabFolder;
	}

	/**
	 * Like the predicates below, this reads the current chip name from ToolUtils and returns false
	 * when there is none.
	 */
	public static boolean isBranch12Series() {
		String chipName = ToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
		if (chipName.equalsIgnoreCase("Branch12_A") || chipName.equalsIgnoreCase("Branch12_B")) {
			return true;
		}
		return false;
	}

	public static boolean isBRANCH16SICKLESeries() {
		String chipName = ToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
		// A prefix test, so every name starting with BRANCH16SICKLE matches. isBRANCH16SICKLE
		// below uses the same test.
		if (chipName.startsWith("BRANCH16SICKLE")) {
			return true;
		}
		return false;
	}

	public static boolean isBRANCH16SICKLE() {
		String chipName = ToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
		if (chipName.startsWith("BRANCH16SICKLE")) {
			return true;
		}
		return false;
	}

	public static boolean isNeedDownLoadSBLSeries() {
		String chipName = ToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
		// Exact, case-insensitive names only. A variant such as Branch10_AH must be listed on its
		// own.
		boolean supportSBLChip = (chipName.equalsIgnoreCase("Branch10_A") || chipName.equalsIgnoreCase("Branch10_B")
				|| chipName.equalsIgnoreCase("Branch10_AH")
				|| chipName.equalsIgnoreCase("Branch5")
				|| chipName.equalsIgnoreCase("Branch6") || chipName.equalsIgnoreCase("Branch10_C")
				|| chipName.equalsIgnoreCase("Branch9") || chipName.equalsIgnoreCase("Branch7")
				|| chipName.equalsIgnoreCase("Branch11_B") || chipName.equalsIgnoreCase("Branch3_D")
				|| chipName.equalsIgnoreCase("Branch3_DH") || chipName.equalsIgnoreCase("Branch8"));
		if (supportSBLChip) {
			return true;
		}
		return false;
	}

	/**
	 * A null or unlisted name gives BRANCH1_A, and Branch4 maps to BRANCH1. These four are the
	 * only types ever returned.
	 */
	public static EJtagChipType getJtagChipTypeByChipName() {
		String chipName = ToolUtils.getChipName();
		if (chipName == null) {
			return EJtagChipType.BRANCH1_A;
		}
		boolean isBranch3 = chipName.equalsIgnoreCase("Branch3");
		boolean isBRANCH1 = chipName.equalsIgnoreCase("BRANCH1") || chipName.equalsIgnoreCase("Branch4");
		boolean isBranch3SPEAR = chipName.equalsIgnoreCase("Branch3SPEAR");
		if (isBranch3) {
			return EJtagChipType.Branch3;
		} else if (isBRANCH1) {
			return EJtagChipType.BRANCH1;
		} else if (isBranch3SPEAR) {
			return EJtagChipType.Branch3SPEAR;
		} else {
			return EJtagChipType.BRANCH1_A;
		}
	}

    public static boolean isBranch11_ASeries() {
        String chipName = ToolUtils.getChipName();
        if (chipName == null) {
            return false;
        }
        return (chipName.equalsIgnoreCase("Branch11_A"));
    }

    public static boolean isBranch14_BSeries() {
        String chipName = ToolUtils.getChipName();
        if (chipName == null) {
            return false;
        }
        // Branch14_C counts as part of this series, but isSupportJTAGSerial does not include it.
        if (chipName.equalsIgnoreCase("Branch14_B") || chipName.equalsIgnoreCase("Branch14_D")|| chipName.equalsIgnoreCase("Branch14_C")) {
            return true;
        }
        return false;
    }    
	
	public static boolean isBranch4SWORDSeries() {
		String chipName = ToolUtils.getChipName();
        if (chipName == null) {
            return false;
        }
        return (chipName.equalsIgnoreCase("Branch4SWORD"));
	}

	public static boolean isBRANCH1_ASeries() {
		String chipName = ToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
		if (chipName.equalsIgnoreCase("BRANCH1_A") || chipName.equalsIgnoreCase("Branch3_C")
				|| chipName.equalsIgnoreCase("BRANCH1_B") || chipName.equalsIgnoreCase("Branch3")
				|| chipName.equalsIgnoreCase("BRANCH1") || chipName.equalsIgnoreCase("Branch3SPEAR")
				|| chipName.equalsIgnoreCase("Branch4")) {
			return true;
		}
		return false;
	}

	public static boolean isBranch3_B_CA_N_Series() {
		String chipName = ToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
		return (chipName.equalsIgnoreCase("Branch3_B_CA_N"));
	}

	public static boolean isBranch3_CA_N_Series() {
		String chipName = ToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
		if (chipName.equalsIgnoreCase("Branch3") || chipName.equalsIgnoreCase("BRANCH1")
				|| chipName.equalsIgnoreCase("Branch4")) {
			return true;
		}
		return false;
	}

	public static boolean isBRANCH1_CA_N_Series() {
		String chipName = ToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
		if (chipName.equalsIgnoreCase("BRANCH1") || chipName.equalsIgnoreCase("Branch4")) {
			return true;
		}
		return false;
	}

	/**
	 * Chips listed here keep the serial combo usable on the JTAG and JTAGAndNet ways.
	 */
	public static boolean isSupportJTAGSerial() {
		String chipName = ToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
		boolean returnValue = (chipName.equalsIgnoreCase("Branch3_B_CA_N")
				|| chipName.equalsIgnoreCase("Branch3_A_CA_N") 
				|| chipName.equalsIgnoreCase("Branch14_B")
				|| chipName.equalsIgnoreCase("Branch14_D"));
		if (returnValue) {
			return true;
		}
		return false;
	}

	public static boolean isBranch3_A_CA_N_Series() {
		String chipName = ToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
		if (chipName.equalsIgnoreCase("Branch3_A_CA_N") || chipName.equalsIgnoreCase("Branch3_B_CA_N")
				|| chipName.equalsIgnoreCase("BRANCH1_A") || chipName.equalsIgnoreCase("Branch3")
				|| chipName.equalsIgnoreCase("BRANCH1") || chipName.equalsIgnoreCase("Branch4")) {
			return true;
		}
		return false;
	}

	/**
	 * Decides whether the JTAG frequency group and combo exist for the current chip.
	 */
	public static boolean isSupportJTag() {
		String chipName = ToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
		boolean returnValue = (chipName.equalsIgnoreCase("Branch3_A_CA_N")
				|| chipName.equalsIgnoreCase("Branch3_B_CA_N") || chipName.equalsIgnoreCase("BRANCH1_A")
				|| chipName.equalsIgnoreCase("Branch3") || chipName.equalsIgnoreCase("BRANCH1")
				|| chipName.equalsIgnoreCase("BRANCH1_B") || chipName.equalsIgnoreCase("Branch3_C")
                || chipName.equalsIgnoreCase("Branch14_A") || chipName.equalsIgnoreCase("Branch14_B")
				|| chipName.equalsIgnoreCase("Branch4") || chipName.equalsIgnoreCase("Branch3SPEAR")
				|| chipName.equalsIgnoreCase("Branch14_D")
				|| chipName.equalsIgnoreCase("Branch14_C"));
		if (returnValue) {
			return true;
		}
		return false;
	}

	public static boolean isBranch14Series() {
		String chipName = ToolUtils.getChipName();
		if (chipName == null) {
			return false;
		}
		if (chipName.startsWith("Branch14")) {
			return true;
		}
		return false;
	}

	public static boolean isSupportUfsSeries() {
		// Needs a non-null burn context whose device setting is an UnknownDevice, or the call
		// throws.
		return ((UnknownDevice) burnContext.getDeviceSetting()).isSupportUfs();
	}

	public static boolean isSupportSsdSeries() {
		if (burnContext.getDeviceSetting() instanceof UnknownDevice) {
			return ((UnknownDevice) burnContext.getDeviceSetting()).isSupportSsd();
		}
		return false;
	}

	public static boolean isSupportUsbNonNude(TransferWay transferWay) {
		// True only for BRANCH1 or Branch4 chips on the USBNonNude way.
		boolean usbNonNude = isBRANCH1_CA_N_Series() && transferWay == TransferWay.USBNonNude;
		return usbNonNude;
	}

	/**
	 * True for chips burnt through the unified burn library.
	 */
	public static boolean isHiWing510() {
		return new UDProperties(ToolUtils.getChipName()).isTrue("BurnByUnifyLib");
	}

	public static boolean isChipBranchSeries0() {
		return LoaderView.isChipBranchSeries0();
	}

	public static boolean isChipBranchSeries2() {
		return LoaderView.isChipBranchSeries2();
	}

	public static boolean isChipBranchSeries5() {
		return isChipBranchSeries("5");
	}

	public static boolean isChipBranchSeries7() {
		return isChipBranchSeries("7");
	}

	public static boolean isChipBranchSeries9() {
		return isChipBranchSeries("9");
	}

	/**
	 * Series 5, 7 and 9 are listed per chip in its definition ("Series").
	 */
	private static boolean isChipBranchSeries(String series) {
		String list = new UDProperties(ToolUtils.getChipName()).queryForString("Series");
		// The Series property is a comma-separated list of exact items: "5,7" matches "7", but
		// "57" matches neither "5" nor "7".
		return list != null && java.util.Arrays.asList(list.split(",")).contains(series);
	}

	/**
	 * The department (product line) of the burner's chip for the bootrom library.
	 */
	public static int getDepartmentNumber(IBurner burner) {
		// The ProductLine property must name a PRODUCTLINE constant exactly. Enum.valueOf throws
		// IllegalArgumentException for any other name and NullPointerException when the property
		// is missing. The constant's ordinal is returned.
		return ProductLine.PRODUCTLINE.valueOf(
				((UnknownDevice) burner.getBurnContext().getDeviceSetting()).queryForString("ProductLine")).ordinal();
	}

	public static int getChipType(IBurner burner) {
		return ((UnknownDevice) burner.getBurnContext().getDeviceSetting()).getChipType();
	}

	/**
	 * Replaces the shared context that other classes read through getBurnContext.
	 */
	public static void setBurnContext(BurnContext burnContext) {
		FastbootView.burnContext = burnContext;
	}
}
