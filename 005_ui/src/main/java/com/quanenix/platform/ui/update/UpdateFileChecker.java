package com.quanenix.platform.ui.update;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.ui.internal.EncryptZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Scans the updates folder for .upd packages, decrypts each to a sibling zip and records the zip
 * path with its tool. isOK becomes true once the scan ends, including when the folder is absent.
 */
@SuppressWarnings("restriction")
public class UpdateFileChecker implements Runnable 
{	
	private static final String UPDATE_EXT = ".upd";
	private static final String UPDATE_ZIP = ".zip";
	private static final String DIR_UPDATES = "updates" + "/";
	
	public static final UpdateFileChecker INSTANCE = new UpdateFileChecker();
	
	// HashMap< Path, Tool >
	HashMap<String, ToolDescriptor> updateFileList = new HashMap<String, ToolDescriptor>();
	protected boolean isOK = false;
	
	private UpdateFileChecker() 
	{	
	}
	public boolean isOK() 
	{
		return isOK;
	}
	public HashMap<String, ToolDescriptor> getUpdateFileList() 
	{
		return updateFileList;
	}

	@Override
	public void run() 
	{		
		File dirUpdates = new File(Platform.getInstallLocation().getURL().getFile() + DIR_UPDATES);	
		// The path to updates folder not exist. So it doesn't have any update packages.
		if (!dirUpdates.exists())
		{
			isOK = true;
			return;
		}
		
		IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
		  
		File[] files = dirUpdates.listFiles();
		for (File file : files) 
		{
			// Get all of update packages from updates folder.
			if (!file.isDirectory()) 
			{
				if (!file.getAbsolutePath().endsWith(UPDATE_EXT))
				{
					continue;
				}
			}
			else
			{
				// The file is a folder. It can't be a update package.
				continue;
			}
			
			// Create the temp zip file.
			File unzip = null;
			try 
			{
				// The temp name keeps the package extension, e.g. "a.upd" becomes "a.upd.zip".
				unzip = new File(file.getCanonicalPath() + UPDATE_ZIP);
			}
			catch (IOException exce)
			{
				exce.printStackTrace();
			}
			if (unzip == null) 
			{
				continue;
			}
		
			// Unzip the update package to temp zip file. 
			EncryptZipUtil.decryptZip(file, unzip);

			// Delete the encrypt file.
			if (!file.delete()) 
			{
				// The .upd file is removed whether or not a zip was produced; if removal fails,
				// the package is skipped and its zip is not recorded.
				continue;
			}
			
			// Load the update IU from temp zip file.
			if (!unzip.exists()) 
			{
				continue;
			}
			IInstallableUnit unit = null;
			ToolDescriptor tool = null;
			
			try 
			{
				unit = toolManager.findToolUnit(unzip.getCanonicalPath(), new NullProgressMonitor());
				if (unit != null)
				{
					// When no unit is found, the zip is still recorded with a null tool.
					tool = new ToolDescriptor(unit);
				}
			} catch (Exception exce) 
			{
				// Any exception from the lookup skips the package and leaves its zip on disk.
				continue;
			}
			
			// Remember the update package.
			try 
			{
				updateFileList.put(unzip.getCanonicalPath(), tool);
			} catch (IOException exce) 
			{
				exce.printStackTrace();
			}
		}		
		 
		// Set even when individual packages were skipped.
		isOK = true;
	}
}
