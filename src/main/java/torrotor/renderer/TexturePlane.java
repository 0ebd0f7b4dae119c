/*
 * Builds a textured Java 3D quad whose corner and edge vectors come from a TexturePlaneAttr, and
 * whose texture is an image painted by AbstractSlicePanel.paintOverlays. The constructor sets up
 * the appearance and gives createGeometry's triangle array to a Shape3D; that array reads the
 * coordinate, color and texture-coordinate arrays by reference. setTexture must run once to create
 * the image and the first texture. After that, each setValues call rewrites the vertex coordinates
 * through updateGeometry and repaints the same image into a new texture; before it, setValues
 * moves only the geometry.
 */
package torrotor.renderer;

import com.sun.j3d.utils.image.TextureLoader;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;

import torrotor.renderer.attributes.TexturePlaneAttr;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

public class TexturePlane {

    /**
     * Twelve vertices make four triangles: the quad split in two, then the same two triangles
     * again with reversed winding.
     */
    private int coordCnt = 12;
    private TriangleArray m_TriangleArray;
    /**
     * Three floats per vertex, 36 in all; the triangle array holds this array by reference, so it
     * must be overwritten in place and never replaced.
     */
    private float m_Coords[] = new float[coordCnt*3];

    /**
     * Two floats (s, t) per vertex, 24 in all.
     */
    private float m_TexCoords[] = new float[coordCnt*2];
    private CubeRenderer m_CubeRenderer;
    private int m_Width;
    private int m_Height;
    private int m_Dim;
    private Vec3 m_UnitW = new Vec3(0,0,0);
    private Vec3 m_UnitH = new Vec3(0,0,0);
    private Vec3 m_UnitD = new Vec3(0,0,0);
    private Vec3 m_UnitC = new Vec3(0,0,0);
    private double m_PixelSizeInMM = 1;
    private Vec3 m_CornerInMM = new Vec3(0,0,0);
    private Vec3 m_CornerInVoxels = new Vec3(0,0,0);
    private Vec3 m_UnitHeight = new Vec3(0,0,0);
    private Vec3 m_UnitWidth = new Vec3(0,0,0);
    /**
     * Left at zero; in REPLACE texture mode the texture color takes the place of the object color,
     * so these vertex colors don't show.
     */
    private float m_Colors[] = new float[coordCnt*3];
    private Shape3D m_Plane;
    private Appearance m_App = null;
    private BufferedImage m_TextureImage;
    private Graphics2D m_Graphics2D;
    private Texture m_Texture;
    /**
     * Set by setTexture; setValues repaints only once it is true, because the image and renderer
     * exist only from then on.
     */
    private boolean bTextureCreated = false;
    private Vec3 m_WidthPlane;
    private Vec3 m_HeightPlane;

    public TexturePlane( TexturePlaneAttr texturePlaneAttr ) {

        m_App = new Appearance();

        TextureAttributes ta = new TextureAttributes();
        ta.setTextureMode( TextureAttributes.REPLACE );
        m_App.setTextureAttributes( ta );

        TransparencyAttributes transAttr = new TransparencyAttributes();
        transAttr.setTransparency( 0.0f );
        transAttr.setCapability( TransparencyAttributes.ALLOW_MODE_WRITE );
        transAttr.setCapability( TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE );
        transAttr.setCapability( TransparencyAttributes.ALLOW_VALUE_WRITE );
        transAttr.setTransparencyMode( TransparencyAttributes.NICEST );
        boolean ok = true;
        // Transparency attributes are left off the appearance when the j3d.rend system property is
        // d3d, in any letter case; otherwise the plane gets NICEST mode at transparency 0.
        String rend = System.getProperty( "j3d.rend" );
        if( rend != null && rend.toLowerCase().equals( "d3d" ) ) {
            ok = false;
        }
        if( ok )
            m_App.setTransparencyAttributes( transAttr );

        // These write capabilities let setTexture and updateTexture swap in a new texture after
        // the shape is live.
        m_App.setCapability( Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE );
        m_App.setCapability( Appearance.ALLOW_TEXTURE_WRITE );


        // Only these three values are taken here; m_CornerInVoxels stays at zero until setValues,
        // so a setTexture before it puts 0 into m_UnitC.x.
        m_CornerInMM = texturePlaneAttr.getCornerInMM();
        m_UnitHeight = texturePlaneAttr.getUnitHeight();
        m_UnitWidth = texturePlaneAttr.getUnitWidth();
        m_Plane = new Shape3D(createGeometry());

        // Geometry read is needed by updateGeometry, which fetches the geometry back from the
        // shape.
        m_Plane.setCapability( Shape3D.ALLOW_GEOMETRY_READ );
        m_Plane.setCapability( Shape3D.ALLOW_GEOMETRY_WRITE );
        m_Plane.setCapability( Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE );
        m_Plane.setCapability( Shape3D.ALLOW_APPEARANCE_WRITE );

        m_Plane.setAppearance(m_App);
    }

    public Shape3D getShape() {
        return m_Plane;
    }

