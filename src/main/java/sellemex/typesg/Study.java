package sellemex.typesg;

import java.io.Serializable;

/**
 * Plain record for one study row. It carries its own dirty flag so callers can tell whether it
 * still matches the stored row. Serializable, so its field set is part of any serialized form.
 */
public class Study implements Serializable 
{

	// Set whenever a value changes after the last clean state.
	private boolean m_bIsDirty = false;

	// Table attributes
	protected int m_nStudyID = 0;
	protected int m_nHistoryID = 0;
	/**
	 * A new object starts with Status 1, not 0. Code that tests the defaults of a fresh object
	 * sees 1 here.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy = 0;
	protected int m_nUpdatedDate = 0;
	protected int m_nUpdatedTime = 0;
	protected int m_nPatientID = 0;
	protected int m_nTemplateID = 0;
	protected int m_nStudyDate = 0;
	protected int m_nStudyTime = 0;
	protected String	m_strStudyInstanceUID = null;
	protected String	m_strAccessionNumber = null;
	protected String	m_strStudyComment = null;

	// Maximum lengths
	public static final short LEN_StudyInstanceUID = 64;
	/**
	 * These lengths are not checked by the setters. A longer string is kept as given, and any
	 * limit must be applied where the value is stored.
	 */
	public static final short LEN_AccessionNumber = 16;
	public static final short LEN_StudyComment = 64;

	// Field indexes
	public static final short IDX_StudyID = 0;
	/**
	 * Indexes run 0 to 12 in the same order as the fields above, with no gaps. They must stay
	 * consistent with NUM_FIELDS, so adding a field means appending an index and raising
	 * NUM_FIELDS.
	 */
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_UpdatedBy = 3;
	public static final short IDX_UpdatedDate = 4;
	public static final short IDX_UpdatedTime = 5;
	public static final short IDX_PatientID = 6;
	public static final short IDX_TemplateID = 7;
	public static final short IDX_StudyDate = 8;
	public static final short IDX_StudyTime = 9;
	public static final short IDX_StudyInstanceUID = 10;
	public static final short IDX_AccessionNumber = 11;
	public static final short IDX_StudyComment = 12;

	// Number of fields
	public static final short NUM_FIELDS = 13;

	/**
	 * Empty constructor.
	 */
	public Study()
	{
	}

	/**
	 * Copy constructor.
	 * 
	 * @param dso The object to be copied from.
	 */
	public Study(Study dso)
	{
		// Copy simple value parameters.
		this.m_nStudyID = dso.m_nStudyID;
		// Every int field is copied, but m_bIsDirty is not. A copy always starts clean, whatever
		// the state of the source.
		this.m_nHistoryID = dso.m_nHistoryID;
		this.m_nStatus = dso.m_nStatus;
		this.m_nUpdatedBy = dso.m_nUpdatedBy;
		this.m_nUpdatedDate = dso.m_nUpdatedDate;
		this.m_nUpdatedTime = dso.m_nUpdatedTime;
		this.m_nPatientID = dso.m_nPatientID;
		this.m_nTemplateID = dso.m_nTemplateID;
		this.m_nStudyDate = dso.m_nStudyDate;
		this.m_nStudyTime = dso.m_nStudyTime;

		// Copy complex value parameters.
		if (dso.m_strStudyInstanceUID != null)
			this.m_strStudyInstanceUID = new String(dso.m_strStudyInstanceUID);
		// A null string in the source stays null in the copy. A non-null string becomes a new
		// String with equal content.
		if (dso.m_strAccessionNumber != null)
			this.m_strAccessionNumber = new String(dso.m_strAccessionNumber);
		if (dso.m_strStudyComment != null)
			this.m_strStudyComment = new String(dso.m_strStudyComment);
	}

