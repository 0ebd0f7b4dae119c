/*
 * Holds an imported triangle surface, along with its grid size, target points and an offset
 * matrix, and turns it into a Java 3D Shape3D whose per-vertex colors are held by reference.
 * createGeometry indexes the float mesh and generates normals the first time it runs, then builds
 * index arrays that skip triangles flagged in the disabled-triangle array. getShape3D wraps that
 * geometry and keeps the shape, so updateGeometry can later rewrite colors in place. The selection
 * is a list of vertex indices that setPointsInSelection grows or shrinks, and that
 * getPointsInSelection, updateColors and the selection point shape read. getShape3D must run
 * before updateGeometry, resetColors, setUseSelectionColor or setColors, because these need the
 * stored shape and the color arrays that createGeometry allocates.
 */
package sellemex.types;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import cyrerex.ImageFactory;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;
import sellemex.tools.RxNormalGenerator;

public class ImportModel extends SurfaceModel {
	private int m_Version = 3;
	private int m_Date = 0;
	private int m_Time = 0;
	private String m_SerialNumber = "";
	private int m_GridWidth = 80;
	private int m_GridHeight = 80;
	protected Point3d m_Mesh[];
	protected Point3f m_MeshF[];
	private Point3f m_NullPoint = new Point3f();
	protected Point3f m_Nodes[];
	protected int m_Indices[];
	protected Vector3f m_Normals[];
	protected int m_NormalIndices[];
	/**
	 * One flag per triangle, in the order of m_Indices; true keeps that triangle out of the
	 * rendered index arrays and marks its three vertices as disabled.
	 */
	protected boolean m_DisabledTriangleArray[];
	/**
	 * One flag per entry of m_Nodes, rebuilt from the triangle flags by
	 * createDisabledVerticesArray.
	 */
	private boolean m_DisabledVertexArray[];
	private boolean m_IsCutDirty = false;
	protected BufferedImage m_TextureImage;

	/**
	 * Set to the identity matrix by init when no offset is passed, so getOffset returns a matrix
	 * after construction.
	 */
	private Matrix4d m_Offset = null;
	private double m_TargetX = 0.0d;
	private double m_TargetY = 0.0d;
	private double m_TargetZ = 0.0d;
	private double m_XRayTargetX = 0.0d;
	private double m_XRayTargetY = 0.0d;
	private double m_XRayTargetZ = 0.0d;
	private boolean m_IsCBVTSnapshot = false;
	
	/**
	 * Vertex indices into m_Nodes. Null means no selection, which the readers treat as the whole
	 * model.
	 */
	private int m_SelectionIndices[] = null;
	/**
	 * The shape last built by getShape3D; updateGeometry rewrites the colors of this shape's
	 * geometry.
	 */
	private Shape3D m_Shape = null;

	/**
	 * Keeps the given targets and passes false for the snapshot flag.
	 */
	public ImportModel(int version, int date, int time, String serialNumber,
			int gridWidth, int gridHeight, Point3d[] mesh, Point3f[] meshF,
			int[] indices, boolean[] disabledTriangleArray,
			BufferedImage textureImage, BufferedImage thumbnail, double targetX, double targetY, double targetZ, 
			double xRayTargetX, double xRayTargetY, double xRayTargetZ, 
			Matrix4d offset) {
		init(version, date, time, serialNumber, gridWidth,
				gridHeight, mesh, meshF, indices, disabledTriangleArray, textureImage, thumbnail, offset, targetX, targetY, targetZ, 
				xRayTargetX, xRayTargetY, xRayTargetZ, false);
	}
	
	/**
	 * Same as the other constructor, with all six target coordinates set to zero.
	 */
	public ImportModel(int version, int date, int time, String serialNumber,
			int gridWidth, int gridHeight, Point3d[] mesh, Point3f[] meshF,
			int[] indices, boolean[] disabledTriangleArray,
			BufferedImage textureImage, BufferedImage thumbnail, 
			Matrix4d offset) {
		init(version, date, time, serialNumber, gridWidth,
				gridHeight, mesh, meshF, indices, disabledTriangleArray, textureImage, thumbnail, offset, 0.0, 0.0, 0.0, 
				0.0, 0.0, 0.0, false);
	}

