/*
 * Models one partition entry of an XML partition table and converts it between dom4j elements and
 * XML text. load parses the file with DOCTYPE declarations forbidden and hands each Part child of
 * the root to convert. convert parses the attributes and resolves the image file relative to the
 * XML's directory. save writes a header, then each item's toString output, then the closing tag.
 * Sizes pass through convertToNumber when read and convertUnit when written, so a saved value such
 * as "1536K" reads back to the same byte count.
 */
package com.quanenix.loader.model;

import com.quanenix.loader.struct.FileSystem;
import com.quanenix.loader.struct.FlashType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 分区表对象描述
 *
 */
public class PartitionItem {

	/**
	 * xml 对应的标签
	 */
	private final static String att_Sel = "Sel";
	private final static String att_PartitionName = "PartitionName";
	private final static String att_PartitionVersione = "PartitionVersion";
	private final static String att_PartitionVersionTag = "PartitionVersionTag";
	private final static String att_FlashType = "FlashType";
	private final static String att_FileSystem = "FileSystem";
	private final static String att_Start = "Start";
	private final static String att_Length = "Length";
	private final static String att_SelectFile = "SelectFile";
	/**
	 * BLANK, VALUE_START and VALUE_END assemble each attribute as  name="value" in toString.
	 */
	private final static String BLANK = " ";
	private final static String VALUE_START = "=\"";
	private final static String VALUE_END = "\"";

	/**
	 * 分区表的分区根标签名
	 */
	public final static String PART = "Part";

	/**
	 * Written and read as the Sel attribute, 1 for true and 0 for false.
	 */
	private boolean checked; // 是否被选中
	private String partitionName; // 分区名称
	private int PartitionVersione;// 分区版本
	private int PartitionVersionTag;// 版本Tag
	private FlashType flashType  = FlashType.nand;// 存储方式
	private FileSystem fileSystem  = FileSystem.none;// 文件系统
	private long start;// 起始位置
	/**
	 * -1 corresponds to a Length of "-", or to a missing or unparsable Length, and is written back
	 * as "-".
	 */
	private long length; // 长度
	/**
	 * After convert this is null unless the resolved image file existed at that moment.
	 */
	private File file;

	/*
	 * 表示一个可以选中的Partition的属性
	 */
	public PartitionItem()
	{

	}
	public File getFile()
	{
		return this.file;
	}

	public FileSystem getFileSystem()
	{
		return this.fileSystem;
	}

	public FlashType getFlashType()
	{
		return this.flashType;
	}

	public long getLength()
	{
		return this.length;
	}

	public String getName()
	{
		return this.partitionName;
	}

