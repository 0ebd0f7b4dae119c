package renvitec.smiledesign.controllers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IController;

/**
 * Mouse controller of a teeth holder. A drag on a tooth moves the whole set; a drag on the handle
 * at the top of the axis turns it about the middle point; a drag on the handle at either end of
 * the arch scales it about the middle point. A double click on a tooth edits that tooth's points
 * (a ControlWithPointsController) until a double click off it or setToothEditModeOff. In CAD/CAM
 * mode the set is only moved.
 */
public class TeethHolderController implements IController {

	/**
	 * Handle radius before calibration; a handle is drawn with this radius and grabbed within
	 * twice it.
	 */
	static final double HANDLE_SIZE_DEF = 5;

	private static final int DRAG_NONE = 0;
	private static final int DRAG_MOVE = 1;
	private static final int DRAG_ROTATE = 2;
	private static final int DRAG_SCALE = 3;

	private TeethHolder m_Holder;
	private Component m_Component;
	private ControlWithPointsController m_ToothController;
	private Tooth m_EditTooth;
	private int m_DragType = DRAG_NONE;
	private Point2D m_PrevPoint;
	private double m_Scale = 1;
	private double m_ViewScale = 1;
	private double m_Caliber = AbstractControlWithPoints.DEFAULT_CALIB;
	private double m_HandleSize = HANDLE_SIZE_DEF;
	private boolean m_Locked;
	private boolean m_Selected;
	private boolean m_CadCamMode;
	private boolean m_Modified;

	public TeethHolderController(Component aComponent, TeethHolder aHolder) {
		m_Component = aComponent;
		m_Holder = aHolder;
		// Starts from the holder's own scale so getScale agrees with it before any drag.
		if (m_Holder != null)
			m_Scale = m_Holder.getScale();
	}

	@Override
	public void register(Component aComponent) {
		// The listeners leave the old component first, so the controller never listens on two
		// components, and registering the same one twice adds it only once.
		if (m_Component != null) {
			m_Component.removeMouseListener(this);
			m_Component.removeMouseMotionListener(this);
		}
		m_Component = aComponent;
		if (m_Component != null) {
			m_Component.addMouseListener(this);
			m_Component.addMouseMotionListener(this);
		}
	}

	@Override
	public void unregister() {
		// Tooth editing ends first, while the component is still known, so the tooth controller is
		// unregistered too.
		setToothEditModeOff();
		if (m_Component != null) {
			m_Component.removeMouseListener(this);
			m_Component.removeMouseMotionListener(this);
		}
		// The holder's link is cleared only if it still points here, so a newer controller on the
		// same holder is kept.
		if (m_Holder != null && m_Holder.getContoller() == this)
			m_Holder.setContoller(null);
		m_Component = null;
	}

	/**
	 * Only moving is allowed: no turning, scaling or tooth editing.
	 */
	public void setCadCamMode() {
		m_CadCamMode = true;
	}

	public void setLocked(boolean aLocked) {
		m_Locked = aLocked;
	}

	public void setSelected(boolean aSelected) {
		m_Selected = aSelected;
		if (m_Holder != null)
			m_Holder.setSelected(aSelected);
	}

	/**
	 * Ends the editing of a tooth's points.
	 */
	public void setToothEditModeOff() {
		if (m_ToothController != null) {
			m_ToothController.unregister();
			m_ToothController = null;
		}
		if (m_EditTooth != null) {
			m_EditTooth.setSelected(false);
			m_EditTooth = null;
		}
		repaint();
	}

	// ---------------------------------------------------------------- scale

	public double getScale() {
		return m_Scale;
	}

	/**
	 * Scales the set to the caliber given by setCaliber.
	 */
	public void preScale() {
		if (m_Holder == null)
			return;
		// The holder needs the caliber before preScale, which scales to DEFAULT_CALIB over it.
		m_Holder.setCaliber(m_Caliber);
		m_Holder.preScale();
		// preScale sets an absolute scale, so it is read back rather than multiplied.
		m_Scale = m_Holder.getScale();
		updateScale();
	}

