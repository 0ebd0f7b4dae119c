package belsatec.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The colour range fit finds the grey levels of the tissue peaks of a histogram.
 */
class EMFitTest {

	@Test
	void fitFindsThePeaksOfAFourPeakHistogram() {
		// Four Gaussian peaks of height 1000 and spread 80 over a 4096-level histogram.
		double[] histo = new double[4096];
		int[] peaks = { 400, 1200, 2200, 3300 };
		for (int p : peaks) {
			for (int i = 0; i < histo.length; i++) {
				double d = (i - p) / 80.0;
				histo[i] += 1000 * Math.exp(-0.5 * d * d);
			}
		}
		EMFit fit = new EMFit(histo, null, 0, 0, 4095);
		fit.fit();
		double[] means = fit.getMeans();
		// Sorted, because the order of the fitted means is not assumed.
		Arrays.sort(means);
		for (int k = 0; k < peaks.length; k++) {
			// Each mean must lie within 5 grey levels of its peak.
			assertEquals(peaks[k], means[k], 5.0);
		}
	}

}
