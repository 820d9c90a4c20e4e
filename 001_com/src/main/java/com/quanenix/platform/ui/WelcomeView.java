/*
 * A workbench view that shows a three-column grid of tool links: one per perspective in
 * READED_BUNDLES that BundleUtils accepts, and one per external tool listed for the current chip.
 * The constructor registers the view as the static instance and as a device listener, and picks
 * the language code nl. createPartControl builds the scrolling panel and runs the first refresh;
 * each device change runs it again. A refresh runs on the UI thread. It turns bundle files or
 * external tool entries into ToolModel values and ImageLink composites kept in map, disposes links
 * that no longer apply, then either lays out the panel or opens the fastboot perspective.
 */
package com.quanenix.platform.ui;

import com.quanenix.platform.api.IDeviceChangedListener;
import com.quanenix.platform.api.IDeviceManager;
import com.quanenix.platform.api.chips.Chip;
import com.quanenix.platform.api.chips.Chips;
import com.quanenix.platform.core.externaltools.ToolsLoader;
import com.quanenix.platform.core.externaltools.model.ExternalTool;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.internal.BundleUtils;
import com.quanenix.platform.ui.internal.IniUtils;
import com.quanenix.platform.ui.internal.PerspectiveUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveRegistry;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;

/**
 * 欢迎界面
 */
public class WelcomeView extends ViewPart implements IDeviceChangedListener{

	/**
	 * Properties file read from each tool bundle; its DESCRIPTION_EN or DESCRIPTION_CN entry,
	 * chosen by nl, becomes the link's description.
	 */
	private static final String TOOL_PROPERTIES = "TOOL.PROPERTIES"; //$NON-NLS-1$
	private static final String TOOL_PROPERTIES_KEY_EN = "DESCRIPTION_EN"; //$NON-NLS-1$
	private static final String TOOL_PROPERTIES_KEY_CN = "DESCRIPTION_CN"; //$NON-NLS-1$
	/**
	 * Set by the constructor and cleared by dispose, so getInstance returns null while no view is
	 * open; a newly built view replaces any earlier one.
	 */
	private static WelcomeView INSTANCE = null;
	
	public static final String ID = "com.quanenix.platform.ui.view.welcome";//$NON-NLS-1$
	
	private Composite subPanel;
	private Image background;
	/**
	 * Live links, keyed by perspective id or, for external tools, by chip@exe; a present key means
	 * the link already exists, so a refresh never builds a second one for it.
	 */
	private Map<String, Control> map = new HashMap<String, Control>();
	/**
	 * Images keyed by bundle symbolic name, icon file path or help icon resource path; links share
	 * them, and only dispose() frees them.
	 */
	private Map<String, Image> toolImageMap = new HashMap<String, Image>();
	/**
	 * Locale code such as en_US or zh_CN. Any other value gives empty descriptions for bundle
	 * tools and English texts for external tools.
	 */
	private String nl;
	/**
	 * Created together with the view and freed in dispose().
	 */
	private Cursor wait = new Cursor(null, SWT.CURSOR_WAIT);
	private Color linkColor = new Color(Display.getDefault(), 0, 65, 107);
	
	/**
	 * Static map of perspective ids handed to every refresh; only its keys are read here, and the
	 * values are ignored.
	 */
	public static final Map<String, Integer> READED_BUNDLES = new HashMap<String, Integer>();
	
	public WelcomeView() {
		DeviceManager.getInstance().addDeviceChangedListener(this);
		nl = IniUtils.getIniConfiguration("osgi.nl");
		if(nl.length() == 0){ //未配置osgi.nl时，按系统区域设置选择语言
			nl = Locale.getDefault().toString();
			// Other English or Chinese regions are folded into the two supported codes: en_GB
			// becomes en_US and zh_TW becomes zh_CN, while a code such as de_DE stays as it is.
			if(nl.equals(Locale.US.toString())
					|| nl.equals(Locale.SIMPLIFIED_CHINESE.toString())){
				//don't fix it
			}else if(nl.startsWith("en_")){ //$NON-NLS-1$
				nl = Locale.US.toString();
			}else if(nl.startsWith("zh_")){ //$NON-NLS-1$
				nl = Locale.SIMPLIFIED_CHINESE.toString();
			}
		}
		registerView(this);
	}

