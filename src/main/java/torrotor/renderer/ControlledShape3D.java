package torrotor.renderer;

import com.sun.j3d.utils.behaviors.picking.Intersect;
import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.universe.ViewInfo;

import java.awt.Color;
import java.util.Enumeration;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PickRay;
import javax.media.j3d.PolygonAttributes;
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

/**
 * Shape that can be moved and rotated with an axis control or with swing control points.
 */
public class ControlledShape3D extends TransformGroup {
	/**
	 * Fraction of the visible width the axis lines should cover. With perspective, moveInAxisMode
	 * uses the scale 0.18/20 · tan(fov/2) · d. The 40-unit line then spans 0.36 · d · tan(fov/2),
	 * which is 18% of the width 2 · d · tan(fov/2) visible at the shape's depth d.
	 */
	protected static final double RELATIVE_SIZE_FOR_CONTROL = 0.18;
	/**
	 * Length and base radius of the arrowhead cones in axis-cross units. isAxisPicked builds its
	 * pick pyramids from the same values, so changing one without the other makes picks miss the
	 * drawn arrows.
	 */
	protected static final double CONTROL_CONE_LENGTH = 7.0;
	protected static final double CONTROL_CONE_RADIUS = 3.0;
	/**
	 * Length of each axis line; the arrowhead cones are centred at this distance from the origin.
	 */
	protected static final double CONTROL_LINE_LENGTH = 40.0;

	/**
	 * Child index orders for the six children of the axis cross (x line, x arrow, y line, y arrow,
	 * z line, z arrow). Each order keeps a line next to its arrow and lists the three pairs from
	 * farthest to nearest axis, as chosen in moveInAxisMode.
	 */
	protected static final int ORDER_012345[] = {0, 1, 2, 3, 4, 5};
	protected static final int ORDER_014523[] = {0, 1, 4, 5, 2, 3};
	protected static final int ORDER_230145[] = {2, 3, 0, 1, 4, 5};
	protected static final int ORDER_234501[] = {2, 3, 4, 5, 0, 1};
	protected static final int ORDER_450123[] = {4, 5, 0, 1, 2, 3};
	protected static final int ORDER_452301[] = {4, 5, 2, 3, 0, 1};

	/**
	 * Shared flag that is only read and written through its static accessors here.
	 */
	protected static boolean m_AdjustmentDone = true;
	/**
	 * Corners of the box that bounds the shape's origin during moves; while either corner is null,
	 * no limit applies.
	 */
	protected static Point3d m_ControlVolMinPoint = null;
	protected static Point3d m_ControlVolMaxPoint = null;

	protected String m_Name;

	// Switch der das Objekt anzeigt, nicht anzeigt, etc
	protected Switch m_Switch;
	// Switch der das BB anzeigt, nicht anzeigt etc
	protected Switch m_BBSwitch;
	// Switch für Erweiterungen
	protected Switch m_ExtensionSwitch;
	// Switch für den Sicherheitsbereich
	protected Switch m_SafetyAreaSwitch;
	/**
	 * Shape shown under the switch; init replaces it with a new Shape3D sharing the geometry and
	 * appearance when the given shape already has a parent.
	 */
	protected Shape3D m_Shape;
	// die Bounding-Box
	protected Shape3D m_BBShape;

	// Offset der Geometrie im eigenen Koordinatensystem
	protected Transform3D m_TfxOffset;
	/**
	 * Holds m_TfxOffset between this group and m_Switch, so the geometry can sit away from the
	 * point this group moves.
	 */
	protected TransformGroup m_TfxGroupOffset;
	// Gruppe, die das Achsenkreuz im Raum platziert
	protected TransformGroup m_TfxGroupControlFrame;

	/**
	 * When true, axis moves also place and scale the shared axis cross, and setSelected shows the
	 * bounding box.
	 */
	protected boolean m_Selected = false;
	/**
	 * True only while refresh runs.
	 */
	protected boolean m_RefreshOn = false;

	protected Matrix4d m_TfxMatrix = new Matrix4d();
	protected Vector3d m_TransVector = new Vector3d();

	/**
	 * World matrix of this group: local-to-vworld times this group's own transform, recomputed at
	 * the start of each move.
	 */
	protected Matrix4d m_ShapeInWorld = new Matrix4d();
	/**
	 * Keeps the identity rotation it gets in init; only its translation is overwritten with the
	 * shape origin, which gives a world-aligned frame at the shape for WORLD mode.
	 */
	protected Matrix4d m_CustomInWorld = new Matrix4d();
	protected Matrix4d m_TmpMatrix = new Matrix4d();
	protected Matrix4d m_CamInWorld = new Matrix4d();
	/**
	 * Camera rotation with the shape origin as translation; this is the pivot frame for CAMERA
	 * mode and the base of every swing pivot frame.
	 */
	protected Matrix4d m_CamCtrlInWorld = new Matrix4d();

	protected Matrix4d m_ShapeInCam = new Matrix4d();
	protected Matrix4d m_ShapeInCamControl = new Matrix4d();
	protected Matrix4d m_WorldInCam = new Matrix4d();
	protected Matrix4d m_ShapeInControl = new Matrix4d();

	protected Matrix4d m_ControlInEye = new Matrix4d();
	/**
	 * This group's transform as a matrix; it is read before a move and holds the new
	 * parent-relative result after it.
	 */
	protected Matrix4d m_ShapeInParent = new Matrix4d();
	// Weltkoordinaten in das Elternkoordinatensystem
	protected Matrix4d m_WorldInParent = new Matrix4d();
	// Weltkoordinaten in das Objektkoordinatensystem
	protected Matrix4d m_WorldInShape = new Matrix4d();

	/**
	 * This group's own transform, the one setTransform writes, not the geometry offset held in
	 * m_TfxOffset.
	 */
	protected Transform3D m_Offset = new Transform3D();

	protected Transform3D m_ShapeInWorldTfx = new Transform3D();

	// Achtung: non-static!
	// m_ControlFrame dient zum Aufstellen der Pfeile des Achsenkreuzes.
	protected Transform3D m_ControlFrame = new Transform3D();

	/**
	 * Group whose transform is read as camera-in-world; its scale also enters the size of the axis
	 * cross.
	 */
	protected TransformGroup m_CamTfxGrp;
	protected Transform3D m_CamTfx = new Transform3D();

	// Linienpunkte der Bounding-Box
	protected Point3d[] m_BBLinePts = null;
	/**
	 * Four box corners handed to the quad intersection test, refilled for each face.
	 */
	protected Point3d[] m_PointQuad = new Point3d[4];

	protected Transform3D m_TmpTfx = new Transform3D();
	protected Point3d m_TmpPnt3d = new Point3d();

	protected PickRay m_PickRay = new PickRay();

	// Achsenkreuz, die Zeichenreihenfolge wird nach der Blickrichtung gesetzt
	protected static OrderedGroup m_ControlOG = new OrderedGroup();

	/**
	 * Copies of the pick ray that are transformed into local frames, so the caller's point and
	 * vector stay unchanged.
	 */
	protected Point3d m_EyePos = new Point3d();
	protected Vector3d m_Direction = new Vector3d();

	/**
	 * View, canvas and screen that supply the projection policy, the field of view and the
	 * pixel-to-physical scales.
	 */
	protected View m_View = null;
	protected Canvas3D m_Canvas = null;
	protected Screen3D m_Screen3D = null;

	protected Transform3D m_WorldInCamTfx = new Transform3D();
	protected Transform3D m_ShapeInCamTfx = new Transform3D();

	/**
	 * Scratch points used in movePixels to project the control origin and the tip of each unit
	 * axis to pixels.
	 */
	protected Point3d m_Origin = new Point3d();
	protected Point3d m_Xvec = new Point3d(0, 0, 0);
	protected Point3d m_Yvec = new Point3d(0, 0, 0);
	protected Point3d m_Zvec = new Point3d(0, 0, 0);
	protected Point3d m_OriginInEye = new Point3d();
	protected Point3d m_XvecInEye = new Point3d();
	protected Point3d m_YvecInEye = new Point3d();
	protected Point3d m_ZvecInEye = new Point3d();
	protected Point2d m_Orig2d = new Point2d();
	protected Point2d m_Px = new Point2d();
	protected Point2d m_Py = new Point2d();
	protected Point2d m_Pz = new Point2d();
	
	/**
	 * Base radius for control-point picks. Pick spheres use 1.5 times this, in geometry
	 * coordinates, while the drawn spheres have radius 1.
	 */
	protected final static double CONTROL_POINT_SIZE = 1.0;

	/**
	 * Static groups holding the bottom and top control spheres; updateControlLineShape on any
	 * instance moves them, so they show the shape updated last.
	 */
	protected static TransformGroup m_ControlInWorldTfxGrpBottom = new TransformGroup();
	protected static TransformGroup m_ControlInWorldTfxGrpTop = new TransformGroup();

	// Vektor vom Anfangspunkt des Objektes zu den jeweiligen Kontrollpunkten
	protected Vector3d m_TopPointVector = new Vector3d();
	/**
	 * Set in initControlLineShape, in geometry coordinates; m_BottomPointVector stays zero unless
	 * the points come from the box.
	 */
	protected Vector3d m_BottomPointVector = new Vector3d();

	// Abstand des oberen Kontrollpunkts vom unteren
	protected double m_CtrlPointDistance = 1.0d;

	/**
	 * Result objects returned by getBottomControlPoint and getTopControlPoint; each call
	 * overwrites them, so a caller that keeps a point must copy it.
	 */
	protected Point3d m_BottomPoint = new Point3d();
	protected Point3d m_TopPoint = new Point3d();

	protected Shape3D m_ControlLineShape = new Shape3D();

	protected Transform3D m_ControlBottomTfx = new Transform3D();
	protected Transform3D m_ControlTopTfx = new Transform3D();

	// Referenzvektoren, die den Drehwinkel im 2D Raum angeben
	protected static Vector2d m_BottomRefVec = new Vector2d();
	/**
	 * Static, so reading them through m_Addition gives the same vectors. Each rotate call replaces
	 * them with the newest mouse offset, so the next call yields only the increment.
	 */
	protected static Vector2d m_TopRefVec = new Vector2d();

	// Bildschirmpositionen der Kontrollpunkte
	protected static Point2d m_BottomControlPoint = new Point2d();
	/**
	 * Static screen pivots stored by the set…Reference methods and used as rotation centres by the
	 * rotate methods; a rotate call must follow its matching reference call.
	 */
	protected static Point2d m_TopControlPoint = new Point2d();

	/**
	 * Pivot frames at the upper (UCP), centre (CCP) and lower (LCP) control points, each with the
	 * camera's rotation, together with their inverses and the shape expressed in them; all are
	 * used by moveInSwingMode.
	 */
	protected Matrix4d m_ShapeInUCP = new Matrix4d();
	protected Matrix4d m_WorldInUCP = new Matrix4d();
	protected Matrix4d m_CCPinWorld = new Matrix4d();
	protected Matrix4d m_WorldInCCP = new Matrix4d();
	protected Matrix4d m_ShapeInCCP = new Matrix4d();
	protected Matrix4d m_UCPinWorld = new Matrix4d();
	protected Matrix4d m_LCPinWorld = new Matrix4d();
	protected Matrix4d m_WorldInLCP = new Matrix4d();
	protected Matrix4d m_ShapeInLCP = new Matrix4d();
	protected Matrix4d m_CCPinCam = new Matrix4d();

	/**
	 * m_TfxOffset as a matrix; multiplied onto the shape's world matrix it gives the geometry
	 * frame in which the control points are defined.
	 */
	protected Matrix4d m_GeometryInShape = new Matrix4d();
	protected Matrix4d m_GeometryInWorld = new Matrix4d();

	/**
	 * Per-axis scale factors. updateControlLineShape divides by the first three and multiplies the
	 * top vector's y by the third, so at least three non-zero entries are needed.
	 */
	double[] m_Scales;

	// Radiant pro Pixel
	public static final double PIXEL_SCALE_FOR_ROTATION = 0.02;

	/**
	 * Frame in which axis-mode movements act: world axes, the shape's own axes, or the camera's
	 * axes, each placed at the shape origin.
	 */
	public enum AxisControlMode {
		WORLD,
		OBJECT,
		CAMERA
	}

	private AxisControlMode m_AxisControlMode = AxisControlMode.OBJECT;

