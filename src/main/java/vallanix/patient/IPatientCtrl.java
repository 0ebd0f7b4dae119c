package vallanix.patient;

import solmetra.types.CPatient;

/**
 * An interface with methods for dialogs adding/editing/replacing the patient data.
 * 
 */
public interface IPatientCtrl {

	void addPatient();

	void addTemplatePatient();

	void cancelAddPatient();

	void editPatient(CPatient cPatient);

	void addVirtualPatient(CPatient cPatient);
}
