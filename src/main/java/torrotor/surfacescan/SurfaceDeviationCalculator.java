package torrotor.surfacescan;

import edu.lorvoza.cs.levy.CG.KDTree;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * The SurfaceDeviationCalculator class provides several methods for calculating
 * the deviation between two surfaces given as Point3d arrays A and B. The surfaces
 * need not be of the same size but the points of each surface must be arranged in
 * a rectangular grid. dimX and dimY refer to the dimensions of this grid.
 */
public class SurfaceDeviationCalculator {

  /**
   * Keys are the x,y,z of each non-null point of B and values are its index in m_B, so a nearest
   * hit maps straight back to the grid position.
   */
  KDTree<Integer>     m_KDTreeA;     // KDTree containing the surface points of point cloud A
  KDTree<Integer>     m_KDTreeB;     // KDTree containing the surface points of point cloud B

  Point3d[]            m_A;           // point cloud A
  Point3d[]            m_B;           // point cloud B

  int               m_DimX_B = 0;    // dimension of surface B in x direction
  int               m_DimY_B = 0;    // dimension of surface B in y direction
  int               m_DimX_A = 0;    // dimension of surface A in x direction
  int               m_DimY_A = 0;    // dimension of surface A in y direction

  /**
   * Entries are -1 when the tree lookup fails; calculateDistanceArray then marks that point NaN.
   */
  private int[] m_IndexOfClosestInB = null;    // for every point i in A, containes the index of the closest point in B 

  // internal array containing the deviation for every point of the surface (only signed deviations!)
  private double[]  m_DistanceArray = null; 

  // internal pseudo LUT for RGB values, computed once in the static initializer.
  static Color3f[] m_PseudoLUT = null;  

  /**
   * Builds the shared colour table once per class load; every instance and getDeviationColorMap
   * read it afterwards without guarding for null.
   */
  static
  {
    // create pseudo lut
    m_PseudoLUT = new Color3f[256];
    // Seven stops from dark red through yellow, green and cyan to dark blue. Index 0 is the dark
    // red end and index 255 the dark blue end.
    Color[] colorArray = { new Color( 0.35f, 0.0f, 0.0f), new Color( 1.0f, 0.0f, 0.0f), new Color( 1.0f, 1.0f, 0.4f), 
                           new Color( 0.0f,  1.0f, 0.0f),  new Color( 0.2f,  1.0f, 1.0f), 
                           new Color( 0.0f, 0.0f, 1.0f), new Color(0.0f, 0.0f,  0.35f)}; 
    double fakDist = 10;
    // Only the X of each entry is read by calculatePseudoLUT, as the stop position in 0..1; the Y
    // value fakDist is carried along unused. Steps of about 1/6 place the stops near entries 0,
    // 42, 85, 128, 170, 213 and 256.
    Point2D[] distVector = {new Point2D.Double(0, fakDist), new Point2D.Double(0.1666, fakDist), new Point2D.Double(0.3333, fakDist), 
                            new Point2D.Double(0.5, fakDist), new Point2D.Double(0.6666, fakDist), new Point2D.Double(0.8333, fakDist), new Point2D.Double(1, fakDist)}; 
    calculatePseudoLUT( m_PseudoLUT, distVector, colorArray);
  }

 // These temporary vectors are preallocated here to save time not needed in function
  // It is not thread safe! but we save a lot of time. 
  Vector3d	m_Diff = null;
  /**
   * These scratch vectors are shared by every call to getSquaredPntDistFromTriangle, so one
   * instance must not be used from two threads at once.
   */
  Vector3d	m_Edge0 = null;
  Vector3d	m_Edge1 = null;
  Vector3d	m_CrossVec = null;
  Vector3d	m_V0Vec = null;
  Vector3d	m_PointVec = null;

  /**
   * One normal per point of A, indexed like m_A; calculateDistanceArray reads m_Normals[ndx] for
   * every point that found a triangle, so it must be at least as long as cloudA.
   */
  Vector3f[]   m_Normals = null;
  
  
  /**
   * Standard constructor for this class. After calling it, a distance array containing the
   * deviation of every point of surface A is calculated. The deviation is signed using the
   * normal array of surface A to decide if a point is below or above.
   * 
   */

