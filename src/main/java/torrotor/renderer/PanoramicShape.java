/*
 * Builds a Java3D triangle surface along a spline. Each spline entry gives a base point and a
 * direction, and the edge between offsets m_Min and m_Max along that direction, scaled by the data
 * dimension, is joined to the previous entry's edge by two triangles. Each triangle is emitted
 * twice with opposite winding. Coordinates, normals and colors live in float arrays that a
 * by-reference TriangleArray reads directly, so updateCoordinates rewrites them in place and
 * updateGeometry runs it inside Java3D's GeometryUpdater. setValues rebuilds only when the spline
 * points differ from its stored copy.
 */
package torrotor.renderer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.ui.Vec3;

/*
 * surface shape for the panoramic trajectory in 3D view
 * 
 */

public class PanoramicShape {
	private Shape3D m_Plane;
	private Color m_Color;
	private ArrayList<Vec3[]> m_SplinePoints;
	/**
	 * Copy of the points last accepted by setValues. It is null until the first call, so that call
	 * always rebuilds.
	 */
	private ArrayList<Vec3[]> m_PrevSplinePoints;

	private int m_Min;
	private int m_Max;	

	private double m_DataDim;


	/**
	 * Vertex count of the TriangleArray, 36 per spline segment, so 3 points give 72; each float
	 * array is three times this long.
	 */
	private int m_CoordCnt;
	private float[] m_Colors;
	private float[] m_Coords;
	private float[] m_Normals;
	
	private final boolean bDebug = false;

	
	/*
	 * Java3D appearence for the trajectory in 3D
	 * attributes
	 */
	public Appearance createAppearence() {
		// Screen-door transparency 0.3, no culling and back-face normal flip make both sides of
		// the band visible and lit. The capability bits let transparency and material colors
		// change after the appearance is live.
		Appearance appearance = new Appearance();
		TransparencyAttributes trans = new TransparencyAttributes();
		trans.setTransparency((float) 0.3);
		trans.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
		trans.setCapability(TransparencyAttributes.ALLOW_MODE_READ);
		trans.setCapability(TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE);
		trans.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		trans.setTransparencyMode(TransparencyAttributes.SCREEN_DOOR);
		// 1.0 - completed invisible, 0.0 - completed opaque
		PolygonAttributes polyAttri = new PolygonAttributes();
		polyAttri.setCullFace(PolygonAttributes.CULL_NONE); 
		polyAttri.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		polyAttri.setBackFaceNormalFlip(true);
		appearance.setPolygonAttributes(polyAttri);
        Material material = new Material();
        material.setAmbientColor(0.05f, 0.3f, 0.05f); 
        material.setDiffuseColor(0.495f, 0, 0); 
        material.setSpecularColor(0.5f, 0.5f, 0.5f); 
        material.setEmissiveColor(0.05f, 0.3f, 0.05f); 		
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        material.setShininess(20.0f); 
        material.setLightingEnable(true);
        appearance.setMaterial(material);		
		appearance.setTransparencyAttributes(trans);

		return appearance;
	}

