package solmetra.typesg;

import java.io.Serializable;

/**
 * Types class for viewing and handling group attribute data
 * 
 */
public class GroupAttrib implements Serializable
{

	/**
	 * Set only by setters and cleared only by setClean; copying an object does not carry the flag
	 * over.
	 */
	private boolean m_bIsDirty = false;

	/**
	 * Unique instance ID for each group attribute
	 */
	protected int m_nAttribID;

	/**
	 * The history ID for group attribute
	 */
	protected int m_nHistoryID;

	/**
	 * Group ID that group attribute belongs to
	 */
	protected int m_nGroupID;

	/**
	 * The status of group attribute
	 */
	protected int m_nStatus = 1;

	/**
	 * User ID the group attribute was last updated by
	 */
	protected int m_nUpdatedBy;

	/**
	 * Date the group attribute was last updated
	 */
	protected int m_nUpdatedDate;

	/**
	 * Time the group attribute was last updated
	 */
	protected int m_nUpdatedTime;

	/**
	 * The type of attribute
	 */
	protected int m_nAttribType;

	/**
	 * For integer types, the integer value of the attribute
	 */
	protected int m_nIntValue;

	/**
	 * For string-based types, the string value of the attribute
	 */
	protected String m_strStringValue;
	/**
	 * Declared limit of 260 for the string value; setStringValue does not truncate or reject
	 * longer input.
	 */
	public static final short LEN_StringValue = 260;

	/**
	 * For double-based types, the double value of the attribute
	 */
	protected double m_dDoubleValue;

	/**
	 * Field positions in declaration order, 0 to 10; NUM_FIELDS is 11 and must match the highest
	 * index plus one.
	 */
	public static final short IDX_AttribID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_GroupID = 2;
	public static final short IDX_Status = 3;
	public static final short IDX_UpdatedBy = 4;
	public static final short IDX_UpdatedDate = 5;
	public static final short IDX_UpdatedTime = 6;
	public static final short IDX_AttribType = 7;
	public static final short IDX_IntValue = 8;
	public static final short IDX_StringValue = 9;
	public static final short IDX_DoubleValue = 10;
	public static final short NUM_FIELDS = 11;

	/**
	 * Standard Constructor
	 */
	public GroupAttrib()
	{
	}

	/**
	 * Copy Constructor
	 * 
	 * @param in_cOriginal The object to be copied
	 */
	public GroupAttrib(GroupAttrib in_cOriginal)
	{
		m_nAttribID = in_cOriginal.m_nAttribID;
		m_nHistoryID = in_cOriginal.m_nHistoryID;
		m_nGroupID = in_cOriginal.m_nGroupID;
		m_nStatus = in_cOriginal.m_nStatus;
		m_nUpdatedBy = in_cOriginal.m_nUpdatedBy;
		m_nUpdatedDate = in_cOriginal.m_nUpdatedDate;
		m_nUpdatedTime = in_cOriginal.m_nUpdatedTime;
		m_nAttribType = in_cOriginal.m_nAttribType;
		m_nIntValue = in_cOriginal.m_nIntValue;
		// A null string value stays null in the copy, keeping null and empty distinct for isEqual.
		if ( in_cOriginal.m_strStringValue != null )
			m_strStringValue = new String(in_cOriginal.m_strStringValue);
		// The double value is copied as well, whatever the attribute type.
		m_dDoubleValue = in_cOriginal.m_dDoubleValue;
	}

	/**
	 * Compares one object to this object and returns true if equal
	 * 
	 * @param in_cOther The object to compare with
	 * 
	 * @return True if equal, False otherwise
	 */
	public boolean isEqual(GroupAttrib in_cOther)
	{
		// Every value field is compared regardless of the attribute type, so unused int, string or
		// double slots must also match. A null argument throws NullPointerException.
		if ( in_cOther.m_nAttribID != m_nAttribID )
			return false;
		if ( in_cOther.m_nHistoryID != m_nHistoryID )
			return false;
		if ( in_cOther.m_nGroupID != m_nGroupID )
			return false;
		if ( in_cOther.m_nStatus != m_nStatus )
			return false;
		if ( in_cOther.m_nUpdatedBy != m_nUpdatedBy )
			return false;
		if ( in_cOther.m_nUpdatedDate != m_nUpdatedDate )
			return false;
		if ( in_cOther.m_nUpdatedTime != m_nUpdatedTime )
			return false;
		if ( in_cOther.m_nAttribType != m_nAttribType )
			return false;
		if ( in_cOther.m_nIntValue != m_nIntValue )
			return false;
		// Exactly one side null means unequal; both null counts as equal.
		if ( ((in_cOther.m_strStringValue != null) && (m_strStringValue == null))
				|| ((in_cOther.m_strStringValue == null) && (m_strStringValue != null)) )
			return false;
		if ( in_cOther.m_strStringValue != null )
		{
			if ( !in_cOther.m_strStringValue.equals(m_strStringValue) )
				return false;
		}
		// Uses primitive !=, so NaN is never equal to itself and 0.0 equals -0.0; an attribute
		// holding NaN makes isEqual false even against its own copy.
		if ( in_cOther.m_dDoubleValue != m_dDoubleValue )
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
		m_bIsDirty = false;
		return;
	}

	/**
	 * @return the AttribID being accessed
	 */
	public int getAttribID()
	{
		return m_nAttribID;
	}

	/**
	 * @param in_nAttribID the AttribID to set this field to
	 */
	public void setAttribID(int in_nAttribID)
	{
		m_nAttribID = in_nAttribID;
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
	 * @return the AttribType being accessed
	 */
	public int getAttribType()
	{
		return m_nAttribType;
	}

	/**
	 * @param in_nAttribType the AttribType to set this field to
	 */
	public void setAttribType(int in_nAttribType)
	{
		// The type is stored without checking it against which value field is populated.
		m_nAttribType = in_nAttribType;
		m_bIsDirty = true;
		return;
	}

	/**
	 * @return the IntValue being accessed
	 */
	public int getIntValue()
	{
		return m_nIntValue;
	}

	/**
	 * @param in_nIntValue the IntValue to set this field to
	 */
	public void setIntValue(int in_nIntValue)
	{
		m_nIntValue = in_nIntValue;
		m_bIsDirty = true;
		return;
	}

	/**
	 * @return the StringValue being accessed
	 */
	public String getStringValue()
	{
		return m_strStringValue;
	}

	/**
	 * @param in_strStringValue the StringValue to set this field to
	 */
	public void setStringValue(String in_strStringValue)
	{
		m_strStringValue = in_strStringValue;
		m_bIsDirty = true;
		return;
	}

	/**
	 * @return the DoubleValue being accessed
	 */
	public double getDoubleValue()
	{
		return m_dDoubleValue;
	}

	/**
	 * @param in_dDoubleValue the DoubleValue to set this field to
	 */
	public void setDoubleValue(double in_dDoubleValue)
	{
		m_dDoubleValue = in_dDoubleValue;
		m_bIsDirty = true;
		return;
	}

}
