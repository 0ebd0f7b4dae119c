package sellemex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3f;

import org.junit.jupiter.api.Test;

class TriangleModelVoxelizerTest
{
	/** Closed tetrahedron with corners at the origin and on the three axes (edge 10). */
	private static Shape3D tetrahedron()
	{
		Point3f o = new Point3f(0, 0, 0), x = new Point3f(10, 0, 0), y = new Point3f(0, 10, 0), z = new Point3f(0, 0, 10);
		// Four triangles of three corners each close the surface, and every edge is shared by two
		// faces.
		Point3f[] pts = { o, y, x, o, x, z, o, z, y, x, y, z };
		TriangleArray ta = new TriangleArray(pts.length, GeometryArray.COORDINATES);
		ta.setCoordinates(0, pts);
		return new Shape3D(ta);
	}

	@Test
	void fillsTheInsideOfAClosedModel()
	{
		TriangleModelVoxelizer v = new TriangleModelVoxelizer(tetrahedron());
		byte[] data = v.getVoxelData();

		int sx = v.getSizeX(), sy = v.getSizeY(), sz = v.getSizeZ();
		// The longest side of the grid is 128 voxels.
		assertEquals(128, Math.max(sx, Math.max(sy, sz)));
		int filled = 0;
		// Eight voxels are packed in a byte, so set bits are counted.
		for (byte b : data)
			filled += Integer.bitCount(b & 0xff);
		// a tetrahedron takes a sixth of its bounding box
		double fraction = filled / (double) (sx * sy * sz);
		// The tetrahedron's volume is 10³ / 6 against a 10³ box. The tolerance covers voxels cut
		// by the slanted face.
		assertEquals(1.0 / 6.0, fraction, 0.01);

		// voxel near the origin corner is inside, the far corner of the box is not
		assertTrue(isSet(data, sy, sz, 2, 2, 2));
		// The far corner lies beyond the face x + y + z = 10.
		assertFalse(isSet(data, sy, sz, sx - 1, sy - 1, sz - 1));
	}

	private static boolean isSet(byte[] data, int sy, int sz, int x, int y, int z)
	{
		// Bit order is x first, then z, then y. Bit 0 of each byte is the lowest index.
		int bit = x * sy * sz + z * sy + y;
		return (data[bit >> 3] & (1 << (bit & 7))) != 0;
	}
}
