package drabero;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/*
 * Chessboard detection
 */
public class ChessBoardDetector
{
	/**
	 * This is shared mutable state. The setters change the expected grid size for every detector
	 * instance.
	 */
	static int CB_POINT_COUNT_X = 8, CB_POINT_COUNT_Y = 17;
	private static final boolean m_Debug = false;
	
	public static void setXPointCount(int count)
	{
		CB_POINT_COUNT_X = count;
	}

	public static void setYPointCount(int count)
	{
		CB_POINT_COUNT_Y = count;
	}

	public static int getXPointCount()
	{
		return CB_POINT_COUNT_X;
	}

	public static int getYPointCount()
	{
		return CB_POINT_COUNT_Y;
	}

	private static int sign(double a)
	{
		return a < 0 ? -1 : a > 0 ? 1 : 0;
	}

	private static int sqr(int x)
	{
		return x * x;
	}

	private static int abs(int x)
	{
		return x >= 0 ? x : -x;
	}

	private int mean(int[] a)
	{
		int count = a.length;
		int sum = 0;
		for (int i = 0; i < count; i++)
			sum += a[i];

		// Integer division: the mean is truncated. count must not be zero.
		return sum / count;
	}

	private int stddev(int mean, int[] a)
	{
		int count = a.length;
		int sum = 0;
		for (int i = 0; i < count; i++)
			sum += sqr(a[i] - mean);

		return (int) Math.sqrt(sum / count);
	}

	private int sample(BufferedImage image, Point2d p)
	{
		// Rounding by +0.5 and a cast is correct only for non-negative coordinates. Negative
		// values are rejected as out of bounds anyway.
		int x = (int) (p.x + 0.5);
		int y = (int) (p.y + 0.5);

		if (x < 0 || x >= image.getWidth() || y < 0 || y >= image.getHeight())
			return -1;

		// Only the low byte of the ARGB value is used, which is the blue channel. This equals the
		// intensity only for grey images.
		return image.getRGB(x, y) & 0xff;
	}

	// check if line intersesting between 'from' and 'to' is real
	// image edge
	private boolean isEdge(BufferedImage image, Point2d from, Point2d to)
	{
		final int SAMPLE_COUNT = 100;

		// n1 and n2 are the normal vectors to v = to - from, scaled to a quarter of its length
		Vector2d v = new Vector2d(to);
		v.sub(from);
		Vector2d n1 = new Vector2d(v.y, -v.x);
		n1.scale(.25);
		Vector2d n2 = new Vector2d(-v.y, v.x);
		n2.scale(.25);

		// sample intensities on both sides of line
		int[] a1 = new int[SAMPLE_COUNT];
		int[] a2 = new int[SAMPLE_COUNT];
		for (int i = 0; i < SAMPLE_COUNT; i++)
		{
			Vector2d vd = new Vector2d(v);
			// Samples are spaced evenly over the middle third of the segment, from d = 1/3 to 2/3,
			// which keeps them away from both corner points.
			double d = 1.0 / 3 + 1.0 / 3 * i / (SAMPLE_COUNT - 1);
			vd.scale(d);

			Point2d p1 = new Point2d(from);
			p1.add(vd);
			p1.add(n1);
			Point2d p2 = new Point2d(from);
			p2.add(vd);
			p2.add(n2);

			// Any sample outside the image rejects the edge outright.
			a1[i] = sample(image, p1);
			if (a1[i] < 0)
				return false;
			a2[i] = sample(image, p2);
			if (a2[i] < 0)
				return false;
		}

		// now get mean and deviation of these two arrays
		int mean1 = mean(a1);
		int mean2 = mean(a2);
		int stddev1 = stddev(mean1, a1);
		int stddev2 = stddev(mean2, a2);
		// check t-value, and return true when significantly different
		return (abs(mean1 - mean2) > 3 * (stddev1 + stddev2));
	}

	private Point2d inlist(LinkedList<Point2d> list, Point2d a, double threshold)
	{

		for (Point2d p : list)
			if (p.distance(a) < threshold)
				return p;

		return null;
	}

	private Point2d nearest(LinkedList<Point2d> list, Point2d a)
	{
		Point2d ret = null;
		double min = Double.MAX_VALUE;

		for (Point2d p : list)
		{
			double d;
			if ((d = a.distance(p)) < min)
			{
				ret = p;
				min = d;
			}
		}

		return ret;
	}

	private double angle(LinkedList<Point2d> line1, LinkedList<Point2d> line2)
	{
		Vector2d v1 = new Vector2d(line1.get(1));
		v1.sub(line1.get(0));
		Vector2d v2 = new Vector2d(line2.get(1));
		v2.sub(line2.get(0));

		// This is the cosine of the angle between the two first segments, not the angle itself.
		return v1.dot(v2) / (v1.length() * v2.length());
	}

	private double angle2(LinkedList<Point2d> line1, LinkedList<Point2d> line2)
	{
		Vector2d v1 = new Vector2d(line1.get(1));
		v1.sub(line1.get(0));
		Vector2d v2 = new Vector2d(line2.get(1));
		v2.sub(line2.get(0));

		return v1.angle(v2);
	}

