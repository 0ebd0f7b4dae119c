package torrotor.panoramic;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.vecmath.Point2d;

import torrotor.ui.Vec3;

import ralradex.tools.RxDebug;

import sellemex.spline.SplineFactory;

/**
 * Middle spline plus a fan of parallel splines offset to both sides of it, stored by index
 * 0..m_ParallelCurveCnt with the middle at m_ParallelCurveCnt/2. Parallel splines, their control
 * points and their contours are computed lazily on first request and cached.
 */
public class PanoramicCurve {
    
    /** Array for VEC3 points of spline. 1st index is parallel spline index, 2nd index is spline according point */
    protected ArrayList[] m_Vec3CurveStorage;
    /** Spline through the middle control points */
    protected ArrayList<Vec3[]> m_MiddleVec3Curve;
    /** Storage for the control points of every parallel spline */
    protected LinkedList[] m_CtrlPntStorage;
    /** Control points of the middle spline */
    protected LinkedList<Point> m_MiddleCtrlPnts = new LinkedList<Point>();
    /** Contours of all panoramic curves with respect the value of a voxel and thickness of curve */
    private Hashtable<Integer, Point2d[]> m_CurveContourStorage = new Hashtable<Integer, Point2d[]>();
    
    /** Spline of points calculated using Catmull-Rom spline method and specific control points. contains "x,y(opt. z)" */
    private double[] m_MiddleSpline;
    /** Number of sample points across the thickness (2 * depth steps + 1) */
    private int pointsPerVoxel;
    /** Count of depth steps for which the source volume data will be analysed */
    private int m_DepthSteps = 0;
    /** Division of the Catmull Rom Spline method to calculate a line which recreates the path with accuracy */
    private int catmullDivision = 400;
    /** Parallel (Spline) Curve Count */
    protected int m_ParallelCurveCnt = 100;
    /** Distance between splines */
    protected double m_SplineDistance = 2.0;
    /** Current spline index */
    protected int m_Current = (int) Math.floor(m_ParallelCurveCnt/2);
    /** Name of this spline */
    private String m_Id;
    /** TRUE if this spline standard jaw curve */
    private boolean m_StandardSpline = false;
    /** Image filter sharpen */
    private boolean m_Sharpen = false;
    /** Image filter auto levels */
    private boolean m_AutoLevels = false;
    /** Image filter noise reduction */
    private boolean m_NoiseReduction = false;
    /** Distance between transverse sections */
    private double m_SectionDistance;
    /** Width of a transverse section */
    private double m_SectionWidth;
    /** Thickness of the curve in [mm] */
    private double m_Thickness = 0.0;
    /** Size of a pixel in [mm] and scaling between pixel and 3D voxel values of image data */
    protected double m_PixelSize = 0.16;
    
    
    private ArrayList<ArrayList<Vec3[]>> m_PanoramicAutofocusSlices = null;
    private ArrayList<ArrayList<Vec3[]>> m_PanoramicAutofocusCurve = null;
    private ArrayList<ArrayList<Vec3[]>> m_PanoramicAutofocusCurveRendRotated = null;
    
    
    /**
     * Create a Panoramic Curve with ID and StandardSpline Flag
     * @param id Id / name of the spline
     * @param standardSpline True if it is standard jaw curve
     * @param pixeSize Size of a pixel
     */
    public PanoramicCurve(String id, boolean standardSpline, double pixeSize){
        this.m_Id = id;
        this.m_StandardSpline = standardSpline;
        this.m_PixelSize = pixeSize;
    }
    
    public String getId(){
        return m_Id;
    }
    
    public boolean isStandardSpline(){
        return m_StandardSpline;
    }
    
    public void setAsStandard(){
        m_StandardSpline = true;
    }
    
    /**
     * Set depth the volume data will be analysed
     *
     * @param thickness Thickness of the curve, at least 0.1
     */
    public void setThickness(double thickness) {
        // The thickness is clamped so that there is always some depth.
        if(thickness<0.1) thickness = 0.1;
        this.m_Thickness = thickness;
        // For example, a thickness of 1.0 and a pixel size of 0.16 gives floor(1.0 / 0.32) = 3
        // depth steps and 7 points per voxel.
        m_DepthSteps = (int) Math.floor(m_Thickness / (2 * m_PixelSize));
        pointsPerVoxel = 2 * m_DepthSteps + 1; 
        // Recalculate Contour when thickness changed
        m_CurveContourStorage = new Hashtable<Integer, Point2d[]>();
    }

