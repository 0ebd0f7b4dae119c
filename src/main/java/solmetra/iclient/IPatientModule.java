package solmetra.iclient;

/**
 * Services of the patient module offered to the other modules; registered with
 * IRxApplication.registerService under IPatientModule.class.
 */
public interface IPatientModule
{
	/**
	 * Selects the patient module.
	 */
	public void activatePatientModule();

	/**
	 * Reads the patient list again.
	 */
	public void refreshPatientList();
}
