/*
 * Draws an axial slice view for implant planning and turns mouse input on it into calls on the
 * shared ActionController. It paints panoramic curves, cross-section lines with labels, and an
 * off-screen plan image that holds nerves, implants, surface overlays and annotations. Slice,
 * section and implant-centric geometry come in through sliceChangePerformed and generate from a
 * SliceControllerPan. The 2D projections of implants, nerves and surface models come in through
 * modelChangePerformed from a PlanController. Outside generation state, several handlers only set
 * m_SliceGenerationNeeded or m_ModelGenerationNeeded. setScale derives m_ScaleFactor and the
 * offsets that the mouse handlers use to turn screen points into image pixels.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.event.SliceChangeEvent;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.AxialSlicePanel;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.SliceView;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.tools.RxMathTools3D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

/**
 * Adds planning behaviour to the axial slice panel; as a ModelChangeListener it receives implant,
 * nerve and surface projection updates through modelChangePerformed.
 */
public class AxialPlanPanel extends AxialSlicePanel implements ModelChangeListener, AnnotationChangeListener
{
	//Section Mode Parameters
	protected ArrayList<Vec3[]> m_Sections = new ArrayList<Vec3[]>();
	/**
	 * Section width in image pixels, set from the controller's millimetre width divided by
	 * m_PixelSize_mm. For example, 20 mm at 0.25 mm per pixel gives 80. paintSections halves it
	 * for the short lines of every-fifth mode.
	 */
	protected double m_SecWidth = 0;
	/**
	 * Spacing between drawn sections in m_Sections index units, derived as m_SecDistance_mm /
	 * m_PixelSize_mm. paintSections steps m_CurrentSection by multiples of it, so 1 mm at 0.25 mm
	 * per pixel draws every fourth entry.
	 */
	protected double m_SecDistance;
	/**
	 * Section spacing in millimetres as the controller reports it; paintSectionLabel checks
	 * whether it is a whole number to choose the label format.
	 */
	protected double m_SecDistance_mm;
	/**
	 * Index into m_Sections of the focused cross section, held as a double and rounded with +0.5
	 * wherever it is used as a list index.
	 */
	protected double m_CurrentSection = 1;
	/**
	 * Display switches that actionModeChangePerformed copies from the matching event's on flag;
	 * only the painting methods read them.
	 */
	protected boolean m_ShowAllSections = true;
	protected boolean m_ShowSections = true;
	protected boolean m_OrdinalSectionLabels= false;
	protected boolean m_ShowEveryFifth = false;
	protected boolean m_FullCrossec = false;
	private boolean m_ShowTangentCrossSec = false;

	/**
	 * Visible section count and the grid index of the focused section, copied from a SliceView
	 * whose key ends in C. The forward loop in paintSections draws m_VisibleSectionCnt -
	 * m_FocusSection - 1 sections past the focus, so the defaults 5 and 2 give two.
	 */
	protected int m_VisibleSectionCnt = 5;
	protected int m_FocusSection = 2;
	/**
	 * Section index drawn in white. The value -1 matches no index, so nothing is highlighted until
	 * a highlight event arrives while more than one section is visible.
	 */
	protected int m_HighlightedSection = -1;

	//Arch-mirror reference section
	private int m_CrossSectionPeak = -1;

	//Implant geometry of placed implant
	private RectangularShape m_ImplantShape;
	/**
	 * The placement outline, m_ImplantShape, and its colour are both fetched from the
	 * ActionController when implant placement is switched on. handleMouseMove recentres the
	 * outline on the pointer and paintPanel draws it in this colour.
	 */
	private Color m_ImplantColor;
	/**
	 * Cursor set while implant placement is on, loaded from an image resource with its hotspot at
	 * 16,16; the outline drawn by paintPanel follows the pointer instead.
	 */
	protected static final Cursor emptyCursor = ResImg3D.getCursor("nothing.png",new Point(16,16));

	//Rotate Implant
	private double m_ImplantRotGradient = Math.PI / 20;

	//Arch-Mirror Reference Angle
	private boolean m_ArchMirrorModeOn =false;

	//Implant-centric view
	private OverlayModel m_CurrentModel;
	/**
	 * Implant-centric geometry copied from the slice controller. The angle orients the axis drawn
	 * in paintSections, while setScale takes the width from m_CurrentModel instead.
	 */
	private double m_ImplantCentricAngle = 0.0;
	private double m_ImplantCentricWidth = 0.0;
	private double m_ImplantCentricHeight = 0.0;
	/**
	 * When true, setScale prints its computed factors and the current model to standard output.
	 */
	private static final boolean DEBUG = true;

	BufferedImage m_OneToOne = null;
	int[] m_ClearBuffer = null;

	/**
	 * Passes the arguments on in the order AxialSlicePanel expects, with the action controller
	 * before the image controller. It then assigns m_ActionController and m_ModuleKey directly, so
	 * both hold these values whatever the superclass constructor does.
	 */
	public AxialPlanPanel(CubeOrientation p_Orientation, AbstractUI p_CubeContainer, ImageController p_ImageContainer, ActionController p_ActionController, int p_Position, final String p_ModuleKey, final Color p_Color) 
	{
		super(p_Orientation,p_CubeContainer,p_ActionController,p_ImageContainer,p_Position, p_ModuleKey,p_Color);
		m_ActionController = p_ActionController;
		m_ModuleKey = p_ModuleKey;
	}

	/**
	 * Shows the container's popup at the click position unless the mode is 14, 15 or 16 (nerve
	 * drawing), an object is attached, or tool popups are turned off. The event point is relative
	 * to m_Painter, so it is converted to screen coordinates first.
	 */
	public void handlePopUp(final MouseEvent p_Ev)
	{
		if(m_CurrentActionMode!=16 && m_CurrentActionMode!=15 &&
				m_CurrentActionMode!=14 && !m_Attached && m_AllowToolPop) 
		{
			final Point pnt = p_Ev.getPoint();
			SwingUtilities.convertPointToScreen(pnt, m_Painter);
			m_CubeContainer.showPopup(pnt,this);
		}
	}

	/**
	 * Undoes the view transform to find the image pixel under the pointer, maps it into volume
	 * space and stores the 3x3 HU reading that paintCursors prints. It then moves the placement
	 * outline when implant placement is active.
	 */
	public void handleMouseMove(UserActionAdapter p_Adapter)
	{
		super.handleMouseMove(p_Adapter);
		final Point pnt = p_Adapter.getPoint();
		// Screen to image pixel: with m_Xoffset 40 and m_ScaleFactor 2.0, screen x 240 gives
		// (240-40)/2 = 100. The int cast truncates any fraction.
		final int x = (int)((pnt.x-m_Xoffset)/m_ScaleFactor);
		final int y = (int)((pnt.y-m_Yoffset)/m_ScaleFactor);

		// The slice index becomes the z coordinate, and the orientation rotation maps the in-plane
		// point into volume space before the HU lookup.
		final Point3d point3d = m_Orientation.rotatePoint(new Point3d(x,y,m_Slice));
		m_HU = m_ImageController.getHU3x3(point3d,CubeOrientation.DIR_Z);
		m_Painter.repaint();

		//implant placement: the implant outline follows the mouse
		if(m_CurrentActionMode==17 && m_MouseOn)
		{
			// Centres the outline on the pointer in screen coordinates and keeps its size.
			// m_ImplantShape must already be set; the ADD_IMPLANT branch of
			// actionModeChangePerformed sets it when mode 17 starts.
			final Point mousePnt = p_Adapter.getPoint();
			final double w = m_ImplantShape.getWidth();
			final double h = m_ImplantShape.getHeight();
			m_ImplantShape.setFrame(mousePnt.getX()-(0.5*w),mousePnt.getY()-(0.5*h),w,h);
			m_Painter.repaint();
		}
	}

	/**
	 * The superclass handles the press first, and this method acts only if the superclass did not
	 * consume it. It then handles nerve drawing (16), implant placement (17) or an activated nerve
	 * (type 2). A press outside the image returns true before any of that, so it counts as
	 * consumed.
	 */
	public boolean handleMousePress(UserActionAdapter p_Adapter)
	{
		boolean stop = super.handleMousePress(p_Adapter);

		Point pnt = p_Adapter.getPoint();
		// Converts the point in place to image pixels; pointInsideImage and convertTo3D both work
		// in image coordinates.
		pnt.x = (int)((pnt.x-m_Xoffset)/m_ScaleFactor);
		pnt.y = (int)((pnt.y-m_Yoffset)/m_ScaleFactor);
		if(!pointInsideImage(pnt)) 
		{
			return true;
		}

		if(!stop)
		{
			//nerve drawing mode
			if(m_CurrentActionMode==16) 
			{
				// A right click or a multi-click ends nerve drawing for this module's UI key. A
				// single left click adds or edits a nerve point at the clicked pixel on the
				// current slice.
				if(p_Adapter.isRightDown() || p_Adapter.getClickCount()>1)
				{
					m_ActionController.setNerveDrawing(Constant3D.getUIKey(m_ModuleKey),false);
				}
				else
				{
					m_ActionController.editNervePoint(convertTo3D(pnt),p_Adapter);	
				}
				stop = true;
			}
			//implant placement mode
			else if(m_CurrentActionMode==17)
			{
				// Places an implant at the clicked pixel, with the current slice as z.
				m_ActionController.addImplant(convertTo3D(pnt));
				stop = true;
			}
			else if(m_AttachedObject!=null && m_AttachedObject.activated() && m_AttachedObject.getType()==2)
			{
				// With an activated nerve spline, a single Ctrl+left click on a control point
				// removes that point; anywhere else on the spline it adds or edits a point.
				if(!p_Adapter.isRightDown() && p_Adapter.getClickCount()==1 && p_Adapter.isControlDown()) 
				{
					final int id = ((Spline2D)m_AttachedObject).containsCtrlPnt(pnt,1,0);
					if(id>-1) 
					{
						m_ActionController.removeNervePoint(id);
					}
					else 
					{
						m_ActionController.editNervePoint(convertTo3D(pnt),p_Adapter);
					}
					stop = true;
				}
			}
		}
		m_Painter.repaint();
		return stop;
	}