	public void scale(double aFactor) {
		if (m_Holder == null)
			return;
		m_Holder.scale(aFactor);
		m_Holder.updatePoints();
		// Kept in step with the holder, which multiplies its own scale by the same factor.
		m_Scale *= aFactor;
		setModified();
		repaint();
	}

	public void calcRotatePoint() {
		if (m_Holder != null)
			m_Holder.calcRotatePoint();
	}

	public void setCaliber(double aCaliber) {
		m_Caliber = aCaliber;
		if (m_Holder != null)
			m_Holder.setCaliber(aCaliber);
		updateScale();
	}

	@Override
	public void setViewScale(double aViewScale) {
		m_ViewScale = aViewScale;
		if (m_ToothController != null)
			m_ToothController.setViewScale(aViewScale);
		updateScale();
	}

	/**
	 * Handles keep their size on the screen.
	 */
	public void updateScale() {
		m_HandleSize = AbstractControlWithPoints.getViewCalibratedScaleFactor(HANDLE_SIZE_DEF, m_ViewScale, m_Caliber);
	}

	@Override
	public boolean isModified() {
		return m_Modified;
	}

	@Override
	public void setModified() {
		m_Modified = true;
		if (m_Holder != null)
			m_Holder.setModified();
	}

	@Override
	public void clearModified() {
		m_Modified = false;
	}

	// ---------------------------------------------------------------- hits

	private Point2D[] getScaleHandles() {
		return new Point2D[] { m_Holder.LeftPoint, m_Holder.RightPoint };
	}

	@Override
	public boolean isHitted(Point2D aPoint) {
		if (m_Holder == null)
			return false;
		if (m_Holder.isHitted(aPoint))
			return true;
		if (m_CadCamMode)
			return false;
		// Handles are grabbed within twice their drawn radius.
		if (m_Holder.RotationPointTop.distance(aPoint) < 2 * m_HandleSize)
			return true;
		for (Point2D p : getScaleHandles())
			if (p.distance(aPoint) < 2 * m_HandleSize)
				return true;
		return false;
	}

	// ---------------------------------------------------------------- mouse

	@Override
	public void mousePressed(MouseEvent e) {
		// While a tooth is edited its controller takes the mouse, so no press acts on both.
		if (m_Holder == null || m_Locked || m_ToothController != null)
			return;
		Point2D p = new Point2D.Double(e.getX(), e.getY());
		m_PrevPoint = p;
		m_DragType = DRAG_NONE;
		// A right press only ends the previous drag; the selection stays as it was.
		if (SwingUtilities.isRightMouseButton(e))
			return;
		// A handle wins over a tooth it overlaps, and the turning handle wins over the scaling
		// ones.
		if (!m_CadCamMode && m_Holder.RotationPointTop.distance(p) < 2 * m_HandleSize) {
			m_DragType = DRAG_ROTATE;
		} else if (!m_CadCamMode && (m_Holder.LeftPoint.distance(p) < 2 * m_HandleSize || m_Holder.RightPoint.distance(p) < 2 * m_HandleSize)) {
			m_DragType = DRAG_SCALE;
		} else if (m_Holder.isHitted(p)) {
			m_DragType = DRAG_MOVE;
		}
		// A press off the set and its handles deselects it, and with it its teeth.
		setSelected(m_DragType != DRAG_NONE);
		repaint();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// m_PrevPoint is null when the press was ignored or after a release.
		if (m_Holder == null || m_Locked || m_PrevPoint == null || m_ToothController != null)
			return;
		Point2D p = new Point2D.Double(e.getX(), e.getY());
		Point2D m = m_Holder.MiddlePoint;
		switch (m_DragType) {
		case DRAG_MOVE:
			m_Holder.move(p.getX() - m_PrevPoint.getX(), p.getY() - m_PrevPoint.getY());
			break;
		case DRAG_ROTATE: {
			// The turn is the change of the mouse's angle about the middle point. From (m.x + 10,
			// m.y) to (m.x, m.y + 10) the angles are 0 and pi/2, so the set turns by pi/2.
			double a0 = Math.atan2(m_PrevPoint.getY() - m.getY(), m_PrevPoint.getX() - m.getX());
			double a1 = Math.atan2(p.getY() - m.getY(), p.getX() - m.getX());
			m_Holder.rotate(a1 - a0);
			break;
		}
		case DRAG_SCALE: {
			// The factor is the change of the mouse's distance from the middle point: from 40 to
			// 50 it is 1.25. A zero distance would divide by zero or shrink the set onto the
			// middle point for good.
			double d0 = m_PrevPoint.distance(m);
			double d1 = p.distance(m);
			if (d0 > 0 && d1 > 0) {
				m_Holder.scale(d1 / d0);
				m_Scale *= d1 / d0;
			}
			break;
		}
		// A drag that started off the set changes nothing and does not set the modified flag.
		default:
			return;
		}
		// The teeth have moved; the arch ends, axis and boxes are worked out from them again.
		m_Holder.updatePoints();
		// Each event applies only the change since the previous one, not since the press.
		m_PrevPoint = p;
		setModified();
		repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		m_PrevPoint = null;
		m_DragType = DRAG_NONE;
		repaint();
	}

