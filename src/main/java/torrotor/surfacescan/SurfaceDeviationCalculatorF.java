package torrotor.surfacescan;

import edu.lorvoza.cs.levy.CG.KDTree;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

public class SurfaceDeviationCalculatorF {
  private KDTree<Integer>                 m_KDTreeB             = null;
  private KDTree<Integer>                 m_KDTreeA             = null;
  private Point3f[]                       m_A                   = null;
  private Point3f[]                       m_B                   = null;
  private int[]                           m_IndexOfClosestInB   = null; // index of the closest point in B for each point of A
  private double[]                        m_DistanceArray       = null;
  private static Color3f                  m_OutOfRange    = new Color3f();
  private static Color3f[]                m_PseudoLUT = null;
  private int                             m_CPUcount = 1;
  private NearestNeighbor[]               m_Threads;
  private long 				  				m_Timer;
  
       //------------------------------------------------------------------------------------- S T A T I C   I N I T I A L I Z E R 
  static {
    // Shared 256-entry lookup table from a normalized deviation to a colour. It is filled once
    // when the class loads and is read by every instance and by getDeviationColorMap.
    m_PseudoLUT = new Color3f[256]; // parejas pseudokrasu iepriekseja tabula
    Color [] PseudoColors = {new Color(0.35f,0f,0f), new Color(1f,0f,0f), new Color (1f, 1f, 0.4f),
                             new Color(0f,1f,0f), new Color(0.2f,1f,1f), new Color(0f,0f,1f), new Color(0f,0f,0.35f)};  
    
    // Stop positions on a 0..1 scale, each paired with the colour at the same index in
    // PseudoColors. Only X is used and the calculator scales it by 256, so 0.1666 lands on pixel
    // 42. The Y value of 10.0 is ignored.
    Point2D [] Position = { new Point2D.Double(0.0, 10.0), new Point2D.Double(0.1666, 10.0), new Point2D.Double(0.3333, 10.0),
    		 new Point2D.Double(0.5, 10.0), new Point2D.Double(0.6666, 10.0), new Point2D.Double(0.8333, 10.0),
    		 new Point2D.Double(1.0, 10.0)
    };
    calculatePseudoLUT(m_PseudoLUT, Position, PseudoColors);
  } // static
  
  //----------------------------------------------------------------------------------------------- C o n s t r u c t o r 
  public SurfaceDeviationCalculatorF (Point3f[] A, Point3f[] B, long Timer) {
    
	m_A = A;
    m_B = B;

    m_IndexOfClosestInB = new int[m_A.length];
    m_DistanceArray = new double[m_A.length];
        
    // m_OutOfRange krasa
    Color TransparentGrey = Color.DARK_GRAY;
    // All three channels take the red component, so this is a grey. It works because DARK_GRAY has
    // equal channels; another colour here would come out grey too. The field is static, so every
    // new instance rewrites the same shared value.
    m_OutOfRange.x = TransparentGrey.getRed()/255f;
    m_OutOfRange.y = TransparentGrey.getRed()/255f;
    m_OutOfRange.z = TransparentGrey.getRed()/255f;
    
    createKDTree(m_B, "B");
    // If no tree for B exists there is nothing to search, and the object is left without distances
    // or a tree for A.
    if (m_KDTreeB == null) return;   // KDtree's netika izveidots
    // nosaka CPU skaitu un sagatavo vairakplusmas palaisanu meklejot tuvaako punktu A kopai
    m_CPUcount = Runtime.getRuntime().availableProcessors();
    m_Threads = new NearestNeighbor[m_CPUcount];
    // Integer division, so the last thread takes the remainder. For example, 10 points on 4 CPUs
    // gives ranges 0-2, 3-5, 6-8 and 9-9, inclusive at both ends.
    int SubArrayLn = m_A.length / m_CPUcount;
    int n1 = 0;  int n2 = SubArrayLn;
    for (int i = 0; i < m_CPUcount; i++) {
      // The last slice is always stretched or clipped to end at the final index, whatever the
      // running n2 has reached.
      if (i == m_CPUcount-1) n2 = m_A.length - 1;
      m_Threads[i] = new NearestNeighbor(n1, n2, i);
      m_Threads[i].start();
      n1 = n2 + 1;
      n2 = n1 + SubArrayLn ;
    } // for 
    
    // gaida kamer visi threadi izbeidzas
    
    try{
      // Every thread must finish writing m_IndexOfClosestInB before calculateDistanceArray reads
      // it. If interrupted, the wait is abandoned silently and some indices may still be unset.
      for (int i = 0; i < m_CPUcount; i++) 
        m_Threads[i].join();
    }catch (InterruptedException e) {}
      
    // Distances are worked out after the joins and before tree A is built, so findClosestDistance
    // can look them up by A's index.
    calculateDistanceArray();
    
    createKDTree(m_A, "A");

  } // Constructor

