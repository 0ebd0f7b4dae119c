package com.taltalor.jicp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

/**
 * ICP fits a point cloud onto a moved copy of itself; the closest points are found through the
 * k-d tree.
 */
class JICPTest
{
	@Test
	void fitsCloudToMovedCopy() throws Exception
	{
		Matrix4d move = new Matrix4d();
		move.set(new AxisAngle4d(0.3, 1.0, 0.2, Math.toRadians(6)));
		move.setTranslation(new Vector3d(1.5, -0.8, 0.6));
		Point3d[] p = cloud(7, 400);
		Point3d[] x = movedCopy(p, move);
		Matrix4d init = new Matrix4d();
		init.setIdentity();
		Matrix4d result = new Matrix4d();

		JICP icp = new JICP(100, 1.0E-8);
		assertTrue(icp.doICP(p, x, init, result, 1.0));

		assertTrue(icp.getMSEError() < 1.0E-8, "error " + icp.getMSEError());
		assertMatrix(move, result, 1.0E-4);
		assertEquals(cloud(7, 400)[0], p[0], "the fitted points stay where they were given");
	}

	@Test
	void fitsPairedPointsOnFreshInstance() throws Exception
	{
		Matrix4d move = new Matrix4d();
		move.set(new AxisAngle4d(0.0, 0.0, 1.0, Math.toRadians(10)));
		move.setTranslation(new Vector3d(2.0, 1.0, -3.0));
		Point3d[] p = cloud(3, 50);

		Matrix4d result = new JICP(100, 1.0E-8).fitPointsLLS(p, movedCopy(p, move), null);

		assertMatrix(move, result, 1.0E-6);
	}

	/** n random points in a 40 x 30 x 20 box. */
	private static Point3d[] cloud(long seed, int n)
	{
		Random rnd = new Random(seed);
		Point3d[] p = new Point3d[n];
		for (int i = 0; i < n; i++)
			p[i] = new Point3d(rnd.nextDouble() * 40, rnd.nextDouble() * 30, rnd.nextDouble() * 20);
		return p;
	}

	private static Point3d[] movedCopy(Point3d[] p, Matrix4d move)
	{
		Point3d[] x = new Point3d[p.length];
		for (int i = 0; i < p.length; i++) {
			x[i] = new Point3d(p[i]);
			move.transform(x[i]);
		}
		return x;
	}

	private static void assertMatrix(Matrix4d expected, Matrix4d actual, double delta)
	{
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				assertEquals(expected.getElement(r, c), actual.getElement(r, c), delta, "element " + r + "," + c);
			}
		}
	}
}
