/*
 * Holds one measurement record as plain fields: an ID, a patient ID, update date, time and user, a
 * measurement type code and a double value. Every setter stores its value and raises a shared
 * dirty flag, which only setClean lowers, so a caller can tell whether the record changed since it
 * was last marked clean. The copy constructor and the field-by-field isEqual let a caller keep a
 * snapshot and compare it later. Neither of them copies or compares the dirty flag.
 */
package evronia.typesg;

import java.io.Serializable;

public class MedMeasurement implements Serializable
{
	/**
	 * Starts false, and every setter sets it true, even one that writes the value already held;
	 * only setClean resets it. The field is private and not transient, so serialization writes it
	 * along with the data fields.
	 */
	private boolean		m_bIsDirty             = false;
	protected int		m_nMmID;
	protected int		m_nPatientID;
	protected int		m_nUpdatedDate;
	protected int		m_nUpdatedTime;
	protected int		m_nUpdatedBy;
	protected int		m_nMeasurementType;
	protected double		m_dMeasurementValue;

	/**
	 * Positions of the seven data fields in declaration order, 0 to 6, with NUM_FIELDS as their
	 * count; the dirty flag has no index.
	 */
	public static final short IDX_MmID = 0;
	public static final short IDX_PatientID = 1;
	public static final short IDX_UpdatedDate = 2;
	public static final short IDX_UpdatedTime = 3;
	public static final short IDX_UpdatedBy = 4;
	public static final short IDX_MeasurementType = 5;
	public static final short IDX_MeasurementValue = 6;
	public static final short NUM_FIELDS = 7;

	public MedMeasurement()
	{
	}

	/**
	 * Copies all seven data fields but not the dirty flag, so the copy starts clean whatever the
	 * source's state. A null argument throws NullPointerException.
	 */
	public MedMeasurement( MedMeasurement m )
	{
			m_nMmID = m.m_nMmID;
			m_nPatientID = m.m_nPatientID;
			m_nUpdatedDate = m.m_nUpdatedDate;
			m_nUpdatedTime = m.m_nUpdatedTime;
			m_nUpdatedBy = m.m_nUpdatedBy;
			m_nMeasurementType = m.m_nMeasurementType;
			m_dMeasurementValue = m.m_dMeasurementValue;
	}
	
	/**
	 * Returns false at the first differing field, checked in declaration order, and throws
	 * NullPointerException if m is null. The value is compared with !=, so NaN never matches, not
	 * even itself, while 0.0 and -0.0 do match. The class does not override equals, so hash-based
	 * collections still compare by identity.
	 */
	public boolean isEqual( MedMeasurement m )
	{
		if( m.m_nMmID != m_nMmID )
			return false;

		if( m.m_nPatientID != m_nPatientID )
			return false;

		if( m.m_nUpdatedDate != m_nUpdatedDate )
			return false;

		if( m.m_nUpdatedTime != m_nUpdatedTime )
			return false;

		if( m.m_nUpdatedBy != m_nUpdatedBy )
			return false;

		if( m.m_nMeasurementType != m_nMeasurementType )
			return false;

		if( m.m_dMeasurementValue != m_dMeasurementValue )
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

	// MmID
	public int getMmID() {
			return m_nMmID;
	}

	public void setMmID(int v) {
			m_nMmID = v;
			m_bIsDirty = true;
	}
	/**
	 * Unboxes its argument, so null throws NullPointerException before the field or the dirty flag
	 * changes.
	 */
	public void setMmID(Integer v)
	{
			m_nMmID = v;
			m_bIsDirty = true;
	}


	// PatientID
	public int getPatientID() {
			return m_nPatientID;
	}

	public void setPatientID(int v) {
			m_nPatientID = v;
			m_bIsDirty = true;
	}
	public void setPatientID(Integer v)
	{
			m_nPatientID = v;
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


	// MeasurementType
	public int getMeasurementType() {
			return m_nMeasurementType;
	}

	public void setMeasurementType(int v) {
			m_nMeasurementType = v;
			m_bIsDirty = true;
	}
	public void setMeasurementType(Integer v)
	{
			m_nMeasurementType = v;
			m_bIsDirty = true;
	}


	// MeasurementValue
	public double getMeasurementValue() {
			return m_dMeasurementValue;
	}

	/**
	 * Takes only a primitive double; the int fields also have Integer overloads.
	 */
	public void setMeasurementValue(double v) {
			m_dMeasurementValue = v;
			m_bIsDirty = true;
	}

}