  public SurfaceDeviationCalculator( Vector3f[] normalsA, Point3d[] cloudA, Point3d[] cloudB, int dimXB, int dimYB, int dimXA,  int dimYA)
  {
    m_Normals = normalsA;
    m_A = cloudA;
    m_B = cloudB;
    m_DimX_B = dimXB;
    m_DimY_B = dimYB;
    m_DimX_A = dimXA;
    m_DimY_A = dimYA;

    // allocate memory 
    m_IndexOfClosestInB = new int[m_A.length];
    m_DistanceArray = new double[m_A.length];
    
    m_Diff = new Vector3d();
    m_Edge0 = new Vector3d();
    m_Edge1 = new Vector3d();
    m_CrossVec = new Vector3d();
    m_V0Vec = new Vector3d();
    m_PointVec = new Vector3d();
    
    // Tree B must exist before calculateDistanceArray, which returns early and leaves every
    // distance at 0 if m_KDTreeB is null.
    createKDTree(m_B,"B");
    // Calculate the array with the distances. During this, every point of surface A is
    // assigned to the closest triangle in surface B.
    calculateDistanceArray();
    // Tree A is built only after the distances, and is needed only by findClosestDistance to map
    // arbitrary positions back to a point of A.
    createKDTree(m_A,"A");
  }

  /**
   * Function to clean up the data. Doesn't care whether the allocated arrays are used or not.
   */
  public void cleanUp()
  {
    // After this call every public instance method will throw on the nulled fields; the static LUT
    // is left intact.
    m_KDTreeA = null;
    m_KDTreeB = null;
    m_A = null;
    m_B = null;
    m_DistanceArray = null;
    m_IndexOfClosestInB = null;
	m_Diff = null;
	m_Edge0 = null;
	m_Edge1 = null;
	m_CrossVec = null;
	m_V0Vec = null;
	m_PointVec = null;
	m_Normals = null;
  }


  /**
   * Default function to calculate the pseudo LUT. Depending on the number of points
   * in distVector and colorArray, several ranges are created and the lut is filled
   * with the gradient colors.
   * 
   * @param lut        - The lut to fill. Should be of DataType Color3f with 256 entries.
   * @param distVector  - Vector between two colors. X is the position between 0 (=starting color) and 1 (=last color)).
   * @param colorVector Vector containing the color transitions.
   * @return true lut was successfully created
   *         false error occured
   */
  public static boolean calculatePseudoLUT( Color3f[] lut, Point2D distVector[], Color colorVector[])
  {
    // check invalid input
    if( distVector==null || colorVector==null)
      return false;

    // allocate memory
    if( lut == null)
      lut = new Color3f [256];
	
    // create buffered image with one pixel per lut entry
    java.awt.image.BufferedImage buffImg = new java.awt.image.BufferedImage(256, 1, 
                                                                    java.awt.image.BufferedImage.TYPE_INT_ARGB);
    // get the 2D graphics of the buffered image to modify the pixels         
    java.awt.Graphics2D g2D = buffImg.createGraphics();
    
    // first fill image with starting color. In case of any error, at least the complete image has a defined color
    g2D.setPaint( colorVector[0]);
    // Pre-filling guarantees every one of the 256 pixels has a colour even if a later segment
    // returns early or leaves a gap.
    g2D.fillRect( 0, 0, 256, 1);
    
    double scale = 256;
    Point2D point0 = new Point2D.Double( 0, 0);
    Point2D point1 = new Point2D.Double( 0, 0);
    // Segment i blends colour i into colour i+1, so colorVector.length-1 segments are drawn and
    // distVector needs at least as many entries as colorVector.
    for( int i=0; i<colorVector.length-1; i++)
    {
      if( distVector[i]==null || colorVector[i]==null)
        return false;
        
      // define point of gradient change
      point0.setLocation( distVector[i].getX()*scale, 0);
	
      // define point of next gradient
      point1.setLocation( distVector[i+1].getX()*scale, 0);
      // gradient between point0 and point 1
      java.awt.GradientPaint gradient01 = new java.awt.GradientPaint( point0, colorVector[i], point1, colorVector[i+1]);
    
      // in case of last color region, adjust end-point to 256
      int segmentWidth = (int)point1.getX();
      // The last segment is stretched to the right edge so rounding of X*256 cannot leave the
      // final pixels at the pre-fill colour.
      if( i==colorVector.length-2)
        segmentWidth = 256 - (int)point0.getX();
      
      // fill area
      g2D.setPaint( gradient01);
      g2D.fill( new java.awt.Rectangle( (int)point0.getX(), 0, segmentWidth, 1));
    }
	
    // copy the pixel colors into the lut
    for( int i=0; i<256; i++)
    {
      // getRGB returns packed ARGB; this Color constructor ignores alpha, so the LUT holds opaque
      // RGB only.
      java.awt.Color awtColor = new java.awt.Color( buffImg.getRGB(i, 0));
      lut[i] = new Color3f( awtColor);
    }
    
    // Disposed only on success; the early returns inside the loop skip this.
    g2D.dispose();
    return true;
  }
  
