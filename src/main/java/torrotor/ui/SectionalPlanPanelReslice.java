/*
 * Shows one resliced cross-section through a 3D volume, scaled to fit the panel with wheel zoom,
 * and draws axial and panoramic cursor lines, rulers, labels and 2D measurements on top. Mouse
 * gestures rotate or shift the cube, draw measurements or drag attached objects. Slice change
 * events copy section geometry and distances from a SliceControllerReslice into fields. setSlice
 * then picks a section index, and handleSection turns it into a corner and unit vectors.
 * regenerate samples the volume through ImageController into m_Image, and paint draws a cached
 * scaled copy plus the overlays. When m_GenerationState is off, events only set
 * m_SliceGenerationNeeded, and a later event runs generate to catch up.
 */
package torrotor.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.SliceView;
import torrotor.panoramic.Text2D;
import torrotor.res.ResImg3D;

import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;

/**
 * Receives both action mode events (tool and display flags) and slice change events (geometry and
 * regeneration); its printable and scrollable contracts are met by the overrides further down.
 */
public class SectionalPlanPanelReslice extends JPanel implements ActionModeChangeListener, SliceChangeListener, IPrintablePanel, IScrollablePanel {

	/**
	 * Receives finished measurements, object moves, slice changes and highlight indices from this
	 * panel.
	 */
	private ActionController m_Controller;
	/**
	 * Supplies the volume depth, HU samples, resliced pixels and the RGB lookup table used when
	 * building the image.
	 */
	private ImageController m_ImageController;

	/**
	 * While set, drags move m_AttachedObject and the next release commits or drops it, then clears
	 * this flag.
	 */
	private boolean m_Attached = false;
	private PointProjection m_AttachedPoint = null;
	private Model2D m_AttachedObject = null;
	/**
	 * Measurement in progress; drags replace its last point while m_LengthMeasuring is set.
	 */
	protected Length2D m_CurrentLength = null;
	protected Angle2D m_CurrentAngle = null;
	protected Text2D m_CurrentText = null;
	/**
	 * Points at m_OrigPlanImage during painting; annotations are drawn into it before it is
	 * blitted over the slice.
	 */
	private BufferedImage m_PlanImage;

	/**
	 * Rotated frame used to sample pixels and to turn cube-editing drags into rotations and
	 * translations; set by handleSection.
	 */
	protected Vec3 m_RotUnitHeight;
	protected Vec3 m_RotUnitWidth;
	protected Vec3 m_RotCorner;
	protected Vec3 m_RotNormal;
	/**
	 * Unrotated frame used to map mouse positions and locally moved points into volume
	 * coordinates.
	 */
	protected Vec3 m_UnitHeight;
	protected Vec3 m_UnitWidth;
	protected Vec3 m_Corner;
	protected Vec3 m_Normal;
	protected CubeOrientation m_Orientation;
	/**
	 * Section width in volume pixels, derived as section width in mm divided by m_PixelSize_mm.
	 */
	protected int m_Width;
	protected int m_Height;
	/**
	 * Cropped z range; m_Height is kept as m_MaxZ - m_MinZ once a controller range is read.
	 */
	protected int m_MinZ;
	protected int m_MaxZ;
	/**
	 * Screen margin in pixels, subtracted twice from each panel dimension when fitting the image.
	 */
	protected int BORDER = 1;
	protected Color m_Color;
	protected BufferedImage m_Image;
	/**
	 * Last display image; getSliceAsBufferedImage writes into it again when the size has not
	 * changed.
	 */
	protected BufferedImage m_LastImage;

	protected boolean m_FullRangePrint = false;
	protected boolean m_GenerationState = false;
	/**
	 * Set when an event arrives while generation is off; the deferred event path runs generate
	 * only if this is set.
	 */
	protected boolean m_SliceGenerationNeeded = false;
	protected boolean m_AnnoGenerationNeeded = false;
	protected boolean m_ModelGenerationNeeded = false;

	/**
	 * Checked between sampled planes of a display image; when set it is cleared and the build
	 * returns null, so regenerate keeps the current image. Volatile so a write from another thread
	 * is seen by the sampling loop.
	 */
	private volatile boolean regenAbortRequested;

	protected int m_AxialSlice;
	protected int m_VisibleAxialCnt;
	/**
	 * Compared with m_HighlightedAxial to paint the axial cursor in white when highlighted.
	 */
	protected int m_FocusAxial;
	/**
	 * Distances ending in Distance are stored in volume pixels: controller millimetres divided by
	 * m_PixelSize_mm.
	 */
	protected double m_AxialDistance;
	protected double m_Thickness;
	protected double m_Distance;
	protected int m_VisiblePanoramaCnt;
	protected int m_FocusPanorama;
	protected double m_PanoramaDistance;
	/**
	 * Each entry holds three points: index 0 is the section corner, index 1 lies along the width
	 * and index 2 along the height. handleSection normalises the differences into unit vectors.
	 */
	protected ArrayList<Vec3[]> m_RotSections;
	protected ArrayList<Vec3[]> m_Sections;
	protected double m_PixelSize_mm;
	/**
	 * Multiplies the panel size in setScale; kept strictly between 0.4 and 4 by the zoom wheel
	 * listener.
	 */
	protected double m_ZoomFactor = 1.0;

	/**
	 * Screen position of the image origin, recomputed by setScale; negative values mean the image
	 * is panned past the left or top edge.
	 */
	protected int m_Xoffset = 0;
	protected int m_Yoffset = 0;
	/**
	 * Image-pixel point kept fixed during wheel zoom; -1 means no wheel zoom, so setScale simply
	 * centres the image.
	 */
	protected int m_WheelZoomCenterX = -1;
	protected int m_WheelZoomCenterY = -1;
	protected double m_ScaleFactor = 1.0;

	/**
	 * Listener currently installed; it is either the zoom or the layer listener, each created once
	 * on first use.
	 */
	protected MouseWheelListener m_MouseWheelListener;
	protected MouseWheelListener m_ZoomMouseWheelListener;
	protected MouseWheelListener m_LayerMouseWheelListener;
	/**
	 * Grid offset of this panel from the focused section, in grid steps; position 0 also reacts to
	 * temporary moves that other panels ignore.
	 */
	protected int m_Position;
	protected int m_FullRangePosition = 0;

	/**
	 * Grid focus index and number of visible grid panels, read from the controller's SliceView.
	 */
	protected int m_Focus = 2;
	protected int m_VisibleCnt = 5;

	/**
	 * Index into the section lists used by handleSection; m_FocusSlice is the unclamped focus as a
	 * double.
	 */
	protected int m_CurrentSlice = 0;
	protected double m_FocusSlice = 0.0;

	protected boolean m_AngleMeasuring = false;
	protected boolean m_LengthMeasuring = false;
	protected boolean m_ArrowAdding = false;
	protected boolean m_TextAdding = false;

	/**
	 * In poly mode a length is not stored on release after two control points.
	 */
	protected boolean m_PolyLength = false;

	protected boolean m_MeasuringOn = false;
	protected boolean m_ShowRulers = true;
	protected boolean m_ShowNumbers = true;
	protected boolean m_OrdinalSectionLabels = false;
	protected boolean m_ShowAxial = true;
	protected boolean m_ShowAllAxial = true;
	protected boolean m_ShowPanoramic = true;
	protected boolean m_ShowAllPanoramic = true;
	protected boolean m_ShowNerves = true;
	protected boolean m_ShowImplants = true;
	protected boolean m_ClearView = false;
	protected boolean m_MouseOn = false;
	/**
	 * When set, annotations get an x factor of -1 and drag deltas along x are negated.
	 */
	protected boolean m_Mirrored = false;
	protected boolean m_CubeEditing = false;
	protected boolean m_FullCrossec = false;

	protected AbstractUI m_CubeContainer;
	
