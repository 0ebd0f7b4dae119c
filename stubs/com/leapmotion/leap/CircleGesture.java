/*
 * Stand-in for the hand-tracking controller library (com.leapmotion.leap, a device with a native
 * library that can not be had here): no device is ever connected and no frames are delivered, so
 * every frame is empty and every object in it is invalid. Called members only.
 */
package com.leapmotion.leap;

/**
 * A circle gesture: never reported here.
 */
public class CircleGesture extends Gesture
{
	public CircleGesture(Gesture _gesture) { super(_gesture); }

	public float progress() { return 0f; }
	public Pointable pointable() { return new Pointable(); }
	public Vector normal() { return new Vector(); }
	public Vector center() { return new Vector(); }
}
