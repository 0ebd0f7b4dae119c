/*
 * Holds one attribute of a plan: an ID, a history ID, a status, update user, date and time, a plan
 * ID, an attribute type, and three value slots of int, double and String kind. Every setter stores
 * its value and raises a shared dirty flag that only setClean lowers. The copy constructor and
 * isEqual let a caller snapshot a record and later compare all eleven data fields with the current
 * state. Neither copies nor compares the dirty flag. A new object starts with a status of 1 rather
 * than 0.
 */
package evronia.typesg;

import java.io.Serializable;

public class PlanAttr implements Serializable
{
	/**
	 * Starts false, and every setter sets it true, even one that rewrites the same value; only
	 * setClean resets it. Serialization writes it along with the data fields because it is not
	 * transient.
	 */
	private boolean		m_bIsDirty             = false;
	protected int		m_nAttrID;
	protected int		m_nHistoryID;
	/**
	 * Field initializers run in both constructors, so a default-built object has status 1. The
	 * copy constructor then overwrites it, so a copy of a record with status 0 keeps 0.
	 */
	protected int		m_nStatus = 1;
	protected int		m_nUpdatedBy;
	protected int		m_nUpdatedDate;
	protected int		m_nUpdatedTime;
	protected int		m_nPlanID;
	protected int		m_nAttrType;
	protected int		m_nIntValue;
	protected double		m_dDoubleValue;
	protected String		m_strStringValue;

	/**
	 * A limit of 260 for the string value. setStringValue stores strings of any length without
	 * checking it.
	 */
	public static final short LEN_StringValue = 260;
	/**
	 * Positions of the eleven data fields in declaration order, 0 to 10, with NUM_FIELDS as their
	 * count; the dirty flag has no index.
	 */
	public static final short IDX_AttrID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_UpdatedBy = 3;
	public static final short IDX_UpdatedDate = 4;
	public static final short IDX_UpdatedTime = 5;
	public static final short IDX_PlanID = 6;
	public static final short IDX_AttrType = 7;
	public static final short IDX_IntValue = 8;
	public static final short IDX_DoubleValue = 9;
	public static final short IDX_StringValue = 10;
	public static final short NUM_FIELDS = 11;

	public PlanAttr()
	{
	}

	/**
	 * Copies every data field but not the dirty flag, so the copy starts clean. A non-null string
	 * is copied with new String, and a null one stays null. A null argument throws
	 * NullPointerException.
	 */
	public PlanAttr( PlanAttr p )
	{
			m_nAttrID = p.m_nAttrID;
			m_nHistoryID = p.m_nHistoryID;
			m_nStatus = p.m_nStatus;
			m_nUpdatedBy = p.m_nUpdatedBy;
			m_nUpdatedDate = p.m_nUpdatedDate;
			m_nUpdatedTime = p.m_nUpdatedTime;
			m_nPlanID = p.m_nPlanID;
			m_nAttrType = p.m_nAttrType;
			m_nIntValue = p.m_nIntValue;
			m_dDoubleValue = p.m_dDoubleValue;
			if( p.m_strStringValue != null )
				m_strStringValue = new String(p.m_strStringValue);
	}
	
	/**
	 * Returns false at the first differing field, in declaration order. The double slot is
	 * compared with !=, so NaN never matches itself, while 0.0 and -0.0 do match.
	 */
	public boolean isEqual( PlanAttr p )
	{
		if( p.m_nAttrID != m_nAttrID )
			return false;

		if( p.m_nHistoryID != m_nHistoryID )
			return false;

		if( p.m_nStatus != m_nStatus )
			return false;

		if( p.m_nUpdatedBy != m_nUpdatedBy )
			return false;

		if( p.m_nUpdatedDate != m_nUpdatedDate )
			return false;

		if( p.m_nUpdatedTime != m_nUpdatedTime )
			return false;

		if( p.m_nPlanID != m_nPlanID )
			return false;

		if( p.m_nAttrType != m_nAttrType )
			return false;

		if( p.m_nIntValue != m_nIntValue )
			return false;

		if( p.m_dDoubleValue != m_dDoubleValue )
			return false;

		// A mismatch when exactly one side is null. After this check, two nulls count as equal,
		// and two non-null strings go to the case-sensitive equals below.
		if( (p.m_strStringValue != null && m_strStringValue == null) ||
			(p.m_strStringValue == null && m_strStringValue != null) )
			return false;
		if( p.m_strStringValue != null && !p.m_strStringValue.equals( m_strStringValue ) )
			return false;
		return true;
	}

