package torrotor.surfacescan;

import com.sun.j3d.utils.behaviors.picking.Intersect;
import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.picking.PickTool;
import com.sun.j3d.utils.universe.ViewInfo;

import java.awt.Color;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PickRay;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import sellemex.types.SurfaceModel;

/**
 * Transform group that wraps a shape and lets it be moved and rotated in 3D. The control widget for the axis mode is
 * got with the method ControllableShape3D.getControlWidget() and the control points for the swing mode with the method
 * ControllableShape3D.getSwingControlShapeGroup(). The picking is done with the methods isAxisPicked(), isArcPicked(),
 * isSwingControlPicked() and isBoundingBoxPicked(), and the moving with the methods translatePixels(),
 * rotatePixels(), calculateArcIntersection(), rotateBottomControlPoint(), rotateTopControlPoint() and translateCP().
 * The geometry transform of the shape can be got with the method ControllableShape3D.getGeometryTfx() and set with
 * the method ControllableShape3D.setGeometryTfx(Transform3D transform).
 */
public class ControllableShape3D extends TransformGroup
{

    /**
     * Constant telling the relative size of the control coord sys against the shape bounding box if the shape bbox
     * side is 1.
     */
    protected static final double RELATIVE_SIZE_FOR_CONTROL = 0.075;

    /**
     * Constant telling the size of the controls cone length and the multiplier for the control coord sys.
     */
    protected static final double CONTROL_CONE_LENGTH = 0.21;

    /**
     * Constant telling the size of the controls cone radius and the multiplier for the control coord sys.
     */
    protected static final double CONTROL_CONE_RADIUS = 0.09;

    /**
     * Length of the line passed to control the angle.
     */
    protected static final double CONTROL_LINE_LENGTH = 1.5;

    /**
     * Ordered group indices for getting the line that is the nearest camera line.
     */
    protected static final int[] ORDER_678012345 = {6, 7, 8, 0, 1, 2, 3, 4, 5};

    /**
     * Ordered group indices for getting the line that is the nearest camera line.
     */
    protected static final int[] ORDER_678014523 = {6, 7, 8, 0, 1, 4, 5, 2, 3};

    /**
     * Ordered group indices for getting the line that is the nearest camera line.
     */
    protected static final int[] ORDER_678230145 = {6, 7, 8, 2, 3, 0, 1, 4, 5};

    /**
     * Ordered group indices for getting the line that is the nearest camera line.
     */
    protected static final int[] ORDER_678234501 = {6, 7, 8, 2, 3, 4, 5, 0, 1};

    /**
     * Ordered group indices for getting the line that is the nearest camera line.
     */
    protected static final int[] ORDER_678450123 = {6, 7, 8, 4, 5, 0, 1, 2, 3};

    /**
     * Ordered group indices for getting the line that is the nearest camera line.
     */
    protected static final int[] ORDER_678452301 = {6, 7, 8, 4, 5, 2, 3, 0, 1};

    /**
     * To wait for the completion of the adjustment.
     */
    protected static boolean m_AdjustmentDone = true;

    /**
     * The switch for the control widget.
     */
    private static Switch m_ControlWidgetSwitch = null;

    /**
     * The control widget transform3d.
     */
    private static Transform3D m_ControlInWorldTfx = null;

    /**
     * The control widget ordered group.
     */
    private static OrderedGroup m_OrderedControlGroup = null;

    /**
     * Tells if the shapes in this control group are moved, rotated or scaled with the mouse. If the value is false no
     * modification to the shape is wanted and therefore the control widget is not shown.
     */
    private static boolean m_Movable = false;

    /**
     * The variable skipControlVolume tells if the controllable volume is used or not when the shape is moved. If it is
     * true the controllable volume is not used. The usage is else.
     */
    protected boolean m_SkipControlVolume;

    /**
     * Min location for the controllable volume.
     */
    protected static Point3d m_ControlVolMinPoint = null;

    /**
     * Max location for the controllable volume.
     */
    protected static Point3d m_ControlVolMaxPoint = null;

    /**
     * The shape name.
     */
    protected String m_Name;

    /**
     * Switch that contains the shape, the selection switch and the bounding box switch.
     */
    protected Switch m_Switch;

    /**
     * Switch that contains the bounding box shape.
     */
    protected Switch m_BBSwitch;

    /**
     * Switch for the selection highlight shapes.
     */
    protected Switch m_SelectionSwitch;

    /**
     * BranchGroup where to add different selection highlight shapes.
     */
    protected BranchGroup m_SelectionBG;

    /**
     * The base shape of the ControllableShape3D class.
     */
    protected Shape3D m_Shape;

    /**
     * The bounding box shape that is shown if the shape is selected.
     */
    protected Shape3D m_BBShape;

    /**
     * The offset saved for the shape. The offset is got when class is initiated and whenever the variable is set with
     * the method ControllableShape3D.setGeometryTfx(Transform3D transform).
     */
    protected Transform3D m_TfxOffset;

    /**
     * Stored geometry transform for moving geometry.
     */
    protected Transform3D m_TfxGeometryOffset;

    /**
     * The transformgroup with the geometry transform for the shape.
     */
    protected TransformGroup m_TfxGroupOffset;

    /**
     * The transformgroup with the control frame transform for the shape.
     */
    protected static TransformGroup m_TfxGroupControlFrame;

    /**
     * The transformgroup that rotates the X axis arc.
     */
    protected static TransformGroup m_CtrlTfxGrpX;

    /**
     * The transformgroup that rotates the Y axis arc.
     */
    protected static TransformGroup m_CtrlTfxGrpY;

    /**
     * The transformgroup that rotates the Z axis arc.
     */
    protected static TransformGroup m_CtrlTfxGrpZ;

    /**
     * Tells if the shape is selected currently.
     */
    protected boolean m_Selected = false;

    /**
     * Tells if the refresh is on currently.
     */
    protected boolean m_RefreshOn = false;

    /**
     * Translation matrix for temporary moving.
     */
    protected Matrix4d m_TfxMatrix = new Matrix4d();

    /**
     * Helper vector for moving.
     */
    protected Vector3d m_TransVector = new Vector3d();

    /**
     * The shape matrix in world.
     */
    protected Matrix4d m_ShapeInWorld = new Matrix4d();

    /**
     * The custom coord sys matrix in world.
     */
    protected Matrix4d m_CustomInWorld = new Matrix4d();

    /**
     * Helper for moving.
     */
    protected Matrix4d m_TmpMatrix = new Matrix4d();

    /**
     * The camera matrix in world.
     */
    protected Matrix4d m_CamInWorld = new Matrix4d();

    /**
     * The camera matrix in world as seen by the control panel.
     */
    protected Matrix4d m_CamCtrlInWorld = new Matrix4d();

    /**
     * The shape matrix in camera.
     */
    protected Matrix4d m_ShapeInCam = new Matrix4d();

    /**
     * The shape matrix in camera as seen by the control coord system.
     */
    protected Matrix4d m_ShapeInCamControl = new Matrix4d();

    /**
     * The world matrix in camera.
     */
    protected Matrix4d m_WorldInCam = new Matrix4d();

    /**
     * The shape matrix in the control sys.
     */
    protected Matrix4d m_ShapeInControl = new Matrix4d();

    /**
     * The control coord sys matrix in eye.
     */
    protected Matrix4d m_ControlInEye = new Matrix4d();

    /**
     * The shape matrix in parent.
     */
    protected Matrix4d m_ShapeInParent = new Matrix4d();

    /**
     * The world matrix in parent.
     */
    protected Matrix4d m_WorldInParent = new Matrix4d();

    /**
     * The world matrix in shape.
     */
    protected Matrix4d m_WorldInShape = new Matrix4d();

    /**
     * Offset for the matrix.
     */
    protected Transform3D m_Offset = new Transform3D();

    /**
     * The shape matrix in world.
     */
    protected Transform3D m_ShapeInWorldTfx = new Transform3D();

    /**
     * The control coord panel matrix in world.
     */
    protected Transform3D m_ControlFrame = new Transform3D();

    /**
     * The camera transform group that has the camera matrix.
     */
    protected TransformGroup m_CamTfxGrp;

    /**
     * The camera matrix.
     */
    protected Transform3D m_CamTfx = new Transform3D();

    /**
     * 3D points that are used in picking.
     */
    Point3d[] m_CornerPoints = new Point3d[8];

    /**
     * Color for the bounding box.
     */
    protected Color m_BBColor = Color.GRAY;

    /**
     * Points of the bounding box lines.
     */
    protected Point3d[] m_BBLinePts = null;

    /**
     * Points of the quadrilateral.
     */
    protected Point3d[] m_PointQuad = new Point3d[4];

    /**
     * Helper for picking.
     */
    protected Transform3D m_TmpTfx = new Transform3D();

    /**
     * Helper for picking.
     */
    protected Point3d m_TmpPnt3d = new Point3d();

    /**
     * The pick ray for testing line picking collision.
     */
    protected PickRay m_PickRay = new PickRay();

    /**
     * The ordered group that contains the coordinate control objects in 3D.
     */
    protected static OrderedGroup m_ControlOG = new OrderedGroup();

    /**
     * The eye position for picking.
     */
    protected Point3d m_EyePos = new Point3d();

    /**
     * The direction for picking.
     */
    protected Vector3d m_Direction = new Vector3d();

    /**
     * The view for picking.
     */
    protected View m_View = null;

    /**
     * The canvas for picking.
     */
    protected Canvas3D m_Canvas = null;

    /**
     * The screen 3D for picking calculation.
     */
    protected Screen3D m_Screen3D = null;

    /**
     * Helper for picking.
     */
    protected Transform3D m_WorldInCamTfx = new Transform3D();

    /**
     * Helper for picking.
     */
    protected Transform3D m_ShapeInCamTfx = new Transform3D();

    /**
     * Helper for picking.
     */
    protected Point3d m_Origin = new Point3d();

    /**
     * Helper for picking.
     */
    protected Point3d m_Xvec = new Point3d(0d, 0d, 0d);

    /**
     * Helper for picking.
     */
    protected Point3d m_Yvec = new Point3d(0d, 0d, 0d);

    /**
     * Helper for picking.
     */
    protected Point3d m_Zvec = new Point3d(0d, 0d, 0d);

    /**
     * Helper for picking.
     */
    protected Point3d m_OriginInEye = new Point3d();

    /**
     * Helper for picking.
     */
    protected Point3d m_XvecInEye = new Point3d();

    /**
     * Helper for picking.
     */
    protected Point3d m_YvecInEye = new Point3d();

    /**
     * Helper for picking.
     */
    protected Point3d m_ZvecInEye = new Point3d();

    /**
     * Helper for picking.
     */
    protected Point2d m_Orig2d = new Point2d();

    /**
     * Helper for picking.
     */
    protected Point2d m_Px = new Point2d();

    /**
     * Helper for picking.
     */
    protected Point2d m_Py = new Point2d();

    /**
     * Helper for picking.
     */
    protected Point2d m_Pz = new Point2d();

    /**
     * One unit size constant for the coordinate system spheres that are used in handling the coordinate system. This
     * value should be anyway 1.0 and the shape must be scaled if different size is wanted.
     */
    protected static final double CONTROL_POINT_SIZE = 1.0;

    /**
     * Bottom transformgroup for the bottom sphere shape in the control point shape.
     */
    protected static TransformGroup m_ControlInWorldTfxGrpBottom = new TransformGroup();

    /**
     * Top transformgroup for the top sphere shape in the control point shape.
     */
    protected static TransformGroup m_ControlInWorldTfxGrpTop = new TransformGroup();

    /**
     * Vector pointing from bottom control point to the top control point.
     */
    protected Vector3d m_TopPointVector = new Vector3d();

    /**
     * Length of the vector pointing from bottom control point to the top control point.
     */
    protected double m_TopPointVectorLength = 1.0;

    /**
     * The bottom point of the coordinate system.
     */
    protected Point3d m_BottomPoint = new Point3d();

    /**
     * The top point of the coordinate system.
     */
    protected Point3d m_TopPoint = new Point3d();

    /**
     * Shape object for the visual connector from the bottom sphere to the top sphere in the coordinate system.
     */
    protected Shape3D m_ControlLineShape = new Shape3D();

    /**
     * Bottom transform for the bottom control point shape.
     */
    protected Transform3D m_ControlBottomTfx = new Transform3D();

    /**
     * Top transform for the top control point shape.
     */
    protected Transform3D m_ControlTopTfx = new Transform3D();

    /**
     * Reference vector of the bottom control point.
     */
    protected static Vector2d m_BottomRefVec = new Vector2d();

    /**
     * Reference vector of the top control point.
     */
    protected static Vector2d m_TopRefVec = new Vector2d();

    /**
     * Bottom control point in 2D.
     */
    protected static Point2d m_BottomControlPoint = new Point2d();

    /**
     * Top control point in 2D.
     */
    protected static Point2d m_TopControlPoint = new Point2d();

    /**
     * Shape matrix in user control point that is the top point in the coordinate system during the swing.
     */
    protected Matrix4d m_ShapeInUCP = new Matrix4d();

    /**
     * World matrix in user control point that is the top point in the coordinate system during the swing.
     */
    protected Matrix4d m_WorldInUCP = new Matrix4d();

    /**
     * Custom control point matrix in world. The custom control point is the center point of the control line.
     */
    protected Matrix4d m_CCPinWorld = new Matrix4d();

    /**
     * World matrix in custom control point.
     */
    protected Matrix4d m_WorldInCCP = new Matrix4d();

    /**
     * Shape matrix in custom control point.
     */
    protected Matrix4d m_ShapeInCCP = new Matrix4d();

    /**
     * User control point matrix in world.
     */
    protected Matrix4d m_UCPinWorld = new Matrix4d();

    /**
     * Custom control point matrix in camera.
     */
    protected Matrix4d m_CCPinCam = new Matrix4d();

    /**
     * Matrix from shape to geometry.
     */
    protected Matrix4d m_GeometryInShape = new Matrix4d();

    /**
     * Current geometry in world.
     */
    protected Matrix4d m_GeometryInWorld = new Matrix4d();

    /**
     * Pixels to axis rotation scaling factor.
     */
    public static final double PIXEL_SCALE_FOR_ROTATION = 0.02;

    /**
     * Object tells the used coordinate system of the axis control.
     */
    private static AxisControlMode m_AxisControlMode = AxisControlMode.OBJECT;

    /**
     * Object tells the picked point for swing rotation.
     */
    private static SwingControlMode m_SwingControlMode = SwingControlMode.BCP;

    /**
     * Object tells the currently used control mode.
     */
    private static ControlMode m_ControlMode = ControlMode.SWING;

    /**
     * The pick box shape length for XYZ arcs.
     */
    protected static double m_PickBoxLength = 1.0;

    /**
     * X arc angle.
     */
    protected double m_ArcXAngle = 0.0;

    /**
     * Y arc angle.
     */
    protected double m_ArcYAngle = 0.0;

    /**
     * Z arc angle.
     */
    protected double m_ArcZAngle = 0.0;

    /**
     * Temporary matrix for a control matrix in world.
     */
    protected Matrix4d m_ControlInWorld = new Matrix4d();

    /**
     * Helper transform for handling control matrix in world.
     */
    protected Transform3D m_WorldInControlTfx = new Transform3D();

    /**
     * Temporary matrix for a gimbal control matrix converted in world.
     */
    protected Matrix4d m_GimbalMatrix = new Matrix4d();

    /**
     * Helper for picking.
     */
    protected Vector3d m_PointVec = new Vector3d();

    /**
     * Helper for picking.
     */
    protected Point3d m_HitPos = new Point3d();

    /**
     * Helper for picking.
     */
    protected double[] m_T = new double[1];

    /**
     * Helper for picking.
     */
    protected Vector3d m_RotationStart = new Vector3d();

    /**
     * Helper for picking.
     */
    protected Vector3d m_RotationRef = new Vector3d();

    /**
     * Helper for picking.
     */
    protected Vector3d m_RotVector = new Vector3d();

    /**
     * Helper for picking.
     */
    protected Vector3d m_RotCrossProduct = new Vector3d();

    /**
     * The control coord X vector.
     */
    protected Vector3d m_XVec = new Vector3d();

    /**
     * The control coord Y vector.
     */
    protected Vector3d m_YVec = new Vector3d();

    /**
     * The control coord Z vector.
     */
    protected Vector3d m_ZVec = new Vector3d();

    /**
     * Total translation length.
     */
    protected double m_TotalLengthFromStart = 0d;

    /**
     * Total rotation angle.
     */
    protected double m_TotalAngleFromStart = 0d;

    /**
     * Helper for rotation.
     */
    protected static Transform3D m_RotZ = new Transform3D();

    /**
     * Constant for rotation.
     */
    protected static final Transform3D ROT_Z90;

    /**
     * Constant for rotation.
     */
    protected static final Transform3D ROT_Y90;

    /**
     * Constant for rotation.
     */
    protected static final Transform3D ROT_Z_NEG_90;

    /**
     * Constant for rotation.
     */
    protected static final Transform3D ROT_X_NEG_90;

    /**
     * The selection listeners for this shape.
     */
    protected LinkedList<CSSelectionListener> m_SelectionListeners = new LinkedList<CSSelectionListener>();

    /**
     * The visibility listeners for this shape.
     */
    protected LinkedList<CSVisibilityListener> m_VisibilityListeners = new LinkedList<CSVisibilityListener>();

    static
    {
        ROT_Z90 = new Transform3D();
        ROT_Z90.rotZ(Math.toRadians(90.0));

        ROT_Y90 = new Transform3D();
        ROT_Y90.rotY(Math.toRadians(90.0));

        ROT_Z_NEG_90 = new Transform3D();
        ROT_Z_NEG_90.rotZ(Math.toRadians(-90.0));

        ROT_X_NEG_90 = new Transform3D();
        ROT_X_NEG_90.rotX(Math.toRadians(-90.0));
    }

