/*
 * Holds one permission record as a serializable bean that links a user id to a permission code,
 * alongside the same id, history, status and update columns as the other records. Setters mark the
 * record dirty and setClean clears that mark. All eight fields are ints, so the copy constructor
 * and isEqual need no null handling.
 */
package obrera.typesg;

import java.io.Serializable;

public class LicUserPerm implements Serializable {

	/**
	 * Starts false in both constructors and is never copied, so a copy starts clean whatever the
	 * source's state.
	 */
	private boolean m_bIsDirty = false;
	
	protected int m_nPermissionID;
	protected int m_nHistoryID;
	/**
	 * Defaults to 1 while the other ints default to 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nUserID;
	protected int m_nPermissionCode;

	/**
	 * Positions run from 0 to 7 in declaration order, with the permission code last; NUM_FIELDS
	 * matches that count of eight.
	 */
	public static final short IDX_PermissionID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_UpdatedBy = 3;
	public static final short IDX_UpdatedDate = 4;
	public static final short IDX_UpdatedTime = 5;
	public static final short IDX_UserID = 6;
	public static final short IDX_PermissionCode = 7;

	public static final short NUM_FIELDS = 8;

	public LicUserPerm() { }

	/**
	 * Copies all eight ints; the copy is clean even if the source was dirty.
	 */
	public LicUserPerm(LicUserPerm nForCopy) {

		this.m_nPermissionID = nForCopy.m_nPermissionID;
		this.m_nHistoryID = nForCopy.m_nHistoryID;
		this.m_nStatus = nForCopy.m_nStatus;
		this.m_nUpdatedBy = nForCopy.m_nUpdatedBy;
		this.m_nUpdatedDate = nForCopy.m_nUpdatedDate;
		this.m_nUpdatedTime = nForCopy.m_nUpdatedTime;
		this.m_nUserID = nForCopy.m_nUserID;
		this.m_nPermissionCode = nForCopy.m_nPermissionCode;

	}

	/**
	 * Compares the eight fields in order and returns false at the first difference; the dirty flag
	 * is not compared. A null argument throws NullPointerException on the first field access.
	 */
	public boolean isEqual(LicUserPerm nForCmp) {

		if (nForCmp.m_nPermissionID != this.m_nPermissionID) {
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
		if (nForCmp.m_nUserID != this.m_nUserID) {
			return false;
		}
		if (nForCmp.m_nPermissionCode != this.m_nPermissionCode) {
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

	
	public int getPermissionID() {
		return m_nPermissionID;
	}

	public void setPermissionID(int nPermissionID) {
		m_nPermissionID = nPermissionID;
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
	
	public int getUserID() {
		return m_nUserID;
	}

	public void setUserID(int nUserID) {
		m_nUserID = nUserID;
		m_bIsDirty = true;
	}

	public int getPermissionCode() {
		return m_nPermissionCode;
	}

	public void setPermissionCode(int nPermissionCode) {
		m_nPermissionCode = nPermissionCode;
		m_bIsDirty = true;
	}
}
