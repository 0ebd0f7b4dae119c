package obrevex;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
