/*
 * Callback that receives a list of selected patients for processing.
 */
package vallanix.patient;

import java.util.LinkedList;

import solmetra.types.CPatient;

public interface IPatientSelection {

	void processPatientSelection(LinkedList<CPatient> list);
}
