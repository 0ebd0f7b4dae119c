/*
 * Records a person ID, a view date and a clinic ID as ints, numbered 0 to 2 by the IDX constants,
 * with a dirty flag that each setter raises and setClean clears.
 */
package solmetra.typesg;

import java.io.Serializable;

public class RecentPatient implements Serializable {
	
	private boolean m_bIsDirty = false; // Ist auf true, wenn mindestens ein Feld innerhalb dieses Objekts geändert wurde

	// --------------------- Konstanten

	public static final short IDX_PersonID     =  0; // INT
	public static final short IDX_ViewDate     =  1; // INT
	public static final short IDX_ClinicID     =  2; // INT

	public static final short NUM_FIELDS       =  3;

	// --------------------- Member

	protected int m_nPersonID;
	protected int m_nViewDate;
	protected int m_nClinicID;

	public RecentPatient() {}
	
	/**
	 * Copies the three ints but not the flag, so the copy starts clean.
	 */
	public RecentPatient(RecentPatient obj)
	{
		this.m_nPersonID = obj.m_nPersonID;
		this.m_nViewDate = obj.m_nViewDate;
		this.m_nClinicID = obj.m_nClinicID;
		
	}
	
	/**
	 * True only when all three ints match; the dirty flag is not compared, and a null obj throws
	 * NullPointerException.
	 */
	public boolean isEqual(RecentPatient obj) {
		if (obj.m_nPersonID != this.m_nPersonID)
			return false;
		if (obj.m_nViewDate != this.m_nViewDate)
			return false;
		if (obj.m_nClinicID != this.m_nClinicID)
			return false;
		
		return true;
	}
	
	public boolean isDirty() {
		return m_bIsDirty;
	}
	
	public void setClean() {
		m_bIsDirty = false;
	}

	public int getPersonID() {
		return m_nPersonID;
	}

	public void setPersonID(int p) {
		// Marks the object dirty even when the value written is the one already stored.
		m_nPersonID = p;
		m_bIsDirty = true;
	}

	public int getViewDate() {
		return m_nViewDate;
	}

	public void setViewDate(int p) {
		m_nViewDate = p;
		m_bIsDirty = true;
	}

	public int getClinicID() {
		return m_nClinicID;
	}

	public void setClinicID(int p) {
		m_nClinicID = p;
		m_bIsDirty = true;
	}

}
