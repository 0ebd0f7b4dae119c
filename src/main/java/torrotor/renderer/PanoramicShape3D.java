/*
 * Builds a translucent Java 3D surface and a matching wireframe from a grid of points held as a
 * list of slices, each slice a list of Vec3 arrays. The constructor or setValues copies the
 * points, color, value range and volume size from a PanoramicShapeAttr and then calls
 * createPlan3DArray. That method sizes the float buffers from getCoordsCount, fills them in
 * updateCoordinatesPlan3D, and wraps them in one by-reference QuadArray that both shapes share.
 * Only every twentieth slice and every twentieth point of a slice are sampled, giving one quad per
 * sample. clearData drops the geometry and buffers, so the next rebuild allocates fresh arrays.
 */
package torrotor.renderer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.ui.Vec3;

public class PanoramicShape3D {

	private Shape3D m_Plane;
	private Shape3D m_WireFrame;
	private Geometry m_PlaneGeometry;
	private Color m_Color;
	/**
	 * Slices of the surface; for each point array only element 0 is read when quads are built.
	 */
	private ArrayList<ArrayList<Vec3[]>> m_PlanePoints;
	private int m_Min;
	private int m_Max;
	private int m_Height;
	private int m_Width;
	private double m_DataDim;
	/**
	 * Vertex count handed to the QuadArray, equal to twelve times the quad count from
	 * getCoordsCount; allocatePlan3DArray also compares against it to decide whether the buffers
	 * must grow.
	 */
	private int m_CoordCnt;
	private int m_CoordsBufferLength;
	/**
	 * The three buffers are bound by reference into the QuadArray; each quad takes four vertices
	 * of three floats, written at the same offset in all three.
	 */
	private float m_Colors[];
	private float m_Coords[];
	private float m_Normals[];
	private int m_sizeX;
	private int m_sizeY;
	private int m_sizeZ;
	private double m_pixelSize;
	/**
	 * Sampling strides: slices are taken 20 apart and points 20 apart. getCoordsCount must step
	 * the same way as the fill loop, or the buffer size will not match what is written.
	 */
	private final int m_VStep = 20;
	private final int m_HStep = 20;
	
	public final static boolean bDebug = false;

