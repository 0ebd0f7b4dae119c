/*
 * Turns mouse input on a Swing component into edits of a point-based control. Pressing grabs
 * either a control point under the cursor (drag type 1) or the shape itself (drag type 2).
 * Dragging then moves that point or shifts the whole control by the step since the last event. A
 * press must come before a drag, because it sets the state the drag reads, and release clears that
 * state. draw() paints the control points, and the scale methods recompute hit and dot radii from
 * default sizes, model scale, initial scale, view scale and caliber.
 */
package renvitec.smiledesign.controllers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;

public class ControlWithPointsController implements IController {
	private static final boolean DEBUG = false;
	private AbstractControlWithPoints _marionette;
	private Component _component;
	/**
	 * Copy of the grabbed position, or null when the last press hit nothing; mouseDragged does
	 * nothing while it is null.
	 */
	private Point2D _attachedpoint = null;
	/**
	 * Current and previous cursor positions of a drag; a body drag moves the control by their
	 * difference, so the previous point must advance after every move.
	 */
	private Point2D _draggingPoint = new Point2D.Double(0,0);
	private Point2D _dragPrevPoint = new Point2D.Double(0,0);
	private Point2D _attachedpointRef = null;
	/**
	 * Index of the grabbed control point, or -1 when the press hit the body or nothing.
	 */
	private int _attachedPointIndex = -1;
	private Point _lastMousePoint;
	/**
	 * 0 means nothing grabbed, 1 a control point, 2 the whole control; it picks both the drag
	 * behaviour and the draw style.
	 */
	private int m_DragType=0;
	private Point2D _dragStartPoint = null;
	/**
	 * Unscaled dot radii; updateScale derives DOT_SIZE and DOT_SIZE2 from them, so writes to those
	 * public fields last only until the next scale update.
	 */
	static final double DOT_SIZE_DEF = 2;
	static final double DOT_SIZE_DEF2 = 4;
	public double DOT_SIZE = DOT_SIZE_DEF;
	public double DOT_SIZE2 = DOT_SIZE_DEF2;
	public Color DOT_COLOR =  Color.BLUE;
	public Color DOT_COLOR2 =  Color.BLUE.brighter();
	private Point2D _colorPoint = null;
	private double m_Scale=1;
	private double m_ScaleCoef = 1;
	private double m_ViewScale = 1;
	/**
	 * Default caliber used in the view-calibrated dot size; setCaliber replaces it.
	 */
	private double m_Caliber = 0.17142857142857143;
	private double m_DotSizeScale = 1;
	private boolean m_Modified;
	private double m_InitScale = 1;
		
	/**
	 * Reads the control's initial scale but attaches no listeners; register() adds them.
	 */
	public ControlWithPointsController(Component aComponent,AbstractControlWithPoints aSmileControl) {
		super();
		
		_component = aComponent;
		_marionette = aSmileControl;
		if (_component != null) {
		}
		if (_marionette != null) {
		   m_InitScale = _marionette.getInitScale();
		}
	}
	
