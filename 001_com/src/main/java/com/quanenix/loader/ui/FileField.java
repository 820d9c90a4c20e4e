/*
 * Puts a path text box, with a label before it and a browse button after it, into three
 * neighbouring cells of the parent. The button opens a file or a directory dialog, depending on
 * fileMode. It canonicalizes the chosen path, checks for "videoField" and "upgradeField" types
 * that the file exists, and then passes the path to setStringValue. For three field types,
 * setStringValue also writes the new path under three keys into tempPath.ini through
 * saveFilterPath. The static loadFilterPath and saveFilterPath read and write such text files in
 * GBK and report I/O errors in a dialog. The extension, filter path and default-name setters take
 * effect the next time a dialog opens.
 */
package com.quanenix.loader.ui;

import com.quanenix.loader.Messages;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 文件路径的文本框和浏览对话框按钮组合的控件封装
 */
public class FileField
{

	/**
	 * 宽度
	 */
	private int widthHint = 800;

	/**
	 * 显示名称
	 */
	private String labelText;

	/**
	 * 显示名称的label
	 */
	private Label label;

	/**
	 * 文件路径的文本框
	 */
	private Text textField;

	/**
	 * 文件扩展名
	 */
	private String[] extensions = null;

	/**
	 * 文件对话框的过滤路径
	 */
	private File filterPath = null;

	/**
	 * label的宽度
	 */
	private int labelWidth;

	/**
	 * 浏览操作按钮
	 */
	private Button button;

	/**
	 * 按钮文本
	 */
	private String buttonText;

	/**
	 * 缓存的旧的文件路径
	 */
	private String oldValue;

	/**
	 * 窗体
	 */
	private Shell shell;

	/**
	 * 按钮的宽度
	 */
	private int buttonWidth;

	/**
	 * 默认文件名称
	 */
	private String defaultFileName;

	/**
	 * 文件对话框的打开模式
	 */
	private int fileDialogStyle;

	/**
	 * 对话框文件获取模式的标志变量
	 */
	private boolean fileMode = true;

	/**
	 * 是否只读
	 */
	private boolean readonly;

	/**
	 * 文件控件的类型
	 */
	private String fileFieldType;

	/**
	 * FileField构造方法
	 * 
	 * @param parent 父控件
	 * @param labelText 控件的显示名称
	 * @param labelWidth 显示名称的控件宽度
	 * @param buttonText 按钮的文本
	 * @param buttonWidth 按钮的宽度
	 * @param fileFieldType 文件控件的类型
	 */
	public FileField(Composite parent, String labelText, int labelWidth,
			String buttonText, int buttonWidth, String fileFieldType)
	{
		// Defaults to an open-style dialog; callers that need a different dialog style, such as a
		// save dialog, use the other constructor.
		this(parent, labelText, labelWidth, buttonText, buttonWidth, SWT.OPEN
				| SWT.SHEET, fileFieldType);
	}

	/**
	 * FileField构造方法
	 * 
	 * @param parent 父控件
	 * @param labelText 控件的显示名称
	 * @param labelWidth 显示名称的控件宽度
	 * @param buttonText 按钮的文本
	 * @param buttonWidth 按钮的宽度
	 * @param fileDialogStyle 该文件模式
	 * @param fileFieldType 文件控件的类型
	 */
	public FileField(Composite parent, String labelText, int labelWidth,
			String buttonText, int buttonWidth, int fileDialogStyle,
			String fileFieldType)
	{
		this.labelText = labelText;
		this.labelWidth = labelWidth;
		this.buttonText = buttonText;
		this.buttonWidth = buttonWidth;
		// The parent's shell is captured once and owns every file or directory dialog this field
		// opens.
		this.shell = parent.getShell();
		this.fileDialogStyle = fileDialogStyle;
		// setStringValue calls equals on this value whenever the text changes, so it needs to be
		// non-null.
		this.fileFieldType = fileFieldType;
		// Runs last because it reads the label, button and size fields set above.
		createControl(parent);
	}

	/**
	 * 文件对话框内的text
	 */
	public Text getTextControl()
	{
		return textField;
	}

