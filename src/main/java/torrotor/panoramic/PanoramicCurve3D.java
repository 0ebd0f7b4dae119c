/*
 * Builds stacks of 3D splines around one parallel-curve index. Each builder asks the base class
 * for the spline at several nearby indexes through getVec3Spline, sets or scales the z of their
 * points to place them as slices, and cuts or pads them to a common length, centered.
 * getVec3Spline3D fills m_Vec3DCurveStorage lazily through getVec3DSplines and hands out copies,
 * setVec3Spline3D stores copies, and calculatePanoramicCurve3D writes a slot directly, so that
 * slot array is the state they share. Each spline is a list of three-element Vec3 arrays, and
 * static helpers copy, scale, trim, dump and index such lists. Several numbered getVec3Spline3D
 * variants pick indexes and z levels from the cube's size, pixel size or teeth level, and most
 * methods print progress to standard output.
 */
package torrotor.panoramic;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.vecmath.Point2d;

import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;

/**
 * Takes m_ParallelCurveCnt, m_SplineDistance, m_PixelSize and the per-index getVec3Spline from
 * PanoramicCurve; in every spline each entry is a three-element Vec3 array that the dumps label C,
 * W and H.
 */
public class PanoramicCurve3D extends PanoramicCurve{

  /**
   * Cache of built slice stacks, one slot per parallel-curve index from 0 to m_ParallelCurveCnt
   * inclusive, where a null slot means nothing is built yet; it is a raw ArrayList array because
   * Java cannot create an array of a generic type.
   */
  protected  ArrayList[] m_Vec3DCurveStorage;
   /**
    * Supplies the pixel size, z size and teeth level that set slice spacing and z placement.
    */
   VoxelCube m_Cube = null;
   CubeOrientation m_Orientation = null;
 
   /**
    * The cube must be non-null, since its pixel size is read inside the super call, before the
    * field is assigned.
    */
   public PanoramicCurve3D(VoxelCube cube, CubeOrientation orientation) {
    super("Pano3Dtest", false, cube.getPixelSizeMM());
   
    this.setThickness(6.4);
    m_Cube = cube;
    m_Orientation = orientation;
        
    
    // Sized one past m_ParallelCurveCnt, which is read after the super call, so index
    // m_ParallelCurveCnt is a valid slot, matching the upper clamp in getVec3DSplines.
    m_Vec3DCurveStorage = new ArrayList[m_ParallelCurveCnt + 1];
    
   
  }

   /**
    * An index outside the slots gives an empty list rather than null; otherwise the cached stack
    * is returned, built on demand.
    */
   public ArrayList<ArrayList<Vec3[]>> getVec3Spline3D(int coord) {
    if( m_Vec3DCurveStorage==null || coord<0 ||  coord>= m_Vec3DCurveStorage.length)
        return new ArrayList<>();
    
    // Builds a slot on first request around the requested coord, with a shot count of 8. That
    // is nine splines, as worked at getVec3DSplines, and the result is kept for later calls.
    if(m_Vec3DCurveStorage[ coord] ==null)
        m_Vec3DCurveStorage[ coord] = this.getVec3DSplines(coord,8);
    
    // The caller gets new outer and inner lists and new Vec3 arrays, so adding, removing or
    // replacing entries does not reach the cache; the Vec3 objects are still shared, so writing
    // their fields does.
    return deepCopy(m_Vec3DCurveStorage[coord]);
  }
   
    /**
     * An index outside the slots is ignored without notice; the deepCopy keeps later list changes
     * by the caller out of the cache, while Vec3 objects stay shared as in deepCopy.
     */
    public void setVec3Spline3D(int coord, ArrayList<ArrayList<Vec3[]>> Vec3) {
        if (null == this.m_Vec3DCurveStorage || coord < 0 || coord >= m_Vec3DCurveStorage.length ) {
            return;
        }
       m_Vec3DCurveStorage[coord] = deepCopy(Vec3);
    }
  
    /**
     * Delegates to getVec3Spline3D_5 and turns any Exception into a printed message and an empty
     * list, so the caller receives a list either way.
     */
    public ArrayList<ArrayList<Vec3[]>> getVec3Spline3D_OLD(int coord) {
        try {
            return getVec3Spline3D_5(coord);
        } catch (Exception e) {
            System.out.println("getVec3Spline3D - Exception");
            return new ArrayList<>();
        }
    }
    
    /**
     * Builds eight slices from four indexes around coord, moving all three points of every entry
     * to one z level per slice, then mirrors the order and trims every spline to the shortest
     * length.
     */
    public ArrayList<ArrayList<Vec3[]>> getVec3Spline3D_2(int coord) {
        System.out.println("getVec3Spline3D_2() index=" + coord);
        ArrayList<ArrayList<Vec3[]>> ret = new ArrayList<>();
        
        double stepZ = 20;
        m_Cube.getTeethLevel();
        {
            // step is m_ParallelCurveCnt / 10 rounded down; with 100 curves it is 10, so coord 40
            // makes the loop visit n = 20, 30, 40, 50 (coord + 20 is excluded) with ch 0 to 3, and
            // negative n is fetched as index 0.
            double step = m_ParallelCurveCnt / (5d*2);
            step = Math.floor(step);
            int ch = 0;
            for (int n = (int)(coord - 2 * step); n < (int)(coord + 2 * step); n+=step,ch++) {
                int idx = n < 0 ? 0 : n;
                ArrayList<Vec3[]> Vec3DSpline = this.getVec3Spline(idx);
                System.out.println("getVec3Spline ("+idx+") got:");
                this.dumpPoints2Short(Vec3DSpline);
             
                // Each ch lifts the slice 20 above the previous one: ch 0 to 3 give half the
                // cube's z size minus 20, plus 0, plus 20 and plus 40, and values below 0 are
                // clamped to 0.
                double k1 = m_Cube.getSizeZ()/2 + (ch - 1) * stepZ;
                
                
                if (k1 < 0) {
                    k1 = 0;
                }

                System.out.format(" idx=%d, slice=%f\n", idx, k1);

                ArrayList<Vec3[]> lArr = new ArrayList<>();

                for (Vec3[] v : Vec3DSpline) {
                    // clone copies only the array, so these z writes land in the Vec3 objects of
                    // the spline returned by getVec3Spline; all three points of an entry get the
                    // same z.
                    Vec3[] v2 = v.clone();
                    v2[0].z = k1;
                    v2[1].z = k1;
                    v2[2].z = k1;
                    lArr.add(v2.clone());
                }
                ret.add(lArr);
            }
            {
                // Add mirrored slices.

                ArrayList<ArrayList<Vec3[]>> ret2 = new ArrayList<>(ret);
                // With four slices a, b, c, d the list becomes a, b, c, d, d, c, b, a, holding
                // each spline list twice by reference.
                java.util.Collections.reverse(ret2);
                ret.addAll(ret2);
            }
            // That sequence reads the same in both directions, so reversing it keeps the order.
            java.util.Collections.reverse(ret);
            System.out.println();

        }
        // Cuts every one of the eight splines to the shortest length, dropping entries evenly from
        // both ends.
        ArrayList<ArrayList<Vec3[]>> ret2 = adjustWidth(ret, false);
        System.out.println("getVec3Spline_2 ret:");
        this.dumpPointsShort(ret2);
        return ret2;
    }
    
