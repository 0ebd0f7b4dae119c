package sellemex.spline;

/**
 * Entry point to the spline package: builds a spline over flat xyz control points (three doubles
 * per point) and returns the points along the curve in the same flat form.
 */
public class SplineFactory
  {
  private SplineFactory()
    {
    }

  /**
   * Creates a Catmull-Rom spline that passes through every control point, the first and last
   * included.
   *
   * @param controlPoints control points as x0,y0,z0,x1,y1,z1,...
   * @param nParts number of segments between two consecutive control points
   * @return ((n-1)*nParts+1) points along the curve, three doubles each, for n control points
   */
  public static double[] createCatmullRom(double[] controlPoints, int nParts)
    {
    Spline spline = new CatmullRomSpline(controlPoints, nParts);
    return spline.generate();
    }
  }
