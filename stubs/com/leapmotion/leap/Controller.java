/*
 * Stand-in for the hand-tracking controller library (com.leapmotion.leap, a device with a native
 * library that can not be had here): no device is ever connected and no frames are delivered, so
 * every frame is empty and every object in it is invalid. Called members only.
 */
package com.leapmotion.leap;

/**
 * The connection to the device: never connected, it calls no listener and its frames are empty.
 */
public class Controller
{
	public boolean addListener(Listener _listener)
	{
		return true;
	}

	public boolean removeListener(Listener _listener)
	{
		return true;
	}

	/**
	 * Ignored here; the library turns on recognition of that gesture type.
	 */
	public void enableGesture(Gesture.Type _type)
	{
	}

	/** The newest frame: always an empty one. */
	public Frame frame()
	{
		return new Frame();
	}

	/** The frame _history frames back: always an empty one. */
	public Frame frame(int _history)
	{
		return new Frame();
	}
}
