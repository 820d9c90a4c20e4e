/*
 * Builds the main window's menu bar. The workbench calls makeActions before fillMenuBar, so the
 * actions held in the fields exist when the menus are filled. Quit, preferences and about always
 * appear. The log, chip and tool-update entries and the content of the tools, chip and language
 * menus come from the IUIInitial service, and appear only when it is present.
 */
package com.quanenix.platform.rcp.internal;

import com.quanenix.platform.api.IUIInitial;
import com.quanenix.platform.rcp.Activator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * The menus of the main window: tools, chip (switch, update list, current chip), window
 * (language, preferences, log) and help (update tools, about). The platform's entries come from
 * the UI plug-in through IUIInitial.
 */
public class ActionBarAdvisorHack extends ActionBarAdvisor {

	private IAction exitAction;
	private IAction preferencesAction;
	private IAction aboutAction;
	/**
	 * This and the next three fields stay null when no IUIInitial is present.
	 */
	private IAction showLogAction;
	private IAction updateDeviceAction;
	private IAction currentDeviceAction;
	private IAction updateToolAction;

	public ActionBarAdvisorHack(IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(IWorkbenchWindow window) {
		Shell shell = window.getShell();
		exitAction = ActionFactory.QUIT.create(window);
		// register hands the action to the advisor, which binds its key and disposes it with the
		// window.
		register(exitAction);
		preferencesAction = ActionFactory.PREFERENCES.create(window);
		register(preferencesAction);
		aboutAction = new ToolPlatformAboutAction(shell);
		IUIInitial ui = Activator.getDefault().getUIInitial();
		if (ui != null) {
			// The service returns these as plain objects, hence the casts; each must really be an
			// IAction.
			showLogAction = (IAction) ui.createShowLogAction(Messages.ActionBarAdvisorHack_9, shell);
			updateDeviceAction = (IAction) ui.createUpdateDeviceAction(Messages.ActionBarAdvisorHack_5, shell);
			currentDeviceAction = (IAction) ui.showCurrentDeviceAction(Messages.ActionBarAdvisorHack_6);
			// Added to the chip menu as an entry that is shown but cannot be run.
			currentDeviceAction.setEnabled(false);
			updateToolAction = (IAction) ui.updateToolAction(Messages.ActionBarAdvisorHack_11);
		}
	}

	@Override
	protected void fillMenuBar(IMenuManager menuBar) {
		IUIInitial ui = Activator.getDefault().getUIInitial();

		MenuManager fileMenu = new MenuManager(Messages.ActionBarAdvisorHack_0, "file"); //$NON-NLS-1$
		fileMenu.add(exitAction);
		menuBar.add(fileMenu);

		MenuManager toolMenu = new MenuManager(Messages.ActionBarAdvisorHack_1, "allTools"); //$NON-NLS-1$
		// The tools menu is emptied each time before it is shown; without IUIInitial it stays
		// empty.
		toolMenu.setRemoveAllWhenShown(true);
		menuBar.add(toolMenu);

		MenuManager deviceMenu = new MenuManager(Messages.ActionBarAdvisorHack_2, "device"); //$NON-NLS-1$
		MenuManager switchDeviceMenu = new MenuManager(Messages.ActionBarAdvisorHack_3, "switchDevice"); //$NON-NLS-1$
		deviceMenu.add(switchDeviceMenu);
		menuBar.add(deviceMenu);

		MenuManager windowMenu = new MenuManager(Messages.ActionBarAdvisorHack_7, "window"); //$NON-NLS-1$
		MenuManager languageMenu = new MenuManager(Messages.ActionBarAdvisorHack_8, "language"); //$NON-NLS-1$
		windowMenu.add(languageMenu);
		windowMenu.add(preferencesAction);
		menuBar.add(windowMenu);

		MenuManager helpMenu = new MenuManager(Messages.ActionBarAdvisorHack_10, "help"); //$NON-NLS-1$
		menuBar.add(helpMenu);

		// Every add that uses an action from makeActions sits inside this check, so it relies on
		// getUIInitial giving a non-null service here only when it also did in makeActions.
		if (ui != null) {
			ui.addToolMenuListener(toolMenu);
			ui.createDeviceMenuList(switchDeviceMenu);
			deviceMenu.add(updateDeviceAction);
			deviceMenu.add(new Separator());
			deviceMenu.add(currentDeviceAction);
			// Each state listener comes from the service, is tied to one action, and runs each
			// time its menu opens.
			deviceMenu.addMenuListener((IMenuListener) ui.createMenuStateListener(updateDeviceAction));
			ui.addLanguageMenuListener(languageMenu);
			windowMenu.add(new Separator());
			windowMenu.add(showLogAction);
			helpMenu.add(updateToolAction);
			helpMenu.addMenuListener((IMenuListener) ui.createMenuStateListener(updateToolAction));
			helpMenu.add(new Separator());
		}
		// About is added last, with or without the service.
		helpMenu.add(aboutAction);
	}
}
