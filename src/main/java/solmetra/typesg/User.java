/*
 * Holds a user record as ten int and five string fields, with a dirty flag that every setter
 * raises and only setClean lowers, so callers can detect changes since the last clean point. The
 * IDX constants number the fields 0 to 14 in member order, NUM_FIELDS = 15 is their count, and the
 * LEN constants give length limits for the five strings. A new object starts with status 1 and
 * clean, and a copy made with the copy constructor also starts clean.
 */
package solmetra.typesg;

import java.io.Serializable;

public class User implements Serializable {
	
	private boolean m_bIsDirty = false; // Ist auf true, wenn mindestens ein Feld innerhalb dieses Objekts geändert wurde

	// --------------------- Konstanten

	public static final short LEN_ExternalID   = 64;
	/**
	 * These limits are only declared: setExternalID, setSystemID, setUsername, setPassword and
	 * setAduserName store whatever they receive, null included, without comparing lengths.
	 */
	public static final short LEN_SystemID     = 32;
	public static final short LEN_Username     = 85;
	public static final short LEN_Password     = 25;
	public static final short LEN_AduserName   = 25;

	// --------------------- Konstanten

	public static final short IDX_UserID       =  0;
	public static final short IDX_HistoryID    =  1;
	public static final short IDX_UpdatedBy    =  2;
	public static final short IDX_UpdatedDate  =  3; // INT
	public static final short IDX_UpdatedTime  =  4; // INT
	/**
	 * Status sits at position 5 here but at 3 in PersonAttrib, so index constants from one record
	 * class cannot be used for another.
	 */
	public static final short IDX_Status       =  5; // INT Default 1
	public static final short IDX_ExternalID   =  6; // TEXT
	public static final short IDX_SystemID     =  7; // TEXT
	public static final short IDX_ActiveFrom   =  8; // INT
	public static final short IDX_ActiveTo     =  9; // INT
	public static final short IDX_PersonID     = 10; // INT
	public static final short IDX_PasswordType = 11; // INT
	public static final short IDX_Username     = 12; // TEXT
	public static final short IDX_Password     = 13; // TEXT
	public static final short IDX_AduserName   = 14; // TEXT

	/**
	 * Equals the highest index, IDX_AduserName = 14, plus one.
	 */
	public static final short NUM_FIELDS       = 15;

	// --------------------- Member

	protected int    m_nUserID;
	protected int    m_nHistoryID;
	protected int    m_nUpdatedBy;
	protected int    m_nUpdatedDate;
	protected int    m_nUpdatedTime;
	protected int    m_nStatus;
	protected String m_strExternalID;
	protected String m_strSystemID;
	protected int    m_nActiveFrom;
	protected int    m_nActiveTo;
	protected int    m_nPersonID;
	protected int    m_nPasswordType;
	protected String m_strUsername;
	protected String m_strPassword;
	protected String m_strAduserName;

	/**
	 * Status starts at 1 by direct assignment, so the flag stays false; every other int starts at
	 * 0 and every string at null.
	 */
	public User() {
		this.m_nStatus = 1;
	}
	
	/**
	 * Copies all fifteen values, duplicating each of the five strings only when non-null. The
	 * dirty flag keeps its initial false, so the copy reports clean even if obj was dirty.
	 */
	public User(User obj)
	{
		this.m_nUserID = obj.m_nUserID;
		this.m_nHistoryID = obj.m_nHistoryID;
		this.m_nUpdatedBy = obj.m_nUpdatedBy;
		this.m_nUpdatedDate = obj.m_nUpdatedDate;
		this.m_nUpdatedTime = obj.m_nUpdatedTime;
		this.m_nStatus = obj.m_nStatus;
		if (obj.m_strExternalID != null)
			this.m_strExternalID = new String(obj.m_strExternalID);
		if (obj.m_strSystemID != null)
			this.m_strSystemID = new String(obj.m_strSystemID);
		this.m_nActiveFrom = obj.m_nActiveFrom;
		this.m_nActiveTo = obj.m_nActiveTo;
		this.m_nPersonID = obj.m_nPersonID;
		this.m_nPasswordType = obj.m_nPasswordType;
		if (obj.m_strUsername != null)
			this.m_strUsername = new String(obj.m_strUsername);
		if (obj.m_strPassword != null)
			this.m_strPassword = new String(obj.m_strPassword);
		if (obj.m_strAduserName != null)
			this.m_strAduserName = new String(obj.m_strAduserName);
		
	}
	
