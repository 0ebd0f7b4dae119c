/*
 * Keeps a 2D polyline annotation made of points in image coordinates, where null entries split it
 * into separate strokes, together with an optional list of 3D points, a set of control points and
 * one shared translation offset. Hit testing and dragging go together: contains() decides whether
 * a press grabs a single control point (POINT_TRANSLATE) or the whole curve (TRANSLATION) and
 * records the press position, and move() applies deltas from that recorded position, so contains
 * must succeed before move changes anything. A bounding box padded by half the stroke width is
 * kept in step with the points and the translation, and it serves both as a quick hit pre-check
 * and for the optional limit checks. Drawing goes either through Graphics2D paths (drawOnImage)
 * or, when 3D points exist, through per-pixel shaded lines whose opacity follows depth
 * (drawOnImageShiny). The cached draw methods keep a rendered ShinyCache image, and the methods
 * that change state discard it by setting it to null.
 */
package torrotor.panoramic;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.vecmath.Point2f;
import javax.vecmath.Point3f;

import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;

public class Spline2D implements Model2D {

	/**
	 * Handles shown over the curve; setCtrlPoints replaces this vector by assignment, so the
	 * caller's vector is shared, not copied.
	 */
	private Vector<PointProjection> m_CtrlPnts = new Vector<PointProjection>();
	private int m_Id;
	/**
	 * Set by contains() to POINT_TRANSLATE or TRANSLATION; decides whether move() shifts one
	 * control point or the whole curve.
	 */
	private int m_Movement;
	public static final int POINT_TRANSLATE = 1;
	public BasicStroke m_Stroke;
	public Color m_Color;
	private boolean m_Activated = false;
	private boolean m_Attached = false;
	private boolean m_CtrlPntsSet = false;
	/**
	 * Makes the first addPoint seed the bounding box instead of comparing against the
	 * uninitialised zero box.
	 */
	private boolean m_First = true;
	private boolean m_Moved = false;
	private PointProjection m_AttachedPnt;
	private int m_AttachedIndex;
	BufferedImage outputImage;
	/**
	 * Polyline points before translation; a null entry ends one stroke so the next point starts a
	 * new one.
	 */
	LinkedList<Point2f> m_Points;
	/**
	 * Points with a depth in z; when non-empty, drawOnImageShiny draws these instead of m_Points
	 * and uses |z| for opacity.
	 */
	LinkedList<Point3f> m_Points3f;
	/**
	 * Bounding box of the points, padded by half the stroke width and truncated to whole pixels;
	 * unlike the points it already includes the translation, because move() shifts it.
	 */
	private float m_MinX;
	private float m_MaxX;
	private float m_MinY;
	private float m_MaxY;
	/**
	 * Last pointer position in image coordinates; move() computes its delta from here and then
	 * overwrites it.
	 */
	private Point m_PrevPnt = new Point();
	/**
	 * Offset added to every point and control point when drawing and hit testing; grows during a
	 * whole-curve drag and is set back to zero during a control-point drag.
	 */
	private Point2f m_Translation = new Point2f();
	/**
	 * Image size from setDataDimensions; while both are 0, pointInLimits rejects every point, so
	 * any limit-checked move is refused until the size is set.
	 */
	private int m_XSize = 0;
	private int m_YSize = 0;
	private boolean m_LimitCheck = false;
	private int m_MinDistance = 0;
	private boolean m_TranslationEnabled = true;
	/**
	 * Depth ranges for the front (z > 0) and back (z <= 0) points, filled by getMinDistValues; the
	 * initial extremes serve as "no point seen" markers there.
	 */
	float m_minDistFront = Float.MAX_VALUE;
	float m_maxDistFront = Float.MIN_VALUE;
	float m_minDistBack = Float.MAX_VALUE;
	float m_maxDistBack = Float.MIN_VALUE;

	/**
	 * Rendered image plus the settings it was drawn with; null forces the next cached draw to
	 * render again.
	 */
	ShinyCache m_ShinyCache = null;

	/**
	 * End points of every offset line of the last segment drawn by drawLineShiny, so the next
	 * segment can join to them; null at the start of each stroke.
	 */
	public double[] LPX = null;
	public double[] LPY = null;

	/**
	 * Starts with no points, no control points and no cache; limitCheck decides whether move()
	 * checks the new position against the image size.
	 */
	public Spline2D(int id, BasicStroke strokes, Color color, boolean limitCheck) {
		m_Stroke = strokes;
		m_Id = id;
		m_Color = color;
		m_LimitCheck = limitCheck;
		m_Points = new LinkedList<Point2f>();
		m_Points3f = new LinkedList<Point3f>();
		m_ShinyCache = null;
	}

	/**
	 * Only the two image sizes are kept; stackSize is not stored.
	 */
	public void setDataDimensions(int xSize, int ySize, int stackSize) {
		m_XSize = xSize;
		m_YSize = ySize;
		m_ShinyCache = null;
	}

	public void setTranslationEnabled(boolean onOff) {
		m_ShinyCache = null;
		m_TranslationEnabled = onOff;
		m_ShinyCache = null;
	}

	public void setColor(Color color) {
		m_Color = color;
		m_ShinyCache = null;
	}

	public Color getColor() {
		return m_Color;
	}

