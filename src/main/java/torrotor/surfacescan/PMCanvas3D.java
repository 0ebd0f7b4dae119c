package torrotor.surfacescan;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Locale;
import javax.media.j3d.Raster;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.VirtualUniverse;
import javax.swing.AbstractAction;
import javax.swing.event.EventListenerList;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import com.sun.j3d.utils.universe.SimpleUniverse;

import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.ui.IPrintablePanel;

import sellemex.types.SurfaceModel;

/**
 * The 3D canvas of the surface scan module (and of the fitting dialog). It renders the scene
 * through Java 3D and handles the mouse in its GUI modes:
 * <ul>
 * <li>VIEW: the left button orbits the camera (pan, tilt) around the centre of interest, the right
 * button (or shift and left) moves the centre, the wheel zooms.</li>
 * <li>MOVE: dragging an axis or arc of the current shape's control moves or turns the shape; the
 * camera is moved elsewhere as in VIEW.</li>
 * <li>ROI: draws a region of interest, a closed path (GENERAL_PATH) or brush strokes (PAINTBRUSH,
 * TRIM_PAINTBRUSH); on release the ROI or trim action runs. The get...WithinROI methods then test
 * mesh triangles and points, projected to the canvas, against it.</li>
 * <li>MEASURE, MEASURE_ANGLE: a click on the current shape adds a distance or angle measurement
 * point to its surface model.</li>
 * <li>MEASURE_2SURF: a click hides the shape hit first, to reach the one behind
 * (resetHiddenCS shows them again).</li>
 * </ul>
 * The camera is an orbit: the eye lies at distance dist from the centre of interest, turned by pan
 * about z and tilt about x; FOV is the perspective field of view, zoom narrows it (or scales the
 * parallel projection). The headlight follows the view direction. A quick-shot icon in the upper
 * right corner takes a snapshot and reports it to the mode listeners (PROFACE_SNAPHOT).
 */
public class PMCanvas3D extends Canvas3D implements IPrintablePanel {

	private static final long serialVersionUID = 1L;

	/** Mouse modes of the canvas. */
	public enum GUIMode {
		VIEW, MOVE, ROI, MEASURE, MEASURE_ANGLE, MEASURE_2SURF, SELECT_MEASUREMENT, SHOW_MEASUREMENTS, SHOW_DEVIATION
	}

	/** Projection of the view. */
	public enum ProjectionMode {
		PARALLEL, PERSPECTIVE
	}

	/** How the region of interest is drawn. */
	public enum ROIType {
		GENERAL_PATH, PAINTBRUSH, TRIM_PAINTBRUSH
	}

	/** Default camera: pan, tilt, distance, field of view. */
	private static final double DEFAULT_PAN = 180, DEFAULT_TILT = -90, DEFAULT_DIST = 400, DEFAULT_FOV = 60;
	/** Size of the quick-shot icon area in the upper right corner. */
	private static final int QUICKSHOT_SIZE = 24;

	/** True when the view uses parallel projection. */
	public boolean m_IsParallelProjection = false;
	/** Zoom factor of the camera. */
	public double m_Zoom = 1.0;
	/** Centre of interest. */
	public double m_Xcenter = 0, m_Ycenter = 0, m_Zcenter = 0;

	private double m_Pan = DEFAULT_PAN;
	private double m_Tilt = DEFAULT_TILT;
	private double m_Dist = DEFAULT_DIST;
	private double m_FOV = DEFAULT_FOV;

	private GUIMode m_GUIMode = GUIMode.VIEW;
	private ROIType m_ROIType = ROIType.GENERAL_PATH;
	private Color m_SelectionColor = Color.BLUE;
	private AbstractAction m_ROIAction;
	private AbstractAction m_TrimAction;
	private int m_PBSize = 40;

	/** The region of interest in canvas pixels; null when none is drawn. */
	private Area m_ROI;
	private Path2D.Double m_ROIPath;
	private int[] m_TrianglesOutsideROI;
	private int m_TriangleCountOutsideROI = 0;

	private BranchGroup m_Scene;
	private DirectionalLight m_Light;
	private Background m_Background;
	private VirtualUniverse m_Universe;
	private Locale m_Locale;
	private TransformGroup m_VpTG;
	private SimpleUniverse m_SimpleUniverse;

	private ControllableShape3D m_CurrentCS;
	private ControllableShape3D m_DeviationMapCS;
	private LinkedList<ControllableShape3D> m_HiddenCS = new LinkedList<ControllableShape3D>();
	private SurfaceDeviationCalculator m_Sdc;
	private SurfaceDeviationCalculatorF m_SdcF;
	private boolean m_ShowProfaceGrid = false;

	private EventListenerList m_ModeListeners = new EventListenerList();

	private Point m_LastMouse;
	private ControllableShape3D.PickedAxis m_PickedAxis;
	private boolean m_PickedArc = false;