    /**
     * Lock object.
     */
    private static final Object LOCK1 = new Object();

    /**
     * The object where this shape represents.
     */
    private Object m_AttachedObject;

    /**
     * Comment text that can be added to this object.
     */
    private String m_Comment = "";

    /**
     * Helper transform for the gimbal rotation.
     */
    Transform3D tfx = new Transform3D();

    /**
     * The enum containing information about the used control mode. Possible values are:
     * <ul>
     * <li>SWING</li>
     * <li>AXIS</li>
     * </ul>
     * The current mode is requested with the method ControllableShape3D.getControlMode().
     */
    public enum ControlMode
    {

        /**
         * The explicitly permitted element that tells about the swing control mode.
         */
        SWING,

        /**
         * The explicitly permitted element that tells about the axis control mode.
         */
        AXIS
    }

    /**
     * The enum containing information about the used control point when swing mode is used. Possible values are:
     * <ul>
     * <li>BCP</li>
     * <li>CCP</li>
     * <li>TCP</li>
     * </ul>
     */
    public enum SwingControlMode
    {

        /**
         * The explicitly permitted element that tells about the BCP control mode.
         */
        BCP,

        /**
         * The explicitly permitted element that tells about the CCP control mode.
         */
        CCP,

        /**
         * The explicitly permitted element that tells about the TCP control mode.
         */
        TCP
    }

    /**
     * The enum containing information about the used coordinates system when translation is performed. Possible values
     * are:
     * <ul>
     * <li>World</li>
     * <li>Object</li>
     * <li>Camera</li>
     * </ul>
     * The selected value is set in the method ControllableShape3D.setAxisControlMode(AxisControlMode mode).
     */
    public enum AxisControlMode
    {

        /**
         * The explicitly permitted element that tells about the world control mode.
         */
        WORLD,

        /**
         * The explicitly permitted element that tells about the object control mode.
         */
        OBJECT,

        /**
         * The explicitly permitted element that tells about the camera object control mode.
         */
        CAMERA
    }

    /**
     * The enum containing information about the picked control. Possible values are:
     * <ul>
     * <li>BCP</li>
     * <li>TCP</li>
     * <li>BOUNDING BOX</li>
     * <li>NONE</li>
     * </ul>
     * The current mode is requested with the method ControllableShape3D.isSwingControlPicked().
     */
    public enum PickedControl
    {

        /**
         * The explicitly permitted element that tells about the nothing is picked.
         */
        NONE,

        /**
         * The explicitly permitted element that tells about the BCP is picked.
         */
        BCP,

        /**
         * The explicitly permitted element that tells about the TCP is picked.
         */
        TCP,

        /**
         * The explicitly permitted element that tells about the bounding box is picked.
         */
        BOUNDING_BOX
    }

    /**
     * The enum containing information about the picked axis. Possible values are:
     * <ul>
     * <li>X_AXIS</li>
     * <li>Y_AXIS</li>
     * <li>Z_AXIS</li>
     * <li>NONE</li>
     * </ul>
     * The current axis is requested with the method ControllableShape3D.isAxisPicked().
     */
    public enum PickedAxis
    {

        /**
         * The explicitly permitted element that tells about the no axis is picked.
         */
        NONE,

        /**
         * The explicitly permitted element that tells about the x-axis is picked.
         */
        X_AXIS,

        /**
         * The explicitly permitted element that tells about the y-axis is picked.
         */
        Y_AXIS,

        /**
         * The explicitly permitted element that tells about the z-axis is picked.
         */
        Z_AXIS
    }

    /**
     * Returns a new instance of the ControllableShape3D class with a custom control panel.
     * 
     * @param view
     * The view object for the picking
     * @param canvas
     * The canvas object for the picking
     * @param camTfxGrp
     * The camera transformgroup
     * @param controlPanel
     * The control panel to be used from the class
     * @param shape
     * The shape to be controlled
     * @param name
     * The name of the shape
     * @param bbColor
     * The bounding box color of the shape
     * @param centerShapeToBBCenter
     * Tells if the shape pivot point is set to the center of the bounding box. When true only the bounding box
     * is used to calculate the center.
     */
    public ControllableShape3D(View view, Canvas3D canvas, TransformGroup camTfxGrp,
            TransformGroup controlPanel, Shape3D shape, String name, Color bbColor, boolean centerShapeToBBCenter)
    {
        m_TfxGeometryOffset = new Transform3D();

        if (centerShapeToBBCenter == true)
        {
            BoundingBox bb = new BoundingBox(shape.getBounds());
            Point3d lowerPoint = new Point3d();
            Point3d upperPoint = new Point3d();

            bb.getLower(lowerPoint);
            bb.getUpper(upperPoint);

            double centerX = lowerPoint.x + (upperPoint.x - lowerPoint.x) / 2.0;
            double centerY = lowerPoint.y + (upperPoint.y - lowerPoint.y) / 2.0;
            double centerZ = lowerPoint.z + (upperPoint.z - lowerPoint.z) / 2.0;

            m_TfxGeometryOffset.setTranslation(new Vector3d(-centerX, -centerY, -centerZ));
        }

        init(view, canvas, camTfxGrp, controlPanel, shape, m_TfxGeometryOffset, name, bbColor);
    }

    /**
     * Returns a new instance of the ControllableShape3D class with a custom control panel and offset.
     * 
     * @param view
     * The view object for the picking
     * @param canvas
     * The canvas object for the picking
     * @param camTfxGrp
     * The camera transformgroup
     * @param controlPanel
     * The control panel to be used from the class
     * @param shape
     * The shape to be controlled
     * @param offset
     * The offset for the shape
     * @param name
     * The name of the shape
     * @param bbColor
     * The bounding box color of the shape
     */
    public ControllableShape3D(View view, Canvas3D canvas, TransformGroup camTfxGrp,
            TransformGroup controlPanel, Shape3D shape, Transform3D offset, String name, Color bbColor)
    {

        init(view, canvas, camTfxGrp, controlPanel, shape, offset, name, bbColor);

    }

    /**
     * Initializes the shape, its switches, the bounding box shape and the geometry offset.
     * 
     * @param view
     * The view object for the picking
     * @param canvas
     * The canvas object for the picking
     * @param camTfxGrp
     * The camera transformgroup
     * @param controlPanel
     * The control panel to be used from the class, or null to keep the current one
     * @param shape
     * The shape to be controlled
     * @param offset
     * The offset for the shape
     * @param name
     * The name of the shape
     * @param bbColor
     * The bounding box color of the shape
     */
    protected void init(View view, Canvas3D canvas, TransformGroup camTfxGrp,
            TransformGroup controlPanel, Shape3D shape, Transform3D offset, String name, Color bbColor)
    {
        m_View = view;
        m_Canvas = canvas;

        m_Screen3D = m_Canvas.getScreen3D();

        this.m_CamTfxGrp = camTfxGrp;
        if (controlPanel != null)
        {
            m_TfxGroupControlFrame = controlPanel;
        }
        this.m_ShapeInWorld.setIdentity();

        this.m_Name = name;

        this.m_BBColor = bbColor;

        // Gets the shape matrix in world, that is needed in the geometry methods.
        if (this.isLive())
        {
            this.getLocalToVworld(this.m_ShapeInWorldTfx);
        }

        this.getTransform(this.m_Offset);

        this.m_ShapeInWorldTfx.mul(this.m_Offset);

        this.m_ShapeInWorldTfx.get(this.m_ShapeInWorld);

        //Set capabilities

        this.setCapability(ALLOW_CHILDREN_READ);
        this.setCapability(ALLOW_CHILDREN_WRITE);
        this.setCapability(ALLOW_CHILDREN_EXTEND);

        m_Switch = new javax.media.j3d.Switch(javax.media.j3d.Switch.CHILD_MASK);
        m_Switch.setCapability(javax.media.j3d.Switch.ALLOW_SWITCH_WRITE);

        m_BBSwitch = new javax.media.j3d.Switch(javax.media.j3d.Switch.CHILD_MASK);

        // Adds the shape as a first child in the switch.
        this.m_Shape = shape;
        this.m_Shape.setPickable(true);
        this.m_Shape.setCapability(Shape3D.ALLOW_PICKABLE_READ);
        this.m_Shape.setCapability(Shape3D.ALLOW_PICKABLE_WRITE);
        this.m_Shape.setUserData(this);
        m_BBShape = getBBShape(this.m_Shape, bbColor);
        m_BBShape.setPickable(false);

        m_BBSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        this.m_BBSwitch.addChild(this.m_BBShape);

        // Selection switch:
        m_SelectionSwitch = new Switch(Switch.CHILD_MASK);
        m_SelectionSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_SelectionSwitch.setWhichChild(Switch.CHILD_ALL);

        // Initialize selection branch group.
        m_SelectionBG = new BranchGroup();
        m_SelectionBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        m_SelectionBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        m_SelectionBG.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        m_SelectionBG.setCapability(BranchGroup.ALLOW_DETACH);

        this.m_Switch.addChild(this.m_Shape);
        m_SelectionSwitch.addChild(m_SelectionBG);
        this.m_Switch.addChild(m_SelectionSwitch);
        this.m_Switch.addChild(this.m_BBSwitch);
        this.m_Switch.setWhichChild(Switch.CHILD_ALL);

        // Saves the offset.
        m_TfxOffset = new Transform3D(offset);
        this.m_TfxGroupOffset = new TransformGroup();
        this.m_TfxGroupOffset.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        this.m_TfxGroupOffset.setTransform(this.m_TfxOffset);
        this.m_TfxGroupOffset.addChild(this.m_Switch);
        this.m_TfxOffset.get(m_GeometryInShape);

        this.m_ControlFrame.setIdentity();

        this.m_CustomInWorld.setIdentity();

        this.addChild(this.m_TfxGroupOffset);

        this.setCapability(ALLOW_TRANSFORM_WRITE);

        // Sets the pick capabilities for the shape.
        PickTool.setCapabilities(this.m_Shape, PickTool.INTERSECT_FULL);

        for (int i = 0; i < m_CornerPoints.length; i++)
        {
            m_CornerPoints[i] = new Point3d();
        }

        setUserObjects();

        initControlLineShape(this.m_Shape);
    }

    /**
     * Method to get the geometry offset transform of the shape.
     * 
     * @return geometryTfx The geometry offset transform or null if not set
     */
    public Transform3D getGeometryOffsetTfx()
    {
        if (this.m_TfxGeometryOffset != null)
        {
            return this.m_TfxGeometryOffset;
        }
        else
        {
            return null;
        }
    }

    /**
     * Method to get the name of the shape.
     * 
     * @return name The string where the name is set.
     */
    @Override
    public String getName()
    {
        return m_Name;
    }

    /**
     * Method to get a copy of the geometry transform of the shape.
     * 
     * @return geometryTfx The transform that contains the geometry of the shape
     */
    public Transform3D getGeometryTfx()
    {
        return (new Transform3D(this.m_TfxOffset));
    }

    /**
     * Method to get the geometry transform of the shape.
     * 
     * @return geometryTfx The transform that contains the geometry of the shape
     */
    public Transform3D getTfxOffset()
    {
        return m_TfxOffset;
    }

    /**
     * Method to set the geometry transform of the shape.
     * 
     * @param geometryTfx The transform that contains the geometry of the shape
     */
    public void setGeometryTfx(Transform3D geometryTfx)
    {
        this.m_TfxOffset.set(geometryTfx);
        this.m_TfxGroupOffset.setTransform(this.m_TfxOffset);
        this.m_TfxOffset.get(m_GeometryInShape);
    }

    /**
     * This method can be used to set if the adjustment is done or not. The value is needed if one wants to do a custom
     * adjustment which needs to wait other events that might have some asynchronic usage.
     * 
     * @param adjustmentDone Tells if adjustment is done or not
     */
    public static void setAdjustmentDone(boolean adjustmentDone)
    {
        m_AdjustmentDone = adjustmentDone;
    }

    /**
     * This method can be used to get if the adjustment is done or not. The value is needed if one wants to do a custom
     * adjustment which needs to wait other events that might have some asynchronic usage.
     * 
     * @return adjustmentDone Tells if adjustment is done or not
     */
    public static boolean getAdjustmentDone()
    {
        return m_AdjustmentDone;
    }

    private void setUserObjects()
    {
        Enumeration en = this.m_TfxGroupOffset.getAllChildren();
        while (en.hasMoreElements())
        {
            SceneGraphObject sgo = (SceneGraphObject) en.nextElement();
            sgo.setUserData(this);
        }
    }

    /**
     * Method to get the current used control mode.
     * 
     * @return The current used control mode
     */
    public static ControlMode getControlMode()
    {
        return m_ControlMode;
    }

    /**
     * Method to set the axis control mode to be used. Also switches the control mode to axis mode. For more
     * information about the different modes see the enums.
     * 
     * @param mode The axis control mode
     */
    public static void setAxisControlMode(AxisControlMode mode)
    {
        m_ControlMode = ControlMode.AXIS;
        m_AxisControlMode = mode;
    }

    /**
     * Method to set the swing control mode to be used. Also switches the control mode to swing mode. For more
     * information about the different modes see the enums.
     * 
     * @param mode The swing control mode
     */
    public static void setSwingControlMode(SwingControlMode mode)
    {
        m_ControlMode = ControlMode.SWING;
        m_SwingControlMode = mode;
    }

    /**
     * Method to set the volume that the shape origin must stay inside when the shapes are moved. Moves that would take
     * the shape origin outside the volume are not applied.
     * 
     * @param startLimitPoint The lowest point to which the shape can be moved
     * @param endLimitPoint The largest limit to which the shape can be moved
     */
    public static void setControllableVolume(Point3d startLimitPoint, Point3d endLimitPoint)
    {
        m_ControlVolMinPoint = new Point3d(startLimitPoint);
        m_ControlVolMaxPoint = new Point3d(endLimitPoint);
    }

    /**
     * Method to get the control matrix in world.
     * 
     * @param update Tells if the matrices are updated from the scene before returning
     * 
     * @return controlMatrixInWorld The matrix that contains the used control matrix in the world
     */
    public Matrix4d getControlMatrixInWorld(boolean update)
    {
        if (update)
        {
            if (this.isLive())
            {
                this.getLocalToVworld(m_ShapeInWorldTfx);
            }

            this.getTransform(m_Offset);

            m_ShapeInWorldTfx.mul(m_Offset);

            m_ShapeInWorldTfx.get(m_ShapeInWorld);

            m_CustomInWorld.m03 = m_ShapeInWorld.m03;
            m_CustomInWorld.m13 = m_ShapeInWorld.m13;
            m_CustomInWorld.m23 = m_ShapeInWorld.m23;

            // Gets the current camera matrix.
            m_CamTfxGrp.getTransform(m_CamTfx);
            m_CamTfx.get(m_CamInWorld);

            m_CamCtrlInWorld.set(m_CamInWorld);

            m_CamCtrlInWorld.m03 = m_ShapeInWorld.m03;
            m_CamCtrlInWorld.m13 = m_ShapeInWorld.m13;
            m_CamCtrlInWorld.m23 = m_ShapeInWorld.m23;
        }
        if (m_AxisControlMode == AxisControlMode.WORLD)
        {

            return m_CustomInWorld;
        }
        else if (m_AxisControlMode == AxisControlMode.OBJECT)
        {
            return m_ShapeInWorld;
        }
        else if (m_AxisControlMode == AxisControlMode.CAMERA)
        {
            return m_CamCtrlInWorld;
        }
        else
        {
            return m_CustomInWorld;
        }
    }

    /**
     * Method for the internal refresh method usage. This should be called in the rendering loop each time.
     */
    public void refresh()
    {
        // Sets the refresh on.
        m_RefreshOn = true;

        // Updates the control frame with a zero move.
        if (this.m_Selected)
        {
            translateInAxisMode(PickedAxis.X_AXIS, 0.0);
        }

        // Sets the refresh off.
        m_RefreshOn = false;
    }

    /**
     * Method to translate the object in some axis.
     * 
     * @param axis The axis where the shape is moved.
     * @param distance The distance that is moved.
     * 
     */
    public void translateInAxisMode(PickedAxis axis, double distance)
    {

        m_TfxMatrix.setIdentity();

        if (axis == PickedAxis.X_AXIS)
        {

            m_TransVector.set(distance, 0d, 0d);
            m_TfxMatrix.setTranslation(m_TransVector);

        }
        else if (axis == PickedAxis.Y_AXIS)
        {

            m_TransVector.set(0d, distance, 0d);
            m_TfxMatrix.setTranslation(m_TransVector);

        }
        else if (axis == PickedAxis.Z_AXIS)
        {

            m_TransVector.set(0d, 0d, distance);
            m_TfxMatrix.setTranslation(m_TransVector);

        }

        moveInAxisMode(m_TfxMatrix);
    }

    /**
     * Method to rotate the object around some axis.
     * 
     * @param axis The axis around which the shape is rotated.
     * @param angle The angle in radians.
     * 
     * @return The rotated angle
     */
    public double rotateInAxisMode(PickedAxis axis, double angle)
    {
        m_TfxMatrix.setIdentity();

        if (axis == PickedAxis.X_AXIS)
        {
            m_TfxMatrix.rotX(angle);

        }
        else if (axis == PickedAxis.Y_AXIS)
        {

            m_TfxMatrix.rotY(angle);

        }
        else if (axis == PickedAxis.Z_AXIS)
        {

            m_TfxMatrix.rotZ(angle);

        }

        moveInAxisMode(m_TfxMatrix);

        return angle;
    }

