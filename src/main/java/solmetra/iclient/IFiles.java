package solmetra.iclient;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Services of the files (patient register) module offered to the patient panels and the other
 * modules; registered with IRxApplication.registerService under IFiles.class.
 */
public interface IFiles
{
	/**
	 * Shows the patient as the selected one.
	 */
	public void setPatient(CPatient _patient);

	/**
	 * Called when a patient has been selected in one of the patient panels.
	 */
	public void patientSelected();

	/**
	 * Opens the registration card for a new patient.
	 */
	public void addPatient();

	/**
	 * Opens the registration card of the patient for editing.
	 */
	public void editPatient(CPatient _patient);

	/**
	 * Opens the registration card for a new template patient.
	 */
	public void addTemplatePatient();

	/**
	 * Opens the registration card for a new virtual patient made from the template patient.
	 */
	public void addVirtualPatient(CPatient _templatePatient);

	/**
	 * Stores a new virtual patient of the person made from the template patient and returns it.
	 */
	public CPatient addVirtualPatient(CPatient _templatePatient, Person _newPerson);
}
