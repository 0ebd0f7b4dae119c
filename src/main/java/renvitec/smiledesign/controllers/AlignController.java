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

import renvitec.smiledesign.Shell;
import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.interfaces.IImage;

/**
 * Straightens the face image: shows the facial midline through the rotation point; a drag on the
 * handle at its top turns the line, and the angle goes to the selected image's rotation; a drag on
 * the centre moves the rotation point.
 */
public class AlignController implements IController {

	/** Length of the midline in millimetres. */
	public static final double LINE_LENGTH_MM = 120;

	static final double HANDLE_SIZE_DEF = 6;

	private Component m_ImageControl;
	private Shell m_Shell;
	private double m_Angle;
	private Point2D m_RotationPoint = new Point2D.Double();
	private double m_Caliber = AbstractControlWithPoints.DEFAULT_CALIB;
	private double m_ViewScale = 1;
	/**
	 * 120 mm at the default caliber is 700 px, so half of it is 350 px.
	 */
	private double m_HalfLength = LINE_LENGTH_MM / AbstractControlWithPoints.DEFAULT_CALIB / 2;
	private Point2D m_PrevPoint;
	private int m_DragType;
	private boolean m_Modified;

	public AlignController(Component aImageControl, Shell aShell) {
		m_ImageControl = aImageControl;
		m_Shell = aShell;
	}

	public void setImageControl(Component aImageControl) {
		m_ImageControl = aImageControl;
	}

	public void setAngle(double aAngle) {
		m_Angle = aAngle;
	}

	public void setRotationPoint(double x, double y) {
		m_RotationPoint = new Point2D.Double(x, y);
	}

	public void setCaliber(double aCaliber) {
		m_Caliber = aCaliber;
	}

	/**
	 * Gives the midline its length in image pixels at the caliber set.
	 */
	public void preScale() {
		// For example, a caliber of 0.1 gives a half length of 600 px. A zero caliber gives an
		// infinite line.
		m_HalfLength = LINE_LENGTH_MM / m_Caliber / 2;
	}

	private Point2D getTop() {
		// Angle 0 points straight up because image y runs down. A positive angle tips the top to
		// the right, so pi/2 puts it at the rotation point plus (m_HalfLength, 0).
		return new Point2D.Double(m_RotationPoint.getX() + Math.sin(m_Angle) * m_HalfLength, m_RotationPoint.getY() - Math.cos(m_Angle) * m_HalfLength);
	}

	private Point2D getBottom() {
		return new Point2D.Double(m_RotationPoint.getX() - Math.sin(m_Angle) * m_HalfLength, m_RotationPoint.getY() + Math.cos(m_Angle) * m_HalfLength);
	}

	private double getHandleSize() {
		return AbstractControlWithPoints.getViewCalibratedScaleFactor(HANDLE_SIZE_DEF, m_ViewScale, m_Caliber);
	}

	/**
	 * Writes the angle and the rotation point to the selected image.
	 */
	private void store() {
		IImage img = m_Shell == null ? null : m_Shell.getSelectedImage();
		if (img != null) {
			img.setRotationAngle(m_Angle);
			img.setRotationPoint(m_RotationPoint.getX(), m_RotationPoint.getY());
		}
		if (m_ImageControl != null)
			m_ImageControl.repaint();
	}

	@Override
	public boolean isHitted(Point2D aPoint) {
		return getTop().distance(aPoint) < 2 * getHandleSize() || m_RotationPoint.distance(aPoint) < 2 * getHandleSize();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		Point2D p = new Point2D.Double(e.getX(), e.getY());
		m_PrevPoint = p;
		// 2 is the top handle, 1 the rotation point and 0 nothing. The handle is tested first, so
		// it wins where the two overlap. The hit radius is twice the dot radius.
		m_DragType = getTop().distance(p) < 2 * getHandleSize() ? 2 : (m_RotationPoint.distance(p) < 2 * getHandleSize() ? 1 : 0);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (m_PrevPoint == null || m_DragType == 0)
			return;
		Point2D p = new Point2D.Double(e.getX(), e.getY());
		if (m_DragType == 1)
			m_RotationPoint = new Point2D.Double(m_RotationPoint.getX() + p.getX() - m_PrevPoint.getX(), m_RotationPoint.getY() + p.getY() - m_PrevPoint.getY());
		else
			m_Angle = Math.atan2(p.getX() - m_RotationPoint.getX(), m_RotationPoint.getY() - p.getY());
		m_PrevPoint = p;
		setModified();
		// Every drag step is written to the image, so its rotation follows live.
		store();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		m_PrevPoint = null;
		m_DragType = 0;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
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

	@Override
	public void draw(Graphics2D g, Rectangle aRect, double aScale) {
		double s = getHandleSize();
		g.setStroke(new BasicStroke((float) (1.5 / Math.max(aScale, 0.01))));
		g.setColor(Color.CYAN);
		g.draw(new Line2D.Double(getBottom(), getTop()));
		g.setColor(Color.ORANGE);
		Point2D t = getTop();
		g.fill(new Ellipse2D.Double(t.getX() - s, t.getY() - s, 2 * s, 2 * s));
		g.setColor(Color.GREEN);
		g.fill(new Ellipse2D.Double(m_RotationPoint.getX() - s, m_RotationPoint.getY() - s, 2 * s, 2 * s));
	}

	@Override
	public void register(Component aComponent) {
		// The listeners are removed from the old component first so that a second register does
		// not add them twice.
		if (m_ImageControl != null) {
			m_ImageControl.removeMouseListener(this);
			m_ImageControl.removeMouseMotionListener(this);
		}
		m_ImageControl = aComponent;
		if (m_ImageControl != null) {
			m_ImageControl.addMouseListener(this);
			m_ImageControl.addMouseMotionListener(this);
		}
	}

	@Override
	public void unregister() {
		if (m_ImageControl != null) {
			m_ImageControl.removeMouseListener(this);
			m_ImageControl.removeMouseMotionListener(this);
		}
	}

	@Override
	public void setViewScale(double aViewScale) {
		m_ViewScale = aViewScale;
	}

	@Override
	public boolean isModified() {
		return m_Modified;
	}

	@Override
	public void setModified() {
		m_Modified = true;
		if (m_Shell != null)
			m_Shell.setModified();
	}

	@Override
	public void clearModified() {
		m_Modified = false;
	}
}