	private boolean side(LinkedList<Point2d> line1, LinkedList<Point2d> line2)
	{
		Vector2d v1 = new Vector2d(line1.get(1));
		v1.sub(line1.get(0));
		v1.angle(v1);

		return false;
	}

	private boolean xxx(LinkedList<Point2d> line1, LinkedList<Point2d> line2, double agle)
	{
		// The lines are compared by reference: both must start at the very same point object.
		if (line1.get(0) != line2.get(0))
			return false;

		double a = angle2(line1, line2);
		if (a > 0 && a < 3)
			return false;

		return true;
	}

	private double lineAngle(LinkedList<Point2d> line1, LinkedList<Point2d> line2)
	{
		// Returns -1 when the lines do not share their start point, so any test of the form "angle
		// > threshold" rejects such pairs.
		if (line1.get(0) != line2.get(0))
			return -1;

		return angle2(line1, line2);
	}

	private void trackline(int gap, BufferedImage image, LinkedList<Point2d> points, Point2d p,
		Vector2d dir, LinkedList<Point2d> line)
	{
		Point2d est = new Point2d(dir);
		est.add(p);
		Point2d nearest = nearest(points, est);

		// A candidate is accepted only if it lies within half a step of the predicted position. If
		// points is empty, nearest returns null and this line throws a NullPointerException.
		if (nearest.distance(est) > 0.5 * dir.length())
			nearest = null;

		if (nearest != null)
		{
			if (isEdge(image, p, nearest))
			{
				line.add(nearest);
				gap = 0;
			}
		}

		// The gap counter resets when an edge is confirmed. Tracking stops after one step with no
		// confirmed point. The step vector follows the last candidate found, so the line can bend
		// gradually.
		if (gap < 2)
		{
			if (nearest != null)
			{
				dir = new Vector2d(nearest);
				dir.sub(p);
			}
			Point2d p2 = new Point2d(p);
			p2.add(dir);
			trackline(gap + 1, image, points, p2, dir, line);
		}
	}

	// track a line from starting point p in direction dir
	@SuppressWarnings("unchecked")
	private LinkedList<Point2d> trackline(BufferedImage image, LinkedList<Point2d> points, Point2d p, Vector2d dir)
	{
		LinkedList<Point2d> line = new LinkedList<Point2d>();
		line.add(p);
		// Starting with gap 1 means the very first step must confirm an edge, or tracking ends
		// with just p in the line.
		trackline(1, image, points, p, dir, line);
		return line;
	}

	@SuppressWarnings("unchecked")
	private void removeOutliers(LinkedList<LinkedList<Point2d>> lineGroup1, LinkedList<LinkedList<Point2d>> lineGroup2)
	{
		LinkedList<Point2d> poolA = new LinkedList<Point2d>();
		for (LinkedList<Point2d> pointList : lineGroup1)
			for (Point2d point : pointList)
				poolA.add(point);

		LinkedList<Point2d> poolB = new LinkedList<Point2d>();
		for (LinkedList<Point2d> pointList : lineGroup2)
			for (Point2d point : pointList)
				poolB.add(point);

		LinkedList<Point2d> outliers = new LinkedList<Point2d>();
		// A point is an outlier if it lies on lines of only one of the two directions. Real grid
		// corners lie on lines of both.
		for (Point2d p : poolA)
			if (!poolB.contains(p))
				outliers.add(p);
		for (Point2d p : poolB)
			if (!poolA.contains(p))
				outliers.add(p);

		// remove outliers from line pool A
		restart1:
		while (true)
		{
			for (LinkedList<Point2d> line : lineGroup1)
				for (Point2d point : outliers)
				{
					// Removing a line from lineGroup1 while iterating over it would break the
					// iterator, so the scan restarts from the top after every removal. Outlier
					// removal is repeated for each remaining line.
					line.remove(point);
					// min. size of line must be 2
					if (line.size() < 2)
					{
						lineGroup1.remove(line);
						continue restart1;
					}
				}

			break;
		}

		// remove outliers from line pool B
		restart2:
		while (true)
		{
			for (LinkedList<Point2d> line : lineGroup2)
				for (Point2d point : outliers)
				{
					line.remove(point);
					// min. size of line must be 2
					if (line.size() < 2)
					{
						lineGroup2.remove(line);
						continue restart2;
					}
				}

			break;
		}
	}

