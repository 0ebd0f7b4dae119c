/*
 * Holds one history entry record, made of eight int fields and four String fields, as a
 * serializable object whose dirty flag every setter raises and only setClean lowers. The IDX_
 * constants number the twelve fields 0 through 11, ints first and strings after, and NUM_FIELDS
 * gives that count. Each int field has both an int setter and an Integer setter. The copy
 * constructor copies every value but starts clean, and isEqual compares values only.
 */
package evronia.typesg;

import java.io.Serializable;

public class MedHistoryEntry implements Serializable {
	
	/**
	 * Left false by both constructors. A setter call raises it even if the value is unchanged, and
	 * isEqual ignores it, so two equal entries can differ in dirtiness.
	 */
	private boolean m_bIsDirty = false;
	
	protected int m_nMheID;
	protected int m_nPatientID;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nUpdatedBy;
	protected int m_nConditionCode;
	protected int m_nConditionStatus;
	/**
	 * Stored as a plain int; nothing here limits it to particular values, so isEqual compares it
	 * like any other number.
	 */
	protected int m_nIsAlert;
	protected String m_strMedicationType;
	protected String m_strMedicationName;
	protected String m_strMedicationDose;
	protected String m_strComments;
	
	/**
	 * Length figures for the four strings; the setters store longer values unchanged.
	 */
	public static final short LEN_MedicationType   = 700 /* STRING 700 */;
	public static final short LEN_MedicationName   = 700 /* STRING 700 */;
	public static final short LEN_MedicationDose   = 700 /* STRING 700 */;
	public static final short LEN_Comments         = 700 /* STRING 700 */;
	
	/**
	 * Ints occupy positions 0 to 7 and strings occupy 8 to 11, matching declaration order; 11 + 1
	 * gives NUM_FIELDS.
	 */
	public static final short IDX_MheID            = 0  /* INT      */;
	public static final short IDX_PatientID        = 1  /* INT      */;
	public static final short IDX_UpdatedDate      = 2  /* INT      */;
	public static final short IDX_UpdatedTime      = 3  /* INT      */;
	public static final short IDX_UpdatedBy        = 4  /* INT      */;
	public static final short IDX_ConditionCode    = 5  /* INT      */;
	public static final short IDX_ConditionStatus  = 6  /* INT      */;
	public static final short IDX_IsAlert          = 7  /* INT      */;
	public static final short IDX_MedicationType   = 8  /* STRING   */;
	public static final short IDX_MedicationName   = 9  /* STRING   */;
	public static final short IDX_MedicationDose   = 10 /* STRING   */;
	public static final short IDX_Comments         = 11 /* STRING   */;
	
	public static final short NUM_FIELDS = 12;
	
	public MedHistoryEntry() {
		
	}
	
	/**
	 * orig must be non-null. The dirty flag is not copied, so a copy of an edited entry reports
	 * isDirty() as false until one of its setters runs.
	 */
	public MedHistoryEntry(MedHistoryEntry orig)
	{
		m_nMheID                = orig.m_nMheID;
		m_nPatientID            = orig.m_nPatientID;
		m_nUpdatedDate          = orig.m_nUpdatedDate;
		m_nUpdatedTime          = orig.m_nUpdatedTime;
		m_nUpdatedBy            = orig.m_nUpdatedBy;
		m_nConditionCode        = orig.m_nConditionCode;
		m_nConditionStatus      = orig.m_nConditionStatus;
		m_nIsAlert              = orig.m_nIsAlert;
		// Null strings stay null in the copy, and others become new String objects with the same
		// content, so the copy and orig compare equal under isEqual.
		if (orig.m_strMedicationType != null)
			m_strMedicationType     = new String(orig.m_strMedicationType);       // String 700 
		if (orig.m_strMedicationName != null)
			m_strMedicationName     = new String(orig.m_strMedicationName);       // String 700 
		if (orig.m_strMedicationDose != null)
			m_strMedicationDose     = new String(orig.m_strMedicationDose);       // String 700 
		if (orig.m_strComments != null)
			m_strComments           = new String(orig.m_strComments);       // String 700 
		
	}
	