	/**
	 * Stores the caller's arrays and images by reference, so later changes made through the
	 * getters are seen by the caller, and the other way round.
	 */
	protected void init(int version, int date, int time, String serialNumber,
			int gridWidth, int gridHeight, Point3d[] mesh, Point3f[] meshF,
			int[] indices, boolean[] disabledTriangleArray,
			BufferedImage textureImage, BufferedImage thumbnail, Matrix4d offset, double targetX, double targetY, double targetZ, 
			double xRayTargetX, double xRayTargetY, double xRayTargetZ, boolean isCBVTSnapshot) {
		m_Version = version;
		m_Date = date;
		m_Time = time;
		m_SerialNumber = serialNumber;
		m_GridWidth = gridWidth;
		m_GridHeight = gridHeight;
		m_Mesh = mesh;
		m_MeshF = meshF;
		m_Indices = indices;
		m_DisabledTriangleArray = disabledTriangleArray;
		if (m_DisabledTriangleArray != null ) {
		}
		m_TextureImage = textureImage;
		m_ThumbImage = thumbnail;
		m_TargetX = targetX;
		m_TargetY = targetY;
		m_TargetZ = targetZ;
		m_XRayTargetX = xRayTargetX;
		m_XRayTargetY = xRayTargetY;
		m_XRayTargetZ = xRayTargetZ;
		// The fallback thumbnail is loaded from a resource beside ImageTools; if loading fails the
		// error is logged and the thumbnail stays null.
		if (m_ThumbImage == null)
			try {
				m_ThumbImage = ImageTools.iconToBufferedImage(ImageFactory.loadIcon(
						ImageTools.class.getResource("icon_proface.png")));
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("ImportModel:init() - ImportModel-thumbnail missing. Failed to set default thumbnail. - " + e.getMessage(), true);
			}
		if (offset == null) {
			m_Offset = new Matrix4d();	
			m_Offset.setIdentity();
		} else {
			m_Offset = offset; 
		}
		m_IsCBVTSnapshot = isCBVTSnapshot;
		if (m_DisabledTriangleArray != null) {
		}
	}

	/**
	 * Builds a new ProFaceImage from the current field values and the same array references.
	 */
	public ProFaceImage getProFaceImage() {
		return new ProFaceImage(m_Version, m_Date, m_Time, m_SerialNumber,
				m_GridWidth, m_GridHeight, m_Mesh, m_MeshF, m_Indices,
				m_DisabledTriangleArray, m_TextureImage, m_ThumbImage, m_TargetX, m_TargetY, 
				m_TargetZ, m_XRayTargetX, m_XRayTargetY, m_XRayTargetZ, getOffset(), true);
	}

	/**
	 * The colors argument is not used; this only logs and builds the default shape.
	 */
	public Shape3D getShape3D(Color3f[] colors) {
		System.out.println("ImportModel:getShape3D colors called");
		return getShape3D();
	}

	/**
	 * Geometry is rebuilt on every call, which replaces the color and reference-index arrays, so a
	 * shape returned earlier no longer receives updateGeometry changes.
	 */
	public Shape3D getShape3D() {
		if (m_MeshF == null) {
			return null;
		}
		m_Shiny = true;
		m_Shape = createShape(createGeometry(), m_Fill, m_Shiny, m_Color, false);
		m_Shape.setCapability(18); 
		m_Shape.setCapability(14); 
		m_Shape.setCapability(19); 
		m_Shape.setCapability(15); 
		m_Shape.setCapability(12); 
		m_Shape.setCapability(13); 
		return m_Shape;
	}
	
	/**
	 * Coordinate indices of enabled triangles only; createGeometry also uses them as color
	 * indices, and updateColors uses them to repaint just the rendered vertices.
	 */
	private int m_RefIndices[] = null;
	
