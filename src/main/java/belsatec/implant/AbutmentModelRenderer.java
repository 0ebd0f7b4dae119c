/*
 * Swing panel that shows one abutment shape in a Java 3D view the user can orbit with the mouse.
 * init builds the scene graph, attaches it to a universe on a canvas that all instances share
 * through a static field, and places the camera five units along +z looking at the origin.
 * updateAbutment clears the switch node, then on a new thread wraps the shape in a branch group,
 * shifts it vertically by about half the given height and returns the camera home. A sequence
 * counter guarded by a lock lets only the newest of overlapping updates attach its shape. init
 * must run before updateAbutment, which does nothing until the switch exists; destroy releases the
 * universe.
 */
package belsatec.implant;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.util.BitSet;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Light;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JPanel;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.uikit.UITools;

public class AbutmentModelRenderer extends JPanel
{
    // Canvas is the widget that's drawn in.
    Canvas3D m_Canvas;

    /**
     * Sphere of radius 100 at the origin, used as the background's application bounds and every
     * light's influencing bounds.
     */
    BoundingSphere m_Bounds;

    BranchGroup m_Root;

    BranchGroup m_BehaviorBranch;

    /**
     * Scale 0.15 combined with a rotation of -π/5 about y; since the scale is uniform, the order
     * of the two makes no difference.
     */
    Transform3D m_SceneTransform;

    TransformGroup m_SceneTransformGroup;

    /**
     * Replaced on each accepted update with a pure vertical translation.
     */
    Transform3D m_ObjTransform;

    TransformGroup m_ObjTransformGroup;

    Transform3D m_LightTransform1;

    Transform3D m_LightTransform2;

    TransformGroup m_Light1TransformGroup;

    TransformGroup m_Light2TransformGroup;

    /**
     * Holds the abutment branch groups on display; null before init, which turns clear and
     * updateAbutment into no-ops.
     */
    private Switch m_ImplantSwitch;

    /**
     * Color3f built from an AWT Color scales each channel to 0..1, so yellow becomes (1, 1, 0).
     */
    Color3f m_Color = new Color3f(Color.YELLOW);

    private SimpleUniverse m_Universe = null;

    private OrbitBehavior m_OrbitBehaviour;

    /**
     * Camera pose restored by goHome after each update; its z translation is nudged by 0.00001
     * only after it has been applied once in init.
     */
    private Transform3D m_HomeTransform;

    private final Object m_UpdateLock = new Object();

    /**
     * Incremented once per updateAbutment call; a worker attaches its shape only while the counter
     * still equals the value it captured.
     */
    private int m_UpdateSeq = 0;

    /**
     * Created once per JVM and reused by every instance, because init creates it only while the
     * field is null; destroy clears only the instance field, so the canvas survives for later
     * panels.
     */
    public static Canvas3D RenderInitcanvas_abutmentDlg = null;

    public void init()
    {
        setLayout(new FlowLayout());

        if (RenderInitcanvas_abutmentDlg == null)
        {
            GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
            // Asks the current graphics device for the configuration that best matches the default
            // 3D template.
            GraphicsConfiguration gc = template.getBestConfiguration(UITools
                .getCurrentGraphicsDevice().getConfigurations());

            RenderInitcanvas_abutmentDlg = new Canvas3D(gc);
        }

        m_Canvas = RenderInitcanvas_abutmentDlg;
        m_Canvas.setSize(130, 300);
        setLayout(new BorderLayout());
        setAlignmentY(JPanel.TOP_ALIGNMENT);
        add(m_Canvas, BorderLayout.CENTER);
        // Built before the universe exists, so the switch node is ready by the time the branch
        // goes live.
        BranchGroup scene = createSceneGraph();
        m_Universe = new SimpleUniverse(m_Canvas);
        ViewingPlatform platform = m_Universe.getViewingPlatform();
        platform.setNominalViewingTransform();

        m_OrbitBehaviour = new OrbitBehavior(m_Canvas);
        // Reverses how mouse drags map to rotation and panning.
        m_OrbitBehaviour.setReverseRotate(true);
        m_OrbitBehaviour.setReverseTranslate(true);
        BoundingSphere boundingSphere = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100.0);
        // The orbit behavior runs only while these bounds meet the view platform's activation
        // region.
        m_OrbitBehaviour.setSchedulingBounds(boundingSphere);
        platform.setViewPlatformBehavior(m_OrbitBehaviour);
        // Adding the branch makes it live; every capability used later had to be set before this
        // call.
        m_Universe.addBranchGraph(scene);

