/*
 * Builds and drives a Java 3D scene around a voxel volume: slicing planes, nerves, implants,
 * scans, teeth, jaws, regions, photo overlays, measurement lines and marker spheres, with each
 * family under its own Switch. The constructor runs initContext to create the attributes and the
 * Volume, then createSceneGraph and the create*BranchGP methods, so the switch and plane fields
 * exist only after construction. Visibility is set through Switch child masks whose bit indices
 * follow the order in which children were added. Camera rotation, tilt, cut and scale are mirrored
 * in the ImageController and applied by changeView, while the update* methods reconcile id-keyed
 * model maps with the branch maps using the scale that setImageParameters derives.
 */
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
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import javax.swing.SwingUtilities;
import torrotor.ui.Vec3;
import java.awt.GraphicsEnvironment;
import javax.media.j3d.Screen3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix3f;
import java.util.BitSet;
import java.util.Enumeration;
import javax.media.j3d.Node;
import torrotor.module.Constant3D;
import torrotor.panoramic.SplineModel;
import java.util.Iterator;
import torrotor.implant.AbutmentModel;
import torrotor.implant.ImplantModel;
import torrotor.implant.OverlayModel;
import torrotor.implant.PlanController;
import torrotor.implant.RotationMatrix;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.RegionModel;
import com.sun.j3d.utils.geometry.GeometryInfo;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import torrotor.surfacescan.ProFaceImageControl;
import sellemex.types.CImage;
import sellemex.types.ProFaceImage;
import sellemex.types.ProFaceImageReader;
import sellemex.typesg.Overlay;
import java.text.DecimalFormat;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.RenderingAttributes;
import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.typesg.AnnotationVertex;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;
import javax.media.j3d.Geometry;

