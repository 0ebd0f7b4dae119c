/*
 * Models a text annotation made of an anchor point and a movable label, drawn as a line from the
 * anchor to the label with a dot or an arrow head at the anchor. One of the addPoint overloads
 * must run first to create m_Point and m_Label, since most other methods dereference both. The
 * contains overloads hit-test the label, then the anchor, then the outline, and record the hit
 * part in m_Movement and the press position in m_PrevPnt. move then applies mouse deltas according
 * to that mode, and drawOnImage renders everything and hands the measured text box back to the
 * label.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Stack;
import java.util.Vector;

import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

import torrotor.ui.SlicePanel;

import sellemex.tools.PointProjection;

public class Text2D extends Length2D {
	public Label2D m_Label;
	public PointProjection m_Point;
	/**
	 * Fixed at construction; drawOnImage compares it with TEXT and ARROW to choose the anchor
	 * decoration.
	 */
	private int m_Type;

	public Text2D(Stroke width, Color color, boolean p, double h, String str, int type) {
		super(width, color, p, h, str);
		m_Type = type;
	}

	/**
	 * Mirrors the click on any axis whose scale is negative, e.g. m_XSize 500, scaleX -1 and x 100
	 * give 400. It does nothing when m_First is false or the point fails pointInLimits, and
	 * otherwise puts the label control point 20 right and 20 up of the anchor.
	 */
	public void addPoint(Point pnt, int scaleX, int scaleY) {
		if (!m_First)
			return;

		int x = pnt.x;
		int y = pnt.y;

		if (scaleX < 0)
			x = m_XSize - x;
		if (scaleY < 0)
			y = m_YSize - y;

		if (!pointInLimits(x, y))
			return;

		m_Point = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
		m_Point.set(x, y);
		m_Point.setVisible(true);

		if (m_First) {
			m_Label = new Label2D(Label2D.TEXT, 1, m_ModuleKey);
			PointProjection ctrlPnt = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
			ctrlPnt.set(x + 20, y - 20);
			ctrlPnt.setVisible(true);
			m_Label.setPoint1(ctrlPnt);
			if (m_Value != null)
				m_Label.setText(m_Value);
			
			// drawOnImage only draws the text box once m_Done is set.
			m_Done = true;
		}

		updateLimits(x,  y);
	}

	/**
	 * Whole-body and anchor drags report the anchor, and every other mode reports the label's
	 * index point.
	 */
	public PointProjection getAttachedPoint() {
		if (m_Movement == TRANSLATION || m_Movement == POINT_TRANSLATION)
			return m_Point;
		else
			return m_Label.getIndexPoint();
	}

	/**
	 * The label and anchor tests get the raw screen point, while the outline test and m_PrevPnt
	 * use model coordinates. For example, pnt (200,100) with scale 2 and height 30 becomes
	 * (100,80), so later move calls must pass points in that same space.
	 */
	public boolean contains(Point pnt, double scale, int height) {
		boolean contains = false;

		if (m_Label.contains(pnt, scale, height)) {
			m_AttachedIndex = m_Label.getIndex();
			contains = true;
			m_Movement = VALUE_TRANSLATION;
		}

		Point newPnt = new Point(pnt.x, pnt.y);
		if (!contains)
			if (m_Point.contains(newPnt, scale, height)) {
				m_AttachedIndex = m_Point.getIndex();
				contains = true;
				m_Movement = POINT_TRANSLATION;
			}

		newPnt = new Point((int) (newPnt.x / scale), (int) (newPnt.y / scale) + height);
		if (!contains) {
			defineBounds();
			// m_Bounds stays null when defineBounds has never had two control points to work with,
			// and that counts as a miss.
			if (m_Bounds == null)
				return false;

			if (m_Bounds.contains(newPnt.getX(), newPnt.getY())) {
				contains = true;
				m_Movement = TRANSLATION;
			}
		}

		if (contains) {
			m_PrevPnt = newPnt;
			m_Attached = true;
		}

		return contains;
	}

	/**
	 * Only the anchor test sees the mirrored point, e.g. m_XSize 500, scale 2 and pnt.x 300 give
	 * 700, while the label test uses the unmirrored screen point.
	 */
	public boolean contains(Point pnt, double scale, int height, int scaleX, int scaleY) {
		boolean contains = false;

		if (m_Label.contains(pnt, scale, height)) {
			m_AttachedIndex = m_Label.getIndex();
			contains = true;
			m_Movement = VALUE_TRANSLATION;
		}

		Point newPnt = new Point(pnt.x, pnt.y);
		if (scaleX < 0)
			newPnt.x = (int) (m_XSize * scale) - pnt.x;

		if (scaleY < 0)
			newPnt.y = (int) (m_YSize * scale) - pnt.y;
		
		if (!contains)
			if (m_Point.contains(newPnt, scale, height)) {
				m_AttachedIndex = m_Point.getIndex();
				contains = true;
				m_Movement = POINT_TRANSLATION;
			}

		newPnt = new Point((int) (newPnt.x / scale), (int) (newPnt.y / scale) + height);
		if (!contains) {
			defineBounds();
			if (m_Bounds == null)
				return false;

			if (m_Bounds.contains(newPnt.getX(), newPnt.getY())) {
				contains = true;
				m_Movement = TRANSLATION;
			}
		}

		if (contains) {
			m_PrevPnt = newPnt;
			m_Attached = true;
		}
		
		return contains;
	}

	/**
	 * For whole-body drags movementInLimits gets the delta (flag false), and for anchor or label
	 * drags it gets the absolute position (flag true). For example, m_PrevPnt (100,80) and pnt
	 * (105,78) give dx 5 and dy -2.
	 */
	public void move(Point pnt) {
		if (m_Movement == TRANSLATION) {
			if (!pnt.equals(m_PrevPnt)) {
				double dx = pnt.getX() - m_PrevPnt.getX();
				double dy = pnt.getY() - m_PrevPnt.getY();

				boolean inLimits = true;
				if (m_LimitCheck)
					inLimits = movementInLimits(dx, dy, false);
				
				if (inLimits) {
					// The limit box shifts along with the anchor so later limit checks see the new
					// position.
					m_MinX += dx;
					m_MaxX += dx;
					m_MinY += dy;
					m_MaxY += dy;

					PointProjection mPnt = m_Point;

					mPnt.set(mPnt.m_X + dx, mPnt.m_Y + dy);
					m_Label.setPoint1(mPnt);
					m_Moved = true;
				}
			}
		} else if (m_Movement == POINT_TRANSLATION || m_Movement == VALUE_TRANSLATION) {
			if (!pnt.equals(m_PrevPnt)) {
				boolean inLimits = true;
				if (m_LimitCheck)
					inLimits = movementInLimits(pnt.getX(), pnt.getY(), true);
				
				if (inLimits) {
					double dx = pnt.getX() - m_PrevPnt.getX();
					double dy = pnt.getY() - m_PrevPnt.getY();

					if (m_Movement == POINT_TRANSLATION) {
						PointProjection mPnt = m_Point;

						mPnt.set(mPnt.m_X + dx, mPnt.m_Y + dy);
						m_Moved = true;
						m_Label.setPoint1(mPnt);
					} else {
						// Label drags move only the label by the delta and set m_TextMove, leaving
						// the anchor in place.
						double newX = m_Label.m_X + dx, newY = m_Label.m_Y + dy;

						m_Label.set(newX, newY);
						m_TextMove = true;
					}
				}
			}
		}
		// Updated even when a move was rejected, so the next delta is measured from the latest
		// pointer position rather than accumulating.
		m_PrevPnt = pnt;
	}

	/**
	 * Same placement as the mirroring overload but with no axis flip.
	 */
	public void addPoint(Point pnt) {
		if (!m_First)
			return;

		int x = pnt.x, y = pnt.y;

		if (!pointInLimits(x, y))
			return;

		m_Point = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
		m_Point.set(x, y);
		m_Point.setVisible(true);

		if (m_First) {
			m_Label = new Label2D(Label2D.TEXT, 1, m_ModuleKey);

			PointProjection ctrlPnt = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
			ctrlPnt.set(x + 20, y - 20);
			ctrlPnt.setVisible(true);
			m_Label.setPoint1(ctrlPnt);
			if (m_Value != null)
				m_Label.setText(m_Value);
			
			m_Done = true;
		}

		updateLimits(x,  y);
	}

	public Vector<Point3d> getLabelPositions() {
		Vector<Point3d> posns = new Vector<Point3d>();
		posns.add(m_Label.getPositionPnt());
		return posns;
	}

	/**
	 * Returns the anchor alone, lifted to 3D with z 0.
	 */
	public Vector<Point3d> getCtrlPnts() {
		Vector<Point3d> pnts = new Vector<Point3d>();
		Point2d pnt = m_Point.getPositionPnt();
		Point3d pnt3d = new Point3d(pnt.x, pnt.y, 0);
		pnts.add(pnt3d);
		return pnts;
	}

	/**
	 * Unlike the Point overloads, this skips both the m_First guard and the limit check, so the
	 * anchor is always replaced. A supplied label is reused with its point1 tied to the anchor,
	 * and otherwise a new label is offset by (20,-20).
	 */
	public void addPoint(double x, double y, Label2D label) {
		m_Point = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
		m_Point.set(x, y);
		m_Point.setVisible(true);

		if (m_First) {
			if (label == null) {
				m_Label = new Label2D(Label2D.TEXT, 1, m_ModuleKey);

				PointProjection ctrlPnt = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
				ctrlPnt.set(x + 20, y - 20);
				ctrlPnt.setVisible(true);
				m_Label.setPoint1(ctrlPnt);
				if (m_Value != null)
					m_Label.setText(m_Value);
			} else {
				m_Label = label;
				m_Label.setPoint1(m_Point);
				if (m_Value != null)
					m_Label.setText(m_Value);
			}
			
			m_Done = true;
		}

		// Rounds to the nearest int for positive values, e.g. 12.5 gives 13.
		updateLimits((int) (x + 0.5), (int) (y + 0.5));
		
		if (!m_First)
			return;
	}

	/**
	 * Builds a closed band 10 units either side of the polyline through m_CtrlPoints. Offsets on
	 * one side are appended and offsets on the other are inserted at the front, so walking the
	 * vector traces the whole outline. For example, segment (0,0) to (20,0) has dist 20, dx 10 and
	 * dy 0, giving (0,-10) and (20,-10) at the end and (0,10) and (20,10) at the front.
	 */
	protected void defineBounds() {
		if (m_CtrlPoints.size() < 2)
			return;

		Vector<Point2f> pntVec = new Stack<Point2f>();

		PointProjection startPnt = m_CtrlPoints.get(0);
		float lastX = (float) startPnt.m_X, lastY = (float) startPnt.m_Y;
		float currX = 0, currY = 0;
		double dist = 0;

		double dx = 0, dy = 0;

		for (int i = 1; i < m_CtrlPoints.size(); ++i) {
			PointProjection currPnt = m_CtrlPoints.get(i);

			currX = (float) currPnt.m_X;
			currY = (float) currPnt.m_Y;

			dist = startPnt.distance(currPnt);
			dx = ((currX - lastX) / dist) * 10;
			dy = ((currY - lastY) / dist) * 10;

			pntVec.add(new Point2f((float) (lastX + dy), (float) (lastY - dx)));
			pntVec.add(0, new Point2f((float) (lastX - dy), (float) (lastY + dx)));

			pntVec.add(new Point2f((float) (currX + dy), (float) (currY - dx)));
			pntVec.add(0, new Point2f((float) (currX - dy), (float) (currY + dx)));

			startPnt = currPnt;
			lastX = currX;
			lastY = currY;
		}
		// Repeats the final end offsets so the band closes over the last point.
		pntVec.add(new Point2f((float) (currX + dy), (float) (currY - dx)));
		pntVec.add(0, new Point2f((float) (currX - dy), (float) (currY + dx)));

		m_Bounds = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		Point2f pnt = pntVec.get(0);

		m_Bounds.moveTo(pnt.x, pnt.y);

		for (Point2f point : pntVec)
			m_Bounds.lineTo(point.x, point.y);

		m_Bounds.closePath();
	}

	/**
	 * Delegates to addPoint, so it has no effect once m_First is false.
	 */
	public void replaceLastPnt(Point pnt, int scaleX, int scaleY) {
		this.addPoint(pnt, scaleX, scaleY);
	}

	public void replaceLastPnt(Point pnt) {
		this.addPoint(pnt);
	}

	public void updateLabelPositions() {
		m_Label.updatePosition();
	}
	
	public void drawOnImage(Graphics2D g2D, boolean printing, double scale, boolean highlight, boolean selected) {
		drawOnImage(g2D, 1, 1, printing, scale, highlight, selected);
	}

	public void drawOnImage(BufferedImage bufI, boolean printing, double scale, boolean highlight, boolean selected) {
		Graphics2D g2D = bufI.createGraphics();
		drawOnImage(g2D, 1, 1, printing, scale, highlight, selected);
		g2D.dispose();
	}

	public void drawOnImage(BufferedImage bufI, int cropX, int cropY, boolean printing, double scale, boolean highlight, boolean selected) {
		Graphics2D g2D = bufI.createGraphics();
		drawOnImage(g2D, cropX, cropY, printing, scale, highlight, selected);
		g2D.dispose();
	}

	public void drawOnImage(Graphics2D g2D, int cropX, int cropY, boolean printing, double scale, boolean highlight, boolean selected) {
		// When printing, the passed scale is replaced by SlicePanel.m_PrintScale.
		if (printing)
			scale = SlicePanel.m_PrintScale;
		try {
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			Font measureFont = g2D.getFont();
			g2D.setFont(measureFont.deriveFont(Font.BOLD, SlicePanel.m_MeasurementLabelSize));

			g2D.setStroke(m_Stroke);

			if (!highlight)
				g2D.setColor(Color.WHITE);
			else {
				if (!m_Done || m_Activated)
					g2D.setColor(m_EditColor);
				else
					g2D.setColor(m_Color);
			}

			Point pnt1 = convertPnt(cropX, cropY, scale, m_Point);
			int x1 = pnt1.x;
			int y1 = pnt1.y;
			
			// The label position is converted with a zero text size here, giving the end of the
			// connector line.
			Point pnt2 = convertPnt(cropX, cropY, scale, m_Label, 0, 0);
			
			// type 5 marks the anchor with a dot, type 6 with an arrow head
			if(m_Type == TEXT) {
				g2D.fillOval(x1 - 1, y1 - 1, 3, 3);
			} else if(m_Type == ARROW) {
				Path2D arrow = createArrowHead(pnt1, pnt2, 8);
				g2D.draw(arrow);
				g2D.fill(arrow);
			}
			g2D.drawLine(x1, y1, pnt2.x, pnt2.y);

			// The handle is drawn twice, first as a thick black outline and then as a thinner
			// coloured one on top.
			if (m_Activated && !printing && m_Point.isVisible()) {
				Shape ellipse = m_Point.getShape(pnt1.x, pnt1.y);
				g2D.setColor(Color.BLACK);
				g2D.setStroke(new BasicStroke(2.5f));
				g2D.draw(ellipse);

				if (m_Attached) {
					if (m_Movement == TRANSLATION)
						g2D.setColor(m_AttachedColor);
					else if (m_Movement == POINT_TRANSLATION)
						g2D.setColor(m_AttachedColor);
					else
						g2D.setColor(m_PntColor);
				} else
					g2D.setColor(m_PntColor);

				g2D.setStroke(new BasicStroke(1.5f));
				g2D.draw(ellipse);
			}

			if (m_Done) {
				// Reads the text back from the label so m_Value follows edits made through the
				// label.
				m_Value = m_Label.getText();

				FontMetrics fm = g2D.getFontMetrics();
				Rectangle2D stringBounds = fm.getStringBounds(m_Value, g2D);

				pnt2 = convertPnt(cropX, cropY, scale, m_Label, (int) (stringBounds.getWidth() + 0.5), (int) (stringBounds.getHeight() + 0.5));
				// Centres the text on the label point and drops the baseline by half the ascent
				// less 2. For example, width 40, ascent 12 and point (100,100) give (79,104) after
				// the int casts of the compound assignments.
				pnt2.x -= (stringBounds.getWidth() / 2.0 + 0.5);
				pnt2.y += (fm.getAscent() / 2.0 - 2.0 + 0.5);

				// The box starts 3 px left of the text, is 5 px wider, and its top is one pixel
				// below baseline minus ascent.
				stringBounds.setRect(pnt2.x - 3, pnt2.y - fm.getAscent() + 1, stringBounds.getWidth() + 5, stringBounds.getHeight());

				g2D.setStroke(new BasicStroke(1));
				if (!highlight)
					g2D.setColor(new Color(255, 255, 255, 128));
				else
					g2D.setColor(new Color(m_Color.getRed(), m_Color.getGreen(), m_Color.getBlue(), 128));

				g2D.drawRoundRect((int) stringBounds.getX(), (int) stringBounds.getY(), (int) stringBounds.getWidth(), (int) stringBounds.getHeight(), 6, 6);
				m_Label.setDrawRect(new Rectangle((int) stringBounds.getX(), (int) stringBounds.getY(), (int) stringBounds.getWidth(), (int) stringBounds.getHeight()));

				g2D.setColor(Color.BLACK);
				// A black copy offset by one pixel serves as a shadow under the coloured text.
				g2D.drawString(m_Value, pnt2.x + 1, pnt2.y + 1);

				// The text takes the attached colour only while the label itself, index 1, is
				// being dragged.
				g2D.setColor(m_Attached && m_Movement == VALUE_TRANSLATION && m_AttachedIndex == 1 ? m_AttachedColor : m_TextColor);
				g2D.drawString(m_Value, pnt2.x, pnt2.y);
			}

			// Restores the caller's font; if an exception is caught above, the bold font is left
			// in place.
			g2D.setFont(measureFont);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a triangle with its tip at start. For example, start (0,0), end (0,16) and length 8
	 * give ratio 0.5, base centre (0,8), px 0 and py 4, so the base corners are (-4,8) and (4,8).
	 */
	private Path2D createArrowHead(Point start, Point end, double length) {
		double ratio = length / start.distance(end);
		
		// center of the arrow head's base, at the given length from the tip
		double pointx = (1 - ratio) * start.x + ratio * end.x;
		double pointy = (1 - ratio) * start.y + ratio * end.y;

		// half of the tip-to-base offset, turned perpendicular for the base corners
		double px = (pointx - start.x) * 0.5;
		double py = (pointy - start.y) * 0.5;

		double x = pointx - py; // first base point
		double y = pointy + px;
		double x2 = pointx + py; // second base point
		double y2 = pointy - px;

		Path2D.Double triangle = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		triangle.moveTo(start.x, start.y);
		triangle.lineTo(x, y);
		triangle.lineTo(x2, y2);
		triangle.lineTo(start.x, start.y);
		
		return triangle;
	}
	
	public int getType() {
		return m_Type;
	}

	/**
	 * Before any addPoint the value is only stored, and the addPoint overloads apply it when they
	 * create the label.
	 */
	@Override
	public void setValue(String value) {
		m_Value = value;
		if(m_Label != null) {
			m_Label.setText(value);
		}
	}
	
	@Override
	public String getValue() {
		return m_Value;
	}
}
