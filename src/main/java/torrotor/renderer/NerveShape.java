/*
 * Builds a closed Java 3D tube along a smooth curve through a list of control points, for display
 * as one Shape3D. The constructor scales and flips the points, samples a Catmull-Rom spline
 * through them into m_NervePoints, then createNerveShape sweeps a ring of offsets along that path
 * into triangle strips and closes both ends with triangle fans. A copy of the control points and
 * the scaled radius are kept so that changed can tell a caller whether new inputs differ from
 * those the tube was built from.
 */
package torrotor.renderer;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.awt.Color;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import sellemex.spline.SplineFactory;

public class NerveShape {

  public static final double dPI = Math.PI;
  public static final double dPI_2 = Math.PI / 2; // 90°
  public static final double dPI_4 = 0.2617993877991494; // 15°
  public static final double dPI_2_POW2 = 2.4674011002723395;

  public static final double dSCALE_LIGHT = 0.009676082746166038;

  public static final double dDEG2RAD = 0.017453292519943295;

  public static final double dRAD2DEG = 57.29577951308232;
  
	/**
	 * Tube radius in scene units: the given radius times java3dScaling, halved.
	 */
	private double m_Radius;
	private int m_NumPoints;
	/**
	 * Strip vertex coordinates as flat x,y,z doubles: one strip per spline segment, each with
	 * m_NumPoints + 1 ring positions of two vertices apiece, so 6 doubles per position; the extra
	 * position lies a full turn round and closes the ring.
	 */
	private double[] m_Triangles;
	private Shape3D m_Shape;
	private Vector<Point3d> m_NervePoints = new Vector<Point3d>();
	/**
	 * Copy of the caller's control points in their original units, compared by changed.
	 */
	LinkedList<Point3d> m_CtrlPnts;
	private Color3f m_Color;
	private double m_Java3DScaling;
	private int m_VoxelSize;
	private double m_PixelSize;

	public NerveShape(LinkedList<Point3d> ctrlPnts, double pixelsize, float radius, Color color, double java3dScaling, int voxelSize) {

		 
		// changed repeats this same expression, so an unchanged radius compares exactly equal.
		this.m_Radius = radius*java3dScaling/2.0;
		this.m_Color = new Color3f(color);
		this.m_Java3DScaling = java3dScaling;
		this.m_VoxelSize = voxelSize;
		m_NumPoints = 18;
		this.m_PixelSize = pixelsize;
		
		// Copies each point so later edits to the caller's Point3d objects do not alter what
		// changed compares against.
		this.m_CtrlPnts = new LinkedList<Point3d>();
		
		for (Point3d controlPoint: ctrlPnts) {
			m_CtrlPnts.add(new Point3d(controlPoint.x, controlPoint.y, controlPoint.z));
		}
		
		calculateNervePoints(ctrlPnts);

		// One strip per pair of consecutive spline points; for example 51 points with 18 ring
		// points give 50 * 19 * 6 = 5700 doubles.
		this.m_Triangles = new double[(m_NervePoints.size()-1)*(m_NumPoints + 1)*6];
		createNerveShape();
		
	}
	
	public boolean changed(LinkedList<Point3d> ctrlPnts, float radius, Color color) {
		
		boolean changed = false;
		
		// Stops at the first difference found: point count or any unequal point, then scaled
		// radius, then colour.
		if(ctrlPnts.size() == this.m_CtrlPnts.size()){
			
			for(int i = 0; i < ctrlPnts.size(); i++) {
				if(!ctrlPnts.get(i).equals(this.m_CtrlPnts.get(i))) {
					changed = true;
					break;
				}
			}
		}else {
			changed = true;
		}
		
		if(!changed) {
			if(!(this.m_Radius == radius*m_Java3DScaling/2.0)) {
				changed = true;
			}
		}
		
		if(!changed) {
			// m_Color.get() yields an AWT Color, so this compares colour values rather than
			// identity.
			if(!m_Color.get().equals(color)) {
				changed = true;
			}
		}
		
		
		return changed;
	}