  //-------------------------------------------------------------------------------------------------------------- c l e a n U p
  public void cleanUp() {
  	m_KDTreeB = null;
  	m_KDTreeA = null;
  	m_A = null;
  	m_B = null;
  	m_IndexOfClosestInB = null;
    m_Threads = null;
  } // cleanUp
  
  //--------------------------------------------------------------------------------- c a l c u l a t e P s e u d o L U T 
  public static boolean calculatePseudoLUT ( Color3f[] Pseudo256Colors, Point2D[] Position, Color[] Color) {
    if(Position == null || Color == null) return false;
    // A freshly allocated table is local only, so the caller cannot see the colours. Pass a
    // non-null array to receive them.
    if(Pseudo256Colors == null) Pseudo256Colors = new Color3f[256]; 
    BufferedImage ColorMap = new BufferedImage(256, 1, BufferedImage.TYPE_INT_ARGB); 
    Graphics2D g2d = ColorMap.createGraphics();
    // The whole strip is first filled with the first colour, so any pixel the gradients do not
    // cover keeps it.
    g2d.setPaint(Color[0]);
    g2d.fillRect(0, 0, 256, 1);
    Point2D A = new Point2D.Double(0.0, 0.0);
    Point2D B = new Point2D.Double(0.0, 0.0);
    // Position must have at least as many entries as Color. Each pass paints the band between stop
    // i and stop i+1.
    for (int i = 0; i < Color.length-1; i++){
      if (Position[i] == null || Color[i] == null) return false;
      A.setLocation(Position[i].getX()*256, 0.0);
      B.setLocation(Position[i+1].getX()*256, 0.0);
      GradientPaint Gradient = new GradientPaint(A, Color[i], B, Color[i+1]);
      // The width equals B's X rather than B minus A, so each band runs past its stop. The next
      // band paints over the overlap because bands are drawn left to right.
      int width = (int)B.getX();
      if(i == Color.length-2){
      	// The last band is sized so it reaches pixel 255.
      	width = 256-(int)A.getX();
      }
      g2d.setPaint(Gradient);
      g2d.fill(new Rectangle ((int)A.getX(), 0, width, 1 ));
    }//for
    for (int i = 0; i < 256; i++){
      Color C = new Color(ColorMap.getRGB(i,0));
      Pseudo256Colors[i] = new Color3f(C);
    }
    g2d.dispose();
    return true;
  } // calculatePseudoLUT
   