	/**
	 * Checks the eight ints and then the four strings, returning false at the first mismatch; a
	 * null compare throws NullPointerException at the first field access.
	 */
	public boolean isEqual(MedHistoryEntry compare) {
		
		if ( compare.m_nMheID != m_nMheID )
			return false;
		if ( compare.m_nPatientID != m_nPatientID )
			return false;
		if ( compare.m_nUpdatedDate != m_nUpdatedDate )
			return false;
		if ( compare.m_nUpdatedTime != m_nUpdatedTime )
			return false;
		if ( compare.m_nUpdatedBy != m_nUpdatedBy )
			return false;
		if ( compare.m_nConditionCode != m_nConditionCode )
			return false;
		if ( compare.m_nConditionStatus != m_nConditionStatus )
			return false;
		if ( compare.m_nIsAlert != m_nIsAlert )
			return false;
		// Null-safe string check: both null passes, one null fails, and otherwise content equality
		// decides. For example, null on one side against any non-null string on the other returns
		// false.
		if ( ( compare.m_strMedicationType != null && m_strMedicationType == null ) || ( compare.m_strMedicationType == null && m_strMedicationType != null ) )
			return false;
		if ( compare.m_strMedicationType != null && !compare.m_strMedicationType.equals(m_strMedicationType) )
			return false;
		if ( ( compare.m_strMedicationName != null && m_strMedicationName == null ) || ( compare.m_strMedicationName == null && m_strMedicationName != null ) )
			return false;
		if ( compare.m_strMedicationName != null && !compare.m_strMedicationName.equals(m_strMedicationName) )
			return false;
		if ( ( compare.m_strMedicationDose != null && m_strMedicationDose == null ) || ( compare.m_strMedicationDose == null && m_strMedicationDose != null ) )
			return false;
		if ( compare.m_strMedicationDose != null && !compare.m_strMedicationDose.equals(m_strMedicationDose) )
			return false;
		if ( ( compare.m_strComments != null && m_strComments == null ) || ( compare.m_strComments == null && m_strComments != null ) )
			return false;
		if ( compare.m_strComments != null && !compare.m_strComments.equals(m_strComments) )
			return false;
		
		return true;
	}
	
	public boolean isDirty() {
		return m_bIsDirty;
	}
	
	/**
	 * This is the only reset of the dirty flag; nothing else in the class lowers it.
	 */
	public void setClean() {
		m_bIsDirty = false;
	}
	
	public int getMheID() {
		return m_nMheID;
	}
	
	public void setMheID(int value) {
		m_nMheID = value;
		
		m_bIsDirty = true;
	}
	
	/**
	 * Chosen when the argument is an Integer. A null argument throws NullPointerException during
	 * unboxing, so neither the field nor the dirty flag changes. The other Integer setters behave
	 * the same way.
	 */
	public void setMheID(Integer value) {
		m_nMheID = value;
		
		m_bIsDirty = true;
	}
	public int getPatientID() {
		return m_nPatientID;
	}
	
	public void setPatientID(int value) {
		m_nPatientID = value;
		
		m_bIsDirty = true;
	}
	
	public void setPatientID(Integer value) {
		m_nPatientID = value;
		
		m_bIsDirty = true;
	}
	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}
	
	public void setUpdatedDate(int value) {
		m_nUpdatedDate = value;
		
		m_bIsDirty = true;
	}
	
	public void setUpdatedDate(Integer value) {
		m_nUpdatedDate = value;
		
		m_bIsDirty = true;
	}
	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}
	
	public void setUpdatedTime(int value) {
		m_nUpdatedTime = value;
		
		m_bIsDirty = true;
	}
	
	public void setUpdatedTime(Integer value) {
		m_nUpdatedTime = value;
		
		m_bIsDirty = true;
	}
	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}
	
	public void setUpdatedBy(int value) {
		m_nUpdatedBy = value;
		
		m_bIsDirty = true;
	}
	
	public void setUpdatedBy(Integer value) {
		m_nUpdatedBy = value;
		
		m_bIsDirty = true;
	}
	public int getConditionCode() {
		return m_nConditionCode;
	}
	
	public void setConditionCode(int value) {
		m_nConditionCode = value;
		
		m_bIsDirty = true;
	}
	
	public void setConditionCode(Integer value) {
		m_nConditionCode = value;
		
		m_bIsDirty = true;
	}
	public int getConditionStatus() {
		return m_nConditionStatus;
	}
	
	public void setConditionStatus(int value) {
		m_nConditionStatus = value;
		
		m_bIsDirty = true;
	}
	
	public void setConditionStatus(Integer value) {
		m_nConditionStatus = value;
		
		m_bIsDirty = true;
	}
	public int getIsAlert() {
		return m_nIsAlert;
	}
	
	public void setIsAlert(int value) {
		m_nIsAlert = value;
		
		m_bIsDirty = true;
	}
	
	public void setIsAlert(Integer value) {
		m_nIsAlert = value;
		
		m_bIsDirty = true;
	}
	public String getMedicationType() {
		return m_strMedicationType;
	}
	
	/**
	 * String setters accept null and values of any length; a null here makes isEqual treat the
	 * field as equal only to another null.
	 */
	public void setMedicationType(String value) {
		m_strMedicationType = value;
		
		m_bIsDirty = true;
	}
	public String getMedicationName() {
		return m_strMedicationName;
	}
	
	public void setMedicationName(String value) {
		m_strMedicationName = value;
		
		m_bIsDirty = true;
	}
	public String getMedicationDose() {
		return m_strMedicationDose;
	}
	
	public void setMedicationDose(String value) {
		m_strMedicationDose = value;
		
		m_bIsDirty = true;
	}
	public String getComments() {
		return m_strComments;
	}
	
	public void setComments(String value) {
		m_strComments = value;
		
		m_bIsDirty = true;
	}
	
}
