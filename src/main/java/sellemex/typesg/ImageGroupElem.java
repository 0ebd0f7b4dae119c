package sellemex.typesg;

import java.io.Serializable;

/**
 * Java bean class for an image group element db row.
 * 
 */
public class ImageGroupElem implements Serializable {

	// Local field
	private boolean m_bIsDirty = false;

    /**
     * Field : ELEMENT_ID - integer
     */
    protected int	m_nElementID;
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
     * Field : GROUP_POSITION - integer
     */
    protected int	m_nGroupPosition;
    /**
     * Field : IMAGE_ID - integer
     */
    protected int	m_nImageID;

    // Fields Index
    /**
     * IDX_ElementID = 0  - Index in array of Field ELEMENT_ID
     */
    public static final short IDX_ElementID      = 0;
    /**
     * IDX_GroupID = 1  - Index in array of Field GROUP_ID
     */
    public static final short IDX_GroupID        = IDX_ElementID      	+ 1;
    /**
     * IDX_HistoryID = 2  - Index in array of Field HISTORY_ID
     */
    public static final short IDX_HistoryID      = IDX_GroupID        	+ 1;
    /**
     * IDX_Status = 3  - Index in array of Field STATUS
     */
    public static final short IDX_Status         = IDX_HistoryID      	+ 1;
    /**
     * IDX_UpdatedDate = 4  - Index in array of Field UPDATED_DATE
     */
    public static final short IDX_UpdatedDate    = IDX_Status         	+ 1;
    /**
     * IDX_UpdatedTime = 5  - Index in array of Field UPDATED_TIME
     */
    public static final short IDX_UpdatedTime    = IDX_UpdatedDate    	+ 1;
    /**
     * IDX_GroupPosition = 6  - Index in array of Field GROUP_POSITION
     */
    public static final short IDX_GroupPosition  = IDX_UpdatedTime    	+ 1;
    /**
     * IDX_ImageID = 7  - Index in array of Field IMAGE_ID
     */
    public static final short IDX_ImageID        = IDX_GroupPosition  	+ 1;
	/**
	 * NUM_FIELDS = 8 - Number of Fields in the table
	 */
	public static final short NUM_FIELDS        = IDX_ImageID 		+ 1;


	//################################################
	//  Methods
	//################################################

	
	/**
	 * Empty constructor
	 */
    public ImageGroupElem() {
    	
    }  


    /**
     * Initializing Constructor.
     * Equivalent to 'clone' method .
     */
    public ImageGroupElem( ImageGroupElem elemSrc) {
		
		// All eight columns are integers, so this is a full field-by-field copy; the dirty flag is
		// not copied and the copy starts clean. A null source throws NullPointerException.
		this.m_nElementID = elemSrc.m_nElementID;
		this.m_nGroupID = elemSrc.m_nGroupID;
		this.m_nHistoryID = elemSrc.m_nHistoryID;
		this.m_nStatus = elemSrc.m_nStatus;
		this.m_nUpdatedDate = elemSrc.m_nUpdatedDate;
		this.m_nUpdatedTime = elemSrc.m_nUpdatedTime;
		this.m_nGroupPosition = elemSrc.m_nGroupPosition;
		this.m_nImageID = elemSrc.m_nImageID;
    }
  
    
    /**
     * Compares the given ImageGroupElem object to this.
     * 
     * @param toCompare the ImageGroupElem to compare with
     * @return true if the given ImageGroupElem contains the same values.
     * 
     */
    public boolean isEqual(final ImageGroupElem toCompare) {
		
		// Compares every column including GROUP_POSITION and IMAGE_ID but not the dirty flag; a
		// null argument throws NullPointerException.
		if(toCompare.m_nElementID != this.m_nElementID) { return false; }
		if(toCompare.m_nGroupID != this.m_nGroupID) { return false; }
		if(toCompare.m_nHistoryID != this.m_nHistoryID) { return false; }
		if(toCompare.m_nStatus != this.m_nStatus) { return false; }
		if(toCompare.m_nUpdatedDate != this.m_nUpdatedDate) { return false; }
		if(toCompare.m_nUpdatedTime != this.m_nUpdatedTime) { return false; }
		if(toCompare.m_nGroupPosition != this.m_nGroupPosition) { return false; }
		if(toCompare.m_nImageID != this.m_nImageID) { return false; }
	
		return true;
	}

	
	/**
	 * Retrieve information about changes in Object
	 */
	public boolean isDirty() {
		// Stays true from the first setter call until setClean, even if values were written back
		// unchanged.
		return m_bIsDirty;
	}
	
	
	/**
	 * Reset - unSet 'Dirty Flag'
	 */
	public void setClean() {
		// Resets only the flag; it does not undo any changed values.
		this.m_bIsDirty = false;
	}


	/**
	 * get the field m_nElementID
	 * 
	 * @return the field m_nElementID
	 */
	public int getElementID() {
		return m_nElementID;
	}

	
	/**
	 * set the new value into the field m_nElementID
	 * 
	 * @param p_nElementID
	 */
	public void setElementID(final int p_nElementID) {
		this.m_nElementID   = p_nElementID ;
		// Each setter marks the object dirty unconditionally.
		this.m_bIsDirty =true;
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
	 * Set the new value into the field m_nGroupID
	 * 
	 * @param p_nGroupID
	 */
	public void setGroupID(final int p_nGroupID) {
		this.m_nGroupID   = p_nGroupID;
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
	 * get the field m_nGroupPosition
	 * 
	 * @return the field m_nGroupPosition
	 */
	public int getGroupPosition() {
		return m_nGroupPosition;
	}

	
	/**
	 * Set the new value into the field m_nGroupPosition
	 * 
	 * @param p_nGroupPosition
	 */
	public void setGroupPosition(final int p_nGroupPosition) {
		// No range check is made, so negative or duplicate positions within a group are stored as
		// given.
		this.m_nGroupPosition   = p_nGroupPosition;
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
}
