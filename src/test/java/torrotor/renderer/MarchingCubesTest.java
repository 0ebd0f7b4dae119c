package torrotor.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point3f;

import org.junit.jupiter.api.Test;

class MarchingCubesTest
{
	@Test
	void sphereGivesClosedOutwardSurfaceAtItsRadius()
	{
		int n = 24;
		// The centre 11.5 lies between voxels 11 and 12, and radius 7 leaves 4.5 voxels to every
		// face of the 24 voxel grid, so the surface closes inside it.
		double c = 11.5, r = 7.0;
		float voxel = 0.5f;
		short[][] data = new short[n][n * n];
		for (int z = 0; z < n; z++)
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++)
				{
					double d = Math.sqrt((x - c) * (x - c) + (y - c) * (y - c) + (z - c) * (z - c));
					// The value is 1000 on the radius and drops 100 per voxel outward, so level
					// 1000 crosses at distance r; d = 6 gives 1100.
					data[z][y * n + x] = (short) Math.round(1000 + (r - d) * 100);
				}

		MarchingCubes mc = new MarchingCubes(false, null);
		mc.GenerateSurface(data, (short) 1000, n, n, n, 0, n, 0, n, 0, n, voxel, voxel, voxel);
		Point3f[] v = mc.getVertices();
		int[] idx = mc.getIndices();
		assertTrue(idx.length > 300);

		// closed and consistently wound: every directed edge once, and its reverse once
		Map<Long, Integer> edges = new HashMap<Long, Integer>();
		for (int t = 0; t < idx.length; t += 3)
			for (int k = 0; k < 3; k++)
				edges.merge(((long) idx[t + k] << 32) | idx[t + (k + 1) % 3], 1, Integer::sum);
		for (Map.Entry<Long, Integer> e : edges.entrySet())
		{
			long rev = ((e.getKey() & 0xffffffffL) << 32) | (e.getKey() >>> 32);
			assertEquals(1, e.getValue());
			assertEquals(1, edges.getOrDefault(rev, 0));
		}

		// vertices lie on the sphere (in mm), and the enclosed volume is positive: normals point out
		double cm = c * voxel, rm = r * voxel;
		for (Point3f p : v)
		{
			double d = Math.sqrt((p.x - cm) * (p.x - cm) + (p.y - cm) * (p.y - cm) + (p.z - cm) * (p.z - cm));
			// The tolerance is a tenth of a voxel in mm.
			assertEquals(rm, d, 0.1 * voxel);
		}
		double vol = 0;
		for (int t = 0; t < idx.length; t += 3)
		{
			Point3f a = v[idx[t]], b = v[idx[t + 1]], e = v[idx[t + 2]];
			// Signed volume of the tetrahedron with the origin, a · (b × e) / 6; over a closed
			// surface the sum is the enclosed volume, positive only if triangles wind outward.
			vol += (a.x * (b.y * e.z - b.z * e.y) - a.y * (b.x * e.z - b.z * e.x) + a.z * (b.x * e.y - b.y * e.x)) / 6.0;
		}
		// rm = 3.5 mm gives about 179.6 mm³; 5 % allows for the faceting.
		assertEquals(4.0 / 3.0 * Math.PI * rm * rm * rm, vol, 0.05 * vol);
	}
}