	private BufferedImage m_SnapShot;
	private volatile boolean m_CaptureFrame = false;
	private final Object m_CaptureLock = new Object();

	/**
	 * A canvas for a view set up by the caller (setUniverse).
	 * 
	 * @param config graphics configuration
	 * @param offScreen true for an off-screen canvas (snapshots of other camera angles)
	 */
	public PMCanvas3D(GraphicsConfiguration config, boolean offScreen) {
		super(config, offScreen);
		if (!offScreen)
			installMouse();
	}

	/**
	 * A canvas with its own simple universe (getSimpleUniverse), showing the scene the caller adds.
	 * 
	 * @param config graphics configuration
	 * @param offScreen true for an off-screen canvas
	 * @param scene the scene, added to the universe by the caller
	 * @param light headlight turned with the camera
	 * @param background the scene's background
	 * @param parallelProjection true for parallel projection
	 */
	public PMCanvas3D(GraphicsConfiguration config, boolean offScreen, BranchGroup scene, DirectionalLight light, Background background,
			boolean parallelProjection) {
		this(config, offScreen);
		m_SimpleUniverse = new SimpleUniverse(this);
		m_Scene = scene;
		m_Light = light;
		m_Background = background;
		m_VpTG = m_SimpleUniverse.getViewingPlatform().getViewPlatformTransform();
		setProjectionMode(parallelProjection ? ProjectionMode.PARALLEL : ProjectionMode.PERSPECTIVE);
	}

	/**
	 * @return the universe made by the second constructor, else null
	 */
	public SimpleUniverse getSimpleUniverse() {
		return m_SimpleUniverse;
	}

	/**
	 * Gives the canvas the scene graph it works on and the camera it moves.
	 */
	public void setUniverse(BranchGroup scene, DirectionalLight light, Background background, VirtualUniverse universe, View view,
			Locale locale, TransformGroup vpTG) {
		m_Scene = scene;
		m_Light = light;
		m_Background = background;
		m_Universe = universe;
		m_Locale = locale;
		m_VpTG = vpTG;
		updateView();
	}

	/**
	 * Adds a listener for the canvas' mode events (PROFACE_SNAPHOT).
	 */
	public void addModeChangeListener(ActionModeChangeListener l) {
		m_ModeListeners.add(ActionModeChangeListener.class, l);
	}

	private void fireModeChange(int id) {
		ActionModeChangeEvent e = new ActionModeChangeEvent(this, id, true);
		for (ActionModeChangeListener l : m_ModeListeners.getListeners(ActionModeChangeListener.class))
			l.actionModeChangePerformed(e);
	}

	// ---------------------------------------------------------------- modes

	/** @param mode the mouse mode */
	public void setGUIMode(GUIMode mode) {
		m_GUIMode = mode;
		repaintView();
	}

	/** @return the mouse mode */
	public GUIMode getGUIMode() {
		return m_GUIMode;
	}

	/** @param type how the region of interest is drawn */
	public void setROIType(ROIType type) {
		m_ROIType = type;
	}

	/** @return how the region of interest is drawn */
	public ROIType getROIType() {
		return m_ROIType;
	}

	/** @param color colour the region of interest is drawn in */
	public void setSelectionColor(Color color) {
		m_SelectionColor = color;
	}

	/** @param action runs when a region of interest has been drawn */
	public void setROIAction(AbstractAction action) {
		m_ROIAction = action;
	}

	/** @param action runs when a trim paintbrush stroke has been drawn */
	public void setTrimAction(AbstractAction action) {
		m_TrimAction = action;
	}

	/** @param size diameter of the paintbrush in pixels */
	public void setPBSize(int size) {
		m_PBSize = size;
	}

	/**
	 * Removes the region of interest.
	 */
	public void clearROI() {
		m_ROI = null;
		m_ROIPath = null;
		repaintView();
	}

	/** @param mode parallel or perspective projection */
	public void setProjectionMode(ProjectionMode mode) {
		m_IsParallelProjection = mode == ProjectionMode.PARALLEL;
		View view = getView();
		if (view != null)
			view.setProjectionPolicy(m_IsParallelProjection ? View.PARALLEL_PROJECTION : View.PERSPECTIVE_PROJECTION);
		updateView();
	}

	// ---------------------------------------------------------------- shapes

	/** @return the shape the mouse acts on */
	public ControllableShape3D getCurrentCS() {
		return m_CurrentCS;
	}

	/** @param cs the shape the mouse acts on */
	public void setCurrentCS(ControllableShape3D cs) {
		m_CurrentCS = cs;
	}

	/** @param cs the shape the deviation map is shown on; null when none */
	public void setDeviationMapCS(ControllableShape3D cs) {
		m_DeviationMapCS = cs;
	}

