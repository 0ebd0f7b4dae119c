package sellemex.types;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import sellemex.spline.SplineFactory;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;

/**
 * Holds one Annotation with its AnnotationVertex list and its child annotations (such as the
 * measurement texts of a measurement), and works out the shapes that draw it.
 * <p>
 * 2D annotations keep their points in image pixels, 3D ones in thousandths of a millimetre. The
 * getters that take a zoom return the point scaled by it; the shapes, vertex handles and text
 * rectangle are in the same scaled pixels and are kept from the last paint for hit testing.
 * <p>
 * Types: 1 line (31, 41 horizontal and vertical lines), 2 arrow, 3 polyline, 5 spline, 6 ellipse,
 * 8 rectangle, 9 signature frame, 11 text, 12 measurement text, 20 distance, 21 angle,
 * 50 calibration line, 51 crop region, 52 profile line, 53 sketch, 59/60 jaw tracking markers,
 * 61 to 63 surface measurements. Status 1 is active, 3 deleted.
 */
public class CAnnotation implements Serializable
{
	/** status of an active annotation */
	private static final int STATUS_ACTIVE = 1;
	/** status of an annotation marked deleted */
	private static final int STATUS_DELETED = 3;
	/** half the side of a vertex handle, in scaled pixels */
	private static final int HANDLE = 3;
	/** how far from its outline a shape still counts as hit, in scaled pixels */
	private static final double HIT_TOLERANCE = 5.0;

	/**
	 * Shared by all instances and atomic, so annotations created on different threads get distinct
	 * ids. It starts at 1 on every run and is not advanced when an annotation is deserialized,
	 * which keeps its written m_IdentifierId.
	 */
	private static final AtomicInteger s_NextIdentifier = new AtomicInteger(1);

	private Annotation m_Annotation;
	private LinkedList<AnnotationVertex> m_Vertices;
	private LinkedList<CAnnotation> m_Children;
	private boolean m_VerticesChanged;
	private final int m_IdentifierId = s_NextIdentifier.getAndIncrement();

	/**
	 * The transient fields are not serialized; after reading they are false or null until the next
	 * paint rebuilds them.
	 */
	private transient boolean m_IsSelected;
	private transient Shape[] m_Shapes;
	private transient LinkedList<Rectangle> m_VertexRects;
	private transient Rectangle2D m_TextRect;

	/**
	 * New annotation of the given type on the given image: active, visible, without vertices.
	 *
	 * @param _imageID image the annotation belongs to
	 * @param _type annotation type
	 */
	public CAnnotation(int _imageID, int _type)
	{
		m_Annotation = new Annotation();
		m_Annotation.setImageID(_imageID);
		m_Annotation.setAnnotationType(_type);
		m_Annotation.setStatus(STATUS_ACTIVE);
		m_Annotation.setVisibility(1);
		// Only the types that keep vertex lists start with an empty list; the others keep null.
		if (canHaveVertices(_type))
			m_Vertices = new LinkedList<AnnotationVertex>();
	}

	/**
	 * Wraps a stored annotation that has no vertices.
	 *
	 * @param _annotation the annotation
	 */
	public CAnnotation(Annotation _annotation)
	{
		this(_annotation, null);
	}

	/**
	 * Wraps a stored annotation and its vertices.
	 *
	 * @param _annotation the annotation
	 * @param _vertices its vertices, or null
	 */
	public CAnnotation(Annotation _annotation, LinkedList<AnnotationVertex> _vertices)
	{
		m_Annotation = _annotation;
		// The list is kept as given, not copied, so the caller's list and this annotation share
		// it.
		m_Vertices = _vertices;
	}

	/**
	 * Copy with its own Annotation and vertex copies, sharing the children; the copy starts
	 * unselected.
	 *
	 * @param _other the annotation to copy
	 */
	public CAnnotation(CAnnotation _other)
	{
		m_Annotation = new Annotation(_other.m_Annotation);
		if (_other.m_Vertices != null)
		{
			m_Vertices = new LinkedList<AnnotationVertex>();
			for (AnnotationVertex v : _other.m_Vertices)
				m_Vertices.add(new AnnotationVertex(v));
		}
		// The children list is shared, so addChild on either annotation changes both.
		m_Children = _other.m_Children;
	}

