package sellemex.types;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.image.TextureLoader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import sellemex.tools.RxNormalGenerator;

/**
 * A face scan: a grid of gridWidth x gridHeight points (row-major, null where the scanner saw
 * nothing) joined into triangles, with a photo laid over it as texture. Grid point (row i,
 * column j) takes the texture point (j / width, 1 - i / height), as in the OBJ export. Triangles
 * can be disabled (cut away) and points selected; the target points mark where the face was
 * aimed at by the scanner and by the x-ray unit.
 */
public class ProFaceImage extends SurfaceModel
{
	private int m_Version;
	private int m_GridWidth;
	private int m_GridHeight;
	/**
	 * The same grid points in double and in float precision. Both arrays have one entry per grid
	 * point, with nulls at the same places.
	 */
	private Point3d[] m_Mesh;
	private Point3f[] m_MeshPoints;
	private int[] m_Indices;
	private boolean[] m_DisabledTriangleArray;
	private boolean[] m_DisabledVertexArray;
	private BufferedImage m_TextureImage;
	private Vector3f[] m_Normals;
	private double m_TargetX, m_TargetY, m_TargetZ;
	private double m_XRayTargetX, m_XRayTargetY, m_XRayTargetZ;
	private boolean m_IsCBVTSnapshot;
	private boolean m_IsCutDirty;
	private boolean m_AdjustBrightnessContrastSharpness;
	private boolean m_AdjustmentStarted;
	private int[] m_SelectionIndices;

	public ProFaceImage(int version, int date, int time, String serialNumber, int gridWidth, int gridHeight, Point3d[] mesh,
			Point3f[] meshF, int[] indices, boolean[] disabledTriangleArray, BufferedImage textureImage, BufferedImage thumbnail,
			double targetX, double targetY, double targetZ, double xRayTargetX, double xRayTargetY, double xRayTargetZ,
			Matrix4d offset, boolean isCBVTSnapshot)
	{
		m_Version = version;
		m_Date = date;
		m_Time = time;
		m_SerialNumber = serialNumber;
		m_GridWidth = gridWidth;
		m_GridHeight = gridHeight;
		m_Mesh = mesh;
		m_MeshPoints = meshF;
		m_Indices = indices;
		m_DisabledTriangleArray = disabledTriangleArray;
		m_TextureImage = textureImage;
		m_ThumbImage = thumbnail;
		m_TargetX = targetX;
		m_TargetY = targetY;
		m_TargetZ = targetZ;
		m_XRayTargetX = xRayTargetX;
		m_XRayTargetY = xRayTargetY;
		m_XRayTargetZ = xRayTargetZ;
		m_IsCBVTSnapshot = isCBVTSnapshot;
		if (offset == null)
		{
			m_Offset = new Matrix4d();
			m_Offset.setIdentity();
		}
		else
			m_Offset = offset;
		// Whichever point array is missing is built from the other. Nulls stay at the same
		// indices, so grid positions line up in both.
		if (m_MeshPoints == null && m_Mesh != null)
		{
			m_MeshPoints = new Point3f[m_Mesh.length];
			for (int i = 0; i < m_Mesh.length; i++)
				m_MeshPoints[i] = m_Mesh[i] == null ? null : new Point3f(m_Mesh[i]);
		}
		if (m_Mesh == null && m_MeshPoints != null)
		{
			m_Mesh = new Point3d[m_MeshPoints.length];
			for (int i = 0; i < m_MeshPoints.length; i++)
				m_Mesh[i] = m_MeshPoints[i] == null ? null : new Point3d(m_MeshPoints[i]);
		}
		// Triangles are derived from the grid only when none were passed. This reads m_Mesh, so it
		// must run after the copy above.
		if (m_Indices == null)
			m_Indices = gridIndices();
		// One flag per triangle, all false, so the whole mesh starts enabled.
		if (m_DisabledTriangleArray == null)
			m_DisabledTriangleArray = new boolean[m_Indices.length / 3];
	}

	/** Two triangles per grid cell whose four corners all exist. */
	private int[] gridIndices()
	{
		// Room for six indices per cell, trimmed below to the cells that were kept. For example, a
		// 4 x 3 grid has 3 x 2 = 6 cells, so at most 36 indices. Math.max stops a negative size
		// when exactly one side is 0.
		int[] idx = new int[Math.max(0, (m_GridWidth - 1) * (m_GridHeight - 1) * 6)];
		int n = 0;
		for (int i = 0; i + 1 < m_GridHeight; i++)
		{
			for (int j = 0; j + 1 < m_GridWidth; j++)
			{
				// Cell corners: a is top left, b its right neighbour, c below a, and d below b.
				// With width 4, the cell at row 0, column 0 has a=0, b=1, c=4, d=5.
				int a = i * m_GridWidth + j, b = a + 1, c = a + m_GridWidth, d = c + 1;
				if (m_Mesh[a] == null || m_Mesh[b] == null || m_Mesh[c] == null || m_Mesh[d] == null)
					continue;
				// Triangles (a, c, b) and (b, c, d) split the cell along b-c with the same
				// winding, so their normals face the same side.
				idx[n++] = a;
				idx[n++] = c;
				idx[n++] = b;
				idx[n++] = b;
				idx[n++] = c;
				idx[n++] = d;
			}
		}
		return Arrays.copyOf(idx, n);
	}

