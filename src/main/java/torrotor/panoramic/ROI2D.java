package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import belsatec.res.ResBase;

import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;

import sellemex.tools.PointProjection;

/** Class implements Region of interest
 * ROI can be of type rectangle and ellipse
 */

public class ROI2D extends Length2D {
	/** The label */
	private Label2D m_Label;
	/** The region of interest */
	private RectangularShape m_ROI;
	/** Type ROI2D (7 rectangle, 8 ellipse) */
	protected int m_Type;
	/** Scaling transformation */
	private AffineTransform m_ScaleTrans = new AffineTransform();
	/** Number format */
	protected DecimalFormat m_ValueFormat;
	/** Mean */
	protected double m_Mean;
	/** Standard deviation */
	protected double m_Std;
	/** Minimal value*/
	protected int m_Min;
	/** Maximal value*/
	protected int m_Max;
	/** True to print statistics */
	protected boolean m_PrintStats = false;
	/** Area string */
	protected String m_StrArea;
	/** W and H string */
	protected String m_StrWH;
	/** Range string */
	protected String m_StrRange;
	/** String with mean value */
	protected String m_StrMean;
	/** String with standard deviation */
	protected String m_StrStd;
	/** String with longest text */
	protected String m_StrLongest;
	/** Label shift in X dimension */
	private double m_LabelShiftX = 0.0;

	/** Constructor - creates ROI2D object */
	public ROI2D(Stroke stroke, Color color, boolean colorBar, double pixSize, String moduleKey, int type) {
		super(stroke,color,colorBar, pixSize, moduleKey);
		m_ValueFormat = new DecimalFormat("0.00");
		m_Type = type;
	}
	
	/** Adds control point
	 * @param gpnt new control point (screen coordinates)
	 * @param xs x dimension scale
	 * @param ys y dimension scale
	 */
	@Override
	public void addPoint(Point gpnt, int xs, int ys) {
		int x = gpnt.x;
		int y = gpnt.y;
		if(xs < 0) {
			x = m_XSize-x;
		}
		if(ys < 0) {
			y = m_YSize-y;
		}
		if(!pointInLimits(x, y)) return;
		PointProjection pp;
		PointProjection ppp;
		double w, h;
		double nx, ny;
		// The first click only anchors point 0 and creates the label. The shape, the other three
		// corners and m_Done come from the second point.
		if(m_First) {
			pp = new PointProjection(0, 10, PointProjection.RECTANGLE,10);
			pp.set(x, y);
			pp.setVisible(true);
			m_CtrlPoints.add(pp);
			m_Label = new Label2D(Label2D.TEXT, 1, m_ModuleKey);
			m_Label.setPoint1(pp);
		}
		else {
			PointProjection pv, pw;
			ppp = m_CtrlPoints.firstElement();
			// The second point completes the ROI only if it lies at least 4 pixels from the anchor
			// in both axes. Otherwise it is dropped and the next point is tried again as the
			// second point.
			if(m_CtrlPoints.size() == 1) {
				pp = new PointProjection(2, 10, PointProjection.RECTANGLE,10);
				// last point
				pp.set(x, y);
				pp.setVisible(true);
				w = Math.abs(x-ppp.m_X);
				h = Math.abs(y-ppp.m_Y);

				// On this early return no corner is added, so the size stays 1 and the next call
				// retries the second point.
				if(w < 4.0 || h < 4.0) return;
				pv = new PointProjection(1, 10, PointProjection.RECTANGLE,10);
				pv.setVisible(true);
				// The list order is fixed as 0 top-left, 1 top-right, 2 bottom-right, 3
				// bottom-left after the set calls below. move(), getMinPoints() and the drawing
				// code index corners by this order.
				m_CtrlPoints.add(pv);
				m_CtrlPoints.add(pp);
				pw = new PointProjection(3, 10, PointProjection.RECTANGLE,10);
				pw.setVisible(true);
				m_CtrlPoints.add(pw);
				nx = Math.min(ppp.m_X, pp.m_X);
				ny = Math.min(ppp.m_Y, pp.m_Y);
				m_Done = true;
			}
			else {
				pv = m_CtrlPoints.get(1);
				pp = m_CtrlPoints.get(2);
				pw = m_CtrlPoints.get(3);
				// With a flipped axis the dragged point is mirrored, so the kept edge is the old
				// far corner pp rather than the anchor.
				if(xs > 0) {
					nx = Math.min(ppp.m_X, x);
					w = Math.abs(x-nx);
				}
				else {
					nx = x;
					w = pp.m_X-x;
				}
				if(ys > 0) {
					ny = Math.min(ppp.m_Y, y);
					h = Math.abs(y-ny);
				}
				else {
					ny = y;
					h = pp.m_Y-y;
				}
				if(w < 4.0) w = 4.0;
				if(h < 4.0) h = 4.0;
			}
			if(m_Type == SQUARE_ROI) {
				if(m_ROI == null) {
					m_ROI = new Rectangle2D.Double(nx, ny, w, h);
				}
				else {
					m_ROI.setFrame(nx, ny, w, h);
				}
			}
			else {
				if(m_ROI == null) {
					m_ROI = new Ellipse2D.Double(nx, ny, w, h);
				}
				else {
					m_ROI.setFrame(nx, ny, w, h);
				}
			}
			// All four corners are rewritten from the normalized frame, so point 0 is always the
			// top-left even when the drag went up or left of the anchor.
			ppp.set(nx, ny);
			pv.set(nx+w, ny);
			pp.set(nx+w, ny+h);
			pw.set(nx, ny+h);
			m_Label.setPoint1(ppp);
			updateLabel();
		}
		// Limits are widened with the mirrored point when an axis is flipped, not with the raw
		// screen point.
		updateLimits(x, y);
	}