	/**
	 * Handles a press that no mode-specific action consumed, unless the action mode is 1. The
	 * point is only shifted by the offsets and is not divided by m_ScaleFactor; the scale factor
	 * is passed to contains and gatherHitObjects separately. Returns true when the press hit an
	 * object or started a rotation or a colour change.
	 */
	public boolean handleModelessPress(UserActionAdapter p_Adapter)
	{
		boolean found = false;
		if(m_CurrentActionMode!=1)
		{
			Point pnt = p_Adapter.getPoint();
			pnt.x-=m_Xoffset;
			pnt.y-=m_Yoffset;

			// A double click on the attached object detaches it. A double right click flips the
			// implant, and a double left click opens the dialog for the object's type.
			if(m_AttachedObject!=null && m_AttachedObject.contains(pnt,m_ScaleFactor,0) && p_Adapter.getClickCount()>1)
			{
				m_AttachedObject.setAttached(false);
				m_Painter.repaint();
				if(p_Adapter.isRightDown()) 
				{
					System.out.println("Double right");
					m_ActionController.flipImplant();
				}
				else 
				{
					openDialog();
				}
				found = true;		    	
			}
			else if(p_Adapter.isRightDown() && m_AttachedObject!=null && m_AttachedObject.activated() && m_AttachedObject.getType()==1) 
			{
				// A right press on an activated implant (type 1) only records the start point.
				// handleMouseDrag then rotates it by comparing later points with m_LastMousePoint.
				m_LastMousePoint = p_Adapter.getPoint();
				found = true;
			}
			else if(p_Adapter.isRightDown() && m_AttachedObject!=null  && m_AttachedObject.activated()) 
			{
				// A right press on any other activated object starts a colour change, except on
				// nerves (type 2).
				if(m_AttachedObject.getType()!=2)
				{
					found = true;
					colorChangeAction(m_ActionController);
				}
			}
			else 
			{
				// Any other press selects whatever lies under the point; activateObject sets
				// m_Attached when it finds something.
				activateObject(pnt,p_Adapter.isShiftDown());
				if(m_Attached) 
				{
					m_Painter.setCursor(crossHairCursor);
					found = true;
				}
			}
		}
		return found;
	}

	/**
	 * After the superclass picks a cursor, a crosshair replaces it in nerve drawing mode. It also
	 * replaces it in mode 0 when an activated nerve is attached.
	 */
	public void handleCursorUpdate(UserActionAdapter p_Adapter)
	{
		super.handleCursorUpdate(p_Adapter);
		if(m_CurrentActionMode==16)
		{
			m_Painter.setCursor(crossHairCursor);
		}
		else if(m_CurrentActionMode==0 && m_AttachedObject!=null && m_AttachedObject.activated() && m_AttachedObject.getType()==2) 
		{
			m_Painter.setCursor(crossHairCursor);
		}
	}

	/**
	 * Opens a type-specific dialog after the superclass dialog: nerves (type 2) get the nerve
	 * dialog, and types 1, 13 and 15 get the implant dialog. m_AttachedObject must be non-null;
	 * the caller shown reaches this only after checking that.
	 */
	public void openDialog()
	{
		super.openDialog();
		int type = m_AttachedObject.getType();
		if(type==2)
		{
			m_ActionController.openNerveDialog(m_CubeContainer.getUIKey());
		}
		else if(type==1 || type==13 || type==15)
		{
			m_ActionController.openImplantDialog(m_CubeContainer.getUIKey());
		}
	}

	/**
	 * Picks one object among those hit at the point, deactivates the rest and tells the
	 * ActionController which kind was activated. findTarget chooses the index, taking the current
	 * attachment and Shift into account. When nothing is hit, the controller deactivates objects,
	 * the cursor is reset and the container's current model is set to null.
	 */
	public void activateObject(final Point p_Pnt,final boolean p_ShiftDown)
	{
		Model2D foundObj = null;

		final Vector v = gatherHitObjects(p_Pnt,m_ScaleFactor,0,1,1,true);
		if(v.size()>0)
		{
			// Only the entry at pos becomes m_AttachedObject. If pos matches no index, every hit
			// object is deactivated and foundObj stays null.
			final int pos = findTarget(m_AttachedObject,v,p_ShiftDown);
			Model2D objWithLabel;
			for(int i=0;i<v.size();i++)
			{
				objWithLabel = (Model2D)v.get(i);
				if(i==pos)
				{
					m_AttachedObject = objWithLabel;
					foundObj = objWithLabel;
				}
				else 
				{
					objWithLabel.setActivated(false);
				}
			}
		}
		if(foundObj==null) 
		{
			m_ActionController.deActivateObject();
			m_Painter.setCursor(DEFAULT_CURSOR);
		}
		else 
		{
			// Implants, surface overlays (types 13 and 15) and nerves are activated through the
			// controller. Any other object is activated locally, and if it is a 3D ROI the ROI
			// views are repainted.
			if(foundObj.getType()==1)	
			{
				m_ActionController.activateImplant(foundObj.getId());
			}
			else if(foundObj.getType()==13 || foundObj.getType()==15) 
			{
				m_ActionController.activateSurfaceOverlay(foundObj.getId());
			}
			else if(foundObj.getType()==2)
			{
				m_ActionController.activateNerve(foundObj.getId());
			}
			else
			{
				foundObj.setActivated(true);
				if(foundObj.isROI3D()) 
				{
					m_ActionController.repaintROI3D(m_CubeContainer.getUIKey());
				}
			}
			m_Attached = true; //for immediate move
			m_Painter.setCursor(crossHairCursor);
		}

		m_CubeContainer.setCurrentModel2D(foundObj);
		m_Painter.repaint();
	}

	/**
	 * While an object is attached, a Shift drag on a scalable implant resizes it and a drag on a
	 * nerve moves its attached point. With nothing attached, a right drag on an activated implant
	 * rotates it about its axis by a fixed step.
	 */
	public boolean handleMouseDrag(UserActionAdapter p_Adapter)
	{
		boolean stop = super.handleMouseDrag(p_Adapter);

		if(m_Attached)
		{
			if(m_AttachedObject.getType()==1 && m_AttachedObject.canScale() && p_Adapter.isShiftDown())
			{
				Rectangle2D rect = ((Implant2D)m_AttachedObject).getPath().getBounds();
				// Computes the implant centre in screen coordinates from its path bounds in image
				// pixels. For example, bounds x 50, width 20, scale 2 and offset 10 give
				// (50+10)*2+10 = 130.
				int x = (int)((rect.getX() + 0.5*rect.getWidth())*m_ScaleFactor)+m_Xoffset;
				int y = (int)((rect.getY() + 0.5*rect.getHeight())*m_ScaleFactor)+m_Yoffset;
				int nx = p_Adapter.getPoint().x;
				int ny = p_Adapter.getPoint().y;
				// Mouse movement since the last event, in image pixels. For example, 9 screen
				// pixels at scale 2 becomes 4 after truncation.
				int diffX = (int)((1.0*nx-m_LastMousePoint.x)/m_ScaleFactor);
				int diffY = (int)((1.0*ny-m_LastMousePoint.y)/m_ScaleFactor);
				Vec3 vecWidth = new Vec3(m_Orientation.getWidthVec(m_Dir));
				Vec3 vecHeight = new Vec3(m_Orientation.getHeightVec(m_Dir));
				boolean enlarged = true;
				// The drag counts as shrinking when the pointer is now closer to the implant
				// centre than at the last event. Squared distances are compared, so no square root
				// is needed.
				if((x-nx)*(x-nx)+(y-ny)*(y-ny)<(x-m_LastMousePoint.x)*(x-m_LastMousePoint.x)+(y-m_LastMousePoint.y)*(y-m_LastMousePoint.y))
				{
					enlarged = false;
				}
				m_ActionController.scaleCurrentOverlay(diffX,diffY,enlarged, vecWidth, vecHeight, false);
				// Storing the point makes each event scale by the movement since the previous
				// event, not the total since the press.
				m_LastMousePoint = p_Adapter.getPoint();
				stop = true;
			}
			else if(m_AttachedObject.getType()==2) 
			{
				Point pnt = p_Adapter.getPoint();
				// This conversion rounds with +0.5, unlike the truncating conversions elsewhere,
				// and the nerve's attached point is moved in image pixels.
				pnt.x = (int)((pnt.x-m_Xoffset)/m_ScaleFactor+0.5);
				pnt.y = (int)((pnt.y-m_Yoffset)/m_ScaleFactor+0.5);
				m_AttachedPoint = m_AttachedObject.getAttachedPoint();
				Point3d p3 = new Point3d(pnt.x,pnt.y,m_AttachedPoint.m_Z);
				m_AttachedObject.move(pnt);
				m_Painter.repaint();
			}
			m_Painter.repaint();
		}
		else if(p_Adapter.isRightDown() && m_CurrentActionMode!=1)
		{
			if(m_AttachedObject!=null && m_AttachedObject.getType()==1 && m_AttachedObject.activated())
			{
				int diffX = p_Adapter.getPoint().x-m_LastMousePoint.x;
				// Only the sign of the horizontal movement matters. Each event rotates by
				// m_ImplantRotGradient (PI/20, 9 degrees), negative for leftward movement and
				// positive otherwise, including zero.
				m_ActionController.axisRotateImplant(diffX<0?-m_ImplantRotGradient:m_ImplantRotGradient,true, false);
				m_LastMousePoint = p_Adapter.getPoint();
				stop = true;	    		
			}
			m_Painter.repaint();
		}
		return stop;
	}


