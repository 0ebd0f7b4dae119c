/*
 * Callback for a change in CS selection, given the new selected state.
 */
package torrotor.surfacescan;

public interface CSSelectionListener {
	public void selectionChanged (boolean isCSSelected);
}
