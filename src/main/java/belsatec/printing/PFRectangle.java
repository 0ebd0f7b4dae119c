package belsatec.printing;

/**
 * A class for the creation of PFRectangle objects.
 */
public class PFRectangle {

   /**
    * The location of the rectangle object.
    */
   private PFPoint location = new PFPoint(new PFInchUnit(0.0), new PFInchUnit(0.0));

   /**
    * The size of the rectangle object.
    */
   private PFSize size = new PFSize(new PFInchUnit(0.0), new PFInchUnit(0.0));

   /**
    * Sets the new x coord of the position of the object.
    * @param x the new x coord
    */
   public void setX(PFUnit x) {
      // Changes the shared location object in place, so a PFPoint passed to setLocation is changed
      // as well.
      location.setX(x);
   }

   /**
    * Sets the new y coord of the position of the object.
    * @param y the new y coord
    */
   public void setY(PFUnit y) {
      location.setY(y);
   }

   /**
    * Sets the new location to the rectangle.
    * @param location the PFPoint which is the location of the rectangle object.
    */
   public void setLocation(PFPoint location) {
      // Stores the reference as given without copying; passing null makes later setX or setY calls
      // throw.
      this.location = location;
   }

   /**
    * Sets the new width of the rectangle.
    * @param width the new width of the rectangle.
    */
   public void setWidth(PFUnit width) {
      // Like the location setters, this changes the PFSize in place, so a size passed to setSize
      // is changed too.
      size.setWidth(width);
   }

   /**
    * Sets the new height of the rectangle.
    * @param height the new height of the rectangle.
    */
   public void setHeight(PFUnit height) {
      size.setHeight(height);
   }

   /**
    * Sets the size of the rectangle.
    * @param size the new size of the rectangle.
    */
   public void setSize(PFSize size) {
      // Stores the reference as given without copying; passing null makes later setWidth or
      // setHeight calls throw.
      this.size = size;
   }
}
