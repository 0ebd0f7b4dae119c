package belsatec.ui;

/**
 * An interface used as a callback, used for example to set up slider values that are displayed/controlled 
 * by a dialog. A slider changes a value and needs to have a method called to set its value to a new one. 
 */
public interface IComponentValueReceiver {

	/**
	 * Sets the value of the slider which has a certain ID.
	 * @param sliderID 		the ID of the slider
	 * @param newValue	the new slider value
	 * @param bAdjusting true if currently adjusting, false when finished
	 * @param strTextAddOn 	optional additional information text that may be displayed
	 */
	public void sliderValueChanged(int sliderID, int newValue, boolean bAdjusting, String strTextAddOn);
	
}
