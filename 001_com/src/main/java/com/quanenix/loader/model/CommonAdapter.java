/*
 * Validates a command-line file argument and upper-cases chip names. Each failed check logs a
 * localized error and returns null instead of throwing.
 */
package com.quanenix.loader.model;

import com.quanenix.loader.Log.Log;
import com.quanenix.loader.Messages;
import com.quanenix.loader.util.FileUtil;

import java.io.File;
import java.util.Locale;

import org.eclipse.osgi.util.NLS;

public class CommonAdapter {

	public static final int NONSUPPORT = -1;// 不支持
    public static final int FASTBOOT_START = 0;// fastboot 命令开始
    public static final int UNFASTBOOT_START = 1;// 非 fastboot 命令开始 
	protected static final String BLANK = "    ";// 空格

	/**
	 * Returns args[index] unchanged once every check passes. The index is bounded by paramSize,
	 * not args.length, so callers must pass a paramSize no larger than the array.
	 */
	public String parseFile(String[] args, int paramSize, String paramName, int index, boolean mustExist) {
		if (args == null)
		{
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, paramName));
			return null;
		}

		if (paramSize <= index)
		{
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_NotFound, paramName));
			return null;
		}
		
		String inputFile = args[index];
		if (inputFile == null || inputFile.isEmpty())
		{
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_IsNull, paramName));
			return null;
		}
		
		// An existing directory, or any one-character path such as "a", is rejected before the
		// existence check.
		File file = new File (inputFile);

		// 校验非法文件名称
		if (file.isDirectory() || file.getPath().length() == 1)
		{
			Log.errorln(Messages.InvalidFileName);
			return null;
		}
		
		// Existence is tested only when mustExist is set, so a path for a file not yet created can
		// pass.
		if (mustExist && !FileUtil.isExists(inputFile))
		{
			Log.errorln(NLS.bind(Messages.CMD_PARAMETER_FilePath_IsNotExist, inputFile));
			return null;
		}

		return inputFile;
	}

	
	public static String convertChipName(String chipName)
	{
		if (chipName == null)
			return null;
		// Locale.ROOT keeps the result independent of the default locale; for example, 'i' never
		// becomes a dotted capital under a Turkish locale.
		return chipName.toUpperCase(Locale.ROOT);
	}
}
