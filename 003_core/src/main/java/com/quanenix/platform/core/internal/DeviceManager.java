/*
 * Keeps the known chips, each with its tools, as one delimited string in an Eclipse preference
 * node, and stores the selected device name beside it. updateDevices parses a schema-checked chip
 * file, can merge it with the stored chips, writes the result back and rebuilds the static
 * currentChips cache. initChipsData parses that string back into Chip and Tool objects and
 * attaches the plugin ids of installed feature tools. Setting the current device persists the name
 * and notifies registered listeners with the matching Chip. The two combinedNew methods add one
 * tool to chosen stored chips and rewrite the string only when something changed.
 */
package com.quanenix.platform.core.internal;

import com.quanenix.platform.api.IDeviceChangedListener;
import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.api.chips.Chips;
import com.quanenix.platform.api.chips.Tool;
import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.util.ValidationEventCollector;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class DeviceManager implements IDeviceManager {

	/**
	 * Preference key under which the serialised chip string is stored.
	 */
	private static String LIST = StringConstants.decode("1818850164");
	
	/**
	 * Schema resource, resolved relative to the Chips class, used to validate imported chip files.
	 */
	private static String CONFIG_MODEL_SCHEMA_FILE = StringConstants.decode("544905895732323196367716");
	
	private static String DEVICE_POPUP = "device.popup";

	/**
	 * Static cache shared by all callers. getCurrentChips fills it lazily, and updateDevices
	 * replaces it after writing a new chip string.
	 */
	private static Chips currentChips = null;

	private static IDeviceManager instance = new DeviceManager();

	/**
	 * Guarded by synchronizing on the list itself in add, remove and fire.
	 */
	private List<IDeviceChangedListener> listeners = new ArrayList<IDeviceChangedListener>();

	private String DEVICE_NODE = StringConstants.decode("110386941092709");

	private String CURRENT_DEVICE = StringConstants.decode("27995157100326516");

	public static IDeviceManager getInstance() {
		return instance;
	}

	private static void SetChips(Chips chips) {
		currentChips = chips;
	}

	public void addDeviceChangedListener(IDeviceChangedListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Matches by identity and removes every occurrence, so a listener added twice is removed
	 * completely.
	 */
	public void removeDeviceChangedListener(IDeviceChangedListener listener){
		synchronized (listeners) {
			Iterator<IDeviceChangedListener> iterator = listeners.iterator();
			while (iterator.hasNext()) {
				IDeviceChangedListener next = iterator.next();
				if (next == listener) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Returns an empty string when the node is unavailable or reading fails; the failure is
	 * logged.
	 */
	public synchronized String getCurrentDevice() {
		
		Preferences node = getPreferences();

		try {
			if (node != null) {
				return node.get(CURRENT_DEVICE, "");
			}
		} catch (Exception e) {
			(ErrorLog.getInstance(PlatformCoreActivator.getDefault())).logError(
					e.getMessage(), e);
		}
		return "";
	}
	
	/**
	 * Splits on ';' only, so each element is a whole chip record including its tools, not just a
	 * name. An empty store yields a one-element list holding an empty string, because String.split
	 * returns the input itself when no delimiter occurs.
	 */
	public List<String> getAllDevices() {
		Preferences node = getPreferences();
		try {
			if (node != null) {
				String list = decrypt(node.get(LIST, ""));
				return Arrays.asList(list.split(";"));
			}
		} catch (Exception e) {
			(ErrorLog.getInstance(PlatformCoreActivator.getDefault())).logError(
					e.getMessage(), e);
		}
		return Collections.emptyList();
	}

	public void updateDevices(File file, boolean replace) throws Exception {
		updateDevices(file,replace,true);
	}

	/**
	 * Order matters: the new string is flushed before the cache is rebuilt from it, so
	 * ifContainCurrentChip checks the new chip set. If the selected device is gone and restart is
	 * true, the popup flag is reset, the selection is cleared and the workbench restarts.
	 * Otherwise the current name is written again, which fires listeners so they receive the Chip
	 * object from the rebuilt cache.
	 */
	public void updateDevices(File file, boolean replace, boolean restart) throws Exception {
		
		Preferences node = getPreferences();
		try {
			String res = loadFile(replace, file);
			node.put(LIST, encrypt(res));
			node.flush();
			SetChips(initChipsData());
			if(!ifContainCurrentChip() && restart){
				resetDevicePopupIfNotSetTrue();
				setCurrentDevice("");
		        PlatformUI.getWorkbench().restart();
			}else{
				setCurrentDevice(getCurrentDevice());
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Parses and validates the file into Chips and, when replace is false, merges each stored chip
	 * into that set. The file's chips come first and stored ones are merged after them; the merged
	 * set is returned in serialised form.
	 */
	private String loadFile(boolean replace, File file)throws Exception{

		Chips combinedChips = new Chips();
		
		String rs = "";
		
		try{
			Chips newChips = (Chips) JaxbUtils.readObject(Chips.class, 
										new InputStreamReader(new FileInputStream(file), "UTF-8"),
										getConfigModelSchemaFile(),
										new ValidationEventCollector(),
										file.getName());
			combinedChips.setChips(newChips.getChips());
			
			if (!replace) {
				Chips originalChips = initChipsData();
				if (originalChips != null) {
					ArrayList<Chip> chips = originalChips.getChips();
					if (chips != null && chips.size() > 0) {
						for (int i = 0; i < chips.size(); i++) {
							combinedChips(combinedChips, chips
									.get(i));
						}
					}
				}
			}
			
			rs = constructChipsPreferenceString(combinedChips);
			return rs;
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Two chips match when id, name and production line are all equal. On a match, the incoming
	 * tools are merged into the existing chip. If the existing chip has no tools, it takes the
	 * incoming list whole; otherwise each incoming tool not already present (same id and name) is
	 * appended. An unmatched chip is appended as a new entry. Example: an existing chip A with
	 * tool t1 merged with an incoming A holding t1 and t2 gives A with t1 and t2.
	 */
	private void combinedChips(Chips combinedChips, Chip newAdded){
		if(combinedChips != null){
			if(combinedChips.getChips()!=null){
				ArrayList<Chip> chips = combinedChips.getChips();
				if(chips.size() == 0){
					
					chips.add(newAdded);
				}else{
					boolean duplicate = false;
					for(int i = 0; i < chips.size(); i++){
						Chip current = chips.get(i);
						if(current.getId().equals(newAdded.getId()) 
							&& current.getName().equals(newAdded.getName())
							&& current.getProductionLine().equals(newAdded.getProductionLine())){
							
							duplicate = true;
							
							ArrayList<Tool> newAddedToolList = newAdded.getToolList();
							if(newAddedToolList == null || newAddedToolList.size() == 0){
								break;
							}
							ArrayList<Tool> currentToolList = current.getToolList();
							if(currentToolList == null || currentToolList.size() == 0){
								current.setToolList(newAddedToolList);
								break;
							}
							for(int k = 0; k < newAddedToolList.size(); k++){
								boolean find = false;
								Tool newAddedTool = newAddedToolList.get(k);
								for(int j = 0; j < currentToolList.size(); j++){
									Tool currentTool = currentToolList.get(j);
									if(currentTool.getId().equals(newAddedTool.getId()) 
											&& currentTool.getName().equals(newAddedTool.getName())){
										find = true;
										break;
									}
								}
								if(!find){
									currentToolList.add(newAddedTool);
								}
							}
							
							break;
						}
					}
					
					if(!duplicate){
						chips.add(newAdded);
					}
				}
			}
		}
	}
	
	/**
	 * Serialises as id@name@line, followed by :toolId@toolName@param for each tool, with chips
	 * joined by ';'. A null param is written as empty. Example: chip C1/N/L with tool T1/X and no
	 * param, then chip C2/M/L2 with no tools, gives "C1@N@L:T1@X@;C2@M@L2".
	 */
	private String constructChipsPreferenceString(Chips chips){
		String rs = "";
		if(chips != null){
			if(chips.getChips().size() > 0){
				for(int i = 0; i < chips.getChips().size(); i++){
					Chip chip = chips.getChips().get(i);
					String chipID = chip.getId();
					String chipName = chip.getName();
					String productionLine = chip.getProductionLine();
					
					StringBuffer record = new StringBuffer();
					record.append(chipID);
					record.append("@");
					record.append(chipName);
					record.append("@");
					record.append(productionLine);
					
					ArrayList<Tool> toolList = chip.getToolList();
					if(toolList != null && toolList.size() > 0){
						record.append(":");
						for(int j = 0; j < toolList.size(); j++){
							Tool tool = toolList.get(j);
							String toolID = tool.getId();
							String toolName = tool.getName();
							String toolparam = tool.getParam() == null ? "" : tool.getParam() ;
							record.append(toolID);
							record.append("@");
							record.append(toolName);
							record.append("@");
							record.append(toolparam);
							record.append(":");
						}
						// Drops the ':' left after the last tool.
						record.delete(record.length()-1, record.length());
					}
					
					rs += record;
					rs += ";";
				}
				
				if(rs.length() > 0){
					// Drops the ';' left after the last chip.
					rs = rs.substring(0, rs.length()-1);
				}
			}
		}
		return rs;
	}

	private String encrypt(String str) {
		return str;
	}

	private String decrypt(String str) {
		return str;
	}

	/**
	 * Listeners are notified only after the flush succeeds; if the write throws, the error is
	 * logged and no event fires.
	 */
	public synchronized void setCurrentDevice(String device){
		Preferences node = getPreferences();
		try {
			if (node != null) {
				node.put(CURRENT_DEVICE, device);
				node.flush();
				fireDeviceChanged(device);
			}
		} catch (Exception e) {
			(ErrorLog.getInstance(PlatformCoreActivator.getDefault())).logError(
					e.getMessage(), e);
		}
	}

	/**
	 * Resolves the name to a Chip from the cache, which is null when no chip has that name, then
	 * calls each listener in turn. A listener that throws is logged, and the remaining listeners
	 * still run.
	 */
	private synchronized void fireDeviceChanged(String device) {
		Chip chip = findChipByName(device);
		synchronized (listeners) {
			List<IDeviceChangedListener> synchronizedList = Collections
					.synchronizedList(listeners);
			for (int i = 0; i < synchronizedList.size(); i++) {
				try {
					IDeviceChangedListener next = synchronizedList.get(i);
					next.deviceChanged(chip);
				} catch (Exception e) {
					(ErrorLog.getInstance(PlatformCoreActivator.getDefault()))
							.logError(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Matches on chip name only, not id, and returns the first chip with that name. Calling
	 * getCurrentChips first loads the cache if it is still empty.
	 */
	public Chip findChipByName(String device) {
		if (getCurrentChips() != null) {
			ArrayList<Chip> children = currentChips.getChips();
			if (children != null && children.size() > 0) {
				for (int i = 0; i < children.size(); i++) {
					Chip chip = children.get(i);
					if (chip.getName().equals(device)) {
						return chip;
					}
				}
			}
		}
		return null;
	}

	private Preferences getPreferences() {
		return PreferenceUtils.getPreferenceNode(
				"com.quanenix.platform.core", DEVICE_NODE);
	}
	
	/**
	 * Returns null when the resource is absent or cannot be converted to a local file. Conversion
	 * through toURI is tried first; if it fails, the plain path string of the file URL is used
	 * instead.
	 */
	public static File getConfigModelSchemaFile() {
		URL resource = Chips.class.getResource(
				CONFIG_MODEL_SCHEMA_FILE);
		if (resource == null) {
			return null;
		}
		File schema = null;
		try {
			schema = new File(FileLocator.toFileURL(resource).toURI());
		} catch (Exception e) {
			try {
				schema = new File(FileLocator.toFileURL(resource).getFile());
			} catch (IOException e1) {
				return null;
			}
		}
		return schema;
	}

	/**
	 * Rebuilds Chips from the stored string. If any step throws, the error is logged and the
	 * result is returned without the parsed list being set on it.
	 */
	public Chips initChipsData() {

		Chips result = new Chips();

		Preferences node = getPreferences();
		if (node != null) {
			try {
				ArrayList<Chip> chips = new ArrayList<Chip>();
				String res = decrypt(node.get(LIST, ""));
				if(res!=null && res.length()>0){
					String[] chipArr = res.split(";");
					if(chipArr != null && chipArr.length>0){
						// Installed tools and their plugin ids are looked up once per call, before
						// any chip is parsed.
						IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
						List<IInstallableUnit> installIUs = toolManager.getInstalledToolIUs();
						List<ToolDescriptor> featureTools = toolManager.collectFeatureTools(installIUs);
						Map<String,List<String>> map = findPluginsByToolBuildID(installIUs,featureTools);
						for(String chipDetail: chipArr){
							Chip chip = new Chip();
							String[] detail = chipDetail.split(":");
							if(detail != null && detail.length>0){
								ArrayList<Tool> tools = new ArrayList<Tool>();
								for(int detailIndex = 0; detailIndex < detail.length; detailIndex++){
									String content = detail[detailIndex];
									
									if(detailIndex == 0){
										String[] idArry = content.split("@");
										// A header that does not split into exactly three parts
										// leaves the chip's id, name and production line unset.
										if(idArry != null && idArry.length == 3){
											chip.setId(idArry[0]);
											chip.setName(idArry[1]);
											chip.setProductionLine(idArry[2]);
										}
									}else{
										String[] idArry = content.split("@");
										if(idArry != null){
											Tool tool = new Tool();
											// Two parts occur when the stored param was empty:
											// "T1@X@" splits to T1 and X, because String.split
											// drops trailing empty strings, so the param is set
											// back to an empty string.
											if(idArry.length == 2){
												tool.setId(idArry[0]);
												tool.setName(idArry[1]);
												tool.setParam("");
											}else if(idArry.length == 3){
												tool.setId(idArry[0]);
												tool.setName(idArry[1]);
												tool.setParam(idArry[2]);
											}
											// Gets null when the tool's id matches no installed
											// feature tool's build.id.
											tool.setContainingPlugin(map.get(tool.getId()));
											tools.add(tool);
										}
									}
								}
								chip.setToolList(tools);
							}
							chips.add(chip);
						}
					}
				}
				result.setChips(chips);
			} catch (Exception e) {
				(ErrorLog.getInstance(PlatformCoreActivator.getDefault()))
						.logError(e.getMessage(), e);
			}
		}
		return result;

	}
	
	/**
	 * Maps each feature tool's build.id property to its plugin ids; a later descriptor with the
	 * same build id replaces an earlier one.
	 */
	private Map<String,List<String>> findPluginsByToolBuildID(List<IInstallableUnit> iInstallableUnit, List<ToolDescriptor> featureTools){
		Map<String,List<String>> map = new HashMap<String, List<String>>();

		if(featureTools!=null && featureTools.size()>0){
			for(int i = 0; i < featureTools.size(); i++){
				ToolDescriptor descriptor = featureTools.get(i);
				map.put((String)descriptor.getProperties().get("build.id"), Arrays.asList(descriptor.getPluginIds()));
			}
		}
		
		return map;
		
	}

	/**
	 * Synchronized lazy load; after the first call this returns the cached object until
	 * updateDevices replaces it.
	 */
	public static synchronized Chips getCurrentChips() {
		
		if(currentChips == null){
			currentChips = ((DeviceManager)instance).initChipsData();
		}
		return currentChips;
	}
	
	/**
	 * True only if a cached chip's name equals the stored current device name; the stored name is
	 * read again for each chip.
	 */
	public boolean ifContainCurrentChip(){
		if(getCurrentChips() != null && currentChips.getChips().size() > 0){
			ArrayList<Chip> chips = currentChips.getChips();
			for(int i = 0; i < chips.size(); i++){
				Chip chip = chips.get(i);
				if(chip.getName().equals(getCurrentDevice())){
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	public void updateDevicePopup(boolean state){
		Preferences node = getPreferences();
		try {
			if (node != null) {
				node.putBoolean(DEVICE_POPUP, state);
				node.flush();
			}
		} catch (Exception e) {
			(ErrorLog.getInstance(PlatformCoreActivator.getDefault())).logError(
					e.getMessage(), e);
		}
	}
	
	/**
	 * Removes the flag only when it is stored as false, so needPopupDevice falls back to its
	 * default of true; a flag stored as true is left as is.
	 */
	private void resetDevicePopupIfNotSetTrue(){
		if(!needPopupDevice()){
			Preferences node = getPreferences();
			try {
				if (node != null) {
					node.remove(DEVICE_POPUP);
					node.flush();
				}
			} catch (Exception e) {
				(ErrorLog.getInstance(PlatformCoreActivator.getDefault())).logError(
						e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Defaults to true when the flag is absent, the node is missing or reading fails, so this is
	 * false only when false is stored explicitly.
	 */
	public boolean needPopupDevice(){
		Preferences node = getPreferences();
		try {
			if (node == null) {
				return true;
			}
			return node.getBoolean(DEVICE_POPUP,true);
		} catch (Exception e) {
			(ErrorLog.getInstance(PlatformCoreActivator.getDefault())).logError(
					e.getMessage(), e);
			return true;
		}
	}
	
	/**
	 * Defaults to false, so this is true only when true is stored explicitly; it is the opposite
	 * default of needPopupDevice.
	 */
	public boolean isSetPopupDevice(){
		Preferences node = getPreferences();
		try {
			if (node == null) {
				return false;
			}
			return node.getBoolean(DEVICE_POPUP,false);
		} catch (Exception e) {
			(ErrorLog.getInstance(PlatformCoreActivator.getDefault())).logError(
					e.getMessage(), e);
			return false;
		}
	}

	/**
	 * chipStr holds ';'-separated entries of the form chipId#toolName, optionally followed by
	 * #param. For each stored chip whose id matches an entry, a tool with id toolBuildID is added
	 * unless one with that id and the same param already exists. Example: "C1#Flash#-x;C2#Flash"
	 * adds (toolBuildID, Flash, -x) to C1 and (toolBuildID, Flash, empty param) to C2. Entries
	 * without '#' are ignored.
	 */
	public void combinedNewToolSuiltableChips(String toolBuildID,
			String chipStr) throws BackingStoreException {
		
		boolean hasChanged = false;
		
		if(chipStr != null){
			if(chipStr.length() > 0){
				String[] chipArr = chipStr.split(";");
				List<String> newToolSuiltableChips = Arrays.asList(chipArr);
				Chips chips = initChipsData();	
				ArrayList<Chip> currentInstallChips = chips.getChips();
				if(currentInstallChips != null && currentInstallChips.size() > 0){
					for(int i = 0; i < currentInstallChips.size(); i++){
						Chip chip = currentInstallChips.get(i);
						
						for(int k = 0; k < newToolSuiltableChips.size(); k++){
							String info = newToolSuiltableChips.get(k);
							if(info != null && info.length() > 0){
								
								if(info.split("#").length > 1){
									String[] split = info.split("#");
									boolean alreadyContain = false;
									String chipID = split[0];
									String toolBuildName = split[1];
									String toolParam = "";
									if(split.length > 2){
										toolParam = split[2];
									}
									
									if(chipID.equals(chip.getId())){
										ArrayList<Tool> toolList = chip.getToolList();
										for(int j = 0; j < toolList.size(); j++){
											Tool tool = toolList.get(j);
											String param = tool.getParam() == null ? "" : tool.getParam();
											if(tool.getId().equals(toolBuildID) && param.equals(toolParam)){
												alreadyContain = true;
												break;
											}
										}
										
										if(!alreadyContain){
											Tool tool = new Tool();
											tool.setId(toolBuildID);
											tool.setName(toolBuildName);
											tool.setParam(toolParam);
											chip.getToolList().add(tool);
											hasChanged = true;
										}
									}
								}
							}
						}
					}
				}
				
				// The stored string is rewritten only when at least one tool was added; the
				// currentChips cache is not refreshed here.
				if(hasChanged){
					Preferences node = getPreferences();
					node.put(LIST, encrypt(constructChipsPreferenceString(chips)));
					node.flush();
				}
			}
		}
	}

	/**
	 * selectChips holds chip ids. The added tool uses the build id as both its id and its name,
	 * has no param, and counts as already present when any tool on the chip has the same id,
	 * whatever its param.
	 */
	public void combinedNewTestToolSuiltableChips(String[] selectChips,
			String toolBuildID) throws BackingStoreException {

		boolean hasChanged = false;
		
		if(selectChips != null && selectChips.length > 0){
			if(toolBuildID != null && toolBuildID.length() > 0){
				List<String> newToolSuiltableChips = Arrays.asList(selectChips);
				Chips chips = initChipsData();	
				ArrayList<Chip> currentInstallChips = chips.getChips();
				if(currentInstallChips != null && currentInstallChips.size() > 0){
					for(int i = 0; i < currentInstallChips.size(); i++){
						boolean alreadyContain = false;
						Chip chip = currentInstallChips.get(i);
						
						for(int k = 0; k < newToolSuiltableChips.size(); k++){
							String chipID = newToolSuiltableChips.get(k);
							
									if(chipID.equals(chip.getId())){
										ArrayList<Tool> toolList = chip.getToolList();
										for(int j = 0; j < toolList.size(); j++){
											Tool tool = toolList.get(j);
											if(tool.getId().equals(toolBuildID)){
												alreadyContain = true;
												break;
											}
										}
										
										if(!alreadyContain){
											Tool tool = new Tool();
											tool.setId(toolBuildID);
											tool.setName(toolBuildID);
											chip.getToolList().add(tool);
											hasChanged = true;
										}
									}
						}
					}
				}
				
				if(hasChanged){
					Preferences node = getPreferences();
					node.put(LIST, encrypt(constructChipsPreferenceString(chips)));
					node.flush();
				}
			}
		}
	
	}
}
