/*
 * Contract for objects that react to one LeapMotionState at a time.
 */
package torrotor.module;

interface StateHandler {
	public void handleState(LeapMotionState state);
}