	public static WelcomeView getInstance() {
		return INSTANCE;
	}	
	
	public static void registerView(WelcomeView welcome){
		WelcomeView.INSTANCE = welcome;
	}
	
	public static void unregisterView(){
		WelcomeView.INSTANCE = null;
	}
	
	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		ScrolledComposite panel = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
	  	subPanel = new Composite(panel, SWT.NONE);
	  	panel.setContent(subPanel);
	  	subPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The grid has three equal columns. The first row holds a 200-pixel invisible spacer
		// spanning all three, and each link then takes one cell.
		GridLayout gridLayout = new GridLayout(3, true);
		gridLayout.marginWidth = 60;
		subPanel.setLayout(gridLayout);
		panel.setExpandHorizontal(true);
		panel.setExpandVertical(true);
		// The content stretches to fill the view but never below 800 by 600; below that size,
		// scroll bars appear.
		panel.setMinWidth(800);
		panel.setMinHeight(600);
		ImageDescriptor imageDescriptor = PlatformUIActivator.getImageDescriptor("icons/welcome.bmp");
		if(imageDescriptor != null){
			background = imageDescriptor.createImage();
			subPanel.setBackgroundImage(background);
		}
		// Children inherit the background, so the welcome image shows behind the links.
		subPanel.setBackgroundMode(SWT.INHERIT_DEFAULT);
		Label topspace = new Label(subPanel, SWT.NONE);
		topspace.setVisible(false);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		gd.heightHint = 200;
		topspace.setLayoutData(gd);
		// A failing first refresh is only printed, so the view still opens with its background.
		try{
			initButton();
		}catch(Exception e){
			e.printStackTrace();
			
        }	
        
	}
	
	private void initButton() {
		refreshPerspectiveButton(READED_BUNDLES);
	}
	
	/**
	 * Adds a link for each listed perspective that suits the current tool, whose tool is not
	 * expired and that has none yet, and disposes the link of any listed perspective that does
	 * not; the same for the external tools and the current chip. A null or empty map changes
	 * nothing and opens no perspective.
	 */
	public void refreshPerspectiveButton(final Map<String, Integer> needUpdatePerspectiveIDS){
		if(null == needUpdatePerspectiveIDS || needUpdatePerspectiveIDS.size() == 0){
			return;
		}
		// syncExec runs the body on the UI thread and blocks the caller until it finishes, which
		// lets device events from any thread change widgets.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				PerspectiveRegistry reg = (PerspectiveRegistry)PlatformUI.getWorkbench().getPerspectiveRegistry();
				Set<Entry<String, Integer>> entrySet = needUpdatePerspectiveIDS.entrySet();
				Iterator<Entry<String, Integer>> iterator = entrySet.iterator();
				while(null!=iterator && iterator.hasNext()){
					Entry<String, Integer> next = iterator.next();
					String id = next.getKey();
					try{
						PerspectiveDescriptor perspective = (PerspectiveDescriptor)reg.findPerspectiveWithId(id);
						if(null != perspective && BundleUtils.isSuitForTool(perspective) && !BundleUtils.isToolExpired(id)){
							// An existing link is kept, so repeated refreshes with the same ids
							// add nothing.
							if(map.get(id) != null){
								continue;
							}
							String toolName = ""; //$NON-NLS-1$
							// The tool name is looked up by position: it is the row 0 entry at the
							// index where row 1 equals the perspective id. With no match the name
							// stays empty; with several matches the last one wins.
							String[] toolsMap = BundleUtils.TOOLS_AND_CLASSES_ARR[0];
							String[] classMap = BundleUtils.TOOLS_AND_CLASSES_ARR[1];
							for(int i=0; i<classMap.length; i++){
								String className = classMap[i];
								if(id.equals(className)){
									toolName = toolsMap[i];
								}
							}

							Bundle bundle = Platform.getBundle(perspective.getPluginId());
							// A perspective whose plugin bundle cannot be found gets no link.
							if(bundle != null){
								ToolModel toolModel = computeToolModel(bundle);
								toolModel.setToolPerspective(id);
								toolModel.setToolName(toolName);
								map.put(id, createImageLink(toolModel));
							}
						}else{
							// Disposing takes the link out of the grid; the layout at the end
							// closes the gap it leaves.
							Control remove = map.remove(id);
							if(remove != null && !remove.isDisposed()){
								remove.dispose();
							}
						}
					}catch(Exception e){
				    	e.printStackTrace();
				    }
				}
				// External tool links are handled after perspective links and before the layout
				// call, so new links of both kinds are placed by that single layout.
				refreshExternalToolButtons();
				openBurnToolViewOrWelcomeView();
			}
		});
	}

	/**
	 * One link for each tool of ExternalTools/tools.xml whose chip is the current one, keyed by
	 * chip and exe.
	 */
	private void refreshExternalToolButtons(){
		String chip = DeviceManager.getInstance().getCurrentDevice();
		try{
			for(ExternalTool tool : ToolsLoader.instance.getExternalTools()){
				// For example, chip X with exe tools/a.exe gives the key X@tools/a.exe, so an exe
				// listed for two chips gets a separate entry for each.
				String key = tool.getChipName() + "@" + tool.getExePath(); //$NON-NLS-1$
				if(chip.equals(tool.getChipName())){
					if(map.get(key) == null){
						map.put(key, createImageLink(computeToolModel(tool)));
					}
				}else{
					Control remove = map.remove(key);
					if(remove != null && !remove.isDisposed()){
						remove.dispose();
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private Control createImageLink(ToolModel toolModel){
		return new ImageLink(subPanel, SWT.NONE, toolModel);
	}

	
	private void openBurnToolViewOrWelcomeView(){
		Chips chips = DeviceManager.getCurrentChips();
		IDeviceManager dm = DeviceManager.getInstance();
		ArrayList<String> suiltableToolIDs = chips.getSuitableToolIDs(dm.getCurrentDevice());
		// When the first suitable tool for the current device is Flasher, the fastboot perspective
		// opens after a layout that keeps cached sizes; otherwise the layout recomputes child
		// sizes, and no perspective opens.
		if(!suiltableToolIDs.isEmpty() && "Flasher".equals(suiltableToolIDs.get(0))){
			subPanel.layout(false);
			try {
				PerspectiveUtil.openPerspectiveOnTheRight("com.quanenix.burn.perspectives.FastbootPerspective");
			} catch (ExecutionException e) {
				MessageDialog.openError(subPanel.getShell(), Messages.WelcomeView_0, Messages.WelcomeView_1+e.getMessage());
			}
		}else{
			subPanel.layout(true);
		}
	}
	
	/**
	 * Resolves a bundle entry to a local file through FileLocator. Any exception is printed and
	 * null is returned.
	 */
	private File findFile(Bundle bundle, String path){
		URL entry = bundle.getEntry(path);
		try {
			URL fileURL = FileLocator.toFileURL(entry);
			return new File(fileURL.getFile());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	public void setFocus() {
		// Each time the view gains focus, the popup listeners on its tab are stripped again.
		ToolUtils.disableDetach(ID);
	}

	/**
	 * Loads TOOL.PNG once per bundle symbolic name and caches it, using the shared default image
	 * when the file is absent or was not loaded. The description comes from TOOL.PROPERTIES in the
	 * nl language and is empty when the file, the key or a supported language is missing.
	 */
	public ToolModel computeToolModel(Bundle bundle){
		ToolModel toolModel  = new ToolModel();
		Image image = null;
		if(toolImageMap.get(bundle.getSymbolicName()) == null){
			File imageFile = findFile(bundle, "TOOL.PNG");
			if(imageFile != null && imageFile.exists()){
				FileInputStream input = null;
				try {
					input = new FileInputStream(imageFile);
					image = new Image(getViewSite().getShell().getDisplay(), input);
					toolImageMap.put(bundle.getSymbolicName(), image);
				} catch (FileNotFoundException e) {
				}finally{
					if(input != null){
						try {
							input.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}else{
			image = toolImageMap.get(bundle.getSymbolicName());
		}
		if(image == null){
			image = PlatformUIActivator.getToolDefaultImage();
		}
		String desc = ""; //$NON-NLS-1$
		File propertiesFile = findFile(bundle, TOOL_PROPERTIES);
		if(propertiesFile != null && propertiesFile.exists()){
			FileInputStream input = null;
			try {
				input = new FileInputStream(propertiesFile);
				Properties prop = new Properties();
				prop.load(input);
				// Only en_US and zh_CN select a key; any other nl leaves desc empty.
				if(nl.equals(Locale.US.toString())){
					if(prop.getProperty(TOOL_PROPERTIES_KEY_EN) != null){
						desc = prop.getProperty(TOOL_PROPERTIES_KEY_EN);
					}
				}else if(nl.equals(Locale.SIMPLIFIED_CHINESE.toString())){
					if(prop.getProperty(TOOL_PROPERTIES_KEY_CN) != null){
						desc = prop.getProperty(TOOL_PROPERTIES_KEY_CN);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(input != null){
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}
		toolModel.setImage(image);
		toolModel.setDescription(desc);
		return toolModel;
	}
	
	/**
	 * An external tool in the current language; its icon, doc and exe lie under ExternalTools.
	 */
	public ToolModel computeToolModel(ExternalTool tool){
		ToolsLoader loader = ToolsLoader.instance;
		boolean cn = nl.equals(Locale.SIMPLIFIED_CHINESE.toString());
		File icon = loader.findsubfilesInExternalFolder(tool.getIconPath());
		ToolModel toolModel = new ToolModel();
		// Icons are cached by file path, so tools that share an icon share one Image; a path that
		// is not a file leaves the default image in place.
		Image iconImage = toolImageMap.get(icon.getPath());
		if(iconImage == null && icon.isFile()){
			iconImage = new Image(getViewSite().getShell().getDisplay(), icon.getPath());
			toolImageMap.put(icon.getPath(), iconImage);
		}
		toolModel.setImage(iconImage != null ? iconImage : PlatformUIActivator.getToolDefaultImage());
		toolModel.setToolName(cn ? tool.getNameCNAttr() : tool.getNameENAttr());
		toolModel.setDescription(cn ? tool.getDescCN() : tool.getDescEN());
		toolModel.setExternalTool(true);
		// The doc and exe paths are only resolved here; the doc is checked when the link is built,
		// and the exe only when it is clicked.
		toolModel.setDoc(loader.findsubfilesInExternalFolder(cn ? tool.getDocCN() : tool.getDocEN()));
		toolModel.setExeFile(loader.findsubfilesInExternalFolder(tool.getExePath()));
		return toolModel;
	}

	/**
	 * The icon spans two rows. The name link and then a help icon or a placeholder fill the first
	 * row, and the description spans the last two columns of the second row. An external tool
	 * without a doc file leaves the help cell empty.
	 */
	class ImageLink extends Composite{

		private ToolModel toolModel;
		
		public ImageLink(Composite parent, int style, ToolModel toolModel) {
			super(parent, SWT.NONE | style);
			this.toolModel = toolModel;
			
			setLayout(new GridLayout(3,false));
			setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			createControl_();
		}
		
		private void createControl_(){
		    ImageHyperlink imageLabel = new ImageHyperlink(this, SWT.NONE);
			imageLabel.setHoverImage(toolModel.getImage());
			imageLabel.setImage(toolModel.getImage());
			GridData gd = new GridData();
			gd.verticalSpan = 2;
			imageLabel.setLayoutData(gd);

			Hyperlink lnkColumn1 = new Hyperlink(this, SWT.NONE);
			lnkColumn1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
			lnkColumn1.setForeground(linkColor);
			lnkColumn1.setFont(PlatformUIActivator.getToolFont());
			lnkColumn1.setUnderlined(true);
			lnkColumn1.setText(toolModel.getToolName());

			
			if(toolModel.isExternalTool()){
				final File doc = toolModel.getDoc();
				if(doc != null && doc.exists() && doc.isFile()){
					ImageHyperlink docLabel = new ImageHyperlink(this, SWT.NONE);
					// Clicking the help icon opens the doc with the program the system associates
					// with that file type.
					docLabel.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_HELP));
					ImageDescriptor imageDescriptor = PlatformUIActivator.getImageDescriptor("icons/linkto_help.gif");
					if(imageDescriptor != null){
						// The help icon is cached under its resource path, so every link reuses
						// one image.
						Image help = toolImageMap.get("icons/linkto_help.gif");
						if(help == null){
							help = imageDescriptor.createImage();
							toolImageMap.put("icons/linkto_help.gif", help);
						}
						docLabel.setImage(help);
					}
					docLabel.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseDown(MouseEvent e) {
							try{
								Program.launch(doc.getCanonicalPath());
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					});
				}				
			}else{
				// 占位，填充网格的第三列
				new Label(this, SWT.NONE);
			}
			
			Label desc = new Label(this, SWT.NONE);
			desc.setLayoutData(new GridData(SWT.BEGINNING, SWT.BOTTOM, true, false, 2, 1));
			desc.setText(toolModel.getDescription());
			desc.setToolTipText(toolModel.getDescription());
			
			// Shared by the image and the name link. It shows the wait cursor while the
			// perspective opens, or the external tool's exe starts in its folder, and reports any
			// failure in an error dialog.
			MouseAdapter adapter = new MouseAdapter(){
				@Override
				public void mouseDown(MouseEvent e){
					Cursor oldCursor = null;
					Control c = null;
					try {
						// e.widget is whichever of the two controls was clicked, so the wait
						// cursor and its reset apply to that control only.
						c = (Control)e.widget;
						oldCursor = c.getCursor();
						c.setCursor(wait);
						if(toolModel.isExternalTool()){
							File exe = toolModel.getExeFile();
							// The exe starts with its own folder as working directory and inherits
							// the environment; this call does not wait for the process to end.
							Runtime.getRuntime().exec(new String[]{exe.getCanonicalPath()}, null, exe.getParentFile());
						}else{
							PerspectiveUtil.openPerspectiveOnTheRight(toolModel.getToolPerspective());
						}
					} catch (Exception e1) {
						MessageDialog.openError(subPanel.getShell(), Messages.WelcomeView_0, Messages.WelcomeView_1+e1.getMessage());
					}finally{
						if(oldCursor != null && c != null){
							c.setCursor(oldCursor);
						}
					}
				}
			};
			imageLabel.addMouseListener(adapter);
			lnkColumn1.addMouseListener(adapter);
		}
	}
	
	/**
	 * Holder for one link. Perspective tools fill in the perspective id, while external tools set
	 * the flag, the doc and the exe file instead.
	 */
	static class ToolModel{
		private Image image;
		private String toolName;
		private String description;
		private String toolPerspective;
		private boolean isExternalTool = false;
		private File doc;
		private File exeFile;
		public Image getImage() {
			return image;
		}
		public void setImage(Image image) {
			this.image = image;
		}
		public String getToolName() {
			return toolName;
		}
		public void setToolName(String toolName) {
			this.toolName = toolName;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public String getToolPerspective() {
			return toolPerspective;
		}
		public void setToolPerspective(String toolPerspective) {
			this.toolPerspective = toolPerspective;
		}
		public boolean isExternalTool() {
			return isExternalTool;
		}
		public void setExternalTool(boolean isExternalTool) {
			this.isExternalTool = isExternalTool;
		}
		public File getDoc() {
			return doc;
		}
		public void setDoc(File doc) {
			this.doc = doc;
		}
		public void setExeFile(File exeFile) {
			this.exeFile = exeFile;
		}
		public File getExeFile() {
			return exeFile;
		}
	}

	@Override
	public void dispose() {
		// The view unregisters first, so getInstance and device events no longer reach it. Then it
		// frees the cursor, the colour, the background and each cached image once; the default
		// tool image is never put in the cache and is not freed here.
		unregisterView();
		DeviceManager.getInstance().removeDeviceChangedListener(this);
		super.dispose();
		wait.dispose();
		linkColor.dispose();
		if(background != null){
			background.dispose();
		}
		for(Image image : toolImageMap.values()){
			image.dispose();
		}
		toolImageMap.clear();
	}

	@Override
	public void deviceChanged(Chip chip) {
		// Each device change refreshes from READED_BUNDLES, adding links that suit the new chip
		// and disposing those that no longer apply.
		refreshPerspectiveButton(READED_BUNDLES);
	}
	
}
