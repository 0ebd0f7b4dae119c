/*
 * Stand-in for the hand-tracking controller library (com.leapmotion.leap, a device with a native
 * library that can not be had here): no device is ever connected and no frames are delivered, so
 * every frame is empty and every object in it is invalid. Called members only.
 */
package com.leapmotion.leap;

/**
 * A finger: never valid here, all its values are zero.
 */
public class Finger extends Pointable
{
	/** The kind of finger. */
	public enum Type { TYPE_THUMB, TYPE_INDEX, TYPE_MIDDLE, TYPE_RING, TYPE_PINKY }

	/** The joints of a finger, from the knuckle to the tip. */
	public enum Joint { JOINT_MCP, JOINT_PIP, JOINT_DIP, JOINT_TIP }

	public Type type() { return Type.TYPE_INDEX; }
	public Vector jointPosition(Joint _joint) { return new Vector(); }
}
