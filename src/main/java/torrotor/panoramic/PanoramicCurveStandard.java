/*
 * Supplies fixed reference curves as paired x/y coordinate tables and maps them into pixel
 * positions of a volume described by a VolumePosition. Each table getter returns a new two-element
 * Object array with the x array at index 0 and the y array at index 1. Every table is
 * mirror-symmetric about x = 0, and its lowest y of 0 sits at the middle entry. The create methods
 * pick a 9-point or 13-point table by volume extent and pass it through alignToVolume, whose
 * divisor comes from getScale2. alignToPoint and addExtCurvePoints shift point lists so that
 * chosen anchor points coincide, and getBoundaryBox, toPointList and the dump methods give bounds,
 * conversions and printouts.
 */
package torrotor.panoramic;

import java.awt.Point;
import java.util.LinkedList;

import sellemex.types.VolumePosition;

public class PanoramicCurveStandard
{
	private static final boolean Debug = false;
	/**
	 * Thresholds compared with strict inequalities against sizeX*pixelSize and sizeY*pixelSize,
	 * the extent that the log lines label in mm.
	 */
	private static final int SMALL_VOLUME_SIZE = 71;
	private static final int WIDE_VOLUME_SIZE = 95;
	private static final int WIDE20_VOLUME_SIZE = 200;

	/**
	 * True when either axis extent exceeds 95, so sizeX 500 at pixelSize 0.2 gives 100 and counts
	 * as wide even if Y is narrow; exactly 95 is not wide. The log line shows only the X extent,
	 * whichever axis decided.
	 */
	public static boolean isWideVolume(VolumePosition aVolPos)
	{
		if((aVolPos.sizeX*aVolPos.pixelSize) > WIDE_VOLUME_SIZE || (aVolPos.sizeY*aVolPos.pixelSize) > WIDE_VOLUME_SIZE)
		{
			System.out.println("isWideVolume: YES width " + (aVolPos.sizeX*aVolPos.pixelSize) + " mm");
			return true;
		}
		System.out.println("isWideVolume: NO width " + (aVolPos.sizeX*aVolPos.pixelSize) + " mm");
		return false;
	}

	/**
	 * Same test with the 200 threshold, so any volume it accepts is also wide by isWideVolume.
	 */
	public static boolean isWide20Volume(VolumePosition aVolPos)
	{
		if((aVolPos.sizeX*aVolPos.pixelSize) > WIDE20_VOLUME_SIZE || (aVolPos.sizeY*aVolPos.pixelSize) > WIDE20_VOLUME_SIZE)
		{
			System.out.println("isWide20Volume: YES width " + (aVolPos.sizeX*aVolPos.pixelSize) + " mm");
			return true;
		}
		System.out.println("isWide20Volume: NO width " + (aVolPos.sizeX*aVolPos.pixelSize) + " mm");
		return false;
	}

	/**
	 * True when either axis extent is below 71, so a volume can be both small and wide, e.g.
	 * extents of 60 by 100.
	 */
	public static boolean isSmallVolume(VolumePosition aVolPos)
	{
		if((aVolPos.sizeX*aVolPos.pixelSize) < SMALL_VOLUME_SIZE || (aVolPos.sizeY*aVolPos.pixelSize) < SMALL_VOLUME_SIZE)
		{
			System.out.println("isSmallVolume: YES width " + (aVolPos.sizeX*aVolPos.pixelSize) + " mm");
			return true;
		}
		System.out.println("isSmallVolume: NO width " + (aVolPos.sizeX*aVolPos.pixelSize) + " mm");
		return false;
	}

	/**
	 * Array initializers build fresh arrays on each call, so callers may modify the result without
	 * affecting later calls; this plain table has 13 points spanning x ±30.17.
	 */
	public static Object[] getStandardCtrlPoints()
	{
		double[] x = {-30.17, -25.84, -23.24, -19.79, -15.02, -8.82, 0, 8.82, 15.02, 19.79, 23.24, 25.84, 30.17};
		double[] y = {44.96, 34.49, 25.37, 15.55, 7.58, 2.24, 0, 2.24, 7.58, 15.55, 25.37, 34.49, 44.96};
		return new Object[] {x,y};
	}

