package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import torrotor.implant.RotationMatrix;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

import sellemex.spline.SplineFactory;
import sellemex.tools.PointProjection;

/**
 * Class SplineModel representing a spline in all 3 dimensions
 */
public class SplineModel {
	/**
	 * Mode values for move() and moveFlexy(): ALL shifts every control point, PANORAMIC moves one
	 * point; any other value leaves the model unchanged.
	 */
	public final static int ALL = 0;
	public final static int PANORAMIC = 1;
	public final static int SECTIONAL = 2;

	private LinkedList<Point3d> m_CtrlPoints = null;
	/**
	 * Two-level cache: the outer key selects a view (e.g. "X", "PA", "CR"), the inner key is a
	 * calculation key built by makeKey() or from the cut vectors. Every change of the control
	 * points must clear it, which calculateCoordinates() does.
	 */
	protected HashMap<String, HashMap<String, Spline2D>> m_2DCaches;
	/**
	 * Dense curve points from the last calculateCoordinates() call. It stays null until the first
	 * call, so the getters that read it need setCtrlPoints(), a move or calculateCoordinates() to
	 * run first.
	 */
	private Point3d[] m_Coordinates;
	private BasicStroke m_Stroke;
	private double m_PixelSize;
	private float m_Diameter_mm;
	private Color m_Color;
	private int m_Id;
	private String m_Name;
	private int m_XSize = 0;
	private int m_YSize = 0;
	private int m_ZSize = 0;
	private boolean m_LimitCheck = false;
	private Vector<Integer> m_CollideWith;
	private boolean m_CollisionDetected = false;
	private final boolean DEBUG = false;

	/**
	 * Used with m_ZoomFactor and m_PixelSize_mm in getMinDistThreshold() to turn a distance in mm
	 * into screen pixels.
	 */
	double m_PanoramaEditpointMinDist = 2.0; // mm
	double m_ZoomFactor = 1.0;
	double m_PixelSize_mm = 0.4;      // mm 

	/**
	 * Minimum 3D distance a new control point must have from its neighbour in editControlPoint();
	 * closer points are dropped.
	 */
	private final double SPLINE_CONTROL_POINTS_MINDIST = 5.0;

	/**
	 * @param a_Id
	 *            the ID of the SplineModel
	 * @param diameter_mm
	 *            the diameter of the SplineModel in Millimeter
	 * @param a_Color
	 *            the Color of the SplineModel
	 * @param a_PixelSize
	 *            the pixel size used to convert the diameter into the stroke width
	 * @param a_LimitCheck
	 *            whether the limit should be checked
	 */
	public SplineModel(int a_Id, float diameter_mm, Color a_Color,
		double a_PixelSize, boolean a_LimitCheck) {
		m_CtrlPoints = new LinkedList<Point3d>();
		m_2DCaches = new HashMap<String, HashMap<String, Spline2D>>();

		m_CollideWith = new Vector<Integer>();
		m_PixelSize = a_PixelSize;
		m_Diameter_mm = diameter_mm;
		m_LimitCheck = a_LimitCheck;

		// The stroke width is the diameter in pixels, e.g. 2.0 mm / 0.4 mm per pixel = 5 px. A
		// pixel size of zero gives an infinite width.
		m_Stroke = new BasicStroke((float) (m_Diameter_mm / m_PixelSize),
			BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);

		m_Color = a_Color;
		m_Id = a_Id;
		m_Name = "";
	}

	/**
	 * Variant that takes the stroke width in pixels directly instead of deriving it from the
	 * diameter. update2DCache() still replaces it later with diameter / pixel size.
	 */
	public SplineModel(int a_Id, float diameter_mm, Color a_Color,
		double a_PixelSize, boolean a_LimitCheck, float diameter_pixel) {
		m_CtrlPoints = new LinkedList<Point3d>();
		m_2DCaches = new HashMap<String, HashMap<String, Spline2D>>();

		m_CollideWith = new Vector<Integer>();
		m_PixelSize = a_PixelSize;
		m_Diameter_mm = diameter_mm;
		m_LimitCheck = a_LimitCheck;

		m_Stroke = new BasicStroke(diameter_pixel, BasicStroke.CAP_ROUND,
			BasicStroke.JOIN_BEVEL);

		m_Color = a_Color;
		m_Id = a_Id;
		m_Name = "";
	}

	/**
	 * Set the dimensions of the source data
	 * @param a_XSize the x-capacity
	 * @param a_YSize the y-capacity
	 * @param a_ZSize the z-capacity
	 */
	public void setDataDimensions(int a_XSize, int a_YSize, int a_ZSize) {
		// Upper bounds for pointInLimits() and the data dimensions of the 2D projections. While
		// they are zero, only points at the origin pass the limit check.
		m_XSize = a_XSize;
		m_YSize = a_YSize;
		m_ZSize = a_ZSize;
	}

	/**
	 * Converts the controlpoints to a double array with each points x, y and z coordinates
	 * using them as values of the returned array.
	 * @return an array with each point's 3 dimensional coordinates
	 */
	public double[] ctrlPntsToArray() {
		double[] pnts;
		Point3d pnt3d;
		// The layout is x0,y0,z0,x1,y1,z1,...; two points give an array of length 6.
		pnts = new double[m_CtrlPoints.size() * 3];

		for (int i = 0; i < m_CtrlPoints.size(); i++) {
			pnt3d = m_CtrlPoints.get(i);
			pnts[i * 3] = pnt3d.x;
			pnts[i * 3 + 1] = pnt3d.y;
			pnts[i * 3 + 2] = pnt3d.z;
		}
		return pnts;
	}

	/**
	 * Returns a list with all spline control points
	 * @return a list with all spline control points
	 */
	public LinkedList<Point3d> getCtrlPoints() {
		// Returns the live list, not a copy. Changes made through it do not recalculate the
		// coordinates or clear the caches.
		return m_CtrlPoints;
	}

	/**
	 * Gets the count of all control points
	 * @return the count of all control points
	 */
	public int getCtrlPointCount() {
		return m_CtrlPoints.size();
	}

	/**
	 * Returns a list with all spline control points where each point is
	 * rotated by the rotation matrix of an orientation cube.
	 * Without a set rotation a copy of the control points is returned.
	 * @param a_Cube the orientation cube to use
	 * @return the rotated control points
	 */
	public LinkedList<Point3d> getRotatedCtrlPoints(CubeOrientation a_Cube) {
		if ((a_Cube != null) && a_Cube.rotationSet())
			return a_Cube.getRotationMatrix().unrotatePoints(m_CtrlPoints);
		else {
			// A deep copy, so callers may change the result without touching the model.
			return copy(m_CtrlPoints);
		}
	}

	/**
	 * Returns the precalculated of all coordinates where each point is rotated
	 * by the rotation matrix of an orientation cube.
	 * @param a_Cube the orientation cube to use
	 * @return all rotated coordinates
	 */
	public Point3d[] getRotatedCoordinates(CubeOrientation a_Cube) {
		if ((a_Cube != null) && a_Cube.rotationSet()) {
			return a_Cube.getRotationMatrix().unrotatePnts(m_Coordinates);
		}
			
		// This is a shallow clone: the array is new, but the Point3d objects are shared with the
		// model.
		return m_Coordinates.clone();
	}

