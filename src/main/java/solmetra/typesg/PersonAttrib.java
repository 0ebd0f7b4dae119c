/*
 * Holds one attribute record for a person as plain fields, with a dirty flag that every setter
 * raises and only setClean lowers. A caller can therefore tell whether any value changed since it
 * last marked the object clean. The IDX constants number the fields from 0 to NUM_FIELDS minus 1
 * in member order, and isEqual compares the fields in that same order. A copy made with the copy
 * constructor starts clean, whatever the source's flag.
 */
package solmetra.typesg;

import java.io.Serializable;

public class PersonAttrib implements Serializable {
	
	private boolean m_bIsDirty = false; // Ist auf true, wenn mindestens ein Feld innerhalb dieses Objekts geändert wurde

	// --------------------- Konstanten

	public static final short LEN_StringValue   = 260; // TEXT

	// --------------------- Konstanten

	public static final short IDX_AttribID     =  0;
	public static final short IDX_HistoryID    =  1;
	public static final short IDX_PersonID     =  2; // INT
	public static final short IDX_Status       =  3; // INT Default 1
	public static final short IDX_UpdatedBy    =  4;
	public static final short IDX_UpdatedDate  =  5; // INT
	public static final short IDX_UpdatedTime  =  6; // INT
	public static final short IDX_AttribType   =  7; // INT
	public static final short IDX_IntValue     =  8; // INT
	public static final short IDX_StringValue  =  9; // TEXT

	/**
	 * Count of IDX positions: the highest index, IDX_StringValue = 9, plus one gives 10, so adding
	 * a field means adding an index and raising this count together.
	 */
	public static final short NUM_FIELDS       = 10;

	// --------------------- Member

	protected int    m_nAttribID;
	protected int    m_nHistoryID;
	protected int    m_nPersonID;
	protected int    m_nStatus;
	protected int    m_nUpdatedBy;
	protected int    m_nUpdatedDate;
	protected int    m_nUpdatedTime;
	protected int    m_nAttribType;
	protected int    m_nIntValue;
	protected String m_strStringValue;

	public PersonAttrib() {
		// Status starts at 1 while every other int stays 0 and the string stays null; assigning
		// the field directly rather than calling setStatus leaves a fresh object clean.
		this.m_nStatus = 1;
	}
	
	/**
	 * Copies every data value but not the dirty flag, so the new object reports isDirty() false
	 * even if obj was changed; a null obj throws NullPointerException on the first read.
	 */
	public PersonAttrib(PersonAttrib obj)
	{
		this.m_nAttribID = obj.m_nAttribID;
		this.m_nHistoryID = obj.m_nHistoryID;
		this.m_nPersonID = obj.m_nPersonID;
		this.m_nStatus = obj.m_nStatus;
		this.m_nUpdatedBy = obj.m_nUpdatedBy;
		this.m_nUpdatedDate = obj.m_nUpdatedDate;
		this.m_nUpdatedTime = obj.m_nUpdatedTime;
		this.m_nAttribType = obj.m_nAttribType;
		this.m_nIntValue = obj.m_nIntValue;
		// A null string stays null in the copy; a non-null one is duplicated into a new String
		// object.
		if (obj.m_strStringValue != null)
			this.m_strStringValue = new String(obj.m_strStringValue);
		
	}
	
	/**
	 * Returns true only when all ten data fields match, returning false at the first difference;
	 * the dirty flag is ignored, so a changed and an unchanged object with equal values compare
	 * equal, and a null obj throws NullPointerException.
	 */
	public boolean isEqual(PersonAttrib obj) {
		if (obj.m_nAttribID != this.m_nAttribID)
			return false;
		if (obj.m_nHistoryID != this.m_nHistoryID)
			return false;
		if (obj.m_nPersonID != this.m_nPersonID)
			return false;
		if (obj.m_nStatus != this.m_nStatus)
			return false;
		if (obj.m_nUpdatedBy != this.m_nUpdatedBy)
			return false;
		if (obj.m_nUpdatedDate != this.m_nUpdatedDate)
			return false;
		if (obj.m_nUpdatedTime != this.m_nUpdatedTime)
			return false;
		if (obj.m_nAttribType != this.m_nAttribType)
			return false;
		if (obj.m_nIntValue != this.m_nIntValue)
			return false;
		// Rejects the case where exactly one side is null, so afterwards both are null or both
		// non-null and the next test only has to guard obj's side before calling equals. Example:
		// null against "" gives false, null against null passes both tests.
		if ((obj.m_strStringValue != null && this.m_strStringValue == null) || (obj.m_strStringValue == null && this.m_strStringValue != null))
			return false;
		if (obj.m_strStringValue != null && !obj.m_strStringValue.equals(this.m_strStringValue))
			return false;
		
		return true;
	}
	
	public boolean isDirty() {
		return m_bIsDirty;
	}
	
	public void setClean() {
		m_bIsDirty = false;
	}

	public int getAttribID() {
		return m_nAttribID;
	}

	/**
	 * Every setter marks the object dirty even when p equals the current value, so
	 * setAttribID(getAttribID()) still makes isDirty() true.
	 */
	public void setAttribID(int p) {
		m_nAttribID = p;
		m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int p) {
		m_nHistoryID = p;
		m_bIsDirty = true;
	}

	public int getPersonID() {
		return m_nPersonID;
	}

	public void setPersonID(int p) {
		m_nPersonID = p;
		m_bIsDirty = true;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int p) {
		m_nStatus = p;
		m_bIsDirty = true;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int p) {
		m_nUpdatedBy = p;
		m_bIsDirty = true;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int p) {
		m_nUpdatedDate = p;
		m_bIsDirty = true;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int p) {
		m_nUpdatedTime = p;
		m_bIsDirty = true;
	}

	public int getAttribType() {
		return m_nAttribType;
	}

	public void setAttribType(int p) {
		m_nAttribType = p;
		m_bIsDirty = true;
	}

	public int getIntValue() {
		return m_nIntValue;
	}

	public void setIntValue(int p) {
		m_nIntValue = p;
		m_bIsDirty = true;
	}

	public String getStringValue() {
		return m_strStringValue;
	}

	public void setStringValue(String p) {
		// Stores the reference as given, null included; the LEN_StringValue limit of 260 is not
		// checked here.
		m_strStringValue = p;
		m_bIsDirty = true;
	}

}
