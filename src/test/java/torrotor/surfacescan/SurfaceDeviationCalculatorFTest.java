package torrotor.surfacescan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import org.junit.jupiter.api.Test;

class SurfaceDeviationCalculatorFTest
{
	/** A reference surface of a single point gives each point its distance to that point. */
	@Test
	void measuresAgainstSinglePointSurface()
	{
		Point3f[] a = new Point3f[64];
		for (int i = 0; i < a.length; i++)
			a[i] = new Point3f(i, 0, 0);
		// 64 points along x against a reference of the single point (0, 0, 1), which is 1 from the
		// origin.
		SurfaceDeviationCalculatorF sdc = new SurfaceDeviationCalculatorF(a, new Point3f[] { new Point3f(0, 0, 1) }, 0);
		assertEquals(1.0, sdc.findClosestDistance(new Point3d(0, 0, 0)), 1e-6);
	}
}
