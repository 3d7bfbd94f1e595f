/*
 * Shares the latest measure between the fetch thread, which replaces it, and UI code, which reads
 * it, through an AtomicReference; observers are notified separately by changedNotification.
 */
package de.weldera.firecapture.plugins.flaredetect;

import java.util.Observable;
import java.util.concurrent.atomic.AtomicReference;

public class MeasureStore extends Observable
{
	private AtomicReference<FluxMeasure> latestMeasure;
	
	public MeasureStore()
	{
		latestMeasure = new AtomicReference<FluxMeasure>();
	}
	
	public FluxMeasure getLatestMeasure()
	{
		return latestMeasure.get();
	}

	public void setLatestMeasure(FluxMeasure latestMeasure)
	{
		this.latestMeasure.set(latestMeasure);
	}

	public void changedNotification()
	{
		DebugUtils.logStr("**** changedNotification");
		setChanged();
		notifyObservers();
	}
	
}
