/*
 * Callback contract for receiving each new Leap Motion state and for painting a cursor onto a
 * supplied Graphics.
 */
package torrotor.module;

import java.awt.Graphics;

public interface ILeapMotionController {
	
	void updateState(LeapMotionState newState);
	
	void paintCursor(Graphics g);
	
}