	/**
	 * probe for lines emanating from point p
	 */
	@SuppressWarnings("unchecked")
	private void probeLines(Point2d p, BufferedImage image, LinkedList<Point2d> points, LinkedList<LinkedList<Point2d>> groupA)
	{
		// collect the other points with their distance to p
		LinkedList<AuxPoint> sortedLines = new LinkedList<AuxPoint>();
		for (Point2d p2 : points)
			if (p2 != p)
				sortedLines.add(new AuxPoint(p2, p.distance(p2)));

		// sort points by distance to p
		Collections.sort(sortedLines, new Comparator<Object>()
		{
			public int compare(Object obj1, Object obj2)
			{
				AuxPoint a1 = (AuxPoint) obj1;
				AuxPoint a2 = (AuxPoint) obj2;
				return sign(a1.dist - a2.dist);
			}
		});
		// only use 8 closest neighbours
		while (sortedLines.size() > 8)
			sortedLines.removeLast();

		int lineCount = 0;
		// stores lines that emanate from p
		LinkedList<LinkedList<Point2d>> lines = new LinkedList<LinkedList<Point2d>>();
		for (AuxPoint q1 : sortedLines)
		{
			lineCount++;
			Vector2d dir = new Vector2d(q1.point);
			dir.sub(p);

			LinkedList<Point2d> line = trackline(image, points, p, dir);
			if (line.size() > 1)
				lines.add(line);
		}

		// look if there is no real fault between two lines
		while (lines.size() >= 2)
		{
			LinkedList<Point2d> line1 = lines.removeFirst();
			for (LinkedList<Point2d> line2 : lines)
			{
				if (line1 == line2)
					continue;
				if (line1.size() < 3 || line2.size() < 3)
					continue;

				// Two lines share their first point p. An angle above about 172 degrees, or above
				// about 155 degrees with evenly spaced segments on both lines, means they continue
				// each other through p.
				if ((lineAngle(line1, line2) > 3)
					|| (lineAngle(line1, line2) > 2.7 && checkRatios(line1, 0.65, 1.35) && checkRatios(line2, 0.65,
						1.35)))
				{
					// combine lines
					LinkedList<Point2d> line3 = new LinkedList<Point2d>();
					// line1 is reversed and p is dropped from it, so line3 runs through p only
					// once, taken from line2.
					for (int i = line1.size() - 1; i > 0; i--)
						line3.add(line1.get(i));
					for (int i = 0; i < line2.size(); i++)
						line3.add(line2.get(i));
					// line must have a minimum length
					if (line3.size() < 5)
						continue;

					groupA.add(line3);
				}
			}
		}
	}

	/*
	 * check that no segment is longer than the given maximum
	 */
	private boolean checkMaxLength(LinkedList<Point2d> line, double maxRatio)
	{
		double maxLengthSqr = maxRatio * maxRatio;

		for (int i = 0; i < line.size() - 1; i++)
		{
			Vector2d t = new Vector2d(line.get(i + 1).x - line.get(i).x, line.get(i + 1).y - line.get(i).y);

			if (t.lengthSquared() > maxLengthSqr)
			{
				return false;
			}
		}

		return true;
	}

	/*
	 * check if segment ratios are about equal
	 */
	private boolean checkRatios(LinkedList<Point2d> line, double minRatio, double maxRatio)
	{
		double[] d = new double[line.size() - 1];

		for (int i = 0; i < line.size() - 1; i++)
		{
			Vector2d t = new Vector2d(line.get(i + 1).x - line.get(i).x, line.get(i + 1).y - line.get(i).y);
			d[i] = t.length();
		}

		for (int i = 0; i < d.length - 1; i++)
		{
			// A zero-length segment makes the ratio infinite or NaN. An infinite ratio fails the
			// test, but NaN passes it.
			double ratio = d[i + 1] / d[i];
			if (ratio < minRatio || ratio > maxRatio)
			{
				return false;
			}
		}

		return true;
	}

	/*
	 * combine line2 into line1 if there are 2 points in common
	 */
	private boolean combine(LinkedList<Point2d> line1, LinkedList<Point2d> line2)
	{
		int count = 0;

		for (Point2d p : line1)
			if (line2.contains(p))
				count++;

		if (count < 2)
			return false;

		for (Point2d p : line2)
			if (!line1.contains(p))
				line1.add(p);

		return true;
	}

	// position of the line's centroid across its main direction
	private double zerocross(LinkedList<Point2d> line)
	{
		Point2d p1 = line.getFirst();
		Point2d p2 = line.getLast();

		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;

		Point2d p0 = new Point2d();
		for (Point2d point : line)
			p0.add(point);

		if (line.size() > 0)
			p0.scale(1 / (double) line.size());

		if (Math.abs(dx) > Math.abs(dy))
			return p0.y;

		return p0.x;
	}

	/*
	 * sort a list of lines according their zero crossings
	 */
	private void sort(LinkedList<LinkedList<Point2d>> groupB)
	{
		Collections.sort(groupB, new Comparator<Object>()
		{
			public int compare(Object arg0, Object arg1)
			{
				@SuppressWarnings("unchecked") LinkedList<Point2d> a = (LinkedList<Point2d>) arg0;
				@SuppressWarnings("unchecked") LinkedList<Point2d> b = (LinkedList<Point2d>) arg1;
				// Lines are ordered by the centroid's coordinate across their main direction,
				// which is y for mostly horizontal lines and x otherwise.
				return sign(zerocross(a) - zerocross(b));
			}
		});
	}