	public GeometryArray createGeometry() {
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		// Takes this branch when triangle indices are supplied but derived data is missing. The
		// supplied m_Indices is replaced by the indexified coordinate indices, and nodes, normals
		// and normal indices are read back after indexify and normal generation.
		if (m_Indices != null && (m_NormalIndices == null || m_Normals == null || m_Nodes == null)) {
			// indices are known, only nodes and normals have to be generated
			gi.setCoordinates(m_MeshF);
			gi.setCoordinateIndices(m_Indices);
			gi.indexify();
			RxNormalGenerator.generateNormals(gi);
			m_Nodes = gi.getCoordinates();
			m_Indices = gi.getCoordinateIndices();
			m_Normals = gi.getNormals();
			m_NormalIndices = gi.getNormalIndices();
			gi.reset(GeometryInfo.TRIANGLE_ARRAY);
			gi = null;
		} else if (m_Indices == null || m_NormalIndices == null || m_Normals == null || m_Nodes == null) {
			gi.setCoordinates(m_MeshF);
			gi.indexify();
			RxNormalGenerator.generateNormals(gi);
			m_Nodes = gi.getCoordinates();
			m_Indices = gi.getCoordinateIndices();
			m_Normals = gi.getNormals();
			m_NormalIndices = gi.getNormalIndices();
			gi.reset(GeometryInfo.TRIANGLE_ARRAY);
			gi = null;
		}

		// Sized for every triangle and trimmed to the enabled count further down.
		m_RefIndices = new int[m_Indices.length];
		int m_RefNormals[] = new int [m_Indices.length];
		int cpIndex = 0;
		// Without flags every triangle is kept, and an all-false flag array is created, one entry
		// per triangle; for example, 12 indices give 4 flags.
		if (m_DisabledTriangleArray == null) {
			m_DisabledTriangleArray = new boolean[m_RefIndices.length/3];
			System.arraycopy(m_Indices, 0, m_RefIndices, 0, m_Indices.length);
			System.arraycopy(m_NormalIndices, 0, m_RefNormals, 0, m_Indices.length);
			cpIndex = m_Indices.length;
		} else {
			// Copies the three coordinate and normal indices of each enabled triangle. For
			// example, flags {false, true, false} over 9 indices keep triangles 0 and 2, so
			// cpIndex ends at 6.
			for (int i=0; i<m_DisabledTriangleArray.length; i++) {
				if (!m_DisabledTriangleArray[i]) {
					m_RefIndices[cpIndex] = m_Indices[3 * i];
					m_RefIndices[cpIndex + 1] = m_Indices[3 * i + 1];
					m_RefIndices[cpIndex + 2] = m_Indices[3 * i + 2];
					m_RefNormals[cpIndex] = m_NormalIndices[3 * i];
					m_RefNormals[cpIndex + 1] = m_NormalIndices[3 * i + 1];
					m_RefNormals[cpIndex + 2] = m_NormalIndices[3 * i + 2];
					cpIndex += 3;
				}
			}
		}
		
		// With the example above, 6/3 = 2 triangles are rendered against 9/3 = 3 in total, so the
		// flag is set.
		if (cpIndex/3 != m_Indices.length/3) {
			// set cutDirty-flag as "true", whenever the number of triangles
			// on which we work is smaller than the original object
			m_IsCutDirty = true;
		}
		// The arrays are trimmed because the index count of the IndexedTriangleArray is taken from
		// m_RefIndices.length, and stale zeros past cpIndex would draw extra triangles.
		int tempArray[] = new int[cpIndex];
		System.arraycopy(m_RefIndices, 0, tempArray, 0, cpIndex);
		m_RefIndices = tempArray;
		tempArray = new int[cpIndex]; 
		System.arraycopy(m_RefNormals, 0, tempArray, 0, cpIndex);
		m_RefNormals = tempArray;
		// BY_REFERENCE geometry reads flat xyz float arrays, so node k occupies entries 3k to
		// 3k+2.
		float coordinates[] = new float[m_Nodes.length * 3];
		for (int i = 0; i < m_Nodes.length; i++) {
			coordinates[3 * i] = m_Nodes[i].x;
			coordinates[3 * i + 1] = m_Nodes[i].y;
			coordinates[3 * i + 2] = m_Nodes[i].z;
		}
		float normals[] = new float[m_Normals.length * 3];
		for (int i = 0; i < m_Normals.length; i++) {
			normals[3 * i] = m_Normals[i].x;
			normals[3 * i + 1] = m_Normals[i].y;
			normals[3 * i + 2] = m_Normals[i].z;
		}
		Color defCol = Color.DARK_GRAY;
		// One RGB triple per node, all dark gray at first. The geometry keeps this very array, so
		// updateColors writes into it directly. The Color3f entries stay null until setColors
		// fills them.
		m_Colors = new float[coordinates.length];
		m_Colors3f = new Color3f[coordinates.length/3];
		for (int i = 0; i < m_Nodes.length; i++) {
			m_Colors[3 * i] = defCol.getRed() / 255.0f;
			m_Colors[3 * i + 1] = defCol.getGreen() / 255.0f;
			m_Colors[3 * i + 2] = defCol.getBlue() / 255.0f;
		}
		
		// The vertex count is the number of nodes, while the index count covers only enabled
		// triangles.
		IndexedGeometryArray igArray = new IndexedTriangleArray(
				m_Nodes.length, GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3
						| GeometryArray.BY_REFERENCE, m_RefIndices.length);
		igArray.setCoordRefFloat(coordinates);
		igArray.setCoordinateIndices(0, m_RefIndices);
		igArray.setNormalRefFloat(normals);
		igArray.setNormalIndices(0, m_RefNormals);
		igArray.setColorRefFloat(m_Colors);
		// Color indices reuse the coordinate indices, so the color of node k sits at m_Colors[3k]
		// to m_Colors[3k+2].
		igArray.setColorIndices(0, m_RefIndices);
		igArray.setCapability(19);
		
		return igArray;
	}

