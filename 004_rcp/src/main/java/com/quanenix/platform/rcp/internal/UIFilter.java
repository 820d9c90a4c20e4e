/*
 * Trims the workbench UI by removing contributions from Eclipse's internal registries at run time.
 * It covers wizard categories in the New, Import and Export registries, action sets, and root
 * preference pages, chosen by hard-coded or caller-given ids. It can also replace the whole set of
 * enabled activities. Most methods go through WorkbenchPlugin or PlatformUI.getWorkbench, so they
 * need a running workbench.
 */
package com.quanenix.platform.rcp.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IActivityManager;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.registry.ActionSetRegistry;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;
import org.eclipse.ui.internal.wizards.AbstractExtensionWizardRegistry;
import org.eclipse.ui.wizards.IWizardCategory;
import org.eclipse.ui.wizards.IWizardDescriptor;

public class UIFilter {

    /**
     * Removes the wizards of the listed New-wizard categories, nested categories included. Only
     * direct children of the root category are compared against the ids.
     */
    public static void removeNewWizards() {
        // New Wizard
        AbstractExtensionWizardRegistry wizardRegistry = (AbstractExtensionWizardRegistry) WorkbenchPlugin.getDefault().getNewWizardRegistry();
        IWizardCategory[] categories = wizardRegistry.getRootCategory().getCategories();

        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint("org.eclipse.ui.newWizards"); //$NON-NLS-1$
        IExtension[] extensions = point.getExtensions(); 

        for (int i = 0; i < categories.length; i++) {
        	
        	if (categories[i].getId().equals("org.eclipse.jdt.ui.java")  //$NON-NLS-1$
				|| categories[i].getId().equals("org.eclipse.pde.PDE")  //$NON-NLS-1$
				|| categories[i].getId().equals("org.eclipse.buckminster") ) { //$NON-NLS-1$ 
        		
        		// extensions[0] is read only when an id matches, so an extension point with no
        		// extensions throws ArrayIndexOutOfBoundsException only if a listed category is
        		// present.
        		removeCategory(wizardRegistry, categories[i], extensions[0]);
         	
        	}
		}
    }

    /**
     * Depth-first: removes each of this category's wizards in a one-element array, then recurses
     * into its subcategories with the same extension. Only wizard descriptors are ever passed to
     * removeExtension.
     */
    public static void removeCategory(AbstractExtensionWizardRegistry wizardRegistry, IWizardCategory category, IExtension extension) {
		
		IWizardDescriptor[] wizard = category.getWizards();
		for (int j = 0; j < wizard.length; j++) {
			wizardRegistry.removeExtension(extension, new Object[]{(IWizardDescriptor) wizard[j]});
		}
		
		IWizardCategory[] categories = category.getCategories();
        // Guarding both null and an empty array ends the recursion at leaf categories.
        if (categories != null && categories.length > 0) {
        	for (IWizardCategory temp : categories) {
				removeCategory(wizardRegistry, temp, extension);
			}
        }
	}

	/**
	 * Same pattern as removeNewWizards, applied to the Import registry with its own list of
	 * category ids.
	 */
	public static void removeImportWizards() {
        // Import Wizard
        AbstractExtensionWizardRegistry wizardRegistry = (AbstractExtensionWizardRegistry) WorkbenchPlugin.getDefault().getImportWizardRegistry();
        IWizardCategory[] categories = wizardRegistry.getRootCategory().getCategories();

        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint("org.eclipse.ui.importWizards"); //$NON-NLS-1$
        IExtension[] extensions = point.getExtensions(); 

        for (int i = 0; i < categories.length; i++) {
        
        	if (categories[i].getId().equals("org.eclipse.buckminster") //$NON-NLS-1$
				|| categories[i].getId().equals("org.eclipse.debug.ui")  //$NON-NLS-1$
				|| categories[i].getId().equals("org.eclipse.pde.ui.PluginDevelopment")  //$NON-NLS-1$
				|| categories[i].getId().equals("org.eclipse.equinox.p2.category")) {  //$NON-NLS-1$
				removeCategory(wizardRegistry, categories[i], extensions[0]);
				}
			}
    }

    /**
     * Export variant: the four listed categories are emptied in full, while from the Basic
     * category only the Ant export wizard is removed and its other wizards stay.
     */
    public static void removeExportWizards() {
        // Export Wizard
        AbstractExtensionWizardRegistry wizardRegistry = (AbstractExtensionWizardRegistry) WorkbenchPlugin.getDefault().getExportWizardRegistry();
        IWizardCategory[] categories = wizardRegistry.getRootCategory().getCategories();
        
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint("org.eclipse.ui.exportWizards"); //$NON-NLS-1$
        IExtension[] extensions = point.getExtensions(); 
        
        for (int i = 0; i < categories.length; i++) {
        	
        	if (categories[i].getId().equals("org.eclipse.jdt.ui.Java") //$NON-NLS-1$
        	|| categories[i].getId().equals("org.eclipse.debug.ui") //$NON-NLS-1$
			|| categories[i].getId().equals("org.eclipse.pde.ui.PluginDevelopment") //$NON-NLS-1$
        	|| categories[i].getId().equals("org.eclipse.equinox.p2.category")) {  //$NON-NLS-1$
        		
        		removeCategory(wizardRegistry, categories[i], extensions[0]);
        	
        	} else if (categories[i].getId().equals("org.eclipse.ui.Basic")) { //$NON-NLS-1$
        		IWizardDescriptor[] wizard = categories[i].getWizards();
        		for (int j = 0; j < wizard.length; j++) {
        			if (wizard[j].getId().equals("org.eclipse.ant.ui.export")) { //$NON-NLS-1$
        				wizardRegistry.removeExtension(extensions[0], new Object[]{(IWizardDescriptor) wizard[j]});
        			}
        		}
        	}
        }

    }

