/*
 * Builds and updates the 3D display of an angle measurement: three marker spheres and a line
 * through four coordinate slots. The annotation-based constructor converts each stored vertex,
 * assigns it to transform group 0 or 1 by its surface overlay id, and creates its sphere, then
 * builds the lines and label text. Slots 0 and 2 both hold vertex 0, slot 1 holds vertex 1 and
 * slot 3 holds vertex 2, so vertex 0 is the shared corner of both edges.
 */
package torrotor.jawtracking;

import com.sun.j3d.utils.geometry.Sphere;

import java.util.LinkedList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import sellemex.types.CAnnotation;
import sellemex.typesg.AnnotationVertex;

public class ShapeAngle extends MeasurementShape3D{

	

	public ShapeAngle(CAnnotation anno, int[] overlayIds, Transform3D[] modelTfx){
		
		super(anno);
		m_NumOfVertices = 3;
		m_NumOfLineArrayCoordinates = m_NumOfVertices + 1;
		m_BgSpheres = new BranchGroup[m_NumOfVertices];
		m_Spheres = new Sphere[m_NumOfVertices];
		m_Vertices = new Point3d[m_NumOfVertices];
		m_TfxGroups = new int[m_NumOfVertices];
		m_Coordinates = new double[m_NumOfLineArrayCoordinates * 3];
		LinkedList annoVertices;
		annoVertices = m_CAnnotation.getVertices();
		if (annoVertices != null)
		{
			for (int i = 0; i < annoVertices.size(); i++)
			{
				AnnotationVertex av = (AnnotationVertex)annoVertices.get(i);
				m_Vertices[i] = new Point3d(av.getX()/1000.0,av.getY()/1000.0,av.getZ()/1000.0);
				av.getSurfaceOverlayID();
				// Vertices on the first overlay id go to group 0; every other id goes to group 1.
				if (av.getSurfaceOverlayID() == overlayIds[0])
				{
					m_TfxGroups[i] = 0;
				}
				else
				{
					m_TfxGroups[i] = 1;
				}
				m_Spheres[i] = createMeasurementSphere(i,modelTfx);
				// The shape counts as finished only once the third vertex has been read.
				if (i == m_NumOfVertices-1) m_IsFinished = true;
			}
			if (m_CAnnotation.getType() != 61) createMeasurementLineArrays(modelTfx);
			createMeasurementText(modelTfx);
		}
	}
	
/**
 * Allocates the arrays but leaves every vertex and sphere null; updateCoordinates(Point3d,
 * Transform3D) relies on those nulls to tell which vertex is still being placed.
 */
public ShapeAngle(CAnnotation anno){
		
		super(anno);
		m_NumOfVertices = 3;
		m_NumOfLineArrayCoordinates = m_NumOfVertices + 1;
		m_BgSpheres = new BranchGroup[m_NumOfVertices];
		m_Spheres = new Sphere[m_NumOfVertices];
		m_Vertices = new Point3d[m_NumOfVertices];
		m_TfxGroups = new int[m_NumOfVertices];
		m_Coordinates = new double[m_NumOfLineArrayCoordinates * 3];
	}

@Override
	public void updateCoordinates(Point3d Point3dlb, Transform3D tfx){
		
		if (m_Coordinates == null) return;
		
		// While vertex 1 is unplaced, the point fills slot 1; after that, while vertex 2 is
		// unplaced, it fills slot 3. The point is transformed in place, so the caller's object
		// changes.
		if (m_Spheres[1] == null){
			tfx.transform(Point3dlb);
			m_Coordinates[3] = Point3dlb.x;
			m_Coordinates[4] = Point3dlb.y;
			m_Coordinates[5] = Point3dlb.z;
		}
		else{
			if (m_Spheres[2] == null){
				tfx.transform(Point3dlb);
				m_Coordinates[9] = Point3dlb.x;
				m_Coordinates[10] = Point3dlb.y;
				m_Coordinates[11] = Point3dlb.z;
			}
		}
		
		updateGeometry();
	}
	
@Override

	public void updateCoordinates(Transform3D[] modelTfxs){
		
		if (m_Coordinates == null) return;
		
		if(m_Spheres!=null && m_Spheres.length>1)
		{
			if(m_Spheres[0] != null)
			{
				Transform3D atfx = new Transform3D();
				// Transforming the origin by the sphere's local-to-world transform yields the
				// sphere's world position.
				m_Spheres[0].getLocalToVworld(atfx);
				
				Point3d tempPoint = new Point3d();
				atfx.transform(tempPoint);
				

				m_Coordinates[0] = tempPoint.x;
				m_Coordinates[1] = tempPoint.y;
				m_Coordinates[2] = tempPoint.z;
				// Slot 2 repeats vertex 0 so both edges start at the corner.
				m_Coordinates[6] = tempPoint.x;
				m_Coordinates[7] = tempPoint.y;
				m_Coordinates[8] = tempPoint.z;
			}
			
			if(m_Spheres[1] != null)
			{
				Transform3D atfx = new Transform3D();
				m_Spheres[1].getLocalToVworld(atfx);
				Point3d tempPoint = new Point3d();
				atfx.transform(tempPoint);
				m_Coordinates[3] = tempPoint.x;
				m_Coordinates[4] = tempPoint.y;
				m_Coordinates[5] = tempPoint.z;
			}
			
			if(m_Spheres[2] != null)
			{
				Transform3D atfx = new Transform3D();
				m_Spheres[2].getLocalToVworld(atfx);
				Point3d tempPoint = new Point3d();
				atfx.transform(tempPoint);
				m_Coordinates[9] = tempPoint.x;
				m_Coordinates[10] = tempPoint.y;
				m_Coordinates[11] = tempPoint.z;
			}
		}
			
		
		updateGeometry();
	}	
	
}
