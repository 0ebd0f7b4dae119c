package obrevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Objects;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

class PointCloudMesherTest
{
	/** Points 10 mm apart on a cylinder, within the 20 mm limit, fill a 2x2 grid and all stay after pruning. */
	@Test
	void cellsWithinTwentyMillimetresAreKept()
	{
		Point3d[] cloud = new Point3d[9];
		int k = 0;
		for (double a : new double[] { -0.25, 0, 0.25 }) {
			for (double z : new double[] { -10, 0, 10 }) {
				cloud[k++] = new Point3d(40 * Math.sin(a), 40 * Math.cos(a), z);
			}
		}
		PointCloudMesher mesher = new PointCloudMesher(2, 2, 1);
		mesher.resample(cloud);

		assertEquals(4, Arrays.stream(mesher.getMesh(0)).filter(Objects::nonNull).count());
	}

	/** A column 30 mm tall does not cost the next column its first cell: each line is walked on its own. */
	@Test
	void eachColumnStartsItsOwnWalk()
	{
		Point3d[] cloud = new Point3d[12];
		int k = 0;
		for (double a : new double[] { -0.25, 0, 0.25 }) {
			for (double z : new double[] { -15, 0, 15, 30 }) {
				cloud[k++] = new Point3d(40 * Math.sin(a), 40 * Math.cos(a), z);
			}
		}
		PointCloudMesher mesher = new PointCloudMesher(3, 2, 1);
		mesher.resample(cloud);

		assertEquals(6, Arrays.stream(mesher.getMesh(0)).filter(Objects::nonNull).count());
	}

	/** Two points in one cell are averaged without moving the points passed in. */
	@Test
	void cellOfFewPointsLeavesInputPointsUnmoved()
	{
		Point3d[] cloud = { point(0, -0.1), point(0.5, 0.1), point(0.475, 0), point(0.476, 0) };
		Point3d first = new Point3d(cloud[2]);
		PointCloudMesher mesher = new PointCloudMesher(1, 10, 1);
		mesher.resample(cloud);

		mesher.getMesh(0);

		assertEquals(first, cloud[2]);
	}

	/**
	 * Smoothing moves a raised inner cell about halfway to its close neighbours, however far the grid
	 * lies from the origin.
	 */
	@Test
	void smoothingTakesCloseNeighboursFarFromOrigin()
	{
		Point3d[] grid = new Point3d[9];
		for (int k = 0; k < 9; k++) {
			grid[k] = new Point3d((k % 3 - 1) * 10, 1000, (k / 3 - 1) * 10);
		}
		grid[4].y = 1010;

		Point3d[] smoothed = new PointCloudMesher(3, 3, 1).resample3(grid, grid);

		assertEquals(1005, smoothed[4].y, 0.5);
	}

	/**
	 * After a gap too long to fill, the short gap that follows is filled halfway between its own two
	 * ends, along a row and along a column.
	 */
	@Test
	void shortGapAfterLongGapIsFilledFromItsOwnEnds()
	{
		// Cells 0, 3 and 5 of a 1x10 row; the first two points set the angle ranges.
		Point3d[] row = { point(0, -0.1), point(0.5, 0.1), point(0.475, 0), point(0.325, 0), point(0.225, 0) };
		PointCloudMesher mesher = new PointCloudMesher(1, 10, 1);
		mesher.resample(row);
		Point3d expected = new Point3d(row[3]);
		expected.interpolate(row[4], 0.5);

		assertTrue(expected.epsilonEquals(mesher.getMesh(0)[4], 1e-9));

		// The same along a 10x1 column.
		Point3d[] column = { point(-0.1, 0), point(0.1, 0.5), point(0, 0.475), point(0, 0.325), point(0, 0.225) };
		mesher = new PointCloudMesher(10, 1, 1);
		mesher.resample(column);
		expected = new Point3d(column[3]);
		expected.interpolate(column[4], 0.5);

		assertTrue(expected.epsilonEquals(mesher.getMesh(0)[4], 1e-9));
	}

	/** On a cylinder of radius 40, the point whose horizontal angle is a and vertical angle t. */
	private static Point3d point(double a, double t)
	{
		return new Point3d(40 * Math.sin(a), 40 * Math.cos(a), 60 * Math.tan(t));
	}
}
