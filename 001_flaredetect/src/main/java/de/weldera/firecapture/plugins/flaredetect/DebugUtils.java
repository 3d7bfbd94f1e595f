/*
 * Process-wide console logging, switched by one static flag and prefixed with a static plugin
 * name; both are shared by every caller.
 */
package de.weldera.firecapture.plugins.flaredetect;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugUtils
{
	private static boolean  debugEnabled=true;
	private static String pluginName = "Plugin";
	
	public static void logStr(String msg)
	{
		if(debugEnabled)
		{
			// A line looks like "FlareDetectPlugin: Fetcher done (2024.01.31.14.05.09)", with the
			// local time at the moment of logging.
			System.out.println(pluginName+": "+msg+" ("+new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date())+")");
		}
	}
	public static boolean isDebugEnabled()
	{
		return debugEnabled;
	}
	public static void setDebugEnabled(boolean debugEnabled)
	{
		DebugUtils.debugEnabled = debugEnabled;
	}
	public static String getPluginName()
	{
		return pluginName;
	}
	public static void setPluginName(String pluginName)
	{
		DebugUtils.pluginName = pluginName;
	}
	
}