    /**
     * Division of the Catmull-Rom Spline method.
     * Default is 400.
     *
     * @param catmullDivision
     */
    public void setCatmullDivision(int catmullDivision) {
        this.catmullDivision = catmullDivision;
    }

    /**
     * Sets the distance between two transverse sections
     * and the width of one section.
     * @param sectionDistance
     * @param sectionWidth
     */
    public void setSectionParameters(double sectionDistance, double sectionWidth) {
        this.m_SectionDistance = sectionDistance;
        this.m_SectionWidth = sectionWidth;
    }
    
    /**
     * Image filter sharpen
     * @param sharpen true for filtered image, false for unfiltered image
     */
    public void setSharpen(boolean sharpen) {
        this.m_Sharpen = sharpen;
    }

    /**
     * Image filter noise reduction
     * @param noiseReduction true for filtered image, false for unfiltered image
     */
    public void setNoiseReduction(boolean noiseReduction) {
        this.m_NoiseReduction = noiseReduction;
    }
    
    /**
     * Image filter auto levels
     * @param autoLevels true for filtered image, false for unfiltered image
     */
    public void setAutoLevels(boolean autoLevels) {
        this.m_AutoLevels = autoLevels;
    }
    
    public void setSplineDistance(double distance) {
        this.m_SplineDistance = distance;
    }
    
    /**
     * Feeds the PanoramicSpline with MiddleControl Points.
     * Calculates a MiddleSpline
     * and resets the storage of parallel splines and control points
     * @param manuallyPlacedPoints
     */
    public void createPanoramicCurve(LinkedList<Point> manuallyPlacedPoints) {
        Point current;
        Point last = null;
        double lastDeviation = 1;
        int counter = 0;
        // Place Points at array
        if (manuallyPlacedPoints.size() > 1) {
            // Each control point takes 3 doubles (x, y, z). z stays 0 because the curve is planar.
            double[] ctrlPoints = new double[3 * manuallyPlacedPoints.size()];
            for (int p = 0; p < manuallyPlacedPoints.size(); p++) {
                current = manuallyPlacedPoints.get(p);
                ctrlPoints[counter] = current.x;
                ctrlPoints[counter + 1] = current.y;
                if (p > 0) {
                    if (lastDeviation < last.distance(current)) {
                        lastDeviation = last.distance(current);
                    }
                }
                last = current;
                counter += 3;
            }
            
            // Set Catmull Division for InsertingPoints.
            catmullDivision = (int) lastDeviation * 3;
            // Create Spline with AbsolutMaximum => AbsoluteDivision
            m_MiddleSpline = SplineFactory.createCatmullRom(ctrlPoints,
                    catmullDivision);
            // Store the middle curve
            ArrayList<Vec3[]> vec3 = convertSplineToVec3Curve(m_MiddleSpline);
            m_MiddleVec3Curve = vec3;
            // Insert Calculated Spline at MiddleIndex
            m_Current = (int) Math.floor(m_ParallelCurveCnt/2);
            // Insert Values at Middle
            m_Vec3CurveStorage = new ArrayList[m_ParallelCurveCnt+1];
            m_Vec3CurveStorage[m_Current] = vec3;
            // Insert Control Point at MiddleIndex of LinkedList
            m_MiddleCtrlPnts = manuallyPlacedPoints;
            m_CtrlPntStorage = new LinkedList[m_ParallelCurveCnt+1];
            m_CtrlPntStorage[m_Current] = manuallyPlacedPoints;
            
            // The contours depend on the spline geometry, so any cached ones are dropped.
            m_CurveContourStorage = new Hashtable<Integer, Point2d[]>();
        }
    }
    