    /**
     * Removes every registered action set whose id equals actionSetId, under that descriptor's own
     * declaring extension; an id with no match changes nothing.
     */
    public static void removeActionSet(String actionSetId) {
        ActionSetRegistry reg = WorkbenchPlugin.getDefault().getActionSetRegistry();
        IActionSetDescriptor[] actionSets = reg.getActionSets();
        for (int i = 0; i < actionSets.length; i++) {

            if (actionSets[i].getId().equals(actionSetId)) {
                IExtension ext = actionSets[i].getConfigurationElement().getDeclaringExtension();

                reg.removeExtension(ext, new Object[]{actionSets[i]});
            }
        }
    }

    /**
     * Replaces the whole enabled set rather than adding to it. If id is defined the result is
     * {id}; otherwise the set is empty and every activity ends up disabled. For example, with a
     * and b enabled, enableActivity("c") leaves only c enabled.
     */
    public static void enableActivity(String id) {
        IWorkbenchActivitySupport workbenchActivitySupport = PlatformUI.getWorkbench().getActivitySupport();
        IActivityManager activityManager = workbenchActivitySupport.getActivityManager();

        Set<String> enabledActivities  = new HashSet<String>();
        
        if (activityManager.getActivity(id).isDefined()) {
            enabledActivities.add(id);
        }
        workbenchActivitySupport.setEnabledActivityIds(enabledActivities);
    }

    /**
     * Batch form of removeActionSet: each registered set whose id appears in actionsets goes
     * through removeAction. Duplicate or unknown ids are harmless, and an empty array removes
     * nothing.
     */
    public static void removeActionsets(String[] actionsets) {
        ActionSetRegistry reg = WorkbenchPlugin.getDefault().getActionSetRegistry();
        IActionSetDescriptor[] actionSets = reg.getActionSets();
        List list = Arrays.asList(actionsets);

        for (int i = 0; i < actionSets.length; i++) {

            if (list.contains(actionSets[i].getId())) {
                removeAction(reg, actionSets[i]);
            }
        }
    }

	/**
	 * Removes one descriptor under the extension that declared it.
	 */
	public static void removeAction(ActionSetRegistry reg, IActionSetDescriptor actionSet) {
		IExtension ext = actionSet.getConfigurationElement().getDeclaringExtension();
		reg.removeExtension(ext, new Object[]{actionSet});
	}

    /**
     * Disables every activity, then resets the active page's perspective. This needs an active
     * workbench window with an active page, because every call in that chain is dereferenced.
     */
    public static void disableActivity() {
        IWorkbenchActivitySupport workbenchActivitySupport = PlatformUI.getWorkbench().getActivitySupport();

        // Clear all activities
        Set<String> enabledActivities  = new HashSet<String>();
        workbenchActivitySupport.setEnabledActivityIds(enabledActivities);

        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().resetPerspective();
    }

    /**
     * Only collects, and does not remove, the action sets on the window's active page whose ids
     * are listed. The cast requires that page to be the workbench's internal WorkbenchPage.
     */
    public static ArrayList getRemoveActionSets(IWorkbenchWindow window, String[] actionsetIDS){
		ArrayList toRemove = new ArrayList();
		IActionSetDescriptor[] actionSetDescriptors = ((WorkbenchPage)window.getActivePage()).getActionSets();
		List list = Arrays.asList(actionsetIDS);

		for (IActionSetDescriptor a: actionSetDescriptors) {
			if (list.contains(a.getId())) {
				toRemove.add(a);
			}
		}
    
		return toRemove;
   }
	
    /**
     * Removes the listed pages from the top level of the preference dialog. Only root subnodes are
     * scanned, so a listed id nested under another page is not found.
     */
    public static void removePreferences() {
        PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();

        IPreferenceNode[] nodes = pm.getRootSubNodes();

        for (IPreferenceNode n : nodes) {

                if (n.getId().equals("de.guhsoft.jinto.ui.mainPage") //$NON-NLS-1$
                || n.getId().equals("org.eclipse.ant.ui.AntPreferencePage") //$NON-NLS-1$
                || n.getId().equals("org.eclipse.buckminster.ui.prefs.BuckminsterPreferencePage") //$NON-NLS-1$
                || n.getId().equals("org.eclipse.debug.ui.DebugPreferencePage") //$NON-NLS-1$
                || n.getId().equals("org.eclipse.help.ui.browsersPreferencePage") //$NON-NLS-1$
                || n.getId().equals("org.eclipse.jdt.ui.preferences.JavaBasePreferencePage") //$NON-NLS-1$
                || n.getId().equals("org.eclipse.pde.ui.MainPreferencePage") //$NON-NLS-1$
				|| n.getId().equals("org.eclipse.team.ui.TeamPreferences") //$NON-NLS-1$
                || n.getId().equals("org.eclipse.update.internal.ui.preferences.MainPreferencePage")) { //$NON-NLS-1$ 
                    pm.remove(n);
                }
            }
        
    }

}