	/**
	 * Pivot that moveInSwingMode uses: BCP pivots on the upper point, so the bottom swings; TCP
	 * pivots on the lower point; CCP pivots on the middle point.
	 */
	public enum SwingControlMode {
		BCP,
		CCP,
		TCP
	}

	private SwingControlMode m_SwingControlMode = SwingControlMode.BCP;

	/**
	 * Mode shared by all instances, set by setAxisControlMode and setSwingControlMode; only
	 * getControlMode reads it here.
	 */
	public enum ControlMode {
		SWING,
		AXIS
	}

	private static ControlMode m_ControlMode = ControlMode.SWING;

	/**
	 * Second instance moved with this one; translatePixels, the swing rotate and translate calls,
	 * picking, refresh and selection forward to it.
	 */
	protected ControlledShape3D m_Addition;
	// TRUE wenn die Kontrollpunkte aus der Bounding-Box bestimmt werden
	private boolean m_CtrlPointsFromBB = false;

	/**
	 * Bottom and top points in geometry coordinates, taken once at init; the pick spheres stay at
	 * these points.
	 */
	protected Point3d m_InitBottomPoint = new Point3d();
	protected Point3d m_InitTopPoint = new Point3d();

	/**
	 * Uses an identity geometry offset and is otherwise the same as the constructor that takes
	 * one. The three fields are set before init because its last step, initControlLineShape, reads
	 * the distance and the box flag.
	 */
	public ControlledShape3D(
			View view,
			Canvas3D canvas,
			TransformGroup camTfxGrp,
			TransformGroup controlFrameGroup,
			Shape3D shape,
			double[] scales,
			boolean ctrlPointsFromBB,
			double ctrlPointDistance) {
		// A new Transform3D is the identity, so the geometry sits at this group's origin.
		Transform3D offset = new Transform3D();
		this.m_Scales = scales;
		this.m_CtrlPointsFromBB = ctrlPointsFromBB;
		this.m_CtrlPointDistance = ctrlPointDistance;
		init(view, canvas, camTfxGrp, controlFrameGroup, shape, offset);
	}

	/**
	 * init copies the given offset, so later changes to the caller's transform have no effect on
	 * the geometry.
	 */
	public ControlledShape3D(
			View view,
			Canvas3D canvas,
			TransformGroup camTfxGrp,
			TransformGroup controlFrameGroup,
			Shape3D shape,
			Transform3D offset,
			double[] scales,
			boolean ctrlPointsFromBB,
			double ctrlPointDistance) {
		this.m_Scales = scales;
		this.m_CtrlPointsFromBB = ctrlPointsFromBB;
		this.m_CtrlPointDistance = ctrlPointDistance;
		init(view, canvas, camTfxGrp, controlFrameGroup, shape, offset);
	}

	/**
	 * Builds the subtree and all state. Order matters here: the user data is set before the shape
	 * may be swapped for a copy, the box shape is built from the given shape's bounds, and
	 * initControlLineShape runs last with the shape that is actually attached.
	 */
	protected void init(
			View view,
			Canvas3D canvas,
			TransformGroup camTfxGrp,
			TransformGroup tfxGroupControlFrame,
			Shape3D shape,
			Transform3D offset) {
		m_View = view;
		m_Canvas = canvas;
		m_Screen3D = m_Canvas.getScreen3D();
		m_CamTfxGrp = camTfxGrp;

		m_TfxGroupControlFrame = tfxGroupControlFrame;

		m_ShapeInWorld.setIdentity();
		// Without a live scene graph m_ShapeInWorldTfx keeps its current value, the identity for a
		// new instance, so the world matrix is just this group's transform.
		if (isLive())
			this.getLocalToVworld(m_ShapeInWorldTfx);
		this.getTransform(m_Offset);
		m_ShapeInWorldTfx.mul(m_Offset);
		m_ShapeInWorldTfx.get(m_ShapeInWorld);

		// Capabilities must be set before the group goes live, because Java 3D refuses them
		// afterwards, and the move methods change children and transforms while live.
		this.setCapability(ALLOW_CHILDREN_READ);
		this.setCapability(ALLOW_CHILDREN_WRITE);

		// Der Switch zum Ein- und Ausblenden des Objektes
		m_Switch = new Switch(Switch.CHILD_MASK);
		m_Switch.setCapability(Switch.ALLOW_SWITCH_WRITE);

		m_Shape = shape;

		// Capabilities können nur gesetzt werden, solange das Objekt weder live noch kompiliert ist
		if (!m_Shape.isLive() && !m_Shape.isCompiled()) {
			m_Shape.setCapability(Shape3D.ALLOW_PICKABLE_READ);
			m_Shape.setCapability(Shape3D.ALLOW_PICKABLE_WRITE);
		}

		// Lets code that holds the shape reach this controller through getUserData.
		m_Shape.setUserData(this);

		// Erstellt die Bounding-Box
		m_BBShape = getBBShape(m_Shape); // for pick bb

		// The box shape built just above also filled m_BBLinePts, which isBoundingBoxPicked reads;
		// setSelected shows or hides the box through this switch.
		m_BBSwitch = new Switch(Switch.CHILD_MASK);
		m_BBSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_BBSwitch.addChild(m_BBShape);

		// Switches for extension and safety-area content, created writable so their shown children
		// can be changed while live.
		m_ExtensionSwitch = new Switch(Switch.CHILD_MASK);
		m_ExtensionSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

		m_SafetyAreaSwitch = new Switch(Switch.CHILD_MASK);
		m_SafetyAreaSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

		// Child order of m_Switch is safety area, extension, shape, box switch; CHILD_MASK
		// together with CHILD_ALL below shows all four.
		m_Switch.addChild(m_SafetyAreaSwitch);
		m_Switch.addChild(m_ExtensionSwitch);

		// Hat die Shape schon einen Parent, wird eine Kopie eingehängt
		if (m_Shape.getParent() != null) {
			// A Java 3D node can have only one parent, so a new Shape3D that shares the same
			// geometry and appearance objects is attached instead. Its pickable capabilities are
			// set without a check because it is new.
			Shape3D newShape = new Shape3D();
			newShape.setGeometry(m_Shape.getGeometry());
			newShape.setAppearance(m_Shape.getAppearance());	
			m_Shape = newShape;
			
			m_Shape.setCapability(Shape3D.ALLOW_PICKABLE_READ);
			m_Shape.setCapability(Shape3D.ALLOW_PICKABLE_WRITE);
		}

		m_Switch.addChild(m_Shape);

		m_Switch.addChild(m_BBSwitch);

		// Zum Start sollen alle Kinder sichtbar sein
		m_Switch.setWhichChild(Switch.CHILD_ALL);

		// Copied, so the caller's offset can change without moving the geometry.
		m_TfxOffset = new Transform3D(offset);

		m_TfxGroupOffset = new TransformGroup();
		m_TfxGroupOffset.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		m_TfxGroupOffset.setTransform(m_TfxOffset);

		m_TfxGroupOffset.addChild(m_Switch);

		// Kept as a matrix because the swing pivots and control points are computed in this
		// geometry frame.
		m_TfxOffset.get(m_GeometryInShape);

		// The identity rotation of m_CustomInWorld is what makes WORLD mode use world axes; later
		// code only overwrites its translation.
		m_ControlFrame.setIdentity();
		m_CustomInWorld.setIdentity();

		this.addChild(m_TfxGroupOffset);

		// Every move ends with setTransform on this group, which needs this capability while live.
		this.setCapability(ALLOW_TRANSFORM_WRITE);

		// Only the direct child of the offset group, m_Switch, is tagged here.
		this.setUserObjects();
		initControlLineShape(m_Shape);
	}

	public void setAddition(ControlledShape3D addition) {
		// Die Addition ist die Ergänzung, die sich synchron zu dem bewegen
		// soll, was man bewegt.
		m_Addition = addition;
	}

	/**
	 * @return a copy of the tfxOffset
	 */
	public Transform3D getGeometryTfx() {
		return new Transform3D(m_TfxOffset);
	}

	public static void setAdjustmentDone(boolean aDone) {
		m_AdjustmentDone = aDone;
	}

	/**
	 * @return the m_AdjustmentDone
	 */
	public static boolean getAdjustmentDone() {
		return m_AdjustmentDone;
	}

	/**
	 * Tags each direct child of the offset group with this instance as user data.
	 */
	private void setUserObjects() {
		Enumeration<?> children = m_TfxGroupOffset.getAllChildren();
		SceneGraphObject nOBJ = null;
		while (children.hasMoreElements()) {
			nOBJ = (SceneGraphObject) children.nextElement();
			nOBJ.setUserData(this);
		}
	}

	public static ControlMode getControlMode() {
		return m_ControlMode;
	}
	
	/**
	 * Also switches the static control mode, so every instance reports the change through
	 * getControlMode.
	 */
	public void setAxisControlMode(AxisControlMode mode) {
		m_ControlMode = ControlMode.AXIS;
		m_AxisControlMode = mode;
	}
	
	/**
	 * As with axis mode, the control mode changes for all instances while the pivot choice stays
	 * per instance.
	 */
	public void setSwingControlMode(SwingControlMode mode) {
		m_ControlMode = ControlMode.SWING;
		m_SwingControlMode = mode;
	}

	/**
	 * Stores copies of both corners, so later changes to the arguments do not move the limits. The
	 * bounds are inclusive and only the shape origin is tested against them.
	 */
	public static void setControllableVolume(Point3d minPoint, Point3d maxPoint) {
		m_ControlVolMinPoint = new Point3d(minPoint);
		m_ControlVolMaxPoint = new Point3d(maxPoint);
  }
  
  /**
   * Returns the frame of the axis cross for the current axis mode. With update true it first
   * recomputes the shape's world matrix and the translations of the world- and camera-aligned
   * frames; with false it returns them as they stand. The result is the field itself, so callers
   * must not change it, and later calls overwrite it. A mode other than the three falls back to
   * the world-aligned frame.
   */
  public Matrix4d getControlMatrixInWorld(boolean update) {
    if (update) {
      if (isLive()) 
        this.getLocalToVworld(m_ShapeInWorldTfx);
      this.getTransform(m_Offset);
      m_ShapeInWorldTfx.mul(m_Offset);
      m_ShapeInWorldTfx.get(m_ShapeInWorld);
      m_CustomInWorld.m03 = m_ShapeInWorld.m03;
      m_CustomInWorld.m13 = m_ShapeInWorld.m13;
      m_CustomInWorld.m23 = m_ShapeInWorld.m23;
      m_CamTfxGrp.getTransform(m_CamTfx);
      m_CamTfx.get(m_CamInWorld);    
      m_CamCtrlInWorld.set(m_CamInWorld);
      m_CamCtrlInWorld.m03 = m_ShapeInWorld.m03;
      m_CamCtrlInWorld.m13 = m_ShapeInWorld.m13;
      m_CamCtrlInWorld.m23 = m_ShapeInWorld.m23;        
    }
    if( m_AxisControlMode == AxisControlMode.WORLD )
             return m_CustomInWorld;
    if( m_AxisControlMode == AxisControlMode.OBJECT )
             return m_ShapeInWorld;
    if( m_AxisControlMode == AxisControlMode.CAMERA )
             return m_CamCtrlInWorld;
    return m_CustomInWorld;
  }

  /**
   * Re-runs an axis move of zero length, so a selected shape gets its cross repositioned, rescaled
   * and reordered for the current camera. The addition is refreshed first, and an unselected shape
   * is left alone.
   */
  public void refresh() {
	    if( m_Addition != null )
	    	m_Addition.refresh();
	    m_RefreshOn = true;
    	if( m_Selected )
    	{
    		// A zero translation along X leaves the shape in place but recomputes everything that
    		// follows the movement in moveInAxisMode.
    		translateInAxisMode(PickedAxis.X_AXIS, 0.0);
    	}
    	m_RefreshOn = false;
    }
	
  /**
   * Builds a pure translation of dist along the chosen axis of the current control frame; with
   * NONE the matrix stays the identity, so the call only refreshes state.
   */
  public void translateInAxisMode(PickedAxis axis, double dist) {

	    m_TfxMatrix.setIdentity();
	    if (axis == PickedAxis.X_AXIS) {
        m_TransVector.set(dist, 0, 0);
        m_TfxMatrix.setTranslation(m_TransVector);
	    } else if (axis == PickedAxis.Y_AXIS) {
        m_TransVector.set(0, dist, 0);
        m_TfxMatrix.setTranslation(m_TransVector);
	    } else if (axis == PickedAxis.Z_AXIS) {
        m_TransVector.set(0, 0, dist);
        m_TfxMatrix.setTranslation(m_TransVector);
	    }
	  	moveInAxisMode(m_TfxMatrix);
  }
  