    public void setTexture( CubeOrientation cubeOrient, CubeRenderer cRend, int height, int width, int depth, double pixelSizeInMM ) {

        m_CubeRenderer = cRend;
        m_PixelSizeInMM = pixelSizeInMM;


        cubeOrient.resetView(true);

        // The painted area is three times the given width and height, and the image is twice that
        // again: width 100 and height 80 give m_Width 300, m_Height 240 and a 600 x 480 image.
        m_Width = width * 3;
        m_Height = height * 3;

        m_Dim = depth;

        // Fixed axes passed to paintOverlays: width along +y, height along -z, depth along +x; no
        // method here changes them afterwards.
        m_UnitW.y = 1;
        m_UnitH.z = -1;
        m_UnitD.x = 1;

        m_TextureImage = new BufferedImage( m_Width*2, m_Height*2, BufferedImage.TYPE_INT_ARGB );
        m_Graphics2D = (Graphics2D) m_TextureImage.getGraphics();
        m_Graphics2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

        // The same width 100 and height 80 give m_UnitC = (voxel corner z, -100, 160);
        // updateTexture refreshes only its x.
        m_UnitC.z = 2 * height;
        m_UnitC.y = -width;
        m_UnitC.x = m_CornerInVoxels.z;

        AbstractSlicePanel.paintOverlays( m_Graphics2D, 0, 0, null, 2 , 1, m_UnitW,m_UnitH,m_UnitD, m_UnitC, m_Width*2, m_Height*2, m_Dim, null, m_CubeRenderer, true );
        // Loaded by reference with non-power-of-two sizes allowed, so sizes such as 600 x 480 are
        // taken as they are; T is clamped so samples at its edges don't wrap around.
        m_Texture = new TextureLoader( m_TextureImage, "RGB", TextureLoader.BY_REFERENCE | TextureLoader.ALLOW_NON_POWER_OF_TWO ).getTexture();
        m_Texture.setMagFilter( Texture.BASE_LEVEL_LINEAR );
        m_Texture.setMinFilter( Texture.BASE_LEVEL_LINEAR );
        m_Texture.setBoundaryModeT( Texture.CLAMP );
        m_App.setTexture( m_Texture );
        bTextureCreated = true;
        // The drawing context is released here; updateTexture gets a new one from the image each
        // time.
        m_Graphics2D.dispose();
    }

    private void updateTexture() {

        m_Graphics2D = (Graphics2D) m_TextureImage.getGraphics();
        m_Graphics2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        // Wipes the previous drawing, since the image is reused rather than reallocated.
        m_Graphics2D.clearRect(0,0,m_Width*2,m_Height*2);

        // Only m_UnitC.x follows the new voxel corner; its y and z stay as setTexture left them.
        m_UnitC.x = m_CornerInVoxels.z;

        AbstractSlicePanel.paintOverlays( m_Graphics2D, 0, 0, null, 2 , 1, m_UnitW,m_UnitH,m_UnitD, m_UnitC, m_Width*2, m_Height*2, m_Dim, null, m_CubeRenderer, true );

        // A new Texture object is built on every repaint and swapped into the appearance, which
        // relies on ALLOW_TEXTURE_WRITE from the constructor.
        m_Texture = new TextureLoader( m_TextureImage, "RGB", TextureLoader.BY_REFERENCE | TextureLoader.ALLOW_NON_POWER_OF_TWO ).getTexture();
        m_Texture.setMagFilter( Texture.BASE_LEVEL_LINEAR );
        m_Texture.setMinFilter( Texture.BASE_LEVEL_LINEAR );
        m_Texture.setBoundaryModeT( Texture.CLAMP );
        m_App.setTexture( m_Texture );
        bTextureCreated = true;
        m_Graphics2D.dispose();
    }

    private Geometry createGeometry() {

        // The arrays are filled before the triangle array wraps them by reference, so the shape
        // has valid data from its first frame.
        updateCoordinates();
        setTextureCoordinates();

        m_TriangleArray = new TriangleArray( coordCnt , TriangleArray.COORDINATES |
                TriangleArray.COLOR_3 |
                TriangleArray.TEXTURE_COORDINATE_2 |
                TriangleArray.BY_REFERENCE );
        m_TriangleArray.setCoordRefFloat( m_Coords );
        m_TriangleArray.setColorRefFloat( m_Colors );
        m_TriangleArray.setTexCoordRefFloat( 0,m_TexCoords);
        // ALLOW_REF_DATA_WRITE lets updateGeometry call updateData on this array once it is live.
        m_TriangleArray.setCapability( TriangleArray.ALLOW_REF_DATA_WRITE );
        m_TriangleArray.setCapability( GeometryArray.ALLOW_COLOR_WRITE );
        m_TriangleArray.setCapability( GeometryArray.ALLOW_TEXCOORD_WRITE );
        return m_TriangleArray;
    }

    public TriangleArray getTexturePlaneGeometry() {
        return m_TriangleArray;
    }

