/*
 * Wraps a plugin's Eclipse ILog so that messages are recorded as Status entries of a chosen
 * severity under the plugin's bundle symbolic name. getInstance returns the wrapper found in the
 * static map, or else a newly built one. If the constructor cannot read the log or the bundle
 * name, it swallows the error and leaves the fields null, and each log method then does nothing.
 */
package com.quanenix.platform.core.internal;

import com.quanenix.platform.api.ILog2;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

public class ErrorLog implements ILog2
{
	private static Map<Plugin, ErrorLog> map = new HashMap<Plugin, ErrorLog>();

	private ILog logger = null;
	private String pluginID = null;

	private ErrorLog(Plugin plugin)
	{
		try
		{
			logger = plugin.getLog();
			pluginID = plugin.getBundle().getSymbolicName();
		}
		catch(Exception e)
		{
		}
	}

	public static ILog2 getInstance(Plugin plugin)
	{
		ILog2 errorLog = map.get(plugin);
		if(errorLog == null)
		{
			errorLog = new ErrorLog(plugin);
		}

		return errorLog;
	}

	public void logCancel(String message)
	{
		if(logger != null && pluginID != null)
		{
			logger.log(new Status(IStatus.CANCEL, pluginID, message));
		}
	}

	@Override
	public void logError(String message, Throwable exception)
	{
		if(logger != null && pluginID != null)
		{
			// Uses the Status form that carries code 0 and the throwable, so the exception is
			// recorded with the message.
			logger.log(new Status(IStatus.ERROR, pluginID, 0, message, exception));
		}
	}

	public void logInfo(String message)
	{
		if(logger != null && pluginID != null)
		{
			logger.log(new Status(IStatus.INFO, pluginID, message));
		}
	}

	public void logOk(String message)
	{
		if(logger != null && pluginID != null)
		{
			logger.log(new Status(IStatus.OK, pluginID, message));
		}
	}

	public void logWarning(String message)
	{
		if(logger != null && pluginID != null)
		{
			logger.log(new Status(IStatus.WARNING, pluginID, message));
		}
	}

}