	/**
	 * Shifts the padded bounding box by the change in half width: going from width 4 to 10 changes
	 * half width from 2 to 5, so MinX and MinY drop by 3 and MaxX and MaxY rise by 3.
	 */
	public void setStroke(BasicStroke stroke) {
		float oldLW2 = m_Stroke.getLineWidth() / 2.0f;
		m_Stroke = stroke;
		float newLW2 = m_Stroke.getLineWidth() / 2.0f;
		m_MinX += (int) (oldLW2 - newLW2);
		m_MaxX += (int) (newLW2 - oldLW2);
		m_MinY += (int) (oldLW2 - newLW2);
		m_MaxY += (int) (newLW2 - oldLW2);
		m_ShinyCache = null;
	}

	public int getId() {
		return m_Id;
	}

	/**
	 * Appends a point and widens the padded bounding box; for stroke width 4, a first point at
	 * (10,20) sets the box to (8,18)-(12,22), and a later point at (3,25) lowers MinX to 1 and
	 * raises MaxY to 27.
	 */
	public void addPoint(float x, float y) {
		Point2f p = new Point2f(x, y);
		m_Points.add(p);
		float lw2 = m_Stroke.getLineWidth() / 2.0f;
		if (m_First) {
			m_MinX = (int) (x - lw2);
			m_MinY = (int) (y - lw2);
			m_MaxX = (int) (x + lw2);
			m_MaxY = (int) (y + lw2);
			m_First = false;
		}
		// Per axis, only one of min or max can change for a single point, which holds since a
		// point cannot lie both left of MinX and right of MaxX.
		if ((x - lw2) < m_MinX) {
			m_MinX = (int) (x - lw2);
		} else if ((x + lw2) > m_MaxX) {
			m_MaxX = (int) (x + lw2);
		}
		if ((y - lw2) < m_MinY) {
			m_MinY = (int) (y - lw2);
		} else if ((y + lw2) > m_MaxY) {
			m_MaxY = (int) (y + lw2);
		}
	}

	/**
	 * A null point is appended as a stroke break without touching the bounding box.
	 */
	public void addPoint(Point2f point) {
		if (point == null) { // a null entry marks a gap in the path
			m_Points.add(point);
		} else {
			addPoint(point.x, point.y);
		}
	}

	/**
	 * 3D points do not affect the bounding box, which is built only from the 2D points.
	 */
	public void addPoint3D(float x, float y, float z) {
		Point3f p = new Point3f(x, y, z);
		m_Points3f.add(p);
	}

	public void addPoint3D(Point3f point) {
		m_Points3f.add(point);
	}

	public void setActivated(boolean activated) {
		m_Activated = activated;
		m_ShinyCache = null;
	}

	public boolean activated() {
		return m_Activated;
	}

	public void setAttached(boolean attached) {
		m_Attached = attached;
		m_ShinyCache = null;
	}

	public boolean ctrlPntsSet() {
		return m_CtrlPntsSet;
	}

	public void setCtrlPoints(Vector<PointProjection> ctrlPnts) {
		m_CtrlPnts = ctrlPnts;
		m_CtrlPntsSet = true;
		m_ShinyCache = null;
	}

	public boolean moved() {
		return m_Moved;
	}

	public int getMovement() {
		return m_Movement;
	}

	/**
	 * For a whole-curve drag this returns a new PointProjection at the first control point shifted
	 * by the translation, leaving the stored point unchanged; it needs at least one control point
	 * in that case, since get(0) throws on an empty vector. Otherwise it returns the stored
	 * attached point, which stays null until a control point has been hit.
	 */
	public PointProjection getAttachedPoint() {
		if (m_Movement == TRANSLATION) {
			if (m_AttachedPnt == null) {
				m_AttachedPnt = m_CtrlPnts.get(0);
			}
			PointProjection res = new PointProjection(0, 8,
					PointProjection.CIRCLE, 10);
			res.set(m_AttachedPnt.m_X + m_Translation.x, m_AttachedPnt.m_Y
					+ m_Translation.y, m_AttachedPnt.m_Z);
			return res;
		} else {
			return m_AttachedPnt;
		}
	}

	public Point2f getTranslation() {
		return m_Translation;
	}

	// p has to be in the screen coordinates system!
	public int containsCtrlPnt(Point p, double scale, int draggedRoiHeight) {
		if (m_CtrlPntsSet) {
			for (int i = 0; i < m_CtrlPnts.size(); i++) {
				PointProjection pp = m_CtrlPnts.get(i);
				if (pp.isVisible()) {
					if (pp.contains(p, scale, draggedRoiHeight)) {
						return pp.getIndex();
					}
				}
			}
		}
		return -1;
	}