  /**
   * dist is an angle in radians; rotX, rotY and rotZ overwrite the whole matrix with a rotation
   * about that axis of the control frame.
   */
  public void rotateInAxisMode(PickedAxis axis, double dist) {
	    m_TfxMatrix.setIdentity(); 
			if( axis == PickedAxis.X_AXIS )
	      m_TfxMatrix.rotX(dist);
			else if( axis == PickedAxis.Y_AXIS )
	      m_TfxMatrix.rotY(dist);
			else if( axis == PickedAxis.Z_AXIS )
	      m_TfxMatrix.rotZ(dist);
  	moveInAxisMode(m_TfxMatrix);
  }
  
  /**
   * Applies movement in the frame chosen by the axis mode. It reads the camera and the shape's
   * world matrix, computes the world-to-parent matrix, conjugates movement into the control frame,
   * and writes the new parent-relative transform unless the origin would leave the controllable
   * volume. The movement matrix passed in is modified. The axis cross is resized and reordered,
   * and moved when selected; the swing spheres are updated every time.
   */
  public void moveInAxisMode(Matrix4d movement) {
    int pFlag = 1;
    if (m_View.getProjectionPolicy() != View.PARALLEL_PROJECTION)
      pFlag = 0;
    double offset = 1.0;
    m_CamTfxGrp.getTransform(m_CamTfx);
	    // The camera transform's scale enlarges the cross together with the view platform's zoom.
	    double viewScale = m_CamTfx.getScale();
    
	    m_CamTfx.get(m_CamInWorld);
	    m_WorldInCam.set(m_CamInWorld);
	    m_WorldInCam.invert();
    
    if (this.isLive())
      this.getLocalToVworld(m_ShapeInWorldTfx);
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
    m_Offset.get(m_ShapeInParent);
    // ShapeInWorld = ParentInWorld × ShapeInParent, so ShapeInParent × WorldInShape equals the
    // inverse of ParentInWorld. That world-to-parent matrix turns the moved world matrix back into
    // a local transform.
    m_WorldInParent.mul(m_ShapeInParent, m_WorldInShape);
    
    // WORLD: new = Custom × movement × Custom⁻¹ × Shape, so translations and rotations follow the
    // world axes about the shape origin.
    if( m_AxisControlMode == AxisControlMode.WORLD ) {
      m_ShapeInControl.set(m_CustomInWorld);
      m_ShapeInControl.invert();
      m_ShapeInControl.mul(m_ShapeInWorld);
      movement.mul(m_ShapeInControl);
      m_ShapeInWorld.mul(m_CustomInWorld, movement);
    } else if( m_AxisControlMode == AxisControlMode.OBJECT ) {
      // OBJECT: post-multiplying applies the movement along and about the shape's own axes.
      m_ShapeInWorld.mul(movement);
    } else if( m_AxisControlMode == AxisControlMode.CAMERA ) {
      // CAMERA: the same conjugation as WORLD, but with the camera-aligned frame, so the axes
      // follow the view.
      m_ShapeInCamControl.set(m_CamCtrlInWorld);
      m_ShapeInCamControl.invert();
      m_ShapeInCamControl.mul(m_ShapeInWorld);
      movement.mul(m_ShapeInCamControl);
      m_ShapeInWorld.mul(m_CamCtrlInWorld, movement);
    }
    // The frames must follow the moved origin, because getControlMatrixInWorld(false) below reads
    // them as they are.
    m_CustomInWorld.m03 = m_ShapeInWorld.m03;
    m_CustomInWorld.m13 = m_ShapeInWorld.m13;
    m_CustomInWorld.m23 = m_ShapeInWorld.m23;
    m_CamCtrlInWorld.m03 = m_ShapeInWorld.m03;
    m_CamCtrlInWorld.m13 = m_ShapeInWorld.m13;
    m_CamCtrlInWorld.m23 = m_ShapeInWorld.m23;  
    double controlSize = 1.0;
    
    // Größe des Achsenkreuzes so wählen, dass es auf dem Bildschirm gleich groß bleibt
    if (pFlag == 0) { // projective
      m_ShapeInCam.mul(m_WorldInCam,m_ShapeInWorld);
      // The shape's distance in front of the camera, |z| in eye space, scales the cross so its
      // screen size stays constant. Example: fov 90°, viewScale 1 and depth 10 give 0.009 × 1 × 10
      // = 0.09, a 3.6-unit line in a 20-unit-wide view.
      viewScale *= Math.abs(m_ShapeInCam.m23);     
      double fov2 = m_View.getFieldOfView()/2.0;
      controlSize = (RELATIVE_SIZE_FOR_CONTROL / (CONTROL_LINE_LENGTH / 2.0)) * Math.tan(fov2) * viewScale;      
    }
    else {
      // scalar for parallel projection
      double factor = m_Screen3D.getPhysicalScreenWidth()/m_Canvas.getSize().getWidth(); //scale
      controlSize = (RELATIVE_SIZE_FOR_CONTROL*(m_Screen3D.getSize().width / CONTROL_LINE_LENGTH))*factor*viewScale;
      // The physical-to-view-platform conversion is skipped for off-screen canvases.
      if (!m_Canvas.isOffScreen()) {
        ViewInfo vi = new ViewInfo(m_View);                
        controlSize *= vi.getPhysicalToViewPlatformScale(m_Canvas);
      }
    }    
    
    // Zeichenreihenfolge der Achsen nach ihrer Tiefe in Blickrichtung
    m_ControlInEye.mul(m_WorldInCam, getControlMatrixInWorld(false));
		// The farthest axis pair is drawn first and the nearest last; the axis appearances disable
		// depth buffering, so later pairs paint over earlier ones. Example: m20 = −0.8, m21 = 0.1,
		// m22 = 0.6 selects ORDER_012345, drawing x, then y, then z.
		if( m_ControlInEye.m20 <= m_ControlInEye.m21
				&& m_ControlInEye.m20 <= m_ControlInEye.m22 )
		{
			if( m_ControlInEye.m21 <= m_ControlInEye.m22 )
				m_ControlOG.setChildIndexOrder( ORDER_012345 );
			else
				m_ControlOG.setChildIndexOrder( ORDER_014523 );
		}
		else if( m_ControlInEye.m21 <=  m_ControlInEye.m20
			   && m_ControlInEye.m21 <= m_ControlInEye.m22 )
		{
			if( m_ControlInEye.m20 <=  m_ControlInEye.m22 )
				m_ControlOG.setChildIndexOrder( ORDER_230145 );
			else
				m_ControlOG.setChildIndexOrder( ORDER_234501 );
		}
		else if( m_ControlInEye.m22 <=  m_ControlInEye.m20
			   && m_ControlInEye.m22 <= m_ControlInEye.m21 )
		{
			if( m_ControlInEye.m20 <=  m_ControlInEye.m21 )
				m_ControlOG.setChildIndexOrder( ORDER_450123 );
			else
				m_ControlOG.setChildIndexOrder( ORDER_452301 );
		}
    
    // If the new origin lies outside the controllable volume, nothing is written, and the next
    // move starts again from the unchanged scene graph.
    m_ShapeInParent.mul(m_WorldInParent,m_ShapeInWorld);
    if(isShapeInsideControllableVolume(m_ShapeInWorld)){
      m_Offset.set(m_ShapeInParent);
      this.setTransform(m_Offset);
      if (m_Selected) {
        m_ControlFrame.set(getControlMatrixInWorld(false));
        // The cross frame gets the computed uniform scale, which isAxisPicked reads back to size
        // its pick pyramids.
        m_ControlFrame.setScale(controlSize);
        m_TfxGroupControlFrame.setTransform(m_ControlFrame);
      }
    }
    // Places the shared swing spheres from m_ShapeInWorld.
    updateControlLineShape();
  }
  
  /**
   * The addition gets the same pixel delta first; rotatePixels does not forward to it.
   */
  public void translatePixels(int mx, int my, PickedAxis axis) {
    if( m_Addition != null )
      m_Addition.movePixels(mx, my, axis, true);
    movePixels(mx, my, axis, true);
  }

  public void rotatePixels(int mx, int my, PickedAxis axis) {
    movePixels(mx, my, axis, false);
  }

