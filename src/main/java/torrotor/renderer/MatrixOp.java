package torrotor.renderer;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector4d;

/**
 * Matrix operations of the 3D views: Euler angles of a transformation matrix and rotations
 * about an axis.
 */
public class MatrixOp
{
	/**
	 * Returns the Euler angles (radians) of the rotation of m, in the convention of
	 * Transform3D.setEuler: m = Rz(z) * Ry(y) * Rx(x). A scale in m is ignored.
	 */
	public static javax.vecmath.Vector3d getEulerAngles(Matrix4d m)
	{
		javax.vecmath.Vector3d v = new javax.vecmath.Vector3d();
		getEulerAngles(m, v);
		return v;
	}

	/**
	 * Puts the Euler angles (radians) of the rotation of m into euler, in the convention of
	 * Transform3D.setEuler: m = Rz(z) * Ry(y) * Rx(x). A scale in m is ignored. At y = +-90
	 * degrees, where x and z turn about the same axis, x is taken as 0.
	 */
	public static void getEulerAngles(Matrix4d m, javax.vecmath.Vector3d euler)
	{
		Matrix3d r = new Matrix3d();
		// Matrix4d.get(Matrix3d) normalizes the rotational part, which is why a scale in m has no
		// effect.
		m.get(r);
		// For Rz * Ry * Rx, m20 is -sin(y).
		double sy = -r.m20;
		// Rounding can push the entry slightly past +-1, where asin would return NaN.
		if (sy > 1.0)
			sy = 1.0;
		if (sy < -1.0)
			sy = -1.0;
		euler.y = Math.asin(sy);
		// Near +-1, cos(y) is about zero and the atan2 arguments vanish, so the locked case takes
		// over.
		if (Math.abs(r.m20) < 1.0 - 1e-12)
		{
			euler.x = Math.atan2(r.m21, r.m22);
			euler.z = Math.atan2(r.m10, r.m00);
		}
		else
		{
			euler.x = 0.0;
			// With x fixed at 0, z carries the whole turn about the shared axis.
			euler.z = Math.atan2(-r.m01, r.m11);
		}
	}

	/**
	 * Sets result to the rotation by angle (radians) about the axis given by the x, y and z of
	 * axis (w is ignored), counter-clockwise when looking against the axis.
	 */
	public static void rotateK(Vector4d axis, float angle, Matrix4d result)
	{
		result.set(new AxisAngle4d(axis.x, axis.y, axis.z, angle));
	}
}
