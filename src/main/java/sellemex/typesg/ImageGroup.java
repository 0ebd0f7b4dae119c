package sellemex.typesg;

import java.io.Serializable;

/**
 * Java bean class for an image group db row.
 * 
 */
public class ImageGroup implements Serializable {

	// Local field
	private boolean m_bIsDirty = false;

    /**
     * Field : GROUP_ID - integer
     */
    protected int	m_nGroupID;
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
     * Field : UPDATED_DATE - integer
     */
    protected int	m_nUpdatedDate;
    /**
     * Field : UPDATED_TIME - integer
     */
    protected int	m_nUpdatedTime;
    /**
     * Field : GROUP_TYPE - integer
     */
    protected int	m_nGroupType;
    /**
     * Field : GROUP_NAME - string
     */
    protected String m_strGroupName;
	/**
	 * LEN_GroupName = 256 - Length of String GROUP_NAME
	 */
	public static final short LEN_GroupName = 256; 

    // Fields Index
    /**
     * IDX_GroupID = 0  - Index in array of Field GROUP_ID
     */
    public static final short IDX_GroupID      = 0;
    /**
     * IDX_HistoryID = 1  - Index in array of Field HISTORY_ID
     */
    public static final short IDX_HistoryID    = IDX_GroupID      	+ 1;
    /**
     * IDX_Status = 2  - Index in array of Field STATUS
     */
    public static final short IDX_Status       = IDX_HistoryID    	+ 1;
    /**
     * IDX_UpdatedDate = 3  - Index in array of Field UPDATED_DATE
     */
    public static final short IDX_UpdatedDate  = IDX_Status       	+ 1;
    /**
     * IDX_UpdatedTime = 4  - Index in array of Field UPDATED_TIME
     */
    public static final short IDX_UpdatedTime  = IDX_UpdatedDate  	+ 1;
    /**
     * IDX_GroupType = 5  - Index in array of Field GROUP_TYPE
     */
    public static final short IDX_GroupType    = IDX_UpdatedTime  	+ 1;
    /**
     * IDX_GroupName = 6  - Index in array of Field GROUP_NAME
     */
    public static final short IDX_GroupName    = IDX_GroupType    	+ 1;
	/**
	 * NUM_FIELDS = 7 - Number of Fields in the table
	 */
	public static final short NUM_FIELDS      = IDX_GroupName 		+ 1;


	//################################################
	//  Methods
	//################################################

	
	/**
	 * Empty constructor
	 */
    public ImageGroup() {
    	
    }  


    /**
     * Initializing Constructor.
     * Equivalent to 'clone' method .
     */
    public ImageGroup( ImageGroup groupSrc) {
		
		// Copies all seven columns but not the dirty flag, so the copy starts clean; a null source
		// throws NullPointerException.
		this.m_nGroupID = groupSrc.m_nGroupID;
		this.m_nHistoryID = groupSrc.m_nHistoryID;
		this.m_nStatus = groupSrc.m_nStatus;
		this.m_nUpdatedDate = groupSrc.m_nUpdatedDate;
		this.m_nUpdatedTime = groupSrc.m_nUpdatedTime;
		this.m_nGroupType = groupSrc.m_nGroupType;
	
		// Null names stay null so the copy compares equal to its source in isEqual.
		if(groupSrc.m_strGroupName != null) {
			this.m_strGroupName = new String( groupSrc.m_strGroupName);
		}
    }
  
    
    /**
     * Compares the given ImageGroup object to this.
     * 
     * @param toCompare the ImageGroup to compare with
     * @return true if the given ImageGroup contains the same values.
     * 
     */
    public boolean isEqual(final ImageGroup toCompare) {
		
		// All columns take part in the comparison, the dirty flag does not; a null argument throws
		// NullPointerException.
		if(toCompare.m_nGroupID != this.m_nGroupID) { return false; }
		if(toCompare.m_nHistoryID != this.m_nHistoryID) { return false; }
		if(toCompare.m_nStatus != this.m_nStatus) { return false; }
		if(toCompare.m_nUpdatedDate != this.m_nUpdatedDate) { return false; }
		if(toCompare.m_nUpdatedTime != this.m_nUpdatedTime) { return false; }
		if(toCompare.m_nGroupType != this.m_nGroupType) { return false; }
	
		// A name that is null on only one side is a mismatch, while both null is treated as equal.
		if ((toCompare.m_strGroupName != null) && (this.m_strGroupName == null)) { return false; } 
		if ((toCompare.m_strGroupName == null) && (this.m_strGroupName != null)) { return false; } 
      	// Exact, case-sensitive name match with no trimming.
      	if ((toCompare.m_strGroupName != null) && (toCompare.m_strGroupName.equals( this.m_strGroupName) == false)) { return false; }

		return true;
	}

	
	/**
	 * Retrieve information about changes in Object
	 */
	public boolean isDirty() {
		// True once any setter has been called since construction or the last setClean.
		return m_bIsDirty;
	}
	
	
	/**
	 * Reset - unSet 'Dirty Flag'
	 */
	public void setClean() {
		// Clears only the flag; field values are kept as they are.
		this.m_bIsDirty = false;
	}


	/**
	 * get the field m_nGroupID
	 * 
	 * @return the field m_nGroupID
	 */
	public int getGroupID() {
		return m_nGroupID;
	}

	
	/**
	 * set the new value into the field m_nGroupID
	 * 
	 * @param p_nGroupID
	 */
	public void setGroupID(final int p_nGroupID) {
		this.m_nGroupID   = p_nGroupID ;
		// Marks the object dirty without checking whether the value changed.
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
	 * get the field m_nGroupType
	 * 
	 * @return the field m_nGroupType
	 */
	public int getGroupType() {
		return m_nGroupType;
	}

	
	/**
	 * Set the new value into the field m_nGroupType
	 * 
	 * @param p_nGroupType
	 */
	public void setGroupType(final int p_nGroupType) {
		this.m_nGroupType   = p_nGroupType;
		this.m_bIsDirty =true;
	}


	/**
	 * get the field m_strGroupName
	 * 
	 * @return the field m_strGroupName
	 */
	public String getGroupName() {
		return m_strGroupName;
	}

	
	/**
	 * Set the new value into the field m_strGroupName
	 * 
	 * @param p_strGroupName
	 */
	public void setGroupName(final String p_strGroupName) {
		// Null is accepted and names longer than LEN_GroupName (256) are not checked here.
		this.m_strGroupName   = p_strGroupName;
		this.m_bIsDirty =true;
	}
}