  /**
   * Turns a mouse delta in pixels into a distance or angle along the picked axis. It projects the
   * axis onto the screen and weights the drag by how much the axis runs horizontally or
   * vertically. With axis NONE nothing moves after the setup.
   */
  public void movePixels(int mx, int my, PickedAxis axis, boolean translation) {
    int pFlag = 1;
    if (m_View.getProjectionPolicy() != View.PARALLEL_PROJECTION)
      pFlag = 0;
     
    // Canvas pixels per metre of physical screen; used to convert pixel deltas with parallel
    // projection.
    double scale = m_Canvas.getSize().getWidth()/m_Screen3D.getPhysicalScreenWidth(); //scale
    // Refreshes the frames before projecting, since the shape may have moved since the last call.
    Matrix4d controlMatrixWorld = getControlMatrixInWorld(true);
    m_CamTfxGrp.getTransform(m_CamTfx);
    m_CamTfx.get(m_CamInWorld);
    m_WorldInCam.set(m_CamInWorld);
    m_WorldInCam.invert();
    m_WorldInCamTfx.set(m_WorldInCam);
    m_ShapeInCam.mul(m_WorldInCam,controlMatrixWorld); // for projective
    
    m_Origin.x = controlMatrixWorld.m03;
    m_Origin.y = controlMatrixWorld.m13;
    m_Origin.z = controlMatrixWorld.m23;
    // Copied, so the parallel case can move it into eye space without touching m_Origin.
    m_OriginInEye.set(m_Origin);
    // Screen position of the control origin; each axis direction below is measured from it.
    get3DTo2DPoint(m_Origin, m_Orig2d);
    double moveX = 0.0, moveY = 0.0, offset = 1.0;
    
    if (translation) {
      if (pFlag != 0) // parallel
        m_WorldInCamTfx.transform(m_OriginInEye);
      else {
        // Perspective: the visible width at the shape's depth divided by the canvas width gives
        // world units per pixel. Example: depth 10, fov 90° and 800 px give 20 / 800 = 0.025.
        double area = 2.0*Math.abs(m_ShapeInCam.m23)*Math.tan(m_View.getFieldOfView() / 2.0);//scale   
        offset = area / m_Canvas.getSize().getWidth();
        moveX = -mx;
        moveY = my;
      }
    } else {
      // Rotation: pixels become radians at 0.02 per pixel before the axis-dependent sign is
      // applied.
      moveX  = mx * PIXEL_SCALE_FOR_ROTATION;
      moveY  = my * PIXEL_SCALE_FOR_ROTATION;
    }
    double sx = 0.0, sy = 0.0;
    if (axis == PickedAxis.X_AXIS) {
      // The origin plus the first column is the tip of a unit step along the cross's x axis;
      // projecting it gives the axis direction on screen as (sx, sy).
      m_Xvec.x = controlMatrixWorld.m00 + controlMatrixWorld.m03;
      m_Xvec.y = controlMatrixWorld.m10 + controlMatrixWorld.m13;
      m_Xvec.z = controlMatrixWorld.m20 + controlMatrixWorld.m23;      
      m_XvecInEye.set(m_Xvec);

      // Richtung der Achse auf dem Bildschirm
      get3DTo2DPoint(m_Xvec, m_Px);
      sx = (m_Px.x - m_Orig2d.x);
      sy = (m_Px.y - m_Orig2d.y);
      if (translation) {
        if (pFlag != 0) {
          // Parallel: the axis step in eye coordinates times pixels per metre gives how far one
          // unit along the axis moves in x and y on screen. The reciprocals turn a pixel drag into
          // axis units, and a zero component contributes nothing. Example: eye step (0.5, 0) at
          // 2000 px/m gives 1000 px per unit, so moveX = −mx / 1000 and moveY = 0.
          m_WorldInCamTfx.transform(m_XvecInEye);
          double xx = m_XvecInEye.x - m_OriginInEye.x;
          double xy = m_XvecInEye.y - m_OriginInEye.y;
          xx *= scale;
          xy *= scale;
          xx = xx == 0.0 ? 0.0 : 1.0/xx;
          xy = xy == 0.0 ? 0.0 : 1.0/xy;
          moveX = xx*-mx;
          moveY = -xy*my;
        } else {
          // Perspective: each drag component gets the sign of the axis's screen direction in that
          // coordinate, then is scaled by world units per pixel.
          moveX *= Math.signum(sx) * offset;
          moveY *= Math.signum(sy) * offset;
        }
      } else {
        // Rotation: a horizontal drag turns by the sign of the axis's vertical screen direction
        // and a vertical drag by the sign of its horizontal one, so the drag acts across the
        // projected axis.
        moveX *= Math.signum(sy);
        moveY *= Math.signum(sx);
      }
    } else if (axis == PickedAxis.Y_AXIS) {
      // Same steps as for x, using the second column of the frame.
      m_Yvec.x = controlMatrixWorld.m01 + controlMatrixWorld.m03;
      m_Yvec.y = controlMatrixWorld.m11 + controlMatrixWorld.m13;
      m_Yvec.z = controlMatrixWorld.m21 + controlMatrixWorld.m23;      
      m_YvecInEye.set(m_Yvec);

      get3DTo2DPoint(m_Yvec, m_Py);
      sx = (m_Py.x - m_Orig2d.x);
      sy = (m_Py.y - m_Orig2d.y);
      if (translation) {
        if (pFlag != 0) {
          m_WorldInCamTfx.transform(m_YvecInEye);
          double xx = m_YvecInEye.x - m_OriginInEye.x;
          double xy = m_YvecInEye.y - m_OriginInEye.y;
          xx *= scale;
          xy *= scale;
          xx = xx == 0.0 ? 0.0 : 1.0/xx;
          xy = xy == 0.0 ? 0.0 : 1.0/xy;
          moveX = xx*-mx;
          moveY = -xy*my;
        } else {
          moveX *= Math.signum(sx) * offset;
          moveY *= Math.signum(sy) * offset;    
        }
      } else {
        moveX *= Math.signum(sy);
        moveY *= Math.signum(sx); 
      }
    } else if (axis == PickedAxis.Z_AXIS) {
      // Same steps as for x, using the third column of the frame.
      m_Zvec.x = controlMatrixWorld.m02 + controlMatrixWorld.m03;
      m_Zvec.y = controlMatrixWorld.m12 + controlMatrixWorld.m13;
      m_Zvec.z = controlMatrixWorld.m22 + controlMatrixWorld.m23;      
      
      m_ZvecInEye.set(m_Zvec);

      get3DTo2DPoint(m_Zvec, m_Pz);
      sx = (m_Pz.x - m_Orig2d.x);
      sy = (m_Pz.y - m_Orig2d.y);  
      if (translation) {
        if (pFlag != 0) {
          m_WorldInCamTfx.transform(m_ZvecInEye);
          double xx = m_ZvecInEye.x - m_OriginInEye.x;
          double xy = m_ZvecInEye.y - m_OriginInEye.y;
          xx *= scale;
          xy *= scale;
          xx = xx == 0.0 ? 0.0 : 1.0/xx;
          xy = xy == 0.0 ? 0.0 : 1.0/xy;
          moveX = xx*-mx;     
		      moveY = -xy*my;
        } else {
          moveX *= Math.signum(sx) * offset;
          moveY *= Math.signum(sy) * offset;    
        }
      } else {
        moveX *= Math.signum(sy);
        moveY *= Math.signum(sx); 
      }
    }    
    if (axis != PickedAxis.NONE) {
      if (translation) {
        // If the axis gave no usable component, raw pixels are used so the drag still has an
        // effect.
        if (moveX == 0 && moveY == 0) {
          moveX = mx;
          moveY = my;
        }
        // The axis points straight at the camera and has no screen direction, so the pixel sum is
        // converted to physical metres and applied without weights.
        if (sx == 0 && sy == 0) {
          moveX /= scale;
          moveY /= scale;
            translateInAxisMode(axis,moveX+moveY);
        } else {      
          // Gewichtung nach dem Anteil der Achsrichtung in x und y
          double xxw = sx*sx/(sx*sx+sy*sy);
          // The two weights add up to 1. Example: an axis at (30, 40) on screen gives 900 / 2500 =
          // 0.36 for the horizontal part and 0.64 for the vertical part; weights below 1e-6 are
          // cut to zero.
          double xyw = sy*sy/(sx*sx+sy*sy);
          double wEps = 0.000001;
          if (xxw < wEps) xxw = 0.0;
          if (xyw < wEps) xyw = 0.0;                
          translateInAxisMode(axis,moveX*xxw+moveY*xyw);
        }
      } else {
        // Rotation falls back to raw pixel angles when both signed parts are zero, then turns by
        // their sum.
        if (moveX == 0 && moveY == 0) {
          moveX = mx * PIXEL_SCALE_FOR_ROTATION;
          moveY = my * PIXEL_SCALE_FOR_ROTATION;
        }     
        rotateInAxisMode(axis,moveX+moveY);
      }
    }
  }
  
  /**
   * Swing version of moveInAxisMode. The movement is conjugated into a pivot frame that has the
   * camera's rotation and sits on a control point, so a rotZ movement swings the shape about the
   * viewing direction through that point and a translation moves it in the screen plane. The
   * movement matrix is modified, the axis cross is not touched, and the result is written only
   * inside the controllable volume.
   */
  public void moveInSwingMode(Matrix4d movement) {
    
    m_CamTfxGrp.getTransform(m_CamTfx);
    m_CamTfx.get(m_CamInWorld);
    m_WorldInCam.set(m_CamInWorld);
    m_WorldInCam.invert();
    
    
    if (this.isLive())
      this.getLocalToVworld(m_ShapeInWorldTfx);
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
    m_Offset.get(m_ShapeInParent);
    m_WorldInParent.mul(m_ShapeInParent, m_WorldInShape);

    if ( m_SwingControlMode == SwingControlMode.BCP ) {     
      m_GeometryInWorld.mul(m_ShapeInWorld,m_GeometryInShape);
      // BCP: the pivot is the upper control point. It is either the box-derived top vector taken
      // through the geometry frame or the point m_CtrlPointDistance along the geometry's y axis.
      m_UCPinWorld.set(m_CamCtrlInWorld);
      if (m_CtrlPointsFromBB) {
        m_UCPinWorld.m03 =  m_GeometryInWorld.m02*m_TopPointVector.z + 
        m_GeometryInWorld.m01*m_TopPointVector.y + 
        m_GeometryInWorld.m00*m_TopPointVector.x + 
        m_GeometryInWorld.m03;
        m_UCPinWorld.m13 =  m_GeometryInWorld.m12*m_TopPointVector.z +
        m_GeometryInWorld.m11*m_TopPointVector.y +
        m_GeometryInWorld.m10*m_TopPointVector.x + 
        m_GeometryInWorld.m13;
        m_UCPinWorld.m23 =  m_GeometryInWorld.m22*m_TopPointVector.z + 
        m_GeometryInWorld.m21*m_TopPointVector.y + 
        m_GeometryInWorld.m20*m_TopPointVector.x + 
        m_GeometryInWorld.m23;
      } else {
        double dist = m_CtrlPointDistance; 
        m_UCPinWorld.m03 =  m_GeometryInWorld.m01*dist + m_GeometryInWorld.m03;
        m_UCPinWorld.m13 =  m_GeometryInWorld.m11*dist + m_GeometryInWorld.m13;
        m_UCPinWorld.m23 =  m_GeometryInWorld.m21*dist + m_GeometryInWorld.m23;
      }
      m_WorldInUCP.set(m_UCPinWorld);
      m_WorldInUCP.invert();
      m_ShapeInUCP.mul(m_WorldInUCP,m_ShapeInWorld);
      movement.mul(m_ShapeInUCP);
      // new = UCP × movement × UCP⁻¹ × Shape: the shape is taken into the pivot frame, moved
      // there, and returned to world coordinates.
      m_ShapeInWorld.mul(m_UCPinWorld,movement); 
    } else if( m_SwingControlMode == SwingControlMode.CCP ) {
      m_GeometryInWorld.mul(m_ShapeInWorld,m_GeometryInShape);
      // CCP: with box-derived points the pivot is the top vector, as in BCP; otherwise it lies
      // halfway along the y axis, so a distance of 4 gives a pivot 2 units up.
      m_CCPinWorld.set(m_CamCtrlInWorld);
      if (m_CtrlPointsFromBB) {
        m_CCPinWorld.m03 =  m_GeometryInWorld.m02*m_TopPointVector.z + 
        m_GeometryInWorld.m01*m_TopPointVector.y + 
        m_GeometryInWorld.m00*m_TopPointVector.x + 
        m_GeometryInWorld.m03;
        m_CCPinWorld.m13 =  m_GeometryInWorld.m12*m_TopPointVector.z +
        m_GeometryInWorld.m11*m_TopPointVector.y +
        m_GeometryInWorld.m10*m_TopPointVector.x + 
        m_GeometryInWorld.m13;
        m_CCPinWorld.m23 =  m_GeometryInWorld.m22*m_TopPointVector.z + 
        m_GeometryInWorld.m21*m_TopPointVector.y + 
        m_GeometryInWorld.m20*m_TopPointVector.x + 
        m_GeometryInWorld.m23;
      } else {
        double dist = m_CtrlPointDistance*0.5; 
        m_CCPinWorld.m03 =  m_GeometryInWorld.m01*dist + m_GeometryInWorld.m03;
        m_CCPinWorld.m13 =  m_GeometryInWorld.m11*dist + m_GeometryInWorld.m13;
        m_CCPinWorld.m23 =  m_GeometryInWorld.m21*dist + m_GeometryInWorld.m23;
      }
      m_WorldInCCP.set(m_CCPinWorld);
      m_WorldInCCP.invert();
      m_ShapeInCCP.mul(m_WorldInCCP,m_ShapeInWorld);
      movement.mul(m_ShapeInCCP);
      m_ShapeInWorld.mul(m_CCPinWorld, movement);                         
    } 
    else if( m_SwingControlMode == SwingControlMode.TCP ) {
      m_GeometryInWorld.mul(m_ShapeInWorld,m_GeometryInShape);
      // TCP with box-derived points pivots on the bottom point; otherwise it pivots on the
      // camera-aligned frame at the shape origin.
      if (m_CtrlPointsFromBB) {
        m_LCPinWorld.set(m_CamCtrlInWorld);
        m_LCPinWorld.m03 =  m_GeometryInWorld.m02*m_BottomPointVector.z + 
        m_GeometryInWorld.m01*m_BottomPointVector.y + 
        m_GeometryInWorld.m00*m_BottomPointVector.x + 
        m_GeometryInWorld.m03;
        m_LCPinWorld.m13 =  m_GeometryInWorld.m12*m_BottomPointVector.z +
        m_GeometryInWorld.m11*m_BottomPointVector.y +
        m_GeometryInWorld.m10*m_BottomPointVector.x + 
        m_GeometryInWorld.m13;
        m_LCPinWorld.m23 =  m_GeometryInWorld.m22*m_BottomPointVector.z + 
        m_GeometryInWorld.m21*m_BottomPointVector.y + 
        m_GeometryInWorld.m20*m_BottomPointVector.x + 
        m_GeometryInWorld.m23;
        m_WorldInLCP.set(m_LCPinWorld);
        m_WorldInLCP.invert();
        m_ShapeInLCP.mul(m_WorldInLCP,m_ShapeInWorld);
        movement.mul(m_ShapeInLCP);
        m_ShapeInWorld.mul(m_LCPinWorld,movement);                
      } else {
        m_ShapeInCamControl.set(m_CamCtrlInWorld);
        m_ShapeInCamControl.invert();
        m_ShapeInCamControl.mul(m_ShapeInWorld);
        movement.mul(m_ShapeInCamControl);
        m_ShapeInWorld.mul(m_CamCtrlInWorld, movement);
      }
    }

    // Keeps the aligned frames on the new origin for later calls that pass update false.
    m_CustomInWorld.m03 = m_ShapeInWorld.m03;
    m_CustomInWorld.m13 = m_ShapeInWorld.m13;
    m_CustomInWorld.m23 = m_ShapeInWorld.m23;
    m_CamCtrlInWorld.m03 = m_ShapeInWorld.m03;
    m_CamCtrlInWorld.m13 = m_ShapeInWorld.m13;
    m_CamCtrlInWorld.m23 = m_ShapeInWorld.m23;   
    m_ShapeInParent.mul(m_WorldInParent,m_ShapeInWorld);
    // Out-of-volume results are discarded and nothing is written.
    if (isShapeInsideControllableVolume(m_ShapeInWorld)) {
      m_Offset.set(m_ShapeInParent);
      this.setTransform(m_Offset);
    }
    updateControlLineShape();
  }

