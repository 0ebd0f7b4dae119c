/*
 * Carries a postal code, a language ID and a city as three strings, any of which may be null, plus
 * a dirty flag raised by every setter and cleared only by setClean. The IDX constants number the
 * three fields 0 to 2 in member order, and NUM_FIELDS gives their count.
 */
package solmetra.typesg;

import java.io.Serializable;

public class PostalCode implements Serializable {
	
	private boolean m_bIsDirty = false; // Ist auf true, wenn mindestens ein Feld innerhalb dieses Objekts geändert wurde

	// --------------------- Konstanten

	public static final short LEN_PostalCode   = 20;
	/**
	 * Each LEN constant gives a maximum length for the matching field, e.g. LEN_LanguageID = 2,
	 * but the setters store values without checking them.
	 */
	public static final short LEN_LanguageID   = 2;
	public static final short LEN_City         = 50;

	// --------------------- Konstanten

	public static final short IDX_PostalCode   = 0; // TEXT
	public static final short IDX_LanguageID   = 1; // TEXT
	public static final short IDX_City         = 2; // TEXT

	public static final short NUM_FIELDS       = 3;

	// --------------------- Member

	protected String m_strPostalCode;
	protected String m_strLanguageID;
	protected String m_strCity;

	public PostalCode() {}
	
	/**
	 * Duplicates each non-null string and leaves null ones null; the dirty flag is not copied, so
	 * the copy starts clean.
	 */
	public PostalCode(PostalCode obj)
	{
		if (obj.m_strPostalCode != null)
			this.m_strPostalCode = new String(obj.m_strPostalCode);
		if (obj.m_strLanguageID != null)
			this.m_strLanguageID = new String(obj.m_strLanguageID);
		if (obj.m_strCity != null)
			this.m_strCity = new String(obj.m_strCity);
		
	}
	
	/**
	 * Two nulls count as equal, while null against any string, even "", counts as unequal.
	 * Non-null values compare with String.equals, so case matters. Fields are checked in IDX
	 * order, the first mismatch returns false, and a null obj throws NullPointerException.
	 */
	public boolean isEqual(PostalCode obj) {
		if ((obj.m_strPostalCode != null && this.m_strPostalCode == null) || (obj.m_strPostalCode == null && this.m_strPostalCode != null))
			return false;
		if (obj.m_strPostalCode != null && !obj.m_strPostalCode.equals(this.m_strPostalCode))
			return false;
		if ((obj.m_strLanguageID != null && this.m_strLanguageID == null) || (obj.m_strLanguageID == null && this.m_strLanguageID != null))
			return false;
		if (obj.m_strLanguageID != null && !obj.m_strLanguageID.equals(this.m_strLanguageID))
			return false;
		if ((obj.m_strCity != null && this.m_strCity == null) || (obj.m_strCity == null && this.m_strCity != null))
			return false;
		if (obj.m_strCity != null && !obj.m_strCity.equals(this.m_strCity))
			return false;
		
		return true;
	}
	
	public boolean isDirty() {
		return m_bIsDirty;
	}
	
	public void setClean() {
		m_bIsDirty = false;
	}

	public String getPostalCode() {
		return m_strPostalCode;
	}

	public void setPostalCode(String p) {
		m_strPostalCode = p;
		m_bIsDirty = true;
	}

	public String getLanguageID() {
		return m_strLanguageID;
	}

	public void setLanguageID(String p) {
		m_strLanguageID = p;
		m_bIsDirty = true;
	}

	public String getCity() {
		return m_strCity;
	}

	public void setCity(String p) {
		m_strCity = p;
		m_bIsDirty = true;
	}

}
