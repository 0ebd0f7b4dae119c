/*
 * Builds the Java 3D scene parts of one annotation measurement: a small sphere per vertex, a
 * billboard text label at the first vertex, and a line array. Vertices arrive one at a time
 * through addVertex, each tied to an index into a reference-transform array, and the shape reports
 * itself finished once the last slot is filled. The base constructor only stores the annotation,
 * so subclasses must allocate m_Vertices, m_TfxGroups, m_Spheres, m_BgSpheres and m_Coordinates
 * and set both counts before addVertex runs. The branch-group getters hand the built pieces to the
 * caller for attaching to a scene.
 */
package torrotor.jawtracking;

import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.geometry.Text2D;

import java.awt.Color;
import java.awt.Font;

import javax.media.j3d.Appearance;
import javax.media.j3d.Billboard;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.renderer.ControlledShape3D;

import cyrerex.RomexisLookAndFeel;

import sellemex.types.CAnnotation;
import sellemex.typesg.AnnotationVertex;

public abstract class MeasurementShape3D {
	
	/**
	 * One detachable branch per vertex sphere, indexed like m_Vertices.
	 */
	protected BranchGroup[] m_BgSpheres;
	protected BranchGroup m_BgText;
	protected BranchGroup m_BgLineArray;

	/**
	 * Backing store of the by-reference line array, three doubles per coordinate; updateGeometry
	 * makes Java 3D re-read it.
	 */
	protected double[] m_Coordinates;
	protected LineArray m_LineArray;
	protected Shape3D m_LineArrayShape;	
	
	protected Sphere[] m_Spheres;
	protected Point3d[] m_Vertices;
	/**
	 * For each vertex, the index into the refTfx array whose transform applies to it.
	 */
	protected int[] m_TfxGroups;

	protected CAnnotation m_CAnnotation;

	/**
	 * Expected vertex count; filling slot m_NumOfVertices-1 marks the shape finished.
	 */
	protected int m_NumOfVertices = 0;
	protected int m_NumOfLineArrayCoordinates = 0;
	protected boolean m_IsFinished = false;
	/**
	 * Label made by createBillBoard; null until the first vertex is added.
	 */
	private Text2D m_Text2D;

	public MeasurementShape3D(CAnnotation cAnnotation) {
		this.m_CAnnotation = cAnnotation;
	}
	
	public abstract void updateCoordinates(Point3d point, Transform3D refTfx);
	public abstract void updateCoordinates(Transform3D[] refTfx);
	
	/**
	 * @return the m_CAnnotation
	 */
	public CAnnotation getCAnnotation() {
		return m_CAnnotation;
	}

	/**
	 * @return the m_IsFinished
	 */
	public boolean isFinished() {
		return m_IsFinished;
	}

	/**
	 * Stores av, scaled by 1/1000, in the first empty slot and builds its sphere; for slot 0 it
	 * also builds the label. When every slot is already filled nothing is stored. Returns whether
	 * the shape is now finished.
	 */
	public boolean addVertex(AnnotationVertex av,int iVertexGroup,Transform3D[] refTfx) {
		
		
		for (int i=0;i<m_Vertices.length;i++) {
			if (m_Vertices[i] == null) {
				
				m_Vertices[i] = new Point3d(av.getX()/1000.0,av.getY()/1000.0,av.getZ()/1000.0);
				m_TfxGroups[i] = iVertexGroup;
				m_Spheres[i] = createMeasurementSphere(i,refTfx);
				
				if (i==m_NumOfVertices-1) {
					m_IsFinished = true;
				}

				if (i==0) {
					createMeasurementText(refTfx);
				}
				
				break;
			}
		}
		
		
		// For any annotation type other than 61, while only the first vertex is present, the line
		// array is built with every coordinate at the first vertex.
		if ((m_CAnnotation.getType() != 61) && (m_Vertices[1] == null)) {
			createMeasurementLineArrays(refTfx);
		}
		
		return m_IsFinished;
	}
	
	public BranchGroup[] getSphereBranchGroups() {
		return m_BgSpheres;
	}

	public BranchGroup getLineArrayBranchGroup() {
		return m_BgLineArray;
	}

	public BranchGroup getTextBranchGroup() {
		return m_BgText;
	}
	
	public int getNumOfVertices() {
		return m_NumOfVertices;
	}
	
