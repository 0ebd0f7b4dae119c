package belsatec.printing;

import java.awt.Dimension;

/**
 * This class encapsulates the size of an object and stores the width and the height as PFUnit.
 */
public class PFSize implements Cloneable {

   /**
    * The width of the object.
    */
   private PFUnit width = new PFInchUnit(0.0);

   /**
    * The height of the object.
    */
   private PFUnit height = new PFInchUnit(0.0);

   /**
    * Constructor.
    * @param width the width of the object.
    * @param height the height of the object.
    */
   public PFSize(PFUnit width, PFUnit height) {
      // Replaces the zero-inch defaults, so null arguments leave the size with null sides.
      this.width = width;
      this.height = height;
   }

   /**
    * Sets the new width of the object.
    * @param width the new width (PFUnit)
    */
   public void setWidth(PFUnit width) {
      this.width = width;
   }

   /**
    * Gets the width.
    * @return the width (PFUnit)
    */
   public PFUnit getWidth() {
      return width;
   }

   /**
    * Sets the new height of the object.
    * @param height the new height (PFUnit)
    */
   public void setHeight(PFUnit height) {
      this.height = height;
   }
   /**
    * Gets the height.
    * @return the height (PFUnit)
    */
   public PFUnit getHeight() {
      return height;
   }

   /**
    * Get the size stored in the PFSize object as a Dimension object.
    * @return the stored size as Dimension (point units)
    */
   public Dimension getDimension() {
      // Truncates to whole points, for example 72.9 becomes 72.
      return new Dimension((int) width.getPoints(), (int) height.getPoints());
   }

   /**
    * scales the size of the object. The width and height will be multiplied with the
    * parameter factor (xFactor is only for the width, yFactor only for the height).
    * @param xFactor the factor to multiply with the width.
    * @param yFactor the factor to multiply with the height.
    */
   public void scale(PFUnit xFactor, PFUnit yFactor) {
      // Each factor is a PFUnit, so what the product means depends on PFUnit.multiply; the results
      // are assigned back.
      width = width.multiply(xFactor);
      height = height.multiply(yFactor);
   }

   /**
    * @param o the object to compare
    * @return true if the size is equals to the given object
    */
   public boolean equals(Object o) {
      if (o instanceof PFSize) {
         PFSize size = (PFSize) o;
         // Throws NullPointerException if this size has a null side; hashCode is not overridden to
         // match.
         if (width.equals(size.getWidth()) && height.equals(size.getHeight())) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns a textual presentation of this size.
    * @return a String describing this size
    */
   public String toString() {
      return "Width=" + width + " : Height=" + height;
   }

   /**
    * Clones the size
    * @return the cloned object
    */
   public Object clone() {
      try {
         // Shallow copy: the clone shares the width and height PFUnit objects with the original.
         return (PFSize) super.clone();
      } catch (CloneNotSupportedException e) {
         e.printStackTrace();
      }
      // Reached only if the catch runs, which cannot happen since the class implements Cloneable.
      return null; // this should never occur
   }
}
