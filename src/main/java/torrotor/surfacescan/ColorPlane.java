/*
 * Builds one semi-transparent, single-colored rectangle, width by height and centered on the
 * origin, turned to face the axis named by the direction string. It hangs that rectangle under a
 * Switch, which callers add to their scene graph. The constructor picks the color, then calls
 * createPlane, which takes its vertex data from getCoordinates. It then applies the starting
 * visibility. After that, updateColorPlaneVisibility shows or hides the plane by rewriting the
 * same child mask.
 */
package torrotor.surfacescan;

import java.awt.Color;
import java.util.BitSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.vecmath.Point3f;

public class ColorPlane
{
    private View m_View = null;
    private javax.media.j3d.Canvas3D m_Canvas = null;
    private Screen3D m_Screen3D = null;
    private TransformGroup m_CameraTfxGrp;
    private TransformGroup m_ShapeInWorldTfxGroup;
    private Switch m_ColorPlaneSwitch;
    /**
     * Must be non-null. "Y" gives green, "Z" gives blue and anything else gives red. Only "X" and
     * "Y" also rotate the plane, so any other string gives a red plane facing Z.
     */
    private String m_Direction = "";
    /**
     * Full edge lengths of the rectangle before rotation: width runs along local x, height along
     * local y.
     */
    private double m_Width;
    private double m_Height;


    public ColorPlane (TransformGroup shapeInWorldTfxGroup, View view, javax.media.j3d.Canvas3D	canvas, TransformGroup cameraTransformGroup, String direction, boolean isVisible, double width, double height)
    {		
        m_ShapeInWorldTfxGroup = shapeInWorldTfxGroup;
        m_Width = width;
        m_Height = height;
        m_View = view;
        m_Canvas = canvas;
        m_Screen3D = m_Canvas.getScreen3D();
        m_CameraTfxGrp = cameraTransformGroup;
        m_Direction = direction;

        // CHILD_MASK mode makes the BitSet mask decide which children render. The switch-write
        // capability lets that mask change after the switch is live.
        m_ColorPlaneSwitch = new Switch (Switch.CHILD_MASK);
        m_ColorPlaneSwitch.setCapability (Switch.ALLOW_SWITCH_WRITE);
        m_ColorPlaneSwitch.setCapability (Switch.ALLOW_SWITCH_READ);
        m_ColorPlaneSwitch.setCapability (Switch.ALLOW_CHILDREN_WRITE);
        m_ColorPlaneSwitch.setCapability (Group.ALLOW_CHILDREN_EXTEND);
        m_ColorPlaneSwitch.setCapability (Group.ALLOW_CHILDREN_EXTEND);
        m_ColorPlaneSwitch.setCapability (Switch.ALLOW_CHILDREN_READ);
        m_ColorPlaneSwitch.setCapability (Switch.ALLOW_SWITCH_READ);
        m_ColorPlaneSwitch.setCapability (Switch.ALLOW_SWITCH_WRITE);

        Color color = Color.RED;
        if (m_Direction.equals("Y"))
            color = Color.GREEN;
        else if (m_Direction.equals("Z"))
            color = Color.BLUE;

        Shape3D planeShape = createPlane (color);

        BranchGroup colorPlaneBG = new BranchGroup();
        colorPlaneBG.setCapability (BranchGroup.ALLOW_DETACH);
        colorPlaneBG.addChild (planeShape);
        m_ColorPlaneSwitch.addChild (colorPlaneBG);

        // Sets every child to the requested state at once. At this point the single branch group
        // is the only child, so this is bit 0.
        BitSet set = m_ColorPlaneSwitch.getChildMask();
        set.set (0, m_ColorPlaneSwitch.numChildren(), isVisible);

        m_ColorPlaneSwitch.setChildMask (set);       
    }


    public Switch getColorPlaneSwitch ()
    {
        return m_ColorPlaneSwitch;
    }


    /**
     * Uses the same mask update as the constructor, so it reaches every child the switch holds. It
     * works while the plane is live because ALLOW_SWITCH_WRITE was set.
     */
    public void updateColorPlaneVisibility (boolean isVisible)
    {
        BitSet set = m_ColorPlaneSwitch.getChildMask();
        set.set (0, m_ColorPlaneSwitch.numChildren(), isVisible);
        m_ColorPlaneSwitch.setChildMask (set);	
    }


