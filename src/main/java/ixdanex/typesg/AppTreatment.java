/*
 * Holds one record of eight int fields linking an appointment ID to a treatment ID, together with
 * history, status and last-update values, and tracks whether any setter has run since the last
 * reset. Every setter assigns its field and raises the dirty flag, isDirty reports it and setClean
 * lowers it, so a caller reads the flag after edits and calls setClean once the changes are
 * handled. The copy constructor and isEqual cover the same eight fields but leave the flag out.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class AppTreatment implements Serializable {

	/**
	 * Goes true on any setter call, even one storing the value already held, so setStatus(1) on a
	 * fresh object makes it dirty although m_nStatus was already 1.
	 */
	private boolean m_bIsDirty = false;	// if any field member has been modified.

	protected int m_nAppTreatmentID;
	protected int m_nHistoryID;
	/**
	 * New instances start with status 1 rather than the int default of 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nAppointmentID;
	protected int m_nTreatmentID;

	/**
	 * Zero-based positions of the eight fields in declaration order; NUM_FIELDS is one past the
	 * last index.
	 */
	static public final short IDX_AppTreatmentID = 0;
	static public final short IDX_HistoryID = 1;
	static public final short IDX_Status = 2;
	static public final short IDX_UpdatedBy = 3;
	static public final short IDX_UpdatedDate = 4;
	static public final short IDX_UpdatedTime = 5;
	static public final short IDX_AppointmentID = 6;
	static public final short IDX_TreatmentID = 7;
	static public final short NUM_FIELDS = 8;

	// Default Constructor
	public AppTreatment() {
	}

	// Copy Constructor
	public AppTreatment(AppTreatment source) {
		// The dirty flag is not copied, so a copy always starts clean even when the source is
		// dirty.
		m_nAppTreatmentID = source.m_nAppTreatmentID;
		m_nHistoryID = source.m_nHistoryID;
		m_nStatus = source.m_nStatus;
		m_nUpdatedBy = source.m_nUpdatedBy;
		m_nUpdatedDate = source.m_nUpdatedDate;
		m_nUpdatedTime = source.m_nUpdatedTime;
		m_nAppointmentID = source.m_nAppointmentID;
		m_nTreatmentID = source.m_nTreatmentID;
	}


	public boolean isEqual(AppTreatment obj) {

		// Compares all eight fields in turn and returns false at the first mismatch; the dirty
		// flag is ignored, and a null argument throws NullPointerException here.
		if (obj.m_nAppTreatmentID != m_nAppTreatmentID)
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

		if (obj.m_nAppointmentID != m_nAppointmentID)
			return false;

		if (obj.m_nTreatmentID != m_nTreatmentID)
			return false;

		return true;
	}


	public boolean isDirty()	{
		// True from the first setter call until setClean; construction, copying and isEqual never
		// change it.
		return m_bIsDirty;
	}


	public void setClean()	{
		m_bIsDirty = false;
	}

	public int getAppTreatmentID() {
		return m_nAppTreatmentID;
	}

	public void setAppTreatmentID(int nValue) {
		m_nAppTreatmentID = nValue;
		m_bIsDirty = true;
	}

	/**
	 * Unboxes the Integer, so passing null throws NullPointerException before the field or the
	 * flag changes.
	 */
	public void setAppTreatmentID(Integer objVal)	{
		m_nAppTreatmentID = objVal;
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

	public int getAppointmentID() {
		return m_nAppointmentID;
	}

	public void setAppointmentID(int nValue) {
		m_nAppointmentID = nValue;
		m_bIsDirty = true;
	}

	public void setAppointmentID(Integer objVal)	{
		m_nAppointmentID = objVal;
		m_bIsDirty = true;
	}

	public int getTreatmentID() {
		return m_nTreatmentID;
	}

	public void setTreatmentID(int nValue) {
		m_nTreatmentID = nValue;
		m_bIsDirty = true;
	}

	public void setTreatmentID(Integer objVal)	{
		m_nTreatmentID = objVal;
		m_bIsDirty = true;
	}


}
