package de.weldera.firecapture.plugins.sssmon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;

import javax.swing.Timer;

/**
 * state handling for the recording process
 *
 */
public abstract class RecStateHandler extends Observable {

	/**
	 * reusable timer as timing engine for the states
	 */
	Timer recTimer;
	
    /**
     * parameter settings of the last recording session
     */
    protected RecSessionSettings recSettings;
    
    /**
     * current number of single recordings
     */
    private int runCount;
    
    /**
     * @return	number of single recordings within the current recording session 
     */
    public int getRunCount() {
		return runCount;
	}


	/**
     * states of the recording control 
     */
    public enum RecState {
        /**
         * recording session active, waiting for the start threshold
         */
        READY,

        /**
         * state between reaching the start threshold and the start of the recording
         */
        PRE_RUN,

        /**
         * recording is running
         */
        RUNNING,	

        /**
         * state of the recording should be paused
         */
        PAUSED,

        /**
         * time between two single recordings
         */
        POST_RUN,

        /**
         * recording session has been stopped (after the maximum number of recordings or by user interaction)
         */
        STOPPED	
    }

    // the current state
    private RecState state;
    
    /**
     * ignore next stop event from the firecapture internals
     * this is necessary, because this program internally is using the start/end recording 
     */
    private boolean ignoreNextStop;
    
    /**
     * filter (means: the calling object) pointer to inform the filter of state changes
     */
    private RecStateFilter filter;


    /**
     * decide if enough data is available to start the recording
     * 
     * @return	true if the threshold is reached
     */
    protected abstract boolean startThresholdReached();

    /**
     * decide if the recording should be paused or can be resumed
     * 
     * @return	true if the recording should be paused
     */
    protected abstract boolean pauseThresholdReached();

    /**
     * decide if a start event is valid
     * 
     * @return	true if the start event should be handled
     */
    protected abstract boolean startValid();

