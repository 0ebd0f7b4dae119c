/*
 * Stand-in for the hand-tracking controller library (com.leapmotion.leap, a device with a native
 * library that can not be had here): no device is ever connected and no frames are delivered, so
 * every frame is empty and every object in it is invalid. Called members only.
 */
package com.leapmotion.leap;

/**
 * A tracked hand: never valid here, all its values are zero.
 */
public class Hand
{
	public boolean isValid() { return false; }
	public Frame frame() { return new Frame(); }
	public FingerList fingers() { return new FingerList(); }
	public PointableList pointables() { return new PointableList(); }
	public Vector palmNormal() { return new Vector(); }
	public Vector palmPosition() { return new Vector(); }
	public Vector stabilizedPalmPosition() { return new Vector(); }
	public Vector palmVelocity() { return new Vector(); }
	public Vector direction() { return new Vector(); }
	public Vector translation(Frame _since) { return new Vector(); }
	public float timeVisible() { return 0f; }
	public float confidence() { return 0f; }
	public float grabStrength() { return 0f; }
	public float pinchStrength() { return 0f; }
	public float sphereRadius() { return 0f; }
}