	/**
	 * 创建文件对话框内的text
	 * 
	 * @param parent
	 */
	private void createControl(Composite parent)
	{

		label = ControlFactory.createLabel(parent, labelText);
		GridData gd = new GridData();
		gd.widthHint = labelWidth;
		label.setLayoutData(gd);

		// The text box is given widthHint, which is 800 pixels.
		textField = ControlFactory.createTsTextField(parent, SWT.SINGLE
				| SWT.BORDER, widthHint);

		textField.setFont(parent.getFont());
		button = new Button(parent, SWT.PUSH);
		gd = new GridData();
		gd.widthHint = buttonWidth;
		button.setLayoutData(gd);
		button.setText(buttonText);
		button.setFont(parent.getFont());
		button.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent evt)
			{
				String newValue = changePressed();
				// changePressed returns "" when the dialog is cancelled or the path cannot be
				// resolved, and in that case the text is left as it was.
				if (newValue != null && newValue.length() > 0)
				{
					// Only these two types require the chosen file to exist, so other types can
					// accept a path that has not been created yet, such as a save target.
					if ("videoField".equals(fileFieldType)
							|| "upgradeField".equals(fileFieldType))
					{
						File file = new File(newValue);
						if (!file.exists())
						{
							MessageDialog.openError(Display.getDefault()
									.getActiveShell(),
									Messages.LoaderComposite_10, String
									.format(Messages.UpgradeInfoGroup_FileNotFound,
											newValue));
							return;
						}
					}
					setStringValue(newValue);
				}
			}
		});
		button.addDisposeListener(new DisposeListener()
		{

			public void widgetDisposed(DisposeEvent event)
			{
				button = null;
			}
		});
	}

	/**
	 * 文件对话框内是否有输入文本
	 * 
	 * @param errorMessage 错误信息
	 * 
	 * @return 是否有输入
	 */
	public boolean hasInputText(String errorMessage)
	{
		// Shows errorMessage in an error dialog and returns false when the box is empty, so
		// callers can validate the field and stop in one step; text of only spaces counts as
		// input.
		if (isEmpty())
		{
			MessageDialog.openError(textField.getShell(), "Error", errorMessage);
			return false;
		}
		return true;
	}

	/**
	 * 文件对话框内的text是否为空
	 * 
	 * @return boolean 是否空
	 */
	public boolean isEmpty()
	{
		String text = textField.getText();
		return (text == null || text.isEmpty());
	}

	/**
	 * 文件对话框内的text焦点设置
	 */
	public void setFocus()
	{
		if (textField != null)
		{
			textField.setFocus();
		}
	}

	/**
	 * 获取文件对话框内的text上的文件路径
	 * 
	 * @return path 文件路径
	 */
	public String getFilePath()
	{
		// Returns the raw text, which is not canonicalized when the user typed it by hand.
		return textField.getText();
	}

	/**
	 * 设置文件对话框内的文件路径
	 * 
	 * @param path 文件路径
	 */
	public void setFilePath(String path)
	{
		// Unlike setStringValue, this sets the text directly and never writes tempPath.ini.
		textField.setText(path);
	}

	/**
	 * 设置文件对话框内的文本
	 */
	public void setStringValue(String value)
	{
		if (textField != null)
		{
			// A null value is treated as "", so setStringValue(null) clears the field.
			if (value == null)
			{
				value = "";
			}
			oldValue = textField.getText();

			if (oldValue == null)
				return;
			// If the text is unchanged nothing happens, so choosing the same path again does not
			// rewrite tempPath.ini.
			if (!oldValue.equals(value))
			{
				valueChanged();
				textField.setText(value);

				if (fileFieldType.equals("tsFileField"))
				{
					StringBuffer pathStr = new StringBuffer();
					pathStr.append("socttspath=" + value + "\n");
					pathStr.append("soctusbpath=" + value + "\n");
					pathStr.append("ssuitspath=" + value + "\n");
					saveFilterPath("tempPath.ini", pathStr.toString());
				}
				else if (fileFieldType.equals("usbFileField"))
				{
					StringBuffer pathStr = new StringBuffer();
					pathStr.append("socttspath=" + value + "\n");
					pathStr.append("soctusbpath=" + value + "\n");
					pathStr.append("ssuitspath=" + value + "\n");
					saveFilterPath("tempPath.ini", pathStr.toString());
				}
				else if (fileFieldType.equals("ssuTsFileField"))
				{
					StringBuffer pathStr = new StringBuffer();
					pathStr.append("socttspath=" + value + "\n");
					pathStr.append("soctusbpath=" + value + "\n");
					pathStr.append("ssuitspath=" + value + "\n");
					saveFilterPath("tempPath.ini", pathStr.toString());
				}
			}
		}
	}

	private void valueChanged()
	{
	}

	protected String changePressed()
	{
		// The current text is used as the dialog's start only when it names an existing file or
		// directory; otherwise null makes the dialog fall back to filterPath or defaultFileName.
		File f = new File(getTextControl().getText());
		if (!f.exists())
		{
			f = null;
		}
		File d = getFile(f);
		if (d == null)
		{
			return "";
		}

		try
		{
			// Resolves relative parts, e.g. C:\x\..\y.ts becomes C:\y.ts; if this fails "" is
			// returned, which the caller treats as no selection.
			return d.getCanonicalPath();
		}
		catch (IOException e)
		{
			return "";
		}
	}

	/**
	 * Helper that opens the file dialog or directory dialog, depending on fileMode.
	 * 
	 * @param startingDirectory
	 *            the initial directory for the dialog
	 */
	private File getFile(File startingDirectory)
	{
		// fileMode starts as true, so the file dialog is used unless setFileMode(false) was
		// called.
		if (fileMode)
		{
			return openFileDialog(startingDirectory);
		}
		else
		{
			return openDirectoryDialog(startingDirectory);
		}
	}

	/**
	 * 对话框文件获取模式
	 * @param fileMode
	 */
	public void setFileMode(boolean fileMode)
	{
		this.fileMode = fileMode;
	}

	/**
	 * 打开目录选择对话框
	 * @param startingDirectory
	 */
	private File openDirectoryDialog(File startingDirectory)
	{
		DirectoryDialog dialog = new DirectoryDialog(shell);
		if (startingDirectory != null)
		{
			// The directory dialog starts in the parent of the current path, e.g. current text
			// C:\data\out starts it in C:\data.
			dialog.setFilterPath(startingDirectory.getParent());
		}

		String file = dialog.open();
		if (file != null)
		{
			file = file.trim();
			if (file.length() > 0)
			{
				// With a default file name, the result is that name inside the chosen directory,
				// e.g. C:\out with result.ts gives C:\out\result.ts.
				return defaultFileName == null ? new File(file) : new File(file,
						defaultFileName);
			}
		}
		return null;
	}

	private File openFileDialog(File startingDirectory)
	{
		FileDialog dialog = new FileDialog(shell, fileDialogStyle);
		// The start is chosen in order of priority: an existing current path, then filterPath,
		// then defaultFileName; only the first one that is set is applied.
		if (startingDirectory != null)
		{
			dialog.setFileName(startingDirectory.getPath());
		}
		else if (filterPath != null)
		{
			dialog.setFilterPath(filterPath.getPath());
		}
		else if (defaultFileName != null)
		{
			dialog.setFileName(defaultFileName);
		}
		if (extensions != null)
		{
			dialog.setFilterExtensions(extensions);
		}

		// 保存时覆盖已有文件前提示确认
		dialog.setOverwrite(true);

		// open returns null when the user cancels; a blank result is also treated as no selection.
		String file = dialog.open();
		if (file != null)
		{
			file = file.trim();
			if (file.length() > 0)
			{
				return new File(file);
			}
		}
		return null;
	}

	/**
	 * 设置文件对话框的扩展名过滤
	 * @param extensions
	 */
	public void setFileExtensions(String[] extensions)
	{
		// A null array throws NullPointerException here; the copy keeps later changes by the
		// caller from affecting the filter.
		this.extensions = (String[]) extensions.clone();
	}

	/**
	 * 读取路径文件的所有行
	 * @param path
	 */
	public static ArrayList<String> loadFilterPath(String path)
	{

		ArrayList<String> pathList = new ArrayList<String>();
		// A missing file gives an empty list rather than null.
		if (!new File(path).exists())
		{
			return pathList;
		}
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					path), "GBK"));

			// Each line is added as read, without splitting it into key and value.
			while (br.ready())
			{
				pathList.add(br.readLine());
			}
		}
		catch (IOException e)
		{
			// Display.getCurrent is null off the UI thread, so this method and saveFilterPath must
			// be called on the SWT UI thread to report errors.
			MessageDialog.openError(
					Display.getCurrent().getActiveShell().getShell(), "Error",
					path);
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException e)
				{
					MessageDialog.openError(Display.getCurrent()
							.getActiveShell().getShell(), "Error", path);
				}
			}
		}
		return pathList;

	}

	/**
	 * 保存文件的过滤路径
	 * @param path
	 * @param strpath
	 */
	public static void saveFilterPath(String path, String strpath)
	{
		// Null content is ignored and the file is left untouched.
		if (strpath == null)
		{
			return;
		}
		BufferedWriter bw = null;
		try
		{
			// FileOutputStream truncates an existing file, so the whole content is replaced.
			bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(path), "GBK"));
			// The content is trimmed and then given one platform line separator, so the last "\n"
			// from setStringValue is swapped for that separator while the inner "\n" breaks stay
			// as they are.
			bw.write(strpath.toString().trim());
			bw.write(System.getProperty("line.separator"));
			bw.flush();
		}
		catch (IOException e)
		{
			MessageDialog.openError(
					Display.getCurrent().getActiveShell().getShell(), "Error",
					path);
		}
		finally
		{
			if (bw != null)
			{
				try
				{
					bw.close();
				}
				catch (IOException e)
				{
					MessageDialog.openError(Display.getCurrent()
							.getActiveShell().getShell(), "Error", path);
				}
			}
		}

	}

	/**
	 * 设置文件对话框的过滤路径
	 * @param path
	 */
	public void setFilterPath(File path)
	{
		// Used only when the current text does not name an existing file, and only by the file
		// dialog.
		filterPath = path;
	}

	/**
	 * 设置默认的文件名称
	 * @param text
	 */
	public void setDefaultFileName(String text)
	{
		// The name is also appended to directory choices; the text box shows its canonical path,
		// e.g. out.ts relative to the working directory, and this bypasses setStringValue.
		defaultFileName = text;
		File file = new File(text);
		if (file != null)
		{
			try
			{
				textField.setText(new File(text).getCanonicalPath());
			}
			catch (IOException e)
			{
				textField.setText("");
			}
		}
	}

	/**
	 * 设置该文件选择对话框的只读模式
	 * @param b
	 */
	public void setReadonly(boolean b)
	{
		this.readonly = b;
		// Only blocks typing; the browse button still works and can still set the value.
		textField.setEditable(!this.readonly);
	}
}