    /**
     * Fill points in array as dot with spacing of 1.
     *
     * @param spline2D Points as list
     * @return Array of spline points
     */
    private ArrayList<Vec3[]> convertSplineToVec3Curve(double[] spline2D) {
        ArrayList<Vec3[]> points = new ArrayList<Vec3[]>();
        double x1, y1, x2, y2, deviation, skipDeviation;
        x1 = spline2D[0];
        y1 = spline2D[1];
        skipDeviation = deviation = 0;

        Point2d startPoint = new Point2d();
        Point2d endPoint = new Point2d();
        // Catmull Rom Spline has a 2D array
        for (int j = 3; j < spline2D.length; j = j + 3) {
            x2 = spline2D[j];
            y2 = spline2D[j + 1];
            startPoint.set(x1, y1);
            endPoint.set(x2, y2);
            deviation = startPoint.distance(endPoint);
            skipDeviation += deviation;
            if (skipDeviation >= 1) {
                Point2d extraPoint = new Point2d();
                // Fraction of the current segment at which the accumulated length reached 1. For
                // example, with deviation 0.4 and skipDeviation 1.2, t = 1 - 0.2 / 0.4 = 0.5. The
                // decrement below keeps the 0.2 remainder for the next segment. At most one sample
                // is emitted per segment, so spacing is about 1 only while segments are shorter
                // than 1.
                double t = 1 - ((skipDeviation - 1) / deviation) ;
                extraPoint.interpolate(startPoint, endPoint, t);
                skipDeviation--;
                
                // Prepare Vektor from LivePoint to GoalPoint as Array
                Vec3[] data = new Vec3[3];
                data[0] = new Vec3(x1, y1, 0);
                // The second vector is the start point plus the segment direction rotated by 90
                // degrees (-dy, dx), giving the normal. Its length is the distance to extraPoint,
                // not 1, so users normalise it.
                data[1] = new Vec3(x1 - (extraPoint.y - y1), y1 + (extraPoint.x - x1), 0); 
                // Set Twist  
                data[2] = new Vec3(x1, y1, 1);
                points.add(data);
            }
            
            x1 = x2;
            y1 = y2;

        }
        return points;
    }

    /**
     * Calculates the two parallel splines at the given offset from the middle spline.
     *
     * Each middle control point is moved along the normal of the spline direction
     * by the offset (multiplier) to both sides, the moved points are stored
     * and Catmull-Rom splines are calculated from them.
     * 
     * @param deep index of the parallel spline
     */
    private void calculatePanoramicCurve(int deep) {
        // The offset grows by one pixel unit per index step from the middle. For example, with 100
        // curves, both deep 47 and deep 53 give 3.
        double multiplier = Math.abs(deep - m_ParallelCurveCnt/2);
        double[] ctrlPoints = new double[3 * m_MiddleCtrlPnts.size()];
        double[] mctrlPoints = new double[3 * m_MiddleCtrlPnts.size()];
        LinkedList listCtrlPoints = new LinkedList();
        LinkedList mlistCtrlPoints = new LinkedList();
        ListIterator lit = m_MiddleCtrlPnts.listIterator();
        for (int k = 0; k < m_MiddleCtrlPnts.size(); k++) {
            int ck = 3 * k;
            Point mc = (Point) lit.next();
            double dx = 0;
            double dy = 0;
            double mx = mc.x;
            double my = mc.y;
            
            if (k == 0) {
                // FrontLine
                // Select first two Points of Spline                                
                dx = m_MiddleSpline[3] - mx;
                dy = m_MiddleSpline[4] - my;
            } else {
                // Direction from the spline point before this control point
                dx = mx - m_MiddleSpline[(ck * catmullDivision) - 3];
                dy = my - m_MiddleSpline[(ck * catmullDivision) - 2];
            }
            
            // Calculdate Vector between MiddlePoints of Parael Spline Index
            // and its 90 degree rotated
            double len = Math.sqrt(dx * dx + dy * dy);
            double ndx = dx / len * multiplier;
            double ndy = dy / len * multiplier;
            
            // Left
            ctrlPoints[ck] = mx + ndy;
            ctrlPoints[ck + 1] = my - ndx;
            listCtrlPoints.add(new Point((int) (mx + ndy),
                    (int) (my - ndx)));
                    
            // Right
            mctrlPoints[ck] = mx - ndy;
            mctrlPoints[ck + 1] = my + ndx;
            mlistCtrlPoints.add(new Point((int) (mx - ndy),
                    (int) (my + ndx)));
        }
        
        // A single call fills both mirrored indices, deep and m_ParallelCurveCnt - deep. The left
        // set goes to the lower index, so index order runs consistently from one side to the
        // other.
        boolean left = false;
        if (m_ParallelCurveCnt/2 > deep) {
            left = true;
        }
        
        // Create Spline with AbsolutDivision => AbsolutMaximum
        ArrayList<Vec3[]> sp = convertSplineToVec3Curve(SplineFactory.createCatmullRom(ctrlPoints, catmullDivision));
        
        if (left) {
            m_Vec3CurveStorage[deep] = sp;
        } else {
            m_Vec3CurveStorage[m_ParallelCurveCnt - deep] = sp;
        }
                
        ArrayList<Vec3[]> ml = convertSplineToVec3Curve(SplineFactory.createCatmullRom(mctrlPoints, catmullDivision));
        if (left) {
            m_Vec3CurveStorage[m_ParallelCurveCnt - deep] = ml;
        } else {
            m_Vec3CurveStorage[deep] = ml;
        }
        
        // Insert Control Point from Right to Left
        if (left) {
            m_CtrlPntStorage[deep] = listCtrlPoints;
            m_CtrlPntStorage[m_ParallelCurveCnt - deep] = mlistCtrlPoints;
        } else {
            m_CtrlPntStorage[m_ParallelCurveCnt - deep] = listCtrlPoints;
            m_CtrlPntStorage[deep] = mlistCtrlPoints;
        }
    }
    