    /**
     * Uses the same indexes and the same mirrored eight-entry order as getVec3Spline3D_2, but
     * keeps every z as getVec3Spline returned it, then trims to the shortest length.
     */
    public ArrayList<ArrayList<Vec3[]>> getVec3Spline3D_4(int coord) {
        System.out.println("getVec3Spline3D_4() index=" + coord);
        ArrayList<ArrayList<Vec3[]>> ret = new ArrayList<>();
        
        double stepZ = 20;
        m_Cube.getTeethLevel();
        {
            double step = m_ParallelCurveCnt / (5d*2);
            step = Math.floor(step);
            int ch = 0;
            for (int n = (int)(coord - 2 * step); n < (int)(coord + 2 * step); n+=step,ch++) {
                int idx = n < 0 ? 0 : n;
                ArrayList<Vec3[]> Vec3DSpline = this.getVec3Spline(idx);
                System.out.println("getVec3Spline3D_4 - getVec3Spline ("+idx+") got:");
                this.dumpPoints2Short(Vec3DSpline);
           
                ret.add(Vec3DSpline);
            }
            {
                // Add mirrored slices.

                ArrayList<ArrayList<Vec3[]>> ret2 = new ArrayList<>(ret);
                java.util.Collections.reverse(ret2);
                ret.addAll(ret2);
            }
            java.util.Collections.reverse(ret);
            System.out.println();

        }
        ArrayList<ArrayList<Vec3[]>> ret2 =  new ArrayList<>();
        {
            
            int maxSize =0;
            // find min size of all arraylists
            maxSize = Integer.MAX_VALUE;
            for (int x = 0; x < ret.size(); x++) 
                if (ret.get(x).size() < maxSize) 
                    maxSize = ret.get(x).size();
       
            int funct = 0;

            for (int x = 0; x < ret.size(); x++) {
                ArrayList<Vec3[]> arr = ret.get(x);

                ArrayList<Vec3[]> arr2 = new ArrayList<>();
                // For a 13-entry spline and shortest 10: len_first = floor(1.5) = 1 and len_second
                // = ceil(1.5) = 2, so subList(1, 11) keeps 10 entries and the odd extra comes off
                // the end.
                int len_first = (int)Math.floor(((double)arr.size()-maxSize)/2.0);
                int len_second = (int)Math.ceil(((double)arr.size()-maxSize)/2.0);
                

            {
                if (funct == 0) {
                    ret2.add(new ArrayList<Vec3[]>(arr.subList(len_first, arr.size() - len_second)));
                } else {

                    //adding zero colors
                    for (int xx = 0; xx < len_first; xx++) {
                        arr2.add(new Vec3[]{new Vec3(), new Vec3(), new Vec3()});
                    }

                    arr2.addAll(arr);

                    //adding zero colors
                    for (int xx = 0; xx < len_second; xx++) {
                        arr2.add(new Vec3[]{new Vec3(), new Vec3(), new Vec3()});
                    }

                    ret2.add(arr2);
                }
            }
        }
        }
        System.out.println("------------------- > getVec3Spline_4 ret: dump begin >-------------");
        this.dumpPointsShort(ret2);
        System.out.println("------------------- > getVec3Spline_4 ret: dump end>-------------");
    
        return ret2;
    }
    
    
    /**
     * Gathers four splines: two at coord + 2·step and coord + step placed above the teeth level,
     * then two at coord − 2·step and coord − step placed below it, where step is
     * m_ParallelCurveCnt / 32 without rounding.
     */
    public ArrayList<ArrayList<Vec3[]>> getVec3Spline3D_3(int coord) {
        System.out.println("getVec3Spline3D_2() index=" + coord);
        ArrayList<ArrayList<Vec3[]>> ret = new ArrayList<>();
        double offset0 = m_Cube.getTeethLevel();
        // stepZ is one sixteenth of the cube's z size; for 160 it is 10.
        double stepZ = m_Cube.getSizeZ()/16;
        {
            double step = m_ParallelCurveCnt / (2d*16);
            for (int k = 0; k < 2; k++) {
                // Example: 64 curves give step 2, so coord 10 yields idx 14 and then 12; the int
                // cast truncates a fractional step, and a negative idx becomes 0.
                int idx = (int)(coord + (2-k)*step);
                idx = idx < 0 ? 0 : idx;
                ArrayList<Vec3[]> Vec3DSpline = this.getVec3Spline(idx);
                // With teeth level 50 and stepZ 10, k1 is 70.5 for k = 0 and 60.5 for k = 1.
                double k1 = (2-k)*stepZ + 0.5 + offset0;
                
                
                if (k1 < 0) {
                    k1 = 0;
                }
                System.out.format(" idx=%d, slice=%f\n", idx, k1);
                // Point 0 of each entry gets z = k1 in place, because adjustSpline's array clones
                // share their Vec3 objects with Vec3DSpline; Vec3DSpline itself, not the list
                // adjustSpline returns, is what gets added.
                this.adjustSpline(Vec3DSpline, k1);
                ret.add(Vec3DSpline);
            }
        }
        System.out.println();
        {
            double step = m_ParallelCurveCnt / (2d*16);
            for (int k = 0; k < 2; k++) {
                int idx = (int)(coord - (2-k)*step);
                idx = idx < 0 ? 0 : idx;
                ArrayList<Vec3[]> Vec3DSpline = this.getVec3Spline(idx);
                // Mirrors the block above: with the same numbers idx is 6 and then 8, and k1 is 50
                // − 20.5 = 29.5 and then 39.5, clamped to 0 if negative.
                double k1 = offset0 - ((2-k) * stepZ + 0.5);
                
                 if (k1 < 0) {
                    k1 = 0;
                }
                this.adjustSpline(Vec3DSpline, k1 );
                System.out.format(" idx=%d, slice=%f\n", idx, k1);
                ret.add(Vec3DSpline);
            }
        }
        System.out.println();
        {
            ArrayList<ArrayList<Vec3[]>> ret2 =  new ArrayList<>();
            {
            
                int maxSize, x;
        
                // find min size of all arraylists
        
                maxSize = Integer.MAX_VALUE;
                for (x = 0; x < ret.size(); x++) {
                    if (ret.get(x).size() < maxSize) {
                        maxSize = ret.get(x).size();
                    }
                }
       
                // trim every spline to the common size, centered
                for (x = 0; x < ret.size(); x++) {
                    ArrayList<Vec3[]> arr = ret.get(x);

                    int len_first = (int)Math.floor(((double)arr.size()-maxSize)/2.0);
                    int len_second = (int)Math.ceil(((double)arr.size()-maxSize)/2.0);

                    // The returned order is far above, near above, far below, near below, as
                    // gathered.
                    ret2.add(new ArrayList<>(arr.subList(len_first, arr.size()-len_second)));
                }

    
            }
            return ret2;
        }
    }          
    
