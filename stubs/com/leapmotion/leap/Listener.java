/*
 * Stand-in for the hand-tracking controller library (com.leapmotion.leap, a device with a native
 * library that can not be had here): no device is ever connected and no frames are delivered, so
 * every frame is empty and every object in it is invalid. Called members only.
 */
package com.leapmotion.leap;

/**
 * Receives the controller's events; the stand-in controller sends none.
 */
public class Listener
{
	public void onInit(Controller _controller) { }
	public void onConnect(Controller _controller) { }
	public void onDisconnect(Controller _controller) { }
	public void onExit(Controller _controller) { }
	public void onFrame(Controller _controller) { }
}