	/**
	 * The plain 13-point table with three outer points added per side (±34.71, ±45.56, ±52.71), 19
	 * in all; addExtCurvePoints merges this table into a curve.
	 */
	public static Object[] getStandardCtrlPointsExt()
	{
		double[] x = {-52.71, -45.56, -34.71, -30.17, -25.84, -23.24, -19.79, -15.02, -8.82, 0, 8.82, 15.02, 19.79, 23.24, 25.84, 30.17, 34.71, 45.56, 52.71};
		double[] y = {104.24, 73.92, 53.07, 44.96, 34.49, 25.37, 15.55, 7.58, 2.24, 0, 2.24, 7.58, 15.55, 25.37, 34.49, 44.96, 53.07, 73.92, 104.24};
		return new Object[] {x,y};
	}

	/**
	 * Nine-point subset of the plain and extended tables spanning x ±34.71; the create method uses
	 * it for volumes that are not wide.
	 */
	public static Object[] getStandardCtrlPoints7()
	{
		double[] x = {-34.71, -30.17, -23.24, -15.02, 0, 15.02, 23.24, 30.17, 34.71};
		double[] y = {53.07, 44.96, 25.37, 7.58, 0, 7.58, 25.37, 44.96, 53.07};
		return new Object[] {x,y};
	}

	/**
	 * Thirteen points: the nine-point table plus ±45.56 and ±52.71 at the ends; the create method
	 * uses it for wide volumes.
	 */
	public static Object[] getStandardCtrlPoints7Ext()
	{
		double[] x = {-52.71, -45.56, -34.71, -30.17, -23.24, -15.02, 0, 15.02, 23.24, 30.17, 34.71, 45.56, 52.71};
		double[] y = {104.24, 73.92, 53.07, 44.96, 25.37, 7.58, 0, 7.58, 25.37, 44.96, 53.07, 73.92, 104.24};
		return new Object[] {x,y};
	}

	/**
	 * Outer points match the plain table, while the points inside ±25.84 differ, e.g. 8.28 at y
	 * 3.69 instead of 8.82 at y 2.24.
	 */
	public static Object[] getStandardVCtrlPoints()
	{
		double[] x =  new double[]{-30.17, -25.84, -22.7, -18.62, -13.78, -8.28, 0, 8.28, 13.78, 18.62, 22.7, 25.84, 30.17};
		double[] y =  new double[]{44.96, 34.49, 25.7, 16.62, 9.29, 3.69, 0, 3.69, 9.29, 16.62, 25.7, 34.49, 44.96};

		return new Object[] {x,y};
	}

	public static Object[] getStandardVCtrlPointsExt()
	{
		double[] x =  new double[]{-52.71, -45.56, -34.71, -30.17, -25.84, -22.7, -18.62, -13.78, -8.28, 0, 8.28, 13.78, 18.62, 22.7, 25.84, 30.17, 34.71, 45.56, 52.71};
		double[] y =  new double[]{104.24, 73.92, 53.07, 44.96, 34.49, 25.7, 16.62, 9.29, 3.69, 0, 3.69, 9.29, 16.62, 25.7, 34.49, 44.96, 53.07, 73.92, 104.24};

		return new Object[] {x,y};
	}

	public static Object[] getStandardVCtrlPoints7()
	{
		double[] x =  new double[]{-34.71, -30.17, -22.7, -13.78, 0, 13.78, 22.7, 30.17, 34.71};
		double[] y =  new double[]{53.07, 44.96, 25.7, 9.29, 0, 9.29, 25.7, 44.96, 53.07};

		return new Object[] {x,y};
	}

	public static Object[] getStandardVCtrlPoints7Ext()
	{
		double[] x =  new double[]{-52.71, -45.56, -34.71, -30.17, -22.7, -13.78, 0, 13.78, 22.7, 30.17, 34.71, 45.56, 52.71};
		double[] y =  new double[]{104.24, 73.92, 53.07, 44.96, 25.7, 9.29, 0, 9.29, 25.7, 44.96, 53.07, 73.92, 104.24};

		return new Object[] {x,y};
	}

	/**
	 * Points inside ±23.24 differ from the plain table and lie flatter near the middle, e.g. 9.17
	 * at y 1.31.
	 */
	public static Object[] getStandardBoxCtrlPoints()
	{
		double[] x =  new double[]{-30.17, -25.84, -23.24, -20.16, -16.2, -9.17, 0, 9.17, 16.2, 20.16, 23.24, 25.84, 30.17};
		double[] y =  new double[]{44.96, 34.49, 25.37, 15.22, 5.96, 1.31, 0, 1.31, 5.96, 15.22, 25.37, 34.49, 44.96};

		return new Object[] {x,y};
	}

