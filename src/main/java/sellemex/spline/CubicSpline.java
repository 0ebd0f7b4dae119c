/*
 * Samples a uniform cubic B-spline from a flat x,y,z control-point array. initialize pads the
 * input; generate then walks each four-point window, and evaluatePoint sums those points weighted
 * by blend. Subclasses override initialize and blend to reuse the same loop with other padding and
 * weights.
 */
package sellemex.spline;

// Cubic Spline implementation.
class CubicSpline extends Spline
  {
  /**
   * Calls the overridable initialize, so a subclass's version decides the padding that generate
   * later walks.
   */
  CubicSpline(final double[] controlPoints_, final int nParts_)
    { initialize(controlPoints_, nParts_); }
    
  protected void initialize(final double[] p, final int nParts_)
    {
    this.nParts_ = nParts_;
    // Adds two copies of the first and last point on each side, so input A,B becomes A A A B B B.
    // With that padding the curve starts exactly at A and ends exactly at B.
    controlPoints_ = new double[p.length + 12];
    System.arraycopy(p, 0, controlPoints_, 6, p.length);
    
    controlPoints_[0] = controlPoints_[6];
    controlPoints_[1] = controlPoints_[7];
    controlPoints_[2] = controlPoints_[8];
    controlPoints_[3] = controlPoints_[6];
    controlPoints_[4] = controlPoints_[7];
    controlPoints_[5] = controlPoints_[8];
 
    controlPoints_[controlPoints_.length - 3] = 
      controlPoints_[controlPoints_.length - 9];
    controlPoints_[controlPoints_.length - 2] = 
      controlPoints_[controlPoints_.length - 8];
    controlPoints_[controlPoints_.length - 1] = 
      controlPoints_[controlPoints_.length - 7];
    controlPoints_[controlPoints_.length - 6] = 
      controlPoints_[controlPoints_.length - 9];
    controlPoints_[controlPoints_.length - 5] = 
      controlPoints_[controlPoints_.length - 8];
    controlPoints_[controlPoints_.length - 4] = 
      controlPoints_[controlPoints_.length - 7];
    }
  
  @Override
  double[] generate()
    {
    final int m = controlPoints_.length / 3;
    // The output holds one start point plus nParts_ points for each of the m-3 segments. With two
    // input points, m is 6, and nParts_ 4 gives 13 points; nParts_ 0 gives only the start point.
    double[] o = new double[((m-3)*nParts_ + 1) * 3];
    evaluatePoint(2, 0, controlPoints_, o, 0); // Start point.
    int q = 3;
    for ( int i = 2; i < m - 1; i++ )
      {
      for ( int j = 1; j <= nParts_; j++, q += 3 )
        evaluatePoint(i, (double)j / (double)nParts_, 
                        controlPoints_, o, q);
      }
    return o;   
    }
  
  private void evaluatePoint(final int index, final double t, 
                             double p[], double q[], int r)
    {      
    double x = 0, y = 0, z = 0;
    // Sums the four points from index-2 to index+1, each x,y,z triple scaled by its weight for j
    // from -2 to 1.
    for ( int i = (index-2) * 3, j = -2; j <= 1 && i < p.length; j++ )
      {
      final double blend = blend(j, t);      
      x += blend * p[i++];
      y += blend * p[i++];
      z += blend * p[i++];
      }
    
    q[r + 0] = x;
    q[r + 1] = y;
    q[r + 2] = z;    
    }
    
  protected double blend(final int j, final double t)
    {
    // At t=0 the weights are 1/6, 4/6, 1/6 and 0, and they sum to 1 for any t.
    if (j == -2) 
      return (((-t+3)*t-3)*t+1)/6;    
    else if (j == -1)
      return (((3*t-6)*t)*t+4)/6;
    else if (j == 0)
      return (((-3*t+3)*t+3)*t+1)/6;      
    return t*t*t/6;      
    }
  }