	/**
	 * Move a controlpoint.
	 * @param pnt target position
	 * @param controlPointIdx the index of the controlpoint to move
	 * @param mode PANORAMIC moves the single point, ALL moves all points
	 */
	public void move(Point3d pnt, int controlPointIdx, int mode) {
		if (mode == PANORAMIC) {
			m_CtrlPoints.get(controlPointIdx).x = pnt.x;
			m_CtrlPoints.get(controlPointIdx).y = pnt.y;
			m_CtrlPoints.get(controlPointIdx).z = pnt.z;
			calculateCoordinates();
		} else if (mode == ALL) {
			double offsetX = pnt.x;
			double offsetY = pnt.y;
			double offsetZ = pnt.z;
			// An index of -1 means pnt is taken as the offset itself. Points are moved by
			// subtracting, so the caller passes the negated shift. Otherwise the offset is chosen
			// so the indexed point lands exactly on pnt.
			if (controlPointIdx != -1) {
				offsetX = m_CtrlPoints.get(controlPointIdx).x - pnt.x;
				offsetY = m_CtrlPoints.get(controlPointIdx).y - pnt.y;
				offsetZ = m_CtrlPoints.get(controlPointIdx).z - pnt.z;
			}
			for (int n = 0; n < m_CtrlPoints.size(); n++) {
				m_CtrlPoints.get(n).x -= offsetX;
				m_CtrlPoints.get(n).y -= offsetY;
				m_CtrlPoints.get(n).z -= offsetZ;
			}
			calculateCoordinates();
		}
	}

	/**
	 * Move all control points by an offset.
	 * @param pnt the offset
	 */
	public void move(Point3d pnt) {
		for (int n = 0; n < m_CtrlPoints.size(); n++) {
			m_CtrlPoints.get(n).x += pnt.x;
			m_CtrlPoints.get(n).y += pnt.y;
			m_CtrlPoints.get(n).z += pnt.z;
		}
		calculateCoordinates();
	}

	/**
	 * Like move(), but in PANORAMIC mode the direct neighbours follow by a third of the shift. For
	 * example, moving a point by (3,0,0) moves its neighbours by (1,0,0).
	 */
	public void moveFlexy(Point3d pnt, int controlPointIdx, int mode) {
		if (mode == PANORAMIC) {
			// move point
			double offsetX = pnt.x - m_CtrlPoints.get(controlPointIdx).x;
			double offsetY = pnt.y - m_CtrlPoints.get(controlPointIdx).y;
			double offsetZ = pnt.z - m_CtrlPoints.get(controlPointIdx).z;
			m_CtrlPoints.get(controlPointIdx).x = pnt.x;
			m_CtrlPoints.get(controlPointIdx).y = pnt.y;
			m_CtrlPoints.get(controlPointIdx).z = pnt.z;

			// move neighbours

			if (controlPointIdx > 1) {
				m_CtrlPoints.get(controlPointIdx - 1).x += offsetX / 3.0;
				m_CtrlPoints.get(controlPointIdx - 1).y += offsetY / 3.0;
				m_CtrlPoints.get(controlPointIdx - 1).z += offsetZ / 3.0;
			}

			if (controlPointIdx < m_CtrlPoints.size() - 1) {
				m_CtrlPoints.get(controlPointIdx + 1).x += offsetX / 3.0;
				m_CtrlPoints.get(controlPointIdx + 1).y += offsetY / 3.0;
				m_CtrlPoints.get(controlPointIdx + 1).z += offsetZ / 3.0;
			}

			calculateCoordinates();
		} else if (mode == ALL) {
			double offsetX = pnt.x;
			double offsetY = pnt.y;
			double offsetZ = pnt.z;
			if (controlPointIdx != -1) {
				offsetX = m_CtrlPoints.get(controlPointIdx).x - pnt.x;
				offsetY = m_CtrlPoints.get(controlPointIdx).y - pnt.y;
				offsetZ = m_CtrlPoints.get(controlPointIdx).z - pnt.z;
			}
			for (int n = 0; n < m_CtrlPoints.size(); n++) {
				m_CtrlPoints.get(n).x -= offsetX;
				m_CtrlPoints.get(n).y -= offsetY;
				m_CtrlPoints.get(n).z -= offsetZ;
			}
			calculateCoordinates();
		}
	}

	/**
	 * Determine if a point is inside the limits of the data.
	 * @param pnt the point to check
	 * @return true if point is inside the data limits
	 */
	private boolean pointInLimits(Point3d pnt) {
		boolean inLimits = true;
		// The upper bounds are inclusive: a coordinate equal to the size still counts as inside.
		if ((pnt.x < 0) || (pnt.x > m_XSize))
			inLimits = false;
		if ((pnt.y < 0) || (pnt.y > m_YSize))
			inLimits = false;
		if ((pnt.z < 0) || (pnt.z > m_ZSize))
			inLimits = false;

		return inLimits;
	}

