package belsatec.ui;

import sellemex.types.CImageOp;

/**
 * An interface to listen to the events to adjust an image, in particular changes through brightness/contrast, histogram
 * and unsharp mask dialogs. Those dialogs can either directly commit an adjustment or use this interface to inform
 * clients to apply the adjustment.
 */
public interface IAdjustListener {
	
	/**
	 * A request to repaint the frame where a changed adjustment setting has to be applied.
	 * 
	 */
	public void repaintFrame();

	/**
	 * This interface is used when an adjustment has been accepted by the user (for instance by pressing an "Apply" or
	 * "OK" button), to give the opportunity to take some actions, for instance to store the used parameters for future
	 * calculations.
	 * 
	 * @param adjustment
	 *            the image operation CImageOp defining the adjustment that has been accepted by a dialog.
	 */
	public void adjustmentAccepted(CImageOp adjustment);
	
	/**
	 * Called when the user rejected the adjustment.
	 */
	public void adjustmentRejected();
}