    /**
     * Applies the given matrix to the shape in the coordinate system of the current axis control mode and updates
     * the control frame.
     * 
     * @param controlMatrix The move in the control coordinate system
     */
    public void moveInAxisMode(Matrix4d controlMatrix)
    {

        if (controlMatrix != null)
        {

            // A singular matrix is rejected because the frame products below invert derived
            // matrices and would produce NaNs. A zero matrix passed in does nothing at all.
            if (controlMatrix.determinant() != 0.0)
            {

                // Translation and rotation use the same matrix path. The projection policy only
                // decides how the widget scale is computed so that the widget keeps a constant
                // size on screen.
                boolean projectionIsParallel = m_View.getProjectionPolicy() == View.PARALLEL_PROJECTION ? true : false;

                // Gets the camera matrix and its scale.
                double scale = 1.0;

                m_CamTfxGrp.getTransform(m_CamTfx);
                scale = m_CamTfx.getScale();

                m_CamTfx.get(m_CamInWorld);
                m_WorldInCam.set(m_CamInWorld);
                m_WorldInCam.invert();

                if (this.isLive())
                {
                    this.getLocalToVworld(m_ShapeInWorldTfx);
                }

                this.getTransform(m_Offset);

                m_ShapeInWorldTfx.mul(m_Offset);

                m_ShapeInWorldTfx.get(m_ShapeInWorld);

                m_CustomInWorld.m03 = m_ShapeInWorld.m03;
                m_CustomInWorld.m13 = m_ShapeInWorld.m13;
                m_CustomInWorld.m23 = m_ShapeInWorld.m23;

                m_CamCtrlInWorld.set(m_CamInWorld);

                m_CamCtrlInWorld.m03 = m_ShapeInWorld.m03;
                m_CamCtrlInWorld.m13 = m_ShapeInWorld.m13;
                m_CamCtrlInWorld.m23 = m_ShapeInWorld.m23;

                m_WorldInShape.set(m_ShapeInWorld);
                m_WorldInShape.invert();

                this.m_Offset.get(m_ShapeInParent);

                // The world-to-parent matrix is captured before the move. After the move, the new
                // shape-in-parent is rebuilt as worldInParent * newShapeInWorld, so the parent
                // chain itself never changes.
                m_WorldInParent.mul(m_ShapeInParent, m_WorldInShape);

                // Moves the shape along with the control panel.
                // Checks the control mode used. if the mode is WORLD, than distances in world are translated.
                if (m_AxisControlMode == AxisControlMode.WORLD)
                {

                    // WORLD mode: the move is expressed in a frame with world axes placed at the
                    // shape origin. The shape is conjugated into that frame, moved, and mapped
                    // back. The caller's controlMatrix is overwritten by the mul.
                    m_ShapeInControl.set(m_CustomInWorld);
                    m_ShapeInControl.invert();
                    m_ShapeInControl.mul(m_ShapeInWorld);

                    controlMatrix.mul(m_ShapeInControl);

                    m_ShapeInWorld.mul(m_CustomInWorld, controlMatrix);

                }
                else if // Checks the control mode used. if the mode is OBJECT, than the controlled axises are translated
                (m_AxisControlMode == AxisControlMode.OBJECT)
                {

                    // OBJECT mode: a right multiply applies the move along the shape's own axes. A
                    // zero translation leaves the matrix unchanged.
                    m_ShapeInWorld.mul(controlMatrix);

                }
                else if // Checks the control mode used. if the mode is CAMERA, than the controlled axises are translated
                (m_AxisControlMode == AxisControlMode.CAMERA)
                {

                    // CAMERA mode: same conjugation as WORLD, but the frame takes the camera
                    // orientation with the shape origin. X and Y of the move therefore follow the
                    // screen axes.
                    m_ShapeInCamControl.set(m_CamCtrlInWorld);
                    m_ShapeInCamControl.invert();
                    m_ShapeInCamControl.mul(m_ShapeInWorld);

                    controlMatrix.mul(m_ShapeInCamControl);

                    m_ShapeInWorld.mul(m_CamCtrlInWorld, controlMatrix);

                }

                // The origin of the helper frames follows the moved shape, so the next
                // getControlMatrixInWorld(false) reports the new position.
                m_CustomInWorld.m03 = m_ShapeInWorld.m03;
                m_CustomInWorld.m13 = m_ShapeInWorld.m13;
                m_CustomInWorld.m23 = m_ShapeInWorld.m23;

                m_CamCtrlInWorld.m03 = m_ShapeInWorld.m03;
                m_CamCtrlInWorld.m13 = m_ShapeInWorld.m13;
                m_CamCtrlInWorld.m23 = m_ShapeInWorld.m23;

                // Scale of the control frame so that it keeps its size on the screen.
                double controlMatrixScaleX = 1.0;

                // Sets the scale due to the selected projection policy.
                if (projectionIsParallel == false)
                {
                    m_ShapeInCam.mul(m_WorldInCam, m_ShapeInWorld);

                    // Perspective: the visible half-width at depth |z| is |z|*tan(fov/2). That is
                    // multiplied by 0.075/0.75 = 0.1, so a widget axis of length 1.5 covers about
                    // 7.5% of the half view. Example: z=-100, fov=90 deg, scale 1 gives 100*1*0.1
                    // = 10.
                    controlMatrixScaleX = Math.abs(m_ShapeInCam.m23) * Math.tan(m_View.getFieldOfView() / 2.0) * scale
                            * (RELATIVE_SIZE_FOR_CONTROL / (CONTROL_LINE_LENGTH / 2.0));
                }
                else
                {
                    // Applies the parallel projection behavior.
                    controlMatrixScaleX = m_Screen3D.getPhysicalScreenWidth() / m_Canvas.getSize().getWidth();

                    controlMatrixScaleX *= RELATIVE_SIZE_FOR_CONTROL * (m_Screen3D.getSize().width / CONTROL_LINE_LENGTH);
                    controlMatrixScaleX *= scale;

                    if (m_Canvas.isOffScreen() == false)
                    {
                        // The physical-to-view-platform scale is only available for an on-screen
                        // canvas, so off-screen rendering keeps the unadjusted value.
                        controlMatrixScaleX /= new ViewInfo(m_View).getPhysicalToViewPlatformScale(m_Canvas);
                    }

                }

                // Orders the axis shapes of the control widget by their depth in the eye coordinates.
                m_ControlInEye.mul(m_WorldInCam, getControlMatrixInWorld(false));

                // Children 0..5 are line/cone pairs for X, Y and Z; children 6..8 are the arcs,
                // which are always drawn first. Example: m20 <= m21 <= m22 gives X, then Y, then Z
                // last (nearest, on top).
                if (m_ControlInEye.m20 <= m_ControlInEye.m21 && m_ControlInEye.m20 <= m_ControlInEye.m22)
                {
                    if (m_ControlInEye.m21 <= m_ControlInEye.m22)
                    {
                        m_ControlOG.setChildIndexOrder(ORDER_678012345);
                    }
                    else
                    {
                        m_ControlOG.setChildIndexOrder(ORDER_678014523);
                    }
                }
                else if (m_ControlInEye.m21 <= m_ControlInEye.m20 && m_ControlInEye.m21 <= m_ControlInEye.m22)
                {
                    if (m_ControlInEye.m20 <= m_ControlInEye.m22)
                    {
                        m_ControlOG.setChildIndexOrder(ORDER_678230145);
                    }
                    else
                    {
                        m_ControlOG.setChildIndexOrder(ORDER_678234501);
                    }
                }
                else if (m_ControlInEye.m22 <= m_ControlInEye.m20 && m_ControlInEye.m22 <= m_ControlInEye.m21)
                {
                    if (m_ControlInEye.m20 <= m_ControlInEye.m21)
                    {
                        m_ControlOG.setChildIndexOrder(ORDER_678450123);
                    }
                    else
                    {
                        m_ControlOG.setChildIndexOrder(ORDER_678452301);
                    }
                }

                // Sets the shape matrix in its parent.
                m_ShapeInParent.mul(m_WorldInParent, m_ShapeInWorld);

                // Sets the allowed action boolean if it is to be checked.
                boolean allowedAction = this.isShapeInsideControllableVolume(m_ShapeInWorld);

                // Stopping the renderer groups the transform, control frame, control line and
                // gimbal updates into one frame, so no half-updated widget is drawn.
                m_Canvas.stopRenderer();

                // Sets the transformgroup only if the shape is in acceptable position.
                if ((m_SkipControlVolume) || (allowedAction))
                {

                    this.m_Offset.set(m_ShapeInParent);

                    this.setTransform(this.m_Offset);

                    if (this.m_Selected)
                    {
                        // Moves the control frame.
                        m_ControlFrame.set(getControlMatrixInWorld(false));
                        m_ControlFrame.setScale(controlMatrixScaleX);
                        if (m_TfxGroupControlFrame != null)
                        {
                            m_TfxGroupControlFrame.setTransform(m_ControlFrame);
                        }
                    }

                }

                // The control line spheres and the arc orientation are updated even when the move
                // was rejected. They are recomputed from m_ShapeInWorld, which at that point
                // already holds the candidate pose.
                updateControlLineShape();

                // Sets the gimbal matrix.
                rotateGimbal();

                m_Canvas.startRenderer();

            }
        }
    }

