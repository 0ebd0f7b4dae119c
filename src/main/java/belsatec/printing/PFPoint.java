package belsatec.printing;

import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * The point class which stores two PFUnits for the x and y coordinate. 
 */
public class PFPoint implements Cloneable {

   /**
    * The x coord of the point.
    */
   private PFUnit x;

   /**
    * The y coord of the point.
    */
   private PFUnit y;

   /**
    * Default constructor. It creates a point without coords (both are null).
    */
   public PFPoint() {
   }

   /**
    * Constructor.
    * @param x the x coord.
    * @param y the y coord.
    */
   public PFPoint(PFUnit x, PFUnit y) {
      setLocation(x, y);
   }

   /**
    * Sets the new location to the point. 
    * @param x the x coord.
    * @param y the y coord.
    */
   public void setLocation(PFUnit x, PFUnit y) {
      this.x = x;
      this.y = y;
   }

   /**
    * Sets the new x coord to the point. 
    * @param x the x coord.
    */
   public void setX(PFUnit x) {
      this.x = x;
   }

   /**
    * Sets the new y coord to the point. 
    * @param y the y coord.
    */
   public void setY(PFUnit y) {
      this.y = y;
   }

   /**
    * Gets the x coord
    * @return the x coord  (PFUnit)
    */
   public PFUnit getX() {
      return x;
   }

   /**
    * Gets the y coord
    * @return the y coord  (PFUnit)
    */
   public PFUnit getY() {
      return y;
   }

   /**
    * Get the coords stored in the point as Point2D (point points).
    * @return the coords as Point2D (point points)
    */
   public Point2D.Double getPoint2D() {
      // Throws NullPointerException if either coordinate is still null, as after the default
      // constructor.
      return new Point2D.Double(x.getPoints(), y.getPoints());
   }

   /**
    * Get the coords stored in the point as Point (point points).
    * @return the coords as Point (point points)
    */
   public Point getPoint() {
      // The cast truncates toward zero, so 10.9 points becomes 10 and -0.5 becomes 0.
      return new Point((int) x.getPoints(), (int) y.getPoints());
   }

   /**
    * Translate the point by (dx, dy). 
    * @param dx the change of the x coord.
    * @param dy the change of the y coord.
    */
   public void translate(PFUnit dx, PFUnit dy) {
      // Assigns the result of add, so the unit is treated as returning a new value; a null
      // coordinate throws here, unlike in add(PFPoint).
      x = x.add(dx);
      y = y.add(dy);
   }

   /**
    * @param o the object to compare
    * @return true if the point is equals to the given object
    */
   public boolean equals(Object o) {
      // return true if o is a PFPoint and the x and y coords are equals.
      if (o instanceof PFPoint) {
         PFPoint point = (PFPoint) o;
         // A null x or y on this point throws NullPointerException; equals is overridden without
         // hashCode, so equal points may hash differently.
         if (x.equals(point.getX()) && y.equals(point.getY())) {
            return true;
         }
      }
      return false;
   }

   /**
    * Adds the given point to the current point.
    * @param p the point to add.
    */
   public void add(PFPoint p) {
      if (p == null) {
         return;
      }

      // add the x coord of the parameter point
      if (p.getX() != null && x != null) {
         x = x.add(p.getX());
      }

      // add the y coord of the parameter point
      if (p.getY() != null && y != null) {
         y = y.add(p.getY());
      }
   }

   /**
    * Substracts the given point from the current point.
    * @param p the point to substract.
    */
   public void substract(PFPoint p) {
      if (p == null) {
         return;
      }

      // substract the x coord of the parameter point
      if (p.getX() != null && x != null) {
         // Unlike add, the result of substract is not assigned back, so the change only takes
         // effect if the unit changes itself.
         x.substract(p.getX());
      }

      // substract the y coord of the parameter point
      if (p.getY() != null && y != null) {
         y.substract(p.getY());
      }
   }

   /**
    * Returns a textual presentation of this point.
    * @return a String describing this point
    */
   public String toString() {
      return "X=" + x + " : Y=" + y;
   }

   /**
    * Clones the point
    * @return the cloned object
    */
   public Object clone() {
      try {
         // Shallow copy: the clone shares the same PFUnit objects for x and y, so changes made in
         // place to a unit show in both points.
         return (PFPoint) super.clone();
      } catch (CloneNotSupportedException e) {
         e.printStackTrace();
      }
      // Reached only if the catch runs, which cannot happen since the class implements Cloneable.
      return null; // this should never occur
   }
}
