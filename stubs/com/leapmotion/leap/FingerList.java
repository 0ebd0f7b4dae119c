/*
 * Stand-in for the hand-tracking controller library (com.leapmotion.leap, a device with a native
 * library that can not be had here): no device is ever connected and no frames are delivered, so
 * every frame is empty and every object in it is invalid. Called members only.
 */
package com.leapmotion.leap;

/**
 * The fingers of a hand: always empty.
 */
public class FingerList
{
	public int count() { return 0; }
	public boolean isEmpty() { return true; }
	public FingerList extended() { return this; }
	public FingerList fingerType(Finger.Type _type) { return this; }
	/** The finger at the index: an invalid finger in the empty list. */
	public Finger get(int _index) { return new Finger(); }
	/** The frontmost finger: an invalid finger in the empty list. */
	public Finger frontmost() { return new Finger(); }
}
