/*
 * Names the two tool kinds: composite and command-line.
 */
package com.quanenix.loader.model;

public enum ToolType {
	/**
	 * 复合工具
	 */
	Composite,
	/**
	 * 命令行工具
	 */
	Cmdline;
}
