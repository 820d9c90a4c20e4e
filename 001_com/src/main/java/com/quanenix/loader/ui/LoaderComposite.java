/*
 * Builds the SWT panel used to assemble SOCT upgrade packages from a list of partition files and
 * to save or load that setup as an INI or XML file. createLoaderContents lays the panel out: the
 * partition file list, an upgrade-info group, an optional TS output group and a USB output group.
 * Each output group's button runs validateInput, gathers the selected entries of updateFiles and
 * passes them with the upgrade info to GlobleControler.runner.createRunnerJob along with a TS or
 * USB package builder. saveConfig writes updateFiles and the upgrade info out, and loadConfig
 * replaces them. start and stop turn the package buttons off and on.
 */
package com.quanenix.loader.ui;

import com.quanenix.loader.Messages;
import com.quanenix.loader.controler.GlobleControler;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.struct.UpgradeInfo;
import com.quanenix.loader.util.FileHelper;
import com.quanenix.loader.util.FileUtil;
import com.quanenix.loader.util.IniFileParser;
import com.quanenix.loader.util.InvalidDataFormatException;
import com.quanenix.loader.util.SOCTTsPackageBuilder;
import com.quanenix.loader.util.SOCTUsbPackageBuilder;
import com.quanenix.loader.util.StringUtil;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.dom4j.DocumentException;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Fields set by createLoaderContents (upgradeInfo, usbFileField and, when enabled, tsFileField)
 * must exist before validation, saving or packaging runs. updateFiles is the list that every one
 * of those paths reads and that loading replaces.
 */
public class LoaderComposite extends AbstractComposite {
	public LoaderComposite(Composite parent, int style) {
		super(parent, style);
	}

	private static final String[] CHIPS = {"chip 0", "chip 1", "chip 2", "chip 3"};
	/**
	 * Names and extensions are parallel arrays for the FileDialog filters, so index 0 of each must
	 * describe the same filter.
	 */
	private static final String[] INI_FILTER_NAMES = new String[]{"xml Files(*.xml)", "ini Files (*.ini)"};
	private static final String[] INI_FILTER_EXTS = new String[]{"*.xml", "*.ini"};

	private UpgradeInfoGroup upgradeInfo;

	private Text dataPackageText;
	private FileField tsFileField;
	private FileField usbFileField;
	private Button usbButton;
	private Button tsButton;
	/**
	 * Keys passed to validateInput: index 0 checks both output paths before saving a config, index
	 * 1 checks the TS path only and index 2 checks the USB path only.
	 */
	private final String[] contants = new String[] {"ALL", "TS_PACKAGE", "USB_PACKAGE"};

