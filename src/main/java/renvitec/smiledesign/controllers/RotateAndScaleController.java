package renvitec.smiledesign.controllers;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import renvitec.smiledesign.Shell;
import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;

/**
 * Places the intraoral image over the face image: a drag on the image moves it, a drag on the
 * handle at its corner turns and scales it about its centre. Each change is written to the
 * layer's intra offset, scale and angle. A double click ends the placement: the listeners get an
 * ActionEvent with id 1.
 */
public class RotateAndScaleController implements IController {

	/** Id of the event sent when the placement is done. */
	public static final int EVENT_DONE = 1;

	static final double HANDLE_SIZE_DEF = 6;

	private Component m_View;
	private LayerImage m_Layer;
	private Shell m_Shell;
	private Point2D m_Location = new Point2D.Double();
	private double m_Scale = 1;
	private double m_Angle;
	private double m_ViewScale = 1;
	private Point2D m_PrevPoint;
	private int m_DragType;
	private boolean m_Modified;
	private List<ActionListener> m_Listeners = new ArrayList<ActionListener>();

	public RotateAndScaleController(Component aView, LayerImage aLayer) {
		m_View = aView;
		m_Layer = aLayer;
	}

	public void setView(Component aView) {
		m_View = aView;
	}

	public void setShell(Shell aShell) {
		m_Shell = aShell;
	}

	public void addListener(ActionListener aListener) {
		m_Listeners.add(aListener);
	}

	/**
	 * Starts from the image at its own size, not turned.
	 */
	public void preScale() {
		m_Scale = 1;
		m_Angle = 0;
		store();
	}

	public void setInitialScale(double aScale) {
		m_Scale = aScale;
		store();
	}

	public Point2D getLocation() {
		return m_Location;
	}

	/**
	 * Puts the centre of the image there.
	 */
	public void setLocation(Point2D aLocation) {
		m_Location = new Point2D.Double(aLocation.getX(), aLocation.getY());
		store();
	}

	/**
	 * Takes back the placement stored in the layer.
	 */
	public void restoreIntraPosition() {
		m_Location = new Point2D.Double(m_Layer.getIntraImageOffsetX(), m_Layer.getIntraImageOffsetY());
		m_Scale = m_Layer.getIntraImageScale();
		m_Angle = m_Layer.getIntraImageAngle();
		// This does not call store; the layer already holds these values.
		repaint();
	}

	public void setTransparency(int aTransparency) {
		m_Layer.setTransparency(aTransparency);
		repaint();
	}

	private void store() {
		m_Layer.setIntraImageOffset(m_Location.getX(), m_Location.getY());
		m_Layer.setIntraImageScale(m_Scale);
		m_Layer.setIntraImageAngle(m_Angle);
		repaint();
	}

	private AffineTransform getTransform() {
		BufferedImage img = m_Layer.getOriginalImage();
		AffineTransform t = new AffineTransform();
		t.translate(m_Location.getX(), m_Location.getY());
		t.rotate(m_Angle);
		t.scale(m_Scale, m_Scale);
		// Read from the last step to the first: the image centre is moved to the origin, scaled,
		// turned, and then moved to m_Location. m_Location is thus the image centre, and turning
		// and scaling happen about it.
		t.translate(-img.getWidth() / 2.0, -img.getHeight() / 2.0);
		return t;
	}

	private Point2D getHandle() {
		BufferedImage img = m_Layer.getOriginalImage();
		// The handle is the image's corner at (width, height), carried through the placement.
		return getTransform().transform(new Point2D.Double(img.getWidth(), img.getHeight()), null);
	}

	private double getHandleSize() {
		return AbstractControlWithPoints.getViewCalibratedScaleFactor(HANDLE_SIZE_DEF, m_ViewScale, AbstractControlWithPoints.DEFAULT_CALIB);
	}

