package com.quanenix.burn.model;

/**
 * The product lines a chip belongs to; the ordinal is the department number handed to the bootrom
 * library.
 */
public class ProductLine {
	public enum PRODUCTLINE {
		STB, TV, CAM
	}
}
