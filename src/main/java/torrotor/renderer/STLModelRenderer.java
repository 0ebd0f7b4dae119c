/*
 * Shows an implant mesh in a Java 3D canvas inside a Swing panel and lets the user place a sphere,
 * cylinder and box marker on its surface by right-clicking. init must run before anything else: it
 * builds the universe, the scene graph (createSceneGraph, which calls createImplantBranchGP),
 * orbit navigation and the pick canvas. updateImplant then loads a mesh on a worker thread into
 * the implant switch and aims the camera at the mesh's bounding-box center. The import dialog's
 * step is shared state: it selects which marker a click places, and the click handler advances it.
 * Each placement records the picked point in m_BallBackupsCoords, which revertBall undoes.
 */
package torrotor.renderer;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.pickfast.PickCanvas;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Geometry;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Group;
import javax.media.j3d.Light;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.tools.DatabaseController;
import belsatec.uikit.UITools;

import torrotor.ui.STLImportDialog;

import ralradex.tools.Obfuscator;

import sellemex.tools.RxMeshTools;
import sellemex.types.CImplantLib;
import sellemex.types.ImportModel;

public class STLModelRenderer extends JPanel
{
	/**
	 * Process-wide canvas copied from RenderInit_canvas_stl, so every renderer instance draws into
	 * the same Canvas3D.
	 */
	Canvas3D m_Canvas;
	BoundingSphere m_Bounds;

	/**
	 * Several fields below are written by createSceneGraph and stay null until init has run.
	 */
	BranchGroup m_Root;
	BranchGroup m_BehaviorBranch;

	Transform3D m_SceneTransform;
	TransformGroup m_SceneTransformGroup;
	Transform3D m_ObjTransform;
	TransformGroup m_ObjTransformGroup;

	public TransformGroup m_SphereTransformGroup;
	public TransformGroup m_CylinderTransformGroup;
	public TransformGroup m_BoxTransformGroup;

	public Appearance m_SphereAppearance;
	public Appearance m_CylinderAppearance;
	public Appearance m_BoxAppearance;

	/**
	 * Picked points for the placed markers, oldest first, each stored as {z, y, x}; holds at most
	 * one entry per marker.
	 */
	public LinkedList<double[]> m_BallBackupsCoords;

	Transform3D m_LightTransform1;
	Transform3D m_LightTransform2;
	TransformGroup m_Light1TransformGroup;
	TransformGroup m_Light2TransformGroup;
	/**
	 * Parent of the loaded mesh branch; set by createImplantBranchGP, and updateImplant returns
	 * early while it is null.
	 */
	private Switch m_ImplantSwitch;
	Color3f m_Color = new Color3f(Color.YELLOW);

	private SimpleUniverse m_Universe = null;

	private DatabaseController m_DatabaseController;
	private OrbitBehavior m_OrbitBehaviour;

	/**
	 * The view platform's own transform group, so writing to it moves the camera directly.
	 */
	private TransformGroup m_HomeTransform;
	private PickCanvas m_PickCanvas;

	private STLImportDialog m_Import;

	/**
	 * Per-marker flags: the first placement of each marker advances the wizard, and later clicks
	 * only move it.
	 */
	private boolean m_SphereAdded = false;
	private boolean m_CylinderAdded = false;
	private boolean m_BoxAdded = false;

	private Primitive m_PrimitiveSphere;
	private Primitive m_PrimitiveCylinder;
	private Primitive m_PrimitiveBox;

	/**
	 * Mesh last loaded by updateImplant or getStlShape; its vertices give the bounds used to
	 * centre the camera.
	 */
	public STLObjectJ3D m_STLObject;
	/**
	 * Created once on first init and reused, because later instances take over this canvas instead
	 * of building a new one.
	 */
	private static Canvas3D RenderInit_canvas_stl;
	static boolean m_Once = true;

	public STLModelRenderer(final DatabaseController db, final STLImportDialog i)
	{
		this.m_DatabaseController = db;
		this.m_Import = i;
	}

