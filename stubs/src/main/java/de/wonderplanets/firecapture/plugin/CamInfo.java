package de.wonderplanets.firecapture.plugin;

/**
 * Stand-in for the capture host's camera description handed along with each frame. The plug-ins
 * only pass it through.
 */
public class CamInfo {
}
