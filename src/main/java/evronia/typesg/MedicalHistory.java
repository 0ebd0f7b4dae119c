/*
 * Holds one medical history record for a patient: an ID, a patient ID, update date, time and user,
 * five free-text fields and three int codes. Each setter stores its value and raises a shared
 * dirty flag that only setClean lowers, so a caller knows whether the record changed since it was
 * last marked clean. The copy constructor gives an independent snapshot with new String copies.
 * isEqual compares such a snapshot with the current state field by field and treats two null
 * strings as equal. Neither of them touches the dirty flag.
 */
package evronia.typesg;

import java.io.Serializable;

public class MedicalHistory implements Serializable
{
	/**
	 * Starts false, and every setter sets it true, even when the stored value is unchanged; only
	 * setClean resets it. The field is private and not transient, so serialization writes it along
	 * with the data.
	 */
	private boolean		m_bIsDirty             = false;
	protected int		m_nMhID;
	protected int		m_nPatientID;
	protected int		m_nUpdatedDate;
	protected int		m_nUpdatedTime;
	protected int		m_nUpdatedBy;
	/**
	 * Any of the five strings may be null: the default constructor leaves them null, and the
	 * setters accept null.
	 */
	protected String		m_strChiefConcern;
	protected String		m_strLastDentalTreatment;
	protected String		m_strMedicalTreatmentInfo;
	protected String		m_strMedicationRegimen;
	protected String		m_strComments;
	/**
	 * Plain int codes with no range checks; the setters store any value they are given.
	 */
	protected int		m_nIsPregnant;
	protected int		m_nDelivery;
	protected int		m_nEvaluation;

	/**
	 * A limit of 700 for each text field. Nothing in this class checks these limits, and the
	 * setters store strings of any length.
	 */
	public static final short LEN_ChiefConcern = 700;
	public static final short LEN_LastDentalTreatment = 700;
	public static final short LEN_MedicalTreatmentInfo = 700;
	public static final short LEN_MedicationRegimen = 700;
	public static final short LEN_Comments = 700;
	/**
	 * Positions of the thirteen data fields in declaration order, 0 to 12, with NUM_FIELDS as
	 * their count. They follow the field order, not the order of the LEN constants above.
	 */
	public static final short IDX_MhID = 0;
	public static final short IDX_PatientID = 1;
	public static final short IDX_UpdatedDate = 2;
	public static final short IDX_UpdatedTime = 3;
	public static final short IDX_UpdatedBy = 4;
	public static final short IDX_ChiefConcern = 5;
	public static final short IDX_LastDentalTreatment = 6;
	public static final short IDX_MedicalTreatmentInfo = 7;
	public static final short IDX_MedicationRegimen = 8;
	public static final short IDX_Comments = 9;
	public static final short IDX_IsPregnant = 10;
	public static final short IDX_Delivery = 11;
	public static final short IDX_Evaluation = 12;
	public static final short NUM_FIELDS = 13;

	public MedicalHistory()
	{
	}

	/**
	 * Copies all thirteen data fields but not the dirty flag, so the copy starts clean. Each
	 * non-null string is copied with new String, which gives a distinct object with the same
	 * characters. A null source string stays null because the field's default is already null.
	 */
	public MedicalHistory( MedicalHistory m )
	{
			m_nMhID = m.m_nMhID;
			m_nPatientID = m.m_nPatientID;
			m_nUpdatedDate = m.m_nUpdatedDate;
			m_nUpdatedTime = m.m_nUpdatedTime;
			m_nUpdatedBy = m.m_nUpdatedBy;
			if( m.m_strChiefConcern != null )
				m_strChiefConcern = new String(m.m_strChiefConcern);
			if( m.m_strLastDentalTreatment != null )
				m_strLastDentalTreatment = new String(m.m_strLastDentalTreatment);
			if( m.m_strMedicalTreatmentInfo != null )
				m_strMedicalTreatmentInfo = new String(m.m_strMedicalTreatmentInfo);
			if( m.m_strMedicationRegimen != null )
				m_strMedicationRegimen = new String(m.m_strMedicationRegimen);
			if( m.m_strComments != null )
				m_strComments = new String(m.m_strComments);
			m_nIsPregnant = m.m_nIsPregnant;
			m_nDelivery = m.m_nDelivery;
			m_nEvaluation = m.m_nEvaluation;
	}
	
