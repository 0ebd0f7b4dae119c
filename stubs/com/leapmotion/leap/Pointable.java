/*
 * Stand-in for the hand-tracking controller library (com.leapmotion.leap, a device with a native
 * library that can not be had here): no device is ever connected and no frames are delivered, so
 * every frame is empty and every object in it is invalid. Called members only.
 */
package com.leapmotion.leap;

/**
 * A finger or tool: never valid here, all its values are zero.
 */
public class Pointable
{
	/** Where the pointable is relative to the touch plane. */
	public enum Zone { ZONE_NONE, ZONE_HOVERING, ZONE_TOUCHING }

	public int id() { return -1; }
	public boolean isValid() { return false; }
	public Vector tipPosition() { return new Vector(); }
	public Vector stabilizedTipPosition() { return new Vector(); }
	public Vector tipVelocity() { return new Vector(); }
	public Vector direction() { return new Vector(); }
	public float touchDistance() { return 0f; }
	public Zone touchZone() { return Zone.ZONE_NONE; }
}
