/*
 * Callback for a change in CS visibility, given the new visible flag.
 */
package torrotor.surfacescan;

public interface CSVisibilityListener {
	public void visibilityChanged (boolean isCSVisible);
}