    /**
     * Returns a new, detached shape on each call. The geometry holds eight vertices forming two
     * quads over the same rectangle with opposite windings, so the plane shows from both sides
     * under the default back-face culling.
     */
    public Shape3D createPlane (Color color)
    {	
        float[] coordinates = getCoordinates();

        // Eight vertices times three RGB floats. The loop writes the same color at each stride of
        // 3, so i runs 0, 3, ..., 21.
        float[] colorArray = new float[24]; 
        float[] colorComponents = new float[4];
        // The array has room for four values, but only the first three are read below, matching
        // COLOR_3.
        color.getColorComponents(colorComponents);

        for (int i = 0; i < colorArray.length; i = i + 3)
        {
            colorArray[i] = colorComponents[0];
            colorArray[i + 1] = colorComponents[1];
            colorArray[i + 2] = colorComponents[2];
        }

        // BY_REFERENCE makes the geometry use the two float arrays directly instead of its own
        // copies. ALLOW_REF_DATA_WRITE permits replacing those arrays after the shape is live.
        QuadArray quadArray = new QuadArray (8, GeometryArray.COORDINATES |
                                                GeometryArray.COLOR_3 |
                                                GeometryArray.BY_REFERENCE);
        quadArray.setCoordRefFloat (coordinates);
        quadArray.setColorRefFloat (colorArray);
        quadArray.setCapability (GeometryArray.ALLOW_REF_DATA_WRITE);
        quadArray.setCapability (GeometryArray.ALLOW_COLOR_WRITE);

        Appearance appearance = new Appearance();

        TransparencyAttributes ta = new TransparencyAttributes();
        // 0.7 means 70 percent transparent, and NICEST asks for blended rather than screen-door
        // transparency.
        ta.setTransparency (0.7f);
        ta.setCapability (TransparencyAttributes.ALLOW_MODE_WRITE);
        ta.setCapability (TransparencyAttributes.ALLOW_BLEND_FUNCTION_WRITE);
        ta.setCapability (TransparencyAttributes.ALLOW_VALUE_WRITE);
        ta.setTransparencyMode (TransparencyAttributes.NICEST);

        //check if D3D is used
        //if so don't set transparency attributes
        boolean useD3D = false;
        // The property is lower-cased before comparing, so "D3D" also matches. When it matches,
        // the appearance gets no transparency attributes and the plane renders opaque.
        String renderString = System.getProperty("j3d.rend");
        if (renderString != null && renderString.toLowerCase().equals("d3d"))
            useD3D = true;

        if (!useD3D)
            appearance.setTransparencyAttributes (ta);

        Shape3D myShapeLine = new Shape3D (quadArray);
        myShapeLine.setCapability (Shape3D.ALLOW_GEOMETRY_READ);
        myShapeLine.setCapability (Shape3D.ALLOW_GEOMETRY_WRITE);
        myShapeLine.setCapability (Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
        myShapeLine.setCapability (Shape3D.ALLOW_APPEARANCE_WRITE);
        myShapeLine.setAppearance (appearance);

        return myShapeLine;  
    }


    /**
     * Produces 24 floats: the four corners of the first quad, then the same corners in reverse
     * order. The corners are first rotated from the XY plane into the plane that faces the
     * direction axis.
     */
    private float[] getCoordinates ()
    {
        Transform3D tfx = new Transform3D();

        // rotY by 90 degrees moves local x onto -z, leaving the plane in YZ. rotX by 90 degrees
        // moves local y onto +z, leaving it in XZ. "Z" keeps the identity and the XY plane.
        if (m_Direction.equals("X"))
            tfx.rotY (Math.PI / 2.0);
        else if (m_Direction.equals("Y"))
            tfx.rotX (Math.PI / 2.0);

        // Corners sit at plus or minus half of each size: width 4 and height 2 give (-2,-1,0),
        // (-2,1,0), (2,1,0) and (2,-1,0) before rotation.
        float offsetLength = (float)(m_Width / 2.0);
        float offsetHeight = (float)(m_Height / 2.0);
        Point3f plane_coord_p1 = new Point3f (-offsetLength, -offsetHeight, 0);
        Point3f plane_coord_p2 = new Point3f (-offsetLength,  offsetHeight, 0);
        Point3f plane_coord_p3 = new Point3f ( offsetLength,  offsetHeight, 0);
        Point3f plane_coord_p4 = new Point3f ( offsetLength, -offsetHeight, 0);

        tfx.transform (plane_coord_p1);
        tfx.transform (plane_coord_p2);
        tfx.transform (plane_coord_p3);
        tfx.transform (plane_coord_p4);

        float[] coordinates = new float[24];

        coordinates[0] = plane_coord_p1.x;
        coordinates[1] = plane_coord_p1.y;
        coordinates[2] = plane_coord_p1.z;

        coordinates[3] = plane_coord_p2.x;
        coordinates[4] = plane_coord_p2.y;
        coordinates[5] = plane_coord_p2.z;

        coordinates[6] = plane_coord_p3.x;
        coordinates[7] = plane_coord_p3.y;
        coordinates[8] = plane_coord_p3.z;

        coordinates[9] = plane_coord_p4.x;
        coordinates[10] = plane_coord_p4.y;
        coordinates[11] = plane_coord_p4.z;

        // The second quad repeats the corners as p1, p4, p3, p2, reversing the winding of the
        // first.
        coordinates[12] = plane_coord_p1.x;
        coordinates[13] = plane_coord_p1.y;
        coordinates[14] = plane_coord_p1.z;

        coordinates[15] = plane_coord_p4.x;
        coordinates[16] = plane_coord_p4.y;
        coordinates[17] = plane_coord_p4.z;

        coordinates[18] = plane_coord_p3.x;
        coordinates[19] = plane_coord_p3.y;
        coordinates[20] = plane_coord_p3.z;

        coordinates[21] = plane_coord_p2.x;
        coordinates[22] = plane_coord_p2.y;
        coordinates[23] = plane_coord_p2.z;

        return coordinates;
    }
}
