/*
 * Holds one user record as a serializable bean: six int columns and four strings for first name,
 * last name, username and password. Each setter stores its value and marks the record dirty until
 * setClean is called. The copy constructor duplicates all ten fields and isEqual compares the same
 * ten, so the field list, the IDX_ numbering and NUM_FIELDS must change together.
 */
package obrera.typesg;

import java.io.Serializable;

public class LicUser implements Serializable {

	/**
	 * False after either constructor; a copy made from a dirty record starts clean because this
	 * flag is not copied.
	 */
	private boolean m_bIsDirty = false;
	
	protected int m_nUserID;
	protected int m_nHistoryID;
	/**
	 * Defaults to 1 while every other int defaults to 0, so a new record already differs from one
	 * whose status was set to 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected String m_strFirstName;
	protected String m_strLastName;
	protected String m_strUsername;
	protected String m_strPassword;

	// Field length's
	public static final short LEN_FirstName = 64;
	/**
	 * The LEN_ values for first name, last name, username and password are 64, 64, 20 and 30; no
	 * setter here checks a string against them, so a longer value is stored as given.
	 */
	public static final short LEN_LastName = 64;
	public static final short LEN_Username = 20;
	public static final short LEN_Password = 30;

	/**
	 * Positions run from 0 to 9 in declaration order, user id first and password last; NUM_FIELDS
	 * matches that count of ten.
	 */
	public static final short IDX_UserID = 0;
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_UpdatedBy = 3;
	public static final short IDX_UpdatedDate = 4;
	public static final short IDX_UpdatedTime = 5;
	public static final short IDX_FirstName = 6;
	public static final short IDX_LastName = 7;
	public static final short IDX_Username = 8;
	public static final short IDX_Password = 9;

	public static final short NUM_FIELDS = 10;

	public LicUser() { }

	/**
	 * Copies the six ints directly; each string that is null stays null, and each set one is
	 * copied into a new String with the same text. The new record starts clean.
	 */
	public LicUser(LicUser nForCopy) {

		this.m_nUserID = nForCopy.m_nUserID;
		this.m_nHistoryID = nForCopy.m_nHistoryID;
		this.m_nStatus = nForCopy.m_nStatus;
		this.m_nUpdatedBy = nForCopy.m_nUpdatedBy;
		this.m_nUpdatedDate = nForCopy.m_nUpdatedDate;
		this.m_nUpdatedTime = nForCopy.m_nUpdatedTime;

		if (nForCopy.m_strFirstName != null) {
			this.m_strFirstName = new String(nForCopy.m_strFirstName);
		}
		if (nForCopy.m_strLastName != null) {
			this.m_strLastName = new String(nForCopy.m_strLastName);
		}
		if (nForCopy.m_strUsername != null) {
			this.m_strUsername = new String(nForCopy.m_strUsername);
		}
		if (nForCopy.m_strPassword != null) {
			this.m_strPassword = new String(nForCopy.m_strPassword);
		}
	}

	/**
	 * Checks the ints first, then the four strings, and returns false at the first difference; the
	 * dirty flag is ignored. A null argument throws NullPointerException on the first field
	 * access.
	 */
	public boolean isEqual(LicUser nForCmp) {

		if (nForCmp.m_nUserID != this.m_nUserID) {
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
		// Each string gets the same two steps: false if exactly one side is null, then, if set,
		// equals on the contents. Example: null against "Ann" fails here, while "Ann" against
		// "Ann" in two separate objects passes both steps.
		if ((nForCmp.m_strFirstName != null && this.m_strFirstName == null) || 
			(nForCmp.m_strFirstName == null && this.m_strFirstName != null)) {
			return false;
		}
		if (nForCmp.m_strFirstName != null && nForCmp.m_strFirstName.equals(this.m_strFirstName) == false) {
			return false;
		}
		if ((nForCmp.m_strLastName != null && this.m_strLastName == null) || 
			(nForCmp.m_strLastName == null && this.m_strLastName != null)) {
			return false;
		}
		if (nForCmp.m_strLastName != null && nForCmp.m_strLastName.equals(this.m_strLastName) == false) {
			return false;
		}
		if ((nForCmp.m_strUsername != null && this.m_strUsername == null) || 
			(nForCmp.m_strUsername == null && this.m_strUsername != null)) {
			return false;
		}
		if (nForCmp.m_strUsername != null && nForCmp.m_strUsername.equals(this.m_strUsername) == false) {
			return false;
		}
		if ((nForCmp.m_strPassword != null && this.m_strPassword == null) || 
			(nForCmp.m_strPassword == null && this.m_strPassword != null)) {
			return false;
		}
		if (nForCmp.m_strPassword != null && nForCmp.m_strPassword.equals(this.m_strPassword) == false) {
			return false;
		}

		return true;
	}

	public boolean isDirty() {
		return m_bIsDirty;
	}
	
	/**
	 * Only resets the flag; the field values are left as they are.
	 */
	public void setClean() {
		m_bIsDirty = false;
	}

	public int getUserID() {
		return m_nUserID;
	}

	public void setUserID(int nUserID) {
		m_nUserID = nUserID;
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

	public String getFirstName() {
		return m_strFirstName;
	}

	public void setFirstName(String strFirstName) {
		m_strFirstName = strFirstName;
		m_bIsDirty = true;
	}

	public String getLastName() {
		return m_strLastName;
	}

	public void setLastName(String strLastName) {
		m_strLastName = strLastName;
		m_bIsDirty = true;
	}

	public String getUsername() {
		return m_strUsername;
	}

	public void setUsername(String strUsername) {
		m_strUsername = strUsername;
		m_bIsDirty = true;
	}

	public String getPassword() {
		return m_strPassword;
	}

	/**
	 * Stored as given, null included, with no length check against LEN_Password.
	 */
	public void setPassword(String strPassword) {
		m_strPassword = strPassword;
		m_bIsDirty = true;
	}
}
