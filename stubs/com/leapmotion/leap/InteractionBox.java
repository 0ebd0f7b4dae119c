/*
 * Stand-in for the hand-tracking controller library (com.leapmotion.leap, a device with a native
 * library that can not be had here): no device is ever connected and no frames are delivered, so
 * every frame is empty and every object in it is invalid. Called members only.
 */
package com.leapmotion.leap;

/**
 * The box in which hands are tracked: without a device a box of zero size at the origin.
 */
public class InteractionBox
{
	public Vector center() { return new Vector(); }

	/** The point mapped into the box (0..1 on each axis); the empty box maps every point to 0. */
	public Vector normalizePoint(Vector _point) { return new Vector(); }
}
