package torrotor.jawtracking;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Locale;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.Raster;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.VirtualUniverse;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import com.sun.j3d.utils.pickfast.PickCanvas;

import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;

/**
 * The 3D canvas of the jaw tracking module. The camera orbits the centre (m_X, m_Y, m_Z) at
 * m_EyePos, turned by m_Pan about z and m_Tilt about x (degrees); updateView applies it. In VIEW
 * mode the left button orbits, the right button (or shift and left) moves the centre and the wheel
 * changes the distance. In MEAS mode a click on a surface hands the picked point (world
 * coordinates) and the picked shape to the UI as a measurement vertex, and mouse moves update the
 * open measurement. The quick-shot icon in the upper right corner takes a snapshot and reports
 * QUICKSHOT to the mode listeners.
 */
public class JTCanvas3D extends Canvas3D {

	private static final long serialVersionUID = 1L;

	/** Mouse modes of the canvas. */
	public enum GUIMode {
		VIEW, MEAS
	}

	private static final int QUICKSHOT_SIZE = 24;
	private static final double FIELD_OF_VIEW = 45;

	/** Centre of interest. */
	public double m_X = 0, m_Y = 0, m_Z = 0;
	/** Camera turn about z, degrees. */
	public double m_Pan = 45;
	/** Camera turn about x, degrees. */
	public double m_Tilt = -90;
	/** Distance of the eye from the centre. */
	public double m_EyePos = 400;

	private GUIMode m_GUIMode = GUIMode.VIEW;
	private JawTrackingUI m_UI;
	private BranchGroup m_Scene;
	private DirectionalLight m_Light;
	private TransformGroup m_VpTG;
	private EventListenerList m_ModeListeners = new EventListenerList();
	private Point m_LastMouse;

	private BufferedImage m_SnapShot;
	private volatile boolean m_CaptureFrame = false;
	private final Object m_CaptureLock = new Object();

	/**
	 * @param config graphics configuration
	 */
	public JTCanvas3D(GraphicsConfiguration config) {
		super(config);
		// Enabling the events sends them to the process methods below without any listener being
		// registered.
		enableEvents(java.awt.AWTEvent.MOUSE_EVENT_MASK | java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK
				| java.awt.AWTEvent.MOUSE_WHEEL_EVENT_MASK);
	}

	/**
	 * Gives the canvas the UI that takes the measurement vertices, the scene it picks in and the
	 * camera it moves.
	 */
	public void setUniverse(JawTrackingUI ui, BranchGroup scene, DirectionalLight light, Background background, VirtualUniverse universe,
			View view, Locale locale, TransformGroup vpTG) {
		m_UI = ui;
		m_Scene = scene;
		m_Light = light;
		m_VpTG = vpTG;
		updateView();
	}

	/** Adds a listener for the canvas' mode events (QUICKSHOT). */
	public void addModeChangeListener(ActionModeChangeListener l) {
		m_ModeListeners.add(ActionModeChangeListener.class, l);
	}

	/** @param mode the mouse mode */
	public void setGUIMode(GUIMode mode) {
		m_GUIMode = mode;
	}

	/** @return the mouse mode */
	public GUIMode getGUIMode() {
		return m_GUIMode;
	}

	private Transform3D cameraTfx() {
		// Moves to the centre, turns by pan about z and then tilt about x, then backs off m_EyePos
		// along the local z. The view looks down -z, so the eye faces the centre.
		Transform3D t = new Transform3D();
		t.setTranslation(new Vector3d(m_X, m_Y, m_Z));
		Transform3D r = new Transform3D();
		r.rotZ(Math.toRadians(m_Pan));
		t.mul(r);
		r.rotX(Math.toRadians(m_Tilt));
		t.mul(r);
		Transform3D back = new Transform3D();
		back.setTranslation(new Vector3d(0, 0, m_EyePos));
		t.mul(back);
		return t;
	}