	public static Object[] getStandardBoxCtrlPointsExt()
	{
		double[] x =  new double[]{-52.71, -45.56, -34.71, -30.17, -25.84, -23.24, -20.16, -16.2, -9.17, 0, 9.17, 16.2, 20.16, 23.24, 25.84, 30.17, 34.71, 45.56, 52.71};
		double[] y =  new double[]{104.24, 73.92, 53.07, 44.96, 34.49, 25.37, 15.22, 5.96, 1.31, 0, 1.31, 5.96, 15.22, 25.37, 34.49, 44.96, 53.07, 73.92, 104.24};

		return new Object[] {x,y};
	}

	public static Object[] getStandardBoxCtrlPoints7()
	{
		double[] x =  new double[]{-34.71, -30.17, -23.24, -16.2, 0, 16.2, 23.24, 30.17, 34.71};
		double[] y =  new double[]{53.07, 44.96, 25.37, 5.96, 0, 5.96, 25.37, 44.96, 53.07};

		return new Object[] {x,y};
	}

	public static Object[] getStandardBoxCtrlPoints7Ext()
	{
		double[] x =  new double[]{-52.71, -45.56, -34.71, -30.17, -23.24, -16.2, 0, 16.2, 23.24, 30.17, 34.71, 45.56, 52.71};
		double[] y =  new double[]{104.24, 73.92, 53.07, 44.96, 25.37, 5.96, 0, 5.96, 25.37, 44.96, 53.07, 73.92, 104.24};

		return new Object[] {x,y};
	}

	/**
	 * Chooses the 13-point extended table for wide volumes and the 9-point table otherwise, then
	 * converts it to pixel points with alignToVolume.
	 */
	public static LinkedList<java.awt.Point> createStandardCtrlPoints(VolumePosition aVolPos)
	{
		double[] x = {0.0};
		double[] y= {0.0};
		Object[] curve = {x,y} ;

		if(isWideVolume(aVolPos))
		{
			curve = getStandardCtrlPoints7Ext();
		}
		else
		{
			curve = getStandardCtrlPoints7();
		}
		double x_Curve_Ctrl[] = (double[])curve[0];
		double y_Curve_Ctrl[] = (double[])curve[1];

		return alignToVolume(x_Curve_Ctrl, y_Curve_Ctrl, aVolPos);
	}


	/**
	 * Same selection and mapping as createStandardCtrlPoints, using the V tables.
	 */
	public static LinkedList<java.awt.Point> createStandardVCtrlPoints(VolumePosition aVolPos)
	{
		double[] x = {0.0};
		double[] y= {0.0};
		Object[] curve = {x,y} ;

		if(isWideVolume(aVolPos))
		{
			curve = getStandardVCtrlPoints7Ext();
		}
		else
		{
			curve = getStandardVCtrlPoints7();
		}
		double x_Curve_Ctrl[] = (double[])curve[0];
		double y_Curve_Ctrl[] = (double[])curve[1];

		return alignToVolume(x_Curve_Ctrl, y_Curve_Ctrl, aVolPos);
	}

	/**
	 * Same selection and mapping as createStandardCtrlPoints, using the Box tables.
	 */
	public static LinkedList<java.awt.Point> createStandardBoxCtrlPoints(VolumePosition aVolPos)
	{
		double[] x = {0.0};
		double[] y= {0.0};
		Object[] curve = {x,y} ;

		if(isWideVolume(aVolPos))
		{
			curve = getStandardBoxCtrlPoints7Ext();
		}
		else
		{
			curve = getStandardBoxCtrlPoints7();
		}
		double x_Curve_Ctrl[] = (double[])curve[0];
		double y_Curve_Ctrl[] = (double[])curve[1];

		return alignToVolume(x_Curve_Ctrl, y_Curve_Ctrl, aVolPos);
	}

	/**
	 * Divides 0.154 by the smaller of sizeX and sizeY over 501, so a 501-voxel short side gives
	 * 0.154 and a 250-voxel one about 0.309.
	 */
	public static double getScale1(VolumePosition aVolumePosition)
	{
		return (0.154/(Math.min(aVolumePosition.sizeX, aVolumePosition.sizeY)/501.0)); // x coef reference scale 0.154
	}

