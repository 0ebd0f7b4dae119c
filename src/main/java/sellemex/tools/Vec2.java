package sellemex.tools;

/**
 * A 2D vector of floats. add, sub and mul return new vectors; normalize changes this one.
 */
public class Vec2
{
	public float x;
	public float y;

	public Vec2(float _x, float _y)
	{
		x = _x;
		y = _y;
	}

	public Vec2(double _x, double _y)
	{
		// Narrows to float, so double precision is lost.
		this((float) _x, (float) _y);
	}

	public Vec2(Vec2 _v)
	{
		this(_v.x, _v.y);
	}

	public Vec2 add(Vec2 _v)
	{
		return new Vec2(x + _v.x, y + _v.y);
	}

	public Vec2 sub(Vec2 _v)
	{
		return new Vec2(x - _v.x, y - _v.y);
	}

	public Vec2 mul(float _f)
	{
		return new Vec2(x * _f, y * _f);
	}

	public float length()
	{
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Scales this vector to length 1; a zero vector stays as it is. */
	public void normalize()
	{
		float len = length();
		// The zero check keeps x and y from becoming NaN through 0 / 0.
		if (len > 0)
		{
			x /= len;
			y /= len;
		}
	}

	public static float dot(Vec2 _a, Vec2 _b)
	{
		return _a.x * _b.x + _a.y * _b.y;
	}
}
