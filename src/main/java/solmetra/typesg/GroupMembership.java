package solmetra.typesg;

import java.io.Serializable;

/**
 * Types class for viewing and handling group membership data
 * 
 */
public class GroupMembership implements Serializable
{
	/**
	 * Only setters raise this flag; both constructors leave it false.
	 */
	private boolean m_bIsDirty = false;

	/**
	 * The unique instance ID for each group membership
	 */
	protected int m_nMembershipID;
	/**
	 * The history ID for group membership
	 */
	protected int m_nHistoryID;

	/**
	 * The user ID that group membership was last updated by
	 */
	protected int m_nUpdatedBy;

	/**
	 * The date that group membership was last updated
	 */
	protected int m_nUpdatedDate;

	/**
	 * The time that group membership was last updated
	 */
	protected int m_nUpdatedTime;

	/**
	 * The status of group membership
	 */
	protected int m_nStatus = 1;

	/**
	 * The ID of the user in a group
	 */
	protected int m_nUserID;

	/**
	 * The ID of the group that have a user member
	 */
	protected int m_nGroupID;

	/**
	 * Positions 0 to 7 in declaration order; NUM_FIELDS equals the count, 8.
	 */
	public static final short IDX_MembershipID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_UpdatedBy = 2;
	public static final short IDX_UpdatedDate = 3;
	public static final short IDX_UpdatedTime = 4;
	public static final short IDX_Status = 5;
	public static final short IDX_UserID = 6;
	public static final short IDX_GroupID = 7;
	public static final short NUM_FIELDS = 8;

	/**
	 * Standard Constructor
	 */
	public GroupMembership()
	{
	}

	/**
	 * Copy Constructor
	 * 
	 * @param in_cOriginal The object to be copied
	 */
	public GroupMembership(GroupMembership in_cOriginal)
	{
		// All fields are primitives, so this is a complete copy; the dirty flag is not copied.
		m_nMembershipID = in_cOriginal.m_nMembershipID;
		m_nHistoryID = in_cOriginal.m_nHistoryID;
		m_nUpdatedBy = in_cOriginal.m_nUpdatedBy;
		m_nUpdatedDate = in_cOriginal.m_nUpdatedDate;
		m_nUpdatedTime = in_cOriginal.m_nUpdatedTime;
		m_nStatus = in_cOriginal.m_nStatus;
		m_nUserID = in_cOriginal.m_nUserID;
		m_nGroupID = in_cOriginal.m_nGroupID;
	}

	/**
	 * Compares one object to this object and returns true if equal
	 * 
	 * @param in_cOther The object to compare with
	 *
	 * @return True if equal, False otherwise
	 */
	public boolean isEqual(GroupMembership in_cOther)
	{
		// Compares IDs and audit stamps alike, so the same user in the same group at a different
		// history ID is not equal. A null argument throws NullPointerException.
		if ( in_cOther.m_nMembershipID != m_nMembershipID )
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
		if ( in_cOther.m_nUserID != m_nUserID )
			return false;
		if ( in_cOther.m_nGroupID != m_nGroupID )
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
		// Call after persisting; the flag stays false until the next setter call.
		m_bIsDirty = false;
		return;
	}

	/**
	 * @return the MembershipID being accessed
	 */
	public int getMembershipID()
	{
		return m_nMembershipID;
	}

	/**
	 * @param in_nMembershipID the MembershipID to set this field to
	 */
	public void setMembershipID(int in_nMembershipID)
	{
		m_nMembershipID = in_nMembershipID;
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
	 * @return the UserID being accessed
	 */
	public int getUserID()
	{
		return m_nUserID;
	}

	/**
	 * @param in_nUserID the UserID to set this field to
	 */
	public void setUserID(int in_nUserID)
	{
		m_nUserID = in_nUserID;
		// Marked dirty even when the same user ID is set again.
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

}
