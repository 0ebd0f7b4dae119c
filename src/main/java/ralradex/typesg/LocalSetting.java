/*
 * Holds one setting record tied to a client id, laid out like GlobalSetting but with ClientWsID
 * added as the third field. Adding it shifts each later index up by one. The value is offered
 * three ways, as an int, a double and a string, under an integer key. Setters assign a field and
 * raise a private dirty flag, and setClean and the constructors lower it. The copy constructor and
 * isEqual cover the eleven fields in the order the IDX constants list them.
 */
package ralradex.typesg;

import java.io.Serializable;

//==================================================================================================
// Description        : LocalSetting
//==================================================================================================

public class LocalSetting implements Serializable
{
//=======================================================================================
// STRING LENGTHS
//=======================================================================================

	public static final short LEN_StringValue = 260;

//=======================================================================================
// FIELD INDEXES
//=======================================================================================

	public static final short IDX_SettingID = 0;
	public static final short IDX_HistoryID = 1;
	/**
	 * ClientWsID sits at 2, so Status through StringValue each sit one higher than in
	 * GlobalSetting (StringValue is 10 here, 9 there). Code that moves fields by index must use
	 * the constants of the right class. NUM_FIELDS is 10 + 1 = 11.
	 */
	public static final short IDX_ClientWsID = 2;
	public static final short IDX_Status = 3;
	public static final short IDX_UpdatedBy = 4;
	public static final short IDX_UpdatedDate = 5;
	public static final short IDX_UpdatedTime = 6;
	public static final short IDX_SKey = 7;
	public static final short IDX_IntValue = 8;
	public static final short IDX_DoubleValue = 9;
	public static final short IDX_StringValue = 10;
	public static final short NUM_FIELDS = 11;

//=======================================================================================
// FIELDS
//=======================================================================================

	protected int m_nSettingID;
	protected int m_nHistoryID;
	/**
	 * Protected fields can be assigned by subclasses without going through the setters, in which
	 * case isDirty stays false.
	 */
	protected int m_nClientWsID;
	protected int m_nStatus;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nSKey;
	protected int m_nIntValue;
	protected double m_dDoubleValue;
	/**
	 * LEN_StringValue (260) is declared for this field, but no code here enforces it.
	 */
	protected String m_strStringValue;

//=======================================================================================
// ATTRIBUTES
//=======================================================================================

	private boolean m_bIsDirty;

//=======================================================================================
// INITIALIZATION
//=======================================================================================

	public LocalSetting()
 {
		// Starts clean, so a record built field by field through setters becomes dirty, while a
		// default-constructed one does not.
		m_bIsDirty = false;
		// Status defaults to 1. Every other numeric field starts at 0, including ClientWsID, and
		// the string starts at null.
		m_nStatus = 1;
	}
//*******************************************************************************

	public LocalSetting(LocalSetting objLocalSetting)
 {
		// The source's dirty state is not carried over, so the copy is always clean.
		m_bIsDirty = false;
		m_nSettingID = objLocalSetting.m_nSettingID;
		m_nHistoryID = objLocalSetting.m_nHistoryID;
		m_nClientWsID = objLocalSetting.m_nClientWsID;
		m_nStatus = objLocalSetting.m_nStatus;
		m_nUpdatedBy = objLocalSetting.m_nUpdatedBy;
		m_nUpdatedDate = objLocalSetting.m_nUpdatedDate;
		m_nUpdatedTime = objLocalSetting.m_nUpdatedTime;
		m_nSKey = objLocalSetting.m_nSKey;
		m_nIntValue = objLocalSetting.m_nIntValue;
		m_dDoubleValue = objLocalSetting.m_dDoubleValue;
		// A non-null string becomes a separate String object with equal text, and null stays null.
		if (objLocalSetting.m_strStringValue != null) m_strStringValue = new String(objLocalSetting.m_strStringValue); else m_strStringValue = null;
	}
//*******************************************************************************

	public boolean isEqual(LocalSetting objLocalSetting)
 {
		// Returns false at the first differing field, in index order, and ignores the dirty flag.
		// Calling with null throws NullPointerException on this first read.
		if (objLocalSetting.m_nSettingID != m_nSettingID) return false;
		if (objLocalSetting.m_nHistoryID != m_nHistoryID) return false;
		if (objLocalSetting.m_nClientWsID != m_nClientWsID) return false;
		if (objLocalSetting.m_nStatus != m_nStatus) return false;
		if (objLocalSetting.m_nUpdatedBy != m_nUpdatedBy) return false;
		if (objLocalSetting.m_nUpdatedDate != m_nUpdatedDate) return false;
		if (objLocalSetting.m_nUpdatedTime != m_nUpdatedTime) return false;
		if (objLocalSetting.m_nSKey != m_nSKey) return false;
		if (objLocalSetting.m_nIntValue != m_nIntValue) return false;
		// != on doubles treats 0.0 and -0.0 as equal, but NaN is unequal to itself, so a record
		// holding NaN never equals its own copy.
		if (objLocalSetting.m_dDoubleValue != m_dDoubleValue) return false;
		// Catches the case where only one side is null. If both are null, the next line is skipped
		// and the records can still match.
		if (objLocalSetting.m_strStringValue != null && m_strStringValue == null || objLocalSetting.m_strStringValue == null && m_strStringValue != null) return false;
		// The comparison is case-sensitive, so strings differing only in letter case fail here.
		if (objLocalSetting.m_strStringValue != null) if (objLocalSetting.m_strStringValue.equals(m_strStringValue) == false) return false;
		return true;
	}

//=======================================================================================
// DIRTY ACCESSORS
//=======================================================================================

	public boolean isDirty()
 {
		// True after any setter since construction or the last setClean, including one that
		// rewrote the same value.
		return m_bIsDirty;
	}
//*******************************************************************************

	public void setClean()
 {
		// Does not revert or otherwise alter any field.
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

	public int getClientWsID()
 {
		return m_nClientWsID;
	}
//*******************************************************************************

	public void setClientWsID(int nClientWsID)
 {
		m_nClientWsID = nClientWsID;
		// Like every setter here, it does no range check and no old-value comparison before
		// marking the object dirty.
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
		// The reference is stored as given, with no copy and no length check.
		m_strStringValue = strStringValue;
		m_bIsDirty = true;
	}
//*******************************************************************************

} // LocalSetting
