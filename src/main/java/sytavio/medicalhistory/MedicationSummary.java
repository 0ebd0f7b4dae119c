/*
 * Groups up to three attributes of one medication entry (type, brand and dose) under a condition
 * code and an entry id. Presence, approval and display text are answered attribute by attribute,
 * and a missing attribute reads as an empty string. Overstrike state and tool tip come from
 * whichever attribute was created first, found by comparing creation date and then time.
 */
package sytavio.medicalhistory;

import sytavio.notes.DentalNotesMgr;

public class MedicationSummary {
	
	private OverstrickableAttribute m_typeAttr;
	private OverstrickableAttribute m_actualAttr;
	private OverstrickableAttribute m_doseAttr;
	private int m_ConditionCode;
	private long m_pseudoId;
	
	public MedicationSummary(int conditionCode, long pseudoId) {
		super();
		m_pseudoId = 0;
		m_ConditionCode = conditionCode;
		m_pseudoId = pseudoId;
	}
	
	public int getConditionCode() {
		return m_ConditionCode;
	}
	
	/**
	 * Only the oldest attribute decides; overstrikes on the other two are not consulted. Returns
	 * false when all three are null.
	 */
	public boolean isOverStricken() {
		boolean bOver = false;
		OverstrickableAttribute oldest = getOldestAttr();
		if (oldest != null) {
			bOver = oldest.isOverStricken(); 
		}
		return bOver;
	}
	
	/**
	 * True when any one of the three attributes is approved.
	 */
	public boolean isApproved() {
		if (m_typeAttr != null) 
			if (m_typeAttr.isApproved())
				return true;
		if (m_actualAttr != null) 
			if (m_actualAttr.isApproved())
				return true;
		if (m_doseAttr != null) 
			if (m_doseAttr.isApproved())
				return true;
		return false;
	}
	
	public long getEntryId() {
		return m_pseudoId;
	}
	
	public boolean isEmpty() {
		boolean b = true;
		if (m_typeAttr != null) 
			b = false;
		if (m_actualAttr != null) 
			b = false;
		if (m_doseAttr != null) 
			b = false;
		return b;
	}
	
	public void setTypeAttr(OverstrickableAttribute typeAttr) {
		m_typeAttr = typeAttr;
	}
	
	public void setDoseAttr(OverstrickableAttribute doseAttr) {
		m_doseAttr = doseAttr;
	}
	
	public void setActualAttr(OverstrickableAttribute actualAttr) {
		m_actualAttr = actualAttr;
	}
	
	public OverstrickableAttribute getTypeAttr() {
		return m_typeAttr;
	}
	
	public OverstrickableAttribute getDoseAttr() {
		return m_doseAttr;
	}
	
	public OverstrickableAttribute getActualAttr() {
		return m_actualAttr;
	}
	
	/**
	 * Looks up the condition's full title by code; an unknown code gives an empty string, which
	 * still takes part in MedicationComparator's ordering.
	 */
	public String getConditionAsString() {
		String sRet = "";
		MedicalHistoryItem mhi = MedicalHistoryCategory.getMedicalHistoryItem(m_ConditionCode);
		if (mhi != null) {
			sRet = mhi.getFullTitle();
		}
		return sRet;
	}
	
	public String getTypeAsString() {
		String sRet = "";
		if (m_typeAttr != null)
			sRet = m_typeAttr.getStringValue();
		return sRet;
	}
	
	public String getDoseAsString() {
		String sRet = "";
		if (m_doseAttr != null)
			sRet = m_doseAttr.getStringValue();
		return sRet;
	}
	
	/**
	 * The brand text is read from the actual attribute.
	 */
	public String getBrandAsString() {
		String sRet = "";
		if (m_actualAttr != null)
			sRet = m_actualAttr.getStringValue();
		return sRet;
	}
	
	public String getToolTip(DentalNotesMgr notesMgr) {
		String sRet = null;
		OverstrickableAttribute oldest = getOldestAttr();
		if (oldest != null) {
			sRet = oldest.getToolTip(notesMgr);
		}
		return sRet;
	}
	
	/**
	 * Folds the attributes pairwise, type against actual and then the winner against dose. Null
	 * entries are skipped, and null is returned only when all three are null.
	 */
	public OverstrickableAttribute getOldestAttr() { 
		OverstrickableAttribute older = null;
		older = getOlder(m_typeAttr, m_actualAttr);
		older = getOlder(older, m_doseAttr);
		
		return older;
	}
	
	// Gets earliest of two attributes
	private OverstrickableAttribute getOlder(OverstrickableAttribute oa1, OverstrickableAttribute oa2) {
		OverstrickableAttribute older = null;
		if ((oa1 == null) && (oa2 != null))
			older = oa2;
		else if ((oa1 != null) && (oa2 == null))
			older = oa1;
		else if ((oa1 != null) && (oa2 != null)) {
			int dt1 = oa1.getCreatedDate();
			int tm1 = oa1.getCreatedTime();
			int dt2 = oa2.getCreatedDate();
			int tm2 = oa2.getCreatedTime();
			
			// Equal date and time fall to the else branch, so two attributes stamped with the same
			// date and time return oa2.
			if ((dt1 < dt2) || ((dt1 == dt2) && (tm1 < tm2))) {
				older = oa1;
			}
			else {
				older = oa2;
			}
		}
		return older;
	}
	
	
}
