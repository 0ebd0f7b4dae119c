package renvitec.smiledesign.abstracts;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import sellemex.types.CAnnotation;
import renvitec.smiledesign.interfaces.IControlsHolder;

import sellemex.tools.Vec2;

/**
 * Base of the smile design controls drawn as a closed cardinal spline through a few control points
 * (a tooth, the smile area).
 * <p>
 * {@link #Points} are local: a point p is drawn at location + offset + scale * p. Rotation is
 * applied to the local points themselves, so no angle enters that mapping. updatePoints works out
 * from them, in this order, the spline through the local points ({@link #m_SplinePoints}), the
 * points in image space ({@link #m_ScreenPoints}), the spline in image space ({@link #m_Spline},
 * also kept as the contour), the path drawn and hit ({@link #_Path}), the centers and the box.
 */
public abstract class AbstractControlWithPoints extends AbstractControl {

	/** Default caliber, millimetres per image pixel, that the stored outlines are drawn for. */
	public static final double DEFAULT_CALIB = 0.17142857142857143;

	/** Tension of the spline drawn through the control points. */
	public static final double SPLINE_TENSION = 0.5;

	/** Local control points; see the class comment. */
	public Point2D[] Points = new Point2D[0];
	/**
	 * Control points in image space, one per entry of Points and in the same order. getPointIndex
	 * returns indices into this array, and movePoint and removePoint apply them to Points, so the
	 * two line up only after updatePoints.
	 */
	public Point2D[] m_ScreenPoints = new Point2D[0];
	public Point2D[] m_SplinePoints = new Point2D[0];
	public Point2D[] m_Spline = new Point2D[0];
	public Point2D[] _contour = new Point2D[0];
	public Path2D.Double _Path;

	/** Point the holder lays the control out by, in image space. */
	public Point2D ControlPoint = new Point2D.Double(0, 0);

	private Point2D m_Location = new Point2D.Double(0, 0);
	private double m_OffsetX;
	private double m_OffsetY;

	public double m_Scale = 1;
	protected double m_InitScale = 1;
	public double m_Angle;
	public double m_AngleTotal;
	public double m_Caliber = DEFAULT_CALIB;
	protected double m_ViewScale = 1;

	/** Center of the local spline bounds. */
	public double m_CenterX;
	public double m_CenterY;
	/** The same center in image space. */
	public double m_CenterScreenX;
	public double m_CenterScreenY;

	/** Transparency in percent: 0 draws opaque, 100 draws nothing. */
	public int m_Transparency;
	public float m_Stroke = 1.5f;
	public Color m_Color = Color.WHITE;
	public Color m_OutlineColor = Color.BLUE;

	public boolean m_bShowBox;
	public boolean m_bShowBoxSize;
	/** Box around the outline in image space, its size in millimetres and its ratio. */
	public double m_BoxWidth;
	public double m_BoxHeight;
	public double m_BoxRatio;
	public Point2D m_BoxPoint0 = new Point2D.Double();
	public Point2D m_BoxPoint1 = new Point2D.Double();
	public Point2D m_BoxPoint2 = new Point2D.Double();
	public Point2D m_BoxPoint3 = new Point2D.Double();

	protected Component m_Component;
	protected boolean m_Locked;
	protected boolean m_Modified;
	protected CAnnotation m_Annotation;

	protected AbstractControlWithPoints(IControlsHolder aContainer) {
		super(aContainer);
		_isVisible = true;
	}

	/**
	 * The component the control is edited on; repaints go to it.
	 */
	public void setComponent(Component aComponent) {
		m_Component = aComponent;
	}

	public Component getComponent() {
		return m_Component;
	}

	/**
	 * A locked control ignores the mouse.
	 */
	public boolean isLocked() {
		return m_Locked;
	}

	public void setLocked(boolean aLocked) {
		m_Locked = aLocked;
	}

	public boolean isModified() {
		return m_Modified;
	}

	public void setModified() {
		m_Modified = true;
	}

