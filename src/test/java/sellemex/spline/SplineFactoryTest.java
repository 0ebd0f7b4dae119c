package sellemex.spline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SplineFactoryTest
{
	@Test
	void catmullRomPassesThroughEveryControlPoint()
	{
		double[] ctrl = { 0, 0, 0, 10, 5, 0, 20, -5, 2, 30, 0, 4 };
		int parts = 8;
		double[] curve = SplineFactory.createCatmullRom(ctrl, parts);

		// Four control points and 8 parts give 3 segments of 8 points plus the closing point: (3 *
		// 8 + 1) * 3 = 75 doubles.
		assertEquals(((ctrl.length / 3 - 1) * parts + 1) * 3, curve.length);
		// Control point k lies at curve point k * parts.
		for (int k = 0; k < ctrl.length / 3; k++)
		{
			for (int c = 0; c < 3; c++)
				assertEquals(ctrl[3 * k + c], curve[3 * k * parts + c], 1e-9);
		}
		// between two points the curve is not the straight line (it bends towards the neighbours)
		int mid = 3 * (parts / 2);
		// Curve point 4 lies halfway along the first segment, where the straight line from (0,0,0)
		// to (10,5,0) would have y = 2.5.
		assertEquals(true, Math.abs(curve[mid + 1] - 2.5) > 0.1);
	}
}