	/**
	 * @param sdc calculator of the before-after deviation map; null when none
	 * @param sdcF calculator of the occlusion map; null when none
	 */
	public void setSurfaceDeviationCalculator(SurfaceDeviationCalculator sdc, SurfaceDeviationCalculatorF sdcF) {
		m_Sdc = sdc;
		m_SdcF = sdcF;
	}

	/**
	 * Shows again the shapes hidden by clicks in MEASURE_2SURF mode.
	 */
	public void resetHiddenCS() {
		for (ControllableShape3D cs : m_HiddenCS)
			cs.setVisible(true);
		m_HiddenCS.clear();
		repaintView();
	}

	/** @param show draws a millimetre grid over the view */
	public void setShowProfaceGrid(boolean show) {
		m_ShowProfaceGrid = show;
		repaintView();
	}

	// ---------------------------------------------------------------- camera

	/**
	 * Places the camera.
	 * 
	 * @param pan turn about z in degrees
	 * @param tilt turn about x in degrees
	 * @param dist distance of the eye from the centre of interest
	 * @param fov field of view in degrees
	 * @param zoom zoom factor
	 * @param x centre of interest
	 * @param y centre of interest
	 * @param z centre of interest
	 */
	public void setCameraPos(double pan, double tilt, double dist, double fov, double zoom, double x, double y, double z) {
		m_Pan = pan;
		m_Tilt = tilt;
		m_Dist = dist;
		m_FOV = fov;
		m_Zoom = zoom;
		m_Xcenter = x;
		m_Ycenter = y;
		m_Zcenter = z;
		updateView();
	}

	/**
	 * Back to the default camera.
	 */
	public void resetCamera() {
		setCameraPos(DEFAULT_PAN, DEFAULT_TILT, DEFAULT_DIST, DEFAULT_FOV, 1.0, 0, 0, 0);
	}

	public double getCamPan() {
		return m_Pan;
	}

	public double getCamTilt() {
		return m_Tilt;
	}

	public double getCamDist() {
		return m_Dist;
	}

	public double getCamFOV() {
		return m_FOV;
	}

	public double getCamZoom() {
		return m_Zoom;
	}

	public double getCOI_X() {
		return m_Xcenter;
	}

	public double getCOI_Y() {
		return m_Ycenter;
	}

	public double getCOI_Z() {
		return m_Zcenter;
	}

	/**
	 * The view platform transform for a camera at the current centre and distance, turned further
	 * by the given angles.
	 * 
	 * @param panOffset degrees added to the pan
	 * @param tiltOffset degrees added to the tilt
	 */
	public Transform3D getCameraTfx(double panOffset, double tiltOffset) {
		return cameraTfx(m_Pan + panOffset, m_Tilt + tiltOffset, m_Dist);
	}

	/**
	 * The camera's transform in the world, moved forward along the view axis by offset and, when
	 * turnAround is set, turned half round about its vertical axis (to look back at the model from
	 * the opposite side).
	 */
	public Transform3D getCameraInWorldTfx(double offset, boolean turnAround) {
		Transform3D t = cameraTfx(m_Pan, m_Tilt, m_Dist);
		Transform3D forward = new Transform3D();
		forward.setTranslation(new Vector3d(0, 0, -offset));
		t.mul(forward);
		if (turnAround) {
			Transform3D turn = new Transform3D();
			turn.rotY(Math.PI);
			t.mul(turn);
		}
		return t;
	}

	private Transform3D cameraTfx(double pan, double tilt, double dist) {
		Transform3D t = new Transform3D();
		t.setTranslation(new Vector3d(m_Xcenter, m_Ycenter, m_Zcenter));
		Transform3D r = new Transform3D();
		r.rotZ(Math.toRadians(pan));
		t.mul(r);
		r.rotX(Math.toRadians(tilt));
		t.mul(r);
		Transform3D back = new Transform3D();
		back.setTranslation(new Vector3d(0, 0, dist));
		t.mul(back);
		return t;
	}

	/**
	 * Applies the camera to the view platform, the view and the headlight.
	 */
	public void updateView() {
		View view = getView();
		if (view != null) {
			double fov = Math.max(1.0, Math.min(170.0, m_FOV / Math.max(m_Zoom, 1e-3)));
			view.setFieldOfView(Math.toRadians(fov));
			view.setFrontClipPolicy(View.VIRTUAL_EYE);
			view.setBackClipPolicy(View.VIRTUAL_EYE);
			view.setFrontClipDistance(Math.max(0.1, m_Dist / 100));
			view.setBackClipDistance(m_Dist * 20 + 1000);
			if (m_IsParallelProjection) {
				// the visible width is that of the perspective view at the centre of interest
				double visibleWidth = 2 * m_Dist * Math.tan(Math.toRadians(fov) / 2);
				view.setScreenScalePolicy(View.SCALE_EXPLICIT);
				view.setScreenScale(getPhysicalWidth() / Math.max(visibleWidth, 1e-6));
			} else {
				view.setScreenScalePolicy(View.SCALE_SCREEN_SIZE);
			}
		}
		Transform3D t = cameraTfx(m_Pan, m_Tilt, m_Dist);
		if (m_VpTG != null)
			m_VpTG.setTransform(t);
		if (m_Light != null) {
			Vector3f dir = new Vector3f(0, 0, -1);
			t.transform(dir);
			try {
				m_Light.setDirection(dir);
			} catch (RuntimeException e) {
				// a live light without write capability keeps its direction
			}
		}
		repaintView();
	}

