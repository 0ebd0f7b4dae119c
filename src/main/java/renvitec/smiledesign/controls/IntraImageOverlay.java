package renvitec.smiledesign.controls;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import renvitec.smiledesign.abstracts.AbstractControl;
import renvitec.smiledesign.ui.LayerImage;

/**
 * The intraoral image shown over the face image where it was aligned: centred on its intra
 * offset, turned by its intra angle and scaled by its intra scale. It is only shown, not edited.
 */
public class IntraImageOverlay extends AbstractControl {

	private Component m_Component;
	private BufferedImage m_Image;
	private Point2D m_Location = new Point2D.Double();
	private double m_Scale = 1;
	private double m_Angle;
	/**
	 * Opacity in percent, 100 opaque; restoreIntraPosition takes it from the layer.
	 */
	private int m_Transparency = 100;

	public IntraImageOverlay(Component aComponent, BufferedImage aImage) {
		// No controls holder, so remove has nothing to take it out of.
		super(null);
		m_Component = aComponent;
		m_Image = aImage;
		_isVisible = true;
	}

	/**
	 * Takes the placement the intra image was aligned with.
	 */
	public void restoreIntraPosition(LayerImage aIntra) {
		m_Location = new Point2D.Double(aIntra.getIntraImageOffsetX(), aIntra.getIntraImageOffsetY());
		m_Scale = aIntra.getIntraImageScale();
		m_Angle = aIntra.getIntraImageAngle();
		m_Transparency = aIntra.getTransparency();
	}

	/**
	 * Image to overlay transform: the image centre goes to the location.
	 */
	public AffineTransform getTransform() {
		// The steps act on a point in reverse order: the image centre goes to the origin, is
		// scaled, turned, then moved to the location. A 200 x 100 image at scale 2, angle 0 and
		// location (500, 300) has its corner (0, 0) at (300, 200).
		AffineTransform t = new AffineTransform();
		t.translate(m_Location.getX(), m_Location.getY());
		t.rotate(m_Angle);
		t.scale(m_Scale, m_Scale);
		// Needs m_Image: draw checks it for null, getShape and isHitted do not.
		t.translate(-m_Image.getWidth() / 2.0, -m_Image.getHeight() / 2.0);
		return t;
	}

	/**
	 * The opacity in percent: 100 draws the image opaque.
	 */
	@Override
	public void setTransparency(int aTransparency) {
		m_Transparency = aTransparency;
		if (m_Component != null)
			m_Component.repaint();
	}

	@Override
	public void draw(Graphics2D g, Rectangle aRect, double aScale) {
		if (!isVisible() || m_Image == null)
			return;
		Composite lOld = g.getComposite();
		// Clamped to 0..1, the range AlphaComposite.getInstance accepts.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, m_Transparency / 100f))));
		g.drawImage(m_Image, getTransform(), null);
		g.setComposite(lOld);
	}

	@Override
	public Shape getShape() {
		return getTransform().createTransformedShape(new Rectangle2D.Double(0, 0, m_Image.getWidth(), m_Image.getHeight()));
	}

	@Override
	public boolean isHitted(Point2D aPoint) {
		return getShape().contains(aPoint);
	}

	@Override
	public Point2D getLocation() {
		return m_Location;
	}

	@Override
	public void setLocation(Point2D aPoint) {
		// Stores the given point itself; move puts a new one in.
		m_Location = aPoint;
	}

	@Override
	public void move(double dx, double dy) {
		m_Location = new Point2D.Double(m_Location.getX() + dx, m_Location.getY() + dy);
	}

	@Override
	public void scale(double aFactor) {
		m_Scale *= aFactor;
	}

	@Override
	public void rotate(double aAngle) {
		m_Angle += aAngle;
	}

	@Override
	public void rotate(double aAngle, double aScale) {
		m_Angle += aAngle;
		m_Scale *= aScale;
	}

	@Override
	public void rotate(double aAngle, double aScale, Point2D aOrbit) {
		double cos = Math.cos(aAngle), sin = Math.sin(aAngle);
		double x = m_Location.getX() - aOrbit.getX(), y = m_Location.getY() - aOrbit.getY();
		// The location turns about the orbit and its distance to it scales: (10, 0) about the
		// origin by pi/2 and 2 goes to (0, 20).
		m_Location = new Point2D.Double((x * cos - y * sin) * aScale + aOrbit.getX(), (x * sin + y * cos) * aScale + aOrbit.getY());
		rotate(aAngle, aScale);
	}

	@Override
	public boolean remove() {
		return false;
	}

	@Override
	public void setViewScale(double aViewScale) {
	}

	@Override
	public void cleanup() {
		m_Image = null;
		m_Component = null;
	}
}