	/**
	 * When the superclass did not finish the release, this commits the move. The attached point is
	 * rotated back into volume space if the orientation has a rotation, then sent to the
	 * controller with its index and movement. updateNerveState runs before m_Attached is cleared,
	 * so a matching nerve is marked attached. m_AttachedObject must be non-null here.
	 */
	protected boolean handleMouseReleaseAttachedMovement()
	{
		final boolean stop = super.handleMouseReleaseAttachedMovement();
		if(!stop)
		{
			m_AttachedPoint = m_AttachedObject.getAttachedPoint();
			Point3d p3 = new Point3d(m_AttachedPoint.m_X,m_AttachedPoint.m_Y,m_AttachedPoint.m_Z);
			if(m_Orientation.rotationSet()) 
			{
				p3 = m_Orientation.getRotationMatrix().rotatePoint(p3);
			}
			int id = m_AttachedObject.getId();
			m_ActionController.move(p3,m_AttachedPoint.getIndex(),m_AttachedObject.getMovement(), m_ModuleKey);
			updateNerveState(id);
			m_Drag = false;
			m_Attached = false;
			m_Painter.repaint();
		}
		return stop;
	}

	/**
	 * Updates section and panoramic state from a SliceControllerPan event. Most branches act only
	 * in generation state. The system-change branch otherwise sets m_SliceGenerationNeeded, and a
	 * later REGENERATE then runs generate.
	 */
	public void sliceChangePerformed(final SliceChangeEvent p_Ev)
	{
		super.sliceChangePerformed(p_Ev);
		final int event = p_Ev.getID();
		final boolean on = p_Ev.getChangeState();
		if(event==SliceChangeEvent.REGENERATE)
		{
			if(isGenerationState() && m_SliceGenerationNeeded) 
			{
				generate(p_Ev.getSource(),true);
			}
		}
		else if(event==SliceChangeEvent.SECTIONAL_FOCUS_CHANGE)
		{
			if(isGenerationState())
			{
				// Section values use the key from Constant3D.getCrossSectionOfThisModule rather
				// than m_ModuleKey.
				m_CurrentSection = ((SliceControllerPan)p_Ev.getSource()).getCurrentSlice(Constant3D.getCrossSectionOfThisModule(m_ModuleKey));
				m_Painter.repaint();
			}
		}
		else if(event==SliceChangeEvent.SECTIONAL_SYSTEM_CHANGE || event==SliceChangeEvent.PANORAMIC_SYSTEM_CHANGE)
		{
			if(isGenerationState())
			{
				SliceControllerPan slTmp = (SliceControllerPan)p_Ev.getSource();
				m_PanContourPnts = slTmp.getContourPoints();
				m_Sections = slTmp.getSections();
				m_CrossSectionPeak = slTmp.getCurrentPeakSection();
				// Widths and spacings arrive in millimetres and are divided by m_PixelSize_mm to
				// get image pixels; the angle, peak and section index are copied unchanged.
				m_SecWidth = slTmp.getSectionWidth(Constant3D.getCrossSectionOfThisModule(m_ModuleKey))/m_PixelSize_mm;
				m_SecDistance_mm = slTmp.getDistance(Constant3D.getCrossSectionOfThisModule(m_ModuleKey));
				m_SecDistance = m_SecDistance_mm/m_PixelSize_mm;
				m_ImplantCentricAngle = slTmp.getCentricViewAngle();
				m_CurrentSection = slTmp.getCurrentSlice(Constant3D.getCrossSectionOfThisModule(m_ModuleKey));
				m_Painter.repaint();
			}
			else m_SliceGenerationNeeded = true;
		}
		else if(event==SliceChangeEvent.PANORAMIC_FOCUS_CHANGE)
		{
			// A panoramic focus change repaints only when the event reports its state as off.
			if(!on && isGenerationState()) 
			{
				m_Painter.repaint();
			}
		}
		else if(event==SliceChangeEvent.GRID_CHANGE)
		{
			String key = p_Ev.getKey();
			// Only grid keys ending in C update the section count and focus; other grid changes
			// are ignored here.
			if(key.endsWith("C")) 
			{
				SliceView sliceView = ((SliceControllerPan)p_Ev.getSource()).getSliceView(key);
				m_VisibleSectionCnt = sliceView.getGridPanelCnt();
				m_FocusSection = sliceView.getGridFocus();
				if(isGenerationState()) 
				{
					m_Painter.repaint();
				}
			}
		}
		else if(event==SliceChangeEvent.HIGHLIGHT_CHANGE)
		{

			if(isGenerationState()) 
			{
				SliceControllerPan sl = (SliceControllerPan)p_Ev.getSource();
				// The highlight is applied only while more than one section is visible; with a
				// single section, m_HighlightedSection keeps its old value.
				if(m_VisibleSectionCnt>1) 
				{
					m_HighlightedSection = sl.getHighlitedSection();
					m_Painter.repaint();
				}
			}
		}
		else if(event==SliceChangeEvent.CUBE_EXPLORED)
		{
			// Annotations are cleared only in generation state, and only in the panel under the
			// mouse or at position 0.
			if(isGenerationState() && (m_MouseOn || m_Position==0)) 
			{
				clearAnnotations();
			}

		}
		else if(event==SliceChangeEvent.CENTRIC_VIEW_SLICE_CHANGED)
		{
			// The centric angle and width are stored even outside generation state; only the
			// repaint depends on that state.
			SliceControllerPan sl = (SliceControllerPan)p_Ev.getSource();
			m_ImplantCentricAngle = sl.getCentricViewAngle();
			m_ImplantCentricWidth = sl.getCentricViewWidth();
			if (isGenerationState())
				m_Painter.repaint();
		}
	}


