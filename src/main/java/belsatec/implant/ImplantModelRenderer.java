package belsatec.implant;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.util.BitSet;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JPanel;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.tools.DatabaseController;
import belsatec.uikit.UITools;

import ralradex.tools.Obfuscator;

/**
 * Panel of the implant library dialog showing the shape of the selected library implant (its
 * STL source file, fetched through the database controller) in a Java 3D canvas with orbit mouse
 * control; call init before updateImplant and destroy when done.
 */
public class ImplantModelRenderer extends JPanel
{
	/**
	 * Canvases shared by every renderer of the library dialog of the 3D module and of the 2D
	 * images, created once each, so both dialogs can be open at a time.
	 */
	public static Canvas3D RenderInitcanvas_implantDlg = null;
	public static Canvas3D RenderInitcanvas_implantDlg2D = null;

	private DatabaseController m_DatabaseController;

	private Canvas3D m_Canvas;
	private SimpleUniverse m_Universe;
	private OrbitBehavior m_OrbitBehaviour;
	private Transform3D m_HomeTransform;
	private BoundingSphere m_Bounds;
	private TransformGroup m_ObjTransformGroup;
	private Switch m_ImplantSwitch;
	/**
	 * Counts updateImplant calls. A loading thread adds its shape only if no later call has raised
	 * the count since, so the last request wins.
	 */
	private int m_UpdateId = 0;

	/**
	 * @param databaseController gives the local paths of the shape files
	 */
	public ImplantModelRenderer(DatabaseController databaseController)
	{
		m_DatabaseController = databaseController;
	}

	/**
	 * Builds the canvas and the scene.
	 *
	 * @param is2D true in the library dialog of the 2D images
	 */
	public void init(boolean is2D)
	{
		// Each dialog kind keeps one Canvas3D for the whole run. Later inits reuse it instead of
		// building another.
		Canvas3D canvas = is2D ? RenderInitcanvas_implantDlg2D : RenderInitcanvas_implantDlg;
		if (canvas == null)
		{
			GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
			GraphicsConfiguration gc = template.getBestConfiguration(UITools
				.getCurrentGraphicsDevice().getConfigurations());
			canvas = new Canvas3D(gc);
			if (is2D)
				RenderInitcanvas_implantDlg2D = canvas;
			else
				RenderInitcanvas_implantDlg = canvas;
		}
		m_Canvas = canvas;
		m_Canvas.setSize(130, 300);
		setLayout(new BorderLayout());
		setAlignmentY(JPanel.TOP_ALIGNMENT);
		add(m_Canvas, BorderLayout.CENTER);

		BranchGroup scene = createSceneGraph();
		m_Universe = new SimpleUniverse(m_Canvas);
		ViewingPlatform platform = m_Universe.getViewingPlatform();
		platform.setNominalViewingTransform();

		m_OrbitBehaviour = new OrbitBehavior(m_Canvas);
		m_OrbitBehaviour.setReverseRotate(true);
		m_OrbitBehaviour.setReverseTranslate(true);
		// Java 3D never schedules a behaviour without scheduling bounds, so without these the
		// mouse would not orbit.
		m_OrbitBehaviour.setSchedulingBounds(new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100.0));
		platform.setViewPlatformBehavior(m_OrbitBehaviour);
		// The scene goes live here. From now on only what the capabilities set earlier allow can
		// change: the object transform and the switch's children.
		m_Universe.addBranchGraph(scene);

