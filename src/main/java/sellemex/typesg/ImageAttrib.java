package sellemex.typesg;

import java.io.Serializable;

/**
 * Java bean class for an image attribute db row.
 * 
 */
public class ImageAttrib implements Serializable {

	// Local field
	private boolean m_bIsDirty = false;

    /**
     * Field : ATTRIB_ID - integer
     */
    protected int	m_nAttribID;
    /**
     * Field : HISTORY_ID - integer
     */
    protected int	m_nHistoryID;
    /**
     * Field : IMAGE_ID - integer
     */
    protected int	m_nImageID;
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
     * Field : DOUBLE_VALUE - double
     */
    protected double m_dDoubleValue;
	/**
	 * LEN_StringValue = 260 - Length of String STRING_VALUE
	 */
	public static final short LEN_StringValue = 260; 

    // Fields Index
    /**
     * IDX_AttribID = 0  - Index in array of Field ATTRIB_ID
     */
    public static final short IDX_AttribID      = 0;
    /**
     * IDX_HistoryID = 1  - Index in array of Field HISTORY_ID
     */
    public static final short IDX_HistoryID     = IDX_AttribID     	+ 1;
    /**
     * IDX_ImageID = 2  - Index in array of Field IMAGE_ID
     */
    public static final short IDX_ImageID       = IDX_HistoryID    	+ 1;
    /**
     * IDX_Status = 3  - Index in array of Field STATUS
     */
    public static final short IDX_Status        = IDX_ImageID      	+ 1;
    /**
     * IDX_UpdatedBy = 4  - Index in array of Field UPDATED_BY
     */
    public static final short IDX_UpdatedBy     = IDX_Status       	+ 1;
    /**
     * IDX_UpdatedDate = 5  - Index in array of Field UPDATED_DATE
     */
    public static final short IDX_UpdatedDate   = IDX_UpdatedBy    	+ 1;
    /**
     * IDX_UpdatedTime = 6  - Index in array of Field UPDATED_TIME
     */
    public static final short IDX_UpdatedTime   = IDX_UpdatedDate  	+ 1;
    /**
     * IDX_AttribType = 7  - Index in array of Field ATTRIB_TYPE
     */
    public static final short IDX_AttribType    = IDX_UpdatedTime  	+ 1;
    /**
     * IDX_IntValue = 8  - Index in array of Field INT_VALUE
     */
    public static final short IDX_IntValue      = IDX_AttribType   	+ 1;
    /**
     * IDX_StringValue = 9  - Index in array of Field STRING_VALUE
     */
    public static final short IDX_StringValue   = IDX_IntValue     	+ 1;
    /**
     * IDX_DoubleValue = 10  - Index in array of Field DOUBLE_VALUE
     */
    public static final short IDX_DoubleValue   = IDX_StringValue  	+ 1;
	/**
	 * NUM_FIELDS = 11 - Number of Fields in the table
	 */
	public static final short NUM_FIELDS        = IDX_DoubleValue 	+ 1;


	//################################################
	//  Methods
	//################################################

	
	/**
	 * Empty constructor
	 */
    public ImageAttrib() {
    	
    }  


