package com.quanenix.burn.model;

import com.quanenix.loader.model.PartitionItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The partition table a burner works on, with the programmer file burnt before it on CA and
 * bootrom-library boards.
 */
public class PartitionInfo {
	private List<PartitionItem> children = new ArrayList<PartitionItem>();
	private File programmerFile;

	public List<PartitionItem> getChildren() {
		return children;
	}

	public void setChildren(List<PartitionItem> children) {
		this.children = children;
	}

	public File getProgrammerFile() {
		return programmerFile;
	}

	public void setProgrammerFile(File programmerFile) {
		this.programmerFile = programmerFile;
	}
}
