/*
 * Stores precomputed coordinate, range and bounding arrays for later reuse, with one getter and
 * setter pair per array. Setters keep the caller's array reference and getters hand back that same
 * array, so a change made through any holder is seen by all of them. Nothing is computed here, and
 * each field stays null until it is set.
 */
package torrotor.panoramic.tools;

import javax.vecmath.Point3f;

public class Shape3DCalculationCache {
	
	private Point3f  m_CoordSTLRend[];
	private float    m_ZRangesSTLRend[];
	private int      m_ZRangesiSTLRend[];
	private int      m_XRangesiSTLRend[][];
	private float    m_XRangesSTLRend[][];
	private float    m_BoundingRanges[];


	public Point3f[] getCoords() {
		return m_CoordSTLRend;
	}

	public void setCoords(Point3f[] m_CoordSTLRend) {
		this.m_CoordSTLRend = m_CoordSTLRend;
	}

	public float[] getZranges() {
		return m_ZRangesSTLRend;
	}

	public void setZranges(float[] m_ZRangesSTLRend) {
		this.m_ZRangesSTLRend = m_ZRangesSTLRend;
	}

	public int[] getZrangesi() {
		return m_ZRangesiSTLRend;
	}

	public void setZrangesi(int[] m_ZRangesiSTLRend) {
		this.m_ZRangesiSTLRend = m_ZRangesiSTLRend;
	}

	public int[][] getXrangesi() {
		return m_XRangesiSTLRend;
	}

	public void setXrangesi(int[][] m_XRangesiSTLRend) {
		this.m_XRangesiSTLRend = m_XRangesiSTLRend;
	}

	public float[][] getXranges() {
		return m_XRangesSTLRend;
	}

	public void setXranges(float[][] m_XRangesSTLRend) {
		this.m_XRangesSTLRend = m_XRangesSTLRend;
	}
	
	public void setBoundingRanges(float[] m_BndRangesSTLRend) {
		this.m_BoundingRanges = m_BndRangesSTLRend;
	}

	public float[] getBoundingRanges() {
		return m_BoundingRanges;
	}



}
