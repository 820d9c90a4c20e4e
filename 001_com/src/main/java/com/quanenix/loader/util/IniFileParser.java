/*
 * Turns a package config into UpgradeFileInfo entries and an UpgradeInfo. The INI constructor
 * loads every key, lowercased, into values and then builds bin_file_num entries from the numbered
 * keys. The list constructor leaves values empty, so get returns null for every key and
 * getUpgradeInfo returns info with its defaults. get and number read values, and fill copies the
 * header fields; subclasses reuse these for fields of their own.
 */
package com.quanenix.loader.util;

import com.quanenix.loader.Messages;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.struct.FileSystem;
import com.quanenix.loader.struct.FlashType;
import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.struct.UpgradeInfo;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * Reads the upgrade file list and upgrade info of a package config: the INI that "Save config"
 * writes (keys matched ignoring case, values in quotes unquoted), or the items of an XML partition
 * table.
 */
public class IniFileParser {

	/**
	 * Lowercased config keys mapped to their trimmed, unquoted values; empty when built from
	 * partition items.
	 */
	private final Map<String, String> values = new HashMap<String, String>();
	private final ArrayList<UpgradeFileInfo> upgradFiles = new ArrayList<UpgradeFileInfo>();

	public IniFileParser(String iniPath) throws IOException, InvalidDataFormatException {
		PropertiesConfiguration config = new PropertiesConfiguration();
		try (Reader reader = Files.newBufferedReader(Paths.get(iniPath), Charset.defaultCharset())) {
			config.read(reader);
		} catch (ConfigurationException e) {
			throw new InvalidDataFormatException(Messages.LoaderComposite_86);
		}
		for (Iterator<String> keys = config.getKeys(); keys.hasNext();) {
			String key = keys.next();
			String value = config.getString(key).trim();
			// The length check keeps a lone quote character as it is, while a quoted value such as
			// "0x10" becomes 0x10.
			if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			// Lowercasing with the root locale lets get match keys in any case, whatever the
			// default locale is.
			values.put(key.toLowerCase(Locale.ROOT), value);
		}
		try {
			// A missing bin_file_num makes parseInt(null) throw, which ends up as a format error
			// below; entries are numbered from 1.
			int count = Integer.parseInt(get("bin_file_num"));
			for (int i = 1; i <= count; i++) {
				UpgradeFileInfo f = new UpgradeFileInfo();
				// Only the exact text 1 selects an entry; a missing or other value leaves it
				// unselected.
				f.setSel("1".equals(get("flash_sel" + i)));
				f.setPartitionName(get("flash_partitionname" + i));
				// Version and tag default to 0, but address, length and type have no default, so a
				// missing one makes number pass null to convertString, whose trim throws.
				f.setPartitionVersion((int) number("flash_partitionversion" + i, "0"));
				f.setPartitionVerifyTag((int) number("flash_partitionversiontag" + i, "0"));
				f.setFileName(get("bin_name" + i));
				// The length is read from disk, and File.length gives 0 for a missing file; a
				// missing bin_name makes new File(null) throw.
				f.setFileLength(new File(f.getFileName()).length());
				f.setStartAddress(number("flash_addr" + i, null));
				f.setLength(number("file_length" + i, null));
				// The end is exclusive: flash_addr 0x100000 with file_length 0x80000 gives an end
				// of 0x180000.
				f.setEndAddress(f.getStartAddress() + f.getLength());
				f.setFlashType(FlashType.valueOf((int) number("flash_type" + i, null)));
				f.setFileSystem(Objects.requireNonNull(FileSystem.valueOf(get("flash_system" + i))));
				f.setFlashIndex((int) number("flashindex" + i, "0"));
				upgradFiles.add(f);
			}
		} catch (RuntimeException e) {
			throw new InvalidDataFormatException(Messages.LoaderComposite_86);
		}
	}

	/**
	 * Takes the items of an XML partition table; their upgrade info keeps its defaults.
	 */
	public IniFileParser(List<PartitionItem> items) throws IOException, InvalidDataFormatException {
		for (PartitionItem item : items) {
			UpgradeFileInfo f = new UpgradeFileInfo();
			f.setSel(item.isChecked());
			f.setPartitionName(item.getName());
			f.setPartitionVersion(item.getPartitionVersione());
			f.setPartitionVerifyTag(item.getPartitionVersionTag());
			// An item without a file gets an empty name and length 0; getCanonicalPath can throw
			// IOException, which propagates.
			f.setFileName(item.getFile() == null ? "" : item.getFile().getCanonicalPath());
			f.setFileLength(item.getFile() == null ? 0 : item.getFile().length());
			f.setStartAddress(item.getStart());
			f.setLength(item.getLength());
			f.setEndAddress(item.getStart() + item.getLength());
			f.setFlashType(item.getFlashType());
			f.setFileSystem(item.getFileSystem());
			// yaffs is marked by bit 0x10000 of the flash index, as the table editor does
			f.setFlashIndex(FileSystem.yaffs == item.getFileSystem() ? 0x10000 : 0);
			upgradFiles.add(f);
		}
	}

	protected String get(String key) {
		return values.get(key.toLowerCase(Locale.ROOT));
	}

	/**
	 * Falls back to defaultValue when the key is absent; the text is read as hex after 0x, else as
	 * decimal.
	 */
	private long number(String key, String defaultValue) {
		String value = get(key);
		return StringUtil.convertString(value == null ? defaultValue : value);
	}

	/**
	 * Sets each field the config holds on info.
	 */
	protected <T extends UpgradeInfo> T fill(T info) {
		// Absent keys leave info's values as they are. Present values are parsed and narrowed to
		// int, so 0xFFFFFFFF becomes -1. Here a value that is no number throws
		// NumberFormatException to the caller, uncaught.
		if (getDownloadPid() != null) {
			info.setDownloadPid((int) StringUtil.convertString(getDownloadPid()));
		}
		if (getDownloadTableId() != null) {
			info.setDownloadTableId((int) StringUtil.convertString(getDownloadTableId()));
		}
		if (getManufacturerId() != null) {
			info.setManufacturerId((int) StringUtil.convertString(getManufacturerId()));
		}
		if (getHardwareVersion() != null) {
			info.setHardwareVersion((int) StringUtil.convertString(getHardwareVersion()));
		}
		if (getSoftwareVersion() != null) {
			info.setSoftwareVersion((int) StringUtil.convertString(getSoftwareVersion()));
		}
		if (getStartSn() != null) {
			info.setStartSn((int) StringUtil.convertString(getStartSn()));
		}
		if (getEndSn() != null) {
			info.setEndSn((int) StringUtil.convertString(getEndSn()));
		}
		return info;
	}

	/**
	 * Returns the list itself, so a caller's changes show in later calls.
	 */
	public ArrayList<UpgradeFileInfo> getUpgradFiles() {
		return upgradFiles;
	}

	/**
	 * Subclasses with more fields override this and call fill on their own info type.
	 */
	public UpgradeInfo getUpgradeInfo() {
		return fill(new UpgradeInfo());
	}

	public String getDownloadPid() {
		return get("Download_PID");
	}

	public String getDownloadTableId() {
		return get("Download_TableId");
	}

	public String getManufacturerId() {
		return get("manufacturer_ID");
	}

	public String getHardwareVersion() {
		return get("hardware_version");
	}

	public String getSoftwareVersion() {
		return get("software_version");
	}

	public String getStartSn() {
		return get("start_sn");
	}

	public String getEndSn() {
		return get("end_sn");
	}
}