	public boolean isDirty()
	{
			return m_bIsDirty;
	}

	public void setClean() {
			m_bIsDirty = false;
	}

	// AttrID
	public int getAttrID() {
			return m_nAttrID;
	}

	public void setAttrID(int v) {
			m_nAttrID = v;
			m_bIsDirty = true;
	}
	/**
	 * Unboxes its argument, so null throws NullPointerException before the field or the dirty flag
	 * changes.
	 */
	public void setAttrID(Integer v)
	{
			m_nAttrID = v;
			m_bIsDirty = true;
	}


	// HistoryID
	public int getHistoryID() {
			return m_nHistoryID;
	}

	public void setHistoryID(int v) {
			m_nHistoryID = v;
			m_bIsDirty = true;
	}
	public void setHistoryID(Integer v)
	{
			m_nHistoryID = v;
			m_bIsDirty = true;
	}


	// Status
	public int getStatus() {
			return m_nStatus;
	}

	public void setStatus(int v) {
			m_nStatus = v;
			m_bIsDirty = true;
	}
	public void setStatus(Integer v)
	{
			m_nStatus = v;
			m_bIsDirty = true;
	}


	// UpdatedBy
	public int getUpdatedBy() {
			return m_nUpdatedBy;
	}

	public void setUpdatedBy(int v) {
			m_nUpdatedBy = v;
			m_bIsDirty = true;
	}
	public void setUpdatedBy(Integer v)
	{
			m_nUpdatedBy = v;
			m_bIsDirty = true;
	}


	// UpdatedDate
	public int getUpdatedDate() {
			return m_nUpdatedDate;
	}

	public void setUpdatedDate(int v) {
			m_nUpdatedDate = v;
			m_bIsDirty = true;
	}
	public void setUpdatedDate(Integer v)
	{
			m_nUpdatedDate = v;
			m_bIsDirty = true;
	}


	// UpdatedTime
	public int getUpdatedTime() {
			return m_nUpdatedTime;
	}

	public void setUpdatedTime(int v) {
			m_nUpdatedTime = v;
			m_bIsDirty = true;
	}
	public void setUpdatedTime(Integer v)
	{
			m_nUpdatedTime = v;
			m_bIsDirty = true;
	}


	// PlanID
	public int getPlanID() {
			return m_nPlanID;
	}

	public void setPlanID(int v) {
			m_nPlanID = v;
			m_bIsDirty = true;
	}
	public void setPlanID(Integer v)
	{
			m_nPlanID = v;
			m_bIsDirty = true;
	}


	// AttrType
	public int getAttrType() {
			return m_nAttrType;
	}

	public void setAttrType(int v) {
			m_nAttrType = v;
			m_bIsDirty = true;
	}
	public void setAttrType(Integer v)
	{
			m_nAttrType = v;
			m_bIsDirty = true;
	}


	// IntValue
	public int getIntValue() {
			return m_nIntValue;
	}

	public void setIntValue(int v) {
			m_nIntValue = v;
			m_bIsDirty = true;
	}
	public void setIntValue(Integer v)
	{
			m_nIntValue = v;
			m_bIsDirty = true;
	}


	// DoubleValue
	public double getDoubleValue() {
			return m_dDoubleValue;
	}

	public void setDoubleValue(double v) {
			m_dDoubleValue = v;
			m_bIsDirty = true;
	}


	// StringValue
	public String getStringValue() {
			return m_strStringValue;
	}

	/**
	 * Accepts null, which isEqual treats as equal only to another null.
	 */
	public void setStringValue(String v) {
			m_strStringValue = v;
			m_bIsDirty = true;
	}

}
