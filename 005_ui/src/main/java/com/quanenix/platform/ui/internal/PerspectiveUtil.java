/*
 * Opens and closes workbench perspectives and finds the perspective ids a tool's plug-ins declare.
 * loadPerspectiveRegistry maps each contributing bundle's Bundle-Name header to its perspectives
 * extension. The tool overload of finPerspectiveDeclareIds looks up each of the tool's plug-ins in
 * that map by the same header and collects ids through the extension overload, so the map must be
 * built first and passed in.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.core.ToolDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/**
 * Perspectives of the tools: opening, closing, and which plug-in declares which.
 */
public class PerspectiveUtil {

	private static final String PERSPECTIVES_POINT = "org.eclipse.ui.perspectives"; //$NON-NLS-1$

	/**
	 * Shows the perspective in the active window; a WorkbenchException is rethrown as an
	 * ExecutionException with the same message and cause.
	 */
	public static void openPerspectiveOnTheRight(String id) throws ExecutionException {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		try {
			PlatformUI.getWorkbench().showPerspective(id, window);
		} catch (WorkbenchException e) {
			throw new ExecutionException(e.getMessage(), e);
		}
	}

	/**
	 * The perspective extensions, keyed by the Bundle-Name of the plug-in that declares them.
	 */
	public static Map<String, IExtension> loadPerspectiveRegistry() {
		// Keys are Bundle-Name headers, so a later extension under the same name, from the same
		// plug-in or another, replaces the earlier one.
		Map<String, IExtension> map = new HashMap<String, IExtension>();
		for (IExtension extension : Platform.getExtensionRegistry().getExtensionPoint(PERSPECTIVES_POINT)
				.getExtensions()) {
			// A contributor whose name matches no installed bundle is skipped.
			Bundle bundle = Platform.getBundle(extension.getContributor().getName());
			if (bundle != null) {
				map.put(bundle.getHeaders().get(Constants.BUNDLE_NAME), extension);
			}
		}
		return map;
	}

	public static List<String> finPerspectiveDeclareIds(ToolDescriptor tool, Map<String, IExtension> registry) {
		List<String> ids = new ArrayList<String>();
		for (String pluginId : tool.getPluginIds()) {
			Bundle bundle = Platform.getBundle(pluginId);
			if (bundle != null) {
				// The plug-in is matched by its Bundle-Name header, as the registry keys are, not
				// by its id.
				IExtension extension = registry.get(bundle.getHeaders().get(Constants.BUNDLE_NAME));
				if (extension != null) {
					ids.addAll(finPerspectiveDeclareIds(extension));
				}
			}
		}
		return ids;
	}

	public static List<String> finPerspectiveDeclareIds(IExtension extension) {
		List<String> ids = new ArrayList<String>();
		for (IConfigurationElement element : extension.getConfigurationElements()) {
			// Every element carrying an id counts, in declaration order.
			if (element.getAttribute("id") != null) { //$NON-NLS-1$
				ids.add(element.getAttribute("id")); //$NON-NLS-1$
			}
		}
		return ids;
	}

	public static void closePerpective(String id) {
		IPerspectiveDescriptor descriptor = PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(id);
		if (descriptor == null) {
			return;
		}
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				// With saveParts true and closePage false, dirty parts are saved and the page
				// stays open, in every page of every window.
				page.closePerspective(descriptor, true, false);
			}
		}
	}
}