	/**
	 * Recolours spheres and line from the annotation's current colour; getColorComponents
	 * overwrites fColor, so its initial values are not used.
	 */
	public void updateMeasurementColor(Transform3D[] refTfx) {
		Color annotationColor = m_CAnnotation.getColor();
		float[] fColor = new float[]{0.8f, 0.2f, 0.2f};
		annotationColor.getColorComponents(fColor);

		Sphere[] s = m_Spheres;
		for (Sphere s1 : s) {
			Material material = s1.getAppearance().getMaterial();
			Color3f ambient = new Color3f(fColor[0], fColor[1], fColor[2]);
			Color3f diffuse = new Color3f(fColor[0], fColor[1], fColor[2]);
			material.setAmbientColor(ambient);
			material.setDiffuseColor(diffuse);
		}

		if (m_LineArrayShape != null) {
			ColoringAttributes colorLineArray = new ColoringAttributes(new Color3f(fColor[0], fColor[1], fColor[2]),
					ColoringAttributes.SHADE_FLAT);
			m_LineArrayShape.getAppearance().setColoringAttributes(colorLineArray);
		}

		// The label is rebuilt rather than recoloured, which replaces m_BgText with a new branch
		// group that the caller must fetch again through getTextBranchGroup.
		if (m_Text2D != null) {
			createMeasurementText(refTfx);
		}

	}

	/**
	 * Requires the label to exist, so at least one vertex must have been added.
	 */
	public void updateMeasurementText() {
		m_Text2D.setString(m_CAnnotation.getText());
	}
	


	
	/**
	 * Every coordinate is set to the first vertex mapped forward through its reference transform,
	 * so the line starts with zero length. BY_REFERENCE makes m_Coordinates the live geometry
	 * data.
	 */
	protected void createMeasurementLineArrays(Transform3D[] refTfx) {
		
		Point3d tempPoint = new Point3d(m_Vertices[0]);
		refTfx[m_TfxGroups[0]].transform(tempPoint);

		for (int i = 0; i < m_NumOfLineArrayCoordinates; i++) {
			m_Coordinates[i * 3 + 0] = tempPoint.x;
			m_Coordinates[i * 3 + 1] = tempPoint.y;
			m_Coordinates[i * 3 + 2] = tempPoint.z;
		}

		m_LineArray = new LineArray(m_NumOfLineArrayCoordinates,LineArray.COORDINATES | LineArray.BY_REFERENCE);
		m_LineArray.setCapability(LineArray.ALLOW_COORDINATE_READ);
		m_LineArray.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
		m_LineArray.setCapability(LineArray.ALLOW_REF_DATA_READ);
		m_LineArray.setCapability(LineArray.ALLOW_REF_DATA_WRITE);
		m_LineArray.setCoordRefDouble(m_Coordinates);

		Appearance app = new Appearance();
		LineAttributes lineAttr = new LineAttributes();
		lineAttr.setLineWidth(2.0f);

		ColoringAttributes colorLineArray = new ColoringAttributes(new Color3f(
				m_CAnnotation.getColor()), ColoringAttributes.SHADE_FLAT);

		TransparencyAttributes transparencyttr = new TransparencyAttributes();
		transparencyttr.setTransparency(0.0f);
		app.setColoringAttributes(colorLineArray);
		app.setLineAttributes(lineAttr);
		app.setTransparencyAttributes(transparencyttr);
		app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);

