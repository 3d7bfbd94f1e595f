/*
 * Checks FluxMeasure's static conversions between flux and flare-class text, between slider
 * positions and flux, and reading listing rows from a Scanner.
 */
package de.weldera.firecapture.plugins.flaredetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Scanner;

import org.junit.Test;

public class FluxMeasureTest {

	@Test
	public void classesAndFluxConvertWithinAToX() {
		assertEquals(2.5e-5, FluxMeasure.flareClass2Flux('M', 2.5), 1e-15);
		// Q lies outside A to X, so the flux is 0.
		assertEquals(0.0, FluxMeasure.flareClass2Flux('Q', 2.5), 0.0);
		assertEquals("M2.50", FluxMeasure.flux2FlareClass(2.5e-5));
		assertEquals("C5.00", FluxMeasure.flux2FlareClass(5e-6));
		assertEquals("B1.00", FluxMeasure.flux2FlareClass(1e-7));
		assertEquals("A0.30", FluxMeasure.flux2FlareClass(3e-9));
		// X has no upper subclass limit: 2e-3 is twenty times the X base 1e-4, giving X20.00.
		assertEquals("X20.00", FluxMeasure.flux2FlareClass(2e-3));
		assertEquals("A0.00", FluxMeasure.flux2FlareClass(0));
	}

	@Test
	public void sliderValuesMapToWholeSubclasses() {
		assertEquals(5e-6, FluxMeasure.intToFlux(50), 1e-15);
		assertEquals(1e-8, FluxMeasure.intToFlux(0), 1e-18);
		assertEquals(9e-4, FluxMeasure.intToFlux(150), 1e-15);
		assertEquals(64, FluxMeasure.fluxToInt(2.5e-5));
		// Slider positions keep whole subclasses only: 2.5e-5 maps to 64, and 64 back to 2e-5.
		assertEquals(2e-5, FluxMeasure.intToFlux(FluxMeasure.fluxToInt(2.5e-5)), 1e-15);
		assertEquals(120, FluxMeasure.fluxToInt(2e-3));
	}

	@Test
	public void rowReadsTimeStampAndBothBands() {
		FluxMeasure measure = new FluxMeasure();
		Scanner rows = new Scanner("2026 12 17  1437   61391  52000    5.50e-06    2.50e-05\n2026 12 17  1438   61391  52060    1e-06    2e-05");
		measure.readMeasure(rows);
		assertEquals(14, measure.getHour());
		assertEquals(37, measure.getMinute());
		// The time stamp joins the two day fields: 61391 times 100000 plus 52000 is 6139152000.
		assertEquals(6139152000L, measure.getTstamp());
		assertEquals(5.5e-6, measure.getValShort(), 1e-18);
		assertEquals(2.5e-5, measure.getValLong(), 1e-18);
		assertTrue(measure.isValid());
		// Each readMeasure takes the next row from the same Scanner, so the second call reads
		// 52060.
		measure.readMeasure(rows);
		assertEquals(6139152060L, measure.getTstamp());
	}
}
