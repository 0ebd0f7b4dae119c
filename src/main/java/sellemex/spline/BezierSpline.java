package sellemex.spline;

// Bezier Spline implementation.
class BezierSpline extends Spline
  {
  BezierSpline(double[] controlPoints_, int nParts_)
    {
    this.controlPoints_ = controlPoints_;
    this.nParts_ = nParts_;
    }
    
  @Override
  double[] generate()
    {
    // Fewer than three points (nine coordinates) cannot form a cubic segment, so a copy of the
    // input is returned unchanged.
    if (controlPoints_.length < 9)
      {
      double[] o = new double[controlPoints_.length];
      System.arraycopy(controlPoints_, 0, o, 0, controlPoints_.length);
      return o;
      }
    
    // m is the number of xyz points. Each segment uses four points and shares its end with the
    // next, so with seven points and nParts_ 4 the output holds (7-1)/3*4+1 = 9 points.
    final int m = controlPoints_.length / 3;
    double[] o = new double[((m-1)/3*nParts_ + 1) * 3];
    evaluatePoint(0, 0, controlPoints_, o, 0); // Start point.
    int q = 3;
    // The step of three makes each segment start on the previous segment's last point.
    for ( int i = 0; i < m-3; i += 3 )
      {
      for ( int j = 1; j <= nParts_; j++, q += 3 )
        evaluatePoint(i*3, (double)j / (double)nParts_, controlPoints_, o, q);
      }
    return o;          
    }
    
  private void evaluatePoint(final int index, final double t, 
                             double p[], double q[], int r)
    {
    double x = 0, y = 0, z = 0;
    for ( int i = index, j = 0; j <= 3; j++ )
      {
      double blend = blend(j, t);
      x += blend * p[i++];
      y += blend * p[i++];
      z += blend * p[i++];
      }
    q[r + 0] = x;
    q[r + 1] = y;
    q[r + 2] = z;
    }

  /**
   * Cubic Bernstein weights for points 0..3; at any t they sum to 1.
   */
  private double blend(int j, double t)
    {
    if (j == 0) 
      return (1-t) * (1-t) * (1-t);
    else if (j == 1)
      return 3 * t * (1-t) *  (1-t);
    else if (j == 2) 
      return 3 * t * t * (1-t);
    return t * t * t;
    }
}
