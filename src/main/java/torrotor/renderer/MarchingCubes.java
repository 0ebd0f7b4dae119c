package torrotor.renderer;

import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import torrotor.implant.RotationMatrix;

/**
 * Extracts the iso surface of a voxel volume as an indexed triangle mesh. A voxel is inside when
 * its value is above the threshold. Each grid cube is split into the six tetrahedra along its
 * main diagonal (the Kuhn split, which neighbouring cubes share on their common faces), and each
 * tetrahedron crossed by the surface gives one or two triangles whose vertices lie on its edges,
 * linearly interpolated at the threshold. Vertices on the same grid edge are shared, so the mesh
 * is closed wherever the inside region does not touch the border of the processed box.
 * Triangles wind counter-clockwise seen from outside. Volumes are given as data[z][y * xs + x];
 * vertex coordinates are the voxel index times the voxel size (mm).
 */
public class MarchingCubes
{
	/** The six tetrahedra of a cube, as cube corner numbers (bit 0 x, bit 1 y, bit 2 z). */
	private static final int[][] TETS = {
		{0, 1, 3, 7}, {0, 1, 5, 7}, {0, 2, 3, 7}, {0, 2, 6, 7}, {0, 4, 5, 7}, {0, 4, 6, 7}};

	private boolean m_Verbose;
	private RotationMatrix m_Rotation;

	private ArrayList<Point3f> m_VertexList = new ArrayList<Point3f>();
	private ArrayList<Integer> m_IndexList = new ArrayList<Integer>();
	private Point3f[] m_Vertices;
	private int[] m_Indices;
	private float m_SizeX = 1, m_SizeY = 1, m_SizeZ = 1;

	/**
	 * Constructs the extractor.
	 *
	 * @param verbose whether to print the size of the generated surface
	 * @param rotation the rotation applied to the vertices by getShape3D(float, float[][], RotationMatrix)
	 *                 when that call gives none; may be null
	 */
	public MarchingCubes(boolean verbose, RotationMatrix rotation)
	{
		m_Verbose = verbose;
		m_Rotation = rotation;
	}

	/**
	 * Generates the surface of the box xMin..xMax, yMin..yMax, zMin..zMax (voxel indices, max
	 * exclusive) of a volume of xs * ys * zs voxels.
	 */
	public void GenerateSurface(short[][] data, short threshold, int xs, int ys, int zs,
			int xMin, int xMax, int yMin, int yMax, int zMin, int zMax,
			float sizeX, float sizeY, float sizeZ)
	{
		// Drops the previous result first, so a failed or empty run never leaves an older surface
		// behind.
		DeleteSurface();
		m_SizeX = sizeX;
		m_SizeY = sizeY;
		m_SizeZ = sizeZ;
		// Clamps the box to the volume; zMax is also limited by data.length, so data may hold
		// fewer slices than zs.
		xMin = Math.max(xMin, 0);
		yMin = Math.max(yMin, 0);
		zMin = Math.max(zMin, 0);
		xMax = Math.min(xMax, xs);
		yMax = Math.min(yMax, ys);
		zMax = Math.min(zMax, Math.min(zs, data.length));

		// Shared by all cubes of this run, so a vertex on a grid edge is created once and reused
		// by every neighbouring tetrahedron.
		HashMap<Long, Integer> edgeVertex = new HashMap<Long, Integer>();
		int[] corner = new int[8];
		float[] value = new float[8];
		// Each cube needs the corner at +1, so loops stop one short of max; a box thinner than 2
		// voxels on any axis gives no triangles.
		for (int z = zMin; z < zMax - 1; z++)
		{
			for (int y = yMin; y < yMax - 1; y++)
			{
				for (int x = xMin; x < xMax - 1; x++)
				{
					int inside = 0;
					for (int c = 0; c < 8; c++)
					{
						int cx = x + (c & 1), cy = y + ((c >> 1) & 1), cz = z + ((c >> 2) & 1);
						// Global linear voxel index, used as the edge key. Example: xs = 4, ys =
						// 3, corner (1, 2, 1) gives (1 * 3 + 2) * 4 + 1 = 21.
						corner[c] = (cz * ys + cy) * xs + cx;
						value[c] = data[cz][cy * xs + cx];
						if (value[c] > threshold)
							inside++;
					}
					// A cube entirely inside or outside has no crossed tetrahedron.
					if (inside == 0 || inside == 8)
						continue;
					for (int[] tet : TETS)
					{
						polygonizeTet(tet, corner, value, threshold, xs, ys, edgeVertex);
					}
				}
			}
		}
		// Indices handed out by vertex are positions in m_VertexList, so the list order must be
		// kept when converting.
		m_Vertices = m_VertexList.toArray(new Point3f[0]);
		m_Indices = new int[m_IndexList.size()];
		for (int i = 0; i < m_Indices.length; i++)
			m_Indices[i] = m_IndexList.get(i);
		m_VertexList.clear();
		m_IndexList.clear();
		if (m_Verbose)
		{
			System.out.println("MarchingCubes: " + m_Vertices.length + " vertices, " + (m_Indices.length / 3) + " triangles");
		}
	}