	/**
	 * Returns false at the first field that differs, in declaration order, and throws
	 * NullPointerException if m is null. This is not an override of equals, so hash-based
	 * collections still compare records by identity.
	 */
	public boolean isEqual( MedicalHistory m )
	{
		if( m.m_nMhID != m_nMhID )
			return false;

		if( m.m_nPatientID != m_nPatientID )
			return false;

		if( m.m_nUpdatedDate != m_nUpdatedDate )
			return false;

		if( m.m_nUpdatedTime != m_nUpdatedTime )
			return false;

		if( m.m_nUpdatedBy != m_nUpdatedBy )
			return false;

		// Exactly one side null means a mismatch. Once this passes, both sides are null or both
		// are non-null, so the next test only calls equals when m's string is non-null, and two
		// nulls count as equal. For example, null against "" returns false here, and "a" against
		// "A" fails the case-sensitive equals below.
		if( (m.m_strChiefConcern != null && m_strChiefConcern == null) ||
			(m.m_strChiefConcern == null && m_strChiefConcern != null) )
			return false;
		if( m.m_strChiefConcern != null && !m.m_strChiefConcern.equals( m_strChiefConcern ) )
			return false;

		if( (m.m_strLastDentalTreatment != null && m_strLastDentalTreatment == null) ||
			(m.m_strLastDentalTreatment == null && m_strLastDentalTreatment != null) )
			return false;
		if( m.m_strLastDentalTreatment != null && !m.m_strLastDentalTreatment.equals( m_strLastDentalTreatment ) )
			return false;

		if( (m.m_strMedicalTreatmentInfo != null && m_strMedicalTreatmentInfo == null) ||
			(m.m_strMedicalTreatmentInfo == null && m_strMedicalTreatmentInfo != null) )
			return false;
		if( m.m_strMedicalTreatmentInfo != null && !m.m_strMedicalTreatmentInfo.equals( m_strMedicalTreatmentInfo ) )
			return false;

		if( (m.m_strMedicationRegimen != null && m_strMedicationRegimen == null) ||
			(m.m_strMedicationRegimen == null && m_strMedicationRegimen != null) )
			return false;
		if( m.m_strMedicationRegimen != null && !m.m_strMedicationRegimen.equals( m_strMedicationRegimen ) )
			return false;

		if( (m.m_strComments != null && m_strComments == null) ||
			(m.m_strComments == null && m_strComments != null) )
			return false;
		if( m.m_strComments != null && !m.m_strComments.equals( m_strComments ) )
			return false;

		// The three int codes are compared last. A record that differs only in Evaluation passes
		// every string test before it returns false at the end.
		if( m.m_nIsPregnant != m_nIsPregnant )
			return false;

		if( m.m_nDelivery != m_nDelivery )
			return false;

		if( m.m_nEvaluation != m_nEvaluation )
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

	// MhID
	public int getMhID() {
			return m_nMhID;
	}

	public void setMhID(int v) {
			m_nMhID = v;
			m_bIsDirty = true;
	}
	public void setMhID(Integer v)
	{
			m_nMhID = v;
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
	/**
	 * Unboxes its argument, so null throws NullPointerException and leaves both the field and the
	 * dirty flag unchanged.
	 */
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


	// ChiefConcern
	public String getChiefConcern() {
			return m_strChiefConcern;
	}

	/**
	 * Stores the reference as given, null included, without checking LEN_ChiefConcern. Setting the
	 * string already held still marks the record dirty.
	 */
	public void setChiefConcern(String v) {
			m_strChiefConcern = v;
			m_bIsDirty = true;
	}


	// LastDentalTreatment
	public String getLastDentalTreatment() {
			return m_strLastDentalTreatment;
	}

	public void setLastDentalTreatment(String v) {
			m_strLastDentalTreatment = v;
			m_bIsDirty = true;
	}


	// MedicalTreatmentInfo
	public String getMedicalTreatmentInfo() {
			return m_strMedicalTreatmentInfo;
	}

	public void setMedicalTreatmentInfo(String v) {
			m_strMedicalTreatmentInfo = v;
			m_bIsDirty = true;
	}


	// MedicationRegimen
	public String getMedicationRegimen() {
			return m_strMedicationRegimen;
	}

	public void setMedicationRegimen(String v) {
			m_strMedicationRegimen = v;
			m_bIsDirty = true;
	}


	// Comments
	public String getComments() {
			return m_strComments;
	}

	public void setComments(String v) {
			m_strComments = v;
			m_bIsDirty = true;
	}


	// IsPregnant
	public int getIsPregnant() {
			return m_nIsPregnant;
	}

	public void setIsPregnant(int v) {
			m_nIsPregnant = v;
			m_bIsDirty = true;
	}
	public void setIsPregnant(Integer v)
	{
			m_nIsPregnant = v;
			m_bIsDirty = true;
	}


	// Delivery
	public int getDelivery() {
			return m_nDelivery;
	}

	public void setDelivery(int v) {
			m_nDelivery = v;
			m_bIsDirty = true;
	}
	public void setDelivery(Integer v)
	{
			m_nDelivery = v;
			m_bIsDirty = true;
	}


	// Evaluation
	public int getEvaluation() {
			return m_nEvaluation;
	}

	public void setEvaluation(int v) {
			m_nEvaluation = v;
			m_bIsDirty = true;
	}
	public void setEvaluation(Integer v)
	{
			m_nEvaluation = v;
			m_bIsDirty = true;
	}

}
