/*
 * Displays one slice of a volume along the DIR_X axis as a Swing panel, with axial, panoramic,
 * contour and autofocus lines drawn on top. Slice change events from a SliceControllerPan, handled
 * in sliceChangePerformed or generate, copy slice indices, distances, curves and data ranges into
 * fields. When generation is deferred they only set m_SliceGenerationNeeded, and a later
 * REGENERATE event calls generate. calcPanIntersections and calcPanIntersections3D reduce 3D curve
 * points lying near the current slice to line positions in image pixels, and paintPanel draws the
 * cached scaled image followed by those overlays. Mouse handlers rotate or translate the cube in
 * CUBE_EDITING mode and otherwise edit lengths, angles, ROIs and attached annotation objects. Each
 * path calls setSlice before calcPanIntersections, which compares points against m_Slice, and sets
 * m_PixelSize_mm before dividing millimetre distances by it.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.GeneralPath;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.Vec3;

import cyrerex.RomexisLookAndFeel;

import sellemex.tools.ImageTools;

/**
 * Listens for action mode changes and annotation changes. Most of its state is fed by
 * sliceChangePerformed, and that state is consumed by the paint methods further down.
 */
public class SagittalSlicePanel extends AbstractSlicePanel implements ActionModeChangeListener, IPrintablePanel, IScrollablePanel, AnnotationChangeListener
{
	
	/**
	 * Slice index taken from the controller's "PA" current slice, in image pixels before scaling;
	 * paintAxials draws the primary axial line at this row.
	 */
	private int m_AxialSlice;
	/**
	 * Grid panel count of the "PA" view; it limits how many secondary axials follow the focus, and
	 * a value above 1 enables axial labels and highlighting.
	 */
	protected int m_VisibleAxialCnt;
	/**
	 * Grid focus of the "PA" view; paintAxials draws this many secondary axials before the primary
	 * one and numbers the primary line m_FocusAxial + 1.
	 */
	protected int m_FocusAxial;
	/**
	 * Distance of the axial module converted from millimetres to pixels by dividing by
	 * m_PixelSize_mm; it is rounded to whole pixels when the secondary axial lines are spaced.
	 */
	protected double m_AxialDistance;
	protected int m_PanoramicFocus;
	/**
	 * These display flags are set only by actionModeChangePerformed and are read by the paint
	 * methods.
	 */
	private boolean m_ShowPanContour = true;
	private boolean m_ShowAxial = true;
	protected boolean m_ShowAllAxial = true;
	private boolean m_ShowPanoramic = true;
	private boolean m_ShowPanoramicAutofocus = true;
	private boolean m_ShowPanoramicAutofocusLayers = true;
	/**
	 * Contour points whose x is compared with the current slice and whose y becomes a vertical
	 * line position; the empty default lets calcPanIntersections return early.
	 */
	private Point2d[] m_PanContourPnts = new Point2d[0];
	/**
	 * Panoramic curve as a list of Vec3 arrays, of which only element 0 is used; it stays null
	 * until the controller supplies it, and null makes calcPanIntersections return early.
	 */
	protected ArrayList<Vec3[]> m_Vec3Spline = null;
	/**
	 * Autofocus layer and plane curves from the controller; both are null while panoramic
	 * autofocus is off for this module.
	 */
	protected ArrayList<ArrayList<Vec3[]>> m_PanAutofocusLayers = null;
	protected ArrayList<ArrayList<Vec3[]>> m_PanAutofocusPlane = null;
	/**
	 * Line positions in image pixels derived by calcPanIntersections; they are rebuilt whenever
	 * the slice or the curves change.
	 */
	private int[] m_ContourLines;
	private int[] m_PanoramicLines;
	/**
	 * Autofocus results from calcPanIntersections3D; both are reset to null whenever autofocus is
	 * off or has no data.
	 */
	private int[] m_PanoramicLinesLayers;
	private Point2d[] m_PanoramicLinesAutofocus;
	/**
	 * Grid panel count and focus of the "PP" view, updated on GRID_CHANGE; a count above 1 enables
	 * panorama labels and highlighting.
	 */
	protected int m_VisiblePanoramaCnt;
	protected int m_FocusPanorama;
	/**
	 * Becomes true on CUBE_CHANGED or on a FOCUS_CHANGE that generates; until then paintPanel
	 * paints only a black background.
	 */
	private boolean m_DataAvailable = false;
	private DecimalFormat m_ValueFormat = new DecimalFormat("0.00");
	/**
	 * Grid indexes to draw in white; -1 matches no line.
	 */
	protected int m_HighlightedAxial = -1;
	protected int m_HighlightedPanorama = -1;
	/**
	 * Data range from the controller; m_Min sets the vertical origin of the autofocus curve in
	 * paintPanoramas.
	 */
	protected int m_Min = 0;
	protected int m_Max = 0;
	
	/**
	 * The superclass receives the shared controllers and keys, and this panel then fixes its own
	 * viewing direction and border.
	 */
	public SagittalSlicePanel(CubeOrientation orientation, AbstractUI ui, ActionController actionController, int pos, String moduleKey, Color color, ImageController imageController)
	{
		super(actionController, imageController, moduleKey, ui, pos, orientation, true);
		m_ActionController = actionController;
		
		// DIR_X selects the width, height and depth directions that setDefaultSize reads from the
		// orientation.
		m_Dir = CubeOrientation.DIR_X;
		m_Color = color;
		BORDER = 1;
		
		// Generation starts off, so slice events only set m_SliceGenerationNeeded until generation
		// is turned on.
		m_GenerationState = false;
		
		m_PanAutofocusLayers = null;
		m_PanAutofocusPlane = null;
	}
	
	/**
	 * Image size comes from the orientation's sizes along the width and height directions of
	 * DIR_X, and depth is the size along DIR_X itself. The slice is centred: for example, a depth
	 * of 401 gives slice 200.
	 */
	public void setDefaultSize()
	{
		m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
		m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
		m_Depth = m_Orientation.getSize(m_Dir);
		// The zoom is reset before setScale so the fitted scale is based on a zoom of 1.
		m_ZoomFactor = 1.0;
		m_Slice = m_Depth / 2;
		setScale();
	}
	
	/**
	 * Fits the image into the painter by picking the smaller of the width and height ratios, and
	 * returns true only when m_ScaleFactor changed. Example: a 502x302 painter with zoom 1 and
	 * border 1 leaves 500x300; a 400x200 image gives ratios 1.25 and 1.5, so the scale is 1.25.
	 * The x offset is then (500-500)/2+1 = 1 and the y offset is (300-250)/2+1 = 26.
	 */
	@Override
	public boolean setScale()
	{
		boolean bScaleChange = false;
		
		double dwidth, dheight;
		double dspwidth, dspheight, scale;
		
		Dimension sp = m_Painter.getSize();
		
		// The zoom enlarges only the space available for fitting, not the painter size used for
		// the offsets below, so a zoom above 1 makes the offsets negative; scaleImage and
		// paintScale react to that.
		dspwidth = sp.width * m_ZoomFactor - (2 * BORDER);
		dspheight = sp.height * m_ZoomFactor - (2 * BORDER);
		
		dwidth = (double) m_Width;
		dheight = (double) m_Height;
		
		scale = dspwidth / dwidth;
		
		// On a tie the height ratio is taken, which is the same value, so the scale is the minimum
		// of the two ratios.
		if (scale >= dspheight / dheight)
		{
			scale = dspheight / dheight;
			if (m_ScaleFactor != scale)
			{
				m_ScaleFactor = scale;
				bScaleChange = true;
			}
		}
		else if (m_ScaleFactor != scale)
		{
			m_ScaleFactor = scale;
			bScaleChange = true;
		}
		
		// Centres the scaled image inside the border.
		m_Xoffset = (int) ((sp.width - 2 * BORDER) - dwidth * m_ScaleFactor) / 2 + BORDER;
		m_Yoffset = (int) ((sp.height - 2 * BORDER) - dheight * m_ScaleFactor) / 2 + BORDER;
		
		return bScaleChange;
	}
	
