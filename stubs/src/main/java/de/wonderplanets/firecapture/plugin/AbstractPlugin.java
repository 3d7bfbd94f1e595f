package de.wonderplanets.firecapture.plugin;

import java.io.File;

/**
 * Stand-in for the capture host's plug-in base class.
 */
public abstract class AbstractPlugin {

	/**
	 * The folder a plug-in keeps its settings and logs in: here the working directory, followed by
	 * the path separator.
	 */
	public String getRootDir() {
		return System.getProperty("user.dir") + File.separator;
	}
}
