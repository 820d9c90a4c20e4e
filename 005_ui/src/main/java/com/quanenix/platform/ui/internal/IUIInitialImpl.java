/*
 * Exposes the UI plug-in's workbench hooks through IUIInitial, whose parameters and results are
 * typed as Object, so callers need no SWT or JFace types. Every method looks up the
 * PlatformUIActivator singleton at call time and forwards to its method of the same name, first
 * casting any incoming argument to Shell, Action or MenuManager.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.api.IUIInitial;
import com.quanenix.platform.ui.PlatformUIActivator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Shell;

/**
 * One UI插件实现.
 * 
 */
public class IUIInitialImpl implements IUIInitial {

	/**
	 * Passing anything other than a Shell here, or the Action or MenuManager the methods below
	 * expect, fails with ClassCastException before the activator is reached; null passes the cast
	 * unchanged.
	 */
	@Override
	public Object createShowLogAction(String title, Object shell) {
		return PlatformUIActivator.getDefault().createShowLogAction(title,
				(Shell) shell);
	}

	@Override
	public Object createMenuStateListener(Object action) {
		return PlatformUIActivator.getDefault().createMenuStateListener(
				(Action) action);
	}

	@Override
	public void addToolMenuListener(Object menuManager) {
		PlatformUIActivator.getDefault().addToolMenuListener(
				(MenuManager) menuManager);
	}

	@Override
	public void createDeviceMenuList(Object menuManager) {
		PlatformUIActivator.getDefault().createDeviceMenuList(
				(MenuManager) menuManager);
	}

	@Override
	public Object updateToolAction(String title) {
		return PlatformUIActivator.getDefault().updateToolAction(title);

	}

	@Override
	public void addLanguageMenuListener(Object menuManager) {
		PlatformUIActivator.getDefault().addLanguageMenuListener(
				(MenuManager) menuManager);
	}

	@Override
	public Object createUpdateDeviceAction(String title, Object shell) {
		return PlatformUIActivator.getDefault().createUpdateDeviceAction(title,
				(Shell) shell);

	}

	@Override
	public Object showCurrentDeviceAction(String title) {
		return PlatformUIActivator.getDefault().showCurrentDeviceAction(title);
	}

	@Override
	public Object getPreferenceStore() {
		return PlatformUIActivator.getDefault().getPreferenceStore();
	}

	@Override
	public void postWindowOpen() {
		PlatformUIActivator.getDefault().postWindowOpen();
	}

	@Override
	public void preWindowOpen() {
		PlatformUIActivator.getDefault().preWindowOpen();
	}

}
