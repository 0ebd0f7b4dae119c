package solmetra.typesg;

import java.io.Serializable;

/**
 *
 * Types class for viewing and handling group permission data
 * 
 */
public class GroupPermission implements Serializable
{
	/**
	 * Only setters raise this flag; a copy constructed from a dirty object starts clean.
	 */
	private boolean m_bIsDirty = false;

	/**
	 * The unique instance ID for each group permission
	 */
	protected int m_nPermissionID;
	/**
	 * The history ID for group permission
	 */
	protected int m_nHistoryID;

	/**
	 * The user ID that group permission was last updated by
	 */
	protected int m_nUpdatedBy;

	/**
	 * The date that group permission was last updated
	 */
	protected int m_nUpdatedDate;

	/**
	 * The time that group permission was last updated
	 */
	protected int m_nUpdatedTime;

	/**
	 * The status of group permission
	 */
	protected int m_nStatus = 1;

	/**
	 * The ID of the group to have a group permission
	 */
	protected int m_nGroupID;

	/**
	 * A permission code that indicates what permission has been selected by the group
	 */
	protected int m_nPermissionCode;

	/**
	 * Positions 0 to 7 in declaration order; NUM_FIELDS must stay one more than the highest index.
	 */
	public static final short IDX_PermissionID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_UpdatedBy = 2;
	public static final short IDX_UpdatedDate = 3;
	public static final short IDX_UpdatedTime = 4;
	public static final short IDX_Status = 5;
	public static final short IDX_GroupID = 6;
	public static final short IDX_PermissionCode = 7;
	public static final short NUM_FIELDS = 8;

	/**
	 * Standard Constructor
	 */
	public GroupPermission()
	{
	}

	/**
	 * Copy Constructor
	 * 
	 * @param in_cOriginal the object to copy
	 */
	public GroupPermission(GroupPermission in_cOriginal)
	{
		// All fields are primitives, so the copy is complete apart from the dirty flag.
		m_nPermissionID = in_cOriginal.m_nPermissionID;
		m_nHistoryID = in_cOriginal.m_nHistoryID;
		m_nUpdatedBy = in_cOriginal.m_nUpdatedBy;
		m_nUpdatedDate = in_cOriginal.m_nUpdatedDate;
		m_nUpdatedTime = in_cOriginal.m_nUpdatedTime;
		m_nStatus = in_cOriginal.m_nStatus;
		m_nGroupID = in_cOriginal.m_nGroupID;
		m_nPermissionCode = in_cOriginal.m_nPermissionCode;
	}

	/**
	 * Compares one object to this object and returns true if equal
	 * 
	 * @param in_cOther the object to compare
	 * 
	 * @return True if equal, False otherwise
	 */
	public boolean isEqual(GroupPermission in_cOther)
	{
		// Audit fields take part in equality, so two records with the same group and permission
		// code differ when their update stamps differ. A null argument throws
		// NullPointerException.
		if ( in_cOther.m_nPermissionID != m_nPermissionID )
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
		if ( in_cOther.m_nGroupID != m_nGroupID )
			return false;
		if ( in_cOther.m_nPermissionCode != m_nPermissionCode )
			return false;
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
		// Resets the flag unconditionally; the next setter call raises it again.
		m_bIsDirty = false;
		return;
	}

	/**
	 * @return the PermissionID being accessed
	 */
	public int getPermissionID()
	{
		return m_nPermissionID;
	}

	/**
	 * @param in_nPermissionID the PermissionID to set this field to
	 */
	public void setPermissionID(int in_nPermissionID)
	{
		m_nPermissionID = in_nPermissionID;
		m_bIsDirty = true;
		return;
	}

	/**
	 * @return the HistoryID being accessed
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
	 * @return the GroupID being accessed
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
		m_bIsDirty = true;
		return;
	}

	/**
	 * @return the PermissionCode being accessed
	 */
	public int getPermissionCode()
	{
		return m_nPermissionCode;
	}

	/**
	 * @param in_nPermissionCode the PermissionCode to set this field to
	 */
	public void setPermissionCode(int in_nPermissionCode)
	{
		// The code is stored as given with no range check; any change, even to the same value,
		// marks the object dirty.
		m_nPermissionCode = in_nPermissionCode;
		m_bIsDirty = true;
		return;
	}

}
