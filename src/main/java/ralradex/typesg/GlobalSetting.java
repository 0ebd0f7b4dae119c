/*
 * Holds one setting record as ten plain fields: four bookkeeping integers, an integer key, and a
 * value offered as an int, a double and a string. Each setter stores its argument and raises a
 * private dirty flag, which only setClean and the two constructors lower, so a caller can edit the
 * record, test isDirty, act on the change and then call setClean. The IDX constants number the
 * fields in declaration order and NUM_FIELDS gives their count. The copy constructor and isEqual
 * walk the same fields in that same order. The flag is a plain private instance field, so default
 * Java serialization carries it along with the data.
 */
package ralradex.typesg;

import java.io.Serializable;

//==================================================================================================
// Description        : GlobalSetting
//==================================================================================================

public class GlobalSetting implements Serializable
{
//=======================================================================================
// STRING LENGTHS
//=======================================================================================

	public static final short LEN_StringValue = 260;

//=======================================================================================
// FIELD INDEXES
//=======================================================================================

	public static final short IDX_SettingID = 0;
	/**
	 * Indexes follow declaration order, starting with IDX_SettingID at 0, so the last index plus
	 * one equals NUM_FIELDS (9 + 1 = 10). Inserting a field means renumbering every index after it
	 * and raising NUM_FIELDS.
	 */
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_UpdatedBy = 3;
	public static final short IDX_UpdatedDate = 4;
	public static final short IDX_UpdatedTime = 5;
	public static final short IDX_SKey = 6;
	public static final short IDX_IntValue = 7;
	public static final short IDX_DoubleValue = 8;
	public static final short IDX_StringValue = 9;
	public static final short NUM_FIELDS = 10;

//=======================================================================================
// FIELDS
//=======================================================================================

	protected int m_nSettingID;
	/**
	 * Fields are protected, so a subclass that assigns them directly bypasses the setters and
	 * leaves the dirty flag unchanged.
	 */
	protected int m_nHistoryID;
	protected int m_nStatus;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nSKey;
	protected int m_nIntValue;
	protected double m_dDoubleValue;
	/**
	 * LEN_StringValue (260) is not enforced anywhere in this class, so this field can hold a
	 * longer string, or null.
	 */
	protected String m_strStringValue;

//=======================================================================================
// ATTRIBUTES
//=======================================================================================

	private boolean m_bIsDirty;

//=======================================================================================
// INITIALIZATION
//=======================================================================================

	public GlobalSetting()
 {
		// A new object starts clean although it has never been stored, so isDirty alone cannot
		// tell a fresh record from an unchanged loaded one.
		m_bIsDirty = false;
		// Status defaults to 1, while the other numbers keep Java's zero defaults and the string
		// stays null.
		m_nStatus = 1;
	}
//*******************************************************************************

	public GlobalSetting(GlobalSetting objGlobalSetting)
 {
		// The copy starts clean whatever the source's flag, because the source's flag is never
		// read.
		m_bIsDirty = false;
		// Passing null as the source throws NullPointerException on this first field read.
		m_nSettingID = objGlobalSetting.m_nSettingID;
		m_nHistoryID = objGlobalSetting.m_nHistoryID;
		m_nStatus = objGlobalSetting.m_nStatus;
		m_nUpdatedBy = objGlobalSetting.m_nUpdatedBy;
		m_nUpdatedDate = objGlobalSetting.m_nUpdatedDate;
		m_nUpdatedTime = objGlobalSetting.m_nUpdatedTime;
		m_nSKey = objGlobalSetting.m_nSKey;
		m_nIntValue = objGlobalSetting.m_nIntValue;
		m_dDoubleValue = objGlobalSetting.m_dDoubleValue;
		// new String gives a separate String object holding the same text, and a null source value
		// stays null rather than becoming an empty string.
		if (objGlobalSetting.m_strStringValue != null) m_strStringValue = new String(objGlobalSetting.m_strStringValue); else m_strStringValue = null;
	}
//*******************************************************************************