    /**
     * Calculates the points for each spline point of the spline with index "realSplineIndex".
     * The points depend on the thickness and the pixel size.
     * Through the spline point a line with the length thickness/(2*pixelSize) is spanned
     * in plus and in minus normal vector direction.
     * 
     * @param realSplineIndex index of the m_Vec3CurveStorage array
     * @return array with two points for every spline point. The first half holds the points
     * in minus normal direction, the second half the points in plus normal direction in reverse order.
     */
    public Point2d[] calculateContourPoints(int realSplineIndex)
    {
        ArrayList<Vec3[]> vec3s = getVec3Spline(realSplineIndex);
        // half of the double-lenght of contour line
        double halfWidth = this.m_Thickness / (2 * m_PixelSize);
        // the resulting points set has an even number of points
        Point2d[] resultingPoints = new Point2d[vec3s.size()*2];
        Vec3 contourDirectionVector;
        int splineIndex = 0;
        for (Vec3[] vec3arr : vec3s) {
            Vec3 actualPoint = vec3arr[0];
            Vec3 normalVec3 = vec3arr[1].sub(actualPoint);
            // The normal is normalised here because its stored length varies per sample. A
            // zero-length normal yields NaN points.
            contourDirectionVector = normalVec3.scale(1/normalVec3.len());

            Vec3 upPoint = actualPoint.add(contourDirectionVector.scale(-halfWidth));
            resultingPoints[splineIndex] = new Point2d(upPoint.x, upPoint.y);
            Vec3 downPoint = actualPoint.add(contourDirectionVector.scale(halfWidth));
            // Mirrored index, so sample 0 pairs with the last slot. For example, with 5 samples,
            // sample 1 goes to slots 1 and 8.
            resultingPoints[resultingPoints.length - splineIndex - 1] = new Point2d(downPoint.x, downPoint.y);

            splineIndex++;
        }
        return resultingPoints;
    }
    
    /**
     * A single offset line at a signed distance along the unit normal, with one point per sample.
     * This result is not cached.
     */
    public Point2d[] calculateContourPoints(int realSplineIndex, double confinedContourWidth)
    {
        ArrayList<Vec3[]> vec3s = getVec3Spline(realSplineIndex);
        // one point per spline point, moved along the normal by the given width
        Point2d[] resultingPoints = new Point2d[vec3s.size()];
        Vec3 contourDirectionVector;
        int splineIndex = 0;
        for (Vec3[] vec3arr : vec3s) {
            Vec3 actualPoint = vec3arr[0];
            Vec3 normalVec3 = vec3arr[1].sub(actualPoint);
            normalVec3 = normalVec3.scale(1/normalVec3.len());
            contourDirectionVector = normalVec3.scale(confinedContourWidth);

            Vec3 upPoint = actualPoint.add(contourDirectionVector);
            resultingPoints[splineIndex] = new Point2d(upPoint.x, upPoint.y);

            splineIndex++;
        }
        return resultingPoints;
    }
    
    /**
     * Set spline by index
     * Returns true if the current spline index has been changed, otherwise false
     *
     * @param index
     * @return
     */
    public boolean setSpline(int index) {
        // Returns false when the index is unchanged as well as when it is out of range.
        // m_Vec3CurveStorage must exist, so createPanoramicCurve must have succeeded before this
        // is called.
        if (m_Current != index && index >= 0 && index < m_Vec3CurveStorage.length) {
            m_Current = index;
            return true;
        }
        return false;
    }
    