	/**
	 * Divisor that alignToVolume applies to every table entry; it grows linearly with pixelSize,
	 * so 0.2 gives about 0.2308.
	 */
	public static double getScale2(VolumePosition aVolumePosition)
	{
		return (1.1538461538461537*aVolumePosition.pixelSize); // scale coef
	}

	/**
	 * Yields the same points as alignToVolume with the same getScale2-equal factor and also prints
	 * several alternative scale coefficients for comparison.
	 */
	public static LinkedList<java.awt.Point> alignToVolumeOld (double[] aX, double[] aY, VolumePosition aVolPos)
	{
		System.out.println("PanoramicCurve size:");
		LinkedList<Point> ret = new  LinkedList<Point>();

		double coefX1 = 0.154/(aVolPos.sizeX/501.0)*(0.154/aVolPos.pixelSize); // x coef reference scale 0.154
		double coefX2 = 0.154/(aVolPos.sizeX/501.0); // x coef reference scale 0.154
		double coefX3 = 100.0/(60.0/aVolPos.pixelSize);
		double coefX = 1.1538461538461537*aVolPos.pixelSize; // scale coef

		System.out.println("alignToVolume: SizeX :" + aVolPos.sizeX + " Pixel " + aVolPos.pixelSize + "  coef1: " + coefX1 +  "  coef2: " + coefX2 + "  coef3: " + coefX3 );
		System.out.println("alignToVolume:  coef4: " + coefX + " pano box mm:" + 60.0/coefX*aVolPos.pixelSize);

		if(aVolPos.posX != 0 && aVolPos.posY != 0)
		{
			double coefY1 = 0.154/(Math.min(aVolPos.sizeX, aVolPos.sizeY)/501.0 * (0.154/aVolPos.pixelSize));
			double coefY =coefX;

			System.out.println("alignToVolume: POSX " + aVolPos.posX + "  POSY " + aVolPos.posY + "  POSZ " + aVolPos.posZ + " Pixel " + aVolPos.pixelSize +  "  coef: " + coefY );
			for(int i=0; i< aX.length; i++)
			{
				int x = (int)(aX[i]/coefY + aVolPos.sizeX/2 - aVolPos.posX/aVolPos.pixelSize);
				int y = (int)(aY[i]/coefY + aVolPos.sizeY/2 - (aVolPos.posY - 9)/aVolPos.pixelSize);
				ret.add(	new Point(	x,y));
			}
		}
		else
		{
			double coefY = 0.154/(Math.min(aVolPos.sizeX, aVolPos.sizeY)/501.0);
			coefY = coefX;

			System.out.println("alignToVolume: no POSX,POSY defined for the volume, using default scalling : " + coefY );
			for(int i=0; i< aX.length; i++)
			{
				int x = (int)(aX[i]/coefY + aVolPos.sizeX/2);
				int y = (int)(aY[i]/coefY + (aVolPos.sizeY/4.55));
				ret.add(	new Point(	x,y));
			}
		}


		System.out.println("PanoramicCurve scaled size:");

		return ret;
	}


	/**
	 * Converts each table entry to a pixel point by dividing it by the getScale2 factor and adding
	 * an offset, with int casts truncating toward zero. aY must be at least as long as aX.
	 */
	public static LinkedList<java.awt.Point> alignToVolume (double[] aX, double[] aY, VolumePosition aVolPos)
	{
		LinkedList<Point> ret = new  LinkedList<Point>();

		System.out.println("PanoramicCurve size:");

		double coefY = getScale2 (aVolPos);

		System.out.println("alignToVolume: SizeX :" + aVolPos.sizeX + " Pixel " + aVolPos.pixelSize +  "  coef: " + coefY );

		// Both posX and posY must be nonzero for the positioned branch; a zero on either axis
		// falls back to default alignment.
		if(aVolPos.posX != 0 && aVolPos.posY != 0)
		{
			System.out.println("alignToVolume: POSX " + aVolPos.posX + "  POSY " + aVolPos.posY + "  POSZ " + aVolPos.posZ);
			for(int i=0; i< aX.length; i++)
			{
				// The curve centre moves from the volume middle by the position in pixels, e.g.
				// posX 10 at pixelSize 0.2 shifts x by -50, and y uses posY less 9 before
				// conversion.
				int x = (int)(aX[i]/coefY + aVolPos.sizeX/2 - aVolPos.posX/aVolPos.pixelSize);
				int y = (int)(aY[i]/coefY + aVolPos.sizeY/2 - (aVolPos.posY - 9)/aVolPos.pixelSize);
				ret.add(	new Point(	x,y));
			}
		}
		else
		{
			System.out.println("alignToVolume: no POSX,POSY defined for the volume, using default aligning");
			// With sizeX = sizeY = 500 and pixelSize 0.2 (factor about 0.23077), the entry (34.71,
			// 53.07) gives x = (int)(150.41 + 250) = 400 and y = (int)(229.97 + 109.89) = 339.
			for(int i=0; i< aX.length; i++)
			{
				int x = (int)(aX[i]/coefY + aVolPos.sizeX/2);
				int y = (int)(aY[i]/coefY + (aVolPos.sizeY/4.55));
				ret.add(	new Point(	x,y));
			}
		}



		System.out.println("PanoramicCurve scaled size:");
		return ret;
	}