	public PanoramicShape(PanoramicShapeAttr attributes) {
		m_Color       = attributes.getColor();
		m_SplinePoints   = attributes.getSplinePoints();


		m_Min         = attributes.getMin();
		m_Max         = attributes.getMax();
		m_DataDim     = attributes.getDataDimension();

		boolean bDirect3d = false;
		String rendOption = System.getProperty("j3d.rend");
		if(rendOption!=null){
			if(rendOption.toLowerCase().equals("d3d")){
				bDirect3d = true;
			}
		}
		m_Plane = new Shape3D();

		m_Plane.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		m_Plane.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		if(!bDebug){ 
			m_Plane.setPickable(false); 
		}else{      
			m_Plane.setPickable(true); 
		}


		m_Plane.setAppearance(createAppearence());
		// With two or more points the arrays are sized and filled. With exactly one point the
		// count is 0, createGeometry returns null and the shape stays without geometry, as it does
		// for a null or empty list.
		if(m_SplinePoints!=null)
		{
			if (m_SplinePoints.size() > 0) {
				m_CoordCnt = 4*(m_SplinePoints.size()-1)*3*3;

				m_Colors = new float[m_CoordCnt * 3];
				m_Coords = new float[m_CoordCnt * 3];
				m_Normals = new float[m_CoordCnt * 3];

				Geometry geom = createGeometry();

				if (geom != null) {
					m_Plane.setGeometry(geom);

					float tmp[] = new float[4];
					tmp = m_Color.getComponents(tmp);

					// The geometry references m_Colors directly, so these writes reach it without
					// another set call. The first vertex is white and all other vertices take the
					// attribute color's RGB.
					for(int i=0; i<m_Colors.length; i+=3){
						float[] col;

						if(i==0){
							col = Color.WHITE.getComponents(new float[4]);
						} else {
							col = attributes.getColor().getComponents(new float[4]);
						}

						m_Colors[i]   = col[0];
						m_Colors[i+1] = col[1];
						m_Colors[i+2] = col[2];
					}
				}
			}
		}
	}

	public Shape3D getShape() {
		return m_Plane;
	}

	private Geometry createGeometry() {
		TriangleArray tr = null;

		// Below three vertices no triangle fits, so null is returned and the callers skip
		// setGeometry.
		if(m_CoordCnt>2){
			updateCoordinates();

			// BY_REFERENCE makes the array read m_Coords, m_Normals and m_Colors without copying
			// them. ALLOW_REF_DATA_WRITE is what permits updateData on them once the shape is
			// live.
			tr = new TriangleArray(m_CoordCnt, TriangleArray.COORDINATES | TriangleArray.NORMALS | TriangleArray.COLOR_3 | TriangleArray.BY_REFERENCE);

			tr.setCoordRefFloat(m_Coords);

			tr.setNormalRefFloat(m_Normals);
			tr.setColorRefFloat(m_Colors);

			tr.setCapability(TriangleArray.ALLOW_REF_DATA_WRITE);
			tr.setCapability(TriangleArray.ALLOW_COLOR_WRITE);
			tr.setCapability(TriangleArray.ALLOW_TEXCOORD_WRITE);
		}

		return tr;
	}