	/**
	 * True for the types whose points are kept as a vertex list.
	 *
	 * @param _type annotation type
	 * @return true when the type has vertices
	 */
	public static boolean canHaveVertices(int _type)
	{
		switch (_type)
		{
		case 3: case 5: case 19: case 20: case 21: case 53: case 54:
		case 59: case 60: case 61: case 62: case 63: case 64:
			return true;
		default:
			return false;
		}
	}

	/**
	 * True for the measurement types (distance and angle).
	 *
	 * @param _type annotation type
	 * @return true when the type is a measurement
	 */
	public static boolean isMeasurement(int _type)
	{
		return _type == 20 || _type == 21;
	}

	/**
	 * True when this annotation's type keeps vertices, or it holds some.
	 */
	public boolean canHaveVertices()
	{
		return canHaveVertices(getType()) || (m_Vertices != null && !m_Vertices.isEmpty());
	}

	/**
	 * Copy with its own Annotation and vertex copies; the children are not copied (CImage links
	 * the cloned children again through their parent id).
	 *
	 * @return the copy
	 */
	public CAnnotation cloneAnnotation()
	{
		LinkedList<AnnotationVertex> vertices = null;
		if (m_Vertices != null)
		{
			vertices = new LinkedList<AnnotationVertex>();
			for (AnnotationVertex v : m_Vertices)
				vertices.add(new AnnotationVertex(v));
		}
		CAnnotation copy = new CAnnotation(new Annotation(m_Annotation), vertices);
		// Unlike the copy constructor, the clone keeps the selection and has no children.
		copy.m_IsSelected = m_IsSelected;
		return copy;
	}

	/**
	 * Same geometry and look: type, text, colour, visibility, both points and all vertices
	 * (coordinates and vertex types). Ids, numbers and history are not compared.
	 *
	 * @param _other the annotation to compare with
	 * @return true when equal
	 */
	public boolean isEqual(CAnnotation _other)
	{
		Annotation a = m_Annotation;
		Annotation b = _other.m_Annotation;
		if (a.getAnnotationType() != b.getAnnotationType() || a.getAnnotationColor() != b.getAnnotationColor()
				|| a.getVisibility() != b.getVisibility())
			return false;
		// Two null texts are equal; a null and a non-null text are not.
		if (a.getAnnotationText() == null ? b.getAnnotationText() != null : !a.getAnnotationText().equals(b.getAnnotationText()))
			return false;
		if (a.getX1() != b.getX1() || a.getY1() != b.getY1() || a.getZ1() != b.getZ1()
				|| a.getX2() != b.getX2() || a.getY2() != b.getY2() || a.getZ2() != b.getZ2())
			return false;
		if (a.getDx1() != b.getDx1() || a.getDy1() != b.getDy1() || a.getDz1() != b.getDz1()
				|| a.getDx2() != b.getDx2() || a.getDy2() != b.getDy2() || a.getDz2() != b.getDz2())
			return false;
		// A null vertex list and an empty one compare equal.
		int n1 = m_Vertices == null ? 0 : m_Vertices.size();
		int n2 = _other.m_Vertices == null ? 0 : _other.m_Vertices.size();
		if (n1 != n2)
			return false;
		for (int i = 0; i < n1; i++)
		{
			AnnotationVertex v = m_Vertices.get(i);
			AnnotationVertex w = _other.m_Vertices.get(i);
			if (v.getX() != w.getX() || v.getY() != w.getY() || v.getZ() != w.getZ() || v.getVertexType() != w.getVertexType()
					|| v.getDx() != w.getDx() || v.getDy() != w.getDy() || v.getDz() != w.getDz())
				return false;
		}
		return true;
	}

