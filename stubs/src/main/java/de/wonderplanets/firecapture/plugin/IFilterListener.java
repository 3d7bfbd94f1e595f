package de.wonderplanets.firecapture.plugin;

/**
 * Stand-in for the capture host's callback interface that a plug-in uses to report a processed
 * frame and to start or stop recording.
 */
public interface IFilterListener {

	void filterDone(IFilter filter);

	void startCapture();

	void stopCapture();
}