	/** Adds control point
	 * @param pnt2D new control point (image coordinates)
	 */
	@Override
	public void addPoint(Point pnt2D) {
		addPoint(pnt2D.x, pnt2D.y);
	}

	/** Adds control point
	 * @param ex x coordinate
	 * @param ey y coordinate
	 */
	public void addPoint(double ex, double ey) {
		if(!pointInLimits(ex, ey)) return;
		PointProjection pp;
		PointProjection ppp;
		double w, h;
		double nx, ny;

		if (m_First) {
			pp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
			pp.set(ex, ey);
			pp.setVisible(true);
			m_CtrlPoints.add(pp);
			m_Label = new Label2D(Label2D.TEXT, 1, m_ModuleKey);
			m_Label.setPoint1(pp);
		}
		else {
			PointProjection pv, pw;
			ppp = m_CtrlPoints.firstElement();
			if (m_CtrlPoints.size() == 1) {
				pp = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);
				// last point
				pp.set(ex, ey);
				pp.setVisible(true);
				w = Math.abs(ex - ppp.m_X);
				h = Math.abs(ey - ppp.m_Y);

				if (w < 4.0 || h < 4.0) return;
				pv = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);
				pv.setVisible(true);
				m_CtrlPoints.add(pv);
				m_CtrlPoints.add(pp);
				pw = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);
				pw.setVisible(true);
				m_CtrlPoints.add(pw);
				nx = Math.min(ppp.m_X, pp.m_X);
				ny = Math.min(ppp.m_Y, pp.m_Y);
				m_Done = true;
			}
			else {
				pv = m_CtrlPoints.get(1);
				pp = m_CtrlPoints.get(2);
				pw = m_CtrlPoints.get(3);
				// Unlike the flip-aware overload, the anchor is always point 0, so dragging up or
				// left of it moves the anchor to the new minimum.
				nx = Math.min(ppp.m_X, ex);
				w = Math.abs(ex - nx);
				ny = Math.min(ppp.m_Y, ey);
				h = Math.abs(ey - ny);

				if (w < 4.0) w = 4.0;
				if (h < 4.0) h = 4.0;
			}
			if (m_Type == SQUARE_ROI) {
				if (m_ROI == null) {
					m_ROI = new Rectangle2D.Double(nx, ny, w, h);
				}
				else {
					m_ROI.setFrame(nx, ny, w, h);
				}
			}
			else {
				if(m_ROI == null) {
					m_ROI = new Ellipse2D.Double(nx, ny, w, h);
				}
				else {
					m_ROI.setFrame(nx, ny, w, h);
				}
			}
			ppp.set(nx, ny);
			pv.set(nx + w, ny);
			pp.set(nx + w, ny + h);
			pw.set(nx, ny + h);
			m_Label.setPoint1(ppp);
			updateLabel();
		}
		// Rounds to the nearest pixel before updating the integer bounds. For example, 10.5
		// becomes 11.
		updateLimits((int)(ex + 0.5), (int)(ey + 0.5));
	}
	
	/** Adds control point
	 * @param eux x coordinate
	 * @param euy y coordinate
	 * @param lab label - may be null 
	 */
	@Override
	public void addPoint(double eux, double euy, Label2D lab) {
		// Unlike the other overloads, no limit check is made here, so a point outside the image is
		// still accepted.
		double ex = eux;
		double ey = euy;
		PointProjection pp;
		PointProjection ppp;
		double w, h;
		double nx, ny;
		if(m_First) {
			pp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
			pp.set(ex, ey);
			pp.setVisible(true);
			m_CtrlPoints.add(pp);
			// A given label is reused as is, so its existing state is kept.
			if(lab != null) {
				m_Label = lab;		
			}
			else {
				m_Label = new Label2D(Label2D.TEXT, 1, m_ModuleKey);
			}
			m_Label.setPoint1(pp);
		}
		else {
			PointProjection pv, pw;
			ppp = m_CtrlPoints.firstElement();
			if(m_CtrlPoints.size() == 1) {
				pp = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);
				// last point
				pp.set(ex, ey);
				pp.setVisible(true);
				w = Math.abs(ex-ppp.m_X);
				h = Math.abs(ey-ppp.m_Y);
				if(w < 4.0 || h < 4.0) return;
				pv = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);
				pv.setVisible(true);
				m_CtrlPoints.add(pv);
				m_CtrlPoints.add(pp);
				pw = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);
				pw.setVisible(true);
				m_CtrlPoints.add(pw);
				nx = Math.min(ppp.m_X, pp.m_X);
				ny = Math.min(ppp.m_Y, pp.m_Y);
				m_Done = true;
			}
			else {
				pv = m_CtrlPoints.get(1);
				pp = m_CtrlPoints.get(2);
				pw = m_CtrlPoints.get(3);
				nx = Math.min(ppp.m_X, ex);
				w = Math.abs(ex-nx);
				ny = Math.min(ppp.m_Y, ey);
				h = Math.abs(ey-ny);
				if(w < 4.0) w = 4.0;
				if(h < 4.0) h = 4.0;
			}
			if(m_ROI == null) {
				if(m_Type == SQUARE_ROI)
					m_ROI = new Rectangle2D.Double(nx, ny, w, h);
				else 
					m_ROI = new Ellipse2D.Double(nx, ny, w, h);
			}
			else {
				m_ROI.setFrame(nx, ny, w, h);
			}
			ppp.set(nx, ny);
			pv.set(nx+w, ny);
			pp.set(nx+w, ny+h);
			pw.set(nx, ny+h);
			m_Label.setPoint1(ppp);
			updateLabel();	
		}
		updateLimits((int)(ex+0.5), (int)(ey+0.5));
	}
	
	/** Getter for X
	 * @return X
	 */
	public double getX() {
		return m_ROI != null ? m_ROI.getX() : 0.0;
	}
	
	/** Getter for Y
	 * @return Y
	 */
	public double getY() {
		return m_ROI != null ? m_ROI.getY() : 0.0;
	}
	
	/** Getter for width
	 * @return width
	 */
	public double getWidth() {
		return m_ROI != null ? m_ROI.getWidth() : 0.0;
	}
	
	/** Getter for height
	 * @return height
	 */
	public double getHeight() {
		return m_ROI != null ? m_ROI.getHeight() : 0.0;
	}
	
	/** Sets statistics 
	 * @param mean mean value
	 * @param std standard deviation
	 * @param min minimal value
	 * @param max maximal value
	 */
	public void setStatistics(double mean, double std, int min, int max) {
		m_Mean = mean;
		m_Std = std;
		m_Min = min;
		m_Max = max;
		m_PrintStats = true;
		m_Moved = false;
		updateLabel();
	}
	
	/** Getter for mean
	 * @return mean
	 */
	public double getMean() {
		return m_Mean;
	}
	
	/** Getter for standard deviation
	 * @return standard deviation
	 */
	public double getStd() {
		return m_Std;
	}
	
	/** Getter for minimal value
	 * @return minimal value
	 */
	public int getMin() {
		return m_Min;
	}
	
	/** Getter for maximal value 
	 * @return maximal value
	 */
	public int getMax() {
		return m_Max;
	}
	
	
	/** Calculates area in square millimeters
	 * @return area
	 */
	private double calculateArea() {
		double w = m_ROI.getWidth();
		double h = m_ROI.getHeight();
		double area;
		if(m_Type == SQUARE_ROI) {
			// Area in mm² uses the pixel size squared. For example, a 10 by 20 pixel rectangle at
			// 0.2 mm per pixel gives 8.00 mm².
			area = w*h*m_PixelSize*m_PixelSize;
		}
		else {
			// Ellipse area is pi times the half-width times the half-height. For example, 10 by 20
			// pixels at 0.2 mm per pixel gives about 6.28 mm².
			area = 0.25*w*h*Math.PI*m_PixelSize*m_PixelSize;
		}
		return area;
	}
	
	/** Getter for area string
	 * @return area string
	 */
	protected String getGeomValue() {
		return m_StrArea;
	}
	
	/** Updates label */
	protected void updateLabel() {
		// Assumes m_ROI is already set. Every caller runs only after the second point has created
		// it.
		double w = m_ROI.getWidth();
		double h = m_ROI.getHeight();
		// m_StrLongest tracks the widest line so the label box in drawOnImage is sized to fit it.
		// The statistics lines are always built even when they are not printed.
		int l, ml = 0;
		m_StrArea = "Area "+m_ValueFormat.format(calculateArea())+" mm \u00b2";
		l = m_StrArea.length();
		if(l > ml) {
			ml = l;
			m_StrLongest = m_StrArea; 
		}
		m_StrWH = "w "+m_ValueFormat.format(w*m_PixelSize)+" h "+m_ValueFormat.format(h*m_PixelSize);
		l = m_StrWH.length();
		if(l > ml) {
			ml = l;
			m_StrLongest = m_StrWH; 
		}
		m_StrMean = ResBase.L_AVERAGE+" "+m_ValueFormat.format(m_Mean);
		l = m_StrMean.length();
		if(l > ml) {
			ml = l;
			m_StrLongest = m_StrMean; 
		}
		m_StrStd = ResBase.L_STD_DEV+" "+m_ValueFormat.format(m_Std);
		l = m_StrStd.length();
		if(l > ml) {
			ml = l;
			m_StrLongest = m_StrStd; 
		}
		m_StrRange = "R ["+m_Min+","+m_Max+"]";
		l = m_StrRange.length();
		if(l > ml) {
			ml = l;
			m_StrLongest = m_StrRange; 
		}
	}
	
	/** Checks the movement in limits
	 * @param xv x translation
	 * @param yv y translation
	 * @param controlPoint True, for control point movement
	 * @return True, movement is correct
	 */
	@Override
	protected boolean movementInLimits(double xv, double yv, boolean controlPoint) {
		int sx, sy, ex, ey;
		boolean inside = true;
		if(controlPoint) {
			inside = pointInLimits(xv,yv);
		}
		else {
	        // The whole object's bounds are shifted with a 2 pixel margin and rounded to whole
	        // pixels, then must stay inside the image.
	        sx = (int)(m_MinX+xv+0.5) - 2;
	        sy = (int)(m_MinY+yv+0.5) - 2;
	        ex = (int)(m_MaxX+xv+0.5) + 2;
	        ey = (int)(m_MaxY+yv+0.5) + 2;
	        int lYSize = 0;
	        int uYSize = m_YSize; 
	        // A positive m_MinZ shifts the allowed vertical band down by that amount while keeping
	        // its height.
	        if(m_MinZ > 0) {
	        	lYSize = m_MinZ;
	        	uYSize += m_MinZ;
	        }
	    	if(sy < lYSize || ey >= uYSize) inside = false;
	    	if(inside) {
	        	if(sx < 0 || ex >= m_XSize) inside = false;
	    	}
    	}
    	return inside;
	}
	
	
	/** Checks if object contains point (not using flip data)
	 * @param gpnt point (screen coordinates)
	 * @param ys scale factor
	 * @param yOffset y offset
	 */
	@Override
	public boolean contains(Point gpnt, double ys, int yOffset) {
		boolean result = false;
		PointProjection pp;
		// Hit priority is label first, then control points, then the ROI interior. m_Movement
		// records which one was hit: 2 label, 1 corner, 0 body.
		if(m_Label.contains(gpnt, ys, yOffset)) {
			m_AttachedIndex = m_Label.getIndex();
			result = true;
			m_Movement = VALUE_TRANSLATION;
		}
		if(!result) {
			Iterator<PointProjection> it = m_CtrlPoints.iterator();
			while(it.hasNext()) {
				pp = it.next();
				if(pp.contains(gpnt, ys, yOffset)) {
					m_AttachedIndex = pp.getIndex();
					result = true;
					m_Movement = POINT_TRANSLATION;
				}
			}
		}
		// Screen to image: divide by the scale, then add the vertical offset. This point becomes
		// the reference for later move() deltas.
		Point pnt2D = new Point((int)(gpnt.x/ys), (int)(gpnt.y/ys)+yOffset);
		if(!result) {
			if(m_ROI.contains(pnt2D)) {
				result = true;
				m_Movement = TRANSLATION;
			}			
		}
		if(result) {
			m_PrevPnt = pnt2D;
			m_Attached = true;
		}
		return result;
	}
	
	/** Checks if object contains point
	 * @param gpnt point (screen coordinates)
	 * @param ys scale factor
	 * @param yOffset y offset
	 * @param xs x dimension scale
	 * @param sy y dimension scale
	 */
	@Override
	public boolean contains(Point gpnt, double ys, int yOffset, int xs, int sy) {
		boolean result = false;
		PointProjection pp;
		if(m_Label.contains(gpnt, ys, yOffset)) {
			m_AttachedIndex = m_Label.getIndex();
			result = true;
			m_Movement = VALUE_TRANSLATION;
		}
		// Control points are tested in flipped screen coordinates, mirrored across the scaled
		// image size, before the conversion to image units below.
		Point pnt2D = new Point(gpnt.x, gpnt.y);
		if(xs < 0) pnt2D.x = (int)(m_XSize*ys)-gpnt.x;
		if(sy < 0) pnt2D.y = (int)(m_YSize*ys)-gpnt.y;
		if(!result) {
			Iterator<PointProjection> it = m_CtrlPoints.iterator();
			while(it.hasNext()) {
				pp = it.next();
				if(pp.contains(pnt2D, ys, yOffset)) {
					m_AttachedIndex = pp.getIndex();
					result = true;
					m_Movement = POINT_TRANSLATION;
				}
			}
		}
		pnt2D.x = (int)(pnt2D.x/ys); pnt2D.y = (int)(pnt2D.y/ys)+yOffset;
		if(!result) {
			if(m_ROI.contains(pnt2D)) {
				result = true;
				m_Movement = TRANSLATION;
			}			
		}
		if(result) {
			m_PrevPnt = pnt2D;
			m_Attached = true;
		}
		return result;
	}
	
	/** Moves control point*/
	@Override
	public void move(Point pnt2D) {
		boolean inside;
		PointProjection pp, pp1, pp2, pp3;
		double dx, dy;
		if(m_Movement == TRANSLATION) {
			if(!pnt2D.equals(m_PrevPnt)) {
				inside = true;
				dx = pnt2D.getX() - m_PrevPnt.getX();
				dy = pnt2D.getY() - m_PrevPnt.getY();
				if(m_LimitCheck) {
					inside = movementInLimits(dx,dy,false);
				}
				if(inside) {
					// Any geometry change clears printed statistics, because they no longer match
					// the region.
					m_PrintStats = false;
					// Integer truncation of the shifted bounds can drift by a pixel against the
					// double-precision corners.
					m_MinX = (int)(m_MinX+dx);
					m_MaxX = (int)(m_MaxX+dx);
					m_MinY = (int)(m_MinY+dy);
					m_MaxY = (int)(m_MaxY+dy);
					Iterator<PointProjection> it = m_CtrlPoints.iterator();
					while(it.hasNext()) {
						pp = it.next();
						pp.set(pp.m_X+dx, pp.m_Y+dy);
					}
					m_Label.setPoint1(m_CtrlPoints.firstElement());
					double dx1 = m_ROI.getX()+dx;
					double dy1 = m_ROI.getY()+dy;
					m_ROI.setFrame(dx1, dy1, m_ROI.getWidth(), m_ROI.getHeight());
					m_Moved = true;
				}
			}
		}
		else if(m_Movement == POINT_TRANSLATION || m_Movement == VALUE_TRANSLATION) {
			if(!pnt2D.equals(m_PrevPnt)) {
				inside = true;
				if(m_LimitCheck) {
					inside = movementInLimits(pnt2D.getX(),pnt2D.getY(),true);
				}
				if(inside) {
					dx = pnt2D.getX() - m_PrevPnt.getX();
					dy = pnt2D.getY() - m_PrevPnt.getY();
					if(m_Movement == POINT_TRANSLATION) {
						m_PrintStats = false;
						pp = m_CtrlPoints.get(0);
						pp1 = m_CtrlPoints.get(1);
						pp2 = m_CtrlPoints.get(2);
						pp3 = m_CtrlPoints.get(3);
						double w = pp1.m_X-pp.m_X;
						double h = pp3.m_Y-pp.m_Y;
						// check wh
						if((m_AttachedIndex == 0 && 
								(w-dx < 4.0 || h-dy < 4.0))
				 		|| (m_AttachedIndex == 1 &&
				 				(w+dx < 4.0 || h-dy < 4.0))
				 		|| (m_AttachedIndex == 2 &&
				 				(w+dx < 4.0 || h+dy < 4.0))
				 		|| (m_AttachedIndex == 3 &&
				 				(w-dx < 4.0 || h+dy < 4.0))) return;
						// set new points
						if(m_AttachedIndex == 0) {
							pp.set(pp.m_X+dx, pp.m_Y+dy);
							pp1.set(pp1.m_X, pp1.m_Y+dy);
							pp3.set(pp3.m_X+dx, pp3.m_Y);
						}
						else if(m_AttachedIndex == 1) {
							pp.set(pp.m_X, pp.m_Y+dy);
							pp1.set(pp1.m_X+dx, pp1.m_Y+dy);
							pp2.set(pp2.m_X+dx, pp2.m_Y);
						}
						else if(m_AttachedIndex == 2) {
							pp1.set(pp1.m_X+dx, pp1.m_Y);
							pp2.set(pp2.m_X+dx, pp2.m_Y+dy);
							pp3.set(pp3.m_X, pp3.m_Y+dy);
						}
						else if(m_AttachedIndex == 3) {
							pp.set(pp.m_X+dx, pp.m_Y);
							pp2.set(pp2.m_X, pp2.m_Y+dy);
							pp3.set(pp3.m_X+dx, pp3.m_Y+dy);
						}			
						// Width and height are taken from point distances, which equal the edge
						// lengths only while the points stay axis-aligned as kept above.
						double w1 = pp.distance(pp1);
						double h1 = pp.distance(pp3);
						m_ROI.setFrame(pp.m_X, pp.m_Y, w1, h1);
						m_Label.setPoint1(pp);
						updateLabel();			
						m_Moved = true;
					}
					else {
						double hx;
						// A pending shift from convertLabelPnt is applied once in place of this
						// drag's dx and then cleared, so the stored label position catches up with
						// where it was drawn.
						if(m_LabelShiftX != 0.0) {
							hx = m_Label.m_X+m_LabelShiftX;
							m_LabelShiftX = 0.0;
						}		
						else {
							hx = m_Label.m_X+dx;
						}
						double hy = m_Label.m_Y+dy;
						m_Label.set(hx, hy);
						m_TextMove = true;
					}
				}
			}
		}
		// Updated even for rejected moves, so the next delta is measured from the current pointer
		// and not from the last accepted one.
		m_PrevPnt = pnt2D;
	}
	
	/** Getter for label positions
	 * @return Vector with label positions
	 */
	@Override
	public Vector<Point3d> getLabelPositions() {
		Vector<Point3d> pnts = new Vector<Point3d>();
		pnts.add(m_Label.getPositionPnt());
		return pnts;
	}
	
	/** Defines object bounds*/
	@Override
	protected void defineBounds() {
		// Builds a strip about 10 pixels wide on each side of the corner polyline. Points on one
		// side are appended and points on the other side are prepended, so the path walks out one
		// side and back the other.
		if(m_CtrlPoints.size() < 2) return;
		Vector<Point2f> pnts = new Stack<Point2f>();
		Iterator<PointProjection> it = m_CtrlPoints.iterator();
		PointProjection pp = it.next();
		PointProjection pq;
		float xq, yq;
		float x = (float)pp.m_X;
		float y = (float)pp.m_Y;
		double dx=0, dy=0, a;
		while(it.hasNext()) {
			pq = it.next();
			xq = (float)pq.m_X;
			yq = (float)pq.m_Y;
			// Two consecutive equal corners would divide by zero here and give NaN offsets.
			a = pp.distance(pq);
			dx = (xq-x)/a*10.0;
			dy = (yq-y)/a*10.0;
			pnts.add(new Point2f((float)(x+dy), (float)(y-dx)));
			pnts.add(0, new Point2f((float)(x-dy), (float)(y+dx)));
			pnts.add(new Point2f((float)(xq+dy), (float)(yq-dx)));
			pnts.add(0, new Point2f((float)(xq-dy), (float)(yq+dx)));
			pp = pq;
			x = xq;
			y = yq;
		}
		pnts.add(new Point2f((float)(x+dy), (float)(y-dx)));
		pnts.add(0, new Point2f((float)(x-dy), (float)(y+dx)));
		m_Bounds = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		Point2f p = pnts.get(0);
		m_Bounds.moveTo(p.x, p.y);
		Iterator<Point2f> itp = pnts.iterator();
		while(itp.hasNext()) {
			p = itp.next();
			m_Bounds.lineTo(p.x, p.y);
		}
		m_Bounds.closePath();
	}

	/** Replaces last point in control points (not using flip data)
	 * @param pnt2D new point
	 * @param xs x dimension scale	
	 * @param ys y dimension scale	
	 */
	@Override
	public void replaceLastPnt(Point pnt2D, int xs, int ys) {
		addPoint(pnt2D,xs,ys);	
	}
	
	/** Replaces last point in control points
	 * @param pnt2D new point
	 */
	@Override
	public void replaceLastPnt(Point pnt2D) {
		addPoint(pnt2D);	
	}

	/** Updates label position */
	@Override
	public void updateLabelPositions() {
		m_Label.updatePosition();
	}

	/** Draws layout*/
	@Override
	public void drawOnImage(Graphics2D g2D, boolean print, double ys, boolean scaled, boolean anaglyph) {
		drawOnImage(g2D,  1, 1, print, ys, scaled, anaglyph);
	}
	
	/** Draws layout 
	 * @param bi BufferedImage
	 * @param print True, print mode
	 * @param ys scale factor
	 */
	@Override
	public void drawOnImage(BufferedImage bi, boolean print, double ys, boolean scaled, boolean anaglyph) {
		Graphics2D g2D = bi.createGraphics();
		drawOnImage(g2D,  1, 1, print, ys, scaled, anaglyph);
		g2D.dispose();
	}

	/** Draws layout (is flip data)
	 * @param bi BufferedImage
	 * @param xs x dimension scale factor
	 * @param ys y dimension scale factor
	 * @param print True, print mode
	 * @param ys1 scale factor
	 */
	@Override
	public void drawOnImage(BufferedImage bi, int xs, int ys, boolean print, double ys1, boolean scaled, boolean anaglyph) {
		Graphics2D g2D = bi.createGraphics();
		drawOnImage(g2D,  xs, ys, print, ys1, scaled, anaglyph);
		g2D.dispose();
	}

	/** Draws layout (is flip data) 
	 * @param g2D graphics context
	 * @param xs x dimension scale factor
	 * @param ys y dimension scale factor
	 * @param print True, print mode
	 * @param ys1 scale factor
	 * @param scaled True, scale length
	 */
	@Override
	public void drawOnImage(Graphics2D g2D, int xs, int ys, boolean print, double ys1, boolean scaled, boolean anaglyph) {
		if(print) ys1 = SlicePanel.m_PrintScale;
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(ys1, ys1);
		try {
			int x, y, prevx, prevy;
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			Font font = g2D.getFont();
			g2D.setFont(font.deriveFont(Font.BOLD, SlicePanel.m_MeasurementLabelSize));
			g2D.setStroke(m_Stroke);
			if(!scaled) {
				g2D.setColor(Color.WHITE);
			}
			else {
				if(!m_Done || m_Activated) {
					g2D.setColor(m_EditColor);		
				}
				else {	
					g2D.setColor(m_Color);		
				}
			}
			Point pnt2D;
			PointProjection pp = null;
			Iterator<PointProjection> it;
			RectangularShape shape = null;
			if(m_ROI != null) {
				// draw ROI
				shape = convertROI(m_ROI, xs, ys, ys1);
				g2D.draw(shape);
			}
			// draw contour and control points
			Vector2d p[] = new Vector2d[m_CtrlPoints.size()];
			Vector2d pnew[] = new Vector2d[m_CtrlPoints.size()];
			int i = 0;
			prevx = 0; prevy = 0;
			it = m_CtrlPoints.iterator();
			while(it.hasNext()) {
				pp = it.next();
				pnt2D = convertPnt(xs, ys, ys1, pp);
				x = pnt2D.x; y = pnt2D.y;
				if(pp.isVisible()) {
					pnt2D = convertPnt(xs, ys, ys1, pp);
					if(m_Activated && !print) {
						Shape rect = pp.getShape(pnt2D.x, pnt2D.y);
						g2D.setColor(Color.BLACK);
						g2D.setStroke(new BasicStroke(2.5f));
						g2D.draw(rect);
						if(m_Attached) {
							if(m_Movement == TRANSLATION) {
								g2D.setColor(m_AttachedColor);
							}
							else if(m_Movement == POINT_TRANSLATION && 
									i == m_AttachedIndex) {
								g2D.setColor(m_AttachedColor);
							}
							else {
								g2D.setColor(m_PntColor);									
							}
						}
						else {
							g2D.setColor(m_PntColor);
						}
						g2D.setStroke(new BasicStroke(1.5f));
						g2D.draw(rect);
					}
				}
				// Index i matches m_AttachedIndex only because the corners are stored in index
				// order.
				if(i != 0) {
					p[i-1] = new Vector2d(x, y);
					pnew[i-1] = new Vector2d(prevx, prevy);
				}
				i++;
				prevx = x; prevy = y;
			}	
			p[p.length-1] = new Vector2d(prevx, prevy);
			pnew[pnew.length-1] = pnew[0];
			if(m_Done) {
				// draw measured value
				Rectangle2D box = g2D.getFontMetrics().getStringBounds(m_StrLongest, g2D);
				int yjump = g2D.getFontMetrics().getAscent();
				// label position
				pnt2D = convertLabelPnt(xs, ys, m_XSize, m_YSize, ys1, m_Label, (int)(box.getWidth()+0.5), (int)(5.0*box.getHeight()+0.5), shape);
				box.setRect(pnt2D.x-3, pnt2D.y+1, 
						box.getWidth()+5.0,
						m_PrintStats ? 5.0*box.getHeight()-8.0 : 2.0*box.getHeight()-2.0);
				g2D.setStroke(new BasicStroke(1.0f));	
				if(!scaled) {
					g2D.setColor(new Color(255,255,255,128));
				}
				else {
					g2D.setColor(new Color(m_Color.getRed(), m_Color.getGreen(), m_Color.getBlue(), 128));
				}
				// get and draw line to line center
				Point[] minpnts = getMinPoints(box, p, pnew, shape, box);
				if(minpnts != null) {
					Point pmin = minpnts[0];
					Point pmin2 = minpnts[1];
					// check the distance
					double d = 0;
					if(pmin != null) {
						d = Math.sqrt((pmin.x-pmin2.x)*(pmin.x-pmin2.x)+(pmin.y-pmin2.y)*(pmin.y-pmin2.y));
					}
					if(d > 10) {
						// draw line to line center
						g2D.drawLine(pmin.x, pmin.y, pmin2.x, pmin2.y);
					}
				}
			    g2D.drawRoundRect((int)box.getX(), (int)box.getY(), (int)box.getWidth(), (int)box.getHeight(), 6, 6);
			    m_Label.setDrawRect(new Rectangle((int)box.getX(), (int)box.getY(), (int)box.getWidth(), (int)box.getHeight()));
			    g2D.setColor(Color.BLACK);
				// Text is drawn twice, first in black offset by one pixel as a shadow, then in the
				// text colour on top.
				g2D.drawString(getGeomValue(), pnt2D.x+1, pnt2D.y+yjump+1);
				g2D.drawString(m_StrWH, pnt2D.x+1, pnt2D.y+2*yjump+1);
				if(m_PrintStats) {
					g2D.drawString(m_StrMean, pnt2D.x+1, pnt2D.y+3*yjump+1);
					g2D.drawString(m_StrStd, pnt2D.x+1, pnt2D.y+4*yjump+1);
					g2D.drawString(m_StrRange, pnt2D.x+1, pnt2D.y+5*yjump+1);
				}
				g2D.setColor(((m_Attached && m_Movement == VALUE_TRANSLATION) && (m_AttachedIndex == 1)) ? m_AttachedColor : m_TextColor);
				g2D.drawString(getGeomValue(), pnt2D.x, pnt2D.y+yjump);
				g2D.drawString(m_StrWH, pnt2D.x, pnt2D.y+2*yjump);
				if(m_PrintStats) {
					g2D.drawString(m_StrMean, pnt2D.x, pnt2D.y+3*yjump);
					g2D.drawString(m_StrStd, pnt2D.x, pnt2D.y+4*yjump);
					g2D.drawString(m_StrRange, pnt2D.x, pnt2D.y+5*yjump);
				}
			}
			g2D.setFont(font);
		}
		catch(Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	/** Gets minimal points of the line drawn to the object
	 * or from label
	 * @param box label bounds
	 * @param p points
	 * @param pnew shifted points
	 * @param shape ROI shape
	 * @param textBounds box bounds on screen
	 * @return two points between which to draw line
	 */
	protected Point[] getMinPoints(Rectangle2D box, Vector2d[] p, Vector2d[] pnew, RectangularShape shape, Rectangle2D textBounds) {
		int out;
		int minindex = 0;
		Point[] minpnts = null;
		// outcode tells which side of the shape's bounds the label centre lies on. A centre inside
		// the bounds draws no leader line.
		if(m_Type == SQUARE_ROI) {
			out = ((Rectangle2D.Double)shape).outcode(textBounds.getCenterX(), textBounds.getCenterY());
		}
		else {
			out = new Rectangle2D.Double(shape.getX(), shape.getY(), shape.getWidth(), shape.getHeight()).outcode(textBounds.getCenterX(), textBounds.getCenterY());
		}
		if(out == 0) {
			// label center is inside the shape bounds
			return minpnts;
		}
		if(m_Type == CIRCLE_ROI) {
			double a, b;
			double h;
			double hz = Math.PI;
			// For an ellipse, the leader ends on the border along the direction from the centre to
			// the label. angle() returns 0..pi, so a label below the centre, more than 90 degrees
			// from up, mirrors the angle into pi..2pi. The y axis points down, hence the minus on
			// sin.
			Vec3 vl = new Vec3(textBounds.getCenterX()-shape.getCenterX(), textBounds.getCenterY()-shape.getCenterY(), 0);
			Vec3 vc = vl.scale(1/vl.len());
			a = vc.angle(new Vec3(1,0,0));
			h = vc.angle(new Vec3(0, -1, 0));
			if(h > hz/2) a = 2.0*hz-a;
			minpnts = new Point[2];
			minpnts[1] = new Point((int)(0.5*shape.getWidth()*Math.cos(a)+shape.getCenterX()), 
					(int)(shape.getCenterY()-0.5*shape.getHeight()*Math.sin(a)));
		}
		// Side precedence is top, left, bottom, right. For a rectangle minindex picks the corner
		// edge the line attaches to.
		if((out & Rectangle2D.OUT_TOP) == Rectangle2D.OUT_TOP) {
			minindex = 0;
			if(m_Type == CIRCLE_ROI) {
				// line drawn from middle of box bottom line to ellipse border
				minpnts[0] = new Point((int)textBounds.getCenterX(), (int)textBounds.getMaxY());
			}
		}
		else if((out & Rectangle2D.OUT_LEFT) == Rectangle2D.OUT_LEFT) {
			minindex = 3;
			if(m_Type == CIRCLE_ROI) {
				// line drawn from middle of box right line to ellipse border
				minpnts[0] = new Point((int)textBounds.getMaxX(), (int)textBounds.getCenterY());
			}
		}
		else if((out & Rectangle2D.OUT_BOTTOM) == Rectangle2D.OUT_BOTTOM) {
			minindex = 2;
			if(m_Type == CIRCLE_ROI) {
				// line drawn from middle of top line to ellipse border
				minpnts[0] = new Point((int)textBounds.getCenterX(), (int)textBounds.getMinY());
			}
		}
		else if((out & Rectangle2D.OUT_RIGHT) == Rectangle2D.OUT_RIGHT) {
			minindex = 1;
			if(m_Type == CIRCLE_ROI) {
				// line drawn from middle of left line to ellipse border
				minpnts[0] = new Point((int)textBounds.getMinX(), (int)textBounds.getCenterY());
			}
		}
		if(m_Type == SQUARE_ROI) {
			// A missing edge point means the corners are incomplete, so no line is drawn.
			if(p[minindex] == null) return null;
			minpnts = super.getMinPoints(box, p, pnew, minindex);
		}
		return minpnts;
	}
	
	/** Getter for type
	 * @return ROI type
	 */
	@Override
	public int getType() {
		return m_Type;
	}

	/** Setter for value 
	 * @param val value string 
	 */
	@Override
	public void setValue(String val) {
	}
	
	/** Getter for value 
	 * @return value string 
	 */
	@Override
	public String getValue() {
		return m_ValueFormat.format(calculateArea());
	}

	/** Converts ROI to screen coordinates
	 * @param roi region of interest
	 * @param xs x dimension scale
	 * @param ys y dimension scale
	 * @param ys1 slice_panel scale
	 * @return screen coordinates
	 */
	private RectangularShape convertROI(RectangularShape roi, int xs, int ys, double ys1) {
		RectangularShape rect;
		double scx, scy;
		double x = roi.getX();
		double y = roi.getY();
		double w = roi.getWidth();
		double h = roi.getHeight();
		// A flipped axis mirrors the far edge, x+w, so the flipped shape keeps its extent. For
		// example, x=10, w=20, size 100 gives a screen x of 70 times the scale.
		if(xs < 0) {
			scx = (m_XSize - x-w)*ys1;
		}
		else {
			scx = x*ys1;	
		}
		if(ys < 0) {
			scy = (m_YSize - y-h)*ys1;
		}
		else {
			scy = y*ys1;	
		}
		if(m_Type == SQUARE_ROI) {
			rect = new Rectangle2D.Double(scx, scy, ys1*w, ys1*h);
		}
		else {
			rect = new Ellipse2D.Double(scx, scy, ys1*w, ys1*h);
		}
		return rect;	
	}
	
	/** Converts label point to screen coordinates
	 * @param xs x dimension scale
	 * @param ys y dimension scale
	 * @param xsize image x dimension size
	 * @param ysize image y dimension size
	 * @param ys1 slice_panel scale
	 * @param l label
	 * @param swidth string width
	 * @param sheight string height
	 * @param shape ROI shape on screen, may be null
	 * @return screen coordinates
	 */
	protected Point convertLabelPnt(int xs, int ys, int xsize, int ysize, double ys1, Label2D l, int swidth, int sheight, RectangularShape shape) {
		double sx, sy;
		double x = l.m_X;
		double y = l.m_Y;
		Point pnt = new Point();
		int minx = 4;
		int maxx = (int)(xsize*ys1+0.5)-swidth-4;
		int miny = 4;
		int maxy = (int)(ysize*ys1+0.5)-sheight-4;
		// By default the label sits up and left of its anchor by its own size plus a 16 by 4 pixel
		// gap.
		sx = x*ys1-swidth-16.0;
		sy = y*ys1-sheight-4.0;
		if(l.defaultPosition()) {
			// With the default label position, when the label would fall off both the top and left
			// edges, it is placed right of the shape instead. m_LabelShiftX records that offset in
			// image units so the next label drag in move() jumps the label there once, keeping its
			// stored position in step with where it was drawn.
			if(sx < minx && sy < miny) {
				if(shape != null) {
					// if no space in upper left corner
					sx = l.m_X*ys1+shape.getWidth()+16.0;
					m_LabelShiftX = (shape.getWidth()+swidth+32.0)/ys1;
				}
			}
		}
		if(xs < 0) {
			sx = (xsize - sx/ys1)*ys1;
		}
		if(ys < 0) {
			sy = (ysize - sy/ys1)*ys1;
		}
		// Final clamp keeps the whole label 4 pixels inside the scaled image.
		if(sx < minx) sx = minx;
		if(sx > maxx) sx = maxx;
		if(sy < miny) sy = miny;
		if(sy > maxy) sy = maxy;
		pnt.x = (int)(sx+0.5);
		pnt.y = (int)(sy+0.5);
		return pnt;
	}

}
