package sellemex.tools;

import com.sun.j3d.utils.geometry.GeometryInfo;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Normal generator for indexed triangle meshes that keeps creases: the normal of a triangle
 * corner is the area-weighted mean of the face normals around the corner's vertex, walking from
 * triangle to neighbouring triangle over shared edges (EdgeTableT) and stopping at edges where
 * the faces meet at more than the crease angle. Corners on both sides of a crease therefore get
 * their own normals, smooth areas shared ones.
 */
public class NormalGeneratorT
{
	/** default crease angle, 44 degrees */
	private static final double DEFAULT_CREASE = Math.toRadians(44.0);

	private double m_CreaseAngle = DEFAULT_CREASE;

	public NormalGeneratorT()
	{
	}

	/**
	 * Sets one normal per triangle corner on the geometry (normal indices 0..n-1 in corner order).
	 * The geometry is turned into indexed triangles first.
	 *
	 * @param gi the geometry
	 */
	public void generateNormals(GeometryInfo gi)
	{
		gi.convertToIndexedTriangles();
		Point3f[] pts = gi.getCoordinates();
		int[] tri = gi.getCoordinateIndices();
		// A trailing incomplete triangle in the index list is ignored.
		int n = tri.length - tri.length % 3;

		// area-weighted face normals (cross product) and unit ones for the crease test
		Vector3f[] area = new Vector3f[n / 3];
		Vector3f[] unit = new Vector3f[n / 3];
		Vector3f e1 = new Vector3f(), e2 = new Vector3f();
		for (int t = 0; t < n / 3; t++)
		{
			Point3f a = pts[tri[3 * t]], b = pts[tri[3 * t + 1]], c = pts[tri[3 * t + 2]];
			e1.sub(b, a);
			e2.sub(c, a);
			area[t] = new Vector3f();
			area[t].cross(e1, e2);
			unit[t] = new Vector3f(area[t]);
			// A degenerate triangle keeps a zero normal instead of being divided by its zero
			// length; its area weight is zero as well.
			if (unit[t].length() > 0)
				unit[t].normalize();
		}

		EdgeTableT edges = new EdgeTableT(tri);
		edges.fill(tri, 0, n);
		// Unit normals meeting at more than the crease angle have a dot product below this cosine.
		double cosCrease = Math.cos(m_CreaseAngle);

		Vector3f[] normals = new Vector3f[n];
		int[] normalIndices = new int[n];
		for (int i = 0; i < n; i++)
		{
			int t = i / 3;
			int v = tri[i];
			int next = tri[3 * t + (i + 1) % 3];
			int prev = tri[3 * t + (i + 2) % 3];
			// Starts with the corner's own face; cross products grow with triangle area, so large
			// faces weigh more.
			Vector3f sum = new Vector3f(area[t]);
			// one way round the vertex: over the edge (v, next) into the triangle holding (next, v)
			int last = walk(edges, tri, area, unit, cosCrease, t, v, next, true, sum);
			// and the other way, unless the first walk came all the way round
			if (last != t)
				walk(edges, tri, area, unit, cosCrease, t, v, prev, false, sum);
			if (sum.length() > 0)
				sum.normalize();
			normals[i] = sum;
			normalIndices[i] = i;
		}
		gi.setNormals(normals);
		gi.setNormalIndices(normalIndices);
	}

	/**
	 * Walks round vertex v from triangle start across its edge to other, adding the face normals of
	 * the triangles reached until a crease, a border or the start triangle again.
	 *
	 * @return the last triangle reached
	 */
	private static int walk(EdgeTableT edges, int[] tri, Vector3f[] area, Vector3f[] unit, double cosCrease, int start, int v, int other,
			boolean forward, Vector3f sum)
	{
		int current = start;
		// At most one step per triangle, so the walk ends even if the edges never lead back to
		// start.
		for (int steps = 0; steps < tri.length / 3; steps++)
		{
			// the neighbour holds the edge in the opposite direction
			Integer opposite = forward ? edges.get(other, v) : edges.get(v, other);
			if (opposite == null)
				return current;
			int t = opposite / 3;
			// Reaching start means the fan is closed; returning it makes the caller skip the
			// second walk.
			if (t == start || t == current)
				return t;
			// Each step compares only neighbouring faces, so a gently curved area can gather faces
			// well beyond the crease angle from the start face.
			if (unit[current].dot(unit[t]) < cosCrease)
				return current;
			sum.add(area[t]);
			other = tri[opposite];
			current = t;
		}
		return current;
	}

}