    /**
     * Produces ten contours from one list of handles; in each, every handle's point 0 moves
     * scaleCo along the unit direction from point 0 to point 1, and points 1 and 2 are kept. No
     * value depends on the contour number, so all ten hold the same coordinates in separate
     * arrays.
     */
    public ArrayList<ArrayList<Vec3[]>> calculateContourPoints2(ArrayList<Vec3[]> controlPointHandles) {
        System.out.println("PanoramicCurve3D::calculateContourPoints2()");
        int countourCnt = 10; 
        int startCntr = 0; 
        
        // Equals 20 / (2 × pixel size); a pixel size of 0.25 gives 40.
        double scaleCo = 20/(2*m_Cube.getPixelSizeMM());
        
        ArrayList<ArrayList<Vec3[]>> ret = new ArrayList<>();
        for (int NumrCntr = 0; NumrCntr < countourCnt; NumrCntr++) {
            ArrayList <Vec3[]> contPointHandles = new ArrayList<>();

            double scaleFactorW = scaleCo;
            
            double scaleFactorH = scaleFactorW*0.1;
            
            System.out.println("Countour: " + NumrCntr + " scaleFactorW: " + scaleFactorW + " scaleFactorH: " + scaleFactorH);
            
            boolean first = true;
            
            for (Vec3[] vec3_spline: controlPointHandles) {

                // The clone lets slot 0 be replaced without touching the caller's array, while
                // slots 1 and 2 still refer to the caller's Vec3 objects.
                Vec3[] vec_copy = vec3_spline.clone();

                Vec3 vectorNormalD;
                Vec3 vectorPt1;
                Vec3 vectorPt2;
                Vec3 vectorPt3;

                vectorPt1 = vec_copy[0];
                vectorPt2 = vec_copy[1];
                vectorPt3 = vec_copy[2];

                vectorNormalD = (vectorPt2.sub(vectorPt1));
                // Dividing by the length makes the direction unit length, so point 0 moves by
                // exactly scaleFactorW: from (0,0,0) towards (3,4,0) the unit is (0.6,0.8,0), and
                // with 40 the new point is (24,32,0).
                vectorNormalD = vectorNormalD.scale(1 / vectorNormalD.len());

                vectorPt2 = vectorPt1.add(vectorNormalD.scale(scaleFactorW)); //scale factor

                vec_copy[0] = vectorPt2;
                vec_copy[1] = vec3_spline[1];
                vec_copy[2] = vec3_spline[2];
                
                
                // Only the first handle of each contour is printed, before and after the move.
                if(first){
                    System.out.format("OLD (C: %s, W:%s, H: %s) \n ",
                            vec3_spline[0].toStringShort(),vec3_spline[1].toStringShort(),vec3_spline[2].toStringShort());
                    
                    System.out.format("NEW  (C: %s, W:%s, H: %s) \n\n ",
                            vectorPt2.toStringShort(),vec3_spline[1].toStringShort(),vec3_spline[2].toStringShort());
                    first = false;
                }
                contPointHandles.add(vec_copy);
            }

            System.out.println();
            ret.add(contPointHandles);
        }
        return ret;
    }
    
    /**
     * Turns a spline into a closed 2D outline twice its length: for entry i, point 0 shifted
     * scaleCo backwards along the unit direction towards point 1 goes to slot i, and shifted
     * forwards goes to slot length − 1 − i. With 3 entries one side fills slots 0, 1, 2 and the
     * other fills 5, 4, 3, so walking the array goes out along one side and back along the other;
     * z is dropped.
     */
    public Point2d [] Vec3To2D (ArrayList<Vec3[]> arr) {
        
        int i = 0;
        
        double scaleCo = 20/(2*m_Cube.getPixelSizeMM());
        
        Point2d arr2[] = new Point2d[arr.size()*2];
        
        for (Vec3[] vec: arr) {
            Vec3 v0, vX, v;
            v0 = vec[0];
            vX = vec[1];
            v = vX.sub(v0);
            Vec3 c = vX.sub(v0);
            c = c.scale(1 / v.len());
            v0 = v0.add(c.scale(-scaleCo));
            arr2[i] = new Point2d(v0.x, v0.y);
                        
            v0 = vec[0];
            vX = vec[1];
            
            v = vX.sub(v0);
            c = vX.sub(v0);
            c = c.scale(1 / v.len());
            v0 = v0.add(c.scale(scaleCo));
            Point2d p2 = new Point2d(v0.x, v0.y);
            arr2[arr2.length-i-1] = p2;
            i++;
        }
        
        return arr2;
    }
    
        
    /**
     * Returns a new list of cloned arrays, but point 0's z is written into the shared Vec3, so the
     * input spline's points change too; points 1 and 2 are left alone.
     */
    public ArrayList<Vec3[]> adjustSpline(ArrayList<Vec3[]> arr, double k1) {
        ArrayList<Vec3[]> ret = new ArrayList<>();
        for (Vec3[] vec : arr) {
            vec = vec.clone();
            vec[0].z = k1;
            ret.add(vec);
        }
        return ret;
    }

