/*
 * Holds one appointment record: an ID, date, start and end times, patient ID, appointment status,
 * and history and update values as ints, plus a free-text note. Each setter stores its value and
 * marks the object dirty; isDirty reads that mark and setClean clears it, so callers check the
 * flag after edits and reset it once the changes are dealt with. The copy constructor and isEqual
 * cover all twelve fields but not the flag, and the note is the only field that can be null, which
 * both handle as a case of its own.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class Appointment implements Serializable {

	/**
	 * Goes true on any setter call, even one that stores an unchanged value, and stays true until
	 * setClean.
	 */
	private boolean m_bIsDirty = false;	// if any field member has been modified.

	protected int m_nAppointmentID;
	protected int m_nAppDate;
	protected int m_nStartTime;
	protected int m_nEndTime;
	protected int m_nHistoryID;
	/**
	 * New instances start with status 1 rather than the int default of 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nPatientID;
	protected int m_nAppStatus;
	/**
	 * Null until setNotes or the copy constructor assigns it; setNotes never stores null, so null
	 * here means no note was ever set on this object or on its copy source.
	 */
	protected String m_strNotes;

	static public final short LEN_Notes = 255;

	/**
	 * Zero-based positions of the twelve fields in declaration order, with Notes last at 11 and
	 * NUM_FIELDS equal to the field count.
	 */
	static public final short IDX_AppointmentID = 0;
	static public final short IDX_AppDate = 1;
	static public final short IDX_StartTime = 2;
	static public final short IDX_EndTime = 3;
	static public final short IDX_HistoryID = 4;
	static public final short IDX_Status = 5;
	static public final short IDX_UpdatedBy = 6;
	static public final short IDX_UpdatedDate = 7;
	static public final short IDX_UpdatedTime = 8;
	static public final short IDX_PatientID = 9;
	static public final short IDX_AppStatus = 10;
	static public final short IDX_Notes = 11;
	static public final short NUM_FIELDS = 12;

	// Default Constructor
	public Appointment() {
	}

	// Copy Constructor
	public Appointment(Appointment source) {
		// The dirty flag is not copied, so the new object starts clean whatever the source's flag.
		m_nAppointmentID = source.m_nAppointmentID;
		m_nAppDate = source.m_nAppDate;
		m_nStartTime = source.m_nStartTime;
		m_nEndTime = source.m_nEndTime;
		m_nHistoryID = source.m_nHistoryID;
		m_nStatus = source.m_nStatus;
		m_nUpdatedBy = source.m_nUpdatedBy;
		m_nUpdatedDate = source.m_nUpdatedDate;
		m_nUpdatedTime = source.m_nUpdatedTime;
		m_nPatientID = source.m_nPatientID;
		m_nAppStatus = source.m_nAppStatus;
		// A null note stays null in the copy; otherwise a new String with the same characters is
		// made.
		if (source.m_strNotes != null) {
			m_strNotes = new String(source.m_strNotes);
		}
	}


	/**
	 * Checks the int fields first and returns false at the first mismatch, then the note; the
	 * dirty flag is ignored, and a null argument throws NullPointerException.
	 */
	public boolean isEqual(Appointment obj) {

		if (obj.m_nAppointmentID != m_nAppointmentID)
			return false;

		if (obj.m_nAppDate != m_nAppDate)
			return false;

		if (obj.m_nStartTime != m_nStartTime)
			return false;

		if (obj.m_nEndTime != m_nEndTime)
			return false;

		if (obj.m_nHistoryID != m_nHistoryID)
			return false;

		if (obj.m_nStatus != m_nStatus)
			return false;

		if (obj.m_nUpdatedBy != m_nUpdatedBy)
			return false;

		if (obj.m_nUpdatedDate != m_nUpdatedDate)
			return false;

		if (obj.m_nUpdatedTime != m_nUpdatedTime)
			return false;

		if (obj.m_nPatientID != m_nPatientID)
			return false;

		if (obj.m_nAppStatus != m_nAppStatus)
			return false;

		// A note that is null on one side only counts as a difference, so a fresh object (note
		// null) and one after setNotes(null) (note "") are unequal.
		if ((obj.m_strNotes != null && m_strNotes == null)
			|| (obj.m_strNotes == null && m_strNotes != null))
		{
			return false;
		}
		// By here both notes are null or both are non-null, so equals runs only when obj's note is
		// non-null, and a match needs identical text, case included.
		if (obj.m_strNotes != null && !obj.m_strNotes.equals(m_strNotes))
			return false;

		return true;
	}


    public boolean isDirty()	{
		return m_bIsDirty;
	}


	public void setClean()	{
		m_bIsDirty = false;
	}

	public int getAppointmentID() {
		return m_nAppointmentID;
	}

	public void setAppointmentID(int nValue) {
		m_nAppointmentID = nValue;
		m_bIsDirty = true;
	}

	/**
	 * Unboxes the Integer, so passing null throws NullPointerException before the field or the
	 * flag changes.
	 */
	public void setAppointmentID(Integer objVal)	{
		m_nAppointmentID = objVal;
		m_bIsDirty = true;
	}

	public int getAppDate() {
		return m_nAppDate;
	}

	public void setAppDate(int nValue) {
		m_nAppDate = nValue;
		m_bIsDirty = true;
	}

	public void setAppDate(Integer objVal)	{
		m_nAppDate = objVal;
		m_bIsDirty = true;
	}

	public int getStartTime() {
		return m_nStartTime;
	}

	public void setStartTime(int nValue) {
		m_nStartTime = nValue;
		m_bIsDirty = true;
	}

	public void setStartTime(Integer objVal)	{
		m_nStartTime = objVal;
		m_bIsDirty = true;
	}

	public int getEndTime() {
		return m_nEndTime;
	}

	public void setEndTime(int nValue) {
		m_nEndTime = nValue;
		m_bIsDirty = true;
	}

	public void setEndTime(Integer objVal)	{
		m_nEndTime = objVal;
		m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int nValue) {
		m_nHistoryID = nValue;
		m_bIsDirty = true;
	}

	public void setHistoryID(Integer objVal)	{
		m_nHistoryID = objVal;
		m_bIsDirty = true;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int nValue) {
		m_nStatus = nValue;
		m_bIsDirty = true;
	}

	public void setStatus(Integer objVal)	{
		m_nStatus = objVal;
		m_bIsDirty = true;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int nValue) {
		m_nUpdatedBy = nValue;
		m_bIsDirty = true;
	}

	public void setUpdatedBy(Integer objVal)	{
		m_nUpdatedBy = objVal;
		m_bIsDirty = true;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int nValue) {
		m_nUpdatedDate = nValue;
		m_bIsDirty = true;
	}

	public void setUpdatedDate(Integer objVal)	{
		m_nUpdatedDate = objVal;
		m_bIsDirty = true;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int nValue) {
		m_nUpdatedTime = nValue;
		m_bIsDirty = true;
	}

	public void setUpdatedTime(Integer objVal)	{
		m_nUpdatedTime = objVal;
		m_bIsDirty = true;
	}

	public int getPatientID() {
		return m_nPatientID;
	}

	public void setPatientID(int nValue) {
		m_nPatientID = nValue;
		m_bIsDirty = true;
	}

	public void setPatientID(Integer objVal)	{
		m_nPatientID = objVal;
		m_bIsDirty = true;
	}

	public int getAppStatus() {
		return m_nAppStatus;
	}

	public void setAppStatus(int nValue) {
		m_nAppStatus = nValue;
		m_bIsDirty = true;
	}

	public void setAppStatus(Integer objVal)	{
		m_nAppStatus = objVal;
		m_bIsDirty = true;
	}

	public String getNotes() {
		return m_strNotes;
	}

	public void setNotes(String strValue) {
		// Null is stored as an empty string, so after this call getNotes never returns null; the
		// flag is raised in both branches.
		if (strValue != null) {
			m_strNotes = strValue;
		} else {
			m_strNotes = "";
		}
		m_bIsDirty = true;
	}

}
