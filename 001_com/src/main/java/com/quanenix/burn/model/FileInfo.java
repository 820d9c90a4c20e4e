package com.quanenix.burn.model;

import java.io.File;

/**
 * A file sent to the board, with its length in bytes.
 */
public class FileInfo {
	private final File file;

	public FileInfo(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public int getLength() {
		return (int) file.length();
	}
}