    /**
     * Calls local setTransform(...) method and updates others.
     */
    public void updateGeometry()
    {
        try
        {
            // Commits the m_ShapeInParent computed by the last move. Any failure, such as the
            // control frame group not yet created, is swallowed and the rest of the update is
            // skipped.
            this.m_Offset.set(this.m_ShapeInParent);

            this.setTransform(this.m_Offset);

            this.m_ControlFrame.set(getControlMatrixInWorld(false));

            m_TfxGroupControlFrame.setTransform(this.m_ControlFrame);

            updateControlLineShape();

            // Sets the gimbal matrix.
            rotateGimbal();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Translates the object along the given axis by the mouse movement. The mouse movement is projected on the screen
     * direction of the axis.
     * 
     * @param dx The mouse pointer x movement
     * @param dy The mouse pointer y movement
     * @param axis The requested picked axis
     * 
     * @return distance The total translation since the axis was picked
     */
    public double translatePixels(int dx, int dy, PickedAxis axis)
    {
        return movePixels(dx, dy, axis, true);
    }

    /**
     * Rotates the object around the given axis by the mouse movement.
     * 
     * @param dx The mouse pointer x movement
     * @param dy The mouse pointer y movement
     * @param axis The requested picked axis
     * 
     * @return angle The total rotation since the rotation was started
     */
    public double rotatePixels(int dx, int dy, PickedAxis axis)
    {
        return movePixels(dx, dy, axis, false);
    }

    /**
     * Translates or rotates the object along or around the given axis by the mouse movement.
     * 
     * @param dx The mouse pointer x movement
     * @param dy The mouse pointer y movement
     * @param axis The requested picked axis
     * @param translation True to translate, false to rotate
     * 
     * @return The total translation or rotation
     */
    public double movePixels(int dx, int dy, PickedAxis axis, boolean translation)
    {
        boolean projectionIsParallel = m_View.getProjectionPolicy() == View.PARALLEL_PROJECTION ? true : false;

        double distanceOrAngle = 0.0;

        // Gets the screen size in mm and pixels.
        double screenWidth = m_Screen3D.getPhysicalScreenWidth();
        double screenWidthPix = m_Canvas.getSize().getWidth();

        // Pixels per physical screen unit. Example: 1920 px over 0.5 m gives 3840 px per metre.
        double m_PixelMMConversion = screenWidthPix / screenWidth;

        Matrix4d controlMatrixInWorld = getControlMatrixInWorld(true);

        // Sets the camera matrix
        m_CamTfxGrp.getTransform(m_CamTfx);

        m_CamTfx.get(m_CamInWorld);

        // Saves the world matrix in camera.
        m_WorldInCam.set(m_CamInWorld);
        m_WorldInCam.invert();
        m_WorldInCamTfx.set(m_WorldInCam);

        m_ShapeInCam.mul(m_WorldInCam, controlMatrixInWorld);

        m_Origin.x = controlMatrixInWorld.m03;
        m_Origin.y = controlMatrixInWorld.m13;
        m_Origin.z = controlMatrixInWorld.m23;
        m_OriginInEye.set(m_Origin);

        // Sets the origin on the canvas for the 2D calculations.
        get3DTo2DPoint(m_Origin, m_Orig2d);

        double convRatio = 1.0;

        // Mouse movement converted for the move.
        double dxPar = 0.0;

        double dyPar = 0.0;

        if (translation)
        {
            if (projectionIsParallel)
            {
                m_WorldInCamTfx.transform(m_OriginInEye);
            }
            else
            {
                // World units per pixel at the depth of the control origin:
                // 2*|z|*tan(fov/2)/width. Example: z=100, fov=90 deg, width 800 gives 0.25 per
                // pixel. The negated dx makes a rightward drag match the sign handling below.
                convRatio = 2.0 * Math.abs(m_ShapeInCam.m23) * Math.tan(m_View.getFieldOfView() / 2) / m_Canvas.getSize().getWidth();
                dxPar = -dx;
                dyPar = dy;
            }
        }
        else
        {
            // For rotation, pixels become radians at 0.02 rad per pixel, so a 50 px drag is 1 rad.
            dxPar = dx * PIXEL_SCALE_FOR_ROTATION;
            dyPar = dy * PIXEL_SCALE_FOR_ROTATION;
        }
        double dJx = 0.0;
        double dJy = 0.0;

        if (axis == PickedAxis.X_AXIS)
        {
            // End of the unit X axis in world (axis direction plus origin), projected to screen so
            // the axis's on-screen direction (dJx, dJy) can be measured.
            m_Xvec.x = controlMatrixInWorld.m00 + controlMatrixInWorld.m03;
            m_Xvec.y = controlMatrixInWorld.m10 + controlMatrixInWorld.m13;
            m_Xvec.z = controlMatrixInWorld.m20 + controlMatrixInWorld.m23;
            m_XvecInEye.set(m_Xvec);

            get3DTo2DPoint(m_Xvec, m_Px);

            dJx = m_Px.x - m_Orig2d.x;
            dJy = m_Px.y - m_Orig2d.y;

            if (translation)
            {

                if (projectionIsParallel)
                {

                    m_WorldInCamTfx.transform(m_XvecInEye);

                    // X,Y end point and origin in clear camera coordinates
                    double px = (m_XvecInEye.x - m_OriginInEye.x) * m_PixelMMConversion;
                    double py = (m_XvecInEye.y - m_OriginInEye.y) * m_PixelMMConversion;

                    double finalDiffX, finalDiffY;

                    double tmp1;
                    // An axis seen end-on has a zero screen component. Its inverse is forced to 0
                    // instead of dividing by zero, which drops that mouse component.
                    tmp1 = (px == 0) ? (0.0) : (1.0 / px);
                    finalDiffX = tmp1 * (-dx);
                    tmp1 = (py == 0) ? (0.0) : (1.0 / py);
                    finalDiffY = -tmp1 * dy;

                    dxPar = finalDiffX;
                    dyPar = finalDiffY;
                }
                else
                {
                    // In perspective, only the sign of the axis's screen direction is used, so
                    // dragging along the axis's screen direction moves it forward.
                    dxPar *= Math.signum(dJx) * convRatio;
                    dyPar *= Math.signum(dJy) * convRatio;
                }
            }
            else
            {
                // For rotation the components are crossed (dx scaled by the sign of dJy, dy by the
                // sign of dJx), so dragging across the axis's screen line turns it.
                dxPar *= Math.signum(dJy);
                dyPar *= Math.signum(dJx);
            }

        }
        else if (axis == PickedAxis.Y_AXIS)
        {

            m_Yvec.x = controlMatrixInWorld.m01 + controlMatrixInWorld.m03;
            m_Yvec.y = controlMatrixInWorld.m11 + controlMatrixInWorld.m13;
            m_Yvec.z = controlMatrixInWorld.m21 + controlMatrixInWorld.m23;
            m_YvecInEye.set(m_Yvec);

            get3DTo2DPoint(m_Yvec, m_Py);

            dJx = m_Py.x - m_Orig2d.x;
            dJy = m_Py.y - m_Orig2d.y;

            if (translation)
            {

                if (projectionIsParallel)
                {
                    m_WorldInCamTfx.transform(m_YvecInEye);

                    // X,Y end point and origin in clear camera coordinates
                    double px = (m_YvecInEye.x - m_OriginInEye.x) * m_PixelMMConversion;
                    double py = (m_YvecInEye.y - m_OriginInEye.y) * m_PixelMMConversion;

                    double finalDiffX, finalDiffY;

                    double tmp2;
                    tmp2 = (px == 0) ? (0.0) : (1.0 / px);
                    finalDiffX = tmp2 * (-dx);
                    tmp2 = (py == 0) ? (0.0) : (1.0 / py);
                    finalDiffY = -tmp2 * dy;

                    dxPar = finalDiffX;
                    dyPar = finalDiffY;
                }
                else
                {
                    dxPar *= Math.signum(dJx) * convRatio;
                    dyPar *= Math.signum(dJy) * convRatio;
                }
            }
            else
            {
                dxPar *= Math.signum(dJy);
                dyPar *= Math.signum(dJx);
            }

        }
        else if (axis == PickedAxis.Z_AXIS)
        {

            m_Zvec.x = controlMatrixInWorld.m02 + controlMatrixInWorld.m03;
            m_Zvec.y = controlMatrixInWorld.m12 + controlMatrixInWorld.m13;
            m_Zvec.z = controlMatrixInWorld.m22 + controlMatrixInWorld.m23;
            m_ZvecInEye.set(m_Zvec);

            get3DTo2DPoint(m_Zvec, m_Pz);

            dJx = m_Pz.x - m_Orig2d.x;
            dJy = m_Pz.y - m_Orig2d.y;

            if (translation)
            {
                if (projectionIsParallel)
                {

                    m_WorldInCamTfx.transform(m_ZvecInEye);

                    // X,Y end point and origin in clear camera coordinates
                    double px = (m_ZvecInEye.x - m_OriginInEye.x) * m_PixelMMConversion;
                    double py = (m_ZvecInEye.y - m_OriginInEye.y) * m_PixelMMConversion;

                    double finalDiffX, finalDiffY;

                    double tmp3;
                    tmp3 = (px == 0) ? (0.0) : (1.0 / px);
                    finalDiffX = tmp3 * (-dx);
                    tmp3 = (py == 0) ? (0.0) : (1.0 / py);
                    finalDiffY = -tmp3 * dy;

                    dxPar = finalDiffX;
                    dyPar = finalDiffY;
                }
                else
                {
                    dxPar *= Math.signum(dJx) * convRatio;
                    dyPar *= Math.signum(dJy) * convRatio;
                }
            }
            else
            {
                dxPar *= Math.signum(dJy);
                dyPar *= Math.signum(dJx);
            }

        }

        if (axis != PickedAxis.NONE)
        {
            if (translation)
            {
                // If the projection gave nothing, for example because both components were guarded
                // to 0, the raw pixel deltas are used instead.
                if ((dxPar == 0) && (dyPar == 0))
                {
                    dxPar = dx;
                    dyPar = dy;
                }
                // An axis pointing straight at the camera has no screen direction, so the pixel
                // movement is converted via the physical pixel size. This branch does not add to
                // the returned total.
                if ((dJx == 0) && (dJy == 0))
                {
                    double oneDividedByPixelMMConversion = 1. / m_PixelMMConversion;
                    translateInAxisMode(axis, oneDividedByPixelMMConversion * dxPar + oneDividedByPixelMMConversion * dyPar);
                }
                else
                {
                    // cx and cy are the squared direction cosines of the axis on screen and always
                    // sum to 1. Example: dJ=(3,4) gives cx=0.36 and cy=0.64, so motion along the
                    // axis's screen line counts fully. Tiny weights are zeroed to suppress jitter.
                    double cx = ((dJx * dJx) / ((dJx * dJx) + (dJy * dJy)));
                    double cy = ((dJy * dJy) / ((dJx * dJx) + (dJy * dJy)));
                    if (cx < 0.000001)
                        cx = 0.;
                    if (cy < 0.000001)
                        cy = 0.;
                    distanceOrAngle = (dxPar * cx + dyPar * cy);
                    translateInAxisMode(axis, distanceOrAngle);
                }
            }
            else
            {
                // Fallback when both rotation components cancelled: the raw scaled deltas are
                // used. Only in this case is distanceOrAngle set, but the returned value is the
                // accumulated angle either way.
                if ((dxPar == 0.0) && (dyPar == 0.0))
                {
                    dxPar = dx * PIXEL_SCALE_FOR_ROTATION;
                    dyPar = dy * PIXEL_SCALE_FOR_ROTATION;

                    distanceOrAngle = dxPar + dyPar;
                }
                double angle = rotateInAxisMode(axis, dxPar + dyPar);
                m_TotalAngleFromStart += angle;
            }
        }

        // Totals accumulate from the last isAxisPicked (length) or lockRotationStart (angle)
        // reset.
        if (translation)
        {
            m_TotalLengthFromStart += distanceOrAngle;
            return m_TotalLengthFromStart;
        }
        else
        {
            return m_TotalAngleFromStart;
        }
    }

    /**
     * Applies the given matrix to the shape around the control point of the current swing control mode.
     * 
     * @param controlMatrix The move in the control point coordinate system
     */
    public void moveInSwingMode(Matrix4d controlMatrix)
    {

        m_CamTfxGrp.getTransform(m_CamTfx);
        m_CamTfx.get(m_CamInWorld);
        m_WorldInCam.set(m_CamInWorld);
        m_WorldInCam.invert();

        if (this.isLive())
        {
            this.getLocalToVworld(m_ShapeInWorldTfx);
        }

        this.getTransform(m_Offset);

        m_ShapeInWorldTfx.mul(m_Offset);

        m_ShapeInWorldTfx.get(m_ShapeInWorld);

        m_CustomInWorld.m03 = m_ShapeInWorld.m03;
        m_CustomInWorld.m13 = m_ShapeInWorld.m13;
        m_CustomInWorld.m23 = m_ShapeInWorld.m23;

        m_CamCtrlInWorld.set(m_CamInWorld);

        m_CamCtrlInWorld.m03 = m_ShapeInWorld.m03;
        m_CamCtrlInWorld.m13 = m_ShapeInWorld.m13;
        m_CamCtrlInWorld.m23 = m_ShapeInWorld.m23;

        m_WorldInShape.set(m_ShapeInWorld);
        m_WorldInShape.invert();

        this.m_Offset.get(m_ShapeInParent);

        m_WorldInParent.mul(m_ShapeInParent, m_WorldInShape);

        // Rotates around the top point when the bottom point is dragged.
        if (m_SwingControlMode == SwingControlMode.BCP)
        {

            // BCP drag: the pivot is the top point, the geometry origin plus the geometry Y axis
            // times the control line length. The pivot takes the camera orientation, so a rotZ
            // passed in turns the shape in the screen plane around that point.
            double length = m_TopPointVectorLength;

            // Gets the geometry matrix in world and translates to Y direction the wanted length.
            m_GeometryInWorld.mul(m_ShapeInWorld, m_GeometryInShape);

            m_UCPinWorld.set(m_CamCtrlInWorld);

            m_UCPinWorld.m03 = m_GeometryInWorld.m01 * length + m_GeometryInWorld.m03;
            m_UCPinWorld.m13 = m_GeometryInWorld.m11 * length + m_GeometryInWorld.m13;
            m_UCPinWorld.m23 = m_GeometryInWorld.m21 * length + m_GeometryInWorld.m23;

            // Sets the world matrix in UCP (user control point)
            m_WorldInUCP.set(m_UCPinWorld);
            m_WorldInUCP.invert();

            m_ShapeInUCP.mul(m_WorldInUCP, m_ShapeInWorld);

            controlMatrix.mul(m_ShapeInUCP);

            m_ShapeInWorld.mul(m_UCPinWorld, controlMatrix);

        }
        else
        {
            if (m_SwingControlMode == SwingControlMode.CCP)
            {

                // CCP: same as BCP, but the pivot is the midpoint of the control line.
                double length = m_TopPointVectorLength * 0.5;

                // Gets the geometry matrix in world and translates to Y direction the wanted length.
                m_GeometryInWorld.mul(m_ShapeInWorld, m_GeometryInShape);

                m_CCPinWorld.set(m_CamCtrlInWorld);

                m_CCPinWorld.m03 = m_GeometryInWorld.m01 * length + m_GeometryInWorld.m03;
                m_CCPinWorld.m13 = m_GeometryInWorld.m11 * length + m_GeometryInWorld.m13;
                m_CCPinWorld.m23 = m_GeometryInWorld.m21 * length + m_GeometryInWorld.m23;

                // Sets the world matrix in CCP (custom control point)
                m_WorldInCCP.set(m_CCPinWorld);
                m_WorldInCCP.invert();

                m_ShapeInCCP.mul(m_WorldInCCP, m_ShapeInWorld);

                controlMatrix.mul(m_ShapeInCCP);

                m_ShapeInWorld.mul(m_CCPinWorld, controlMatrix);

            }
            else
            {
                // Rotates around the shape origin when the top point is dragged.
                if (m_SwingControlMode == SwingControlMode.TCP)
                {
                    // TCP: the pivot is the shape origin with the camera orientation, so the shape
                    // swings around the bottom end of the control line.
                    m_GeometryInWorld.mul(m_ShapeInWorld, m_GeometryInShape);

                    m_ShapeInCamControl.set(m_CamCtrlInWorld);
                    m_ShapeInCamControl.invert();
                    m_ShapeInCamControl.mul(m_ShapeInWorld);

                    controlMatrix.mul(m_ShapeInCamControl);

                    m_ShapeInWorld.mul(m_CamCtrlInWorld, controlMatrix);

                }

            }

        }

        m_CustomInWorld.m03 = m_ShapeInWorld.m03;
        m_CustomInWorld.m13 = m_ShapeInWorld.m13;
        m_CustomInWorld.m23 = m_ShapeInWorld.m23;

        m_CamCtrlInWorld.m03 = m_ShapeInWorld.m03;
        m_CamCtrlInWorld.m13 = m_ShapeInWorld.m13;
        m_CamCtrlInWorld.m23 = m_ShapeInWorld.m23;

        // Sets the shape matrix in its parent.
        m_ShapeInParent.mul(m_WorldInParent, m_ShapeInWorld);

        // The swing move is committed only when the origin stays in the controllable volume,
        // unless the shape skips the controllable volume.
        if ((m_SkipControlVolume) || (this.isShapeInsideControllableVolume(m_ShapeInWorld) == true))
        {

            // Sets the transformgroup only if the shape is in acceptable position.
            this.m_Offset.set(m_ShapeInParent);
            this.setTransform(this.m_Offset);
        }

        updateControlLineShape();

        // Sets the gimbal matrix.
        rotateGimbal();

    }

    /**
     * Use this method to exclude the shape from the controllable volume.
     * 
     * @param skip If true there is no checking against the controllable volume.
     */
    public void setSkipControlVolume(boolean skip)
    {
        this.m_SkipControlVolume = skip;
    }

    /**
     * Use this method to check if the shape is excluded from the controllable volume.
     * 
     * @return The actual setting of the shape
     */
    public boolean getSkipControlVolume()
    {
        return m_SkipControlVolume;
    }

    /**
     * Sets the comment for this object.
     * 
     * @param s The new comment. Can be empty or null.
     */
    public void setComment(String s)
    {
        if (s != null)
        {
            this.m_Comment = s;
        }
        else
        {
            this.m_Comment = "";
        }
    }

    /**
     * Gets the comment from this object.
     * 
     * @return The comment in string.
     */
    public String getComment()
    {
        return m_Comment;
    }

    /**
     * Method to test if the shape origin is inside the controllable volume. If no volume is set the shape is always
     * inside.
     * 
     * @param shapeWorld The matrix to be tested
     * 
     * @return Tells if the shape is acceptably inside the volume
     */
    protected boolean isShapeInsideControllableVolume(Matrix4d shapeWorld)
    {
        boolean acceptable = true;

        if (m_ControlVolMinPoint != null && m_ControlVolMaxPoint != null)
        {
            // Bounds are inclusive: a coordinate equal to a limit is accepted. Only the origin is
            // tested, not the shape extent.
            if (shapeWorld.m03 < m_ControlVolMinPoint.x || shapeWorld.m13 < m_ControlVolMinPoint.y || shapeWorld.m23 < m_ControlVolMinPoint.z || shapeWorld.m03 > m_ControlVolMaxPoint.x
                    || shapeWorld.m13 > m_ControlVolMaxPoint.y || shapeWorld.m23 > m_ControlVolMaxPoint.z)
            {
                acceptable = false;
            }
        }

        return acceptable;
    }

    /**
     * Method to get the shape transform combined with the geometry offset.
     */
    public Matrix4d getMatrix()
    {
        // Returns the transform times the geometry offset. setMatrix takes the plain transform
        // only, so feeding this result back into setMatrix applies the offset twice.
        Transform3D tfx = new Transform3D();
        Matrix4d m = new Matrix4d();
        this.getTransform(tfx);
        tfx.mul(this.m_TfxOffset);
        tfx.get(m);
        return m;
    }

    /**
     * Method to set the shape transform.
     */
    public void setMatrix(Matrix4d m)
    {
        if (m != null)
        {
            this.setTransform(new Transform3D(m));
        }
    }

    /**
     * Method to convert a 3D point to the display. The canvas used is the one that is used in the class.
     * 
     * @param point3d 3D point to be converted to 2D display point
     * @param point2d The 2D display point
     * 
     * @return point2d The 2D display point of the 3D point
     */
    public Point2d get3DTo2DPoint(Point3d point3d, Point2d point2d)
    {
        // Adapts the 2D point to the display
        m_TmpPnt3d.set(point3d);
        // World point to image plate to AWT pixel. Pixel y grows downward, which the sign choices
        // in the screen-drag code rely on.
        m_Canvas.getVworldToImagePlate(m_TmpTfx);
        m_TmpTfx.transform(m_TmpPnt3d);
        m_Canvas.getPixelLocationFromImagePlate(m_TmpPnt3d, point2d);

        return point2d;
    }

    /**
     * Method to get the current control that is picked.
     * 
     * @param eye The eye camera position as used in isPicked() methods
     * @param direction The direction vector as used in isPicked() methods
     * 
     * @return The control that is picked
     */
    public PickedControl isSwingControlPicked(Point3d eye, Vector3d direction)
    {
        PickedControl picked = PickedControl.NONE;

        // Precedence: the bottom point wins over the top point, and both win over the box. The
        // spheres have radius 1.5 and can overlap a short shape.
        if (isBottomControlPointPicked(eye, direction))
        {
            picked = PickedControl.BCP;
        }
        else
        {
            if (isTopControlPointPicked(eye, direction))
            {
                picked = PickedControl.TCP;
            }
            else if (isBoundingBoxPicked(eye, direction) >= 0.0)
            {
                picked = PickedControl.BOUNDING_BOX;
            }
        }
        return picked;
    }

    /**
     * Method to tell if the BCP is picked.
     * 
     * @param eye The eye camera position to be known where to start the picking operation
     * @param direction The direction where the looked line is oriented
     * 
     * @return Boolean telling if true if the bottom control point is picked
     */
    public boolean isBottomControlPointPicked(Point3d eye, Vector3d direction)
    {
        boolean picked = false;

        m_EyePos.set(eye);
        m_Direction.set(direction);

        if (this.isLive())
        {
            this.getLocalToVworld(m_TmpTfx);
        }

        this.getTransform(m_Offset);

        m_TmpTfx.mul(m_Offset);

        // The ray is taken into geometry coordinates, after the geometry offset, because the
        // control points and bounding box are defined there. If the node is not live, m_TmpTfx
        // keeps whatever it held before.
        m_TmpTfx.mul(m_TfxOffset);

        m_TmpTfx.invert();
        m_TmpTfx.transform(m_EyePos);
        m_TmpTfx.transform(m_Direction);

        // The pick sphere is in geometry units with radius CONTROL_LINE_LENGTH, so its size on
        // screen changes with zoom.
        BoundingSphere bs = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), CONTROL_LINE_LENGTH);
        if (bs.intersect(m_EyePos, m_Direction))
        {
            picked = true;
        }

        return picked;
    }

    /**
     * Method to tell if the TCP is picked.
     * 
     * @param eye The eye camera position to be known where to start the picking operation
     * @param direction The direction where the looked line is oriented
     * 
     * @return Boolean telling if true if the top control point is picked
     */
    public boolean isTopControlPointPicked(Point3d eye, Vector3d direction)
    {
        boolean picked = false;

        m_EyePos.set(eye);
        m_Direction.set(direction);

        if (this.isLive())
        {
            this.getLocalToVworld(m_TmpTfx);
        }

        this.getTransform(m_Offset);

        m_TmpTfx.mul(m_Offset);

        m_TmpTfx.mul(m_TfxOffset);

        m_TmpTfx.invert();
        m_TmpTfx.transform(m_EyePos);
        m_TmpTfx.transform(m_Direction);

        // Same test as the bottom point, centred at the top of the control line on the geometry Y
        // axis.
        BoundingSphere bs = new BoundingSphere(new Point3d(0.0, m_TopPointVectorLength, 0.0), CONTROL_LINE_LENGTH);
        if (bs.intersect(m_EyePos, m_Direction))
        {
            picked = true;
        }

        return picked;
    }

    /**
     * Method to set the current control point for the future actions.
     * 
     * @param picked The picked control point
     * @param px The screen X coordinate
     * @param py The screen Y coordinate
     */
    public void setControlPointReference(PickedControl picked, int px, int py)
    {
        if (picked == PickedControl.BCP)
        {
            this.setBottomControlPointReference(px, py);
            setSwingControlMode(SwingControlMode.BCP);
        }
        else if (picked == PickedControl.TCP)
        {
            this.setTopControlPointReference(px, py);
            setSwingControlMode(SwingControlMode.TCP);
        }
        else if (picked == PickedControl.BOUNDING_BOX)
        {
            setSwingControlMode(SwingControlMode.CCP);
        }
    }

    /**
     * Method to set the BCP reference in 2D. This should be called before calling the
     * ControllableShape3D.rotateBottomControlPoint().
     * 
     * @param px The screen X coordinate
     * @param py The screen Y coordinate
     */
    public void setBottomControlPointReference(int px, int py)
    {
        // Gets the 2D control point.
        Point3d topPnt = this.getTopControlPoint();

        // The reference vector runs from the opposite end, the pivot, to the mouse, so later drags
        // measure the angle around the pivot on screen.
        get3DTo2DPoint(topPnt, m_TopControlPoint);

        // Gets the reference vector from picked point to the points
        m_BottomRefVec.set(px - m_TopControlPoint.x, py - m_TopControlPoint.y);
    }

    /**
     * Method to set the TCP reference in 2D. This should be called before calling the
     * ControllableShape3D.rotateTopControlPoint().
     * 
     * @param px The screen X coordinate
     * @param py The screen Y coordinate
     */
    public void setTopControlPointReference(int px, int py)
    {
        // Gets the 2D control point.
        Point3d bottomPnt = getBottomControlPoint();
        get3DTo2DPoint(bottomPnt, m_BottomControlPoint);

        // Gets the reference vector from picked point to the points
        m_TopRefVec.set(px - m_BottomControlPoint.x, py - m_BottomControlPoint.y);
    }

