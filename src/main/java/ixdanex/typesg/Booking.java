/*
 * Holds one booking record of twelve int fields: an ID, start date, start and end times, booking
 * type, category, recurrence ID, and history, status and update values. Every setter stores its
 * value and raises a dirty flag that isDirty reports and setClean clears, so callers read the flag
 * after edits and reset it once the changes are handled. The copy constructor and isEqual both run
 * over the same twelve fields and leave the flag out, so a copy compares equal to its source yet
 * starts clean.
 */
package ixdanex.typesg;

import java.io.Serializable;

public class Booking implements Serializable {

	/**
	 * Goes true on any setter call, even one that stores an unchanged value, so setStatus(1) on a
	 * fresh booking makes it dirty although the status was already 1.
	 */
	private boolean m_bIsDirty = false;	// if any field member has been modified.

	protected int m_nBookingID;
	protected int m_nStartDate;
	protected int m_nStartTime;
	protected int m_nEndTime;
	protected int m_nBookingType;
	protected int m_nHistoryID;
	/**
	 * New instances start with status 1 rather than the int default of 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nCategory;
	protected int m_nRecurrenceID;

	/**
	 * Zero-based positions of the twelve fields in declaration order, from BookingID at 0 to
	 * RecurrenceID at 11; NUM_FIELDS is one past the last index.
	 */
	static public final short IDX_BookingID = 0;
	static public final short IDX_StartDate = 1;
	static public final short IDX_StartTime = 2;
	static public final short IDX_EndTime = 3;
	static public final short IDX_BookingType = 4;
	static public final short IDX_HistoryID = 5;
	static public final short IDX_Status = 6;
	static public final short IDX_UpdatedBy = 7;
	static public final short IDX_UpdatedDate = 8;
	static public final short IDX_UpdatedTime = 9;
	static public final short IDX_Category = 10;
	static public final short IDX_RecurrenceID = 11;
	static public final short NUM_FIELDS = 12;

	// Default Constructor
	public Booking() {
	}

	// Copy Constructor
	public Booking(Booking source) {
		// The dirty flag is not copied, so the new object starts clean even when the source is
		// dirty.
		m_nBookingID = source.m_nBookingID;
		m_nStartDate = source.m_nStartDate;
		m_nStartTime = source.m_nStartTime;
		m_nEndTime = source.m_nEndTime;
		m_nBookingType = source.m_nBookingType;
		m_nHistoryID = source.m_nHistoryID;
		m_nStatus = source.m_nStatus;
		m_nUpdatedBy = source.m_nUpdatedBy;
		m_nUpdatedDate = source.m_nUpdatedDate;
		m_nUpdatedTime = source.m_nUpdatedTime;
		m_nCategory = source.m_nCategory;
		m_nRecurrenceID = source.m_nRecurrenceID;
	}


	public boolean isEqual(Booking obj) {

		// Compares fields in declaration order and returns false at the first mismatch; the dirty
		// flag is ignored, and a null argument throws NullPointerException here.
		if (obj.m_nBookingID != m_nBookingID)
			return false;

		if (obj.m_nStartDate != m_nStartDate)
			return false;

		if (obj.m_nStartTime != m_nStartTime)
			return false;

		if (obj.m_nEndTime != m_nEndTime)
			return false;

		if (obj.m_nBookingType != m_nBookingType)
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

		if (obj.m_nCategory != m_nCategory)
			return false;

		if (obj.m_nRecurrenceID != m_nRecurrenceID)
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

	public int getBookingID() {
		return m_nBookingID;
	}

	public void setBookingID(int nValue) {
		m_nBookingID = nValue;
		m_bIsDirty = true;
	}

	/**
	 * Unboxes the Integer, so passing null throws NullPointerException before the field or the
	 * flag changes; each Integer overload in this class behaves the same way.
	 */
	public void setBookingID(Integer objVal)	{
		m_nBookingID = objVal;
		m_bIsDirty = true;
	}

	public int getStartDate() {
		return m_nStartDate;
	}

	public void setStartDate(int nValue) {
		m_nStartDate = nValue;
		m_bIsDirty = true;
	}

	public void setStartDate(Integer objVal)	{
		m_nStartDate = objVal;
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

	public int getBookingType() {
		return m_nBookingType;
	}

	public void setBookingType(int nValue) {
		m_nBookingType = nValue;
		m_bIsDirty = true;
	}

	public void setBookingType(Integer objVal)	{
		m_nBookingType = objVal;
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

	public int getCategory() {
		return m_nCategory;
	}

	public void setCategory(int nValue) {
		m_nCategory = nValue;
		m_bIsDirty = true;
	}

	public void setCategory(Integer objVal)	{
		m_nCategory = objVal;
		m_bIsDirty = true;
	}

	public int getRecurrenceID() {
		return m_nRecurrenceID;
	}

	public void setRecurrenceID(int nValue) {
		m_nRecurrenceID = nValue;
		m_bIsDirty = true;
	}

	public void setRecurrenceID(Integer objVal)	{
		m_nRecurrenceID = objVal;
		m_bIsDirty = true;
	}


}
