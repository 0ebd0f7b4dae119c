package torrotor.panoramic;

import java.awt.Point;
import java.awt.Rectangle;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import torrotor.module.Constant3D;

import sellemex.tools.PointProjection;

/**
 * Packaging class to overlay textual infos (e.g. length and angle in an image)
 */ 
public class Label2D {
  /**
   * These type codes are local to labels and differ from the Model2D type constants.
   */
  public static int        LENGTH = 1; 
  public static int        ANGLE  = 2; 
  public static int        TEXT   = 3;
  
  private int              m_Type;
  private int              m_Index;        // index in the PointList to which it refers.
  private String           m_ModuleKey;

  private PointProjection  m_Pnt1;
  private PointProjection  m_Pnt2;
  private PointProjection  m_Pnt3;
  public double            m_X;            // screen position of the end label
  public double            m_Y;
  private Rectangle        m_TextArea;    
  private boolean          m_DefaultPosition = true;
  private boolean          m_Last = true;
  private int              m_Aw = 35;
  private int              m_Ah = 14;
  private Rectangle        m_DrawRect;
  private String           m_Text;
  
  /**
   * Constructor
   */
  public Label2D(int type,int index,String moduleKey){
    // Any other type is rejected up front so the branches below can assume one of the three.
    if(type != LENGTH && type != ANGLE && type != TEXT)
      throw new IllegalArgumentException("Unknown type");
    
    m_Type = type;
    m_Index = index;
    m_ModuleKey = moduleKey;
    // A missing module key is not rejected; a stack trace is printed to show where the label was
    // created.
    if(m_ModuleKey == null){
      try {
        throw new Exception();
      } catch (Exception e) {
        e.printStackTrace(System.out);
      }
    }    
  }
  /** sets the text */
  public void setText(String text){
    m_Text = text;
  }
  public String getText(){
    return m_Text;
  }
  /**
   * Sets the first point 
   */
  public void setPoint1(PointProjection pnt){
    m_Pnt1 = pnt;
    if(m_Type == LENGTH){
      // For a length label the anchor waits at the first point until the second point arrives.
      if(m_Index > 1 && m_Pnt2 == null && m_DefaultPosition){
        m_X = m_Pnt1.m_X;
        m_Y = m_Pnt1.m_Y;
      }  
      else if(m_DefaultPosition && m_Pnt2 != null){
        Vector2d v = new Vector2d(m_Pnt2.m_X-m_Pnt1.m_X, m_Pnt2.m_Y-m_Pnt1.m_Y);
        double length = v.length();
        v.normalize();
        // The default length label sits a third of the way from point 1 to point 2, e.g. for a 90
        // pixel segment 29.7 pixels along it.
        m_X = m_Pnt1.m_X + 0.33*length*v.x;
        m_Y = m_Pnt1.m_Y + 0.33*length*v.y;
        
        //not sure are these pnts right           
        Vector3d u = new Vector3d(m_Pnt2.m_X-m_Pnt1.m_X, m_Pnt2.m_Y-m_Pnt1.m_Y, 0);
        u.normalize();
        Vector3d w = new Vector3d(0,0,1);
        // The cross product of the segment direction with the z axis is perpendicular to the
        // segment in the image plane, which pushes the label 20 pixels off the line.
        w.cross(u,w);
        w.normalize();
        m_X += 20 * w.x;
        m_Y += 20 * w.y;
      }
    }  
    else if(m_Type == ANGLE){ // ANGLE
      if(m_DefaultPosition && m_Pnt2 != null && m_Pnt3 != null){
        m_X = (m_Pnt1.m_X + m_Pnt3.m_X)/2.0;
        m_Y = (m_Pnt1.m_Y + m_Pnt3.m_Y)/2.0;
        // The angle label sits a quarter of the way from the vertex (point 2) toward the midpoint
        // of the two arms' ends; for vertex (0,0) and midpoint (40,0) that gives (10,0).
        m_X = (3.0*m_Pnt2.m_X + m_X)/4.0;
        m_Y = (3.0*m_Pnt2.m_Y + m_Y)/4.0;
      }
    }
    else{
      if(m_DefaultPosition){
        m_X = m_Pnt1.m_X;
        m_Y = m_Pnt1.m_Y;
      }  
    }
  }
  /**
   * Sets the second point (vertex of an angle) 
   */
  public void setPoint2(PointProjection pnt){
    m_Pnt2 = pnt;
    // Once the user has dragged the label its position is kept, and only the points are stored.
    if(m_DefaultPosition){
      if(m_Type == LENGTH){
        // Point 1 must already be set, otherwise a length label throws here.
        Vector2d v = new Vector2d(m_Pnt2.m_X-m_Pnt1.m_X, m_Pnt2.m_Y-m_Pnt1.m_Y);
        double length = v.length();
        v.normalize();
        m_X = m_Pnt1.m_X + 0.33*length*v.x;
        m_Y = m_Pnt1.m_Y + 0.33*length*v.y;
        
        //not sure are these pnts right
        Vector3d u = new Vector3d(m_Pnt2.m_X-m_Pnt1.m_X, m_Pnt2.m_Y-m_Pnt1.m_Y, 0);
        u.normalize();
        Vector3d w = new Vector3d(0,0,1);
        w.cross(u,w);
        w.normalize();
        m_X += 20 * w.x;
        m_Y += 20 * w.y;
      }  
      else if(m_Type == ANGLE){ // ANGLE
        if(m_Pnt3 != null){
          m_X = (m_Pnt1.m_X + m_Pnt3.m_X)/2.0;
          m_Y = (m_Pnt1.m_Y + m_Pnt3.m_Y)/2.0;
          m_X = (3.0*m_Pnt2.m_X + m_X)/4.0;
          m_Y = (3.0*m_Pnt2.m_Y + m_Y)/4.0;
        }
        else{
          m_X = m_Pnt2.m_X;
          m_Y = m_Pnt2.m_Y;
        }
      }
    }
  }
  /**
   * Sets the third point (only for angle) 
   */
  public void setPoint3(PointProjection pnt){
    // Calls for any type but angle are ignored and point 3 stays unset.
    if(m_Type == ANGLE){ // ANGLE
      m_Pnt3 = pnt;
      if(m_DefaultPosition){
        m_X = (m_Pnt1.m_X + m_Pnt3.m_X)/2.0;
        m_Y = (m_Pnt1.m_Y + m_Pnt3.m_Y)/2.0;
        m_X = (3.0*m_Pnt2.m_X + m_X)/4.0;
        m_Y = (3.0*m_Pnt2.m_Y + m_Y)/4.0;
      }
    }
  }
  /** The user has moved the label */
  public void set(double x,double y){
    m_X = x;
    m_Y = y;
    m_DefaultPosition = false;
  }
  /**
   * Returns TRUE if the label is still in the default
   * position.
   */
  public boolean defaultPosition(){
    return m_DefaultPosition;
  }
  /**
   * Updates the position after the points have been moved
   */
  public void updatePosition(){
    if (m_Pnt1 == null)
      return;

    double x;
    double y;
    if(m_Type == ANGLE){ // ANGLE
      if(m_Pnt2 == null || m_Pnt3 == null)
        return;
      x = (m_Pnt1.m_X + m_Pnt3.m_X)/2.0;
      y = (m_Pnt1.m_Y + m_Pnt3.m_Y)/2.0;
      x = (3.0*m_Pnt2.m_X + x)/4.0;
      y = (3.0*m_Pnt2.m_Y + y)/4.0;
    }
    else if(m_Type == LENGTH){
      // A label on the last measurement is anchored at point 1 rather than offset from the
      // segment.
      if(m_Last){
        x = m_Pnt1.m_X;
        y = m_Pnt1.m_Y;
      }
      else{
        // This branch requires point 2 to be set.
        Vector2d v = new Vector2d(m_Pnt2.m_X-m_Pnt1.m_X, m_Pnt2.m_Y-m_Pnt1.m_Y);
        double length = v.length();
        v.normalize();
        x = m_Pnt1.m_X + 0.33*length*v.x;
        y = m_Pnt1.m_Y + 0.33*length*v.y;
        
        //not sure are these pnts right           
        Vector3d u = new Vector3d(m_Pnt2.m_X-m_Pnt1.m_X, m_Pnt2.m_Y-m_Pnt1.m_Y, 0);
        u.normalize();
        Vector3d w = new Vector3d(0,0,1);
        w.cross(u,w);
        w.normalize();
        x += 20 * w.x;
        y += 20 * w.y;
      }
    }
    else{
      x = m_Pnt1.m_X;
      y = m_Pnt1.m_Y;
    }
    
    double dx;
    if(x < m_X)
      dx = m_X - x;
    else
      dx = x - m_X;
  
    double dy;
    if(y < m_Y)
      dy = m_Y - y;
    else
      dy = y - m_Y;
    
    // The label counts as default again only when its stored position is within one pixel of the
    // computed default on both axes.
    if(dx < 1.0 && dy < 1.0)
      m_DefaultPosition = true;
    else
      m_DefaultPosition = false;
  }
  /**
   * Returns the position as a 3D point (with Z=0)
   */
  public Point3d getPositionPnt(){
    return new Point3d(m_X,m_Y,0);
  }
  public int getIndex(){
    return m_Index;
  }
  /**
   * Returns the annotation point referred to this label
   */
  public PointProjection getIndexPoint(){
    if(m_Type == LENGTH || m_Type == TEXT)
      return m_Pnt1;
    return m_Pnt2;
  }
  /** Notifies the rectangle surrounding the text drawn on
   * the screen (used to check for mouse pointing).
   */
  public void setDrawRect(Rectangle rect){
    m_DrawRect = rect;
  }
  /** Checks if the drawRect contains the point including the tolerance. */
  public boolean contains(Point p,double aspect, int tol){
    if(m_DrawRect != null){
      if(tol <= 0)
        return m_DrawRect.contains(p);
      else {
        Point p1 = new Point(p);
        // The tolerance is applied as a downward shift of the tested point, scaled by the aspect
        // ratio, not as a growing of the rectangle.
        p1.y += tol * aspect;
        return m_DrawRect.contains(p1);
      }
    }  
    return false;
  }
  /**
   * Tag to the last measurement (length only) so 
   * the label can appear on it.
   */
  public void setLast(boolean l){
    m_Last = l;
  }
  /**
   * Tells if this Label is related with the last measurement.
   * This is used locally to avoid problems whith the associated
   * indexes.
   */
  public boolean last(){
    return m_Last;
  }
  /**
   * Returns the numeric value
   */
  public double getValue(){
    if(m_Type == LENGTH){
      // The last length measurement is still being drawn, so it reports zero.
      if(m_Last)
        return 0;
      if(m_Pnt2 != null){
        // add round off the mouse pick error
        double x1; 
        double y1; 
        double x2; 
        double y2; 
        if(Constant3D.panoramicModule(m_ModuleKey)){
          // In panoramic modules x is rounded to whole pixels; elsewhere both coordinates are
          // truncated to three decimals, e.g. 12.3456 becomes 12.345.
          x1 = (int)(m_Pnt1.m_X+0.5);
          x2 = (int)(m_Pnt2.m_X+0.5);
        }
        else{
          x1 = ((int)(m_Pnt1.m_X*1000))/1000.0;
          x2 = ((int)(m_Pnt2.m_X*1000))/1000.0;
        }
        y1 = ((int)(m_Pnt1.m_Y*1000))/1000.0;
        y2 = ((int)(m_Pnt2.m_Y*1000))/1000.0;
        double dx = (x2-x1);
        double dy = (y2-y1);
        return (Math.sqrt(dx*dx+dy*dy));
      }
      return 0;
    }  
    else if(m_Type == ANGLE){
      if((m_Pnt1 != null)&&(m_Pnt2 != null)&&(m_Pnt3 != null)){
        // add round off the mouse pick error
        double x1; 
        double y1; 
        double x2; 
        double y2; 
        double x3;
        double y3; 
        if(Constant3D.panoramicModule(m_ModuleKey)){
          x1 = (int)(m_Pnt1.m_X+0.5); // +0.5 for round off
          x2 = (int)(m_Pnt2.m_X+0.5);
          x3 = (int)(m_Pnt3.m_X+0.5);
        }
        else{
          x1 = ((int)(m_Pnt1.m_X*1000))/1000.0;
          x2 = ((int)(m_Pnt2.m_X*1000))/1000.0;
          x3 = ((int)(m_Pnt3.m_X*1000))/1000.0;
        }
        y1 = ((int)(m_Pnt1.m_Y*1000))/1000.0; 
        y2 = ((int)(m_Pnt2.m_Y*1000))/1000.0; 
        y3 = ((int)(m_Pnt3.m_Y*1000))/1000.0;
        Vector2d v1 = new Vector2d(x1,y1);
        Vector2d v2 = new Vector2d(x3,y3);
        // Point 2 is the vertex, and the angle between the two arms is returned in degrees, from 0
        // to 180.
        Vector2d v3 = new Vector2d(x2,y2);
        v1.sub(v3);
        v2.sub(v3);
        return v1.angle(v2)*(180.0/Math.PI);
      }
      return 0;
    }
    return 0;    
  }  
}