	private LinkedList<Point2d> sort2(LinkedList<Point2d> a)
	{
		double x1 = Double.MAX_VALUE;
		double x2 = -Double.MAX_VALUE;
		double y1 = Double.MAX_VALUE;
		double y2 = -Double.MAX_VALUE;
		for (Point2d p : a)
		{
			x1 = Math.min(x1, p.x);
			x2 = Math.max(x2, p.x);
			y1 = Math.min(y1, p.y);
			y2 = Math.max(y2, p.y);
		}
		// sort in y
		if (Math.abs(y2 - y1) > Math.abs(x2 - x1))
			Collections.sort(a, new Comparator<Object>()
			{
				public int compare(Object obj1, Object obj2)
				{
					Point2d a1 = (Point2d) obj1;
					Point2d a2 = (Point2d) obj2;
					// The comparison uses Math.signum so that fractional differences do not
					// truncate to 0, as an int cast of the raw difference would.
					return (int) Math.signum(a1.y - a2.y);
				}
			});
		else
			Collections.sort(a, new Comparator<Object>()
			{
				public int compare(Object obj1, Object obj2)
				{
					Point2d a1 = (Point2d) obj1;
					Point2d a2 = (Point2d) obj2;
					return (int) Math.signum(a1.x - a2.x);
				}
			});

		return a;
	}

	/*
	 * remove lines that are more or less diagonal to the coordinate axes
	 */
	@SuppressWarnings("unchecked")
	private LinkedList<LinkedList<Point2d>> removeDiagonalLines(LinkedList<LinkedList<Point2d>> groupA)
	{
		LinkedList<LinkedList<Point2d>> remain = new LinkedList<LinkedList<Point2d>>();

		// define x-axis
		LinkedList<Point2d> line = new LinkedList<Point2d>();
		Point2d origin = new Point2d(0, 0);
		// any other point on line will do
		Point2d p = new Point2d(1, 0);
		line.add(origin);
		line.add(p);

		for (LinkedList<Point2d> line1 : groupA)
		{
			// After shifting by plus or minus 90 degrees, the result is the angle measured from
			// the y-axis. Lines are kept only if they lie roughly 0 to 32 degrees or 58 to 90
			// degrees from an axis.
			double angle = angle2(line1, line);
			if (angle > 0)
				angle -= 0.5 * Math.PI;
			else
				angle += 0.5 * Math.PI;
			if (Math.abs(angle) > 1.009797638653862 || Math.abs(angle) < 0.5609986881410345)
				remain.add(line1);
		}

		return remain;
	}

	// find chessboard in intersection point list
	@SuppressWarnings("unchecked")
	public LinkedList<Point2d>[] findChessBoard(BufferedImage image, LinkedList<Point2d> points)
	{
		LinkedList<LinkedList<Point2d>> groupA = new LinkedList<LinkedList<Point2d>>();

		// this loop finds the lines emanating from each point
		for (Point2d p : points)
			probeLines(p, image, points, groupA);

		if (groupA.isEmpty())
			return null;

		// remove all lines that are more or less diagonal to the coordinate axes
		groupA = removeDiagonalLines(groupA);

		if (groupA.isEmpty())
			return null;

		// this loop combines lines where two points are in common
		int combineCount = groupA.size() / 2 + 1;
		for (int i = 0; i < combineCount; i++)
		{
			// combine lines with at least two points in common
			LinkedList<LinkedList<Point2d>> lda = new LinkedList<LinkedList<Point2d>>();

			// removeFirst throws if merging has emptied groupA, but the list is never emptied
			// here, since the head is always put back.
			LinkedList<Point2d> line1 = groupA.removeFirst();
			for (LinkedList<Point2d> line : groupA)
				if (combine(line1, line))
					lda.add(line);

			// remove lines that have been combined
			for (LinkedList<Point2d> line : lda)
				groupA.remove(line);

			// put back the combined line
			groupA.add(line1);
		}

		// sort the points of each line along its main direction
		for (LinkedList<Point2d> line : groupA)
		{
			LinkedList<Point2d> line2 = new LinkedList<Point2d>();
			line2.add(new Point2d(0, 0));
			line2.add(new Point2d(1, 0));
			sort2(line);
		}

		// construct two groups of lines that are more or less perpendicular to each other
		LinkedList<LinkedList<Point2d>> lineGroup1 = new LinkedList<LinkedList<Point2d>>();
		LinkedList<LinkedList<Point2d>> lineGroup2 = new LinkedList<LinkedList<Point2d>>();
		for (LinkedList<Point2d> line : groupA)
		{
			// take first line
			if (lineGroup1.size() == 0 && lineGroup2.size() == 0)
			{
				lineGroup1.add(line);
				continue;
			}

			// if angle to first line is far from 90 degree, assign
			// line to group1 else to group2
			if (Math.abs(Math.PI / 2 - angle2(lineGroup1.get(0), line)) > Math.PI / 4)
				lineGroup1.add(line);
			else
				lineGroup2.add(line);
		}

		// all points not belonging to lines of both groups get removed
		// from lineGroup1 and lineGroup2
		// this will also remove outliers
		removeOutliers(lineGroup1, lineGroup2);

		// put lines in order - upper/left to lower/right
		sort(lineGroup2);
		sort(lineGroup1);

		// The board is accepted only when one group has exactly CB_POINT_COUNT_X lines and the
		// other CB_POINT_COUNT_Y. Any missing or extra line rejects the whole image.
		if (!((lineGroup2.size() == CB_POINT_COUNT_X && lineGroup1.size() == CB_POINT_COUNT_Y) || (lineGroup1.size() == CB_POINT_COUNT_X && lineGroup2
			.size() == CB_POINT_COUNT_Y)))
		{
			return null;
		}

		// the larger group is y-direction
		if (lineGroup2.size() > lineGroup1.size())
		{
			LinkedList<LinkedList<Point2d>> dummy = lineGroup2;
			lineGroup2 = lineGroup1;
			lineGroup1 = dummy;
		}

		// list of successfully mapped points
		LinkedList<Point2d> list1 = new LinkedList<Point2d>();
		// list of indices in x-,y-direction
		LinkedList<Point2d> list2 = new LinkedList<Point2d>();
		// construct array of index points that correspond to the coordinates
		// in list1
		for (int i = 0; i < points.size(); i++)
		{
			Point2d p = points.get(i);
			int nx = -1, ny = -1;
			for (LinkedList<Point2d> line : lineGroup2)
				if (line.contains(p))
				{
					nx = lineGroup2.indexOf(line);
					break;
				}
			for (LinkedList<Point2d> line : lineGroup1)
				if (line.contains(p))
				{
					ny = lineGroup1.indexOf(line);
					break;
				}
			if (nx >= 0 && ny >= 0)
			{
				list1.add(p);
				// The index pair is stored as a Point2d: x is the column number (nx) and y is the
				// row number (ny). list1 and list2 stay aligned entry for entry.
				list2.add(new Point2d(nx, ny));
			}
		}

		return new LinkedList[]{list1, list2};
	}

