/*
 * Decides recording start and pause from the measure store's used seeing value: a start is always
 * allowed, start is reached at or below the start threshold, and pause is reached above the pause
 * threshold.
 */
package de.weldera.firecapture.plugins.sssmon;

public class SSSMRecStateHandler extends RecStateHandler {

	SSSMonMeasureStore currMeasure;
	
	public SSSMRecStateHandler(RecStateFilter argFilter, RecSessionSettings settings, SSSMonMeasureStore mstore) {
		super(argFilter, settings);
		currMeasure = mstore;
	}

	
	@Override
	protected boolean startValid() {
		return true;
	}



	@Override
	protected boolean startThresholdReached() {
		if(currMeasure.getUsedSeeingVal() <= recSettings.getParStartThreshold()) 
		{
			return true;
		} else {
			return false;
		}

	}



	@Override
	protected boolean pauseThresholdReached() {
		if(currMeasure.getUsedSeeingVal() > recSettings.getParPauseThreshold()) 
		{
			return true;
		} else {
			return false;
		}
	}

}
