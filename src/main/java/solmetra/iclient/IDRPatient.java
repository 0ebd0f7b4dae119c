package solmetra.iclient;

import solmetra.types.CPatient;

/**
 * Patient service of the dental record; registered with IRxApplication.registerService under
 * IDRPatient.class.
 */
public interface IDRPatient
{
	/**
	 * Stores the patient as a virtual patient made from the template patient and returns it as
	 * stored.
	 */
	public CPatient insertVirtualPatient(CPatient _templatePatient, CPatient _patient) throws Exception;
}
