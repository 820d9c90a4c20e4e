/*
 * Passes the workbench's action bar configurer straight to ActionBarAdvisorHack and adds no
 * behaviour of its own.
 */
package com.quanenix.platform.rcp;

import com.quanenix.platform.rcp.internal.ActionBarAdvisorHack;

import org.eclipse.ui.application.IActionBarConfigurer;

public class ApplicationActionBarAdvisor extends ActionBarAdvisorHack {

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

}
