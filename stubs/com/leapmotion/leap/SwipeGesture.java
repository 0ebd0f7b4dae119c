/*
 * Stand-in for the hand-tracking controller library (com.leapmotion.leap, a device with a native
 * library that can not be had here): no device is ever connected and no frames are delivered, so
 * every frame is empty and every object in it is invalid. Called members only.
 */
package com.leapmotion.leap;

/**
 * A swipe gesture: never reported here.
 */
public class SwipeGesture extends Gesture
{
	public SwipeGesture(Gesture _gesture) { super(_gesture); }

	public Vector position() { return new Vector(); }
	public Vector startPosition() { return new Vector(); }
	public Vector direction() { return new Vector(); }
}