    /**
     * Method to rotate the shape by dragging the bottom control point. The picked coordinates should be given with
     * this method whenever the mouse is moved to be able to count the wanted rotation matrix.
     * 
     * @param px The screen X coordinate
     * @param py The screen Y coordinate
     */
    public void rotateBottomControlPoint(int px, int py)
    {

        // Gets the current vector in 2D.
        Vector2d currVec = new Vector2d(px - m_TopControlPoint.x, py - m_TopControlPoint.y);

        // Vector2d.angle is unsigned, 0..pi. The sign comes from the z of the cross product. A
        // zero-length vector (mouse on the pivot) yields NaN.
        double angle = currVec.angle(m_BottomRefVec);

        Vector3d angleVec = new Vector3d(m_BottomRefVec.x, m_BottomRefVec.y, 0.0);

        Vector3d vec2 = new Vector3d(currVec.x, currVec.y, 0.0);

        Vector3d cross = new Vector3d();

        cross.cross(vec2, angleVec);

        double direction = Math.signum(cross.z);

        m_TfxMatrix.rotZ(direction * angle);

        moveInSwingMode(m_TfxMatrix);

        // The reference is advanced each call, so every call applies only the increment since the
        // previous mouse position.
        m_BottomRefVec.set(currVec);

    }

    /**
     * Method to rotate the shape by dragging the top control point. The picked coordinates should be given with this
     * method whenever the mouse is moved to be able to count the wanted rotation matrix.
     * 
     * @param px The screen X coordinate
     * @param py The screen Y coordinate
     */
    public void rotateTopControlPoint(int px, int py)
    {

        // Gets the current vector in 2D.
        Vector2d currVec = new Vector2d(px - m_BottomControlPoint.x, py - m_BottomControlPoint.y);

        double angle = currVec.angle(m_TopRefVec);

        Vector3d angleVec = new Vector3d(m_TopRefVec.x, m_TopRefVec.y, 0.0);

        Vector3d vec2 = new Vector3d(currVec.x, currVec.y, 0.0);

        Vector3d cross = new Vector3d();

        cross.cross(vec2, angleVec);

        double direction = Math.signum(cross.z);

        m_TfxMatrix.rotZ(direction * angle);

        moveInSwingMode(m_TfxMatrix);

        m_TopRefVec.set(currVec);

    }

    /**
     * Method to translate the shape in the screen plane by the mouse movement.
     * 
     * @param px The screen X movement
     * @param py The screen Y movement
     */
    public void translateCP(int px, int py)
    {
        boolean projectionIsParallel = m_View.getProjectionPolicy() == View.PARALLEL_PROJECTION ? true : false;

        double convRatio = 1.0;

        if (projectionIsParallel)
        {
            // Applies the parallel projection behavior.
            convRatio = m_Screen3D.getPhysicalScreenWidth() / m_Canvas.getSize().getWidth();
        }
        else
        {

            if (this.isLive())
            {
                this.getLocalToVworld(m_ShapeInWorldTfx);
            }

            this.getTransform(m_Offset);

            m_ShapeInWorldTfx.mul(m_Offset);

            m_ShapeInWorldTfx.get(m_ShapeInWorld);

            // Gets the custom control point in camera.
            // Gets the geometry matrix in world and translates to Y direction the wanted length.
            m_GeometryInWorld.mul(m_ShapeInWorld, m_GeometryInShape);

            m_CCPinWorld.set(m_GeometryInWorld);

            m_CCPinWorld.m03 = (m_GeometryInWorld.m01 * m_TopPointVectorLength * 0.5) + m_GeometryInWorld.m03;
            m_CCPinWorld.m13 = (m_GeometryInWorld.m11 * m_TopPointVectorLength * 0.5) + m_GeometryInWorld.m13;
            m_CCPinWorld.m23 = (m_GeometryInWorld.m21 * m_TopPointVectorLength * 0.5) + m_GeometryInWorld.m23;

            m_CamTfxGrp.getTransform(m_CamTfx);
            m_CamTfx.get(m_CamInWorld);
            m_WorldInCam.set(m_CamInWorld);
            m_WorldInCam.invert();

            m_CCPinCam.mul(m_WorldInCam, m_CCPinWorld);

            convRatio = 2.0 * Math.abs(m_CCPinCam.m23) * Math.tan(m_View.getFieldOfView() / 2.0) / m_Canvas.getSize().getWidth();

        }

        m_TfxMatrix.setIdentity();

        // Both axes are negated to map pixel deltas into the camera-oriented pivot frame used by
        // moveInSwingMode. px and py are deltas, not positions.
        m_TransVector.set(-convRatio * px, -convRatio * py, 0.0);

        m_TfxMatrix.setTranslation(m_TransVector);

        moveInSwingMode(m_TfxMatrix);

    }

    /**
     * Returns the bottom point of the connector line in the world coord sys.
     * 
     * @return bottomPoint The bottom point of the connector line in the world coord sys
     */
    public Point3d getBottomControlPoint()
    {
        if (this.isLive())
            this.getLocalToVworld(m_ShapeInWorldTfx);
        this.getTransform(m_Offset);
        m_ShapeInWorldTfx.mul(m_Offset);
        m_ShapeInWorldTfx.get(m_ShapeInWorld);
        m_GeometryInWorld.mul(m_ShapeInWorld, m_GeometryInShape);
        // The point object is reused and overwritten by the next call, so callers must copy it to
        // keep it.
        m_BottomPoint.set(m_GeometryInWorld.m03, m_GeometryInWorld.m13, m_GeometryInWorld.m23);
        return m_BottomPoint;
    }

    /**
     * Returns the top end point of the controlling line.
     * 
     * @return Point3d The top point
     */
    public Point3d getTopControlPoint()
    {
        if (this.isLive())
            this.getLocalToVworld(m_ShapeInWorldTfx);
        this.getTransform(m_Offset);
        m_ShapeInWorldTfx.mul(m_Offset);
        m_ShapeInWorldTfx.get(m_ShapeInWorld);
        m_GeometryInWorld.mul(m_ShapeInWorld, m_GeometryInShape);
        // Top point = geometry origin + geometry Y axis * line length. The returned object is
        // reused in the same way.
        m_TopPoint.set((m_GeometryInWorld.m01 * m_TopPointVectorLength) + m_GeometryInWorld.m03, (m_GeometryInWorld.m11 * m_TopPointVectorLength) + m_GeometryInWorld.m13,
                (m_GeometryInWorld.m21 * m_TopPointVectorLength) + m_GeometryInWorld.m23);
        return m_TopPoint;
    }

    private void initControlLineShape(Shape3D shape)
    {
        BoundingBox bb = new BoundingBox(shape.getBounds());
        Point3d lowerPoint = new Point3d();
        Point3d upperPoint = new Point3d();

        bb.getLower(lowerPoint);
        bb.getUpper(upperPoint);

        // The line length is |upper.y| of the geometry bounds measured from the geometry origin,
        // not the box height. Example: y from -2 to 8 gives length 8.
        m_BottomPoint.set(0.0, lowerPoint.y, 0.0);
        m_TopPoint.set(0.0, upperPoint.y, 0.0);
        m_TopPointVector.set(0.0, upperPoint.y, 0.0);
        m_TopPointVectorLength = m_TopPointVector.length();
    }

    protected void updateControlLineShape()
    {
        // Moves the bottom tfxgrp for the bottom sphere.
        m_GeometryInWorld.mul(m_ShapeInWorld, m_GeometryInShape);

        m_ControlBottomTfx.set(m_GeometryInWorld);

        m_ControlInWorldTfxGrpBottom.setTransform(m_ControlBottomTfx);

        // Refreshes the top sphere moving it with the shape.
        m_TmpTfx.setIdentity();
        // Translation-only transform: the top sphere sits at the bottom sphere pose shifted along
        // local Y by the line length.
        m_TmpTfx.set(m_TopPointVector);

        m_ControlTopTfx.set(m_ControlBottomTfx);
        m_ControlTopTfx.mul(m_TmpTfx);

        m_ControlInWorldTfxGrpTop.setTransform(m_ControlTopTfx);
    }

    /**
     * Method to test if the boundingbox is picked.
     * 
     * @param eyePos The eye position in virtual world coordinates
     * @param direction The direction vector of the virtual world
     * 
     * @return The distance to the nearest picked side OR -1 if none is picked
     */

