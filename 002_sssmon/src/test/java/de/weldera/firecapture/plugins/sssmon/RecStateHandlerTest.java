/*
 * Steps SSSMRecStateHandler through running, pausing and stopping by setting seeing and input
 * values in the store and calling checkState; the listener only records start and stop requests.
 */
package de.weldera.firecapture.plugins.sssmon;

import static org.junit.Assert.assertEquals;
import static stubs.SwingTestSupport.run;
import static stubs.SwingTestSupport.waitFor;

import de.wonderplanets.firecapture.plugin.IFilter;
import de.wonderplanets.firecapture.plugin.IFilterListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import de.weldera.firecapture.plugins.sssmon.RecStateHandler.RecState;

public class RecStateHandlerTest {

	private final List<String> calls = new ArrayList<>();

	@Test
	public void runPausesAboveThresholdResumesBelowAndEndsOnTimeWhilePaused() throws Exception {
		SSSMSettings settings = new SSSMSettings();
		settings.setParStartThreshold(2.2);
		settings.setParPauseThreshold(3.0);
		settings.setParMaxTimeRec(500);
		settings.setParMaxRuns(1);
		SSSMonMeasureStore store = new SSSMonMeasureStore();
		SSSMonPlugin filter = new SSSMonPlugin();
		SSSMRecStateHandler handler = new SSSMRecStateHandler(filter, settings, store);
		filter.registerFilterListener(new IFilterListener() {
			public void filterDone(IFilter filter) {
			}

			public void startCapture() {
				calls.add("start");
			}

			public void stopCapture() {
				calls.add("stop");
			}
		});

		// Seeing 2.0 is below the start threshold 2.2, so startEvent begins recording at once.
		store.setLatestSeeingVal(2.0);
		run(handler::startEvent);
		assertEquals(RecState.RUNNING, handler.getState());
		store.setLatestSeeingVal(3.5);
		run(handler::checkState);
		assertEquals(RecState.PAUSED, handler.getState());
		// 2.9 is above the start threshold but below the pause threshold 3.0, and recording
		// resumes, so resuming is judged against the pause threshold.
		store.setLatestSeeingVal(2.9);
		run(handler::checkState);
		assertEquals(RecState.RUNNING, handler.getState());
		// Input 0.4 is below 0.5, which makes the store report seeing 10.0, above the pause
		// threshold.
		store.setLatestInputVal(0.4);
		run(handler::checkState);
		assertEquals(RecState.PAUSED, handler.getState());
		// The 500 ms recording time runs out while paused, and with one run the session stops.
		waitFor(() -> handler.getState() == RecState.STOPPED);
		assertEquals(Arrays.asList("start", "stop"), calls);
	}
}
