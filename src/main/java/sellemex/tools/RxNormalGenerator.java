package sellemex.tools;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.util.ArrayList;
import java.util.Iterator;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class RxNormalGenerator {

	public static void generateNormals(final GeometryInfo g) {
		final Point3f[] points = g.getCoordinates();
		final int[] indices = g.getCoordinateIndices();
		final Vector3f normals[] = generateNormals(points, indices);
		g.setNormals(normals);
		// Normals are per vertex, so the normal index array is the same as the coordinate index
		// array.
		g.setNormalIndices(indices.clone());
	}

	/*
	 * Computes per-vertex normals as the mean of the normals of the faces each
	 * vertex belongs to. Face cross products are computed in double precision
	 * and the vertices are split into chunks processed by one thread per
	 * available processor.
	 */

	public static Vector3f[] generateNormals(final Point3f[] points, final int[] indices) {
		// Indices are read as consecutive triangles; a trailing one or two indices beyond a
		// multiple of 3 are ignored.
		final int FACES = indices.length / 3;
		final int VERTICES = points.length;
		final Vector3d[] faceNormals = new Vector3d[FACES];
		final Vector3f vertexNormals[] = new Vector3f[VERTICES];
		final Vector3d a = new Vector3d();
		final Vector3d b = new Vector3d();
		int i1, i2, i3;
		// compute cross products for all faces
		for (int i = 0; i < FACES; i++) {
			faceNormals[i] = new Vector3d();
			i1 = indices[3 * i + 0];
			i2 = indices[3 * i + 1];
			i3 = indices[3 * i + 2];
			final double ax = points[i1].x;
			final double ay = points[i1].y;
			final double az = points[i1].z;
			a.x = points[i2].x - ax;
			a.y = points[i2].y - ay;
			a.z = points[i2].z - az;
			b.x = points[i3].x - ax;
			b.y = points[i3].y - ay;
			b.z = points[i3].z - az;
			faceNormals[i].cross(a, b);
			// Faces whose cross product squared length is below 1e-7 count as degenerate and are
			// excluded, so normalize never divides by a near-zero length.
			if (faceNormals[i].lengthSquared() < 1.0e-7f) {
				// in case of collinear edges, set the faceNormal to null
				faceNormals[i] = null;
			} else {
				faceNormals[i].normalize();
			}
		}
		// compute array of lists of facets to which each vertex belongs
		final ArrayList<Integer>[] faceLists = new ArrayList[VERTICES];
		// Construct a list of facets to which each vertex belongs
		int base;
		for (int i = 0; i < VERTICES; i++)
			faceLists[i] = new ArrayList<>();
		for (int f = 0; f < FACES; f++) {
			if (faceNormals[f] == null)
				continue;
			base = 3 * f;
			faceLists[indices[base + 0]].add(f);
			faceLists[indices[base + 1]].add(f);
			faceLists[indices[base + 2]].add(f);
		}
		// for each vertex, average the normals of the facets it belongs to
		final int PROCESSORS = Runtime.getRuntime().availableProcessors();
		final Thread[] t = new Thread[PROCESSORS];
		// With 10 vertices and 4 processors CHUNK is 2, giving ranges 0-2, 2-4, 4-6 and 6-10; the
		// last thread takes the remainder. With fewer vertices than processors CHUNK is 0 and the
		// last thread does everything.
		final int CHUNK = VERTICES / PROCESSORS;
		for (int z = 0; z < PROCESSORS; z++) {
			final int start = z * CHUNK;
			// Chunks never overlap, so each thread writes only its own slots of vertexNormals.
			final int stop = (z == PROCESSORS - 1) ? VERTICES : (z + 1) * CHUNK;
			t[z] = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = start; i < stop; i++) {
						Vector3f normal = new Vector3f(0.0f, 0.0f, 0.0f);
						final int size = faceLists[i].size();
						// A vertex with no non-degenerate face copies the previous vertex's
						// normal, or falls back to +X when that normal is not yet computed or i is
						// 0.
						if (size == 0) {
							// the previous vertex may belong to another thread's chunk
							if (i > 0 && vertexNormals[i - 1] != null)
								normal = new Vector3f(vertexNormals[i - 1]);
							else
								normal = new Vector3f(1.0f, 0.0f, 0.0f);
						} else {
							for (final Integer f : faceLists[i]) {
								normal.x += faceNormals[f].x;
								normal.y += faceNormals[f].y;
								normal.z += faceNormals[f].z;
							}
							// This is the plain mean of unit face normals, so it is not
							// re-normalized: two perpendicular faces give length about 0.707, and
							// opposed faces can give a zero vector.
							normal.scale(1.0f / size);
						}
						vertexNormals[i] = normal;
					}
				}
			});
			t[z].start();
		}
		// All threads must finish before returning; an interrupted join is only printed, so the
		// array may still be incomplete.
		for (int z = 0; z < PROCESSORS; z++) {
			try {
				t[z].join();
			} catch (InterruptedException e) {
				e.printStackTrace(System.out);
			}
		}
		return vertexNormals;

	}

	public static void generateNormalsOld(final GeometryInfo g) {
		final Point3f[] points = g.getCoordinates();
		final int[] indices = g.getCoordinateIndices();
		final int FACES = indices.length / 3;
		final int VERTICES = points.length;
		final Vector3f[] faceNormals = new Vector3f[FACES];
		final Vector3f vertexNormals[] = new Vector3f[VERTICES];
		final Vector3f a = new Vector3f();
		final Vector3f b = new Vector3f();
		int i1, i2, i3;
		for (int i = 0; i < FACES; i++) {
			faceNormals[i] = new Vector3f();
			i1 = indices[3 * i + 0];
			i2 = indices[3 * i + 1];
			i3 = indices[3 * i + 2];
			a.sub(points[i2], points[i1]);
			b.sub(points[i3], points[i1]);
			faceNormals[i].cross(a, b);
			if (faceNormals[i].lengthSquared() < 1.0e-7f) {
				// in case of collinear edges, set the faceNormal to null
				faceNormals[i] = null;
			} else {
				faceNormals[i].normalize();
			}
		}
		// compute array of lists of facets to which each vertex belongs
		final ArrayList[] faceLists = new ArrayList[VERTICES];
		// Construct a list of facets to which each vertex belongs
		int base;
		for (int i = 0; i < VERTICES; i++)
			faceLists[i] = new ArrayList();
		for (int f = 0; f < FACES; f++) {
			if (faceNormals[f] == null)
				continue;
			base = 3 * f;
			faceLists[indices[base + 0]].add(f);
			faceLists[indices[base + 1]].add(f);
			faceLists[indices[base + 2]].add(f);
		}
		for (int i = 0; i < VERTICES; i++) {
			Vector3f normal = new Vector3f(0.0f, 0.0f, 0.0f);
			if (faceLists[i].isEmpty()) {
				// singular vertex normal.
				if (i > 0)
					normal = new Vector3f(vertexNormals[i - 1]);
				else
					normal = new Vector3f(1.0f, 0.0f, 0.0f);
			} else {
				for (final Iterator iterator = faceLists[i].iterator(); iterator.hasNext();) {
					final Integer f = (Integer) iterator.next();
					normal.add(faceNormals[f]);
				}
				normal.scale(1.0f / faceLists[i].size());
			}
			vertexNormals[i] = normal;
		}
		g.setNormals(vertexNormals);
		g.setNormalIndices(indices.clone());
	}

}