	/**
	 * Builds the TS output group with a data-package text field, the output file field and a
	 * button that starts TS packaging. It also registers this panel for runner state changes,
	 * which only happens when this group is built.
	 */
	private void createTsGroup(Composite parent, String path) {
		Composite tsGroup = createGroup(parent, Messages.LoaderComposite_49, 4);
		tsGroup.setLayout(new GridLayout(1, false));
		Composite controlSectionComposite = new Composite(tsGroup, SWT.NONE);
		controlSectionComposite.setLayout(new GridLayout(2, false));
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		controlSectionComposite.setLayoutData(gridData);
		Label dataPackageLabel = new Label(controlSectionComposite, SWT.NONE);
		dataPackageLabel.setText(Messages.ControlInformationInsertionFrequencyTitle);
		dataPackageLabel.setToolTipText(Messages.ControlInformationInsertionFrequencyTip);
		GridData gd = new GridData();
		gd.widthHint = 350;
		dataPackageLabel.setLayoutData(gd);
		dataPackageText = new Text(controlSectionComposite, SWT.SINGLE | SWT.BORDER);
		// Default value 100 lies inside the 5 to 200 range that valiDataPackageInput accepts.
		dataPackageText.setText("100");
		GridData dataPackageTextGd = new GridData();
		dataPackageTextGd.widthHint = 120;
		dataPackageText.setLayoutData(dataPackageTextGd);

		Composite FileComposite = new Composite(tsGroup, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		FileComposite.setLayout(layout);
		FileComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tsFileField = new FileField(FileComposite, Messages.LoaderComposite_50, 100, Messages.LoaderComposite_51,
				80, SWT.SAVE | SWT.SHEET, "tsFileField");
		// A null path means tempPath.ini had no usable TS entry, so the field falls back to the
		// controller's default TS name.
		if (path == null) {
			tsFileField.setDefaultFileName(GlobleControler.intance.SOCT_TS);
		} else {
			tsFileField.setDefaultFileName(path);
		}
		tsFileField.setFileExtensions(new String[]{"*.ts", "*.*"});
		tsButton = ControlFactory.createPushButton(FileComposite, Messages.LoaderComposite_53);
		tsButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checks run in this order: the shared file list and upgrade info, then the output
				// path through FileUtil.isContinue, then the data-package value. The handler stops
				// at the first check that fails.
				if(!validateInput(contants[1])) {
					return;
				}
				final String file = tsFileField.getFilePath();
				if(! FileUtil.isContinue(file)) {
					return;
				}
				List<UpgradeFileInfo> selUpdateFiles = new ArrayList<>();
				UpgradeFileInfo fileInfo;
				// Only entries that are ticked and have a non-empty file name are packaged. For
				// example, three entries where one is unticked and one has a blank name give a
				// list of one.
				for (int i = 0; i < updateFiles.size(); i++) {
					fileInfo = updateFiles.get(i);
					if (fileInfo.isSel() && !fileInfo.getFileName().isEmpty()) {
						selUpdateFiles.add(fileInfo);
					}
				}
				String dataPackageStr = dataPackageText.getText();
				// The data-package value is checked before the selection is tested for emptiness.
				// A bad value is therefore reported even when nothing is selected.
				if (!valiDataPackageInput(dataPackageStr)) {
					return;
				}
				if (selUpdateFiles.size() > 0) {
					// Safe to parse here because valiDataPackageInput has already accepted this
					// same string.
					int dataPackage = Integer.parseInt(dataPackageStr);
					UpgradeInfo info = LoaderComposite.this.upgradeInfo.getInput();
					info.setDataPackage(dataPackage);
					GlobleControler.runner.createRunnerJob("Packaged Ts (SOCT) ", selUpdateFiles, info, file,
							new SOCTTsPackageBuilder());
				} else {
					showError(Messages.SELECTFILE);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		GlobleControler.intance.addRunnerStateChangedListener(this);
	}

	/**
	 * Builds the USB output group. Its button follows the same flow as the TS button but has no
	 * data-package value and uses the USB builder.
	 */
	private void createUsbGroup(Composite parent, String path) {
		String title = Messages.LoaderComposite_56;
		Composite group = createGroup(parent, title, 4);
		usbFileField = new FileField(group, Messages.LoaderComposite_57, 100, Messages.LoaderComposite_58,
				80, SWT.SAVE | SWT.SHEET, "usbFileField");
		// A null path means tempPath.ini gave no USB entry, so the controller's default USB name
		// is used.
		if(path == null) {
			usbFileField.setDefaultFileName(GlobleControler.intance.SOCT_USB);
		} else {
			usbFileField.setDefaultFileName(path);
		}
		usbFileField.setFileExtensions(new String[]{"*.bin", "*.*"});
		usbButton = ControlFactory.createPushButton(group, Messages.LoaderComposite_59);
		usbButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				if(!validateInput(contants[2])) {
					return;
				}
				final String file = usbFileField.getFilePath();
				if(! FileUtil.isContinue(file)) {
					return;
				}
				List<UpgradeFileInfo> selUpdateFiles = new ArrayList<>();
				UpgradeFileInfo fileInfo;
				for (int i = 0; i < updateFiles.size(); i++) {
					fileInfo = updateFiles.get(i);
					if (fileInfo.isSel() && !fileInfo.getFileName().isEmpty()) {
						selUpdateFiles.add(fileInfo);
					}
				}
				if (selUpdateFiles.size() > 0) {
					UpgradeInfo info = LoaderComposite.this.upgradeInfo.getInput();
					GlobleControler.runner.createRunnerJob("Package Usb Ts (SOCT)", selUpdateFiles, info, file,
							new SOCTUsbPackageBuilder());
				} else {
					showError(Messages.SELECTFILE);
				}
			}
		});
	}

	/**
	 * Kept as an overridable hook so that subclasses can change how groups are created.
	 */
	protected Composite createGroup(org.eclipse.swt.widgets.Composite parent, String title, int num) {
		return ControlFactory.createGroup(parent, title, num);
	}

	/**
	 * Creates the upgrade-info group, which later supplies the values for packaging, validation
	 * and the saved config.
	 */
	protected void createUpgradeInfoGroup(Composite container) {
		Composite group = createGroup(container, Messages.UpgradeInfoGroup_0, 8);
		this.upgradeInfo = new UpgradeInfoGroup(group);
	}

	@Override
	protected void saveIni(String path) {
		if(!validateInput(contants[0])) {
			return;
		}
		FileDialog dlg = new FileDialog(getShell(), SWT.SAVE | SWT.SINGLE);
		dlg.setFilterNames(INI_FILTER_NAMES);
		dlg.setFilterExtensions(INI_FILTER_EXTS);
		dlg.setFileName(path);
		dlg.setOverwrite(true);
		saveConfig(dlg.open());
	}

	/**
	 * Chooses the format from the file suffix without regard to case. A name ending in neither INI
	 * nor XML writes nothing and shows no message.
	 */
	private void saveConfig(String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return;
		}
		if (fileName.toUpperCase().endsWith("INI")) {
			// tsfile stays null when the TS group was not built, and then the ts_file_name key and
			// its section comment are left out.
			String tsfile = null;
			if(tsFileField != null) {
				tsfile = tsFileField.getFilePath();
			}
			String usbfile = usbFileField.getFilePath();
			FileWriter fileWriter = null;
			BufferedWriter bufferedWriter = null;
			try {
				fileWriter = new FileWriter(fileName);
				bufferedWriter = new BufferedWriter(fileWriter);
				PropertiesConfiguration propertie = new PropertiesConfiguration();
				if(tsfile != null) {
					propertie.getLayout().setComment("ts_file_name", "[packer_tsfilename]");
					propertie.setProperty("ts_file_name",  StringUtil.addQuote(tsfile));
				}
				propertie.setProperty("usb_file_name",  StringUtil.addQuote(usbfile));
				// The layout comments and blank lines put the keys into the sections
				// packer_tsfilename, packer_attr and packer_file when written.
				propertie.getLayout().setBlancLinesBefore("Download_PID", 1);
				propertie.getLayout().setComment("Download_PID", "[packer_attr]");
				// Each upgrade-info value goes through StringUtil.convertString with a width
				// argument of 2, 4 or 8, depending on the field.
				propertie.setProperty("Download_PID", StringUtil.convertString(upgradeInfo.getDownloadPid(), 2));
				propertie.setProperty("Download_TableId", StringUtil.convertString(upgradeInfo.getDownloadTableId(), 2));
				propertie.setProperty("manufacturer_ID", StringUtil.convertString(upgradeInfo.getManufacturerId(), 4));
				propertie.setProperty("hardware_version", StringUtil.convertString(upgradeInfo.getHardwareVersion(), 8));
				propertie.setProperty("software_version", StringUtil.convertString(upgradeInfo.getSoftwareVersion(), 8));
				propertie.setProperty("start_sn", StringUtil.convertString(upgradeInfo.getStartSn(), 8));
				propertie.setProperty("end_sn", StringUtil.convertString(upgradeInfo.getEndSn(), 8));
				propertie.getLayout().setComment("bin_file_num", "[packer_file]");
				propertie.getLayout().setBlancLinesBefore("bin_file_num", 1);
				// The count covers every entry, ticked or not, and the per-file keys are numbered
				// from 1. Three entries, for example, give the keys flash_sel1 to flash_sel3.
				propertie.setProperty("bin_file_num", String.valueOf(updateFiles.size()));
				for (int i = 1; i <= updateFiles.size(); i++) {
					UpgradeFileInfo f = updateFiles.get(i - 1);
					String sel = null;
					if (f.isSel()) {
						sel = "1";
					} else {
						sel = "0";
					}
					// The tick state is saved as "1" or "0", so unticked entries are kept in the
					// file as well.
					propertie.setProperty("flash_sel" + i, sel);
					propertie.setProperty("flash_partitionname" + i, f.getPartitionName());

					propertie.setProperty("flash_partitionversion" + i, String.valueOf(f.getPartitionVersion()));
					propertie.setProperty("flash_partitionversiontag" + i, String.valueOf(f.getPartitionVerifyTag()));

					propertie.setProperty("bin_name" + i, StringUtil.addQuote(f.getFileName()));
					propertie.setProperty("flash_addr" + i, StringUtil.toHexString(f.getStartAddress(), 8));
					// The flash type is stored by enum ordinal, while the file system is stored by
					// enum name.
					propertie.setProperty("flash_type" + i, String.valueOf(f.getFlashType().ordinal()));
					propertie.setProperty("flash_system" + i, f.getFileSystem().name());
					propertie.setProperty("flashindex" + i, String.valueOf(f.getFlashIndex()));
					propertie.setProperty("file_length" + i, String.valueOf(f.getLength()));
				}
				propertie.write(bufferedWriter);
				// The success message appears only after write returns without an exception.
				showMessage(Messages.LoaderComposite_85);
			} catch (IOException e) {
				showError(Messages.LoaderComposite_12);
			} catch (ConfigurationException e) {
				showError(Messages.LoaderComposite_12);
			} finally {
				try {
					if (fileWriter != null) {
						fileWriter.close();
					}
				} catch (IOException e) {
					// do nothing.
				}
				try {
					if (bufferedWriter != null) {
						bufferedWriter.close();
					}
				} catch (IOException e) {
				}
			}
		} else if (fileName.toUpperCase().endsWith("XML")) {
			// Each entry is turned into a PartitionItem and PartitionItem.save writes the whole
			// list. Any exception, including one from validateFileName, ends in the same generic
			// error.
			try {
				File out = new File(fileName);
				List<PartitionItem> burn = new ArrayList<>();
				for (int i = 0; i < updateFiles.size(); i++) {
					UpgradeFileInfo f = updateFiles.get(i);
					f.validateFileName();
					PartitionItem item = new PartitionItem();
					item.setChecked(f.isSel());
					item.setFile(new File(f.getFileName()));
					item.setFileSystem(f.getFileSystem());
					item.setFlashType(f.getFlashType());
					item.setLength(f.getLength());
					item.setName(f.getPartitionName());
					item.setStart(f.getStartAddress());
					item.setPartitionVersione(f.getPartitionVersion());
					item.setPartitionVersionTag(f.getPartitionVerifyTag());
					burn.add(item);
				}
				PartitionItem.save(out, burn);
				showMessage(Messages.LoaderComposite_85);
			} catch (Exception e) {
				showError(Messages.LoaderComposite_12);
			}
		}
	}
	
	@Override
	protected void setUseXMLPathAsParent(boolean UseXMLPathAsParent) {
		this.useXMLPathAsParent = UseXMLPathAsParent;
	}
	
	/**
	 * Parses the INI file, resets both output fields to their default names, pushes the parsed
	 * upgrade info into the group and replaces updateFiles. It returns fileName even when parsing
	 * fails, after showing the error.
	 */
	private String loadIniFile(String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return fileName;
		}
		
		try {
			IniFileParser parser = new IniFileParser(fileName);
			if (tsFileField != null) {
				// The null checks allow for a TS group that was not built, or for loading before
				// the layout exists.
				tsFileField.setDefaultFileName(GlobleControler.intance.SOCT_TS);
			}
			if (usbFileField != null) {
				usbFileField.setDefaultFileName(GlobleControler.intance.SOCT_USB);
			}
			if (upgradeInfo != null) {
				this.upgradeInfo.setInput(parser, parser.getUpgradeInfo());
			}
			// This replaces the shared list completely, so the next validation, save or package
			// run uses only the loaded entries.
			updateFiles = parser.getUpgradFiles();
		}catch(InvalidDataFormatException e) {
			showError(e.getMessage());
		} catch (Exception e) {
			showError(Messages.LoaderComposite_86);
		}
		
		return fileName;

	}

	@Override
	protected String loadIni() {
		// Opens the file chooser and hands the chosen name, or null on cancel, to loadConfig.
		FileDialog dlg = new FileDialog(getShell(), SWT.OPEN | SWT.SINGLE);
		dlg.setFilterNames(INI_FILTER_NAMES);
		dlg.setFilterExtensions(INI_FILTER_EXTS);
		return loadConfig(dlg.open());
	}

	/**
	 * Returns "" for a missing file, a cancelled dialog, an unknown suffix or a failed XML load.
	 * It returns the name after an XML load succeeds, and always after an INI attempt.
	 */
	private String loadConfig(String fileName) {
		if(fileName != null) {
			File file = new File(fileName);
			if (!file.exists()) {
				showError(String.format(Messages.UpgradeInfoGroup_FileNotFound, fileName));
				return "";
			}
		}
		if (fileName == null || fileName.isEmpty()) {
			return "";
		} else if (fileName.toUpperCase().endsWith("INI")) {
			return loadIniFile(fileName);
			
		} else if (fileName.toUpperCase().endsWith("XML")) {
			List<PartitionItem> load = null;
			try {
				load = PartitionItem.load(new File(fileName), useXMLPathAsParent);
			} catch (DocumentException e) {
				showError(Messages.XMLINVALID);
			}
			if (load == null) {
				return "";
			} else if (load.isEmpty()) {
				try {
					throw new DocumentException();
				} catch (DocumentException e) {
					showError(Messages.XMLINVALID);
					return "";
				}
			}
			try {
				// The XML items go through IniFileParser so that both formats fill the group and
				// updateFiles in the same way.
				IniFileParser parser = new IniFileParser(load);
				if (tsFileField != null) {
					tsFileField.setDefaultFileName(GlobleControler.intance.SOCT_TS);
				}
				usbFileField.setDefaultFileName(GlobleControler.intance.SOCT_USB);
				this.upgradeInfo.setInput(parser, parser.getUpgradeInfo());
				updateFiles = parser.getUpgradFiles();
			} catch (IOException e) {
				showError(Messages.LoaderComposite_86);
				return "";
			} catch (InvalidDataFormatException e) {
				showError(Messages.LoaderComposite_86);
				return "";
			}
		} else {
			return "";
		}
		return fileName;
	}

	/**
	 * Accepts whole numbers from 5 to 200 inclusive. For example, "4" and "201" are rejected with
	 * a range error, "200" is accepted, and "abc" fails parsing with the plain DataPackageError
	 * message.
	 */
	private boolean valiDataPackageInput(String dataPackageStr) {

		if (dataPackageStr.isEmpty()) {
			showError(NLS.bind(Messages.FileSize_Null, Messages.ControlInformationInsertionFrequency));
			return false;
		}

		try {
			int dataPackage = Integer.parseInt(dataPackageStr);
			if (dataPackage < 5 || dataPackage > 200) {
				showError(NLS.bind(Messages.DataPackageError, Messages.ControlInformationInsertionFrequency));
				return false;
			}

		} catch (NumberFormatException numberFormatException) {
			showError(Messages.DataPackageError);
			return false;
		}

		return true;
	}

	/**
	 * check the parameters
	 * @return {@code true} if the input is valid; otherwise {@code false}
	 */
	private boolean validateInput(String type) {
		// Checks run in order: a non-empty list, FileHelper's entry check, at most 256 entries, no
		// address conflict between any entry and the list, the upgrade-info fields, then the
		// output paths required by the given key. The first failure returns false.
		if (updateFiles.size() == 0) {
			showError(Messages.LoaderComposite_87);
			return false;
		}
		if (!FileHelper.checkUpgradeFileInfo(updateFiles)) {
			return false;
		}
		if (updateFiles.size() > 256) {
			String message = String.format(Messages.LoaderComposite_88, 256);
			showError(message);
			return false;
		}
		for(UpgradeFileInfo file : updateFiles) {
			try {
				// Each entry is checked against the whole list, and the conflict message is taken
				// from the exception.
				FileUtil.checkAddressConflict(file, updateFiles);
			} catch (InvalidDataFormatException e) {
				showError(e.getMessage());
				return false;
			}
		}
		if (!upgradeInfo.hasInputText()) {
			return false;
		}
		if(!upgradeInfo.validateInput()) {
			return false;
		}
		// The TS path is checked only when the TS group exists. For the ALL key, the USB path is
		// then also required.
		if(tsFileField != null) {
			if(type.equals(contants[0])) {
				if (!tsFileField.hasInputText(Messages.LoaderComposite_5)
						|| !usbFileField.hasInputText(Messages.LoaderComposite_60)) { return false; }
			}else if(type.equals(contants[1])) {
				if (!tsFileField.hasInputText(Messages.LoaderComposite_5)) { return false; }
			}
		}
		// The USB key requires the USB output path whether or not the TS group exists.
		if(type.equals(contants[2])) {
			if (!usbFileField.hasInputText(Messages.LoaderComposite_60)) { return false; }
		}
		return true;
	}

	@Override
	public void createLoaderContents(Composite comp) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Get screen height
		int screenHeight = screenSize.height;
		if(screenHeight <= 768) {
			createPartFileContentControl(comp,180);
		}else {
			createPartFileContentControl(comp,380);
		}
		createUpgradeInfoGroup(comp);
		
		String tsPath = null;
		String usbPath = null;
		ArrayList<String> pathList = FileField.loadFilterPath("tempPath.ini");
		for(String str: pathList) {
			// Each line is split on "=", and the text after the first "=" becomes the path.
			// "socttspath=" has no second part, so the path stays null and the default name is
			// used.
			String[] parts = str.split("=");
			if(str.startsWith("socttspath")) {
				tsPath = parts.length > 1 ? parts[1] : null;
			}else if(str.startsWith("soctusbpath")) {
				usbPath = parts.length > 1 ? parts[1] : null;
			}
		}
		// The TS group is built only when the parent composite's SUPPORTTS data is the string
		// "YES". Otherwise tsFileField and tsButton stay null, and the other methods check for
		// that.
		Object object = comp.getParent().getData("SUPPORTTS");
		if(object != null && object instanceof String) {
			String value = (String)object;
			if(value.equals("YES")) {
					createTsGroup(comp,tsPath);
			}
		}
		createUsbGroup(comp,usbPath);
	}

	@Override
	protected String[] getChipList() {
		return CHIPS;
	}

	@Override
	public void start() {
		if(tsButton != null) {
			if(tsButton.isDisposed()) {
				return;
			}
			tsButton.setEnabled(false);
		}
		if (usbButton != null) {
			if(usbButton.isDisposed()) {
				return;
			}
			usbButton.setEnabled(false);
		}
	}

	@Override
	public void stop() {
		if(tsButton != null) {
			if(tsButton.isDisposed()) {
				return;
			}
			tsButton.setEnabled(true);
		}
		if (usbButton != null) {
			if(usbButton.isDisposed()) {
				return;
			}
			usbButton.setEnabled(true);
		}
	}
}
