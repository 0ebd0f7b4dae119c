package belsatec.uikit;

/**
 * Date changed listener interface can be used to detect when date has changed for e.g. DatePicker object.
 * 
 */
public interface DateChangedListener {

	/**
	 * Called after the date has changed; the event carries both new and previous dates.
	 */
	public void dateChanged(DateChangedEvent dce);

}