  /**
   * Tests only the translation column against the inclusive box. Example: limits
   * (0,0,0)–(10,10,10) accept origin (10, 5, 0) and reject (10.1, 5, 0). With no limits set it
   * returns true.
   */
  protected boolean isShapeInsideControllableVolume(Matrix4d shape) {
    boolean b = true;
    if (m_ControlVolMinPoint != null && m_ControlVolMaxPoint != null) {
      if (shape.m03 < m_ControlVolMinPoint.x || shape.m13 < m_ControlVolMinPoint.y || shape.m23 < m_ControlVolMinPoint.z
          || shape.m03 > m_ControlVolMaxPoint.x || shape.m13 > m_ControlVolMaxPoint.y || shape.m23 > m_ControlVolMaxPoint.z)
        b = false;
    }
    return b;
  }
   
  /**
   * Projects a virtual-world point to canvas pixels through the image plate, writing into p2d and
   * returning it. It uses m_TmpTfx as scratch, so that field's content does not survive a call.
   */
  public Point2d get3DTo2DPoint(Point3d p3d, Point2d p2d) {
	    // Get the Point In Image Plate Coordinates
	    m_TmpPnt3d.set(p3d);
	    m_Canvas.getVworldToImagePlate(m_TmpTfx);
	    m_TmpTfx.transform(m_TmpPnt3d);
	    // Get a pixel position on canvas   
	    m_Canvas.getPixelLocationFromImagePlate(m_TmpPnt3d, p2d);
	    return p2d;
	  }

  /**
   * The order sets priority: the bottom point wins over the top point, which wins over the box; a
   * box hit is any distance ≥ 0.
   */
  public PickedControl isSwingControlPicked(Point3d eyePos, Vector3d direction ) {
    PickedControl pc = PickedControl.NONE;
    if (isBottomControlPointPicked(eyePos, direction))
      pc = PickedControl.BCP;
    else if (isTopControlPointPicked(eyePos, direction))
      pc = PickedControl.TCP;
    else if (isBoundingBoxPicked(eyePos, direction) >= 0.0) 
      pc = PickedControl.BOUNDING_BOX;
    return pc;
  }
  
  /**
   * Transforms the ray into geometry coordinates, using the inverse of this group's world
   * transform times the geometry offset. It then tests the ray against a sphere of radius 1.5 at
   * the bottom point, so the pick size scales with the shape's transforms, not with the screen.
   */
  public boolean isBottomControlPointPicked(Point3d eyePos, Vector3d direction ) {
    m_EyePos.set( eyePos );
    m_Direction.set( direction );

    if (this.isLive())
      this.getLocalToVworld(m_TmpTfx);
    this.getTransform(m_Offset);
    m_TmpTfx.mul(m_Offset);
    m_TmpTfx.mul(m_TfxOffset);
    m_TmpTfx.invert();
    m_TmpTfx.transform(m_EyePos);
    m_TmpTfx.transform(m_Direction);
    
    if (m_CtrlPointsFromBB)
       return new BoundingSphere(new Point3d(m_InitBottomPoint.x, m_InitBottomPoint.y, m_InitBottomPoint.z),CONTROL_POINT_SIZE*1.5).intersect(m_EyePos, m_Direction);
    else
      return new BoundingSphere(new Point3d(0,0,0),CONTROL_POINT_SIZE*1.5).intersect(m_EyePos, m_Direction);
  }
  
  
  /**
   * With an addition the top point belongs to the end of the pair, so the addition performs the
   * whole test.
   */
  public boolean isTopControlPointPicked(Point3d eyePos, Vector3d direction ) {
    if (m_Addition != null) return m_Addition.isTopControlPointPicked(eyePos, direction);
    m_EyePos.set( eyePos );
    m_Direction.set( direction );

    if (this.isLive())
      this.getLocalToVworld(m_TmpTfx);
    this.getTransform(m_Offset);
    m_TmpTfx.mul(m_Offset);
    m_TmpTfx.mul(m_TfxOffset);
    m_TmpTfx.invert();
    m_TmpTfx.transform(m_EyePos);
    m_TmpTfx.transform(m_Direction);
    
    // Without box-derived points the top sphere sits m_CtrlPointDistance up the geometry y axis.
    if (m_CtrlPointsFromBB)
      return new BoundingSphere(new Point3d(m_InitTopPoint.x, m_InitTopPoint.y, m_InitTopPoint.z),CONTROL_POINT_SIZE*1.5).intersect(m_EyePos, m_Direction);
    else
      return new BoundingSphere(new Point3d(0,m_CtrlPointDistance,0),CONTROL_POINT_SIZE*1.5).intersect(m_EyePos, m_Direction);
  }
    
  /**
   * Prepares a drag on the picked control by storing the screen reference for rotation and
   * choosing the pivot. BCP on a pair sets the addition to TCP and this instance to BCP. TCP on a
   * pair stores the reference on the addition and sets it to TCP, with this instance set to BCP. A
   * box pick sets CCP and stores no reference, since translateCP needs none.
   */
  public void setControlPointReference(PickedControl pc, int mX, int mY ) {
    if( pc == PickedControl.BCP ) {
      if ( m_Addition == null ) {
        setBottomControlPointReference(mX, mY);
        setSwingControlMode(SwingControlMode.BCP);
      } else {       
        m_Addition.setSwingControlMode(ControlledShape3D.SwingControlMode.TCP);      
        setBottomControlPointReference(mX, mY);
        setSwingControlMode(SwingControlMode.BCP);
      }
    } else if (pc == PickedControl.TCP) {
      if ( m_Addition == null ) {
        setTopControlPointReference(mX, mY);
        setSwingControlMode(SwingControlMode.TCP);
      } else {       
        m_Addition.setTopControlPointReference(mX, mY);
        m_Addition.setSwingControlMode(ControlledShape3D.SwingControlMode.TCP);      
        setSwingControlMode(SwingControlMode.BCP);                
      }
    } else if (pc == PickedControl.BOUNDING_BOX) {
      setSwingControlMode(SwingControlMode.CCP);
    }      
  }
  
  /**
   * Stores the top point's screen position as the rotation centre and the vector from it to the
   * mouse as the starting reference; both are static and shared.
   */
  public void setBottomControlPointReference(int mX, int mY) {
    get3DTo2DPoint(getTopControlPoint(), m_TopControlPoint);
    m_BottomRefVec.set(mX - m_TopControlPoint.x, mY - m_TopControlPoint.y);
  }
  
  /**
   * Mirror of the bottom version, centred on the bottom point's screen position.
   */
  public void setTopControlPointReference(int mX, int mY) {
    get3DTo2DPoint(getBottomControlPoint(), m_BottomControlPoint);
    m_TopRefVec.set(mX - m_BottomControlPoint.x, mY - m_BottomControlPoint.y);
  }

  /**
   * Vector2d.angle gives an unsigned angle in [0, π], so the sign comes from the z of the cross
   * product. Example: reference (10, 0) and mouse offset (0, 10) give π/2 and cross z = 0·0 −
   * 10·10 = −100, so the shape turns by −π/2 about the pivot.
   */
  public void rotateBottomControlPoint(int mX, int mY) {
    Vector2d position = new Vector2d(mX - m_TopControlPoint.x, mY - m_TopControlPoint.y);
    double angle = position.angle(m_BottomRefVec); 
    Vector3d v3d1 = new Vector3d(m_BottomRefVec.x,m_BottomRefVec.y,0);
    Vector3d v3d2 = new Vector3d(position.x,position.y,0);
    Vector3d s = new Vector3d();
    // Drehrichtung aus dem Vorzeichen des Kreuzprodukts
    s.cross(v3d2, v3d1);
    double z = Math.signum(s.z);    
    m_TfxMatrix.rotZ(z*angle);
    moveInSwingMode(m_TfxMatrix);
    // Replacing the reference makes the next call turn only by the new increment.
    m_BottomRefVec.set(position);
    // The addition turns by the same angle about its own pivot.
    if (m_Addition != null) {
      m_Addition.m_TfxMatrix.rotZ(z*angle);
      m_Addition.moveInSwingMode(m_Addition.m_TfxMatrix);
    }
  }
    
  /**
   * Same scheme as rotateBottomControlPoint, around the bottom point. With an addition, the
   * addition is turned first and then this shape by the same angle. m_BottomControlPoint and
   * m_TopRefVec are static, so reading them through m_Addition gives the same values.
   */
  public void rotateTopControlPoint(int mX, int mY) {
    if (m_Addition == null) {
    	Vector2d position = new Vector2d(mX - m_BottomControlPoint.x, mY - m_BottomControlPoint.y);
    	double angle = position.angle(m_TopRefVec); 
    	Vector3d v3d1 = new Vector3d(m_TopRefVec.x,m_TopRefVec.y,0);
    	Vector3d v3d2 = new Vector3d(position.x,position.y,0);
    	Vector3d s = new Vector3d();
    	s.cross(v3d2, v3d1);
    	double dir = Math.signum(s.z);    
    	m_TfxMatrix.rotZ(dir*angle);
    	moveInSwingMode(m_TfxMatrix);
    	m_TopRefVec.set(position);
    } else {
      Vector2d position = new Vector2d(mX - m_Addition.m_BottomControlPoint.x, mY - m_Addition.m_BottomControlPoint.y);
      double angle = position.angle(m_TopRefVec); 
      Vector3d v3d1 = new Vector3d(m_TopRefVec.x,m_TopRefVec.y,0);
      Vector3d v3d2 = new Vector3d(position.x,position.y,0);
      Vector3d s = new Vector3d();
      s.cross(v3d2, v3d1);
      double z = Math.signum(s.z);
      m_Addition.m_TfxMatrix.rotZ(z*angle);
      m_Addition.moveInSwingMode(m_Addition.m_TfxMatrix);
      m_Addition.m_TopRefVec.set(position);

    
      m_TfxMatrix.rotZ(z*angle);
      moveInSwingMode(m_TfxMatrix);
    }
}
  
  /**
   * Moves the shape in the screen plane by a pixel delta, after moving the addition by the same
   * delta. Every swing pivot frame carries the camera rotation, so the (−dx, −dy, 0) translation
   * acts along screen axes whichever swing mode is set.
   */
  public void translateCP(int dx, int dy) {
    if( m_Addition != null )
      m_Addition.translateCP(dx, dy);
    int pFlag = 1;
    if (m_View.getProjectionPolicy() != View.PARALLEL_PROJECTION)
      pFlag = 0;
    double factor = 1.0;
    // Parallel: physical metres per pixel. Perspective: world units per pixel at the depth of the
    // centre pivot, e.g. depth 10, fov 90° and 800 px give 0.025.
    if (pFlag != 0) 
      factor = m_Screen3D.getPhysicalScreenWidth()/m_Canvas.getSize().getWidth(); //scale
    else {
      if (this.isLive())
        this.getLocalToVworld(m_ShapeInWorldTfx);
      this.getTransform(m_Offset);
      m_ShapeInWorldTfx.mul(m_Offset);
      m_ShapeInWorldTfx.get(m_ShapeInWorld);
      m_GeometryInWorld.mul(m_ShapeInWorld,m_GeometryInShape);

      // This frame only supplies a depth, and m23 of the camera-space product depends only on its
      // translation, so the rotation it keeps does not matter.
      m_CCPinWorld.set(m_GeometryInWorld);
      if (m_CtrlPointsFromBB) {
        m_CCPinWorld.m03 =  m_GeometryInWorld.m02*m_TopPointVector.z + 
        m_GeometryInWorld.m01*m_TopPointVector.y + 
        m_GeometryInWorld.m00*m_TopPointVector.x + 
        m_GeometryInWorld.m03;
        m_CCPinWorld.m13 =  m_GeometryInWorld.m12*m_TopPointVector.z +
        m_GeometryInWorld.m11*m_TopPointVector.y +
        m_GeometryInWorld.m10*m_TopPointVector.x + 
        m_GeometryInWorld.m13;
        m_CCPinWorld.m23 =  m_GeometryInWorld.m22*m_TopPointVector.z + 
        m_GeometryInWorld.m21*m_TopPointVector.y + 
        m_GeometryInWorld.m20*m_TopPointVector.x + 
        m_GeometryInWorld.m23;
      } else {
        double dist = m_CtrlPointDistance*0.5; 
        m_CCPinWorld.m03 =  m_GeometryInWorld.m01*dist + m_GeometryInWorld.m03;
        m_CCPinWorld.m13 =  m_GeometryInWorld.m11*dist + m_GeometryInWorld.m13;
        m_CCPinWorld.m23 =  m_GeometryInWorld.m21*dist + m_GeometryInWorld.m23;
      }
      m_CamTfxGrp.getTransform(m_CamTfx);
      m_CamTfx.get(m_CamInWorld);
      m_WorldInCam.set(m_CamInWorld);
      m_WorldInCam.invert();
      m_CCPinCam.mul(m_WorldInCam,m_CCPinWorld);

      double area = 2.0*Math.abs(m_CCPinCam.m23)*Math.tan(m_View.getFieldOfView() / 2.0);//scale   
      factor = area / m_Canvas.getSize().getWidth();
    }

    m_TfxMatrix.setIdentity();
    m_TransVector.set(-factor*dx,-factor*dy,0);
    m_TfxMatrix.setTranslation(m_TransVector);
    moveInSwingMode(m_TfxMatrix);
  }
  
  
  
