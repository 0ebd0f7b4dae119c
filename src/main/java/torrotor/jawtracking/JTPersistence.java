/*
 * Keeps the jaw-tracking data of the current image and moves it to and from the image controller:
 * the upper and lower jaw surface overlays, the two marker annotations, records and surface
 * measurements. addJaw and addMarkerPoints write new data through the controller. loadJawShape3D,
 * loadMarkerPoints, loadRecords and loadMeasurements read data back and refill the same fields.
 * loadMeasurements reads the ids of both jaw overlays, so the jaws have to be loaded or added
 * first, and addMeasurement uses both overlays and the annotation list that loadMeasurements
 * creates. Beside this state are per-jaw calculation caches, which are replaced when a jaw is
 * added, and 2D projection caches, which reset clears.
 */
package torrotor.jawtracking;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Stripifier;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;
import java.util.Vector;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import torrotor.implant.STLImplant2D;
import torrotor.module.ImageController;
import torrotor.panoramic.OverlayController;
import torrotor.panoramic.tools.Shape3DCalculationCache;
import torrotor.renderer.STLObjectJ3D;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.tools.NormalGeneratorT;
import sellemex.tools.RxMeshTools;
import sellemex.types.CAnnotation;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.Record;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.SurfaceOverlay;

public class JTPersistence
{
    /**
     * Every overlay, annotation, stored file and record read or written by this class goes through
     * this controller.
     */
    ImageController m_ImageController;

    /**
     * Jaw overlays currently held; each stays null until addJaw or loadJawShape3D sets it, and
     * loadJawShape3D sets it back to null when no overlay of that type exists.
     */
    CSurfaceOverlay m_UpperJawOverlay;
    CSurfaceOverlay m_LowerJawOverlay;

    /**
     * Held marker annotations; addMarkerPoints compares new markers against these to choose
     * between adding and updating, and loadMarkerPoints sets them for types 59 and 60.
     */
    CAnnotation m_UpperMarkersAnnotation;
    CAnnotation m_LowerMarkersAnnotation;

    /**
     * Null until loadRecords runs; deleteRecords returns false while it is null.
     */
    private ArrayList<Record> m_Records;
    /**
     * Created only by loadMeasurements and grown by addMeasurement; deleteMeasurements and
     * deleteAllMeasurements return false while it is null.
     */
    private ArrayList<CAnnotation> m_SurfaceAnnotations;
    /**
     * Starts empty and is replaced by a new list in reset and loadMeasurements.
     */
    private ArrayList<SurfaceMeasurement> m_Measurements = new ArrayList<SurfaceMeasurement>();

    // Cache to avoid too heavy recalculation of points when showing 2D-projections of vertices.
    private Shape3DCalculationCache m_UpperShape3DCalcCache = new Shape3DCalculationCache();
    private Shape3DCalculationCache m_LowerShape3DCalcCache = new Shape3DCalculationCache();

    // 2D-projection caches keyed by dimensions (e.g. altitude=180) and then by projection name
    protected HashMap< String, HashMap< String, STLImplant2D > > m_UpperJaw2DCache = new HashMap< String, HashMap< String, STLImplant2D > >();
    /**
     * Each inner map is created on the first addLowerProjection call for its dimensions key.
     */
    protected HashMap< String, HashMap< String, STLImplant2D > > m_LowerJaw2DCache = new HashMap< String, HashMap< String, STLImplant2D > >();

    public JTPersistence( ImageController imgController )
    {
        // All other state starts null or empty; records stay null until loadRecords is called.
        m_ImageController = imgController;
    }

    /**
     * Only drops references and replaces caches; unlike deleteSegmentationResults it deletes
     * nothing through the controller.
     */
    public void reset()
    {
        m_UpperJawOverlay = null;
        m_LowerJawOverlay = null;
        m_UpperMarkersAnnotation = null;
        m_LowerMarkersAnnotation = null;
        m_Records = null;
        m_SurfaceAnnotations = null;
        m_Measurements = new ArrayList<SurfaceMeasurement>();
        m_UpperShape3DCalcCache = new Shape3DCalculationCache();
        m_LowerShape3DCalcCache = new Shape3DCalculationCache();
        emptyAllProjectionCache();
    }