    /**
     * Returns the thickness in [mm].
     * @return
     */
    public double getThickness()
    {
        return m_Thickness;
    }
    
    /**
     * Returns the distance [mm] between two transverse sections.
     * @return
     */
    public double getSectionDistance()
    {
        return m_SectionDistance;
    }
    
    /**
     * Returns the width [mm] of a transverse section.
     * @return
     */
    public double getSectionWidth()
    {
        return m_SectionWidth;
    }
    
    /**
     * Returns current used SplineIndex
     * 
     * @return
     */
    public int getCurrentSplineIndex() {
        return m_Current;
    }
    
    /**
     * Returns the points (center of a slice) of parallel Splines by index
     *
     * @param index
     * @return
     */
    public ArrayList<Point2d> getSplinePoints(int index) {
        ArrayList<Point2d> p = new ArrayList<Point2d>();
        
        // Computing an uncached spline here also fills its mirrored index.
        if (index >= 0 && m_Vec3CurveStorage.length >= index + 1) {
            if (m_Vec3CurveStorage[index] == null) {
                calculatePanoramicCurve(index);
            }
            ArrayList<Vec3[]> vec3s = m_Vec3CurveStorage[index];
            
            for (int k = 0; k < vec3s.size(); k++) {
                Vec3[] tmpVec3 = vec3s.get(k);
                Vec3 vec = tmpVec3[0];
                p.add(new Point2d(vec.x, vec.y));
            }
            return p;
        }
        return new ArrayList<Point2d>();
    }
    
    /**
     * Get the center splines
     *
     * @return
     */
    public ArrayList<Vec3[]> getMiddleVec3Spline() 
    {        
        return this.m_MiddleVec3Curve;
    }
    
    /**
     * Get the current spline
     *
     * @return
     */
    public ArrayList<Vec3[]> getVec3Spline() {
        return getVec3Spline(m_Current);
    }
    
    /** 
     * Get parallel spline by index, calculating it if needed.
     * Returns an empty list for an invalid index.
     * @param index
     */
    public ArrayList<Vec3[]> getVec3Spline(int index)
    {
        // Before createPanoramicCurve has run, the storage is null and an empty list is returned.
        if (m_Vec3CurveStorage == null || index < 0 || index >= m_Vec3CurveStorage.length) {
            return new ArrayList<Vec3[]>();
        }

        // look, if the spline was already calculated
        if (m_Vec3CurveStorage[index] == null) {
            calculatePanoramicCurve(index);
        }

        return m_Vec3CurveStorage[index];
    }
    
    /**
     * Returns original list of manuallyPlacedPoints
     *
     * @return
     */
    public LinkedList<Point> getMiddleCtrlPoints() {
        // This is a shallow copy: the list is new but the Point objects are shared with this
        // curve.
        return (LinkedList) m_MiddleCtrlPnts.clone();
    }
    
    /**
     * Returns ControlPoints of Panorama Curve
     *
     * @return
     */
    public LinkedList<Point> getCtrlPoints() 
    {
        return getCtrlPoints(m_Current);
    }
    
    /**
     * Returns ControlPoints of the spline by index
     *
     * @return
     */            
    public LinkedList<Point> getCtrlPoints(int index) 
    {
        // This requires createPanoramicCurve to have run, because both storage arrays are
        // dereferenced.
        if (index < 0 || index >= m_Vec3CurveStorage.length) {
            return new LinkedList<Point>();
        }

        // look, if the spline was already calculated
        if (m_CtrlPntStorage[index] == null) {
            calculatePanoramicCurve(index);
        }

        // The clone protects the cached list from modification by callers, but the Point objects
        // are shared.
        return (LinkedList<Point>) m_CtrlPntStorage[index].clone();
    }
       
    /**
     * Returns current ContourPoints from current Curve with respect to value
     * and thickness
     *
     * @return
     */
    public Point2d[] getContourPoints() 
    {        
        return getContourPoints(m_Current);
    }
    
