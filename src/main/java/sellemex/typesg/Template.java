/*
 * Holds one template record: the same six bookkeeping integers as the other record classes, a
 * layout type and a description string. Setters store their argument and mark the object dirty,
 * and setClean clears the mark. The copy constructor and isEqual cover the eight fields numbered
 * by the IDX_ constants.
 */
package sellemex.typesg;

import java.io.Serializable;

/**
 * Template with layout type and description.
 *
 */
public class Template
		implements Serializable {

	/*-------------------------------------------------------------------------
	 *      attributes
	 *-----------------------------------------------------------------------*/

	private boolean m_bIsDirty = false;

	/**
	 * Protected fields can be written by subclasses or same-package code without passing through a
	 * setter, which leaves the dirty flag as it was.
	 */
	protected int m_nTemplateID;
	protected int m_nHistoryID;
	/**
	 * Defaults to 1; all other numeric fields default to 0 and the description to null.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;

	protected int m_nLayoutType;
	protected String m_strDescription;

	/*-------------------------------------------------------------------------
	 *      constants
	 *-----------------------------------------------------------------------*/
	public final static short LEN_Description = 64 ;

	/**
	 * Indexes 0 to 7 follow the field declaration order, and NUM_FIELDS is one past the last.
	 */
	public final static short IDX_TemplateID =           0 ;
	public final static short IDX_HistoryID =            1 ;
	public final static short IDX_Status =               2 ;
	public final static short IDX_UpdatedBy =            3 ;
	public final static short IDX_UpdatedDate =          4 ;
	public final static short IDX_UpdatedTime =          5 ;
	public final static short IDX_LayoutType =           6 ;
	public final static short IDX_Description =          7 ;

	public final static short NUM_FIELDS =               8 ;

	/**
	 * Default Constructor
	 */
	public Template () {
	}

	/**
	 * Copy Constructor
	 */
	public Template(Template source) {
		// The dirty flag is not copied, so the copy starts clean; a null source throws
		// NullPointerException here.
		m_nTemplateID = source.m_nTemplateID ;
		m_nHistoryID = source.m_nHistoryID ;
		m_nStatus = source.m_nStatus ;
		m_nUpdatedBy = source.m_nUpdatedBy ;
		m_nUpdatedDate = source.m_nUpdatedDate ;
		m_nUpdatedTime = source.m_nUpdatedTime ;

		m_nLayoutType = source.m_nLayoutType ;
		// A non-null description is copied into a new String with the same characters; null stays
		// null.
		if (source.m_strDescription != null) {
			m_strDescription = new String (source.m_strDescription);
		}
	}

	/**
	 * Are all fields equal to those of the given object
	 **/
	public boolean isEqual (Template arg) {
		// Returns false at the first differing field; the dirty flag is ignored and a null arg
		// throws NullPointerException.
		if (arg.m_nTemplateID != m_nTemplateID) return false;
		if (arg.m_nHistoryID != m_nHistoryID) return false;
		if (arg.m_nStatus != m_nStatus) return false;
		if (arg.m_nUpdatedBy != m_nUpdatedBy) return false;
		if (arg.m_nUpdatedDate != m_nUpdatedDate) return false;
		if (arg.m_nUpdatedTime != m_nUpdatedTime) return false;
		if (arg.m_nLayoutType != m_nLayoutType) return false;
		// Exactly one null description means unequal; two nulls pass this check and the next
		// block, so they compare equal.
		if (((arg.m_strDescription != null) && (m_strDescription == null)) ||
				((arg.m_strDescription == null) && (m_strDescription != null) ) )
			return false;
		if (arg.m_strDescription != null) {
			if (!arg.m_strDescription.equals (m_strDescription)) return false;
		}
		return true;
	}

	/**
	 * Has any of the fields changed
	 **/
	public boolean isDirty () {
		// Set by every setter, even when the value does not change, and cleared only by setClean.
		return m_bIsDirty;
	}

	/**
	 * Set clean
	 */
	public void setClean () {
		m_bIsDirty = false;
	}

	/**
	 *   get TemplateID
	 */
	public int getTemplateID() {
		return m_nTemplateID;
	}

	/**
	 *   set TemplateID
	 */
	public void setTemplateID(int nTemplateID) {
		m_nTemplateID = nTemplateID;
		m_bIsDirty = true;
	}

	/**
	 *   get HistoryID
	 */
	public int getHistoryID() {
		return m_nHistoryID;
	}

	/**
	 *   set HistoryID
	 */
	public void setHistoryID(int nHistoryID) {
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	/**
	 *   get Status
	 */
	public int getStatus() {
		return m_nStatus;
	}

	/**
	 *   set Status
	 */
	public void setStatus(int nStatus) {
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	/**
	 *   get UpdatedBy
	 */
	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	/**
	 *   set UpdatedBy
	 */
	public void setUpdatedBy(int nUpdatedBy) {
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	/**
	 *   get UpdatedDate
	 */
	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	/**
	 *   set UpdatedDate
	 */
	public void setUpdatedDate(int nUpdatedDate) {
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	/**
	 *   get UpdatedTime
	 */
	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	/**
	 *   set UpdatedTime
	 */
	public void setUpdatedTime(int nUpdatedTime) {
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	/**
	 *   get LayoutType
	 */
	public int getLayoutType() {
		return m_nLayoutType;
	}

	/**
	 *   set LayoutType
	 */
	public void setLayoutType (int nLayoutType) {
		m_nLayoutType = nLayoutType;
		m_bIsDirty = true;
	}

	/**
	 *   get Description
	 */
	public String getDescription() {
		return m_strDescription;
	}

	/**
	 *   set Description
	 */
	public void setDescription (String strDescription) {
		// Stores the reference unchecked; LEN_Description is not enforced here, so a longer string
		// is kept whole.
		m_strDescription = strDescription;
		m_bIsDirty = true;
	}

}