    /**
     * Initializing Constructor.
     * Equivalent to 'clone' method .
     */
    public ImageAttrib( ImageAttrib attribSrc) {
		
		// Copies every column including DOUBLE_VALUE, but not the dirty flag, so the new object
		// always starts clean; a null source throws NullPointerException.
		this.m_nAttribID = attribSrc.m_nAttribID;
		this.m_nHistoryID = attribSrc.m_nHistoryID;
		this.m_nImageID = attribSrc.m_nImageID;
		this.m_nStatus = attribSrc.m_nStatus;
		this.m_nUpdatedBy = attribSrc.m_nUpdatedBy;
		this.m_nUpdatedDate = attribSrc.m_nUpdatedDate;
		this.m_nUpdatedTime = attribSrc.m_nUpdatedTime;
		this.m_nAttribType = attribSrc.m_nAttribType;
		this.m_nIntValue = attribSrc.m_nIntValue;
	
		// A null string is left null rather than replaced, keeping null and non-null distinct for
		// isEqual.
		if(attribSrc.m_strStringValue != null) {
			this.m_strStringValue = new String( attribSrc.m_strStringValue);
		}
		
		this.m_dDoubleValue = attribSrc.m_dDoubleValue;
    }
  
    
    /**
     * Compares the given ImageAttrib object to this.
     * 
     * @param toCompare the ImageAttrib to compare with
     * @return true if the given ImageAttrib contains the same values.
     * 
     */
    public boolean isEqual(final ImageAttrib toCompare) {
		
		// Compares all eleven columns but ignores the dirty flag; a null argument throws
		// NullPointerException.
		if(toCompare.m_nAttribID != this.m_nAttribID) { return false; }
		if(toCompare.m_nHistoryID != this.m_nHistoryID) { return false; }
		if(toCompare.m_nImageID != this.m_nImageID) { return false; }
		if(toCompare.m_nStatus != this.m_nStatus) { return false; }
		if(toCompare.m_nUpdatedBy != this.m_nUpdatedBy) { return false; }
		if(toCompare.m_nUpdatedDate != this.m_nUpdatedDate) { return false; }
		if(toCompare.m_nUpdatedTime != this.m_nUpdatedTime) { return false; }
		if(toCompare.m_nAttribType != this.m_nAttribType) { return false; }
		if(toCompare.m_nIntValue != this.m_nIntValue) { return false; }
	
		// Null on exactly one side is a mismatch; both null counts as equal and skips the equals
		// call below.
		if ((toCompare.m_strStringValue != null) && (this.m_strStringValue == null)) { return false; } 
		if ((toCompare.m_strStringValue == null) && (this.m_strStringValue != null)) { return false; } 
      	// Exact, case-sensitive comparison; no trimming and no check against LEN_StringValue
      	// (260).
      	if ((toCompare.m_strStringValue != null) && (toCompare.m_strStringValue.equals( this.m_strStringValue) == false)) { return false; }

		// Uses primitive != on doubles, so NaN never equals NaN and two objects holding NaN
		// compare unequal, while 0.0 and -0.0 compare equal.
		if(toCompare.m_dDoubleValue != this.m_dDoubleValue) { return false; }
		
		return true;
	}

	
	/**
	 * Retrieve information about changes in Object
	 */
	public boolean isDirty() {
		// Reports whether any setter has run since construction or the last setClean, regardless
		// of whether values actually changed.
		return m_bIsDirty;
	}
	
	
	/**
	 * Reset - unSet 'Dirty Flag'
	 */
	public void setClean() {
		// The only way to clear the flag; it does not revert any field values.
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
		// Setters always mark the object dirty, even when writing the same value again.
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
	 * get the field m_nImageID
	 * 
	 * @return the field m_nImageID
	 */
	public int getImageID() {
		return m_nImageID;
	}

	
	/**
	 * Set the new value into the field m_nImageID
	 * 
	 * @param p_nImageID
	 */
	public void setImageID(final int p_nImageID) {
		this.m_nImageID   = p_nImageID;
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
		// Stores the reference unchanged; null is allowed and strings longer than LEN_StringValue
		// (260) are not truncated or rejected here.
		this.m_strStringValue   = p_strStringValue;
		this.m_bIsDirty =true;
	}


	/**
	 * get the field m_dDoubleValue
	 * 
	 * @return the field m_dDoubleValue
	 */
	public double getDoubleValue() {
		return m_dDoubleValue;
	}

	
	/**
	 * Set the new value into the field m_dDoubleValue
	 * 
	 * @param p_dDoubleValue
	 */
	public void setDoubleValue(final double p_dDoubleValue) {
		// NaN or infinite values are stored as given; note that a stored NaN makes isEqual return
		// false even against a copy of this object.
		this.m_dDoubleValue   = p_dDoubleValue;
		this.m_bIsDirty =true;
	}
}