	/**
	 * Returns early while the painter has no size, which leaves m_SliceGenerationNeeded as it was
	 * so the next REGENERATE event tries again.
	 */
	protected void generate(Object obj, boolean bCorrectData)
	{
		if (m_Painter.getWidth() <= 0 || m_Painter.getHeight() <= 0) return;
		
		SliceControllerPan controller = (SliceControllerPan) obj;
		m_PanContourPnts = controller.getContourPoints();
		m_Vec3Spline = controller.getCurrentVec3Spline();
		m_PixelSize_mm = controller.getPixelSize();
		
		SliceView sview = controller.getSliceView(m_ModuleKey);
		m_Focus = sview.getGridFocus();
		m_VisibleCnt = sview.getGridPanelCnt();
		m_FocusSlice = (int) controller.getCurrentSlice(m_ModuleKey);
		
		// Slice = current slice + position × distance in pixels, rounded half up. Example: current
		// slice 120, distance 2.0 mm and pixel size 0.25 mm give 8 px, so the panel at position -1
		// shows slice 112.
		setSlice((int) controller.getCurrentSlice(m_ModuleKey) + m_Position * (int) (controller.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5d));
		setScale();
		
		m_AxialSlice = (int) controller.getCurrentSlice("PA");
		m_AxialDistance = controller.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
		m_Thickness = controller.getThickness(m_Position, m_ModuleKey);
		m_PanoramicFocus = controller.getCurrentPanoramic();
		m_Min = controller.getDataRangeMin();
		m_Max = controller.getDataRangeMax();
		// Runs after setSlice because the intersections are filtered against m_Slice.
		calcPanIntersections();
		
		// With bCorrectData the image is regenerated; otherwise only the autofocus lines are
		// refreshed, and that refresh also repaints.
		if (bCorrectData)
		{
			regenerate(true);
		}
		else
		{
			// update panoramic autofocus anyway !
			updatePanoramicAutofocus(controller);
		}
		
		m_SliceGenerationNeeded = false;
	}
	
	/**
	 * The popup appears only while no object is attached. The click point is converted from
	 * painter coordinates to screen coordinates for showPopup.
	 */
	@Override
	public void handlePopUp(MouseEvent me)
	{
		if (!m_Attached && m_AllowToolPop)
		{
			Point sp = me.getPoint();
			
			SwingUtilities.convertPointToScreen(sp, m_Painter);
			
			m_CubeContainer.showPopup(sp, this);
		}
	}
	
	@Override
	public void handleMouseEntering()
	{
		m_MouseOn = true;
		// Highlights this panel's grid index, focus + position; for example, focus 2 and position
		// -1 highlight index 1.
		m_ActionController.setHighlightedIndex(m_Position + m_Focus, m_ModuleKey);
	}
	
	@Override
	public void handleMouseExiting()
	{
		m_MouseOn = false;
		m_ActionController.setHighlightedIndex(-1, m_ModuleKey);
		
		m_Painter.repaint();
	}
	
	/**
	 * Removing the offset and dividing by the scale turns the painter point into image pixel
	 * coordinates. Those coordinates are paired with the current slice, rotated into volume
	 * coordinates and sampled as a 3x3 HU value, which paintCursors shows while the mouse is over
	 * the panel.
	 */
	@Override
	public void handleMouseMove(UserActionAdapter action)
	{
		if (!m_ImageController.imageAvailable()) return;
		
		Point point = action.getPoint();
		double dx = (double) (point.x - m_Xoffset) / m_ScaleFactor;
		double dy = (double) (point.y - m_Yoffset) / m_ScaleFactor;
		
		// show HU values
		Point3d vox = m_Orientation.rotatePoint(new Point3d(m_Slice, (int) dx, (int) dy));
		m_HU = m_ImageController.getHU3x3(vox, m_Dir);
		
		m_Painter.repaint();
	}
	
	/**
	 * A right drag rotates and a left drag translates the cube in CUBE_EDITING mode. After that,
	 * in every mode, the point is mapped to image pixels to feed measurements, ROIs or the
	 * attached object.
	 */
	@Override
	public boolean handleMouseDrag(UserActionAdapter action)
	{
		boolean bConsumed = false;
		
		double dsx;
		double dsy;
		
		// is right mouse button pressed ?
		if (action.isRightDown())
		{
			if (m_CurrentActionMode == CUBE_EDITING)
			{
				// identify rotation
				double dAngle = getAngle(m_LastMousePoint);
				// The rotation is the change in angle between the previous and current mouse
				// points, both measured by getAngle.
				dsx = (getAngle(action.getPoint()) - dAngle);
				
				// shift angle into the range -pi..pi
				while (dsx > 2.0 * Math.PI)
				{
					dsx = dsx - 2.0 * Math.PI;
				}
				while (dsx < -2.0 * Math.PI)
				{
					dsx = dsx + 2.0 * Math.PI;
				}
				if (dsx > Math.PI)
				{
					dsx = -2.0 * Math.PI + dsx;
				}
				if (dsx < (-Math.PI))
				{
					dsx = 2.0 * Math.PI + dsx;
				}
				
				// carry out rotation
				if (m_Dir != CubeOrientation.DIR_Y)
				{
					m_Orientation.rotate(m_Dir, -dsx, true);
					m_Orientation.cubeExplored(true);
				}
				else
				{
					m_Orientation.rotate(m_Dir, dsx, true);
					m_Orientation.cubeExplored(true);
				}
				
				bConsumed = true;
			}
			// remember last point
			m_LastMousePoint = action.getPoint();
		}
		else if (action.isLeftDown())
		{
			if (m_CurrentActionMode == CUBE_EDITING)
			{
				// calculate translation in px
				dsx = (double) ((action.getPoint().x - m_LastMousePoint.x) * m_WDir);
				dsy = (double) ((action.getPoint().y - m_LastMousePoint.y) * m_HDir);
				
				// translate cube
				if (dsx != 0 || dsy != 0)
				{
					m_Orientation.translate(m_Dir, (int) dsx, (int) dsy, true);
					m_Orientation.cubeExplored(true);
				}
				bConsumed = true;
			}
			m_LastMousePoint = action.getPoint();
		}
		// Converts the point to image pixels the same way as handleMouseMove.
		Point currPoint = action.getPoint();
		currPoint.x -= m_Xoffset;
		currPoint.y -= m_Yoffset;
		dsx = currPoint.x / m_ScaleFactor;
		dsy = currPoint.y / m_ScaleFactor;
		currPoint.x = (int) dsx;
		currPoint.y = (int) dsy;
		// A point outside the image ends handling and reports the event as consumed, including
		// after a rotation or translation above.
		if (!pointInsideImage(currPoint)) return true;
		if (m_CurrentActionMode == LENGTH_MEASURING)
		{
			if (m_CurrentLength != null)
			{
				m_CurrentLength.replaceLastPnt(currPoint);
				m_Painter.repaint();
				bConsumed = true;
			}
		}
		else if (m_CurrentActionMode == ANGLE_MEASURING)
		{
			if (m_CurrentAngle != null)
			{
				m_CurrentAngle.replaceLastPnt(currPoint);
				m_Painter.repaint();
				bConsumed = true;
			}
		}
		// This chain is separate from the measuring chain above, so in every mode except the two
		// ROI modes an attached object is moved, including in the measuring modes.
		if (m_CurrentActionMode == SQUARE_ROI_ADDING || m_CurrentActionMode == CIRCLE_ROI_ADDING)
		{
			// Like the length and angle branches, this acts only once a press has created
			// m_Current2DROI.
			if (m_Current2DROI != null)
			{
				m_Current2DROI.replaceLastPnt(currPoint);
				m_Painter.repaint();
				bConsumed = true;
			}
		}
		else if (m_Attached)
		{
			// m_Drag stays set until handleMouseRelease clears it.
			m_Drag = true;
			m_AttachedObject.move(currPoint);
			m_Painter.repaint();
			bConsumed = true;
		}
		return bConsumed;
	}
	
