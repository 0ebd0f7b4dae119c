package sellemex.tools;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.util.Arrays;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * Voxel source made from a closed triangle model instead of a voxel file: the triangles
 * (m_Coords, three points each) are filled into a solid voxel grid by casting a ray along z
 * through the centre of every x/y column and filling between each entering and leaving hit.
 * <p>
 * The grid spans the model's bounding box, m_VoxelingScale voxels per model unit, so that its
 * longest side has m_OrigRes voxels; the offsets are the box's lower corner. getVoxelData packs
 * the grid one bit per voxel, eight per byte, at index x * (sizeY * sizeZ) + z * sizeY + y.
 * A voxel file given to load3DData is read as a VoxelFileReader reads it.
 */
public class TriangleModelVoxelizer extends VoxelFileReader
{
	/** voxels along the longest side of the model */
	private static final int DEFAULT_RES = 128;

	/** the solid grid, [x][y][z] */
	protected boolean[][][] m_VoxelModel;
	/** the triangles, three consecutive points each */
	protected Point3d[] m_Coords;

	/**
	 * Voxelizer whose triangles a subclass sets in m_Coords.
	 */
	public TriangleModelVoxelizer()
	{
		m_OrigRes = DEFAULT_RES;
	}

	/**
	 * Voxelizer for the geometry of the given shape (any triangle, strip or fan array, indexed or
	 * not).
	 *
	 * @param model the shape
	 */
	public TriangleModelVoxelizer(Shape3D model)
	{
		this();
		Geometry g = model.getGeometry();
		// Other geometry leaves m_Coords null, so load3DData then produces no voxels.
		if (!(g instanceof GeometryArray))
			return;
		GeometryInfo gi = new GeometryInfo((GeometryArray) g);
		gi.convertToIndexedTriangles();
		Point3f[] pts = gi.getCoordinates();
		int[] idx = gi.getCoordinateIndices();
		if (pts == null || idx == null)
			return;
		// One point per index, so shared vertices are repeated; a trailing incomplete triangle is
		// dropped.
		m_Coords = new Point3d[idx.length - idx.length % 3];
		for (int i = 0; i < m_Coords.length; i++)
			m_Coords[i] = new Point3d(pts[idx[i]]);
	}

	/**
	 * The packed voxels; the model is voxelized on the first call.
	 */
	@Override
	public byte[] getVoxelData()
	{
		return getVoxelData(true);
	}

	/**
	 * The packed voxels; with load, the model is voxelized when there are none yet.
	 */
	public byte[] getVoxelData(boolean load)
	{
		// Voxelizes only while m_VoxelData is null; if voxelizing yields nothing, every call tries
		// again.
		if (m_VoxelData == null && load)
			load3DData(null);
		return m_VoxelData;
	}

	/**
	 * Reads the given voxel file, or without one voxelizes the triangles.
	 */
	@Override
	public byte[] load3DData(byte[] cachedData)
	{
		if (cachedData != null)
			return super.load3DData(cachedData);
		if (m_Coords != null)
			fillVoxelDataArray();
		return m_VoxelData;
	}

