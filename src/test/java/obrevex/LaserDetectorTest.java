package obrevex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class LaserDetectorTest
{
	/** Each inner sample of a profile becomes the median of the seven around it. */
	@Test
	void filterLineTakesTheMedianOfSeven()
	{
		double[] a = { 5, 1, 6, 2, 7, 3, 4, 0 };
		LaserDetector.filterLine(a);
		assertArrayEquals(new double[] { 5, 1, 6, 4, 3, 3, 4, 0 }, a);
	}
}