	/**
	 * Generates the surface of the whole volume of xs * ys * zs voxels.
	 */
	public void GenerateSurface2(short[][] data, short threshold, int xs, int ys, int zs,
			float sizeX, float sizeY, float sizeZ)
	{
		GenerateSurface(data, threshold, xs, ys, zs, 0, xs, 0, ys, 0, zs, sizeX, sizeY, sizeZ);
	}

	private void polygonizeTet(int[] tet, int[] corner, float[] value, short threshold, int xs, int ys,
			HashMap<Long, Integer> edgeVertex)
	{
		int[] in = new int[4];
		int[] out = new int[4];
		int ni = 0, no = 0;
		for (int c : tet)
		{
			// A value equal to the threshold counts as outside, as in the cube test, so an edge
			// always joins values on both sides.
			if (value[c] > threshold)
				in[ni++] = c;
			else
				out[no++] = c;
		}
		if (ni == 0 || no == 0)
			return;
		// One inside corner: the triangle cuts its three edges to the outside corners.
		if (ni == 1)
		{
			addTriangle(in, ni, out, no,
					vertex(in[0], out[0], corner, value, threshold, xs, ys, edgeVertex),
					vertex(in[0], out[1], corner, value, threshold, xs, ys, edgeVertex),
					vertex(in[0], out[2], corner, value, threshold, xs, ys, edgeVertex));
		}
		else if (ni == 3)
		{
			// Three inside corners: the triangle cuts the three edges to the single outside
			// corner.
			addTriangle(in, ni, out, no,
					vertex(in[0], out[0], corner, value, threshold, xs, ys, edgeVertex),
					vertex(in[1], out[0], corner, value, threshold, xs, ys, edgeVertex),
					vertex(in[2], out[0], corner, value, threshold, xs, ys, edgeVertex));
		}
		else
		{
			// Two inside, two outside: the cut is the quad a0-b0, a0-b1, a1-b1, a1-b0.
			int v00 = vertex(in[0], out[0], corner, value, threshold, xs, ys, edgeVertex);
			int v01 = vertex(in[0], out[1], corner, value, threshold, xs, ys, edgeVertex);
			int v11 = vertex(in[1], out[1], corner, value, threshold, xs, ys, edgeVertex);
			int v10 = vertex(in[1], out[0], corner, value, threshold, xs, ys, edgeVertex);
			// The quad is split along the v00-v11 diagonal; both halves are oriented separately
			// below.
			addTriangle(in, ni, out, no, v00, v01, v11);
			addTriangle(in, ni, out, no, v00, v11, v10);
		}
	}