	private void calculateNervePoints(LinkedList<Point3d> controlPoints) {
		
		double[] pointstemp = new double[controlPoints.size()*3];
		
		for(int i = 0; i < controlPoints.size(); i++) {
			Point3d temp = controlPoints.get(i);
			// x and y are only scaled, while z is mirrored against m_VoxelSize first; for example
			// voxel size 100 and z 30 give 70 * scaling.
			pointstemp[i*3] = temp.x * m_Java3DScaling;
			pointstemp[i*3+1] = temp.y * m_Java3DScaling;
			pointstemp[i*3+2] = (m_VoxelSize - temp.z) * m_Java3DScaling;
		}
		
		int segments = 50;
		
		double[] splinePoints = SplineFactory.createCatmullRom(pointstemp, segments);
		
		for(int i = 0; i < splinePoints.length; i+=3) {
			m_NervePoints.add(new Point3d(splinePoints[i], splinePoints[i+1], splinePoints[i+2]));
		}
	}
	
	public void createNerveShape(){	
		
		int m = 0;
		int stripcount = 0;
	
		Point3d temp = new Point3d();
	
		Matrix4d rotationmatrix = new Matrix4d();
	
		Vector4d stdvec = new Vector4d(m_Radius,0,0,1);
	
		Vector3d tangente1 = new Vector3d();
		Vector3d tangente2 = new Vector3d();
		Vector4d tempvec4d = new Vector4d();
	
		Vector3d tangenteudo = new Vector3d();
		Vector3d normaltemp = new Vector3d();
		Vector3d binormaltemp = new Vector3d();
		
		int stripindex;
	
		stripcount = m_NervePoints.size() - 1;
	
		// Angle between neighbouring ring positions: 2π / 18, or 20 degrees.
		float switchdegree = (float) ((2.0 * Math.PI) / m_NumPoints);
	
		double dalpha = 0;
	
		// Distance back to the end point of the same ring in the previous strip
		int stripoffset = (m_NumPoints + 1) * 3 * 2 - 3;
		// stripoffset is 19 * 6 - 3 = 111, the distance from a new strip's slot back to the second
		// vertex at the same ring position in the previous strip; stripindex starts at 114, the
		// first slot of strip 1, so the first copy reads index 3.
		stripindex = stripoffset + 3;
	
	
		//Create first polypoints
		Point3d a = m_NervePoints.get(0);
		// Needs at least two spline samples.
		Point3d b = m_NervePoints.get(1);

		tangente1.set(b.x - a.x, b.y - a.y, b.z - a.z);
		tangente1.normalize();

		// Offsetting the tangent by 0.5 on x, or on y when the tangent lies exactly on the x axis,
		// keeps the cross product below from being zero, giving a first normal perpendicular to
		// the first tangent.
		if (Math.abs(tangente1.x) != 1) {
			tangenteudo.x = tangente1.x + 0.5;
			tangenteudo.y = tangente1.y;
			tangenteudo.z = tangente1.z;
		} else {
			tangenteudo.x = tangente1.x;
			tangenteudo.y = tangente1.y + 0.5;
			tangenteudo.z = tangente1.z;
		}

		normaltemp.cross(tangenteudo, tangente1);
		normaltemp.normalize();
		normaltemp.scale(m_Radius);

		// Ring offsets of the current step; after the loop they still hold the last step's
		// offsets, which the final strip reuses.
		Vector3d[] generatornormals = new Vector3d[m_NumPoints + 1];

		for (int generatorindex = 0; generatorindex < generatornormals.length; generatorindex++) {
			generatornormals[generatorindex] = new Vector3d();
		}
		
		
		// Each pass covers segment a to b and also reads the next tangent b to c, so it stops two
		// short of the end; the final segment is filled after the loop.
		for (int u = 0; u < m_NervePoints.size() - 2; u++) {

			a = m_NervePoints.get(u);
			b = m_NervePoints.get(u + 1);
			Point3d c = m_NervePoints.get(u + 2);
			temp = c;

			tangente1.set(b.x - a.x, b.y - a.y, b.z - a.z);
			tangente2.set(c.x - b.x, c.y - b.y, c.z - b.z);

			tangente1.normalize();
			tangente2.normalize();

			// The previous normal is swept around this segment's ring, while the updated normal
			// below carries over to the next pass.
			stdvec.x = normaltemp.x;
			stdvec.y = normaltemp.y;
			stdvec.z = normaltemp.z;

			// Binormal = normal cross next tangent
			binormaltemp.cross(normaltemp, tangente2);

			// New normal = next tangent cross binormal
			normaltemp.cross(tangente2, binormaltemp);

			// Rescales to the radius because the crossed vectors are not unit length.
			normaltemp.normalize();
			normaltemp.scale(m_Radius);

			// The current segment's tangent is the axis passed to MatrixOp.rotateK.
			tempvec4d.x = tangente1.x;
			tempvec4d.y = tangente1.y;
			tempvec4d.z = tangente1.z;
			tempvec4d.w = 1;


			for (int k = 0; k < m_NumPoints + 1; k++) {

				dalpha = -k * switchdegree;

				// Only the upper 3x3 of the matrix is applied below, turning stdvec by k steps of
				// switchdegree.
				MatrixOp.rotateK(tempvec4d, (float) dalpha, rotationmatrix);
				
				generatornormals[k].x = rotationmatrix.m00 * stdvec.x + rotationmatrix.m01 * stdvec.y + rotationmatrix.m02 * stdvec.z;
				generatornormals[k].y = rotationmatrix.m10 * stdvec.x + rotationmatrix.m11 * stdvec.y + rotationmatrix.m12 * stdvec.z;
				generatornormals[k].z = rotationmatrix.m20 * stdvec.x + rotationmatrix.m21 * stdvec.y + rotationmatrix.m22 * stdvec.z;

				// The first strip writes both vertices around a and b; later strips copy their
				// first vertex from the previous strip's second vertex at the same angle, so
				// neighbouring strips share exact coordinates.
				if (u == 0) {
					//set polypoint
					m_Triangles[m++] = a.x + generatornormals[k].x;
					m_Triangles[m++] = a.y + generatornormals[k].y;
					m_Triangles[m++] = a.z + generatornormals[k].z;
					m_Triangles[m++] = b.x + generatornormals[k].x;
					m_Triangles[m++] = b.y + generatornormals[k].y;
					m_Triangles[m++] = b.z + generatornormals[k].z;

				} else {
					m_Triangles[stripindex] = m_Triangles[stripindex - stripoffset];
					stripindex++;
					m_Triangles[stripindex] = m_Triangles[stripindex - stripoffset];
					stripindex++;
					m_Triangles[stripindex] = m_Triangles[stripindex - stripoffset];
					stripindex++;
					m_Triangles[stripindex++] = b.x + generatornormals[k].x;
					m_Triangles[stripindex++] = b.y + generatornormals[k].y;
					m_Triangles[stripindex++] = b.z + generatornormals[k].z;
		
				}
			}
		}
		
		// temp is the last spline point; the final strip joins the ring around the second-last
		// point to one around it.
		temp = new Point3d(temp);
	


		//create last points 
		for (int k = 0; k < m_NumPoints + 1; k++) {

			m_Triangles[stripindex] = m_Triangles[stripindex - stripoffset];
			stripindex++;
			m_Triangles[stripindex] = m_Triangles[stripindex - stripoffset];
			stripindex++;
			m_Triangles[stripindex] = m_Triangles[stripindex - stripoffset];
			stripindex++;

			m_Triangles[stripindex++] = temp.x + generatornormals[k].x;
			m_Triangles[stripindex++] = temp.y + generatornormals[k].y;
			m_Triangles[stripindex++] = temp.z + generatornormals[k].z;
		}
	

		int numoftriangles = m_NervePoints.size() - 1;
		int[] stripCounts = new int[numoftriangles];
		// Every strip has 2 * 19 = 38 vertices.
		for (int k = 0; k < stripCounts.length; k++) {
			stripCounts[k] = (m_NumPoints + 1) * 2;
		}
	
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_STRIP_ARRAY);
		gi.setStripCounts(stripCounts);
		gi.setCoordinates(m_Triangles);
	