	/**
	 * @return world units per pixel at the centre of interest
	 */
	public double getScaleFor2DSnapshot() {
		int w = Math.max(getWidth(), 1);
		double fov = Math.max(1.0, Math.min(170.0, m_FOV / Math.max(m_Zoom, 1e-3)));
		return 2 * m_Dist * Math.tan(Math.toRadians(fov) / 2) / w;
	}

	private void repaintView() {
		View view = getView();
		if (view != null)
			view.repaint();
		else
			repaint();
	}

	// ---------------------------------------------------------------- projection and picking

	/**
	 * Projects a world point to canvas pixels.
	 */
	private Point2d toPixel(Point3d world, Transform3D vworldToPlate) {
		Point3d p = new Point3d(world);
		vworldToPlate.transform(p);
		Point2d pix = new Point2d();
		getPixelLocationFromImagePlate(p, pix);
		return pix;
	}

	/**
	 * The pick ray through a pixel, in world coordinates: origin and direction.
	 */
	private void pickRay(int x, int y, Point3d origin, Vector3d direction) {
		Transform3D plateToWorld = new Transform3D();
		getImagePlateToVworld(plateToWorld);
		Point3d pixel = new Point3d();
		getPixelLocationInImagePlate(x, y, pixel);
		Point3d eye = new Point3d();
		getCenterEyeInImagePlate(eye);
		if (m_IsParallelProjection) {
			origin.set(pixel);
			origin.z = eye.z;
			direction.set(0, 0, -1);
		} else {
			origin.set(eye);
			direction.sub(pixel, eye);
		}
		plateToWorld.transform(origin);
		plateToWorld.transform(direction);
		direction.normalize();
	}

	/**
	 * Screen position of each node, world = tfx * node; null entries for points behind the eye
	 * are not marked specially.
	 */
	private Point2d[] project(Point3d[] points, Point3f[] nodes, Transform3D tfx) {
		int n = points != null ? points.length : nodes.length;
		Point2d[] pix = new Point2d[n];
		Transform3D vworldToPlate = new Transform3D();
		getVworldToImagePlate(vworldToPlate);
		Point3d p = new Point3d();
		for (int i = 0; i < n; i++) {
			if (points != null)
				p.set(points[i]);
			else
				p.set(nodes[i]);
			if (tfx != null)
				tfx.transform(p);
			pix[i] = toPixel(p, vworldToPlate);
		}
		return pix;
	}

	private boolean inROI(Point2d p) {
		return m_ROI != null && m_ROI.contains(p.x, p.y);
	}

	/**
	 * The triangles (index triples of indices) that lie in the region of interest. The others are
	 * kept for getTrianglesOutsideROI.
	 * 
	 * @param indices triangle corner indices, three per triangle
	 * @param points corner coordinates (double), or null
	 * @param nodes corner coordinates (float), used when points is null
	 * @param tfx model to world transform
	 * @param intersectionTest true: a triangle with any corner in the ROI counts; false: all three
	 *            corners must be in it
	 * @param useShapes unused: the ROI is always the drawn area
	 * @return index triples of the triangles in the ROI
	 */
	public int[] getTrianglesWithinROI(int[] indices, Point3d[] points, Point3f[] nodes, Transform3D tfx, boolean intersectionTest,
			boolean useShapes) {
		Point2d[] pix = project(points, nodes, tfx);
		int[] inside = new int[indices.length];
		int[] outside = new int[indices.length];
		int in = 0, out = 0;
		for (int t = 0; t + 2 < indices.length; t += 3) {
			int c = 0;
			for (int k = 0; k < 3; k++) {
				if (inROI(pix[indices[t + k]]))
					c++;
			}
			boolean hit = intersectionTest ? c > 0 : c == 3;
			int[] dest = hit ? inside : outside;
			int pos = hit ? in : out;
			dest[pos] = indices[t];
			dest[pos + 1] = indices[t + 1];
			dest[pos + 2] = indices[t + 2];
			if (hit)
				in += 3;
			else
				out += 3;
		}
		m_TrianglesOutsideROI = java.util.Arrays.copyOf(outside, out);
		m_TriangleCountOutsideROI = out / 3;
		return java.util.Arrays.copyOf(inside, in);
	}

