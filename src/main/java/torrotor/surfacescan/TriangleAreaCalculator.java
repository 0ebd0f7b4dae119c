/*
 * Sums the areas of an indexed triangle list, where each consecutive group of three indices names
 * one triangle's corners. calculateArea splits the triangle range into one slice per available
 * processor, and each AreaWorker starts its own thread as soon as it is constructed. Workers add
 * their partial sums to m_ResultArea while holding the lock on the outer instance, then count down
 * a shared latch that calculateArea awaits before returning the total. Vertices come as either
 * double or float points, and the constructor used decides which of the two arrays is non-null.
 */
package torrotor.surfacescan;

import java.util.concurrent.CountDownLatch;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

/**
 * Berechnung der Dreiecksflaeche mehrthreaded.
 */
public class TriangleAreaCalculator
{
  protected Point3d[] m_Vertices = null;
  protected Point3f[] m_VerticesF = null;

  protected int[] m_Indices;

  /**
   * Accumulated by every worker under the lock on this instance; it is reset at the start of each
   * calculateArea call.
   */
  protected double m_ResultArea = 0;
  
  /**
   * Konstruktor
   * 
   * @param vertices Eckpunkte
   * @param indices je drei Indizes pro Dreieck
   * @param copy ob die Arrays kopiert werden
   */
  public TriangleAreaCalculator(Point3d[] vertices, int[] indices, boolean copy) {
    // With copy set, each point is duplicated, so later edits to the caller's arrays do not change
    // the result; otherwise the caller's arrays are shared.
    if (copy) {
      m_Vertices = new Point3d[vertices.length];
      m_Indices = new int[indices.length];
      for (int i = 0; i < vertices.length; i++) {
        m_Vertices[i] = new Point3d(vertices[i]);
      }
      System.arraycopy(indices, 0, m_Indices, 0, indices.length);
    } else {
      m_Vertices = vertices;
      m_Indices = indices;
    }
  }
  
  /**
   * Konstruktor
   * 
   * @param vertices Eckpunkte
   * @param indices je drei Indizes pro Dreieck
   * @param copy ob die Arrays kopiert werden
   */
  public TriangleAreaCalculator(Point3f[] vertices, int[] indices, boolean copy) {
    if (copy) {
      m_VerticesF = new Point3f[vertices.length];
      m_Indices = new int[indices.length];
      for (int i = 0; i < vertices.length; i++) {
        m_VerticesF[i] = new Point3f(vertices[i]);
      }
      System.arraycopy(indices, 0, m_Indices, 0, indices.length);
    } else {
      m_VerticesF = vertices;
      m_Indices = indices;
    }
  }
  
  @SuppressWarnings("unused")
	public double calculateArea()
  {
    synchronized (this) {
      m_ResultArea = 0;
    }
    int nCPU = Runtime.getRuntime().availableProcessors();
    int minThreadTrigs = m_Indices.length /3;
    
    // With fewer triangles than processors, one worker covers the whole range, e.g. 3 triangles on
    // 4 processors.
    if (minThreadTrigs < nCPU) {
      CountDownLatch stopLatch = new CountDownLatch(1);
      // The worker is never referenced again because its constructor already started the thread,
      // which is why the unused warning is suppressed.
      AreaWorker worker = new AreaWorker(stopLatch, 0, m_Indices.length /3);
      try {
        stopLatch.await();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    else {
      CountDownLatch stopLatch = new CountDownLatch(nCPU);
      // Integer division leaves a remainder that the last worker takes: 10 triangles on 4
      // processors give jobSpan 2 and slices [0,2), [2,4), [4,6), [6,10).
      int jobSpan = minThreadTrigs / nCPU;

      for (int i = 0; i < nCPU; i++) {
        if (i==(nCPU-1)) {
          // Letzter Worker nimmt den Rest
          AreaWorker worker = new AreaWorker(stopLatch, i*jobSpan, m_Indices.length/3);
        }
        else {
          AreaWorker worker = new AreaWorker(stopLatch, i*jobSpan, (i+1)*jobSpan);
        }
      }
  
      // Wait for finishing threads
      try {
        stopLatch.await();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    return m_ResultArea;
  }
    
  public class AreaWorker implements Runnable {
    private final CountDownLatch stopLatch;
    int startIdx = 0;
    int endIdx = m_Indices.length/3;
    
    /**
     * The slice is half-open: triangles startIdx up to but excluding endIdx, each reading indices
     * idx*3 to idx*3+2.
     */
    public AreaWorker(CountDownLatch stopLatch, int start, int end) {
      this.stopLatch = stopLatch; 
      this.startIdx = start;
      this.endIdx = end;
      Thread t = new Thread(this);
      t.start();
    }
    
    public void run() {
      double area = 0.0;
      int idx = 0;
      Vector3d v1 = new Vector3d();
      Vector3d v2 = new Vector3d();
      Vector3d c  = new Vector3d();
      
      try {
        for (idx=startIdx; idx<endIdx; idx++) {
          // A null float array means the double constructor was used.
          if (m_VerticesF==null) {
            v1.set( m_Vertices[m_Indices[idx*3+1]].x-m_Vertices[m_Indices[idx*3]].x,
                    m_Vertices[m_Indices[idx*3+1]].y-m_Vertices[m_Indices[idx*3]].y,
                    m_Vertices[m_Indices[idx*3+1]].z-m_Vertices[m_Indices[idx*3]].z);
            v2.set( m_Vertices[m_Indices[idx*3+2]].x-m_Vertices[m_Indices[idx*3]].x,
                    m_Vertices[m_Indices[idx*3+2]].y-m_Vertices[m_Indices[idx*3]].y,
                    m_Vertices[m_Indices[idx*3+2]].z-m_Vertices[m_Indices[idx*3]].z);
          } else {
            v1.set( m_VerticesF[m_Indices[idx*3+1]].x-m_VerticesF[m_Indices[idx*3]].x,
                    m_VerticesF[m_Indices[idx*3+1]].y-m_VerticesF[m_Indices[idx*3]].y,
                    m_VerticesF[m_Indices[idx*3+1]].z-m_VerticesF[m_Indices[idx*3]].z);
            v2.set( m_VerticesF[m_Indices[idx*3+2]].x-m_VerticesF[m_Indices[idx*3]].x,
                    m_VerticesF[m_Indices[idx*3+2]].y-m_VerticesF[m_Indices[idx*3]].y,
                    m_VerticesF[m_Indices[idx*3+2]].z-m_VerticesF[m_Indices[idx*3]].z);
          }
          // Half the cross product's length is the triangle area: corners (0,0,0), (2,0,0),
          // (0,3,0) give v1=(2,0,0), v2=(0,3,0), cross (0,0,6), area 3.
          c.cross(v1, v2);
          double A = 0.5*c.length();
          area += A; 
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      // This is reached even after an exception in the loop, so the partial sum is still added and
      // the latch still counts down, and calculateArea does not wait forever.
      synchronized(TriangleAreaCalculator.this) {
        m_ResultArea += area;
      }
      
      if (this.stopLatch!=null) stopLatch.countDown();
    }
  }
}
