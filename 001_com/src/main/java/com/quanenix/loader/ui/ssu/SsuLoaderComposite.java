/*
 * Builds the SWT panel for SSU loading: an inherited partition-file table, an upgrade-info group,
 * a package-options group and a TS output group. The TS button validates all inputs and passes the
 * selected rows, upgrade info and options to a runner job built on SsuTsPackageBuilder.
 * Configurations can be saved as INI-style properties or as a PartitionItem XML list. They are
 * loaded back through SsuIniFileParser, which replaces the inherited updateFiles list and refills
 * the upgrade-info group. createLoaderContents must run first, because every other method reads
 * the groups and the button it creates.
 */
package com.quanenix.loader.ui.ssu;

import com.quanenix.loader.Messages;
import com.quanenix.loader.controler.GlobleControler;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.struct.ssu.SsuUpgradeInfo;
import com.quanenix.loader.ui.AbstractComposite;
import com.quanenix.loader.ui.ControlFactory;
import com.quanenix.loader.ui.FileField;
import com.quanenix.loader.util.FileHelper;
import com.quanenix.loader.util.FileUtil;
import com.quanenix.loader.util.InvalidDataFormatException;
import com.quanenix.loader.util.StringUtil;
import com.quanenix.loader.util.ssu.SsuIniFileParser;
import com.quanenix.loader.util.ssu.SsuPackageOptions;
import com.quanenix.loader.util.ssu.SsuTsPackageBuilder;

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
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public class SsuLoaderComposite extends AbstractComposite {
	public SsuLoaderComposite(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Single-entry chip list returned by getChipList.
	 */
	private static final String[] CHIPS = { "chip 0" };
	
	/**
	 * Parallel to INI_FILTER_EXTS, so the entry at each index labels the pattern at the same
	 * index; both the save and load dialogs use the pair.
	 */
	private static final String[] INI_FILTER_NAMES = { "xml Files(*.xml)", "ini Files (*.ini)" };
	private static final String[] INI_FILTER_EXTS = { "*.xml", "*.ini" };
	
	/**
	 * Software download information
	 */
	private SsuUpgradeInfoGroup upgradeInfo;

	/**
	 * Package Options
	 */
	private SsuPackageOptionsInfoGroup packageOptionsInfo;

	/**
	 * ts file information
	 */
	private FileField ssuTsFileField;
	private Button ssuTsButton;
	
	/**
	 * path comes from the ssuitspath entry in tempPath.ini, or is null when none was found, in
	 * which case the GlobleControler SSU_TS default is shown instead.
	 */
	private void createTsGroup(Composite parent,String path) {
		String title = Messages.LoaderComposite_49;		
		Composite group = createGroup(parent, title, 4);
		ssuTsFileField = new FileField(group, Messages.LoaderComposite_50, 80, Messages.LoaderComposite_51, 80, 268443648, "ssuTsFileField");
		
		if(path == null) {
			ssuTsFileField.setDefaultFileName(GlobleControler.intance.SSU_TS);
		}else {
			ssuTsFileField.setDefaultFileName(path);
		}
		
		ssuTsFileField.setFileExtensions(new String[] { "*.ts", "*.*" });

		ssuTsButton = ControlFactory.createPushButton(group, Messages.LoaderComposite_53);
		ssuTsButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// validateInput shows its own message for most failures, so the handler just stops
				// here.
				if(!validateInput()) {
					return;
				}

				String file = ssuTsFileField.getFilePath();
				if (!FileUtil.isContinue(file)) {
					return;
				}

				SsuUpgradeInfo info = upgradeInfo.getInput();
				SsuPackageOptions packageOtions = packageOptionsInfo.getInput();
				
				// Only rows that are ticked and have a non-empty file name are packaged; with
				// three rows, two ticked and one of those unnamed, one file is sent.
				List<UpgradeFileInfo> selUpdateFiles = new ArrayList<>();
				for (int i=0;i<updateFiles.size();i++) {
					UpgradeFileInfo fileInfo = updateFiles.get(i);
					if (fileInfo.isSel() && !fileInfo.getFileName().isEmpty()) {
						selUpdateFiles.add(fileInfo);
					}
				}
				
				// No job is queued when nothing qualifies; the user sees the select-file error
				// instead.
				if(selUpdateFiles.size() > 0) {
					GlobleControler.runner.createRunnerJob("Packaged Ts (SSU)", selUpdateFiles,info,packageOtions, file, new SsuTsPackageBuilder());
				}else {
					showError(Messages.SELECTFILE);
				}	
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
	}

	protected Composite createGroup(Composite parent, String title, int num) {
		return ControlFactory.createGroup(parent, title, num);
	}
	
	protected void createPackageOptions(Composite container) {
		Composite group = createGroup(container, Messages.PackageOptions, 8);
		packageOptionsInfo = new SsuPackageOptionsInfoGroup(group);
	}

	protected void createUpgradeInfoGroup(Composite container) {
		Composite group = createGroup(container, Messages.UpgradeInfoGroup_0, 8);
		upgradeInfo = new SsuUpgradeInfoGroup(group);
	}
	
	@Override
	protected void saveIni(String path) {
		if(!validateInput()) {
			return;
		}
		
		FileDialog dlg = new FileDialog(getShell(), 8196);
		dlg.setFilterNames(INI_FILTER_NAMES);
		dlg.setFilterExtensions(INI_FILTER_EXTS);
		dlg.setFileName(path);
		dlg.setOverwrite(true);
		// open returns null on cancel, which saveConfig treats as nothing to do.
		saveConfig(dlg.open());
	}

	private void saveConfig(final String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return;
		}
		
		// The branch is chosen by whether INI or XML occurs in the upper-cased path after its
		// first character, not by the selected filter; a name ending in XML is always written as
		// XML, otherwise INI is tested first, so a path containing both is written as INI.
		if(!fileName.toUpperCase().endsWith("XML") && fileName.toUpperCase().indexOf("INI") > 0) {
			String file = ssuTsFileField.getFilePath();

			PropertiesConfiguration propertie = new PropertiesConfiguration();
			BufferedWriter bufferedWriter = null;
			FileWriter fileWriter = null;
			try {
				fileWriter = new FileWriter(fileName);
				bufferedWriter = new BufferedWriter(fileWriter);

				// Each bracketed label is attached as the comment written above its key, so the
				// properties output carries INI-like section headers.
				propertie.getLayout().setComment("ts_file_name", "[packer_tsfilename]");
				propertie.setProperty("ts_file_name", StringUtil.addQuote(file));

				propertie.getLayout().setBlancLinesBefore("Download_GroupId", 1);
				propertie.getLayout().setComment("Download_GroupId", "[packer_attr]");
				// The second argument grows with the field: 2 for the group and PID, 4 for the
				// manufacturer, 8 for the versions and serial range.
				propertie.setProperty("Download_GroupId", StringUtil.convertString(upgradeInfo.getDownloadGroupId(), 2));
				propertie.setProperty("Download_PID", StringUtil.convertString(upgradeInfo.getDownloadPid(), 2));
				propertie.setProperty("manufacturer_ID", StringUtil.convertString(upgradeInfo.getManufacturerId(), 4));
				propertie.setProperty("hardware_version", StringUtil.convertString(upgradeInfo.getHardwareVersion(), 8));
				propertie.setProperty("software_version", StringUtil.convertString(upgradeInfo.getSoftwareVersion(), 8));
				propertie.setProperty("start_sn", StringUtil.convertString(upgradeInfo.getStartSn(), 8));
				propertie.setProperty("end_sn", StringUtil.convertString(upgradeInfo.getEndSn(), 8));
	
				propertie.getLayout().setComment("bin_file_num", "[packer_file]");
				propertie.getLayout().setBlancLinesBefore("bin_file_num", 1);
				// The count covers every row, ticked or not; the tick state is kept per row in
				// flash_sel.
				propertie.setProperty("bin_file_num", updateFiles.size());
	
				// Keys are numbered from 1, so row 0 is written as flash_sel1, bin_name1 and so
				// on.
				for (int i = 1; i <= updateFiles.size(); i++) {
					UpgradeFileInfo f = updateFiles.get(i - 1);
	
					String sel = null;
					if (f.isSel()) {
						sel = "1";
					} else {
						sel = "0";
					}
	
					propertie.setProperty("flash_sel" + i, sel);
					propertie.setProperty("flash_PartitionName" + i, f.getPartitionName());
					propertie.setProperty("flash_PartitionVersion" + i, f.getPartitionVersion());
					propertie.setProperty("flash_PartitionVersionTag" + i, f.getPartitionVerifyTag());
					propertie.setProperty("bin_name" + i, StringUtil.addQuote(f.getFileName()));
					propertie.setProperty("flash_addr" + i, StringUtil.toHexString(f.getStartAddress(), 8));
					// The flash type is stored as its enum ordinal and the file system by name, so
					// reordering the flash-type enum changes how saved files read back.
					propertie.setProperty("flash_type" + i, f.getFlashType().ordinal());
					propertie.setProperty("flash_system" + i, f.getFileSystem().name());
					propertie.setProperty("flashindex" + i,f.getFlashIndex());
					propertie.setProperty("file_length" + i,f.getLength());
				}
				// The success message follows the write, and either exception type shows the same
				// save error.
				propertie.write(bufferedWriter);
				showMessage(Messages.LoaderComposite_85);
			} catch (IOException e) {
				showError(Messages.LoaderComposite_12);
			}  catch (ConfigurationException e) {
				showError(Messages.LoaderComposite_12);
			} finally {
				// The buffered writer is closed first so its buffer is flushed into fileWriter;
				// failures while closing are ignored.
				if (bufferedWriter != null) {
					try {
						bufferedWriter.close();
					} catch (IOException e) {
					}
				}
	
				if (fileWriter != null) {
					try {
						fileWriter.close();
					} catch (IOException e) {
					}
				}
			}
		}else if(fileName.toUpperCase().indexOf("XML") > 0) {
			try {
				File out = new File(fileName);
				List<PartitionItem> burn = new ArrayList<PartitionItem>();
				for (int i = 0; i < updateFiles.size(); i++) {
					UpgradeFileInfo f = updateFiles.get(i);
	
					// Any exception from here to the save, including this name check, aborts the
					// whole XML save with the generic error, and PartitionItem.save is never
					// called.
					f.validateFileName();
					PartitionItem item = new PartitionItem();
					item.setChecked(f.isSel());
					item.setPartitionVersione(f.getPartitionVersion());
					item.setPartitionVersionTag(f.getPartitionVerifyTag());
					item.setFile(new File(f.getFileName()));
					item.setFileSystem(f.getFileSystem());
					item.setFlashType(f.getFlashType());
					item.setLength(f.getLength());
					item.setName(f.getPartitionName());
					item.setStart(f.getStartAddress());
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
		// Stores the flag that loadConfig passes to PartitionItem.load.
		useXMLPathAsParent = UseXMLPathAsParent;
	}
	
	/**
	 * Replaces the upgrade info and file rows with the parser's results, resets the TS field to
	 * the SSU_TS default and refreshes the table; it returns the path on success and "" after any
	 * exception.
	 */
	private String loadIniFile(String fileName) {
		try {
			SsuIniFileParser parser = new SsuIniFileParser(fileName);
			
			upgradeInfo.setInput(parser, parser.getUpgradeInfo());
			
			ssuTsFileField.setDefaultFileName(GlobleControler.intance.SSU_TS);
			
			updateFiles = parser.getUpgradFiles();
			
			getViewer().refresh();
			return fileName;
		} catch (Exception e) {
			showError(Messages.LoaderComposite_86);
		}
		return "";
	}
	
	@Override
	protected String loadIni() {
		FileDialog dlg = new FileDialog(getShell(), 4100);
		dlg.setFilterNames(INI_FILTER_NAMES);
		dlg.setFilterExtensions(INI_FILTER_EXTS);
		
		return loadConfig(dlg.open());
	}

	private String loadConfig(final String fileName) {
		// The existence check runs before the empty check, so a missing file reports not-found and
		// returns "".
		if(fileName != null) {
			File file = new File(fileName);
			if (!file.exists()) {
				showError(String.format(Messages.UpgradeInfoGroup_FileNotFound, fileName));
				return "";
			}
		}
		
		if(fileName == null || fileName.isEmpty()) {
			return "";
		}
		
		// Suffixes are matched case-insensitively by upper-casing; any other suffix loads nothing
		// and returns "".
		if (fileName.toUpperCase().endsWith("INI")) {
			return loadIniFile(fileName);
		}else if (fileName.toUpperCase().endsWith("XML")) {
			List<PartitionItem> load = null;
			try {
				load = PartitionItem.load(new File(fileName),useXMLPathAsParent);
			} catch (DocumentException e2) {
				showError(Messages.XMLINVALID);
			}
			// A null list means load threw, and the XML error was already shown.
			if(load == null) {
				return "";
			}
			
			// An XML file with no partitions is reported with the same invalid-XML message as a
			// parse failure.
			if(load.isEmpty()) {
				try {
					throw new DocumentException();
				} catch (DocumentException e) {
					showError(Messages.XMLINVALID);
					return "";
				}
			}

			try {
					SsuIniFileParser parser = new SsuIniFileParser(load);
					// XML loads default the TS field to SOCT_TS, while INI loads use SSU_TS.
					ssuTsFileField.setDefaultFileName(GlobleControler.intance.SOCT_TS);
					upgradeInfo.setInput(parser, parser.getUpgradeInfo());
					updateFiles = parser.getUpgradFiles();
			} catch (IOException | InvalidDataFormatException e) {
				showError(Messages.LoaderComposite_86);
				return "";
			}
			return fileName;
		}
		return "";
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure: rows present, FileHelper checks,
	 * row limit, address overlaps, upgrade-info fields, TS path, and then symbol rates.
	 */
	private boolean validateInput() {
		if (updateFiles.size() == 0) {
			showError(Messages.LoaderComposite_87);
			return false;
		}
		if (!FileHelper.checkUpgradeFileInfo(updateFiles)) {
			return false;
		} 
		
		// 0x100 is 256, so 256 rows pass and 257 are rejected.
		if (updateFiles.size() > 0x100) {
			String message = String.format(Messages.LoaderComposite_88, 0x100);
			showError(message);
			return false;
		}

		// Each row is tested against the whole list, including itself.
		for (UpgradeFileInfo file : updateFiles) {
			try {
				FileUtil.checkAddressConflict(file, updateFiles);
			} catch (InvalidDataFormatException e) {
				showError(e.getMessage());
				return false;
			}
		}
		
		if (!upgradeInfo.hasInputText()) {
			return false;
		}
		if (!upgradeInfo.validateInput()) {
			return false;
		}
		if (!ssuTsFileField.hasInputText(Messages.LoaderComposite_5)) {
			return false;
		}
		
		SsuPackageOptions ssu = packageOptionsInfo.getInput();
		// Missing options skip the symbol-rate check and count as valid.
		if(ssu == null) {
			return true;
		}
		
		// When empty packets are inserted, the valid rate must be strictly below the symbol rate;
		// for example, 6875.0 against 6875 warns and fails, while 6875.0 against 6000 passes.
		if(ssu.getInsertEmptyPacket()) {
			double SymbolRate = ssu.getSymbolRate();
			int ValidSymbolRate = ssu.getValidSymbolRate();
			String message = NLS.bind(Messages.FileSize_Error, new Object[] {
					Messages.SymbolRate, Messages.ValidSymbolRate 
			});
			if(SymbolRate == ValidSymbolRate || ValidSymbolRate > SymbolRate) {
				MessageDialog.openWarning(Display.getDefault().getActiveShell(),Messages.Warning,message);
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public void createLoaderContents(Composite comp) {
		// Passes 100 to the table builder on screens 768 pixels tall or less, and 300 otherwise.
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		if(screenHeight <= 768) {
			createPartFileContentControl(comp, 100);
		}else {
			createPartFileContentControl(comp, 300);
		}
		
		String tsPath = null; 

		// The last line starting with ssuitspath wins, and its value is the text after the first
		// '='; a line with no '=' gives null and so the default path.
		ArrayList<String> pathList = FileField.loadFilterPath("tempPath.ini");
		
		for (String str : pathList) {
			if(str.startsWith("ssuitspath")) {
				String[] parts = str.split("=");
				tsPath = parts.length > 1 ? parts[1] : null;
			}
		}
		
		// Groups are created after the table in display order; the TS group comes last and creates
		// the button that start and stop toggle.
		createUpgradeInfoGroup(comp);
		createPackageOptions(comp);
		createTsGroup(comp,tsPath);
	}

	@Override
	protected String[] getChipList() {
		return CHIPS;
	}

	@Override
	public void start() {
		// The button is disabled while a job runs and re-enabled by stop; the disposal check skips
		// the call once the widget is gone.
		if (ssuTsButton.isDisposed()) {
			return;
		}
		ssuTsButton.setEnabled(false);
	}

	@Override
	public void stop() {
		if (ssuTsButton.isDisposed()) {
			return;
		}
		ssuTsButton.setEnabled(true);
	}
}