		m_LineArrayShape = new Shape3D(m_LineArray, app);
		m_LineArrayShape.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		m_BgLineArray = new BranchGroup();
		m_BgLineArray
				.setCapability(BranchGroup.ALLOW_DETACH);
		m_BgLineArray.addChild(m_LineArrayShape);

	}

	/**
	 * Places the sphere so that it follows its reference frame. The vertex is mapped by the
	 * inverse transform into local coordinates, turned into a translation and composed as ref *
	 * translation. The origin therefore lands back on the vertex itself, and the sphere turns with
	 * the reference rotation.
	 */
	protected Sphere createMeasurementSphere(int i,Transform3D[] refTfx) {
		
		
		Point3d tempPoint = new Point3d(m_Vertices[i]);
		Transform3D tempTranslation = new Transform3D();
		Transform3D tempTransform = new Transform3D(refTfx[m_TfxGroups[i]]);

		tempTransform.invert();
		tempTransform.transform(tempPoint);

		tempTranslation.setTranslation(new Vector3d(tempPoint.x,tempPoint.y,tempPoint.z));

		tempTransform = new Transform3D(refTfx[m_TfxGroups[i]]);
		tempTransform.mul(tempTranslation);
	
		
		
		// Radius 1.5 in the same units as the vertices after the 1/1000 scaling.
		Sphere sphere = new Sphere(1.5f);

		Color3f annotationColor = new Color3f(m_CAnnotation.getColor());
		Appearance appearance = ControlledShape3D.createAppearance(
				annotationColor.x, annotationColor.y, annotationColor.z);

		sphere.setCapability(19);
		sphere.setCapability(15);
		sphere.setAppearance(appearance);

		TransformGroup tgSphere = new TransformGroup();
		// Write and children capabilities let the sphere be moved or changed after the scene is
		// live.
		tgSphere.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tgSphere.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		tgSphere.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		tgSphere.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		tgSphere.setTransform(tempTransform);

		tgSphere.addChild(sphere);

		BranchGroup bgSphere = new BranchGroup();
		bgSphere.setCapability(BranchGroup.ALLOW_DETACH);
		bgSphere.addChild(tgSphere);

		m_BgSpheres[i] = bgSphere;
		
		return sphere;
	}

	/**
	 * Places the label at the first vertex with the same inverse-then-compose transform the
	 * spheres use.
	 */
	protected void createMeasurementText(Transform3D[] refTfx) {
		Point3d tempPoint = new Point3d(m_Vertices[0]);
		Transform3D tempTranslation = new Transform3D();
		Transform3D tempTransform = new Transform3D(refTfx[m_TfxGroups[0]]);

		tempTransform.invert();
		tempTransform.transform(tempPoint);
		
		tempTranslation.setTranslation(new Vector3d(tempPoint.x,tempPoint.y,tempPoint.z));

		tempTransform = new Transform3D(refTfx[m_TfxGroups[0]]);
		tempTransform.mul(tempTranslation);

		TransformGroup sc = createBillBoard(tempTransform);
		m_BgText = new BranchGroup();
		m_BgText.setCapability(BranchGroup.ALLOW_DETACH);
		m_BgText.addChild(sc);

	}
	
	/**
	 * Creates a bold Text2D at size 1200 in the look-and-feel font, with texture and appearance
	 * capabilities set so it can be changed while live. The billboard keeps objRotate facing the
	 * viewer by rotating about its origin and is active within 1000 units of the origin. objTrans
	 * positions the whole label.
	 */
	private TransformGroup createBillBoard(Transform3D tempTransform) {
		BoundingSphere bounds = new BoundingSphere(new Point3d(0, 0, 0), 1000);

		Color3f annotationColor = new Color3f(m_CAnnotation.getColor());
		m_Text2D = new Text2D(m_CAnnotation.getText(), annotationColor,
				RomexisLookAndFeel.getFont().getFontName(), 1200,
				Font.BOLD);

		m_Text2D.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		m_Text2D.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		m_Text2D.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		m_Text2D.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		m_Text2D.getAppearance().setCapability(Appearance.ALLOW_TEXTURE_READ);
		m_Text2D.getAppearance().setCapability(Appearance.ALLOW_TEXTURE_WRITE);
		m_Text2D.getAppearance().getTexture().setCapability(Texture.ALLOW_IMAGE_READ);
		m_Text2D.getAppearance().getTexture().setCapability(Texture.ALLOW_IMAGE_WRITE);
		m_Text2D.getAppearance().setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
		m_Text2D.getAppearance().setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);

		TransformGroup objRotate = new TransformGroup();
		objRotate.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		objRotate.addChild(m_Text2D);

		Billboard b = new Billboard(objRotate, Billboard.ROTATE_ABOUT_POINT,
				new Vector3f(0.0f, 0.0f, 0.0f));
		b.setSchedulingBounds(bounds);

		TransformGroup objTrans = new TransformGroup(tempTransform);
		objTrans.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		objTrans.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

		objTrans.addChild(objRotate);
		objRotate.addChild(b);

		return objTrans;
	}
	
	/**
	 * An empty updater tells Java 3D that the by-reference coordinate data changed, so values
	 * already written to m_Coordinates are redrawn. It does nothing before the line array exists.
	 */
	protected void updateGeometry() {
		if (m_LineArray != null) {
			m_LineArray.updateData(new GeometryUpdater() {
				public void updateData(Geometry geometry) {
					
				}
			});
		}
		
	}

}
