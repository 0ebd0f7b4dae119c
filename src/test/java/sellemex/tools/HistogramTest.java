package sellemex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HistogramTest
{
	@Test
	void massPointOfALargeVolumeHistogram()
	{
		// a million voxels each at 1000, 2000 and 3000, as in the gray value histogram of a volume
		int[] histogram = new int[4095];
		// The weighted sum is 1e6 * (1000 + 2000 + 3000) = 6e9, beyond the int range, so it must
		// not overflow.
		histogram[1000] = histogram[2000] = histogram[3000] = 1000000;
		assertEquals(2000, Histogram.getHistogramMassPoint(histogram));
	}
}
