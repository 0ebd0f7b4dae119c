/*
 * A tooth outline on a smile-design canvas: four control points in Points are turned by the parent
 * class into a spline path that the parent draws. A blue "phantom" outline may be drawn on top; it
 * is built by copying the opposite tooth from the TeethHolder and mirroring this tooth onto that
 * copy, across the axis from the holder's MiddlePoint to its RotationPointTop. Rotation,
 * stretching and moving change Points in place and then call updatePoints, which rebuilds the
 * phantom while the tooth is selected or flagged and asks the holder to refresh its tooth text.
 * The rest copies, overwrites and compares teeth within fixed tolerances, reports the shade name
 * and gives the tooth number in one of two schemes.
 */
package renvitec.smiledesign.controls;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.interfaces.IControlsHolder;
import renvitec.smiledesign.interfaces.IScalable;
import renvitec.ui.ColorSelectionStripe;

import sellemex.tools.Vec2;

public class Tooth extends AbstractControlWithPoints
		implements
			IScalable {

	/**
	 * Public flag that copy and set carry over and that both equality checks compare.
	 */
	public boolean m_Hit = false;

	/**
	 * Cached mirrored outline; null means drawPhanthom rebuilds it on the next paint.
	 * setPhantom(boolean), setPhantom(null) and move all reset it.
	 */
	Path2D.Double m_PhantomPath;

	Color COLOR_A2 = new Color(0.7831375f, 0.73101103f, 0.614798f);

	Color COLOR_A22 = new Color(236, 228, 209);
	/**
	 * The constructor copies this colour's RGB into m_Color as the starting fill, so later shade
	 * changes never touch this field.
	 */
	Color VITA_0M1 = new java.awt.Color(247, 244, 231);

	private String m_Id = new String("");
	private boolean m_Phantom;
	/**
	 * -1 until a position is set. Positions below 7 make mirrorTo use the holder's LeftPoint side,
	 * and the tooth-number methods derive their results from this value; with -1, FDI yields 28
	 * and ADA yields 16.
	 */
	public int m_Position = -1;
	private static final boolean DEBUG = false;
	/**
	 * Read and written only through getZOrder and setZOrder.
	 */
	public int ZPriority = 0;

	private boolean m_ResizeMode; // on when resized for modifying

	private String m_Shade = new String("");

	public static final double DEFAULT_CALIB = 0.17142857142857143;

	/**
	 * Only ever cleared here, by setPhantom(null).
	 */
	Tooth m_PhantomTooth = null;

	/**
	 * Debug markers: drawDebugPoints draws each one only while its length is above zero, and
	 * setPhantom(false) sets all six back to zero.
	 */
	Vec2 DEBUG_OFF_VEC1 = new Vec2(0f, 0f);
	Vec2 DEBUG_CTRL_VEC1 = new Vec2(0f, 0f);
	Vec2 DEBUG_LOC_VEC1 = new Vec2(0f, 0f);

	Vec2 DEBUG_OFF_VEC2 = new Vec2(0f, 0f);
	Vec2 DEBUG_CTRL_VEC2 = new Vec2(0f, 0f);
	Vec2 DEBUG_LOC_VEC2 = new Vec2(0f, 0f);


	/**
	 * Builds the default shape at location (400, 100) and derives the center from the bounding box
	 * of the resulting spline path, not from the mean of the control points.
	 */
	public Tooth(IControlsHolder holder) {
		super(holder);
		m_Color = new Color(VITA_0M1.getRed(), VITA_0M1.getGreen(), VITA_0M1.getBlue());

		Points = getDefaultPoints();
		setLocation(new Point2D.Double(400, 100));

		updatePoints();
		Rectangle r = createPath(getSplinePoints()).getBounds();
		m_CenterX = (r.getMinX() + r.getMaxX()) * 0.5;
		m_CenterY = (r.getMinY() + r.getMaxY()) * 0.5;


	};

	/**
	 * this(holder) first runs the full default setup, then the given points replace the defaults.
	 * The spline and center are then recomputed, so updatePoints runs twice.
	 */
	public Tooth(IControlsHolder holder, Point2D[] _points) {

		this(holder);

		Points = copy(_points);
		updatePoints();
		Rectangle r = createPath(getSplinePoints()).getBounds();
		m_CenterX = (r.getMinX() + r.getMaxX()) * 0.5;
		m_CenterY = (r.getMinY() + r.getMaxY()) * 0.5;
	};

	/**
	 * A trapezoid listed in outline order: 60 wide at y = -50 and 100 wide at y = +50. A fresh
	 * array is returned on each call, so callers may mutate it.
	 */
	public static Point2D[] getDefaultPoints() {
		Point2D[] points = new Point2D[4];
		points[0] = new Point2D.Double(-30, -50);
		points[1] = new Point2D.Double(+30, -50);
		points[2] = new Point2D.Double(+50, +50);
		points[3] = new Point2D.Double(-50, +50);
		return points;
	}

	/**
	 * Does nothing and reports false.
	 */
	@Override
	public boolean remove() {

		return false;
	}

	/**
	 * A circle of diameter 16 centered on the point, e.g. (100, 50) gives the box from (92, 42) to
	 * (108, 58).
	 */
	public Shape createControlPointShape(Point2D _p) {
		return new Ellipse2D.Double(_p.getX() - 8, _p.getY() - 8, 16, 16);
	}

	public void setResizeMode(boolean _resize) {
		m_ResizeMode = _resize;
	}

	/**
	 * The phantom is painted after the outline, so it lies on top of it.
	 */
	@Override
	public void draw(Graphics2D g2d, Rectangle _viewerRect, double scaleXY) {
		// draw polygon

		super.draw(g2d, _viewerRect, scaleXY);

		// draw phanthom

		drawPhanthom(g2d, _viewerRect);
	}

	/**
	 * Paints the non-zero debug vectors as dots, each joined by a line to the holder's
	 * MiddlePoint. A small dark-gray dot shows the center taken as an offset from MiddlePoint, and
	 * an orange ring shows the screen center. The holder must be a TeethHolder, or the cast fails.
	 */
	public void drawDebugPoints(Graphics2D g2d, Rectangle _viewerRect) {
		double pointDiameter1 = 16;
		double pointDiameter2 = 10;
		double pointDiameter3 = 8;

		TeethHolder th = (TeethHolder) _ControlsHolder;

		Composite oldComposite = g2d.getComposite();
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f));

		// This overrides the 0.9 alpha set just above, so the markers are drawn fully opaque.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
		g2d.setStroke(new BasicStroke(m_Stroke));

		g2d.setColor(Color.RED);
		if (DEBUG_CTRL_VEC1.length() > 0) {
			g2d.fill(new Ellipse2D.Double(DEBUG_CTRL_VEC1.x - pointDiameter2 / 2, DEBUG_CTRL_VEC1.y - pointDiameter2 / 2,
					pointDiameter2, pointDiameter2));
			g2d.drawLine((int) th.MiddlePoint.getX(), (int) th.MiddlePoint.getY(), (int) DEBUG_CTRL_VEC1.x,
					(int) DEBUG_CTRL_VEC1.y);
		}

		if (DEBUG_CTRL_VEC2.length() > 0) {
			g2d.fill(new Ellipse2D.Double(DEBUG_CTRL_VEC2.x - pointDiameter3 / 2, DEBUG_CTRL_VEC2.y - pointDiameter3 / 2,
					pointDiameter3, pointDiameter3));
			g2d.drawLine((int) th.MiddlePoint.getX(), (int) th.MiddlePoint.getY(), (int) DEBUG_CTRL_VEC2.x,
					(int) DEBUG_CTRL_VEC2.y);
		}

		g2d.setColor(Color.BLUE);
		if (DEBUG_LOC_VEC1.length() > 0) {
			g2d.fill(new Ellipse2D.Double(DEBUG_LOC_VEC1.x - pointDiameter2 / 2, DEBUG_LOC_VEC1.y - pointDiameter2 / 2,
					pointDiameter2, pointDiameter2));
			g2d.drawLine((int) th.MiddlePoint.getX(), (int) th.MiddlePoint.getY(), (int) DEBUG_LOC_VEC1.x,
					(int) DEBUG_LOC_VEC1.y);
		}

		if (DEBUG_LOC_VEC2.length() > 0) {
			g2d.fill(new Ellipse2D.Double(DEBUG_LOC_VEC2.x - pointDiameter3 / 2, DEBUG_LOC_VEC2.y - pointDiameter3 / 2,
					pointDiameter3, pointDiameter3));
			g2d.drawLine((int) th.MiddlePoint.getX(), (int) th.MiddlePoint.getY(), (int) DEBUG_LOC_VEC2.x,
					(int) DEBUG_LOC_VEC2.y);
		}

		g2d.setColor(Color.GREEN);
		if (DEBUG_OFF_VEC1.length() > 0) {
			g2d.fill(new Ellipse2D.Double(DEBUG_OFF_VEC1.x - pointDiameter2 / 2, DEBUG_OFF_VEC1.y - pointDiameter2 / 2,
					pointDiameter2, pointDiameter2));
			g2d.drawLine((int) th.MiddlePoint.getX(), (int) th.MiddlePoint.getY(), (int) DEBUG_OFF_VEC1.x,
					(int) DEBUG_OFF_VEC1.y);

		}

		if (DEBUG_OFF_VEC2.length() > 0) {
			g2d.fill(new Ellipse2D.Double(DEBUG_OFF_VEC2.x - pointDiameter3 / 2, DEBUG_OFF_VEC2.y - pointDiameter3 / 2,
					pointDiameter3, pointDiameter3));
			g2d.drawLine((int) th.MiddlePoint.getX(), (int) th.MiddlePoint.getY(), (int) DEBUG_OFF_VEC2.x,
					(int) DEBUG_OFF_VEC2.y);
		}

		g2d.setColor(Color.DARK_GRAY);
		// The center is treated here as relative to MiddlePoint; the orange marker below uses the
		// absolute screen center.
		int x = (int) (m_CenterX + (th.MiddlePoint.getX()) - pointDiameter3 / 2d);
		int y = (int) (m_CenterY + (th.MiddlePoint.getY()) - pointDiameter3 / 2d);
		g2d.fill(new Ellipse2D.Double(x, y, pointDiameter3, pointDiameter3));

		g2d.setColor(Color.ORANGE);
		x = (int) (m_CenterScreenX - pointDiameter3 / 2d);
		y = (int) (m_CenterScreenY - pointDiameter3 / 2d);
		g2d.draw(new Ellipse2D.Double(x, y, pointDiameter3, pointDiameter3));
		g2d.drawLine((int) th.MiddlePoint.getX(), (int) th.MiddlePoint.getY(), x, y);

		g2d.setColor(m_Color);
		// The composite is restored, but the stroke stays m_Stroke and the colour is left as
		// m_Color.
		g2d.setComposite(oldComposite);

	}

	/**
	 * Marks the control point in magenta, the offset (relative to MiddlePoint) in yellow and the
	 * location in red. The center markers have diameter 4 - 4/2 = 2, with their top-left corner on
	 * the point rather than centered on it.
	 */
	public void drawDebugPointsLocation(Graphics2D g2d, Rectangle _viewerRect) {
		double pointDiameter1 = 8;
		double pointDiameter2 = 5;
		double pointDiameter3 = 4;

		TeethHolder th = (TeethHolder) _ControlsHolder;

		Composite oldComposite = g2d.getComposite();
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f));

		// control point
		g2d.setColor(Color.MAGENTA);
		g2d.draw(new Ellipse2D.Double(ControlPoint.getX() - pointDiameter1 / 2, ControlPoint.getY() - pointDiameter1 / 2,
				pointDiameter1, pointDiameter1));

		// offset
		g2d.setColor(Color.YELLOW);
		g2d.draw(new Ellipse2D.Double(getOffsetX() - pointDiameter2 / 2 + th.MiddlePoint.getX(), getOffsetY() - pointDiameter2
				/ 2 + th.MiddlePoint.getY(), pointDiameter2, pointDiameter2));

		// location
		g2d.setColor(Color.RED);
		g2d.draw(new Ellipse2D.Double(getLocation().getX() - pointDiameter1 / 2, getLocation().getY() - pointDiameter1 / 2,
				pointDiameter1, pointDiameter1));

		g2d.setColor(Color.DARK_GRAY);
		int x = (int) (m_CenterX + (th.MiddlePoint.getX()));
		int y = (int) (m_CenterY + (th.MiddlePoint.getY()));
		g2d.fill(new Ellipse2D.Double(x, y, pointDiameter3 - pointDiameter3 / 2, pointDiameter3 - pointDiameter3 / 2));

		g2d.setColor(Color.ORANGE);
		x = (int) (m_CenterScreenX);
		y = (int) (m_CenterScreenY);
		g2d.draw(new Ellipse2D.Double(x, y, pointDiameter3 - pointDiameter3 / 2, pointDiameter3 - pointDiameter3 / 2));
		g2d.drawLine((int) th.MiddlePoint.getX(), (int) th.MiddlePoint.getY(), x, y);

		g2d.setColor(m_Color);
		g2d.setComposite(oldComposite);

	}

	/**
	 * scaleXY is ignored; this delegates to the parent's two-argument overload.
	 */
	public void drawFilledShape(Graphics2D g2d, Rectangle _viewerRect, double scaleXY) {
		super.drawFilledShape(g2d, _viewerRect);
	}

	@Override
	public void setSelected(boolean _state) {
		super.setSelected(_state);
	}

	/**
	 * Always an empty rectangle at the origin.
	 */
	public Rectangle2D getStretchControl() {
		return new Rectangle2D.Double();
	}

	/**
	 * The blue outline is drawn at half opacity only while the tooth is selected or flagged as
	 * phantom. The path is built on demand, so the first paint after a reset pays for
	 * createPhantomPath.
	 */
	public void drawPhanthom(Graphics2D g2d, Rectangle _viewerRect) {
		if (isSelected() || m_Phantom) {

			if (m_PhantomPath == null)
				setPhantom(this);

			Composite oldComposite = g2d.getComposite();
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			g2d.setStroke(new BasicStroke(m_Stroke));
			g2d.setColor(Color.BLUE);
			g2d.draw(m_PhantomPath);

			g2d.setComposite(oldComposite);
		}

	}

	/**
	 * A second null after updatePoints is answered with an empty Rectangle, so callers never
	 * receive null.
	 */
	@Override
	public Shape getShape() {
		if (_Path == null)
			updatePoints();
		if (_Path == null)
			return new Rectangle();
		return _Path;
	}

	/**
	 * Adds the angle to the running total, records it as the last step, and turns every point
	 * about the stored center (m_CenterX, m_CenterY), which is not recomputed here. For example,
	 * with angle π/2 a point at (cx + 10, cy) moves to (cx, cy + 10).
	 */
	@Override
	public void rotate(double _angle) {

		setAngleTotal(getAngleTotal() + _angle);
		setAngle(_angle);
		double cos = Math.cos(_angle);
		double sin = Math.sin(_angle);
		// rotate around center
		for (Point2D p : Points) {
			double nx = p.getX() - m_CenterX;
			double ny = p.getY() - m_CenterY;
			p.setLocation(nx * cos - ny * sin + m_CenterX, nx * sin + ny * cos + m_CenterY);
		}

		updatePoints();
	}

	/**
	 * This overload does nothing.
	 */
	@Override
	public void rotate(double _angle, double _angleRad) {

	}

	/**
	 * Returns the live array; after changing it, call updatePoints so the spline and phantom
	 * follow.
	 */
	public Point2D[] getPoints() {
		return Points;
	}

	/**
	 * Mirrors each point across the vertical line x = 0 into a new array, e.g. (-30, -50) becomes
	 * (30, -50); Points is left untouched.
	 */
	public Point2D[] createPhantom() {
		Point2D[] phantom = new Point2D[Points.length];
		int i = 0;
		for (Point2D p : Points) {
			phantom[i] = new Point2D.Double(-p.getX(), p.getY());
			i++;
		}
		return phantom;
	}

	/**
	 * Asks the holder for the opposite tooth, copies it, and mirrorTo overwrites the copy's
	 * geometry with this tooth's mirror; the copy's outline is the result. Without an opposite
	 * tooth the result is an empty path.
	 */
	public Path2D.Double createPhantomPath() {
		Tooth woT = ((TeethHolder) _ControlsHolder).GetOppositTooth(this);
		if (woT != null) {
			Tooth phantom = woT.copy();
			phantom.setPhantom(false);
			mirrorTo(phantom);
			return (Path2D.Double) (phantom.getShape());
		}
		return new Path2D.Double();
	}

	/**
	 * Alternative phantom: the x-negated points are turned into a cardinal spline with tension
	 * 0.5. Each spline point is shifted by x - 2·centerX - 2·offsetX + locationX and y + centerY +
	 * offsetY + locationY.
	 */
	public Path2D.Double createPhantomPath2() {
		Point2D[] pnts = createPhantom();
		Point2D[] spline = CardinalSpline.cardinalSpline(pnts, 0.5, true);
		for (Point2D p : spline)
			p.setLocation(p.getX() - 2 * m_CenterX - 2 * getOffsetX() + getLocation().getX(), p.getY() + m_CenterY
					+ getOffsetY() + getLocation().getY());
		return createPath(spline);
	}

	/**
	 * A non-null argument rebuilds the cached phantom path at once; null drops the cache and the
	 * phantom tooth reference.
	 */
	public void setPhantom(Tooth _tooth) {
		if (_tooth != null) {
			m_PhantomPath = createPhantomPath();
		} else {
			m_PhantomPath = null;
			m_PhantomTooth = null;
		}

	}

	/**
	 * Writes into _dest the mirror of this tooth across the holder's axis from MiddlePoint to
	 * RotationPointTop, covering points, offset, location and control point. The holder must be a
	 * TeethHolder. Points are first moved into place and then turned by an angle derived from the
	 * total rotation, and _dest.updatePoints runs last.
	 */
	public void mirrorTo(Tooth _dest) {

		// Clears _dest's phantom flag and cached path before its geometry is overwritten.
		_dest.setPhantom(false);

		double angleMax = m_AngleTotal;
		double sinMax = Math.sin(angleMax);
		double cosMax = Math.cos(angleMax);

		TeethHolder th = (TeethHolder) this._ControlsHolder;
		TeethHolderController thc = (TeethHolderController) th.getContoller();

		Vec2 offsetVec = new Vec2(getOffsetX(), getOffsetY());
		// Control point and location are expressed as vectors from MiddlePoint, so every rotation
		// below pivots on that point.
		Vec2 controlPointVec = new Vec2(ControlPoint.getX() - th.MiddlePoint.getX(), ControlPoint.getY() - th.MiddlePoint.getY());
		Vec2 adjToPointVec = new Vec2(getLocation().getX() - th.MiddlePoint.getX(), getLocation().getY() - th.MiddlePoint.getY());

		Vec2 offsetVecNorm = new Vec2(offsetVec.x, offsetVec.y);
		offsetVecNorm.normalize();

		Vec2 controlPointVecNorm = new Vec2(controlPointVec.x, controlPointVec.y);
		controlPointVecNorm.normalize();

		Vec2 adjToPointVecNorm = new Vec2(adjToPointVec.x, adjToPointVec.y);
		adjToPointVecNorm.normalize();

		Vec2 OppControlPointVec = new Vec2(0, 0);
		Vec2 OppAdjToPointVec = new Vec2(0, 0);

		Vec2 ADjVec1 = new Vec2(th.LeftPoint.getX() - th.MiddlePoint.getX(), th.LeftPoint.getY() - th.MiddlePoint.getY());
		Vec2 ADjVec2 = new Vec2(th.RightPoint.getX() - th.MiddlePoint.getX(), th.RightPoint.getY() - th.MiddlePoint.getY());

		Vec2 ADjVecNorm1 = new Vec2(ADjVec1.x, ADjVec1.y);
		ADjVecNorm1.normalize();

		Vec2 ADjVecNorm2 = new Vec2(ADjVec2.x, ADjVec2.y);
		ADjVecNorm2.normalize();

		Vec2 OffsetLeftVec = null, OffsetRightVec = null;

		// Positions 0 to 6 aim the mirrored control point along MiddlePoint→LeftPoint; all others
		// aim it along MiddlePoint→RightPoint.
		if (this.getPosition() < 7) {
			// Left
			OffsetLeftVec = new Vec2(ADjVec1.x, ADjVec1.y);
			OffsetRightVec = new Vec2(OffsetLeftVec);
			OffsetRightVec.normalize();

		} else {
			// Right
			OffsetLeftVec = new Vec2(ADjVec2.x, ADjVec2.y);
			OffsetRightVec = new Vec2(OffsetLeftVec);
			OffsetRightVec.normalize();

		}

		// The new control point keeps its distance from MiddlePoint but takes the chosen side's
		// direction; MiddlePoint is then added back to make it absolute.
		OppControlPointVec = OffsetRightVec.mul(controlPointVec.length());

		OppControlPointVec.x += th.MiddlePoint.getX();
		OppControlPointVec.y += th.MiddlePoint.getY();

		// Mirror axis: the direction from MiddlePoint to RotationPointTop.
		Vec2 VecAdjOppAdj = new Vec2(th.RotationPointTop.getX(), th.RotationPointTop.getY()).sub(new Vec2(th.MiddlePoint
				.getX(), th.MiddlePoint.getY()));// rotation point on top
		Vec2 VecAdjOppAdjNorm = new Vec2(VecAdjOppAdj.x, VecAdjOppAdj.y);
		VecAdjOppAdjNorm.normalize();

		double mirrorAngleOffsetDegDone2 = calcAngle2D(VecAdjOppAdjNorm, adjToPointVecNorm);
		// Turning the location vector by minus twice the angle calcAngle2D reports between axis
		// and vector mirrors it across the axis; newOpx/newOpy hold the mirrored location relative
		// to MiddlePoint.
		double mirrorAngleOffsetDone2 = (-2) * mirrorAngleOffsetDegDone2;
		double mirrorAngleOffsetDegDone2Deg = Math.toDegrees(mirrorAngleOffsetDone2);

		// зеркало
		double newOpx = adjToPointVec.x * Math.cos(mirrorAngleOffsetDone2) - adjToPointVec.y * Math.sin(mirrorAngleOffsetDone2);
		double newOpy = adjToPointVec.x * Math.sin(mirrorAngleOffsetDone2) + adjToPointVec.y * Math.cos(mirrorAngleOffsetDone2);

		// angle between the vertical axis and the mirror axis
		double mirrorAngleOffsetDeg2 = calcAngle2D(new Vec2(0, -1), VecAdjOppAdjNorm);

		// Angle for the second loop: minus twice the gap between the tooth's total rotation and
		// the axis's angle from straight up.
		double mirrorAngleOffsetDone = (-2) * (angleMax - mirrorAngleOffsetDeg2);

		// The offset vector is mirrored with the same minus-twice-the-angle rule, measured from
		// the axis.
		double mirrorAngleOffsetDegDone = (-2) * calcAngle2D(VecAdjOppAdjNorm, offsetVecNorm);

		double sinMirrorOffset = Math.sin(mirrorAngleOffsetDone);
		double cosMirrorOffset = Math.cos(mirrorAngleOffsetDone);
		double sinMirrorOffset2 = Math.sin(-angleMax);
		double cosMirrorOffset2 = Math.cos(-angleMax);

		// clone points
		Point2D[] points = copy(Points);

		// sum location
		double x1Local = m_CenterScreenX - th.MiddlePoint.getX();
		// The screen center, relative to MiddlePoint, is mirrored the same way. Its difference
		// from the mirrored location becomes the translation applied to every point in the first
		// loop.
		double y1Local = m_CenterScreenY - th.MiddlePoint.getY();

		double sumMirrrorAngleOfffset = -2 * calcAngle2D(VecAdjOppAdjNorm, new Vec2(x1Local, y1Local));

		double x1Entire = x1Local * Math.cos(sumMirrrorAngleOfffset) - y1Local * Math.sin(sumMirrrorAngleOfffset);
		double y1Entire = x1Local * Math.sin(sumMirrrorAngleOfffset) + y1Local * Math.cos(sumMirrrorAngleOfffset);

		double moveX = x1Entire - newOpx;
		double moveY = y1Entire - newOpy;

		double deg = calcAngle2D(new Vec2(0f, -1f), VecAdjOppAdjNorm) + Math.PI;

		double deg2 = calcAngle2D(new Vec2(m_CenterX, m_CenterY), VecAdjOppAdjNorm) * (-2);

		// Each loop pivots on the box center that calcCenters returns for the current points, so
		// it is recomputed after the first loop moves them.
		double[] centerPoints = calcCenters(points);

		// undo the own rotation, flip horizontally, rotate back and move to the mirrored place
		for (Point2D p : points) {
			double px = p.getX() - centerPoints[0];
			double py = p.getY() - centerPoints[1];
			double rx = px * cosMirrorOffset2 - py * sinMirrorOffset2;
			double ry = px * sinMirrorOffset2 + py * cosMirrorOffset2;
			double mx = -rx;
			p.setLocation(mx * cosMax - ry * sinMax + moveX, mx * sinMax + ry * cosMax + moveY);
		}

		centerPoints = calcCenters(points);

		// rotate around the new center by the mirrored angle
		for (Point2D p : points) {
			double px = p.getX() - centerPoints[0];
			double py = p.getY() - centerPoints[1];
			p.setLocation(px * cosMirrorOffset - py * sinMirrorOffset + centerPoints[0], px * sinMirrorOffset + py
					* cosMirrorOffset + centerPoints[1]);
		}

		// The whole point array is swapped into _dest, so _dest shares nothing with this tooth's
		// Points.
		_dest.Points = points;

		double radOffset = Math.toDegrees(mirrorAngleOffsetDegDone);

		// offset
		double rotXOffset = offsetVec.x * Math.cos(mirrorAngleOffsetDegDone) - offsetVec.y * Math.sin(mirrorAngleOffsetDegDone);
		double rotYOffset = offsetVec.x * Math.sin(mirrorAngleOffsetDegDone) + offsetVec.y * Math.cos(mirrorAngleOffsetDegDone);

		_dest.setOffsetX(rotXOffset);
		_dest.setOffsetY(rotYOffset);

		double sin2 = Math.sin(mirrorAngleOffsetDegDone);
		double cos2 = Math.cos(mirrorAngleOffsetDegDone);

		// Location and control point are turned back into absolute coordinates by adding
		// MiddlePoint.
		_dest.setLocation(new Point2D.Double(newOpx + th.MiddlePoint.getX(), newOpy + th.MiddlePoint.getY()));
		_dest.ControlPoint.setLocation(OppControlPointVec.x, OppControlPointVec.y);
		// Rebuilds _dest's spline and path from the new points.
		_dest.updatePoints();

	}

	/**
	 * After the parent's updateCenters, m_CenterX/m_CenterY are taken again as the middle of the
	 * spline path's bounding box.
	 */
	public void updateCenter() {
		updateCenters();
		Rectangle r = createPath(getSplinePoints()).getBounds();
		m_CenterX = (r.getMinX() + r.getMaxX()) * 0.5;
		m_CenterY = (r.getMinY() + r.getMaxY()) * 0.5;
	}

	/**
	 * Each geometry change ends here. The phantom path is rebuilt while selected or flagged, and
	 * dropped otherwise, so a selected tooth recomputes its mirror on every point update.
	 */
	@Override
	public void updatePoints() {

		super.updatePoints();
		// if selected or phanthom update phanthom
		if (m_Phantom || isSelected()) {
			setPhantom(this);
		} else
			setPhantom(null);

		// Only a TeethHolder receives the text-mode refresh; a null or other holder is skipped.
		if (_ControlsHolder != null && _ControlsHolder instanceof TeethHolder)
			((TeethHolder) _ControlsHolder).updateTeethTextMode();
	}

	public void setId(String _id) {
		m_Id = _id;
	}

	/**
	 * Sets the flag and always drops the cached path, so the next paint rebuilds it. Turning the
	 * flag off also zeroes the six debug vectors.
	 */
	public void setPhantom(boolean _phantom) {
		{
			m_Phantom = _phantom;
			m_PhantomPath = null;
			if (!_phantom) {
				DEBUG_LOC_VEC1 = new Vec2(0f, 0f);
				DEBUG_CTRL_VEC1 = new Vec2(0f, 0f);
				DEBUG_OFF_VEC1 = new Vec2(0f, 0f);

				DEBUG_LOC_VEC2 = new Vec2(0f, 0f);
				DEBUG_CTRL_VEC2 = new Vec2(0f, 0f);
				DEBUG_OFF_VEC2 = new Vec2(0f, 0f);
			}
		}
	}

	public int getPosition() {
		return m_Position;
	}

	public void setPosition(int _position) {
		m_Position = _position;
	}

	/**
	 * Scaling is unsupported and throws at runtime.
	 */
	@Override
	public void scalableScale(double scale) {
		throw new RuntimeException("not implemented");
	}

	/**
	 * Unlike the three-argument overload, this one also marks the tooth modified.
	 */
	@Override
	public void scalableRotate(double angle) {
		rotate(angle);
		setModified();
	}

	/**
	 * The given center is ignored; the turn pivots on the stored center, and nothing is marked
	 * modified.
	 */
	@Override
	public void scalableRotate(double angle, double centerX, double centerY) {
		rotate(angle);
	}

	/**
	 * Translating is unsupported and throws at runtime.
	 */
	@Override
	public void scalableTranslate(double dx, double dy) {
		throw new RuntimeException("not implemented");
	}

	/**
	 * The parent moves the tooth first. The spline and center are then recomputed, and the phantom
	 * path rebuilt by updatePoints is dropped again, so drawPhanthom rebuilds it from the final
	 * state.
	 */
	@Override
	public void move(double x, double y) {
		super.move(x, y);
		updatePoints();

		updateCenter();
		setPhantom(null);
		setModified();

	}

	/**
	 * Scales y about the smallest point y, which stays fixed. For example, bounds height 100 with
	 * yShift 20 gives 120, so a point 100 below the anchor ends up 120 below it. Heights of 10 or
	 * less are refused, but updatePoints still runs. An empty Points array falls back to the
	 * bounds' minimum y.
	 */
	public void stretchDown(double yShift) {

		Rectangle2D bounds = getBounds2D();
		double LowestValue = Double.MAX_VALUE;
		for (Point2D p : Points)
			if (p.getY() < LowestValue)
				LowestValue = p.getY();
		if (LowestValue == Double.MAX_VALUE)
			LowestValue = bounds.getMinY();

		double newHeight = bounds.getHeight() + yShift;
		if (newHeight > 10) {
			double prevHeight = bounds.getHeight();
			for (Point2D p : this.Points) {
				double npy = LowestValue + (p.getY() - LowestValue) * newHeight / prevHeight;
				p.setLocation(p.getX(), npy);
			}

		}
		updatePoints();
	}

	/**
	 * Scales y about the largest point y, with new height = height - yShift. For example, height
	 * 100 with yShift -20 gives 120. Heights of 10 or less are refused.
	 */
	public void stretchTop(double yShift) {

		Rectangle2D bounds = getBounds2D();
		double HighestValue = -Double.MAX_VALUE;
		for (Point2D p : this.Points)
			if (p.getY() > HighestValue)
				HighestValue = p.getY();
		if (HighestValue == -Double.MAX_VALUE)
			HighestValue = bounds.getMaxY();

		double newHeight = bounds.getHeight() + (-yShift);
		if (newHeight > 10) {
			double prevHeight = bounds.getHeight();
			for (Point2D p : this.Points) {
				double npy = HighestValue + (p.getY() - HighestValue) * newHeight / prevHeight;
				p.setLocation(p.getX(), npy);

			}

		}
		updatePoints();

	}

	/**
	 * Scales x about the largest point x, so the right edge stays fixed. For example, width 80
	 * with xShift 20 gives 100. Widths of 10 or less are refused.
	 */
	public void stretchLeft(double xShift) {

		Rectangle2D bounds = getBounds2D();
		double HighestValue = -Double.MAX_VALUE;
		for (Point2D p : this.Points)
			if (p.getX() > HighestValue)
				HighestValue = p.getX();
		if (HighestValue == -Double.MAX_VALUE)
			HighestValue = bounds.getMaxX();

		double newWidth = bounds.getWidth() + xShift;
		if (newWidth > 10) {
			double prevWidth = bounds.getWidth();
			for (Point2D p : this.Points) {
				double npx = HighestValue + (p.getX() - HighestValue) * newWidth / prevWidth;
				p.setLocation(npx, p.getY());
			}

		}
		updatePoints();

	}

	/**
	 * Scales x about the smallest point x, so the left edge stays fixed and the right edge moves
	 * by the width change. Widths of 10 or less are refused.
	 */
	public void stretchRight(double xShift) {

		Rectangle2D bounds = getBounds2D();
		double LowestValue = Double.MAX_VALUE;
		for (Point2D p : this.Points)
			if (p.getX() < LowestValue)
				LowestValue = p.getX();
		if (LowestValue == Double.MAX_VALUE)
			LowestValue = bounds.getMinX();

		double newWidth = bounds.getWidth() + xShift;
		if (newWidth > 10) {
			double prevWidth = bounds.getWidth();
			for (Point2D p : this.Points) {
				double npx = LowestValue + (p.getX() - LowestValue) * newWidth / prevWidth;
				p.setLocation(npx, p.getY());
			}

		}
		updatePoints();

	}

	/**
	 * Returns the accumulated total, not the last step stored by setAngle.
	 */
	public double getAngle() {
		return getAngleTotal();
	}

	/**
	 * The two-argument constructor builds the copy from Points, and the state below is then
	 * carried over field by field.
	 */
	public Tooth copy() {
		Tooth p = new Tooth(_ControlsHolder, Points);
		p._isSelected = _isSelected;
		p._isVisible = _isVisible;

		p.setLocation(copy(getLocation()));
		p._Path = null;
		p.ControlPoint = copy(ControlPoint);
		p.m_bShowBox = m_bShowBox;
		p.m_bShowBoxSize = m_bShowBoxSize;

		p.m_Hit = m_Hit;
		p.m_Id = m_Id;
		p.m_Position = m_Position;
		p.m_Phantom = m_Phantom;

		p.m_ScreenPoints = copy(m_ScreenPoints);
		p.m_Spline = copy(m_Spline);
		p.m_SplinePoints = copy(m_SplinePoints);
		p._contour = copy(_contour);

		p.m_Stroke = m_Stroke;
		p.setScale(m_Scale);
		p.setAngle(m_Angle);
		p.setAngleTotal(m_AngleTotal);
		p.setOffsetX(getOffsetX());
		p.setOffsetY(getOffsetY());
		p.m_CenterX = m_CenterX;
		p.m_CenterY = m_CenterY;
		p.m_Caliber = m_Caliber;
		p.m_Transparency = m_Transparency;

		p.m_Color = copy(m_Color);
		p.m_OutlineColor = copy(m_OutlineColor);

		p.m_BoxHeight = m_BoxHeight;
		p.m_BoxWidth = m_BoxWidth;
		p.m_BoxRatio = m_BoxRatio;
		p.m_BoxPoint0 = copy(m_BoxPoint0);
		p.m_BoxPoint1 = copy(m_BoxPoint1);
		p.m_BoxPoint2 = copy(m_BoxPoint2);
		p.m_BoxPoint3 = copy(m_BoxPoint3);
		p.setShade(copy(getShade()));
		p.setShadeName(getShadeName());

		// Drops the phantom path that may have been built during construction; the phantom flag
		// copied above is kept.
		p.setPhantom(null);

		return p;

	}

	/**
	 * An overload, not Object.equals, so hash-based collections won't use it. Numbers and points
	 * must agree within 0.0001, colours by RGB, and the three point arrays exactly. Any null field
	 * among those compared throws.
	 */
	public boolean equals(Tooth p) {
		boolean result = true;
		result = result && (p._isSelected == this._isSelected);
		result = result && (p._isVisible == this._isVisible);
		result = result && equals(p.getLocation(), this.getLocation());

		result = result && (equals(p.ControlPoint, this.ControlPoint));
		result = result && (p.m_bShowBox == this.m_bShowBox);
		result = result && (p.m_bShowBoxSize == this.m_bShowBoxSize);

		result = result && (p.m_Hit == this.m_Hit);
		result = result && (p.m_Id.equals(this.m_Id));
		result = result && (p.m_Position == this.m_Position);
		result = result && (p.m_Phantom == this.m_Phantom);

		result = result && (equals(p.m_Stroke, this.m_Stroke));
		result = result && equals(p.getAngle(), this.getAngle());

		result = result && (p.m_Position == this.m_Position);
		result = result && equals(p.getOffsetX(), this.getOffsetX());
		result = result && equals(p.getOffsetY(), this.getOffsetY());
		result = result && equals(p.m_CenterX, this.m_CenterX);
		result = result && equals(p.m_CenterY, this.m_CenterY);
		result = result && equals(p.m_Caliber, this.m_Caliber);
		result = result && (p.m_Transparency == this.m_Transparency);
		result = result && (p.m_Color.getRGB() == this.m_Color.getRGB());
		result = result && (p.m_OutlineColor.getRGB() == this.m_OutlineColor.getRGB());
		// The arrays are compared with Point2D.equals, so no tolerance applies here.
		result = result && equals(p.m_ScreenPoints, this.m_ScreenPoints);
		result = result && equals(p.m_Spline, this.m_Spline);
		result = result && equals(p.m_SplinePoints, this.m_SplinePoints);

		return result;
	}

	/**
	 * Compares only the geometry arrays, each point within 0.001, and returns at the first array
	 * that differs.
	 */
	public boolean sameShape(Tooth p) {
		boolean result = true;
		result = result && equalsNearly(p.Points, this.Points);
		if (!result)
			return false;

		result = result && equalsNearly(p.m_ScreenPoints, this.m_ScreenPoints);
		if (!result)
			return false;

		result = result && equalsNearly(p.m_Spline, this.m_Spline);
		if (!result)
			return false;

		result = result && equalsNearly(p.m_SplinePoints, this.m_SplinePoints);
		if (!result)
			return false;

		result = result && equalsNearly(p._contour, this._contour);

		return result;
	}

	/**
	 * Same fields as equals(Tooth), but with a tolerance of 0.001 throughout, point arrays
	 * included.
	 */
	public boolean equalsNearly(Tooth p) {
		boolean result = true;
		result = result && (p._isSelected == this._isSelected);
		result = result && (p._isVisible == this._isVisible);
		result = result && equalsNearly(p.getLocation(), this.getLocation());

		result = result && (equalsNearly(p.ControlPoint, this.ControlPoint));
		result = result && (p.m_bShowBox == this.m_bShowBox);
		result = result && (p.m_bShowBoxSize == this.m_bShowBoxSize);

		result = result && (p.m_Hit == this.m_Hit);
		result = result && (p.m_Id.equals(this.m_Id));
		result = result && (p.m_Position == this.m_Position);
		result = result && (p.m_Phantom == this.m_Phantom);

		result = result && (equalsNearly(p.m_Stroke, this.m_Stroke));
		result = result && equalsNearly(p.getAngle(), this.getAngle());

		result = result && (p.m_Position == this.m_Position);
		result = result && equalsNearly(p.getOffsetX(), this.getOffsetX());
		result = result && equalsNearly(p.getOffsetY(), this.getOffsetY());
		result = result && equalsNearly(p.m_CenterX, this.m_CenterX);
		result = result && equalsNearly(p.m_CenterY, this.m_CenterY);
		result = result && equalsNearly(p.m_Caliber, this.m_Caliber);
		result = result && (p.m_Transparency == this.m_Transparency);
		result = result && (p.m_Color.getRGB() == this.m_Color.getRGB());
		result = result && (p.m_OutlineColor.getRGB() == this.m_OutlineColor.getRGB());
		result = result && equalsNearly(p.m_ScreenPoints, this.m_ScreenPoints);
		result = result && equalsNearly(p.m_Spline, this.m_Spline);
		result = result && equalsNearly(p.m_SplinePoints, this.m_SplinePoints);

		return result;
	}

	/**
	 * Overwrites this tooth's state from p, but leaves Points, total angle, scale, contour, box
	 * fields and shade as they are. m_Angle receives p's total angle, because getAngle returns the
	 * total.
	 */
	public void set(Tooth p) {

		setSelected(p.isSelected());
		setVisible(p.isVisible());
		setLocation(copy(p.getLocation()));
		_Path = null;

		ControlPoint = copy(p.ControlPoint);
		m_bShowBox = p.m_bShowBox;
		m_bShowBoxSize = p.m_bShowBoxSize;

		m_Hit = p.m_Hit;
		m_Id = p.m_Id;
		m_Position = p.m_Position;
		m_Phantom = p.m_Phantom;

		m_ScreenPoints = copy(p.m_ScreenPoints);
		m_Spline = copy(p.m_Spline);
		m_SplinePoints = copy(p.m_SplinePoints);

		m_Stroke = p.m_Stroke;
		setAngle(p.getAngle());
		m_Position = p.m_Position;
		setOffsetX(p.getOffsetX());
		setOffsetY(p.getOffsetY());

		m_CenterX = p.m_CenterX;
		m_CenterY = p.m_CenterY;
		m_Caliber = p.m_Caliber;

		m_Transparency = p.m_Transparency;

		m_Color = copy(p.m_Color);
		m_OutlineColor = copy(p.m_OutlineColor);

	}

	/**
	 * Strict comparison: values exactly 0.0001 apart count as different.
	 */
	public static boolean equals(double d1, double d2) {
		double myLimit = 0.0001;
		if (Math.abs(d1 - d2) < myLimit)
			return true;
		else
			return false;
	}

	public static boolean equals(float f1, float f2) {
		double myLimit = 0.0001;
		if (Math.abs(f1 - f2) < myLimit)
			return true;
		else
			return false;
	}

	public static boolean equals(Point2D p1, Point2D p2) {
		double myLimit = 0.0001;
		if (p1.distance(p2) < myLimit)
			return true;
		else
			return false;
	}

	/**
	 * Arrays of different length are unequal; otherwise each element must match exactly.
	 */
	public static boolean equals(Point2D[] p1, Point2D[] p2) {
		if (p1.length != p2.length)
			return false;
		for (int i = 0; i < p1.length; i++) {
			if (!p1[i].equals(p2[i]))
				return false;
		}
		return true;
	}

	public static boolean equalsNearly(double d1, double d2) {
		double myLimit = 0.001;
		if (Math.abs(d1 - d2) < myLimit)
			return true;
		else
			return false;
	}

	public static boolean equalsNearly(float f1, float f2) {
		double myLimit = 0.001;
		if (Math.abs(f1 - f2) < myLimit)
			return true;
		else
			return false;
	}

	public static boolean equalsNearly(Point2D p1, Point2D p2) {
		double myLimit = 0.001;
		if (p1.distance(p2) < myLimit)
			return true;
		else
			return false;
	}

	/**
	 * Here points exactly 0.001 apart still match, while the scalar equalsNearly overloads treat
	 * 0.001 as a mismatch.
	 */
	public static boolean equalsNearly(Point2D[] p1, Point2D[] p2) {
		if (p1.length != p2.length)
			return false;
		for (int i = 0; i < p1.length; i++) {
			if (p1[i].distance(p2[i]) > 0.001)
				return false;
		}
		return true;
	}

	public String getId() {
		return m_Id;
	}

	public void setAngle(double __angle) {
		m_Angle = __angle;
	}

	public double getAngleTotal() {
		return m_AngleTotal;
	}

	public void setAngleTotal(double __angle) {
		m_AngleTotal = __angle;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("Tooth Id:%s\n", m_Id));
		sb.append(String.format("Pos:%d\n", m_Position));
		sb.append(String.format("ControlPoint:%f,%f\n", ControlPoint.getX(), ControlPoint.getY()));
		sb.append(String.format("Location:%f,%f\n", getLocation().getX(), getLocation().getY()));
		sb.append(String.format("RotateVector:%f,%f\n", 0f, 0f));
		sb.append("Opacity:\n");
		sb.append(String.format("IsVisible:%d\n", (isVisible()) ? 1 : 0));
		sb.append(String.format("OffsetX:%f\n", getOffsetX()));
		sb.append(String.format("OffsetY:%f\n", getOffsetY()));
		sb.append(String.format("Scale:%f\n", m_Scale));
		sb.append(String.format("Stroke:%f\n", m_Stroke));
		sb.append(String.format("StrokeScaled:%f\n", m_Stroke));
		sb.append(String.format("Caliber:%f\n", m_Caliber));
		sb.append(String.format("AngleTotal:%f (%f deg)\n", m_AngleTotal, Math.toDegrees(m_AngleTotal)));
		sb.append("Area:\n");
		sb.append(pointsToString());

		return sb.toString();
	}

	public String toStringShort() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("Tooth Id:%s\n", m_Id));
		sb.append(String.format("Pos:%d\n", m_Position));
		sb.append(String.format("ControlPoint:%f,%f\n", ControlPoint.getX(), ControlPoint.getY()));
		sb.append(String.format("Location:%f,%f\n", getLocation().getX(), getLocation().getY()));
		sb.append(String.format("OffsetX:%f\n", getOffsetX()));
		sb.append(String.format("OffsetY:%f\n", getOffsetY()));
		sb.append(String.format("Scale:%f\n", m_Scale));
		sb.append(String.format("Caliber:%f\n", m_Caliber));
		sb.append("Area:\n");
		sb.append(pointsToString());

		return sb.toString();
	}

	/**
	 * Golden ratio mode is the holder's: the box ratio is then the width against the central
	 * incisor's.
	 */
	public boolean isGoldenRatioOn() {
		// False when the holder is null or not a TeethHolder.
		return _ControlsHolder instanceof TeethHolder && ((TeethHolder) _ControlsHolder).getGoldenRatioMode();
	}

	public int getZOrder() {
		return ZPriority;
	}

	public void setZOrder(int p) {
		ZPriority = p;

	}

	/**
	 * After this call, any method that reads Points or the holder throws a NullPointerException.
	 */
	@Override
	public void cleanup() {
		Points = null;
		_ControlsHolder = null;
		_Path = null;
		m_Controller = null;
		m_Spline = null;
		m_ScreenPoints = null;
		m_SplinePoints = null;
	}

	/**
	 * Shade and fill colour are the same field, so setShade also changes what is painted.
	 */
	public Color getShade() {
		return m_Color;
	}

	public void setShade(Color _shade) {
		m_Color = _shade;
	}

	public void setShadeName(String _name) {
		m_Shade = _name;
	}

	/**
	 * "custom" is replaced by the name ColorSelectionStripe finds for the fill colour, or by
	 * "unknown" if that lookup also returns "custom". The replacement is stored, so later calls
	 * skip the lookup.
	 */
	public String getShadeName() {
		if (m_Shade.contentEquals("custom")) {
			m_Shade = ColorSelectionStripe.getShadeNamebyColor(m_Color);
		}
		if (m_Shade.contentEquals("custom"))
			m_Shade = "unknown";

		return m_Shade;
	}

	/**
	 * Only the exact string "ADA" selects that scheme; any other value, including lower-case
	 * "ada", gives FDI.
	 */
	public String getToothNumber(String _method) {

		if (_method.equals("ADA"))
			return getToothNumberADA();
		else
			return getToothNumberFDI();

	}

	private String getToothNumberFDI() {
		String strToothNummer = "";
		int iToothNummer = 0;

		// indexnumber begins with 0
		// positions above 6 map to 11..17, the others to 27..21
		if (this.m_Position > 6) {
			// right side
			iToothNummer = 3 + this.m_Position + 1;
		} else {
			// left side
			iToothNummer = 28 - this.m_Position - 1;
		}

		// For example, position 9 gives 13, position 2 gives 25, and the unset value -1 gives 28.
		strToothNummer = String.format("%d", iToothNummer);
		return strToothNummer;
	}

	private String getToothNumberADA() {
		String strToothNummer = "";
		int iToothNummer = 0;

		// Position 0 gives 15 and position 13 gives 2.
		iToothNummer = 16 - 1 - this.m_Position;
		strToothNummer = String.format("%d", iToothNummer);
		return strToothNummer;
	}

}