    /**
     * Prints points 0 and 2 of every entry, one line per spline; an empty spline prints a blank
     * line.
     */
    public static void  dumpPoints(ArrayList<ArrayList<Vec3[]>> ret) {
        for (int n = 0; n < ret.size(); n++) {
            for (Vec3[] v : ret.get(n)) {
                System.out.format("C (%s)H (%s),  ", v[0].toStringShort(), v[2].toStringShort());
            }
            System.out.println();
        }
    }

    public static void  dumpPoints2(ArrayList<Vec3[]> a1) {
         for (Vec3[] v : a1) {
              System.out.format("C (%s)H (%s),  ",v[0].toStringShort(),v[2].toStringShort());
        }
        System.out.println();    
    }
    
    
    /**
     * Prints only the first, middle (index size / 2) and last entries of each spline with all
     * three points, skipping empty splines; a one-entry spline prints the same entry three times.
     */
    public static void  dumpPointsShort(ArrayList<ArrayList<Vec3[]>> ret) {
        for (int n = 0; n < ret.size(); n++) {
            ArrayList<Vec3[]> arr = ret.get(n);
            if(arr.isEmpty())
                continue;
            Vec3[] v = arr.get(0);
            System.out.format("F: C (%s), W (%s), H (%s),  ", v[0].toStringShort()
                    ,v[1].toStringShort(),v[2].toStringShort());
            v = arr.get(arr.size()/2);
            System.out.format("M: C (%s),W (%s), H (%s),  ",v[0].toStringShort()
                    ,v[1].toStringShort(),v[2].toStringShort());
            v = arr.get(arr.size()-1);
            System.out.format("L: C (%s), W (%s), H (%s),  ",v[0].toStringShort()
                    ,v[1].toStringShort(),v[2].toStringShort());
            System.out.println();
        }
    }

    
    /**
     * Single-spline form of dumpPointsShort; an empty list prints nothing, not even a line break.
     */
    public static void  dumpPoints2Short(ArrayList<Vec3[]> arr) {
        if(arr.isEmpty())
            return;
        Vec3[] v = arr.get(0);
        System.out.format("F: C (%s) W (%s),  H (%s),  ",v[0].toStringShort()
                ,v[1].toStringShort(),v[2].toStringShort());
        v = arr.get(arr.size()/2);
        System.out.format("M: C (%s) W (%s), H (%s),  ",v[0].toStringShort()
                ,v[1].toStringShort(),v[2].toStringShort());
        v = arr.get(arr.size()-1);
        System.out.format("L: C (%s) W (%s), H (%s),  ",v[0].toStringShort()
                ,v[1].toStringShort(),v[2].toStringShort());
        System.out.println();
    }

        
    /**
     * Scales point 0 of entries in place by minW about the origin. Pass j = 1 handles spline 0 as
     * well as spline 1, and each later pass handles spline j, so every spline is scaled once, over
     * as many entries as the shorter of splines j − 1 and j holds. minH and maxH feed only the
     * printed spans, and a list of fewer than two splines is left as it is.
     */
    public static void scaleVec3Spline3D_OLD(double minH, double maxH, double minW, ArrayList<ArrayList<Vec3[]>> Vec3DSpline) {
        System.out.println("PanoramicCurve3D::scaleVec3Spline3D() size: " + Vec3DSpline.size());

        for (int j = 1; j < Vec3DSpline.size(); j++) {
            // arr_step splits |maxH − minH| into size − 1 equal bands; topSpan and bottomSpan are
            // the edges of band j.
            double arr_step = Math.abs(maxH - minH) / (Vec3DSpline.size() - 1);
            double topSpan = minH + arr_step * j;
            double bottomSpan = minH + arr_step * (j - 1);
            System.out.format("Scale: j=%d, topScale=%f,    botScale=%f \n", j, topSpan, bottomSpan);
            ArrayList<Vec3[]> arrPr_0 = Vec3DSpline.get(j - 1);
            ArrayList<Vec3[]> arrPr_1 = Vec3DSpline.get(j);
            int hMin = Math.min(arrPr_0.size(), arrPr_1.size());

            //scale lower curve
            for (int m = 0; m < hMin; m++) {
                if(j==1){
                    Vec3[] vecW = arrPr_0.get(m);
                    Vec3 vectorPt1 = vecW[0];
                    Vec3 vectorPt2;
                    Vec3 vectorNormalH;
                    
                    vectorPt2 = vecW[2];

                    vectorNormalH = vectorPt2.sub(vectorPt1);
                    vectorNormalH = vectorNormalH.scale(1 / vectorNormalH.len());

                    vectorPt1 = vectorPt1.scale(minW);
                    
                    System.out.format("%s to %s, ",vecW[0].toStringShort(),vectorPt1.toStringShort());
                    // Copies the components into the existing Vec3, so every list holding that
                    // object sees the scaled value.
                    vecW[0].x = vectorPt1.x;
                    vecW[0].y = vectorPt1.y;
                    vecW[0].z = vectorPt1.z;
                }
                
                //now for upper height limit curve       
                Vec3[] vecW = arrPr_1.get(m);
                Vec3 vectorPt1 = vecW[0];
                Vec3 vectorPt2;
                Vec3 vectorNormalH;

                vectorPt2 = vecW[2];

                vectorNormalH = vectorPt2.sub(vectorPt1);
                vectorNormalH = vectorNormalH.scale(1 / vectorNormalH.len());

                vectorPt1 = vectorPt1.scale(minW);
                
                System.out.format("%s to %s, ",vecW[0].toStringShort(),vectorPt1.toStringShort());
                vecW[0].x = vectorPt1.x;
                vecW[0].y = vectorPt1.y;
                vecW[0].z = vectorPt1.z;         
            }
            System.out.println();
        }
        System.out.println("end");
    }