	// p has to be in the screen coordinates system!
	public boolean contains(Point p, double scale, int draggedRoiHeight) {
		m_ShinyCache = null;
		boolean result = false;
		if (m_CtrlPntsSet) {
			for (int i = 0; i < m_CtrlPnts.size(); i++) {
				PointProjection pp = m_CtrlPnts.get(i);
				if (pp.isVisible()) {
					if (pp.contains(p, scale, draggedRoiHeight)) {
						m_AttachedPnt = pp;
						m_AttachedIndex = i;
						result = true;
						m_Movement = POINT_TRANSLATE;

					}
				}
			}
		}
		// convert the coordinate system
		Point p1 = new Point((int) (p.x / scale),
				(int) (p.y / scale) + draggedRoiHeight);
		// check for the ROI itself if nothing was found yet
		if (!result) {
			int x = p1.x;
			int y = p1.y;
			// The box already includes the translation but the stored points do not, so the target
			// is shifted back by the translation before measuring distances.
			Point2f targetPnt = new Point2f(x - m_Translation.x, y - m_Translation.y);
			if (x >= m_MinX && x <= m_MaxX) {
				if (y >= m_MinY && y <= m_MaxY) {
					float lw2 = m_Stroke.getLineWidth() / 2.0f;
					// The pick tolerance never drops below 3 pixels, so thin strokes can still be
					// grabbed.
					if (lw2 < 3.0)
						lw2 = 3.0f;
					for (Point2f movePoint : m_Points) {
						if (movePoint != null) {
							if (movePoint.distance(targetPnt) <= lw2) {
								if (m_CtrlPntsSet) {
									m_AttachedPnt = m_CtrlPnts.get(0);
								}
								result = true;
								// the whole curve is dragged
								m_Movement = TRANSLATION;

								// calculate now useful distances from walls
								m_MinDistance = (int) Math.min(
										p1.getX() - m_MinX, m_MaxX
												- p1.getX());
								m_MinDistance = (int) Math.min(p1.getY()
										- m_MinY, m_MinDistance);
								m_MinDistance = (int) Math.min(m_MinDistance,
										m_MaxY - p1.getY());

								break;
							}
						}
					}
				}
			}
		}
		// Storing p1 as the previous point makes the first move() delta start at the press;
		// m_Attached turns on the red highlight in drawOneControlPoint.
		if (result) { // if contains then store both the value and the position
			m_PrevPnt = p1;
			m_Attached = true;
		}
		return result;
	}

	public int getMinFrameDistance() {
		return m_MinDistance;
	}

	// newPnt has to be in the image coordinates system (not the screen's)
	public void move(Point newPnt) {
		m_ShinyCache = null;
		if (m_TranslationEnabled && m_Movement == TRANSLATION) {
			if (!newPnt.equals(m_PrevPnt)) {
				double x = newPnt.getX() - m_PrevPnt.getX();
				double y = newPnt.getY() - m_PrevPnt.getY();
				if (!m_LimitCheck || movementInLimits(x, y, false)) {
					m_Translation.x += x;
					m_Translation.y += y;
					m_MinX += x;
					m_MaxX += x;
					m_MinY += y;
					m_MaxY += y;
					m_Moved = true;
				}
			}
		} else if (m_Movement == POINT_TRANSLATE) {
			if (!newPnt.equals(m_PrevPnt)) {
				if (!m_LimitCheck
						|| movementInLimits(newPnt.getX(), newPnt.getY(), true)) {
					double x = newPnt.getX() - m_PrevPnt.getX();
					double y = newPnt.getY() - m_PrevPnt.getY();
					m_Translation.x = 0;
					m_Translation.y = 0;
					m_AttachedPnt.m_X += x;
					m_AttachedPnt.m_Y += y;
					m_Moved = true;
				}
			}
		}
		m_PrevPnt = newPnt;
	}

	/**
	 * Clamps the point in place into [0, size-1] before moving, so the caller's Point is changed;
	 * with m_XSize 200, x = 250 becomes 199. The create flag is not read.
	 */
	public void move(Point newPnt, boolean create) {
		m_ShinyCache = null;
		if (newPnt.x > m_XSize - 1) {
			newPnt.x = m_XSize - 1;
		} else if (newPnt.x < 0) {
			newPnt.x = 0;
		}
		if (newPnt.y > m_YSize - 1) {
			newPnt.y = m_YSize - 1;
		} else if (newPnt.y < 0) {
			newPnt.y = 0;
		}
		move(newPnt);
	}

	/**
	 * Half-open test: x must lie in [0, m_XSize) and y in [0, m_YSize).
	 */
	public boolean pointInLimits(double x, double y) {
		boolean result = true;
		if (x < 0 || x >= m_XSize) {
			result = false;
		}
		if (y < 0 || y >= m_YSize) {
			result = false;
		}
		return result;
	}

	/**
	 * In absolute mode x and y are a target position; otherwise they are a delta and every box
	 * edge is shifted by it, so with MinX 5 a delta x of -6 gives -1 and fails.
	 */
	private boolean movementInLimits(double x, double y, boolean absolute) {
		boolean result = true;
		if (absolute) {
			result = pointInLimits(x, y);
		} else {
			if (m_MinX + x < 0 || m_MinX + x >= m_XSize)
				result = false;
			if (m_MaxX + x < 0 || m_MaxX + x >= m_XSize)
				result = false;
			if (m_MinY + y < 0 || m_MinY + y >= m_YSize)
				result = false;
			if (m_MaxY + y < 0 || m_MaxY + y >= m_YSize)
				result = false;
		}
		return result;
	}

