/*
 * Launches an external updater process with a command line that describes this installation,
 * returning whether the launch happened. runHiUpdate reads the product name from an INI file in
 * the install directory and picks a language code from getCurrentLocale. It then appends one
 * "name:version" argument per installed tool and platform unit, plus an optional resource version
 * that getResourceVersion reads from a text file. The agent keeps no state between calls, so
 * runHiUpdate can be called repeatedly through the single INSTANCE.
 */
package com.quanenix.platform.ui.update;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.internal.IniUtils;
import com.quanenix.platform.ui.internal.OptionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.ui.WorkbenchEncoding;

@SuppressWarnings("restriction")
public class UpdateAgent 
{
	/**
	 * Relative to the install location; runHiUpdate gives up when this file is absent or lacks the
	 * Product key in the Options group.
	 */
	private static final String CFG_FILE	= "Updater.ini";
	private static final String RES_VER_FILE = "Resources/about me.txt";
	private static final String CFG_GROUP	= "Options";
	private static final String CFG_KEY		= "Product";
	private static final String SIGN_TAB	= "\t";
	private static final String SIGN_SPACE	= " ";
	private static final String SIGN_EMPTY	= "";
	/**
	 * Matched only after all spaces and tabs are removed from a line, so "version: V2.0" also
	 * matches.
	 */
	private static final String RES_VER_HEAD= "version:V";
	private static final String RES_VER_CMD	= "Resources:";
	/**
	 * The trailing space is trimmed before use, so the updater receives exactly "/S".
	 */
	private static final String SILENT		= "/S ";
	
	public static final UpdateAgent INSTANCE = new UpdateAgent();
	
	private UpdateAgent()
	{
	}
	
	/**
	 * Uses the osgi.nl setting, or the JVM default when that is empty. It returns the Locale.US or
	 * Locale.SIMPLIFIED_CHINESE constant itself on an exact match, and otherwise the default
	 * locale.
	 */
	private Locale getCurrentLocale()
	{
		String nl = IniUtils.getIniConfiguration("osgi.nl");
		if (nl.length() == 0)
		{
			nl = Locale.getDefault().toString();			
		}
		if (nl.equals(Locale.US.toString()))
		{
			return Locale.US;
		}
		else if (nl.equals(Locale.SIMPLIFIED_CHINESE.toString()))
		{
			return Locale.SIMPLIFIED_CHINESE;
		}
		else
		{
			return Locale.getDefault();
		}
	}
	/**
	 * Reads the resource text file in the workbench default encoding and returns the text after
	 * the first "version:V" prefix. It returns null when the file is missing, no line matches, or
	 * reading fails. Example: the line "version : V 1.2 .3" becomes "version:V1.2.3" and yields
	 * "1.2.3".
	 */
	private String getResourceVersion()
	{
		File resVerFile = new File(Platform.getInstallLocation().getURL().getFile() + RES_VER_FILE);
		if (!resVerFile.exists())
		{
			return null;
		}
		
		String line = null;	
		BufferedReader reader = null;
		FileInputStream fileStream = null;
	
		try 
		{
			 fileStream = new FileInputStream(resVerFile);
			 reader = new BufferedReader(new InputStreamReader(fileStream,WorkbenchEncoding.getWorkbenchDefaultEncoding()));	
			 while ((line = reader.readLine()) != null)
			 {
			  	 String strlineslip = line.replace(SIGN_SPACE, SIGN_EMPTY).replace(SIGN_TAB, SIGN_EMPTY);
				 if (strlineslip.startsWith(RES_VER_HEAD))
				 {
					 // Returning here still runs the finally block, so both streams are closed.
					 return strlineslip.substring(RES_VER_HEAD.length());
				 }
			 }
		}
		catch (IOException exce)
		{		
			exce.printStackTrace();
		}	
		finally
		{  	  
			try
			{   	
				if (reader != null) reader.close();
			}	
			catch (IOException exce) 
			{
				exce.printStackTrace();
			}
			try
			{  	 
				if (fileStream != null) fileStream.close();
			}	
			catch (IOException exce) 
			{
				exce.printStackTrace();
			}
		}	
		return null;
	}
	/**
	 * Returns false when the INI file or product name is missing, the locale is neither US English
	 * nor simplified Chinese, or the process cannot be started. For an English locale with silent
	 * set, the arguments are Updater.exe, en, Tool, the product name, /S, then the tool and
	 * resource entries.
	 */
	public boolean runHiUpdate(boolean silent)
	{
		//Get product name from Updater.ini file.
		File iniFile = new File(Platform.getInstallLocation().getURL().getFile() + CFG_FILE);
		if (!iniFile.exists())
		{
			return false;
		}
		OptionManager manager = new OptionManager(iniFile);
		manager.readFile();		
		String product = manager.getOption(CFG_GROUP, CFG_KEY);
		if (product == null)
		{
			return false;
		}
		
		//Construct the update command arguments
		List<String> cmd = new ArrayList<String>();
		cmd.add("Updater.exe");
		
		Locale locale = getCurrentLocale();
		// Identity comparison works because getCurrentLocale returns these exact constants for the
		// two supported languages.
		if (locale == Locale.US)
		{
			cmd.add("en");
		}
		else if (locale == Locale.SIMPLIFIED_CHINESE)
		{
			cmd.add("cn");
		}
		else
		{
			return false;
		}
		
		cmd.add("Tool");
		cmd.add(product);
		if (silent)
		{
			cmd.add(SILENT.trim());
		}
		
		IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
		
		List<IInstallableUnit> installIUs = PlatformCoreActivator.getDefault().getToolManager().getInstalledToolAndPlatformIUs();	
		List<ToolDescriptor> listTools = toolManager.collectFeatureToolsAndPlatform(installIUs);
		for (ToolDescriptor tool : listTools) 
		{
			// Each entry becomes its own argument, for example "Core:1.0.0".
			cmd.add(tool.getName() + ":" + tool.getVersion());
		}
		
		String resVer = getResourceVersion();
		if (resVer != null)
		{
			cmd.add(RES_VER_CMD + resVer);
		}

		Runtime rt = Runtime.getRuntime();
		try 
		{
			// Each list entry is passed to Runtime.exec as one separate argument.
			rt.exec(cmd.toArray(new String[cmd.size()]));		
		}
		catch (IOException exce) 
		{
			return false;
		}	
		return true;
	}
}