	public static Point2d getAccurateControlPoint(BufferedImage monoImage, Point2d p, int range)
	{
		double bestAngle = Double.MAX_VALUE;

		int px = (int) (p.x + 0.5);
		int py = (int) (p.y + 0.5);

		// search the neighbourhood for the position with the most regular corner
		for (int y = py - range; y < py + range; y++)
			for (int x = px - range; x < px + range; x++)
			{
				double[] profile = getEdgeProfile(monoImage, x, y);
				// find local maximas
				LinkedList<double[]> localMaximas = getLocalMaximas(profile, .3, 2);
				// there must be four local maximas
				if (localMaximas.size() == 4)
				{
					// opposite maximas must be 180 degree apart
					double phi1 = (localMaximas.get(2)[0] - localMaximas.get(0)[0]) * 3 - 180;
					double phi2 = (localMaximas.get(3)[0] - localMaximas.get(1)[0]) * 3 - 180;
					double angle = (Math.abs(phi1) + Math.abs(phi2)) / 2;
					if (angle < bestAngle)
					{
						bestAngle = angle;
						p.x = x;
						p.y = y;
					}
				}
			}

		return getSubPixelAccurateControlPoint(monoImage, p);
	}

	public static Point2d getSubPixelAccurateControlPoint(BufferedImage monoImage, Point2d p)
	{
		double bestAngle = Double.MAX_VALUE;

		double px = p.x;
		double py = p.y;

		// search the half-pixel neighbourhood for the position with the most regular corner
		for (int y = -1; y < 2; y++)
			for (int x = -1; x < 2; x++)
			{
				double[] profile = getEdgeProfile(monoImage, px + x*0.5, py + y*0.5);
				// find local maximas
				LinkedList<double[]> localMaximas = getLocalMaximas(profile, .3, 2);
				// there must be four local maximas
				if (localMaximas.size() == 4)
				{
					// opposite maximas must be 180 degree apart
					double phi1 = (localMaximas.get(2)[0] - localMaximas.get(0)[0]) * 3 - 180;
					double phi2 = (localMaximas.get(3)[0] - localMaximas.get(1)[0]) * 3 - 180;
					double angle = (Math.abs(phi1) + Math.abs(phi2)) / 2;
					if (angle < bestAngle)
					{
						bestAngle = angle;
						p.x = px + x*0.5;
						p.y = py + y*0.5;
					}
				}
			}

		return p;
	}