	/**
	 * Adds the triangle so that its normal points from the inside corners to the outside ones.
	 */
	private void addTriangle(int[] in, int ni, int[] out, int no, int a, int b, int c)
	{
		if (a == b || b == c || a == c)
			return;
		Point3f pa = m_VertexList.get(a), pb = m_VertexList.get(b), pc = m_VertexList.get(c);
		Vector3f e1 = new Vector3f(), e2 = new Vector3f(), n = new Vector3f();
		e1.sub(pb, pa);
		e2.sub(pc, pa);
		n.cross(e1, e2);
		// direction from the inside corners to the outside corners, in cube corner bits
		float dx = 0, dy = 0, dz = 0;
		// Offset from the centroid of the inside corners to that of the outside ones, in mm.
		// Example: in {0}, out {1, 3, 7} gives (sizeX, 2/3 sizeY, 1/3 sizeZ).
		for (int i = 0; i < no; i++)
		{
			dx += (out[i] & 1) * m_SizeX / no;
			dy += ((out[i] >> 1) & 1) * m_SizeY / no;
			dz += ((out[i] >> 2) & 1) * m_SizeZ / no;
		}
		for (int i = 0; i < ni; i++)
		{
			dx -= (in[i] & 1) * m_SizeX / ni;
			dy -= ((in[i] >> 1) & 1) * m_SizeY / ni;
			dz -= ((in[i] >> 2) & 1) * m_SizeZ / ni;
		}
		m_IndexList.add(a);
		// A non-negative dot product keeps a, b, c; otherwise b and c swap so the normal points
		// outwards.
		if (n.x * dx + n.y * dy + n.z * dz >= 0)
		{
			m_IndexList.add(b);
			m_IndexList.add(c);
		}
		else
		{
			m_IndexList.add(c);
			m_IndexList.add(b);
		}
	}

	/**
	 * Returns the index of the vertex on the edge between cube corners a (inside) and b
	 * (outside), adding it when the edge has none yet.
	 */
	private int vertex(int a, int b, int[] corner, float[] value, short threshold, int xs, int ys,
			HashMap<Long, Integer> edgeVertex)
	{
		long ga = corner[a], gb = corner[b];
		// Smaller index in the high 32 bits, so edge a-b and b-a give the same key; the indices
		// are non-negative ints and fit.
		long key = ga < gb ? (ga << 32) | gb : (gb << 32) | ga;
		Integer idx = edgeVertex.get(key);
		if (idx != null)
			return idx;
		// value[a] > threshold >= value[b], so the denominator is never zero and t lies in (0, 1].
		// Example: 1500, 900, threshold 1200 gives t = 0.5.
		float t = (threshold - value[a]) / (value[b] - value[a]);
		// Recovers grid x, y, z from the linear index computed in GenerateSurface.
		int ax = corner[a] % xs, ay = (corner[a] / xs) % ys, az = corner[a] / (xs * ys);
		int bx = corner[b] % xs, by = (corner[b] / xs) % ys, bz = corner[b] / (xs * ys);
		Point3f p = new Point3f(
				(ax + t * (bx - ax)) * m_SizeX,
				(ay + t * (by - ay)) * m_SizeY,
				(az + t * (bz - az)) * m_SizeZ);
		m_VertexList.add(p);
		int i = m_VertexList.size() - 1;
		edgeVertex.put(key, i);
		return i;
	}

	/**
	 * Returns the vertices of the last surface (the array itself).
	 */
	public Point3f[] getVertices()
	{
		// Changes made to the returned array show up in later geometry built by this instance.
		return m_Vertices;
	}

	/**
	 * Returns the vertex indices of the last surface, three per triangle (the array itself).
	 */
	public int[] getIndices()
	{
		return m_Indices;
	}

	/**
	 * Returns a copy of the vertices of the last surface.
	 */
	public Point3f[] getCopyOfVertices()
	{
		// Null before the first surface and after DeleteSurface.
		if (m_Vertices == null)
			return null;
		Point3f[] copy = new Point3f[m_Vertices.length];
		for (int i = 0; i < copy.length; i++)
			copy[i] = new Point3f(m_Vertices[i]);
		return copy;
	}

	/**
	 * Returns a copy of the vertex indices of the last surface.
	 */
	public int[] getCopyOfIndices()
	{
		return m_Indices == null ? null : m_Indices.clone();
	}

	/**
	 * Drops the last surface.
	 */
	public void DeleteSurface()
	{
		m_Vertices = null;
		m_Indices = null;
		m_VertexList.clear();
		m_IndexList.clear();
	}

