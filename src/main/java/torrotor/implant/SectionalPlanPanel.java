/*
 * Shows one cross section of the image volume and lets the user place and edit implants, nerve
 * points and 2D measurements on it. Slice-controller, annotation, action-mode and model events
 * arrive through the listener methods. Most of them copy geometry from the event source and
 * regenerate; when the panel is not in generation state they set a pending flag instead, so that a
 * later REGENERATE event can catch up. Geometry is built in order: setSlice picks the section,
 * handleSection derives its corner and unit vectors, setScale fits it to the painter, and
 * getSliceAsBufferedImage samples the volume into m_Image. paintPanel draws a cached scaled copy
 * of that image and paints implants, nerves and annotations into a reusable ARGB plan image on
 * top, with lines for neighbouring axial and panoramic views. Mouse handlers map screen points to
 * data columns and rows through m_Xoffset, m_Yoffset, m_ScaleFactor and m_MinZ, then branch on
 * m_CurrentActionMode.
 */
package torrotor.implant;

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
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2f;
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
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.SliceView;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.RxMathTools3D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.Vec3;

import cyrerex.RomexisLookAndFeel;

import sellemex.tools.ImageTools;

/**
 * Panel showing a cross-sectional view of the implant planning module, together with
 * axial and panoramic position lines, implants, nerves and annotations.
 */
