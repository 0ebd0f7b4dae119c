package sellemex.typesg;

import java.io.Serializable;

/**
 * Java bean class for a DICOM AE attribute db row.
 * 
 */
public class DicomAeAttrib implements Serializable {

	// Local field
	private boolean m_bIsDirty = false;

    /**
     * Field : ATTRIB_ID - integer
     */
    protected int	m_nAttribID;
    /**
     * Field : AE_ID - integer
     */
    protected int	m_nAeID;
    /**
     * Field : HISTORY_ID - integer
     */
    protected int	m_nHistoryID;
    /**
     * Field : STATUS - integer
     * Default Value : 1
     */
    protected int	m_nStatus = 1;
    /**
     * Field : UPDATED_BY - integer
     */
    protected int	m_nUpdatedBy;
    /**
     * Field : UPDATED_DATE - integer
     */
    protected int	m_nUpdatedDate;
    /**
     * Field : UPDATED_TIME - integer
     */
    protected int	m_nUpdatedTime;
    /**
     * Field : ATTRIB_TYPE - integer
     */
    protected int	m_nAttribType;
    /**
     * Field : INT_VALUE - integer
     */
    protected int	m_nIntValue;
    /**
     * Field : STRING_VALUE - string
     */
    protected String m_strStringValue;
	/**
	 * LEN_StringValue = 100 - Length of String STRING_VALUE
	 */
	public static final short LEN_StringValue = 100; 

    // Fields Index
    /**
     * IDX_AttribID = 0  - Index in array of Field ATTRIB_ID
     */
    public static final short IDX_AttribID     	= 0;
    /**
     * IDX_AeID = 1  - Index in array of Field AE_ID
     */
    public static final short IDX_AeID         	= IDX_AttribID     	+ 1;
    /**
     * IDX_HistoryID = 2  - Index in array of Field HISTORY_ID
     */
    public static final short IDX_HistoryID    	= IDX_AeID         	+ 1;
    /**
     * IDX_Status = 3  - Index in array of Field STATUS
     */
    public static final short IDX_Status       	= IDX_HistoryID    	+ 1;
    /**
     * IDX_UpdatedBy = 4  - Index in array of Field UPDATED_BY
     */
    public static final short IDX_UpdatedBy    	= IDX_Status       	+ 1;
    /**
     * IDX_UpdatedDate = 5  - Index in array of Field UPDATED_DATE
     */
    public static final short IDX_UpdatedDate 	= IDX_UpdatedBy    	+ 1;
    /**
     * IDX_UpdatedTime = 6  - Index in array of Field UPDATED_TIME
     */
    public static final short IDX_UpdatedTime	= IDX_UpdatedDate 	+ 1;
    /**
     * IDX_AttribType = 7  - Index in array of Field ATTRIB_TYPE
     */
    public static final short IDX_AttribType	= IDX_UpdatedTime 	+ 1;
    /**
     * IDX_IntValue = 8  - Index in array of Field INT_VALUE
     */
    public static final short IDX_IntValue      = IDX_AttribType 	+ 1;
    /**
     * IDX_StringValue = 9  - Index in array of Field STRING_VALUE
     */
    public static final short IDX_StringValue	= IDX_IntValue      + 1;
	/**
	 * NUM_FIELDS = 10 - Number of Fields in the table
	 */
	public static final short NUM_FIELDS        = IDX_StringValue	+ 1;


	//################################################
	//  Methods
	//################################################

	
	/**
	 * Empty constructor
	 */
    public DicomAeAttrib() {
    	
    }  


    /**
     * Initializing Constructor.
     * Equivalent to 'clone' method .
     */
    public DicomAeAttrib( DicomAeAttrib attribSrc) {
		
		// The copy constructor leaves the dirty flag false even if the source was dirty, so a copy
		// always starts clean; a null source throws NullPointerException here.
		this.m_nAttribID = attribSrc.m_nAttribID;
		this.m_nAeID = attribSrc.m_nAeID;
		this.m_nHistoryID = attribSrc.m_nHistoryID;
		this.m_nStatus = attribSrc.m_nStatus;
		this.m_nUpdatedBy = attribSrc.m_nUpdatedBy;
		this.m_nUpdatedDate = attribSrc.m_nUpdatedDate;
		this.m_nUpdatedTime = attribSrc.m_nUpdatedTime;
		this.m_nAttribType = attribSrc.m_nAttribType;
		this.m_nIntValue = attribSrc.m_nIntValue;
	
		// A null string stays null in the copy, so isEqual still matches the source; only a
		// non-null value is duplicated.
		if(attribSrc.m_strStringValue != null) {
			this.m_strStringValue = new String( attribSrc.m_strStringValue);
		}
    }
  
    
    /**
     * Compares the given DicomAeAttrib object to this.
     * 
     * @param toCompare the DicomAeAttrib to compare with
     * @return true if the given DicomAeAttrib contains the same values.
     * 
     */
    public boolean isEqual(final DicomAeAttrib toCompare) {
		
		// The dirty flag is not compared, so a dirty and a clean object with the same field values
		// are equal; a null argument throws NullPointerException.
		if(toCompare.m_nAttribID != this.m_nAttribID) { return false; }
		if(toCompare.m_nAeID != this.m_nAeID) { return false; }
		if(toCompare.m_nHistoryID != this.m_nHistoryID) { return false; }
		if(toCompare.m_nStatus != this.m_nStatus) { return false; }
		if(toCompare.m_nUpdatedBy != this.m_nUpdatedBy) { return false; }
		if(toCompare.m_nUpdatedDate != this.m_nUpdatedDate) { return false; }
		if(toCompare.m_nUpdatedTime != this.m_nUpdatedTime) { return false; }
		if(toCompare.m_nAttribType != this.m_nAttribType) { return false; }
		if(toCompare.m_nIntValue != this.m_nIntValue) { return false; }
	
		// These two checks reject a null on one side only; when both are null the string test
		// below is skipped and the objects can still be equal.
		if ((toCompare.m_strStringValue != null) && (this.m_strStringValue == null)) { return false; } 
		if ((toCompare.m_strStringValue == null) && (this.m_strStringValue != null)) { return false; } 
      	// Uses String.equals, so the match is case-sensitive and exact; no trimming or length
      	// check against LEN_StringValue is applied.
      	if ((toCompare.m_strStringValue != null) && (toCompare.m_strStringValue.equals( this.m_strStringValue) == false)) { return false; }

		return true;
	}

	
	/**
	 * Retrieve information about changes in Object
	 */
	public boolean isDirty() {
		// True after any setter call since construction or the last setClean, even if the value
		// written equals the old one.
		return m_bIsDirty;
	}
	
	
	/**
	 * Reset - unSet 'Dirty Flag'
	 */
	public void setClean() {
		// Only this method clears the flag; callers are expected to use it after the row has been
		// saved, otherwise isDirty keeps reporting a change.
		this.m_bIsDirty = false;
	}