	/**
	 * Applies a mode or display change after the superclass. Toggles copy the event's on flag into
	 * a field. DEFAULT_STATE, CUBE_EDITING and the measuring modes deactivate the selected nerves
	 * and implants. The panel is repainted after every event, including ones no branch matches.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent p_Ev)
	{
		super.actionModeChangePerformed(p_Ev);
		final int id = p_Ev.getID();
		final boolean on = p_Ev.on();

		if(id==ActionModeChangeEvent.DEFAULT_STATE) 
		{
			// Resets both the current and previous mode to 0 and drops the placement outline and
			// the attachment before deactivating all implants and nerves.
			m_CurrentActionMode = 0;
			m_PreviousActionMode = m_CurrentActionMode;
			m_ImplantShape = null;
			m_AttachedObject = null;
			inactivateNerves();
			inactivateImplants();
		}
		else if(id==ActionModeChangeEvent.LENGTH_MEASURING || id==ActionModeChangeEvent.ANGLE_MEASURING) 
		{
			if(on)
			{
				inactivateNerves();
				inactivateImplants();
			}
		}
		else if(id==ActionModeChangeEvent.CUBE_EDITING) 
		{
			if(on)
			{				
				m_ImplantShape = null;
				m_AttachedObject = null;
				inactivateNerves();
				inactivateImplants(); 
			}
		}
		else if(id==ActionModeChangeEvent.ALL_SECTIONS_SHOW)
		{
			m_ShowAllSections = on;			
		}
		else if(id==ActionModeChangeEvent.SECTION_SHOW)
		{
			m_ShowSections = on;			
		}
		else if(id==ActionModeChangeEvent.ORDINAL_SECTION_LABELS)
		{
			m_OrdinalSectionLabels = on;			
		}
		else if(id==ActionModeChangeEvent.SHOW_NERVES)
		{
			m_ShowNerves = on;			
		}
		else if(id==ActionModeChangeEvent.SHOW_IMPLANTS)
		{
			m_ShowImplants = on;
		}
		//nerve drawing
		else if (id == ActionModeChangeEvent.DRAW_NERVE)
		{
			if(on)
			{				
				m_Painter.setCursor(penCursor);
				m_CurrentActionMode = 16;
			}
			else
			{				
				m_Painter.setCursor(DEFAULT_CURSOR);
				m_CurrentActionMode = 0;
			}
		}
		//implant placement
		else if (id == ActionModeChangeEvent.ADD_IMPLANT)
		{
			// Switches the mode to 17 and fetches the outline scaled to the current m_ScaleFactor.
			// If the scale changes while placement stays on, setScale fetches the outline again.
			if(on) 
			{
				m_CurrentActionMode = 17;
				m_Painter.setCursor(emptyCursor);
				m_ImplantShape = m_ActionController.getImplantShape(true,m_ScaleFactor, m_PixelSize_mm);
				m_ImplantColor = m_ActionController.getImplantColor();
			}
			else
			{
				m_CurrentActionMode = 0;
				m_Painter.setCursor(Cursor.getDefaultCursor());
			}
		}
		else if (id == ActionModeChangeEvent.SHOW_EVERY_5TH)
		{
			m_ShowEveryFifth = on;
		}
		else if (id == ActionModeChangeEvent.FULL_CROSSEC)
		{
			m_FullCrossec = on;
		}
		else if (id == ActionModeChangeEvent.ARCH_MIRROR_CROSS_SECTIONS)
		{
			m_ArchMirrorModeOn = on;
		}
		//TANGENT CROSS SECTION
		else if(id == ActionModeChangeEvent.SHOW_TANGENT_CROSS_SECTION)
		{
			m_ShowTangentCrossSec = on;
		}

		//Show implant fit view
		else if(id == ActionModeChangeEvent.CENTRIC_VIEW_MODE)
		{
			// Resets the action mode first. Only the panel at position 0 switches, and only when
			// the flag actually changes; it then resets the zoom to 1 and recomputes the scale
			// from the model's centric width.
			m_CurrentActionMode = 0;
			m_PreviousActionMode = m_CurrentActionMode;	    		    		
			if(m_Position==0 && (m_ImplantCentricMode!=on))
			{		    
				m_ImplantCentricMode=on;
				m_ZoomFactor=1;
				setScale();
			}
		}
		m_Painter.repaint();
	}


	/**
	 * Refreshes the axial projections of implants (m_I2d), nerves (m_N2d) and surface models
	 * (m_SI2d) for the current slice from the PlanController source, then reselects the current
	 * implant or nerve. Which lists are refreshed depends on the event id. Outside generation
	 * state, most ids only set m_ModelGenerationNeeded, and the id 28 branch runs only when that
	 * flag is set.
	 */
	public void modelChangePerformed(final ModelChangeEvent p_Ev)
	{
		final int id = p_Ev.getID();
		if(id==28)
		{
			final String key = p_Ev.getModuleKey();
			if(!isGenerationState() || !m_ModelGenerationNeeded || !key.equals(Constant3D.getUIKey(m_ModuleKey))) 
			{
				return;
			}
			final PlanController con = (PlanController)p_Ev.getSource();

			m_I2d = con.getAxialImplantProjection(m_Slice);
			// The nerve projection takes the slab thickness in pixels, rounded: a thickness of 2.0
			// at 0.25 per pixel passes 8.
			m_N2d = con.getAxialNerveProjection(m_Slice,(int)(m_Thickness/m_PixelSize_mm+0.5));
			m_SI2d = con.getAxialSTLImplantProjection(m_Slice); 

			// A current implant takes precedence; the nerve is reselected only when no implant is
			// current.
			if(con.getCurrentImplant()!=null)
			{
				updateImplantState(con);
			}
			else if(con.getCurrentNerve()!=null)
			{
				updateNerveState(con);
			}
			m_Painter.repaint();
		}
		else if(id==6)
		{
			if(isGenerationState())
			{
				final PlanController con = (PlanController)p_Ev.getSource();
				m_N2d = con.getAxialNerveProjection(m_Slice,(int)(m_Thickness/m_PixelSize_mm+0.5));
				updateNerveState(con);
				m_Painter.repaint();
			}
			else 
			{
				m_ModelGenerationNeeded = true;
			}
		}
		else if(id==7)
		{
			if(isGenerationState())
			{
				// Reselects the nerve from the existing m_N2d without projecting again, then
				// deactivates the implants.
				updateNerveState((PlanController)p_Ev.getSource());
				inactivateImplants();
				m_Painter.repaint();
			}
			else 
			{
				m_ModelGenerationNeeded = true;
			}
		}
		else if(id==1)
		{
			if(isGenerationState())
			{
				final PlanController con = (PlanController)p_Ev.getSource();
				m_CurrentModel = con.getCurrentModel();
				m_I2d = con.getAxialImplantProjection(m_Slice);
				// In centric mode the scale of the position-0 panel depends on the current model's
				// width, so the scale is recomputed before reselecting.
				if (m_ImplantCentricMode && m_Position == 0)
				{
					setScale();
				}
				updateImplantState(con);
				m_Painter.repaint();
			}
			else 
			{
				m_ModelGenerationNeeded = true;
			}
		}
		else if(id==2)
		{
			if(isGenerationState())
			{
				final PlanController con = (PlanController)p_Ev.getSource();
				m_CurrentModel = con.getCurrentModel();
				if (m_ImplantCentricMode && m_Position == 0)
				{
					setScale();
				}
				updateImplantState(con);
				inactivateNerves();
				m_Painter.repaint();
			}
			else 
			{
				m_ModelGenerationNeeded = true;
			}
		}
		else if(id==4) 
		{
			// The current model is dropped even outside generation state.
			m_CurrentModel = null;
			if(isGenerationState())
			{
				inactivateNerves();
				inactivateImplants();
				m_Painter.repaint();
			}
		}
		else if(id==9)
		{
			final String key = ((ModelChangeEvent3D)p_Ev).getModuleKey();
			// Accepts the event for either this module's UI key or the module key itself. It
			// rebuilds all three projections but neither repaints nor reselects.
			if(!key.equals(Constant3D.getUIKey(m_ModuleKey)) && !key.equals(m_ModuleKey)) 
			{
				return;
			}

			if(isGenerationState()) 
			{
				final PlanController con = (PlanController)p_Ev.getSource();
				m_I2d = con.getAxialImplantProjection(m_Slice);
				m_N2d = con.getAxialNerveProjection(m_Slice,(int)(m_Thickness/m_PixelSize_mm+0.5));
				m_SI2d = con.getAxialSTLImplantProjection(m_Slice); 
			}
			else 
			{
				m_ModelGenerationNeeded = true;
			}

		}
		else if(id==30 || id==31) 
		{
			if(isGenerationState()) 
			{
				m_SI2d = ((PlanController)p_Ev.getSource()).getAxialSTLImplantProjection(m_Slice);
				m_Painter.repaint();		    	
			}
			else 
			{
				m_ModelGenerationNeeded = true;
			}	    	
		}
		else if(id==10 || id==29) 
		{
			if(isGenerationState())
			{
				final PlanController con = (PlanController)p_Ev.getSource();
				m_SI2d = con.getAxialSTLImplantProjection(m_Slice);
				m_CurrentModel = con.getCurrentModel();
				if (m_ImplantCentricMode && m_Position == 0)
				{
					setScale();
				}
				updateImplantState(con);
				m_Painter.repaint();
			}
			else 
			{
				m_ModelGenerationNeeded = true;
			}	    
		}
	}

	/**
	 * Activates the implant or surface projection whose id equals the controller's current id,
	 * makes it m_AttachedObject and deactivates all others. Both lists are scanned in turn, so a
	 * match in m_SI2d replaces one found in m_I2d. With no match, m_AttachedObject stays null and
	 * the container's current model is cleared.
	 */
	private void updateImplantState(final PlanController p_Con)
	{
		int id = p_Con.getCurrentId();
		m_AttachedObject = null;
		Implant2D imp;
		if(m_I2d != null)
		{
			for(int i=0;i<m_I2d.size();i++)
			{
				imp = m_I2d.get(i);
				if(imp.getId()==id) 
				{
					m_AttachedObject = imp;
					m_AttachedObject.setActivated(true);
				}
				else 
				{
					imp.setActivated(false);
				}
			}
		}
		if(m_SI2d!= null)
		{
			for(int i=0;i<m_SI2d.size();i++)
			{
				imp = m_SI2d.get(i);
				if(imp.getId()==id) 
				{
					m_AttachedObject = imp;
					m_AttachedObject.setActivated(true);
				}
				else 
				{
					imp.setActivated(false);
				}
			}
		}
		m_CubeContainer.setCurrentModel2D(m_AttachedObject);
	}

	/**
	 * Reselects the controller's current nerve among m_N2d, copies m_Attached into it and
	 * deactivates the other nerves. Nothing changes when the controller has no current nerve.
	 * m_N2d must be non-null when a nerve is current.
	 */
	private void updateNerveState(final PlanController p_Con)
	{
		if(p_Con.getCurrentNerve()!=null)
		{		
			int id = p_Con.getCurrentId();
			Spline2D sp;
			for(int i=0;i<m_N2d.size();i++)
			{
				sp = m_N2d.get(i);
				if(sp.getId()==id) 
				{
					System.out.println("updateNerveState : plan id: "+id);
					m_AttachedObject = sp;
					m_AttachedObject.setActivated(true);
					m_AttachedObject.setAttached(m_Attached);
				}
				else 
				{
					sp.setActivated(false);
				}
			}
		}
	}

	/**
	 * Makes the same selection by an explicit id. If no nerve has that id, every nerve is
	 * deactivated and m_AttachedObject is left as it was.
	 */
	private void updateNerveState(final int id)
	{
		Spline2D sp;
		for(int i=0;i<m_N2d.size();i++)
		{
			sp = m_N2d.get(i);
			if(sp.getId()==id) 
			{
				System.out.println("updateNerveState :"+id);
				m_AttachedObject = sp;
				m_AttachedObject.setActivated(true);
				m_AttachedObject.setAttached(m_Attached);
			}
			else 
			{
				sp.setActivated(false);
			}
		}
	}

	/**
	 * Deactivates every implant and surface projection. Null lists are skipped, so this works
	 * before any model event has arrived.
	 */
	private void inactivateImplants()
	{		
		if(m_I2d != null) 
		{
			for(int i=0;i<m_I2d.size();i++)
			{
				((Model2D)m_I2d.get(i)).setActivated(false);
			}
		}
		if(m_SI2d != null) 
		{
			for(int i=0;i<m_SI2d.size();i++)
			{
				((Model2D)m_SI2d.get(i)).setActivated(false);
			}
		}
	}

	/**
	 * Deactivates every nerve projection and skips a null list.
	 */
	private void inactivateNerves()
	{		
		if(m_N2d != null) 
		{
			for(int i=0;i<m_N2d.size();i++)
			{
				((Model2D)m_N2d.get(i)).setActivated(false);
			}
		}
	}

