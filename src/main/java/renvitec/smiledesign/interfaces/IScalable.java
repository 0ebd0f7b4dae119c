/*
 * Declares transform operations: a uniform scale, a rotation by an angle (optionally about the
 * point cx, cy), and a translation by dx and dy.
 */
package renvitec.smiledesign.interfaces;

  public interface IScalable{
      public void  scalableScale(double scale);
      public void  scalableRotate(double angle);
      public void  scalableRotate(double cx, double cy, double angle);
      public void  scalableTranslate(double dx,double dy);
}
