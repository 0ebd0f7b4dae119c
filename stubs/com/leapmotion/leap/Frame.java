/*
 * Stand-in for the hand-tracking controller library (com.leapmotion.leap, a device with a native
 * library that can not be had here): no device is ever connected and no frames are delivered, so
 * every frame is empty and every object in it is invalid. Called members only.
 */
package com.leapmotion.leap;

/**
 * One tracking frame: empty (no hands, fingers or gestures).
 */
public class Frame
{
	public long timestamp() { return 0L; }
	public HandList hands() { return new HandList(); }
	public GestureList gestures() { return new GestureList(); }
	public Finger finger(int _id) { return new Finger(); }
	public FingerList fingers() { return new FingerList(); }
	public PointableList pointables() { return new PointableList(); }
	public Gesture gesture(int _id) { return new Gesture(); }
	public InteractionBox interactionBox() { return new InteractionBox(); }
}
