package renvitec.smiledesign.controls;

import java.awt.Color;
import java.awt.geom.Point2D;

import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.interfaces.IControlsHolder;

/**
 * The smile area: the inner outline of the lips, a closed spline the user shapes by its points.
 * The teeth are laid out inside it. Its outline is drawn for the default caliber, so preScale
 * gives it its size in millimetres on a calibrated image.
 */
public class SmileArea extends AbstractControlWithPoints {

	/**
	 * The default outline, 300 wide at the default caliber (about 51 mm): the upper lip line
	 * across the top, the lower lip curve below, centred on the origin.
	 */
	public static Point2D[] getDefaultPoints() {
		// Eight points in order round the outline: five along the upper lip from left to right,
		// then three back along the lower lip.
		return new Point2D[] {
			new Point2D.Double(-150, -10),
			new Point2D.Double(-75, -30),
			new Point2D.Double(0, -25),
			new Point2D.Double(75, -30),
			new Point2D.Double(150, -10),
			new Point2D.Double(75, 45),
			new Point2D.Double(0, 60),
			new Point2D.Double(-75, 45)
		};
	}

	/**
	 * A smile area that belongs to no holder yet.
	 */
	public SmileArea() {
		this(null);
	}

	public SmileArea(IControlsHolder aHolder) {
		super(aHolder);
		// A fully transparent fill; only the red outline shows.
		m_Color = new Color(255, 255, 255, 0);
		m_OutlineColor = Color.RED;
		m_Transparency = 0;
		Points = getDefaultPoints();
		// The shape is built from the points at once, before the first draw.
		updatePoints();
	}

	/**
	 * Fills nothing: only the outline is drawn over the face.
	 */
	@Override
	public void drawFilledShape(java.awt.Graphics2D g, java.awt.Rectangle aRect) {
		;
	}

	@Override
	public boolean remove() {
		// Only a smile area in a holder can be removed.
		if (_ControlsHolder != null) {
			_ControlsHolder.removeControl(this);
			return true;
		}
		return false;
	}

	/**
	 * A deep copy with its own points; the controller is not copied.
	 */
	public SmileArea copy() {
		// The constructor's default points are replaced below.
		SmileArea s = new SmileArea(_ControlsHolder);
		s._isVisible = _isVisible;
		s._isSelected = _isSelected;
		s.Points = copy(Points);
		s.ControlPoint = copy(ControlPoint);
		s.setOffsetX(getOffsetX());
		s.setOffsetY(getOffsetY());
		s.m_Scale = m_Scale;
		s.m_InitScale = m_InitScale;
		s.m_Angle = m_Angle;
		s.m_AngleTotal = m_AngleTotal;
		s.m_Caliber = m_Caliber;
		s.m_CenterX = m_CenterX;
		s.m_CenterY = m_CenterY;
		s.m_Transparency = m_Transparency;
		s.m_Stroke = m_Stroke;
		s.m_Color = copy(m_Color);
		s.m_OutlineColor = copy(m_OutlineColor);
		s.m_bShowBox = m_bShowBox;
		s.m_bShowBoxSize = m_bShowBoxSize;
		s.m_Annotation = m_Annotation;
		// A null location is passed on as null.
		s.setLocation(getLocation() == null ? null : copy(getLocation()));
		return s;
	}
}