	/*
	 * create Shape3D from the given model-data
	 */
	protected Shape3D createShape(GeometryArray array, boolean fill,
			boolean shiny, Color color, boolean writable) {
		// Applies the same capability set that getShape3D sets.
		Shape3D shape = new Shape3D(array);
		shape.setCapability(18); 
		shape.setCapability(14); 
		shape.setCapability(19); 
		shape.setCapability(15); 
		shape.setCapability(12); 
		shape.setCapability(13); 
		shape.setAppearance(createAppearance(color, fill, shiny, writable));
		return shape;
	}

	/**
	 * Only the fill flag affects the result; the material colors and shininess are fixed.
	 */
	public Appearance createAppearance(Color color, boolean fill,
			boolean shiny, boolean writePoints) {
		// Create appearance-parameter
		Appearance appearance = new Appearance();
		Material material = new Material();
		RenderingAttributes ra = new RenderingAttributes();
		ColoringAttributes cat = new ColoringAttributes();
		PolygonAttributes pa = new PolygonAttributes();
		Color3f ambCol = new Color3f(0.44313726f, 0.39215687f, 0.33333334f);
		Color3f difCol = new Color3f(0.95686275f, 0.8784314f, 0.8039216f);
		Color3f specCol = new Color3f(1.0f, 0.92156863f, 0.84705883f);
		material.setAmbientColor(ambCol);
		material.setDiffuseColor(difCol);
		material.setSpecularColor(specCol);
		material.setShininess(1.5f);
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);

		cat.setShadeModel(ColoringAttributes.NICEST);

		// Keeps the per-vertex colors from createGeometry active while rendering.
		ra.setIgnoreVertexColors(false);