    /**
     * constructor
     * 
     * @param argFilter	the related filter object, that instantiates this handler
     * @param settings	the settings object that contains the settings for the recording session
     */
    public RecStateHandler(final RecStateFilter argFilter, final RecSessionSettings settings) {
    	filter = argFilter;
        recSettings = settings;
        // A delay of 0 would make the timer repeat at once. Each start therefore sets an initial
        // delay, and the listener stops the timer before acting, so every start fires only once.
        recTimer = new Timer(0, 
        		new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent evnt) {
						recTimer.stop();
						switch (state) {
						case PRE_RUN:
						    DebugUtils.logStr("****Timer event end of pre run");
							startRun();
							break;
						// Pausing does not stop the timer, so time spent paused still counts
						// toward parMaxTimeRec.
						case RUNNING:
						case PAUSED:
						    DebugUtils.logStr("****Timer event end of recording run");
							finishRun();
							break;
						case POST_RUN:
						    DebugUtils.logStr("****Timer event end of post run");
							setState(RecState.READY);
							break;
						default:
							break;
						}
						// Re-evaluate the thresholds right away in the state the timeout led to.
						checkState();
					}
        		}
        );
        // The handler begins stopped, and only startEvent opens a session.
        state = RecState.STOPPED;
        runCount = 0;
        ignoreNextStop = false;
    }

    /**
     * @return the state
     */
    public RecState getState() {
        return state;
    }

    /**
     * @param state	the current state of the finite state machine
     */
    protected void setState(final RecState state) {
        this.state = state;
        // Observers are notified on every call, even when the state does not change, and they run
        // before this returns.
        setChanged();
        notifyObservers();
    }

    /**
     * start the recording session. Recording starts, when the checkState() function detects
     * that the start threshold is reached
     */
    public void startEvent() {
    	if (!startValid()) {
    		// invalid start event. Ignore it (return)
    		return;
    	}
        // Start events during an active session are ignored.
        if (state == RecState.STOPPED) {
        	// reset the run counter
            runCount = 0;
            setState(RecState.READY);
            filter.recSessionStarted();
            checkState();
        }
    }

    /**
     * stop the recording session after all single recordings are done. Do this also when aborting the recording by an user interaction
     */
    public void stopEvent() {
    	if (!ignoreNextStop) {
    		setState(RecState.STOPPED);
    		filter.recSessionStopped();
    	}
        // The flag is always cleared here, so at most one stop event is swallowed.
        ignoreNextStop = false;
    }

	/**
	 * abort the recording session 
	 */
	public void abort() {
		filter.recSessionStopped();
		setState(RecState.STOPPED);
	    filter.getListener().stopCapture();
		// Cancel any pending timeout so no timer event moves the state away from STOPPED.
		recTimer.stop();
	    ignoreNextStop = false;
	}
	
    /**
     * enter the pre-run state when the start threshold is reached. If the minimum 
     * time threshold is configured to a value > 0 then wait this amount of time, otherwise skip the 
     * pre-run and enter the run state immediately
     */
    private void enterPreRun() {
    	// Clear a flag left from the previous finishRun so it cannot swallow a real stop during
    	// this run.
    	ignoreNextStop = false;
        if (recSettings.getParMinTimeStartThreshold() > 0) {
        	setState(RecState.PRE_RUN);
        	recTimer.setInitialDelay(recSettings.getParMinTimeStartThreshold());
            recTimer.start();
        } else {
        	startRun();
        }
    }
    

    /**
     * start a single recording 
     */
    private void startRun() {
        setState(RecState.RUNNING);
        // runCount counts started runs. With parMaxRuns 3 the session stops after the third run
        // finishes, and a value of 0 or less still allows one run.
        runCount++;
        recTimer.setInitialDelay(recSettings.getParMaxTimeRec());
        recTimer.start();
    	filter.getListener().startCapture();
    	filter.singleRecordingStarted();
    }
    
    /**
     * finish a single recording. Informs the parent filter
     */
    private void finishRun() {
    	// Set before stopCapture so the stop event caused by this handler's own stopCapture does
    	// not end the whole session.
    	ignoreNextStop = true;
    	filter.getListener().stopCapture();
        if (runCount >= recSettings.getParMaxRuns()) {
        	// max runs have finished. Stop complete session
            setState(RecState.STOPPED);
            filter.recSessionStopped();
        } else if (recSettings.getParTimePostRun() > 0) {
            setState(RecState.POST_RUN);
            recTimer.setInitialDelay(recSettings.getParTimePostRun());
            recTimer.start();
        } else {
            setState(RecState.READY);
        }
        // Called after the state change, so the filter already sees the new state.
        filter.singleRecordingStopped();
    }


    /**
     * transition between the different recording states
     */
    public void checkState() {
    	RecState prevState;
    	// Repeat until a pass changes nothing, so chained transitions settle in one call. For
    	// example, READY goes to RUNNING when the minimum start time is 0, then straight on to
    	// PAUSED.
    	do {
    		prevState = state;
    		if (state != RecState.STOPPED) {
                DebugUtils.logStr("**** CheckState: " + getState().toString());
    		}
			switch (state) {
			case READY:
				if (startThresholdReached()) {
					enterPreRun();
				}
				break;
			case PRE_RUN:
				if (!startThresholdReached()) {
					// The pending pre-run timeout must be cancelled, or it would start a run after
					// the threshold was lost.
					recTimer.stop();
					setState(RecState.READY);
				}
				break;
			case RUNNING:
				if (pauseThresholdReached()) {
					setState(RecState.PAUSED);
				}
				break;
			case PAUSED:
				if (!pauseThresholdReached()) {
					setState(RecState.RUNNING);
				}
				break;
			case POST_RUN:
			// Thresholds never move these states; only a timer event, startEvent or abort does.
			case STOPPED:
				break;
			default:
				System.out.println("CheckState: Unexpected state");
			}
    	} while (state != prevState);
    }

}
