package sellemex.typesg;

import java.io.Serializable;

/**
 * Record for one DICOM application entity: title, host and port, with the same dirty-flag and
 * ordinal rules as Annotation.
 */
public class DicomAe implements Serializable {

	
	/** the number of bytes in AeTitle */
	public static final short LEN_AeTitle				= 16;
	/** the number of bytes in HostName */
	public static final short LEN_HostName				= 64;
	
	
	/** ordinal to each datamember. Must be consecutive	increasing	*/
	public static final short IDX_AeID					= 0;
	public static final short IDX_HistoryID				= 1;
	public static final short IDX_Status				= 2;
	public static final short IDX_UpdatedBy				= 3;
	public static final short IDX_UpdatedDate			= 4;
	public static final short IDX_UpdatedTime			= 5;
	public static final short IDX_AeTitle				= 6;
	public static final short IDX_HostName				= 7;
	public static final short IDX_PortNumber			= 8;
	public static final short NUM_FIELDS				= 9;

	/** default constructor */
	public DicomAe() {
		super();
	}


	/** copy constructor */
	public DicomAe(DicomAe object) {
		// The dirty flag is not copied, so the copy starts clean.
		super();

		this.m_nAeID = object.m_nAeID;
		this.m_nHistoryID = object.m_nHistoryID;
		this.m_nStatus = object.m_nStatus;
		this.m_nUpdatedBy = object.m_nUpdatedBy;
		this.m_nUpdatedDate = object.m_nUpdatedDate;
		this.m_nUpdatedTime = object.m_nUpdatedTime;
		// Null strings stay null in the copy, keeping isEqual true between copy and source.
		if (object.m_strAeTitle != null)
			this.m_strAeTitle = new String(object.m_strAeTitle);
		if (object.m_strHostName != null)
			this.m_strHostName = new String(object.m_strHostName);
		this.m_nPortNumber = object.m_nPortNumber;
	}


	/**
	 * checks whether all members are equal to the corresponding members of the given object
	 * @param object
	 * @return true when equal, false otherwise
	 */
	public boolean isEqual(DicomAe object) {
		// Compares all data fields but not the dirty flag; a null argument throws
		// NullPointerException.
		if (object.m_nAeID != this.m_nAeID)
			return false;
		if (object.m_nHistoryID != this.m_nHistoryID)
			return false;
		if (object.m_nStatus != this.m_nStatus)
			return false;
		if (object.m_nUpdatedBy != this.m_nUpdatedBy)
			return false;
		if (object.m_nUpdatedDate != this.m_nUpdatedDate)
			return false;
		if (object.m_nUpdatedTime != this.m_nUpdatedTime)
			return false;
		// One null and one non-null title count as different; both null count as equal and skip
		// the equals() call below.
		if ((object.m_strAeTitle != null && this.m_strAeTitle == null) || (object.m_strAeTitle == null && this.m_strAeTitle != null))
			return false;
		// String comparison is exact and case-sensitive, with no trimming of padding.
		if (object.m_strAeTitle != null && object.m_strAeTitle.equals(this.m_strAeTitle) == false)
			return false;
		// Same null handling as for the title: one null differs, both null are equal.
		if ((object.m_strHostName != null && this.m_strHostName == null) || (object.m_strHostName == null && this.m_strHostName != null))
			return false;
		if (object.m_strHostName != null && object.m_strHostName.equals(this.m_strHostName) == false)
			return false;
		if (object.m_nPortNumber != this.m_nPortNumber)
			return false;
		return true;
	}

	
	/**
	 * returns true if at least one field has been modified
	 * and false when no modification has occurred since the last setClean()
	 * @return true or false
	 */
	public boolean isDirty()
	{
		return this.m_bIsDirty;	
	}

	
	/**
	 * switches the dirty flag to a clean flag
	 */
	public void setClean()
	{
		this.m_bIsDirty = false;
	}

	
	
	
	public int getAeID() {
		return this.m_nAeID;
	}

	
	public void setAeID(int nAeID) {
		this.m_nAeID = nAeID;
		this.m_bIsDirty = true;
	}

	
	public int getHistoryID() {
		return this.m_nHistoryID;
	}

	
	public void setHistoryID(int nHistoryID) {
		this.m_nHistoryID = nHistoryID;
		this.m_bIsDirty = true;
	}

	
	public int getStatus() {
		return this.m_nStatus;
	}

	
	public void setStatus(int nStatus) {
		this.m_nStatus = nStatus;
		this.m_bIsDirty = true;
	}

	
	public int getUpdatedBy() {
		return this.m_nUpdatedBy;
	}

	
	public void setUpdatedBy(int nUpdatedBy) {
		this.m_nUpdatedBy = nUpdatedBy;
		this.m_bIsDirty = true;
	}

	
	public int getUpdatedDate() {
		return this.m_nUpdatedDate;
	}

	
	public void setUpdatedDate(int nUpdatedDate) {
		this.m_nUpdatedDate = nUpdatedDate;
		this.m_bIsDirty = true;
	}

	
	public int getUpdatedTime() {
		return this.m_nUpdatedTime;
	}

	
	public void setUpdatedTime(int nUpdatedTime) {
		this.m_nUpdatedTime = nUpdatedTime;
		this.m_bIsDirty = true;
	}

	
	public String getAeTitle() {
		return this.m_strAeTitle;
	}

	
	/**
	 * Stores the reference as given, including null, with no length check.
	 */
	public void setAeTitle(String strAeTitle) {
		this.m_strAeTitle =  strAeTitle;
		this.m_bIsDirty = true;
	}

	
	public String getHostName() {
		return this.m_strHostName;
	}

	
	public void setHostName(String strHostName) {
		this.m_strHostName =  strHostName;
		this.m_bIsDirty = true;
	}

	
	public int getPortNumber() {
		return this.m_nPortNumber;
	}

	
	/**
	 * No range check; any int is kept as the port number.
	 */
	public void setPortNumber(int nPortNumber) {
		this.m_nPortNumber = nPortNumber;
		this.m_bIsDirty = true;
	}

	
	
	
	
	
	/* declaration of all datamembers */
	protected int	      m_nAeID;
	protected int	      m_nHistoryID;
	/**
	 * Status starts at 1, as in Annotation, so a fresh object is not equal to one whose status was
	 * explicitly set to 0.
	 */
	protected int	      m_nStatus = 1;
	protected int	      m_nUpdatedBy;
	protected int	      m_nUpdatedDate;
	protected int	      m_nUpdatedTime;
	protected String	  m_strAeTitle;
	protected String	  m_strHostName;
	protected int	      m_nPortNumber;
	
	/* this flag indicates a modification of at least one datamember */
	private boolean 	m_bIsDirty = false;

	
}