    /**
     * Returns Contours of the PanoramicCurves (with respect to value and thickness)
     *
     * @param index
     * @return
     */
    public Point2d[] getContourPoints(int index) 
    {
        Point2d[] contourPoints;

        // The cache is keyed by spline index. It is cleared whenever the thickness or the middle
        // curve changes.
        Integer curveIndex = new Integer(index);

        // look, if this contour is already calculated
        if (m_CurveContourStorage.containsKey(curveIndex)) {
            return m_CurveContourStorage.get(curveIndex);
        }

        // calculate and put in storage    
        contourPoints = calculateContourPoints(index);
        m_CurveContourStorage.put(curveIndex, contourPoints);

        // return calculated point array
        return contourPoints;
    }
    
    /**
     * Return Width of Panoramic Image for specific index
     *
     * @param index
     * @return
     */
    public int getPanoramicWidth(int index) {
        // The image width equals the number of samples of roughly unit spacing along that spline.
        return getVec3Spline(index).size();
    }
    
    /**
     * Return Count of Parrallel Splines
     *
     * @return
     */
    public int getSplineCount() {
        return m_ParallelCurveCnt;
    }
    
    
    /**
     * return wether the panoramic images are filtered
     * with a sharpen filter or not
     * @return
     */
    public boolean getSharpen() {
        return m_Sharpen;
    }
    
    /**
     * return wether the panoramic images are filtered
     * with an auto level filter or not
     * @return
     */
    public boolean getAutoLevels() {
        return m_AutoLevels;
    }
    
    /**
     * return wether the panoramic images are filtered
     * with a noise reduction filter or not
     * @return
     */
    public boolean getNoiseReduction() {
        return m_NoiseReduction;
    }
    
    public double getSplineDistance() {
        return m_SplineDistance;
    }
    
    public int getCatmullDivision() {
        return catmullDivision;
    }
    
    public int getPointsPerVoxel() {
        return pointsPerVoxel;
    }
    
    public void setPanoramicAutofocusSlices(ArrayList<ArrayList<Vec3[]>> autofocusSlices) 
    {
        m_PanoramicAutofocusSlices = autofocusSlices;
    }
    
    public ArrayList<ArrayList<Vec3[]>> getPanoramicAutofocusSlices() 
    {
        return m_PanoramicAutofocusSlices;
    }
    
    public void setPanoramicAutofocusCurve(ArrayList<ArrayList<Vec3[]>> contourpoints) 
    {
    	m_PanoramicAutofocusCurve = contourpoints;
    }
    
    public  ArrayList<ArrayList<Vec3[]>> getPanoramicAutofocusCurve() 
    {       
        return m_PanoramicAutofocusCurve;
    }
    
    public void setPanoramicAutofocusCurveRendRotated(ArrayList<ArrayList<Vec3[]>> contourSlices) 
    {
    	m_PanoramicAutofocusCurveRendRotated = contourSlices;
    }
    
    public ArrayList<ArrayList<Vec3[]>> getPanoramicAutofocusCurveRendRotated(){    	
        return m_PanoramicAutofocusCurveRendRotated;
    }
    
    public void debugDump() {
        RxDebug.print ("PanoramicCurve ID:"+ getId());
        RxDebug.print ("Thickness:" + getThickness());
        RxDebug.print ("SplineCount: " + getSplineCount());
        RxDebug.print ("SplineDistance: " + getSplineDistance());
        RxDebug.print ("CatmullDivision: " + getCatmullDivision());
        RxDebug.print ("SectionDistance: " + getSectionDistance());
        RxDebug.print ("SectionWidth: " + getSectionWidth());
        RxDebug.print ("DepthSteps: " + m_DepthSteps);
        RxDebug.print ("pixelSize: " + this.m_PixelSize);
    }
    
    public static void printArraySize(String name, ArrayList<ArrayList<Vec3[]>> ar) {
        if (ar != null && !ar.isEmpty()) {
            if (ar.get(0) != null) {
                // The size of the innermost array is read from the first element only, so all
                // elements are assumed to be equally sized.
                if (ar.get(0).get(0) != null) {
                    System.out.println(name + ar.size() + "x" + ar.get(0).size() + "x"  + ar.get(0).get(0).length + " points");
                }
            }
        }
    }
    
    public static void printArraySize2(String name, ArrayList<Vec3[]> ar) {
        if (ar != null && !ar.isEmpty()) {
            if (ar.get(0) != null) {
                System.out.println(name + ar.size() + "x" + ar.get(0).length + " points");
            }
        }
    }
}