	public static boolean checkControlPoint(BufferedImage monoImage, int x, int y)
	{
		double[] profile = getEdgeProfile(monoImage, x, y);
		// find local maximas
		LinkedList<double[]> localMaximas = getLocalMaximas(profile, .3, 2);
		int count = localMaximas.size();

		double sum1 = 0;
		double sum2 = 0;

		// there must be four local maximas
		if (count == 4)
		{
			for (int i = 0; i < count; i++)
				if (localMaximas.get(i)[1] < .3)
					return false;

			// opposite maximas must be 180 degree apart
			double phi1 = 3 * (localMaximas.get(2)[0] - localMaximas.get(0)[0]) - 180;
			double phi2 = 3 * (localMaximas.get(3)[0] - localMaximas.get(1)[0]) - 180;
			double phi = (Math.abs(phi1) + Math.abs(phi2)) / 2;

			// now test if the pixel values on the two sides of the
			// segments differ sufficiently
			final int NEIGHBOURHOOD_SIZE = 7;
			final double MIN_BRIGHTNESS_DIFF_PERCENT = 0.5;
			// minimum variance required in local neighbourhood
			int EDGE_VARIANCE_THRESHOLD = 55;
			double MAX_THETA_DIFF = 35;

			// get local mean for NEIGHBOURHOOD_SIZE environment
			double mean = getAverageForNeighbourhood(monoImage, x, y, NEIGHBOURHOOD_SIZE);

			// reject regions with too little local variance
			double var = getVarianceForNeighbourhood(monoImage, x, y, mean, NEIGHBOURHOOD_SIZE);
			if (var < EDGE_VARIANCE_THRESHOLD)
				return false;

			// check if distance between maxima is sufficient
			if ((localMaximas.get(1)[0] - localMaximas.get(0)[0]) < 3
				|| (localMaximas.get(3)[0] - localMaximas.get(2)[0]) < 3)
				return false;

			// get intensity profile around the point
			double[] aprofile = getIntensityProfile(monoImage, x, y);

			// now analyze if the control point has a black-white gradient
			int S = 0, count2 = 0, start = (int) localMaximas.get(0)[0];
			int ISO_THETA_COUNT = 120;
			int max = 0, segment = 0;
			int[] diffMap = new int[4];
			for (int i = 0; i < ISO_THETA_COUNT; i++)
			{
				// the next maximum ends the current segment
				if (segment <= 2)
					max = (int) localMaximas.get(segment + 1)[0];

				if (segment <= 2 && start % ISO_THETA_COUNT >= max)
				{
					// A sector counts as bright (1) or dark (-1) only if |S| is at least half of
					// the samples in it. With 20 samples, |S| must be at least 10, meaning 15 or
					// more samples on the same side.
					if (Math.abs(S) >= MIN_BRIGHTNESS_DIFF_PERCENT * count2)
					{
						if (S > 0)
							diffMap[segment] = 1;
						else
							diffMap[segment] = -1;
					}
					else
						diffMap[segment] = 0;
					segment++;
					S = 0;
					count2 = 0;
				}

				if (aprofile[start % ISO_THETA_COUNT] - mean > 0)
					S++;
				else
					S--;
				count2++;
				start++;
			}

			// The last sector is closed after the loop, because no further maximum ends it.
			if (Math.abs(S) >= MIN_BRIGHTNESS_DIFF_PERCENT * count2)
			{
				if (S > 0)
					diffMap[segment] = 1;
				else
					diffMap[segment] = -1;
			}
			else
				diffMap[segment] = 0;

			// A chessboard corner must alternate bright and dark around the circle, in either
			// phase, and its opposite edges must be within 35 degrees of collinear on average.
			if (phi < MAX_THETA_DIFF && ((diffMap[0] == 1 && diffMap[1] == -1 && diffMap[2] == 1 && diffMap[3] == -1)
				|| (diffMap[0] == -1 && diffMap[1] == 1 && diffMap[2] == -1 && diffMap[3] == 1)))
				return true;
		}
		return false;
	}

	// the minimum separation between peaks
	static final int CB_PEAK_SEPARATION = 3;

	// local radial window size
	static final int CB_RADIAL_STEP_CNT = 5;

	// the radius, around (u,v), for the search to be performed
	static final int CB_RADIUS = 10;

	// minimum variance required in local neighbourhood
	static final int CB_VARIANCE_THRESHOLD = 55;

	//	 for checking for black-white gradient
	static final double CB_INTENSITY_MARK_RATIO = 0.5;

	// for testing the angle threshold
	static final double CB_THETA_DIFF_THRESHOLD = 35.0;

	static final int CB_WINDOW_WIDTH = 7;

	// the radial step size increment in radial pixel units
	static final double CB_RADIAL_INC = .2;

	static final int CB_DELTA_ANGLE = 3;

	static final double CB_MIN_NORMALIZED_PEAK_VALUE = 0.3;

	// minimum and maximum a point's local mean must lie within to be seriously considered as
	// a control point
	static final int CB_MIN_POINT_LOCAL_MEAN = 20;
	static final int CB_MAX_POINT_LOCAL_MEAN = 180;

	// number of angles in wheel
	static final int CB_ANGLE_COUNT = 120;

	// angle between two neighbouring sticks of the wheel (2 * PI / CB_ANGLE_COUNT)
	static final double CB_THETA_INC = 0.05235987755982988;