	/**
	 * Casts the control, hands it the component and attaches this controller as mouse and motion
	 * listener right away.
	 */
	public ControlWithPointsController(Component aComponent,IControl aSmileControl) {
		super();
		
		_component = aComponent;
		_marionette = (AbstractControlWithPoints)aSmileControl;
		_marionette.setComponent(_component);
		if (_component != null) {
			_component.addMouseListener(this);
			_component.addMouseMotionListener(this);
		}
	}		
	@Override
	public void setModified() {
		m_Modified = true;
	}
	@Override
	public void clearModified() {
		m_Modified = false;
	}
	@Override
	public boolean isModified() {
		return m_Modified;
	}
	/**
	 * Detaches from the component and the control and deselects the control; afterwards the drag,
	 * press and draw paths stop at their null checks.
	 */
	@Override
	public void unregister() {
		debug("Unregister");
		if (_component != null) {
			_component.removeMouseListener(this);
			_component.removeMouseMotionListener(this);
		}
		if (_marionette != null) {
			_marionette.setContoller(null);
			_marionette.setSelected(false);
		}
		_marionette = null;
		_component = null;
	}
	/**
	 * Listeners are removed from the previous component before being added to the new one, so
	 * registering the same component again does not add them twice; null leaves the controller
	 * detached.
	 */
	@Override
	public void register(Component aComponent) {
		debug("register");
		if (_component != null) {
			_component.removeMouseListener(this);
			_component.removeMouseMotionListener(this);
		}
		_component = aComponent;
		if (_component != null) {
			_component.addMouseListener(this);
			_component.addMouseMotionListener(this);		
		}
	}	
	@Override
	public void mouseDragged(MouseEvent e){
		if (_marionette == null || _component == null)
			return;		
		if (_marionette.isLocked())
		   return;
		
		double lDiffX=0,lDiffY=0;
		
		// Without a prior press _lastMousePoint is null and the drag is ignored.
		if (_attachedpoint != null && _lastMousePoint != null)
		{
			_draggingPoint = new Point2D.Double(e.getPoint().x, e.getPoint().y);
			
			// The difference is taken against the grab position, so a cursor exactly on it moves
			// nothing.
			lDiffX=e.getPoint().getX()-_attachedpoint.getX();
			lDiffY=e.getPoint().getY()-_attachedpoint.getY();
			if (lDiffX != 0 || lDiffY != 0) {
				// A point drag moves the point to the absolute cursor position, while a body drag
				// uses the relative step. Example: previous (10,10) and cursor (13,8) give
				// move(3,-2), and then previous becomes (13,8).
				if(m_DragType==1 && _attachedPointIndex>-1) {
					moveAttachedPoint(new Point2D.Double(e.getPoint().getX(),e.getPoint().getY()));
					_dragPrevPoint = new Point2D.Double(e.getPoint().x, e.getPoint().y);
				} else if(m_DragType == 2 || _attachedPointIndex==-1) {// not point
					double dx = _draggingPoint.getX() - _dragPrevPoint.getX();
					double dy = _draggingPoint.getY() - _dragPrevPoint.getY();
					   _marionette.move(dx, dy);
					   componentRepaint();
					   _dragPrevPoint = new Point2D.Double(e.getPoint().x, e.getPoint().y);
				}
			}										
		}	    					
	}
	@Override
	public void mouseMoved(MouseEvent e){
		;
	}
	public void debug(String aStr) {
		if (DEBUG)
			System.out.println(aStr);
	}
	/**
	 * With two or more clicks, a control point within DOT_SIZE is removed; otherwise a point is
	 * added only when the click lies within DOT_SIZE of the outline. A single right click only
	 * triggers a repaint.
	 */
	@Override
	public void mouseClicked(MouseEvent e){
	   
		if (_marionette.isLocked())
			return;
		if (e.getClickCount() == 1 && SwingUtilities.isRightMouseButton(e)) {
		} else if (e.getClickCount() > 1)
		{
			Point2D.Double p = new java.awt.geom.Point2D.Double(e.getX(),e.getY());
			int lPtIdx = _marionette.getPointIndex(p,DOT_SIZE);
			if (lPtIdx > -1) 
			{
				_marionette.removePoint(lPtIdx);
			} else 
			{
				boolean lIntersects = false;
				// The shape is cast to Path2D.Double, so the control must return that type here.
				Path2D.Double lPath = (Path2D.Double)_marionette.getShape();
				if (_marionette.intersects(lPath,p,DOT_SIZE))
					lIntersects = true;

				if (lIntersects) 
				{
					_marionette.addPoint(p);
				}				
			}
		}
		componentRepaint();		    									
	}
	private void componentRepaint()
	{
		if (_component != null)
			_component.repaint();
	}
	@Override
	public void mouseEntered(MouseEvent arg0){
	    ;
	}
	@Override
	public void mouseExited(MouseEvent arg0){
	}

	@Override
	public void mousePressed(MouseEvent e){
		if (_marionette == null || _component == null)
			return;		
		if (_marionette.isLocked())
		   return;
		
		
		// Both drag positions are set to the cursor before hit testing, because
		// updateAttachedPoint copies _draggingPoint as the grab position on a body hit.
		_lastMousePoint = e.getPoint();
		_dragStartPoint = null;
		_draggingPoint = new Point2D.Double(e.getPoint().x, e.getPoint().y);
		_dragPrevPoint = new Point2D.Double(e.getPoint().x, e.getPoint().y);
		updateAttachedPoint(e.getPoint());
		// Any other press moves the drag positions onto the grabbed point, so the first drag step
		// is measured from it.
		if (e.getClickCount() == 1 && SwingUtilities.isRightMouseButton(e)) {
			// a single right click does not start a drag
		} else {
			if (_attachedpoint != null) {
				_dragStartPoint = new Point2D.Double(_attachedpoint.getX(),_attachedpoint.getY());
				_dragPrevPoint.setLocation(_attachedpoint);
				_draggingPoint.setLocation(_attachedpoint);				
			} else {
				debug("no _attachedpoint");			
			}			
		}
		if (_marionette.isSelected()) {			
            debug("Selected");									
		} else {	            
            debug("Deselected");									
		}
		componentRepaint();
	}

