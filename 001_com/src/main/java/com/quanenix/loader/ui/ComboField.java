/*
 * Adds a label with a fixed width hint, then a single-select, read-only, bordered CCombo filled
 * with the given options, both created through ControlFactory in the same parent. Together they
 * take two cells of the parent's grid, and getCombo exposes the combo so callers can read or
 * change the selection.
 */
package com.quanenix.loader.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * label和下拉框的控件封装
 */
public class ComboField
{
	/**
	 * 显示名称
	 */
	private String labelText;

	/**
	 * 显示名称的label
	 */
	private Label label;

	/**
	 * label的宽度
	 */
	private int labelWidth;

	private String[] options;

	/**
	 * 下拉框控件
	 */
	private CCombo combo;

	/**
	 * 构造方法
	 * @param parent 父控件
	 * @param labelText 显示名称
	 * @param labelWidth label的宽度
	 * @param options 下拉框的选项列表
	 */
	public ComboField(Composite parent, String labelText, int labelWidth,
			String[] options)
	{
		this.labelText = labelText;
		this.labelWidth = labelWidth;
		// The array is copied before the combo is built, so later changes to the caller's array do
		// not reach this field; a null options argument throws NullPointerException here.
		this.options = (String[]) options.clone();
		createControl(parent);
	}

	/**
	 * 创建控件
	 */
	protected void createControl(Composite parent)
	{
		label = ControlFactory.createLabel(parent, labelText);
		GridData gd = new GridData();
		gd.widthHint = labelWidth;
		label.setLayoutData(gd);
		combo = ControlFactory.createSelectCCombo(parent, options, null,
				SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
	}

	/**
	 * 获取该combo对象
	 * @return combo控件
	 */
	public CCombo getCombo()
	{
		return combo;
	}
}
