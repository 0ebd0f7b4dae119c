package belsatec.printing;

/**
 * A length in some unit (inch, cm) that knows its value in printer points (1/72 inch). The
 * arithmetic returns new objects of the same unit class and leaves this one as it is; a
 * PFUnit argument is first converted into this unit, a double argument is taken in this unit.
 */
public abstract class PFUnit implements Cloneable {

   /**
    * The value in this class's unit.
    */
   private double units;

   /**
    * Constructor for a zero length.
    */
   public PFUnit() {
      this(0.0);
   }

   /**
    * Constructor.
    * @param units the length in this class's unit
    */
   public PFUnit(double units) {
      this.units = units;
   }

   /**
    * @return the length in this class's unit
    */
   public double getUnits() {
      return units;
   }

   /**
    * @param units the new length in this class's unit
    */
   public void setUnits(double units) {
      this.units = units;
   }

   /**
    * @return the length in points (1/72 inch)
    */
   public abstract double getPoints();

   /**
    * @param points the new length in points (1/72 inch)
    */
   public abstract void setPoints(double points);

   /**
    * @return this length plus the given one, in this unit
    */
   public PFUnit add(PFUnit u) {
      return create(units + toUnits(u));
   }

   /**
    * @return this length plus the given value of this unit
    */
   public PFUnit add(double u) {
      return create(units + u);
   }

   /**
    * @return this length minus the given one, in this unit
    */
   public PFUnit substract(PFUnit u) {
      return create(units - toUnits(u));
   }

   /**
    * @return this length minus the given value of this unit
    */
   public PFUnit substract(double u) {
      return create(units - u);
   }

   /**
    * @return this value times the given one taken in this unit (e.g. 3 rows times a line height)
    */
   public PFUnit multiply(PFUnit factor) {
      // The result depends on which unit this object is in: lengths of 2 and 3 of this unit give 6
      // of it.
      return create(units * toUnits(factor));
   }

   /**
    * @return this length times the factor
    */
   public PFUnit multiply(double factor) {
      return create(units * factor);
   }

   /**
    * @return this length divided by the given one taken in this unit (e.g. how many line heights
    *         a text is high)
    */
   public PFUnit divide(PFUnit divisor) {
      // The quotient comes back as a unit object; read the count with getUnits. 6 over 1.5 gives
      // 4.0. A zero divisor gives infinity or NaN, not an exception.
      return create(units / toUnits(divisor));
   }

   /**
    * @return this length divided by the divisor
    */
   public PFUnit divide(double divisor) {
      return create(units / divisor);
   }

   /**
    * Two units are equal when they stand for the same length, whatever their unit.
    */
   @Override
   public boolean equals(Object o) {
      // Compared in points, so equal lengths held in different unit classes are equal.
      return o instanceof PFUnit && Math.abs(((PFUnit) o).getPoints() - getPoints()) < 1e-9;
   }

   @Override
   public int hashCode() {
      return Long.hashCode(Math.round(getPoints() * 1e6));
   }

   @Override
   public String toString() {
      return units + " (" + getPoints() + " pt)";
   }

   /**
    * The given length in this class's unit.
    */
   private double toUnits(PFUnit u) {
      // For the same class the value is taken as is, with no round trip through points.
      if (u.getClass() == getClass()) {
         return u.getUnits();
      }
      PFUnit c = create(0.0);
      c.setPoints(u.getPoints());
      return c.getUnits();
   }

   /**
    * A new object of this class holding the value.
    */
   private PFUnit create(double value) {
      try {
         // The clone keeps the runtime class and its fields, so the result is in this object's
         // unit. PFUnit is Cloneable, so the catch is not expected to run.
         PFUnit u = (PFUnit) super.clone();
         u.units = value;
         return u;
      } catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }
}