    /**
     * With corner C, height edge H and width edge W, the corners are C, C+H, C+W and C+W+H. The
     * triangles are (C, C+H, C+W+H) and (C, C+W+H, C+W), then the same two in reversed order, so
     * the plane still shows from either side when back faces are culled.
     */
    private void updateCoordinates() {

        Vec3 crnr2 = m_CornerInMM.add(m_UnitHeight);
        Vec3 crnr3 = m_CornerInMM.add(m_UnitWidth);
        Vec3 crnr4 = crnr3.add(m_UnitHeight);

        m_Coords[0] = (float) m_CornerInMM.x;
        m_Coords[1] = (float) m_CornerInMM.y;
        m_Coords[2] = (float) m_CornerInMM.z;

        m_Coords[3] = (float) crnr2.x;
        m_Coords[4] = (float) crnr2.y;
        m_Coords[5] = (float) crnr2.z;

        m_Coords[6] = (float) crnr4.x;
        m_Coords[7] = (float) crnr4.y;
        m_Coords[8] = (float) crnr4.z;

        m_Coords[9] = ( float ) m_CornerInMM.x;
        m_Coords[10] = ( float ) m_CornerInMM.y;
        m_Coords[11] = ( float ) m_CornerInMM.z;

        m_Coords[12] = ( float ) crnr4.x;
        m_Coords[13] = ( float ) crnr4.y;
        m_Coords[14] = ( float ) crnr4.z;

        m_Coords[15] = ( float ) crnr3.x;
        m_Coords[16] = ( float ) crnr3.y;
        m_Coords[17] = ( float ) crnr3.z;

        m_Coords[18] = ( float ) m_CornerInMM.x;
        m_Coords[19] = ( float ) m_CornerInMM.y;
        m_Coords[20] = ( float ) m_CornerInMM.z;

        m_Coords[21] = ( float ) crnr4.x;
        m_Coords[22] = ( float ) crnr4.y;
        m_Coords[23] = ( float ) crnr4.z;

        m_Coords[24] = ( float ) crnr2.x;
        m_Coords[25] = ( float ) crnr2.y;
        m_Coords[26] = ( float ) crnr2.z;

        m_Coords[27] = ( float ) m_CornerInMM.x;
        m_Coords[28] = ( float ) m_CornerInMM.y;
        m_Coords[29] = ( float ) m_CornerInMM.z;

        m_Coords[30] = ( float ) crnr3.x;
        m_Coords[31] = ( float ) crnr3.y;
        m_Coords[32] = ( float ) crnr3.z;

        m_Coords[33] = ( float ) crnr4.x;
        m_Coords[34] = ( float ) crnr4.y;
        m_Coords[35] = ( float ) crnr4.z;
    }

    /**
     * C maps to (0, 1), C+H to (0, 0), C+W+H to (1, 0) and C+W to (1, 1), so s runs along the
     * width edge and t falls from 1 to 0 along the height edge; the twelve pairs follow the vertex
     * order of updateCoordinates.
     */
    private void setTextureCoordinates() {

        m_TexCoords[0] = 0.0F;
        m_TexCoords[1] = 1.0F;
        m_TexCoords[2] = 0.0F;
        m_TexCoords[3] = 0.0F;
        m_TexCoords[4] = 1.0F;
        m_TexCoords[5] = 0.0F;
        m_TexCoords[6] = 0.0F;
        m_TexCoords[7] = 1.0F;
        m_TexCoords[8] = 1.0F;
        m_TexCoords[9] = 0.0F;
        m_TexCoords[10] = 1.0F;
        m_TexCoords[11] = 1.0F;
        m_TexCoords[12] = 0.0F;
        m_TexCoords[13] = 1.0F;
        m_TexCoords[14] = 1.0F;
        m_TexCoords[15] = 0.0F;
        m_TexCoords[16] = 0.0F;
        m_TexCoords[17] = 0.0F;
        m_TexCoords[18] = 0.0F;
        m_TexCoords[19] = 1.0F;
        m_TexCoords[20] = 1.0F;
        m_TexCoords[21] = 1.0F ;
        m_TexCoords[22] = 1.0F ;
        m_TexCoords[23] = 0.0F ;
    }

    /**
     * Unlike the constructor, this also takes the voxel corner, which updateTexture puts into
     * m_UnitC.x.
     */
    public void setValues( TexturePlaneAttr texturePlaneAttr ) {
        m_CornerInMM = texturePlaneAttr.getCornerInMM();
        m_CornerInVoxels = texturePlaneAttr.getCornerInVoxels();
        m_UnitHeight = texturePlaneAttr.getUnitHeight();
        m_UnitWidth = texturePlaneAttr.getUnitWidth();
        updateGeometry();
        // Before setTexture there is no image to repaint, so only the geometry moves.
        if( bTextureCreated )
            updateTexture();
    }

    public void updateGeometry() {

        // Reading the geometry from the live shape relies on ALLOW_GEOMETRY_READ, set in the
        // constructor.
        GeometryArray g    = (GeometryArray) m_Plane.getGeometry();

        // The updater ignores its argument and rewrites the shared coordinate array; Java 3D
        // requires by-reference data to be changed inside updateData like this.
        GeometryUpdater updater = new GeometryUpdater() {

            public void updateData(Geometry geometry) {

                updateCoordinates();
            }
        };

        g.updateData(updater);
    }
}