  /**
   * World position of the bottom control point, computed from the current scene graph. It returns
   * the shared m_BottomPoint, which the next call overwrites. Without box-derived points it is the
   * geometry origin.
   */
  public Point3d getBottomControlPoint() {
    //comprehend local coordinate system and transformation
    if (this.isLive())
      this.getLocalToVworld(m_ShapeInWorldTfx);
    this.getTransform(m_Offset);
    m_ShapeInWorldTfx.mul(m_Offset);
    m_ShapeInWorldTfx.get(m_ShapeInWorld);
    m_GeometryInWorld.mul(m_ShapeInWorld,m_GeometryInShape);
    
    if (m_CtrlPointsFromBB)
      m_BottomPoint.set(m_GeometryInWorld.m02*m_BottomPointVector.z + 
          m_GeometryInWorld.m01*m_BottomPointVector.y + 
          m_GeometryInWorld.m00*m_BottomPointVector.x + 
          m_GeometryInWorld.m03,
          m_GeometryInWorld.m12*m_BottomPointVector.z +
          m_GeometryInWorld.m11*m_BottomPointVector.y +
          m_GeometryInWorld.m10*m_BottomPointVector.x + 
          m_GeometryInWorld.m13,
          m_GeometryInWorld.m22*m_BottomPointVector.z + 
          m_GeometryInWorld.m21*m_BottomPointVector.y + 
          m_GeometryInWorld.m20*m_BottomPointVector.x + 
          m_GeometryInWorld.m23);
    else
      m_BottomPoint.set(m_GeometryInWorld.m03, m_GeometryInWorld.m13, m_GeometryInWorld.m23);
    return m_BottomPoint;

  }

  /**
   * World position of the top control point; without box-derived points it lies
   * m_CtrlPointDistance along the geometry's y column, which carries any scale of that frame.
   */
  public Point3d getTopControlPoint() {
    //comprehend local coordinate system and transformation
    if (this.isLive())
      this.getLocalToVworld(m_ShapeInWorldTfx);
    this.getTransform(m_Offset);
    m_ShapeInWorldTfx.mul(m_Offset);
    m_ShapeInWorldTfx.get(m_ShapeInWorld);
    m_GeometryInWorld.mul(m_ShapeInWorld,m_GeometryInShape);
    
    if (m_CtrlPointsFromBB)
      m_TopPoint.set(m_GeometryInWorld.m02*m_TopPointVector.z + 
        m_GeometryInWorld.m01*m_TopPointVector.y + 
        m_GeometryInWorld.m00*m_TopPointVector.x + 
        m_GeometryInWorld.m03,
        m_GeometryInWorld.m12*m_TopPointVector.z +
        m_GeometryInWorld.m11*m_TopPointVector.y +
        m_GeometryInWorld.m10*m_TopPointVector.x + 
        m_GeometryInWorld.m13,
        m_GeometryInWorld.m22*m_TopPointVector.z + 
        m_GeometryInWorld.m21*m_TopPointVector.y + 
        m_GeometryInWorld.m20*m_TopPointVector.x + 
        m_GeometryInWorld.m23);
    else
      m_TopPoint.set(m_GeometryInWorld.m01*m_CtrlPointDistance + m_GeometryInWorld.m03,
        m_GeometryInWorld.m11*m_CtrlPointDistance + m_GeometryInWorld.m13,
        m_GeometryInWorld.m21*m_CtrlPointDistance + m_GeometryInWorld.m23);
    return m_TopPoint;
  }

  /**
   * Derives the control points in geometry coordinates. From the box they are the centres of the
   * lowest and highest z faces: lower (0,0,0) and upper (2,4,6) give bottom (1,2,0) and top
   * (1,2,6). Otherwise the bottom is at the origin and the top at (0, d, 0), and the bottom vector
   * stays zero.
   */
  private void initControlLineShape(Shape3D shape) {
    if (m_CtrlPointsFromBB) {
      // Kontrollpunkte in der Mitte der unteren und oberen Fläche der Bounding-Box
      BoundingBox bb = new BoundingBox(shape.getBounds());
      
      Point3d lower = new Point3d();
      Point3d upper = new Point3d();
      bb.getLower(lower);
      bb.getUpper(upper);
      double x = upper.x - lower.x;
      double y = upper.y - lower.y;
      double z = upper.z - lower.z; 

      m_BottomPoint.set(x*0.5 + lower.x,y*0.5 + lower.y, lower.z);
      m_TopPoint.set(x*0.5 + lower.x,y*0.5 + lower.y, upper.z);
      m_InitBottomPoint.set(x*0.5 + lower.x,y*0.5 + lower.y, lower.z);
      m_InitTopPoint.set(x*0.5 + lower.x,y*0.5 + lower.y, upper.z);

      m_TopPointVector.set(m_TopPoint);
      m_BottomPointVector.set(m_BottomPoint);
    }
    else {
      m_BottomPoint.set(0,0,0);
      m_TopPoint.set(0,m_CtrlPointDistance,0);
      m_TopPointVector.set(0,m_CtrlPointDistance,0);
    }
  }
  
  /**
   * Places the two shared swing spheres. The model matrix divides m_Scales out of the shape's
   * world matrix before the geometry offset is applied.
   */
  protected void updateControlLineShape() {
        Matrix4d scaleMat = new Matrix4d();
        scaleMat.setIdentity();
        scaleMat.m00 = 1.0/m_Scales[0];
        scaleMat.m11 = 1.0/m_Scales[1];
        scaleMat.m22 = 1.0/m_Scales[2];
        Matrix4d modelMat = new Matrix4d();
        modelMat.mul(m_ShapeInWorld,scaleMat);
        m_GeometryInWorld.mul(modelMat,m_GeometryInShape);
    m_ControlBottomTfx.set(m_GeometryInWorld);

    Vector3d vec = new Vector3d(m_TopPointVector);
    // Example: a top vector of length 2 and an addition vector of length 3 give l = 1 + 3/2 = 2.5,
    // so the top sphere reaches the end of the pair. Only the y part is stretched.
    if( m_Addition != null ) {
        // der obere Kontrollpunkt liegt am Ende der Addition
        double l = 1.0;
        l += m_Addition.m_TopPointVector.length()/m_TopPointVector.length();
        vec.y *= l;
    }
    // The top offset is applied after the inverse scaling, so its y is multiplied back by
    // m_Scales[2].
    vec.y *= m_Scales[2];
    m_TmpTfx.setIdentity();
    m_TmpTfx.set(vec);
    m_ControlTopTfx.set(m_ControlBottomTfx);
    m_ControlTopTfx.mul(m_TmpTfx);
    m_ControlInWorldTfxGrpTop.setTransform(m_ControlTopTfx);
    
    // Only box-derived points move the bottom sphere away from the geometry origin.
    if (m_CtrlPointsFromBB) {
      m_TmpTfx.setIdentity();
      m_TmpTfx.set(m_BottomPointVector);
      m_ControlBottomTfx.mul(m_TmpTfx);
    }

    m_ControlInWorldTfxGrpBottom.setTransform(m_ControlBottomTfx);

  }
  
  /**
   * Returns the distance, in geometry units, to the nearest box face hit by the ray, or −1 when no
   * face is hit here or in the addition. The ray is taken into geometry coordinates as in the
   * control-point tests, and each face is tested as a quad of corners from m_BBLinePts.
   */
  public double isBoundingBoxPicked(Point3d eyePos, Vector3d direction ) {
    boolean picked = false;
    double[] sDist = new double[1];
    sDist[0] = -1.0;
    double minDist = Double.MAX_VALUE;
    
    m_EyePos.set( eyePos );
    m_Direction.set( direction );

    if (this.isLive())
      this.getLocalToVworld(m_TmpTfx);
    this.getTransform(m_Offset);
    m_TmpTfx.mul(m_Offset);
    m_TmpTfx.mul(m_TfxOffset);
    m_TmpTfx.invert();
    m_TmpTfx.transform(m_EyePos);
    m_TmpTfx.transform(m_Direction);
    
    // die sechs Flächen der Bounding-Box
    m_PickRay.set(m_EyePos, m_Direction);        
    // Face z = upper (corners 5, 1, 0, 4); the later faces are z = lower, x = upper, x = lower, y
    // = lower and y = upper.
    m_PointQuad[0] = m_BBLinePts[5];
    m_PointQuad[1] = m_BBLinePts[1];
    m_PointQuad[2] = m_BBLinePts[0];
    m_PointQuad[3] = m_BBLinePts[4];
    
    if( intersectRayAndQuad( m_PickRay, m_PointQuad, 0, sDist ) )
    {
      picked = true;
      // Only non-negative distances can lower the minimum.
      if( sDist[0] >= 0.0 && sDist[0] < minDist )
        minDist = sDist[0];
    }

    m_PointQuad[0] = m_BBLinePts[7];
    m_PointQuad[1] = m_BBLinePts[3];
    m_PointQuad[2] = m_BBLinePts[2];
    m_PointQuad[3] = m_BBLinePts[6];
    
    if( intersectRayAndQuad( m_PickRay, m_PointQuad, 0, sDist ) )
    {
      picked = true;
      if( sDist[0] >= 0.0 && sDist[0] < minDist )
        minDist = sDist[0];
    }
    
    
    m_PointQuad[0] = m_BBLinePts[0];
    m_PointQuad[1] = m_BBLinePts[1];
    m_PointQuad[2] = m_BBLinePts[2];
    m_PointQuad[3] = m_BBLinePts[3];
    
    if( intersectRayAndQuad( m_PickRay, m_PointQuad, 0, sDist ) )
    {
      picked = true;
      if( sDist[0] >= 0.0 && sDist[0] < minDist )
        minDist = sDist[0];
    }

    m_PointQuad[0] = m_BBLinePts[5];
    m_PointQuad[1] = m_BBLinePts[4];
    m_PointQuad[2] = m_BBLinePts[7];
    m_PointQuad[3] = m_BBLinePts[6];
    
    if( intersectRayAndQuad( m_PickRay, m_PointQuad, 0, sDist ) )
    {
      picked = true;
      if( sDist[0] >= 0.0 && sDist[0] < minDist )
        minDist = sDist[0];
    }
    
    m_PointQuad[0] = m_BBLinePts[4];
    m_PointQuad[1] = m_BBLinePts[0];
    m_PointQuad[2] = m_BBLinePts[3];
    m_PointQuad[3] = m_BBLinePts[7];
    
    if( intersectRayAndQuad( m_PickRay, m_PointQuad, 0, sDist ) )
    {
      picked = true;
      if( sDist[0] >= 0.0 && sDist[0] < minDist )
        minDist = sDist[0];
    }

    m_PointQuad[0] = m_BBLinePts[1];
    m_PointQuad[1] = m_BBLinePts[5];
    m_PointQuad[2] = m_BBLinePts[6];
    m_PointQuad[3] = m_BBLinePts[2];
    
    if( intersectRayAndQuad( m_PickRay, m_PointQuad, 0, sDist ) )
    {
      picked = true;
      if( sDist[0] >= 0.0 && sDist[0] < minDist )
        minDist = sDist[0];
    }
    
    // When several faces are hit, the nearest one counts; a ray entering at 3 and leaving at 5
    // returns 3.
    if(picked) return minDist;
    else {
      // The addition is tested only when no face of this box is hit.
      if ( m_Addition != null )
          return m_Addition.isBoundingBoxPicked(eyePos,direction);
      else return -1.0;
    }
  }
  
