package torrotor.jawtracking;

import com.sun.j3d.utils.geometry.Sphere;

import java.util.LinkedList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import sellemex.types.CAnnotation;
import sellemex.typesg.AnnotationVertex;

/**
 * Single-vertex measurement, with no line array and therefore a null m_Coordinates, which makes
 * the distance-style update methods return early.
 */
public class ShapePointOfInterest extends MeasurementShape3D {

    public ShapePointOfInterest(CAnnotation cAnnotation, int[] groupIds, Transform3D[] groupTfx) {

        super(cAnnotation);
        m_NumOfVertices = 1;
        m_NumOfLineArrayCoordinates = 0;
        m_BgSpheres = new BranchGroup[m_NumOfVertices];       // measurement
        m_Spheres = new Sphere[m_NumOfVertices];              // measurement
        m_Vertices = new Point3d[m_NumOfVertices];            // the vertices of the CAnnotation
        m_TfxGroups = new int[m_NumOfVertices];               // local to virtual world transformation



        // Only the first vertex is used; an empty list leaves the shape unbuilt.
        LinkedList < AnnotationVertex > annotation_vertices = m_CAnnotation.getVertices();
        if (annotation_vertices != null && !annotation_vertices.isEmpty()) {
            //update the measurement
            AnnotationVertex vertex = annotation_vertices.get(0);
            m_Vertices[0] = new Point3d(vertex.getX()/1000D, vertex.getY()/1000D, vertex.getZ()/1000D);

            int id = vertex.getSurfaceOverlayID();
            // Any overlay ID that does not match the upper group is assigned to the lower group.
            if ( vertex.getSurfaceOverlayID() == groupIds[SurfaceMeasurement.GROUP_UPPER] )
                m_TfxGroups[0] = SurfaceMeasurement.GROUP_UPPER;   // upper jaw
            else
                m_TfxGroups[0] = SurfaceMeasurement.GROUP_LOWER;

            m_Spheres[0] = createMeasurementSphere(0, groupTfx);
            m_IsFinished = true;

            createMeasurementText(groupTfx);
        }

    }


    /**
     * Empty shape for interactive creation; the single vertex is supplied later through addVertex.
     */
    public ShapePointOfInterest(CAnnotation cAnnotation) {
        super(cAnnotation);

        m_NumOfVertices = 1;
        m_NumOfLineArrayCoordinates = 0;
        m_BgSpheres = new BranchGroup[m_NumOfVertices];       // measurement
        m_Spheres = new Sphere[m_NumOfVertices];              // measurement
        m_Vertices = new Point3d[m_NumOfVertices];            // the vertices of the CAnnotation
        m_TfxGroups = new int[m_NumOfVertices];               // local to virtual world transformation - 0 if first tfx group, 1 if second group and so on
    }


    /**
     * Update the coordinates when a sphere of this object is selected and the mouse is moved.
     *
     * @param spherePoint in world coordinates
     * @param tx
     */
    public void updateCoordinates(Point3d spherePoint, Transform3D tx) {


    }

    /**
     * Update the coordinates when an automatic or manual update of the tracking transformation arrives
     * @param groupTfx
     */
    public void updateCoordinates(Transform3D[] groupTfx) {
    }



}