	/**
	 * Check if all values in dso Study are equal to the values in this 
	 * object. Compares all Study properties, both simple and complex.
	 * 
	 * @param dso The object to be used for the comparison.
	 * @return True in case of full equality, false otherwise.
	 */
	public boolean isEqual(Study dso)
	{
		// Compare simple value parameters.
		if (dso.m_nStudyID != this.m_nStudyID)
			return false;
		// Throws NullPointerException if dso is null. The dirty flag is not compared, so a clean
		// object and a dirty one with the same values are equal.
		if (dso.m_nHistoryID != this.m_nHistoryID)
			return false;
		if (dso.m_nStatus != this.m_nStatus)
			return false;
		if (dso.m_nUpdatedBy != this.m_nUpdatedBy)
			return false;
		if (dso.m_nUpdatedDate != this.m_nUpdatedDate)
			return false;
		if (dso.m_nUpdatedTime != this.m_nUpdatedTime)
			return false;
		if (dso.m_nPatientID != this.m_nPatientID)
			return false;
		if (dso.m_nTemplateID != this.m_nTemplateID)
			return false;
		if (dso.m_nStudyDate != this.m_nStudyDate)
			return false;
		if (dso.m_nStudyTime != this.m_nStudyTime)
			return false;

		// Compare complex value parameters.
		if ((dso.m_strStudyInstanceUID != null && m_strStudyInstanceUID == null) || (dso.m_strStudyInstanceUID == null && m_strStudyInstanceUID != null))
		{
			// A null on exactly one side counts as unequal. Two nulls pass on to the next field.
			return false;
		}
		// Both sides are non-null here, so equals() compares by content, not by identity.
		if (dso.m_strStudyInstanceUID != null && !dso.m_strStudyInstanceUID.equals(this.m_strStudyInstanceUID))
		{
			return false;
		}
		if ((dso.m_strAccessionNumber != null && m_strAccessionNumber == null) || (dso.m_strAccessionNumber == null && m_strAccessionNumber != null))
		{
			return false;
		}
		if (dso.m_strAccessionNumber != null && !dso.m_strAccessionNumber.equals(this.m_strAccessionNumber))
		{
			return false;
		}
		if ((dso.m_strStudyComment != null && m_strStudyComment == null) || (dso.m_strStudyComment == null && m_strStudyComment != null))
		{
			return false;
		}
		if (dso.m_strStudyComment != null && !dso.m_strStudyComment.equals(this.m_strStudyComment))
		{
			return false;
		}
		return true;
	}

	/**
	 * Tells whether the contents of the Study object differ from the
	 * database data. Every setter of the Study object sets this flag
	 * automatically.
	 * 
	 * @return True in case the contents is different from db data, false otherwise.
	 */
	public boolean isDirty()
	{
		// True after any setter call, even one that stored the value already held. False only for
		// a fresh object, a copy, or after setClean().
		return m_bIsDirty;
	}

	/**
	 * Clears the dirty flag, marking the contents of the Study object as
	 * matching the database data.
	 */
	public void setClean()
	{
		// Only this method clears the flag. Nothing here checks that the object really matches
		// stored data.
		m_bIsDirty = false;
	}

	// --------------------------------------------------------------------------------

	/**
	 * Get StudyID value.
	 * 
	 * @return The value of StudyID.
	 */
	public int getStudyID()
	{
		return m_nStudyID;
	}

	/**
	 * Set StudyID value.Set the db contents dirty flag.
	 * 
	 * @param StudyID The new value of StudyID.
	 */
	public void setStudyID(int StudyID)
	{
		m_nStudyID = StudyID;
		// Every setter sets the flag without comparing old and new values. Setting StudyID to its
		// current value, for example 5 to 5, still makes the object dirty.
		m_bIsDirty = true;
	}

	/**
	 * Get HistoryID value.
	 * 
	 * @return The value of HistoryID.
	 */
	public int getHistoryID()
	{
		return m_nHistoryID;
	}

	/**
	 * Set HistoryID value.Set the db contents dirty flag.
	 * 
	 * @param HistoryID The new value of HistoryID.
	 */
	public void setHistoryID(int HistoryID)
	{
		m_nHistoryID = HistoryID;
		m_bIsDirty = true;
	}

	/**
	 * Get Status value.
	 * 
	 * @return The value of Status.
	 */
	public int getStatus()
	{
		return m_nStatus;
	}

	/**
	 * Set Status value.Set the db contents dirty flag.
	 * 
	 * @param Status The new value of Status.
	 */
	public void setStatus(int Status)
	{
		m_nStatus = Status;
		m_bIsDirty = true;
	}

	/**
	 * Get UpdatedBy value.
	 * 
	 * @return The value of UpdatedBy.
	 */
	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	/**
	 * Set UpdatedBy value.Set the db contents dirty flag.
	 * 
	 * @param UpdatedBy The new value of UpdatedBy.
	 */
	public void setUpdatedBy(int UpdatedBy)
	{
		m_nUpdatedBy = UpdatedBy;
		m_bIsDirty = true;
	}

