/*
 * Builds and shows one rotatable cross-section through the image volume for a TMJ view, and lets
 * the user rotate, pan and zoom it and draw measurements on it. Slice-change events pull section
 * geometry from a SliceControllerTMJ. setSlice picks this panel's section index, and handleSection
 * turns it into a corner and unit vectors in volume space. regenerate then samples voxels along
 * those vectors into m_Image, averaging them across the slab thickness and applying sharpening and
 * the RGB lookup table. paintPanel draws that image scaled, then the implant, nerve, surface and
 * annotation overlays and the axial and crossing-section lines. Mouse handlers map screen points
 * to image pixels through m_Xoffset, m_Yoffset, m_ScaleFactor and m_MinZ. They do nothing while
 * m_Blank is true.
 */
package torrotor.tmj;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.Implant2D;
import torrotor.implant.PlanController;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceView;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;

import sellemex.tools.ImageTools;

/**
 * Rotatable sectional multiplanar reconstruction for both TMJ views.
 */
public class SectionalTMJPanel extends AbstractSlicePanel implements ActionModeChangeListener, SliceChangeListener, AnnotationChangeListener, IScrollablePanel, ModelChangeListener {
	/**
	 * ROI being drawn in modes 7 and 8. A press creates or extends it, a drag moves its last
	 * point, and a release stores it once done() reports true.
	 */
	protected ROI2D m_CurrentROI = null;
	
	/**
	 * Geometry of the rotated section in volume space, filled by handleSection: the unit step
	 * along an image column, the unit step along an image row, the volume point of image pixel
	 * (0,0), and their normal. Pixel sampling, HU lookup and ROI statistics all use these. They
	 * are reset to zero vectors when the cube is cleared.
	 */
	protected Vec3 m_RotUnitHeight = new Vec3();
	protected Vec3 m_RotUnitWidth = new Vec3();
	protected Vec3 m_RotCorner = new Vec3();
	protected Vec3 m_RotNormal = new Vec3();
	
	/**
	 * The same four vectors derived from the unrotated sections in m_Sections. Nerve projection
	 * uses these.
	 */
	protected Vec3 m_UnitHeight;
	protected Vec3 m_UnitWidth;
	protected Vec3 m_Corner;
	protected Vec3 m_Normal;
	
	/**
	 * Visible volume row range. Image row y shows volume row y + m_MinZ, and m_Height is normally
	 * m_MaxZ - m_MinZ.
	 */
	protected int m_MinZ, m_MaxZ;
	/**
	 * Unrounded section width in pixels; m_Width holds it rounded. The unrounded value is the
	 * mid-point used to mirror the crossing line.
	 */
	protected double m_DWidth;
	
	/**
	 * Colours for the focused crossing line and for the other crossing lines, chosen in the
	 * constructor from the key prefix.
	 */
	private Color m_CrossColor;
	private Color m_SecondaryCrossColor;
	
	/**
	 * Last RGB slice image. getSliceAsBufferedImage reuses it while the size is unchanged, and
	 * getImage returns it.
	 */
	protected BufferedImage m_LastImage;
	/**
	 * Checked after each slab layer is sampled. When set, RGB generation clears it and returns
	 * null, and regenerate then keeps the previous image.
	 */
	private volatile boolean regenAbortRequested;
	
	/**
	 * Row of the axial cursor relative to m_MinZ, the number of visible axial grid panels, the
	 * focused one, and the axial spacing in pixels. paintAxials draws from these.
	 */
	protected int m_AxialSlice;
	protected int m_VisibleAxialCnt;
	protected int m_FocusAxial;
	protected double m_AxialDistance;
	
	/**
	 * Panel count and focus of the crossing-section grid, read in the GRID_CHANGE branch that
	 * handles other keys.
	 */
	protected int m_VisibleCrossCnt;
	protected int m_FocusCross;

	/**
	 * Crossing-section spacing in pixels and the current crossing position in pixels, rounded from
	 * the controller's value.
	 */
	protected double m_CrossDistance;
	protected int m_CurrentCross;

	/**
	 * Per-section vector triplets indexed by m_Slice. handleSection treats [0] as the horizontal
	 * centre at volume row 0. It takes [1] minus [0] as the width direction and [2] minus [0] as
	 * the height direction.
	 */
	protected ArrayList<Vec3[]> m_RotSections;
	protected ArrayList<Vec3[]> m_Sections;
	
	/**
	 * Display switches, set from actionModeChangePerformed events.
	 */
	protected boolean m_OrdinalSectionLabels = true;
	protected boolean m_ShowAxial = true;
	protected boolean m_ShowAllAxial = true;
	protected boolean m_ShowCross = true;
	protected boolean m_ShowAllCross = true;
	/**
	 * True for keys CR and CL. It flips the width direction, the rotation sense and the pan x
	 * sign, and makes every annotation call receive -1 as its x factor.
	 */
	protected boolean m_Mirrored= false;
	
	/**
	 * Two decimal places for the scale text and the panoramic position label.
	 */
	private DecimalFormat m_ValueFormat = new DecimalFormat("0.00");

