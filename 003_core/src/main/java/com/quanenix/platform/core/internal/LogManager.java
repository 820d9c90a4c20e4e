/*
 * Serves ILogManager requests by handing each plugin to ErrorLog.getInstance.
 */
package com.quanenix.platform.core.internal;

import com.quanenix.platform.api.ILog2;
import com.quanenix.platform.api.ILogManager;

import org.eclipse.core.runtime.Plugin;

public class LogManager implements ILogManager{

	public ILog2 getLog(Plugin plugin) {
		return ErrorLog.getInstance(plugin);	
	}

}