	/**
	 * get the field m_nAttribID
	 * 
	 * @return the field m_nAttribID
	 */
	public int getAttribID() {
		return m_nAttribID;
	}

	
	/**
	 * set the new value into the field m_nAttribID
	 * 
	 * @param p_nAttribID
	 */
	public void setAttribID(final int p_nAttribID) {
		this.m_nAttribID   = p_nAttribID ;
		// Every setter marks the object dirty unconditionally, with no comparison to the current
		// value.
		this.m_bIsDirty =true;
	}


	/**
	 * get the field m_nAeID
	 * 
	 * @return the field m_nAeID
	 */
	public int getAeID() {
		return m_nAeID;
	}

	
	/**
	 * Set the new value into the field m_nAeID
	 * 
	 * @param p_nAeID
	 */
	public void setAeID(final int p_nAeID) {
		this.m_nAeID   = p_nAeID;
		this.m_bIsDirty =true;
	}


	/**
	 * get the field m_nHistoryID
	 * 
	 * @return the field m_nHistoryID
	 */
	public int getHistoryID() {
		return m_nHistoryID;
	}

	
	/**
	 * Set the new value into the field m_nHistoryID
	 * 
	 * @param p_nHistoryID
	 */
	public void setHistoryID(final int p_nHistoryID) {
		this.m_nHistoryID   = p_nHistoryID;
		this.m_bIsDirty =true;
	}


	/**
	 * get the field m_nStatus
	 * 
	 * @return the field m_nStatus
	 */
	public int getStatus() {
		return m_nStatus;
	}

	
	/**
	 * Set the new value into the field m_nStatus
	 * 
	 * @param p_nStatus
	 */
	public void setStatus(final int p_nStatus) {
		this.m_nStatus   = p_nStatus;
		this.m_bIsDirty =true;
	}


	/**
	 * get the field m_nUpdatedBy
	 * 
	 * @return the field m_nUpdatedBy
	 */
	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	
	/**
	 * Set the new value into the field m_nUpdatedBy
	 * 
	 * @param p_nUpdatedBy
	 */
	public void setUpdatedBy(final int p_nUpdatedBy) {
		this.m_nUpdatedBy   = p_nUpdatedBy;
		this.m_bIsDirty =true;
	}


	/**
	 * get the field m_nUpdatedDate
	 * 
	 * @return the field m_nUpdatedDate
	 */
	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	
	/**
	 * Set the new value into the field m_nUpdatedDate
	 * 
	 * @param p_nUpdatedDate
	 */
	public void setUpdatedDate(final int p_nUpdatedDate) {
		this.m_nUpdatedDate   = p_nUpdatedDate;
		this.m_bIsDirty =true;
	}


	/**
	 * get the field m_nUpdatedTime
	 * 
	 * @return the field m_nUpdatedTime
	 */
	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	
	/**
	 * Set the new value into the field m_nUpdatedTime
	 * 
	 * @param p_nUpdatedTime
	 */
	public void setUpdatedTime(final int p_nUpdatedTime) {
		this.m_nUpdatedTime   = p_nUpdatedTime;
		this.m_bIsDirty =true;
	}


	/**
	 * get the field m_nAttribType
	 * 
	 * @return the field m_nAttribType
	 */
	public int getAttribType() {
		return m_nAttribType;
	}

	
	/**
	 * Set the new value into the field m_nAttribType
	 * 
	 * @param p_nAttribType
	 */
	public void setAttribType(final int p_nAttribType) {
		this.m_nAttribType   = p_nAttribType;
		this.m_bIsDirty =true;
	}


	/**
	 * get the field m_nIntValue
	 * 
	 * @return the field m_nIntValue
	 */
	public int getIntValue() {
		return m_nIntValue;
	}

	
	/**
	 * Set the new value into the field m_nIntValue
	 * 
	 * @param p_nIntValue
	 */
	public void setIntValue(final int p_nIntValue) {
		this.m_nIntValue   = p_nIntValue;
		this.m_bIsDirty =true;
	}


	/**
	 * get the field m_strStringValue
	 * 
	 * @return the field m_strStringValue
	 */
	public String getStringValue() {
		return m_strStringValue;
	}

	
	/**
	 * Set the new value into the field m_strStringValue
	 * 
	 * @param p_strStringValue
	 */
	public void setStringValue(final String p_strStringValue) {
		// The reference is stored as given: null is accepted and no length limit is enforced here,
		// so a value longer than LEN_StringValue (100) passes through.
		this.m_strStringValue   = p_strStringValue;
		this.m_bIsDirty =true;
	}
}
