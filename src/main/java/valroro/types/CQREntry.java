package valroro.types;

import java.io.Serializable;

import solmetra.types.CPatient;

/**
 * One query/retrieve row: a patient and a single image status flag, both unset until the setters
 * are called.
 */
public class CQREntry implements Serializable {
	
	private CPatient m_CPatient;
	/**
	 * Defaults to false until setImageStatus is called.
	 */
	private boolean m_ImageStatus;

	/**
	 * Sets the CPatient object.
	 * @param patient
	 */
	public void setCPatient(CPatient patient) {
		
		m_CPatient = patient;
	}
	
	/**
	 * Returns the CPatient object.
	 * @return CPatient object or null if none is set.
	 */
	public CPatient getCPatient() {
		
		return m_CPatient;
	}
	
	/**
	 * Retrieves the image status.
	 */
	public boolean getImageStatus() {
		
		return m_ImageStatus;
	}
	
	/**
	 * Sets the image status.
	 * @param status True or false.
	 */
	public void setImageStatus(boolean status) {
		
		m_ImageStatus = status;
	}
}