	// draws the body of the item (line or curve)
	public void drawBodyOnImage(Graphics2D g, boolean drag, boolean print, double scale){
		Stroke oldStroke = g.getStroke();
        Color oldColor = g.getColor();

        try{
        	g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON ); 
        	g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        	if(!print)
        		g.setColor(Color.WHITE);
        	else
        		g.setColor(m_Color);
        	float f = 1;
        	if(m_Stroke instanceof BasicStroke)
        		f = m_Stroke.getLineWidth();
        	if(scale < 0) scale = 0;
        	BasicStroke s = new BasicStroke((float)(f*scale), BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND);
        	g.setStroke(s);
    		if (m_Points.size() > 0) {
    			Path2D path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
    			Point2f point;
    			boolean first = true;
    			float x, y;
    			for (int i = 0; i < m_Points.size(); i++) {
    				point = m_Points.get(i);
    				if (point == null) {
    					first = true;
    				} else {
    					x = (float) ((point.x + this.m_Translation.x) * scale);
    					y = (float) ((point.y + this.m_Translation.y) * scale);
    					if (first) {
    						path.moveTo(x, y);
    					} else {
    						path.lineTo(x, y);
    					}
    					first = false;
    				}
    			}
    			g.draw(path);
    		}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		g.setStroke(oldStroke);
		g.setColor(oldColor);
		
	}

	/**
	 * Draws the polyline in three passes over the same path: a dark outline at full scaled width,
	 * then the main color at a width one pixel smaller when that width exceeds 2, then a brighter
	 * core at 20% of it. With width 5 and scale 1, the widths are 5, 4 and 0.8. When color is
	 * false, all three passes are white. Control-point handles are added only when the curve is
	 * activated and print is off.
	 */
	public void drawOnImage(BufferedImage image, boolean drag, boolean print,
			boolean color, double scale) {
		try {
			Color cr = Color.WHITE;
			Color crDark = Color.WHITE;
			float lw = 1;
			float smallerWidth = 1; // if too big

			Graphics2D g = image.createGraphics();
        	g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON ); 
        	g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );

