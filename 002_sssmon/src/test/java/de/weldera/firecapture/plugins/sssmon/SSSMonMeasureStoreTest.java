/*
 * Checks SSSMonMeasureStore's two-decimal rounding, the input gate on seeing, and which value
 * getUsedSeeingVal returns.
 */
package de.weldera.firecapture.plugins.sssmon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SSSMonMeasureStoreTest {

	@Test
	public void inputBelowHalfMakesSeeingInvalid() {
		SSSMonMeasureStore store = new SSSMonMeasureStore();
		store.setLatestSeeingVal(1.234);
		assertEquals(1.23, store.getLatestSeeingVal(), 1e-9);
		// Input 0.49 puts both seeing values at 10.0; at 0.5 the stored 1.23 returns.
		store.setLatestInputVal(0.49);
		assertEquals(10.0, store.getLatestSeeingVal(), 0.0);
		assertEquals(10.0, store.getLatestLongSeeingVal(), 0.0);
		store.setLatestInputVal(0.5);
		assertEquals(1.23, store.getLatestSeeingVal(), 1e-9);
	}

	@Test
	public void longSeeingFallsBackToSeeingUntilFirstSet() {
		SSSMonMeasureStore store = new SSSMonMeasureStore();
		store.setUseLongSeeing(true);
		// Long seeing is used only after it has been set; before that, and once switched off, the
		// plain seeing 1.5 is returned.
		store.setLatestSeeingVal(1.5);
		assertEquals(1.5, store.getUsedSeeingVal(), 1e-9);
		store.setLatestLongSeeingVal(3.0);
		assertEquals(3.0, store.getUsedSeeingVal(), 1e-9);
		store.setUseLongSeeing(false);
		assertEquals(1.5, store.getUsedSeeingVal(), 1e-9);
	}
}