	public void init()
	{
		setLayout(new FlowLayout());

		// Best 3D-capable configuration of the current screen device, chosen only when the shared
		// canvas does not exist yet.
		if (RenderInit_canvas_stl == null)
		{
			GraphicsConfiguration config = new GraphicsConfigTemplate3D()
					.getBestConfiguration(UITools.getCurrentGraphicsDevice()
							.getConfigurations());
			RenderInit_canvas_stl = new Canvas3D(config);
		}
		m_Canvas = RenderInit_canvas_stl;

		// The shared canvas may still carry handlers from an earlier instance's init (its click
		// adapter and orbit listeners); removing them first leaves only this instance's handlers,
		// so one click is not handled twice.
		for (MouseListener ml : m_Canvas.getMouseListeners())
		{
			m_Canvas.removeMouseListener(ml);
		}
		m_Universe = new SimpleUniverse(m_Canvas);

		m_Canvas.setSize(450, 450);

		setLayout(new BorderLayout());
		setAlignmentY(TOP_ALIGNMENT);
		add(m_Canvas, BorderLayout.CENTER);
		setBackground(Color.BLACK);

		// The scene must be built before the pick canvas, which searches this branch, and before
		// addBranchGraph makes it live.
		BranchGroup scene = createSceneGraph();
		ViewingPlatform viewingPlatform = m_Universe.getViewingPlatform();
		viewingPlatform.setNominalViewingTransform();
		m_OrbitBehaviour = new OrbitBehavior(m_Canvas);
		m_OrbitBehaviour.setReverseRotate(true);
		m_OrbitBehaviour.setReverseTranslate(true);
		// Same 10000-unit radius as the scene bounds, so orbiting stays active wherever the view
		// moves.
		BoundingSphere behaviourBounds = new BoundingSphere(new Point3d(0, 0, 0),
				10000.0);
		m_OrbitBehaviour.setSchedulingBounds(behaviourBounds);
		viewingPlatform.setViewPlatformBehavior(m_OrbitBehaviour);
		m_Universe.addBranchGraph(scene);

		m_HomeTransform = m_Universe.getViewingPlatform()
				.getViewPlatformTransform();

		m_PickCanvas = new PickCanvas(m_Canvas, scene);
		// Geometry picking with the closest intersection point gives the exact surface hit; it
		// relies on enablePicking having set ALLOW_INTERSECT on the mesh geometry.
		m_PickCanvas.setMode(PickInfo.PICK_GEOMETRY);
		m_PickCanvas.setFlags(PickInfo.NODE | PickInfo.CLOSEST_INTERSECTION_POINT);

		if (!m_Once)
		{

		}
		m_Once = false;

		m_Canvas.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent mouseEvent)
			{
				try
				{
					System.out.println("STLModelRenderer:MouseListener:"
							+ mouseEvent.getPoint());

					// Only right clicks place markers; left and middle drags are left to the orbit
					// behavior.
					if (!SwingUtilities.isRightMouseButton(mouseEvent))
					{
						return;
					}

					m_PickCanvas.setShapeLocation(mouseEvent);
					PickInfo pickInfo = m_PickCanvas.pickAny();
					if (pickInfo != null)
					{
						// The point is applied directly as a translation under
						// m_ObjTransformGroup, the same frame the mesh branch lives in.
						Point3d pickedPoint = pickInfo.getClosestIntersectionPoint();
						System.out.println(pickedPoint);

						// Stored in reverse axis order: a hit at (1, 2, 3) is recorded as {3, 2,
						// 1}.
						double[] coords = new double[]
						{ pickedPoint.z, pickedPoint.y, pickedPoint.x };
						int step = m_Import.getStep();
						TransformGroup tg = null;
						Primitive prim = null;
						// Steps 0–1 place the sphere, 2–3 the cylinder and 4–6 the box; a repeated
						// click in the same range replaces the marker without advancing the step.
						if (step < 2)
						{
							tg = m_SphereTransformGroup;
							prim = new Sphere(1.5f);
							prim.setAppearance(m_SphereAppearance);
							if (!m_SphereAdded)
							{
								m_SphereAdded = true;
								m_Import.nextStep();
							}
							// A new sphere starts a fresh list, so the sphere's point is always
							// entry one. Example: sphere, cylinder, cylinder again, box gives [s],
							// [s, c], [s, c'], [s, c', b].
							m_BallBackupsCoords = new LinkedList<double[]>();
							m_BallBackupsCoords.add(coords);
						}
						else if (step < 4)
						{
							tg = m_CylinderTransformGroup;
							prim = new Cylinder(1.5f, 3.0f);
							prim.setAppearance(m_CylinderAppearance);
							if (!m_CylinderAdded)
							{
								m_CylinderAdded = true;
								m_Import.nextStep();
							}
							else
							{
								// The cylinder's earlier point is the last entry, so it is
								// replaced instead of a second one being appended.
								m_BallBackupsCoords.removeLast();
							}
							m_BallBackupsCoords.add(coords);
							
						}
						else if (step <= 6)
						{
							tg = m_BoxTransformGroup;
							prim = new Box();
							prim.setAppearance(m_BoxAppearance);
							if (!m_BoxAdded)
							{
								m_BoxAdded = true;
								// Step 6 is the last marker step, so placing the box there does
								// not advance the dialog further.
								if (step < 6)
								{
									m_Import.nextStep();
								}
							}
							else
							{
								m_BallBackupsCoords.removeLast();
							}
							m_BallBackupsCoords.add(coords);
						}

						// Each marker group keeps a single child, so the previous marker of this
						// kind is dropped before the new one goes in.
						tg.removeAllChildren();

						Transform3D t3d = new Transform3D();
						Vector3d vec = new Vector3d(pickedPoint);
						t3d.setTranslation(vec);
						tg.setTransform(t3d);
						BranchGroup branch = new BranchGroup();
						// ALLOW_DETACH lets removeAllChildren take this branch out of the live
						// graph on the next click or on revertBall.
						branch.setCapability(BranchGroup.ALLOW_DETACH);
						branch.addChild(prim);
						tg.addChild(branch);
					}
					else
					{
						System.out.println("Nothing picked");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace(System.out);
				}
			}
		});
	}

	/**
	 * Undoes the marker for the current step. It clears the added flag so the next click advances
	 * the wizard again. Above step 6 tg stays null and removeAllChildren throws. The
	 * coordinates are removed before that happens.
	 */
	public void revertBall()
	{
		if (m_BallBackupsCoords != null && m_BallBackupsCoords.size() > 0)
		{
			int step = m_Import.getStep();
			TransformGroup tg = null;
			if (step < 2)
			{
				tg = m_SphereTransformGroup;
				m_SphereAdded = false;
			}
			else if (step < 4)
			{
				tg = m_CylinderTransformGroup;
				m_CylinderAdded = false;
			}
			else if (step <= 6)
			{
				tg = m_BoxTransformGroup;
				m_BoxAdded = false;
			}
			m_BallBackupsCoords.removeLast();
			tg.removeAllChildren();
		}
	}

	public void destroy()
	{
		// Releases the universe's resources; the static canvas is not cleared and is reused by the
		// next init.
		m_Universe.cleanup();
	}

	public BranchGroup createSceneGraph()
	{
		Color3f objColor;

		objColor = new Color3f(1.0f, 0.3f, 0.3f);
		objColor = new Color3f(0.3f, 1.0f, 0.3f);
		objColor = new Color3f(0.3f, 0.3f, 1.0f);

		Color3f bgColor = new Color3f(0.0f, 0.0f, 0.0f);
		Color3f lColor1 = new Color3f(1.0f, 1.0f, 1.0f);

		BranchGroup objRoot = new BranchGroup();

		m_SceneTransform = new Transform3D();
		// Scales all model units by 0.05, so a mesh 200 units across shows as 10; updateImplant
		// applies the same factor to its camera centre.
		m_SceneTransform.setScale(0.05f);
		m_SceneTransformGroup = new TransformGroup(m_SceneTransform);
		m_SceneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_SceneTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		objRoot.addChild(m_SceneTransformGroup);

		m_Bounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 10000.0);
		Background bg = new Background(bgColor);
		bg.setApplicationBounds(m_Bounds);
		m_SceneTransformGroup.addChild(bg);

		m_LightTransform1 = new Transform3D();
		m_LightTransform2 = new Transform3D();
		Vector3d light1Direction = new Vector3d(0.0, 1.0, 2.0);
		Vector3d light2Direction = new Vector3d(1.0, 0.0, -2.0);

		// Transform3D.set(Vector3d) stores a pure translation, placing each light group at its
		// direction vector.
		m_LightTransform1.set(light1Direction);
		m_LightTransform2.set(light2Direction);

		m_Light1TransformGroup = new TransformGroup(m_LightTransform1);
		m_Light2TransformGroup = new TransformGroup(m_LightTransform2);

		m_SceneTransformGroup.addChild(m_Light1TransformGroup);
		m_SceneTransformGroup.addChild(m_Light2TransformGroup);

		Vector3f light1 = new Vector3f(light1Direction);
		Vector3f light2 = new Vector3f(light2Direction);

		// Negated so each directional light shines from its vector toward the origin, e.g. (0, 1,
		// 2) becomes (0, -1, -2).
		light1.negate();
		light2.negate();

		Light lgt1 = new DirectionalLight(lColor1, light1);
		Light lgt2 = new DirectionalLight(lColor1, light2);

		lgt1.setInfluencingBounds(m_Bounds);
		lgt2.setInfluencingBounds(m_Bounds);

		m_SceneTransformGroup.addChild(lgt1);
		m_SceneTransformGroup.addChild(lgt2);

		m_ObjTransform = new Transform3D();
		m_ObjTransform.setTranslation(new Vector3d(0.0, 0.0, 0.0));
		m_ObjTransformGroup = new TransformGroup(m_ObjTransform);
		// Mesh, markers and a second set of lights all sit under this group, so picked points and
		// marker translations share one frame.
		m_ObjTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		m_SceneTransformGroup.addChild(m_ObjTransformGroup);

		/*
		 * Create marker appearances and transform groups
		 */
		m_SphereAppearance = ControlledShape3D.createAppearance(0.8f, 0.2f, 0.2f);
		m_CylinderAppearance = ControlledShape3D.createAppearance(0.2f, 0.6f, 0.2f);
		m_BoxAppearance = ControlledShape3D.createAppearance(0.2f, 0.2f, 1.0f);
		m_ObjTransformGroup.addChild(createImplantBranchGP());
		
		m_SphereTransformGroup = new TransformGroup();
		m_CylinderTransformGroup = new TransformGroup();
		m_BoxTransformGroup = new TransformGroup();

		m_ObjTransformGroup.addChild(m_SphereTransformGroup);
		m_ObjTransformGroup.addChild(m_CylinderTransformGroup);
		m_ObjTransformGroup.addChild(m_BoxTransformGroup);

		// Marker groups change while the graph is live, so they need transform-write and child
		// read, write and extend capabilities, set before addBranchGraph.
		m_SphereTransformGroup
				.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_SphereTransformGroup
				.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_SphereTransformGroup
				.setCapability(Group.ALLOW_CHILDREN_READ);
		m_SphereTransformGroup
				.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_CylinderTransformGroup
				.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_CylinderTransformGroup
				.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_CylinderTransformGroup
				.setCapability(Group.ALLOW_CHILDREN_READ);
		m_CylinderTransformGroup
				.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_BoxTransformGroup
				.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_BoxTransformGroup
				.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_BoxTransformGroup
				.setCapability(Group.ALLOW_CHILDREN_READ);
		m_BoxTransformGroup
				.setCapability(Group.ALLOW_CHILDREN_WRITE);
		Color3f alColor = new Color3f(0.1f, 0.1f, 0.1f);
		AmbientLight aLgt = new AmbientLight(alColor);

		aLgt.setInfluencingBounds(m_Bounds);
		m_ObjTransformGroup.addChild(aLgt);

		Color3f directionalColor = new Color3f(1.0f, 1.0f, 0.9f);
		Vector3f directionVector = new Vector3f(1.0f, 1.0f, 1.0f);
		Color3f directionalColor2 = new Color3f(1.0f, 1.0f, 0.9f);
		Vector3f directionVector2 = new Vector3f(-1.0f, -1.0f, -1.0f);

		DirectionalLight light1b = new DirectionalLight(directionalColor,
				directionVector);
		light1b.setInfluencingBounds(m_Bounds);
		m_ObjTransformGroup.addChild(light1b);

		DirectionalLight light2b = new DirectionalLight(directionalColor2,
				directionVector2);
		light2b.setInfluencingBounds(m_Bounds);
		m_ObjTransformGroup.addChild(light2b);

		return objRoot;
	}

	public void updateImplant(final CImplantLib impl, final ProgressMonitor pm,
			final ImportModel im)
	{
		// Returns before init has built the switch; otherwise the current mesh is removed before a
		// new one loads.
		if (m_ImplantSwitch == null)
		{
			return;
		}
		m_ImplantSwitch.removeAllChildren();

		if (impl == null)
		{
			return;
		}

		final String file = impl.getSourceFile();
		(new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (pm != null)
					{
						pm.setProgress(30);
					}

					// An ImportModel wins over the file path: its shape and vertices are used
					// directly and wrapped in a new STLObjectJ3D.
					if (file != null || im != null)
					{
						Shape3D shape = null;
						if (im == null)
						{
							shape = getStlShape(file, impl.getColor(), pm);
						}
						else
						{
							shape = im.getShape3D();

							m_STLObject = new STLObjectJ3D("", impl.getColor());
							Point3d[] vertices = im.getMesh();
							// Falls back to single-precision vertices, widening each to Point3d so
							// bounds use one type.
							if (vertices == null)
							{
								Point3f[] verticesF = im.getMeshF();
								if (verticesF != null)
								{
									vertices = new Point3d[verticesF.length];
									for (int i = 0; i < verticesF.length; i++)
									{
										vertices[i] = new Point3d(verticesF[i]);
									}
								}
							}
							m_STLObject.setVertices(vertices);
							m_STLObject.setShape(shape);
							shape.setAppearance(RxMeshTools
									.createIOScanAppearance(impl.getColor()));
						}

						if (pm != null)
						{
							pm.setProgress(60);
						}

						if (shape != null)
						{
							BranchGroup bgp = new BranchGroup();
							// ALLOW_DETACH lets the next updateImplant remove this branch with
							// removeAllChildren.
							bgp.setCapability(BranchGroup.ALLOW_DETACH);
							bgp.addChild(shape);
							// Capabilities must be set before compile and before the branch goes
							// live, which is why picking is enabled first.
							enablePicking(bgp);
							bgp.compile();
							m_ImplantSwitch.addChild(bgp);

							// Bounding box of the mesh vertices, starting from ±9999999 sentinels
							// so any vertex within that range replaces them.
							double xMax = -9999999;
							double xMin = 9999999;
							double yMax = -9999999;
							double yMin = 9999999;
							double zMax = -9999999;
							double zMin = 9999999;
							for (Point3d v : m_STLObject.getVertices())
							{
								if (v.x < xMin)
								{
									xMin = v.x;
								}
								if (v.x > xMax)
								{
									xMax = v.x;
								}
								if (v.y < yMin)
								{
									yMin = v.y;
								}
								if (v.y > yMax)
								{
									yMax = v.y;
								}
								if (v.z < zMin)
								{
									zMin = v.z;
								}
								if (v.z > zMax)
								{
									zMax = v.z;
								}
							}
							System.out.println("MAXX:" + xMax + ":MINX:" + xMin
									+ ":MAXY:" + yMax + ":MINY:" + yMin
									+ ":MAXZ:" + zMax + ":MINZ:" + zMin);

							// Centre in scene units: an x range of -10..30 gives (30 + -10) / 2 *
							// 0.05 = 0.5, matching the 0.05 scene scale.
							m_OrbitBehaviour.setRotationCenter(new Point3d(
									(xMax + xMin) / 2 * 0.05,
									(yMax + yMin) / 2 * 0.05,
									(zMax + zMin) / 2 * 0.05));
							Point3d coi = new Point3d(
									new Point3d((xMax + xMin) / 2 * 0.05,
											(yMax + yMin) / 2 * 0.05,
											(zMax + zMin) / 2 * 0.05));
							// Eye sits 3.5 units in front of the centre and offset -1 in x and -2
							// in y, so the mesh is seen slightly from below-left.
							Point3d eye = new Point3d(coi);
							eye.z += 3.5;
							eye.x -= 1.0;
							eye.y -= 2.0;

							Vector3d up = new Vector3d();
							up.y = 1.0;

							Transform3D transform = new Transform3D();
							transform.setIdentity();

							transform.lookAt(eye, coi, up);
							// lookAt yields a world-to-eye matrix; inverting it gives the eye's
							// placement, which is what the view platform transform holds.
							transform.invert();

							m_HomeTransform.setTransform(transform);
							m_OrbitBehaviour.goHome();
						}
						if (pm != null)
						{
							pm.close();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace(System.out);
				}
				finally
				{
					// Closes the monitor on success and failure alike, including the early paths
					// that skip loading.
					if (pm != null)
					{
						pm.close();
					}
				}
			}

		})).start();

	}

	/**
	 * Recursively marks a node and all descendants pickable with pick reporting; casts that fail
	 * just mean the node is not that kind.
	 */
	public void enablePicking(final Node node)
	{
		node.setPickable(true);
		node.setCapability(Node.ENABLE_PICK_REPORTING);
		try
		{
			// Groups recurse into every child, so a whole branch is covered from its root.
			Group group = (Group) node;

			Enumeration nodes = group.getAllChildren();
			while (nodes.hasMoreElements())
			{
				enablePicking((Node) nodes.nextElement());
			}
		}
		catch (java.lang.ClassCastException e)
		{
		}
		try
		{
			// Shapes also get ALLOW_INTERSECT on each geometry, which geometry-mode picking needs.
			Shape3D shape = (Shape3D) node;
			shape.setPickable(true);
			Enumeration genometries = shape.getAllGeometries();
			while (genometries.hasMoreElements())
			{
				Geometry g = (Geometry) genometries.nextElement();
				g.setCapability(Geometry.ALLOW_INTERSECT);
			}
		}
		catch (java.lang.ClassCastException e)
		{
		}
	}

	/**
	 * Puts the camera at (x, y, z) with no rotation, since Transform3D.set(Vector3d) fills the
	 * rest as identity.
	 */
	private void setViewLocation(double x, double y, double z)
	{
		System.out.println("COIX:" + x + ":COIY:" + y + ":COIZ:" + z);
		Vector3d vec = new Vector3d(x, y, z);
		Transform3D t3d = new Transform3D();
		TransformGroup tg = m_Universe.getViewingPlatform()
				.getViewPlatformTransform();
		tg.getTransform(t3d);
		t3d.set(new Matrix4d());
		t3d.set(vec);
		tg.setTransform(t3d);
	}

	/**
	 * Loads a mesh from filePath and returns its shape, replacing m_STLObject with the loaded
	 * object, or with null when there is no path.
	 */
	private Shape3D getStlShape(final String filePath, final Color color,
			final ProgressMonitor pm)
	{
		String funcMsg = "CubeRenderer:getStlShape() - ";
		Shape3D shape3D = null;
		STLObjectJ3D stlObj = null;
		if (filePath == null)
		{
			// no source file, no shape
		}
		else
		{
			// Matched after trimming and upper-casing, so " part.stlo " takes this branch; such
			// files are read into memory and parsed from bytes.
			if (filePath.trim().toUpperCase().endsWith(".STLO"))
			{
				byte[] data = Obfuscator.getCryptedFileAsByteArray(filePath);
				/*
				 * Read in STL Models
				 */
				if (data != null)
				{
					stlObj = new STLObjectJ3D(data, color);
					shape3D = stlObj.getShape();
				}
				else
				{
					// On a failed read the shape stays null, and updateImplant then adds nothing.
					String msg = funcMsg + "Failed to load geometry " + filePath;
					System.err.println(msg);
				}
			}
			else
			{
				/*
				 * Read in STL Models
				 */
				stlObj = new STLObjectJ3D(filePath, color);
				// Reports 40 before and 50 after building the shape, between the caller's 30 and
				// 60.
				if (pm != null)
				{
					pm.setProgress(40);
				}
				shape3D = stlObj.getShape();
				if (pm != null)
				{
					pm.setProgress(50);
				}
			}
		}
		m_STLObject = stlObj;
		return shape3D;
	}

	public BranchGroup createImplantBranchGP()
	{
		// Empty mask, but CHILD_ALL shows every child anyway; the capabilities let updateImplant
		// replace children while live.
		m_ImplantSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
		m_ImplantSwitch.setWhichChild(Switch.CHILD_ALL);
		m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_ImplantSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_ImplantSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

		BranchGroup bgp = new BranchGroup();
		bgp.addChild(m_ImplantSwitch);
		bgp.compile();
		return bgp;
	}

	/**
	 * Builds a lit material from m_Color, or fixed colours when it is null.
	 */
	private Appearance createAppearance()
	{
		Appearance ap = new Appearance();
		Material mat = new Material();
		if (m_Color == null)
		{
			mat.setAmbientColor(1.0f, 0.0f, 0.0f);
			mat.setDiffuseColor(0.3f, 0.8f, 0.2f);
			mat.setSpecularColor(1.0f, 1.0f, 1.0f);
		}
		else
		{
			Color color = new Color(m_Color.x, m_Color.y, m_Color.z);
			// Red is darkened twice and green and blue once: yellow (255, 255, 0) gives ambient
			// (124, 178, 0)/255 and diffuse (178, 178, 0)/255, since each darker() scales by 0.7.
			Color3f ambientColor = new Color3f(
					color.darker().darker().getRed() / 255f, color.darker()
							.getGreen() / 255f,
					color.darker().getBlue() / 255f);

			Color3f diffuseColor = new Color3f(color.darker().getRed() / 255f,
					color.darker().getGreen() / 255f, color.darker().getBlue() / 255f);

			Color3f specularColor = new Color3f(1f, 1f, 1f);
			mat.setShininess(20.5f);
			mat.setAmbientColor(ambientColor);
			mat.setDiffuseColor(diffuseColor);
			mat.setSpecularColor(specularColor);
		}

		mat.setCapability(Material.ALLOW_COMPONENT_READ);
		mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
		ap.setMaterial(mat);

		return ap;
	}
}
