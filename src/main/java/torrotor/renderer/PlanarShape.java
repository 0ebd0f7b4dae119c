/*
 * Builds a flat, half-transparent quad for Java 3D from a corner point and two edge vectors, and
 * keeps its vertices in step with later attribute values. The constructor copies the vectors, lays
 * out the vertices through createGeometry and updateCoordinates, and then fills the color array
 * that the geometry reads by reference. setValues and updateGeometry rewrite the same coordinate
 * array in place. getSTL exports part of that array as ASCII STL, scaled by the pixel size and
 * data dimension that only setValues sets. changed reports whether new attributes differ from the
 * stored ones.
 */
package torrotor.renderer;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Vector3f;

import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.ui.Vec3;

class PlanarShape
{
    /**
     * Twelve vertices, four triangles of three, so each array below holds 36 floats, three per
     * vertex.
     */
    private int coordCnt = 4*3;
    /**
     * Both arrays are handed to the TriangleArray by reference, not copied, so the rendered shape
     * reads whatever is later written into them; assigning a new array to either field would leave
     * the geometry on the old one.
     */
    private float[] m_Colors = new float[coordCnt*3];
    private float[] m_Coords = new float[coordCnt*3];
    private Vec3 m_Corner = new Vec3( 0, 0, 0 );
    private Vec3 m_UnitHeigh = new Vec3( 0, 0, 0 );
    private Vec3 m_UnitWidth = new Vec3( 0, 0, 0 );
    private Shape3D m_Plane;
    /**
     * Both stay 0 until setValues runs, and they only scale the STL output.
     */
    private double  m_PixelSize;
    private double  m_DataDim;
    
    public PlanarShape( PlanarShapeAttr attr )
    {
        Appearance app = new Appearance();
        TransparencyAttributes taAttrs = new TransparencyAttributes();
        taAttrs.setTransparency(0.5f);
        taAttrs.setCapability( TransparencyAttributes.ALLOW_MODE_WRITE );
        taAttrs.setCapability( TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE );
        taAttrs.setTransparencyMode( TransparencyAttributes.SCREEN_DOOR );
        taAttrs.setCapability( TransparencyAttributes.ALLOW_VALUE_WRITE );

        boolean d3dEnabled = false;
        // The value is lowercased, so the d3d test ignores case; an absent property keeps the
        // screen-door path.
        String rendType = System.getProperty("j3d.rend");

        if ( (rendType != null) && rendType.toLowerCase().equals("d3d") )
            d3dEnabled = true;

        if ( d3dEnabled == false ) 
        {
            app.setTransparencyAttributes( taAttrs );
        }
        else 
        {
            // Under d3d the screen-door mode is replaced by FASTEST, keeping the 0.5 transparency
            // value but not the screen-door look.
            taAttrs.setTransparencyMode( TransparencyAttributes.FASTEST );
            app.setTransparencyAttributes( taAttrs );
        }

        // Corner and edge vectors are copied from attr before the geometry is built, so the first
        // vertices already place the plane.
        m_Corner        = attr.getCorner();
        m_UnitHeigh     = attr.getUnitHeight();
        m_UnitWidth     = attr.getUnitWidth();
        m_Plane = new Shape3D( createGeometry() );
        // Geometry read is needed by updateGeometry, which fetches the geometry back from the
        // shape; geometry write and appearance override allow changes while the shape is live.
        m_Plane.setCapability( Shape3D.ALLOW_GEOMETRY_READ );
        m_Plane.setCapability( Shape3D.ALLOW_GEOMETRY_WRITE );
        m_Plane.setCapability( Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE );

        m_Plane.setAppearance(app);
    
        attr.getColor().getComponents(new float[4]);
        // Every vertex gets the same RGB from the attribute color, and alpha is dropped because
        // the geometry uses COLOR_3. Filling after construction still works because the geometry
        // reads this array by reference.
        for( int i = 0; i < m_Colors.length; i+=3 )
        {
                float c[] = attr.getColor().getComponents(new float[4]);
                m_Colors[i]=c[0];
                m_Colors[i+1]=c[1];
                m_Colors[i+2]=c[2];

        }
    }

    public Shape3D getShape()
    {
        return m_Plane;
    }