	/**
	 * Voxelizes m_Coords into m_VoxelModel and the packed m_VoxelData, and sets the grid size,
	 * offsets and scale.
	 */
	protected void fillVoxelDataArray()
	{
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
		for (Point3d p : m_Coords)
		{
			minX = Math.min(minX, p.x);
			minY = Math.min(minY, p.y);
			minZ = Math.min(minZ, p.z);
			maxX = Math.max(maxX, p.x);
			maxY = Math.max(maxY, p.y);
			maxZ = Math.max(maxZ, p.z);
		}
		double extent = Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
		// Fewer than three points or a model of no extent leave the grid, sizes and m_VoxelData as
		// they were.
		if (m_Coords.length < 3 || extent <= 0)
			return;
		int res = m_OrigRes > 0 ? m_OrigRes : DEFAULT_RES;
		// Extent 64 with res 128 gives scale 2, so a 64 x 32 x 10 box becomes a 128 x 64 x 20
		// grid.
		double scale = res / extent;
		m_VoxelingScale = scale;
		m_VoxelingOffsetX = minX;
		m_VoxelingOffsetY = minY;
		m_VoxelingOffsetZ = minZ;
		// At least one voxel on each axis, also for a model that is flat along it.
		m_XSize = Math.max(1, (int) Math.ceil((maxX - minX) * scale));
		m_YSize = Math.max(1, (int) Math.ceil((maxY - minY) * scale));
		m_ZSize = Math.max(1, (int) Math.ceil((maxZ - minZ) * scale));

		// z hits of every column, in voxel units
		double[][] hits = new double[m_XSize * m_YSize][];
		int[] count = new int[m_XSize * m_YSize];
		for (int t = 0; t + 2 < m_Coords.length; t += 3)
		{
			double ax = (m_Coords[t].x - minX) * scale, ay = (m_Coords[t].y - minY) * scale, az = (m_Coords[t].z - minZ) * scale;
			double bx = (m_Coords[t + 1].x - minX) * scale, by = (m_Coords[t + 1].y - minY) * scale, bz = (m_Coords[t + 1].z - minZ) * scale;
			double cx = (m_Coords[t + 2].x - minX) * scale, cy = (m_Coords[t + 2].y - minY) * scale, cz = (m_Coords[t + 2].z - minZ) * scale;
			// Twice the signed area of the triangle seen along z; zero means it is edge-on to the
			// rays.
			double det = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
			if (det == 0)
				continue; // parallel to the rays
			// Column centres lie at ix + 0.5; these bounds take every centre within the triangle's
			// x/y box, clamped to the grid.
			int x0 = Math.max(0, (int) Math.floor(Math.min(ax, Math.min(bx, cx)) - 0.5));
			int x1 = Math.min(m_XSize - 1, (int) Math.ceil(Math.max(ax, Math.max(bx, cx)) - 0.5));
			int y0 = Math.max(0, (int) Math.floor(Math.min(ay, Math.min(by, cy)) - 0.5));
			int y1 = Math.min(m_YSize - 1, (int) Math.ceil(Math.max(ay, Math.max(by, cy)) - 0.5));
			for (int ix = x0; ix <= x1; ix++)
			{
				double px = ix + 0.5;
				for (int iy = y0; iy <= y1; iy++)
				{
					double py = iy + 0.5;
					// Barycentric weights of the column centre. All of them non-negative puts it
					// inside or on an edge, so a ray through a shared edge hits both triangles and
					// distinct merges the hits.
					double l1 = ((by - cy) * (px - cx) + (cx - bx) * (py - cy)) / det;
					double l2 = ((cy - ay) * (px - cx) + (ax - cx) * (py - cy)) / det;
					double l3 = 1 - l1 - l2;
					if (l1 < 0 || l2 < 0 || l3 < 0)
						continue;
					int col = ix * m_YSize + iy;
					// The hit list of a column starts at four entries and doubles when full.
					if (hits[col] == null)
						hits[col] = new double[4];
					else if (count[col] == hits[col].length)
						hits[col] = Arrays.copyOf(hits[col], count[col] * 2);
					hits[col][count[col]++] = l1 * az + l2 * bz + l3 * cz;
				}
			}
		}

		m_VoxelModel = new boolean[m_XSize][m_YSize][m_ZSize];
		for (int ix = 0; ix < m_XSize; ix++)
		{
			for (int iy = 0; iy < m_YSize; iy++)
			{
				int col = ix * m_YSize + iy;
				// Without an entering and a leaving hit the column stays empty.
				if (count[col] < 2)
					continue;
				double[] zs = distinct(hits[col], count[col]);
				// Sorted hits pair up as enter, leave; an odd last hit is ignored, so the model
				// must be closed.
				for (int k = 0; k + 1 < zs.length; k += 2)
				{
					// voxels whose centre lies between the entering and the leaving hit
					int z0 = Math.max(0, (int) Math.ceil(zs[k] - 0.5));
					int z1 = Math.min(m_ZSize - 1, (int) Math.floor(zs[k + 1] - 0.5));
					for (int iz = z0; iz <= z1; iz++)
						m_VoxelModel[ix][iy][iz] = true;
				}
			}
		}

		int sliceSize = m_YSize * m_ZSize;
		// One bit per voxel, rounded up to whole bytes: 128 x 64 x 20 voxels take 20480 bytes.
		m_VoxelData = new byte[(m_XSize * sliceSize + 7) / 8];
		for (int ix = 0; ix < m_XSize; ix++)
		{
			for (int iy = 0; iy < m_YSize; iy++)
			{
				for (int iz = 0; iz < m_ZSize; iz++)
				{
					if (m_VoxelModel[ix][iy][iz])
					{
						int bit = ix * sliceSize + iz * m_YSize + iy;
						// Bit 0 of each byte holds the lowest index.
						m_VoxelData[bit >> 3] |= (byte) (1 << (bit & 7));
					}
				}
			}
		}
		m_ByteCount = m_VoxelData.length;
	}

	/**
	 * The sorted hits without repeats: a ray through an edge or corner shared by triangles of one
	 * surface meets each of them at the same z, which counts as one crossing.
	 */
	private static double[] distinct(double[] hits, int count)
	{
		double[] zs = Arrays.copyOf(hits, count);
		Arrays.sort(zs);
		int n = 0;
		for (int i = 0; i < zs.length; i++)
		{
			// Hits within 1e-7 voxels of the last kept one count as one crossing.
			if (n == 0 || zs[i] - zs[n - 1] > 1e-7)
				zs[n++] = zs[i];
		}
		return Arrays.copyOf(zs, n);
	}
}