		NormalGenerator ng = new NormalGenerator();
		// Lighting normals are derived from the strip geometry; the caps get theirs from the same
		// generator.
		ng.generateNormals(gi);
	
		GeometryArray ga1 = gi.getGeometryArray();
	
		m_Shape = new Shape3D(ga1, createAppearance());
	

		//Create StartSurface
		int startindex = 0;
	
		int numoftriangles2 = 1;
		// Fan size: centre plus 19 ring positions, 20 vertices or 60 doubles.
		int punktzahl = (m_NumPoints + 2) * 3;
	
		//The Vertex array
		int[] stripCounts2 = new int[numoftriangles2];
		for (int k = 0; k < stripCounts2.length; k++) {
			stripCounts2[k] = m_NumPoints + 2;
		}
	
		double[] startpunkte = new double[punktzahl];
		startpunkte[startindex++] = m_NervePoints.get(0).x;
		startpunkte[startindex++] = m_NervePoints.get(0).y;
		startpunkte[startindex++] = m_NervePoints.get(0).z;
		for (int i = 0; i < m_NumPoints + 1; i++) {
			// First vertex of each pair in strip 0, the ring around the first spline point.
			startpunkte[startindex++] = m_Triangles[6 * i];
			startpunkte[startindex++] = m_Triangles[6 * i + 1];
			startpunkte[startindex++] = m_Triangles[6 * i + 2];
		}
	
