package de.weldera.firecapture.plugins.sssmon;

/**
 * utility class for debugging purposes
 *
 */
public class DebugUtils {

	/**
	 * flag for enabling/disabling the debugging output
	 */
	private static boolean debugEnabled = true;
	
	/**
	 * plugin name as prefix for the debug output
	 */
	private static String pluginName = "Plugin";
	
	/**
	 * output a debug message
	 * 
	 * @param msg	message to print out
	 */
	public static void logStr(final String msg) {
		// Output is on by default and goes to standard output, prefixed with "Plugin" until
		// setPluginName is called.
		if (debugEnabled) {
			System.out.println(pluginName + ": " + msg);
		}
	}

	/**
	 * @return the debugEnabled
	 */
	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	/**
	 * @param debugEnabled the debugEnabled to set
	 */
	public static void setDebugEnabled(final boolean debugEnabled) {
		DebugUtils.debugEnabled = debugEnabled;
	}

	/**
	 * @return the pluginName
	 */
	public static String getPluginName() {
		return pluginName;
	}

	/**
	 * @param pluginName the pluginName to set
	 */
	public static void setPluginName(final String pluginName) {
		// Affects only messages logged after this call.
		DebugUtils.pluginName = pluginName;
	}
}
