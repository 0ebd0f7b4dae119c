/*
 * Combines an implant model and an abutment model into one Implant2D that is selected, moved and
 * drawn as a single object. The combined object's two ends are the abutment's first control point
 * and the implant's second. The constructor and both setCtrlPoints overloads pass that same
 * two-point vector to both parts. contains() chooses a movement mode and records the start point;
 * move() then turns pointer motion into a rotation about the opposite end, or a translation, and
 * copies the resulting transforms into both parts. Drawing and visibility calls go to both parts,
 * while most safety-area, extension and shape calls go only to the implant.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.vecmath.Point2d;

import sellemex.tools.PointProjection;

public class ImplantAbutment2D extends Implant2D {
	/** Implant model */
	private Implant2D m_Implant = null;
	/** Abutment model  */
	private Implant2D m_Abutment = null;
	
	/**
	 * Constructor
	 * @param impl implant model
	 * @param abut abutment model
	 * @param limitCheck if true the movement of this combined object will be limited if other implants are too close
	 */
	public ImplantAbutment2D(Implant2D impl, Implant2D abut, boolean limitCheck) {
		super(impl.getColor(), impl.getId(), limitCheck, false, 1);
		m_Implant = impl;
		m_Abutment = abut;
		// If either part has no control points yet, construction stops here and the combined
		// control points stay as the superclass constructor left them.
		if ((!m_Implant.ctrlPntsSet())||(!m_Abutment.ctrlPntsSet())) {
			return;
		}
		
		// The combined axis runs from the abutment's outer end to the implant's outer end, so the
		// two parts are treated as one rigid line.
		m_CtrlPnt1 = m_Abutment.m_CtrlPnt1;
		m_CtrlPnt2 = m_Implant.m_CtrlPnt2;
		
		m_CtrlPnts = new Vector<PointProjection>();
		m_CtrlPnts.add(m_CtrlPnt1);
		m_CtrlPnts.add(m_CtrlPnt2);
		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;
		m_CtrlPntsSet = true;
		
		// Both parts receive the same vector object, which holds the combined object's own two
		// point objects.
		m_Implant.setCtrlPoints(m_CtrlPnts);
		m_Abutment.setCtrlPoints(m_CtrlPnts);
	}
	
	/**
	 * Checks if the combined implant and abutment was selected
	 * @param p the selecting point
	 * @param imgScale the scale of the image where the point was clicked
	 * @param sliceYOff the y-offset of the clicked slice 
	 * @return <code>true</code> if implant or abutment was selected by the point, <code>false</code> otherwise
	 */
	@Override
	public boolean contains(Point p, double imgScale, int sliceYOff) {
		// m_Movement: 0 = whole object, 1 = end point 1, 2 = end point 2
		boolean ret = false;
		// When a click hits end 0 and also end 1 (ends overlapping), the ends cannot be told
		// apart, so the whole object is moved instead. A non-empty vector is assumed to hold both
		// ends.
		if ((!m_CtrlPnts.isEmpty())&&(m_CtrlPnts.get(0).isVisible())&&(m_CtrlPnts.get(0).contains(p, imgScale, sliceYOff))) {
			ret = true;
			if (m_CtrlPnts.get(1).contains(p, imgScale, sliceYOff)) {
				m_Movement = 0;
			} else {
				// The mode is copied into both parts so that their own state matches the drag. In
				// the whole-object cases only the combined object's mode is set.
				m_Movement = 1;
				m_Implant.m_Movement = 1;
				m_Abutment.m_Movement = 1;
			}
		} else if ((!m_CtrlPnts.isEmpty())&&(m_CtrlPnts.get(1).isVisible())&&(m_CtrlPnts.get(1).contains(p, imgScale, sliceYOff))) {
			ret = true;
			if (m_CtrlPnts.get(0).contains(p, imgScale, sliceYOff)) {
				m_Movement = 0;
			} else {
				m_Movement = 2;
				m_Implant.m_Movement = 2;
				m_Abutment.m_Movement = 2;
			}
		} else {
			// Converts the click to image coordinates. For example, p=(200,100), imgScale 2 and
			// sliceYOff 50 test the paths at (100,100).
			Point2d p_2d = new Point2d(p.getX()/imgScale, p.getY()/imgScale);
			GeneralPath implPath = m_Implant.getPath();
			GeneralPath abutPath = m_Abutment.getPath();
			if ((implPath.contains(p_2d.getX(), p_2d.getY()+sliceYOff))||(abutPath.contains(p_2d.getX(), p_2d.getY()+sliceYOff))) {
				ret = true;
				m_Movement = 0;
				// m_MinDistance ends as the smallest distance, truncated to int, from the point to
				// any edge of either path's bounding box. For example, x=100 in an implant box
				// spanning x 90..130 gives min(10,30)=10 before the y edges are checked. If the
				// point lies outside one of the boxes, that box's differences are negative and the
				// result can be negative.
				double minValX = implPath.getBounds2D().getMinX();
				double maxValX = implPath.getBounds2D().getMaxX();
				double minValY = implPath.getBounds2D().getMinY();
				double maxValY = implPath.getBounds2D().getMaxY();
				m_MinDistance = (int)Math.min(p_2d.getX()-minValX, maxValX-p_2d.getX());
				m_MinDistance = (int)Math.min(p_2d.getY()-minValY, m_MinDistance);
				m_MinDistance = (int)Math.min(m_MinDistance, maxValY-p_2d.getY());
				minValX = abutPath.getBounds2D().getMinX();
				maxValX = abutPath.getBounds2D().getMaxX();
				minValY = abutPath.getBounds2D().getMinY();
				maxValY = abutPath.getBounds2D().getMaxY();
				m_MinDistance = (int)Math.min(p_2d.getX()-minValX, m_MinDistance);
				m_MinDistance = (int)Math.min(m_MinDistance, maxValX-p_2d.getX());
				m_MinDistance = (int)Math.min(p_2d.getY()-minValY, m_MinDistance);
				m_MinDistance = (int)Math.min(m_MinDistance, maxValY-p_2d.getY());
			}
		}
		if (ret) {
			// Stores the baseline in image coordinates with the slice offset added; move()
			// measures each drag step from this point.
			m_PrevPnt = new Point((int)(p.x/imgScale), (int)(p.y/imgScale)+sliceYOff);
		}
		return ret;
	}
	
	/**
	 * Moves the selected implant/abutment/implantabutment to a new position
	 * @param pnt the new position
	 */
	@Override
	public void move(Point pnt) {
		
		// Relies on contains() having set m_PrevPnt first, with pnt given in the same coordinate
		// space.
		double x_old = m_PrevPnt.getX();
		double y_old = m_PrevPnt.getY();
		
		double x = pnt.getX();
		double y = pnt.getY();
		
		double dx = x - x_old;
		double dy = y - y_old;

		// When the limit check rejects the step, m_PrevPnt is not updated, so the next step is
		// measured from the last accepted point.
		if (m_LimitCheck && !this.movementInLimits(dx, dy)) {
			return;
		}
		
		// The attached points are reset to the current control points on each call, so a
		// translation below changes the control points themselves in place.
		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;
		
		if (m_Movement == 1) {
			// Dragging end 1 rotates about end 2. The scaled pivot uses m_CurScale (set in
			// drawOnImage) to match display pixels, while the non-scaled pivot stays in image
			// coordinates. Nothing changes when the pointer sits on end 1's truncated position.
			if ((pnt.x != (int)m_AttachedPnt1.m_X) || (pnt.y != (int)m_AttachedPnt1.m_Y)) {
				m_ScaledRotateTrans =
					AffineTransform.getRotateInstance(getAngle(pnt, m_AttachedPnt2, m_AttachedPnt1),
							m_AttachedPnt2.m_X * m_CurScale, m_AttachedPnt2.m_Y * m_CurScale);
				m_NonScaledRotateTrans =
					AffineTransform.getRotateInstance(getAngle(pnt, m_AttachedPnt2, m_AttachedPnt1),
							m_AttachedPnt2.m_X, m_AttachedPnt2.m_Y);
				m_Implant.m_ScaledRotateTrans = m_ScaledRotateTrans;
				m_Abutment.m_ScaledRotateTrans = m_ScaledRotateTrans;
				m_Implant.m_NonScaledRotateTrans = m_NonScaledRotateTrans;
				m_Abutment.m_NonScaledRotateTrans = m_NonScaledRotateTrans;
				m_Implant.m_Moved = true;
				m_Abutment.m_Moved = true;
				m_Moved = true;
			}
		} else if (m_Movement == 2) {
			if ((pnt.x != (int)m_AttachedPnt2.m_X) || (pnt.y != (int)m_AttachedPnt2.m_Y)) {
				// This mirrors the end-1 case: dragging end 2 rotates about end 1.
				m_ScaledRotateTrans =
					AffineTransform.getRotateInstance(getAngle(pnt, m_CtrlPnt1, m_AttachedPnt2),
							m_AttachedPnt1.m_X * m_CurScale, m_AttachedPnt1.m_Y * m_CurScale);
				m_NonScaledRotateTrans =
					AffineTransform.getRotateInstance(getAngle(pnt, m_CtrlPnt1, m_AttachedPnt2),
							m_AttachedPnt1.m_X, m_AttachedPnt1.m_Y);
				m_Implant.m_ScaledRotateTrans = m_ScaledRotateTrans;
				m_Abutment.m_ScaledRotateTrans = m_ScaledRotateTrans;
				m_Implant.m_NonScaledRotateTrans = m_NonScaledRotateTrans;
				m_Abutment.m_NonScaledRotateTrans = m_NonScaledRotateTrans;
				m_Implant.m_Moved = true;
				m_Abutment.m_Moved = true;
				m_Moved = true;
			}
		} else if (m_Movement == 0) {
			if (!pnt.equals(m_PrevPnt)) {
				// m_TranslateTrans.translate changes the transform in place and m_Translation
				// accumulates. For example, dx=3 and dy=-2 shift both ends by (3,-2).
				m_TranslateTrans.translate(dx, dy);
				m_Translation.x += dx;
				m_Translation.y += dy;
				
				m_AttachedPnt1.m_X += dx;
				m_AttachedPnt1.m_Y += dy;
				
				m_AttachedPnt2.m_X += dx;
				m_AttachedPnt2.m_Y += dy;
				
				// The parts get the same transform and translation objects, not copies, so later
				// in-place translations also apply to the parts.
				m_Implant.m_TranslateTrans = m_TranslateTrans;
				m_Abutment.m_TranslateTrans = m_TranslateTrans;
				m_Implant.m_Translation = m_Translation;
				m_Abutment.m_Translation = m_Translation;
				
				m_Moved = true;
			}
		}
		// The baseline advances even when no branch changed anything.
		m_PrevPnt = pnt;
	}
	
	/**
	 * Sets the implant active or inactive
	 * @param activated <code>true</code> if active, <code>false</code> otherwise
	 */
	@Override
	public void setActivated(boolean activated) {
		if (m_Implant == null || m_Abutment == null) {
			return;
		}
		m_Implant.setActivated(activated);
		m_Abutment.setActivated(activated);
		m_Activated = activated;
	}

	/**
	 * Shows or hides implant and abutment extension
	 * @param b if true extension are visible
	 */
	@Override
	public void showExtension(boolean b){
		if (m_Implant == null || m_Abutment == null) {
			return;
		}
		m_Implant.showExtension(b);		
		m_Abutment.showExtension(b);
	}
	
	@Override
	public void showImplantSafetyArea(boolean b) {
		if(m_Implant == null) {
			return;
		}
		m_Implant.showImplantSafetyArea(b);
	}
	
	@Override
	public void collisionDetected(boolean collision, boolean collisionImplSafeArea){
		if(m_Implant == null) {
			return;
		}
		m_Implant.collisionDetected(collision, collisionImplSafeArea);
	}
	
	/**
	 * Overrides drawOnImage() from Implant2D
	 */
	@Override
	public void drawOnImage(Graphics2D g2d, int width, int height, boolean inColor, boolean invImageOutput, double imgZoomVal, boolean drawAll) {
		// The zoom is recorded before the null check, so move() has a pivot scale even if the
		// parts are missing.
		m_CurScale = imgZoomVal;
		if (m_Implant == null || m_Abutment == null) {
			return;
		}
		// The abutment is drawn first so that the implant is painted over it where they overlap.
		m_Abutment.drawOnImage(g2d, width, height, inColor, invImageOutput, imgZoomVal, drawAll);
		m_Implant.drawOnImage(g2d, width, height, inColor, invImageOutput, imgZoomVal, drawAll);
	}

	/**
	 * Overrides drawOnImage() from Implant2D
	 */
	@Override
	public void drawOnImage(BufferedImage bImgColor, boolean inColor, boolean active, double imgZoomVal, int imgHeight, 
			int imgWidth, boolean drawAll) {
		if (m_Implant == null || m_Abutment == null) {
			return;
		}
		m_CurScale = imgZoomVal;
		m_Abutment.drawOnImage(bImgColor, inColor, active, imgZoomVal, imgHeight, imgWidth, drawAll);
		m_Implant.drawOnImage(bImgColor, inColor, active, imgZoomVal, imgHeight, imgWidth, drawAll);
	}
	
	/**
	 * Overrides setCtrlPoints(Vector<PointProjection>) from Implant2D
	 */
	@Override
	public void setCtrlPoints(Vector<PointProjection> pnts) {
		// m_CtrlPnts is always replaced. With null, both parts are cleared. With four points,
		// indices 2 and 1 become the ends. With any other size, the vector stays empty while the
		// old m_CtrlPnt1 and m_CtrlPnt2 remain, and contains() then finds no end hit.
		m_CtrlPnts = new Vector<PointProjection>();
		if (pnts == null) {
			m_Implant.setCtrlPoints(null);
			m_Abutment.setCtrlPoints(null);
			m_CtrlPntsSet = false;
		}  else if (pnts.size() == 4) {
			m_CtrlPnts.add(pnts.get(2));
			m_CtrlPnts.add(pnts.get(1));
			m_CtrlPnt1 = pnts.get(2);
			m_CtrlPnt2 = pnts.get(1);
			
			m_AttachedPnt1 = m_CtrlPnt1;
			m_AttachedPnt2 = m_CtrlPnt2;
			
			m_CtrlPntsSet = true;
			
			m_Implant.setCtrlPoints(m_CtrlPnts);
			m_Abutment.setCtrlPoints(m_CtrlPnts);
		}
	}
	
	/**
	 * Overrides setCtrlPoints(Vector<PointProjection>, double) from Implant2D
	 */
	@Override
	public void setCtrlPoints(Vector<PointProjection> ctrlPnts, double sliceYOff) {
		
		// Like the single-argument overload, this one replaces m_CtrlPnts with a new vector
		// when four points are given.
		if (ctrlPnts.size() == 4) {
			// With any size other than four, every field is left untouched.
			m_CtrlPnts = new Vector<PointProjection>();
			m_CtrlPnts.add(ctrlPnts.get(2));
			m_CtrlPnts.add(ctrlPnts.get(1));		
			m_CtrlPnt1 = ctrlPnts.get(2);
			m_CtrlPnt2 = ctrlPnts.get(1);
			
			m_AttachedPnt1 = m_CtrlPnt1;
			m_AttachedPnt2 = m_CtrlPnt2;
			
			m_CtrlPntsSet = true;
			
			m_Implant.setCtrlPoints(m_CtrlPnts, sliceYOff);
			m_Abutment.setCtrlPoints(m_CtrlPnts, sliceYOff);
		}
		
	}
	
	/**
	 * Returns <code>true</code> if an abutment model is set
	 */
	@Override
	public boolean hasAbutment() {
		// Only the abutment is checked; the implant is not.
		return (m_Abutment != null);
	}
	
	/**
	 * Returns abutment model
	 * @return abutment model
	 */
	public Implant2D getAbutment() {
		return m_Abutment;
	}
	
	/**
	 * Returns implant model
	 * @return implant model
	 */
	public Implant2D getImplant() {
		return m_Implant;
	}
	
	/**
	 * Overrides setColor(Color) from Implant2D
	 */
	@Override
	public void setColor(Color newColor) {
		// Only the implant is recoloured; the abutment is changed only through setAbutmentColor.
		if (m_Implant != null) {
			m_Implant.setColor(newColor);
		}
	}
	
	/**
	 * Sets a new color only for the abutment model
	 * @param newColor the new color
	 */
	public void setAbutmentColor(Color newColor) {
		if (m_Abutment == null) {
			return;
		}
		m_Abutment.setColor(newColor);
	}
	
	/**
	 * Overrides hasCutLine() from Implant2D
	 */
	@Override
	public boolean hasCutLine() {
		if (m_Implant == null || m_Abutment == null) {
			return false;
		}
		// Reports a cut line if either part has one.
		return (m_Implant.hasCutLine() || m_Abutment.hasCutLine());
	}
	
	
	@Override
	public void removeRealisticShape() {
		// The abutment's realistic shape is removed only when an abutment is present.
		m_Implant.removeRealisticShape();
		if(m_Abutment != null) {
			m_Abutment.removeRealisticShape();
		}
	}
	
	@Override
	public boolean hasRealisticShape() {
		if(m_Implant == null) {
			return false;
		}
		// The realistic shape is reported from the implant alone, whatever the abutment holds.
		return m_Implant.hasRealisticShape();
	}
	
	@Override
	public void addExtensionPoints(Vector<Point2d> points) {
		if( m_Implant == null) {
			return;
		}
		// Extension points go only to the implant, although showExtension reaches both parts.
		m_Implant.addExtensionPoints(points);
	}
	
	@Override
	public void removeExtensionShape() {
		if(m_Implant == null) {
			return;
		}
		m_Implant.removeExtensionShape();
	}
	
	@Override
	public boolean hasExtensionShape() {
		if(m_Implant == null) {
			return false;
		}
		return m_Implant.hasExtensionShape() ;
	}
	
	@Override
	public void addImplantSafetyAreaPoints(Vector<Point2d> points) {
		if(m_Implant == null) {
			return;
		}
		// Safety-area points and queries go only to the implant; the abutment keeps no safety area
		// here.
		m_Implant.addImplantSafetyAreaPoints(points);
	}
	
	@Override
	public void removeImplantSafetyShape() {
		if(m_Implant == null) {
			return;
		}
		m_Implant.removeImplantSafetyShape();
	}
	
	@Override
	public boolean hasImplantSafetyShape() {
		if(m_Implant == null) {
			return false;
		}
		return m_Implant.hasImplantSafetyShape();
	}
	
	@Override
	public void addNerveSafetyAreaPoints(Vector<Point2d> points) {
		if(m_Implant == null) {
			return;
		}
		// Nerve safety points go to the implant alone, as with the implant safety area.
		m_Implant.addNerveSafetyAreaPoints(points);
	}
	
	@Override
	public void removeNerveSafetyShape() {
		if(m_Implant == null) {
			return;
		}
		m_Implant.removeNerveSafetyShape();
	}
	
	@Override
	public boolean hasNerveSafetyShape() {
		if(m_Implant == null) {
			return false;
		}
		return m_Implant.hasNerveSafetyShape();
	}
	
}
