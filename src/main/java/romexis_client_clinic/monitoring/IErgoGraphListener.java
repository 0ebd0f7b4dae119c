package romexis_client_clinic.monitoring;

/**
 * The owner of an ergonomics graph; told by the graph when the user holds it at a point in time.
 */
public interface IErgoGraphListener
{
	/**
	 * Sets the freeze state (no auto-scrolling to the current time) of the owner and its graph.
	 */
	public void setFreeze(boolean _value);
}
