package torrotor.jawtracking;

import com.sun.j3d.utils.geometry.Sphere;

import java.util.LinkedList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import sellemex.types.CAnnotation;
import sellemex.typesg.AnnotationVertex;

/**
 * Surface distance between two annotation vertices, each following the transform of its own jaw
 * group; the line array holds the two end points.
 */
public class ShapeDistance extends MeasurementShape3D {

    public ShapeDistance(CAnnotation cAnnotation, int[] groupIds, Transform3D[] groupTfx) {

        super(cAnnotation);

        m_NumOfVertices = 2;
        m_NumOfLineArrayCoordinates = 2;               // only a line with 2 coordinates (2 vertices: start and update)
        m_BgSpheres = new BranchGroup[m_NumOfVertices];       // measurement
        m_Spheres = new Sphere[m_NumOfVertices];              // measurement
        m_Vertices = new Point3d[m_NumOfVertices];            // the vertices of the CAnnotation
        m_TfxGroups = new int[m_NumOfVertices];               // local to virtual world transformation
        m_Coordinates =  new double[m_NumOfLineArrayCoordinates*3];    // for the line array



        // Vertex coordinates are divided by 1000, so a stored 12500 becomes 12.5 in shape units;
        // the loop assumes at most two vertices, since a third would overflow the arrays sized to
        // m_NumOfVertices.
        LinkedList < AnnotationVertex > annotation_vertices = m_CAnnotation.getVertices();
        if (annotation_vertices != null) {

            for (int vi = 0; vi < annotation_vertices.size(); vi++) {
                //update the measurement
                AnnotationVertex vertex = annotation_vertices.get(vi);
                m_Vertices[vi] = new Point3d(vertex.getX()/1000D, vertex.getY()/1000D, vertex.getZ()/1000D);

                int id = vertex.getSurfaceOverlayID();
                // Any overlay ID other than the upper group's ID falls back to the lower group,
                // including IDs that match neither group.
                if ( vertex.getSurfaceOverlayID() == groupIds[SurfaceMeasurement.GROUP_UPPER] )
                    m_TfxGroups[vi] = SurfaceMeasurement.GROUP_UPPER;   // upper jaw
                else
                    m_TfxGroups[vi] = SurfaceMeasurement.GROUP_LOWER;

                m_Spheres[vi] = createMeasurementSphere(vi, groupTfx);

                // The shape counts as finished only once the second vertex has been read; a single
                // stored vertex leaves it open for further input.
                if (vi == m_NumOfVertices-1)
                    m_IsFinished = true;
            }


            // Type 61 is the point of interest, which has no line, so this condition is always
            // true for a distance built through SurfaceMeasurement.
            if ( m_CAnnotation.getType() != 61 )  // distance and angles
                createMeasurementLineArrays(groupTfx);

            createMeasurementText(groupTfx);
        }

    }

    /**
     * Allocates empty arrays only; vertices are added later one at a time while the measurement is
     * being drawn.
     */
    public ShapeDistance(CAnnotation cAnnotation) {
        super(cAnnotation);

        m_NumOfVertices = 2;
        m_NumOfLineArrayCoordinates = 2;               // only a line with 2 coordinates (2 vertices: start and update)
        m_BgSpheres = new BranchGroup[m_NumOfVertices];       // measurement
        m_Spheres = new Sphere[m_NumOfVertices];              // measurement
        m_Vertices = new Point3d[m_NumOfVertices];            // the vertices of the CAnnotation
        m_TfxGroups = new int[m_NumOfVertices];               // local to virtual world transformation
        m_Coordinates =  new double[m_NumOfLineArrayCoordinates*3];    // for the line array
    }


    /**
     * Update the coordinates when the sphere is selected and the mouse is moved
     * Usually vertex:1
     * @param point
     * @param tx
     */
    public void updateCoordinates(Point3d point, Transform3D tx) {


        if (m_Coordinates == null)   // this is null if point_of_interest; it is not null if angle or distance
            return;
        // Offset 3 skips the first point's x, y, z, so the second point occupies indices 3, 4 and
        // 5 of the six-element array.
        int scoord = 3;     // coordinates of the second point start with position scoord in m_Coordinates (6 = 2 points * (3 coordinates)

        // Only while the second sphere does not exist yet does the free end follow the mouse;
        // afterwards the end is taken from the sphere instead.
        if ( m_Spheres[1] == null ) {
            // This transforms the caller's point in place, so the caller's Point3d is changed.
            tx.transform( point );
            m_Coordinates[scoord + 0] = point.x;
            m_Coordinates[scoord + 1] = point.y;
            m_Coordinates[scoord + 2] = point.z;
        }

        updateGeometry();   // expand or reduce the line
    }

    /**
     * Update the coordinates when an automatic or manual update of the tracking transformation arrives
     * @param groupTfx
     */
    public void updateCoordinates(Transform3D[] groupTfx) {


        if (m_Coordinates == null)   // this is null if point of interest; it is not null if angle or distance
            return;

        if (m_Spheres != null && m_Spheres.length > 1) {


            if (m_Spheres[0] != null) {

                // The sphere sits at its own local origin, so transforming (0,0,0) by
                // local-to-world gives its world position after the latest group transform.
                Transform3D tfx = new Transform3D();
                m_Spheres[0].getLocalToVworld(tfx);
                Point3d p1 = new Point3d();
                tfx.transform(p1);

                m_Coordinates[0] = p1.x;
                m_Coordinates[1] = p1.y;
                m_Coordinates[2] = p1.z;
            }

            if (m_Spheres[1] != null) {

                Transform3D tfx = new Transform3D();
                m_Spheres[1].getLocalToVworld(tfx);
                Point3d p2 = new Point3d();
                tfx.transform(p2);

                m_Coordinates[3] = p2.x;
                m_Coordinates[4] = p2.y;
                m_Coordinates[5] = p2.z;
            }
        }

        updateGeometry();   // expand or reduce the line
    }

}
