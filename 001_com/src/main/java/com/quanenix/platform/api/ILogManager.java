/*
 * Hands out the log that belongs to a given plug-in.
 */
package com.quanenix.platform.api;

import org.eclipse.core.runtime.Plugin;

public interface ILogManager {

	ILog2 getLog(Plugin plugin);
}
