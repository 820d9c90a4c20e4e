/*
 * Builds an SWT options panel for an SSU package and reads the user's choices back into an
 * SsuPackageOptions object. The constructor creates every widget at once and then hides the whole
 * second level, so at first only the two check boxes are visible. Those boxes, the transfer-mode
 * combo and three private visibility methods decide which rows appear; the symbol-rate row is
 * shared by both boxes. Text fields check their input when they lose focus and show a warning
 * dialog. getInput copies the current widget state into one cached options object.
 */
package com.quanenix.loader.ui.ssu;

import com.quanenix.loader.Messages;
import com.quanenix.loader.util.ssu.SsuPackageOptions;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SsuPackageOptionsInfoGroup {
	/**
	 * Each check box carries an Integer under the "number" key (0 for this one, 1 for the
	 * empty-packet box), which the shared selection listener uses to pick the visibility method to
	 * call.
	 */
	private Button insertLinkedDescriptorBtn;
	private Button insertEmptyPacketBtn;
	private Label transferModeLabel;
	private Combo transferModeCombo;
	private Label upgradetypeLabel;
	private Combo upgradetypeCombo;
	private Label symbolRateLabel;
	private Text symbolRateText;
	private Label validSymbolRateLabel;
	private Text validSymbolRateText;

	private Label mbpsLabel;
	private Label mbpsLabel1;

	// Terrestrial
	private Label centreFrequencyLabel;
	private Text centreFrequencyText;
	private Label centerFrequencyValid;
	private Label bandwidthLabel;
	private Combo bandwidthCombo;
	private Label constellationLabel;
	private Combo constellationCombo;

	// Cable
	private Label cableModulationLabel;
	private Combo cableModulationCombo;
	private Label cableFrequencyLabel;
	private Text cableFrequencyText;
	private Label cableFrequencyGHz;

	// 设置复选框按钮
	private void setSelectButton(final Button btn, Composite group) {
		// One listener serves both check boxes; it tells them apart only by their "number" data,
		// not by which field they are stored in.
		btn.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A button with no "number" data is ignored here, so a new check box must set that
				// data before it is registered.
				if (btn.getData("number") == null) {
					return;
				}

				// A 0 routes to setEnabledInsertLinked and a 1 to setEnabledInsertEmpty; any other
				// number falls through both branches and changes nothing.
				int number = (Integer) btn.getData("number");
				if (btn.getSelection()) {
					if (0 == number) {
						// 选中后，展现选中下级的组件
						setEnabledInsertLinked(true);
					} else if (1 == number) {
						// 选取后，展现选中下级的组件
						setEnabledInsertEmpty(true);
					}
				} else {
					if (0 == number) {
						// 取消选中后，隐藏下级组件
						setEnabledInsertLinked(false);
					} else if (1 == number) {
						// 取消选中后，隐藏下级组件
						setEnabledInsertEmpty(false);
					}
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
	}

	private void setSelectText(Text text, final int number) {
		text.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
			
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
	}

	/**
	 * Every widget exists once the constructor returns, so the getters and getInput can be called
	 * straight away.
	 */
	public SsuPackageOptionsInfoGroup(Composite parent) {
		createControls(parent);
	}

	/**
	 * Lays the parent out as one column of stacked composites: the check-box row, the options row,
	 * then the cable row and the terrestrial row. The final setEnabledAll(false) must run after
	 * all the widgets exist, because it touches every field.
	 */
	private void createControls(Composite group) {
		group.setLayout(new GridLayout(1, false));

		// 布局
		Composite com1 = new Composite(group, SWT.NONE);
		// Three columns leave room for both check boxes on a single line.
		com1.setLayout(new GridLayout(3, false));
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		com1.setLayoutData(gridData);
		// Sets the parent's own GridData; the cable and terrestrial builders call this again, and
		// each call just replaces the previous data.
		fillGridFill(group);

		GridLayout gridLayout = null;

		// 第一行：插入链表描述和插入空包
		insertLinkedDescriptorBtn = new Button(com1, SWT.CHECK);
		insertLinkedDescriptorBtn.setText(Messages.InsertLinkedDescriptor);
		insertLinkedDescriptorBtn.setData("number", 0);
		setSelectButton(insertLinkedDescriptorBtn, group);

		insertEmptyPacketBtn = new Button(com1, SWT.CHECK);
		insertEmptyPacketBtn.setText(Messages.InsertEmptyPacket);
		insertEmptyPacketBtn.setData("number", 1);
		setSelectButton(insertEmptyPacketBtn, group);

		// 第二行(升级方式，载波类型（Cable, Terrestrial），符号率(ksps)， ISO 发布符号率)
		Composite comLayout = new Composite(group, SWT.NONE);
		// Ten controls go into seven columns, so the first seven (upgrade type, transfer mode,
		// symbol rate and its KS/s label) fill one line. The valid-symbol-rate label, text and
		// KS/s wrap onto a second line.
		gridLayout = new GridLayout(7, false);
		gridLayout.horizontalSpacing = 12;
		gridLayout.marginTop = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		comLayout.setLayout(gridLayout);
		// upgradetype->upgradetypeCombo
		upgradetypeLabel = new Label(comLayout, SWT.NONE);
		upgradetypeLabel.setText(Messages.UpgradeType + ":"); //$NON-NLS-1$
		fillHorizontal(upgradetypeLabel);
		upgradetypeCombo = new Combo(comLayout, SWT.READ_ONLY);
		upgradetypeCombo.setItems(new String[] {
				Messages.Undefined,
				Messages.Forcibleupgrade,
				Messages.Nonforcibleupgrade });
		// Starts on the second of the three upgrade-type entries; getUpgradetypeCombo reports this
		// as index 1.
		upgradetypeCombo.select(1);
		fillHorizontal(upgradetypeCombo);
		// 载波类型（Cable, Terrestrial)
		// transferMode->transferModeCombo
		transferModeLabel = new Label(comLayout, SWT.NONE);
		transferModeLabel.setText(Messages.TransferMode + ":"); //$NON-NLS-1$
		fillHorizontal(transferModeLabel);
		transferModeCombo = new Combo(comLayout, SWT.READ_ONLY);
		transferModeCombo
				.setItems(new String[] { Messages.Cable, Messages.Terrestrial });
		// Index 0 is Cable. This default decides which carrier row setEnabledInsertLinked shows
		// the first time the linked-descriptor box is ticked.
		transferModeCombo.select(0);
		fillHorizontal(transferModeCombo);
		transferModeCombo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Both branches make the same call, so choosing an entry shows the matching
				// carrier row and hides the other one. Only indexes 0 and 1 exist in this combo.
				if (transferModeCombo.getSelectionIndex() == 0) {
					setTransferModeSelect(transferModeCombo.getSelectionIndex(), true);
				}else if (transferModeCombo.getSelectionIndex() == 1) {
					setTransferModeSelect(transferModeCombo.getSelectionIndex(), true);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		
		// Only fractionalBits affects validation: it caps the digits allowed after the decimal
		// point at four. integerBits is passed along but never read by the validator.
		int integerBits = 3;
		int fractionalBits = 4;

		// 符号率(ksps)->symbolRateText
		symbolRateLabel = new Label(comLayout, SWT.LEFT);
		symbolRateLabel.setText(Messages.SymbolRate + ":"); //$NON-NLS-1$
		fillHorizontal(symbolRateLabel, 310);

		symbolRateText = new Text(comLayout, SWT.CENTER | SWT.SINGLE | SWT.BORDER);
		symbolRateText.setText("6875");
		// Five characters fit the largest accepted value, 99999. A decimal such as "1000.5" cannot
		// be typed in full.
		symbolRateText.setTextLimit(5);
		// The range check parses the text as a double, but getSymbolRateText uses
		// Integer.parseInt. Text like "2000.5" would pass here yet be read back as 0.
		setVerifyIntText(symbolRateText, Messages.SymbolRate, 1000, 99999,integerBits,fractionalBits);
		fillHorizontal(symbolRateText, 50);
		setSelectText(symbolRateText, 0);
		mbpsLabel = new Label(comLayout, SWT.CENTER);
		mbpsLabel.setText("KS/s");
		fillHorizontal(mbpsLabel, 50);

		// ISO 发布符号率->validSymbolRateText
		validSymbolRateLabel = new Label(comLayout, SWT.LEFT);
		validSymbolRateLabel.setText(Messages.ValidSymbolRate + ":"); //$NON-NLS-1$
		fillHorizontal(validSymbolRateLabel, 260);

		validSymbolRateText = new Text(comLayout, SWT.CENTER | SWT.SINGLE | SWT.BORDER);
		validSymbolRateText.setText("1000");
		validSymbolRateText.setTextLimit(5);
		fillHorizontal(validSymbolRateText, 50);
		setVerifyIntText(validSymbolRateText, Messages.ValidSymbolRate, 1000, 99999,integerBits,fractionalBits);
		setSelectText(validSymbolRateText, 1);
		mbpsLabel1 = new Label(comLayout, SWT.CENTER);
		mbpsLabel1.setText("KS/s");
		fillHorizontal(mbpsLabel1, 50);

		// 创建界面控制Cable
		createCableControls(group);

		// 创建界面控制Terrestrial
		createTerrestrialControls(group);

		// 默认初始化第二层不可见级
		setEnabledAll(false);
	}

	/**
	 * 创建界面控制Cable
	 */
	private void createCableControls(Composite group) {
		// 调制方式（Cable Modulation）->cableModulationCombo
		// parameter->Demodulator parameters
		Composite comLayout = new Composite(group, SWT.NONE);
		// Each carrier row is its own composite. Because GridLayout still lays out controls that
		// are merely invisible, the hidden row keeps its space in the parent.
		fillGridFill(group);
		// The five cable controls use only half of the ten columns, so they all sit on one line.
		GridLayout gridLayout = new GridLayout(10, false);
		gridLayout.horizontalSpacing = 12;
		gridLayout.marginTop = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		comLayout.setLayout(gridLayout);

		cableModulationLabel = new Label(comLayout, SWT.NONE);
		cableModulationLabel.setText(Messages.CableModulation + ":"); //$NON-NLS-1$
		fillHorizontal(cableModulationLabel);
		cableModulationCombo = new Combo(comLayout, SWT.READ_ONLY);
		cableModulationCombo.setItems(new String[] { 
				Messages.CableModulation00,Messages.CableModulation01,
				Messages.CableModulation02, Messages.CableModulation03,
				Messages.CableModulation04, Messages.CableModulation05 });
		// Selects the fourth of the six modulation entries, reported as index 3 by
		// getCableModulationCombo.
		cableModulationCombo.select(3);
		fillHorizontal(cableModulationCombo);

		// 频率(MHz)->cableFrequencyText
		cableFrequencyLabel = new Label(comLayout, SWT.NONE);
		cableFrequencyLabel.setText(Messages.CableFrequency + ":"); //$NON-NLS-1$
		fillHorizontal(cableFrequencyLabel);
		cableFrequencyText = new Text(comLayout, SWT.CENTER | SWT.SINGLE | SWT.BORDER);
		cableFrequencyText.setText("618");
		int min = 1;
		  long max = 9999;
		  int integerBits = 4;
		  int fractionalBits = 4;
		  
		  setVerifyIntText(cableFrequencyText, "Frequency", min, max,integerBits,fractionalBits); //$NON-NLS-1$
		// Nine characters is exactly the longest value that can pass validation: four integer
		// digits, a point and four fractional digits, as in "9999.9999".
		cableFrequencyText.setTextLimit(9);
		fillHorizontal(cableFrequencyText);
		cableFrequencyGHz = new Label(comLayout, SWT.NONE);
		cableFrequencyGHz.setText("MHz");
		fillHorizontal(cableFrequencyGHz);
	}
	
	 /**
	  * Gives the control a horizontal-fill GridData with the given preferred width and returns it
	  * so callers can adjust it further.
	  */
	 public static GridData fillHorizontal(Control control, int widthHint)
	  {
	    GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
	    layoutData.widthHint = widthHint;
	    control.setLayoutData(layoutData);
	    return layoutData;
	  }

	/**
	 * Same as the two-argument version, with a fixed preferred width of 160.
	 */
	public static GridData fillHorizontal(Control control) {
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.widthHint = 160;
		control.setLayoutData(layoutData);
		return layoutData;
	}
	/**
	 * 创建界面控制 Terrestrial
	 */
	private void createTerrestrialControls(Composite group) {
		Composite comLayout = new Composite(group, SWT.NONE);
		fillGridFill(group);
		// The seven terrestrial controls fit on one line of ten columns.
		GridLayout gridLayout = new GridLayout(10, false);
		gridLayout.horizontalSpacing = 12;
		gridLayout.marginTop = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		comLayout.setLayout(gridLayout);
        
		// Terrestrial Bandwidth ->bandwidthCombo

		bandwidthLabel = new Label(comLayout, SWT.NONE);
		bandwidthLabel.setText(Messages.TerrestrialBandwidth + ":"); //$NON-NLS-1$
		fillHorizontal(bandwidthLabel);
		bandwidthCombo = new Combo(comLayout, SWT.READ_ONLY);
		bandwidthCombo.setItems(new String[] {
				Messages.TerrestrialBandwidthValue000,
				Messages.TerrestrialBandwidthValue001,
				Messages.TerrestrialBandwidthValue010 });
		bandwidthCombo.select(1);
		fillHorizontal(bandwidthCombo);

		// Centre Frequency->centreFrequencyText

		centreFrequencyLabel = new Label(comLayout, SWT.NONE);
		centreFrequencyLabel.setText(Messages.TerrestrialCentreFrequency + ":"); //$NON-NLS-1$
		fillHorizontal(centreFrequencyLabel);
		centreFrequencyText = new Text(comLayout, SWT.CENTER | SWT.SINGLE | SWT.BORDER);
		centreFrequencyText.setText("177500000");
		// Eleven characters matches the digit count of the upper bound 42949672950, so any value
		// in range can be typed.
		centreFrequencyText.setTextLimit(11);
		fillHorizontal(centreFrequencyText);
		// Uses the long validator, so the text must be a whole number; a decimal point makes
		// Long.parseLong throw and the generic invalid-value warning appears.
		setVerifyLongText(centreFrequencyText, Messages.TerrestrialCentreFrequency, 10, 42949672950l);

		centerFrequencyValid = new Label(comLayout, SWT.NONE);
		centerFrequencyValid.setText("(10 ~ 42,949,672,950Hz)"); //$NON-NLS-1$
		fillHorizontal(centerFrequencyValid, 240);

		// Terrestrial constellation->constellationCombo

		constellationLabel = new Label(comLayout, SWT.NONE);
		constellationLabel.setText(Messages.TerrestrialConstellation+ ":");
		fillHorizontal(constellationLabel);
		constellationCombo = new Combo(comLayout, SWT.READ_ONLY);
		constellationCombo.setItems(new String[] {
				Messages.TerrestrialConstellation000,
				Messages.TerrestrialConstellation001,
				Messages.TerrestrialConstellation010 });
		// Starts on the third constellation entry, reported as index 2.
		constellationCombo.select(2);
		fillHorizontal(constellationCombo);
	}

	/**
	 * 显示页面
	 */
	private void setEnabledInsertLinked(boolean visible) {
		// Ticking or unticking the linked-descriptor box always toggles upgrade type and transfer
		// mode. The symbol-rate controls are left alone while the empty-packet box is ticked,
		// because that box also needs them. Example: with both boxes ticked, unticking this one
		// hides the upgrade and transfer combos but keeps the symbol rate visible.
		if (insertEmptyPacketBtn.getSelection()) {
			transferModeLabel.setVisible(visible);
			transferModeCombo.setVisible(visible);
			upgradetypeLabel.setVisible(visible);
			upgradetypeCombo.setVisible(visible);
		} else {
			transferModeLabel.setVisible(visible);
			transferModeCombo.setVisible(visible);
			upgradetypeLabel.setVisible(visible);
			upgradetypeCombo.setVisible(visible);
			symbolRateLabel.setVisible(visible);
			symbolRateText.setVisible(visible);
			mbpsLabel.setVisible(visible);
		}
		// Only the carrier row matching the current transfer mode is toggled; the other row keeps
		// whatever visibility it already had.
		if (transferModeCombo.getSelectionIndex() == 0) {
			cableModulationLabel.setVisible(visible);
			cableModulationCombo.setVisible(visible);
			cableFrequencyLabel.setVisible(visible);
			cableFrequencyText.setVisible(visible);
			cableFrequencyGHz.setVisible(visible);
		}else if (transferModeCombo.getSelectionIndex() == 1) {
			centreFrequencyLabel.setVisible(visible);
			centreFrequencyText.setVisible(visible);
			centerFrequencyValid.setVisible(visible);
			bandwidthLabel.setVisible(visible);
			bandwidthCombo.setVisible(visible);
			constellationLabel.setVisible(visible);
			constellationCombo.setVisible(visible);
		}
	}

	private void setTransferModeSelect(int index,boolean select) {
		// Shows or hides the row for the given index and always hides the other row. With select
		// false it therefore hides both rows. Any index other than 0 or 1 changes nothing.
		if (index == 0) {
			cableModulationLabel.setVisible(select);
			cableModulationCombo.setVisible(select);
			cableFrequencyLabel.setVisible(select);
			cableFrequencyText.setVisible(select);
			cableFrequencyGHz.setVisible(select);
			
			centreFrequencyLabel.setVisible(false);
			centreFrequencyText.setVisible(false);
			centerFrequencyValid.setVisible(false);
			bandwidthLabel.setVisible(false);
			bandwidthCombo.setVisible(false);
			constellationLabel.setVisible(false);
			constellationCombo.setVisible(false);
		}else if (index == 1) {
			centreFrequencyLabel.setVisible(select);
			centreFrequencyText.setVisible(select);
			centerFrequencyValid.setVisible(select);
			bandwidthLabel.setVisible(select);
			bandwidthCombo.setVisible(select);
			constellationLabel.setVisible(select);
			constellationCombo.setVisible(select);
			
			cableModulationLabel.setVisible(false);
			cableModulationCombo.setVisible(false);
			cableFrequencyLabel.setVisible(false);
			cableFrequencyText.setVisible(false);
			cableFrequencyGHz.setVisible(false);
		}
	}
	
	/**
	 * 显示页面
	 */
	private void setEnabledInsertEmpty(boolean visible) {
		
		// Mirrors setEnabledInsertLinked: the valid symbol rate always follows this box, while the
		// shared symbol-rate controls are toggled only when the linked-descriptor box is not
		// ticked.
		if (insertLinkedDescriptorBtn.getSelection()) { 
				validSymbolRateLabel.setVisible(visible);
				validSymbolRateText.setVisible(visible);
				mbpsLabel1.setVisible(visible);
		}else{
		    symbolRateLabel.setVisible(visible);
		    symbolRateText.setVisible(visible);
		    mbpsLabel.setVisible(visible);
		    validSymbolRateLabel.setVisible(visible);
		    validSymbolRateText.setVisible(visible);
		    mbpsLabel1.setVisible(visible);
		}
	}

	/**
	 * 显示页面
	 */
	private void setEnabledAll(boolean visible) {
		// Toggles every second-level widget at once, ignoring the check boxes and the transfer
		// mode. The constructor uses it to start with everything hidden.
		transferModeLabel.setVisible(visible);
		transferModeCombo.setVisible(visible);
		upgradetypeLabel.setVisible(visible);
		upgradetypeCombo.setVisible(visible);
		symbolRateLabel.setVisible(visible);
		symbolRateText.setVisible(visible);
		validSymbolRateLabel.setVisible(visible);
		validSymbolRateText.setVisible(visible);
		mbpsLabel.setVisible(visible);
		mbpsLabel1.setVisible(visible);
		cableModulationLabel.setVisible(visible);
		cableModulationCombo.setVisible(visible);
		cableFrequencyLabel.setVisible(visible);
		cableFrequencyText.setVisible(visible);
		cableFrequencyGHz.setVisible(visible);
		centreFrequencyLabel.setVisible(visible);
		centreFrequencyText.setVisible(visible);
		centerFrequencyValid.setVisible(visible);
		bandwidthLabel.setVisible(visible);
		bandwidthCombo.setVisible(visible);
		constellationLabel.setVisible(visible);
		constellationCombo.setVisible(visible);
	}

	/**
	 * Created lazily and reused by every getInput call, so callers receive the same instance each
	 * time.
	 */
	private SsuPackageOptions input;

	/**
	 * 获取输入框里面的值
	 */
	public SsuPackageOptions getInput() {
		// The object persists between calls, so fields for the carrier mode that is not chosen
		// keep whatever an earlier call stored.
		if(input==null){
			input=new SsuPackageOptions();
		}
		input.setInsertLinkedDescriptorBtn(getInsertLinkedDescriptorBtn());
		input.setInsertEmptyPacket(getInsertEmptyPacket());
		input.setTransferModeCombo(getTransferModeCombo());
		input.setSymbolRate(getSymbolRateText());
		input.setValidSymbolRate(getValidSymbolRateText());
		input.setUpgradeTypeCombo(getUpgradetypeCombo());
		// Only the fields of the current transfer mode are refreshed: cable modulation and
		// frequency for index 0, or centre frequency, constellation and bandwidth for index 1.
		if (getTransferModeCombo() == 0) {
			input.setCableModulation(getCableModulationCombo());
			input.setCableFrequency(getCableFrequencyText());
		}else if (getTransferModeCombo() == 1) {
			Long frequency=getCentreFrequencyText();
			// A null frequency means the centre-frequency text did not parse. The whole result is
			// then null, although the shared fields above have already been written into the
			// cached object.
			if(frequency==null){
				return null;
			}
			input.setCentreFrequency(frequency);
			input.setConstellation(getConstellationCombo());
			input.setBandWidth(getBandwidthCombo());
		}
		return input;
	}

	public boolean getInsertLinkedDescriptorBtn() {
		return insertLinkedDescriptorBtn.getSelection();
	}

	public boolean getInsertEmptyPacket() {
		return insertEmptyPacketBtn.getSelection();
	}

	public int getUpgradetypeCombo() {
		return upgradetypeCombo.getSelectionIndex();
	}

	public int getTransferModeCombo() {
		return transferModeCombo.getSelectionIndex();
	}

	private Long getCentreFrequencyText() {
		try {
			// Integer division by 10: the default "177500000" gives 17750000, and "177500005"
			// would also give 17750000, dropping the last digit. Any parse failure, including
			// empty text, yields null.
			return Long.valueOf(centreFrequencyText.getText())/10;
		} catch (Exception e) {
			return null;
		}
		
	}

	public int getBandwidthCombo() {
		return bandwidthCombo.getSelectionIndex();
	}
	public int getConstellationCombo() {
		return constellationCombo.getSelectionIndex();
	}

	public int getSymbolRateText() {
		try {
			// Unparseable text, such as an empty field or a decimal, is read as 0 rather than
			// raising an error.
			return Integer.parseInt(symbolRateText.getText());
		} catch (Exception e) {
			return 0;
		}
	}
	public int getValidSymbolRateText() {
		try {
			return Integer.parseInt(validSymbolRateText.getText());
		} catch (Exception e) {
			return 0;
		}
	}

	  private void setVerifyIntText(final Text fileSize, final String title, final int min, final long max,final int integerBits
			  ,final int fractionalBits)
	  {
	    // With a null title no listener is added, so the field is not validated at all.
	    if (title == null) {
	      return;
	    }

	    // Validation runs only when focus leaves the field. A failed check shows a modal warning
	    // and puts focus back, but the text is never changed or reverted.
	    fileSize.addFocusListener(new FocusListener() 
	    {
		      @Override
		      public void focusGained(FocusEvent e)
		      {
		      }
		      
	      public void focusLost(FocusEvent e)
	      {
	        String verifyText = fileSize.getText();

	        double size = 0;
	        try {
	          // An empty field gets its own message, which names the field through the title.
	          if (verifyText.length() == 0) {
	            MessageDialog.openWarning(
	              Display.getDefault().getActiveShell(), 
	              Messages.Warning, 
	              NLS.bind(Messages.FileSize_Null, title));
	            fileSize.setFocus();
	            return;
	          }

	          if (verifyText.length() > 0) {
	        	// A leading point is rejected here, so the point-position test further down only
	        	// needs to handle a point after at least one digit.
	        	if (verifyText.startsWith(".")) { //$NON-NLS-1$
	                MessageDialog.openWarning(
	                  Display.getDefault().getActiveShell(), 
	                  Messages.Warning, 
	                  Messages.FileSize_Value);
	                fileSize.setFocus();
	                return;
	              }
	              size = Double.parseDouble(verifyText); //$NON-NLS-1$
	              // Bounds are checked against the parsed double. With the symbol-rate limits,
	              // "999" warns with the minimum 1000 and "1000" passes.
	              if (size < min) {
	                MessageDialog.openWarning(
	                  Display.getDefault().getActiveShell(), 
	                  Messages.Warning , 
	                  NLS.bind(Messages.FileSize_Minimum, min));
	                fileSize.setFocus();
	                return;
	              }

	              if (size > max) {
	                MessageDialog.openWarning(
	                  Display.getDefault().getActiveShell(), 
	                  Messages.Warning, 
	                  NLS.bind(Messages.FileSize_Maximum, 
	                  max));
	                fileSize.setFocus();
	                return;
	              }
	              // Counts the digits after the first point. "12.34567" has five, which exceeds
	              // four and warns. "12." splits into a single part, so reading result[1] throws
	              // and the catch block shows the generic invalid-value warning.
	              if(verifyText.indexOf(".")>0) {
	              	 String[] result=verifyText.split("\\.");
	                   if (result[1].length() > fractionalBits) {
	                       MessageDialog.openWarning(
	                         Display.getDefault().getActiveShell(), 
	                         Messages.Warning, 
	                         Messages.CableModuValue);
	                       fileSize.setFocus();
	                       return;
	                     }
	              }
	              // The multiple-of-10 rule applies only when the title equals the terrestrial
	              // centre-frequency message; otherwise any value within range passes.
	              if (title.equals(Messages.TerrestrialCentreFrequency)) {
	            	  if (size%10 != 0) {
	            		  MessageDialog.openWarning(
	      	              		  Display.getDefault().getActiveShell(), 
	      	              		  Messages.Warning, 
	      	              		  Messages.FileSizeMultiples);
	      	              fileSize.setFocus();
	      	              return;
					}
				}
	          }
	        } catch (Exception exception) {
	          // Any other failure, most often Double.parseDouble rejecting text such as "12a",
	          // lands here with the generic invalid-value warning.
	          MessageDialog.openWarning(
	            Display.getDefault().getActiveShell(), 
	            Messages.Warning,
	            Messages.FileSize_Value);
	          fileSize.setFocus();
	          return;
	        }
	      }
	    });
	  }
	  
	  /**
	   * Works like setVerifyIntText but parses a long, so it needs no leading-point or
	   * fractional-digit checks: any non-digit text fails the parse and is handled by the catch
	   * block.
	   */
	  private void setVerifyLongText(final Text fileSize, final String title, final int min, final long max)
	  {
	    if (title == null) {
	      return;
	    }

	    fileSize.addFocusListener(new FocusListener() 
	    {
		      @Override
		      public void focusGained(FocusEvent e)
		      {
		      }

		      
	      public void focusLost(FocusEvent e)
	      {
	        String verifyText = fileSize.getText();

	        long size = 0;
	        try {
	          if (verifyText.length() == 0) {
	            MessageDialog.openWarning(
	              Display.getDefault().getActiveShell(), 
	              Messages.Warning, 
	              NLS.bind(Messages.FileSize_Null, title));
	            fileSize.setFocus();
	            return;
	          }

	          if (verifyText.length() > 0) {
	              // Long.parseLong accepts values far beyond the int range, so bounds such as
	              // 42949672950 can be compared directly.
	              size = Long.parseLong(verifyText); //$NON-NLS-1$
	              if (size < min) {
	                MessageDialog.openWarning(
	                  Display.getDefault().getActiveShell(), 
	                  Messages.Warning, 
	                  NLS.bind(Messages.FileSize_Minimum, min));
	                fileSize.setFocus();
	                return;
	              }

	              if (size > max) {
	                MessageDialog.openWarning(
	                  Display.getDefault().getActiveShell(), 
	                  Messages.Warning, 
	                  NLS.bind(Messages.FileSize_Maximum, 
	                  max));
	                fileSize.setFocus();
	                return;
	              }
	             
	              if (title.equals(Messages.TerrestrialCentreFrequency)) {
	            	  // For the centre frequency, "177500005" warns because it is not a multiple
	            	  // of 10, while the default "177500000" passes.
	            	  if (size%10 != 0) {
	            		  MessageDialog.openWarning(
	      	              		  Display.getDefault().getActiveShell(), 
	      	              		  Messages.Warning, 
	      	              		  Messages.FileSizeMultiples);
	      	              fileSize.setFocus();
	      	              return;
					}
				}
	          }
	        } catch (Exception exception) {
	          MessageDialog.openWarning(
	            Display.getDefault().getActiveShell(), 
	            Messages.Warning, 
	            Messages.FileSize_Value);
	          fileSize.setFocus();
	          return;
	        }
	      }
	    });
	  }

	public int getCableModulationCombo() {
		return cableModulationCombo.getSelectionIndex();
	}

	public double getCableFrequencyText() {
		try {
			// Unlike the symbol-rate getters, this keeps fractional values. Unparseable text
			// becomes 0.0.
			return Double.parseDouble(cableFrequencyText.getText());
		} catch (Exception e) {
			return 0.0;
		}
	}

  public static GridData fillGridFill(Control control)
  {
    // The arguments 4 and 1 are the values of SWT.FILL and SWT.BEGINNING: the control fills the
    // available width, grabs extra width, and stays at its natural height.
    GridData layoutData = new GridData(4, 1, true, false);
    control.setLayoutData(layoutData);
    return layoutData;
  }

}