	/**
	 * Fits the image into the painter minus BORDER on each side. It takes the smaller of the
	 * horizontal and vertical factors so the whole image shows, then centres the image with
	 * offsets. In implant-centric mode, diff enlarges the fit by the image width over the model's
	 * centric view width. Returns whether the scale changed.
	 */
	public boolean setScale()
	{
		double diff = 1;
		if(m_ImplantCentricMode && m_CurrentModel!=null)
		{
			m_ImplantCentricWidth = m_CurrentModel.getCentricViewWidth();
			diff = 1.0*m_Width/m_ImplantCentricWidth; //the image is a "zoomed in by X" version of the size in real world millimetres
		}
		boolean change = false;
		final Dimension dim = m_Painter.getSize();
		// Example, taking BORDER as 10: a 800x600 painter, zoom 1, diff 1 and a 512x512 image give
		// fx = 780/512, about 1.52, and fy = 580/512, about 1.13. Since fx >= fy, fy is used.
		final double fx = (dim.width*m_ZoomFactor*diff-2*BORDER)/m_Width;
		final double fy = (dim.height*m_ZoomFactor*diff-2*BORDER)/m_Height;
		if(fx>=fy)
		{
			if(m_ScaleFactor!=fy) 
			{
				m_ScaleFactor = fy;
				change = true;
			}
		}
		else 
		{
			if(m_ScaleFactor!=fx) 
			{
				m_ScaleFactor = fx;
				change = true;
			}
		}
		// Centres the scaled image. With the values above, x is (800-20-580)/2+10 = 110 and y is
		// (600-20-580)/2+10 = 10.
		m_Xoffset = (int)(dim.width-2*BORDER-m_Width*m_ScaleFactor)/ 2+BORDER;
		m_Yoffset = (int)(dim.height-2*BORDER-m_Height*m_ScaleFactor)/2+BORDER;
		// The placement outline is in screen pixels, so it is fetched again when the scale changes
		// during implant placement.
		if(change && m_CurrentActionMode==17) 
		{
			m_ImplantShape = m_ActionController.getImplantShape(false,m_ScaleFactor, m_PixelSize_mm);
		}
		if (DEBUG)	System.out.format("Axial Scale: %.3f,%.3f m_ScaleFactor: %.3f, m_Xoffset:%d, m_Yoffset:%d, m_ZoomFactor:%.3f, imageViewRatio:%.3f\n",fx,fy,m_ScaleFactor,m_Xoffset,m_Yoffset,m_ZoomFactor,diff);
		if (DEBUG) System.out.println("current model "+m_CurrentModel);

		return change;
	}

	/**
	 * Pulls the full slice, panoramic and section state from the SliceControllerPan and recomputes
	 * the scale. It returns early while the painter has no size, leaving m_SliceGenerationNeeded
	 * unchanged. With refresh set, it also regenerates the image.
	 */
	protected void generate(final Object p_Source,boolean refresh)
	{
		if(m_Painter.getWidth()<=0 || m_Painter.getHeight()<=0) 
		{
			return;
		}
		final SliceControllerPan cont = (SliceControllerPan)p_Source;

		m_PixelSize_mm = cont.getPixelSize();
		m_PanContourPnts = cont.getContourPoints();
		m_FocusVec3Spline = cont.getCurrentVec3Spline();
		m_SecondaryVec3Splines = cont.getSecondaryVec3Splines(Constant3D.getPanoramicOfThisModule(m_ModuleKey));
		m_CurrentPanoramic = cont.getCurrentPanoramic();
		m_PanoramicDistance = cont.getPanoramicDistance()/m_PixelSize_mm;

		final SliceView sView = cont.getSliceView(m_ModuleKey);

		m_Focus = sView.getGridFocus();
		m_VisibleCnt =  sView.getGridPanelCnt();
		m_FocusSlice = cont.getCurrentSlice(m_ModuleKey);
		
		// Neighbouring panels are offset by their position. For example, focused slice 120, slice
		// distance 1 mm, pixel size 0.25 mm and position 2 give 120 + 2*4 = 128.
		setSlice(cont.getCurrentSlice(m_ModuleKey)+m_Position*(int)(cont.getDistance(m_ModuleKey)/m_PixelSize_mm+0.5));
		setScale();
		m_Thickness = cont.getThickness(m_Position,m_ModuleKey);
		m_Min = cont.getDataRangeMin();
		m_Max = cont.getDataRangeMax();

		updatePanoramicAutofocus(cont);
		
		m_PixelSize_mm = cont.getPixelSize();
		m_Sections = cont.getSections();
		m_CrossSectionPeak = cont.getCurrentPeakSection();
		m_SecWidth = cont.getSectionWidth()/m_PixelSize_mm;
		m_SecDistance_mm = cont.getDistance(Constant3D.getCrossSectionOfThisModule(m_ModuleKey));
		m_SecDistance = m_SecDistance_mm/m_PixelSize_mm;
		m_CurrentSection = cont.getCurrentSlice(Constant3D.getCrossSectionOfThisModule(m_ModuleKey));
		// m_Thickness is read a second time with the module key only, replacing the
		// position-specific value read above.
		m_Thickness = cont.getThickness(m_ModuleKey);
		m_ImplantCentricAngle = cont.getCentricViewAngle();
		m_ImplantCentricWidth = cont.getCentricViewWidth();
		setScale();

		if(refresh) 
		{
			regenerate(true);
		}
		// The flag is cleared only after a generation that got past the size check.
		m_SliceGenerationNeeded = false;
	}

	/**
	 * Turns on antialiasing for shapes and text before the superclass paints. During implant
	 * placement with the pointer over the panel, the outline is drawn on top in screen
	 * coordinates. Nothing extra is drawn without an image, in modes 14 and 15, or when the image
	 * controller has no image available.
	 */
	public void paintPanel(final Graphics p_Graphics)
	{
		Graphics2D g2d = (Graphics2D)p_Graphics;

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		super.paintPanel(g2d);
		if(m_Image==null || m_CurrentActionMode==14 || m_CurrentActionMode==15 || !m_ImageController.imageAvailable()) 
		{
			return;
		}
		if(m_CurrentActionMode==17 && m_MouseOn)
		{
			g2d.setColor(m_ImplantColor);
			g2d.draw(m_ImplantShape);		
		}
	}

	/**
	 * Paints panoramic curves, section lines, the panel number and the HU value. When printing,
	 * output is clipped to the scaled image rectangle at the given offset, and the original clip
	 * is restored at the end.
	 */
	public void paintCursors(Graphics2D p_Graphics,final double p_FactorFix,int p_Xoffset,int p_Yoffset,final boolean p_Printing,final boolean white,boolean[] m_coords_checked)
	{
		if(!m_ClearView)
		{
			Shape cp = p_Graphics.getClip();
			if(p_Printing)
			{
				p_Graphics.setClip(p_Xoffset,p_Yoffset,(int)(m_Width*p_FactorFix),(int)(m_Height*p_FactorFix));
			}
			if(!m_FullRangePrint || m_FullCrossec || !m_ShowPanoramic) 
			{
				// super.paintPanoramas calls the AxialSlicePanel version, not the override in this
				// class, so the implant-centric check of the override does not apply on this path.
				super.paintPanoramas(p_Graphics,p_FactorFix,p_Xoffset,p_Yoffset,p_Printing,white);				
			}
			paintSections(p_Graphics,p_FactorFix,p_Xoffset,p_Yoffset,p_Printing,white,m_coords_checked);
			if(m_ShowNumbers) 
			{
				if(m_VisibleCnt>1 || m_FullRangePrint) 
				{			
					String text;
					if(m_FullRangePrint)
					{
						text = ""+m_FullRangePrintPosition;
					}
					else
					{
						// The panel number is 1-based: focus 2 at position 1 prints 4.
						text =""+(m_Focus+m_Position+1);
					}
					int width = p_Graphics.getFontMetrics().stringWidth(text);		
					Color clr = white? CubeOrientation.AXIAL:Color.DARK_GRAY;
					int shiftX,shiftY;

					if(p_Printing)
					{
						// When printing, the number sits 8 pixels inside the right edge of the
						// scaled image. On screen it sits 8 pixels inside the painter's right edge
						// and 15 pixels down.
						shiftX = (int)(m_Width*p_FactorFix+0.5)+p_Xoffset-8;
						shiftY = p_Yoffset+ 15;
					}
					else 
					{
						shiftX = m_Painter.getWidth()-8;
						shiftY = 15;
					}
					CubeOrientation.paintOrdinalText(p_Graphics,text,shiftX-width,shiftY, clr);
				}

				// The HU readout appears only on screen, and only while the mouse is over the
				// panel.
				if(m_MouseOn && !p_Printing)
				{    			
					p_Graphics.setColor(m_Color);
					CubeOrientation.paintHUText(p_Graphics, m_HU, m_Painter.getWidth()-61, m_Painter.getHeight()-31);
				}
			}
			p_Graphics.setClip(cp);
		}
	}