	/**
	 * Konstruktor ktory inicjalizuje pola jego klasy
	 * 
	 * @param atr
	 */
	public PanoramicShape3D(PanoramicShapeAttr atr) {
		m_PlanePoints = atr.getPlane3D();
		m_Color = atr.getColor();
		m_Min = atr.getMin();
		m_Max = atr.getMax();
		m_Height = m_Max - m_Min;
		m_sizeX = atr.getSizeX();
		m_sizeY = atr.getSizeY();
		m_sizeZ = atr.getSizeZ();
		m_pixelSize = atr.getPixelSize();
		// When there is no first slice, m_Width keeps its previous value, which is zero on
		// construction.
		if (!m_PlanePoints.isEmpty() && m_PlanePoints.get(0) != null)
			m_Width = m_PlanePoints.get(0).size();
		m_DataDim = atr.getDataDimension();
		m_Plane = new Shape3D();
		// Geometry read/write is needed so createPlan3DArray can swap the QuadArray after the
		// shape is built.
		m_Plane.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		m_Plane.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		m_Plane.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		m_Plane.setAppearance(createAppearence());
		m_Plane.setPickable(false);

		m_WireFrame = new Shape3D();
		m_WireFrame.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		m_WireFrame.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		m_WireFrame.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		m_WireFrame.setAppearance(createAppearenceWireFrame());
		m_WireFrame.setPickable(false);

		createPlan3DArray();
	}
/**
 * tworzy Apearance dla ksztaltu trojwymiarowego plaszczyzny
 * @return
 */
	public Appearance createAppearence() {
		Appearance app = new Appearance();
		PolygonAttributes polyAttrbutes = new PolygonAttributes();
		// Culling is off and back-face normals are flipped, so the surface is lit from both sides.
		polyAttrbutes.setCullFace(PolygonAttributes.CULL_NONE);
		polyAttrbutes.setBackFaceNormalFlip(true);
		polyAttrbutes.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		app.setPolygonAttributes(polyAttrbutes);

		Material mat = new Material();
		mat.setAmbientColor(0.1f, 0.6f, 0.1f);
		mat.setDiffuseColor(0.99f, 0.0f, 0.0f);
		mat.setSpecularColor(1.0f, 1.0f, 1.0f);
		mat.setEmissiveColor(0.1f, 0.6f, 0.1f);
		mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
		mat.setShininess(20);
		mat.setLightingEnable(true);

		app.setMaterial(mat);
		if (true) {
			TransparencyAttributes trAtr = new TransparencyAttributes();
			trAtr.setTransparency(0.75f);
			trAtr.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
			trAtr.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE);
			trAtr.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
			// SCREEN_DOOR stipples pixels at 0.75 transparency instead of blending them.
			trAtr.setTransparencyMode(TransparencyAttributes.SCREEN_DOOR);
			app.setTransparencyAttributes(trAtr);
		}
		return app;
	}

	public Appearance createAppearenceWireFrame() {
		Appearance app = new Appearance();
		PolygonAttributes polyAttrbutes = new PolygonAttributes();
		polyAttrbutes.setCullFace(PolygonAttributes.CULL_NONE);
		polyAttrbutes.setBackFaceNormalFlip(true);
		// Line mode draws the shared quads as edges; the negative offset moves the line depth
		// forward so the filled surface drawn from the same quads does not hide them.
		polyAttrbutes.setPolygonMode(PolygonAttributes.POLYGON_LINE);
		polyAttrbutes.setPolygonOffset(-1);
		app.setPolygonAttributes(polyAttrbutes);

		Material mat = new Material();
		mat.setAmbientColor(0.5f, 0.5f, 0.5f);
		mat.setDiffuseColor(0.5f, 0.5f, 0.5f);
		mat.setSpecularColor(1.0f, 1.0f, 1.0f);
		mat.setEmissiveColor(0.8f, 0.8f, 0.8f);
		mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
		mat.setShininess(0);
		mat.setLightingEnable(true);

		app.setMaterial(mat);
		if (true) {
			TransparencyAttributes trAtr = new TransparencyAttributes();
			trAtr.setTransparency(0.5f);
			trAtr.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
			trAtr.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
			app.setTransparencyAttributes(trAtr);
		}
		return app;
	}

	/**
	 * Funkcja zwracajaca przekroj 3D
	 */
	public Shape3D getShape() {
		return m_Plane;
	}

	public Shape3D getShapeWireFrame() {
		return m_WireFrame;
	}

	public void clearData(){
		System.out.println("PanoramicShape3D::clearData()");
		m_Plane.removeAllGeometries();
		m_WireFrame.removeAllGeometries();
		// With the buffers null, the next allocatePlan3DArray always reallocates; m_CoordCnt is
		// kept.
		m_CoordsBufferLength = 0;
		m_Colors = null;
		m_Coords = null;
		m_Normals = null;
		m_PlaneGeometry = null;
	}
	
	/**
	 * The argument is only checked for size; the quad count comes from m_PlanePoints. Example: 3
	 * quads give m_CoordCnt 36, m_Coords 432 floats, and m_Colors and m_Normals 108 each, which is
	 * the three floats per vertex a 36-vertex QuadArray reads; only the first 36 of each are
	 * written.
	 */
	public void allocatePlan3DArray(ArrayList<ArrayList<Vec3[]>> plan3d){
		if(plan3d == null || plan3d.size() <= 1 || plan3d.get(0) == null)
			return; 
		int cnt = getCoordsCount();
		// New arrays are made only when the count grows or a buffer is null. Otherwise the old
		// arrays are zeroed, so anything not rewritten stays at the origin with zero normal and
		// black color.
		if((cnt * 3 * 4) > m_CoordCnt || m_Coords == null || m_Colors == null || m_Normals == null){
			m_CoordCnt = cnt * 3 * 4;
			m_Colors = null;
			m_Coords = null;
			m_Normals = null;
			
			m_Coords = new float[m_CoordCnt * 3 * 4];
			m_Colors = new float[m_CoordCnt * 3];
			m_Normals = new float[m_CoordCnt * 3];
			
		}else{
			// In this branch the arrays may be longer than the new m_CoordCnt needs.
			m_CoordCnt = cnt * 3 * 4;
			Arrays.fill(m_Colors, 0);
			Arrays.fill(m_Coords, 0);
			Arrays.fill(m_Normals, 0);
			
		}
		
	}
	
	public void createPlan3DArray(){
		if (m_PlanePoints == null || m_PlanePoints.size() <= 1 || m_PlanePoints.get(0) == null) return;
		
		allocatePlan3DArray(m_PlanePoints);
		
		updateCoordinatesPlan3D();
	    
	    // Both shapes hold the same QuadArray, so it is taken out of each before the rebuilt one
	    // goes in at index 0 of both.
	    m_Plane.removeGeometry(m_PlaneGeometry);
	    m_WireFrame.removeGeometry(m_PlaneGeometry);
	    
	    m_PlaneGeometry = createGeometryPlan3D();
	    m_Plane.insertGeometry(m_PlaneGeometry, 0);
	    m_WireFrame.insertGeometry(m_PlaneGeometry, 0);
	    
	}
	
	private Geometry createGeometryPlan3D(){

		final int fmt = QuadArray.COORDINATES | QuadArray.NORMALS
		        | QuadArray.COLOR_3 | QuadArray.BY_REFERENCE;

		// With BY_REFERENCE the QuadArray reads straight from the three arrays, which must hold at
		// least 3 * m_CoordCnt floats each.
		QuadArray quads = new QuadArray(m_CoordCnt, fmt);
		quads.setCoordRefFloat(m_Coords);
		quads.setNormalRefFloat(m_Normals);
		quads.setColorRefFloat(m_Colors);

		
	    quads.setCapability(QuadArray.ALLOW_REF_DATA_WRITE);
	    quads.setCapability(QuadArray.ALLOW_COLOR_READ);
	    quads.setCapability(QuadArray.ALLOW_COLOR_WRITE);
	    quads.setCapability(QuadArray.ALLOW_TEXCOORD_WRITE);
	    quads.setCapability(QuadArray.ALLOW_REF_DATA_READ);

	    return quads;
	}

	/**
	 * Obliczanie normalnej do przeciecia
	 * 
	 * @param p0
	 * @param p1
	 * @param p2
	 * @return
	 */
	static Vector3f normal(Point3f p0, Point3f p1, Point3f p2) {

		// Returns the unit normal of (p1 - p0) x (p2 - p0) by the right-hand rule. Collinear
		// points give a zero cross product, which cannot be scaled to unit length.
		Vector3f ux = new Vector3f(p1);
		Vector3f uy = new Vector3f(p2);
		Vector3f p = new Vector3f(p0);
		ux.sub(p);
		uy.sub(p);

		Vector3f norm = new Vector3f();
		norm.cross(ux, uy);
		norm.normalize();

		return norm;
	}

	static Vector3f normal(Point3d p0, Point3d p1, Point3d p2) {

		// Same as the float version; the double coordinates are narrowed to float by the Vector3f
		// constructor.
		Vector3f ux = new Vector3f(p1);
		Vector3f uy = new Vector3f(p2);
		Vector3f p = new Vector3f(p0);
		ux.sub(p);
		uy.sub(p);

		Vector3f norm = new Vector3f();
		norm.cross(ux, uy);
		norm.normalize();

		return norm;
	}

	public static Vector3f normal(Point3f[] p, int i0, int i1, int i2) {
		return normal(p[i0], p[i1], p[i2]);
	}

	public static Vector3f normal(Point3d[] p, int i0, int i1, int i2) {
		return normal(p[i0], p[i1], p[i2]);
	}

	/**
	 * Jezeli nie jest wartosc tam przypisuje punkt i-ty
	 * 
	 * @param p
	 * @param i
	 * @param indices
	 * @param ip
	 * @param ix
	 * @param iy
	 * @param iz
	 * @return
	 */
	static int addIndex(Point3f p, int i, int[] indices, Point3f[] ip, int ix,
	        int iy, int iz) {
		// Compares references, not equals. Returns i advanced by three when the triple is
		// appended, else unchanged.
		if (ip[ix] != p && ip[iy] != p && ip[iz] != p) {
			indices[i++] = ix;
			indices[i++] = iy;
			indices[i++] = iz;
		}

		return i;
	}

	/**
	 * Uaktualnia zmienne
	 * 
	 * @param pa
	 */
	public void setValues(PanoramicShapeAttr pa) {
		// Same field copy as the constructor, followed by a full rebuild; the appearances are
		// kept.
		m_PlanePoints = pa.getPlane3D();
		m_Color = pa.getColor();
		m_Min = pa.getMin();
		m_Max = pa.getMax();
		m_Height = m_Max - m_Min;
		m_sizeX = pa.getSizeX();
		m_sizeY = pa.getSizeY();
		m_sizeZ = pa.getSizeZ();
		m_pixelSize = pa.getPixelSize();
		if (!m_PlanePoints.isEmpty() && m_PlanePoints.get(0) != null)
			m_Width = m_PlanePoints.get(0).size();
		m_DataDim = pa.getDataDimension();
		createPlan3DArray();

	}
	
	private Vector3f normVal(Point3f p0, Point3f p1, Point3f p2) {
		float[] m_Coord0 = new float[3];
		float[] m_Coord1 = new float[3];
		float[] m_Coord2 = new float[3];  
		p0.get(m_Coord0);
		p1.get(m_Coord1);
		p2.get(m_Coord2); 
		Vector3f vecX = new Vector3f(m_Coord1[0] - m_Coord0[0], m_Coord1[1] - m_Coord0[1], m_Coord1[2] - m_Coord0[2] );
		Vector3f vecY = new Vector3f(m_Coord2[0] - m_Coord0[0], m_Coord2[1] - m_Coord0[1], m_Coord2[2] - m_Coord0[2] );
		// Cross product (p1 - p0) x (p2 - p0), left at its raw length.
		vecY.cross(vecX, vecY);
		return vecY;
	}
	
	private void updateQuad(int index0, final Vec3 p1, final Vec3 p2, final Vec3 p3, final Vec3 p4 ){
		int i = index0;
		// Vertices go in the order p2, p4, p3, p1.
		m_Coords[i++] = (float)p2.x;
		m_Coords[i++] = (float)p2.y;
		m_Coords[i++] = (float)p2.z;
		
		m_Coords[i++] = (float)p4.x;
		m_Coords[i++] = (float)p4.y;
		m_Coords[i++] = (float)p4.z;
		
		m_Coords[i++] = (float)p3.x;
		m_Coords[i++] = (float)p3.y;
		m_Coords[i++] = (float)p3.z;
		
		m_Coords[i++] = (float)p1.x;
		m_Coords[i++] = (float)p1.y;
		m_Coords[i++] = (float)p1.z;
		
		Vector3f z = new Vector3f((float)(p1.x - p2.x), (float)(p1.y - p2.y), (float)(p1.z - p2.z));
		Vector3f x = new Vector3f((float)(p3.x - p4.x), (float)(p3.y - p4.y), (float)(p3.z - p4.z));
		// z.normalize(x) sets z to x scaled to unit length, so the stored normal is the direction
		// from p4 to p3, and the p1 - p2 difference is dropped. Only three floats are written, at
		// index0.
		z.normalize(x);
		
		m_Normals[index0 + 0] = z.x; 			
		m_Normals[index0 + 1] = z.y; 			
		m_Normals[index0 + 2] = z.z; 			
	}
	
	private void updateCoordinatesPlan3D(){
		if(m_Coords == null || m_Normals == null)
			return;
		if(this.m_PlanePoints == null)
			return;
		if(m_Coords.length < 2 || m_Normals.length < 2)
			return;
		
	    int indx = 0;
	    int norm_indx = 0;
	    // With no color set, every vertex is black.
	    float[] rgb = m_Color != null ? m_Color.getRGBColorComponents(null) : new float[3];
	    
	    double m_min = (double)m_Min / m_DataDim;
	    double m_max = (double)m_Max / m_DataDim;
	    
	    double scale = 1.0/m_DataDim;
	     
	    final int size = this.m_PlanePoints.size();
	    if(size < 2)
	    	return;
	    final ArrayList<ArrayList<Vec3[]>> pp_3D = m_PlanePoints;
	    
	    // Combined with the flip below, a raw z maps to (m_sizeZ - m_Min - z) / m_DataDim.
	    // Example: sizeZ 100, min 10, max 60, dim 100, z 20: d = 0.5, 0.5 - 0.2 = 0.3, plus zoffs
	    // 0.4 gives 0.7.
	    double zoffs = scale * (m_sizeZ - m_Max);
	    
	    int vStep = m_VStep;
	    
	    for(int i = 0; i < size; i += vStep){
	    	// i is always below size here, so i1 = i. Example: size 41 gives the pairs (0,20),
	    	// (20,40) and (40,40); the last pair uses one slice twice, so its quads have zero
	    	// area.
	    	int i1 = i < size ? i : size - 1;
	    	int i2 = (i1 + vStep < size ? i1 + vStep : size - 1);
	    	ArrayList<Vec3[]> prev_slice = pp_3D.get(i1);
	    	ArrayList<Vec3[]> slice = pp_3D.get(i2);
	    	int prev_slice_size = prev_slice.size();
		    // Columns are limited to the shorter slice so both can be indexed.
		    int cSize = slice.size() < prev_slice_size ? slice.size() : prev_slice_size;
	    	
	    	if(prev_slice.isEmpty() || slice.isEmpty())
	    		continue;
	    	
	    	// The strip starts with the previous column at index 0. The first quad of each strip
	    	// therefore has both columns at index 0, collapses to a line and gets a zero cross
	    	// product, which is why normalize is guarded below.
	    	Vec3 m_bottom_right = prev_slice.get(0)[0].scale(scale);
	    	Vec3 m_right = slice.get(0)[0].scale(scale);
	    	
	    	double d = m_max - m_min;
	    	
	    	m_bottom_right.z = d - m_bottom_right.z;
	    	m_right.z = d - m_right.z;
	    	
	    	m_bottom_right = m_bottom_right.add(new Vec3(0, 0, zoffs));
	    	m_right = m_right.add(new Vec3(0, 0, zoffs));

	    	int hStep = m_HStep;
		    for(int j = 0; j < cSize; j += hStep){

		    	int j1 = j < cSize ? j : cSize - 1;
		    	
		    	Vec3 m_below= prev_slice.get(j1)[0].scale(scale);
		    	Vec3 bottom = slice.get(j1)[0].scale(scale);
		    	
		    	m_below.z = d - m_below.z;
		    	bottom.z = d - bottom.z;
		    	
		    	m_below = m_below.add(new Vec3(0, 0, zoffs));
		    	bottom = bottom.add(new Vec3(0, 0, zoffs));

		    	// quad spanning the previous sample pair and the current one
		    	m_Coords[indx++] = (float)m_right.x;
		    	m_Coords[indx++] = (float)m_right.y;
		    	m_Coords[indx++] = (float)m_right.z;
		    	
		    	m_Coords[indx++] = (float)bottom.x;
		    	m_Coords[indx++] = (float)bottom.y;
		    	m_Coords[indx++] = (float)bottom.z;
		    	
		    	m_Coords[indx++] = (float)m_below.x;
		    	m_Coords[indx++] = (float)m_below.y;
		    	m_Coords[indx++] = (float)m_below.z;
		    	
		    	m_Coords[indx++] = (float)m_bottom_right.x;
		    	m_Coords[indx++] = (float)m_bottom_right.y;
		    	m_Coords[indx++] = (float)m_bottom_right.z;
		    	
		    	Vector3f z = new Vector3f((float)(m_bottom_right.x - m_right.x),
		    							  (float)(m_bottom_right.y - m_right.y),
		    							  (float)(m_bottom_right.z - m_right.z));

		    	Vector3f x = new Vector3f((float)(m_below.x - bottom.x),
										  (float)(m_below.y - bottom.y),
										  (float)(m_below.z - bottom.z));

		    	// The stored normal is the cross product of the edge across the slices and the
		    	// edge along the column. The same normal and color are written for each of the
		    	// 4 vertices, one after another from the start of m_Normals and m_Colors.
		    	Vector3f y = new Vector3f((float)(bottom.x - m_right.x),
		    							  (float)(bottom.y - m_right.y),
		    							  (float)(bottom.z - m_right.z));
		    	z.cross(z, y);
		    	if (z.lengthSquared() > 0)
		    		z.normalize();
		    	
		    	for (int v = 0; v < 4; ++v) {
		    		m_Colors[norm_indx] = rgb[0];
		    		m_Normals[norm_indx++] = z.x;
		    		m_Colors[norm_indx] = rgb[1];
		    		m_Normals[norm_indx++] = z.y;
		    		m_Colors[norm_indx] = rgb[2];
		    		m_Normals[norm_indx++] = z.z;
		    	}

		        // The current column becomes the previous one for the next quad in the strip.
		        m_right = bottom;
		        m_bottom_right = m_below;
		        
		        // The shortened step makes j land exactly on cSize, which ends the loop. Example:
		        // cSize 45 emits columns 0, 20 and 40, then j goes to 45.
		        if(j + hStep > cSize){
		        	hStep = cSize - j;
		        }
		    }
	    }

	}
	
	/**
	 * Counts quads with the same strides as the fill loop, but from the size of slice i1 alone.
	 * Since cSize is never larger and empty pairs are skipped, the fill writes no more quads than
	 * are counted.
	 */
	private int getCoordsCount(){
		if(m_PlanePoints == null)
			return 0;
		
		int cnt = 0;
		int size = m_PlanePoints.size();
		for(int i = 0; i < size; i += m_VStep){
	    	int i1 = i < size ? i : size - 1;
	    	int slice_size = m_PlanePoints.get(i1).size();
	    	int hStep = m_HStep;
		    for(int j = 0; j < slice_size; j += hStep){
		    	++cnt;
				if(j + m_HStep > slice_size){
		    		hStep = slice_size - j;
		    	}
		    }
	    }
		return cnt;
	}
}
