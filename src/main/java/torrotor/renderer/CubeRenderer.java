package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.universe.SimpleUniverse;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Group;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PickRay;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.uikit.UITools;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.attributes.ChoiceAttr;
import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.CoordAttr;
import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.renderer.attributes.DoubleAttr;
import torrotor.renderer.attributes.IntAttr;
import torrotor.renderer.attributes.PanoramicShapeAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.renderer.attributes.StringAttr;
import torrotor.renderer.attributes.ToggleAttr;
import sellemex.types.RawImage;

public class CubeRenderer
        implements VolRendListener, MouseBehaviorCallback {

    /**
     * Plane indices 0 to 2 select X, Y and Z. ALL_PLANES follows them at 3, so it cannot be
     * confused with a single plane index.
     */
    public static int X_PLANE = 0;
    public static int Y_PLANE = 1;
    public static int Z_PLANE = 2;
    public static int ALL_PLANES = 3;
    final static int POST_AWT_CHANGE = 4;
    /**
     * A factor of 1 keeps off screen output at canvas size.
     */
    private final static int OFF_SCREEN_SCALE = 1;

    boolean timing = false;
    boolean debug = false;

    boolean m_PanoramicAutofocus = false;
    boolean m_Direct3D = false;//to get Direct3D rendering

    String m_SelectedModule = null;

    //volume data
    Volume m_Volume;

    //volume rendering
    Axis2DRenderer m_Axis2DRenderer;

    View view;
    MyMouseTranslate m_MouseTranslate;

    // scene switches
    Switch coordSwitch;
    Switch voiBoxSwitch;
    RxSwitch m_ImplantSwitch;
    Switch m_ExplorerPlaneSwitchX;
    Switch m_ExplorerPlaneSwitchY;
    Switch m_ExplorerPlaneSwitchZ;
    Switch m_ComparePlaneSwitch;
    Switch m_PanoramicPlaneSwitch;
    Switch m_TMJPlaneSwitch;
    RxSwitch m_MeasurementSwitch;
    RxSwitch m_NerveSwitch;
    Switch m_OverlaySwitch;

    RxSwitch m_RegionSwitch;

    public Switch m_STLImportSwitch; //STL surface import

    RxSwitch m_IOScanSwitch;
    RxSwitch m_ToothSwitch;
    RxSwitch m_JawsSwitch;
    RxSwitch m_MarkerSwitch;

    //Panoramic branch
    BranchGroup m_PanoramicBranch;

    //marker spheres transform group array list
    public ArrayList<TransformGroup> m_MarkerSphereTransformGroups;
    //switch for enabling/disabling marker spheres
    RxSwitch m_JawTrackingSphereSwitch;

    //transform group for scaling of the sphere
    public TransformGroup m_SphereTransformGroup;
    //transform group for scaling of the cylinder
    public TransformGroup m_CylinderTransformGroup;
    //transform group for scaling of the box
    public TransformGroup m_BoxTransformGroup;

    //appearance for spheres, cylinders and boxes
    Appearance m_SphereAppearance;
    Appearance m_CylinderAppearance;
    Appearance m_BoxAppearance;

    //switches for the planes
    Switch planeSwitch;
    // information about scene lighting
    DirectionalLight m_DirectionalLight;

    //VOI box
    Shape3D m_VoiBoxShape;

    //planes
    PlanarShape m_XPlane;
    PlanarShape m_YPlane;
    PlanarShape m_ZPlane;
    PlanarShape m_CXPlane;
    PlanarShape m_CYPlane;
    PlanarShape m_CZPlane;
    PlanarShape m_SagittalPlane;
    PlanarShape m_AxialPlanePA;
    PlanarShape m_AxialPlaneCA;
    PanoramicShape m_PanoramicPlane;
    PanoramicShape3D m_PanoramicPlane3D;
    CrossSecShape m_CrossSecPlane;
    CrossSecShape m_TangentCrossSecPlane;
    CrossSecShape m_ImplantCentricPlane;
    CrossSecShape m_ImplantCentricTangentPlane;
    PlanarShape m_AxialTMJPlane;

    //Right/Left PA and Cross Planes
    CrossSecShape m_RightPAPlane;
    CrossSecShape m_LeftPAPlane;
    CrossSecShape m_RightCrossPlane;
    CrossSecShape m_LeftCrossPlane;

    TransformGroup objectGroup;
    TransformGroup centerGroup;
    TransformGroup controlWidgetGroup;
    Switch m_ControlWidgetSwitch;
    TransformGroup m_ControlInWorldTfxGrp;

    OrderedGroup m_OrderedControlGroup;
    Vector<ControlledShape3D> m_ControlledImplants = new Vector<ControlledShape3D>();
    ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
    ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;
    /**
     * The anchor starts at (-1, -1), a point outside any canvas pixel.
     */
    Point m_Anchor = new Point(-1, -1);
    boolean m_Controlled = true;

    Group staticAttachGroup;
    Group m_DynamicAttachGroup;

    // rendering canvas and universe
    public Canvas3D canvas;
    SimpleUniverse universe;

    //for offscreenrendering
    OffScreenCanvas3D offScreenCanvas3D;

    // string attributes
    Context m_Context;//info from external module
    StringAttr dataFileAttr;

    public boolean m_ShowXPlane = false;
    public boolean m_ShowYPlane = false;
    public boolean m_ShowZPlane = false;
    public boolean m_ShowCXPlane = false;
    public boolean m_ShowCYPlane = false;
    public boolean m_ShowCZPlane = false;
    public boolean m_ShowSagittalPlane = false;
    public boolean m_ShowAxialPAPlane = false;
    public boolean m_ShowAxialCAPlane = false;
    public boolean m_ShowPanoramicPlane = false;
    public boolean m_ShowCrossSecPlane = false;
    public boolean m_ShowTAPlane = false;

    //PA & Cross Planes
    public boolean m_ShowPARPlane = false;
    public boolean m_ShowPALPlane = false;
    public boolean m_ShowCRPlane = false;
    public boolean m_ShowCLPlane = false;

    // toggle attributes
    ToggleAttr coordSysAttr;
    ToggleAttr voiBoxAttr;
    ToggleAttr perspectiveAttr;
    private boolean m_ShowMeasurements;
    private boolean m_ShowNerves;
    private boolean m_ShowImplants;

    public ToggleAttr pseudoAttr;

    //true = overlays are shown
    public ToggleAttr showOverlaysAttr;

    //true = list of overlays are shown
    public ToggleAttr showOverlayListAttr;

    DoubleAttr transparencyAttr;
    CoordAttr viewPtAttr;
    ChoiceAttr displayAxisAttr;

    IntAttr m_ThresholdAttr;
    IntAttr m_Threshold2Attr;
    IntAttr m_MaxGreyAttr;
    public PlanarShapeAttr m_XPlaneValueAttr;
    public PlanarShapeAttr m_YPlaneValueAttr;
    public PlanarShapeAttr m_ZPlaneValueAttr;
    public PlanarShapeAttr m_CXPlaneValueAttr;
    public PlanarShapeAttr m_CYPlaneValueAttr;
    public PlanarShapeAttr m_CZPlaneValueAttr;
    public PlanarShapeAttr m_SagittalPlaneValueAttr;
    public PlanarShapeAttr m_AxialPAPlaneValueAttr;
    public PlanarShapeAttr m_AxialCAPlaneValueAttr;
    public PanoramicShapeAttr m_PanoramicPlaneValueAttr;
    public CrossSecShapeAttr m_CrossSecPlaneValueAttr;
    public CrossSecShapeAttr m_TangentCrossSecPlaneValueAttr;
    public CrossSecShapeAttr m_ImplantCentricPlaneValueAttr;
    public CrossSecShapeAttr m_ImplantCentricTangentPlaneValueAttr;
    public PlanarShapeAttr m_AxialTMJPlaneValueAttr;

    //Right/Left PA and Cross Planes values
    public CrossSecShapeAttr m_RightPAPlaneValueAttr;
    public CrossSecShapeAttr m_LeftPAPlaneValueAttr;
    public CrossSecShapeAttr m_RightCrossPlaneValueAttr;
    public CrossSecShapeAttr m_LeftCrossPlaneValueAttr;

    //nerve shapes;
    Hashtable<Integer, NerveShape> m_Nerves = new Hashtable<Integer, NerveShape>();

    //implant branches
    Hashtable<Integer, RxBranchGroup> m_ImplantBranches = new Hashtable<Integer, RxBranchGroup>();

    //IOScan branches
    HashMap<Integer, RxBranchGroup> m_IOScanBranches = new HashMap<Integer, RxBranchGroup>();

    //Tooth branches
    HashMap<Integer, RxBranchGroup> m_ToothBranches = new HashMap<Integer, RxBranchGroup>();

    //Region shapes
    HashMap<Integer, RegionShape> m_Regions = new HashMap<Integer, RegionShape>();

    //jaw branches
    Vector<RxBranchGroup> m_JawBranches = new Vector<RxBranchGroup>();
    //jaw marker branches
    Vector<RxBranchGroup> m_JawMarkerBranches = new Vector<RxBranchGroup>();

    //The STL Cache
    Hashtable<String, STLObjectJ3D> m_StlCache = new Hashtable<String, STLObjectJ3D>();
    //The other shape3d Caches
    Hashtable<String, Shape3D> m_Shape3DCache = new Hashtable<String, Shape3D>();

    //image overlays group
    OrderedGroup m_OverlayGroup;


    //branch group for rendering
    BranchGroup m_BranchGroupRendering;
    //transform group for rendering
    TransformGroup m_TfxGroupRendering;
    //transform group for overlays
    TransformGroup m_TfxGroupOverlays;

    // background
    Background m_Background;
    int m_CubeVoxelSize;
    double m_CubePixelSize;

    TransparencyAttributes ta;

    Point m_PreviousMousePoint = null;

    boolean restorePending;
    BranchGroup m_Scene;

    LinkedList<Point> ctrlPnts;
    double m_Rotation;
    double m_Tilt;
    /**
     * A scale of 1.0 means no zoom.
     */
    double m_Scale = 1.0;
    Vector3d m_Trans = new Vector3d(-0.8, 0.0, 0.0);

    /**
     * The texture volume spans 0 to 1 on each axis. This offset recentres it on the origin.
     */
    private static Vector3f m_TextureRenderingOffset = new Vector3f(-0.5f, -0.5f, -0.5f);

    /**
     * Static initializers run in textual order, so the offset field must stay declared above these
     * bounds. The result is the cube from (-0.5, -0.5, -0.5) to (1.0 - 0.5 = 0.5) on each axis.
     */
    private static Point3d m_ControlVolMin = new Point3d(m_TextureRenderingOffset.x, m_TextureRenderingOffset.y, m_TextureRenderingOffset.z);
    private static Point3d m_ControlVolMax = new Point3d(1.0 + m_TextureRenderingOffset.x, 1.0 + m_TextureRenderingOffset.y, 1.0 + m_TextureRenderingOffset.z);

    MouseWheelListener m_MouseWL = null;
    MouseAdapter m_MouseListener = null;
    MouseMotionAdapter m_MouseMotionListener = null;

    private ImageController m_ImageController;
    private ActionController m_ActionController;

    private int m_RendererType;

    public boolean m_CreateImplantControls = true;

    private BoundingSphere m_Bounds;

    private boolean m_IsCephDialog = false;

    //default ARGB color table
    static final int[] defcolors = {-16777216, -16711423, -16645887, -16580095, -16514559, -16448766, -16383230,
            -16317693, -16251901, -16186364, -16120572, -16055036, -15989243, -15923707, -15857914, -15792378,
            -15726586, -15661049, -15595257, -15529720, -15463928, -15398392, -15332599, -15267063, -15201271,
            -15135734, -15069942, -15004405, -14938613, -14873076, -14807284, -14741748, -14675955, -14610419,
            -14544627, -14479090, -14413298, -14347761, -14281969, -14216433, -14150896, -14085104, -14019567,
            -13953775, -13888238, -13822446, -13756910, -13691117, -13625581, -13559789, -13494252, -13428460,
            -13362923, -13297131, -13231595, -13165802, -13100266, -13034473, -12968937, -12903145, -12837608,
            -12771816, -12706279, -12640487, -12574950, -12509158, -12443622, -12377829, -12312293, -12246500,
            -12180708, -12115172, -12049379, -11983843, -11918050, -11852258, -11786722, -11720929, -11655393,
            -11589600, -11524064, -11458272, -11392479, -11326943, -11261150, -11195358, -11129822, -11064029,
            -10998237, -10932700, -10866908, -10801372, -10735579, -10669787, -10604250, -10538458, -10472666,
            -10407129, -10341337, -10275544, -10210008, -10144216, -10078423, -10012887, -9947094, -9881302, -9815766,
            -9749973, -9684181, -9618388, -9552852, -9487060, -9421267, -9355731, -9289938, -9224146, -9158354,
            -9092817, -9027025, -8961232, -8895696, -8829904, -8764111, -8698319, -8632526, -8566990, -8501198,
            -8435405, -8369869, -8304076, -8238284, -8172492, -8106699, -8041163, -7975370, -7909578, -7844042,
            -7777993, -7712457, -7646664, -7580872, -7515336, -7449543, -7383751, -7317958, -7252422, -7186374,
            -7120837, -7055045, -6989252, -6923460, -6857668, -6792131, -6726339, -6660546, -6594754, -6529218,
            -6463169, -6397633, -6331840, -6266048, -6200256, -6134719, -6068671, -6003134, -5937086, -5871550,
            -5805757, -5739965, -5674172, -5608636, -5542588, -5477051, -5411259, -5345466, -5279674, -5213882,
            -5148089, -5082553, -5016504, -4950968, -4885176, -4819383, -4753591, -4687798, -4622006, -4556214,
            -4490421, -4424372, -4358577, -4292784, -4226734, -4160684, -4094889, -4028839, -3963045, -3896739,
            -3830944, -3764894, -3699100, -3633050, -3566999, -3500949, -3434899, -3369105, -3303054, -3237004,
            -3170953, -3105159, -3039108, -2973315, -2907008, -2841213, -2775163, -2709113, -2643062, -2577011,
            -2510961, -2444911, -2378859, -2313065, -2246759, -2180708, -2114913, -2048862, -1982556, -1916761,
            -1850710, -1784659, -1718609, -1652558, -1586507, -1520200, -1454150, -1388355, -1322304, -1255997,
            -1189946, -1123895, -1058101, -991793, -925742, -859691, -793385, -727333, -661282, -595487, -529180,
            -463130, -397078, -331027, -264720, -198669, -132617, -66566, -259};

    public static Canvas3D RenderInitOffScreenCanvas3D = null;

    RawImage m_RawImage;
    /**
     * These are volatile so that a write on one thread is seen by reads on other threads.
     */
    volatile int m_RendererFactor;
    volatile int m_TexFactor;
    double m_SpaceVal;
    int m_MaxZ;

    public CubeRenderer(ImageController imageController, ActionController actionController, int dimension, Canvas3D c, SimpleUniverse u) {

        // m_ActionController is assigned only after the delegated constructor returns. Anything
        // called from that constructor, such as initContext or scene setup, therefore sees it as
        // null.
        this(imageController, dimension, c, u, true);
        this.m_ActionController = actionController;
    }

    public CubeRenderer(ImageController imageController, int dimension, Canvas3D c, SimpleUniverse u, boolean createImplantControls) {

        this.m_ImageController = imageController;
        this.m_RendererType = dimension;

        m_OverlayGroup = new OrderedGroup();

        m_Context = new Context();

        //initialize the canvas and universe
        if (c == null || u == null) {
            GraphicsConfigTemplate3D gct = new GraphicsConfigTemplate3D();
            GraphicsDevice gd = UITools.getCurrentGraphicsDevice();
            GraphicsConfiguration gc = gct.getBestConfiguration(gd.getConfigurations());

            //canvas for offscreen rendering
            canvas = new Canvas3D(gc, true);

            // This is a static field, so the last renderer built without a canvas overwrites it
            // for every instance.
            RenderInitOffScreenCanvas3D = canvas;
            //onscreen canvas for the universe
            Canvas3D c3d = new Canvas3D(gc, false);
            universe = new SimpleUniverse(c3d);
        } else {
            // Caller supplied canvas and universe are used as they are. No off screen canvas is
            // created, and RenderInitOffScreenCanvas3D is left unchanged.
            canvas = c;
            universe = u;
        }

        // This must be set before initContext and scene setup run. Otherwise they would see the
        // field initializer's value of true instead of the caller's choice.
        m_CreateImplantControls = createImplantControls;

        // Context and attributes are initialized before the scene graph is built.
        initContext();

        setupSceneForRayTraceRendering();

    }

    /**
     * Marks this renderer as used by the ceph dialog. The default is false.
     */
    public void setCephDialog(boolean set) {
        m_IsCephDialog = set;
    }

    /**
     * Builds a pick ray through canvas pixel (x, y) in AWT coordinates. perspectiveAttr must be
     * set before this is called, because it is read without a null check. In perspective mode the
     * ray runs from the eye through the pixel. In parallel mode every ray shares one direction, so
     * the origin has to move with the pixel instead.
     */
    private PickRay createPickRay(Canvas3D canvas3D, int x, int y) {
        boolean needToTransformRay = false;

        if (perspectiveAttr.getValue() == false) {
            needToTransformRay = true;
        }

        Point3d origin = new Point3d();
        Point3d endPosition = new Point3d();

        //in the imageplate coordinate system of the canvas
        canvas3D.getCenterEyeInImagePlate(origin);
        canvas3D.getPixelLocationInImagePlate(x, y, endPosition);

        Vector3d direction;

        if (needToTransformRay) {

            // Metres per pixel: the physical screen width divided by the canvas width in pixels.
            // For example, a 0.3 m wide screen and a 1200 px canvas give 0.00025 m per pixel. This
            // mixes screen and canvas widths, so it is only exact when the canvas spans the screen
            // width.
            double pixelSize = canvas3D.getScreen3D().getPhysicalScreenWidth() / canvas3D.getSize().getWidth();

            Transform3D transform = new Transform3D();

            // The view platform transform maps view platform coordinates to the virtual world. Its
            // matrix is copied so that the viewing axis can be read from it below.
            universe.getViewingPlatform().getViewPlatformTransform().getTransform(transform);

            Matrix4d m4d = new Matrix4d();
            transform.get(m4d);

            //work perpendicular to the plane of the screen
            double xScreenCoord = x - canvas3D.getSize().getWidth() / 2.0;
            double yScreenCoord = canvas3D.getSize().getHeight() / 2.0 - y;

            // Shifts the eye origin sideways by the metric offset, so each pixel gets its own
            // parallel ray rather than a ray fanning out from one eye point.
            newOriginFromScreen(origin, xScreenCoord * pixelSize, yScreenCoord * pixelSize);

            // The origin is moved into the virtual world only after the offset is applied, so the
            // offset is measured in image plate units.
            transform.transform(origin);

            //cast along the negative viewing axis of the view platform
            direction = new Vector3d(-m4d.m02, -m4d.m12, -m4d.m22);
        } else {
            // Transform both eye position and end pixel position to world coordinates
            Transform3D transform = new Transform3D();

            // Both points go through the same image plate to world transform, so their difference
            // is a world space direction. The direction is not normalized, and its length is the
            // eye to pixel distance.
            canvas3D.getImagePlateToVworld(transform);
            transform.transform(origin);
            transform.transform(endPosition);

            direction = new Vector3d(endPosition);
            direction.sub(origin);
        }

        return new PickRay(origin, direction);
    }
}