	/**
	 * True when the annotation or one of its vertices changed, or vertices were added or removed.
	 */
	public boolean isDirty()
	{
		if (m_Annotation.isDirty() || m_VerticesChanged)
			return true;
		if (m_Vertices != null)
		{
			for (AnnotationVertex v : m_Vertices)
			{
				if (v.isDirty())
					return true;
			}
		}
		return false;
	}

	public Annotation getAnnotation()
	{
		return m_Annotation;
	}

	/**
	 * The vertices, or null when the annotation has none.
	 */
	public LinkedList<AnnotationVertex> getVertices()
	{
		return m_Vertices;
	}

	public int getAnnotationID()
	{
		return m_Annotation.getAnnotationID();
	}

	public int getAnnotationNumber()
	{
		return m_Annotation.getAnnotationNumber();
	}

	public void setAnnotationNumber(int _number)
	{
		m_Annotation.setAnnotationNumber(_number);
	}

	public int getType()
	{
		return m_Annotation.getAnnotationType();
	}

	public int getStatus()
	{
		return m_Annotation.getStatus();
	}

	/** True while the status is active (1). */
	public boolean isActive()
	{
		return m_Annotation.getStatus() == STATUS_ACTIVE;
	}

	/** Marks the annotation deleted (status 3) so the deletion can be stored. */
	public void setDeleted()
	{
		m_Annotation.setStatus(STATUS_DELETED);
	}

	public int getViewId()
	{
		return m_Annotation.getViewID();
	}

	/**
	 * Id that tells this annotation apart from the others during this run, also before it is
	 * stored.
	 */
	public int getIdentifierId()
	{
		return m_IdentifierId;
	}

	public String getText()
	{
		return m_Annotation.getAnnotationText();
	}

	public void setText(String _text)
	{
		m_Annotation.setAnnotationText(_text);
	}

	/** The colour, stored as its RGB value. */
	public Color getColor()
	{
		// new Color(int) sets alpha to 255, so an alpha given to setColor is lost.
		return new Color(m_Annotation.getAnnotationColor());
	}

	public void setColor(Color _color)
	{
		m_Annotation.setAnnotationColor(_color.getRGB());
	}

	public boolean isVisible()
	{
		// Any non-zero visibility counts as visible.
		return m_Annotation.getVisibility() != 0;
	}

	public void setVisible(boolean _visible)
	{
		m_Annotation.setVisibility(_visible ? 1 : 0);
	}

	public boolean isSelected()
	{
		return m_IsSelected;
	}

	public void setSelected(boolean _selected)
	{
		m_IsSelected = _selected;
	}

	/** Text (11) and measurement text (12). */
	public boolean isText()
	{
		return getType() == 11 || getType() == 12;
	}

	public boolean isMeasurementText()
	{
		return getType() == 12;
	}

	/** Surface measurements of the jaw tracking: point (61), distance (62), angle (63). */
	public boolean isSurfaceMeasurement()
	{
		int type = getType();
		return type == 61 || type == 62 || type == 63;
	}

	/** Upper (59) and lower (60) jaw tracking markers. */
	public boolean isJawTrackingMarker()
	{
		int type = getType();
		return type == 59 || type == 60;
	}

	/**
	 * Child annotations, or null when there are none.
	 */
	public LinkedList<CAnnotation> getChildren()
	{
		return m_Children;
	}

	public void addChild(CAnnotation _child)
	{
		if (m_Children == null)
			m_Children = new LinkedList<CAnnotation>();
		m_Children.add(_child);
	}

	/**
	 * The measurement texts (type 12) among the children, or null when there are no children.
	 */
	public LinkedList<CAnnotation> getMeasurementTextAnnotations()
	{
		if (m_Children == null)
			return null;
		LinkedList<CAnnotation> texts = new LinkedList<CAnnotation>();
		for (CAnnotation child : m_Children)
		{
			if (child.isMeasurementText())
				texts.add(child);
		}
		return texts;
	}