	/**
	 * As the other form, for a double mesh; eye is the eye point the ROI was drawn from, null for
	 * the current camera (the only one the canvas projects with).
	 */
	public int[] getTrianglesWithinROI(int[] indices, Point3d[] points, Point3d eye, Transform3D tfx, boolean intersectionTest,
			boolean useShapes) {
		return getTrianglesWithinROI(indices, points, (Point3f[]) null, tfx, intersectionTest, useShapes);
	}

	/**
	 * The triangles touched by the painted region of interest (any corner in it).
	 */
	public int[] getTrianglesWithinPaintedROI(int[] indices, Point3d[] points, Point3f[] nodes, Transform3D tfx) {
		return getTrianglesWithinROI(indices, points, nodes, tfx, true, false);
	}

	/**
	 * @return index triples of the triangles the last ROI test left outside, or null before any
	 */
	public int[] getTrianglesOutsideROI() {
		return m_TrianglesOutsideROI;
	}

	/**
	 * @return the number of triangles the last ROI test or trim kept
	 */
	public int getTriangleCountOutsideROI() {
		return m_TriangleCountOutsideROI;
	}

	/**
	 * Marks the faces to cut: those touching the ROI when cutInsideROI, else those lying wholly
	 * outside it.
	 * 
	 * @return one flag per triangle, true to cut
	 */
	public boolean[] getTrimmedSTL(int[] indices, Point3f[] nodes, Transform3D tfx, boolean cutInsideROI) {
		Point2d[] pix = project(null, nodes, tfx);
		boolean[] cut = new boolean[indices.length / 3];
		int kept = 0;
		for (int f = 0; f < cut.length; f++) {
			boolean touches = false;
			for (int k = 0; k < 3; k++)
				touches |= inROI(pix[indices[3 * f + k]]);
			cut[f] = cutInsideROI ? touches : !touches;
			if (!cut[f])
				kept++;
		}
		m_TriangleCountOutsideROI = kept;
		return cut;
	}

	/**
	 * The mesh points that lie in the region of interest.
	 * 
	 * @param indices triangle corner indices
	 * @param points corner coordinates (double), or null
	 * @param nodes corner coordinates (float), used when points is null
	 * @param tfx model to world transform
	 * @param frontOnly true: only corners of triangles facing the camera count
	 * @param paintbrush unused: the ROI is the drawn area for both ROI kinds
	 * @return point indices, each once
	 */
	public int[] getPointsWithinROI(int[] indices, Point3d[] points, Point3f[] nodes, Transform3D tfx, boolean frontOnly,
			boolean paintbrush) {
		Point2d[] pix = project(points, nodes, tfx);
		boolean[] taken = new boolean[pix.length];
		int count = 0;
		for (int t = 0; t + 2 < indices.length; t += 3) {
			if (frontOnly && !facesCamera(pix[indices[t]], pix[indices[t + 1]], pix[indices[t + 2]]))
				continue;
			for (int k = 0; k < 3; k++) {
				int i = indices[t + k];
				if (!taken[i] && inROI(pix[i])) {
					taken[i] = true;
					count++;
				}
			}
		}
		int[] result = new int[count];
		int n = 0;
		for (int i = 0; i < taken.length; i++) {
			if (taken[i])
				result[n++] = i;
		}
		return result;
	}

	/**
	 * A counter-clockwise triangle in world space is clockwise in pixels (y grows downwards).
	 */
	private static boolean facesCamera(Point2d a, Point2d b, Point2d c) {
		double cross = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
		return cross < 0;
	}

	/**
	 * The nearest hit of the pick ray through (x, y) on a shape's mesh, in model coordinates.
	 * 
	 * @return the hit point, or null
	 */
	private Point3d pickOnShape(ControllableShape3D cs, int x, int y, double[] distance) {
		if (cs == null || !(cs.getUserData() instanceof SurfaceModel))
			return null;
		SurfaceModel model = (SurfaceModel) cs.getUserData();
		int[] indices = model.getIndices();
		Point3d[] mesh = model.getMesh();
		Point3f[] nodes = mesh == null ? model.getNodes() : null;
		if (indices == null || (mesh == null && nodes == null))
			return null;
		Point3d origin = new Point3d();
		Vector3d dir = new Vector3d();
		pickRay(x, y, origin, dir);
		// into model coordinates
		Transform3D modelToWorld = new Transform3D();
		cs.getTransform(modelToWorld);
		modelToWorld.mul(cs.getTfxOffset());
		Transform3D worldToModel = new Transform3D(modelToWorld);
		worldToModel.invert();
		worldToModel.transform(origin);
		worldToModel.transform(dir);
		double best = Double.MAX_VALUE;
		Point3d a = new Point3d(), b = new Point3d(), c = new Point3d();
		for (int t = 0; t + 2 < indices.length; t += 3) {
			if (mesh != null) {
				a.set(mesh[indices[t]]);
				b.set(mesh[indices[t + 1]]);
				c.set(mesh[indices[t + 2]]);
			} else {
				a.set(nodes[indices[t]]);
				b.set(nodes[indices[t + 1]]);
				c.set(nodes[indices[t + 2]]);
			}
			double d = intersect(origin, dir, a, b, c);
			if (d >= 0 && d < best)
				best = d;
		}
		if (best == Double.MAX_VALUE)
			return null;
		if (distance != null)
			distance[0] = best;
		Point3d hit = new Point3d(dir);
		hit.scale(best);
		hit.add(origin);
		return hit;
	}