	/**
	 * Cursor images with their hot spots. The pencil's hot spot is near the lower left tip.
	 */
	protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30));

	protected static final Cursor emptyCursor = ResImg3D.getCursor("nothing.png", new Point(16, 16));
	
	
	private RectangularShape m_ImplantShape;
	private Color m_ImplantColor;

	/**
	 * When true, the next getSliceAsBufferedImage resamples the volume even if the caller allows
	 * the stored buffer. Events that move or resize the section set it.
	 */
	private boolean m_OldDataInvalid = true;
	
	/**
	 * Ordinal number of this grid panel's section, computed in setSlice.
	 */
	private int m_OrdinalLabel;

	/**
	 * Panoramic position of the shown section, in section pixels times pixel size in mm divided by
	 * 10.
	 */
	private double m_PanoramicLabel;
	
	/**
	 * True until handleSection finds at least one section. While true, mouse handlers return at
	 * once.
	 */
	private boolean m_Blank = true;

	/**
	 * Axis handed to m_Orientation.rotate on right-drag: DIR_Y for keys starting with P, DIR_X
	 * otherwise.
	 */
	private Object m_MovementDir;
	
	/**
	 * Nerve splines from PlanController. They are projected lazily into m_N2d for the current
	 * section.
	 */
	protected HashMap<Integer, SplineModel> m_Nerves;
	
	BufferedImage m_OneToOne = null;
	int[] m_ClearBuffer = null;
	int m_PlanImageWidth = -1;
	int m_PlanImageHeight = -1;
	static int[] m_ClearBufferInt = null;
	/**
	 * Overlay image cached by paintAccessories. It is reused, and cleared, while its size equals
	 * m_PlanImageWidth by m_PlanImageHeight.
	 */
	BufferedImage m_OrigPlanImage = null;
	/**
	 * Size of the image last made by getSliceAsBufferedImage. A match lets the next call reuse
	 * m_LastImage and m_ResultBuffer.
	 */
	int m_OldWidth;
	int m_OldHeight;
	short[] m_FetchBuffer;
	/**
	 * Raw sampled values per pixel, averaged over the slab. Keeping them lets lookup-table and
	 * sharpen changes skip resampling.
	 */
	int[] m_ResultBuffer;
	int[] m_ClearBufferRe;
	short[] m_ClearBufferShort;
	/**
	 * Unsharpened copy of m_ResultBuffer. m_LastSharpen is the sharpen level last applied to
	 * m_ResultBuffer.
	 */
	int[] m_SharpenBuffer;
	int m_LastSharpen;
	
	/**
	 * Until a controller event narrows the range, the panel covers the whole volume height: m_MinZ
	 * is 0, and m_Height and m_MaxZ equal getSizeZ.
	 */
	public SectionalTMJPanel(CubeOrientation orientation, AbstractUI ui, ActionController a, ImageController s, Color c, int pos, String key) {
		super(a, s, key, ui, pos, orientation, false);
		m_ActionController = a;
		m_Color = c;
		
		// The key prefix picks the line colours and the rotation axis for this view.
		if (key.startsWith("P")) {
			m_CrossColor = CubeOrientation.SAGITTAL;
			m_SecondaryCrossColor = CubeOrientation.SECONDARY_SAGITTAL;
			m_MovementDir = CubeOrientation.DIR_Y;
		}
		else {
			m_CrossColor = CubeOrientation.PANORAMA;
			m_SecondaryCrossColor = CubeOrientation.SECONDARY_PANORAMA;
			m_MovementDir = CubeOrientation.DIR_X;
		}
		
		// The "left-right-swapped" views
		if (key.equals("CR") || key.equals("CL"))
			m_Mirrored = true;
		else
			m_Mirrored = false;
		
		m_MinZ = 0;
		m_MaxZ = m_ImageController.getSizeZ();
		
		m_Height = m_MaxZ;
	}
	
	/**
	 * Highlights this panel's section through the controller, but only once a section exists.
	 */
	public void handleMouseEntering() {
		m_MouseOn = true;
		if (!m_Blank)
			m_ActionController.setHighlightedIndex(m_Slice, m_ModuleKey);
	}
	
	/**
	 * Clears the highlight with index -1 and repaints so the HU readout disappears.
	 */
	public void handleMouseExiting() {
		m_MouseOn = false;
		if (!m_Blank) {
			m_Painter.repaint();
			m_ActionController.setHighlightedIndex(-1, m_ModuleKey);
		}
	}
	
	/**
	 * For showing/finding out HU value.
	 */
	public void handleMouseMove(UserActionAdapter adapter) {
		if (m_Blank)
			return;
		
		Point pnt = adapter.getPoint();
		// Screen to image pixel: subtract the draw offset, then divide by the scale. For example,
		// with offset 20 and scale 2, screen x 120 gives pixel 50.
		int x = ((int)((pnt.x - m_Xoffset) / m_ScaleFactor));
		int y = ((int)((pnt.y - m_Yoffset) / m_ScaleFactor));
		if (m_MouseOn) {
			// The y test is the same as 0 <= y < m_MaxZ - m_MinZ. Because m_RotCorner already sits
			// at row m_MinZ, y is used unshifted below.
			if (x >= 0 && x < m_Width && (y+m_MinZ) >= m_MinZ && (y+m_MinZ) < m_MaxZ) {
				// x and y are in image space; the range check accounts for m_MinZ.
				Vec3 r = new Vec3(m_RotCorner).add(m_RotUnitWidth.scale(x)).add(m_RotUnitHeight.scale(y));
				Point3d p = new Point3d(r.x, r.y, r.z);
				// The HU readout is painted by paintCursors while the mouse is over the panel.
				m_HU = m_ImageController.getHU3x3(p, CubeOrientation.DIR_Z);
			}
			else m_HU = -1000;
			m_Painter.repaint();
		}
	}
	
	
	/**
	 * Dispatches on m_CurrentActionMode. Mode 1 rotates or pans, 4 draws lengths, 3 angles, 5 and
	 * 6 text, 7 and 8 ROIs, and any other mode selects objects. Returns true when the press was
	 * consumed.
	 */
	public boolean handleMousePress(UserActionAdapter adapter) {
		if (m_Blank)
			return false;
		
		boolean done = false;
		m_LastMousePoint = adapter.getPoint();
		
		Point pnt = adapter.getPoint();
		// Rounds to the nearest image pixel, and adds m_MinZ so stored points use volume rows.
		// This matches the range checked by pointInsideImage. Drag points are truncated instead.
		pnt.x = ((int)((pnt.x - m_Xoffset) / m_ScaleFactor + 0.5));
		pnt.y = ((int)((pnt.y - m_Yoffset) / m_ScaleFactor + 0.5)) + m_MinZ;

		// In mode 1 the press only sets the cursor and remembers the start point. handleMouseDrag
		// does the rotation or panning, so done stays false.
		if (m_CurrentActionMode == 1) {
			if (adapter.isRightDown()) {
				if (rotateCursor != null)
					m_Painter.setCursor(rotateCursor);
				m_LastMousePoint = adapter.getPoint();
			}
			else if (adapter.isLeftDown() && handCursor != null)
				m_Painter.setCursor(handCursor);
		}
		else if (m_CurrentActionMode == 4) {
			if (m_MeasuringOn) {
				// A right click or double click ends a polyline length and stores it with the
				// controller.
				if (adapter.isRightDown() || adapter.getClickCount() > 1) {
					m_ActionController.storeLength(m_CubeContainer.getUIKey());
					m_MeasuringOn = false;
					done = true;
				}
				else if (m_CurrentLength != null && pointInsideImage(pnt)) {
					m_CurrentLength.addPoint(pnt, m_Mirrored?-1:1, 1);
					done = true;
				}
			}
			else if (adapter.isLeftDown() && pointInsideImage(pnt)) {
				// The controller creates and registers the length for this section.
				// setDataDimensions must run before the first point is added.
				m_CurrentLength = m_ActionController.newLength(m_ModuleKey, m_Slice, m_PolyLength);
				
				m_CurrentLength.setDataDimensions(m_Width, m_Height, m_MinZ);
				m_CurrentLength.addPoint(pnt, m_Mirrored?-1:1, 1);
				m_Lengths.add(m_CurrentLength);
				m_MeasuringOn = true;
				done = true;
			}
			m_Painter.repaint();
		}
		else if (m_CurrentActionMode == 3) {
			// While measuring, each press adds a vertex. Completion is checked on release through
			// done().
			if (m_MeasuringOn && pointInsideImage(pnt)) {
				m_CurrentAngle.addPoint(pnt, m_Mirrored?-1:1, 1);
				done = true;
			}
			else if (adapter.isLeftDown() && pointInsideImage(pnt)) {
				m_CurrentAngle = m_ActionController.newAngle(m_ModuleKey, m_Slice);

				m_CurrentAngle.setDataDimensions(m_Width, m_Height, m_MinZ);
				m_CurrentAngle.addPoint(pnt, m_Mirrored?-1:1, 1);
				m_Angles.add(m_CurrentAngle);
				m_MeasuringOn = true;
				done = true;
			}
			m_Painter.repaint();
		}
		else if (m_CurrentActionMode == 5 || m_CurrentActionMode == 6) {
			if (pointInsideImage(pnt)) {
				Object[] values = null;
				{
					String toPoint = new String();
					// No choices and an empty start text. Cancelling (null) or entering only
					// spaces creates nothing, but the press is still consumed.
					String inputValue = (String)JOptionPane.showInputDialog(m_Painter, null, ImagingLabels.L_AnnotationText, JOptionPane.INFORMATION_MESSAGE, null, values,toPoint);
					if (inputValue != null && !inputValue.trim().equals("")) {
						// The text type follows the mode (5 or 6), and storeText gets true for
						// mode 5.
						m_CurrentText = m_ActionController.newText(m_ModuleKey, m_Slice, (m_CurrentActionMode == 5) ? 5 : 6);

						m_CurrentText.setValue(inputValue);
						m_CurrentText.setDataDimensions(m_Width, m_Height, m_MinZ);
						m_CurrentText.addPoint(pnt, m_Mirrored?-1:1, 1);
						m_ActionController.storeText(m_ModuleKey, m_CurrentActionMode == 5);
					}
				}
				done = true;
				m_Painter.repaint();
			}
		}
		else if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
			if (pointInsideImage(pnt)) {
				// Later presses extend the ROI in progress. The first press inside the image
				// starts a new one.
				if (m_MeasuringOn && m_CurrentROI != null) {
					m_CurrentROI.addPoint(pnt, m_Mirrored?-1:1, 1);
					done = true;
				}
				else {
					m_CurrentROI = m_ActionController.new2DROI(m_ModuleKey, m_Slice, (m_CurrentActionMode == 7) ? 7 : 8);

					m_CurrentROI.setDataDimensions(m_Width, m_Height, m_MinZ);
					m_CurrentROI.addPoint(pnt, m_Mirrored?-1:1, 1);
					m_2DROIs.add(m_CurrentROI);
					m_MeasuringOn = true;
					done = true;
				}
				m_Painter.repaint();
			}
		}
		else {
			// Selection works in offset-relative screen pixels, not divided by the scale.
			// contains() is given the scale instead.
			Point location = adapter.getPoint();
			location.x -= m_Xoffset;
			location.y -= m_Yoffset;
			// A double click on the attached object detaches it and opens its edit dialog.
			if (m_AttachedObject != null && m_AttachedObject.contains(location, m_ScaleFactor, 0) && adapter.getClickCount() > 1) {
				m_AttachedObject.setAttached(false);
				m_Painter.repaint();
				openDialog(adapter.isRightDown());
				done = true;
			}
			else {
				// A right click on an activated object runs the colour change action.
				if (adapter.isRightDown() && m_AttachedObject != null && m_AttachedObject.activated()) {
					colorChangeAction(m_ActionController);
					done = true;
				}
				else {
					// Shift is passed on to activateObject, which sets m_Attached when an object
					// was hit.
					activateObject(location, adapter.isShiftDown());
					if (m_Attached) {
						m_Painter.setCursor(crossHairCursor);
						done = true;
					}
				}
				m_Painter.repaint();
			}
		}
		return done;
	}
	
	/**
	 * Only text annotations (types 5 and 6) have a dialog. Cancelling keeps the old text, while an
	 * empty answer is accepted and stored.
	 */
	public void openDialog(boolean mouseRight) {
		int type = m_AttachedObject.getType();
		if (type == 6 || type == 5) {
			Object[] values = null;
			String value = ((Text2D)m_AttachedObject).getValue();
			String inputValue = (String)JOptionPane.showInputDialog(m_Painter, null, ImagingLabels.L_AnnotationText, JOptionPane.INFORMATION_MESSAGE, null, values, value);
			if (inputValue != null) {
				((Text2D)m_AttachedObject).setValue(inputValue);
				m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D)m_AttachedObject);
			}
		}
	}


	/**
	 * Collects the models hit at the location and lets findTarget choose one of them, taking the
	 * current attached object and the modifier into account. That model is activated and attached,
	 * and the other hits are deactivated. With no hit, the controller's current region ROI is
	 * reset to -1. Types 11 and 12 pass on their annotation number.
	 */
	public void activateObject(Point location, boolean control) {
		Model2D active = null;
		Vector models = gatherHitObjects(location, m_ScaleFactor, m_MinZ, m_Mirrored?-1:1, 1, false);
		if (models.size() > 0) {
			int index = findTarget(m_AttachedObject, models, control);

			for (int i = 0; i < models.size(); i++) {
				Model2D model = (Model2D)models.get(i);
				if (i == index) {
					model.setActivated(true);
					m_AttachedObject = model;
					active = model;
					m_Attached = true;

					if (model.isROI3D()) {
						m_ActionController.repaintROI3D(Constant3D.getUIKey(m_ModuleKey));
					}
				}
				else
					model.setActivated(false);
			}
		}
		if (active == null) {
			m_ActionController.setCurrentRegionROI(Constant3D.getUIKey(m_ModuleKey), -1);
		}
		else if (active.getType() == 11 || active.getType() == 12) {
			m_ActionController.setCurrentRegionROI(Constant3D.getUIKey(m_ModuleKey), active.getAnnotationNumber());
		}
		
		m_CubeContainer.setCurrentModel2D(active);
		m_Painter.repaint();
	}

	
	/**
	 * The tool popup appears only when no object is attached and popups are allowed. The point is
	 * converted to screen coordinates for the container.
	 */
	public void handlePopUp(MouseEvent e) {
		if (m_Blank)
			return;
		if (!m_Attached) {
			if (m_AllowToolPop) {
				Point point = e.getPoint();
				SwingUtilities.convertPointToScreen(point, m_Painter);
				m_CubeContainer.showPopup(point, this);
			}
		}
	}
	
		
	public boolean handleMouseDrag (UserActionAdapter adapter) {
		if (m_Blank)
			return false;
		
		boolean done = false;
		if (m_CurrentActionMode == 1) {
			if (adapter.isRightDown()) {
				// The rotation is the change in angle of the pointer around the panel centre since
				// the last drag event.
				double a = getAngle(m_LastMousePoint);
				double angle = getAngle(adapter.getPoint()) - a;
				// Brings the change into the range -π to π. For example, going from 170° to -170°
				// gives -340°, which becomes 20°, so crossing the ±180° line does not cause a
				// jump.
				while (angle > 2 * Math.PI)
					angle -= 2 * Math.PI;
				while (angle < -2 * Math.PI)
					angle += 2 * Math.PI;
				if (angle > Math.PI)
					angle = angle - 2 * Math.PI;
				if (angle < -Math.PI)
					angle = angle + 2 * Math.PI;
				
				// Mirrored views negate the angle so the image turns the way the pointer moves.
				if (m_Mirrored)
					angle = -1.0 * angle;
				
				m_Orientation.rotate(m_MovementDir, angle, true);
				m_Orientation.cubeExplored(true);
				
				// Updating the reference point makes each drag event apply only its own small
				// step.
				m_LastMousePoint = adapter.getPoint();
				done = true;
			}
			else if (adapter.isLeftDown()) { 
				// Pans by the screen delta along the rotated unit vectors.
				int dx = (adapter.getPoint().x - m_LastMousePoint.x);
				int dy = (adapter.getPoint().y - m_LastMousePoint.y);
				if (dx != 0 || dy != 0) {
					// Signs are manipulated here to make the movement feel natural for the user
					if (m_Mirrored)
						dx = -1 * dx;
					
					m_Orientation.translate(m_RotUnitWidth, m_RotUnitHeight, dx, dy, true);

					m_Orientation.cubeExplored(true);
				}
				m_LastMousePoint = adapter.getPoint();
				done = true;
			}
		}
		else {
			Point pnt = adapter.getPoint();
			// Truncated, unlike the rounding on press, and shifted by m_MinZ into volume rows.
			pnt.x = ((int)((pnt.x - m_Xoffset) / m_ScaleFactor));
			pnt.y = ((int)((pnt.y - m_Yoffset) / m_ScaleFactor)) + m_MinZ;
			// Drags outside the image are consumed without changing anything.
			if (!pointInsideImage(pnt))
				return true;
			if (m_CurrentActionMode == 4) {
				if (m_CurrentLength != null) {
					m_CurrentLength.replaceLastPnt(pnt, m_Mirrored?-1:1, 1);
					m_Painter.repaint();
					done = true;
				}
			}
			else if (m_CurrentActionMode == 3) {
				if (m_CurrentAngle != null) {
					m_CurrentAngle.replaceLastPnt(pnt, m_Mirrored?-1:1, 1);
					m_Painter.repaint();
					done = true;
				}
			}
			else if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
				if (m_CurrentROI != null) {
					m_CurrentROI.replaceLastPnt(pnt, m_Mirrored?-1:1, 1);
					m_Painter.repaint();
					done = true;
				}
			}
			else if (m_Attached) {
				// Each of these types is moved through the Length2D move call.
				int type = m_AttachedObject.getType();
				if (type == 3
						|| type == 4
						|| type == 6
						|| type == 5
						|| type == 7
						|| type == 8) {
					((Length2D)m_AttachedObject).move(pnt, m_Mirrored?-1:1, 1);
					m_Painter.repaint();
					done = true;
				}
			}
		}
		return done;
	}
		
	/**
	 * Ends navigation or a drag of an attached object, or completes a measurement, depending on
	 * the mode.
	 */
	public void handleMouseRelease(UserActionAdapter adapter) {
		if (m_Blank)
			return;
		
		if (m_CurrentActionMode == 1) {
			// Reports the finished turn through cubeTurned.
			m_Orientation.cubeTurned(true);
			m_Painter.setCursor(DEFAULT_CURSOR);
		}
		else if (m_Attached) {
			// Only a moved object is saved through the controller, with the update call matching
			// its type.
			if (m_AttachedObject.moved()) {
				int type = m_AttachedObject.getType();
				if (type == 3) {
					m_ActionController.updateLength(m_CubeContainer.getUIKey(), (Length2D)m_AttachedObject);
					m_AttachedObject.setAttached(false);
				}
				else if (type == 4) {
					m_ActionController.updateAngle(m_CubeContainer.getUIKey(), (Angle2D)m_AttachedObject);
					m_AttachedObject.setAttached(false);
				}
				else if (type == 5 || type == 6) {
					m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D)m_AttachedObject);
					m_AttachedObject.setAttached(false);
				}
				else if (type == 7 || type == 8)
				{
					// ROI statistics are recomputed unless getMovement() returns 2.
					if (m_AttachedObject.getMovement() != 2) {
						calculateHUStatistics((ROI2D)m_AttachedObject);
					}
					m_ActionController.updateROI(m_CubeContainer.getUIKey(), (ROI2D)m_AttachedObject);
				}
			}
			else {
				m_AttachedObject.setAttached(false);
				m_Painter.repaint();
			}
			m_Painter.setCursor(DEFAULT_CURSOR);
			m_Attached = false;
		}
		else if (m_CurrentActionMode == 3) {
			if (m_CurrentAngle != null) {
				if (m_CurrentAngle.done()) {
					m_ActionController.storeAngle(m_CubeContainer.getUIKey());
					m_MeasuringOn = false;
					m_Painter.repaint();
				}
			}
		}
		else if (m_CurrentActionMode == 4 && !m_PolyLength) {
			if (m_CurrentLength != null) {
				// A plain (non-poly) length is stored as soon as it has its two control points.
				if (m_CurrentLength.getCtrlCnt() == 2) {
					m_ActionController.storeLength(m_CubeContainer.getUIKey());
					m_MeasuringOn = false;
				}
			}
		}
		else if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
			if (m_CurrentROI != null) {
				if (m_CurrentROI.done()) {
					// Statistics are computed before storeROI so the stored ROI carries them.
					calculateHUStatistics(m_CurrentROI);
					m_ActionController.storeROI(m_CubeContainer.getUIKey(), m_CurrentActionMode == 7);
					m_MeasuringOn = false;
				}
			}
		}
	}
	
	/**
	 * Handles each slice event kind. When the panel is not in generation state, most branches only
	 * set m_SliceGenerationNeeded, and a later REGENERATE event then runs generate. Lengths in mm
	 * are divided by the pixel size to get pixels.
	 */
	public void sliceChangePerformed(SliceChangeEvent e) {
		super.sliceChangePerformed(e);
		
		int id = e.getID();
		boolean adjusting = e.getChangeState();
		
		if (id == SliceChangeEvent.REGENERATE) {
			// REGENERATE acts only when a change was deferred earlier.
			if (isGenerationState() && m_SliceGenerationNeeded)
				generate(e.getSource());
		}
		else if (id == SliceChangeEvent.TMJ_SECTIONAL_SYSTEM_CHANGE) {
			String key = e.getKey();
			// An empty key applies to all modules. Events that are still adjusting are ignored.
			if ((key.isEmpty() || m_ModuleKey.equals(key)) && !adjusting) {
				if (isGenerationState()) {
					SliceControllerTMJ sc = (SliceControllerTMJ)e.getSource();
							
					m_RotSections = sc.getRotatedSections(true, m_ModuleKey);
					m_Sections = sc.getSections(m_ModuleKey);
					m_PixelSize_mm = sc.getPixelSize();

					m_MinZ = sc.getDataRangeMin();
					m_MaxZ = sc.getDataRangeMax();
					
					m_DWidth = sc.getSectionWidth(m_ModuleKey);
					m_Width = (int)(m_DWidth + 0.5);
					
					m_Thickness = sc.getThickness(m_ModuleKey);
					// For example, 1.0 mm at 0.25 mm per pixel gives a section spacing of 4
					// pixels.
					m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
					
					m_CurrentCross = (int)(sc.getCurrentCrossingSection(m_ModuleKey) + 0.5);
					m_CrossDistance = sc.getCrossingSectionDistance(m_ModuleKey) / m_PixelSize_mm;
					
					// setSlice reads m_RotSections, and its handleSection call reads m_Width and
					// m_MinZ, so all of these must be refreshed first.
					setSlice((int)(sc.getCurrentSlice(m_ModuleKey) + 0.5), m_Distance);
					
					m_ZoomFactor = 1;
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
					setScale();
					// Clearing m_N2d makes paintNerves project the nerves onto the new section.
					m_N2d = null;
					// Forces the next image build to resample the volume.
					m_OldDataInvalid = true;
					regenerate(true);
				}
				else
					m_SliceGenerationNeeded = true;
			}

		}
		else if (id == SliceChangeEvent.TMJ_SECTIONAL_FOCUS_CHANGE) {
			SliceControllerTMJ sc = (SliceControllerTMJ) e.getSource();
			String key = e.getKey();
			// Events for this module regenerate the section. Events for other modules only move
			// the crossing line.
			if (m_ModuleKey.equals(key)) {
				if (isGenerationState()) {
					m_Thickness = sc.getThickness(m_ModuleKey);
					m_PixelSize_mm = sc.getPixelSize();
					m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
					m_CurrentCross = (int)(sc.getCurrentCrossingSection(m_ModuleKey) + 0.5);
					setSlice((int)(sc.getCurrentSlice(m_ModuleKey) + 0.5), m_Distance);
					m_N2d = null;
					m_OldDataInvalid = true;
					regenerate(true);
				}
				else
					m_SliceGenerationNeeded = true;
			}
			else {
				m_CurrentCross = (int)(sc.getCurrentCrossingSection(m_ModuleKey) + 0.5);
				
				m_Painter.repaint();
			}
		}
		else if (id == SliceChangeEvent.THICKNESS_CHANGE) {
			// Events for other modules are ignored. Adjusting events are not even deferred.
			if (!m_ModuleKey.equals(e.getKey()))
				return;
			SliceControllerTMJ sc = (SliceControllerTMJ)e.getSource();
			if (!adjusting) {
				if (isGenerationState() && e.forThisListener(m_Position, m_ModuleKey)) {
					m_Thickness = sc.getThickness(m_ModuleKey);
					m_ZoomFactor = 1;
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
					setScale();
					m_OldDataInvalid = true;
					regenerate(true);
				}
				else
					m_SliceGenerationNeeded = true;
			}
		}
		else if ((id == SliceChangeEvent.CUBE_CLEARED || id == SliceChangeEvent.DEFAULT_STATE) && e.getCubeId() == 0) {
			m_Image = null;
			m_RotUnitHeight = new Vec3();
			m_RotUnitWidth = new Vec3();
			m_RotCorner = new Vec3();
			m_RotNormal = new Vec3();
			m_I2d = null;
			m_N2d= null;
			m_Painter.repaint();
		}
		else if (id == SliceChangeEvent.FOCUS_CHANGE) {
			if (Constant3D.axialOfThisModule(e.getKey(), m_ModuleKey)) {
				if (isGenerationState()) {
					SliceControllerTMJ sc = (SliceControllerTMJ)e.getSource();
					// Repaints only when the axial row actually changed. The row is kept relative
					// to m_MinZ.
					if (m_AxialSlice != (int) sc.getCurrentSlice("TA") - m_MinZ) {
						m_AxialSlice = (int) sc.getCurrentSlice("TA") - m_MinZ;
						m_PixelSize_mm = sc.getPixelSize();
						m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
						m_Painter.repaint();
					}
				}
				else
					m_SliceGenerationNeeded = true;
			}
		}
		else if (id == SliceChangeEvent.CUBE_RANGE_CHANGED) {
			if (isGenerationState()) {
				SliceControllerTMJ sc = (SliceControllerTMJ)e.getSource();
				
				m_MinZ = sc.getDataRangeMin();
				m_MaxZ = sc.getDataRangeMax();
				m_Height = m_MaxZ - m_MinZ;
				m_PixelSize_mm = sc.getPixelSize();
				m_AxialSlice = (int) sc.getCurrentSlice("TA") - m_MinZ;
				m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;

				// m_Slice is unchanged, but a new m_MinZ moves the corner, so handleSection is
				// called directly.
				handleSection();
				m_ZoomFactor = 1;
				m_WheelZoomCenterX = -1;
				m_WheelZoomCenterY = -1;
				setScale();
				m_OldDataInvalid = true;
				
				regenerate(true);
			}
			else
				m_SliceGenerationNeeded = true;
		}
		else if (id == SliceChangeEvent.CUBE_TURNED) {
			if (isGenerationState()) {
				SliceControllerTMJ sc = (SliceControllerTMJ)e.getSource();
				m_RotSections = sc.getRotatedSections(true, m_ModuleKey);
				m_Sections = sc.getSections(m_ModuleKey);
				m_DWidth = sc.getSectionWidth(m_ModuleKey);
				m_Width = (int)(m_DWidth + 0.5);
				m_Thickness = sc.getThickness(m_ModuleKey);
				// The pixel size is not re-read here, so the last value read is used.
				m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
				setSlice((int)(sc.getCurrentSlice(m_ModuleKey) + 0.5), m_Distance);
				m_CrossDistance = sc.getCrossingSectionDistance(m_ModuleKey) / m_PixelSize_mm;
				m_ZoomFactor = 1;
				m_WheelZoomCenterX = -1;
				m_WheelZoomCenterY = -1;
				setScale();
				m_N2d = null;
				m_OldDataInvalid = true;
				
				regenerate(true);
			}
			else
				m_SliceGenerationNeeded = true;
		}
		else if (id == SliceChangeEvent.CUBE_CHANGED) {
			if (isGenerationState()) {
				SliceControllerTMJ sc = (SliceControllerTMJ)e.getSource();
				
				m_MinZ = sc.getDataRangeMin();
				m_MaxZ = sc.getDataRangeMax();
				m_Height = m_MaxZ - m_MinZ;
				m_PixelSize_mm = sc.getPixelSize();
				m_AxialSlice = (int) sc.getCurrentSlice("TA") - m_MinZ;
				m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
				
				m_RotSections = sc.getRotatedSections(true, m_ModuleKey);
				m_Sections = sc.getSections(m_ModuleKey);
				m_DWidth = sc.getSectionWidth(m_ModuleKey);
				m_Width = (int)(m_DWidth + 0.5);
				m_Thickness = sc.getThickness(m_ModuleKey);
				m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
				
				setSlice((int)(sc.getCurrentSlice(m_ModuleKey) + 0.5), m_Distance);
				m_CrossDistance = sc.getCrossingSectionDistance(m_ModuleKey) / m_PixelSize_mm;
				
				m_ZoomFactor = 1;
				m_WheelZoomCenterX = -1;
				m_WheelZoomCenterY = -1;
				setScale();
				// A changed cube also drops the implant projection.
				m_I2d = null;
				m_N2d = null;
				m_OldDataInvalid = true;
				
				regenerate(true);
			}
			else
				m_SliceGenerationNeeded = true;
		}
		else if (id == SliceChangeEvent.CUBE_EXPLORED) {
			// Only the panel under the mouse, or the one at position 0, handles exploration. The
			// annotations are cleared before the new orientation is built.
			if (m_MouseOn || m_Position == 0) {
				if (isGenerationState()) {
					clearAnnotations();

					SliceControllerTMJ sc = (SliceControllerTMJ)e.getSource();
					m_RotSections = sc.getRotatedSections(true, m_ModuleKey);
					m_Sections = sc.getSections(m_ModuleKey);
					m_MinZ = sc.getDataRangeMin();
					m_MaxZ = sc.getDataRangeMax();
					m_DWidth = sc.getSectionWidth(m_ModuleKey);
					m_Width = (int)(m_DWidth + 0.5);
					m_Thickness = sc.getThickness(m_ModuleKey);
					m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
					setSlice((int)(sc.getCurrentSlice(m_ModuleKey) + 0.5), m_Distance);
					m_CrossDistance = sc.getCrossingSectionDistance(m_ModuleKey) / m_PixelSize_mm;
					m_ZoomFactor = 1;
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
					setScale();
					m_OldDataInvalid = true;
					
					regenerate(true);
				}
				else
					m_SliceGenerationNeeded = true;
			}
		}
		else if (id == SliceChangeEvent.LOOKUP_TABLE_CHANGE) {
			if (isGenerationState())
				regenerate(true, true);
			else
				m_SliceGenerationNeeded = true;
		}
		else if (id == SliceChangeEvent.PANEL_RESIZED) {
			if (isGenerationState()) {
				// setScale recomputes the offsets in any case. A new image is built only when the
				// scale changed.
				if (setScale())
					regenerate(true);
				else
					m_Painter.repaint();
			}
			else
				m_SliceGenerationNeeded = true;
		}
		else if (id == SliceChangeEvent.GRID_CHANGE) {
			SliceControllerTMJ sc = (SliceControllerTMJ)e.getSource();
			String key = e.getKey();
			if (m_ModuleKey.equals(key)) {
				// setSlice applies the new focus and panel count to m_Slice. regenerate is then
				// called without the stored buffer, so it resamples.
				if (isGenerationState()) {
					SliceView sv = ((SliceControllerTMJ)e.getSource()).getSliceView(key);
					m_Focus = sv.getGridFocus();
					m_VisibleCnt = sv.getGridPanelCnt();
					m_ZoomFactor = 1;
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
					setScale();
					setSlice((int) (sc.getCurrentSlice(m_ModuleKey) + 0.5), m_Distance);
					regenerate(true, false);
				}
				else
					m_SliceGenerationNeeded = true;
			}
			else {
				// This concerns vertical scrolling
				SliceView g = sc.getCrossingPanelGrid(m_ModuleKey);
				int count= g.getGridPanelCnt();
				if (count != m_VisibleCrossCnt) {
					m_VisibleCrossCnt = count;
					m_FocusCross = g.getGridFocus();
					if (isGenerationState())
						m_Painter.repaint();
				}
			}
		}
		else if (id == SliceChangeEvent.DISTANCE_CHANGE && Constant3D.axialOfThisModule(e.getKey(), m_ModuleKey)) {
			m_AxialDistance = ((SliceControllerTMJ)e.getSource()).getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
			if (isGenerationState())
				m_Painter.repaint();
		}
		else if (id == SliceChangeEvent.TMJ_SECTIONAL_DISTANCE_CHANGE) {
			SliceControllerTMJ sc = (SliceControllerTMJ)e.getSource();
			String key = e.getKey();
			if (!adjusting) {
				// The own module's spacing moves the section. Another module's spacing only moves
				// the crossing lines.
				if (key.equals(m_ModuleKey)) {
					if (isGenerationState()) {					
						m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
						setSlice((int)(sc.getCurrentSlice(m_ModuleKey) + 0.5), m_Distance);
						setScale();
						m_N2d = null;
						m_OldDataInvalid = true;
						regenerate(true);
					}
					else
						m_SliceGenerationNeeded = true;
				}
				else {
					m_CrossDistance = sc.getCrossingSectionDistance(m_ModuleKey) / m_PixelSize_mm;
					m_Painter.repaint();
				}
			}
		}
	}

	/**
	 * Refreshes projections of implants, surface models and nerves onto the current section. Each
	 * refresh needs m_Sections and m_Slice >= 0. When the panel is not in generation state,
	 * m_ModelGenerationNeeded is set, and a later event 28 for this module's UI key catches up.
	 */
	public void modelChangePerformed(ModelChangeEvent e) {
		int id = e.getID();
		e.getState();
		
		if (id == 28) {
			String key = e.getModuleKey();
			// Event 28 clears the deferred flag whether or not it acted. It is the only caller
			// that passes true as the last projection argument.
			if (isGenerationState() && m_ModelGenerationNeeded && key.equals(Constant3D.getUIKey(m_ModuleKey))
					&& m_Sections != null && m_Slice >= 0) {
				PlanController pc = (PlanController) e.getSource();
				m_I2d = pc.getCrossSecImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored, m_ModuleKey, true);
				m_SI2d = pc.getCrossSecSTLImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored, m_ModuleKey, true);
				m_Painter.repaint();
				m_ModelGenerationNeeded = false;
			}
			else
				m_ModelGenerationNeeded = false;
		}
		
		if (id == 6) {
			// Nerve projections are rebuilt lazily when painted.
			m_Nerves = ((PlanController) e.getSource()).getNerves();
			m_N2d = null;
			if (isGenerationState())
				m_Painter.repaint();
		}

		else if (id == 1) {
			if (isGenerationState()) {
				if (m_Sections != null && m_Slice >= 0) {
					PlanController pc = (PlanController) e.getSource();
					m_I2d = pc.getCrossSecImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored, m_ModuleKey, false);
					m_Painter.repaint();
				}
			}
			else
				m_ModelGenerationNeeded = true;
		}
		else if (id == 10) {
			if (isGenerationState()) {
				if (m_Sections != null && m_Slice >= 0) {
					PlanController pc = (PlanController) e.getSource();
					m_SI2d = pc.getCrossSecSTLImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored, m_ModuleKey, false);
					m_Painter.repaint();
				}
			}
			else
				m_ModelGenerationNeeded = true;
		}
		
		else if (id == 9) {
			if (isGenerationState()) {
				String key = ((ModelChangeEvent3D)e).getModuleKey();
				if (m_Sections != null && m_Slice >= 0) {
					// Event 9 also applies when its key is "TC".
					if (key.equals(Constant3D.getUIKey(m_ModuleKey)) || key.equals("TC")) {
						PlanController pc = (PlanController) e.getSource();
						m_I2d = pc.getCrossSecImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored, m_ModuleKey, false);
						m_SI2d = pc.getCrossSecSTLImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored, m_ModuleKey, false);
						m_Painter.repaint();
					}
				}
			}
			else
				m_ModelGenerationNeeded = true;
		}
		else if (id == 30 || id == 31) {
			if (isGenerationState()) {
				if (m_Sections != null && m_Slice >= 0) {
					m_SI2d = ((PlanController) e.getSource()).getCrossSecSTLImplantProjection(m_Slice, m_Sections.get(m_Slice), m_MinZ, m_MaxZ, m_Width, m_Mirrored, m_ModuleKey, false);
					m_Painter.repaint();
				}
			}
			else
				m_ModelGenerationNeeded = true;
		}
	}


	/**
	 * Reloads this section's lengths, angles, texts and ROIs from the AnnotationController.
	 * REGENERATE reloads all four when an update was deferred. Other events only concern this
	 * module's key and reload just the affected list, or defer when the panel is not in generation
	 * state.
	 */
	public void annotationChangePerformed(AnnotationChangeEvent e) {
		AnnotationController ac = (AnnotationController)e.getSource();
		
		String key = e.getModuleKey();
		int id = e.getID();
		if (id == AnnotationChangeEvent.REGENERATE) {
			if (isGenerationState() && m_AnnoGenerationNeeded) {
				m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
				m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
				m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
				m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
				m_Painter.repaint();
			}
		}
		else if (key.equals(m_ModuleKey)) {
			if (id == AnnotationChangeEvent.VIEWPOINT_CHANGED || id == AnnotationChangeEvent.MODEL_CHANGED) {
				if (isGenerationState()) {
					m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
					m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
					m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
					m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
					
					Model2D active = ac.getActivatedAnnotation();
					m_CubeContainer.setCurrentModel2D(active);
				}
				else
					m_AnnoGenerationNeeded = true;
			}
			else if (id == AnnotationChangeEvent.LEGTH_MODEL_CHANGED) {
				if (isGenerationState()) {
					m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
				}
				else
					m_AnnoGenerationNeeded = true;
				
			}
			else if (id == AnnotationChangeEvent.ANGLE_MODEL_CHANGED) {
				if (isGenerationState()) {
					m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
				}
				else
					m_AnnoGenerationNeeded = true;
			}
			else if (id == AnnotationChangeEvent.TEXT_MODEL_CHANGED) {
				if (isGenerationState()) {
					m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
				}
				else
					m_AnnoGenerationNeeded = true;
			}
			else if (id == AnnotationChangeEvent.ROI_MODEL_CHANGED) {
				if (isGenerationState()) {
					m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
				}
				else
					m_AnnoGenerationNeeded = true;
			}
			else if (id == AnnotationChangeEvent.ANGLE_INTERRUPTED) {
				// An interrupted angle or length ends the measuring state before the list is
				// reloaded.
				m_MeasuringOn = false;
				if (isGenerationState()) {
					m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
				}
				else
					m_AnnoGenerationNeeded = true;
			}
			else if (id == AnnotationChangeEvent.LEGTH_INTERRUPTED) {
				m_MeasuringOn = false;
				if (isGenerationState()) {
					m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
				}
				else
					m_AnnoGenerationNeeded = true;
			}
			if (isGenerationState())
				m_Painter.repaint();
		}
	}
	
	/**
	 * Applies mode and display-switch events. The crossing-line switches are split by key prefix:
	 * PA events affect C views, and SECTION events affect P views.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent e) {
		super.actionModeChangePerformed(e);
		
		int id = e.getID();
		boolean state = e.on();
		if (id == ActionModeChangeEvent.DEFAULT_STATE) {
			m_CurrentActionMode = 0;
			m_PreviousActionMode = m_CurrentActionMode;
			m_AttachedObject = null;
			m_Painter.setCursor(DEFAULT_CURSOR);
		}
		else if (id == ActionModeChangeEvent.DRAW_RIGHT_PA || id == ActionModeChangeEvent.DRAW_LEFT_PA) {
			m_CurrentActionMode = 0;
			// A null location with no shift deselects every object.
			activateObject(null, false);
			m_Painter.setCursor(DEFAULT_CURSOR);
			m_Painter.repaint();
		}
		else if (id == ActionModeChangeEvent.AXIAL_SHOW) {
			m_ShowAxial = state;
			m_Painter.repaint();
		}
		else if (id == ActionModeChangeEvent.ALL_AXIAL_SHOW) {
			m_ShowAllAxial = state;
			m_Painter.repaint();
		}
		else if (id == ActionModeChangeEvent.PA_SHOW) {
			if (m_ModuleKey.startsWith("C")) {
				m_ShowCross = state;
				m_Painter.repaint();
			}
		}
		else if (id == ActionModeChangeEvent.ALL_PA_SHOW) {
			if (m_ModuleKey.startsWith("C")) {
				m_ShowAllCross = state;
				m_Painter.repaint();
			}
		}
		else if (id == ActionModeChangeEvent.SECTION_SHOW) {
			if (m_ModuleKey.startsWith("P")) {
				m_ShowCross = state;
				m_Painter.repaint();
			}
		}
		else if (id == ActionModeChangeEvent.ALL_SECTIONS_SHOW) {
			if (m_ModuleKey.startsWith("P")) {
				m_ShowAllCross = state;
				m_Painter.repaint();
			}
		}
		else if (id == ActionModeChangeEvent.RULER_SHOW) {
			m_ShowRulers = state;
			m_Painter.repaint();
		}
		else if (id == ActionModeChangeEvent.RULER_SHOW_IN_MM) {
			m_ShowRulersInMM = state;
			m_Painter.repaint();
		}
		else if (id == ActionModeChangeEvent.NUMBER_SHOW) {
			m_ShowNumbers = state;
			m_Painter.repaint();
		}
		
		else if (id == ActionModeChangeEvent.ORDINAL_SECTION_LABELS) {
			m_OrdinalSectionLabels = state;
			m_Painter.repaint();
		}
		else if (id == ActionModeChangeEvent.FULL_PRINT) {
			// Full-range printing is handled only by the panel at position 0. Switching it on
			// forces generation state, and switching it off resets the print position.
			if (m_Position == 0) {
				if (state)
					m_GenerationState = true;
				else
					m_FullRangePosition = 0;
				m_FullRangePrint = state;
			}
			m_Painter.repaint();
		}
	}

	public void setLayerAdjMode() {
		// Every wheel listener is removed first, so exactly one wheel behaviour is active.
		MouseWheelListener listeners[] = m_Painter.getMouseWheelListeners();
		for (MouseWheelListener mwl:listeners)
			m_Painter.removeMouseWheelListener(mwl);

		// The listener is created once and reused. Scrolling toward the user (positive rotation)
		// moves one section back and the other way one forward, within 0 to getSliceCount() - 1.
		if (m_LayerMouseWheelListener == null)
			m_LayerMouseWheelListener = new MouseWheelListener () {
				public void mouseWheelMoved(MouseWheelEvent e) {
					if (e.getWheelRotation() > 0) {
						int f = (int)(m_FocusSlice - 1 + 0.5);
						if (f >= 0)
							m_ActionController.sliceChange(m_ModuleKey, f, false);
					}
					else {
						int f = (int)(m_FocusSlice + 1 + 0.5);
						if (f < getSliceCount())
							m_ActionController.sliceChange(m_ModuleKey, f, false);
					}
				}
			};

		m_MouseWheelListener = m_LayerMouseWheelListener;
		m_Painter.addMouseWheelListener(m_MouseWheelListener);
	}

	public void setZoomMode() {
		// Also clears all wheel listeners before installing the zoom listener, which is created
		// once and reused.
		MouseWheelListener listeners[] = m_Painter.getMouseWheelListeners();
		for (MouseWheelListener mwl:listeners)
			m_Painter.removeMouseWheelListener(mwl);

		if (m_ZoomMouseWheelListener == null) {
			m_ZoomMouseWheelListener = new MouseWheelListener () {
				public void mouseWheelMoved(MouseWheelEvent e) {
					Point pnt = e.getPoint();
					// The zoom centre is converted to image pixels and clamped into the image, so
					// setScale can keep that point still.
					m_WheelZoomCenterX = ((int)((pnt.x - m_Xoffset) / m_ScaleFactor));
					m_WheelZoomCenterY = ((int)((pnt.y - m_Yoffset) / m_ScaleFactor));

					if (m_WheelZoomCenterX < 0)
						m_WheelZoomCenterX = 0;
					if (m_WheelZoomCenterY < 0)
						m_WheelZoomCenterY = 0;
					if (m_WheelZoomCenterX > m_Width - 1)
						m_WheelZoomCenterX = m_Width - 1;
					if (m_WheelZoomCenterY > m_Height - 1)
						m_WheelZoomCenterY = m_Height - 1;
					double zoom;
					// Each notch multiplies the zoom by 0.95 or divides by it. For example, 1.0
					// becomes 0.95 or about 1.053.
					if (e.getWheelRotation() > 0)
						zoom = m_ZoomFactor * 0.95;
					else
						zoom = m_ZoomFactor / 0.95;
					// Zoom is only allowed strictly between 0.4 and 2. Ctrl sends it through the
					// controller for all views, otherwise only this panel zooms.
					if (zoom < 2 && zoom > 0.4) {
						if (e.isControlDown())
							m_ActionController.zoomChanged(m_ModuleKey, zoom, m_WheelZoomCenterX, m_WheelZoomCenterY);
						else
							setZoom(zoom);
					}
				}
			};
		}

		m_MouseWheelListener = m_ZoomMouseWheelListener;
		m_Painter.addMouseWheelListener(m_MouseWheelListener);
	}
		
	public void setZoom(double zoom) {
		m_ZoomFactor = zoom;
		// A new image is built only when the scale changed. The stored raw buffer is allowed, so
		// only the mapping reruns.
		if (setScale())
			regenerate(true, true);

	}
	
	public String getModuleKey() {
		return m_ModuleKey;
	}
	
	public void setSelected(boolean selected, boolean generationState) {
		m_Selected = selected;
		m_GenerationState = generationState;
	}

	/**
	 * Full reload of this panel's state from the controller. It returns early while the painter
	 * has no size, leaving m_SliceGenerationNeeded set so a later REGENERATE tries again.
	 */
	protected void generate(Object source) {
		if (m_Painter.getWidth() <= 0 || m_Painter.getHeight() <= 0)
			return;
		
		SliceControllerTMJ sc = (SliceControllerTMJ)source;
		
		m_MinZ = sc.getDataRangeMin();
		m_MaxZ = sc.getDataRangeMax();
		m_Height = m_MaxZ - m_MinZ;
		
		m_PixelSize_mm = sc.getPixelSize();
		m_AxialSlice = (int) sc.getCurrentSlice("TA") - m_MinZ;
		m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;

		m_ZoomFactor = 1;
		m_WheelZoomCenterX = -1;
		m_WheelZoomCenterY = -1;
		
		m_RotSections = sc.getRotatedSections(true, m_ModuleKey);
		m_Sections = sc.getSections(m_ModuleKey);

		m_PixelSize_mm = sc.getPixelSize();
		m_DWidth = sc.getSectionWidth(m_ModuleKey);
		m_Width = (int)(m_DWidth + 0.5);
		// Unlike the event handlers, this uses the thickness for this panel's grid position.
		m_Thickness = sc.getThickness(m_Position, m_ModuleKey);
		m_Distance = sc.getDistance(m_ModuleKey) / m_PixelSize_mm;
		m_CurrentCross = (int) (sc.getCurrentCrossingSection(m_ModuleKey) + 0.5);
		m_CrossDistance = sc.getCrossingSectionDistance(m_ModuleKey) / m_PixelSize_mm;
		SliceView sv = sc.getSliceView(m_ModuleKey);
		m_Focus = sv.getGridFocus();
		m_VisibleCnt = sv.getGridPanelCnt();

		// setSlice comes after the sections, width and grid values are loaded, and setScale after
		// m_Width and m_Height are set.
		setSlice((int)(sc.getCurrentSlice(m_ModuleKey) + 0.5), m_Distance);
		setScale();
		m_N2d = null;
		regenerate(true);
		m_SliceGenerationNeeded = false;
	}
	
	/**
	 * Fits the image inside the painter less BORDER on each side, times the zoom, and uses the
	 * smaller of the two axis scales. For example, take a 600×400 panel, zoom 1, BORDER as 10 and
	 * a 300×400 image. scale2 is 580/300 ≈ 1.93 and scale3 is 380/400 = 0.95, so 0.95 is used.
	 * Returns whether the scale changed.
	 */
	public boolean setScale() {
		boolean changed = false;
		double oldScale = m_ScaleFactor;

		Dimension size = m_Painter.getSize();
		double scale2 = (size.width * m_ZoomFactor - 2 * BORDER) / m_Width;
		double scale3 = (size.height * m_ZoomFactor - 2 * BORDER) / m_Height;
		if (scale2 >= scale3) {
			if (m_ScaleFactor != scale3) {
				m_ScaleFactor = scale3;
				changed = true;
			}
		}
		else {
			if (m_ScaleFactor != scale2) {
				m_ScaleFactor = scale2;
				changed = true;
			}
		}
		// With a zoom centre, the offset shifts by how far the centre pixel moved, which keeps it
		// under the pointer. An image smaller than the panel is centred instead.
		if (m_WheelZoomCenterX >= 0) {
			double w1 = m_WheelZoomCenterX * m_ScaleFactor - m_WheelZoomCenterX * oldScale;
			double h1 = m_WheelZoomCenterY * m_ScaleFactor - m_WheelZoomCenterY * oldScale;
			int pw = size.width - 2 * BORDER;
			int ph = size.height - 2 * BORDER;
			int imagew = (int)(m_Width * m_ScaleFactor);
			int imageh = (int)(m_Height * m_ScaleFactor);

			if (imagew < pw)
				m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
			else {
				m_Xoffset = (int)(m_Xoffset - w1);
				// A larger image is clamped. A positive offset snaps to 0, and a right edge left
				// inside the panel is pushed out to the panel edge.
				if (m_Xoffset < 0) {
					if (imagew + m_Xoffset < pw) 
						m_Xoffset += pw - (imagew + m_Xoffset);
				}
				else
					m_Xoffset = 0;
			}
			if (imageh < ph) 
				m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
			else {
				m_Yoffset = (int)(m_Yoffset - h1); 
				if (m_Yoffset < 0) {
					if (imageh + m_Yoffset < ph) 
						m_Yoffset += ph - (imageh + m_Yoffset);
				}
				else
					m_Yoffset = 0;
			}
		}
		else {
			m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
			m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
		}
		return changed;
	}

	/**
	 * Derives the corner, unit vectors and normals of the current slice.
	 */
	public void handleSection() {
		// Precondition: m_Slice indexes an existing section. An empty list sets m_Blank so the
		// mouse handlers stay inactive.
		if (m_RotSections.size() > 0) {
			Vec3[] r = m_RotSections.get(m_Slice);

			m_RotCorner = r[0];
			m_RotUnitWidth = r[1];
			// Mirroring reverses the width direction, so image columns run the other way.
			if (m_Mirrored)
				m_RotUnitWidth = m_RotCorner.sub(m_RotUnitWidth);
			else
				m_RotUnitWidth = m_RotUnitWidth.sub(m_RotCorner);
			m_RotUnitWidth = m_RotUnitWidth.scale(1 / m_RotUnitWidth.len());

			m_RotUnitHeight = r[2];		
			m_RotUnitHeight = m_RotUnitHeight.sub(m_RotCorner);
			m_RotUnitHeight = m_RotUnitHeight.scale(1 / m_RotUnitHeight.len());

			// Moves half the width left so [0] becomes the horizontal centre. It also moves down
			// m_MinZ rows, so image row 0 samples volume row m_MinZ.
			m_RotCorner = m_RotCorner.add(m_RotUnitWidth.scale(-0.5 * m_Width));
			m_RotCorner = m_RotCorner.add(m_RotUnitHeight.scale(m_MinZ));
	
			// Cross product of the width and height directions, normalized below as the section
			// normal.
			double x = m_RotUnitWidth.y * m_RotUnitHeight.z - m_RotUnitWidth.z * m_RotUnitHeight.y;
			double y = m_RotUnitWidth.z * m_RotUnitHeight.x - m_RotUnitWidth.x * m_RotUnitHeight.z;
			double z = m_RotUnitWidth.x * m_RotUnitHeight.y - m_RotUnitWidth.y * m_RotUnitHeight.x;
	
			m_RotNormal = new Vec3(x, y, z);
			m_RotNormal = m_RotNormal.scale(1 / m_RotNormal.len());
	
			// The same steps for the unrotated sections, used for nerve projection.
			Vec3[] v = m_Sections.get(m_Slice);
	
			m_Corner = v[0];
			m_UnitWidth = v[1];
			if (m_Mirrored)
				m_UnitWidth = m_Corner.sub(m_UnitWidth);
			else
				m_UnitWidth = m_UnitWidth.sub(m_Corner);
			m_UnitWidth = m_UnitWidth.scale(1 / m_UnitWidth.len());
	
			m_UnitHeight = v[2];
			m_UnitHeight = m_UnitHeight.sub(m_Corner);
			m_UnitHeight = m_UnitHeight.scale(1 / m_UnitHeight.len());

			m_Corner = m_Corner.add(m_UnitWidth.scale(-0.5 * m_Width));
			m_Corner = m_Corner.add(m_UnitHeight.scale(m_MinZ));
			
			double cx = m_UnitWidth.y * m_UnitHeight.z - m_UnitWidth.z * m_UnitHeight.y;
			double cy = m_UnitWidth.z * m_UnitHeight.x - m_UnitWidth.x * m_UnitHeight.z;
			double cz = m_UnitWidth.x * m_UnitHeight.y - m_UnitWidth.y * m_UnitHeight.x;

			m_Normal = new Vec3(cx, cy, cz);
			m_Normal = m_Normal.scale(1 / m_Normal.len());

			m_Blank = false;
		}
		else
			m_Blank = true;
	}
	
	public Color getColor() {
		return m_Color;
	}
	
	/**
	 * Angle in radians of the point around the panel centre. Screen y grows downward, so positive
	 * angles run clockwise on screen.
	 */
	protected double getAngle(Point p) {
		int width = m_Painter.getWidth();
		int height = m_Painter.getHeight();

		int deltaX = p.x - width / 2;
		int deltaY = p.y - height / 2;
		return Math.atan2(deltaY, deltaX);
	}

	/**
	 * Works out which section this grid panel shows: the focus section plus m_Position steps of
	 * the spacing. It also works out its ordinal and panoramic labels, folds positions outside the
	 * section range back inside, and then refreshes the geometry.
	 */
	public void setSlice(int slice, double distance) {
		m_FocusSlice = slice;
		
		// The number of whole spacings in the focus index, plus 1. For example, slice 10 with
		// spacing 4 gives (10 - 2) / 4 + 1 = 3.
		m_FullRangePrintPosition = (int)Math.rint(((slice - (slice % distance)) / distance)) + 1;
		// The rounded spacing is at least 1, so the modulo steps below never divide by zero.
		int d = (int)(distance + 0.5);
		if (d == 0)
			d = 1;
		int s = slice + m_Position * d;
		double panoramaPosition =  (slice + m_Position * distance);

		double error = -1.0 * m_PixelSize_mm * m_PixelSize_mm;
		
		m_OrdinalLabel = m_Focus + m_Position + 1;
		
		// Before the first section, the index folds back into 0 to d-1. For example, slice 3,
		// position -1 and d = 4 give s = -1. Java's -1 % 4 is -1, so s becomes 4 - 1 = 3.
		if (s < 0) {
			int r = s % d;
			
			m_OrdinalLabel = m_Focus - (slice / d) + 1;
			if (r < 0)
				s = d + r;
			else
				s = 0;
		}
		
		// A negative position on a non-zero slice is reduced by whole spacings. It is set to 0
		// when it is above the small negative tolerance error.
		if (panoramaPosition < 0) {
			if (slice == 0) {
				panoramaPosition = 0;
			}
			else {
				panoramaPosition = panoramaPosition - ((int)Math.floor(panoramaPosition / distance) * distance);
				if (panoramaPosition > error) {
					panoramaPosition = 0;
				}
			}
		}
		
		int end = m_RotSections.size()-1;
		
		// Past the last section, the index folds back by whole spacings. For example, end 100, s
		// 103 and d 4 give r = 3 and s = 99. A remainder of 0 uses end itself.
		if (s > end) {
			m_OrdinalLabel = (m_Focus + (end - slice) / d + 1);
			int r = (s - end) % d;
			if (r == 0 || r >= d)
				s = end;
			else
				s = end - d + r;
		}
		
		// The panoramic position is lowered by enough whole spacings to reach the range. For
		// example, 103 with end 100 and spacing 4 becomes 99.
		if (panoramaPosition > end) {
			if (slice == end) {
				panoramaPosition = end;
			}
			else {
				panoramaPosition = panoramaPosition - (int)Math.ceil((panoramaPosition - end) / distance) * distance;
			}
		}
		
		// For example, position 99 at 0.2 mm per pixel gives 1.98.
		m_PanoramicLabel = panoramaPosition * m_PixelSize_mm / 10.0;

		m_Slice = s;
		handleSection();
	}
	
	public int getSliceCount() {
		return m_RotSections.size();
	}
	
	/**
	 * The repainting happens in here
	 */
	public void paintPanel(Graphics g) {
		// The panel is filled black first. The slice is drawn only in generation state and when at
		// least one section exists.
		Graphics2D g2d = (Graphics2D) g;
		g2d.setColor(Color.BLACK);
		g2d.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight());
		if (isGenerationState() && m_RotSections != null && m_RotSections.size() >= 1)
			paintPanel(g2d, true);
	}

	/**
	 * Draws the scaled image, inverted for quickshots, then the ruler, overlays, cursor lines,
	 * scale text and orientation labels. In clear view only the image is drawn.
	 */
	private void paintPanel(Graphics2D g2d, boolean printScale) {
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		
		if (m_Image != null && m_ImageController.imageAvailable()) {
			int h = m_Image.getHeight();
			int w = m_Image.getWidth();
			int wScaled = (int) (w * m_ScaleFactor);
			int hScaled = (int) (h * m_ScaleFactor);
			g2d.drawImage(m_Quickshot?ImageTools.invertImage(m_Image):m_Image, m_Xoffset, m_Yoffset, wScaled, hScaled, null);

			if (!m_ClearView) {
				paintScale(g2d, m_ScaleFactor, BORDER, m_Painter.getWidth(), m_Painter.getHeight(), false, true);
				paintAccessories(g2d, m_Xoffset, m_Yoffset, false, true);
				paintCursors(g2d, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
				if (m_ShowNumbers && printScale)
					CubeOrientation.paintScaleText(g2d, m_ScaleFactor, 10, 17);
	
				paintOrientationLabels(g2d, 0, 0, m_Painter.getWidth(), m_Painter.getHeight(), true, true);
			}
		}
	}
	
	/**
	 * Projects each nerve that has control points onto the current unrotated section. It runs
	 * whenever m_N2d is null.
	 */
	public void createNerveProjection() {
		m_N2d = new Vector<>();
		for (SplineModel s : m_Nerves.values()) {
			if (s.getCtrlPointCnt() > 0) {
				Spline2D spl = s.getCrossSection2DProjection(m_Orientation, m_ModuleKey, m_Slice, m_Corner, m_UnitWidth, m_Width);

				m_N2d.add(spl);
			}
		}
	}

	/**
	 * Draws into m_PlanImage, so it must run after paintAccessories has prepared that overlay.
	 */
	public void paintImplants(boolean printScale, boolean realImage) {
		if (m_I2d != null)
			for (int i = 0; i < m_I2d.size(); i++) {
				Implant2D impl2d = m_I2d.get(i);
				impl2d.drawOnImage(m_PlanImage, printScale, realImage, m_ScaleFactor, m_MinZ, m_MaxZ, true);
			}
	}
	
	public void paintNerves(boolean printScale, boolean realImage) {
		if (m_Nerves != null && !m_Nerves.isEmpty()) {
			if (m_N2d == null)
				createNerveProjection();
			for (int i = 0; i < m_N2d.size(); i++) {
				Spline2D n2d = m_N2d.get(i);
				n2d.drawOnImage(m_PlanImage, false, printScale, realImage, m_ScaleFactor);
			}
		}
	}

		
	/**
	 * Draws only the surface projections marked visible.
	 */
	public void paintSurfaceOverlays(boolean printScale, boolean realImage) {
		if (m_SI2d != null)
			for (int i = 0; i < m_SI2d.size(); i++) {
				Implant2D impl2d = m_SI2d.get(i);
				if (impl2d.isVisible())
					impl2d.drawOnImage(m_PlanImage, printScale, realImage, m_ScaleFactor, m_MinZ, m_MaxZ, true);
			}
	}

	/**
	 * Draws horizontal lines for the axial sections shown in the axial grid. Neither lines nor
	 * labels are drawn while printing the full range.
	 */
	private void paintAxials(Graphics2D g2d, double scale, int xOffset, int yOffset, boolean printScale, boolean realImage) {
		if (m_FullRangePrint)
			return;
		int lastX = -1;
		Color c;

		// Overlays for non-real images use white and light grey instead of the axial colours.
		if (!realImage) {
			g2d.setColor(Color.WHITE);
			c = Color.LIGHT_GRAY;
		} else {
			g2d.setColor(CubeOrientation.AXIAL);
			c = CubeOrientation.AXIAL;
		}
		// On screen the lines span the panel width. When printing they span only the image.
		int offset0 = 2;
		int offset1 = m_Painter.getWidth() - 2;

		if (printScale) {
			offset0 = xOffset;
			offset1 = (int) (m_Width * scale) + xOffset;
		}
		int slice = (int) (m_AxialSlice * scale) + yOffset;

		int line = 30;
		
		if (printScale)
			line = (int)(m_Height * scale / 16 + 0.5);

		// With axial lines hidden, only short ticks are drawn at both ends: 30 px, or 1/16 of the
		// image height when printing.
		if (m_ShowAxial)
			g2d.drawLine(offset0, slice, offset1, slice);
		else {
			g2d.drawLine(offset0, slice, offset0 + line, slice);
			g2d.drawLine(offset1 - line, slice, offset1, slice);
		}
		
		// The focused number is shown only when more than one axial panel is visible.
		if (m_ShowNumbers && m_VisibleAxialCnt > 1) {
			if (paintAxialLabel(g2d, m_FocusAxial + 1, offset1, slice, -1, c)) {
				lastX = slice + 4;
			}
		}

		if (!realImage)
			g2d.setColor(Color.LIGHT_GRAY);
		else if (!printScale) {
			g2d.setColor(CubeOrientation.SECONDARY_AXIAL);
			c = CubeOrientation.SECONDARY_AXIAL;
		}

		int baseline = m_FocusAxial + 1;

		// Sections before the focus lie at whole multiples of the rounded spacing above the
		// current row. For example, spacing 12.4 and i = 2 give 25 rows.
		for (int i = 1; i < baseline; i++) {			
			slice = m_AxialSlice - (int)(i * m_AxialDistance + 0.5);
			
			if (slice > 0 && slice < m_ImageController.getSizeX()) {
				int a = (int) (slice * scale) + yOffset;
				if (m_ShowAxial && m_ShowAllAxial)
					g2d.drawLine(offset0, a, offset1, a);
				else {
					g2d.drawLine(offset0, a, offset0 + line, a);
					g2d.drawLine(offset1 - line, a, offset1, a);
				}
				if (m_ShowNumbers) {
					if (paintAxialLabel(g2d, m_FocusAxial - i + 1, offset1, a, lastX, c))
						lastX = a + 4;
				}
			}
		}
		
		// Sections after the focus, up to the number of visible panels.
		baseline = m_VisibleAxialCnt - m_FocusAxial;

		for (int i = 1; i < baseline; i++) {
			slice = m_AxialSlice + (int)(i * m_AxialDistance + 0.5);
			if (slice < m_ImageController.getSizeX()) {
				int a = (int) (slice * scale) + yOffset;
				if (m_ShowAxial && m_ShowAllAxial)
					g2d.drawLine(offset0, a, offset1, a);
				else {
					g2d.drawLine(offset0, a, offset0 + line, a);
					g2d.drawLine(offset1 - line, a, offset1, a);
				}
				if (m_ShowNumbers) {
					if (paintAxialLabel(g2d, m_FocusAxial + i + 1, offset1, a, lastX, c))
						lastX = a + 4;
				}
			}
		}
		
	}
	
	/**
	 * Right-aligns the number 4 px inside offset1, just below the line. It is skipped when within
	 * 10 px of the last drawn label, so labels do not overlap. Returns whether it drew.
	 */
	private boolean paintAxialLabel(Graphics2D g2d, int v, int offset1, int a, int lastA, Color c) {
		boolean paint = false;
		String text = "" + v;
		
		if (lastA < 0)
			paint = true;
		else {
			if (Math.abs(lastA - a) > 10)
				paint = true;
		}
		
		if (paint) {
			CubeOrientation.paintOrdinalText(g2d, text, offset1 - 4 - g2d.getFontMetrics().stringWidth(text), a + 4, c);
		}
		return paint;
	}

	/**
	 * Draws vertical lines for the crossing sections, from the current crossing position and the
	 * crossing spacing. Neither lines nor labels are drawn while printing the full range.
	 */
	private void paintCrossingSections(Graphics2D g2d, double scale, int xOffset, int yOffset, boolean printScale, boolean realImage) {
		int lastY = -1;
		
		if (m_FullRangePrint)
			return;
		Color c;
		if (!realImage) {
			g2d.setColor(Color.WHITE);
			c = Color.DARK_GRAY;
		} else {
			g2d.setColor(m_CrossColor);
			c = m_CrossColor;
		}
		
		// Mirror the crossing position around the section mid-point
		int pos = m_CurrentCross;
		boolean mirror = false;
		
		// For PAR, and for mirrored CL, the position is reflected about the width mid-point. For
		// example, width 200 and crossing 70 give 130. The neighbours then run the other way.
		if (m_ModuleKey.equals("PAR") || (m_ModuleKey.equals("CL") && m_Mirrored)) {
			double mid = 1.0 * m_DWidth / 2.0;
			pos = (int)(mid + (mid - m_CurrentCross));
			mirror = true;
		}

		int offset0 = (int)(pos * scale) + xOffset;
		int offset1 = m_Painter.getHeight();
		int line = 30;

		// When printing, lines stop at the image bottom, and the ticks are 1/16 of the image
		// height.
		if (printScale) {
			offset1 = (int) (m_Height * scale) + yOffset;
			line = (int)(m_Height * scale / 16 + 0.5);
		}

		if (m_ShowCross)
			g2d.drawLine(offset0, yOffset, offset0, offset1);
		else {
			g2d.drawLine(offset0, yOffset, offset0, yOffset + line);
			g2d.drawLine(offset0, offset1 - line, offset0, offset1);
		}
		
		// The focused number is drawn only with ordinal labels, numbers shown and more than one
		// crossing panel.
		if (m_OrdinalSectionLabels && m_ShowNumbers && m_VisibleCrossCnt > 1) {
			paintCrossLabel(g2d, m_FocusCross + 1, offset0, yOffset, lastY, c);
			lastY = offset0 + 4;
		}
		
		if (!realImage)
			g2d.setColor(Color.WHITE);
		else if (!printScale) {
			g2d.setColor(m_SecondaryCrossColor);
		}
		
		// Sections below and above the (possibly mirrored) crossing position
		int base = pos;
		
		for (int i = 1; i < m_FocusCross + 1; i++) {
			pos = base - (int)(i * m_CrossDistance + 0.5);
			
			if (mirror)
				pos = base + (int)(i * m_CrossDistance + 0.5);

			// Neighbours before the focus are drawn only inside the image.
			if (pos > 0 && pos < m_Width) {
				int a = (int) (pos * scale) + xOffset;
				if (m_ShowCross && m_ShowAllCross)
					g2d.drawLine(a, yOffset, a, offset1);
				else {
					g2d.drawLine(a, yOffset, a, yOffset + line);
					g2d.drawLine(a, offset1 - line, a, offset1);
				}
				if (m_OrdinalSectionLabels && m_ShowNumbers) {
					if (paintCrossLabel(g2d, m_FocusCross - i + 1, a, yOffset, lastY, c))
						lastY = a + 4;
				}
			}
		}

		int baseline = m_VisibleCrossCnt - m_FocusCross;

		for (int i = 1; i < baseline; i++) {
			pos = base + (int)(i * m_CrossDistance + 0.5);
			
			if (mirror)
				pos = base - (int)(i * m_CrossDistance + 0.5);
			// Neighbours after the focus are checked only against the image width.
			if (pos < m_Width) {
				int a = (int) (pos * scale) + xOffset;
				if (m_ShowCross && m_ShowAllCross)
					g2d.drawLine(a, yOffset, a, offset1);
				else {
					g2d.drawLine(a, yOffset, a, yOffset + line);
					g2d.drawLine(a, offset1 - line, a, offset1);
				}
				
				if (m_OrdinalSectionLabels && m_ShowNumbers) {
					if (paintCrossLabel(g2d, m_FocusCross + i + 1, a, yOffset, lastY, c))
						lastY = a + 4;
				}
			}
		}
	}

	/**
	 * Draws the number 3 px left of the line and 15 px below the top. It is skipped when within 9
	 * px of the last label. Returns whether it drew.
	 */
	private boolean paintCrossLabel(Graphics2D g2d, int v, int offset0, int yOffset, int lastY, Color c) {
		boolean paint = false;
		String text = "" + v;
		
		int h = 15;
		int spacing = 9;
		int textXOffset = 3;
		
		if (lastY < 0)
			paint = true;
		else {
			if (Math.abs(lastY - offset0) > spacing)
				paint = true;
		}
		
		if (paint) {
			CubeOrientation.paintOrdinalText(g2d, text, offset0 - textXOffset, yOffset + h, c);
		}
		return paint;
	}
	
	/**
	 * Draws the axial and crossing lines, the HU readout (only on screen under the mouse) and the
	 * section label.
	 */
	public void paintCursors(Graphics2D g2d, double scale, int xOffset, int yOffset, boolean printScale, boolean realImage, boolean[] enabled) {
		int width = m_Painter.getWidth();

		if (!m_ClearView) {
			g2d.setStroke(new BasicStroke(1.0f));
			
			paintAxials(g2d, scale, xOffset, yOffset, printScale, realImage);
			paintCrossingSections(g2d, scale, xOffset, yOffset, printScale, realImage);
			
			String text = ResImg3D.L_SCALE + " " + m_ValueFormat.format(m_ScaleFactor);
			
			if (!printScale && m_MouseOn) {
				CubeOrientation.paintHUText(g2d, m_HU, m_Painter.getWidth() - 61, m_Painter.getHeight() - 31);
			}
			
			if (m_ShowNumbers && m_Slice >= 0) {
				g2d.setColor(Color.WHITE);

				int x = -1;
				String textPanoramic = "" + m_ValueFormat.format(m_PanoramicLabel);

					// With ordinal labels, full-range printing shows the print position and a grid
					// of several panels shows the ordinal. Otherwise the panoramic value is shown.
					// Without ordinal labels nothing is drawn.
					boolean blank = false;
					if (m_OrdinalSectionLabels) {
						if ((m_VisibleCnt > 1) || m_FullRangePrint) {
							if (m_FullRangePrint)
								textPanoramic = "" + m_FullRangePrintPosition;
							else
								textPanoramic = "" + m_OrdinalLabel;
						}
					}
					else blank = true;

				if (!blank) {
					int offset = g2d.getFontMetrics().stringWidth(text);
					int y = 17;

					if (printScale) {
						x = xOffset + (int) (m_Width * scale + 0.5) - 8 - g2d.getFontMetrics().stringWidth(textPanoramic);
						y = yOffset + 15;
					} else {
						x = width - 8 - g2d.getFontMetrics().stringWidth(textPanoramic);
						// On a narrow panel the label moves to the left edge, one line lower.
						if (width - offset - g2d.getFontMetrics().stringWidth(textPanoramic) < 20) {
							x = 8;
							y = y + 17;
						}
					}
					CubeOrientation.paintOrdinalText(g2d, textPanoramic, x, y, m_Color);
				}
			}
			
		}
	}
	
	public double getPanoramaPosition() {
		return (m_PixelSize_mm * m_Slice) / 10.0;
	}
	
	/**
	 * Composites implants, nerves, surface overlays and annotations over the image. When printing,
	 * m_ScaleFactor is swapped for the print scale and restored on every exit, because the paint
	 * helpers read the field.
	 */
	public void paintAccessories(Graphics2D g2d, int xOffset, int yOffset, boolean printScale, boolean realImage) {
		double scale = m_ScaleFactor;
		
		if (printScale)
			m_ScaleFactor = SlicePanel.m_PrintScale;

		boolean edit = false;
		if (m_CurrentActionMode == 3 || m_CurrentActionMode == 4)
			edit = true;
		
		int w = (int)(m_Width * m_ScaleFactor + 0.5);
		// The overlay covers rows 0 to m_MaxZ, not just the visible range. yFix shifts it so row
		// m_MinZ lands at yOffset.
		int h = (int)(m_MaxZ * m_ScaleFactor + 0.5);
		
		// In clear view nothing is drawn unless a length or angle is being edited.
		if (m_ClearView && !edit)
			;
		else {
			if (w <= 0 || h <= 0) {
				if (printScale)
					m_ScaleFactor = scale;
				return;
			}
			
			BufferedImage original;
			// The overlay is reallocated only when its size changes. Otherwise it is cleared by
			// copying from the shared zero buffer, which is grown under SlicePanel.synchObj.
			if (m_OrigPlanImage == null || w != m_PlanImageWidth || h != m_PlanImageHeight) {
				original = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				m_OrigPlanImage = original;
				m_PlanImageWidth = w;
				m_PlanImageHeight = h;
			}
			else {
				original = m_OrigPlanImage;
				
				// Clear the reused overlay image
				if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < m_PlanImageWidth * m_PlanImageHeight) {
					synchronized (SlicePanel.synchObj) {
						SlicePanel.m_ClearBufferInt = new int[m_PlanImageWidth * m_PlanImageHeight];
					}
				}
				int[] a = ((DataBufferInt)m_OrigPlanImage.getRaster().getDataBuffer()).getData();
				// A new int array is all zeros, so the copy makes every ARGB pixel transparent.
				System.arraycopy(SlicePanel.m_ClearBufferInt, 0, a, 0, a.length);
			}
			
			m_PlanImage = original;
			
			int minY = (int)(m_ScaleFactor * m_MinZ + 0.5);
			int maxY = (int)(m_ScaleFactor * m_MaxZ + 0.5);
			int yFix = 0;
			
			AffineTransform t = g2d.getTransform();
			Shape prevClip = g2d.getClip();
			
			int clipX = xOffset;
			if (clipX < 0)
				clipX = 0;
			int clipY = yOffset;
			if (clipY < 0)
				clipY = 0;

			int clipW = w;
			if (clipW > m_Painter.getWidth() - clipX)
				clipW = m_Painter.getWidth() - clipX;
			
			int clipH = maxY - minY;
			if (clipH > m_Painter.getHeight() - clipY)
				clipH = m_Painter.getHeight() - clipY;
			
			// The clip keeps on-screen overlays inside the visible image. Printing is not clipped.
			if (!printScale)
				g2d.setClip(clipX, clipY, clipW, clipH);

			if (minY > 0)
				yFix = -minY;
			if (minY > 0)
				g2d.setTransform(t);
			
				if (m_ShowImplants)
					paintImplants(printScale, realImage);
				
				if (m_ShowNerves)
					paintNerves(printScale, realImage);
				
				paintSurfaceOverlays(printScale, realImage);

				g2d.drawImage(m_PlanImage, xOffset, yOffset + yFix, null);
				
				// Annotations are drawn in image coordinates, so the graphics origin moves to the
				// image corner. The transform and clip are restored afterwards.
				g2d.translate(xOffset, yOffset + yFix);
				
				if (m_ShowAnnotations)
					paintAnnotations(g2d, printScale, realImage);
	
				g2d.setTransform(t);
				g2d.setClip(prevClip);
		}
		if (printScale)
			m_ScaleFactor = scale;
	}
	
	/**
	 * Paints the lengths, angles, texts and ROIs of this slice.
	 */
	protected void paintAnnotations(Graphics2D g2d, boolean printScale, boolean realImage) {
		// Drawn in list order, so later kinds paint over earlier ones.
		for (int i = 0; i < m_Lengths.size(); i++) {
			Length2D l2d = m_Lengths.get(i);
			l2d.drawOnImage(g2d, m_Mirrored?-1:1, 1, printScale, m_ScaleFactor, realImage, false);
		}
		for (int i = 0; i < m_Angles.size(); i++) {
			Angle2D a2d = m_Angles.get(i);
			a2d.drawOnImage(g2d, m_Mirrored?-1:1, 1, printScale, m_ScaleFactor, realImage, false);
		}
		for (int i = 0; i < m_Texts.size(); i++) {
			Text2D t2d = m_Texts.get(i);
			t2d.drawOnImage(g2d, m_Mirrored?-1:1, 1, printScale, m_ScaleFactor, realImage, false);
		}
		for (int i = 0; i < m_2DROIs.size(); i++) {
			ROI2D r2d = m_2DROIs.get(i);
			r2d.drawOnImage(g2d, m_Mirrored?-1:1, 1, printScale, m_ScaleFactor, realImage, false);
		}
	}
	
	/**
	 * The orientation plus the current width and height vectors, in that order.
	 */
	public Object[] getOrientationInfo() {
		Object[] info = new Object[3];
		info[0] = m_Orientation;
		info[1] = m_RotUnitWidth;
		info[2] = m_RotUnitHeight;
		return info;
	}

	/**
	 * Puts the orientation's labels for the width direction at the right (ori[0]) and left
	 * (ori[1]) of the bottom edge. Each is drawn with a black shadow offset by 2 px. The font is
	 * restored afterwards.
	 */
	public void paintOrientationLabels(Graphics2D g2d, int x, int y, int w, int h, boolean second, boolean first) {
		if (!m_ClearView) {
			String[] ori;
			int lineY = y * h + h - 6;
			int lineXstart = x * w;
			int lineXend = x * w + w;
			ori = m_Orientation.getLabels(m_RotUnitWidth);

			Font f = g2d.getFont();
			g2d.setFont(f.deriveFont(Font.BOLD, SlicePanel.m_OrientationLabelSize));

			if (first) {
				g2d.setColor(Color.BLACK);
				g2d.drawString(ori[0], lineXend - 13, lineY + 2);
				g2d.setColor(Color.WHITE);
				g2d.drawString(ori[0], lineXend - 15, lineY);
			}
			if (second) {
				g2d.setColor(Color.BLACK);
				g2d.drawString(ori[1], lineXstart + 15, lineY + 2);
				g2d.setColor(Color.WHITE);
				g2d.drawString(ori[1], lineXstart + 13, lineY);
			}

			g2d.setFont(f);
		}
	}
	
	/**
	 * Draws the frame and, when rulers are on, mm scales along the bottom and left.
	 */
	public void paintScale(Graphics2D g2d, double scale, int offset, int width, int height, boolean print, boolean solid) {

		if (!m_ClearView) {
			if (solid)
				g2d.setColor(m_Color);
			else
				g2d.setColor(Color.WHITE);

			if (!m_ClearView) {
				if (m_ShowRulers) {
					double pixelsPerMM = -1;
					// Pixels per mm is the scale divided by the pixel size. For example, 2 / 0.25
					// = 8. The guard skips rulers when the pixel size is near zero.
					if (m_PixelSize_mm > 0.000001) {
						pixelsPerMM = m_ScaleFactor * (1 / m_PixelSize_mm);
					}

					if (print) {
						g2d.drawLine(offset - 1, offset - 1, offset - 1, height + offset - 1);
						g2d.drawLine(offset - 1, offset - 1, width + offset - 1, offset - 1);
						g2d.drawLine(width + offset - 1, offset - 1, width + offset - 1, height + offset - 1);
						g2d.drawLine(offset - 1, height + offset - 1, width + offset - 1, height + offset - 1);
					} else {
						g2d.drawLine(BORDER, 0, BORDER, height - BORDER);
						g2d.drawLine(BORDER, height - BORDER, width - BORDER, height - BORDER);
					}

					if (pixelsPerMM > 0 && m_Image != null) {
						int w = (int) (m_Image.getWidth() * m_ScaleFactor);
						int h = (int) (m_Image.getHeight() * m_ScaleFactor);

						// When the image is scrolled left, the ruler starts at the hidden mm
						// value. For example, offset -100 at 8 px/mm gives 12.5, which rounds to
						// 13 with fraction 0.5, passed as 5.
						if (m_Xoffset < 0) {
							double value = ((-1 * m_Xoffset) / pixelsPerMM);
							int intValue = (int) (value + 0.5);
							double target = intValue - value;

							paintScaleX(g2d, intValue, (int) (target * 10), m_Painter.getHeight() - 2 * BORDER, w, 1.0, solid, pixelsPerMM, false);
						} else
							paintScaleX(g2d, 0, m_Xoffset, m_Painter.getHeight() - 2 * BORDER, w, 1.0, solid, pixelsPerMM, false);

						// The vertical ruler counts down from the full visible height in mm.
						double panoramicScaleSize = (m_Height * (m_PixelSize_mm));

						if (m_Yoffset < 0) {
							double value = panoramicScaleSize + (m_Yoffset / pixelsPerMM);
							int intValue = (int) (value + 0.5);
							double target = value - intValue;

							paintScaleY(g2d, intValue, BORDER, (int) (target * 10), m_Painter.getHeight() - 2 * BORDER, 1.0, solid, pixelsPerMM, false);
						} else
							paintScaleY(g2d, (int) (panoramicScaleSize + 0.5), BORDER, m_Yoffset, h, 1.0, solid, pixelsPerMM, false);
					}
				}
				else {
					g2d.drawLine(BORDER - 1, BORDER - 1, BORDER - 1, height - BORDER);
					g2d.drawLine(BORDER - 1, BORDER - 1, width - BORDER, BORDER - 1);
				}

			}
		}
	}


	
	/**
	 * True only when sections exist and both image sizes are non-zero.
	 */
	public boolean imageAvailable() {
		boolean image = m_RotSections.size() > 0;
		if (m_Width == 0 || m_Height == 0)
			image = false;
		
		return image;
	}
	
	/**
	 * Renders rows from volume row 0, using the full volume height.
	 */
	public BufferedImage getFullSizeImage() {
		return getSliceAsBufferedImage(true, false, false, true);
	}
	
	/**
	 * ROI y is in volume rows, but m_RotCorner already includes m_MinZ, so m_MinZ is subtracted.
	 * Type 7 uses the rectangular HU calls and type 8 the elliptical ones. The standard deviation
	 * call gets the mean from dim[0].
	 */
	protected void calculateHUStatistics(ROI2D roi) {
		Vec3 corner = m_RotCorner.add(m_RotUnitWidth.scale(roi.getX())).
				add(m_RotUnitHeight.scale(roi.getY() - m_MinZ));

		if (roi.getType() == 7) {
			double[] dim = m_ImageController.getRectangularHU(corner, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight());

			double std = m_ImageController.getRectangularHUStd(corner, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight(), dim[0]);
			roi.setStatistics(dim[0], std, (int)dim[1], (int)dim[2]);
		}
		else if (roi.getType() == 8) {
			double[] dim = m_ImageController.getEllipticalHU(corner, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight());

			double std = m_ImageController.getEllipticalHUStd(corner, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight(), dim[0]);
			roi.setStatistics(dim[0], std, (int)dim[1], (int)dim[2]);
		}
	}
	
	/**
	 * Returns the painted panel contents, or the last slice image.
	 */
	public BufferedImage getImage(boolean requiresRefresh) {
		// With a refresh, paints the whole panel into a new ARGB image without the scale text.
		// Otherwise returns the last slice image, building one if needed.
		if (requiresRefresh) {
			BufferedImage b = new BufferedImage(m_Painter.getWidth(), m_Painter.getHeight(), BufferedImage.TYPE_INT_ARGB);
			paintPanel(b.createGraphics(), false);
			return b;
		}
		
		if (m_LastImage == null)
			return getSliceAsBufferedImage(true, false, false, false);
		else
			return m_LastImage;
	}

	/**
	 * 16-bit variant. It always builds a new grayscale image, and the overlays are drawn with
	 * realImage false so they use the grey and white colours.
	 */
	public BufferedImage getImage16(boolean requiresRefresh) {
		if (requiresRefresh) {
			int h = m_Image.getHeight();
			int w = m_Image.getWidth();
			int wScaled = (int) (w * m_ScaleFactor);
			int hScaled = (int) (h * m_ScaleFactor);
			BufferedImage b = ImageTools.createGrayscaleImage(m_Painter.getWidth(), m_Painter.getHeight(), 12);
			Graphics2D g2d = b.createGraphics();
			
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

			g2d.drawImage(getSliceAsBufferedImage(true, true, false, false), m_Xoffset, m_Yoffset, wScaled, hScaled, null);
			paintScale(g2d, m_ScaleFactor, BORDER, m_Painter.getWidth(), m_Painter.getHeight(), false, false);
			paintAccessories(g2d, m_Xoffset, m_Yoffset, false, false);
			paintCursors(g2d, m_ScaleFactor, m_Xoffset, m_Yoffset, false, false, null);
			paintOrientationLabels(g2d, 0, 0, m_Painter.getWidth(), m_Painter.getHeight(), true, true);
			g2d.dispose();
			return b;
		}
		
		return getSliceAsBufferedImage(true, true, false, false);
	}
	
	/**
	 * @return null if the operation was aborted with the flag
	 */
	public BufferedImage getSliceAsBufferedImage(boolean multiSlice, boolean short16, boolean useStoredBuffer, boolean useFullSizeAsNeeded) {		
		// Builds the slice image. A 16-bit image is new each call. An RGB image reuses m_LastImage
		// while the size is unchanged. A new size allocates fresh buffers and forces a resample.
		Vec3[] offsetPoints = getOffsets(multiSlice);
		int imageHeight = m_Height;
		
		if (useFullSizeAsNeeded)
			imageHeight = m_ImageController.getSizeZ();
		
		BufferedImage image = null;
		
		if (short16) {
			image = ImageTools.createGrayscaleImage(m_Width, imageHeight, 12);
		}
		else if (m_LastImage != null && m_OldWidth == m_Width && m_OldHeight == imageHeight) {
			image = m_LastImage;
		}
		else {
			image= new BufferedImage(m_Width, imageHeight, BufferedImage.TYPE_INT_RGB);
			m_ResultBuffer = new int[m_Width*imageHeight];
			
			if (SlicePanel.m_ClearBufferInt == null || SlicePanel.m_ClearBufferInt.length < m_Width * imageHeight) {
				synchronized (SlicePanel.synchObj) {
					SlicePanel.m_ClearBufferInt = new int[m_Width * imageHeight];
				}
			}
			
			useStoredBuffer = false;
		}
		
		m_OldWidth = m_Width;
		m_OldHeight = imageHeight;

		// Populating the buffer used to store raw slice pixel data:
		if (!useStoredBuffer || m_OldDataInvalid) {
			m_OldDataInvalid = false;
			System.arraycopy(SlicePanel.m_ClearBufferInt, 0, m_ResultBuffer, 0, m_ResultBuffer.length);
			
			Vec3 corner = new Vec3(m_RotCorner);
			// The full-size variant moves the corner back up by m_MinZ rows so image row 0 is
			// volume row 0.
			if (useFullSizeAsNeeded)
				corner = m_RotCorner.sub(m_RotUnitHeight.scale(m_MinZ));
			
			for (int i=0; i<offsetPoints.length; i++) {
				m_ImageController.getSlicePixels(m_ResultBuffer, m_Width, imageHeight, 
						corner.add(offsetPoints[i]), m_RotUnitWidth, m_RotUnitHeight,
						multiSlice, true);

				if (regenAbortRequested && !short16) {
					regenAbortRequested = false;
					return null;
				}
			}
			
			// Integer average over the layers. For example, three layers summing to 300 give 100.
			if (offsetPoints.length > 1) {
				for (int i=0; i<m_ResultBuffer.length; i++) {
					m_ResultBuffer[i] /= offsetPoints.length;
				}
			}
			
			// Prepare sharpening:
			m_LastSharpen = 0;
			if (m_CubeContainer.m_ImageController.getSharpen() != 0) {
				if (m_SharpenBuffer == null || m_SharpenBuffer.length < m_ResultBuffer.length)
					m_SharpenBuffer = new int[m_ResultBuffer.length];
				System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
			}
		}
		
		int sharpen = m_CubeContainer.m_ImageController.getSharpen();
		
		
		if (sharpen != 0 && (m_SharpenBuffer == null || m_SharpenBuffer.length < m_ResultBuffer.length)) {
			m_SharpenBuffer = new int[m_ResultBuffer.length];
			System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
		}
		
		// Sharpening always starts from the unsharpened copy. When the level was 0, m_ResultBuffer
		// is still raw and is copied first. sharpenSlice is called with the new level, including
		// 0.
		if (m_LastSharpen != sharpen) {
			if (m_LastSharpen == 0)
				System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);

			sharpenSlice(sharpen, m_SharpenBuffer, m_ResultBuffer, m_Width, imageHeight);
		}
		
		m_LastSharpen = sharpen;

		int[] lookupTable = m_ImageController.getRGBLookupTable();
		short[] shortData = null;
		int[] data = null;
		if (short16)
			shortData = ImageTools.getArray16(image);
		else {
			data = ImageTools.getArray24(image);
		}
		
		if (short16) {
			for (int i = 0; i < shortData.length && i < m_ResultBuffer.length; i++) {
				shortData[i] = (short)m_ResultBuffer[i];
			}
		}
		else {
			// Raw values are clamped into the lookup table's index range before mapping to RGB.
			for (int i = 0; i < data.length && i < m_ResultBuffer.length; i++) {
				int value = m_ResultBuffer[i];
				if (value < 0)
					value = 0;
				if (value >= lookupTable.length-1)
					value = lookupTable.length-1;
				data[i] = lookupTable[value];
			}
		}
		
		if (!short16)
			m_LastImage = image;
		return image;
	}

	/**
	 * Offsets along the slice normal, one per pixel of slab thickness.
	 */
	private Vec3[] getOffsets(boolean multiSlice) {
		// One layer per pixel of slab thickness, centred on the section. For example, 1.0 mm at
		// 0.25 mm gives 4 layers at offsets -2 to 1. Five layers give -2 to 2. Fewer than two
		// layers give a single zero offset.
		int steps = (int)((m_Thickness / m_PixelSize_mm) + 0.5);
		
		if (multiSlice && steps >= 2) {
			int cnt = 0;
			double[] offs = new double[steps];
			int begin = -steps / 2;
			int end = steps / 2;
			if (steps % 2 == 0)
				end = end - 1;
			for (int i = begin; i <= end; i++) {
				offs[cnt] = 1.0 * i;
				cnt++;
			}
			Vec3[] normalOffsets = new Vec3[ steps ];
			// The offsets lie along the cross product of the rotated unit vectors.
			Vec3 g = Vec3.crossProduct(m_RotUnitWidth, m_RotUnitHeight);
			for (int i = 0; i < normalOffsets.length; i++) {
				normalOffsets[i] = g.scale(offs[i]);
			}
			return normalOffsets;
		}

		return new Vec3[] { new Vec3(0, 0, 0) };
	}

	public void regenerate(boolean threadAllowed) {
		regenerate(threadAllowed, false);
	}
	
	/**
	 * Skipped without volume data or with an empty image. A null result (aborted build) keeps the
	 * previous image.
	 */
	public void regenerate(boolean threadAllowed, boolean storedBufferOK) {
		if (!m_ImageController.imageAvailable() || m_Width == 0 || m_Height == 0)
			return;
		
		BufferedImage bi = getSliceAsBufferedImage(true, false, storedBufferOK, false);
		
		if (bi != null) {
			m_Image = bi;
			m_Painter.repaint();
		}
	}

	private Point convertTo2D(Point3d p) {
		return null;
	}
	
	/**
	 * Converts the spacing in pixels back to mm.
	 */
	public double getDistance() {
		return m_Distance * m_PixelSize_mm;
	}

	public double getFullRangeInMM() {
		return m_RotSections.size() * m_PixelSize_mm;		
	}

	/**
	 * Expects volume-row y, as produced by the mouse handlers that add m_MinZ.
	 */
	protected boolean pointInsideImage(Point p) {
		if (p.x >= 0 && p.x < m_Width && p.y >= m_MinZ && p.y < (m_Height +m_MinZ))
			return true;
		return false;
	}

	protected boolean pointInsideImage(double x, double y) {
		if (x >= 0 && x < m_Width && y >= m_MinZ && y < (m_Height + m_MinZ))
			return true;
		return false;
	}
}