	/**
	 * Checks the fields in IDX order and returns false at the first difference, so true requires
	 * all fifteen to match. Two nulls count as equal and null against "" as unequal; the dirty
	 * flag is not compared, and a null obj throws NullPointerException.
	 */
	public boolean isEqual(User obj) {
		if (obj.m_nUserID != this.m_nUserID)
			return false;
		if (obj.m_nHistoryID != this.m_nHistoryID)
			return false;
		if (obj.m_nUpdatedBy != this.m_nUpdatedBy)
			return false;
		if (obj.m_nUpdatedDate != this.m_nUpdatedDate)
			return false;
		if (obj.m_nUpdatedTime != this.m_nUpdatedTime)
			return false;
		if (obj.m_nStatus != this.m_nStatus)
			return false;
		// The first test rejects the case where exactly one side is null; the second then compares
		// with case-sensitive String.equals only when both are non-null. The same pair of tests
		// repeats for each string field below.
		if ((obj.m_strExternalID != null && this.m_strExternalID == null) || (obj.m_strExternalID == null && this.m_strExternalID != null))
			return false;
		if (obj.m_strExternalID != null && !obj.m_strExternalID.equals(this.m_strExternalID))
			return false;
		if ((obj.m_strSystemID != null && this.m_strSystemID == null) || (obj.m_strSystemID == null && this.m_strSystemID != null))
			return false;
		if (obj.m_strSystemID != null && !obj.m_strSystemID.equals(this.m_strSystemID))
			return false;
		if (obj.m_nActiveFrom != this.m_nActiveFrom)
			return false;
		if (obj.m_nActiveTo != this.m_nActiveTo)
			return false;
		if (obj.m_nPersonID != this.m_nPersonID)
			return false;
		if (obj.m_nPasswordType != this.m_nPasswordType)
			return false;
		if ((obj.m_strUsername != null && this.m_strUsername == null) || (obj.m_strUsername == null && this.m_strUsername != null))
			return false;
		if (obj.m_strUsername != null && !obj.m_strUsername.equals(this.m_strUsername))
			return false;
		if ((obj.m_strPassword != null && this.m_strPassword == null) || (obj.m_strPassword == null && this.m_strPassword != null))
			return false;
		if (obj.m_strPassword != null && !obj.m_strPassword.equals(this.m_strPassword))
			return false;
		if ((obj.m_strAduserName != null && this.m_strAduserName == null) || (obj.m_strAduserName == null && this.m_strAduserName != null))
			return false;
		if (obj.m_strAduserName != null && !obj.m_strAduserName.equals(this.m_strAduserName))
			return false;
		
		return true;
	}
	
	public boolean isDirty() {
		return m_bIsDirty;
	}
	
	public void setClean() {
		m_bIsDirty = false;
	}

	public int getUserID() {
		return m_nUserID;
	}

	/**
	 * Each setter sets the flag even when the value is unchanged, so setUserID(getUserID()) still
	 * makes isDirty() true.
	 */
	public void setUserID(int p) {
		m_nUserID = p;
		m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int p) {
		m_nHistoryID = p;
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

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int p) {
		m_nStatus = p;
		m_bIsDirty = true;
	}

	public String getExternalID() {
		return m_strExternalID;
	}

	public void setExternalID(String p) {
		m_strExternalID = p;
		m_bIsDirty = true;
	}

	public String getSystemID() {
		return m_strSystemID;
	}

	public void setSystemID(String p) {
		m_strSystemID = p;
		m_bIsDirty = true;
	}

	public int getActiveFrom() {
		return m_nActiveFrom;
	}

	public void setActiveFrom(int p) {
		m_nActiveFrom = p;
		m_bIsDirty = true;
	}

	public int getActiveTo() {
		return m_nActiveTo;
	}

	public void setActiveTo(int p) {
		m_nActiveTo = p;
		m_bIsDirty = true;
	}

	public int getPersonID() {
		return m_nPersonID;
	}

	public void setPersonID(int p) {
		m_nPersonID = p;
		m_bIsDirty = true;
	}

	public int getPasswordType() {
		return m_nPasswordType;
	}

	public void setPasswordType(int p) {
		m_nPasswordType = p;
		m_bIsDirty = true;
	}

	public String getUsername() {
		return m_strUsername;
	}

	public void setUsername(String p) {
		m_strUsername = p;
		m_bIsDirty = true;
	}

	public String getPassword() {
		return m_strPassword;
	}

	public void setPassword(String p) {
		m_strPassword = p;
		m_bIsDirty = true;
	}

	public String getAduserName() {
		return m_strAduserName;
	}

	public void setAduserName(String p) {
		m_strAduserName = p;
		m_bIsDirty = true;
	}

}