    /**
     * Returns new lists in which each entry becomes [minW·p0 + h·unit(p2 − p0), unit(p1 − p0),
     * unit(p2 − p0)], with h rising in equal steps from minH at spline 0. The input arrays keep
     * their slots, since only the clones' slots are replaced.
     */
    public static ArrayList<ArrayList<Vec3[]>> scaleVec3Spline3D(double minH, double maxH, double minW, ArrayList<ArrayList<Vec3[]>> splines) {
        System.out.println("PanoramicCurve3D::scaleVec3Spline3D() size: " + splines.size());
        ArrayList<ArrayList<Vec3[]>> scaledSplines = new ArrayList<>(splines.size());
        
        
         
        for (int j = 0; j < splines.size(); j++) {
            double arr_step = Math.abs(maxH - minH) / (splines.size() - 1);
            // Example: minH 0, maxH 10 and five splines give step 2.5 and h = 0, 2.5, 5, 7.5, 10;
            // the step uses the absolute span, so h grows from minH even when maxH is below it.
            double hightFactor = minH + j*arr_step;
            System.out.format("Scale: j=%d, scale=%f \n", j, hightFactor);

            ArrayList<Vec3[]> arrPr_0 = splines.get(j);
            ArrayList<Vec3[]> scaledSpline = new ArrayList<>(arrPr_0.size());
            
            int hMin = arrPr_0.size();
            for (int m = 0; m < hMin; m++) {
                Vec3[] v = arrPr_0.get(m);
                v = v.clone();
                Vec3 vectorPt1 = v[0];
                Vec3 vectorPt2;
                Vec3 vectorNormalH;
                
                vectorPt2 = v[1];

                vectorNormalH = vectorPt2.sub(vectorPt1);
                vectorNormalH = vectorNormalH.scale(1 / vectorNormalH.len());
               
                Vec3 vectorNormalC = v[2].sub(vectorPt1);
                vectorNormalC = vectorNormalC.scale(1/vectorNormalC.len());
     
                vectorPt1 = vectorPt1.scale(minW).add(vectorNormalC.scale(hightFactor));
                // Only the first entry's move is printed for each spline.
                if(m==0)
                System.out.format("%s to %s, ",v[0].toStringShort(),vectorPt1.toStringShort());
                v[0] = vectorPt1;
                // After this, slots 1 and 2 hold unit directions rather than positions.
                v[1] = vectorNormalH;
                v[2] = vectorNormalC;
                scaledSpline.add(v);
            }
            System.out.println();
            scaledSplines.add(scaledSpline);
        }
        System.out.println("end");
        return scaledSplines;      
    }
    
    
    /**
     * Copies the outer list, each inner list and each Vec3 array, while the Vec3 objects stay
     * shared between source and copy; a null src or null inner list throws NullPointerException.
     */
    public static ArrayList<ArrayList<Vec3[]>> deepCopy(ArrayList<ArrayList<Vec3[]>> src)
    {
        ArrayList<ArrayList<Vec3[]>> ret = new ArrayList<>(src.size());
        for(ArrayList<Vec3[]> s: src)
        {
            ArrayList<Vec3[]> r = new ArrayList<>(s.size());
            for(Vec3[] v: s)
            {
                r.add(v.clone());
            }
            ret.add(r);
        }
        return ret;
    }   
    
    
    /**
     * Brings every spline to one length, centered: pad_fill false cuts each to the shortest
     * length, and pad_fill true extends each to the longest by repeating its first and last
     * entries. An empty outer list gives an empty result.
     */
    public static ArrayList<ArrayList<Vec3[]>> adjustWidth(ArrayList<ArrayList<Vec3[]>> ret, boolean pad_fill) {
        ArrayList<ArrayList<Vec3[]>> ret2 =  new ArrayList<>();
        int maxSize, x;
        if(!pad_fill){
            // find min size of all arraylists
            maxSize = Integer.MAX_VALUE;
            for (x = 0; x < ret.size(); x++) {
                if (ret.get(x).size() < maxSize) {
                    maxSize = ret.get(x).size();
                }
            }
        }
        else {
            // find max size of all arraylists
            maxSize = 0;
            for (x = 0; x < ret.size(); x++) {
                if (ret.get(x).size() > maxSize) {
                    maxSize = ret.get(x).size();
                }
            }
        }
    // trim or pad every spline to the common size, centered
    for (x = 0; x < ret.size(); x++) {
        ArrayList<Vec3[]> arr = ret.get(x);
        // Trim example: size 13 and target 10 give len_first 1 and len_second 2. Pad example: size
        // 7 and target 10 give floor(−1.5) = −2 and ceil(−1.5) = −1, so two copies of the first
        // entry go in front and one of the last at the end; the odd extra falls at the start when
        // padding and at the end when trimming.
        int len_first = (int)Math.floor(((double)arr.size()-maxSize)/2.0);
        int len_second = (int)Math.ceil(((double)arr.size()-maxSize)/2.0);
                

        System.out.format("size: %d, padFirst: %d padLast: %d ,  subList: [%d-%d]\n" 
                ,arr.size()
                , len_first,len_second
                ,len_first, arr.size() - len_second);
            
        if(!pad_fill){
            ret2.add(new ArrayList<Vec3[]>(arr.subList(len_first, arr.size() - len_second)));
        }
        else{
            // An empty spline makes arr.get(0) throw IndexOutOfBoundsException when padding; each
            // pad entry is its own array clone but shares the Vec3 objects of the end entry it
            // copies.
            Vec3[] p = arr.get(0);
            ArrayList<Vec3[]> arr2 = new ArrayList<>();
            for(int i=0;i < -len_first;++i){
                arr2.add(p.clone());
            }
            arr2.addAll(arr);
            p = arr.get(arr.size()-1);
            for(int i=0;i < -len_second;++i){
                arr2.add(p.clone());
            }
            ret2.add(arr2);
        }
        }
        return ret2;
    }
    