	/**
	 * Applies the camera fields to the view platform, the clip distances and the headlight.
	 */
	public void updateView() {
		View view = getView();
		if (view != null) {
			view.setFieldOfView(Math.toRadians(FIELD_OF_VIEW));
			view.setFrontClipPolicy(View.VIRTUAL_EYE);
			view.setBackClipPolicy(View.VIRTUAL_EYE);
			// Both clip distances follow the eye distance: at 400 the front is 4 and the back
			// 9000. The floor of 0.1 keeps the front distance above zero.
			view.setFrontClipDistance(Math.max(0.1, m_EyePos / 100));
			view.setBackClipDistance(m_EyePos * 20 + 1000);
		}
		Transform3D t = cameraTfx();
		if (m_VpTG != null)
			m_VpTG.setTransform(t);
		if (m_Light != null) {
			// The headlight points along the view direction, -z turned by the camera. Transforming
			// a vector ignores the translation.
			Vector3f dir = new Vector3f(0, 0, -1);
			t.transform(dir);
			try {
				// On a live light without direction write capability this throws. The catch lets
				// the camera still move.
				m_Light.setDirection(dir);
			} catch (RuntimeException e) {
				// a live light without write capability keeps its direction
			}
		}
		if (view != null)
			view.repaint();
	}

	/**
	 * @return world units per pixel at the centre of interest
	 */
	public double getScaleFor2DSnapshot() {
		// The visible width at the centre divided by the pixel width. Java 3D's field of view is
		// horizontal. At distance 400, 45 degrees and 800 pixels this gives 2*400*tan(22.5°)/800,
		// about 0.414. The max avoids dividing by zero before layout.
		return 2 * m_EyePos * Math.tan(Math.toRadians(FIELD_OF_VIEW) / 2) / Math.max(getWidth(), 1);
	}

	/**
	 * The surface under a pixel: [0] the point in world coordinates, [1] the shape.
	 */
	private Object[] pick(int x, int y) {
		if (m_Scene == null)
			return null;
		try {
			PickCanvas pc = new PickCanvas(this, m_Scene);
			pc.setMode(PickInfo.PICK_GEOMETRY);
			// LOCAL_TO_VWORLD is asked for so the local intersection point can be moved into world
			// coordinates.
			pc.setFlags(PickInfo.NODE | PickInfo.CLOSEST_INTERSECTION_POINT | PickInfo.LOCAL_TO_VWORLD);
			pc.setTolerance(0.0f);
			pc.setShapeLocation(x, y);
			PickInfo info = pc.pickClosest();
			if (info == null || info.getClosestIntersectionPoint() == null)
				return null;
			Point3d p = new Point3d(info.getClosestIntersectionPoint());
			if (info.getLocalToVWorld() != null)
				info.getLocalToVWorld().transform(p);
			return new Object[] { p, info.getNode() };
		} catch (RuntimeException e) {
			// shapes not set up for picking are not hit
			return null;
		}
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
		// Only presses act here; releases and clicks are ignored.
		if (e.getID() != MouseEvent.MOUSE_PRESSED)
			return;
		// Stored on every press so that a drag measures from the press point.
		m_LastMouse = e.getPoint();
		// The top-right square of QUICKSHOT_SIZE is where postRender draws the icon.
		if (e.getX() >= getWidth() - QUICKSHOT_SIZE && e.getY() <= QUICKSHOT_SIZE) {
			// Runs on its own thread, so the event thread is not held during the wait of up to
			// three seconds for postSwap. The listeners are called on this thread.
			new Thread(new Runnable() {
				public void run() {
					onSnapshot();
					ActionModeChangeEvent ev = new ActionModeChangeEvent(JTCanvas3D.this, ActionModeChangeEvent.QUICKSHOT, true);
					for (ActionModeChangeListener l : m_ModeListeners.getListeners(ActionModeChangeListener.class))
						l.actionModeChangePerformed(ev);
				}
			}).start();
			return;
		}
		if (m_GUIMode == GUIMode.MEAS && SwingUtilities.isLeftMouseButton(e) && m_UI != null) {
			Object[] hit = pick(e.getX(), e.getY());
			if (hit != null)
				m_UI.addMeasurementVertex((Point3d) hit[0], (Node) hit[1]);
		}
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent e) {
		super.processMouseMotionEvent(e);
		// A move without a button only updates the open measurement. Orbit and pan need a drag.
		if (e.getID() == MouseEvent.MOUSE_MOVED) {
			if (m_GUIMode == GUIMode.MEAS && m_UI != null) {
				Object[] hit = pick(e.getX(), e.getY());
				if (hit != null)
					m_UI.updateCoordinates((Point3d) hit[0], (Node) hit[1]);
			}
			return;
		}
		if (e.getID() != MouseEvent.MOUSE_DRAGGED || m_LastMouse == null)
			return;
		int dx = e.getX() - m_LastMouse.x;
		int dy = e.getY() - m_LastMouse.y;
		m_LastMouse = e.getPoint();
		if (SwingUtilities.isLeftMouseButton(e) && !e.isShiftDown()) {
			// Half a degree per pixel; dragging right lowers the pan.
			m_Pan -= dx * 0.5;
			m_Tilt -= dy * 0.5;
		} else {
			// Turns the pixel delta into world units at the centre, with y flipped because screen
			// y grows downward. The rotation alone (translation removed) then turns it into the
			// camera's orientation, so the centre moves with the picture.
			double scale = getScaleFor2DSnapshot();
			Vector3d move = new Vector3d(-dx * scale, dy * scale, 0);
			Transform3D rot = cameraTfx();
			rot.setTranslation(new Vector3d());
			rot.transform(move);
			m_X += move.x;
			m_Y += move.y;
			m_Z += move.z;
		}
		updateView();
	}