public class SectionalPlanPanel extends AbstractSlicePanel implements ModelChangeListener,
ActionModeChangeListener, SliceChangeListener, AnnotationChangeListener, IScrollablePanel {

	/**
	 * ROI under construction in modes 7 and 8. The first press creates it through the controller
	 * and appends it to m_2DROIs, drags move its last point, and release computes HU statistics
	 * and stores it once done() reports it complete.
	 */
	protected ROI2D m_CurrentROI = null;	
	/**
	 * rotated unit vector for the view height
	 */	
	protected Vec3 m_RotUnitHeight;
	/**
	 * rotated unit vector for the view width
	 */	
	protected Vec3 m_RotUnitWidth;
	/**
	 * rotated origin of the view
	 */	
	protected Vec3 m_RotCorner;
	
	/**
	 * Rotated normal of the section plane, the fourth vector returned by the unit-vector
	 * conversion in handleSection. For tangent modules it trades places with m_RotUnitWidth, and
	 * paintAccessories hands it to paintOverlays.
	 */
	protected Vec3 m_RotNormal;
	/**
	 * unit vector for the view height
	 */	
	protected Vec3 m_UnitHeight;
	/**
	 * unit vector for the view width
	 */	
	protected Vec3 m_UnitWidth;
	/**
	 * origin of the view
	 */	
	protected Vec3 m_Corner;
	
	/**
	 * Unrotated plane normal. The release handler steps a dragged control point back along it by
	 * the point's plane distance, and tangent modules swap it with m_UnitWidth.
	 */
	protected Vec3 m_Normal;
	/**
	 * first slice from bottom of visible range 
	 */
	protected int m_MinZ;
	/**
	 * last slice from bottom of visible range
	 */
	protected int m_MaxZ;
	/**
	 * last generated color slice image
	 */
	protected BufferedImage m_LastImage;
	
	/** requests that a running slice generation is aborted */
	private volatile boolean regenAbortRequested;
	
	/**
	 * axial slice number
	 */
	protected int m_AxialSlice;	
	/**
	 * number of visible axial slices
	 */
	protected int m_VisibleAxialCnt;	
	/**
	 * focus axial slice
	 */
	protected int m_FocusAxial;
	
	/**
	 * axial plan distance in pixels
	 */
	protected double m_AxialDistance;
	
	/**
	 * Spacing between neighbouring cross sections in millimetres, as read from the controller;
	 * m_Distance is this divided by m_PixelSize_mm, e.g. 1.0 mm at 0.2 mm pixels gives 5 sections.
	 * paintCursors drops the decimal from the position label when this value is a whole number and
	 * full cross-section mode is on.
	 */
	protected double m_Distance_mm;
	
	/**
	 * number of visible panoramic views 
	 */
	protected int m_VisiblePanoramaCnt;
	
	/**
	 * focus panoramic view
	 */
	protected int m_FocusPanorama;
	
	/**
	 * panoramic distance in pixels
	 */
	protected double m_PanoramaDistance;
	
	/**
	 * rotated point sets of the cross sections
	 */
	protected ArrayList<Vec3[]> m_RotSections;
	
	//unrotated point sets of the cross sections
	protected ArrayList<Vec3[]> m_Sections;
	
	/**
	 * cross section at the peak of the arch
	 */
	private int m_CrossSectionPeak = -1;
	
	/**
	 * if set to true, slices are marked by ordinal numbers instead of physical position
	 * in millimeters
	 */
	protected boolean m_OrdinalSectionLabels = false;
	
	/**
	 * toggles whether the axial position line is drawn across the view
	 */
	protected boolean m_ShowAxial = true;
	
	/**
	 * toggles whether the other axial position lines are drawn across the view
	 */
	protected boolean m_ShowAllAxial = true;
	
	/**
	 * toggles whether the panoramic position line is drawn across the view	  
	 */
	protected boolean m_ShowPanoramic = true;
	
	/**
	 * toggles whether the other panoramic position lines are drawn across the view
	 */
	protected boolean m_ShowAllPanoramic = true;
	
	protected boolean m_OrientalColorChangeOn = true;
	/**
	 * Indicates that the view is mirrored horizontally
	 */
	private boolean m_Mirrored = false;
	/**
	 * Indicates that mirror mode is on
	 */
	private boolean m_MirrorModeOn = false;
	/**
	 * Indicates that the mirroring is flipped starting from the arch peak	
	 */
	private boolean m_ArchMirrorModeOn = false;
	
	/**
	 * When set, the layer-mode wheel steps by m_Distance sections instead of one, and ordinal
	 * position labels show m_FullRangePosition.
	 */
	protected boolean m_FullCrossec = false;
	
	
	/**
	 * Cursor shown while drawing nerves or outlining an implant; the Point is the hotspot within
	 * the cursor image that maps to the mouse position.
	 */
	protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30)); //$NON-NLS-1$
	
	/**
	 * the shape that indicates implant size & position
	 */
	private RectangularShape m_ImplantShape;
	
	/**
	 * color that indicates an implant
	 */
	private Color m_ImplantColor;
	
	/**
	 * Forces getSliceAsBufferedImage to resample the volume even when a caller asks to reuse data.
	 * Geometry-changing events set it, and the sampler clears it as soon as resampling starts.
	 */
	private boolean m_OldDataInvalid = true;
	/**
	 * for ordinal number of slice label
	 */
	private int m_OrdinalLabel;
	/**
	 * for position in millimeters of slice label
	 */
	private double m_PanoramicLabel;
	
	/**
	 * sectional view that is highlighted
	 */
	protected int m_HighlightedPanorama = -1;
	/**
	 * axial slice that is highlighted 
	 */
	protected int m_HighlightedAxial = -1;
	
	/**
	 * rotation step of an implant rotated by dragging with the right mouse button
	 */
	private double m_ImplantRotGradient = Math.PI / 20.0;
	
	/**
	 * Overlay model last reported by the PlanController. activateObject compares ids against it to
	 * skip re-activating an implant or surface overlay that is already current, and model event 4
	 * clears it.
	 */
	private OverlayModel m_CurrentModel;
	
	/**
	 * Section width in whole pixels, rounded from the controller's width in millimetres, e.g. 40
	 * mm at 0.25 mm pixels gives 160. handleSection copies it to m_Width outside implant-centric
	 * mode.
	 */
	private int m_CrossSecWidth = 0;

	/**
	 * Height of the controller's data range in rows (max minus min), copied to m_Height by
	 * handleSection outside implant-centric mode.
	 */
	private int m_CrossSecHeight = 0;

	/**
	 * Lower data-range row; together with m_CrossSecMaxZ it becomes m_MinZ/m_MaxZ in handleSection
	 * outside implant-centric mode. The constructor starts the range at the full volume depth.
	 */
	private int m_CrossSecMinZ = 0;

	private int m_CrossSecMaxZ = 0;
	
	/**
	 * Angle taken from centric-view events. handleSection subtracts π/2 from it and adds the
	 * direction angle of the section nearest the volume centre to orient the implant-centric
	 * plane.
	 */
	private double m_ImplantCentricAngle = 0.0;
	
	private double m_ImplantCentricWidth = 0.0;
	
	/**
	 * Centric view height. handleSection divides m_Height by it to get m_ImageViewRatio, so a
	 * smaller centric height raises the scale that setScale fits.
	 */
	private double m_ImplantCentricHeight = 0.0;
	/**
	 * ratio between the view height and the implant centric view height,
	 * used when computing the scale factor
	 */
	private double m_ImageViewRatio = 1;
	/**
	 * point set used for the implant projections
	 */
	private Vec3[] m_PntVec;
	/**
	 * scaled color version of the image
	 */
	BufferedImage m_ScaleCopy;
	/**
	 * gray-scale version of the image
	 */
	BufferedImage m_GrayScaleCopy;	
	
	/**
	 * passed to paintOverlays             
	 */
	boolean m_coords_checked[] = null;	
	
	BufferedImage m_OneToOne = null;      

	int m_ClearBuffer[] = null;
	
	/**
	 * Pixel size of m_OrigPlanImage. When the overlay size wanted by paintAccessories differs, a
	 * new plan image is allocated instead of clearing the old one.
	 */
	int m_PlanImageWidth = -1;
	
	int m_PlanImageHeight = -1; 
	
	static int m_ClearBufferInt[] = null;
	
	/**
	 * ARGB overlay canvas kept between paints at the same size. paintAccessories clears it by
	 * copying the shared clear buffer over its pixel array, and CUBE_CLEARED drops it.
	 */
	BufferedImage m_OrigPlanImage  = null;
	
	/**
	 * Starts with the whole Z range of the volume as both the visible and the cross-section range.
	 * The section vectors stay null until handleSection runs, either from a slice event or from
	 * generate.
	 */
	public SectionalPlanPanel(CubeOrientation cubeOrientation, AbstractUI cubeContainer, ActionController actionController, ImageController imageController, Color color, int position, String moduleKey) {
		super(actionController, imageController, moduleKey, cubeContainer, position, cubeOrientation, false);		
		m_ActionController = actionController;
		m_Color = color;
		m_MinZ = 0;
		m_CrossSecMinZ = 0;
		m_MaxZ = m_ImageController.getSizeZ();
		m_CrossSecMaxZ = m_MaxZ;
		m_Height = m_MaxZ;	
	}
		
	/**
	 * Reports this panel's section index as highlighted so other views can mark it; the exit
	 * handler resets it to -1 and repaints.
	 */
	public void handleMouseEntering() {
		m_MouseOn = true;
		m_ActionController.setHighlightedIndex(m_Slice, m_ModuleKey);		
	}
	
	public void handleMouseExiting() {
		m_MouseOn = false;
		m_ActionController.setHighlightedIndex(-1, m_ModuleKey);
		m_Painter.repaint();
	}
	
	/**
	 * The popup is skipped in mode 16, while an object is attached, or when tool popups are
	 * disallowed. The point is converted to screen coordinates because the container positions the
	 * popup on the screen.
	 */
	public void handlePopUp(MouseEvent e) {
		if(!(m_CurrentActionMode == 16) && !m_Attached && m_AllowToolPop) {
			Point point = e.getPoint();
			SwingUtilities.convertPointToScreen(point, m_Painter);
			m_CubeContainer.showPopup(point, this);
		}	
	}

	/**
	 * Maps the pointer to a data column and row and samples HU from a 3x3 neighbourhood at that 3D
	 * point, using -1000 outside the image, then repaints so the HU readout follows. No +0.5 is
	 * added here, unlike in the press handler, so the column truncates: with offset 20 and scale
	 * 2.0, screen x 61 gives column 20.
	 */
	public void handleMouseMove(UserActionAdapter userAction) {
		Point point = userAction.getPoint();
		int x = (int) ((point.x - m_Xoffset)/m_ScaleFactor);
		int y = (int) ((point.y - m_Yoffset)/m_ScaleFactor)+m_MinZ;
		if(m_MouseOn) {			
			if(x >= 0 && x < m_Width && y >= m_MinZ && y < m_MaxZ) {
				Vec3 vec = new Vec3(m_Corner).add(m_UnitWidth.scale(x));
				// vec carries the in-plane x and y along the width direction from m_Corner; the
				// row becomes z before the point is rotated into the volume frame.
				Point3d pnt3d = m_Orientation.rotatePoint(new Point3d(vec.x, vec.y, y));
				m_HU = m_ImageController.getHU3x3(pnt3d, CubeOrientation.DIR_Z);
			}
			else {m_HU = -1000;}						
			
			m_Painter.repaint();
			
			// In mode 17 the preview shape follows the pointer, centred horizontally with its top
			// edge at the cursor, and keeps its size.
			if(m_CurrentActionMode == 17) {
				Point pt = userAction.getPoint();
				double width = m_ImplantShape.getWidth();
				double height = m_ImplantShape.getHeight();
				m_ImplantShape.setFrame(pt.getX()-width/2, pt.getY(), width, height);
				m_Painter.repaint();
			}	
		}
	}

	/**
	 * Returns true when the press was consumed by the current mode. The converted point adds 0.5
	 * before truncating, so it rounds: with offset 20 and scale 2.0, screen x 61 maps to column
	 * 21. m_MinZ is added so that rows count in volume slices rather than image rows.
	 */
	public boolean handleMousePress(UserActionAdapter userAction) {
		boolean done = false;
		// The raw screen point is kept for the drag handler, which measures rotation, panning and
		// scaling deltas from it.
		m_LastMousePoint = userAction.getPoint();
		
		Point point = userAction.getPoint();
		point.x = (int) ((point.x - m_Xoffset)/m_ScaleFactor + 0.5);
		point.y = (int) ((point.y - m_Yoffset)/m_ScaleFactor + 0.5)+m_MinZ;
		// Mode 1 only prepares cursors here: a right press arms rotation and a left press arms
		// panning; the drag handler does the work.
		if(m_CurrentActionMode == 1) {
			if(userAction.isRightDown()) {
				if(rotateCursor != null) {m_Painter.setCursor(rotateCursor);}
				m_LastMousePoint = userAction.getPoint();				
			}	
			else if(userAction.isLeftDown() && handCursor != null) {m_Painter.setCursor(handCursor);}			
		}	
		else if(m_CurrentActionMode == 4) {
			// While a length is open, a single left click adds a vertex, and a right click or
			// double click stores it and ends measuring. Passing -1 as the x sign for mirrored
			// views lets the model undo the horizontal flip.
			if(m_MeasuringOn) {
				if(!userAction.isRightDown() && userAction.getClickCount() <= 1) {
					if(m_CurrentLength != null && pointInsideImage(point)) {
						m_CurrentLength.addPoint(point, m_Mirrored ? -1 : 1, 1);
					}
				}// escape by double-click or right mouse button
				else {					
					m_ActionController.storeLength(m_CubeContainer.getUIKey());
					m_MeasuringOn = false;				
				}
				done = true;
			}
			// use start point for new measuring point					
			else if(userAction.isLeftDown() && pointInsideImage(point)) {
				// A new length is bound to this module and section and given the data dimensions
				// so it can map coordinates. m_PolyLength is passed on, and release stores a
				// non-poly length as soon as it has two control points.
				m_CurrentLength = m_ActionController.newLength(m_ModuleKey, m_Slice, m_PolyLength);
				m_CurrentLength.setDataDimensions(m_Width, m_Height, m_MinZ);
				m_CurrentLength.addPoint(point, m_Mirrored ? -1 : 1, 1);
				m_Lengths.add(m_CurrentLength);
				m_MeasuringOn = true;
				done = true;
			}	
			m_Painter.repaint();
		}
		else if(m_CurrentActionMode == 3) {
			// Angles follow the same pattern: the first left press inside the image creates one,
			// and later presses add points while measuring is on.
			if(m_MeasuringOn && pointInsideImage(point)) {
				m_CurrentAngle.addPoint(point, m_Mirrored ? -1 : 1, 1);
				done = true;
			}
			else if(userAction.isLeftDown() && pointInsideImage(point)) {
				m_CurrentAngle = m_ActionController.newAngle(m_ModuleKey, m_Slice);
				m_CurrentAngle.setDataDimensions(m_Width, m_Height, m_MinZ);
				m_CurrentAngle.addPoint(point, m_Mirrored ? -1 : 1, 1);
				m_Angles.add(m_CurrentAngle);
				m_MeasuringOn = true;
				done = true;
			}
			m_Painter.repaint();
		}
		else if(m_CurrentActionMode == 5 || m_CurrentActionMode == 6) {
			if(pointInsideImage(point)) {
				Object[] possibilities = null;				
				String initVal = new String();			
				String str = (String)JOptionPane.showInputDialog(m_Painter, null, ImagingLabels.L_AnnotationText, JOptionPane.INFORMATION_MESSAGE, null, possibilities, initVal);
				if(str != null && !str.trim().equals("")) { //$NON-NLS-1$
					// The mode is passed through as the text type, and storeText receives whether
					// the mode was 5.
					m_CurrentText = m_ActionController.newText(m_ModuleKey, m_Slice, m_CurrentActionMode == 5 ? 5 : 6);
					m_CurrentText.setValue(str);
					m_CurrentText.setDataDimensions(m_Width, m_Height, m_MinZ);
					m_CurrentText.addPoint(point, m_Mirrored ? -1 : 1, 1);
					m_ActionController.storeText(m_ModuleKey, m_CurrentActionMode == 5);	
				}				
				m_Painter.repaint();
			}
			done = true;
		}		
		else if(m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
			if(m_MeasuringOn) {
				if(pointInsideImage(point)) {
					m_CurrentROI.addPoint(point, m_Mirrored ? -1 : 1, 1);
				}
			}
			else {
				m_CurrentROI = m_ActionController.new2DROI(m_ModuleKey, m_Slice, m_CurrentActionMode == 7 ? 7 : 8);
				m_CurrentROI.setDataDimensions(m_Width, m_Height, m_MinZ);
				m_CurrentROI.addPoint(point, m_Mirrored ? -1 : 1, 1);
				m_2DROIs.add(m_CurrentROI);
				m_MeasuringOn = true;
			}			
			m_Painter.repaint();
			done = true;
		}
		//add an implant		
		else if(m_CurrentActionMode == 17) {
			if(pointInsideImage(point)) {
				m_ActionController.addImplant(convertTo3D(point));
				done = true;
			}		
		}
		//add/delete nerve points
		else if(m_CurrentActionMode == 16) {
			if(!userAction.isRightDown() && userAction.getClickCount() <= 1) {
				if(pointInsideImage(point)) {
					m_ActionController.editNervePoint(convertTo3D(point), userAction);
				}
			}
			else {
				m_ActionController.setNerveDrawing(Constant3D.getUIKey(m_ModuleKey), false);
			}
			done = true;
		}
		else if(m_CurrentActionMode == 18) {
			if(pointInsideImage(point)) {
				Point pnt = userAction.getPoint();
				m_ImplantShape = new Rectangle2D.Double(pnt.x, pnt.y, 0, 0);
				done = true;
			}
		}
		//move/scale existing models
		else {
			if(pointInsideImage(point)) {
				Point pnt = userAction.getPoint();
				pnt.x -= m_Xoffset;
				pnt.y -= m_Yoffset;
				// A double click on the attached object detaches it: with the right button the
				// controller flips the implant, otherwise the type-specific dialog opens.
				if(m_AttachedObject != null && m_AttachedObject.contains(pnt, m_ScaleFactor, m_MinZ) && userAction.getClickCount() > 1) {
					m_AttachedObject.setAttached(false);
					m_Painter.repaint();
					if(userAction.isRightDown()) {
						System.out.println("Double right");
						m_ActionController.flipImplant();
					}
					else {openDialog();}
					done = true;
				}
				else if(userAction.isRightDown() && m_AttachedObject != null &&
						m_AttachedObject.activated()) {
					if(m_AttachedObject.getType() == 1) {
						m_LastMousePoint = userAction.getPoint();
						done = true;						
					}
					else if(m_AttachedObject.getType() != 2) {
						done = true;
						colorChangeAction(m_ActionController);
					}
				}
				else {
					// Otherwise the press selects a model; shift lets findTarget cycle among
					// overlapping hits. The cursor becomes a crosshair when something ends up
					// attached.
					activateObject(pnt, userAction.isShiftDown());
					if(m_Attached) {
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
	 * Chooses the dialog from the attached object's type: 2 opens the nerve dialog; 1, 13 and 15
	 * open the implant dialog; 5 and 6 re-edit the text starting from its current value. A
	 * cancelled text dialog returns null and changes nothing, while an empty string is accepted.
	 * Requires m_AttachedObject to be non-null.
	 */
	public void openDialog() {
		int type = m_AttachedObject.getType();
		if(type == 2) {
			m_ActionController.openNerveDialog(m_CubeContainer.getUIKey());
		}
		else if(type == 1 || type == 13 || type == 15) {
			m_ActionController.openImplantDialog(m_CubeContainer.getUIKey());			
		}
		else if(type == 6 || type == 5) {
			Object[] possibilities = null;				
			String initVal = ((Text2D)m_AttachedObject).getValue();			
			String str = (String)JOptionPane.showInputDialog(m_Painter, null, ImagingLabels.L_AnnotationText, JOptionPane.INFORMATION_MESSAGE, null, possibilities, initVal);
			if(str != null) { 
				((Text2D)m_AttachedObject).setValue(str);					
				m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D)m_AttachedObject);
			}
		}
	}

	/**
	 * Hit-tests every model under pnt, lets findTarget pick one index given the current attachment
	 * and the multiple flag, and deactivates each other hit. Implants, surface overlays and nerves
	 * are activated through the controller; any other model is activated directly here, with a
	 * ROI3D repaint when needed. With no hit, the controller deactivates everything and the
	 * container's current model becomes null.
	 */
	public void activateObject(Point pnt, boolean multiple) {
		Model2D foundObject = null;
		Vector models = gatherHitObjects(pnt, m_ScaleFactor, m_MinZ, m_Mirrored ? -1 : 1, 1, true);
		if(models.size() > 0) {	
			int indx = findTarget(m_AttachedObject, models, multiple);
			for(int i = 0; i < models.size(); i++) {
				Model2D model = (Model2D)models.get(i);						
				if(i == indx) {
					m_AttachedObject = model;
					foundObject = model;
				}
				else {	
					model.setActivated(false);	
				}		
			}
		}
		
		if(foundObject == null) {
			m_ActionController.deActivateObject();
			m_Painter.setCursor(DEFAULT_CURSOR);
		}
		else {
			if(foundObject.getType() == 1) {				
				// The controller call is skipped when this implant is already the current model,
				// so re-clicking it does not activate it again.
				if(m_CurrentModel == null || m_CurrentModel.getId() != foundObject.getId()) {
					m_ActionController.activateImplant(foundObject.getId());
				}				
			}
			else if(foundObject.getType() == 13 || foundObject.getType() == 15) {
				if(m_CurrentModel == null || m_CurrentModel.getId() != foundObject.getId()) {
					m_ActionController.activateSurfaceOverlay(foundObject.getId());
				}				
			}
			else if(foundObject.getType() == 2) {
					m_ActionController.activateNerve(foundObject.getId());				
			}
			else {
				foundObject.setActivated(true);
				if(foundObject.isROI3D()) {
					m_ActionController.repaintROI3D(m_CubeContainer.getUIKey());
				}
			}
			m_Attached = true;
			m_Painter.setCursor(crossHairCursor);			
		}		
		m_CubeContainer.setCurrentModel2D(foundObject);		
		m_Painter.repaint();		
	}
	
	/**
	 * Returns true when the drag was handled. Mode 1 turns or pans the view; the other modes
	 * convert the point to data coordinates and edit the model the press began.
	 */
	public boolean handleMouseDrag(UserActionAdapter userAction) {
		boolean done = false;
		if(m_CurrentActionMode == 1) {
			if(userAction.isRightDown()) {				
				// Rotation uses the angles of the previous and current pointer positions around
				// the painter centre, so dragging in a circle turns the plane about DIR_X.
				double angle = getAngle(m_LastMousePoint);				
				double angle2 = getAngle(userAction.getPoint());
				double turnAngle = angle2-angle;
				// The difference is folded into (-π, π] so that crossing the atan2 seam gives a
				// small turn rather than nearly a full one. For example, going from -170° to 170°
				// is a raw +340° and becomes -20°.
				while(turnAngle > 2*Math.PI) {turnAngle -= 2*Math.PI;}
				while(turnAngle < -2*Math.PI) {turnAngle += 2*Math.PI;}				
				if(turnAngle > Math.PI) {turnAngle = -2.0*Math.PI+turnAngle;}
				if(turnAngle < -Math.PI) {turnAngle = 2.0*Math.PI+turnAngle;}
				// Mirrored views reverse the on-screen direction, so the turn is negated to keep
				// the visual drag and the rotation in agreement.
				if(m_Mirrored) {turnAngle = -1*turnAngle;}				
				m_Orientation.rotate(CubeOrientation.DIR_X, -turnAngle, !m_ImplantCentricMode);
				m_Orientation.cubeExplored(true);
				m_LastMousePoint = userAction.getPoint();
				done = true;
			}
			else if(userAction.isLeftDown()) {	
				// Panning passes the screen-pixel delta with the rotated width and height vectors;
				// the horizontal delta is negated in mirrored views for the same reason as the
				// turn.
				int dx = userAction.getPoint().x-m_LastMousePoint.x;
				int dy = userAction.getPoint().y-m_LastMousePoint.y;

				if(dx != 0 || dy != 0) {
					if(m_Mirrored) {dx = -1*dx;}
					m_Orientation.translate(m_RotUnitWidth, m_RotUnitHeight, dx, dy, !m_ImplantCentricMode);
					m_Orientation.cubeExplored(true);
				}
				done = true;
				m_LastMousePoint = userAction.getPoint();				
			}			
		}
		else {			
			Point point = userAction.getPoint();
			point.x = (int) ((point.x - m_Xoffset)/m_ScaleFactor + 0.5);
			point.y = (int) ((point.y - m_Yoffset)/m_ScaleFactor + 0.5)+m_MinZ;
			// Drags outside the image still return true, so the event counts as handled while the
			// model stays where it was last placed.
			if(!pointInsideImage(point)) {return true;}

			if(m_CurrentActionMode == 4) {				
				if(m_CurrentLength != null) {					
					m_CurrentLength.replaceLastPnt(point, m_Mirrored ? -1 : 1, 1);
					m_Painter.repaint();
					done = true;
				}				
			}				
			else if(m_CurrentActionMode == 3) {				
				if(m_CurrentAngle != null) {					
					m_CurrentAngle.replaceLastPnt(point, m_Mirrored ? -1 : 1, 1);
					m_Painter.repaint();
					done = true;
				}				
			}	
			else if(m_CurrentActionMode != 7 && m_CurrentActionMode != 8) {
				// The rectangle runs from the anchor to the pointer in whichever direction the
				// drag goes, and is capped at 15 by 30 mm converted to screen pixels. For example,
				// at scale 2.0 and 0.25 mm pixels the width cap is 15*2/0.25 = 120 px.
				if(m_CurrentActionMode == 18) {					
					if(m_ImplantShape != null) {
						Point pnt = userAction.getPoint();
						double x = m_ImplantShape.getX();
						double y = m_ImplantShape.getY();
						double minX = Math.min(x, pnt.x); 
						double minY = Math.min(y, pnt.y);						
						double width = Math.abs(pnt.x-x);
						double height = Math.abs(pnt.y-y);
						double maxW = 15.0*m_ScaleFactor/m_PixelSize_mm;
						double maxH = 30.0*m_ScaleFactor/m_PixelSize_mm;						
						if(width > maxW) {width = maxW;}
						if(height > maxH) {height = maxH;}						
						m_ImplantShape.setFrame(minX, minY, width, height);						
						done = true;
						m_Painter.repaint();
					}
				}
				else if(m_Attached) {
					// Types 3 to 8 are moved through the Length2D cast with the mirror sign, in
					// data coordinates.
					int type = m_AttachedObject.getType();
					if(type == 3 || type == 4 || type == 6 || type == 5 || type == 7 || type == 8) {
						((Length2D)m_AttachedObject).move(point, m_Mirrored ? -1 : 1, 1);					
						done = true;
					}
					else if(type == 1 && m_AttachedObject.canScale() && userAction.isShiftDown()) {
						Rectangle2D rect = ((Implant2D)m_AttachedObject).getPath().getBounds();
						int x_centr = (int) ((rect.getX()+.5*rect.getWidth())*m_ScaleFactor)+m_Xoffset;
						int y_centr = (int) ((rect.getY()+.5*rect.getHeight()+m_MinZ)*m_ScaleFactor)+m_Yoffset;					
						int x = userAction.getPoint().x;
						int y = userAction.getPoint().y;
						
						int dx = (int)((1.0*x-m_LastMousePoint.x)/m_ScaleFactor);
						int dy = (int)((1.0*y-m_LastMousePoint.y)/m_ScaleFactor);
						boolean makeSmaller = true;
						// makeSmaller stays true unless the pointer has moved closer to the centre
						// than the last point. For example, with the centre at (100,100), a move
						// from (130,100) to (120,100) compares 400 with 900 and sets it to false.
						if((x_centr-x)*(x_centr-x)+(y_centr-y)*(y_centr-y) < (x_centr-m_LastMousePoint.x)*(x_centr-m_LastMousePoint.x)+(y_centr-m_LastMousePoint.y)*(y_centr-m_LastMousePoint.y)) {
							makeSmaller = false;
						}
						m_ActionController.scaleCurrentOverlay(dx, dy, makeSmaller, m_UnitWidth, m_UnitHeight, false);
						m_LastMousePoint = userAction.getPoint();
						done = true;						
					}
					else {												
						// Any other attached model receives the data point directly.
						m_AttachedObject.move(point);
						done = true;
					}
					m_Painter.repaint();
				}	
				//rotate an implant
				else if(userAction.isRightDown() && m_CurrentActionMode != 1) {								
					if(m_AttachedObject != null && m_AttachedObject.getType() == 1 && m_AttachedObject.activated()) {
						int dx = userAction.getPoint().x-m_LastMousePoint.x;
						m_ActionController.axisRotateImplant(dx < 0 ? -m_ImplantRotGradient : m_ImplantRotGradient, true, false);
						m_LastMousePoint = userAction.getPoint();
						done = true;
					}
				}
			}
			else {
				// In modes 7 and 8 the ROI's last point follows the pointer.
				if (m_CurrentROI != null) { 
					m_CurrentROI.replaceLastPnt(point, m_Mirrored ? -1 : 1, 1);
					m_Painter.repaint(); 
					done = true;
				}
			}
		}
		return done;
	}

	/**
	 * Release finishes whatever the press and drag started: in mode 1 it reports an explored view
	 * as turned, in mode 18 it creates the outlined implant, and otherwise it commits moved models
	 * or stores completed measurements.
	 */
	public void handleMouseRelease(UserActionAdapter userAction) {
		if(m_CurrentActionMode == 1) {
			if(m_Orientation.inExploredState()) {m_Orientation.cubeTurned(true);}
			m_Painter.setCursor(DEFAULT_CURSOR);
		}
		else if(m_CurrentActionMode == 18) {
			if(m_ImplantShape != null) {
				// The implant is anchored at the top centre of the outline, converted back to a
				// data column and row with rounding.
				int x = (int) ((m_ImplantShape.getCenterX() - m_Xoffset)/m_ScaleFactor + 0.5);
				int y = (int) ((m_ImplantShape.getMinY() - m_Yoffset)/m_ScaleFactor + 0.5)+m_MinZ;
				Point3d pnt = new Point3d();											
				Vec3 vec = new Vec3(m_Corner).add(m_UnitWidth.scale(x));
				pnt.x = vec.x; pnt.y = vec.y; pnt.z = y;
				// The size is truncated to whole data pixels and then offset by 0.005. For
				// example, 75.8 screen px at scale 2.0 gives 37.9, which becomes 37 and then
				// 37.005.
				double width = ((((int)(m_ImplantShape.getWidth()/m_ScaleFactor))+0.005)*100)/100.0;
				double height = ((((int)(m_ImplantShape.getHeight()/m_ScaleFactor))+0.005)*100)/100.0;											
				m_ActionController.addImplant(pnt, height, width);
			}			
		}
		else if(m_Attached && m_AttachedObject != null) {
			// Only a model that actually moved is pushed to the controller; a plain click just
			// detaches it.
			if(m_AttachedObject.moved()) {
				int type = m_AttachedObject.getType();
				if(type == 3) {
					m_ActionController.updateLength(m_CubeContainer.getUIKey(), (Length2D)m_AttachedObject);
					m_AttachedObject.setAttached(false);
				}
				else if(type == 4) {
					m_ActionController.updateAngle(m_CubeContainer.getUIKey(), (Angle2D)m_AttachedObject);
					m_AttachedObject.setAttached(false);
				}
				else if(type == 5 || type == 6) {
						m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D)m_AttachedObject);
						m_AttachedObject.setAttached(false);						
				}
				else if(type == 7 || type == 8) {
					// ROI statistics are recomputed unless getMovement() returns 2; the ROI is
					// updated either way.
					if(m_AttachedObject.getMovement() != 2) {
						calculateHUStatistics((ROI2D)m_AttachedObject);
					}					
					m_ActionController.updateROI(m_CubeContainer.getUIKey(), (ROI2D)m_AttachedObject);
				}
				else {						
					// When getMovement() returns 0, the whole model was translated. Adding
					// m_RotCorner and then subtracting it leaves only the in-plane displacement
					// along the rotated width and height, which the controller applies as a move.
					if(m_AttachedObject.getMovement() == 0) {
						Point2f pnt2f = m_AttachedObject.getTranslation();
						Point3d pnt3d = new Point3d();		
						Vec3 vec = new Vec3(m_RotCorner).add(m_RotUnitWidth.scale(pnt2f.x)).
															add(m_RotUnitHeight.scale(pnt2f.y)).sub(m_RotCorner);
						pnt3d.x = vec.x; pnt3d.y = vec.y; pnt3d.z = vec.z;						
						m_ActionController.move(pnt3d, m_ModuleKey);
					}
					else {
						// Otherwise a single control point was dragged. Its 3D position is rebuilt
						// from the unrotated corner: its column along the width direction, a step
						// back along the normal by its plane distance, and its row as z. The point
						// is then rotated into the volume frame when a rotation is set.
						m_AttachedPoint = m_AttachedObject.getAttachedPoint();
						Point3d pnt3d = new Point3d();		
						Vec3 vec = new Vec3(m_Corner)
							.add(m_UnitWidth.scale((int)m_AttachedPoint.m_X))
							.add(m_Normal.scale((int)(-1.0*m_AttachedPoint.getPlaneDistance())));
						pnt3d.x = vec.x; pnt3d.y = vec.y; pnt3d.z = m_AttachedPoint.m_Y;
						if(m_Orientation.rotationSet()) {								
							pnt3d = m_Orientation.getRotationMatrix().rotatePoint(pnt3d);
						}						
						m_ActionController.move(pnt3d, m_AttachedPoint.getIndex(), m_AttachedObject.getMovement(), m_ModuleKey);										
					}
				}				
			}
			else {
				m_AttachedObject.setAttached(false);
				m_Painter.repaint();
			}
			m_Painter.setCursor(DEFAULT_CURSOR);
			m_Attached = false;
		}
		else if(m_CurrentActionMode == 3) {
			// An angle is stored only once done() reports it complete, which ends measuring.
			if(m_CurrentAngle != null && m_CurrentAngle.done()) {			
				m_ActionController.storeAngle(Constant3D.getUIKey(m_ModuleKey));
				m_MeasuringOn = false;
				m_Painter.repaint();
			}
		}
		else if(m_CurrentActionMode == 4 && !m_PolyLength) {									
			// A two-point length is stored as soon as it has both points; poly lengths are closed
			// by the press handler instead.
			if(m_CurrentLength != null && m_CurrentLength.getCtrlCnt() == 2) {
				m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
				m_MeasuringOn = false;				
			}				
		}	
		else if(m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
			// A completed ROI gets its HU statistics before it is stored, so the stored ROI
			// carries them.
			if(m_CurrentROI != null && m_CurrentROI.done()) {
				calculateHUStatistics(m_CurrentROI);
				m_ActionController.storeROI(m_ModuleKey, m_CurrentActionMode == 7);
				m_MeasuringOn = false;
			}
		}	
	}

	/**
	 * Dispatches slice-controller events after the base class has seen them. In most branches the
	 * event source is a SliceControllerPan whose sections, distances and range are copied before
	 * setSlice, setScale and regenerate run.
	 */
	public void sliceChangePerformed(SliceChangeEvent e) {
		super.sliceChangePerformed(e);
		int eventID = e.getID();
		boolean state = e.getChangeState();
		Object source;
		if(eventID == SliceChangeEvent.REGENERATE) {
			// REGENERATE does a deferred full generate only if an earlier event set the
			// needs-generation flag.
			if(isGenerationState() && m_SliceGenerationNeeded) {
				generate(e.getSource());
			}			
		}
		else if(eventID == SliceChangeEvent.SECTIONAL_SYSTEM_CHANGE) {
			// Only the end of a change (state false) is handled. Sections must be loaded before
			// setSlice, because setSlice reads their count and handleSection indexes them; the
			// pixel size must be set before any millimetre value is converted.
			if(!state) {
				if(isGenerationState()) {					
					source = e.getSource();
					SliceControllerPan src = (SliceControllerPan)source;
					m_RotSections = src.getRotatedSections(true);					
					
					m_Sections = src.getSections();
					m_CrossSectionPeak = src.getCurrentPeakSection();
					m_PixelSize_mm = src.getPixelSize();
					m_CrossSecWidth = (int) (src.getSectionWidth("CC") / m_PixelSize_mm+0.5);
					m_Thickness = src.getThickness(m_Position, "CC");
					m_Distance_mm = src.getDistance("CC");
					m_Distance = m_Distance_mm / m_PixelSize_mm;
					setSlice(src.getCurrentSlice("CC"), m_Distance);
					m_PanoramaDistance = src.getPanoramicDistance()/m_PixelSize_mm;
					
					// Zoom returns to 1.0, and the wheel centre of -1 makes setScale centre the
					// image instead of keeping a zoom point.
					m_ZoomFactor = 1.0;
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
					setScale();
					m_OldDataInvalid = true;
					regenerate(true, false);
				}
				else {
					m_SliceGenerationNeeded = true;
				}
			}			
		}
		else if (eventID == SliceChangeEvent.SECTIONAL_FOCUS_CHANGE) {
				if(isGenerationState()) {
					if(state) {
						if(m_Position == 0) {
							source = e.getSource();
							SliceControllerPan src = (SliceControllerPan)source;				
							m_Thickness = src.getThickness(m_Position, "CC");
							m_PixelSize_mm = src.getPixelSize();
							m_Distance_mm = src.getDistance("CC");
							m_Distance = m_Distance_mm / m_PixelSize_mm;
							setSlice(src.getCurrentSlice("CC"), m_Distance);
							m_OldDataInvalid = true;
							regenerate(true, false);
						}					
					}				
					else {
						source = e.getSource();
						SliceControllerPan src = (SliceControllerPan)source;				
						m_PixelSize_mm = src.getPixelSize();
						m_Distance_mm = src.getDistance("CC");
						m_Distance = m_Distance_mm / m_PixelSize_mm;
						setSlice(src.getCurrentSlice("CC"), m_Distance);
						setScale();
						m_OldDataInvalid = true;
						regenerate(true, false);
						
					}
				}
				else {
					m_SliceGenerationNeeded = true;
				}
		}
		else if(eventID == SliceChangeEvent.CUBE_RANGE_CHANGED) {
			if(isGenerationState()) {
				source = e.getSource();
				SliceControllerPan src = (SliceControllerPan)source;
				m_CrossSecMinZ = src.getDataRangeMin();
				m_CrossSecMaxZ = src.getDataRangeMax();
				m_CrossSecHeight = m_CrossSecMaxZ-m_CrossSecMinZ;

				m_PixelSize_mm = src.getPixelSize();
				m_AxialSlice = (int) src.getCurrentSlice("CA") - m_MinZ;
				m_AxialDistance = src.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;				
				handleSection();
				m_ZoomFactor = 1.0;
				m_WheelZoomCenterX = -1;
				m_WheelZoomCenterY = -1;
				setScale();
				m_OldDataInvalid = true;
				regenerate(true, false);
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}		
		else if(eventID == SliceChangeEvent.CUBE_TURNED) {
			if(isGenerationState()) {
				source = e.getSource();
				SliceControllerPan src = (SliceControllerPan)source;				
				m_RotSections = src.getRotatedSections(true);					
				m_CrossSecWidth = (int) (src.getSectionWidth("CC") / m_PixelSize_mm+0.5);
				m_Thickness = src.getThickness(m_Position, "CC");
				m_Distance_mm = src.getDistance("CC");
				m_Distance = m_Distance_mm / m_PixelSize_mm;
				setSlice(src.getCurrentSlice("CC"), m_Distance);
				m_ZoomFactor = 1.0;
				m_WheelZoomCenterX = -1;
				m_WheelZoomCenterY = -1;
				setScale();
				m_OldDataInvalid = true;
				regenerate(true, false);
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if(eventID == SliceChangeEvent.CUBE_EXPLORED) {
			if(isGenerationState()) {
				if(!m_MouseOn && m_Position != 0) {
					m_SliceGenerationNeeded = true;
				}
				else {
					clearAnnotations();
					source = e.getSource();
					SliceControllerPan src = (SliceControllerPan)source;				
					m_RotSections = src.getRotatedSections(true);					
					m_CrossSecWidth = (int) (src.getSectionWidth("CC") / m_PixelSize_mm+0.5);
					m_Thickness = src.getThickness(m_Position, "CC");
					m_Distance_mm = src.getDistance("CC");
					m_Distance = m_Distance_mm / m_PixelSize_mm;
					setSlice(src.getCurrentSlice("CC"), m_Distance);
					m_ZoomFactor = 1.0;
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
					setScale();
					m_OldDataInvalid = true;
					regenerate(true, false);
				}
			}
		}
		else if(eventID == SliceChangeEvent.THICKNESS_CHANGE) {
			String key = e.getKey();
			if(!"CC".equals(key)) {return;}
			if(m_Position == 0 || state == false) {
				if(isGenerationState()) {
					m_Thickness = ((SliceControllerPan)e.getSource()).getThickness(m_Position, "CC");
					m_ZoomFactor = 1.0;
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
					setScale();
					m_OldDataInvalid = true;
					regenerate(true, false);
					
				}
				else {
					m_SliceGenerationNeeded = true;
				}
			}
		}
		else if (eventID == SliceChangeEvent.FOCUS_CHANGE) {						
			if(Constant3D.axialOfThisModule(e.getKey(), m_ModuleKey)) {
				if(isGenerationState()) {
					source = e.getSource();
					SliceControllerPan src = (SliceControllerPan)source;
					m_AxialSlice = (int) src.getCurrentSlice("CA") - m_MinZ;
					m_PixelSize_mm = src.getPixelSize();
					m_AxialDistance = src.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey))/m_PixelSize_mm;						
					m_PanoramaDistance = src.getPanoramicDistance()/m_PixelSize_mm;					
					m_Painter.repaint();					
				}	
				else {
					m_SliceGenerationNeeded = true;
				}
			}			
		}			
		else if(eventID == SliceChangeEvent.PANORAMIC_DISTANCE_CHANGE) {
			if(isGenerationState()) {
				source = e.getSource();
				SliceControllerPan src = (SliceControllerPan)source;
				m_AxialSlice = (int) src.getCurrentSlice("CA")-m_MinZ;
				m_PixelSize_mm = src.getPixelSize();
				m_AxialDistance = src.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey))/m_PixelSize_mm;								
				m_PanoramaDistance = src.getPanoramicDistance()/m_PixelSize_mm;
				m_Painter.repaint();
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if(eventID == SliceChangeEvent.PANORAMIC_FOCUS_CHANGE) {
			if(isGenerationState()) {
				source = e.getSource();
				SliceControllerPan src = (SliceControllerPan)source;
				if(!state) {
					m_PixelSize_mm = src.getPixelSize();
					m_PanoramaDistance = src.getPanoramicDistance()/m_PixelSize_mm;
					m_Painter.repaint();
				}
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if(eventID == SliceChangeEvent.CUBE_CHANGED || eventID == SliceChangeEvent.DEFAULT_STATE) {
			if(isGenerationState()) {					
				source = e.getSource();
				SliceControllerPan src = (SliceControllerPan)source;
				m_CrossSecMinZ = src.getDataRangeMin();
				m_CrossSecMaxZ = src.getDataRangeMax();
				m_CrossSecHeight = m_CrossSecMaxZ-m_CrossSecMinZ;
				m_PixelSize_mm = src.getPixelSize();					
				m_AxialSlice = (int) src.getCurrentSlice("CA") - m_MinZ;
				m_AxialDistance = src.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey))/m_PixelSize_mm;
				
				m_RotSections = src.getRotatedSections(true);					
				m_Sections = src.getSections();
				m_CrossSectionPeak = src.getCurrentPeakSection();
				m_CrossSecWidth = (int) (src.getSectionWidth("CC") / m_PixelSize_mm+0.5);
				m_Thickness = src.getThickness(m_Position, "CC");
				m_Distance_mm = src.getDistance("CC");
				m_Distance = m_Distance_mm / m_PixelSize_mm;
				setSlice(src.getCurrentSlice("CC"), m_Distance);
				m_PanoramaDistance = src.getPanoramicDistance()/m_PixelSize_mm;
				
				m_ZoomFactor = 1.0;
				m_WheelZoomCenterX = -1;
				m_WheelZoomCenterY = -1;
				setScale();
				
				m_OldDataInvalid = true;
				regenerate(true, false);
			}	
			else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if(eventID == SliceChangeEvent.PANEL_RESIZED) {
			// If the fitted scale changed, the image is rebuilt with reuse, so the sampled values
			// are kept when the data size is the same. Otherwise only the offsets moved, and
			// dropping the cached scaled copy is enough.
			if(isGenerationState()) {
				if(setScale()) {
					regenerate(true, true);
				}
				else {
					flushScaleCopyCache();					
					m_Painter.repaint();
				}
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if(eventID == SliceChangeEvent.LOOKUP_TABLE_CHANGE) {
			if(isGenerationState()) {
				// A lookup-table change keeps the sampled values and only rerenders them through
				// the new table.
				regenerate(true, true);
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if(eventID == SliceChangeEvent.CUBE_CLEARED) {
			// Only cube 0 clears the panel. Every image and buffer is dropped, and generation
			// state is switched off so paintPanel draws just the black background.
			if(e.getCubeId() == 0) {
				m_ResultBuffer = null;
				m_Image = null;
				flushScaleCopyCache();
				m_LastImage = null;
				m_PlanImage = null;	
				m_OrigPlanImage = null;
				m_Painter.repaint();	
				m_GenerationState = false;
			}
		}		
		else if (eventID == SliceChangeEvent.GRID_CHANGE) {
			source = e.getSource();
			SliceControllerPan src = (SliceControllerPan)source;
			String moduleKey = e.getKey();	
			// For "CC" the grid focus and panel count feed setSlice's labels and offset. Calling
			// regenerate with reuse false resamples without needing m_OldDataInvalid.
			if("CC".equals(moduleKey)) {
				if(isGenerationState()) {
					m_AxialSlice = (int) src.getCurrentSlice("CA") - m_MinZ;
					SliceView sliceView = src.getSliceView(moduleKey);
					m_Focus = sliceView.getGridFocus();
					m_VisibleCnt = sliceView.getGridPanelCnt();
					setSlice(src.getCurrentSlice("CC"), m_Distance);
					m_ZoomFactor = 1.0;
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
					setScale();
					regenerate(true, false);
				}
				else {
					m_SliceGenerationNeeded = true;
				}
			}
			else if(moduleKey.equals("CA")) {
				SliceView sliceView = src.getSliceView(moduleKey);
				m_VisibleAxialCnt = sliceView.getGridPanelCnt();
				m_FocusAxial = sliceView.getGridFocus();
				if(isGenerationState()) {
					m_Painter.repaint();			
				}
				else {
					m_SliceGenerationNeeded = true;
				}				
			}
			else if(moduleKey.equals("CP")) {
				SliceView sliceView = src.getSliceView(moduleKey);
				m_VisiblePanoramaCnt = sliceView.getGridPanelCnt();
				m_FocusPanorama = sliceView.getGridFocus();
				if(isGenerationState()) {
					m_Painter.repaint();			
				}
				else {
					m_SliceGenerationNeeded = true;
				}	
			}						
		}	
		else if(eventID == SliceChangeEvent.DISTANCE_CHANGE) {
			if(Constant3D.axialOfThisModule(e.getKey(), m_ModuleKey)) {
				if(isGenerationState()) {
					m_AxialDistance = ((SliceControllerPan)e.getSource()).getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey))/m_PixelSize_mm;
					m_Painter.repaint();
				}
				else {
					m_SliceGenerationNeeded = true;
				}
			}
		}
		else if (eventID == SliceChangeEvent.HIGHLIGHT_CHANGE) {
				if(isGenerationState()) {
					source = e.getSource();
					SliceControllerPan src = (SliceControllerPan)source;
					boolean repaint = false;
					// Highlighting is tracked only when a grid shows more than one view of that
					// kind; a single view keeps its previous highlight index.
					if(m_VisibleAxialCnt > 1) {
						m_HighlightedAxial = src.getHighlitedAxial();
						repaint = true;
					}
					if(m_VisiblePanoramaCnt > 1) {
						m_HighlightedPanorama = src.getHighlitedPanorama();
						m_Painter.repaint();
					}
					if(repaint) {
						m_Painter.repaint();				
					}
				}				
		}	
		else if(eventID == SliceChangeEvent.CENTRIC_VIEW_SLICE_CHANGED) {
			// Only the panel at position 0 follows the implant-centric view. setScale runs even
			// when generation is deferred, so the fit matches the new centric height.
			if(m_Position == 0) {
				source = e.getSource();
				SliceControllerPan src = (SliceControllerPan)source;
				m_ImplantCentricAngle = src.getCentricViewAngle();
				m_ImplantCentricWidth = src.getCentricViewWidth();
				m_ImplantCentricHeight = src.getCentricViewHeight();
				handleSection();
				if(isGenerationState()) {
					m_OldDataInvalid = true;
					regenerate(true, false);
				}
				else {
					m_SliceGenerationNeeded = true;
				}
				setScale();
			}						
		}		
	}
	
	/**
	 * Keeps the annotation lists for this module and section in step with the
	 * AnnotationController. Changes are applied right away in generation state; otherwise they are
	 * marked pending in m_AnnoGenerationNeeded.
	 */
	public void annotationChangePerformed(AnnotationChangeEvent evt) {
		AnnotationController src = (AnnotationController)evt.getSource();
		String moduleKey = evt.getModuleKey();						
		int eventID = evt.getID();		
			if(eventID == AnnotationChangeEvent.REGENERATE) {
				// REGENERATE reloads annotations only when an earlier change was deferred; otherwise,
				// it just marks them as pending.
				if(isGenerationState() && m_AnnoGenerationNeeded) {
					m_Angles = src.getAngles(m_ModuleKey, m_Slice);
					m_Lengths = src.getLengths(m_ModuleKey, m_Slice);
					m_Texts = src.getTexts(m_ModuleKey, m_Slice);	
					m_2DROIs = src.getROIs(m_ModuleKey, m_Slice);
					m_Painter.repaint();					
				}
				else {
					m_AnnoGenerationNeeded = true;
				}				
			}
			else if(moduleKey.equals(m_ModuleKey)) {
				// A viewpoint or model change reloads all four lists and makes the controller's
				// activated annotation the container's current 2D model.
				if(eventID == AnnotationChangeEvent.VIEWPOINT_CHANGED || eventID == AnnotationChangeEvent.MODEL_CHANGED) {
					if(isGenerationState()) {
						m_Angles = src.getAngles(m_ModuleKey, m_Slice);
						m_Lengths = src.getLengths(m_ModuleKey, m_Slice);
						m_Texts = src.getTexts(m_ModuleKey, m_Slice);
						m_2DROIs = src.getROIs(m_ModuleKey, m_Slice);
						Model2D activatedAnno = src.getActivatedAnnotation();
						m_CubeContainer.setCurrentModel2D(activatedAnno);
					}
					else {
						m_AnnoGenerationNeeded = true;
					}					
				}
				else if(eventID == AnnotationChangeEvent.ANGLE_MODEL_CHANGED) {
					if(isGenerationState()) {
						m_Angles = src.getAngles(m_ModuleKey, m_Slice);
					}
					else {m_AnnoGenerationNeeded = true;}					
				}
				else if(eventID == AnnotationChangeEvent.LEGTH_MODEL_CHANGED) {
					if(isGenerationState()) {
						m_Lengths = src.getLengths(m_ModuleKey, m_Slice);
					}
					else {m_AnnoGenerationNeeded = true;}						
				}
				else if(eventID == AnnotationChangeEvent.TEXT_MODEL_CHANGED) {
					if(isGenerationState()) {
						m_Texts = src.getTexts(m_ModuleKey, m_Slice);
					}
					else {m_AnnoGenerationNeeded = true;}					
				}
				else if(eventID == AnnotationChangeEvent.ROI_MODEL_CHANGED) {
					if(isGenerationState()) {
						m_2DROIs = src.getROIs(m_ModuleKey, m_Slice);
					}
					else {m_AnnoGenerationNeeded = true;}					
				}
				else if(eventID == AnnotationChangeEvent.ANGLE_INTERRUPTED) {
					m_MeasuringOn = false;
					if(isGenerationState()) {
						m_Angles = src.getAngles(m_ModuleKey, m_Slice);
					}
					else {m_AnnoGenerationNeeded = true;}
				}
				else if(eventID == AnnotationChangeEvent.LEGTH_INTERRUPTED) {
					m_MeasuringOn = false;
					if(isGenerationState()) {
						m_Lengths = src.getLengths(m_ModuleKey, m_Slice);
					}
					else {m_AnnoGenerationNeeded = true;}
				}
				// Any event for this module repaints while generating, whichever list it touched.
				if(isGenerationState()) {
					m_Painter.repaint();
				}
		}	
	}
	
	/**
	 * Applies tool and display switches after the base class has handled them, and always repaints
	 * at the end.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent e) {			
		super.actionModeChangePerformed(e);
		int myAction = e.getID();
					
		boolean state = e.on();
		if(myAction == ActionModeChangeEvent.DEFAULT_STATE) {
			// The default state returns to mode 0 and drops the preview shape and the attachment,
			// so no stale implant or nerve stays active.
			m_CurrentActionMode = 0;
			m_PreviousActionMode = m_CurrentActionMode;
			m_ImplantShape = null;
			m_AttachedObject = null;
			inactivateNerves();							
			inactivateImplants();
		}
		if(myAction == ActionModeChangeEvent.CUBE_EDITING) {
			if(state) {	
				m_ImplantShape = null;
				m_AttachedObject = null;
				inactivateNerves();							
				inactivateImplants();
			}
		}
		else if(myAction == ActionModeChangeEvent.LENGTH_MEASURING || myAction == ActionModeChangeEvent.ANGLE_MEASURING) {
			if(state) {				
				inactivateNerves();
				inactivateImplants();				
			}
		}
		else if(myAction == ActionModeChangeEvent.PANORAMIC_SHOW) {
			m_ShowPanoramic = state;
		}
		else if(myAction == ActionModeChangeEvent.ALL_PANORAMIC_SHOW) {
			m_ShowAllPanoramic = state;
		}
		else if(myAction == ActionModeChangeEvent.AXIAL_SHOW) {
			m_ShowAxial = state;
		}
		else if(myAction == ActionModeChangeEvent.ALL_AXIAL_SHOW) {
			m_ShowAllAxial = state;
		}				
		else if(myAction == ActionModeChangeEvent.RULER_SHOW) {
			// Ruler changes alter the scaled copy, which has the rulers baked in, so the cache is
			// flushed.
			flushScaleCopyCache();
			m_ShowRulers = state;
		}
		else if(myAction == ActionModeChangeEvent.RULER_SHOW_IN_MM) {
			flushScaleCopyCache();
			m_ShowRulersInMM = state;
		}
		else if(myAction == ActionModeChangeEvent.NUMBER_SHOW) {
			m_ShowNumbers = state;			
		}
		else if(myAction == ActionModeChangeEvent.ORDINAL_SECTION_LABELS) {
			m_OrdinalSectionLabels = state;			
		}
		else if(myAction == ActionModeChangeEvent.SHOW_NERVES) {
			m_ShowNerves = state;
		}
		else if(myAction == ActionModeChangeEvent.SHOW_IMPLANTS) {
			m_ShowImplants = state;
		}
		else if(myAction == ActionModeChangeEvent.MIRROR) {
			// Mirroring applies only to "CC" events; handleSection recomputes m_Mirrored and the
			// corner before resampling.
			if(e.getModuleKey().equals("CC")) {
				m_MirrorModeOn = state;	
				handleSection();
				if(isGenerationState()) {
					m_OldDataInvalid = true;
					regenerate(true, false);
				}
				else {
					m_SliceGenerationNeeded = true;
				}
			}			
		}
		else if(myAction == ActionModeChangeEvent.ARCH_MIRROR_CROSS_SECTIONS) {
			// Arch mirroring flips the mirror state for sections at or past the arch peak, so the
			// section geometry is rebuilt as well.
			m_ArchMirrorModeOn = state;
			handleSection();
			if(isGenerationState()) {
				m_OldDataInvalid = true;
				regenerate(true, false);
			}
			else {
				m_SliceGenerationNeeded = true;
			}
		}				
		else if(myAction == ActionModeChangeEvent.CLEAR_VIEW) {				
			flushScaleCopyCache();				
		}
		else if(myAction == ActionModeChangeEvent.DRAW_NERVE) {
			// Mode 16 routes presses to nerve editing, and the pen cursor marks it.
			if(state) {
				m_Painter.setCursor(penCursor);
				m_CurrentActionMode = 16;
			}
			else {
				m_Painter.setCursor(DEFAULT_CURSOR);
				m_CurrentActionMode = 0;
			}
		}
		else if(myAction == ActionModeChangeEvent.ADD_IMPLANT) {
			if(state) {
				// In mode 17 the pointer is hidden and the preview shape acts as the cursor. The
				// shape is sized for the current scale and pixel size, and setScale rebuilds it on
				// zoom.
				m_CurrentActionMode = 17;				
				m_Painter.setCursor(emptyCursor);
				m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm);
				m_ImplantColor = m_ActionController.getImplantColor();
			}
			else {
				m_CurrentActionMode = 0;
				m_Painter.setCursor(Cursor.getDefaultCursor());
			}
		}
		else if(myAction == ActionModeChangeEvent.DRAW_IMPLANT) {
			if(state) {
				// Mode 18 starts with no outline; the first press inside the image anchors it.
				m_CurrentActionMode = 18;
				m_ImplantShape = null;
				m_ImplantColor = m_ActionController.getImplantColor();
				m_Painter.setCursor(penCursor);
			}
			else {
				m_CurrentActionMode = 0;
				m_ImplantShape = null;
				m_Painter.setCursor(Cursor.getDefaultCursor());
			}
		}
		else if(myAction == ActionModeChangeEvent.DRAW_PANORAMIC || myAction == ActionModeChangeEvent.EDIT_PANORAMIC) {				
			// While a panoramic curve is drawn or edited this panel's tools are disabled. Turning
			// that off restores the mode saved before.
			if(state) {m_CurrentActionMode = 0;}
			else {
				m_Painter.setCursor(DEFAULT_CURSOR);
				m_CurrentActionMode = m_PreviousActionMode;
			}					
		}				
		else if(myAction == ActionModeChangeEvent.FULL_CROSSEC) {
			m_FullCrossec = state;
		}		
		else if(myAction == ActionModeChangeEvent.FULL_PRINT) {
			// Full-range printing on the panel at position 0 forces generation state on; switching
			// it off does not clear that state.
			if(m_Position == 0) {				
				if(state) {m_GenerationState = state;}
				m_FullRangePrint = state;
			}
		}		
		else if(myAction == ActionModeChangeEvent.CENTRIC_VIEW_MODE) {
			m_CurrentActionMode = 0;
			m_PreviousActionMode = m_CurrentActionMode;
			// Implant-centric mode is toggled only on the panel at position 0 and only on a real
			// change, which also resets zoom. Tangent modules take the centric colour.
			if(m_Position == 0 && m_ImplantCentricMode != state) {
				m_ImplantCentricMode = state;
				if(Constant3D.isTangent(m_ModuleKey)) {
					m_Color = CubeOrientation.IMPLANT_CENTRIC_COLOR;
				}
				m_ZoomFactor = 1.0;
				m_WheelZoomCenterX = -1;
				m_WheelZoomCenterY = -1;				
			}			
		}
		else if(myAction == ActionModeChangeEvent.SHOW_TANGENT_CROSS_SECTION) {
			if(Constant3D.isTangent(m_ModuleKey)) {
				flushScaleCopyCache();
				if(state) {	
					m_Color = CubeOrientation.TANGENT_COLOR;
				}
			}							
		}					
		
		m_Painter.repaint();
	}
	
	/**
	 * Reacts to PlanController model events by numeric id. Most ids refresh one or more of the
	 * implant (m_I2d), surface overlay (m_SI2d) and nerve (m_N2d) projections for the current
	 * section and reselect the active one; outside generation state they only set
	 * m_ModelGenerationNeeded.
	 */
	public void modelChangePerformed(ModelChangeEvent evt) {		
		int eventID = evt.getID();		
		evt.getState();	
		String moduleKey;
		Object source;		
		// Event 28 catches up on deferred model changes, but only when some are pending and the
		// event is for this panel's UI key; it then clears the pending flag.
		if(eventID == 28) {			
			moduleKey = evt.getModuleKey();
			if(isGenerationState() && m_ModelGenerationNeeded && moduleKey.equals(Constant3D.getUIKey(m_ModuleKey))) {
				source = evt.getSource();
				PlanController src = (PlanController)source;
				m_CurrentModel = src.getCurrentModel();				
				// In implant-centric mode the section depends on the current model, so the
				// geometry is rebuilt before projecting.
				if(m_ImplantCentricMode) {
					handleSection();
					m_OldDataInvalid = true;
					regenerate(true, false);
					setScale();					
				}
				
				// Projections use -1 instead of m_Slice in implant-centric mode and are clipped to
				// the visible range and width of this section.
				m_I2d = src.getCrossSecImplantProjection(
						m_ImplantCentricMode ? -1 : m_Slice, 
						m_PntVec,				
				m_MinZ, m_MaxZ, m_Width, m_Mirrored, "CC", true); 
				m_SI2d = src.getCrossSecSTLImplantProjection(
						m_ImplantCentricMode ? -1 : m_Slice, 
						m_PntVec,				
				m_MinZ, m_MaxZ, m_Width, m_Mirrored, "CC", true);
				
				m_N2d = src.getCrossSecNerveProjection(
						"CC", 
						m_ImplantCentricMode ? -1 : m_Slice, m_Corner, 
						m_UnitWidth, m_Width, m_Distance);
				
				// An active implant takes precedence. Otherwise the nerve whose id matches the
				// controller's current id is attached and activated, and all other nerves are
				// deactivated.
				if(src.getCurrentImplant() != null) {
					updateImplantState(src);
				}
				else if(src.getCurrentNerve() != null) {
					int id = src.getCurrentId();				
					for(int i = 0; i < m_N2d.size(); i++) {
						Spline2D spline = m_N2d.get(i);
						if(spline.getId() == id) {
							m_AttachedObject = spline;
							m_AttachedObject.setActivated(true);							
						}	
						else {
							spline.setActivated(false);
						}
					}
				}				
				m_Painter.repaint();
				m_ModelGenerationNeeded = false;
			}				
		}
		else if(eventID == 6) {
			// Event 6 refreshes only the nerve projections.
			if(isGenerationState()) {					
				source = evt.getSource();
				PlanController src = (PlanController)source;
				m_N2d = src.getCrossSecNerveProjection(
						"CC", 
						m_ImplantCentricMode ? -1 : m_Slice, 
						m_Corner, m_UnitWidth, m_Width, m_Distance);
				m_Painter.repaint();												

			}				
			else {
				m_ModelGenerationNeeded = true;
			}				
		}	
		//nerve was moved
		else if(eventID == 7) {
			if(isGenerationState()) {	
				source = evt.getSource();				
				PlanController src = (PlanController)source;
				int id = src.getCurrentId();					
				// The matching spline gets its control points the first time only, so later events
				// keep any it already holds. Implants are deactivated, so only the nerve stays
				// active.
				for(int i = 0; i < m_N2d.size(); i++) {
					Spline2D spline = m_N2d.get(i);
					if(spline.getId() == id) {
						m_AttachedObject = spline;
						if(!m_AttachedObject.ctrlPntsSet()) {
							m_AttachedObject.setCtrlPoints(src.getCtrlProjection(m_Corner, m_UnitWidth, m_Width, m_Distance, m_Orientation));
						}
						m_AttachedObject.setActivated(true);
					} 
					else {
						spline.setActivated(false);
					}
				}										
				inactivateImplants();				
				m_Painter.repaint();						

			}				
			else {
				m_ModelGenerationNeeded = true;
			}				
		}
		else if(eventID == 1) {
			// Event 1 refreshes implant projections and reselects; the geometry is rebuilt only on
			// the centric panel at position 0.
			if(isGenerationState()) {
				source = evt.getSource();
				PlanController src = (PlanController)source;
				m_CurrentModel = src.getCurrentModel();				
				if(m_ImplantCentricMode && m_Position == 0) {
					handleSection();
					m_OldDataInvalid = true;
					regenerate(true, false);
					setScale();
				}
				m_I2d = src.getCrossSecImplantProjection(
						m_ImplantCentricMode ? -1 : m_Slice, 
						m_PntVec,				
				m_MinZ, m_MaxZ, m_Width, m_Mirrored, "CC", true); 
				updateImplantState(src);				
				m_Painter.repaint();
			}				
			else {
				m_ModelGenerationNeeded = true;
			}				
		}	
		else if(eventID == 2) {
			if(isGenerationState()) {	
				source = evt.getSource();				
				PlanController src = (PlanController)source;
				m_CurrentModel = src.getCurrentModel();
				// Event 2 reprojects implants only when the centric geometry was rebuilt;
				// otherwise the existing projections are reselected and nerves are deactivated.
				if(m_ImplantCentricMode && m_Position == 0) {
					handleSection();
					m_OldDataInvalid = true;
					regenerate(true, false);
					setScale();
					m_I2d = src.getCrossSecImplantProjection(
							m_ImplantCentricMode ? -1 : m_Slice, 
							m_PntVec,				
					m_MinZ, m_MaxZ, m_Width, m_Mirrored, "CC", true);
				}
				updateImplantState(src);
				inactivateNerves();				
				m_Painter.repaint();
			}				
			else {
				m_ModelGenerationNeeded = true;
			}				
		}
		else if(eventID == 10 || eventID == 29) {
			if(isGenerationState()) {
				source = evt.getSource();
				PlanController src = (PlanController)source;
				m_CurrentModel = src.getCurrentModel();
				if(m_ImplantCentricMode && m_Position == 0) {
					handleSection();
					m_OldDataInvalid = true;
					regenerate(true, false);
					setScale();
				}
				m_SI2d = src.getCrossSecSTLImplantProjection(
						m_ImplantCentricMode ? -1 : m_Slice, 
						m_PntVec,				
				m_MinZ, m_MaxZ, m_Width, m_Mirrored, "CC", true);
				updateImplantState(src);
				m_Painter.repaint();
			}
			else {
				m_ModelGenerationNeeded = true;
			}
		}
		else if(eventID == 4) {
			// Event 4 forgets the current model and deactivates everything shown, even though
			// nothing is reprojected.
			m_CurrentModel = null;
			if(isGenerationState()) {	
				inactivateNerves();
				inactivateImplants();
				m_Painter.repaint();
			}								
		}
		else if(eventID == 9) {
			moduleKey = ((ModelChangeEvent3D)evt).getModuleKey();
			// Event 9 is ignored unless it targets this panel's UI key or "CC"; it then refreshes
			// all three projections.
			if(!moduleKey.equals(Constant3D.getUIKey(m_ModuleKey)) && !moduleKey.equals("CC")) {return;}
			if(isGenerationState()) {	
				source = evt.getSource();				
				PlanController src = (PlanController)source;
				
				m_I2d = src.getCrossSecImplantProjection(
						m_ImplantCentricMode ? -1 : m_Slice, 
						m_PntVec,				
				m_MinZ, m_MaxZ, m_Width, m_Mirrored, "CC", true);
				m_N2d = src.getCrossSecNerveProjection(
						"CC", 
						m_ImplantCentricMode ? -1 : m_Slice, m_Corner, 
						m_UnitWidth, m_Width, m_Distance);
				
				m_SI2d = src.getCrossSecSTLImplantProjection(
						m_ImplantCentricMode ? -1 : m_Slice, 
						m_PntVec,				
				m_MinZ, m_MaxZ, m_Width, m_Mirrored, "CC", true);
				
				m_Painter.repaint();
			}				
			else {
				m_ModelGenerationNeeded = true;
			}				
		}
		else if(eventID == 30 || 
				eventID == 31) {
			if(isGenerationState()) {					
				source = evt.getSource();
				PlanController src = (PlanController)source;
				m_SI2d = src.getCrossSecSTLImplantProjection(
						m_ImplantCentricMode ? -1 : m_Slice, 
						m_PntVec,				
				m_MinZ, m_MaxZ, m_Width, m_Mirrored, "CC", true);											
				m_Painter.repaint();
			}				
			else {
				m_ModelGenerationNeeded = true;
			}				
		}		
	}	

	
	/**
	 * Attaches and activates the projected implant or surface overlay whose id matches the
	 * controller's current id and deactivates every other one. m_AttachedObject is reset first, so
	 * no match leaves nothing attached; an id found in both lists ends with the surface overlay
	 * attached because that list is scanned second. Control points are computed only for objects
	 * that have none.
	 */
	private void updateImplantState(PlanController src) {		
		int id = src.getCurrentId();	
		m_AttachedObject = null;
		if(m_I2d != null) {
			for(int i = 0; i < m_I2d.size(); i++) {
				Implant2D implant = m_I2d.get(i);
				if(implant.getId() == id) {
					m_AttachedObject = implant;
					if(!m_AttachedObject.ctrlPntsSet()) {
						m_AttachedObject.setCtrlPoints(src.getCtrlProjection(m_Corner, m_UnitWidth, m_Width, m_Distance, m_Orientation));
					}
					m_AttachedObject.setActivated(true);
				}	
				else {
					implant.setActivated(false);
				}
			}
		}		
		if(m_SI2d != null) {
			for(int i = 0; i < m_SI2d.size(); i++) {
				Implant2D implant = m_SI2d.get(i);
				if(implant.getId() == id) {
					m_AttachedObject = implant;
					if(!m_AttachedObject.ctrlPntsSet()) {
						m_AttachedObject.setCtrlPoints(src.getCtrlProjection(m_Corner, m_UnitWidth, m_Width, m_Distance, m_Orientation));
					}
					m_AttachedObject.setActivated(true);
				}	
				else {
					implant.setActivated(false);
				}
			}
		}		
		m_CubeContainer.setCurrentModel2D(m_AttachedObject);
	}	
	
	/**
	 * Clears the active flag on every projected implant and surface overlay; null lists are
	 * skipped.
	 */
	private void inactivateImplants() {
		if(m_I2d != null) {
			for(int i = 0; i < m_I2d.size(); i++) {
				Implant2D implant = m_I2d.get(i);
				implant.setActivated(false);
			}
		}	
		if(m_SI2d != null) {
			for(int i = 0; i < m_SI2d.size(); i++) {
				Implant2D implant = m_SI2d.get(i);
				implant.setActivated(false);
			}
		}	
	}
	
	/**
	 * Clears the active flag on every projected nerve.
	 */
	private void inactivateNerves() {
		if(m_N2d != null) {
			for(int i = 0; i < m_N2d.size(); i++) {
				Spline2D spline = m_N2d.get(i);			
				spline.setActivated(false);
			}
		}		
	}
	
	/**
	 * Makes the wheel step through sections. Every wheel listener on the painter is removed first,
	 * not only this class's, so exactly one remains afterwards. The listener is created once and
	 * reused.
	 */
	public void setLayerAdjMode() {
		MouseWheelListener mwls[] = m_Painter.getMouseWheelListeners();
		for(MouseWheelListener mwl : mwls) {
			m_Painter.removeMouseWheelListener(mwl);
		}
		
		if(m_LayerMouseWheelListener == null) {			
			m_LayerMouseWheelListener = new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent e) {
					double newSlice;
					// Wheel down moves to a lower section and wheel up to a higher one, by
					// m_Distance in full cross-section mode or by one section otherwise. A step
					// that would leave the range is dropped: with focus 10 and distance 5, the
					// results are 5 or 15, and from focus 3 wheel down does nothing.
					if(e.getWheelRotation() > 0) {
						if(m_FullCrossec) {
							newSlice = m_FocusSlice - m_Distance;
						}
						else {
							newSlice = m_FocusSlice - 1;
						}
						if(newSlice >= 0) {
							m_ActionController.sliceChange("CC", newSlice, false);
						}
					}
					else {
						if(m_FullCrossec) {
							newSlice = m_FocusSlice + m_Distance;
						}
						else {
							newSlice = m_FocusSlice + 1;
						}
						if(newSlice < getSliceCount()) {
							m_ActionController.sliceChange("CC", newSlice, false);
						}
					}												
				}
			};			
		}
		m_MouseWheelListener = m_LayerMouseWheelListener;
		m_Painter.addMouseWheelListener(m_MouseWheelListener); 
		
	}
	
	/**
	 * Makes the wheel zoom around the pointer, replacing all existing wheel listeners the same way
	 * as setLayerAdjMode.
	 */
	public void setZoomMode() {
		MouseWheelListener mwls[] = m_Painter.getMouseWheelListeners();
		for(MouseWheelListener mwl : mwls) {
			m_Painter.removeMouseWheelListener(mwl);
		}
		
		if(m_ZoomMouseWheelListener == null) {			
			m_ZoomMouseWheelListener = new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent e) {
					Point pnt = e.getPoint();
					// The zoom centre is stored as a data column and row clamped to the image, so
					// setScale can hold that point in place.
					m_WheelZoomCenterX = (int) ((pnt.x - m_Xoffset)/m_ScaleFactor);
					m_WheelZoomCenterY = (int) ((pnt.y - m_Yoffset)/m_ScaleFactor);
					if(m_WheelZoomCenterX < 0) {m_WheelZoomCenterX = 0;}
					if(m_WheelZoomCenterY < 0) {m_WheelZoomCenterY = 0;}
					if(m_WheelZoomCenterX > m_Width-1) {m_WheelZoomCenterX = m_Width-1;}
					if(m_WheelZoomCenterY > m_Height-1) {m_WheelZoomCenterY = m_Height-1;}
					
					double newZoom;
					// Each notch multiplies or divides the zoom by 0.95, and a step that would
					// reach 0.4 or 4.0 is dropped entirely. For example, 1.0 goes to 0.95 and then
					// 0.9025, while 3.9 zooming in would give 4.105 and is ignored.
					if(e.getWheelRotation() > 0) {						
						newZoom = m_ZoomFactor*0.95;
					}
					else {
						newZoom = m_ZoomFactor/0.95;
					}
					if(newZoom < 4.0 && newZoom > 0.4) {
						// With Ctrl the zoom goes to the controller for "CC", so linked panels
						// change together; without it only this panel changes.
						if(e.isControlDown()) {
							m_ActionController.zoomChanged("CC", newZoom, m_WheelZoomCenterX, m_WheelZoomCenterY);
						}
						else {
							setZoom(newZoom);
						}	
					}
				}
			};			
		}
		m_MouseWheelListener = m_ZoomMouseWheelListener;
		m_Painter.addMouseWheelListener(m_MouseWheelListener); 
		
	}

	/**
	 * Resamples only when the fitted scale actually changed.
	 */
	public void setZoom(double zoom) {
		m_ZoomFactor = zoom;
		if(setScale()) {
			regenerate(true, true);
		}		
	}

	public String getModuleKey() {return m_ModuleKey;}	

	/**
	 * The contourable flag drives generation state, which decides whether events update the panel
	 * at once or are deferred.
	 */
	public void setSelected(boolean val, boolean contourable) {
		m_Selected = val;
		m_GenerationState = contourable;	
	}

	/**
	 * Full initial load from the slice controller. It is skipped while the painter has no size,
	 * because setScale would then fit to a non-positive area. The pending flag is cleared only
	 * after regenerate has run.
	 */
	protected void generate(Object source) {
		if(m_Painter.getWidth() <= 0 || m_Painter.getHeight() <= 0) {return;}
		
		SliceControllerPan src = (SliceControllerPan)source;
		m_CrossSecMinZ = src.getDataRangeMin();
		m_CrossSecMaxZ = src.getDataRangeMax();
		m_CrossSecHeight = m_CrossSecMaxZ-m_CrossSecMinZ;

		m_PixelSize_mm = src.getPixelSize();
		// Unlike the event handlers, the axial row here is measured from the data-range minimum,
		// because m_MinZ has not been updated yet.
		m_AxialSlice = (int) src.getCurrentSlice("CA") - m_CrossSecMinZ;
		m_AxialDistance = src.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;				
		m_RotSections = src.getRotatedSections(true);					
		m_Sections = src.getSections();		
		m_CrossSectionPeak = src.getCurrentPeakSection();
		
		m_CrossSecWidth = (int) (src.getSectionWidth("CC") / m_PixelSize_mm+0.5);
		m_Thickness = src.getThickness(m_Position, "CC");
		m_Distance_mm = src.getDistance("CC");
		m_Distance = m_Distance_mm / m_PixelSize_mm;
		m_PanoramaDistance = src.getPanoramicDistance()/m_PixelSize_mm;
		
		SliceView sliceView = src.getSliceView("CC");
		m_Focus = sliceView.getGridFocus();
		m_VisibleCnt = sliceView.getGridPanelCnt();
		setSlice(src.getCurrentSlice("CC"), m_Distance);

		m_ZoomFactor = 1.0;
		m_WheelZoomCenterX = -1;
		m_WheelZoomCenterY = -1;		
		setScale();
		regenerate(true, false);
		m_SliceGenerationNeeded = false;
	}

	/**
	 * Fits the image into the painter minus BORDER on each side, using the zoom and
	 * m_ImageViewRatio. It takes the smaller of the two axis scales so the whole image fits,
	 * positions the offsets, and returns whether the scale changed. For example, a 500x400
	 * painter, BORDER 10, zoom 1 and a 200x300 image give 2.4 and 1.267, so 1.267 is used.
	 */
	public boolean setScale() {
		double scaleFactor = m_ScaleFactor;
		boolean changed = false;
		Dimension dim = m_Painter.getSize();
		
		double OptScaleX = (dim.width*m_ZoomFactor*m_ImageViewRatio-2*BORDER) / (double)m_Width;
		double OptScaleY = (dim.height*m_ZoomFactor*m_ImageViewRatio-2*BORDER) / (double)m_Height;
		
		if(OptScaleX >= OptScaleY) {
			if(m_ScaleFactor != OptScaleY) {
				m_ScaleFactor = OptScaleY;				
				changed = true;				
			}			
		}
		else {
			if(m_ScaleFactor != OptScaleX) {
				m_ScaleFactor = OptScaleX;				
				changed = true;				
			}
		}
		
		// Without a wheel centre the image is centred. With one, the offset is shifted by the
		// centre's growth, e.g. centre 100 at scale 2.0 to 2.1 shifts by 10 px. An axis where the
		// image fits the draw area is still centred.
		if(m_WheelZoomCenterX >= 0) {
			// keep the wheel zoom center at the same screen position
			double shiftX = ((m_WheelZoomCenterX)*m_ScaleFactor-(m_WheelZoomCenterX)*scaleFactor);
			double shiftY = ((m_WheelZoomCenterY)*m_ScaleFactor-(m_WheelZoomCenterY)*scaleFactor);
			
			int newDrawAreaX = dim.width - 2*BORDER;
			int newDrawAreaY = dim.height - 2*BORDER;
			int newImageWidth = (int) (m_Width *m_ScaleFactor);
			int newImageHeight = (int) (m_Height *m_ScaleFactor);		
			
			if(newImageWidth < newDrawAreaX) {				
				m_Xoffset = (int)(dim.width - 2*BORDER - m_Width*m_ScaleFactor) / 2 + BORDER;				
			}
			else {				
				m_Xoffset = (int) (m_Xoffset - shiftX);
				// A positive offset on an oversized axis is snapped to 0 so no gap opens at the
				// left or top. A negative offset that would leave a gap at the far edge is pulled
				// back until the image end meets the draw area.
				if(m_Xoffset < 0) {	
					if(newImageWidth+m_Xoffset < newDrawAreaX) {
						m_Xoffset = m_Xoffset + (newDrawAreaX-(newImageWidth+m_Xoffset));
					}					
				}
				else {
					m_Xoffset = 0;
				}				
			}
			if(newImageHeight < newDrawAreaY) {				
				m_Yoffset = (int)(dim.height - 2*BORDER - m_Height*m_ScaleFactor) / 2 + BORDER;				
			}
			else {					
				m_Yoffset = (int) (m_Yoffset - shiftY);
				if(m_Yoffset < 0) {					
					if(newImageHeight+m_Yoffset < newDrawAreaY) {
						m_Yoffset = m_Yoffset + (newDrawAreaY-(newImageHeight+m_Yoffset)); 
					}					
				}
				else {
					m_Yoffset = 0;
				}				
			}				
		}		
		else {
			m_Xoffset = (int)(dim.width - 2*BORDER - m_Width*m_ScaleFactor) / 2 + BORDER;
			m_Yoffset = (int)(dim.height - 2*BORDER - m_Height*m_ScaleFactor) / 2 + BORDER;	
		}
		if(changed) {
			//m_ScaleFactor has changed
			if(m_CurrentActionMode == 17) {
				m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm);	
			}
		}
		return changed;
	}	
		
	/**
	 * Builds the plane of the current view: its corner and width, height and normal vectors, both
	 * unrotated and rotated into the volume frame. It also sets m_Width, m_Height, m_MinZ, m_MaxZ
	 * and m_Mirrored for either implant-centric mode or the current arch section.
	 */
	public void handleSection() {
		Vec3 srcVectors[] = null;
		Vec3 rotVectors[] = null;
		if(m_ImplantCentricMode) {
			m_Mirrored = m_MirrorModeOn;
			srcVectors = new Vec3[3];
			double width = .5*m_ImageController.getSizeX();
			double height = .5*m_ImageController.getSizeY();
			
			// The minimum search starts from a large value so the first section always replaces
			// it.
			double minVal = 9.999999E06;
			Vec3 result[] = null;
			if(m_Sections != null) {
				// find the cross section closest to the rotated volume center
				Point3d centr2 = m_Orientation.getRotationMatrix().rotatePnt(new Point3d(width, height, 0));				
				// The distance uses only the first point of each section in the XY plane, measured
				// against the volume centre rotated by the current orientation.
				for(Vec3[] linePnts : m_Sections) {
					double dist = RxMathTools3D.distBetweenPoints(centr2.x, centr2.y, 0, linePnts[0].x, linePnts[0].y, 0);
					if(minVal > dist) {
						result = linePnts;
						minVal = dist;
					}
				}
			}
			
			// Without sections the plane angle is just the centric angle minus π/2; with them it
			// adds the acos of the nearest section's width direction projected onto XY.
			double rot = m_ImplantCentricAngle-Math.PI/2.0;
			if(result != null) {				
				Vec3[] centrDir = RxMathTools3D.convertCrossSecPointSetToUnitVec3Set(m_Orientation.getRotationMatrix().unrotateVecPoint(result), false);
				Vec3 centrDir2 = new Vec3(centrDir[1]);
				centrDir2.z = 0;
				rot = rot+Math.acos(centrDir2.normalize().x);				
			}
			
			double xRot = Math.cos(rot);
			double yRot = Math.sin(rot);
			// The three points give the corner at the volume centre, a point one unit along the
			// chosen direction, and a point one unit up in z; the conversion below turns them into
			// unit vectors.
			srcVectors[0] = new Vec3(width, height, 0);
			srcVectors[1] = new Vec3(width+xRot, height+yRot, 0);
			srcVectors[2] = new Vec3(width, height, 1);
			rotVectors = m_Orientation.getRotationMatrix().rotateVecPoint(srcVectors);
						
			// The centric view is square, both sides using the volume's X size, and it spans rows
			// 0 to that size.
			m_Width = m_ImageController.getSizeX();
			m_Height = m_ImageController.getSizeX();
			m_ImageViewRatio = m_Height/m_ImplantCentricHeight;
			double zOffset = .5*(m_ImageController.getSizeZ()-m_ImplantCentricHeight);
			m_MinZ = 0;			
			m_MaxZ = m_Height;			
		}
		else if(m_RotSections != null) {
			m_ImageViewRatio = 1.0;
			// With arch mirroring, sections at or past the arch peak use the opposite mirror
			// state, so both sides of the arch are shown facing the same way.
			if(m_ArchMirrorModeOn && m_Slice >= m_CrossSectionPeak) {
				m_Mirrored = !m_MirrorModeOn;
			}
			else {
				m_Mirrored = m_MirrorModeOn;
			}
			
			// m_Slice must index an existing section; setSlice keeps it at or above 0.
			srcVectors = m_Sections.get(m_Slice);					
			rotVectors = m_RotSections.get(m_Slice);	
			
			
			m_Width = m_CrossSecWidth;
			m_Height = m_CrossSecHeight;
			m_MinZ = m_CrossSecMinZ;
			m_MaxZ = m_CrossSecMaxZ;
		}
		if(rotVectors != null) {			  				
			// Both point sets go through the same conversion with the mirror flag, returning the
			// corner, width, height and normal in that order.
			Vec3[] rotUnit = RxMathTools3D.convertCrossSecPointSetToUnitVec3Set(rotVectors, m_Mirrored);

			m_RotCorner = rotUnit[0]; 
			m_RotUnitWidth = rotUnit[1];
			m_RotUnitHeight = rotUnit[2];
			m_RotNormal = rotUnit[3];

			Vec3[] unit = RxMathTools3D.convertCrossSecPointSetToUnitVec3Set(srcVectors, m_Mirrored);			
			m_Corner = unit[0]; 
			m_UnitWidth = unit[1];
			m_UnitHeight = unit[2];
			m_Normal = unit[3];
						
			if(Constant3D.isTangent(m_ModuleKey)) {
				// tangent view: width and normal directions are swapped
				Vec3 vec1 = new Vec3(srcVectors[0]);
				// For tangent modules m_PntVec is rebuilt so its second point lies one normal step
				// from the corner, with the side depending on the mirror state; implant
				// projections use m_PntVec.
				Vec3 vec2 = 
					m_Mirrored ? vec1.sub(m_Normal) : vec1.add(m_Normal);
				m_PntVec = new Vec3[3];
				m_PntVec[0] = srcVectors[0];
				m_PntVec[1] = vec2;
				m_PntVec[2] = srcVectors[2];
				Vec3 vec = m_UnitWidth;
				m_UnitWidth = m_Normal;
				m_Normal = vec;
				vec = m_RotUnitWidth;
				m_RotUnitWidth = m_RotNormal;
				m_RotNormal = vec;
			}
			else { 
				m_PntVec = srcVectors;
			}
			// The corners move half a width back along the width direction and m_MinZ along the
			// height direction, so column 0 is the left edge and the section point sits at the
			// middle column. For example, a width of 160 moves the corner 80 steps back.
			m_RotCorner = m_RotCorner.add(m_RotUnitWidth.scale(-.5*m_Width));
			m_RotCorner = m_RotCorner.add(m_RotUnitHeight.scale(m_MinZ));
			
			m_Corner = m_Corner.add(m_UnitWidth.scale(-.5*m_Width));
			m_Corner = m_Corner.add(m_UnitHeight.scale(m_MinZ));
		}			
	}
	
	public Color getColor() {return m_Color;}	

	/**
	 * Angle of a screen point around the painter centre, in (-π, π], as used by drag rotation.
	 */
	protected double getAngle(Point point) {
		int width = m_Painter.getWidth();
		int height = m_Painter.getHeight();
		return Math.atan2(point.y - (height / 2), point.x - (width / 2));
	}	
		
	/**
	 * Finds the section shown by this panel: the focus section plus m_Position times the distance.
	 * Results outside the section list are moved back by whole distances, and the ordinal and
	 * full-range labels are set for the grid. Requires m_RotSections to be loaded.
	 */
	public void setSlice(double slice, double distance) {
		m_FocusSlice = slice;
		
		double newSlice = slice + m_Position*distance;
		// portion is the focus section's remainder modulo the distance, e.g. slice 12 and distance
		// 5 give 2. The full-range position is then rint(10/5) plus the position plus 1, which is
		// 3 at position 0.
		double portion = slice/distance - (int)(slice/distance);
		portion = portion*distance;
		int maxSection = m_RotSections.size()-1;
		if(newSlice < 0) {
			m_OrdinalLabel = m_Focus-(int)(slice/distance);
			m_FullRangePosition = ((int)Math.rint((slice-portion)/m_Distance))-(int)(slice/distance) + 1;
			if(slice == 0) {
				newSlice = 0;
			}
			else {
				// Below 0 the slice is raised by enough whole distances to reach 0 or above. For
				// example, focus 3, distance 5 and position -1 give -2, so multTest is 0.4 and one
				// distance is added, landing on 3.
				double multTest = -1.0*newSlice/distance;
				double floor = (Math.floor(multTest));
				newSlice = newSlice + ((int)floor+(multTest == floor ? 0 : 1))*distance;
			}												
		}
		else if(newSlice > maxSection) {
			m_OrdinalLabel = m_Focus+(int)((maxSection-slice)/distance);
			m_FullRangePosition = ((int)Math.rint((slice-portion)/m_Distance))+(int)((maxSection-slice)/distance) + 1;
			if(slice == maxSection) {
				newSlice = maxSection;
			}
			else {
				// Above the last section it is lowered by whole distances. For example, 103 with a
				// maximum of 98 and distance 5 drops by ceil(5/5) = 1 distance, to 98.
				newSlice = newSlice - (int)Math.ceil((newSlice-maxSection)/distance)*distance;
			}
		}
		else {
			m_OrdinalLabel = m_Focus+m_Position;
			m_FullRangePosition = ((int)Math.rint((slice-portion)/m_Distance))+m_Position + 1;
		}
		// The millimetre label uses the unrounded position; the section index below rounds to the
		// nearest section.
		m_PanoramicLabel = newSlice*m_PixelSize_mm;
		
		m_Slice = (int)((newSlice)+0.5); 				
		if(m_Slice < 0) {m_Slice = 0;}
		handleSection();
	}	
	
	/**
	 * Number of sections along the arch; the layer wheel uses it as its upper bound.
	 */
	public int getSliceCount() {
		return m_RotSections.size();
	}
	
	/**
	 * Draws m_Image scaled and bilinear-filtered at the current offsets onto a painter-sized ARGB
	 * canvas, together with the rulers. The copy stays cached until flushScaleCopyCache.
	 * Multiplying the int sizes by the scale truncates the result to whole pixels.
	 */
	protected void generateScaleCopy() {
		int x0 = m_Xoffset;
		int y0 = m_Yoffset;		
		int newWidth = m_Image.getWidth();
		int newHeight = m_Image.getHeight();
		
		newWidth *= m_ScaleFactor;
		newHeight *= m_ScaleFactor;
		m_ScaleCopy = new BufferedImage(m_Painter.getWidth(), m_Painter.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = m_ScaleCopy.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);		
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);		
        g2.drawImage(m_Image, x0, y0, newWidth, newHeight, null);
		paintScale(g2, m_ScaleFactor, BORDER, false, true);
		g2.dispose();
	}

	/**
	 * Always fills black first, so a cleared or inactive panel shows an empty view. The image,
	 * overlays, lines and labels are drawn only when an image is ready. Quickshot draws an
	 * inverted copy instead.
	 */
	public void paintPanel(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;		
		g2.setColor(Color.BLACK);
        g2.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight());
        
		if(!(isGenerationState()) || m_Image == null || !m_ImageController.imageAvailable()) {
			return;
		}	
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);		
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());		
		g2.setFont(RomexisLookAndFeel.getFont());
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		
		if(m_ScaleCopy != null) {g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy, 0, 0, null);}
		else {
			generateScaleCopy();
			g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy, 0, 0, null);
		}
		if(!m_ClearView) {
			paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
			paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
			if(m_ShowNumbers) {
				CubeOrientation.paintScaleText(g2, m_ScaleFactor, 10, 17);
			}
			paintOrientationLabels(g2, 0, 0, m_Painter.getWidth(), (int)(m_Painter.getHeight()*.5), true, true);
		}
		// The implant preview is drawn in mode 17 while the mouse is over the panel, and in mode
		// 18 once an outline exists.
		if((m_CurrentActionMode == 17 && m_MouseOn) ||
				(m_CurrentActionMode == 18 && m_ImplantShape != null)) {
			g2.setColor(m_ImplantColor);
			g2.draw(m_ImplantShape);
			if(m_CurrentActionMode == 18) {
				Font font = g2.getFont();
				g2.setFont(font.deriveFont(Font.BOLD, 12));
				int x = (int) m_ImplantShape.getCenterX();
				int y = (int) m_ImplantShape.getMinY();
				// The outline size is shown in millimetres as screen pixels times pixel size
				// divided by scale, e.g. 80 px at scale 2.0 and 0.25 mm gives 10.0. Each label is
				// drawn in black one pixel offset, then in white, so it stays readable on any
				// background.
				String widthStr = m_ValueFormatOneDes.format((m_ImplantShape.getWidth()*m_PixelSize_mm)/m_ScaleFactor);
				String heightStr = m_ValueFormatOneDes.format((m_ImplantShape.getHeight()*m_PixelSize_mm)/m_ScaleFactor);
				g2.setColor(Color.BLACK);
				g2.drawString(widthStr, x+1, y+1);
				g2.setColor(Color.WHITE);
				g2.drawString(widthStr, x, y);
				x = (int) m_ImplantShape.getMaxX();
				y = (int) m_ImplantShape.getCenterY();
				g2.setColor(Color.BLACK);
				g2.drawString(heightStr, x+1, y+1);
				g2.setColor(Color.WHITE);
				g2.drawString(heightStr, x, y);
				
				g2.setFont(font);
			}			
		}
	}

	/**
	 * Draws each projected nerve into m_PlanImage, so it depends on paintAccessories having
	 * prepared that image.
	 */
	public void paintNerves(boolean printing, boolean drawAll) {		
		if(m_N2d != null) {
			for(int i = 0; i < m_N2d.size(); i++) {
				Spline2D spline = m_N2d.get(i);
				spline.drawOnImage(m_PlanImage, false, printing, drawAll, m_ScaleFactor);
			}
		}		
	}

	/**
	 * Draws the focus axial line at m_AxialSlice, then neighbours above and below at multiples of
	 * the rounded axial distance; all positions use the scale passed in. Hidden lines become stubs
	 * of cornerCorrectionX at each edge. Labels within 10 px of the previous label are skipped.
	 */
	private void paintAxials(Graphics2D g, double m_ScaleFactor, int xOffset, int yOffset, boolean printing, boolean drawAll) {
		if(m_FullRangePrint) {return;}
		
		int prevAxLabelAx = -1;
		Color axColor;
		Color textColor;
		
		if(!drawAll) {
			axColor = Color.WHITE;
			textColor = Color.DARK_GRAY;
		}
		else {
			axColor = CubeOrientation.AXIAL;
			textColor = CubeOrientation.AXIAL;
		}
		
		int cornerCorrectionX = 30;
		
		int offsetX;
		int width;
		// When printing, lines span only the image, and stubs are one sixteenth of the scaled
		// volume depth; on screen they span the painter.
		if(printing) {
			offsetX = xOffset;
			width = (int)(m_Width*m_ScaleFactor)+offsetX;
			cornerCorrectionX = (int)(m_ImageController.getSizeZ()*m_ScaleFactor/16+0.5);
		}
		else {
			offsetX = 2;
			width = m_Painter.getWidth() - 2;
		}			
		
		if(m_HighlightedAxial == m_FocusAxial) {g.setColor(Color.WHITE);}
		else {
			g.setColor(axColor);
		}
		
		int ring = (int) (m_AxialSlice*m_ScaleFactor)+yOffset;
		
		if(m_ShowAxial) {					
			g.drawLine(offsetX, ring, width, ring);					
		}
		else {
			g.drawLine(offsetX, ring, offsetX+cornerCorrectionX, ring);					
			g.drawLine(width-cornerCorrectionX, ring, width, ring);						
		}
		if(m_ShowNumbers && m_VisibleAxialCnt > 1) {
			int ringNum = m_FocusAxial+1;
			if(paintAxialLabel(g, ringNum, width, ring, prevAxLabelAx, textColor)) {
				prevAxLabelAx = ring+4;
			}
		}			
		if(printing && !drawAll) {
			axColor = Color.LIGHT_GRAY;				
		}
		else if(!printing){
			textColor = CubeOrientation.SECONDARY_AXIAL;
			axColor = textColor;			
		}	
		for(int i = 1; i < m_FocusAxial+1; i++) {
			// Neighbour rows step by the distance rounded to whole rows, e.g. row 120 with
			// distance 24.6 gives rows 95, 70 and so on, and are drawn only within 0 and the
			// volume's X size.
			ring = m_AxialSlice-i*(int)(m_AxialDistance+0.5);
			if(ring > 0 && ring < m_ImageController.getSizeX()) {
				if(m_HighlightedAxial == (m_FocusAxial-i)) {g.setColor(Color.WHITE);}
				else {g.setColor(axColor);}	
				int ringPrint = (int) (ring*m_ScaleFactor)+yOffset;
				if(m_ShowAxial && m_ShowAllAxial) {						
					g.drawLine(offsetX, ringPrint, width, ringPrint);
				}
				else {
					g.drawLine(offsetX, ringPrint, offsetX+cornerCorrectionX, ringPrint);					
					g.drawLine(width-cornerCorrectionX, ringPrint, width, ringPrint);						
				}				
				if(m_ShowNumbers && paintAxialLabel(g, m_FocusAxial-i+1, width, ringPrint, prevAxLabelAx, textColor)) {
					prevAxLabelAx = ringPrint+4;
				}
			}	
		}
		int axCount = m_VisibleAxialCnt - m_FocusAxial;
		for(int i = 1; i < axCount; i++) {
			ring = m_AxialSlice+i*(int)(m_AxialDistance+0.5);			
			if(ring < m_ImageController.getSizeX()) {
				if(m_HighlightedAxial == (m_FocusAxial+i)) {g.setColor(Color.WHITE);}
				else {g.setColor(axColor);}
				int ringPrint = (int) (ring*m_ScaleFactor)+yOffset;
				if(m_ShowAxial && m_ShowAllAxial) {					
					g.drawLine(offsetX, ringPrint, width, ringPrint);
				}
				else {
					g.drawLine(offsetX, ringPrint, offsetX+cornerCorrectionX, ringPrint);					
					g.drawLine(width-cornerCorrectionX, ringPrint, width, ringPrint);						
				}
				if(m_ShowNumbers && paintAxialLabel(g, m_FocusAxial+i+1, width, ringPrint, prevAxLabelAx, textColor)) {
					prevAxLabelAx = ringPrint+4;
				}
			}			
		}
	}
	
	/**
	 * Draws the number right-aligned 4 px left of x unless the last drawn label was within 10 px.
	 * Returns whether it drew, so the caller can advance its last-label position.
	 */
	private boolean paintAxialLabel(Graphics2D g, int labelNum, int x, int ring, int prevAxLabelAx, Color textColor) {
		boolean drawLabel = false;
		String str = ""+labelNum;
		if(prevAxLabelAx < 0) {drawLabel = true;}
		else if(Math.abs(prevAxLabelAx-ring) > 10) {
			drawLabel = true;
		}
		if(drawLabel) {				
			CubeOrientation.paintOrdinalText(g, str, x-4-g.getFontMetrics().stringWidth(str), ring+4, textColor);				
		}	
		return drawLabel;
	}

	/**
	 * Draws the focus panoramic line at the middle column and neighbours left and right at
	 * multiples of the rounded panoramic distance, with the same stub and label rules as the axial
	 * lines. Skipped for full-range printing and in implant-centric mode, which has no arch
	 * position.
	 */
	private void paintPanoramas(Graphics2D g, double m_ScaleFactor, int xOffset, int yOffset, boolean printing, boolean drawAll) {
		if(m_FullRangePrint || m_ImplantCentricMode) {return;}
		
		int prevLabelRange = -1;
		Color panoColor;		
		Color textColor;
		
		if(!drawAll) {
			panoColor = Color.WHITE;	
			textColor = Color.DARK_GRAY;
		}		
		else {
			panoColor = CubeOrientation.PANORAMA;
			textColor = CubeOrientation.PANORAMA;
		}
		
		if(m_HighlightedPanorama == m_FocusPanorama) {g.setColor(Color.WHITE);}
		else {g.setColor(panoColor);}
		
		int cornerCorrectionY = 30;		
		
		int pan = (int) (m_Width/2*m_ScaleFactor)+xOffset;
		
		int offsetY;
		int height;
		
		if(printing) {
			offsetY = yOffset;
			height = (int)(m_Height*m_ScaleFactor)+yOffset;
			cornerCorrectionY = (int)(m_ImageController.getSizeZ()*m_ScaleFactor/16+0.5);
		}
		else {
			offsetY = 0;
			height = m_Painter.getHeight();
		}	
				
		if(m_ShowPanoramic) {					
			g.drawLine(pan, offsetY, pan, height);							
		}
		else {
			g.drawLine(pan, offsetY, pan, offsetY+cornerCorrectionY);					
			g.drawLine(pan, height-cornerCorrectionY, pan, height);						
		}		
		if(m_ShowNumbers && m_VisiblePanoramaCnt > 1) {
			int panorNum = m_FocusPanorama+1;
			if(paintPanoramaLabel(g, panorNum, pan, offsetY, prevLabelRange, textColor)) {
				prevLabelRange = pan+4;
			}			
		}				
		if(!drawAll) {panoColor = Color.WHITE;}			
		else if(!printing){panoColor = CubeOrientation.SECONDARY_PANORAMA;}
		int rightPanoTrim = m_Width/2;
		
		for(int i = 1; i < m_FocusPanorama+1; i++) { 
			// Left neighbours are kept strictly inside the image, e.g. a width of 160 and a
			// distance of 30 give columns 50 and 20.
			pan = rightPanoTrim-i*(int)(m_PanoramaDistance+0.5);			
			if(pan > 0 && pan < m_Width) {
				if(m_HighlightedPanorama == (m_FocusPanorama-i)) {g.setColor(Color.WHITE);}
				else {g.setColor(panoColor);}
							
				int panPrint = (int) (pan*m_ScaleFactor)+xOffset;				
				if(m_ShowPanoramic && m_ShowAllPanoramic) {					
					g.drawLine(panPrint, offsetY, panPrint, height);							
				}
				else {
					g.drawLine(panPrint, offsetY, panPrint, offsetY+cornerCorrectionY);					
					g.drawLine(panPrint, height-cornerCorrectionY, panPrint, height);						
				}				
				if(m_ShowNumbers && paintPanoramaLabel(g, m_FocusPanorama-i+1, panPrint, offsetY, prevLabelRange, textColor)) {
					prevLabelRange = panPrint+4;					
				}				
			}							
		}		
		int panoCount = m_VisiblePanoramaCnt - m_FocusPanorama;
		for(int i = 1; i < panoCount; i++) {
			pan = rightPanoTrim + i*(int)(m_PanoramaDistance+0.5);
			if(pan < m_Width) {
				if(m_HighlightedPanorama == (m_FocusPanorama+i)) {g.setColor(Color.WHITE);}
				else {g.setColor(panoColor);}				
				int panPrint = (int) (pan*m_ScaleFactor)+xOffset;
				if(m_ShowPanoramic && m_ShowAllPanoramic) {					
					g.drawLine(panPrint, offsetY, panPrint, height);							
				}
				else {
					g.drawLine(panPrint, offsetY, panPrint, offsetY+cornerCorrectionY);					
					g.drawLine(panPrint, height-cornerCorrectionY, panPrint, height);						
				}	
				if(m_ShowNumbers && paintPanoramaLabel(g, m_FocusPanorama+i+1, panPrint, offsetY, prevLabelRange, textColor)) {
					prevLabelRange = panPrint+4;
				}				
			}			
		}
	}

	/**
	 * Places the number 3 px left of the line and 15 px below the top unless the previous label
	 * was within 10 px; returns whether it drew.
	 */
	private boolean paintPanoramaLabel(Graphics2D g, int labelNum, int pan, int yOffset, int prevAxLabelAx, Color textColor) {
		boolean drawLabel = false;
		String str = ""+labelNum;
		if(prevAxLabelAx < 0) {drawLabel = true;}
		else if(Math.abs(prevAxLabelAx-pan) > 10) {
			drawLabel = true;
		}
		if(drawLabel) {	
			int smallOffset = 15;
			
			
			CubeOrientation.paintOrdinalText(g, str, pan-3, yOffset+smallOffset, textColor);
		}
		return drawLabel;
	}
	
	/**
	 * Draws the axial and panoramic lines, the HU readout and the section position label. The
	 * position label shows millimetres, or an ordinal number when ordinal labels are on and more
	 * than one section is shown, in full cross-section mode, or during full-range printing.
	 */
	public void paintCursors(Graphics2D g, double m_ScaleFactor, int xOffset, int yOffset, boolean printing, boolean drawAll, boolean coords_checked[]) {

		if(m_ClearView) return;
		
		g.setStroke(new BasicStroke(1.0f));
		paintAxials(g, m_ScaleFactor, xOffset, yOffset, printing, drawAll);
		paintPanoramas(g, m_ScaleFactor, xOffset, yOffset, printing, drawAll);			
		// The scale text is only measured, to decide whether the position label still fits beside
		// it.
		String scaleStr = ResImg3D.L_SCALE + " " + m_ValueFormatOneDes.format(this.m_ScaleFactor); //$NON-NLS-1$

		if(!printing && m_MouseOn) {
			CubeOrientation.paintHUText(g, m_HU, m_Painter.getWidth()-61, m_Painter.getHeight()-31);
		} 
		if(m_ShowNumbers && m_Slice >= 0) {
			g.setColor(Color.WHITE);
			// Whole-millimetre spacing in full cross-section mode gives labels without decimals;
			// every other case keeps one decimal.
			String positionLabel = m_Distance_mm % 1 == 0 && m_FullCrossec ?  m_ValueFormatNoDes.format(m_PanoramicLabel) : m_ValueFormatOneDes.format(m_PanoramicLabel);
			boolean rgtOrd = false;
			if(m_OrdinalSectionLabels) {
				if(m_VisibleCnt > 1 || m_FullCrossec || m_FullRangePrint) {
					if(m_FullRangePrint == true) {
						positionLabel = ""+m_FullRangePrintPosition;
					}
					else if(m_FullCrossec == true) {
						positionLabel = ""+m_FullRangePosition;
					}
					else {						
						positionLabel = ""+(m_OrdinalLabel+1);
					}
					
				}
				else {rgtOrd = true;}
			}
			if(!rgtOrd) {
				int drawStrRightSide = g.getFontMetrics().stringWidth(scaleStr);
				int drawStrRightSideValue = g.getFontMetrics().stringWidth(positionLabel);
				int tmpY = 17;
				int tmpX = m_Painter.getWidth()-8-drawStrRightSideValue;				

				if(printing) {
					int portionSpanWidth = (int) (m_Width*m_ScaleFactor);
					int userPrintYOffset = 3;
					int labelLift = g.getFont().getSize();

					tmpY = yOffset+labelLift+userPrintYOffset;
					tmpX = xOffset+portionSpanWidth-8-drawStrRightSideValue;										
				}	
				else {
					// When fewer than 20 px remain beside the scale text, the label moves to a
					// second line at the left edge.
					if(m_Painter.getWidth()-drawStrRightSide-drawStrRightSideValue < 20) {
						tmpY += 17;
						tmpX = 8;
					}	
				}
				CubeOrientation.paintOrdinalText(g, positionLabel, tmpX, tmpY, CubeOrientation.SAGITTAL);
			}
		}
	}

	/**
	 * Position of the section along the arch, in millimetres divided by 10, e.g. section 200 at
	 * 0.25 mm gives 5.0.
	 */
	public double getPanoramaPosition() {
		return (m_PixelSize_mm*m_Slice)/10.0;
	}
	
	/**
	 * Paints nerves, implants, surface overlays and annotations into a plan image sized to the
	 * visible data, then draws it at the image offsets inside a clip. Returns at once when there
	 * is nothing to draw outside measuring modes 3, 4, 7 and 8. Printing swaps in m_PrintScale for
	 * the duration of the call.
	 */
	public void paintAccessories(Graphics2D g, int xOffset, int yOffset, boolean printing, boolean drawAll) {
		boolean overlayState = false;
		if(m_CurrentActionMode == 3 || m_CurrentActionMode == 4
				|| m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {overlayState = true;}
		
		if(!overlayState) {
			if((m_I2d == null || m_I2d.isEmpty()) && 				
				(m_SI2d == null || m_SI2d.isEmpty()) &&
					(m_N2d == null || m_N2d.isEmpty()) && m_Lengths.isEmpty() && m_Angles.isEmpty() && m_Texts.isEmpty() && m_2DROIs.isEmpty() && m_OverlaysToDraw  == 0) {
				return;
			}
		}
		
		double oldScaleFactor = m_ScaleFactor;	
		if(printing) {m_ScaleFactor = m_PrintScale;}		
						
		int targetWidth = (int) (m_Width*m_ScaleFactor+0.5);
		int targetHeight = (int) (m_MaxZ*m_ScaleFactor+0.5);
		if(!m_ClearView || overlayState) {			
			if(targetWidth > 0 && targetHeight > 0) {											
				// A new plan image is allocated only when the size changes; otherwise the existing
				// one is cleared from the shared buffer, which grows under synchObj when too
				// small.
				if(m_OrigPlanImage == null || targetWidth != m_PlanImageWidth || targetHeight != m_PlanImageHeight) {
					m_OrigPlanImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
					m_PlanImageWidth = targetWidth;
					m_PlanImageHeight = targetHeight;
				} else {
					if(AbstractSlicePanel.m_ClearBufferInt == null || AbstractSlicePanel.m_ClearBufferInt.length < m_PlanImageWidth*m_PlanImageHeight) {
						synchronized(AbstractSlicePanel.synchObj) {
							AbstractSlicePanel.m_ClearBufferInt = new int[m_PlanImageWidth*m_PlanImageHeight];
						}
					}
					int rgb[] = ((DataBufferInt)m_OrigPlanImage.getRaster().getDataBuffer()).getData();
					System.arraycopy(AbstractSlicePanel.m_ClearBufferInt, 0,  rgb, 0, rgb.length);
				}						
				m_PlanImage = m_OrigPlanImage;
			}
			else return;
			
			// The plan image covers rows 0 to m_MaxZ, so it is drawn shifted up by the scaled
			// m_MinZ, placing row m_MinZ at yOffset. For example, m_MinZ 40 at scale 2.0 shifts it
			// up by 80 px.
			int spanRequest = (int) (m_ScaleFactor*m_MinZ+0.5);
			int spanSecond = (int) (m_ScaleFactor*m_MaxZ+0.5);						
			Shape shape = g.getClip();			
			int clipX = xOffset;
			if(clipX < 0) {clipX = 0;}
			int clipY = yOffset;
			if(clipY < 0) {clipY = 0;}

			int clipWidth = targetWidth;
			if(clipWidth > m_Painter.getWidth()-clipX) {
				clipWidth = m_Painter.getWidth()-clipX;
			}				
			int clipHeight = spanSecond-spanRequest;
			if(clipHeight > m_Painter.getHeight()-clipY) {
				clipHeight = m_Painter.getHeight()-clipY;
			}
			// On screen the clip keeps overlays inside the image area and the painter; printing
			// leaves the clip as it is.
			if(!printing) {g.setClip(clipX, clipY, clipWidth, clipHeight);}			

			int compensateNorthLimit = 0;
			if(spanRequest > 0) {
				compensateNorthLimit=-spanRequest;				
			}			
									
			if(m_ShowNerves) {paintNerves(printing, drawAll);}
			if(m_ShowImplants) {paintImplants(printing, drawAll);}
			paintSurfaceOverlays(printing, drawAll);
			if(m_ShowAnnotations) {paintAnnotations(printing, drawAll);}
			
			g.drawImage(m_PlanImage, xOffset, yOffset+compensateNorthLimit, null);

			// Three-dimensional overlays are projected through the rotated plane vectors and are
			// skipped in implant-centric mode.
			if(!m_ImplantCentricMode) {
				paintOverlays(g, xOffset, yOffset, m_CubeContainer, m_ScaleFactor, m_PixelSize_mm, m_RotUnitWidth, m_RotUnitHeight,
					m_RotNormal, m_RotCorner, m_Width, m_Height, m_ImageController.getSizeZ(), m_coords_checked, 
					null, 
					drawAll);
			}
					
			g.setClip(shape);			
		}	
		if(printing) {m_ScaleFactor = oldScaleFactor;}	
	}

	/**
	 * Returns the orientation with the rotated width and height vectors, so callers can relate
	 * this plane to the volume.
	 */
	public Object[] getOrientationInfo() {
		return new Object[] {m_Orientation, m_RotUnitWidth, m_RotUnitHeight};
	}
	
	/**
	 * Draws the direction letters at the lower right and lower left of the given cell, each with a
	 * 2 px black shadow under white. In implant-centric mode the letters come from the orientation
	 * for the rotated width vector.
	 */
	public void paintOrientationLabels(Graphics2D g, int col, int row, int panelWidth, int panelHeight, boolean first, boolean second) {
		if(m_ClearView) return;
		
		int initialLift = 6;			
		int ly = row*panelHeight + panelHeight - initialLift;
		int lx0 = col*panelWidth;
		int lx1 = col*panelWidth + panelWidth;	
		int xOffsetFromEdge = 15;
		Font font = g.getFont();
		g.setFont(font.deriveFont(Font.BOLD, m_OrientationLabelSize));		
		String dirLabel;
		String dirLabel2;
		if(m_ImplantCentricMode) {
			String result[] = m_Orientation.getLabels(m_RotUnitWidth);
			dirLabel = result[0];
			dirLabel2 = result[1];
		}
		else {
			dirLabel = "L";
			dirLabel2 = "B";
		}
		if(second) {
			g.setColor(Color.BLACK);
			g.drawString(dirLabel, lx1-xOffsetFromEdge+2, ly+2);
			g.setColor(Color.WHITE);
			g.drawString(dirLabel, lx1-xOffsetFromEdge, ly);
		}	
		// With arch mirroring, the right label is also drawn when the next section, one distance
		// on, lies across the arch peak; the left label is drawn the same way when the previous
		// section does.
		if(m_ArchMirrorModeOn && ((int)(m_Slice+m_Distance+0.5)) >= m_CrossSectionPeak && m_Slice < m_CrossSectionPeak) {			
			g.setColor(Color.BLACK);
			g.drawString(dirLabel, lx1-xOffsetFromEdge+2, ly+2);
			g.setColor(Color.WHITE);
			g.drawString(dirLabel, lx1-xOffsetFromEdge, ly);
		}		
		if(first) {
			g.setColor(Color.BLACK);
			g.drawString(dirLabel2, lx0+xOffsetFromEdge+1, ly+2);
			g.setColor(Color.WHITE);
			g.drawString(dirLabel2, lx0+xOffsetFromEdge-1, ly);
		}
		if(m_ArchMirrorModeOn && ((int)(m_Slice-m_Distance+0.5)) < m_CrossSectionPeak && m_Slice >= m_CrossSectionPeak) {				
			g.setColor(Color.BLACK);
			g.drawString(dirLabel2, lx0+xOffsetFromEdge+1, ly+2);
			g.setColor(Color.WHITE);
			g.drawString(dirLabel2, lx0+xOffsetFromEdge-1, ly);
		}
		
		g.setFont(font);
	}

	/**
	 * Draws every length, angle, text and ROI into m_PlanImage with the mirror sign, so the
	 * annotations flip together with the image.
	 */
	protected void paintAnnotations(boolean printing, boolean drawAll) {		
		for(int i = 0; i < m_Lengths.size(); i++) {
			Length2D length = m_Lengths.get(i);
			length.drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, printing, m_ScaleFactor, drawAll, false);
		}
		for(int i = 0; i < m_Angles.size(); i++) {
			Angle2D angle = m_Angles.get(i);
			angle.drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, printing, m_ScaleFactor, drawAll, false);
		}
		for(int i = 0; i < m_Texts.size(); i++) {
			m_Texts.get(i).drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, printing, m_ScaleFactor, drawAll, false);
		}
		for(int i = 0; i < m_2DROIs.size(); i++) {
			ROI2D roi = m_2DROIs.get(i);
			roi.drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, printing, m_ScaleFactor, drawAll, false);
		}		
	}
	
	/**
	 * Draws the frame and optional rulers. When printing, a rectangle is drawn around the image;
	 * on screen only the left and bottom axes are drawn, or the left and top borders when rulers
	 * are off.
	 */
	public void paintScale(Graphics2D g, double scaleFactor, int offset, boolean printing, boolean drawAll) {
		if(m_ClearView) return;
		
		if(drawAll) {g.setColor(m_Color);}	
		else {g.setColor(Color.WHITE);}

		if(!m_ClearView) {
			if(m_ShowRulers) {
				double scale = 1.0;
				if(printing) {
					int ph = m_Height;
					int pw = m_Width;
					
					int y0 = offset -1;
					int y1 = ph+offset-1;
					int x0 = offset-1;
					int x1 = pw+offset-1;
					
					g.drawLine(x0, y0, x0, y1);
					g.drawLine(x0, y0, x1, y0);
					g.drawLine(x1, y0, x1, y1);
					g.drawLine(x0, y1, x1, y1);					
				}
				else {
					int ph = m_Painter.getHeight();
					int pw = m_Painter.getWidth();
					
					int y0 = 0;
					int y1 = ph-BORDER;
					int x0 = BORDER;
					int x1 = pw-BORDER;
					
					g.drawLine(x0, y0, x0, y1);					
					g.drawLine(x0, y1, x1, y1);					
				}			
				
				double dx = -1;
				// dx is screen pixels per millimetre, e.g. scale 2.0 and 0.25 mm pixels give 8.
				// Without a usable pixel size it stays -1 and no ticks are drawn.
				if(m_PixelSize_mm > 1e-6) {dx = m_ScaleFactor * (1.0 / (m_PixelSize_mm*scale)); }				
				if(dx > 0 && m_Image != null) {					
					int scaleX = (int) (m_Image.getWidth() * m_ScaleFactor);
					int scaleY = (int) (m_Image.getHeight() * m_ScaleFactor);

					// oversized horizontal scale
					if(m_Xoffset < 0) {
						// millimeters outside of the view
						double widthOfStartFragment = -1 * m_Xoffset / dx;
						// When the image starts left of the view, the hidden width in millimetres
						// is rounded to whole millimetres, and the rounding remainder in tenths
						// shifts the first tick.
						int widthOfWholeFragments = (int) (widthOfStartFragment + 0.5);
						paintScaleX(g, widthOfWholeFragments, (int)((widthOfWholeFragments-widthOfStartFragment)*10.0), m_Painter.getHeight()-2*BORDER, scaleX, scale, drawAll, dx, printing);
					} 
					// normal horizontal scale
					else {
						paintScaleX(g, 0, m_Xoffset, m_Painter.getHeight()-2*BORDER, scaleX, scale, drawAll, dx, printing);
					}

					double heightSpan = m_Height*m_PixelSize_mm;

					// oversized vertical scale
					if(m_Yoffset < 0) {
						// For the vertical scale the millimetre span is reduced by the part pushed
						// above the view, e.g. 300 rows at 0.25 mm is 75 mm, and an offset of -80
						// at 8 px/mm leaves 65 mm.
						double startFragmentHeight = heightSpan+m_Yoffset/dx;
						int prevHeightSpan = (int) (startFragmentHeight+0.5);
						paintScaleY(g, prevHeightSpan, BORDER, (int)((startFragmentHeight-prevHeightSpan)*10.0), m_Painter.getHeight()-2*BORDER, scale, drawAll, dx, printing);
					} 
					// normal vertical scale
					else {
						int prevHeightSpan = (int) (heightSpan+0.5);
						paintScaleY(g, prevHeightSpan, BORDER, m_Yoffset, scaleY, scale, drawAll, dx, printing);
					}
				}
			} 
			else {
				int ph = m_Painter.getHeight();
				int pw = m_Painter.getWidth();
				
				int y0 = BORDER-1;
				int y1 = ph-BORDER;
				int x0 = BORDER-1;
				int x1 = pw-BORDER;
				
				g.drawLine(x0, y0, x0, y1);					
				g.drawLine(x0, y0, x1, y0);				
			}
		}
	}	
	
	/**
	 * Places the ROI in the volume from the rotated corner. The row has m_MinZ subtracted because
	 * the corner already sits at m_MinZ. Type 7 uses the rectangular HU routines and type 8 the
	 * elliptical ones; the mean in ret[0] is passed to the standard-deviation call, and any other
	 * type leaves the statistics as they were.
	 */
	protected void calculateHUStatistics(ROI2D roi) {
		Vec3 vec = m_RotCorner.add(m_RotUnitWidth.scale(roi.getX())).add(m_RotUnitHeight.scale(roi.getY()-m_MinZ));
		if(roi.getType() == 7) {
			double ret[] = m_ImageController.getRectangularHU(vec, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight());
			double std = m_ImageController.getRectangularHUStd(vec, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight(), ret[0]);
			roi.setStatistics(ret[0], std, (int)ret[1], (int)ret[2]);
		}
		else if(roi.getType() == 8) {
			double ret[] = m_ImageController.getEllipticalHU(vec, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight());
			double std = m_ImageController.getEllipticalHUStd(vec, m_RotUnitWidth, m_RotUnitHeight, roi.getWidth(), roi.getHeight(), ret[0]);
			roi.setStatistics(ret[0], std, (int)ret[1], (int)ret[2]);
		}
	}

	/**
	 * With use set, returns a new painter-sized image holding the scaled copy plus overlays, lines
	 * and labels, leaving the cached copy untouched. Otherwise it returns the last colour slice at
	 * data resolution, sampling one if none exists.
	 */
	public BufferedImage getImage(boolean use) {
		if(use) {
			if(m_ScaleCopy == null) {
				generateScaleCopy();			
			}
			BufferedImage image = new BufferedImage(m_ScaleCopy.getWidth(), m_ScaleCopy.getHeight(), BufferedImage.TYPE_INT_ARGB);	
			Graphics2D g0 = image.createGraphics();
			g0.drawImage(m_ScaleCopy, 0, 0, null);			
			g0 = image.createGraphics();
			g0.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	        g0.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			paintAccessories(g0, m_Xoffset, m_Yoffset, false, true);
			paintCursors(g0, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
			paintOrientationLabels(g0, 0, 0, m_Painter.getWidth(), (int)(m_Painter.getHeight()*.5), true, true);
			return image;
		}
		else {
			if(m_LastImage == null) {
				return getSliceAsBufferedImage(true, false, false);
			}			
			return m_LastImage;
		}				
	}	
	
	/**
	 * 12-bit grayscale counterpart of getImage. The scaled grayscale copy is built once and
	 * cached, and overlays are drawn with drawAll false so they use plain white.
	 */
	public BufferedImage getImage16(boolean use) {		
		if(use) {
			if(m_GrayScaleCopy == null) {
				m_GrayScaleCopy = ImageTools.createGrayscaleImage(m_Painter.getWidth(), m_Painter.getHeight(), 12);
				
				int newWidth = m_Image.getWidth();
				int newHeight = m_Image.getHeight();
				newWidth *= m_ScaleFactor;
				newHeight *= m_ScaleFactor;

				Graphics2D g2 = m_GrayScaleCopy.createGraphics();
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2.drawImage(getSliceAsBufferedImage(true, true, false), m_Xoffset, m_Yoffset, newWidth, newHeight, null);
				paintScale(g2, m_ScaleFactor, BORDER, false, false);
				g2.dispose();
			}	
			
			BufferedImage image = ImageTools.createGrayscaleImage(m_GrayScaleCopy.getWidth(), m_GrayScaleCopy.getHeight(), 12);
			Graphics2D g0 = image.createGraphics();
			g0.drawImage(m_GrayScaleCopy, 0, 0, null);						
			g0.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	        g0.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	        paintCursors(g0, m_ScaleFactor, m_Xoffset, m_Yoffset, false, false, null);
			paintAccessories(g0, m_Xoffset, m_Yoffset, false, false);
			paintOrientationLabels(g0, 0, 0, m_Painter.getWidth(), (int)(m_Painter.getHeight()*.5), true, true);
			return image;
		}
		else {
			return getSliceAsBufferedImage(true, true, false);
		}
	}	

	/**
	 * m_ResultBuffer holds the averaged sampled values for the current size; m_SharpenBuffer keeps
	 * a copy made before sharpening, passed to sharpenSlice with it; m_LastSharpen is the level
	 * already applied; m_OldWidth and m_OldHeight are the size those buffers were built for.
	 */
	int m_ResultBuffer[];
	int m_SharpenBuffer[];
	int m_LastSharpen;
	int m_OldWidth;
	int m_OldHeight;
	
	/**
	 * Samples the current plane from the volume, averaging across the slab thickness, applies the
	 * sharpen level and maps each value through the RGB lookup table or into 16-bit grayscale.
	 * Sampled values are reused when allowed and still valid. An abort request during colour
	 * sampling returns null.
	 */
	public BufferedImage getSliceAsBufferedImage(boolean average, boolean isGrayscale, boolean reuseData) {
		int val;
				
		int rgb[] = null;
		short[] grayShort = null;
		Vec3[] offsets = getOffsets(average);
		Vec3 unitWidth = m_RotUnitWidth;
		Vec3 unitHeight = m_RotUnitHeight;
		BufferedImage image;		
		
		if(isGrayscale) {
			image = ImageTools.createGrayscaleImage(m_Width, m_Height, 12);
		}
		else {
			// A colour image is reused at the same size. A new size allocates the image and result
			// buffer, grows the shared clear buffer under synchObj if needed, and forces
			// resampling.
			if(m_LastImage == null || m_OldWidth != m_Width || m_OldHeight != m_Height) {
				image = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_ARGB);
				m_ResultBuffer = new int[m_Width*m_Height];				
				if(AbstractSlicePanel.m_ClearBufferInt == null || AbstractSlicePanel.m_ClearBufferInt.length < m_Width*m_Height) {
					synchronized(AbstractSlicePanel.synchObj) {
						AbstractSlicePanel.m_ClearBufferInt = new int[m_Width*m_Height];
					}
				}				
				reuseData = false;
			}
			else {
				image = m_LastImage;
			}
		}
		
		m_OldWidth = m_Width;
		m_OldHeight = m_Height;
		
		// average thickness
		
		int num_offsets = offsets.length;
		// Resampling starts from a cleared buffer and feeds every slab offset into it, then
		// divides by the offset count to give the mean, e.g. four offsets give the sum divided by
		// 4.
		if(!reuseData || m_OldDataInvalid) {
			m_OldDataInvalid = false; //regenerate result buffer
			System.arraycopy(AbstractSlicePanel.m_ClearBufferInt, 0,  m_ResultBuffer, 0, m_ResultBuffer.length);
			Vec3 corner = new Vec3(m_RotCorner);			
			for(int offsetIndex = 0; offsetIndex < offsets.length; offsetIndex++) {
				m_ImageController.getSlicePixels(m_ResultBuffer, m_Width, m_Height, corner.add(offsets[offsetIndex]),
							unitWidth, unitHeight, average, true);
				// Only colour sampling honours the abort flag; it resets the flag, and regenerate
				// then keeps the previous image.
				if(regenAbortRequested && !isGrayscale) {
					regenAbortRequested = false;
					return null;
				}
			}	
				if (num_offsets > 1) {
					for (int i = 0; i < m_ResultBuffer.length; i++)
						m_ResultBuffer[i] = m_ResultBuffer[i] / num_offsets;
				}
			
			m_LastSharpen = 0;
			if(m_SharpenBuffer == null || m_SharpenBuffer.length < m_ResultBuffer.length) {
				m_SharpenBuffer = new int[m_ResultBuffer.length];
			}
			System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
		}		
		
		// smooth / sharpen the image
		int curSharpen = m_CubeContainer.m_ImageController.getSharpen();
		// Sharpening runs only when the level differs from the last one applied. Resampling resets
		// that record to 0, so a nonzero level is applied again to fresh data.
		if(m_LastSharpen != curSharpen) {
			sharpenSlice(curSharpen, m_SharpenBuffer, m_ResultBuffer, m_Width, m_Height);
		}
		m_LastSharpen = curSharpen;
		
		// do contrast enhancements
		int rgbValues[];
		rgbValues = m_ImageController.getRGBLookupTable();
		// paint image
		if(isGrayscale) {
			grayShort = ImageTools.getArray16(image);
			short val16;
			for(int i = 0; i < grayShort.length && i < m_ResultBuffer.length; i++) {
				// The grayscale path stores each value's low 16 bits as is.
				val16 = (short) m_ResultBuffer[i];
				grayShort[i] = val16;
			}
		}
		else {
			rgb = ImageTools.getArray24(image);
			for(int i = 0; i < rgb.length && i < m_ResultBuffer.length; i++) {
								
				val = m_ResultBuffer[i];
				// Values are clamped into the lookup table, so negatives take the first entry and
				// values at or above the last index take the last one.
				if (val < 0) { val = 0; }
				if (val >= (rgbValues.length - 1)) { val = rgbValues.length - 1; }
				rgb[i] = rgbValues[val];
			}
		}
		if(!isGrayscale) {
			m_LastImage = image;
		}		
		return image;
	}	
	
	/**
	 * Builds one offset per pixel of slab thickness along the cross product of the rotated width
	 * and height, centred on zero, e.g. 4 gives -2, -1, 0, 1 and 5 gives -2 to 2. Thickness under
	 * two pixels, or average false, gives a single zero offset.
	 */
	private Vec3[] getOffsets(boolean average) {
		int thickRange = (int) (m_Thickness/m_PixelSize_mm+.5);
		if(average && thickRange >= 2) {
			Vec3 vectors[] = new Vec3[thickRange];	
			Vec3 vec;			
			double multipliers[] = new double[thickRange];
			int mIndx = 0;
			int offset = -thickRange/2;
			int offsetTerminator = (thickRange/2);
			if(thickRange%2 == 0) {--offsetTerminator;}
			for(int i = offset; i <= offsetTerminator; i++) {
				multipliers[mIndx++] = i;
			}
			vec = Vec3.crossProduct(m_RotUnitWidth, m_RotUnitHeight);
			for(int i = 0; i < vectors.length; i++) {
				vectors[i] = vec.scale(multipliers[i]);
			}			
			return vectors;
		}
		else {
			Vec3[] offsets = new Vec3[1];
			offsets[0] = new Vec3(0, 0, 0);
			return offsets;
		}		
	}
	
	/**
	 * Delegates with reuse false, so the volume is always resampled.
	 */
	public void regenerate(boolean firstTime) {
		regenerate(firstTime, false);
	}	
	
	/**
	 * Skipped without image data or with a zero-sized view. An aborted sampling keeps the current
	 * image and cache; otherwise the scaled copy is dropped so the next paint rebuilds it from the
	 * new image.
	 */
	public void regenerate(boolean firstTime, boolean reuse) {
		if(!m_ImageController.imageAvailable() || m_Width == 0 || m_Height == 0) {return;}
	    BufferedImage image = getSliceAsBufferedImage(true, false, reuse);	    
	    if(image == null) {	    	
	    	return;
	    }
	    flushScaleCopyCache();
		m_Image = image;
		m_Painter.repaint();
	}	
	
	/**
	 * Converts a data column and row into the unrotated section frame: x and y lie along the width
	 * direction from m_Corner, and the row is used directly as z.
	 */
	private Point3d convertTo3D(Point pnt2) {
		Point3d pnt = new Point3d();											
		Vec3 vec = new Vec3(m_Corner).add(m_UnitWidth.scale(pnt2.x));
		pnt.x = vec.x; pnt.y = vec.y; pnt.z = pnt2.y;		
		return pnt;
	}	
	
	private Point convertTo2D(Point3d pnt3) {
		return null;
	}
	
	/**
	 * Draws each projected implant into m_PlanImage within m_MinZ to m_MaxZ, passing true as the
	 * last argument.
	 */
	public void paintImplants(boolean printing, boolean drawAll) {		
		if(m_I2d != null) {
			for(int i = 0; i < m_I2d.size(); i++) {
				m_I2d.get(i).drawOnImage(m_PlanImage, printing, drawAll, m_ScaleFactor, m_MinZ, m_MaxZ, true);
			}
		}		
	}
	
	/**
	 * Surface overlays are drawn the same way but only when visible, passing false as the last
	 * argument.
	 */
	public void paintSurfaceOverlays(boolean printing, boolean drawAll) {		
		if(m_SI2d != null) {						
			for(int i = 0; i < m_SI2d.size(); i++) {
				Implant2D overlay = m_SI2d.get(i);
				if(overlay.isVisible()) {overlay.drawOnImage(m_PlanImage, printing, drawAll, m_ScaleFactor, m_MinZ, m_MaxZ, false);}				
			}
		}		
	}	
	
	/**
	 * Section spacing converted back to millimetres.
	 */
	public double getDistance() {
		return m_Distance*m_PixelSize_mm;
	}	
	/**
	 * Length of the whole arch in millimetres, the section count times the pixel size.
	 */
	public double getFullRangeInMM() {return m_RotSections.size()*m_PixelSize_mm;}
	
	/**
	 * Drops both cached scaled copies so the next paint or export rebuilds them with current
	 * rulers and offsets.
	 */
	protected void flushScaleCopyCache() {m_ScaleCopy = null; m_GrayScaleCopy = null;}
	
	/**
	 * Data-space test: columns 0 up to m_Width and rows m_MinZ up to m_MinZ + m_Height, excluding
	 * the upper ends, e.g. rows 40 to 339 for m_MinZ 40 and height 300.
	 */
	protected boolean pointInsideImage(Point pnt) {
		if(pnt.x >= 0 && pnt.x < m_Width && pnt.y >= m_MinZ && pnt.y < m_Height+m_MinZ) {return true;}
		else {return false;}
	}
	
	protected boolean pointInsideImage(double x, double y) {
		if(x >= 0 && x < m_Width && y >= m_MinZ && y < m_Height+m_MinZ) {return true;}
		else {return false;}
	}

}