	@Override
	public boolean isHitted(Point2D aPoint) {
		// Without an image there is nothing to hit, and getHandle would need the image's size.
		BufferedImage img = m_Layer.getOriginalImage();
		if (img == null)
			return false;
		return getHandle().distance(aPoint) < 2 * getHandleSize()
				|| getTransform().createTransformedShape(new Rectangle2D.Double(0, 0, img.getWidth(), img.getHeight())).contains(aPoint);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (m_Layer.getOriginalImage() == null)
			return;
		Point2D p = new Point2D.Double(e.getX(), e.getY());
		m_PrevPoint = p;
		// 2 is the corner handle, 1 the image body and 0 nothing. The handle is tested first, so
		// it wins over the body it overlaps.
		m_DragType = getHandle().distance(p) < 2 * getHandleSize() ? 2 : (isHitted(p) ? 1 : 0);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (m_PrevPoint == null || m_DragType == 0)
			return;
		Point2D p = new Point2D.Double(e.getX(), e.getY());
		if (m_DragType == 1) {
			m_Location = new Point2D.Double(m_Location.getX() + p.getX() - m_PrevPoint.getX(), m_Location.getY() + p.getY() - m_PrevPoint.getY());
		} else {
			// The scale follows the ratio of the cursor's distances from the centre: moving from
			// 100 to 120 px away multiplies it by 1.2. A zero distance skips the step, so the
			// scale never becomes 0 or infinite.
			double d0 = m_PrevPoint.distance(m_Location);
			double d1 = p.distance(m_Location);
			if (d0 > 0 && d1 > 0)
				m_Scale *= d1 / d0;
			// The angle adds the change in the cursor's direction about the centre. A step across
			// the direction left of the centre adds about ±2pi, which turns the image the same
			// way.
			m_Angle += Math.atan2(p.getY() - m_Location.getY(), p.getX() - m_Location.getX())
					- Math.atan2(m_PrevPoint.getY() - m_Location.getY(), m_PrevPoint.getX() - m_Location.getX());
		}
		m_PrevPoint = p;
		setModified();
		store();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		m_PrevPoint = null;
		m_DragType = 0;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Only the second click of a double click ends the placement.
		if (e.getClickCount() < 2)
			return;
		ActionEvent lEvent = new ActionEvent(this, EVENT_DONE, "done");
		// The listeners are called on a copy, so a listener may add listeners or call unregister,
		// which clears the list, while the event is being sent.
		for (ActionListener l : new ArrayList<ActionListener>(m_Listeners))
			l.actionPerformed(lEvent);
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

	/**
	 * Draws the image at its placement and transparency (percent of opacity), its frame and the
	 * corner handle.
	 */
	@Override
	public void draw(Graphics2D g, Rectangle aRect, double aScale) {
		BufferedImage img = m_Layer.getOriginalImage();
		if (img == null)
			return;
		Composite lOld = g.getComposite();
		// Here the layer value is used as opacity: 70 draws at alpha 0.7. It is clamped to the 0
		// to 1 range that AlphaComposite accepts.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, m_Layer.getTransparency() / 100f))));
		g.drawImage(img, getTransform(), null);
		g.setComposite(lOld);
		g.setStroke(new BasicStroke((float) (1 / Math.max(aScale, 0.01))));
		g.setColor(Color.CYAN);
		g.draw(getTransform().createTransformedShape(new Rectangle2D.Double(0, 0, img.getWidth(), img.getHeight())));
		double s = getHandleSize();
		Point2D h = getHandle();
		g.setColor(Color.ORANGE);
		g.fill(new Ellipse2D.Double(h.getX() - s, h.getY() - s, 2 * s, 2 * s));
	}

	@Override
	public void register(Component aComponent) {
		if (m_View != null) {
			m_View.removeMouseListener(this);
			m_View.removeMouseMotionListener(this);
		}
		m_View = aComponent;
		if (m_View != null) {
			m_View.addMouseListener(this);
			m_View.addMouseMotionListener(this);
		}
	}

	@Override
	public void unregister() {
		if (m_View != null) {
			m_View.removeMouseListener(this);
			m_View.removeMouseMotionListener(this);
		}
		// The listeners are dropped as well, so they must be added again after the next register.
		m_Listeners.clear();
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

	private void repaint() {
		if (m_View != null)
			m_View.repaint();
	}
}
