/*
 * Replaces installed tools with the update packages collected by UpdateFileChecker, whose map must
 * be filled before run is called. For each package path, run finds the installed tool with the
 * same name and uninstalls it. It then installs the package and reports the new unit's build id
 * and chips to DeviceManager. Every package file that still exists is deleted once it has been
 * handled, whether it succeeded or failed. isOK turns true when the loop ends.
 */
package com.quanenix.platform.ui.update;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.internal.ToolStateControlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

@SuppressWarnings("restriction")
public class UpdateFileInstaller implements Runnable 
{
	public static final UpdateFileInstaller INSTANCE = new UpdateFileInstaller();
	
	protected boolean isOK = false;
	
	private UpdateFileInstaller() 
	{		
	}
	public boolean isOK() 
	{
		return isOK;
	}

	@Override
	public void run()
	{ 
		IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
		
		// Keys are paths of decrypted zip files; a value can be null when no tool unit was found
		// in the package.
		HashMap<String, ToolDescriptor> updateList = UpdateFileChecker.INSTANCE.getUpdateFileList();
		
		// Tool is all of the installed tools, filter the update tool.
		
		for (Map.Entry<String, ToolDescriptor> entry : updateList.entrySet()) 
		{
			String newToolPath = entry.getKey();
			File toolFile = new File(newToolPath);
			if (!toolFile.exists()) 
			{
				continue;
			}
			   
			ToolDescriptor newTool = entry.getValue();
			ToolDescriptor oldTool = null;
			
			// Re-queried on each pass, so the list reflects installs and uninstalls made for
			// earlier entries.
			List<IInstallableUnit> installIUs = PlatformCoreActivator.getDefault().getToolManager().getInstalledToolAndPlatformIUs();
			List<ToolDescriptor> listTools = toolManager.collectFeatureToolsAndPlatform(installIUs);
			
			// If several installed tools share the name, the last one wins; a null newTool never
			// matches.
			for (ToolDescriptor tool : listTools) 
			{
				if (newTool != null && tool.getName().equals(newTool.getName())) 
				{
					oldTool = tool; 
				}
			}
			// A package with no installed counterpart is discarded rather than installed as a new
			// tool.
			if (oldTool == null) 
			{
				if (!toolFile.delete()) 
				{
					System.out.print("Delete temp file failed.");
				}
				continue;
			}
			
			try 
			{
				ToolStateControlUtils.setAutoModifyToolState(oldTool, null);
				// The old unit must be removed first; if this throws, the new package is not
				// installed.
				toolManager.uninstallIU(oldTool.iu, new NullProgressMonitor());
			} 
			catch (Exception exce) 
			{
				if (!toolFile.delete()) 
				{
					System.out.print("Delete temp file failed.");
				}
				continue;
			}  
			
			try
			{
				toolManager.installIU(newToolPath, newTool.iu, new NullProgressMonitor());
				// Set the chips of device manger.
				IInstallableUnit iu = toolManager.findInstallIU(newTool.iu.getId(), newTool.iu.getVersion().toString());
				if (iu != null) {
					ToolDescriptor installedTool = new ToolDescriptor(iu);
					DeviceManager deviceManager = (DeviceManager) DeviceManager.getInstance();
					deviceManager.combinedNewToolSuiltableChips((String) installedTool.getProperties().get("build.id"), (String) installedTool.getProperties().get("Chips"));
				}
			} 
			catch (Exception exce) 
			{
				if (!toolFile.delete()) 
				{
					System.out.print("Delete temp file failed.");
				}
				continue;
			}	
			// Reached only after a successful install; the failure paths delete the file
			// themselves.
			if (!toolFile.delete()) 
			{
				System.out.print("Delete temp file failed.");
			}
		}		
		isOK = true;		   
	}	
}