	/**
	 * Draws the focused panoramic curve, the secondary curves before and after it with labels, and
	 * the closed panoramic contour. Points are in image pixels, scaled by p_FactorFix and shifted
	 * by the offsets. It returns at once in implant-centric mode, without a focus spline, or when
	 * panoramics are hidden.
	 */
	protected void paintPanoramas(Graphics2D p_Graphics,final double p_FactorFix,int p_Xoffset,int p_Yoffset,final boolean p_Printing,final boolean white)
	{
		//no panoramic curves in the implant-centric view
		if(m_FocusVec3Spline==null || m_FocusVec3Spline.isEmpty() || (m_FullRangePrint && !m_FullCrossec) || !m_ShowPanoramic || m_ImplantCentricMode) 
		{
			return;
		}
		
		float x1=0,y1=0;
		float x2 = -1;
		float y2 = -1;
		Color clr,textClr;

		if(!white)
		{
			clr = Color.WHITE;
			textClr = Color.DARK_GRAY;
		}
		else 
		{
			clr = CubeOrientation.PANORAMA;
			textClr = clr;
		}

		p_Graphics.setStroke(new BasicStroke(1.0F));

		if(m_HighlightedPanorama==m_FocusPanoramic) 
		{
			p_Graphics.setColor(Color.WHITE);
		}
		else 
		{
			p_Graphics.setColor(clr);
		}

		final GeneralPath polyline = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		// Each Vec3[] entry contributes only its first point. The path starts at the first entry,
		// so that point is visited twice, by moveTo and then lineTo.
		Vec3[] points = m_FocusVec3Spline.get(0);
		polyline.moveTo((float)(points[0].x*p_FactorFix+p_Xoffset),(float)(points[0].y*p_FactorFix+p_Yoffset));
		for(final Vec3[] p : m_FocusVec3Spline)
		{
			x1 = (float)(p[0].x*p_FactorFix)+p_Xoffset;
			y1 = (float)(p[0].y*p_FactorFix)+p_Yoffset;
			polyline.lineTo(x1,y1);
		}
		p_Graphics.draw(polyline);
		// x2 and y2 start at -1 and hold the position of the last drawn label, which
		// paintPanoramaLabel receives with the new end point. They change only when it reports
		// that a label was painted.
		if(m_ShowNumbers && m_VisiblePanoramicCnt>1) 
		{
			if(paintPanoramaLabel(p_Graphics,m_FocusPanoramic+1,x1,y1,x2,y2,textClr))
			{
				x2 = x1;
				y2 = y1;
			}
		}

		if(m_ShowAllPanoramic && !m_FullRangePrint)
		{

			if(!white)
			{
				clr = Color.LIGHT_GRAY;
				textClr = Color.DARK_GRAY;
			}
			else if(!p_Printing) 
			{				
				clr = CubeOrientation.SECONDARY_PANORAMA;
				textClr = CubeOrientation.SECONDARY_PANORAMA;				
			}			
			ArrayList<Vec3[]> spline;
			// Curves before the focus: i runs from 1 to m_FocusPanoramic, giving list indices
			// m_FocusPanoramic-1 down to 0. Each is labelled with the 1-based number of that
			// index.
			for(int i=1;i<m_FocusPanoramic+1;i++)
			{
				int pos = m_FocusPanoramic-i;
				if(pos>-1 && pos<m_SecondaryVec3Splines.size())
				{
					spline = m_SecondaryVec3Splines.get(pos);
					if(spline != null && !spline.isEmpty()) 
					{
						points = spline.get(0);
						GeneralPath s = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
						s.moveTo((float)(points[0].x*p_FactorFix+p_Xoffset),(float)(points[0].y*p_FactorFix+p_Yoffset));
						for(final Vec3[] p : spline)
						{
							x1 = (float)(p[0].x*p_FactorFix)+p_Xoffset;
							y1 = (float)(p[0].y*p_FactorFix)+p_Yoffset;
							s.lineTo(x1,y1);
						}
						if(m_HighlightedPanorama==m_FocusPanoramic-i) 
						{
							p_Graphics.setColor(Color.WHITE);
						}
						else 
						{
							p_Graphics.setColor(clr);
						}
						p_Graphics.draw(s);
						if(m_ShowNumbers && paintPanoramaLabel(p_Graphics,m_FocusPanoramic-i+1,x1,y1,x2,y2,textClr)) 
						{
							x2 = x1;
							y2 = y1;
						}
					}
				}
			}
			// Curves after the focus: the secondary list leaves out the focused curve, so list
			// index m_FocusPanoramic+i-1 is labelled m_FocusPanoramic+i+1. With focus 2 and 5
			// visible, i = 1 and 2 read indices 2 and 3.
			final int stop = m_VisiblePanoramicCnt-m_FocusPanoramic;
			for(int i=1;i<stop;i++)
			{
				int pos = m_FocusPanoramic+i-1;
				if(pos<m_SecondaryVec3Splines.size())
				{
					spline = m_SecondaryVec3Splines.get(pos);		
					if(spline != null && !spline.isEmpty()) 
					{
						points = spline.get(0);
						GeneralPath s = new GeneralPath(GeneralPath.WIND_EVEN_ODD);

						s.moveTo((float)(points[0].x*p_FactorFix+p_Xoffset),(float)(points[0].y*p_FactorFix+p_Yoffset));
						for(final Vec3[] p : spline)
						{
							x1 = (float)(p[0].x*p_FactorFix)+p_Xoffset;
							y1 = (float)(p[0].y*p_FactorFix)+p_Yoffset;
							s.lineTo(x1,y1);
						}
						if(m_HighlightedPanorama==m_FocusPanoramic+i) 
						{
							p_Graphics.setColor(Color.WHITE);
						}
						else 
						{
							p_Graphics.setColor(clr);
						}
						p_Graphics.draw(s);
						if(m_ShowNumbers && paintPanoramaLabel(p_Graphics,m_FocusPanoramic+i+1,x1,y1,x2,y2,textClr)) 
						{
							x2 = x1;
							y2 = y1;
						}
					}
				}
			}
		}

		if(m_ShowPanContour && !m_FullRangePrint)
		{
			if(!white) 
			{
				p_Graphics.setColor(Color.LIGHT_GRAY);
			}
			else 
			{
				p_Graphics.setColor(CubeOrientation.PANORAMA_CONTOUR_TR);
			}
			p_Graphics.setStroke(new BasicStroke(1.0f));
			// The contour is closed by a last line back to its first point; m_PanContourPnts must
			// hold at least one point.
			final GeneralPath poly = new GeneralPath(GeneralPath.WIND_EVEN_ODD,m_PanContourPnts.length);
			final Point2d p2d = m_PanContourPnts[0];
			final float x = (float)(p2d.x*p_FactorFix+p_Xoffset);
			final float y = (float)(p2d.y*p_FactorFix+p_Yoffset);
			poly.moveTo(x, y);
			for(int i=1;i<m_PanContourPnts.length;i++)
			{
				final Point2d p2dTmp = m_PanContourPnts[i];
				poly.lineTo((float)(p2dTmp.x*p_FactorFix+p_Xoffset),(float)(p2dTmp.y*p_FactorFix+p_Yoffset));
			}
			poly.lineTo(x,y);
			p_Graphics.draw(poly);
		}
	}

