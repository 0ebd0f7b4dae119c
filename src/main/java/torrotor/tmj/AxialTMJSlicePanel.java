/*
 * Draws an axial slice of the volume with the TMJ PA and cross-section lines laid over it, and
 * turns mouse input into PA drawing, PA rotation and translation, measurements and view rotation.
 * Section geometry, widths, spacings, current indices and grid layout come from a
 * SliceControllerTMJ in generate and in the slice-change handler. Distances are divided by the
 * pixel size and stored in per-side fields that paintSections reads. While generation is off, the
 * handlers only raise m_SliceGenerationNeeded or m_AnnoGenerationNeeded, so a later REGENERATE
 * event can catch up. Painting draws a cached scale copy of the slice, then a transparent scaled
 * overlay for models and annotations, then the section lines and their labels. The integer
 * m_CurrentActionMode chooses which press, drag and release branch runs.
 */
package torrotor.tmj;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.ImplantModel;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.SliceView;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.Vec3;

import cyrerex.RomexisLookAndFeel;

import sellemex.tools.ImageTools;

/**
 * Axial slice panel that listens to action-mode and slice events and paints four section sets:
 * right PA, left PA, right cross sections and left cross sections. Mode 13 draws a right PA and
 * mode 12 a left PA; modes 3 and 4 draw an angle and a length; modes 7 and 8 draw ROIs; mode 1
 * rotates or translates the view. Otherwise a press on a PA centre enters m_TMJEdit, and later
 * drags move that PA instead of the view.
 */
