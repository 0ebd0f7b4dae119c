package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Group;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import torrotor.module.ImageController;
import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.IntAttr;
import torrotor.renderer.attributes.PlanarShapeAttr;
import sellemex.types.RawImage;

public class
        CubeRenderer
        implements VolRendListener, MouseBehaviorCallback {
    Volume m_Volume;

    Axis2DRenderer m_Axis2DRenderer;
    View view;
    MyMouseTranslate m_MouseTranslate;
    RxSwitch m_ImplantSwitch;
    RxSwitch m_NerveSwitch;
    Switch m_OverlaySwitch;
    RxSwitch m_RegionSwitch;
    RxSwitch m_IOScanSwitch;
    RxSwitch m_ToothSwitch;
    RxSwitch m_JawsSwitch;
    RxSwitch m_MarkerSwitch;
    RxSwitch m_JawTrackingSphereSwitch;
    DirectionalLight m_DirectionalLight;
    PlanarShape m_XPlane;
    PlanarShape m_YPlane;
    PlanarShape m_ZPlane;
    PlanarShape m_CXPlane;
    PlanarShape m_CYPlane;
    PlanarShape m_CZPlane;
    Vector<ControlledShape3D> m_ControlledImplants = new Vector<>();
    Group m_DynamicAttachGroup;

    public Canvas3D canvas;
    SimpleUniverse universe;
    OffScreenCanvas3D offScreenCanvas3D;
    Context m_Context;
    IntAttr m_MaxGreyAttr;
    public PlanarShapeAttr m_XPlaneValueAttr;
    public PlanarShapeAttr m_YPlaneValueAttr;
    public PlanarShapeAttr m_ZPlaneValueAttr;
    public PlanarShapeAttr m_CXPlaneValueAttr;
    public PlanarShapeAttr m_CYPlaneValueAttr;
    public PlanarShapeAttr m_CZPlaneValueAttr;
    Hashtable<Integer, NerveShape> m_Nerves = new Hashtable<>();
    Hashtable<Integer, RxBranchGroup> m_ImplantBranches = new Hashtable<>();
    HashMap<Integer, RxBranchGroup> m_IOScanBranches = new HashMap<>();
    HashMap<Integer, RxBranchGroup> m_ToothBranches = new HashMap<>();
    HashMap<Integer, RegionShape> m_Regions = new HashMap<>();
    Vector<RxBranchGroup> m_JawBranches = new Vector<>();
    Vector<RxBranchGroup> m_JawMarkerBranches = new Vector<>();
    OrderedGroup m_OverlayGroup;
    BranchGroup m_BranchGroupRendering;
    TransformGroup m_TfxGroupRendering;
    TransformGroup m_TfxGroupOverlays;

    Background m_Background;
    int m_CubeVoxelSize;
    double m_CubePixelSize;

    BranchGroup m_Scene;
    double m_Rotation, m_Tilt;
    double m_Scale = 1.0;
    Vector3d m_Trans = new Vector3d(-0.8, 0.0, 0.0);

    private static Vector3f m_TextureRenderingOffset = new Vector3f(-0.5f, -0.5f, -0.5f);
    private static Point3d m_ControlVolMin = new Point3d(m_TextureRenderingOffset.x, m_TextureRenderingOffset.y, m_TextureRenderingOffset.z);
    private static Point3d m_ControlVolMax = new Point3d(1.0 + m_TextureRenderingOffset.x, 1.0 + m_TextureRenderingOffset.y, 1.0 + m_TextureRenderingOffset.z);

    private ImageController m_ImageController;
    RawImage m_RawImage;
    volatile int m_RendererFactor;
    volatile int m_TexFactor;
    double m_SpaceVal;
    int m_MaxZ;

    /**
     * Set up a scene graph that performs ray-traced rendering
     */
    void setupSceneForRayTraceRendering() {
        m_Scene = createSceneGraph();
        m_Scene.setCapability(BranchGroup.ALLOW_DETACH);

        clearAttach();

        // add static tree - root nodes only (no children)
        OrderedGroup group = new OrderedGroup();

        // Children of m_DynamicAttachGroup are added in this order, before the overlay group and
        // the plane group.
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
        // The rows are (0,1,0), (0,0,1), (1,0,0), so m maps (x,y,z) to (y,z,x). For this
        // permutation matrix the inverse is its transpose, which maps (x,y,z) to (z,x,y) for the
        // ray-traced content.
        Matrix3d m = new Matrix3d(0, 1, 0, 0, 0, 1, 1, 0, 0);
        m.invert();
        t.set(m);
        m_TfxGroupRendering = new TransformGroup(t);
        m_BranchGroupRendering = new BranchGroup();
        m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        m_BranchGroupRendering.setCapability(BranchGroup.ALLOW_DETACH);
        m_TfxGroupRendering.addChild(m_BranchGroupRendering);
        m_OverlayGroup.addChild(m_TfxGroupRendering);

        m_DynamicAttachGroup.addChild(m_OverlayGroup);
        group.addChild(createExplorerPlaneBranchGP());
        group.addChild(createPanoramicPlaneBranchGP());
        group.addChild(createTMJPlaneBranchGP());
        group.addChild(createComparePlaneBranchGP());
        m_DynamicAttachGroup.addChild(group);

        setSwingControlMode();
        showImplantSwingControl();
    }

    /**
     * Set up a scene that performs texture-based rendering
     */
    void setupSceneForTextureRendering() {
        m_Scene = createSceneGraph();
        // The scene is compiled before it is added to the universe; nodes inside it that are
        // changed later need their capabilities set before this point.
        m_Scene.compile();

        universe.getViewingPlatform().setNominalViewingTransform();
        createOffScreenCanvas(canvas);
        universe.addBranchGraph(m_Scene);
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

        // Overlays sit under m_TfxGroupOverlays, and the rendering transform group hangs below
        // them. The two scales set in setRawImage multiply along this path.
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
        // ALLOW_TRANSFORM_WRITE is required because setRawImage rewrites this transform after the
        // scene is live. The same holds for m_TfxGroupOverlays above.
        m_TfxGroupRendering.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_TfxGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        m_TfxGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        m_TfxGroupRendering.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        m_BranchGroupRendering.addChild(m_TfxGroupRendering);
        m_OverlayGroup.addChild(m_BranchGroupRendering);

        // The axis renderer attaches beneath the scaled rendering transform, so its geometry picks
        // up the per-image scale.
        m_Axis2DRenderer.attach(m_TfxGroupRendering);

        setSwingControlMode();
        showImplantSwingControl();
    }

    public BranchGroup getScene() {
        return m_Scene;
    }

    public BranchGroup getOverlayGroup() {
        return m_BranchGroupRendering;
    }

    /**
     * Builds a single-buffered offscreen canvas on the default screen device. It copies the
     * onscreen Screen3D pixel and physical sizes unchanged, since every factor is 1.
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
     * Bit 2 selects the side: set gives -90 degrees, clear gives +90 degrees. Bit 1 then moves the
     * rotation 30 degrees toward the front, and bit 4 picks a tilt of +30 or -30 degrees. For
     * example, 7 gives rotation -60 and tilt +30, while 0 gives rotation 120 and tilt -30.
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

    public void setTranslation(Vector3d sc) {
        m_ImageController.setRendTranslation(sc);
        updateControllableVolume(sc);
    }

    /**
     * Rebuilds the control box from the fixed [-0.5, 0.5] cube on every call, so translations
     * never accumulate. The box is shifted by half the translation and then doubled. For example,
     * sc.x = 0.2 gives x from -0.8 to 1.2. The points are static, so all renderers share them.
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

    public void onQuickshot(boolean white) {
        if (white) {
            m_Background.setColor(new Color3f(Color.WHITE));
        } else {
            m_Background.setColor(new Color3f(Color.BLACK));
        }
    }

    public void changeView() {
        // With the default m_Trans.x of -0.8 and m_Scale of 1, this is -0.8 + 10 * 0.005 = -0.75,
        // which puts the eye at distance 1.25 from the origin.
        double scale = m_Trans.x + (100.0 * m_Scale - 30.0 - 60.0) * 0.005;
        // The clamp keeps 2.0 + scale at 0.01 or more, so the eye never reaches or passes the
        // origin it looks at.
        if (scale <= -1.99) {
            scale = -1.99;
        }
        Point3d position = new Point3d(2.0 + scale, 0.0, 0.0);

        // Tilt the view
        Transform3D tiltTfx = new Transform3D();
        tiltTfx.rotY(m_Tilt);
        tiltTfx.transform(position, position);

        // Rotate it about the z-axis.
        Transform3D rot = new Transform3D();
        rot.rotZ(m_Rotation);
        rot.transform(position, position);

        // Set the new viewing transform.
        Transform3D viewTransform = new Transform3D();
        viewTransform.lookAt(position, new Point3d(0.0, 0.0, 0.0), new Vector3d(0.0, 0.0, 1.0));
        // lookAt yields a world-to-eye matrix, but the view platform needs the eye-to-world
        // transform, hence the inversion.
        viewTransform.invert();
        viewTransform.setScale(m_Scale);

        // Update the light direction. It must match the view direction
        Matrix3f myRot = new Matrix3f();
        Vector3f lightDir = new Vector3f();
        viewTransform.get(myRot);
        myRot.getColumn(2, lightDir);
        lightDir.negate();
        m_DirectionalLight.setDirection(lightDir);
        universe.getViewingPlatform().getViewPlatformTransform().setTransform(viewTransform);
    }

    public void setImageParameters(int size0, int size1, int size2, int newRendererFactor, int gpuTextureMode, double textureRatio) {
        // The voxel size is the largest of the three dimensions.
        m_CubeVoxelSize = Math.max(size0, Math.max(size1, size2));
        m_CubePixelSize = textureRatio;
        m_RendererFactor = newRendererFactor;
        // In GPU texture mode 2, a first dimension above 256 halves the texture resolution and
        // forces the renderer factor to 1. Every other mode keeps texture factor 1.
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

        // Integer division runs before widening to double, so fractions are dropped, and a factor
        // of 0 throws ArithmeticException. These sizes use the factor as passed in, not the one
        // overridden above.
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
        // For example, size0 512 with factor 2 in mode 2 gives sx 256 and texture factor 2, so
        // m_SpaceVal = 1/128.
        m_SpaceVal = 1.0 / (Math.floor(sx) / m_TexFactor);
        m_MaxZ = (int) Math.floor(sz);
    }

    /**
     * rawImage must be non-null, because its maximum value and data are read unconditionally. The
     * texture scaling below requires the groups built by setupSceneForTextureRendering.
     */
    public void setRawImage(RawImage rawImage, int newRendererFactor, int newTextureSize, double textureRatio) {
        if (rawImage != null && m_Axis2DRenderer.m_First > 1) {
            m_Axis2DRenderer.m_First = 1;
        }

        // Clearing the loaded flags and texture arrays makes the axis renderer rebuild all three
        // slice stacks from the new data instead of showing stale textures.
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
        // The volume is scaled by frames times texture ratio, and the overlays get the reciprocal.
        // Because the rendering group sits below the overlay group, its net scale stays 1 while
        // overlays shrink. For example, 200 frames at 0.01 gives 2.0 and 0.5. Zero frames or a
        // zero ratio makes the overlay scale infinite.
        tfx.setScale(rawImage.getNumFrames() * textureRatio);
        m_TfxGroupRendering.setTransform(tfx);

        tfx = new Transform3D();
        tfx.setScale(1.0 / (rawImage.getNumFrames() * textureRatio));
        m_TfxGroupOverlays.setTransform(tfx);

        // The control box resets to the untranslated cube doubled, which is [-1, 1] on each axis.
        double minAbsValue = 2.0;
        m_ControlVolMin.set(m_TextureRenderingOffset.x, m_TextureRenderingOffset.y, m_TextureRenderingOffset.z);
        m_ControlVolMax.set(1.0 + m_TextureRenderingOffset.x, 1.0 + m_TextureRenderingOffset.y, 1.0 + m_TextureRenderingOffset.z);
        m_ControlVolMin.scale(minAbsValue);
        m_ControlVolMax.scale(minAbsValue);
        ControlledShape3D.setControllableVolume(m_ControlVolMin, m_ControlVolMax);

        updateSwitches();
        updateExplorerPlanes();
    }

    public HashMap<Integer, RegionShape> getRegions() {
        return m_Regions;
    }

    /**
     * Switch children are removed before the lookup collections are replaced. The collections are
     * reassigned rather than cleared, so any reference obtained earlier through a getter keeps the
     * old entries.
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
        // The region switch is the only one checked for null here.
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

        // The cut is reset to -0.8 and pushed to the controller, so a later updateViewOperations
        // reads the same default.
        m_Trans = new Vector3d(-0.8, 0.0, 0.0);
        m_ImageController.setRendCut(m_Trans.x);
        m_Context.initialize();
        m_Volume.resetData();
        updateSwitches();
    }

    public void removeOverlays() {
        m_OverlaySwitch.removeAllChildren();
    }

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

}