	public String getModelType()
	{
		return "PROFACE";
	}

	@Override
	public boolean isCBVTSnapshot()
	{
		return m_IsCBVTSnapshot;
	}

	public void setIsCBVTSnapshot(boolean isCBVTSnapshot)
	{
		m_IsCBVTSnapshot = isCBVTSnapshot;
	}

	public int getVersion()
	{
		return m_Version;
	}

	public double getTargetX() { return m_TargetX; }
	public double getTargetY() { return m_TargetY; }
	public double getTargetZ() { return m_TargetZ; }
	public double getXRayTargetX() { return m_XRayTargetX; }
	public double getXRayTargetY() { return m_XRayTargetY; }
	public double getXRayTargetZ() { return m_XRayTargetZ; }

	public Point3d[] getMesh()
	{
		return m_Mesh;
	}

	public Point3f[] getMeshF()
	{
		return m_MeshPoints;
	}

	public int[] getIndices()
	{
		return m_Indices;
	}

	public Point3f[] getNodes()
	{
		return m_MeshPoints;
	}

	public int getGridWidth()
	{
		return m_GridWidth;
	}

	public int getGridHeight()
	{
		return m_GridHeight;
	}

	/** One normal per grid point (null where there is no point), from the enabled triangles. */
	public Vector3f[] getNormals()
	{
		if (m_Normals == null)
			m_Normals = computeNormals();
		return m_Normals;
	}

	private Vector3f[] computeNormals()
	{
		// Null points become the origin so the generator gets a full array with grid indices
		// intact. Their normals are set back to null below.
		Point3f[] pts = new Point3f[m_MeshPoints.length];
		for (int i = 0; i < pts.length; i++)
			pts[i] = m_MeshPoints[i] != null ? m_MeshPoints[i] : new Point3f();
		// Cached in m_Normals. Every change of the cut clears the cache, so the normals follow the
		// enabled triangles.
		Vector3f[] n = RxNormalGenerator.generateNormals(pts, enabledIndices());
		for (int i = 0; i < n.length && i < m_MeshPoints.length; i++)
		{
			if (m_MeshPoints[i] == null)
				n[i] = null;
		}
		return n;
	}

	public boolean getTextureSupport()
	{
		return m_TextureImage != null;
	}

	public BufferedImage getTexture()
	{
		return m_TextureImage;
	}

	public boolean getAdjustBrightnessContrastSharpness()
	{
		return m_AdjustBrightnessContrastSharpness;
	}

	public void setAdjustBrightnessContrastSharpness(boolean adjust)
	{
		m_AdjustBrightnessContrastSharpness = adjust;
	}

	/**
	 * Marks that the texture is being adjusted (brightness, contrast, sharpness); the adjust flag
	 * follows it, so the texture is bound to an adjusting control only once.
	 */
	public void setAdjustmentStarted(boolean started)
	{
		m_AdjustmentStarted = started;
		if (started)
			m_AdjustBrightnessContrastSharpness = true;
	}

