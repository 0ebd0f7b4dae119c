package solmetra.iclient;

/**
 * Keeps the listeners told when another patient is selected.
 */
public interface IPatientChangedListenerRegister
{
	/**
	 * Adds a listener; null is ignored.
	 */
	public void addPatientChangedListener(IPatientChangedListener _listener);

	/**
	 * Removes a listener added before.
	 */
	public void removePatientChangedListener(IPatientChangedListener _listener);
}