	private void updateCoordinates() {
		int iNormals = 0;
		// iNormals fills the first copy of the triangles from index 0 and iCoords fills the second
		// from m_CoordCnt/2, 18 floats each per segment. With 3 points m_CoordCnt is 72, so the
		// copies start at 0 and 36.
		int iCoords = m_CoordCnt/2;
		try {
			Vec3 p1Down = null;
			Vec3 p0Down = null;
			Vec3 p0Normal = new Vec3();
			Vec3 p1Normal = new Vec3();

			// m_Min 10, m_Max 50 and m_DataDim 100 place the edge from 0.1 to 0.5 along the unit
			// direction, starting at the base point scaled by 1/100.
			double slMin = m_Min/m_DataDim;
			double slMax = m_Max/m_DataDim;

			double szFactor = 1/m_DataDim;

			for(int i=0; i<m_SplinePoints.size(); i++){
				Vec3[] slice = m_SplinePoints.get(i);

				Vec3 p0 = slice[0];
				// The direction is slice[2] minus slice[0], scaled to unit length.
				Vec3 normal = slice[2].sub(p0);
				double l = Math.sqrt(normal.x*normal.x + normal.y*normal.y + normal.z*normal.z); 
				normal.x /= l; normal.y /= l; normal.z /= l;
				p0 = p0.scale(szFactor);

				// The first entry only sets the previous edge; each later one closes a quad, so n
				// entries give n-1 quads.
				if(i==0){
					p0Down = p0.add(normal.scale(slMin));
					p1Down = p0.add(normal.scale(slMax));
				} else {
					Vec3 p0Up = p0.add(normal.scale(slMin));
					Vec3 p1Up = p0.add(normal.scale(slMax));
				 
					Vector3f p01Normal = new Vector3f(
							(float)(p0Down.x-p1Down.x),
							(float)(p0Down.y-p1Down.y),
							(float)(p0Down.z-p1Down.z));
					Vector3f p10Normal = new Vector3f(
							(float)(p0Up.x-p1Up.x),
							(float)(p0Up.y-p1Up.y),
							(float)(p0Up.z-p1Up.z)); 
					// The face normal is the cross product of the previous and current edges,
					// normalized; it is written into m_Normals for every vertex of the segment.
					p01Normal.cross(p01Normal, p10Normal);
					p01Normal.scale(1/p01Normal.length());
					
					// Normals are written before the coordinate writes advance iNormals and
					// iCoords, so they cover the six vertices of this segment in both copies.
					for(int k=0; k<18; k+=3){
						m_Normals[iNormals+k]   = p01Normal.x;
						m_Normals[iNormals+k+1] = p01Normal.y;
						m_Normals[iNormals+k+2] = p01Normal.z;
						m_Normals[iCoords+k]    = p01Normal.x;
						m_Normals[iCoords+k+1]  = p01Normal.y;
						m_Normals[iCoords+k+2]  = p01Normal.z;
					}

					// each segment quad as two triangles, written into both halves
					// of m_Coords with opposite winding order
					m_Coords[iCoords++] = (float)p1Down.x;
					m_Coords[iCoords++] = (float)p1Down.y;
					m_Coords[iCoords++] = (float)p1Down.z;

					m_Coords[iCoords++] = (float)p1Up.x;
					m_Coords[iCoords++] = (float)p1Up.y;
					m_Coords[iCoords++] = (float)p1Up.z;

					m_Coords[iCoords++] = (float)p0Up.x;
					m_Coords[iCoords++] = (float)p0Up.y;
					m_Coords[iCoords++] = (float)p0Up.z;



					m_Coords[iNormals++] = (float)p1Down.x;
					m_Coords[iNormals++] = (float)p1Down.y;
					m_Coords[iNormals++] = (float)p1Down.z;

					m_Coords[iNormals++] = (float)p0Up.x;
					m_Coords[iNormals++] = (float)p0Up.y;
					m_Coords[iNormals++] = (float)p0Up.z;

					m_Coords[iNormals++] = (float)p1Up.x;
					m_Coords[iNormals++] = (float)p1Up.y;
					m_Coords[iNormals++] = (float)p1Up.z;



					m_Coords[iCoords++] = (float)p1Down.x;
					m_Coords[iCoords++] = (float)p1Down.y;
					m_Coords[iCoords++] = (float)p1Down.z;

					m_Coords[iCoords++] = (float)p0Up.x;
					m_Coords[iCoords++] = (float)p0Up.y;
					m_Coords[iCoords++] = (float)p0Up.z;

					m_Coords[iCoords++] = (float)p0Down.x;
					m_Coords[iCoords++] = (float)p0Down.y;
					m_Coords[iCoords++] = (float)p0Down.z;



					m_Coords[iNormals++] = (float)p1Down.x;
					m_Coords[iNormals++] = (float)p1Down.y;
					m_Coords[iNormals++] = (float)p1Down.z;

					m_Coords[iNormals++] = (float)p0Down.x;
					m_Coords[iNormals++] = (float)p0Down.y;
					m_Coords[iNormals++] = (float)p0Down.z;

					m_Coords[iNormals++] = (float)p0Up.x;
					m_Coords[iNormals++] = (float)p0Up.y;
					m_Coords[iNormals++] = (float)p0Up.z;

					p1Down = p1Up;
					p0Down = p0Up;
				}
			}
		} catch (Exception e){
			// Any exception, such as a slice shorter than three points, is printed and ends the
			// fill with the arrays partly written.
			System.out.println("PanoramicShape::updateCoordinates() exception: "+e);
		}
	}