	public void clearModified() {
		m_Modified = false;
	}

	public CAnnotation getAnnotation() {
		return m_Annotation;
	}

	public void setAnnotation(CAnnotation aAnnotation) {
		m_Annotation = aAnnotation;
	}

	// ---------------------------------------------------------------- placement

	@Override
	public Point2D getLocation() {
		return m_Location;
	}

	@Override
	public void setLocation(Point2D aPoint) {
		// A null location is stored but the points are not updated. toScreen then treats it as the
		// origin.
		m_Location = aPoint;
		if (m_Location != null)
			updatePoints();
	}

	public void setLocation(double x, double y) {
		setLocation(new Point2D.Double(x, y));
	}

	/**
	 * Sets the location without working the points out again.
	 */
	public void setLocationOnly(double x, double y) {
		// The cached points and path still show the old place until updatePoints runs.
		m_Location = new Point2D.Double(x, y);
	}

	public double getOffsetX() {
		return m_OffsetX;
	}

	public double getOffsetY() {
		return m_OffsetY;
	}

	public void setOffsetX(double aOffsetX) {
		m_OffsetX = aOffsetX;
	}

	public void setOffsetY(double aOffsetY) {
		m_OffsetY = aOffsetY;
	}

	public double getScale() {
		return m_Scale;
	}

	public void setScale(double aScale) {
		// This does not update the points; updateScale or updatePoints must follow.
		m_Scale = aScale;
	}

	public double getInitScale() {
		return m_InitScale;
	}

	/**
	 * The scale the control was fitted with; dot sizes are measured against it.
	 */
	public void setInitialScale(double aScale) {
		m_InitScale = aScale;
	}

	/**
	 * Scales the stored outline to the caliber of the image: an outline drawn for DEFAULT_CALIB
	 * keeps its size in millimetres. The scale reached becomes the initial scale.
	 */
	public void preScale() {
		// For example, a caliber of 0.1 gives a scale of 1.714. One local unit is then 1.714 px,
		// which is 0.1714 mm, the same as at the default caliber. A zero caliber gives an infinite
		// scale.
		double lScale = DEFAULT_CALIB / m_Caliber;
		m_Scale = lScale;
		m_InitScale = lScale;
		updatePoints();
	}

	public double getCaliber() {
		return m_Caliber;
	}

	public void setCaliber(double aCaliber) {
		// This alone does not rescale; preScale applies the caliber.
		m_Caliber = aCaliber;
	}

	public void setTransparency(int aTransparency) {
		m_Transparency = aTransparency;
	}

	public int getTransparency() {
		return m_Transparency;
	}

	@Override
	public void setViewScale(double aViewScale) {
		m_ViewScale = aViewScale;
	}

	/**
	 * Called by the controller when its scale or view scale changed.
	 */
	public void updateScale() {
		updatePoints();
	}

	// ---------------------------------------------------------------- points

	public void setPoints(Point2D[] aPoints) {
		Points = aPoints;
	}

	public void setScreenPoints(Point2D[] aPoints) {
		m_ScreenPoints = aPoints;
	}

	public void setSplinePoints(Point2D[] aPoints) {
		m_SplinePoints = aPoints;
	}

	public void setSpline(Point2D[] aPoints) {
		m_Spline = aPoints;
	}

	public Point2D[] getSplinePoints() {
		// An empty cache is rebuilt from Points. With empty Points the cache stays empty and is
		// rebuilt on every call.
		if (m_SplinePoints == null || m_SplinePoints.length == 0)
			m_SplinePoints = CardinalSpline.cardinalSpline(Points, SPLINE_TENSION, true);
		return m_SplinePoints;
	}

	/**
	 * The control points in image space, as the controller shows and drags them.
	 */
	public Point2D[] getControlPoints() {
		return m_ScreenPoints;
	}

	public Point2D toScreen(Point2D p) {
		Point2D l = m_Location == null ? new Point2D.Double() : m_Location;
		return new Point2D.Double(l.getX() + m_OffsetX + m_Scale * p.getX(), l.getY() + m_OffsetY + m_Scale * p.getY());
	}