    public double isBoundingBoxPicked(Point3d eyePos, Vector3d direction)
    {
        boolean picked = false;

        double[] distances = new double[1];
        distances[0] = -1;

        double distance = -1;

        double nearestDistance = Double.MAX_VALUE;

        // Transforms the eye position and direction to the same coord system as coordinate shape is.

        m_EyePos.set(eyePos);
        m_Direction.set(direction);

        if (this.isLive())
        {
            this.getLocalToVworld(m_TmpTfx);
        }

        this.getTransform(m_Offset);

        m_TmpTfx.mul(m_Offset);

        // Includes the geometry offset because m_BBLinePts are in raw geometry coordinates.
        // getBBShape must have run, which init guarantees.
        m_TmpTfx.mul(m_TfxOffset);

        m_TmpTfx.invert();
        m_TmpTfx.transform(m_EyePos);
        m_TmpTfx.transform(m_Direction);

        m_PickRay.set(m_EyePos, m_Direction);

        // Entries 0..7 of m_BBLinePts are the eight box corners (upper/lower mix per getBBShape).
        // The six quads below are the faces.
        m_PointQuad[0] = m_BBLinePts[5];
        m_PointQuad[1] = m_BBLinePts[1];
        m_PointQuad[2] = m_BBLinePts[0];
        m_PointQuad[3] = m_BBLinePts[4];

        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, distances))
        {

            picked = true;
            distance = distances[0];
            // Hits behind the eye (negative distance) still set picked. If only such hits occur,
            // the result stays Double.MAX_VALUE rather than -1.
            if ((distance >= 0.0) && (distance < nearestDistance))
            {
                nearestDistance = distance;
            }
        }

        m_PointQuad[0] = m_BBLinePts[7];
        m_PointQuad[1] = m_BBLinePts[3];
        m_PointQuad[2] = m_BBLinePts[2];
        m_PointQuad[3] = m_BBLinePts[6];

        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, distances))
        {

            picked = true;
            distance = distances[0];
            if ((distance >= 0.0) && (distance < nearestDistance))
            {
                nearestDistance = distance;
            }
        }

        m_PointQuad[0] = m_BBLinePts[0];
        m_PointQuad[1] = m_BBLinePts[1];
        m_PointQuad[2] = m_BBLinePts[2];
        m_PointQuad[3] = m_BBLinePts[3];

        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, distances))
        {

            picked = true;
            distance = distances[0];
            if ((distance >= 0.0) && (distance < nearestDistance))
            {
                nearestDistance = distance;
            }
        }

        m_PointQuad[0] = m_BBLinePts[5];
        m_PointQuad[1] = m_BBLinePts[4];
        m_PointQuad[2] = m_BBLinePts[7];
        m_PointQuad[3] = m_BBLinePts[6];

        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, distances))
        {

            picked = true;
            distance = distances[0];
            if ((distance >= 0.0) && (distance < nearestDistance))
            {
                nearestDistance = distance;
            }
        }

        m_PointQuad[0] = m_BBLinePts[4];
        m_PointQuad[1] = m_BBLinePts[0];
        m_PointQuad[2] = m_BBLinePts[3];
        m_PointQuad[3] = m_BBLinePts[7];

        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, distances))
        {

            picked = true;
            distance = distances[0];
            if ((distance >= 0.0) && (distance < nearestDistance))
            {
                nearestDistance = distance;
            }
        }

        m_PointQuad[0] = m_BBLinePts[1];
        m_PointQuad[1] = m_BBLinePts[5];
        m_PointQuad[2] = m_BBLinePts[6];
        m_PointQuad[3] = m_BBLinePts[2];

        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, distances))
        {

            picked = true;
            distance = distances[0];
            if ((distance >= 0.0) && (distance < nearestDistance))
            {
                nearestDistance = distance;
            }
        }

        if (picked == true)
        {
            return nearestDistance;
        }
        else
        {
            return -1.0;
        }
    }

    /**
     * Method to test if the box given by two corners is picked.
     * 
     * @param eyePos The eye position in the box coordinates
     * @param direction The direction vector in the box coordinates
     * @param corner1 The lower corner of the box
     * @param corner2 The upper corner of the box
     * 
     * @return The distance to the nearest picked side OR -1 if none is picked
     */
    public double isBoxPicked(Point3d eyePos, Vector3d direction, Point3d corner1, Point3d corner2)
    {
        boolean picked = false;

        double[] distances = new double[1];
        distances[0] = -1;

        double distance = -1;

        double nearestDistance = Double.MAX_VALUE;

        // Corner layout matches the first eight bounding box points, so the same face index quads
        // apply.
        m_CornerPoints[0].set(corner2.x, corner1.y, corner2.z);
        m_CornerPoints[1].set(corner2.x, corner2.y, corner2.z);
        m_CornerPoints[2].set(corner2.x, corner2.y, corner1.z);
        m_CornerPoints[3].set(corner2.x, corner1.y, corner1.z);
        m_CornerPoints[4].set(corner1.x, corner1.y, corner2.z);
        m_CornerPoints[5].set(corner1.x, corner2.y, corner2.z);
        m_CornerPoints[6].set(corner1.x, corner2.y, corner1.z);
        m_CornerPoints[7].set(corner1.x, corner1.y, corner1.z);

        m_PickRay.set(eyePos, direction);

        m_PointQuad[0] = m_CornerPoints[5];
        m_PointQuad[1] = m_CornerPoints[1];
        m_PointQuad[2] = m_CornerPoints[0];
        m_PointQuad[3] = m_CornerPoints[4];

        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, distances))
        {

            picked = true;
            distance = distances[0];
            if ((distance >= 0.0) && (distance < nearestDistance))
            {
                nearestDistance = distance;
            }
        }

        m_PointQuad[0] = m_CornerPoints[7];
        m_PointQuad[1] = m_CornerPoints[3];
        m_PointQuad[2] = m_CornerPoints[2];
        m_PointQuad[3] = m_CornerPoints[6];

        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, distances))
        {

            picked = true;
            distance = distances[0];
            if ((distance >= 0.0) && (distance < nearestDistance))
            {
                nearestDistance = distance;
            }
        }

        m_PointQuad[0] = m_CornerPoints[0];
        m_PointQuad[1] = m_CornerPoints[1];
        m_PointQuad[2] = m_CornerPoints[2];
        m_PointQuad[3] = m_CornerPoints[3];

        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, distances))
        {

            picked = true;
            distance = distances[0];
            if ((distance >= 0.0) && (distance < nearestDistance))
            {
                nearestDistance = distance;
            }
        }

        m_PointQuad[0] = m_CornerPoints[5];
        m_PointQuad[1] = m_CornerPoints[4];
        m_PointQuad[2] = m_CornerPoints[7];
        m_PointQuad[3] = m_CornerPoints[6];

        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, distances))
        {

            picked = true;
            distance = distances[0];
            if ((distance >= 0.0) && (distance < nearestDistance))
            {
                nearestDistance = distance;
            }
        }

        m_PointQuad[0] = m_CornerPoints[4];
        m_PointQuad[1] = m_CornerPoints[0];
        m_PointQuad[2] = m_CornerPoints[3];
        m_PointQuad[3] = m_CornerPoints[7];

        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, distances))
        {

            picked = true;
            distance = distances[0];
            if ((distance >= 0.0) && (distance < nearestDistance))
            {
                nearestDistance = distance;
            }
        }

        m_PointQuad[0] = m_CornerPoints[1];
        m_PointQuad[1] = m_CornerPoints[5];
        m_PointQuad[2] = m_CornerPoints[6];
        m_PointQuad[3] = m_CornerPoints[2];

        if (intersectRayAndQuad(m_PickRay, m_PointQuad, 0, distances))
        {

            picked = true;
            distance = distances[0];
            if ((distance >= 0.0) && (distance < nearestDistance))
            {
                nearestDistance = distance;
            }
        }

        if (picked == true)
        {
            return nearestDistance;
        }
        else
        {
            return -1.0;
        }
    }

    /**
     * Method to test if the coordinate axis is picked.
     * 
     * @param eyePos The eye position in virtual world coordinates
     * @param direction The direction vector of the virtual world
     * @param distance Receives the distance to the picked axis, or -1 if none is picked
     * 
     * @return The picked axis or PickedAxis.NONE if none is picked
     */
    public PickedAxis isAxisPicked(Point3d eyePos, Vector3d direction, double[] distance)
    {

        // Picking an axis starts a new drag, so the accumulated translation restarts at zero.
        m_TotalLengthFromStart = 0d;

        boolean picked = false;

        double[] distancesX = new double[1];
        double[] distancesY = new double[1];
        double[] distancesZ = new double[1];

        PickedAxis pickedCone = PickedAxis.NONE;

        double nearestDistance = Double.MAX_VALUE;

        double offset = 1.29;

        // Transforms the eye position and direction to the same coord system as coordinate shape is.
        m_EyePos.set(eyePos);
        m_Direction.set(direction);

        m_TmpTfx.set(getControlMatrixInWorld(true));

        // Scale is removed from the frame and applied to the cone dimensions instead, keeping the
        // pick ray unscaled. Offset 1.29 is where the cones start along each axis in unscaled
        // units.
        m_TmpTfx.setScale(1.0);
        m_TmpTfx.invert();
        m_TmpTfx.transform(m_EyePos);
        m_TmpTfx.transform(m_Direction);

        m_PickRay.set(m_EyePos, m_Direction);

        Point3d[] triangle = new Point3d[3];

        for (int i = 0; i < triangle.length; i++)
        {
            triangle[i] = new Point3d();
        }

        double scale = m_ControlFrame.getScale();

        offset *= scale;

        double cylLength = CONTROL_CONE_LENGTH * scale;
        double cylRadius = CONTROL_CONE_RADIUS * scale;

        // Each cone is approximated by four triangles from the corners of its base square to the
        // tip. Only the nearest non-negative hit chooses the axis.
        triangle[0].set(offset, cylRadius, cylRadius);
        triangle[1].set(cylLength + offset, 0d, 0d);
        triangle[2].set(offset, -cylRadius, cylRadius);

        if (intersectRayAndTriangle(m_PickRay, triangle, 0, distancesX))
        {

            picked = true;
            if ((distancesX[0] >= 0.0) && (distancesX[0] < nearestDistance))
            {
                nearestDistance = distancesX[0];
                pickedCone = PickedAxis.X_AXIS;
            }
        }

        triangle[0].set(offset, cylRadius, -cylRadius);
        triangle[1].set(cylLength + offset, 0d, 0d);
        triangle[2].set(offset, -cylRadius, -cylRadius);

        if (intersectRayAndTriangle(m_PickRay, triangle, 0, distancesX))
        {

            picked = true;
            if ((distancesX[0] >= 0.0) && (distancesX[0] < nearestDistance))
            {
                nearestDistance = distancesX[0];
                pickedCone = PickedAxis.X_AXIS;
            }
        }

        triangle[0].set(offset, cylRadius, cylRadius);
        triangle[1].set(cylLength + offset, 0d, 0d);
        triangle[2].set(offset, cylRadius, -cylRadius);

        if (intersectRayAndTriangle(m_PickRay, triangle, 0, distancesX))
        {

            picked = true;
            if ((distancesX[0] >= 0.0) && (distancesX[0] < nearestDistance))
            {
                nearestDistance = distancesX[0];
                pickedCone = PickedAxis.X_AXIS;
            }
        }

        triangle[0].set(offset, -cylRadius, cylRadius);
        triangle[1].set(cylLength + offset, 0d, 0d);
        triangle[2].set(offset, -cylRadius, -cylRadius);

        if (intersectRayAndTriangle(m_PickRay, triangle, 0, distancesX))
        {

            picked = true;
            if ((distancesX[0] >= 0.0) && (distancesX[0] < nearestDistance))
            {
                nearestDistance = distancesX[0];
                pickedCone = PickedAxis.X_AXIS;
            }
        }

        triangle[0].set(cylRadius, offset, cylRadius);
        triangle[1].set(0d, cylLength + offset, 0d);
        triangle[2].set(-cylRadius, offset, cylRadius);

        if (intersectRayAndTriangle(m_PickRay, triangle, 0, distancesY))
        {

            picked = true;
            if ((distancesY[0] >= 0.0) && (distancesY[0] < nearestDistance))
            {
                nearestDistance = distancesY[0];
                pickedCone = PickedAxis.Y_AXIS;
            }
        }

        triangle[0].set(cylRadius, offset, -cylRadius);
        triangle[1].set(0d, cylLength + offset, 0d);
        triangle[2].set(-cylRadius, offset, -cylRadius);

        if (intersectRayAndTriangle(m_PickRay, triangle, 0, distancesY))
        {

            picked = true;
            if ((distancesY[0] >= 0.0) && (distancesY[0] < nearestDistance))
            {
                nearestDistance = distancesY[0];
                pickedCone = PickedAxis.Y_AXIS;
            }
        }

        triangle[0].set(cylRadius, offset, cylRadius);
        triangle[1].set(0d, cylLength + offset, 0d);
        triangle[2].set(cylRadius, offset, -cylRadius);

        if (intersectRayAndTriangle(m_PickRay, triangle, 0, distancesY))
        {

            picked = true;
            if ((distancesY[0] >= 0.0) && (distancesY[0] < nearestDistance))
            {
                nearestDistance = distancesY[0];
                pickedCone = PickedAxis.Y_AXIS;
            }
        }

        triangle[0].set(-cylRadius, offset, cylRadius);
        triangle[1].set(0d, cylLength + offset, 0d);
        triangle[2].set(-cylRadius, offset, -cylRadius);

        if (intersectRayAndTriangle(m_PickRay, triangle, 0, distancesY))
        {

            picked = true;
            if ((distancesY[0] >= 0.0) && (distancesY[0] < nearestDistance))
            {
                nearestDistance = distancesY[0];
                pickedCone = PickedAxis.Y_AXIS;
            }
        }

        triangle[0].set(cylRadius, cylRadius, offset);
        triangle[1].set(0d, 0d, cylLength + offset);
        triangle[2].set(cylRadius, -cylRadius, offset);

        if (intersectRayAndTriangle(m_PickRay, triangle, 0, distancesZ))
        {

            picked = true;
            if ((distancesZ[0] >= 0.0) && (distancesZ[0] < nearestDistance))
            {
                nearestDistance = distancesZ[0];
                pickedCone = PickedAxis.Z_AXIS;
            }
        }

        triangle[0].set(-cylRadius, cylRadius, offset);
        triangle[1].set(0d, 0d, cylLength + offset);
        triangle[2].set(-cylRadius, -cylRadius, offset);

        if (intersectRayAndTriangle(m_PickRay, triangle, 0, distancesZ))
        {

            picked = true;
            if ((distancesZ[0] >= 0.0) && (distancesZ[0] < nearestDistance))
            {
                nearestDistance = distancesZ[0];
                pickedCone = PickedAxis.Z_AXIS;
            }
        }

        triangle[0].set(cylRadius, cylRadius, offset);
        triangle[1].set(0d, 0d, cylLength + offset);
        triangle[2].set(-cylRadius, cylRadius, offset);

        if (intersectRayAndTriangle(m_PickRay, triangle, 0, distancesZ))
        {

            picked = true;
            if ((distancesZ[0] >= 0.0) && (distancesZ[0] < nearestDistance))
            {
                nearestDistance = distancesZ[0];
                pickedCone = PickedAxis.Z_AXIS;
            }
        }

        triangle[0].set(cylRadius, -cylRadius, offset);
        triangle[1].set(0d, 0d, cylLength + offset);
        triangle[2].set(-cylRadius, -cylRadius, offset);

        if (intersectRayAndTriangle(m_PickRay, triangle, 0, distancesZ))
        {

            picked = true;
            if ((distancesZ[0] >= 0.0) && (distancesZ[0] < nearestDistance))
            {
                nearestDistance = distancesZ[0];
                pickedCone = PickedAxis.Z_AXIS;
            }
        }

        if (picked == true)
        {
            // The out distance is optional. Null or an empty array are both ignored.
            if (distance != null && distance.length > 0)
            {
                distance[0] = nearestDistance;
            }
            return pickedCone;
        }
        else
        {
            if (distance != null && distance.length > 0)
            {
                distance[0] = -1;
            }
            return PickedAxis.NONE;
        }
    }

    private static boolean intersectRayAndTriangle(PickRay pickRay, Point3d[] triangle, int i, double[] distances)
    {

        // Thin wrappers so that all intersection tests go through one place. Parameter i is the
        // start index within the point array.
        return Intersect.rayAndTriangle(pickRay, triangle, i, distances);
    }

    private static boolean intersectRayAndQuad(PickRay pickRay, Point3d[] quad, int i, double[] distances)
    {

        return Intersect.rayAndQuad(pickRay, quad, i, distances);
    }

    /**
     * Method to get the base shape.
     * 
     * @return The shape itself
     */
    public Shape3D getShape()
    {
        return m_Shape;
    }

    /**
     * Use this method to show or hide any selection shape.
     * 
     * @param show If true, shows the selection shape, else hides it
     */
    public void showSelection(boolean show)
    {
        if (show)
        {
            // Shows or hides the selection switch node. That node is created in init and holds
            // the selection branch group.
            m_SelectionSwitch.setWhichChild(Switch.CHILD_ALL);
        }
        else
        {
            m_SelectionSwitch.setWhichChild(Switch.CHILD_NONE);
        }
    }

    /**
     * Removes all selection branchgroups that contains the selection highlight shape.
     */
    public void removeSelectionShape()
    {
        m_SelectionBG.removeAllChildren();
    }

    /**
     * Sets the highlight selection shape.
     * 
     * @param shape The selection highlight shape to show the object is selected
     */
    public void setSelectionShape(javax.media.j3d.Shape3D shape)
    {

        // Only one highlight shape is kept: any previous one is detached first. It is wrapped in a
        // detachable BranchGroup so that it can be added under the live m_SelectionBG.
        m_SelectionBG.removeAllChildren();

        BranchGroup selectionBG = new BranchGroup();
        selectionBG.setCapability(BranchGroup.ALLOW_DETACH);
        selectionBG.addChild(shape);
        m_SelectionBG.addChild(selectionBG);
    }

    /**
     * Use this method to find out if this object is selected.
     * 
     * @return True if this object has been selected, otherwise false.
     */
    public boolean isSelected()
    {
        return m_Selected;
    }

    /**
     * Use this method to set this object selected or unselected state.
     * 
     * @param selected The new selection state.
     */
    public void setSelected(boolean selected)
    {
        m_Selected = selected;
        if (selected)
        {
            m_BBSwitch.setWhichChild(Switch.CHILD_ALL);
        }
        else
        {
            m_BBSwitch.setWhichChild(Switch.CHILD_NONE);
        }

        // Listeners are iterated over a snapshot, so a listener may add or remove listeners during
        // the callback.
        Object[] o = m_SelectionListeners.toArray();
        for (int i = 0; i < o.length; i++)
        {
            CSSelectionListener sl = (CSSelectionListener) o[i];
            sl.selectionChanged(selected);
        }

        // Refreshes so that a newly selected shape immediately pulls the shared control frame to
        // itself.
        refresh();
    }

    /**
     * Use this method to set this object visible or invisible mode.
     * 
     * @param visible The new visible state.
     */
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            m_Switch.setWhichChild(Switch.CHILD_ALL);
        }
        else
        {
            m_Switch.setWhichChild(Switch.CHILD_NONE);
        }

        Object[] o = m_VisibilityListeners.toArray();
        for (int i = 0; i < o.length; i++)
        {
            CSVisibilityListener vl = (CSVisibilityListener) o[i];
            vl.visibilityChanged(visible);
        }

        refresh();
    }

    /**
     * Use this method to check if this object is visible or invisible.
     * 
     * @return True if this object has been set to visible.
     */
    public boolean isVisible()
    {
        // Any state other than CHILD_ALL counts as hidden.
        return (m_Switch.getWhichChild() == Switch.CHILD_ALL);
    }

    /**
     * Use this method to set the control widget visible or not visible. The widget is shown only when the shapes are
     * movable.
     * 
     * @param show If true, the axis are shown, otherwise not shown
     */
    public static void setShowCoordSys(boolean show)
    {
        // getControlWidget must have been called first, otherwise the switch is null. Child 1 is
        // requested for swing mode, but getControlWidget adds only child 0.
        if (m_Movable && show)
        {
            if (m_ControlMode == ControlMode.AXIS)
            {
                m_ControlWidgetSwitch.setWhichChild(0);
            }
            else
            {
                m_ControlWidgetSwitch.setWhichChild(1);
            }
        }
        else
        {
            m_ControlWidgetSwitch.setWhichChild(Switch.CHILD_NONE);
        }
    }

    /**
     * Method to decide if the shapes are moved with control coordinate system. This should be called to tell
     * whether the application wants to move shapes in 3D or not.
     * 
     * @param moving Tells if the shapes should be moved with controlling coordinate system
     */
    public static void setMovable(boolean moving)
    {
        m_Movable = moving;
    }

    /**
     * Gets the current status of the shapes movement. Returns true if the shapes are movable.
     * 
     * @return Tells if the shapes are movable
     */
    public static boolean getMovable()
    {
        return m_Movable;
    }

    private Shape3D getBBShape(Shape3D shape, java.awt.Color color)
    {

        BoundingBox bb = new BoundingBox(shape.getBounds());
        Point3d lowerPoint = new Point3d();
        Point3d upperPoint = new Point3d();

        bb.getLower(lowerPoint);
        bb.getUpper(upperPoint);

        Appearance appearance = new Appearance();

        LineAttributes lineAttrs = new LineAttributes(1f, LineAttributes.PATTERN_SOLID, false);

        appearance.setColoringAttributes(new ColoringAttributes(new Color3f(color), ColoringAttributes.SHADE_FLAT));
        appearance.setLineAttributes(lineAttrs);

        // 24 points make 12 line segments. Points 0..7 double as the corner table for face
        // picking, and 8..23 add the remaining edges.
        m_BBLinePts = new Point3d[24];

        m_BBLinePts[0] = new Point3d(upperPoint.x, lowerPoint.y, upperPoint.z);
        m_BBLinePts[1] = new Point3d(upperPoint.x, upperPoint.y, upperPoint.z);
        m_BBLinePts[2] = new Point3d(upperPoint.x, upperPoint.y, lowerPoint.z);
        m_BBLinePts[3] = new Point3d(upperPoint.x, lowerPoint.y, lowerPoint.z);
        m_BBLinePts[4] = new Point3d(lowerPoint.x, lowerPoint.y, upperPoint.z);
        m_BBLinePts[5] = new Point3d(lowerPoint.x, upperPoint.y, upperPoint.z);
        m_BBLinePts[6] = new Point3d(lowerPoint.x, upperPoint.y, lowerPoint.z);
        m_BBLinePts[7] = new Point3d(lowerPoint.x, lowerPoint.y, lowerPoint.z);

        m_BBLinePts[8] = new Point3d(upperPoint.x, upperPoint.y, upperPoint.z);
        m_BBLinePts[9] = new Point3d(lowerPoint.x, upperPoint.y, upperPoint.z);

        m_BBLinePts[10] = new Point3d(upperPoint.x, upperPoint.y, lowerPoint.z);
        m_BBLinePts[11] = new Point3d(lowerPoint.x, upperPoint.y, lowerPoint.z);

        m_BBLinePts[12] = new Point3d(upperPoint.x, lowerPoint.y, upperPoint.z);
        m_BBLinePts[13] = new Point3d(lowerPoint.x, lowerPoint.y, upperPoint.z);

        m_BBLinePts[14] = new Point3d(upperPoint.x, lowerPoint.y, lowerPoint.z);
        m_BBLinePts[15] = new Point3d(lowerPoint.x, lowerPoint.y, lowerPoint.z);

        m_BBLinePts[16] = new Point3d(upperPoint.x, upperPoint.y, lowerPoint.z);
        m_BBLinePts[17] = new Point3d(upperPoint.x, upperPoint.y, upperPoint.z);

        m_BBLinePts[18] = new Point3d(upperPoint.x, lowerPoint.y, lowerPoint.z);
        m_BBLinePts[19] = new Point3d(upperPoint.x, lowerPoint.y, upperPoint.z);

        m_BBLinePts[20] = new Point3d(lowerPoint.x, upperPoint.y, lowerPoint.z);
        m_BBLinePts[21] = new Point3d(lowerPoint.x, upperPoint.y, upperPoint.z);

        m_BBLinePts[22] = new Point3d(lowerPoint.x, lowerPoint.y, lowerPoint.z);
        m_BBLinePts[23] = new Point3d(lowerPoint.x, lowerPoint.y, upperPoint.z);

        LineArray lineArray = new LineArray(m_BBLinePts.length, LineArray.COORDINATES);
        lineArray.setCoordinates(0, m_BBLinePts);

        return (new Shape3D(lineArray, appearance));
    }

    /**
     * creates Material for 3D object
     * 
     * @param red
     * The red value of the color
     * @param green
     * The green value of the color
     * @param blue
     * The blue value of the color
     * 
     * @return mat The Material in the requested color
     */
    private static Material getMaterial(float red, float green, float blue)
    {
        Material mat = new Material();

        Color3f objColor = new Color3f(red, green, blue);
        Color color = new Color(red, green, blue).brighter();
        // Ambient is a brighter version of the diffuse color, scaled back to 0..1.
        Color3f ambColor = new Color3f((float) color.getRed() / 255, (float) color.getGreen() / 255, (float) color.getBlue() / 255);
        Color3f specColor = new Color3f(1.0f, 1.0f, 1.0f);

        mat.setShininess(100f / 8);
        mat.setAmbientColor(ambColor);
        mat.setDiffuseColor(objColor);
        mat.setSpecularColor(specColor);
        mat.setCapability(Material.ALLOW_COMPONENT_READ);
        mat.setCapability(Material.ALLOW_COMPONENT_WRITE);

        return mat;
    }

    /**
     * Method to create appearances for the swing control point spheres.
     * 
     * @param red The red color saturation
     * @param green The green color saturation
     * @param blue The blue color saturation
     * 
     * @return The appearance with the parameters set
     */
    private static Appearance createAppearance(float red, float green, float blue)
    {
        Appearance appearance = new Appearance();
        Material material = new Material();

        Color3f ambCol = new Color3f(red, green, blue);
        Color3f emiCol = new Color3f(red, green, blue);
        Color3f objCol = new Color3f(1.0f, 1.0f, 1.0f);

        material.setShininess(100f / 8);
        material.setAmbientColor(ambCol);
        material.setDiffuseColor(emiCol);
        material.setSpecularColor(objCol);
        material.setCapability(Material.ALLOW_COMPONENT_READ);
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);

        appearance.setMaterial(material);

        return appearance;
    }

    public static OrderedGroup getSwingControlShapeGroup()
    {
        // The sphere groups are static and get a new sphere on each call, and the returned group
        // becomes their parent. Repeating the call therefore adds spheres to groups that are
        // already parented.
        m_ControlInWorldTfxGrpBottom.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_ControlInWorldTfxGrpTop.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        Appearance app = createAppearance(0.2f, 0.2f, 0.2f);

        RenderingAttributes ra = new RenderingAttributes();
        // Depth testing is off so that the spheres stay visible through the shape.
        ra.setDepthBufferEnable(false);
        app.setRenderingAttributes(ra);

        Appearance app2 = createAppearance(0.2f, 0.2f, 0.2f);

        RenderingAttributes ra2 = new RenderingAttributes();
        ra2.setDepthBufferEnable(false);
        app2.setRenderingAttributes(ra2);

        m_ControlInWorldTfxGrpBottom.addChild(new Sphere((float) CONTROL_POINT_SIZE, app));
        m_ControlInWorldTfxGrpTop.addChild(new Sphere((float) CONTROL_POINT_SIZE, app2));

        OrderedGroup ctll = new OrderedGroup();

        ctll.addChild(m_ControlInWorldTfxGrpBottom);
        ctll.addChild(m_ControlInWorldTfxGrpTop);

        return ctll;
    }

    /**
     * Returns the control coordinate system as an ordered group. The group contains the axis lines, the axis cones and
     * the rotation arcs.
     * 
     * @return OrderedGroup The group where all coordinate system objects are
     */
    public static OrderedGroup getAxisControlShapeGroup()
    {
        OrderedGroup ctll = new OrderedGroup();

        // Child index order read and write.
        ctll.setCapability(OrderedGroup.ALLOW_CHILD_INDEX_ORDER_READ);
        ctll.setCapability(OrderedGroup.ALLOW_CHILD_INDEX_ORDER_WRITE);
        ctll.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
        ctll.setCapability(OrderedGroup.ALLOW_CHILDREN_READ);
        ctll.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);

        Appearance app = new Appearance();

        app.setMaterial(getMaterial(1.0f, 0.0f, 0.0f));

        RenderingAttributes ra = new RenderingAttributes();
        // All widget parts ignore depth. Their visible overlap comes only from the child order
        // that moveInAxisMode sets.
        ra.setDepthTestFunction(RenderingAttributes.ALWAYS);
        ra.setDepthBufferEnable(false);

        app.setRenderingAttributes(ra);

        boolean antiAliasing = false;
        LineAttributes la = new LineAttributes(1f, LineAttributes.PATTERN_SOLID, antiAliasing);

        app.setColoringAttributes(new ColoringAttributes(new Color3f(1f, 0f, 0f), ColoringAttributes.NICEST));
        app.setLineAttributes(la);

        Point3d[] linePt = new Point3d[2];
        linePt[0] = new Point3d(0.0, 0.0, 0.0);
        linePt[1] = new Point3d(CONTROL_LINE_LENGTH, 0.0, 0.0);

        LineArray lineArray = new LineArray(linePt.length, LineArray.COORDINATES);
        lineArray.setCoordinates(0, linePt);

        Shape3D shape = new Shape3D(lineArray, app);

        Appearance appCyl = new Appearance();

        appCyl.setMaterial(getMaterial(0.0f, 1.0f, 0.0f));
        RenderingAttributes ra2 = new RenderingAttributes();
        ra2.setDepthTestFunction(RenderingAttributes.ALWAYS);
        ra2.setDepthBufferEnable(false);

        appCyl.setRenderingAttributes(ra2);

        LineAttributes la2 = new LineAttributes(1f, LineAttributes.PATTERN_SOLID, antiAliasing);
        appCyl.setColoringAttributes(new ColoringAttributes(new Color3f(0f, 1f, 0f), ColoringAttributes.NICEST));
        appCyl.setLineAttributes(la2);
        Point3d p2[] = new Point3d[2];
        p2[0] = new Point3d(0.0, 0.0, 0.0);
        p2[1] = new Point3d(0.0, CONTROL_LINE_LENGTH, 0.0);

        LineArray lineArray2 = new LineArray(p2.length, LineArray.COORDINATES);
        lineArray2.setCoordinates(0, p2);
        Shape3D shapeCyl = new Shape3D(lineArray2, appCyl);

        Appearance appCyl2 = new Appearance();

        appCyl2.setMaterial(getMaterial(0.0f, 0.0f, 1.0f));
        RenderingAttributes ra3 = new RenderingAttributes();
        ra3.setDepthTestFunction(RenderingAttributes.ALWAYS);
        ra3.setDepthBufferEnable(false);

        appCyl2.setRenderingAttributes(ra3);

        LineAttributes la3 = new LineAttributes(1f, LineAttributes.PATTERN_SOLID, antiAliasing);

        appCyl2.setColoringAttributes(new ColoringAttributes(new Color3f(0f, 0f, 1f), ColoringAttributes.NICEST));
        appCyl2.setLineAttributes(la3);
        Point3d p3[] = new Point3d[2];
        p3[0] = new Point3d(0.0, 0.0, 0.0);
        p3[1] = new Point3d(0.0, 0.0, CONTROL_LINE_LENGTH);

        LineArray lineArray3 = new LineArray(p3.length, LineArray.COORDINATES);
        lineArray3.setCoordinates(0, p3);
        Shape3D shapeCyl2 = new Shape3D(lineArray3, appCyl2);

        Cone cone = new Cone((float) CONTROL_CONE_RADIUS, (float) CONTROL_CONE_LENGTH, app);
        Cone cone2 = new Cone((float) CONTROL_CONE_RADIUS, (float) CONTROL_CONE_LENGTH, appCyl);
        Cone cone3 = new Cone((float) CONTROL_CONE_RADIUS, (float) CONTROL_CONE_LENGTH, appCyl2);
        cone.getShape(Cone.BODY).setName("X");
        cone2.getShape(Cone.BODY).setName("Y");
        cone3.getShape(Cone.BODY).setName("Z");

        // Each cone sits just inside the line end (1.5 - 0.105). Cone defaults to +Y, so X needs
        // rotZ(-90) and Z needs rotX(+90).
        Vector3f geometryOffsetTfx = new Vector3f((float) (CONTROL_LINE_LENGTH - 0.105), 0f, 0f);
        Transform3D tfxCone = new Transform3D();
        tfxCone.rotZ(-90 * Math.PI / 180);
        tfxCone.setTranslation(geometryOffsetTfx);
        TransformGroup ttt = new TransformGroup(tfxCone);
        ttt.addChild(cone);

        Vector3f geometryOffsetTfx2 = new Vector3f(0f, (float) (CONTROL_LINE_LENGTH - 0.105), 0f);
        Transform3D tfxCone2 = new Transform3D();
        tfxCone2.setTranslation(geometryOffsetTfx2);
        TransformGroup ttt2 = new TransformGroup(tfxCone2);
        ttt2.addChild(cone2);

        Vector3f geometryOffsetTfx3 = new Vector3f(0f, 0f, (float) (CONTROL_LINE_LENGTH - 0.105));
        Transform3D tfxCone3 = new Transform3D();
        tfxCone3.rotX(90 * Math.PI / 180);
        tfxCone3.setTranslation(geometryOffsetTfx3);
        TransformGroup ttt3 = new TransformGroup(tfxCone3);
        ttt3.addChild(cone3);

        // Child order matters: pairs (0,1), (2,3) and (4,5) are the X, Y and Z line/cone. The
        // index orders in ORDER_* assume this, with the arcs at 6, 7 and 8.
        ctll.addChild(shape);
        ctll.addChild(ttt);

        ctll.addChild(shapeCyl);
        ctll.addChild(ttt2);

        ctll.addChild(shapeCyl2);
        ctll.addChild(ttt3);

        // Computes the pick box length for the arcs.
        Point3d xArrowTopPnt = new Point3d(1.025, 0.0, 0.0);
        Point3d xArrowRotPnt = new Point3d(xArrowTopPnt);
        Transform3D tfxXPck = new Transform3D();
        tfxXPck.rotZ(Math.toRadians(-10.0));
        tfxXPck.transform(xArrowRotPnt);
        Vector3d upVec = new Vector3d(0.0, 1.0, 0.0);
        Vector3d xPickVec = new Vector3d(xArrowRotPnt.y, -xArrowRotPnt.x, 0.0);
        xPickVec.normalize();
        double aV = (xArrowRotPnt.x - xArrowTopPnt.x) / (upVec.x - xPickVec.x);
        m_PickBoxLength = aV;

        Transform3D tfxCirc = new Transform3D();

        // Adds X/Y/Z arcs to the control coord sys.
        m_CtrlTfxGrpX = new TransformGroup();
        m_CtrlTfxGrpX.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_CtrlTfxGrpX.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_CtrlTfxGrpX.addChild(getCircleShape(1.0f, 0.0f, 0.0f));
        m_CtrlTfxGrpX.addChild(getCircleShapeDotted(1.0f, 0.0f, 0.0f));

        // Arc planes: Z is the base circle, X is rotated by Y90*Z90, and Y by X-90*Z-90.
        // isArcPicked and rotateGimbal must use the same products.
        tfxCirc.mul(ROT_Y90, ROT_Z90);
        TransformGroup ttgX = new TransformGroup(tfxCirc);
        ttgX.addChild(m_CtrlTfxGrpX);
        ctll.addChild(ttgX);

        m_CtrlTfxGrpY = new TransformGroup();
        m_CtrlTfxGrpY.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_CtrlTfxGrpY.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_CtrlTfxGrpY.addChild(getCircleShape(0.0f, 1.0f, 0.0f));
        m_CtrlTfxGrpY.addChild(getCircleShapeDotted(0.0f, 1.0f, 0.0f));

        // Apply rotation to y axis
        tfxCirc.mul(ROT_X_NEG_90, ROT_Z_NEG_90);
        TransformGroup ttgY = new TransformGroup(tfxCirc);
        ttgY.addChild(m_CtrlTfxGrpY);
        ctll.addChild(ttgY);

        m_CtrlTfxGrpZ = new TransformGroup();
        m_CtrlTfxGrpZ.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_CtrlTfxGrpZ.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_CtrlTfxGrpZ.addChild(getCircleShape(0.0f, 0.0f, 1.0f));
        m_CtrlTfxGrpZ.addChild(getCircleShapeDotted(0.0f, 0.0f, 1.0f));
        ctll.addChild(m_CtrlTfxGrpZ);

        // The created group replaces the shared one that moveInAxisMode reorders.
        m_ControlOG = ctll;

        return ctll;
    }

    /**
     * Use this method to get the rotation arc that is picked.
     * 
     * @param eyePos The position of the eye
     * @param direction The direction of the eye
     * @param distance Not used
     * 
     * @return The axis that needs operation or NONE
     */
    public PickedAxis isArcPicked(Point3d eyePos, Vector3d direction, double[] distance)
    {

        boolean picked = false;

        double[] distancesX = new double[1];
        double[] distancesY = new double[1];
        double[] distancesZ = new double[1];

        PickedAxis pickedCone = PickedAxis.NONE;

        double nearestDistance = Double.MAX_VALUE;

        // Half-thickness of each pick box relative to the arc, scaled with the widget and the line
        // length.
        double pointSize = 0.025f;

        Matrix4d controlInWorld = getControlMatrixInWorld(false);

        double scale = m_ControlFrame.getScale();

        Point3d corner1 = new Point3d(-pointSize * scale * CONTROL_LINE_LENGTH, -(m_PickBoxLength / 2.0) * scale * CONTROL_LINE_LENGTH, -pointSize * scale * CONTROL_LINE_LENGTH);
        Point3d corner2 = new Point3d(pointSize * scale * CONTROL_LINE_LENGTH, m_PickBoxLength / 2.0 * scale * CONTROL_LINE_LENGTH, pointSize * scale * CONTROL_LINE_LENGTH);

        Transform3D arcPickTfx = new Transform3D();

        try
        {
            // 19 boxes at 10-degree steps from -90 to +90 deg cover the drawn half arc. Each box
            // is rotated by the current arc angle so that it tracks the arc turned by
            // rotateGimbal.
            for (int i = 0; i < 19; i++)
            {

                // Transforms the eye position and direction to the same coord system as coordinate shape is.
                m_EyePos.set(eyePos);
                m_Direction.set(direction);

                Transform3D offsetTfx = new Transform3D();
                offsetTfx.setTranslation(new Vector3d(scale, 0d, 0d));

                Transform3D arcTfxTmp = new Transform3D();
                arcTfxTmp.rotZ(Math.toRadians(((i * 10) - 90)));

                offsetTfx.mul(arcTfxTmp, offsetTfx);

                arcPickTfx.rotZ(m_ArcZAngle);

                m_TmpTfx.set(controlInWorld);

                m_TmpTfx.setScale(1d);
                m_TmpTfx.mul(arcPickTfx);
                m_TmpTfx.mul(offsetTfx);

                m_TmpTfx.invert();
                m_TmpTfx.transform(m_EyePos);
                m_TmpTfx.transform(m_Direction);

                distancesZ[0] = isBoxPicked(m_EyePos, m_Direction, corner1, corner2);

                if (distancesZ[0] >= 0.0)
                {
                    picked = true;

                    if (distancesZ[0] < nearestDistance)
                    {
                        nearestDistance = distancesZ[0];
                        pickedCone = PickedAxis.Z_AXIS;
                    }

                }
            }

            for (int i = 0; i < 19; i++)
            {

                // Transforms the eye position and direction to the same coord system as coordinate shape is.
                m_EyePos.set(eyePos);
                m_Direction.set(direction);

                Transform3D offsetTfx = new Transform3D();
                offsetTfx.setTranslation(new Vector3d(scale, 0d, 0d));

                Transform3D arcTfxTmp = new Transform3D();
                arcTfxTmp.rotZ(Math.toRadians(((i * 10) - 90)));

                offsetTfx.mul(arcTfxTmp, offsetTfx);

                arcPickTfx.rotZ(m_ArcYAngle);

                m_TmpTfx.set(controlInWorld);

                m_TmpTfx.setScale(1d);
                m_TmpTfx.mul(ROT_X_NEG_90);
                m_TmpTfx.mul(ROT_Z_NEG_90);
                m_TmpTfx.mul(arcPickTfx);
                m_TmpTfx.mul(offsetTfx);

                m_TmpTfx.invert();
                m_TmpTfx.transform(m_EyePos);
                m_TmpTfx.transform(m_Direction);

                m_PickRay.set(m_EyePos, m_Direction);

                distancesY[0] = isBoxPicked(m_EyePos, m_Direction, corner1, corner2);

                if (distancesY[0] >= 0.0)
                {
                    picked = true;

                    if (distancesY[0] < nearestDistance)
                    {
                        nearestDistance = distancesY[0];
                        pickedCone = PickedAxis.Y_AXIS;
                    }

                }

            }

            for (int i = 0; i < 19; i++)
            {

                // Transforms the eye position and direction to the same coord system as coordinate shape is.
                m_EyePos.set(eyePos);
                m_Direction.set(direction);

                Transform3D offsetTfx = new Transform3D();
                offsetTfx.setTranslation(new Vector3d(scale, 0d, 0d));

                Transform3D arcTfxTmp = new Transform3D();
                arcTfxTmp.rotZ(Math.toRadians(((i * 10) - 90)));

                offsetTfx.mul(arcTfxTmp, offsetTfx);

                arcPickTfx.rotZ(m_ArcXAngle);

                m_TmpTfx.set(controlInWorld);

                m_TmpTfx.setScale(1d);
                m_TmpTfx.mul(ROT_Y90);
                m_TmpTfx.mul(ROT_Z90);
                m_TmpTfx.mul(arcPickTfx);
                m_TmpTfx.mul(offsetTfx);

                m_TmpTfx.invert();
                m_TmpTfx.transform(m_EyePos);
                m_TmpTfx.transform(m_Direction);

                m_PickRay.set(m_EyePos, m_Direction);

                distancesX[0] = isBoxPicked(m_EyePos, m_Direction, corner1, corner2);

                if (distancesX[0] >= 0.0)
                {
                    picked = true;

                    if (distancesX[0] < nearestDistance)
                    {
                        nearestDistance = distancesX[0];
                        pickedCone = PickedAxis.X_AXIS;
                    }

                }

            }

        }
        catch (Exception e)
        {
            // Do nothing.
        }

        return pickedCone;

    }

    private static Shape3D getCircleShape(float r, float g, float b)
    {
        // Sets the appearance of the arc line.
        Appearance app = new Appearance();

        LineAttributes la = new LineAttributes(3, LineAttributes.PATTERN_SOLID, false);

        app.setColoringAttributes(new ColoringAttributes(new Color3f(r, g, b), ColoringAttributes.SHADE_FLAT));
        app.setLineAttributes(la);

        RenderingAttributes ra = new RenderingAttributes();
        ra.setDepthBufferEnable(false);

        app.setRenderingAttributes(ra);

        // Half circle as 90 line segments.
        Point3d[] linePt = new Point3d[180];

        Transform3D tfx = new Transform3D();

        Point3d pnt = new Point3d(1.0, 0.0, 0.0);

        // 90 segments of 2 degrees from -90 to +90 deg: the solid half that faces the camera.
        for (int i = 0; i < 90; i++)
        {

            pnt.set(1.0, 0.0, 0.0);
            tfx.rotZ(Math.toRadians((i * 2) - 90));
            tfx.transform(pnt);

            linePt[i * 2] = new Point3d(pnt);

            pnt.set(1.0, 0.0, 0.0);
            tfx.rotZ(Math.toRadians(2 * (i + 1) - 90));
            tfx.transform(pnt);

            linePt[(i * 2) + 1] = new Point3d(pnt);

        }

        LineArray lineArray = new LineArray(linePt.length, LineArray.COORDINATES);
        lineArray.setCoordinates(0, linePt);
        return (new Shape3D(lineArray, app));
    }

    private static Shape3D getCircleShapeDotted(float r, float g, float b)
    {

        // Sets the appearance of the dotted arc line.
        Appearance app = new Appearance();

        LineAttributes la = new LineAttributes(1, LineAttributes.PATTERN_SOLID, true);

        app.setColoringAttributes(new ColoringAttributes(new Color3f(r, g, b), ColoringAttributes.SHADE_FLAT));
        app.setLineAttributes(la);

        RenderingAttributes ra = new RenderingAttributes();
        ra.setDepthBufferEnable(false);

        app.setRenderingAttributes(ra);

        double angle = 270.0;

        Point3d[] linePt = new Point3d[2];

        Transform3D tfx = new Transform3D();

        Point3d pnt = new Point3d(1.0, 0.0, 0.0);

        Shape3D shape = new Shape3D();

        // Adds every third 5 degree segment of the other half circle.
        for (int i = 0; i < 36; i++)
        {

            if (i % 3 == 0)
            {

                pnt.set(1.0, 0.0, 0.0);
                tfx.rotZ(Math.toRadians((i * 5) - angle));
                tfx.transform(pnt);

                linePt[0] = new Point3d(pnt);

                pnt.set(1.0, 0.0, 0.0);
                tfx.rotZ(Math.toRadians(5 * (i + 1) - angle));
                tfx.transform(pnt);

                linePt[1] = new Point3d(pnt);

                LineArray lineArray = new LineArray(linePt.length, LineArray.COORDINATES);
                lineArray.setCoordinates(0, linePt);

                shape.addGeometry(lineArray);
            }

        }

        shape.setAppearance(app);

        return shape;
    }

    private void rotateGimbal()
    {

        // Each arc is turned about its own axis toward the camera. The camera position is
        // expressed in each arc's plane coordinates, and its XY angle becomes the arc rotation.
        Matrix4d controlInWorld = getControlMatrixInWorld(true);

        Matrix4d controlInWOrldInv = new Matrix4d(controlInWorld);
        controlInWOrldInv.invert();

        Transform3D wInZ = new Transform3D(controlInWOrldInv);
        m_CamTfxGrp.getTransform(m_CamTfx);

        m_TmpTfx.setIdentity();
        m_TmpTfx.mul(wInZ);
        m_TmpTfx.mul(m_CamTfx);

        m_TmpTfx.get(m_GimbalMatrix);

        // Rotates the Z circle.
        m_ArcZAngle = setArcTransform(m_GimbalMatrix, m_CtrlTfxGrpZ);

        // Rotates the Y circle.
        m_TmpTfx.mul(ROT_X_NEG_90, ROT_Z_NEG_90);
        m_TmpTfx.invert();
        m_TmpTfx.mul(wInZ);

        // This write to tfx is not read anywhere in this code.
        tfx.set(m_GimbalMatrix);
        m_TmpTfx.mul(m_CamTfx);

        m_TmpTfx.get(m_GimbalMatrix);

        m_ArcYAngle = setArcTransform(m_GimbalMatrix, m_CtrlTfxGrpY);

        // Rotates the X circle.
        m_TmpTfx.mul(ROT_Y90, ROT_Z90);
        m_TmpTfx.invert();
        m_TmpTfx.mul(wInZ);

        tfx.set(m_GimbalMatrix);
        m_TmpTfx.mul(m_CamTfx);

        m_TmpTfx.get(m_GimbalMatrix);

        m_ArcXAngle = setArcTransform(m_GimbalMatrix, m_CtrlTfxGrpX);
    }

    /**
     * Help method to rotate an arc towards the camera.
     * 
     * @param camToIcon Matrix of the camera seen in the arc coordinates
     * @param circle TransformGroup that contains the wanted circle
     * 
     * @return The rotation angle of the arc
     */
    private static double setArcTransform(Matrix4d camToIcon, TransformGroup circle)
    {

        double x = camToIcon.m03;
        double y = camToIcon.m13;
        double angle = 0.0;

        // atan plus quadrant corrections gives the angle of (x,y). x == 0 yields 0. x < 0 with y
        // == 0 also stays 0 instead of pi.
        if (x != 0.0)
        {
            angle = Math.atan(y / x);

            if (x < 0.0 && y > 0.0)
            {
                angle += Math.PI;
            }

            if (x < 0.0 && y < 0.0)
            {
                angle += Math.PI;
            }
        }

        m_RotZ.rotZ(angle);
        circle.setTransform(m_RotZ);

        return angle;
    }

    /**
     * Starts the arc rotation. Should be called when an arc is picked before calling calculateArcIntersection().
     * 
     * @param eye The eye position
     * @param direction The pick direction
     * @param axis The picked axis
     */
    public void lockRotationStart(Point3d eye, Vector3d direction, PickedAxis axis)
    {
        m_PointVec.set(eye);
        m_Direction.set(direction);
        m_TotalAngleFromStart = 0d;

        double d = 0.0;
        Vector3d planeVec = null;

        Matrix4d controlInWorld = this.getControlMatrixInWorld(true);

        if (axis == PickedAxis.X_AXIS)
        {
            m_XVec.set(controlInWorld.m00, controlInWorld.m10, controlInWorld.m20);
            // Rotation plane through the control origin with the axis as normal: n.p + d = 0.
            d = -m_XVec.x * controlInWorld.m03 - m_XVec.y * controlInWorld.m13 - m_XVec.z * controlInWorld.m23;
            planeVec = m_XVec;
        }
        else if (axis == PickedAxis.Y_AXIS)
        {
            m_YVec.set(controlInWorld.m01, controlInWorld.m11, controlInWorld.m21);
            d = -m_YVec.x * controlInWorld.m03 - m_YVec.y * controlInWorld.m13 - m_YVec.z * controlInWorld.m23;
            planeVec = m_YVec;
        }
        else if (axis == PickedAxis.Z_AXIS)
        {
            m_ZVec.set(controlInWorld.m02, controlInWorld.m12, controlInWorld.m22);
            d = -m_ZVec.x * controlInWorld.m03 - m_ZVec.y * controlInWorld.m13 - m_ZVec.z * controlInWorld.m23;
            planeVec = m_ZVec;
        }

        // The return value is ignored. If the ray is parallel to the plane, m_T keeps its previous
        // value.
        rayPlaneIntersection(m_PointVec, direction, planeVec, d, m_T);

        // Sets the hit point on the rotation plane.
        m_HitPos.set(m_PointVec);
        m_HitPos.x += m_Direction.x * m_T[0];
        m_HitPos.y += m_Direction.y * m_T[0];
        m_HitPos.z += m_Direction.z * m_T[0];

        m_RotationStart.x = m_HitPos.x - controlInWorld.m03;
        m_RotationStart.y = m_HitPos.y - controlInWorld.m13;
        m_RotationStart.z = m_HitPos.z - controlInWorld.m23;
        // Reference for incremental angles. calculateArcIntersection advances it every call.
        m_RotationRef.set(m_RotationStart);
    }

    /**
     * Method to rotate the shape around a picked axis by the picked point on the rotation plane.
     * 
     * @param eye The eye position
     * @param direction The pick direction
     * @param axis The rotated axis
     * 
     * @return The total rotation angle since the rotation was started
     */
    public double calculateArcIntersection(Point3d eye, Vector3d direction, PickedAxis axis)
    {
        m_PointVec.set(eye);
        m_Direction.set(direction);

        double d = 0.0;
        Vector3d planeVec = null;

        Matrix4d controlInWorld = this.getControlMatrixInWorld(true);

        if (axis == PickedAxis.X_AXIS)
        {
            m_XVec.set(controlInWorld.m00, controlInWorld.m10, controlInWorld.m20);
            d = -m_XVec.x * controlInWorld.m03 - m_XVec.y * controlInWorld.m13 - m_XVec.z * controlInWorld.m23;
            planeVec = m_XVec;
        }
        else if (axis == PickedAxis.Y_AXIS)
        {
            m_YVec.set(controlInWorld.m01, controlInWorld.m11, controlInWorld.m21);
            d = -m_YVec.x * controlInWorld.m03 - m_YVec.y * controlInWorld.m13 - m_YVec.z * controlInWorld.m23;
            planeVec = m_YVec;
        }
        else if (axis == PickedAxis.Z_AXIS)
        {
            m_ZVec.set(controlInWorld.m02, controlInWorld.m12, controlInWorld.m22);
            d = -m_ZVec.x * controlInWorld.m03 - m_ZVec.y * controlInWorld.m13 - m_ZVec.z * controlInWorld.m23;
            planeVec = m_ZVec;
        }

        rayPlaneIntersection(m_PointVec, direction, planeVec, d, m_T);

        // Sets the hit point on the rotation plane.
        m_HitPos.set(m_PointVec);
        m_HitPos.x += m_Direction.x * m_T[0];
        m_HitPos.y += m_Direction.y * m_T[0];
        m_HitPos.z += m_Direction.z * m_T[0];

        m_RotVector.x = m_HitPos.x - controlInWorld.m03;
        m_RotVector.y = m_HitPos.y - controlInWorld.m13;
        m_RotVector.z = m_HitPos.z - controlInWorld.m23;

        double angle = 0.0;

        // Gets the angle and rotation axis.
        angle = m_RotationRef.angle(m_RotVector);

        m_RotCrossProduct.cross(m_RotationRef, m_RotVector);

        m_RotationRef.set(m_RotVector);

        // Changes the cross product vector to local coord sys.
        m_TmpTfx.set(controlInWorld);
        m_TmpTfx.setScale(1d);
        m_TmpTfx.invert();
        m_TmpTfx.transform(m_RotCrossProduct);

        double direction2 = 1d;

        if (axis == PickedAxis.X_AXIS)
        {
            direction2 = Math.signum(m_RotCrossProduct.x);
            m_TotalAngleFromStart += direction2 * angle;
        }
        else if (axis == PickedAxis.Y_AXIS)
        {
            direction2 = Math.signum(m_RotCrossProduct.y);
            m_TotalAngleFromStart += direction2 * angle;
        }
        else if (axis == PickedAxis.Z_AXIS)
        {
            direction2 = Math.signum(m_RotCrossProduct.z);
            m_TotalAngleFromStart += direction2 * angle;
        }

        // Turns the shape by the increment only, while the return value is the running total since
        // lockRotationStart.
        rotateInAxisMode(axis, direction2 * angle);

        return m_TotalAngleFromStart;
    }

    private boolean rayPlaneIntersection(Vector3d rayPnt, Vector3d rayDir, Vector3d planeVec, double d, double[] t)
    {
        // Ray p0 + t*dir against the plane n.p + d = 0: t = -(n.p0 + d)/(n.dir). Example:
        // n=(0,0,1), d=-5, p0 at origin, dir=(0,0,1) gives t=5.
        double denom = rayDir.dot(planeVec);
        if (denom == 0)
            return false;
        else
        {
            double a = rayPnt.dot(planeVec);
            a += d;
            t[0] = -a / denom;
            return true;
        }
    }

    /**
     * Helper method to recurse and get ControllableShape3Ds from the scene graph. Hidden shapes are included.
     * 
     * @param group The group from where the search is started
     * @param allShapes The list where the shapes are added
     * 
     * @return All ControllableShape3D objects under given group
     */
    public static LinkedList<ControllableShape3D> recurseAllControlledShapes(Group group, LinkedList<ControllableShape3D> allShapes)
    {
        return recurseAllControlledShapes(group, allShapes, true);
    }

    /**
     * Helper method to recurse and get ControllableShape3Ds from the scene graph.
     * 
     * @param group The group from where the search is started
     * @param allShapes The list where the shapes are added
     * @param includeHidden True to include shapes that are hidden as well, false to return only visible ones
     * 
     * @return All ControllableShape3D objects under given group
     */
    public static LinkedList<ControllableShape3D> recurseAllControlledShapes(Group group, LinkedList<ControllableShape3D> allShapes, boolean includeHidden)
    {
        Enumeration<?> e = group.getAllChildren();
        while (e.hasMoreElements())
        {
            Object o = e.nextElement();
            if (o instanceof ControllableShape3D)
            {
                ControllableShape3D csshape = (ControllableShape3D) o;
                // The contains check keeps each shape once even though nested results are merged
                // again. It is linear per lookup, so large graphs cost quadratic time.
                if ((!allShapes.contains(csshape)) && ((includeHidden) || (csshape.isVisible())))
                    allShapes.add(csshape);
            }
            if (o instanceof Group)
            {
                LinkedList<ControllableShape3D> finds = recurseAllControlledShapes((Group) o, allShapes, includeHidden);
                Object[] ff = finds.toArray();
                for (int i = 0; i < ff.length; i++)
                {
                    ControllableShape3D css = (ControllableShape3D) ff[i];
                    if ((allShapes.contains(css) == false) && ((includeHidden) || (css.isVisible())))
                        allShapes.add(css);
                }
            }
        }
        return allShapes;
    }

    /**
     * Get selected or single visible control shape.
     * 
     * @param sceneRoot Scene graph root of the shape
     * 
     * @return The selected or single visible shape3D or null if no selected or single visible shape exists.
     */
    public static ControllableShape3D getSelectedOrOnlyShape(Group sceneRoot)
    {
        ControllableShape3D shape3D = getSelectedControlledShape(sceneRoot);
        if (shape3D == null)
        {
            LinkedList<ControllableShape3D> visibleShapes = new LinkedList<ControllableShape3D>();
            recurseAllControlledShapes(sceneRoot, visibleShapes, false);
            // With no selection, the single visible shape is returned only when it is the only
            // one. Zero or several give null.
            if (visibleShapes.size() == 1)
                shape3D = visibleShapes.getFirst();
            visibleShapes.clear();
            visibleShapes = null;
        }
        return shape3D;
    }

    /**
     * Helper method to get the selected visible ControllableShape3D.
     * 
     * @param group The group from where the search is started
     * 
     * @return The ControllableShape3D that is selected
     */
    public static ControllableShape3D getSelectedControlledShape(Group group)
    {
        return getSelectedControlledShape(group, false);
    }

    /**
     * Helper method to get the selected ControllableShape3D.
     * 
     * @param group The group from where the search is started
     * @param includeHidden True to include shapes that are hidden as well, false to return only visible ones
     * 
     * @return The ControllableShape3D that is selected
     */
    public static ControllableShape3D getSelectedControlledShape(Group group, boolean includeHidden)
    {
        Enumeration<?> e = group.getAllChildren();
        while (e.hasMoreElements())
        {
            Object o = e.nextElement();
            if (o instanceof ControllableShape3D)
            {
                ControllableShape3D csshape = (ControllableShape3D) o;
                if (csshape.isSelected())
                {
                    // A hidden selected shape is skipped and the search continues in the graph.
                    if ((includeHidden) || (csshape.isVisible()))
                        return csshape;
                }
            }
            if (o instanceof Group)
            {
                ControllableShape3D rtnSelectedShape = getSelectedControlledShape((Group) o, includeHidden);
                if (rtnSelectedShape != null)
                    return rtnSelectedShape;
            }
        }
        return null;
    }

    /**
     * Use this method to get the controllable shape that contains the wanted image.
     * 
     * @param group The scene graph object
     * @param imageID The specific image ID
     */
    public static ControllableShape3D getControllableShapeWithImageId(Group group, int imageID)
    {
        Enumeration<?> e = group.getAllChildren();
        while (e.hasMoreElements())
        {
            Object o = e.nextElement();
            if (o instanceof ControllableShape3D)
            {
                ControllableShape3D csshape = (ControllableShape3D) o;
                // Every ControllableShape3D met must carry a SurfaceModel as user data, otherwise
                // the cast throws.
                SurfaceModel model = (SurfaceModel) csshape.getUserData();
                if (model.getSurfaceParams() != null)
                {
                    if (model.getSurfaceParams().getImageID() == imageID)
                        return csshape;
                }
            }
            if (o instanceof Group)
            {
                ControllableShape3D rtnSelectedShape = getControllableShapeWithImageId((Group) o, imageID);
                if (rtnSelectedShape != null)
                    return rtnSelectedShape;
            }
        }
        return null;
    }

    /**
     * Use this method to get only the control widget shape group switch. The widget group can be added to the
     * visualization root group.
     * 
     * @return The control widget switch group
     */
    public static Switch getControlWidget()
    {
        // Each call builds a new widget and replaces the shared frame group, so earlier widgets no
        // longer follow moves. Children are added only to index 0.
        m_ControlWidgetSwitch = new Switch(Switch.CHILD_MASK);
        m_ControlWidgetSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_ControlWidgetSwitch.setWhichChild(Switch.CHILD_NONE);
        m_ControlInWorldTfx = new Transform3D();
        m_TfxGroupControlFrame = new TransformGroup(m_ControlInWorldTfx);
        m_TfxGroupControlFrame.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_OrderedControlGroup = getAxisControlShapeGroup();
        m_TfxGroupControlFrame.addChild(m_OrderedControlGroup);
        m_ControlWidgetSwitch.addChild(m_TfxGroupControlFrame);
        return m_ControlWidgetSwitch;
    }

    /**
     * Use this method to get the name of current object.
     * 
     * @return The name of the object.
     */
    @Override
    public String toString()
    {
        return m_Name;
    }

    /**
     * Attaches another object to this controllable shape.
     * 
     * @param attachedObject The object to attach.
     */
    public void setAttachedObject(Object attachedObject)
    {
        m_AttachedObject = attachedObject;
    }

    /**
     * Returns any attached object or null if nothing is attached.
     * 
     * @return The attached object.
     */
    public Object getAttachedObject()
    {
        return m_AttachedObject;
    }

    /**
     * Add the selection listener.
     * 
     * @param sl The selection listener.
     */
    public void addSelectionListener(CSSelectionListener sl)
    {
        if (m_SelectionListeners.contains(sl) == false)
        {
            m_SelectionListeners.add(sl);
        }
    }

    /**
     * Remove the previously added selection listener.
     * 
     * @param sl The selection listener to remove.
     */
    public void removeSelectionListener(CSSelectionListener sl)
    {
        if (m_SelectionListeners.contains(sl))
            m_SelectionListeners.remove(sl);
    }

    /**
     * Removes all of the selection listeners.
     */
    public void removeAllSelectionListeners()
    {
        m_SelectionListeners.clear();
    }

    /**
     * Add the visibility listener.
     * 
     * @param vl The visibility listener.
     */
    public void addVisibilityListener(CSVisibilityListener vl)
    {
        if (m_VisibilityListeners.contains(vl) == false)
        {
            m_VisibilityListeners.add(vl);
        }
    }

    /**
     * Remove the previously added visibility listener.
     * 
     * @param vl The visibility listener to remove.
     */
    public void removeVisibilityListener(CSVisibilityListener vl)
    {
        if (m_VisibilityListeners.contains(vl))
            m_VisibilityListeners.remove(vl);
    }

    /**
     * Removes all of the visibility listeners.
     */
    public void removeAllVisibilityListeners()
    {
        m_VisibilityListeners.clear();
    }
}