    private Geometry createGeometry()
    {
        updateCoordinates();
        // With BY_REFERENCE no copy is taken; ALLOW_REF_DATA_WRITE below is what lets
        // updateGeometry change the coordinates once the shape is live.
        TriangleArray triangles = new TriangleArray( coordCnt, GeometryArray.COORDINATES
                | GeometryArray.COLOR_3 | GeometryArray.BY_REFERENCE );
        triangles.setCoordRefFloat( m_Coords );
        triangles.setColorRefFloat( m_Colors );

        triangles.setCapability( TriangleArray.ALLOW_REF_DATA_WRITE );
        triangles.setCapability( TriangleArray.ALLOW_COLOR_WRITE );
        triangles.setCapability( TriangleArray.ALLOW_TEXCOORD_WRITE );

        return triangles;
    }

    private void updateCoordinates()
    {
        // The corner, corner plus height, corner plus width and the far corner wh span the quad;
        // for corner (0,0,0), height (0,1,0) and width (1,0,0), h is (0,1,0), w is (1,0,0) and wh
        // is (1,1,0).
        Vec3 h =  m_Corner.add(m_UnitHeigh);
        Vec3 w =  m_Corner.add(m_UnitWidth);
        Vec3 wh = w.add(m_UnitHeigh);
        
        m_Coords[0] = (float)m_Corner.x; m_Coords[1] = (float)m_Corner.y; m_Coords[2] = (float)m_Corner.z;
        m_Coords[3] = (float)h.x;        m_Coords[4] = (float)h.y;        m_Coords[5] = (float)h.z;
        m_Coords[6] = (float)wh.x;       m_Coords[7] = (float)wh.y;       m_Coords[8] = (float)wh.z;
        
        m_Coords[9] = (float)m_Corner.x; m_Coords[10] = (float)m_Corner.y;m_Coords[11] = (float)m_Corner.z;
        m_Coords[12] = (float)wh.x;      m_Coords[13] = (float)wh.y;      m_Coords[14] = (float)wh.z;
        m_Coords[15] = (float)w.x;       m_Coords[16] = (float)w.y;       m_Coords[17] = (float)w.z;
        
        // Triangles three and four repeat the first two with their vertex order reversed, so each
        // half of the quad is present with both windings and has a front face toward either side.
        m_Coords[18] = (float)m_Corner.x; m_Coords[19] = (float)m_Corner.y; m_Coords[20] = (float)m_Corner.z;
        m_Coords[21] = (float)wh.x;       m_Coords[22] = (float)wh.y;       m_Coords[23] = (float)wh.z;
        m_Coords[24] = (float)h.x;        m_Coords[25] = (float)h.y;        m_Coords[26] = (float)h.z;
        
        m_Coords[27] = (float)m_Corner.x; m_Coords[28] = (float)m_Corner.y; m_Coords[29] = (float)m_Corner.z;
        m_Coords[30] = (float)w.x;        m_Coords[31] = (float)w.y;        m_Coords[32] = (float)w.z;
        m_Coords[33] = (float)wh.x;       m_Coords[34] = (float)wh.y;       m_Coords[35] = (float)wh.z;        
    }
    
