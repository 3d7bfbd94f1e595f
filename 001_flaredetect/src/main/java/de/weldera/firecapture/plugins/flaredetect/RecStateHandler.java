/*
 * Runs a recording session as a state machine whose threshold tests come from a subclass.
 * startEvent moves from STOPPED to READY, and checkState then re-evaluates the thresholds in a
 * loop until the state stops changing. One Swing timer ends the PRE_RUN, RUNNING/PAUSED and
 * POST_RUN phases, after which checkState runs again. Every state change goes through setState,
 * which notifies observers. The filter is told when a session starts and stops, and its listener
 * starts and stops capture around each run.
 */
package de.weldera.firecapture.plugins.flaredetect;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;

import javax.swing.Timer;

public abstract class RecStateHandler extends Observable {
	
	public enum RecState {READY, PRE_RUN, RUNNING, PAUSED, POST_RUN, STOPPED};

	public int getRunCount() {
		return runCount;
	}

	private RecState state;
	
	private int runCount;
	
	private RecStateFilter filter;
	
	/**
	 * Set when a run ends on the timer so that the following stopEvent is skipped and the session
	 * keeps cycling instead of going to STOPPED; cleared by stopEvent, abort and enterPreRun.
	 */
	private boolean ignoreNextStop;

	protected abstract boolean startValid();
	
	protected abstract boolean startThresholdReached();
	protected abstract boolean pauseThresholdReached();
	
	protected RecSessionSettings recSettings;

	public RecStateHandler(RecStateFilter argFilter, RecSessionSettings settings) {

		filter = argFilter;
		recSettings = settings;
		state = RecState.STOPPED;
		this.runCount = 0;
		ignoreNextStop = false;
	}
	
	public RecState getState() {
		return state;
	}
	
	protected void setState(RecState state) {
		this.state = state;
		this.setChanged();
		this.notifyObservers();
	}

	/**
	 * Acts only from STOPPED, so a repeated start while a session is active does nothing. Resets
	 * runCount so the run limit counts from zero.
	 */
	public void startEvent() {

		if(!startValid())
			return;
		
		if (state == RecState.STOPPED) {

			runCount = 0;
			setState(RecState.READY); // start in READY state
			filter.recStarted();
			checkState();
		}
	}
	
	public void stopEvent() {

		if (!ignoreNextStop) {

			setState(RecState.STOPPED);	
			filter.recStopped();
		}
		ignoreNextStop = false;
	}
	
	/**
	 * immediately stops recording without running through POST_RUN state
	 */
	public void abort() {
		
		filter.recStopped();
		setState(RecState.STOPPED);
		filter.getListener().stopCapture();
		recTimer.stop();
		ignoreNextStop = false;
	}
	
	/**
	 * wait for the minimum time above the start threshold (if any) before starting a recording run
	 */
	private void enterPreRun() {
		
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
	 * start a single recording run
	 */
	private void startRun() {

		setState(RecState.RUNNING);
		++runCount;
		recTimer.setInitialDelay(recSettings.getParMaxTimeRec());
		recTimer.start();
		filter.getListener().startCapture();		
	}

	
	/**
	 * finish a single recording run
	 */
	private void finishRun() {

		ignoreNextStop = true;
		filter.getListener().stopCapture(); // stop recording
		
		// With a limit of 3 runs, for example, the third finished run ends the whole session
		// instead of waiting in POST_RUN.
		if(runCount >= recSettings.getParMaxRuns()) {
			
			setState(RecState.STOPPED);
			filter.recStopped();
			
		} else {
			
			// go to POST_RUN state and wait before returning to RDY
			if (recSettings.getParTimePostRun() > 0) {
				
				setState(RecState.POST_RUN);
				recTimer.setInitialDelay(recSettings.getParTimePostRun());
				recTimer.start();
				
			} else {
				
				setState(RecState.READY);
			}
		}
	}

	
	Timer recTimer = new Timer(0, new ActionListener() {

		@Override
		/**
		 * timer action depends on current state
		 */
		public void actionPerformed(ActionEvent evnt) {

			// Stopping first makes the repeating timer act once per armed phase; the next phase
			// re-arms it with its own delay.
			recTimer.stop();

			switch(state) {

			case PRE_RUN:
				DebugUtils.logStr("****Timer event end of pre run");
				startRun();
				break;

			case RUNNING:
			case PAUSED:
				DebugUtils.logStr("****Timer event end of recording run");
				finishRun();
				break;

			case POST_RUN:
				DebugUtils.logStr("****Timer event end of post run");
				setState(RecState.READY);
				break;

			case READY:
			case STOPPED:
			default:
				break;
			}

			checkState();
		}
	});

	
	public void checkState() {

		RecState prevState;
		
		// Repeating lets one call pass through several states: from READY with no minimum start
		// time the handler goes straight to RUNNING, and a reached pause threshold then moves it
		// on to PAUSED in the next pass.
		do {

			prevState = state;
			
			// no debug output in STOPPED state
			if(state != RecState.STOPPED)
				DebugUtils.logStr("**** CheckState: " + getState().toString());


			switch(state) {

			case READY:
				if (startThresholdReached()) {
					enterPreRun();
				}
				break;
				
			case PRE_RUN:
				if (!startThresholdReached()) {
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
			case STOPPED:
				break;
				
			default:				
				System.out.println("CheckState: Unexpected state");
			}

		} while (state != prevState); // continue as long as the state is changed
	}
}