	/**
	 * Gives this annotation's selection to its children and to the annotations of the list whose
	 * parent id is this annotation's id.
	 *
	 * @param _annotations annotations of the image
	 */
	public void selectChildAnnotations(LinkedList<CAnnotation> _annotations)
	{
		if (m_Children != null)
		{
			for (CAnnotation child : m_Children)
				child.setSelected(m_IsSelected);
		}
		int id = getAnnotationID();
		// An id of 0 is skipped, so annotations with parent id 0 are not pulled into the
		// selection.
		if (id != 0 && _annotations != null)
		{
			for (CAnnotation a : _annotations)
			{
				// Skips this annotation itself.
				if (a != this && a.getAnnotation().getParentID() == id)
					a.setSelected(m_IsSelected);
			}
		}
	}

	/**
	 * Ties the vertices that lie on the given surface overlay to it, so they follow the overlay
	 * when it gets a new id.
	 *
	 * @param _overlay the surface overlay
	 */
	public void getSurfaceReferenced(CSurfaceOverlay _overlay)
	{
		int id = _overlay.getId();
		if (m_Vertices != null)
		{
			for (AnnotationVertex v : m_Vertices)
			{
				if (v.getSurfaceOverlayID() == id)
					_overlay.addLinkedAnnoationVertex(v);
			}
		}
	}

	public String toStringShort()
	{
		return m_Annotation.toStringShort();
	}

	// ---- points ------------------------------------------------------------------------------

	private static int scale(int _value, double _zoom)
	{
		// Rounds half up: 7 at zoom 1.5 gives 10.5, then 11.
		return (int) Math.round(_value * _zoom);
	}

	public int getX1(double _zoom)
	{
		return scale(m_Annotation.getX1(), _zoom);
	}

	public int getY1(double _zoom)
	{
		return scale(m_Annotation.getY1(), _zoom);
	}

	public int getZ1(double _zoom)
	{
		return scale(m_Annotation.getZ1(), _zoom);
	}

	/** Smaller x of the two points, scaled. */
	public int getMinX(double _zoom)
	{
		return scale(Math.min(m_Annotation.getX1(), m_Annotation.getX2()), _zoom);
	}

	/** Smaller y of the two points, scaled. */
	public int getMinY(double _zoom)
	{
		return scale(Math.min(m_Annotation.getY1(), m_Annotation.getY2()), _zoom);
	}

	/** Fills the point with point 1, scaled. */
	public void getPoint1(Point _point, double _zoom)
	{
		_point.x = getX1(_zoom);
		_point.y = getY1(_zoom);
	}

	/** Fills the point with point 2, scaled. */
	public void getPoint2(Point _point, double _zoom)
	{
		_point.x = scale(m_Annotation.getX2(), _zoom);
		_point.y = scale(m_Annotation.getY2(), _zoom);
	}

	public void setPoint1(int _x, int _y)
	{
		m_Annotation.setX1(_x);
		m_Annotation.setY1(_y);
	}

	public void setPoint1(int _x, int _y, int _z)
	{
		setPoint1(_x, _y);
		m_Annotation.setZ1(_z);
	}

	public void setPoint2(int _x, int _y)
	{
		m_Annotation.setX2(_x);
		m_Annotation.setY2(_y);
	}

	// ---- vertices ----------------------------------------------------------------------------

	private LinkedList<AnnotationVertex> vertices()
	{
		if (m_Vertices == null)
			m_Vertices = new LinkedList<AnnotationVertex>();
		return m_Vertices;
	}

	public void addVertex(AnnotationVertex _vertex)
	{
		vertices().add(_vertex);
		m_VerticesChanged = true;
	}

	/**
	 * Adds a 2D vertex. The first vertex of a polyline drawn from point 1 is preceded by point 1
	 * itself, so the line starts where the drawing started.
	 */
	public void addVertex(int _x, int _y)
	{
		// Point 1 is put in first only when the list is empty and the new point differs from it,
		// so the line never starts with a repeated point.
		if (vertices().isEmpty() && (m_Annotation.getX1() != _x || m_Annotation.getY1() != _y))
			addVertex(m_Annotation.getX1(), m_Annotation.getY1(), 0, 0);
		addVertex(_x, _y, 0, 0);
	}