    public void getSTL() throws Exception
    {
        PrintWriter stl = new PrintWriter(new FileOutputStream("C:/MIRA/planarSTL"), true);
	stl.println("solid ascii");
        
        Vector3f v = new Vector3f();
        Vector3f v1;
        Vector3f v2;
        
        double v1x, v1y, v1z, 
               v2x, v2y, v2z,
               v3x, v3y, v3z;
        
        // Each coordinate is multiplied by data dimension times pixel size; with both still 0, as
        // before setValues, every vertex is written as 0.
        v1x = m_Coords[0] * m_DataDim * m_PixelSize;
        v1y = m_Coords[1] * m_DataDim * m_PixelSize;
        v1z = m_Coords[2] * m_DataDim * m_PixelSize;
        
        v2x = m_Coords[3] * m_DataDim * m_PixelSize;
        v2y = m_Coords[4] * m_DataDim * m_PixelSize;
        v2z = m_Coords[5] * m_DataDim * m_PixelSize;
        
        v3x = m_Coords[6] * m_DataDim * m_PixelSize;
        v3y = m_Coords[7] * m_DataDim * m_PixelSize;
        v3z = m_Coords[8] * m_DataDim * m_PixelSize;
        
        
        // Edges from the first vertex to the second and third; their normalized cross product is
        // the facet normal, whose direction follows the vertex order by the right-hand rule.
        v1 = new Vector3f((float)(v2x - v1x), (float)(v2y - v1y), (float)(v2z - v1z));
        v2 = new Vector3f((float)(v3x - v1x), (float)(v3y - v1y), (float)(v3z - v1z));
        
        v.cross(v1, v2);
        v.normalize();
        
        stl.println("facet normal " + v.x + " " + v.y + " " + v.z);
	stl.println(" outer loop");
        stl.println("  vertex " + v1x + " " + v1y + " " + v1z);
        stl.println("  vertex " + v2x + " " + v2y + " " + v2z);
        stl.println("  vertex " + v3x + " " + v3y + " " + v3z);
	stl.println(" endloop");
	stl.println("endfacet");
        
        // Only the first two triangles are written; together they cover the quad once, and the
        // reversed copies are left out.
        v1x = m_Coords[9]  * m_DataDim * m_PixelSize;
        v1y = m_Coords[10] * m_DataDim * m_PixelSize;
        v1z = m_Coords[11] * m_DataDim * m_PixelSize;
        
        v2x = m_Coords[12] * m_DataDim * m_PixelSize;
        v2y = m_Coords[13] * m_DataDim * m_PixelSize;
        v2z = m_Coords[14] * m_DataDim * m_PixelSize;
        
        v3x = m_Coords[15] * m_DataDim * m_PixelSize;
        v3y = m_Coords[16] * m_DataDim * m_PixelSize;
        v3z = m_Coords[17] * m_DataDim * m_PixelSize;
        
        v1 = new Vector3f((float)(v2x - v1x), (float)(v2y - v1y), (float)(v2z - v1z));
        v2 = new Vector3f((float)(v3x - v1x), (float)(v3y - v1y), (float)(v3z - v1z));
        
        v.cross(v1, v2);
        v.normalize();
        
        stl.println("facet normal " + v.x + " " + v.y + " " + v.z);
	stl.println(" outer loop");
        stl.println("  vertex " + v1x + " " + v1y + " " + v1z);
        stl.println("  vertex " + v2x + " " + v2y + " " + v2z);
        stl.println("  vertex " + v3x + " " + v3y + " " + v3z);
	stl.println(" endloop");
	stl.println("endfacet");
        
        stl.println("endsolid");
	stl.close();
    }
    
    public void setValues( PlanarShapeAttr attr )
    {
        // Stores the new values and rewrites the shared coordinate array, so the live shape moves
        // without a new geometry.
        m_Corner         = attr.getCorner();
        m_UnitHeigh      = attr.getUnitHeight();
        m_UnitWidth      = attr.getUnitWidth();
        m_PixelSize      = attr.getPixelSize();
        m_DataDim        = attr.getDataDim();
        
        updateGeometry();
    }

    /**
     * Returns true for null attr; vectors, pixel size and dimension return true only when they
     * differ.
     */
    public boolean changed( PlanarShapeAttr attr )
    {
        if( attr == null )
            return true;

        if( !m_Corner.equals(attr.getCorner()) )
            return true;

        if( !m_UnitHeigh.equals(attr.getUnitHeight()) )
            return true;

        if( !m_UnitWidth.equals(attr.getUnitWidth()) )
            return true;
        
        // Pixel size and data dimension are compared exactly, so any difference in the doubles
        // counts as a change.
        if(  m_PixelSize != attr.getPixelSize() )
            return true;
        
        if(  m_DataDim != attr.getDataDim() )
            return true;
        
        
        return false;
    }       
    
    public Vec3 getCorner()
    {
        return m_Corner;        
    }
    
    public void updateGeometry()
    {
        ((GeometryArray) m_Plane.getGeometry()).updateData(new GeometryUpdater() {
            public void updateData( Geometry geometry )
            {
                updateCoordinates();
            }
        });
    }
}