	/**
	 * Add a point to the spline model if inside data limits
	 * and if not already in the list
	 * @param pnt the point to add
	 * @return true if the point was really added
	 */
	public boolean add(Point3d pnt) {
		if (m_LimitCheck == true && pointInLimits(pnt) == false) {
			return false;
		}
		// Point3d.equals compares values, so a point with the same coordinates as an existing one
		// is rejected even if it is a different object.
		if (!m_CtrlPoints.contains(pnt)) {
			m_CtrlPoints.add(pnt);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gets the count of all conrolpoints
	 * @return their count
	 */
	public int getCtrlPointCnt() {
		return m_CtrlPoints.size();
	}

	/**
	 * Recalculates spline coordinates based on the controlpoints
	 */
	public void calculateCoordinates() {
		// With fewer than two control points there is no curve, and the coordinate array becomes
		// empty rather than null.
		if (m_CtrlPoints.size() > 1) {
			double[] pnts;
			// 30 interpolation steps per segment. Exact duplicates, for example where segments
			// meet, are removed below. The contains check is linear, so the whole loop is
			// quadratic in the point count.
			pnts = SplineFactory.createCatmullRom(this.ctrlPntsToArray(), 30);
			Vector<Point3d> coords = new Vector<Point3d>();
			Point3d point3d;
			int count = 0;
			for (int i = 0; i < pnts.length; i += 3) {
				double x = pnts[i];
				double y = pnts[i + 1];
				double z = pnts[i + 2];
				point3d = new Point3d(x, y, z);
				if (!coords.contains(point3d)) {
					coords.add(point3d);
					count++;
				}
			}
			m_Coordinates = new Point3d[coords.size()];
			coords.toArray(m_Coordinates);
		} else {
			m_Coordinates = new Point3d[0];
		}
		// Every projection depends on the coordinates, so the caches are cleared even when the
		// curve is empty.
		emptyAllCache();
	}

	/**
	 * Return the calculated spline on demand if called.
	 * @param a_Cube a cube with a rotation matrix,
	 *        which is used to rotate the data points
	 * @return the calculated spline points withou any 2D transformation
	 */
	public Point3d[] getSplineAsPoints(CubeOrientation a_Cube) {
		double leng;
		double max = 0;
		Point3d preePoint;
		Point3d thisPnt;
		// calculate the maximum segment length to compile necessary
		// interpolation points
		preePoint = m_CtrlPoints.getFirst();
		for (int i = 1; i < m_CtrlPoints.size(); i++) {
			thisPnt = m_CtrlPoints.get(i);
			leng = preePoint.distance(thisPnt);
			if (leng > max) {
				max = leng;
			}
			preePoint = thisPnt;
		}
		// calculate the needed spline interpolation points
		double[] pnts = SplineFactory.createCatmullRom(this.ctrlPntsToArray(),
			(int) (2 * max));
		Vector<Point3d> coords = new Vector<Point3d>();

		int count = 0;
		for (int i = 0; i < pnts.length; i += 3) {
			double x = pnts[i];
			double y = pnts[i + 1];
			double z = pnts[i + 2];
			Point3d point3d = new Point3d(x, y, z);
			if (!coords.contains(point3d)) {
				coords.add(point3d);
				count++;
			}
		}

		Point3d[] m_Coordinates = new Point3d[coords.size()];
		coords.toArray(m_Coordinates);

		// rotate the spline interpolation points on demand
		if ((a_Cube != null) && a_Cube.rotationSet()) {
			return a_Cube.getRotationMatrix().unrotatePnts(m_Coordinates);
		}
		return m_Coordinates;
	}

	/**
	 * Adds a Spline2D projection of this spline to the internal cache
	 * @param cacheKey the projection's cache ID
	 * @param calcKey the projection's calculation ID
	 * @param a_Spline the projection to cache
	 */
	protected void addProjection(String cacheKey, String calcKey,
		Spline2D a_Spline) {
		// Creates the inner map when it is missing. Otherwise an existing entry with the same
		// calcKey is overwritten.
		if (m_2DCaches.containsKey(cacheKey) == false) {
			HashMap<String, Spline2D> calc2DCache = new HashMap<String, Spline2D>();
			calc2DCache.put(calcKey, a_Spline);
			m_2DCaches.put(cacheKey, calc2DCache);
		} else {
			m_2DCaches.get(cacheKey).put(calcKey, a_Spline);
		}
	}

	/**
	 * Gets a Spline2D projection from the internal cache
	 * @param cacheKey the cache to get the projection from
	 * @param calcKey the ID of the projection in the cache
	 * @return a cached 2D projection or <code>null</code> if no such cache exists
	 */
	protected Spline2D getProjection(String cacheKey, String calcKey) {
		if (m_2DCaches.containsKey(cacheKey)) {
			return m_2DCaches.get(cacheKey).get(calcKey);
		}
		return null;
	}

	/**
	 * Removes all cached 2D projections of this spline.
	 */
	public void emptyAllCache() {
		// Clears every view. The stroke and color of the model are kept.
		m_2DCaches.clear();
	}
	
	/**
	 * Removes a single cached 2D projections of this spline.
	 */
	public void emptyCache(String cacheId) {
		m_2DCaches.remove(cacheId);
	}

	/**
	 * Removes the cached 2D projections of the three orthonormal views of this
	 * spline (XYZ).
	 */
	public void emptyExplorerCache() {
		// Explorer views use the single-letter axis keys.
		m_2DCaches.remove("X");
		m_2DCaches.remove("Y");
		m_2DCaches.remove("Z");
	}

	/**
	 * Removes all but explorer cache of this spline.
	 */
	public void emptyButExplorerCache() {
		m_2DCaches.remove("PA");
		m_2DCaches.remove("PS");
		m_2DCaches.remove("PP");
		m_2DCaches.remove("CA");
		m_2DCaches.remove("CP");
		m_2DCaches.remove("CC");
		m_2DCaches.remove("TA");
		m_2DCaches.remove("PAR");
		m_2DCaches.remove("CR");
		m_2DCaches.remove("PAL");
		m_2DCaches.remove("CL");
	}

	public void emptyTMJCrossSecCache() {
		m_2DCaches.remove("PAR");
		m_2DCaches.remove("CR");
		m_2DCaches.remove("PAL");
		m_2DCaches.remove("CL");
	}

	/**
	 * Sets all parameters of the internal 2D projections to the ones defined in
	 * this spline model.<br>
	 * Is currently only used if either color or line-width of the spline model
	 * is set again.
	 */
	protected void update2DCache() {
		// Rebuilds the stroke from the current diameter and pixel size, then pushes the color and
		// stroke into every cached projection so the caches need not be recalculated.
		m_Stroke = new BasicStroke((float) (m_Diameter_mm / m_PixelSize),
			BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
		HashMap<String, Spline2D> cache2D;
		Collection<Spline2D> coll;
		Iterator<HashMap<String, Spline2D>> iter = m_2DCaches.values()
			.iterator();
		Iterator<Spline2D> iter2 = null;
		Spline2D spline;
		while (iter.hasNext()) {
			cache2D = iter.next();
			coll = cache2D.values();
			iter2 = coll.iterator();
			while (iter2.hasNext()) {
				spline = iter2.next();
				spline.setColor(m_Color);
				spline.setStroke(m_Stroke);
			}
		}
	}

	/**
	 * Adds a model which this model collides with.
	 */
	public void setCollideWith(int ID2) {
		// Duplicate IDs are ignored, and the collision flag is only set when a new ID is added.
		if (m_CollideWith.contains(ID2))
			return;
		m_CollideWith.add(new Integer(ID2));
		m_CollisionDetected = true;
	}

	/**
	 * Removes all models which this model collides with.
	 */
	public void emptyCollisionCache() {
		m_CollideWith.removeAllElements();
		m_CollisionDetected = false;
	}

	/**
	 * Returns if there is a detected collision with another model.
	 * @return true if collision detected
	 */
	public boolean isCollisionDetected() {
		return m_CollisionDetected;
	}

	/**
	 * Creates a string of the form attr1-attr2
	 */
	public String makeKey(int attr1, int attr2) {
		return String.format("%d-%d", attr1, attr2);
	}

	/**
	 * Get or get-and-add a projection of the plane perpendicular
	 * to the relevant cube-axis rotated by its rotation matrix.<br>
	 * If added to the cache: add with coordinate as key-name in the
	 * 2D-hashmap with corresponding cacheKey-name in the 3D-hashmap.<br>
	 * If a_Cube equals <code>null</code> the unrotated plane will be calculated. 
	 * @param a_Cube The orientation cube to use
	 * @param a_Cache A unique key identifying this cube orientation.
	 * @param a_Coordinate Coordinate of the controlable axis.
	 * @param m_SliceThickness the slice thickness, also the maximal distance to the plane
	 * @return the desired projection
	 */
	public Spline2D getAxial2DProjection(CubeOrientation a_Cube,
		String a_Cache, int a_Coordinate, int m_SliceThickness) {

		Spline2D ret = null;
		// define cache-key
		String calculateKey = makeKey(a_Coordinate, m_SliceThickness);
		// try to get cache, null if not available
		ret = getProjection(a_Cache, calculateKey);
		if (ret == null) { // calculate and add to cache and return
			LinkedList<Point3d> pnts = getRotatedCtrlPoints(a_Cube);
			Point3d[] cords = getRotatedCoordinates(a_Cube);
			Point3d thisPnt = null;
			PointProjection projP;
			Vector<PointProjection> edit = new Vector<PointProjection>();
			for (int i = 0; i < pnts.size(); i++) {
				thisPnt = pnts.get(i);
				// Control points are always projected, whatever the slice position. Only the curve
				// coordinates below are filtered by distance to the slice.
				projP = new PointProjection(i, 8, PointProjection.CIRCLE, 10);
				projP.set(thisPnt.x, thisPnt.y, thisPnt.z);
				projP.setVisible(true);
				edit.add(projP);
			}
			ret = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
			ret.setDataDimensions(m_XSize, m_YSize, -1);
			ret.setCtrlPoints(edit);
			if (pnts.size() > 1) {
				Point3d thisPnt2;

				// check if point is in scope
				double maxDist = m_SliceThickness;
				// A thickness of zero or less still accepts points closer than 1 unit to the
				// slice, so a thin slice never comes out empty. In that case no 3D distances are
				// recorded.
				if (maxDist < 1)
					maxDist = 1;

				// A gap is marked only after more than 6 consecutive samples lie outside the
				// slice. Shorter dips join up, and only one break marker is added per gap.
				int distLim = 6;
				int lastInLimit = 0;
				boolean outOfScope = true;
				for (int i = 0; i < cords.length; i++) {
					thisPnt2 = cords[i];

					if (Math.abs(thisPnt2.z - a_Coordinate) < maxDist) {
						ret.addPoint((int) thisPnt2.x, (int) thisPnt2.y);
						if (m_SliceThickness > 0) {
							float thickness = (float) Math
								.abs(thisPnt2.z - a_Coordinate);
							ret.addPoint3D((int) thisPnt2.x,
								(int) thisPnt2.y, thickness);
						}
						outOfScope = false;
						lastInLimit = i;
					} else if (!outOfScope && lastInLimit > 0
						&& (i - lastInLimit) > distLim) {
						// supply a marker for a break of contour
						ret.addPoint(null);
						if (m_SliceThickness > 0) {
							ret.addPoint3D((Point3f) null);
						}
						outOfScope = true;
					}
				}
			}
			if( m_SliceThickness > 0 )
				ret.getMinDistValues(m_SliceThickness);
			addProjection(a_Cache, calculateKey, ret);
		}
		return ret;
	}

	public Spline2D getUncontrollablePlane2DProjection(CubeOrientation a_Cube,
		Object obj, int a_Coordinate, int m_SliceThickness) {
		boolean activated = false;
		Point3d[] cords;
		if (a_Cube == null) {
			cords = getRotatedCoordinates(a_Cube);
		} else {
			// The rotation comes from the cube for the given direction object. With a null cube,
			// getRotatedCoordinates(null) returns the unrotated coordinates.
			cords = a_Cube.getRotationMatrix(obj).unrotatePnts(m_Coordinates);
		}
		// The slice tolerance is half the spline diameter, at least 1 unit, e.g. 3 mm gives 1.5.
		// The a_Coordinate and thickness arguments do not widen it.
		double maxDist = (m_Diameter_mm / 2.0f);
		if (maxDist < 1)
			maxDist = 1;

		Spline2D ret = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);

		Point3d thisPnt2;

		int distLim = 6;
		int lastInLimit = 0;
		boolean outOfScope = true;

		if (obj == CubeOrientation.DIR_X) {
			ret.setDataDimensions(m_YSize, m_ZSize, -1);
			for (int i = 0; i < cords.length; i++) {
				thisPnt2 = cords[i];

				if (Math.abs(thisPnt2.x - a_Coordinate) < maxDist) {
					ret.addPoint((int) thisPnt2.y, (int) thisPnt2.z);
					ret.addPoint3D((int) thisPnt2.y, (int) thisPnt2.z,
						(float) Math.abs(thisPnt2.x - a_Coordinate));
					outOfScope = false;
					lastInLimit = i;
					activated = true;
				} else if (!outOfScope && lastInLimit > 0
					&& ((i - lastInLimit) > distLim)) {
					ret.addPoint(null);
					ret.addPoint3D((Point3f) null);
					outOfScope = true;
				}
			}
		} else if (obj == CubeOrientation.DIR_Y) {
			ret.setDataDimensions(m_XSize, m_ZSize, -1);
			for (int i = 0; i < cords.length; i++) {
				thisPnt2 = cords[i];

				if (Math.abs(thisPnt2.y - a_Coordinate) < maxDist) {
					ret.addPoint((int) thisPnt2.x, (int) thisPnt2.z);
					ret.addPoint3D((int) thisPnt2.x, (int) thisPnt2.z,
						(float) Math.abs(thisPnt2.y - a_Coordinate));
					outOfScope = false;
					lastInLimit = i;
					activated = true;
				} else if (!outOfScope && lastInLimit > 0
					&& ((i - lastInLimit) > distLim)) {
					ret.addPoint(null);
					ret.addPoint3D((Point3f) null);
					outOfScope = true;
				}
			}
		} else {
			// Any direction object other than DIR_X, DIR_Y or DIR_Z returns null.
			if (obj != CubeOrientation.DIR_Z)
				return null;
			ret.setDataDimensions(m_XSize, m_YSize, -1);
			for (int i = 0; i < cords.length; i++) {
				thisPnt2 = cords[i];
				if (Math.abs(thisPnt2.z - a_Coordinate) < maxDist) {
					ret.addPoint((int) thisPnt2.x, (int) thisPnt2.y);
					ret.addPoint3D((int) thisPnt2.x, (int) thisPnt2.y,
							(float) Math.abs(thisPnt2.z - a_Coordinate));
					outOfScope = false;
					lastInLimit = i;
					activated = true;
				} else if (!outOfScope && lastInLimit > 0
					&& ((i - lastInLimit) > distLim)) {
					ret.addPoint(null);
					ret.addPoint3D((Point3f) null);
					outOfScope = true;
				}
			}
		}

		// null means the spline never touches the plane, so the caller can skip drawing it.
		if (activated == false)
			ret = null;

		if( ret != null )
			ret.getMinDistValues(125.0f);
		return ret;
	}

	public Spline2D getPlane2DProjection(Vec3 center, Vec3 vx, Vec3 vy,
		Vec3 vz_invert, int capx, int capy, int depth) {
		Point3d[] coords;
		Point3d p;
		Spline2D ret = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);

		ret.setDataDimensions(m_XSize, m_YSize, -1);

		if (m_CtrlPoints.size() > 1) {
			RotationMatrix rotMat = new RotationMatrix(new Vector3d(center.x,
					center.y, center.z));
			rotMat.setRotation(new Vector3d(vx.x, vx.y, vx.z), new Vector3d(
					vy.x, vy.y, vy.z), new Vector3d(vz_invert.x, vz_invert.y,
					vz_invert.z), new Vector3d(center.x, center.y, center.z));
			coords = rotMat.unrotatePnts(m_Coordinates);

			// calculate border values
			int x_min = (int) (center.x - 0.5 * capx + 0.5);
			int x_max = (int) (center.x + 0.5 * capx + 0.5);
			int y_min = (int) (center.y - 0.5 * capy + 0.5);
			int y_max = (int) (center.y + 0.5 * capy + 0.5);
			// The plane height is the centre z plus the depth offset, compared against the rotated
			// z within half the diameter.
			int zLev = (int) (center.z) + depth;

			// check if point is in scope
			double maxDist = (m_Diameter_mm / 2.0f);
			if (maxDist < 1)
				maxDist = 1;

			int distLim = 6;
			int lastInLimit = 0;
			boolean outOfScope = true;
			int x, y;
			for (int i = 0; i < coords.length; i++) {
				p = coords[i];
				x = (int) (p.x);
				y = (int) (p.y);

				// Point inside window coords?
				if (x >= x_min && x <= x_max && y >= y_min && y <= y_max) {
					if (Math.abs(p.z - zLev) < maxDist) {
						// Points are stored relative to the top-left corner of the window.
						ret.addPoint(x - x_min, y - y_min);
						outOfScope = false;
						lastInLimit = i;
					} else if (!outOfScope && lastInLimit > 0
						&& (i - lastInLimit) > distLim) {
						// supply a marker for a break of contour
						ret.addPoint(null);
						ret.addPoint3D((Point3f) null);
						outOfScope = true;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Get or calculate a projection of the spline onto a panoramic view which
	 * is given by a list of axes, each defined by an origin and a second point.
	 * A spline point is assigned to an axis if it is close to the origin or
	 * lies nearly on the axis direction within the transgression distance.
	 * @param a_Cube The orientation cube to use
	 * @param a_Cache A unique key identifying this cube orientation.
	 * @param x first part of the calculation key
	 * @param axis the axes of the panoramic view, one per column
	 * @param transMin the slice thickness
	 * @return the desired projection
	 */
	public Spline2D getPanoramic2DProjection2(CubeOrientation a_Cube,
		String a_Cache, int x, ArrayList<Vec3[]> axis, int transMin) {
		// Variant: a point is first tested against each axis origin. Otherwise it must lie within
		// about 5.7 degrees (cos 0.995) of the axis direction, forwards or backwards, and within
		// trans_distance. The first matching axis wins.
		boolean m_AngleSnap = false;
		// define cache-key
		String calculateKey = makeKey(x, transMin);
		Point3d[] cords;
		double distance;
		Spline2D ret = getProjection(a_Cache, calculateKey);
		if (ret == null) {
			double min_dist_threshold = 1.0;
			// The tolerance is the larger of half the diameter and half of (slice + diameter), at
			// least 1. For example, diameter 2 and transMin 4 give max(1, 3) = 3.
			double jaw_diameter = (m_Diameter_mm / 2.0f);
			double abstract_diameter = (transMin + m_Diameter_mm) / 2.0f;
			double trans_distance = jaw_diameter > abstract_diameter ? jaw_diameter
				: abstract_diameter;
			if(min_dist_threshold > trans_distance)
				trans_distance = min_dist_threshold;
			
			ret = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
			ret.setTranslationEnabled(false);
			// One column per axis and one row per z slice, so the column index is the axis index.
			ret.setDataDimensions(axis.size(), m_ZSize, -1);
			if (m_CtrlPoints.size() > 1) {
				Vec3[] axisP;
				Vec3 p;
				Vec3 orig;
				Vec3 dir;
				Vec3 axisDir;
				Vec3 unitvector_abstract;
				double projection_cos;
				double trans;
				double segment_cos_threshold = 0.995;

				cords = getRotatedCoordinates(a_Cube);

				// 2D-projection onto the XY-plane
				Vec3[] points = new Vec3[cords.length];
				for (int i = 0; i < cords.length; i++) {
					points[i] = new Vec3(cords[i].x, cords[i].y, 0);
				}
				Vec3 cP = new Vec3();
				Vec3 lineNormal = new Vec3();

				int lastInLimit = 0;
				// This starts as false, unlike the other variants, so a break can be marked before
				// the first hit once more than 6 samples have passed since index 0.
				boolean outOfScope = false;
				int distLim = 6;
				for (int i = 0; i < points.length; i++) {
					p = points[i];

					for (int i2 = 0; i2 < axis.size(); i2++) {
						axisP = axis.get(i2);
						orig = axisP[0];

						dir = p.sub(orig);
						distance = dir.len();

						if (distance < min_dist_threshold) {
							// A point near the origin is placed on this axis with its distance as
							// an unsigned offset.
							ret.addPoint(i2, (float) cords[i].z);
							ret.addPoint3D(i2, (float) cords[i].z, (float) distance);
							lastInLimit = i;
							outOfScope = false;
							break;
						}

						axisDir = axisP[1].sub(orig);
						unitvector_abstract = axisDir.scale(1.0 / axisDir.len());
						projection_cos = dir.scale(1.0 / distance).dot(
							unitvector_abstract);
						if (projection_cos > segment_cos_threshold
							|| projection_cos < -segment_cos_threshold) {
							if (distance <= trans_distance) {
								trans = distance;
								// The sign records the side: along the axis direction the offset
								// is negative, against it positive.
								if (projection_cos > 0)
									trans = -distance;
								ret.addPoint(i2, (float) cords[i].z);
								ret.addPoint3D(i2, (float) cords[i].z, (float) trans);
								lastInLimit = i;
								outOfScope = false;
								break;
							}
							if (!outOfScope && lastInLimit > 0
								&& (i - lastInLimit) > distLim) {
								// supply a marker for a break of contour
								ret.addPoint(null);
								ret.addPoint3D((Point3f) null);
								outOfScope = true;
							}
						}
					}
				}
			}
			ret.getMinDistValues(transMin);
			// add to cache
			addProjection(a_Cache, calculateKey, ret);
		}
		return ret;
	}

	/**
	 * Get or calculate a projection of the spline onto a panoramic view which
	 * is given by a list of axes, each defined by an origin and a second point.
	 * A spline point within the transgression distance is assigned to an axis
	 * if it is close to the origin or lies nearly on the axis direction.
	 * @param a_Cube The orientation cube to use
	 * @param a_Cache A unique key identifying this cube orientation.
	 * @param x first part of the calculation key
	 * @param axis the axes of the panoramic view, one per column
	 * @param transMin the slice thickness
	 * @return the desired projection
	 */
	public Spline2D getPanoramic2DProjection3(CubeOrientation a_Cube,
		String a_Cache, int x, ArrayList<Vec3[]> axis, int transMin) {
		boolean m_AngleSnap = false;
		// define cache-key
		String calculateKey = makeKey(x, transMin);
		Point3d[] cords;
		double distance;
		Spline2D ret = getProjection(a_Cache, calculateKey);
		if (ret == null) {
			double min_dist_threshold = 1.0;
			double jaw_diameter = (m_Diameter_mm / 2.0f);
			double abstract_diameter = (transMin + m_Diameter_mm) / 2.0f;
			double trans_distance = jaw_diameter > abstract_diameter ? jaw_diameter
				: abstract_diameter;
			if(min_dist_threshold > trans_distance)
				trans_distance = min_dist_threshold;
			
			ret = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
			ret.setTranslationEnabled(false);
			ret.setDataDimensions(axis.size(), m_ZSize, -1);
			if (m_CtrlPoints.size() > 1) {
				Vec3[] axisP;
				Vec3 p;
				Vec3 orig;
				Vec3 dir;
				Vec3 axisDir;
				Vec3 unitvector_abstract;
				double projection_cos;
				double trans;
				double segment_cos_threshold = 0.995;

				cords = getRotatedCoordinates(a_Cube);

				// 2D-projection onto the XY-plane
				Vec3[] points = new Vec3[cords.length];
				for (int i = 0; i < cords.length; i++) {
					points[i] = new Vec3(cords[i].x, cords[i].y, 0);
				}
				Vec3 cP = new Vec3();
				Vec3 lineNormal = new Vec3();

				int lastInLimit = 0;
				boolean outOfScope = true;
				int distLim = 6;
				for (int i = 0; i < points.length; i++) {
					p = points[i];

					for (int i2 = 0; i2 < axis.size(); i2++) {
						axisP = axis.get(i2);
						orig = axisP[0];

						dir = p.sub(orig);
						distance = dir.len();

						// Variant: the distance limit is checked first, and points near the origin
						// also get a signed offset from their own axis direction.
						if (distance < trans_distance) {
							if (distance < min_dist_threshold) {
								axisDir = axisP[1].sub(orig);
								unitvector_abstract = axisDir.scale(1.0 / axisDir.len());
								projection_cos = dir.scale(1.0 / distance).dot(
									unitvector_abstract);
								trans = distance;
								if (projection_cos > 0)
									trans = -distance;
								ret.addPoint(i2, (float) cords[i].z);
								ret.addPoint3D(i2, (float) cords[i].z, (float) trans);
								lastInLimit = i;
								outOfScope = false;
								break;
							}
							axisDir = axisP[1].sub(orig);
							unitvector_abstract = axisDir.scale(1.0 / axisDir.len());
							projection_cos = dir.scale(1.0 / distance).dot(
								unitvector_abstract);
							if (projection_cos > segment_cos_threshold
								|| projection_cos < -segment_cos_threshold) {
								trans = distance;
								if (projection_cos > 0)
									trans = -distance;
								ret.addPoint(i2, (float) cords[i].z);
								ret.addPoint3D(i2, (float) cords[i].z, (float) trans);
								lastInLimit = i;
								outOfScope = false;
								break;
							}
						} else if (!outOfScope && lastInLimit > 0
							&& (i - lastInLimit) > distLim) {
							// supply a marker for a break of contour
							ret.addPoint(null);
							ret.addPoint3D((Point3f) null);
							outOfScope = true;
						}
					}
				}
			}
			ret.getMinDistValues(transMin);
			// add to cache
			addProjection(a_Cache, calculateKey, ret);
		}
		return ret;
	}

	/**
	 * Get or calculate a projection of the spline onto a panoramic view which
	 * is given by a list of axes, each defined by an origin and a second point.
	 * A spline point within the transgression distance is assigned to an axis
	 * if it is close to the origin or lies nearly on the axis direction.
	 * @param a_Cube The orientation cube to use
	 * @param a_Cache A unique key identifying this cube orientation.
	 * @param x first part of the calculation key
	 * @param axis the axes of the panoramic view, one per column
	 * @param transMin the slice thickness
	 * @return the desired projection
	 */
	public Spline2D getPanoramic2DProjection(CubeOrientation a_Cube,
		String a_Cache, int x, ArrayList<Vec3[]> axis, int transMin) {
		boolean m_AngleSnap = false;
		// define cache-key
		String calculateKey = makeKey(x, transMin);
		Point3d[] cords;
		double distance;
		Spline2D ret = getProjection(a_Cache, calculateKey);
		if (ret == null) {
			double min_dist_threshold = 1.0;
			double jaw_diameter = (m_Diameter_mm / 2.0f);
			double abstract_diameter = (transMin + m_Diameter_mm) / 2.0f;
			double trans_distance = jaw_diameter > abstract_diameter ? jaw_diameter
				: abstract_diameter;
			if(min_dist_threshold > trans_distance)
				trans_distance = min_dist_threshold;
			
			ret = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
			ret.setTranslationEnabled(false);
			ret.setDataDimensions(axis.size(), m_ZSize, -1);
			if (m_CtrlPoints.size() > 1) {
				Vec3[] axisP;
				Vec3 p;
				Vec3 orig;
				Vec3 dir;
				Vec3 axisDir;
				double projection_cos;
				double trans;
				double segment_cos_threshold = 0.995;

				cords = getRotatedCoordinates(a_Cube);

				// 2D-projection onto the XY-plane
				Vec3[] points = new Vec3[cords.length];
				for (int i = 0; i < cords.length; i++) {
					points[i] = new Vec3(cords[i].x, cords[i].y, 0);
				}
				Vec3 cP = new Vec3();
				Vec3 unitvector_abstract = new Vec3();

				int lastInLimit = 0;
				boolean outOfScope = true;
				int distLim = 6;
				for (int i = 0; i < points.length; i++) {
					p = points[i];

					for (int i2 = 0; i2 < axis.size(); i2++) {
						axisP = axis.get(i2);
						orig = axisP[0];

						dir = p.sub(orig);
						distance = dir.len();

						// For each axis the point must first be within trans_distance of the
						// origin. The break marker is checked per axis, so it can fire in the
						// middle of the axis loop.
						if (distance < trans_distance) {
							if (distance < min_dist_threshold) {
								ret.addPoint(i2, (float) cords[i].z);
								lastInLimit = i;
								outOfScope = false;
								// uses the axis direction of the last evaluated axis
								projection_cos = dir.scale(1.0 / distance).dot(
									unitvector_abstract);
								trans = distance;
								if (projection_cos > 0)
									trans = -distance;
								ret.addPoint3D(i2, (float) cords[i].z, (float) trans);
								break;
							}
							axisDir = axisP[1].sub(orig);
							unitvector_abstract = axisDir.scale(1.0 / axisDir.len());
							projection_cos = dir.scale(1.0 / distance).dot(
								unitvector_abstract);
							if (projection_cos > segment_cos_threshold
								|| projection_cos < -segment_cos_threshold) {
								ret.addPoint(i2, (float) cords[i].z);
								lastInLimit = i;
								outOfScope = false;
								trans = distance;
								if (projection_cos > 0)
									trans = -distance;
								ret.addPoint3D(i2, (float) cords[i].z, (float) trans);
								break;
							}
						} else if (!outOfScope && lastInLimit > 0
							&& (i - lastInLimit) > distLim) {
							// supply a marker for a break of contour
							ret.addPoint(null);
							outOfScope = true;
							ret.addPoint3D((Point3f) null);
						}
					}
				}
			}
			// add to cache!
			addProjection(a_Cache, calculateKey, ret);
		}
		return ret;
	}

	/**
	 * Get or calculate a projection of the spline on a cross-section
	 * perpendicular to the given plane by
	 * intersection all line segments with the plane.
	 * @param a_Cube The orientation cube to use
	 * @param a_Cache A unique key identifying this cube orientation.
	 * @param a_CacheMode -1 disables caching of the result
	 * @param cutP_Vec start of the cross section line in real coordinates
	 * @param y_move_vec direction of the cross section line
	 * @param width number of pixels along the cross section line
	 * @return the desired projection
	 */
	public Spline2D getCrossSection2DProjection(CubeOrientation a_Cube,
		String a_Cache, int a_CacheMode, Vec3 cutP_Vec, Vec3 y_move_vec, int width) {
		// a_CacheMode -1 still reads from the cache; it only stops the result being stored.
		boolean cache = true;

		if (a_CacheMode == -1)
			cache = false;
		// define cache-key
		String calculateKey = cutP_Vec.toString() + y_move_vec.toString();

		Spline2D ret = getProjection(a_Cache, calculateKey);
		if (ret == null) {
			ret = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
			ret.setDataDimensions(width, m_ZSize, -1);

			if (m_CtrlPoints.size() > 1) {
				double x1, x2;
				double y1, y2;

				x1 = cutP_Vec.x;
				y1 = cutP_Vec.y;
				// The cut line runs from cutP_Vec for width steps of y_move_vec, tested in XY
				// only.
				Vec3 end = cutP_Vec.add(y_move_vec.scale(width));
				x2 = end.x;
				y2 = end.y;

				double v1_x = x2 - x1;
				double v1_y = y2 - y1;
				double v2_x, v2_y;
				double p_x, p_y;
				double s, t;
				double root;
				double ix, iy;
				double dist;

				Point3d[] cords = getRotatedCoordinates(a_Cube);
				Point3d line_p1 = cords[0];
				Point3d thisPnt;
				int lastInLimit = 0;

				for (int i = 1; i < cords.length; i++) {
					thisPnt = cords[i];

					// 2D-line-intersection
					v2_x = thisPnt.x - line_p1.x;
					v2_y = thisPnt.y - line_p1.y;
					// Cross product of the segment and the cut direction. Truncating to int treats
					// any value whose magnitude is below 1 as parallel.
					root = v2_y * v1_x - v2_x * v1_y;

					p_x = x1 - line_p1.x;
					p_y = y1 - line_p1.y;

					if ((int) root == 0) {
						// parallel segments: accept only if collinear
						if (Math.abs(v2_x * p_y - v2_y * p_x) < 0.5
							&& Math.abs(v1_x * p_y - v1_y * p_x) < 0.5) {
							dist = Math.sqrt(p_x * p_x + p_y * p_y);
							// Each hit is added twice, giving a zero-length piece so that a single
							// crossing is still drawn.
							ret.addPoint((float) dist, (float) thisPnt.z);
							ret.addPoint((float) dist, (float) thisPnt.z);
							lastInLimit = i;
						} else if (i - lastInLimit > 10) {
							ret.addPoint(null);
						}
					} else {
						// t is the position along the cut line and s the position along the
						// segment, both 0..1 at the ends. The distance below is t times the cut
						// length.
						t = (v2_x * p_y - v2_y * p_x) / root;
						if (t >= 0.0 && t <= 1.0) {
							s = (v1_x * p_y - v1_y * p_x) / root;
							if (s >= 0.0 && s <= 1.0) {
								ix = x1 + t * (x2 - x1);
								iy = y1 + t * (y2 - y1);
								dist = Math.sqrt((x1 - ix) * (x1 - ix)
									+ (y1 - iy) * (y1 - iy));
								ret.addPoint((float) dist, (float) thisPnt.z);
								ret.addPoint((float) dist, (float) thisPnt.z);
								lastInLimit = i;
							} else if (i - lastInLimit > 10) {
								ret.addPoint(null);
							}
						} else if (i - lastInLimit > 10) {
							ret.addPoint(null);
						}
					}

					line_p1 = thisPnt;
				}
			}

			if (cache)
				addProjection(a_Cache, calculateKey, ret);
		}
		return ret;
	}

	public Spline2D getCrossSection2DProjection(Vec3 cutP_Vec, Vec3 xv,
		Vec3 yv, Vec3 zv, Vec3 y_move_vec, int width, int depth) {
		Spline2D ret = new Spline2D(m_Id, m_Stroke, m_Color, m_LimitCheck);
		ret.setDataDimensions(width, m_ZSize, -1);

		if (m_CtrlPoints.size() > 1) {
			RotationMatrix rot = new RotationMatrix(new Vector3d(cutP_Vec.x,
					cutP_Vec.y, cutP_Vec.z));
			rot.setRotation(new Vector3d(xv.x, xv.y, xv.z), new Vector3d(yv.x,
					yv.y, yv.z), new Vector3d(zv.x, zv.y, zv.z), new Vector3d(
					cutP_Vec.x, cutP_Vec.y, cutP_Vec.z));
			Point3d[] coord = rot.unrotatePnts(m_Coordinates);

			// start and end of the cross section line
			Vec3 up = new Vec3(0.0, 0.0, 1.0);
			// The line is centred on cutP_Vec, and the z band starts depth/8 below it. For
			// example, depth 80 covers z from -10 to +70 around the centre.
			Vec3 start = cutP_Vec.add(y_move_vec.scale(-0.5 * width)).add(
				up.scale(depth * -0.125));
			double x1 = start.x;
			double y1 = start.y;
			Vec3 end = start.add(y_move_vec.scale(width));
			double x2 = end.x;
			double y2 = end.y;

			double v1_x = x2 - x1;
			double v1_y = y2 - y1;
			double v2_x, v2_y;
			double p_x, p_y;
			double s, t;
			double root;
			double ix, iy;
			double dist;

			Point3d line_p1 = coord[0];
			Point3d thisPnt;
			int lastInLimit = 0;

			for (int i = 1; i < coord.length; i++) {
				thisPnt = coord[i];
				float z = (float) thisPnt.z;
				// Segments outside the z band are skipped, and line_p1 is advanced only for
				// samples inside it. A segment can therefore bridge a skipped stretch.
				if (z >= start.z && z <= start.z + depth) {
					// 2D-line-intersection
					v2_x = thisPnt.x - line_p1.x;
					v2_y = thisPnt.y - line_p1.y;
					root = v2_y * v1_x - v2_x * v1_y;

					p_x = x1 - line_p1.x;
					p_y = y1 - line_p1.y;

					if ((int) root == 0) {
						// parallel segments: accept only if collinear
						if (Math.abs(v2_x * p_y - v2_y * p_x) < 0.5
							&& Math.abs(v1_x * p_y - v1_y * p_x) < 0.5) {
							dist = Math.sqrt(p_x * p_x + p_y * p_y);
							ret.addPoint((float) dist, (float) (thisPnt.z - start.z));
							ret.addPoint((float) dist, (float) (thisPnt.z - start.z));
							lastInLimit = i;
						} else if (i - lastInLimit > 10) {
							ret.addPoint(null);
						}
					} else {
						t = (v2_x * p_y - v2_y * p_x) / root;
						if (t >= 0.0 && t <= 1.0) {
							s = (v1_x * p_y - v1_y * p_x) / root;
							if (s >= 0.0 && s <= 1.0) {
								ix = x1 + t * (x2 - x1);
								iy = y1 + t * (y2 - y1);
								dist = Math.sqrt((x1 - ix) * (x1 - ix)
									+ (y1 - iy) * (y1 - iy));
								ret.addPoint((float) dist, (float) (thisPnt.z - start.z));
								ret.addPoint((float) dist, (float) (thisPnt.z - start.z));
								lastInLimit = i;
							} else if (i - lastInLimit > 10) {
								ret.addPoint(null);
							}
						} else if (i - lastInLimit > 10) {
							ret.addPoint(null);
						}
					}
					line_p1 = thisPnt;
				}
			}
		}

		return ret;
	}

	/**
	 * Return the unique global identifier of this Model.
	 * @return the identifier of this Model
	 */
	public int getId() {
		return m_Id;
	}

	/**
	 * Return the set color of this Model
	 * @return the color of this Model
	 */
	public Color getColor() {
		return m_Color;
	}

	/**
	 * Set the control points of the Spline.
	 * @param controlpoints list containing all control points
	 */
	public void setCtrlPoints(LinkedList<Point3d> controlpoints) {
		// The list is used directly, not copied, so later changes by the caller reach this model
		// without a recalculation.
		m_CtrlPoints = controlpoints;
		calculateCoordinates();
	}

	/**
	 * Set the color of the SplineModel.
	 * @param a_Color the color to use
	 */
	public void setColor(Color a_Color) {
		// m_Color must not be null here, or equals() throws.
		if (m_Color.equals(a_Color)) {
			return;
		}
		m_Color = a_Color;
		update2DCache();
	}

	/**
	 * Set width of the spline line in mm.
	 * @param a_Diameter the width to set the spline to
	 */
	public void setDiameter(float a_Diameter) {
		if (m_Diameter_mm == a_Diameter) {
			return;
		}
		// Only the stroke is rebuilt. The coordinates and cached geometry keep the old diameter
		// until their cache is cleared.
		m_Diameter_mm = a_Diameter;
		update2DCache();
	}

	/**
	 * Get the width of the Splineline in mm
	 * @return the width of the spline
	 */
	public float getDiameter_mm() {
		return m_Diameter_mm;
	}

	/**
	 * Set the name of the spline model. Set to null doesn't make sense!
	 * Do not allow to set the same name several times
	 * 
	 * @param a_Name
	 *            the name of the spline model
	 * @return true if the name was changed
	 */
	public boolean setName(String a_Name) {
		if (a_Name == null || m_Name.equals(a_Name))
			return false;

		m_Name = a_Name;
		return true;
	}

	/**
	 * Get the name of the spline model.
	 * @return the name of the model
	 */
	public String getName() {
		return m_Name;
	}

	public LinkedList<Point3d> copy(LinkedList<Point3d> s) {
		LinkedList<Point3d> ret = new LinkedList<Point3d>();
		for (Point3d p : s) {
			ret.add(new Point3d(p.x, p.y, p.z));
		}
		return ret;
	}

	/**
	 * Compares coordinates exactly with !=, so tiny floating-point differences count as unequal.
	 */
	public boolean pointsEquals(SplineModel sm) {
		if (getCtrlPointCnt() != sm.getCtrlPointCnt())
			return false;

		double[] a = ctrlPntsToArray();
		double[] b = sm.ctrlPntsToArray();

		int i;
		for (i = 0; i < a.length; i++) {
			if (a[i] != b[i])
				return false;
		}

		return true;
	}

	double getMinDistThreshold() {
		// For example, 2 mm / zoom 1 / 0.4 mm per pixel = 5 pixels.
		return m_PanoramaEditpointMinDist / m_ZoomFactor / m_PixelSize_mm;
	}
	
	public Point getPoint2D(Point3d pnt) {
		return new Point((int) pnt.x, (int) pnt.y);
	}


	public void setPixelSize(double pixelSize_mm, double a_ZoomFactor) {
		m_PixelSize_mm = pixelSize_mm;
		m_ZoomFactor = a_ZoomFactor;
	}

	public final double distance2D(Point3d pnt1, Point3d pnt2) {
		double sqX = pnt2.x - pnt1.x;
		double sqY = pnt2.y - pnt1.y;

		return Math.sqrt(sqX * sqX + sqY * sqY);
	}
	
	/**
	 * Without shift the point is appended at the end. With shift it either deletes a nearby
	 * control point or inserts next to the closest segment. The return value is always true unless
	 * the limit check fails.
	 */
	@SuppressWarnings("unchecked")
	public boolean editControlPoint(Point3d pnt, UserActionAdapter uaa) {
		double dist_pnt_trgtline;
		double minvalue;
		int min_idx;
		minvalue = Double.MAX_VALUE;
		min_idx = -1;

		// Limitcheck?
		if (m_LimitCheck == true && pointInLimits(pnt) == false) {
			return false;
		}

		// first point?
		if (m_CtrlPoints.size() == 0) {
			// The first point is added without any minimum-distance test.
			m_CtrlPoints.add(pnt);
			return true;
		}

		Point3d p1;
		Point3d p2;
		Point3d p;

		double min_dist_threshold = getMinDistThreshold();

		// Shift key pressed?
		if (uaa.isShiftDown()) {
			for (int i = 0; i < m_CtrlPoints.size(); i++) {
				p1 = m_CtrlPoints.get(i);

				if (i + 1 < m_CtrlPoints.size())
					p2 = m_CtrlPoints.get(i + 1);
				else
					p2 = p1;

				// find closest lineconnection to target Point
				dist_pnt_trgtline = PanoramicFit.Point2LineDist(getPoint2D(p1),
						getPoint2D(p2), getPoint2D(pnt));
				double dist_p1 = distance2D(pnt, p1);
				distance2D(pnt, p2);
				// Deletion has priority. The first point within the screen threshold in 2D is
				// removed, but only while more than two points remain.
				if (dist_p1 < min_dist_threshold
						&& m_CtrlPoints.size() > 2) {
					m_CtrlPoints.remove(p1);
					return true;
				}

				// <= lets later segments win ties. The last point pairs with itself, so its
				// distance is measured to a point, not a line.
				if (dist_pnt_trgtline <= minvalue) {
					minvalue = dist_pnt_trgtline;
					min_idx = i;
				}
			}

			if (min_idx > -1 && min_idx < m_CtrlPoints.size()) {
				// choose the insert position relative to the neighbours
				p1 = m_CtrlPoints.get(min_idx);

				double prediction_dist, succession_dist;
				if (min_idx > 0)
					p = m_CtrlPoints.get(min_idx - 1);
				else
					p = p1;

				if (min_idx + 1 < m_CtrlPoints.size())
					p2 = m_CtrlPoints.get(min_idx + 1);
				else
					p2 = p1;

				prediction_dist = PanoramicFit.Point2LineDist(getPoint2D(p),
						getPoint2D(p1), getPoint2D(pnt));
				succession_dist = PanoramicFit.Point2LineDist(getPoint2D(p1),
						getPoint2D(p2), getPoint2D(pnt));

				// Compares the distances to the segment before and after the closest point to
				// decide whether to insert before or after it.
				if (succession_dist == prediction_dist && min_idx <= 0
						|| !(succession_dist <= prediction_dist)) {
					if (min_idx > 0)
						min_idx--;
				} else {
					min_idx++;
				}
			}
		}

		if (min_idx > -1 && min_idx < m_CtrlPoints.size()) {

			p = m_CtrlPoints.get(min_idx);

			// The insertion is dropped silently when the new point is within 5 units in 3D of the
			// point it would be placed next to.
			if (p.distance(pnt) > SPLINE_CONTROL_POINTS_MINDIST) {
				LinkedList<Point3d> tmpl = new LinkedList<Point3d>();

				// spezial setting for the first point
				if (min_idx == 0)
					tmpl.add(pnt);
				else {
					tmpl.addAll(m_CtrlPoints.subList(0, min_idx));
					tmpl.add(pnt);
				}

				tmpl.addAll(m_CtrlPoints.subList(min_idx, m_CtrlPoints.size()));
				// The list is replaced by a new one, so references taken earlier through
				// getCtrlPoints() no longer track this model.
				m_CtrlPoints = (LinkedList<Point3d>) tmpl.clone();
			}
		} else if (m_CtrlPoints.isEmpty()
				|| m_CtrlPoints.getLast().distance(pnt) > SPLINE_CONTROL_POINTS_MINDIST) {
			m_CtrlPoints.add(pnt);
		}

		System.out.format("editControlPoint: added m_SplineCtrlPoints (%d, %d)\n", (int) pnt.x, (int) pnt.y);
		return true;
	}

	public LinkedList<Point> getCtrlPoints2D() 
	{
		LinkedList<Point> ret = new LinkedList<Point>();

		for (Point3d p : m_CtrlPoints) {
			ret.add(new Point((int) p.x, (int) p.y));
		}

		return ret;
	}

	/**
	 * Does not recalculate the coordinates or clear the caches; the caller must do that.
	 */
	public boolean removeControlPoint(int idx) {
		if( idx > -1 && idx < m_CtrlPoints.size() ) {
			m_CtrlPoints.remove(idx);
			return true;
		}
		return false;
		
	}
}
