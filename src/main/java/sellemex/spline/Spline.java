package sellemex.spline;

// Common abstract class for splines.
abstract class Spline
  {
  /**
   * Returns a flat xyz array of points along the curve, three doubles per point.
   */
  abstract double[] generate();
    
  protected double[] controlPoints_;
  protected int nParts_;
  }