	/**
	 * Ray-triangle intersection (Moeller-Trumbore).
	 * 
	 * @return the ray parameter of the hit, or -1
	 */
	static double intersect(Point3d o, Vector3d d, Point3d a, Point3d b, Point3d c) {
		Vector3d e1 = new Vector3d(), e2 = new Vector3d(), p = new Vector3d(), s = new Vector3d(), q = new Vector3d();
		e1.sub(b, a);
		e2.sub(c, a);
		p.cross(d, e2);
		double det = e1.dot(p);
		if (Math.abs(det) < 1e-12)
			return -1;
		double inv = 1.0 / det;
		s.sub(o, a);
		double u = s.dot(p) * inv;
		if (u < 0 || u > 1)
			return -1;
		q.cross(s, e1);
		double v = d.dot(q) * inv;
		if (v < 0 || u + v > 1)
			return -1;
		double t = e2.dot(q) * inv;
		return t >= 0 ? t : -1;
	}

	// ---------------------------------------------------------------- mouse

	private void installMouse() {
		enableEvents(java.awt.AWTEvent.MOUSE_EVENT_MASK | java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK
				| java.awt.AWTEvent.MOUSE_WHEEL_EVENT_MASK);
	}

	private boolean inQuickshot(Point p) {
		return p.x >= getWidth() - QUICKSHOT_SIZE && p.y <= QUICKSHOT_SIZE;
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
		if (e.getID() == MouseEvent.MOUSE_PRESSED)
			mousePressed(e);
		else if (e.getID() == MouseEvent.MOUSE_RELEASED)
			mouseReleased(e);
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent e) {
		super.processMouseMotionEvent(e);
		if (e.getID() == MouseEvent.MOUSE_DRAGGED)
			mouseDragged(e);
	}

	@Override
	protected void processMouseWheelEvent(MouseWheelEvent e) {
		super.processMouseWheelEvent(e);
		m_Zoom *= Math.pow(1.1, -e.getWheelRotation());
		m_Zoom = Math.max(0.05, Math.min(50, m_Zoom));
		updateView();
	}

	private void mousePressed(MouseEvent e) {
		m_LastMouse = e.getPoint();
		if (inQuickshot(e.getPoint())) {
			m_LastMouse = null;
			onSnapshot();
			return;
		}
		boolean left = javax.swing.SwingUtilities.isLeftMouseButton(e);
		switch (m_GUIMode) {
		case ROI:
			if (!left)
				break;
			if (m_ROIType == ROIType.GENERAL_PATH) {
				m_ROI = null;
				m_ROIPath = new Path2D.Double();
				m_ROIPath.moveTo(e.getX(), e.getY());
			} else {
				paint(e.getPoint());
			}
			repaintView();
			break;
		case MOVE:
			m_PickedAxis = null;
			m_PickedArc = false;
			if (left && m_CurrentCS != null) {
				Point3d eye = new Point3d();
				Vector3d dir = new Vector3d();
				pickRay(e.getX(), e.getY(), eye, dir);
				double[] dist = new double[1];
				ControllableShape3D.PickedAxis axis = m_CurrentCS.isAxisPicked(eye, dir, dist);
				if (axis == null || axis == ControllableShape3D.PickedAxis.NONE) {
					axis = m_CurrentCS.isArcPicked(eye, dir, dist);
					m_PickedArc = axis != null && axis != ControllableShape3D.PickedAxis.NONE;
				}
				if (axis != null && axis != ControllableShape3D.PickedAxis.NONE)
					m_PickedAxis = axis;
			}
			break;
		case MEASURE:
		case MEASURE_ANGLE:
			if (left && m_CurrentCS != null) {
				Point3d hit = pickOnShape(m_CurrentCS, e.getX(), e.getY(), null);
				if (hit != null) {
					SurfaceModel model = (SurfaceModel) m_CurrentCS.getUserData();
					if (m_GUIMode == GUIMode.MEASURE)
						model.addMeasurementPoint(hit);
					else
						model.addAngleMeasurementPoint(hit);
					repaintView();
				}
			}
			break;
		case MEASURE_2SURF:
			if (left && m_Scene != null) {
				LinkedList<ControllableShape3D> shapes = new LinkedList<ControllableShape3D>();
				ControllableShape3D.recurseAllControlledShapes(m_Scene, shapes);
				ControllableShape3D nearest = null;
				double best = Double.MAX_VALUE;
				double[] dist = new double[1];
				for (ControllableShape3D cs : shapes) {
					if (cs.isVisible() && pickOnShape(cs, e.getX(), e.getY(), dist) != null && dist[0] < best) {
						best = dist[0];
						nearest = cs;
					}
				}
				if (nearest != null) {
					nearest.setVisible(false);
					m_HiddenCS.add(nearest);
					repaintView();
				}
			}
			break;
		default:
			break;
		}
	}

