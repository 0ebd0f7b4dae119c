/*
 * Builds a curve through flat x,y,z control points by reusing CubicSpline's generate loop. It pads
 * the input with one copy of each end point and supplies its own blending weights.
 */
package sellemex.spline;

// Catmull-Rom Cubic Spline implementation. Extends the Cubic Spline
// implementation.
class CatmullRomSpline extends CubicSpline
  {
  /**
   * The CubicSpline constructor calls initialize, so the override below sets the padded points.
   */
  CatmullRomSpline(double[] p, int nParts_)
    { super(p, nParts_); }
    
  @Override
  protected void initialize(final double[] p, final int nParts_)
    {
    this.nParts_ = nParts_;
    // Input A,B becomes A A B B, so the curve has n-1 segments for n input points.
    controlPoints_ = new double[p.length + 6];
    System.arraycopy(p, 0, controlPoints_, 3, p.length);
    controlPoints_[0] = controlPoints_[3];
    controlPoints_[1] = controlPoints_[4];
    controlPoints_[2] = controlPoints_[5];
    controlPoints_[controlPoints_.length-3] = 
      controlPoints_[controlPoints_.length-6];
    controlPoints_[controlPoints_.length-2] = 
      controlPoints_[controlPoints_.length-5];
    controlPoints_[controlPoints_.length-1] = 
      controlPoints_[controlPoints_.length-4];
    }

  @Override
  protected double blend(final int j, final double t)
    {
    // At t=0 only j=-1 has a nonzero weight (1), and at t=1 only j=0 does. Each segment therefore
    // starts and ends exactly on its two middle points.
    if (j == -2) 
      return (((-t+2)*t-1)*t)/2;    
    else if (j == -1)
      return (((3*t-5)*t)*t+2)/2;
    else if (j == 0)
      return (((-3*t+4)*t+1)*t)/2;      
    return ((t-1)*t*t)/2;   
    }    
  }