	/**
	 * Makes the black texture pixels (where the camera saw nothing) fully transparent.
	 */
	public void removeAllBlackFromTexture()
	{
		if (m_TextureImage == null)
			return;
		int w = m_TextureImage.getWidth(), h = m_TextureImage.getHeight();
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int rgb = m_TextureImage.getRGB(x, y);
				// Only pure black (all RGB bits zero, whatever the alpha) becomes fully
				// transparent. Every other pixel is forced opaque.
				out.setRGB(x, y, (rgb & 0xFFFFFF) == 0 ? 0 : (rgb | 0xFF000000));
			}
		}
		m_TextureImage = out;
	}

	// ---- triangles, cut and selection --------------------------------------------------------

	private int[] enabledIndices()
	{
		// Indices past the last full triple are ignored. Triangles beyond the end of the disabled
		// array count as enabled.
		int[] idx = new int[m_Indices.length];
		int n = 0;
		for (int t = 0; t < m_Indices.length / 3; t++)
		{
			if (m_DisabledTriangleArray != null && t < m_DisabledTriangleArray.length && m_DisabledTriangleArray[t])
				continue;
			idx[n++] = m_Indices[3 * t];
			idx[n++] = m_Indices[3 * t + 1];
			idx[n++] = m_Indices[3 * t + 2];
		}
		return Arrays.copyOf(idx, n);
	}

	public boolean[] getDisabledTriangleArray()
	{
		return m_DisabledTriangleArray;
	}

	public void setDisabledTriangleArray(boolean[] disabledTriangles)
	{
		m_DisabledTriangleArray = disabledTriangles;
		m_Normals = null;
		m_IsCutDirty = true;
	}

	/**
	 * True for the grid points that no enabled triangle uses.
	 */
	public boolean[] getDisabledVerticesArray()
	{
		if (m_DisabledVertexArray == null)
			m_DisabledVertexArray = new boolean[m_Mesh.length];
		// Rebuilt from the cut on every call into the same array, so an array returned earlier
		// changes too.
		Arrays.fill(m_DisabledVertexArray, true);
		for (int i : enabledIndices())
			m_DisabledVertexArray[i] = false;
		return m_DisabledVertexArray;
	}

	/** Disables every triangle that uses one of the given grid points. */
	public void cutData(int[] indicesToRemove)
	{
		// An index outside the grid throws ArrayIndexOutOfBoundsException. This only disables
		// triangles; resetCut enables them again.
		boolean[] remove = new boolean[m_Mesh.length];
		for (int i : indicesToRemove)
			remove[i] = true;
		for (int t = 0; t < m_Indices.length / 3; t++)
		{
			if (remove[m_Indices[3 * t]] || remove[m_Indices[3 * t + 1]] || remove[m_Indices[3 * t + 2]])
				m_DisabledTriangleArray[t] = true;
		}
		m_Normals = null;
		m_IsCutDirty = true;
	}

	public void resetCut()
	{
		Arrays.fill(m_DisabledTriangleArray, false);
		m_Normals = null;
		m_IsCutDirty = true;
	}

	public boolean isCutDirty()
	{
		return m_IsCutDirty;
	}

	/**
	 * Drops the points that have no other point next to them in the grid (left, right, above or
	 * below): lone scanner points that form no surface.
	 */
	public void removeSinglePoints(Point3d[] points)
	{
		int w = m_GridWidth;
		for (int i = 0; i < points.length; i++)
		{
			if (points[i] == null)
				continue;
			// Row-major layout. With width 4, i=5 is row 1, column 1, and its neighbours are 4, 6,
			// 1 and 9.
			int row = i / w, col = i % w;
			// The edge checks come first so the neighbour lookups stay in range. Points are
			// cleared in place while scanning, so a point cleared earlier already counts as
			// missing for the left and upper checks of later points.
			boolean alone = (col == 0 || points[i - 1] == null) && (col == w - 1 || i + 1 >= points.length || points[i + 1] == null)
					&& (row == 0 || points[i - w] == null) && (i + w >= points.length || points[i + w] == null);
			if (alone)
				points[i] = null;
		}
	}

	public Point3d[] getPointsInSelection()
	{
		boolean[] disabled = getDisabledVerticesArray();
		int[] sel = m_SelectionIndices;
		java.util.ArrayList<Point3d> list = new java.util.ArrayList<Point3d>();
		// Without a selection, every enabled point counts as selected.
		if (sel == null)
		{
			for (int i = 0; i < m_Mesh.length; i++)
			{
				if (m_Mesh[i] != null && !disabled[i])
					list.add(new Point3d(m_Mesh[i]));
			}
		}
		else
		{
			for (int i : sel)
			{
				// Selected points that are missing or cut away are left out.
				if (m_Mesh[i] != null && !disabled[i])
					list.add(new Point3d(m_Mesh[i]));
			}
		}
		return list.toArray(new Point3d[list.size()]);
	}

	/** Adds the grid points to the selection, or with erase takes them out of it. */
	public void setPointsInSelection(int[] indices, boolean erase)
	{
		// The set keeps the first-added order and drops duplicate indices. Erasing everything
		// leaves an empty array, not null, so then no point counts as selected.
		java.util.LinkedHashSet<Integer> set = new java.util.LinkedHashSet<Integer>();
		if (m_SelectionIndices != null)
		{
			for (int i : m_SelectionIndices)
				set.add(i);
		}
		for (int i : indices)
		{
			if (erase)
				set.remove(i);
			else
				set.add(i);
		}
		m_SelectionIndices = new int[set.size()];
		int n = 0;
		for (int i : set)
			m_SelectionIndices[n++] = i;
	}

	public void clearPointSelection()
	{
		m_SelectionIndices = null;
	}

	public int[] getIndicesInSelection()
	{
		return m_SelectionIndices;
	}

	public boolean getShowSelectionAsAppearance()
	{
		return false;
	}

	public boolean getSupportsROIOperations()
	{
		return true;
	}

	// ---- Java 3D -----------------------------------------------------------------------------

	/**
	 * Geometry of the enabled triangles over the grid points, with normals, and with texture
	 * coordinates and/or per-point colours when asked for.
	 *
	 * @param withTexture add the texture coordinates
	 * @param colors one colour per grid point, or null
	 * @return the geometry
	 */
	public GeometryInfo createGeometryInfo(boolean withTexture, Color3f[] colors)
	{
		Point3f[] pts = new Point3f[m_MeshPoints.length];
		for (int i = 0; i < pts.length; i++)
			pts[i] = m_MeshPoints[i] != null ? m_MeshPoints[i] : new Point3f();
		int[] idx = enabledIndices();
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		gi.setCoordinates(pts);
		gi.setCoordinateIndices(idx);
		if (withTexture)
		{
			TexCoord2f[] tex = new TexCoord2f[pts.length];
			for (int i = 0; i < tex.length; i++)
				tex[i] = new TexCoord2f((float) (i % m_GridWidth) / m_GridWidth, 1.0f - (float) (i / m_GridWidth) / m_GridHeight);
			gi.setTextureCoordinateParams(1, 2);
			gi.setTextureCoordinates(0, tex);
			gi.setTextureCoordinateIndices(0, idx.clone());
		}
		if (colors != null)
		{
			gi.setColors(colors);
			gi.setColorIndices(idx.clone());
		}
		RxNormalGenerator.generateNormals(gi);
		return gi;
	}

	public Shape3D getShape3D()
	{
		return getShape3D(null);
	}

	public Shape3D getShape3D(Color3f[] colorMap)
	{
		if (m_MeshPoints == null)
			return null;
		// A colour map replaces the photo; the texture is used only without one.
		boolean texture = m_UseTexture && getTextureSupport() && colorMap == null;
		GeometryArray ga = createGeometryInfo(texture, colorMap).getIndexedGeometryArray();
		Appearance app = getAppearance();
		// getAppearance adds the texture whenever m_UseTexture is set and a photo exists, so it is
		// taken out here when it is not to be shown.
		if (!texture)
			app.setTexture(null);
		Shape3D shape = new Shape3D(ga, app);
		// Java 3D capabilities must be set before the shape is live. These let the geometry and
		// appearance be read and replaced later.
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		return shape;
	}

	/**
	 * Skin-coloured lit material, filled or as wire frame, with the photo as texture when it is
	 * shown.
	 */
	public Appearance getAppearance()
	{
		Appearance app = new Appearance();
		Material material = new Material();
		material.setDiffuseColor(new Color3f(m_Color));
		material.setSpecularColor(m_Shiny ? new Color3f(1f, 1f, 1f) : new Color3f(0f, 0f, 0f));
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		app.setMaterial(material);
		PolygonAttributes pa = new PolygonAttributes();
		// No culling, and back faces get flipped normals, so the open face surface is lit from
		// both sides.
		pa.setCullFace(PolygonAttributes.CULL_NONE);
		pa.setBackFaceNormalFlip(true);
		pa.setPolygonMode(m_Fill ? PolygonAttributes.POLYGON_FILL : PolygonAttributes.POLYGON_LINE);
		app.setPolygonAttributes(pa);
		app.setCapability(Appearance.ALLOW_TEXTURE_READ);
		app.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
		if (m_UseTexture && m_TextureImage != null)
		{
			Texture tex = new TextureLoader(m_TextureImage).getTexture();
			tex.setCapability(Texture.ALLOW_IMAGE_READ);
			tex.setCapability(Texture.ALLOW_IMAGE_WRITE);
			app.setTexture(tex);
			TextureAttributes ta = new TextureAttributes();
			// MODULATE multiplies the photo by the lit material colour, so shading still shows on
			// the texture.
			ta.setTextureMode(TextureAttributes.MODULATE);
			app.setTextureAttributes(ta);
		}
		return app;
	}

	/** The selected points (all enabled points without a selection) as dots of the given colour. */
	public Shape3D getSelectionShape3D(Color selectionColor)
	{
		Point3d[] sel = getPointsInSelection();
		// Null when there are no points to show; callers must check for it.
		if (sel.length == 0)
			return null;
		PointArray pa = new PointArray(sel.length, PointArray.COORDINATES);
		pa.setCoordinates(0, sel);
		Appearance app = new Appearance();
		PointAttributes pat = new PointAttributes();
		pat.setPointSize(5f);
		pat.setPointAntialiasingEnable(true);
		app.setPointAttributes(pat);
		ColoringAttributes ca = new ColoringAttributes();
		ca.setColor(new Color3f(selectionColor));
		app.setColoringAttributes(ca);
		return new Shape3D(pa, app);
	}
}