	private void mouseDragged(MouseEvent e) {
		if (m_LastMouse == null)
			return;
		int dx = e.getX() - m_LastMouse.x;
		int dy = e.getY() - m_LastMouse.y;
		m_LastMouse = e.getPoint();
		boolean left = javax.swing.SwingUtilities.isLeftMouseButton(e);
		if (m_GUIMode == GUIMode.ROI && left) {
			if (m_ROIType == ROIType.GENERAL_PATH) {
				if (m_ROIPath != null)
					m_ROIPath.lineTo(e.getX(), e.getY());
			} else {
				paint(e.getPoint());
			}
			repaintView();
			return;
		}
		if (m_GUIMode == GUIMode.MOVE && m_PickedAxis != null) {
			if (m_PickedArc)
				m_CurrentCS.rotatePixels(dx, dy, m_PickedAxis);
			else
				m_CurrentCS.translatePixels(dx, dy, m_PickedAxis);
			repaintView();
			return;
		}
		if (left && !e.isShiftDown()) {
			m_Pan -= dx * 0.5;
			m_Tilt -= dy * 0.5;
		} else {
			// move the centre of interest in the view plane
			double scale = getScaleFor2DSnapshot();
			Vector3d move = new Vector3d(-dx * scale, dy * scale, 0);
			Transform3D rot = cameraTfx(m_Pan, m_Tilt, 0);
			rot.setTranslation(new Vector3d());
			rot.transform(move);
			m_Xcenter += move.x;
			m_Ycenter += move.y;
			m_Zcenter += move.z;
		}
		updateView();
	}

