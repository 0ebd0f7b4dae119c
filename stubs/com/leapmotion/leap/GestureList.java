/*
 * Stand-in for the hand-tracking controller library (com.leapmotion.leap, a device with a native
 * library that can not be had here): no device is ever connected and no frames are delivered, so
 * every frame is empty and every object in it is invalid. Called members only.
 */
package com.leapmotion.leap;

/**
 * The gestures of a frame: always empty.
 */
public class GestureList
{
	public int count() { return 0; }
	public boolean isEmpty() { return true; }
	public Gesture get(int _index) { return new Gesture(); }
}