	/**
	 * Draws the cross-section lines across the axial image. In implant-centric mode it draws an
	 * axis and its normal through the image centre. Otherwise it draws the focused section, the
	 * sections behind and ahead of it at m_SecDistance steps, and optionally the arch-mirror peak
	 * section. A section is skipped when m_coords_checked is flagged at its ordinal minus one.
	 */
	private void paintSections(Graphics2D p_Graphics,final double p_FactorFix,int p_Xoffset,int p_Yoffset,final boolean p_Printing,final boolean white,boolean[] m_coords_checked)
	{
		final Color clr = CubeOrientation.SECONDARY_SAGITTAL;
		final Color mainClr = CubeOrientation.SAGITTAL;
		final Color trassClr = CubeOrientation.TERTIARY_SAGITTAL;

		if(m_ClearView) 
		{
			return;
		}
		// Nothing is drawn when the rounded focus index is negative or past the end of m_Sections.
		if (!m_ShowSections || (m_FullRangePrint && !m_FullCrossec) || (int)(m_CurrentSection+0.5)>=m_Sections.size() || m_CurrentSection < 0) 
		{
			return;
		}

		Color preClr;
		if(!white) 
		{
			preClr = Color.WHITE;
			p_Graphics.setColor(Color.WHITE);
		}
		else 
		{
			preClr = CubeOrientation.SAGITTAL;
			p_Graphics.setColor(CubeOrientation.SAGITTAL);
		}

		p_Graphics.setStroke(new BasicStroke(1.0F));

		if(m_ImplantCentricMode) 
		{
			//axis through the image centre, oriented by the nearest cross section and the implant angle
			Vec3[] axisLine = new Vec3[3];
			double x = 0.5*m_ImageController.getSizeX();
			double y = 0.5*m_ImageController.getSizeY();	        
			double minDist = 9999999;
			Vec3[] referenceLine = null;
			if (m_Sections != null)
			{
				// Rotates the image centre into volume space and compares it in x and y only with
				// each section's first point, to find the nearest section.
				Point3d crossSectionUp = new Point3d(x,y,0.0);		
				crossSectionUp = m_Orientation.getRotationMatrix().rotatePnt(crossSectionUp);

				for (Vec3[] p : m_Sections)
				{
					double dst = RxMathTools3D.distBetweenPoints(crossSectionUp.x,crossSectionUp.y,0,p[0].x,p[0].y,0);
					if (minDist > dst)
					{
						referenceLine = p;
						minDist = dst;
					}
				}
			}

	        // The drawn direction is the centric angle minus PI/2, plus the acos of the x
	        // component of the nearest section's normalised in-plane direction. acos yields 0..PI.
	        // For example, angle PI/2 with direction (1,0) gives 0, a horizontal axis.
	        double corrFact = m_ImplantCentricAngle-Math.PI/2;
			if(referenceLine!=null)
			{
				Vec3[] unrot = m_Orientation.getRotationMatrix().unrotateVecPoint(referenceLine);
		        unrot = RxMathTools3D.convertCrossSecPointSetToUnitVec3Set(unrot,false);
		        Vec3 tmp = new Vec3(unrot[1]); tmp.z = 0.0;
				corrFact += Math.acos(tmp.normalize().x); //Normalized Direction
			}
			
	        double acs = Math.cos(corrFact);
	        double asn = Math.sin(corrFact);
						
			// axisLine holds the centre, a point one unit along the direction, and the centre
			// raised by one in z; createLine and createNormalLine receive it the way they receive
			// a section entry.
			axisLine[0] = new Vec3(x,y,0);
			axisLine[1] = new Vec3(x+acs,y+asn,0);
			axisLine[2] = new Vec3(x,y,1);


			// The third createLine argument here is the image width, whereas section lines pass a
			// line width. The normal is drawn in the implant-centric colour.
			Point[] linepoints = RxMathTools3D.createLine(axisLine, p_FactorFix, m_ImageController.getSizeX());
			Point pnt0 = linepoints[0];
			Point pnt1 = linepoints[1];
			p_Graphics.drawLine(pnt0.x+p_Xoffset,pnt0.y+p_Yoffset,pnt1.x+p_Xoffset,pnt1.y+p_Yoffset);

			p_Graphics.setColor(CubeOrientation.IMPLANT_CENTRIC_COLOR);

			linepoints = RxMathTools3D.createNormalLine(axisLine, p_FactorFix, m_ImageController.getSizeX());
			pnt0 = linepoints[0];
			pnt1 = linepoints[1];	  			  
			p_Graphics.drawLine(pnt0.x+p_Xoffset,pnt0.y+p_Yoffset,pnt1.x+p_Xoffset,pnt1.y+p_Yoffset);

			return;
		}

		//in full cross-section mode the section numbering starts from the current section
		int secShift = 1;
		if(m_FullCrossec)
		{
			// In full cross-section mode, secShift makes ordinals count from the first section.
			// For example, current 40, spacing 4 and focus 2 give 40/4 - 2 + 1 = 9, so the focused
			// section is ordinal 11; otherwise secShift 1 makes it ordinal 3.
			secShift = (int)(m_CurrentSection/m_SecDistance)-m_FocusSection+1;
		}

		double lineWidth = 0.5*m_SecWidth;
		// The focused line is full width unless every-fifth mode is on with all sections shown. In
		// that case only ordinals divisible by 5 get full width, and the others get half.
		if(!m_ShowEveryFifth || (m_FocusSection+secShift)%5==0 || !m_ShowAllSections)
		{
			lineWidth = m_SecWidth;
		}	    
		
		Point firstLabelPnt = null; 
		Point prevLabelPnt = null; 
		// highted is the index of the first grid section, found by stepping back from the current
		// one by the focus count. For example, current 40, focus 2 and spacing 4 give 32. That
		// section's label is not filtered out by every-fifth mode.
		int highted = (int)(m_CurrentSection-m_FocusSection*m_SecDistance+0.5);
		Vec3[] points;
		if (m_coords_checked == null || !m_coords_checked[m_FocusSection+secShift-1])
		{
			points = m_Sections.get((int)(m_CurrentSection+0.5));
			Point[] linepoints = RxMathTools3D.createLine(points, p_FactorFix, lineWidth);
			Point pnt0 = linepoints[0];
			Point pnt1 = linepoints[1];	     
			p_Graphics.drawLine(pnt0.x+p_Xoffset,pnt0.y+p_Yoffset,pnt1.x+p_Xoffset,pnt1.y+p_Yoffset);
			if((!m_ShowEveryFifth || (m_FocusSection+secShift)%5==0 || !m_ShowAllSections || m_CurrentSection==highted)
					&& m_ShowNumbers && paintSectionLabel(p_Graphics,
					m_OrdinalSectionLabels ? m_FocusSection+secShift : m_CurrentSection, pnt0, pnt1, null, mainClr,
					p_Printing, p_FactorFix, p_Xoffset, p_Yoffset))
			{
				firstLabelPnt = pnt0;
				prevLabelPnt = pnt0;
			}

			if(m_ShowTangentCrossSec)
			{
				p_Graphics.setColor(CubeOrientation.TANGENT_COLOR);

				linepoints = RxMathTools3D.createNormalLine(points, p_FactorFix, lineWidth);
				Point pnt2 = linepoints[0];
				Point pnt3 = linepoints[1];	  			  
				p_Graphics.drawLine(pnt2.x+p_Xoffset,pnt2.y+p_Yoffset,pnt3.x+p_Xoffset,pnt3.y+p_Yoffset);
			}
		}

		if(m_ShowAllSections && !m_ShowTangentCrossSec)
		{	    	
			Color clrBack;
			if(!white)
			{
				clrBack = Color.WHITE;
			}
			else if(!m_FullCrossec && !p_Printing) 
			{
				clrBack = CubeOrientation.SECONDARY_SAGITTAL;
			}
			else	    			
			{
				clrBack = CubeOrientation.SAGITTAL;
			}	    		
			p_Graphics.setColor(clrBack);
			int count = 1;
			//Back
			for(int i = 0; i < m_FocusSection+secShift; i++, count++)
			{
				// Back loop: i = 0 is the current section again, and larger i walk backwards. With
				// secShift 1 and focus 2, i runs 0..2 and reaches the current section minus twice
				// the spacing.
				double secn = m_CurrentSection-i*m_SecDistance;
				if(secn >= 0 && secn < m_Sections.size() && (m_coords_checked == null || !m_coords_checked[m_FocusSection-i+secShift-1]))
				{
					int secIdx = (int)(m_CurrentSection-i*m_SecDistance+0.5);
					points = m_Sections.get(secIdx);
					double width = 0.5*m_SecWidth;
					// && binds before ||, so full width applies to the first grid section outside
					// full cross-section mode, whenever every-fifth is off, and to ordinals
					// divisible by 5.
					if(m_FocusSection-i+1==1 && !m_FullCrossec || !m_ShowEveryFifth || (m_FocusSection-i+secShift)%5==0)
					{
						width = m_SecWidth;
					}
					Point[] linepoints = RxMathTools3D.createLine(points, p_FactorFix, width);
					Point pnt0 = linepoints[0];
					Point pnt1 = linepoints[1];
					// The highlighted section is white. Sections behind the grid (i > focus) take
					// the tertiary colour on screen only.
					if(secIdx==m_HighlightedSection)
					{
						p_Graphics.setColor(Color.WHITE);
					}
					else if(i>m_FocusSection && !p_Printing)
					{
						p_Graphics.setColor(trassClr);
					}
					else
					{
						p_Graphics.setColor(clrBack);
					}
					p_Graphics.drawLine(pnt0.x+p_Xoffset,pnt0.y+p_Yoffset,pnt1.x+p_Xoffset,pnt1.y+p_Yoffset);
					if((secIdx==highted && !m_FullCrossec || !m_ShowEveryFifth || (m_FocusSection-i+secShift)%5==0)
							&& m_ShowNumbers && paintSectionLabel(p_Graphics,
							m_OrdinalSectionLabels ? m_FocusSection-i+secShift : m_CurrentSection-i*m_SecDistance,
							pnt0, pnt1, prevLabelPnt, mainClr, p_Printing, p_FactorFix, p_Xoffset, p_Yoffset))
					{
						prevLabelPnt = pnt0;
						if(firstLabelPnt==null)
						{
							firstLabelPnt = pnt0;
						}
					}
				}
			}
			//Forward
			int visCount = m_VisibleSectionCnt-m_FocusSection;
			// In full cross-section mode the forward loop runs to the end of m_Sections. For
			// example, 200 sections, current 40 and spacing 4 give (int)(160/4 + 0.5) + 1 = 41 as
			// the stop; otherwise the stop is the grid count minus the focus.
			int otherCount = (int)((m_Sections.size()-m_CurrentSection)/m_SecDistance+0.5)+1;
			int stop = (m_FullCrossec)?otherCount:visCount;
			// Forward labels are spaced against the first label drawn by the focused or back pass,
			// not against the last back label.
			Point prevFwdLabelPnt = firstLabelPnt;
			count += 2;
			for(int i=1;i<stop;i++, count++)
			{
				int secIdx = (int)(m_CurrentSection+i*m_SecDistance+0.5);
				if(secIdx<m_Sections.size() && (m_coords_checked == null || !m_coords_checked[m_FocusSection+i+secShift-1]))
				{
					double width = 0.5*m_SecWidth;
					if(!m_ShowEveryFifth || (m_FocusSection+i+secShift)%5==0)
					{
						width = m_SecWidth;
					}
					Point[] linepoints = RxMathTools3D.createLine(m_Sections.get(secIdx), p_FactorFix, width);
					Point pnt2 = linepoints[0];
					Point pnt3 = linepoints[1];
					if(secIdx==m_HighlightedSection)
					{
						p_Graphics.setColor(Color.WHITE);
					}
					else if(i>=visCount && !p_Printing)
					{
						p_Graphics.setColor(trassClr);
					}
					else
					{
						p_Graphics.setColor(clrBack);
					}
					p_Graphics.drawLine(pnt2.x+p_Xoffset,pnt2.y+p_Yoffset,pnt3.x+p_Xoffset,pnt3.y+p_Yoffset);
					if((!m_ShowEveryFifth || (m_FocusSection+i+secShift)%5==0) && m_ShowNumbers
							&& paintSectionLabel(p_Graphics,
							m_OrdinalSectionLabels ? m_FocusSection+i+secShift : m_CurrentSection+i*m_SecDistance,
							pnt2, pnt3, prevFwdLabelPnt, mainClr, p_Printing, p_FactorFix, p_Xoffset, p_Yoffset))
					{
						prevFwdLabelPnt = pnt2;
					}
				}
			}
		}


		if (m_ArchMirrorModeOn)
		{
			// m_CrossSectionPeak is rounded and used directly as an index, so it must lie within
			// m_Sections while arch-mirror mode is on.
			Point[] linepoints = RxMathTools3D.createLine(m_Sections.get((int)(m_CrossSectionPeak+0.5)), p_FactorFix, m_SecWidth);
            Point pnt2 = linepoints[0];
            Point pnt3 = linepoints[1];
            p_Graphics.setColor(new Color(204,0,204));
            p_Graphics.drawLine(pnt2.x+p_Xoffset,pnt2.y+p_Yoffset,pnt3.x+p_Xoffset,pnt3.y+p_Yoffset);
		}
	}

