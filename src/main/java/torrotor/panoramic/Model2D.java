package torrotor.panoramic;

import java.awt.Color;
import java.awt.Point;
import java.util.Vector;

import javax.vecmath.Point2f;

import sellemex.tools.PointProjection;

/**
 * The common interface of all 2D models: implants, planes
 * and other stuff to measure and mark.
 */ 
public interface Model2D {  
  /**
   * The movement codes reuse values that also appear among the type codes below, so they must not
   * be compared with them.
   */
  public static int TRANSLATION = 0;
  public static int POINT_TRANSLATION = 1;
  public static int VALUE_TRANSLATION = 2;
  public static int RESIZING = 3;
  /**
   * NONE marks no object type; the type codes run from 1 to 15 and each must stay unique.
   */
  public static int    NONE   = -1;
  public static int    IMPLANT= 1;
  public static int    SPLINE = 2;
  public static int    LENGTH = 3; 
  public static int    ANGLE  = 4; 
  public static int    TEXT   = 5;
  public static int    ARROW  = 6;
  public static int    SQUARE_ROI  = 7;
  public static int    CIRCLE_ROI  = 8;
  public static int    CUBE_ROI  = 9;
  public static int    SPHERE_ROI  = 10;
  public static int    CUBE_REGION_ROI  = 11;
  public static int    SPHERE_REGION_ROI  = 12;
  public static int    IOSCAN             = 13;
  public static int    FREE_REGION_ROI    = 14;
  public static int    SEGMENTED_TOOTH    = 15;
    
  /**
   * Implementations return their own identifier; nothing here ties it to the type codes.
   */
  public int getId();
  /**
   * Returns true if the Model has been moved to a new position
   */
  public boolean moved();
  /**
   * Checks if the drawRect contains the point including the tolerance.
   */
  public boolean contains(Point p,double aspect,int tol);
  /**
   * Called when it has been selected by the user
   * to do some translations and scaling.
   */
  public void move(Point p);
  /**
   * Returns the point from witch the movement is starting or null is none.
   */
  public PointProjection getAttachedPoint();
  /**
   * Tells the last translation to eventually update the coordinates.
   * If the current operation is no translation,it returns null.
   */
  public Point2f getTranslation();
  /**
   * Returns the movement type performed.
   */
  public int getMovement();
  /**
   * Sets the status so the model is drawn as activated
   * or how it appear when it has just been loaded.
   */
  public void setActivated(boolean status);
  /**
   * Sets the status so the model is drawn as Attached
   * to some curve, so we can move it by one of the attach points.
   */
  public void setAttached(boolean status);
  /**
   * Tells if the control points has been already set in the model.
   */
  public boolean ctrlPntsSet();
  /**
   * Sets the control points in image coordinates.
   */
  public void setCtrlPoints(Vector<PointProjection> points);  
  /**
   * Sets the data dimensions
   */
  public void setDataDimensions(int sizex,int sizey,int sizez);
  /**
   * Returns the object type (see definitions above)
   */
  public int getType();
  /**
   * Tells if the view belongs to the 2D or 3D space.
   */
  public boolean viewType();
  /** 
   * Returns the attached text.
   */
  public String getValue(); 
  /**
   * Returns the distance in frames from where the model is visible.
   * If zero is always visible.
   */
  public int getMinFrameDistance(); 
  /**
   * Returns the annotation number
   */
  public int getAnnotationNumber();
  /**
   * Returns true if this element is activated.
   */
  public boolean activated();
  /**
   * Allows to overwrite the default color.
   */
  public void setColor(Color color);
  /**
   * Returns the color to use.
   */
  public Color getColor();
  /**
   * Tells if the element can be scaled.
   */
  public boolean canScale(); 
  /**
   * Tells if the object is a 3D roi
   */
  public boolean isROI3D();
}