	public void addVertex(int _x, int _y, int _z)
	{
		addVertex(_x, _y, _z, 0);
	}

	public void addVertex(int _x, int _y, int _z, int _vertexType)
	{
		AnnotationVertex v = new AnnotationVertex();
		// The vertex takes the annotation id as it is now; a later change of that id is not passed
		// on.
		v.setAnnotationID(m_Annotation.getAnnotationID());
		v.setX(_x);
		v.setY(_y);
		v.setZ(_z);
		v.setVertexType(_vertexType);
		addVertex(v);
	}

	public void removeLastVertex()
	{
		if (m_Vertices != null && !m_Vertices.isEmpty())
		{
			m_Vertices.removeLast();
			m_VerticesChanged = true;
		}
	}

	/**
	 * Closes a drawn polyline: it starts at point 1 and ends at point 2, the point where the
	 * drawing stopped.
	 */
	public void finishPolyline()
	{
		LinkedList<AnnotationVertex> list = vertices();
		int x1 = m_Annotation.getX1(), y1 = m_Annotation.getY1();
		// This front vertex is built directly, without the annotation id that addVertex sets.
		if (list.isEmpty() || list.getFirst().getX() != x1 || list.getFirst().getY() != y1)
		{
			AnnotationVertex v = new AnnotationVertex();
			v.setX(x1);
			v.setY(y1);
			list.addFirst(v);
			m_VerticesChanged = true;
		}
		int x2 = m_Annotation.getX2(), y2 = m_Annotation.getY2();
		// The list is not empty here, since the block above adds point 1 when it is.
		if (list.getLast().getX() != x2 || list.getLast().getY() != y2)
			addVertex(x2, y2, 0, 0);
	}

	/**
	 * The vertex whose handle (from the last paint) holds the scaled point, or null.
	 */
	public AnnotationVertex getVertexAt(int _x, int _y)
	{
		if (m_Vertices == null)
			return null;
		int i = 0;
		for (Rectangle r : getVertexRects())
		{
			// Handles come from the last paint and may outnumber the current vertices; the index
			// stops at the vertex count.
			if (i >= m_Vertices.size())
				break;
			if (r != null && r.contains(_x, _y))
				return m_Vertices.get(i);
			i++;
		}
		return null;
	}

	/**
	 * Handles of the vertices (or of the two points) from the last paint, in scaled pixels.
	 */
	public LinkedList<Rectangle> getVertexRects()
	{
		if (m_VertexRects == null)
			m_VertexRects = new LinkedList<Rectangle>();
		return m_VertexRects;
	}

	/**
	 * Moves one vertex, or when _vertex is null the whole annotation with its measurement
	 * texts, by the given image pixels.
	 */
	public void move(int _dx, int _dy, AnnotationVertex _vertex)
	{
		// A single vertex moves alone and its measurement text stays put. Neither branch clears
		// m_Shapes, so cached shapes and handles keep the old place until resetShapes.
		if (_vertex != null)
		{
			_vertex.setX(_vertex.getX() + _dx);
			_vertex.setY(_vertex.getY() + _dy);
			return;
		}
		setPoint1(m_Annotation.getX1() + _dx, m_Annotation.getY1() + _dy);
		setPoint2(m_Annotation.getX2() + _dx, m_Annotation.getY2() + _dy);
		if (m_Vertices != null)
		{
			for (AnnotationVertex v : m_Vertices)
			{
				v.setX(v.getX() + _dx);
				v.setY(v.getY() + _dy);
			}
		}
		LinkedList<CAnnotation> texts = getMeasurementTextAnnotations();
		if (texts != null)
		{
			for (CAnnotation t : texts)
				t.move(_dx, _dy, null);
		}
	}