	/**
	 * Translates every point of aEst in place so the point picked by PanoramicFit.getIndexMinY
	 * lands on aMinStd, and returns the same list. For example, a picked point (120,80) with
	 * aMinStd (100,50) gives dX 20 and dY 30, so each point moves by (-20,-30). An empty list
	 * comes back untouched, and aMinStd is then not read.
	 */
	public static LinkedList<java.awt.Point> alignToPoint (LinkedList<java.awt.Point> aEst, java.awt.Point aMinStd)
	{
		if(!aEst.isEmpty())
		{
			int iMinEst = PanoramicFit.getIndexMinY(aEst);
			java.awt.Point minEst = aEst.get(iMinEst);

			System.out.println("alignToPoint: minStdPoint  (" + aMinStd.x + "," + aMinStd.y + ")");
			System.out.println("alignToPoint: minEstPoint  (" + minEst.x + "," + minEst.y +  ")" + " Index: " + iMinEst);

			int dX = minEst.x - aMinStd.x;
			int dY = minEst.y - aMinStd.y;

			System.out.println("alignToPoint: dX:" + dX + "  dY:" + dY + "\n");

			// The Point objects themselves are mutated, so any other holder of these Points sees
			// the shift as well.
			for(Point p : aEst)
			{
				p.x -= dX;
				p.y -= dY;
			}
		}
		return aEst;
	}

	/**
	 * Copies the coordinates into double arrays so both overloads share one bounds computation.
	 */
	public static Point[] getBoundaryBox(LinkedList<Point> aPoint)
	{

		double[] x = new double[aPoint.size()];
		double[] y = new double[aPoint.size()];
		int i =0;
		for (Point p : aPoint)
		{
			x[i] = p.x;
			y[i] = p.y;
			i++;
		}

		return getBoundaryBox(x,y);
	}

	/**
	 * Returns the {min, max} corners with coordinates truncated to int. max starts at 0 and so
	 * never drops below it. If either array is empty, or all of an axis's values are 0 or less,
	 * both corners come back as (0,0).
	 */
	public static Point[] getBoundaryBox(double[] aX, double[] aY)
	{
		Point min = new Point();
		Point max = new Point();

		min.x =  Integer.MAX_VALUE;
		min.y = Integer.MAX_VALUE;

		max.x = 0;
		max.y = 0;

		for(int i=0; i<aX.length; i++)
		{
			if(aX[i] < min.x)
				min.x =(int)aX[i];
			if(aX[i] > max.x)
				max.x =(int)aX[i];
		}

		for(int i=0; i<aY.length; i++)
		{
			if(aY[i] < min.y)
				min.y =(int)aY[i];
			if(aY[i] > max.y)
				max.y =(int)aY[i];
		}

		if(min.x ==  Integer.MAX_VALUE || min.y ==  Integer.MAX_VALUE || max.x == 0  || max.y == 0 )
		{
			min.x = max.x = min.y = max.y = 0;
			return new Point[]{min,max};
		}

		int width = max.x - min.x;
		int height = max.y - min.y;

		System.out.println("getBoundaryBox: width: " + width  + " height: " + height);

		return new Point[]{min,max};
	}

