/*
 * Holds a clinic's int ID and name with a dirty flag that every setter raises and setClean clears;
 * the copy constructor and isEqual cover both fields but not the flag.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class Clinic implements Serializable {

	private boolean m_bIsDirty = false;	// if any field member has been modified.

	protected int m_nClinicID;
	protected String m_strClinicName;

	static public final short LEN_ClinicName = 64;

	static public final short IDX_ClinicID = 0;
	static public final short IDX_ClinicName = 1;
	static public final short NUM_FIELDS = 2;

	// Default Constructor
	public Clinic() {
	}

	// Copy Constructor
	public Clinic(Clinic source) {
		m_nClinicID = source.m_nClinicID;
		// A null name stays null in the copy; otherwise a new String with the same characters is
		// made.
		if (source.m_strClinicName != null) {
			m_strClinicName = new String(source.m_strClinicName);
		}
	}


	public boolean isEqual(Clinic obj) {

		if (obj.m_nClinicID != m_nClinicID)
			return false;

		// A name that is null on one side only counts as a difference, so a fresh clinic (name
		// null) differs from one after setClinicName(null), which stores "".
		if ((obj.m_strClinicName != null && m_strClinicName == null)
			|| (obj.m_strClinicName == null && m_strClinicName != null))
		{
			return false;
		}
		if (obj.m_strClinicName != null && !obj.m_strClinicName.equals(m_strClinicName))
			return false;

		return true;
	}


	public boolean isDirty()	{
		return m_bIsDirty;
	}


	public void setClean()	{
		m_bIsDirty = false;
	}

	public int getClinicID() {
		return m_nClinicID;
	}

	public void setClinicID(int nValue) {
		m_nClinicID = nValue;
		m_bIsDirty = true;
	}

	public void setClinicID(Integer objVal)	{
		m_nClinicID = objVal;
		m_bIsDirty = true;
	}

	public String getClinicName() {
		return m_strClinicName;
	}

	public void setClinicName(String strValue) {
		// Null is stored as an empty string, so after this call getClinicName never returns null.
		if (strValue != null) {
			m_strClinicName = strValue;
		} else {
			m_strClinicName = "";
		}
		m_bIsDirty = true;
	}

}
