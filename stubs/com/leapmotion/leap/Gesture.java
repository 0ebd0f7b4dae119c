/*
 * Stand-in for the hand-tracking controller library (com.leapmotion.leap, a device with a native
 * library that can not be had here): no device is ever connected and no frames are delivered, so
 * every frame is empty and every object in it is invalid. Called members only.
 */
package com.leapmotion.leap;

/**
 * A recognised movement pattern: never reported here.
 */
public class Gesture
{
	/** The kind of gesture. */
	public enum Type { TYPE_INVALID, TYPE_SWIPE, TYPE_CIRCLE, TYPE_SCREEN_TAP, TYPE_KEY_TAP }

	/** The stage of a gesture. */
	public enum State { STATE_INVALID, STATE_START, STATE_UPDATE, STATE_STOP }

	public Gesture() { }

	public Gesture(Gesture _gesture) { }

	public int id() { return -1; }
	public boolean isValid() { return false; }
	public Type type() { return Type.TYPE_INVALID; }
	public State state() { return State.STATE_INVALID; }
}
