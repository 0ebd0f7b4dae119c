/*
 * Stand-in for the hand-tracking controller library (com.leapmotion.leap, a device with a native
 * library that can not be had here): no device is ever connected and no frames are delivered, so
 * every frame is empty and every object in it is invalid. Called members only.
 */
package com.leapmotion.leap;

/**
 * A three-component vector (millimetres or a direction) with the arithmetic the project uses.
 */
public class Vector
{
	private float m_X;
	private float m_Y;
	private float m_Z;

	public Vector()
	{
	}

	public Vector(float _x, float _y, float _z)
	{
		m_X = _x;
		m_Y = _y;
		m_Z = _z;
	}

	/** The unit vector pointing up (0, 1, 0). */
	public static Vector up()
	{
		return new Vector(0, 1, 0);
	}

	public float getX() { return m_X; }
	public float getY() { return m_Y; }
	public float getZ() { return m_Z; }
	public void setX(float _x) { m_X = _x; }
	public void setY(float _y) { m_Y = _y; }
	public void setZ(float _z) { m_Z = _z; }

	public Vector plus(Vector _v)
	{
		return new Vector(m_X + _v.m_X, m_Y + _v.m_Y, m_Z + _v.m_Z);
	}

	public Vector minus(Vector _v)
	{
		return new Vector(m_X - _v.m_X, m_Y - _v.m_Y, m_Z - _v.m_Z);
	}

	public Vector divide(float _d)
	{
		return new Vector(m_X / _d, m_Y / _d, m_Z / _d);
	}

	public float magnitude()
	{
		return (float) Math.sqrt(m_X * m_X + m_Y * m_Y + m_Z * m_Z);
	}

	/** The vector scaled to length 1 (the zero vector stays zero). */
	public Vector normalized()
	{
		float m = magnitude();
		return m == 0 ? new Vector() : divide(m);
	}

	/** The angle in radians between this vector and the other. */
	public float angleTo(Vector _v)
	{
		float d = magnitude() * _v.magnitude();
		if (d == 0) return 0;
		double c = (m_X * _v.m_X + m_Y * _v.m_Y + m_Z * _v.m_Z) / d;
		return (float) Math.acos(Math.max(-1, Math.min(1, c)));
	}

	/** Rotation around the z axis in radians (of a palm normal). */
	public float roll()
	{
		return (float) Math.atan2(m_X, -m_Y);
	}

	/** Rotation around the x axis in radians. */
	public float pitch()
	{
		return (float) Math.atan2(m_Y, -m_Z);
	}

	/** Rotation around the y axis in radians. */
	public float yaw()
	{
		return (float) Math.atan2(m_X, -m_Z);
	}
}