	// ---- measuring ---------------------------------------------------------------------------

	/**
	 * Length in image pixels: along the vertices when there are two or more, else from point 1 to
	 * point 2.
	 */
	public double calcUncalibratedLength()
	{
		// Sum of the straight pieces between consecutive vertices: (0,0), (3,4), (3,10) give 5 + 6
		// = 11.
		if (m_Vertices != null && m_Vertices.size() >= 2)
		{
			double len = 0;
			AnnotationVertex prev = null;
			for (AnnotationVertex v : m_Vertices)
			{
				if (prev != null)
					len += Math.hypot(v.getX() - prev.getX(), v.getY() - prev.getY());
				prev = v;
			}
			return len;
		}
		// Fewer than two vertices fall back to the two points.
		return Math.hypot(m_Annotation.getX2() - m_Annotation.getX1(), m_Annotation.getY2() - m_Annotation.getY1());
	}

	/**
	 * Angle at the second vertex between the first and the third, in degrees (0..180); -1 with
	 * fewer than three vertices.
	 */
	private double calcAngle()
	{
		if (m_Vertices == null || m_Vertices.size() < 3)
			return -1;
		AnnotationVertex a = m_Vertices.get(0), b = m_Vertices.get(1), c = m_Vertices.get(2);
		double a1 = Math.atan2(a.getY() - b.getY(), a.getX() - b.getX());
		double a2 = Math.atan2(c.getY() - b.getY(), c.getX() - b.getX());
		// The difference of two atan2 values lies in -360..360; folding values above 180 gives the
		// smaller angle: 170 and -170 degrees give 340, then 20.
		double deg = Math.abs(Math.toDegrees(a1 - a2));
		return deg > 180 ? 360 - deg : deg;
	}

	/**
	 * Creates or refreshes the measurement text of a distance or angle: the length in mm from the
	 * calibration (mm per pixel), or the angle in degrees. A new text is put beside the last
	 * point; a text already there keeps its place.
	 */
	private void updateMeasurementText(double _calibScale)
	{
		int type = getType();
		String text;
		int x, y;
		if (type == 20)
		{
			if (m_Vertices == null || m_Vertices.size() < 2)
				return;
			// Length times mm per pixel: 120 pixels at 0.1 gives 12.00 mm. String.format uses the
			// default locale, so the decimal sign can be a comma.
			text = String.format("%.2f mm", calcUncalibratedLength() * _calibScale);
			x = m_Vertices.getLast().getX();
			y = m_Vertices.getLast().getY();
		}
		else if (type == 21)
		{
			if (m_Vertices == null || m_Vertices.size() < 3)
				return;
			text = String.format("%.1f\u00b0", calcAngle());
			// The angle text sits beside the apex vertex, not the last one.
			x = m_Vertices.get(1).getX();
			y = m_Vertices.get(1).getY();
		}
		else
			return;
		LinkedList<CAnnotation> texts = getMeasurementTextAnnotations();
		// The first existing measurement text is reused; a new one is made only when there is
		// none.
		CAnnotation label = (texts == null || texts.isEmpty()) ? null : texts.getFirst();
		if (label == null)
		{
			label = new CAnnotation(m_Annotation.getImageID(), 12);
			label.getAnnotation().setParentID(getAnnotationID());
			label.setColor(getColor());
			// Placed 5 image pixels right of and below the point; an existing text is not moved.
			label.setPoint1(x + 5, y + 5);
			addChild(label);
		}
		if (!text.equals(label.getText()))
			label.setText(text);
	}

	// ---- shapes ------------------------------------------------------------------------------

	public void resetShapes()
	{
		m_Shapes = null;
	}

	public void setShapes(Shape[] _shapes)
	{
		m_Shapes = _shapes;
	}

	public void setTextRect(Rectangle2D _rect)
	{
		m_TextRect = _rect;
	}