		pa.setCullFace(PolygonAttributes.CULL_NONE);
		pa.setBackFaceNormalFlip(true); // optimize lighting for both sides
		// When fill is false, triangles are drawn as outlines only.
		pa.setPolygonMode(fill ? PolygonAttributes.POLYGON_FILL
				: PolygonAttributes.POLYGON_LINE);

		appearance.setMaterial(material);
		appearance.setRenderingAttributes(ra);
		appearance.setColoringAttributes(cat);
		appearance.setPolygonAttributes(pa);

		return appearance;
	}

	public Point3f[] getMeshF() {
		return m_MeshF;
	}

	public BufferedImage getTexture() {
		return m_TextureImage;
	}

	public Matrix4d getOffset() {
		return m_Offset;
	}

	public int getDate() {
		return m_Date;
	}

	public int getTime() {
		return m_Time;
	}
	
	public String getSerialNumber() {
		return m_SerialNumber;
	}
	
	public double getTargetX() {
		return m_TargetX;
	}
	
	public double getTargetY() {
		return m_TargetY;
	}
	
	public double getTargetZ() {
		return m_TargetZ;
	}
	
	public double getXRayTargetX() {
		return m_XRayTargetX;
	}
	
	public double getXRayTargetY() {
		return m_XRayTargetY;
	}
	
	public double getXRayTargetZ() {
		return m_XRayTargetZ;
	}

	public boolean getSupportsROIOperations() {
		return true;
	}

	public boolean getTextureSupport() {
		return false;
	}

	public String getModelType() {
		return "PROFACE";
	}

	public Point3d[] getMesh() {
		return null;
	}

	public int[] getIndices() {
		return m_Indices;
	}
	
	public int[] getRefIndices() {
		return m_RefIndices;
	}

	public int getGridWidth() {
		return m_GridWidth;
	}

	public int getGridHeight() {
		return m_GridHeight;
	}

	public Vector3f[] getNormals() {
		return m_Normals;
	}

	public boolean[] getDisabledTriangleArray() {
		return m_DisabledTriangleArray;
	}
	
	/**
	 * The vertex flags are recomputed from the triangle flags on every call, so changes made
	 * through setDisabledTriangleArray show up here.
	 */
	public boolean[] getDisabledVerticesArray() {
		createDisabledVerticesArray();
		return m_DisabledVertexArray;
	}
	
	/**
	 * Needs createGeometry to have run, because it reads m_Nodes, m_Indices and the triangle
	 * flags. A vertex shared by a disabled and an enabled triangle ends up disabled; for example,
	 * disabling triangle 1 with indices {4, 5, 6} flags vertices 4, 5 and 6.
	 */
	private void createDisabledVerticesArray() {
		if (m_DisabledVertexArray == null && m_Nodes != null)
			m_DisabledVertexArray = new boolean[m_Nodes.length];
		Arrays.fill(m_DisabledVertexArray, false);
		for (int i=0; i<m_DisabledTriangleArray.length; i++) {
			if (m_DisabledTriangleArray[i]) {
				m_DisabledVertexArray[m_Indices[3*i]] = true;
				m_DisabledVertexArray[m_Indices[3*i+1]] = true;
				m_DisabledVertexArray[m_Indices[3*i+2]] = true;
			}
		}
	}

	/**
	 * Builds a new Appearance on each call from the inherited color, fill and shine fields.
	 */
	public Appearance getAppearance() {
		Appearance m_ShapeAppearance = null;
		m_ShapeAppearance = createAppearance(m_Color, m_Fill, m_Shiny, m_UseColorMap);
		return m_ShapeAppearance;
	}

	/**
	 * Counts first and fills second, so the result array has exactly the number of returned
	 * points. Each point is a new Point3d copy, and disabled vertices are left out.
	 */
	public Point3d[] getPointsInSelection() {
		Point3d pointsInSelection[] = null;
		createDisabledVerticesArray();
		if (m_SelectionIndices != null) {
			int count = 0;
			for (int i = 0; i < m_SelectionIndices.length; i++) {
				if (m_DisabledVertexArray == null || !m_DisabledVertexArray[m_SelectionIndices[i]])
					count++;
			}
			pointsInSelection = new Point3d[count];
			int j = 0;
			for (int i = 0; i < m_SelectionIndices.length; i++) {
				if (m_DisabledVertexArray == null || !m_DisabledVertexArray[m_SelectionIndices[i]])
					pointsInSelection[j++] = new Point3d(m_Nodes[m_SelectionIndices[i]]);
			}
		} else {
			// With no selection, every non-null node that is not disabled is returned.
			int count = 0;
			for (int i=0; i<m_Nodes.length; i++) {
				if (m_Nodes[i] != null)
					if (m_DisabledVertexArray == null || !m_DisabledVertexArray[i])
						count++;
			}
			pointsInSelection = new Point3d[count];
			int j = 0;
			for (int i=0; i<m_Nodes.length; i++) {
				if (m_Nodes[i] != null)
					if (m_DisabledVertexArray == null || !m_DisabledVertexArray[i])
						pointsInSelection[j++] = new Point3d(m_Nodes[i]);
			}
		}
		return pointsInSelection;
	}
	
	/**
	 * The first call keeps the caller's array itself. Later calls append only indices not already
	 * selected; for example, a selection {1, 2} plus {2, 3} gives sumIndices 1, tempArray {3}, and
	 * a result of {1, 2, 3}.
	 */
	public void setPointsInSelection(int indices[], boolean erase) {
		if (erase) {
			erasePointSelection(indices);
		} else {
			if (m_SelectionIndices == null) {
				m_SelectionIndices = indices;
			} else {
				boolean directIndex[] = new boolean[indices.length];
				java.util.Arrays.fill(directIndex, false);
				int sumIndices = 0;
				for (int n=0; n<indices.length; n++)
					for (int i=0; i<m_SelectionIndices.length; i++) {
						if (indices[n] == m_SelectionIndices[i]) {
							directIndex[n] = true;
							sumIndices++;
							break;
						}
					}
				int tempArray[] = new int[indices.length - sumIndices];
				if (sumIndices > 0) {
					int newIndex = 0;
					for (int n=0; n<directIndex.length; n++) {
						if (!directIndex[n]) {
							tempArray[newIndex] = indices[n];
							newIndex++;
						}
					}
				} else {
					// When nothing overlaps, the whole incoming array is appended.
					tempArray = indices;
				}
				int tempSelection[] = new int[m_SelectionIndices.length];
				System.arraycopy(m_SelectionIndices, 0, tempSelection, 0, m_SelectionIndices.length);
				m_SelectionIndices = new int[tempSelection.length + tempArray.length];
				System.arraycopy(tempSelection, 0, m_SelectionIndices, 0, tempSelection.length);
				System.arraycopy(tempArray, 0, m_SelectionIndices, tempSelection.length, tempArray.length);
			}
		}
	}
	
	/**
	 * Removes every selection entry that appears in indices and does nothing when there is no
	 * selection; for example, {1, 2, 3} minus {2} leaves {1, 3}.
	 */
	private void erasePointSelection(int indices[]) {
		if (m_SelectionIndices != null) {
			int tempArray[] = new int[m_SelectionIndices.length];
			boolean directIndex[] = new boolean[m_SelectionIndices.length];
			java.util.Arrays.fill(directIndex, false);
			int sumIndices = 0;
			// The inner loop stops at the first match, so each selection entry is counted at most
			// once even when an index to erase is listed more than once in indices.
			for (int n=0; n<m_SelectionIndices.length; n++)
				for (int i=0; i<indices.length; i++) {
					if (indices[i] == m_SelectionIndices[n]) {
						directIndex[n] = true;
						sumIndices++;
						break;
					}
				}
			if (sumIndices > 0) {
				System.arraycopy(m_SelectionIndices, 0, tempArray, 0, m_SelectionIndices.length);
				m_SelectionIndices = new int[tempArray.length - sumIndices];
				if (sumIndices > 0) {
					int newIndex = 0;
					for (int n=0; n<directIndex.length; n++) {
						if (!directIndex[n]) {
							m_SelectionIndices[newIndex] = tempArray[n];
							newIndex++;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Back to null, which the readers treat as the whole model.
	 */
	public void clearPointSelection() {
		m_SelectionIndices = null;
	}
	
	public int[] getIndicesInSelection() {
		return m_SelectionIndices;
	}
	
	public boolean getShowSelectionAsAppearance() {
		return false;
	}

	public void cutData(int[] indices) {

	}

	/**
	 * Clears every triangle and vertex flag. The rendered index arrays stay as they are until
	 * createGeometry runs again, and the dirty flag records the change.
	 */
	public void resetCut() {
		if (m_DisabledTriangleArray == null)
			return;
		Arrays.fill(m_DisabledTriangleArray, false);
		if (m_DisabledVertexArray != null)
			Arrays.fill(m_DisabledVertexArray, false);
		m_IsCutDirty = true;
	}
	
	public boolean isCutDirty() {
		return m_IsCutDirty;
	}

	public Point3f[] getNodes() {
		return m_Nodes;
	}

	/**
	 * Stores the caller's array by reference. Vertex flags are cleared here and rebuilt on the
	 * next call to getDisabledVerticesArray.
	 */
	public void setDisabledTriangleArray(boolean[] disableArray) {
		m_DisabledTriangleArray = disableArray;
		if (m_DisabledVertexArray == null)
			m_DisabledVertexArray = new boolean[m_Nodes.length];
		Arrays.fill(m_DisabledVertexArray, false);
		m_IsCutDirty = true;
	}
	

	/**
	 * A one-shot request that updateColors consumes and takes before any other color mode.
	 */
	private boolean m_ResetColors = false;
	public void resetColors() {
		m_ResetColors = true;
		updateGeometry();
	}
	
	/**
	 * A one-shot request that updateColors clears after painting the selection.
	 */
	private boolean m_UseSelectionColor = false;
	public void setUseSelectionColor() {
		m_UseSelectionColor = true;
		updateGeometry();
	}

	private float m_Colors[] = null;
	private Color3f m_Colors3f[] = null;
	/**
	 * Copies the Color3f references into the per-node array, so colors must not be longer than the
	 * node count. They show up only when m_UseColorMap is set and no reset is pending.
	 */
	public void setColors(Color3f[] colors) {
		System.arraycopy(colors, 0, m_Colors3f, 0, colors.length);
		updateGeometry();
	}
	
	/**
	 * Runs inside the updateData callback, and writes straight into the array the geometry renders
	 * from. The checks go in order: reset first, then the color map, then the selection color.
	 */
	public void updateColors() {
		Color defCol = Color.DARK_GRAY;
		float miscColor[] = new float[3];
		miscColor[0] = defCol.getRed() / 255.0f;
		miscColor[1] = defCol.getGreen() / 255.0f;
		miscColor[2] = defCol.getBlue() / 255.0f;
		// Only vertices used by enabled triangles are repainted.
		if (m_ResetColors) {
			for (int i=0; i<m_RefIndices.length; i++)
				System.arraycopy(miscColor, 0, m_Colors, 3*m_RefIndices[i], 3 );
			m_ResetColors = false;
		} else if (m_UseColorMap) {	
			// Every entry of m_Colors3f must be set, since all of them are read.
			for (int i=0; i<m_Colors3f.length; i++) {
				m_Colors[3*i] = m_Colors3f[i].x;
				m_Colors[3*i+1] = m_Colors3f[i].y;
				m_Colors[3*i+2] = m_Colors3f[i].z;
			}
		} else if (m_UseSelectionColor) {
			float tempColor[] = new float[3];
			tempColor[0] = m_SelectionColor.getRed() / 255.0f;
			tempColor[1] = m_SelectionColor.getGreen() / 255.0f;
			tempColor[2] = m_SelectionColor.getBlue() / 255.0f;
			// With no selection, the whole rendered model takes the selection color.
			if (m_SelectionIndices == null ) {
				for (int i=0; i<m_RefIndices.length; i++)
					System.arraycopy(tempColor, 0, m_Colors, 3*m_RefIndices[i], 3 );
			} else {
				// Color the whole model in the default color, re-color the selection afterwards
				for (int i=0; i<m_RefIndices.length; i++)
					System.arraycopy(miscColor, 0, m_Colors, 3*m_RefIndices[i], 3 );
				for (int i=0; i<m_SelectionIndices.length; i++) {
					System.arraycopy(tempColor, 0, m_Colors, 3*m_SelectionIndices[i], 3 );
				}
			}
			m_UseSelectionColor = false;
		}
	}
	
	/**
	 * Java 3D allows by-reference data to be changed only inside a GeometryUpdater callback, so
	 * the color writes are routed through updateData on the shape built by getShape3D.
	 */
	public void updateGeometry() {
		((GeometryArray)m_Shape.getGeometry()).updateData( new GeometryUpdater() {
			public void updateData(Geometry geometry) {
				updateColors();
			}
		});
	}

	/**
	 * Creates a Shape3D-Object with the current selection.
	 * 
	 * @param color
	 *            the color, the selection should have
	 * @return the Shape3D-Object with the current selection
	 */
	public Shape3D getSelectionShape3D(Color color) {
		Shape3D selectionShape3D = null;
		GeometryArray array  = createSelectionGeometryInfo();
		if (array == null)
			return null;
		// The 0 to 255 color channels are scaled to 0 to 1 floats, so 255 becomes 1.0, and the
		// points are drawn five pixels wide.
		selectionShape3D = new Shape3D(array, createPointAppearance(color.getRed() / 255f, color.getGreen() / 255f, 
				color.getBlue() / 255f, 5f));
		selectionShape3D.setCapability(18); 
		selectionShape3D.setCapability(14); 
		selectionShape3D.setCapability(19); 
		selectionShape3D.setCapability(15); 
		selectionShape3D.setCapability(12); 
		selectionShape3D.setCapability(13); 
		return selectionShape3D;
	}
	
	/**
	 * Without a selection, each triangle corner of the full index list becomes one point, so
	 * shared vertices repeat and disabled triangles are included. With a selection, each selected
	 * index gives one point, without checking the disabled flags.
	 */
	public GeometryArray createSelectionGeometryInfo() {
		GeometryArray geometryInfo = null;
		Point3f nodesInSelection[] = null;
		if (m_SelectionIndices == null) {
			nodesInSelection = new Point3f[m_Indices.length];
			for (int i=0; i<m_Indices.length; i++) {
				nodesInSelection[i] = m_Nodes[m_Indices[i]];
			}
		} else {
			nodesInSelection = new Point3f[m_SelectionIndices.length];
			for (int i=0; i<m_SelectionIndices.length; i++) {
				nodesInSelection[i] = m_Nodes[m_SelectionIndices[i]];
			}
		}
		geometryInfo = new PointArray(nodesInSelection.length, PointArray.COORDINATES);
		((PointArray)geometryInfo).setCoordinates(0, nodesInSelection);
		return geometryInfo;
	}
	
	/**
	 * The points get one flat color from ColoringAttributes and are drawn with antialiasing.
	 */
	private Appearance createPointAppearance(float r, float g, float b, float pointSize) {
		Appearance pointAppearance = new Appearance();
		PointAttributes pa = new PointAttributes();
		pa.setPointSize(pointSize);
		pa.setPointAntialiasingEnable(true);
		pointAppearance.setPointAttributes(pa);
		ColoringAttributes caRedPoint = new ColoringAttributes();
		caRedPoint.setColor(r, g, b);
		pointAppearance.setColoringAttributes(caRedPoint);
		return pointAppearance;
	}

	public void removeSinglePoints(Point3d[] points) {
		
	}

	
}
