package torrotor.ui;

/**
 * Class that provides 3d line-clipping to bounding volume.
 * 
 *
 */
public class Clip3D {

  private double x0,x1,y0,y1,z0,z1;
  
  Vec3[] ret = new Vec3[2];
  
  Vec3 v0 = new Vec3(), v1 = new Vec3();

  /**
   * Constructor
   * @param x0 lower bound for x
   * @param x1 upper bound for x
   * @param y0 lower bound for y
   * @param y1 upper bound for y
   * @param z0 lower bound for z
   * @param z1 upper bound for z
   */
  public Clip3D(double x0, double x1, double y0, double y1, double z0, double z1){
    this.x0 = x0;
    this.x1 = x1;
    this.y0 = y0;
    this.y1 = y1;
    this.z0 = z0;
    this.z1 = z1;
  }

  /**
   * String representation of the bounding volume.
   */
  public String toString(){
      return "x0 " + x0 + 
              " x1 " + x1 +
                  " y0 " + y0 + 
                  " y1 " + y1 + 
                      " z0 " + z0 + 
                      " z1 " + z1;  
  }
  
  /**
   * Outcode of a point, with one bit per face it lies beyond: 1 and 2 for x below or above, 4 and
   * 8 for y, and 16 and 32 for z. A result of 0 means the point is inside or on the box.
   */
  private int code(Vec3 a){
    int c = 0;
    if (a.x < x0)
      c |= 1;
    if (a.x > x1)
      c |= 2;
    if (a.y < y0)
      c |= 4;
    if (a.y > y1)
      c |= 8;
    if (a.z < z0)
      c |= 16;
    if (a.z > z1)
      c |= 32;
    return c;
  }

  /**
   * Moves point a onto the first face plane named in its outcode, along the line toward b, and
   * returns a's new code. The caller ensures a and b lie on opposite sides of that plane, so the
   * divisor is never zero. For example, with x0=0, a.x=-2 and b.x=2, t is 0.5 and a moves to the
   * halfway point.
   */
  private int clip(int c, Vec3 a, Vec3 b){
    double x=0.0, y=0.0, z=0.0;
    if ((c & 1) != 0) {
        x = x0;
        double t = (x0 - a.x) / (b.x - a.x);
        y = a.y + t * (b.y - a.y);
        z = a.z + t * (b.z - a.z);
    } else if ((c & 2) != 0) {
        x = x1;
        double t = (x1 - a.x) / (b.x - a.x);
        y = a.y + t * (b.y - a.y);
        z = a.z + t * (b.z - a.z);
    } else if ((c & 4) != 0) {
        y = y0;
        double t = (y0 - a.y) / (b.y - a.y);
        x = a.x + t * (b.x - a.x);
        z = a.z + t * (b.z - a.z);
    } else if ((c & 8) != 0) {
        y = y1;
        double t = (y1 - a.y) / (b.y - a.y);
        x = a.x + t * (b.x - a.x);
        z = a.z + t * (b.z - a.z);
    } else if ((c & 16) != 0) {
        z = z0;
        double t = (z0 - a.z) / (b.z - a.z);
        x = a.x + t * (b.x - a.x);
        y = a.y + t * (b.y - a.y);
    } else if ((c & 32) != 0) {
        z = z1;
        double t = (z1 - a.z) / (b.z - a.z);
        x = a.x + t * (b.x - a.x);
        y = a.y + t * (b.y - a.y);
    }
    a.x = x;
    a.y = y;
    a.z = z;
    return code(a);
  }

  /**
   * Clip the points given as arguments.
   * 
   * @param v0 The first point to clip
   * @param v1 The second point to clip
   * @return An 2-array containing the two clipped point, null returned if point is outside clipping volume
   */
  public Vec3 [] clip(Vec3 v0, Vec3 v1){
      
      // The inputs are copied into member vectors so the caller's points are never changed. The
      // returned array and vectors are reused by every call, so a result is overwritten by the
      // next clip call and this class is not safe to share between threads.
      this.v0.x = v0.x;
      this.v0.y = v0.y;
      this.v0.z = v0.z;
      
      this.v1.x = v1.x;
      this.v1.y = v1.y;
      this.v1.z = v1.z;
      
      int a = code(this.v0);
      int b = code(this.v1);

      while ((a|b) != 0) {
        // If both points lie beyond the same face, the segment cannot cross the box and the method
        // returns null.
        if ((a&b) != 0) 
           return null;
        if (a != 0) 
           a = clip(a,this.v0,this.v1);
        else if (b != 0) 
           b = clip(b,this.v1,this.v0);
      }
      this.ret[0] = this.v0;
      this.ret[1] = this.v1;
      return this.ret;
  }
}