	public boolean isEqual(GlobalSetting objGlobalSetting)
 {
		// Returns false at the first mismatching field. The dirty flag is not compared, so a clean
		// and a dirty object with the same values count as equal. A null argument throws
		// NullPointerException here.
		if (objGlobalSetting.m_nSettingID != m_nSettingID) return false;
		if (objGlobalSetting.m_nHistoryID != m_nHistoryID) return false;
		if (objGlobalSetting.m_nStatus != m_nStatus) return false;
		if (objGlobalSetting.m_nUpdatedBy != m_nUpdatedBy) return false;
		if (objGlobalSetting.m_nUpdatedDate != m_nUpdatedDate) return false;
		if (objGlobalSetting.m_nUpdatedTime != m_nUpdatedTime) return false;
		if (objGlobalSetting.m_nSKey != m_nSKey) return false;
		if (objGlobalSetting.m_nIntValue != m_nIntValue) return false;
		// Primitive != treats 0.0 and -0.0 as equal, while a NaN in either object makes this
		// return false even against an exact copy.
		if (objGlobalSetting.m_dDoubleValue != m_dDoubleValue) return false;
		// Returns false when exactly one side is null. Past this line the two strings are either
		// both null or both non-null.
		if (objGlobalSetting.m_strStringValue != null && m_strStringValue == null || objGlobalSetting.m_strStringValue == null && m_strStringValue != null) return false;
		// Runs equals only when both strings are non-null, and both null counts as a match. The
		// comparison is case-sensitive.
		if (objGlobalSetting.m_strStringValue != null) if (objGlobalSetting.m_strStringValue.equals(m_strStringValue) == false) return false;
		return true;
	}

//=======================================================================================
// DIRTY ACCESSORS
//=======================================================================================

	public boolean isDirty()
 {
		// True after any setter call since construction or the last setClean, even if the value
		// written equalled the old one.
		return m_bIsDirty;
	}
//*******************************************************************************

	public void setClean()
 {
		// Clears only the flag and leaves every field value as it is.
		m_bIsDirty = false;
	}

//=======================================================================================
// getXXX / setXXX
//=======================================================================================

	public int getSettingID()
 {
		return m_nSettingID;
	}
//*******************************************************************************

	public void setSettingID(int nSettingID)
 {
		m_nSettingID = nSettingID;
		// Marks the object dirty without comparing against the old value. Each setter below
		// follows the same two-step pattern.
		m_bIsDirty = true;
	}
//*******************************************************************************

	public int getHistoryID()
 {
		return m_nHistoryID;
	}
//*******************************************************************************

	public void setHistoryID(int nHistoryID)
 {
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public int getStatus()
 {
		return m_nStatus;
	}
//*******************************************************************************

	public void setStatus(int nStatus)
 {
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public int getUpdatedBy()
 {
		return m_nUpdatedBy;
	}
//*******************************************************************************

	public void setUpdatedBy(int nUpdatedBy)
 {
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public int getUpdatedDate()
 {
		return m_nUpdatedDate;
	}
//*******************************************************************************

	public void setUpdatedDate(int nUpdatedDate)
 {
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public int getUpdatedTime()
 {
		return m_nUpdatedTime;
	}
//*******************************************************************************

	public void setUpdatedTime(int nUpdatedTime)
 {
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public int getSKey()
 {
		return m_nSKey;
	}
//*******************************************************************************

	public void setSKey(int nSKey)
 {
		m_nSKey = nSKey;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public int getIntValue()
 {
		return m_nIntValue;
	}
//*******************************************************************************

	public void setIntValue(int nIntValue)
 {
		m_nIntValue = nIntValue;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public double getDoubleValue()
 {
		return m_dDoubleValue;
	}
//*******************************************************************************

	public void setDoubleValue(double dDoubleValue)
 {
		m_dDoubleValue = dDoubleValue;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public String getStringValue()
 {
		return m_strStringValue;
	}
//*******************************************************************************

	public void setStringValue(String strStringValue)
 {
		m_strStringValue = strStringValue;
		// Keeps the caller's reference as given, with no copy and no check against
		// LEN_StringValue.
		m_bIsDirty = true;
	}
//*******************************************************************************

} // GlobalSetting