    /**
     * Builds ten slices: indexes before coord are reflected to the same distance after it, and z
     * climbs by 3 × pixel size per slice from a base tied to half the cube's z size; all slices
     * are then trimmed to the shortest length.
     */
    public ArrayList<ArrayList<Vec3[]>> getVec3Spline3D_5(int coord) {
        System.out.println("getVec3Spline3D_5() index=" + coord);
        ArrayList<ArrayList<Vec3[]>> ret = new ArrayList<>();
        
        double stepZ = 3*m_Cube.getPixelSizeMM();
        double offset = m_Cube.getSizeZ()/2;
        {
            // step is m_ParallelCurveCnt / 20 rounded down, and n runs from coord − 5·step up to,
            // but not including, coord + 5·step, which is ten values.
            double step = m_ParallelCurveCnt / (10d*2);
            step = Math.floor(step);
            int ch = 0;
            for (int n = (int)(coord - 5 * step); n < (int)(coord + 5 * step); n+=step) {
                int idx = n < 0 ? 0 : n;
                // idx becomes 2·coord − n, using n rather than the clamped idx. With 100 curves
                // (step 5) and coord 30, n = 5 to 50 gives idx 55, 50, 45, 40, 35, 30, 35, 40, 45,
                // 50; with coord 0 a negative n is clamped to 0 and stays there, since 0 is not
                // below coord.
                if(idx < coord) //first slices
                    idx = coord - (n -coord);
                
                ArrayList<Vec3[]> Vec3DSpline = this.getVec3Spline(idx);
                System.out.println("getVec3Spline3D_5 - getVec3Spline ("+idx+") got:");
                this.dumpPoints2Short(Vec3DSpline);
                double splineShift = this.getSplineDistance()/m_Cube.getPixelSizeMM();
                // k1 = half the z size + (ch − coord) × stepZ, with ch 0 to 9. For z size 200,
                // pixel size 0.2 (stepZ 0.6) and coord 30, the first slice gets 100 − 18 = 82,
                // rising by 0.6 to 87.4; results below 0 become 0.
                double k1 = offset + (ch - coord) * stepZ;
                
                if (k1 < 0) {
                    k1 = 0;
                }
                    
                System.out.format(" idx=%d, slice=%f\n", idx, k1);

                ArrayList<Vec3[]> lArr = new ArrayList<>();

                for (Vec3[] v : Vec3DSpline) {
                    // The array clone shares its Vec3 objects, so these z values are written into
                    // the splines returned by getVec3Spline; point 2 sits one unit above points 0
                    // and 1.
                    Vec3[] v2 = v.clone();
                    v2[0].z = k1;
                    v2[1].z = k1;
                    v2[2].z = k1+1.0;
                    lArr.add(v2);
                }
                ch++;
                ret.add(lArr);
            }

        }
        ArrayList<ArrayList<Vec3[]>> ret2 =  new ArrayList<>();
        {
            
            int maxSize, x;
        
            // find min size of all arraylists
        
            maxSize = Integer.MAX_VALUE;
            for (x = 0; x < ret.size(); x++) {
                if (ret.get(x).size() < maxSize) {
                    maxSize = ret.get(x).size();
                }
            }
      
            int funct = 0;
            for (x = 0; x < ret.size(); x++) {
                ArrayList<Vec3[]> arr = ret.get(x);
            
                ArrayList<Vec3[]> arr2 = new ArrayList<>();
                // Same centered cut as adjustWidth with pad_fill false: a 13-entry spline with
                // shortest 10 keeps subList(1, 11).
                int len_first = (int)Math.floor(((double)arr.size()-maxSize)/2.0);
                int len_second = (int)Math.ceil(((double)arr.size()-maxSize)/2.0);
                
            
                if (funct == 0) {
                    ret2.add(new ArrayList<Vec3[]>(arr.subList(len_first, arr.size()-len_second)));
                }
                else {
                    
                    //adding zero colors
                    for (int xx = 0; xx < len_first; xx++) {
                        arr2.add(new Vec3[]{new Vec3(), new Vec3(), new Vec3()});
                    }
    
                    arr2.addAll(arr);
                        
                    //adding zero colors
                    for (int xx = 0; xx < len_second; xx++) {
                        arr2.add(new Vec3[]{new Vec3(), new Vec3(), new Vec3()});
                    }
               
                    ret2.add(arr2);
                }
            }
    
            
        }
        System.out.println("------------------- > getVec3Spline_5 ret: dump begin >-------------");
        this.dumpPointsShort(ret2);
        System.out.println("------------------- > getVec3Spline_5 ret: dump end>-------------");

        return ret2;
     
    } 
    
    
    /**
     * Gathers the splines at coord − 3·step, coord − 2·step and coord − step, each clamped to 0,
     * with step = m_ParallelCurveCnt / 6 rounded down; z is left unchanged and all are trimmed to
     * the shortest length. Example: 60 curves and coord 40 give indexes 10, 20, 30.
     */
    public ArrayList<ArrayList<Vec3[]>> getVec3Spline3D_6(int coord) {
        System.out.println("getVec3Spline3D_5() index=" + coord);
        ArrayList<ArrayList<Vec3[]>> ret = new ArrayList<>();
        
        m_Cube.getTeethLevel();
        {
            double step = m_ParallelCurveCnt / (3d*2);
            step = Math.floor(step);
            int ch = 0;
            for (int n = (int)(coord - 3 * step); n < coord; n+=step,ch++) {
                int idx = n < 0 ? 0 : n;
                getCtrlPoints(idx);
                new LinkedList<>();
                ArrayList<Vec3[]> Vec3DSpline = this.getVec3Spline(idx);
                System.out.println("getVec3Spline3D_5 - getVec3Spline ("+idx+") got:");
                this.dumpPoints2Short(Vec3DSpline);
               
                ret.add(Vec3DSpline);
            }

        }
        ArrayList<ArrayList<Vec3[]>> ret2 =  new ArrayList<>();
        {
            
            int maxSize, x;
        
            // find min size of all arraylists
        
            maxSize = Integer.MAX_VALUE;
            for (x = 0; x < ret.size(); x++) {
                if (ret.get(x).size() < maxSize) {
                    maxSize = ret.get(x).size();
                }
            }
      
            boolean funct = false;

            for (x = 0; x < ret.size(); x++) {
                ArrayList<Vec3[]> arr = ret.get(x);
            
                ArrayList<Vec3[]> arr2 = new ArrayList<>();
                int len_first = (int)Math.floor(((double)arr.size()-maxSize)/2.0);
                int len_second = (int)Math.ceil(((double)arr.size()-maxSize)/2.0);
                
            {
                if (funct == false) {
                            
                    ret2.add(new ArrayList<Vec3[]>(arr.subList(len_first, arr.size()-len_second)));
                }
                else {
                    
                    //adding zero colors
                    for (int xx = 0; xx < len_first; xx++) {
                        arr2.add(new Vec3[]{new Vec3(), new Vec3(), new Vec3()});
                    }
    
                    arr2.addAll(arr);
    
                    //adding zero colors
                    for (int xx = 0; xx < len_second; xx++) {
                        arr2.add(new Vec3[]{new Vec3(), new Vec3(), new Vec3()});
                    }
        
                    ret2.add(arr2);
                }
            }
        }
        }
        System.out.println("------------------- > getVec3Spline_5 ret: dump begin >-------------");
        this.dumpPointsShort(ret2);
        System.out.println("------------------- > getVec3Spline_5 ret: dump end>-------------");

        return ret2;       
        
    } 
    
    
    
