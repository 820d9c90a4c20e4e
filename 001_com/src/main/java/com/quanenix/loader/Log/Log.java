/*
 * Static console logging: print writes text as is, println and infoln append "\n" through print,
 * and showError delegates to errorln, which prefixes "Error: ". getLogFile appends a fixed file
 * name to the jar directory.
 */
package com.quanenix.loader.Log;

import com.quanenix.loader.util.JarUtility;

public class Log{
	
	protected static final long MAX_SIZE = 134217728;//128M
	protected static final String NEW_LINE = "\n";
	
	public static String getLogFile(){
		return JarUtility.getJarDir() + "HiLoaderCmdLine.log";
	}
	
	public static void print(String s){		
		System.out.print(s);
	}
	
	public static void println(String s)
	{
		Log.print(s + NEW_LINE);
	}
	
	public static void infoln(String s)
	{
		Log.print(s + NEW_LINE);
	}
	
	public static void errorln(String s)
	{
		System.out.println("Error: " + s);
	}

	
	public static void showError(String s)
	{
		errorln(s);
	}
}