	/**
	 * A double click on a tooth starts editing its points; a double click anywhere else ends it.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (m_Holder == null || m_Locked || m_CadCamMode || e.getClickCount() < 2)
			return;
		Point2D p = new Point2D.Double(e.getX(), e.getY());
		Tooth t = m_Holder.getHittedTooth(p);
		// A double click on the tooth being edited keeps editing it.
		if (m_ToothController != null && t == m_EditTooth)
			return;
		setToothEditModeOff();
		if (t != null && m_Holder.isToothEditEnabled()) {
			m_EditTooth = t;
			m_ToothController = new ControlWithPointsController(m_Component, t);
			// The tooth controller gets the same caliber and view scale so its handles have the
			// same size.
			m_ToothController.setCaliber(m_Caliber);
			m_ToothController.setViewScale(m_ViewScale);
			t.setSelected(true);
		}
		repaint();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	// ---------------------------------------------------------------- drawing

	/**
	 * Draws the axis with its turning handle and the scaling handles at the ends of the arch;
	 * while a tooth is edited, its points.
	 */
	@Override
	public void draw(Graphics2D g, Rectangle aRect, double aScale) {
		if (m_Holder == null || !m_Holder.isVisible())
			return;
		// While a tooth is edited only its points are drawn, not the axis and handles.
		if (m_ToothController != null) {
			m_ToothController.draw(g, aRect, aScale);
			return;
		}
		if (m_CadCamMode || !m_Selected)
			return;
		double s = m_HandleSize;
		// A one pixel line at any zoom; the minimum keeps a zero scale from dividing by zero.
		g.setStroke(new BasicStroke((float) (1 / Math.max(aScale, 0.01))));
		g.setColor(Color.CYAN);
		g.draw(new Line2D.Double(m_Holder.RotationPoint, m_Holder.RotationPointTop));
		g.draw(new Line2D.Double(m_Holder.LeftPoint, m_Holder.RightPoint));
		g.setColor(Color.ORANGE);
		Point2D r = m_Holder.RotationPointTop;
		g.fill(new Ellipse2D.Double(r.getX() - s, r.getY() - s, 2 * s, 2 * s));
		g.setColor(Color.GREEN);
		for (Point2D p : getScaleHandles())
			g.fill(new Ellipse2D.Double(p.getX() - s, p.getY() - s, 2 * s, 2 * s));
	}

	private void repaint() {
		if (m_Component != null)
			m_Component.repaint();
	}
}