	/**
	 * Commits the work of the current mode. In every mode the attachment and drag flags are then
	 * cleared.
	 */
	@Override
	public void handleMouseRelease(UserActionAdapter action)
	{
		int currType;
		
		if (m_CurrentActionMode == CUBE_EDITING)
		{
			// The turn is committed only if a drag actually explored the cube.
			if (m_Orientation.inExploredState())
			{
				m_Orientation.cubeTurned(true);
			}
			m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		else if (m_CurrentActionMode == ANGLE_MEASURING)
		{
			if (m_CurrentAngle != null && m_CurrentAngle.done())
			{
				m_ActionController.storeAngle(Constant3D.getUIKey(m_ModuleKey));
				m_MeasuringOn = false;
			}
		}
		else if (m_CurrentActionMode == LENGTH_MEASURING && !m_PolyLength)
		{
			// A plain length is stored once it has exactly two control points; poly lengths are
			// not stored on release.
			if (m_CurrentLength != null && m_CurrentLength.getCtrlCnt() == 2)
			{
				m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
				m_MeasuringOn = false;
			}
		}
		else if (m_CurrentActionMode == SQUARE_ROI_ADDING || m_CurrentActionMode == CIRCLE_ROI_ADDING)
		{
			if (m_Current2DROI != null && m_Current2DROI.done())
			{
				// Statistics are computed before the ROI is stored, so the stored ROI carries
				// them.
				calculate2DHUStatistics(m_Current2DROI);
				m_ActionController.storeROI(m_ModuleKey, m_CurrentActionMode == SQUARE_ROI_ADDING);
				m_MeasuringOn = false;
			}
		}
		else if ((m_CurrentActionMode != CUBE_EDITING) && m_Attached)
		{
			if (m_AttachedObject.moved())
			{
				// The type codes match the casts below: 3 is a length, 4 an angle, 5 or 6 a text,
				// and 7 or 8 an ROI.
				currType = m_AttachedObject.getType();
				if (currType == 3)
				{
					m_ActionController.updateLength(m_CubeContainer.getUIKey(), (Length2D) m_AttachedObject);
				}
				else if (currType == 4)
				{
					m_ActionController.updateAngle(m_CubeContainer.getUIKey(), (Angle2D) m_AttachedObject);
				}
				else if (currType == 5 || currType == 6)
				{
					m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D) m_AttachedObject);
				}
				else if (currType == 7 || currType == 8)
				{
					// HU statistics are recomputed unless the movement kind is VALUE_TRANSLATION.
					if (m_AttachedObject.getMovement() != Model2D.VALUE_TRANSLATION) calculate2DHUStatistics((ROI2D) m_AttachedObject);
					m_ActionController.updateROI(m_CubeContainer.getUIKey(), (ROI2D) m_AttachedObject);
				}
			}
			m_AttachedObject.setAttached(false);
			m_Painter.setCursor(DEFAULT_CURSOR);
			m_Painter.repaint();
		}
		m_Attached = false;
		m_Drag = false;
	}
	
	/**
	 * The point is made relative to the image origin but not divided by the scale; contains
	 * receives the scale factor instead. A double-click on the attached object opens its dialog.
	 */
	@Override
	public boolean handleModelessPress(UserActionAdapter event)
	{
		boolean bConsumed = false;
		if (m_CurrentActionMode != CUBE_EDITING)
		{
			Point point = event.getPoint();
			point.x -= m_Xoffset;
			point.y -= m_Yoffset;
			
			// open dialog of the object with double click
			if (m_AttachedObject != null && m_AttachedObject.contains(point, m_ScaleFactor, 0) && event.getClickCount() > 1)
			{
				m_AttachedObject.setAttached(false);
				m_Painter.repaint();
				openDialog();
				bConsumed = true;
			}
			
			// change object color with right button
			if (event.isRightDown() && m_AttachedObject != null && m_AttachedObject.activated())
			{
				if (m_AttachedObject.getType() != Model2D.SPLINE)
				{
					bConsumed = true;
					colorChangeAction(m_ActionController);
				}
			}
			else
			{
				activateObject(point, event.isShiftDown());
				if (m_Attached)
				{
					m_Painter.setCursor(crossHairCursor);
					bConsumed = true;
				}
			}
		}
		return bConsumed;
	}
	
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		super.actionModeChangePerformed(event);
		
		int id = event.getID();
		boolean on = event.on();
		// Any mode change forces paintPanel to rebuild the cached scale copy.
		m_ResetScaleCopy = true;
		
		if (id == ActionModeChangeEvent.PANORAMIC_CONTOUR_SHOW)
		{
			m_ShowPanContour = on;
		}
		else if (id == ActionModeChangeEvent.AXIAL_SHOW)
		{
			m_ShowAxial = on;
		}
		else if (id == ActionModeChangeEvent.ALL_AXIAL_SHOW)
		{
			m_ShowAllAxial = on;
		}
		else if (id == ActionModeChangeEvent.PANORAMIC_SHOW)
		{
			m_ShowPanoramic = on;
		}
		else if (id == ActionModeChangeEvent.PANORAMIC_AUTOFOCUS_SHOW)
		{
			m_ShowPanoramicAutofocus = on;
		}
		else if (id == ActionModeChangeEvent.PANORAMIC_AUTOFOCUS_LAYERS_SHOW)
		{
			m_ShowPanoramicAutofocusLayers = on;
		}
		else if (id == ActionModeChangeEvent.DRAW_PANORAMIC || id == ActionModeChangeEvent.EDIT_PANORAMIC)
		{
			if (on)
			{
				m_CurrentActionMode = BASIC;
			}
			else
			{
				m_CurrentActionMode = m_PreviousActionMode;
			}
		}
		m_Painter.repaint();
	}
	
	/**
	 * Each event either refreshes fields from the controller and regenerates or repaints when
	 * generation is on, or sets m_SliceGenerationNeeded so a later REGENERATE event runs generate.
	 */
	@Override
	public void sliceChangePerformed(SliceChangeEvent event)
	{
		super.sliceChangePerformed(event);
		int id = event.getID();
		boolean adjusting = event.getChangeState();
		SliceControllerPan controller;
		if (id == SliceChangeEvent.REGENERATE)
		{
			// Runs only when an earlier event deferred work.
			if (isGenerationState() && m_SliceGenerationNeeded)
			{
				generate(event.getSource(), true);
			}
		}
		else if (id == SliceChangeEvent.PANORAMIC_TYPE_CHANGE || id == SliceChangeEvent.PANORAMIC_AUTOFOCUS_CHANGE)
		{
			// Runs whether or not generation is on, because updatePanoramicAutofocus only rebuilds
			// overlay lines and repaints.
			controller = (SliceControllerPan) event.getSource();
			m_Min = controller.getDataRangeMin();
			m_Max = controller.getDataRangeMax();
			updatePanoramicAutofocus(controller);
		}
		else if (id == SliceChangeEvent.CUBE_CHANGED)
		{
			controller = (SliceControllerPan) event.getSource();
			m_Thickness = controller.getThickness(m_Position, m_ModuleKey);
			m_DataAvailable = true;
			// setDefaultSize resets the zoom and centres the slice before the controller's slice
			// is applied below.
			setDefaultSize();
			if (isGenerationState())
			{
				m_PanContourPnts = controller.getContourPoints();
				m_Vec3Spline = controller.getCurrentVec3Spline();
				m_PixelSize_mm = controller.getPixelSize();
				m_FocusSlice = (int) controller.getCurrentSlice("PS");
				m_Distance = controller.getDistance(m_ModuleKey) / m_PixelSize_mm;
				// Same slice formula as in generate, using the "PS" slice and this panel's
				// position.
				setSlice((int) controller.getCurrentSlice("PS") + m_Position * (int) (m_Distance + 0.5d));
				m_AxialSlice = (int) controller.getCurrentSlice("PA");
				m_AxialDistance = controller.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
				m_PanoramicFocus = controller.getCurrentPanoramic();
				calcPanIntersections();
				regenerate(true);
			}
			else
			{
				m_SliceGenerationNeeded = true;
			}
		}
		else if (id == SliceChangeEvent.FOCUS_CHANGE)
		{
			if (Constant3D.keyOfPanoramic(event.getKey()))
			{
				m_LastView = null;
				// While the focus is still adjusting, panels other than position 0 defer; position
				// 0 updates live and regenerates fully once adjusting ends.
				if (m_Position != 0 && adjusting)
				{
					m_SliceGenerationNeeded = true;
				}
				else if (isGenerationState())
				{
					controller = (SliceControllerPan) event.getSource();
					m_PanContourPnts = controller.getContourPoints();
					m_Vec3Spline = controller.getCurrentVec3Spline();
					m_FocusSlice = (int) controller.getCurrentSlice("PS");
					m_Distance = controller.getDistance(m_ModuleKey) / m_PixelSize_mm;
					setSlice((int) controller.getCurrentSlice("PS") + m_Position * (int) (m_Distance + 0.5d));
					m_AxialSlice = (int) controller.getCurrentSlice("PA");
					m_AxialDistance = controller.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
					m_PanoramicFocus = controller.getCurrentPanoramic();
					calcPanIntersections();
					m_DataAvailable = true;
					m_Thickness = controller.getThickness(m_Position, m_ModuleKey);
					setScale();
					updatePanoramicAutofocus(controller);
					regenerate(!adjusting);
				}
			}
		}
		else if (id == SliceChangeEvent.CUBE_RANGE_CHANGED)
		{
			if (isGenerationState())
			{
				controller = (SliceControllerPan) event.getSource();
				m_AxialSlice = (int) controller.getCurrentSlice("PA");
				m_AxialDistance = controller.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
				m_Min = controller.getDataRangeMin();
				m_Max = controller.getDataRangeMax();
				// Only overlay inputs change here, so a repaint is enough.
				m_PanoramicFocus = controller.getCurrentPanoramic();
				m_Painter.repaint();
			}
			else
			{
				m_SliceGenerationNeeded = true;
			}
		}
		else if (id == SliceChangeEvent.THICKNESS_CHANGE)
		{
			// Ignores thickness changes meant for other modules.
			if (!m_ModuleKey.equals(event.getKey())) return;
			controller = (SliceControllerPan) event.getSource();
			m_Thickness = controller.getThickness(m_Position, m_ModuleKey);
			if (isGenerationState())
			{
				regenerate(true);
			}
			else
			{
				m_SliceGenerationNeeded = true;
			}
		}
		else if (id == SliceChangeEvent.LOOKUP_TABLE_CHANGE)
		{
			if (isGenerationState())
			{
				regenerate(true);
			}
			else
			{
				m_SliceGenerationNeeded = true;
			}
		}
		else if (id == SliceChangeEvent.CUBE_TURNED)
		{
			if (isGenerationState())
			{
				controller = (SliceControllerPan) event.getSource();
				regenerate(true);
			}
			else
			{
				m_SliceGenerationNeeded = true;
			}
		}
		else if (id == SliceChangeEvent.CUBE_EXPLORED)
		{
			// Only the panel under the mouse and the panel at position 0 react. Annotations are
			// cleared before the image is regenerated with false.
			if (m_MouseOn || m_Position == 0)
			{
				clearAnnotations();
				if (isGenerationState())
				{
					regenerate(false);
				}
				else
				{
					m_SliceGenerationNeeded = true;
				}
			}
		}
		else if (id == SliceChangeEvent.CUBE_CLEARED)
		{
			// Only cube 0 resets this panel.
			if (event.getCubeId() == 0)
			{
				resetImage();
				m_GenerationState = false;
				// An empty list instead of null lets calcPanIntersections still run and yield no
				// panoramic lines.
				m_Vec3Spline = new ArrayList<Vec3[]>();
			}
		}
		else if (id == SliceChangeEvent.DEFAULT_STATE)
		{
			// Direction signs return to 1, so drag translations and text or ROI drawing use
			// unflipped axes.
			m_WDir = 1;
			m_HDir = 1;
			setDefaultSize();
			if (isGenerationState())
			{
				generate(event.getSource(), true);
			}
			else
			{
				m_SliceGenerationNeeded = true;
			}
		}
		else if (id == SliceChangeEvent.PANEL_RESIZED)
		{
			// The cached scale copy must be rebuilt at the new painter size.
			m_ResetScaleCopy = true;
			if (isGenerationState())
			{
				setScale();
				regenerate(true);
			}
			else
			{
				m_SliceGenerationNeeded = true;
			}
		}
		else if (id == SliceChangeEvent.GRID_CHANGE)
		{
			controller = (SliceControllerPan) event.getSource();
			String key = event.getKey();
			// A grid change for this module moves the slice and regenerates. Changes for "PP" or
			// "PA" only update the panorama or axial counts and repaint the lines.
			if (m_ModuleKey.equals(key))
			{
				if (isGenerationState())
				{
					SliceView sview = controller.getSliceView(key);
					m_Focus = sview.getGridFocus();
					m_VisibleCnt = sview.getGridPanelCnt();
					setScale();
					m_FocusSlice = (int) controller.getCurrentSlice("PS");
					setSlice((int) controller.getCurrentSlice("PS") + m_Position * (int) (controller.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5d));
					m_PanoramicFocus = controller.getCurrentPanoramic();
					regenerate(true);
				}
				else
				{
					m_SliceGenerationNeeded = true;
				}
			}
			else if (key.equals("PP"))
			{
				SliceView sview = controller.getSliceView(key);
				m_VisiblePanoramaCnt = sview.getGridPanelCnt();
				m_FocusPanorama = sview.getGridFocus();
				if (isGenerationState())
				{
					m_Painter.repaint();
				}
			}
			else if (key.equals("PA"))
			{
				SliceView sview = controller.getSliceView(key);
				m_VisibleAxialCnt = sview.getGridPanelCnt();
				m_FocusAxial = sview.getGridFocus();
				if (isGenerationState())
				{
					m_Painter.repaint();
				}
			}
		}
		else if (id == SliceChangeEvent.DISTANCE_CHANGE)
		{
			String key = event.getKey();
			if (key.equals(m_ModuleKey))
			{
				controller = (SliceControllerPan) event.getSource();
				m_LastView = null;
				// While the distance is still being adjusted, the slice is not recomputed and
				// regeneration is deferred.
				if (isGenerationState() && !adjusting)
				{
					m_FocusSlice = (int) controller.getCurrentSlice("PS");
					m_Distance = controller.getDistance(m_ModuleKey) / m_PixelSize_mm;
					setSlice((int) controller.getCurrentSlice("PS") + m_Position * (int) (m_Distance + 0.5d));
					regenerate(true);
				}
				else
				{
					m_SliceGenerationNeeded = true;
				}
			}
			else if (Constant3D.axialOfThisModule(key, m_ModuleKey))
			{
				if (isGenerationState())
				{
					controller = (SliceControllerPan) event.getSource();
					m_AxialDistance = controller.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
					m_Painter.repaint();
				}
				else
				{
					m_SliceGenerationNeeded = true;
				}
			}
		}
		else if (id == SliceChangeEvent.HIGHLIGHT_CHANGE)
		{
			if (isGenerationState())
			{
				controller = (SliceControllerPan) event.getSource();
				// update highlighted axial and panorama
				boolean bonII = false;
				// Highlights are tracked only when more than one line of that kind is visible, and
				// the panel repaints only if one was updated.
				if (m_VisibleAxialCnt > 1)
				{
					m_HighlightedAxial = controller.getHighlitedAxial();
					bonII = true;
				}
				if (m_VisiblePanoramaCnt > 1)
				{
					m_HighlightedPanorama = controller.getHighlitedPanorama();
					bonII = true;
				}
				if (bonII) m_Painter.repaint();
			}
		}
		else if (id == SliceChangeEvent.PANORAMIC_SYSTEM_CHANGE || id == SliceChangeEvent.PANORAMIC_FOCUS_CHANGE || id == SliceChangeEvent.PANORAMIC_THICKNESS_CHANGE || id == SliceChangeEvent.PANORAMIC_DISTANCE_CHANGE)
		{
			if (isGenerationState())
			{
				controller = (SliceControllerPan) event.getSource();
				m_PanContourPnts = controller.getContourPoints();
				m_Vec3Spline = controller.getCurrentVec3Spline();
				m_FocusSlice = (int) controller.getCurrentSlice("PS");
				m_Distance = controller.getDistance(m_ModuleKey) / m_PixelSize_mm;
				// Recomputes the slice from the fresh distance before calcPanIntersections filters
				// against m_Slice; updatePanoramicAutofocus then repaints.
				setSlice((int) controller.getCurrentSlice("PS") + m_Position * (int) (controller.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5d));
				m_AxialSlice = (int) controller.getCurrentSlice("PA");
				m_AxialDistance = controller.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
				m_PanoramicFocus = controller.getCurrentPanoramic();
				m_Min = controller.getDataRangeMin();
				m_Max = controller.getDataRangeMax();
				calcPanIntersections();
				updatePanoramicAutofocus(controller);
			}
			else
			{
				m_SliceGenerationNeeded = true;
			}
		}
	}
	
	/**
	 * Replaces every wheel listener on the painter with a single listener that steps this module's
	 * slice. The listener is created once and reused on later calls.
	 */
	@Override
	public void setLayerAdjMode()
	{
		MouseWheelListener[] listeners = m_Painter.getMouseWheelListeners();
		for (MouseWheelListener listener : listeners)
		{
			m_Painter.removeMouseWheelListener(listener);
		}
		if (m_LayerMouseWheelListener == null)
		{
			m_LayerMouseWheelListener = new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent e)
				{
					// A positive rotation moves the slice 4 lower and any other rotation moves it
					// 4 higher. A change that would leave 0..m_Depth-1 is dropped: for example,
					// slice 2 would become -2, so nothing is sent.
					if (e.getWheelRotation() > 0)
					{
						int sl = (int) (m_FocusSlice - 4);
						if (sl >= 0)
						{
							m_ActionController.sliceChange(m_ModuleKey, sl, false);
						}
					}
					else
					{
						int sl = (int) (m_FocusSlice + 4);
						if (sl < m_Depth)
						{
							m_ActionController.sliceChange(m_ModuleKey, sl, false);
						}
					}
				}
			};
		}
		m_MouseWheelListener = m_LayerMouseWheelListener;
		m_Painter.addMouseWheelListener(m_MouseWheelListener);
	}
	
	/**
	 * Keeps contour and curve points whose x lies within 1.5 of the current slice and merges
	 * neighbouring points with optimizeLines. The y of each kept point, rounded half up, becomes a
	 * line position; for example, y 41.6 gives 42.
	 */
	private void calcPanIntersections()
	{
		if (m_Vec3Spline == null || m_PanContourPnts == null || m_PanContourPnts.length == 0) return;
		
		//
		// Panoramic contour points
		//
		Vector<Point2d> contourPts = new Vector<Point2d>();
		for (int i = 0; i < m_PanContourPnts.length; i++)
		{
			if (Math.abs(m_PanContourPnts[i].x - m_Slice) < 1.5d)
			{
				contourPts.add(m_PanContourPnts[i]);
			}
		}
		contourPts = optimizeLines(contourPts);
		m_ContourLines = new int[contourPts.size()];
		for (int i = 0; i < contourPts.size(); i++)
		{
			double y = contourPts.get(i).y;
			m_ContourLines[i] = (int) (y + 0.5d);
		}
		
		//
		// Panoramic curve lines
		//
		Vector<Point2d> panLineX = new Vector<Point2d>();
		for (Vec3[] pnt : m_Vec3Spline)
		{
			if (Math.abs(pnt[0].x - m_Slice) < 1.5d)
			{
				panLineX.add(new Point2d(pnt[0].x, pnt[0].y));
			}
		}
		panLineX = optimizeLines(panLineX);
		m_PanoramicLines = new int[panLineX.size()];
		for (int i = 0; i < panLineX.size(); i++)
		{
			double y = panLineX.get(i).y;
			m_PanoramicLines[i] = (int) (y + 0.5d);
		}
	}
	
	/**
	 * Uses the same 1.5 window but maps each kept point to (y, z), so in the result x holds the
	 * curve's y and y holds its z.
	 */
	private Vector<Point2d> calcPanIntersections(ArrayList<Vec3[]> splineList)
	{
		Vector<Point2d> panLineX = new Vector<Point2d>();
		for (int i = 0; i < splineList.size(); i++)
		{
			Vec3[] pnt = splineList.get(i);
			if (Math.abs(pnt[0].x - m_Slice) < 1.5d)
			{
				panLineX.add(new Point2d(pnt[0].y, pnt[0].z));
			}
		}
		return optimizeLines(panLineX);
	}
	
	/**
	 * Both results are cleared first, so old lines disappear when autofocus is off or has no
	 * layers. Layers keep only the truncated first coordinate as a line position, and the plane
	 * keeps truncated (x, y) pairs for the autofocus path.
	 */
	private void calcPanIntersections3D()
	{
		Vector<Point2d> panAutofocusLines = new Vector<Point2d>();
		Vector<Point2d> panLayerLines = new Vector<Point2d>();
		
		//
		// Panoramic autofocus lines
		//
		m_PanoramicLinesLayers = null;
		m_PanoramicLinesAutofocus = null;
		if (!m_ActionController.getPanoramicAutofocus(m_ModuleKey) || m_PanAutofocusLayers == null || m_PanAutofocusPlane == null || m_PanAutofocusLayers.isEmpty() || m_PanAutofocusLayers.get(0).isEmpty()) return;
		// layers
		int gIndex = 0;
		for (ArrayList<Vec3[]> splineList : m_PanAutofocusLayers)
		{
			Vector<Point2d> layerPoints = calcPanIntersections(splineList);
			for (Point2d p : layerPoints)
			{
				panLayerLines.add(new Point2d((int) p.x, 0d));
			}
		}
		m_PanoramicLinesLayers = new int[panLayerLines.size()];
		for (int i = 0; i < panLayerLines.size(); i++)
		{
			double y = panLayerLines.get(i).x;
			m_PanoramicLinesLayers[i] = (int) y;
		}
		// plane
		for (ArrayList<Vec3[]> splineList : m_PanAutofocusPlane)
		{
			Vector<Point2d> planePoints = calcPanIntersections(splineList);
			for (Point2d p : planePoints)
			{
				panAutofocusLines.add(new Point2d((int) p.x, (int) p.y));
			}
		}
		m_PanoramicLinesAutofocus = new Point2d[panAutofocusLines.size()];
		for (int i = 0; i < panAutofocusLines.size(); i++)
		{
			double x = panAutofocusLines.get(i).x;
			double y = panAutofocusLines.get(i).y;
			m_PanoramicLinesAutofocus[i] = new Point2d(x, y);
		}
	}
	
	/**
	 * Walks the points in order and starts a new group whenever a point's y differs by 3 or more
	 * from the previous point. Each group keeps the point with x closest to m_Slice. Example: y
	 * 10, 11.5, 12, 20 with x distances 0.4, 0.1, 0.9, 0.2 gives two groups and keeps 11.5 and 20.
	 * Only neighbours in list order are merged, and a single-point list is returned as the same
	 * object.
	 */
	private Vector<Point2d> optimizeLines(Vector<Point2d> pointList)
	{
		Vector<Point2d> optPoints = new Vector<Point2d>();
		if (pointList.size() == 0 || pointList == null) return optPoints;
		if (pointList.size() == 1) return pointList;
		final double DIFF_DISTANCE = 3d;
		Point2d curPoint = null;
		Point2d bestPoint = null;
		double dist, distBest = 0d;
		for (int i = 0; i < pointList.size(); i++)
		{
			if (curPoint == null)
			{
				curPoint = pointList.get(i);
				distBest = Math.abs(curPoint.x - m_Slice);
				bestPoint = curPoint;
			}
			else
			{
				Point2d point = pointList.get(i);
				dist = Math.abs(point.x - m_Slice);
				if (Math.abs(curPoint.y - point.y) < DIFF_DISTANCE)
				{
					if (dist < distBest)
					{
						bestPoint = point;
						distBest = dist;
					}
					curPoint = point;
				}
				else
				{
					// store best point of the finished group
					optPoints.add(bestPoint);
					curPoint = point;
					bestPoint = point;
					distBest = dist;
				}
			}
		}
		// This adds the best point of the last group.
		if (bestPoint != null) optPoints.add(bestPoint);
		return optPoints;
	}
	
	/**
	 * When the zoom made an offset negative, and fromOriginal is set, an equal margin is cropped
	 * from both sides before scaling so only the visible part is scaled. Example: x offset -101,
	 * border 1 and scale 2 give xo = 50, so a 400-wide image becomes a 300-wide subimage. The
	 * subimage bounds are kept in fields, and a scale of 0 or less returns the input.
	 */
	@Override
	public BufferedImage scaleImage(BufferedImage image, boolean smoothedScaled, boolean fromOriginal)
	{
		if (m_ScaleFactor > 0d)
		{
			BufferedImage retImage = image;
			// make a subimage, if offset towards origin and requested
			if ((m_Xoffset < 0 || m_Yoffset < 0) && fromOriginal)
			{
				int xo = 0;
				int yo = 0;
				if (m_Xoffset < 0 && fromOriginal) xo = (int) ((Math.abs(m_Xoffset) - BORDER) / m_ScaleFactor);
				if (m_Yoffset < 0 && fromOriginal) yo = (int) ((Math.abs(m_Yoffset) - BORDER) / m_ScaleFactor);
				retImage = image.getSubimage(xo, yo, image.getWidth() - 2 * xo, image.getHeight() - 2 * yo);
				// store subimage parameters
				m_SubImageXOff = xo;
				m_SubImageYOff = yo;
				m_SubImageWidth = image.getWidth() - 2 * xo;
				m_SubImageHeight = image.getHeight() - 2 * yo;
			}
			else
			{
				m_SubImageXOff = 0;
				m_SubImageYOff = 0;
				m_SubImageWidth = image.getWidth();
				m_SubImageHeight = image.getHeight();
			}
			// scale subimage
			return ImageTools.scaleImage(retImage, m_ScaleFactor, (smoothedScaled) ? AffineTransformOp.TYPE_BILINEAR : AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		}
		else
		{
			return image;
		}
	}
	
	public int getDepth()
	{
		return m_Depth;
	}
	
	/**
	 * The buffer is reused and cleared to black while the painter size is unchanged; otherwise a
	 * new RGB image is made, which starts black. The image is drawn at the origin, the rulers are
	 * drawn on top, and the reset flag is cleared.
	 */
	@Override
	protected void generateScaleCopy()
	{
		Graphics2D g2d = null;
		int w = m_Painter.getWidth();
		int h = m_Painter.getHeight();
		boolean bCreateNew = !(m_ScaleCopy != null && m_ScaleCopy.getWidth() == w && m_ScaleCopy.getHeight() == h);
		if (bCreateNew)
		{
			m_ScaleCopy = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		}
		else
		{
			g2d = m_ScaleCopy.createGraphics();
			g2d.setColor(Color.BLACK);
			g2d.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight());
		}
		if (g2d == null) g2d = m_ScaleCopy.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		m_ResetScaleCopy = false;
		g2d.drawImage(m_Image, 0, 0, null);
		paintScale(g2d, m_ScaleFactor, false, true);
		g2d.dispose();
	}
	
	@Override
	public void paintPanel(Graphics graphics)
	{
		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		g.setFont(RomexisLookAndFeel.getFont());
		g.setColor(Color.BLACK);
		// The background is cleared first, so the panel stays black when no image, no data or no
		// generation is available.
		g.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight());
		if (m_Image == null || !m_DataAvailable || !isGenerationState()) return;
		// produce ScaleCopy
		if (m_ScaleCopy == null || m_ResetScaleCopy) generateScaleCopy();
		// Quickshot mode shows an inverted copy, leaving the cache untouched.
		BufferedImage image = (m_Quickshot) ? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy;
		g.drawImage(image, 0, 0, null);
		// paint accessories
		boolean bPassiveMode = false;
		if (m_CurrentActionMode == ANGLE_MEASURING || m_CurrentActionMode == LENGTH_MEASURING)
		{
			bPassiveMode = true;
		}
		if (!m_ClearView)
		{
			paintAccessories(g, m_Xoffset, m_Yoffset, false, true);
			paintCursors(g, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
			if (m_ShowNumbers)
			{
				CubeOrientation.paintScaleText(g, m_ScaleFactor, 10, 17);
			}
			paintOrientationLabels(g, m_Painter.getWidth(), m_Painter.getHeight());
		}
		else if (bPassiveMode)
		{
			paintAccessories(g, m_Xoffset, m_Yoffset, false, true);
		}
	}
	
	public void paintComponent(Graphics graphics)
	{}
	
	/**
	 * In plan mode a frame is drawn around the image; on screen the rulers follow the painter
	 * bounds. Rulers are drawn only when the pixel size and image are known.
	 */
	@Override
	public void paintScale(Graphics2D g2d, double dscale, boolean bPlan, boolean bColors)
	{
		if (m_ClearView || !m_ShowRulers) return;
		
		int ty, by, lx, rx, ylx, uyby;
		double si_s = 1.0d;
		
		if (bColors)
		{
			g2d.setColor(getColor());
		}
		else
		{
			g2d.setColor(Color.WHITE);
		}
		if (bPlan)
		{
			int h = m_Height;
			int w = m_Width;
			int x = 0;
			int y = 0;
			ty = y;
			by = h - 1;
			lx = x;
			rx = w - 1;
			ylx = x;
			uyby = y;
			// Draw rectangle
			g2d.drawLine(lx, ty, lx, by);
			g2d.drawLine(lx, ty, rx, ty);
			g2d.drawLine(rx, ty, rx, by);
			g2d.drawLine(lx, by, rx, by);
		}
		else
		{
			int h = m_Painter.getHeight();
			int w = m_Painter.getWidth();
			int x = BORDER;
			int y = BORDER;
			ty = y;
			by = h - BORDER;
			lx = x;
			rx = w - BORDER;
			ylx = rx;
			uyby = by;
		}
		double dx_s = -1.0;
		if (m_PixelSize_mm > 1e-6)
		{
			// Screen pixels per millimetre: for example, scale 1.25 and pixel size 0.25 mm give 5
			// px/mm.
			dx_s = m_ScaleFactor * (1 / m_PixelSize_mm);
		}
		if (dx_s > 0d && m_Image != null)
		{
			int xsize0 = m_Image.getWidth();
			int ysize0 = m_Image.getHeight();
			// A negative x offset means the image's left edge is off screen. The ruler then starts
			// at the hidden width in whole millimetres, for example 100 px / 5 = 20 mm, and dda
			// carries the rounding remainder in tenths.
			if (m_Xoffset < 0)
			{
				double dx_mm = -1 * m_Xoffset / dx_s;
				int i_dx_mm = (int) (dx_mm + 0.5);
				int dda = (int) ((i_dx_mm - dx_mm) * 10);
				double height_px = m_Painter.getHeight() - 2 * BORDER;
				paintScaleX(g2d, i_dx_mm, dda, (int) height_px, xsize0, si_s, bColors, dx_s, false);
			}
			else
			{
				double height_px = m_Painter.getHeight() - 2 * BORDER;
				paintScaleX(g2d, 0, m_Xoffset, (int) height_px, xsize0, si_s, bColors, dx_s, false);
			}
			// The vertical ruler counts the image height in millimetres, for example 200 px × 0.25
			// = 50 mm, reduced by the hidden part when the y offset is negative.
			double ysize_mm = this.m_Height * m_PixelSize_mm;
			if (m_Yoffset < 0)
			{
				double dy_mm = ysize_mm + m_Yoffset / dx_s;
				int i_dy_mm = (int) (dy_mm + 0.5);
				int dda = (int) ((dy_mm - i_dy_mm) * 10);
				// The painter height is the extent along the vertical ruler.
				double height_px = m_Painter.getHeight() - 2 * BORDER;
				paintScaleY(g2d, i_dy_mm, BORDER, dda, (int) height_px, si_s, bColors, dx_s, false);
			}
			else
			{
				paintScaleY(g2d, (int) (ysize_mm + 0.5), BORDER, m_Yoffset, ysize0, si_s, bColors, dx_s, false);
			}
		}
	}
	
	@Override
	public void paintCursors(Graphics2D g2d, double dscale, int xoffset, int yoffset, boolean bPlan, boolean bColors, boolean[] showAccessories)
	{
		if (!m_ClearView)
		{
			// axials
			paintAxials(g2d, dscale, xoffset, yoffset, bPlan, bColors);
			// panoramas
			paintPanoramas(g2d, dscale, xoffset, yoffset, bPlan, bColors);
			if (m_ShowNumbers)
			{
				// panoramic nr in top right corner
				if (m_VisibleCnt > 1 || m_FullRangePrint)
				{
					String strNumber;
					if (m_FullRangePrint)
						strNumber = "" + m_FullRangePrintPosition;
					else
						strNumber = "" + (m_Focus + m_Position + 1);
					int ws = g2d.getFontMetrics().stringWidth(strNumber);
					Color color = (bColors) ? CubeOrientation.SAGITTAL : Color.DARK_GRAY;
					int x, y;
					if (bPlan)
					{
						x = (int) (m_Width * dscale + 0.5) + xoffset - 8;
						y = yoffset + 15;
					}
					else
					{
						x = m_Painter.getWidth() - 8;
						y = 15;
					}
					CubeOrientation.paintOrdinalText(g2d, strNumber, x - ws, y, color);
				}
				// HU value in right bottom corner
				if (m_MouseOn && !bPlan)
				{
					CubeOrientation.paintHUText(g2d, m_HU, m_Painter.getWidth() - 61, m_Painter.getHeight() - 31);
				}
			}
		}
	}
	
	/**
	 * Draws the primary axial at m_AxialSlice, then m_FocusAxial lines before it and
	 * m_VisibleAxialCnt - m_FocusAxial - 1 lines after it, spaced by the rounded axial distance.
	 * Example: axial 150, distance 9.6 (so 10), focus 2 and count 5 give lines at 130, 140, 150,
	 * 160 and 170, labelled 1 to 5. i_dZSlice_px and y2 hold the horizontal start and end of each
	 * line.
	 */
	protected void paintAxials(Graphics2D g2d, double dscale, int xoffset, int yoffset, boolean bPlan, boolean bColors)
	{
		if (m_FullRangePrint) return;
		int xm = 2;
		int i_dZSlice_px;
		int y2;
		Color colAxialLines;
		Color colAxialText = null;
		Color colSecLines;
		if (!bColors)
		{
			colAxialLines = Color.WHITE;
			colAxialText = Color.DARK_GRAY;
			colSecLines = Color.LIGHT_GRAY;
		}
		else
		{
			colAxialLines = CubeOrientation.AXIAL;
			colAxialText = CubeOrientation.AXIAL;
			colSecLines = CubeOrientation.SECONDARY_AXIAL;
		}
		int zMark = (int) (16d);
		Color col = colAxialLines;
		int imageWidthEnd = m_Painter.getWidth() - xm;
		// draw primary axial
		g2d.setStroke(new BasicStroke(1f));
		if (m_HighlightedAxial == m_FocusAxial)
		{
			g2d.setColor(Color.WHITE);
		}
		else
		{
			g2d.setColor(col);
		}
		int dZMark = 30;
		// In plan mode lines span the scaled image width and the stubs are a sixteenth of it; on
		// screen they span the painter width with 30 px stubs.
		if (bPlan)
		{
			i_dZSlice_px = xoffset;
			y2 = (int) (m_Width * dscale) + xoffset;
			dZMark = (int) ((m_Width * dscale) / zMark + 0.5d);
		}
		else
		{
			i_dZSlice_px = xm;
			y2 = imageWidthEnd;
		}
		int yAxial = (int) (m_AxialSlice * dscale) + yoffset;
		// When axials are hidden, only stubs of dZMark length are drawn at both ends so the
		// positions stay readable.
		if (m_ShowAxial)
		{
			g2d.drawLine(i_dZSlice_px, yAxial, y2, yAxial);
		}
		else
		{
			g2d.drawLine(i_dZSlice_px, yAxial, i_dZSlice_px + dZMark, yAxial);
			g2d.drawLine(y2 - dZMark, yAxial, y2, yAxial);
		}
		int lastY = -1;
		if (m_ShowNumbers && m_VisibleAxialCnt > 1)
		{
			// paint axial label
			if (paintAxialLabel(g2d, m_FocusAxial + 1, y2, yAxial, lastY, colAxialText))
				lastY = yAxial + 4;
		}
		// set secondary color
		if (!bColors)
		{
			col = Color.LIGHT_GRAY;
		}
		else if (!bPlan)
		{
			col = colSecLines;
		}
		// draw secondary axials
		for (int i = 1; i < m_FocusAxial + 1; i++)
		{
			int intervalSlice = m_AxialSlice - i * (int) (m_AxialDistance + 0.5);
			// Secondary lines are drawn only if their slice falls inside the image controller's x
			// size.
			if (intervalSlice > 0 && intervalSlice < m_ImageController.getSizeX())
			{
				if (m_HighlightedAxial == m_FocusAxial - i)
					g2d.setColor(Color.WHITE);
				else
					g2d.setColor(col);
				yAxial = (int) (intervalSlice * dscale) + yoffset;
				if (!m_ShowAllAxial || !m_ShowAxial)
				{
					g2d.drawLine(i_dZSlice_px, yAxial, i_dZSlice_px + dZMark, yAxial);
					g2d.drawLine(y2 - dZMark, yAxial, y2, yAxial);
				}
				else
				{
					g2d.drawLine(i_dZSlice_px, yAxial, y2, yAxial);
				}
				if (m_ShowNumbers)
				{
					if (paintAxialLabel(g2d, m_FocusAxial - i + 1, y2, yAxial, lastY, colAxialText))
					{
						lastY = yAxial + 4;
					}
				}
			}
		}
		// draw secondary axials
		int nAxialCount = m_VisibleAxialCnt - m_FocusAxial;
		for (int i = 1; i < nAxialCount; i++)
		{
			int intervalSlice = m_AxialSlice + i * (int) (m_AxialDistance + 0.5);
			if (intervalSlice < m_ImageController.getSizeX())
			{
				if (m_HighlightedAxial == m_FocusAxial + i)
					g2d.setColor(Color.WHITE);
				else
					g2d.setColor(col);
				yAxial = (int) (intervalSlice * dscale) + yoffset;
				if (!m_ShowAllAxial || !m_ShowAxial)
				{
					g2d.drawLine(i_dZSlice_px, yAxial, i_dZSlice_px + dZMark, yAxial);
					g2d.drawLine(y2 - dZMark, yAxial, y2, yAxial);
				}
				else
				{
					g2d.drawLine(i_dZSlice_px, yAxial, y2, yAxial);
				}
				if (m_ShowNumbers)
				{
					if (paintAxialLabel(g2d, m_FocusAxial + i + 1, y2, yAxial, lastY, colAxialText))
						lastY = yAxial + 4;
				}
			}
		}
	}
	
	/**
	 * Draws the number right-aligned 4 px left of the line end and returns whether it drew. It
	 * skips a label within 10 px of the previous one: a previous baseline of 104 and a new row of
	 * 112 differ by only 8, so that label is skipped.
	 */
	private boolean paintAxialLabel(Graphics2D g2d, int no, int y2, int yAxial, int lastY, Color colAxialText)
	{
		boolean bPaint = false;
		String strLabel = "" + no;
		if (lastY < 0)
		{
			bPaint = true;
		}
		else if (Math.abs(lastY - yAxial) > 10)
		{
			bPaint = true;
		}
		if (bPaint) CubeOrientation.paintOrdinalText(g2d, strLabel, y2 - 4 - g2d.getFontMetrics().stringWidth(strLabel), yAxial + 4, colAxialText);
		return bPaint;
	}
	
	/**
	 * Draws vertical lines at each line position × scale + x offset. In plan mode these are the
	 * panoramic lines and contours; on screen it also draws the autofocus layers and the autofocus
	 * curve.
	 */
	private void paintPanoramas(Graphics2D g2d, double dscale, int xoffset, int yoffset, boolean bPlan, boolean bColors)
	{
		if (m_FullRangePrint) return;
		Color colPanoLines;
		Color colPanoText;
		Color colPanoCont = null;
		int dZMark = 30;
		if (!bColors)
		{
			colPanoLines = Color.LIGHT_GRAY;
			colPanoText = Color.DARK_GRAY;
		}
		else
		{
			colPanoLines = CubeOrientation.PANORAMA;
			colPanoText = CubeOrientation.PANORAMA;
		}
		if (bPlan)
		{
			// draw panoramic lines
			int zMark = (int) (16d);
			dZMark = (int) ((m_Height * dscale) / zMark + 0.5d);
			g2d.setColor(colPanoLines);
			// In plan mode stubs are a sixteenth of the scaled height, and lines end at the
			// image's bottom edge rather than at the painter's.
			for (int i = 0; i < m_PanoramicLines.length; i++)
			{
				int i_dZPanoLine_px = (int) (m_PanoramicLines[i] * dscale + 0.5) + xoffset;
				if (m_ShowPanoramic)
				{
					g2d.drawLine(i_dZPanoLine_px, yoffset, i_dZPanoLine_px, (int) (m_Height * dscale + 0.5) + yoffset);
				}
				else
				{
					g2d.drawLine(i_dZPanoLine_px, yoffset, i_dZPanoLine_px, yoffset + dZMark);
					g2d.drawLine(i_dZPanoLine_px, (int) (m_Height * dscale + 0.5) + yoffset - dZMark, i_dZPanoLine_px, (int) (m_Height * dscale + 0.5) + yoffset);
				}
				if (m_ShowNumbers && m_VisiblePanoramaCnt > 1) CubeOrientation.paintOrdinalText(g2d, "" + (m_FocusPanorama + 1), i_dZPanoLine_px - 4, yoffset + 15, colPanoText);
			}
		}
		else
		{
			// draw panoramic lines
			if (m_HighlightedPanorama == m_FocusPanorama)
			{
				g2d.setColor(Color.WHITE);
			}
			else
			{
				g2d.setColor(colPanoLines);
			}
			if (m_PanoramicLines != null)
			{
				for (int i = 0; i < m_PanoramicLines.length; i++)
				{
					int i_dZPanoLine_px = (int) (m_PanoramicLines[i] * m_ScaleFactor) + xoffset;
					if (m_ShowPanoramic)
					{
						g2d.drawLine(i_dZPanoLine_px, yoffset, i_dZPanoLine_px, m_Painter.getHeight() - 2);
					}
					else
					{
						g2d.drawLine(i_dZPanoLine_px, yoffset, i_dZPanoLine_px, yoffset + dZMark);
						g2d.drawLine(i_dZPanoLine_px, m_Painter.getHeight() - 2 - dZMark, i_dZPanoLine_px, m_Painter.getHeight() - 2);
					}
					if (m_ShowNumbers && m_VisiblePanoramaCnt > 1) CubeOrientation.paintOrdinalText(g2d, "" + (m_FocusPanorama + 1), i_dZPanoLine_px - 4, yoffset + 15, colPanoText);
				}
			}
			// draw panoramic autofocus layers
			if (m_ShowPanoramicAutofocusLayers && m_PanoramicLinesLayers != null && m_PanoramicLinesLayers.length > 2)
			{
				g2d.setColor(Color.CYAN.brighter());
				GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
				int btw = g2d.getFontMetrics().stringWidth("9") + 5;
				int distMin = (int) (Math.abs(m_PanoramicLinesLayers[0] * dscale - m_PanoramicLinesLayers[1] * dscale));
				for (int i = 0; i < m_PanoramicLinesLayers.length; i++)
				{
					int i_dZPanoLine_px = (int) (m_PanoramicLinesLayers[i] * m_ScaleFactor) + xoffset;
					int y1 = yoffset;
					int y2 = m_Painter.getHeight() - 2;
					gp.moveTo(i_dZPanoLine_px, y1);
					gp.lineTo(i_dZPanoLine_px, y2);
					if (i == 0 || i == m_PanoramicLinesLayers.length - 1 || distMin > btw) CubeOrientation.paintOrdinalText(g2d, "" + (i + 1), i_dZPanoLine_px - 4, yoffset + 15, colPanoText);
				}
				g2d.draw(gp);
			}
			// draw panoramic autofocus
			if (m_ShowPanoramicAutofocus && m_PanoramicLinesAutofocus != null && m_PanoramicLinesAutofocus.length > 2)
			{
				g2d.setStroke(new BasicStroke(2f));
				g2d.setColor(Color.MAGENTA.brighter());
				Dimension dim = m_Painter.getSize();
				// The curve's y values are measured from m_Min. Example: m_Min 40, scale 2 and y
				// offset 10 give an origin of 90, so a point with y 5 is drawn at 100.
				double btw_2 = yoffset + (m_Min * dscale);
				GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
				gp.moveTo(m_PanoramicLinesAutofocus[0].x * dscale + xoffset, m_PanoramicLinesAutofocus[0].y * dscale + btw_2);
				for (int i = 1; i < m_PanoramicLinesAutofocus.length - 1; i++)
				{
					int x1 = (int) (m_PanoramicLinesAutofocus[i].x * dscale + xoffset);
					int x2 = (int) (m_PanoramicLinesAutofocus[i + 1].x * dscale + xoffset);
					int y1 = (int) (m_PanoramicLinesAutofocus[i].y * dscale + btw_2);
					int y2 = (int) (m_PanoramicLinesAutofocus[i + 1].y * dscale + btw_2);
					gp.lineTo(x2, y2);
				}
				g2d.draw(gp);
			}
		}
		// draw panoramic contour lines
		if (m_ShowPanContour && m_ContourLines != null)
		{
			if (bPlan)
			{
				if (bColors)
					colPanoCont = CubeOrientation.PANORAMA_CONTOUR_TR;
				else
					colPanoCont = Color.LIGHT_GRAY;
				g2d.setColor(colPanoCont);
				int yStart = yoffset;
				int yEnd = (int) (m_Height * dscale + 0.5) + yoffset;
				for (int i = 0; i < m_ContourLines.length; i++)
				{
					int x0 = (int) (m_ContourLines[i] * dscale + 0.5) + xoffset;
					g2d.drawLine(x0, yStart, x0, yEnd);
				}
			}
			else
			{
				colPanoCont = CubeOrientation.PANORAMA_CONTOUR_TR;
				g2d.setColor(colPanoCont);
				int yStart = yoffset;
				int yEnd = m_Painter.getHeight() - 2;
				for (int i = 0; i < m_ContourLines.length; i++)
				{
					int x0 = (int) (m_ContourLines[i] * dscale + 0.5) + xoffset;
					g2d.drawLine(x0, yStart, x0, yEnd);
				}
			}
		}
	}
	
	/**
	 * Draws every stored length, angle, text and ROI onto m_PlanImage at the current scale; texts
	 * and ROIs also receive the axis direction signs.
	 */
	protected void paintAnnotations(boolean bPlan, boolean bColors)
	{
		for (int i = 0; i < m_Lengths.size(); i++)
		{
			m_Lengths.get(i).drawOnImage(m_PlanImage, bPlan, m_ScaleFactor, bColors, false);
		}
		for (int i = 0; i < m_Angles.size(); i++)
		{
			m_Angles.get(i).drawOnImage(m_PlanImage, bPlan, m_ScaleFactor, bColors, false);
		}
		for (int i = 0; i < m_Texts.size(); i++)
		{
			m_Texts.get(i).drawOnImage(m_PlanImage, m_WDir, m_HDir, bPlan, m_ScaleFactor, bColors, false);
		}
		for (int i = 0; i < m_2DROIs.size(); i++)
		{
			m_2DROIs.get(i).drawOnImage(m_PlanImage, m_WDir, m_HDir, bPlan, m_ScaleFactor, bColors, false);
		}
	}
	
	/**
	 * Fetches the autofocus curves only while autofocus is on for this module; otherwise both are
	 * set to null, which makes calcPanIntersections3D clear its lines. The panel is then
	 * repainted.
	 */
	public void updatePanoramicAutofocus(SliceControllerPan controller)
	{
		if (m_ActionController.getPanoramicAutofocus(m_ModuleKey))
		{
			m_PanAutofocusLayers = controller.getPanoramicAutofocusSlices();
			m_PanAutofocusPlane = controller.getPanoramicAutofocusCurve();
		}
		else
		{
			m_PanAutofocusLayers = null;
			m_PanAutofocusPlane = null;
		}
		calcPanIntersections3D();
		m_Painter.repaint();
	}
	
	@Override
	public void debugPanel(String location)
	{
	}
}
