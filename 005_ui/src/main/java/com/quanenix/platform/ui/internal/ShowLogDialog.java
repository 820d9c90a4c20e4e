/*
 * Resizable dialog to query, export and delete log entries. The left panel gathers a date range, a
 * level and a checkbox list of installed tool names plus the platform tool. Its query button turns
 * these into a condition map for LogUtils.queryLogs and shows the result in the right-hand table.
 * Export and clear both act on the rows currently shown, not on a new query. The shared
 * LogViewerFilter is attached to the table and updated after a deletion.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.core.log.Log;
import com.quanenix.platform.core.log.Logs;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.PlatformUIActivator;
import com.quanenix.platform.ui.tool.ViewerProviderFactory;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

public class ShowLogDialog extends Dialog {
	
	private DateTime startTime;
	private DateTime endTime;	
	private CCombo logLevel;
	/**
	 * Custom button ids; buttonPressed maps them, with OK, to their actions.
	 */
	private static final int exportLogBtnID = 101;
	private static final int clearLogBtnID = 102;
	private TableViewer logTableViewer;
	/**
	 * Set as a side effect of getInstallTools while the master panel is built.
	 */
	private List<ToolDescriptor> installTools;
	private CheckboxTableViewer toolsViewer;
	private LogUtils.LogViewerFilter logViewerFilter = new LogUtils.LogViewerFilter();
		
	public ShowLogDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ShowLogDialog_0);
		newShell.setSize(800, 500);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, exportLogBtnID, Messages.ShowLogDialog_2, false);
		createButton(parent, clearLogBtnID, Messages.ShowLogDialog_3, false);
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);	
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Control comp = super.createDialogArea(parent);		
		SashForm sash = ControlFactory.createSashForm((Composite)comp, SWT.HORIZONTAL | SWT.SMOOTH);
		createMasterPanel(sash);
		createDetailPanel(sash);
		// Gives the filter panel one third of the width and the table two thirds.
		sash.setWeights(new int[]{1,2});
		return comp;
	}

	private void createDetailPanel(SashForm sash) {
		Composite comp = ControlFactory.createComposite(sash, 1);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		comp.setLayout(gl);	
		
		Label logs = ControlFactory.createLabel(comp, Messages.ShowLogDialog_4, 1);
		logs.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));		
		logs.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLUE));
		
		logTableViewer = LogUtils.createTableViewer(comp,
				-1, -1, SWT.BORDER | SWT.FULL_SELECTION, getColumnNames(), new int[]{20, 20, 60});	
		
		// Added once, so the results of every later query pass through this filter.
		logTableViewer.addFilter(logViewerFilter);
	    
	    logTableViewer.setLabelProvider(ViewerProviderFactory.getLabelProvider(Log.class));
		logTableViewer.setContentProvider(ViewerProviderFactory.getListContentProvider());
	}

	private void createMasterPanel(SashForm sash) {
		Composite comp = ControlFactory.createComposite(sash, 2, 
				SWT.BORDER, 
				GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH, 1);
		startTime = ControlFactory.createDateField(comp, Messages.ShowLogDialog_5);
		endTime = ControlFactory.createDateField(comp, Messages.ShowLogDialog_6);
		ControlFactory.createLabel(comp, Messages.ShowLogDialog_7, 1);
		// The first entry is Level.ALL's name, which constructSearchConditionMap treats as no
		// level condition.
		logLevel = ControlFactory.createSelectCCombo(comp, getLogLevels(), null);
		
		ControlFactory.createLabel(comp, Messages.ShowLogDialog_8, 2);
		
		// Stays null when there are no installed tool names and no platform tool name, or when the
		// lookup throws before any is found.
		String[] allTools = null;
		try 
		{
			String[] installToolNames = getInstallTools();
			if(installToolNames != null && installToolNames.length > 0){
				allTools = installToolNames;
			}
			
			IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
			ToolDescriptor platformTool = toolManager.findPlatformTool();
			if(platformTool != null){
				String platformToolName = (String)platformTool.getProperties().get("tool.name");
				if(platformToolName != null) {
					if(allTools != null){
						// The platform tool's name is added after the installed tools.
						allTools = Arrays.copyOf(allTools, allTools.length + 1);
						allTools[allTools.length - 1] = platformToolName;
					}else{
						allTools = new String[]{ platformToolName};
					}
				}
			}
		} catch (Exception e) {
			// Only logged, so the panel is still built with whatever names were gathered.
			PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logError(e.getMessage(), e);
		}
		
		toolsViewer = ControlFactory.createCheckboxTableViewer(comp, allTools, -1, -1, SWT.SINGLE);
		GridDataFactory.swtDefaults().grab(true,true).align(SWT.FILL,SWT.FILL).span(2, 1).applyTo(toolsViewer.getTable());
		
		Button queryLogBtn = new Button(comp, SWT.NONE); 
		queryLogBtn.setText(Messages.ShowLogDialog_1);
		GridDataFactory.swtDefaults().grab(false,false).align(SWT.RIGHT, SWT.CENTER).span(2, 1).applyTo(queryLogBtn);
		
		queryLogBtn.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) {
				Map<String, Object> map = constructSearchConditionMap();
				// Replaces the table's contents with the query result.
				logTableViewer.setInput(LogUtils.queryLogs(map));
				logTableViewer.refresh();
			}
		});
	}
	
	/**
	 * The export and clear ids need explicit handling here. OK closes the dialog through
	 * okPressed.
	 */
	protected void buttonPressed(int buttonId) {
		if(IDialogConstants.OK_ID == buttonId){
			this.okPressed();
		}
		else if(exportLogBtnID == buttonId){
			FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
			// Null when the user cancels, in which case nothing is written.
			String path = fd.open();
			if(path != null){
				processLogsOutput(path);
			}
		}
		else if(clearLogBtnID == buttonId){			
			// Deletes only the displayed rows, using the file from LogUtils.findLogDelFile. The
			// table is then emptied, so the user must query again to see entries.
			LogUtils.deleteLogs(getCurrentLogs(), LogUtils.findLogDelFile());
			logViewerFilter.updateCurrentFilterLogs();
			logTableViewer.setInput(null);
			logTableViewer.refresh();
		}		
	}

	/**
	 * Wraps the displayed rows in a Logs object and saves it as UTF-8 XML. The writer is closed by
	 * try-with-resources, and any failure shows an error dialog instead of the success message.
	 */
	private void processLogsOutput(String path) {
		ArrayList<Log> list = getCurrentLogs();		
		Logs logs = new Logs();
		logs.setLogs(list);
		
		try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8")) {
			PlatformCoreActivator.getDefault().saveXml(logs, out);
		} catch (Exception e) {
			MessageDialog.openError(getShell(), Messages.ShowLogDialog_9, Messages.ShowLogDialog_10 + e.getMessage());
			return;
		}		
		MessageDialog.openInformation(getShell(), Messages.ShowLogDialog_11, Messages.ShowLogDialog_12);		
	}

	/**
	 * Each row's data is the Log object shown in it. An empty table gives an empty list, never
	 * null.
	 */
	private ArrayList<Log> getCurrentLogs() {
		ArrayList<Log> list = new ArrayList<Log>();
		TableItem[] items = logTableViewer.getTable().getItems();
		if(items != null && items.length > 0){
			for(TableItem item: items){
				Log log = (Log)item.getData();
				list.add(log);
			}			
			return list;
		}
		return list;
	}

	/**
	 * Sets "tool.name" to the checked names, and omits it when none is checked. Adds "log.level"
	 * unless ALL is chosen. Always sets "starttime" and "endtime" in millis, converting the start
	 * picker with true and the end picker with false.
	 */
	private Map<String, Object> constructSearchConditionMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		
		Object[] checkedToolNames = toolsViewer.getCheckedElements();
		if(checkedToolNames != null && checkedToolNames.length > 0){
			List<Object> checkedToolNameList = Arrays.asList(checkedToolNames);
			
			// The viewer's elements are the tool name strings it was given, so copying them into a
			// String[] succeeds.
			String[] array = checkedToolNameList.toArray(new String[0]);
			List<String> list = Arrays.asList(array);
			if(list != null && list.size() > 0){
				map.put("tool.name", list);
			}
		}
		
		if(!logLevel.getText().equals(Level.ALL.getName())){
			map.put("log.level", logLevel.getText());
		}
		
		map.put("starttime", LogUtils.convertDate(startTime, true).getTimeInMillis());
		map.put("endtime", LogUtils.convertDate(endTime, false).getTimeInMillis());
		
		return map;
	}
	
	private String[] getColumnNames() {
		return new String[]{Messages.ShowLogDialog_13, Messages.ShowLogDialog_14, Messages.ShowLogDialog_15};
	}
	
	private String[] getLogLevels() {
		// "ERROR" and "FATAL" have no java.util.logging Level, so they are plain strings.
		return new String[]{Level.ALL.getName(), Level.INFO.getName(), Level.WARNING.getName(), "ERROR", "FATAL"};
	}

	/**
	 * Stores the collected tool descriptors in installTools and returns their names.
	 */
	private String[] getInstallTools() {
		IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();	
		installTools = toolManager.collectFeatureTools(toolManager.getInstalledToolIUs());
		return toolManager.getToolNames(installTools);
	}
}
