package sytavio.ui;

import solmetra.types.CPatient;

/**
 * Receives patient switches and is asked before closing.
 */
public interface IPatientChangeListener {
	/* switches to the given patient */
	public void setPatient(CPatient patient);
	
	/* whether it is fine to close now */
	public boolean canClose();
}