	/**
	 * Aligns the 19-point getStandardCtrlPointsExt table to the volume, whatever table ctrlpoints
	 * came from. It then shifts the table so its getIndexMinY point coincides with that of
	 * ctrlpoints, and only after that shift does PanoramicFit.mergeCurvePoints combine the two
	 * lists.
	 */
	public static LinkedList<Point> addExtCurvePoints(LinkedList<Point> ctrlpoints, VolumePosition aVolPos)
	{
		double[] x = {0.0};
		double[] y= {0.0};
		Object[] stdCtrlPointsExt = {x,y} ;

		stdCtrlPointsExt = getStandardCtrlPointsExt();
		x = (double[])stdCtrlPointsExt[0];
		y = (double[])stdCtrlPointsExt[1];
		LinkedList<Point> extCtrlPoint = alignToVolume(x, y, aVolPos);

		int iExtMin = PanoramicFit.getIndexMinY(extCtrlPoint);
		int iCurveMin = PanoramicFit.getIndexMinY(ctrlpoints);

		Point extMin = extCtrlPoint.get(iExtMin);
		Point curveMin = ctrlpoints.get(iCurveMin);

		// For example, curveMin (250,120) and extMin (248,110) give dX 2 and dY 10, so each
		// extended point moves by (+2,+10).
		int dX  = curveMin.x - extMin.x;
		int dY  = curveMin.y - extMin.y;

		for(Point p: extCtrlPoint)
		{
			p.x += dX;
			p.y += dY;
		}

		Point ptMin = extCtrlPoint.get(PanoramicFit.getIndexMinY(extCtrlPoint));
		Point ptMin2 = ctrlpoints.get(PanoramicFit.getIndexMinY(ctrlpoints));


		return PanoramicFit.mergeCurvePoints(ctrlpoints, extCtrlPoint);
	}

	/**
	 * Truncates each coordinate toward zero, so -8.82 becomes -8 and 8.82 becomes 8. The length
	 * follows aX, so aY must be at least as long.
	 */
	public static LinkedList<Point> toPointList(double[] aX, double[] aY)
	{
		LinkedList<Point> p = new LinkedList<Point>();

		for(int i=0; i< aX.length; i++)
		{
			p.add	(new Point( (int)aX[i], (int)aY[i] ));
		}
		return p;
	}

	/**
	 * Prints two lines in array-literal form, e.g. name C with x {1.0, 2.0} gives C_X = [1.0, 2.0
	 * ];. aCurve must hold double arrays at indexes 0 and 1, as the table getters return.
	 */
	public static void dumpCurve(Object[] aCurve, String aName)
	{
		double[] x = {0.0};
		double[] y= {0.0};

		x = (double[])aCurve[0];
		y = (double[])aCurve[1];

		String line = "" ;
		line = aName + "_X = [";
		for(int i=0;i < x.length;i++)
		{
			line += x[i];
			if(i!= x.length -1)
				line += ", ";
		}
		line += " ];";

		System.out.println(line);


		line = aName + "_Y = [";
		for(int i=0;i < y.length;i++)
		{
			line += y[i];
			if(i!= y.length -1)
				line += ", ";
		}
		line += " ];";

		System.out.println(line);
	}

	/**
	 * Prints the plain, 7Ext and Ext tables of the three curve shapes in three groups of three,
	 * with blank lines around each group.
	 */
	public static void dumpAllCurves()
	{
		double[] x = {0.0};
		double[] y= {0.0};
		Object[] curve = {x,y} ;

		System.out.println();

		curve = getStandardCtrlPoints();
		dumpCurve(curve, "StandardCtrlPoints");

		curve = getStandardVCtrlPoints();
		dumpCurve(curve, "StandardVCtrlPoints");


		curve = getStandardBoxCtrlPoints();
		dumpCurve(curve, "StandardBoxCtrlPoints");

		System.out.println();

		curve = getStandardCtrlPoints7Ext();
		dumpCurve(curve, "StandardCtrlPoints7Ext");

		curve = getStandardVCtrlPoints7Ext();
		dumpCurve(curve, "StandardVCtrlPoints7Ext");

		curve = getStandardBoxCtrlPoints7Ext();
		dumpCurve(curve, "StandardBoxCtrlPoints7Ext");

		System.out.println();

		curve = getStandardCtrlPointsExt();
		dumpCurve(curve, "StandardCtrlPointsExt");

		curve = getStandardVCtrlPointsExt();
		dumpCurve(curve, "StandardVCtrlPointsExt");

		curve = getStandardBoxCtrlPointsExt();
		dumpCurve(curve, "StandardBoxCtrlPointsExt");

		System.out.println();

	}
}