	public Point2D toLocal(Point2D p) {
		Point2D l = m_Location == null ? new Point2D.Double() : m_Location;
		return new Point2D.Double((p.getX() - l.getX() - m_OffsetX) / m_Scale, (p.getY() - l.getY() - m_OffsetY) / m_Scale);
	}

	/**
	 * Works out the splines, the image space points, the path, the centers and the box from the
	 * local points.
	 */
	public void updatePoints() {
		// After cleanup Points is null, so every derived array and the path keep their last
		// values.
		if (Points == null)
			return;
		// The order matters. The image space spline is mapped from the local spline, _Path is
		// built from m_Spline, and calcBox reads m_Spline. updateCenters and calcBox must
		// therefore run last.
		m_SplinePoints = CardinalSpline.cardinalSpline(Points, SPLINE_TENSION, true);
		m_ScreenPoints = new Point2D[Points.length];
		for (int i = 0; i < Points.length; i++)
			m_ScreenPoints[i] = toScreen(Points[i]);
		m_Spline = new Point2D[m_SplinePoints.length];
		for (int i = 0; i < m_SplinePoints.length; i++)
			m_Spline[i] = toScreen(m_SplinePoints[i]);
		_contour = copy(m_Spline);
		_Path = createPath(m_Spline);
		updateCenters();
		calcBox();
	}

	/**
	 * The image space center follows the local center.
	 */
	public void updateCenters() {
		Point2D c = toScreen(new Point2D.Double(m_CenterX, m_CenterY));
		m_CenterScreenX = c.getX();
		m_CenterScreenY = c.getY();
	}

