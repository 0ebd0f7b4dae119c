/*
 * Holds one feature record as a serializable bean: nine int columns and one string, each with a
 * getter and a setter. Every setter stores its value and marks the record dirty, and setClean
 * clears that mark, so a caller can tell whether any field changed since its last setClean call.
 * The copy constructor and isEqual both walk the same ten fields, so a new field must be added to
 * both, and to the IDX_ numbering and NUM_FIELDS.
 */
package obrera.typesg;

import java.io.Serializable;

public class Feature implements Serializable {

	/**
	 * Starts false in both constructors; the copy constructor does not copy it, so a copy of a
	 * dirty record starts clean.
	 */
	private boolean m_bIsDirty = false;
	
	protected int m_nFeatureID;
	protected int m_nHistoryID;
	/**
	 * Starts at 1 while the other ints start at 0, so a freshly built record is not equal under
	 * isEqual to one whose status was set to 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nModuleID;
	protected int m_nFeatureCode;
	protected int m_nFeatureParam;
	protected String m_strCloudCouponCode;

	// Field length's
	public static final short LEN_CloudCouponCode = 10;

	/**
	 * Field positions run from 0 to 9 in declaration order, ending with the coupon code, and
	 * NUM_FIELDS equals that count of ten.
	 */
	public static final short IDX_FeatureID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_UpdatedBy = 3;
	public static final short IDX_UpdatedDate = 4;
	public static final short IDX_UpdatedTime = 5;
	public static final short IDX_ModuleID = 6;
	public static final short IDX_FeatureCode = 7;
	public static final short IDX_FeatureParam = 8;
	public static final short IDX_CloudCouponCode = 9;

	public static final short NUM_FIELDS = 10;

	public Feature() { }

	/**
	 * Copies all ten data fields; a null coupon code stays null, and a set one is copied into a
	 * new String with the same text.
	 */
	public Feature(Feature nForCopy) {

		this.m_nFeatureID = nForCopy.m_nFeatureID;
		this.m_nHistoryID = nForCopy.m_nHistoryID;
		this.m_nStatus = nForCopy.m_nStatus;
		this.m_nUpdatedBy = nForCopy.m_nUpdatedBy;
		this.m_nUpdatedDate = nForCopy.m_nUpdatedDate;
		this.m_nUpdatedTime = nForCopy.m_nUpdatedTime;
		this.m_nModuleID = nForCopy.m_nModuleID;
		this.m_nFeatureCode = nForCopy.m_nFeatureCode;
		this.m_nFeatureParam = nForCopy.m_nFeatureParam;

		if (nForCopy.m_strCloudCouponCode != null) {
			this.m_strCloudCouponCode = new String(nForCopy.m_strCloudCouponCode);
		}
	}

	/**
	 * Compares the ten data fields in order and returns false at the first difference; the dirty
	 * flag is not compared. A null argument throws NullPointerException on the first field access.
	 */
	public boolean isEqual(Feature nForCmp) {

		if (nForCmp.m_nFeatureID != this.m_nFeatureID) {
			return false;
		}
		if (nForCmp.m_nHistoryID != this.m_nHistoryID) {
			return false;
		}
		if (nForCmp.m_nStatus != this.m_nStatus) {
			return false;
		}
		if (nForCmp.m_nUpdatedBy != this.m_nUpdatedBy) {
			return false;
		}
		if (nForCmp.m_nUpdatedDate != this.m_nUpdatedDate) {
			return false;
		}
		if (nForCmp.m_nUpdatedTime != this.m_nUpdatedTime) {
			return false;
		}
		if (nForCmp.m_nModuleID != this.m_nModuleID) {
			return false;
		}
		if (nForCmp.m_nFeatureCode != this.m_nFeatureCode) {
			return false;
		}
		if (nForCmp.m_nFeatureParam != this.m_nFeatureParam) {
			return false;
		}
		// Fails when exactly one side's coupon code is null; after this check both are null or
		// both are set.
		if ((nForCmp.m_strCloudCouponCode != null && this.m_strCloudCouponCode == null) || 
			(nForCmp.m_strCloudCouponCode == null && this.m_strCloudCouponCode != null)) {
			return false;
		}
		// Both set: compares contents with equals, so two distinct String objects holding the same
		// text match; both null falls through to true.
		if (nForCmp.m_strCloudCouponCode != null && nForCmp.m_strCloudCouponCode.equals(this.m_strCloudCouponCode) == false) {
			return false;
		}

		return true;
	}

	public boolean isDirty() {
		return m_bIsDirty;
	}
	
	public void setClean() {
		m_bIsDirty = false;
	}

	public int getFeatureID() {
		return m_nFeatureID;
	}

	public void setFeatureID(int nFeatureID) {
		m_nFeatureID = nFeatureID;
		m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int nHistoryID) {
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int nStatus) {
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int nUpdatedBy) {
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int nUpdatedDate) {
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int nUpdatedTime) {
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	public int getModuleID() {
		return m_nModuleID;
	}

	public void setModuleID(int nModuleID) {
		m_nModuleID = nModuleID;
		m_bIsDirty = true;
	}

	public int getFeatureCode() {
		return m_nFeatureCode;
	}

	public void setFeatureCode(int nFeatureCode) {
		m_nFeatureCode = nFeatureCode;
		m_bIsDirty = true;
	}

	public int getFeatureParam() {
		return m_nFeatureParam;
	}

	public void setFeatureParam(int nFeatureParam) {
		m_nFeatureParam = nFeatureParam;
		m_bIsDirty = true;
	}

	public String getCloudCouponCode() {
		return m_strCloudCouponCode;
	}

	/**
	 * Stores the string as given, null included; nothing here checks its length against
	 * LEN_CloudCouponCode.
	 */
	public void setCloudCouponCode(String strCloudCouponCode) {
		m_strCloudCouponCode = strCloudCouponCode;
		m_bIsDirty = true;
	}
}