		GeometryInfo gi2 = new GeometryInfo(GeometryInfo.TRIANGLE_FAN_ARRAY);
		gi2.setStripCounts(stripCounts2);
		gi2.setCoordinates(startpunkte);
	
		ng.generateNormals(gi2);
	
		GeometryArray ga2 = gi2.getGeometryArray();
	
		m_Shape.addGeometry(ga2);
	

		//Create EndSurface
		int endindex = 0;
		punktzahl = (m_NumPoints + 2) * 3;
	
		//The Vertex array
		int[] stripCounts3 = new int[numoftriangles2];
		for (int k = 0; k < stripCounts3.length; k++) {
			stripCounts3[k] = m_NumPoints + 2;
		}
	
		double[] endpunkte = new double[punktzahl];
	
		endpunkte[endindex++] = m_NervePoints.get(stripcount).x;
		endpunkte[endindex++] = m_NervePoints.get(stripcount).y;
		endpunkte[endindex++] = m_NervePoints.get(stripcount).z;
		
		// Start of the last strip; for example stripcount 50 gives (50 - 1) * 6 * 19 = 5586.
		int tempindex = (stripcount - 1) * 6 * (m_NumPoints + 1);
		// Walks the ring in reverse so the end fan winds opposite to the start fan; offsets 3 to 5
		// pick each pair's second vertex, around the last point.
		for (int i = m_NumPoints; i >= 0; i--) {
			endpunkte[endindex++] = m_Triangles[tempindex + 6 * i + 3];
			endpunkte[endindex++] = m_Triangles[tempindex + 6 * i + 4];
			endpunkte[endindex++] = m_Triangles[tempindex + 6 * i + 5];
		}
	
		GeometryInfo gi3 = new GeometryInfo(GeometryInfo.TRIANGLE_FAN_ARRAY);
		gi3.setStripCounts(stripCounts3);
		gi3.setCoordinates(endpunkte);
	
		ng.generateNormals(gi3);
	
		GeometryArray ga3 = gi3.getGeometryArray();
	
		m_Shape.addGeometry(ga3);
	}
	
	public Shape3D getShape() {
		return m_Shape;
	}

	public void getSTL() throws Exception{
		
	}
	
	private Appearance createAppearance() {
		
		Appearance appear = new Appearance();

		PolygonAttributes pa = new PolygonAttributes();
		pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		appear.setPolygonAttributes(pa);
		
		Material material = new Material();

		Color3f ambientColor = new Color3f(m_Color);
		Color3f emissiveColor = new Color3f(m_Color);
		Color3f specularColor = new Color3f(1f, 1f, 1f);

		float mat_shininess = 12.5f;

		// set the shininess of the material
		material.setShininess(mat_shininess);

		// set the ambient color of the object.
		material.setAmbientColor(ambientColor);

		// set the diffuse color of the object.
		material.setDiffuseColor(emissiveColor);
		
		// set the specular color of the object.
		material.setSpecularColor(specularColor);

		// Lets the material colours be read and changed after the shape is live in a scene graph.
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);

		appear.setMaterial(material);

		return appear;
	}
}