	public long getStart()
	{
		return this.start;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	public void setFileSystem(FileSystem fileSystem)
	{
		this.fileSystem = fileSystem;
	}

	public void setFlashType(FlashType flashType)
	{
		this.flashType = flashType;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public void setName(String name)
	{
		this.partitionName = name;
	}

	public void setStart(long start)
	{
		this.start = start;
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}

	public int getPartitionVersione()
	{
		return PartitionVersione;
	}

	public void setPartitionVersione(int partitionVersione)
	{
		PartitionVersione = partitionVersione;
	}

	public int getPartitionVersionTag()
	{
		return PartitionVersionTag;
	}

	public void setPartitionVersionTag(int partitionVersionTag)
	{
		PartitionVersionTag = partitionVersionTag;
	}

	/**
	 * 加载解析所有有效分区表.
	 *
	 * @param file           xmlfile
	 * @param xmlPathDefault 镜像文件是否取 xml 所在目录
	 * @return the list
	 * @throws DocumentException            the document exception
	 */
	public static List<PartitionItem> load(File file, boolean xmlPathDefault) throws DocumentException
	{
		// Returns an empty list, never null, when the file is missing, is not a regular file, or
		// the parser rejects the feature.
		List<PartitionItem> results = new ArrayList<PartitionItem>();

		// 分区表文件无效
		if (!file.exists() || !file.isFile())
			return results;

		SAXReader reader = new SAXReader();
		try
		{
			// Forbidding DOCTYPE declarations stops the parser from resolving external entities
			// while it reads the table.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} 
		catch (SAXException e)
		{
	
			return results;
		}

		// A malformed document throws DocumentException to the caller rather than yielding an
		// empty list.
		Document document = reader.read(file);
		Element root = document.getRootElement();
		// This absolute parent directory of the table is the base that convert uses for relative
		// image names.
		File home = file.getAbsoluteFile().getParentFile();

		// Only direct Part children of the root are read. Elements for which convert returns null
		// are skipped, but runtime exceptions from convert propagate out of load.
		for (Iterator<?> parent = root.elementIterator(PART); parent.hasNext();)
		{
			Element part = (Element) parent.next();
			PartitionItem PartitionItem = convert(part, home, xmlPathDefault);
			if (PartitionItem == null)
				continue;
			results.add(PartitionItem);
		}
		return (results);
	}

	@Override
	public final String toString()
	{
		// Emits one self-closing Part element with attributes in a fixed order. A null name, flash
		// type, file system or file becomes an empty value, and a length of -1 becomes "-" so that
		// convert reads it back as -1.
		StringBuilder sb = new StringBuilder();
		// getCanonicalPath can throw while the chain is running; the text appended before that
		// point is then returned.
		try
		{
			sb.append("<").append(PART)
					.append(BLANK).append(att_Sel).append(VALUE_START).append(isChecked() ? "1" : "0").append(VALUE_END)
					.append(BLANK).append(att_PartitionName).append(VALUE_START)
					.append(getName() == null ? "" : escapeXml(getName())).append(VALUE_END)
					.append(BLANK).append(att_PartitionVersione).append(VALUE_START).append("" + getPartitionVersione()).append(VALUE_END)
					.append(BLANK).append(att_PartitionVersionTag).append(VALUE_START).append("" + getPartitionVersionTag()).append(VALUE_END)
					.append(BLANK).append(att_FlashType).append(VALUE_START)
					.append(getFlashType() == null ? "" : getFlashType().name()).append(VALUE_END)
					.append(BLANK).append(att_FileSystem).append(VALUE_START)
					.append(getFileSystem() == null ? "" : getFileSystem().name()).append(VALUE_END)
					.append(BLANK).append(att_Start).append(VALUE_START).append(convertUnit(getStart())).append(VALUE_END)
					.append(BLANK).append(att_Length).append(VALUE_START).append(getLength() == -1 ? "-" : convertUnit(getLength()))
					.append(VALUE_END)
					.append(BLANK).append(att_SelectFile).append(VALUE_START)
					.append(getFile() == null ? "" : escapeXml(getFile().getCanonicalPath())).append(VALUE_END)
					.append("/>\n");
		} 
		catch (IOException e)
		{
			// IO异常
		}
		return sb.toString();
	}

	private static String escapeXml(String s)
	{
		// "&" is replaced first so the ampersands introduced by the later entities are not escaped
		// a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * 换算分区表中长度的单位
	 *
	 * @param num
	 * 
	 * @return
	 */
	public static String convertUnit(long num)
	{
		// Values that are not multiples of 1024 stay in bytes (1500 gives "1500"). Whole KiB below
		// 1024 get K (2048 gives "2K"). 1536 KiB stays "1536K" because it is not a whole MiB,
		// while 1048576 gives "1M".
		String unit = "";
		if (num == 0)
		{
			return "0";
		}
		// 换算为字节
		if (num % 1024 != 0)
		{
			return "" + num;
		}
		// 换算为K字节
		unit = "K";
		num /= 1024;
		if (num < 1024)
		{
			return num + unit;
		}
		// 换算成M
		if (num % 1024 != 0)
		{
			return num + unit;
		}
		unit = "M";
		num /= 1024;
		return num + unit;
	}

	/**
	 * 表示一个xml分区标签的数据描述
	 *
	 * @param part  the part
	 * @param home  the home
	 * @param check 镜像文件是否取 home 目录
	 * @return the PartitionItem
	 */
	public static PartitionItem convert(Element part, File home, boolean check)
	{
		// Returns null for a non-Part element, a missing Sel, or a Sel other than 0 or 1. A
		// non-numeric Sel throws NumberFormatException.
		if (part == null || !part.getName().equals(PART))
			return null;
		String sel, strFlashType, strFileSystem, strStart, strLength, strSelectFile,
				partitionName, PartitionVersion, PartitionVersionTag;
		if ((sel = part.attributeValue(att_Sel)) == null)
			return null;
		int boolSel = Integer.parseInt(sel);
		if (boolSel != 0 && boolSel != 1)
			return null;

		PartitionItem item = new PartitionItem();
		boolean checked = (boolSel == 1);
		item.setChecked(checked);

		// Names are lower-cased, so later name comparisons see a single case.
		if ((partitionName = part.attributeValue(att_PartitionName)) != null)
			item.setName(partitionName.toLowerCase());

		// Both version attributes go through convertToNumber and are cast to int, so an unparsable
		// value stores -1.
		if ((PartitionVersion = part.attributeValue(att_PartitionVersione)) != null)
			item.setPartitionVersione((int) convertToNumber(PartitionVersion));

		if ((PartitionVersionTag = part.attributeValue(att_PartitionVersionTag)) != null)
			item.setPartitionVersionTag((int) convertToNumber(PartitionVersionTag));

		strFlashType = part.attributeValue(att_FlashType);
		// FlashType and FileSystem must be present and valid. A missing attribute throws
		// NullPointerException and an unknown name throws IllegalArgumentException, both out
		// through load.
		FlashType flashType = FlashType.valueOf(strFlashType.toLowerCase());
		item.setFlashType(flashType);

		strFileSystem = part.attributeValue(att_FileSystem);
		FileSystem fileSystem = FileSystem.valueOf(strFileSystem.toLowerCase());
		item.setFileSystem(fileSystem);

		// 起始地址
		strStart = part.attributeValue(att_Start);
		// A missing or unparsable Start is stored as -1.
		long convert = convertToNumber(strStart);
		item.setStart(convert);

		// 长度
		strLength = part.attributeValue(att_Length);
		if ("-".equals(strLength))
			item.setLength(-1);
		else
		{
			long length = convertToNumber(strLength);
			item.setLength(length);
		}

		// 镜像文件
		strSelectFile = part.attributeValue(att_SelectFile);
		if (strSelectFile == null)
			strSelectFile = "";

		// Holds the last backslash, or the last slash when there is no backslash; -1 means a bare
		// file name with no separator.
		int lastIndexOf = strSelectFile.lastIndexOf("\\");
		if (lastIndexOf == -1)
			lastIndexOf = strSelectFile.lastIndexOf("/");

		String newPath = null;
		File newFile = null;
		String homeFileName = "";
		try
		{
			// If the home directory cannot be canonicalized, the whole entry is dropped by
			// returning null.
			homeFileName = home.getCanonicalPath();// 当前目录
		} 
		catch (IOException e)
		{

			return null;
		}
		// A bare name such as "boot.img" resolves to <home>/boot.img whatever check is.
		if (lastIndexOf == -1 && strSelectFile.trim().length() != 0)
		{// 不包含文件分割符
			newPath = homeFileName + "/" + strSelectFile;
			newFile = new File(newPath);
		} 
		else if (strSelectFile.startsWith("./"))
		{// 开始包含 ./
			// A leading "./" is replaced by home, so "./img/a.bin" becomes <home>/img/a.bin.
			strSelectFile = homeFileName + "/" + strSelectFile.substring("./".length());
			newPath = strSelectFile;
			newFile = new File(newPath);
		} 
		else
		{
			newPath = strSelectFile;
			// With check set, only the last path component is kept and looked up in home, so
			// "C:\imgs\a.bin" becomes <home>/a.bin. Without it, the path is used as written.
			if (check)
			{
				strSelectFile = strSelectFile.substring(lastIndexOf + 1);
				newPath = homeFileName + "/" + strSelectFile;
				newFile = new File(newPath);
			} 
			else
				newFile = new File(strSelectFile);
		}

		// An empty SelectFile or a file that does not exist leaves the item with no file. For
		// example, an empty name under check resolves to the home directory itself but is still
		// cleared here.
		boolean isSelect = (newFile != null && (!newFile.exists() || strSelectFile.length() == 0));

		if (isSelect)
			newFile = null;

		item.setFile(newFile);
		return item;
	}

	/**
	 * 换算分区表中长度标签到字节数目.
	 *
	 * @param strNum 
	 * @return the long
	 */
	public static long convertToNumber(String strNum)
	{
		// Null or blank input yields -1, which callers store as a sentinel.
		if (strNum == null || strNum.trim().length() == 0)
			return -1;
		long byteNum;
		long unit = 1;
		strNum = strNum.toLowerCase();
		int index = strNum.length();
		// The first suffix found, tried in the order g, k, m, b, sets the unit, and only the text
		// before it is parsed. So "4k" gives 4096, "16kb" gives 16384, "2M" gives 2097152, and
		// "0x10" fails to parse and returns -1.
		if ((index = strNum.indexOf("g")) != -1)
			unit = 1024L * 1024 * 1024;
		else if ((index = strNum.indexOf("k")) != -1)
			unit = 1024;
		else if ((index = strNum.indexOf("m")) != -1)
			unit = 1024 * 1024;
		else if ((index = strNum.indexOf("b")) != -1)
			unit = 1;
		else
			index = strNum.length();
		try
		{
			byteNum = Long.parseLong(strNum.substring(0, index));
		} 
		catch (NumberFormatException e)
		{
			return -1;
		}
		return byteNum * unit;
	}

	/**
	 * 将分区表保存为xml.
	 *
	 * @param tableFile the table file
	 * @param children  the children
	 */
	public static void save(File tableFile, List<PartitionItem> children)
	{
		// Bytes are encoded as GB2312 to match the declared encoding. I/O errors are caught
		// without being reported, and the stream is closed in finally whether or not the writing
		// finished.
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(tableFile);
			// 写到分区表文档的头部
			out.write("<?xml version=\"1.0\" encoding=\"GB2312\" ?>\n".getBytes("GB2312"));
			out.write("<Partition_Info>\n".getBytes("GB2312"));

			for (PartitionItem item : children)
			{
				out.write(item.toString().getBytes("GB2312"));
			}

			out.write("</Partition_Info>\n".getBytes("GB2312"));
		} 
		catch (FileNotFoundException e)
		{

		} 
		catch (IOException e)
		{

		} 
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				} 
				catch (IOException e)
				{

				}
			}
		}
		return;
	}

}