  // Prüft, welche Pfeilspitze des Achsenkreuzes vom Strahl getroffen wird.
  // Die Prüfung findet im Koordinatensystem des Achsenkreuzes statt.
  public PickedAxis isAxisPicked(Point3d eyePos, Vector3d direction, double[] dist) {
    // Returns the axis whose arrowhead the ray hits nearest. It writes that distance, or −1
    // together with NONE, into dist[0] when dist has room.
    boolean picked = false;
    double[] sDistX = new double[1];
    double[] sDistY = new double[1];
    double[] sDistZ = new double[1];
    PickedAxis axis = PickedAxis.NONE;
    double minDist = Double.MAX_VALUE;

    m_EyePos.set( eyePos );
    m_Direction.set( direction );

      // The cross frame with its scale set to 1: the ray enters an unscaled frame, and the arrow
      // geometry below is scaled instead by the cross scale from moveInAxisMode.
      m_TmpTfx.set(getControlMatrixInWorld(true));
    m_TmpTfx.setScale(1.0);
      
      m_TmpTfx.invert();
      m_TmpTfx.transform(m_EyePos);
      m_TmpTfx.transform(m_Direction);
    m_PickRay.set( m_EyePos, m_Direction );

    Point3d[] tPoint = new Point3d[3];
    // allocate structure:
    for( int i=0; i<tPoint.length; i++ )
      tPoint[i] = new Point3d();

    // die Kegelspitze reicht von CONTROL_LINE_LENGTH - CONTROL_CONE_LENGTH/2 bis CONTROL_LINE_LENGTH + CONTROL_CONE_LENGTH/2
    double scale = m_ControlFrame.getScale();
    // Example: scale 0.5 gives a pyramid base at 36.5 × 0.5 = 18.25 with half-width 1.5 and a tip
    // at 21.75, matching the cone drawn around 40 × 0.5 = 20.
    double dep = CONTROL_LINE_LENGTH - CONTROL_CONE_LENGTH / 2.0;
    dep *= scale;
    double len= CONTROL_CONE_LENGTH;
    len *= scale;
    double wid = CONTROL_CONE_RADIUS;
    wid *= scale;

    // four triangles around each arrow tip
    tPoint[0].set( dep, wid, wid );
    tPoint[1].set( dep+len, 0.0, 0.0 );
    tPoint[2].set( dep, -wid, wid );

    // minDist is shared across all three axes, so a nearer hit on a later axis replaces an earlier
    // one.
    if( intersectRayAndTriangle( m_PickRay, tPoint, 0, sDistX ) )
    {
      picked = true;
      if( sDistX[0] >= 0.0 && sDistX[0] < minDist )
      {
        minDist = sDistX[0];
        axis = PickedAxis.X_AXIS;
      }
    }
    tPoint[0].set( dep, wid, -wid );
    tPoint[1].set( dep+len, 0.0, 0.0 );
    tPoint[2].set( dep, -wid, -wid );

    if( intersectRayAndTriangle( m_PickRay, tPoint, 0, sDistX ) )
    {
      picked = true;
      if( sDistX[0] >= 0.0 && sDistX[0] < minDist )
      {
        minDist = sDistX[0];
        axis = PickedAxis.X_AXIS;
      }
    }
    
    tPoint[0].set( dep, wid, wid );
    tPoint[1].set( dep+len, 0.0, 0.0 );
    tPoint[2].set( dep, wid, -wid );

    if( intersectRayAndTriangle( m_PickRay, tPoint, 0, sDistX ) )
    {
      picked = true;
      if( sDistX[0] >= 0.0 && sDistX[0] < minDist )
      {
        minDist = sDistX[0];
        axis = PickedAxis.X_AXIS;
      }
    }
    
    tPoint[0].set( dep, -wid, wid );
    tPoint[1].set( dep+len, 0.0, 0.0 );
    tPoint[2].set( dep, -wid, -wid );

    if( intersectRayAndTriangle( m_PickRay, tPoint, 0, sDistX ) )
    {
      picked = true;
      if( sDistX[0] >= 0.0 && sDistX[0] < minDist )
      {
        minDist = sDistX[0];
        axis = PickedAxis.X_AXIS;
      }
    }
    
    // second axis
    tPoint[0].set( wid, dep, wid );
    tPoint[1].set( 0.0, dep+len, 0.0 );
    tPoint[2].set( -wid, dep, wid );
    
    if( intersectRayAndTriangle( m_PickRay, tPoint, 0, sDistY ) )
    {
      picked = true;
      if( sDistY[0] >= 0.0 && sDistY[0] < minDist )
      {
        minDist = sDistY[0];
        axis = PickedAxis.Y_AXIS;
      }
    }
    tPoint[0].set( wid, dep, -wid );
    tPoint[1].set( 0.0, dep+len, 0.0 );
    tPoint[2].set( -wid, dep, -wid );
    
    if( intersectRayAndTriangle( m_PickRay, tPoint, 0, sDistY ) )
    {
      picked = true;
      if( sDistY[0] >= 0.0 && sDistY[0] < minDist )
      {
        minDist = sDistY[0];
        axis = PickedAxis.Y_AXIS;
      }
    }
    
    tPoint[0].set( wid, dep, wid );
    tPoint[1].set( 0.0, dep+len, 0.0 );
    tPoint[2].set( wid, dep, -wid );
    
    if( intersectRayAndTriangle( m_PickRay, tPoint, 0, sDistY ) )
    {
      picked = true;
      if( sDistY[0] >= 0.0 && sDistY[0] < minDist )
      {
        minDist = sDistY[0];
        axis = PickedAxis.Y_AXIS;
      }
    }
    
    tPoint[0].set( -wid, dep, wid );
    tPoint[1].set( 0.0, dep+len, 0.0 );
    tPoint[2].set( -wid, dep, -wid );
    
    if( intersectRayAndTriangle( m_PickRay, tPoint, 0, sDistY ) )
    {
      picked = true;
      if( sDistY[0] >= 0.0 && sDistY[0] < minDist )
      {
        minDist = sDistY[0];
        axis = PickedAxis.Y_AXIS;
      }
    }

    // third axis
    tPoint[0].set( wid, wid, dep );
    tPoint[1].set( 0.0, 0.0, dep+len );
    tPoint[2].set( wid, -wid, dep );
    
    if( intersectRayAndTriangle( m_PickRay, tPoint, 0, sDistZ ) )
    {
      picked = true;
      if( sDistZ[0] >= 0.0 && sDistZ[0] < minDist )
      {
        minDist = sDistZ[0];
        axis = PickedAxis.Z_AXIS;
      }
    }
    tPoint[0].set( -wid, wid, dep );
    tPoint[1].set( 0.0, 0.0, dep+len );
    tPoint[2].set( -wid, -wid, dep );
    
    if( intersectRayAndTriangle( m_PickRay, tPoint, 0, sDistZ ) )
    {
      picked = true;
      if( sDistZ[0] >= 0.0 && sDistZ[0] < minDist )
      {
        minDist = sDistZ[0];
        axis = PickedAxis.Z_AXIS;
      }
    }
    
    tPoint[0].set( wid, wid, dep );
    tPoint[1].set( 0.0, 0.0, dep+len );
    tPoint[2].set( -wid, wid, dep );
    
    if( intersectRayAndTriangle( m_PickRay, tPoint, 0, sDistZ ) )
    {
      picked = true;
      if( sDistZ[0] >= 0.0 && sDistZ[0] < minDist )
      {
        minDist = sDistZ[0];
        axis = PickedAxis.Z_AXIS;
      }
    }
    
    tPoint[0].set( wid, -wid, dep );
    tPoint[1].set( 0.0, 0.0, dep+len );
    tPoint[2].set( -wid, -wid, dep );
    
    if( intersectRayAndTriangle( m_PickRay, tPoint, 0, sDistZ ) )
    {
      picked = true;
      if( sDistZ[0] >= 0.0 && sDistZ[0] < minDist )
      {
        minDist = sDistZ[0];
        axis = PickedAxis.Z_AXIS;
      }
    }

    if(picked)
    {
      if( dist != null && dist.length > 0 )
        dist[0] = minDist;
      return axis;
    }

    else
    {
      if( dist != null && dist.length > 0 )
        dist[0] = -1.0;
      return PickedAxis.NONE;
    }
  }
  

  /**
   * Ray–triangle test from the Java 3D picking utilities on the three points starting at index;
   * the hit distance goes into sDist[0].
   */
  private static boolean intersectRayAndTriangle(
                PickRay pickRay, Point3d[] tPoints, int index, double[] sDist )
  {
    return Intersect.rayAndTriangle( pickRay, tPoints, index, sDist );
  } // intersectRayAndTriangle  

/**
 * Ray–quad test from the same utilities on four points starting at index.
 */
private static boolean intersectRayAndQuad(
	    PickRay pickRay, Point3d[] tPoints, int index, double[] sDist )
	  {
	    return Intersect.rayAndQuad( pickRay, tPoints, index, sDist );
	  } // intersectRayAndQuad  
  
public Shape3D getShape() {
    return m_Shape;
}

public boolean isSelected() {
    return m_Selected;
}

/**
 * Selecting turns off picking on the shape itself and shows the bounding box. refresh then places
 * the axis cross, and the addition gets the same selection.
 */
public void setSelected(boolean b) {
	m_Selected = b;
	if( b ) {
		m_Shape.setPickable(false);
		m_BBSwitch.setWhichChild(Switch.CHILD_ALL);
	}
	else {
		m_Shape.setPickable(true);
		m_BBSwitch.setWhichChild(Switch.CHILD_NONE);
	}
    refresh();
    if( m_Addition != null )
    	m_Addition.setSelected(b);
 }

/**
 * Shows or hides every child of m_Switch, the box switch included; refresh then updates the cross
 * if the shape is selected.
 */
public void setVisible(boolean visible) {
    if( visible ) {
			m_Switch.setWhichChild(Switch.CHILD_ALL);
    }
    else {
    	m_Switch.setWhichChild(Switch.CHILD_NONE);
    }
    refresh();
}

/**
 * Only toggles picking on the shape, off while the coordinate system is shown, then refreshes.
 */
public void showCoordSys(boolean b) {
	if (b)
		m_Shape.setPickable(false);
	else m_Shape.setPickable(true);
    refresh();
}

/**
 * Builds a grey line box from the shape's bounds and fills m_BBLinePts, which isBoundingBoxPicked
 * reads; init calls it before any pick can run.
 */
private Shape3D getBBShape(Shape3D shape) {
    BoundingBox bb = new BoundingBox(shape.getBounds());
    Point3d lower = new Point3d();
    Point3d upper = new Point3d();
    bb.getLower(lower);
    bb.getUpper(upper);
    Color3f grey = new Color3f(0.5f, 0.5f, 0.5f);
    
    Appearance app = new Appearance();
    LineAttributes lineAtt = new LineAttributes(); 
    
    lineAtt.setLineWidth((float)1.0); 
    ColoringAttributes color = new ColoringAttributes(grey, ColoringAttributes.SHADE_FLAT);
    app.setColoringAttributes(color);
    app.setLineAttributes(lineAtt);

    // die ersten acht Punkte sind die Ecken, danach folgen die restlichen Kantenpaare
    m_BBLinePts = new Point3d[24];
    // Pairs (0,1), (2,3), (4,5) and (6,7) are the four edges along y, 8–15 the four along x, and
    // 16–23 the four along z; a LineArray draws each consecutive pair as one segment.
    m_BBLinePts[0] = new Point3d(upper.x,lower.y,upper.z);
    m_BBLinePts[1] = new Point3d(upper.x,upper.y,upper.z);
    m_BBLinePts[2] = new Point3d(upper.x,upper.y,lower.z);
    m_BBLinePts[3] = new Point3d(upper.x,lower.y,lower.z);
    m_BBLinePts[4] = new Point3d(lower.x,lower.y,upper.z);
    m_BBLinePts[5] = new Point3d(lower.x,upper.y,upper.z);
    m_BBLinePts[6] = new Point3d(lower.x,upper.y,lower.z);
    m_BBLinePts[7] = new Point3d(lower.x,lower.y,lower.z);
    m_BBLinePts[8] = new Point3d(upper.x,upper.y,upper.z);
    m_BBLinePts[9] = new Point3d(lower.x,upper.y,upper.z);
    m_BBLinePts[10] = new Point3d(upper.x,upper.y,lower.z);
    m_BBLinePts[11] = new Point3d(lower.x,upper.y,lower.z);
    m_BBLinePts[12] = new Point3d(upper.x,lower.y,upper.z);
    m_BBLinePts[13] = new Point3d(lower.x,lower.y,upper.z);
    m_BBLinePts[14] = new Point3d(upper.x,lower.y,lower.z);
    m_BBLinePts[15] = new Point3d(lower.x,lower.y,lower.z);
    m_BBLinePts[16] = new Point3d(upper.x,upper.y,lower.z);
    m_BBLinePts[17] = new Point3d(upper.x,upper.y,upper.z);
    m_BBLinePts[18] = new Point3d(upper.x,lower.y,lower.z);
    m_BBLinePts[19] = new Point3d(upper.x,lower.y,upper.z);
    m_BBLinePts[20] = new Point3d(lower.x,upper.y,lower.z);
    m_BBLinePts[21] = new Point3d(lower.x,upper.y,upper.z);
    m_BBLinePts[22] = new Point3d(lower.x,lower.y,lower.z);
    m_BBLinePts[23] = new Point3d(lower.x,lower.y,upper.z);
      
    LineArray geom = new LineArray( 24, LineArray.COORDINATES );
    geom.setCoordinates( 0, m_BBLinePts );
    
    return new Shape3D( geom, app );
}

/**
 * Diffuse colour as given, ambient a brighter AWT variant of it, white highlights, and shininess
 * 400 / 32 = 12.5.
 */
private static Material getMaterial(float r, float g, float b) {
    Material mat = new Material();
    Color3f cs = new Color3f(r,g,b);
    Color ca = new Color(r,g,b).brighter();
    float ra = ca.getRed()/255.0f;
    float ga = ca.getGreen()/255.0f;
    float ba = ca.getBlue()/255.0f;
    Color3f ca2 = new Color3f(ra,ga,ba);
    Color3f white = new Color3f(1,1,1);
 
    float shin = 400.0f / 32.0f;
    mat.setShininess(shin);
 
    mat.setAmbientColor(ca2);
    mat.setDiffuseColor(cs);
    mat.setSpecularColor(white);
    mat.setCapability(Material.ALLOW_COMPONENT_READ);
    mat.setCapability(Material.ALLOW_COMPONENT_WRITE);   
    return mat;
}

/**
 * Same shininess and white specular as getMaterial, but ambient equals diffuse, and back faces are
 * not culled, so both sides of a polygon are drawn.
 */
public static Appearance createAppearance(float r, float g, float b)
{
    Appearance app = new Appearance();
 
    Material mat = new Material();
 
    Color3f ca = new Color3f(r,g,b);
    Color3f cb = new Color3f(r,g,b);
    Color3f cs = new Color3f(1,1,1);
    float shin = 400.0f / 32.0f;
    mat.setShininess(shin);
 
    mat.setAmbientColor(ca);
    mat.setDiffuseColor(cb);
    mat.setSpecularColor(cs);
    mat.setCapability(Material.ALLOW_COMPONENT_READ);
    mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
 
    PolygonAttributes pa = new PolygonAttributes();
    pa.setCullFace(PolygonAttributes.CULL_NONE);
    
    app.setPolygonAttributes(pa);
    app.setMaterial(mat);
 
    return app;
} //createAppearance    

