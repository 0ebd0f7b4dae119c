/*
 * Represents one user event as eight int fields, numbered 0 to 7 by the IDX constants in member
 * order, with a dirty flag that every setter raises and setClean clears. Unlike the other record
 * types it has no string fields and no non-zero default, so a new object holds 0 in every field
 * and is clean.
 */
package solmetra.typesg;

import java.io.Serializable;

public class UserEvent implements Serializable {
	
	public static final short IDX_EventID     =  0;
	public static final short IDX_UserID      =  1; // INT
	public static final short IDX_ClientWsID  =  2; // INT
	public static final short IDX_EventType   =  3; // INT
	public static final short IDX_EventDate   =  4; // INT
	public static final short IDX_EventTime   =  5; // INT
	public static final short IDX_PatientID   =  6; // INT
	public static final short IDX_EventParam  =  7; // INT

	/**
	 * One more than the highest index, IDX_EventParam = 7.
	 */
	public static final short NUM_FIELDS      =  8;

	// --------------------- Member

	private boolean m_bIsDirty = false; // Ist auf true, wenn mindestens ein Feld innerhalb dieses Objekts geändert wurde


	protected int    m_nEventID;
	protected int    m_nUserID;
	protected int    m_nClientWsID;
	protected int    m_nEventType;
	protected int    m_nEventDate;
	protected int    m_nEventTime;
	protected int    m_nPatientID;
	protected int    m_nEventParam;

	public UserEvent() {
		
	}
	
	/**
	 * Copies the eight ints but not the flag, so the copy starts clean regardless of obj.
	 */
	public UserEvent(UserEvent obj)
	{
		this.m_nEventID = obj.m_nEventID;
		this.m_nUserID = obj.m_nUserID;
		this.m_nClientWsID = obj.m_nClientWsID;
		this.m_nEventType = obj.m_nEventType;
		this.m_nEventDate = obj.m_nEventDate;
		this.m_nEventTime = obj.m_nEventTime;
		this.m_nPatientID = obj.m_nPatientID;
		this.m_nEventParam = obj.m_nEventParam;
		
	}
	
	/**
	 * True only when all eight ints match, checked in IDX order with the first difference
	 * returning false; the dirty flag is ignored, and a null obj throws NullPointerException.
	 */
	public boolean isEqual(UserEvent obj) {
		if (obj.m_nEventID != this.m_nEventID)
			return false;
		if (obj.m_nUserID != this.m_nUserID)
			return false;
		if (obj.m_nClientWsID != this.m_nClientWsID)
			return false;
		if (obj.m_nEventType != this.m_nEventType)
			return false;
		if (obj.m_nEventDate != this.m_nEventDate)
			return false;
		if (obj.m_nEventTime != this.m_nEventTime)
			return false;
		if (obj.m_nPatientID != this.m_nPatientID)
			return false;
		if (obj.m_nEventParam != this.m_nEventParam)
			return false;
		
		return true;
	}
	
	public boolean isDirty() {
		return m_bIsDirty;
	}
	
	public void setClean() {
		m_bIsDirty = false;
	}

	public int getEventID() {
		return m_nEventID;
	}

	/**
	 * Any setter call marks the object dirty, even one that writes the current value back; only
	 * setClean resets the flag.
	 */
	public void setEventID(int p) {
		m_nEventID = p;
		m_bIsDirty = true;
	}

	public int getUserID() {
		return m_nUserID;
	}

	public void setUserID(int p) {
		m_nUserID = p;
		m_bIsDirty = true;
	}

	public int getClientWsID() {
		return m_nClientWsID;
	}

	public void setClientWsID(int p) {
		m_nClientWsID = p;
		m_bIsDirty = true;
	}

	public int getEventType() {
		return m_nEventType;
	}

	public void setEventType(int p) {
		m_nEventType = p;
		m_bIsDirty = true;
	}

	public int getEventDate() {
		return m_nEventDate;
	}

	public void setEventDate(int p) {
		m_nEventDate = p;
		m_bIsDirty = true;
	}

	public int getEventTime() {
		return m_nEventTime;
	}

	public void setEventTime(int p) {
		m_nEventTime = p;
		m_bIsDirty = true;
	}

	public int getPatientID() {
		return m_nPatientID;
	}

	public void setPatientID(int p) {
		m_nPatientID = p;
		m_bIsDirty = true;
	}

	public int getEventParam() {
		return m_nEventParam;
	}

	public void setEventParam(int p) {
		m_nEventParam = p;
		m_bIsDirty = true;
	}

}
