/*
 * Turns a 16-bit grayscale image, passed as a row-major short array of width*height values, into
 * an ordered list of curve points, and then reshapes such lists. The fitting methods pick pixels
 * by threshold and keep a bounded random sample of them. They solve a least-squares polynomial
 * y(x) in coordinates scaled to 0..1 and evaluate it at every column, which gives points sorted by
 * x. Several list helpers find the smallest-y point with getIndexMinY and treat the points before
 * and after it as two sides when trimming, merging, filtering, thinning and smoothing. A second
 * group clips and extends control-point polylines against a rectangle, using line intersection and
 * extrapolation. The only shared state is the two static debug flags, which switch on console
 * traces, marker pixels and a preview window.
 */
package torrotor.panoramic;

import Jama.Matrix;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import ralradex.tools.RxDebug;

import sellemex.tools.ImageTools;
import sellemex.tools.KMeans;

public class PanoramicFit {
	
	/**
	 * When true, methods print traces, and the two curve fitters write marker values into the
	 * pixel array they fit, which changes image data.
	 */
	private static boolean Debug = false;
    /**
     * When true, both curve fitters open a Swing window after the fit that shows the pixel array,
     * markers included.
     */
    private static boolean DebugImage = false;

    /**
     * Runs only the clipping and extension test; test() is not called from here.
     */
    public static void main(String[] args) {
    	testCutControlPoints();
    }

    /**
     * Builds two groups of four close points and thins them with sparseOut; the result is
     * discarded.
     */
    public static void test() {
        LinkedList<Point> list = new LinkedList<Point>();
        list.add(new Point(1,1));
        list.add(new Point(1,2));
        list.add(new Point(2,1));
        list.add(new Point(2,2));
        list.add(new Point(40,40));
        list.add(new Point(40,50));
        list.add(new Point(50,40));
        list.add(new Point(50,50));
        // With minDistance 32 the squared limit is 2*32*32 = 2048. getIndexMinY returns 1 because
        // two points share y = 1, and sparseOut keeps (1,1), (2,2), (40,40) and (50,50).
        sparseOut(list, 32);
    }    
    
    /**
     * Prints clipping results for hand-built polylines against rectangles, then extends a
     * six-point polyline to the borders of a 401 by 401 box; results are only printed, not
     * checked.
     */
    public static void testCutControlPoints() {
        LinkedList<Point> controlPoints = new LinkedList<Point>();

        System.out.println("testCutControlPoints - 1");
        controlPoints.clear();
        controlPoints.add(new Point(-3,2));
        controlPoints.add(new Point(13,2));
        // The segment (-3,2)-(13,2) crosses x = 0 and x = 10 of the 10 by 10 box, so the printed
        // list is (0,2) and (10,2); neither endpoint is inside.
        LinkedList<Point>  controlPointsCut = cutControlPoints(controlPoints, new Rectangle(0, 0, 10, 10));
        System.out.println(controlPointsCut.toString() + "\n");
        // Against the 5 by 5 box the same segment gives (0,2) and (5,2).
        controlPointsCut = cutControlPoints(controlPoints, new Rectangle(0, 0, 5, 5));
        System.out.println(controlPointsCut.toString() + "\n");

        System.out.println("testCutControlPoints - 2");
        controlPoints.clear();
        controlPoints.add(new Point(5,-1));
        controlPoints.add(new Point(5,12));
        controlPointsCut = cutControlPoints(controlPoints, new Rectangle(0, 0, 10, 10));
        System.out.println(controlPointsCut.toString() + "\n");

        System.out.println("testCutControlPoints - 3");
        controlPoints.clear();
        controlPoints.add(new Point(2,-1));
        controlPoints.add(new Point(11,+4));
        controlPointsCut = cutControlPoints(controlPoints, new Rectangle(0, 0, 10, 10));
        System.out.println(controlPointsCut.toString() + "\n");

        System.out.println("testCutControlPoints - 4");
        controlPoints.clear();
        controlPoints.add(new Point(1,5));
        controlPoints.add(new Point(7,12));
        controlPointsCut = cutControlPoints(controlPoints, new Rectangle(0, 0, 10, 10));
        System.out.println(controlPointsCut.toString() + "\n");

        System.out.println("testCutControlPoints - 5");
        controlPoints.clear();
        Point cp1 = new Point(2,2);
        Point cp2 = new Point(4,4);
        // The line through (2,2) and (4,4) has slope 1 and offset 0, so y = 6 gives x = 6; cp3 to
        // cp6 lie on the diagonal at 6, 8, 10 and 12.
        Point cp3 = new Point((int)extrapolateX(cp1.x, cp1.y, cp2.x, cp2.y, 6), 6);
        Point cp4 = new Point((int)extrapolateX(cp1.x, cp1.y, cp2.x, cp2.y, 8), 8);
        Point cp5 = new Point((int)extrapolateX(cp1.x, cp1.y, cp2.x, cp2.y, 10), 10);
        Point cp6 = new Point((int)extrapolateX(cp1.x, cp1.y, cp2.x, cp2.y, 12), 12);
        controlPoints.add(cp1);
        controlPoints.add(cp2);
        controlPoints.add(cp3);
        controlPoints.add(cp4);
        controlPoints.add(cp5);
        controlPoints.add(cp6);
        controlPointsCut = cutControlPoints(controlPoints, new Rectangle(0, 0, 4, 4));
        System.out.println(controlPointsCut.toString() + "\n");
        cp3 = new Point((int)extrapolateX(cp1.x, cp1.y, cp2.x, cp2.y, 6), 6);
        System.out.println(cp3.toString() + "\n");
        cp4 = new Point(cp4.x, (int)extrapolateY(cp1.x, cp1.y, cp2.x, cp2.y, cp4.x));
        System.out.println(cp4.toString() + "\n");
        controlPointsCut = cutControlPoints(controlPoints, new Rectangle(0, 0, 6, 6));
        System.out.println(controlPointsCut.toString() + "\n");

        System.out.println("testCutControlPoints - 7");
        controlPoints.clear();
        controlPoints.add(new Point(48,210));
        controlPoints.add(new Point(95,104));
        controlPoints.add(new Point(189,68));
        controlPoints.add(new Point(274,107));
        controlPoints.add(new Point(320,211));
        controlPoints.add(new Point(358,339));
        System.out.println(controlPoints.toString() + "\n");
        // The last pair (320,211)-(358,339) has positive slope and meets y = 400 at x = 24071/64,
        // about 376.1, so (376,400) is among the points added before the list is sorted by x.
        LinkedList<Point> controlPointsEx = extendControlPoints(controlPoints, new Rectangle(0, 0, 401, 401));
        System.out.println(controlPointsEx.toString() + "\n");
    }
       
	/**
	 * Collects pixels whose value lies strictly between range[0] and range[1]; range needs at
	 * least two entries. The scan goes row by row, so points come out ordered by y and then by x.
	 */
	public static LinkedList<Point> getOccurences(short[] ip, int width, int height, int[] range) {
		LinkedList<Point> occu = new LinkedList<Point>(); 
    	for (int i = 0; i < height; i++) {
    		 for (int j = 0; j < width; j++) {      
    		    if (ip[j + width * i] > range[0] && ip[j + width * i] < range[1]) {
    		    	occu.add(new Point(j, i));
    		    }
    		 }
    	}
    	
		return occu;		
	}
	
	/**
	 * Counts values strictly above t, with the same row-major indexing as getOccurences; a zero
	 * width or height gives 0.
	 */
	public static int calcOccurences(short[] ip, int width, int height, int t) {
		int occu = 0; 
    	for (int i = 0; i < height; i++) {
    		 for (int j = 0; j < width; j++) {      
    		    if (ip[j + width * i] > t) {
    		    	occu++;
    		    }
    		 }
    	}
		return occu;		
	}
	