	/**
	 * Places a section label on the line through the two end points, sliding it along the line to
	 * stay 5 pixels from the left and inside the other edges. It draws the label in red only when
	 * it is far enough from the previous label. Returns whether it drew; callers use that to
	 * update their previous-label point. p_Pnt0 is changed in place, and on screen p_Pnt1 is too.
	 */
	private boolean paintSectionLabel(Graphics2D p_Graphics,double p_Section,Point p_Pnt0,Point p_Pnt1,Point p_PrevPnt0,final Color p_Clr,boolean p_Printing,final double p_FactorFix,int p_Xoffset,int p_Yoffset)
	{		
		String text = ""+(int)p_Section;
		if(!m_OrdinalSectionLabels)
		{
			// Millimetre labels are the section value times m_PixelSize_mm, so 80 at 0.25 reads
			// 20. Whole-millimetre spacing in full cross-section mode drops the decimal.
			double size = m_PixelSize_mm*p_Section;
			if((m_SecDistance_mm%1==0) && (this.m_FullCrossec))
			{
				text = ""+m_ValueFormatNoDes.format(size);
			}
			else 
			{
				text = ""+m_ValueFormatOneDes.format(size);
			}
		}
		double k = (p_Pnt0.y-p_Pnt1.y)/((double)(p_Pnt0.x-p_Pnt1.x));
		double b = -k*p_Pnt0.x+p_Pnt0.y;
		final Rectangle2D rect = p_Graphics.getFontMetrics().getStringBounds(text,p_Graphics);
		final int xDist = (int)((rect.getWidth()+4)/2+0.5);
		final int yDist = (int)((rect.getHeight()+4)/2+0.5);
		double maxx = m_Painter.getWidth();
		double maxy = m_Painter.getHeight();
		if(p_Printing)
		{
			maxx = m_Width*p_FactorFix;
			maxy = m_Height*p_FactorFix;
		}
		else 
		{
			// On screen, the end points are first shifted into painter coordinates and the line is
			// recomputed. When printing, the bounds are the scaled image size and the offset is
			// added only when drawing.
			p_Pnt0.x+=p_Xoffset;
			p_Pnt0.y+=p_Yoffset;
			p_Pnt1.x+=p_Xoffset;
			p_Pnt1.y+=p_Yoffset;
			k = (p_Pnt0.y-p_Pnt1.y)/((double)(p_Pnt0.x-p_Pnt1.x));
			b = -k*p_Pnt0.x+p_Pnt0.y;
		}
		// Clamping example: text 20 wide gives xDist 12, so a point at x 10 moves to 17 and its y
		// follows the line.
		if(p_Pnt0.x-xDist<5) 
		{
			p_Pnt0.x=xDist+5;
			p_Pnt0.y = (int)(k*p_Pnt0.x+b);
		}
		if(p_Pnt0.x+xDist>maxx) 
		{
			p_Pnt0.x=(int)(maxx-xDist);
			p_Pnt0.y = (int)(k*p_Pnt0.x+b);
		}
		if(p_Pnt0.y-yDist<0) 
		{
			p_Pnt0.y=yDist;
			p_Pnt0.x = (int)((p_Pnt0.y-b)/k);	
		}
		if(p_Pnt0.y+yDist>maxy) 
		{
			p_Pnt0.y=(int)(maxy-yDist);
			p_Pnt0.x = (int)((p_Pnt0.y-b)/k);					
		} 

		boolean stop = false;

		// With ordinal labels, one visible section and no full cross-section, nothing is drawn.
		// Otherwise the first label is drawn, and later ones need more than 10 pixels from the
		// previous label for ordinal labels or more than 19 pixels for millimetre labels.
		if(m_OrdinalSectionLabels && m_VisibleSectionCnt==1 && !m_FullCrossec) 
		{
			stop = false;
		}
		else 
		{ 
			if(p_PrevPnt0==null)
			{
				stop = true;
			}
			else 
			{
				double dist = p_Pnt0.distance(p_PrevPnt0);
				if(m_OrdinalSectionLabels && dist>10)
				{
					stop = true;
				}
				else if(dist>19)
				{
					stop = true;
				}
			}
		}
		if(stop) 
		{		
			if(!p_Printing)
			{	    			
				// rect.getY() is negative for string bounds, so subtracting it moves y down by the
				// text's ascent.
				CubeOrientation.paintOrdinalText(p_Graphics,text,p_Pnt0.x-xDist,p_Pnt0.y-yDist-(int)rect.getY(), Color.RED);
			}
			else
			{
				CubeOrientation.paintOrdinalText(p_Graphics,text,p_Pnt0.x-xDist+p_Xoffset,p_Pnt0.y-yDist-(int)rect.getY()+p_Yoffset, Color.RED);
			} 
		}
		return stop;
	}

	/**
	 * Renders nerves, implants, surface overlays and annotations into a new ARGB image the size of
	 * the scaled slice and draws it at the offset. Unless in implant-centric mode, overlays are
	 * then painted, clipped to that rectangle. When printing, m_ScaleFactor is swapped for
	 * m_PrintScale so every painter below uses it, and it is restored at the end.
	 */
	public void paintAccessories(Graphics2D p_Graphics,int p_Xoffset,int p_Yoffset,final boolean p_Printing,final boolean white)
	{
		double z = m_ScaleFactor;
		if(p_Printing) 
		{
			m_ScaleFactor = m_PrintScale;
		}		
		if(!m_ClearView && m_ScaleFactor>0)
		{
			// The image size is the slice size scaled and rounded, so 512 at 1.13 gives 579.
			final int w = (int)(m_Width*m_ScaleFactor+0.5);
			final int h = (int)(m_Height*m_ScaleFactor+0.5);
			// m_PlanImage is created anew on each call that paints, and the paint methods below
			// draw into it rather than into p_Graphics.
			m_PlanImage = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
			if(m_ShowNerves)
			{
				paintNerves(p_Printing,white);
			}
			if(!m_ClearView)
			{
				if(m_ShowImplants)
				{	    		
					paintImplants(p_Printing,white);
				}
				paintSurfaceOverlays(p_Printing,white);
				if(m_ShowAnnotations)
				{
					paintAnnotations(p_Printing,white);		
				}
				p_Graphics.drawImage(m_PlanImage,p_Xoffset,p_Yoffset,m_PlanImage.getWidth(),m_PlanImage.getHeight(),null);			
				
				//Overlays are not painted in implant-centric mode
				if(m_ImplantCentricMode!=true)
				{
					//Store Clip
				   Shape origClip = p_Graphics.getClip();
				   
				   //Set Clip
				   p_Graphics.setClip(p_Xoffset, p_Yoffset, w, h);
				   
				   paintOverlays(p_Graphics,p_Xoffset,p_Yoffset,m_CubeContainer,m_Orientation,m_ScaleFactor,m_PixelSize_mm,m_Dir,m_Slice,m_Depth,m_WDir,m_HDir,m_coords_checked, white);				           
		           
				   //Restore Clip
				   p_Graphics.setClip(origClip);
				}
			}
		}
		if(p_Printing) 
		{
			m_ScaleFactor = z;
		}
	}

	/**
	 * Draws lengths, angles, texts and 2D ROIs into m_PlanImage at the current scale; ROIs also
	 * receive the width and height directions. m_PlanImage must exist first, as paintAccessories
	 * ensures.
	 */
	protected void paintAnnotations(final boolean p_Printing,final boolean white)
	{
		for(int i=0;i<m_Lengths.size();i++)
		{
			m_Lengths.get(i).drawOnImage(m_PlanImage,p_Printing,m_ScaleFactor,white,false);
		}
		for(int i=0;i<m_Angles.size();i++)
		{
			m_Angles.get(i).drawOnImage(m_PlanImage,p_Printing,m_ScaleFactor,white,false);
		}
		for(int i=0;i<m_Texts.size();i++)
		{
			m_Texts.get(i).drawOnImage(m_PlanImage,p_Printing,m_ScaleFactor,white,false);
		}
		for(int i=0;i<m_2DROIs.size();i++)
		{
			m_2DROIs.get(i).drawOnImage(m_PlanImage,m_WDir,m_HDir,p_Printing,m_ScaleFactor,white,false);
		}
	}
	
	/**
	 * Draws each nerve projection into m_PlanImage with the shiny style, passing the drag flag and
	 * the current scale.
	 */
	public void paintNerves(boolean p_Printing,final boolean white)
	{
		if(m_N2d != null)
		{
			for(int i=0;i<m_N2d.size();i++)
			{
				m_N2d.get(i).drawOnImageShiny(m_PlanImage,m_Drag,p_Printing,white,m_ScaleFactor);
			}
		}
	}
	
	/**
	 * Draws each implant projection with the last flag true. Surface projections below pass false
	 * and skip any that are not visible.
	 */
	public void paintImplants(boolean p_Printing,boolean white)
	{		
		if(m_I2d != null)
		{
			for(int i=0;i<m_I2d.size();i++)
			{
				m_I2d.get(i).drawOnImage(m_PlanImage,p_Printing,white,m_ScaleFactor,0,0,true);
			}
		}
	}
	
	public void paintSurfaceOverlays(boolean p_Printing,boolean white)
	{
		if(m_SI2d!=null) 
		{
			for(int i=0;i<m_SI2d.size();i++)
			{
				Implant2D imp = m_SI2d.get(i);
				if(imp.isVisible())
				{
					imp.drawOnImage(m_PlanImage,p_Printing,white,m_ScaleFactor,0,0,false);
				}
			}
		}
	}

	/**
	 * Turns an image-pixel point into a point on the current slice without applying the
	 * orientation rotation that handleMouseMove uses. Callers pass a point that is already divided
	 * by the scale.
	 */
	protected Point3d convertTo3D(final Point p_Pnt)
	{
		Point3d pnt = new Point3d();
		pnt.x = (double)p_Pnt.x;
		pnt.y = (double)p_Pnt.y;
		pnt.z = (double)m_Slice;
		return pnt;
	}
}