    /**
     * Builds the stack for coord from nine SMARTPAN indexes, sets z by slice position, trims to
     * the shortest length and stores the result in the cache slot without copying, replacing what
     * getVec3Spline3D would build. coord must be a valid slot index, or the final store throws
     * ArrayIndexOutOfBoundsException.
     */
    public void calculatePanoramicCurve3D(int coord){
        System.out.println("calculatePanoramicCurve() index=" + coord);
        ArrayList<ArrayList<Vec3[]>> ret = new ArrayList<>();
        
        double stepZ = 1.0;
        int SplineRange = 9;
        // SMARTPAN ignores stepZ and SplineRange and uses its own 9 slices at spacing 3, so nn
        // holds coord − 3, coord + 3, coord − 6 and so on.
        int [] nn = generateSplineIndexes(coord, stepZ, SplineRange,SPLINE_INDEXES.SMARTPAN);
        {
            int ch = 0;
            for (int n=0;n < nn.length; n+=1,ch++) {
                int idx = nn[n];
                
                ArrayList<Vec3[]> Vec3DSpline = this.getVec3Spline(idx);
                System.out.println("getVec3Spline3D_5 - getVec3Spline ("+idx+") got:");
                
                double splineShift = this.getSplineDistance()/m_Cube.getPixelSizeMM();
                // k1 depends on the position n in nn, not on idx: for coord 4 and z size 100, n =
                // 0 to 8 gives 46 to 54, and larger coord values push early slices below 0, where
                // they are clamped.
                double k1 = m_Cube.getSizeZ()/2 + (n-coord)*stepZ;
                
                if (k1 < 0) {
                    k1 = 0;
                }
                    
                System.out.format(" idx=%d, slice=%f\n", idx, k1);

                ArrayList<Vec3[]> lArr = new ArrayList<>();

                for (Vec3[] v : Vec3DSpline) {
                    Vec3[] v2 = v.clone();
                    v2[0].z = k1;
                    v2[1].z = k1;
                    v2[2].z = k1+1.0;
                    lArr.add(v2);
                }
                ret.add(lArr);
            }

        }
        ArrayList<ArrayList<Vec3[]>> ret2 =  new ArrayList<>();
        {
            
            int maxSize, x;
        
            // find min size of all arraylists
        
            maxSize = Integer.MAX_VALUE;
            for (x = 0; x < ret.size(); x++) {
                if (ret.get(x).size() < maxSize) {
                    maxSize = ret.get(x).size();
                }
            }
      
            int funct = 0;
            for (x = 0; x < ret.size(); x++) {
                ArrayList<Vec3[]> arr = ret.get(x);
            
                ArrayList<Vec3[]> arr2 = new ArrayList<>();
                int len_first = (int)Math.floor(((double)arr.size()-maxSize)/2.0);
                int len_second = (int)Math.ceil(((double)arr.size()-maxSize)/2.0);
                
            
                if (funct == 0) {
                    ret2.add(new ArrayList<Vec3[]>(arr.subList(len_first, arr.size()-len_second)));
                }
                else {
                    
                    //adding zero colors
                    for (int xx = 0; xx < len_first; xx++) {
                        arr2.add(new Vec3[]{new Vec3(), new Vec3(), new Vec3()});
                    }
    
                    arr2.addAll(arr);
                        
                    //adding zero colors
                    for (int xx = 0; xx < len_second; xx++) {
                        arr2.add(new Vec3[]{new Vec3(), new Vec3(), new Vec3()});
                    }
               
                    ret2.add(arr2);
                }
            }
    
            
        }
        
        this.m_Vec3DCurveStorage[coord]=ret2;
    }    
    
    /**
     * Selects which index generator generateSplineIndexes runs.
     */
    enum SPLINE_INDEXES {SIMPLE, SIMPLE2,SMARTPAN
        
    }
    /**
     * Dispatches on function; a null function throws NullPointerException at the switch.
     */
    public static int[] generateSplineIndexes(int coord, double splineDistance, int ParallelCurveCnt, SPLINE_INDEXES function) {
       switch(function){
           case SIMPLE:
               return generateSplineIndexesSimple(coord, splineDistance, ParallelCurveCnt);
           case SIMPLE2:
               return generateSplineIndexesSimple2(coord, splineDistance, ParallelCurveCnt);
           case SMARTPAN:
               return generateSplineIndexesSmartPan(coord, splineDistance, ParallelCurveCnt);
           default:
               return generateSplineIndexesSimple(coord, splineDistance, ParallelCurveCnt);
       }
    }
    
    /**
     * Returns ParallelCurveCnt indexes spaced by splineDistance that end just before coord.
     * Example: coord 20, distance 2 and count 5 give start 10 and then 10, 12, 14, 16, 18; nothing
     * is clamped, so results can be negative, and each cast truncates toward zero.
     */
    public static int[] generateSplineIndexesSimple(int coord, double splineDistance, int ParallelCurveCnt) {
        int start = (int)(coord-ParallelCurveCnt*splineDistance);
        int startSP = coord;
        int ret[] = new int[ParallelCurveCnt];
        for(int i=0;i < ParallelCurveCnt; ++i)
        {
            ret[i] = (int)(start+i*splineDistance);
        }
        return ret;
    }  
    
    /**
     * Returns nine indexes that alternate below and above coord, moving 3 further out every pair:
     * coord − 3, coord + 3, coord − 6, coord + 6, down to coord − 15. Its splineDistance and
     * ParallelCurveCnt arguments are not read. Values below 0 become 0 and above 100 become 100,
     * so coord 5 gives 2, 8, 0, 11, 0, 14, 0, 17, 0.
     */
    public static int[] generateSplineIndexesSmartPan(int coord, double splineDistance, int ParallelCurveCnt) {
        int backSlices = 9;
        double splineDinstance = 3.0;
        int start = (int)(coord-backSlices*splineDinstance);
        int startSP = coord;
        int ret[] = new int[backSlices];
        
        // alternate one step back, one step forward from coord
        double backShift = 0;
        double fwdShift = 0;
        boolean fwd = true;
        for(int i=0;i < backSlices;i++) 
        {
            if(fwd == true) {
                fwd=false;
                backShift-=splineDinstance;
                int coord_s = (int)(coord+backShift);
                coord_s = coord_s < 0?0:coord_s;
                ret[i]= coord_s;
            }
            else {
                fwd=true;
                fwdShift+=splineDinstance;
                int coord_s = (int)(coord+fwdShift);
                coord_s = coord_s > 100?100:coord_s;
                ret[i]= coord_s;
            }      
        }
        return ret;
    }     
    