	/**
	 * Fits y = c0 + c1*x + ... + c(deg-1)*x^(deg-1), so deg is the number of coefficients, not the
	 * power. Only pixels strictly above t take part. Returns at most one point per column, sorted
	 * by x, or an empty list when no pixel passes.
	 */
	public static LinkedList<Point> generateCurve(short[] ip, int width, int height, int t, int deg)	{
		System.out.println("PanoramicFit::generateCurve t=" + t);

		// At most 3000 rows take part in the fit, and never more rows than the image has pixels.
		int samples = 3000;

		if(samples > (width * height)){
			samples = width * height;
		}
		
		// Row r of A holds 1, x, x^2, ... for the r-th sampled pixel, and Y holds its scaled y.
		// Rows that stay unfilled remain zero and add nothing to At*A or At*Y.
		Matrix A = new Matrix(samples, deg);
		Matrix Y = new Matrix(samples, 1);

		Random randomGenerator = new Random();

		// collect sample points for curve fit

		int count = 0;
		ArrayList<Point> list = new ArrayList<Point>();
		Point min = new Point(width, height);
		Point max = new Point(0, 0);

		System.out.println("Scanning for samples");

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				if (ip[j + width * i] > t) {	
					// 0 <= x <=1.0 ; 0 <= y <= 1.0 
					double x = (double)j/(double)width;
					// Because x stays below 1, each power x^k stays at or below 1, which keeps the
					// columns of A on a similar scale.
					double y = (double)i/(double)height;
					// The first samples hits fill rows in scan order; list keeps the matching
					// pixel position for each row.
					if (count < samples) {
						double d = 1.0;
						for(int k=0; k < deg; k++) {
							A.set(count, k, d);
							d *= x;
						}
						Y.set(count, 0, y);
						list.add(new Point(j, i));
					} else {
						// Reservoir step: the hit that makes count+1 draws a slot in 0..count and
						// replaces it only if the slot is below samples, so after the scan every
						// hit has the same chance, samples/count, of being in A.
						int q = randomGenerator.nextInt(count + 1);
						if (q < samples) {
							double d = 1.0;
							for(int k=0; k < deg; k++){
								A.set(q, k, d);
								d *= x;
							}
							Y.set(q, 0, y);
							list.set(q, new Point(j, i));
						}
						// will have probability q/(i+1) = n/(i+1) (below n+1)
					}
					count++;
				}
			}
		}
		
		System.out.println("Scanning for samples - done");

		if (Debug) {
			System.out.println("Occurencies: " + count);
			System.out.println("CurveFit BOX: (" + min.x + "," + min.y	+ ")-" + "(" + max.x + "," + max.y + ")");
		}

		// An empty image or a threshold above every pixel leaves A all zero, whose At*A cannot be
		// inverted, so an empty curve is returned first.
		if (count == 0) {
			System.out.println("-------> PanoramicFit::generateCurve - WRONG THRESHOLD, NO POINTS FOUND!!! <--------");
			return new LinkedList<Point>();
		}

		System.out.println("Solving equation");

		// solve equation:  x = inv(At*A)*At*y
		Matrix At = A.transpose();
		// The normal equations give the least-squares coefficients c0..c(deg-1). At*A is deg by
		// deg and can only be inverted when the sample holds at least deg distinct x values.
		Matrix x = At.times(A).inverse().times(At).times(Y);

		System.out.println("Solving equation - done");

		LinkedList<Point> curve = new LinkedList<Point>();
		
		// display where samples are: 
		for(int i=0; i<list.size(); i++) {
			Point p = list.get(i);
			if (Debug) ip[p.x + width*p.y] = 2000;
		}

		if (Debug) System.out.print("Curve Fit Begin:\n");
		// Evaluates the polynomial at each column's scaled x. For deg 3 with coefficients 0.5, -1
		// and 1 at half the width, y = 0.5 - 0.5 + 0.25 = 0.25, so yy is a quarter of the height.
		for (int i=0; i<width; i++)
		{
			double y = 0.0;
			double d = 1.0;
			double xx = (double)i/(double)width;
			for(int k=0; k<deg; k++) {
				y += d*x.get(k,0);
				d *= xx;
			}
			// The cast truncates toward zero, so a scaled value between -1 and 0 still maps to row
			// 0.
			int yy = (int)(y*height);

			if (Debug){
				if(yy >= 0	&&	yy < height)
					ip[i + width * yy] = 1000;
			}
			if (Debug) System.out.print("(" + i + "," + yy + ") ");

			// Columns whose fitted row falls outside the image are dropped, so the curve can have
			// fewer than width points, with gaps at the sides.
			if(yy >= 0	&&	yy < height) {
				curve.add(new Point(i, yy));
				if (Debug) {
					ip[i + width * yy] = 4095;
				}
			}

		    if(i+1 > width &&  i+1 < i + 2)
		         i = width - 1;
		}
		
		if (DebugImage) {
			System.out.print("Curve Fit End:\n");

			java.awt.image.BufferedImage bufIm = ImageTools.scale16to8(ImageTools.createGrayscaleImage16(width,height, ip));
			javax.swing.JFrame jFrame = new javax.swing.JFrame();
			jFrame.getContentPane().setLayout(new java.awt.FlowLayout());
			jFrame.getContentPane().add(new javax.swing.JLabel("PanoramicCurve Fit debug"));
			jFrame.getContentPane().add(new javax.swing.JLabel(new javax.swing.ImageIcon(bufIm)));
			jFrame.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			jFrame.setSize(bufIm.getWidth() + 10, bufIm.getHeight() + 50);
			jFrame.setLocation(200, 200);
			jFrame.setBackground(java.awt.Color.WHITE);
			jFrame.setVisible(true);
		}


		// order points by x
		
		PanoramicFit.sortByX(curve);
 
		System.out.println("generateCurve - end");

		return curve;
	}
	
	/**
	 * Does the same fit as generateCurve, but on the array returned by ImageTools.maxFiltering,
	 * and takes candidates from getOccurences, so t is a two-element exclusive range rather than a
	 * single threshold.
	 */
	public static LinkedList<Point> generateCurve2(short[] ip, int width, int height, int[]t, int deg)	{
		System.out.println("PanoramicFit::generateCurve2 t=" + t);
		
		short[] ip_max = ImageTools.maxFiltering(ip, 10, width, height);
		
		// From here on ip names the filtered array; the Debug markers below are written into it.
		ip = ip_max;
		
		// At most 8192 rows take part in the fit, again capped by the pixel count.
		int samples = 8192;
		
		// degree 5 unless a degree between 2 and 4 is requested
		if(!(deg > 1 && deg < 5)) {
			// Since deg counts coefficients, the default 5 fits a quartic, and the accepted range
			// 2..4 spans a straight line up to a cubic.
			deg = 5;
		}
		System.out.println("generateCurve degree " + deg);

		if(samples > (width * height)){
			samples = width * height;
		}
		
		Matrix A = new Matrix(samples, deg);
		Matrix Y = new Matrix(samples, 1);

		Random randomGenerator = new Random();

		// collect sample points for curve fit

		int count = 0;
		ArrayList<Point> list = new ArrayList<Point>();
		Point min = new Point(width, height);
		Point max = new Point(0, 0);

		System.out.println("Scanning for samples");

		short[] ip2 = new short[width*height];
		
		// Candidates are pixels strictly inside (t[0], t[1]). sortByX is stable, so within a
		// column the points stay in row order.
		LinkedList<Point> pnts = getOccurences(ip, width, height, t);
		sortByX(pnts);
		for(Point p : pnts) {				
			int j = p.x; 
			int i = p.y;
			
			// 0 <= x <=1.0 ; 0 <= y <= 1.0 
			double x = (double)j/(double)width;
			double y = (double)i/(double)height;
			if (count < samples) {
				double d = 1.0;
				for(int k=0; k < deg; k++) {
					A.set(count, k, d);
					d *= x;
				}
				Y.set(count, 0, y);
				list.add(new Point(j, i));
			} else {
				// As in generateCurve, once the reservoir is full a hit replaces a random slot
				// with probability samples/(count+1), so every hit has an equal chance.
				int q = randomGenerator.nextInt(count + 1);
				if (q < samples) {
					double d = 1.0;
					for(int k=0; k < deg; k++){
						A.set(q, k, d);
						d *= x;
					}
					Y.set(q, 0, y);
				}
			}
			count++;
					
			// The bounding box is only reported in Debug output.
			if (p.x < min.x)   min.x = p.x; 
			if (p.y < min.y)   min.y = p.y; 
			if (p.x > max.x)   max.x = p.x; 
			if (p.y > max.y)   max.y = p.y; 

		}
		
		if (Debug) {
			System.out.println("Occurencies: " + count);
			System.out.println("CurveFit BOX: (" + min.x + "," + min.y	+ ")-" + "(" + max.x + "," + max.y + ")");
		}

		if (count == 0) {
			System.out.println("-------> PanoramicFit::generateCurve - WRONG THRESHOLD, NO POINTS FOUND!!! <--------");
			return new LinkedList<Point>();
		}
		
		// extend set with end point rows (s rows for each end)
		double mind = 1.0;
		double maxd = 0.0;
		for(int p = 0; p < samples; p++) {
			if (A.get(p, 1) < mind)	mind = A.get(p, 1);
			if (A.get(p, 1) > maxd)	maxd = A.get(p, 1);
		}
		
		final int s = 0;
		for(int p = 0; p < s; p++) {
			double d = 1.0;
			for(int k=0; k < deg; k++) {
				A.set(p, k, d);
				d *= mind;
			}
			Y.set(p, 0, 1.0);

			d = 1.0;
			for(int k=0; k < deg; k++) {
				A.set(s + p, k, d);
				d *= maxd;
			}
			Y.set(s + p, 0, 1.0);
		}

		System.out.println("Solving equation");

		// solve equation:  x = inv(At*A)*At*y
		Matrix At = A.transpose();
		// Same normal-equation solve as in generateCurve; it needs at least deg distinct sample x
		// values.
		Matrix x = At.times(A).inverse().times(At).times(Y);

		System.out.println("Solving equation - done");

		LinkedList<Point> curve = new LinkedList<Point>();
		
		// display where samples are: 
		for(int i=0; i<list.size(); i++) {
			Point p = list.get(i);
			if (Debug) ip[p.x + width*p.y] = 4095;
		}

		if (Debug) System.out.print("Curve Fit Begin:\n");
		int step = 1;	
		for (int i=0; i<width; i+=step)
		{
			double y = 0.0;
			double d = 1.0;
			double xx = (double)i/(double)width;
			for(int k=0; k<deg; k++) {
				y += d*x.get(k,0);
				d *= xx;
			}
			int yy = (int)(y*height);

			// Only rows inside the image become curve points, and columns are visited in order, so
			// the result is already ordered by x.
			if(yy >= 0 && yy < height) {
				if (Debug) ip[i + width * yy] = 2500;
				curve.add(new Point(i, yy));
			}

		}
		
		if (DebugImage) {
			System.out.print("Curve Fit End:\n");

			java.awt.image.BufferedImage bufIm = ImageTools.scale16to8(ImageTools.createGrayscaleImage16(width,height, ip));
			javax.swing.JFrame jFrame = new javax.swing.JFrame();
			jFrame.getContentPane().setLayout(new java.awt.FlowLayout());
			jFrame.getContentPane().add(new javax.swing.JLabel("PanoramicCurve Fit debug"));
			jFrame.getContentPane().add(new javax.swing.JLabel(new javax.swing.ImageIcon(bufIm)));
			jFrame.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			jFrame.setSize(bufIm.getWidth() + 10, bufIm.getHeight() + 50);
			jFrame.setLocation(200, 200);
			jFrame.setBackground(java.awt.Color.WHITE);
			jFrame.setVisible(true);
		}
		

		// order points by x
		
		PanoramicFit.sortByX(curve);
 
		System.out.println("generateCurve - end");
		return curve;
	}
	
	/**
	 * Trims a curve to its first rise, fall and rise stretch. Three scans share refPoint: the
	 * first stops at the first drop in y, the second at the next rise, and the third at the next
	 * drop; each records the last index it reached.
	 */
	public static LinkedList<Point> cutBoundaries(LinkedList<Point> curve) {
		
		System.out.println("cutBoundaries");	
		LinkedList<Point> curveCut = new LinkedList<Point>();

		if (curve.isEmpty())  return curveCut;

		Point lastPoint = new Point(0, 0);
		Point minPoint = new Point(0, 0);
		
		int leftIdx = 0;
		int trenchIdx = 0;
		int rightSlopeLimitIdx = 0;
		int riseToMaxIdx = 0;
		int restoreToLowIdx = 0; 

		// left limit: last point before y starts to decrease
		Point refPoint = (Point) curve.getFirst().clone(); 	
		for(int i = 0; i < curve.size(); i++) {
			Point p = curve.get(i);
			if(p.y < refPoint.y) {
				break;
			}
			refPoint = (Point) p.clone(); 
			leftIdx = i;
		}

		// middle: last point before y starts to increase again
		int midIdx = leftIdx;
		for(int i = leftIdx; i < curve.size(); i++) {
			Point p = curve.get(i);
			if(p.y > refPoint.y) {
				break;
			}
			refPoint = (Point) p.clone(); 
			midIdx = i;
		}

		// right limit: last point before y starts to decrease again
		int rightIdx = midIdx;
		for(int i = midIdx; i < curve.size(); i++) {
			Point p = curve.get(i);
			if(p.y < refPoint.y) {
				break;
			}
			refPoint = (Point) p.clone(); 
			rightIdx = i;
		}

		// For ys 5,6,4,3,3,7,8,6 the scans end at indices 1, 4 and 6. The result holds indices 1
		// to 5, with ys 6,4,3,3,7, because subList leaves out rightIdx itself.
		Point leftPoint = curve.get(leftIdx);
		Point rightPoint = curve.get(rightIdx);
		Point midPoint = curve.get(midIdx);

		curveCut.addAll(curve.subList(leftIdx, rightIdx));
		System.out.println("\n leftIndex=" + leftIdx + "  midIndex=" + midIdx + " rightIndex=" + rightIdx);
		int minIdx = getIndexMinY(curveCut) + leftIdx;

		// When the left and right limits coincide, as for a one-point curve, the input list itself
		// is returned, not a copy.
		if(leftIdx == rightIdx) {
			System.out.println("Can't find boundaries!");
			return curve;
		}
		
		curveCut.clear();
		// Points are cloned, so later edits to the result leave the input's points alone.
		for(Point p : curve.subList(leftIdx, rightIdx)) {
			 curveCut.add((Point)p.clone());
		}

		if (Debug) {
			System.out.println("\nCutBoundaries: Curve :");
			RxDebug.print(curveCut);
			System.out.println();
		}
		
		return curveCut;	
	}
	
	public static LinkedList<Point> cutBoundaries2(LinkedList<Point> curve) {
		
		System.out.println("cutBoundaries");	

		// Prints calcAngle from the smallest-y point to each point on its left (index 0 excluded)
		// and on its right, and returns the input list unchanged.
		int center = getIndexMinY(curve);
		
		if (curve.isEmpty() || (center < 0) || (center > curve.size()))  
			return curve;

		Point[] points = PanoramicFit.toArray(curve);
		
		double dAx   = 0;
		double dAxL = 0;
		System.out.println(" cutBoundaries2  left");
		for(int i = center; i>0; i--){
			dAxL = calcAngle(points[center], points[i]);
			System.out.format(" %.2f,  ", dAxL);
		}
		System.out.println(" cutBoundaries2  right");

		for(int i = center; i<points.length; i++){	
			dAx = calcAngle(points[center], points[i]);
			System.out.format(" %.2f,  ", dAx);
		}
								
		return curve;	
	}
	
	
	// clustering
	
	public static LinkedList<Point> getClusters(LinkedList<Point> lp, int clusters) {
		 // Each point becomes a KMeans record with attributes x and y. The clustering result is
		 // read back as points by truncating the first two attributes to int, skipping null or
		 // empty records.
		 System.out.println("PanoramicFit::getClusters(points:" + lp.size() + " clusters:" + clusters + ")");
		 
		 ArrayList<KMeans.Record> records = new ArrayList<KMeans.Record>();
		 LinkedList<Point> ll = new LinkedList<Point>();
			
		 for(Point p : lp) {
			 ArrayList<Double> attributes = new ArrayList<Double>();
			 attributes.add((double) p.x);
		     attributes.add((double) p.y);
		     records.add(new KMeans.Record(attributes));
		 }
		 
		 KMeans.Options option = KMeans.Options.KEEP_ENDPOINTS;
		 ArrayList<KMeans.Record>  recordsClasterd = new KMeans().doClustering(records, clusters, option);
		 
		 if (!recordsClasterd.isEmpty()) {
			 for(KMeans.Record r : recordsClasterd) {
				 if (r != null && !r.getAttributes().isEmpty()) {
					 ll.add(new Point(r.getAttributes().get(0).intValue(), r.getAttributes().get(1).intValue()));
				 }
			 }
		 }
		 
		 return ll;
	}
	
	// collect all points above threshold t
	
	public static LinkedList<Point> generatePoints(short[] ip, int width, int height, int t)	{
		System.out.println("PanoramicFit::generatePoints t=" + t);

		LinkedList<Point> list = new LinkedList<Point>();
		Point min = new Point(width, height);
		Point max = new Point(0, 0);

		// The scan is row-major, so the list is ordered by y and then by x; callers that need x
		// order must sort it. Only values strictly above t count.
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				if (ip[j + width * i] > t) {					
					list.add(new Point(j, i));
				}
			}
		}
	
		return list;
	}
	
	// merge two curves, remove old left and right points 
	
	public static LinkedList<Point> mergeCurvePoints(LinkedList<Point> curveSource, LinkedList<Point> curveTarget) {
		
		// Both lists must be non-empty, since getFirst and getLast throw NoSuchElementException on
		// an empty LinkedList. curveSource may be trimmed in place, which changes the caller's
		// list.
		Point leftPointTarget  = new Point(curveTarget.getFirst());
		Point rightPointTarget = new Point(curveTarget.getLast());
		Point leftPointSource  = new Point(curveSource.getFirst());
		Point rightPointSource = new Point(curveSource.getLast());
				
		if (Debug) {
			System.out.println();
			System.out.println("leftPointStd:  (" + leftPointTarget.x + "," + leftPointTarget.y + ")");
			System.out.println("rightPointStd:  (" + rightPointTarget.x + "," + rightPointTarget.y + ")");
			System.out.println("leftPointEst:  (" + leftPointSource.x + "," + leftPointSource.y + ")");
			System.out.println("rightPointEst:  (" + rightPointSource.x + "," + rightPointSource.y + ")");		
		}
		
		boolean enableRightPointTarget = (rightPointTarget.x < rightPointSource.x) && (rightPointTarget.y > rightPointSource.y);	
		boolean enableLeftPointTarget = (leftPointTarget.x > leftPointSource.x) && (leftPointTarget.y < leftPointSource.y);	
		
		int leftIndex = 0;	
		int rightIndex = 0;
		
		int minYIndex = getIndexMinY(curveSource);
		Point minCurvePoint = (Point) curveSource.get(minYIndex).clone();
		// leftIndex becomes the first source index before the source minimum whose y is smaller
		// than the target's first y.
		int index = 0;
		for(Point p : curveSource.subList(0, minYIndex)) {
			if (p.y < leftPointTarget.y) {						
				leftIndex = index;
				System.out.format(" leftIndex: %d, point (%d,%d) ", leftIndex, p.x, p.y);					
				break;
			}
			index++;
		}
		
		// rightIndex becomes the first index from the source minimum onward whose y is larger than
		// the target's last y; subList then leaves that point out.
		index = minYIndex;
		for(Point p : curveSource.subList(minYIndex, curveSource.size())) {
			if (p.y > rightPointTarget.y) {						
				rightIndex = index;
				System.out.format(" rightIndex: %d, point (%d,%d) ", rightIndex, p.x, p.y);					
				break;
			}
			index++;
		}
						
		// A match at index 0 cannot be told apart from no match, so the source is trimmed only
		// when both indices are positive.
		if ((leftIndex > 0) && (rightIndex > 0)) {		
			LinkedList<Point> reduced = new LinkedList<Point>();
			reduced.addAll(curveSource.subList(leftIndex, rightIndex));
			curveSource.clear();
			curveSource.addAll(reduced);
			reduced.clear();
		}

	
		// The source ends are read again because trimming may have changed them.
		leftPointSource  = new Point(curveSource.getFirst());
		rightPointSource = new Point(curveSource.getLast());
	

		LinkedList<Point> curveMerged = new LinkedList<Point>();
		
		minYIndex = getIndexMinY(curveTarget);
		minCurvePoint = (Point) curveTarget.get(minYIndex).clone();
		System.out.println("minCurvePoint:  (" + minCurvePoint.x + "," + minCurvePoint.y + ")" + " index=" + minYIndex);
		System.out.println();

		// Target points before the target minimum are copied while their y stays above the
		// source's first y, and the first one that fails stops the copy: with target ys 100, 90,
		// 80 and a source first y of 85, only 100 and 90 are taken.
		for(int i = 0; i < minYIndex; i++) {
			Point p = curveTarget.get(i);
			if (p.y <= leftPointSource.y) break;
			curveMerged.add(p);
		}
		
				
		curveMerged.addAll(curveSource);

		// Every target point from its minimum on whose y exceeds the source's last y is appended;
		// unlike the left loop, this one filters rather than stops.
		for(int i = minYIndex; i < curveTarget.size(); i++) {
			Point p = curveTarget.get(i);
			if (p.y > rightPointSource.y) {
				curveMerged.add(p);
			}
		}
		
		if (Debug) {
			System.out.println("\nMergeCurvePoints: CurveMerged after right added: ");
		}

		return curveMerged;
	}
	
	/**
	 * Works on a copy; the input comes back as it is only when empty. Two passes walk outward from
	 * the minimum, first toward the start and then toward the end, and remove a point when the
	 * angle of the step reaching it is smaller than the angle of the step before.
	 */
	public static LinkedList<Point> filterOutSpikes(LinkedList<Point> curve) {
							
		// remove spikes 
		System.out.println("\nfilterOutSpikes\n");
		
		// The body returns on every path, so it runs once.
		for (int i = 0; i < 1; i++) {
			if (curve.isEmpty()) return curve;
			
			LinkedList<Point> curveFiltered = new LinkedList<Point>();
			curveFiltered.addAll(curve);

			Point minCurvePoint;
			
			int minYIndex = PanoramicFit.getIndexMinY(curveFiltered);
			minCurvePoint = new Point(curveFiltered.get(minYIndex));
			System.out.println("minCurvePoint:  (" + minCurvePoint.x + "," + minCurvePoint.y + ")" + " index=" + minYIndex);

			double dX = 1.0;
			double dY = 1.0;
			double dAx = 0.0;
			double dAxP = 0.0;

			Point pRef = new Point(minCurvePoint);
			
			// walk from the end up to the minimum, then continue to the start
			Iterator<Point> iter = curveFiltered.descendingIterator();
			// Consumes the points from the end down to the minimum index inclusive, so pRef is the
			// minimum point and the next item is the one to its left.
			for(int index = 0; iter.hasNext() && (index < curveFiltered.size() - minYIndex); index++){
				pRef = new Point(iter.next());
			}

			while(iter.hasNext()){
				Point p = iter.next();

				// Squared differences keep atan2(dy², dx²) between 0 and 90 degrees, growing with
				// steepness. A step of dx 1, dy 2 gives about 76 degrees; a following step of dx
				// 2, dy 1 gives about 14 degrees, so that point is removed.
				dX = (p.x - pRef.x)*(p.x - pRef.x);
				dY = (p.y - pRef.y)*(p.y - pRef.y);
				// A horizontal step keeps the previous angle, so it never compares as smaller and
				// a flat run is kept.
				if(dY != 0) {
					dAx = Math.atan2(dY, dX) * 180 / Math.PI ;
				}

				if (dAx < dAxP) {
					System.out.println("   curve.remove left point (" + p.x + "," + p.y + ")" + "    refPoint (" + pRef.x + "," + pRef.y + ")");
					iter.remove();
				} 
				// pRef moves to p even when p was removed, so the next angle is measured from the
				// removed point.
				pRef.x = p.x; pRef.y = p.y;				
				dAxP = dAx;
		    }
			
			// Removals on the left shift the indices, so the minimum is located again.
			minYIndex = PanoramicFit.getIndexMinY(curveFiltered);
			minCurvePoint = new Point(curveFiltered.get(minYIndex));
			System.out.println("minCurvePoint:  (" + minCurvePoint.x + "," + minCurvePoint.y + ")" + " index=" + minYIndex);
			
			// walk from the start up to the minimum, then continue to the end
			iter = curveFiltered.iterator();
			// Consumes indices 0 to minYIndex-1, leaving pRef at the point before the minimum; the
			// walk then starts at the minimum itself.
			for(int index = 0; iter.hasNext() && (index < minYIndex); index++){
				pRef = (Point) iter.next().clone();
			}
			
			while(iter.hasNext()){
				Point p = iter.next();

				dX = (p.x - pRef.x)*(p.x - pRef.x);
				dY = (p.y - pRef.y)*(p.y - pRef.y);
				if(dY != 0) {
					dAx = Math.atan2(dY, dX) * 180 / Math.PI ;
				}

				if (dAx < dAxP) {
					System.out.println("   curve.remove right point (" + p.x + "," + p.y + ")" + "    refPoint (" + pRef.x + "," + pRef.y + ")");
					iter.remove();
				} 
				pRef.x = p.x; pRef.y = p.y;				
				dAxP = dAx;
			}

			// isCurveNice only prints here; its result is not used.
			isCurveNice(curveFiltered);

			return curveFiltered; 
		}
		
		return curve;
	}

	 
	/**
	 * Returns the list element itself, not a copy; lists with fewer than two points give a new
	 * (0,0).
	 */
	static Point getMinYPoint(LinkedList<Point> curve) {
		 Point min = new Point(0, 0);
		 
		if (curve.size() > 1) {
			min = curve.get(getIndexMinY(curve));
		}
		
		return min;
	}
	
	/**
	 * Finds the first smallest-y point and adds half the number of points sharing that y, so a
	 * flat bottom yields its middle: ys 5,3,3,3,9 give 1 + 3/2 = 2. The equal points need not be
	 * adjacent: ys 3,5,3 give 0 + 2/2 = 1. An empty list gives 0.
	 */
	static int getIndexMinY(LinkedList<Point> curve) {
		int idx = 0;
		int minIdx = 0;
		int nbr = 0;
		
		if (curve.isEmpty()) return 0;
 
		Point min = new Point(curve.getFirst());
		
		// Null points are skipped without advancing idx, so the index counts only non-null points,
		// matching the arrays built by toArray.
		for (Point p : curve) {
			if(p == null || min == null){ 
				System.out.println(" --------------------->            getIndexMinY - null point!          <---------------------");
				continue;
			}
			
			if (p.y < min.y) {
				min = new Point(p);
				minIdx = idx;
				nbr = 1;
			} else if (p.y == min.y) {
				nbr++;
			} 
			idx++;
		}
		
		return minIdx + (nbr/2);
	}
	
	/**
	 * Works like getIndexMinY except that nbr starts at 1, so when the first point holds the
	 * minimum it is counted twice: ys 3,5 give 1 here but 0 from getIndexMinY. Null points are
	 * skipped silently.
	 */
	static int getIndexMinY2(LinkedList<Point> curve) {
		int idx = 0;
		int minIdx = 0;
		int nbr = 1;
		
		if (curve.isEmpty()) return 0;
 
		Point min = new Point(curve.getFirst());
		
		for (Point p : curve) {
			if(p == null || min == null){ 
				continue;
			}
			
			if (p.y < min.y) {
				min = new Point(p);
				minIdx = idx;
				nbr = 1;
			} else if (p.y == min.y) {
				nbr++;
			} 
			idx++;
		}
		
		return minIdx + (nbr/2);
	}
	
	/**
	 * Checks that before the minimum x never decreases and y never increases, and that from the
	 * minimum on neither x nor y decreases; the first break on each side is printed. The returned
	 * value comes from the right-side loop, whose first step compares the minimum with itself.
	 */
	static boolean isCurveNice(LinkedList<Point> curve) {
		
		boolean ret = false;
		
		int minIdx = getIndexMinY(curve);
		
		Point center = new Point(curve.get(minIdx));
		
		Point pRef = new Point(curve.getFirst());
	  		
		int i = 0;	
		for (i = 0; i < minIdx; i++){
			Point p = curve.get(i);
			ret = (p.x >= pRef.x) && (p.y <= pRef.y);
			if (!ret) {
				System.out.println("   curve not nice !(" + p.x + "," + p.y + ")" + " refPoint (" + pRef.x + "," + pRef.y + ")" + "  index:" + i);
				break;
			}
			pRef.x = p.x; pRef.y = p.y;
		}
		

		pRef = new Point(curve.get(minIdx));
		
		for (i = minIdx; i < curve.size(); i++){
			Point p = curve.get(i);
			ret = (p.x >= pRef.x) && (p.y >= pRef.y);
			if (!ret) {
				System.out.println("   curve not nice !(" + p.x + "," + p.y + ")" + " refPoint (" + pRef.x + "," + pRef.y + ")"+ "  index:" + i);
				break;
			}
			pRef.x = p.x; pRef.y = p.y;
		}
		 
		 return ret;
	}
	
	/**
	 * Walks the curve once and removes points closer to the last kept point than
	 * minDistance*sqrt(2). Lists under three points are returned as they are. With minDistance 32
	 * the squared limit is 2048, about 45.25 pixels.
	 */
	public static LinkedList<Point> sparseOutOld(LinkedList<Point> curve, int minDistance) {
		int minDistance2 = 2*minDistance*minDistance;
		if (curve.size() < 3) return curve; 

				
    	LinkedList<Point> curveSparse = new LinkedList<Point>();
    	curveSparse.addAll(curve);
    	
		Iterator<Point> it = curveSparse.iterator();
		int minCurvePointIdx = getIndexMinY(curveSparse);
		Point p = new Point(it.next());
		
		int i = 0;
			    
        while(it.hasNext()) {
       
			Point pNext = new Point(it.next());
                
			double dAx = 0.0;
			double dAxP = 0.0;	
			double dX = 1.0;
			double dY = 1.0;
			
			if (i < minCurvePointIdx ) {
				dX = (pNext.x - p.x)*(pNext.x - p.x);
				dY = (pNext.y - p.y)*(pNext.y - p.y);
			} else {
				dX = (p.x - pNext.x)*(p.x - pNext.x);
				dY = (p.y - pNext.y)*(p.y - pNext.y);				
			}
			
			if(dY != 0) {
				dAx = Math.atan2(dY, dX) * 180 / Math.PI ;
			}
				
                // p only advances when pNext is kept, so the distance is measured from the last
                // kept point.
                int pd2 = ((pNext.x - p.x)*(pNext.x - p.x))
                		+   ((pNext.y - p.y)*(pNext.y - p.y));
                		
				System.out.println("             d=" + pd2 + ", dD=" + minDistance2 + "  angle= " + dAx +  " atan= " + Math.atan(dAx));

                // the last point is always kept
                if (((pd2 >= minDistance2) && !(dAx < dAxP)) || !it.hasNext())	{
					p.x = pNext.x; p.y = pNext.y;	
				} else {
            		System.out.println("   remove sparse point (" + pNext.x + "," + pNext.y + ") refPoint (" + p.x + "," + p.y + ")");
            		// Iterator.remove deletes pNext from the copy, not from the input list.
            		it.remove();
				}
				i++;
				dAxP = dAx; 
        }

        isCurveNice(curveSparse);
       
        System.out.println("SparseOut was " + curve.size() + " now " + curveSparse.size());
  
        return curveSparse;
    }

	/**
	 * Prints diagnostics only: calcAngle for each consecutive pair, then central differences
	 * around each interior point. Lists under three points print nothing.
	 */
	public static void calcAngles(LinkedList<Point> curve) {

		int minCurvePointIdx = getIndexMinY(curve);

		if (curve.size() < 3 || (minCurvePointIdx < 0) || (minCurvePointIdx > curve.size())) return;
		
		Point[] ac = PanoramicFit.toArray(curve);
		double dAx;
		System.out.println(" calcAngles  All");
		for(int i =0; i < (ac.length - 1); i++){
			dAx = calcAngle(ac[i], ac[i+1]);
			System.out.format(" [%d] %.2f,  ", i, dAx);
		}

		int dX;
		int dY;
		System.out.println();
		System.out.println(" calc Dx  All:");

		for(int i =1; i < (ac.length - 1); i++){
			// dX holds half the y change across the two neighbours and dY half the x change, both
			// by integer division: neighbours (10,20) and (14,12) give dX -4, dY 2 and a ratio of
			// -2.000. The tiny addend keeps the ratio finite when dY is 0.
			dX = (ac[i+1].y - ac[i-1].y)/2;
			dY = (ac[i+1].x - ac[i-1].x)/2;
			System.out.format(" dX=%d,  \t dY=%d dX/dY=%.3f\n", dX, dY, (double)dX/(dY+0.000000001));
		
		}
		System.out.println();

	}
	
	/**
	 * Copies the non-null points into fresh Point objects, so edits to the array leave the list
	 * untouched; each null shifts all later indices down by one.
	 */
	public static Point[] toArray(LinkedList<Point> curve) {
				
		int nbrPoints = 0;
		
		for(Point p : curve){
			if (p != null) nbrPoints++;
		}
		Point[] ac = new Point[nbrPoints];
		
		int i = 0;
		for(Point p : curve){
			if ((p != null) && (i < ac.length))
				ac[i++] = new Point(p.x, p.y);
		}

		return ac;
	}
	
	/**
	 * Thins a curve outward from its minimum with the squared limit 2*minDistance*minDistance,
	 * working on a toArray copy: dropped slots become null and the survivors are copied into a new
	 * list. Lists under five points come back as the same object.
	 */
	public static LinkedList<Point> sparseOut(LinkedList<Point> curve, int minDistance) {
		
		int minDistance2 = 2*minDistance*minDistance;
		// Fewer than 5 points are returned unchanged. A minimum at index 0 has no left side.
		if (curve.size() < 5) return curve;
		
		int minCurvePointIdx = getIndexMinY(curve);
		if( curve.isEmpty() || (minCurvePointIdx <0) || (minCurvePointIdx > curve.size())){
			return curve;
		}
		
		Point[] ac = PanoramicFit.toArray(curve);
		

		double dAx = 1.0;
		int dX = 1;
		int dY = 1;
		
		// left side 
		Point p = (minCurvePointIdx > 0) ? ac[minCurvePointIdx-1] : null; //first min point not to delete
		Point pNext;
		// Walks left from min-2 down to 2. Each step compares the last kept point p with ac[i-1]
		// and clears or keeps ac[i], so indices 0, 1 and min-1 always survive this loop.
		for(int i = (minCurvePointIdx-2); i > 1; i--){
			pNext = ac[i-1];
			if ((p != null) && (pNext != null)) {
				int dxy =((p.x - pNext.x)*(p.x - pNext.x)) + ((p.y - pNext.y)*(p.y - pNext.y));
				if (dxy < minDistance2) {
					ac[i] = null;
				} else {
					p = ac[i];
				}
			}
		}
		
		// The right-side thinning and the work at the minimum run only when the minimum is not the
		// last point, since they read ac[min+1].
		if (minCurvePointIdx < (ac.length - 1)) {
			// right side
			pNext = ac[minCurvePointIdx+1]; //first min point not to delete

			// Mirrors the left loop: pNext is the last kept point, compared with ac[i+1], while
			// ac[i] is cleared or kept, so min+1 and the last point always survive it.
			for(int i = (minCurvePointIdx+2); i < (ac.length - 1); i++){
				p = ac[i+1];
				if ((p != null) && (pNext != null)) {
					int dxy =((pNext.x - p.x)*(pNext.x - p.x)) + ((pNext.y - p.y)*(pNext.y - p.y));
					if (dxy < minDistance2) {
						ac[i] = null;
					} else {
						pNext = ac[i];
					}
				}
			}

			// smooth min point
			if (minCurvePointIdx > 0)
				ac[minCurvePointIdx] = triangleSmooth(ac[minCurvePointIdx-1], ac[minCurvePointIdx], ac[minCurvePointIdx+1]);
			
			// around the min point
			p = ac[minCurvePointIdx];
			
			// Near the minimum, half the distance limit is used. Only the neighbours min-1 and
			// min+1 are tested here, against the minimum.
			for(int i = (minCurvePointIdx-1); i <= (minCurvePointIdx + 1); i += 2){
				// After the minimum's y is averaged with its neighbours, each neighbour whose
				// squared distance to it is below minDistance2/2 is cleared; for minDistance 32
				// that means below 1024.
				if (i < 0) continue;
				pNext = ac[i];
				if ((p != null) && (pNext != null)) {
					int dxy =((p.x - pNext.x)*(p.x - pNext.x)) + ((p.y - pNext.y)*(p.y - pNext.y));
					if (dxy < (minDistance2/2)) {
						ac[i] = null;
					}
				}
			}
		}

		LinkedList<Point> cs = new LinkedList<Point>();
		
		// Only non-null slots are copied, as new Point objects.
		for(Point pi: ac){
			if (pi != null) cs.add(new Point(pi.x, pi.y));
		}

		return cs;
	}
	
	/**
	 * Smooths y values outward from the minimum in place, so each step sees the neighbour already
	 * smoothed by the step before. The first and last points and the two points next to the
	 * minimum are left as they are, and the minimum is smoothed last from those two.
	 */
	public static LinkedList<Point> triangleSmooth2Way(LinkedList<Point> c, int nbr) {
		
		int minCurvePointIdx = getIndexMinY(c);
		if( c.isEmpty() || (minCurvePointIdx <0) || (minCurvePointIdx > c.size())) 
			return c;
		
		Point[] ac = PanoramicFit.toArray(c);

		for(int i = minCurvePointIdx-2; i > 0; i--){
			ac[i] = triangleSmooth(ac[i-1], ac[i], ac[i+1]);
		}
		for(int i = minCurvePointIdx+2; i < (ac.length - 1); i++){
			ac[i] = triangleSmooth(ac[i-1], ac[i], ac[i+1]);
		}

		// smooth min point
		if (minCurvePointIdx > 0 && minCurvePointIdx < (ac.length - 1))
			ac[minCurvePointIdx] = triangleSmooth(ac[minCurvePointIdx-1], ac[minCurvePointIdx], ac[minCurvePointIdx+1]);
				
		LinkedList<Point> cs = new LinkedList<Point>();
		
		for(int i=0; i < ac.length; i++) {
			if(ac[i] != null) cs.add(new Point(ac[i].x, ac[i].y));
		}

		return cs;
	}

	
	/**
	 * Each pass smooths every interior point of the previous pass; the first and last points are
	 * kept as they are.
	 */
	public static LinkedList<Point> triangleSmooth(LinkedList<Point> curve, int iterations) {

		// Every pass reads ac and writes into a clone, so each point is averaged from the previous
		// pass's values, not from neighbours already changed in the same pass. Lists under five
		// points come back unchanged, and with zero iterations the interior points are only
		// copied. Y values 0, 9, 0 give a middle y of 3 after one pass.
		Point[] ac = PanoramicFit.toArray(curve);
		LinkedList<Point> csm = new LinkedList<Point>();
		
		if (ac.length < 5)
			return curve;

		// first point - no triangle smoothing
		csm.add(curve.getFirst());
		
		while(iterations > 0) {
			// triangle smoothing all nodes 
			Point[] sm = ac.clone();
			for (int i = 1; i < (ac.length - 1); i++) {
				sm[i] = triangleSmooth(ac[i-1], ac[i], ac[i+1]);
			}
			iterations--;		
			ac = sm;
		}
		for (int i = 1; i < (ac.length - 1); i++) {
			csm.add(ac[i]);
		}
	    
	    //  last point - no triangle smoothing
	    csm.add(curve.getLast());
		    
		return csm;
	}
	

	/**
	 * Splits the curve at its minimum-y point into a left part (including the minimum) and a right part.
	 */
	public static void splitCurve(LinkedList<Point> curve, LinkedList<Point> left, LinkedList<Point> right) {
		// The input is first sorted by x in place, so the caller's order changes. Points are
		// appended to left and right as copies, without clearing those lists: ys 4,2,5 give centre
		// 1, left 4,2 and right 5.
		int i = 0;
	
		sortByX(curve);
		int center= getIndexMinY(curve);
		
		Iterator<Point> it = curve.iterator();
		
		for(i = 0; it.hasNext() && (i <= center); i++){
			Point p = it.next();
			left.add(new Point(p.x, p.y));
		}
	
		while(it.hasNext()) {
			Point p = it.next();
			right.add(new Point(p.x, p.y));
			i++;
		}
	}
		
		/**
		 * Gives the distance from pnt to the segment l1-l2. t is pnt's projection as a fraction of
		 * the segment, snapped to the nearer end when it falls outside 0..1, and dst and t are
		 * then reused as the x and y of the closest point. With l1 (0,0), l2 (10,0) and pnt (5,3),
		 * t is 0.5 and the result is 3; pnt (-4,3) gives t -0.4, so the closest point is l1 and
		 * the result is 5.
		 */
		public static double Point2LineDist(Point l1, Point l2, Point pnt) {
			   double t = 0.0;

			   double dst = (l1.x - l2.x)*(l1.x - l2.x) + (l1.y - l2.y)*(l1.y - l2.y);
			   
			   // When both ends coincide, the closest point is that single point.
			   if (dst == 0) {
				   dst = l1.x;
				   t = l2.y;
			   }
			   else {
				   t = ((pnt.x - l1.x)*(l2.x - l1.x)+(pnt.y - l1.y)*(l2.y - l1.y))/dst;
				   if (t<0) {
					   dst = l1.x;
					   t = l1.y;
				   } else 
					   if (t>1) {
						   dst = l2.x;
						   t = l2.y;
					   }
					   else {
						   dst = l1.x + t*(l2.x - l1.x);
						   t = l1.y + t*(l2.y - l1.y);
					   }
				   
			   }
			   
			   return Math.sqrt((dst - pnt.x)*(dst - pnt.x)+(t - pnt.y)*(t - pnt.y));
		   }
		
		/**
		 * Gives atan2 of the squared y and x differences in degrees, between 0 and 90, or 0 when
		 * either point is null or the y values match. (0,0) and (1,2) give about 76 degrees,
		 * unlike the plain direction angle of about 63.4.
		 */
		public static double calcAngle(Point r, Point l) {
			double dX = 0.0;
			double dY = 0.0;
			double dAx = 0.0;

			if(r == null || l == null)  return dAx;

			dX = (r.x - l.x)*(r.x - l.x);
			dY = (r.y - l.y)*(r.y - l.y);
			if(dY != 0) {
				dAx = Math.atan2(dY, dX) * 180 / Math.PI ;
			}
		  return dAx;
		}
		
		/**
		 * Keeps m's x and sets y to the integer mean of the three y values, truncated toward zero,
		 * so 1, 2 and 2 give 1. Returns m itself, not a copy, when any point is null.
		 */
		public static Point triangleSmooth(Point l, Point m, Point r) {
			
			if(l == null || m == null || r == null)  return m;
			
			Point smooth = new Point(0, 0);
			smooth.x = m.x;
			smooth.y = (l.y + m.y + r.y)/3;
			
			return smooth;
		}
		
		
		
		/**
		 * Sorts in place; Collections.sort is stable, so points with equal x keep their relative
		 * order.
		 */
		public static void sortByX(LinkedList<Point> curveSource) {
			
		Collections.sort(curveSource, new Comparator<Point>() {
			    @Override
			    public int compare(Point a, Point  b) {
			       return a.x - b.x;
			    }        
			});

		}

		
		public static void sortByY(LinkedList<Point> curveSource) {
			
			Collections.sort(curveSource, new Comparator<Point>() {
			    @Override
			    public int compare(Point a, Point  b) {
			       return a.y - b.y;
			    }        
			});

			}
		
		/**
		 * Sorts in place by distance to pnt. The difference is cast to int, so distances less than
		 * one pixel apart compare as equal and keep their order.
		 */
		public static void sortByDistance(LinkedList<Point> curveSource, final Point pnt) {
			
			Collections.sort(curveSource, new Comparator<Point>() {
			    @Override
			    public int compare(Point a, Point  b) {
			       return (int)(a.distance(pnt) - b.distance(pnt));
			    }        
			});

		}
		
		
	/**
	 * Sorts the input in place by x, then keeps points whose x lies strictly within sideLength/2 -
	 * 2 of the smallest-y point's x. With sideLength 100 and that x at 200, x from 153 to 247 is
	 * kept. Inputs under two points use x 0 from getMinYPoint.
	 */
	public static LinkedList<Point> cutControlPoints(LinkedList<Point> pnts, int sideLength) {
		LinkedList<Point> out = new LinkedList<Point>();
		sortByX(pnts);		
		int minX = getMinYPoint(pnts).x;
		
		int delta = (sideLength/2) - 2;
		for(Point p : pnts) {
			if (Math.abs(p.x - minX) < delta) {
				out.add(p);
			}
		}
		return out;
	}
	
	/**
	 * Sums the distances between consecutive points; the first step measures the first point
	 * against itself and adds 0. An empty list throws NoSuchElementException from getFirst.
	 */
	public static double segLength(LinkedList<Point> pnts) {
		double len = 0.0;
		Point pOld = pnts.getFirst();
		for(Point p : pnts) {
			len += p.distance(pOld.x, pOld.y);
			pOld = p;
		}
		return len;
	}
	
	public static LinkedList<Point> sparseMinDist(LinkedList<Point> pnts, int minDistance) {
		
		LinkedList<Point> filtered = new LinkedList<Point>();
		filtered.addAll(pnts);
		
		for(int x = 1; x < pnts.size(); x++) {
			Point pnt = new Point(pnts.get(x).x, pnts.get(x).y);
			for(int y = 1; y < pnts.size(); y++) {
				Point pnty = new Point(pnts.get(y).x, pnts.get(y).y);
				
				if (pnt.distance(pnty.x, pnty.y) < 5.0) {
					LinkedList<Point> pnt2 = new LinkedList<Point>();
					LinkedList<Point> pnt3 = new LinkedList<Point>();
					
					pnt2.addAll(filtered);
					pnt3.addAll(filtered);
				}
				
			}
		}
		
		return filtered;
	}
	
	
	/**
	 * True when some point lies closer than 5 pixels; a point exactly 5 away, such as (3,4) from
	 * (0,0), does not count.
	 */
	public static boolean containsControlPoint(Point p, LinkedList<Point> pnts) {
		double minDistance = 5.0; 
		for(Point pnt : pnts) {
			if (p.distance(pnt) < minDistance) return true;
		}
		return false;
	}
	
	/**
	 * Clips a polyline to a box. For every segment it keeps the start point if it is inside and
	 * adds the crossings with each border one endpoint lies beyond; at the end it keeps the last
	 * point if inside. Any point within 5 pixels of one already kept is skipped. Within a segment
	 * the order is start, left, right, top, bottom, not the order along the segment.
	 */
	public static LinkedList<Point> cutControlPoints(LinkedList<Point> control, Rectangle rect) {
		
		// Crossing tests use rect.x and rect.y as low bounds and width and height as high bounds,
		// while the containment test uses a box anchored at the origin; for a rectangle at the
		// origin, as in the tests, both describe the same box.
		int minX = rect.x;
		int minY = rect.y;
		int maxX = rect.width;
		int maxY = rect.height;

		Rectangle rc = new Rectangle(0,0, maxX, maxY);
		LinkedList<Point>  pnts = new LinkedList<Point>();
		
		for(int i=1; i<control.size(); i++) {		
			Point p1 = new Point(control.get(i-1).x , control.get(i-1).y);
			Point p2 = new Point(control.get(i).x, control.get(i).y);
			
			// Rectangle.contains is half-open, so a start point on x = width or y = height is not
			// kept, while crossings on those borders pass the inclusive checks below.
			if(rc.contains(p1) & !containsControlPoint(p1, pnts)) pnts.add(p1);
			
			// x < minX
			if ((p1.x  < minX) || (p2.x < minX)) {
				// getLineIntersection works on full lines, so the crossing is kept only if it
				// falls within the border's span; a parallel border gives null and is skipped.
				Point pI = getLineIntersection(p1.x, p1.y, p2.x, p2.y, minX, 0, minX, maxY);
				if (pI != null && pI.y >= minY && pI.y <= maxY && !containsControlPoint(pI, pnts)) pnts.add(pI);
			}

			// x > maxX 
			if ((p1.x  > maxX) || (p2.x > maxX)) {
				Point pI = getLineIntersection(p1.x, p1.y, p2.x, p2.y,  maxX, 0, maxX, maxY);
				if (pI != null && pI.y >= minY && pI.y <= maxY && !containsControlPoint(pI, pnts)) pnts.add(pI);
				
			}

			// y < minY
			if ((p1.y  < minY) || (p2.y < minY)) {
				Point pI = getLineIntersection(p1.x, p1.y, p2.x, p2.y,  0, minY, maxX, minY);
				if (pI != null && pI.x >= minX && pI.x <= maxX && !containsControlPoint(pI, pnts)) pnts.add(pI);
				
			}
			
			// y > maxY 
			if ((p1.y  > maxY) || (p2.y > maxY)) {
				Point pI = getLineIntersection(p1.x, p1.y, p2.x, p2.y, 0, maxY, maxX, maxY);
				if (pI != null && pI.x >= minX && pI.x <= maxX && !containsControlPoint(pI, pnts)) pnts.add(pI);
				
			}

			// last 
			if (i == control.size()-1)  {
				if(rc.contains(p2) & !containsControlPoint(p2, pnts)) pnts.add(p2);			
			}
			
			if (Debug)System.out.format("cutControlPoints - added  (%d,%d)\n", p2.x, p2.y);
		}
		
		LinkedList<Point> pntsOut = new LinkedList<Point>();
		
		for(Point cp : pnts) {
			if (!containsControlPoint(cp, pntsOut)) {
				pntsOut.add(cp);
			}
		}
		
		return pntsOut;
	}
	
	/**
	 * Walks x from the smaller endpoint x up to, not including, the larger one, rounds the line's
	 * y at each x, and returns the first pixel with a value below 100, or null. The walk runs left
	 * to right whichever endpoint is p1, so the hit is the leftmost one on the segment. For (0,0)
	 * to (10,5) the slope is 0.5, and x 3 maps to row (int)(1.5 + 0.5) = 2.
	 */
	public static Point getSliceIntersection(Point p1, Point p2, Rectangle rect, short[] ip) {
		int y = 0;
		double x = 0.0;
		Point pRet = null;
		
		double a = (double)(p1.y - p2.y)/(p1.x - p2.x);
		double b = p1.y - a*p1.x; 
		boolean find = false;
		
		int xMin = p1.x < p2.x ? p1.x : p2.x;
		int xMax = p1.x > p2.x ? p1.x : p2.x;		
		
		// first dark pixel along the line from p1 to p2
		for (x = xMin; x < xMax && !find; x++) {   
			y = (int)(a*x + b + 0.5);

			// Rows are rect.width long, and indices at or past the array end are skipped.
			int idx = y * rect.width + (int)x;  
			if (idx < ip.length) {
				if(ip[idx] < 100) {
					pRet = new Point((int)x, y);  
					find = true;
				}
			}
		}

		return pRet;
	}
	
	
	/**
	 * Extends the segment p1-p2 to the image border, inset by one pixel, and scans from p2 toward
	 * each border point it reaches for the first dark pixel. The slope sign picks the borders: a
	 * negative slope heads toward larger y as x shrinks, so the bottom row and left column are
	 * tried; otherwise the bottom row and right column.
	 */
	public static LinkedList<Point> extendControlPoints(Point p1, Point p2, Rectangle rect, short[] ip) {
		
		LinkedList<Point>  pnts = new LinkedList<Point>();
		int minX = rect.x + 1;
		int minY = rect.y + 1;
		int maxX = rect.width -1;
		int maxY = rect.height -1;
		
		if((double)(p1.y - p2.y)/(p1.x - p2.x) < 0) {
			// The extrapolated x is truncated toward zero before the containment test, and border
			// points outside rect add nothing.
			Point pI = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, maxY), maxY);   //  truncate x because of drawing
			if (rect.contains(pI)) {
				Point pI2 = getSliceIntersection(p2, pI, rect, ip);
				// Nothing is added when no dark pixel lies on the slice.
				if (pI2 != null) pnts.add((Point)pI2.clone());
				if (Debug) System.out.println("  bottom  PI: " + pI.x + ", " +  pI.y);
				if (Debug && pI2 != null) System.out.println("  bottom  PI2: " + pI2.x + ", " +  pI2.y);
			}
			
			pI = new Point(minX, (int) extrapolateY(p1.x, p1.y, p2.x, p2.y, minX));
			if (rect.contains(pI)) {
				Point pI2 = getSliceIntersection(p2, pI, rect, ip);
				if (pI2 != null) pnts.add((Point)pI2.clone());
				if (Debug) System.out.println("  bottom  PI: " + pI.x + ", " +  pI.y);
				if (Debug && pI2 != null) System.out.println("  bottom  PI2: " + pI2.x + ", " +  pI2.y);
			}
		} else {
			Point pI = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, maxY), maxY);   //  truncate x because of drawing
			if (rect.contains(pI)) {
				Point pI2 = getSliceIntersection(p2, pI, rect, ip);
				if (pI2 != null) pnts.add((Point)pI2.clone());
				if (Debug) System.out.println("  bottom  PI: " + pI.x + ", " +  pI.y);
				if (Debug && pI2 != null) System.out.println("  bottom  PI2: " + pI2.x + ", " +  pI2.y);
			}
			
			pI = new Point(maxX, (int) extrapolateY(p1.x, p1.y, p2.x, p2.y, maxX));
			if (rect.contains(pI)) {
				Point pI2 = getSliceIntersection(p2, pI, rect, ip);
				if (pI2 != null) pnts.add((Point)pI2.clone());
				if (Debug) System.out.println("  bottom  PI: " + pI.x + ", " +  pI.y);
				if (Debug && pI2 != null) System.out.println("  bottom  PI2: " + pI2.x + ", " +  pI2.y);
			}
		} 
	
		return pnts;
	}
	

	/**
	 * Uses the same border choice as the image-based overload but returns the border points
	 * themselves. A vertical segment gets slope Double.MAX_VALUE and takes the positive branch;
	 * extrapolateX then returns its own x, so the bottom point lies straight below.
	 */
	public static LinkedList<Point> extendControlPoints(Point p1, Point p2, Rectangle rect) {
		
		LinkedList<Point>  pnts = new LinkedList<Point>();
		
		int minX = rect.x + 1;
		int minY = rect.y + 1;
		int maxX = rect.width -1;
		int maxY = rect.height -1;
		
		double a = ((p1.x == p2.x) ? Double.MAX_VALUE : (double)(p1.y - p2.y)/(p1.x - p2.x));
		Point pnt = null;
		
		if(a < 0) {
			Point pI = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, maxY), maxY);   //  truncate x because of drawing
			if (rect.contains(pI)) {
				pnts.add((Point)pI.clone());
				if (Debug) System.out.println("  bottom  PI: " + pI.x + ", " +  pI.y);
			}
			
			pI = new Point(minX, (int) extrapolateY(p1.x, p1.y, p2.x, p2.y, minX));
			if (rect.contains(pI)) {
				pnts.add((Point)pI.clone());
				if (Debug) System.out.println("  left  PI: " + pI.x + ", " +  pI.y);
			}
		} else {
			// A horizontal segment arrives here with slope 0. extrapolateX returns
			// Double.MAX_VALUE, whose int cast is Integer.MAX_VALUE, so no bottom point is added,
			// while the right point keeps the segment's y.
			Point pI = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, maxY), maxY);   //  truncate x because of drawing
			if (rect.contains(pI)) {
				pnts.add((Point)pI.clone());
				if (Debug) System.out.println("  bottom  PI: " + pI.x + ", " +  pI.y);
			}
			
			pI = new Point(maxX, (int) extrapolateY(p1.x, p1.y, p2.x, p2.y, maxX));
			if (rect.contains(pI)) {
				pnts.add((Point)pI.clone());
				if (Debug) System.out.println("  right  PI: " + pI.x + ", " +  pI.y);
			}
		}

		return pnts;
	}
	
	/**
	 * Uses rect.width and rect.height as border coordinates without the one-pixel inset. Since
	 * Rectangle.contains is half-open, points on those borders are rejected for a rectangle at the
	 * origin. A negative slope tries bottom, left and right; any other slope tries top, bottom,
	 * left and right.
	 */
	public static LinkedList<Point> extendControlPoints1(Point p1, Point p2, Rectangle rect) {
		
		LinkedList<Point> pnts = new LinkedList<Point>();

		int minX = rect.x;
		int minY = rect.y;
		int maxX = rect.width;
		int maxY = rect.height;
		
		double a = ((p1.x == p2.x) ? Double.MAX_VALUE : (double)(p1.y - p2.y)/(p1.x - p2.x));
		Point pnt = null;
		
		if(a < 0) {
			Point pI = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, maxY), maxY);
			if (rect.contains(pI)) {
				pnts.add((Point)pI.clone());
				if (Debug) System.out.println("    PI: " + pI.x + ", " +  pI.y);
			}
			
			pI = new Point(minX, (int) extrapolateY(p1.x, p1.y, p2.x, p2.y, minX));
			if (rect.contains(pI)) {
				pnts.add((Point)pI.clone());
				if (Debug) System.out.println("    PI: " + pI.x + ", " +  pI.y);
			}
		
			pI = new Point(maxX, (int) extrapolateY(p1.x, p1.y, p2.x, p2.y, maxX));
			if (rect.contains(pI)) {
				pnts.add((Point)pI.clone());
				if (Debug) System.out.println("    PI: " + pI.x + ", " +  pI.y);
			}
			
		} else {
			Point pI = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, minY), minY);
			if (rect.contains(pI)) {
				pnts.add((Point)pI.clone());
				if (Debug) System.out.println("    PI: " + pI.x + ", " +  pI.y);
			}
			
			pI = new Point((int) extrapolateX(p1.x, p1.y, p2.x, p2.y, maxY), maxY);
			if (rect.contains(pI)) {
				pnts.add((Point)pI.clone());
				if (Debug) System.out.println("    PI: " + pI.x + ", " +  pI.y);
			}
			
			pI = new Point(minX, (int) extrapolateY(p1.x, p1.y, p2.x, p2.y, minX));
			if (rect.contains(pI)) {
				pnts.add((Point)pI.clone());
				if (Debug) System.out.println("    PI: " + pI.x + ", " +  pI.y);
			}
		
			pI = new Point(maxX, (int) extrapolateY(p1.x, p1.y, p2.x, p2.y, maxX));
			if (rect.contains(pI)) {
				pnts.add((Point)pI.clone());
				if (Debug) System.out.println("    PI: " + pI.x + ", " +  pI.y);
			}
			
		}
	
		return pnts;
	}
	
	/**
	 * Needs at least two points. Appends the dark-pixel hits found beyond the first and last
	 * segments to curve itself, skipping any within 5 pixels of a curve point, then sorts curve by
	 * x and returns the same list.
	 */
	public static LinkedList<Point> extendControlPoints(LinkedList<Point> curve, Rectangle rect, short[] ip) {
		
    	LinkedList<Point>  pnts = new LinkedList<Point>();
    	LinkedList<Point>  out = new LinkedList<Point>();
    	
		pnts = extendControlPoints(curve.get(0), curve.get(1), rect, ip);
		LinkedList<Point>  pntsLast = extendControlPoints(curve.get(curve.size()-2), curve.get(curve.size()-1), rect, ip);
		
		for(Point p : pnts) {
			if (!containsControlPoint(p, curve)) {
				curve.add(p);
			}
		}
		
		for(Point p : pntsLast) {
			if (!containsControlPoint(p, curve) & !containsControlPoint(p, out)) {
				curve.add(p);
			}
		}

		PanoramicFit.sortByX(curve);
		
		return curve;
	}

		/**
		 * Needs at least two points. Collects border points beyond the first and last segments and
		 * drops any within 5 pixels of the curve or of a point already collected. The rest are
		 * appended to curve itself, which is returned sorted by x.
		 */
		public static LinkedList<Point> extendControlPoints(LinkedList<Point> curve, Rectangle rect) {
		
	    	LinkedList<Point>  pnts = new LinkedList<Point>();
	    	
			pnts.addAll(extendControlPoints(curve.get(0), curve.get(1), rect));
			pnts.addAll(extendControlPoints(curve.get(curve.size()-2), curve.get(curve.size()-1), rect));
			
	    	LinkedList<Point>  out = new LinkedList<Point>();
			
			for(Point p : pnts) {
				if (!containsControlPoint(p, curve) & !containsControlPoint(p, out)) {
					out.add(p);
				}
			}
			
			curve.addAll(out);
			
			PanoramicFit.sortByX(curve);

			return curve;
		}

	
	// Calculates the intersection of two lines. If the lines are parallel (or coincidental), then null will
	  // be returned. 
	  // 
	  // Returns the intresection, or null of the lines are parallel/coincidental. 
	  
	public  static Point getLineIntersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
	    // d is the cross product of the direction vectors of the two full lines, so the crossing
	    // may lie beyond either segment.
	    double d = (x1-x2)*(y3-y4) - (y1-y2)*(x3-x4);
	 
	    // If d is zero, there is no intersection
	    if (d == 0)  return null;
	 
	    // Get the x and y
	    double pre = (x1*y2 - y1*x2), post = (x3*y4 - y3*x4);
	    // For (-3,2)-(13,2) against the line from (0,0) to (0,10), d is 160, pre is -32 and post
	    // is 0, giving (0,2).
	    double x = ( pre * (x3 - x4) - (x1 - x2) * post ) / d;
	    // Both coordinates are truncated toward zero on return, so 2.9 becomes 2 and -0.5 becomes
	    // 0.
	    double y = ( pre * (y3 - y4) - (y1 - y2) * post ) / d;
	 
	    if(Debug)System.out.format("getLineIntersection of (%d,%d)-(%d,%d) and (%d,%d)-(%d,%d), cross at (%d,%d)\n", (int)x1, (int)y1, (int)x2, (int)y2, (int)x3, (int)y3, (int)x4, (int)y4, (int)x, (int)y);

	    // Return the point of intersection
	    return new Point((int)x, (int)y);
	}


	  
	/**
	 * Gives y on the line through the two points at x; a horizontal line returns y2 and a vertical
	 * one Double.MAX_VALUE. Points (2,2) and (4,4) at x 6 give m 1, b 0 and y 6.
	 */
	public static double extrapolateY(double x1, double y1, double x2, double y2, double x) {
		if (y1 == y2) return y2;
		if (x1 == x2) return Double.MAX_VALUE;
		
	    double m = x1 == x2 ? 1 : (y1 - y2) / (x1 - x2);
	    double b1 = y1 - m * x1;
	    double b2 = y2 - m * x2;
	    double y = m*x + b1;
	    if(Debug)System.out.format("extrapolateY (%f,%f)-(%f,%f) to (%f,%f): m=%f, b=%f\n", x1, y1, x2, y2, x, y, m, b1);
	    return y;
	}	
	
	/**
	 * Gives x where the line reaches y; a vertical line returns x2 and a horizontal one
	 * Double.MAX_VALUE. Points (320,211) and (358,339) at y 400 give m = 64/19 and x = 24071/64,
	 * about 376.1.
	 */
	public static double extrapolateX(double x1, double y1, double x2, double y2, double y) {
		if (x1 == x2) return x2;
		if (y1 == y2) return Double.MAX_VALUE;
		
		double m = x1 == x2 ? 1 : (y1 - y2) / (x1 - x2);
		double b1 = y1 - m * x1;
		double b2 = y2 - m * x2;
		double x = (y - b1)/m;
		if(Debug)System.out.format("extrapolateX (%f,%f)-(%f,%f) to (%f,%f): m=%f, b=%f\n", x1, y1, x2, y2, x, y, m, b1);
		return x;
	}	
	

}
