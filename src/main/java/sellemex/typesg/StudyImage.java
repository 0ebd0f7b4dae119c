package sellemex.typesg;

import java.io.Serializable;

/**
 * Plain record for one study image row, linking a StudyID to an ImageID and a TemplateImageID. It
 * has only int fields, so copying and comparing need no null handling.
 */
public class StudyImage implements Serializable 
{

	// Set whenever a value changes after the last clean state.
	private boolean m_bIsDirty = false;

	// Table attributes
	protected int m_nStudyImageID = 0;
	protected int m_nHistoryID = 0;
	/**
	 * Status defaults to 1, as in Study. The other fields default to 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy = 0;
	protected int m_nUpdatedDate = 0;
	protected int m_nUpdatedTime = 0;
	protected int m_nStudyID = 0;
	protected int m_nImageID = 0;
	protected int m_nTemplateImageID = 0;

	// Field indexes
	public static final short IDX_StudyImageID = 0;
	/**
	 * Indexes run 0 to 8 in field order, matching NUM_FIELDS = 9. Keep them consecutive when
	 * adding fields.
	 */
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_UpdatedBy = 3;
	public static final short IDX_UpdatedDate = 4;
	public static final short IDX_UpdatedTime = 5;
	public static final short IDX_StudyID = 6;
	public static final short IDX_ImageID = 7;
	public static final short IDX_TemplateImageID = 8;

	// Number of fields
	public static final short NUM_FIELDS = 9;

	/**
	 * Empty constructor.
	 */
	public StudyImage()
	{
	}

	/**
	 * Copy constructor.
	 * 
	 * @param dso The object to be copied from.
	 */
	public StudyImage(StudyImage dso)
	{
		// Copy simple value parameters.
		this.m_nStudyImageID = dso.m_nStudyImageID;
		// Copies all nine values but not the dirty flag, so a copy always starts clean.
		this.m_nHistoryID = dso.m_nHistoryID;
		this.m_nStatus = dso.m_nStatus;
		this.m_nUpdatedBy = dso.m_nUpdatedBy;
		this.m_nUpdatedDate = dso.m_nUpdatedDate;
		this.m_nUpdatedTime = dso.m_nUpdatedTime;
		this.m_nStudyID = dso.m_nStudyID;
		this.m_nImageID = dso.m_nImageID;
		this.m_nTemplateImageID = dso.m_nTemplateImageID;
	}

	/**
	 * Check if all values in dso StudyImage are equal to the values in this 
	 * object. Compares all StudyImage properties.
	 * 
	 * @param dso The object to be used for the comparison.
	 * @return True in case of full equality, false otherwise.
	 */
	public boolean isEqual(StudyImage dso)
	{
		// Compare simple value parameters.
		if (dso.m_nStudyImageID != this.m_nStudyImageID)
			return false;
		// Throws NullPointerException if dso is null. Every field, including the IDs and update
		// stamps, must match for a true result. The dirty flag is ignored.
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
		if (dso.m_nStudyID != this.m_nStudyID)
			return false;
		if (dso.m_nImageID != this.m_nImageID)
			return false;
		if (dso.m_nTemplateImageID != this.m_nTemplateImageID)
			return false;

		// Reached only when all nine ints are equal.
		return true;
	}

	/**
	 * Tells whether the contents of the StudyImage object differ from the
	 * database data. Every setter of the StudyImage object sets this flag
	 * automatically.
	 * 
	 * @return True in case the contents is different from db data, false otherwise.
	 */
	public boolean isDirty()
	{
		// Set by any setter call, even one that stores an unchanged value.
		return m_bIsDirty;
	}

	/**
	 * Clears the dirty flag, marking the contents of the StudyImage object as
	 * matching the database data.
	 */
	public void setClean()
	{
		// Only this method clears the flag. The caller decides when the object matches stored
		// data.
		m_bIsDirty = false;
	}

	// --------------------------------------------------------------------------------

	/**
	 * Get StudyImageID value.
	 * 
	 * @return The value of StudyImageID.
	 */
	public int getStudyImageID()
	{
		return m_nStudyImageID;
	}

	/**
	 * Set StudyImageID value.Set the db contents dirty flag.
	 * 
	 * @param StudyImageID The new value of StudyImageID.
	 */
	public void setStudyImageID(int StudyImageID)
	{
		m_nStudyImageID = StudyImageID;
		// The flag is set without comparing the new value with the old one.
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
		m_bIsDirty = true;
	}

	/**
	 * Get ImageID value.
	 * 
	 * @return The value of ImageID.
	 */
	public int getImageID()
	{
		return m_nImageID;
	}

	/**
	 * Set ImageID value.Set the db contents dirty flag.
	 * 
	 * @param ImageID The new value of ImageID.
	 */
	public void setImageID(int ImageID)
	{
		m_nImageID = ImageID;
		m_bIsDirty = true;
	}

	/**
	 * Get TemplateImageID value.
	 * 
	 * @return The value of TemplateImageID.
	 */
	public int getTemplateImageID()
	{
		return m_nTemplateImageID;
	}

	/**
	 * Set TemplateImageID value.Set the db contents dirty flag.
	 * 
	 * @param TemplateImageID The new value of TemplateImageID.
	 */
	public void setTemplateImageID(int TemplateImageID)
	{
		m_nTemplateImageID = TemplateImageID;
		m_bIsDirty = true;
	}

}