	//------------------------------------------------------------------------------------------------- g e t D e v i a t i o n C o l o r M a p 
  public static BufferedImage getDeviationColorMap() {
  	// A 16x128 legend. Row 0 at the top shows LUT entry 254, and the bottom row shows entry 0,
  	// using every second entry.
  	BufferedImage pseudoLUTimage = new BufferedImage(16, 128, BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D ga = (Graphics2D)pseudoLUTimage.getGraphics(); 
    float[] rgb = {0,0,0};
   
  	for (int i=0; i<128; i++){
      m_PseudoLUT[2*i].get(rgb);
      ga.setColor(new Color(rgb[0], rgb[1], rgb[2]));
      ga.drawLine(0, 127-i, pseudoLUTimage.getWidth(), 127-i);
    }//for
    return pseudoLUTimage;
  } //end of method getDeviationColorMap
  
  //------------------------------------------------------------------------------------- g e t D e v i a t i o n C o l o r A r r a y
  public Color3f[] getDeviationColorArray ( double GivenRange, Color3f[] TargetArray, boolean OnlyZeroOrLargerValues) {
    if (TargetArray == null) TargetArray = new Color3f[m_A.length];
    for (int i = 0; i < TargetArray.length; i++) {// A
      if (TargetArray[i] == null) TargetArray[i] = new Color3f();
      // NaN marks a point of A that is null or has no nearest point in B. Such points are drawn
      // black.
      if (Double.isNaN(m_DistanceArray[i])) TargetArray[i].set(Color.BLACK); // kluda? punkta vispar nav?
      else 
      {
        double Val = m_DistanceArray[i];
        int n;
        if (OnlyZeroOrLargerValues) {
          if (Val > GivenRange) {TargetArray[i].set(m_OutOfRange); continue;}
          // The range 0..GivenRange maps to entries 0..255. Negative values are not clamped here.
          n = (int)((Val / GivenRange) * 255);
        } else { // -GivenRange <= Value <= GivenRange; interval center corresonds nr.127.5, which is pseudoLUT center
          if (Val < -GivenRange) { TargetArray[i].set(m_OutOfRange); continue;}
          if (Val > GivenRange) { TargetArray[i].set(m_OutOfRange); continue;}
          // The range -GivenRange..GivenRange maps to 0..255 around the centre 127.5. For example,
          // with a range of 2, a value of 1 gives (int)(63.75+127.5)=191. At exactly +GivenRange
          // the index would be 255.
          n = (int)((Val/GivenRange*127.5f)+127.5);
        }
        TargetArray[i].set(m_PseudoLUT[n]);
      }
    } // for
  	return TargetArray;
  } // getDeviationColorArray
  //------------------------------------------------------------------------------------ c a l c u l a t e D i s t a n c e A r r a y
  private void calculateDistanceArray() {
    Point3f Closest = new Point3f();
    double MinDistance = Double.MAX_VALUE;
    
    for (int i = 0; i < m_A.length; i++) {
      double Distance = MinDistance;
      if (m_A[i] == null) { m_DistanceArray[i] = Double.NaN; continue;}
      // A negative index means the nearest-neighbour search failed for this point, or never ran
      // for it.
      if (m_IndexOfClosestInB[i] < 0) {m_DistanceArray[i] = Double.NaN; continue;}
      Closest = m_B[m_IndexOfClosestInB[i]];
      // This is Euclidean distance, so it is never negative. The signed mode of
      // getDeviationColorArray therefore only ever uses the upper half of the LUT.
      Distance = m_A[i].distance(Closest);
      m_DistanceArray[i] = Distance;
    } // for
  } // calculateDistanceArray end
  //---------------------------------------------------------------------- f i n d C l o s e s t D i s t a n c e 
  public double findClosestDistance(Point3d P) {
    double[] NearestDouble= new double[3]; 
    double Distance = Double.NaN;
    int Neighbor = -1;
    
    try {
      NearestDouble[0] = P.x;
      NearestDouble[1] = P.y;
      NearestDouble[2] = P.z;
      // The nearest stored point in A to P; the result is that point's precomputed distance to B.
      // Returns NaN if the search fails or the matched point is null.
      Neighbor = m_KDTreeA.nearest(NearestDouble).intValue();
      if (m_A[Neighbor] != null)
        Distance = m_DistanceArray[Neighbor];
    } catch (Exception KeySizeException) {
      System.out.println("SurfaceDeviationCalculatorF:MapClosestPoints - KeySizeException occured");
    } // try-catch
    
    return Distance;
  } // findClosestDistance
  //------------------------------------------------------------------------------------------------- c r e a t e K D T r e e 
  protected void createKDTree(Point3f[] Set, String SetID) {
    KDTree<Integer>  KDTree = null;
    // The == compares references. It matches only the "B" literal that the constructor passes; any
    // other string builds tree A.
    if(SetID == "B") { m_KDTreeB = null; m_KDTreeB = new KDTree<Integer> (3); KDTree = m_KDTreeB; } 
    else           { m_KDTreeA = null; m_KDTreeA = new KDTree<Integer> (3);  KDTree = m_KDTreeA; }
    
    
    // inserts points alternately from both ends and from the middle outwards
    int c = 0, e = Set.length-1;
    // Four cursors: c climbs from the start, e falls from the end, a falls from the middle and b
    // climbs from just past it. This spreads the insert order so the tree stays shallower than it
    // would with sorted input.
    int a = Set.length/2, b = a+1;
    
    while(a >= c || e >= b ) {
      // Null points are skipped, and a duplicate coordinate keeps only its first index. Its later
      // twin is never found by a search.
      if(c < Set.length && Set[c] != null) {
    	  double[] key = {Set[c].x, Set[c].y, Set[c].z};
        try {
        	KDTree.insert(key, new Integer(c));
        } catch (Exception KeyDuplicateException) {}
      }
      c++;
      if(b < Set.length && Set[b] != null) {
    	  double[] key = {Set[b].x, Set[b].y, Set[b].z};
        try {
         	KDTree.insert(key, new Integer(b));
        } catch (Exception KeyDuplicateException) {}
      }
      b++;
      if(a >= 0 && a < Set.length && Set[a] != null) {
    	  double[] key = {Set[a].x, Set[a].y, Set[a].z};
        try {
        	KDTree.insert(key, new Integer(a));
        } catch (Exception KeyDuplicateException) {}
      }
      a--;
      if(e >= 0 && Set[e] != null) {
    	  double[] key = {Set[e].x, Set[e].y, Set[e].z};
        try {
            KDTree.insert(key, new Integer(e));
        } catch (Exception KeyDuplicateException) {}
      }
      e--;
    }//while
} //method createKDTree   
 
//------------------------------------------------------------------------------------------------- i n n e r   c l a s s   n e c e s s a r y
 public class HeapSort {
  private Point3f[] points;
  private float arr[];
  private int index[];
  private int n, left,right, largest;
  
  public HeapSort(Point3f[] r){
    points = r;
  }
  
  public int[] sort(String axis){//is used to sort points alone one of the axes
    int s = 0;
    float arr[] = new float[points.length];
    int index[] = new int[points.length];
    if(axis.equals("X")){
      for(int i = 0; i < points.length; i++){
        if(points[i] != null){
          arr[s] = points[i].x;
          index[s] = i;
          s++;
        }//if
      }//for
    }else if(axis.equals("Y")){
      for(int i = 0; i < points.length; i++){
        if(points[i] != null){
          arr[s] = points[i].y;
          index[s] = i;
          s++;
        }//if
      }//for
    }else{
      for(int i = 0; i < points.length; i++){
        if(points[i] != null){
          arr[s] = points[i].z;
          index[s] = i;
          s++;
        }//if
      }//for
    }//else
    // Only the first s entries are copied. The non-null points were packed at the front of the
    // temporary arrays, each keeping its original position in the index array.
    this.arr = new float[s];
    this.index = new int[s];
    System.arraycopy(arr,0,this.arr,0,s);
    System.arraycopy(index,0,this.index,0,s);
    buildheap();
    // Classic heapsort: the root maximum is moved to the end, the heap shrinks, and the root is
    // restored. The index array ends in ascending order of the chosen coordinate.
    for(int i=n; i>0; i--){
      exchange(0, i);
      n = n -1;
      maxheap(0);
    }//for
    return this.index;
  }//sort
  
  public int[] getSortedIndices(){
    return index;
  }
  
  public void buildheap(){
    n = index.length-1;
    for(int i=n/2; i>=0; i--){
      maxheap(i);
    }//for
  }//buildheap
  
  public void maxheap(int i){
    // Children of i are taken as 2i and 2i+1 on a zero-based array, so index 0 is its own left
    // child.
    left = 2*i;
    right = 2*i + 1;
    if(left <= n && arr[left] > arr[i]){
      largest = left;
    }else{
      largest=i;
    }//else
    if(right <= n && arr[right] > arr[largest]){
      largest = right;
    }//if
    if(largest != i){
      exchange(i,largest);
      maxheap(largest);
    }//if
  }//maxheap
  
  public void exchange(int i, int j){
    float t = arr[i];
    arr[i] = arr[j];
    arr[j] = t;
    int ti = index[i];
    index[i] = index[j];
    index[j] = ti;
  }//exchange
 }//HeapSort
 
 class NearestNeighbor extends Thread {
   private int n1, n2, ThreadNumber;
   
   //------------------------------------------------- N e a r e s t N e i g h b o r 
   public NearestNeighbor( int n1, int n2, int ThreadNumber) {
   	 this.n1 = n1; // kopas atskiriga daala punktu masiva sakumindekss
     this.n2 = n2; // daalas atskiriga punktu masiva beigu indekss (ieskaitot)
     this.ThreadNumber = ThreadNumber;
     }
   
   //------------------------------------------------------------------------- r u n
   public void run() {
   	int Neighbor;
   	// This squared distance is computed but never stored; only the neighbour index is kept.
   	double [] PointVal = new double[1];
   	
   	PointVal[0]=0;
   
   	for(int i = this.n1; i <= n2; i++) {
      if (m_A[i] == null) continue;
      double[] NearestDouble = new double[3]; 
      Neighbor = -1;
    	  try {
    		  NearestDouble[0] = m_A[i].x;
    		  NearestDouble[1] = m_A[i].y;
    		  NearestDouble[2] = m_A[i].z;
    		  Neighbor = m_KDTreeB.nearest(NearestDouble).intValue();
    		  if (m_B[Neighbor] == null || PointVal == null || PointVal.length == 0)
    		        PointVal[0] = Double.NaN;
    		  else
    		        PointVal[0] = m_A[i].distanceSquared(m_B[Neighbor]);
    		        
    	  } catch (Exception KeySizeException) {
    	      System.out.println("SurfaceDeviationCalculator:MapClosestPoints - KeySizeException occured");
    	    } // try-catch
    	    // A failed search leaves Neighbor at -1, which calculateDistanceArray turns into NaN.
    	    // Each thread writes only its own slice, so no locking is needed.
    	    m_IndexOfClosestInB[i] = Neighbor;
 	  } // for n
  } //method run
 } // innerclass NearestNeighbor
} // class SurfaceDeviationCalculatorF
