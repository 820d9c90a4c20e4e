/*
 * Adds the download group id to the package config reading: getUpgradeInfo fills an SsuUpgradeInfo
 * through the shared fill, then sets Download_GroupId when the config has it.
 */
package com.quanenix.loader.util.ssu;

import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.struct.ssu.SsuUpgradeInfo;
import com.quanenix.loader.util.IniFileParser;
import com.quanenix.loader.util.InvalidDataFormatException;
import com.quanenix.loader.util.StringUtil;

import java.io.IOException;
import java.util.List;

/**
 * IniFileParser for the SSU config, which adds the download group id.
 */
public class SsuIniFileParser extends IniFileParser {

	public SsuIniFileParser(String iniPath) throws IOException, InvalidDataFormatException {
		super(iniPath);
	}

	public SsuIniFileParser(List<PartitionItem> items) throws IOException, InvalidDataFormatException {
		super(items);
	}

	@Override
	public SsuUpgradeInfo getUpgradeInfo() {
		// Without that key, or when built from partition items, the group id keeps
		// SsuUpgradeInfo's default.
		SsuUpgradeInfo info = fill(new SsuUpgradeInfo());
		if (getDownloadGroupId() != null) {
			info.setDownloadGroupId((int) StringUtil.convertString(getDownloadGroupId()));
		}
		return info;
	}

	public String getDownloadGroupId() {
		return get("Download_GroupId");
	}
}