	/**
	 * Builds the two control spheres under the static groups and returns them in an ordered group.
	 * The write capability is set here, so this must run before the groups go live for
	 * updateControlLineShape to move them.
	 */
	public static OrderedGroup getSwingControlShapeGroup() { // set bcp und tcp controles
		m_ControlInWorldTfxGrpBottom.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_ControlInWorldTfxGrpTop.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		Appearance bottomApp =
				createAppearance(0.2f, 0.2f, 0.2f);
		RenderingAttributes raB = new RenderingAttributes();
		// Depth buffering is off so the spheres stay visible through the shape.
		raB.setDepthBufferEnable(false);
		bottomApp.setRenderingAttributes(raB);
		Appearance topApp =
				createAppearance(0.2f, 0.2f, 0.2f);
		RenderingAttributes raT = new RenderingAttributes();
		raT.setDepthBufferEnable(false);
		topApp.setRenderingAttributes(raT);
		Sphere bottomSphere = new Sphere(1.0f, bottomApp);
		Sphere topSphere = new Sphere(1.0f, topApp);
		m_ControlInWorldTfxGrpBottom.addChild(bottomSphere);
		m_ControlInWorldTfxGrpTop.addChild(topSphere);

		OrderedGroup ordShape = new OrderedGroup();
		ordShape.addChild(m_ControlInWorldTfxGrpBottom);
		ordShape.addChild(m_ControlInWorldTfxGrpTop);
		
		return ordShape;   
	}
  
  /**
   * Builds the axis cross and makes it the static m_ControlOG that moveInAxisMode reorders; the
   * child-order capabilities let that reordering work while live. Child indices 0–5 are x line, x
   * arrow, y line, y arrow, z line, z arrow, the layout the ORDER arrays assume.
   */
  public static OrderedGroup getAxisControlShapeGroup() {
    OrderedGroup ordShapes = new OrderedGroup();
    ordShapes.setCapability(OrderedGroup.ALLOW_CHILD_INDEX_ORDER_READ);
    ordShapes.setCapability(OrderedGroup.ALLOW_CHILD_INDEX_ORDER_WRITE);
    ordShapes.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
    ordShapes.setCapability(OrderedGroup.ALLOW_CHILDREN_READ);
    ordShapes.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);

	Appearance XAppearance = new Appearance();
	XAppearance.setMaterial(getMaterial(1.0f,0.0f,0.0f));
    RenderingAttributes ra = new RenderingAttributes();
    // A failure to set the depth function is ignored; depth buffering is switched off either way,
    // so the cross draws over the scene.
    try{
      ra.setDepthTestFunction(RenderingAttributes.ALWAYS);
    } catch (Throwable e){}
    ra.setDepthBufferEnable(false);
	XAppearance.setRenderingAttributes(ra);	
	LineAttributes xlineAtt = new LineAttributes(); 
	xlineAtt.setLineWidth((float)1.0); 
	ColoringAttributes red = new ColoringAttributes(new Color3f(1.0f,0.0f,0.0f), ColoringAttributes.NICEST);
	XAppearance.setColoringAttributes(red);
	XAppearance.setLineAttributes(xlineAtt);
	Point3d[] XPoints= new Point3d[2];
	XPoints[0] = new Point3d(0.0, 0.0, 0.0);
	XPoints[1] = new Point3d(CONTROL_LINE_LENGTH, 0.0, 0.0);
	LineArray XLinArray = new LineArray(2, LineArray.COORDINATES);
	XLinArray.setCoordinates(0, XPoints);
	Shape3D xAxis = new Shape3D(XLinArray, XAppearance);
  
	Appearance YAppearance = new Appearance();
	YAppearance.setMaterial(getMaterial(0.0f,1.0f,0.0f));
    RenderingAttributes ra2 = new RenderingAttributes();
    try{
      ra2.setDepthTestFunction(RenderingAttributes.ALWAYS);
    } catch (Throwable e){}
    ra2.setDepthBufferEnable(false);
	YAppearance.setRenderingAttributes(ra2);
	LineAttributes ylineAtt = new LineAttributes(); 
	ylineAtt.setLineWidth((float)1.0); 
	ColoringAttributes green = new ColoringAttributes(new Color3f(0.0f,1.0f,0.0f), ColoringAttributes.NICEST);
	YAppearance.setColoringAttributes(green);
	YAppearance.setLineAttributes(ylineAtt);
	Point3d[] YPoints= new Point3d[2];
	YPoints[0] = new Point3d(0.0, 0.0, 0.0);
	YPoints[1] = new Point3d(0.0, CONTROL_LINE_LENGTH, 0.0);
	LineArray YLinArray = new LineArray(2, LineArray.COORDINATES);
	YLinArray.setCoordinates(0, YPoints);
	Shape3D yAxis = new Shape3D(YLinArray, YAppearance);
  
	Appearance ZAppearance = new Appearance();
	ZAppearance.setMaterial(getMaterial(0.0f,0.0f,1.0f));
    RenderingAttributes ra3 = new RenderingAttributes();
    try{
      ra3.setDepthTestFunction(RenderingAttributes.ALWAYS);
    } catch (Throwable e){}
    ra3.setDepthBufferEnable(false);
	ZAppearance.setRenderingAttributes(ra3);
	LineAttributes zlineAtt = new LineAttributes(); 
	zlineAtt.setLineWidth((float)1.0); 
	ColoringAttributes blue = new ColoringAttributes(new Color3f(0.0f,0.0f,1.0f), ColoringAttributes.NICEST);
	ZAppearance.setColoringAttributes(blue);
	ZAppearance.setLineAttributes(zlineAtt);
	Point3d[] ZPoints= new Point3d[2];
	ZPoints[0] = new Point3d(0.0, 0.0, 0.0);
	ZPoints[1] = new Point3d(0.0, 0.0, CONTROL_LINE_LENGTH);
	LineArray ZLinArray = new LineArray(2, LineArray.COORDINATES);
	ZLinArray.setCoordinates(0, ZPoints);
	Shape3D zAxis = new Shape3D(ZLinArray, ZAppearance);
	
	// The cones are built along +y and centred on their own origin; each is moved to the end of
	// its line and turned onto its axis below.
	Cone xArrow = new Cone((float)CONTROL_CONE_RADIUS, (float)CONTROL_CONE_LENGTH, XAppearance);
	Cone yArrow = new Cone((float)CONTROL_CONE_RADIUS, (float)CONTROL_CONE_LENGTH, YAppearance);
	Cone zArrow = new Cone((float)CONTROL_CONE_RADIUS, (float)CONTROL_CONE_LENGTH, ZAppearance);

    // Naming the first shape of each cone is attempted, and any failure is ignored.
    try {
    	xArrow.getShape(0).setName("X");
    	yArrow.getShape(0).setName("Y");
    	zArrow.getShape(0).setName("Z");
    } catch (Throwable e){}

	Vector3f XOffset = new Vector3f((float)CONTROL_LINE_LENGTH,0.0f,0.0f);
	Transform3D XRot = new Transform3D();

	// −90° about z turns the cone's +y onto +x.
	XRot.rotZ(-Math.PI/2.0);
	XRot.setTranslation(XOffset);
	TransformGroup xTfxGrp = new TransformGroup(XRot);
	xTfxGrp.addChild(xArrow);
  
	Vector3f YOffset = new Vector3f(0.0f, (float)CONTROL_LINE_LENGTH, 0.0f);
	Transform3D YRot = new Transform3D();
	YRot.setTranslation(YOffset);
	TransformGroup yTfxGrp = new TransformGroup(YRot);
	yTfxGrp.addChild(yArrow);
  

	Vector3f ZOffset = new Vector3f(0.0f, 0.0f, (float)CONTROL_LINE_LENGTH);
	Transform3D ZRot = new Transform3D();
	// +90° about x turns the cone's +y onto +z.
	ZRot.rotX(Math.PI/2.0);
	ZRot.setTranslation(ZOffset);
	TransformGroup zTfxGrp = new TransformGroup(ZRot);
	zTfxGrp.addChild(zArrow);
  
  
	ordShapes.addChild(xAxis);
	ordShapes.addChild(xTfxGrp);
	ordShapes.addChild(yAxis);
	ordShapes.addChild(yTfxGrp);
	ordShapes.addChild(zAxis);
	ordShapes.addChild(zTfxGrp);

  // Replaces the static group, so every instance reorders this cross from now on.
  m_ControlOG = ordShapes;
  return ordShapes;   
  }

    /**
     * Result of isSwingControlPicked, in its order of priority.
     */
    public enum PickedControl {
        NONE,
        BCP,
        TCP,
        BOUNDING_BOX
    }

    /**
     * Result of isAxisPicked; NONE means no arrowhead was hit.
     */
    public enum PickedAxis {
        NONE,
        X_AXIS,
        Y_AXIS,
        Z_AXIS
    }
  
}
