/*
 * A mutable record of one treatment plan: eight int fields and a title, each numbered by an IDX_
 * constant. Every setter marks the object dirty, even when the new value equals the old one.
 * isDirty reports the flag and setClean clears it, so callers can tell whether anything was set
 * since the last clean. isEqual compares the nine values and ignores the flag.
 */
package evronia.typesg;

import java.io.Serializable;

public class TreatmentPlan implements Serializable {

	protected int m_nPlanID;
	protected int m_nHistoryID;
	protected int m_nStatus;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nPatientID;
	protected int m_nPlanRef;
	protected String m_strPlanTitle;
	/**
	 * The title length constant; setPlanTitle stores the string as given.
	 */
	public static final short LEN_PlanTitle = 100;

	/**
	 * The copy constructor does not carry this over, and isEqual does not compare it.
	 */
	private boolean m_bIsDirty;
	
	/**
	 * Numbers the fields 0 to 8 in their declaration order; NUM_FIELDS is their count.
	 */
	public static final short IDX_PlanID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_UpdatedBy = 3;
	public static final short IDX_UpdatedDate = 4;
	public static final short IDX_UpdatedTime = 5;
	public static final short IDX_PatientID = 6;
	public static final short IDX_PlanRef = 7;
	public static final short IDX_PlanTitle = 8;
	public static final short NUM_FIELDS = 9;
	
	/**
	 * Status starts at 1; the other ints start at 0 and the title at null.
	 */
	public TreatmentPlan() { 
		m_bIsDirty = false;
		m_nStatus = 1;
	}

	/**
	 * The copy always starts clean, even when attr is dirty. A null title stays null. A null attr
	 * throws NullPointerException.
	 */
	public TreatmentPlan(TreatmentPlan attr) {
		m_bIsDirty = false;
		m_nPlanID = attr.m_nPlanID;
		m_nHistoryID = attr.m_nHistoryID;
		m_nStatus = attr.m_nStatus;
		m_nUpdatedBy = attr.m_nUpdatedBy;
		m_nUpdatedDate = attr.m_nUpdatedDate;
		m_nUpdatedTime = attr.m_nUpdatedTime;
		m_nPatientID = attr.m_nPatientID;
		m_nPlanRef = attr.m_nPlanRef;
		if(attr.m_strPlanTitle != null)
			m_strPlanTitle = new String(attr.m_strPlanTitle);
	}

	/**
	 * The ints are compared first, so any difference there returns false before the title is
	 * checked. A null rs throws NullPointerException.
	 */
	public boolean isEqual(TreatmentPlan rs) {
		if(rs.m_nPlanID != m_nPlanID) return false;
		if(rs.m_nHistoryID != m_nHistoryID) return false;
		if(rs.m_nStatus != m_nStatus) return false;
		if(rs.m_nUpdatedBy != m_nUpdatedBy) return false;
		if(rs.m_nUpdatedDate != m_nUpdatedDate) return false;
		if(rs.m_nUpdatedTime != m_nUpdatedTime) return false;
		if(rs.m_nPatientID != m_nPatientID) return false;
		if(rs.m_nPlanRef != m_nPlanRef) return false;
		// Returns false when exactly one title is null. After this, both are null or both are
		// non-null.
		if(rs.m_strPlanTitle != null && m_strPlanTitle == null || rs.m_strPlanTitle == null && m_strPlanTitle != null) return false;
			
		// When both titles are null, this test is skipped and the plans count as equal.
		if(rs.m_strPlanTitle != null && !rs.m_strPlanTitle.equals(m_strPlanTitle)) return false;
		return true;
		}

	public boolean isDirty() { 
		return m_bIsDirty; 
		}
	public void setClean() { 
		m_bIsDirty = false;
		}
	public int getPlanID() {
		return m_nPlanID;
	}

	public void setPlanID(int nPlanID) {
		this.m_nPlanID = nPlanID;
		m_bIsDirty = true;
	}

	/**
	 * A null Integer throws NullPointerException at intValue, which leaves the field and the flag
	 * unchanged. The other Integer setters behave the same way.
	 */
	public void setPlanID(Integer nPlanID) {
		this.m_nPlanID = nPlanID.intValue();
		m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int nHistoryID) {
		this.m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	public void setHistoryID(Integer nHistoryID) {
		this.m_nHistoryID = nHistoryID.intValue();
		m_bIsDirty = true;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int nStatus) {
		this.m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	public void setStatus(Integer nStatus) {
		this.m_nStatus = nStatus.intValue();
		m_bIsDirty = true;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int nUpdatedBy) {
		this.m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	public void setUpdatedBy(Integer nUpdatedBy) {
		this.m_nUpdatedBy = nUpdatedBy.intValue();
		m_bIsDirty = true;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int nUpdatedDate) {
		this.m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	public void setUpdatedDate(Integer nUpdatedDate) {
		this.m_nUpdatedDate = nUpdatedDate.intValue();
		m_bIsDirty = true;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int nUpdatedTime) {
		this.m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	public void setUpdatedTime(Integer nUpdatedTime) {
		this.m_nUpdatedTime = nUpdatedTime.intValue();
		m_bIsDirty = true;
	}

	public int getPatientID() {
		return m_nPatientID;
	}

	public void setPatientID(int nPatientID) {
		this.m_nPatientID = nPatientID;
		m_bIsDirty = true;
	}

	public void setPatientID(Integer nPatientID) {
		this.m_nPatientID = nPatientID.intValue();
		m_bIsDirty = true;
	}

	public int getPlanRef() {
		return m_nPlanRef;
	}

	public void setPlanRef(int nPlanRef) {
		this.m_nPlanRef = nPlanRef;
		m_bIsDirty = true;
	}

	public void setPlanRef(Integer nPlanRef) {
		this.m_nPlanRef = nPlanRef.intValue();
		m_bIsDirty = true;
	}

	public String getPlanTitle() {
		return this.m_strPlanTitle;
	}

	/**
	 * Null is accepted and still marks the plan dirty.
	 */
	public void setPlanTitle(String strPlanTitle) {
		this.m_strPlanTitle = strPlanTitle;
		m_bIsDirty = true;
	}

}