@SuppressWarnings("serial")
public class AxialTMJSlicePanel
        extends AbstractSlicePanel
        implements ActionModeChangeListener, SliceChangeListener, IPrintablePanel, IScrollablePanel {
    /**
     * Different TMJ straight sections
     */

    private int LEFTPA=1;
    /**
     * Set codes passed to paintSections. Codes above 2 are the cross-section sets, which get the
     * sagittal colours there; 1 and 2 are the PA sets, which get the panorama colours.
     */
    private int RIGHTPA=2;
    private int LEFTSEC=3;
    private int RIGHTSEC=4;

    /**
     * When true, a newly drawn PA copies the other side's PA width as both its width and height,
     * as long as that width is non-zero.
     */
    private boolean m_Locked=true;
    /**
     * Set by handleModelessPress when a press lands inside a PA's circle. While set, drags rotate
     * or translate that PA through the action controller. It is cleared on mouse release.
     */
    private boolean m_TMJEdit=false;
    private boolean m_MouseModeChange=false;
    
    
    protected ArrayList<ArrayList<Vec3[]>> m_Vec3Splines;
    protected int m_CurrentPanoramic;
    protected double m_PanoramicDistance;
    /**
     * Becomes true on the first CUBE_CHANGED event; paintPanel draws nothing but black until then.
     */
    private boolean m_DataAvailable=false;
    
    /**
     * PA outlines being drawn. A new one is created each time DRAW_RIGHT_PA or DRAW_LEFT_PA is
     * switched on, then filled by press and drag in modes 13 and 12.
     */
    private PA2D m_RightPA;
    private PA2D m_LeftPA;
    /**
     * Side picked by activatePA, "R" or "L". getAngle and the drag and release branches read it to
     * choose which PA to change.
     */
    private String m_CurrentEditable;
    
    private boolean m_PanoramicDrawing=false;
    private boolean m_PanoramicEditing=false;
    
    /**
     * Each section entry holds two voxel points: [0] is the section centre and [1] gives the
     * section direction. The width and distance fields are in voxels, and the current index points
     * into this list.
     */
    protected ArrayList<Vec3[]> m_LeftPASections=new ArrayList<>();
    protected double m_LeftPAWidth=0;
    protected double m_LeftPADistance;
    /**
     * Index of the current section, rounded from the controller's fractional slice, e.g. 3.6
     * becomes 4.
     */
    protected int m_CurrentLeftPA=1;
    /**
     * Number of grid panels shown for this set and which of them has focus. paintSections draws
     * focus sections up to and including the current one, plus visibleCnt-focus-1 sections after
     * it.
     */
    protected int m_VisibleLeftPACnt = 1;
    protected int m_FocusLeftPA = 0;
    /**
     * Highlighted section index, drawn in white; -1 matches no index, so nothing is highlighted.
     */
    protected int m_HighLightedPAL=-1;
    
    protected ArrayList<Vec3[]> m_RightPASections=new ArrayList<>();
    protected double m_RightPAWidth=0;
    protected double m_RightPADistance;
    protected int m_CurrentRightPA=1;
    protected int m_VisibleRightPACnt = 1;
    protected int m_FocusRightPA = 0;
    protected int m_HighLightedPAR=-1;
    
    protected ArrayList<Vec3[]> m_LeftSections=new ArrayList<>();
    protected double m_LeftSecWidth=0;
    protected double m_LeftSecDistance;
    protected int m_CurrentLeftSec=1;
    /**
     * Cross sections default to five visible panels with focus on the third (index 2), so two
     * sections are drawn on each side of the current one.
     */
    protected int m_VisibleLeftSecCnt = 5;
    protected int m_FocusLeftSec = 2;
    protected int m_HighLightedCL=-1;
    
    protected ArrayList<Vec3[]> m_RightSections=new ArrayList<>();
    protected double m_RightSecWidth=0;
    protected double m_RightSecDistance;
    protected int m_CurrentRightSec=1;
    protected int m_VisibleRightSecCnt = 5;
    protected int m_FocusRightSec = 2;
    protected int m_HighLightedCR=-1;
    
    /**
     * m_ShowPA and m_ShowCross hide or show a set's neighbouring sections. The current section of
     * each set is drawn whatever these flags say. The "All" flags limit drawing to the current
     * section when false.
     */
    protected boolean m_ShowPA = true;
    protected boolean m_ShowAllPA = true;
    protected boolean m_ShowCross = true;
    protected boolean m_ShowAllCross = true;
    protected boolean m_OrdinalSectionLabels = true;

    private double[] splineCatmullPoints;
    
    /**
     * Default height, in voxels, of a newly drawn PA when the width is not locked to the other
     * side.
     */
    private double m_MaxPALenghtVoxels;

    /**
     * Pencil cursor shown while drawing a PA; its hotspot is at (1, 30) of the cursor image.
     */
    protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point(1, 30));

    private boolean m_Debug=false;

    // formats section labels given in mm
    protected DecimalFormat m_ValueFormatTwoDes = new DecimalFormat("0.00");

    protected HashMap<Integer,SplineModel> m_Nerves;
	protected HashMap<Integer,ImplantModel> m_Implants;

    /**
     * Creates the panel for the axial direction (Z). Generation starts off, so events received
     * before generation is switched on only set the pending flags.
     */
    public AxialTMJSlicePanel(CubeOrientation orientation, AbstractUI cubeContainer,
                              ActionController actionController,
                              ImageController imageController, String moduleKey, Color color) {
		super(actionController, imageController, moduleKey, cubeContainer, 0, orientation, true);
		m_CubeContainer = cubeContainer;
		m_ActionController = actionController;
		// Registers under this module's UI key so the action controller can reach this panel.
		m_ActionController.addListeningPanel(Constant3D.getUIKey(m_ModuleKey), this);
		// axial
		m_Dir = CubeOrientation.DIR_Z;
		m_Color = color;
		// One-pixel margin that setScale, scaleImage and paintScale subtract on every side.
		BORDER = 1;
		m_GenerationState = false;
		m_CurrentActionMode = 0;
		m_Selected = true;
	}

	/**
	 * Takes the width and height of the slice plane from the orientation, then places the slice in
	 * the middle of the depth. It resets zoom to 1 and recomputes the scale.
	 */
	public void setDefaultSize() {
		// detect size in pixels
		m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
		m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
		m_Depth = m_Orientation.getSize(m_Dir);
		// Integer halving, e.g. a depth of 401 gives slice 200.
		m_Slice = m_Depth / 2;
		m_ZoomFactor = 1.0;
		setScale();
	}

	/**
	 * Takes the section data from the slice controller; does nothing while the painter has no size.
	 *
	 * @param sender the slice controller
	 * @param generateCurves whether to regenerate the image afterwards
	 */
	protected void generate(Object sender, boolean generateCurves) {
        // Pulls pixel size, maximum PA length, slice, thickness and all four section sets from the
        // controller, along with their grid layouts. It then rebuilds the image when asked and
        // clears the pending-slice flag. The sender must be a SliceControllerTMJ.
        SliceControllerTMJ source;
		int canvasWidth = m_Painter.getWidth();
		int canvasHeight = m_Painter.getHeight();
		if (canvasWidth <= 0 || canvasHeight <= 0) {
			return;
		}
		source = (SliceControllerTMJ) sender;

		// The pixel size must be read first, because the distances below are divided by it.
		m_PixelSize_mm = source.getPixelSize();
		m_MaxPALenghtVoxels = source.getMaximumPAVoxels();
		m_Slice = (int) source.getCurrentSlice(m_ModuleKey);
		m_Thickness = source.getThickness(m_Position, m_ModuleKey);

		setScale();

        m_RightPASections=source.getRightPASections();
        m_RightPAWidth=source.getRightPASectionWidth();
        // Converts the spacing to voxels, e.g. 2.0 mm with 0.25 mm pixels gives 8.
        m_RightPADistance = source.getDistance("PAR") / m_PixelSize_mm;
        // Adding 0.5 before the int cast rounds non-negative slices to the nearest index.
        m_CurrentRightPA = (int) (source.getCurrentSlice("PAR") + 0.5);
        m_RightSections=source.getRightSections();
        m_RightSecWidth=source.getRightSectionWidth();
        m_RightSecDistance = source.getDistance("CR") / m_PixelSize_mm;
        m_CurrentRightSec = (int) (source.getCurrentSlice("CR") + 0.5);
        
        m_LeftPASections=source.getLeftPASections();
        m_LeftPAWidth=source.getLeftPASectionWidth();
        m_LeftPADistance = source.getDistance("PAL") / m_PixelSize_mm;
        m_CurrentLeftPA = (int) (source.getCurrentSlice("PAL") + 0.5);
        m_LeftSections=source.getLeftSections();
        m_LeftSecWidth=source.getLeftSectionWidth();
        m_LeftSecDistance = source.getDistance("CL") / m_PixelSize_mm;
        m_CurrentLeftSec = (int) (source.getCurrentSlice("CL") + 0.5);
      
        // Visible panel count and focus come from each set's slice view. paintSections uses them
        // to decide how many sections to draw before and after the current one.
        SliceView sv;
    	sv=source.getSliceView("PAL");
    	m_VisibleLeftPACnt=sv.getGridPanelCnt();
    	m_FocusLeftPA=sv.getGridFocus();
    	
    	sv=source.getSliceView("PAR");
    	m_VisibleRightPACnt=sv.getGridPanelCnt();
    	m_FocusRightPA=sv.getGridFocus();
    	
    	sv=source.getSliceView("CL");
    	m_VisibleLeftSecCnt=sv.getGridPanelCnt();
    	m_FocusLeftSec=sv.getGridFocus();
    	
    	sv=source.getSliceView("CR");
    	m_VisibleRightSecCnt=sv.getGridPanelCnt();
    	m_FocusRightSec=sv.getGridFocus();
    	
        // With generateCurves false, the fields are updated but the image is not rebuilt.
        if (generateCurves) {
            regenerate(true);
        }

		// Cleared here so that a REGENERATE event does not call generate again until some other
		// event marks the slice stale.
		m_SliceGenerationNeeded = false;
	}

    /**
     * Fits the slice into the painter with the smaller of the two axis scales, so the whole plane
     * fits, and centres it. Returns true only if the scale factor changed.
     */
    @Override
    public boolean setScale() {
        boolean retVal = false;
        Dimension size = m_Painter.getSize();
        double scaleWidth = (((double) size.width * m_ZoomFactor - 2 * BORDER) / (double) m_Width);
        double scaleHeight =(((double) size.height * m_ZoomFactor - 2 * BORDER) / (double) m_Height);
        // Example: a 600x400 painter, zoom 1 and a 500x500 plane give 598/500=1.196 and
        // 398/500=0.796, so 0.796 is used.
        if (scaleWidth >= scaleHeight) {
            // Exact double comparison; any recomputed difference counts as a change.
            if (m_ScaleFactor!=scaleHeight){
                m_ScaleFactor=scaleHeight;
                retVal = true;
            }
        } else {
            if (m_ScaleFactor!=scaleWidth){
                m_ScaleFactor=scaleWidth;
                retVal = true;
            }
        }

        // Continuing the example, (int)(598-398)/2+1 gives an x offset of 101 and a y offset of 1.
        // With zoom above 1 the offsets can go negative, meaning the image is larger than the
        // panel.
        m_Xoffset = (int) (size.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;
        m_Yoffset = (int) (size.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER;
        return retVal;
    }

    @Override
    public void setSelected(boolean selected, boolean subSelected) {
        // intentionally empty
    }
	
	/**
	 * Returns the screen-space angle, in radians, from the centre of the given side's middle PA
	 * section to the point. It returns 0 for a null or unknown side, or when that side has no PA
	 * sections.
	 */
	protected double getAngle(Point point, String otherParam) {
		if(otherParam==null) return 0;
		double ca;
		
		// The middle entry of the PA list, index size/2, stands for the PA centre; with 7 entries
		// that is index 3.
		if(otherParam.equals("R") && m_RightPASections.size()>0){
	        Vec3 centre=m_RightPASections.get(m_RightPASections.size()/2)[0];
	        double cx=centre.x*m_ScaleFactor+m_Xoffset;
	        double cy=centre.y*m_ScaleFactor+m_Yoffset;
	        // m_HDir and m_WDir are direction multipliers that flip the axis, so the angle follows
	        // the displayed orientation.
	        ca=Math.atan2(((point.y-cy)*m_HDir), (point.x-cx)*m_WDir);
			return ca;
		}
		if(otherParam.equals("L") && m_LeftPASections.size()>0){
	        Vec3 centre=m_LeftPASections.get(m_LeftPASections.size()/2)[0];
	        double cx=centre.x*m_ScaleFactor+m_Xoffset;
	        double cy=centre.y*m_ScaleFactor+m_Yoffset;
	        ca=Math.atan2(((point.y-cy)*m_HDir), (point.x-cx)*m_WDir);
			return ca;
		}
		return 0;
		
	}
	
	/**
	 * Tests whether a screen point falls within a PA's width of a PA centre, and sets
	 * m_CurrentEditable to the side hit. Distances are compared squared, in voxels. Returns false
	 * and leaves m_CurrentEditable unchanged when neither side is hit.
	 */
	private boolean activatePA(Point point) {
		Vec3 centre;
		double dist=-1;
		double cdist;
		boolean ret=false;
		double cx;
    	double cy;
    	
    	if(m_RightPASections.size()>0){
    		centre=m_RightPASections.get(m_RightPASections.size()/2)[0];
	    	// Screen to voxel: subtract the offset, then divide by the scale.
	    	cx=centre.x- (point.x-m_Xoffset)/m_ScaleFactor;
	    	cy=centre.y- (point.y-m_Yoffset)/m_ScaleFactor;
	    	dist=cx*cx+cy*cy;
	    	// Example: with a width of 25 voxels, a squared distance of 400 is inside (400 <=
	    	// 625).
	    	if(dist<=m_RightPAWidth*m_RightPAWidth){
	    		ret=true;
	    		m_CurrentEditable="R";
	    	}
    	}
     	if(m_LeftPASections.size()>0){
    		centre=m_LeftPASections.get(m_LeftPASections.size()/2)[0];
    		cx=centre.x- (point.x-m_Xoffset)/m_ScaleFactor;
    		cy=centre.y- (point.y-m_Yoffset)/m_ScaleFactor;
    		cdist=cx*cx+cy*cy;
    		if(cdist<=m_LeftPAWidth*m_LeftPAWidth) {
    			// dist holds the right-side squared distance even when the right side missed. Left
    			// wins when no right PA exists (dist stays -1) or when the point is strictly
    			// closer to the left centre. At an exact right-centre hit (dist 0) neither clause
    			// holds, so "R" stays.
    			if((dist>0 && cdist<dist)||dist<0){
    				ret=true;
    				m_CurrentEditable="L";
    			}
    		}
    	}
		return ret;
	}

	@Override
	public void handlePopUp(MouseEvent e) {
		// No popup while an annotation is attached or when the tool popup is disabled.
		if (m_Attached || !m_AllowToolPop) {
			return;
		}
		Point scrollPos = e.getPoint();
		// Converts the point to screen coordinates, because the container shows the popup at a
		// screen position.
		SwingUtilities.convertPointToScreen(scrollPos, m_Painter);
		m_CubeContainer.showPopup(scrollPos, this);
	}
	
	/**
	 * Mouse movement
	 *
	 * @param mouseEvent
	 */
	@Override
	public void handleMouseMove(UserActionAdapter mouseEvent) {
		if (m_ImageController.imageAvailable()) {
			Point point = mouseEvent.getPoint();
			int x = (int) ((point.x - m_Xoffset) / m_ScaleFactor);
			int y = (int) ((point.y - m_Yoffset) / m_ScaleFactor);
			// Voxel coordinates in the slice plane plus the current slice are rotated into volume
			// coordinates before the HU value is sampled.
			Point3d point3d = m_Orientation.rotatePoint(new Point3d(x, y, m_Slice));
			m_HU = m_ImageController.getHU3x3(point3d, m_Dir);
			m_Painter.repaint();
		}
	}
	
	
	@Override
    public boolean handleMousePress(UserActionAdapter mouseEvent) {
        boolean handled = super.handleMousePress(mouseEvent);
        if (!handled) {
            Point point = mouseEvent.getPoint();
            point.x = (int) ((point.x - m_Xoffset) / m_ScaleFactor);
            point.y = (int) ((point.y - m_Yoffset) / m_ScaleFactor);

            // In the PA drawing modes the press sets the PA's middle point in voxel coordinates.
            // This happens only if the superclass did not consume the press.
            if (m_CurrentActionMode == 13) {
                m_RightPA.setMiddlePoint(point);
                m_Painter.repaint();
                handled = true;
            }
            else if (m_CurrentActionMode == 12) {
                m_LeftPA.setMiddlePoint(point);
                m_Painter.repaint();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Regulates what action happens on handleMouseDrag. If draw then
     * draw. If the mouse is dragged with right button then deals with
     * pointer rotate, on pointer measurement dragged end point.
     *
     * @param mouseEvent
     * @return handled is event handled
     */
    @Override
    public boolean handleMouseDrag(UserActionAdapter mouseEvent) {
        boolean handled = false;
		Point point = null;
		double angle, angleB;
		point = mouseEvent.getPoint();
        point.x = (int) ((point.x - m_Xoffset) / m_ScaleFactor);
        point.y = (int) ((point.y - m_Yoffset) / m_ScaleFactor);
        
        // Drags outside the image are swallowed (reported as handled) without changing anything.
        if (!pointInsideImage(point)) {
        	return true;
        }

        // This chain handles the drawing modes. The ROI/rotation/attached chain below is evaluated
        // separately, so one drag can pass through both.
        if (m_CurrentActionMode == 13) {
            m_RightPA.replacePnt(point);
            m_Painter.repaint();
            handled = true;
        }
        else if (m_CurrentActionMode == 12) {
            m_LeftPA.replacePnt(point);
            m_Painter.repaint();
            handled = true;
        }
        else if (m_CurrentActionMode == 4) {
			if (m_CurrentLength != null) {
				m_CurrentLength.replaceLastPnt(point);
				m_Painter.repaint();
				handled = true;
			}
        }
        else if (m_CurrentActionMode == 3) {
			if (m_CurrentAngle != null) {
				m_CurrentAngle.replaceLastPnt(point);
				m_Painter.repaint();
				handled = true;
			}
        }

        // Modes 7 and 8 drag the last point of the ROI being drawn.
        if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
			if (m_Current2DROI != null) {
				m_Current2DROI.replaceLastPnt(point);
				m_Painter.repaint();
				handled = true;
			}
		}
		else if (m_CurrentActionMode == 1 || m_TMJEdit) {
            // Right drag rotates, either the PA being edited or the whole view. The angles are
            // computed from raw screen points, not voxel ones.
            if (mouseEvent.isRightDown()) {
            	if(m_TMJEdit){
            		angle=getAngle(m_LastMousePoint,m_CurrentEditable);
            		angleB=getAngle(mouseEvent.getPoint(),m_CurrentEditable);
            	}
            	else{
            		angle = getAngle(m_LastMousePoint);
            		angleB = getAngle(mouseEvent.getPoint());
            	}
				// The angle change since the last drag event; m_LastMousePoint is updated after
				// each step, so changes do not add up twice.
				double deltaAngle = angleB - angle;
				if (deltaAngle != 0) {
					// Folds the change into [-π, π], e.g. from 3.0 to -3.0 gives -6.0, which
					// becomes 0.283. This way a crossing of the atan2 seam reads as a small turn,
					// not a near full circle.
					for (; deltaAngle > 2 * Math.PI; deltaAngle -= 2 * Math.PI);
					for (; deltaAngle < -2 * Math.PI; deltaAngle += 2 * Math.PI);
					// m_Orientation has to know the direction
					if (deltaAngle > Math.PI) deltaAngle = -2 * Math.PI + deltaAngle;
					if (deltaAngle < -Math.PI) deltaAngle = 2 * Math.PI + deltaAngle;
					// PA rotation goes through the action controller only when a PA was activated
					// (m_Attached). The negated change matches the sign used for view rotation.
					if(m_TMJEdit && m_Attached) {
						if(m_CurrentEditable.equals("R"))
							m_ActionController.rotateRightPA(-deltaAngle);
						else
							m_ActionController.rotateLeftPA(-deltaAngle);
					}
					else {
						m_Orientation.rotate(m_Dir, -deltaAngle, true);
						m_Orientation.cubeExplored(true);
					}				
				}
				m_LastMousePoint = mouseEvent.getPoint();
				handled = true;
			} else if (mouseEvent.isLeftDown()) {
				// Left drag translates. The movement is converted to voxels by dividing by the
				// scale, e.g. 10 screen pixels at scale 2 give 5.
				double dx = (double)(mouseEvent.getPoint().x - m_LastMousePoint.x) / m_ScaleFactor;
				double dy = (double)(mouseEvent.getPoint().y - m_LastMousePoint.y) / m_ScaleFactor;
				// Zero movement is skipped, so no needless translate or cube-explored
				// notifications are sent.
				if (dx != 0 || dy != 0) {
					if(m_TMJEdit && m_Attached) {
						if(m_CurrentEditable.equals("R"))
							m_ActionController.translateRight(dx, dy);
						else
							m_ActionController.translateLeft(dx, dy);
					}
					else {
					m_Orientation.translate(m_Dir, dx, dy, true);
					m_Orientation.cubeExplored(true);
					}
				}
				m_LastMousePoint = mouseEvent.getPoint();
				handled = true;
			}
		}
		else if (m_Attached) {
			// move the attached annotation
			m_Drag = true;
			// Any other drag while an annotation is attached moves that annotation, and m_Drag
			// records the move.
			m_AttachedObject.move(point);
			m_Painter.repaint();
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Commits whatever the press and drag started. The order of the branches matters: drawing
	 * modes are checked first, then PA editing, then view rotation, then a moved attached
	 * annotation. m_Attached and m_Drag are always reset at the end.
	 */
	@Override
    public void handleMouseRelease(UserActionAdapter mouseEvent) {
        // second point
        if (m_CurrentActionMode == 13) {
            // The new PA is handed over and drawing mode is switched off only once the PA reports
            // done; otherwise the mode stays active for another try.
            if (m_RightPA.done()) {
            	m_ActionController.setNewPA(m_RightPA);
            	m_ActionController.setPADrawingMode(false,true);
            }
            m_MouseModeChange = false;
        }
        else if (m_CurrentActionMode == 12) {
            if (m_LeftPA.done()) {
            	m_ActionController.setNewPA(m_LeftPA);
            	m_ActionController.setPADrawingMode(false,false);
            }
            m_MouseModeChange = false;
        }
		else if (m_CurrentActionMode == 3) {
			if (m_CurrentAngle != null && m_CurrentAngle.done()) {
				// listening
				m_ActionController.storeAngle(m_CubeContainer.getUIKey());
				m_MeasuringOn = false;
			}
		}
		else if (m_CurrentActionMode == 4 && !m_PolyLength) {
			// A single-segment length is stored only with exactly two control points. Polylines
			// are not committed here.
			if (m_CurrentLength != null && m_CurrentLength.getCtrlCnt() == 2) {
				// listening
				m_ActionController.storeLength(m_CubeContainer.getUIKey());
				m_MeasuringOn = false;
			}
		}
		else if (m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
			// listening
			if (m_Current2DROI != null && m_Current2DROI.done()) {
				// calculate HUs of the 2D region
				calculate2DHUStatistics(m_Current2DROI);
				// HU statistics are computed before storing, so the stored ROI carries them; the
				// boolean tells the two ROI modes apart.
				m_ActionController.storeROI(m_ModuleKey, m_CurrentActionMode == 7);
				m_MeasuringOn = false;
			}
		}
        else if (m_TMJEdit) {
        	// Ends a PA rotate or translate started by handleModelessPress.
        	m_ActionController.PAEditDone();
        	m_TMJEdit=false;
        	m_Painter.setCursor(DEFAULT_CURSOR);
		}
		else if (m_CurrentActionMode == 1) {
			// A release after exploring turns the cube for good.
			if (m_Orientation.inExploredState()) {
				m_Orientation.cubeTurned(true);
			}
			m_Painter.setCursor(DEFAULT_CURSOR);
		}
		// finish moving of a measurement or annotation in processing in this panel
		else if (m_Attached) {
			if (m_AttachedObject != null && m_AttachedObject.moved()) {
				// Type codes: 3 length, 4 angle, 5 or 6 text, 7 or 8 ROI. Each is sent back to the
				// controller under this container's UI key.
				int type = m_AttachedObject.getType();
				// listening
				if (type == 3) {
					m_ActionController.updateLength(m_CubeContainer.getUIKey(), (Length2D) m_AttachedObject);
				} else if (type == 4) {
					m_ActionController.updateAngle(m_CubeContainer.getUIKey(), (Angle2D) m_AttachedObject);
				} else if (type == 5 || type == 6) {
					m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D) m_AttachedObject);
				} else if (type == 7 || type == 8) {
					// HU statistics are recomputed unless the movement kind is 2.
					if (m_AttachedObject.getMovement() != 2) {
						calculate2DHUStatistics((ROI2D) m_AttachedObject);
					}
					m_ActionController.updateROI(m_CubeContainer.getUIKey(), (ROI2D) m_AttachedObject);
				}
			}
			m_AttachedObject.setAttached(false);
			m_Painter.setCursor(DEFAULT_CURSOR);
			m_Painter.repaint();
		}
		
		// reset the states
		m_Attached = false;
		// Reset no matter which branch ran, so the next press starts from a clean state.
		m_Drag = false;
	}
	
	@Override
    public boolean handleModelessPress(UserActionAdapter mouseEvent) {
		boolean handled = false;
	   	if (m_CurrentActionMode != 1) {
		Point point = mouseEvent.getPoint();
          // Only the offsets are removed here. The containment test takes the scale factor and
          // applies it itself.
          point.x = point.x - m_Xoffset;
          point.y = point.y - m_Yoffset;
          // check for a double clicked annotation that is currently being edited
          if (m_AttachedObject != null && m_AttachedObject.contains(point, m_ScaleFactor, 0)
                  && mouseEvent.getClickCount() > 1) {
              // A double click on the annotation already being edited detaches it and opens its
              // edit dialog instead of selecting again.
              m_AttachedObject.setAttached(false);
              m_Painter.repaint();
              // startup the editable dialog
              openDialog();
              handled = true;
          } else {
              // Annotations take priority; a PA is tested only when no annotation was activated.
              // activatePA gets the raw point because it removes the offsets itself.
              activateObject(point, mouseEvent.isShiftDown());
              if (m_Attached) {
                  m_Painter.setCursor(crossHairCursor);
                  handled = true;
              }else{
					// A PA hit sets both m_Attached and m_TMJEdit, which routes later drags to PA
					// rotation and translation.
					m_Attached = activatePA(mouseEvent.getPoint());
                	if(m_Attached){
						m_TMJEdit=true;
                    	handled = true;
                	}
                }
          	}
        }
		// In view mode or PA editing, the cursor shows the drag to come: rotate for the right
		// button, hand for the left.
		if (m_CurrentActionMode == 1 || m_TMJEdit) {
			if (mouseEvent.isRightDown()) {
				if (rotateCursor != null) {
					m_Painter.setCursor(rotateCursor);
				}
			} else if (mouseEvent.isLeftDown()) {
				if (handCursor != null) {
					m_Painter.setCursor(handCursor);
				}
			}
		}else {
			if (mouseEvent.isRightDown()) {
				// clicked on annotation and the click was right click
				if(m_AttachedObject != null && m_AttachedObject.activated()){
					handled = true;
					colorChangeAction(m_ActionController);
				}
			}
		}
		return handled;
	}
	
	/**
	 * Annotation changes, generate regeneration
	 *
	 * @param evt
	 */
	@Override
	public void annotationChangePerformed(AnnotationChangeEvent evt) {
		// Refetches the changed annotation lists for the current slice from the annotation
		// controller. While generation is off it only sets m_AnnoGenerationNeeded, and a later
		// REGENERATE refetches everything.
		AnnotationController source = (AnnotationController) evt.getSource();
		String key = evt.getModuleKey();
		int id = evt.getID();
		if (id == AnnotationChangeEvent.REGENERATE){
			// For REGENERATE, annotations are refetched only if an earlier event marked them stale while
			// generation was off; otherwise the flag is set for later.
			if (isGenerationState() && m_AnnoGenerationNeeded) {
				m_Angles = source.getAngles(m_ModuleKey, m_Slice);
				m_Lengths = source.getLengths(m_ModuleKey, m_Slice);
				m_Texts = source.getTexts(m_ModuleKey, m_Slice);
				m_2DROIs = source.getROIs(m_ModuleKey, m_Slice);
				m_Painter.repaint();
			}
			else {
				m_AnnoGenerationNeeded=true;
			}
		}
		else if (key.equals(m_ModuleKey)) {
			// Events for other modules are ignored. A viewpoint or model change refetches all four
			// lists and passes the activated annotation to the container.
			if (id == AnnotationChangeEvent.VIEWPOINT_CHANGED || id == AnnotationChangeEvent.MODEL_CHANGED) {
				// always new activated model
				if (isGenerationState()) {
					m_Angles = source.getAngles(m_ModuleKey, m_Slice);
					m_Lengths = source.getLengths(m_ModuleKey, m_Slice);
					m_Texts = source.getTexts(m_ModuleKey, m_Slice);
					m_2DROIs = source.getROIs(m_ModuleKey, m_Slice);
					Model2D m2d = source.getActivatedAnnotation();
					m_CubeContainer.setCurrentModel2D(m2d);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == AnnotationChangeEvent.ANGLE_MODEL_CHANGED) {
				if (isGenerationState()) {
					m_Angles = source.getAngles(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == AnnotationChangeEvent.LEGTH_MODEL_CHANGED) {
				if (isGenerationState()) {
					m_Lengths = source.getLengths(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == AnnotationChangeEvent.TEXT_MODEL_CHANGED) {
				if (isGenerationState()) {
					m_Texts = source.getTexts(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == AnnotationChangeEvent.ROI_MODEL_CHANGED) {
				if (isGenerationState()) {
					m_2DROIs = source.getROIs(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == AnnotationChangeEvent.ANGLE_INTERRUPTED) {
				m_MeasuringOn = false;
				if (isGenerationState()) {
					m_Angles = source.getAngles(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == AnnotationChangeEvent.LEGTH_INTERRUPTED) {
				m_MeasuringOn = false;
				if (isGenerationState()) {
					m_Lengths = source.getLengths(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			}
			// Repaints only while generating; otherwise the pending flag holds the change.
			if (isGenerationState()) {
				m_Painter.repaint();
			}
		}
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent evt) {
        super.actionModeChangePerformed(evt);
		int id = evt.getID();
		boolean status = evt.on();
		// Every mode event forces the cached scale copy to be rebuilt on the next paint.
		m_ResetScaleCopy = true;
		if (m_Debug) {
			System.out.println("AxialTMJSlicePanel:actionModeChangePerformed id " + id);
		}
		// Returning to the default state drops the attached annotation and restores the cursor.
		if (id == ActionModeChangeEvent.DEFAULT_STATE) {
			m_CurrentActionMode = 0;
			m_PreviousActionMode = m_CurrentActionMode;
			m_AttachedObject = null;
			m_Painter.setCursor(DEFAULT_CURSOR);
	    }
		else if (id == ActionModeChangeEvent.RULER_SHOW) {
			m_ShowRulers = status;
			m_Painter.repaint();
		} else if (id == ActionModeChangeEvent.RULER_SHOW_IN_MM) {
			m_ShowRulersInMM = status;
			m_Painter.repaint();
		} else if (id == ActionModeChangeEvent.NUMBER_SHOW) {
			m_ShowNumbers = status;
			m_Painter.repaint();
		}
		else if (id == ActionModeChangeEvent.ORDINAL_SECTION_LABELS) {
			m_OrdinalSectionLabels = status;
		}
		else if (id == ActionModeChangeEvent.PA_SHOW) {
			m_ShowPA = status;
			m_Painter.repaint();
		}
		else if (id == ActionModeChangeEvent.ALL_PA_SHOW) {
			m_ShowAllPA = status;
			m_Painter.repaint();
		}
		else if (id == ActionModeChangeEvent.SECTION_SHOW) {
			m_ShowCross = status;
			m_Painter.repaint();
		}
		else if (id == ActionModeChangeEvent.ALL_SECTIONS_SHOW) {
			m_ShowAllCross = status;
			m_Painter.repaint();
		}
		else if (id == ActionModeChangeEvent.DRAW_RIGHT_PA) {
			if (status) {
				m_CurrentActionMode = 13;
				m_Painter.setCursor(penCursor);
				// Default PA size: height is the maximum PA length, width is 10 mm in voxels, e.g.
				// 10/0.25 = 40.
				double h=m_MaxPALenghtVoxels;
				double w=10/m_PixelSize_mm;
				// When locked, the new right PA copies the left PA's width for both dimensions, so
				// the two sides match.
				if(m_Locked && m_LeftPAWidth!=0){
					w=m_LeftPAWidth;
					h=m_LeftPAWidth;
				}
				m_RightPA = new PA2D(m_ImageController.getPixelSizeMM(),"R",w,h);
				m_RightPA.setDataDimensions(m_Width, m_Height);					
			}
			else {
				m_CurrentActionMode = 0;
				m_Painter.setCursor(DEFAULT_CURSOR);
			}
			m_Painter.repaint();
		}
		else if (id == ActionModeChangeEvent.DRAW_LEFT_PA) {
			if (status) {
				m_CurrentActionMode = 12;
				m_Painter.setCursor(penCursor);
				double h=m_MaxPALenghtVoxels;
				double w=10/m_PixelSize_mm;
				if(m_Locked && m_RightPAWidth!=0){
					w=m_RightPAWidth;
					h=m_RightPAWidth;
				}
				m_LeftPA = new PA2D(m_ImageController.getPixelSizeMM(),"L",w,h);
				m_LeftPA.setDataDimensions(m_Width, m_Height);					
			}
			else {
				m_CurrentActionMode = 0;
				m_Painter.setCursor(DEFAULT_CURSOR);
			}
			m_Painter.repaint();
		}
		else if (id == ActionModeChangeEvent.TMJ_LOCK) {
			m_Locked = status;
			m_Painter.repaint();
		}
		else if (id == ActionModeChangeEvent.FULL_PRINT) {
			// Full-range printing applies only to the panel at position 0. Switching it on also
			// forces generation on; switching it off resets the print position to 0.
			if(m_Position==0){
				if(status){
					m_GenerationState=status;
				}
				else {
					m_FullRangePosition = 0;
				}
				m_FullRangePrint=status;
			}
			m_Painter.repaint();
		}
		// Repaints after every event, including ids not handled above.
		m_Painter.repaint();
	}

	/**
	 * Applies slice-controller events to the section fields and the image. Most branches act only
	 * while generation is on; otherwise they set m_SliceGenerationNeeded, and a later REGENERATE
	 * calls generate, which rereads everything. The source is cast to SliceControllerTMJ, so the
	 * events must come from that controller.
	 */
	@Override
	public void sliceChangePerformed(SliceChangeEvent evt) {
		SliceControllerTMJ source = null;
		String key;
        boolean silent;
        super.sliceChangePerformed(evt);

		int id = evt.getID();
        silent = evt.getChangeState();
		if (m_Debug) {
			System.out.println("AxialTMJSlicePanel:sliceChangePerformed id " + id);
		}
		// Runs only if some earlier event was deferred. generate clears the flag again.
		if (id == SliceChangeEvent.REGENERATE) {
			if (isGenerationState() && m_SliceGenerationNeeded) {
				generate(evt.getSource(), true);
			}
		} 
		else if (id == SliceChangeEvent.FOCUS_CHANGE) {
			// A focus change applies only to this module's own key. A silent change regenerates
			// without curves.
			if (evt.getKey().equals(m_ModuleKey)) {
				source = (SliceControllerTMJ) evt.getSource();
				m_Slice = (int) source.getCurrentSlice(m_ModuleKey);
				m_N2d = null;
				if (isGenerationState()) {
					regenerate(!silent);
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} 
		else if (id == SliceChangeEvent.CUBE_RANGE_CHANGED) {
			source = (SliceControllerTMJ) evt.getSource();
			m_Slice = (int) source.getCurrentSlice(m_ModuleKey);
			// The axial spacing for this module is converted to voxels like the section distances.
			m_Distance = source.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
			m_N2d = null;
			if (isGenerationState()) {
				regenerate(!silent);
			} else {
				m_SliceGenerationNeeded = true;
			}
		}
    	else if (id == SliceChangeEvent.TMJ_SECTIONAL_FOCUS_CHANGE) {
			// Only the current index of the named set changes, so a repaint is enough and the
			// image is not rebuilt.
			if (isGenerationState()) {
				source = (SliceControllerTMJ) evt.getSource();
				key=evt.getKey();
			 	if(key.equals("PAL")){
				 	m_CurrentLeftPA = (int) (source.getCurrentSlice("PAL") + 0.5);
				 	m_Painter.repaint();
			 	}
			 	else if(key.equals("PAR")){
				 	m_CurrentRightPA = (int) (source.getCurrentSlice("PAR") + 0.5);
				 	m_Painter.repaint();
			 	}
			 	else if(key.equals("CL")){
				 	m_CurrentLeftSec = (int) (source.getCurrentSlice("CL") + 0.5);
				 	m_Painter.repaint();
				}
			 	else if(key.equals("CR")){
				 	m_CurrentRightSec = (int) (source.getCurrentSlice("CR") + 0.5);
				 	m_Painter.repaint();
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
		}
        else if (id == SliceChangeEvent.TMJ_SECTIONAL_DISTANCE_CHANGE) {
			if (isGenerationState()) {
				source = (SliceControllerTMJ) evt.getSource();
				key=evt.getKey();
			 	if(key.equals("PAL")){
				 	m_LeftPADistance = source.getDistance("PAL") / m_PixelSize_mm;
				 	m_Painter.repaint();
			 	}
			 	else if(key.equals("PAR")){
				 	m_RightPADistance = source.getDistance("PAR") / m_PixelSize_mm;
				 	m_Painter.repaint();
			 	}
			 	else if(key.equals("CL")){
				 	m_LeftSecDistance = source.getDistance("CL") / m_PixelSize_mm;
				 	m_Painter.repaint();
				}
			 	else if(key.equals("CR")){
				 	m_RightSecDistance = source.getDistance("CR") / m_PixelSize_mm;
				 	m_Painter.repaint();
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
		}
	 	else if (id == SliceChangeEvent.TMJ_SECTIONAL_SYSTEM_CHANGE) {
			if (isGenerationState()) {
				source = (SliceControllerTMJ) evt.getSource();
				key=evt.getKey();
				// An empty key refreshes both sides; otherwise the last letter picks the side,
				// e.g. "PAR" and "CR" refresh the right side.
				if(key.isEmpty() || key.endsWith("R")) {
			   		m_RightPASections=source.getRightPASections();
			        m_RightPAWidth=source.getRightPASectionWidth();
			        m_RightPADistance = source.getDistance("PAR") / m_PixelSize_mm;
			        m_CurrentRightPA = (int) (source.getCurrentSlice("PAR") + 0.5);
			        m_RightSections=source.getRightSections();
			        m_RightSecWidth=source.getRightSectionWidth();
			        m_RightSecDistance = source.getDistance("CR") / m_PixelSize_mm;
			        m_CurrentRightSec = (int) (source.getCurrentSlice("CR") + 0.5);
				}
				if(key.isEmpty() || key.endsWith("L")) {
			   		m_LeftPASections=source.getLeftPASections();
			        m_LeftPAWidth=source.getLeftPASectionWidth();
			        m_LeftPADistance = source.getDistance("PAL") / m_PixelSize_mm;
			        m_CurrentLeftPA = (int) (source.getCurrentSlice("PAL") + 0.5);
			        m_LeftSections=source.getLeftSections();
			        m_LeftSecWidth=source.getLeftSectionWidth();
			        m_LeftSecDistance = source.getDistance("CL") / m_PixelSize_mm;
			        m_CurrentLeftSec = (int) (source.getCurrentSlice("CL") + 0.5);
				}
				 m_Painter.repaint();
			} else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if (id == SliceChangeEvent.CUBE_CHANGED) {
			// Set even while generation is off, so paintPanel can draw once generation starts.
			m_DataAvailable=true;
			if (isGenerationState()) {
				source = (SliceControllerTMJ) evt.getSource();
				m_PixelSize_mm = source.getPixelSize();
				m_MaxPALenghtVoxels = source.getMaximumPAVoxels();
				m_Slice = (int) source.getCurrentSlice(m_ModuleKey);
				m_Distance = source.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey)) / m_PixelSize_mm;
				m_Thickness = source.getThickness(m_Position, m_ModuleKey);
				setDefaultSize();
				regenerate(true);				
			} else {
				m_SliceGenerationNeeded = true;
			}
			m_N2d = null;
		}
		else if (id == SliceChangeEvent.THICKNESS_CHANGE) {
			if (!m_ModuleKey.equals(evt.getKey())) {
				return;
			}
			source = (SliceControllerTMJ) evt.getSource();
			m_Thickness = source.getThickness(m_Position, m_ModuleKey);
			if (isGenerationState()) {
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if (id == SliceChangeEvent.LOOKUP_TABLE_CHANGE) {
			if (isGenerationState()) {
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if (id == SliceChangeEvent.CUBE_TURNED) {
			// A turn empties lengths, angles and texts but keeps the ROI list.
			m_Lengths = new Vector<Length2D>();
			m_Angles = new Vector<Angle2D>();
			m_Texts = new Vector<Text2D>();
			m_N2d = null;
			if (isGenerationState()) {
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		}
		else if (id == SliceChangeEvent.CUBE_EXPLORED) {
			// Exploring clears annotations and rebuilds without curves.
			clearAnnotations();
			if (isGenerationState()) {
				regenerate(false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} 
		else if (id == SliceChangeEvent.CUBE_CLEARED) {
			// Reacts only to clearing of cube 0.
			if (evt.getCubeId() == 0) {
				resetImage();
				m_GenerationState = false;
				m_Vec3Splines = new ArrayList<>();
			}
		} else if (id == SliceChangeEvent.DEFAULT_STATE) {
			// Resets the axis direction multipliers that getAngle and the ROI drawing use, then
			// restores the default size. Only the section lists are reloaded; widths and distances
			// keep their values.
			m_WDir = 1;
			m_HDir = 1;
			setDefaultSize();
			m_N2d = null;
			if (isGenerationState()) {
				source = (SliceControllerTMJ) evt.getSource();
				m_RightPASections=source.getRightPASections();
				m_RightSections=source.getRightSections();
				m_LeftPASections=source.getLeftPASections();
				m_LeftSections=source.getLeftSections();
			 	m_Slice = (int) source.getCurrentSlice(m_ModuleKey);
			 	regenerate(true);				
			} else {
				m_SliceGenerationNeeded = true;
			}
		} 
		else if (id == SliceChangeEvent.PANEL_RESIZED) {
			// A resize always marks the scale copy stale; scale and image are rebuilt only while
			// generating.
			m_ResetScaleCopy = true;
			if (isGenerationState()) {
				setScale();
				regenerate(true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		}	
    	else if (id == SliceChangeEvent.GRID_CHANGE) {
    		// Grid layout changes are stored even while generation is off; only the repaint waits
    		// for generation.
    		source = (SliceControllerTMJ) evt.getSource();
	    	key=evt.getKey();
	    	if(key.equals("PAL")){
		    	SliceView sv=source.getSliceView(key);
		    	m_VisibleLeftPACnt=sv.getGridPanelCnt();
		    	m_FocusLeftPA=sv.getGridFocus();
		    	if(isGenerationState())
				m_Painter.repaint();
	    	}
		    else if(key.equals("PAR")){
		    	SliceView sv=source.getSliceView(key);
		    	m_VisibleRightPACnt=sv.getGridPanelCnt();
		    	m_FocusRightPA=sv.getGridFocus();
		    	if(isGenerationState())
					m_Painter.repaint();
		    }
	    	else if(key.equals("CL")){
		    	SliceView sv=source.getSliceView(key);
		    	m_VisibleLeftSecCnt=sv.getGridPanelCnt();
		    	m_FocusLeftSec=sv.getGridFocus();
		    	if(isGenerationState())
					m_Painter.repaint();
	    	}
		    else if(key.equals("CR")){
		    	SliceView sv=source.getSliceView(key);
		    	m_VisibleRightSecCnt=sv.getGridPanelCnt();
		    	m_FocusRightSec=sv.getGridFocus();
		    	if(isGenerationState())
					m_Painter.repaint();
			}
    	}
		else if (id == SliceChangeEvent.HIGHLIGHT_CHANGE) {
			// Highlight changes are dropped while generation is off; no pending flag is set for
			// them.
			if (isGenerationState()) {
		    		
				source = (SliceControllerTMJ) evt.getSource();
				m_HighLightedPAR=source.getHighlitedPARSection();
				m_HighLightedPAL=source.getHighlitedPALSection();
				m_HighLightedCR=source.getHighlitedCRSection();
				m_HighLightedCL=source.getHighlitedCLSection();
				m_Painter.repaint();
			}
		}
	}

	/**
	 *
	 * @param image BufferedImage use RGB
	 * @param bilinear use bilinear instead of nearest neighbour interpolation
	 * @param sliceDraw crop the image when the offsets are negative
	 * @return the scaled image
	 */
	@Override
	public BufferedImage scaleImage(BufferedImage image, boolean bilinear, boolean sliceDraw) {
		// Scales the image by m_ScaleFactor. When drawing the slice with negative offsets, it
		// first crops the margin that would fall outside the panel, equally from both ends of each
		// axis. The crop is recorded in the m_SubImage fields. A scale of 0 or less returns the
		// image unchanged.
		if (m_ScaleFactor > 0.0) {
			BufferedImage croppedImage = image;
			if ((m_Xoffset >= 0 && m_Yoffset >= 0) || !sliceDraw) {
				m_SubImageXOff = 0;
				m_SubImageYOff = 0;
				m_SubImageWidth = image.getWidth();
				m_SubImageHeight = image.getHeight();
			} else {
				// Example: an x offset of -101 at scale 2 gives (101-1)/2 = 50 image pixels cut
				// from the left and 50 from the right.
				int xoff = (int) ((Math.abs(m_Xoffset) - BORDER) / m_ScaleFactor);
				int yoff = (int) ((Math.abs(m_Yoffset) - BORDER) / m_ScaleFactor);
				if (m_Xoffset >= 0) {
					xoff = 0;
				}
				if (m_Yoffset >= 0) {
					yoff = 0;
				}
				croppedImage = image.getSubimage(xoff, yoff, image.getWidth() - 2 * xoff, image.getHeight() - 2 * yoff);
				m_SubImageXOff = xoff;
				m_SubImageYOff = yoff;
				m_SubImageWidth = image.getWidth() - 2 * xoff;
				m_SubImageHeight = image.getHeight() - 2 * yoff;
			}
			// Bilinear or nearest-neighbour interpolation is passed through as the matching
			// AffineTransformOp type.
			return ImageTools.scaleImage(croppedImage, m_ScaleFactor, bilinear ? AffineTransformOp.TYPE_BILINEAR : AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		} else {
			return image;
		}
	}

	@Override
	public void setLayerAdjMode() {
		// Removes every wheel listener first, so only the layer listener stays active.
		MouseWheelListener[] mwl = m_Painter.getMouseWheelListeners();
		for (int i = 0; i < mwl.length; i++) {
			m_Painter.removeMouseWheelListener(mwl[i]);
		}
		// The listener is created once and reused on later calls.
		if (m_LayerMouseWheelListener == null) {
			m_LayerMouseWheelListener = new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent event) {
					int slice;
					// Each wheel notch moves four slices, forward rolls downward and back rolls
					// upward. A step that would leave [0, depth) is ignored, e.g. from slice 2
					// nothing happens.
					if (event.getWheelRotation() > 0) {
						slice = m_Slice - 4;
						if (slice >= 0) {
							m_ActionController.sliceChange(m_ModuleKey, slice, false);
						}
					} else {
						slice = m_Slice + 4;
						if (slice < m_Depth) {
							m_ActionController.sliceChange(m_ModuleKey, slice, false);
						}
					}
				}
			};
		}
		m_MouseWheelListener = m_LayerMouseWheelListener;
		m_Painter.addMouseWheelListener(m_MouseWheelListener);
	}

	/**
	 * Accessories (cursor, scale) are not clearly printable or the results are not
	 * satisfactory, using this method if to be printed an additional data object is
	 * to be used
	 *
	 * @return BufferedImage
	 */
	@Override
	public BufferedImage getImage16(boolean generatedPainting) {
		// With generatedPainting, renders a panel-sized 12-bit grayscale image: the unscaled slice
		// scaled by m_ScaleFactor at the panel offsets, then rulers, accessories, section lines
		// and orientation labels in their non-print, non-scale-copy colours.
		if (generatedPainting) {
			BufferedImage image16 = super.getImage16(false);
			int w = image16.getWidth();
			int h = image16.getHeight();
			int width = (int) (w * m_ScaleFactor);
			int height = (int) (h * m_ScaleFactor);
			// The canvas matches the painter, not the image, so the overlays land where they do on
			// screen.
			BufferedImage image = ImageTools.createGrayscaleImage(m_Painter.getWidth(), m_Painter.getHeight(), 12);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image16, m_Xoffset, m_Yoffset, width, height, null);
			paintScale(g, m_ScaleFactor, false, false);
			paintAccessories(g, m_Xoffset, m_Yoffset, false, false);
			paintCursors(g, m_ScaleFactor, m_Xoffset, m_Yoffset, false, false, null);
			paintOrientationLabels(g, m_Painter.getWidth(), m_Painter.getHeight());
			g.dispose();
			return image;
		}
		return super.getImage16(false);
	}

	@Override
	protected void generateScaleCopy() {
		Graphics2D g = null;
		int width = m_Painter.getWidth();
		int height = m_Painter.getHeight();
		// The buffer is reused and cleared to black when the painter size is unchanged; otherwise
		// a new RGB buffer, initially black, is made.
		if (m_ScaleCopy != null && m_ScaleCopy.getWidth() == width && m_ScaleCopy.getHeight() == height) {
			// reuse the existing image
			g = m_ScaleCopy.createGraphics();
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight());
		} else {
			m_ScaleCopy = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		}
		if (g == null) {
			g = m_ScaleCopy.createGraphics();
		}
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		m_ResetScaleCopy = false;

		// The cached copy holds the scaled slice and the rulers in scale-copy colours. Overlays
		// are drawn fresh on every paint.
		g.drawImage(m_Image, 0, 0, null);
		paintScale(g, m_ScaleFactor, false, true);
		g.dispose();
	}

	/**
	 * Clears to black, then draws only when an image exists, a cube has arrived and generation is
	 * on. The cached scale copy is rebuilt when missing or marked stale, and drawn inverted when
	 * m_Quickshot is set.
	 */
	@Override
	public void paintPanel(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
        g.setFont(RomexisLookAndFeel.getFont());
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight());
		if (m_Image != null && m_DataAvailable && isGenerationState()) {
			if (m_ScaleCopy != null && !m_ResetScaleCopy) {
				g.drawImage(m_Quickshot ? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy, 0, 0, null);
			} else {
				// generate scalecopy and show in painter
				generateScaleCopy();
				g.drawImage(m_Quickshot ? ImageTools.invertImage(m_ScaleCopy) : m_ScaleCopy, 0, 0, null);
			}
			// While a right PA is being drawn, only the PA being drawn and the left side's
			// sections are shown. Accessories, cursors and labels are left out.
			if (m_CurrentActionMode == 13) {
                BufferedImage planImage;
                if (m_RightPA.done()) {
                	// The PA is drawn into a transparent plane-sized image scaled without
                	// cropping, then placed at the offsets.
                	planImage = scaleImage(new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_ARGB), true, false);
                	m_RightPA.drawOnImage(planImage, false, m_ScaleFactor, true);
                    g.drawImage(planImage, m_Xoffset, m_Yoffset, planImage.getWidth(), planImage.getHeight(), null);
                }
                // Sections of the opposite side stay visible as a reference while drawing.
                if(m_LeftPASections.size()>0)
					paintSections(g,m_ScaleFactor,m_Xoffset,m_Yoffset,false,true,LEFTPA);				
				if(m_LeftSections.size()>0)
					paintSections(g,m_ScaleFactor,m_Xoffset,m_Yoffset,false,true,LEFTSEC);
            }
            else
			if (m_CurrentActionMode == 12) {
                BufferedImage planImage;
                if (m_LeftPA.done()) {
                	planImage = scaleImage(new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_ARGB), true, false);
                	m_LeftPA.drawOnImage(planImage, false, m_ScaleFactor, true);
                    g.drawImage(planImage, m_Xoffset, m_Yoffset, planImage.getWidth(), planImage.getHeight(), null);
                }
                if(m_RightPASections.size()>0)
					paintSections(g,m_ScaleFactor,m_Xoffset,m_Yoffset,false,true,RIGHTPA);
				if(m_RightSections.size()>0)
					paintSections(g,m_ScaleFactor,m_Xoffset,m_Yoffset,false,true,RIGHTSEC);
            } 
            else if (!m_ClearView) {
                // Normal painting: overlay layer, section lines and labels, scale text and
                // orientation labels, all skipped in clear view.
                paintAccessories(g, m_Xoffset, m_Yoffset, false, true);
                paintCursors(g, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
                if (m_ShowNumbers)
                    CubeOrientation.paintScaleText(graphics, m_ScaleFactor, 10, 17);
				paintOrientationLabels(g, m_Painter.getWidth(), m_Painter.getHeight());
            }
        }
    }

	/**
	 * Avoid superclass overwrite
	 * 
	 * @param graphics
	 */
	public void paintComponent(Graphics graphics) {
	}

	/**
	 * Draws rulers when they are enabled and not in clear view. The scale-copy colour is used for
	 * the cached copy and white elsewhere. Printing first frames the full image size.
	 */
	@Override
	public void paintScale(Graphics2D g, double scaleFactor, boolean print, boolean scalecopy) {
		if (m_ClearView || !m_ShowRulers) {
			return;
		}
		if (scalecopy) {
			g.setColor(getColor());
		} else {
			g.setColor(Color.WHITE);
		}
		int xoff;
		int yoff;
		int width;
		int height;
		if (print) {
			height = m_ImageController.getSizeY();
			width = m_ImageController.getSizeX();
			xoff = 0;
			yoff = 0;
			width = width - 1;
			height = height - 1;
			g.drawLine(xoff, yoff, xoff, height);
			g.drawLine(xoff, yoff, width, yoff);
			g.drawLine(width, yoff, width, height);
			g.drawLine(xoff, height, width, height);
		} else {
			height = m_Painter.getHeight();
			width = m_Painter.getWidth();
			xoff = BORDER;
			yoff = BORDER;
			width = width - BORDER;
			height = height - BORDER;
		}
		double frame = -1;
		if (m_PixelSize_mm > 0.000001) {
			// frame is screen pixels per millimetre, e.g. scale 2 with 0.25 mm pixels gives 8. A
			// pixel size of 1e-6 mm or less disables the rulers.
			frame = scaleFactor * (1 / m_PixelSize_mm);
		}
		if (frame > 0 && m_Image != null) {
			int maxWidth = m_Image.getWidth();
			int maxHeight = m_Image.getHeight();
			int remainder;
			// A negative x offset means the image's left part is off screen. Example: offset -100
			// at 8 px/mm gives 12.5 mm, so the ruler starts at 13 with remainder
			// (int)((13-12.5)*10) = 5.
			if (m_Xoffset < 0) {
				double remX = -1 * m_Xoffset / frame;
				xoff = (int) (remX + 0.5);
				yoff = 0;
				remainder = (int) ((xoff - remX) * 10);
				paintScaleX(g, xoff, remainder, m_Painter.getHeight() - 2 * BORDER, maxWidth, 1, scalecopy, frame, print);
			} else {
				paintScaleX(g, 0, m_Xoffset, m_Painter.getHeight() - 2 * BORDER, maxWidth, 1, scalecopy, frame, print);
			}
			double remY;
			// The vertical ruler counts down from the plane height in mm, e.g. 400 rows of 0.25 mm
			// give 100. A -80 pixel offset at 8 px/mm then starts it at 90.
			double yUpperMargin = m_Height * m_PixelSize_mm;
			if (m_Yoffset < 0) {
				remY = yUpperMargin + ((double) m_Yoffset / frame);
				yoff = (int) (remY + 0.5);
				xoff = BORDER;
				remainder = (int) ((remY - yoff) * 10);
				paintScaleY(g, yoff, xoff, remainder, m_Painter.getHeight() - 2 * BORDER, 1, scalecopy, frame, print);
			} else {
				paintScaleY(g, (int) (yUpperMargin + 0.5), BORDER, m_Yoffset, maxHeight, 1, scalecopy, frame, print);
			}
		}
	}
	
	/**
	 * Draws one section set: the current section, and, when allowed, the neighbouring sections
	 * around it spaced by the rounded section distance, each as a line of the set's width centred
	 * on its point. Labels are ordinal grid positions or distances formatted in mm. A label is
	 * skipped when it would crowd the previously placed label.
	 */
	private void paintSections(Graphics2D g, double factor, int xo, int yo, boolean print, boolean scalecopy, int set) {
		double pw=0;
		int sd=1;
		int c=1;
		int v=5;
		int f=2;
		int h=-1;
		int ta=1;// text allignment 0 left : 1right
		Color hic=Color.WHITE;
		ArrayList<Vec3[]> sec;
		double secWidth;
		double secDist;
		int cs;
		int visibleCnt;
		int focus;
		int hlt;
		boolean cond;
		
		// ta picks the label anchor: a non-zero ta puts the label at the line's start point, zero
		// at its end point. Right PA and left cross sections use the end point.
		if(set==RIGHTPA){
	    	sec=m_RightPASections;
	    	secWidth=m_RightPAWidth;
	    	secDist=m_RightPADistance;
	    	cs=m_CurrentRightPA;
	    	visibleCnt=m_VisibleRightPACnt;
	    	focus=m_FocusRightPA;
	    	hlt=m_HighLightedPAR;
	    	ta=0;
	    	// Neighbours are drawn only when the set is shown and "show all" is on.
	    	if(!m_ShowPA)cond=false;
	    	else cond=m_ShowAllPA;
    	}
    	else if(set==LEFTPA){
	    	sec=m_LeftPASections;
	    	secWidth=m_LeftPAWidth;
	    	secDist=m_LeftPADistance;
	    	cs=m_CurrentLeftPA;
	    	visibleCnt=m_VisibleLeftPACnt;
	    	focus=m_FocusLeftPA;
	    	hlt=m_HighLightedPAL;
	    	if(!m_ShowPA)cond=false;
	    	else cond=m_ShowAllPA;
    	}
    	else if(set==RIGHTSEC){
	    	sec=m_RightSections;
	    	secWidth=m_RightSecWidth;
	    	secDist=m_RightSecDistance;
	    	cs=m_CurrentRightSec;
	    	visibleCnt=m_VisibleRightSecCnt;
	    	focus=m_FocusRightSec;
	    	hlt=m_HighLightedCR;
	    	if(!m_ShowCross)cond=false;
	    	else cond=m_ShowAllCross;
    	}
    	else {
	    	sec=m_LeftSections;
	    	secWidth=m_LeftSecWidth;
	    	secDist=m_LeftSecDistance;
	    	cs=m_CurrentLeftSec;
	    	visibleCnt=m_VisibleLeftSecCnt;
	    	focus=m_FocusLeftSec;
	    	hlt=m_HighLightedCL;
	    	ta=0;
	    	if(!m_ShowCross)cond=false;
	    	else cond=m_ShowAllCross;
    	}
    	
        // Outside the scale copy, everything is white. In the cached copy the cross sections use
        // the sagittal colours and the PAs the panorama colours, and printing draws neighbours in
        // the primary colour.
        Color primary, secondary;
        if (!scalecopy) {
        	primary=Color.WHITE;
        	secondary=primary;
        }
        else {
			if (set>2) {
				primary = CubeOrientation.SAGITTAL;
				if (print) {
					secondary = primary;
				} else {
					secondary = CubeOrientation.SECONDARY_SAGITTAL;
				}
			} else {
				primary = CubeOrientation.PANORAMA;
				if (print) {
					secondary = primary;
				} else {
					secondary = CubeOrientation.SECONDARY_PANORAMA;
				}
			}
		}
        // Draws nothing when the current index is past the end of the list, for example before the
        // list has been reloaded, and prints the set's state instead.
        if(cs>=sec.size()){
        	// protection against index out of bounds exception!
			System.out.println("sec cnt " + sec.size()
							+ " width " + secWidth
							+ " dist " + secDist
							+ " current " + cs
							+ " visible cnt " + visibleCnt
							+ " focus " + focus
							+ " set " + set);
        	return;
        }
        g.setColor(primary);
		g.setStroke(new BasicStroke(1f));
		// Example: points (100,50) and (100,60) with a width of 40 give direction (0,1), a start
		// at (100,30) and an end at (100,70), in voxels, before scaling and offsetting.
		Vec3[] v3s = sec.get(cs);
		Vec3 lv=v3s[0];
		Vec3 ld=v3s[1].sub(lv);
		Vec3 nd=ld.scale(1/ld.len());
		Vec3 s=lv.add(nd.scale(-0.5*secWidth));
		Point2D.Double sp = new Point2D.Double(s.x * factor + xo, s.y * factor + yo);
		Vec3 e=s.add(nd.scale(secWidth));
		Point2D.Double ep = new Point2D.Double((int) (e.x * factor) + xo, (int) (e.y * factor) + yo);
		// The current section ends up in the highlight or the secondary colour; primary is used
		// only for the labels.
		if(cs==hlt)
			g.setColor(hic);
		else g.setColor(secondary);
		g.draw(new Line2D.Double(sp, ep));
		// The current section's label has no earlier label to avoid, so it is always drawn. An
		// ordinal label with a single visible panel is left out.
		if (m_ShowNumbers && (visibleCnt>1 || !m_OrdinalSectionLabels)) {
			paintSectionLabel(g,(m_OrdinalSectionLabels ? focus + 1 : cs),ta!=0 ? sp : ep, null,primary);
		}
		
		
		// before and after start at the current label's anchor. The first backward step redraws
		// the current section at that same spot, so its duplicate label is dropped for being 0
		// pixels away.
		if(cond){
			g.setColor(secondary);
		
			// label positions of the previously drawn section, used to avoid overlapping labels
			Point2D.Double after;
			after = ep;
			Point2D.Double before = ep;

			if (ta != 0) {
				before = sp;
				after = sp;
			}
		
			// Example: current 20, distance 4.6 (step 5), focus 2 and 5 visible panels. This loop
			// draws 20, 15 and 10, labelled 3, 2 and 1; the forward loop draws 25 and 30, labelled
			// 4 and 5.
			for(int i=0;i<focus+1;i++){
				// Indexes that fall outside the list are skipped, so near an end fewer sections
				// are drawn.
				int index=cs-i*(int)(secDist+0.5);
				if(index<0 || index>=sec.size()) continue;
				v3s = sec.get(index);
				lv=v3s[0];
				ld=v3s[1].sub(lv);
				nd=ld.scale(1/ld.len());
				s=lv.add(nd.scale(-0.5*secWidth));
				sp = new Point2D.Double(s.x * factor + xo, s.y * factor + yo);
				e=s.add(nd.scale(secWidth));
				ep = new Point2D.Double(e.x * factor + xo, e.y * factor + yo);
				if(index==hlt)
					g.setColor(hic);
				else g.setColor(secondary);
				g.draw(new Line2D.Double(sp, ep));
			
				if(m_ShowNumbers){
					if (!m_OrdinalSectionLabels) {
						paintSectionLabel(g, cs - i * secDist, ta!=0 ? sp : ep, before, primary);
					} else if (visibleCnt>1) {
						paintSectionLabel(g, focus - i + 1, ta!= 0 ? sp : ep, before, primary);
					}
					if (ta != 0) {
						before = sp;
					} else {
						before = ep;
					}
				}
			}
			// Draws visibleCnt-focus-1 sections after the current one, so with the focus section
			// the total matches the visible panel count.
			int cnt=visibleCnt-focus;
			for(int i=1;i<cnt;i++){
				int index=cs+i*(int)(secDist+0.5);
				if(index>=sec.size())continue;
				v3s = sec.get(index);
				lv=v3s[0];
				ld=v3s[1].sub(lv);
				nd=ld.scale(1/ld.len());
				s=lv.add(nd.scale(-0.5*secWidth));
				sp = new Point2D.Double(s.x * factor + xo, s.y * factor + yo);
				e=s.add(nd.scale(secWidth));
				ep = new Point2D.Double(e.x * factor + xo, e.y * factor + yo);
				if(index==hlt)
					g.setColor(hic);
				else g.setColor(secondary);
				g.draw(new Line2D.Double(sp, ep));
			
				if(m_ShowNumbers ){
					// In mm mode the label value uses the unrounded distance, so labels can differ
					// slightly from the rounded index step used for drawing.
					paintSectionLabel(g, m_OrdinalSectionLabels ? focus + i + 1 : (cs + i * secDist), ta!= 0 ? sp : ep, after,primary);
					if(ta != 0) {
						after=sp;
					}
					else {
						after=ep;
					}
				}
			}
		}
	}
	
	/**
	 * Formats a section label and paints it 5 pixels up and left of the anchor. It is skipped when
	 * it lies too close to the previous label's anchor. Returns whether it was painted.
	 */
	private boolean paintSectionLabel(Graphics2D g, double num,  Point2D.Double point, Point2D.Double before, Color secondary) {
		boolean painted=false;
		String txt=""+(int)(num);
        if(!m_OrdinalSectionLabels){
        	// In mm mode the value is pixel size times num divided by 10 with two decimals, e.g.
        	// 0.2 and 20 give "0.40".
        	double x=m_PixelSize_mm*num/10;
            txt=""+m_ValueFormatTwoDes.format(x);
        }
    	// Minimum anchor spacing is 10 pixels for the short ordinal labels and 19 for the longer
    	// mm labels; with no previous anchor the label is always drawn.
    	if(before==null)
			painted=true;
		else {
			int dist = (int) (point.distance(before) + 0.5);
			if (m_OrdinalSectionLabels && dist >= 10)
				painted = true;
			else if (dist >= 19)
				painted = true;
		}
		if(painted){
			CubeOrientation.paintOrdinalText(g, txt, (int) (point.x - 5), (int) (point.y - 5), secondary);
		}
		return painted;		
	}
	

	/**
	 * 
	 * @param g the <code>Graphics2D</code> to be painted to, not using the {@code m_Painter} because of printing
	 * @param factor scaling factor
	 * @param xo X offset
	 * @param yo Y offset
	 * @param print if this image is to be printed or PlaneImage
	 */
	@Override
	public void paintCursors(Graphics2D g, double factor, int xo, int yo, boolean print, boolean scalecopy, boolean[] tBoxOn) {
		// Paints the four section sets in a fixed order, so later sets overlap earlier ones. Then,
		// outside print, it shows the HU readout at the bottom right while the mouse is over the
		// panel, and the slice's ordinal number during full-range printing.
		if (m_ClearView) {
			return;
		}
		else {
			if(m_RightPASections.size()>0)
				paintSections(g,factor,xo,yo,print,scalecopy,RIGHTPA);
			if(m_RightSections.size()>0)
				paintSections(g,factor,xo,yo,print,scalecopy,RIGHTSEC);
			if(m_LeftPASections.size()>0)
				paintSections(g,factor,xo,yo,print,scalecopy,LEFTPA);
			if(m_LeftSections.size()>0)
				paintSections(g,factor,xo,yo,print,scalecopy,LEFTSEC);
			if (m_ShowNumbers && !print) {
				if (m_MouseOn) {
					CubeOrientation.paintHUText(g, m_HU, m_Painter.getWidth() - 61, m_Painter.getHeight() - 31);
				}
			}	
			if (m_ShowNumbers && m_FullRangePrint) {
				// The ordinal number counts axial spacings, e.g. slice 37 with a spacing of 8
				// gives a remainder of 5, (37-5)/8 = 4, shown as "5".
				double maxSlice = (m_Slice % m_Distance);
				String txt = "" + ((int) Math.rint((m_Slice - maxSlice) / m_Distance) + 1);
				FontMetrics fm = g.getFontMetrics();
				int tWidth = fm.stringWidth(txt);
				int x, y;
				Color c = scalecopy ? CubeOrientation.AXIAL : Color.DARK_GRAY;
				// When printing, the number sits at the image's top-right corner; on screen it
				// sits at the painter's top-right corner.
				if (print) {
					x = (int) (m_Width * factor + 0.5) + xo - 8;
					y = yo + 15;
				} else {
					x = m_Painter.getWidth() - 8;
					y = 15;
				}
				CubeOrientation.paintOrdinalText(g, txt, x - tWidth, y, c);
			}

		}
			
		
	}

	/*
	 * Paints the following accessories: nerves, implants, surface overlays and annotations
	 *
	 * @param g
	 * @param xo X offset
	 * @param yo Y offset
	 * @param print if this image is to be printed or PlaneImage
	 */
	@Override
	public void paintAccessories(Graphics2D g, int xo, int yo, boolean print, boolean scalecopy) {

		double ts = m_ScaleFactor;
		if (print) {
			// The print scale temporarily replaces m_ScaleFactor, so scaleImage and the annotation
			// drawing use it. The original value is restored at the end.
			m_ScaleFactor = m_PrintScale;
		}
		if(!m_ClearView){
		// annotations from the annotation controller
			m_PlanImage = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_ARGB);
			// The overlay starts as a fully transparent plane-sized ARGB image.
			Graphics2D plnG2d = m_PlanImage.createGraphics();
			plnG2d.setColor(new Color(0, 0, 255, 0));
			plnG2d.drawRect(0, 0, m_Width, m_Height);
			plnG2d.fillRect(0, 0, m_Width, m_Height);
			// Scaled without cropping, so it lines up with the drawn slice when placed at the
			// offsets.
			m_PlanImage = scaleImage(m_PlanImage, true, false);
			plnG2d = (Graphics2D) m_PlanImage.getGraphics();
			int w = m_PlanImage.getWidth();
			int h = m_PlanImage.getHeight();
	
			// Nerves, implants and surface overlays are drawn into the layer first and annotations
			// last, so annotations sit on top.
			if(m_ShowNerves)
	      		paintNerves(plnG2d,w,h,print,scalecopy,m_ScaleFactor);
			if(m_ShowImplants)
	      		paintImplants(plnG2d,w,h,print,scalecopy,m_ScaleFactor);
	  
			paintSurfaceOverlays(plnG2d, w, h, print, scalecopy, m_ScaleFactor);
	
	        // paintAnnotations draws into the m_PlanImage field, so it must run after the layer
	        // above has been assigned.
	        if (m_ShowAnnotations) {
	            paintAnnotations(print, scalecopy);
	        }

	        // The layer is drawn unscaled at its scaled size, because it was already scaled above.
	        g.drawImage(m_PlanImage, xo, yo, m_PlanImage.getWidth(), m_PlanImage.getHeight(), null);
	    }
	    else {
	    	// In clear view, nerves, implants and annotations are drawn only during angle or
	    	// length drawing, whatever their show flags say.
	    	if (m_CurrentActionMode == 3 || m_CurrentActionMode == 4) {
				m_PlanImage = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D plnG2d = m_PlanImage.createGraphics();
				plnG2d.setColor(new Color(0, 0, 255, 0));
				plnG2d.drawRect(0, 0, m_Width, m_Height);
				plnG2d.fillRect(0, 0, m_Width, m_Height);
				m_PlanImage = scaleImage(m_PlanImage, true, false);
	
				plnG2d = (Graphics2D) m_PlanImage.getGraphics();
				int w = m_PlanImage.getWidth();
				int h = m_PlanImage.getHeight();
		
            	paintNerves(plnG2d,w,h,print,scalecopy,m_ScaleFactor);
	            paintImplants(plnG2d, w, h, print, scalecopy, m_ScaleFactor);
	            paintAnnotations(print, scalecopy);
            	g.drawImage(m_PlanImage, xo, yo, m_PlanImage.getWidth(), m_PlanImage.getHeight(), null);
			}
		}
		// Restores the screen scale swapped for printing above.
		m_ScaleFactor = ts;
	}

    /**
     * Draws lengths, angles, texts and then ROIs onto the overlay layer at the current scale, so
     * later kinds cover earlier ones.
     */
    protected void paintAnnotations(boolean print, boolean scalecopy) {
        for (int i = 0; i < m_Lengths.size(); i++) {
            m_Lengths.get(i).drawOnImage(m_PlanImage, print, m_ScaleFactor, scalecopy, false);
        }
        for (int i = 0; i < m_Angles.size(); i++) {
            m_Angles.get(i).drawOnImage(m_PlanImage, print, m_ScaleFactor, scalecopy, false);
        }
        for (int i = 0; i < m_Texts.size(); i++) {
            m_Texts.get(i).drawOnImage(m_PlanImage, print, m_ScaleFactor, scalecopy, false);
        }
        for (int i = 0; i < m_2DROIs.size(); i++) {
            // ROIs also get the axis direction multipliers.
            m_2DROIs.get(i).drawOnImage(m_PlanImage, m_WDir, m_HDir, print, m_ScaleFactor, scalecopy, false);
        }
    }
}
