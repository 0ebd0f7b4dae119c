/*
 * Holds one timestamped pair of 4x4 matrices that Simple XML maps to a Pose element, with UpperJaw
 * and LowerJaw child elements and an ElapsedTime attribute. The constructor and setters store
 * copies of the matrices they are given, but the getters return the stored instances, so a caller
 * who changes a returned matrix changes this pose.
 */
package sellemex.types;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name = "Pose")
public class Pose implements Serializable {

   private static final long serialVersionUID = 1L;

   @Element(name = "UpperJaw")
   public Matrix4d m_UpperMat;

   @Element(name = "LowerJaw")
   public Matrix4d m_LowerMat;

   @Attribute(name = "ElapsedTime")
   public double m_time;

   /**
    * Leaves both matrices null and the time at 0 until fields are set.
    */
   public Pose() {
   }

   public Pose(Matrix4d upper, Matrix4d lower, double time) {
      m_UpperMat = new Matrix4d(upper);
      m_LowerMat = new Matrix4d(lower);
      m_time = time;
   }

   public void setUpperMat(Matrix4d upperMat) {
      m_UpperMat = new Matrix4d(upperMat);
   }

   public Matrix4d getUpperMat() {
      return m_UpperMat;
   }

   public void setLowerMat(Matrix4d lowerMat) {
      m_LowerMat = new Matrix4d(lowerMat);
   }

   public Matrix4d getLowerMat() {
      return m_LowerMat;
   }

   public void setTime(double s) {
      m_time = s;
   }

   public double getTime() {
      return m_time;
   }
}