public class CubeRenderer
        implements VolRendListener, MouseBehaviorCallback {

    public static int X_PLANE = 0;
    public static int Y_PLANE = 1;
    public static int Z_PLANE = 2;
    public static int ALL_PLANES = 3;
    final static int POST_AWT_CHANGE = 4;
    private final static int OFF_SCREEN_SCALE = 1;

    boolean timing = false;
    /**
     * When true, hasNoChildrenToDraw prints its result to standard error.
     */
    boolean debug = false;

    /**
     * Chooses which panoramic shape is shown: when true, children 5 and 6 of
     * m_PanoramicPlaneSwitch take the place of child 4.
     */
    boolean m_PanoramicAutofocus = false;
    /**
     * Becomes true in updateAnnotations when the j3d.rend system property equals d3d, ignoring
     * case, and only then are text labels added to measurement branches; this class never sets it
     * back to false.
     */
    boolean m_Direct3D = false;//to get Direct3D rendering

    /**
     * Name compared against measurement branch names in onShowMeasurements; while it is null,
     * every measurement branch is hidden.
     */
    String m_SelectedModule = null;

    //volume data
    Volume m_Volume;

    //volume rendering
    Axis2DRenderer m_Axis2DRenderer;

    View view;
    /**
     * Created in createSceneGraph to move objectGroup; updateViewOperations pushes the stored
     * translation into it.
     */
    MyMouseTranslate m_MouseTranslate;

    // scene switches
    Switch coordSwitch;
    Switch voiBoxSwitch;
    /**
     * The child mask of this switch and of m_IOScanSwitch, read through hasVisibleChildren,
     * decides whether mouse presses and drags act on controlled shapes at all.
     */
    RxSwitch m_ImplantSwitch;
    Switch m_ExplorerPlaneSwitchX;
    Switch m_ExplorerPlaneSwitchY;
    Switch m_ExplorerPlaneSwitchZ;
    Switch m_ComparePlaneSwitch;
    /**
     * Holds ten plane shapes whose child indices are fixed by the add order in
     * createPanoramicPlaneBranchGP; the onShow methods address the shapes by those indices.
     */
    Switch m_PanoramicPlaneSwitch;
    Switch m_TMJPlaneSwitch;
    /**
     * Holds one BranchGroup per module, named with the module name, built by updateAnnotations and
     * filtered by onShowMeasurements.
     */
    RxSwitch m_MeasurementSwitch;
    RxSwitch m_NerveSwitch;
    Switch m_OverlaySwitch;

    /**
     * Shown or hidden as a whole together with the measurements in onShowMeasurements; region
     * branches are named with their id so that removeRegion can find them.
     */
    RxSwitch m_RegionSwitch;

    /**
     * Children 0, 1 and 2 are the sphere, cylinder and box transform groups; the mask starts
     * empty, so all three stay hidden until a caller sets those bits.
     */
    public Switch m_STLImportSwitch; //STL surface import

    /**
     * IO scan branches are stored by the update methods but become children here only through
     * attachIOScans.
     */
    RxSwitch m_IOScanSwitch;
    RxSwitch m_ToothSwitch;
    /**
     * Filled by attachJaws from m_JawBranches; the mask bit of each branch follows its isVisible
     * flag.
     */
    RxSwitch m_JawsSwitch;
    /**
     * Filled by attachJawMarkers from m_JawMarkerBranches, with mask bits taken from each marker's
     * isVisible flag.
     */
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
    /**
     * Parent of the measurement and dynamic content; it is also handed to every
     * ControlledImplant3D.
     */
    TransformGroup centerGroup;
    TransformGroup controlWidgetGroup;
    /**
     * Child 0 is m_ControlInWorldTfxGrp with the axis widgets and child 1 holds the swing widgets;
     * both exist only when m_CreateImplantControls was true while the scene was built.
     */
    Switch m_ControlWidgetSwitch;
    /**
     * Shared by every ControlledImplant3D created here; its transform has write capability, so it
     * can be changed while the scene is live.
     */
    TransformGroup m_ControlInWorldTfxGrp;

    OrderedGroup m_OrderedControlGroup;
    /**
     * Every entry this class adds is a ControlledImplant3D for an implant, IO scan or tooth;
     * abutment controls are attached to the scene but not listed, so picking and selection only
     * see the main shapes.
     */
    Vector<ControlledShape3D> m_ControlledImplants = new Vector<ControlledShape3D>();
    /**
     * Set on each press in axis mode from the last selected shape tested; later drags use it to
     * constrain translation or rotation.
     */
    ControlledShape3D.PickedAxis m_AxisDragDirection = ControlledShape3D.PickedAxis.NONE;
    /**
     * Records which swing control point the last press hit; mouseDragged reads it to choose
     * between rotating the bottom point, rotating the top point and translating.
     */
    ControlledShape3D.PickedControl m_SwingDragPoint = ControlledShape3D.PickedControl.NONE;
    /**
     * Last mouse position; it is reset on each press and after each drag event, so shape drags
     * work with per-event deltas.
     */
    Point m_Anchor = new Point(-1, -1);
    /**
     * Set true while a shift-ctrl drag manipulates shapes and set false on release.
     */
    boolean m_Controlled = true;

    Group staticAttachGroup;
    /**
     * Parent of every content branch added by the two setup methods; clearAttach empties it first,
     * and its write and extend capabilities let branches be added after the scene is compiled or
     * live.
     */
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
    /**
     * Largest of the three volume dimensions from setImageParameters; annotations use it as the z
     * mirror and overlays use half of it for their placement offset.
     */
    int m_CubeVoxelSize;
    /**
     * The textureRatio from setImageParameters; overlays multiply it with half of m_CubeVoxelSize
     * to get their placement offset.
     */
    double m_CubePixelSize;

    TransparencyAttributes ta;

    /**
     * Null after each press, so the first drag event of a gesture produces no rotation or cut
     * change.
     */
    Point m_PreviousMousePoint = null;

    /**
     * While true, updateSwitches returns without touching any switch.
     */
    boolean restorePending;
    BranchGroup m_Scene;

    LinkedList<Point> ctrlPnts;
    /**
     * Rotation about the world z axis in radians; changeView(int) sets it to multiples of 30
     * degrees, and left drags change it by 0.01 radian per pixel.
     */
    double m_Rotation;
    /**
     * Tilt in radians; left drags clamp it to plus or minus 89 degrees.
     */
    double m_Tilt;
    /**
     * Zoom factor; the wheel keeps it within 0.3 to 1.5, and changeView uses it both for the eye
     * distance and as the platform scale.
     */
    double m_Scale = 1.0;
    /**
     * Only x is used, as a cut offset added to the eye distance in changeView; right drags clamp
     * it to -2.0 to -0.8, and -0.8 is also its reset value.
     */
    Vector3d m_Trans = new Vector3d(-0.8, 0.0, 0.0);

    /**
     * Offset that places the unit texture cube at -0.5 to 0.5 on each axis.
     */
    private static Vector3f m_TextureRenderingOffset = new Vector3f(-0.5f, -0.5f, -0.5f);

    /**
     * Static, so every CubeRenderer instance shares and overwrites these bounds before handing
     * them to ControlledShape3D.
     */
    private static Point3d m_ControlVolMin = new Point3d(m_TextureRenderingOffset.x, m_TextureRenderingOffset.y, m_TextureRenderingOffset.z);
    private static Point3d m_ControlVolMax = new Point3d(1.0 + m_TextureRenderingOffset.x, 1.0 + m_TextureRenderingOffset.y, 1.0 + m_TextureRenderingOffset.z);

    /**
     * The three listeners are created only by makeMouseListeners and stay null until it runs.
     */
    MouseWheelListener m_MouseWL = null;
    MouseAdapter m_MouseListener = null;
    MouseMotionAdapter m_MouseMotionListener = null;

    private ImageController m_ImageController;
    private ActionController m_ActionController;

    /**
     * Type 1 selects the axis permutation in createSceneGraph, the caller-given scale in the
     * update methods, and the universe's own view for controlled shapes.
     */
    private int m_RendererType;

    /**
     * Read by createSceneGraph, so it must be set before the scene is built; when false, the
     * control widget switch gets no children.
     */
    public boolean m_CreateImplantControls = true;

    private BoundingSphere m_Bounds;

    /**
     * When true, overlays that are added or updated get transparency 1.0 on their Overlay object.
     */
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

    /**
     * Static: the most recent instance constructed without a canvas stores its off-screen canvas
     * here, replacing any earlier one.
     */
    public static Canvas3D RenderInitOffScreenCanvas3D = null;

    RawImage m_RawImage;
    /**
     * Divisor between volume size and rendered size; volatile, and read by several update methods
     * in the scale factor m_SpaceVal / m_RendererFactor / m_TexFactor.
     */
    volatile int m_RendererFactor;
    /**
     * 1, or 2 when texture mode 2 meets a first dimension above 256 voxels.
     */
    volatile int m_TexFactor;
    /**
     * Reciprocal of the largest reduced dimension divided by m_TexFactor, computed in
     * setImageParameters.
     */
    double m_SpaceVal;
    int m_MaxZ;

    /**
     * Delegates with implant controls enabled and then stores the action controller, so the scene
     * built during delegation runs while m_ActionController is still null; the other constructor
     * leaves it null for good, and the implant updates pass that value on.
     */
    public CubeRenderer(ImageController imageController, ActionController actionController, int dimension, Canvas3D c, SimpleUniverse u) {

        this(imageController, dimension, c, u, true);
        this.m_ActionController = actionController;
    }

    /**
     * The steps run in a fixed order: the overlay group and Context must exist before setup uses
     * them, m_CreateImplantControls must be stored before createSceneGraph reads it, and
     * initContext must come before the scene build because the VOI box and the planes read
     * m_Volume and the plane attributes.
     */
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

            RenderInitOffScreenCanvas3D = canvas;
            //onscreen canvas for the universe
            Canvas3D c3d = new Canvas3D(gc, false);
            universe = new SimpleUniverse(c3d);
        } else {
            canvas = c;
            universe = u;
        }

        m_CreateImplantControls = createImplantControls;

        initContext();

        setupSceneForRayTraceRendering();

    }

    public void setCephDialog(boolean set) {
        m_IsCephDialog = set;
    }

    /**
     * Builds a world-space ray through pixel (x, y). Without perspective the ray is parallel: the
     * eye is shifted within the image plate by the pixel's offset from the canvas centre,
     * transformed by the view platform transform, and cast along the platform's negative z column.
     * With perspective, the eye and the pixel are both taken to world space, and the direction
     * runs from the eye to the pixel.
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

            // Physical screen width divided by the canvas width in pixels; with an 800-pixel
            // canvas, clicking at x = 500 gives an offset of 100 of these units to the right.
            double pixelSize = canvas3D.getScreen3D().getPhysicalScreenWidth() / canvas3D.getSize().getWidth();

            Transform3D transform = new Transform3D();

            universe.getViewingPlatform().getViewPlatformTransform().getTransform(transform);

            Matrix4d m4d = new Matrix4d();
            transform.get(m4d);

            //work perpendicular to the plane of the screen
            double xScreenCoord = x - canvas3D.getSize().getWidth() / 2.0;
            // Screen y grows downward, so it is mirrored to make up positive.
            double yScreenCoord = canvas3D.getSize().getHeight() / 2.0 - y;

            newOriginFromScreen(origin, xScreenCoord * pixelSize, yScreenCoord * pixelSize);

            transform.transform(origin);

            //cast along the negative viewing axis of the view platform
            direction = new Vector3d(-m4d.m02, -m4d.m12, -m4d.m22);
        } else {
            // Transform both eye position and end pixel position to world coordinates
            Transform3D transform = new Transform3D();

            canvas3D.getImagePlateToVworld(transform);
            transform.transform(origin);
            transform.transform(endPosition);

            direction = new Vector3d(endPosition);
            direction.sub(origin);
        }

        return new PickRay(origin, direction);
    }

    /**
     * Moves the eye origin in the image plate by the given metric offsets along the screen's x
     * (right) and y (up) axes.
     */
    private void newOriginFromScreen(Point3d origin, double xOffset, double yOffset) {
        origin.x += xOffset;
        origin.y += yOffset;
    }

	/**
	 * Only creates the three listener objects and stores them in fields; it registers none of them
	 * with a component. All three share the camera and drag state used by changeView and the
	 * controlled shapes.
	 */
	private void makeMouseListeners() {
		// mouse wheel zooms the volume in steps
		m_MouseWL = new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Events from a Canvas3D are kept only when the pointer lies inside this.canvas;
				// the canvas bounds are relative to its parent, so their corner is converted to
				// screen coordinates through the parent before the test.
				if (e.getSource() instanceof Canvas3D) {
					Canvas3D c = (Canvas3D) e.getSource();
					Point p = e.getPoint();
					SwingUtilities.convertPointToScreen(p, e.getComponent());
					Rectangle b = canvas.getBounds();
					Point b1 = new Point(b.x, b.y);
					SwingUtilities.convertPointToScreen(b1,
							canvas.getParent());
					b.x = b1.x;
					b.y = b1.y;

					if (!b.contains(p)) {
						return; // pointer out of active canvas
					}
				}

				// Each notch multiplies the scale, so 1.0 becomes 1.1 one way and 0.99 after one
				// step back, not 1.0.
				if (e.getWheelRotation() > 0) {
					m_Scale *= 1.1;
				} else {
					m_Scale *= 0.9;
				}
				// These limits, together with the cut limits, keep the eye distance in changeView
				// between 0.01 and 1.5.
				if (m_Scale < 0.3) {
					m_Scale = 0.3;
				}
				if (m_Scale > 1.5) {
					m_Scale = 1.5;
				}
				// The controller is updated first so its stored scale matches what changeView
				// applies; refreshing afterwards keeps implant widgets in step with the new view.
				m_ImageController.setRendScale(m_Scale);
				changeView();
				refreshControlledShapes();
			}
		};

		// isInMoveMode is local to this listener and starts true.
		m_MouseListener = new MouseAdapter() {
			boolean isInMoveMode = true;

			@Override
			public void mousePressed(MouseEvent e) {
				// Clearing the previous point makes the first drag event of this gesture a zero
				// step.
				m_PreviousMousePoint = null;
				m_Anchor.x = e.getX();
				m_Anchor.y = e.getY();

				// Picking runs only when the implant or IO scan switch shows something; the tooth
				// switch is not checked here.
				if (!(m_ImplantSwitch.hasVisibleChildren() || m_IOScanSwitch
						.hasVisibleChildren()))
					return;

				ControlledShape3D pickedShape = null;
				PickRay pickRays = createPickRay(canvas, e.getX(), e.getY());
				double[] axisPicked = new double[1];
				double minimalDistanceToShape = Double.MAX_VALUE;
				double previousDistanceToShape = 0.0;
				boolean showPickCursor = false;
				Point3d origin = new Point3d();
				Vector3d direction = new Vector3d();
				pickRays.get(origin, direction);

				// Swing mode: selected shapes are first tested for their control points, then
				// every shape is tested for a bounding-box hit, and the nearest non-negative hit
				// distance wins.
				if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
					// first check if some control point was picked
					for (int i = 0; i < m_ControlledImplants.size(); i++) {
						if (isInMoveMode
								&& m_ControlledImplants.get(i).isSelected()) {
							m_SwingDragPoint = m_ControlledImplants.get(i)
									.isSwingControlPicked(origin, direction);
							if (m_SwingDragPoint != ControlledShape3D.PickedControl.NONE) {
								m_ControlledImplants
										.get(i)
										.setControlPointReference(
												m_SwingDragPoint, e.getX(),
												e.getY());
								showPickCursor = true;
							}
						}
						// A negative distance means the ray missed that box.
						previousDistanceToShape = m_ControlledImplants.get(i)
								.isBoundingBoxPicked(origin, direction);
						if (previousDistanceToShape >= 0
								&& previousDistanceToShape < minimalDistanceToShape) {
							minimalDistanceToShape = previousDistanceToShape;
							pickedShape = m_ControlledImplants.get(i);
						}
					}
				} else {
					for (int i = 0; i < m_ControlledImplants.size(); i++) {
						if (!isInMoveMode) {
							previousDistanceToShape = m_ControlledImplants
									.get(i).isBoundingBoxPicked(origin,
											direction);
							if (previousDistanceToShape >= 0
									&& previousDistanceToShape < minimalDistanceToShape) {
								minimalDistanceToShape = previousDistanceToShape;
								pickedShape = m_ControlledImplants.get(i);
							}
						} else {
							// check if one of the axes was picked
							if (m_ControlledImplants.get(i).isSelected()) {
								ControlledShape3D.PickedAxis temp = m_ControlledImplants.get(i)
										.isAxisPicked(origin, direction,
												axisPicked);
								if (axisPicked[0] >= 0) {
									minimalDistanceToShape = axisPicked[0];
									showPickCursor = true;
								}
								m_AxisDragDirection = temp;
							}
							previousDistanceToShape = m_ControlledImplants
									.get(i).isBoundingBoxPicked(origin,
											direction);
							if (previousDistanceToShape >= 0
									&& previousDistanceToShape < minimalDistanceToShape) {
								minimalDistanceToShape = previousDistanceToShape;
								pickedShape = m_ControlledImplants.get(i);
							}
						}
					}
				}
				// Selection changes only when a shape was hit and no control point or axis was;
				// hitting a handle keeps the current selection so the drag can act on it.
				if (pickedShape != null && !showPickCursor) {
					// turn off all other shapes and select the picked one
					for (int i = 0; i < m_ControlledImplants.size(); i++) {
						m_ControlledImplants.get(i).setSelected(false);
					}
					pickedShape.setSelected(true);
				} else if (!isInMoveMode && pickedShape == null) {
					// clicked on nothing, turn off all
					for (int i = 0; i < m_ControlledImplants.size(); i++) {
						m_ControlledImplants.get(i).setSelected(false);
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (!(m_ImplantSwitch.hasVisibleChildren() || m_IOScanSwitch
						.hasVisibleChildren())) {
					return;
				}
				// After a drag, selected implants recompute their slices once here rather than on
				// every motion event.
				for (int i = 0; i < m_ControlledImplants.size(); i++) {
					if (m_ControlledImplants.get(i).isSelected()
							&& m_ControlledImplants.get(i) instanceof ControlledImplant3D) {
						((ControlledImplant3D) m_ControlledImplants.get(i))
								.updateSlices();
					}

				}

				m_Controlled = false;
			}
		};

		m_MouseMotionListener = new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				double deltaX = 0.0;
				double deltaY = 0.0;

				// With Alt held, the handler only refreshes the widgets; it skips the anchor
				// update and changeView.
				if (e.isAltDown()) {
					refreshControlledShapes();
					return;
				}

				if (e.isShiftDown() && e.isControlDown()) {
					if (m_ImplantSwitch.hasVisibleChildren() || m_IOScanSwitch
							.hasVisibleChildren()) {
						m_Controlled = true;
						// Deltas are taken from the anchor, which is reset after each event:
						// anchor (100, 100) and pointer (110, 95) give xa = -10 and ya = -5; x is
						// cut to a short first.
						short xa = (short) (m_Anchor.x - e.getX());
						double ya = -1 * (m_Anchor.y - e.getY());

						if (ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING) {
							for (int i = 0; i < m_ControlledImplants.size(); i++) {
								if (m_ControlledImplants.get(i) != null
										&& m_ControlledImplants.get(i).isSelected()) {
									// Swing mode: BCP and TCP rotations take the absolute pointer
									// position, while a bounding-box hit translates by the deltas.
									if (m_SwingDragPoint == ControlledShape3D.PickedControl.BCP) {
										m_ControlledImplants.get(i)
												.rotateBottomControlPoint(e.getX(),
														e.getY());
									} else if (m_SwingDragPoint == ControlledShape3D.PickedControl.TCP) {
										m_ControlledImplants.get(i)
												.rotateTopControlPoint(e.getX(),
														e.getY());
									} else if (m_SwingDragPoint == ControlledShape3D.PickedControl.BOUNDING_BOX) {
										m_ControlledImplants.get(i).translateCP(
												(int) xa, (int) ya);
									}
								}
							}
						} else {
							for (int i = 0; i < m_ControlledImplants.size(); i++) {
								if (m_ControlledImplants.get(i) != null
										&& m_ControlledImplants.get(i).isSelected()) {
									// Axis mode: the left button translates and any other button
									// rotates, both along the picked axis.
									if (SwingUtilities.isLeftMouseButton(e)) {
										m_ControlledImplants.get(i)
												.translatePixels((int) xa, (int) ya,
														m_AxisDragDirection);
									} else {
										m_ControlledImplants.get(i).rotatePixels(
												(int) xa, (int) ya,
												m_AxisDragDirection);
									}
								}
							}
						}
					}
				} else {
					// Camera drag: deltas come from the previous event, so a move of 50 pixels to
					// the right lowers the rotation by 0.5 radian.
					if (m_PreviousMousePoint != null) {
						deltaX = e.getX() - m_PreviousMousePoint.getX();
						deltaY = e.getY() - m_PreviousMousePoint.getY();
					}
					m_PreviousMousePoint = e.getPoint();
					// constant pixel rate of rotation and translation does not
					// always make sense

					if (SwingUtilities.isLeftMouseButton(e)) {
						m_Rotation += -deltaX / 100.0;
						m_Tilt += -deltaY / 100.0;
						// Tilt is held below 90 degrees because changeView uses +z as the up
						// vector, which would be parallel to the view direction at a full 90.
						if (m_Tilt > Math.toRadians(89.0)) {
							m_Tilt = Math.toRadians(89.0);
						}
						if (m_Tilt < Math.toRadians(-89.0)) {
							m_Tilt = Math.toRadians(-89.0);
						}
					} else if (SwingUtilities.isRightMouseButton(e)) {
						// A right drag moves the cut: 40 pixels up gives deltaY -40 and lowers
						// m_Trans.x by 0.2, within -2.0 to -0.8.
						m_Trans.x += deltaY / 200.0;
						if (m_Trans.x > -0.8) {
							m_Trans.x = -0.8;
						}
						if (m_Trans.x < -2.0) {
							m_Trans.x = -2.0;
						}
					}
					// Only camera drags write back to the controller; shape drags leave its values
					// unchanged.
					m_ImageController.setRendRotation(m_Rotation);
					m_ImageController.setRendTilt(m_Tilt);
					m_ImageController.setRendCut(m_Trans.x);
				}
				// Both branches end here: the anchor moves to this event and the view is rebuilt.
				m_Anchor.x = e.getX();
				m_Anchor.y = e.getY();
				refreshControlledShapes();
				changeView();
			}
		};
	}

	/**
	 * Called after view changes so the widget shapes follow the camera.
	 */
	public void refreshControlledShapes() {
		for (int i = 0; i < m_ControlledImplants.size(); i++) {
			m_ControlledImplants.get(i).refresh();
		}
	}

	public void resetAxisRenderer() {
		m_Axis2DRenderer.reset();
	}

	/**
	 * Renders the current view through offScreenCanvas3D, which only setupSceneForTextureRendering
	 * creates, at the size of the on-screen canvas; the canvas must be showing, since its screen
	 * location is read first. A canvas of zero width or height yields a 1-by-1 RGB image.
	 */
	public BufferedImage getCanvasImage() {
		Point loc = canvas.getLocationOnScreen();
		offScreenCanvas3D.setOffScreenLocation(loc);

		Dimension dim = canvas.getSize();
		// Level of detail Factor
		int factor = 1;
		dim.width = factor * dim.width;
		dim.height = factor * dim.height;
		if (dim.width > 0 && dim.height > 0) {
			return offScreenCanvas3D.doRender(dim.width, dim.height);
		} else {
			return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		}
	}

	/**
	 * Creates every attribute with its default value. The toggles, transparency, view point and
	 * the three grey-level values are registered in m_Context; the plane attributes are only kept
	 * in fields. The panoramic and cross-section attributes start with null and zero values until
	 * callers fill them. A second call builds fresh attribute objects and resets the existing
	 * Volume instead of creating a new one.
	 */
	void initContext() {
		coordSysAttr = new ToggleAttr("Coord Sys", true);
		m_Context.addAttr(coordSysAttr);
		voiBoxAttr = new ToggleAttr("Volume boundaries", false);
		m_Context.addAttr(voiBoxAttr);
		perspectiveAttr = new ToggleAttr("Perspective", false);
		m_Context.addAttr(perspectiveAttr);

		pseudoAttr = new ToggleAttr("Pseudo", false);
		m_Context.addAttr(pseudoAttr);

		showOverlayListAttr = new ToggleAttr("Show Overlay list", false);
		m_Context.addAttr(showOverlayListAttr);

		m_ShowMeasurements = true;
		m_ShowNerves = true;
		m_ShowImplants = true;
		transparencyAttr = new DoubleAttr("Transparency", 5.0);
		m_Context.addAttr(transparencyAttr);
		viewPtAttr = new CoordAttr("View Pt", new Point3d());
		m_Context.addAttr(viewPtAttr);
		m_ThresholdAttr = new IntAttr("Threshold", 1024);
		m_Context.addAttr(m_ThresholdAttr);
		m_Threshold2Attr = new IntAttr("Threshold2", 2048);
		m_Context.addAttr(m_Threshold2Attr);
		m_MaxGreyAttr = new IntAttr("MaxGreyValue", 255);
		m_Context.addAttr(m_MaxGreyAttr);

		// colors for XYZ planes
		m_XPlaneValueAttr = new PlanarShapeAttr("X Values", new Color(210,
				0, 0, 50), new Vec3(0.5, 0, 1), new Vec3(0, 0, 1), new Vec3(0,
				1, 0));
		m_YPlaneValueAttr = new PlanarShapeAttr("Y Values", new Color(0,
				210, 0, 50), new Vec3(0, 0.5, 1), new Vec3(0, 0, 1), new Vec3(
						1, 0, 0));
		m_ZPlaneValueAttr = new PlanarShapeAttr("Z Values", new Color(30,
				60, 200, 50), new Vec3(0, 0, 0.5), new Vec3(0, 1, 0), new Vec3(
						1, 0, 0));
		m_CXPlaneValueAttr = new PlanarShapeAttr("CX Values", new Color(210,
				0, 0, 50), new Vec3(0.5, 0, 1), new Vec3(0, 0, 1), new Vec3(0,
				1, 0));
		m_CYPlaneValueAttr = new PlanarShapeAttr("CY Values", new Color(0,
				210, 0, 50), new Vec3(0, 0.5, 1), new Vec3(0, 0, 1), new Vec3(
						1, 0, 0));
		m_CZPlaneValueAttr = new PlanarShapeAttr("CZ Values", new Color(30,
				60, 200, 50), new Vec3(0, 0, 0.5), new Vec3(0, 1, 0), new Vec3(
						1, 0, 0));
		m_SagittalPlaneValueAttr = new PlanarShapeAttr("Sagittal Values",
				new Color(210, 0, 0, 50), new Vec3(0.5, 0, 1), new Vec3(0, 0,
						1), new Vec3(0, 1, 0));
		m_AxialPAPlaneValueAttr = new PlanarShapeAttr("Axial Values PA",
				new Color(30, 60, 200, 50), new Vec3(0, 0, 0.5),
				new Vec3(0, 1, 0), new Vec3(1, 0, 0));
		m_AxialCAPlaneValueAttr = new PlanarShapeAttr("Axial Values CA",
				new Color(30, 60, 200, 50), new Vec3(0, 0, 0.5),
				new Vec3(0, 1, 0), new Vec3(1, 0, 0));
		m_PanoramicPlaneValueAttr = new PanoramicShapeAttr("Panoramic Values",
				new Color(0, 210, 0, 50), null, 0, 0, 0.0);
		m_CrossSecPlaneValueAttr = new CrossSecShapeAttr("Cross Sec Values",
				new Color(210, 0, 0, 50), null, 0.0, 0, 0, 0.0);
		m_TangentCrossSecPlaneValueAttr = new CrossSecShapeAttr(
				"Tangent Cross Sec Values", new Color(255, 0, 255, 50), null,
				0.0, 0, 0, 0.0);
		m_ImplantCentricPlaneValueAttr = new CrossSecShapeAttr(
				"Implant centric Values", new Color(210, 0, 0, 50), null, 0.0,
				0, 0, 0.0);
		m_ImplantCentricTangentPlaneValueAttr = new CrossSecShapeAttr(
				"Implant centric tangent Values", new Color(0, 204, 255, 50),
				null, 0.0, 0, 0, 0.0);
		m_AxialTMJPlaneValueAttr = new PlanarShapeAttr("Axial TMJ Values",
				new Color(30, 60, 200, 50), new Vec3(0, 0, 0.5),
				new Vec3(0, 1, 0), new Vec3(1, 0, 0));
		m_RightPAPlaneValueAttr = new CrossSecShapeAttr("Right PA Values",
				new Color(0, 210, 0, 50), null, 0.0, 0, 0, 0.0);
		m_LeftPAPlaneValueAttr = new CrossSecShapeAttr("Left PA Values",
				new Color(0, 210, 0, 50), null, 0.0, 0, 0, 0.0);
		m_RightCrossPlaneValueAttr = new CrossSecShapeAttr(
				"Right Cross Values", new Color(210, 0, 0, 50), null, 0.0, 0,
				0, 0.0);
		m_LeftCrossPlaneValueAttr = new CrossSecShapeAttr("Left Cross Values",
				new Color(210, 0, 0, 50), null, 0.0, 0, 0, 0.0);
		// Installs the default colour table into the context.
		m_Context.setColorLookupTable(defcolors);


		// The first call creates the Volume on m_Context; later calls keep the same Volume object
		// and reset its data.
		if (m_Volume != null) {
			if (m_Volume.hasData()) {
			}
			m_Volume.resetData();
		} else {
			m_Volume = new Volume(m_Context);
		}
	}

	public Axis2DRenderer getAxis2DRenderer() {
		return m_Axis2DRenderer;
	}

	public Volume getVolume() {
		return m_Volume;
	}

	public Context getContext() {
		return m_Context;
	}

    /**
     * Set up a scene graph that performs ray-traced rendering
     */
    void setupSceneForRayTraceRendering() {
        // Builds the graph but does not add it to the universe; ALLOW_DETACH lets a caller attach
        // it and later detach it. createSceneGraph must come first, since it creates the attach
        // groups that clearAttach and the following addChild calls use.
        m_Scene = createSceneGraph();
        m_Scene.setCapability(BranchGroup.ALLOW_DETACH);

        clearAttach();

        // add static tree - root nodes only (no children)
        OrderedGroup group = new OrderedGroup();

        // Dynamic content is added before the plane group; the STL import and marker sphere
        // branches exist only in this setup.
        m_DynamicAttachGroup.addChild(createNerveBranchGP());
        m_DynamicAttachGroup.addChild(createImplantBranchGP());
        m_DynamicAttachGroup.addChild(createIOScanBranchGP());
        m_DynamicAttachGroup.addChild(createToothBranchGP());
        m_DynamicAttachGroup.addChild(createJawBranchGP());
        m_DynamicAttachGroup.addChild(createMarkerBranchGP());
        m_DynamicAttachGroup.addChild(createRegionBranchGP());
        m_DynamicAttachGroup.addChild(createSTLImportBranchGP());
        m_DynamicAttachGroup.addChild(createOverlayBranchGP());
        m_DynamicAttachGroup.addChild(createMarkerSphereBranchGP());

        // Ensure that the overlay group's children are not compiled into one
        // Shape3D leaf node.
        m_OverlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        m_OverlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        m_OverlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);

        Transform3D t = new Transform3D();
        // The permutation maps (x, y, z) to (y, z, x), and its inverse maps (x, y, z) to (z, x,
        // y). For renderer type 1, createSceneGraph puts the uninverted matrix on RotationGroup
        // above this branch, so a child point (1, 2, 3) becomes (3, 1, 2) here and (1, 2, 3) again
        // after RotationGroup. For other types RotationGroup has no rotation, so only the inverse
        // applies.
        Matrix3d m = new Matrix3d(0, 1, 0, 0, 0, 1, 1, 0, 0);
        m.invert();
        t.set(m);
        m_TfxGroupRendering = new TransformGroup(t);
        m_BranchGroupRendering = new BranchGroup();
        m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        // getOverlayGroup hands the children of m_BranchGroupRendering to callers, so the group
        // needs add, remove and read rights while live.
        m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_DETACH);
        m_TfxGroupRendering.addChild(m_BranchGroupRendering);
        m_OverlayGroup.addChild(m_TfxGroupRendering);

        m_DynamicAttachGroup.addChild(m_OverlayGroup);
        // The planes go into an OrderedGroup, which draws its children in index order: explorer,
        // panoramic, TMJ, compare.
        group.addChild(createExplorerPlaneBranchGP());
        group.addChild(createPanoramicPlaneBranchGP());
        group.addChild(createTMJPlaneBranchGP());
        group.addChild(createComparePlaneBranchGP());
        m_DynamicAttachGroup.addChild(group);

        // With no controlled shapes yet, these calls only leave the control widget hidden.
        setSwingControlMode();
        showImplantSwingControl();
    }

    /**
     * Set up a scene that performs texture-based rendering
     */
    void setupSceneForTextureRendering() {
        // Compiles the scene and adds it to the universe before the content branches are attached;
        // the attach groups carry extend and write rights, so branches can still be added after
        // the graph is live. Parallel projection and geometry transparency sorting apply to every
        // canvas of the view, including the off-screen one created here.
        m_Scene = createSceneGraph();
        m_Scene.compile();

        universe.getViewingPlatform().setNominalViewingTransform();
        createOffScreenCanvas(canvas);
        universe.addBranchGraph(m_Scene);
        // this.view is assigned only here; updateImplants and updateSurfaceOverlays read it for
        // renderer types other than 1, so this setup must run before them.
        view = universe.getViewer().getView();
        view.setProjectionPolicy(View.PARALLEL_PROJECTION);
        view.setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);

        canvas.setDoubleBufferEnable(true);

        clearAttach();

        // add static tree - root nodes only (no children)
        m_DynamicAttachGroup.addChild(createExplorerPlaneBranchGP());
        m_DynamicAttachGroup.addChild(createPanoramicPlaneBranchGP());
        m_DynamicAttachGroup.addChild(createTMJPlaneBranchGP());
        m_DynamicAttachGroup.addChild(createComparePlaneBranchGP());
        m_DynamicAttachGroup.addChild(createNerveBranchGP());
        m_DynamicAttachGroup.addChild(createImplantBranchGP());
        m_DynamicAttachGroup.addChild(createIOScanBranchGP());
        m_DynamicAttachGroup.addChild(createToothBranchGP());
        m_DynamicAttachGroup.addChild(createJawBranchGP());
        m_DynamicAttachGroup.addChild(createMarkerBranchGP());
        m_DynamicAttachGroup.addChild(createRegionBranchGP());

        // Ensure that the overlay group's children are not compiled into one
        // Shape3D leaf node.
        m_OverlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        m_OverlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        m_OverlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);

        // Overlays hang under m_TfxGroupOverlays, and the rendering branch sits under
        // m_TfxGroupRendering inside it; setRawImage gives the two groups reciprocal scales, so
        // they cancel for the rendering branch.
        BranchGroup bg = new BranchGroup();
        Transform3D t = new Transform3D();
        t.setScale(1.0);
        m_TfxGroupOverlays = new TransformGroup(t);
        m_TfxGroupOverlays.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_TfxGroupOverlays.addChild(m_OverlayGroup);
        bg.addChild(m_TfxGroupOverlays);
        m_DynamicAttachGroup.addChild(bg);

        // Create the Rendering BranchGroup.
        m_BranchGroupRendering = new BranchGroup();
        t = new Transform3D();
        t.setScale(1.0);
        m_TfxGroupRendering = new TransformGroup(t);
        m_TfxGroupRendering.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_TfxGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        m_TfxGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        m_TfxGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        m_BranchGroupRendering.addChild(m_TfxGroupRendering);
        m_OverlayGroup.addChild(m_BranchGroupRendering);

        // m_Axis2DRenderer must already be assigned when this runs.
        m_Axis2DRenderer.attach(m_TfxGroupRendering);

        setSwingControlMode();
        showImplantSwingControl();
    }

    public BranchGroup getScene() {
        return m_Scene;
    }

    /**
     * Returns the rendering branch that hangs inside m_OverlayGroup, not m_OverlayGroup itself.
     */
    public BranchGroup getOverlayGroup() {
        return m_BranchGroupRendering;
    }

    /**
     * Creates the off-screen canvas from the default screen device, copies the pixel size and
     * physical size from the given canvas's screen, and adds the canvas to the universe's view so
     * it renders the same scene; the multiplications by 1 leave the copied sizes unchanged.
     */
    private OffScreenCanvas3D createOffScreenCanvas(Canvas3D canvas3D) {
        GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
        gct3d.setDoubleBuffer(GraphicsConfigTemplate3D.UNNECESSARY);

        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();
        GraphicsConfiguration gc = device.getBestConfiguration(gct3d);
        offScreenCanvas3D = new OffScreenCanvas3D(gc, true);

        // give offscreen canvas the same size as your canvas
        Screen3D sOn = canvas3D.getScreen3D(); // ON screen
        Screen3D sOff = offScreenCanvas3D.getScreen3D(); // OFF screen
        Dimension dim = sOn.getSize();
        dim.width *= 1;
        dim.height *= 1;
        sOff.setSize(dim);
        sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth() * 1);
        sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight() * 1);

        universe.getViewer().getView().addCanvas3D(offScreenCanvas3D);

        return offScreenCanvas3D;
    }

    /**
     * Sets one of eight preset orientations from three bits. Bit 2 picks the side (set gives -90
     * degrees, clear gives +90), bit 1 set brings the rotation 30 degrees toward zero while clear
     * pushes it 30 degrees away, and bit 4 tilts by +30 or -30 degrees. For 7 the rotation is -60
     * degrees and the tilt +30, stored as about -1.047 and 0.524 radian; higher bits are ignored.
     */
    public void changeView(int viewDirection) {
        double rotationDegrees = 0.0;
        double tiltDegrees = 0.0;

        if ((viewDirection & 2) != 0) {
            rotationDegrees = -90.0;
            if ((viewDirection & 1) != 0) {
                rotationDegrees += 30.0;
            } else {
                rotationDegrees += -30.0;
            }
        } else {
            rotationDegrees = 90.0;
            if ((viewDirection & 1) != 0) {
                rotationDegrees += -30.0;
            } else {
                rotationDegrees += 30.0;
            }
        }

        if ((viewDirection & 4) != 0) {
            tiltDegrees += 30.0;
        } else {
            tiltDegrees += -30.0;
        }

        m_Rotation = rotationDegrees * Math.PI / 180.0;
        m_Tilt = tiltDegrees * Math.PI / 180.0;

        m_ImageController.setRendRotation(m_Rotation);
        m_ImageController.setRendTilt(m_Tilt);

        changeView();

    }

    /**
     * Pulls rotation, tilt, cut, scale and translation from the ImageController into this
     * renderer, the mouse behavior and the controllable volume, then rebuilds the view; it is the
     * reverse direction of the write-backs done by the mouse handlers.
     */
    public void updateViewOperations() {
        m_Rotation = m_ImageController.getRendRotation();
        m_Tilt = m_ImageController.getRendTilt();
        double newYcut = m_ImageController.getRendCut();
        m_Trans.x = newYcut;

        m_Scale = m_ImageController.getRendScale();
        Vector3d sc = m_ImageController.getRendTranslation();
        m_MouseTranslate.setTranslation(sc);
        updateControllableVolume(sc);

        changeView();
    }

    /**
     * Stores the translation in the controller and recomputes the controllable volume; changeView
     * is not called here, so the view itself does not move.
     */
    public void setTranslation(Vector3d sc) {
        m_ImageController.setRendTranslation(sc);
        updateControllableVolume(sc);
    }

    /**
     * The control volume is the texture cube shifted by half the translation and then doubled,
     * which equals the cube from -1 to 1 moved by sc. For sc = (0.2, 0, 0), x runs from (-0.5 +
     * 0.1) * 2 = -0.8 to (0.5 + 0.1) * 2 = 1.2. The static points are reset first, so repeated
     * calls do not accumulate.
     */
    private void updateControllableVolume(Vector3d sc) {
        double minAbsValue = 2.0;
        m_ControlVolMin.set(m_TextureRenderingOffset.x, m_TextureRenderingOffset.y, m_TextureRenderingOffset.z);
        m_ControlVolMax.set(1.0 + m_TextureRenderingOffset.x, 1.0 + m_TextureRenderingOffset.y, 1.0 + m_TextureRenderingOffset.z);
        m_ControlVolMin.x += sc.x / 2.0;
        m_ControlVolMin.y += sc.y / 2.0;
        m_ControlVolMin.z += sc.z / 2.0;
        m_ControlVolMax.x += sc.x / 2.0;
        m_ControlVolMax.y += sc.y / 2.0;
        m_ControlVolMax.z += sc.z / 2.0;
        m_ControlVolMin.scale(minAbsValue);
        m_ControlVolMax.scale(minAbsValue);
        ControlledShape3D.setControllableVolume(m_ControlVolMin, m_ControlVolMax);
    }

    /**
     * The background received colour write capability in createSceneGraph, which lets this method
     * switch colours on a live scene.
     */
    public void onQuickshot(boolean white) {
        if (white) {
            m_Background.setColor(new Color3f(Color.WHITE));
        } else {
            m_Background.setColor(new Color3f(Color.BLACK));
        }
    }

    /**
     * The eye distance is 2 plus a term from cut and zoom: with the defaults -0.8 and 1.0 the term
     * is -0.8 + (100 - 90) * 0.005 = -0.75, giving a distance of 1.25. The clamp at -1.99 keeps
     * the eye at least 0.01 from the origin, as at cut -2.0 with zoom 0.3, where the term would be
     * -2.3.
     */
    public void changeView() {
        double scale = m_Trans.x + (100.0 * m_Scale - 30.0 - 60.0) * 0.005;
        if (scale <= -1.99) {
            scale = -1.99;
        }
        Point3d position = new Point3d(2.0 + scale, 0.0, 0.0);

        // Tilt the view
        Transform3D tiltTfx = new Transform3D();
        // The eye starts on +x, is tilted about y and then rotated about z, so tilt lifts it out
        // of the xy plane (positive tilt toward -z) and rotation turns it around the z axis.
        tiltTfx.rotY(m_Tilt);
        tiltTfx.transform(position, position);

        // Rotate it about the z-axis.
        Transform3D rot = new Transform3D();
        rot.rotZ(m_Rotation);
        rot.transform(position, position);

        // Set the new viewing transform.
        Transform3D viewTransform = new Transform3D();
        // lookAt yields the world-to-eye transform; inverting it gives the eye-to-world transform
        // the view platform expects, and the zoom is then applied as its scale.
        viewTransform.lookAt(position, new Point3d(0.0, 0.0, 0.0), new Vector3d(0.0, 0.0, 1.0));
        viewTransform.invert();
        viewTransform.setScale(m_Scale);

        // Update the light direction. It must match the view direction
        Matrix3f myRot = new Matrix3f();
        Vector3f lightDir = new Vector3f();
        viewTransform.get(myRot);
        // The third column of the platform rotation points from the scene to the eye; negating it
        // makes the light shine along the viewing direction, which requires the light's direction
        // write capability.
        myRot.getColumn(2, lightDir);
        lightDir.negate();
        m_DirectionalLight.setDirection(lightDir);
        universe.getViewingPlatform().getViewPlatformTransform().setTransform(viewTransform);
    }

    /**
     * Derives the scale factors used by the update methods. Each size is divided by
     * newRendererFactor in integer arithmetic before conversion, so 401 / 2 gives 200, and a
     * factor of 0 throws ArithmeticException. For sizes 512, 512 and 400 with factor 2 and mode 0,
     * m_SpaceVal is 1/256 and m_MaxZ is 200; with mode 2, factor 1 and a first size of 512,
     * m_TexFactor becomes 2 and m_SpaceVal is 1/(512 / 2) = 1/256.
     */
    public void setImageParameters(int size0, int size1, int size2, int newRendererFactor, int gpuTextureMode, double textureRatio) {
        m_CubeVoxelSize = Math.max(size0, Math.max(size1, size2));
        m_CubePixelSize = textureRatio;
        m_RendererFactor = newRendererFactor;
        // In mode 2, a first dimension above 256 halves the texture and forces the stored renderer
        // factor to 1, while the sizes below are still divided by the argument.
        switch (gpuTextureMode) {
            case 2:
                if (size0 > 256) {
                    m_TexFactor = 2;
                    m_RendererFactor = 1;
                } else {
                    m_TexFactor = 1;
                }
                break;
            default:
                m_TexFactor = 1;
        }

        double sx = size0 / newRendererFactor;
        double sy = size1 / newRendererFactor;
        double sz = size2 / newRendererFactor;
        m_SpaceVal = sx;
        if (sy > m_SpaceVal) {
            m_SpaceVal = sy;
        }
        if (sz > m_SpaceVal) {
            m_SpaceVal = sz;
        }
        m_SpaceVal = 1.0 / (Math.floor(m_SpaceVal) / m_TexFactor);
        m_MaxZ = (int) Math.floor(sz);
    }

    /**
     * Loads a new image: every axis and texture load flag is cleared and the textures are dropped
     * so the axis renderer reloads them. rawImage must not be null, because the lines after the
     * first check dereference it. Afterwards the two transform groups get reciprocal scales, the
     * control volume is reset to the untranslated cube, and the switches and explorer planes are
     * refreshed.
     */
    public void setRawImage(RawImage rawImage, int newRendererFactor, int newTextureSize, double textureRatio) {
        if (rawImage != null && m_Axis2DRenderer.m_First > 1) {
            m_Axis2DRenderer.m_First = 1;
        }

        m_Axis2DRenderer.m_XAxisLoaded = false;
        m_Axis2DRenderer.m_YAxisLoaded = false;
        m_Axis2DRenderer.m_ZAxisLoaded = false;
        m_Axis2DRenderer.m_TextureVolume.m_XTexLoaded = false;
        m_Axis2DRenderer.m_TextureVolume.m_YTexLoaded = false;
        m_Axis2DRenderer.m_TextureVolume.m_ZTexLoaded = false;
        m_Axis2DRenderer.m_TextureVolume.xTextures = null;
        m_Axis2DRenderer.m_TextureVolume.yTextures = null;
        m_Axis2DRenderer.m_TextureVolume.zTextures = null;

        m_MaxGreyAttr.set(rawImage.getMaxValue());

        m_Context.initialize();

        m_Volume.setRawData(rawImage.getData16(), rawImage.getHeight(), rawImage.getWidth(), rawImage.getNumFrames(), newRendererFactor, newTextureSize);
        m_RawImage = rawImage;
        m_RendererFactor = newRendererFactor;
        m_Axis2DRenderer.reloadNeeded = true;

        // Update the rendering transform group with a new scale component.
        Transform3D tfx = new Transform3D();
        // For 256 frames and ratio 0.01 the rendering scale is 2.56 and the overlay scale 1/2.56,
        // so content in the rendering branch ends up at scale 1 while other children of the
        // overlay group are shrunk.
        tfx.setScale(rawImage.getNumFrames() * textureRatio);
        m_TfxGroupRendering.setTransform(tfx);

        tfx = new Transform3D();
        tfx.setScale(1.0 / (rawImage.getNumFrames() * textureRatio));
        m_TfxGroupOverlays.setTransform(tfx);

        // Unlike updateControllableVolume, no translation is added here, so the volume is the cube
        // from -1 to 1.
        double minAbsValue = 2.0;
        m_ControlVolMin.set(m_TextureRenderingOffset.x, m_TextureRenderingOffset.y, m_TextureRenderingOffset.z);
        m_ControlVolMax.set(1.0 + m_TextureRenderingOffset.x, 1.0 + m_TextureRenderingOffset.y, 1.0 + m_TextureRenderingOffset.z);
        m_ControlVolMin.scale(minAbsValue);
        m_ControlVolMax.scale(minAbsValue);
        ControlledShape3D.setControllableVolume(m_ControlVolMin, m_ControlVolMax);

        updateSwitches();
        updateExplorerPlanes();
    }

    /**
     * Returns the live map; resetImage replaces it with a new instance.
     */
    public HashMap<Integer, RegionShape> getRegions() {
        return m_Regions;
    }

    /**
     * Clears all per-image content: every measurement branch; the implant, scan, tooth, jaw,
     * marker, sphere, nerve and region children; the overlays; and the controlled shapes. The maps
     * are replaced by new instances, so maps obtained earlier through getRegions or
     * getIOScanDynamicBranchGroups no longer reflect the renderer. The cut returns to -0.8 and is
     * written to the controller.
     */
    public void resetImage() {
        clearMeasurementAnnos(null);
        m_ImplantSwitch.removeAllChildren();
        m_IOScanSwitch.removeAllChildren();
        m_ToothSwitch.removeAllChildren();
        m_JawsSwitch.removeAllChildren();
        m_MarkerSwitch.removeAllChildren();
        m_JawTrackingSphereSwitch.removeAllChildren();

        m_ImplantBranches = new Hashtable<>();
        m_IOScanBranches = new HashMap<>();
        m_ToothBranches = new HashMap<>();
        m_JawBranches = new Vector<>();

        m_NerveSwitch.removeAllChildren();
        m_Nerves = new Hashtable<>();
        if (m_RegionSwitch != null) {
            m_RegionSwitch.removeAllChildren();
        }
        m_Regions = new HashMap<>();

        removeOverlays();
        m_ControlledImplants.clear();
        m_ImplantBranches = new Hashtable<>();
        m_IOScanBranches = new HashMap<>();
        m_ToothBranches = new HashMap<>();
        m_Regions = new HashMap<>();
        m_JawBranches = new Vector<>();
        m_JawMarkerBranches = new Vector<>();

        m_Trans = new Vector3d(-0.8, 0.0, 0.0);
        m_ImageController.setRendCut(m_Trans.x);
        m_Context.initialize();
        m_Volume.resetData();
        updateSwitches();
    }

    public void removeOverlays() {
        m_OverlaySwitch.removeAllChildren();
    }

    /**
     * Copies the current attribute values into the shapes; callers change the attributes first and
     * then call this.
     */
    public void updateExplorerPlanes() {
        m_XPlane.setValues(m_XPlaneValueAttr);
        m_YPlane.setValues(m_YPlaneValueAttr);
        m_ZPlane.setValues(m_ZPlaneValueAttr);
    }

    public void updateComparePlanes() {
        m_CXPlane.setValues(m_CXPlaneValueAttr);
        m_CYPlane.setValues(m_CYPlaneValueAttr);
        m_CZPlane.setValues(m_CZPlaneValueAttr);
    }     

	/**
	 * The sagittal and axial planes are always refreshed; each cross-section plane is refreshed
	 * only when changed reports a difference, and the implant-centric tangent plane follows only a
	 * change of the implant-centric plane.
	 */
	public void updatePanoramicPlanes() {
		boolean bUpdateMeasureShapes = false;
		// Set planes
		m_SagittalPlane.setValues(this.m_SagittalPlaneValueAttr);
		m_AxialPlanePA.setValues(this.m_AxialPAPlaneValueAttr);
		m_AxialPlaneCA.setValues(this.m_AxialCAPlaneValueAttr);

		if(this.m_CrossSecPlane.changed(this.m_CrossSecPlaneValueAttr)) {
			this.m_CrossSecPlane.setValues(this.m_CrossSecPlaneValueAttr);
			bUpdateMeasureShapes = true;
		}
		if(this.m_TangentCrossSecPlane.changed(this.m_TangentCrossSecPlaneValueAttr)) {
			this.m_TangentCrossSecPlane.setValues(this.m_TangentCrossSecPlaneValueAttr);
			bUpdateMeasureShapes = true;
		}
		if(this.m_ImplantCentricPlane.changed(this.m_ImplantCentricPlaneValueAttr)) {
			this.m_ImplantCentricPlane.setValues(this.m_ImplantCentricPlaneValueAttr);
			this.m_ImplantCentricTangentPlane.setValues(this.m_ImplantCentricTangentPlaneValueAttr);
			bUpdateMeasureShapes = true;
		}
		m_PanoramicPlane.setValues(this.m_PanoramicPlaneValueAttr);
	}

	public void updatePanoramicAutofocusPlane() {
		m_PanoramicPlane3D.setValues(this.m_PanoramicPlaneValueAttr);
	}
	
	public void updateTMJPlanes() {
		this.m_AxialTMJPlane.setValues(this.m_AxialTMJPlaneValueAttr);
		this.m_RightPAPlane.setValues(this.m_RightPAPlaneValueAttr);
		this.m_LeftPAPlane.setValues(this.m_LeftPAPlaneValueAttr);
		this.m_RightCrossPlane.setValues(this.m_RightCrossPlaneValueAttr);
		this.m_LeftCrossPlane.setValues(this.m_LeftCrossPlaneValueAttr);
	}
	
	
	
	/**
	 * Reconciles nerve shapes with splineData by key. Stale keys are removed only when splineData
	 * holds fewer entries than m_Nerves. A known key is rebuilt when changed reports new points,
	 * diameter or colour; a new key needs at least two control points. The diameter is divided by
	 * volSize, so 2.0 mm with volSize 0.2 gives 10. Shapes use m_SpaceVal / m_RendererFactor /
	 * m_TexFactor as spacing, or volSize for renderer type 1.
	 */
	public void updateNerves(HashMap<Integer, SplineModel> splineData, int selectedKey, double volSize)
	{
		double space = m_SpaceVal / m_RendererFactor / m_TexFactor;
		int dimZ = m_CubeVoxelSize;
		
		if(m_RendererType == 1) {
			space = volSize;
		}

		// Remove nerves that are not in the splineData set
		if(splineData.size() < m_Nerves.size()) {
			Enumeration<Integer> keys = m_Nerves.keys();
			while(keys.hasMoreElements()) {
				Integer key = keys.nextElement();
				if(!splineData.containsKey(key)) {
					removeNerve(key);
				} 
			}
		}

		// Add and update nerves
		for(Integer key: splineData.keySet()) {
			SplineModel splineModel = splineData.get(key);
			boolean needUpdate = false;
			if(m_Nerves.containsKey(key)) {
				NerveShape nerve = m_Nerves.get(key);
				// Check changed 
				if(nerve.changed(splineModel.getCtrlPoints(), (float)(splineModel.getDiameter_mm()/volSize), splineModel.getColor())) {
					// Remove and re-add
					removeNerve(key);
					needUpdate = true;
				}
			}
			else if(splineModel.getCtrlPointCnt() > 1) {
				// New nerve with enough control points
				needUpdate = true;
			}
			
			if(needUpdate) {
				LinkedList ctrlPoints = splineModel.getCtrlPoints();
				NerveShape nerve = new NerveShape(ctrlPoints, volSize, (float)(splineModel.getDiameter_mm()/volSize), splineModel.getColor(), space, dimZ);
				// Add new nerve
				BranchGroup nerveBranch = new BranchGroup();
				// The key becomes the branch name so removeNerve can find it, and ALLOW_DETACH is
				// needed to remove the branch from the live switch.
				nerveBranch.setName(key.toString());
				nerveBranch.setCapability(BranchGroup.ALLOW_DETACH);
				nerveBranch.addChild(nerve.getShape());
				nerveBranch.compile();
				m_NerveSwitch.addChild(nerveBranch);
				m_Nerves.put(key, nerve);
			}
		}
	}
	
	/**
	 * Drops the shape and removes the first switch child named with the key; every child is
	 * assumed to be a BranchGroup.
	 */
	private void removeNerve(Integer key) 
	{
		m_Nerves.remove(key);
		String keyName = key.toString();
		int ci = 0;
		int childCnt = m_NerveSwitch.numChildren();
		while(ci < childCnt) {
			BranchGroup bg = (BranchGroup)m_NerveSwitch.getChild(ci);
			if(bg.getName().equals(keyName)) {
				m_NerveSwitch.removeChild(bg);
				break;
			}
			ci++;
		}
	}


	/**
	 * Only replaces the list, skipping null arguments; attachJawMarkers puts the branches into the
	 * scene.
	 */
	public void updateJawMarkers(RxBranchGroup mandiblMarker, RxBranchGroup mandiblLMarker) 
	{
		m_JawMarkerBranches = new Vector<>();
		if(mandiblMarker != null) m_JawMarkerBranches.add(mandiblMarker);
		if(mandiblLMarker != null) m_JawMarkerBranches.add(mandiblLMarker);
	}

	public void updateJaws(RxBranchGroup mandiblMesh, RxBranchGroup mandiblLMesh) 
	{
		m_JawBranches = new Vector<>();
		if(mandiblMesh != null) m_JawBranches.add(mandiblMesh);
		if(mandiblLMesh != null) m_JawBranches.add(mandiblLMesh);
	}
	
	/**
	 * Attaches each jaw branch through attachToParent and, for each branch that reports being
	 * attached, sets its mask bit from isVisible; returns true if at least one was attached. The
	 * mask is written back once at the end.
	 */
	public boolean attachJaws() {
		boolean added = false;
		BitSet bitSet = m_JawsSwitch.getChildMask();
		for(RxBranchGroup branch : m_JawBranches) {
			if(branch.attachToParent(m_JawsSwitch)) {
				added = true;
				int i = m_JawsSwitch.indexOfChild(branch);
				if(i >= 0) { bitSet.set(i, branch.isVisible()); }
			}
		}
		m_JawsSwitch.setChildMask(bitSet);
		
		return added;
	}
	
	public boolean attachJawMarkers() {
		boolean added = false;
		BitSet bitSet = m_MarkerSwitch.getChildMask();
		for(RxBranchGroup branch : m_JawMarkerBranches) {
			if(branch.attachToParent(m_MarkerSwitch)) {
				added = true;
				int i = m_MarkerSwitch.indexOfChild(branch);
				if(i >= 0) { bitSet.set(i, branch.isVisible()); }
			}
		}
		m_MarkerSwitch.setChildMask(bitSet);

		return added;
	}
	
	/**
	 * Detaches every jaw and marker branch and returns true when any of them reported detaching.
	 */
	public boolean detachJawsAndMarkers() {
		boolean detached = false;
		for(RxBranchGroup branch : m_JawBranches) {
			if(branch.detachParent()) {
				detached = true;
			}
		}
		for(RxBranchGroup branch : m_JawMarkerBranches) {
			if(branch.detachParent()) {
				detached = true;
			}
		}
		return detached;
	}
	
	/**
	 * Bits 4 to 6 are recomputed from the stored show flag: a shown panoramic plane with autofocus
	 * gives bits 5 and 6, and without autofocus gives bit 4.
	 */
	public void onPanoramicTypeChange(boolean panoramic_autofocus) {
		this.m_PanoramicAutofocus = panoramic_autofocus;
		BitSet bitSet = m_PanoramicPlaneSwitch.getChildMask();
		
		bitSet.set(4, this.m_ShowPanoramicPlane && !this.m_PanoramicAutofocus);
		bitSet.set(5, this.m_ShowPanoramicPlane && this.m_PanoramicAutofocus);
		bitSet.set(6, this.m_ShowPanoramicPlane && this.m_PanoramicAutofocus);
		m_PanoramicPlaneSwitch.setChildMask(bitSet);
	}

	/**
	 * Each explorer switch holds a single plane, so only bit 0 is used.
	 */
	public void onShowExplorerPlanes(boolean x, boolean y, boolean z)
	{
		// Clear all other plane
		clearOtherSwitches("E");

		this.m_ShowXPlane = x;
		this.m_ShowYPlane = y;
		this.m_ShowZPlane = z;

		BitSet bitSet = m_ExplorerPlaneSwitchX.getChildMask();
		bitSet.set(0, this.m_ShowXPlane);
		m_ExplorerPlaneSwitchX.setChildMask(bitSet);

		bitSet = m_ExplorerPlaneSwitchY.getChildMask();
		bitSet.set(0, this.m_ShowYPlane);
		m_ExplorerPlaneSwitchY.setChildMask(bitSet);

		bitSet = m_ExplorerPlaneSwitchZ.getChildMask();
		bitSet.set(0, this.m_ShowZPlane);
		m_ExplorerPlaneSwitchZ.setChildMask(bitSet);
	}
	
	/**
	 * Only the sagittal, PA and panoramic bits can turn on; the cross-section bits are forced off.
	 */
	public void onShowPanoramicPlanes(boolean sg, boolean pano, boolean aa) {
		// Clear other cases
		clearOtherSwitches("P"); // Except Panoramic planes
		
		this.m_ShowAxialPAPlane = aa;
		this.m_ShowSagittalPlane = sg;
		this.m_ShowPanoramicPlane = pano;

		BitSet bitSet = m_PanoramicPlaneSwitch.getChildMask();
		// Plane order: 0(Sagittal), 1(PA), 2(CA), 3(CrossSec), 4(Pano), 5-6(Autofocus Pano), 7(Alt CrossSec), 8-9(Implant CrossSec)
		bitSet.set(0, this.m_ShowSagittalPlane);
		bitSet.set(1, this.m_ShowAxialPAPlane);
		bitSet.set(2, false);
		bitSet.set(3, false);
		bitSet.set(4, this.m_ShowPanoramicPlane && !m_PanoramicAutofocus);
		bitSet.set(5, this.m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitSet.set(6, this.m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitSet.set(7, false);
		bitSet.set(8, false);
		bitSet.set(9, false);
		// Update
		m_PanoramicPlaneSwitch.setChildMask(bitSet);
	}
	
	/**
	 * impcs swaps the plain and tangent cross sections for the implant-centric pair: crossSec with
	 * altCrossSec gives bits 3 and 7, and adding impcs gives bits 8 and 9 instead.
	 */
	public void onShowCrossSectionPlanes(boolean crossSec, boolean pano, boolean aca, boolean altCrossSec, boolean impcs) {
		clearOtherSwitches("C"); // Except Panoramic planes
		
		this.m_ShowAxialCAPlane = aca;
		this.m_ShowCrossSecPlane = crossSec;
		this.m_ShowPanoramicPlane = pano;
		
		BitSet bitSet = m_PanoramicPlaneSwitch.getChildMask();
		// Plane order: 0(Sagittal), 1(PA), 2(CA), 3(CrossSec), 4(Pano), 5-6(Autofocus Pano), 7(Alt CrossSec), 8-9(Implant CrossSec)
		bitSet.set(0, false);
		bitSet.set(1, false);
		bitSet.set(2, this.m_ShowAxialCAPlane);
		bitSet.set(3, this.m_ShowCrossSecPlane && !impcs);
		bitSet.set(4, this.m_ShowPanoramicPlane && !m_PanoramicAutofocus);
		bitSet.set(5, this.m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitSet.set(6, this.m_ShowPanoramicPlane && m_PanoramicAutofocus);
		bitSet.set(7, this.m_ShowCrossSecPlane && altCrossSec && !impcs);
		bitSet.set(8, this.m_ShowCrossSecPlane && impcs);
		bitSet.set(9, this.m_ShowCrossSecPlane && impcs);
		// Update
		m_PanoramicPlaneSwitch.setChildMask(bitSet);
	}
	
	/**
	 * PA drives both the right and left PA bits, and RC drives both cross bits.
	 */
	public void onShowTMJPlanes(boolean RC, boolean PA, boolean TA) {
		clearOtherSwitches("T"); // Except TMJ planes
		
		this.m_ShowTAPlane = TA;
		this.m_ShowPARPlane = PA;
		this.m_ShowPALPlane = this.m_ShowPARPlane;
		this.m_ShowCRPlane = RC;
		this.m_ShowCLPlane = this.m_ShowCRPlane;

		BitSet bitSet = m_TMJPlaneSwitch.getChildMask();
		// Plane order: 0(TA), 1(PA R), 2(PA L), 3(Cross R), 4 (Cross L)
		bitSet.set(0, this.m_ShowTAPlane);
		bitSet.set(1, this.m_ShowPARPlane);
		bitSet.set(2, this.m_ShowPALPlane);
		bitSet.set(3, this.m_ShowCRPlane);
		bitSet.set(4, this.m_ShowCLPlane);
		// Update
		m_TMJPlaneSwitch.setChildMask(bitSet);
	}

	/**
	 * Clear other switches except ones of given namespace
	 * 
	 * @param namespace key of the planes to keep, or null to clear all
	 */
	public void clearOtherSwitches(String namespace) {
		// Clear other cases
		if(namespace == null || !Constant3D.keyOfExplorer(namespace)) {
			// Explorer
			BitSet bitSet = m_ExplorerPlaneSwitchX.getChildMask();
			// A null namespace clears all four families; otherwise a family is cleared only when
			// the Constant3D predicate says the key is not its own. Explorer switches hold one
			// plane each, so clearing bit 0 is enough, while the other masks are cleared whole.
			bitSet.set(0, false);
			m_ExplorerPlaneSwitchX.setChildMask(bitSet);
	
			bitSet = m_ExplorerPlaneSwitchY.getChildMask();
			bitSet.set(0, false);
			m_ExplorerPlaneSwitchY.setChildMask(bitSet);
	
			bitSet = m_ExplorerPlaneSwitchZ.getChildMask();
			bitSet.set(0, false);
			m_ExplorerPlaneSwitchZ.setChildMask(bitSet);
		}

		if(namespace == null || !Constant3D.keyOfTMJ(namespace)) {
			// TMJ
			BitSet bitSet = m_TMJPlaneSwitch.getChildMask();
			bitSet.clear();
			m_TMJPlaneSwitch.setChildMask(bitSet);
		}
		
		if(namespace == null || !Constant3D.keyOfCompare(namespace)) {
			// Compare
			BitSet bitSet = m_ComparePlaneSwitch.getChildMask();
			bitSet.clear();
			m_ComparePlaneSwitch.setChildMask(bitSet);
		}
		
		// The panoramic switch is shared by panoramic and cross-section planes, so either key
		// keeps it.
		if(namespace == null || (!Constant3D.keyOfPanoramic(namespace) && !Constant3D.keyOfCrossSec(namespace))) {
			// Panoramic or CrossSec planes
			BitSet bitSet = m_PanoramicPlaneSwitch.getChildMask();
			bitSet.clear();
			m_PanoramicPlaneSwitch.setChildMask(bitSet);
		}
	}

	/**
	 * Turns every other family off through its own onShow method, which also resets that family's
	 * show flags to false, then sets compare bits 0 to 2 for the CX, CY and CZ planes.
	 */
	public void onShowComparePlanes(boolean x, boolean y, boolean z)
	{
		// Clear other cases
		this.onShowExplorerPlanes(false, false, false);
		this.onShowPanoramicPlanes(false, false, false);
		this.onShowCrossSectionPlanes(false, false, false, false, false);
		this.onShowTMJPlanes(false, false, false);
		// Set planes
		this.m_ShowCXPlane = x;
		this.m_ShowCYPlane = y;
		this.m_ShowCZPlane = z;
			
		BitSet bitSet = m_ComparePlaneSwitch.getChildMask();
		bitSet.set(0, this.m_ShowCXPlane);
		bitSet.set(1, this.m_ShowCYPlane);
		bitSet.set(2, this.m_ShowCZPlane);
		m_ComparePlaneSwitch.setChildMask(bitSet);
	}
	
	/**
	 * Uses whole-switch selection rather than the mask, so all nerve branches show or hide
	 * together.
	 */
	public void onShowNerves(boolean show) {
		if(show) {
			m_NerveSwitch.setWhichChild(Switch.CHILD_ALL);
		}
		else {
			m_NerveSwitch.setWhichChild(Switch.CHILD_NONE);
		}
		m_ShowNerves = show; 
	}
	
	public void setSelectedModule(String module) {
		this.m_SelectedModule = module;
		// Update
		this.onShowMeasurements(this.m_ShowMeasurements, this.m_SelectedModule);
	}
	
	/**
	 * When showing, only the branch whose name equals module is turned on; if m_SelectedModule is
	 * null or no name matches, the whole mask is cleared. With branches named A and B and module
	 * B, only bit 1 is set. Regions follow the measurement flag.
	 */
	public void onShowMeasurements(boolean show, String module) {
		if(show) {
			boolean allClear = true;
			// Show measurement data
			BitSet bitSet = m_MeasurementSwitch.getChildMask();
			int ci = 0;
			int childCnt = m_MeasurementSwitch.numChildren();
			if(this.m_SelectedModule != null) {
				while(ci < childCnt) {
					Node node = m_MeasurementSwitch.getChild(ci);
					if(node instanceof BranchGroup) {
						if(((BranchGroup)node).getName().equals(module)) {
							bitSet.set(ci, true);
							allClear = false;
						}
						else {
							bitSet.set(ci, false);
						}
					}
					ci++;
				}
			}
			if(allClear) {
				bitSet.clear();
			}
			// Update
			m_MeasurementSwitch.setChildMask(bitSet);
			m_RegionSwitch.setWhichChild(Switch.CHILD_ALL); // Show regions
		}
		else {
			// Clear
			BitSet bitSet = m_MeasurementSwitch.getChildMask();
			bitSet.clear();
			// Update
			m_MeasurementSwitch.setChildMask(bitSet);
			m_RegionSwitch.setWhichChild(Switch.CHILD_NONE); // Hide regions
		}
		
		m_ShowMeasurements = show;
	}
	
	/**
	 * Hiding implants also hides the control widgets.
	 */
	public void onShowImplants(boolean show) {
		if(show) {
			// Show
			m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
			showImplantSwingControl();
		}
		else {
			// Hide
			m_ImplantSwitch.setWhichChild(Switch.CHILD_NONE);
			setControlModeOff();
		}
		m_ShowImplants = show;
	}
	
	
	/**
	 * A scanType of 0 matches all scans; any other value is compared with each branch's id, which
	 * the update methods set to the map key. Only the flag changes here; onIOScanVisibilityChange
	 * applies it to the switch.
	 */
	public void changeOScanVisibility(int scanType, boolean visible) 
	{
		for(RxBranchGroup scan : m_IOScanBranches.values()) {
			int t = scan.getId();
			if(scanType == 0 || t == scanType) {
				scan.setVisible(visible);
			}
		}
	}

	public void changeToothVisibility(int toothType, boolean visible) 
	{
		for(RxBranchGroup tooth : m_ToothBranches.values()) {
			int t = tooth.getId();
			if(toothType == 0 || t == toothType) {
				tooth.setVisible(visible);
			}
		}
	}
	
	/**
	 * Branches that are not attached return index -1 and are skipped.
	 */
	public void onIOScanVisibilityChange() {
		BitSet bitSet = m_IOScanSwitch.getChildMask();
		for(RxBranchGroup scan : m_IOScanBranches.values()) {
			int i = m_IOScanSwitch.indexOfChild(scan);
			if(i >= 0) { bitSet.set(i, scan.isVisible()); }
		}
		m_IOScanSwitch.setChildMask(bitSet);
		showImplantSwingControl();
	}
	
	public void onToothVisibilityChange() {
		BitSet bitSet = m_ToothSwitch.getChildMask();
		for(RxBranchGroup tooth : m_ToothBranches.values()) {
			int i = m_ToothSwitch.indexOfChild(tooth);
			if(i >= 0) { bitSet.set(i, tooth.isVisible()); }
		}
		m_ToothSwitch.setChildMask(bitSet);
		showImplantSwingControl();
	}
	
	/**
	 * Syncs the mask bits of jaws and markers from their isVisible flags; unattached branches are
	 * skipped.
	 */
	public void onJawSegmentationVisibilityChange() {
		BitSet bitSet = m_JawsSwitch.getChildMask();
		for(RxBranchGroup jaw : m_JawBranches) {
			int i = m_JawsSwitch.indexOfChild(jaw);
			if(i >= 0) { bitSet.set(i, jaw.isVisible()); }
		}
		m_JawsSwitch.setChildMask(bitSet);
		bitSet = m_MarkerSwitch.getChildMask();
		for(RxBranchGroup jawMarker : m_JawMarkerBranches) {
			int i = m_MarkerSwitch.indexOfChild(jawMarker);
			if(i >= 0) { bitSet.set(i, jawMarker.isVisible()); }
		}
		m_MarkerSwitch.setChildMask(bitSet);
	}
	
	/**
	 * Attaches every IO scan branch and, unlike attachJaws, refreshes the mask bit of each
	 * attached branch, whether it was new or already present.
	 */
	public boolean attachIOScans() {
		BitSet bitSet = m_IOScanSwitch.getChildMask();
		boolean added = false;
		for(RxBranchGroup scan : m_IOScanBranches.values()) {
			if(scan.attachToParent(m_IOScanSwitch)) {
				added = true;
			}
			int i = m_IOScanSwitch.indexOfChild(scan);
			if(i >= 0) { bitSet.set(i, scan.isVisible()); }
		}
		m_IOScanSwitch.setChildMask(bitSet);
		showImplantSwingControl();
		
		return added;
	}

    /**
     * Returns the live map; resetImage replaces it with a new instance.
     */
    public HashMap<Integer, RxBranchGroup> getIOScanDynamicBranchGroups()
    {
        return m_IOScanBranches;
    }

    public void showImplantExtensions(boolean flag)
    {
        for(ControlledShape3D controlledshape3d : m_ControlledImplants)
            if(controlledshape3d instanceof ControlledImplant3D)
                ((ControlledImplant3D)controlledshape3d).setExtensionVisible(flag);
    }

    public void showImplantSafetyArea(boolean flag)
    {
        for(ControlledShape3D controlledshape3d : m_ControlledImplants)
            if(controlledshape3d instanceof ControlledImplant3D)
                ((ControlledImplant3D)controlledshape3d).setSafetyAreaVisible(flag);
    }

    /**
     * Reconciles controlled shapes with the model map: flag false works on implants, true on IO
     * scans and teeth. Spacing is m_SpaceVal / m_RendererFactor / m_TexFactor, or d for renderer
     * type 1. Ids that have branches but are missing from the map are removed, a known id is
     * rebuilt only when adjustment is done and its shape reports a change, and an unknown id gets
     * a new shape. Implants and teeth are attached to their switch at once; IO scans are only
     * stored until attachIOScans.
     */
    public void updateImplants(HashMap<Integer, ImplantModel> hashmap, int i, double d, boolean flag)
    {
        double scale = m_SpaceVal / (double)m_RendererFactor / (double)m_TexFactor;
        boolean useGivenScale = false;
        if(m_RendererType == 1)
        {
            scale = d;
            useGivenScale = true;
        }
        // ids whose branches exist but are no longer in the model map
        Vector<Integer> removedIds = new Vector<Integer>();
        // The missing-id pass runs only when the map holds fewer entries than the matching branch
        // maps.
        if(!flag && hashmap.size() < m_ImplantBranches.size())
        {
            Enumeration<Integer> keys = m_ImplantBranches.keys();
            while(keys.hasMoreElements())
            {
                Integer id = keys.nextElement();
                if(!hashmap.containsKey(id))
                    removedIds.add(id);
            }
        }
        if(flag && hashmap.size() < m_IOScanBranches.size() + m_ToothBranches.size())
        {
            for(Integer id : m_IOScanBranches.keySet())
                if(!hashmap.containsKey(id))
                    removedIds.add(id);
            for(Integer id : m_ToothBranches.keySet())
                if(!hashmap.containsKey(id))
                    removedIds.add(id);
        }
        for(Integer id : removedIds)
        {
            // removeImplant returns whether the removed shape was selected; in that case, or when
            // no shapes remain, the widgets are hidden.
            if(removeImplant(id) || m_ControlledImplants.size() == 0)
                setControlModeOff();
        }
        for(Integer id : hashmap.keySet())
        {
            ImplantModel implantmodel = hashmap.get(id);
            if(!flag && m_ImplantBranches.containsKey(id) || flag && (m_IOScanBranches.containsKey(id) || m_ToothBranches.containsKey(id)))
            {
                ImplantShape implantshape;
                if(flag)
                {
                    RxBranchGroup rxbranchgroup = m_IOScanBranches.get(id);
                    if(rxbranchgroup == null)
                        rxbranchgroup = m_ToothBranches.get(id);
                    implantshape = (ImplantShape)rxbranchgroup.getShape();
                } else
                {
                    RxBranchGroup rxbranchgroup = m_ImplantBranches.get(id);
                    implantshape = (ImplantShape)rxbranchgroup.getShape();
                }

                // rebuild the shape when the model changed
                if(ControlledShape3D.getAdjustmentDone() && implantshape.changed(implantmodel, m_ImageController.getPixelSizeMM()))
                {
                    // Selection survives the rebuild through wasSelected.
                    boolean wasSelected = removeImplant(id);
                    ImplantShape newShape = new ImplantShape(implantmodel, d, scale, i, implantmodel.get3DShape());
                    AbutmentModel abutmentmodel = implantmodel.getAbutmentModel();
                    ImplantShape abutmentShape = null;
                    if(abutmentmodel != null)
                        abutmentShape = new ImplantShape(abutmentmodel, d, scale, i, abutmentmodel.get3DShape());
                    View view;
                    Canvas3D canvas3d;
                    // Renderer type 1 uses the universe's view and this.canvas; other types need
                    // this.view from setupSceneForTextureRendering.
                    if(m_RendererType == 1)
                    {
                        view = universe.getViewer().getView();
                        canvas3d = canvas;
                    } else
                    {
                        view = this.view;
                        canvas3d = this.view.getCanvas3D(0);
                    }
                    ControlledImplant3D controlledimplant3d = new ControlledImplant3D(m_ActionController, implantmodel, newShape, view, canvas3d, universe.getViewingPlatform().getViewPlatformTransform(), m_ControlInWorldTfxGrp, scale, i, centerGroup, useGivenScale);
                    controlledimplant3d.setTransform(newShape.getImplantTfx());
                    RxBranchGroup newGroup = new RxBranchGroup(newShape);
                    newGroup.setName(id.toString());
                    newGroup.setId(id);
                    newGroup.setDataPosition(implantmodel.getDataPosition());
                    newGroup.setVisible(implantmodel.isVisible());
                    // Capabilities that allow detaching and child changes after the group is live.
                    newGroup.setCapability(BranchGroup.ALLOW_DETACH);
                    newGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
                    newGroup.addChild(controlledimplant3d);
                    // The abutment control hangs in the same branch and is linked through
                    // setAddition, but it is not added to m_ControlledImplants.
                    if(abutmentShape != null && abutmentmodel != null)
                    {
                        ControlledImplant3D abutmentControl = new ControlledImplant3D(m_ActionController, abutmentmodel, abutmentShape, view, canvas3d, universe.getViewingPlatform().getViewPlatformTransform(), m_ControlInWorldTfxGrp, scale, i, centerGroup, useGivenScale);
                        abutmentControl.setTransform(abutmentShape.getImplantTfx());
                        controlledimplant3d.setAddition(abutmentControl);
                        newGroup.addChild(abutmentControl);
                    }
                    // The capabilities set above keep the compiled branch detachable and
                    // extendable.
                    newGroup.compile();
                    if(flag)
                    {
                        if(implantmodel.isIOScan())
                            m_IOScanBranches.put(id, newGroup);
                        else
                        {
                            newGroup.attachToParent(m_ToothSwitch);
                            m_ToothBranches.put(id, newGroup);
                        }
                    } else
                    {
                        newGroup.attachToParent(m_ImplantSwitch);
                        m_ImplantBranches.put(id, newGroup);
                    }
                    m_ControlledImplants.add(controlledimplant3d);
                    controlledimplant3d.showCoordSys(true);
                    controlledimplant3d.setSelected(wasSelected, false);
                }
                continue;
            }
            ImplantShape implantshape = new ImplantShape(implantmodel, d, scale, i, implantmodel.get3DShape());
            AbutmentModel abutmentmodel = implantmodel.getAbutmentModel();
            ImplantShape abutmentShape = null;
            if(abutmentmodel != null)
                abutmentShape = new ImplantShape(abutmentmodel, d, scale, i, abutmentmodel.get3DShape());
            View view;
            Canvas3D canvas3d;
            if(m_RendererType == 1)
            {
                view = universe.getViewer().getView();
                canvas3d = canvas;
            } else
            {
                view = this.view;
                canvas3d = this.view.getCanvas3D(0);
            }
            ControlledImplant3D controlledimplant3d = new ControlledImplant3D(m_ActionController, implantmodel, implantshape, view, canvas3d, universe.getViewingPlatform().getViewPlatformTransform(), m_ControlInWorldTfxGrp, scale, i, centerGroup, useGivenScale);
            RxBranchGroup rxbranchgroup = new RxBranchGroup(implantshape);
            rxbranchgroup.setName(id.toString());
            rxbranchgroup.setId(id);
            rxbranchgroup.setDataPosition(implantmodel.getDataPosition());
            rxbranchgroup.setVisible(implantmodel.isVisible());
            rxbranchgroup.setCapability(BranchGroup.ALLOW_DETACH);
            rxbranchgroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            rxbranchgroup.addChild(controlledimplant3d);
            if(abutmentShape != null && abutmentmodel != null)
            {
                ControlledImplant3D abutmentControl = new ControlledImplant3D(m_ActionController, abutmentmodel, abutmentShape, view, canvas3d, universe.getViewingPlatform().getViewPlatformTransform(), m_ControlInWorldTfxGrp, scale, i, centerGroup, useGivenScale);
                abutmentControl.setTransform(abutmentShape.getImplantTfx());
                controlledimplant3d.setAddition(abutmentControl);
                rxbranchgroup.addChild(abutmentControl);
            }
            rxbranchgroup.compile();
            if(flag)
            {
                if(implantmodel.isIOScan())
                    m_IOScanBranches.put(id, rxbranchgroup);
                else
                {
                    rxbranchgroup.attachToParent(m_ToothSwitch);
                    m_ToothBranches.put(id, rxbranchgroup);
                }
            } else
            {
                rxbranchgroup.attachToParent(m_ImplantSwitch);
                m_ImplantBranches.put(id, rxbranchgroup);
            }
            m_ControlledImplants.add(controlledimplant3d);
            controlledimplant3d.setTransform(implantshape.getImplantTfx());
            controlledimplant3d.showCoordSys(true);
        }

    }

    /**
     * Applies the same reconciliation as updateImplants to surface overlays, always on the IO scan
     * and tooth maps and without abutments; here flag only records whether the given scale d
     * replaced the derived one.
     */
    public void updateSurfaceOverlays(PlanController plancontroller, HashMap<Integer, SurfaceOverlayModel> hashmap, int i, double d)
    {
        double scale = m_SpaceVal / (double)m_RendererFactor / (double)m_TexFactor;
        boolean flag = false;
        if(m_RendererType == 1)
        {
            scale = d;
            flag = true;
        }
        // ids whose branches exist but are no longer in the model map
        Vector<Integer> removedIds = new Vector<Integer>();
        if(hashmap.size() < m_IOScanBranches.size() + m_ToothBranches.size())
        {
            for(Integer id : m_IOScanBranches.keySet())
                if(!hashmap.containsKey(id))
                    removedIds.add(id);
            for(Integer id : m_ToothBranches.keySet())
                if(!hashmap.containsKey(id))
                    removedIds.add(id);
        }
        for(Integer id : removedIds)
        {
            if(removeImplant(id) || m_ControlledImplants.size() == 0)
                setControlModeOff();
        }
        for(Integer id : hashmap.keySet())
        {
            SurfaceOverlayModel surfaceoverlaymodel = hashmap.get(id);
            if(!m_IOScanBranches.containsKey(id) && !m_ToothBranches.containsKey(id))
            {
                ImplantShape implantshape = new ImplantShape(surfaceoverlaymodel, d, scale, i, surfaceoverlaymodel.get3DShape());
                View view;
                Canvas3D canvas3d;
                if(m_RendererType == 1)
                {
                    view = universe.getViewer().getView();
                    canvas3d = canvas;
                } else
                {
                    view = this.view;
                    canvas3d = this.view.getCanvas3D(0);
                }
                ControlledImplant3D controlledimplant3d = new ControlledImplant3D(m_ActionController, surfaceoverlaymodel, implantshape, view, canvas3d, universe.getViewingPlatform().getViewPlatformTransform(), m_ControlInWorldTfxGrp, scale, i, centerGroup, flag);
                RxBranchGroup rxbranchgroup = new RxBranchGroup(implantshape);
                rxbranchgroup.setName(id.toString());
                rxbranchgroup.setId(id);
                rxbranchgroup.setDataPosition(surfaceoverlaymodel.getDataPosition());
                rxbranchgroup.setVisible(surfaceoverlaymodel.isVisible());
                rxbranchgroup.setCapability(BranchGroup.ALLOW_DETACH);
                rxbranchgroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
                rxbranchgroup.addChild(controlledimplant3d);
                rxbranchgroup.compile();
                if(surfaceoverlaymodel.isIOScan())
                    m_IOScanBranches.put(id, rxbranchgroup);
                else
                {
                    rxbranchgroup.attachToParent(m_ToothSwitch);
                    m_ToothBranches.put(id, rxbranchgroup);
                }
                m_ControlledImplants.add(controlledimplant3d);
                controlledimplant3d.setTransform(implantshape.getImplantTfx());
                controlledimplant3d.showCoordSys(true);
            } else
            {
                RxBranchGroup rxbranchgroup = m_IOScanBranches.get(id);
                if(rxbranchgroup == null)
                    rxbranchgroup = m_ToothBranches.get(id);
                ImplantShape implantshape = (ImplantShape)rxbranchgroup.getShape();

                // rebuild the shape when the model changed
                if(ControlledShape3D.getAdjustmentDone() && implantshape.changed(surfaceoverlaymodel, m_ImageController.getPixelSizeMM()))
                {
                    boolean wasSelected = removeImplant(id);
                    ImplantShape newShape = new ImplantShape(surfaceoverlaymodel, d, scale, i, surfaceoverlaymodel.get3DShape());
                    View view;
                    Canvas3D canvas3d;
                    if(m_RendererType == 1)
                    {
                        view = universe.getViewer().getView();
                        canvas3d = canvas;
                    } else
                    {
                        view = this.view;
                        canvas3d = this.view.getCanvas3D(0);
                    }
                    ControlledImplant3D controlledimplant3d = new ControlledImplant3D(m_ActionController, surfaceoverlaymodel, newShape, view, canvas3d, universe.getViewingPlatform().getViewPlatformTransform(), m_ControlInWorldTfxGrp, scale, i, centerGroup, flag);
                    controlledimplant3d.setTransform(newShape.getImplantTfx());
                    rxbranchgroup = new RxBranchGroup(newShape);
                    rxbranchgroup.setName(id.toString());
                    rxbranchgroup.setId(id);
                    rxbranchgroup.setDataPosition(surfaceoverlaymodel.getDataPosition());
                    rxbranchgroup.setVisible(surfaceoverlaymodel.isVisible());
                    rxbranchgroup.setCapability(BranchGroup.ALLOW_DETACH);
                    rxbranchgroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
                    rxbranchgroup.addChild(controlledimplant3d);
                    rxbranchgroup.compile();
                    if(surfaceoverlaymodel.isIOScan())
                        m_IOScanBranches.put(id, rxbranchgroup);
                    else
                    {
                        rxbranchgroup.attachToParent(m_ToothSwitch);
                        m_ToothBranches.put(id, rxbranchgroup);
                    }
                    m_ControlledImplants.add(controlledimplant3d);
                    controlledimplant3d.showCoordSys(true);
                    controlledimplant3d.setSelected(wasSelected, false);
                }
            }
        }

    }

    /**
     * Selects the controlled shape whose overlay id matches and deselects the rest; a null model
     * uses -1, which clears every selection unless some overlay has id -1. The widget for the
     * current control mode is then shown.
     */
    public void setSurfaceOverlaySelected(OverlayModel overlaymodel)
    {
        int i = -1;
        if(overlaymodel != null)
            i = overlaymodel.getId();
        boolean flag = false;
        for(int j = 0; j < m_ControlledImplants.size(); j++)
            if(m_ControlledImplants.get(j) instanceof ControlledImplant3D)
            {
                ControlledImplant3D controlledimplant3d = (ControlledImplant3D)m_ControlledImplants.get(j);
                if(controlledimplant3d.getOverlayID() == i)
                    controlledimplant3d.setSelected(true, flag);
                else
                    controlledimplant3d.setSelected(false, flag);
            }

        if(ControlledShape3D.getControlMode() == ControlledShape3D.ControlMode.SWING)
            showImplantSwingControl();
        else
            showImplantAxisControl();
    }

    /**
     * Locks or unlocks only the shapes whose overlay model is an IO scan.
     */
    public void setIOScansLocked(boolean flag)
    {
        for(int i = 0; i < m_ControlledImplants.size(); i++)
            if(m_ControlledImplants.get(i) instanceof ControlledImplant3D)
            {
                ControlledImplant3D controlledimplant3d = (ControlledImplant3D)m_ControlledImplants.get(i);
                if(controlledimplant3d.getOverlayModel().isIOScan())
                    controlledimplant3d.setLocked(flag);
            }

    }

    /**
     * Locks or unlocks only the shapes whose overlay model is a segmented tooth.
     */
    public void setToothLocked(boolean flag)
    {
        for(int i = 0; i < m_ControlledImplants.size(); i++)
            if(m_ControlledImplants.get(i) instanceof ControlledImplant3D)
            {
                ControlledImplant3D controlledimplant3d = (ControlledImplant3D)m_ControlledImplants.get(i);
                if(controlledimplant3d.getOverlayModel().isSegmentedTooth())
                    controlledimplant3d.setLocked(flag);
            }

    }

    /**
     * Reconciles region shapes with the model map. Ids missing from the map, and regions whose
     * changed check reports a difference, are removed first, so a changed region is rebuilt as new
     * below; a colour-only difference is applied in place. A new region without a blob is skipped
     * and not stored, so it is tried again on the next call.
     */
    public void updateRegions(HashMap<Integer, RegionModel> hashmap, double d, int i, int j, int k, RotationMatrix rotationmatrix)
    {
        Iterator<Integer> iterator = m_Regions.keySet().iterator();
        Vector<Integer> vector = new Vector<Integer>();
        while(iterator.hasNext())
        {
            Integer integer = iterator.next();
            if(!hashmap.containsKey(integer))
            {
                vector.add(integer);
            } else
            {
                RegionShape regionshape = m_Regions.get(integer);
                RegionModel regionmodel = hashmap.get(integer);
                if(regionmodel != null && regionshape.changed(regionmodel))
                    vector.add(integer);
            }
        }
        for(Integer integer : vector)
            removeRegion(integer);

        for(Integer integer : hashmap.keySet())
        {
            RegionModel regionmodel = hashmap.get(integer);
            boolean isNew = false;
            if(m_Regions.containsKey(integer))
            {
                RegionShape regionshape = m_Regions.get(integer);
                if(regionshape.colorChanged(regionmodel.getColor()))
                    regionshape.changeColor(regionmodel.getColor());
            } else
            {
                isNew = true;
            }
            if(regionmodel != null && isNew)
            {
                short[][] regionBlob = regionmodel.getRendRegionBlob();
                if(regionBlob != null)
                {
                    BranchGroup branchgroup = new BranchGroup();
                    branchgroup.setName(integer.toString());
	                branchgroup.setCapability(BranchGroup.ALLOW_DETACH);
                    float f;
                    // The shape scale is 1 for renderer type 1 and 1/(d * i) otherwise.
                    if(m_RendererType == 1)
                        f = 1.0F;
                    else
                        f = (float)(1D / (d * (double)i));
                    RegionShape regionshape = new RegionShape(m_RendererType, (float)d, regionmodel);
                    regionshape.createShape(regionBlob, f, rotationmatrix);
                    m_Regions.put(integer, regionshape);
                    Transform3D transform3d = new Transform3D();
                    Vec3 corner = regionmodel.getCorner();
                    // z is mirrored from k. Type 1 scales the corner by d; other types divide each
                    // axis by its size, so i = j = k = 400 and corner (100, 200, 50) give (0.25,
                    // 0.5, 0.875).
                    if(m_RendererType == 1)
                    {
                        transform3d.set(regionmodel.getRendRotationMatrix());
                    	transform3d.setTranslation(new Vector3f((float)(corner.x * d),(float)(corner.y * d),(float)((k - corner.z) * d)));
                    } else
                    {
                        transform3d.set(regionmodel.getRendRotationMatrix());
                    	transform3d.setTranslation(new Vector3f((float)(corner.x / i),(float)(corner.y / j),(float)((k - corner.z) / k)));
                    }
                    TransformGroup transformgroup = new TransformGroup(transform3d);
                    transformgroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
                    transformgroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
                    transformgroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
                    transformgroup.addChild(regionshape.getShape());

                    branchgroup.addChild(transformgroup);
                    branchgroup.compile();
                    m_RegionSwitch.addChild(branchgroup);
                }
            }
        }

    }

    private void removeRegion(Integer integer)
    {
        m_Regions.remove(integer);
        String s = integer.toString();
        int i = m_RegionSwitch.numChildren();
        for(int j = 0; j < i; j++)
        {
            BranchGroup branchgroup = (BranchGroup)m_RegionSwitch.getChild(j);
            String s1 = branchgroup.getName();
            if(s1.equals(s))
            {
                m_RegionSwitch.removeChild(branchgroup);
                break;
            }
        }

    }

    /**
     * The switch is null until createSceneGraph has run.
     */
    public void setControlModeOff()
    {
        if(m_ControlWidgetSwitch != null)
            m_ControlWidgetSwitch.setWhichChild(Switch.CHILD_NONE);
    }

    /**
     * Shows child 1, the swing widgets, when a selected implant or crown, IO scan or tooth sits in
     * a switch with visible children; otherwise hides both widget groups.
     */
    public void showImplantSwingControl()
    {
        if(m_ControlWidgetSwitch == null)
            return;
        if(isAnyControlledImplantSelected() && m_ImplantSwitch.hasVisibleChildren() || isAnyControlledIOScanSelected() && m_IOScanSwitch.hasVisibleChildren() || isAnyControlledToothSelected() && m_ToothSwitch.hasVisibleChildren())
        {
            m_ControlWidgetSwitch.setWhichChild(1);
        } else
        {
            m_ControlWidgetSwitch.setWhichChild(Switch.CHILD_NONE);
        }
    }

    /**
     * Shows child 0, the axis widgets; teeth are not considered here.
     */
    public void showImplantAxisControl()
    {
        if(m_ControlWidgetSwitch == null)
            return;
        if(isAnyControlledImplantSelected() && m_ImplantSwitch.hasVisibleChildren() || isAnyControlledIOScanSelected() && m_IOScanSwitch.hasVisibleChildren())
            m_ControlWidgetSwitch.setWhichChild(0);
        else
            m_ControlWidgetSwitch.setWhichChild(Switch.CHILD_NONE);
    }

    /**
     * Casts each entry to ControlledImplant3D, which holds for every shape this class adds.
     * Implants and crowns count without the isVisible check that the scan and tooth tests apply.
     */
    public boolean isAnyControlledImplantSelected()
    {
        if(m_ControlledImplants != null)
            for(int i = 0; i < m_ControlledImplants.size(); i++)
            {
                ControlledImplant3D controlledimplant3d = (ControlledImplant3D)m_ControlledImplants.get(i);
                if(controlledimplant3d.isSelected() && controlledimplant3d.isLive() && (controlledimplant3d.getOverlayModel().isImplant() || controlledimplant3d.getOverlayModel().isCrown()))
                    return true;
            }

        return false;
    }

    /**
     * Unlike the implant test, the shape must also be visible.
     */
    public boolean isAnyControlledIOScanSelected()
    {
        if(m_ControlledImplants != null)
            for(int i = 0; i < m_ControlledImplants.size(); i++)
            {
                ControlledImplant3D controlledimplant3d = (ControlledImplant3D)m_ControlledImplants.get(i);
                if(controlledimplant3d.isSelected() && controlledimplant3d.isVisible() && controlledimplant3d.isLive() && controlledimplant3d.getOverlayModel().isIOScan())
                    return true;
            }

        return false;
    }

    public boolean isAnyControlledToothSelected()
    {
        if(m_ControlledImplants != null)
            for(int i = 0; i < m_ControlledImplants.size(); i++)
            {
                ControlledImplant3D controlledimplant3d = (ControlledImplant3D)m_ControlledImplants.get(i);
                if(controlledimplant3d.isSelected() && controlledimplant3d.isVisible() && controlledimplant3d.isLive() && controlledimplant3d.getOverlayModel().isSegmentedTooth())
                    return true;
            }

        return false;
    }

    public Vector<ControlledShape3D> getControlledShapes()
    {
        return m_ControlledImplants;
    }

    /** Detaches the branch of the given id and drops its controlled shape; returns whether it was selected. */
    private boolean removeImplant(Integer integer)
    {
        // The branch maps are checked in the order implant, IO scan, tooth, and only the first map
        // holding the id is changed. The search for the controlled shape keeps the last entry with
        // that overlay id; without one, the result is false.
        integer.toString();
        if(m_ImplantBranches.containsKey(integer))
        {
            RxBranchGroup rxbranchgroup = m_ImplantBranches.get(integer);
            if(rxbranchgroup != null)
                rxbranchgroup.detachParent();
            m_ImplantBranches.remove(integer);
        } else
        if(m_IOScanBranches.containsKey(integer))
        {
            RxBranchGroup rxbranchgroup = m_IOScanBranches.get(integer);
            if(rxbranchgroup != null)
                rxbranchgroup.detachParent();
            m_IOScanBranches.remove(integer);
        } else
        if(m_ToothBranches.containsKey(integer))
        {
            RxBranchGroup rxbranchgroup = m_ToothBranches.get(integer);
            if(rxbranchgroup != null)
                rxbranchgroup.detachParent();
            m_ToothBranches.remove(integer);
        }
        boolean flag = false;
        ControlledShape3D controlledshape3d = null;
        for(int i = 0; i < m_ControlledImplants.size(); i++)
            if(m_ControlledImplants.get(i) instanceof ControlledImplant3D)
            {
                ControlledImplant3D controlledimplant3d = (ControlledImplant3D)m_ControlledImplants.get(i);
                if(controlledimplant3d.getOverlayID() == integer.intValue())
                    controlledshape3d = m_ControlledImplants.get(i);
            }

        if(controlledshape3d != null)
        {
            flag = controlledshape3d.isSelected();
            m_ControlledImplants.remove(controlledshape3d);
        }
        return flag;
    }

    public void updateContrastAndBrightness(int i, int j)
    {
    }

    public void updateSharpen(int i)
    {
    }
	
	/**
	 * Turns a face image into a textured Shape3D and adds it to the overlay switch. Grid
	 * information, when given, disables triangles, and black is removed from the texture before
	 * the appearance is built. The node layout of BranchGroup, then TransformGroup, then Shape3D
	 * with the Overlay as user data, each at child 0, is what the lookup methods below expect.
	 */
	public void add3DPhotoOverlay(Overlay overlay, byte[] faceX3DImage,
			byte[] gridInformation, ImageController imageController) {
		// 1 create proface image
		ProFaceImage pfImage;
		ProFaceImageReader pfReader = new ProFaceImageReader(faceX3DImage);
		pfImage = pfReader.getProFaceImage();
		CImage cimg = null;
		cimg = imageController.getProFaceCImage(overlay);

		if (gridInformation != null) {
			boolean[] disabledTriangleArray = ProFaceImageReader
					.getDisabledTriangleArray(pfImage.getGridWidth(),
							pfImage.getGridHeight(), gridInformation);
			// mark the triangles given by the grid information as disabled
			if (disabledTriangleArray != null) {
				pfImage.setDisabledTriangleArray(disabledTriangleArray);
			}
		}

		// get geometry info and add to branch group...
		GeometryInfo gi = pfImage.createGeometryInfo(true, null);
		Color cl = new Color(overlay.getColor());
		pfImage.removeAllBlackFromTexture();
		Appearance app = createAppearance(cl.getRed() / 255f,
				cl.getGreen() / 255f, cl.getBlue() / 255f,
				(float) overlay.getTransparency(), pfImage.getTexture());

		// The textured appearance has no material, so lighting does not shade it; these settings
		// replace the back-face normal flip that createAppearance set.
		if (app != null && app.getPolygonAttributes() != null) {
			app.getPolygonAttributes().setBackFaceNormalFlip(false);
			app.getPolygonAttributes().setCullFace(PolygonAttributes.CULL_BACK);

			// test if video texture images where manipulated and update texture
			// image of appearance
			int x = 0, y = 0, z = 0;
			int update = 0;

			// -1 means the attribute is absent; the first two attributes count only when positive
			// and the third when nonzero, and any count above zero reprocesses the texture.
			if (cimg.getIntAttrib(730) != -1) {
				x = cimg.getIntAttrib(730);
				if (x > 0) {
					update++;
				}
			}

			if (cimg.getIntAttrib(731) != -1) {
				y = cimg.getIntAttrib(731);
				if (y > 0) {
					update++;
				}
			}

			if (cimg.getIntAttrib(732) != -1) {
				z = cimg.getIntAttrib(732);
				if (z != 0) {
					update++;
				}
			}
			if (update != 0) {
				Texture2D texture = (Texture2D) app.getTexture();
				BufferedImage target = pfImage.getTexture();
				ProFaceImageControl pfICont = new ProFaceImageControl();

				if (pfICont != null) {

					pfICont.setFields(texture, app, target);
					pfICont.updateImage(z);// update offset
					pfICont.updateImage(x, y);// update zoom x and y
				}
			}
		}

		Shape3D s = new Shape3D(gi.getGeometryArray(), app);
		// Appearance and geometry write rights let updateOverlay and deleteOverlay change the
		// shape once it is live.
		s.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		s.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		s.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		s.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		s.setUserData(overlay);
		// In a ceph dialog only the Overlay object gets transparency 1.0; the appearance keeps the
		// value read before.
		if (m_IsCephDialog)
			overlay.setTransparency(1.0);
		BranchGroup bg = new BranchGroup();
		bg.setCapability(17);
		bg.setCapability(17);
		bg.setCapability(15);
		bg.setCapability(19);
		TransformGroup tg1 = new TransformGroup();
		tg1.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tg1.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tg1.addChild(s);
		Transform3D tf = new Transform3D();
		// Half the cube side in voxels times the texture ratio is added to each axis: 512 voxels
		// with ratio 0.2 add 51.2.
		double correction = (m_CubeVoxelSize / 2.0) * m_CubePixelSize;
		tf.setEuler(new Vector3d(overlay.getRotX(), overlay.getRotY(),
				overlay.getRotZ()));
		tf.setTranslation(new Vector3d(overlay.getX() + correction, overlay
				.getY() + correction, overlay.getZ() + correction));
		tg1.setTransform(tf);
		bg.addChild(tg1);
		bg.compile();

		m_OverlaySwitch.addChild(bg);
		// adjust chidmask
		int index = m_OverlaySwitch.indexOfChild(bg);
		BitSet mask = m_OverlaySwitch.getChildMask();
		mask.set(index, (overlay.getEnabled() == 3));
		m_OverlaySwitch.setChildMask(mask);

	}

	/**
	 * Collects the Overlay user data of every child with the expected layout, in switch order and
	 * regardless of its mask bit; children of any other shape are skipped.
	 */
	public ArrayList<Overlay> getRenderedOverlays() {
		ArrayList<Overlay> list = new ArrayList<>();
		Overlay o;
		BranchGroup bg;
		TransformGroup tg;
		Shape3D sh3d;
		Enumeration en = m_OverlaySwitch.getAllChildren();
		while (en.hasMoreElements()) {
			o = null;
			bg = null;
			tg = null;
			sh3d = null;

			Object ch = en.nextElement();
			if (ch != null && ch instanceof BranchGroup) {
				bg = (BranchGroup) ch;
				if (bg.getChild(0) != null
						&& bg.getChild(0) instanceof TransformGroup) {
					tg = (TransformGroup) bg.getChild(0);
					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						sh3d = (Shape3D) tg.getChild(0);
						if (sh3d.getUserData() != null
								&& sh3d.getUserData() instanceof Overlay) {
							o = (Overlay) sh3d.getUserData();
							list.add(o);
						}
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * gets all Overlays that have type 1 and are rendered in the canvas. 
	 */
	public LinkedList<Overlay> getSurfaceScanOverlays() {
		// Only type 1 overlays are kept, hidden ones included; hasNoChildrenToDraw checks their
		// enabled value itself.
		LinkedList<Overlay> list = new LinkedList<>();
		
		Overlay o;
		BranchGroup bg;
		TransformGroup tg;
		Shape3D sh3d;
		Enumeration en = m_OverlaySwitch.getAllChildren();
		while (en.hasMoreElements()) {
			o = null;
			bg = null;
			tg = null;
			sh3d = null;

			Object ch = en.nextElement();
			if (ch != null && ch instanceof BranchGroup) {
				bg = (BranchGroup) ch;
				if (bg.getChild(0) != null
						&& bg.getChild(0) instanceof TransformGroup) {
					tg = (TransformGroup) bg.getChild(0);
					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						sh3d = (Shape3D) tg.getChild(0);
						if (sh3d.getUserData() != null
								&& sh3d.getUserData() instanceof Overlay) {
							o = (Overlay) sh3d.getUserData();
							if (o.getType() == 1) {
								list.add(o); 
							}
							
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Sets the bit of every BranchGroup child, writing the mask after each one.
	 */
	public void setOverlaysVisible() {
		BranchGroup bg;
		BitSet mask = m_OverlaySwitch.getChildMask();
		Enumeration en = m_OverlaySwitch.getAllChildren();
		while (en.hasMoreElements()) {
			bg = null;
			Object ch = en.nextElement();
			if (ch != null && ch instanceof BranchGroup) {
				bg = (BranchGroup) ch;
				int idx = m_OverlaySwitch.indexOfChild(bg);
				mask.set(idx);
				m_OverlaySwitch.setChildMask(mask);
			}
		}
	}

	/**
	 * Returns true at the first overlay with the given image id.
	 */
	public boolean findOverlayInSwitch(int pfImageID) {
		boolean found = false;
		Overlay o;
		BranchGroup bg;
		TransformGroup tg;
		Shape3D sh3d;
		Enumeration en = m_OverlaySwitch.getAllChildren();
		while (en.hasMoreElements()) {
			o = null;
			bg = null;
			tg = null;
			sh3d = null;

			Object ch = en.nextElement();
			if (ch != null && ch instanceof BranchGroup) {
				bg = (BranchGroup) ch;
				if (bg.getChild(0) != null
						&& bg.getChild(0) instanceof TransformGroup) {
					tg = (TransformGroup) bg.getChild(0);
					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						sh3d = (Shape3D) tg.getChild(0);
						if (sh3d.getUserData() != null
								&& sh3d.getUserData() instanceof Overlay) {
							o = (Overlay) sh3d.getUserData();
							if (o.getPfImageID() == pfImageID) {
								found = true;
								return found;
							}
						}
					}

				}
			}
		}
		return found;
	}

	/**
	 * Every overlay with the given image id gets its bit set to renderAgain, not just the first.
	 */
	public void updateOverlaySwitches(int pfImageID, boolean renderAgain) {
		Overlay o;
		BranchGroup bg;
		TransformGroup tg;
		Shape3D sh3d;
		BitSet mask = m_OverlaySwitch.getChildMask();
		Enumeration en = m_OverlaySwitch.getAllChildren();
		while (en.hasMoreElements()) {
			o = null;
			bg = null;
			tg = null;
			sh3d = null;

			Object ch = en.nextElement();
			if (ch != null && ch instanceof BranchGroup) {
				bg = (BranchGroup) ch;
				if (bg.getChild(0) != null
						&& bg.getChild(0) instanceof TransformGroup) {
					tg = (TransformGroup) bg.getChild(0);
					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						sh3d = (Shape3D) tg.getChild(0);
						if (sh3d.getUserData() != null
								&& sh3d.getUserData() instanceof Overlay) {
							o = (Overlay) sh3d.getUserData();
							if (o.getPfImageID() == pfImageID) {
								int idx = m_OverlaySwitch.indexOfChild(bg);
								mask.set(idx, renderAgain);
								m_OverlaySwitch.setChildMask(mask);
							}

						}
					}

				}
			}
		}
	}

	/**
	 * Updates only the first overlay with the same image id: its transform is rebuilt as in
	 * add3DPhotoOverlay, and enabled, colour and transparency are copied into the stored Overlay.
	 * The child mask is left as it is.
	 */
	public void updateOverlay(Overlay updateOverlay) {
		Overlay o;
		BranchGroup bg;
		TransformGroup tg;
		Shape3D sh3d;
		Enumeration en = m_OverlaySwitch.getAllChildren();
		int type = 2;
		BitSet mask = m_OverlaySwitch.getChildMask();

		while (en.hasMoreElements()) {
			o = null;
			bg = null;
			tg = null;
			sh3d = null;

			Object ch = en.nextElement();
			if (ch != null && ch instanceof BranchGroup) {
				bg = (BranchGroup) ch;
				if (bg.getChild(0) != null
						&& bg.getChild(0) instanceof TransformGroup) {
					tg = (TransformGroup) bg.getChild(0);
					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						sh3d = (Shape3D) tg.getChild(0);
						if (sh3d.getUserData() != null
								&& sh3d.getUserData() instanceof Overlay) {
							o = (Overlay) sh3d.getUserData();
							if (o.getPfImageID() == updateOverlay
									.getPfImageID()) {

								int index = m_OverlaySwitch.indexOfChild(bg);
								if (sh3d.getParent() instanceof TransformGroup) {
									tg = (TransformGroup) sh3d.getParent();
									Transform3D tf = new Transform3D();
									tf.setEuler(new Vector3d(updateOverlay
											.getRotX(), updateOverlay.getRotY(),
											updateOverlay.getRotZ()));
									double correction = (m_CubeVoxelSize / 2.0)
											* m_CubePixelSize;
									tf.setTranslation(new Vector3d(updateOverlay
											.getX() + correction, updateOverlay
											.getY() + correction, updateOverlay
											.getZ() + correction));
									tg.setTransform(tf);
								}
								o.setEnabled(updateOverlay.getEnabled());

								// update appearance
								Color cl = new Color(updateOverlay.getColor());
								o.setColor(updateOverlay.getColor());
								String path = updateOverlay.getTexturePath();
								if (path != null && path.length() >= 2)
									;
								o.setTransparency(updateOverlay
										.getTransparency());

								if (m_IsCephDialog)
									o.setTransparency(1.0);

								// Transparency is writable through the capability set in
								// createAppearance. Only untextured overlays have a material:
								// ambient takes the colour and diffuse its darker version, so
								// (200, 100, 50) gives (140, 70, 35).
								if (sh3d != null && sh3d.getAppearance() != null) {
									if (sh3d.getAppearance()
											.getTransparencyAttributes() != null) {
										sh3d.getAppearance()
												.getTransparencyAttributes()
												.setTransparency(
														(float) updateOverlay
																.getTransparency());
									}
									if (sh3d.getAppearance().getMaterial() != null) {
										sh3d.getAppearance()
												.getMaterial()
												.setAmbientColor(
														cl.getRed() / 255f,
														cl.getGreen() / 255f,
														cl.getBlue() / 255f);
										sh3d.getAppearance()
												.getMaterial()
												.setDiffuseColor(
														cl.darker().getRed() / 255f,
														cl.darker().getGreen() / 255f,
														cl.darker().getBlue() / 255f);
									}

								}
								return;
							}
						}
					}

				}
			}
		}
	}

	/**
	 * Removes every overlay whose image id and type both match, clearing its user data, appearance
	 * and geometry so the lookup methods no longer see it.
	 */
	public void deleteOverlay(Overlay d3dOverlay) {

		Enumeration enumer;
		Overlay o;
		BranchGroup subbg;
		TransformGroup tg;
		Shape3D sh3d;
		enumer = m_OverlaySwitch.getAllChildren();
		long start = System.nanoTime();

		while (enumer.hasMoreElements()) {
			o = null;
			subbg = null;
			tg = null;
			sh3d = null;

			Object ch = enumer.nextElement();
			if (ch != null && ch instanceof BranchGroup) {
				subbg = (BranchGroup) ch;
				if (subbg.getChild(0) != null
						&& subbg.getChild(0) instanceof TransformGroup) {
					tg = (TransformGroup) subbg.getChild(0);
					if (tg.getChild(0) != null && tg.getChild(0) instanceof Shape3D) {
						sh3d = (Shape3D) tg.getChild(0);
						if (sh3d.getUserData() != null
								&& sh3d.getUserData() instanceof Overlay) {
							o = (Overlay) sh3d.getUserData();
							if (o.getPfImageID() == d3dOverlay.getPfImageID()
									&& o.getType() == d3dOverlay.getType()) {
								m_OverlaySwitch.removeChild(subbg);
								sh3d.setUserData(null);
								sh3d.setAppearance(null);
								sh3d.removeAllGeometries();
								sh3d = null;
								subbg.detach();
								subbg = null;
							}
						}
					}
				}
			}
		}

		// ask the VM to release the removed geometry
		System.runFinalization();
		System.gc();

	}

	/**
	 * Builds a lit, transparent appearance. Ambient gets the colour, diffuse its darker version
	 * and specular white with shininess 10; the material is used only when there is no texture. A
	 * texture is loaded at base level with linear filtering and replaces the object colour, and
	 * only its T direction is clamped. Transparency uses NICEST mode with write capability for
	 * updateOverlay.
	 */
	private Appearance createAppearance(float r, float grn, float b, float tp,
			BufferedImage tex) {
		Material mat;
		Appearance planeApp = new Appearance();
		mat = new Material();
		mat.setLightingEnable(true);
		mat.setCapability(Material.ALLOW_COMPONENT_WRITE);

		Color3f col1 = new Color3f(r, grn, b);
		Color3f col2 = new Color3f(col1);
		Color cl = new Color(col1.x, col1.y, col1.z);
		Color3f col3 = new Color3f(cl.darker().getRed() / 255f, cl.darker()
				.getGreen() / 255f, cl.darker().getBlue() / 255f);
		Color3f col4 = new Color3f(1.0f, 1.0f, 1.0f);
		// specular hilite
		mat.setShininess(10.0f);

		mat.setAmbientColor(col2);
		mat.setDiffuseColor(col3);
		mat.setSpecularColor(col4);

		if (tex == null) {
			planeApp.setMaterial(mat);
		}

		javax.media.j3d.PolygonAttributes pa = new javax.media.j3d.PolygonAttributes();
		pa.setBackFaceNormalFlip(true);
		// cull face
		pa.setCullFace(javax.media.j3d.PolygonAttributes.CULL_BACK);
		planeApp.setPolygonAttributes(pa);

		if (tex != null) {
			Texture tx;
			TextureAttributes ta;

			ImageComponent2D[] img = new ImageComponent2D[1];
			BufferedImage target = tex;
			int rgbWidth = target.getWidth();
			int rgbHeight = target.getHeight();
			img[0] = new ImageComponent2D(ImageComponent.FORMAT_RGBA,
					target, false, true);
			tx = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, rgbWidth,
					rgbHeight);
			tx.setImage(0, img[0]);
			tx.setMinFilter(Texture.BASE_LEVEL_LINEAR);
			tx.setMagFilter(Texture.BASE_LEVEL_LINEAR);
			tx.setBoundaryModeT(Texture.CLAMP);
			planeApp.setTexture(tx);

			// apply method
			ta = new TextureAttributes();
			ta.setTextureMode(TextureAttributes.REPLACE);
			planeApp.setTextureAttributes(ta);

		}

		// add transparancy to the appearance
		TransparencyAttributes transparencyAttribute = new TransparencyAttributes();
		transparencyAttribute
				.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		transparencyAttribute
				.setTransparencyMode(TransparencyAttributes.NICEST);
		transparencyAttribute.setTransparency(tp);
		planeApp.setTransparencyAttributes(transparencyAttribute);
		return planeApp;
	}

	/**
	 * requests the STL of the first nerve shape.
	 */
	public void createNerveSTL() {
		// Hashtable enumeration order is unspecified, so the nerve used is not tied to the lowest
		// key; with no nerves nothing happens, and errors are printed to standard output.
		try {
			Enumeration enu = m_Nerves.elements();
			if (enu.hasMoreElements()) {
				NerveShape ns = (NerveShape) enu.nextElement();
				ns.getSTL();
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}

	}

	/**
	 * create STL of the current sagittal plane.
	 * 
	 */
	public void createSagittalSTL() {
		// Errors are printed to standard output rather than thrown.
		try {
			m_SagittalPlane.getSTL();
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}

	}

	public void updateImage() {
		if (!m_Volume.hasData()) {
			return;
		}

	}

	/**
	 * Returns two flags: whether there is no visible geometry, and whether a visible surface scan
	 * decided it. An enabled value of 3 on any type 1 overlay settles the answer at once;
	 * otherwise the checks stop at the first visible source. A plane family counts only when its
	 * show flag is set and its mask is not empty.
	 */
	public boolean[] hasNoChildrenToDraw() {

		boolean noVisibleGeometry = true;
		boolean isSurfaceScan = false;

		LinkedList<Overlay> l = this.getSurfaceScanOverlays();
		if (l != null) {// detect surfaces
			for (Overlay o : l) {
				if (o.getEnabled() == 3) {
					noVisibleGeometry = false;
					isSurfaceScan = true;
					break;
				}
			}
		}
		if (isSurfaceScan) {
			// a visible surface scan is enough, the other switches are not checked
		} else if (this.voiBoxSwitch.getWhichChild() != Switch.CHILD_NONE)
			noVisibleGeometry = false;
		else if (m_ShowXPlane
				&& !this.m_ExplorerPlaneSwitchX.getChildMask().isEmpty())
			noVisibleGeometry = false;
		else if (m_ShowYPlane
				&& !this.m_ExplorerPlaneSwitchY.getChildMask().isEmpty())
			noVisibleGeometry = false;
		else if (m_ShowZPlane
				&& !this.m_ExplorerPlaneSwitchZ.getChildMask().isEmpty())
			noVisibleGeometry = false;
		else if ((m_ShowSagittalPlane
				|| m_ShowAxialPAPlane
				|| m_ShowAxialCAPlane
				|| m_ShowCrossSecPlane || m_ShowPanoramicPlane)
				&& !this.m_PanoramicPlaneSwitch.getChildMask().isEmpty())
			noVisibleGeometry = false;
		else if ((m_ShowTAPlane
				|| m_ShowPARPlane
						|| m_ShowPALPlane
						|| m_ShowCRPlane || m_ShowCLPlane)
				&& !this.m_TMJPlaneSwitch.getChildMask().isEmpty())
			noVisibleGeometry = false;
		else if ((m_ShowCXPlane
				|| m_ShowCYPlane || m_ShowCZPlane)
				&& !this.m_ComparePlaneSwitch.getChildMask().isEmpty())
			noVisibleGeometry = false;
		else if (this.m_MeasurementSwitch.hasVisibleChildren())
			noVisibleGeometry = false;
		else if (this.m_RegionSwitch.hasVisibleChildren())
			noVisibleGeometry = false;
		else if (this.m_NerveSwitch.hasVisibleChildren())
			noVisibleGeometry = false;
		else if (this.m_ImplantSwitch.hasVisibleChildren())
			noVisibleGeometry = false;
		else if (this.m_IOScanSwitch.hasVisibleChildren())
			noVisibleGeometry = false;
		else if (this.m_ToothSwitch.hasVisibleChildren())
			noVisibleGeometry = false;
		else if (this.m_JawsSwitch.hasVisibleChildren())
			noVisibleGeometry = false;
		else if (this.m_JawTrackingSphereSwitch.hasVisibleChildren())
			noVisibleGeometry = false;
		else if (this.m_MarkerSwitch.hasVisibleChildren())
			noVisibleGeometry = false;

		if (debug) {
			System.err
					.println("CubeRenderer:hasNoChildrenTodraw no java 3d objects to draw? "
							+ noVisibleGeometry);
		}
		return new boolean[] { noVisibleGeometry, isSurfaceScan };
	}

	public boolean hasVisibleObjects() {
		return !hasNoChildrenToDraw()[0];
	}

	/**
	 * update the switches based on the visibility flags
	 */
	public void updateSwitches() {
		// Reapplies every switch from the stored flags and attributes, and is skipped entirely
		// while restorePending is set.
		long start = System.nanoTime();
		if (this.restorePending)
			return;
		// coord System
		if (coordSysAttr.getValue())
			coordSwitch.setWhichChild(Switch.CHILD_ALL);
		else
			coordSwitch.setWhichChild(Switch.CHILD_NONE);

		if (voiBoxAttr.getValue()) {
			voiBoxSwitch.setWhichChild(Switch.CHILD_ALL);
		} else {
			voiBoxSwitch.setWhichChild(Switch.CHILD_NONE);
		}
		this.onShowMeasurements(this.m_ShowMeasurements, this.m_SelectedModule);
		this.onShowNerves(this.m_ShowNerves);
		this.onShowImplants(this.m_ShowImplants);

		this.onIOScanVisibilityChange();
		this.onToothVisibilityChange();
		onJawSegmentationVisibilityChange();
		double dur = (double) (System.nanoTime() - start);
	}
	
	
	/**
	 * Builds the fixed part of the graph: an OrderedGroup holding RotationGroup, the lights, the
	 * mouse translate and other behaviors, and optionally the control widgets, plus a black
	 * background. Under RotationGroup, objectGroup moves with the mouse and holds centerGroup,
	 * whose ordered child draws the measurement switch before the dynamic content and the VOI box.
	 * m_Volume and m_CreateImplantControls must be set before this runs.
	 */
	BranchGroup createSceneGraph() {     
	      Color3f 		light1Color = new Color3f(0.7f,0.7f,0.7f);
	      Vector3f 		light1Direction  = new Vector3f(1.0f, 0.0f, 0.5f);
	      Color3f 		light2Color = new Color3f(1.0f,1.0f,1.0f);

 
	      
	      OrderedGroup 	m_CommandGroup = new OrderedGroup();
          m_CommandGroup.setPickable(false);
          TransformGroup RotationGroup = new TransformGroup();
          Transform3D t3d = new Transform3D();
          
          double intel_modif_factor = 1.0;
          
	      // Only renderer type 1 gets the axis permutation from (x, y, z) to (y, z, x); other
	      // types keep the identity.
	      switch(m_RendererType){
	      case 1:{
		      t3d.set(new Matrix3d( 0.0, 1.0, 0.0, 
				                    0.0, 0.0, 1.0, 
				                    1.0, 0.0, 0.0));
		      break;
	      }
	      }
				     
	      t3d.setScale(intel_modif_factor);
			     
			      RotationGroup.setTransform(t3d);
			      m_CommandGroup.addChild(RotationGroup);
			     
	          staticAttachGroup = new Group();
	          staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_READ);
	          staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
	          staticAttachGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		      RotationGroup.addChild(staticAttachGroup);
	          staticAttachGroup.setPickable(false);
	          
			  objectGroup = new TransformGroup();
			  objectGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		      objectGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		      RotationGroup.addChild(objectGroup);
	          
		      centerGroup = new TransformGroup();
	          centerGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
	          centerGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
	          centerGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
	          centerGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
	          centerGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			  objectGroup.addChild(centerGroup);
			  
	          m_MeasurementSwitch = new RxSwitch(Switch.CHILD_MASK);
	          m_MeasurementSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	          m_MeasurementSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	          m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	          m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
	          m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	          m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
	          m_MeasurementSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	          m_MeasurementSwitch.setName("m_MeasurementSwitch");
	          
	          OrderedGroup dynAttGr = new OrderedGroup();
	          BranchGroup dynAttBGr = new BranchGroup();
	          dynAttGr.setPickable(false);
	          dynAttBGr.setPickable(false);
	          dynAttGr.addChild(m_MeasurementSwitch);
	          dynAttGr.addChild(dynAttBGr);
			  centerGroup.addChild(dynAttGr);
			  
			  m_DynamicAttachGroup = new Group();
			  m_DynamicAttachGroup.setPickable(false);
			  m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_READ);
	          m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
	          m_DynamicAttachGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
			  dynAttBGr.addChild(m_DynamicAttachGroup);
	          
	          double adjField = 0.2;
	          // coordSwitch starts with all children shown.
	          coordSwitch = new Switch(Switch.CHILD_ALL);
	          coordSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	          coordSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	          coordSwitch.addChild(new CoordSysTransformGroup(adjField, new Vector3d(-(adjField/2),-(adjField/2),-(adjField/2))));
	          
	          ColoringAttributes voiColor = new ColoringAttributes(0.5f,0f,0f,ColoringAttributes.SHADE_GOURAUD);
	          Appearance ap = new Appearance();
	          ap.setColoringAttributes(voiColor);
	          // The VOI box geometry comes from m_Volume, so initContext must have run.
	          m_VoiBoxShape = new Shape3D(m_Volume.getVoiCoordinates(),ap);
	          
	          voiBoxSwitch = new Switch(Switch.CHILD_ALL);
	          voiBoxSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
	          voiBoxSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
	          voiBoxSwitch.addChild(m_VoiBoxShape);
	          dynAttBGr.addChild(voiBoxSwitch);
	          
	          // A radius of 100000 makes the lights and behaviors act anywhere in the scene.
	          BoundingSphere bounds =
	             new BoundingSphere(new Point3d(0.0,0.0,0.0), 100000.0);
	        
	          AmbientLight aLgt = new AmbientLight(light2Color);
	          aLgt.setInfluencingBounds(bounds);
	          m_DirectionalLight = new DirectionalLight(light1Color,
	          light1Direction);
	          // Direction write is needed because changeView updates this light while it is live.
	          m_DirectionalLight.setCapability(DirectionalLight.ALLOW_DIRECTION_WRITE);
	          m_DirectionalLight.setInfluencingBounds(bounds);
	          
	          m_CommandGroup.addChild(aLgt);
	          m_CommandGroup.addChild(m_DirectionalLight);
	          
	          m_MouseTranslate = new MyMouseTranslate(this);
	          // The mouse translate moves objectGroup, so everything below it follows while the
	          // lights and widgets in m_CommandGroup stay put.
	          m_MouseTranslate.setTransformGroup(objectGroup);
	          m_MouseTranslate.setSchedulingBounds(bounds);
	          m_MouseTranslate.setFactor(0.0025, 0.005);
	          m_CommandGroup.addChild(m_MouseTranslate);

			  
			  FirstFramesBehavior ffb = new FirstFramesBehavior(this);
			  ffb.setSchedulingBounds(bounds);
			  m_CommandGroup.addChild(ffb);
			  ExitKeyBehavior ekb = new ExitKeyBehavior();
			  ekb.setSchedulingBounds(bounds);
			  m_CommandGroup.addChild(ekb);
			  
			  
			  m_ControlWidgetSwitch = new Switch(Switch.CHILD_MASK);
			  m_ControlWidgetSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
			  m_ControlWidgetSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
			  Transform3D m_ControlInObjectTfxGrp = new Transform3D();
			  m_ControlInWorldTfxGrp = new TransformGroup(m_ControlInObjectTfxGrp);
			  m_ControlInWorldTfxGrp.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
	
			  // Without implant controls, the widget switch stays empty and is not added to the
			  // graph.
			  if(m_CreateImplantControls){
				  m_OrderedControlGroup = ControlledShape3D.getAxisControlShapeGroup();
				  m_ControlInWorldTfxGrp.addChild(m_OrderedControlGroup);
		
				  m_ControlWidgetSwitch.addChild(m_ControlInWorldTfxGrp);
				  m_ControlWidgetSwitch.addChild(ControlledShape3D.getSwingControlShapeGroup());
			  
			      m_CommandGroup.addChild(m_ControlWidgetSwitch);
			  }
	
	          



	    
	          
	          
	          
	      BranchGroup graphBranchGroup = new BranchGroup();
	      graphBranchGroup.addChild(m_CommandGroup);
	      
	      
	      
		  Background background = new Background(new Color3f(Color.BLACK));
		  BoundingSphere backgroundBounds =
		          new BoundingSphere(new Point3d(0.0,0.0,0.0), 100000.0);
		  background.setApplicationBounds(backgroundBounds);
		  background.setCapability(Background.ALLOW_COLOR_READ);
		  // Colour write lets onQuickshot change the background later.
		  background.setCapability(Background.ALLOW_COLOR_WRITE);
		  m_Background = background;
		  graphBranchGroup.addChild(background);
	      
		  
	      
	      return graphBranchGroup;
	   }
	
	
/**
 * Rebuilds the measurement lines of one module. Branches named moduleName are removed, and one new
 * branch holding all usable annotations is added under that name, but only if it has children.
 * Each vertex is divided by 1000, scaled by the spacing and mirrored in z against m_CubeVoxelSize;
 * consecutive points become line segments. A null table returns before anything is removed.
 */
public void updateAnnotations(Hashtable<CView3d, CAnnotation> annoVec,double spacing, String moduleName) 
{
	
	// Spacing is m_SpaceVal / m_RendererFactor / m_TexFactor, or the spacing argument for renderer
	// type 1.
	double ledSpaceVal = m_SpaceVal / m_RendererFactor / m_TexFactor;
	

	int ledCubeVoxelSize = m_CubeVoxelSize;
	
	if(m_RendererType == 1)
		ledSpaceVal = spacing;
	
	
	{
		String sprop = System.getProperty("j3d.rend");
		if(sprop != null){
			if(sprop.toLowerCase().equals("d3d")){
				m_Direct3D = true;
			}
		}
	}
	
	if(annoVec == null)
		return;
	
	
	
	double plandiffc = 0.5d;
	double plandiffi = 0.0d;
	
	if(m_RendererFactor == 1){
		plandiffc = 0.;
		plandiffi = 0.;
	}
	
	plandiffc = 1. - (1. / (double) this.m_RendererFactor); 
		
	BranchGroup rightGroupBranch = new BranchGroup();
	rightGroupBranch.setCapability(BranchGroup.ALLOW_DETACH);
	rightGroupBranch.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
	rightGroupBranch.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
	rightGroupBranch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
	
	try{
		clearMeasurementAnnos(moduleName);
	}catch (Exception e) {
		e.printStackTrace(System.out);
	}
	
	DecimalFormat fmt = new DecimalFormat();
	fmt.setMinimumFractionDigits(2);
	fmt.setMaximumFractionDigits(2);
	
	LinkedList<Point3d> ll_textCoord = new LinkedList<Point3d>();
	LinkedList<String> 	ll_textString = new LinkedList<String>();
	
	int nAnnos = 0; 
	for(Enumeration<CView3d> e = annoVec.keys() ; e.hasMoreElements() ;) 
	{
		CView3d tempVec = e.nextElement();		  
		  
		CAnnotation annotation = annoVec.get(tempVec);
	
		int Atype=annotation.getType();
	
		// Annotations with fewer than two vertices, and those of types 23, 24 and 25, draw
		// nothing.
		if (annotation.getVertices() == null)
			continue;
		if(annotation.getVertices().size() <= 1)
		{
			continue;
		}
		
		if ( (Atype==23) ||
				 (Atype==24) ||
				 (Atype==25))
				continue;
		
		RenderingAttributes ra = new RenderingAttributes();
		ra.setDepthBufferEnable(true);
		
		 
		 
		float r =0,g=0,b=0;
		 
		Color color   = annotation.getColor();
		 
		r=(float)color.getRed()/255;
		g=(float)color.getGreen()/255;
		b=(float)color.getBlue()/255;
		 
		// Flat shading in the annotation colour, scaled from 0-255 to 0-1.
		ColoringAttributes ca = new ColoringAttributes(r,g,b,ColoringAttributes.SHADE_FLAT);

			 
		Appearance appearance= new Appearance();

		
		
		LineAttributes la = new LineAttributes(1.0f, LineAttributes.PATTERN_SOLID, false);
		appearance.setLineAttributes(la);

		appearance.setColoringAttributes(ca);

		 
		Object[] verticeArray = annotation.getVertices().toArray();
		 
		Point3d [] verts = null;
		
		if(Atype == 16){
			// closed polygon: the first vertex is repeated at the end
			verts=new Point3d[verticeArray.length + 1];
			for (int k=0; k < verticeArray.length; k++) 
			{
				AnnotationVertex lavv = (AnnotationVertex)verticeArray[k];
				verts[k] = new Point3d(lavv.getX(), lavv.getY(), lavv.getZ());
			}
				AnnotationVertex lavv = (AnnotationVertex)verticeArray[0];
				verts[verticeArray.length] = new Point3d(lavv.getX(), lavv.getY(), lavv.getZ());
		}else if (Atype == 15 ||
				  Atype == 17 ||
				  Atype == 23){
			// ellipse outline; the closed variants draw three orthogonal ellipse arcs
			boolean isShut = false;
			
			if(Atype == 17  ||
			   Atype == 23)
				   isShut = true;
			if(isShut)
				verts = new Point3d[109];
			else
				verts = new Point3d[37];
			
			AnnotationVertex a1 = (AnnotationVertex)verticeArray[0];
			AnnotationVertex a2 = (AnnotationVertex)verticeArray[1];
			AnnotationVertex a3 = (AnnotationVertex)verticeArray[3];
			
			// The axis lengths and unit directions run from vertex 0 to vertices 1 and 3, in units
			// of 1000; radiusA and radiusB are half those distances.
			double dx = (a2.getX() - a1.getX()) / 1000 ;
			double dy = (a2.getY() - a1.getY()) / 1000 ;
			double dz = (a2.getZ() - a1.getZ()) / 1000 ;
			double radiusA = 0.5 * Math.sqrt(dx*dx + 
						                dy*dy + 
						                dz*dz);
			
			Vec3 ax_todo = new Vec3(dx,dy,dz);  
			
			ax_todo = ax_todo.scale(1. / ax_todo.len());
			dx = (a3.getX() - a1.getX()) / 1000 ;
			dy = (a3.getY() - a1.getY()) / 1000 ;
			dz = (a3.getZ() - a1.getZ()) / 1000 ;
			double radiusB = 0.5 * Math.sqrt(dx*dx + 
                    					dy*dy + 
                    					dz*dz);
			
			Vec3 bx_todo = new Vec3(dx,dy,dz);  
			
			bx_todo = bx_todo.scale(1. / bx_todo.len());
			
			Vec3 xx = new Vec3(((a1.getX())/1000),
								((a1.getY())/1000),
								((a1.getZ())/1000));
			
			// (2π / 9) / 4 is 10 degrees, so 37 steps run from 0 to 360 degrees inclusive and
			// close the curve.
			double alphinkrement = ((Math.PI * 2.) / 9.) / 4.;
			
			if(!isShut){
				for(int k = 0; k < 37; k++)
				{
					// Adding the radii moves the centre to half of each axis, so the ellipse fits
					// the rectangle spanned from vertex 0: at 0 degrees the point lies at full
					// length along A and halfway along B, and at 180 degrees on the B edge through
					// vertex 0.
					double xs = radiusA * Math.cos(k * alphinkrement) + radiusA;
					double ys = radiusB * Math.sin(k * alphinkrement) + radiusB;
					
					Vec3 point = xx.add(ax_todo.scale(xs)).add(bx_todo.scale(ys));
						 
					verts[k] = new Point3d(point.x*1000, point.y*1000, point.z*1000);
				}
			}else{
				// The closed form also needs vertex 5 for the third axis, so it requires at least
				// six vertices.
				AnnotationVertex a4 = (AnnotationVertex)verticeArray[5];
				dx = (a4.getX() - a1.getX()) / 1000 ;
				dy = (a4.getY() - a1.getY()) / 1000 ;
				dz = (a4.getZ() - a1.getZ()) / 1000 ;
				double radiusC = 0.5 * Math.sqrt(dx*dx + 
	                    					dy*dy + 
	                    					dz*dz);
				
				Vec3 cx_todo = new Vec3(dx,dy,dz);
				
				cx_todo = cx_todo.scale(1. / cx_todo.len());
				
				int pektiz = 0;
				
				Vec3 origin = xx.add(cx_todo.scale(radiusC));
				// 9 + 36 + 27 + 37 = 109 points. The lifted A-B ellipse runs from 0 to 80 degrees,
				// the B-C ellipse then starts at the A-B 90-degree point, and A-B resumes at 90
				// degrees; the A-C ellipse starts at the A-B 0-degree point, so consecutive
				// segments join where the ellipses meet.
				for(int k = 0; k < 9; k++)
				{
					double xs = radiusA * Math.cos(k * alphinkrement) + radiusA;
					double ys = radiusB * Math.sin(k * alphinkrement) + radiusB;
					Vec3 point = origin.add(ax_todo.scale(xs)).add(bx_todo.scale(ys));
					verts[pektiz] = new Point3d(point.x*1000, point.y*1000, point.z*1000);
					pektiz++;
				}
				
				origin = xx.add(ax_todo.scale(radiusA));
				for(int k = 0; k < 36; k++)
				{
					double xs = radiusB * Math.cos(k * alphinkrement) + radiusB;
					double ys = radiusC * Math.sin(k * alphinkrement) + radiusC;
					Vec3 point = origin.add(bx_todo.scale(xs)).add(cx_todo.scale(ys));
					verts[pektiz] = new Point3d(point.x*1000, point.y*1000, point.z*1000);
					pektiz++;
				}
				
				origin = xx.add(cx_todo.scale(radiusC));
				for(int k = 9; k < 36; k++)
				{
					double xs = radiusA * Math.cos(k * alphinkrement) + radiusA;
					double ys = radiusB * Math.sin(k * alphinkrement) + radiusB;
					Vec3 point = origin.add(ax_todo.scale(xs)).add(bx_todo.scale(ys));
					verts[pektiz] = new Point3d(point.x*1000, point.y*1000, point.z*1000);
					pektiz++;
				}
				
				origin = xx.add(bx_todo.scale(radiusB));
				for(int k = 0; k < 37; k++)
				{
					double xs = radiusA * Math.cos(k * alphinkrement) + radiusA;
					double ys = radiusC * Math.sin(k * alphinkrement) + radiusC;
					Vec3 point = origin.add(ax_todo.scale(xs)).add(cx_todo.scale(ys));
					verts[pektiz] = new Point3d(point.x*1000, point.y*1000, point.z*1000);
					pektiz++;
				}
			}
			
			 
		}
		else if(Atype == 18 || Atype == 24){
			// box edges drawn as one line strip through the eight corners
			int[] boxOrder = {0, 5, 0, 1, 4, 1, 2, 7, 2, 3, 0, 3, 6, 5, 4, 7, 6};
			// Vertices 0 to 7 must exist; the 17 indices make 16 segments that cover the 12
			// distinct edges, some of them twice.
			verts = new Point3d[boxOrder.length];
			for(int k = 0; k < boxOrder.length; k++)
			{
				AnnotationVertex lavv = (AnnotationVertex)verticeArray[boxOrder[k]];
				verts[k] = new Point3d(lavv.getX(), lavv.getY(), lavv.getZ());
			}
		}
		else{
			verts=new Point3d[verticeArray.length];
		for(int k=0;k < verticeArray.length; k++) 
		{
			AnnotationVertex lavv = (AnnotationVertex)verticeArray[k];
			verts[k] = new Point3d(lavv.getX(), lavv.getY(), lavv.getZ());
		} 
		}
		
		// Each pair of consecutive points fills six slots, one segment. For vertex (128000, 64000,
		// 100000), cube size 256 and spacing 1/512, the first point is (0.25, 0.125, (256 - 100) /
		// 512 ≈ 0.305).
		double [] coords3d = new double[verts.length * 6];
		for(int j = 0;j < verts.length - 1;j++){
			
			Point3d gr = verts[j];

			double gx = gr.x / 1000.;
			double gy = gr.y / 1000.;
			double gz = gr.z / 1000.;

			
			

		  coords3d[j * 6 + 0] = ledSpaceVal * gx;
		  coords3d[j * 6 + 1] = ledSpaceVal * gy;
		  coords3d[j * 6 + 2] = ledSpaceVal * (ledCubeVoxelSize - gz);
		  
		  Point3d gr1 = verts[j + 1];

		  double gx1 = gr1.x / 1000.;
		  double gy1 = gr1.y / 1000.;
		  double gz1 = gr1.z / 1000.;


		  
		  coords3d[j * 6 + 3] = ledSpaceVal * gx1;
		  coords3d[j * 6 + 4] = ledSpaceVal * gy1;
		  coords3d[j * 6 + 5] = ledSpaceVal * (ledCubeVoxelSize - gz1);

		  
		  // Both branches add the same two values, so these are the segment midpoints.
		  double gjx = (coords3d[j*6+0]>coords3d[j*6+3] ? coords3d[j*6+0]+coords3d[j*6+3] : coords3d[j*6+3]+coords3d[j*6+0]) / 2.;
		  double gjy = (coords3d[j*6+1]>coords3d[j*6+4] ? coords3d[j*6+1]+coords3d[j*6+4] : coords3d[j*6+4]+coords3d[j*6+1]) / 2.;
		  double gjz = (coords3d[j*6+2]>coords3d[j*6+5] ? coords3d[j*6+2]+coords3d[j*6+5] : coords3d[j*6+5]+coords3d[j*6+2]) / 2.;

		  
		  
		  // Type 20 labels every segment midpoint with its length times spacing, with two decimals
		  // in the default locale's format: (0, 0, 0) to (3000, 4000, 0) with spacing 0.2 reads
		  // 1.00.
		  if(Atype == 20){
			  ll_textCoord.add(new Point3d(gjx,
					  		gjy,
					  		gjz));
		      ll_textString.add(fmt.format(Math.sqrt(
		    		  ( gx-  gx1 )*( gx-  gx1 ) + 
		    		  ( gy-  gy1 )*( gy-  gy1 ) + 
		    		  ( gz-  gz1 )*( gz-  gz1 )
		    		  ) * spacing));
		  }
		  if(Atype == 21)
			  if(j == 0){
				 ll_textCoord.add(new Point3d( coords3d[j*6+3],
						 					   coords3d[j*6+4],
			                                   coords3d[j*6+5]));
				 // Type 21 labels the end of the first segment with the third colon-separated part
				 // of the view name, or ? when that part is missing; if the part contains Angle,
				 // the text from six characters after it is used, so Angle 45.0 gives 45.0.
				 String[] viewNameParts = tempVec.getViewName().split(":");
				 String sDistance = "?";
				 if(viewNameParts.length > 2)
					sDistance = viewNameParts[2];
				 int rtIdx = sDistance.indexOf("Angle");
				 if(rtIdx >= 0){
					 sDistance = sDistance.substring(rtIdx + 6,sDistance.length());
					 rtIdx = sDistance.indexOf(":");
					 if(rtIdx > 0)
						 sDistance = sDistance.substring(0, rtIdx);
				 }
				 ll_textString.add(sDistance);
			  }
		}
		LineArray ar = new LineArray(coords3d.length,
										LineArray.COORDINATES);
		{
			ar.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
			ar.setCoordinates(0,coords3d);
		}
		Shape3D     shape3d = new Shape3D(ar,appearance);
		
		 rightGroupBranch.addChild(shape3d);
          
       }
	
	
	// Text labels are created only when m_Direct3D is set.
	if(m_Direct3D){
		
		Object[] textKoordinate = ll_textCoord.toArray();
		Object[] textString		= ll_textString.toArray();
		
		for(int sto = 0; sto < textKoordinate.length; sto++){
			Point3d p3d = (Point3d)textKoordinate[sto];

			
			BranchGroup bg = AxisRenderer.createLabel((String)textString[sto],
					(float)p3d.x,
					(float)p3d.y,
					(float)p3d.z);
			
			rightGroupBranch.addChild(bg);
		}
	}
	
	 
	rightGroupBranch.compile();
	
	try{
		rightGroupBranch.setName(moduleName);
	}catch (Throwable e) {
	}
	// After adding, visibility is reapplied so the new branch follows the selected module.
	if(rightGroupBranch.numChildren()>0){
		m_MeasurementSwitch.addChild(rightGroupBranch);
		
		onShowMeasurements(m_ShowMeasurements, m_SelectedModule);
	}
}

    /**
     * Children are collected before any removal so that removing does not shift the indices being
     * read; a null ID removes every BranchGroup child, and any other ID removes only those with
     * that name.
     */
    private void clearMeasurementAnnos(String ID) {
		int numChildren = m_MeasurementSwitch.numChildren();
		LinkedList<BranchGroup> childrenToBeRemoved = new LinkedList<>();
		for (int i = 0; i < numChildren; i++) {
			Node child = m_MeasurementSwitch.getChild(i);
			if (child instanceof BranchGroup) {
				BranchGroup branchGroup = (BranchGroup) child;
				childrenToBeRemoved.add(branchGroup);
			}
		}

		// if ID is null, then remove all children
		if (ID == null) {
			for (BranchGroup child : childrenToBeRemoved) {
				m_MeasurementSwitch.removeChild(child);
			}
		} else {
			for (BranchGroup child : childrenToBeRemoved) {
				String name = child.getName();
				if ((name != null) && (name.equals(ID))) {
					m_MeasurementSwitch.removeChild(child);
				}
			}
		}
	}

    /**
     * All three switches start with empty masks, so the planes stay hidden until
     * onShowExplorerPlanes sets them; the OrderedGroup draws X, Y and Z in that order.
     */
    public BranchGroup createExplorerPlaneBranchGP() {
        m_ExplorerPlaneSwitchX = new Switch(Switch.CHILD_MASK, new BitSet());
        m_ExplorerPlaneSwitchX.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_ExplorerPlaneSwitchX.setCapability(Switch.ALLOW_SWITCH_READ);

        m_ExplorerPlaneSwitchY = new Switch(Switch.CHILD_MASK, new BitSet());
        m_ExplorerPlaneSwitchY.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_ExplorerPlaneSwitchY.setCapability(Switch.ALLOW_SWITCH_READ);

        m_ExplorerPlaneSwitchZ = new Switch(Switch.CHILD_MASK, new BitSet());
        m_ExplorerPlaneSwitchZ.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_ExplorerPlaneSwitchZ.setCapability(Switch.ALLOW_SWITCH_READ);

        OrderedGroup ordered = new OrderedGroup();
        ordered.addChild(m_ExplorerPlaneSwitchX);
        ordered.addChild(m_ExplorerPlaneSwitchY);
        ordered.addChild(m_ExplorerPlaneSwitchZ);


        m_XPlane = new PlanarShape(m_XPlaneValueAttr);
        m_ExplorerPlaneSwitchX.addChild(m_XPlane.getShape());
        m_YPlane = new PlanarShape(m_YPlaneValueAttr);
        m_ExplorerPlaneSwitchY.addChild(m_YPlane.getShape());
        m_ZPlane = new PlanarShape(m_ZPlaneValueAttr);
        m_ExplorerPlaneSwitchZ.addChild(m_ZPlane.getShape());

        BranchGroup bg = new BranchGroup();

        bg.addChild(ordered);
        bg.compile();

        return bg;
    }

    /**
     * Children 0, 1 and 2 are the CX, CY and CZ planes, matching the bits in onShowComparePlanes.
     */
    public BranchGroup createComparePlaneBranchGP() {
        m_ComparePlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_ComparePlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_ComparePlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);

        m_CXPlane = new PlanarShape(m_CXPlaneValueAttr);
        m_ComparePlaneSwitch.addChild(m_CXPlane.getShape());
        m_CYPlane = new PlanarShape(m_CYPlaneValueAttr);
        m_ComparePlaneSwitch.addChild(m_CYPlane.getShape());
        m_CZPlane = new PlanarShape(m_CZPlaneValueAttr);
        m_ComparePlaneSwitch.addChild(m_CZPlane.getShape());

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_ComparePlaneSwitch);
        bg.compile();

        return bg;
    }

    /**
     * The add order here fixes the mask indices used by onShowPanoramicPlanes,
     * onShowCrossSectionPlanes and onPanoramicTypeChange; inserting or reordering a child shifts
     * them. The flat and 3D panoramic shapes share m_PanoramicPlaneValueAttr.
     */
    public BranchGroup createPanoramicPlaneBranchGP() {
        m_PanoramicPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_PanoramicPlaneSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

        m_SagittalPlane = new PlanarShape(m_SagittalPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_SagittalPlane.getShape());

        m_AxialPlanePA = new PlanarShape(m_AxialPAPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_AxialPlanePA.getShape());

        m_AxialPlaneCA = new PlanarShape(m_AxialCAPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_AxialPlaneCA.getShape());

        m_CrossSecPlane = new CrossSecShape(m_CrossSecPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_CrossSecPlane.getShape());

        m_PanoramicPlane = new PanoramicShape(m_PanoramicPlaneValueAttr);
        m_PanoramicPlane3D = new PanoramicShape3D(m_PanoramicPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane.getShape());
        m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane3D.getShape());
        m_PanoramicPlaneSwitch.addChild(m_PanoramicPlane3D.getShapeWireFrame());
        
        m_TangentCrossSecPlane = new CrossSecShape(m_TangentCrossSecPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_TangentCrossSecPlane.getShape());
        
        m_ImplantCentricPlane = new CrossSecShape(m_ImplantCentricPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_ImplantCentricPlane.getShape());

        m_ImplantCentricTangentPlane = new CrossSecShape(m_ImplantCentricTangentPlaneValueAttr);
        m_PanoramicPlaneSwitch.addChild(m_ImplantCentricTangentPlane.getShape());
        
        BranchGroup bg = new BranchGroup();
        bg.addChild(m_PanoramicPlaneSwitch);
        bg.compile();
        return bg;
    }

    /**
     * Children 0 to 4 are the axial, right PA, left PA, right cross and left cross planes,
     * matching onShowTMJPlanes.
     */
    public BranchGroup createTMJPlaneBranchGP() {
        m_TMJPlaneSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_TMJPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_TMJPlaneSwitch.setCapability(Switch.ALLOW_SWITCH_READ);

        m_AxialTMJPlane = new PlanarShape(m_AxialTMJPlaneValueAttr);
        m_TMJPlaneSwitch.addChild(m_AxialTMJPlane.getShape());

        m_RightPAPlane = new CrossSecShape(m_RightPAPlaneValueAttr);
        m_TMJPlaneSwitch.addChild(m_RightPAPlane.getShape());

        m_LeftPAPlane = new CrossSecShape(m_LeftPAPlaneValueAttr);
        m_TMJPlaneSwitch.addChild(m_LeftPAPlane.getShape());

        m_RightCrossPlane = new CrossSecShape(m_RightCrossPlaneValueAttr);
        m_TMJPlaneSwitch.addChild(m_RightCrossPlane.getShape());

        m_LeftCrossPlane = new CrossSecShape(m_LeftCrossPlaneValueAttr);
        m_TMJPlaneSwitch.addChild(m_LeftCrossPlane.getShape());

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_TMJPlaneSwitch);
        bg.compile();

        return bg;
    }

    /**
     * Starts with all children selected; onShowNerves switches between all and none.
     */
    public BranchGroup createNerveBranchGP() {
        m_NerveSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_NerveSwitch.setWhichChild(Switch.CHILD_ALL);
        m_NerveSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_NerveSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_NerveSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        m_NerveSwitch.setName("CubeRenderer:m_NerveSwitch");

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_NerveSwitch);
        bg.compile();
        return bg;
    }


    // Overlay: the switch hangs below a transform group
   
    public BranchGroup createOverlayBranchGP() {
    	
    	
        // add3DPhotoOverlay appends the children, and each child's index is its mask bit.
        m_OverlaySwitch = new Switch(Switch.CHILD_MASK);
        m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_OverlaySwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_OverlaySwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        
 
        Transform3D t3d = new Transform3D();
        TransformGroup somaGroupTr = new TransformGroup(t3d);
        
        somaGroupTr.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        somaGroupTr.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        
        somaGroupTr.addChild(m_OverlaySwitch);

        BranchGroup bg = new BranchGroup();
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        bg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        bg.addChild(somaGroupTr);
        bg.compile();
        
        return bg;
    }

    /**
     * Implants start fully shown, while the IO scan, tooth, jaw and marker switches below start in
     * mask mode with no bits set, so their children appear only through mask updates.
     */
    public BranchGroup createImplantBranchGP() {
        m_ImplantSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
        m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        m_ImplantSwitch.setName("CubeRenderer:m_ImplantSwitch");

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_ImplantSwitch);
        bg.compile();
        return bg;
    }

	public BranchGroup createIOScanBranchGP() {
        m_IOScanSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_IOScanSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_IOScanSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_IOScanSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        m_IOScanSwitch.setName("CubeRenderer:m_IOScanSwitch");

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_IOScanSwitch);
        bg.compile();
        return bg;
    }

    public BranchGroup createToothBranchGP() {
        m_ToothSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_ToothSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_ToothSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_ToothSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        m_ToothSwitch.setName("CubeRenderer:m_ToothSwitch");

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_ToothSwitch);
        bg.compile();
        return bg;
    }


	public BranchGroup createJawBranchGP() {
        m_JawsSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_JawsSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_JawsSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_JawsSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        m_JawsSwitch.setName("CubeRenderer:m_JawSwitch");

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_JawsSwitch);
        bg.compile();
        return bg;
    }


	public BranchGroup createMarkerBranchGP() {
        m_MarkerSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_MarkerSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_MarkerSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_MarkerSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        m_MarkerSwitch.setName("CubeRenderer:m_MarkerSwitch");

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_MarkerSwitch);
        bg.compile();
        return bg;
    }

    /**
     * Regions start fully shown and afterwards follow onShowMeasurements.
     */
    public BranchGroup createRegionBranchGP() {
        m_RegionSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_RegionSwitch.setWhichChild(Switch.CHILD_ALL);
        m_RegionSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_RegionSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_RegionSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        m_RegionSwitch.setName("CubeRenderer:m_RegionSwitch");

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_RegionSwitch);
        bg.compile();
        return bg;
    }
    
	public BranchGroup createSTLImportBranchGP() {
        // each primitive sits in a detachable branch below its own transform group
        m_SphereTransformGroup = new TransformGroup();
        m_CylinderTransformGroup = new TransformGroup();
        m_BoxTransformGroup = new TransformGroup();
        m_SphereTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_SphereTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        m_SphereTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        m_SphereTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        m_CylinderTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_CylinderTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        m_CylinderTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        m_CylinderTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        m_BoxTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_BoxTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        m_BoxTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        m_BoxTransformGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        
        m_SphereAppearance = ControlledShape3D.createAppearance(0.8f,0.2f,0.2f);
        m_CylinderAppearance = ControlledShape3D.createAppearance(0.2f,0.6f,0.2f);
        m_BoxAppearance = ControlledShape3D.createAppearance(0.2f,0.2f,1.0f);
        // Sphere of radius 1.5, cylinder of radius 1.5 and height 3, and a default box, translated
        // along z by 0, 0.1 and 0.2.
        Primitive theShape = new Sphere(1.5f);
        theShape.setAppearance(m_SphereAppearance);
        Transform3D tt = new Transform3D();
        tt.setTranslation(new Vector3d(0.0, 0.0, 0.0));
        m_SphereTransformGroup.setTransform(tt);
        BranchGroup branchGroup = new BranchGroup();
        branchGroup.setCapability(BranchGroup.ALLOW_DETACH);
        branchGroup.addChild(theShape);
        m_SphereTransformGroup.addChild(branchGroup);
        
        Primitive theShape2 = new Cylinder(1.5f,3.0f);
        theShape2.setAppearance(m_CylinderAppearance);
        Transform3D tt2 = new Transform3D();
        tt2.setTranslation(new Vector3d(0.0, 0.0, 0.1));
        m_CylinderTransformGroup.setTransform(tt2);
        BranchGroup branchGroup2 = new BranchGroup();
        branchGroup2.setCapability(BranchGroup.ALLOW_DETACH);
        branchGroup2.addChild(theShape2);
        m_CylinderTransformGroup.addChild(branchGroup2);
        
        Primitive theShape3 = new Box();
        theShape3.setAppearance(m_BoxAppearance);
        Transform3D tt3 = new Transform3D();
        tt3.setTranslation(new Vector3d(0.0, 0.0, 0.2));
        m_BoxTransformGroup.setTransform(tt3);
        BranchGroup branchGroup3 = new BranchGroup();
        branchGroup3.setCapability(BranchGroup.ALLOW_DETACH);
        branchGroup3.addChild(theShape3);
        m_BoxTransformGroup.addChild(branchGroup3);
        

        // The primitives become children 0, 1 and 2 under an empty mask.
        m_STLImportSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_STLImportSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_STLImportSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_STLImportSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        
        BranchGroup bg = new BranchGroup();
        bg.addChild(m_STLImportSwitch);
        m_STLImportSwitch.addChild(m_SphereTransformGroup);
        m_STLImportSwitch.addChild(m_CylinderTransformGroup);
        m_STLImportSwitch.addChild(m_BoxTransformGroup);
        bg.compile();
        return bg;
    }
    
	/**
	 * Adds one sphere of radius 7 at pos, coloured (0.4, 0, 0.4) when select is true and (0, 0.22,
	 * 0.22) otherwise, and records its transform group at the same index as its switch child, as
	 * long as both change only through this method and removeTrackingMarkerSpheres. bit.set(0, n)
	 * turns on bits 0 to n-1, so after the third sphere bits 0, 1 and 2 are set and every sphere
	 * shows.
	 */
	public void addTrackingMarkerSphere(Point3d pos, boolean select) {

		Transform3D tt = new Transform3D();
		tt.setTranslation(new Vector3f(pos));

		TransformGroup TGSphere = new TransformGroup();
		TGSphere.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		TGSphere.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		TGSphere.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		TGSphere.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);

		Color3f color = new Color3f(0.0f, 0.22f, 0.22f);
		if (select) {
			color = new Color3f(0.4f, 0.0f, 0.4f);
		}
		Appearance m_AppSphereJaw = new Appearance();
		Material material = new Material();
		material.setDiffuseColor(color);
		material.setSpecularColor(color);
		material.setShininess(0.5f);

		m_AppSphereJaw.setMaterial(material);

		Primitive sphere = new Sphere(7.0f);
		sphere.setAppearance(m_AppSphereJaw);

		TGSphere.setTransform(tt);
		BranchGroup branchGroup = new BranchGroup();
		branchGroup.setCapability(BranchGroup.ALLOW_DETACH);
		branchGroup.addChild(sphere);

		TGSphere.addChild(branchGroup);

		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(TGSphere);

		m_JawTrackingSphereSwitch.addChild(bg);

		m_MarkerSphereTransformGroups.add(TGSphere);

		// and finally update the child mask to let the new sphere appear
		BitSet bit = m_JawTrackingSphereSwitch.getChildMask();
		bit.set(0, m_JawTrackingSphereSwitch.numChildren());
		m_JawTrackingSphereSwitch.setChildMask(bit);
	}
	
	
	/**
	 * Keeps the switch and the transform group list in step by clearing both.
	 */
	public void removeTrackingMarkerSpheres() {
		m_JawTrackingSphereSwitch.removeAllChildren();
		m_MarkerSphereTransformGroups.clear();
	}

    public BranchGroup createMarkerSphereBranchGP() {
        m_MarkerSphereTransformGroups = new ArrayList<TransformGroup>();

        m_JawTrackingSphereSwitch = new RxSwitch(Switch.CHILD_MASK, new BitSet());
        m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_JawTrackingSphereSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        m_JawTrackingSphereSwitch.setName("CubeRenderer:m_MarkerSphereSwitch");
        BranchGroup markerBG = new BranchGroup();
        markerBG.addChild(m_JawTrackingSphereSwitch);
        markerBG.compile();
        return markerBG;
    }

    /**
     * Removes index 0 until the group is empty, so it works for any child count.
     */
    private void clearAttach() {
        while (this.staticAttachGroup.numChildren() > 0) {
            this.staticAttachGroup.removeChild(0);
        }
        while (this.m_DynamicAttachGroup.numChildren() > 0) {
            this.m_DynamicAttachGroup.removeChild(0);
        }
    }

    /**
     * MouseBehaviorCallback implementation
     */
    @Override
    public void transformChanged(int type, Transform3D xform)
    {
        // Both callbacks ignore their arguments and pass the current eye position to the axis
        // renderer.
        m_Axis2DRenderer.eyePtChanged(getCurrentEyePoint());
    }

    @Override
    public void eyePtChanged() {
        m_Axis2DRenderer.eyePtChanged(getCurrentEyePoint());
    }


    /**
     * @return the current eye position, taken from the view platform transform
     * @see Transform3D
     */
    private Point3d getCurrentEyePoint() {
        // Transforming the origin by the platform transform gives the eye's position in world
        // space.
        Transform3D tran = new Transform3D();
        universe.getViewingPlatform().getViewPlatformTransform().getTransform(tran);
        Point3d eyePt = new Point3d();
        tran.transform(eyePt);
        return eyePt;
    }



    @Override
    public double calcRenderSize() {
        return 0.0;
    }

    public Switch getCoordSwitch() {
        return coordSwitch;
    }

    public Switch getVOIBoxSwitch() {
        return voiBoxSwitch;
    }

    public Switch getImplantSwitch() {
        return m_ImplantSwitch;
    }

    public Switch getIOScanSwitch() {
        return m_IOScanSwitch;
    }

    public Switch getToothSwitch() {
        return m_ToothSwitch;
    }

    public Switch getJawSwitch() {
        return m_JawsSwitch;
    }

    public Switch getMarkerSwitch() {
        return m_MarkerSwitch;
    }

    public Switch getJawTrackingSphereSwitch() {
        return m_JawTrackingSphereSwitch;
    }

    public Switch getRegionSwitch() {
        return m_RegionSwitch;
    }

    public Switch getExplorerSwitchX() {
        return m_ExplorerPlaneSwitchX;
    }

    public Switch getExplorerSwitchY() {
        return m_ExplorerPlaneSwitchY;
    }

    public Switch getExplorerSwitchZ() {
        return m_ExplorerPlaneSwitchZ;
    }

    public Switch getCompareSwitch() {
        return m_ComparePlaneSwitch;
    }

    public Switch getPanoramicSwitch() {
        return m_PanoramicPlaneSwitch;
    }

    public Switch getMeasurementSwitch() {
        return m_MeasurementSwitch;
    }

    public Switch getNerveSwitch() {
        return m_NerveSwitch;
    }

    public Switch getOverlaySwitch() {
        return m_OverlaySwitch;
    }

    /**
     * Puts every non-null controlled shape into BCP swing mode.
     */
    public void setSwingControlMode() {
        Vector controlledShapes = getControlledShapes();
        for (int i = 0; i < controlledShapes.size(); i++) {
            if (controlledShapes.get(i) != null) {
                ((ControlledShape3D) controlledShapes.get(i)).setSwingControlMode(ControlledShape3D.SwingControlMode.BCP);
            }
        }
    }

    /**
     * A Shape3D whose geometry can be read and replaced while live; both constructors set the same
     * capabilities.
     */
    private class PMShape3D extends Shape3D {

        public PMShape3D() {
            this.setCapability(ALLOW_GEOMETRY_READ);
            this.setCapability(ALLOW_GEOMETRY_WRITE);
        }

        public PMShape3D(Geometry geometry, Appearance appearance) {
            super(geometry, appearance);
            this.setCapability(ALLOW_GEOMETRY_READ);
            this.setCapability(ALLOW_GEOMETRY_WRITE);
        }

        @Override
        protected void finalize() {
        }
    }
}
