package torrotor.implant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import torrotor.ui.Vec3;

/** Unrotating gives back the points that were rotated. */
public class RotationMatrixTest
{
	@Test
	public void unrotatingVectorsRestoresThemWhenTheCentreMoved()
	{
		// a quarter turn about z around the volume's middle, moved by 5 voxels in x
		RotationMatrix matrix = new RotationMatrix(new Vector3d(32, 32, 24));
		matrix.setRotation(new Vector3d(0, 1, 0), new Vector3d(-1, 0, 0), new Vector3d(0, 0, 1), new Vector3d(37, 32, 24));
		Vec3[] points = { new Vec3(10, 20, 30), new Vec3(11, 20, 30), new Vec3(10, 20, 31) };

		ArrayList<Vec3[]> list = new ArrayList<Vec3[]>();
		list.add(points);
		assertPointsEqual(points, matrix.unrotateVecPoints(matrix.rotateVecPoints(list)).get(0));
		assertPointsEqual(points, matrix.unrotateVecPoint(matrix.rotateVecPoint(points)));
	}

	private static void assertPointsEqual(Vec3[] expected, Vec3[] actual)
	{
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i].x, actual[i].x, 1e-9, "x of point " + i);
			assertEquals(expected[i].y, actual[i].y, 1e-9, "y of point " + i);
			assertEquals(expected[i].z, actual[i].z, 1e-9, "z of point " + i);
		}
	}
}