    /**
     * Returns ParallelCurveCnt indexes spaced by splineDistance and centered on coord, with
     * ParallelCurveCnt / 2 in integer division. Example: coord 20, distance 2 and count 5 give 16,
     * 18, 20, 22, 24, while count 4 gives 16, 18, 20, 22; nothing is clamped.
     */
    public static int[] generateSplineIndexesSimple2(int coord, double splineDistance, int ParallelCurveCnt) {
        int ret[] = new int[ParallelCurveCnt];
        int start = (int)(coord-(ParallelCurveCnt/2)*splineDistance);
        
        for(int i=0;i < ParallelCurveCnt; ++i)
        {
            ret[i] = (int)(start+i*splineDistance);
        }
        return ret;
    } 
    
    /**
     * Returns the same arr object it was given.
     */
    public static ArrayList<ArrayList<Vec3[]>> calcNewPoints(int w, int h, double ds[], ArrayList<ArrayList<Vec3[]>> arr)
    {
        ArrayList<ArrayList<Vec3[]>> ret = new ArrayList<>();

        double dss;
        int m = 0;
        int arr_max = arr.size();

        int tXnum = 60, tYnum = 60;
        for (int y = 0; y < h / tYnum; y += tYnum) //height
        {
            for (int x = 0; x < w / tXnum; x += tXnum) //width
            {
                // i indexes both ds and the entry within the chosen splines, so each must hold at
                // least i + 1 entries.
                int i = y * (w / tXnum) + x;

                int second_alt_x = (int) Math.floor(ds[i]) + 1;
                // m is floor(ds[i]) clamped into 0 to arr.size() − 1 and m2 is the next spline,
                // clamped likewise; for ds 2.3 and five splines m = 2, m2 = 3 and dss = 0.3,
                // giving weights u1 = 0.7 and u2 = 0.3.
                m = (int) (Math.floor(ds[i]));
                m = m < 0 ? 0 : m;
                int m2 = m + 1 < arr_max ? m + 1 : arr_max - 1;
                m = m < arr_max ? m : arr_max - 1;

                dss = (ds[i] - m);

                double u1 = 1 - dss;
                double u2 = dss;

                Vec3[] p0 = arr.get(m).get(i);
                Vec3[] p1 = arr.get(m2).get(i);
                Vec3[] p2 = new Vec3[3];
                p2[0] = p0[0].add(p1[0]);
                p2[0] = p2[0].scale(0.5);
                p2[1] = p0[1].add(p1[1]);
                p2[1] = p2[1].scale(0.5);
                p2[2] = p0[2].add(p1[2]);
                p2[2] = p2[2].scale(0.5);

            }

        }

        return arr;
    }	

    /**
     * Collects SplineShot / 2 + 1 splines at and below coord, then SplineShot / 2 above it, spaced
     * by m_SplineDistance / m_PixelSize indexes, scales each point 0 by (1, 1, idx) and trims all
     * to the shortest length. SplineShot 8 gives 5 + 4 = 9 splines; with spacing 2.5 and coord 20
     * the indexes are 20, 17, 15, 12, 10, then 23, 25, 28, 30.
     */
    public ArrayList<ArrayList<Vec3[]>> getVec3DSplines(int coord, int SplineShot) {
    
        double stepZ = m_SplineDistance/m_PixelSize;

        System.out.format("PanoramicCurve3D.getVec3DSplines BEGIN: count:%d current: %d distance: %f, splineDistance: %f pixel: %f \n",SplineShot,coord,stepZ,this.m_SplineDistance,this.m_PixelSize);
        ArrayList<ArrayList<Vec3[]>> ret = new ArrayList<>();
        // top iteration
        int threshold, idx;
       
        threshold = SplineShot/2+1;
        for (int n = 0; n < threshold; n++) {
            // Adding 0.5 before the int cast rounds the non-negative offset to the nearest index;
            // an index below 0 is reset to 0, so several slices can repeat index 0 near the start.
            idx = coord - (int)(stepZ*n + 0.5);
            if(idx < 0)
            {
                System.out.println("PanoramicCurve3D.getVec3DSplines - slice "+ idx + " out of bounds, set to 0");
                idx = 0;
            }
            ArrayList<Vec3[]> Vec3DSpline = getVec3Spline(idx);
            // scale Z by the slice index
            adjustSpline(Vec3DSpline, new Vec3(1.0,1.0,idx));

            // The list is kept as getVec3Spline returned it, with point 0's z multiplied by idx,
            // so a slice at index 0 gets z 0 for every point 0.
            ret.add(Vec3DSpline);
            
        }
           
        //bottom iteration
        threshold = SplineShot/2+1;
        
        for (int n = 1; n < threshold; n++) {
            idx = coord + (int)(stepZ*n + 0.5);
            // Indexes past m_ParallelCurveCnt are cut to it, the last slot the cache holds, so the
            // top index can repeat near the end.
            idx = idx < this.m_ParallelCurveCnt? idx:m_ParallelCurveCnt;
            if(idx > this.m_ParallelCurveCnt)
            {
                System.out.println("PanoramicCurve3D.getVec3DSplines - slice "+ idx + " out of bounds, set to "+ this.m_ParallelCurveCnt );
                idx = this.m_ParallelCurveCnt;
            }
            ArrayList<Vec3[]> Vec3DSpline = getVec3Spline(idx);
            // scale Z by the slice index
            adjustSpline(Vec3DSpline, new Vec3(1.0,1.0,idx));

            ret.add(Vec3DSpline);
            
        }
        {
            // Cutting to the shortest spline keeps entries aligned across all slices; the order
            // stays coord, then downward, then upward.
            ArrayList<ArrayList<Vec3[]>>  ret2 = adjustWidth(ret, false);
        
        System.out.println("PanoramicCurve3D.getVec3DSplines END ret: "+ ret2.size() );   
        return ret2;
            
        }        
    }

    /**
     * Stores the result of scaling point 0 by k's components back into slot 0 of each entry's own
     * array, so the caller's list changes in place; unlike the double overload, it returns
     * nothing.
     */
    public void adjustSpline(ArrayList<Vec3[]> arr, Vec3 k) {
        for (Vec3[] vec : arr) {
            vec[0] = vec[0].scale(k.x, k.y, k.z);
        }
    }

}