    /**
     * Add new upper or lower jaw to segmentation results
     */
    public void addJaw( Point3f vertices[], int indices[], Color color, int jawtype )
    {

        // Any exception is printed to standard output and the method returns normally, with no
        // result to tell the caller.
        try
        {
            // With a null array nothing is stored and the overlay already held for that jaw is
            // kept.
            if( vertices == null || indices == null )
                return;

            // Vertices are flattened to x, y, z floats and then to bytes, so 10 vertices give 30
            // floats; indices go to bytes directly, and each byte array is saved under a random
            // UUID name with an .stl extension.
            byte[] fileBytesVertices = RxMeshTools.convertFloatToByteArray( RxMeshTools.convertPoint3fToFloatArray( vertices ) );
            byte[] fileBytesIndices = RxMeshTools.convertIntToByteArray( indices );

            // A jawtype of 1 selects the upper jaw; every other value goes to the lower-jaw branch
            // and text.
            boolean isUpperJaw = jawtype == 1;

            SurfaceOverlay newSurfaceOverlay = new SurfaceOverlay();
            newSurfaceOverlay.setOverlayType( jawtype );
            newSurfaceOverlay.setVisibility( 2 );
            newSurfaceOverlay.setOverlayText( isUpperJaw ? "Upper jaw" : "Lower jaw" );
            newSurfaceOverlay.setColor( color.getRGB() );
            // A file path is set only when the conversion gave bytes; otherwise that file field of
            // the overlay is left unset.
            if( fileBytesVertices != null )
            {
                newSurfaceOverlay.setVerticesFile( m_ImageController.saveSTLFileBytes( fileBytesVertices,
                        UUID.randomUUID().toString(), ".stl" ) );
            }
            if( fileBytesIndices != null )
            {
                newSurfaceOverlay.setIndicesFile( m_ImageController.saveSTLFileBytes( fileBytesIndices,
                        UUID.randomUUID().toString(), ".stl" ) );
            }

            if( isUpperJaw )
            {
                // The previous overlay of this jaw is deleted through the controller before the
                // new one is added, so at most one overlay per jaw is held here.
                if( m_UpperJawOverlay != null )
                {
                    m_ImageController.deleteSurfaceOverlay( m_UpperJawOverlay.getId() );
                }

                // Give the new overlay an id
                CSurfaceOverlay cOv = new CSurfaceOverlay( newSurfaceOverlay );
                // The wrapper gets a fresh id from OverlayController before it is passed to the
                // controller.
                cOv.setId( OverlayController.getNewId() );

                // The field keeps the object that addSurfaceOverlay returns, and the in-memory
                // vertices and indices are set on it for 2D projection, as loadJawShape3D also
                // does.
                m_UpperJawOverlay = m_ImageController.addSurfaceOverlay( cOv );
                m_UpperJawOverlay.setVertices( vertices );
                m_UpperJawOverlay.setIndices( indices );
                // recalculate for 2D projection
                m_UpperShape3DCalcCache = new Shape3DCalculationCache();
            }
            else
            {
                // Same steps as the upper branch, applied to the lower overlay and the lower
                // calculation cache.
                if( m_LowerJawOverlay != null )
                {
                    m_ImageController.deleteSurfaceOverlay( m_LowerJawOverlay.getId() );
                }

                // Give the new overlay an id
                CSurfaceOverlay cOv = new CSurfaceOverlay( newSurfaceOverlay );
                cOv.setId( OverlayController.getNewId() );

                m_LowerJawOverlay = m_ImageController.addSurfaceOverlay( cOv );
                m_LowerJawOverlay.setVertices( vertices );
                m_LowerJawOverlay.setIndices( indices );
                // recalculate for 2D projection
                m_LowerShape3DCalcCache = new Shape3DCalculationCache();
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace( System.out );
        }
    }

    /**
     * Both lists must be non-null; an empty list still yields an annotation with no vertices. The
     * upper markers are stored as annotation type 59 and the lower as type 60, the same types
     * loadMarkerPoints uses to map them back to the two fields.
     */
    public void addMarkerPoints( ArrayList< Point3d > upperPoints, ArrayList< Point3d > lowerPoints, Color upperColor,
            Color lowerColor )
    {

        try
        {
            // Upper jaw markers:

            java.util.LinkedList< AnnotationVertex > vertices = new java.util.LinkedList< AnnotationVertex >();
            // Each point is copied coordinate by coordinate into a new AnnotationVertex.
            for( Point3d point : upperPoints )
            {
                AnnotationVertex vertex = new AnnotationVertex();
                vertex.setDx( point.getX() );
                vertex.setDy( point.getY() );
                vertex.setDz( point.getZ() );
                vertices.add( vertex );
            }

            Annotation anno = new Annotation();
            anno.setAnnotationType( 59 );
            anno.setAnnotationColor( upperColor.getRGB() );
            anno.setVisibility( 1 ); // Visible
            anno.setAnnotationText( "Upper markers" );

            CAnnotation cAnno = new CAnnotation( anno, vertices );

            // The first call adds the annotation. Later calls replace it only when isEqual reports
            // a difference; the replacement takes the old annotation number and visibility, so it
            // updates the same entry and keeps the current show/hide state. When the markers are
            // equal, nothing is sent and the old object stays.
            if( m_UpperMarkersAnnotation == null )
            {
                m_ImageController.addAnnotation( cAnno );
                m_UpperMarkersAnnotation = cAnno;

            }
            else if( !m_UpperMarkersAnnotation.isEqual( cAnno ) )
            {
                int number = m_UpperMarkersAnnotation.getAnnotationNumber();
                cAnno.setAnnotationNumber( number );
                cAnno.setVisible( m_UpperMarkersAnnotation.isVisible() );

                m_ImageController.updateAnnotation( cAnno, number );
                m_UpperMarkersAnnotation = cAnno;
            }

            // Lower jaw markers:

            java.util.LinkedList< AnnotationVertex > vertices2 = new java.util.LinkedList< AnnotationVertex >();
            for( Point3d point : lowerPoints )
            {
                AnnotationVertex vertex = new AnnotationVertex();
                vertex.setDx( point.getX() );
                vertex.setDy( point.getY() );
                vertex.setDz( point.getZ() );
                vertices2.add( vertex );
            }

            Annotation anno2 = new Annotation();
            anno2.setAnnotationType( 60 );
            anno2.setAnnotationColor( lowerColor.getRGB() );
            anno2.setVisibility( 1 ); // Visible
            anno2.setAnnotationText( "Lower markers" );

            CAnnotation cAnno2 = new CAnnotation( anno2, vertices2 );

            // Same add-or-update logic as for the upper markers, applied to the lower annotation.
            if( m_LowerMarkersAnnotation == null )
            {
                m_ImageController.addAnnotation( cAnno2 );
                m_LowerMarkersAnnotation = cAnno2;
            }
            else if( !m_LowerMarkersAnnotation.isEqual( cAnno2 ) )
            {
                int number = m_LowerMarkersAnnotation.getAnnotationNumber();
                cAnno2.setAnnotationNumber( number );
                cAnno2.setVisible( m_LowerMarkersAnnotation.isVisible() );

                m_ImageController.updateAnnotation( cAnno2, number );
                m_LowerMarkersAnnotation = cAnno2;
            }

        }
        catch ( Exception e )
        {
            e.printStackTrace( System.out );
        }

    }

    /**
     * Returns null when no image is available or an exception occurs. Otherwise it returns the
     * vertices of the first annotation of markerType as points, or an empty list when none
     * matches.
     */
    public ArrayList< Point3d > loadMarkerPoints( int markerType )
    {
        if( !m_ImageController.imageAvailable() )
            return null;

        java.util.LinkedList< CAnnotation > cAnnotations = m_ImageController.getCAnnotations();
        ArrayList< Point3d > markerPoints = new ArrayList< Point3d >();

        // Load marker points:
        try
        {
            CAnnotation cAnno = null;
            // Only the first annotation of the requested type is read; the loop stops after it.
            for( CAnnotation anno : cAnnotations )
            {
                if( anno.getType() != markerType )
                    continue;

                LinkedList< AnnotationVertex > vertices = anno.getVertices();

                for( AnnotationVertex AV : vertices )
                {
                    Point3d point = new Point3d( AV.getDx(), AV.getDy(), AV.getDz() );
                    markerPoints.add( point );
                }

                cAnno = anno;

                break;
            }

            // For type 59 or 60 the field is set even when nothing matched, which clears it to
            // null; other types leave both fields unchanged.
            if( markerType == 59 )
                m_UpperMarkersAnnotation = cAnno;
            else if( markerType == 60 )
                m_LowerMarkersAnnotation = cAnno;
        }
        catch ( Exception e )
        {
            e.printStackTrace( System.out );
            RxLogWriter.writeLogMsg( "JawTrackingUI:setCImage() - Failed to load markers  - " + e.getMessage(), true );
            return null;
        }

        return markerPoints;
    }

    /**
     * Takes the first overlay of overlayType and stores it in the upper field for type 1 or the
     * lower field otherwise, null included. It then builds a Shape3D from the stored vertex and
     * index files. When those files are missing it rebuilds them from the original model file. It
     * returns null when no image, overlay or file is available, or on any exception.
     */
    public Shape3D loadJawShape3D( int overlayType )
    {
        try
        {
            if( !m_ImageController.imageAvailable() )
                return null;

            LinkedList< CSurfaceOverlay > cSurfaceOverlays = m_ImageController.getCSurfaceOverlays();

            CSurfaceOverlay overlay = null;
            for( CSurfaceOverlay cO : cSurfaceOverlays )
            {
                if( cO.getOverlayType() == overlayType )
                {
                    overlay = cO;
                    break;
                }
            }

            if( overlayType == 1 )
                m_UpperJawOverlay = overlay;
            else
                m_LowerJawOverlay = overlay;

            if( overlay == null )
                return null;

            // Overlays not yet stored in the database get a new id, and that id later names the
            // shape.
            if( !overlay.isStoredToDB() )
                overlay.setId( OverlayController.getNewId() );

            GeometryArray newGA = null;

            String vertexFile = overlay.getSurfaceOverlay().getVerticesFile();
            String indicesFile = overlay.getSurfaceOverlay().getIndicesFile();
            String originalModelFile = overlay.getSurfaceOverlay().getOriginalFile();

            // Both file names are passed to the controller even when they are null; a null byte
            // result is only reported on standard output.
            byte[] fileBytesVertices = m_ImageController.getBinaryFileBytes( vertexFile );
            byte[] fileBytesIndices = m_ImageController.getBinaryFileBytes( indicesFile );

            if( fileBytesVertices == null )
            {
                System.out.println( "vertices is null!" );
            }
            if( fileBytesIndices == null )
            {
                System.out.println( "indices is null!" );
            }

            // First path: both files were read, so the mesh is rebuilt from them as an indexed
            // triangle list.
            if( fileBytesVertices != null && fileBytesIndices != null ) // stl file available
            {
                float vertices[] = RxMeshTools.convertByteToFloatArray( fileBytesVertices );
                // Convert vertices to Point3f[] format:
                Point3f[] vertexPoints = new Point3f[vertices.length / 3];
                // Every three floats form one point, so 9 floats give 3 points; integer division
                // drops any leftover float.
                int fIndex = 0;
                for( int i = 0; i < vertexPoints.length; i++ )
                {
                    vertexPoints[i] = new Point3f();
                    vertexPoints[i].x = vertices[fIndex];
                    vertexPoints[i].y = vertices[fIndex + 1];
                    vertexPoints[i].z = vertices[fIndex + 2];
                    fIndex += 3;
                }

                int indices[] = RxMeshTools.convertByteToIntArray( fileBytesIndices );

                // With TRIANGLE_ARRAY, each group of three coordinate indices names one triangle.
                GeometryInfo geometryIndices = new GeometryInfo( GeometryInfo.TRIANGLE_ARRAY );
                geometryIndices.setCoordinates( vertexPoints );
                geometryIndices.setCoordinateIndices( indices );

                // set vertices and indices to overlay for 2D-projection
                overlay.setVertices( vertexPoints );
                // The loaded arrays are also kept on the overlay for 2D projection, as in addJaw.
                overlay.setIndices( indices );

                // Generate normals:
                NormalGeneratorT ng = new NormalGeneratorT();
                // Normals are computed on the triangle list before Stripifier regroups it into
                // strips.
                ng.generateNormals( geometryIndices );

                // Stripify it:
                Stripifier st = new Stripifier();
                st.stripify( geometryIndices );

                // The indexed form of the array is used here, unlike the second path, which takes
                // the non-indexed getGeometryArray.
                newGA = geometryIndices.getIndexedGeometryArray();

                Shape3D shape = new Shape3D();
                // The same set of Shape3D capabilities is used on both paths.
                shape.setCapability( Shape3D.ENABLE_COLLISION_REPORTING );
                shape.setCapability( Shape3D.ENABLE_PICK_REPORTING );
                shape.setCapability( Shape3D.ALLOW_APPEARANCE_WRITE );

                // The shape is named with the overlay id in decimal; an id of 42 gives the name
                // "42".
                shape.setName( String.valueOf( overlay.getId() ) );

                shape.setGeometry( newGA );

                return shape;
            }
            else if( originalModelFile != null ) // Regenerate indices and vertices files from the original STL
            {
                // Second path: the original model is parsed with the overlay color, and its
                // coordinates and indices are saved as new vertex and index files whose paths are
                // set on the overlay's SurfaceOverlay.
                byte[] fileBytesModel = m_ImageController.getBinaryFileBytes( originalModelFile );

                STLObjectJ3D model = new STLObjectJ3D( fileBytesModel, overlay.getColor() );
                GeometryInfo geometryInfo = model.getGeometryInfo();

                // setting indices and vertices:
                try
                {
                    // A failure while converting or saving is printed, but the shape is still
                    // built from the parsed model.
                    Point3f[] points = geometryInfo.getCoordinates();
                    int[] indices = geometryInfo.getCoordinateIndices();

                    fileBytesVertices = RxMeshTools.convertFloatToByteArray( RxMeshTools
                            .convertPoint3fToFloatArray( points ) );
                    fileBytesIndices = RxMeshTools.convertIntToByteArray( indices );

                    if( fileBytesVertices != null )
                    {
                        String filePath = m_ImageController.saveSTLFileBytes( fileBytesVertices,
                                UUID.randomUUID().toString(), ".stl" );
                        overlay.getSurfaceOverlay().setVerticesFile( filePath );
                    }
                    if( fileBytesIndices != null )
                    {
                        String filePath = m_ImageController.saveSTLFileBytes( fileBytesIndices,
                                UUID.randomUUID().toString(), ".stl" );
                        overlay.getSurfaceOverlay().setIndicesFile( filePath );
                    }

                }
                catch ( Exception e1 )
                {
                    System.err.println( "Failed to store indices and vertices!" );
                    e1.printStackTrace( System.out );
                }

                // The array comes straight from the model's GeometryInfo; this path runs no normal
                // generation or stripifying.
                newGA = geometryInfo.getGeometryArray();

                Shape3D shape = new Shape3D( newGA );

                shape.setCapability( Shape3D.ENABLE_COLLISION_REPORTING );
                shape.setCapability( Shape3D.ENABLE_PICK_REPORTING );
                shape.setCapability( Shape3D.ALLOW_APPEARANCE_WRITE );

                shape.setName( String.valueOf( overlay.getId() ) );

                return shape;
            }

            // Reached when either file is missing and there is no original model file.
            return null;

        }
        catch ( Exception e )
        {
            // Any other exception is printed and logged, and the caller gets null.
            e.printStackTrace( System.out );
            RxLogWriter.writeLogMsg( "JawTrackingUI:setCImage() - Failed to load indices/vertices  - "
                    + e.getMessage(), true );
            return null;
        }

    }

    public void loadRecords()
    {
        // Replaces the held list with the controller's list of records.
        m_Records = m_ImageController.getJawTrackingRecords();
    }

    public ArrayList< Record > getRecords()
    {
        return m_Records;
    }

    /**
     * Needs loadRecords to have set the list first.
     */
    public void addRecord( Record record )
    {
        m_Records.add( record );
    }

    /**
     * For each number, removes the first record whose id matches. The result is true when at least
     * one record was removed. A number repeated in the vector finds nothing the second time.
     */
    public boolean deleteRecords( Vector< Integer > numbers )
    {
        if( m_Records == null )
        {
            return false;
        }
        boolean deleted = false;
        Record rTemp = null;
        for( Integer number : numbers )
        {
            rTemp = null;

            for( Record r : m_Records )
            {
                if( r.getId() == number )
                {
                    rTemp = r;
                    deleted = true;
                    break;
                }
            }
            if( rTemp != null )
            {
                m_Records.remove( rTemp );
            }
        }
        return deleted;
    }

    /**
     * Generate unique annotation name
     * 
     */
    public String generateMeasurementName( int annotationType )
    {

        String annotationName = "";
        String namePrefix = "";
        int index = 1;

        if( annotationType == 61 )
        {
            namePrefix = ResImg3D.L_POINT_PREFIX + " ";
        }
        else if( annotationType == 62 )
        {
            namePrefix = ResImg3D.L_LENGTH_PREFIX + " ";
        }
        else if( annotationType == 63 )
        {
            namePrefix = ResImg3D.L_ANGLE_PREFIX + " ";
        }

        if( m_Measurements != null )
        {
            index = searchNextUnusedMeasurementIndex( annotationType, namePrefix );
        }
        annotationName = namePrefix + index;
        return annotationName;
    }

    /**
     * Counts up from 1 and returns the first index whose prefix-plus-index text matches no
     * measurement annotation. With names "<prefix>1" and "<prefix>3" present it tests 1, which is
     * taken, then 2, which is free, and returns 2. Each taken name restarts the full scan, so the
     * cost can grow with the square of the number of measurements.
     */
    private int searchNextUnusedMeasurementIndex( int annotationType, String namePrefix )
    {
        int index = 1;
        String tmpAnnotationName = null;
        boolean nameIsInUse = false;
        boolean indexFound = false;

        do
        {
            nameIsInUse = false;
            tmpAnnotationName = namePrefix + index;

            for( SurfaceMeasurement sM : m_Measurements )
            {
                CAnnotation a = sM.getCAnnotation();
                if( a.getText().equals( tmpAnnotationName ) )
                {
                    nameIsInUse = true;
                    index++;
                    break;
                }
            }
            if( !nameIsInUse )
            {
                indexFound = true;
            }
        }
        while ( !indexFound );
        return index;
    }

    /**
     * Marks every measurement whose annotation number is in the vector as deleted and removes it
     * from m_Measurements. It returns true when any matched, and false at once while
     * m_SurfaceAnnotations is null.
     */
    public boolean deleteMeasurements( Vector< Integer > annotationNumbers )
    {
        if( m_SurfaceAnnotations == null )
        {
            return false;
        }
        boolean deleted = false;

        // Iterate on the copy of list to avoid the ConcurrentModificationException
        ArrayList< SurfaceMeasurement > measurementsCopy = new ArrayList< SurfaceMeasurement >( m_Measurements );

        for( Integer number : annotationNumbers )
        {
            for( SurfaceMeasurement cM : measurementsCopy )
            {

                // All matches are handled, not just the first, because the loop does not break.
                if( cM.getCAnnotation().getAnnotationNumber() == number )
                {
                    cM.getCAnnotation().setDeleted();
                    m_Measurements.remove( cM );
                    deleted = true;
                }

            }
        }

        return deleted;
    }

    /**
     * Returns true only when at least one measurement existed. Each annotation is marked deleted
     * before both lists are cleared.
     */
    public boolean deleteAllMeasurements()
    {
        if( m_SurfaceAnnotations == null || m_Measurements == null )
        {
            return false;
        }
        boolean deleted = false;

        for( SurfaceMeasurement sM : m_Measurements )
        {
            sM.getCAnnotation().setDeleted();
            deleted = true;
        }

        m_Measurements.clear();
        m_SurfaceAnnotations.clear();

        return deleted;
    }

    /**
     * Registers the annotation with the controller, links its vertices to the matching jaw
     * overlays and appends it to both lists. Both overlays and m_SurfaceAnnotations must be
     * non-null, which loadMeasurements and the jaw loading provide.
     */
    public void addMeasurement( SurfaceMeasurement measurement )
    {

        if( m_Measurements == null )
        {
            m_Measurements = new ArrayList< SurfaceMeasurement >();
        }

        // The annotation goes to the controller before its vertices are linked and before it is
        // added to the local lists.
        m_ImageController.addAnnotation( measurement.getCAnnotation() );

        // Add vertices to link them with overlays
        for( AnnotationVertex vertex : measurement.getUpperJawVertices() )
        {
            m_UpperJawOverlay.addLinkedAnnoationVertex( vertex );

        }
        for( AnnotationVertex vertex : measurement.getLowerJawVertices() )
        {
            m_LowerJawOverlay.addLinkedAnnoationVertex( vertex );
        }

        // Add annotation to list
        m_SurfaceAnnotations.add( measurement.getCAnnotation() );

        m_Measurements.add( measurement );

    }

    public ArrayList< SurfaceMeasurement > getMeasurements()
    {
        return m_Measurements;
    }

    public boolean hasMeasurements()
    {
        // Reads m_Measurements directly, so it relies on the list being non-null.
        if( m_Measurements.isEmpty() )
            return false;
        else
            return true;
    }

    /**
     * Always starts both lists afresh. It returns the empty list when either jaw overlay is
     * missing, and null on an exception, in which case the lists keep whatever was added before
     * the failure.
     */
    public ArrayList< SurfaceMeasurement > loadMeasurements()
    {
        m_Measurements = new ArrayList< SurfaceMeasurement >();
        m_SurfaceAnnotations = new ArrayList< CAnnotation >();

        if( m_UpperJawOverlay == null || m_LowerJawOverlay == null )
            return m_Measurements;

        LinkedList< CAnnotation > cAnnotations = m_ImageController.getCAnnotations();
        // Both jaw ids go to each SurfaceMeasurement it builds.
        int upperJawId = m_UpperJawOverlay.getId();
        int lowerJawId = m_LowerJawOverlay.getId();

        try
        {
            for( CAnnotation cAnnotation : cAnnotations )
            {
                // Only surface-measurement annotations with status 1 are taken.
                if( cAnnotation.isSurfaceMeasurement() && cAnnotation.getStatus() == 1 )
                {
                    m_SurfaceAnnotations.add( cAnnotation );
                    // A measurement without vertices gets no series, which the views need
                    if( cAnnotation.getVertices() != null && !cAnnotation.getVertices().isEmpty() )
                        m_Measurements.add( new SurfaceMeasurement( cAnnotation, upperJawId, lowerJawId ) );
                }
            }

        }
        catch ( Exception ex )
        {
            ex.printStackTrace( System.out );
            RxLogWriter.writeLogMsg( "JTPersistance() - Failed to load surface annotations  - " + ex.getMessage(), true );
            return null;
        }

        return m_Measurements;
    }

    /**
     * Deletes both jaw overlays and both marker annotations through the controller and marks every
     * surface annotation as deleted, then drops all these references. Measurements, records and
     * caches stay as they are.
     */
    public void deleteSegmentationResults()
    {
        if( m_UpperJawOverlay != null )
        {
            m_ImageController.deleteSurfaceOverlay( m_UpperJawOverlay.getId() );
        }
        if( m_LowerJawOverlay != null )
        {
            m_ImageController.deleteSurfaceOverlay( m_LowerJawOverlay.getId() );
        }
        if( m_UpperMarkersAnnotation != null )
        {
            m_ImageController.deleteAnnotation( m_UpperMarkersAnnotation );
        }
        if( m_LowerMarkersAnnotation != null )
        {
            m_ImageController.deleteAnnotation( m_LowerMarkersAnnotation );
        }

        // Delete annotations with surface vertices
        if( m_SurfaceAnnotations != null )
        {
            for( CAnnotation cA : m_SurfaceAnnotations )
            {
                cA.setDeleted();
            }
        }
        m_UpperMarkersAnnotation = null;
        m_LowerMarkersAnnotation = null;

        m_UpperJawOverlay = null;
        m_LowerJawOverlay = null;

        m_SurfaceAnnotations = null;
    }

    public CSurfaceOverlay getUpperJawOverlay()
    {
        return m_UpperJawOverlay;
    }

    public CSurfaceOverlay getLowerJawOverlay()
    {
        return m_LowerJawOverlay;
    }

    public Shape3DCalculationCache getUpperShape3DCalcCache()
    {
        return m_UpperShape3DCalcCache;
    }

    public Shape3DCalculationCache getLowerShape3DCalcCache()
    {
        return m_LowerShape3DCalcCache;
    }

    public void setUpperShape3DCalcCache( Shape3DCalculationCache calcCache )
    {
        m_UpperShape3DCalcCache = calcCache;
    }

    public void setLowerShape3DCalcCache( Shape3DCalculationCache calcCache )
    {
        m_LowerShape3DCalcCache = calcCache;
    }

    public CAnnotation getUpperMarkersAnnotation()
    {
        return m_UpperMarkersAnnotation;
    }

    public CAnnotation getLowerMarkersAnnotation()
    {
        return m_LowerMarkersAnnotation;
    }

    public boolean hasSegmentedJaws()
    {
        // True only when both jaws are held.
        if( m_UpperJawOverlay == null || m_LowerJawOverlay == null )
            return false;

        return true;
    }

    /**
     * Add new STLImplant2D object to m_UpperJaw2DCache with the given dimensions and name
     * 
     * @param dimensions
     *            (e.g. altitude=180)
     * @param name
     *            Name of the projection, usually name of the view (e.g. front right)
     * @param projection
     *            2D-projection of the 3D-model
     */
    protected void addUpperProjection( String dimensions, String name, STLImplant2D projection )
    {
        // The inner map for a dimensions key is created on first use; adding a projection under an
        // existing name replaces the old one.
        if( !m_UpperJaw2DCache.containsKey( dimensions ) )
        {
            HashMap< String, STLImplant2D > proj2D = new HashMap< String, STLImplant2D >();
            proj2D.put( name, projection );

            m_UpperJaw2DCache.put( dimensions, proj2D );
        }
        else
        {
            m_UpperJaw2DCache.get( dimensions ).put( name, projection );
        }
    }

    protected STLImplant2D getUpperProjection( String dimensions, String name )
    {
        // Returns null both for an unknown dimensions key and for a name missing under a known
        // key.
        if( m_UpperJaw2DCache.containsKey( dimensions ) )
        {
            return m_UpperJaw2DCache.get( dimensions ).get( name );
        }
        else
        {
            return null;
        }
    }

    /** Update color of all vertices in cache when changing the color of jaw overlay */
    protected void updateUpper2DCache()
    {
        // Without an upper overlay there is no color to apply, so the cache is left unchanged.
        if( m_UpperJawOverlay == null )
            return;

        Color newColor = m_UpperJawOverlay.getColor();

        // Every cached projection of every dimensions key gets the overlay's current color.
        for( HashMap< String, STLImplant2D > cache : m_UpperJaw2DCache.values() )
        {
            for( STLImplant2D overlay : cache.values() )
            {
                overlay.setColor( newColor );
            }
        }
    }

    /**
     * Add new STLImplant2D object to m_LowerJaw2DCache with the given dimensions and name
     * 
     * @param dimensions
     *            (e.g. altitude=180)
     * @param name
     *            Name of the projection, usually name of the view (e.g. front right)
     * @param projection
     *            2D-projection of the 3D-model
     */
    protected void addLowerProjection( String dimensions, String name, STLImplant2D projection )
    {
        // Same structure as addUpperProjection, applied to the lower cache.
        if( !m_LowerJaw2DCache.containsKey( dimensions ) )
        {
            HashMap< String, STLImplant2D > proj2D = new HashMap< String, STLImplant2D >();
            proj2D.put( name, projection );

            m_LowerJaw2DCache.put( dimensions, proj2D );
        }
        else
        {
            m_LowerJaw2DCache.get( dimensions ).put( name, projection );
        }
    }

    protected STLImplant2D getLowerProjection( String dimensions, String name )
    {
        // Returns null for an unknown dimensions key or a missing name.
        if( m_LowerJaw2DCache.containsKey( dimensions ) )
        {
            return m_LowerJaw2DCache.get( dimensions ).get( name );
        }
        else
        {
            return null;
        }
    }

    /** Update color of all vertices in cache when changing the color of jaw overlay */
    protected void updateLower2DCache()
    {
        // Does nothing while no lower overlay is held.
        if( m_LowerJawOverlay == null )
            return;

        Color newColor = m_LowerJawOverlay.getColor();

        for( HashMap< String, STLImplant2D > cache : m_LowerJaw2DCache.values() )
        {
            for( STLImplant2D overlay : cache.values() )
            {
                overlay.setColor( newColor );
            }
        }
    }

    /** Empty all cached projections. */
    public void emptyAllProjectionCache()
    {
        // Called by reset; the per-jaw calculation caches are not touched here.
        m_UpperJaw2DCache.clear();
        m_LowerJaw2DCache.clear();
    }

}// EO class
