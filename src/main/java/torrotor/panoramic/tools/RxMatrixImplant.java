/*
 * Holds a 3x3 matrix of doubles in nine public fields and applies it to vectors. The rotation
 * methods and rotate overwrite every entry, so each call replaces the previous matrix instead of
 * composing with it. transform multiplies a vector by the current matrix, and invert replaces the
 * matrix with its inverse in place.
 */
package torrotor.panoramic.tools;

import javax.vecmath.Vector3d;

/**
 * Klasse zur Vereinfachung von Matrizenberechnungen
 */
public class RxMatrixImplant {

	/**
	 * Entry m_rc sits in row r and column c, and transform multiplies each row by the column
	 * vector.
	 */
	public double m_00, m_01, m_02, m_10, m_11, m_12, m_20, m_21, m_22;

	public RxMatrixImplant() {
		super();
	}

	public RxMatrixImplant(double m00, double m01, double m02, double m10, double m11, double m12,
			double m20, double m21, double m22) {
		m_00 = m00;
		m_01 = m01;
		m_02 = m02;
		m_10 = m10;
		m_11 = m11;
		m_12 = m12;
		m_20 = m20;
		m_21 = m21;
		m_22 = m22;
	}

	/**
	 * Writes the same value into all nine entries, so the result has every element equal and is
	 * not a diagonal matrix.
	 */
	public void add(double identity) {
		m_22 = m_21 = m_20 = m_12 = m_11 = m_10 = m_02 = m_01 = m_00 = identity;
	}

	public void rotX(double alpha) {
		m_00 = 1.0;
		m_20 = 0;
		m_10 = 0;
		m_02 = 0;
		m_01 = 0;
		m_11 = Math.cos(alpha);
		m_12 = -Math.sin(alpha);
		m_21 = Math.sin(alpha);
		m_22 = Math.cos(alpha);
	}

	public void rotY(double beta) {
		m_11 = 1.0;
		m_21 = 0;
		m_12 = 0;
		m_10 = 0;
		m_01 = 0;
		m_00 = Math.cos(beta);
		m_02 = Math.sin(beta);
		m_20 = -Math.sin(beta);
		m_22 = Math.cos(beta);
	}

	public void rotZ(double gamma) {
		m_22 = 1.0;
		m_12 = 0;
		m_02 = 0;
		m_21 = 0;
		m_20 = 0;
		m_00 = Math.cos(gamma);
		m_01 = -Math.sin(gamma);
		m_10 = Math.sin(gamma);
		m_11 = Math.cos(gamma);
	}

	/**
	 * Returns a new vector and leaves v unchanged; for example, after rotZ(PI/2) the vector
	 * (1,0,0) maps to about (0,1,0).
	 */
	public Vector3d transform(Vector3d v) {
		Vector3d tmp = new Vector3d();

		tmp.x = m_00 * v.x + m_01 * v.y + m_02 * v.z;
		tmp.y = m_10 * v.x + m_11 * v.y + m_12 * v.z;
		tmp.z = m_20 * v.x + m_21 * v.y + m_22 * v.z;

		return tmp;
	}


	/**
	 * With all three angles zero, the products reduce to the identity matrix.
	 */
	public final void rotate(double alpha, double beta, double gamma) {
		double cosAlpha = Math.cos(alpha);
		double sinAlpha = Math.sin(alpha);
		double cosBeta = Math.cos(beta);
		double sinBeta = Math.sin(beta);
		double cosGamma = Math.cos(gamma);
		double sinGamma = Math.sin(gamma);

		m_00 = cosAlpha * cosBeta;
		m_01 = sinAlpha * sinGamma - cosAlpha * sinBeta * cosGamma;
		m_02 = cosAlpha * sinBeta * sinGamma + sinAlpha * cosGamma;
		m_10 = sinBeta;
		m_11 = cosBeta * cosGamma;
		m_12 = -cosBeta * sinGamma;
		m_20 = -sinAlpha * cosBeta;
		m_21 = sinAlpha * sinBeta * cosGamma + cosAlpha * sinGamma;
		m_22 = -sinAlpha * sinBeta * sinGamma + cosAlpha * cosGamma;
	}

	/**
	 * Computes the adjugate divided by the determinant; there is no zero check, so a singular
	 * matrix fills every entry with Infinity or NaN.
	 */
	public void invert() {
		double det = m_00 * (m_11 * m_22 - m_12 * m_21) - m_01 * (m_10 * m_22 - m_12 * m_20)
				+ m_02 * (m_10 * m_21 - m_11 * m_20);

		double m_00_inv = (m_11 * m_22 - m_12 * m_21) / det;
		double m_01_inv = (m_02 * m_21 - m_01 * m_22) / det;
		double m_02_inv = (m_01 * m_12 - m_02 * m_11) / det;
		double m_10_inv = (m_12 * m_20 - m_10 * m_22) / det;
		double m_11_inv = (m_00 * m_22 - m_02 * m_20) / det;
		double m_12_inv = (m_02 * m_10 - m_00 * m_12) / det;
		double m_20_inv = (m_10 * m_21 - m_11 * m_20) / det;
		double m_21_inv = (m_01 * m_20 - m_00 * m_21) / det;
		double m_22_inv = (m_00 * m_11 - m_01 * m_10) / det;
		// The temporaries are needed because each inverse entry reads original fields, which
		// assigning in place would already have overwritten.
		m_00 = m_00_inv;
		m_01 = m_01_inv;
		m_02 = m_02_inv;
		m_10 = m_10_inv;
		m_11 = m_11_inv;
		m_12 = m_12_inv;
		m_20 = m_20_inv;
		m_21 = m_21_inv;
		m_22 = m_22_inv;
	}

	@Override
	public String toString() {
		return m_00 + " " + m_01 + " " + m_02 + "\n" + m_10 + " " + m_11 + " " + m_12 + "\n" + m_20
				+ " " + m_21 + " " + m_22;
	}

}
