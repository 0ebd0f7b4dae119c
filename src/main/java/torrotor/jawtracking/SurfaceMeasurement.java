package torrotor.jawtracking;

import java.awt.Color;
import java.util.LinkedList;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import sellemex.types.CAnnotation;
import sellemex.typesg.AnnotationVertex;

/**
 * Connects one CAnnotation with its computed series and its 3D shape, and maps overlay IDs onto
 * the upper (index 0) and lower (index 1) jaw groups.
 */
public class SurfaceMeasurement {

    final static int GROUP_UPPER = 0;
    final static int GROUP_LOWER = 1;

    private CAnnotation m_CAnnotation;
    private MeasurementSeries m_Series;
    private MeasurementShape3D m_Shape;

    private int[]     m_GroupIds;

    /**
     * constructor for new measurement
     */
    public SurfaceMeasurement(int type, String text, int fileId, int upperJawGroup, int lowerJawGroup) {

        // New measurements start red and visible; neither series nor shape exists until vertices
        // are added.
        m_CAnnotation = new CAnnotation(fileId, type);
        m_CAnnotation.setColor(Color.RED);
        m_CAnnotation.setVisible(true);

        m_GroupIds = new int[2];
        m_GroupIds[GROUP_UPPER] = upperJawGroup;
        m_GroupIds[GROUP_LOWER] = lowerJawGroup;

        m_CAnnotation.setText(text);
    }

    /**
     *
     * @param cAnnotation   The point of interest, the distance or the angle
     */
    public SurfaceMeasurement(CAnnotation cAnnotation, final int upperJawGroup, final int lowerJawGroup) {
        m_CAnnotation = cAnnotation;

        m_GroupIds = new int[2];
        m_GroupIds[GROUP_UPPER] = upperJawGroup;
        m_GroupIds[GROUP_LOWER] = lowerJawGroup;

        // The series is computed with an identity transform, meaning a jaw position that has not
        // been moved.
        Transform3D identity = new Transform3D();
        createSeries(identity);
        createShapes();
    }

    /**
     * Vertices whose overlay ID matches neither group appear in neither this list nor the
     * lower-jaw list; a null vertex list throws.
     */
    public LinkedList < AnnotationVertex > getUpperJawVertices() {
        LinkedList < AnnotationVertex > upperJawVertices = new LinkedList<AnnotationVertex>();
        LinkedList < AnnotationVertex > allVertices = m_CAnnotation.getVertices();
        for (AnnotationVertex vertex : allVertices) {
            if ( vertex.getSurfaceOverlayID() == m_GroupIds[GROUP_UPPER] )
                upperJawVertices.add(vertex);
        }
        return upperJawVertices;
    }

    public LinkedList < AnnotationVertex > getLowerJawVertices() {
        LinkedList < AnnotationVertex > lowerJawVertices = new LinkedList<AnnotationVertex>();
        LinkedList < AnnotationVertex > allVertices = m_CAnnotation.getVertices();
        for (AnnotationVertex vertex : allVertices) {
            if ( vertex.getSurfaceOverlayID() == m_GroupIds[GROUP_LOWER] )
                lowerJawVertices.add(vertex);
        }
        return lowerJawVertices;
    }


    /**
     * First time the point of interest or the distance or the angle is created.
     * @param groupTfx
     */
    public void createSeries( final Transform3D groupTfx ) {

        LinkedList < AnnotationVertex > vertices = m_CAnnotation.getVertices();
        // With no vertices, m_Series stays null, and getMeas would then throw.
        if (vertices == null || vertices.size() < 1)
            return;

        // vertex coordinates scaled by 1/1000
        Point3d[] localVertices = new Point3d[vertices.size()];

        for (int vi = 0; vi < vertices.size(); vi++) {

            AnnotationVertex vertex = vertices.get(vi);

            Point3d point = new Point3d(vertex.getX()/1000D, vertex.getY()/1000D, vertex.getZ()/1000D);
            localVertices[vi] = point;

        }

        Matrix4d tfx = new Matrix4d();
        tfx.setIdentity();

        // Type codes are 61 for point of interest, 62 for distance and 63 for angle; any other
        // type leaves m_Series unset.
        if ( m_CAnnotation.getType() == 61 ) {   // point of interest

            m_Series = new SeriesPointOfInterest(m_CAnnotation, m_GroupIds[GROUP_LOWER]);

        } else if ( m_CAnnotation.getType() == 62 ) {   // surface distance

            m_Series = new SeriesDistance(m_CAnnotation, m_GroupIds[GROUP_LOWER]);
            m_Series.computeDistance(tfx);
        }
        if ( m_CAnnotation.getType() == 63 ) {   // surface angle

            m_Series = new SeriesAngle(m_CAnnotation, m_GroupIds[GROUP_LOWER]);
            m_Series.computeAngle(tfx);
        }

    }

