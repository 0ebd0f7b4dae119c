package belsatec.ui;

/**
 * Callback interface for listeners to image parameter changes.
 */
public interface IImageParamListener {

	/**
	 * Sets the orientation.
	 * 
	 * @param orientation 	The new orientation.
	 */
	public void orientationChanged(int orientation);
}