			if(color){
				cr = m_Color;
				crDark = cr.darker().darker();
			}
			if (m_Stroke instanceof BasicStroke)
				lw = m_Stroke.getLineWidth();
			smallerWidth = (float) (lw * scale);
			if (smallerWidth > 2){
				smallerWidth--;
			}
			g.setStroke(new BasicStroke(smallerWidth, BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_ROUND));
			if (m_Points.size() > 0) {
				Path2D path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
				Point2f point;
				boolean first = true;
				float x, y;
				for (int i = 0; i < m_Points.size(); i++) {
					point = m_Points.get(i);
					if (point == null) {
						first = true;
						continue;
					}
					x = (float) ((point.x + m_Translation.x) * scale);
					y = (float) ((point.y + m_Translation.y) * scale);

					if (first) {
						path.moveTo(x, y);
					} else {
						path.lineTo(x, y);
					}
					first = false;
				}
				g.setColor(crDark);
				g.setStroke(new BasicStroke((float) (lw * scale), BasicStroke.CAP_ROUND,
						BasicStroke.JOIN_ROUND));
				g.draw(path);
				g.setColor(cr);
				g.setStroke(new BasicStroke(smallerWidth, BasicStroke.CAP_ROUND,
						BasicStroke.JOIN_ROUND));
				g.draw(path);
				g.setColor(cr.brighter());
				g.setStroke(new BasicStroke((float) (smallerWidth * 0.2), BasicStroke.CAP_ROUND,
						BasicStroke.JOIN_ROUND));
				g.draw(path);
			}
			// While a control point is dragged, lines to its neighbours show the control polygon;
			// the first and last points have only one neighbour.
			if (m_Activated && !print) {
				if (drag && m_Movement == POINT_TRANSLATE) {
					// draw the segments joining the dragged control point to its neighbours
					PointProjection prev = null;
					PointProjection next = null;
					double prevX = 0, prevY = 0, nextX = 0, nextY = 0;
					PointProjection current = m_CtrlPnts.get(m_AttachedIndex);
					double curX = current.m_X * scale;
					double curY = current.m_Y * scale;
					if (m_AttachedIndex > 0) {
						prev = m_CtrlPnts.get(m_AttachedIndex - 1);
						prevX = prev.m_X * scale;
						prevY = prev.m_Y * scale;
					}
					if (m_AttachedIndex < m_CtrlPnts.size() - 1) {
						next = m_CtrlPnts.get(m_AttachedIndex + 1);
						nextX = next.m_X * scale;
						nextY = next.m_Y * scale;
					}
					if (scale > 0.5) {
						g.setColor(Color.DARK_GRAY);
						g.setStroke(new BasicStroke(3.0f));
						if (prev != null) {
							g.draw(new Line2D.Double(prevX, prevY, curX, curY));
						}
						if (next != null) {
							g.draw(new Line2D.Double(curX, curY, nextX, nextY));
						}
					}
					if (prev != null) {
						g.setColor(Color.LIGHT_GRAY);
						g.setStroke(new BasicStroke(1.0f));
						g.draw(new Line2D.Double(prevX, prevY, curX, curY));
					}
					if (next != null) {
						g.setColor(Color.LIGHT_GRAY);
						g.setStroke(new BasicStroke(1.0f));
						g.draw(new Line2D.Double(curX, curY, nextX, nextY));
					}
				}
	
				for (int i = 0; i < m_CtrlPnts.size(); i++) {
					PointProjection pp = m_CtrlPnts.get(i);
					if (pp.isVisible()) {
						drawOneControlPoint(g, pp, scale);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits the 3D points by the sign of z, with z <= 0 counted as back, and records the smallest
	 * and largest |z| on each side, clamping maxima to max and minima to at least 1. For z = 5,
	 * -3, -20 and max 15, the front gets 5..5 and the back gets 3..15. A side with no points gets
	 * 1..max. drawOnImageShiny reads these fields without calling this method, so it must run
	 * after the 3D points change for opacity to match them.
	 */
	public void getMinDistValues(float max) {
		m_minDistFront = Float.MAX_VALUE;
		m_minDistBack = Float.MAX_VALUE;
		m_maxDistFront = Float.MIN_VALUE;
		m_maxDistBack = Float.MIN_VALUE;
		for (Point3f point : m_Points3f) {
			if (point == null)
				// null entries mark gaps in the path
				continue;

			if (point.z > 0) {
				if (java.lang.Math.abs(point.z) < m_minDistFront) {
					m_minDistFront = java.lang.Math.abs(point.z);
				}
				if (java.lang.Math.abs(point.z) > m_maxDistFront) {
					m_maxDistFront = java.lang.Math.abs(point.z);
				}
			} else {
				if (java.lang.Math.abs(point.z) < m_minDistBack) {
					m_minDistBack = java.lang.Math.abs(point.z);
				}
				if (java.lang.Math.abs(point.z) > m_maxDistBack) {
					m_maxDistBack = java.lang.Math.abs(point.z);
				}
			}
		}

		m_maxDistFront = java.lang.Math.min(m_maxDistFront, max);
		m_maxDistBack = java.lang.Math.min(m_maxDistBack, max);

		m_minDistFront = java.lang.Math.max(m_minDistFront, 1);
		m_minDistBack = java.lang.Math.max(m_minDistBack, 1);

		if (m_maxDistFront == Float.MIN_VALUE) {
			m_maxDistFront = max;
		}
		if (m_maxDistBack == Float.MIN_VALUE) {
			m_maxDistBack = max;
		}
		if (m_minDistFront == Float.MAX_VALUE) {
			m_minDistFront = 1;
		}
		if (m_minDistBack == Float.MAX_VALUE) {
			m_minDistBack = 1;
		}
	}

	/**
	 * The cache is reused only when drag, print, color, the exact double scale and the image size
	 * all match what it was drawn with.
	 */
	boolean isShinyCacheGood(BufferedImage image, boolean drag, boolean print,
			boolean color, double scale) {
		if (m_ShinyCache == null) {
			return false;
		}
		if (m_ShinyCache.image == null) {
			return false;
		}
		if (m_ShinyCache.drag != drag) {
			return false;
		}
		if (m_ShinyCache.print != print) {
			return false;
		}
		if (m_ShinyCache.color != color) {
			return false;
		}
		if (m_ShinyCache.scale != scale) {
			return false;
		}
		if (m_ShinyCache.image.getWidth() != image.getWidth()) {
			return false;
		}
		if (m_ShinyCache.image.getHeight() != image.getHeight()) {
			return false;
		}
		return true;
	}

	/**
	 * On a hit, the cached pixels replace the target's pixels, alpha included, through the SRC
	 * composite. On a miss, the settings are stored first, then the image is drawn into and
	 * deep-copied, so the cached copy also holds whatever the image contained before drawing.
	 */
	public void drawOnImageShinyCached(BufferedImage image, boolean drag,
			boolean print, boolean color, double scale) {
		if (image == null) {
			return;
		}

		if (isShinyCacheGood(image, drag, print, color, scale)) {
			Graphics2D g = image.createGraphics();
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
			g.drawImage(m_ShinyCache.image, 0, 0, null);
			return;
		}

		m_ShinyCache = new ShinyCache();
		m_ShinyCache.drag = drag;
		m_ShinyCache.print = print;
		m_ShinyCache.color = color;
		m_ShinyCache.scale = scale;

		drawOnImageShiny(image, drag, print, color, scale);

		m_ShinyCache.image = ImageTools.deepCopy(image);
	}

	/**
	 * Keeps its own transparent ARGB image of the given size and blends it over g with SRC_OVER,
	 * so what g already shows stays visible where the curve is absent.
	 */
	public void drawOnImageShinyCached(Graphics2D g, int width, int height,
			boolean drag, boolean print, boolean color, double scale) {
		if (m_ShinyCache == null || !isShinyCacheGood(g, width, height, drag, print, color, scale)) {
			// create the cache
			m_ShinyCache = new ShinyCache();
			m_ShinyCache.drag = drag;
			m_ShinyCache.print = print;
			m_ShinyCache.color = color;
			m_ShinyCache.scale = scale;
			m_ShinyCache.image = new BufferedImage(width, height,
					BufferedImage.TYPE_INT_ARGB);
			drawOnImageShiny(m_ShinyCache.image, drag, print, color, scale);
		}

		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
		g.drawImage(m_ShinyCache.image, 0, 0, null);
	}

	private boolean isShinyCacheGood(Graphics2D g, int width, int height,
			boolean drag, boolean print, boolean color, double scale) {
		if (m_ShinyCache == null) {
			return false;
		}
		if (m_ShinyCache.image == null) {
			return false;
		}
		if (m_ShinyCache.drag != drag) {
			return false;
		}
		if (m_ShinyCache.print != print) {
			return false;
		}
		if (m_ShinyCache.color != color) {
			return false;
		}
		if (m_ShinyCache.scale != scale) {
			return false;
		}
		if (m_ShinyCache.image.getWidth() != width) {
			return false;
		}
		if (m_ShinyCache.image.getHeight() != height) {
			return false;
		}
		return true;
	}

	/**
	 * Without 3D points this falls back to drawOnImage. Otherwise it writes pixel lines into the
	 * int array from ImageTools.getArray24, using only x and y of each 3D point for position and
	 * |z| for opacity, then draws the control points through g. Segments longer than the current
	 * ray length are cut into pieces, and each piece is drawn by drawLineShiny, which chains its
	 * offset lines to the previous piece through LPX and LPY.
	 */
	public void drawOnImageShiny(BufferedImage image, boolean drag,
			boolean print, boolean color, double scale) {
		try {
			Graphics2D g = image.createGraphics();
			if (m_Points3f == null || m_Points3f.isEmpty()) {
				drawOnImage(image, drag, print, color, scale);
				return;
			} else {
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
				int[] output = ImageTools.getArray24(image);

				int width = image.getWidth();
				int height = image.getHeight();
				float lw = 1;
				if (m_Stroke instanceof BasicStroke)
					lw = m_Stroke.getLineWidth();
				float smallerWidth = (float) (lw * scale);
				float alpha0 = 0.9f;
				float alpha = 1;
				g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON ); 
				g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
				
				if (!color){
					g.setColor(Color.WHITE);
				}
				else {
					g.setColor(m_Color);
				}
					
				Point3f point;
				boolean first = true;
				float x = 0, y = 0, xprev = 0, yprev = 0;
				double dx = 0, dy = 0;
				int shineCol = m_Color.getRGB();
				double rayLen = 0;
				point = m_Points3f.getFirst();
				for (int i = 0; i < m_Points3f.size(); i++) {
					point = m_Points3f.get(i);
					if (point == null) {
						first = true;
						continue;
					}
					x = (float) ((point.x + this.m_Translation.x) * scale);
					y = (float) ((point.y + this.m_Translation.y) * scale);
					// The first point of each stroke only sets the start and clears the join
					// arrays, so the first segment of a stroke is not joined to the previous
					// stroke.
					if (first) {
						xprev = x;
						yprev = y;
						rayLen = 10;
						first = false;
						LPX = null;
						LPY = null;
						continue;
					}
					dx = x - xprev;
					dy = y - yprev;
					double dl = Math.sqrt(dx * dx + dy * dy);
					float zf = 1;
					float zMax = java.lang.Math.max(m_maxDistFront,
							m_maxDistBack);
					float zMin = java.lang.Math.min(m_minDistFront,
							m_minDistBack);
					// nearer points shine more
					alpha = alpha0
							* (1 - (java.lang.Math.abs(point.z) - zMin) / (zMax - zMin));
					if (alpha < 0.2)
						alpha = 0.2f;
					if (alpha > 1.0)
						alpha = 1;

					if (dl < rayLen) {
						drawLineShiny(xprev, yprev, x, y, shineCol, output,
								width, height, alpha, zf, smallerWidth, 0);
					} else {
						// split a long segment into pieces of ray length
						double dxi = dx / dl;
						double dyi = dy / dl;
						float xprLS = xprev;
						float yprLS = yprev;
						float descaled = 10;
						// nPoints only gates entry; the loop stops because rayLen grows by 10 each
						// pass. For dl 35 and rayLen 10, cuts fall at 10, 20 and 30 along the
						// segment and a last piece runs from 30 to 35.
						int nPoints = (int) Math.floor((dl - rayLen) / descaled);
						while (nPoints > 0 && dl >= rayLen) {
							float xnext = (float) (xprev + rayLen * dxi);
							float ynext = (float) (yprev + rayLen * dyi);
							rayLen += descaled; // next ray length
							drawLineShiny(xprLS, yprLS, xnext, ynext, shineCol,
									output, width, height, alpha, zf,
									smallerWidth, 0);
							xprLS = xnext;
							yprLS = ynext;
						}
						drawLineShiny(xprLS, yprLS, x, y, shineCol, output,
								width, height, alpha, zf, smallerWidth, 0);
					}
					xprev = x;
					yprev = y;
					// the distance to be covered will now be lower by the part
					// already covered
					rayLen -= dl;
					rayLen = 10 + rayLen;
				}

				drawControlPoints(g, drag, print, color, scale);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Mixes the RGB of a and b linearly with weight ratioA on a and uses newAlpha as alpha; red
	 * blended with white at 0.7 gives (1, 0.3, 0.3). The float Color constructor throws for
	 * components outside [0,1], so the ratio and alpha must stay in that range.
	 */
	public static Color blend(Color a, Color b, double ratioA, double newAlpha) {
		float ratio = (float) ratioA;
		float iRatio = 1.0f - ratio;

		float[] rgb1 = new float[3];
		float[] rgb2 = new float[3];

		a.getColorComponents(rgb1);
		b.getColorComponents(rgb2);

		Color color = new Color(rgb1[0] * ratio + rgb2[0] * iRatio, rgb1[1]
				* ratio + rgb2[1] * iRatio, rgb1[2] * ratio + rgb2[2] * iRatio,
				(float) newAlpha);
		return color;
	}

	/**
	 * Scales each channel by (1 - ratio) and clamps it to 0..255, with alpha clamped to [0,1];
	 * ratio 0.25 turns a red of 200 into 150, and a negative ratio brightens up to the 255 cap.
	 */
	public static Color darker(Color a, double ratio, double newAlpha) {
		int red = (int) (Math.round(a.getRed() * (1 - ratio)));
		int green = (int) (Math.round(a.getGreen() * (1 - ratio)));
		int blue = (int) (Math.round(a.getBlue() * (1 - ratio)));
		if (red < 0) {
			red = 0;
		} else if (red > 255) {
			red = 255;
		}
		if (green < 0) {
			green = 0;
		} else if (green > 255) {
			green = 255;
		}
		if (blue < 0) {
			blue = 0;
		} else if (blue > 255) {
			blue = 255;
		}
		if (newAlpha < 0.0) {
			newAlpha = 0.0;
		} else if (newAlpha > 1.0) {
			newAlpha = 1.0;
		}
		return new Color((float) red / 255, (float) green / 255,
				(float) blue / 255, (float) newAlpha);
	}

	/**
	 * Builds the same translated and scaled path as the drawing methods from any point list,
	 * starting a new subpath after each null.
	 */
	public GeneralPath makeGeneralPath(ArrayList<Point2f> ctrlPnts, double scale) {
		GeneralPath result = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		boolean first = true;
		for (int i = 0; i < ctrlPnts.size(); i++) {
			Point2f ctrlPt = ctrlPnts.get(i);
			if (ctrlPt == null) {
				first = true;
			} else {
				float x = (float) ((ctrlPt.x + this.m_Translation.x) * scale);
				float y = (float) ((ctrlPt.y + this.m_Translation.y) * scale);

				if (first) {
					result.moveTo(x, y);
				} else {
					result.lineTo(x, y);
				}
				first = false;
			}
		}
		return result;
	}

	/**
	 * Draws seven shades of one segment, each a fan of parallel lines spaced half a pixel apart
	 * along the normal; later shades are narrower and blended further toward white, which leaves a
	 * light core. With widthMax 4, the first shade runs offsets -2 to 2, giving 9 lines. Each
	 * line's end is saved so the next segment draws a joining line from the line with the same
	 * running index. The 1000-entry buffers cap the total line count over all shades, which a
	 * widthMax above roughly 115 pixels exceeds.
	 */
	public void drawLineShiny(float xprev, float yprev, float x, float y,
			int shineCol, int[] a, int width, int height, float alpha, float zf,
			float widthMax, int offset) {

		float[] alphaGrid = { 0.9f, 0.95f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f };
		float[] widthGrid = { 1.0f, 0.95f, 0.9f, 0.85f, 0.3f, 0.2f, 0.1f };
		float[] zfGrid = { 1.0f, 1.0f, 1.0f, 1.0f, 0.9f, 0.8f, 0.65f };
		int shadeIndex = 0;
		int nstep = 0;
		double xpLS[] = new double[1000];
		double ypLS[] = new double[1000];
		for (int i = 0; i < alphaGrid.length; i++) {
			double ka = alphaGrid[i] * alpha;
			if (ka < 0.001)
				ka = 0.001;
			if (ka > 1)
				ka = 1;
			double kc = zfGrid[i] * zf;
			if (kc < 0.1)
				kc = 0.1;
			if (kc > 1)
				kc = 1;
			Color corig = new Color(shineCol);
			Color dcol = blend(corig, Color.WHITE, kc, ka);
			int col = dcol.getRGB();
			float widthNewFactor = widthGrid[i];
			float widthNew = widthMax * widthNewFactor;
			double lengthABL = 0;
			double x2 = 0;
			double y2 = 0;
			float dx2 = 0;
			float dy2 = 0;
			dx2 = x - xprev;
			dy2 = y - yprev;
			lengthABL = Math.sqrt(dx2 * dx2 + dy2 * dy2);
			// offset lines along the normal, half a pixel apart
			float ww0 = -widthNew / 2;
			for (float ww = ww0; ww < widthNew / 2 + 0.5; ww += 0.5) {
				// A zero-length segment divides by 1 instead, so all its offsets collapse onto the
				// segment itself.
				if (lengthABL == 0) { // security
					lengthABL = 1;
				}
				x2 = -dy2 * ww / lengthABL;
				y2 = dx2 * ww / lengthABL;
				double x1 = xprev + x2;
				double y1 = yprev + y2;
				double x3 = x + x2;
				double y3 = y + y2;
				// join to the end of the matching line of the previous segment
				if (LPX != null && shadeIndex < LPX.length) {
					drawLine((int) LPX[shadeIndex], (int) LPY[shadeIndex],
							(int) x1, (int) y1, col, a, width, height);
				}
				drawLine((int) x1, (int) y1, (int) x3, (int) y3, col, a, width,
						height);
				xpLS[nstep] = x3;
				ypLS[nstep] = y3;
				shadeIndex++;
				nstep++;
			}
		}
		LPX = new double[shadeIndex + 1];
		LPY = new double[shadeIndex + 1];
		System.arraycopy(xpLS, 0, LPX, 0, shadeIndex);
		System.arraycopy(ypLS, 0, LPY, 0, shadeIndex);
	}

	/**
	 * Rasterises into a row-major array at index x + y * width, taking dx + dy unit steps and
	 * moving along only one axis per step. The pixel is written before each step, so the end point
	 * itself is never written: from (0,0) to (2,1) it writes (0,0), (1,0) and (1,1). Indices
	 * outside the array are skipped.
	 */
	public static void drawLine(int x0, int y0, int x1, int y1, int shineCol,
			int[] a, int width, int height) {
		int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0);
		int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
		int err = 0, e2;
		for (int n = 0; n < dx + dy; n++) {
			e2 = x0 + y0 * width;
			if (e2 > 0 && e2 < a.length) {
				a[e2] = shineCol;
			}
			if (Math.abs(err + dy) < Math.abs(err - dx)) {
				err = err + dy;
				x0 += sx; // adjust x coordinate
			} else {
				err = err - dx;
				y0 += sy; // adjust y coordinates
			}
		}
	}

	/**
	 * Draws a 10-pixel dark disc with an 8-pixel disc inside, both fixed in screen size whatever
	 * the scale. The inner disc is red only when the curve is attached and either a whole-curve
	 * drag is in progress with translation enabled, or this point is the attached one.
	 */
	public void drawOneControlPoint(Graphics2D g, PointProjection pp,
			double scale) {

		g.setStroke(new BasicStroke(2.0f));

		g.setColor(Color.DARK_GRAY);
		g.fill(new Ellipse2D.Double(
				(pp.m_X + this.m_Translation.x) * scale - 5, (pp.m_Y + this.m_Translation.y)
						* scale - 5, 10, 10));
		if (m_Attached) {
			if (m_Movement == TRANSLATION) {
				if (m_TranslationEnabled) {
					g.setColor(Color.RED);
				} else {
					g.setColor(Color.WHITE);
				}
			} else if (pp == m_AttachedPnt) {
				g.setColor(Color.RED);
			} else {
				g.setColor(Color.WHITE);
			}
		} else {
			g.setColor(Color.WHITE);
		}
		g.fill(new Ellipse2D.Double(
				(pp.m_X + this.m_Translation.x) * scale - 4, (pp.m_Y + this.m_Translation.y)
						* scale - 4, 8, 8));
	}

	/**
	 * Same handle overlay as at the end of drawOnImage, for an existing Graphics2D; the 3-pixel
	 * dark neighbour lines appear only above scale 0.5, each under a 1-pixel light line.
	 */
	public void drawControlPoints(Graphics2D g, boolean drag,
			boolean print, boolean color, double scale) {
		if (m_Activated && !print) {
			if (g == null) return;
			if (m_CtrlPnts == null) return;

        	g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON ); 
        	g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );

			if (drag && this.m_Movement == POINT_TRANSLATE) {
				// draw the segments joining the dragged control point to its neighbours
				PointProjection prev = null;
				PointProjection next = null;
				g.setColor(Color.DARK_GRAY);
				g.setStroke(new BasicStroke(1.0f));
				double prevX = 0, prevY = 0, nextX = 0, nextY = 0;
				PointProjection current = m_CtrlPnts.get(m_AttachedIndex);
				double curX = current.m_X * scale;
				double curY = current.m_Y * scale;
				if (m_AttachedIndex > 0) {
					prev = m_CtrlPnts.get(m_AttachedIndex - 1);
					prevX = prev.m_X * scale;
					prevY = prev.m_Y * scale;
				}
				if (m_AttachedIndex < m_CtrlPnts.size() - 1) {
					next = m_CtrlPnts.get(m_AttachedIndex + 1);
					nextX = next.m_X * scale;
					nextY = next.m_Y * scale;
				}
				if (prev != null) {
					if (scale > 0.5) {
						g.setColor(Color.DARK_GRAY);
						g.setStroke(new BasicStroke(3.0f));
						g.draw(new Line2D.Double(prevX, prevY, curX, curY));
					}
					g.setColor(Color.LIGHT_GRAY);
					g.setStroke(new BasicStroke(1.0f));
					g.draw(new Line2D.Double(prevX, prevY, curX, curY));
				}
				if (next != null) {
					if (scale > 0.5) {
						g.setColor(Color.DARK_GRAY);
						g.setStroke(new BasicStroke(3.0f));
						g.draw(new Line2D.Double(curX, curY, nextX, nextY));
					}
					g.setColor(Color.LIGHT_GRAY);
					g.setStroke(new BasicStroke(1.0f));
					g.draw(new Line2D.Double(curX, curY, nextX, nextY));
				}
			}

			for (int i = 0; i < m_CtrlPnts.size(); i++) {
				PointProjection pp = m_CtrlPnts.get(i);
				if (pp.isVisible()) {
					drawOneControlPoint(g, pp, scale);
				}
			}
		}
	}

	public int getType() {
		return 2;
	}

	public boolean viewType() {
		return false;
	}

	public String getValue() {
		return null;
	}

	public int getAnnotationNumber() {
		return -1;
	}

	/**
	 * Key of render settings plus the image drawn with them; image stays null until a draw fills
	 * it.
	 */
	private class ShinyCache {
		boolean drag;
		boolean print;
		boolean color;
		double scale;
		BufferedImage image;

		ShinyCache() {
			image = null;
		}
	}

	// this ROI is always two-dimensional
	public boolean isROI3D() {
		return false;
	}

	public boolean canScale() {
		return false;
	}

}