	/**
	 * Get UpdatedDate value.
	 * 
	 * @return The value of UpdatedDate.
	 */
	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	/**
	 * Set UpdatedDate value.Set the db contents dirty flag.
	 * 
	 * @param UpdatedDate The new value of UpdatedDate.
	 */
	public void setUpdatedDate(int UpdatedDate)
	{
		m_nUpdatedDate = UpdatedDate;
		m_bIsDirty = true;
	}

	/**
	 * Get UpdatedTime value.
	 * 
	 * @return The value of UpdatedTime.
	 */
	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	/**
	 * Set UpdatedTime value.Set the db contents dirty flag.
	 * 
	 * @param UpdatedTime The new value of UpdatedTime.
	 */
	public void setUpdatedTime(int UpdatedTime)
	{
		m_nUpdatedTime = UpdatedTime;
		m_bIsDirty = true;
	}

	/**
	 * Get PatientID value.
	 * 
	 * @return The value of PatientID.
	 */
	public int getPatientID()
	{
		return m_nPatientID;
	}

	/**
	 * Set PatientID value.Set the db contents dirty flag.
	 * 
	 * @param PatientID The new value of PatientID.
	 */
	public void setPatientID(int PatientID)
	{
		m_nPatientID = PatientID;
		m_bIsDirty = true;
	}

	/**
	 * Get TemplateID value.
	 * 
	 * @return The value of TemplateID.
	 */
	public int getTemplateID()
	{
		return m_nTemplateID;
	}

	/**
	 * Set TemplateID value.Set the db contents dirty flag.
	 * 
	 * @param TemplateID The new value of TemplateID.
	 */
	public void setTemplateID(int TemplateID)
	{
		m_nTemplateID = TemplateID;
		m_bIsDirty = true;
	}

	/**
	 * Get StudyDate value.
	 * 
	 * @return The value of StudyDate.
	 */
	public int getStudyDate()
	{
		return m_nStudyDate;
	}

	/**
	 * Set StudyDate value.Set the db contents dirty flag.
	 * 
	 * @param StudyDate The new value of StudyDate.
	 */
	public void setStudyDate(int StudyDate)
	{
		m_nStudyDate = StudyDate;
		m_bIsDirty = true;
	}

	/**
	 * Get StudyTime value.
	 * 
	 * @return The value of StudyTime.
	 */
	public int getStudyTime()
	{
		return m_nStudyTime;
	}

	/**
	 * Set StudyTime value.Set the db contents dirty flag.
	 * 
	 * @param StudyTime The new value of StudyTime.
	 */
	public void setStudyTime(int StudyTime)
	{
		m_nStudyTime = StudyTime;
		m_bIsDirty = true;
	}

	/**
	 * Get StudyInstanceUID value.
	 * 
	 * @return The value of StudyInstanceUID.
	 */
	public String getStudyInstanceUID()
	{
		return m_strStudyInstanceUID;
	}

	/**
	 * Set StudyInstanceUID value.Set the db contents dirty flag.
	 * 
	 * @param StudyInstanceUID The new value of StudyInstanceUID.
	 */
	public void setStudyInstanceUID(String StudyInstanceUID)
	{
		m_strStudyInstanceUID = StudyInstanceUID;
		m_bIsDirty = true;
	}

	/**
	 * Get AccessionNumber value.
	 * 
	 * @return The value of AccessionNumber.
	 */
	public String getAccessionNumber()
	{
		return m_strAccessionNumber;
	}

	/**
	 * Set AccessionNumber value.Set the db contents dirty flag.
	 * 
	 * @param AccessionNumber The new value of AccessionNumber.
	 */
	public void setAccessionNumber(String AccessionNumber)
	{
		m_strAccessionNumber = AccessionNumber;
		m_bIsDirty = true;
	}

	/**
	 * Get StudyComment value.
	 * 
	 * @return The value of StudyComment.
	 */
	public String getStudyComment()
	{
		return m_strStudyComment;
	}

	/**
	 * Set StudyComment value.Set the db contents dirty flag.
	 * 
	 * @param StudyComment The new value of StudyComment.
	 */
	public void setStudyComment(String StudyComment)
	{
		m_strStudyComment = StudyComment;
		m_bIsDirty = true;
	}

}