	@Override
	public void mouseReleased(MouseEvent e){
		if (_marionette.isLocked()) {
			return;			
		}
		
		// State is cleared even with no control or component attached; a later drag does nothing
		// until the next press, and drag type 0 restores the default draw style.
		_lastMousePoint = null;
		_dragStartPoint = null;
		_draggingPoint = null;
		_dragPrevPoint = null;
		_attachedpointRef = null;
		m_DragType=0;
		if (_marionette == null || _component == null)
			return;
		componentRepaint();
	}	
	/**
	 * Storing aScale as the view scale recomputes the dot sizes before painting. Type 2 draws
	 * every point at the selected size in DOT_COLOR; other types pass _draggingPoint along with
	 * both colors and sizes.
	 */
	@Override
	public void draw(Graphics2D aG,Rectangle aRect,double aScale) {		
		if (_marionette == null || _component == null)
			return;
		if (!_marionette.isVisible())
			return;

		setViewScale(aScale);
		Point2D[] lDestPoints = _marionette.getControlPoints();		
		
		if (lDestPoints == null || lDestPoints.length <= 0)
			return;

		if (m_DragType==1)
		{
			aG.setColor(Color.blue);
			AbstractControlWithPoints.drawControlPoints(aG,lDestPoints,_draggingPoint,DOT_COLOR,DOT_SIZE,DOT_COLOR2,DOT_SIZE2);
		}
		else if (m_DragType==2)
		{
			aG.setColor(Color.blue);
			AbstractControlWithPoints.drawControlPoints(aG,lDestPoints,DOT_COLOR,DOT_SIZE2);			
		}			
		else {
			AbstractControlWithPoints.drawControlPoints(aG,lDestPoints,_draggingPoint,DOT_COLOR,DOT_SIZE,DOT_COLOR2,DOT_SIZE2);
		}
	}
	/**
	 * Moves the point at _attachedPointIndex to the absolute position; it does nothing when no
	 * point is grabbed.
	 */
	public void moveAttachedPoint(Point2D aPoint) {
		   if (_attachedpoint == null)		
		   {
			   return;
		   }

			   _marionette.movePoint(_attachedPointIndex,aPoint.getX(),aPoint.getY());
			   debug("moveAttachedPoint(): "+aPoint.getX()+","+aPoint.getY());
		   componentRepaint();
	}
	/**
	 * A hit comes from the control's own test or from a control point within DOT_SIZE; a miss
	 * clears the grab and deselects. On a hit, a point index copies that point and keeps a
	 * reference to the array element (type 1), while a body hit uses the current drag position
	 * (type 2).
	 */
	public void updateAttachedPoint(Point aMousePoint) {
		boolean lHit = _marionette.isHitted(new Point2D.Double(aMousePoint.x, aMousePoint.y));
		boolean lControlPoint = false;
		if (lHit) {
			lControlPoint = true;
		} else {
			lControlPoint = isHittedControlPoint(new Point2D.Double(aMousePoint.x, aMousePoint.y));
		}
			
		if (!lHit && !lControlPoint) {
			debug("NO HIT");				
			_attachedpoint = null;
			_attachedPointIndex = -1;
			_attachedpointRef = null;
			m_DragType = 0;				
			_marionette.setSelected(false);						
		} else {
			m_DragType = 0;				
			_attachedPointIndex = _marionette.getPointIndex(aMousePoint,DOT_SIZE);
			
	        _attachedpoint = new java.awt.geom.Point2D.Double();
			if (_attachedPointIndex > -1) { //Control Points
                  Point2D[] lPoints = _marionette.getControlPoints();
    				// If the index is past the array end, the grab stays at (0,0) with type 0, so
    				// a drag moves neither a point nor the body.
    				if (lPoints != null && lPoints.length > _attachedPointIndex) {
    	            _attachedpoint.setLocation(lPoints[_attachedPointIndex]);
    				_attachedpointRef = lPoints[_attachedPointIndex];
    				m_DragType=1;	                    
                        debug(" updateAttachedPoint : 1 ");
    				}
		    } else //dont hit to any control point
		    {	          
		        debug(" updateAttachedPoint : 2 ");				
				_attachedpoint.setLocation(_draggingPoint);
				_attachedpointRef = _attachedpoint;			    
        		m_DragType=2;
		    }  		
			_colorPoint = new Point2D.Double(_attachedpoint.getX(),_attachedpoint.getY());
			debug("attachedPoint: index:"+_attachedPointIndex);			
			_marionette.setSelected(true);
		}
		if (_component != null)
			componentRepaint();
	}
	public void setDotSize(double aDefaultSize,double aSelectedSize) {
		DOT_SIZE = aDefaultSize;
		DOT_SIZE2 = aSelectedSize;
	}
	public void setDotColor(Color aDefaultColor,Color aSelectedColor) {
		DOT_COLOR = aDefaultColor;
		DOT_COLOR2 = aSelectedColor;
	}	
	/**
	 * Checks the control's extended hit test first, then any control point strictly closer than
	 * DOT_SIZE.
	 */
	@Override
	public boolean isHitted(Point2D aPoint) {
	   if (_marionette.isHittedExtended(aPoint))
	       return true;
		Point2D[] lPoints = _marionette.getControlPoints();
		if (lPoints != null) {
			for (Point2D p : lPoints) {
				if (p.distance(aPoint) < DOT_SIZE) return true;
			}
		}
		return false;
	}
	/**
	 * The same point test without the extended shape test, used when the control's own hit test
	 * misses.
	 */
	public boolean isHittedControlPoint(Point2D aPoint) {
		Point2D[] lPoints = _marionette.getControlPoints();
		if (lPoints != null) {
			for (Point2D p : lPoints) {
				if (p.distance(aPoint) < DOT_SIZE) return true;
			}
		}
		return false;
	}		
	/**
	 * Sets an absolute scale and resets the accumulated coefficient; unlike scale(), it leaves the
	 * control's geometry unchanged.
	 */
	public void setScale(double value) {
		m_ScaleCoef = 1;
		m_Scale = value;
		updateScale();
	}
	/**
	 * Multiplies the scale and rescales the control. Example: starting at 1, two calls of scale(2)
	 * give m_Scale 4 and scale the control by 2 twice.
	 */
	public void scale(double value) {
		m_ScaleCoef *= value;
		m_Scale *= value;
		updateScale();
		_marionette.scale(value);	
		_marionette.updatePoints();
		componentRepaint();
	}
	@Override
	public void setViewScale(double value) {
		m_ViewScale = value;
		updateScale();		
	}
	public void setDotScale(double value) {
		m_DotSizeScale = value;
	}
	/**
	 * Each dot radius is first sized from its default times the dot scale, model scale and initial
	 * scale, then calibrated by view scale and caliber, after which the control updates its own
	 * scale. Without a control the sizes keep their previous values.
	 */
	public void updateScale() {
	   if (_marionette !=  null) {
	      m_InitScale = _marionette.getInitScale();
   		  double scale1 = AbstractControlWithPoints.getScaleFactor(DOT_SIZE_DEF*m_DotSizeScale,m_Scale,m_InitScale);
   		  double scale2 = AbstractControlWithPoints.getScaleFactor(DOT_SIZE_DEF2*m_DotSizeScale,m_Scale,m_InitScale);
   		  DOT_SIZE = AbstractControlWithPoints.getViewCalibratedScaleFactor(scale1,m_ViewScale,m_Caliber);
   		  DOT_SIZE2 = AbstractControlWithPoints.getViewCalibratedScaleFactor(scale2,m_ViewScale,m_Caliber);
   		  _marionette.updateScale();
	   }
	}
	/**
	 * The caliber is forwarded to the control, then the dot sizes are recomputed with the new
	 * value.
	 */
	public void setCaliber(double value) {
		m_Caliber = value;
		if (_marionette != null)
			_marionette.setCaliber(value);
		updateScale();
	}	
}