        m_HomeTransform = new Transform3D();
        ViewingPlatform vp = m_Universe.getViewingPlatform();

        m_HomeTransform.lookAt(new Point3d(0, 0, 5), new Point3d(0, 0, 0), new Vector3d(0, 1, 0));
        // lookAt yields a view matrix from eye (0,0,5) toward the origin with +y up; inverting it
        // gives the platform's placement in world space.
        m_HomeTransform.invert();
        TransformGroup vpTG = vp.getViewPlatformTransform();
        vpTG.setTransform(m_HomeTransform);

        Vector3d homeTrans = new Vector3d();
        m_HomeTransform.get(homeTrans);
        // The stored home ends up at z 5.00001 while the platform was set at exactly 5, so only
        // later goHome calls use the nudged value.
        homeTrans.z += 0.00001;
        m_HomeTransform.setTranslation(homeTrans);
    }

    public void destroy()
    {
        // Null when init never ran.
        if (m_Universe != null)
        {
            m_Universe.cleanup();
        }
        m_Canvas = null;
    }

    /**
     * Creates the scene graph.
     **/
    public BranchGroup createSceneGraph()
    {
        Color3f ambient = new Color3f(.1f, .7f, .9f);
        Color3f emissive = new Color3f(0.0f, 0.0f, 0.0f);
        Color3f diffuse = new Color3f(1.0f, 1.0f, 1.0f);

        // Set up the scene transform and a transform group to contain it.

        BranchGroup objRoot = new BranchGroup();

        m_SceneTransform = new Transform3D();
        m_SceneTransform.setScale(0.15f);
        Transform3D yAxis = new Transform3D();
        yAxis.rotY(-Math.PI / 5.0);
        m_SceneTransform.mul(yAxis);

        m_SceneTransformGroup = new TransformGroup(m_SceneTransform);
        // These capabilities must be set before the graph goes live, or later transform access
        // throws.
        m_SceneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_SceneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        objRoot.addChild(m_SceneTransformGroup);

        m_Bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100.0);

        // Set the background
        Background background = new Background(emissive);
        background.setApplicationBounds(m_Bounds);
        m_SceneTransformGroup.addChild(background);

        // Set up the directional lights

        m_LightTransform1 = new Transform3D();
        m_LightTransform2 = new Transform3D();
        Vector3d lightDirection1 = new Vector3d(2.0, 0.0, 2.0);
        Vector3d lightDirection2 = new Vector3d(2.0, 0.0, -2.0);
        m_LightTransform1.set(lightDirection1);
        // Transform3D.set with a vector yields a pure translation with no rotation.
        m_LightTransform2.set(lightDirection2);
        m_Light1TransformGroup = new TransformGroup(m_LightTransform1);
        m_Light2TransformGroup = new TransformGroup(m_LightTransform2);
        m_SceneTransformGroup.addChild(m_Light1TransformGroup);
        m_SceneTransformGroup.addChild(m_Light2TransformGroup);

        Vector3f lightDirection3 = new Vector3f(lightDirection1);
        Vector3f lightDirection4 = new Vector3f(lightDirection2);

        // You have to negate the direction because the Direction of a
        // DirectionalLight node, given in its local coordinates, indicates
        // the dirction the light shines.
        lightDirection3.negate();
        lightDirection4.negate();

        // The lights sit at (2,0,2) and (2,0,-2) and, after negation, shine along (-2,0,-2) and
        // (-2,0,2) toward the origin; as children of the scene group they turn with its y
        // rotation.
        Light directionalLight1 = new DirectionalLight(diffuse, lightDirection3);
        Light directionalLight2 = new DirectionalLight(diffuse, lightDirection4);

        directionalLight1.setInfluencingBounds(m_Bounds);
        directionalLight2.setInfluencingBounds(m_Bounds);

        m_SceneTransformGroup.addChild(directionalLight1);
        m_SceneTransformGroup.addChild(directionalLight2);

        // Set up the object transform group
        m_ObjTransformGroup = new TransformGroup();
        // Only write access is needed, because update threads set this transform after the graph
        // is live.
        m_ObjTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        m_SceneTransformGroup.addChild(m_ObjTransformGroup);
        // Placing the switch under the object group lets the vertical translation move every
        // abutment it holds.
        m_ObjTransformGroup.addChild(createImplantBranchGP());

        // Create the ambient light and add it to the light branch.
        Color3f alColor = new Color3f(.1f, .1f, .1f);
        AmbientLight ambLight = new AmbientLight(alColor);
        ambLight.setInfluencingBounds(m_Bounds);
        m_ObjTransformGroup.addChild(ambLight);

        // The color and direction of the two directional lights.
        Color3f light1Color = new Color3f(1.0f, 1.0f, 0.9f);
        Vector3f light1Direction = new Vector3f(1.0f, 1.0f, 1.0f);
        Color3f light2Color = new Color3f(1.0f, 1.0f, 0.9f);
        Vector3f light2Direction = new Vector3f(-1.0f, -1.0f, -1.0f);

        // light1 and light2 shine along opposite diagonals (1,1,1) and (-1,-1,-1), so surfaces
        // facing either way get light.
        DirectionalLight light1 = new DirectionalLight(light1Color, light1Direction);
        light1.setInfluencingBounds(m_Bounds);

        m_ObjTransformGroup.addChild(light1);

        DirectionalLight light2 = new DirectionalLight(light2Color, light2Direction);
        light2.setInfluencingBounds(m_Bounds);

        m_ObjTransformGroup.addChild(light2);

        ColoringAttributes ca = new ColoringAttributes();
        ca.setColor(ambient);
        Appearance app = new Appearance();
        app.setColoringAttributes(ca);

        return objRoot;
    }

    public void clear()
    {
        // Removing children from the live switch relies on ALLOW_CHILDREN_WRITE and each child's
        // ALLOW_DETACH; updateAbutment calls this under m_UpdateLock, but outside callers do not
        // hold it.
        if (m_ImplantSwitch != null)
            m_ImplantSwitch.removeAllChildren();
    }

    /**
     * Returns at once and finishes on a background thread, so the shape appears some time after
     * the call.
     */
    public void updateAbutment(final Shape3D _abutmentShape, final double _z)
    {
        if (m_ImplantSwitch == null)
            return;

        final int seq;
        synchronized (m_UpdateLock)
        {
            // Incrementing and clearing under one lock means a worker that captured an older
            // number will find a mismatch and drop its shape.
            seq = ++m_UpdateSeq;
            clear();
        }

        // A new thread per call; adding a shape that already has a parent makes addChild throw,
        // which lands in the catch below.
        Thread updateThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (_abutmentShape == null || _abutmentShape == null)
                        return;

                    BranchGroup bg = new BranchGroup();
                    // Without ALLOW_DETACH, clear could not remove this group from the live
                    // switch.
                    bg.setCapability(BranchGroup.ALLOW_DETACH);
                    bg.addChild(_abutmentShape);
                    bg.compile();

                    // center the shape vertically
                    double d = _z;
                    double len = 0.0;
                    len -= 1.0 * d;
                    len /= 2;
                    // Offset is -z/2 truncated toward zero: z = 7 gives -3.5, stored as -3; z =
                    // 0.8 gives -0.4, stored as 0, so shapes shorter than 2 units are not shifted.
                    len = (int) len;
                    synchronized (m_UpdateLock)
                    {
                        // A newer call has cleared the switch since this worker began, so its
                        // result is dropped.
                        if (seq != m_UpdateSeq)
                            return;
                        m_ObjTransform = new Transform3D();
                        m_ObjTransform.setTranslation(new Vector3d(0.0, len, 0.0));
                        m_ObjTransformGroup.setTransform(m_ObjTransform);
                        // Growing a live switch needs ALLOW_CHILDREN_EXTEND; CHILD_ALL makes the
                        // new child visible right away.
                        m_ImplantSwitch.addChild(bg);

                        m_OrbitBehaviour.setHomeTransform(m_HomeTransform);
                        // Resets any orbiting the user did back to the stored home pose.
                        m_OrbitBehaviour.goHome();
                    }

                }
                catch (Exception e)
                {
                    // Errors are printed and swallowed, since the caller has already returned.
                    e.printStackTrace(System.out);
                }
            }
        });
        updateThread.start();
    }

    private void setViewLocation()
    {
        Vector3d t3d = new Vector3d(0.0, 0.4, 0.0);
        Transform3D tt3d = new Transform3D();
        TransformGroup vspTg = m_Universe.getViewingPlatform().getViewPlatformTransform();
        vspTg.getTransform(tt3d);

        Matrix4d mat = new Matrix4d();
        mat.rotX(-Math.PI / 2);

        mat.m03 = t3d.x;
        mat.m13 = t3d.y;

        tt3d.set(mat);
        // Transform3D.set with a vector resets the whole transform to a pure translation of (0,
        // 0.4, 0).
        tt3d.set(t3d);
        vspTg.setTransform(tt3d);

    }

    public BranchGroup createImplantBranchGP()
    {
        m_ImplantSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        // CHILD_ALL overrides the empty child mask, so every added abutment is drawn.
        m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
        m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

        BranchGroup bg = new BranchGroup();
        bg.addChild(m_ImplantSwitch);
        // Compiling the wrapper is allowed because the live changes happen on the switch, which
        // carries its own capabilities.
        bg.compile();
        return bg;
    }

    private Appearance createAppearance()
    {
        Appearance appearance = new Appearance();
        Material material = new Material();
        if (m_Color == null)
        {
            material.setAmbientColor(1.0f, 0.0f, 0.0f);
            material.setDiffuseColor(0.3f, 0.8f, 0.2f);
            material.setSpecularColor(1f, 1f, 1f);
        }
        else
        {
            Color c = new Color(m_Color.x, m_Color.y, m_Color.z);

            // Color.darker scales each channel by 0.7 and truncates: for yellow (255,255,0) the
            // ambient color is (124,178,0)/255 (red darkened twice, green and blue once) and the
            // diffuse color is (178,178,0)/255.
            Color3f controlColor = new Color3f(c.darker().darker().getRed() / 255f, c.darker()
                .getGreen() / 255f, c.darker().getBlue() / 255f);
            Color3f secColor = new Color3f(c.darker().getRed() / 255f, c.darker().getGreen() / 255f,
                c.darker().getBlue() / 255f);
            Color3f specColor = new Color3f(1f, 1f, 1f);

            material.setShininess(20.5f);
            material.setAmbientColor(controlColor);
            material.setDiffuseColor(secColor);
            material.setSpecularColor(specColor);
        }

        material.setCapability(Material.ALLOW_COMPONENT_READ);
        // Read and write capabilities allow the material's colors to be read and changed after it
        // is live.
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);

        appearance.setMaterial(material);
        return appearance;
    }

}