	/**
	 * The box is the outline's bounds turned by the total angle; its size is given in
	 * millimetres. The ratio is width over height in percent.
	 */
	public void calcBox() {
		if (m_Spline == null || m_Spline.length == 0)
			return;
		// The points are turned by minus the total angle into the control's own frame, bounded
		// there, and the four corners are turned back. The box therefore turns with the control
		// instead of staying aligned to the axes.
		double cos = Math.cos(-m_AngleTotal);
		double sin = Math.sin(-m_AngleTotal);
		// This is -MAX_VALUE, not Double.MIN_VALUE, because MIN_VALUE is the smallest positive
		// double and would be wrong for negative coordinates.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Point2D p : m_Spline) {
			double x = p.getX() * cos - p.getY() * sin;
			double y = p.getX() * sin + p.getY() * cos;
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
		}
		double[][] c = { { minX, minY }, { maxX, minY }, { maxX, maxY }, { minX, maxY } };
		Point2D[] lBox = new Point2D[4];
		for (int i = 0; i < 4; i++) {
			lBox[i] = new Point2D.Double(c[i][0] * cos + c[i][1] * sin, -c[i][0] * sin + c[i][1] * cos);
		}
		m_BoxPoint0 = lBox[0];
		m_BoxPoint1 = lBox[1];
		m_BoxPoint2 = lBox[2];
		m_BoxPoint3 = lBox[3];
		// Image pixels times millimetres per pixel gives millimetres. For example, 60 px at the
		// default caliber is about 10.3 mm.
		m_BoxWidth = (maxX - minX) * m_Caliber;
		m_BoxHeight = (maxY - minY) * m_Caliber;
		// For example, 8 mm wide by 10 mm high gives 80. A zero height gives 0.
		m_BoxRatio = m_BoxHeight > 0 ? m_BoxWidth / m_BoxHeight * 100.0 : 0;
	}

	public double getBoxWidth() {
		return m_BoxWidth;
	}

	public double getBoxHeight() {
		return m_BoxHeight;
	}

	public double getBoxRatio() {
		return m_BoxRatio;
	}

	public Rectangle2D getBounds2D() {
		if (_Path == null)
			updatePoints();
		return _Path == null ? new Rectangle2D.Double() : _Path.getBounds2D();
	}

	public static Path2D.Double createPath(Point2D[] aPoints) {
		Path2D.Double lPath = new Path2D.Double();
		if (aPoints == null || aPoints.length == 0)
			return lPath;
		lPath.moveTo(aPoints[0].getX(), aPoints[0].getY());
		for (int i = 1; i < aPoints.length; i++)
			lPath.lineTo(aPoints[i].getX(), aPoints[i].getY());
		lPath.closePath();
		return lPath;
	}

	/**
	 * Mean of the points: { x, y }.
	 */
	public static double[] calcCenters(Point2D[] aPoints) {
		double x = 0, y = 0;
		for (Point2D p : aPoints) {
			x += p.getX();
			y += p.getY();
		}
		// An empty array gives NaN for both values (0 / 0), and a null array throws.
		return new double[] { x / aPoints.length, y / aPoints.length };
	}

	/**
	 * Signed angle in radians that turns direction a onto direction b.
	 */
	public static double calcAngle2D(Vec2 a, Vec2 b) {
		// atan2(cross, dot) lies in (-pi, pi]. For example, a = (1, 0) and b = (0, 1) give pi/2,
		// which is clockwise on the screen because y points down.
		return Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y);
	}

	public String pointsToString() {
		StringBuilder sb = new StringBuilder();
		if (Points != null)
			for (Point2D p : Points)
				sb.append(String.format("%f,%f\n", p.getX(), p.getY()));
		return sb.toString();
	}

	// ---------------------------------------------------------------- editing

	/**
	 * Index of the image space point within aDistance of aPoint, or -1.
	 */
	public int getPointIndex(Point2D aPoint, double aDistance) {
		Point2D[] lPoints = getControlPoints();
		if (lPoints == null)
			return -1;
		for (int i = 0; i < lPoints.length; i++)
			if (lPoints[i].distance(aPoint) < aDistance)
				return i;
		return -1;
	}

	public void movePoint(int aIndex, double x, double y) {
		if (aIndex < 0 || aIndex >= Points.length)
			return;
		// toLocal uses the current location, offset and scale, so the point lands under the
		// cursor.
		Points[aIndex] = toLocal(new Point2D.Double(x, y));
		updatePoints();
		setModified();
	}

	public void removePoint(int aIndex) {
		// At least three points are always kept, because fewer are not smoothed into a spline.
		if (aIndex < 0 || aIndex >= Points.length || Points.length <= 3)
			return;
		Point2D[] lPoints = new Point2D[Points.length - 1];
		for (int i = 0, j = 0; i < Points.length; i++)
			if (i != aIndex)
				lPoints[j++] = Points[i];
		Points = lPoints;
		updatePoints();
		setModified();
	}

	/**
	 * Inserts an image space point between the two control points whose segment passes nearest
	 * to it.
	 */
	public void addPoint(Point2D aPoint) {
		Point2D[] lScreen = getControlPoints();
		int lBest = lScreen.length - 1;
		double lBestDist = Double.MAX_VALUE;
		for (int i = 0; i < lScreen.length; i++) {
			Point2D a = lScreen[i];
			// Segment i runs from point i to point i + 1, and the last segment wraps back to point
			// 0 because the outline is closed.
			Point2D b = lScreen[(i + 1) % lScreen.length];
			double d = java.awt.geom.Line2D.ptSegDist(a.getX(), a.getY(), b.getX(), b.getY(), aPoint.getX(), aPoint.getY());
			if (d < lBestDist) {
				lBestDist = d;
				lBest = i;
			}
		}
		Point2D[] lPoints = new Point2D[Points.length + 1];
		for (int i = 0, j = 0; i < Points.length; i++) {
			lPoints[j++] = Points[i];
			// The new point goes right after point lBest. When lBest is the last point, it goes
			// between the last point and the first.
			if (i == lBest)
				lPoints[j++] = toLocal(aPoint);
		}
		Points = lPoints;
		updatePoints();
		setModified();
	}

	/**
	 * True when the outline of aPath passes within aDistance of aPoint.
	 */
	public boolean intersects(Path2D.Double aPath, Point2D.Double aPoint, double aDistance) {
		// A stroke 2 * aDistance wide reaches aDistance on each side of the outline. A distance of
		// 3 gives a band 6 wide.
		Shape lOutline = new BasicStroke((float) (2 * aDistance)).createStrokedShape(aPath);
		return lOutline.contains(aPoint);
	}

	@Override
	public boolean isHitted(Point2D aPoint) {
		return _Path != null && _Path.contains(aPoint);
	}

	/**
	 * Hit on the body or within the stroke of the outline.
	 */
	public boolean isHittedExtended(Point2D aPoint) {
		if (_Path == null)
			return false;
		// The band is m_Stroke on each side of the outline, so 1.5 on each side for a stroke of
		// 1.5.
		return _Path.contains(aPoint) || new BasicStroke(m_Stroke * 2).createStrokedShape(_Path).contains(aPoint);
	}

	@Override
	public Shape getShape() {
		if (_Path == null)
			updatePoints();
		return _Path;
	}

	// ---------------------------------------------------------------- transforms

	@Override
	public void move(double dx, double dy) {
		// setLocation stores the caller's point. Here it is replaced rather than changed, so the
		// caller's object stays where it was.
		Point2D l = m_Location == null ? new Point2D.Double() : m_Location;
		m_Location = new Point2D.Double(l.getX() + dx, l.getY() + dy);
		if (ControlPoint != null)
			ControlPoint.setLocation(ControlPoint.getX() + dx, ControlPoint.getY() + dy);
		updatePoints();
		setModified();
	}

	/**
	 * Multiplies the scale; the location stays, so the outline grows about location + offset.
	 */
	@Override
	public void scale(double aFactor) {
		// The local origin (location + offset) stays fixed. A factor of 2 doubles each point's
		// distance from it.
		m_Scale *= aFactor;
		updatePoints();
		setModified();
	}

	/**
	 * Turns the local points about the local center.
	 */
	@Override
	public void rotate(double aAngle) {
		// Only the last step is kept in m_Angle. m_AngleTotal sums the steps and is what calcBox
		// turns by.
		rotatePoints(aAngle, m_CenterX, m_CenterY);
		m_Angle = aAngle;
		m_AngleTotal += aAngle;
		updatePoints();
	}

	@Override
	public void rotate(double aAngle, double aScale) {
		rotate(aAngle);
		scale(aScale);
	}

	/**
	 * Turns the control by aAngle about an image space point and scales it by aScale about that
	 * point: the location, offset and control point orbit it, the local points turn with it.
	 */
	@Override
	public void rotate(double aAngle, double aScale, Point2D aOrbit) {
		double cos = Math.cos(aAngle);
		double sin = Math.sin(aAngle);
		Point2D l = m_Location == null ? new Point2D.Double() : m_Location;
		double x = l.getX() + m_OffsetX - aOrbit.getX();
		double y = l.getY() + m_OffsetY - aOrbit.getY();
		double nx = (x * cos - y * sin) * aScale + aOrbit.getX();
		double ny = (x * sin + y * cos) * aScale + aOrbit.getY();
		// the offset turns with the control, the location takes the rest
		double ox = m_OffsetX * cos - m_OffsetY * sin;
		double oy = m_OffsetX * sin + m_OffsetY * cos;
		m_OffsetX = ox * aScale;
		m_OffsetY = oy * aScale;
		m_Location = new Point2D.Double(nx - m_OffsetX, ny - m_OffsetY);
		if (ControlPoint != null) {
			double cx = ControlPoint.getX() - aOrbit.getX();
			double cy = ControlPoint.getY() - aOrbit.getY();
			ControlPoint = new Point2D.Double((cx * cos - cy * sin) * aScale + aOrbit.getX(), (cx * sin + cy * cos) * aScale + aOrbit.getY());
		}
		// The local points turn about the local origin, because that origin is what orbits aOrbit.
		// With O = location + offset, the new screen point is aOrbit + aScale * R(O + scale * p -
		// aOrbit), so the whole outline turns and scales about aOrbit. The local center is turned
		// the same way so it stays on the points.
		rotatePoints(aAngle, 0, 0);
		double[] c = { m_CenterX * cos - m_CenterY * sin, m_CenterX * sin + m_CenterY * cos };
		m_CenterX = c[0];
		m_CenterY = c[1];
		m_Angle = aAngle;
		m_AngleTotal += aAngle;
		m_Scale *= aScale;
		updatePoints();
		setModified();
	}

	protected void rotatePoints(double aAngle, double cx, double cy) {
		double cos = Math.cos(aAngle);
		double sin = Math.sin(aAngle);
		// The Point2D objects are changed in place. setPoints stores the array it is given, so the
		// caller's array turns as well.
		for (Point2D p : Points) {
			double nx = p.getX() - cx;
			double ny = p.getY() - cy;
			p.setLocation(nx * cos - ny * sin + cx, nx * sin + ny * cos + cy);
		}
	}

	// ---------------------------------------------------------------- drawing

	@Override
	public void draw(Graphics2D g, Rectangle aRect, double aScale) {
		if (!isVisible())
			return;
		if (_Path == null)
			updatePoints();
		drawFilledShape(g, aRect);
		Composite lOld = g.getComposite();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getAlpha()));
		// The width in drawing units is m_Stroke / aScale, so 1.5 at aScale 2 gives 0.75. The
		// floor keeps a zero or negative scale from dividing by zero.
		g.setStroke(new BasicStroke((float) (m_Stroke / Math.max(aScale, 0.0001))));
		g.setColor(m_OutlineColor);
		g.draw(_Path);
		if (m_bShowBox)
			drawBox(g);
		// The composite is restored before the controller draws, so its handles are not faded.
		g.setComposite(lOld);
		if (m_Controller != null)
			m_Controller.draw(g, aRect, aScale);
	}

	/**
	 * Fills the outline with the control's color at its transparency.
	 */
	public void drawFilledShape(Graphics2D g, Rectangle aRect) {
		if (_Path == null)
			return;
		Composite lOld = g.getComposite();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getAlpha()));
		g.setColor(m_Color);
		g.fill(_Path);
		g.setComposite(lOld);
	}

	protected void drawBox(Graphics2D g) {
		Path2D.Double lBox = createPath(new Point2D[] { m_BoxPoint0, m_BoxPoint1, m_BoxPoint2, m_BoxPoint3 });
		g.draw(lBox);
		if (m_bShowBoxSize)
			g.drawString(String.format("%.1f x %.1f", m_BoxWidth, m_BoxHeight), (float) m_BoxPoint3.getX(), (float) m_BoxPoint3.getY() + 12);
	}

	protected float getAlpha() {
		// A transparency of 30 gives alpha 0.7. The value is clamped because
		// AlphaComposite.getInstance rejects alpha outside 0 to 1.
		return Math.max(0f, Math.min(1f, 1f - m_Transparency / 100f));
	}

	/**
	 * Draws each point as a dot; aSelected, when given, is drawn with the second color and size.
	 */
	public static void drawControlPoints(Graphics2D g, Point2D[] aPoints, Point2D aSelected, Color aColor, double aSize, Color aSelColor, double aSelSize) {
		for (Point2D p : aPoints) {
			// The selection is matched by distance below aSize rather than by identity, so any
			// point within aSize of aSelected is drawn selected.
			boolean lSel = aSelected != null && p.distance(aSelected) < aSize;
			double s = lSel ? aSelSize : aSize;
			g.setColor(lSel ? aSelColor : aColor);
			g.fill(new Ellipse2D.Double(p.getX() - s, p.getY() - s, 2 * s, 2 * s));
		}
	}

	public static void drawControlPoints(Graphics2D g, Point2D[] aPoints, Color aColor, double aSize) {
		drawControlPoints(g, aPoints, null, aColor, aSize, aColor, aSize);
	}

	/**
	 * Dot size grown with the control's scale against its initial scale.
	 */
	public static double getScaleFactor(double aSize, double aScale, double aInitScale) {
		// For example, size 6, scale 2 and initial scale 1 give 12. An initial scale of 0 keeps
		// the size.
		return aInitScale == 0 ? aSize : aSize * aScale / aInitScale;
	}

	/**
	 * Dot size in image pixels that keeps the same size on the screen at the given view scale.
	 * The caliber does not change it: the dot marks a point on the screen, not a length on the
	 * patient.
	 */
	public static double getViewCalibratedScaleFactor(double aSize, double aViewScale, double aCaliber) {
		// For example, size 6 at view scale 2 gives 3 image pixels. A view scale of zero or less
		// counts as 1.
		double lView = aViewScale > 0 ? aViewScale : 1;
		return aSize / lView;
	}

	@Override
	public void cleanup() {
		Points = null;
		_Path = null;
		m_Controller = null;
	}

	/**
	 * Closed cardinal (Catmull-Rom style) spline through control points.
	 */
	public static class CardinalSpline {

		/** Samples drawn between two control points. */
		public static final int STEPS = 12;

		/**
		 * Samples the spline through aPoints with the given tension (0.5 is Catmull-Rom); a closed
		 * spline also runs from the last point back to the first.
		 */
		public static Point2D[] cardinalSpline(Point2D[] aPoints, double aTension, boolean aClosed) {
			// Fewer than three points are returned copied and unsmoothed. Null gives an empty
			// array.
			if (aPoints == null || aPoints.length < 3)
				return aPoints == null ? new Point2D[0] : copy(aPoints);
			int n = aPoints.length;
			int lSegs = aClosed ? n : n - 1;
			// A closed spline has n * STEPS samples, because the last segment ends on the first
			// point, which is already sampled. An open spline adds its last point. With 4 points,
			// closed gives 48 samples and open gives 37.
			Point2D[] lRes = new Point2D[lSegs * STEPS + (aClosed ? 0 : 1)];
			int k = 0;
			for (int i = 0; i < lSegs; i++) {
				// A closed spline wraps its neighbours around. An open spline repeats its end
				// points as their own neighbours.
				Point2D p0 = aPoints[aClosed ? (i - 1 + n) % n : Math.max(i - 1, 0)];
				Point2D p1 = aPoints[i];
				Point2D p2 = aPoints[(i + 1) % n];
				Point2D p3 = aPoints[aClosed ? (i + 2) % n : Math.min(i + 2, n - 1)];
				// Each tangent is tension * (next - previous). A tension of 0.5 gives Catmull-Rom,
				// and 0 gives straight tangents of zero length.
				double t1x = aTension * (p2.getX() - p0.getX());
				double t1y = aTension * (p2.getY() - p0.getY());
				double t2x = aTension * (p3.getX() - p1.getX());
				double t2y = aTension * (p3.getY() - p1.getY());
				for (int s = 0; s < STEPS; s++) {
					// t runs from 0 in steps of 1/12 and never reaches 1, because t = 1 is the
					// next segment's t = 0.
					double t = (double) s / STEPS;
					double t2 = t * t, t3 = t2 * t;
					double h1 = 2 * t3 - 3 * t2 + 1;
					double h2 = -2 * t3 + 3 * t2;
					double h3 = t3 - 2 * t2 + t;
					double h4 = t3 - t2;
					lRes[k++] = new Point2D.Double(h1 * p1.getX() + h2 * p2.getX() + h3 * t1x + h4 * t2x,
							h1 * p1.getY() + h2 * p2.getY() + h3 * t1y + h4 * t2y);
				}
			}
			if (!aClosed)
				lRes[k] = copy(aPoints[n - 1]);
			return lRes;
		}
	}
}