		// camera 5 units down +z looking at the origin, +y up
		m_HomeTransform = new Transform3D();
		m_HomeTransform.lookAt(new Point3d(0, 0, 5), new Point3d(0, 0, 0), new Vector3d(0, 1, 0));
		// lookAt yields the world-to-eye matrix, while the view platform needs eye-to-world, hence
		// the inversion.
		m_HomeTransform.invert();
		platform.getViewPlatformTransform().setTransform(m_HomeTransform);
	}

	/**
	 * Releases the scene; the shared canvas stays for the next init.
	 */
	public void destroy()
	{
		if (m_Universe != null)
		{
			m_Universe.cleanup();
			m_Universe = null;
		}
		if (m_Canvas != null)
		{
			remove(m_Canvas);
		}
		m_Canvas = null;
		// With the switch nulled, updateImplant returns at once and a thread still loading drops
		// its shape.
		m_ImplantSwitch = null;
	}

	private BranchGroup createSceneGraph()
	{
		BranchGroup objRoot = new BranchGroup();

		// scaled down and turned a fifth of pi about y for an angled view
		Transform3D sceneTransform = new Transform3D();
		// The scale is uniform, so its order against the rotation does not matter. A 40 mm implant
		// becomes 6 units tall.
		sceneTransform.setScale(0.15f);
		Transform3D yAxis = new Transform3D();
		yAxis.rotY(-Math.PI / 5.0);
		sceneTransform.mul(yAxis);
		TransformGroup sceneGroup = new TransformGroup(sceneTransform);
		objRoot.addChild(sceneGroup);

		// Background and lights act only inside this sphere of radius 100 around the origin.
		m_Bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100.0);

		Background background = new Background(new Color3f(0.0f, 0.0f, 0.0f));
		background.setApplicationBounds(m_Bounds);
		sceneGroup.addChild(background);

		Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
		DirectionalLight light1 = new DirectionalLight(white, new Vector3f(-2.0f, 0.0f, -2.0f));
		DirectionalLight light2 = new DirectionalLight(white, new Vector3f(-2.0f, 0.0f, 2.0f));
		light1.setInfluencingBounds(m_Bounds);
		light2.setInfluencingBounds(m_Bounds);
		sceneGroup.addChild(light1);
		sceneGroup.addChild(light2);

		m_ObjTransformGroup = new TransformGroup();
		// The loading thread writes this transform after the scene is live.
		m_ObjTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		sceneGroup.addChild(m_ObjTransformGroup);

		// the switch shows all its children and takes new ones while live
		m_ImplantSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
		m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		// EXTEND lets the loader add shapes while live. WRITE lets clear remove them.
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_ObjTransformGroup.addChild(m_ImplantSwitch);

		AmbientLight ambLight = new AmbientLight(new Color3f(.1f, .1f, .1f));
		ambLight.setInfluencingBounds(m_Bounds);
		m_ObjTransformGroup.addChild(ambLight);
		// light3 and light4 point in opposite directions, so both sides of the shape are lit.
		DirectionalLight light3 = new DirectionalLight(new Color3f(1.0f, 1.0f, 0.9f), new Vector3f(1.0f, 1.0f, 1.0f));
		DirectionalLight light4 = new DirectionalLight(new Color3f(1.0f, 1.0f, 0.9f), new Vector3f(-1.0f, -1.0f, -1.0f));
		light3.setInfluencingBounds(m_Bounds);
		light4.setInfluencingBounds(m_Bounds);
		m_ObjTransformGroup.addChild(light3);
		m_ObjTransformGroup.addChild(light4);

		return objRoot;
	}

	/**
	 * Removes the shown shape.
	 */
	public void clear()
	{
		if (m_ImplantSwitch != null)
			m_ImplantSwitch.removeAllChildren();
	}

	/**
	 * Shows the shape of the source file in the given colour, centred on its length (mm). Returns
	 * at once before init or without a file; the shape is loaded on a thread of its own.
	 */
	public void updateImplant(final String sourceFile, final Color color, final double length)
	{
		if (m_ImplantSwitch == null)
			return;

		final int updateId;
		synchronized (this)
		{
			// The count is raised and the switch cleared under the same lock the loading thread
			// takes. An older thread finishing now cannot add its shape after this clear.
			updateId = ++m_UpdateId;
			clear();
		}
		// A null file still clears the view and raises the count, so any pending load is dropped.
		if (sourceFile == null)
			return;

		Thread updateThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Shape3D shape = loadShape(sourceFile, new Color3f(color));
					// destroy may have nulled the switch while the file was loading.
					if (shape == null || m_ImplantSwitch == null)
						return;

					BranchGroup bg = new BranchGroup();
					// Live parents can drop a branch group only if it allows detaching. Without
					// this, clear would fail once the shape is shown.
					bg.setCapability(BranchGroup.ALLOW_DETACH);
					bg.addChild(shape);
					// Compiling has to happen before the group goes live.
					bg.compile();

					// centre the shape vertically
					Transform3D objTransform = new Transform3D();
					// The cast truncates toward zero: a length of 25 gives a shift of -12, which
					// is 1.8 view units after the scene scale of 0.15.
					objTransform.setTranslation(new Vector3d(0.0, (int)(-length / 2), 0.0));
					synchronized (ImplantModelRenderer.this)
					{
						// A later updateImplant has started, so this result is discarded.
						if (updateId != m_UpdateId)
							return;
						m_ObjTransformGroup.setTransform(objTransform);
						m_ImplantSwitch.addChild(bg);
					}

					// Each new shape puts the camera back at home, undoing the user's rotation and
					// zoom.
					m_OrbitBehaviour.setHomeTransform(m_HomeTransform);
					m_OrbitBehaviour.goHome();
				}
				catch (Exception e)
				{
					// Errors are only printed; the view stays empty.
					e.printStackTrace(System.out);
				}
			}
		});
		updateThread.start();
	}

	/**
	 * Reads the STL shape of the source file; ".stlo" files are stored crypted.
	 */
	private Shape3D loadShape(String sourceFile, Color3f color)
	{
		// Null when the controller has no local file for the source.
		String path = m_DatabaseController.getImplantStlFile(sourceFile);
		if (path == null)
		{
			System.err.println("ImplantModelRenderer: no geometry " + sourceFile);
			return null;
		}
		STLObjectJ3D stlObj;
		// The ending is compared after trimming and ignoring case, so "a.stlo " and "A.STLO" both
		// match.
		if (path.trim().toUpperCase().endsWith(".STLO"))
		{
			byte[] data = Obfuscator.getCryptedFileAsByteArray(path);
			if (data == null)
			{
				System.err.println("ImplantModelRenderer: failed to load geometry " + path);
				return null;
			}
			stlObj = new STLObjectJ3D(data, color);
		}
		else
		{
			stlObj = new STLObjectJ3D(path, color);
		}
		return stlObj.getShape();
	}
}
