/*
 * Drives FlareRecStateHandler without a host: the FlareDetectPlugin's listener logs each start or
 * stop request and hands it back to startEvent or stopEvent, as recording would, while measures
 * are put into the MeasureStore by hand.
 */
package de.weldera.firecapture.plugins.flaredetect;

import static org.junit.Assert.assertEquals;
import static stubs.SwingTestSupport.onEdt;
import static stubs.SwingTestSupport.run;
import static stubs.SwingTestSupport.waitFor;

import de.wonderplanets.firecapture.plugin.IFilter;
import de.wonderplanets.firecapture.plugin.IFilterListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import de.weldera.firecapture.plugins.flaredetect.RecStateHandler.RecState;

public class RecStateHandlerTest {

	private final RecSessionSettings settings = new RecSessionSettings();
	private final MeasureStore store = new MeasureStore();
	private final List<String> calls = new ArrayList<>();
	private FlareRecStateHandler handler;

	/**
	 * The handler as the plug-in joins it, with a host that reports its recording back.
	 */
	@Before
	public void createHandler() {
		// 1e-5 is M1; no minimum time above threshold, 300 ms runs, no post-run pause, 3 runs.
		settings.setParStartThreshold(1e-5);
		settings.setParMinTimeStartThreshold(0);
		settings.setParMaxTimeRec(300);
		settings.setParTimePostRun(0);
		settings.setParMaxRuns(3);
		FlareDetectPlugin filter = new FlareDetectPlugin();
		filter.registerFilterListener(new IFilterListener() {
			public void filterDone(IFilter filter) {
			}

			public void startCapture() {
				calls.add("start");
				// handler is assigned after this listener is registered, but the listener only
				// runs once the handler exists.
				handler.startEvent();
			}

			public void stopCapture() {
				calls.add("stop");
				handler.stopEvent();
			}
		});
		handler = new FlareRecStateHandler(filter, settings, store);
	}

	private void flux(double val, boolean valid) {
		FluxMeasure measure = new FluxMeasure();
		measure.setValLong(val);
		measure.setValid(valid);
		store.setLatestMeasure(measure);
	}

	@Test
	public void startNeedsValidMeasure() throws Exception {
		// A flux above the threshold starts nothing while the measure is invalid.
		flux(2e-5, false);
		run(handler::startEvent);
		assertEquals(RecState.STOPPED, handler.getState());
	}

	@Test
	public void preRunFallsBackWhenFluxDropsAndRunsAfterMinimumTime() throws Exception {
		// With a minimum time of 300 the handler waits in PRE_RUN; a drop below threshold returns
		// it to READY, and recording starts only once the flux holds above long enough.
		settings.setParMinTimeStartThreshold(300);
		flux(2e-5, true);
		run(handler::startEvent);
		assertEquals(RecState.PRE_RUN, handler.getState());
		flux(5e-6, true);
		run(handler::checkState);
		assertEquals(RecState.READY, handler.getState());
		flux(2e-5, true);
		run(handler::checkState);
		waitFor(() -> handler.getState() == RecState.RUNNING);
		assertEquals(Arrays.asList("start"), calls);
	}

	@Test
	public void hostStopEndsSessionButStopAfterFinishedRunDoesNot() throws Exception {
		// Run 1 starts, ends with the handler's own stop and run 2 starts, so that stop did not
		// end the session; a direct stopEvent during run 2 does.
		flux(2e-5, true);
		run(handler::startEvent);
		waitFor(() -> handler.getRunCount() == 2);
		assertEquals(RecState.RUNNING, onEdt(handler::getState));
		run(handler::stopEvent);
		assertEquals(RecState.STOPPED, handler.getState());
		assertEquals(Arrays.asList("start", "stop", "start"), calls);
	}
}
