/*
 * Holds two 2D points as four floats plus a marked flag.
 */
package torrotor.panoramic.tools;

class point4f
{
	float s1x,s1y,s2x,s2y;
	boolean marked;

	public point4f(float s1x, float s1y, float s2x, float s2y)
	{
		this.s1x = s1x;
		this.s1y = s1y;
		this.s2x = s2x;
		this.s2y = s2y;
	}
}