	public void setValues(PanoramicShapeAttr attributes) {
		m_SplinePoints = attributes.getSplinePoints();
		if (m_SplinePoints == null) {
			return;
		}
		// skip the update if the spline points did not change
		boolean bSkipChange = false;
		// Only the points are compared, entry by entry with Arrays.deepEquals. A change of min,
		// max, color or dimension alone, with identical points, is skipped as well.
		if (m_PrevSplinePoints != null && m_PrevSplinePoints.size() > 0) {
			if (m_PrevSplinePoints.size() == m_SplinePoints.size()){
				bSkipChange = true;
				int idx = 0;
				for (Vec3[] p : m_SplinePoints){
					if(!Arrays.deepEquals(p, m_PrevSplinePoints.get(idx++))){
						bSkipChange = false;
						break;
					}
				}
			}
		}

		if(bSkipChange)
			return;
		
		// The snapshot is stored before the size check below, so a one-point list is remembered
		// even though no geometry is built from it.
		m_PrevSplinePoints = new ArrayList<Vec3[]>(m_SplinePoints.size());
		for (Vec3[] p : m_SplinePoints){
			Vec3[] prev_p = new Vec3[p.length];
			int idx = 0;
			for(Vec3 v: p){
				prev_p[idx++] = new Vec3(v); 
			}
				

			m_PrevSplinePoints.add(prev_p);
		} 

		m_Min         = attributes.getMin();
		m_Max         = attributes.getMax();
		m_Color       = attributes.getColor();
		m_DataDim     = attributes.getDataDimension();


			if(m_SplinePoints!=null)
			{
				// Unlike the constructor, this requires two points; with fewer, the old arrays and
				// geometry are kept.
				if (m_SplinePoints.size() > 1) {
					m_CoordCnt = 4*(m_SplinePoints.size()-1)*3*3;

					m_Colors = new float[m_CoordCnt * 3];
					m_Coords = new float[m_CoordCnt * 3];
					m_Normals = new float[m_CoordCnt * 3];

					Geometry geom = createGeometry();

					if (geom != null) {
						m_Plane.setGeometry(geom);

						float tmp[] = m_Color.getComponents(new float[4]);

						for(int i=0; i<m_Colors.length; i+=3){
							float[] col;

							if(i==0){
								col = Color.WHITE.getComponents(new float[4]);
							} else {
								col = attributes.getColor().getComponents(new float[4]);
							}

							m_Colors[i]   = col[0];
							m_Colors[i+1] = col[1];
							m_Colors[i+2] = col[2];
						}
					}
				}
			}


		// Runs updateCoordinates inside updateData, as Java3D requires for by-reference data of
		// live geometry. After a rebuild it rewrites the values createGeometry already wrote.
		updateGeometry();
	}



	/**
	 * Returns the unnormalized cross product of p1 - p0 and p2 - p0, which is perpendicular to the
	 * triangle p0, p1, p2 and has a length of twice its area.
	 */
	private Vector3f normVal(Point3f p0, Point3f p1, Point3f p2){
		float[] p0Coord = new float[3];
		float[] p1Coord = new float[3];
		float[] p2Coord = new float[3];
		p0.get(p0Coord);
		p1.get(p1Coord);
		p2.get(p2Coord);
		Vector3f p01Normal = new Vector3f(
				p1Coord[0]-p0Coord[0],
				p1Coord[1]-p0Coord[1],
				p1Coord[2]-p0Coord[2]);
		Vector3f p02Normal = new Vector3f(
				p2Coord[0]-p0Coord[0],
				p2Coord[1]-p0Coord[1],
				p2Coord[2]-p0Coord[2]);
		p02Normal.cross(p01Normal, p02Normal);

		return p02Normal;
	}

	public void updateGeometry() {
		GeometryArray tr1 = (GeometryArray) m_Plane.getGeometry();
		if (tr1 != null) {
			tr1.updateData(new GeometryUpdater() {
				@Override
				public void updateData(Geometry geo) {
					updateCoordinates();
					if(bDebug)
						System.out.println("updateCoordinates==============");
				}
			});
		}
	}



}
