package solmetra.iclient;

import solmetra.types.CPatient;

/**
 * Told by the patient module when another patient is selected.
 */
public interface IPatientChangedListener
{
	/**
	 * Called with the patient now selected (null if none).
	 */
	public void patientChanged(CPatient _patient);
}