	/**
	 * Returns the last surface as Java 3D geometry with vertex normals, the coordinates scaled
	 * by scale.
	 */
	public Geometry getShape3D(float scale)
	{
		return createGeometry(scale, null, null);
	}

	/**
	 * Returns the last surface as Java 3D geometry with vertex normals and colours, the
	 * coordinates scaled by scale. Each vertex takes the colour of its voxel layer:
	 * colors[colors.length - 1 - z], the layers being listed from the last one. The vertices are
	 * turned by the rotation (in voxel units), or by the constructor's one when null.
	 */
	public Geometry getShape3D(float scale, float[][] colors, RotationMatrix rotation)
	{
		return createGeometry(scale, colors, rotation != null ? rotation : m_Rotation);
	}

	private Geometry createGeometry(float scale, float[][] colors, RotationMatrix rotation)
	{
		// An empty surface gives no geometry at all.
		if (m_Vertices == null || m_Indices == null || m_Indices.length == 0)
			return null;
		int n = m_Vertices.length;
		Point3f[] coords = new Point3f[n];
		for (int i = 0; i < n; i++)
		{
			Point3f v = m_Vertices[i];
			if (rotation != null && rotation.rotationSet())
			{
				// The rotation works in voxel units, so the point is divided by the voxel size,
				// turned, then scaled back and by scale.
				Point3d r = rotation.rotatePnt(new Point3d(v.x / m_SizeX, v.y / m_SizeY, v.z / m_SizeZ));
				coords[i] = new Point3f((float) r.x * m_SizeX * scale, (float) r.y * m_SizeY * scale, (float) r.z * m_SizeZ * scale);
			}
			else
			{
				coords[i] = new Point3f(v.x * scale, v.y * scale, v.z * scale);
			}
		}
		// vertex normals: sum of the (area weighted) normals of the triangles around a vertex
		Vector3f[] normals = new Vector3f[n];
		for (int i = 0; i < n; i++)
			normals[i] = new Vector3f();
		Vector3f e1 = new Vector3f(), e2 = new Vector3f(), fn = new Vector3f();
		// The cross product's length is twice the triangle area, so larger triangles weigh more in
		// each vertex normal.
		for (int t = 0; t < m_Indices.length; t += 3)
		{
			Point3f a = coords[m_Indices[t]], b = coords[m_Indices[t + 1]], c = coords[m_Indices[t + 2]];
			e1.sub(b, a);
			e2.sub(c, a);
			fn.cross(e1, e2);
			normals[m_Indices[t]].add(fn);
			normals[m_Indices[t + 1]].add(fn);
			normals[m_Indices[t + 2]].add(fn);
		}
		for (Vector3f v : normals)
		{
			// A vertex whose triangles all have zero area keeps a zero normal, since normalizing
			// it would give NaN.
			if (v.lengthSquared() > 0)
				v.normalize();
		}
		int format = GeometryArray.COORDINATES | GeometryArray.NORMALS;
		if (colors != null)
			format |= GeometryArray.COLOR_3;
		IndexedTriangleArray ita = new IndexedTriangleArray(n, format, m_Indices.length);
		ita.setCoordinates(0, coords);
		ita.setCoordinateIndices(0, m_Indices);
		ita.setNormals(0, normals);
		// One normal and one colour per vertex, so the coordinate indices serve for all three.
		ita.setNormalIndices(0, m_Indices);
		if (colors != null)
		{
			Color3f[] cols = new Color3f[n];
			for (int i = 0; i < n; i++)
			{
				// Rounds the vertex z to the nearest slice. Example: 10 colours, z = 2 gives
				// colors[7]; z past either end is clamped to the first or last.
				int z = Math.round(m_Vertices[i].z / m_SizeZ);
				int layer = Math.max(0, Math.min(colors.length - 1, colors.length - 1 - z));
				cols[i] = new Color3f(colors[layer][0], colors[layer][1], colors[layer][2]);
			}
			ita.setColors(0, cols);
			ita.setColorIndices(0, m_Indices);
		}
		return ita;
	}
}