    /**
     * This is done always
     */
    private void createShapes() {

        // Both transforms are identity, so the shapes start at their stored positions.
        Transform3D transforms[] = new Transform3D[2];  // shape with two groups
        transforms[0] = new Transform3D();
        transforms[1] = new Transform3D();

        if ( m_CAnnotation.getType() == 61 )   // point of interest
            m_Shape = new ShapePointOfInterest(m_CAnnotation, m_GroupIds, transforms);
        else if ( m_CAnnotation.getType() == 62 )   // surface distance
            m_Shape = new ShapeDistance(m_CAnnotation, m_GroupIds, transforms);
        else   // surface angle assumed
            m_Shape = new ShapeAngle(m_CAnnotation, m_GroupIds, transforms);
    }

    /**
     * Add a new vertex (point or sphere) from the measurement modes
     * @param annotationVertex   holds the sphereId and the coordinate system identifier "upper" or "lower"
     * @param sphereId
     * @param groupTfx
     */
    public void addVertex( AnnotationVertex annotationVertex, int sphereId, Transform3D groupTfx ) {

        Transform3D transforms[] = new Transform3D[2];  // shape with two groups
        transforms[0] = new Transform3D();
        // The upper group always stays at identity, and only the lower group follows the given
        // transform.
        transforms[1] = new Transform3D(groupTfx);

        // The shape is created lazily on the first vertex, using the constructors that take no
        // vertices.
        if ( m_Shape == null ) {
            if ( m_CAnnotation.getType() == 61 )   // point of interest
                m_Shape = new ShapePointOfInterest(m_CAnnotation);
            else if ( m_CAnnotation.getType() == 62 )  // surface distance, 2 vertices
                m_Shape = new ShapeDistance(m_CAnnotation);
            else   // surface angle assumed
                m_Shape = new ShapeAngle(m_CAnnotation);
        }

        m_Shape.addVertex(annotationVertex, sphereId, transforms);


    }

    /**
     * Update the shape with a new transformation of the lower group
     * @param groupTfx   the transformation of the lower group; the upper group uses identity
     */
    public void updateCoordinates( final Transform3D groupTfx ) {

        if ( m_Shape == null )
            return;

        Transform3D tfx[] = new Transform3D[2];
        tfx[0] = new Transform3D();      // groupTfx[0] is identity:
        tfx[1] = new Transform3D(groupTfx);

        m_Shape.updateCoordinates(tfx);
    }



    /**
     * Update the shape when a sphere is moved to spherePoint
     * @param groupTfx
     * @param spherePoint
     */
    public void updateCoordinates( Point3d spherePoint, final Transform3D groupTfx ) {

        if ( m_Shape == null )
            return;

        m_Shape.updateCoordinates(spherePoint, groupTfx);   // update start->indicated point
    }

    /**
     * Indicates whether all vertices of the shape have been inserted.
     * @return
     */
    public boolean isFinished() {
        // Compares the stored vertex count against the shape's capacity, for example 2 of 2 for a
        // distance; it throws if the shape has not been created yet.
        return m_CAnnotation.getVertices().size() == m_Shape.getNumOfVertices();
    }


    public CAnnotation getCAnnotation() {
        return m_CAnnotation;
    }

    public int[] getGroupIds() {
        return m_GroupIds;
    }

    public MeasurementShape3D getShape() {
        return m_Shape;
    }

    public MeasurementSeries getSeries() {
        return m_Series;
    }

    /**
     * Get the groupId of the lower curve that corresponds to the transformation in the shape.
     * @return
     */
    public int getLowerGroupId() {
        return m_GroupIds[GROUP_LOWER];
    }

    /**
     * Valid only after createSeries has assigned a series.
     */
    public double getMeas() {
        return m_Series.m_Meas;
    }
}
