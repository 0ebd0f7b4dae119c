package solmetra.typesg;

import java.io.Serializable;

/**
 * Types class for viewing and handling group data
 * 
 */
public class Group implements Serializable
{
	/**
	 * Only the setters set this flag; the constructors, including the copy constructor, leave it
	 * false, so a fresh copy reports clean even if the original was dirty.
	 */
	private boolean m_bIsDirty = false;

	/**
	 * The unique instance ID for each group
	 */
	protected int m_nGroupID;
	/**
	 * The history ID for group
	 */
	protected int m_nHistoryID;

	/**
	 * The user ID that group was last updated by
	 */
	protected int m_nUpdatedBy;

	/**
	 * The date that group was last updated
	 */
	protected int m_nUpdatedDate;

	/**
	 * The time that group was last updated
	 */
	protected int m_nUpdatedTime;

	/**
	 * The status of group
	 */
	protected int m_nStatus = 1;

	/**
	 * Name of group
	 */
	protected String m_strGroupName;
	/**
	 * Declared limit for the name; the setter does not enforce it, so longer strings are stored as
	 * given.
	 */
	public static final short LEN_GroupName = 100;

	/**
	 * Description of group
	 */
	protected String m_strDescription;
	public static final short LEN_Description = 100;

	/**
	 * Field positions from 0 to NUM_FIELDS - 1; they follow declaration order, and NUM_FIELDS must
	 * grow with any new index.
	 */
	public static final short IDX_GroupID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_UpdatedBy = 2;
	public static final short IDX_UpdatedDate = 3;
	public static final short IDX_UpdatedTime = 4;
	public static final short IDX_Status = 5;
	public static final short IDX_GroupName = 6;
	public static final short IDX_Description = 7;
	public static final short NUM_FIELDS = 8;

	/**
	 * Standard Constructor
	 */
	public Group()
	{
	}

	/**
	 * Copy Constructor
	 * 
	 * @param in_cOriginal The object to be copied
	 */
	public Group(Group in_cOriginal)
	{
		m_nGroupID = in_cOriginal.m_nGroupID;
		m_nHistoryID = in_cOriginal.m_nHistoryID;
		m_nUpdatedBy = in_cOriginal.m_nUpdatedBy;
		m_nUpdatedDate = in_cOriginal.m_nUpdatedDate;
		m_nUpdatedTime = in_cOriginal.m_nUpdatedTime;
		m_nStatus = in_cOriginal.m_nStatus;
		// Null names stay null in the copy rather than becoming empty strings, so isEqual still
		// matches the original.
		if ( in_cOriginal.m_strGroupName != null )
			m_strGroupName = new String(in_cOriginal.m_strGroupName);
		if ( in_cOriginal.m_strDescription != null )
			m_strDescription = new String(in_cOriginal.m_strDescription);
	}

	/**
	 * Compares one object to this object and returns true if equal
	 * 
	 * @param in_cOther The object to compare with
	 * 
	 * @return True if equal, False otherwise
	 */
	public boolean isEqual(Group in_cOther)
	{
		// Every field is compared, including history and update stamps, so two rows for the same
		// group at different revisions are unequal. A null argument throws NullPointerException.
		if ( in_cOther.m_nGroupID != m_nGroupID )
			return false;
		if ( in_cOther.m_nHistoryID != m_nHistoryID )
			return false;
		if ( in_cOther.m_nUpdatedBy != m_nUpdatedBy )
			return false;
		if ( in_cOther.m_nUpdatedDate != m_nUpdatedDate )
			return false;
		if ( in_cOther.m_nUpdatedTime != m_nUpdatedTime )
			return false;
		if ( in_cOther.m_nStatus != m_nStatus )
			return false;
		// Exactly one side null means unequal; both null falls through and counts as equal for
		// this field.
		if ( ((in_cOther.m_strGroupName != null) && (m_strGroupName == null))
				|| ((in_cOther.m_strGroupName == null) && (m_strGroupName != null)) )
			return false;
		if ( in_cOther.m_strGroupName != null )
		{
			// String contents are compared, so two distinct copies of the same name are equal.
			if ( !in_cOther.m_strGroupName.equals(m_strGroupName) )
				return false;
		}
		if ( ((in_cOther.m_strDescription != null) && (m_strDescription == null))
				|| ((in_cOther.m_strDescription == null) && (m_strDescription != null)) )
			return false;
		if ( in_cOther.m_strDescription != null )
		{
			if ( !in_cOther.m_strDescription.equals(m_strDescription) )
				return false;
		}
		return true;
	}