	/**
	 * The shapes that draw the annotation at the given zoom, built once after resetShapes;
	 * polygons are meant to be filled, the others drawn. Measurements also refresh their text
	 * with the calibration (mm per pixel). Texts have no shapes (null).
	 */
	public Shape[] getShapes(double _zoom, double _calibScale)
	{
		// Cached shapes are returned whatever the zoom and calibration, so a change of either
		// needs resetShapes first.
		if (m_Shapes != null)
			return m_Shapes;
		// Handles are rebuilt only together with the shapes.
		getVertexRects().clear();
		Annotation a = m_Annotation;
		double x1 = a.getX1() * _zoom, y1 = a.getY1() * _zoom;
		double x2 = a.getX2() * _zoom, y2 = a.getY2() * _zoom;
		switch (getType())
		{
		case 1: case 31: case 41: case 50: case 52:
			m_Shapes = new Shape[] { new Line2D.Double(x1, y1, x2, y2) };
			addHandle(x1, y1);
			addHandle(x2, y2);
			break;
		case 2:
			// Size / 100 times the zoom is the pen width for the head: size 500 at zoom 1 gives
			// pen 5 and a head 20 long.
			m_Shapes = new Shape[] { new Line2D.Double(x1, y1, x2, y2), arrowHead(x1, y1, x2, y2, a.getAnnotationSize() / 100.0 * _zoom) };
			addHandle(x1, y1);
			addHandle(x2, y2);
			break;
		case 6:
			m_Shapes = new Shape[] { new Ellipse2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)) };
			addHandle(x1, y1);
			addHandle(x2, y2);
			break;
		case 8: case 9: case 51:
			m_Shapes = new Shape[] { new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)) };
			addHandle(x1, y1);
			addHandle(x2, y2);
			break;
		case 3: case 5: case 20: case 21: case 53:
			// Only type 5 is drawn as a spline.
			m_Shapes = new Shape[] { polyline(_zoom, getType() == 5) };
			if (m_Vertices != null)
			{
				for (AnnotationVertex v : m_Vertices)
					addHandle(v.getX() * _zoom, v.getY() * _zoom);
			}
			// The measurement text is refreshed only when the shapes are rebuilt.
			updateMeasurementText(_calibScale);
			break;
		// Other types, texts among them, get no shapes and no handles.
		default:
			m_Shapes = null;
		}
		return m_Shapes;
	}

	private void addHandle(double _x, double _y)
	{
		getVertexRects().add(new Rectangle((int) Math.round(_x) - HANDLE, (int) Math.round(_y) - HANDLE, 2 * HANDLE, 2 * HANDLE));
	}

	/**
	 * Path through the vertices (a Catmull-Rom curve for splines); while it is drawn, the last
	 * vertex is joined to point 2.
	 */
	private Shape polyline(double _zoom, boolean _spline)
	{
		Path2D.Double path = new Path2D.Double();
		LinkedList<AnnotationVertex> list = m_Vertices == null ? new LinkedList<AnnotationVertex>() : m_Vertices;
		if (list.isEmpty())
		{
			path.moveTo(m_Annotation.getX1() * _zoom, m_Annotation.getY1() * _zoom);
			path.lineTo(m_Annotation.getX2() * _zoom, m_Annotation.getY2() * _zoom);
			return path;
		}
		// A spline needs more than two vertices; with two it is drawn straight.
		if (_spline && list.size() > 2)
		{
			double[] ctrl = new double[list.size() * 3];
			int i = 0;
			for (AnnotationVertex v : list)
			{
				ctrl[i++] = v.getX() * _zoom;
				ctrl[i++] = v.getY() * _zoom;
				ctrl[i++] = 0;
			}
			// Ten segments between vertices: four vertices give 31 points. z is 0 and is not used.
			double[] pts = SplineFactory.createCatmullRom(ctrl, 10);
			path.moveTo(pts[0], pts[1]);
			for (i = 3; i < pts.length; i += 3)
				path.lineTo(pts[i], pts[i + 1]);
			return path;
		}
		boolean first = true;
		for (AnnotationVertex v : list)
		{
			if (first)
				path.moveTo(v.getX() * _zoom, v.getY() * _zoom);
			else
				path.lineTo(v.getX() * _zoom, v.getY() * _zoom);
			first = false;
		}
		// A single vertex is joined to point 2, the point still being drawn.
		if (list.size() < 2)
			path.lineTo(m_Annotation.getX2() * _zoom, m_Annotation.getY2() * _zoom);
		return path;
	}

	/** Filled triangle at (x2,y2) pointing away from (x1,y1); its length grows with the pen. */
	private static Polygon arrowHead(double _x1, double _y1, double _x2, double _y2, double _pen)
	{
		// The head is at least 10 pixels long; its sides leave the tip at PI/7 (about 25.7
		// degrees) either side of the shaft.
		double len = Math.max(10.0, 4.0 * _pen);
		double ang = Math.atan2(_y2 - _y1, _x2 - _x1);
		Polygon p = new Polygon();
		p.addPoint((int) Math.round(_x2), (int) Math.round(_y2));
		p.addPoint((int) Math.round(_x2 - len * Math.cos(ang - Math.PI / 7)), (int) Math.round(_y2 - len * Math.sin(ang - Math.PI / 7)));
		p.addPoint((int) Math.round(_x2 - len * Math.cos(ang + Math.PI / 7)), (int) Math.round(_y2 - len * Math.sin(ang + Math.PI / 7)));
		return p;
	}

	/**
	 * Hit test against what was painted last, in scaled pixels: a positive value (the distance
	 * plus one) when the point is on a text, a handle or within a few pixels of an outline, -1
	 * otherwise.
	 */
	public double getDistIfHit(int _x, int _y)
	{
		if (isText())
		{
			if (m_TextRect != null && m_TextRect.contains(_x, _y))
				return 1.0 + Math.hypot(_x - m_TextRect.getCenterX(), _y - m_TextRect.getCenterY());
			return -1;
		}
		double best = -1;
		for (Rectangle r : getVertexRects())
		{
			if (r != null && r.contains(_x, _y))
			{
				double d = Math.hypot(_x - r.getCenterX(), _y - r.getCenterY());
				if (best < 0 || d < best)
					best = d;
			}
		}
		if (m_Shapes != null)
		{
			for (Shape s : m_Shapes)
			{
				if (s == null)
					continue;
				// Only polygons (arrow heads) hit on their inside; other shapes, rectangles and
				// ellipses included, hit only near their outline.
				double d = (s instanceof Polygon && s.contains(_x, _y)) ? 0 : distanceToOutline(s, _x, _y);
				if (d <= HIT_TOLERANCE && (best < 0 || d < best))
					best = d;
			}
		}
		// The added one keeps a hit exactly on an outline (distance 0) positive.
		return best < 0 ? -1 : best + 1.0;
	}

	private static double distanceToOutline(Shape _shape, double _x, double _y)
	{
		double best = Double.MAX_VALUE;
		double[] c = new double[6];
		double mx = 0, my = 0, lx = 0, ly = 0;
		// Flattened to within half a pixel, so curves are measured along line pieces.
		for (PathIterator it = _shape.getPathIterator(null, 0.5); !it.isDone(); it.next())
		{
			switch (it.currentSegment(c))
			{
			case PathIterator.SEG_MOVETO:
				mx = lx = c[0];
				my = ly = c[1];
				// A path of a single point is measured to that point.
				best = Math.min(best, Math.hypot(_x - lx, _y - ly));
				break;
			case PathIterator.SEG_LINETO:
				best = Math.min(best, Line2D.ptSegDist(lx, ly, c[0], c[1], _x, _y));
				lx = c[0];
				ly = c[1];
				break;
			case PathIterator.SEG_CLOSE:
				// CLOSE adds the piece back to the subpath start.
				best = Math.min(best, Line2D.ptSegDist(lx, ly, mx, my, _x, _y));
				lx = mx;
				ly = my;
				break;
			default:
				break;
			}
		}
		return best;
	}
}
