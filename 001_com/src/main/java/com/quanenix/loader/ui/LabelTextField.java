/*
 * Adds three controls through ControlFactory into the parent: a fixed-width label, a single-line
 * text box and a label that shows the scope text in parentheses. The GridData of each control is
 * kept, so that hide can later take all three out of the layout. The text box spans two columns
 * when no tooltip is given and one when there is one, and a tooltip also aligns the label to the
 * top. isEmpty and hasInputText check the box the same way FileField does.
 */
package com.quanenix.loader.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * label以及文本框的组合控件
 *
 */
public class LabelTextField
{
	/**
	 * label的显示名称
	 */
	private String labelText;

	/**
	 * label
	 */
	private Label labelId;

	/**
	 * label描述
	 */
	private Label labelRange;

	/**
	 * 文本输入框的组布局信息
	 */
	private GridData textFieldData;

	/**
	 * label的组布局
	 */
	private GridData labelIdData;

	/**
	 * label描述的组布局
	 */
	private GridData labelRangeData;

	/**
	 * 文本输入框
	 */
	Text textField;

	/**
	 * 提示信息
	 */
	private String tooltip;

	/**
	 * label宽度
	 */
	private int labelWidth;

	/**
	 * 默认值
	 */
	private String defaultValue;

	/**
	 * 输入框描述
	 */
	private String scopeText;

	/**
	 * LabelTextField构造函数式
	 * @param parent
	 * @param labelText
	 * @param labelWidth
	 * @param tooltip
	 * @param defaultValue
	 * @param scopeText
	 */
	public LabelTextField(Composite parent, String labelText, int labelWidth,
			String tooltip, String defaultValue, String scopeText)
	{
		this.labelText = labelText;
		this.labelWidth = labelWidth;
		this.tooltip = tooltip;
		this.defaultValue = defaultValue;
		this.scopeText = scopeText;
		// Runs after the fields are set because createControl reads all of them.
		createControl(parent);
	}

	/**
	 * 输入框否为空判断
	 */
	public boolean isEmpty()
	{
		String text = textField.getText();
		return (text == null || text.isEmpty());
	}

	/**
	 * 输入框内是否有输入文本
	 * @param errorMessage
	 */
	public boolean hasInputText(String errorMessage)
	{
		// Shows errorMessage and returns false when the box is empty; text of only spaces counts
		// as input.
		if (isEmpty())
		{
			MessageDialog.openError(textField.getShell(), "Error", errorMessage);
			return false;
		}
		return true;
	}

	/**
	 * 获取文本输入框
	 */
	public Text getTextControl()
	{
		return textField;
	}

	/**
	 * 获取文本
	 */
	public String getText()
	{
		return textField.getText();
	}

	/**
	 * 将该label及输入框设置为不可见
	 */
	public void hide()
	{
		labelId.setVisible(false);
		// Setting exclude makes GridLayout skip the cell so that the remaining controls close up;
		// the parent has to be laid out again before this takes effect, and hide does not do that
		// itself.
		labelIdData.exclude = true;
		labelRange.setVisible(false);
		textFieldData.exclude = true;
		textField.setVisible(false);
		labelRangeData.exclude = true;
	}

	/**
	 * 创建该控件依赖的label及文本框
	 * @param parent
	 */
	private void createControl(Composite parent)
	{
		labelId = ControlFactory.createLabel(parent, labelText);
		labelIdData = new GridData();
		labelIdData.widthHint = labelWidth;
		labelId.setLayoutData(labelIdData);

		textFieldData = new GridData();
		// Without a tooltip the text box fills two cells; with one it fills a single cell.
		textFieldData.horizontalSpan = tooltip == null ? 2 : 1;
		textField = ControlFactory.createTextField(parent, SWT.SINGLE
				| SWT.BORDER);
		// The text box reuses the label's width hint.
		textFieldData.widthHint = labelWidth;
		textField.setLayoutData(textFieldData);
		textField.setFont(parent.getFont());
		if (defaultValue != null)
		{
			textField.setText(defaultValue);
		}
		if (tooltip != null)
		{
			textField.setToolTipText(tooltip);

			// 只有当提示文本不为空时，才要对齐
			GridData gd = labelIdData;
			gd.verticalAlignment = SWT.TOP;
			labelId.setLayoutData(gd);
		}
		// A null scopeText shows as "(null)" because of string concatenation.
		labelRange = ControlFactory.createLabel(parent, "(" + scopeText + ")");
		// Reuses the GridData that createLabel attached; the cast and the field writes below, and
		// later hide, depend on that object being present.
		labelRangeData = (GridData) labelRange.getLayoutData();
		labelRangeData.grabExcessHorizontalSpace = false;
		labelRangeData.widthHint = labelWidth;
	}

}
