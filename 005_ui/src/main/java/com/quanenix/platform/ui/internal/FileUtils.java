/*
 * Copies a file, given by its path, over a target file.
 */
package com.quanenix.platform.ui.internal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtils {

	public static void copyFile(String source, File target) throws IOException {
		// REPLACE_EXISTING overwrites the target; a missing source throws IOException.
		Files.copy(Paths.get(source), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