	/**
	 * @return True if the Object has been modified since the last time loaded
	 */
	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	/**
	 * @return nothing but should be called after saving object by the DAL
	 */
	public void setClean()
	{
		// Clears the flag without checking whether anything was saved; after this call, isDirty
		// stays false until the next setter call.
		m_bIsDirty = false;
		return;
	}

	/**
	 * @return the Group ID being accessed
	 */
	public int getGroupID()
	{
		return m_nGroupID;
	}

	/**
	 * @param in_nGroupID the GroupID to set this field to
	 */
	public void setGroupID(int in_nGroupID)
	{
		m_nGroupID = in_nGroupID;
		// Any assignment marks the object dirty, even one that writes the value already held.
		m_bIsDirty = true;
		return;
	}

	/**
	 * @return the History ID being accessed
	 */
	public int getHistoryID()
	{
		return m_nHistoryID;
	}

	/**
	 * @param in_nHistoryID the HistoryID to set this field to
	 */
	public void setHistoryID(int in_nHistoryID)
	{
		m_nHistoryID = in_nHistoryID;
		m_bIsDirty = true;
		return;
	}

	/**
	 * @return the UpdatedBy being accessed
	 */
	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	/**
	 * @param in_nUpdatedBy the UpdatedBy to set this field to
	 */
	public void setUpdatedBy(int in_nUpdatedBy)
	{
		m_nUpdatedBy = in_nUpdatedBy;
		m_bIsDirty = true;
		return;
	}

	/**
	 * @return the UpdatedDate being accessed
	 */
	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	/**
	 * @param in_nUpdatedDate the UpdatedDate to set this field to
	 */
	public void setUpdatedDate(int in_nUpdatedDate)
	{
		m_nUpdatedDate = in_nUpdatedDate;
		m_bIsDirty = true;
		return;
	}

	/**
	 * @return the UpdatedTime being accessed
	 */
	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	/**
	 * @param in_nUpdatedTime the UpdatedTime to set this field to
	 */
	public void setUpdatedTime(int in_nUpdatedTime)
	{
		m_nUpdatedTime = in_nUpdatedTime;
		m_bIsDirty = true;
		return;
	}

	/**
	 * @return the Status being accessed
	 */
	public int getStatus()
	{
		return m_nStatus;
	}

	/**
	 * @param in_nStatus the Status to set this field to
	 */
	public void setStatus(int in_nStatus)
	{
		m_nStatus = in_nStatus;
		m_bIsDirty = true;
		return;
	}

	/**
	 * @return the GroupName being accessed
	 */
	public String getGroupName()
	{
		return m_strGroupName;
	}

	/**
	 * @param in_strGroupName the GroupName to set this field to
	 */
	public void setGroupName(String in_strGroupName)
	{
		m_strGroupName = in_strGroupName;
		m_bIsDirty = true;
		return;
	}

	/**
	 * @return the Description being accessed
	 */
	public String getDescription()
	{
		return m_strDescription;
	}

	/**
	 * @param in_strDescription the Description to set this field to
	 */
	public void setDescription(String in_strDescription)
	{
		m_strDescription = in_strDescription;
		m_bIsDirty = true;
		return;
	}

}