	@Override
	protected void processMouseWheelEvent(MouseWheelEvent e) {
		super.processMouseWheelEvent(e);
		// Each wheel notch multiplies the distance by 1.1 or divides it by 1.1, so 400 becomes
		// 440. The floor of 1 keeps the eye from reaching the centre.
		m_EyePos = Math.max(1, m_EyePos * Math.pow(1.1, e.getWheelRotation()));
		updateView();
	}

	@Override
	public void postRender() {
		ImageIcon icon = ResImg.loadIcon("i_snapshot_white_20.png");
		if (icon != null && icon.getIconWidth() > 0) {
			J3DGraphics2D g = getGraphics2D();
			// Drawn over every frame in the square that processMouseEvent checks for the quick
			// shot.
			g.drawImage(icon.getImage(), getWidth() - QUICKSHOT_SIZE + 2, 2, null);
			g.flush(false);
		}
	}

	@Override
	public void postSwap() {
		// Runs on the renderer thread after every frame; it captures only when onSnapshot asked
		// for it.
		if (!m_CaptureFrame)
			return;
		Dimension size = getSize();
		if (size.width > 0 && size.height > 0) {
			BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
			Raster raster = new Raster(new Point3f(), Raster.RASTER_COLOR, 0, 0, size.width, size.height,
					new ImageComponent2D(ImageComponent.FORMAT_RGB, img), null);
			getGraphicsContext3D().readRaster(raster);
			m_SnapShot = raster.getImage().getImage();
		}
		// Clearing the flag and notifying under the lock wakes onSnapshot. This is done even for a
		// zero size, so the waiter does not run to its timeout.
		synchronized (m_CaptureLock) {
			m_CaptureFrame = false;
			m_CaptureLock.notifyAll();
		}
	}

	/**
	 * Renders a frame and keeps it as the snapshot (getSnapShot); waits up to three seconds.
	 */
	public void onSnapshot() {
		// A canvas that is not showing renders no frame, so nothing could be captured.
		if (!isShowing())
			return;
		// The flag is set and the repaint asked for while the lock is held. wait releases the lock
		// so postSwap can enter.
		synchronized (m_CaptureLock) {
			m_CaptureFrame = true;
			View view = getView();
			if (view != null)
				view.repaint();
			long end = System.currentTimeMillis() + 3000;
			while (m_CaptureFrame && System.currentTimeMillis() < end) {
				try {
					m_CaptureLock.wait(100);
				} catch (InterruptedException e) {
					// The interrupt status is restored for the caller.
					Thread.currentThread().interrupt();
					break;
				}
			}
			// Cleared after a timeout so that a late frame is not captured.
			m_CaptureFrame = false;
		}
	}

	/**
	 * @return the last snapshot, or null
	 */
	public BufferedImage getSnapShot() {
		return m_SnapShot;
	}
}
