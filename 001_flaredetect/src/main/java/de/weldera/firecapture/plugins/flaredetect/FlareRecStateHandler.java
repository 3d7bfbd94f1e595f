/*
 * Supplies the flux-based conditions for the generic recording state machine: a start needs a
 * valid latest measure, the start threshold compares its long-band flux with the setting, and
 * pausing never triggers.
 */
package de.weldera.firecapture.plugins.flaredetect;

public class FlareRecStateHandler extends RecStateHandler
{
	MeasureStore currMeasure;
	
	public FlareRecStateHandler(RecStateFilter argFilter, RecSessionSettings settings, MeasureStore mstore)
	{
		super(argFilter, settings);
		currMeasure=mstore;
	}

	@Override
	protected boolean startValid()
	{
		return(currMeasure.getLatestMeasure().isValid());
	}

	@Override
	protected boolean startThresholdReached()
	{
		// With the default threshold of 1e-5, a reading of 1.2e-5 (M1.2) starts recording and 9e-6
		// (C9.0) does not.
		if(currMeasure.getLatestMeasure().isValid()&&currMeasure.getLatestMeasure().getValLong()>=recSettings.getParStartThreshold())
		{
			return(true);
		}
		return(false);
	}

	@Override
	protected boolean pauseThresholdReached()
	{
		return(false);
	}

}
