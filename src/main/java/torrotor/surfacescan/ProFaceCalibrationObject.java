/*
 * Wraps a calibration object as a surface model. Its drawable geometry comes from the STL-built
 * shape and its point set comes from the XYZ data. getShape3D and getSelectionShape3D both take
 * the shape from the STL object and attach a newly built appearance. The mesh, index, normal,
 * texture, grid and cut members return null, zero or false, or do nothing. Callers therefore reach
 * the geometry only through the Shape3D and the point list.
 */
package torrotor.surfacescan;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import torrotor.renderer.STLObjectJ3D;
import torrotor.renderer.XYZObjectJ3D;

import sellemex.types.SurfaceModel;

// Surface model of the ProFace calibration object, built from STL shape data and XYZ point data.
public class ProFaceCalibrationObject extends SurfaceModel
{
	STLObjectJ3D m_STL;
	XYZObjectJ3D m_XYZ;
	Color 		 m_Color;
	
	/**
	 * The shape and the point object are built from the same color. m_UseColorMap is cleared,
	 * which matches getShowColorMap returning false and the LUT overload of getShape3D returning
	 * null.
	 */
	public ProFaceCalibrationObject(byte[] _BRepData, byte[] _MetaData, Color _Color) 
	{
		m_STL = new STLObjectJ3D(_BRepData, _Color);
		m_XYZ = new XYZObjectJ3D(_MetaData, new Color3f(_Color));
		m_Color = _Color;
		m_UseColorMap = false;
	}
	public String getModelType() 		 { return "ProFace Calibration Object"; }
	@Override
	public boolean isCBVTSnapshot() 		 { return false; }
	public int getImageID() 				 { return m_ImageID; }
	public void setImageID(int _ID) 		 { m_ImageID = _ID; }
	public Matrix4d getResetOffset() 		 { return m_ResetOffset; }
	public void setResetOffset(Matrix4d _M)  { m_ResetOffset = _M; }
	public Point3d[] getMesh() 				 { return null; }
	public int[] getIndices() 				 { return null; }	
	public Vector3f[] getNormals() 			 { return null; }
	public boolean getTextureSupport() 		 { return false; }
	public BufferedImage getTexture() 		 { return null; }
	public Shape3D getShape3D() 
	{
		// The selection color replaces the object color only while selection is active. m_Fill
		// chooses filled or wireframe polygons, and a new Appearance is built on every call.
		Appearance ApP = createAppearance(m_IsSelectionActive ? m_SelectionColor : m_Color, m_Fill);
		Shape3D S3D = m_STL.getShape();
		S3D.setAppearance(ApP);
		return S3D;
	}
	public Shape3D getShape3D(Color3f[] _LUT) 				{ return null; }
	public Appearance getAppearance() 
	{
		return createAppearance(m_IsSelectionActive ? m_SelectionColor : m_Color, m_Fill);
	}
	public boolean getShowColorMap() 		   { return false; }
	public void setIsSelectionActive(boolean b){ m_IsSelectionActive = b; }
	public boolean isSelectionActive() 	   	   { return m_IsSelectionActive; }
	public void setSelectionColor(Color c)     { m_SelectionColor = c; }
	public Color getSelectionColor()           { return m_SelectionColor; }
	public Point3d[] getPointsInSelection()    
	{ 
		// Each vertex is copied into a new Point3d, so changes to the returned array leave m_XYZ
		// untouched.
		Point3d[] P3d = new Point3d[m_XYZ.getVertices().length];
		for (int i = 0; i < m_XYZ.getVertices().length; i++)
		{
			P3d[i] = new Point3d(m_XYZ.getVertices()[i]);
		}
		return P3d; // All points for THIS object
	}
	/**
	 * Point selection is not tracked here, so getPointsInSelection returns every point whatever is
	 * passed in.
	 */
	public void setPointsInSelection(int[] napp, boolean b) { }
	public void clearPointSelection() 		   { }
	public int[] getIndicesInSelection()       { return null; }
	public boolean getShowSelectionAsAppearance() { return true; }
	public boolean getSupportsROIOperations()  { return false; }
	
	/**
	 * Returns the same STL shape as getShape3D, colored with the given highlight regardless of the
	 * selection state.
	 */
	public Shape3D getSelectionShape3D(Color _Highlight)
	{
		Appearance ApP = createAppearance(_Highlight, m_Fill);
		Shape3D S3D = m_STL.getShape();
		S3D.setAppearance(ApP);
		return S3D;
	}

	@Override
	public void cutData(int[] napp) { }
	@Override
	public void resetCut() { }

	public Appearance createAppearance(Color _Color, boolean _FillMode)
	{
		Appearance ApP = new Appearance();
	    Material Mat = new Material();
	    float Col3f[] = new float[3];
	    // Each channel is scaled from 0–255 to 0–1, so a red of 128 gives about 0.502.
	    Col3f[0] = (float)_Color.getRed()   / 255.f;
	    Col3f[1] = (float)_Color.getGreen() / 255.f;
	    Col3f[2] = (float)_Color.getBlue()  / 255.f;
	    Color3f AmbientCol  = new Color3f(Col3f);
	    Color3f DiffuseCol  = new Color3f(Col3f);
	    // A white specular color with a low shininess of 2.5 spreads the highlight widely over the
	    // surface.
	    Color3f SpecularCol = new Color3f(1, 1, 1);
	    float shininess = 2.5f;
	    Mat.setShininess(shininess);
	    Mat.setAmbientColor(AmbientCol);
	    Mat.setDiffuseColor(DiffuseCol);
	    Mat.setSpecularColor(SpecularCol);
	    // These capabilities let the material's colors be read and changed after the appearance is
	    // live.
	    Mat.setCapability(Material.ALLOW_COMPONENT_READ);
	    Mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
	    ApP.setMaterial(Mat);
	   
	    PolygonAttributes PLA = new PolygonAttributes();
		// With no culling and flipped back-face normals, both sides of each triangle are drawn and
		// lit.
		PLA.setCullFace(PolygonAttributes.CULL_NONE);
		PLA.setBackFaceNormalFlip(true);
		PLA.setPolygonMode(_FillMode ? PolygonAttributes.POLYGON_FILL : PolygonAttributes.POLYGON_LINE);
		ApP.setPolygonAttributes(PLA);
		
		RenderingAttributes RA = new RenderingAttributes();
		// Any per-vertex colors in the geometry are ignored, so the material alone sets the color.
		RA.setIgnoreVertexColors(true);
		ApP.setRenderingAttributes(RA);
		
		ColoringAttributes CA = new ColoringAttributes();
		CA.setShadeModel(ColoringAttributes.NICEST);
		ApP.setColoringAttributes(CA);

		return ApP;
	}
	@Override
	public Point3f[] getMeshF() 
	{
		return null;
	}

	/**
	 * A grid size of zero signals that the model has no grid layout.
	 */
	public int getGridWidth() {
		return 0;
	}

	public int getGridHeight() {
		return 0;
	}
	@Override
	public boolean[] getDisabledTriangleArray() {
		return null;
	}
	@Override
	public void setDisabledTriangleArray(boolean[] value) {		
	}
	@Override
	public Point3f[] getNodes() {		
		return null;
	}
}
