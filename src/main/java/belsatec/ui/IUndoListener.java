package belsatec.ui;

/**
 * An interface to notify clients about undo, redo or revert operations that have been processed.
 */
public interface IUndoListener {

	/**
	 * Called after reverting to the original image.
	 */
	public void revertToOriginalDone();

	/**
	 * Called after undoing one action.
	 */
	public void undoDone();
	
	/**
	 * Called after redoing one action.
	 */
	public void redoDone();	
}