	/**
	 * Two decimals, used for the scale factor text and the section position label.
	 */
	private DecimalFormat m_ValueFormat = new DecimalFormat("0.00");

	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	/**
	 * The press handler checks handCursor and rotateCursor for null before using them.
	 */
	protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1,30));
	protected static final Cursor handCursor = ResImg3D.getCursor("hand.gif", new Point(12,8));
	protected static final Cursor emptyCursor = ResImg3D.getCursor("nothing.png", new Point(16,16));
	protected static final Cursor rotateCursor = ResImg3D.getCursor("rotate.gif", new Point(8,8));
	private RectangularShape m_ImplantShape;
	private Color m_ImplantColor;

	protected String m_ModuleKey;

	protected int m_HU;

	/**
	 * Annotations drawn into the plan image on every paint; one type of slice change event
	 * replaces them with empty vectors.
	 */
	protected Vector<Length2D> m_Lengths = new Vector<Length2D>();
	protected Vector<Angle2D> m_Angles = new Vector<Angle2D>();
	protected Vector<Text2D> m_Texts = new Vector<Text2D>();

	private boolean m_Selected = false;
	/**
	 * Forces a full resample in getSliceAsBufferedImage even when reuse of old data is requested;
	 * cleared there once the resample starts.
	 */
	private boolean m_OldDataInvalid = true;

	/**
	 * Ordinal grid label and correction term computed by setSlice for ordinal section labels.
	 */
	private int m_OrdinalLabel;
	private int m_OrdinalAddition = 1;

	/**
	 * Section position in centimetres shown when ordinal labels are off.
	 */
	private double m_PanoramicLabel;

	/**
	 * -1 means nothing is highlighted.
	 */
	protected int m_HighlightedPanorama = -1;
	protected int m_HighlightedAxial = -1;

	protected Point m_LastMousePoint;
	protected boolean m_Quickshot = false;
	protected boolean m_AllowToolPop = true;
	/**
	 * Set by any drag and cleared on release, so a right-button drag does not also open the popup.
	 */
	protected boolean m_DontPop = false;

	/**
	 * True when handleSection swapped width and height; the cursor painters then lay their lines
	 * out the other way round.
	 */
	private boolean m_SwapDimensions = false;

	BufferedImage m_ScaleCopy; // current screen rendering of the scaled image including the rulers
	
	BufferedImage m_OneToOne = null;

	int[] m_ClearBuffer = null;
	/**
	 * Size of the cached m_OrigPlanImage, so it is cleared and reused instead of reallocated while
	 * the scaled size stays the same.
	 */
	int m_PlanImageWidth = -1;
	int m_PlanImageHeight = -1;
	static int[] m_ClearBufferInt = null;
	BufferedImage m_OrigPlanImage = null;
	
	/**
	 * Size of the last built result, compared before reusing m_LastImage.
	 */
	int m_OldWidth,m_OldHeight;
	/**
	 * m_ResultBuffer accumulates sampled values and receives the sharpened output. m_SharpenBuffer
	 * keeps the unsharpened copy, and m_LastSharpen records the sharpen level last applied.
	 */
	int[] m_ResultBuffer;
	int[] m_SharpenBuffer;
	int m_LastSharpen;

	/**
	 * Creates the panel. The initial height is the full volume depth until a range event supplies
	 * a crop. Mouse and wheel listeners are installed here, with zoom as the starting wheel mode.
	 */
	public SectionalPlanPanelReslice(CubeOrientation orientation,
								   AbstractUI cubeContainer,
								   ImageController imageController,
								   ActionController controller,
								   Color color,
								   int position,
								   String sliceKey) {
		m_ImageController = imageController;
		m_CubeContainer = cubeContainer;
		m_Position = position;

		m_Orientation = orientation;

		m_Color = color;
		m_ModuleKey = sliceKey;

		m_MinZ = 0;
		m_MaxZ = m_ImageController.getSizeZ();
		m_Height = m_MaxZ;

		setBackground(Color.BLACK);
		m_Controller = controller;

		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent me) {
				handleMouseMove(me);
			}

			@Override
			public void mouseDragged(MouseEvent me) {
				// Any drag marks the gesture so the right-button release does not pop up the menu.
				m_DontPop = true;
				handleMouseDrag(me);
			}
		});

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				handleMousePress(me);
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				handleMouseRelease(me);
				if (SwingUtilities.isRightMouseButton(me)) {
					if (!m_DontPop) {
						handlePopUp(me);
					}
				}
				// Reset after every release so the next click starts clean.
				m_DontPop = false;
			}

			@Override
			public void mouseEntered(MouseEvent me) {
				m_MouseOn = true;
				// Reports this panel's current section as highlighted while the mouse is inside;
				// exit reports -1.
				m_Controller.setHighlightedIndex(m_CurrentSlice, m_ModuleKey);
			}

			@Override
			public void mouseExited(MouseEvent me) {
				m_MouseOn = false;
				m_Controller.setHighlightedIndex(-1, m_ModuleKey);
				repaint();
			}
		});
		setZoomMode(); // mwl wird initialized
	}

	/**
	 * Shows the tool popup at the screen position of the click, but only when no object is
	 * attached and tool popups are allowed.
	 */
	public void handlePopUp(MouseEvent e) {
		if (!m_Attached && m_AllowToolPop) {
			Point point = e.getPoint();
			// The point is converted in place from panel coordinates to screen coordinates before
			// it is handed to the container.
			SwingUtilities.convertPointToScreen(point, this);
			m_CubeContainer.showPopup(point, this);
		}
	}

	/**
	 * Updates the HU readout under the cursor. Panel pixels become image pixels by removing the
	 * offset and dividing by the scale; the row becomes a volume z by adding m_MinZ. Example:
	 * m_Xoffset 10, scale 2, mouse x 50 gives x 20. Positions outside the image show -1000.
	 */
	public void handleMouseMove(MouseEvent e) {
		Point point = e.getPoint();
		int x = (int) ((point.x - m_Xoffset) / m_ScaleFactor);
		int y = (int) ((point.y - m_Yoffset) / m_ScaleFactor) + m_MinZ;
		if (m_MouseOn) {
			if (x >= 0 && x < m_Width && y >= m_MinZ && y < m_MaxZ) {
				// Moves along the unrotated width axis from the section corner; z is the row
				// itself, then the orientation rotates the point into volume space.
				Vec3 corner = new Vec3(m_Corner);
				corner = corner.add(m_UnitWidth.scale(x));
				Point3d xyz = new Point3d(corner.x, corner.y, y);
				xyz = m_Orientation.rotatePoint(xyz);

				m_HU = m_ImageController.getHU3x3(xyz, CubeOrientation.DIR_Z);
			} else {
				m_HU = -1000;
			}
			repaint();
		}
	}

	/**
	 * Records the press point for later drag deltas; the point is rounded with +0.5, unlike the
	 * truncation in handleMouseMove. In cube editing mode the right button prepares a rotation and
	 * the left button a translation; the drags themselves do the work.
	 */
	public void handleMousePress(MouseEvent e) {
		m_LastMousePoint = e.getPoint();
		Point point = e.getPoint();
		point.x = (int) ((point.x - m_Xoffset) / m_ScaleFactor + 0.5);
		point.y = (int) ((point.y - m_Yoffset) / m_ScaleFactor + 0.5)+m_MinZ;
		System.out.println("e.getPoint "+e.getPoint()+" scaled "+point);
		if (m_CubeEditing) {
			if (SwingUtilities.isRightMouseButton(e)) {
				if (rotateCursor != null) {
					setCursor(rotateCursor);
				}
				m_LastMousePoint = e.getPoint();
			} else if (SwingUtilities.isLeftMouseButton(e)) {
				// nur schieben durch mausgeste
				if (handCursor != null) {
					setCursor(handCursor);
				}
			}
		}
	}

	/**
	 * Opens the editor for the attached object by its type code: 2 opens the nerve dialog, 1 the
	 * implant dialog unless nerveOnly, and 5 or 6 a text prompt filled with the current value.
	 * m_AttachedObject must be non-null.
	 */
	public void openDialog(boolean nerveOnly) {
		int key = m_AttachedObject.getType();
		if (key == 2) {
			m_Controller.openNerveDialog(m_CubeContainer.getUIKey());
		} else if (key == 1) {
			if (!nerveOnly) {
				m_Controller.openImplantDialog(m_CubeContainer.getUIKey());
			}
		} else if (key == 6 || key == 5) {
			Object[] rightValues = null;
			String state = ((Text2D) m_AttachedObject).getValue();

			String message = (String) JOptionPane.showInputDialog(
					this,
					null,
					ImagingLabels.L_AnnotationText,
					JOptionPane.INFORMATION_MESSAGE,
					null, rightValues, state);

			// A cancelled prompt returns null, so the text and the controller stay unchanged.
			if ((message != null)) {
				((Text2D) m_AttachedObject).setValue(message);
				m_Controller.updateText(m_CubeContainer.getUIKey(), (Text2D) m_AttachedObject);
			}
		}
	}

	/**
	 * In cube editing mode a right drag rotates and a left drag translates the cube. Otherwise the
	 * point is mapped to image pixels and extends the current measurement or moves the attached
	 * object.
	 */
	public void handleMouseDrag(MouseEvent e) {
		if (m_CubeEditing) {
			if (SwingUtilities.isRightMouseButton(e)) {
				// Rotation angle is the change in the mouse direction seen from the panel centre.
				double angle = getAngle(m_LastMousePoint);
				double angleDiff = getAngle(e.getPoint());
				double phi = angleDiff - angle;
				// Normalises phi into [-PI, PI] so a drag across the atan2 seam is a small turn.
				// Example: from +170 deg to -170 deg the raw difference is -340 deg; adding a full
				// turn gives +20 deg.
				while (phi > 2.0 * Math.PI) {
					phi -= 2.0 * Math.PI;
				}
				while (phi < -2.0 * Math.PI) {
					phi += 2.0 * Math.PI;
				}
				if (phi > Math.PI) {
					phi = -2.0 * Math.PI + phi;
				}
				if (phi < -Math.PI) {
					phi = 2.0 * Math.PI + phi;
				}
				// With mirroring, phi changes sign and the reversed cross product is chosen as the
				// rotation axis.
				if (m_Mirrored) {
					phi = -1.0 * phi;
				}
				// / phi should be in range [-PI .. +PI]
				// mirrored view: negative rotation axis
				m_Orientation.rotate(m_Mirrored ? Vec3.crossProduct(m_RotUnitHeight, m_RotUnitWidth) :
					Vec3.crossProduct(m_RotUnitWidth, m_RotUnitHeight), phi, false);
				m_Orientation.cubeExplored(false);
				m_LastMousePoint = e.getPoint();
			} else if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
				int dx = e.getPoint().x - m_LastMousePoint.x;
				int dy = e.getPoint().y - m_LastMousePoint.y;
				if (dx != 0 || dy != 0) {
					if (m_Mirrored) {
						dx = -1 * dx;
					}
					m_Orientation.translate(m_RotUnitWidth, m_RotUnitHeight,
							dx, dy, true);
					m_Orientation.cubeExplored(true);
				}
				// Updated after each drag step so the deltas stay incremental.
				m_LastMousePoint = e.getPoint();
			}
		} else {
			Point point = e.getPoint();
			// Same rounding mapping as the press handler, giving image-pixel coordinates with z
			// offset by m_MinZ.
			point.x = (int) ((point.x - m_Xoffset) / m_ScaleFactor + 0.5);
			point.y = (int) ((point.y - m_Yoffset) / m_ScaleFactor + 0.5) + m_MinZ;

			if (m_LengthMeasuring) {
				// The x factor -1 tells the measurement the view is mirrored; the y factor is
				// always 1.
				m_CurrentLength.replaceLastPnt(point, (m_Mirrored ? -1 : 1), 1);
				repaint();
			} else if (m_AngleMeasuring) {
				m_CurrentAngle.replaceLastPnt(point, (m_Mirrored ? -1 : 1), 1);
				repaint();
			} else if (m_Attached) {
				int type = m_AttachedObject.getType();
				// Type codes 3 to 6 move through the Length2D move with the mirror factor; other
				// objects use the plain move.
				if (type == 3 || type == 4
						|| type == 5 || type == 6) {
					((Length2D) m_AttachedObject).move(point, (m_Mirrored ? -1 : 1), 1);
				} else {
					m_AttachedObject.move(point);
				}
				repaint();
			}
		}
	}

	/**
	 * Ends the current gesture. Cube editing reports the turn as finished; an attached object is
	 * committed to the controller if it moved; an angle or a two-point length is stored once
	 * complete.
	 */
	public void handleMouseRelease(MouseEvent e) {
		if (m_CubeEditing) {
			m_Orientation.cubeTurned(true);
			setCursor(DEFAULT_CURSOR);
		} else if (m_Attached) {
			if (m_AttachedObject.moved()) {
				int type = m_AttachedObject.getType();
				// Measurements and texts are sent to the controller by type code and then released
				// from the mouse.
				if (type == 3) {
					m_Controller.updateLength(m_CubeContainer.getUIKey(),
							(Length2D) m_AttachedObject);
					m_AttachedObject.setAttached(false);
				} else if (type == 4) {
					m_Controller.updateAngle(m_CubeContainer.getUIKey(),
							(Angle2D) m_AttachedObject);
					m_AttachedObject.setAttached(false);
				} else if (type == 5
						|| type == 6) {
					m_Controller.updateText(m_CubeContainer.getUIKey(),
							(Text2D) m_AttachedObject);
					m_AttachedObject.setAttached(false);
				} else {
					// Movement 0 means the whole object was shifted: its 2D translation (tx, ty)
					// becomes the 3D delta tx along the rotated width plus ty along the rotated
					// height. Adding to the corner and subtracting it again leaves only that
					// delta. Example: tx 3, ty -2 gives 3*width - 2*height.
					if (m_AttachedObject.getMovement() == 0) {
						// in 2D verschobenes objekt wird in rotierte 3D koordinaten umgerechnet
						Point2f current = m_AttachedObject.getTranslation();
						Point3d point = new Point3d();
						Vec3 corner = new Vec3(m_RotCorner);
						corner = corner.add(m_RotUnitWidth.scale(current.x));
						corner = corner.add(m_RotUnitHeight.scale(current.y));
						Vec3 delta = corner.sub(m_RotCorner);
						point.x = delta.x;
						point.y = delta.y;
						point.z = delta.z;
						m_Controller.move(point, m_ModuleKey);
					} else { // LOCAL
						// A single point was moved: rebuild its unrotated volume position from
						// corner, width offset (truncated to int) and plane distance against the
						// normal, take z from its y, then apply the cube rotation if one is set.
						m_AttachedPoint = m_AttachedObject.getAttachedPoint();
						Point3d point = new Point3d();
						Vec3 delta = new Vec3(m_Corner);
						delta = delta.add(m_UnitWidth.scale((int) m_AttachedPoint.m_X));
						delta = delta.add(m_Normal.scale((int) (-1.0 * m_AttachedPoint.getPlaneDistance())));
						point.x = delta.x;
						point.y = delta.y;
						point.z = m_AttachedPoint.m_Y;
						if (m_Orientation.rotationSet()) {
							point = m_Orientation.getRotationMatrix().rotatePoint(point);
						}
						m_Controller.move(point, m_AttachedPoint.getIndex(), m_AttachedObject.getMovement(), m_ModuleKey);
					}
				}
			} else {
				// An unmoved object is just detached and redrawn.
				m_AttachedObject.setAttached(false);
				repaint();
			}
			// Every release of an attached object restores the default cursor and clears
			// m_Attached.
			setCursor(DEFAULT_CURSOR);
			m_Attached = false;
		} else if (m_AngleMeasuring) {
			if (m_CurrentAngle.done()) {
				m_Controller.storeAngle(m_CubeContainer.getUIKey());
				m_MeasuringOn = false;
				repaint();
			}
		} else if (m_LengthMeasuring) {
			if (!m_PolyLength) {
				// Single-segment lengths are stored once both control points exist; poly lengths
				// are not stored here.
				if (m_CurrentLength.getCtrlCnt() == 2) {
					m_Controller.storeLength(m_CubeContainer.getUIKey());
					m_MeasuringOn = false;
				}
			}
		}
	}

	@Override
	public void sliceChangePerformed(SliceChangeEvent sce) {
		int type = sce.getID();
		boolean tempMoving = sce.getChangeState();
		if (type == 38) {
			// This id only runs the deferred generation, and only if an earlier event left work
			// pending.
			if (m_GenerationState && m_SliceGenerationNeeded) {
				generate(sce.getSource());
			}
		} else if (type == 4) {
			// Acts only on the final, non-temporary change and reloads the full geometry.
			if (!tempMoving) {
				if (m_GenerationState) {
					SliceControllerReslice controller = (SliceControllerReslice) sce.getSource();
					m_RotSections = controller.getRotatedSections(true);
					// Both section lists must be loaded before setSlice, because handleSection
					// reads both at the new index.
					m_Sections = controller.getSections();
					m_PixelSize_mm = controller.getPixelSize();
					// Example: a 40 mm section at 0.2 mm pixels gives m_Width (40 / 0.2 + 0.5) =
					// 200.
					m_Width = (int) (controller.getSectionWidth(m_ModuleKey) / m_PixelSize_mm + 0.5);
					m_Thickness = controller.getThickness(m_ModuleKey);
					m_Distance = controller.getDistance(m_ModuleKey) / m_PixelSize_mm;
					setSlice(controller.getCurrentSlice(m_ModuleKey), m_Distance);
					m_PanoramaDistance = controller.getPanoramicDistance() / m_PixelSize_mm;
					// The controller slice position is truncated to a whole axial index.
					m_AxialSlice = (int) controller.getCurrentSlice("RCA");
					m_ZoomFactor = 1.0;
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
					setScale();
					m_OldDataInvalid = true; // force full regen
					regenerate(true, false);
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} else if (type == 1) {
			if (m_GenerationState) {
				// While values are still changing, only the position-0 panel resamples; the others
				// wait for the final event. Zoom is kept in both cases.
				if (tempMoving) {
					if (m_Position == 0) {
						SliceControllerReslice controller = (SliceControllerReslice) sce.getSource();
						m_Thickness = controller.getThickness(m_ModuleKey);
						m_PixelSize_mm = controller.getPixelSize();
						m_Distance = controller.getDistance(m_ModuleKey) / m_PixelSize_mm;
						setSlice(controller.getCurrentSlice(m_ModuleKey), m_Distance);
						m_OldDataInvalid = true; // force full regen
						regenerate(true, false);
					}
				} else {
					SliceControllerReslice controller = (SliceControllerReslice) sce.getSource();
					m_PixelSize_mm = controller.getPixelSize();
					m_Distance = controller.getDistance(m_ModuleKey) / m_PixelSize_mm;
					setSlice(controller.getCurrentSlice(m_ModuleKey), m_Distance);
					setScale();
					m_OldDataInvalid = true;
					regenerate(true, false);
				}
			} else {
				m_SliceGenerationNeeded = true;
			}

		} else if (type == 12) {
			// Only the panel whose module key matches reacts, and non-focus panels skip temporary
			// updates.
			if (!m_ModuleKey.equals(sce.getKey())) {
				return;
			}
			if (m_Position != 0 && tempMoving) {
				return;
			}
			if (m_GenerationState) {
				m_Thickness = ((SliceControllerReslice) sce.getSource()).getThickness(m_ModuleKey);
				m_ZoomFactor = 1.0;
				m_WheelZoomCenterX = -1;
				m_WheelZoomCenterY = -1;
				setScale();
				m_OldDataInvalid = true;
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (type == 2) {
			// / which axial is assigned?
			if (Constant3D.axialOfThisModule(sce.getKey(), m_ModuleKey)) {
				if (m_GenerationState) {
					SliceControllerReslice controller = (SliceControllerReslice) sce.getSource();
					m_AxialSlice = (int) controller.getCurrentSlice("RCA");
					m_PixelSize_mm = controller.getPixelSize();
					m_AxialDistance = controller.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
					m_PanoramaDistance = controller.getPanoramicDistance() / m_PixelSize_mm;
					repaint();
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} else if (type == 16) {
			if (m_GenerationState) {
				SliceControllerReslice controller = (SliceControllerReslice) sce.getSource();
				m_AxialSlice = (int) controller.getCurrentSlice("RCA");
				m_PixelSize_mm = controller.getPixelSize();
				m_AxialDistance = controller.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
				m_PanoramaDistance = controller.getPanoramicDistance() / m_PixelSize_mm;
				repaint();
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (type == 0) {
			if (m_GenerationState) {
				SliceControllerReslice controller = (SliceControllerReslice) sce.getSource();
				if (!tempMoving) {
					m_PixelSize_mm = controller.getPixelSize();
					m_PanoramaDistance = controller.getPanoramicDistance() / m_PixelSize_mm;
					repaint();
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (type == 37) {
			if (m_GenerationState) {
				// This event comes from the panoramic controller; highlights are tracked only when
				// more than one cursor line is visible.
				SliceControllerPan controller = (SliceControllerPan) sce.getSource();
				boolean needRepaint = false;
				if (m_VisibleAxialCnt > 1) {
					m_HighlightedAxial = controller.getHighlitedAxial();
					needRepaint = true;
				}
				if (m_VisiblePanoramaCnt > 1) {
					m_HighlightedPanorama = controller.getHighlitedPanorama();
					repaint();
				}
				if (needRepaint) {
					repaint();
				}
			}
		} else if (type == 17) {
			if (m_GenerationState) {
				SliceControllerReslice controller = (SliceControllerReslice) sce.getSource();
				// calculate the height: this is already the roi crop
				m_MinZ = controller.getDataRangeMin();
				m_MaxZ = controller.getDataRangeMax();
				m_Height = m_MaxZ - m_MinZ;
				m_PixelSize_mm = controller.getPixelSize();
				m_AxialSlice = (int) controller.getCurrentSlice("RCA");
				m_AxialDistance = controller.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
				handleSection();
				m_ZoomFactor = 1.0;
				m_WheelZoomCenterX = -1;
				m_WheelZoomCenterY = -1;
				setScale();
				m_OldDataInvalid = true;
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (type == 19) {
			if (m_GenerationState) {
				SliceControllerReslice controller = (SliceControllerReslice) sce.getSource();
				m_RotSections = controller.getRotatedSections(true);
				m_Width = (int) (controller.getSectionWidth(m_ModuleKey) / m_PixelSize_mm + 0.5);
				m_Thickness = controller.getThickness(m_ModuleKey);
				m_Distance = controller.getDistance(m_ModuleKey) / m_PixelSize_mm;
				setSlice(controller.getCurrentSlice(m_ModuleKey), m_Distance);
				m_ZoomFactor = 1.0;
				m_WheelZoomCenterX = -1;
				m_WheelZoomCenterY = -1;
				setScale();
				m_OldDataInvalid = true;
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (type == 22) {
			// Only the panel under the mouse or the position-0 panel reloads here, and its
			// annotation lists are replaced by empty ones; other panels defer.
			if (m_GenerationState) {
				if (m_MouseOn || m_Position == 0) {
					m_Lengths = new Vector<Length2D>();
					m_Angles = new Vector<Angle2D>();
					m_Texts = new Vector<Text2D>();
					SliceControllerReslice controller = (SliceControllerReslice) sce.getSource();
					m_RotSections = controller.getRotatedSections(true);
					m_Width = (int) (controller.getSectionWidth(m_ModuleKey) / m_PixelSize_mm + 0.5);
					m_Thickness = controller.getThickness(m_ModuleKey);
					m_Distance = controller.getDistance(m_ModuleKey) / m_PixelSize_mm;
					setSlice(controller.getCurrentSlice(m_ModuleKey), m_Distance);
					m_ZoomFactor = 1.0;
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
					setScale();
					m_OldDataInvalid = true;
					regenerate(true, false);
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} else if (type == 20) {
			// For cube id 0 all cached images are dropped and generation is switched off, so paint
			// draws nothing until generation is enabled again.
			if (sce.getCubeId() == 0) {
				m_ResultBuffer = null;
				m_Image = null;
				m_ScaleCopy = null;
				m_LastImage = null;
				m_PlanImage = null;
				m_OrigPlanImage = null;
				repaint();
				m_GenerationState = false;
			}
		} else if (type == 21) {
			if (m_GenerationState) {
				// Regenerates with reuse of old data: the volume is resampled only if the data was
				// invalidated or the size changed, while sharpening and the lookup table are
				// applied again.
				regenerate(true, true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (type == 28) {
			// The scale is refit even while generation is off, so the deferred build uses the
			// current panel size.
			setScale();
			if (m_GenerationState) {
				regenerate(true, true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (type == 29) {
			SliceControllerReslice controller = (SliceControllerReslice) sce.getSource();
			String key = sce.getKey();
			if (!m_ModuleKey.equals(key)) {
				return;
			}
			if (m_GenerationState) {
				SliceView view = controller.getSliceView(key);
				// Grid focus and panel count come from the slice view; setSlice reuses the stored
				// grid distance.
				m_Focus = view.getGridFocus();
				m_VisibleCnt = view.getGridPanelCnt();

				setSlice(controller.getCurrentSlice(m_ModuleKey), m_Distance);
				m_ZoomFactor = 1.0;
				m_WheelZoomCenterX = -1;
				m_WheelZoomCenterY = -1;
				setScale();
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (type == 11) {
			if (Constant3D.axialOfThisModule(sce.getKey(), m_ModuleKey)) {
				if (m_GenerationState) {
					SliceControllerReslice controller = (SliceControllerReslice) sce.getSource();
					m_AxialDistance = controller.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
					repaint();
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} else if (type == 18 || type == 27) {
			// Full reload, the same as generate except that the grid view values are not reread.
			if (m_GenerationState) {
				SliceControllerReslice controller = (SliceControllerReslice) sce.getSource();
				m_MinZ = controller.getDataRangeMin();
				m_MaxZ = controller.getDataRangeMax();
				m_Height = m_MaxZ - m_MinZ;
				m_PixelSize_mm = controller.getPixelSize();
				m_AxialSlice = (int) controller.getCurrentSlice("RCA");
				m_AxialDistance = controller.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
				m_RotSections = controller.getRotatedSections(true);
				m_Sections = controller.getSections();
				m_Width = (int) (controller.getSectionWidth(m_ModuleKey) / m_PixelSize_mm + 0.5);
				m_Thickness = controller.getThickness(m_ModuleKey);
				m_Distance = controller.getDistance(m_ModuleKey) / m_PixelSize_mm;
				setSlice(controller.getCurrentSlice(m_ModuleKey), m_Distance);
				m_PanoramaDistance = controller.getPanoramicDistance() / m_PixelSize_mm;
				m_ZoomFactor = 1.0;
				m_WheelZoomCenterX = -1;
				m_WheelZoomCenterY = -1;
				setScale();
				m_OldDataInvalid = true; // forces full regeneration
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		}
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int actionMode = event.getID();
		boolean activate = event.on();

		if (actionMode == ActionModeChangeEvent.CUBE_EDITING) {
			m_CubeEditing = activate;
		} else if (actionMode == ActionModeChangeEvent.DEFAULT_STATE) {
			// Returns to the plain state: all tools off, no implant shape, no attached object.
			m_LengthMeasuring = false;
			m_AngleMeasuring = false;
			m_ArrowAdding = false;
			m_TextAdding = false;
			m_CubeEditing = false;
			m_ImplantShape = null;
			m_AttachedObject = null;
			setCursor(DEFAULT_CURSOR);
		} else if (actionMode == ActionModeChangeEvent.PANORAMIC_SHOW) {
			m_ShowPanoramic = activate;
		} else if (actionMode == ActionModeChangeEvent.ALL_PANORAMIC_SHOW) {
			m_ShowAllPanoramic = activate;
		} else if (actionMode == ActionModeChangeEvent.AXIAL_SHOW) {
			m_ShowAxial = activate;
		} else if (actionMode == ActionModeChangeEvent.ALL_AXIAL_SHOW) {
			m_ShowAllAxial = activate;
		} else if (actionMode == ActionModeChangeEvent.RULER_SHOW) {
			// Rulers are drawn into the cached m_ScaleCopy, so it must be rebuilt when they are
			// toggled; clear view does the same.
			m_ScaleCopy = null;
			m_ShowRulers = activate;
		} else if (actionMode == ActionModeChangeEvent.NUMBER_SHOW) {
			m_ShowNumbers = activate;
		} else if (actionMode == ActionModeChangeEvent.ORDINAL_SECTION_LABELS) {
			m_OrdinalSectionLabels = activate;
		} else if (actionMode == ActionModeChangeEvent.SHOW_NERVES) {
			m_ShowNerves = activate;
		} else if (actionMode == ActionModeChangeEvent.SHOW_IMPLANTS) {
			m_ShowImplants = activate;
		} else if (actionMode == ActionModeChangeEvent.MIRROR) {
			// Mirroring applies only to the panel with the matching module key and needs a full
			// resample.
			if (event.getModuleKey().equals(m_ModuleKey)) {
				m_Mirrored = activate;
				handleSection();
				if (m_GenerationState) {
					m_OldDataInvalid = true;
					regenerate(true, false);
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} else if (actionMode == ActionModeChangeEvent.CLEAR_VIEW) {
			m_ClearView = activate;
			m_ScaleCopy = null;
			if (m_ClearView) {
				m_LengthMeasuring = false;
				m_AngleMeasuring = false;
				setCursor(DEFAULT_CURSOR);
			}
		} else if (actionMode == ActionModeChangeEvent.ZOOM) {
			if (activate) {
				setZoomMode();
			} else {
				setLayerAdjMode();
			}
		} else if (actionMode == ActionModeChangeEvent.DRAW_NERVE) {
			if (activate) {
				setCursor(penCursor);
			} else {
				setCursor(DEFAULT_CURSOR);
			}
		} else if (actionMode == ActionModeChangeEvent.GENERATION_STATE) {
			// Generation can only be switched by this event for the selected panel.
			if (m_Selected) {
				m_GenerationState = activate;
			}
		} else if (actionMode == ActionModeChangeEvent.FULL_CROSSEC) {
			m_FullCrossec = activate;
		} else if (actionMode == ActionModeChangeEvent.FULL_PRINT) {
			// Full-range printing is handled by the position-0 panel; starting it forces
			// generation on, and ending it resets the print position used for labels.
			if (m_Position == 0) {
				if (activate) {
					m_GenerationState = activate;
				} else {
					m_FullRangePosition = 0;
				}
				m_FullRangePrint = activate;
			}
		} else if (actionMode == ActionModeChangeEvent.QUICKSHOT) {
			if (m_Selected) {
				if (m_ModuleKey.equals(event.getModuleKey())) {
					// Quickshot makes paint draw the cached image inverted.
					m_Quickshot = activate;
				}
			}
		} else if (actionMode == ActionModeChangeEvent.ALLOW_TOOL_POPUP) {
			m_AllowToolPop = activate;
		}
		repaint();
	}

	/**
	 * Makes the wheel step through sections. Every wheel listener is removed first so only one
	 * wheel behaviour is active.
	 */
	public void setLayerAdjMode() {
		MouseWheelListener[] listeners = getMouseWheelListeners();
		for (MouseWheelListener wl : listeners) {
			removeMouseWheelListener(wl);
		}
		if (m_LayerMouseWheelListener == null) {
			m_LayerMouseWheelListener = new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent e) {
					// A positive rotation steps back one slice, or one grid distance in full
					// cross-section mode. Example: focus 10, distance 4 requests 6. Requests
					// outside 0 to getSliceCount() - 1 are ignored.
					if (e.getWheelRotation() > 0) {
						double i = 0;
						if (m_FullCrossec) {
							i = m_FocusSlice - m_Distance;
						} else {
							i = m_FocusSlice - 1;
						}
						if (i >= 0) {
							m_Controller.sliceChange(m_ModuleKey, i, false);
						}
					} else {
						double i = 0;
						if (m_FullCrossec) {
							i = m_FocusSlice + m_Distance;
						} else {
							i = m_FocusSlice + 1;
						}
						if (i < getSliceCount()) {
							m_Controller.sliceChange(m_ModuleKey, i, false);
						}
					}
				}
			};
		}
		m_MouseWheelListener = m_LayerMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);
	}

	/**
	 * Makes the wheel zoom around the pointer. The pointer is mapped to image pixels and clamped
	 * into the image, so setScale keeps that point fixed while the scale changes.
	 */
	public void setZoomMode() {
		MouseWheelListener[] listeners = getMouseWheelListeners();
		for (MouseWheelListener wl : listeners) {
			removeMouseWheelListener(wl);
		}
		if (m_ZoomMouseWheelListener == null) {
			m_ZoomMouseWheelListener = new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent e) {
					Point point = e.getPoint();
					m_WheelZoomCenterX = (int) ((point.x - m_Xoffset) / m_ScaleFactor);
					m_WheelZoomCenterY = (int) ((point.y - m_Yoffset) / m_ScaleFactor);
					if (m_WheelZoomCenterX < 0) {
						m_WheelZoomCenterX = 0;
					}
					if (m_WheelZoomCenterY < 0) {
						m_WheelZoomCenterY = 0;
					}
					if (m_WheelZoomCenterX > m_Width - 1) {
						m_WheelZoomCenterX = m_Width - 1;
					}
					if (m_WheelZoomCenterY > m_Height - 1) {
						m_WheelZoomCenterY = m_Height - 1;
					}

					double newZoom = 1.0;
					// Each notch multiplies or divides the zoom by 0.95; example 1.0 becomes about
					// 1.053 when zooming in. A step that would reach 4 or more, or 0.4 or less, is
					// dropped, so the zoom stays strictly inside that range.
					if (e.getWheelRotation() > 0) {
						newZoom = m_ZoomFactor * 0.95;
					} else {
						newZoom = m_ZoomFactor / 0.95;
					}
					if (newZoom >= 4 || newZoom <= 0.4) {
						return;
					}
					m_ZoomFactor = newZoom;
					// With Ctrl held, every SectionalPlanPanelReslice in the same parent gets the
					// same zoom and centre and rebuilds its view.
					if (e.isControlDown()) {
						// / alle panels im selben parent mitzoomen
						Container parent = getParent();
						int count = parent.getComponentCount();
						for (int i = 0; i < count; i++) {
							Component child = parent.getComponent(i);
							if (child instanceof SectionalPlanPanelReslice) {
								SectionalPlanPanelReslice sp2d = (SectionalPlanPanelReslice) child;
								sp2d.m_ZoomFactor = m_ZoomFactor;
								sp2d.m_WheelZoomCenterX = m_WheelZoomCenterX;
								sp2d.m_WheelZoomCenterY = m_WheelZoomCenterY;
								sp2d.setScale();
								sp2d.regenerate(true, true);
							}
						}
					} else {
						// / nur eigenes panel berechnen
						setScale();
						regenerate(true, true);
					}
				}
			};
		}
		m_MouseWheelListener = m_ZoomMouseWheelListener;
		addMouseWheelListener(m_MouseWheelListener);

	}

	@Override
	public String getModuleKey() {
		return m_ModuleKey;
	}

	@Override
	public void setSelected(boolean selected, boolean state) {
		m_Selected = selected;
		m_GenerationState = state;
	}

	/**
	 * Builds the view from scratch using all values from the controller, then clears the pending
	 * flag. Order matters: the section lists and pixel size must be set before setSlice, and width
	 * and height before setScale.
	 */
	protected void generate(Object source) {
		SliceControllerReslice controller = (SliceControllerReslice) source;
		m_MinZ = controller.getDataRangeMin();
		m_MaxZ = controller.getDataRangeMax();
		m_Height = m_MaxZ - m_MinZ;
		m_PixelSize_mm = controller.getPixelSize();
		m_AxialSlice = (int) controller.getCurrentSlice("RCA");
		m_AxialDistance = controller.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
		m_RotSections = controller.getRotatedSections(true);
		m_Sections = controller.getSections();
		m_Width = (int) (controller.getSectionWidth(m_ModuleKey) / m_PixelSize_mm + 0.5);
		m_Thickness = controller.getThickness(m_ModuleKey);
		m_Distance = controller.getDistance(m_ModuleKey) / m_PixelSize_mm;
		m_PanoramaDistance = controller.getPanoramicDistance() / m_PixelSize_mm;
		SliceView view = controller.getSliceView(m_ModuleKey);
		m_Focus = view.getGridFocus();
		m_VisibleCnt = view.getGridPanelCnt();

		setSlice(controller.getCurrentSlice(m_ModuleKey), m_Distance);
		m_ZoomFactor = 1.0;
		m_WheelZoomCenterX = -1;
		m_WheelZoomCenterY = -1;
		setScale();
		regenerate(true, false);
		m_SliceGenerationNeeded = false;
	}

	@Override
	public boolean setScale() {
		boolean rscale = false;
		double lastScale = m_ScaleFactor;
		int lastWidth = m_Width;
		int lastHeight = m_Height;
		Dimension dim = getSize();
		double widthscale = (dim.width*m_ZoomFactor-2*BORDER)/(double)m_Width;
		double heightscale = (dim.height*m_ZoomFactor-2*BORDER)/(double)m_Height;
		if (widthscale >= heightscale) {
			if (m_ScaleFactor != heightscale) {
				rscale = true;
				m_ScaleFactor = heightscale;
			}
		} else {
			if (m_ScaleFactor != widthscale) {
				rscale = true;
				m_ScaleFactor = widthscale;
			}
		}
		// With a wheel zoom centre, the offset moves by how far that image point shifts on screen,
		// (centre * new scale) - (centre * old scale), so it stays under the pointer.
		if (m_WheelZoomCenterX >= 0) {
			// zoom around the wheel position
			double diff = (m_WheelZoomCenterX * m_ScaleFactor - m_WheelZoomCenterX * lastScale);
			double diffY = (m_WheelZoomCenterY * m_ScaleFactor - m_WheelZoomCenterY * lastScale);
			int excessX = dim.width - 2 * BORDER;
			int excessY = dim.height - 2 * BORDER;
			int offsetWidth = (int) (m_Width * m_ScaleFactor);
			int offsetHeight = (int) (m_Height * m_ScaleFactor);
			// An image narrower than the panel is centred. A wider one is shifted, pulled back so
			// its right edge meets the panel when it would leave a gap, and held at 0 when the
			// offset turns positive.
			if (offsetWidth < excessX) {
				// center full image
				m_Xoffset = (int) (dim.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
			} else {
				// center zoom region diff
				m_Xoffset -= diff;
				if (m_Xoffset < 0) {
					if (offsetWidth + m_Xoffset < excessX) {
						//print the image at its right border
						m_Xoffset += excessX - (offsetWidth + m_Xoffset);
					}
				} else {
					// stuck at left edge
					m_Xoffset = 0;
				}
			}
			//height
			if (offsetHeight < excessY) {
				// center full image
				m_Yoffset = (int) (dim.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
			} else {
				// center zoom region diff
				m_Yoffset -= diffY;
				if (m_Yoffset < 0) {
					if (offsetHeight + m_Yoffset < excessY) {
						//print the image at its bottom border
						m_Yoffset += excessY - (offsetHeight + m_Yoffset);
					}
				} else {
					// stuck at top edge
					m_Yoffset = 0;
				}
			}
		} else {
			// Without a zoom centre the image is simply centred. Example: 402x302 panel, 200x100
			// image at scale 2 gives offsets 1 and 51.
			m_Xoffset = (int) (dim.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
			m_Yoffset = (int) (dim.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
		}
		return rscale;
	}

	/**
	 * Derives corner, unit width, unit height and normal for the current section in both frames.
	 * It needs m_RotSections and m_Sections with m_CurrentSlice in range; setSlice keeps the index
	 * inside.
	 */
	public void handleSection() {
		if (m_RotSections != null) {
			Vec3[] vec = m_RotSections.get(m_CurrentSlice);
			m_RotCorner = vec[0];
			m_RotUnitWidth = vec[1];
			m_RotUnitWidth = m_RotUnitWidth.sub(m_RotCorner);
			m_RotUnitWidth = m_RotUnitWidth.scale(1.0 / (m_RotUnitWidth.len()));
			m_RotUnitHeight = vec[2];
			m_RotUnitHeight = m_RotUnitHeight.sub(m_RotCorner);
			m_RotUnitHeight = m_RotUnitHeight.scale(1.0 / (m_RotUnitHeight.len()));
			double boundingBoxEdge = m_Orientation.getSize(CubeOrientation.DIR_X);
			// Moves the corner back half the bounding-box edge along the width.
			m_RotCorner = m_RotCorner.add(m_RotUnitWidth.scale(-0.5 * boundingBoxEdge));
			// The normal is the explicit cross product width x height, normalised to length 1.
			double nx = m_RotUnitWidth.y * m_RotUnitHeight.z - m_RotUnitWidth.z * m_RotUnitHeight.y;
			double ny = m_RotUnitWidth.z * m_RotUnitHeight.x - m_RotUnitWidth.x * m_RotUnitHeight.z;
			double nz = m_RotUnitWidth.x * m_RotUnitHeight.y - m_RotUnitWidth.y * m_RotUnitHeight.x;
			m_RotNormal = new Vec3(nx, ny, nz);
			m_RotNormal = m_RotNormal.scale(1.0 / m_RotNormal.len());

			vec = m_Sections.get(m_CurrentSlice);
			m_Corner = vec[0];
			m_UnitWidth = vec[1];
			m_UnitWidth = m_UnitWidth.sub(m_Corner);
			m_UnitWidth = m_UnitWidth.scale(1.0 / (m_UnitWidth.len()));
			m_UnitHeight = vec[2];
			m_UnitHeight = m_UnitHeight.sub(m_Corner);
			m_UnitHeight = m_UnitHeight.scale(1.0 / (m_UnitHeight.len()));
			m_Corner = m_Corner.add(m_UnitWidth.scale(-0.5 * boundingBoxEdge));
			nx = m_UnitWidth.y * m_UnitHeight.z - m_UnitWidth.z * m_UnitHeight.y;
			ny = m_UnitWidth.z * m_UnitHeight.x - m_UnitWidth.x * m_UnitHeight.z;
			nz = m_UnitWidth.x * m_UnitHeight.y - m_UnitWidth.y * m_UnitHeight.x;
			m_Normal = new Vec3(nx, ny, nz);
			m_Normal = m_Normal.scale(1.0 / m_Normal.len());

			// store the flag for painting
			m_SwapDimensions = checkSwapState();
			// The normals are computed before the swap and are not recomputed after it.
			if (m_SwapDimensions) {
				Vec3 temp = m_RotUnitHeight;
				m_RotUnitHeight = m_RotUnitWidth;
				m_RotUnitWidth = temp;
				temp = m_UnitHeight;
				m_UnitHeight = m_UnitWidth;
				m_UnitWidth = temp;
			}

			// center the view
			m_RotCorner = m_RotCorner.add(m_RotUnitWidth.scale(0.5 * (boundingBoxEdge - m_Width)));
			m_RotCorner = m_RotCorner.add(m_RotUnitHeight.scale(m_MinZ));
			m_Corner = m_Corner.add(m_UnitWidth.scale(0.5 * (boundingBoxEdge - m_Width)));
			m_Corner = m_Corner.add(m_UnitHeight.scale(m_MinZ));
		}
	}

	// prueft anhand der mittleren sektion, ob unit width und height getauscht werden muessen
	private boolean checkSwapState() {
		// Uses the middle section, so every section of the set gets the same swap decision. Swaps
		// when the first orientation label is "R" or "L", or when a first label exists without a
		// second one.
		Vec3[] vec = m_RotSections.get(m_RotSections.size() / 2);

		Vec3 corner = vec[0];
		Vec3 width = vec[1].sub(corner);
		Vec3 unitWidth = width.scale(1.0 / width.len());
		Vec3 height = vec[2].sub(corner);
		Vec3 unitHeight = height.scale(1.0 / height.len());

		String[] letters = m_Orientation.getLabels(unitWidth, unitHeight);
		String xlabel = letters[0];
		String ylabel = letters[1];
		if (xlabel != null) {
			if (xlabel.equals("R") || xlabel.equals("L")) {
				return true;
			}
			if (ylabel == null) {
				return true;
			}
		}
		return false;
	}

	public Color getColor() {
		return m_Color;
	}

	public int getPosition() {
		return m_Position;
	}

	// 0 Grad : nach rechts, pi/2 : nach unten, - pi/2 : nach oben
	protected double getAngle(Point point) {
		// Integer-divides the panel size, so the centre is rounded down by half a pixel on odd
		// sizes.
		int w = getWidth();
		int height = getHeight();
		return Math.atan2(point.y - height / 2, point.x - w / 2);
	}

    /**
     * Finds this panel's section: focus plus position times grid distance, moved back inside
     * 0..size-1 by whole grid steps so the panel stays on the grid. Example: focus 2, distance 4,
     * position -2 gives -6; diff floor(6/4)+1 = 2 moves it to 2. m_RotSections must be loaded.
     */
    public void setSlice(double focus, double gridDistance) {
    	m_FocusSlice = focus;
        double slice = m_FocusSlice + (double) m_Position * gridDistance;
        m_OrdinalLabel = m_Focus + m_Position;
        // Example: focus 10, distance 4, m_Focus 2 gives 10/4 truncated to 2, minus 2, plus 1, so
        // 1.
        m_OrdinalAddition = (int)(focus/gridDistance) - m_Focus + 1;
        int diff = 0;
        if (slice < 0) {
            m_OrdinalLabel = m_Focus - (int)(focus/gridDistance);
            // A focus exactly at the first or last section is clamped there instead of stepped.
            if (focus == 0) {
                // full, not gridded
                slice = 0;
            } else {
                diff = (int) Math.floor(-1.0 * slice / gridDistance) + 1;
                slice = slice + diff*gridDistance;
            }
        }
        int base = m_RotSections.size() - 1;
        if (slice > base) {
            m_OrdinalLabel = m_Focus + (int)((base - focus)/gridDistance);
            if (focus == base) {
                // full, not gridded
                slice = base;
            } else {
                // Example: base 99, focus 95, position 2, distance 4 gives 103; ceil(4/4) = 1 step
                // moves it back to 99.
                diff = (int) Math.ceil((slice - base) / gridDistance);
                slice = slice - diff*gridDistance;
            }
        }

        // skala in cm statt mm
        m_PanoramicLabel = slice * m_PixelSize_mm / 10.0;
        // The fractional section is rounded to the nearest index before handleSection reads it.
        m_CurrentSlice = (int) (slice + 0.5);
        handleSection();
    }

    public int getSliceCount() {
        return m_RotSections.size();
    }

	@Override
	public void paint(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;

		super.paint(g2d); // sauber machen

		if (m_GenerationState && m_Image != null && m_ImageController.imageAvailable()) {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

			int w = m_Image.getWidth();
			int h = m_Image.getHeight();
			w = (int) (m_Image.getWidth() * m_ScaleFactor);
			h = (int) (m_Image.getHeight() * m_ScaleFactor);
			// Quickshot inverts the cached copy at draw time, so the cache itself stays normal.
			if (m_ScaleCopy != null) {
				g2d.drawImage((m_Quickshot ? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy), 0, 0, null);
			} else {
				m_ScaleCopy = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2 = m_ScaleCopy.createGraphics();
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				//draw the image
				g2.drawImage(m_Image, m_Xoffset, m_Yoffset, w, h, null);
				paintScale(g2, m_ScaleFactor, BORDER, false);
				g2.dispose();
				g2d.drawImage((m_Quickshot ? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy), 0, 0, null);
			}

			paintAccessories(g2d, m_Xoffset, m_Yoffset, false, true);
			paintCursors(g2d, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
			// The panel width and height are passed as the two size parameters.
			paintOrientationLabels(g2d, getWidth(), getHeight());
		}
	}

	/**
	 * Draws the axial cursor line. When local, it spans only the scaled image; otherwise it spans
	 * the panel. With swapped dimensions the line is vertical, otherwise horizontal. Annotation
	 * mode uses the axial colour, and the highlighted focus line is white.
	 */
	private void paintAxials(Graphics2D g2d, double scaleFactor, int indent, int offset, boolean local, boolean annotation) {
		int x1 = 0, x2 = 0;
		int y1 = 0, y2 = 0;
		int y3 = -1;
		Color axcolor;
		Color txtcolor;
		if (!annotation) {
			axcolor = Color.WHITE;
			txtcolor = Color.DARK_GRAY;
		} else {
			axcolor = CubeOrientation.AXIAL;
			txtcolor = CubeOrientation.AXIAL;
		}
		int c_mark_len = 30;
		if (m_SwapDimensions) {
			if (local) {
				y1 = offset;
				y2 = (int) (m_Height * scaleFactor) + offset;
				c_mark_len = (int) (m_ImageController.getSizeZ() * scaleFactor / 16.0 + 0.5);
			} else {
				y1 = 2;
				y2 = (this.getHeight() - 2);
			}
		} else {
			if (local) {
				x1 = indent;
				x2 = (int) (m_Width * scaleFactor) + indent;
				c_mark_len = (int) (m_ImageController.getSizeZ() * scaleFactor / 16.0 + 0.5);
			} else {
				x1 = 2;
				x2 = (this.getWidth() - 2);
			}
		}
		if (m_HighlightedAxial == m_FocusAxial) {
			g2d.setColor(Color.WHITE);
		} else {
			g2d.setColor(axcolor);
		}
		if (m_SwapDimensions) {
			// vertical line, axial slice index relative to the centered section width
			x1 = x2 = (int) ((m_AxialSlice - 0.5 * (m_ImageController.getSizeZ() - m_Width)) * scaleFactor) + indent;
		} else {
			// Rows are counted from the crop start, so m_MinZ is subtracted.
			y1 = y2 = (int) ((m_AxialSlice - m_MinZ) * scaleFactor) + offset;
		}
		if (m_ShowAxial) {
			g2d.drawLine(x1, y1, x2, y2);
		}
		// Numbers are only shown when several axial lines are visible; y3 starts at -1, so the
		// first label is always drawn.
		if (m_ShowNumbers && m_VisibleAxialCnt > 1) {
			if (paintAxialLabel(g2d, m_FocusAxial + 1, x2, y1, y3, txtcolor)) {
				y3 = y1 + 4;
			}
		}
	}

	/**
	 * Draws the label right-aligned 4 px left of x2 when there is no earlier label (y3 < 0) or
	 * when it is more than 10 px away from it; returns whether it drew.
	 */
	private boolean paintAxialLabel(Graphics2D g2d, int index, int x2, int y1, int y3, Color txtcolor) {
		boolean painted = false;
		String label = "" + index;
		if (y3 < 0) {
			painted = true;
		} else if (Math.abs(y3 - y1) > 10) {
			painted = true;
		}
		if (painted) {
			CubeOrientation.paintOrdinalText(g2d, label, x2 - 4 - g2d.getFontMetrics().stringWidth(label), y1 + 4, txtcolor);
		}
		return painted;
	}

	/**
	 * Draws the panoramic cursor through the middle of the section. It is vertical at half the
	 * width, or horizontal at half the volume depth (minus the crop) when dimensions are swapped.
	 */
	private void paintPanoramas(Graphics2D g2d, double scaleFactor, int indent, int offset, boolean local, boolean annotation) {
		Color pancolor;
		if (!annotation) {
			pancolor = Color.WHITE;
		} else {
			pancolor = CubeOrientation.PANORAMA;
		}

		if (m_HighlightedPanorama == m_FocusPanorama) {
			// indicate mouse entered the focused panorama cursor
			g2d.setColor(Color.WHITE);
		} else {
			g2d.setColor(pancolor);
		}
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;
		int c_mark_len = 30;
		if (m_SwapDimensions) {
			x1 = indent;
			y2 = y1 = (int) ((m_ImageController.getSizeZ() / 2 - m_MinZ) * scaleFactor) + offset;
			if (local) {
				x2 = (int) (m_Width * scaleFactor) + indent;
				c_mark_len = (int) (m_ImageController.getSizeZ() * scaleFactor / 16.0 + 0.5);
			} else {
				x2 = this.getWidth();
			}
		} else {
			// m_Width / 2 is integer division, done before scaling.
			x1 = x2 = (int) (m_Width / 2 * scaleFactor) + indent;
			y1 = offset;
			if (local) {
				y2 = (int) (m_Height * scaleFactor) + offset;
				c_mark_len = (int) (m_ImageController.getSizeZ() * scaleFactor / 16.0 + 0.5);
			} else {
				y2 = this.getHeight();
			}
		}
		if (m_ShowPanoramic) {
			g2d.drawLine(x1, y1, x2, y2);
		}
	}

	/**
	 * Draws the label 3 px left of x2 and 15 px below y1 when y3 is negative or differs from x2 by
	 * more than 10; returns whether it drew.
	 */
	private boolean paintPanoramaLabel(Graphics2D g2d, int index, int x2, int y1, int y3, Color pancolor) {
		boolean painted = false;
		String label = "" + index;
		if (y3 < 0) {
			painted = true;
		} else if (Math.abs(y3 - x2) > 10) {
			painted = true;
		}
		if (painted) {
			CubeOrientation.paintOrdinalText(g2d, label, x2 - 3, y1 + 15, pancolor);
		}
		return painted;
	}

	@Override
	public void paintCursors(Graphics2D g2d, double scale, int indent, int offset, boolean local, boolean annotation, boolean[] cut) {
		int width = getWidth();
		if (m_ClearView) {
			return;
		}
		g2d.setStroke(new BasicStroke(1.0f));
		paintAxials(g2d, scale, indent, offset, local, annotation);
		paintPanoramas(g2d, scale, indent, offset, local, annotation);
		// Scale
		String text = ResImg3D.L_SCALE + " " + m_ValueFormat.format(m_ScaleFactor);
		if (!local) {
			if (m_ShowNumbers) {
				CubeOrientation
						.paintScaleText(g2d, m_ScaleFactor, 10, 17);
			}
			if (m_MouseOn) {
				CubeOrientation.paintHUText(g2d, m_HU, getWidth() - 61,
						getHeight() - 31);
			}
		}
		if (m_ShowNumbers && m_CurrentSlice >= 0) {
			g2d.setColor(Color.WHITE);
			String scaleText = "" + m_ValueFormat.format(m_PanoramicLabel);
			boolean bypass = false;
			// In ordinal mode a single non-full panel shows no label. A running full-range print
			// shows its print position, full cross-section mode shows the ordinal plus correction,
			// and otherwise the zero-based ordinal is shown one-based.
			if (m_OrdinalSectionLabels) {
				if (m_VisibleCnt <= 1 && !m_FullCrossec && !m_FullRangePrint) {
					bypass = true;
				} else if (m_FullRangePrint && m_FullRangePosition > 0) {
					scaleText = "" + m_FullRangePosition;
				} else if (m_FullCrossec) {
					scaleText = "" + (m_OrdinalLabel + m_OrdinalAddition);
				} else {
					// 0 based ordinal, shown 1 based
					scaleText = "" + (m_OrdinalLabel + 1);
				}
			}
			if (!bypass) {
				int scaleLen = g2d.getFontMetrics().stringWidth(text);
				// abhaengig von der Naehe zum rechten rand wird Text links oder rechts
				// ausgerichtet
				int len = g2d.getFontMetrics().stringWidth(scaleText);
				int y = 17;
				int x;
				if (local) {
					scaleLen = (int) (m_Width * scale);
					y = offset + g2d.getFont().getSize() + 3;
					x = indent + scaleLen - 8 - len;
				} else {
					// in einem globalen panel und die id texte wuerden sich ueberlappen
					// also die id texte in zweiter zeile
					x = width - 8 - len;
					// When the label and the scale text leave less than 20 px, the label moves to
					// a second line at the left.
					if (width - scaleLen - len < 20) {
						x = 8;
						y = 34;
					}
				}
				CubeOrientation.paintOrdinalText(g2d, scaleText, x, y, CubeOrientation.SAGITTAL);
			}
		}
	}

	public double getPanoramaPosition() {
		// Section index times pixel size in mm, divided by 10 for centimetres.
		return m_PixelSize_mm * m_CurrentSlice / 10.0;
	}

	//paints the annotations
	@Override
	public void paintAccessories(Graphics2D g2d, int offsetX, int offsetY, boolean drawOffScreen, boolean annotation) {
		double oldScaleFactor = m_ScaleFactor;
		if (drawOffScreen) {
			m_ScaleFactor = SlicePanel.m_PrintScale;
		}
		int helper = (int) (m_Width * m_ScaleFactor + 0.5);
		int width = helper;
		helper = (int) (m_MaxZ * m_ScaleFactor + 0.5);
		int height = helper;

		if (!m_ClearView) {
			if (width <= 0 || height <= 0) {
				return;
			}

			// The plan image is reused at the same scaled size, cleared by copying the shared
			// clear buffer over its pixels; that buffer is grown under SlicePanel.synchObj when
			// too small.
			if (m_OrigPlanImage != null && width == m_PlanImageWidth && height == m_PlanImageHeight) {
            	// clear the existing plan image
            	if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < m_PlanImageWidth
						* m_PlanImageHeight) {
					synchronized (SlicePanel.synchObj) {
						SlicePanel.m_ClearBufferInt = new int[m_PlanImageWidth * m_PlanImageHeight];
					}
				}
				int[] buffer = ((DataBufferInt) m_OrigPlanImage.getRaster().getDataBuffer()).getData();
				System.arraycopy(SlicePanel.m_ClearBufferInt, 0, buffer, 0, buffer.length);
			} else {
				m_OrigPlanImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				m_PlanImageWidth = width;
				m_PlanImageHeight = height;
			}
			m_PlanImage = m_OrigPlanImage;

			int Y1 = (int) (m_ScaleFactor * m_MinZ + 0.5);
			int Y2 = (int) (m_ScaleFactor * m_MaxZ + 0.5);
			
			Shape shape = g2d.getClip();
			int x = offsetX;
			if (x < 0)
				x = 0;
			int y = offsetY;
			if (y < 0)
				y = 0;
			int w = width;
			if (w > this.getWidth() - x)
				w = this.getWidth() - x;
			// The clip height covers only the cropped rows, limited to what fits in the panel.
			int h = Y2 - Y1;
			if (h > this.getHeight() - y)
				h = this.getHeight() - y;

			if (!drawOffScreen) {
				g2d.setClip(x, y, w, h);
			}
			// the plan image starts at z = 0, shift it up by the cropped range
			int BOFF_Y = 0;
			// Example: m_MinZ 50 at scale 2 gives Y1 100, so the image is drawn 100 px higher,
			// putting the crop start at the image origin.
			if (Y1 > 0) {
				BOFF_Y = -Y1;
			}
			paintAnnotations(drawOffScreen, annotation);
			g2d.drawImage(m_PlanImage, offsetX, offsetY + BOFF_Y, null);

			g2d.setClip(shape);
		}

		if (drawOffScreen) {
			m_ScaleFactor = oldScaleFactor;
		}
	}

	@Override
	public Object[] getOrientationInfo() {
		// Returns the orientation and the rotated width and height vectors, in that order.
		Object[] info = new Object[3];
		info[0] = m_Orientation;
		info[1] = m_RotUnitWidth;
		info[2] = m_RotUnitHeight;
		return info;
	}

	@Override
	public void paintOrientationLabels(Graphics2D g2d, int panelType, int size) {
		if (m_ClearView) {
			return;
		}
		int middleW = panelType / 2 - 20;
		int middleH = size / 2 - 25;
		Font f = g2d.getFont();
		Font m_Font = f.deriveFont(Font.BOLD, SlicePanel.m_OrientationLabelSize);
		g2d.setFont(m_Font);
		String[] labels = m_Orientation.getLabels(m_RotUnitWidth, m_RotUnitHeight);
		String top = labels[0];
		String right = labels[1];
		String bottom = labels[2];
		String left = labels[3];
		if (top != null) {
			g2d.setColor(Color.BLACK);
			g2d.drawString(top, middleW + 1, 20 + 1);
			g2d.setColor(Color.WHITE);
			g2d.drawString(top, middleW, 20 - 1);
		}
		if (right != null) {
			g2d.setColor(Color.BLACK);
			g2d.drawString(right, panelType - 15 - 2, middleH + 1);
			g2d.setColor(Color.WHITE);
			g2d.drawString(right, panelType - 15 - 4, middleH);
		}
		if (bottom != null) {
			g2d.setColor(Color.BLACK);
			g2d.drawString(bottom, middleW + 1, size - 11);
			g2d.setColor(Color.WHITE);
			g2d.drawString(bottom, middleW, size - 13);
		}
		if (left != null) {
			g2d.setColor(Color.BLACK);
			g2d.drawString(left, 16, middleH + 1);
			g2d.setColor(Color.WHITE);
			g2d.drawString(left, 14, middleH);
		}
		g2d.setFont(f);
	}

	@Override
	public void paintOrientationLabels(Graphics2D g2d, int panelType, int size, int indent, int offset, boolean printing, boolean printColor) {
	}

	/**
	 * Draws lengths, then angles, then texts into m_PlanImage, so texts end up on top; every item
	 * gets the mirror factor and the current scale.
	 */
	protected void paintAnnotations(boolean offscreen, boolean annotated) {
		for (int i = 0; i < m_Lengths.size(); i++) {
			Length2D ct = m_Lengths.get(i);
			ct.drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, offscreen, m_ScaleFactor, annotated, false);
		}

		for (int i = 0; i < m_Angles.size(); i++) {
			Angle2D ct = m_Angles.get(i);
			ct.drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, offscreen, m_ScaleFactor, annotated, false);
		}

		for (int i = 0; i < m_Texts.size(); i++) {
			Text2D ct = m_Texts.get(i);
			ct.drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, offscreen, m_ScaleFactor, annotated, false);
		}
	}

	/**
	 * Same drawing order as the image variant, but onto a graphics context.
	 */
	protected void paintAnnotations(Graphics2D g2d, boolean offscreen, boolean annotated) {

		for (int i = 0; i < m_Lengths.size(); i++) {
			Length2D ct = m_Lengths.get(i);
			ct.drawOnImage(g2d, m_Mirrored ? -1 : 1, 1, offscreen, m_ScaleFactor, annotated, false);
		}

		for (int i = 0; i < m_Angles.size(); i++) {
			Angle2D ct = m_Angles.get(i);
			ct.drawOnImage(g2d, m_Mirrored ? -1 : 1, 1, offscreen, m_ScaleFactor, annotated, false);
		}

		for (int i = 0; i < m_Texts.size(); i++) {
			Text2D ct = m_Texts.get(i);
			ct.drawOnImage(g2d, m_Mirrored ? -1 : 1, 1, offscreen, m_ScaleFactor, annotated, false);
		}
	}

	// offscreen and borders
	public void paintScale(Graphics2D g, double pixelsize, int offset_X, boolean offscreen) {
		if (m_ClearView) {
			return;
		}
		g.setColor(m_Color);
		if (!m_ClearView) {
			if (m_ShowRulers) {
				if (offscreen) {
					// frame around the image
					int imageHeight = m_Height;
					int imageWidth = m_Width;
					g.drawLine(offset_X - 1, offset_X - 1, offset_X - 1, imageHeight + offset_X - 1);
					g.drawLine(offset_X - 1, offset_X - 1, imageWidth + offset_X - 1, offset_X - 1);
					g.drawLine(imageWidth + offset_X - 1, offset_X - 1, imageWidth + offset_X - 1, imageHeight + offset_X - 1);
					g.drawLine(offset_X - 1, imageHeight + offset_X - 1, imageWidth + offset_X - 1, imageHeight + offset_X - 1);
				} else {
					int imageHeight = getHeight();
					int imageWidth = getWidth();
					g.drawLine(BORDER, 0, BORDER, imageHeight - BORDER);
					g.drawLine(BORDER, imageHeight - BORDER, imageWidth - BORDER, imageHeight - BORDER);
				}
				// rulers in mm
				double pixelsPerMM = -1.0;
				// The pixel size guard keeps the ruler from dividing by a near-zero size. Example:
				// scale 2 and 0.2 mm pixels give 10 screen pixels per mm.
				if (m_PixelSize_mm > 1e-06) {
					pixelsPerMM = m_ScaleFactor * (1.0 / m_PixelSize_mm);
				}
				if (pixelsPerMM > 0.0 && m_Image != null) {
					int scaledWidth = (int) (m_Image.getWidth() * m_ScaleFactor);
					int scaledHeight = (int) (m_Image.getHeight() * m_ScaleFactor);
					// When panned left, the ruler starts at the mm under the left edge. Example:
					// offset -35 at 10 px/mm gives 3.5 mm, rounded to 4, with the fraction passed
					// in tenths.
					if (m_Xoffset < 0) {
						double startMM = -1 * m_Xoffset / pixelsPerMM;
						int start = (int) (startMM + 0.5);
						AbstractSlicePanel.paintScaleX(g, start, (int) ((start - startMM) * 10.0), getHeight() - 2 * BORDER,
								scaledWidth, pixelsPerMM, getColor(), false);
					} else {
						AbstractSlicePanel.paintScaleX(g, 0, m_Xoffset, getHeight() - 2 * BORDER, scaledWidth, pixelsPerMM,
								getColor(), false);
					}
					// The vertical ruler counts down from the full height in mm, so when panned up
					// it starts at height minus the hidden part.
					double heightMM = m_Height * m_PixelSize_mm;
					if (m_Yoffset < 0) {
						double startMM = heightMM + m_Yoffset / pixelsPerMM;
						int start = (int) (startMM + 0.5);
						AbstractSlicePanel.paintScaleY(g, start, BORDER, (int) ((startMM - start) * 10.0),
								getHeight() - 2 * BORDER, pixelsPerMM, getColor(), false);
					} else {
						AbstractSlicePanel.paintScaleY(g, (int) (heightMM + 0.5), BORDER, m_Yoffset, scaledHeight, pixelsPerMM,
								getColor(), false);
					}
				}
			} else {
				// boundary without any number
				int height = getHeight();
				int width = getWidth();
				g.drawLine(BORDER - 1, BORDER - 1, BORDER - 1, height - BORDER);
				g.drawLine(BORDER - 1, BORDER - 1, width - BORDER, BORDER - 1);
			}
		}
	}

	@Override
	public void paintScaleX(Graphics g, int width, int height, int pixelsize_um, int imageWidth, double scale, boolean black, double pixelsize_mm, boolean invert) {
		if (m_ClearView) {
			return;
		}
		if (m_ShowRulers) {
			Color c;
			if (black) {
				c = getColor();
			} else {
				c = Color.WHITE;
			}
			AbstractSlicePanel.paintScaleX(g, width, height, pixelsize_um, imageWidth, pixelsize_mm, c, false);
		}
	}

	@Override
	public void paintScaleY(Graphics g, int width, int height, int pixelsize_um, int imageHeight, double scale, boolean black, double pixelsize_mm, boolean invert) {
		if (m_ClearView) {
			return;
		}
		if (m_ShowRulers) {
			Color c;
			if (black) {
				c = getColor();
			} else {
				c = Color.WHITE;
			}
			AbstractSlicePanel.paintScaleY(g, width, height, pixelsize_um, imageHeight, pixelsize_mm, c, false);
		}
	}

	public BufferedImage getFullSizeImage() {
		// Builds an averaged image over the full volume depth instead of the crop.
		return getSliceAsBufferedImage(true, false, false, true);
	}

	@Override
	public BufferedImage getImage(boolean antialiased) {
		// Returns the cached display image when one exists, otherwise builds it.
		if (m_LastImage == null) {
			return getSliceAsBufferedImage(true, false, false, false);
		}
		return m_LastImage;
	}

	@Override
	public BufferedImage getImage16(boolean asIs) {
		// Builds a 12-bit grayscale image with raw averaged values, without the colour lookup.
		return getSliceAsBufferedImage(true, true, false, false);
	}

	/**
	 * Builds the section image. The result buffer is cleared, the volume is sampled once per
	 * thickness plane and summed, and the sum is divided by the plane count. The unsharpened
	 * values are kept, sharpening is applied when the level changed, and the values are mapped to
	 * pixels. Buffers and m_LastImage are reused at an unchanged size; otherwise reuse of old data
	 * is cancelled.
	 */
	public BufferedImage getSliceAsBufferedImage(boolean average, boolean is16bit, boolean useOldData, boolean completeRange) {
		Vec3[] planeOffsets = getOffsets(average);
		int width, height;
		width = m_Width;

		height = m_Height;
		if (completeRange) {
			height = m_ImageController.getSizeZ();
		}
		BufferedImage result = null;
		if (is16bit) {
			result = ImageTools.createGrayscaleImage(width, height, 12);
			if (m_ResultBuffer == null || m_ResultBuffer.length != width * height) {
				m_ResultBuffer = new int[width * height];
				if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < width * height) {
					synchronized (SlicePanel.synchObj) {
						SlicePanel.m_ClearBufferInt = new int[width * height];
					}
				}
				useOldData = false;
			}
		} else {
			if (m_LastImage != null && m_OldWidth == width && m_OldHeight == height) {
				result = m_LastImage;
			} else {
				result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				m_ResultBuffer = new int[width * height];
				if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < width * height) {
					synchronized (SlicePanel.synchObj) {
						SlicePanel.m_ClearBufferInt = new int[width * height];
					}
				}
				useOldData = false;
			}
		}
		m_OldWidth = width;
		m_OldHeight = height;

		int numPlanes = planeOffsets.length;
		if (!useOldData || m_OldDataInvalid) {
			m_OldDataInvalid = false;
			System.arraycopy(SlicePanel.m_ClearBufferInt, 0, m_ResultBuffer, 0, m_ResultBuffer.length);

			Vec3 corner = new Vec3(m_RotCorner);
			if (completeRange) {
				// For the complete range the corner moves back by m_MinZ along the height, so rows
				// start at z 0.
				corner = m_RotCorner.sub(m_RotUnitHeight.scale(m_MinZ)); // move to start
			}
			for (int i = 0; i < numPlanes; i++) {
				m_ImageController.getSlicePixels(m_ResultBuffer, width, height, corner.add(planeOffsets[i]),
						m_RotUnitWidth, m_RotUnitHeight, average, true);

				// just check the abort flag for the real-time image
				if (regenAbortRequested && !is16bit) {
					regenAbortRequested = false;
					return null;
				}
			}
			// Averages the summed planes. Example: three planes with 100, 110 and 120 give 330 / 3
			// = 110.
			if (numPlanes > 1) {
				for (int i = 0; i < m_ResultBuffer.length; i++) {
					m_ResultBuffer[i] /= numPlanes;
				}
			}
			// Resetting the last level makes any nonzero sharpen level differ from it, so the
			// fresh copy is sharpened again.
			m_LastSharpen = 0;
			if (m_SharpenBuffer == null || m_SharpenBuffer.length < m_ResultBuffer.length)
				m_SharpenBuffer = new int[m_ResultBuffer.length];
			System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
		}
		int sharpen = m_CubeContainer.m_ImageController.getSharpen();
		// sharpenSlice reads the unsharpened copy and writes into the result buffer, so repeated
		// calls do not compound.
		if (m_LastSharpen != sharpen)
			AbstractSlicePanel.sharpenSlice(sharpen, m_SharpenBuffer, m_ResultBuffer, width, height);
		m_LastSharpen = sharpen;
		int[] lookupTable = m_ImageController.getRGBLookupTable();
		if (is16bit) {
			short[] buffer16 = ImageTools.getArray16(result);
			for (int i = 0; i < buffer16.length && i < m_ResultBuffer.length; i++) {
				// 16-bit output stores the raw values cast to short.
				buffer16[i] = (short) m_ResultBuffer[i];
			}
		} else {
			int[] buffer24 = ImageTools.getArray24(result);
			for (int i = 0; i < buffer24.length && i < m_ResultBuffer.length; i++) {
				int value = m_ResultBuffer[i];
				// Values are clamped into the lookup table range before indexing.
				if (value < 0) {
					value = 0;
				}
				if (value >= lookupTable.length - 1) {
					value = lookupTable.length - 1;
				}
				buffer24[i] = lookupTable[value];
			}
		}

		// Only the display image is cached; 16-bit builds leave m_LastImage untouched.
		if (!is16bit) {
			m_LastImage = result;
		}
		return result;
	}

	/**
	 * Returns one offset per pixel of slab thickness along the rotated normal, centred on the
	 * section. Example: 1.0 mm at 0.25 mm gives 4 planes at -2, -1, 0 and 1; 5 planes give -2 to
	 * 2. With fewer than 2 planes, or without averaging, only the zero offset is used.
	 */
	private Vec3[] getOffsets(boolean average) {
		int numOfPlanes = (int) (m_Thickness / m_PixelSize_mm + 0.5);

		// one plane per pixel of thickness, centered around the section
		if (average && numOfPlanes >= 2) {
			double[] offsets = null;
			int pos = 0;
			offsets = new double[numOfPlanes];
			int minDepth = -numOfPlanes / 2;
			int maxDepth = numOfPlanes / 2;
			if (numOfPlanes % 2 == 0) {
				maxDepth--;
			}
			for (int i = minDepth; i <= maxDepth; i++) {
				offsets[pos++] = i;
			}

			Vec3[] result = new Vec3[numOfPlanes];
			Vec3 normal = Vec3.crossProduct(m_RotUnitWidth, m_RotUnitHeight);
			for (int i = 0; i < result.length; i++) {
				result[i] = normal.scale(offsets[i]);
			}
			return result;
		}
		return new Vec3[] { new Vec3(0, 0, 0) };
	}

	/**
	 * Rebuilds the display image if volume data exists and both dimensions are nonzero. A new
	 * image drops the cached scaled copy so paint redraws it; a null result (aborted) keeps the
	 * current image.
	 */
	public void regenerate(boolean allowAbort, boolean reuseOldData) {
		if (!m_ImageController.imageAvailable() || m_Width == 0 || m_Height == 0) {
			return;
		}
		BufferedImage copy = getSliceAsBufferedImage(true, false, reuseOldData, false);
		if (copy != null) {
			m_ScaleCopy = null;
			m_Image = copy;
			repaint();
		} // else the job is aborted
	}

	/**
	 * Maps an image pixel to volume coordinates in the unrotated frame: along the width from the
	 * corner, with z taken directly from the row.
	 */
	private Point3d convertTo3D(Point p) {
		Point3d point = new Point3d();
		// corner plus x along the unit width, z taken from y
		Vec3 innen = new Vec3(m_Corner);
		innen = innen.add(m_UnitWidth.scale(p.x));
		point.x = innen.x;
		point.y = innen.y;
		point.z = p.y;
		return point;
	}

	private Point convertTo2D(Point3d point) {
		return null;
	}

	@Override
	public double getDistance() {
		return m_Distance * m_PixelSize_mm;
	}

	@Override
	public double getThickness() {
		return m_Thickness;
	}

	@Override
	public double getScale() {
		return 1.0;
	}

	@Override
	public double getFullRangeInMM() {
		return (m_RotSections.size() * m_PixelSize_mm);
	}

	@Override
	public void setFullRangePrintPosition(int pos) {
		m_FullRangePosition = pos;
	}

	@Override
	public double getPositionInMM() {
		return (m_PixelSize_mm * m_CurrentSlice);
	}

	@Override
	public double getFocusInMM() {
		return (m_PixelSize_mm * m_FocusSlice);
	}
}
