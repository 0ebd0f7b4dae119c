package sellemex.spline;

import java.util.Vector;

import javax.vecmath.Point3d;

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

  /**
   * Creates a Catmull-Rom spline through the given points.
   *
   * @param controlPoints control points
   * @param nParts number of segments between two consecutive control points
   * @return the points along the curve
   */
  public static Vector<Point3d> createCatmullRom(Vector<Point3d> controlPoints, int nParts)
    {
    // Flattens to the x0,y0,z0,x1,... layout of the array overload: point i fills indices 3i to
    // 3i+2.
    double[] flat = new double[controlPoints.size() * 3];
    for (int i = 0; i < controlPoints.size(); i++)
      {
      Point3d p = controlPoints.get(i);
      flat[3 * i] = p.x;
      flat[3 * i + 1] = p.y;
      flat[3 * i + 2] = p.z;
      }
    double[] curve = createCatmullRom(flat, nParts);
    Vector<Point3d> result = new Vector<Point3d>();
    // Reads whole triples only, so a trailing partial triple is dropped rather than read past the
    // end. Four control points with nParts 10 give 31 points.
    for (int i = 0; i + 2 < curve.length; i += 3)
      {
      result.add(new Point3d(curve[i], curve[i + 1], curve[i + 2]));
      }
    return result;
    }
  }
