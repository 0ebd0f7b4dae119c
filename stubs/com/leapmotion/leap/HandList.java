/*
 * Stand-in for the hand-tracking controller library (com.leapmotion.leap, a device with a native
 * library that can not be had here): no device is ever connected and no frames are delivered, so
 * every frame is empty and every object in it is invalid. Called members only.
 */
package com.leapmotion.leap;

/**
 * The hands of a frame: always empty.
 */
public class HandList implements Iterable<Hand>
{
	public int count() { return 0; }
	public boolean isEmpty() { return true; }
	/** The rightmost hand: an invalid hand when there is none. */
	public Hand rightmost() { return new Hand(); }
	/** The hand at the index: an invalid hand in the empty list. */
	public Hand get(int _index) { return new Hand(); }
	/** The frontmost hand: an invalid hand when there is none. */
	public Hand frontmost() { return new Hand(); }

	@Override
	public java.util.Iterator<Hand> iterator() { return java.util.Collections.<Hand>emptyList().iterator(); }
}