  /**
   * Creates an image of the deviation color map
   * 
   * @return buffered image containing the colors of the pseudo LUT
   */
  public static BufferedImage getDeviationColorMap()
  {
    // A 16x128 legend strip; each row shows one LUT colour, top row from entry 0.
    BufferedImage xz=new BufferedImage(16,128,BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D g2D=(Graphics2D)xz.getGraphics();
    
    float []currentColor = {0,0,0};

    // Row i shows entry 2*i, so rows 0..127 cover entries 0..254 and entry 255 is never shown.
    for(int i=0;i<128;i++) // show only every second lut entry
    {
      m_PseudoLUT[2*i].get( currentColor);
      g2D.setColor(new Color(currentColor[0], currentColor[1], currentColor[2]));
      g2D.drawLine(0,i,xz.getWidth(),i);
    }
    
    return xz;
  }
  
 
  /**
   * Returns the signed pseudo color array for the deviations of surface A.
   * 
   * @param  maxDeviation - The maximum devation that should be used to create the pseudo color scheme. 
   * @param dest         - The array of colors to update. Should be of DataType Color3f. If null, new array is created.
   * 
   * @return The destination array to the input
   */
  public Color3f[] getDeviationColorArray( double maxDeviation, Color3f[] dest)
  {

    // A supplied dest may be shorter or longer than A; its length drives the loop, so a longer
    // dest reads past m_DistanceArray.
    if( dest==null)
      dest = new Color3f[m_A.length];
      
    for( int i=0; i<dest.length; i++)
    {
      if( dest[i]==null)
        dest[i] = new Color3f();
        
      // for invalid points in surface A, we set the color to black
      if(Double.isNaN(m_DistanceArray[i]))
        dest[i].set(Color.BLACK);
      else
      {
        // Clamping to [-maxDeviation, maxDeviation] keeps out-of-range deviations at the two end
        // colours instead of wrapping.
        double dist = m_DistanceArray[i];
        
        if( dist < -maxDeviation)
          dist = -maxDeviation;
        else if( dist > maxDeviation)
          dist = maxDeviation;
      
        // Sign is inverted so positive deviations go to the red end. Examples: dist=0 gives 127,
        // dist=+max gives 0, dist=-max gives 255. maxDeviation must be positive; zero yields NaN
        // or infinity before the cast.
        int colorPos = (int)((-dist/maxDeviation)*127.5+127.5);
        // Kept as a guard on the cast result even though clamping already bounds it to 0..255.
        if( colorPos<0)
          colorPos = 0;
        else if( colorPos>255)
          colorPos = 255;
        dest[i].set( m_PseudoLUT[colorPos]);
      }  
    }
    
    return dest;
  }


  /**
   * This function is used to calculate the deviation between the two surfaces which where given
   * in the constructor. 
   */
  public void calculateDistanceArray()
  {
    // for every point in surface A, we calculate:
    // a) The closest point in surface B
    // b) The closest distance between the surface B and the point in A
      
    // Finding the closest point in B can easily be performed using the KDTree
    // measuring the distance between the closest triangle in B however is more
    // complicated. For this reason, we use the following technique: 
    // A) Using the KDTree, find the closest point i in B for the point in A
    // B) Get index i in surface B of the closest point.
    // C) Calculate x,y position of point i on grid using dimX, dimY.
    // D) Now, according to i and using a top view of the quad arrangement, calculate
    //     the distance between pointA to each adjacent surface triangle in B and 
    //     save the index of the closest triangle.
    // E) The closest distance is then saved in m_DistanceArray
    double minSqDist = Double.MAX_VALUE;  // minimum squared distance between pointA and a triangle
    // These hold the last triangle tested and the best one so far; minIndice* are only read when
    // trianglePos is greater than 0.
    int vertIndiceA = 0;
    int vertIndiceB = 0;
    int vertIndiceC = 0;            // indices of the triangle currently tested
    int minIndiceA = 0;
    int minIndiceB = 0;
    int minIndiceC = 0;             // indices of the triangle with the minimum distance


    if( m_KDTreeB == null)
        return;

    // reusable lists for findClosestPoint
    double []nearestDistanceSqr = new double[1];

    // for every point calculate the distance

    for( int ndx=0; ndx<m_A.length; ndx++, minSqDist = Double.MAX_VALUE)
    {
      // Null points in A are holes in the grid; NaN later makes them black in
      // getDeviationColorArray.
      if( m_A[ndx] == null)
      {
        m_DistanceArray[ndx] = Double.NaN;
        continue;
      }
      
      // Stays -1 when all neighbouring triangles touch a null vertex or the point lies on a grid
      // edge with no valid triangle.
      int trianglePos = -1;
		  
      // find closest point B index 
      findClosestPoint( ndx, nearestDistanceSqr);

      if( m_IndexOfClosestInB[ndx] < 0)
      {
        m_DistanceArray[ndx] = Double.NaN;
        continue;
      }

      // calculate the position on grid
      int fakPosIndiceX = m_IndexOfClosestInB[ndx]%m_DimX_B;
      int fakPosIndiceY = m_IndexOfClosestInB[ndx]/m_DimX_B;

      // triangle left of the point, towards the previous row
      if( fakPosIndiceX>0 && fakPosIndiceY>0)
      {
        vertIndiceA = m_IndexOfClosestInB[ndx];
        vertIndiceB = m_IndexOfClosestInB[ndx] - m_DimX_B;
        vertIndiceC = m_IndexOfClosestInB[ndx] - 1;
        
        if( m_B[vertIndiceA] != null && m_B[vertIndiceB] != null &&
            m_B[vertIndiceC] != null )
        {
          // distance between the 3 vertices
          double distSquare = getSquaredPntDistFromTriangle( m_B[vertIndiceA], 
                                                             m_B[vertIndiceB],  
                                                             m_B[vertIndiceC], 
                                                             m_A[ndx]);
          if( distSquare < minSqDist)
          {
            minSqDist = distSquare;
            trianglePos = 1;     
            minIndiceA = vertIndiceA;
            minIndiceB = vertIndiceB;
            minIndiceC = vertIndiceC;
          }
        }

      }

      // This and the next block are the two halves of the same lower-left quad, hence identical
      // conditions.
      if( fakPosIndiceX>0 && fakPosIndiceY<m_DimY_B-1)  // left of the point, towards the next row
      {
        vertIndiceA = m_IndexOfClosestInB[ndx];
        vertIndiceB = m_IndexOfClosestInB[ndx] - 1;
        vertIndiceC = m_IndexOfClosestInB[ndx] + m_DimX_B - 1;
        
        if( m_B[vertIndiceA] != null && m_B[vertIndiceB] != null &&  
            m_B[vertIndiceC] != null )
        {        
          // distance between the 3 vertices
          double distSquare = getSquaredPntDistFromTriangle(  m_B[vertIndiceA],  
                                                              m_B[vertIndiceB],
                                                              m_B[vertIndiceC],
                                                              m_A[ndx]);  
          if( distSquare < minSqDist)
          {
            minSqDist = distSquare;
            trianglePos = 2;
            minIndiceA = vertIndiceA;
            minIndiceB = vertIndiceB;
            minIndiceC = vertIndiceC;
          }                                           
        }                  
      }

      if( fakPosIndiceX>0 && fakPosIndiceY<m_DimY_B-1)  // left of the point, towards the next row
      {
        vertIndiceA = m_IndexOfClosestInB[ndx];
        vertIndiceB = m_IndexOfClosestInB[ndx] + m_DimX_B - 1;
        vertIndiceC = m_IndexOfClosestInB[ndx] + m_DimX_B;
        
        if( m_B[vertIndiceA] != null && m_B[vertIndiceB] != null &&  
            m_B[vertIndiceC] != null )
        {        
          // distance between the 3 vertices
          double distSquare = getSquaredPntDistFromTriangle( m_B[vertIndiceA],  
                                                             m_B[vertIndiceB],
                                                             m_B[vertIndiceC],
                                                             m_A[ndx]);
          if( distSquare < minSqDist)
          {
            minSqDist = distSquare;
            trianglePos = 3;
            minIndiceA = vertIndiceA;
            minIndiceB = vertIndiceB;
            minIndiceC = vertIndiceC;
          }                                           
        }                  
      }

      // Lower-right quad has only one triangle touching the vertex under this split.
      if( fakPosIndiceX<m_DimX_B-1 && fakPosIndiceY<m_DimY_B-1)  // right of the point, towards the next row
      {
        vertIndiceA = m_IndexOfClosestInB[ndx];
        vertIndiceB = m_IndexOfClosestInB[ndx] + m_DimX_B;
        vertIndiceC = m_IndexOfClosestInB[ndx] + 1;
        
        if( m_B[vertIndiceA] != null && m_B[vertIndiceB] != null &&  
            m_B[vertIndiceC] != null)
        {        
          // distance between the 3 vertices
          double distSquare = getSquaredPntDistFromTriangle( m_B[vertIndiceA],  
                                                             m_B[vertIndiceB],
                                                             m_B[vertIndiceC],
                                                             m_A[ndx]);
          if( distSquare < minSqDist)
          {
            minSqDist = distSquare;
            trianglePos = 4;
            minIndiceA = vertIndiceA;
            minIndiceB = vertIndiceB;
            minIndiceC = vertIndiceC;
          }                                           
        }          
      }      

      // This and the next block are the two halves of the upper-right quad.
      if( fakPosIndiceX<m_DimX_B-1 && fakPosIndiceY>0)  // right of the point, towards the previous row
      {
        vertIndiceA = m_IndexOfClosestInB[ndx];
        vertIndiceB = m_IndexOfClosestInB[ndx] + 1;
        vertIndiceC = m_IndexOfClosestInB[ndx] - m_DimX_B + 1;
        
        if( m_B[vertIndiceA] != null && m_B[vertIndiceB] != null &&  
            m_B[vertIndiceC] != null)
        {        
          // distance between the 3 vertices
          double distSquare = getSquaredPntDistFromTriangle( m_B[vertIndiceA],  
                                                             m_B[vertIndiceB],
                                                             m_B[vertIndiceC],
                                                             m_A[ndx]);
          if( distSquare < minSqDist)
          {
            minSqDist = distSquare;
            trianglePos = 5;
            minIndiceA = vertIndiceA;
            minIndiceB = vertIndiceB;
            minIndiceC = vertIndiceC;
          }                                           
        }          
      }      

      if( fakPosIndiceX<m_DimX_B-1 && fakPosIndiceY>0)  // right of the point, towards the previous row
      {
        vertIndiceA = m_IndexOfClosestInB[ndx];
        vertIndiceB = m_IndexOfClosestInB[ndx] - m_DimX_B + 1;
        vertIndiceC = m_IndexOfClosestInB[ndx] - m_DimX_B;
        
        if( m_B[vertIndiceA] != null && m_B[vertIndiceB] != null &&  
            m_B[vertIndiceC] != null)
        {        
          // distance between the 3 vertices
          double distSquare = getSquaredPntDistFromTriangle( m_B[vertIndiceA],  
                                                             m_B[vertIndiceB],
                                                             m_B[vertIndiceC],
                                                             m_A[ndx]);
          if( distSquare < minSqDist)
          {
            minSqDist = distSquare;
            trianglePos = 6;
            minIndiceA = vertIndiceA;
            minIndiceB = vertIndiceB;
            minIndiceC = vertIndiceC;
          }                                           
        }          
      }

      // Distances from a triangle adjacent to the nearest vertex are taken as the surface
      // distance; the true closest triangle could lie farther out on the grid.
      if( trianglePos > 0)
      {
        // the sign is given by the side of the plane through the point in A (with the
        // normal of that point) on which the centroid of the closest triangle in B lies.
        Vector3f point = new Vector3f( m_A[ndx]);
        // dist is the plane offset -n·p, so n·x + dist is the signed height of x above the tangent
        // plane at the point of A.
        double dist = -m_Normals[ndx].dot( point);
          
        Vector3f centroid = new Vector3f( (float)(m_B[minIndiceA].x + m_B[minIndiceB].x + m_B[minIndiceC].x),  
                                          (float)(m_B[minIndiceA].y + m_B[minIndiceB].y + m_B[minIndiceC].y), 
                                          (float)(m_B[minIndiceA].z + m_B[minIndiceB].z + m_B[minIndiceC].z));
        centroid.scale( 1/3f);
        // Signum yields 0 when the centroid lies exactly on that plane, giving a deviation of 0
        // regardless of distance.
        int neg = (int)Math.signum( m_Normals[ndx].dot(centroid) + dist); 
        m_DistanceArray[ndx] = neg * Math.sqrt( minSqDist); 
      }
      else
      {
        m_DistanceArray[ndx] = Double.NaN;
        System.out.println("SurfaceDeviationCalculator:calculateDistanceArray() - Could not find triangle.");
      }
    }
  }

  /**
   * Create a KDTree to efficiently save, locate and compare points of a point cloud.
   * 
   * @param cloud The point cloud to insert into the KDTree. 
   */
  protected void createKDTree( Point3d cloud[], String cloudName)
  {
    // Raw type so one local can fill either generic tree.
    KDTree tree = null;
    if( cloudName == "B")
    {
      // create KDTree. We allways use 3 dimensional heap of DOUBLE
      m_KDTreeB = null;
      tree = m_KDTreeB = new KDTree<Integer>(3);
    }
    else
    {
      m_KDTreeA = null;
      tree = m_KDTreeA = new KDTree<Integer>(3);
    }
    
    // before use, we have to insert the surface into the KDTree.
    for( int i=0; i <cloud.length; i++)
    {
      // Skipped points leave gaps in the index range, which is why m_B[nearest] is still checked
      // by callers.
      if( cloud[i] == null) continue;
      
      double x = cloud[i].x;
      double y = cloud[i].y;
      double z = cloud[i].z;
      double[] key = { x,y,z};
      try
      {
        // Insert failures, including duplicate keys, are swallowed; the point is then just absent
        // from the tree.
        tree.insert(key, new Integer(i));
      }
      catch(Exception e)
      {
      }
    }
  }

  /**
   * Get the deviation stored for the point of surface A closest to a point in space.
   * 
   * @param point The position in space (x,y,z).
   * 
   * @return The deviation of the closest point, or NaN if none was found.
   */
  public double findClosestDistance( Point3d point)
  {
    double distance = Double.NaN;
    int index = -1;
    double fndPnt[] = new double[3];
    
    try
    {    
      fndPnt[0] = point.x;
      fndPnt[1] = point.y;
      fndPnt[2] = point.z;
      // Precondition: the constructor has built tree A and cleanUp has not run; otherwise the
      // exception path returns NaN.
      index = m_KDTreeA.nearest(fndPnt);
      if( m_A[index] != null)
        distance = m_DistanceArray[index];
      
    } 
    catch (Exception e)
    {
      System.out.println("SurfaceDeviationCalculator:MapClosestPoints - KeySizeException occured");
    } 

    return distance;
  }

  /**
   * findClosestPoint - Find closest point in B, store its index in m_IndexOfClosestInB
   * and save the squared distance.
   * 
   * @param index Index of the point whose closest point in another cloud shall be searched.
   * @param pNearestDistanceSqr Array used to save the closest square distance. The array has to be preallocated
   *                            in order to save time when calling the function repeatedly.
   */
  private void findClosestPoint(int index, double[] pNearestDistanceSqr)
  {
    double []fndPnt = new double[3];
    int nearest = -1;
    try
    {    
      // A null m_A[index] throws here and is caught, leaving nearest at -1.
      fndPnt[0] = m_A[index].x;
      fndPnt[1] = m_A[index].y;
      fndPnt[2] = m_A[index].z;
      nearest = m_KDTreeB.nearest(fndPnt);
      
      // Precondition: pNearestDistanceSqr has at least one element; the null and length checks
      // only route to a write that itself needs one.
      if( m_B[nearest] == null || pNearestDistanceSqr==null || pNearestDistanceSqr.length<=0)
        pNearestDistanceSqr[0] = Double.NaN;
      else
        pNearestDistanceSqr[0] = m_A[index].distanceSquared( m_B[nearest]);
    } 
    catch (Exception e)
    {
      System.out.println("SurfaceDeviationCalculator:MapClosestPoints - KeySizeException occured");
    }
    // Always written, even after an exception, so the caller sees -1 for a failed lookup.
    m_IndexOfClosestInB[index] = nearest;
  }


  /**
   * Calculates the smallest squared distance between a point p and a triangle.
   *
   * @param iVec0 Input vertice 0
   * @param iVec1 Input vertice 1
   * @param iVec2 Input vertice 2
   * @param p     Input point
   *
   * @return Smallest squared distance between the point and the triangle.
   */
  public double getSquaredPntDistFromTriangle( Point3d iVec0, Point3d iVec1, Point3d iVec2, Point3d p)
  {
	// Triangle points are V0 + s*E0 + t*E1 with s,t >= 0 and s+t <= 1; the squared distance is the
	// quadratic a00*s² + 2*a01*s*t + a11*t² + 2*b0*s + 2*b1*t + c, minimised over that region.
	Vector3d kDiff = m_Diff;
	kDiff.sub( iVec0, p);
	Vector3d kEdge0 = m_Edge0;
	kEdge0.sub( iVec1, iVec0);
	Vector3d kEdge1 = m_Edge1;
	kEdge1.sub( iVec2, iVec0);
	double fA00	= kEdge0.lengthSquared();
	double fA01	= kEdge0.dot(kEdge1);
    double fA11	= kEdge1.lengthSquared();
	double fB0	= kDiff.dot(kEdge0);
	double fB1	= kDiff.dot(kEdge1);
	double fC	= kDiff.lengthSquared();
	// fS and fT below are the unconstrained minimiser scaled by fDet, so region tests can compare
	// against fDet without dividing first.
	double fDet	= Math.abs(fA00*fA11-fA01*fA01);
	double fS	= fA01*fB1-fA11*fB0;
	double fT	= fA01*fB0-fA00*fB1;
	double fSqrDist;
    
	// s+t <= 1 in scaled form: the minimiser is on the near side of the edge V1V2.
	if (fS + fT <= fDet)
	{
		if (fS < 0.0f)
		{
			// Both parameters negative: the nearest point is on edge t=0 or edge s=0, chosen by
			// the sign of the gradient at V0.
			if (fT < 0.0f)  // region 4
			{
				if (fB0 < 0.0f)
				{
					fT = 0.0f;
					// Clamp s to 1 when the projection falls beyond V1; the distance is then just
					// |V1-p|².
					if (-fB0 >= fA00)
					{
						fS = 1.0f;
						fSqrDist = fA00+2.0f*fB0+fC;
					}
					else
					{
						fS = -fB0/fA00;
						fSqrDist = fB0*fS+fC;
					}
				}
				else
				{
					fS = 0.0f;
					if (fB1 >= 0.0f)
					{
						fT = 0.0f;
						fSqrDist = fC;
					}
					else if (-fB1 >= fA11)
					{
						fT = 1.0f;
						fSqrDist = fA11+2.0f*fB1+fC;
					}
					else
					{
						fT = -fB1/fA11;
						fSqrDist = fB1*fT+fC;
					}
				}
			}
			else  // region 3
			{
			  // Minimiser lies left of edge s=0, so only that edge from V0 to V2 is searched.
			  fS = 0.0f;
			  if (fB1 >= 0.0f)
			  {
				fT = 0.0f;
				fSqrDist = fC;
			  }
			  else if (-fB1 >= fA11)
			  {
				fT = 1.0f;
				fSqrDist = fA11+2.0f*fB1+fC;
			  }
			  else
			  {
				fT = -fB1/fA11;
				fSqrDist = fB1*fT+fC;
			  }
			}
		}
		else if (fT < 0.0f)  // region 5
		{
			// Minimiser lies below edge t=0, so only that edge from V0 to V1 is searched.
			fT = 0.0f;
			if (fB0 >= 0.0f)
			{
				fS = 0.0f;
				fSqrDist = fC;
			}
			else if (-fB0 >= fA00)
			{
				fS = 1.0f;
				fSqrDist = fA00+2.0f*fB0+fC;
			}
			else
			{
				fS = -fB0/fA00;
				fSqrDist = fB0*fS+fC;
			}
		}
		else  // region 0
		{
			// minimum at interior point
			double fInvDet = 1.0f/fDet;
			// Inside the triangle, so dividing by the determinant gives the true s,t. A degenerate
			// triangle with fDet 0 yields a non-finite result here.
			fS *= fInvDet;
			fT *= fInvDet;
			fSqrDist = fS*(fA00*fS+fA01*fT+2.0f*fB0) + fT*(fA01*fS+fA11*fT+2.0f*fB1)+fC;
		}
	}
	else
	{
		double fTmp0, fTmp1, fNumer, fDenom;

		// Beyond edge V1V2 with s<0: the nearest point is on edge V1V2 or edge s=0.
		if (fS < 0.0f)  // region 2
		{
			fTmp0 = fA01 + fB0;
			fTmp1 = fA11 + fB1;
			if (fTmp1 > fTmp0)
			{
				fNumer = fTmp1 - fTmp0;
				// fDenom is |E1-E0|², the squared length of edge V1V2, used to parameterise along
				// it with t=1-s.
				fDenom = fA00-2.0f*fA01+fA11;
				if (fNumer >= fDenom)
				{
					fS = 1.0f;
					fT = 0.0f;
					fSqrDist = fA00+2.0f*fB0+fC;
				}
				else
				{
					fS = fNumer/fDenom;
					fT = 1.0f - fS;
					fSqrDist = fS*(fA00*fS+fA01*fT+2.0f*fB0) +
					fT*(fA01*fS+fA11*fT+2.0f*fB1)+fC;
				}
			}
			else
			{
				fS = 0.0f;
				if (fTmp1 <= 0.0f)
				{
					fT = 1.0f;
					fSqrDist = fA11+2.0f*fB1+fC;
				}
				else if (fB1 >= 0.0f)
				{
					fT = 0.0f;
					fSqrDist = fC;
				}
				else
				{
					fT = -fB1/fA11;
					fSqrDist = fB1*fT+fC;
				}
			}
		}
		else if (fT < 0.0f)  // region 6
		{
			// Mirror of region 2 with roles of s and t swapped: edge V1V2 or edge t=0.
			fTmp0 = fA01 + fB1;
			fTmp1 = fA00 + fB0;
			if (fTmp1 > fTmp0)
			{
				fNumer = fTmp1 - fTmp0;
				fDenom = fA00-2.0f*fA01+fA11;
				if (fNumer >= fDenom)
				{
					fT = 1.0f;
					fS = 0.0f;
					fSqrDist = fA11+2.0f*fB1+fC;
				}
				else
				{
					fT = fNumer/fDenom;
					fS = 1.0f - fT;
					fSqrDist = fS*(fA00*fS+fA01*fT+2.0f*fB0) +
					fT*(fA01*fS+fA11*fT+2.0f*fB1)+fC;
				}
			}
			else
			{
				fT = 0.0f;
				if (fTmp1 <= 0.0f)
				{
					fS = 1.0f;
					fSqrDist = fA00+2.0f*fB0+fC;
				}
				else if (fB0 >= 0.0f)
				{
					fS = 0.0f;
					fSqrDist = fC;
				}
				else
				{
					fS = -fB0/fA00;
					fSqrDist = fB0*fS+fC;
				}
			}
		}
		else  // region 1
		{
			// Beyond edge V1V2 only: project onto that edge and clamp to its ends V2 (fNumer <= 0)
			// or V1.
			fNumer = fA11 + fB1 - fA01 - fB0;
			if (fNumer <= 0.0f)
			{
				fS = 0.0f;
				fT = 1.0f;
				fSqrDist = fA11+2.0f*fB1+fC;
			}
			else
			{
				fDenom = fA00-2.0f*fA01+fA11;
				if (fNumer >= fDenom)
				{
					fS = 1.0f;
					fT = 0.0f;
					fSqrDist = fA00+2.0f*fB0+fC;
				}
				else
				{
					fS = fNumer/fDenom;
					fT = 1.0f - fS;
					fSqrDist = fS*(fA00*fS+fA01*fT+2.0f*fB0) +
					fT*(fA01*fS+fA11*fT+2.0f*fB1)+fC;
				}
			}
		}
	}
  
	 // account for numerical round-off error
	 if (fSqrDist < 0)
	 {
		 // The expanded quadratic can come out slightly negative near zero; clamping keeps the
		 // later square root defined.
		 fSqrDist = 0;
	 }
	 return fSqrDist;
  }

}