	private void mouseReleased(MouseEvent e) {
		if (m_GUIMode == GUIMode.ROI && m_LastMouse != null && javax.swing.SwingUtilities.isLeftMouseButton(e)) {
			if (m_ROIType == ROIType.GENERAL_PATH && m_ROIPath != null) {
				m_ROIPath.closePath();
				m_ROI = new Area(m_ROIPath);
				m_ROIPath = null;
			}
			repaintView();
			ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, m_ROIType.name());
			if (m_ROIType == ROIType.TRIM_PAINTBRUSH && m_TrimAction != null)
				m_TrimAction.actionPerformed(ae);
			else if (m_ROIAction != null)
				m_ROIAction.actionPerformed(ae);
		}
		m_PickedAxis = null;
	}

	private void paint(Point p) {
		double r = m_PBSize / 2.0;
		Area brush = new Area(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r));
		if (m_ROI == null)
			m_ROI = brush;
		else
			m_ROI.add(brush);
	}

	// ---------------------------------------------------------------- overlay and snapshots

	@Override
	public void postRender() {
		if (isOffScreen())
			return;
		J3DGraphics2D g = getGraphics2D();
		boolean drawn = false;
		if (m_ROI != null || m_ROIPath != null) {
			g.setColor(m_SelectionColor);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f));
			if (m_ROI != null)
				g.fill(m_ROI);
			g.setComposite(AlphaComposite.SrcOver);
			g.setStroke(new BasicStroke(1.5f));
			g.draw(m_ROIPath != null ? m_ROIPath : m_ROI);
			drawn = true;
		}
		if (m_ShowProfaceGrid) {
			// a line every 10 mm at the centre of interest
			double step = 10.0 / Math.max(getScaleFor2DSnapshot(), 1e-6);
			if (step > 4) {
				g.setColor(new Color(128, 128, 128, 128));
				for (double x = getWidth() / 2.0 % step; x < getWidth(); x += step)
					g.drawLine((int) x, 0, (int) x, getHeight());
				for (double y = getHeight() / 2.0 % step; y < getHeight(); y += step)
					g.drawLine(0, (int) y, getWidth(), (int) y);
				drawn = true;
			}
		}
		javax.swing.ImageIcon icon = ResImg.loadIcon("i_snapshot_white_20.png");
		if (icon != null && icon.getIconWidth() > 0) {
			g.drawImage(icon.getImage(), getWidth() - QUICKSHOT_SIZE + 2, 2, null);
			drawn = true;
		}
		if (drawn)
			g.flush(false);
	}

	@Override
	public void postSwap() {
		if (!m_CaptureFrame || isOffScreen())
			return;
		Dimension size = getSize();
		if (size.width > 0 && size.height > 0) {
			BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
			ImageComponent2D ic = new ImageComponent2D(ImageComponent.FORMAT_RGB, img);
			Raster raster = new Raster(new Point3f(), Raster.RASTER_COLOR, 0, 0, size.width, size.height, ic, null);
			getGraphicsContext3D().readRaster(raster);
			m_SnapShot = raster.getImage().getImage();
		}
		synchronized (m_CaptureLock) {
			m_CaptureFrame = false;
			m_CaptureLock.notifyAll();
		}
	}

	/**
	 * Captures the canvas as shown.
	 * 
	 * @param waitForFrame true: renders a frame and waits for it; false: returns the last capture
	 *            if there is one
	 * @return the image, or null if none could be captured
	 */
	public BufferedImage generateSnapShot(boolean waitForFrame) {
		if (isOffScreen())
			return m_SnapShot;
		if (!waitForFrame && m_SnapShot != null)
			return m_SnapShot;
		if (!isShowing())
			return null;
		synchronized (m_CaptureLock) {
			m_CaptureFrame = true;
			repaintView();
			long end = System.currentTimeMillis() + 3000;
			while (m_CaptureFrame && System.currentTimeMillis() < end) {
				try {
					m_CaptureLock.wait(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			m_CaptureFrame = false;
		}
		return m_SnapShot;
	}

	/**
	 * Renders this canvas' view at the size and place of a reference canvas and keeps the image
	 * (getSnapShot, getImage). An on-screen canvas captures itself as shown.
	 * 
	 * @param reference canvas whose screen size and place are taken
	 * @param location reference's place on the screen
	 * @param size reference's size
	 * @param view the view this canvas renders
	 */
	public BufferedImage generateSnapShot(Canvas3D reference, Point location, Dimension size, View view) {
		if (!isOffScreen())
			return generateSnapShot(true);
		if (size == null || size.width <= 0 || size.height <= 0)
			return null;
		Screen3D refScreen = reference.getScreen3D();
		Screen3D screen = getScreen3D();
		screen.setSize(refScreen.getSize());
		screen.setPhysicalScreenWidth(refScreen.getPhysicalScreenWidth());
		screen.setPhysicalScreenHeight(refScreen.getPhysicalScreenHeight());
		if (location != null)
			setOffScreenLocation(location);
		if (view != null && getView() != view)
			view.addCanvas3D(this);
		BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		setOffScreenBuffer(new ImageComponent2D(ImageComponent.FORMAT_RGBA, img));
		renderOffScreenBuffer();
		waitForOffScreenRendering();
		m_SnapShot = getOffScreenBuffer().getImage();
		return m_SnapShot;
	}

	/**
	 * Takes a snapshot of the view and reports it to the mode listeners (PROFACE_SNAPHOT).
	 */
	public void onSnapshot() {
		new Thread(new Runnable() {
			public void run() {
				if (generateSnapShot(true) != null)
					fireModeChange(ActionModeChangeEvent.PROFACE_SNAPHOT);
			}
		}).start();
	}

	/**
	 * @return the last snapshot, or null
	 */
	public BufferedImage getSnapShot() {
		return m_SnapShot;
	}

	// ---------------------------------------------------------------- IPrintablePanel

	public BufferedImage getImage(boolean showAll) {
		return m_SnapShot;
	}

	public BufferedImage getImage16(boolean showAll) {
		return null;
	}

	public void paintCursors(Graphics2D g, double scale, int xShift, int yShift, boolean x, boolean y, boolean[] flags) {
	}

	public void paintScaleX(Graphics g, int pageWidth, int pageHeight, int bottom, int xShift, double xScale, boolean drawNumbers,
			double pixelSize, boolean reversed) {
	}

	public void paintScaleY(Graphics g, int pageWidth, int pageHeight, int bottom, int xShift, double xScale, boolean drawNumbers,
			double pixelSize, boolean reversed) {
	}

	public void paintAccessories(Graphics2D g, int pageWidth, int pageHeight, boolean info, boolean date) {
	}

	public void paintOrientationLabels(Graphics2D g, int pageWidth, int pageHeight) {
	}

	public void paintOrientationLabels(Graphics2D g, int pageWidth, int pageHeight, int hShift, int vShift, boolean invertX,
			boolean invertY) {
	}

	public String getModuleKey() {
		return "S";
	}

	public double getDistance() {
		return 0;
	}

	public double getThickness() {
		return 0;
	}

	public double getFullRangeInMM() {
		return 0;
	}

	public void setFullRangePrintPosition(int pos) {
	}

	public double getPositionInMM() {
		return 0;
	}

	public double getFocusInMM() {
		return 0;
	}

	public Object[] getOrientationInfo() {
		return null;
	}

	public double getScale() {
		return getScaleFor2DSnapshot();
	}
}