	// edge strength profile around (xi, yi), normalized to its maximum
	private static double[] getEdgeProfile(BufferedImage monoImage, double xi, double yi)
	{
		double[] theta = new double[CB_ANGLE_COUNT];

		for (int j = 0; j < CB_ANGLE_COUNT; j++)
			for (int m = 1; m <= CB_RADIAL_STEP_CNT; m++)
			{
				// the radial distance to be sampled
				double r = m * CB_RADIAL_INC * CB_RADIUS;
				// Each radial step overwrites theta[j], so only the outermost sample counts: m = 5
				// gives r = 5 * 0.2 * 10 = 10 pixels.
				theta[j] = getEdgeValueForPixel(monoImage, xi + r * Math.cos(j * CB_THETA_INC), yi
					+ r * Math.sin(j * CB_THETA_INC));
			}

		// normalize profile
		double max = -1;

		for (int i = 0; i < theta.length; i++)
			if (theta[i] > max)
				max = theta[i];

		// If every sample is 0, max is 0 and the profile becomes NaN, so no maxima pass the
		// threshold. A negative max flips the signs of the whole profile.
		for (int i = 0; i < theta.length; i++)
			theta[i] /= max;

		return theta;
	}

	// calculates the intensity variance for at the neighbourhood given by the
	// user
	// NOTE: testing is done on mono images!

	private static double getVarianceForNeighbourhood(BufferedImage image, int u, int v, double mean, int winWidth)
	{
		double var = 0;
		// accumulated as integer, each squared difference is truncated
		int var2 = 0;
		int count = 0;
		double d;

		for (int j = v - winWidth; j < v + winWidth; j++)
			for (int i = u - winWidth; i < u + winWidth; i++)
			{
				d = getPixelValueInt(image, i, j) - mean;
				var2 += d * d;
				count++;
			}

		var = (double) var2 / (count - 1);
		return var;
	}

	// gets the isophotal intensity profile for a pixel at (x,y) in the images
	private static double[] getIntensityProfile(BufferedImage monoImage, int x, int y)
	{
		// re-initialize the theta array
		double[] theta = new double[CB_ANGLE_COUNT];

		// sample along the circumference around pixel(x,y);
		for (int j = 0; j < CB_ANGLE_COUNT; j++)
			for (int m = 1; m <= CB_RADIAL_STEP_CNT; m++)
			{
				// get the radial distance to be sampled
				double r = m * CB_RADIAL_INC * CB_RADIUS;
				// sample at radial distance R and add its value to the wheel
				// at the nearest theta
				theta[j] = getInterpolatedPixel2(monoImage, (x + r * Math.cos(j * CB_THETA_INC)),
					(y + r * Math.sin(j * CB_THETA_INC)));
			}

		return theta;
	}

	// get local mean for a neighbourhood

	private static double getAverageForNeighbourhood(BufferedImage monoImage, int u, int v, int winWidth)
	{
		double value = 0;
		long sum = 0;
		int count = 0;
		int cur = 0;

		for (int j = v - winWidth; j < v + winWidth; j++)
			for (int i = u - winWidth; i < u + winWidth; i++)
			{
				cur = getPixelValueInt(monoImage, i, j);

				// NOTE: -1 is returned only when the point is out of the image
				if (cur >= 0)
				{
					sum += cur;
					count++;
				}
			}

		// Only in-image pixels are counted. If the whole window lies outside the image, count is 0
		// and the result is NaN, which becomes 0 after the int cast.
		value = sum / (double) count;

		// round
		value += .5;
		// Rounds to the nearest integer, but the return type stays double.
		return (int) value;
	}

	private static LinkedList<double[]> getLocalMaximas(double[] data, double minMaxValue, int maxIndexDistance)
	{
		LinkedList<double[]> maxima = new LinkedList<double[]>();

		int n = 0;
		// 1 while ascending, -1 while descending
		int slope = 0;
		// number of equal successive elements
		int plateau = 0;
		int startIdx = 0;

		double min = Double.MAX_VALUE;
		
		// determine the minimum in data[]
		for (int i=0; i<data.length; i++)
		{
			if (data[i]<min)
			{
				min = data[i];
				startIdx = i;
			}
		}
		
		// find the local maxima, starting at the minimum and wrapping around
		for (int i=startIdx; i<startIdx+data.length; i++)
		{
			// The scan starts at the global minimum so that a peak spanning the wrap from the last
			// index to index 0 is still seen as one ascent followed by one descent.
			int index = i%data.length;
			int next = (i+1)%data.length;

			if (data[index] < data[next])
			{
				slope = 1;
				plateau = 0;
			}
			else if (data[index] > data[next])
			{
				// the current point is a local maxima if the previous state
				// was up
				if (slope > 0)
				{
					// take the middle of a plateau and correct for negative index
					int dy = index - (int) (plateau / 2. + .5);
					dy = dy < 0 ? data.length + dy : dy;
					// adjust for index > length
					dy = dy > data.length - 1 ? dy % data.length : dy;

					// filter out every point having a value less than threshold
					if (data[dy] >= minMaxValue)
					{
						double[] tmp = new double[2];
						tmp[0] = dy;
						tmp[1] = data[dy];
						maxima.add(tmp);
						n = n + 1;
					}
				}

				slope = -1;
				plateau = 0;
			}
			else
			{
				// increment number of same elements
				plateau++;
			}
		}

		// The maxima are sorted by angle index, not by strength. Callers depend on this order to
		// pair get(0) with get(2) and get(1) with get(3) as opposite edges.
		Collections.sort(maxima, new Comparator<double[]>()
		{
			public int compare(double[] a, double[] b)
			{
				// Indices are whole numbers, so the int cast of the difference is exact here.
				return (int) (a[0] - b[0]);
			}
		});
		
		return maxima;
	}

	// nearest neighbour lookup
	private static double getInterpolatedPixel(BufferedImage monoImage, double xi, double yi)
	{
		return getPixelValue(monoImage, (int) Math.rint(xi), (int) Math.rint(yi));
	}

	private static double getInterpolatedPixel2(BufferedImage monoImage, double xi, double yi)
	{
		//	Calculate integer coordinates of encompassing square
		int x1 = (int) Math.floor(xi);
		int y1 = (int) Math.floor(yi);
		double a = xi - x1;
		double b = yi - y1;

		//	Pick out the pixels p1 ... p4
		int width = monoImage.getWidth();
		int height = monoImage.getHeight();

		// pick out 2x2 neighbour matrix for pixel xi, yi
		byte[] data = ((DataBufferByte) monoImage.getRaster().getDataBuffer()).getData();

		double p1 = getPixelValue(data, width, height, x1, y1);
		double p2 = getPixelValue(data, width, height, x1 + 1, y1);
		double p3 = getPixelValue(data, width, height, x1, y1 + 1);
		double p4 = getPixelValue(data, width, height, x1 + 1, y1 + 1);

		//	Return if not all valid
		if (p1 < 0 || p2 < 0 || p3 < 0 || p4 < 0)
			return -1;

		//	Bilinear equations
		return p1 + a * (p2 - p1) + b * ((p3 + a * (p4 - p3)) - (p1 + a * (p2 - p1)));
	}

	private static int getPixelValueInt(BufferedImage monoImage, int u, int v)
	{
		if (u >= monoImage.getWidth() || v >= monoImage.getHeight() || u < 0 || v < 0)
			return -1;

		byte[] data = getArray8(monoImage);
		// make unsigned byte
		return (0xFF & data[v * monoImage.getWidth() + u]);
	}

	// sum of the absolute Sobel gradients in x and y direction
	private static double getEdgeValueForPixel(BufferedImage monoImage, double px, double py)
	{
		// Exact comparison on double coordinates: only points lying precisely on the border rows
		// or columns return 0. Points off the grid fall through, and getInterpolatedPixel2 then
		// returns -1 for them, which enters the sums as a value.
		if (px == 0 || py == 0 || px == monoImage.getWidth() - 1 || py == monoImage.getHeight() - 1)
			return 0;

		double gx = 0;
		gx += 1 * getInterpolatedPixel2(monoImage, px - 1, py - 1);
		gx += 2 * getInterpolatedPixel2(monoImage, px - 1, py);
		gx += 1 * getInterpolatedPixel2(monoImage, px - 1, py + 1);
		gx += -1 * getInterpolatedPixel2(monoImage, px + 1, py - 1);
		gx += -2 * getInterpolatedPixel2(monoImage, px + 1, py);
		gx += -1 * getInterpolatedPixel2(monoImage, px + 1, py + 1);

		double gy = 0;
		gy += -1 * getInterpolatedPixel2(monoImage, px - 1, py - 1);
		gy += -2 * getInterpolatedPixel2(monoImage, px, py - 1);
		gy += -1 * getInterpolatedPixel2(monoImage, px + 1, py - 1);
		gy += 1 * getInterpolatedPixel2(monoImage, px - 1, py + 1);
		gy += 2 * getInterpolatedPixel2(monoImage, px, py + 1);
		gy += 1 * getInterpolatedPixel2(monoImage, px + 1, py + 1);

		return Math.abs(gx) + Math.abs(gy);
	}

	private static double getPixelValue(BufferedImage monoImage, int u, int v)
	{
		if (u >= monoImage.getWidth() || v >= monoImage.getHeight() || u < 0 || v < 0)
			return -1;

		byte[] data = getArray8(monoImage);
		// make unsigned byte

		return (0xFF & data[v * monoImage.getWidth() + u]);
	}

	private static double getPixelValue(byte[] data, int width, int height, int u, int v)
	{
		if (u >= width || v >= height || u < 0 || v < 0)
			return -1;

		// make unsigned byte
		return 0xFF & data[v * width + u];
	}

	private static byte[] getArray8(java.awt.image.DataBuffer data)
	{
		byte[] bytearray = null;

		int type = data.getDataType();
		switch (type)
		{
			case DataBuffer.TYPE_BYTE:
				// For buffer types other than TYPE_BYTE this returns null, and the caller then
				// throws on access.
				bytearray = ((DataBufferByte) data).getData();
				break;
		}

		return (bytearray);
	}

	private static byte[] getArray8(BufferedImage image)
	{
		return (getArray8(image.getRaster().getDataBuffer()));
	}
}
